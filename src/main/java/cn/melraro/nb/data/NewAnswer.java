/*
 * Serializable record of one answer to a question: text, optional image, author, replies and
 * flags. Identity comes only from id and questionId, so two instances with different text but the
 * same pair count as equal. The fields are public and also exposed through getters and setters.
 */
package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewAnswer implements Serializable {
	/**
	 * A fixed UID keeps previously serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = -6111812215505275007L;

	public Date addTime;
	public String answer;
	public int answerByteCnt = 0;
	public String answerImage;
	public String answerImageHost;
	public int bestAnswer = 0;
	public int id;
	public int isRead = 0;
	/**
	 * These -1 defaults let callers tell an unset value from a real zero.
	 */
	public int questionId = -1;
	public Date updateTime;
	public User answerUser;
	public List<NewAnswerReply> answerReplys;
	public int isPrivateChat = -1;
	public int canReply = -1;
	/**
	 * Private, unlike the other fields, and not part of equals or hashCode.
	 */
	private long sortTime;
	
	public int getCanReply() {
		return canReply;
	}

	public void setCanReply(int canReply) {
		this.canReply = canReply;
	}

	public int getIsPrivateChat() {
		return isPrivateChat;
	}

	public void setIsPrivateChat(int isPrivateChat) {
		this.isPrivateChat = isPrivateChat;
	}

	/**
	 * For id 5 and questionId 12 this gives 31 * (31 + 5) + 12 = 1128. It agrees with equals
	 * because both read only these two fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + questionId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals a plain NewAnswer
		// with the same ids.
		if (getClass() != obj.getClass())
			return false;
		NewAnswer other = (NewAnswer) obj;
		if (id != other.id)
			return false;
		if (questionId != other.questionId)
			return false;
		return true;
	}

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getAnswerByteCnt() {
		return answerByteCnt;
	}

	public void setAnswerByteCnt(int answerByteCnt) {
		this.answerByteCnt = answerByteCnt;
	}

	public String getAnswerImage() {
		return answerImage;
	}

	public void setAnswerImage(String answerImage) {
		this.answerImage = answerImage;
	}

	public String getAnswerImageHost() {
		return answerImageHost;
	}

	public void setAnswerImageHost(String answerImageHost) {
		this.answerImageHost = answerImageHost;
	}

	public int getBestAnswer() {
		return bestAnswer;
	}

	public void setBestAnswer(int bestAnswer) {
		this.bestAnswer = bestAnswer;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public User getAnswerUser() {
		return answerUser;
	}

	public void setAnswerUser(User answerUser) {
		this.answerUser = answerUser;

	}

	/**
	 * Creates and stores an empty list on first call, so callers never get null and items they add
	 * stay on this answer.
	 */
	public List<NewAnswerReply> getAnswerReply() {
		if (answerReplys == null) {
			answerReplys = new ArrayList<NewAnswerReply>();
		}
		return answerReplys;
	}

	public void setAnswerReply(List<NewAnswerReply> answerReplys) {
		this.answerReplys = answerReplys;
	}

	public long getSortTime() {
		return sortTime;
	}

	public void setSortTime(long sortTime) {
		this.sortTime = sortTime;
	}
	
}
