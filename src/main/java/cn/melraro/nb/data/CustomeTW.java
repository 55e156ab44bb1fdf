package cn.melraro.nb.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Keeps an input within limit characters and shows in countView how many are left. A negative
 * limit means no limit and leaves countView alone.
 */
public class CustomeTW implements TextWatcher {
	private EditText mEditText;
	private TextView mCountView;
	private Context mContext;
	private int mLimit;

	public CustomeTW(EditText editText, TextView countView, Context context, int limit) {
		mEditText = editText;
		mCountView = countView;
		mContext = context;
		mLimit = limit;
	}

	/**
	 * 剩余字数: the characters still free in editText under limit.
	 */
	public static String calute(EditText editText, int limit) {
		return String.valueOf(limit - editText.getText().length());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mLimit < 0) {
			return;
		}
		// Text past the limit is cut off; deleting fires this watcher once more with the text at
		// the limit.
		if (s.length() > mLimit) {
			s.delete(mLimit, s.length());
			Toast.makeText(mContext, "最多只能输入" + mLimit + "个字", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mCountView != null) {
			mCountView.setText(calute(mEditText, mLimit));
		}
	}
}
