/*
 * Downloads remote images over HTTP into a disk cache under external storage, then shows them in
 * ImageViews or passes them to a listener. Each URL maps to one file: the URL's hash picks one of
 * 16 subfolders, each holding a .nomedia marker, and the URL-encoded URL is the file name. The
 * show methods first decode the cached file on the calling thread. On a miss they start a thread
 * that downloads, writes and decodes the file, then posts the result through a Handler, skipping
 * the update if the view's tag no longer equals the URL. loadingSet is shared by every path and
 * marks URLs whose file is being written; executor downloads also notify Observers when they end.
 */
package com.peltemex.mgt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RemoteImgManager extends Observable {
	/**
	 * Root of the disk cache. It ends in a slash so a subfolder number can be appended directly,
	 * giving paths like root + "3/" + encoded URL.
	 */
	public final static String imgRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/maopao/imgCache/";
	private String tag = "RemoteImgManager";
	// 缓存子目录数量
	private final int childFilesNum = 16;
	/**
	 * One client shared by every download thread; the thread-safe connection manager built in
	 * createHttpClient lets several threads execute requests at once.
	 */
	private HttpClient httpClient;
	/**
	 * Cached pool used only by downloadIfNotExist and reLoadExistFileWhenNotLoading; the show
	 * methods start plain threads instead.
	 */
	private ExecutorService executor;
	// 正在加载中的图片
	private HashSet<String> loadingSet;
	// 图片改变后通知图片容器view
	private Handler mHandler;
	//内存图片缓存
	private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache;
	
	/**
	 * Builds the same path as the show methods, so the returned File is the cache entry for that
	 * URI whether or not it exists yet.
	 */
	public File getFile(Uri uri) {
		String imgUrl = uri.toString();
		String filePath = imgRootPath + getFileIndex(imgUrl) + "/" + Uri.encode(imgUrl).toString();
		return new File(filePath);
	}
	
	/*使文件(可能是图片)失效*/
	public void invalidate(Uri uri) {
		// After deletion the next show call misses the disk cache and downloads again; the boolean
		// result of delete is ignored.
		getFile(uri).delete();
	}
	
	/**
	 * Must run on a thread with a Looper, because the no-argument Handler binds to the calling
	 * thread and every view update is posted there.
	 */
	public RemoteImgManager() {
		httpClient = createHttpClient();
		executor = Executors.newCachedThreadPool();
		// Only add, remove and contains are synchronized, and these are the only calls made on the
		// set; each download adds the URL before starting and removes it in finally.
		loadingSet = new HashSet<String>() {
			@Override
			public synchronized boolean add(String s) {
				return super.add(s);
			}
			@Override
			public synchronized boolean remove(Object o) {
				return super.remove(o);
			}
			@Override
			public synchronized boolean contains(Object o) {
				return super.contains(o);
			}
		};
		// Creates all 16 subfolders and markers up front; downloads still call
		// ensureNoMediaAndRootFile for their own folder before writing.
		ensureNoMediaAndRootFiles();
		mHandler = new Handler();
        imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * @description: 请求服务器端图片，并确保获得图片
	 * @param iv
	 * 	:imageView图像视图
	 * @param imgUrl
	 * 	:img远程地址url
	 * @param loadingView
	 * 	:loading进度
	 * @param failedImg
	 * 	:loading失败后显示的图像Id
	 * @context 请求服务器端图片，确保获得图片如果请求出错则直接加载失败图片。
	 * 
	 */
	public void showRemoteImg(final ImageView iv, final String imgUrl, final ProgressBar loadingView, final int failedImg, final BitmapFactory.Options opt) {
		// A null URL shows the failure image at once and hides the progress bar; an empty string
		// is not caught here and goes on to the download path.
		if (imgUrl == null) {
			iv.setImageResource(failedImg);
			iv.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setMax(100);
			loadingView.setProgress(0);
			// Background threads compare the tag with the URL before touching the view, so a view
			// later tagged with another URL is left alone.
			iv.setTag(imgUrl);
			// imgFile路径
			final int fileIndex = getFileIndex(imgUrl);
			final String filePath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			// Decoding runs synchronously on the caller's thread. A null result covers both a
			// missing file and an unreadable one, and either case leads to a request.
			Bitmap bmp = BitmapFactory.decodeFile(filePath,opt);
			if (bmp != null) {
				iv.setImageBitmap(bmp);
				iv.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			} else {
				iv.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				// loadingSet stops a second download into the same file. It is cleared in finally so
				// a failed download can be tried again on a later call.
				if (!loadingSet.contains(imgUrl)) {
					iv.setTag(imgUrl);
					loadingSet.add(imgUrl);
					// A plain thread rather than the executor, so no Observer is notified when
					// this download ends.
					new Thread() {
						public void run() {
							InputStream is = null;
							OutputStream os = null;
							long length;
							try {
								try {
									ensureNoMediaAndRootFile(fileIndex);
									HttpGet httpGet = new HttpGet(imgUrl);
									// Asking for gzip means the body may arrive compressed;
									// getUngzippedContent unwraps it based on the Content-Encoding
									// header.
									httpGet.addHeader("Accept-Encoding", "gzip");
									HttpResponse response = httpClient.execute(httpGet);
									HttpEntity entity = response.getEntity();
									length = entity.getContentLength();
									is = getUngzippedContent(entity);
									os = new BufferedOutputStream(new FileOutputStream(filePath));
									byte[] bys = new byte[8192];
									int count;
									int receivedSize = 0;
									while ((count = is.read(bys)) != -1) {
										os.write(bys, 0, count);
										receivedSize += count;
										if (imgUrl.equals(iv.getTag())) {
											// receivedSize * 100 is computed in int and then
											// divided by the long length; for example, 4096 bytes
											// of a 16384-byte body gives 409600 / 16384 = 25.
											final int rate = (int) (receivedSize * 100 / length);
											mHandler.post(new Runnable() {
												public void run() {
													loadingView.setProgress(rate);
												}
											});
										}
									}
									// Flushing puts the buffered tail on disk before the posted
									// decode reads the file; the stream itself is closed only in
									// finally.
									os.flush();
									if (imgUrl.equals(iv.getTag())) {
										mHandler.post(new Runnable() {
											public void run() {
												// Decodes on the UI thread from the file just
												// written; a body that is not an image decodes to
												// null and shows the failure image.
												Bitmap bmp = BitmapFactory.decodeFile(filePath,opt);
												if (bmp != null) {
													iv.setImageBitmap(bmp);
												} else {
													iv.setImageResource(failedImg);
												}
												iv.setVisibility(View.VISIBLE);
												loadingView.setVisibility(View.GONE);
											}
										});
									}
								} catch (Exception e) {
									// Nothing is deleted on failure, so a partly written file can
									// remain. A later call that fails to decode it treats it as a
									// miss and requests it again.
									if (imgUrl.equals(iv.getTag())) {
										mHandler.post(new Runnable() {
											public void run() {
												iv.setImageResource(failedImg);
												iv.setVisibility(View.VISIBLE);
												loadingView.setVisibility(View.GONE);
											}
										});
									}
								}
							} finally {
								try {
									// The URL is removed first, so an error while closing cannot
									// leave it marked as loading.
									loadingSet.remove(imgUrl);
									if (is != null)
										is.close();
									if (os != null)
										os.close();
								} catch (Exception e) {
								}
							}
						}
					}.start();
				} else {
					// Already being written to disk by another thread, so decode straight from
					// the stream without touching the file.
					new Thread() {
						public void run() {
							Bitmap b = null;
							InputStream is = null;
							try {
								// This request never updates the progress bar; the bar stays
								// visible until the bitmap or failure image is posted.
								HttpGet httpGet = new HttpGet(imgUrl);
								httpGet.addHeader("Accept-Encoding", "gzip");
								is = getUngzippedContent(httpClient.execute(httpGet).getEntity());
								// decodeStream returns null for data it cannot read, which leads
								// to the failure image below.
								b = BitmapFactory.decodeStream(is, null, opt);
							} catch (Exception e) {
							} finally {
								try {
									if (is != null)
										is.close();
								} catch (Exception e) {
								}
							}
							final Bitmap bmp = b;
							if (imgUrl.equals(iv.getTag())) {
								mHandler.post(new Runnable() {
									public void run() {
										if (bmp != null) {
											iv.setImageBitmap(bmp);
										} else {
											iv.setImageResource(failedImg);
										}
										iv.setVisibility(View.VISIBLE);
										loadingView.setVisibility(View.GONE);
									}
								});
							}
						}
					}.start();
				}
			}
		}
	}
	
	
	/**
	 * @context 请求服务器端图片，如果没有加载过,则加载如果加载过的直接从缓存中检测
	 * @param loadingImg
	 * 	:loading过程中的图片，如果为-1，则使用默认的
	 * @param failedImg
	 * 	:loading失败后显示的图片，默认的图片
	 * @param opt
	 * 	:图片的质量，和位图的屏幕密度
	 */
	public void showUnRequestedImg(final ImageView iv, final String imgUrl, int loadingImg, final int failedImg, final BitmapFactory.Options opt) {
		// TextUtils.isEmpty rejects both null and empty URLs, which take the failure-image branch
		// at the end.
		if (!TextUtils.isEmpty(imgUrl)) {
			iv.setTag(imgUrl);
			// -1 means no loading image was given, so the failure image stands in while the
			// download runs.
			if (loadingImg == -1) {
				loadingImg = failedImg;
			}
			// imgFile路径
			final int fileIndex = getFileIndex(imgUrl);
			final String filePath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			final Bitmap bmp = BitmapFactory.decodeFile(filePath,opt);
			if (bmp != null) {
				iv.setImageBitmap(bmp);
			} else {
				iv.setImageResource(loadingImg);
				// Unlike showRemoteImg, there is no progress bar; the view stays visible and shows
				// loadingImg until the result is posted.
				if (!loadingSet.contains(imgUrl)) {
					loadingSet.add(imgUrl);
					new Thread() {
						public void run() {
							InputStream is = null;
							OutputStream os = null;
							try {
								try {
									ensureNoMediaAndRootFile(fileIndex);
									HttpGet httpGet = new HttpGet(imgUrl);
									httpGet.addHeader("Accept-Encoding", "gzip");
									HttpResponse response = httpClient.execute(httpGet);
									HttpEntity entity = response.getEntity();
									is = getUngzippedContent(entity);
									os = new BufferedOutputStream(new FileOutputStream(filePath));
									byte[] bys = new byte[1024];
									int count;
									while ((count = is.read(bys)) != -1) {
										os.write(bys, 0, count);
									}
									os.flush();
									// The bitmap is decoded on the worker thread and only the
									// setter is posted, so decoding stays off the UI thread.
									final Bitmap bmp = BitmapFactory.decodeFile(filePath,opt);
									// The tag is checked for null before equals, so a view whose
									// tag was unset is skipped rather than throwing.
									if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
										mHandler.post(new Runnable() {
											public void run() {
												if (bmp != null) {
													iv.setImageBitmap(bmp);
												} else {
													iv.setImageResource(failedImg);
												}
											}
										});
									}
								} catch (Exception e) {
									if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
										mHandler.post(new Runnable() {
											public void run() {
												iv.setImageResource(failedImg);
											}
										});
									}
								}
							} finally {
								try {
									loadingSet.remove(imgUrl);
									if (is != null)
										is.close();
									if (os != null)
										os.close();
								} catch (Exception e) {
								}
							}
						}
					}.start();
				} else {
				    // While another thread writes the file, this thread makes its own request and
				    // decodes straight from the network without touching that file.
				    new Thread() {
				        public void run() {
				            InputStream is = null;
				            try {
    				            try {
                                    HttpGet httpGet = new HttpGet(imgUrl);
                                    httpGet.addHeader("Accept-Encoding", "gzip");
                                    HttpResponse response = httpClient.execute(httpGet);
                                    HttpEntity entity = response.getEntity();
                                    is = getUngzippedContent(entity);
                                    final Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
                                    if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                if (bmp != null) {
                                                    iv.setImageBitmap(bmp);
                                                } else {
                                                    iv.setImageResource(failedImg);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                iv.setImageResource(failedImg);
                                            }
                                        });
                                    }
                                }
			                } finally {
                                try {
                                    if (is != null)
                                        is.close();
                                } catch (Exception e) {
                                }
            				}
				        }
				    }.start();
				}
			}
		} else {
			iv.setImageResource(failedImg);
		}
	}
	
	/**
	 * Adds a memory layer in front of the disk. Bitmaps sit in imageCache behind SoftReferences,
	 * which the garbage collector may clear under memory pressure, so a present key can still
	 * yield null.
	 */
	public void showSoftReferenceImg(final ImageView iv, final String imgUrl, final int loadingImg, final int failedImg) {
		if (imgUrl != null) {
			iv.setTag(imgUrl);
			Bitmap bm = null;
	        if(imageCache.containsKey(imgUrl)){
	        	SoftReference<Bitmap> softReference = imageCache.get(imgUrl);
	           if(softReference != null){
	        	   bm = softReference.get();
	           }
	        }
	        
	        if(bm != null){
	            iv.setImageBitmap(bm);
	        } else {
	        	// A cleared or missing entry is dropped from the map before reloading, so the map
	        	// holds no empty references.
	        	imageCache.remove(imgUrl);
	        	iv.setImageResource(loadingImg == -1 ? failedImg : loadingImg);
	        	if (!loadingSet.contains(imgUrl)) {
					loadingSet.add(imgUrl);
					new Thread() {
						public void run() {
							InputStream is = null;
							OutputStream os = null;
							try {
								try {
									// Unlike the other show methods, the disk lookup runs on the
									// worker thread and decodes without Options, at full size.
									final int fileIndex = getFileIndex(imgUrl);
									String filePath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
									File imgFile = new File(filePath);
									if(imgFile.exists()){
									    final Bitmap bm = BitmapFactory.decodeFile(filePath);
									    if (bm != null) {
									        imageCache.put(imgUrl, new SoftReference<Bitmap>(bm));
									        if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
									            mHandler.post(new Runnable() {
									                public void run() {
									                    iv.setImageBitmap(bm);
									                }
									            });
									        }
									    } else {
									    	// An undecodable cached file is deleted so the next
									    	// call downloads it again. Nothing is posted in this
									    	// branch, so the view keeps the loading image.
									    	imgFile.delete();
									    }
									} else {
									    ensureNoMediaAndRootFile(fileIndex);
									    HttpGet httpGet = new HttpGet(imgUrl);
									    httpGet.addHeader("Accept-Encoding", "gzip");
									    HttpResponse response = httpClient.execute(httpGet);
									    HttpEntity entity = response.getEntity();
									    is = getUngzippedContent(entity);
									    os = new BufferedOutputStream(new FileOutputStream(filePath));
									    byte[] bys = new byte[1024];
									    int count;
									    while ((count = is.read(bys)) != -1) {
									        os.write(bys, 0, count);
									    }
									    os.flush();
    									final Bitmap bmp = BitmapFactory.decodeFile(filePath);
    									if(bmp != null){
    										imageCache.put(imgUrl, new SoftReference<Bitmap>(bmp));
    										if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
        										mHandler.post(new Runnable() {
        											public void run() {
        												iv.setImageBitmap(bmp);
        											}
        										});
    										 }
    									}else{
    										if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
        										mHandler.post(new Runnable() {
        											public void run() {
        												iv.setImageResource(failedImg);
        											}
        										});
        									}
    									}
									}
								} catch (Exception e) {
								    // This path logs the exception, while the other show methods
								    // drop it silently.
								    Log.e(tag, e.toString());
									if (iv.getTag() != null && iv.getTag().equals(imgUrl)) {
										mHandler.post(new Runnable() {
											public void run() {
												iv.setImageResource(failedImg);
											}
										});
									}
								}
							} finally {
								// Removed outside the inner try, so an error while closing streams
								// cannot keep the URL in loadingSet.
								loadingSet.remove(imgUrl);
								try {
									if (is != null)
										is.close();
									if (os != null)
										os.close();
								} catch (Exception e) {
								}
							}
						}
					}.start();
				}
	        }
		} else {
			iv.setImageResource(failedImg);
		}
	}
	
	/**
	 * True only between the add and the finally-remove of a download for this URL, whichever
	 * method started it.
	 */
	public boolean IsLoadingImage(String url){
		return loadingSet.contains(url);
	}
	
	// 回调接口：用于负责和图片容器View交互
	public interface ImgLoadingListener{
		public void onLoading(String imgUrl);
		public void onLoadingOver(Bitmap bmp, String imgUrl);
	}
	
	/**
	 * A null URL produces no callback at all.
	 */
	public void showListenedImg(final String imgUrl, final BitmapFactory.Options opt, final ImgLoadingListener listener) {
		if(imgUrl != null){
			// imgFile路径
			final int fileIndex = getFileIndex(imgUrl);
			final String filePath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
			if (bmp != null) {
				listener.onLoadingOver(bmp, imgUrl);
			} else {
				if (!loadingSet.contains(imgUrl)) {
					listener.onLoading(imgUrl);
					loadingSet.add(imgUrl);
					new Thread() {
						public void run() {
							InputStream is = null;
							OutputStream os = null;
							try {
								try {
									ensureNoMediaAndRootFile(fileIndex);
									HttpGet httpGet = new HttpGet(imgUrl);
									httpGet.addHeader("Accept-Encoding", "gzip");
									HttpResponse response = httpClient.execute(httpGet);
									HttpEntity entity = response.getEntity();
									is = getUngzippedContent(entity);
									os = new BufferedOutputStream(new FileOutputStream(filePath));
									byte[] bys = new byte[1024];
									int count;
									while ((count = is.read(bys)) != -1) {
										os.write(bys, 0, count);
									}
									os.flush();
									Bitmap bmp = BitmapFactory.decodeFile(filePath,opt);
									// Called directly from the download thread, so a listener that
									// touches views must switch threads itself; bmp is null if the
									// file does not decode.
									listener.onLoadingOver(bmp, imgUrl);
								} catch (Exception e) {
									listener.onLoadingOver(null, imgUrl);
								}
							} finally {
								try {
									loadingSet.remove(imgUrl);
									if (is != null) {
										is.close();
									}
									if (os != null) {
										os.close();
									}
								} catch (Exception e) {
								}
							}
						}
					}.start();
				} else {
					// When another download already holds the URL, this call sends only onLoading;
					// no onLoadingOver follows from it.
					listener.onLoading(imgUrl);
				}
			}
		}
	}
	
	/**
	 * 加载失败后可以考虑重新加载
	 * @param reloadOnFailed 
	 */
	public void showRequestedImg(ImageView iv, final String imgUrl, int loadingImg, final int failedImg, BitmapFactory.Options opt, boolean reloadOnFailed) {
		// Never starts a thread itself. It shows the cached file or queues an executor download,
		// and the view is not updated when that download finishes; an Observer has to trigger
		// another call to show it.
		if (iv != null && imgUrl != null) {               	
			final int fileIndex = getFileIndex(imgUrl);
			final String filePath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			Bitmap bmp = BitmapFactory.decodeFile(filePath,opt);
			if (bmp != null) {
				iv.setImageBitmap(bmp);
			} else {
				if (loadingImg == -1) {
					loadingImg = failedImg;
				}
				// While the URL is loading, the loading image is shown and nothing new is queued.
				if (loadingSet.contains(imgUrl)) {
					iv.setImageResource(loadingImg);
				} else {
					File file = new File(filePath);
					// A file that exists but did not decode is treated as broken and downloaded
					// again, overwriting it.
					if (file.exists()) {
						iv.setImageResource(loadingImg);
						reLoadExistFileWhenNotLoading(filePath, imgUrl);
					} else {
						// With no file on disk, reloadOnFailed decides between queueing a new
						// download and showing the failure image.
						if (reloadOnFailed) {
							iv.setImageResource(loadingImg);
							reLoadExistFileWhenNotLoading(filePath, imgUrl);
						} else {
							iv.setImageResource(failedImg);
						}
					}
				}
			}
		} else if(iv != null){
			iv.setImageResource(failedImg);
		}
	}
	
	/**
	 * Queues a fetch with no view involved. Blank URLs, URLs already loading and files already on
	 * disk are skipped.
	 */
	public void downloadIfNotExist(String imgUrl) {
		if (imgUrl != null && !imgUrl.trim().equals("") && !loadingSet.contains(imgUrl)) {
			int fileIndex = getFileIndex(imgUrl);
			final String localPath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			File imgFile = new File(localPath);
			if (!imgFile.exists()) {
				// The folder is made before queueing because the callable opens the file without
				// creating folders.
				ensureNoMediaAndRootFile(fileIndex);
				// Added on the calling thread before submit, so an immediate second call sees the
				// URL and does not queue a duplicate.
				loadingSet.add(imgUrl);
				executor.submit(createCallable(imgUrl,localPath));
			}
		}
	}
	
	/**
	 * True only when the file exists and no download for the URL is running; a file still being
	 * written counts as absent.
	 */
	public boolean imgExist(String imgUrl) {
		boolean exist = false;  
		if (loadingSet.contains(imgUrl)) {
			exist = false;
		} else if (imgUrl == null || imgUrl.trim().equals("")){
			exist = false;
		} else {
			int fileIndex = getFileIndex(imgUrl);
			String localPath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			File imgFile = new File(localPath);
			// 图片存在
			if (imgFile.exists()) {
				exist = true;
			} else {
				exist = false;
			}
		}
		return exist;
	} 
	
	/**
	 * Returns the cache path only for a finished file and null otherwise, so a returned path never
	 * belongs to a download in progress at the moment of the check.
	 */
	public String getExistImgPath(String imgUrl) {
		String path = null;
		if (imgUrl != null && !imgUrl.trim().equals("")) {
			int fileIndex = getFileIndex(imgUrl);
			String localPath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			File imgFile = new File(localPath);
			// 图片存在
			if (imgFile.exists() && !loadingSet.contains(imgUrl)) {
				path = localPath;
			}
		}
		return path;
	}
	
	/**
	 * Three states: 0 while a download holds the URL, 1 when the file is on disk and idle, -1 for
	 * blank URLs or a missing file. Loading is checked first, so a partly written file reports 0.
	 */
	public int getImgStatus(String imgUrl) {
		int status = -1;  
		if (loadingSet.contains(imgUrl)) {
			status = 0;
		} else if (imgUrl == null || imgUrl.trim().equals("")){
			status = -1;
		} else {
			int fileIndex = getFileIndex(imgUrl);
			String localPath = imgRootPath + fileIndex + "/" + Uri.encode(imgUrl).toString();
			File imgFile = new File(localPath);
			// 图片存在
			if (imgFile.exists()) {
				status = 1;
			} else {
				status = -1;
			}
		}
		return status;
	} 
	
	public void ensureNoMediaAndRootFiles() {
		// Covers indexes 0 to 15, which are all the values getFileIndex can return.
		for (int i = 0; i < childFilesNum; i++) {
			ensureNoMediaAndRootFile(i);
		}
	}
	
	/**
	 * @description: 检查是否创建.nomedia文件到子文件夹
	 * 确保图片不在相册中看到。确保子图像文件夹存在
	 */
	private void ensureNoMediaAndRootFile(int i) {
		File file = new File(imgRootPath + i);
		// The result of mkdirs is ignored; if the folder cannot be made, createNewFile throws and
		// the error is only logged.
		file.mkdirs();
		file = new File(imgRootPath + i + "/" + ".nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e(tag, e.toString());
			}
		}
	}

	/**
	 * @description: 获得图片路径选择子文件夹
	 */
	private int getFileIndex(String imgUrl) {
		if (imgUrl != null) {
			// The same URL always maps to the same folder; for example, a hash of -37 gives abs 37
			// and 37 % 16 = 5. The remainder of Integer.MIN_VALUE by 16 is 0, so the result stays
			// within 0 to 15.
			return Math.abs(imgUrl.hashCode()) % childFilesNum;
		} else {
			return 0;
		}
	}

	/**
	 * @description: 重新下载图片并覆盖本地文件
	 */
	private void reLoadExistFileWhenNotLoading(final String localPath,final String imgUrl) {
		// Marking the URL as loading before submit makes later showRequestedImg calls show the
		// loading image instead of queueing again; the download overwrites any file already at
		// localPath.
		loadingSet.add(imgUrl);
		executor.submit(createCallable(imgUrl, localPath));
	}
	
	/**
	 * The only download path that checks the HTTP status, deletes the file on failure and notifies
	 * Observers; neither submit call reads the Boolean result.
	 */
	private Callable<Boolean> createCallable(final String imgUrl,final String localPath){
		Callable<Boolean> callable = new  Callable<Boolean>() {
			public Boolean call() {
				boolean status = false;
				HttpGet httpGet = null;
				InputStream is = null;
				OutputStream os = null;
				try {
					try {
						httpGet = new HttpGet(imgUrl);
						httpGet.addHeader("Accept-Encoding", "gzip");
						HttpResponse response = httpClient.execute(httpGet);
						int code = response.getStatusLine().getStatusCode();
						// A non-2xx code becomes an IOException so it takes the same path as a
						// network error; for example, a 404 leaves no file behind.
						if (code < 200 || code >= 300) {
							throw new IOException("HTTP status " + code);
						}
						HttpEntity entity = response.getEntity();
						is = new BufferedInputStream(getUngzippedContent(entity));
						os = new BufferedOutputStream(new FileOutputStream(localPath));
						byte[] bys = new byte[1024];
						int count;
						while ((count = is.read(bys)) != -1) {
							os.write(bys, 0, count);
						}
						os.flush();
						// Closing before status is set means a close error still counts as a
						// failure and the file is removed.
						os.close();
						is.close();
						status = true;
					} catch (Exception e) {
						Log.e(tag, e.toString());
						if (httpGet != null) {
							// abort releases the connection to the shared manager when the body
							// was not fully read.
							httpGet.abort();
						}
					}
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (Exception e) {
					}
					try {
						if (os != null)
							os.close();
					} catch (Exception e) {
					}
					// status is true only after a full copy and close, so a partial body is never
					// kept for a later decode to pick up.
					if (!status) {
						new File(localPath).delete();
					}
					// The URL is removed before notifying, so observers that call getImgStatus or
					// imgExist see it as no longer loading.
					loadingSet.remove(imgUrl);
					// notifyObservers does nothing unless setChanged was called first. Observers
					// get no argument, so they cannot tell which URL finished or whether it
					// succeeded.
					setChanged();
					notifyObservers();
				}
				return status;
			}
		};
		return callable;
	}

	private InputStream getUngzippedContent(HttpEntity entity)
			throws IOException {
		// A null stream or a missing or valueless Content-Encoding header is passed through
		// unchanged.
		InputStream responseStream = entity.getContent();
		if (responseStream == null)
			return responseStream;
		Header header = entity.getContentEncoding();
		if (header == null)
			return responseStream;
		String contentEncoding = header.getValue();
		if (contentEncoding == null)
			return responseStream;
		// contains rather than equals also matches values such as x-gzip.
		if (contentEncoding.contains("gzip"))
			responseStream = new GZIPInputStream(responseStream);
		return responseStream;
	}

	private DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Stale checking is off, and connect and read timeouts are 60 seconds each, so a stalled
		// response can hold its thread for up to a minute per read.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme on port 80 is registered; requests whose scheme is not in the
		// registry throw and end in the callers' catch blocks.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// The pooling manager lets the many download threads share the one client.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		
		return new DefaultHttpClient(manager, params);
	}
	
	/**
	 * Logged at error level, as in the delete overrides; observers hear of each finished executor
	 * download.
	 */
	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
		Log.e(tag, "addObserver: " + observer.toString());
	}
	
	/**
	 * Unlike addObserver, this override is declared synchronized, as in Observable's own methods.
	 */
	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		Log.e(tag, "deleteObserver: " + observer.toString());
	}
	
	@Override
	public synchronized void deleteObservers() {
		super.deleteObservers();
		Log.e(tag, "deleteObservers");
	}
}
