package cn.melraro.nb.data;

import cn.melraro.nb.draft.RequestParamsToFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 小区/好友动态. anonymous 1 hides the poster; the import fields carry a shared web page. A feed
 * built from a queued post (DraftManager.convert) carries that RequestParamsToFile as its tag.
 */
public class SchoolFeed implements Serializable {
	private static final long serialVersionUID = -2178032786651400473L;

	int id;
	User user;
	String content;
	int anonymous;
	Date addTime;
	long sortTime;
	int picCnt;
	List<SchoolFeedPic> pics;
	List<SchoolFeedBack> replys = new ArrayList<SchoolFeedBack>();
	List<SchoolFeedBack> zans = new ArrayList<SchoolFeedBack>();
	String importUrl;
	String importTitle;
	String importContent;
	String importPicUrl;
	Serializable tag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getAnonymous() {
		return anonymous;
	}

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public long getSortTime() {
		return sortTime;
	}

	public int getPicCnt() {
		return picCnt;
	}

	public void setPicCnt(int picCnt) {
		this.picCnt = picCnt;
	}

	public List<SchoolFeedPic> getPics() {
		return pics;
	}

	public void setPics(List<SchoolFeedPic> pics) {
		this.pics = pics;
	}

	public List<SchoolFeedBack> getReplys() {
		return replys;
	}

	public void setReplys(List<SchoolFeedBack> replys) {
		this.replys = replys;
	}

	public List<SchoolFeedBack> getZans() {
		return zans;
	}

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

	public void setImportContent(String importContent) {
		this.importContent = importContent;
	}

	public String getImportPicUrl() {
		return importPicUrl;
	}

	public void setImportPicUrl(String importPicUrl) {
		this.importPicUrl = importPicUrl;
	}

	public Serializable getTag() {
		return tag;
	}

	public void setTag(Serializable tag) {
		this.tag = tag;
	}

	/**
	 * True for a feed made from a local queued post rather than one the server sent.
	 */
	public boolean isLocalPackage() {
		return tag instanceof RequestParamsToFile;
	}

	/**
	 * Feeds are the same when their ids are, so a list can drop one by a copy carrying the id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SchoolFeed))
			return false;
		return id == ((SchoolFeed) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
