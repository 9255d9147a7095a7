/*
 * Shows the wares of one order as an editable list. The query lists wares with remaining stock,
 * quantity, price and sum. It is limited to the logged-in employee's wares unless that employee
 * may view all wares. Rows with a non-null Qty are drawn bold and checked. A tap anywhere except
 * the sum cell is passed to the host activity through OnOrderWaresClickListener, which onAttach
 * requires. A long press offers deletion of the position, which asks for confirmation, deletes
 * through AppDB and hands the new totals to OrderActivity. The bind callback depends on indices
 * set in onCreateListAdapter and openCursor.
 */
package ua.quarara.mobiletrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ua.quarara.common.CheckableLinearLayout;
import ua.quarara.common.IBS;
import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSPopupMenu;
import ua.quarara.common.IBSSectioningAdapter;
import ua.quarara.common.MessageDialog;
import ua.quarara.compat.IBSCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

public class OrderWaresEditFragment extends IBSFragment {
	/**
	 * Set from the adapter params built for the current orientation in onCreateListAdapter.
	 */
	int fieldCount;
	
	/**
	 * Positions in the adapter's to-view array, used to index holder.views. Portrait gives Qty=2,
	 * Price=3, Sum=4; landscape shifts each by one because UnitName is inserted at index 1.
	 */
	int VIEW_IDX_Qty, VIEW_IDX_Price, VIEW_IDX_Sum;
	/**
	 * Cursor column index of Qty, refreshed in openCursor; Cursor.getColumnIndex gives -1 if the
	 * column is absent.
	 */
	int FLD_IDX_Qty;
	
	/**
	 * orderWareID is null when the row's OrderWareID column is null; rowID is the adapter row id
	 * of the tapped item.
	 */
	interface OnOrderWaresClickListener {
		void onOrderWaresClick(long orderID, long rowID, Long orderWareID, int position);
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// The item click handler casts getActivity() to this interface, so checking here fails on
		// attach rather than with a ClassCastException on the first tap.
		if (!(activity instanceof OnOrderWaresClickListener))
			throw new RuntimeException(getClass().getSimpleName()+": cannot attach to activity which doed not " +
									   "implemen OnOrderWaresClickListener interface!");
	}
	
	static OrderWaresEditFragment newInstance (Bundle args) {
		OrderWaresEditFragment f = new OrderWaresEditFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public FragmentParams getFragmentParams() {
		return new FragmentParams(R.layout.fragment_order_wares_edit, 0, true,
				new String[] { "WareName" },
				new IBSFragmentActivity.ShowMode[] { IBSFragmentActivity.ShowMode.EDIT, IBSFragmentActivity.ShowMode.CREATE_NEW },
				null);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				// Taps on the sum cell are ignored; a tap outside every cell resolves to the row
				// view itself and is forwarded.
				View touchedView = getTouchedViewInList(view);
				if (touchedView.getId() != R.id.sum) {
					Cursor c = (Cursor)parent.getItemAtPosition(position);
					int IDX_OrderWareID = c.getColumnIndexOrThrow("OrderWareID");
					((OnOrderWaresClickListener)getActivity()).onOrderWaresClick(
							getRecID(), id, c.isNull(IDX_OrderWareID) ? null : c.getLong(IDX_OrderWareID), position);
				}
			}
		});
		((ListView)list).setFastScrollEnabled(true);
		list.setOnItemLongClickListener(onItemLongClick);
	}
	
	@Override
	public CursorParams onGetCursorParams() {
		App.EmpInfo emp = App.getLoggedInUser();
		// When the employee may not view all wares, the extra clause is formatted with EmpID and
		// spliced into the main query's format slot; otherwise an empty string is spliced in. The
		// order ID is passed as a bound argument.
		String sqlClause = !emp.CanViewAllWares ? 
				String.format(getResources().getString(R.string.sql_select_order_wares_2_param_1), emp.EmpID)
				: "";
		return new CursorParams(
				String.format(getResources().getString(R.string.sql_select_order_wares_2), sqlClause),
				new String[]{ String.valueOf(getRecID()) });
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public IBSCursorAdapter onCreateListAdapter (Cursor cursor) {
		IBSSectioningAdapter.OldParams params;
		// Portrait shows WareNameFull without a unit column; landscape shows WareName plus
		// UnitName, which shifts the later view indices.
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // Portrait
			params = new IBSSectioningAdapter.OldParams(activity, cursor, R.layout.list_item_order_wares_edit,
					new String[] { "WareNameFull", "RemQty", "Qty", "Price_wt", "Sum_wt" },
					new int[]    { R.id.wareName,  R.id.remQty, R.id.qty, R.id.price, R.id.sum });
			params.setFieldTypes(IBSSectioningAdapter.FieldType.TEXT, IBSSectioningAdapter.FieldType.DOUBLE,
					IBSSectioningAdapter.FieldType.DOUBLE, IBSSectioningAdapter.FieldType.DOUBLE,
					IBSSectioningAdapter.FieldType.DOUBLE);
			// Quantities use no decimals and money uses two, both with grouping; for example
			// 1234.5 renders as "1,235" and "1,234.50" in an English locale.
			params.setDisplayFormats("", "%,.0f", "%,.0f", "%,.2f", "%,.2f");
			params.setCharBufSizes(100/*WareName*/, 0, 0, 0, 0);
			VIEW_IDX_Qty = 2;
			VIEW_IDX_Price = 3;
			VIEW_IDX_Sum = 4;
		} else { // Landscape
			params = new IBSSectioningAdapter.OldParams(activity, cursor, R.layout.list_item_order_wares_edit,
					new String[] { "WareName", "UnitName", "RemQty", "Qty", "Price_wt", "Sum_wt" },
					new int[]    { R.id.wareName, R.id.unitName, R.id.remQty, R.id.qty, R.id.price, R.id.sum });
			params.setFieldTypes(IBSSectioningAdapter.FieldType.TEXT, IBSSectioningAdapter.FieldType.TEXT,
					IBSSectioningAdapter.FieldType.DOUBLE, IBSSectioningAdapter.FieldType.DOUBLE,
					IBSSectioningAdapter.FieldType.DOUBLE, IBSSectioningAdapter.FieldType.DOUBLE);
			params.setDisplayFormats("", "", "%,.0f", "%,.0f", "%,.2f", "%,.2f");
			params.setCharBufSizes(100/*WareName*/, 10/*UnitName*/, 0, 0, 0, 0);
			VIEW_IDX_Qty = 3;
			VIEW_IDX_Price = 4;
			VIEW_IDX_Sum = 5;
		}
		fieldCount = params.getFieldCount();
		// This custom view becomes holder.customViews[0], which the bind callback casts to
		// CheckableLinearLayout.
		params.setCustomViewIDs(new int[] { R.id.row });
		params.catFieldName = "WareCatName";
		params.groupFieldName = "WareGrName";
		params.setOnBindView(new IBSSectioningAdapter.OnBindView() {
			@Override
			public void onBindView (View view, Context context, Cursor cursor, IBSSectioningAdapter.ViewHolder holder) {
				// Both branches set all three typefaces and the check state because row views are
				// reused; setting only the bold case would leave bold text on rows whose Qty is
				// null.
				if (!cursor.isNull(FLD_IDX_Qty)) {
					 holder.views[VIEW_IDX_Qty].setTypeface(null, Typeface.BOLD);
					 holder.views[VIEW_IDX_Price].setTypeface(null, Typeface.BOLD);
					 holder.views[VIEW_IDX_Sum].setTypeface(null, Typeface.BOLD);
					((CheckableLinearLayout)holder.customViews[0]).setChecked(true);
				} else {
					holder.views[VIEW_IDX_Qty].setTypeface(null, Typeface.NORMAL);
					holder.views[VIEW_IDX_Price].setTypeface(null, Typeface.NORMAL);
					holder.views[VIEW_IDX_Sum].setTypeface(null, Typeface.NORMAL);
					((CheckableLinearLayout)holder.customViews[0]).setChecked(false);
				}
			}
		});
		return params.createAdapter();
	}
	
	@Override
	protected void openCursor () {
		super.openCursor();
		// Must run after super.openCursor() so getCursor() returns the new cursor; the bind
		// callback reads this index.
		FLD_IDX_Qty = getCursor().getColumnIndex("Qty");
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick (AdapterView<?> parent, final View view, int position, long id) {
			View touchedView = getTouchedViewInList(view);
			IBSPopupMenu menu = new IBSPopupMenu (activity, touchedView);
			menu.setForceShowIcons(true);
			Cursor cursor = getCursor();
			// Moves the fragment's own cursor to the pressed row before reading its columns.
			cursor.moveToPosition(position);
			int IDX_OrderWareID = cursor.getColumnIndex("OrderWareID");
			long masterID = cursor.getLong(cursor.getColumnIndex("MasterID"));
			// Read even when OrderWareID is null; in that case the delete item below is disabled,
			// so the value never reaches the delete.
			long orderWareID = cursor.getLong(IDX_OrderWareID);
			// Item id 0 must equal the DELETE constant in onContextItemSelected.
			MenuItem item = menu.getMenu().add(0, 0, 0, R.string.mni_delete_position)
				.setIcon(R.drawable.ic_delete)
				.setEnabled(!cursor.isNull(IDX_OrderWareID));
			// The attached info carries both database keys; onContextItemSelected passes it to the
			// dialog, which returns it as data.
			IBSPopupMenu.setMenuItemContextInfo(item, new OrderPosContextMenuInfo(view, position, id, masterID, orderWareID));
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Routes the popup choice through onContextItemSelected, so there is one place
					// that handles deletion.
					onContextItemSelected(item);
					return true;
				}
			});
			menu.show();
			return true;
		}
	};
	
	/**
	 * Hit-tests the stored touch position against each bound cell in order and returns the first
	 * cell containing it, or the whole row if none does.
	 */
	private View getTouchedViewInList(View listItemView) {
		IBSSectioningAdapter adapter = (IBSSectioningAdapter)list.getAdapter();
		IBSSectioningAdapter.ViewHolder holder = adapter.getViewHolder(listItemView);
		int touchPositionX = getTouchPositionX(), touchPositionY = getTouchPositionY();
		View touchedView = null;
		for (int i = 0, cnt = holder.views.length; i < cnt; i++) {
			if (IBS.isPointInsideView(touchPositionX, touchPositionY, holder.views[i])) {
				touchedView = holder.views[i];
				break;
			}
		}
		return touchedView != null ? touchedView : listItemView;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matches the item id given to the popup entry in onItemLongClick.
		final int DELETE = 0;
		switch (item.getItemId()) {
		case DELETE :
			IBS.showMessageDialog(activity, MessageDialog.DIALOG_TYPE.QUESTION,
					 						resources.getString(R.string.app_name),
					 						"Удалить позицию из заказа?",
											MessageDialog.BUTTONS.YES_NO, new MessageDialog.OnButtonClickListener() {
						@Override
						public void onClick (MessageDialog fragment, int whichButton, Object data) {
							if (whichButton == DialogInterface.BUTTON_POSITIVE) {
								OrderPosContextMenuInfo menuInfo = (OrderPosContextMenuInfo)data;
								// deleteOrderPosition returns the recalculated totals. The host
								// here must be an OrderActivity because of the cast on the next
								// line.
								double[] totals = AppDB.getInstance().deleteOrderPosition(menuInfo.masterID, menuInfo.orderWareID);
								((OrderActivity)fragment.getActivity()).notifyPositionChanged(totals);
							}
						}
					 }, item.getMenuInfo());
			return true;
		}
		// Any other item id falls through to the base handling.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onQueryStateChanged(boolean isFiltered, int totalRecCount, int filterRecCount) {
		// The empty-filter text is replaced only when a search hides every row of a non-empty
		// list; it embeds the current search query.
		if (isFiltered && totalRecCount > 0 && filterRecCount == 0) {
			((TextView)emptyFilter).setText(activity.parseHtmlStringWithImages(
					String.format(resources.getString(R.string.s_order_wares_empty_filter), getSearchQuery())));
		}
	}

	/**
	 * Adds the order's MasterID and the position's OrderWareID to the standard adapter context
	 * info, so the delete confirmation has both keys.
	 */
	static class OrderPosContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
		OrderPosContextMenuInfo(View targetView, int position, long id, long masterID, long orderWareID) {
			super(targetView, position, id);
			this.masterID = masterID;
			this.orderWareID = orderWareID;
		}
		public final long masterID, orderWareID;
	}
}
