/*
 * Public string fields only, with no logic; all start null.
 */
package cn.melraro.nb.data.poi;

// 分类信息在POI地点信息中的结构
public class Primary {
	public String title;
	public String icon;
	public String bgcolor;
	public String txtcolor;
	public String sdbgcolor;
	public String sdtxtcolor;
}
