package ua.quarara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ua.quarara.compat.IBSCursorAdapter;

/**
 * A list fragment in its activity: rows bound by the sectioning adapter, filtered through the
 * action-bar search.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionedListTest {

	static int res(String name, String type) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "ua.quarara.mobiletrade");
	}

	public static class RowsFragment extends IBSFragment {
		@Override
		public FragmentParams getFragmentParams() {
			return new FragmentParams(res("test_list", "layout"), 0, true, new String[] { "Name" }, null, null);
		}

		@Override
		public CursorParams onGetCursorParams() {
			return new CursorParams("SELECT * FROM TestRows ORDER BY Cat, Grp, _id");
		}

		@Override
		public IBSCursorAdapter onCreateListAdapter(Cursor cursor) {
			IBSSectioningAdapter.OldParams p = new IBSSectioningAdapter.OldParams(activity, cursor, res("test_row", "layout"),
					new String[] { "Name", "DocDate", "Sum", "Note" },
					new int[] { res("name", "id"), res("date", "id"), res("sum", "id"), res("note", "id") });
			p.setFieldTypes(IBSSectioningAdapter.FieldType.TEXT, IBSSectioningAdapter.FieldType.LONG,
					IBSSectioningAdapter.FieldType.DOUBLE, IBSSectioningAdapter.FieldType.TEXT);
			p.setDisplayFormats("", "%1$td.%1$tm.%1$tY", "%,.2f", "");
			p.setFieldVisibility(IBSSectioningAdapter.FieldVisibility.VISIBLE, IBSSectioningAdapter.FieldVisibility.VISIBLE,
					IBSSectioningAdapter.FieldVisibility.VISIBLE, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY);
			p.setCharBufSizes(4, 0, 0, 0);
			p.catFieldName = "Cat";
			p.groupFieldName = "Grp";
			return p.createAdapter();
		}
	}

	public static class RowsActivity extends IBSFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			initActivity(res("test_activity", "layout"), 0, true, null);
		}
	}

	@Before
	public void createRows() {
		DB db = DB.getInstance();
		db.execSQL("CREATE TABLE TestRows (_id INTEGER PRIMARY KEY, Name TEXT, Cat TEXT, Grp TEXT, DocDate INTEGER, Sum REAL, Note TEXT)");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2014, Calendar.MARCH, 7, 10, 30);
		Object[][] rows = {
			{ "Tea Assam", "Drinks", "Tea", c.getTimeInMillis(), 1234.5, "by weight" },
			{ "Tea Ceylon", "Drinks", "Tea", c.getTimeInMillis(), 2.0, "" },
			{ "Coffee", "Drinks", "Coffee", c.getTimeInMillis(), 3.0, null },
			{ "Sugar", "Food", "Tea", c.getTimeInMillis(), 4.0, "white" },
		};
		for (Object[] r : rows)
			db.execSQL("INSERT INTO TestRows (Name, Cat, Grp, DocDate, Sum, Note) VALUES (?, ?, ?, ?, ?, ?)", r);
	}

	@After
	public void closeDB() {
		DB.closeInstance();
	}

	private static String text(View row, String id) {
		TextView v = (TextView) row.findViewById(res(id, "id"));
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "-";
	}

	private static String rows(IBSFragment f) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < f.list.getAdapter().getCount(); i++) {
			View row = f.list.getAdapter().getView(i, null, f.list);
			sb.append(text(row, "catHeader")).append('|').append(text(row, "groupHeader")).append('|')
				.append(text(row, "name")).append('|').append(text(row, "date")).append('|')
				.append(text(row, "sum")).append('|').append(text(row, "note")).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void rowsAreBoundWithFormatsAndSectionHeaders() {
		RowsActivity activity = Robolectric.buildActivity(RowsActivity.class).setup().get();
		IBSFragment f = (IBSFragment) activity.getSupportFragmentManager().findFragmentById(res("rows", "id"));
		assertEquals(
				"Drinks|Coffee|Coffee|07.03.2014|3.00|-\n" +
				"-|Tea|Tea Assam|07.03.2014|1,234.50|by weight\n" +
				"-|-|Tea Ceylon|07.03.2014|2.00|-\n" +
				"Food|Tea|Sugar|07.03.2014|4.00|white\n", rows(f));
	}

	@Test
	public void searchNarrowsTheListAndSwitchesEmptyViews() {
		RowsActivity activity = Robolectric.buildActivity(RowsActivity.class).setup().get();
		IBSFragment f = (IBSFragment) activity.getSupportFragmentManager().findFragmentById(res("rows", "id"));
		assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_SHOW_CUSTOM) != 0);

		activity.actionBarSearchEdit.setText("tea");
		assertEquals(2, f.list.getAdapter().getCount());
		assertEquals(View.VISIBLE, f.listBase.getVisibility());

		activity.actionBarSearchEdit.setText("milk");
		assertEquals(View.GONE, f.listBase.getVisibility());
		assertEquals(View.VISIBLE, f.emptyFilter.getVisibility());
		assertEquals(View.GONE, f.empty.getVisibility());

		activity.actionBarSearchClearButton.performClick();
		assertEquals(4, f.list.getAdapter().getCount());
		assertEquals(View.VISIBLE, f.listBase.getVisibility());
		assertEquals(View.GONE, f.emptyFilter.getVisibility());

		DB.getInstance().execSQL("DELETE FROM TestRows");
		f.requery();
		assertEquals(View.VISIBLE, f.empty.getVisibility());
		assertEquals(View.GONE, f.listBase.getVisibility());
	}
}
