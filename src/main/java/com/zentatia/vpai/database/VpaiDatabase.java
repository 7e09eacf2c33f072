/*
 * Keeps device records in one SQLite table, deviceinfo, behind a lazily created shared instance
 * that wraps the nested SQLiteOpenHelper. Each public method gets a handle from the helper, runs
 * one insert, query, delete or update, and closes the handle before returning, so no handle is
 * held between calls. Lookups copy all ten columns of a row into a DeviceInfo, and most updates
 * pick rows by mac, while the upgrade update picks them by module and version. Exceptions raised
 * inside each try block become false, null or a shorter list rather than propagating. The schema
 * version is the app's versionCode, and the upgrade hook leaves the table as it is.
 */
package com.zentatia.vpai.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentatia.vpai.update.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class VpaiDatabase {
	private static final String TAG = "Vpai_Database";
	private static final String DB_NAME = "720vpai.db";
	/**
	 * Created on the first getInstance call and reused after that; the public constructor can
	 * still build separate instances, each with its own helper.
	 */
	private static VpaiDatabase mInstance = null; 
	private SQLOpenHelper mSQLOpenHelper;

	/**
	 * Synchronized so two threads calling at once cannot both see null and build two instances;
	 * the helper is built from the first caller's Context, and contexts passed on later calls are
	 * not used.
	 */
	public static synchronized VpaiDatabase getInstance(Context context){
		if (mInstance == null){
			mInstance = new VpaiDatabase(context);
		}
		return mInstance;
	}
	
	public VpaiDatabase(Context context){
		// Building the helper does not open the file; the database is created or opened on the
		// first getWritableDatabase or getReadableDatabase call, which is when onCreate runs for a
		// new file.
		mSQLOpenHelper = new SQLOpenHelper(context);
	}

	/**
	 * Always adds a new row: the table has no key or unique constraint, so inserting the same mac
	 * twice leaves two rows, and the single-row lookups below then return whichever row the query
	 * yields first.
	 */
	public boolean insertDeviceinfo(DeviceInfo deviceInfo) {
		boolean bResult = true;
		SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
		db.beginTransaction(); 
		
		try {
			ContentValues values = new ContentValues();
			values.put("mac",			deviceInfo.mac);
			values.put("deviceid",		deviceInfo.deviceid);
			values.put("version",		deviceInfo.version);
			values.put("newversion",	deviceInfo.newversion);
			values.put("product",		deviceInfo.product);
			values.put("manufactory", 	deviceInfo.manufactory);
			values.put("module", 		deviceInfo.module);
			values.put("newdeviceid", 	deviceInfo.newdeviceid);
			values.put("isupdate", 		deviceInfo.isupdate);
			values.put("changelog", 	deviceInfo.changelog);
			
			db.insert("deviceinfo", null, values);
			// Marks the transaction to be committed; if put or insert throws first, this is
			// skipped and endTransaction rolls the insert back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			bResult = false;
		}finally {	
			db.endTransaction();
		}
		
		// Closing here means the next method call reopens the database through the helper.
		db.close();
		return bResult;	
	}
	
	
	/**
	 * Returns one DeviceInfo per row in query order; with no rows the list is empty, and if
	 * mapping throws partway, rows already added stay in the returned list.
	 */
	public List<DeviceInfo> getAllDeviceinfo()
	{
		List<DeviceInfo> list = new ArrayList<DeviceInfo>();
		SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();
		
	    try{ 	
	    	Cursor cursor = db.rawQuery("select * from deviceinfo ", null);
	    	// A new cursor sits before the first row, so the first moveToNext moves onto row one
	    	// and the loop stops after the last row.
	    	while (cursor.moveToNext()) {
	    		DeviceInfo deviceinfo = new DeviceInfo();

	    		deviceinfo.mac			 = cursor.getString(cursor.getColumnIndex("mac"));
	    		deviceinfo.deviceid 	 = cursor.getString(cursor.getColumnIndex("deviceid"));
	    		deviceinfo.version 		 = cursor.getInt(cursor.getColumnIndex("version"));
	    		deviceinfo.newversion 	 = cursor.getInt(cursor.getColumnIndex("newversion"));
	    		deviceinfo.product 		 = cursor.getString(cursor.getColumnIndex("product"));
	    		deviceinfo.manufactory 	 = cursor.getString(cursor.getColumnIndex("manufactory"));
	    		deviceinfo.module 		 = cursor.getString(cursor.getColumnIndex("module"));
	    		deviceinfo.newdeviceid = cursor.getString(cursor.getColumnIndex("newdeviceid"));
	    		deviceinfo.isupdate    = cursor.getInt(cursor.getColumnIndex("isupdate"));
	    		deviceinfo.changelog 	 = cursor.getString(cursor.getColumnIndex("changelog"));
	    	
	    		list.add(deviceinfo);
	    	}
	    	cursor.close();
	    }catch (Exception e) {
	    }
	    
	    db.close();
		return list;
	}
	

	/**
	 * Removes every row, since the DELETE has no WHERE clause; it returns true on an empty table
	 * too, because only an exception sets false.
	 */
	public boolean deleteAllDeviceinfo()
	{
		boolean bResult = true;
		SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
		// The delete is committed only if setTransactionSuccessful is reached; otherwise
		// endTransaction rolls it back.
		db.beginTransaction(); 
		
		try {
		    db.execSQL("DELETE FROM deviceinfo");
		    db.setTransactionSuccessful();
		} catch (Exception e) {
			bResult = false;
		}finally {	
			db.endTransaction();
		}
		
		db.close();
		
		return bResult;
	}

	/**
	 * An empty id returns null without opening the database; deviceid must not be null, because
	 * isEmpty on null throws before the query.
	 */
	public DeviceInfo getDeviceinfoFromDeviceid(String deviceid)
	{
		DeviceInfo deviceinfo = null;
		
		if(deviceid.isEmpty()){
			return null;
		}
		
		
		SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();

	    try{ 	
	    	// The id is bound to the ? placeholder rather than joined into the SQL text, so quotes
	    	// in it cannot alter the statement.
	    	Cursor cursor = db.rawQuery("select * from deviceinfo where deviceid=?", new String[] {deviceid});
	    	// Only the first matching row is read; further rows with the same deviceid are
	    	// ignored, and with no match the method returns null.
	    	if (cursor.moveToNext() && cursor.getCount() > 0) {
	    		deviceinfo = new DeviceInfo();
	    		
	    		deviceinfo.mac			 = cursor.getString(cursor.getColumnIndex("mac"));
	    		deviceinfo.deviceid 	 = cursor.getString(cursor.getColumnIndex("deviceid"));
	    		deviceinfo.version 		 = cursor.getInt(cursor.getColumnIndex("version"));
	    		deviceinfo.newversion 	 = cursor.getInt(cursor.getColumnIndex("newversion"));
	    		deviceinfo.product 		 = cursor.getString(cursor.getColumnIndex("product"));
	    		deviceinfo.manufactory 	 = cursor.getString(cursor.getColumnIndex("manufactory"));
	    		deviceinfo.module 		 = cursor.getString(cursor.getColumnIndex("module"));
	    		deviceinfo.newdeviceid 	 = cursor.getString(cursor.getColumnIndex("newdeviceid"));
	    		deviceinfo.isupdate    	 = cursor.getInt(cursor.getColumnIndex("isupdate"));
	    		deviceinfo.changelog 	 = cursor.getString(cursor.getColumnIndex("changelog"));
	    	}
	    	cursor.close();
	    }catch (Exception e) {
	    	
	    }
	    
	    db.close();
		return deviceinfo;
	}
	

	/**
	 * Same flow as the deviceid lookup, keyed on mac; an empty mac returns null and mac must not
	 * be null.
	 */
	public DeviceInfo getDeviceinfoFromMac(String mac)
	{
		DeviceInfo deviceinfo = null;
		
		if(mac.isEmpty()){
			return null;
		}
		
		SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();

	    try{ 	
	    	Cursor cursor = db.rawQuery("select * from deviceinfo where mac=?", new String[] {mac});
	    	if (cursor.moveToNext() && cursor.getCount() > 0) {
	    		deviceinfo = new DeviceInfo();
	    			    	
	    		deviceinfo.mac			 = cursor.getString(cursor.getColumnIndex("mac"));
	    		deviceinfo.deviceid 	 = cursor.getString(cursor.getColumnIndex("deviceid"));
	    		deviceinfo.version 		 = cursor.getInt(cursor.getColumnIndex("version"));
	    		deviceinfo.newversion 	 = cursor.getInt(cursor.getColumnIndex("newversion"));
	    		deviceinfo.product 		 = cursor.getString(cursor.getColumnIndex("product"));
	    		deviceinfo.manufactory 	 = cursor.getString(cursor.getColumnIndex("manufactory"));
	    		deviceinfo.module 		 = cursor.getString(cursor.getColumnIndex("module"));
	    		deviceinfo.newdeviceid = cursor.getString(cursor.getColumnIndex("newdeviceid"));
	    		deviceinfo.isupdate    = cursor.getInt(cursor.getColumnIndex("isupdate"));
	    		deviceinfo.changelog 	 = cursor.getString(cursor.getColumnIndex("changelog"));
	    	}
	    	cursor.close();
	    }catch (Exception e) {
	    }
	    
	    db.close();
		return deviceinfo;
	}
	
	/**
	 * Only deviceid is checked for empty, so an empty mac still runs the query and matches only
	 * rows whose mac is the empty string.
	 */
	public DeviceInfo getDeviceinfoFromMacDeviceid(String mac, String deviceid)
	{
		DeviceInfo deviceinfo = null;
		
		if(deviceid.isEmpty()){
			return null;
		}
		
		SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();
	    
		try{ 	
	    	Cursor cursor = db.rawQuery("select * from deviceinfo where mac=? and deviceid=?", new String[] {mac, deviceid});
	    	if (cursor.moveToNext() && cursor.getCount() > 0) {
	    		deviceinfo = new DeviceInfo();
	    			    	
	    		deviceinfo.mac			 = cursor.getString(cursor.getColumnIndex("mac"));
	    		deviceinfo.deviceid 	 = cursor.getString(cursor.getColumnIndex("deviceid"));
	    		deviceinfo.version 		 = cursor.getInt(cursor.getColumnIndex("version"));
	    		deviceinfo.newversion 	 = cursor.getInt(cursor.getColumnIndex("newversion"));
	    		deviceinfo.product 		 = cursor.getString(cursor.getColumnIndex("product"));
	    		deviceinfo.manufactory 	 = cursor.getString(cursor.getColumnIndex("manufactory"));
	    		deviceinfo.module 		 = cursor.getString(cursor.getColumnIndex("module"));
	    		deviceinfo.newdeviceid = cursor.getString(cursor.getColumnIndex("newdeviceid"));
	    		deviceinfo.isupdate    = cursor.getInt(cursor.getColumnIndex("isupdate"));
	    		deviceinfo.changelog 	 = cursor.getString(cursor.getColumnIndex("changelog"));
	    	}
	    	cursor.close();
	    }catch (Exception e) {
	    }
	    
	    db.close();
		return deviceinfo;
	}
	
	/**
	 * Returns the first row whose module equals the argument, or null when none matches or the
	 * module is empty.
	 */
	public DeviceInfo getDeviceinfoFromModule(String module)
	{
		DeviceInfo deviceinfo = null;
		
		if(module.isEmpty()){
			return null;
		}
		
		SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();

	    try{ 	
	    	Cursor cursor = db.rawQuery("select * from deviceinfo where module=?", new String[] {module});
	    	if (cursor.moveToNext() && cursor.getCount() > 0) {
	    		deviceinfo = new DeviceInfo();
	    			    	
	    		deviceinfo.mac			 = cursor.getString(cursor.getColumnIndex("mac"));
	    		deviceinfo.deviceid 	 = cursor.getString(cursor.getColumnIndex("deviceid"));
	    		deviceinfo.version 		 = cursor.getInt(cursor.getColumnIndex("version"));
	    		deviceinfo.newversion 	 = cursor.getInt(cursor.getColumnIndex("newversion"));
	    		deviceinfo.product 		 = cursor.getString(cursor.getColumnIndex("product"));
	    		deviceinfo.manufactory 	 = cursor.getString(cursor.getColumnIndex("manufactory"));
	    		deviceinfo.module 		 = cursor.getString(cursor.getColumnIndex("module"));
	    		deviceinfo.newdeviceid = cursor.getString(cursor.getColumnIndex("newdeviceid"));
	    		deviceinfo.isupdate    = cursor.getInt(cursor.getColumnIndex("isupdate"));
	    		deviceinfo.changelog 	 = cursor.getString(cursor.getColumnIndex("changelog"));
	    	}
	    	cursor.close();
	    }catch (Exception e) {
	    	
	    }
	    
	    db.close();
		return deviceinfo;
	}
	
	/**
	 * Changes newdeviceid, deviceid and version on every row with this mac and returns true when
	 * at least one row changed; for example, two rows sharing the mac give effectrow 2 and true,
	 * and an unknown mac gives 0 and false.
	 */
	public boolean updateDeviceId(DeviceInfo deviceInfo)
	{
		boolean bResult = false;
		int effectrow = 0;
		
		SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("newdeviceid",	deviceInfo.newdeviceid);
		values.put("deviceid",		deviceInfo.deviceid);
		values.put("version",		deviceInfo.version);
		try {		
			effectrow = db.update("deviceinfo", values, "mac=?", new String[] {deviceInfo.mac});
		}catch (Exception e){
			
		}
		
		db.close();	
		if (effectrow > 0){
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Writes only isupdate, version and newversion for the rows with this mac; the other columns
	 * keep their stored values.
	 */
	public boolean updateDBIsUpdate(DeviceInfo deviceInfo){
		boolean bResult = false;
		int effectrow = 0;
		
		SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isupdate", deviceInfo.isupdate);
		values.put("version",	deviceInfo.version);
		values.put("newversion",	deviceInfo.newversion);
		try {		
			effectrow = db.update("deviceinfo", values, "mac=?", new String[] {deviceInfo.mac});
		}catch (Exception e){
			
		}
		
		db.close();	
		if (effectrow > 0){
			bResult = true;
		}
		return bResult;
		
	}
	
	/**
	 * Writes only version and newversion for the rows with this mac, leaving isupdate and
	 * changelog untouched.
	 */
	public boolean updateDBVersion(DeviceInfo deviceInfo){
		boolean bResult = false;
		int effectrow = 0;
		
		SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("version",	deviceInfo.version);
		values.put("newversion",	deviceInfo.newversion);
		try {		
			effectrow = db.update("deviceinfo", values, "mac=?", new String[] {deviceInfo.mac});
		}catch (Exception e){
			
		}
		
		db.close();	
		if (effectrow > 0){
			bResult = true;
		}
		return bResult;
		
	}

	/**
	 * Overwrites every column except mac, which is the match key, so this replaces the whole
	 * stored record for that mac.
	 */
	public boolean updateDeviceDB(DeviceInfo deviceInfo)
	{
		boolean bResult = false;
		int effectrow = 0;
		
		SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("deviceid",		deviceInfo.deviceid);
		values.put("version",		deviceInfo.version);
		values.put("newversion",	deviceInfo.newversion);
		values.put("product",		deviceInfo.product);
		values.put("manufactory", 	deviceInfo.manufactory);
		values.put("module", 		deviceInfo.module);
		values.put("newdeviceid", 	deviceInfo.newdeviceid);
		values.put("isupdate", 		deviceInfo.isupdate);
		values.put("changelog", 	deviceInfo.changelog);
		try {		
			effectrow = db.update("deviceinfo", values, "mac=?", new String[] {deviceInfo.mac});
		}catch (Exception e){
			
		}
		
		db.close();	
		if (effectrow > 0){
			bResult = true;
		}
		return bResult;
	}
	
	
	/**
	 * Updates every row that matches, not just one; version picks the rows to change and is never
	 * itself written.
	 */
	public boolean updateDeviceUpgrade(String module, String changelog, int version, int newversion, int isupdate){
		boolean bResult = false;
		int effectrow = 0;
		
		SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("newversion",	newversion);
		values.put("isupdate",		isupdate);
		values.put("changelog",		changelog);
		try {		
			// For module "A" and version 3 the arguments are {"0", "A", "3"}; SQLite compares the
			// text "3" as a number against the INTEGER column, so a row with version 3 and
			// deviceid "X1" is updated, while rows whose deviceid is "0" or NULL are skipped,
			// because NULL != '0' is not true in SQL.
			effectrow = db.update("deviceinfo", values, "deviceid!=? AND module=? AND version=?", 
										new String[] {"0", module, String.valueOf(version)});
		}catch (Exception e){
			
		}
		
		db.close();	
		if (effectrow > 0){
			bResult = true;
		}
		return bResult;
	}
	

	

/**
 * Creates the deviceinfo table and reports the database version that SQLiteOpenHelper checks when
 * the database is opened.
 */
public static final class SQLOpenHelper extends SQLiteOpenHelper {
	 
	public SQLOpenHelper(Context context) {
        // The database version follows the app's versionCode, so a higher versionCode makes the
        // helper call onUpgrade on the next open, and a lower one reaches the default onDowngrade,
        // which throws.
        super(context, DB_NAME, null, getDatabaseVersion(context));
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    	// The table has no primary key, no NOT NULL and no unique constraints, so every column may
    	// be NULL and rows may repeat.
    	String sql = "";
    	
    	//创建本地设备信息数据表 
    	sql = "CREATE TABLE IF NOT EXISTS deviceinfo (" +
       			"mac          TEXT," +
       			"deviceid     TEXT," +
       			"version      INTEGER," +
       			"newversion   INTEGER," +
       			"isupdate     INTEGER," +
       			"product      TEXT," +
       			"manufactory  TEXT," +
       			"module       TEXT," +
       			"newdeviceid  TEXT," +
       			"changelog    TEXT" +
       			");";
    	// IF NOT EXISTS keeps this from failing when the table is already present.
    	db.execSQL(sql);	
    }


    /**
     * Runs after each versionCode increase and changes nothing, so existing rows and columns carry
     * over; onCreate does not rerun on an existing file, so any change to the columns would have
     * to be made here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Gets the application version number from the PackageManager.
     * @return the application version number.
     */
    public static int getDatabaseVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package name should always resolve; if it does not, building the
            // helper fails with this unchecked exception.
            throw new RuntimeException("couldn't get version code for " + context);
        }
    }
}


}
