package com.dorrobex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dorrobex.sunlineLink.sunlineLinkManager;
import com.dorrobex.udpSocket.udpSocketManager;
import com.espressif.iot.esptouch.EsptouchDevice;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the APICloud host: creates both modules with a UZWebView, calls every job on its own
 * input and prints each answer. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final String UDP_PORT = "40100";
	private static final String DEVICE_PORT = "40101";

	/** One JavaScript call: its params, and a callback that prints each answer. */
	private static UZModuleContext call(String method, String params) throws Exception {
		System.out.println(">> " + method + "(" + params + ")");
		return new UZModuleContext(new JSONObject(params),
				answer -> System.out.println("<< " + method + " answers " + answer));
	}

	/** Lets time pass on the main looper, where the host runs the modules' callbacks. */
	private static void runMainLooper(long millis) throws InterruptedException {
		// millis is cut to whole 50 ms steps: 300 gives 6 idles and 2500 gives 50.
		for (long i = 0; i < millis / 50; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UZWebView webView = new UZWebView(app);

		udpSocketManager udp = new udpSocketManager(webView);
		// There is no socket yet, so this shows the answer write gives in that case.
		udp.jsmethod_write(call("write", "{hostIp:'127.0.0.1', hostPort:" + UDP_PORT + ", data:'no socket yet'}"));
		udp.jsmethod_createUdpSocket(call("createUdpSocket", "{localPort:" + UDP_PORT + ", returnHex:false}"));
		udp.jsmethod_write(call("write", "{hostIp:'127.0.0.1', hostPort:" + UDP_PORT
				+ ", sendHex:false, data:'hello from the example'}"));
		runMainLooper(300);
		udp.jsmethod_returnHex(call("returnHex", "{returnHex:true}"));
		udp.jsmethod_write(call("write", "{hostIp:'127.0.0.1', hostPort:" + UDP_PORT
				+ ", sendHex:true, data:'0A 3F 80 F1'}"));
		runMainLooper(300);
		udp.jsmethod_close(call("close", "{}"));

		// The phone is on the Wi-Fi network HomeNet, and a device on DEVICE_PORT waits for its
		// password.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeNet");
		shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:5f");
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// These must be set before device.start(), since the device reads its port once at start.
		// The stub task reads both settings on each run.
		System.setProperty("esptouch.port", DEVICE_PORT);
		System.setProperty("esptouch.timeout", "2000");
		Thread device = new Thread(() -> {
			try {
				EsptouchDevice.main(new String[] {"HomeNet", "secret", "18:fe:34:00:00:01"});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, since the device loops forever and must not keep the JVM alive after
		// the test.
		device.setDaemon(true);
		device.start();

		sunlineLinkManager link = new sunlineLinkManager(webView);
		link.jsmethod_createSunlineLink(call("createSunlineLink", "{}"));
		link.jsmethod_startSunlineLink(call("startSunlineLink", "{password:'secret'}"));
		runMainLooper(2500);
		// The device answers only the right password, so this run lasts the full 2000 ms timeout
		// before it answers.
		link.jsmethod_startSunlineLink(call("startSunlineLink", "{password:'wrong'}"));
		runMainLooper(2500);
		// The close comes 300 ms into this run, while the task is still resending.
		link.jsmethod_startSunlineLink(call("startSunlineLink", "{password:'wrong'}"));
		runMainLooper(300);
		link.jsmethod_closeSunlineLink(call("closeSunlineLink", "{}"));
		runMainLooper(2500);
	}
}
