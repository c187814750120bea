package mm.purchasesdk.license;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mm.purchasesdk.util.Logger2;

public class LicenseDatabaseHelper extends SQLiteOpenHelper {

	public LicenseDatabaseHelper(Context context) {
		// Raising this version number runs onUpgrade, which drops both tables.
		super(context, "license_data.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table copyright (_id integer primary key autoincrement, appid text not null, imsi text not null, content text not null)");
		// notAfter cannot be null because lookups keep only rows whose notAfter is later than the
		// current time in milliseconds.
		db.execSQL("create table auth (_id integer primary key autoincrement, appid text not null, paycode text not null, imsi text not null, notBefore INTEGER, notAfter INTEGER not null, orderId text,content text not null)");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger2.warn("DatabaseHelper", "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS copyright");
		db.execSQL("DROP TABLE IF EXISTS auth");
		onCreate(db);
	}

}
