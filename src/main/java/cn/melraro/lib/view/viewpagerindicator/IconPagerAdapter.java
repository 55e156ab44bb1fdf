/*
 * Gives an item count and an icon resource id for each index.
 */
package cn.melraro.lib.view.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);
    int getCount();
}
