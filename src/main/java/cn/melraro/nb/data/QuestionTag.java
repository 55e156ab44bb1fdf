/*
 * Serializable tag for questions, holding id, name, icon, description, sort order, type, display
 * flag and creation time as public fields.
 */
package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

public class QuestionTag implements Serializable {

	private static final long serialVersionUID = 8821504731627058889L;

	public int id;
	public String tagName;
	public String icon;
	public String description;
	public int sort;
	public int type;
	public int display;
	public Date addTime;
}
