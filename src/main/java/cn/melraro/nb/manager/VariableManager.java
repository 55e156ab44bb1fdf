/*
 * Lazily created singleton that only keeps the Context from its first getInstance call.
 */
package cn.melraro.nb.manager;

import android.content.Context;

public class VariableManager {

	private Context mContext;
	private static VariableManager instance;

	private VariableManager(Context context) {
		this.mContext = context;
	}

	public static VariableManager getInstance(Context context) {
		if (instance == null) {
			instance = new VariableManager(context);
		}
		return instance;
	}

}
