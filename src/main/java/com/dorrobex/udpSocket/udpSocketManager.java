/*
 * Exposes a single UDP socket to JavaScript. createUdpSocket binds the socket to the requested
 * local port and starts a ReceiveData thread, which reads datagrams and reports each one, as text
 * or as spaced hex, through the context saved by that create call and to an optional Java
 * listener. write builds a packet for a host and port from the call's parameters and sends it on a
 * new thread. close closes the socket, which ends the receiving thread's blocked read. The socket,
 * the receive buffer and the returnHex flag are shared between the JavaScript calls and the
 * receiving thread.
 */
package com.dorrobex.udpSocket;

import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class udpSocketManager extends UZModule {
	private InetAddress inetAddress;
	private DatagramSocket socket;
	private ReceiveData receiveData;

	private int localPort;
	/**
	 * Port of the socket currently bound, compared with localPort when a socket already exists.
	 */
	private int lastPort;
	private int hostPort;


	private static final int BUFFER_SIZE = 2048;
	/**
	 * Reused by every receive, so a datagram longer than 2048 bytes is cut to that size and each
	 * datagram's bytes are overwritten by the next one.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private DatagramPacket packetToSend;

	private static final String TAG = "UdpBroadcast";
	private boolean returnHex;
	private boolean sendHex;
	/**
	 * Kept so the receiving thread can send every incoming datagram back to the JavaScript call
	 * that created the socket.
	 */
	private UZModuleContext moduleContextCreate;

	public udpSocketManager(UZWebView webView) {
		super(webView);
    }


	public UdpReceiveListener getReceiveListener() {
		return receiveListener;
	}


	/**
	 * May be set from any thread; the receiving thread reads it once per datagram.
	 */
	public synchronized void setReceiveListener(UdpReceiveListener receiveListener) {
		this.receiveListener = receiveListener;
	}


	public interface UdpReceiveListener {
		void receiveData(byte[] data, String ip, int port);
	}

	private UdpReceiveListener receiveListener;


	@UzJavascriptMethod
	public void jsmethod_createUdpSocket(final UZModuleContext moduleContext){
		// If a socket already exists, the call returns without any reply.
		if (socket == null){
			moduleContextCreate = moduleContext;
			JSONObject params = moduleContext.get();
			try {
				// A missing localPort leaves the previous value, which is 0 on the first call, and
				// binding port 0 lets the system pick a free port.
				localPort = params.getInt("localPort");
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				returnHex = params.getBoolean("returnHex");
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try{
				if(socket ==null){
					socket = new DatagramSocket(localPort);
					lastPort = localPort;
				}else {
					if(localPort != lastPort){
						socket = new DatagramSocket(localPort);
						lastPort = localPort;
					}
				}
			}catch (SocketException e) {
				e.printStackTrace();
				// The port could not be bound: no receiver starts, and the caller is told so.
				JSONObject ret = new JSONObject();
				try {
					ret.put("msg", "Creat fail");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				moduleContext.success(ret, false);
				return;
			}
			// The receiver starts only after the socket is bound, because its loop reads from the
			// socket straight away.
			receiveData = new ReceiveData();
			receiveData.start();

			JSONObject ret = new JSONObject();
			try {
				ret.put("msg", "Creat OK");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, false);
		}
	}

	@UzJavascriptMethod
	public void jsmethod_write(final UZModuleContext moduleContext){
		JSONObject ret = new JSONObject();
		JSONObject params = moduleContext.get();
		try {
			String ipTemp = params.getString("hostIp");
			try {
				inetAddress = InetAddress.getByName(ipTemp);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				inetAddress = null;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			hostPort = params.getInt("hostPort");
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			sendHex = params.getBoolean("sendHex");
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Without an open socket the call replies with msg 1 and sends nothing.
		if(socket == null){
			try {
				ret.put("msg", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, false);
		}else{
			//此处发送广播内容
			String text = null;
			byte[] buf1;
			try {
				text = params.getString("data");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// In hex mode spaces are removed first, so "A5 01" becomes "A501" and is sent as the
			// two bytes 0xA5 and 0x01.
			if(sendHex){
				text = text.replace(" ", "");
				buf1= stringToByte(text);
				packetToSend = new DatagramPacket(buf1, buf1.length, inetAddress, hostPort);
			}else{
				// Text mode sends the string encoded with the platform's default charset.
				buf1 = text.getBytes();
				packetToSend = new DatagramPacket(buf1, buf1.length, inetAddress, hostPort);
			}
			// Sending runs on its own thread because Android does not allow network I/O on the
			// main thread. The thread sends the packet of this call, taken when it is created.
			final DatagramPacket packet = packetToSend;
			new Thread(){
				@Override
				public void run() {
					try {
						socket.send(packet);
					} catch (IOException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@UzJavascriptMethod
	public void jsmethod_close(UZModuleContext moduleContext){

		JSONObject ret = new JSONObject();
		// Closing the socket makes the receiving thread's blocked receive throw, which also ends
		// its loop; with no socket open there is no reply.
		if(socket != null){
			socket.close();
			socket = null;
			if (null != receiveData && !receiveData.isStopped()) {
				receiveData.stop();
			}
			try {
				ret.put("msg", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, false);
		}
	}

	@UzJavascriptMethod
	public void jsmethod_returnHex(UZModuleContext moduleContext){
		JSONObject ret = new JSONObject();
		JSONObject object = moduleContext.get();
		try {
			// Only changes how later datagrams are reported by the receiving thread; the socket is
			// left as it is.
			returnHex = object.getBoolean("returnHex");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			ret.put("msg", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, false);
	}


	private class ReceiveData implements Runnable {
		private boolean stop;
		/**
		 * One object is reused for every datagram, so each report overwrites the msg, desPort and
		 * desIp of the one before.
		 */
		JSONObject ret = new JSONObject();
		private Thread thread;

		public ReceiveData() {
			thread = new Thread(this);
		}

		@Override
		public void run() {
			while (!stop) {
				try {
					// A fresh packet each time resets its length to BUFFER_SIZE, so a long
					// datagram that follows a short one is not cut to the short length.
					DatagramPacket packetToReceive = new DatagramPacket(buffer, BUFFER_SIZE);
					socket.receive(packetToReceive);
					String receiveIp = packetToReceive.getAddress().getHostAddress();
					int receivePort = packetToReceive.getPort();
					System.out.println("本地IP:" + "receiveIp:" + receiveIp+ "recivePort:" + receivePort);
					byte[] data = packetToReceive.getData();
					String recvStr = new String(packetToReceive.getData(), 0,
							packetToReceive.getLength());
					System.out.println("数据recvSring:" + recvStr);
					// Only the first getLength() bytes belong to this datagram; the rest of the
					// buffer holds older data.
					String recvHexStr = byteToString(data,packetToReceive.getLength());
					System.out.println("数据recvSring:" + recvHexStr);
					if(returnHex){
						try {
							ret.put("msg", recvHexStr);
							ret.put("desPort", receivePort);
							ret.put("desIp", receiveIp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							ret.put("msg", recvStr);
							ret.put("desPort", receivePort);
							ret.put("desIp", receiveIp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Called once per datagram on the same context, so one createUdpSocket call
					// receives many replies.
					moduleContextCreate.success(ret, false);
					UdpReceiveListener listener = getReceiveListener();
					if (listener != null) {
						// The listener gets a trimmed copy because the next receive overwrites the
						// buffer.
						listener.receiveData(Arrays.copyOf(data, packetToReceive.getLength()),
								receiveIp, receivePort);
					}

				} catch (SocketTimeoutException e) {
					Log.w(TAG, "Receive packet timeout!");
				} catch (IOException e) {
					// Any other I/O error, including the one raised when close shuts the socket,
					// ends the loop, while a timeout only logs and retries.
					stop = true;
					Log.w(TAG, "Socket is closed!");
				}
			}
		}

		void start() {
			thread.start();
		}

		void stop() {
			stop = true;
		}

		boolean isStopped() {
			return stop;
		}
	}


	/**
	 * Each byte becomes two uppercase hex digits and a space; for example, bytes 0x3F and 0xA5
	 * give "3F A5 ", with a trailing space.
	 */
	private String byteToString(byte[] data, int len){
		String out = "";
		byte temp;
		byte[] tempData = new byte[2];		// 存放 十六进制 表达 两个字符
		for (int i = 0; i < len ; i++)
		{
			// Bytes 0 to 127 shift to a high digit of 0 to 7, so no mask is needed.
			if (data[i] >= 0)				// 正数及零
			{
				temp = (byte)(data[i] >> 4);
				if (temp < 10)tempData[0] =(byte)( 0x30 + temp);
				else tempData[0] =(byte)('A' + (temp - 10));
				temp = (byte)(data[i] & 0x0F);
				if (temp < 10)tempData[1] =(byte)( 0x30 + temp);
				else tempData[1] =(byte)('A' + (temp - 10));

				out += new String(tempData);
				out += ' ';

			}
			else							// 负数
			{
				// For a negative byte the shift keeps the sign bits, so 0xA5 >> 4 is -6, and
				// masking with 0x0F gives 10, which maps to 'A'.
				temp = (byte)((data[i] >> 4) & 0x0F);
				if (temp < 10)tempData[0] =(byte)( 0x30 + temp);
				else tempData[0] =(byte)('A' + (temp - 10));
				temp = (byte)(data[i] & 0x0F);
				if (temp < 10)tempData[1] =(byte)( 0x30 + temp);
				else tempData[1] =(byte)('A' + (temp - 10));
				out += new String(tempData);
				out += ' ';
			}
		}

		return out;
	}

	/**
	 * Reads the string two characters at a time into len/2 bytes; with an odd length the last
	 * character is dropped, so "ABC" gives the single byte 0xAB.
	 */
	private byte[] stringToByte(String str){
		int len = str.length();
		byte[] data = new byte[len/2];
		byte temp;
		for (int i = 0; i < len - 1 ;i++)
		{

			if ((byte)str.charAt(i) - '0' > 8)	// 负数
			{
				// Digits map through char - '0' and uppercase letters through char - '7', so 'A'
				// to 'F' give 10 to 15; for "A5", 'A' gives 10, which is shifted to 0xA0.
				if ((byte)str.charAt(i) - '7' >= 10)temp = (byte)((byte)str.charAt(i) - '7');
				else temp = (byte)((byte)str.charAt(i) - '0');
				temp = (byte) (temp << 4);
				data[i/2] = (byte)(temp | 0x80);
			}
			else
			{
				if ((byte)str.charAt(i) - '7' >= 10)temp = (byte)((byte)str.charAt(i) - '7');
				else temp = (byte)((byte)str.charAt(i) - '0');
				temp = (byte) (temp << 4);
				data[i/2] = temp;
			}

			// The pre-increment moves i to the second character of the pair, and the loop's own
			// increment then moves on to the next pair; '5' adds 5, so "A5" ends as 0xA5.
			if ((byte)str.charAt(++i) - '7' >= 10)temp = (byte)((byte)str.charAt(i) - '7');
			else temp = (byte)((byte)str.charAt(i) - '0');
			data[i/2] = (byte)(data[i/2] | temp);
		}

		return data;
	}


}
