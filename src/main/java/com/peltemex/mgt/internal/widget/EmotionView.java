/*
 * A grid picker of images. A shared, static list of integer codes sets the cells; each code maps
 * to a drawable resource named after its lowercase hex value, and cells with no such resource are
 * hidden. A tap passes the tapped cell's code from the list, not a resource id, to the
 * EmotionAdapter callback, if one is set.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltemex.mgt.internal.R;

import java.util.ArrayList;
import java.util.List;

public class EmotionView extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * Built once and shared by every instance; its order is the grid's position order.
     */
    private static final ArrayList<Integer> emotionDisplayList;

    public interface EmotionAdapter {
        void doAction(int drawableId);
    }

    static {
        emotionDisplayList = new ArrayList<Integer>();
        // Each range is inclusive at both ends, e.g. 0xe001 through 0xe05a adds 90 codes.
        for (int i = 0xe001; i <= 0xe05a; i++) {
            emotionDisplayList.add(i);
        }
        for (int i = 0xe101; i <= 0xe15a; i++) {
            emotionDisplayList.add(i);
        }
        for (int i = 0xe201; i <= 0xe253; i++) {
            emotionDisplayList.add(i);
        }
        for (int i = 0xe301; i <= 0xe34d; i++) {
            emotionDisplayList.add(i);
        }
        for (int i = 0xe401; i <= 0xe44c; i++) {
            emotionDisplayList.add(i);
        }
        for (int i = 0xe501; i <= 0xe537; i++) {
            emotionDisplayList.add(i);
        }
    }

    private GridView mGridView;
    private EmotionAdapter mEmotionAdapter;

    public EmotionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public EmotionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        mGridView = (GridView) LayoutInflater.from(getContext()).inflate(R.layout.emotion_main, this)
                .findViewById(R.id.gridView);
        GridViewAdapter mGridViewAdapter = new GridViewAdapter(emotionDisplayList);
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(this);
    }

    /**
     * Drops all children and re-inflates the grid and adapter from scratch.
     */
    public void reBuildViews() {
        this.removeAllViews();
        initViews();
        this.requestLayout();
        this.invalidate();
    }

    public EmotionAdapter getEmotionAdapter() {
        return mEmotionAdapter;
    }

    public void setEmotionAdapter(EmotionAdapter adapt) {
        mEmotionAdapter = adapt;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mEmotionAdapter != null) {
            // The adapter is backed by this same list, so the grid position indexes it directly.
            int drawableid = emotionDisplayList.get(position);
            mEmotionAdapter.doAction(drawableid);
        }
    }

    private class GridViewAdapter extends BaseAdapter {
        private List<Integer> list;
        private Context mContext;
        private ViewHolder holder;

        public GridViewAdapter(List<Integer> imageList) {
            list = imageList;
            mContext = getContext();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.emotion_view_item, null);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.btn_Face);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // E.g. code 0xe001 becomes "<package>:drawable/e001". Because the name is fully
            // qualified, getIdentifier needs no type or package arguments and returns 0 when no
            // such drawable exists.
            String uristr = mContext.getPackageName() + ":drawable/"
                    + Integer.toHexString((Integer) getItem(position));
            int imageResource = mContext.getResources().getIdentifier(uristr, null, null);

            if (imageResource != 0) {
                holder.iv.setBackgroundResource(R.drawable.bg_face);
                holder.iv.setImageResource(imageResource);
                holder.iv.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space, so grid positions still
                // line up with list indices.
                holder.iv.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Caches the image view lookup on each recycled cell view.
         */
        private class ViewHolder {
            private ImageView iv;
        }
    }
}
