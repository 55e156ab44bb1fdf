/*
 * Shows the covers from CoverViewPagerActivity.getCovers in columns inside a scroll view and saves
 * the tapped cover's name under "COVER" in Config before closing. onCreate loads the names array
 * and then hands a CoverAdapter to the column layout. The adapter and both bitmap loops read that
 * same array and the same column structure. Images are requested in onResume and whenever
 * scrolling stops, and are released in onDestroy.
 */
package cn.melraro.nb;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapRecycle;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.view.UserInfoLinearLayout;
import cn.melraro.nb.view.XImageView;
import cn.melraro.nb.view.XScrollView;

import roboguice.inject.InjectView;

public class CoverActivity extends BaseActivity implements View.OnClickListener,
        XScrollView.IXScrollViewListener {

    private ImageCallback mCallBack;
    private CoverAdapter mYfCartItemAdapter;
    @InjectView(R.id.left_button)
    Button mLeft;
    @InjectView(R.id.right_button)
    Button mRight;
    @InjectView(R.id.loadingProgressBar)
    ProgressBar mProgressBar;
    @InjectView(R.id.newsScrollview)
    XScrollView scrollView;
    @InjectView(R.id.newsLeftLayout)
    UserInfoLinearLayout mYfLinearLayout;

    /**
     * Column count passed to the layout in onCreate; the bitmap loops walk whatever columns the
     * layout actually holds rather than reading this value.
     */
    protected int mLieCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);
        mCallBack = ImgDataTools.createImgCallBack(this);
        scrollView.setIXScrollViewListener(this);
        // Pull refresh is switched off, so among the scroll callbacks only onScrollStop does any
        // work.
        scrollView.setEnablePullRefresh(false);
        mYfLinearLayout.setChildLinearLayoutCount(mLieCount);

        mLeft.setOnClickListener(this);
        mRight.setVisibility(View.GONE);
        // Must run before the adapter is created and set, because getCount and getItem read names
        // and fall back to 0 and null while it is unset.
        initArray();
        mYfCartItemAdapter = new CoverAdapter(this);
        mYfLinearLayout.setAdapter(mYfCartItemAdapter);

    }

    private String[] names;

    private void initArray() {
        names = CoverViewPagerActivity.getCovers(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAndFreeBitmap();
    }

    @Override
    protected void onDestroy() {
        freeAllBitmap();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mLeft) {
            finish();
        }
    }

    /**
     * Walks a two-level view tree: each direct child of the layout is cast to a LinearLayout
     * column, and each child of a column to a RelativeLayout item whose cart_item_image view goes
     * to BitmapRecycle.release; a child of any other type throws ClassCastException.
     */
    private void freeAllBitmap() {
        int lieCount = mYfLinearLayout.getChildCount();
        if (lieCount > 0) {
            XImageView imageView;
            View lie;
            // 每一列
            for (int j = 0; j < lieCount; j++) {
                lie = mYfLinearLayout.getChildAt(j);
                // 每一列中的每一行商品
                for (int i = 0; i < ((LinearLayout) lie).getChildCount(); i++) {
                    imageView = (XImageView) ((RelativeLayout) (((LinearLayout) lie)
                            .getChildAt(i))).findViewById(R.id.cart_item_image);
                    BitmapRecycle.release(imageView);
                }
            }
        }
    }

    /**
     * Runs on resume and on scroll stop; when the layout has no columns yet (lieCount 0) it does
     * nothing.
     */
    private void showAndFreeBitmap() {
        int lieCount = mYfLinearLayout.getChildCount();
        if (lieCount > 0) {
            View leftLinearLayout = mYfLinearLayout.getChildAt(0);
            int pageCount = ((LinearLayout) leftLinearLayout).getChildCount();
            // Visible window in scroll-content coordinates: with scrollY 300 and a height of 800
            // the rect spans y 300 to 1100.
            Rect mrect = new Rect(0, scrollView.getScrollY(),
                    scrollView.getWidth(), scrollView.getScrollY()
                            + scrollView.getHeight());
            int i;
            // first item of the left column that lies in the visible area
            for (i = 0; i < pageCount; i++) {
                View itemView = ((LinearLayout) leftLinearLayout).getChildAt(i);
                Rect temp = new Rect(0, itemView.getTop(), itemView.getWidth(),
                        itemView.getTop() + itemView.getHeight());
                if (temp.intersect(mrect) || temp.contains(mrect)) {
                    break;
                }
            }
            // Every item in every column, visible or not, is marked shown and asked for its image
            // through the shared callback.
            XImageView imageView;
            View lie, itemView;
            // 每一列
            for (int j = 0; j < lieCount; j++) {
                lie = mYfLinearLayout.getChildAt(j);
                // 每一列中的每一行商品
                for (i = 0; i < ((LinearLayout) lie).getChildCount(); i++) {
                    itemView = ((LinearLayout) lie).getChildAt(i);
                    imageView = (XImageView) ((RelativeLayout) itemView)
                            .findViewById(R.id.cart_item_image);
                    imageView.setShown(true);
                    imageView.ifNeedSetImage(mCallBack);
                }
            }
        }
    }

    public class CoverAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CoverAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null names array gives an empty grid instead of an exception.
            return names != null ? names.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // Turns a cover name into its relative path, so name "a1" becomes "cover/a1.jpg".
            return names != null ? CoverViewPagerActivity
                    .getPathById(names[position]) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A fresh row is inflated on every call, ignoring convertView; the path goes both into
            // the image URL and into the view tag.
            View view = inflater.inflate(R.layout.cover_item, null);
            XImageView cartItemImageView = (XImageView) view
                    .findViewById(R.id.cart_item_image);
            String path = getItem(position).toString();
            cartItemImageView.setUrl(path);
            cartItemImageView.setTag(path);
            cartItemImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final so the click reads this row's name; the bare name, not the
                    // path, is what gets saved under "COVER".
                    String name = names[position];
                    Config.getEditor(getApplicationContext(), null)
                            .putString("COVER", name).commit();
                    Tools.activityhelper.clearAfter(EditProfileActivity.class);
                    finish();
                }
            });
            return view;
        }
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onScrollStop() {
        showAndFreeBitmap();
    }

    @Override
    public void onPullRefresh() {
    }

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

}
