/*
 * Subscriber record with static helpers that store it in the submodel table through UserDB. Each
 * helper builds its own UserDB, opens a database and closes it when it finishes normally.
 * updateSubscriber acts as an insert-or-update keyed on id. isExist queries by subId, then either
 * insertSubscriber adds a row or an update rewrites the matching rows. UserDB does the column
 * mapping in subscriberToContentValues and parseSubscriber.
 */
package cn.melraro.nb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class Subscriber {

    public Date addTime;
    public String desc;
    public String headImage;
    public int id;
    public String name;
    public int schoolId;
    public Date updateTime;
    public String xmppAccount;

    public static void insertSubscriber(Context context, Subscriber sub) {
        UserDB db = new UserDB(context);
        SQLiteDatabase sDb = db.getWritableDatabase();
        ContentValues c = new ContentValues();
        db.subscriberToContentValues(sub, c);
        sDb.insert("submodel", null, c);
        sDb.close();
    }

    public static void updateSubscriber(Context context, Subscriber sub) {
        boolean exsit = isExist(context, sub);
        if (!exsit) {
            insertSubscriber(context, sub);
        } else {
            UserDB db = new UserDB(context);
            SQLiteDatabase sDb = db.getWritableDatabase();
            ContentValues c = new ContentValues();
            db.subscriberToContentValues(sub, c);
            String where = "subId=?";
            // The id is bound as text, so 42 becomes "42", and every row with that subId is
            // rewritten.
            String[] whereArgs = new String[] { "" + sub.id };
            sDb.update("submodel", c, where, whereArgs);
            sDb.close();
        }
    }

    public static boolean isExist(Context context, Subscriber sub) {
        boolean exsit = false;
        // A null subscriber returns false before any database is opened.
        if (sub == null)
            return false;
        UserDB db = new UserDB(context);
        String tableName = "submodel";
        // The int id is concatenated into the query, giving for example "select * from submodel
        // where subId= 42".
        String sql = "select * from " + tableName + " where subId= " + sub.id;
        SQLiteDatabase sDb = db.getReadableDatabase();
        Cursor c = sDb.rawQuery(sql, null);
        if (c.getCount() > 0)
            exsit = true;
        if (c != null)
            c.close();
        if (sDb != null)
            sDb.close();
        return exsit;
    }

    /**
     * Returns the first row with that subId, parsed by UserDB, or null when no row matches or
     * anything throws. Exceptions are swallowed, so a failure looks the same as a missing record.
     */
    public static Subscriber getSubscriberBy(Context context, int id) {
        Subscriber sub = null;
        try {
            UserDB db = new UserDB(context);
            String tableName = "submodel";
            String sql = "select * from " + tableName + " where subId= " + id;
            SQLiteDatabase sDb = db.getReadableDatabase();
            Cursor c = sDb.rawQuery(sql, null);
            if (c.moveToNext()) {
                sub = db.parseSubscriber(c);
            }
            if (c != null)
                c.close();
            if (sDb != null)
                sDb.close();
        } catch (Exception e) {
        }
        return sub;
    }

}
