package cn.melraro.nb.data;

import java.io.Serializable;

/**
 * 技能的访客. sortTime is the paging cursor of the visitor list.
 */
public class SkillVisitor implements Serializable {
	private static final long serialVersionUID = 1264838920558120307L;

	long sortTime;
	User user;

	public long getSortTime() {
		return sortTime;
	}

	public User getUser() {
		return user;
	}
}
