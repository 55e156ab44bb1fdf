package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 动态的评论或赞. replyType 0 is a comment (the feed's replys), 1 a 赞 (its zans);
 * beUser is the user a comment answers, null for a comment on the feed.
 */
public class SchoolFeedBack implements Serializable {
	private static final long serialVersionUID = -4518330652810934786L;

	public int replyId;
	public int feedId;
	public int replyType;
	public String replyContent;
	public User user;
	public User beUser;
	public Date addTime;

	public int getReplyId() {
		return replyId;
	}

	public void setReplyId(int replyId) {
		this.replyId = replyId;
	}

	public void setFeedId(int feedId) {
		this.feedId = feedId;
	}

	public void setReplyType(int replyType) {
		this.replyType = replyType;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getBeUser() {
		return beUser;
	}

	public void setBeUser(User beUser) {
		this.beUser = beUser;
	}

	public Date getAddTime() {
		return addTime;
	}

	/**
	 * Replies are the same when their reply ids are, so a list can drop one by a copy carrying the id.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof SchoolFeedBack && replyId == ((SchoolFeedBack) o).replyId;
	}

	@Override
	public int hashCode() {
		return replyId;
	}
}
