/*
 * Chains several cursors end to end and presents them as one Cursor, so a search can step through
 * all of their rows by a single position. Cursors are appended with addCursor, and the move
 * methods translate a combined position into one inner cursor (mCursor) and its index in the list
 * (cursorPos). The column getters and getHighlightString read the row that mCursor points at, so a
 * move must succeed before they return real data. Lifecycle calls such as close and requery are
 * passed on to every inner cursor in the list.
 */
package com.peltemex.mgt.internal.providers;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.peltemex.mgt.internal.widget.HighlightSearchText;

import java.util.LinkedList;

/**
 * 该类主要是把多个Cursor给组装在一起， 便于在搜索时能够遍历这些内容。
 */
public class SortedCursor implements Cursor {
	/**
	 * 被组装在一起的各个Cursor
	 */
	private LinkedList<Cursor> list = new LinkedList<Cursor>();
	/**
	 * Index in list of the cursor held in mCursor; getPosition sums the counts of the cursors
	 * before this index.
	 */
	private int cursorPos = 0;
	/**
	 * Inner cursor holding the current row; it is null until a move succeeds, and while null the
	 * column getters return defaults such as 0 or null.
	 */
	private Cursor mCursor = null;
	private boolean isClosed = false;
	/**
	 * The columns are tried in this order and the first one containing the query wins, so a
	 * nickname hit takes precedence over a phone hit.
	 */
	private final String[] matchby = { "nickname",
			"nickname_pinyin", "account",
			"email", "phone" };

	public SortedCursor() {

	}

	public void addCursor(Cursor c) {
		list.add(c);
	}

	/**
	 * 用于返回是那类信息，如：联系人，与联系人相关的账号，与联系人相关的电话号码信息 这里的match与数据库对应列的名称有直接的关系啊，所以这里在设计数据库时也要考虑到相关的情况。
	 */
	public HighlightSearchText getHighlightString(String match) {
		
       
		HighlightSearchText res = null;
		if (!TextUtils.isEmpty(match) && mCursor != null) {
			/**
			 * 循环找出是什么类型属性的信息
			 * 第1次循环是查找联系人nickname的值,第2次循环是查找联系人的 nickname_pinyin,
			 * 第3次循环是查找联系人的 ACCOUNT,第4次循环是查找联系人的 EMAIL,第5次循环是查找联系人的 PHONE
			 */
			for (String m : matchby) {
				/**
				 * 首先从m中确定要查找的联系人的属性,然后译mcursor中找到对应的列，再在列中找到对应的值 值是查询条件
				 */
				String item = mCursor.getString(mCursor.getColumnIndex(m));

				/**
				 * nickname_pinyin的值若以"{"开头，则去掉这个字符后再查找。
				 */
				if (m.equals("nickname_pinyin"))
				{
					if(item != null && item.startsWith("{")){
						item = item.substring(1, item.length());
					}
				}

				if (!TextUtils.isEmpty(item)) {
					// indexOf is case-sensitive and finds the first occurrence only; for example,
					// item "zhangsan" with match "san" gives start 5 and end 8.
					final int start = item.indexOf(match);
					if (start != -1) {
						final int end = start + match.length();
						res = new HighlightSearchText();
						SpannableStringBuilder style = new SpannableStringBuilder(
								item);
						// 0xffff0000 is opaque red in ARGB; with SPAN_EXCLUSIVE_INCLUSIVE, text
						// inserted right after the match also takes the colour.
						style.setSpan(new ForegroundColorSpan(0xffff0000),
								start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						res.setStyle(style);
						/**
						 * 查询到的是联系人的昵称
						 */
						if (m.equals("nickname")) {
							res.setType(0);
						}
						/**
						 * 查询到的是与联系人相关的其他信息
						 */
						else {
							res.setType(1);
						}
						// Stopping here keeps the result tied to the highest-priority column that
						// matched.
						break;
					}
				}
			}
		}
		// Stays null when match is empty, no row is selected, or no listed column contains match.
		return res;
	}

	/** Cursor的实现接口 */
	@Override
	public int getCount() {
		// The combined count is the sum of the inner counts; for example, cursors of 3 and 4 rows
		// give 7.
		int c = 0;
		for (Cursor cr : list) {
			c += cr.getCount();
		}
		return c;
	}

	@Override
	public int getPosition() {
		int p = 0;
		// Rows of the earlier cursors come first, then the local position is added; with a first
		// cursor of 3 rows and local position 2 in the second, the result is 5.
		for (int i = 0; i < cursorPos; ++i) {
			p += list.get(i).getCount();
		}
		p += list.get(cursorPos).getPosition();
		return p;
	}

	@Override
	public boolean move(int offset) {
		return false;
	}

	@Override
	public boolean moveToPosition(int position) {
		// Checking against the combined count ensures the loop below finds a cursor for every
		// accepted position.
		if (position < 0 || position >= getCount())
			return false;
		int count = 0;
		int p = 0;
		// pos is reduced by each skipped cursor's count until it becomes a local offset; with
		// counts 3 and 4 and position 5, the first cursor is skipped (pos 2, p 1), then the second
		// is chosen at local row 2.
		int pos = position;
		for (Cursor cr : list) {
			count += cr.getCount();
			if (position < count) {
				cursorPos = p;
				mCursor = cr;
				mCursor.moveToPosition(pos);
				return true;
			} else {
				pos -= cr.getCount();
				p++;
			}
		}
		return false;
	}

	@Override
	public boolean moveToFirst() {
		if (list == null || list.size() <= 0) {
			return false;
		} else {
			cursorPos = 0;
			mCursor = list.getFirst();
			// An empty first cursor fails moveToFirst, so moveToPosition(0) is used instead, which
			// skips empty cursors to reach the first row overall.
			return mCursor.moveToFirst() || moveToPosition(0);
		}
	}

	@Override
	public boolean moveToLast() {
		if (list == null || list.size() <= 0) {
			return false;
		} else {
			cursorPos = list.size() - 1;
			mCursor = list.getLast();
			// An empty last cursor fails moveToLast, so the last combined position is located
			// through moveToPosition.
			return mCursor.moveToLast() || moveToPosition(getCount() - 1);
		}
	}

	@Override
	public boolean moveToNext() {
		return false;
	}

	@Override
	public boolean moveToPrevious() {
		return false;
	}

	@Override
	public boolean isFirst() {
		if (list == null || list.size() <= 0) {
			return false;
		} else {
			// True only when the current cursor is the first in the list and it sits on its own
			// first row.
			return (cursorPos == 0) && mCursor.isFirst();
		}
	}

	@Override
	public boolean isLast() {
		if (list == null || list.size() <= 0) {
			return false;
		} else {
			return (cursorPos == list.size() - 1) && mCursor.isLast();
		}
	}

	@Override
	public boolean isBeforeFirst() {
		return false;
	}

	@Override
	public boolean isAfterLast() {
		return false;
	}

	@Override
	public int getColumnIndex(String columnName) {
		return mCursor == null ? 0 : mCursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		return mCursor == null ? 0 : mCursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return mCursor == null ? null : mCursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return mCursor == null ? null : mCursor.getColumnNames();
	}

	@Override
	public int getColumnCount() {
		return mCursor == null ? 0 : mCursor.getColumnCount();
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return null;
	}

	@Override
	public String getString(int columnIndex) {
		return mCursor == null ? null : mCursor.getString(columnIndex);
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		if (mCursor != null) {
			mCursor.copyStringToBuffer(columnIndex, buffer);
		}
	}

	@Override
	public short getShort(int columnIndex) {
		return mCursor == null ? 0 : mCursor.getShort(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return mCursor == null ? 0 : mCursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return mCursor == null ? 0 : mCursor.getLong(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		return mCursor == null ? 0 : mCursor.getFloat(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) {
		return mCursor == null ? 0 : mCursor.getDouble(columnIndex);
	}

	@Override
	public boolean isNull(int columnIndex) {
		return mCursor == null ? false : mCursor.isNull(columnIndex);
	}

	@Override
	public void deactivate() {
		// Deactivation, requery and close are applied to every inner cursor in the list.
		for (Cursor cr : list)
			cr.deactivate();
	}

	@Override
	public boolean requery() {
		for (Cursor cr : list)
			cr.requery();
		return true;
	}

	@Override
	public void close() {
		for (Cursor cr : list)
			cr.close();
		// The flag is set only after every inner cursor has been closed; isClosed reports this
		// flag rather than asking the inner cursors.
		isClosed = true;
	}

	@Override
	public boolean isClosed() {

		return this.isClosed;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {

	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {

	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public Bundle getExtras() {
		// Extras come from the current inner cursor, so the bundle seen by a caller changes when
		// the position moves to a different cursor.
		return mCursor == null ? null : mCursor.getExtras();
	}

	@Override
	public void setExtras(Bundle extras) {
		if (mCursor != null)
			mCursor.setExtras(extras);
	}

	@Override
	public int getType(int columnIndex) {
		return mCursor == null ? FIELD_TYPE_NULL : mCursor.getType(columnIndex);
	}

	@Override
	public Uri getNotificationUri() {
		return mCursor == null ? null : mCursor.getNotificationUri();
	}

	@Override
	public Bundle respond(Bundle extras) {
		return mCursor == null ? null : mCursor.respond(extras);
	}

}
