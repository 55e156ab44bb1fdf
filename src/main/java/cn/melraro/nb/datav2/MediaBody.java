package cn.melraro.nb.datav2;

import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.data.User;

import java.util.Date;

/**
 * Base payload stored as JSON in TMessage's body. TMessage also parses the body as this class just
 * to learn its type.
 */
public class MediaBody implements IMediaBody {
	protected String souce;
	protected int operation = -1;
	protected int notify;
	protected long timemill;
	private long userstamp;
	protected String clickaction;	
	public MediaBody(){
		// -1 matches none of the OPERATION_ constants, which start at 0.
		operation = -1;
		notify = 1;
		timemill = 0;
		userstamp = 0;
		clickaction = "";
		setTimemill(System.currentTimeMillis());
		type = IMediaBody.TYPE_TEXT;
		// Falls back to the construction time when there is no current user or the user has no
		// update time.
		long timestamp = System.currentTimeMillis();
		User currentUser = User.getCurrentUser();
		if(currentUser!=null)
		{
			Date updateTime = currentUser.getUpdateTime();
			if(updateTime!=null)
				timestamp = updateTime.getTime();
		}else{
			User.getCurrentUser(HuotuApplication.getContext());
		}
		setUserstamp(timestamp);
	}
	@Override
	public boolean checkArgs() {
		// Always false, and none of the subclasses here override it.
		return false;
	}
	@Override
	public int type() {
		return type;
	}
	/**
	 * Starts as TYPE_TEXT from the constructor. Subclass constructors overwrite it after super()
	 * returns.
	 */
	protected int type;
	/**
	 * @return the souce
	 */
	public String getSouce() {
		return souce;
	}
	/**
	 * @param souce the souce to set
	 */
	public void setSouce(String souce) {
		this.souce = souce;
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
	 * @return the operation
	 */
	public int getOperation() {
		return operation;
	}
	/**
	 * @param operation the operation to set
	 */
	public void setOperation(int operation) {
		this.operation = operation;
	}
	/**
	 * @return the notify
	 */
	public int getNotify() {
		return notify;
	}
	/**
	 * @param notify the notify to set
	 */
	public void setNotify(int notify) {
		this.notify = notify;
	}
	/**
	 * @return the timemill
	 */
	public long getTimemill() {
		return timemill;
	}
	/**
	 * @param timemills the timemill to set
	 */
	public void setTimemill(long timemills) {
		this.timemill = timemills;
	}
	/**
	 * @return the clickaction
	 */
	public String getClickaction() {
		return clickaction;
	}
	/**
	 * @param clickaction the clickaction to set
	 */
	public void setClickaction(String clickaction) {
		this.clickaction = clickaction;
	}
	/**
	 * @return the userstamp
	 */
	public long getUserstamp() {
		return userstamp;
	}
	/**
	 * @param userstamp the userstamp to set
	 */
	public void setUserstamp(long userstamp) {
		this.userstamp = userstamp;
	}
}
