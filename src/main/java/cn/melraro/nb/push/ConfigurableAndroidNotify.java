/*
 * Gates AndroidNotify with per-type switches read from the "talker_mes" preferences; the push type
 * is the key, and a type with no stored value counts as enabled.
 */
package cn.melraro.nb.push;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurableAndroidNotify implements Notify {
    Context mContext;

    AndroidNotify notifier;

    private SharedPreferences sp;

    public ConfigurableAndroidNotify(Context context, AndroidNotify notify) {
        mContext = context;
        this.notifier = notify;
        sp = context.getSharedPreferences("talker_mes", Context.MODE_PRIVATE);
    }

    @Override
    public void notify(Context context, PushMessage mes) {
        String type = mes.pushType;
        // Default true: only a type explicitly stored as false is silenced.
        boolean yes = sp.getBoolean(type, true);
        if	(yes) {
            this.notifier.notify(context, mes);
        }
    }

}
