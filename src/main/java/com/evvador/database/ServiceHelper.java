/*
 * Keeps numbered per-day service records (open flag, opening timestamp, start and end cash-flow
 * amounts, end-of-day flag) in one SQLite table on the database handle borrowed from
 * _MainDatabaseHelper. Lookups filter or sort the rows and turn the first cursor row into a
 * Service through generate, which reads columns by position in COLUMNS order. insert updates the
 * row with the same DATE and NUMBER, or adds a new one. isFirstOfMonth and isFirstOfNewExercice
 * compare a candidate service with the row whose DATE_OPEN sorts highest, so once the candidate is
 * stored with the newest DATE_OPEN it is compared with itself.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Service;
import com.evvador.utility.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServiceHelper {



	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_DATE = "DATE";
	private static final String COLUMN_NUMBER = "NUMBER";
	private static final String COLUMN_DATE_OPEN = "DATE_OPEN";
	private static final String COLUMN_OPENED = "OPENED";
	private static final String COLUMN_CASHFLOW_BEGIN = "CASHFLOW_BEGIN";
	private static final String COLUMN_CASHFLOW_END = "CASHFLOW_END";
	private static final String COLUMN_END_OF_DAY = "END_OF_DAY";
	public static final String TAG = "ServiceHelper";

	/**
	 * generate reads by index 0 to 7, so this order must stay in step with it.
	 */
	private static String[] COLUMNS = new String[]{COLUMN_ID, COLUMN_DATE, COLUMN_NUMBER, COLUMN_DATE_OPEN, COLUMN_OPENED, COLUMN_CASHFLOW_BEGIN, COLUMN_CASHFLOW_END, COLUMN_END_OF_DAY };
    public static final String TABLE = "services";
	private SQLiteDatabase myDataBase;



	/**
	 * initialize runs on every construction, so the table creation below is attempted each time.
	 */
	ServiceHelper(_MainDatabaseHelper h) {
		myDataBase = h.myDataBase;
        initialize();
	}

    private void initialize() {
		try {
			// The statement has no IF NOT EXISTS, so once the table exists it throws SQLException,
			// which is only logged and leaves the existing table and data as they are.
			myDataBase.execSQL("CREATE TABLE " + TABLE + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_OPENED + " INTEGER, "
				+ COLUMN_DATE_OPEN + " TEXT, "
				+ COLUMN_DATE + " TEXT, "
				+ COLUMN_NUMBER + " INTEGER, "
				+ COLUMN_END_OF_DAY + " INTEGER, "
				+ COLUMN_CASHFLOW_BEGIN + " REAL, "
				+ COLUMN_CASHFLOW_END + " REAL)");
		} catch (SQLException e) {
			Log.e("_MainDatabaseHelper", "SQLException", e);
		}
    }

	/**
	 * check if there an open service
	 * @return service, otherwise null
	 */
	public Service current(){
		// SQLite has no LIMIT parameter in this query call, so LIMIT 1 is appended to the ORDER BY
		// text. If several rows are open, the one whose DATE_OPEN sorts highest as text wins.
		Cursor c = myDataBase.query(
				TABLE,
			COLUMNS, COLUMN_OPENED + " = 1 ",
			null,
			null,
			null,
			COLUMN_DATE_OPEN + " DESC LIMIT 1");
		Service s = null;
		if(c.moveToFirst()){
			s = generate(c);
		}
		c.close();
		return s;
	}

	/**
	 * Get last Service from a day
	 * @param day null or day wanted
	 * @return service or null
	 */
	public Service last (String day){

		String[] params = null;
		String column = null;
		String order_by = COLUMN_DATE_OPEN + " DESC LIMIT 1";

		// With a day, the newest service is the highest NUMBER within that DATE. Without one, it
		// is the highest DATE_OPEN over all rows.
		if(day != null){
			order_by = COLUMN_NUMBER + " DESC LIMIT 1";
			params = new String[]{day};
			column = COLUMN_DATE + " = ? ";
		}

		Cursor c = myDataBase.query(
				TABLE,
			COLUMNS,
			column,
			params,
			null,
			null,
			order_by
		);
		Service s = null;
		if(c.moveToFirst()){
			s =  generate(c);
		}
		c.close();
		return s;
	}

	/**
	 * Generate Service
	 * @param c cursor
	 * @return Service
	 */
	private Service generate(Cursor c) {
		// Integer flags become true only when they equal 1, so any other stored value reads as
		// false.
		Service s = new Service(
				c.getLong(0),
				c.getString(1),
				c.getInt(2), // NUMBER
				c.getString(3),
				(c.getInt(4)  == 1),
				c.getDouble(5),
				c.getDouble(6),
				(c.getInt(7) == 1));
		return s;
	}

	/**
	 *
	 * @param s Service
	 * @return String[] {startDate, endDate} or null if it's not
	 */
	public String[] isFirstOfNewExercice (Service s){


		// Without configured informations there is no close day or month, so no boundary can be
		// computed.
		if(MyApplication.INFORMATIONS == null)
			return null;

		int closeDay = MyApplication.INFORMATIONS.getCloseDay();
		int closeMonth = MyApplication.INFORMATIONS.getCloseMonth();

		Service lastService = last(null);
		if(lastService != null){

			int closeYear = s.getCalendar().get(Calendar.YEAR);
			Log.e(TAG, "closeYear 1 "+closeYear);
			// Example: close on day 30 of month 6 and a service on day 15 of month 3 of year Y.
			// Month 3 is before 6, so closeYear becomes Y-1, giving Max (Y-1)-06-30 and Min
			// (Y-2)-06-30.
			if(
				(s.getCalendar().get(Calendar.MONTH) + 1 == closeMonth && s.getCalendar().get(Calendar.DAY_OF_MONTH) < closeDay)
				|| s.getCalendar().get(Calendar.MONTH)+1 < closeMonth){
				closeYear--;
				Log.e(TAG, "closeYear 2 " + closeYear);
			}
			String closeDateTextMax = closeYear + "-"  + (closeMonth < 10 ? "0": "") + closeMonth + "-" + (closeDay < 10 ? "0": "") + closeDay;
			String closeDateTextMin = (closeYear-1) + "-"  + (closeMonth < 10 ? "0": "") + closeMonth + "-" + (closeDay < 10 ? "0": "") + closeDay;

			Log.e(TAG, "closeDateTextMax" + closeDateTextMax);
			Log.e(TAG, "closeDateTextMin" + closeDateTextMin);
			Log.e(TAG, "lastService" + lastService.getDate());

			Log.e(TAG, "newService" + s.getDate());

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date closeDate = sdf.parse(closeDateTextMax);
				// A new exercise starts when the close date is on or after the last service and
				// strictly before the new one, meaning the close date was crossed between them.
				if((closeDate.equals(lastService.getCalendar().getTime()) || closeDate.after(lastService.getCalendar().getTime())) && closeDate.before(s.getCalendar().getTime())){
					Log.e(TAG, "NEW EXERCICE");
					return new String[]{closeDateTextMin, closeDateTextMax};
				}
			} catch (ParseException e) {
			}
		}
		return null;
	}

	public String isFirstOfMonth(Service s){
		Service lastService = last(null);
		if(lastService != null){
			// Calendar.MONTH is zero-based, hence +1. The yyyy-MM strings include the year, so the
			// same month in different years still counts as a change, and the previous month's
			// text is returned.
			int actualMonth = (s.getCalendar().get(Calendar.MONTH) + 1);
			int lastMonth = (lastService.getCalendar().get(Calendar.MONTH) + 1);
			String actualDateText = s.getCalendar().get(Calendar.YEAR) + "-" + (actualMonth < 10 ? "0"+actualMonth : actualMonth);
			String lastDateText = lastService.getCalendar().get(Calendar.YEAR) + "-" + (lastMonth < 10 ? "0"+lastMonth : lastMonth);

			if(!actualDateText.equals(lastDateText)){
				return lastDateText;
			}
		}
		return null;
	}

	/**
	 *
	 * @param	ID			Service ID
	 * @return	Service		the service, or null
	 */
	public Service get(long ID){
		Cursor cursService = myDataBase.query(
			TABLE, COLUMNS,
				COLUMN_ID + " = ? ",
				new String[]{String.valueOf(ID)},
				null,
				null,
				null
		);
		Service s =null;
		if(cursService.moveToFirst()){
			s = generate(cursService);
		}
		cursService.close();
		return s;
	}


	/**
	 * Works as an upsert keyed on DATE and NUMBER. It returns the existing id after an update, or
	 * the new row id from insert, which is -1 if the insert fails.
	 */
	public long insert(Service s) {

		ContentValues values = new ContentValues();

		String[] args = new String[]{s.getDate(), String.valueOf(s.getNumber())};

		values.put(COLUMN_NUMBER, s.getNumber());
		values.put(COLUMN_DATE, s.getDate());

		values.put(COLUMN_DATE_OPEN, s.getDateOpened());
		values.put(COLUMN_OPENED, (s.isOpened() ? 1 : 0));
		values.put(COLUMN_CASHFLOW_BEGIN, s.getCashFlowBegin());
		values.put(COLUMN_CASHFLOW_END, s.getCashFlowEnd());
		values.put(COLUMN_END_OF_DAY, (s.isEndOfDay() ? 1 : 0));
        long id = -1;
		Cursor cursServiceId = myDataBase.query(TABLE, new String[]{COLUMN_ID},
				COLUMN_DATE + " = ? AND " + COLUMN_NUMBER + " = ?",
				args,
				null,
				null,
				null);
		if(cursServiceId.getCount() > 0){
			cursServiceId.moveToFirst();
			id = cursServiceId.getLong(0);
		}
		cursServiceId.close();
		// AUTOINCREMENT ids start at 1, so any found row passes this test. When duplicates exist,
		// only the first matched row is updated.
		if(id > 0){
			myDataBase.update(TABLE, values,  COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
			return id;
		}
		else{
			return myDataBase.insert(TABLE, null, values);
		}
	}
}
