/*
 * Handles every packet that arrives on the XMPP connection and passes it on inside the app. It
 * first stamps the arrival time on the shared XmppManager. A Message is then sent as XML in a
 * show-chat broadcast. Any non-null packet is also broadcast as XML and starts the
 * packet-processing service.
 */
package cn.melraro.lib.chat;

import android.content.Intent;

import cn.melraro.lib.utlis.Trace;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class ChatMessageListener implements PacketListener {

	private static final String LOGTAG = "ChatMessageListener";
	private final XmppManager xmppManager;

	public ChatMessageListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	@Override
	public void processPacket(Packet packet) {
		// Runs before any type check, so packets of every kind, not only chat messages, refresh
		// the manager's last-ping time.
		xmppManager.setmLastPing(System.currentTimeMillis());

		if (packet instanceof Message) {
			// 发送广播显示消息
			Intent intent = new Intent("com.talker.client.SHOW_CHAT");
			// setPackage limits delivery to receivers inside this app's own package.
			intent.setPackage(xmppManager.getContext().getPackageName());
			// Receivers get only the packet's XML text and must parse it again to rebuild the
			// packet.
			intent.putExtra("MESSAGE_XML", packet.toXML().toString());
			xmppManager.getContext().sendBroadcast(intent);
		}
		if (packet != null) {
			Intent intent = new Intent("cn.melraro.client.processPacket");
			intent.setPackage(xmppManager.getContext().getPackageName());
			intent.putExtra("MESSAGE_XML", packet.toXML().toString());
			xmppManager.getContext().sendBroadcast(intent);

			Intent intent2 = new Intent(
					"cn.melraro.nb.action.XMPP.PROCESS_PACKET");
			intent2.setPackage(xmppManager.getContext().getPackageName());
			// This service intent carries no extras; the packet itself reaches listeners only
			// through the broadcast above.
			xmppManager.getContext().startService(intent2);
		}
		Trace.sysout("xmppprocesspacket:" + packet.toXML() + "");

	}
}
