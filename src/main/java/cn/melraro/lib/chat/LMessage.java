/*
 * Smack Message carrying an extra received id that is empty rather than null by default.
 */
package cn.melraro.lib.chat;

import org.jivesoftware.smack.packet.Message;

public class LMessage extends Message {
	private String receivedId = "";

	public String getReceivedId() {
		return receivedId;
	}

	public void setReceivedId(String receivedId) {
		this.receivedId = receivedId;
	}
}
