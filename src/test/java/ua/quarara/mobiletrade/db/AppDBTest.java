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
		SQLiteDatabase db = AppDB.getInstance_2().getDB();
		assertEquals(8, db.getVersion());
		assertEquals(22, DB.getIBSTableInfos().length);
		for (DB.IBSTableInfo ti : DB.getIBSTableInfos())
		{
			List<String> cols = names(columns(db, ti.tableName));
			for (DB.IBSFieldInfo f : ti.fields)
				assertTrue(ti.tableName + "." + f.fieldName, cols.contains(f.fieldName));
			// every insert the sync builds compiles against the table
			db.compileStatement(ti.getInsertSQL(true)).close();
		}
		// SyncDataTask copies docOrder_tmp into docOrder by column position
		List<String> order = names(columns(db, "docOrder"));
		assertEquals(order, names(columns(db, "docOrder_tmp")));
		assertEquals(AppDB.TABLE_INFO_docOrder.fieldCount, order.size());
		for (int i = 0; i < order.size(); i++)
			assertEquals(AppDB.TABLE_INFO_docOrder.fields[i].fieldName, order.get(i));
		assertTrue(DB.getIBSRefTableInfos().length > 0);
		for (DB.IBSTableInfo ti : DB.getIBSRefTableInfos())
			assertTrue(ti.isSimpleRef);
	}

	@Test
	public void upgradeFromVersion1EndsLikeFreshDatabase()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		File file = ctx.getDatabasePath("IBSMobileData.db");
		file.getParentFile().mkdirs();
		// version 1: the current schema without what steps 2..8 add
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		new AppDBHelper().onCreate(v1);
		for (String sql : new String[] { "drop table docCashRec", "drop table docCashExp", "alter table docOrder drop column TPaySum_wt",
				"alter table docOrder_tmp drop column TPaySum_wt", "alter table refEmps drop column CanChangeDocConds",
				"alter table refGlobalParams drop column LastOrderDocNo", "alter table refGlobalParams drop column LastPayDocNo",
				"alter table refGlobalParams drop column MaxPayDelay",
				"insert into refEmps values (5, 12, 'Ivanov', 1, '4321', 1, 0, 1)",
				"insert into refGlobalParams values (1, 7, 1, 2, 3, 4, 5, 6, null, null)",
				"insert into docOrder (OrderNo, ManagerID, TSum_wt) values ('007000001', 5, 120.5)" })
			v1.execSQL(sql);
		v1.setVersion(1);
		v1.close();

		SQLiteDatabase upgraded = AppDB.getInstance_2().getDB();
		assertEquals(8, upgraded.getVersion());
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		new AppDBHelper().onCreate(fresh);
		assertEquals(schema(fresh), schema(upgraded));

		// rows are carried over column by column
		HashMap<String, Object> emp = AppDB.getInstance_2().getTableRow("select * from refEmps", null);
		assertEquals("4321", emp.get("PINCode"));
		assertEquals(1L, emp.get("PasswordChanged"));
		assertEquals(0L, emp.get("CanChangeDocConds"));
		HashMap<String, Object> order = AppDB.getInstance_2().getTableRow("select * from docOrder", null);
		assertEquals(120.5, (Double) order.get("TSum_wt"), 0);
		assertEquals(0.0, (Double) order.get("TPaySum_wt"), 0);
		assertEquals(0L, AppDB.getInstance_2().getTableRow("select * from refGlobalParams", null).get("MaxPayDelay"));
	}

	private static AppDB dbWithGlobals()
	{
		AppDB db = AppDB.getInstance_2();
		db.execSQL("insert into refGlobalParams (_id, DeviceOrdNo, DefaultPriceListID, DefaultPLAccNodeID) values (1, 7, 3, 1)");
		return db;
	}

	@Test
	public void findEmpInfoReadsRefEmps()
	{
		AppDB db = AppDB.getInstance_2();
		db.execSQL("insert into refEmps (_id, EmpCode, EmpName, CanLogIn, PINCode, CanViewAllWares, CanViewAllClients, CanChangeDocConds) values (5, 12, 'Ivanov', 1, '4321', 0, 1, 1)");
		App.EmpInfo emp = db.findEmpInfo("EmpCode", "12");
		assertTrue(emp.found);
		assertEquals(5, emp.EmpID);
		assertEquals("Ivanov", emp.EmpName);
		assertEquals("4321", emp.PINCode);
		assertTrue(emp.CanLogIn && !emp.CanViewAllWares && emp.CanViewAllClients && emp.CanChangeDocConds);
		assertFalse(db.findEmpInfo("_id", "6").found);

		db.execSQL(RuntimeEnvironment.getApplication().getString(ua.quarara.mobiletrade.R.string.sql_update_emp_pincode), new Object[] { "9876", 5 });
		assertEquals("9876", db.findEmpInfo("_id", "5").PINCode);
		assertEquals(1, db.getDBIntValue("select PasswordChanged from refEmps", null));
		db.execSQL(RuntimeEnvironment.getApplication().getString(ua.quarara.mobiletrade.R.string.sql_reset_emp_password_changed));
		assertEquals(0, db.getDBIntValue("select PasswordChanged from refEmps", null));
	}

	@Test
	public void newNumbersFollowTheDeviceNumberAndTheLastOneInUse()
	{
		AppDB db = dbWithGlobals();
		assertEquals("007000001", db.genNewOrderNo());
		db.execSQL("insert into docOrder (OrderNo) values ('007000041'), ('008000099')");
		assertEquals("007000042", db.genNewOrderNo());
		db.execSQL("update refGlobalParams set LastOrderDocNo = 50, LastPayDocNo = 3");
		assertEquals("007000051", db.genNewOrderNo());
		assertEquals("007000004", db.genNewCashRecNo());

		long id = db.getDBLongValue("select _id from docOrder where OrderNo = '007000041'", null);
		db.execSQL("update docOrder set DocStatus = 3, ExternalDocRecID = 1, ExternalDocAccNodeID = 2 where _id = ?", new Object[] { id });
		db.resetDocStatus(id);
		HashMap<String, Object> order = db.getTableRow("select * from docOrder where _id = ?", new String[] { String.valueOf(id) });
		assertEquals("007000051", order.get("OrderNo"));
		assertEquals((long) App.DocStatus.DRAFT.ordinal(), order.get("DocStatus"));
		assertFalse(order.containsKey("ExternalDocRecID"));
	}

	@Test
	public void deletingLinesAndPaymentsUpdatesTheOrderTotals()
	{
		AppDB db = dbWithGlobals();
		db.execSQL("insert into docOrder (_id, TSum_wt, TPaySum_wt) values (1, 0, 0)");
		db.execSQL("insert into docOrderWares (_id, MasterID, PosID, Qty, Sum_wt) values (1, 1, 1, 2, 20.5), (2, 1, 2, 3, 30), (3, 2, 1, 1, 99)");
		double[] totals = db.deleteOrderPosition(1, 2);
		assertArrayEquals(new double[] { 1, 2, 20.5 }, totals, 0);
		assertEquals(20.5, db.getDBDoubleValue("select TSum_wt from docOrder where _id = 1", null), 0);
		assertEquals(2, db.genPosID(1));

		long day = 1700000000000L;
		db.execSQL("insert into docCashRec (_id, ManagerID, OrderID, DocDate, Sum_wt) values (10, 5, 1, ?, 15)", new Object[] { day });
		db.updateOrderPaySum(1, 15);
		assertEquals(Long.valueOf(10), db.getExistingOrderPayment(5, 1, day + 1000));
		assertNull(db.getExistingOrderPayment(5, 1, day + 3L * 86400000));
		db.deleteCashRec(10);
		assertEquals(0.0, db.getDBDoubleValue("select TPaySum_wt from docOrder where _id = 1", null), 0);
		assertEquals(0, db.getTableRecCount("docCashRec"));
	}

	@Test
	public void clearDataEmptiesEveryTableAndLogsOut()
	{
		AppDB db = dbWithGlobals();
		db.execSQL("insert into refEmps (_id, EmpCode) values (5, 12)");
		db.execSQL("insert into docOrder (_id) values (1)");
		db.execSQL("insert into refPriceLists values (1, 3, 1, 'Retail')");
		assertEquals(0, db.getPriceListIndex(1, 3));
		App.setLoggedInUser(db.findEmpInfo("_id", "5"));
		db.clearData();
		for (DB.IBSTableInfo ti : DB.getIBSTableInfos())
			assertEquals(ti.tableName, 0, db.getTableRecCount(ti.tableName));
		assertFalse(App.isLoggedIn());
		assertEquals(-1, db.getPriceListIndex(1, 3));
		assertNull(db.getRefGlobalParams());
	}

	@Test
	public void importCommandsAndInsertsAreTheTextsTheSyncRuns()
	{
		assertEquals("exec dbo.mtc_get_refEmps_Remote @SerialNo = 'dev1'", AppDB.TABLE_INFO_refEmps.getImportCommand("dev1", null));
		assertEquals("INSERT INTO refEmps (_id, EmpCode, EmpName, CanLogIn, PINCode, CanViewAllWares, CanViewAllClients, CanChangeDocConds, PasswordChanged) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)", AppDB.TABLE_INFO_refEmps.getInsertSQL());
		try
		{
			AppDB.TABLE_INFO_refWares.getImportCommand("dev1", null);
			fail("a reference table needs a logged-in user");
		}
		catch (RuntimeException e)
		{
		}
		App.setLoggedInUser(new App.EmpInfo(true, 42, 1, "A", true, null, true, true, true));
		assertEquals("exec dbo.mtc_get_refWares_Remote @SerialNo = 'dev1', @ManagerID = 42", AppDB.TABLE_INFO_refWares.getImportCommand("dev1", null));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("@UnsyncOnly", "1");
		assertEquals("exec dbo.mtc_get_docExp_Remote @SerialNo = 'dev1', @UnsyncOnly = 1", AppDB.TABLE_INFO_docOrder.getImportCommand("dev1", params));
		assertEquals("INSERT INTO refGlobalParams (_id, DeviceOrdNo, DefaultOrgID, DefaultPriceListID, DefaultPLAccNodeID, DefaultLegalEntityID, DefaultReckTypID, "
				+ "DefaultPayDelay, LastOrderDocNo, LastPayDocNo, MaxPayDelay) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?)", AppDB.TABLE_INFO_refGlobalParams.getInsertSQL());
		String tmpInsert = AppDB.TABLE_INFO_docOrder.getInsertSQL("docOrder_tmp");
		assertTrue(tmpInsert, tmpInsert.startsWith("INSERT INTO docOrder_tmp (OrderNo, OrgID, "));
		assertTrue(tmpInsert, tmpInsert.contains(", DocStatus, ExternalStatusDate, LastSyncDate, ExternalDocRecID, "));
		assertTrue(tmpInsert, tmpInsert.contains("?, ?, strftime('%s'), ?, "));
		assertFalse(tmpInsert, tmpInsert.contains("PartnerCondID"));
	}
}
