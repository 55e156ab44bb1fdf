/*
 * Contract for handling one incoming push message with a context, implemented by AndroidNotify and
 * ConfigurableAndroidNotify.
 */
package cn.melraro.nb.push;

import android.content.Context;

public interface Notify {

    public void notify(Context context, PushMessage mes);
}
