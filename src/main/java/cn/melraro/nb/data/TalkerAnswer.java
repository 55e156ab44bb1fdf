/*
 * Serializable answer to a question, holding text and image, author, replies, vote counts, several
 * int flags and timestamps. Equality and hash code depend only on id, so two instances with the
 * same id count as equal in lists and sets, whatever their other fields hold. getAnswerReply
 * creates the reply list lazily.
 */
package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TalkerAnswer implements Serializable {

	private static final long serialVersionUID = -6111812215505275007L;

	public int acceptAnswer;
	public Date addTime;
	public String answer;
	public int answerByteCnt = 0;
	public String answerImage;
	public String answerImageHost;
	/**
	 * May be null until getAnswerReply runs, so code that reads the public field directly must
	 * allow for null.
	 */
	public List<TalkerAnswerReply> answerReplys;
	public User answerUser;
	public int bestAnswer = 0;

	public int badCnt;
	public int canReply = -1;//是否能回复答案
	public int goodCnt;
	public int id;
	/**
	 * Starts at -1, as do canReply and questionId, so -1 marks a value not yet set.
	 */
	public int isPrivateChat = -1;
	public int isRead = 0;
	public int myAnswerAssess;
	public int questionId = -1;
	/**
	 * Unlike the other fields, these two are private, so only their accessors reach them.
	 */
	private long sortTime;
	private long helpSortTime;


	public long getHelpSortTime() {
		return helpSortTime;
	}

	public void setHelpSortTime(long helpSortTime) {
		this.helpSortTime = helpSortTime;
	}

	public Date getAddTime() {
		return addTime;
	}

	public String getAnswer() {
		return answer;
	}

	public int getAnswerByteCnt() {
		return answerByteCnt;
	}

	public String getAnswerImage() {
		return answerImage;
	}

	public String getAnswerImageHost() {
		return answerImageHost;
	}

	/**
	 * Returns the stored list itself, first creating and keeping an empty ArrayList when the field
	 * is null. Edits to the returned list change this answer, and after setAnswerReply(null) the
	 * next call makes a fresh list.
	 */
	public List<TalkerAnswerReply> getAnswerReply() {
		if (answerReplys == null) {
			answerReplys = new ArrayList<TalkerAnswerReply>();
		}
		return answerReplys;
	}

	public User getAnswerUser() {
		return answerUser;
	}

	public int getBestAnswer() {
		return bestAnswer;
	}

	public int getCanReply() {
		return canReply;
	}

	public int getId() {
		return id;
	}

	public int getIsPrivateChat() {
		return isPrivateChat;
	}

	public int getIsRead() {
		return isRead;
	}

	public int getQuestionId() {
		return questionId;
	}

	public long getSortTime() {
		return sortTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setAnswerByteCnt(int answerByteCnt) {
		this.answerByteCnt = answerByteCnt;
	}

	public void setAnswerImage(String answerImage) {
		this.answerImage = answerImage;
	}

	public void setAnswerImageHost(String answerImageHost) {
		this.answerImageHost = answerImageHost;
	}

	/**
	 * Stores the caller's list reference without copying it.
	 */
	public void setAnswerReply(List<TalkerAnswerReply> answerReplys) {
		this.answerReplys = answerReplys;
	}

	public void setAnswerUser(User answerUser) {
		this.answerUser = answerUser;
	}

	public void setBestAnswer(int bestAnswer) {
		this.bestAnswer = bestAnswer;
	}

	public void setCanReply(int canReply) {
		this.canReply = canReply;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsPrivateChat(int isPrivateChat) {
		this.isPrivateChat = isPrivateChat;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public void setSortTime(long sortTime) {
		this.sortTime = sortTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Date updateTime;

	@Override
	public int hashCode() {
		// With prime 31 the result is 31 + id, so id 7 gives 38. Equal ids always give equal
		// hashes, which matches equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a TalkerAnswer, even
		// with the same id.
		if (getClass() != obj.getClass()){
			return false;
		}
		TalkerAnswer other = (TalkerAnswer) obj;
		if (id != other.id){
			return false;
		}
		return true;
	}

	public int getAcceptAnswer() {
		return acceptAnswer;
	}

	public void setAcceptAnswer(int acceptAnswer) {
		this.acceptAnswer = acceptAnswer;
	}
}
