/*
 * Callback that passes an image path and whether it was added to the selection.
 */
package cn.melraro.nb.imagechooser.listener;

public interface  OnImageSelectedListener {
	public void onImageSeleted(String path,boolean isAdd);
}
