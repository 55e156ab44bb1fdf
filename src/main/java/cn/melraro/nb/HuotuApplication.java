package cn.melraro.nb;

import android.app.Application;
import android.content.Context;

import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the one location client every screen reads, and configures the image
 * loader once per process, before any screen calls ImageLoader.getInstance().
 */
public class HuotuApplication extends Application {
	private static Context mContext;
	public LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mLocationClient = new LocationClient(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getContext() {
		return mContext;
	}
}
