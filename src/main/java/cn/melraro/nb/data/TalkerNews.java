/*
 * Serializable news message carrying a list of content items, built from JSON by fromJson. Gson
 * reads dates as yyyy-MM-dd HH:mm:ss. On any parse failure, fromJson prints a stack trace and
 * returns null.
 */
package cn.melraro.nb.data;

import cn.melraro.lib.utlis.Trace;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TalkerNews implements Serializable {

	private static final long serialVersionUID = 5556468492947103157L;

	public Date addTime;
	public List<TalkerNewContent> content;
	public int id;
	public int status;
	public int subscriptionId;
	public int type;

	public static class TalkerNewContent implements Serializable {

		private static final long serialVersionUID = -3207373603605804973L;
		public String description;
		/**
		 * Gson uses the default constructor, so keys absent from the JSON keep these defaults.
		 */
		public String image = "";
		public int sscId = 0;
		public String title = "";
		public String url = "";
	}

	public static TalkerNews fromJson(String json) {
		TalkerNews news = null;
		try {

			Trace.sysout(json);

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			news = gson.fromJson(json, TalkerNews.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return news;
	}
}
