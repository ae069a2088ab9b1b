/*
 * Drives sunlineLinkManager the way the host would, against a local EsptouchDevice that answers
 * only for the SSID HomeNet and the password secret. A single device thread is started for the
 * whole class on a free port, and each test gets a fresh module while Wi-Fi is reported as
 * connected to HomeNet. Every answer lands in the answers queue. Answers given at once are polled
 * directly, while the start result needs the main looper idled through awaitAnswer.
 */
package com.dorrobex.sunlineLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.espressif.iot.esptouch.EsptouchDevice;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class sunlineLinkManagerTest {
	/**
	 * Passed on as esptouch.timeout, so a start with a wrong password gives up after about this
	 * long; the waits below add slack on top of it.
	 */
	private static final long TIMEOUT_MILLIS = 1500;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private sunlineLinkManager module;

	@BeforeClass
	public static void startDevice() throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed at once so the device thread
		// can bind the same number.
		try (DatagramSocket free = new DatagramSocket(0)) {
			System.setProperty("esptouch.port", String.valueOf(free.getLocalPort()));
		}
		System.setProperty("esptouch.timeout", String.valueOf(TIMEOUT_MILLIS));
		// The device is shared by every test; setDaemon below lets the JVM exit even though its
		// receive loop never ends.
		Thread device = new Thread(() -> {
			try {
				EsptouchDevice.main(new String[] {"HomeNet", "secret", "18:fe:34:00:00:01"});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		device.setDaemon(true);
		device.start();
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		// COMPLETED is the only supplicant state EspWifiAdminSimple counts as connected;
		// Robolectric's WifiManager shadow returns this WifiInfo to the module.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeNet");
		shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:5f");
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		module = new sunlineLinkManager(new UZWebView(context));
	}

	private UZModuleContext call(String params) throws Exception {
		// Each answer's JSON text is appended, so a test reads answers in the order success was
		// called.
		return new UZModuleContext(new JSONObject(params), answers::add);
	}

	/** Runs the main looper, where onPostExecute answers, until an answer comes or time is up. */
	private String awaitAnswer(long millis) throws Exception {
		// Checks after every idle and sleeps 20 ms in between until the deadline; returns null if
		// nothing came.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!answers.isEmpty()) {
				break;
			}
			Thread.sleep(20);
		}
		return answers.poll();
	}

	/**
	 * One full round: create must answer the SSID at once, then start gets the device time-out
	 * plus 3 s to answer.
	 */
	private String start(String password) throws Exception {
		module.jsmethod_createSunlineLink(call("{}"));
		assertEquals("{\"msg\":\"HomeNet\"}", answers.poll());
		module.jsmethod_startSunlineLink(call("{password:'" + password + "'}"));
		return awaitAnswer(TIMEOUT_MILLIS + 3000);
	}

	@Test
	public void createAnswersTheSsidOnWifiAndNoMsgOffIt() throws Exception {
		module.jsmethod_createSunlineLink(call("{}"));
		assertEquals("{\"msg\":\"HomeNet\"}", answers.poll());
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		// Changing the state on the WifiInfo already set is enough to make the phone count as off
		// Wi-Fi; create then answers an empty object with no msg.
		shadowOf(wifiManager.getConnectionInfo()).setSupplicantState(SupplicantState.DISCONNECTED);
		module.jsmethod_createSunlineLink(call("{}"));
		assertEquals("{}", answers.poll());
	}

	@Test
	public void startSucceedsWithTheRouterPasswordAndFailsWithAnother() throws Exception {
		// The device never replies to wrong, so the second run lasts until esptouch.timeout and
		// answers fail.
		assertEquals("{\"msg\":\"success\"}", start("secret"));
		assertEquals("{\"msg\":\"fail\"}", start("wrong"));
	}

	@Test
	public void closeDuringARunAnswersAndTheRunReportsNothing() throws Exception {
		module.jsmethod_createSunlineLink(call("{}"));
		// Drops the create answer so the next poll sees only the answer to close.
		answers.clear();
		module.jsmethod_startSunlineLink(call("{password:'wrong'}"));
		// Gives start time to get under way before close is called.
		Thread.sleep(300);
		module.jsmethod_closeSunlineLink(call("{}"));
		assertEquals("{\"msg\":\"ture\"}", answers.poll());
		// Waiting past the time-out shows that the interrupted run sends neither success nor fail.
		assertNull(awaitAnswer(TIMEOUT_MILLIS + 1000));
	}
}
