/*
 * Serializable discover-page entry holding an id, name, icon and link for one app.
 */
package cn.melraro.nb.data;

import java.io.Serializable;

/**
 * 发现-玩法
 */
public class HappyTimeApp implements Serializable{
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String icon;
	public String link;//格式: schemestring##网址
	public HappyTimeApp() {
		super();
	}
	
	
}
