/*
 * Callback that reports a task's success flag, a message and an untyped result object.
 */
package cn.melraro.nb.imagechooser.listener;

public interface OnTaskResultListener {
	public void onResult(boolean isSuccess,String resultMsg,Object resultObj);
}
