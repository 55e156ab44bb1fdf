/*
 * Splits a list of Emoji into pages of 35, shows each page as a 4-by-9 GridView inside a ViewPager
 * with a circle indicator, and reports cell clicks to one EmotionPanelItem. init builds every page
 * grid up front and hands the fixed array to a PagerAdapter that adds and removes them on demand.
 * Each GridAdapter maps its page number and cell position to a list index and reserves the last
 * cell of every page for a DeleteEmotion.
 */
package cn.melraro.nb.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.melraro.lib.view.viewpagerindicator.CirclePageIndicator;
import cn.melraro.nb.R;

import java.util.ArrayList;
import java.util.List;

public class EmotionPanelPager extends LinearLayout {
    /**
     * Four rows by nine columns give 36 cells; one is kept for the delete icon, leaving 35 emojis
     * per page.
     */
    private static int row = 4, coulum = 9;
    public static int EmotionsOFOnePage = (row * coulum) - 1;
    /**
     * Grows with each init call; hasEmotion checks whether it is empty.
     */
    private List<Emoji> mList = new ArrayList<Emoji>();
    /**
     * One grid per page, created in init and reused by the PagerAdapter.
     */
    private GridView[] mGrids;
    private ViewPager mPager;
    private CirclePageIndicator mCirclePageIndicator;
    private EmotionPanelItem mEmotionPanelItemClickListener;
    
    public EmotionPanelPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }
    
    private View mRoot;
    
    public void initUI(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        inflater.inflate(R.layout.emotion_page, this);
        mRoot = this.findViewById(R.id.emotion_page_root);
        mPager = (ViewPager) findViewById(R.id.viewpager);
        mCirclePageIndicator = (CirclePageIndicator) this.findViewById(R.id.indicator);
        mCirclePageIndicator.setSnap(true);
        initUI2();
    }
    
    private void initUI2() {
        
    }
    
    public EmotionPanelPager(Context context) {
        super(context);
        initUI(context);
    }
    
    class GridAdapter extends BaseAdapter {
        /**
         * mPageNum is the zero-based page; the item sizes are recomputed in each getView.
         */
        private int mPageNum = 0, mItemWidth, mItemHeight;
        GridView mGridView;
        
        public GridAdapter(EmotionPanelPager ofEView, int page, GridView gv) {
            mPageNum = page;
            mGridView = gv;
        }
        
        public boolean isDeleteIcon(int position) {
            // Position 35 is the last of the 36 cells.
            return position == EmotionsOFOnePage;
        }
        
        public boolean outOfListSize(int position) {
            return currentIndex(position) >= mList.size();
        }
        
        public int currentIndex(int position) {
            // With 35 per page, page 1 position 4 maps to index 39.
            return EmotionPanelPager.EmotionsOFOnePage * mPageNum + position;
        }
        
        @Override
        public int getCount() {
            // Always 36 cells, so the last page is padded with cells whose items are null.
            return EmotionsOFOnePage + 1;
        }
        
        @Override
        public Object getItem(int position) {
            
            // Checked before the range test, so every page, including a short last page, ends with
            // a delete cell.
            if (isDeleteIcon(position))
                return new DeleteEmotion();
            // With 40 emojis, page 1 position 5 gives index 40, beyond the list, so the cell is
            // empty.
            if (outOfListSize(position))
                return null;
            else
                return mList.get(currentIndex(position));
            
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call; convertView is not reused.
            ImageView image = new ImageView(getContext());
            Emoji e = (Emoji) getItem(position);
            Drawable emotionDrawable = EmotionProvider.getDrawable(getContext(), e);
            // The Emoji is kept as the view's tag.
            image.setTag(e);
            image.setBackgroundResource(R.drawable.bg_face);
            image.setImageDrawable(emotionDrawable);
            
            // Cells share the grid's measured size: a 900 by 400 pixel grid gives 100 by 100 pixel
            // cells.
            mItemWidth = mGridView.getMeasuredWidth() / coulum;
            mItemHeight = mGridView.getMeasuredHeight() / row;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(mItemWidth, mItemHeight);
            image.setLayoutParams(params);
            
            return image;
        }
        
    }
    
    /**
     * Appends to the list rather than replacing it, then rebuilds all pages from the full list.
     */
    public void init(List<Emoji> emotion) {
        mList.addAll(emotion);
        int count = mList.size();
        // Page count is the ceiling of count over 35: 40 emojis give two pages, an empty list
        // gives none.
        int pageNum = (int) Math.ceil(count
                / Double.parseDouble(new StringBuilder(EmotionsOFOnePage + "").toString()));
        mGrids = new GridView[pageNum];
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < pageNum; i++) {
            View page = inflater.inflate(R.layout.emotion_page_item, null);
            GridView grid = (GridView) page.findViewById(R.id.page_item_grid);
            // Each adapter gets its page index, which drives its index mapping.
            grid.setAdapter(new GridAdapter(this, i, grid));
            grid.setOnItemClickListener(mOnitemClickListener);
            grid.setNumColumns(coulum);
            mGrids[i] = grid;
        }
        
        // Pages are the prebuilt grids themselves, so each grid doubles as the key that
        // isViewFromObject compares by identity.
        mPager.setAdapter(new PagerAdapter() {
            
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
            
            @Override
            public int getCount() {
                return mGrids.length;
            }
            
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(mGrids[position]);
            }
            
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mGrids[position], 0);
                return mGrids[position];
            }
            
        });
        
        // Linked to the pager once its adapter is in place.
        mCirclePageIndicator.setViewPager(mPager);
        
    }
    
    public boolean hasEmotion() {
        return mList.size() > 0;
    }
    
    private AdapterView.OnItemClickListener mOnitemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every grid's adapter is a GridAdapter, set in init, so the cast holds.
            GridAdapter gridAdapter = (GridAdapter) parent.getAdapter();
            if (mEmotionPanelItemClickListener != null) {
                Emoji e = (Emoji) gridAdapter.getItem(position);
                // Padding cells give null and are ignored; the delete cell yields a DeleteEmotion
                // and is reported like any emoji.
                if (e != null) {
                    mEmotionPanelItemClickListener.onEmotionPanelItemClick(e, view);
                }
            }
        }
    };

    public void setOnPagerItemClickListener(EmotionPanelItem itemListener) {
        mEmotionPanelItemClickListener = itemListener;
    }

}
