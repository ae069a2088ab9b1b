/*
 * Stand-in for a device that ESP-Touch provisions: java com.espressif.iot.esptouch.EsptouchDevice
 * ROUTER_SSID ROUTER_PASSWORD DEVICE_BSSID. It listens on the setting esptouch.port and answers
 * the sender with its own BSSID only when the SSID and password it got are the router's, as a
 * real device joins the network only then.
 */
package com.espressif.iot.esptouch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class EsptouchDevice {
	public static void main(String[] args) throws IOException {
		byte[] bssid = args[2].getBytes("UTF-8");
		try (DatagramSocket socket = new DatagramSocket(
				Integer.getInteger("esptouch.port", EsptouchTask.DEFAULT_PORT))) {
			byte[] buffer = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(buffer, 0, packet.getLength()));
				String ssid = in.readUTF();
				in.readUTF(); // the router's BSSID
				if (ssid.equals(args[0]) && in.readUTF().equals(args[1])) {
					socket.send(new DatagramPacket(bssid, bssid.length, packet.getSocketAddress()));
				}
			}
		}
	}
}
