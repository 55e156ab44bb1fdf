/*
 * Holds process-wide static state and small helpers for the data layer. vars is a shared
 * string-keyed map written by put and read by get or opt. The nested classes supply key strings,
 * each a prefix plus a field name. Other helpers format discount values for display, gate on a
 * user's auth level and load a cached city list from JSON. Registration choices and a shop count
 * are kept in SharedPreferences obtained through Config.
 */
package cn.melraro.nb.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.FlashActivity;
import cn.melraro.nb.datav2.Shop;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Var {
	/**
	 * Not synchronized and not persisted; clear empties it for every caller at once.
	 */
	public static Map<String, Object> vars = new HashMap<String, Object>();
	public static void clear(){
		vars.clear();
	}
	public static final String CoorType = "bd09ll";
	
	
	public final static int MAX_SHOP = 10;
	public final static int MINMUM_SHOP = 1;
	
	/**
	 * Only auth value 1 passes. Any other value starts FlashActivity with an int extra of 0 and
	 * returns false, so callers should stop on false.
	 */
	public static boolean canGoto(Context context,User user){
		boolean auth=false;
		int auth1 =user.getAuth();
		switch (auth1) {
		case 1:
			auth=true;
			break;
			
		default:
			Intent intent = new Intent();
			intent.putExtra("高度", 0);
			intent.setClass(context, FlashActivity.class);
			context.startActivity(intent);
			break;
		}
		return auth;
	}
	
	/**
	 * Returns null when Tools.file.getStr gives null or an empty string; otherwise Gson parses the
	 * text into Api.allcityGet.
	 */
	public static Api.allcityGet getallcityGet(Context context){
		String share = Tools.file.getStr(context,"areas.json");
		 if(!TextUtils.isEmpty(share)){
			 Gson gson =new Gson();
			 return gson.fromJson(share, Api.allcityGet.class);
		 }
		return null;
	}
	
	/**
	 * 剩余小时或天数
	 */
	public static String getShowTips(Discount d) {
		Date enddate = d.getEnddate();
		if (enddate != null) {
			// Under 24 hours the tip counts whole hours, otherwise whole days, truncated by
			// integer division. 47 hours left (169,200,000 ms) shows 1 day, and 90 minutes shows 1
			// hour. The number sits in <big> tags for HTML rendering.
			long leftTime = enddate.getTime() - System.currentTimeMillis();
			if (leftTime < 24 * 60 * 60 * 1000) {
				int hour = (int) (leftTime / 60 / 60 / 1000);
				return "剩<big>" + hour + "</big>小时";
			} else {
				int day = (int) (leftTime / 24 / 60 / 60 / 1000);
				return "剩<big>" + day + "</big>天";
			}
		} else {
			// With no end date the result is the plain string "0", not a tip.
			return "0";
		}

	}
	
	/**
	 * Builds a pattern with count zeros after the point: count 2 gives "0.00", so 3.14159 formats
	 * as "3.14". A count of 0 or less gives "0", which rounds to a whole number.
	 */
	public static String getXiaoshu(double value, int count) {
		StringBuilder temp = new StringBuilder();
		temp.append("0");
		if (count > 0) {
			temp.append(".");
			for (int i = 0; i < count; i++) {
				temp.append("0");
			}
		}
		DecimalFormat df = new DecimalFormat(temp.toString());
		String price = df.format(value);
		return price;
	}
	
	public static String getPrice(Discount d) {
		DecimalFormat df = new DecimalFormat("0.00");
		String price = df.format(d.getSprice());
		return price;
	}

	public static String getZhe(Discount d) {
		double rate = d.getRate();
		// Turns rate into a score out of ten: a rate of -0.2 gives (1 - 0.2) * 10 = 8.0, shown
		// with one decimal.
		rate = (1d + rate) * 10d;
		DecimalFormat df = new DecimalFormat("0.0");
		String zhe = df.format(rate);
		return zhe;
	}
	
	
	/**
	 * Null values are never stored, so any stored key maps to a non-null object.
	 */
	public static void put(String key,Object object){
		if(object != null)vars.put(key, object);
	}
	/**
	 * Returns defaultO when the key is null or empty or has no entry.
	 */
	public static Object opt(String key,Object defaultO){
		Object o = null;
		if(!TextUtils.isEmpty(key))o=vars.get(key);
		return o!=null?o:defaultO;
	}
	/**
	 * Same lookup as opt, but a miss yields an empty String, which callers casting to another type
	 * must allow for.
	 */
	public static Object get(String key){
		Object o = null;
		if(!TextUtils.isEmpty(key))o=vars.get(key);
		return o!=null?o:"";
	}
	
	public static class login{
		private static String prefix = "login";
		public static String forgetpassword = prefix+"forgetpassword";
	}
	public static class tips{
		private static String prefix = "tips";
		public static String newDiscount = prefix+"newDiscount";
	}
	public static class WXLogin{
		public static String code = "";
	}
	public static class snsupload{
		private static String prefix = "snsupload";
		public static String content = prefix+"content";
	}
	public static class register{
		private static String prefix = "register";
		public static final String shopids = prefix+"shopids";
		public static String schoolName = prefix+"schoolName";
		public static String school = prefix+"school";
		public static String phone = prefix+"phone";
		public static String career = prefix+"career";
		public static String doornum = prefix+"doornum";
		public static String city = prefix+"city";
		public static String work = prefix+"work";
		public static String cats = prefix+"cats";
		public static String nearShopGetLimit = "50";
		public static String nearShopGetDistance = "5000";
		/**
		 * Joins shop ids with commas in list order, e.g. shops 3 and 7 give "3,7"; a null or empty
		 * list gives "".
		 */
		public static String getMarketParams(List<Shop> selectedShops){
			if(selectedShops == null || selectedShops.size()==0)return "";

			StringBuilder sb = new StringBuilder();
			for(int j = 0;j<selectedShops.size();j++){
				Shop s = selectedShops.get(j);
				if(j == 0)sb.append(s.getId());
				else {
					sb.append(",").append(s.getId());
				}
			}
			return sb.toString();
			
		}
		/**
		 * Saves the selected category ids as a string set under the cats key in the
		 * pre-registration preferences, and puts a refresh flag in vars. Returns true exactly when
		 * the list is non-empty. A null or empty list writes nothing, so earlier choices stay.
		 */
		public static boolean saveCats(Context context ,List<DiscountCategory> selected) {
			boolean needrefresh = false;
			if (selected != null && selected.size() > 0) {
				Set<String> selectedSet = new HashSet<String>();
				for (int i = 0; i < selected.size(); i++) {
					DiscountCategory dc = selected.get(i);
					String id = String.valueOf(dc.getId());
					selectedSet.add(id);
					needrefresh = true;
				}
				Config.getEditor(context, Config.SPNAME_BEFORE_REGIS).putStringSet(cats, selectedSet).commit();
				Var.put("CategoryActivityneedrefresh", needrefresh);
			}
			return needrefresh;
		}
		/**
		 * @return 1,2,3,4
		 */
		public static String getCats(Context context) {
			StringBuilder sb = new StringBuilder();
			// A stored Set has no fixed order, so ids may come back in a different order than
			// saved; with nothing stored the result is "".
			Set<String> cats = Config.getSharedPreferences(context, Config.SPNAME_BEFORE_REGIS).getStringSet(register.cats, null);
			if(cats != null){
				int i = 0;
				for(String cat: cats){
					if(i != 0)sb.append(",");
					sb.append(cat) ;
					i++;
				}
			}
			return sb.toString();
			
		}
	}
	public static class VariableHelper {
		/**
		 * The count is kept under "SHOP_SIZE" in the preferences Config returns for a null name;
		 * getShops gives 0 until a count is saved.
		 */
		public static boolean updateShops(Context context,int s){
			return Config.getEditor(context, null).putInt("SHOP_SIZE", s).commit();

		}
		public static int getShops(Context context){
			return Config.getSharedPreferences(context, null).getInt("SHOP_SIZE", 0);

		}
	}
}
