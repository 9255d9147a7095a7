/*
 * Base SQLiteOpenHelper bound to the global application context that, on first creation, runs the
 * create SQL of every table from DB.getIBSTableInfos in one transaction, so all tables are made or
 * none; upgrades leave the database untouched.
 */
package ua.quarara.common;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DBHelper extends SQLiteOpenHelper
{
	
	public DBHelper(String dbName, int dbVersion)
	{
	    super(IBSApplication.getGlobalAppContext(), dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.beginTransaction();
		try
		{
			Resources resources = IBSApplication.getGlobalResources();
			for (DB.IBSTableInfo ti : DB.getIBSTableInfos())
				DB.execSQLBatch(db, ti.getCreateSQL(resources));
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

}
