/*
 * Pages through the same cover list full screen, one fragment per image, and saves the current
 * page's name as the cover when the set button is pressed. names is read from the "cover_indexing"
 * text before the adapter is attached, and the adapter, the title and the set button all index
 * into it by page position. Each MyImageFragment loads its bitmap when its view is created and
 * releases it when the view is destroyed. Tapping an image toggles the header and bottom bars,
 * which also hide whenever a page scrolls.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.BitmapRecycle;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Config;

import com.loopj.android.image.SmartImageView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class CoverViewPagerActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.vPager)
    ViewPager mPager;
    @InjectView(R.id.button1)
    Button mSet;
    @InjectView(R.id.left_button)
    Button mLeft;
    @InjectView(R.id.right_button)
    Button mRight;
    @InjectView(R.id.title)
    TextView mTitle;
    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;
    @InjectView(R.id.header)
    View mHeader;
    @InjectView(R.id.bottom)
    View mBottom;
    private PagerAdapter mAdapter;

    private String[] names;

    /**
     * Splits the stored index text on the pipe character, escaped because split takes a regex:
     * "a|b|c" yields three names. CoverActivity builds its grid from this.
     */
    public static String[] getCovers(Context context) {
        String[] names = Tools.file.getStr(context, "cover_indexing").split("\\|");
        return names;
    }

    public static String getPathById(String id) {
        String path = "cover/" + id + ".jpg";
        return path;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coverpager);
        // Must come before setAdapter and the title below, both of which read names.length.
        initArray();
        mPager.setOnClickListener(this);
        mSet.setOnClickListener(this);
        mLeft.setOnClickListener(this);
        mRight.setVisibility(View.GONE);
        Intent intent = getIntent();
        // The opening page comes from the "index" extra and defaults to the first; the title
        // counts from 1, so index 2 of 10 covers reads "3/10".
        int current = 0;
        if (intent != null)
            current = intent.getIntExtra("index", 0);
        mAdapter = new MyFragmentAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(current);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mTitle.setText(new StringBuilder().append(current + 1).append("/").append(names.length).toString());
    }

    private void initArray() {
        names = Tools.file.getStr(getApplicationContext(), "cover_indexing").split("\\|");
    }

    public Fragment newTiezhiGridFragmentInstance(int position) {
        String path = getPathById(names[position]);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        Fragment f = Fragment.instantiate(this, MyImageFragment.class.getName(), bundle);
        return f;
    }

    @Override
    public void onClick(View v) {
        if (v == mSet) {
            // Saves the name at the current page, the same value CoverActivity stores for a tapped
            // grid item, then calls clearAfter with EditProfileActivity and closes.
            String path = names[mPager.getCurrentItem()];
            Config.getEditor(getApplicationContext(), null)
                    .putString("COVER", path).commit();
            Tools.activityhelper
                    .clearAfter(EditProfileActivity.class);
            finish();
        } else if (v == mLeft) {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        BitmapRecycle.release(mPager, "recycle");
        super.onDestroy();
    }

    /**
     * Toggles both bars together: if the header is shown (neither 4 nor GONE) both are hidden,
     * otherwise both are made visible; only the header's state is checked.
     */
    final void ui() {
        int visi = mHeader.getVisibility();
        if (visi != 4 && visi != View.GONE) {
            mHeader.setVisibility(View.GONE);
            mBottom.setVisibility(View.GONE);
        } else {
            mHeader.setVisibility(View.VISIBLE);
            mBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static and built through Fragment.instantiate with an arguments Bundle, so the framework can
     * recreate it and the path is still found in getArguments().
     */
    public static class MyImageFragment extends RoboFragment {
        private String mPath;
        private SmartImageView mImg;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPath = getArguments().getString("path");
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

            return inflater.inflate(R.layout.cover_item_pager, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            mImg = (SmartImageView) view.findViewById(R.id.img);
            // The bitmap is loaded each time the view is created and released in onDestroyView, so
            // a page's image lives only as long as its view.
            Bitmap bitmap = BitmapUtlis.load(getActivity(), mPath, null);
            mImg.setImageBitmap(bitmap);
            mImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fragment with no activity, or attached to another activity, makes this
                    // check false, and the tap does nothing.
                    if (getActivity() instanceof CoverViewPagerActivity) {
                        ((CoverViewPagerActivity) getActivity()).ui();
                    }
                }
            });
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            Trace.sysout("回收内存");
            BitmapRecycle.release(mImg);
            super.onDestroyView();
        }
    }

    public class MyFragmentAdapter extends FragmentPagerAdapter {

        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // it builds a MyImageFragment for that page's path.
            return newTiezhiGridFragmentInstance(position);
        }

        @Override
        public int getCount() {
            return names.length;
        }

    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called repeatedly during any swipe, so both bars vanish while paging; tapping the
            // image brings them back.
            mHeader.setVisibility(View.GONE);
            mBottom.setVisibility(View.GONE);
        }

        @Override
        public void onPageSelected(int position) {
            mTitle.setText(new StringBuilder().append(position + 1).append("/").append(names.length).toString());
        }

    }
}
