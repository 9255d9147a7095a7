/*
 * Runs FilterCursorWrapper over an in-memory SQLite table of four rows. It checks which rows a
 * search text keeps and how the row count, the id and position lookups and the column sums follow
 * the visible rows. It also shows how matching across the whole row differs from matching within
 * one column.
 */
package ua.quarara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The lists' search box: FilterCursorWrapper over a real SQLite cursor. */
@RunWith(RobolectricTestRunner.class)
public class FilterCursorWrapperTest {
	/**
	 * Builds a fresh in-memory database on every call, so each test starts from the same four
	 * rows; row 30 has a null Address, which the searches pass over.
	 */
	private Cursor query() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table t (_id integer primary key, Name text, Address text, Debt real)");
		db.execSQL("insert into t values (10, 'Green Shop', 'Kyiv, Main st', 5.5), (20, 'Blue Market', 'Lviv, Green st', 2.0),"
			+ " (30, 'Red Store', null, 1.25), (40, 'Green House', 'Lviv', 4.0)");
		return db.rawQuery("select * from t order by _id", null);
	}

	@Test
	public void everyWordMustOccurInTheRowAndSumsFollowTheVisibleRows() {
		FilterCursorWrapper c = new FilterCursorWrapper(query(), new String[] { "Name", "Address" }, null, true, new String[] { "Debt", "_id" });
		assertEquals(4, c.getCount());
		assertFalse(c.isFiltered());
		// Unfiltered sums: Debt 5.5 + 2.0 + 1.25 + 4.0 = 12.75, and _id 10 + 20 + 30 + 40 = 100.
		assertEquals(12.75, c.getFloatAggregate(0), 1e-9);
		assertEquals(100, c.getIntAggregate(1));

		// Case and extra spaces are ignored. Rows 20 and 40 hold both words across Name and
		// Address, while row 10 has Green but Kyiv, so the sums drop to 2.0 + 4.0 = 6.0 and 20 +
		// 40 = 60.
		assertTrue(c.setFilterString("  GREEN   lviv "));
		assertTrue(c.isFiltered());
		assertEquals(2, c.getCount());
		assertEquals(20, c.getIdByPosition(0));
		assertEquals(40, c.getIdByPosition(1));
		assertEquals(1, c.getPositionById(40));
		assertEquals(-1, c.getPositionById(10));
		assertEquals(6.0, c.getFloatAggregate(0), 1e-9);
		assertEquals(60, c.getIntAggregate(1));
		assertTrue(c.moveToPosition(1));
		assertEquals("Green House", c.getString(c.getColumnIndex("Name")));
		// The same words again return false, because the text gives the same filter as the current
		// one.
		assertFalse(c.setFilterString("green lviv"));

		// narrowing the same text searches only the rows already found
		assertTrue(c.setFilterString("green lviv hou"));
		assertEquals(1, c.getCount());
		assertEquals(40, c.getIdByPosition(0));

		// no filter gives back every row
		assertTrue(c.setFilterString(null));
		assertEquals(4, c.getCount());
		assertFalse(c.isFiltered());
	}

	@Test
	public void inColumnModeAllWordsMustOccurInOneColumn() {
		FilterCursorWrapper c = new FilterCursorWrapper(query(), new String[] { "Name", "Address" }, "blue lviv", false, null);
		// blue lviv finds nothing: the Name Blue Market lacks lviv, the Address Lviv, Green st
		// lacks blue, and in this mode the words may not be split between columns.
		assertEquals(0, c.getCount());
		// Matching is by substring: Red Store contains st but not green, so only row 20's Address,
		// Lviv, Green st, qualifies.
		assertTrue(c.setFilterString("green st"));
		assertEquals(1, c.getCount());
		assertEquals(20, c.getIdByPosition(0));
	}
}
