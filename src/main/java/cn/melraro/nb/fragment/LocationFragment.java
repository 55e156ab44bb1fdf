/*
 * Keeps a latitude and longitude, seeded in onActivityCreated from the application's
 * LocationClient's last known fix, for subclasses to use. It also provides a static great-circle
 * distance in kilometres.
 */
package cn.melraro.nb.fragment;

import android.os.Bundle;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.activityv2.RoboSherlockFragment;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.math.BigDecimal;

/**
 * 为需要用到位置的界面提供位置信息
 */
public class LocationFragment extends RoboSherlockFragment{
	double mLat;
	double mLng;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void setLocation(double lat, double lng){
		mLat = lat;
		mLng = lng;
	}
	
	
	/**
	 * Earth radius in kilometres, so getDistance returns kilometres.
	 */
	private static double EARTH_RADIUS = 6378.137;    
    private static double rad(double d){  
       return d * Math.PI / 180.0;  
    }  
  
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {  
    	// A latitude of 0 or Double.MIN_VALUE stands for an unknown position, and either gives a
    	// fixed 50.0. Unset mLat is 0.0 and falls into this case.
    	if(lat1 == 0 || lat2 == 0){
    		return  50.0;
    	}
    	if(lat1 == Double.MIN_VALUE || lat2 == Double.MIN_VALUE){
    		return  50.0;
    	}
       double radLat1 = rad(lat1);  
       double radLat2 = rad(lat2);  
       double a = radLat1 - radLat2;  
       double b = rad(lng1) - rad(lng2);  
       // This is the haversine formula on a sphere. For example, (1°,0°) to (2°,0°) gives a =
       // 0.017453 rad and s = 0.017453, which becomes 111.3195 km and rounds to 111.32.
       double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +  
              Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));  
       s = s * EARTH_RADIUS;  
       // Rounds half-up to two decimals, which is 10 m steps.
       s = new BigDecimal(s).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();  
       return s;  
    } 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a last known fix mLat and mLng stay 0.0 until setLocation is called.
		LocationClient mLocClient = ((HuotuApplication)getActivity().getApplication()).mLocationClient; 
		BDLocation location= mLocClient.getLastKnownLocation();
		if(location != null){
			Trace.sysout("init location: " +  location.getLatitude() + "  " + location.getLongitude());
			setLocation(location.getLatitude(), location.getLongitude());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
