/*
 * Shows an order's wares read-only, with name, unit, price, quantity and sum, using a query bound
 * to the order ID. Rows are not shown in a ListView. On each query state change, every adapter row
 * is built again and added to a LinearLayout found in onCreateView. The status text then reports
 * the visible and total position counts.
 */
package ua.quarara.mobiletrade;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSSectioningAdapter;
import ua.quarara.compat.IBSCursorAdapter;

public class OrderWaresViewFragment extends IBSFragment {
	private LinearLayout listContainer;
	
	static OrderWaresViewFragment newInstance (Bundle args) {
		OrderWaresViewFragment f = new OrderWaresViewFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public FragmentParams getFragmentParams() {
		FragmentParams params = new FragmentParams(R.layout.fragment_order_wares_view, 0, true,
				new String[] { "WareName" },
				new IBSFragmentActivity.ShowMode[] { IBSFragmentActivity.ShowMode.VIEW },
				null);
		// The rows are placed by onQueryStateChanged into the LinearLayout, not bound to a list
		// view.
		params.hasCustomList = true;
		return params;
	}

	@Override
	public CursorParams onGetCursorParams() {
		return new CursorParams(R.string.sql_select_order_wares_1, new String[]{ String.valueOf(getRecID()) });
	}

	@SuppressWarnings("deprecation")
	@Override
	public IBSCursorAdapter onCreateListAdapter (Cursor cursor) {
		IBSSectioningAdapter.OldParams params = new IBSSectioningAdapter.OldParams(activity, cursor, R.layout.list_item_order_wares_view,
				new String[] { "WareName", "UnitName", "Price_wt", "Qty", "Sum_wt" },
				new int[]    { R.id.wareName, R.id.unitName, R.id.price, R.id.qty, R.id.sum });
		params.setFieldTypes(IBSSectioningAdapter.FieldType.TEXT, IBSSectioningAdapter.FieldType.TEXT,
				IBSSectioningAdapter.FieldType.DOUBLE, IBSSectioningAdapter.FieldType.DOUBLE,
				IBSSectioningAdapter.FieldType.DOUBLE);
		// Price and sum show two decimals; quantity shows none.
		params.setDisplayFormats("", "", "%,.2f", "%,.0f", "%,.2f");
		params.setCharBufSizes(100, 10, 0, 0, 0);
		return params.createAdapter();
	}

	@Override
	protected void setFocusToDefaultView () {
		// Не делаем ничего
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// In this layout R.id.list is a LinearLayout, which onQueryStateChanged fills.
		listContainer = (LinearLayout)v.findViewById(R.id.list);
		return v;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onQueryStateChanged (boolean isFiltered, int totalRecCount, int filterRecCount) {
		LinearLayout listContainer = this.listContainer;
		IBSCursorAdapter adapter = getAdapter();
		// Clears and rebuilds every row with a null convertView, so nothing is reused; 50
		// positions mean 50 new views on every refresh.
		listContainer.removeAllViews();
		for (int i = 0, cnt = adapter.getCount(); i < cnt; i++)
			listContainer.addView(adapter.getView(i, null, listContainer));
		// A filtered list reports visible and total counts through s_pos_cnt2; an unfiltered list
		// reports the total only through s_pos_cnt1.
		if (isFiltered) {
           	setStatusText (String.format(getString(R.string.s_pos_cnt2), filterRecCount, totalRecCount));       	
        } else {
        	setStatusText (String.format(getString(R.string.s_pos_cnt1), totalRecCount));
        }
		// As in the edit fragment, this text is shown only when a search hides every row of a
		// non-empty order.
		if (isFiltered && totalRecCount > 0 && filterRecCount == 0) {
			((TextView)emptyFilter).setText(activity.parseHtmlStringWithImages(
					String.format(resources.getString(R.string.s_order_wares_empty_filter), getSearchQuery())));
		}
	}
}
