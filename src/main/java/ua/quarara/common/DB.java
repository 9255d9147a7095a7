/*
 * Gives the whole app one lazily opened SQLite database, plus helpers around it. getInstance
 * builds the instance through the factory that setFactory installed, and getDB creates the
 * subclass's helper on first use. Every query and exec helper goes through getDB, so setFactory
 * must run before the first call. The static part splits and rewrites SQL scripts. The
 * IBSTableInfo descriptions drive an import: getInsertSQL builds the statement, bindTo maps server
 * columns, and getBoundValues copies each JDBC row into the statement's parameters. Every
 * IBSTableInfo registers itself in a static list when it is constructed.
 */
package ua.quarara.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.quarara.compat.IBSSimpleCursorAdapter;

/**
 * Shared access to the application's SQLite database. One instance, made by the factory set with
 * setFactory, opens the database through the helper its subclass creates.
 */
public abstract class DB
{
	public interface DBFactory
	{
		DB newInstance();
	}

	/**
	 * Must be set before the first getInstance, which calls newInstance on it.
	 */
	private static DBFactory factory;
	private static DB instance;

	public static void setFactory(DBFactory dbFactory)
	{
		factory = dbFactory;
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized DB getInstance()
	{
		if (instance == null)
			instance = factory.newInstance();
		return instance;
	}

	/**
	 * Closes the database and drops the shared instance with its caches; the next getInstance
	 * makes a new one.
	 */
	public static synchronized void closeInstance()
	{
		// The helper exists only after a first getDB, so an instance that never touched the
		// database has nothing to close.
		if (instance != null && instance.dbHelper != null)
			instance.dbHelper.close();
		instance = null;
	}

	/**
	 * Created lazily by getDB under the instance lock and closed by closeInstance.
	 */
	private DBHelper dbHelper;

	protected abstract DBHelper createDBHelper();

	/**
	 * Every helper below comes through here, so createDBHelper runs once per instance, on the
	 * first database access.
	 */
	public synchronized SQLiteDatabase getDB()
	{
		if (dbHelper == null)
			dbHelper = createDBHelper();
		return dbHelper.getWritableDatabase();
	}

	public SQLiteDatabase getDatabase()
	{
		return getDB();
	}

	/**
	 * The three transaction calls keep SQLiteDatabase's order: beginTransaction,
	 * setTransactionSuccessful once the work has succeeded, then endTransaction in a finally.
	 * Without setTransactionSuccessful, endTransaction rolls the work back.
	 */
	public void beginTransaction()
	{
		getDB().beginTransaction();
	}

	public void setTransactionSuccessful()
	{
		getDB().setTransactionSuccessful();
	}

	public void endTransaction()
	{
		getDB().endTransaction();
	}

	/**
	 * The caller owns the returned cursor and must close it; the value helpers below close theirs
	 * in finally.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return getDB().rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql)
	{
		getDB().execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs)
	{
		getDB().execSQL(sql, bindArgs);
	}

	public void execSQL(String sql, String[] bindArgs)
	{
		getDB().execSQL(sql, bindArgs);
	}

	/**
	 * Runs a script stored as a string resource one command at a time, since execSQL takes a
	 * single statement.
	 */
	public void execSQLBatch(int resId)
	{
		execSQLBatch(getDB(), IBSApplication.getResString(resId));
	}

	public void execSQLBatch(String sql)
	{
		execSQLBatch(getDB(), sql);
	}

	/**
	 * The commands get no transaction of their own. A failing command throws and leaves the
	 * earlier ones applied unless the caller wraps the call in a transaction.
	 */
	public static void execSQLBatch(SQLiteDatabase db, String sql)
	{
		for (String command : splitSQLBatch(sql))
			db.execSQL(command);
	}

	/**
	 * Splits a batch into its commands at the semicolons outside quotes and comments; empty
	 * commands are dropped.
	 */
	public static String[] splitSQLBatch(String sql)
	{
		List<String> commands = new ArrayList<String>();
		// start marks where the current command begins, and i scans ahead of it.
		int start = 0, i = 0, len = sql.length();
		while (i < len)
		{
			char c = sql.charAt(i);
			// A quoted string or name is skipped whole, so a ';' inside it does not split. A
			// bracket closes with ']' instead of a repeat of itself, and an unclosed quote
			// swallows the rest of the text.
			if (c == '\'' || c == '"' || c == '`' || c == '[')
			{
				int end = sql.indexOf(c == '[' ? ']' : c, i + 1);
				i = end < 0 ? len : end + 1;
			}
			else if (c == '-' && sql.startsWith("--", i))
			{
				// A line comment runs up to its newline, which is skipped with it.
				int end = sql.indexOf('\n', i);
				i = end < 0 ? len : end + 1;
			}
			else if (c == '/' && sql.startsWith("/*", i))
			{
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? len : end + 2;
			}
			else
			{
				// Example: "a; 'x;y'; -- c;\nb" splits into "a", "'x;y'" and "-- c;\nb". The ';'
				// in the quotes and in the comment do not count, and the comment stays with the
				// command that follows it.
				if (c == ';')
				{
					addCommand(commands, sql.substring(start, i));
					start = i + 1;
				}
				i++;
			}
		}
		// The text after the last ';' is the final command; a trailing ';' leaves it empty, and
		// addCommand drops it.
		addCommand(commands, sql.substring(Math.min(start, len)));
		return commands.toArray(new String[commands.size()]);
	}

	private static void addCommand(List<String> commands, String command)
	{
		// A command made only of comments and whitespace counts as empty; a kept command keeps its
		// comments and is only trimmed.
		if (removeSQLComments(command).trim().length() > 0)
			commands.add(command.trim());
	}

	/**
	 * Joins commands with ';' and a newline, with no separator after the last; an empty array
	 * gives an empty string.
	 */
	public static String makeSQLBatch(String[] commands)
	{
		StringBuilder sb = new StringBuilder();
		for (String command : commands)
		{
			if (sb.length() > 0)
				sb.append(";\n");
			sb.append(command);
		}
		return sb.toString();
	}

	/**
	 * Removes line (--) and block comments that are outside quotes.
	 */
	public static String removeSQLComments(String sql)
	{
		StringBuilder sb = new StringBuilder(sql.length());
		int i = 0, len = sql.length();
		while (i < len)
		{
			char c = sql.charAt(i);
			// Only single and double quotes are copied through unchanged here, so "--" inside a
			// string stays.
			if (c == '\'' || c == '"')
			{
				int end = sql.indexOf(c, i + 1);
				end = end < 0 ? len : end + 1;
				sb.append(sql, i, end);
				i = end;
			}
			else if (c == '-' && sql.startsWith("--", i))
			{
				int end = sql.indexOf('\n', i);
				// The comment is cut before its newline, so line breaks and the line count
				// survive.
				i = end < 0 ? len : end;
			}
			else if (c == '/' && sql.startsWith("/*", i))
			{
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? len : end + 2;
				sb.append(' ');
			}
			else
			{
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Group 1 is the bare table name, made of word characters, without the optional quote,
	 * backtick or bracket around it.
	 */
	private static final Pattern CREATE_TABLE_NAME = Pattern.compile("\\bcreate\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?[\"`\\[]?(\\w+)[\"`\\]]?",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Replaces the table name of the first CREATE TABLE in sql; "$1" in replacement stands for the
	 * old name.
	 */
	public static String replaceCreateTableName(String sql, String replacement)
	{
		// Example: for "CREATE TABLE IF NOT EXISTS [Goods] (...)" and replacement "tmp_$1", group
		// 1 is Goods, the brackets stay, and the result is "CREATE TABLE IF NOT EXISTS [tmp_Goods]
		// (...)". With no match the text comes back unchanged.
		Matcher m = CREATE_TABLE_NAME.matcher(sql);
		if (!m.find())
			return sql;
		return sql.substring(0, m.start(1)) + replacement.replace("$1", m.group(1)) + sql.substring(m.end(1));
	}

	private static final Pattern ID_PRIMARY_KEY = Pattern.compile("(\\b_id\\s+integer)\\s+primary\\s+key(\\s+autoincrement)?", Pattern.CASE_INSENSITIVE);

	/**
	 * Removes PRIMARY KEY (and AUTOINCREMENT) from the definition of the _id column.
	 */
	public static String removePrimaryKeyDefForId(String sql)
	{
		// Example: "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT" becomes "_id INTEGER, name
		// TEXT". Only the first match is changed.
		return ID_PRIMARY_KEY.matcher(sql).replaceFirst("$1");
	}

	public int getTableRecCount(String tableName)
	{
		// The count goes through getDBIntValue, so it arrives as an int.
		return getDBIntValue("select count(*) from " + tableName, null);
	}

	/**
	 * Value helpers: the first column of the first row. The int form gives 0 and the boxed forms
	 * null when there is no row or the value is NULL.
	 */
	public int getDBIntValue(String sql, String[] selectionArgs)
	{
		// intValue keeps the low 32 bits, so a value outside the int range comes back altered.
		Long l = getDBLongValue(sql, selectionArgs);
		return l == null ? 0 : l.intValue();
	}

	public Integer getDBIntegerValue(String sql, String[] selectionArgs)
	{
		Long l = getDBLongValue(sql, selectionArgs);
		return l == null ? null : Integer.valueOf(l.intValue());
	}

	public Long getDBLongValue(String sql, String[] selectionArgs)
	{
		Cursor c = rawQuery(sql, selectionArgs);
		try
		{
			// isNull is checked before getLong so that a NULL is told apart from a stored 0.
			return c.moveToFirst() && !c.isNull(0) ? Long.valueOf(c.getLong(0)) : null;
		}
		finally
		{
			c.close();
		}
	}

	public Double getDBDoubleValue(String sql, String[] selectionArgs)
	{
		Cursor c = rawQuery(sql, selectionArgs);
		try
		{
			return c.moveToFirst() && !c.isNull(0) ? Double.valueOf(c.getDouble(0)) : null;
		}
		finally
		{
			c.close();
		}
	}

	public String getDBStrValue(String sql, String[] selectionArgs)
	{
		Cursor c = rawQuery(sql, selectionArgs);
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * The first row as a map (null when there is none); see getCursorRow.
	 */
	public HashMap<String, Object> getTableRow(String sql, String[] selectionArgs)
	{
		Cursor c = rawQuery(sql, selectionArgs);
		try
		{
			return c.moveToFirst() ? getCursorRow(c) : null;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * The cursor's current row: Long for integers, Double for reals, String for text, byte[] for
	 * blobs; a NULL column is left out of the map.
	 */
	public static HashMap<String, Object> getCursorRow(Cursor c)
	{
		int count = c.getColumnCount();
		HashMap<String, Object> row = new HashMap<String, Object>(count);
		for (int i = 0; i < count; i++)
		{
			switch (c.getType(i))
			{
			case Cursor.FIELD_TYPE_INTEGER:
				// The switch has no default, so a NULL column gets no entry and looks like an
				// absent column to row.get. When two columns share a name, put keeps the later
				// one's value.
				row.put(c.getColumnName(i), c.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				row.put(c.getColumnName(i), c.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				row.put(c.getColumnName(i), c.getString(i));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				row.put(c.getColumnName(i), c.getBlob(i));
				break;
			}
		}
		return row;
	}

	public List<HashMap<String, Object>> getTableRows(String sql)
	{
		// Reads every row into memory before returning; an empty result gives an empty list, never
		// null. There are no selection arguments, so any values must already be in sql.
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		Cursor c = rawQuery(sql, null);
		try
		{
			while (c.moveToNext())
				rows.add(getCursorRow(c));
		}
		finally
		{
			c.close();
		}
		return rows;
	}

	/**
	 * The first row as ContentValues (null when there is none); see getCursorRowValues.
	 */
	public ContentValues getTableRowValues(String sql, String[] selectionArgs)
	{
		Cursor c = rawQuery(sql, selectionArgs);
		try
		{
			return c.moveToFirst() ? getCursorRowValues(c) : null;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * The cursor's current row as ContentValues, NULL columns included, so that it can be written
	 * back.
	 */
	public static ContentValues getCursorRowValues(Cursor c)
	{
		int count = c.getColumnCount();
		ContentValues cv = new ContentValues(count);
		for (int i = 0; i < count; i++)
		{
			String name = c.getColumnName(i);
			switch (c.getType(i))
			{
			case Cursor.FIELD_TYPE_INTEGER:
				cv.put(name, c.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				cv.put(name, c.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				cv.put(name, c.getString(i));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				cv.put(name, c.getBlob(i));
				break;
			default:
				// FIELD_TYPE_NULL lands here, so the key is present with a NULL value rather than
				// missing.
				cv.putNull(name);
			}
		}
		return cv;
	}

	/**
	 * The 1-based number of the named column of a JDBC result.
	 */
	public static int getColumnNo(ResultSetMetaData meta, String columnName) throws SQLException
	{
		// Matches the column label, so an alias in the server query (AS name) is what has to
		// match, ignoring case.
		int count = meta.getColumnCount();
		for (int i = 1; i <= count; i++)
			if (columnName.equalsIgnoreCase(meta.getColumnLabel(i)))
				return i;
		throw new SQLException("Column '" + columnName + "' not found in the result set.");
	}

	@SuppressWarnings("deprecation")
	public Cursor managedQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, Activity activity)
	{
		// The activity takes over the cursor's life and closes it when it is destroyed, so the
		// caller does not close it.
		Cursor c = getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		activity.startManagingCursor(c);
		return c;
	}

	@SuppressWarnings("deprecation")
	public Cursor managedRawQuery(String sql, String[] selectionArgs, Activity activity)
	{
		Cursor c = rawQuery(sql, selectionArgs);
		activity.startManagingCursor(c);
		return c;
	}

	@SuppressWarnings("deprecation")
	public IndexedCursorWrapper managedIndexedRawQuery(String sql, String[] selectionArgs, Activity activity)
	{
		// The wrapper is what the activity manages, so closing it is what ends the query's cursor.
		IndexedCursorWrapper c = new IndexedCursorWrapper(rawQuery(sql, selectionArgs));
		activity.startManagingCursor(c);
		return c;
	}

	public static IBSSimpleCursorAdapter newSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
	{
		return new IBSSimpleCursorAdapter(context, layout, c, from, to);
	}

	// ---------------- Table descriptions ----------------

	public enum FieldType
	{
		INTEGER, TEXT, DOUBLE, DATE
	}

	public enum FieldTypeEx
	{
		TEXT, INTEGER, LONG, DOUBLE, DATE
	}

	/**
	 * Every IBSTableInfo adds itself in its constructor and none is ever removed. This list's
	 * monitor also guards ibsRefTableInfos.
	 */
	private static final List<IBSTableInfo> ibsTableInfos = new ArrayList<IBSTableInfo>();
	private static final List<IBSTableInfo> ibsRefTableInfos = new ArrayList<IBSTableInfo>();

	/**
	 * Every table description created so far, in creation order.
	 */
	public static IBSTableInfo[] getIBSTableInfos()
	{
		synchronized (ibsTableInfos)
		{
			return ibsTableInfos.toArray(new IBSTableInfo[ibsTableInfos.size()]);
		}
	}

	/**
	 * The simple reference tables (isSimpleRef) among getIBSTableInfos.
	 */
	public static IBSTableInfo[] getIBSRefTableInfos()
	{
		// Locks ibsTableInfos rather than the ref list because the constructor adds to both under
		// that one lock.
		synchronized (ibsTableInfos)
		{
			return ibsRefTableInfos.toArray(new IBSTableInfo[ibsRefTableInfos.size()]);
		}
	}

	public static class IBSExtraTableInfo
	{
		/** Parameters added to the import command, e.g. "@ManagerID = 42". */
		public final String importParams;
		/** Condition limiting which local rows the import replaces; null means all. */
		public final String tableCleanupFilter;

		public IBSExtraTableInfo(String importParams, String tableCleanupFilter)
		{
			this.importParams = importParams;
			this.tableCleanupFilter = tableCleanupFilter;
		}
	}

	/**
	 * Asked each time an import command is built, so it can supply per-call parameters; a null
	 * result adds nothing.
	 */
	public interface ExtraTableInfoProvider
	{
		IBSExtraTableInfo OnGetExtraTableInfo(IBSTableInfo info);
	}

	/**
	 * A column of a table. remoteFieldName is the server's column: null means the same name, ""
	 * that the server does not send it (the column stays out of imports), "?" that the caller
	 * binds it, and a leading ' makes the rest a literal SQL value.
	 */
	public static class IBSFieldInfo
	{
		public final String fieldName;
		public final FieldType fieldType;
		public final String remoteFieldName;
		/** Position in the table's fields. */
		public int fieldIndex;
		/** 1-based parameter of the import insert; 0 when the insert has none for it. */
		public int paramIndex;
		/** 1-based column of the bound result set; 0 when not read from it. */
		int columnNo;

		public IBSFieldInfo(String fieldName, FieldType fieldType)
		{
			this(fieldName, fieldType, null);
		}

		public IBSFieldInfo(String fieldName, FieldType fieldType, String remoteFieldName)
		{
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			// A null server name is stored as the local name, so the checks below can call methods
			// on remoteFieldName.
			this.remoteFieldName = remoteFieldName == null ? fieldName : remoteFieldName;
		}

		boolean isImported()
		{
			// Only an empty server name keeps the column out of the insert.
			return remoteFieldName.length() > 0;
		}

		boolean isLiteral()
		{
			return remoteFieldName.startsWith("'");
		}

		boolean isReadFromServer()
		{
			// Only these fields get a result set column in bindTo. A literal or '?' field is in
			// the insert but is never read from the row.
			return isImported() && !isLiteral() && !remoteFieldName.equals("?");
		}
	}

	public static class IBSTableInfo
	{
		public interface OnGetBoundValueIsNullHandler
		{
			/** Returns true when it has bound its own value for the NULL. */
			boolean onGetBoundValueIsNull(int fieldIndex, int paramIndex);
		}

		public final String tableName;
		public final String tableDescription;
		public final int createDDLStringResID;
		public final boolean isSimpleRef;
		public final IBSFieldInfo[] fields;
		public final int fieldCount;
		public final String importStoredProcName;
		public final int defaultRecordCount;
		public final ExtraTableInfoProvider extraTableInfoProvider;

		/**
		 * Set by bindToEx and used by getBoundValuesFast, which needs bindToEx to have run first.
		 */
		private SQLiteStatement boundStatement;

		/**
		 * A simple reference table: parallel arrays of local names, types and server names.
		 */
		public IBSTableInfo(String tableName, String tableDescription, int createDDLStringResID, String[] fieldNames, FieldType[] fieldTypes, String importStoredProcName,
				String[] remoteFieldNames, int defaultRecordCount, ExtraTableInfoProvider extraTableInfoProvider)
		{
			// The short form always marks the table isSimpleRef, so it also joins the reference
			// list. The three arrays must have at least fieldNames.length entries.
			this(tableName, tableDescription, createDDLStringResID, true, makeFieldInfos(fieldNames, fieldTypes, remoteFieldNames), importStoredProcName, defaultRecordCount,
					extraTableInfoProvider);
		}

		public IBSTableInfo(String tableName, String tableDescription, int createDDLStringResID, boolean isSimpleRef, IBSFieldInfo[] fieldInfos, String importStoredProcName,
				int defaultRecordCount, ExtraTableInfoProvider extraTableInfoProvider)
		{
			this.tableName = tableName;
			this.tableDescription = tableDescription;
			this.createDDLStringResID = createDDLStringResID;
			this.isSimpleRef = isSimpleRef;
			this.fields = fieldInfos;
			this.fieldCount = fieldInfos.length;
			this.importStoredProcName = importStoredProcName;
			this.defaultRecordCount = defaultRecordCount;
			this.extraTableInfoProvider = extraTableInfoProvider;
			// Parameters are numbered in field order over the imported, non-literal fields,
			// matching the order of the '?' marks getInsertSQL writes. Example: fields a (server
			// name a), b (""), c ("'1") and d ("?") give paramIndex a=1, b=0, c=0, d=2, and the
			// insert "INSERT INTO t (a, c, d) VALUES (?, 1, ?)".
			int paramIndex = 0;
			for (int i = 0; i < fieldCount; i++)
			{
				fields[i].fieldIndex = i;
				fields[i].paramIndex = fields[i].isImported() && !fields[i].isLiteral() ? ++paramIndex : 0;
			}
			// Registration is the last step, so a description lives for the whole process once
			// made; creating one for the same table twice lists it twice.
			synchronized (ibsTableInfos)
			{
				ibsTableInfos.add(this);
				if (isSimpleRef)
					ibsRefTableInfos.add(this);
			}
		}

		private static IBSFieldInfo[] makeFieldInfos(String[] fieldNames, FieldType[] fieldTypes, String[] remoteFieldNames)
		{
			IBSFieldInfo[] infos = new IBSFieldInfo[fieldNames.length];
			for (int i = 0; i < fieldNames.length; i++)
				infos[i] = new IBSFieldInfo(fieldNames[i], fieldTypes[i], remoteFieldNames[i]);
			return infos;
		}

		public String getCreateSQL(Resources resources)
		{
			return resources.getString(createDDLStringResID);
		}

		public IBSFieldInfo fieldByName(String fieldName)
		{
			// Case-insensitive; the first match wins, and an unknown name throws rather than
			// returning null.
			for (IBSFieldInfo field : fields)
				if (field.fieldName.equalsIgnoreCase(fieldName))
					return field;
			throw new IllegalArgumentException("Field '" + fieldName + "' not found in table '" + tableName + "'.");
		}

		/**
		 * The batch the sync server runs to send this table:
		 * "exec dbo.proc @SerialNo = 'id'" and the extra info's and the given parameters.
		 */
		public String getImportCommand(String deviceID, HashMap<String, String> params)
		{
			// Values are put in as they are, so a text value must carry its own quotes. Example:
			// proc GetGoods, device D1, extra params "@ManagerID = 42" and params {@Full=1} give
			// "exec dbo.GetGoods @SerialNo = 'D1', @ManagerID = 42, @Full = 1". The order of the
			// params follows HashMap iteration, which is unspecified.
			StringBuilder sb = new StringBuilder("exec dbo.").append(importStoredProcName).append(" @SerialNo = '").append(deviceID).append("'");
			if (extraTableInfoProvider != null)
			{
				IBSExtraTableInfo extraInfo = extraTableInfoProvider.OnGetExtraTableInfo(this);
				if (extraInfo != null && extraInfo.importParams != null && extraInfo.importParams.length() > 0)
					sb.append(", ").append(extraInfo.importParams);
			}
			if (params != null)
				for (Map.Entry<String, String> param : params.entrySet())
					sb.append(", ").append(param.getKey()).append(" = ").append(param.getValue());
			return sb.toString();
		}

		public String getInsertSQL()
		{
			return getInsertSQL(tableName, false);
		}

		public String getInsertSQL(String otherTableName)
		{
			return getInsertSQL(otherTableName, false);
		}

		public String getInsertSQL(boolean orReplace)
		{
			return getInsertSQL(tableName, orReplace);
		}

		/**
		 * Inserts the imported columns: a parameter for each (paramIndex), or the literal value.
		 */
		private String getInsertSQL(String table, boolean orReplace)
		{
			StringBuilder names = new StringBuilder(), values = new StringBuilder();
			for (IBSFieldInfo field : fields)
			{
				// A field with an empty server name is left out, so its column gets its default
				// value or NULL.
				if (!field.isImported())
					continue;
				if (names.length() > 0)
				{
					names.append(", ");
					values.append(", ");
				}
				names.append(field.fieldName);
				values.append(field.isLiteral() ? field.remoteFieldName.substring(1) : "?");
			}
			// With orReplace, SQLite replaces a row that conflicts on a unique key instead of
			// failing the insert.
			return (orReplace ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + table + " (" + names + ") VALUES (" + values + ")";
		}

		/**
		 * Finds the result set's column for every field the server sends; fails when one is
		 * absent.
		 */
		public void bindTo(ResultSet rs) throws SQLException
		{
			// The column numbers are stored in the shared field objects, so a description serves
			// one result set at a time and must be bound again for each new one.
			ResultSetMetaData meta = rs.getMetaData();
			for (IBSFieldInfo field : fields)
				field.columnNo = field.isReadFromServer() ? getColumnNo(meta, field.remoteFieldName) : 0;
		}

		public void bindToEx(ResultSet rs, SQLiteStatement stmt) throws SQLException
		{
			bindTo(rs);
			boundStatement = stmt;
		}

		public void getBoundValuesFast(ResultSet rs, OnGetBoundValueIsNullHandler handler) throws SQLException
		{
			getBoundValues(rs, boundStatement, handler);
		}

		/**
		 * Binds the current row's values to the statement's parameters. A DATE comes as a
		 * timestamp and is bound as epoch milliseconds. A NULL is bound as NULL unless the
		 * handler binds its own value.
		 */
		public void getBoundValues(ResultSet rs, SQLiteStatement stmt, OnGetBoundValueIsNullHandler handler) throws SQLException
		{
			// Fields with columnNo 0 (not imported, literal or '?') are skipped, leaving their
			// parameters to whatever the caller has bound. Bindings stay on a statement until they
			// are changed, which is why every read field is rebound on each row, NULLs included.
			for (IBSFieldInfo field : fields)
			{
				if (field.columnNo == 0)
					continue;
				int p = field.paramIndex;
				switch (field.fieldType)
				{
				case INTEGER:
					long l = rs.getLong(field.columnNo);
					if (!rs.wasNull())
						stmt.bindLong(p, l);
					break;
				case DOUBLE:
					double d = rs.getDouble(field.columnNo);
					if (!rs.wasNull())
						stmt.bindDouble(p, d);
					break;
				case TEXT:
					String s = rs.getString(field.columnNo);
					if (!rs.wasNull())
						stmt.bindString(p, s);
					break;
				case DATE:
					Timestamp ts = rs.getTimestamp(field.columnNo);
					if (!rs.wasNull())
						stmt.bindLong(p, ts.getTime());
					break;
				}
				// wasNull refers to the last getter in the switch, so it tells whether this
				// field's value was NULL.
				if (rs.wasNull() && (handler == null || !handler.onGetBoundValueIsNull(field.fieldIndex, p)))
					stmt.bindNull(p);
			}
		}

		/**
		 * For progress only: the rows the table holds now, or defaultRecordCount when it is empty.
		 */
		public int estimateImportRecCount(SQLiteDatabase db)
		{
			long count = android.database.DatabaseUtils.queryNumEntries(db, tableName);
			// queryNumEntries counts the rows. A table holding 250 rows gives 250, and an empty
			// one gives defaultRecordCount.
			return count > 0 ? (int) count : defaultRecordCount;
		}

		/**
		 * The values of cv that are columns of this table.
		 */
		public ContentValues makeContentValues(ContentValues cv)
		{
			// Starts from a copy and removes from it the keys that match no field exactly (the
			// match is case-sensitive). The loop iterates cv's keys, so the set being walked is
			// never changed.
			ContentValues result = new ContentValues(cv);
			for (String key : cv.keySet())
			{
				boolean own = false;
				for (IBSFieldInfo field : fields)
					own = own || field.fieldName.equals(key);
				if (!own)
					result.remove(key);
			}
			return result;
		}
	}
}
