package cn.melraro.nb.datav2;

import java.io.Serializable;

/**
 * 超市/商铺. The baidu_ fields keep what the map search told about the place when it was added;
 * discountCNT is the number of current discounts (negative when unknown), juli the distance in
 * metres. id -2 stands for the 推荐 tab of the discount screen.
 */
public class Shop implements Serializable {
	private static final long serialVersionUID = -5069307447715398713L;

	long id;
	String name;
	String address;
	String city;
	double lat;
	double lng;
	String phoneNum;
	String postCode;
	int typeid;
	String picurl;
	int discountCNT;
	int juli;
	String baidu_uid;
	int baidu_hasCaterDetails;
	int baidu_isPano;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getPostCode() {
		return postCode;
	}

	public int getTypeid() {
		return typeid;
	}

	public String getPicurl() {
		return picurl;
	}

	public int getDiscountCNT() {
		return discountCNT;
	}

	public int getJuli() {
		return juli;
	}

	public String getBaidu_uid() {
		return baidu_uid;
	}

	public int getBaidu_hasCaterDetails() {
		return baidu_hasCaterDetails;
	}

	public int getBaidu_isPano() {
		return baidu_isPano;
	}

	/**
	 * Shops are the same when their ids are, so a list drops one by a copy carrying the id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Shop))
			return false;
		return id == ((Shop) o).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
