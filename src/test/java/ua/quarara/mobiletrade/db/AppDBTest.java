/*
 * Robolectric tests of the app's SQLite schema and numbering: a fresh database must be at version
 * 8 and hold every synced field that DB describes, a version-1 file must upgrade to exactly the
 * fresh schema while keeping its rows, and new order and cash numbers must follow the device
 * number and the highest number in use. The helpers columns and schema turn sqlite's own catalogue
 * into strings, so two databases can be compared with one assertEquals.
 */
package ua.quarara.mobiletrade.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.quarara.common.DB;
import ua.quarara.mobiletrade.App;

@RunWith(RobolectricTestRunner.class)
public class AppDBTest
{
	@After
	public void tearDown()
	{
		App.finalizeGlobals();
	}

	private static List<String> columns(SQLiteDatabase db, String table)
	{
		List<String> cols = new ArrayList<String>();
		// Columns of table_info are cid, name, type, notnull, dflt_value, pk; name, type, default
		// and primary-key flag are kept, so a changed default or key also shows as a difference.
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext())
			cols.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(4) + " " + c.getInt(5));
		c.close();
		return cols;
	}

	/** Every table and index with its columns (tables) or text (indexes). */
	private static Map<String, String> schema(SQLiteDatabase db)
	{
		Map<String, String> schema = new HashMap<String, String>();
		// sqlite's internal tables and android_metadata, which Android adds to the files it opens,
		// are left out, as they are not part of the app's schema.
		Cursor c = db.rawQuery("select type, name, sql from sqlite_master where name not like 'sqlite%' and name <> 'android_metadata'", null);
		while (c.moveToNext())
			schema.put(c.getString(1), c.getString(0).equals("table") ? columns(db, c.getString(1)).toString() : c.getString(2).toLowerCase());
		c.close();
		return schema;
	}

	private static List<String> names(List<String> cols)
	{
		List<String> names = new ArrayList<String>();
		for (String col : cols)
			names.add(col.split(" ")[0]);
		return names;
	}

	@Test
	public void freshDatabaseHasEveryDescribedTable()
	{
		SQLiteDatabase db = AppDB.getInstance().getDB();
		assertEquals(8, db.getVersion());
		for (DB.IBSTableInfo ti : DB.getIBSTableInfos())
		{
			List<String> cols = names(columns(db, ti.tableName));
			// a field with no remote name is not synced
			for (DB.IBSFieldInfo f : ti.fields)
				assertTrue(ti.tableName + "." + f.fieldName, f.remoteFieldName.isEmpty() || cols.contains(f.fieldName));
		}
		// SyncDataTask copies docOrder_tmp into docOrder by column position
		List<String> order = names(columns(db, "docOrder"));
		// The two tables must list the same column names in the same order, and in the order of
		// TABLE_INFO_docOrder's fields.
		assertEquals(order, names(columns(db, "docOrder_tmp")));
		assertEquals(AppDB.TABLE_INFO_docOrder.fieldCount, order.size());
		for (int i = 0; i < order.size(); i++)
			assertEquals(AppDB.TABLE_INFO_docOrder.fields[i].fieldName, order.get(i));
	}

	@Test
	public void upgradeFromVersion1EndsLikeFreshDatabase()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// The test writes the file that AppDB.getInstance then opens, so the open below finds a
		// version-1 database and has to upgrade it.
		File file = ctx.getDatabasePath("IBSMobileData.db");
		file.getParentFile().mkdirs();
		// version 1: the current schema without what steps 2..8 add
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The current schema minus what later versions add, which is the starting point the
		// upgrade steps expect.
		new AppDBHelper().onCreate(v1);
		for (String sql : new String[] { "drop table docCashRec", "drop table docCashExp", "alter table docOrder drop column TPaySum_wt",
				"alter table docOrder_tmp drop column TPaySum_wt", "alter table refEmps drop column CanChangeDocConds",
				"alter table refGlobalParams drop column LastOrderDocNo", "alter table refGlobalParams drop column LastPayDocNo",
				"alter table refGlobalParams drop column MaxPayDelay",
				"insert into refEmps values (5, 12, 'Ivanov', 1, '4321', 1, 0, 1)",
				"insert into refGlobalParams values (1, 7, 1, 2, 3, 4, 5, 6, null, null)",
				"insert into docOrder (OrderNo, ManagerID, TSum_wt) values ('007000001', 5, 120.5)" })
			v1.execSQL(sql);
		// Version 1 makes the open below run every upgrade step from 1 to 8.
		v1.setVersion(1);
		v1.close();

		SQLiteDatabase upgraded = AppDB.getInstance().getDB();
		assertEquals(8, upgraded.getVersion());
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		new AppDBHelper().onCreate(fresh);
		assertEquals(schema(fresh), schema(upgraded));

		// rows are carried over column by column
		HashMap<String, Object> emp = AppDB.getInstance().getTableRow("select * from refEmps", null);
		assertEquals("4321", emp.get("PINCode"));
		assertEquals(1L, emp.get("PasswordChanged"));
		// Columns added by the upgrade take their default on old rows: 0 for CanChangeDocConds and
		// MaxPayDelay, 0.0 for TPaySum_wt.
		assertEquals(0L, emp.get("CanChangeDocConds"));
		HashMap<String, Object> order = AppDB.getInstance().getTableRow("select * from docOrder", null);
		assertEquals(120.5, (Double) order.get("TSum_wt"), 0);
		assertEquals(0.0, (Double) order.get("TPaySum_wt"), 0);
		assertEquals(0L, AppDB.getInstance().getTableRow("select * from refGlobalParams", null).get("MaxPayDelay"));
	}

	@Test
	public void newNumbersFollowTheDeviceNumberAndTheLastOneInUse()
	{
		AppDB db = AppDB.getInstance();
		db.execSQL("insert into refGlobalParams (_id, DeviceOrdNo, DefaultPriceListID, DefaultPLAccNodeID) values (1, 7, 3, 1)");
		// Device number 7 padded to three digits, then a six-digit sequence: with no orders the
		// first is 007000001.
		assertEquals("007000001", db.genNewOrderNo());
		db.execSQL("insert into docOrder (OrderNo) values ('007000041'), ('008000099')");
		// The highest number in use with this device's prefix is 41, so the next is 42; 008000099
		// belongs to device 8 and is ignored.
		assertEquals("007000042", db.genNewOrderNo());
		db.execSQL("update refGlobalParams set LastOrderDocNo = 50, LastPayDocNo = 3");
		// LastOrderDocNo 50 beats the 41 in use, giving 51; cash receipts use LastPayDocNo, 3,
		// giving 007000004.
		assertEquals("007000051", db.genNewOrderNo());
		assertEquals("007000004", db.genNewCashRecNo());
	}
}
