/*
 * Opens the app's SQLite database at schema version 8 and brings older files forward. onUpgrade
 * enters a switch at the stored version and falls through every later case, so each
 * upgradeToVersion_N step runs once and in order, all inside one transaction. Most steps either
 * rebuild a table from SQL kept in string resources, copying the old rows across, or drop and
 * recreate a table. Any exception skips setTransactionSuccessful, so the whole chain rolls back
 * and the file keeps its old schema.
 */
package ua.quarara.mobiletrade.db;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import ua.quarara.common.DB;
import ua.quarara.common.DBHelper;
import ua.quarara.common.IBSApplication;
import ua.quarara.mobiletrade.App;
import ua.quarara.mobiletrade.R;

public class AppDBHelper extends DBHelper {

    private static final String IBS_DB_NAME = "IBSMobileData.db";
    /**
     * Must equal the version reached by the last case in onUpgrade; raising it needs a new case
     * and step, or the version number moves with no schema change.
     */
    private static final int IBS_DB_VERSION = 8;

    /**
     * Конструктор.
     */
    public AppDBHelper() {
        super(IBS_DB_NAME, IBS_DB_VERSION);
    }

    /**
     * Обновление структуры БД до последней версии.
     * 
     * @param db База данных
     * @param oldVersion Предыдущая версия
     * @param newVersion Новая версия
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Example: a file at version 5 enters case 5 and runs steps 6, 7 and 8. A version
            // outside 1..7 matches no case, so no step runs and the empty transaction commits.
            switch (oldVersion) {
                case 1:
                    upgradeToVersion_2(db);
                    oldVersion++; // no break
                case 2:
                    upgradeToVersion_3(db);
                    oldVersion++; // no break
                case 3:
                    upgradeToVersion_4(db);
                    oldVersion++; // no break
                case 4:
                    upgradeToVersion_5(db);
                    oldVersion++; // no break
                case 5:
                    upgradeToVersion_6(db);
                    oldVersion++; // no break
                case 6:
                    upgradeToVersion_7(db);
                    oldVersion++; // no break
                case 7:
                    upgradeToVersion_8(db);
                    oldVersion++;
                    break;
            }
            // Reached only when every step returned normally; without it, endTransaction rolls the
            // changes back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Обработка понижения уровня БД.
     * 
     * @param db База данных
     * @param oldVersion Предыдущая версия
     * @param newVersion Новая версия
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        App.getLoggedInUser();
    }

    /**
     * Обновляет структуру с версии 1 до версии 2.
     */
    void upgradeToVersion_2(SQLiteDatabase db) {
        Resources resources = IBSApplication.getGlobalResources();
        db.execSQL("ALTER TABLE docOrder ADD COLUMN TPaySum_wt real");
        db.execSQL("UPDATE docOrder SET TPaySum_wt = 0.0");
        // The column is added and filled first because INSERT ... SELECT * below copies by
        // position, so the recreated table must have the same columns in the same order.
        db.execSQL("ALTER TABLE docOrder RENAME TO docOrder_old");
        // Удаляем модификации индексов, чтобы далее использовать оригинальные имена
        db.execSQL("DROP INDEX idx_docOrder_PartnerID_PartnerUnitID");
        db.execSQL("DROP INDEX idx_docOrder_PLAccNodeID_PriceListID");
        db.execSQL("DROP INDEX idx_docOrder_ManagerID");
        db.execSQL("DROP INDEX idx_docOrder_ExternalDocAccNodeID_ExternalDocRecID");
        // Удаляем временные таблицы/индексы, чтобы далее использовать оригинальные имена
        db.execSQL("DROP TABLE docOrder_tmp");
        String sql = resources.getString(R.string.sql_v2_create_docOrder);
        DB.execSQLBatch(db, sql);
        // The same create SQL is turned into its temp-table variant, replacing the docOrder_tmp
        // dropped above.
        DB.execSQLBatch(db, AppDB.getTempTableCreateSQL(sql));
        db.execSQL("INSERT INTO docOrder SELECT * FROM docOrder_old");
        db.execSQL("DROP TABLE docOrder_old");
        db.execSQL("ALTER TABLE refEmps ADD COLUMN CanChangeDocConds integer");
        db.execSQL("UPDATE refEmps SET CanChangeDocConds = 0");
        db.execSQL("ALTER TABLE refEmps RENAME TO refEmps_old");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v2_create_refEmps));
        db.execSQL("INSERT INTO refEmps SELECT * FROM refEmps_old");
        db.execSQL("DROP TABLE refEmps_old");
        db.execSQL("ALTER TABLE refGlobalParams ADD COLUMN LastOrderDocNo integer");
        db.execSQL("ALTER TABLE refGlobalParams ADD COLUMN LastPayDocNo integer");
        db.execSQL("UPDATE refGlobalParams SET LastOrderDocNo = 0, LastPayDocNo = 0");
        db.execSQL("ALTER TABLE refGlobalParams RENAME TO refGlobalParams_old");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v2_create_refGlobalParams));
        db.execSQL("INSERT INTO refGlobalParams SELECT * FROM refGlobalParams_old");
        db.execSQL("DROP TABLE refGlobalParams_old");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v2_create_docPay));
    }

    /**
     * Обновляет структуру с версии 2 до версии 3.
     */
    void upgradeToVersion_3(SQLiteDatabase db) {
        Resources resources = IBSApplication.getGlobalResources();
        // docPay is dropped with its rows and recreated empty from the version 3 definition.
        db.execSQL("DROP TABLE docPay");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v3_create_docPay));
    }

    /**
     * Обновляет структуру с версии 3 до версии 4.
     */
    void upgradeToVersion_4(SQLiteDatabase db) {
        Resources resources = IBSApplication.getGlobalResources();
        DB.execSQLBatch(db, resources.getString(R.string.sql_v4_create_docCashPayment));
        // Copies docPay rows by position into the new table before docPay is dropped, so both
        // definitions need matching columns.
        db.execSQL("INSERT INTO docCashPayment SELECT * FROM docPay");
        db.execSQL("DROP TABLE docPay");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v4_create_docCashWithdrawal));
    }

    /**
     * Обновляет структуру с версии 4 до версии 5.
     */
    void upgradeToVersion_5(SQLiteDatabase db) {
        Resources resources = IBSApplication.getGlobalResources();
        // Existing docCashWithdrawal rows are discarded; the table is recreated empty.
        db.execSQL("DROP TABLE docCashWithdrawal");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v5_create_docCashWithdrawal));
    }

    /**
     * Обновляет структуру с версии 5 до версии 6.
     */
    void upgradeToVersion_6(SQLiteDatabase db) {
        Resources resources = IBSApplication.getGlobalResources();
        // Same add, fill, rebuild and copy pattern as in version 2; the new table's column order
        // must match for SELECT *.
        db.execSQL("ALTER TABLE refGlobalParams ADD COLUMN MaxPayDelay integer");
        db.execSQL("UPDATE refGlobalParams SET MaxPayDelay = 0");
        db.execSQL("ALTER TABLE refGlobalParams RENAME TO refGlobalParams_old");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v6_create_refGlobalParams));
        db.execSQL("INSERT INTO refGlobalParams SELECT * FROM refGlobalParams_old");
        db.execSQL("DROP TABLE refGlobalParams_old");
    }

    /**
     * Обновляет структуру с версии 6 до версии 7.
     */
    void upgradeToVersion_7(SQLiteDatabase db) {
        Resources resources = IBSApplication.getGlobalResources();
        // Each new table is created and filled from its source before that source is dropped;
        // moving a DROP earlier would lose the rows to import.
        DB.execSQLBatch(db, resources.getString(R.string.sql_v7_create_docCashRec));
        DB.execSQLBatch(db, resources.getString(R.string.sql_v7_import_docCashRec));
        DB.execSQLBatch(db, "DROP TABLE docCashPayment");
        DB.execSQLBatch(db, resources.getString(R.string.sql_v7_create_docCashExp));
        DB.execSQLBatch(db, resources.getString(R.string.sql_v7_import_docCashExp));
        DB.execSQLBatch(db, "DROP TABLE docCashWithdrawal");
    }

    /**
     * Обновляет структуру с версии 7 до версии 8.
     */
    void upgradeToVersion_8(SQLiteDatabase db) {
        // Replaces the single-column index with one on ManagerID then DocDate, which still serves
        // lookups by ManagerID alone.
        DB.execSQLBatch(db, "DROP INDEX idx_docCashRec_ManagerID");
        DB.execSQLBatch(db, "CREATE INDEX idx_docCashRec_ManagerID_DocDate ON docCashRec(ManagerID, DocDate)");
    }

}
