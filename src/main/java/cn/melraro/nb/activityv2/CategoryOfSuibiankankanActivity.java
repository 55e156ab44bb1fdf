/*
 * Shows discount categories as a grid of square, checkable tiles and keeps the action bar's right
 * button in step with how many are selected. The category list comes from JSON text read for
 * "categories.json". The selection lives in the adapter's mSelectedList, whose add and remove
 * overrides notify an OnSelectedListChange listener; setAdapter installs a listener that calls
 * onRightTextChanged. Category ids saved in shared preferences are ticked again when the grid is
 * built. The selection is handed to Var.register.saveCats on back and before opening
 * DiscountBeforeRegistActivity.
 */
package cn.melraro.nb.activityv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.imagechooser.ui.ImageBrowseActivity;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_category2)
public class CategoryOfSuibiankankanActivity extends BaseActivity implements
        OnItemClickListener, OnClickListener {
    private static final String TAG = "CategoryActivity";

    public static final Map<String, Integer> MENU_MAP = new HashMap<String, Integer>();
    @InjectView(R.id.images_gv)
    GridView mImagesGv;
    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;
    private ArrayList<String> mImages = new ArrayList<String>();
    private thisAdapter mAdapter = null;
    /**
     * Side length in pixels of each square tile, set in onCreate to the display width split evenly
     * across mCountOfOneRow columns.
     */
    private int mWith = 0;
    private static int mCountOfOneRow = 3;// 一行有多少个列表;

    private Api.discountCategory mApi_discountCategory;
    private List<DiscountCategory> mCategories;
    public final static String KEY_NEEDREFRESH = "CategoryActivityneedrefresh";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Integer division, e.g. a 1080 px wide display with 3 per row gives 360 px tiles; any
        // remainder pixels are dropped.
        mWith = this.getWindowManager().getDefaultDisplay().getWidth()
                / mCountOfOneRow;
        String categories = Tools.file.getStr(this, "categories.json");
        // With no JSON text, mCategories and mAdapter stay null; onBackPressed and
        // setActionBarCustormView check mAdapter for that case.
        if (!TextUtils.isEmpty(categories)) {
            Gson gson = new Gson();
            mApi_discountCategory = gson.fromJson(categories,
                    Api.discountCategory.class);
            mCategories = mApi_discountCategory.records;
            mAdapter = new thisAdapter();
            setAdapter();
        }
    }

    @Override
    protected void setActionBarCustormView() {
        super.setActionBarCustormView();
        View v = getSupportActionBar().getCustomView();
        if (v != null) {
            // When the adapter isn't built yet, the button starts in its zero-count state; later
            // selection changes refresh it through the listener set in setAdapter.
            int count = mAdapter != null ? mAdapter.getSelectedImgs().size() : 0;
            onRightTextChanged(v, count);
            View rightpanel = v.findViewById(R.id.right_panel);
            rightpanel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toNearDiscount();
                }
            });
            rightpanel.setVisibility(View.VISIBLE);
            v.findViewById(R.id.click_area).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();

                }
            });
            setActionBarCustomTitle("你喜欢超市什么特价产品");
        }
    }

    @Override
    public void onBackPressed() {
        if (mAdapter != null) {
            // The screen is left only when saveCats reports success. Otherwise a toast asks for at
            // least one category. When mAdapter is null, back leaves the screen.
            boolean s = Var.register.saveCats(getApplicationContext(),
                    mAdapter.getSelectedImgs());
            if (s) {
                super.onBackPressed();
            } else {
                Toast.makeText(getApplicationContext(), "亲，请至少选择一个分类哦…",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Saves the current selection without checking saveCats' result and moves on. It is reached
     * from the right panel, which onRightTextChanged disables while nothing is selected.
     */
    private void toNearDiscount() {
        Var.register.saveCats(getApplicationContext(),
                mAdapter.getSelectedImgs());
        Intent i = new Intent();
        i.setClass(getApplicationContext(), DiscountBeforeRegistActivity.class);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Toggles the right label and its panel together: a positive count enables both with the
     * normal background, zero disables both with the unused background. A disabled view does not
     * react to taps, so the panel's click handler stays inactive while nothing is selected.
     */
    private void onRightTextChanged(View v, int count) {

        TextView right = (TextView) v.findViewById(R.id.title_area_right);
        View rightPanel = (View) v.findViewById(R.id.right_panel);
        String text;
        right.setVisibility(View.VISIBLE);
        if (count > 0) {
            text = "确定";
            right.setEnabled(true);
            rightPanel.setEnabled(true);
            right.setBackgroundColor(getResources().getColor(
                    R.color.tk_right_bg_noraml));
        } else {
            text = "请选择";
            right.setEnabled(false);
            rightPanel.setEnabled(false);
            right.setBackgroundColor(getResources().getColor(
                    R.color.tk_right_bg_unuserd));

        }
        right.setText(text);
    }

    /**
     * The listener must be set before the saved ids are re-added below, so those adds also refresh
     * the action bar button.
     */
    private void setAdapter() {
        mAdapter = new thisAdapter();
        mAdapter.setOnSelectedListChange(new OnSelectedListChange() {

            @Override
            public void remove(List<DiscountCategory> selectedList,
                               DiscountCategory data) {
                handle(selectedList);
            }

            @Override
            public void add(List<DiscountCategory> selectedList,
                            DiscountCategory data) {
                handle(selectedList);
            }

            private void handle(List<DiscountCategory> selectedList) {

                View v = getSupportActionBar().getCustomView();
                if (v != null) {
                    int count = selectedList.size();
                    onRightTextChanged(v, count);
                }
            }
        });

        mImagesGv.setAdapter(mAdapter);
        mImagesGv.setOnItemClickListener(this);

        SharedPreferences sharedPreferences = Config.getSharedPreferences(
                getApplicationContext(), Config.SPNAME_BEFORE_REGIS);
        String KEY = Var.register.cats;
        // Ids are stored as strings, so each category id is turned into its decimal text (e.g. 7
        // becomes "7") before the lookup. With no saved set, the grid starts with nothing
        // selected.
        Set<String> cats = sharedPreferences.getStringSet(KEY, null);
        if (cats == null)
            return;
        for (int i = 0; i < mCategories.size(); i++) {
            DiscountCategory discountCategory = mCategories.get(i);
            String id = String.valueOf(discountCategory.getId());
            if (cats.contains(id)) {
                // Goes through the overridden add on the live list, which fires the listener and
                // updates the button count.
                mAdapter.getSelectedImgs().add(discountCategory);
            }

        }

    }

    static class ViewHolder {
        public ImageView mImageIv;
        public CheckBox mSelectedCb;
        public FrameLayout mContainer;
        public TextView mName;
    }

    /**
     * Callbacks fired after the selected list actually changed; selectedList is the adapter's live
     * list, so its size is the new count.
     */
    public interface OnSelectedListChange {
        public void add(List<DiscountCategory> selectedList, DiscountCategory data);

        public void remove(List<DiscountCategory> selectedList,
                           DiscountCategory data);
    }

    /**
     * Binds mCategories to grid tiles and owns the selected list; getCount and getItem read
     * mCategories directly, so it must be non-null once the adapter is attached.
     */
    class thisAdapter extends BaseAdapter {

        private OnSelectedListChange mOnSelectedListChange;
        /**
         * Anonymous ArrayList subclass so every successful add or remove notifies
         * mOnSelectedListChange; ArrayList's own clear and addAll are not routed through these
         * overrides.
         */
        private List<DiscountCategory> mSelectedList = new ArrayList<DiscountCategory>() {
            private static final long serialVersionUID = 6838570463162157767L;

            @Override
            public boolean add(DiscountCategory object) {
                boolean result = super.add(object);
                // Notification happens only when the underlying list changed, so a failed remove
                // (item not present) sends no callback.
                if (result && mOnSelectedListChange != null) {
                    mOnSelectedListChange.add(mSelectedList, object);
                }
                return result;
            }

            @Override
            public boolean remove(Object object) {
                boolean result = super.remove(object);
                if (result && mOnSelectedListChange != null) {
                    mOnSelectedListChange.remove(mSelectedList,
                            (DiscountCategory) object);
                }
                return result;
            }
        };

        public thisAdapter() {

        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public DiscountCategory getItem(int i) {
            return mCategories.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater li = LayoutInflater
                        .from(getApplicationContext());
                view = li.inflate(R.layout.category_item, null);
                holder.mImageIv = (ImageView) view.findViewById(R.id.list_item_iv);
                holder.mSelectedCb = (CheckBox) view.findViewById(R.id.list_item_cb);
                holder.mContainer = (FrameLayout) view.findViewById(R.id.fl_container);
                holder.mName = (TextView) view.findViewById(R.id.first_tv);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Every bind resizes the container to mWith by mWith so tiles stay square whatever the
            // recycled view's earlier size.
            ViewGroup.LayoutParams lp = holder.mContainer.getLayoutParams();
            lp.height = mWith;
            lp.width = mWith;
            holder.mContainer.setLayoutParams(lp);
            final DiscountCategory discountCategory = getItem(i);
            if (discountCategory != null) {
                holder.mSelectedCb.setVisibility(View.VISIBLE);
                holder.mName.setText(discountCategory.getName());
                holder.mImageIv.setTag(discountCategory);
                getDrawable(holder.mImageIv, discountCategory.getIcon());
                // Reset first because a recycled view keeps the previous row's check state; the
                // loop then ticks it if an equal category is in the selection.
                holder.mSelectedCb.setChecked(false);
                for (DiscountCategory selected : mSelectedList) {
                    if (selected.equals(discountCategory)) {
                        holder.mSelectedCb.setChecked(true);
                        continue;
                    }

                }
                // Final copy so the click listener can reach this row's views.
                final ViewHolder holder1 = holder;
                holder.mContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox state drives the list change: an unchecked box becomes
                        // checked and the category is added, a checked one is cleared and the
                        // category removed.
                        boolean checked = holder1.mSelectedCb.isChecked();
                        holder1.mSelectedCb.setChecked(!checked);
                        if (!checked) {
                            addImage(discountCategory);
                        } else {
                            deleteImage(discountCategory);
                        }
                    }
                });

            }
            return view;
        }


        private void addImage(DiscountCategory image) {
            // The contains check keeps duplicates out, so repeated taps cannot add the same
            // category twice or over-count the selection.
            if (!mSelectedList.contains(image)) {
                mSelectedList.add(image);
            }
        }

        private void deleteImage(DiscountCategory image) {
            mSelectedList.remove(image);
        }

        /**
         * Loads the icon from the categoryic/ folder by file name. Any failure is swallowed, and
         * the ImageView is cleared.
         */
        private void getDrawable(ImageView iv, String iconName) {
            InputStream inputStream = null;
            try {
                // The icon name is used as a relative asset path, e.g. "food.png" is read from
                // "categoryic/food.png".
                String srcName = "categoryic/" + iconName;
                inputStream = mAssetManager.open(srcName);
                Drawable drawable = Drawable.createFromStream(inputStream,
                        srcName);
                iv.setImageDrawable(drawable);
            } catch (Exception e) {
                iv.setImageDrawable(null);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Returns the live list, not a copy; callers that add to it trigger the listener, as
         * setAdapter relies on.
         */
        public ArrayList<DiscountCategory> getSelectedImgs() {
            return (ArrayList<DiscountCategory>) mSelectedList;

        }

        /**
         * Replaces the selection silently: clear and addAll bypass the overridden add and remove,
         * so no listener call and no button update follow.
         */
        public void resetSelectedImgs(ArrayList<DiscountCategory> list) {
            mSelectedList.clear();
            mSelectedList.addAll(list);
        }

        public OnSelectedListChange getOnSelectedListChange() {
            return mOnSelectedListChange;
        }

        public void setOnSelectedListChange(
                OnSelectedListChange mOnSelectedListChange) {
            this.mOnSelectedListChange = mOnSelectedListChange;
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens the image browser with the mImages list and the tapped grid position as the
        // starting index.
        Intent i = new Intent(this, ImageBrowseActivity.class);
        i.putExtra("extra_images", mImages);
        i.putExtra("extra_index", position);
        startActivity(i);
    }
}
