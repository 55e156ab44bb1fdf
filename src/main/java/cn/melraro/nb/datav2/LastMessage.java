package cn.melraro.nb.datav2;

import java.io.Serializable;

/**
 * One row of the talker_combichat table. TalkerDB maps it to columns and reads it back by column
 * position.
 */
public class LastMessage implements Serializable {
	/**
	 * TYPE_CHAT_GROUP and TYPE_CHAT share the values 0 and 1 with IMediaBody's CHAT_GROUP and
	 * CHAT_SINGLE.
	 */
	public final static int TYPE_CHAT_GROUP = 0;
	public final static int TYPE_CHAT = 1;
	public final static int TYPE_THX = 100;
	public final static int TYPE_NEARBY = 200;
	public final static int TYPE_REPLY = 300;
	public final static int TYPE_NEWS = 400;
	public final static int SWITCH_OFF = 0;
	public final static int SWITCH_ON = 1;
	/**
	 * Changing this makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -4606214270990545424L;
	public LastMessage(){
		// Starts switched on. Without this, the int default of 0 would equal SWITCH_OFF.
		msgswitch = SWITCH_ON;
	}
	@Override
	public String toString() {
		return "LastMessage [title=" + title + ", description=" + description
				+ ", msgswitch=" + msgswitch + ", image=" + image
				+ ", addtime=" + addtime + ", showtime=" + showtime
				+ ", messagecount=" + messagecount + ", top=" + top
				+ ", keyword=" + keyword + ", type=" + type + "]";
	}
	private String title;
	private String description;
	private int msgswitch;
	private String image;
	private long addtime;
	private long showtime;
	private int messagecount;
	private int top;
	private String keyword;
	private int type;
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the msgswitch
	 */
	public int getMsgswitch() {
		return msgswitch;
	}
	/**
	 * @param msgswitch the msgswitch to set
	 */
	public void setMsgswitch(int msgswitch) {
		this.msgswitch = msgswitch;
	}
	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}
	/**
	 * @param image the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}
	/**
	 * @return the addtime
	 */
	public long getAddtime() {
		return addtime;
	}
	/**
	 * @param addtime the addtime to set
	 */
	public void setAddtime(long addtime) {
		this.addtime = addtime;
	}
	/**
	 * @return the showtime
	 */
	public long getShowtime() {
		return showtime;
	}
	/**
	 * @param showtime the showtime to set
	 */
	public void setShowtime(long showtime) {
		this.showtime = showtime;
	}
	/**
	 * @return the top
	 */
	public int getTop() {
		return top;
	}
	/**
	 * @param top the top to set
	 */
	public void setTop(int top) {
		this.top = top;
	}
	/**
	 * @return the keyword
	 */
	public String getKeyword() {
		return keyword;
	}
	/**
	 * @param keyword the keyword to set
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	public int getMessagecount() {
		return messagecount;
	}
	public void setMessagecount(int messagecount) {
		this.messagecount = messagecount;
	}
}
