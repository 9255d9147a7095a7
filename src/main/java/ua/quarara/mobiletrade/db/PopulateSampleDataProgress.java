/*
 * Pairs a table name with a record count as two public fields.
 */
package ua.quarara.mobiletrade.db;

class PopulateSampleDataProgress {

	public String tableName;
	public int recordCount;

}
