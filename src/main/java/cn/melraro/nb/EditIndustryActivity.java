/*
 * Collects a job title and an industry choice for the user. onCreate fills the shared static
 * industry list and its name-to-icon map, then shows them in a single-choice list that opens when
 * the industry label is tapped. Picking a row stores the industry in Var and shows it, with its
 * icon, in the label. The continue menu action stores the typed job, requires both values, and
 * then either leaves or opens the next screen depending on the intent extra and on which
 * activities are open.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Utils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_edit_industry)
public class EditIndustryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; when true, the continue action only removes this activity from
     * Tools.activityhelper instead of opening another screen.
     */
    public static final String NEEDRETURN = "需要返回";
    private static final String TAG = EditIndustryActivity.class.getSimpleName();
    /**
     * Default icon size in pixels; the adapter constructor replaces it with the ts_1 dimension,
     * and the item-click handler uses whichever value is current.
     */
    private int mIconSize = 24;
    @InjectView(R.id.textView8)
    TextView mHangye;
    @InjectView(R.id.editText2)
    EditText mWork;
    @InjectView(R.id.listView1)
    ListView mListView;
    /**
     * Static, so this list and the map below are shared by every instance and filled through
     * Utils.getzhiye in onCreate; the adapter and the click handler both index mArray by row
     * position.
     */
    private static List<String> mArray = new ArrayList<String>();
    private List<String> mList = new ArrayList<String>();
    private static Map<String, String> map = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the content view is
        // inflated.
        setTheme(R.style.Theme_DEMO);
        super.onCreate(savedInstanceState);
        Utils.getzhiye(getApplicationContext(), map, mArray);
        mHangye.setOnClickListener(this);

        // Creating the adapter also sets mIconSize, so icons drawn later by the item-click handler
        // use the dimension value rather than 24.
        mListView.setAdapter(new thisAdapter(getApplicationContext(), R.layout.simple_list_item_single_choice));
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the clicked position indexes mArray directly; an
                // empty name is not stored but still appears in the label.
                String caree = mArray.get(position);
                if (!TextUtils.isEmpty(caree)) {
                    Var.put(Var.register.career, caree);
                }
                mListView.setVisibility(View.GONE);
                mHangye.setText(caree);
                // 动态加载
                Drawable left = Utils.getDrawable(getApplicationContext(),
                        map.get(caree), mIconSize);
                // The icon is looked up through map by industry name; when no drawable comes back,
                // the label keeps whatever drawable it already had.
                if (left != null) {
                    mHangye.setCompoundDrawables(left, null, null, null);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.tk__right, 0, "继续")
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM
                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false when a check fails, so after the toast the menu event is reported as not
        // handled.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.tk__right:
                // 职业
                Editable editable = mWork.getText();
                // A null Editable leaves any job already in Var untouched, because the check below
                // reads Var, not the field.
                if (editable != null) {
                    Var.put(Var.register.work, editable.toString());
                }
                String work = Var
                        .opt(Var.register.work, "")
                        .toString();
                if (TextUtils.isEmpty(work)) {
                    Toast.makeText(getApplicationContext(), "请输入您的职业",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // 行业
                String mCareer = Var.opt(Var.register.career, "").toString();

                if (TextUtils.isEmpty(mCareer)) {
                    Toast.makeText(getApplicationContext(), "请选择您的行业",
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // The exit is chosen in order: a true NEEDRETURN extra comes first, then an open
                // EditProfileActivity just closes this screen, then a non-null mUser goes to
                // UploadHeaderActivity and anything else to PhoneRegisterActivity.
                if (getIntent() != null
                        && getIntent().getBooleanExtra(
                        NEEDRETURN, false)) {
                    Tools.activityhelper.remove(this);
                } else if (Tools.activityhelper
                        .contains(EditProfileActivity.class)) {
                    finish();
                } else if (mUser != null) {
                    Intent intent = new Intent();
                    intent.setClass(this, UploadHeaderActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, PhoneRegisterActivity.class);
                    startActivity(intent);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v == mHangye) {
            mListView.setVisibility(View.VISIBLE);
        }
    }

    class thisAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;
        private View mHeader;

        /**
         * ArrayAdapter gets no objects here; getCount and getItem are overridden to read mArray,
         * so its contents decide the rows.
         */
        public thisAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
            mIconSize = getResources().getDimensionPixelOffset(R.dimen.ts_1);
        }

        @Override
        public int getCount() {
            return mArray.size();
        }

        @Override
        public String getItem(int position) {
            return mArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.simple_list_item_single_choice, null);
                init(convertView, holder);
                convertView.setTag(holder);
            } else {
                // A recycled view whose tag is not a ViewHolder is replaced by a freshly inflated
                // row instead of being reused.
                Object tag = convertView.getTag();
                if (tag instanceof ViewHolder) {
                    holder = (ViewHolder) tag;
                } else {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.simple_list_item_single_choice, null);
                    init(convertView, holder);
                    convertView.setTag(holder);
                }
            }
            if (holder != null) {
                String text = getItem(position);
                handleItem(holder, text);
            }
            return convertView;
        }

        private void handleItem(ViewHolder holder, String text) {
            holder.mCtw.setText(text);
            String srcName = map.get(text);
            if (!TextUtils.isEmpty(srcName)) {
                Drawable left = Utils.getDrawable(getApplicationContext(),
                        srcName, mIconSize);
                if (left != null) {
                    holder.mCtw.setCompoundDrawables(left, null, null, null);
                }
            } else {
                // Rows with no icon name have their drawables cleared, because a recycled row may
                // still carry the icon of an earlier item.
                holder.mCtw.setCompoundDrawables(null, null, null, null);
            }

        }

        private void init(View convertView, ViewHolder holder) {
            holder.mCtw = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        }

    }

    static class ViewHolder {
        CheckedTextView mCtw;

    }
}
