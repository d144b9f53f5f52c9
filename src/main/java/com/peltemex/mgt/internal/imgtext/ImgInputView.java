/*
 * Builds a hidden, vertical panel that lets the user insert picture codes into an EditText. The
 * codes come from the asset file ios4.txt, which is split into groups on "=" and into codes on
 * "-"; each group is cut into pages of 21. A saved recently-used list is inserted as group 0. A
 * row of buttons selects a group, and the last button deletes one character. Pages are GridViews
 * inside an ImgPageView: showGroup fills the first two, and the page-change listener fills or
 * clears one more page ahead. The fields groupId, pageId, maxPageNum and groupPageList are shared
 * between the button handlers, both adapters and that listener.
 */
package com.peltemex.mgt.internal.imgtext;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImgInputView extends LinearLayout {

	private TextView infoTv;
	private GridView infoGrid;
	private ImgPageView pagePanel;
	private LinearLayout btnLay;
	private Context mContext;

	private EditText mEt;
	private ImgDataUtil dataUtil;
	/**
	 * Indexed [group][page] to a list of hex code strings; group 0 is the recent list and always
	 * has exactly one page.
	 */
	private ArrayList<ArrayList<List<String>>> groupPageList;
	private int groupId;
	private int pageId;
	/**
	 * Page count of the selected group; InfoAdapter uses it as its dot count, and the page
	 * listener uses it as the upper bound for preparing pages.
	 */
	private int maxPageNum;

	/**
	 * 21 equals 7 columns times the 3 rows that setImgGridLayout sizes each page for.
	 */
	private final int pageSize = 21;// 每组每页图片个数
	private final int column = 7;// 每页图片列数

	public ImgInputView(Context context, AttributeSet attrs, EditText et) {
		super(context, attrs);
		mContext = context;
		mEt = et;
		groupId = 0;
		pageId = 0;
		maxPageNum = 0;

		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setVisibility(GONE);

		LinearLayout line = new LinearLayout(context);
		line.setBackgroundColor(0xFF666666);
		// One-pixel divider line across the top of the panel.
		addView(line, LayoutParams.MATCH_PARENT, 1);

		FrameLayout infoFrame = new FrameLayout(context);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; infoTv and the dots grid are stacked in
		// this frame, and showGroup shows only one of them.
		addView(infoFrame, -1, -2);
		// infoTv
		infoTv = new TextView(context);
		infoTv.setGravity(Gravity.CENTER);
		infoTv.setTextColor(0xFF666666);
		infoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		infoTv.setText("最近记录");
		infoFrame.addView(infoTv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// infoGrid
		LinearLayout infoGridLine = new LinearLayout(context);
		infoGridLine.setGravity(Gravity.CENTER);
		infoFrame.addView(infoGridLine, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		infoGrid = new GridView(context);
		infoGridLine.addView(infoGrid, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// pagePanel
		pagePanel = new ImgPageView(context);
		addView(pagePanel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Updates the dots and, on a forward swipe, prepares the page after the new one so it
		// already has content when the user scrolls to it; a backward swipe only redraws the dots.
		pagePanel.setOnPageChangedListener(new ImgPageView.OnPageChangedListener() {

			@Override
			public void onPageChanged(int currentPage, boolean isForward) {
				pageId = currentPage;
				((InfoAdapter) infoGrid.getAdapter()).notifyDataSetChanged();
				int nextScreen = currentPage + 1;
				if (isForward && nextScreen < maxPageNum) {
					// Swipes move one page at a time and showGroup creates two grids, so at most
					// the one grid at nextScreen can be missing here.
					if (pagePanel.getChildCount() < nextScreen + 1) {
						GridView gv = new GridView(mContext);
						setImgGridLayout(gv);
						pagePanel.addView(gv);
					}
					// Page grids are reused across groups, so an existing adapter may still hold
					// another group's page and is refreshed only when its first code differs.
					GridView gv = (GridView) pagePanel.getChildAt(nextScreen);
					ImgGridAdapter adapter = (ImgGridAdapter) gv.getAdapter();
					if (adapter == null) {
						adapter = new ImgGridAdapter(mContext, groupPageList.get(groupId).get(nextScreen), mEt);
						gv.setAdapter(adapter);
					} else {
						// 若不等，则为替换相同viewHolder数据
						if (!groupPageList.get(groupId).get(nextScreen).get(0).equals(adapter.getItem(0))) {
							adapter.setList(groupPageList.get(groupId).get(nextScreen));
						}
					}
				} else if (isForward && nextScreen >= maxPageNum) {
					// Past the group's last page, any grid left at that index from a longer group
					// loses its adapter so it shows nothing. For example, after a 4-page group,
					// moving to page 2 of a 3-page group clears grid 3.
					GridView gv = (GridView) pagePanel.getChildAt(nextScreen);
					if (gv != null && gv.getAdapter() != null) {
						gv.setAdapter(null);
					}
				}
			}

		});
		// btnLay
		btnLay = new LinearLayout(context);
		btnLay.setOrientation(HORIZONTAL);
		addView(btnLay, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 获取数据
		dataUtil = new ImgDataUtil(context);
		// This local shadows the field; setImgPageData is what stores it in the field.
		ArrayList<ArrayList<List<String>>> groupPageList = dataUtil.getGroupData(pageSize);

		setImgPageData(groupPageList);
	}

	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}

	public void hidePanel() {
		this.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Writes the recent list, the only page of group 0, to disk each time the panel is hidden.
		dataUtil.saveCommonImg(groupPageList.get(0).get(0));// 保存提交表情数据
	}

	public void showTextPanel() {
		// Same as hidePanel except the soft keyboard is shown instead of hidden.
		this.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEt, 0);
		dataUtil.saveCommonImg(groupPageList.get(0).get(0));// 保存提交表情数据
	}

	public void showImgPanel() {
		this.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void setEditText(EditText et) {
		mEt = et;
	}

	public ImgInputView(Context context, EditText et) {
		this(context, null, et);
	}

	private void setImgPageData(final ArrayList<ArrayList<List<String>>> groupPageList) {
		this.groupPageList = groupPageList;
		// infoGrid
		InfoAdapter infoAdap = new InfoAdapter(mContext);
		infoGrid.setAdapter(infoAdap);

		// Button i selects group i; index groupPageList.size() is the delete key.
		final int btnSize = groupPageList.size() + 1;// 按钮数=表情种类数+删除键
		LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		for (int i = 0; i < btnSize; i++) {
			// Looks up drawable face_btn_i by name; getIdentifier returns 0 when no such drawable
			// exists.
			int drawer = mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + "face_btn_" + i, null, null);
			View btnView = LayoutInflater.from(mContext).inflate(R.layout.img_panel_btn_item, null);
			btnView.setBackgroundResource(R.drawable.face_btn_bg_off);
			((ImageView) btnView.findViewById(R.id.faceIv)).setImageResource(drawer);
			btnView.setLayoutParams(btnParam);
			// The index is kept as a String tag and parsed back in the touch handler.
			btnView.setTag(i + "");
			btnLay.addView(btnView);

			btnView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int position = -1;
					try {
						position = Integer.parseInt((String) v.getTag());
					} catch (Exception e) {
					}
					if (position >= 0 && position < btnSize) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.drawable.face_grid_item_bg_press);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// On release of a group button, the previously selected group's button
							// is switched off before the new group is shown.
							if (position < btnSize - 1) {
								btnLay.getChildAt(groupId).setBackgroundResource(R.drawable.face_btn_bg_off);
								v.setBackgroundResource(R.drawable.face_btn_bg_on);
								showGroup(position);
							} else {
								v.setBackgroundResource(R.drawable.face_btn_del_bg_off);
								// Deletes the single character before the selection start; nothing
								// happens at position 0 or with no selection (-1).
								int st = mEt.getSelectionStart();
								if (st >= 1)
									mEt.getText().delete(st - 1, st);
							}
						}
					}
					return false;
				}
			});

		}
		// Replaces the generic off background the loop gave the delete key.
		btnLay.getChildAt(btnSize - 1).setBackgroundResource(R.drawable.face_btn_del_bg_off);

		// 显示初始数据
		if (groupPageList.get(0).get(0).size() > 0) {
			showGroup(0);
			btnLay.getChildAt(0).setBackgroundResource(R.drawable.face_btn_bg_on);
		} else {
			showGroup(1);
			btnLay.getChildAt(1).setBackgroundResource(R.drawable.face_btn_bg_on);
		}
	}

	/**
	 * Resets paging state for group id, resizes the dots to its page count, fills the first two
	 * page grids and scrolls back to page 0.
	 */
	private void showGroup(int id) {
		maxPageNum = groupPageList.get(id).size();
		groupId = id;
		pageId = 0;
		// 设置页码指示grid
		setInfoGridLayout(infoGrid, maxPageNum);
		((InfoAdapter) infoGrid.getAdapter()).notifyDataSetChanged();

		// Group 0 has a single page, so the label replaces the page dots there.
		if (id == 0) {
			infoGrid.setVisibility(View.INVISIBLE);
			infoTv.setVisibility(View.VISIBLE);
		} else {
			infoGrid.setVisibility(View.VISIBLE);
			infoTv.setVisibility(View.INVISIBLE);
		}

		// Only two grids are filled up front; later pages are filled by the page listener as the
		// user swipes forward.
		for (int i = 0; i < 2; i++) {
			if (pagePanel.getChildCount() < 2) {
				GridView gv = new GridView(mContext);
				setImgGridLayout(gv);
				pagePanel.addView(gv);
			}
			GridView gv = (GridView) pagePanel.getChildAt(i);
			if (i < groupPageList.get(id).size()) {
				if (gv.getAdapter() == null) {
					ImgGridAdapter adapter = new ImgGridAdapter(mContext, groupPageList.get(id).get(i), mEt);
					gv.setAdapter(adapter);
				} else {
					((ImgGridAdapter) gv.getAdapter()).setList(groupPageList.get(id).get(i));
				}
			} else {
				// For a group with only one page, grid 1 is emptied so it cannot show a page from
				// the previous group.
				gv.setAdapter(null);
			}
		}
		// Must follow the grid setup so the pager's bound and position match the new group.
		pagePanel.resetPage(maxPageNum);
	}

	private void setInfoGridLayout(GridView gv, int num) {
		// The context must be an Activity, or this cast throws.
		WindowManager winMan = ((Activity) mContext).getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		winMan.getDefaultDisplay().getMetrics(dm);
		float density = dm.density;

		float dotSize = density * 20;
		// Each dot takes 20dp; for example, density 2 and 3 pages give 40px cells and a 120px-wide
		// grid.
		float allWidth = num * dotSize;

		LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams((int) allWidth, (int) dotSize);
		gv.setNumColumns(num);
		gv.setLayoutParams(layParam);
	}

	private void setImgGridLayout(GridView gv) {
		WindowManager winMan = ((Activity) mContext).getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		winMan.getDefaultDisplay().getMetrics(dm);
		float density = dm.density;

		int width = winMan.getDefaultDisplay().getWidth();
		float rowHeight = density * 40;
		// Three rows of 40dp plus 5px; at density 3 this is 3*120+5 = 365px high, and the width is
		// the full display width.
		int height = (int) (rowHeight * 3 + 5);

		LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(width, height);
		gv.setNumColumns(column);
		gv.setLayoutParams(layParam);
	}

	private class InfoAdapter extends BaseAdapter {

		private Context context;
		private ViewHolder holder;

		public InfoAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// One dot per page of the selected group.
			return maxPageNum;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.img_panel_info_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.infoIv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Dots are redrawn from the outer pageId, so notifyDataSetChanged after pageId changes
			// moves the dark dot.
			if (pageId == position) {
				holder.iv.setImageResource(R.drawable.point_dark_gray);
			} else {
				holder.iv.setImageResource(R.drawable.point_light_gray);
			}
			return convertView;
		}

		private class ViewHolder {
			private ImageView iv;
		}
	}

	public class ImgGridAdapter extends BaseAdapter {

		private Context context;
		private EditText et;
		private List<String> imgInts;
		private ViewHolder holder;

		public ImgGridAdapter(Context context, List<String> imgInts, EditText et) {
			this.context = context;
			this.et = et;
			this.imgInts = imgInts;
		}

		/**
		 * A null list is ignored, and the adapter keeps its current page.
		 */
		public void setList(List<String> imgInts) {
			if (imgInts != null) {
				this.imgInts = imgInts;
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return imgInts.size();
		}

		@Override
		public Object getItem(int position) {
			return imgInts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.img_panel_grid_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.faceIv);
				holder.gridItem = (LinearLayout) convertView.findViewById(R.id.gridItem);
				holder.gridItem.setBackgroundResource(R.drawable.face_grid_item_selector);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 加载图片
			String imgName;
			// These three codes map to drawables with a prefix; any other code is used directly as
			// the drawable name.
			if (imgInts.get(position).equals("2122")) {
				imgName = "e_fuck_" + "2122";
			} else if (imgInts.get(position).equals("a9")) {
				imgName = "e_fuck_" + "a9";
			} else if (imgInts.get(position).equals("ae")) {
				imgName = "e_fuck_" + "ae";
			} else {
				imgName = imgInts.get(position);
			}
			int resId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + imgName, null, null);

			// A code with no drawable leaves an invisible icon, but the cell still responds to
			// touch.
			if (resId != 0) {
				holder.iv.setBackgroundResource(resId);
				holder.iv.setVisibility(View.VISIBLE);
			} else {
				holder.iv.setVisibility(View.INVISIBLE);
			}
			// 设置OnTouchListener
			holder.gridItem.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						int index = et.getSelectionStart();
						StringBuilder sb = new StringBuilder(et.getText());
						// 获取输入字符和位置
						Log.e("test", "char=" + imgInts.get(position));
						// The code is read as hexadecimal and cast to one char, so only values up
						// to ffff survive; a larger value keeps its low 16 bits. A code that is
						// not valid hex throws NumberFormatException.
						int ch = Integer.parseInt(imgInts.get(position), 16);
						sb.insert(index, (char) ch);

						// 将输入表情转化成图片
						SpannableString ss = new SpannableString(sb);
						// The whole text is rebuilt as a SpannableString and passed through
						// StringUtils.develiverSpannable with the EditText's text size before
						// being set.
						StringUtils.develiverSpannable(ss, context, et.getTextSize());
						et.setText(ss);

						// 定位输入光标位置
						index = index + 1;
						if (index > et.getText().length())
							index = et.getText().length();
						et.setSelection(index);

						// Taps inside the recent group do not reorder it. Otherwise the code moves
						// to the front without duplicates: with recent [a,b,c], tapping b gives
						// [b,a,c].
						if (groupId != 0) {
							groupPageList.get(0).get(0).remove(imgInts.get(position));
							groupPageList.get(0).get(0).add(0, imgInts.get(position));
							// Trims the recent list to one page of 21 by storing a subList view in
							// its place.
							if (groupPageList.get(0).get(0).size() > pageSize) {
								List<String> list = groupPageList.get(0).get(0).subList(0, pageSize);
								groupPageList.get(0).set(0, list);
							}
						}
					}
					return false;
				}
			});

			return convertView;
		}

		private class ViewHolder {
			private ImageView iv;
			private LinearLayout gridItem;
		}
	}

	private class ImgDataUtil {

		private Context context;
		private String commonPath;

		public ImgDataUtil(Context context) {
			this.context = context;
			// The recent list is stored in the app's private files directory.
			commonPath = context.getFilesDir().getAbsolutePath() + "/commonImgCode.txt";
		}

		/** 读取assets中的表情编码 */
		private String getAssetString(String filePath) {
			String str = null;
			try {
				StringBuilder sb = new StringBuilder();
				AssetManager asset = context.getAssets();
				// Always opens the asset ios4.txt. Lines are concatenated without separators and
				// spaces are stripped; any failure is logged and null is returned.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(asset.open("ios4.txt")))) {
					String rt = "";
					while ((rt = br.readLine()) != null) {
						sb.append(rt);
					}
				}
				str = sb.toString();
				str = str.replace(" ", "");
			} catch (Exception e) {
				Log.e("test", e.toString());
			}
			return str;
		}

		/** 读取本地文件中的表情编码 */
		private String getDiskString(String filePath) {
			String str = null;
			try {
				StringBuilder sb = new StringBuilder();
				try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
					String rt = "";
					while ((rt = br.readLine()) != null) {
						sb.append(rt);
					}
				}
				str = sb.toString();
				str = str.replace(" ", "");
			} catch (Exception e) {
				Log.e("test", e.toString());
			}
			// Returns null when the file cannot be read, for example before anything has been
			// saved.
			return str;
		}

		private ArrayList<String> devideString(String str, String gap) {
			ArrayList<String> strList = new ArrayList<String>();
			if (str != null && gap != null) {
				// split takes a regex, and empty pieces are dropped. For example, "a-b--c" gives
				// [a,b,c]; null input gives an empty list.
				String[] strs = str.split(gap);
				for (int i = 0; i < strs.length; i++) {
					if (!strs[i].equals(""))
						strList.add(strs[i]);
				}
			}
			return strList;
		}

		/**
		 * Two-level split: "1-2=3" with "=" and "-" gives [[1,2],[3]].
		 */
		private ArrayList<ArrayList<String>> groupString(String str, String groupGap, String childGap) {
			ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
			if (str != null && groupGap != null && childGap != null) {
				ArrayList<String> groupStrs = devideString(str, groupGap);
				for (int i = 0; i < groupStrs.size(); i++) {
					list.add(devideString(groupStrs.get(i), childGap));
				}
			}
			return list;
		}

		private ArrayList<ArrayList<List<String>>> getGroupData(int pageSize) {
			ArrayList<ArrayList<List<String>>> groupPageList = new ArrayList<ArrayList<List<String>>>();
			ArrayList<ArrayList<String>> groupList = groupString(getAssetString("ios4.txt"), "=", "-");

			for (int i = 0; i < groupList.size(); i++) {
				groupPageList.add(new ArrayList<List<String>>());
				// Ceiling division: for example, 45 codes give 45/21 + 1 = 3 pages.
				int pageNum = (groupList.get(i).size() / pageSize) + (groupList.get(i).size() % pageSize == 0 ? 0 : 1);
				for (int j = 0; j < pageNum; j++) {
					// The last page ends at the list size, so the 45 codes above become [0,21),
					// [21,42) and [42,45); pages are subList views of the group list.
					List<String> pageList = groupList.get(i).subList(j * pageSize, j == pageNum - 1 ? groupList.get(i).size() : j * pageSize + pageSize);
					groupPageList.get(i).add(pageList);
				}
			}
			ArrayList<String> commonImgs = devideString(getDiskString(commonPath), "-");
			if (commonImgs == null)
				commonImgs = new ArrayList<String>();
			ArrayList<List<String>> commonGroup = new ArrayList<List<String>>();
			commonGroup.add(commonImgs);
			// Putting the recent group first shifts the asset groups to indexes 1 and up, matching
			// button i and drawable face_btn_i.
			groupPageList.add(0, commonGroup);

			return groupPageList;
		}

		private void saveCommonImg(List<String> strs) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strs.size(); i++) {
				sb.append(strs.get(i));
				// Each code is followed by "-", so [a,b] is written as "a-b-", which devideString
				// reads back as [a,b].
				sb.append("-");
			}
			try {
				try (FileOutputStream fos = new FileOutputStream(commonPath)) {
					// Uses the platform default charset; write failures are only logged.
					fos.write(sb.toString().getBytes());
				}
			} catch (Exception e) {
				Log.e("test", e.toString());
			}
		}
	}
}
