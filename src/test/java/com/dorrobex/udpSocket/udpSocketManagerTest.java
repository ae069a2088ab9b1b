/*
 * Tests udpSocketManager over loopback, with a real DatagramSocket named peer playing the remote
 * host. Each test builds a fresh module, a peer on a random loopback port and a free port number
 * for the module's own socket; tearDown closes both. Answers to the create call go to the created
 * queue, which also gets every datagram received later, while every other call answers on answers,
 * so the tests can tell the two callbacks apart.
 */
package com.dorrobex.udpSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class udpSocketManagerTest {
	private final BlockingQueue<String> created = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private udpSocketManager module;
	private DatagramSocket peer;
	private int port;

	@Before
	public void setUp() throws Exception {
		module = new udpSocketManager(new UZWebView(RuntimeEnvironment.getApplication()));
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// 5 s, so a missing datagram fails the test instead of hanging it.
		peer.setSoTimeout(5000);
		// The port is freed at once so the module can bind it in create.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when a test made no socket; its answer, if any, goes unchecked.
		module.jsmethod_close(call("{}", answers));
		peer.close();
	}

	private static UZModuleContext call(String params, BlockingQueue<String> answers)
			throws Exception {
		return new UZModuleContext(new JSONObject(params), answers::add);
	}

	private void create(boolean returnHex) throws Exception {
		module.jsmethod_createUdpSocket(
				call("{localPort:" + port + ", returnHex:" + returnHex + "}", created));
		// Creat OK is the exact text the module answers on success; the poll waits up to 5 s.
		assertEquals("{\"msg\":\"Creat OK\"}", created.poll(5, TimeUnit.SECONDS));
	}

	private void write(String data, boolean sendHex, int hostPort) throws Exception {
		// Params are relaxed JSON with single quotes, which org.json accepts, so data must not
		// contain a quote.
		module.jsmethod_write(call("{hostIp:'127.0.0.1', hostPort:" + hostPort + ", sendHex:"
				+ sendHex + ", data:'" + data + "'}", answers));
	}

	@Test
	public void createDeliversEachDatagramOnItsCallbackAndIgnoresASecondCreate() throws Exception {
		create(false);
		// A second create on the same port with its own callback must get no answer, and datagrams
		// keep going to the first callback.
		module.jsmethod_createUdpSocket(call("{localPort:" + port + "}", answers));
		byte[] hello = "hello".getBytes("UTF-8");
		peer.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), port));
		// A datagram arrives as msg (text, since returnHex is false) plus the sender's port and
		// IP.
		assertEquals("{\"msg\":\"hello\",\"desPort\":" + peer.getLocalPort()
				+ ",\"desIp\":\"127.0.0.1\"}", created.poll(5, TimeUnit.SECONDS));
		assertNull(answers.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void createOnAPortInUseAnswersFailAndLeavesNoSocket() throws Exception {
		// The peer already holds this port, so binding fails and no socket is left: the write then
		// answers msg 1, as with no socket at all.
		module.jsmethod_createUdpSocket(call("{localPort:" + peer.getLocalPort() + "}", created));
		assertEquals("{\"msg\":\"Creat fail\"}", created.poll(5, TimeUnit.SECONDS));
		write("hi", false, peer.getLocalPort());
		assertEquals("{\"msg\":1}", answers.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void writeSendsTextToTheHost() throws Exception {
		create(false);
		write("hi there", false, peer.getLocalPort());
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		peer.receive(packet);
		assertEquals("hi there", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		// Datagrams leave from the module's bound socket, so the source port is port.
		assertEquals(port, packet.getPort());
	}

	@Test
	public void writesInQuickSuccessionEachSendTheirOwnData() throws Exception {
		create(false);
		Set<String> sent = new TreeSet<>();
		Set<String> got = new TreeSet<>();
		// Sent back to back; comparing sets of 20 distinct payloads ignores order but shows each
		// arrived once and none mixed with another.
		for (int i = 0; i < 20; i++) {
			sent.add("m" + i);
			write("m" + i, false, peer.getLocalPort());
		}
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		for (int i = 0; i < 20; i++) {
			peer.receive(packet);
			got.add(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		}
		assertEquals(sent, got);
	}

	@Test
	public void writeToAHostThatCannotBeResolvedSendsNothing() throws Exception {
		create(false);
		// The first write and receive prove the socket works, so the silence after the bad host
		// comes from the host alone; .invalid names never resolve.
		write("first", false, peer.getLocalPort());
		peer.receive(new DatagramPacket(new byte[64], 64));
		module.jsmethod_write(call("{hostIp:'no.such.host.invalid', hostPort:" + peer.getLocalPort()
				+ ", sendHex:false, data:'lost'}", answers));
		// Shorter wait, since this receive is expected to time out.
		peer.setSoTimeout(500);
		assertThrows(SocketTimeoutException.class, () -> peer.receive(new DatagramPacket(new byte[64], 64)));
	}

	@Test
	public void writeWithNoSocketAnswersOne() throws Exception {
		write("hi", false, peer.getLocalPort());
		assertEquals("{\"msg\":1}", answers.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void hexSentToItselfComesBackAsHexAfterReturnHex() throws Exception {
		create(false);
		// returnHex answers msg 1 and makes later received datagrams arrive as hex text.
		module.jsmethod_returnHex(call("{returnHex:true}", answers));
		assertEquals("{\"msg\":1}", answers.poll(5, TimeUnit.SECONDS));
		// With sendHex the data is parsed as hex bytes and sent to the module's own port; each
		// byte comes back as two upper-case digits and a space, for example 0x0A as 0A, hence the
		// trailing space.
		write("0A 3F 80 F1", true, port);
		assertEquals("{\"msg\":\"0A 3F 80 F1 \",\"desPort\":" + port + ",\"desIp\":\"127.0.0.1\"}",
				created.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void closeAnswersOnceAndFreesThePort() throws Exception {
		create(false);
		module.jsmethod_close(call("{}", answers));
		assertEquals("{\"msg\":1}", answers.poll(5, TimeUnit.SECONDS));
		// Nothing is left to close, so no answer; creating again on the same port then proves the
		// first close released it.
		module.jsmethod_close(call("{}", answers));
		assertNull(answers.poll(200, TimeUnit.MILLISECONDS));
		create(true);
	}

	@Test
	public void receiveListenerGetsTheDatagramItsSenderAndPort() throws Exception {
		BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
		// The listener gets the raw bytes, the sender's IP and its port; returnHex is true here,
		// yet the bytes arrive unchanged.
		module.setReceiveListener((data, ip, fromPort) -> received.add(new Object[] {data, ip, fromPort}));
		create(true);
		// 0x80 is above 127, so the check shows the bytes are passed as they are, not re-encoded.
		byte[] bytes = {0x0A, (byte) 0x80};
		peer.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
		Object[] got = received.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(bytes, (byte[]) got[0]);
		assertEquals("127.0.0.1", got[1]);
		assertEquals(peer.getLocalPort(), got[2]);
	}
}
