/*
 * Marks the grid's delete cell; its int field hides the inherited String unicode.
 */
package cn.melraro.nb.emotion;

import cn.melraro.nb.R;

public class DeleteEmotion extends Emoji {
    public int unicode = R.drawable.emotion_delete_icon;
}
