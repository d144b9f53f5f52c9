/*
 * Loads images over HTTP on background threads and keeps decoded bitmaps in a soft-reference
 * memory map and in the DiskCache, keyed by the Uri-encoded URL. The callback form submits a
 * Callable to a cached pool and uses mActiveRequestsMap to skip a URL already being fetched. The
 * ImageView form checks memory, then disk, then network on a thread of its own, uses pendingPics
 * to skip duplicates, and posts the bitmap to the view through the Handler. Both paths share one
 * HttpClient and the decode options set by setOpt. shutdown stops only the pool's threads.
 */
package com.peltemex.mgt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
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
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * <p>异步加载图片封装类</p>
 * 该类可以通过调用{@link #loadImg(String, OnLoadingCompleted)}方法请求一个图片地址<br />
 * 加载在后台线程执行，加载完成后通过回调通知调用者。
 * 
 * <p>用法：</p>
 * <pre>
 * <code>
 *   AsyncLoadImage alimg = new AsyncLoadImage(diskCache); //AsyncLoadImage的构造函数需要一个DiskCache对象，该对象可以全局唯一
 *   alimg.loadImg(pic, new OnLoadingCompleted(){  //调用loadImg, 需传入一个url，和一个OnLoadingCompleted的回调
 *   	public void onLoadingCompleted(Bitmap bitmap, String uri){ //当图片加载完成后在后台线程回调此方法
 *   		//do something
 *      }       //uri为当前加载的文件的URL（与loadImg传入的URL一致）
 *   });
 *   ...
 *   alimg.delete(pic); //可以通过delete方法删除指定的图片和CACHE
 *   ...
 *   alimg.shutdown();  //不再使用时一定要调用shutdown来停止内部线程
 * 
 * </code>
 * </pre>
 */
public class AsyncLoadImage {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "AsyncLoadImage";
	
	/**
	 * Keyed by Request, whose equality uses only the URL, so two calls for one URL with different
	 * callbacks count as the same entry. The entry is removed when its fetch ends.
	 */
	private ConcurrentHashMap<Request, Callable<Request>> mActiveRequestsMap = new ConcurrentHashMap<Request, Callable<Request>>();
	private boolean ispause = false;

	DiskCache cache;
	public HttpClient mHttpClient;
	private ExecutorService mExecutor;
	/**
	 * Created in the constructor with that thread's Looper, so the constructor must run on a
	 * thread that has one, normally the UI thread. Bitmap posts run there.
	 */
	private Handler mHandler;

	/**
	 * 构造函数
	 * @param mcache 从构造函数传入 DiskCache对象
	 */
	public AsyncLoadImage(DiskCache mcache){
		cache=mcache;
		this.mHttpClient = createHttpClient();
		// Creates threads as needed with no upper bound and reuses idle ones.
		mExecutor = Executors.newCachedThreadPool();
		mHandler = new Handler();
		this.imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	}
	
    /**
     * 加载一个图像并执行回调
     * 该方法可以产生新的Request请求，并加入到内部队列执行请而不会引起重复请求<br />
     * @param uri_str 要加载的url 从去网络读取图像，然后保存到DiskCache，同时回调onLoadingCompleted。
     * @param onLoad 当图片加载完成后的回调
     * @return 新提交的请求，如果相同的请求已在执行则为null
     */
    public Future<Request> loadImg(String uri_str, OnLoadingCompleted onLoad) {
        Future<Request> future  = null;
        Request request = new Request(uri_str, onLoad);
        // Building the task and calling putIfAbsent under one lock means a second call for a URL
        // still in flight gets null, and its callback is not run.
        synchronized(mActiveRequestsMap) {
            Callable<Request> fetcher = newRequestCall(request);
            if (mActiveRequestsMap.putIfAbsent(request, fetcher) == null) {
            	future = mExecutor.submit(fetcher);
            }
        }
        return future;
    }
    
	private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache;
	private ConcurrentLinkedQueue<String> pendingPics = new ConcurrentLinkedQueue<String>();
	/**
	 * Null means default decoding. These options apply to network decodes in both paths, but the
	 * disk read in the ImageView path decodes without them.
	 */
	BitmapFactory.Options opt;
	public void setOpt(BitmapFactory.Options opt) {
		this.opt = opt;
	}

	/**
	 * 如果内存缓存中存在该图片，直接显示，如果不存在，开线程异步接收
	 * @param uri
	 * @param imv
	 * @param defaultRes 加载前显示的默认图片资源，-1表示不设置
	 */
	public void loadImg(final String uri, final ImageView imv,int defaultRes) {
			
			// A soft reference whose bitmap the garbage collector has cleared drops its map entry,
			// and the load falls through to disk or network.
			if (imageCache.containsKey(uri)) {
				SoftReference<Bitmap> softReference = imageCache.get(uri);
				if (softReference!=null) {
					Bitmap bm = softReference.get();
					if (bm!=null) {
						imv.setImageBitmap(bm);
						return;
					}
				}
				imageCache.remove(uri);
			}
			// -1 means no placeholder is set.
			if(defaultRes!=-1)
				imv.setImageResource(defaultRes);

			// A URL already pending starts no second thread. The entry is removed in finally
			// whether the load succeeds or fails, so a later call can retry.
			if (!pendingPics.contains(uri)) {
				pendingPics.add(uri);
				new Thread() {
					public void run() {
						InputStream is = null;
							try {
								// On a disk hit the cached file is decoded and the method returns
								// without network access. If decoding gives null, the file is
								// invalidated so the next call fetches it again. An empty cache
								// stream makes getInputStream throw, which the catch absorbs.
								if (exists(uri)) {//用于防止不必要的网络开销
									is = getInputStream(uri);
									Bitmap bm = BitmapFactory.decodeStream(is);
									if (bm!=null) {
										imageCache.put(uri, new SoftReference<Bitmap>(bm));
										// Callers must tag the view with its URL. A view reused
										// for another URL then has a different tag and is not
										// given this stale image.
										if (imv!=null&&imv.getTag().toString().equals(uri)) {
											// The bitmap is set through the Handler because the
											// view must be touched on its own thread, not on this
											// worker.
											mHandler.post(new Runnable() {
			                                    public void run() {
			                                    	imv.setImageBitmap(bm);
			                                    }
											});
										}
									}else {
										File f=cache.getFile(Uri.encode(uri));
										if (f.exists()) {
											cache.invalidate(Uri.encode(uri));
										}
									}
									return;
								}
								HttpGet get = new HttpGet(uri);
						        // Asks for gzip. getUngzippedContent unwraps the body only when
						        // the response's Content-Encoding says gzip.
						        get.addHeader("Accept-Encoding", "gzip");
								HttpResponse response = mHttpClient.execute(get);
								HttpEntity resEntity = response.getEntity();
								is=getUngzippedContent(resEntity);
								Bitmap bm;
								if (opt==null) {
									bm = BitmapFactory.decodeStream(is);
								}else {
									bm = BitmapFactory.decodeStream(is,null,opt);
								}
								if (bm!=null) {
									imageCache.put(uri, new SoftReference<Bitmap>(bm));
									if (imv!=null&&imv.getTag().toString().equals(uri)) {
										mHandler.post(new Runnable() {
		                                    public void run() {
		                                    	imv.setImageBitmap(bm);
		                                    }
										});
									}
									// The disk write runs on this worker after the post, so the
									// view can show the image before it reaches the cache.
									cache.store(Uri.encode(uri), bm);
								}
							} catch (Exception e) {
							}finally{
								// Runs on every exit, including the early return after a disk hit.
								pendingPics.remove(uri);
								try {
									if (is!=null) {
										is.close();
									}
								} catch (Exception e2) {
								}
							}
				        }
				}.start();
			}
	}

	/**
	 * 停止内部线程的执行
	 */
	public void shutdown() {
		mExecutor.shutdownNow();
	}
	
    /**
     * Builds the fetch task for the callback form. It always goes to the network with no memory or
     * disk check, decodes with opt, runs the callback, then stores the bitmap on disk.
     */
    private Callable<Request> newRequestCall(final Request request) {
        return new Callable<Request>() {
        	
            @Override
            public Request call() {
           
            	InputStream is = null;
            	
                try{
					HttpGet get = new HttpGet(request.pic_uri_str);
			        get.addHeader("Accept-Encoding", "gzip");
					HttpResponse response = mHttpClient.execute(get);
					
					HttpEntity resEntity = response.getEntity();
					is = getUngzippedContent(resEntity);
					Bitmap bm;
					if (opt==null) {
						bm = BitmapFactory.decodeStream(is);
					}else {
						bm = BitmapFactory.decodeStream(is,null,opt);
					}
					if (bm != null) {
						// The callback runs on the pool thread, before the disk store, so a
						// callback that updates views must post to the UI thread itself.
						if (request.onloaded!=null) {
							request.onloaded.onLoadingCompleted(bm,request.pic_uri_str);
						}
						cache.store(Uri.encode(request.pic_uri_str), bm);
					}
                } catch (IOException ioe) {
                } finally {
                    // Removing the entry in finally lets the URL be requested again even after an
                    // IOException. Any other exception still runs this removal and then surfaces
                    // through the Future.
                    mActiveRequestsMap.remove(request);
                    try {
						if (is!=null)
							is.close();
					} catch (Exception e2) {
					}
                }
                return request;
            }
        };
    }
    
    /**
     * 对gzip直接解压缩
     * @param entity
     * @return 解压后的输入流
     * @throws IOException
     */
    public static InputStream getUngzippedContent (HttpEntity entity) throws IOException {
        // Returns the raw stream when there is no content, no Content-Encoding header or no header
        // value. Otherwise it wraps the stream in GZIPInputStream when the value contains "gzip",
        // as both "gzip" and "x-gzip" do.
        InputStream responseStream = entity.getContent();
        if (responseStream == null)
                return responseStream;
        Header header = entity.getContentEncoding();
        if (header == null)
                return responseStream;
        String contentEncoding = header.getValue();
        if (contentEncoding == null)
                return responseStream;
        if (contentEncoding.contains("gzip"))
                responseStream = new GZIPInputStream(responseStream);
        return responseStream;
    }
	
	/**
	 * 通过URL地址找到该地址在CACHE中对应的InputStream对象
	 * @param url
	 * @return 缓存文件的输入流
	 * @throws IOException
	 */
	public InputStream getInputStream(String url) throws IOException {
		// The cache stream is returned only when it is non-null and reports available bytes.
		// Otherwise any existing file is invalidated and an IOException is thrown, so callers
		// treat the entry as a miss.
		InputStream is = cache.getInputStream(Uri.encode(url));
		if (is!=null&&is.available()!=0) {
			return is;
		}
		File f=cache.getFile(Uri.encode(url));
		if (f.exists()) {
			cache.invalidate(Uri.encode(url));
		}
		throw new IOException();
	}
	
	/**
	 * 通过URL地址找到Cache中对应的Bitmap对象
	 * @param pic_uri_str 文件的地址
	 * @param opt {@link android.graphics.BitmapFactory.Options}
	 * @return 解码后的Bitmap，失败时为null
	 */
	public Bitmap getPicFromDiskCache(String pic_uri_str,BitmapFactory.Options opt) {
		// A null or empty URL returns null without touching the cache. A failed decode invalidates
		// the file, and any exception leaves the result null.
		Bitmap bm = null;
		if(!TextUtils.isEmpty(pic_uri_str)){
			InputStream is = null;
			try {
				is = cache.getInputStream(Uri.encode(pic_uri_str));
				if (opt==null) {
					bm = BitmapFactory.decodeStream(is);
				}else {
					bm = BitmapFactory.decodeStream(is,null,opt);
				}
				
				if (bm==null) {
					File f=cache.getFile(Uri.encode(pic_uri_str));
					if (f.exists()) {
						cache.invalidate(Uri.encode(pic_uri_str));
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (is!=null) {
						is.close();
					}
				} catch (Exception e2) {
				}
			}
		}
		
		return bm;
	}
	
	/**
	 * Connect and read timeouts are both 10 s and the socket buffer is 8 KB. Stale checking is
	 * off, which saves a check before each request. Only the http scheme on port 80 is registered,
	 * so an https URL has no scheme to connect with. The thread-safe manager lets the pool threads
	 * and the loader threads share this client.
	 */
	public static final DefaultHttpClient createHttpClient(){		//for pic
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		
		final SchemeRegistry supportedSchemes = new SchemeRegistry();
	    final SocketFactory sf = PlainSocketFactory.getSocketFactory();
	    supportedSchemes.register(new Scheme("http", sf, 80));
	    
		final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
		
	    final HttpRequestRetryHandler myRetryHandler=new HttpRequestRetryHandler(){

			@Override
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				// executionCount is the number of attempts made, so a request gets at most three.
				// A missing response is retried and an SSL handshake failure is not. Any other
				// IOException is retried only when the request has no entity: a GET is retried, a
				// POST is not.
				if (executionCount>=3) {
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					return true;
				}else if (exception instanceof SSLHandshakeException) {
					return false;
				} else{
					HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
	                boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
	                return idempotent;
				}
			}
	    	
	    };
	    
		final DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
		httpClient.setHttpRequestRetryHandler(myRetryHandler);
		
		return httpClient;
	}
	
	/**
	 * Identity is the URL alone, and hashCode needs that URL to be non-null.
	 */
	private static class Request {
	    String pic_uri_str;
	    OnLoadingCompleted onloaded;

	    public Request(String pic_str,OnLoadingCompleted onloaded) {
	    	pic_uri_str = pic_str;
	    	this.onloaded = onloaded;
	    }
        
        public int hashCode() {
            return pic_uri_str.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Request)) return false;
            String other = ((Request) o).pic_uri_str;
            return pic_uri_str == null ? other == null : pic_uri_str.equals(other);
        }
    }
	
	public void pause()
	{
		ispause = true;
	}
	
	public void resume()
	{
		ispause = false;
	}
	
	/**
	 * @param url
	 * @return	true or false
	 */
	public boolean exists(String url){
		return cache.exists(Uri.encode(url));
	}
	
	/**
	 * 删除指定的文件缓存 
	 * @param url
	 */
	public void delete(String url){
		// Only the disk file is invalidated. A bitmap already in imageCache stays there, so the
		// ImageView form can still show it.
		File f=cache.getFile(Uri.encode(url));
		if (f.exists()) {
			cache.invalidate(Uri.encode(url));
		}
	}
	
	/**
	 * 图片加载成功后的回调接口
	 */
	public static interface OnLoadingCompleted{
		 void onLoadingCompleted(Bitmap bitmap, String uri);
	}

}
