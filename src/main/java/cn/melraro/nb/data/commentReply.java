package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 对技能评论的回复
 */
public class commentReply implements Serializable {
	private static final long serialVersionUID = -1840652716474915522L;

	public int id;
	public int skillCommentId;
	public String userName;
	public String reply;
	public Date addTime;
	public Date updateTime;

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
