package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 问答里对回答的回复. beUser is the user replied to, null for a reply to the answer itself.
 */
public class TalkerAnswerReply implements Serializable {
	private static final long serialVersionUID = 7096611398530370312L;

	public int id;
	public int answerId;
	public String reply;
	public User replyUser;
	public User beUser;
	public Date addTime;
	public Date updateTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAnswerId(int answerId) {
		this.answerId = answerId;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public User getReplyUser() {
		return replyUser;
	}

	public void setReplyUser(User replyUser) {
		this.replyUser = replyUser;
	}

	public User getBeUser() {
		return beUser;
	}

	public void setBeUser(User beUser) {
		this.beUser = beUser;
	}

	@Override
	public int hashCode() {
		return 31 + id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null || getClass() != obj.getClass()){
			return false;
		}
		return id == ((TalkerAnswerReply) obj).id;
	}
}
