// The stand-in map search's own "server": the small list of places in stubs/baidu_pois.txt
// (tab-separated: uid, name, tag, city, district, address, latitude, longitude), searched by
// keyword, city and distance. Not a Baidu class.
package com.baidu.mapapi.search.core;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiData {

	/** The list's file, relative to the working directory (the project root for runs and tests). */
	public static String DATA_FILE = "stubs/baidu_pois.txt";

	private static String sLoadedFile;
	private static List<Place> sPlaces;

	public static class Place {
		public String uid;
		public String name;
		public String tag;
		public String city;
		public String district;
		public String address;
		public LatLng location;

		public PoiInfo toPoiInfo() {
			PoiInfo info = new PoiInfo();
			info.uid = uid;
			info.name = name;
			info.city = city;
			info.address = address;
			info.location = location;
			return info;
		}
	}

	private static synchronized List<Place> places() {
		if (sPlaces != null && DATA_FILE.equals(sLoadedFile)) {
			return sPlaces;
		}
		List<Place> list = new ArrayList<Place>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(DATA_FILE), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\t");
					Place p = new Place();
					p.uid = f[0];
					p.name = f[1];
					p.tag = f[2];
					p.city = f[3];
					p.district = f[4];
					p.address = f[5];
					p.location = new LatLng(Double.parseDouble(f[6]), Double.parseDouble(f[7]));
					list.add(p);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.w("PoiData", "no place list at " + DATA_FILE + ": every search finds nothing", e);
		}
		sPlaces = list;
		sLoadedFile = DATA_FILE;
		return list;
	}

	/** Places of the city whose name or tag holds the keyword, in the list's order. */
	public static List<Place> inCity(String city, String keyword) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : places()) {
			if (sameCity(p.city, city) && matches(p, keyword)) {
				found.add(p);
			}
		}
		return found;
	}

	/** Places within radius metres of the centre whose name or tag holds the keyword, nearest first. */
	public static List<Place> nearby(String keyword, LatLng centre, int radius) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : places()) {
			if (matches(p, keyword) && distance(centre, p.location) <= radius) {
				found.add(p);
			}
		}
		sortByDistance(found, centre);
		return found;
	}

	/** Places whose name holds the keyword, in the city when one is given, nearest first when a location is given. */
	public static List<Place> suggestions(String keyword, String city, LatLng location) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : places()) {
			if (keyword != null && p.name.contains(keyword) && (city == null || city.length() == 0 || sameCity(p.city, city))) {
				found.add(p);
			}
		}
		if (location != null) {
			sortByDistance(found, location);
		}
		return found;
	}

	/** The page pageNum (from 0) of pageCapacity places. */
	public static List<PoiInfo> page(List<Place> places, int pageNum, int pageCapacity) {
		List<PoiInfo> page = new ArrayList<PoiInfo>();
		for (int i = pageNum * pageCapacity; i < places.size() && i < (pageNum + 1) * pageCapacity; i++) {
			page.add(places.get(i).toPoiInfo());
		}
		return page;
	}

	private static boolean matches(Place p, String keyword) {
		return keyword != null && keyword.length() > 0 && (p.name.contains(keyword) || p.tag.contains(keyword));
	}

	// "北京" and "北京市" are the same city
	private static boolean sameCity(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		a = a.trim();
		b = b.trim();
		if (a.endsWith("市")) {
			a = a.substring(0, a.length() - 1);
		}
		if (b.endsWith("市")) {
			b = b.substring(0, b.length() - 1);
		}
		return a.equals(b);
	}

	private static void sortByDistance(List<Place> places, final LatLng centre) {
		Collections.sort(places, new Comparator<Place>() {
			@Override
			public int compare(Place x, Place y) {
				return Double.compare(distance(centre, x.location), distance(centre, y.location));
			}
		});
	}

	/** Great-circle distance in metres. */
	public static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
