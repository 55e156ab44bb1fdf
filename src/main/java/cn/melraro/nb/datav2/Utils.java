/*
 * Static helpers that load a sized asset drawable, parse the occupation list into names and icon
 * paths, and remove a room's or chat item's local data through Msg and GroupChatApi.
 */
package cn.melraro.nb.datav2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.data.User;
import cn.melraro.nb.groupchat.GroupChatApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class Utils {
	/**
	 * Returns null for an empty name or a failed asset read; otherwise the bounds are a
	 * size-by-size square at the origin.
	 */
	public static Drawable getDrawable(Context context,String name,int size)
	{
		Drawable d = null;
		if(!TextUtils.isEmpty(name)){
			try {
				AssetManager am = context.getAssets();
				InputStream is = am.open(name);
				d = Drawable.createFromStream(is, name);
				is.close();
				d.setBounds(0, 0, size, size);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return d;
	}
	public static void getzhiye(Context cotext,Map<String,String> map,List<String> mArray)
	{
		String data = Tools.file.getStr(cotext, "occupation");
		String strs[] = data.split(System.getProperty ("line.separator"));
		for(int i=0;i<strs.length;i++)
		{
			String str = strs[i];
			if(!TextUtils.isEmpty(str))
			{
				// Each non-empty line is name:value, split at the first colon. 'A:b.png' adds A to
				// the list and maps A to occupation_icon/b.png. A repeated name is listed twice,
				// but the map keeps the last value.
				int index = str.indexOf(":");
				String name = str.substring(0, index);
				mArray.add(name);
				String namevalue = str.substring(index+1);
				namevalue = "occupation_icon/"+namevalue;
				map.put(name, namevalue);
			}
		}
	}
	public static void exitRoom(Context mContext,GroupChatApi.Room im_room,User mUser)
	{
		Msg.deleteMsgByKeyWord(mContext, im_room.getRoomAccount());
		GroupChatApi.Member.deleteMembersByRoom(mContext, null, im_room.getId());
		GroupChatApi.Room.deleteRoom(mContext, im_room);
		Msg.deleteChatItemByAccount(mContext, im_room.getRoomAccount());
	}
	
	public static void deleteLastMessage(Context mContext,String keyword,User mUser)
	{
		Msg.deleteChatItemByAccount(mContext, keyword);
		Msg.deleteMsgByKeyWord(mContext, keyword);
	}
}
