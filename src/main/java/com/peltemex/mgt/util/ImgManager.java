/*
 * Downloads images over HTTP into a cache on external storage, decodes cached files into bitmaps,
 * and trims the cache when it grows large. loadImg and loadGoogleMap each start one worker thread
 * per URL that is not already loading. The worker writes the bytes to getFilePath(url), notifies
 * observers with StringIntPair progress values, and always ends with a 100 notification followed
 * by finishLoading. loadingSet is both the set of in-flight URLs and the lock guarding count and
 * observerUrls, so an observer is detached once every URL it registered for has finished. Files
 * are spread over sixteen subfolders chosen by the URL's hash, and deleImgFiles prunes the oldest
 * files in any subfolder that holds too many.
 */
package com.peltemex.mgt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.peltemex.mgt.internal.types.StringIntPair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImgManager extends Observable {
	/**
	 * Lazily created singleton; getInstance also builds the shared HTTP client on the same first
	 * call.
	 */
	private static ImgManager imgMan = null;

	/**
	 *  文件路径示例： 
	 *  String filepath = imgRootPath + getFileIndex(imgUrl) + "/" + "imgUrl的编码后的字符串";
	 */
	public static final String imgRootPath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/maopao/imgCache/";
	private String tag = "ImgManager";
	/**  正在下载的imgUrl集合*/
	private HashSet<String> loadingSet = new HashSet<String>();
	/** 每个 observer 仍在等待的 imgUrl，受 loadingSet 锁保护 */
	private HashMap<Observer, HashSet<String>> observerUrls = new HashMap<Observer, HashSet<String>>();

	/**
	 * Shared by every loadImg thread; since the constructor is private, any instance comes from
	 * getInstance, which sets this client at the same time.
	 */
	private static DefaultHttpClient client;
	
	/** imgRootPath 目录下有这么多子文件夹，根据 imgUrl 的 hashCode 决定放在哪儿个文件夹 */
	private final int childFilesNum = 16;
	/**
	 * True while a DeleImgFilesTask runs; the task's constructor sets it and its finally block
	 * clears it.
	 */
	private boolean deleRunning = false;
	/** 正在下载的线程数，用于错开各线程开始下载的时间 */
	private int count = 0;

	private ImgManager() {

	}
	
	/**
	 * Builds the instance and client once: connect and read timeouts are 60 seconds, stale
	 * checking is off, and only the http scheme on port 80 is registered.
	 */
	public static ImgManager getInstance() {
		if (imgMan == null) {
			imgMan = new ImgManager();
			
	        // Create and initialize HTTP parameters
	        HttpParams params = new BasicHttpParams();
	        HttpConnectionParams.setStaleCheckingEnabled(params, false);
	        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
	        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
	        HttpConnectionParams.setSocketBufferSize(params, 8192);
	        
	        SocketFactory sf = PlainSocketFactory.getSocketFactory();
	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        Scheme scheme = new Scheme("http", sf, 80);
	        schemeRegistry.register(scheme);

	        // Create an HttpClient with the ThreadSafeClientConnManager.
	        // This connection manager must be used if more than one thread will
	        // be using the HttpClient.
	        ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
	                schemeRegistry);

	        client = new DefaultHttpClient(cm, params);
		}
		return imgMan;
	}

	/**
	 * 从手机存储了的地址读取本地图片并返回bitmap
	 * 
	 * @param filePath
	 * @param border
	 *            长边最长值，若传入值大于0，如果图片原始长边大于传入值，则按比例压缩图片，使长边等于传入值。
	 * @return
	 */
	public Bitmap getLocalBmp(String filePath, int border) {
		// Stays null when the file is missing or decoding throws; the exception is only logged.
		Bitmap ret = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				// With a positive border the first decode reads only the bounds, and the sample
				// size is the long side divided by border, rounded: a 1000x600 image with border
				// 300 gives round(3.33) = 3, so about a third of each side is decoded.
				if (border>0) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, option);
					option.inSampleSize =(int) Math.round(((float)(option.outWidth>option.outHeight?option.outWidth:option.outHeight)) / border);
					option.inJustDecodeBounds = false;
					ret = BitmapFactory.decodeFile(filePath, option);
				} else {
					ret = BitmapFactory.decodeFile(filePath, null);
				}
			}
		} catch (Exception ex) {
			Log.e(tag, ex.toString());
		}
		return ret;
	}

	/**
	 * 用一个新线程载入图片
	 * 
	 * @param imgUrl
	 * @param noNotify //若true，则下载完成才通知oberser，否则一边下载一边通知
	 * @param observer
	 *            当载入完毕时，用于通知
	 */
	public void loadImg(final String imgUrl, final boolean noNotify, final Observer observer) {
		// A null URL is ignored entirely, with no observer registered.
		if (imgUrl != null) {
			if (observer != null) {
				// The observer is registered and its URL recorded before the load check, so a
				// repeat request for a URL already loading still gets that download's final
				// notification.
				addObserver(observer);
				trackObserver(observer, imgUrl);
			}

			// Only the first request for a URL starts a thread; later calls while it loads just
			// attach their observer.
			if (startLoading(imgUrl)) {
				new Thread() {
					public void run() {
						InputStream in = null;
						OutputStream out = null;
						try {
							// Each thread waits 100 ms per download already counted before it
							// starts, so a third concurrent download waits 200 ms; count rises
							// here and falls in finishLoading.
							sleep(count*100);
							synchronized (loadingSet) {
								count ++;
							}
							int fileIndex = getFileIndex(imgUrl);
							// The subfolder and its .nomedia file must exist before the output
							// file is opened inside it.
							ensureNoMediaAndRootFile(fileIndex);
							String imgFilePath = getFilePath(imgUrl);
							HttpGet httpGet = new HttpGet(imgUrl);
							// gzip is requested; getUngzippedContent unwraps the body only when
							// the response's Content-Encoding names gzip.
							httpGet.addHeader("Accept-Encoding","gzip");
							HttpResponse response = client.execute(httpGet);
							HttpEntity entity = response.getEntity();
							// A status of 300 or more becomes an IOException after the body is
							// consumed, which releases the connection; no file is opened in that
							// case.
							if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
								if (entity != null) {
									entity.consumeContent();
								}
								throw new IOException(response.getStatusLine().toString());
							}
							long len = entity.getContentLength();
							// The buffer is a tenth of the content length, capped at 16 KB; an
							// unknown length of -1 or a body under 10 bytes falls back to 16 KB.
							// For 50,000 bytes it is 5,000.
							int bysLen = (int) (len/10);
							if (bysLen <= 0 || bysLen > 16 * 1024) {
								bysLen = 16 * 1024;
							}
							byte[] bys = new byte[bysLen];
							int length = 0;
							// This local count holds bytes written so far and is separate from the
							// field count used for the start delay.
							int count = 0;
							
							in = getUngzippedContent(entity);
							out = new BufferedOutputStream(
									new FileOutputStream(imgFilePath));
							while ((length = in.read(bys)) != -1) {
								out.write(bys, 0, length);
								count += length;
								// Progress is bytes written times 100 over the length; with an
								// unknown length of -1 it is negative, and 100 is kept for the
								// final notice, so only 0 to 99 are sent here.
								int progress = (int) (count * 100 / len);
								if (progress >= 0 && progress < 100) {

									if (!noNotify) {
										setChanged();
										notifyObservers(new StringIntPair(
												imgUrl, progress));
									}
								}
							}
							
						} catch (Exception ex) {
							Log.e(tag, ex.toString());
						} finally {
							try {
								if (in != null) {
									in.close();
								}
								if (out != null) {
									out.close();
								}
							} catch (Exception ex2) {
								Log.e(tag, ex2.toString());
							}
							// Reached on success and failure alike, so 100 means the attempt
							// ended, not that the file is complete; it precedes finishLoading so
							// observers are still attached when it is sent.
							setChanged();
							notifyObservers(new StringIntPair(imgUrl, 100));
							finishLoading(imgUrl);
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * 用一个新线程载入google地图
	 * @param imgUrl
	 * @param noNotify //若true，则下载完成才通知oberser，否则一边下载一边通知
	 * @param observer 当载入完毕时，用于通知
	 */
	public void loadGoogleMap(final String imgUrl, final boolean noNotify, final Observer observer) {
		// Same observer registration and one-thread-per-URL rule as loadImg.
		if (imgUrl != null) {
			if (observer != null) {
				addObserver(observer);
				trackObserver(observer, imgUrl);
			}

			if (startLoading(imgUrl)) {
				new Thread() {
					public void run() {
						InputStream in = null;
						OutputStream out = null;
						try {
							sleep(count*100);
							synchronized (loadingSet) {
								count ++;
							}
							int fileIndex = getFileIndex(imgUrl);
							ensureNoMediaAndRootFile(fileIndex);
							String imgFilePath = getFilePath(imgUrl);
							// Unlike loadImg, this path uses URLConnection: no gzip request, no
							// status check, and its own 60-second connect and read timeouts.
							URL url = new URL(imgUrl);
							URLConnection conn = url.openConnection();
							conn.setConnectTimeout(60 * 1000);
							conn.setReadTimeout(60 * 1000);
							
							in = conn.getInputStream();
							long len = conn.getContentLength();
							int bysLen = (int) (len/10);
							if (bysLen <= 0 || bysLen > 16 * 1024) {
								bysLen = 16 * 1024;
							}
							byte[] bys = new byte[bysLen];
							int length = 0;
							int count = 0;
							out = new BufferedOutputStream(
									new FileOutputStream(imgFilePath));
							while ((length = in.read(bys)) != -1) {
								out.write(bys, 0, length);
								count += length;
								int progress = (int) (count * 100 / len);
								if (progress >= 0 && progress < 100) {

									if (!noNotify) {
										setChanged();
										notifyObservers(new StringIntPair(
												imgUrl, progress));
									}
								}
							}
						} catch (Exception ex) {
							Log.e(tag, ex.toString());
						} finally {
							try {
								if (in != null) {
									in.close();
								}
								if (out != null) {
									out.close();
								}
							} catch (Exception ex2) {
								Log.e(tag, ex2.toString());
							}
							setChanged();
							notifyObservers(new StringIntPair(imgUrl, 100));
							finishLoading(imgUrl);
						}
					}
				}.start();
			}
		}
	}

	
	public boolean isLoading(String imgUrl) {
		boolean ret = false;
		synchronized (loadingSet) {
			if (loadingSet.contains(imgUrl))
				ret = true;
		}
		return ret;
	}

	/** Marks imgUrl as loading; returns false if it was already loading. */
	private boolean startLoading(String imgUrl) {
		synchronized (loadingSet) {
			return loadingSet.add(imgUrl);
		}
	}

	/** Records that observer waits for imgUrl. */
	private void trackObserver(Observer observer, String imgUrl) {
		synchronized (loadingSet) {
			// One entry per observer; an observer registered for several URLs keeps them all in
			// one set.
			HashSet<String> urls = observerUrls.get(observer);
			if (urls == null) {
				urls = new HashSet<String>();
				observerUrls.put(observer, urls);
			}
			urls.add(imgUrl);
		}
	}

	/**
	 * Ends the loading of imgUrl and detaches observers whose requested URLs have all finished.
	 * When nothing remains loading, all remaining observers are dropped.
	 */
	private void finishLoading(String imgUrl) {
		synchronized (loadingSet) {
			loadingSet.remove(imgUrl);
			// Balances the increment in the download thread, so the start delay shrinks as
			// downloads end.
			count --;
			Iterator<Map.Entry<Observer, HashSet<String>>> it = observerUrls.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Observer, HashSet<String>> entry = it.next();
				// An observer is detached only when this URL was in its set and the set is now
				// empty; one still waiting on other URLs stays registered.
				if (entry.getValue().remove(imgUrl) && entry.getValue().isEmpty()) {
					it.remove();
					deleteObserver(entry.getKey());
				}
			}
			if (loadingSet.size() == 0) {
				deleteObservers();
				observerUrls.clear();
			}
		}
	}

	/**
	 * 
	 * @param imgUrl
	 * @return 连个人看不懂的文件地址，如果imgUrl是正常的url，那么imgUrl后面的给人看到的地址应该没多大意义。
	 */
	public String getFilePath(String imgUrl){
		// The URL is URL-encoded, so its slashes and colons become escapes and the file sits
		// directly in folder imgRootPath + index + "/".
		int fileIndex = getFileIndex(imgUrl);
		return imgRootPath
		+ fileIndex + "/"
		+ Uri.encode(imgUrl + "");
	}

	/**
	 * 
	 * @param imgUrl
	 * @return 0-15
	 */
	private int getFileIndex(String imgUrl) {
		if (imgUrl != null) {
			// Absolute hash modulo 16 gives an index from 0 to 15; a null URL goes to folder 0.
			return Math.abs(imgUrl.hashCode()) % childFilesNum;
		} else {
			return 0;
		}
	}
	
	private void ensureNoMediaAndRootFile(int fileIndex){
		//确保.nomedia文件存在
		File rootFile = new File(imgRootPath + fileIndex);
		// mkdirs also creates imgRootPath itself on first use; if it fails, opening the output
		// file later throws inside the download's catch.
		rootFile.mkdirs();
		// An empty .nomedia file keeps the Android media scanner from indexing the cached images.
		File noMeidaFile = new File(imgRootPath + fileIndex + "/.nomedia");
		if(!noMeidaFile.exists()){
			try {
				noMeidaFile.createNewFile();
			} catch (IOException e) {
			}
		}
	}
	
	private InputStream getUngzippedContent (HttpEntity entity) throws IOException {
		InputStream responseStream = entity.getContent();
		// A null content stream is returned as is, without a gzip wrapper.
		if (responseStream == null)	return responseStream;
		Header header = entity.getContentEncoding();
		if ((header!=null)&&(header.getValue()!=null)&&header.getValue().contains("gzip")) {
			responseStream = new GZIPInputStream(responseStream);
		}
		return responseStream;
	}
	
	/** 删除缓存的目录下的图片文件 来节省空间 */
	public void deleImgFiles(){
		//设置一个标识，保证不会因为反复调此方法，多次开线程
		if (!deleRunning) {
			// The guard reads deleRunning, which the new task's constructor sets before start, so
			// a second call made after that point starts no thread.
			new DeleImgFilesTask(imgRootPath).start();
		}
	}
	
	/**
	 * 删除照片的task
	 *
	 */
	private class DeleImgFilesTask extends Thread{
		private String rootPath;
		/**
		 * Subfolders with more than 200 files are pruned down to 100, which is this limit minus
		 * 100.
		 */
		private final int child_file_count_limit = 200;//大于这么多就开始按时间删除
		
		
		public DeleImgFilesTask(String rootPathIn){
			rootPath = rootPathIn;		
			deleRunning = true;
		}
		
		public void run() {
			try{
				File rootFile = new File(rootPath);
				if(rootFile.exists()){
					File[] imgRootFiles = rootFile.listFiles();
					if(imgRootFiles != null && imgRootFiles.length > 0){
						for(int i = 0; i < imgRootFiles.length; i ++){
							File[] imgFiles = imgRootFiles[i].listFiles();
							if(imgFiles != null && imgFiles.length > child_file_count_limit){
								Log.e("zl", "process childFile "+i);
								// Insertion sort by lastModified, oldest first; a file goes before
								// the first entry that is not older, so with equal times the
								// later-listed file comes first.
								LinkedList<File> sortedFiles = new LinkedList<File>();
								for(int j = 0; j < imgFiles.length; j ++){
									if(j == 0)
										sortedFiles.add(imgFiles[j]);
									else{
										boolean added = false;
										for(int k = 0; k < sortedFiles.size(); k ++){
											if(imgFiles[j].lastModified() > sortedFiles.get(k).lastModified())
												continue;
											else{
												sortedFiles.add(k, imgFiles[j]);
												added = true;
												break;
											}
										}
										if(!added)
											sortedFiles.add(imgFiles[j]);
									}
								}
								// Deletes from the oldest end while getFileSpaceStatus returns 1:
								// a folder of 250 files loses its 150 oldest and keeps 100; if
								// storage is not mounted the status is -1 and deletion stops.
								int fileCountOfChild = sortedFiles.size();
								for(int j = 0; j < sortedFiles.size(); j ++){
									if(getFileSpaceStatus(child_file_count_limit-100, fileCountOfChild) == 1){
										sortedFiles.get(j).delete();
										--fileCountOfChild;
									}
									else
										break;
								}
							}
						}								
					}				
				}
			}catch(Exception ex){
			}finally{
				// Cleared even after an exception, so deleImgFiles can start another task later.
				deleRunning = false;
			}
		}
		
		
		/**
		 * 判断是否需要清理缓存文件
		 * @return 如果因 SDCard 处于不可用状态，返回 -1；如果需要清理缓存文件，返回1；否则返回0
		 */
		private int getFileSpaceStatus(int filecount_limit, int fileCountOfChild){
			String sdcardStatu = Environment.getExternalStorageState();
			if(sdcardStatu.equals(Environment.MEDIA_MOUNTED)){
				if(fileCountOfChild > filecount_limit)
					return 1;
				return 0;
			}else
				return -1;
		}
		
	}
}
