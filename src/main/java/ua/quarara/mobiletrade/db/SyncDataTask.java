/*
 * Runs one background synchronization between the device's local SQLite database and a remote SQL
 * Server database, reached through the jTDS JDBC driver. The constructor reads the server settings
 * from shared preferences. doInBackground then works in a fixed order: it connects, checks the
 * device and pushes changed PIN codes. Next it uploads ready orders and payments and imports the
 * non-movement reference tables. After that it downloads orders and cash documents and finally
 * imports the movement tables. Every stage writes into one shared progress object and calls
 * publishProgress. The counts, or the caught exception, come back as a result object that the
 * UI-thread callbacks pass on together with the elapsed seconds.
 */
package ua.quarara.mobiletrade.db;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ua.quarara.common.DB;
import ua.quarara.common.IBS;
import ua.quarara.common.IBSApplication;
import ua.quarara.mobiletrade.App;
import ua.quarara.mobiletrade.R;

/**
 * Takes exactly one SyncParams and reports progress with the single reused SyncDataTaskProgress
 * instance. Its result is a SyncDataTaskResults that carries either counters or the error; most
 * failures are caught and returned rather than rethrown.
 */
public class SyncDataTask extends AsyncTask<SyncDataTask.SyncParams, SyncDataTask.SyncDataTaskProgress, SyncDataTask.SyncDataTaskResults> {

	/** Параметры выполнения задачи синхронизации. */
	public static class SyncParams {
		
		/** Режим синхронизации, задающий то, какие данные скачивать с синхро-сервера 
		 * (см. {@link ua.quarara.mobiletrade.App.SyncMode SyncMode}). */
		public final App.SyncMode syncMode;
		
		/** Режим синхронизации документов, определяющий, нужно ли выгружать/обновлять данные на синхро-сервере.
		 * Определяется автоматически по заданному {@link #syncMode}. */
		public final DocSyncMode docSyncMode;
		
		/** Список ссылочных таблиц, данные для которых нужно загрузить с синхро-сервера. */
		public final DB.IBSTableInfo[] refsToSync;
		
		/** Вернуть список таблиц, данные для которых нужно загрузить ПЕРВЫМИ. */
		public DB.IBSTableInfo[] getTablesToSyncFirst() { return tablesToSyncFirst; }
		
		/** Вернуть список таблиц, данные для которых нужно загрузить ПОСЛЕДНИМИ. */
		public DB.IBSTableInfo[] getTablesToSyncLast() { return tablesToSyncLast; }
		
		/** Таблицы, данные для которых нужно загрузить ПЕРВЫМИ, до импорта заказов (справочники). */
		private final DB.IBSTableInfo[] tablesToSyncFirst;
		
		/** Таблицы, данные для которых нужно загрузить ПОСЛЕДНИМИ, после импорта заказов (таблицы движения). */
		private final DB.IBSTableInfo[] tablesToSyncLast;
		
		/** Конструктор задает {@link #syncMode} и по нему вычисляет {@link #refsToSync} и {@link #docSyncMode}. */
		public SyncParams(App.SyncMode syncMode) {
			// These counters first size the two arrays and are then reset to serve as write
			// indexes for the second pass.
			int tablesFirstCount = 0, tablesLastCount = 0;
			this.syncMode = syncMode;
			
			DB.IBSTableInfo[] refs = null;
			DocSyncMode docSyncMode = DocSyncMode.NONE;
			// Each mode fixes both the table list and the document mode. For example,
			// SYNC_NEW_DOCS yields the price and remainder tables with UNSYNCED_ONLY, and
			// SYNC_REFS yields every reference table with NONE.
			switch (syncMode) {
			case SYNC_EMPS:
				refs = new DB.IBSTableInfo[] { AppDB.TABLE_INFO_refEmps };
				docSyncMode = DocSyncMode.NONE;
				break;
			case SYNC_REFS:
				refs = AppDB.getIBSRefTableInfos();
				docSyncMode = DocSyncMode.NONE;
				break;
			case SYNC_NEW_DOCS:
				refs = new DB.IBSTableInfo[] { AppDB.TABLE_INFO_refWarePrices, AppDB.TABLE_INFO_movWareRems };
				docSyncMode = DocSyncMode.UNSYNCED_ONLY;
				break;
			case SYNC_NEW_DOCS_FAST:
				// The fast mode loads no tables at all, so both table arrays below end up with
				// length zero and only documents are exchanged.
				refs = null;
				docSyncMode = DocSyncMode.UNSYNCED_ONLY;
				break;
			case SYNC_ALL_DOCS:
				refs = new DB.IBSTableInfo[] { AppDB.TABLE_INFO_refWarePrices, AppDB.TABLE_INFO_movWareRems };
				docSyncMode = DocSyncMode.ALL;
				break;
			case SYNC_ALL:
				refs = AppDB.getIBSRefTableInfos();
				docSyncMode = DocSyncMode.ALL;
				break;
			}
			
			// The first pass only validates and counts, because the arrays below are fixed-size
			// and must be allocated before they are filled.
			if (refs != null && refs.length > 0) {
				// refsToSync keeps its own copy of the selected list and stays null when nothing
				// was selected.
				this.refsToSync = Arrays.copyOf(refs, refs.length);
				for (DB.IBSTableInfo tableInfo : refs) {
					// A table that is not a simple reference aborts construction with a
					// RuntimeException, because importTableFromSyncServer accepts only simple
					// references.
					if (!tableInfo.isSimpleRef)
						throw new RuntimeException(getClass().getSimpleName() + ": refsToSync must not contain items with isSimpleRef != true.");
					// Membership in the movement-table set decides whether a table is loaded after
					// document download (last) or before it (first).
					if (IBS.contains(AppDB.getIBSMoveTableInfos(), tableInfo)) {
						tablesLastCount++;
					} else {
						tablesFirstCount++;
					}
				}
			} else {
				this.refsToSync = null;
			}
			
			// Both arrays are always created, possibly with length zero, so doInBackground can
			// read their length without a null check.
			this.tablesToSyncFirst = new DB.IBSTableInfo[tablesFirstCount];
			this.tablesToSyncLast = new DB.IBSTableInfo[tablesLastCount];
			tablesFirstCount = 0;
			tablesLastCount = 0;
			// The second pass walks refs in its original order, so each group keeps its relative
			// order. For example, with {prices, remainders} where only remainders is a movement
			// table, first becomes {prices} and last becomes {remainders}.
			if (this.refsToSync != null) {
				for (DB.IBSTableInfo mt : refs) {
					if (IBS.contains(AppDB.getIBSMoveTableInfos(), mt)) {
						tablesToSyncLast[tablesLastCount++] = mt;
					} else {
						tablesToSyncFirst[tablesFirstCount++] = mt;
					}
				}
			}
			// The local docSyncMode is assigned to the final field only after the switch, because
			// the switch may change it in several branches.
			this.docSyncMode = docSyncMode;
		}
	}

	/** Режим синхронизации документов, определяющий, нужно ли выгружать/обновлять данные на синхро-сервере. */
	public enum DocSyncMode {
		/** Выгружать и загружать документы не нужно. */
		NONE,
		/** Нужно выгрузить новые документы на сервер и загрузить с сервера только несинхронизированные документы. */
		UNSYNCED_ONLY,
		/** Нужно выгрузить новые документы на сервер, очистить документы менеджера на мобильном устройстве и загрузить с сервера все документы. */
		ALL
	}

	/**
	 * This single progress object is mutated on the background thread and handed to every
	 * publishProgress call, so UI listeners always receive this same instance.
	 */
	private final SyncDataTaskProgress fProgress = new SyncDataTaskProgress();

	/**
	 * This is the local application database that the import, upload and download steps read from
	 * and write to.
	 */
	private final AppDB fDB;

	/**
	 * Resources supply localized messages and also several SQL texts stored as string resources,
	 * such as the PIN-code query and the order cleanup batch.
	 */
	private final Resources fResources;

	/** Имя сервера, из параметра "SyncServerName". */
	private final String syncServerName;

	/** Имя БД, из параметра "SyncDatabase". */
	private final String syncDatabase;
	
	/** Логин на сервере, из параметра "SyncServerLogin". */
	private final String syncServerLogin;
	
	/** Пароль на сервере, из параметра "SyncServerPassword". */
	private final String syncServerPassword;

	/** Идентификатор данного мобильного устройства. */
	private final String fDeviceID;

	/** Признак отладочного режима синхронизации. */
	private final boolean debugMode;

	/**
	 * Reads the connection settings once, when the task is created. Construction fails if the
	 * server name, database or login is empty, so a task is never started without them.
	 */
	public SyncDataTask() {
		final String methodID = getClass().getSimpleName() + ".onPreExecute";
		debugMode = true;
		fDB = AppDB.getInstance();
		fResources = IBSApplication.getGlobalResources();
		// The device ID is sent as the first argument of every remote procedure call and is
		// formatted into the device check command.
		fDeviceID = App.getDeviceID();
		
		final SharedPreferences sp = IBSApplication.getDefaultSharedPreferences();
		// Values are trimmed before the emptiness check, so a setting made only of spaces counts
		// as missing.
		syncServerName = sp.getString("SyncServerName", "").trim();
		syncDatabase = sp.getString("SyncDatabase", "").trim();
		syncServerLogin = sp.getString("SyncServerLogin", "").trim();
		// The password is neither trimmed nor checked and may stay null; it is passed to
		// DriverManager unchanged.
		syncServerPassword = sp.getString("SyncServerPassword", null);
		if (syncServerName == null || syncServerName.length() == 0 || syncDatabase == null || syncDatabase.length() == 0 || syncServerLogin == null || syncServerLogin.length() == 0)
			throw new RuntimeException(methodID + ": sync server name, database or login not specified.");
	}

	/** Подытоживает действия, предпринятые фоновой задачей (см. {@link SyncDataTaskResults}). */
	public static class SyncDataTaskResults {
		/** Режим синхронизации. */
		public final App.SyncMode syncMode;
		/** Число заказов, загруженных на сервер. */
		public final int uploadOrderCount;
		/** Число документов оплаты, загруженных на сервер. */
		public final int uploadPaymentCount;
		/** Число заказов, загруженных на устройство с сервера. */
		public final int totalDownloadOrderCount;
		/** Число заказов, которые были удалены с устройства (так как соответствующие документы были удалены на сервере). */
		public final int deletedOrderCount;
		/** Число документов прихода денег в кассу, загруженных на устройство с сервера. */
		public final int totalDownloadCashRecCount;
		/** Число документов прихода денег в кассу, которые были удалены с устройства (так как соответствующие документы были удалены на сервере). */
		public final int deletedCashRecCount;
		/** Число документов расхода денег из кассы, загруженных на устройство с сервера. */
		public final int totalDownloadCashExpCount;
		/** Число документов расхода денег из кассы, которые были удалены с устройства (так как соответствующие документы были удалены на сервере). */
		public final int deletedCashExpCount;
		/** Не-null при наличии ошибки. */
		public final Exception error;
	
		/** Конструктор с параметрами-результатами выполнения задачи.
		 * @param syncMode режим синхронизации.
		 * @param uploadOrderCount число заказов, выгруженных на сервер.
		 * @param uploadPaymentCount число документов оплаты, выгруженных на сервер.
		 * @param totalDownloadOrderCount число заказов, загруженных на устройство с сервера (всего).
		 * @param deletedOrderCount число заказов, которые были удалены с устройства.
		 * @param totalDownloadCashRecCount число документов прихода денег в кассу, загруженных на устройство с сервера (всего). 
		 * @param deletedCashRecCount число документов прихода денег в кассу, которые были удалены с устройства.
		 * @param totalDownloadCashExpCount число документов расхода денег из кассы, загруженных на устройство с сервера (всего). 
		 * @param deletedCashExpCount число документов расхода денег из кассы, которые были удалены с устройства.
		 * @param error не-null при наличии ошибки.
		 */
		public SyncDataTaskResults(App.SyncMode syncMode, int uploadOrderCount, int uploadPaymentCount, int totalDownloadOrderCount, int deletedOrderCount, int totalDownloadCashRecCount, int deletedCashRecCount, int totalDownloadCashExpCount, int deletedCashExpCount, Exception error) {
			// The values are stored as given; a non-null error marks a failed run even when some
			// counters are non-zero.
			this.syncMode = syncMode;
			this.uploadOrderCount = uploadOrderCount;
			this.uploadPaymentCount = uploadPaymentCount;
			this.totalDownloadOrderCount = totalDownloadOrderCount;
			this.deletedOrderCount = deletedOrderCount;
			this.totalDownloadCashRecCount = totalDownloadCashRecCount;
			this.deletedCashRecCount = deletedCashRecCount;
			this.totalDownloadCashExpCount = totalDownloadCashExpCount;
			this.deletedCashExpCount = deletedCashExpCount;
			this.error = error;
		}

		/**
		 * These key suffixes are appended to a caller-supplied prefix, so several results can
		 * share one Bundle. For example, the prefix "last" gives the key "last_syncMode".
		 */
		private static final String STATE_syncMode = "_syncMode";
		private static final String STATE_uploadOrderCount = "_uploadOrderCount";
		private static final String STATE_uploadPaymentCount = "_uploadPaymentCount";
		private static final String STATE_totalDownloadOrderCount = "_totalDownloadOrderCount";
		private static final String STATE_deletedOrderCount = "_deletedOrderCount";
		private static final String STATE_totalDownloadCashRecCount = "_totalDownloadCashRecCount";
		private static final String STATE_deletedCashRecCount = "_deletedCashRecCount";
		private static final String STATE_totalDownloadCashExpCount = "_totalDownloadCashExpCount";
		private static final String STATE_deletedCashExpCount = "_deletedCashExpCount";
		private static final String STATE_error = "_error";

		/** Конструктор, берущий все данные из заданного параметра, формируемые методом {@link #saveToBundle SaveToBundle}; символьный параметр {@code prefix} - префикс для ключей/полей заданного Bundle. */
		public SyncDataTaskResults(Bundle bundle, String prefix) {
			// A missing int key reads back as 0, and a missing serializable key reads back as
			// null, so an empty Bundle produces a zeroed result with no error.
			syncMode = (App.SyncMode)bundle.getSerializable(prefix + STATE_syncMode);
			uploadOrderCount = bundle.getInt(prefix + STATE_uploadOrderCount);
			uploadPaymentCount = bundle.getInt(prefix + STATE_uploadPaymentCount);
			totalDownloadOrderCount = bundle.getInt(prefix + STATE_totalDownloadOrderCount);
			deletedOrderCount = bundle.getInt(prefix + STATE_deletedOrderCount);
			totalDownloadCashRecCount = bundle.getInt(prefix + STATE_totalDownloadCashRecCount);
			deletedCashRecCount = bundle.getInt(prefix + STATE_deletedCashRecCount);
			totalDownloadCashExpCount = bundle.getInt(prefix + STATE_totalDownloadCashExpCount);
			deletedCashExpCount = bundle.getInt(prefix + STATE_deletedCashExpCount);
			// The error comes back through Java serialization, which Throwable supports; it is the
			// same object type that saveToBundle stored.
			error = (Exception)bundle.getSerializable(prefix + STATE_error); 
		}

		/** Сохраняет в заданном параметре все поля {@code this} объекта; символьный параметр {@code prefix} - префикс для ключей/полей заданного Bundle. */
		public void saveToBundle(Bundle bundle, String prefix) {
			// The enum and the exception are stored as Serializable values and every counter as an
			// int, matching the reads in the Bundle constructor.
			bundle.putSerializable(prefix + STATE_syncMode, syncMode);
			bundle.putInt(prefix + STATE_uploadOrderCount, uploadOrderCount);
			bundle.putInt(prefix + STATE_uploadPaymentCount, uploadPaymentCount);
			bundle.putInt(prefix + STATE_totalDownloadOrderCount, totalDownloadOrderCount);
			bundle.putInt(prefix + STATE_deletedOrderCount, deletedOrderCount);
			bundle.putInt(prefix + STATE_totalDownloadCashRecCount, totalDownloadCashRecCount);
			bundle.putInt(prefix + STATE_deletedCashRecCount, deletedCashRecCount);
			bundle.putInt(prefix + STATE_totalDownloadCashExpCount, totalDownloadCashExpCount);
			bundle.putInt(prefix + STATE_deletedCashExpCount, deletedCashExpCount);
			bundle.putSerializable(prefix + STATE_error, error);
		}
	}

	/**
	 *  Возможные значения для {@link SyncDataTask.SyncDataTaskProgress#syncStage SyncDataTaskProgress.syncStage}. 
	 */
	public static enum SyncStage {
		/** Нулевое значение. */
		SYNC_STAGE_NONE,
		/** Создание подключения к БД синхро-сервера. */
		SYNC_STAGE_INIT,
		/** Отправка (выгрузка) заказов на сервер. */
		SYNC_STAGE_ORDERS_OUT,
		/** Отправка (выгрузка) документов оплаты на сервер. */
		SYNC_STAGE_PAYMENTS_OUT,
		/** Получение (загрузка) с сервера ссылочных данных (за исключением таблиц движения). */
		SYNC_STAGE_REFS,
		/** Получение (загрузка) с сервера документов. */
		SYNC_STAGE_DOCS_IN,
		/** Получение (загрузка) с сервера таблиц движения (остатков товаров). */
		SYNC_STAGE_REMS
	}

	/** Содержит информацию о текущем состоянии процесса синхронизации. */
	public static class SyncDataTaskProgress {

		/** Возвращает текущую стадию синхронизации (см. {@link SyncStage SyncStage}). */
		public SyncStage syncStage;

		/** Возвращает число под-задач для текущей стадии {@link #syncStage}. */
		public int stageItemCount;
		
		/** Номер текущей под-задачи для текущей стадии {@link #syncStage}. */
		public int stageItemIndex;

		/** Символьное название текущей под-задачи. */
		public String stageItemName;

		/** Число записей-вхождений для текущей под-задачи. */
		public int stageItemRecordCount;

		/** Число записей-вхождений, обработанных для текущей под-задачи. */
		public int stageItemRecNo;

		/** Скопировать все поля из {@code this} в заданный параметр. */
		public void copyTo(SyncDataTaskProgress destination) {
			// Copying onto itself is skipped because it would change nothing.
			if (destination != this) {
				destination.syncStage = this.syncStage;
				destination.stageItemCount = this.stageItemCount;
				destination.stageItemIndex = this.stageItemIndex;
				destination.stageItemName = this.stageItemName;
				destination.stageItemRecordCount = this.stageItemRecordCount;
				destination.stageItemRecNo = this.stageItemRecNo;
			}
		}

		/**
		 * Unlike the result keys, these carry no leading underscore, so any separator must be part
		 * of the prefix. For example, "p_" gives "p_SYNC_STAGE".
		 */
		private static final String STATE_SYNCSTAGE = "SYNC_STAGE";

		private static final String STATE_ITEMCOUNT = "ITEM_COUNT";

		private static final String STATE_ITEMINDEX = "ITEM_INDEX";

		private static final String STATE_ITEMNAME = "ITEM_NAME";

		private static final String STATE_ITEMRECCOUNT = "ITEM_RECORD_COUNT";

		private static final String STATE_ITEMRECNO = "ITEM_REC_NO";

		/** Сохраняет в заданном параметре все поля {@code this} объекта; символьный параметр {@code prefix} - префикс для ключей/полей заданного Bundle. */
		public void saveToBundle(Bundle bundle, String prefix) {
			// The stage enum goes in as Serializable and is read back with a cast in
			// loadFromBundle.
			bundle.putSerializable(prefix + STATE_SYNCSTAGE, syncStage);
			bundle.putInt(prefix + STATE_ITEMCOUNT, stageItemCount);
			bundle.putInt(prefix + STATE_ITEMINDEX, stageItemIndex);
			bundle.putString(prefix + STATE_ITEMNAME, stageItemName);
			bundle.putInt(prefix + STATE_ITEMRECCOUNT, stageItemRecordCount);
			bundle.putInt(prefix + STATE_ITEMRECNO, stageItemRecNo);
		}

		/** Заполнить все поля данного объекта значениями, взятыми из заданного параметра; 
		 * символьный параметр {@code prefix} - префикс для ключей/полей заданного Bundle; 
		 * метод следует использовать, чтобы восстановить объект, со значениями, созданными посредством {@link #saveToBundle SaveToBundle()}. */
		public void loadFromBundle(Bundle bundle, String prefix) {
			try {
				syncStage = (SyncStage)bundle.getSerializable(prefix + STATE_SYNCSTAGE); /* null value won't cause an exception here */
			} catch (ClassCastException e) {
				// A value of the wrong type under the stage key becomes a RuntimeException that
				// names the prefix, keeping the ClassCastException as its cause.
				throw new RuntimeException(getClass().getSimpleName() + ".loadFromBundle(prefix = '" + prefix + "'): STATE_SYNCSTAGE bundle value must be of SyncStage type.", e);
			}
			// Missing int keys read as 0 and a missing name reads as null, so restoring from an
			// empty Bundle zeroes the object.
			stageItemCount = bundle.getInt(prefix + STATE_ITEMCOUNT);
			stageItemIndex = bundle.getInt(prefix + STATE_ITEMINDEX);
			stageItemName = bundle.getString(prefix + STATE_ITEMNAME);
			stageItemRecordCount = bundle.getInt(prefix + STATE_ITEMRECCOUNT);
			stageItemRecNo = bundle.getInt(prefix + STATE_ITEMRECNO);
		}
	}

	/**
	 * The connection is opened in doInBackground and used by every upload and download helper,
	 * which assume it is open. It is closed and set to null on both the success and the error
	 * path.
	 */
	private Connection syncConnection;
	/**
	 * This is copied from the parameters so that onCancelled can build a zeroed result with the
	 * right mode.
	 */
	private App.SyncMode syncMode;

	/**
	 * When this is null, progress updates are simply dropped.
	 */
	OnProgressUpdateSyncDataTaskListener onProgressUpdateListener;
	public void setOnProgressUpdate(OnProgressUpdateSyncDataTaskListener listener) { onProgressUpdateListener = listener; }

	private OnPostExecuteSyncDataTaskListener onPostExecuteSyncDataTaskListener;
	/** Устанавливает указанный обработчик события onPostExecuteSyncDataTask(). 
	 * <b>Внимание!!</b> Не путайте с методом #onPostExecute() класса AsyncTask!. */
	public void setOnPostExecuteSyncDataTaskListener(OnPostExecuteSyncDataTaskListener listener) { onPostExecuteSyncDataTaskListener = listener; }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The start time is taken on the UI thread just before the background work begins; both
		// end callbacks subtract it.
		tStart = System.currentTimeMillis();
	}

	/**
	 * Every step runs on the background thread. A failure anywhere inside the outer try, including
	 * cancellation signalled by InterruptedException, ends as a result whose error is set and
	 * whose counters show what was done before the failure.
	 */
	@Override
	protected SyncDataTaskResults doInBackground(SyncParams... params) {
		final String methodID = getClass().getSimpleName() + ".doInBackground";
		// The counters are declared outside the try, so the catch block can report the partial
		// work done before an exception.
		int uploadOrderCount = 0, uploadPayCount = 0, totalDownloadOrderCount = 0, deletedOrderCount = 0, totalDownloadCashRecCount = 0, deletedCashRecCount = 0, totalDownloadCashExpCount = 0, deletedCashExpCount = 0;
		// params check
		if (params == null || params.length != 1)
			throw new RuntimeException(methodID + ": must pass exactly one SyncParams parameter to method.");
		// The parameter check above sits outside the try, so a wrong argument count propagates as
		// a RuntimeException instead of becoming an error result.
		syncMode = params[0].syncMode;
		try {
			String url, serverName, port, instance;

			try {
				// Loading the class by name registers the jTDS driver with DriverManager, so the
				// jdbc:jtds URL below can be resolved.
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
			}
			catch (ClassNotFoundException e) {
				throw new Exception("jtds driver class not found. Check project's Build Path, make sure that jtds-x.x.x.jar library is used in project and present as \"Libraries\" and \"Order and Export\" tabs.", e);
			}

			SyncDataTaskProgress p = fProgress;
			p.syncStage = SyncDataTask.SyncStage.SYNC_STAGE_INIT;
			// The init stage has three sub-steps: connecting, checking the device and saving PIN
			// codes. A record count of -1 means no record-level progress is shown.
			p.stageItemCount = 3;
			p.stageItemRecordCount = -1;
			p.stageItemRecNo = -1;
			p.stageItemIndex = 0;
			// The stage name is a localized template filled with the configured server name.
			p.stageItemName = String.format(fResources.getString(R.string.sync_stage_init_connecting), syncServerName);
			publishProgress(p);

			// server name may be given as "host[\instance][:port]", with ',' or ' ' also accepted as port separator
			serverName = syncServerName;
			// The server setting may carry a port after ':', ',' or ' ', checked in that order,
			// and an instance after '\'. For example, "srv\SQLEXPRESS:1433" gives port "1433",
			// instance "SQLEXPRESS" and host "srv".
			port = null;
			instance = null;
			int idx = serverName.indexOf(':');
			if (idx >= 0) {
				port = serverName.substring(idx + 1).trim();
				serverName = serverName.substring(0, idx).trim();
			}
			else {
				idx = serverName.indexOf(',');
				if (idx >= 0) {
					port = serverName.substring(idx + 1).trim();
					serverName = serverName.substring(0, idx).trim();
				}
				else {
					idx = serverName.indexOf(' ');
					if (idx >= 0) {
						port = serverName.substring(idx + 1).trim();
						serverName = serverName.substring(0, idx).trim();
					}
				}
			}
			// The instance is split off only after the port has been removed, so "host\inst,1433"
			// also parses correctly.
			idx = serverName.indexOf('\\');
			if (idx >= 0) {
				instance = serverName.substring(idx+1).trim();
				serverName = serverName.substring(0, idx).trim();
			}
			
			// An empty host, an empty instance after '\', or a port that is not all digits raises
			// the localized invalid-name error. For example, "srv:" leaves port "", which fails
			// the \d+ check.
			if (serverName.length() == 0 || (instance != null && instance.length() == 0) || (port != null && !port.matches("\\d+")))
				throw new Exception(fResources.getString(R.string.e_sync_invalid_server_name));
			
			// Null port and instance become empty strings, so URL building can test their length
			// only.
			if (port == null)
				port = "";
				
			if (instance == null)
				instance = "";

			url = "jdbc:jtds:sqlserver://" + serverName + (port.length() > 0 ? ":" + port : "") + (instance.length() > 0 ? ";instance=" + instance : "") + ";DatabaseName=[" + syncDatabase + "];loginTimeout=60;connectTimeout=60;connectionTimeout=60";
			// This sets the global DriverManager login timeout to 20 seconds, next to the
			// 60-second values in the URL.
			DriverManager.setLoginTimeout(20);
			syncConnection = DriverManager.getConnection(url, syncServerLogin, syncServerPassword);
			// Cancellation is polled after each potentially slow step. The InterruptedException
			// thrown here is caught below, and the connection is closed there.
			if (isCancelled()) throw new InterruptedException();

			// One statement serves both the device check and the PIN-code batch.
			final Statement stmt = syncConnection.createStatement();

			/* Проверить наличие устройства в базе синхро-сервера. */
			p.stageItemIndex = 1;
			p.stageItemName = fResources.getString(R.string.sync_stage_init_checking_device);
			publishProgress(p);
			// The device serial is formatted into the command text as a quoted literal, and the
			// manager argument is passed as null.
			stmt.execute(String.format("exec dbo.mtc_CheckDeviceParams_Remote @SerialNo = '%1$s', @ManagerID = null", fDeviceID));
			if (isCancelled()) throw new InterruptedException();
			
			// The batch is cleared before PIN commands are collected, so only the rows from the
			// query below are sent.
			stmt.clearBatch();
			boolean haveData = false;
			// The local query, taken from a string resource and formatted with the device ID,
			// yields one ready SQL command per row in column 0; each command becomes one batch
			// entry.
			Cursor c = fDB.rawQuery(String.format(fResources.getString(R.string.sql_get_update_pincodes_sql), this.fDeviceID), null);
			while (c.moveToNext()) {
				stmt.addBatch(c.getString(0));
				haveData = true;
			}
			c.close();
			// The local "password changed" flags are reset only after the server batch succeeds.
			// If executeBatch throws, the flags remain set and the same PINs are sent again on the
			// next run.
			if (haveData) {
				/* Сохранить измененные PIN-коды на синхро-сервере. */
				p.stageItemIndex = 2;
				p.stageItemName = fResources.getString(R.string.sync_stage_init_save_pincodes);
				publishProgress(p);
				stmt.executeBatch();
				fDB.execSQL(fResources.getString(R.string.sql_reset_emp_password_changed));
			}
			if (isCancelled()) throw new InterruptedException();

			// now, upload documents if we should
			if (params[0].docSyncMode != null && params[0].docSyncMode != DocSyncMode.NONE) {
				uploadOrderCount = uploadOrders();
				uploadPayCount = uploadPayments();
			}

			if (isCancelled()) throw new InterruptedException();

			// first, sync reference tables
			DB.IBSTableInfo mt[] = params[0].getTablesToSyncFirst();
			if (mt.length > 0) {
				p.syncStage = SyncStage.SYNC_STAGE_REFS;
				p.stageItemCount = mt.length;
				p.stageItemIndex = 0;
				for (DB.IBSTableInfo tt : mt) {
					// The index is raised before each import, so progress is 1-based. For example,
					// the first of 5 tables shows 1 of 5.
					p.stageItemIndex++;
					if (isCancelled()) throw new InterruptedException();
					importTableFromSyncServer(tt);
				}
			}
			// Cached price lists and global parameters are invalidated after the reference reload,
			// so later readers see the new table contents.
			fDB.invalidateRefPriceLists();
			fDB.invalidateRefGlobalParams();
			if (isCancelled()) throw new InterruptedException();

			// now, download documents
			{
				int[] tmpResults;
				// The boolean passed on is true only for UNSYNCED_ONLY; in ALL mode each download
				// helper also clears the manager's local documents first.
				if (params[0].docSyncMode != null && params[0].docSyncMode != DocSyncMode.NONE) {
					// Each download helper returns the number of records received in element 0 and
					// the number of local deletions in element 1.
					tmpResults = downloadOrders(params[0].docSyncMode == DocSyncMode.UNSYNCED_ONLY);
					totalDownloadOrderCount = tmpResults[0];
					deletedOrderCount = tmpResults[1];
					tmpResults = downloadCashRecs(params[0].docSyncMode == DocSyncMode.UNSYNCED_ONLY);
					totalDownloadCashRecCount = tmpResults[0];
					deletedCashRecCount = tmpResults[1];
					tmpResults = downloadCashExps(params[0].docSyncMode == DocSyncMode.UNSYNCED_ONLY);
					totalDownloadCashExpCount = tmpResults[0];
					deletedCashExpCount = tmpResults[1];
				}
			}

			if (isCancelled()) throw new InterruptedException();

			// finally, sync movement tables (rems)
			mt = params[0].getTablesToSyncLast();
			if (mt.length > 0) {
				p.syncStage = SyncStage.SYNC_STAGE_REMS;
				p.stageItemCount = mt.length;
				p.stageItemIndex = 0;
				for (DB.IBSTableInfo tt : mt) {
					p.stageItemIndex++;
					if (isCancelled()) throw new InterruptedException();
					importTableFromSyncServer(tt);
				}
			}

			// The connection is closed and cleared on success, so the catch block does not close
			// it a second time.
			syncConnection.close();
			syncConnection = null;

			return new SyncDataTaskResults(params[0].syncMode, uploadOrderCount, uploadPayCount, totalDownloadOrderCount, deletedOrderCount, totalDownloadCashRecCount, deletedCashRecCount, totalDownloadCashExpCount, deletedCashExpCount, null);

		} catch (Exception e) {
			e.printStackTrace();
			// The connection is closed if it was opened, and an error on close is ignored so the
			// original exception is the one reported.
			if (syncConnection != null) {
				try { syncConnection.close(); } catch (SQLException e2) { /* ignore */ }
				syncConnection = null;
			}
			// Failure, including cancellation, is returned as a result with the exception attached
			// rather than thrown, so onPostExecute can report it.
			return new SyncDataTaskResults(params[0].syncMode, uploadOrderCount, uploadPayCount, totalDownloadOrderCount, deletedOrderCount, totalDownloadCashRecCount, deletedCashRecCount, totalDownloadCashExpCount, deletedCashExpCount, e);
		}
	}


	@Override
	protected void onProgressUpdate(SyncDataTaskProgress... values) {
		// values[0] is always the shared fProgress instance, because every publishProgress call in
		// this class passes exactly that object.
		super.onProgressUpdate(values);
		/* don't forget that this call happens in the context of main thread (while doInBackground is working in a context of a background thread).
		 * if you need to copy values to a local variable just call values.copyTo(your local variable). */
		if (onProgressUpdateListener != null)
			onProgressUpdateListener.onProgressUpdateSyncDataTask(values[0]);
	}

	/**
	 * Both times are in milliseconds; onPreExecute sets the start and each end callback sets the
	 * end.
	 */
	private long tStart;
	private long tEnd;

	@Override
	protected void onPostExecute(SyncDataTaskResults result) {
		super.onPostExecute(result);
		// Elapsed seconds are the millisecond difference divided by 1000. For example, 12345 ms is
		// reported as 12.345.
		tEnd = System.currentTimeMillis();
		if (onPostExecuteSyncDataTaskListener != null) 
			onPostExecuteSyncDataTaskListener.onPostExecuteSyncDataTask(this, result, false, (float)(tEnd - tStart) / (float)1000, fProgress);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		tEnd = System.currentTimeMillis();
		SyncDataTaskResults result = null;
		try {
			// get() on a cancelled task normally throws CancellationException, so result usually
			// stays null and the zeroed result below is what gets reported.
			result = get();
		} catch (InterruptedException e) {
			// results are not available; empty results are passed to the callback below
		} catch (ExecutionException e) {
			// results are not available; empty results are passed to the callback below
		} catch (CancellationException e) {
			// results are not available; empty results are passed to the callback below
		}
		// The zeroed result keeps the mode captured in doInBackground and has a null error, so
		// listeners cannot tell the counts done before cancellation.
		if (result == null) result = new SyncDataTaskResults(syncMode, 0, 0, 0, 0, 0, 0, 0, 0, null);
		if (onPostExecuteSyncDataTaskListener != null) 
			onPostExecuteSyncDataTaskListener.onPostExecuteSyncDataTask(this, result, true, (float)(tEnd - tStart) / (float)1000, fProgress);
	}

	/** Обработчик события onPostExecuteSyncDataTask (наследник AsyncTask).
	 */
	public interface OnPostExecuteSyncDataTaskListener {
		/**
		 * Событие, срабатывающее, когда синхронизация данных завершена или отменена. 
		 * @param is_canceled признак отмены задачи.
		 * @param secondsElapsed общее время, в секундах, прошедшее с момента старта процесса. 
		 */
		public void onPostExecuteSyncDataTask(AsyncTask<?, ?, ?> task, SyncDataTaskResults results, boolean is_canceled, float secondsElapsed, SyncDataTaskProgress progress); 
	}

	/** Обработчик события onProgressUpdateSyncDataTask (наследник AsyncTask). */
	public interface OnProgressUpdateSyncDataTaskListener {
		/**
		 * This is called on the UI thread with the shared progress object, which the background
		 * thread keeps changing.
		 */
		public void onProgressUpdateSyncDataTask(SyncDataTaskProgress progress);
	}

	/** Импортировать данные простого справочника с синхро-сервера. */
	public void importTableFromSyncServer(DB.IBSTableInfo tableInfo) throws Exception {
		// Only simple references are allowed here; SyncParams applies the same check when it is
		// built.
		if (!tableInfo.isSimpleRef)
			throw new RuntimeException(getClass().getSimpleName() + ".importTableFromSyncServer('" + tableInfo.tableName + "'): " + "this should be called only for simple reference tables.");

		long tStartTable = System.currentTimeMillis();

		try {

			fProgress.stageItemName = tableInfo.tableDescription + " (" + tableInfo.tableName + ")";
			// The record count is an estimate from the local database, used only to scale the
			// progress display.
			fProgress.stageItemRecordCount = tableInfo.estimateImportRecCount(fDB.getDatabase());
			fProgress.stageItemRecNo = 0;
			publishProgress(fProgress);

			final Statement stmt = syncConnection.createStatement();
			// The command comes from the table description, built for this device with no extra
			// parameters.
			final String sql = tableInfo.getImportCommand(fDeviceID, null);

			final ResultSet rs = stmt.executeQuery(sql);

			// All rows are copied inside one local transaction; rowCount is the number of rows
			// inserted.
			int rowCount = importTableFromResultSet(rs, tableInfo);
			stmt.close();

			final long tEnd = System.currentTimeMillis();
			IBS.logDebugMessage(String.format(fResources.getString(R.string.s_table_loaded_from_sync_server), rowCount, tableInfo.tableName, (tEnd - tStartTable)));

		} catch (Exception e) {
			// Any failure is wrapped with the table name and the dbo-qualified import procedure
			// name, and the original exception is kept as the cause.
			final String errMessage = String.format(fResources.getString(R.string.e_populate_table_error), tableInfo.tableName, "dbo." + tableInfo.importStoredProcName);
			IBS.logDebugMessage(errMessage + " " + e.getMessage());
			throw new RuntimeException(errMessage, e); // NOTE: we lose "checked" characteristic of the Exception here
		}
	}

	/** Скопировать данные таблицы, полученные заданном результате выполнения метода импорта данных с сервера, в локальную таблицу; 
	 * при возникновении ошибки выбрасывается исключение. 
	 * После завершения import-а, в случае успешного завершения, возвращает число импортированных записей.
	 */
	public int importTableFromResultSet(ResultSet rs, DB.IBSTableInfo tableInfo) throws Exception {
		// Replaces the local table's content, or the part selected by the cleanup filter, with the
		// result set rows. The deletion and all inserts commit together, or none of them do.
		final String methodID = getClass().getSimpleName() + ".importTableFromResultSet";
		final SyncDataTaskProgress p = fProgress;
		// Column bindings are set up once from the result set, before any row is read.
		tableInfo.bindTo(rs);

		if (isCancelled()) throw new InterruptedException();

		DB.IBSExtraTableInfo extraInfo = null;

		int rowCount = 0;
		try {
			SQLiteDatabase db = fDB.getDatabase();
			SQLiteStatement stmt;

			// Because the deletion and inserts run in one transaction, an exception or a
			// cancellation before setTransactionSuccessful rolls everything back and keeps the
			// previous table content.
			fDB.beginTransaction();
			try {
				if (tableInfo.extraTableInfoProvider != null)
					extraInfo = tableInfo.extraTableInfoProvider.OnGetExtraTableInfo(tableInfo);

				String sql;

				/* cleanup target table */
				sql = "delete from " + tableInfo.tableName;
				// An optional cleanup filter limits the deletion to matching rows; without one,
				// the whole table is emptied.
				if (extraInfo != null && extraInfo.tableCleanupFilter != null)
					sql += " where " + extraInfo.tableCleanupFilter;
				fDB.execSQL(sql);

				sql = tableInfo.getInsertSQL();
				// The insert statement is compiled once and reused for every row; the finally
				// block closes it even on failure.
				stmt = db.compileStatement(sql);
				try {
					while (rs.next()) {
						// A cancellation mid-table throws, which rolls back the transaction and is
						// reported through the wrapper below.
						if (isCancelled()) throw new InterruptedException();
						tableInfo.getBoundValues(rs, stmt, null);
						stmt.executeInsert();
						rowCount++;
						// Progress is published every 100 rows. For example, 250 rows publish at
						// 100 and 200, and the last 50 are not reported.
						if (rowCount % 100 == 0) {
							p.stageItemRecNo = rowCount;
							publishProgress(p);
						}
					}
				} finally {
					stmt.close();
				}

				fDB.setTransactionSuccessful();

			} finally {
				fDB.endTransaction();
			}

		} catch (Exception e) {
			// The reported row number is rowCount+1, the 1-based row that failed. For example, a
			// failure on the third row reports 3; a failure in the delete reports 1.
			throw new Exception(String.format(methodID + ": " + fResources.getString(R.string.e_sync_table_row_import_error), rowCount+1, tableInfo.tableName), e);
		}


		return rowCount;
	}

	/** Установить параметр запроса значением поля текущей записи курсора (NULL передается как NULL соответствующего SQL-типа). */
	void setStatementParamFromCursor(PreparedStatement destStatement, int insParamN, Cursor cursor, int cursorFieldN, DB.FieldTypeEx dataType) throws SQLException {

		switch(dataType) {

		case TEXT:
			if (cursor.isNull(cursorFieldN))
				destStatement.setNull(insParamN, java.sql.Types.VARCHAR); 
			else
				destStatement.setString(insParamN, cursor.getString(cursorFieldN)); 						
			break;

		case INTEGER:
			if (cursor.isNull(cursorFieldN))
				destStatement.setNull(insParamN, java.sql.Types.INTEGER); 
			else
				destStatement.setInt(insParamN, cursor.getInt(cursorFieldN)); 						
			break;
			
		case LONG:
			if (cursor.isNull(cursorFieldN))
				destStatement.setNull(insParamN, java.sql.Types.BIGINT); 
			else
				destStatement.setLong(insParamN, cursor.getLong(cursorFieldN)); 						
			break;

		case DOUBLE:
			if (cursor.isNull(cursorFieldN))
				destStatement.setNull(insParamN, java.sql.Types.DECIMAL); 
			else
				destStatement.setDouble(insParamN, cursor.getDouble(cursorFieldN)); 						
			break;

		case DATE:
			if (cursor.isNull(cursorFieldN))
				destStatement.setNull(insParamN, java.sql.Types.TIMESTAMP); 
			else
				destStatement.setTimestamp(insParamN, new java.sql.Timestamp(cursor.getLong(cursorFieldN))); 						
			break;

		}
	}

	/** Выгрузить оплаты (документы прихода денег в кассу) из мобильного приложения на синхро-сервер. */
	public int uploadPayments() throws SQLException, InterruptedException {
		int totalPayCount = 0;

		final SyncDataTaskProgress p = fProgress;
		p.syncStage = SyncStage.SYNC_STAGE_PAYMENTS_OUT;
		p.stageItemCount = 1;
		p.stageItemIndex = 0;
		p.stageItemName = "Выгрузка оплат";

		// @ManagerID is a SQLite named parameter and is bound by position from the argument array,
		// so it takes the logged-in user's EmpID.
		Cursor payCursor = fDB.rawQuery("select * from docCashRec where ManagerID = @ManagerID and OrderDocRecID is not null and IsExported = 0", new String[] { String.valueOf(App.getLoggedInUser().EmpID) });
		try {
			totalPayCount = payCursor.getCount();
			// With no rows, the method returns before touching progress counters or the server.
			if (totalPayCount == 0)
				return 0;

			p.stageItemRecordCount = totalPayCount;
			p.stageItemRecNo = 0;
			publishProgress(fProgress);

			// Column positions are resolved once; a missing column throws before any row is sent.
			final int FLD_id = payCursor.getColumnIndexOrThrow("_id"); 
			final int FLD_DocDate = payCursor.getColumnIndexOrThrow("DocDate"); 
			final int FLD_ManagerID = payCursor.getColumnIndexOrThrow("ManagerID"); 
			final int FLD_PartnerID = payCursor.getColumnIndexOrThrow("PartnerID"); 
			final int FLD_ReckTypeID = payCursor.getColumnIndexOrThrow("ReckTypeID"); 
			final int FLD_LegalEntityID = payCursor.getColumnIndexOrThrow("LegalEntityID"); 
			final int FLD_OrderDocRecID = payCursor.getColumnIndexOrThrow("OrderDocRecID"); 
			final int FLD_OrderDocAccNodeID = payCursor.getColumnIndexOrThrow("OrderDocAccNodeID"); 
			final int FLD_Sum_wt = payCursor.getColumnIndexOrThrow("Sum_wt"); 

			int i = 0;
			// The call is prepared once. Parameter 1, the device ID, is set a single time because
			// JDBC keeps parameter values across executions until they are changed.
			final CallableStatement importDocCashRecCmd = syncConnection.prepareCall("{ call dbo.mtc_exe_Import_docCashRec_Remote ?, ?, ?, ?, ?, ?, ?, ?, ? }");
			try {
				/* p01 */ importDocCashRecCmd.setString(1, this.fDeviceID);

				// Parameters 2 to 9 are rebound for every row; null cursor values become typed SQL
				// NULLs.
				while (payCursor.moveToNext())
				{
					/* p02 */ setStatementParamFromCursor(importDocCashRecCmd, 2, payCursor, FLD_ManagerID, DB.FieldTypeEx.INTEGER);
					/* p03 */ setStatementParamFromCursor(importDocCashRecCmd, 3, payCursor, FLD_LegalEntityID, DB.FieldTypeEx.INTEGER);
					/* p04 */ setStatementParamFromCursor(importDocCashRecCmd, 4, payCursor, FLD_DocDate, DB.FieldTypeEx.DATE);
					/* p05 */ setStatementParamFromCursor(importDocCashRecCmd, 5, payCursor, FLD_PartnerID, DB.FieldTypeEx.INTEGER);
					/* p06 */ setStatementParamFromCursor(importDocCashRecCmd, 6, payCursor, FLD_ReckTypeID, DB.FieldTypeEx.INTEGER);
					/* p07 */ setStatementParamFromCursor(importDocCashRecCmd, 7, payCursor, FLD_Sum_wt, DB.FieldTypeEx.DOUBLE);
					/* p08 */ setStatementParamFromCursor(importDocCashRecCmd, 8, payCursor, FLD_OrderDocRecID, DB.FieldTypeEx.INTEGER);
					/* p09 */ setStatementParamFromCursor(importDocCashRecCmd, 9, payCursor, FLD_OrderDocAccNodeID, DB.FieldTypeEx.INTEGER);

					importDocCashRecCmd.execute();
					// Each receipt is marked exported right after its own server call. If a later
					// row fails or the task is cancelled, the earlier rows stay marked and are not
					// sent again.
					fDB.markCashRecAsExported(payCursor.getLong(FLD_id));

					if (isCancelled()) throw new InterruptedException();

					i++;
					// Progress is published every 10 rows, and the remainder once after the loop.
					// For example, 23 rows publish 10, 20 and then 23.
					if (i % 10 == 0) {
						p.stageItemRecNo = i;
						publishProgress(p);
					}
				}
				if (i % 10 != 0) {
					p.stageItemRecNo = i;
					publishProgress(fProgress);
				}
			} finally {
				importDocCashRecCmd.close();
			}
		} finally {
			payCursor.close();
		}
		return totalPayCount;
	}


	/** Выгрузить заказы из мобильного приложения на синхро-сервер. */
	public int uploadOrders() throws SQLException, InterruptedException {
		int totalOrderCount = 0;

		final SyncDataTaskProgress p = fProgress;
		p.syncStage = SyncStage.SYNC_STAGE_ORDERS_OUT;
		p.stageItemCount = 2;
		p.stageItemIndex = 0;
		p.stageItemName = "Заказ: выгрузка заголовков";

		// The map links each local order row ID to the server draft ID; uploadOrderWares uses it
		// to link lines to their drafts.
		final HashMap<Long, Integer> rowId2DraftIntOrderIdMap = new HashMap<Long, Integer>(100);
		/* Уникальный для каждого набора вызовов нижеследующих процедур, UID, использование которого позволяет избежать
		 * рассогласование данных, переданных на разных этапах импорта заказа (шапка, табличная часть, ...). 
		 */
		final String importCallId = UUID.randomUUID().toString();

		// Only the manager's orders with READY status are uploaded; the status is stored as the
		// enum ordinal.
		Cursor orderCursor = fDB.rawQuery("select * from docOrder where ManagerID = @ManagerID and DocStatus = @DocStatus", new String[] { String.valueOf(App.getLoggedInUser().EmpID), String.valueOf(App.DocStatus.READY.ordinal()) });
		long _ids[];
		int uploadedDocIDs[];
		try {
			totalOrderCount = orderCursor.getCount();
			if (totalOrderCount == 0)
				return 0;
			// These two parallel arrays share one index: the local row ID and the draft ID of the
			// same order, in cursor order.
			_ids = new long[totalOrderCount];
			uploadedDocIDs = new int[totalOrderCount];

			p.stageItemRecordCount = totalOrderCount;
			p.stageItemRecNo = 0;
			publishProgress(fProgress);

			final int FLD_id = orderCursor.getColumnIndexOrThrow("_id"); 
			final int FLD_OrderNo = orderCursor.getColumnIndexOrThrow("OrderNo"); 
			final int FLD_OrgID = orderCursor.getColumnIndexOrThrow("OrgID"); 
			final int FLD_LegalEntityID = orderCursor.getColumnIndexOrThrow("LegalEntityID"); 
			final int FLD_ManagerID = orderCursor.getColumnIndexOrThrow("ManagerID"); 
			final int FLD_SupervisorID = orderCursor.getColumnIndexOrThrow("SupervisorID"); 
			final int FLD_PartnerID = orderCursor.getColumnIndexOrThrow("PartnerID"); 
			final int FLD_PartnerUnitID = orderCursor.getColumnIndexOrThrow("PartnerUnitID"); 
			final int FLD_OrderDate = orderCursor.getColumnIndexOrThrow("OrderDate"); 
			final int FLD_ExecDate = orderCursor.getColumnIndexOrThrow("ExecDate"); 
			final int FLD_ReckTypeID = orderCursor.getColumnIndexOrThrow("ReckTypeID"); 
			final int FLD_PayDelay = orderCursor.getColumnIndexOrThrow("PayDelay"); 
			final int FLD_ContractDocRecID = orderCursor.getColumnIndexOrThrow("ContractDocRecID"); 
			final int FLD_ContractDocAccNodeID = orderCursor.getColumnIndexOrThrow("ContractDocAccNodeID"); 
			final int FLD_Note = orderCursor.getColumnIndexOrThrow("Note"); 

			int i = 0;
			final CallableStatement insDraftOrderCmd = syncConnection.prepareCall("{ call dbo.mtc_ins_DraftOrder_Remote ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? }");
			try {
				// Parameter 17 is the output draft ID; it is registered once and read after each
				// execute.
				insDraftOrderCmd.registerOutParameter(17, java.sql.Types.INTEGER);

				/* p01 */ insDraftOrderCmd.setString(1, this.fDeviceID);

				while (orderCursor.moveToNext())
				{
					/* p02 */ insDraftOrderCmd.setString(2, importCallId);
					/* p03 */ setStatementParamFromCursor(insDraftOrderCmd, 3, orderCursor, FLD_OrgID, DB.FieldTypeEx.INTEGER);
					/* p04 */ setStatementParamFromCursor(insDraftOrderCmd, 4, orderCursor, FLD_OrderDate, DB.FieldTypeEx.DATE);
					/* p05 */ setStatementParamFromCursor(insDraftOrderCmd, 5, orderCursor, FLD_ExecDate, DB.FieldTypeEx.DATE);
					/* p06 */ setStatementParamFromCursor(insDraftOrderCmd, 6, orderCursor, FLD_LegalEntityID, DB.FieldTypeEx.INTEGER);
					/* p07 */ setStatementParamFromCursor(insDraftOrderCmd, 7, orderCursor, FLD_PartnerID, DB.FieldTypeEx.INTEGER);
					/* p08 */ setStatementParamFromCursor(insDraftOrderCmd, 8, orderCursor, FLD_PartnerUnitID, DB.FieldTypeEx.INTEGER);
					/* p09 */ setStatementParamFromCursor(insDraftOrderCmd, 9, orderCursor, FLD_ReckTypeID, DB.FieldTypeEx.INTEGER);
					/* p10 */ setStatementParamFromCursor(insDraftOrderCmd, 10, orderCursor, FLD_ManagerID, DB.FieldTypeEx.INTEGER);
					/* p11 */ setStatementParamFromCursor(insDraftOrderCmd, 11, orderCursor, FLD_SupervisorID, DB.FieldTypeEx.INTEGER);
					/* p12 */ setStatementParamFromCursor(insDraftOrderCmd, 12, orderCursor, FLD_PayDelay, DB.FieldTypeEx.DOUBLE);
					/* p13 */ setStatementParamFromCursor(insDraftOrderCmd, 13, orderCursor, FLD_Note, DB.FieldTypeEx.TEXT);
					/* p14 */ setStatementParamFromCursor(insDraftOrderCmd, 14, orderCursor, FLD_OrderNo, DB.FieldTypeEx.TEXT);
					/* p15 */ setStatementParamFromCursor(insDraftOrderCmd, 15, orderCursor, FLD_ContractDocRecID, DB.FieldTypeEx.INTEGER);
					/* p16 */ setStatementParamFromCursor(insDraftOrderCmd, 16, orderCursor, FLD_ContractDocAccNodeID, DB.FieldTypeEx.INTEGER);

					// Parameters 1 and 2, the device ID and the import call ID, stay the same for
					// every header of this run.
					insDraftOrderCmd.execute();

					if (isCancelled()) throw new InterruptedException();

					// The draft ID returned by the server is recorded both in the map and in the
					// parallel arrays.
					int draftIntOrderID = insDraftOrderCmd.getInt(17);
					final long _id_ = orderCursor.getLong(FLD_id);
					rowId2DraftIntOrderIdMap.put(_id_, draftIntOrderID);
					_ids[i] = _id_;
					uploadedDocIDs[i] = draftIntOrderID;

					i++;
					if (i % 10 == 0) {
						p.stageItemRecNo = i;
						publishProgress(p);
					}
				}
				// This publishes the final partial count, when the count is not a multiple of 10.
				if (i % 10 != 0) {
					p.stageItemRecNo = i;
					publishProgress(fProgress);
				}
			} finally {
				insDraftOrderCmd.close();
			}
		} finally {
			orderCursor.close();
		}
		// Lines are sent only after all headers are done, because every line needs its header's
		// draft ID from the map.
		uploadOrderWares(importCallId, rowId2DraftIntOrderIdMap);


		// Parameters 1 to 3 (device, manager and import call ID) are fixed. Parameter 4 is the
		// draft ID, and parameters 5 to 8 return the document key, account node, number and date.
		final CallableStatement importDocExpCmd = syncConnection.prepareCall("{ call dbo.mtc_exe_Import_docExp_Remote ?, ?, ?, ?, ?, ?, ?, ? }");
		try {
			/* p01 */ importDocExpCmd.setString(1, this.fDeviceID);
			/* p02 */ importDocExpCmd.setInt(2, App.getLoggedInUser().EmpID);
			/* p03 */ importDocExpCmd.setString(3, importCallId);

			importDocExpCmd.registerOutParameter(5, java.sql.Types.INTEGER);
			importDocExpCmd.registerOutParameter(6, java.sql.Types.INTEGER);
			importDocExpCmd.registerOutParameter(7, java.sql.Types.VARCHAR);
			importDocExpCmd.registerOutParameter(8, java.sql.Types.TIMESTAMP);

			// The drafts are converted in the same order in which the headers were sent, so
			// _ids[i] and uploadedDocIDs[i] always belong to the same order.
			for (int i = 0; i < totalOrderCount; i++)
			{
				/* p04 */ importDocExpCmd.setInt(4, uploadedDocIDs[i]);
				importDocExpCmd.execute();
				int docRecID = importDocExpCmd.getInt(5);
				int docAccNodeID = importDocExpCmd.getInt(6);
				String docNo = importDocExpCmd.getString(7);
				// The returned timestamp is stored locally as epoch milliseconds.
				long docDate = importDocExpCmd.getTimestamp(8).getTime();
				long _id_ = _ids[i];
				// Marking happens right after each conversion, so a cancellation or failure leaves
				// the already converted orders recorded as uploaded.
				fDB.markOrderAsUploaded(_id_, docRecID, docAccNodeID, docNo, docDate);

				if (isCancelled()) throw new InterruptedException();

			}
		} finally {
			importDocExpCmd.close();
		}

		// The count is the number of READY orders selected at the start, the same number converted
		// when no exception occurs.
		return totalOrderCount;
	}
	
	
	/**
	 * Sends the line items of every READY order of the manager to the server. Each line is
	 * attached to its header's draft through the map filled by uploadOrders; the shared import
	 * call ID ties the lines to the same run.
	 */
	void uploadOrderWares(String importCallId, HashMap<Long, Integer> rowId2DraftIntOrderIdMap) throws SQLException, InterruptedException {
		final SyncDataTaskProgress p = fProgress;
		// This is sub-step 2 of 2 of the order upload stage.
		p.stageItemIndex = 1;
		p.stageItemName = "Заказ: выгрузка товаров";

		// The join adds each header's price list and its account node to every line, and uses the
		// same manager and status filter as the header query.
		final Cursor orderWaresCursor = fDB.rawQuery("select d.*, m.PriceListID, m.PLAccNodeID from docOrderWares d inner join docOrder m on m._id = d.MasterID where m.ManagerID = @ManagerID and m.DocStatus = @DocStatus", new String[] { String.valueOf(App.getLoggedInUser().EmpID), String.valueOf(App.DocStatus.READY.ordinal()) });
		try {
			int totalOrderWaresCount = orderWaresCursor.getCount();
			// Orders without lines produce an empty cursor, and the method returns before touching
			// progress or the server.
			if (totalOrderWaresCount == 0)
				return;
			p.stageItemRecordCount = totalOrderWaresCount;
			p.stageItemRecNo = 0;
			publishProgress(fProgress);

			final int FLD_MasterID = orderWaresCursor.getColumnIndexOrThrow("MasterID"); 
			final int FLD_PosID = orderWaresCursor.getColumnIndexOrThrow("PosID"); 
			final int FLD_WareID = orderWaresCursor.getColumnIndexOrThrow("WareID"); 
			final int FLD_Qty = orderWaresCursor.getColumnIndexOrThrow("Qty"); 
			final int FLD_Price_wt = orderWaresCursor.getColumnIndexOrThrow("Price_wt"); 
			final int FLD_Sum_wt = orderWaresCursor.getColumnIndexOrThrow("Sum_wt"); 
			final int FLD_PriceListID = orderWaresCursor.getColumnIndexOrThrow("PriceListID"); 
			final int FLD_PLAccNodeID = orderWaresCursor.getColumnIndexOrThrow("PLAccNodeID"); 
			int draftIntOrderID;

			int i = 0;
			final CallableStatement insDraftOrderWaresCmd = syncConnection.prepareCall("{ call dbo.mtc_ins_DraftOrderWares_Remote ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? }");
			try {
				// Parameter 12 is registered as an integer output, although this method never
				// reads it.
				insDraftOrderWaresCmd.registerOutParameter(12, java.sql.Types.INTEGER);

				/* p01 */ insDraftOrderWaresCmd.setString(1, this.fDeviceID);
				/* p02 */ insDraftOrderWaresCmd.setInt(2, App.getLoggedInUser().EmpID);
				/* p03 */ insDraftOrderWaresCmd.setString(3, importCallId);

				while (orderWaresCursor.moveToNext())
				{
					// MasterID is the local header row ID, the key used when the map was filled.
					final long masterID = orderWaresCursor.getLong(FLD_MasterID);

					/* p04 (draftIntOrderID) */ 
					draftIntOrderID = rowId2DraftIntOrderIdMap.get(masterID); // wares are selected with the same order filter as the uploaded headers
					// The draft ID replaces the local MasterID, so the server links the line to
					// the draft header created in this run.
					insDraftOrderWaresCmd.setInt(4, draftIntOrderID);

					/* p05 */ setStatementParamFromCursor(insDraftOrderWaresCmd, 5, orderWaresCursor, FLD_PosID, DB.FieldTypeEx.INTEGER);
					/* p06 */ setStatementParamFromCursor(insDraftOrderWaresCmd, 6, orderWaresCursor, FLD_WareID, DB.FieldTypeEx.INTEGER);
					/* p07 */ setStatementParamFromCursor(insDraftOrderWaresCmd, 7, orderWaresCursor, FLD_Qty, DB.FieldTypeEx.DOUBLE);
					/* p08 */ setStatementParamFromCursor(insDraftOrderWaresCmd, 8, orderWaresCursor, FLD_Price_wt, DB.FieldTypeEx.DOUBLE);
					/* p09 */ setStatementParamFromCursor(insDraftOrderWaresCmd, 9, orderWaresCursor, FLD_Sum_wt, DB.FieldTypeEx.DOUBLE);
					/* p10 */ setStatementParamFromCursor(insDraftOrderWaresCmd, 10, orderWaresCursor, FLD_PriceListID, DB.FieldTypeEx.INTEGER);
					/* p11 */ setStatementParamFromCursor(insDraftOrderWaresCmd, 11, orderWaresCursor, FLD_PLAccNodeID, DB.FieldTypeEx.INTEGER);

					// Parameters 1 to 3 are set once before the loop; 4 to 11 are rebound for
					// every line.
					insDraftOrderWaresCmd.execute();

					if (isCancelled()) throw new InterruptedException();

					i++;
					if (i % 10 == 0) {
						p.stageItemRecNo = i;
						publishProgress(p);
					}
				}
				// This publishes the final partial count, when the count is not a multiple of 10.
				if (i % 10 != 0) {
					p.stageItemRecNo = i;
					publishProgress(fProgress);
				}
			} finally {
				insDraftOrderWaresCmd.close();
			}
		} finally {
			orderWaresCursor.close();
		}
	}



	/** Синхронизировать заказы с сервера с локально хранимыми заказами. 
	 * При этом удаленные на сервере заказы будут удалены из мобильной БД, 
	 * а новые и измененные на сервере - загружены. */
	public int[] downloadOrders(boolean unsyncedOrdersOnly) throws Exception {
		DB.IBSTableInfo docTableInfo = AppDB.TABLE_INFO_docOrder;
		int i;

		final SyncDataTaskProgress p = fProgress;
		p.syncStage = SyncStage.SYNC_STAGE_DOCS_IN;
		// The document stage has six sub-steps: order headers (0, 1), order import (2, 3), cash
		// receipts (4) and cash expenses (5).
		p.stageItemCount = 6;

		try {
			// Local row IDs of orders deleted on the server; they are gathered during the header
			// download and deleted in step 2.
			final List<Long> ordersToDelete = new ArrayList<Long>(100);

			int docRowCount_tmp = 0;

			int totalDocCount = 0, deletedDocCount = 0;

			// The single-document reset command is used only for deleted orders; it is closed as
			// soon as the header download ends.
			CallableStatement resetDocStatusCmd = this._createResetDocStatusCmd();
			try {
				// 1 Download docOrder headers to tmp table and collect orders deleted on server
				i = 0;
				int[] tempDownloadTablesResults = _downloadTmpOrderHeaders(unsyncedOrdersOnly, resetDocStatusCmd, ordersToDelete);
				totalDocCount += tempDownloadTablesResults[i++];
				deletedDocCount += tempDownloadTablesResults[i++];
				// The third value is the total line count announced by the headers; it sizes the
				// line-import progress.
				docRowCount_tmp = tempDownloadTablesResults[i++];
			} finally {
				resetDocStatusCmd.close();
			}

			// 2 Delete records in docOrder for deleted (to delete) orders
			SQLiteDatabase db = fDB.getDatabase();
			// One local transaction covers the deletions, the optional cleanup and the whole
			// import, so any exception here rolls all of them back.
			db.beginTransaction();
			try {
				for (long _id_ : ordersToDelete)
					fDB.deleteOrder(_id_);

				// 3 Import orders (headers and wares)
				SQLiteStatement insertDocOrderCmd = this._createInsertDocOrderCmd();
				try {
					SQLiteStatement insertDocOrderPositionCmd = this._createInsertDocOrderWaresCmd();
					try {
						CallableStatement getDocExpWaresCmd =  this._createGetDocExpWaresCmd(); 
						try {
							CallableStatement resetStatusCmd =  this._createResetDocStatusExCmd();
							try {

								// In ALL mode, the manager's already synced orders are removed
								// with a resource SQL batch before the fresh copies are imported.
								if (!unsyncedOrdersOnly)
									fDB.execSQLBatch(String.format(fResources.getString(R.string.sql_cleanup_synced_orders), App.getLoggedInUser().EmpID));

								// Keys are sent to the server in batches of 500 headers per line
								// query and status reset.
								this._importOrders(500, docRowCount_tmp, insertDocOrderCmd, insertDocOrderPositionCmd, getDocExpWaresCmd, resetStatusCmd);
							} finally {
								resetStatusCmd.close();
							}
						} finally {
							getDocExpWaresCmd.close();
						}
					} finally {
						insertDocOrderPositionCmd.close();
					}
				} finally {
					insertDocOrderCmd.close();
				}

				fDB.setTransactionSuccessful();

			} finally {
				db.endTransaction();
			}

			// Only the received count and the deleted count are returned; the line count stays
			// internal.
			return new int[] { totalDocCount, deletedDocCount };

		} catch (SQLException e) {
			final String errMessage = String.format(fResources.getString(R.string.e_populate_table_error), docTableInfo.tableName, "dbo." + docTableInfo.importStoredProcName);
			IBS.logDebugMessage(errMessage + " " + e.getMessage());
			throw new RuntimeException(errMessage, e); // NOTE: we lose "checked" characteristic of the Exception here
		}
	}
	
	/**
	 * Reset statements are cached per document type in static fields and re-created by
	 * resetSyncStatus when they are null or closed.
	 */
	static CallableStatement stmt_ResetOrderStatus;
	
	static CallableStatement stmt_ResetCashRecStatus;

	static CallableStatement stmt_ResetCashExpStatus;

	/**
	 * Chooses the reset procedure for the document type and presets parameter 1 (device) and
	 * parameter 2 (manager). Parameters 3 to 5 (key buffers and date) are set by the caller.
	 */
	CallableStatement _createResetStatusCommand(ResetSyncStatusData.DocType docType) throws SQLException {
		String methodToCall = null;
		switch(docType) {
			case ORDER:
				methodToCall = "mtc_ResetStatusDocExp_Remote";
				break;
			case CASH_REC:
				methodToCall = "mtc_ResetStatusDocCashRec_Ex_Remote";
				break;
			case CASH_EXP:
				methodToCall = "mtc_ResetStatusDocCashExp_Ex_Remote";
				break;
		}
		final CallableStatement cmd = syncConnection.prepareCall(String.format("{ call dbo.%1$s ?, ?, ?, ?, ? }", methodToCall));
		cmd.setString(1,  fDeviceID);
		cmd.setInt(2, App.getLoggedInUser().EmpID);
		return cmd;
	}

	/** Данные для сброса статуса синхронизации документов на сервере: ключи документов 
	 * (IntDocID и DocAccNodeID), упакованные в буферы по {@link DataItem#BUF_SIZE} значений. */
	static class ResetSyncStatusData {
		
		/** Типы документов, для которых сбрасывается статус синхронизации. */
		static enum DocType {
			/** Заказы товаров (таблица {@code docOrder}). */
			ORDER,
			/** Приходы денег в кассу (таблица {@code docCashRec}). */
			CASH_REC,
			/** Расходы денег из кассы (таблица {@code docCashExp}). */
			CASH_EXP,
		};
		
		/**
		 * A buffer pair holds up to 256 keys, each packed as four bytes with the most significant
		 * byte first, so each array is 1024 bytes.
		 */
		static class DataItem {
			static final int BUF_SIZE = 256;
			final byte bufIntDocID[] = new byte[BUF_SIZE*4];
			final byte bufDocAccNodeID[] = new byte[BUF_SIZE*4];
		}

		final DocType docType;

		/**
		 * The first buffer is created right away, so items is never empty and lastItem is never
		 * null.
		 */
		ResetSyncStatusData(DocType docType) {
			this.docType = docType;
			lastItem = new DataItem();
			items.add(lastItem);
		}
		
		ArrayList<DataItem> items = new ArrayList<DataItem>(1);
		DataItem lastItem;
		/**
		 * This counts the keys already written into lastItem, from 0 to BUF_SIZE.
		 */
		int lastItemSize;
		
		/**
		 * Appends one key pair and starts a new buffer only when the current one is full. For
		 * example, the 257th key opens a second buffer at position 0.
		 */
		void add(int intDocID, int docAccNodeID) {
			if (lastItemSize == DataItem.BUF_SIZE) {
				lastItem = new DataItem();
				items.add(lastItem);
				lastItemSize = 0;
			}
			
			// Both IDs go to the same slot in their buffers, at byte offset lastItemSize*4, so the
			// two arrays stay aligned.
			SyncDataTask.intToReversedByteArray(intDocID, lastItem.bufIntDocID, lastItemSize*4);
			SyncDataTask.intToReversedByteArray(docAccNodeID, lastItem.bufDocAccNodeID, lastItemSize*4);
			
			lastItemSize++;
		}
	}
	
	/**
	 * Sends the collected keys to the reset procedure one buffer per call, all with the same
	 * change date. Only the last buffer is cut to its used length. For example, 300 keys make two
	 * calls, of 1024 and 176 bytes.
	 */
	void resetSyncStatus(ResetSyncStatusData resetData, long stateChangeDate, boolean logDebugInfo) throws SQLException {
		CallableStatement cmd = null;
		switch (resetData.docType) {
		case ORDER:
			if (stmt_ResetOrderStatus == null || stmt_ResetOrderStatus.isClosed())
				stmt_ResetOrderStatus = this._createResetStatusCommand(ResetSyncStatusData.DocType.ORDER);
			cmd = stmt_ResetOrderStatus;
			break;
		case CASH_REC:
			if (stmt_ResetCashRecStatus == null || stmt_ResetCashRecStatus.isClosed())
				stmt_ResetCashRecStatus = this._createResetStatusCommand(ResetSyncStatusData.DocType.CASH_REC);
			cmd = stmt_ResetCashRecStatus;
			break;
		case CASH_EXP:
			if (stmt_ResetCashExpStatus == null || stmt_ResetCashExpStatus.isClosed())
				stmt_ResetCashExpStatus = this._createResetStatusCommand(ResetSyncStatusData.DocType.CASH_EXP);
			cmd = stmt_ResetCashExpStatus;
			break;
		}
		int cnt = resetData.items.size();
		for (int i = 0; i < cnt; i++) {
			final boolean lastItem = i == cnt-1;
			final ResetSyncStatusData.DataItem item = resetData.items.get(i);
			byte bufIntDocID[], bufDocAccNodeID[];
			// A full last buffer is sent as is. With no keys added, the single empty buffer is cut
			// to zero bytes and one call is still made.
			if (lastItem && resetData.lastItemSize != ResetSyncStatusData.DataItem.BUF_SIZE) {
				bufIntDocID= Arrays.copyOf(item.bufIntDocID, resetData.lastItemSize*4); 
				bufDocAccNodeID = Arrays.copyOf(item.bufDocAccNodeID, resetData.lastItemSize*4);
			} else {
				bufIntDocID = item.bufIntDocID;
				bufDocAccNodeID = item.bufDocAccNodeID;
			}
			
			cmd.setBytes(3, bufIntDocID);
			cmd.setBytes(4, bufDocAccNodeID);
			// Every chunk carries the same date, the largest state change date seen in the
			// download.
			cmd.setTimestamp(5, new Timestamp(stateChangeDate));
			cmd.execute();
		}
	}

	/** Загрузить все новые/обновленные приходы денег в кассу с сервера и сбросить на сервере статус их синхронизации. */
	public int[] downloadCashRecs(boolean unsyncedDocsOnly) throws SQLException {
		final SyncDataTaskProgress p = fProgress;
		final DB.IBSTableInfo docCashRecInfo = AppDB.TABLE_INFO_docCashRec;
		final SQLiteDatabase db = fDB.getDatabase();

		// Sub-step 5 of the six-step document stage; -1 marks the record total as unknown.
		p.stageItemIndex = 4;
		p.stageItemName = "Загрузка оплат (приходы в кассу)";
		p.stageItemRecordCount = -1;
		p.stageItemRecNo = 0;
		publishProgress(fProgress);

		final App.EmpInfo loggedInUser = App.getLoggedInUser();
		// These argument values go into the import command for the procedure; "null" is passed as
		// text for the unused date and limit arguments.
		HashMap<String, String> pmap = new HashMap<String, String>();
		pmap.put("@ManagerID", String.valueOf(loggedInUser.EmpID));
		// UnsyncOnly 1 asks only for unsynced documents and 0 asks for all of them.
		pmap.put("@UnsyncOnly", unsyncedDocsOnly ? "1" : "0");
		pmap.put("@BDate", "null");
		pmap.put("@EDate", "null");
		pmap.put("@TopDocCount", "null");

		final Statement getDocCashRecCmd = syncConnection.createStatement();
		String commandText = docCashRecInfo.getImportCommand(fDeviceID, pmap);
		IBS.logDebugMessage(commandText);

		final ResetSyncStatusData resetData = new ResetSyncStatusData(ResetSyncStatusData.DocType.CASH_REC);
		// This keeps the latest state change date among the received documents, starting from 0,
		// and sends it with the reset.
		long maxDocStateChangeDate = 0L;

		int totalDocCount = 0, deletedDocCount = 0;

		final ResultSet rsRemoteDocCashRec = getDocCashRecCmd.executeQuery(commandText);
		try {
			/* get bound fields descriptions */
			final ResultSetMetaData meta = rsRemoteDocCashRec.getMetaData();
			// Key, status and date columns are located by name in the remote result, independently
			// of the insert bindings.
			final int REMOTE_FLD_IntDocID = AppDB.getColumnNo(meta, "IntDocID");
			final int REMOTE_FLD_DocAccNodeID = AppDB.getColumnNo(meta, "DocAccNodeID");
			final int REMOTE_FLD_SyncStatus = AppDB.getColumnNo(meta, "SyncStatus");
			final int REMOTE_FLD_StateChangeDate = AppDB.getColumnNo(meta, "StateChangeDate");

			commandText = docCashRecInfo.getInsertSQL(true);
			IBS.logDebugMessage(commandText);
			final SQLiteStatement insertDocCashRecCmd = db.compileStatement(commandText);
			try {

				// The server reset runs inside this transaction, before setTransactionSuccessful.
				// If the reset throws, the local changes roll back and the same documents arrive
				// again next time.
				db.beginTransaction();
				try {
					
					// In ALL mode, all of the manager's receipts are deleted first, so the full
					// set from the server replaces them.
					if (!unsyncedDocsOnly)
						fDB.execSQL("delete from docCashRec where ManagerID = ?", new Object[] {loggedInUser.EmpID});

					/* bind column descriptions to get fast access to remote table columns */
					docCashRecInfo.bindToEx(rsRemoteDocCashRec, insertDocCashRecCmd);
					// ManagerID is bound once to the logged-in user's ID; the binding persists
					// across executeInsert calls.
					insertDocCashRecCmd.bindLong(docCashRecInfo.fieldByName("ManagerID").paramIndex, loggedInUser.EmpID);

					while (rsRemoteDocCashRec.next()) {
						// The status is validated first, so a null or out-of-range value stops the
						// whole download.
						final App.ExternalSyncStatus syncStatus = getSyncStatusFromResultSet(rsRemoteDocCashRec, REMOTE_FLD_SyncStatus, docCashRecInfo.importStoredProcName);

						// doc key
						boolean nullFound = false;
						// wasNull is checked right after each read, so a null in any of the three
						// columns is caught.
						final int intDocID = rsRemoteDocCashRec.getInt(REMOTE_FLD_IntDocID); nullFound = nullFound || rsRemoteDocCashRec.wasNull();
						final int accNodeID = rsRemoteDocCashRec.getInt(REMOTE_FLD_DocAccNodeID); nullFound = nullFound || rsRemoteDocCashRec.wasNull();
						final Timestamp stateChangeTs = rsRemoteDocCashRec.getTimestamp(REMOTE_FLD_StateChangeDate); nullFound = nullFound || rsRemoteDocCashRec.wasNull();
						if (nullFound)
							throw new RuntimeException(String.format("Ошибка загрузки данных с сервера (процедура %1$s): поля IntDocID, DocAccNodeID и StateChangeDate не могут быть равны NULL.", docCashRecInfo.importStoredProcName));

						final long stateChangeDate = stateChangeTs.getTime();

						// Every received key, including deleted documents, is queued for the
						// status reset.
						resetData.add(intDocID, accNodeID);
						if (stateChangeDate > maxDocStateChangeDate)
							maxDocStateChangeDate = stateChangeDate;

						// Deleted documents are removed by their external key and manager; every
						// other status inserts the row.
						if (syncStatus == App.ExternalSyncStatus.DELETED) {
							// delete the document if it was deleted on server
							fDB.execSQL("delete from docCashRec where ExternalDocRecID = ? and ExternalDocAccNodeID = ? and ManagerID = ?",
									new String[] { String.valueOf(intDocID), String.valueOf(accNodeID), String.valueOf(loggedInUser.EmpID) });
							deletedDocCount++;
						} else {
							// or else, import the document
							docCashRecInfo.getBoundValuesFast(rsRemoteDocCashRec, null);
							insertDocCashRecCmd.executeInsert();
						}
						// The total counts deleted and imported documents alike.
						totalDocCount++;

						if (totalDocCount % 10 == 0) {
							p.stageItemRecNo = totalDocCount;
							publishProgress(fProgress);
						}
					}

					// The reset happens only after every row has been applied locally.
					resetSyncStatus(resetData, maxDocStateChangeDate, true); 
					db.setTransactionSuccessful();

				} finally {
					db.endTransaction();
				}
			} finally {
				insertDocCashRecCmd.close();
			}
		} finally {
			rsRemoteDocCashRec.close();
		}
		// Callers read only elements 0 and 1.
		return new int[] { totalDocCount, deletedDocCount, 0 };
	}

	/** Загрузить все новые/обновленные расходы денег из кассы с сервера и сбросить на сервере статус их синхронизации. */
	public int[] downloadCashExps(boolean unsyncedDocsOnly) throws SQLException {
		final SyncDataTaskProgress p = fProgress;
		final DB.IBSTableInfo docCashExpInfo = AppDB.TABLE_INFO_docCashExp;
		final SQLiteDatabase db = fDB.getDatabase();

		p.stageItemIndex = 5;
		p.stageItemName = "Загрузка оплат (изъятия из кассы)";
		p.stageItemRecordCount = -1;
		p.stageItemRecNo = 0;
		// The record total is unknown until the result set has been read, hence -1.
		publishProgress(fProgress);

		final App.EmpInfo loggedInUser = App.getLoggedInUser();
		HashMap<String, String> pmap = new HashMap<String, String>();
		pmap.put("@ManagerID", String.valueOf(loggedInUser.EmpID));
		pmap.put("@UnsyncOnly", unsyncedDocsOnly ? "1" : "0");
		pmap.put("@BDate", "null");
		pmap.put("@EDate", "null");
		pmap.put("@TopDocCount", "null");

		final Statement getDocCashExpCmd = syncConnection.createStatement();
		String commandText = docCashExpInfo.getImportCommand(fDeviceID, pmap);

		final ResetSyncStatusData resetData = new ResetSyncStatusData(ResetSyncStatusData.DocType.CASH_EXP);
		long maxDocStateChangeDate = 0L;

		int totalDocCount = 0, deletedDocCount = 0;

		final ResultSet rsRemoteDocCashExp = getDocCashExpCmd.executeQuery(commandText);
		try {
			/* get bound fields descriptions */
			final ResultSetMetaData meta = rsRemoteDocCashExp.getMetaData();
			final int REMOTE_FLD_IntDocID = AppDB.getColumnNo(meta, "IntDocID");
			final int REMOTE_FLD_DocAccNodeID = AppDB.getColumnNo(meta, "DocAccNodeID");
			final int REMOTE_FLD_SyncStatus = AppDB.getColumnNo(meta, "SyncStatus");
			final int REMOTE_FLD_StateChangeDate = AppDB.getColumnNo(meta, "StateChangeDate");

			commandText = docCashExpInfo.getInsertSQL(true);
			// The insert statement is compiled before the transaction opens and is closed in the
			// outer finally.
			final SQLiteStatement insertDocCashExpCmd = db.compileStatement(commandText);
			try {

				// The delete, the inserts and the server reset share one local transaction, so a
				// reset failure rolls back the local changes.
				db.beginTransaction();
				try {
					
					if (!unsyncedDocsOnly)
						fDB.execSQL("delete from docCashExp where ManagerID = ?", new Object[] {loggedInUser.EmpID});

					/* bind column descriptions to get fast access to remote table columns */
					docCashExpInfo.bindToEx(rsRemoteDocCashExp, insertDocCashExpCmd);
					// ManagerID stays bound to the logged-in user for every insert.
					insertDocCashExpCmd.bindLong(docCashExpInfo.fieldByName("ManagerID").paramIndex, loggedInUser.EmpID);

					while (rsRemoteDocCashExp.next()) {
						final App.ExternalSyncStatus syncStatus = getSyncStatusFromResultSet(rsRemoteDocCashExp, REMOTE_FLD_SyncStatus, docCashExpInfo.importStoredProcName);

						// doc key
						boolean nullFound = false;
						// A null key or date aborts the download with a message naming the
						// procedure.
						final int intDocID = rsRemoteDocCashExp.getInt(REMOTE_FLD_IntDocID); nullFound = nullFound || rsRemoteDocCashExp.wasNull();
						final int accNodeID = rsRemoteDocCashExp.getInt(REMOTE_FLD_DocAccNodeID); nullFound = nullFound || rsRemoteDocCashExp.wasNull();
						final Timestamp stateChangeTs = rsRemoteDocCashExp.getTimestamp(REMOTE_FLD_StateChangeDate); nullFound = nullFound || rsRemoteDocCashExp.wasNull();
						if (nullFound)
							throw new RuntimeException(String.format("Ошибка загрузки данных с сервера (процедура %1$s): поля IntDocID, DocAccNodeID и StateChangeDate не могут быть равны NULL.", docCashExpInfo.importStoredProcName));

						final long stateChangeDate = stateChangeTs.getTime();

						// Keys are queued before the delete or insert, so every received document
						// is reset.
						resetData.add(intDocID, accNodeID);
						if (stateChangeDate > maxDocStateChangeDate)
							maxDocStateChangeDate = stateChangeDate;

						// Like cash receipts, deleted expenses are matched by their external keys
						// and the manager.
						if (syncStatus == App.ExternalSyncStatus.DELETED) {
							// delete the document if it was deleted on server
							fDB.execSQL("delete from docCashExp where ExternalDocRecID = ? and ExternalDocAccNodeID = ? and ManagerID = ?",
									new String[] { String.valueOf(intDocID), String.valueOf(accNodeID), String.valueOf(loggedInUser.EmpID) });
							deletedDocCount++;
						} else {
							// or else, import the document
							docCashExpInfo.getBoundValuesFast(rsRemoteDocCashExp, null);
							insertDocCashExpCmd.executeInsert();
						}
						totalDocCount++;

						if (totalDocCount % 10 == 0) {
							p.stageItemRecNo = totalDocCount;
							publishProgress(p);
						}
					}

					// The reset runs with the latest change date and sends 256-key chunks.
					resetSyncStatus(resetData, maxDocStateChangeDate, false); 
					db.setTransactionSuccessful();

				} finally {
					db.endTransaction();
				}
			} finally {
				insertDocCashExpCmd.close();
			}
		} finally {
			rsRemoteDocCashExp.close();
		}
		// Only elements 0 and 1 are used by doInBackground.
		return new int[] { totalDocCount, deletedDocCount, 0 };
	}

	/** Обработать полученные с сервера записи документов из временной БД и загрузить табличные части. */
	private void _importOrders(int docsPerBatch, int docRowCount_tmp, SQLiteStatement insertDocOrderCmd, SQLiteStatement insertDocOrderPositionCmd, CallableStatement getDocExpWaresCmd, CallableStatement resetDocStatusExCmd) throws Exception {
		// docsPerBatch must be positive, because the batch count below divides by it.
		assert(docsPerBatch > 0);

		final SyncDataTaskProgress p = fProgress;
		final SQLiteDatabase db = fDB.getDatabase();
		// The temp row count sizes every key array; the loop throws if the cursor turns out to
		// hold more rows.
		final int maxTmpOrderCount = fDB.getTableRecCount("docOrder_tmp");

		p.stageItemIndex = 2;
		p.stageItemName = "Заказы: импорт заголовков";
		p.stageItemRecordCount = maxTmpOrderCount;
		p.stageItemRecNo = 0;
		publishProgress(fProgress);

		// Columns are copied by position into the insert built by _createInsertDocOrderCmd.
		final Cursor docOrderTmpCursor = db.rawQuery("select * from docOrder_tmp", null);
		/* NOTE: we assume here that field order in temp table is the same as in main table */
		final int columnCount = docOrderTmpCursor.getColumnCount();
		final int FLD_ExternalDocRecID = docOrderTmpCursor.getColumnIndex("ExternalDocRecID");
		final int FLD_ExternalDocAccNodeID = docOrderTmpCursor.getColumnIndex("ExternalDocAccNodeID");
		final int FLD_ExternalStatusDate = docOrderTmpCursor.getColumnIndex("ExternalStatusDate");
		final int FLD_DocStatus = docOrderTmpCursor.getColumnIndex("DocStatus");

		final byte bufIntRecID[] = new byte[maxTmpOrderCount*4];
		final byte bufAccNodeID[] = new byte[maxTmpOrderCount*4];
		long syncDate = 0L;
		final long []packedDocIDs = new long[maxTmpOrderCount];
		final long []_ids = new long[maxTmpOrderCount];
		int docIntRecID, docAccNodeID;
		int i = 0;

		// On an empty cursor, isAfterLast is true at once, i stays 0 and no batches follow.
		docOrderTmpCursor.moveToFirst();
		while (!docOrderTmpCursor.isAfterLast()) {

			if (i == maxTmpOrderCount)
				throw new RuntimeException(String.format(getClass().getSimpleName() + ": actual cursor record count is larger then expected (%1$d).", maxTmpOrderCount));

			if (isCancelled()) throw new InterruptedException();

			// Key, account node, status date and status must all be present, or the import stops.
			if (docOrderTmpCursor.isNull(FLD_ExternalDocRecID) || docOrderTmpCursor.isNull(FLD_ExternalDocAccNodeID) || docOrderTmpCursor.isNull(FLD_ExternalStatusDate) || docOrderTmpCursor.isNull(FLD_DocStatus))
				throw new RuntimeException("Ошибка импорта заказа: идентификатор документа, или узла учета, или статус документа, или дата последнего изменения статуса не могут быть равны NULL.");

			docIntRecID = (int)docOrderTmpCursor.getLong(FLD_ExternalDocRecID);
			docAccNodeID = (int)docOrderTmpCursor.getLong(FLD_ExternalDocAccNodeID);
			final int docStatus = (int)docOrderTmpCursor.getLong(FLD_DocStatus);
			// Only UPLOADED or SYNCED are accepted, the two statuses set by
			// _downloadTmpOrderHeaders.
			if (docStatus != App.DocStatus.UPLOADED.ordinal() && docStatus != App.DocStatus.SYNCED.ordinal())
				throw new RuntimeException(String.format("Ошибка импорта заказа: неверный статус документа (%1$d). Допускается только статус %2$d (синхронен).", docStatus, App.DocStatus.SYNCED.ordinal()));

			// Keys are appended at byte offset i*4 with the most significant byte first, the same
			// layout as ResetSyncStatusData.
			intToReversedByteArray(docIntRecID, bufIntRecID, i*4);
			intToReversedByteArray(docAccNodeID, bufAccNodeID, i*4);

			// syncDate becomes the latest status date over all headers and is sent with every
			// batch reset.
			long statusDate = docOrderTmpCursor.getLong(FLD_ExternalStatusDate);
			if (statusDate > syncDate)
				syncDate = statusDate;

			// The packed key matches each line to its header later, by binary search.
			packedDocIDs[i] = packIntRecIDAccNodeID(docIntRecID, docAccNodeID);

			// Each column is bound according to its stored SQLite type; statement parameters are
			// 1-based, hence col+1.
			for (int col = 0; col < columnCount; col++) {
				switch (docOrderTmpCursor.getType(col)) {
				case Cursor.FIELD_TYPE_NULL:
					insertDocOrderCmd.bindNull(col+1);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					insertDocOrderCmd.bindLong(col+1, docOrderTmpCursor.getLong(col));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					insertDocOrderCmd.bindDouble(col+1, docOrderTmpCursor.getDouble(col));
					break;
				case Cursor.FIELD_TYPE_STRING:
					insertDocOrderCmd.bindString(col+1, docOrderTmpCursor.getString(col));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					insertDocOrderCmd.bindBlob(col+1, docOrderTmpCursor.getBlob(col));
					break;
				default:
					throw new RuntimeException(String.format(getClass().getSimpleName() + ".downloadOrders: invalid cursor datatype " +
							 								  "for field %1$s: %2$d.", docOrderTmpCursor.getColumnName(col), docOrderTmpCursor.getType(col)));
				}
			}

			// The returned row ID becomes the MasterID for this header's lines.
			_ids[i] = insertDocOrderCmd.executeInsert();

			if (isCancelled()) throw new InterruptedException();

			docOrderTmpCursor.moveToNext();

			i++;
			// Progress is published every 100 headers.
			if (i % 100 == 0) {
				p.stageItemRecNo = i;
				publishProgress(p);
			}
		}
		docOrderTmpCursor.close();

		p.stageItemIndex = 3;
		p.stageItemName = "Заказы: импорт товаров";
		p.stageItemRecordCount = docRowCount_tmp;
		p.stageItemRecNo = 0;
		publishProgress(fProgress);

		// Old lines are removed for every order whose temp header has an accepted status, so lines
		// reloaded below do not duplicate them.
		db.execSQL(String.format("delete from docOrderWares where MasterID in (select _id from docOrder_tmp where DocStatus = %1$d or DocStatus = %2$d)", App.DocStatus.UPLOADED.ordinal(), App.DocStatus.SYNCED.ordinal()));
		db.execSQL("delete from docOrderWares_tmp");

		// sort _ids (along with packedDocIDs) by packedDocIDs
		// NOTE: little later we will use Arrays.binarySearch(packedDocIDs, docID), so packedDocIDs[] must be SORTED prior to this
		IBS.CustomSortHandler customHandler = new IBS.CustomSortHandler() {
			@Override
			public void exchangeValues(int Idx1, int Idx2, Object provider) {
				long tmp = packedDocIDs[Idx1];
				packedDocIDs[Idx1] = packedDocIDs[Idx2];
				packedDocIDs[Idx2] = tmp;
				tmp = _ids[Idx1];
				_ids[Idx1] = _ids[Idx2];
				_ids[Idx2] = tmp;
			}
		};
		// Sorting covers the whole array, because binary search needs sorted keys.
		IBS.customSortArray(packedDocIDs, customHandler, null, 0, packedDocIDs.length-1);


		int docPosCount = 0;
		/* collecting debug info on the failed ware row is switched off */
		final boolean checkMasterIDs = false;
		StringBuilder debugInfo = null;

		// This is a ceiling division. For example, 1203 headers with 500 per batch give 3 batches
		// of 500, 500 and 203.
		final int batchCount = i/docsPerBatch + (i % docsPerBatch > 0 ? 1 : 0);
		int docsProcessed = 0;
		for (int i_batch = 0; i_batch < batchCount; i_batch++) {
			int docsInBatch = i-docsProcessed; 
			if (docsInBatch > docsPerBatch)
				docsInBatch = docsPerBatch;

			// upload this batch of keys
			byte[] batchIntRecIDs = Arrays.copyOfRange(bufIntRecID, docsProcessed*4, (docsProcessed+docsInBatch)*4);
			byte[] batchAccNodeIDs = Arrays.copyOfRange(bufAccNodeID, docsProcessed*4, (docsProcessed+docsInBatch)*4);
			// Parameters 3 and 4 carry the batch keys; parameters 1 and 2 were preset when the
			// command was created.
			getDocExpWaresCmd.setBytes(3, batchIntRecIDs); // IntDocIDs
			getDocExpWaresCmd.setBytes(4, batchAccNodeIDs); // AccNodeIDs

			final ResultSet docExpWares = getDocExpWaresCmd.executeQuery();
			final ResultSetMetaData docExpWaresMeta = docExpWares.getMetaData();
			final int FLD_IntDocID = AppDB.getColumnNo(docExpWaresMeta, "IntDocID");
			final int FLD_DocAccNodeID = AppDB.getColumnNo(docExpWaresMeta, "DocAccNodeID");

			DB.IBSTableInfo docOrderInfoWares = AppDB.TABLE_INFO_docOrderWares;
			// Bindings are redone for every batch, because each batch returns a new result set.
			docOrderInfoWares.bindToEx(docExpWares, insertDocOrderPositionCmd);

			// The last key and its master ID are cached, so consecutive lines of one order skip
			// the search.
			long _lastPackedDocID = Long.MIN_VALUE;
			long _lastMasterID = Long.MIN_VALUE;

			long packedDocID = Long.MIN_VALUE;
			
			while (docExpWares.next()) {
				if (checkMasterIDs) {
					if (debugInfo != null)
						debugInfo.setLength(0);
					else
						debugInfo = new StringBuilder();
				}

				docOrderInfoWares.getBoundValuesFast(docExpWares, null);

				// obtain MasterID for this doc detail record (using _lastPackedDocID and _lastMasterID to speed things up for consecutive rows of one document)
				packedDocID = packIntRecIDAccNodeID(docExpWares.getInt(FLD_IntDocID), docExpWares.getInt(FLD_DocAccNodeID));
				final long masterID;
				if (packedDocID == _lastPackedDocID) {
					/* this row belongs to the same docOrder as the previous one, so there ain't much to do here */
					masterID = _lastMasterID;

				} else {
					/* get ID of matching docOrder record, abort execution if it is not found.
					 * We use binary search here for efficiency; keys specified must be sorted to make this a legal operation. */
					int rowIndex = Arrays.binarySearch(packedDocIDs, packedDocID);
					if (rowIndex < 0)
						throw new RuntimeException(String.format("Ошибка импорта документов: товарная строка с IntMasterID = %1$d, MasterAccNodeID = %2$d не соответствует ни одному заголовку документа.", docExpWares.getInt(FLD_IntDocID), docExpWares.getInt(FLD_DocAccNodeID)));
					
					masterID = _ids[rowIndex];
					_lastPackedDocID = packedDocID;
					_lastMasterID = masterID;
				}

				if (checkMasterIDs) {
					debugInfo.insert(0, masterID);
					debugInfo.insert(0, "MasterID = ");
				}

				// Parameter 1 is field 1 of docOrderWares, because field 0 is left out of the
				// insert; it is set after the bound values so it takes the local master ID.
				insertDocOrderPositionCmd.bindLong(1, masterID);
				try {
					insertDocOrderPositionCmd.executeInsert();
				} catch(Exception e) {
					db.setTransactionSuccessful(); // commit whatever was successfully done
					final String debugInfoString = checkMasterIDs ? debugInfo.toString() : "";
					throw new RuntimeException("docPosCount: " + String.valueOf(docPosCount) + ", sql: " + insertDocOrderPositionCmd.toString() + ", values: " + debugInfoString, e);
				}

				// A cancellation throws here, and the caller's transaction rolls back.
				if (isCancelled()) throw new InterruptedException();

				docPosCount++;
				// Progress is published every 100 lines.
				if (docPosCount % 100 == 0) {
					p.stageItemRecNo = docPosCount;
					publishProgress(fProgress);
				}
			}
			docExpWares.close();

			// The counter advances before the reset, but the reset reuses the slices of the batch
			// just read.
			docsProcessed += docsInBatch;
			
			// now, mark this batch of docOrder docs as received
			resetDocStatusExCmd.setBytes(3, batchIntRecIDs); // IntDocIDs
			resetDocStatusExCmd.setBytes(4, batchAccNodeIDs); // AccNodeIDs
			resetDocStatusExCmd.setTimestamp(5, new Timestamp(syncDate));
			resetDocStatusExCmd.execute();
			
		}
	}
	
	/**
	 * The account node goes into the high 32 bits and the document ID into the low 32 bits. For
	 * example, node 2 and document 5 give 0x0000000200000005.
	 */
	private static long packIntRecIDAccNodeID(int intDocID, int docAccNodeID) {
		return (long)docAccNodeID << 32 | intDocID;
	}

	/**
	 * Writes the four bytes most significant first. For example, 0x01020304 becomes 01 02 03 04 at
	 * the offset.
	 */
	public static void intToReversedByteArray(int value, byte[] buffer, int offset) {
		buffer[offset]   = (byte) (value >>> 24);	
		buffer[offset+1] = (byte) ((value >>> 16) & 0xFF);
		buffer[offset+2] = (byte) ((value >>>  8) & 0xFF);
		buffer[offset+3] = (byte)  (value & 0xFF);
	}

	/**
	 * This reverses intToReversedByteArray, so bytes 01 02 03 04 give back 0x01020304.
	 */
	public static int reversedByteArrayToInt(byte[] buffer, int offset) {
		return (buffer[offset+3] & 0xFF) | 
		        ((buffer[offset+2] & 0xFF) << 8) |
		        ((buffer[offset+1] & 0xFF) << 16) |
		        ((buffer[offset]   & 0xFF) << 24);
	}

	/**
	 * Maps the integer column to the enum constant with that ordinal. Null, or a value outside 0
	 * to values().length-1, raises a RuntimeException that names the source procedure.
	 */
	App.ExternalSyncStatus getSyncStatusFromResultSet(ResultSet resultSet, int syncStatusFieldNo, String sourceProcName) throws SQLException {
		int intValue = resultSet.getInt(syncStatusFieldNo);
		if (resultSet.wasNull())
			throw new RuntimeException(String.format("Ошибка загрузки данных с сервера (процедура %1$s): статус синхронизации (поле SyncStatus) не может быть NULL.", sourceProcName));
		final int maxValue = App.ExternalSyncStatus.values().length-1;
		if (intValue < 0 || intValue > maxValue)
			throw new RuntimeException(String.format("Ошибка загрузки данных с сервера (процедура %1$s): неверное значение статуса синхронизации (поле SyncStatus). Полученное значение: %2$d, ожидаемое значение: от 0 до %3$d.", sourceProcName, intValue, maxValue));
		return App.ExternalSyncStatus.values()[intValue];
	}


	/**
	 * Fills docOrder_tmp with the order headers sent by the server. Deleted orders are not stored:
	 * their local IDs are collected and their status is reset on the server at once. The method
	 * then runs a resource SQL batch over the temp table and returns the received, deleted and
	 * announced line counts.
	 */
	private int[] _downloadTmpOrderHeaders(boolean unsyncedDocsOnly, CallableStatement resetDocStatusCmd, List<Long> ordersToDelete) throws SQLException {
		DB.IBSTableInfo docOrderInfo = AppDB.TABLE_INFO_docOrder;

		final SyncDataTaskProgress p = fProgress;
		final SQLiteDatabase db = fDB.getDatabase();
		final App.EmpInfo empInfo = App.getLoggedInUser();

		// This is sub-step 1 of the six-step document stage; -1 means the header count is not yet
		// known.
		p.stageItemIndex = 0;
		p.stageItemName = "Заказы: получение заголовков";
		p.stageItemRecordCount = -1;
		p.stageItemRecNo = 0;
		publishProgress(fProgress);

		HashMap<String, String> pmap = new HashMap<String, String>();
		pmap.put("@ManagerID", String.valueOf(empInfo.EmpID));
		pmap.put("@UnsyncOnly", unsyncedDocsOnly ? "1" : "0");
		pmap.put("@BDate", "null");
		pmap.put("@EDate", "null");
		pmap.put("@TopDocCount", "null");

		final Statement getDocExpCmd = syncConnection.createStatement();
		String commandText = docOrderInfo.getImportCommand(fDeviceID, pmap);

		int totalDocCount = 0, deletedDocCount = 0, docRowCount_tmp = 0;

		final ResultSet rsDocHeaders = getDocExpCmd.executeQuery(commandText);
		try {

			final ResultSetMetaData meta = rsDocHeaders.getMetaData();
			final int FLD_DocRowCount = AppDB.getColumnNo(meta, "DocRowCount");
			final int FLD_IntDocID = AppDB.getColumnNo(meta, "IntDocID");
			final int FLD_DocAccNodeID = AppDB.getColumnNo(meta, "DocAccNodeID");
			final int FLD_SyncStatus = AppDB.getColumnNo(meta, "SyncStatus");
			final int FLD_StateChangeDate = AppDB.getColumnNo(meta, "StateChangeDate");
			final int FLD_IsCompleted = AppDB.getColumnNo(meta, "IsCompleted");

			// The insert targets the temp table but uses the column layout of the docOrder
			// description.
			commandText = docOrderInfo.getInsertSQL("docOrder_tmp");
			final SQLiteStatement insertTmpDocOrderCmd = db.compileStatement(commandText);
			try {

				db.beginTransaction();
				try {

					// The temp table is emptied at the start of each run, inside the transaction.
					db.execSQL("delete from docOrder_tmp");

					/* bind column descriptions to get fast access to remote table columns */
					docOrderInfo.bindToEx(rsDocHeaders, insertTmpDocOrderCmd);

					
					// Default price list values come from the first refGlobalParams row, which
					// must exist; on an empty table, getInt fails.
					final Cursor defaultPriceListCursor = fDB.rawQuery("select DefaultPriceListID, DefaultPLAccNodeID from refGlobalParams limit 1", null);
					defaultPriceListCursor.moveToFirst();
					final int defaultPriceListID = defaultPriceListCursor.getInt(0);
					final int defaultPLAccNodeID = defaultPriceListCursor.getInt(1);
					defaultPriceListCursor.close();

					// Field indexes let the null handler below recognize the three columns that
					// have defaults.
					final int fieldIndex_PriceListID = docOrderInfo.fieldByName("PriceListID").fieldIndex;
					final int fieldIndex_PLAccNodeID = docOrderInfo.fieldByName("PLAccNodeID").fieldIndex;
					final int fieldIndex_TPaySum = docOrderInfo.fieldByName("TPaySum_wt").fieldIndex;
					final int paramIndex_DocStatus = docOrderInfo.fieldByName("DocStatus").paramIndex;

					while (rsDocHeaders.next()) {

						// first, check the sync status (will raise RuntimeException if invalid sync status) 
						final App.ExternalSyncStatus syncStatus = getSyncStatusFromResultSet(rsDocHeaders, FLD_SyncStatus, docOrderInfo.importStoredProcName);

						// make sure required fields are present
						if (syncStatus == App.ExternalSyncStatus.DELETED) {
							boolean nullFound = false;

							final int docRecID = rsDocHeaders.getInt(FLD_IntDocID); nullFound = nullFound || rsDocHeaders.wasNull();
							final int docAccNodeID = rsDocHeaders.getInt(FLD_DocAccNodeID); nullFound = nullFound || rsDocHeaders.wasNull();
							final Timestamp stateChangeTs = rsDocHeaders.getTimestamp(FLD_StateChangeDate); nullFound = nullFound || rsDocHeaders.wasNull();
							if (nullFound)
								throw new RuntimeException("Ошибка загрузки заголовков заказов с сервера (процедура mtc_get_docExp_Remote): поля IntDocID, DocAccNodeID и StateChangeDate не могут быть равны NULL.");

							final long stateChangeDate = stateChangeTs.getTime();

							// collect local orders to delete; they are deleted later, in downloadOrders
							Long _id_ = fDB.getDBLongValue("select _id from docOrder where ExternalDocRecID = ? and ExternalDocAccNodeID = ? and ManagerID = ?", new String[] {String.valueOf(docRecID), String.valueOf(docAccNodeID), String.valueOf(empInfo.EmpID)});

							// Only orders that exist locally are queued for deletion; the server
							// reset below runs in every case.
							if (_id_ != null)
								ordersToDelete.add(_id_);

							// reset the sync status, so as we won't further process this order
							resetDocStatusCmd.setInt(3, docRecID);
							resetDocStatusCmd.setInt(4, docAccNodeID);
							resetDocStatusCmd.setTimestamp(5, new Timestamp(stateChangeDate));
							// Each deleted order is reset on its own with its own change date,
							// straight away, outside the batch resets.
							resetDocStatusCmd.execute();

							deletedDocCount++;

						} else {

							// Returning true means the handler bound a default for a null value;
							// false hands the field back to getBoundValuesFast.
							docOrderInfo.getBoundValuesFast(rsDocHeaders, new DB.IBSTableInfo.OnGetBoundValueIsNullHandler() {
								@Override
								public boolean onGetBoundValueIsNull(int fieldIndex, int paramIndex) {
									if (fieldIndex == fieldIndex_PriceListID)
										insertTmpDocOrderCmd.bindLong(paramIndex, defaultPriceListID); // default price list ID from global params
									else if (fieldIndex == fieldIndex_PLAccNodeID)
										insertTmpDocOrderCmd.bindLong(paramIndex, defaultPLAccNodeID); // default price list account node ID from global params
									else if (fieldIndex == fieldIndex_TPaySum)
										insertTmpDocOrderCmd.bindDouble(paramIndex, 0.0); // prepayment sum defaults to 0.0
									else
										return false;
									
									return true;
								}
							});

							// A null IsCompleted counts as not completed.
							final boolean isCompleted = rsDocHeaders.getBoolean(FLD_IsCompleted) && !rsDocHeaders.wasNull();

							// Completed orders arrive as SYNCED and open ones as UPLOADED;
							// _importOrders accepts only these two statuses.
							insertTmpDocOrderCmd.bindLong(paramIndex_DocStatus, isCompleted ? App.DocStatus.SYNCED.ordinal() : App.DocStatus.UPLOADED.ordinal());

							// Only stored headers add to the line total, and that total sizes the
							// line-import progress.
							docRowCount_tmp += rsDocHeaders.getInt(FLD_DocRowCount);

							insertTmpDocOrderCmd.executeInsert();
						}

						// The total counts deleted and stored headers alike.
						totalDocCount++;

						if (totalDocCount % 100 == 0) {
							p.stageItemRecNo = totalDocCount;
							publishProgress(fProgress);
						}
					}

					db.setTransactionSuccessful();

				} finally {
					db.endTransaction();
				}
			} finally {
				insertTmpDocOrderCmd.close();
			}
		} finally {
			rsDocHeaders.close();
		}

		p.stageItemIndex = 1;
		p.stageItemName = "Заказы: обработка заголовков";
		publishProgress(fProgress);

		// The resource batch post-processes the temp rows after the transaction has committed.
		fDB.execSQLBatch(R.string.sql_update_docOrder_tmp);
		
		return new int[] { totalDocCount, deletedDocCount, docRowCount_tmp, };
	}


	/**
	 * Lists every docOrder field in declaration order, paired with the same number of
	 * placeholders. For example, fields a, b, c give INSERT OR REPLACE INTO docOrder (a, b, c)
	 * VALUES (?, ?, ?).
	 */
	private SQLiteStatement _createInsertDocOrderCmd() {
		DB.IBSTableInfo docOrderInfo = AppDB.TABLE_INFO_docOrder;
		final int fieldCount = docOrderInfo.fieldCount;
		StringBuilder sb = new StringBuilder("INSERT OR REPLACE INTO docOrder (");
		for (int i = 0; i < fieldCount; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(docOrderInfo.fields[i].fieldName);
		}
		sb.append(") VALUES (");
		for (int i = 0; i < fieldCount; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("?");
		}
		sb.append(")");
		return fDB.getDatabase().compileStatement(sb.toString());
	}

	/**
	 * Leaves out field 0 and lists the rest. For example, fields f0, f1, f2 give INSERT INTO
	 * docOrderWares (f1, f2) VALUES (?, ?), so parameter 1 maps to f1.
	 */
	private SQLiteStatement _createInsertDocOrderWaresCmd() {
		DB.IBSTableInfo docOrderWaresInfo = AppDB.TABLE_INFO_docOrderWares;
		final int fieldCount = docOrderWaresInfo.fieldCount;
		StringBuilder sb = new StringBuilder("INSERT INTO docOrderWares (");
		for (int i = 1; i < fieldCount; i++) {
			if (i > 1)
				sb.append(", ");
			sb.append(docOrderWaresInfo.fields[i].fieldName);
		}
		sb.append(") VALUES (");
		for (int i = 1; i < fieldCount; i++) {
			if (i > 1)
				sb.append(", ");
			sb.append("?");
		}
		sb.append(")");
		return fDB.getDatabase().compileStatement(sb.toString());
	}

	/**
	 * Parameters 1 and 2 (device and manager) are preset; _importOrders sets the key buffers 3 and
	 * 4 for every batch.
	 */
	CallableStatement _createGetDocExpWaresCmd() throws SQLException {
		final CallableStatement getDocExpWaresCmd = syncConnection.prepareCall("{ call dbo.mtc_get_docExpWares_Ex_Remote ?, ?, ?, ? }");
		getDocExpWaresCmd.setString(1,  fDeviceID);
		getDocExpWaresCmd.setInt(2, App.getLoggedInUser().EmpID );
		return getDocExpWaresCmd;
	}

	/**
	 * Resets one document per call; parameters 3 and 4 take single integer keys and parameter 5
	 * takes the date.
	 */
	CallableStatement _createResetDocStatusCmd() throws SQLException {
		final CallableStatement resetDocStatusCmd = syncConnection.prepareCall("{ call dbo.mtc_ResetStatusDocExp_Remote ?, ?, ?, ?, ? }");
		resetDocStatusCmd.setString(1,  fDeviceID);
		resetDocStatusCmd.setInt(2, App.getLoggedInUser().EmpID );
		return resetDocStatusCmd;
	}

	/**
	 * This variant takes byte-array key lists in parameters 3 and 4, one batch per call.
	 */
	CallableStatement _createResetDocStatusExCmd() throws SQLException {
		final CallableStatement resetDocStatusCmd = syncConnection.prepareCall("{ call dbo.mtc_ResetStatusDocExp_Ex_Remote ?, ?, ?, ?, ? }");
		resetDocStatusCmd.setString(1,  fDeviceID);
		resetDocStatusCmd.setInt(2, App.getLoggedInUser().EmpID );
		return resetDocStatusCmd;
	}
}
