/*
 * Base listener for emotion panel taps: subclasses override onEmotionPanelItemClick, and handleDel
 * gives an EditText backspace behaviour where a bracketed code such as "[smile]" is deleted as one
 * unit.
 */
package cn.melraro.nb.emotion;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class OnEmotionPanelItemClickListener {

	public void onEmotionPanelItemClick(Emoji item, View view) {

	}

	/**
	 * @return 是否为删除
	 */
	public boolean handleDel(Emoji item, EditText etText) {
		// Only an item whose custom format is "[null]" counts as delete, and it returns true even
		// when nothing is removed.
		boolean ret = false;
		if (item != null) {
			if (item.getCustomFormat().equals("[null]")) {
				ret = true;
				Editable editable = etText.getText();
				if (editable != null) {
					String etStr = editable.toString();
					if (!TextUtils.isEmpty(etStr)) {
						int selectionEnd = etText.getSelectionStart();
						// By default one character before the cursor is removed; for "hi[smile]"
						// with the cursor at 9, the match spanning 2 to 9 ends at the cursor, so
						// "[smile]" is deleted. At position 0 the start is -1 and nothing is
						// deleted.
						int tempStart = selectionEnd - 1;

						String regex = "\\[(.*?)\\]";
						Pattern mPattern = Pattern.compile(regex);
						Matcher mMatcher = mPattern.matcher(etStr);
						while (mMatcher.find()) {
							int start = mMatcher.start();
							int end = mMatcher.end();
							if (selectionEnd == end) {
								tempStart = start;
								break;
							}
						}

						if (tempStart >= 0) {
							editable.delete(tempStart, selectionEnd);
						}
					}
				}
			}
		}
		return ret;
	}
}
