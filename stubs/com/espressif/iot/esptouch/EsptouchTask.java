/*
 * Stand-in for the ESP-Touch library's EsptouchTask. In place of ESP-Touch's encoding it sends
 * the SSID, BSSID and password (writeUTF each) in one UDP datagram to the device's address, the
 * settings esptouch.host (default 127.0.0.1) and esptouch.port, again and again until the
 * expected number of devices answered (each with its own BSSID) or esptouch.timeout
 * milliseconds passed. See EsptouchDevice for the other end.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {
	static final int DEFAULT_PORT = 7001;
	private static final int RESEND_MILLIS = 100;

	private final byte[] credentials;
	private volatile boolean interrupted;

	/**
	 * isSsidHidden is ignored here, while ESP-Touch uses it to decide whether the SSID is sent.
	 */
	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden,
			Context context) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeUTF(Objects.toString(apSsid, ""));
			out.writeUTF(Objects.toString(apBssid, ""));
			out.writeUTF(Objects.toString(apPassword, ""));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		credentials = bytes.toByteArray();
	}

	@Override
	public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
		Set<String> devices = new HashSet<>();
		long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(RESEND_MILLIS);
			DatagramPacket request = new DatagramPacket(credentials, credentials.length,
					InetAddress.getByName(System.getProperty("esptouch.host", "127.0.0.1")),
					Integer.getInteger("esptouch.port", DEFAULT_PORT));
			byte[] buffer = new byte[64];
			while (!interrupted && devices.size() < expectTaskResultCount
					&& System.currentTimeMillis() < deadline) {
				socket.send(request);
				try {
					DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
					socket.receive(answer);
					devices.add(new String(buffer, 0, answer.getLength(), "UTF-8"));
				} catch (SocketTimeoutException e) {
					// no answer yet: send again
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (interrupted || devices.isEmpty()) {
			return Collections.singletonList(new Result(false, interrupted));
		}
		return Collections.nCopies(devices.size(), new Result(true, false));
	}

	@Override
	public void interrupt() {
		interrupted = true;
	}

	private static class Result implements IEsptouchResult {
		private final boolean suc;
		private final boolean cancelled;

		Result(boolean suc, boolean cancelled) {
			this.suc = suc;
			this.cancelled = cancelled;
		}

		@Override
		public boolean isSuc() {
			return suc;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}
	}
}
