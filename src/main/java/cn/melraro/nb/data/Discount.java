package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 超市特价商品. rate is the discount as an offset from 1 (-0.2 is 8折); fav is the favourite id,
 * 0 when the user has not marked it.
 */
public class Discount implements Serializable {
	private static final long serialVersionUID = 2687409613795573120L;

	long priceid;
	long productid;
	String productname;
	String picurl;
	long shopid;
	String shopname;
	double sprice;// 特价
	double hprice;// 最高价
	double tprice;// 最低价
	double rate;
	long fav;
	String comments;
	Date startdate;
	Date enddate;

	public long getPriceid() {
		return priceid;
	}

	public long getProductid() {
		return productid;
	}

	public String getProductname() {
		return productname;
	}

	public String getPicurl() {
		return picurl;
	}

	public long getShopid() {
		return shopid;
	}

	public String getShopname() {
		return shopname;
	}

	public double getSprice() {
		return sprice;
	}

	public double getHprice() {
		return hprice;
	}

	public double getTprice() {
		return tprice;
	}

	public double getRate() {
		return rate;
	}

	public long getFav() {
		return fav;
	}

	public void setFav(long fav) {
		this.fav = fav;
	}

	public String getComments() {
		return comments;
	}

	public Date getStartdate() {
		return startdate;
	}

	public Date getEnddate() {
		return enddate;
	}
}
