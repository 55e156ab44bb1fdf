/*
 * Declares a cancel call that takes a boolean flag and returns a boolean.
 */
package com.qiniu.utils;

public interface ICancel {
	boolean cancel(boolean b);
}
