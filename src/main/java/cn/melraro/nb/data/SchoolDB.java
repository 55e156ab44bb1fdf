/*
 * SQLite helper for a school database that holds universities and their subjects, linked by
 * univsId. The constructor passes the database folder and file name to DBTools.copydb before any
 * connection opens, and onCreate defines both tables. The converter methods map School and
 * School.Subject to ContentValues and read them back from cursors by column position.
 */
package cn.melraro.nb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.melraro.lib.utlis.DBTools;

public class SchoolDB extends SQLiteOpenHelper {

    final static String TABLE_SCHOOL = "qinqin_school_univs";
    final static String TABLE_SP = "qinqin_school_sp";

    private static String mDbName = "school.db";
    private static int DATABASE_VERSION = 1;
    private String mDbDir;

    public SchoolDB(Context context) {
        super(context, mDbName, null, DATABASE_VERSION);
        // This is the parent folder of the path Android assigns to school.db, with a trailing
        // slash, so copydb receives the folder and the file name separately.
        mDbDir = context.getDatabasePath(mDbName).getParent() + "/";

        DBTools.copydb(context, mDbDir, mDbName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // 创建学校表
        String sql = "create table " + TABLE_SCHOOL
                + "(id integer primary key not null,name text,provsName text,countryId integer)";
        String sql2 = "create table " + TABLE_SP
                + "(id integer primary key not null,spName text,univsId integer)";
        db.execSQL(sql);
        db.execSQL(sql2);
    }

    /**
     * Empty, so raising DATABASE_VERSION would only bump the stored version and leave the tables
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void subjectToContentValues(School.Subject subject, ContentValues values) {
        values.put("id", subject.id);
        values.put("spName", subject.spName);
        values.put("univsId", subject.univsId);
    }

    /**
     * Reads columns 0 to 2 as id, spName and univsId, the order onCreate declares for TABLE_SP.
     * The cursor must sit on a row of a query that returns those columns in that order.
     */
    public School.Subject parseSubject(Cursor cursor) {
        School.Subject sub = new School.Subject();
        sub.id = cursor.getInt(0);
        sub.spName = cursor.getString(1);
        sub.univsId = cursor.getInt(2);
        return sub;
    }

    public void schoolToContentValues(School school, ContentValues values) {
        values.put("id", school.getId());
        values.put("name", school.getName());
        values.put("provsName", school.provsName);
        values.put("countryId", school.countryId);
    }

    /**
     * Follows the same positional rule as parseSubject, reading id, name, provsName and countryId.
     */
    public School parseSchool(Cursor cursor) {
        School school = new School();
        school.setId(cursor.getInt(0));
        school.setName(cursor.getString(1));
        school.provsName = cursor.getString(2);
        school.countryId = cursor.getInt(3);
        return school;
    }
}
