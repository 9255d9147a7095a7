/*
 * Extends a shared SQLite database singleton with the schema and sync descriptions of the
 * reference and document tables, plus the operations the program runs on orders, order lines and
 * cash records. Each static IBSTableInfo pairs a local table and its columns with a remote stored
 * procedure and its column names by position. Most of them attach a provider that adds the
 * logged-in manager's ID to the remote call. Write methods compile their SQLiteStatement into a
 * field on first use and rebind it on later calls. Price lists and the first row of
 * refGlobalParams are cached in fields and reloaded on the next read after an invalidate call;
 * order and cash-record numbering reads DeviceOrdNo from that cached row.
 */
package ua.quarara.mobiletrade.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ua.quarara.common.DB;
import ua.quarara.common.DBHelper;
import ua.quarara.common.IBS;
import ua.quarara.common.IBSApplication;
import ua.quarara.mobiletrade.App;
import ua.quarara.mobiletrade.R;

public class AppDB extends DB
{

  // / <summary>
  // / Возвращает SQL-запрос создания таблицы, полученный из исходного SQL-запроса с
  // /   заменой названия таблицы с суффиксом "_tmp"
  // / </summary>
  public static String getTempTableCreateSQL(String base_DDL_SQL)
  {
    // Only the first statement of the batch becomes the temp table; any further statements in the
    // source batch are dropped.
    String[] initialCommands = DB.splitSQLBatch(base_DDL_SQL);
    // Passes "$1_tmp" as the replacement, whereas IBSDocTableInfo.getCreateSQL passes the full
    // table name plus "_tmp". Comments are then stripped and the PRIMARY KEY definition on _id is
    // removed, so the _id column of the copy no longer carries that constraint.
    return DB.removePrimaryKeyDefForId(DB.removeSQLComments(DB.replaceCreateTableName(initialCommands[0], "$1_tmp")));
  }

  public static IBSTableInfo[] getIBSMoveTableInfos()
  {
    // Returns the static array itself rather than a copy, so a caller that writes into it changes
    // it for every later caller; it holds only TABLE_INFO_movWareRems.
    return ibsMoveTableInfos;
  }

  /**
   * Возвращает экземпляр AppDB с приведением типа
   */
  public synchronized static AppDB getInstance()
  {
    // The cast succeeds only when the base class's singleton is an AppDB; otherwise it throws
    // ClassCastException.
    return (AppDB) DB.getInstance();
  }

  @Override
  protected DBHelper createDBHelper()
  {
    // Override of the base class's helper factory; returns a new AppDBHelper on each call.
    return new AppDBHelper();
  }

  @Deprecated
  public void populateSampleData(Context activityContext, final PopulateSampleDataTask.OnPostExecuteListener onPostExecuteListener)
  {
    PopulateSampleDataTask task = new PopulateSampleDataTask(activityContext, this);
    // The caller's listener is handed to the wrapper's constructor; the wrapper is the listener
    // the task itself calls back.
    task.setOnPostExecuteTaskListener(new PopulateSampleDataTask.OnPostExecuteListener(onPostExecuteListener)
    {
      @Override
      public void onPostExecuteTask(AsyncTask<?, ?, ?> task, Exception error, float timeElapsedSeconds, Object data)
      {
        // Drops the cached price lists so the next getRefPriceLists call reloads them from the
        // freshly populated table; the cached global parameters are not dropped here.
        refPriceLists = null;
        // Forwards only when the data argument is itself a listener, and then calls it with that
        // listener's own getData() result as data; with any other data the caller receives no
        // callback.
        if (data instanceof PopulateSampleDataTask.OnPostExecuteListener)
          ((PopulateSampleDataTask.OnPostExecuteListener) data).onPostExecuteTask(task, error, timeElapsedSeconds, ((PopulateSampleDataTask.OnPostExecuteListener) data).getData());
      }
    });
    // AsyncTask.execute returns before the work finishes, so results can only be read in the
    // listener.
    task.execute();
  }

  /**
   * Delete all data from all tables.
   */
  public void clearData()
  {
    // All deletes share one transaction: if any of them throws, endTransaction in the finally
    // block rolls the whole batch back, and the exception also skips the cache reset and logout
    // below.
    getDB().beginTransaction();
    try
    {
      SQLiteDatabase db = getDB(); /* To avoid frequent calls to getDB() from for each table */
      IBSTableInfo[] tableInfos = getIBSTableInfos();
      // Walks the table list from last to first and deletes every row of each table; the tables
      // themselves remain.
      for (int i = tableInfos.length - 1; i >= 0; i--)
      {
        db.execSQL("delete from " + tableInfos[i].tableName);
      }
      // Marks success only after every delete has run; without it endTransaction would roll
      // everything back.
      getDB().setTransactionSuccessful();
    }
    finally
    {
      getDB().endTransaction();
    }
    // Without these resets the caches would keep serving rows from the emptied tables.
    invalidateRefPriceLists();
    invalidateRefGlobalParams();
    // With no logged-in user, every table that uses stdExtraInfo throws when asked for extra info,
    // until someone logs in again.
    App.setLoggedInUser(null);
  }

  /**
   * searchFieldName is pasted into the where clause as a column name, while searchValue is bound
   * as a parameter; for example ("EmpCode", "17") runs "EmpCode = ?" with "17". Only the first
   * matching row is read.
   */
  public App.EmpInfo findEmpInfo(String searchFieldName, String searchValue)
  {
    // The column order here fixes the cursor indexes 0 to 7 used below; adding or moving a field
    // means shifting those getters too.
    String[] baseFields = new String[] { "_id", "EmpCode", "EmpName", "CanLogIn", "PINCode", "CanViewAllWares", "CanViewAllClients", "CanChangeDocConds" };
    Cursor c = getDB().query(TABLE_INFO_refEmps.tableName, baseFields, searchFieldName + " = ?", new String[] { searchValue }, null, null, null);
    App.EmpInfo info;
    if (c.moveToFirst())
    {
      // Integer flags become booleans by testing for non-zero, so any non-zero stored value counts
      // as true.
      info = new App.EmpInfo(true, c.getInt(0), /* Integer EmpID */
          c.getInt(1), /* Integer EmpCode */
          c.getString(2), /* String EmpName */
          c.getInt(3) != 0, /* Boolean CanLogIn */
          c.getString(4), /* String PINCode */
          c.getInt(5) != 0, /* Boolean CanViewAllWares */
          c.getInt(6) != 0, /* Boolean CanViewAllClients */
          c.getInt(7) != 0 /* Boolean CanChangeDocConds */);
      c.close();
    }
    else
    {
      // When no row matches, a placeholder with the first flag false, zero IDs, a null name and a
      // null PIN is returned instead of null, so callers must check that flag.
      info = new App.EmpInfo(false, 0, 0, null, false, null, false, false, false);
      c.close();
    }
    return info;
  }

  /**
   * Rows of refPriceLists ordered by _id; positions in this list are the price-list indexes used
   * by getPriceListIndex, getPriceListID and getPriceListAccNodeID. Null means not loaded yet.
   */
  private List<HashMap<String, Object>> refPriceLists;

  /**
   * Queries on the first call or after invalidation, and otherwise returns the same list object.
   */
  public synchronized List<HashMap<String, Object>> getRefPriceLists()
  {
    if (refPriceLists == null)
      refPriceLists = getTableRows("select _id, AccNodeID, PriceListID, PriceListName from refPriceLists order by _id");
    return refPriceLists;
  }

  public void invalidateRefPriceLists()
  {
    // Only clears the field; the next getRefPriceLists call runs the query again.
    refPriceLists = null;
  }

  public int getPriceListIndex(long PLAccNodeID, long PriceListID)
  {
    // Called only to make sure the cache is loaded; the field is then read directly.
    getRefPriceLists();
    int cnt = refPriceLists.size();
    for (int i = 0; i < cnt; i++)
    {
      HashMap<String, Object> map = refPriceLists.get(i);
      // The casts expect getTableRows to return integer columns as Long; a null AccNodeID or
      // PriceListID fails on unboxing. Example: with rows (AccNodeID 1, PriceListID 5) and (2, 5),
      // the arguments (2, 5) return 1 and (3, 5) return -1.
      if (((Long) map.get("AccNodeID")).longValue() == PLAccNodeID && ((Long) map.get("PriceListID")).longValue() == PriceListID)
        return i;
    }
    return -1;
  }

  public long getPriceListID(int index)
  {
    getRefPriceLists();
    // index is a list position, not an _id; a value outside 0 to size-1 throws
    // IndexOutOfBoundsException.
    return ((Long) refPriceLists.get(index).get("PriceListID")).longValue();
  }

  public long getPriceListAccNodeID(int index)
  {
    getRefPriceLists();
    // Same lookup as getPriceListID, but reads AccNodeID.
    return ((Long) refPriceLists.get(index).get("AccNodeID")).longValue();
  }

  /**
   * First row of refGlobalParams as a column-name map; null until loaded.
   */
  private HashMap<String, Object> refGlobalParams;

  public synchronized HashMap<String, Object> getRefGlobalParams()
  {
    if (refGlobalParams == null)
    {
      // Only the first row by rowid is read, so any further rows in the table are ignored.
      Cursor cursor = rawQuery("select * from refGlobalParams order by rowid limit 1", null);
      try
      {
        // On an empty table the method returns null and leaves the cache empty, so every later
        // call queries again until a row exists.
        if (cursor.moveToFirst())
          refGlobalParams = getCursorRow(cursor);
        else
          return null;
      }
      finally
      {
        cursor.close();
      }
    }
    return refGlobalParams;
  }

  public void invalidateRefGlobalParams()
  {
    refGlobalParams = null;
  }

  private SQLiteStatement stmt_genNewOrderNo = null;

  public String genNewOrderNo()
  {
    // Compiled once from the SQL stored in the sql_gen_order_no resource and reused on later
    // calls.
    if (stmt_genNewOrderNo == null)
      stmt_genNewOrderNo = getDB().compileStatement(IBSApplication.getResString(R.string.sql_gen_order_no));
    // Needs refGlobalParams to have a row with a non-null DeviceOrdNo; otherwise the null map or
    // the unboxing throws NullPointerException. The long is narrowed to int.
    int deviceOrdNo = ((Long) getRefGlobalParams().get("DeviceOrdNo")).intValue();
    // Pads to at least three digits: 7 gives "007", 42 gives "042", and 1234 stays "1234".
    String deviceOrdNoStr = String.format(Locale.ROOT, "%1$03d", deviceOrdNo);
    stmt_genNewOrderNo.bindString(1, deviceOrdNoStr);
    // The second parameter is the padded prefix followed by six underscore characters, for example
    // "007______", nine characters long.
    stmt_genNewOrderNo.bindString(2, deviceOrdNoStr + "______");
    // Returns the first column of the first row; if the query yields no rows, Android throws
    // SQLiteDoneException.
    return stmt_genNewOrderNo.simpleQueryForString();
  }

  private SQLiteStatement stmt_genNewCashRecNo = null;

  public String genNewCashRecNo()
  {
    // Same steps as genNewOrderNo, but with the sql_gen_cash_rec_no query and its own cached
    // statement.
    if (stmt_genNewCashRecNo == null)
      stmt_genNewCashRecNo = getDB().compileStatement(IBSApplication.getResString(R.string.sql_gen_cash_rec_no));
    int deviceOrdNo = ((Long) getRefGlobalParams().get("DeviceOrdNo")).intValue();
    String deviceOrdNoStr = String.format(Locale.ROOT, "%1$03d", deviceOrdNo);
    stmt_genNewCashRecNo.bindString(1, deviceOrdNoStr);
    stmt_genNewCashRecNo.bindString(2, deviceOrdNoStr + "______");
    return stmt_genNewCashRecNo.simpleQueryForString();
  }

  private SQLiteStatement stmt_resetDocStatus = null;

  public void resetDocStatus(long id)
  {
    if (stmt_resetDocStatus == null)
      stmt_resetDocStatus = getDB().compileStatement(IBSApplication.getResString(R.string.sql_reset_doc_status));
    // genNewOrderNo runs first, on its own statement; its fresh number is bound as the first
    // parameter of the sql_reset_doc_status query and id as the second.
    stmt_resetDocStatus.bindString(1, genNewOrderNo());
    stmt_resetDocStatus.bindLong(2, id);
    stmt_resetDocStatus.executeUpdateDelete();
  }

  private SQLiteStatement stmt_setOrderStatus = null;

  public void setOrderStatus(long orderId, int docStatus)
  {
    if (stmt_setOrderStatus == null)
      stmt_setOrderStatus = getDB().compileStatement("update docOrder set DocStatus = ? where _id = ?");
    // docStatus is written as given, with no range check; an id with no row updates nothing.
    stmt_setOrderStatus.bindLong(1, docStatus);
    stmt_setOrderStatus.bindLong(2, orderId);
    stmt_setOrderStatus.executeUpdateDelete();
  }

  public void markOrderAsDraft(long id)
  {
    // Stored values are App.DocStatus ordinals, so reordering that enum's constants changes what
    // existing rows mean.
    setOrderStatus(id, App.DocStatus.DRAFT.ordinal());
  }

  public void markOrderAsReady(long id)
  {
    setOrderStatus(id, App.DocStatus.READY.ordinal());
  }

  public void markOrderAsDeleted(long id)
  {
    setOrderStatus(id, App.DocStatus.DELETED.ordinal());
  }

  private SQLiteStatement stmt_setOrderStatusByExternalID = null;

  public void markOrderAsDeleted(int externalDocRecID, int externalDocAccNodeID)
  {
    // Matches by the external record and node IDs rather than by _id, so it may mark zero, one or
    // several rows as deleted.
    if (stmt_setOrderStatusByExternalID == null)
      stmt_setOrderStatusByExternalID = getDB().compileStatement("update docOrder set DocStatus = ? where ExternalDocRecID = ? and ExternalDocAccNodeID = ?");
    stmt_setOrderStatusByExternalID.bindLong(1, App.DocStatus.DELETED.ordinal());
    stmt_setOrderStatusByExternalID.bindLong(2, externalDocRecID);
    stmt_setOrderStatusByExternalID.bindLong(3, externalDocAccNodeID);
    stmt_setOrderStatusByExternalID.executeUpdateDelete();
  }

  private SQLiteStatement stmt_deleteOrder, stmt_deleteOrderWares;

  public void deleteOrder(long id)
  {
    if (stmt_deleteOrder == null)
      stmt_deleteOrder = getDB().compileStatement("delete from docOrder where _id = ?");
    if (stmt_deleteOrderWares == null)
      stmt_deleteOrderWares = getDB().compileStatement("delete from docOrderWares where MasterID = ?");
    // Both statements are bound before the transaction opens; binding does not touch the table
    // data.
    stmt_deleteOrderWares.bindLong(1, id);
    stmt_deleteOrder.bindLong(1, id);
    beginTransaction();
    try
    {
      // Lines that point to the order through MasterID are removed before the order row, both in
      // one transaction, so a failure rolls back both deletes.
      stmt_deleteOrderWares.executeUpdateDelete();
      stmt_deleteOrder.executeUpdateDelete();
      setTransactionSuccessful();
    }
    finally
    {
      endTransaction();
    }
  }

  public double[] getOrderTotals(long orderID)
  {
    double[] res = new double[3]; /* Count, QtySum, SumSum */
    // count(*) always yields exactly one row, and ifnull turns the sums of an order without lines
    // into 0.0. For example, lines with Qty 2 and 3 and Sum_wt 10 and 15 give {2, 5, 25}.
    Cursor c = rawQuery("select count(*), ifnull(sum(Qty), 0.0), ifnull(sum(Sum_wt), 0.0) from docOrderWares where MasterID = ?", new String[] { String.valueOf(orderID) });
    try
    {
      // The result of moveToFirst goes unchecked because the aggregate query always returns a row.
      c.moveToFirst();
      res[0] = c.getDouble(0);
      res[1] = c.getDouble(1);
      res[2] = c.getDouble(2);
    }
    finally
    {
      c.close();
    }
    return res;
  }

  private SQLiteStatement stmt_deleteOrderPos;

  /**
   * Returns the order's totals as recalculated after the line is gone.
   */
  public double[] deleteOrderPosition(long orderID, long detailID)
  {
    double[] res;
    beginTransaction();
    try
    {
      if (stmt_deleteOrderPos == null)
        stmt_deleteOrderPos = getDB().compileStatement("delete from docOrderWares where _id = ?");
      // The line is removed by its own _id alone; orderID is used only for the recalculation, so
      // the two must belong together.
      stmt_deleteOrderPos.bindLong(1, detailID);
      stmt_deleteOrderPos.executeUpdateDelete();
      // The recalculation runs inside the same transaction, so the deleted line and the stored
      // TSum_wt commit or roll back together.
      res = updateOrderTotals(orderID);
      setTransactionSuccessful();
    }
    finally
    {
      endTransaction();
    }
    return res;
  }

  public double[] updateOrderTotals(long orderID)
  {
    // Only the sum of Sum_wt (index 2) is written to TSum_wt; the count and quantity are returned
    // but not stored. No transaction is opened here, so callers that need atomicity wrap the call,
    // as deleteOrderPosition does.
    double[] res = getOrderTotals(orderID); /* Count, QtySum, SumSum */
    if (stmt_updateOrderSum == null)
      stmt_updateOrderSum = getDB().compileStatement("update docOrder set TSum_wt = ? where _id = ?");
    stmt_updateOrderSum.bindDouble(1, res[2]);
    stmt_updateOrderSum.bindLong(2, orderID);
    stmt_updateOrderSum.executeUpdateDelete();
    return res;
  }

  /**
   * Compiled on first use inside updateOrderTotals.
   */
  private SQLiteStatement stmt_updateOrderSum;

  private SQLiteStatement stmt_markOrderAsUploaded;

  public void markOrderAsUploaded(long orderID, int ExternalDocRecID, int ExternalDocAccNodeID, String ExternalDocNo, long ExternalDocDate)
  {
    // The SQL uses named @ parameters, and SQLite numbers them in order of first appearance, so
    // indexes 1 to 6 below follow the text: DocStatus, ExternalDocRecID, ExternalDocAccNodeID,
    // ExternalDocNo, ExternalDocDate and _id.
    if (stmt_markOrderAsUploaded == null)
      stmt_markOrderAsUploaded = getDB().compileStatement(
          "update docOrder set DocStatus = @DocStatus, ExternalDocRecID = @ExternalDocRecID, ExternalDocAccNodeID = @ExternalDocAccNodeID, ExternalDocNo = @ExternalDocNo, ExternalDocDate = @ExternalDocDate where _id = @_id");
    stmt_markOrderAsUploaded.bindLong(1, App.DocStatus.UPLOADED.ordinal());
    stmt_markOrderAsUploaded.bindLong(2, ExternalDocRecID);
    stmt_markOrderAsUploaded.bindLong(3, ExternalDocAccNodeID);
    // Android's bindString throws IllegalArgumentException for null, so ExternalDocNo must be
    // non-null.
    stmt_markOrderAsUploaded.bindString(4, ExternalDocNo);
    stmt_markOrderAsUploaded.bindLong(5, ExternalDocDate);
    stmt_markOrderAsUploaded.bindLong(6, orderID);
    stmt_markOrderAsUploaded.executeUpdateDelete();
  }

  public Integer getManagerSupervisorForPartnerUnit(int managerID, int partnerID, int partnerUnitID)
  {
    // The argument array follows the placeholder order (partner, unit, manager), not the method's
    // parameter order; swapping entries would match different rows.
    return getDBIntegerValue("select SupervisorID from refPartnerUnitManagers where PartnerID = ? and PartnerUnitID = ? and ManagerID = ?",
        new String[] { String.valueOf(partnerID), String.valueOf(partnerUnitID), String.valueOf(managerID) });
  }

  public int genPosID(long orderID)
  {
    // The next position number is the order's largest PosID plus one, or 1 for an order without
    // lines; for example, existing PosIDs 1, 2 and 5 give 6. Nothing is reserved, so two calls
    // before an insert return the same value.
    return getDBIntValue("select ifnull(max(PosID), 0) + 1 from docOrderWares where MasterID = ?", new String[] { String.valueOf(orderID) });
  }

  private SQLiteStatement stmt_updateOrderPaySum;

  public void updateOrderPaySum(long orderID, double paySumDelta)
  {
    if (stmt_updateOrderPaySum == null)
      stmt_updateOrderPaySum = getDB().compileStatement("update docOrder set TPaySum_wt = TPaySum_wt + ? where _id = ?");
    // The delta is added in SQL, so a negative delta subtracts. A NULL TPaySum_wt stays NULL,
    // because arithmetic with NULL yields NULL in SQL.
    stmt_updateOrderPaySum.bindDouble(1, paySumDelta);
    stmt_updateOrderPaySum.bindLong(2, orderID);
    stmt_updateOrderPaySum.executeUpdateDelete();
  }

  private SQLiteStatement stmt_getExistingOrderPayment;

  public Long getExistingOrderPayment(long managerID, long orderID, long payDate)
  {
    if (stmt_getExistingOrderPayment == null)
      stmt_getExistingOrderPayment = getDB().compileStatement(IBSApplication.getResString(R.string.sql_get_existing_cash_payment));
    // Manager, order and date are bound in that order to the sql_get_existing_cash_payment query;
    // the first column of its first row is returned.
    stmt_getExistingOrderPayment.bindLong(1, managerID);
    stmt_getExistingOrderPayment.bindLong(2, orderID);
    stmt_getExistingOrderPayment.bindLong(3, payDate);
    Long l = null;
    try
    {
      l = stmt_getExistingOrderPayment.simpleQueryForLong();
    }
    catch (SQLiteDoneException e)
    {
    }
    // When the query yields no rows, SQLiteDoneException is swallowed and null is returned, so
    // null means no matching payment.
    return l;
  }

  private SQLiteStatement stmt_deleteCashRec;

  public void deleteCashRec(long id)
  {
    // The payment's amount and its order are read before the row is deleted, because they are gone
    // afterwards; these two reads happen outside the transaction.
    Double paySum = getDBDoubleValue("select Sum_wt from docCashRec where _id = ?", new String[] { String.valueOf(id) });
    Long orderID = getDBLongValue("select OrderID from docCashRec where _id = ?", new String[] { String.valueOf(id) });
    if (stmt_deleteCashRec == null)
      stmt_deleteCashRec = getDB().compileStatement("delete from docCashRec where _id = ?");
    stmt_deleteCashRec.bindLong(1, id);
    beginTransaction();
    try
    {
      stmt_deleteCashRec.executeUpdateDelete();
      // Reverses the payment on its order: a record with Sum_wt 250 and OrderID 12 lowers order
      // 12's TPaySum_wt by 250. It is skipped when the amount is null or zero or the record has no
      // order; the delete and the adjustment commit together.
      if (paySum != null && paySum != 0 && orderID != null)
        updateOrderPaySum(orderID, -paySum);
      setTransactionSuccessful();
    }
    finally
    {
      endTransaction();
    }
  }

  private SQLiteStatement stmt_markCashRecAsExported;

  public void markCashRecAsExported(long id)
  {
    if (stmt_markCashRecAsExported == null)
      stmt_markCashRecAsExported = getDB().compileStatement("update docCashRec set IsExported = 1 where _id = ?");
    stmt_markCashRecAsExported.bindLong(1, id);
    stmt_markCashRecAsExported.executeUpdateDelete();
  }

  private SQLiteStatement stmt_getManagerOrderCount;

  public int getManagerOrderCount(long managerID)
  {
    if (stmt_getManagerOrderCount == null)
      stmt_getManagerOrderCount = getDB().compileStatement("select count(*) from docOrder where ManagerID = ?");
    stmt_getManagerOrderCount.bindLong(1, managerID);
    // The long count is narrowed to int.
    return (int) stmt_getManagerOrderCount.simpleQueryForLong();
  }

  public boolean checkCanCreateNewOrder(FragmentActivity activity, long managerID, long partnerID)
  {
    // Returns true for every input; the activity, manager and partner are not consulted.
    return true;
  }

  static DB.ExtraTableInfoProvider stdExtraInfo = new DB.ExtraTableInfoProvider()
  {
    @Override
    public IBSExtraTableInfo OnGetExtraTableInfo(IBSTableInfo info)
    {
      App.EmpInfo loggedInUser = App.getLoggedInUser();
      if (loggedInUser != null)
        return new IBSExtraTableInfo("@ManagerID = " + String.valueOf(loggedInUser.EmpID), null);
      else
        throw new RuntimeException(String.format("Error syncing table '%1$s': user not logged in.", info.tableName));
    }
  };

  /**
   * The local and remote column arrays are paired by position: local CanViewAllWares is filled
   * from remote CanUseAllWares, CanViewAllClients from CanUseAllPartnerUnits, and PasswordChanged
   * from the entry "'0". No extra-info provider is passed, so unlike the stdExtraInfo tables its
   * setup does not depend on a logged-in user.
   */
  public static IBSTableInfo TABLE_INFO_refEmps = new IBSTableInfo("refEmps", "Справочник сотрудников", R.string.sql_create_refEmps,
      new String[] { "_id", "EmpCode", "EmpName", "CanLogIn", "PINCode", "CanViewAllWares", "CanViewAllClients", "CanChangeDocConds", "PasswordChanged" },
      new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT, FieldType.INTEGER, FieldType.TEXT, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER,
          FieldType.INTEGER },
      "mtc_get_refEmps_Remote",
      new String[] { "_id", "EmpCode", "EmpName", "CanLogIn", "PINCode", "CanUseAllWares", "CanUseAllPartnerUnits", "CanChangeDocConds", "'0" },
      50, null);

  public static IBSTableInfo TABLE_INFO_refWareCats = new IBSTableInfo("refWareCats", "Категории товаров", R.string.sql_create_refWareCats,
      new String[] { "_id", "WareCatCode", "WareCatName" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT }, "mtc_get_refWareCats_Remote", new String[] {
          "_id", "WareCatCode", "WareCatName" }, 50, stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refWareGrs = new IBSTableInfo("refWareGrs", "Группы товаров", R.string.sql_create_refWareGrs, new String[] { "_id", "WareGrCode", "WareGrName" },
      new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT }, "mtc_get_refWareGrs_Remote", new String[] { "_id", "WareGrCode", "WareGrName" }, 50, stdExtraInfo);

  /**
   * The twelve local and twelve remote names match one to one, in the same order.
   */
  public static IBSTableInfo TABLE_INFO_refWares = new IBSTableInfo("refWares", "Товары", R.string.sql_create_refWares, new String[] { "_id", "WareCode", "WareName", "WareShortName",
      "UnitName", "PackTypeID", "SecondaryUnitName", "SecondaryPackTypeID", "SecondaryUnitRatio", "FracQtyAllowed", "WareCatID", "WareGrID" },
      new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.INTEGER, FieldType.TEXT, FieldType.INTEGER, FieldType.DOUBLE,
          FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER }, "mtc_get_refWares_Remote",
      new String[] { "_id", "WareCode", "WareName", "WareShortName", "UnitName", "PackTypeID", "SecondaryUnitName", "SecondaryPackTypeID", "SecondaryUnitRatio", "FracQtyAllowed",
          "WareCatID", "WareGrID" },
      500, stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refEmpWares = new IBSTableInfo("refEmpWares", "Товары в разрезе менеджеров", R.string.sql_create_refEmpWares, new String[] { "_id", "EmpID",
      "WareID" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER }, "mtc_get_refEmpWares_Remote", new String[] { "_id", "EmpID", "WareID" }, 10000,
      stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refPriceLists = new IBSTableInfo("refPriceLists", "Прайс-листы", R.string.sql_create_refPriceLists, new String[] { "_id", "PriceListID",
      "AccNodeID", "PriceListName" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT }, "mtc_get_refPriceLists_Remote", new String[] { "_id",
      "PriceListID", "AccNodeID", "PriceListName" }, 20, stdExtraInfo);

  /**
   * The only rename in this table is that remote AccNodeID fills local PLAccNodeID.
   */
  public static IBSTableInfo TABLE_INFO_refWarePrices = new IBSTableInfo("refWarePrices", "Цены продажи", R.string.sql_create_refWarePrices, new String[] { "_id", "WareID",
      "PriceListID", "PLAccNodeID", "SalePrice" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.DOUBLE },
      "mtc_get_refWarePrices_Remote", new String[] { "_id", "WareID", "PriceListID", "AccNodeID", "SalePrice" }, 10000, stdExtraInfo);

  /**
   * movWareRems is also the single entry of ibsMoveTableInfos.
   */
  public static IBSTableInfo TABLE_INFO_movWareRems = new IBSTableInfo("movWareRems", "Остатки товаров", R.string.sql_create_movWareRems,
      new String[] { "_id", "WareID", "BestBefore", "Qty" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.DATE, FieldType.DOUBLE },
      "mtc_get_movWareRems_Remote", new String[] { "_id", "WareID", "BestBefore", "Qty" }, 1000, stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refPartners = new IBSTableInfo("refPartners", "Клиенты", R.string.sql_create_refPartners, new String[] { "_id", "PartnerCode", "PartnerName",
      "EdrpouCode", "ContactName1", "ContactPhone1", "ContactName2", "ContactPhone2" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT, FieldType.TEXT,
      FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT }, "mtc_get_refPartners_Remote", new String[] { "_id", "PartnerCode", "PartnerName", "EdrpouCode", "ContactName1",
      "ContactPhone1", "ContactName2", "ContactPhone2" }, 2000, stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refPartnerUnits = new IBSTableInfo("refPartnerUnits", "Клиенты (торговые точки)", R.string.sql_create_refPartnerUnits, new String[] { "_id",
      "PartnerID", "PartnerUnitID", "PartnerUnitCode", "PartnerUnitName", "PartnerUnitAddress", "ContactName1", "ContactPhone1", "ContactName2", "ContactPhone2" }, new FieldType[] {
      FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT },
      "mtc_get_refPartnerUnits_Remote", new String[] { "_id", "PartnerID", "PartnerUnitID", "PartnerUnitCode", "PartnerUnitName", "PartnerUnitAddress", "ContactName1", "ContactPhone1",
          "ContactName2", "ContactPhone2" }, 3000, stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refPartnerUnitManagers = new IBSTableInfo("refPartnerUnitManagers", "Менеджеры торговых точек", R.string.sql_create_refPartnerUnitManagers,
      new String[] { "_id", "PartnerID", "PartnerUnitID", "ManagerID", "SupervisorID" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER,
          FieldType.INTEGER }, "mtc_get_refPartnerUnitManagers_Remote", new String[] { "_id", "PartnerID", "PartnerUnitID", "ManagerID", "SupervisorID" }, 4000, stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refSchedules = new IBSTableInfo("refSchedules", "Расписания", R.string.sql_create_refSchedules, new String[] { "_id", "ScheduleID",
      "AccNodeID", "ScheduleName" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.TEXT }, "mtc_get_refPartnerSchedules_Remote", new String[] {
      "_id", "ScheduleID", "AccNodeID", "ScheduleName" }, 10, stdExtraInfo);

  /**
   * The remote list starts with an empty entry where other tables list _id, and remote AccNodeID
   * is paired with local ScheduleAccNodeID; the provider below replaces stdExtraInfo.
   */
  public static IBSTableInfo TABLE_INFO_refEmpClientVisits = new IBSTableInfo("refEmpClientVisits", "Расписание визитов к клиентам", R.string.sql_create_refEmpClientVisits, new String[] { "_id",
      "EmpID", "ScheduleID", "ScheduleAccNodeID", "VisitDate", "PosID", "PartnerID", "PartnerUnitID" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER,
          FieldType.INTEGER, FieldType.DATE, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER }, "mtc_get_refEmpClientVisits_Remote", new String[] { "", "EmpID", "ScheduleID",
          "AccNodeID", "VisitDate", "PosID", "PartnerID", "PartnerUnitID" }, 500, new ExtraTableInfoProvider()
      {
        @Override
        public IBSExtraTableInfo OnGetExtraTableInfo(IBSTableInfo info)
        {
          App.EmpInfo loggedInUser = App.getLoggedInUser();
          if (loggedInUser == null)
            throw new RuntimeException(String.format("Error syncing table '%1$s': user not logged in.", info.tableName));
          // The window is counted in days from today after IBS.removeTimePortion: for day D the
          // remote call asks for D-7 to D+30, written as yyyyMMdd strings.
          Calendar BDate = IBS.removeTimePortion(Calendar.getInstance());
          BDate.add(Calendar.DATE, -7);
          Calendar EDate1 = IBS.removeTimePortion(Calendar.getInstance());
          EDate1.add(Calendar.DATE, 30);
          // The local condition uses D+31 as an exclusive upper bound in milliseconds (%tQ), so
          // visits anywhere on day D+30 still pass; BDate is an inclusive lower bound.
          Calendar EDate2 = (Calendar) EDate1.clone();
          EDate2.add(Calendar.DATE, 1);
          // The first string goes to the remote procedure as parameters; the second is a local
          // where condition on this manager's EmpID over the same window.
          return new IBSExtraTableInfo(String.format("@ManagerID = %1$d, @BDate = '%2$tY%2$tm%2$td', @EDate = '%3$tY%3$tm%3$td'", loggedInUser.EmpID, BDate, EDate1),
              String.format("EmpID = %1$d and VisitDate >= %2$tQ and VisitDate < %3$tQ", loggedInUser.EmpID, BDate, EDate2));
        }
      });

  public static IBSTableInfo TABLE_INFO_refLegalEntities = new IBSTableInfo("refLegalEntities", "Хозяйствующие субъекты", R.string.sql_create_refLegalEntities,
      new String[] { "_id", "LegalEntityName" }, new FieldType[] { FieldType.INTEGER, FieldType.TEXT }, "mtc_get_refLegalEntities_Remote", new String[] { "_id", "LegalEntityName" }, 10,
      stdExtraInfo);

  public static IBSTableInfo TABLE_INFO_refReckTypes = new IBSTableInfo("refReckTypes", "Виды взаиморасчётов", R.string.sql_create_refReckTypes, new String[] { "_id", "ReckTypeName" },
      new FieldType[] { FieldType.INTEGER, FieldType.TEXT }, "mtc_get_refReckTypes_Remote", new String[] { "_id", "ReckTypeName" }, 10, stdExtraInfo);

  /**
   * Remote MobDeviceCode fills local DeviceOrdNo, which genNewOrderNo and genNewCashRecNo pad into
   * number prefixes. WareRemsDate and PartnerDebtsDate are paired with empty names, and
   * LastOrderDocNo and LastPayDocNo with "'0". getRefGlobalParams reads only the first row.
   */
  public static IBSTableInfo TABLE_INFO_refGlobalParams = new IBSTableInfo("refGlobalParams", "Параметры системы", R.string.sql_create_refGlobalParams, new String[] { "_id",
      "DeviceOrdNo", "DefaultOrgID", "DefaultPriceListID", "DefaultPLAccNodeID", "DefaultLegalEntityID", "DefaultReckTypID", "DefaultPayDelay", "WareRemsDate", "PartnerDebtsDate",
      "LastOrderDocNo", "LastPayDocNo", "MaxPayDelay" }, new FieldType[] { FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER,
      FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER, FieldType.DATE, FieldType.DATE, FieldType.INTEGER, FieldType.INTEGER, FieldType.INTEGER }, "mtc_get_refGlobalParams_Remote",
      new String[] { "_id", "MobDeviceCode", "DefaultOrgID", "DefaultPriceListID", "DefaultPLAccNodeID", "DefaultLegalEntityID", "DefaultReckTypID", "DefaultPayDelay", "", "", "'0",
          "'0", "MaxPayDelay" }, 1, stdExtraInfo);

  /**
   * Fields are described by IBSFieldInfo here; where a third argument is given, it names the
   * remote column (ContractDocIntRecID from ContractIntDocID, for example), and _id is paired with
   * an empty name.
   */
  public static IBSTableInfo TABLE_INFO_refPartnerConds = new IBSTableInfo("refPartnerConds", "Условия работы с клиентами", R.string.sql_create_refPartnerConds, true, new IBSFieldInfo[] {
      new IBSFieldInfo("_id", FieldType.INTEGER, ""), new IBSFieldInfo("PartnerID", FieldType.INTEGER), new IBSFieldInfo("PartnerUnitID", FieldType.INTEGER),
      new IBSFieldInfo("ContractDocIntRecID", FieldType.INTEGER, "ContractIntDocID"), new IBSFieldInfo("ContractDocAccNodeID", FieldType.INTEGER),
      new IBSFieldInfo("ContractDocNo", FieldType.TEXT, "ContractFullDocNo"), new IBSFieldInfo("ContractOrigDocNo", FieldType.TEXT), new IBSFieldInfo("ContractDocDate", FieldType.DATE),
      new IBSFieldInfo("LegalEntityID", FieldType.INTEGER), new IBSFieldInfo("ReckTypeID", FieldType.INTEGER), new IBSFieldInfo("PriceListID", FieldType.INTEGER),
      new IBSFieldInfo("PLAccNodeID", FieldType.INTEGER), new IBSFieldInfo("PayDelay", FieldType.INTEGER), new IBSFieldInfo("Note", FieldType.TEXT) }, "mtc_get_refPartnerConds_Remote",
      4000, stdExtraInfo);

  /**
   * Built as an IBSDocTableInfo, so its create SQL also creates docOrder_tmp. Local DocStatus,
   * which setOrderStatus fills with App.DocStatus ordinals, is paired with remote SyncStatus, and
   * LastSyncDate with "'strftime('%s')" rather than a remote column.
   */
  public static IBSDocTableInfo TABLE_INFO_docOrder = new IBSDocTableInfo("docOrder", "Заказы", R.string.sql_create_docOrder, false, new IBSFieldInfo[] {
      new IBSFieldInfo("_id", FieldType.INTEGER, ""), new IBSFieldInfo("OrderNo", FieldType.TEXT, "OrigOrderNo"), new IBSFieldInfo("OrgID", FieldType.INTEGER),
      new IBSFieldInfo("LegalEntityID", FieldType.INTEGER), new IBSFieldInfo("ManagerID", FieldType.INTEGER), new IBSFieldInfo("SupervisorID", FieldType.INTEGER),
      new IBSFieldInfo("PartnerID", FieldType.INTEGER), new IBSFieldInfo("PartnerUnitID", FieldType.INTEGER), new IBSFieldInfo("PartnerCondID", FieldType.INTEGER, ""),
      new IBSFieldInfo("OrderDate", FieldType.DATE, "OrderDate"), new IBSFieldInfo("ExecDate", FieldType.DATE, "ExecDate"), new IBSFieldInfo("ReckTypeID", FieldType.INTEGER),
      new IBSFieldInfo("PriceListID", FieldType.INTEGER), new IBSFieldInfo("PLAccNodeID", FieldType.INTEGER), new IBSFieldInfo("PayDelay", FieldType.INTEGER),
      new IBSFieldInfo("DocStatus", FieldType.INTEGER, "SyncStatus"), new IBSFieldInfo("ExternalStatusDate", FieldType.DATE, "StateChangeDate"),
      new IBSFieldInfo("LastSyncDate", FieldType.DATE, "'strftime('%s')"), new IBSFieldInfo("ExternalDocRecID", FieldType.INTEGER, "IntDocID"),
      new IBSFieldInfo("ExternalDocAccNodeID", FieldType.INTEGER, "DocAccNodeID"), new IBSFieldInfo("ExternalDocNo", FieldType.TEXT, "FullDocNo"),
      new IBSFieldInfo("ExternalDocDate", FieldType.DATE, "DocDate"), new IBSFieldInfo("ContractDocRecID", FieldType.INTEGER),
      new IBSFieldInfo("ContractDocAccNodeID", FieldType.INTEGER), new IBSFieldInfo("ContractDocNo", FieldType.TEXT, "ContractFullDocNo"),
      new IBSFieldInfo("ContractDocDate", FieldType.DATE), new IBSFieldInfo("Note", FieldType.TEXT),
      new IBSFieldInfo("TSum_wt", FieldType.DOUBLE), new IBSFieldInfo("TPaySum_wt", FieldType.DOUBLE) }, "mtc_get_docExp_Remote", 100);

  /**
   * MasterID is paired with "?" rather than a remote column; docOrderWares_tmp below uses the same
   * remote procedure.
   */
  public static IBSTableInfo TABLE_INFO_docOrderWares = new IBSTableInfo("docOrderWares",
      "Заказы (товары)", R.string.sql_create_docOrderWares, false, new IBSFieldInfo[] { new IBSFieldInfo("_id", FieldType.INTEGER, ""), new IBSFieldInfo("MasterID", FieldType.INTEGER, "?"),
          new IBSFieldInfo("PosID", FieldType.INTEGER), new IBSFieldInfo("WareID", FieldType.INTEGER), new IBSFieldInfo("Qty", FieldType.DOUBLE),
          new IBSFieldInfo("Price_wt", FieldType.DOUBLE), new IBSFieldInfo("Sum_wt", FieldType.DOUBLE) }, "mtc_get_docExpWares_Ex_Remote", 15, null);

  /**
   * Unlike docOrderWares, it keeps the remote IntDocID and DocAccNodeID, and pairs MasterID with
   * an empty name.
   */
  public static IBSTableInfo TABLE_INFO_docOrderWares_tmp = new IBSTableInfo("docOrderWares_tmp",
      "Заказы (товары) (временная таблица для синхронизации)", R.string.sql_create_docOrderWares_tmp, false, new IBSFieldInfo[] { new IBSFieldInfo("_id", FieldType.INTEGER, ""),
          new IBSFieldInfo("MasterID", FieldType.INTEGER, ""), new IBSFieldInfo("IntDocID", FieldType.INTEGER), new IBSFieldInfo("DocAccNodeID", FieldType.INTEGER),
          new IBSFieldInfo("PosID", FieldType.INTEGER), new IBSFieldInfo("WareID", FieldType.INTEGER),
          new IBSFieldInfo("Qty", FieldType.DOUBLE),
          new IBSFieldInfo("Price_wt", FieldType.DOUBLE), new IBSFieldInfo("Sum_wt", FieldType.DOUBLE) }, "mtc_get_docExpWares_Ex_Remote", 15, null);

  /**
   * ManagerID is paired with "?", the order links OrderDocRecID, DocOrderAccNodeID and OrderID
   * with empty names, and IsExported with "'1".
   */
  public static IBSTableInfo TABLE_INFO_docCashRec = new IBSTableInfo("docCashRec", "Оплаты", R.string.sql_create_docCashRec, false, new IBSFieldInfo[] {
      new IBSFieldInfo("_id", FieldType.INTEGER, ""), new IBSFieldInfo("DocNo", FieldType.TEXT, "FullDocNo"), new IBSFieldInfo("DocDate", FieldType.DATE),
      new IBSFieldInfo("ExternalDocRecID", FieldType.INTEGER, "IntDocID"), new IBSFieldInfo("ExternalDocAccNodeID", FieldType.INTEGER, "DocAccNodeID"),
      new IBSFieldInfo("ExternalDocNo", FieldType.TEXT, "FullDocNo"), new IBSFieldInfo("ManagerID", FieldType.INTEGER, "?"), new IBSFieldInfo("PartnerID", FieldType.INTEGER),
      new IBSFieldInfo("PartnerUnitID", FieldType.INTEGER), new IBSFieldInfo("ReckTypeID", FieldType.INTEGER), new IBSFieldInfo("LegalEntityID", FieldType.INTEGER),
      new IBSFieldInfo("OrderDocRecID", FieldType.INTEGER, ""), new IBSFieldInfo("DocOrderAccNodeID", FieldType.INTEGER, ""), new IBSFieldInfo("OrderID", FieldType.INTEGER, ""),
      new IBSFieldInfo("Sum_wt", FieldType.DOUBLE), new IBSFieldInfo("IsExported", FieldType.INTEGER, "'1") }, "mtc_get_docCashRec_Remote", 10, null);

  public static IBSTableInfo TABLE_INFO_docCashExp = new IBSTableInfo("docCashExp", "Изъятия денег", R.string.sql_create_docCashExp, false, new IBSFieldInfo[] {
      new IBSFieldInfo("_id", FieldType.INTEGER, ""), new IBSFieldInfo("ExternalDocNo", FieldType.TEXT, "FullDocNo"), new IBSFieldInfo("ExternalDocDate", FieldType.DATE, "DocDate"),
      new IBSFieldInfo("ExternalDocRecID", FieldType.INTEGER, "IntDocID"), new IBSFieldInfo("ExternalDocAccNodeID", FieldType.INTEGER, "DocAccNodeID"),
      new IBSFieldInfo("ManagerID", FieldType.INTEGER, "?"), new IBSFieldInfo("LegalEntityID", FieldType.INTEGER), new IBSFieldInfo("PayPurpose", FieldType.TEXT),
      new IBSFieldInfo("Sum_wt", FieldType.DOUBLE) }, "mtc_get_docCashExp_Remote", 10, null);

  /**
   * Only movWareRems is listed; getIBSMoveTableInfos exposes this array.
   */
  private static final IBSTableInfo[] ibsMoveTableInfos = new IBSTableInfo[] { TABLE_INFO_movWareRems };

  // / <summary>
  // / Расширяет класс DB.IBSTableInfo: getCreateSQL дополнительно возвращает DDL таблицы с суффиксом "_tmp"
  // /   без PRIMARY KEY для "_id"
  // / </summary>
  public static class IBSDocTableInfo extends DB.IBSTableInfo
  {
    public IBSDocTableInfo(String tableName, String tableDescription, int createDDLStringResID, boolean isSimpleRef, IBSFieldInfo[] fieldInfos, String importStoredProcName,
        int defaultRecordCount)
    {
      // Passes null as the extra-info provider, so document tables built this way carry none.
      super(tableName, tableDescription, createDDLStringResID, isSimpleRef, fieldInfos, importStoredProcName, defaultRecordCount, null);
    }

    // / <summary>
    // / Возвращает SQL создания таблицы без дополнений getCreateSQL
    // / </summary>
    public String getBasicCreateSQL(Resources resources)
    {
      // Calls the superclass version directly, so it bypasses the override below.
      return super.getCreateSQL(resources);
    }

    @Override
    public String getCreateSQL(Resources resources)
    {
      // Starts from the unmodified batch; calling getCreateSQL here would recurse without end.
      String sql = getBasicCreateSQL(resources);

      String[] commands = splitSQLBatch(sql);
      // Copies every command and adds one slot at the end, so the original statements keep their
      // order and the temp table is created last.
      String[] newCommands = Arrays.copyOf(commands, commands.length + 1);
      // Derived from the first command only: the table name becomes tableName plus "_tmp",
      // comments are stripped and the PRIMARY KEY on _id is removed. For docOrder, for example,
      // the extra command creates docOrder_tmp.
      newCommands[newCommands.length - 1] = removePrimaryKeyDefForId(removeSQLComments(DB.replaceCreateTableName(newCommands[0], tableName + "_tmp")));
      // Unlike getTempTableCreateSQL, which returns only the temp statement, this returns the full
      // original batch plus the temp statement.
      return makeSQLBatch(newCommands);
    }
  }
}
