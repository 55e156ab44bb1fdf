/*
 * Callback receiving a clicked Emoji and the grid cell view.
 */
package cn.melraro.nb.emotion;

import android.view.View;

public abstract class EmotionPanelItem {
    public abstract void onEmotionPanelItemClick(Emoji emotion, View view);
}
