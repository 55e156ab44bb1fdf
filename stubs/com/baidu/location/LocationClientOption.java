// Stand-in for the Baidu location SDK's LocationClientOption. The stand-in client hands on the
// device's own fix as it is (no coordinate conversion, no periodic scans, address always looked
// up), so these settings are taken and have no effect.
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
