/*
 * Checked exception whose message always reports a local category-list cache error.
 */
package cn.melraro.nb.data.exception;

public class FeedTagsNotReadyException extends Exception {
	@Override
	public String getMessage() {
		return "本地类别列表缓存出错";
	}
}
