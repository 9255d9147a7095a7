/*
 * Lists clients grouped into sections by partner name, with fast scroll, and passes taps to a
 * listener set by the host activity. The SQL comes from a string resource: unless the logged-in
 * employee may see all clients, an extra condition is inserted into it, and the employee id is
 * always bound as the argument. The adapter maps unit name, address and two debt sums into each
 * row. After every query the fragment updates the count text, the empty-filter message and the
 * host's debt total.
 */
package ua.quarara.mobiletrade;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSSectioningAdapter;
import ua.quarara.common.LinkEnabledTextView;
import ua.quarara.compat.IBSCursorAdapter;

public class ClientsFragment extends IBSFragment
{
	/**
	 * This may be null, and then taps on rows do nothing.
	 */
	private OnClientClickListener fOnClientClickListener;
	
	public interface OnClientClickListener
	{
		void OnClientClick(long _id, int partnerID, int partnerUnitID);
	}
	
	public void setOnClientClickListener(OnClientClickListener listener)
	{
		fOnClientClickListener = listener;
	}
	
	@Override
	public FragmentParams getFragmentParams()
	{
		// The last array names TDebtSum_wt; onQueryStateChanged reads aggregate 0 from the cursor
		// for the debt total.
		return new FragmentParams(R.layout.fragment_clients, 0, true, new String[] { "PartnerName", "PartnerUnitName",
				"PartnerUnitAddress" }, new IBSFragmentActivity.ShowMode[] { IBSFragmentActivity.ShowMode.VIEW,
				IBSFragmentActivity.ShowMode.SELECT }, new String[] { "TDebtSum_wt" });
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The empty view must be a LinkEnabledTextView or this cast fails, and links in its text
		// go to the shared handler.
		LinkEnabledTextView emptyTextView = (LinkEnabledTextView) empty;
		emptyTextView.setText(activity.parseHtmlStringWithImages(R.string.s_clients_empty));
		emptyTextView.setOnTextLinkClickListener(new App.StdTextLinkClickListener(activity, null));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (fOnClientClickListener != null)
				{
					// The item is the cursor on the tapped row, and id is the adapter's row id.
					// The query must return PartnerID and PartnerUnitID, because getColumnIndex
					// gives -1 for a missing column and the read would fail.
					Cursor c = (Cursor) parent.getItemAtPosition(position);
					fOnClientClickListener.OnClientClick(id, c.getInt(c.getColumnIndex("PartnerID")),
							c.getInt(c.getColumnIndex("PartnerUnitID")));
				}
			}
		});
		
		((ListView) list).setFastScrollEnabled(true);
		((ListView) list).setFastScrollAlwaysVisible(true);
	}
	
	@Override
	public CursorParams onGetCursorParams()
	{
		App.EmpInfo employee = App.getLoggedInUser();
		// String.format fills the placeholder with the restricting fragment, or with an empty
		// string when CanViewAllClients is true.
		String sql = String.format(resources.getString(R.string.sql_select_clients),
				(!employee.CanViewAllClients ? resources.getString(R.string.sql_select_clients_param_1) : ""));
		return new CursorParams(sql, new String[] { String.valueOf(employee.EmpID) });
	}
	
	@Override
	public IBSCursorAdapter onCreateListAdapter(Cursor cursor)
	{
		// The columns map in order to the four view ids. The types, formats and buffer sizes set
		// below follow the same order.
		IBSSectioningAdapter.OldParams params = new IBSSectioningAdapter.OldParams(
				activity,
				cursor,
				R.layout.list_item_clients,
				new String[] { "PartnerUnitName", "PartnerUnitAddress", "TDebtSum_wt", "PartnerDebtSum" },
				new int[] { R.id.clientName, R.id.clientAddress, R.id.clientDebt, R.id.partnerDebt });
		
		params.setFieldTypes(IBSSectioningAdapter.FieldType.TEXT, IBSSectioningAdapter.FieldType.TEXT,
				IBSSectioningAdapter.FieldType.DOUBLE, IBSSectioningAdapter.FieldType.DOUBLE);
		// "%,.2f" uses the default locale, so 1234.5 shows as "1,234.50" in an English locale.
		params.setDisplayFormats("%s", "%s", "%,.2f", "%,.2f");
		params.setCustomViewIDs(new int[] { R.id.catHeader, R.id.catHeaderGroup });
		
		params.setCharBufSizes(100, 100, 10, 10);
		
		// Rows are split into sections whenever PartnerName changes, and the section title goes
		// into the custom header views.
		params.catFieldName = "PartnerName";
		
		params.setOnBindView(new IBSSectioningAdapter.OnBindView()
		{
			
			@Override
			public void onBindView(View view, Context context, Cursor cursor, IBSSectioningAdapter.ViewHolder holder)
			{
				// customViews follows the order given to setCustomViewIDs, so index 0 is catHeader
				// and 1 is catHeaderGroup.
				holder.customViews[1].setVisibility(holder.customViews[0].getVisibility()); // дубль заголовка для
																							// фиксированного положения
			}
		});
		
		return params.createAdapter();
	}
	
	/**
	 * The debt total is written through a cast to ClientsActivity, so this fragment works only
	 * inside that activity.
	 */
	@Override
	public void onQueryStateChanged(boolean isFiltered, int totalRecCount, int filterRecCount)
	{
		// When filtered, both counts are shown, for example 3 found of 120.
		if (isFiltered) setStatusText(String.format(getString(R.string.s_clients_cnt2), filterRecCount, totalRecCount));
		else setStatusText(String.format(getString(R.string.s_clients_cnt1), totalRecCount));
		
		// The filter message shows only when clients exist but the search matched none. With zero
		// clients the general empty text applies instead.
		if (isFiltered && totalRecCount > 0 && filterRecCount == 0)
			((TextView) emptyFilter).setText(activity.parseHtmlStringWithImages(String.format(
					resources.getString(R.string.s_clients_empty_filter), getSearchQuery())));
		
		((ClientsActivity) activity).setStatusDebt(String.format("%,.2f", getCursor().getFloatAggregate(0)));
	}
}
