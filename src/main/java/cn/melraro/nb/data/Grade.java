/*
 * Serializable record of a grade tied to an answer id and a user, with add, update and sort times.
 */
package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 答对答案数量与增加的分数
 * @ClassName: Grade 
 * 
 */
public class Grade implements Serializable{
	private static final long serialVersionUID = 5909819484632535008L;
	public int id;
	public int grade;
	public int anwserId;
	public User user;
	public Date addTime;
	public Date updateTime;
	public long sortTime;
	public Grade(){
		super();
	}
}
