/*
 * Declares a single accessor that supplies a User object to implementers' callers.
 */
package cn.melraro.nb.activityv2;

import cn.melraro.nb.data.User;

public interface IVerify {
	public User user();
}
