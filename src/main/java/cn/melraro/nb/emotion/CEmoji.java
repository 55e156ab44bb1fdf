/*
 * A custom emoji identified by name: its text form is the name in square brackets, while its image
 * path still uses the unicode field.
 */
package cn.melraro.nb.emotion;

public class CEmoji extends Emoji {
    public String name;
    
    @Override
    public String getLocalAssetsPath() {
        return "cemoji/" + unicode + ".png";
    }
    
    @Override
    public String convertToUnicode() {
        return getCustomFormat();
    }
    
    @Override
    public String getCustomFormat() {
        return "[" + name + "]";
    }
}
