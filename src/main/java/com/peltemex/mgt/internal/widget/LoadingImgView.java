/*
 * Shows a remote image, with either a progress bar or the image in view. showImg and showGoogleMap
 * first try a cached file through ImgManager, then a smaller copy or a placeholder, and then start
 * a download that reports back through update. update applies only pairs whose name matches the
 * current imgUrl, reading the finished file at 100 percent. Switching between bar and image is
 * done by scrolling, so viewW from onLayout must be known.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.StringIntPair;
import com.peltemex.mgt.util.ImgManager;

import java.util.Observable;
import java.util.Observer;

public class LoadingImgView extends FrameLayout implements Observer {
	private boolean hasSmallImg;	// 大图下载过程中，用来记录小图是否已下载到本地
	private int viewW; 				// 控件宽度，在onLayout方法中更新
	private boolean progShown = true;	// 当前是否显示进度条
	private int border;		 		// 图片大小
	private int loadingImg; 		// 加载过程中显示的图像
	private int failedImg;			// 下载失败显示图像
	private String imgUrl; 			// 图像地址
	private ProgressBar progBar;	// 进度条
	private ImageView iv; 			// 显示图像
	private ImgManager imgMan; 		// 图像管理器
	
	public LoadingImgView(Context context) {
		this(context, null, 0);
	}
	
	public LoadingImgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LoadingImgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int scaleType = 0;
		if (null != attrs) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.LoadImgView, 0, 0);
			// Attribute index 0 of the styleable picks the scale: 0 or no attributes gives
			// FIT_CENTER, any other value CENTER_CROP.
			scaleType = a.getInt(0, 0);
			a.recycle();
		}
		View view = LayoutInflater.from(context).inflate(
				R.layout.loading_img_view, null);
		progBar = (ProgressBar) view.findViewById(R.id.progressBar);
		iv = (ImageView) view.findViewById(R.id.imageView);
		if (scaleType == 0) {
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		addView(view);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		viewW = r - l;
		showProgress(progShown, progBar.getProgress());
	}
	
	/**
	 * 显示或隐藏进度条，保证ImageView控件显示的不是进度条就是最新下载的图片
	 */
	private void showProgress(boolean isShow, int progress) {
		// Switching is done by scrolling content a full width aside, not by visibility. Before the
		// first layout viewW is 0, so onLayout applies the switch again.
		progShown = isShow;
		if (isShow) {
			progBar.setProgress(progress);
			progBar.scrollTo(0, 0);
			// Scrolling the image's content a full width leaves it blank while the bar shows; the
			// else branch does the reverse.
			iv.scrollTo(viewW, 0);
		} else {
			progBar.scrollTo(viewW, 0);
			iv.scrollTo(0, 0);
		}
	}
	
	/**
	 * Does nothing, so bitmap and progress changes inside this view never request a new layout
	 * pass from the parent.
	 */
	@Override
	public void requestLayout() {
	}
	
	/**
	 * 显示指定大小、地址的图片
	 * @param border	图片的大小（边长）
	 */
	public void showImg(String imgU, int border, int loadingResId, 
			int failResId, boolean hasLoadingDialog) {
		// A null address clears imgUrl so later download updates are ignored, and shows the
		// failure image at once.
		if (null == imgU) {
			this.imgUrl = null;
			iv.setImageResource(failResId);
			showProgress(false, 0);
			return;
		}
		this.imgUrl = imgU;
		this.border = border;
		this.loadingImg = loadingResId;
		this.failedImg = failResId;
		this.imgMan = ImgManager.getInstance();

		String filePath = this.imgMan.getFilePath(imgU);
		Bitmap bmp = this.imgMan.getLocalBmp(filePath, border);
		// A cached file on disk is shown directly, and no download starts.
		if (null != bmp) {
			iv.setImageBitmap(bmp);
			showProgress(false, 0);
		} else {
			// -1 means no placeholder: a smaller copy is tried by rewriting the size in the
			// address, e.g. a name ending in _625x625.jpg becomes _150x150.jpg. If it is found it
			// stays shown during the download, otherwise the progress bar starts at 0.
			if (loadingResId == -1) {
				String smallImgUrl = imgU.replace("625x625", "150x150");
				String smallImgPath = this.imgMan.getFilePath(smallImgUrl);
				bmp = this.imgMan.getLocalBmp(smallImgPath, border);
				if (null != bmp) {
					hasSmallImg = true;
					iv.setImageBitmap(bmp);
					showProgress(false, 0);
				} else {
					hasSmallImg = false;
					showProgress(true, 0);
				}
			} else {
				iv.setImageResource(loadingResId);
				showProgress(false, 0);
			}
			// Passes this view as the observer, so download progress arrives through update.
			this.imgMan.loadImg(imgU, hasLoadingDialog, this);
		}
	}
	
	/**
	 * Same steps as showImg, except the download goes through loadGoogleMap.
	 */
	public void showGoogleMap(String googlemapurl, final int border, 
			int loadingResId, int failResId, boolean hasLoadingDialog) {
		if (null == googlemapurl) {
			this.imgUrl = null;
			iv.setImageResource(failResId);
			showProgress(false, 0);
			return;
		}
		this.imgUrl = googlemapurl;
		this.border = border;
		this.loadingImg = loadingResId;
		this.failedImg = failResId;
		this.imgMan = ImgManager.getInstance();

		String filePath = this.imgMan.getFilePath(googlemapurl);
		Bitmap bmp = this.imgMan.getLocalBmp(filePath, border);
		if (null != bmp) {
			iv.setImageBitmap(bmp);
			showProgress(false, 0);
		} else {
			if (loadingResId == -1) {
				String smallImgUrl = googlemapurl.replace("625x625", "150x150");
				String smallImgPath = this.imgMan.getFilePath(smallImgUrl);
				bmp = this.imgMan.getLocalBmp(smallImgPath, border);
				if (null != bmp) {
					hasSmallImg = true;
					iv.setImageBitmap(bmp);
					showProgress(false, 0);
				} else {
					hasSmallImg = false;
					showProgress(true, 0);
				}
			} else {
				iv.setImageResource(loadingResId);
				showProgress(false, 0);
			}
			this.imgMan.loadGoogleMap(googlemapurl, hasLoadingDialog, this);
		}
	}
	
	/**
	 * 设置图片的填充样式
	 */
	public void setScaleType(ImageView.ScaleType type) {
		if (type != null) {
			iv.setScaleType(type);
		}
	}

	/**
	 * =======start====图片加载=====观察者========================================================================================
	 */
	@Override
	public void update(Observable observable, Object data) {
		final StringIntPair pair = (StringIntPair) data;
		// post moves the view work onto the UI thread, since the notification may come from
		// another thread.
		post(new Runnable() {
			@Override
			public void run() {
				// Only updates for the current address apply, so a view reused for a new image
				// ignores older downloads; while imgUrl is null nothing matches.
				if (pair.getName().equals(imgUrl)) {
					int rate = pair.getValue();
					// At 100 the file is read again from disk, and a null bitmap shows the failure
					// image; rates outside 0 to 100 are ignored.
					if (rate == 100) {
						// 显示最新下载的图片
						String path = imgMan.getFilePath(imgUrl);
						Bitmap bmp = imgMan.getLocalBmp(path, border);

						if (bmp != null) {
							iv.setImageBitmap(bmp);
						} else {
							iv.setImageResource(failedImg);
						}
						showProgress(false, 0);
					} else if (rate >= 0 && rate < 100) {
						// During the download the bar shows only when neither a small copy nor a
						// placeholder covers the image.
						if (loadingImg == -1) {
							if (hasSmallImg) {
								showProgress(false, 0);
							} else {
								showProgress(true, rate);
							}
						} else {
							iv.setImageResource(loadingImg);
							showProgress(false, 0);
						}
					}
				}
			}
		});

	}
	/**
	 * =======end===图片加载=====观察者========================================================================================
	 */
}
