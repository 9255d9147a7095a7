package ua.quarara.mobiletrade.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ua.quarara.common.DB;
import ua.quarara.common.IBS;
import ua.quarara.mobiletrade.R;

/**
 * An {@link AsyncTask} for populating sample data into database tables.<br/>
 * This class has an inner class {@link OnPostExecuteListener} that serves as a callback
 * at the time PopulateSampleDataTask is finished working.
 */
@Deprecated
public class PopulateSampleDataTask extends AsyncTask<Void, PopulateSampleDataProgress, Exception>
{
	/**
	 * Callback class; subclasses override it to perform some action when 
	 * {@link PopulateSampleDataTask#onPostExecute(Exception)} is called.
	 *
	 */
	public static class OnPostExecuteListener
	{
		private final Object data;

		public OnPostExecuteListener(Object data)
		{
			this.data = data;
		}
		public void onPostExecuteTask(AsyncTask<?, ?, ?> task, Exception result, float timeElapsedSeconds, Object data)
		{}
		public Object getData()
		{
			return data;
		}
	}

	///////////
	// Variables
	private final Context fContext;
	private final Resources fResources;
	private final AppDB fDB;  
	
	private ProgressDialog progressDialog;
	private final PopulateSampleDataProgress info = new PopulateSampleDataProgress();
	
	private long tStart;    // start time, milliseconds
	private long tEnd;      // end time, milliseconds
	
	private OnPostExecuteListener onPostExecuteTaskListener;
	
	///////////
	// Properties
	/**
	 * Defines what to do when {@link PopulateSampleDataTask#onPostExecute} is finished work.
	 * @param callback
	 */
	public void setOnPostExecuteTaskListener(OnPostExecuteListener callback)
	{
		onPostExecuteTaskListener = callback;
	}
	
	///////////
	// Constructor
	public PopulateSampleDataTask(Context activityContext, AppDB db)
	{
		fContext = activityContext;
		fResources = fContext.getResources();
		fDB = db;
	}

	///////////
	// Class methods
	public void publishProgressTableName(String tableName)
	{
		// The single info object is reused for every update; resetting the count makes the dialog
		// show just the table name.
		info.tableName = tableName;
		info.recordCount = 0;
		publishProgress(info);
	}
	public void publishProgressRowCount(int rowCount)
	{
		info.recordCount = rowCount;
		publishProgress(info);
	}	

	///////////
	// Overriden methods
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		tStart = System.currentTimeMillis();

		progressDialog = new ProgressDialog(fContext);
		progressDialog.setTitle("Генерация тестовых данных");
		progressDialog.setMessage("Очистка БД...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	
	@Override
	protected Exception doInBackground(Void... params) 
	{
		try
		{
			// Покажем названия всех таблиц
			for (DB.IBSTableInfo ibsTableInfo : DB.getIBSTableInfos())   
				publishProgressTableName(ibsTableInfo.tableDescription);
			return null;
		}
		catch (Exception ex)
		{
			// The exception is returned rather than thrown so that onPostExecute receives it on
			// the UI thread.
			return ex;
		}
	}

	@Override
	protected void onProgressUpdate(PopulateSampleDataProgress... values)
	{
		super.onProgressUpdate(values);
		
		String msg;
		
		// A zero count means only a table name was published, so the bare name is shown.
		if (values[0].recordCount == 0)
			msg = values[0].tableName;  
		else
		{
			// Counts are rounded down to whole hundreds before display, so 1234 would show as
			// 1200; counts published every 500 rows are already multiples of 100.
			msg = String.format(fResources.getString(R.string.s_table_load_progress), values[0].tableName, 
				values[0].recordCount / 100 * 100);  
		}
		progressDialog.setMessage(msg);
	}

	@Override
	protected void onPostExecute(Exception result)
	{
		super.onPostExecute(result);
		
		progressDialog.dismiss();
		
		tEnd = System.currentTimeMillis();
		
		if (onPostExecuteTaskListener != null)
			onPostExecuteTaskListener.onPostExecuteTask(this, result, (tEnd - tStart) / 1000.0f, onPostExecuteTaskListener.data);
	}

	///////////
	// Public methods
	
	/**
	 * Populates data from the specified XML resource into specified table.<br/>
	 * Note, that if an error occurs, the loading is rolled back.
	 * @param tableName Table name to populate data into.
	 * @param xmlResName Name of XML resource containing data to populate.<br/>
	 * Root node is "dataset" (case sensitive), "rows" node not needed, data rows are contained in tags "row", 
	 * and all data fields are in Attributes, not Elements.<br/>
	 * Fields are taken absolutely in any order, and partially present in different order in different rows are allowed as well;
	 * missing fields are set to NULL. 
	 * Here is an example of such file for table DOC_HEADER: 
	 * <pre>
	 * 		<dataset>
	 * 		  <row DOCUMENT_ID="258565" DOCUMENT_TYPE_ID="2" DATE_TIME_STAMP="41199.406122685" 
	 * 			MODE_ID="1" DIRECTION_ID="-1"/>
	 * 		</dataset>
	 * </pre>
	 * @param fieldNames String array of field names in dataset.  Field names are case-insensitive.
	 * @param fieldTypes Field types corresponding to fieldNames.  Available field types are:<br/>
	 *  	     TEXT - any string.<br/>
	 *   	     INTEGER - only integer values (without a decimal point and exponent).<br/>
	 *   	     DOUBLE - any value, integer, with decimal point or with exponent.<br/>
	 *   	     DATE - dates in string must be in format "yyyy-MM-dd".<br/>
	 * @param clearDataFirst <b>true</b> means that the table data is to be cleared first before loading the data.
	 * @param task Task to report progress to, may be null.
	 * @throws Exception 
	 */
	public void populateTableFromXML(String tableName, String xmlResName, String[] fieldNames, DB.FieldType[] fieldTypes,
	 boolean clearDataFirst, PopulateSampleDataTask task) throws Exception
	{
		long logt0 = System.currentTimeMillis();
		String s;
		XmlResourceParser parser = null;
		try
		{
			// Получим XmlPullParser
			int xmlResId = fResources.getIdentifier(xmlResName, "xml", fContext.getPackageName());
			parser = fResources.getXml(xmlResId);
			
			// Skips the start-document event; the root element is checked to be "dataset" when
			// reading.
			while (parser.getEventType() != XmlPullParser.START_TAG) 
				parser.next();
			
			int rowCount = readXmlDataset(tableName, parser, fieldNames, fieldTypes, clearDataFirst, task);
			long logt1 = System.currentTimeMillis();
			s = String.format(fResources.getString(R.string.s_table_loaded_from_xml), rowCount, xmlResName, tableName, logt1 - logt0);
			IBS.logDebugMessage(s);
		}
		catch (Exception e)
		{
			s = String.format(fResources.getString(R.string.e_populate_table_error), tableName, String.format(fResources.getString(R.string.e_xml_read_error), 
				xmlResName, e.getMessage()));
			IBS.logDebugMessage(s);
			// Only the formatted message is passed on; the original exception is not attached as
			// the cause.
			throw new Exception(s);
		}
		finally
		{
			if (parser != null)
				parser.close();
		}
	}
	
	///////////
	// Private methods
	private int readXmlDataset(String tableName, XmlPullParser parser, String[] fieldNames, DB.FieldType[] fieldTypes,
		boolean clearDataFirst, PopulateSampleDataTask task) throws IOException, XmlPullParserException, Exception
	{
		final String[] sortedFieldNames;
		final DB.FieldType[] sortedFieldTypes;
		final int[] sortedFieldIndexes;
		
		parser.require(XmlPullParser.START_TAG, null, "dataset");
		int fieldCount = fieldNames.length;
		
		sortedFieldNames = Arrays.copyOf(fieldNames, fieldCount);
		sortedFieldTypes = new DB.FieldType[fieldCount];
		
		for (int k = 0; k < fieldCount; k++)
			sortedFieldTypes[k] = fieldTypes[k];
		
		sortedFieldIndexes = new int[fieldCount];
		for (int k = 0; k < fieldCount; k++)
			sortedFieldIndexes[k] = k;
		// The types and original indexes are swapped together with the names, so all three arrays
		// stay aligned for the binary search below.
		IBS.customSortStringArray(sortedFieldNames, new IBS.CustomSortHandler()
		{
				@Override
				public void exchangeValues(int index1, int index2, Object data)
				{
					String str = sortedFieldNames[index1];
					sortedFieldNames[index1] = sortedFieldNames[index2];
					sortedFieldNames[index2] = str;
					
					DB.FieldType ft = sortedFieldTypes[index1];
					sortedFieldTypes[index1] = sortedFieldTypes[index2];
					sortedFieldTypes[index2] = ft;
					
					int i = sortedFieldIndexes[index1];
					sortedFieldIndexes[index1] = sortedFieldIndexes[index2];
					sortedFieldIndexes[index2] = i;
				}
		}, null, 0, fieldCount - 1);
		
		
		boolean[] readFields = new boolean[fieldCount];   // Для определения, какие поля были заданы 
		
		int rowCount = 0;
		SimpleDateFormat sdf = null;
		
		StringBuilder sqlInsert = new StringBuilder();
		sqlInsert.append("INSERT INTO ").append(tableName).append("(");
		
		for (int j = 0; j < fieldCount; j++)
		{
			if (j > 0)
				sqlInsert.append(", ");
			sqlInsert.append(fieldNames[j]);
		}
		sqlInsert.append(") VALUES (");
		for (int j = 0; j < fieldCount; j++)
		{
			if (j > 0)
				sqlInsert.append(", ");
			sqlInsert.append("?");
		}
		sqlInsert.append(")");
		
		SQLiteDatabase db = fDB.getDatabase();
		// Compiled once and reused for all rows; it is closed only after the transaction has
		// ended.
		SQLiteStatement stStatement = db.compileStatement(sqlInsert.toString());
		
		try
		{
			// Any exception before setTransactionSuccessful makes endTransaction roll back both
			// the delete and every insert.
			db.beginTransaction();
			try
			{
				if (clearDataFirst)
					db.execSQL(new StringBuilder("delete from ").append(tableName).toString());

				// Row end tags are consumed inside the loop, so the first END_TAG seen here is the
				// closing dataset tag; text and other non-tag events are skipped.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					// Каждая строка имеет тэг "row". Встретив в парсере тэг, начинаем читать данные строки и вставлять в таблицу.
					if (parser.getEventType() != XmlPullParser.START_TAG)
						continue;
					
					// PULL IN START TAG
					parser.require(XmlPullParser.START_TAG, null, "row");
					
					// Установим признаки отсутствия значений полей
					for (int i = 0; i < fieldCount; i++)
						readFields[i] = false;
					
					// Тащим атрибуты строки
					int nAttributeCount = parser.getAttributeCount();
					for (int i = 0; i < nAttributeCount; i++) 
					{
						String sFieldName = parser.getAttributeName(i);
						String sValueStr = parser.getAttributeValue(i);
						// This search relies on the order the sort above left sortedFieldNames in;
						// an unknown attribute aborts the whole load.
						int k = IBS.binarySearchIgnoreCase(sortedFieldNames, sFieldName);
						if (k < 0)
							throw new Exception(String.format(
								"readXmlDataset: error reading row #%1$d (line #%2$d): unknown attribute name \"%3$s\".", rowCount, parser.getLineNumber(), sFieldName));
						// Maps the sorted position back to the field's position in fieldNames,
						// which is also its position in the INSERT column list.
						int n = sortedFieldIndexes[k];
						
						// readFields is indexed by original position, so an attribute repeated in
						// any letter case is rejected.
						if (readFields[n])
							throw new Exception(String.format(
									"readXmlDataset: error reading row #%1$d (line #%2$d): attribute \"%3$s\" encountered more than one time.", 
									rowCount, parser.getLineNumber(), sFieldName));

						DB.FieldType ft = sortedFieldTypes[k];
						switch (ft)
						{
						case TEXT:
							// SQLite parameters are numbered from 1, so parameter n + 1 belongs to
							// fieldNames[n].
							stStatement.bindString(n + 1, sValueStr);
							readFields[n] = true;
							break;
						case INTEGER:
							// A value with a decimal point or exponent throws
							// NumberFormatException, which rolls back the whole table.
							stStatement.bindLong(n + 1, Long.valueOf(sValueStr));
							readFields[n] = true;
							break;
						case DOUBLE:
							stStatement.bindDouble(n + 1, Double.valueOf(sValueStr));
							readFields[n] = true;
							break;
						case DATE:
							if (sdf == null)
								// TODO Необходимо научить этот парсер разрешать разные форматы датавремени! 
								sdf =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());  
							Date date = sdf.parse(sValueStr);
							// Dates are stored as epoch milliseconds of local midnight in the
							// default time zone; for example, "2012-10-15" becomes that day's
							// 00:00 local time.
							stStatement.bindLong(n + 1, date.getTime());
							readFields[n] = true;
							break;
						default:
							break;
						}
					}
					// The statement is reused for every row and keeps earlier bindings, so every
					// field this row lacks must be set to NULL explicitly.
					for (int i = 0; i < fieldCount; i++)
					{
						if (!readFields[i])
							stStatement.bindNull(i + 1);
					}
					stStatement.executeInsert();

					rowCount++;
					// Progress is reported every 500 rows to limit UI updates.
					if (rowCount % 500 == 0 && task != null)
						task.publishProgressRowCount(rowCount);

					// PULL IN END TAG
			        parser.next();
			        parser.require(XmlPullParser.END_TAG, null, "row");
			        
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		finally
		{
			stStatement.close();
		}
		return rowCount;
	}
}
