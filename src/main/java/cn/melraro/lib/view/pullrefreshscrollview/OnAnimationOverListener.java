/*
 * Single callback that is invoked through onOver, with no arguments and no result.
 */
package cn.melraro.lib.view.pullrefreshscrollview;

public interface OnAnimationOverListener {
	void onOver();
}
