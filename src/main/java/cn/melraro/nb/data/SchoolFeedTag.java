/*
 * Public-field holder with the fields of QuestionTag plus bgimg; unlike QuestionTag, it is not
 * Serializable.
 */
package cn.melraro.nb.data;

import java.util.Date;

public class SchoolFeedTag {

	public int id;
	public String tagName;
	public String icon;
	public String description;
	public int sort;
	public int type;
	public int display;
	public Date addTime;
	public String bgimg;
}
