/*
 * Carries one answer to a skill post as public fields, each with a getter and setter. The fields
 * hold the text and image, the authoring user, a reply list and sort keys. Most numeric fields
 * default to -1, while bestAnswer, isRead and commentByteCnt default to 0. getCommentReplys
 * creates an empty list on first use, so it never returns null.
 */
package cn.melraro.nb.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**回答列表对象
 */
public class skillComment {

	private static final long serialVersionUID = -6111812215505275007L;
public Date addTime;
public int bestAnswer = 0;//是否是最佳答案
public String comment;//内容
public int commentByteCnt = 0;
public String commentImage ;
public String commentImageHost ;
public long commentUserId = -1;
public long helpSortTime = -1;
public long sortTime = -1;
public int id = -1;//评论Id
public int isPrivateChat = -1;
public int isRead = 0;
public int skillId = -1;
public int skillUserId = -1;
public int canReply = -1;//是否可以回复
public Date updateTime;
/**
 * May be null; nothing here fills it from commentUserId.
 */
public User commentUser ;
/**
 * The field itself can be null when read directly; only the getter guarantees a list.
 */
public List<commentReply> commentReplys;
public Date getAddTime() {
	return addTime;
}
public void setAddTime(Date addTime) {
	this.addTime = addTime;
}
public int getBestAnswer() {
	return bestAnswer;
}
public void setBestAnswer(int bestAnswer) {
	this.bestAnswer = bestAnswer;
}
public String getComment() {
	return comment;
}
public void setComment(String comment) {
	this.comment = comment;
}
public int getCommentByteCnt() {
	return commentByteCnt;
}
public void setCommentByteCnt(int commentByteCnt) {
	this.commentByteCnt = commentByteCnt;
}
public String getCommentImage() {
	return commentImage;
}
public void setCommentImage(String commentImage) {
	this.commentImage = commentImage;
}
public String getCommentImageHost() {
	return commentImageHost;
}
public void setCommentImageHost(String commentImageHost) {
	this.commentImageHost = commentImageHost;
}
public long getCommentUserId() {
	return commentUserId;
}
public void setCommentUserId(long commentUserId) {
	this.commentUserId = commentUserId;
}
public long getHelpSortTime() {
	return helpSortTime;
}
public void setHelpSortTime(long helpSortTime) {
	this.helpSortTime = helpSortTime;
}
public long getSortTime() {
	return sortTime;
}
public void setSortTime(long sortTime) {
	this.sortTime = sortTime;
}
public int getId() {
	return id;
}
public void setId(int id) {
	this.id = id;
}
public int getIsPrivateChat() {
	return isPrivateChat;
}
public void setIsPrivateChat(int isPrivateChat) {
	this.isPrivateChat = isPrivateChat;
}
public int getIsRead() {
	return isRead;
}
public void setIsRead(int isRead) {
	this.isRead = isRead;
}
public int getSkillId() {
	return skillId;
}
public void setSkillId(int skillId) {
	this.skillId = skillId;
}
public int getSkillUserId() {
	return skillUserId;
}
public void setSkillUserId(int skillUserId) {
	this.skillUserId = skillUserId;
}
public int getCanReply() {
	return canReply;
}
public void setCanReply(int canReply) {
	this.canReply = canReply;
}
public Date getUpdateTime() {
	return updateTime;
}
public void setUpdateTime(Date updateTime) {
	this.updateTime = updateTime;
}
public User getCommentUser() {
	return commentUser;
}
public void setCommentUser(User commentUser) {
	this.commentUser = commentUser;
}
public List<commentReply> getCommentReplys() {
	// A null set through setCommentReplys is replaced here on the next get by a fresh empty list,
	// so replies added to that list are kept.
	if(commentReplys == null)commentReplys = new ArrayList<commentReply>();
	return commentReplys;
}
public void setCommentReplys(List<commentReply> commentReplys) {
	this.commentReplys = commentReplys;
}
}
