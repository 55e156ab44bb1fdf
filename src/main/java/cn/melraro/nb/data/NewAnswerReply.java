package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 对回答的回复
 */
public class NewAnswerReply implements Serializable {
	private static final long serialVersionUID = 5316693178025436801L;

	public int id;
	public int answerId;
	public String userName;
	public String reply;
	public Date addTime;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}
}
