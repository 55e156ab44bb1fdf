/*
 * Serializable bean for a user's skill, with name, description, image host and file, interest and
 * visitor counts, owner and timestamps. Fields start filled: empty strings, zero counts, and dates
 * set at construction time. So on a fresh instance, only getSkillUser returns null.
 */
package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

public class Skill implements Serializable {

	private static final long serialVersionUID = 1L;
	Date addTime = new Date();
	int id = 0;
	int index;
	public int interestCnt = 0;
	String skillDesc = "";
	String skillImage = "";
	String skillImageHost = "";
	String skillName = "";

	/**
	 * Serializing a Skill with this field set requires User to be Serializable too; otherwise
	 * writeObject throws NotSerializableException.
	 */
	User skillUser;
	Date updateTime = new Date();
	long userId = 0;
	long sortTime = 0;
	long helpSortTime = 0;

	public long getHelpSortTime() {
		return helpSortTime;
	}

	public void setHelpSortTime(long helpSortTime) {
		this.helpSortTime = helpSortTime;
	}

	public User getSkillUser() {
		return skillUser;
	}

	public void setSkillUser(User skillUser) {
		this.skillUser = skillUser;
	}

	public long getSortTime() {
		return sortTime;
	}

	public void setSortTime(long sortTime) {
		this.sortTime = sortTime;
	}

	public Date getAddTime() {
		return addTime;
	}

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public int getInterestCnt() {
		return interestCnt;
	}

	public String getSkillDesc() {
		return skillDesc;
	}

	public String getSkillImage() {
		return skillImage;
	}

	public String getSkillImageHost() {
		return skillImageHost;
	}

	public String getSkillName() {
		return skillName;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public long getUserId() {
		return userId;
	}

	public int getVisitorCnt() {
		return visitorCnt;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	/**
	 * Takes a boxed Integer, so passing null throws NullPointerException on unboxing.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setInterestCnt(int interestCnt) {
		this.interestCnt = interestCnt;
	}

	public void setSkillDesc(String skillDesc) {
		this.skillDesc = skillDesc;
	}

	public void setSkillImage(String skillImage) {
		this.skillImage = skillImage;
	}

	public void setSkillImageHost(String skillImageHost) {
		this.skillImageHost = skillImageHost;
	}

	public void setSkillName(String skillName) {
		this.skillName = skillName;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Accepts an int although userId is a long, so values outside the int range cannot be set
	 * here.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setVisitorCnt(int visitorCnt) {
		this.visitorCnt = visitorCnt;
	}

	/**
	 * Public like interestCnt, so both counts can be written without their setters.
	 */
	public int visitorCnt = 0;

}
