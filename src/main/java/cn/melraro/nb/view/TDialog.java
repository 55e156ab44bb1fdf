/*
 * Builds a long-press handler that offers a copy action for a given text. The method sets a
 * background on the view at once but does not attach the handler; the caller does that. A long
 * press opens a one-item dialog, and choosing the item puts the trimmed text on the clipboard and
 * shows a toast.
 */
package cn.melraro.nb.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;

import java.util.ArrayList;
import java.util.List;

public class TDialog {
	private static final String MENU_COPY = "复制";

	public static View.OnLongClickListener getHandleLongclickCopyListener(
			final BaseActivity context, final View tv, final String txt) {

		tv.setBackgroundResource(R.drawable.bg_up_item);

		View.OnLongClickListener handleLongClickCopy = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				List<String> menu = new ArrayList<String>();
				menu.add(MENU_COPY);
				int size = menu.size();
				final String[] menus = new String[size];
				menu.toArray(menus);

				AlertDialog mAlertDialogItemOpe = new AlertDialog.Builder(
						context)
						.setItems(menus,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The choice is matched by item text, not by position.
										if (menus[which].equals(TDialog.MENU_COPY)) {
											// From Honeycomb on, the content clipboard takes a
											// ClipData whose label is also the trimmed text; older
											// releases use the text clipboard's setText.
											if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
												android.content.ClipboardManager cmb = (android.content.ClipboardManager) context
														.getSystemService(Context.CLIPBOARD_SERVICE);
												android.content.ClipData clip = ClipData
														.newPlainText(txt.trim(),
																txt.trim());
												cmb.setPrimaryClip(clip);
											} else {
												android.text.ClipboardManager cmb = (android.text.ClipboardManager) context
														.getSystemService(Context.CLIPBOARD_SERVICE);
												cmb.setText(txt.trim());

											}
											Toast.makeText(context,
													"已复制到剪贴板",
													Toast.LENGTH_SHORT).show();
										}
									}
								}).create();
				mAlertDialogItemOpe.show();
				// Returning false reports the long press as not consumed.
				return false;
			}
		};
		return handleLongClickCopy;
	}
}
