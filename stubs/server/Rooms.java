// Stand-in for the server side of the app's group chats: the rooms' XMPP domain (room JIDs
// ROOM@muc.localhost) as an external component of prosody (XEP-0114). Membership is kept here (the room
// endpoints fill it); each groupchat message a member sends to a room goes on to the other members, from
// ROOM@muc.localhost/SENDER_USERNAME to MEMBER@localhost/AndroidClient, as the app's ChatReceiver reads it.
package server;

import java.io.IOException;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class Rooms {
	public static String DOMAIN = "muc." + StubServer.XMPP_DOMAIN;
	public static int PORT = Integer.getInteger("nb.roomsPort", 5347);
	public static String SECRET = "nb-rooms-secret";
	/** The resource the app's XmppManager binds; groupchat stanzas go to full JIDs only. */
	public static final String RESOURCE = "AndroidClient";

	/** room bare JID -> userNames of its members */
	static final Map<String, Set<String>> members = new ConcurrentHashMap<String, Set<String>>();
	static final Map<String, CountDownLatch> pings = new ConcurrentHashMap<String, CountDownLatch>();
	static volatile Writer out;
	static int ids;

	public static synchronized void addMember(String room, String userName) {
		Set<String> set = members.get(room);
		if (set == null) {
			set = new LinkedHashSet<String>();
			members.put(room, set);
		}
		set.add(userName);
	}

	public static synchronized void removeMember(String room, String userName) {
		Set<String> set = members.get(room);
		if (set != null) {
			set.remove(userName);
		}
	}

	/** Connects to prosody in the background, and again whenever the connection drops. */
	static void start() {
		Thread t = new Thread("rooms component") {
			@Override
			public void run() {
				while (true) {
					try {
						serve();
					} catch (Exception e) {
						System.out.println("[rooms] " + e);
					}
					out = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void serve() throws Exception {
		Socket socket = new Socket(StubServer.XMPP_IP, PORT);
		try {
			Writer w = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			w.write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
					+ DOMAIN + "'>");
			w.flush();
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			f.setProperty(XMLInputFactory.IS_COALESCING, true);
			XMLStreamReader r = f.createXMLStreamReader(socket.getInputStream(), "UTF-8");
			while (r.next() != XMLStreamConstants.START_ELEMENT) {
			}
			String id = r.getAttributeValue(null, "id");
			w.write("<handshake>" + sha1(id + SECRET) + "</handshake>");
			w.flush();
			while (r.hasNext()) {
				if (r.next() != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				Node n = read(r);
				if (n.name.equals("handshake")) {
					out = w;
					System.out.println("[rooms] serving " + DOMAIN);
				} else if (n.name.equals("stream:error")) {
					throw new IOException("stream error " + n.xml());
				} else {
					handle(n);
				}
			}
		} finally {
			socket.close();
		}
	}

	static void handle(Node n) throws IOException {
		String from = n.attr("from");
		String to = n.attr("to");
		String type = n.attr("type");
		if (n.name.equals("message") && "groupchat".equals(type)) {
			String room = bare(to);
			StubServer.Account sender = StubServer.byXmpp(bare(from));
			List<String> set;
			synchronized (Rooms.class) {
				set = members.containsKey(room) ? new ArrayList<String>(members.get(room)) : null;
			}
			if (sender == null || set == null || !set.contains(sender.userName)) {
				Node err = new Node("message");
				err.attrs.put("type", "error");
				err.attrs.put("from", room);
				err.attrs.put("to", from);
				err.attrs.put("id", n.attr("id"));
				err.children.addAll(n.children);
				Node e = new Node("error");
				e.attrs.put("type", "auth");
				Node forbidden = new Node("forbidden");
				forbidden.attrs.put("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
				e.children.add(forbidden);
				err.children.add(e);
				send(err.xml());
				return;
			}
			for (String member : set) {
				StubServer.Account a = StubServer.users.get(member);
				if (a == null || a == sender) {
					continue;
				}
				n.attrs.put("from", room + "/" + sender.userName);
				n.attrs.put("to", a.xmppAccount + "/" + RESOURCE);
				send(n.xml());
			}
			if (n.child("request") != null) {
				send("<message from='" + room + "' to='" + esc(from) + "' id='rooms" + nextId()
						+ "'><received xmlns='urn:xmpp:receipts' id='" + esc(n.attr("id")) + "'/></message>");
			}
		} else if (n.name.equals("iq") && ("get".equals(type) || "set".equals(type))) {
			send("<iq type='error' from='" + esc(to) + "' to='" + esc(from) + "' id='" + esc(n.attr("id"))
					+ "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		} else if (n.name.equals("iq") && n.attr("id") != null && pings.containsKey(n.attr("id"))) {
			if ("result".equals(type)) {
				pings.get(n.attr("id")).countDown();
			}
		}
	}

	/**
	 * A notice of the room to a member: from the room itself (the room's first packet) or, for a change a
	 * member made, from that member in the room.
	 */
	static void tell(String room, String byUserName, String memberJid, String body) throws IOException {
		String from = byUserName == null ? room : room + "/" + byUserName;
		send("<message type='groupchat' from='" + esc(from) + "' to='" + esc(memberJid + "/" + RESOURCE) + "' id='rooms"
				+ nextId() + "'><body>" + esc(body) + "</body></message>");
	}

	/**
	 * Whether prosody has an authenticated session at the full JID: it answers an XMPP ping sent there.
	 */
	public static boolean ping(String fullJid, long timeoutMs) throws Exception {
		String id = "ping" + nextId();
		CountDownLatch latch = new CountDownLatch(1);
		pings.put(id, latch);
		try {
			send("<iq type='get' from='" + DOMAIN + "' to='" + esc(fullJid) + "' id='" + id
					+ "'><ping xmlns='urn:xmpp:ping'/></iq>");
			return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
		} finally {
			pings.remove(id);
		}
	}

	static synchronized int nextId() {
		return ++ids;
	}

	/** Whether the component is connected to prosody. */
	public static boolean isServing() {
		return out != null;
	}

	static void send(String xml) throws IOException {
		Writer w = out;
		if (w == null) {
			throw new IOException("rooms component not connected");
		}
		synchronized (w) {
			w.write(xml);
			w.flush();
		}
	}

	static String bare(String jid) {
		if (jid == null) {
			return "";
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** One element read from the stream, kept with its attributes (xmlns included) to be written again. */
	static class Node {
		final String name;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<Object> children = new ArrayList<Object>();

		Node(String name) {
			this.name = name;
		}

		String attr(String key) {
			return attrs.get(key);
		}

		Node child(String name) {
			for (Object c : children) {
				if (c instanceof Node && ((Node) c).name.equals(name)) {
					return (Node) c;
				}
			}
			return null;
		}

		String xml() {
			StringBuilder sb = new StringBuilder("<").append(name);
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
			}
			if (children.isEmpty()) {
				return sb.append("/>").toString();
			}
			sb.append('>');
			for (Object c : children) {
				sb.append(c instanceof Node ? ((Node) c).xml() : esc((String) c));
			}
			return sb.append("</").append(name).append('>').toString();
		}
	}

	/** Reads the element the reader stands on, up to its end tag. */
	static Node read(XMLStreamReader r) throws Exception {
		Node n = new Node(qname(r.getPrefix(), r.getLocalName()));
		for (int i = 0; i < r.getAttributeCount(); i++) {
			n.attrs.put(qname(r.getAttributePrefix(i), r.getAttributeLocalName(i)), r.getAttributeValue(i));
		}
		for (int i = 0; i < r.getNamespaceCount(); i++) {
			String prefix = r.getNamespacePrefix(i);
			n.attrs.put(prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, r.getNamespaceURI(i));
		}
		while (true) {
			int e = r.next();
			if (e == XMLStreamConstants.START_ELEMENT) {
				n.children.add(read(r));
			} else if (e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA) {
				n.children.add(r.getText());
			} else if (e == XMLStreamConstants.END_ELEMENT) {
				return n;
			}
		}
	}

	static String qname(String prefix, String local) {
		return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	static String sha1(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
