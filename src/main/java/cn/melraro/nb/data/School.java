package cn.melraro.nb.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 小区（学校）。Parsed by Gson from the server; the university list and its subjects come from the
 * bundled school.db through SchoolDB.
 */
public class School implements Serializable {
	private static final long serialVersionUID = 4208573190625131745L;

	int id;
	String name;
	public String shortName;
	String cityName;
	String address;
	double lat;
	double lng;
	public String bgImage;// 小区背景图
	public String provsName;
	public int countryId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getAddress() {
		return address;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/**
	 * The drop-down of SearchSchoolAdapter shows and filters this text.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Schools are the same when their names are, so a probe that carries only a name finds its
	 * school in a list.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof School))
			return false;
		School other = (School) o;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	/**
	 * 专业
	 */
	public static class Subject implements Serializable {
		private static final long serialVersionUID = -2940145380871735520L;
		public int id;
		public String spName;
		public int univsId;

		@Override
		public String toString() {
			return spName;
		}
	}

	// 全部本科学校
	public static List<School> getAllSchools(Context context) {
		SchoolDB db = new SchoolDB(context);
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery("select id,name,provsName,countryId from "
				+ SchoolDB.TABLE_SCHOOL, null);
		List<School> schools = new ArrayList<School>();
		while (c.moveToNext()) {
			schools.add(db.parseSchool(c));
		}
		c.close();
		sDb.close();
		return schools;
	}

	/**
	 * The school whose name is exactly name, or null.
	 */
	public static School getSchoolIdByName(Context context, String name) {
		SchoolDB db = new SchoolDB(context);
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery("select id,name,provsName,countryId from "
				+ SchoolDB.TABLE_SCHOOL + " where name=?", new String[] { name });
		School school = null;
		if (c.moveToFirst()) {
			school = db.parseSchool(c);
		}
		c.close();
		sDb.close();
		return school;
	}

	// 学校的专业列表
	public static List<Subject> getSubjectBySchoolId(Context context, int schoolId) {
		SchoolDB db = new SchoolDB(context);
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery("select id,spName,univsId from " + SchoolDB.TABLE_SP
				+ " where univsId=?", new String[] { String.valueOf(schoolId) });
		List<Subject> subjects = new ArrayList<Subject>();
		while (c.moveToNext()) {
			subjects.add(db.parseSubject(c));
		}
		c.close();
		sDb.close();
		return subjects;
	}
}
