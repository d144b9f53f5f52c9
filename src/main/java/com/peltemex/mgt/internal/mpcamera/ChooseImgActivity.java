/*
 * Lets the user pick one image from the device's media store and returns its file Uri as the
 * activity result. initData reads every external image and groups the rows by bucket. The album
 * list shows one row per group; tapping a row swaps to a 4-column grid of that group, and tapping
 * a cell finishes with the result. Each cell loads its thumbnail from the media store's thumbnail
 * table. If no thumbnail file exists, ThumbManager builds one on a background thread and notifies
 * the waiting ThumbImgView through the Observer mechanism, and the view then sets the bitmap on
 * the UI thread.
 */
package com.peltemex.mgt.internal.mpcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class ChooseImgActivity extends Activity {

	private static final String TAG = "ChooseImgActivity";

	/**
	 * Shared by every ThumbImgView. It is created in onCreate before either adapter, because
	 * getView calls showThumb, which reads it.
	 */
	private ThumbManager thumbMan;
	/**
	 * One ImgGroup per bucket, in the order each bucket first appears in the path-sorted cursor.
	 * Both adapters and the list click handler index it by position.
	 */
	private ArrayList<ImgGroup> data;
	private LinearLayout groupLay;
	private ListView groupLv;
	private LinearLayout gridLay;
	private GridView imgGrid;
	/**
	 * Shorter screen side in pixels, used to size grid cells.
	 */
	private int border;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (gridLay.getVisibility() == View.VISIBLE) {
				gridLay.setVisibility(View.GONE);
				groupLay.setVisibility(View.VISIBLE);
			} else {
				this.finish();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Fills data with one ImgGroup per bucket. Each row becomes an ImgItem and joins the group
	 * whose groupId equals its bucketId, or starts a new group. For example, paths a/1, a/2 and
	 * b/1 give group a with 2 items and group b with 1. With no rows, data stays empty and a short
	 * toast is shown.
	 */
	private void initData() {
		data = new ArrayList<ImgGroup>();
		Cursor cursor = getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI,
				new String[] { Media._ID, Media.DATA, Media.BUCKET_ID,
						Media.BUCKET_DISPLAY_NAME }, null, null, Media.DATA);
		if (cursor != null && cursor.getCount() > 0) {
			int count = cursor.getCount();
			for (int i = 0; i < count; ++i) {
				cursor.moveToPosition(i);
				ImgItem imgItem = new ImgItem();
				imgItem.id = cursor.getString(cursor.getColumnIndex(Media._ID));
				imgItem.path = cursor.getString(cursor
						.getColumnIndex(Media.DATA));
				imgItem.bucketId = cursor.getString(cursor
						.getColumnIndex(Media.BUCKET_ID));
				imgItem.bucketName = cursor.getString(cursor
						.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
				boolean flag = false;
				// Searches from the newest group backwards. Rows are sorted by path, so images of
				// one folder usually match the last group on the first check.
				for (int j = data.size() - 1; j >= 0; --j) {
					if (imgItem.bucketId.equals(data.get(j).groupId)) {
						data.get(j).add(imgItem);
						flag = true;
						break;
					}
				}
				if (flag == false) {
					// Every group is created holding one item, so get(0) in ImgGroupAdapter always
					// has a cover image.
					ImgGroup imgGroup = new ImgGroup();
					imgGroup.groupId = imgItem.bucketId;
					imgGroup.groupName = imgItem.bucketName;
					imgGroup.add(imgItem);
					data.add(imgGroup);
				}
			}
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_img_activity);

		// border is the smaller dimension; for example, 720x1280 gives 720.
		int winw = getWindowManager().getDefaultDisplay().getWidth();
		int winh = getWindowManager().getDefaultDisplay().getHeight();
		border = (winw <= winh) ? winw : winh;

		// Must run before ImgGroupAdapter is attached, since its getCount reads data.
		initData();
		thumbMan = new ThumbManager();

		this.groupLay = (LinearLayout) findViewById(R.id.groupLay);
		this.groupLv = (ListView) findViewById(R.id.groupLv);
		ImgGroupAdapter adapter = new ImgGroupAdapter(this);
		this.groupLv.setAdapter(adapter);
		this.groupLv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions map directly to indexes in data, because ImgGroupAdapter serves
				// data in the same order.
				ImgGroup group = data.get(position);
				// A fresh adapter per tapped album, holding only that group's items.
				ImgGridAdapter adapter = new ImgGridAdapter(ChooseImgActivity.this, group);
				imgGrid.setAdapter(adapter);
				gridLay.setVisibility(View.VISIBLE);
				groupLay.setVisibility(View.GONE);
			}
		});

		this.gridLay = (LinearLayout) findViewById(R.id.gridLay);
		this.imgGrid = (GridView) findViewById(R.id.imgGv);
		this.imgGrid.setNumColumns(4);
		// The grid starts hidden, so only the album list shows until a group is tapped.
		this.gridLay.setVisibility(View.GONE);

		this.imgGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ImgGridAdapter adapter = (ImgGridAdapter)imgGrid.getAdapter();
				ImgItem item = (ImgItem)adapter.getItem(position);
				// The result is a file Uri built from the stored path, not a content Uri.
				Uri uri = Uri.fromFile(new File(item.path));
				Intent result = new Intent();
				result.setData(uri);
				ChooseImgActivity.this.setResult(Activity.RESULT_OK, result);
				ChooseImgActivity.this.finish();
			}
		});
		
	}

	/**
	 * Serves the items of one ImgGroup to the grid, one ThumbImgView per cell.
	 */
	private class ImgGridAdapter extends BaseAdapter {

		private Context context;

		private ImgGroup imgGroup;

		public ImgGridAdapter(Context context, ImgGroup imgGroup) {
			this.context = context;
			this.imgGroup = imgGroup;
		}

		private class ViewHolder {
			private ThumbImgView tiv;
		}

		private ViewHolder holder;

		@Override
		public int getCount() {
			return imgGroup.size();
		}

		@Override
		public Object getItem(int position) {
			return imgGroup.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.choose_img_gv_adapter, null);
				LinearLayout gridItem = (LinearLayout) convertView.findViewById(R.id.gridItem);
				// Each cell is a square of border/5 with border/40 above and below. For example,
				// border 720 gives 144-pixel cells with 18-pixel margins.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(border/5, border/5);
				lp.setMargins(0, border/40, 0, border/40);
				gridItem.setLayoutParams(lp);
				holder.tiv = new ThumbImgView(context);
				gridItem.addView(holder.tiv);
				convertView.setTag(holder);
			} else {
				// A recycled view keeps its holder in the tag, so only the thumbnail is rebound.
				holder = (ViewHolder) convertView.getTag();
			}

			ImgItem item = imgGroup.get(position);
			holder.tiv.showThumb(item.id);
			return convertView;
		}

	}

	/**
	 * Serves data to the album list: the cover thumbnail, bucket name and image count of each
	 * group.
	 */
	private class ImgGroupAdapter extends BaseAdapter {

		private Context context;

		public ImgGroupAdapter(Context context) {
			this.context = context;
		}

		private class ViewHolder {
			private ThumbImgView tiv;
			private TextView groupNameTv;
			private TextView groupInfoTv;
		}

		private ViewHolder holder;

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.choose_img_lv_adapter, null);
				holder = new ViewHolder();
				LinearLayout thumbLay = (LinearLayout) convertView.findViewById(R.id.thumbLay);
				holder.tiv = new ThumbImgView(context);
				thumbLay.addView(holder.tiv);
				holder.groupNameTv = (TextView) convertView.findViewById(R.id.groupNameTv);
				holder.groupInfoTv = (TextView) convertView.findViewById(R.id.groupInfoTv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Uses the first image of the group as its cover.
			ImgItem item = data.get(position).get(0);
			holder.tiv.showThumb(item.id);
			holder.groupNameTv.setText(data.get(position).groupName);
			// Appending an empty string makes setText take the count as text rather than as a
			// resource id.
			holder.groupInfoTv.setText(data.get(position).size() + "");
			return convertView;
		}

	}

	/**
	 * A list of images that also carries its bucket id and display name.
	 */
	private class ImgGroup extends ArrayList<ImgItem> {
		private static final long serialVersionUID = -8479917040222226696L;
		private String groupId;
		private String groupName;
	}

	private class ImgItem {
		private String id;
		private String path;
		private String bucketId;
		private String bucketName;
	}

	/**
	 * Creates missing thumbnails on background threads and publishes each result as a Thumb to
	 * every registered observer. loadingSet keeps one load per image id at a time.
	 */
	private class ThumbManager extends Observable {

		private HashSet<String> loadingSet;

		public ThumbManager() {
			loadingSet = new HashSet<String>();
		}

		/**
		 * Raised after a thread's delay and lowered when it ends. New threads sleep count × 100
		 * ms, so starting while three are counted waits 300 ms.
		 */
		private int count = 0;

		public void createThumb(final String imgId, final Observer observer) {

			if (imgId == null) {
				return;
			}

			// The observer is added before the load starts, so it cannot miss the notification.
			if (observer != null) {
				this.addObserver(observer);
			}

			boolean isNew;
			synchronized (loadingSet) {
				// add returns false when this id is already loading. Then no second thread starts,
				// but the new observer still receives the first thread's broadcast.
				isNew = loadingSet.add(imgId);
			}
			if (isNew) {
				Thread t = new Thread() {
					@Override
					public void run() {
						Bitmap bmp = null;
						try {
							int waiting;
							synchronized (loadingSet) {
								waiting = count;
							}
							Thread.sleep(waiting * 100);
							synchronized (loadingSet) {
								++count;
							}
							bmp = MediaStore.Images.Thumbnails.getThumbnail(
									getContentResolver(), Long.parseLong(imgId),
									MediaStore.Images.Thumbnails.MINI_KIND,
									null);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							return;
						} finally {
							// Without setChanged, notifyObservers does nothing. Because this runs
							// in finally, observers also hear about failures, with a null bitmap.
							setChanged();
							notifyObservers(new Thumb(imgId, bmp));
							// Removes only this request's observer; other views wait for their own
							// ids.
							deleteObserver(observer);
							synchronized (loadingSet) {
								// Clearing the id lets a later request for the same image start a
								// new load.
								loadingSet.remove(imgId);
								--count;
							}
						}
					}
				};
				t.start();
			}

		}

	}

	/**
	 * Pairs an image id with its generated thumbnail, or null if generation failed.
	 */
	private class Thumb {

		public Thumb(String imgId, Bitmap thumbBmp) {
			this.imgId = imgId;
			this.thumbBmp = thumbBmp;
		}

		private String imgId;
		private Bitmap thumbBmp;
	}

	/**
	 * An ImageView that shows the thumbnail of a media-store image id. If no thumbnail file
	 * exists, it asks thumbMan for one and waits as an observer.
	 */
	private class ThumbImgView extends ImageView implements Observer {

		/**
		 * The id last handed to thumbMan. update compares results against it, so a recycled cell
		 * ignores thumbnails meant for an earlier position.
		 */
		private String imgId;
		/**
		 * Created when the view is constructed on the UI thread, so posted work runs there.
		 */
		private Handler handler = new Handler();

		public ThumbImgView(Context context) {
			super(context);
		}

		public void showThumb(String imgId) {
			Bitmap bmp = null;
			Cursor cursor = null;
			try {
				// Looks up the stored thumbnail file path for this image id.
				cursor = getContentResolver().query(
						MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
						new String[] { Thumbnails.DATA },
						Thumbnails.IMAGE_ID + "=?", new String[] { imgId },
						null);
				cursor.moveToFirst();
				String path = cursor.getString(cursor
						.getColumnIndex(Thumbnails.DATA));
				File file = new File(path);
				// The table row can point to a file that no longer exists; then bmp stays null and
				// a thumbnail is generated.
				if (file.exists()) {
					bmp = BitmapFactory.decodeFile(path);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (bmp != null) {
				setImageBitmap(bmp);
			} else {
				// Set before createThumb so the later update matches this id.
				this.imgId = imgId;
				thumbMan.createThumb(imgId, this);
			}

		}

		@Override
		public void update(Observable observable, final Object data) {
			final Thumb thumb = (Thumb) data;

			// Called on the loader thread for every broadcast Thumb. Only a matching id is
			// applied, and setImageBitmap is posted to the UI thread.
			if (thumb.imgId.equals(imgId) == true) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						setImageBitmap(thumb.thumbBmp);
					}
				});
			}

		}

	}

}
