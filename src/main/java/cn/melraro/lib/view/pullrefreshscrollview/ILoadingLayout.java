/*
 * Declares what a pull-to-refresh loading header supports: setting its text, text color and time,
 * and switching between display states.
 */
package cn.melraro.lib.view.pullrefreshscrollview;

public interface ILoadingLayout {

	public void setOpeTextColor(int color);
	
	public void setOpeText(String t);
	
	public void setOpeTime(String t);

	public void pullToRefresh();

	public void releaseToRefresh();
	
	public void refreshing();
	
	public void normal();
	
	public void noTxt();
}
