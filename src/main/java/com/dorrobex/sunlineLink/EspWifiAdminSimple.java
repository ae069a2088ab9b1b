package com.dorrobex.sunlineLink;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the SSID and BSSID of the Wi-Fi network the phone is connected to. Both are null when
 * the phone is not on Wi-Fi.
 */
public class EspWifiAdminSimple {
	private final WifiManager mWifiManager;

	public EspWifiAdminSimple(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	/** Android puts quotes around an SSID that it can show as text: they are taken off. */
	public String getWifiConnectedSsid() {
		WifiInfo info = getConnectedWifiInfo();
		if (info == null) {
			return null;
		}
		String ssid = info.getSSID();
		// The length check keeps a lone quote from counting as both the start and the end. For
		// "\"", substring(1, 0) would throw.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public String getWifiConnectedBssid() {
		WifiInfo info = getConnectedWifiInfo();
		return info == null ? null : info.getBSSID();
	}

	/**
	 * Info counts only once the supplicant state is COMPLETED. While associating or after a
	 * disconnect, both getters give null.
	 */
	private WifiInfo getConnectedWifiInfo() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info != null && info.getSupplicantState() == SupplicantState.COMPLETED ? info : null;
	}
}
