package mm.purchasesdk.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.auth.AuthFileUtil;
import mm.purchasesdk.copyright.CopyrightLoader;
import mm.purchasesdk.payment.PaymentListener;
import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;

public class LicenseDao implements LicenseRepository {
	
	private static final String TAG = LicenseDao.class.getSimpleName();
	
	/**
	 * Both fields are reassigned by open or openDatabase and are valid only between that call and
	 * close.
	 */
	protected LicenseDatabaseHelper dbHelper;
	protected SQLiteDatabase database;

	protected void open()
	{
		dbHelper = new LicenseDatabaseHelper(AppInfo.getContext());
		database = dbHelper.getWritableDatabase();
	}
	
	protected void openDatabase(Context context)
	{
		dbHelper = new LicenseDatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	protected void close()
	{
		dbHelper.close();
	}

	@Override
	public String getCopyright() {
		open();
		Cursor cursor = database.query("copyright", new String[]{"content"}, "appid=? and imsi=?", new String[] {AppInfo.getAppId(),AppInfo.getImsi()}, null, null, null);
		//返回Cursor指向数据集中的第一条记录
		cursor.moveToFirst();
		// No matching row yields null; if several rows match, only the first is read.
		if (cursor.getCount() == 0) {
			cursor.close();
			close();
			return null;
		}
		String scontent = cursor.getString(cursor.getColumnIndex("content"));
		cursor.close();
		close();
		return scontent;
	}
	
	public String queryOrderId(PaymentListener paymentListener)
	{
		// Each lookup opens and closes the database separately, and both read the row for the same
		// appid, paycode and imsi.
		String content = getAuthValue("content");
		String oid = getAuthValue("orderId");
		Logger2.debug(TAG, "content =" + content + " orderID=" + oid);
		// 104 means the stored authorization is valid
		if ((content != null) && (AuthFileUtil.verify(content, CopyrightLoader.getCopyright().copyrightInfo.authKey, 
				oid) == 104)) return oid;
		
		return null;
	}

	public void saveAuth(String appId, String payCode, String content, long notBefore, long notAfter, String oid, String imsi) {
		ContentValues cv = new ContentValues();
		cv.put("imsi", imsi);
		cv.put("appid", appId);
		cv.put("paycode", payCode);
		cv.put("notBefore", notBefore);
		cv.put("notAfter", notAfter);
		cv.put("orderId", oid);
		cv.put("content", content);
		//如果本地已经存在相同imsi,appid和paycode组合的计费鉴权信息，则进行更新
		open();
		// Deleting before inserting means repeated saves for one imsi, appid and paycode replace
		// the row rather than add another.
		database.delete("auth", "appID = ? and paycode = ? and imsi = ?", new String[] {appId,payCode,imsi});
		database.insert("auth", null, cv);
		close();
	}
	
	public void deleteAuth(String appid, String paycode, String imsi) {
		open();
		database.delete("auth", "appID = ? and paycode = ? and imsi = ?", new String[] {appid,paycode,imsi});
		close();
	}
	
	public String getAuthValue(String key)
	{
		open();
		// A row is returned only while its notAfter, in epoch milliseconds, is later than now. For
		// example, a row with notAfter 1000 is skipped once the clock reads 1000 or more.
		// notBefore is not checked here.
		String now = String.valueOf(Calendar.getInstance().getTimeInMillis());
		Cursor cursor = database.query("auth", new String[]{key}, "appid=? and paycode=? and imsi=? and notAfter>?", new String[] {AppInfo.getAppId(), AppInfo.getPaycode(), AppInfo.getImsi(),now}, null, null, null);
		//返回Cursor指向数据集中的第一条记录
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			close();
			return null;
		}
		String svalue = cursor.getString(cursor.getColumnIndex(key));
		cursor.close();
		close();
		return svalue;
	}

	public void saveCopyright(String appid, String content, String imsi) {
		ContentValues cv = new ContentValues();
		cv.put("imsi", imsi);
		cv.put("appid", appid);
		cv.put("content", content);
		//如果本地已经存在相同imsi和appid的协议类容，则进行更新
		open();
		database.delete("copyright", "appID = ? and imsi = ?", new String[] {appid,imsi});
		database.insert("copyright", null, cv);
		close();
	}

	public void clearAuth(Context context) {
		// Uses the caller's context instead of AppInfo's, and removes every auth row for all apps
		// and users.
		openDatabase(context);
		database.execSQL("delete from auth");
		close();
	}

	@Override
	public boolean verifyAuth(PaymentRequest paymentRequest,
			PaymentListener paymentListener) {
		String content = getAuthValue("content");
		String oid = getAuthValue("orderId");
		if (content != null)
		{
			int code = AuthFileUtil.verify(content, CopyrightLoader.getCopyright().copyrightInfo.authKey, oid);
			// The verify result is recorded as the purchase status code whether or not it equals
			// 104.
			PurchaseCode.setStatusCode(code);

			if (code == 104) {
				// On success the stored order id is handed to the listener before returning true.
				paymentListener.setOrderId( oid);
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAuthInfo(PaymentRequest paymentRequest,
			PaymentListener paymentListener) {
		return null;
	}

}
