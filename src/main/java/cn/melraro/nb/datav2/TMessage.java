package cn.melraro.nb.datav2;

import cn.melraro.lib.utlis.Trace;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * Message row. The body holds a MediaBody as JSON, and its media type and timestamp are parsed
 * lazily and cached.
 */
public class TMessage implements Serializable {
	private long id;
	public final static int STATUS_SUCESS = 1;
	public final static int STATUS_SENDING = 2;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public TMessage(){  
		// -1 marks the media type as not yet parsed from the body.
		mediatype = -1;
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
	/**
	 * @return the messageid
	 */
	public String getMessageid() {
		return messageid;
	}
	/**
	 * @param messageid the messageid to set
	 */
	public void setMessageid(String messageid) {
		this.messageid = messageid;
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
		// Keeps only the part before the first slash, e.g. "room1/res" is stored as "room1". A
		// null keyword throws NullPointerException.
		int index = keyword.indexOf("/");
		String kw = keyword;
		if(index!=-1)
			kw = keyword.substring(0, index);
		this.keyword = kw;
	}
	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}
	/**
	 * @param from the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}
	/**
	 * @return the to
	 */
	public String getTo() {
		return to;
	}
	/**
	 * @param to the to to set
	 */
	public void setTo(String to) {
		this.to = to;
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
	 * @return the sendtime
	 */
	public long getSendtime() {
		// Zero means unset. In that case it copies addtime and keeps it, so a later setAddtime
		// does not change the send time.
		if(sendtime==0){
			sendtime = getAddtime();
		}
		return sendtime;
	}
	/**
	 * @param sendtime the sendtime to set
	 */
	public void setSendtime(long sendtime) {
		this.sendtime = sendtime;
	}
	/**
	 * @return the body
	 */
	public String getBody() {
		Trace.sysout("body>"+body);
		return body;
	}
	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}
	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * @return the talkeroperation
	 */
	public int getTalkeroperation() {
		return talkeroperation;
	}
	/**
	 * @param talkeroperation the talkeroperation to set
	 */
	public void setTalkeroperation(int talkeroperation) {
		this.talkeroperation = talkeroperation;
	}
	private int type;
	private String messageid;
	private String keyword;
	private String from;
	private String to;
	private long addtime;
	private long sendtime;
	private String body;
	private int status;
	private int talkeroperation;

	public MediaBody getMediaBody() {
		// Parsed once and cached. setBody does not clear the cache, so a changed body is not
		// reparsed.
		if(mediaBody == null)
		{
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			
			switch(getMediatype())
			{
			case IMediaBody.TYPE_TEXT:
				try {
					setMediaBody(gson.fromJson(getBody(), TxtMediaBody.class));
				} catch (Exception e) {
					TxtMediaBody tmb = new TxtMediaBody();
					tmb.setSouce(getBody());
					setMediaBody(tmb);
				}
				break;
			case IMediaBody.TYPE_IMG:
				try {
					setMediaBody(gson.fromJson(getBody(), ImgMediaBody.class));
				} catch (Exception e) {
					ImgMediaBody imb = new ImgMediaBody();
					imb.setSouce(getBody());
					setMediaBody(imb);
				}
				break;
			case IMediaBody.TYPE_TIPS:
				try {
					setMediaBody(gson.fromJson(getBody(), TipsMediaBody.class));
				} catch (Exception e) {
					TipsMediaBody tmb = new TipsMediaBody();
					tmb.setSouce(getBody());
					setMediaBody(tmb);
				}
				break;
			case IMediaBody.TYPE_COMMENTS:
				try {
					setMediaBody(gson.fromJson(getBody(), CommentsMediaBody.class));
				} catch (Exception e) {
					CommentsMediaBody cmb = new CommentsMediaBody();
					cmb.setSouce(getBody());
					setMediaBody(cmb);
				}
				
				break;
			// For unknown media types mediaBody stays null.
			default:
				break;
			}
		}
		return mediaBody;
	}
	/**
	 * @param mediaBody the mediaBody to set
	 */
	public void setMediaBody(MediaBody mediaBody) {
		this.mediaBody = mediaBody;
	}
	private MediaBody mediaBody;
	private long timemill;
	private int mediatype;
	public int getMediatype() {
		// Parses the body once to read its type. JSON with no type field gets TYPE_TEXT from the
		// MediaBody constructor. Any failure, including a null body, also falls back to TYPE_TEXT.
		if(mediatype == -1)
		{
			try{
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				MediaBody temp = gson.fromJson(getBody(), MediaBody.class);
				setMediatype(temp.type());
			}catch (Exception e) {
				e.printStackTrace();
				setMediatype(IMediaBody.TYPE_TEXT);
			}
		}
		return mediatype;
	}
	public void setMediatype(int mediatype) {
		this.mediatype = mediatype;
	}
	public long getTimemill() {
		// Zero means unset, so the timestamp is read from the body. Without a media body (a null
		// body or an unknown media type) it stays 0.
		if(timemill == 0 && getMediaBody() != null){
			timemill = getMediaBody().getTimemill();
		}
		return timemill;
	}
	public void setTimemill(long timemill) {
		this.timemill = timemill;
	}
}
