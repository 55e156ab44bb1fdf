package cn.melraro.nb.data;

import android.text.TextUtils;

import cn.melraro.lib.contact.ContactItemInterface;

import com.baidu.mapapi.search.core.PoiInfo;

import java.io.Serializable;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 小区或商铺的地点, from a map search (poiInfoToVillage) or from a shop the server knows
 * (shopid set). It is handed between screens as an intent extra.
 */
public class Village implements Serializable, ContactItemInterface {
	private static final long serialVersionUID = -803905219017374322L;

	private String name;
	private String address;
	private String city;
	private String uid;
	private String phoneNum;
	private String postCode;
	private int type;
	private double latitude;
	private double longitude;
	private boolean hasCaterDetails;
	private boolean isPano;
	private long shopid;

	public static Village poiInfoToVillage(PoiInfo info) {
		Village village = new Village();
		village.name = info.name;
		village.address = info.address;
		village.city = info.city;
		village.uid = info.uid;
		if (info.location != null) {
			village.latitude = info.location.latitude;
			village.longitude = info.location.longitude;
		}
		return village;
	}

	@Override
	public String getItemForIndex() {
		return name;
	}

	/**
	 * The uppercase pinyin initial of the name's first character ("W" for 万科城), or that
	 * character itself when it has no pinyin.
	 */
	@Override
	public String getKeyForIndex() {
		if (TextUtils.isEmpty(name)) {
			return "#";
		}
		char tmp = name.charAt(0);
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(tmp, format);
			if (pinyin != null && pinyin.length > 0) {
				tmp = pinyin[0].charAt(0);
			}
		} catch (Exception e) {
		}
		return String.valueOf(Character.toUpperCase(tmp));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isHasCaterDetails() {
		return hasCaterDetails;
	}

	public void setHasCaterDetails(boolean hasCaterDetails) {
		this.hasCaterDetails = hasCaterDetails;
	}

	public boolean isPano() {
		return isPano;
	}

	public void setPano(boolean isPano) {
		this.isPano = isPano;
	}

	public long getShopid() {
		return shopid;
	}

	public void setShopid(long shopid) {
		this.shopid = shopid;
	}
}
