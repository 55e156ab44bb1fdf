/*
 * Callback that DynamicConfig.broadcast calls once downloaded feed tags are saved.
 */
package cn.melraro.nb.data;

public interface DynamicConfigDataListener {

	 public void onDataReady();
	
}
