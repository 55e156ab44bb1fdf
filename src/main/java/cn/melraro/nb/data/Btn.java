package cn.melraro.nb.data;

import java.io.Serializable;

/**
 * A button the server offers under a help request: 1 answers with the question, 2 edits the
 * profile, 3 asks a new question.
 */
public class Btn implements Serializable {
	private static final long serialVersionUID = 8843316532000853261L;

	int id;

	public int getId() {
		return id;
	}
}
