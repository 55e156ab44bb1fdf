/*
 * Constants for chat operations, body types and chat kinds, shared by every body; implementors
 * report a type code and check their arguments.
 */
package cn.melraro.nb.datav2;

public interface IMediaBody{
	// chat
	public final int OPERATION_UPDATEMEMBERS = 0;
	public final int OPERATION_UPDATEROOM = 1;
	public final int TYPE_TEXT = 0;
	public final int TYPE_IMG = 1;
	public final int TYPE_TIPS = 2;
	public final int TYPE_COMMENTS = 11;
	public final int CHAT_GROUP = 0;
	public final int CHAT_SINGLE = 1;
	public boolean checkArgs();
	public int type();
}
