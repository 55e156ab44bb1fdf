package cn.melraro.nb.data;

import java.io.Serializable;

/**
 * 优惠类别. icon names a picture under assets/categoryic/.
 */
public class DiscountCategory implements Serializable {
	private static final long serialVersionUID = -3527741106128861913L;

	long id;
	String name;
	String icon;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Same category when the ids match, so a selection list finds a freshly parsed copy.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DiscountCategory))
			return false;
		return id == ((DiscountCategory) o).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
