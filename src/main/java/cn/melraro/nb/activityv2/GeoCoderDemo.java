package cn.melraro.nb.activityv2;

import android.os.Bundle;
import android.widget.TextView;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.datav2.Shop;

/**
 * Where a shop is: its name, address, coordinates and distance, from the "SHOP" extra. No map is drawn.
 */
public class GeoCoderDemo extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Shop shop = (Shop) getIntent().getSerializableExtra("SHOP");
		TextView text = new TextView(this);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setTextColor(0xff333333);
		if (shop != null) {
			setTitle(shop.getName());
			text.setText(shop.getName() + "\n" + shop.getCity() + " " + shop.getAddress() + "\n"
					+ shop.getLat() + ", " + shop.getLng() + "\n距离 " + shop.getJuli() + " 米");
		}
		setContentView(text);
	}
}
