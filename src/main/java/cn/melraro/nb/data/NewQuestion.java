/*
 * Serializable record of one question: text, optional image, author, counters, an answer, tag data
 * and imported link fields. It only stores values; every field is public and most also have a
 * getter and setter.
 */
package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

public class NewQuestion implements Serializable {

	/**
	 * The UID is pinned to 1, so serialized instances stay readable across compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	public int acceptAnswerId;
	public Date addTime;
	/**
	 * Both answer and standardAnswer hold a TalkerAnswer and are independent fields.
	 */
	public TalkerAnswer answer;
	public int answerCnt;
	/**
	 * Private, unlike the other fields, so it is reached only through getHelpSortTime and
	 * setHelpSortTime.
	 */
	private long helpSortTime;
	/**
	 * Starts at -1 until setId or direct assignment gives it a value.
	 */
	public int id = -1;
	public int isHighquality;
	public String question;
	public String questionImage;
	public String questionImageHost;
	public int questionStatus;
	public User questionUser;
	public int replyCnt;
	/**
	 * Stored as a long, while addTime and updateTime are Date objects.
	 */
	public long replyDateTime;
	public int rewardCoin;
	public long sortTime;
	public int topQuestion;
	public Date updateTime;
	public int visitCnt;
	
	public TalkerAnswer standardAnswer;
	/**
	 * Starts at 1; it is changed through questionUserIdPush(int) or direct field access.
	 */
	public int questionUserIdPush=1;
	
	/**
	 * These four import fields are set and read only as plain strings; nothing here checks them.
	 */
	public String importUrl;
	public String importTitle;
	public String importContent;
	public String importPicUrl;
	
	
	public String getImportUrl() {
		return importUrl;
	}

	public void setImportUrl(String importUrl) {
		this.importUrl = importUrl;
	}

	public String getImportTitle() {
		return importTitle;
	}

	public void setImportTitle(String importTitle) {
		this.importTitle = importTitle;
	}

	public String getImportContent() {
		return importContent;
	}

	public void setImportContent(String importContent) {
		this.importContent = importContent;
	}

	public String getImportPicUrl() {
		return importPicUrl;
	}

	public void setImportPicUrl(String importPicUrl) {
		this.importPicUrl = importPicUrl;
	}

	public int getQuestionUserIdPush() {
		return questionUserIdPush;
	}

	/**
	 * Assigns questionUserIdPush; its name has no set prefix, so it does not follow the setter
	 * naming pattern of the other fields.
	 */
	public void questionUserIdPush(int questionUserIdPush) {
		this.questionUserIdPush = questionUserIdPush;
	}
	
	/**
	 * Declared mid-class, but these are ordinary instance fields with the same defaults as the
	 * others; tagId starts at -1 and topTag at 0.
	 */
	public int topTag;
	public String tag;
	public int tagId=-1;
	
	public int getTopTag() {
		return topTag;
	}

	public void setTopTag(int topTag) {
		this.topTag = topTag;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getTagId() {		
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public int getAcceptAnswerId() {
		return acceptAnswerId;
	}

	public Date getAddTime() {
		return addTime;
	}

	public TalkerAnswer getAnswer() {
		return answer;
	}

	public int getAnswerCnt() {
		return answerCnt;
	}

	public long getHelpSortTime() {
		return helpSortTime;
	}

	public int getId() {
		return id;
	}

	public int getIsHighquality() {
		return isHighquality;
	}

	public String getQuestion() {
		return question;
	}

	public String getQuestionImage() {
		return questionImage;
	}

	public String getQuestionImageHost() {
		return questionImageHost;
	}

	public int getQuestionStatus() {
		return questionStatus;
	}

	public User getQuestionUser() {
		return questionUser;
	}

	public int getReplyCnt() {
		return replyCnt;
	}

	public long getReplyDateTime() {
		return replyDateTime;
	}

	

	/**
	 * Returns the public sortTime, which is separate from the private helpSortTime.
	 */
	public long getSortTime() {
		return sortTime;
	}

	public int getTopQuestion() {
		return topQuestion;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public int getVisitCnt() {
		return visitCnt;
	}

	public void setAcceptAnswerId(int acceptAnswerId) {
		this.acceptAnswerId = acceptAnswerId;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public void setAnswer(TalkerAnswer answer) {
		this.answer = answer;
	}

	public void setAnswerCnt(int answerCnt) {
		this.answerCnt = answerCnt;
	}

	public void setHelpSortTime(long helpSortTime) {
		this.helpSortTime = helpSortTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsHighquality(int isHighquality) {
		this.isHighquality = isHighquality;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setQuestionImage(String questionImage) {
		this.questionImage = questionImage;
	}

	public void setQuestionImageHost(String questionImageHost) {
		this.questionImageHost = questionImageHost;
	}

	public void setQuestionStatus(int questionStatus) {
		this.questionStatus = questionStatus;
	}

	public void setQuestionUser(User questionUser) {
		this.questionUser = questionUser;
	}

	public void setReplyCnt(int replyCnt) {
		this.replyCnt = replyCnt;
	}

	public void setReplyDateTime(long replyDateTime) {
		this.replyDateTime = replyDateTime;
	}

	

	public void setSortTime(long sortTime) {
		this.sortTime = sortTime;
	}

	public void setTopQuestion(int topQuestion) {
		this.topQuestion = topQuestion;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setVisitCnt(int visitCnt) {
		this.visitCnt = visitCnt;
	}

}
