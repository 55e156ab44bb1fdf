/*
 * Plain data holder pairing one Primary styling record with a list of secondary strings.
 */
package cn.melraro.nb.data.poi;

import java.util.List;

// 保存POI的分类信息
public class PoiCategory {
	public Primary primary;
	public List<String> secondary;
}
