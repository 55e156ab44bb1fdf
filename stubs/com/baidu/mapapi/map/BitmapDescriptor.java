// Stand-in for the Baidu map SDK's BitmapDescriptor (a map marker image); the app only declares a field of it.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
}
