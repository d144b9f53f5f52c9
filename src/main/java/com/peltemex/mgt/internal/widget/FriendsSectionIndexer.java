/*
 * Maps list positions to alphabetical sections and back, using per-section item counts supplied
 * alongside the section labels. The constructor trims the labels in place and builds a running
 * start position for each section. Position-to-section lookup binary-searches those starts. Label
 * lookup compares labels ignoring case. Reverse lookup by exact start position combines both
 * directions.
 */
package com.peltemex.mgt.internal.widget;

import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.Arrays;

public class FriendsSectionIndexer implements SectionIndexer {

	private final Object[] mSections;
	private final Object[] mCounts;
    //每个section的起始位置 
	private final int[] mPositions;
    //listitem总个数
	private final int mCount;

	/**
	 * The caller's sections array is stored and modified in place. Non-null labels must be Strings
	 * and counts must be Integers, or the casts below throw ClassCastException.
	 */
	public FriendsSectionIndexer(Object[] sections, Object[] counts) {
		if (sections == null || counts == null) {
			throw new NullPointerException();
		}
		//sections, counts不相等则抛错 
		if (sections.length != counts.length) {
			throw new IllegalArgumentException(
					"The sections and counts arrays must have the same length");
		}
		mSections = sections;
		mCounts = counts;

		//去掉空格 
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			//sections要不带空格 
			if(mSections[i]==null){
				mSections[i] = "";
			}else{
				mSections[i] = ((String) mSections[i]).trim();
			}
			
			mPositions[i] = position;
			// Example: counts {3,0,2} give starts {0,3,3} and mCount 5.
			position += (Integer) mCounts[i];
		}
		mCount = position;
	}

	public Object[] getSections() {
		return mSections;
	}

	public Object[] getCounts() {
		return mCounts;
	}

	/**
	 * 取得section的起始位置 
	 * 
	 * @param sectionIndex
	 * @return the given's section position
	 */
	public int getPositionForSection(int sectionIndex) {
		if (sectionIndex < 0 || sectionIndex >= mSections.length) {
			// 下标0-mSection.length 
			return -1;
		}

		return mPositions[sectionIndex];
	}

	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount) {
			// position 范围不在0-mCount之间，返回-1 
			return -1;
		}

		// A miss returns -(insertion point)-1, so -index-2 picks the section before the insertion
		// point. For starts {0,3,3}, position 4 gives -4, and -(-4)-2 = 2.
		int index = Arrays.binarySearch(mPositions, position);
		// Empty sections share the start position of the next one; move to the last of them.
		while (index >= 0 && index < mPositions.length - 1 && mPositions[index + 1] == position) {
			index++;
		}
		return index >= 0 ? index : -index - 2;
	}

	/**
	 * 根据需要的表头标题返回上面listview的index 
	 * 
	 * @param indexString
	 * @return The given string's position
	 */
	public int getPositionForSectionString(String indexString) {
		if (!TextUtils.isEmpty(indexString)) {
			for (int i = 0; i < mSections.length; i++) {
				// The constructor replaced null labels, so toString never sees null here.
				if (indexString.equalsIgnoreCase(mSections[i].toString())) {
					return getPositionForSection(i);
				}
			}
		}

		return -1;
	}
	
	/**
	 * position为某section的起始位置时返回该section，否则返回null
	 */
	public String getSectionString(int position){
		String section = null;
		Object[] sectionsStrings = getSections();
		if(sectionsStrings != null){
			for (int i = 0; i < sectionsStrings.length; i++) {
				int sectionPosition = getPositionForSection(i);
				if(position == sectionPosition){
					// When empty sections share this start, this resolves to the last of them, not
					// necessarily section i.
					section = String.valueOf(sectionsStrings[getSectionForPosition(position)]);
					return section;
				}
			}
		}
		return section;
	}
}
