/*
 * Holds an emoji as a hexadecimal code point string and derives from it an asset path, the actual
 * character and a bracketed text form.
 */
package cn.melraro.nb.emotion;

import android.text.TextUtils;

public class Emoji {
    public String unicode;
    
    public String getLocalAssetsPath() {
        String path = "";
        if (!TextUtils.isEmpty(unicode)) {
            Integer uInt = getInt();
            // For unicode "1f600", getInt returns 128512, so the path is emoji/128512.png; an
            // empty or null unicode gives an empty path.
            path = "emoji/" + uInt + ".png";
        }
        return path;
    }
    
    public String convertToUnicode() {
        // Null or non-hex input makes parseInt throw NumberFormatException.
        int emoji = Integer.parseInt(unicode, 16);
        String string = new String(Character.toChars(emoji));
        return string;
    }
    
    public String getCustomFormat() {
        return "[" + unicode + "]";
    }
    
    public Integer getInt() {
        Integer uInt = null;
        if (!TextUtils.isEmpty(unicode)) {
            uInt = Integer.decode("0x" + unicode);
        }
        return uInt;
    }
}
