/*
 * Shows the logged-in employee's orders in a sectioned list grouped under their status text,
 * loaded with sql_select_orders. Partner arguments received in setArguments both narrow the query
 * and prefill new orders. onQueryStateChanged pushes the record counts and the debt aggregate to
 * the host activity. A long press builds a popup whose items all carry one OrderContextMenuInfo,
 * and onContextItemSelected turns the chosen item into viewing, editing, a status change, deletion
 * or a payment. The list is requeried after changes made here and when the fragment restarts.
 */
package ua.quarara.mobiletrade;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Calendar;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSFragmentActivity.ShowMode;
import ua.quarara.common.IBSPopupMenu;
import ua.quarara.common.IBSSectioningAdapter;
import ua.quarara.common.LinkEnabledTextView;
import ua.quarara.common.MessageDialog;
import ua.quarara.compat.IBSCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

/**
 * Lists the logged-in employee's orders that are not deleted, optionally narrowed to one partner.
 * A long press on a row opens a menu with the actions the order's status allows.
 */
public class OrdersFragment extends IBSFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Status field key. Its value is the unpaid sum of the listed uploaded orders.
     */
    public static final String STATUS_FIELD_DEBT_SUM = "DEBT";

    /**
     * Item ids in the long-press popup, switched on in onContextItemSelected; Title is a disabled
     * header and is never handled.
     */
    private static final int MENU_ITEM_Title = 0;
    private static final int MENU_ITEM_View = 1;
    private static final int MENU_ITEM_Edit = 2;
    private static final int MENU_ITEM_SetStatus = 3;
    private static final int MENU_ITEM_Delete = 4;
    private static final int MENU_ITEM_AddPayment = 5;

    /**
     * Stay null unless the arguments carry "PartnerID" and "PartnerUnitID".
     */
    private Integer partnerID;
    private Integer partnerUnitID;

    /**
     * Column indexes are cached in onCreateListAdapter and read in onItemLongClick, so they hold
     * only for the cursor the adapter was built with.
     */
    private int FLD_OrderNo;
    private int FLD_OrderDate;
    private int FLD_DocStatus;
    private int FLD_TSum_wt;
    private int FLD_TPaySum_wt;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The key is checked first because getInt returns 0 for a missing key, and partner 0 would
        // then narrow the query.
        if (args != null && args.containsKey("PartnerID")) {
            partnerID = args.getInt("PartnerID");
        }
        if (args != null && args.containsKey("PartnerUnitID")) {
            partnerUnitID = args.getInt("PartnerUnitID");
        }
    }

    @Override
    public FragmentParams getFragmentParams() {
        return new FragmentParams(R.layout.fragment_orders, R.menu.menu_orders,
                true, new String[]{"OrderNo", "PartnerName", "PartnerUnitName", "PartnerUnitAddress", "Note"},
                new IBSFragmentActivity.ShowMode[]{IBSFragmentActivity.ShowMode.VIEW}, new String[]{"DebtSum"});
    }

    @Override
    public CursorParams onGetCursorParams() {
        // The user is read on every query, so a requery after a user change uses the new employee;
        // with nobody logged in the employee argument is also "null".
        App.EmpInfo loggedInUser = App.getLoggedInUser();
        // The employee id first, the partner id second; "null" lists every partner's orders.
        return new CursorParams(R.string.sql_select_orders,
                new String[]{
                        loggedInUser != null ? String.valueOf(loggedInUser.EmpID) : "null",
                        partnerID != null ? String.valueOf(partnerID) : "null"
                });
    }

    @Override
    public IBSCursorAdapter onCreateListAdapter(Cursor cursor) {
        // The OrderDate and ExecDate formats render epoch milliseconds as day.month.year, with the
        // order time added. DocStatusStr is the category field, and its text fills the section
        // header.
        IBSSectioningAdapter.Params p = new IBSSectioningAdapter.Params(activity, cursor,
                R.layout.list_item_orders,
                new IBSSectioningAdapter.FieldDef[]{
                        new IBSSectioningAdapter.FieldDef("OrderNo", IBSSectioningAdapter.FieldType.TEXT, "№%s", R.id.orderNo, IBSSectioningAdapter.FieldVisibility.VISIBLE, 20),
                        new IBSSectioningAdapter.FieldDef("OrderDate", IBSSectioningAdapter.FieldType.LONG, "от %1$td.%1$tm.%1$tY %1$tH:%1$tM", R.id.orderDate, IBSSectioningAdapter.FieldVisibility.VISIBLE, 20),
                        new IBSSectioningAdapter.FieldDef("ExecDate", IBSSectioningAdapter.FieldType.LONG, "исп. %1$td.%1$tm.%1$tY", R.id.execDate, IBSSectioningAdapter.FieldVisibility.VISIBLE, 20),
                        new IBSSectioningAdapter.FieldDef("PartnerName", IBSSectioningAdapter.FieldType.TEXT, "", R.id.clientName, IBSSectioningAdapter.FieldVisibility.VISIBLE, 100),
                        new IBSSectioningAdapter.FieldDef("PartnerUnitName", IBSSectioningAdapter.FieldType.TEXT, "", R.id.unitName, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 100),
                        new IBSSectioningAdapter.FieldDef("PartnerUnitAddress", IBSSectioningAdapter.FieldType.TEXT, "", R.id.unitAddress, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 100),
                        new IBSSectioningAdapter.FieldDef("Note", IBSSectioningAdapter.FieldType.TEXT, "", R.id.docNote, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 100),
                        new IBSSectioningAdapter.FieldDef("TSum_wt", IBSSectioningAdapter.FieldType.DOUBLE, "%,.2f", R.id.docSum, IBSSectioningAdapter.FieldVisibility.VISIBLE, 20),
                        // Paid sum, debt and days overdue are NULL for orders not yet uploaded.
                        new IBSSectioningAdapter.FieldDef("PaySum", IBSSectioningAdapter.FieldType.DOUBLE, "опл. %,.2f", R.id.docPaySum, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 20),
                        new IBSSectioningAdapter.FieldDef("Debt", IBSSectioningAdapter.FieldType.DOUBLE, "долг %,.2f", R.id.docDebt, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 20),
                        new IBSSectioningAdapter.FieldDef("DebtDelay", IBSSectioningAdapter.FieldType.LONG, "%d дн.", R.id.docDebtDelay, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 10),
                        new IBSSectioningAdapter.FieldDef("DocStatusStr", IBSSectioningAdapter.FieldType.TEXT, "", R.id.catHeaderText, IBSSectioningAdapter.FieldVisibility.VISIBLE, 50, IBSSectioningAdapter.FieldKind.CAT_FIELD)
                });
        // getColumnIndexOrThrow fails here, while the adapter is being built, if the query lacks a
        // column, rather than later at a long press.
        FLD_OrderNo = cursor.getColumnIndexOrThrow("OrderNo");
        FLD_OrderDate = cursor.getColumnIndexOrThrow("OrderDate");
        FLD_DocStatus = cursor.getColumnIndexOrThrow("DocStatus");
        FLD_TSum_wt = cursor.getColumnIndexOrThrow("TSum_wt");
        FLD_TPaySum_wt = cursor.getColumnIndexOrThrow("TPaySum_wt");
        return new IBSSectioningAdapter(p);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the layout's empty view to be a LinkEnabledTextView.
        LinkEnabledTextView emptyTextView = (LinkEnabledTextView) empty;
        // Without clients there is nothing to order yet, so the empty list offers a sync instead.
        if (AppDB.getInstance().getTableRecCount("refPartners") == 0) {
            emptyTextView.setText(activity.parseHtmlStringWithImages(R.string.s_orders_empty_offer_sync));
        } else {
            emptyTextView.setText(activity.parseHtmlStringWithImages(R.string.s_orders_empty_simple));
        }
        // Only the partner is passed, so a "new_order" link opens an order for this partner
        // without its unit.
        emptyTextView.setOnTextLinkClickListener(new App.StdTextLinkClickListener(activity, partnerID));

        ((ListView) list).setFastScrollEnabled(true);
        list.setOnItemLongClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back from the order or payment screen: the list shows what was changed there.
        if (activity.isRestart()) {
            requery();
        }
    }

    @Override
    public void onQueryStateChanged(boolean isFiltered, int totalRecCount, int filterRecCount) {
        if (isFiltered) {
            // s_orders_cnt2 takes the filtered count, then the total; for example 3 and 40.
            setStatusText(String.format(getString(R.string.s_orders_cnt2), filterRecCount, totalRecCount));
        } else {
            setStatusText(String.format(getString(R.string.s_orders_cnt1), totalRecCount));
        }
        // The filter message is set only when the filter hid every existing row; an empty table
        // keeps the ordinary empty text.
        if (isFiltered && totalRecCount > 0 && filterRecCount == 0) {
            ((TextView) emptyFilter)
                    .setText(activity.parseHtmlStringWithImages(String.format(resources.getString(R.string.s_orders_empty_filter), getSearchQuery())));
        }
        // The cursor's first aggregate is formatted with grouping and two decimals; the separators
        // follow the default locale.
        setStatusField(STATUS_FIELD_DEBT_SUM, String.format("%,.2f", getCursor().getFloatAggregate(0)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is anchored to the touched part of the row.
        View touchedView = getLastTouchedViewInList(view, R.id.item);
        final IBSPopupMenu popup = new IBSPopupMenu(activity, touchedView);
        popup.setForceShowIcons(true);
        Menu menu = popup.getMenu();
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        String orderNo = cursor.getString(FLD_OrderNo);
        long orderDate = cursor.getLong(FLD_OrderDate);
        int docStatus = cursor.getInt(FLD_DocStatus);
        boolean isDraft = docStatus == App.DocStatus.DRAFT.ordinal();
        boolean isReady = docStatus == App.DocStatus.READY.ordinal();
        // SYNCED counts as uploaded too, since both states lie past upload.
        boolean isUploaded = docStatus == App.DocStatus.UPLOADED.ordinal() || docStatus == App.DocStatus.SYNCED.ordinal();
        menu.add(0, MENU_ITEM_Title, 0,
                String.format(resources.getString(R.string.mnu_order_header), orderNo, orderDate)).setEnabled(false);
        menu.add(0, MENU_ITEM_View, 0, R.string.mni_order_view);
        // Only an order not yet uploaded is edited, changes status or is deleted.
        menu.add(0, MENU_ITEM_Edit, 0, R.string.mni_order_edit).setEnabled(isDraft || isReady);
        // The label names the target state: a draft offers "ready", a ready order offers "draft",
        // and any other status gets a generic, disabled label.
        menu.add(0, MENU_ITEM_SetStatus, 0, isDraft ? R.string.mni_order_set_status_ready
                : isReady ? R.string.mni_order_set_status_draft : R.string.mni_order_set_status).setEnabled(isDraft || isReady);
        menu.add(0, MENU_ITEM_Delete, 0, R.string.mni_order_delete).setIcon(R.drawable.ic_delete).setEnabled(isDraft || isReady);
        // A payment is taken only against an uploaded order with something left to pay.
        menu.add(0, MENU_ITEM_AddPayment, 0, R.string.mni_order_add_payment)
                .setEnabled(isUploaded && IBS.roundTo(cursor.getDouble(FLD_TSum_wt) - cursor.getDouble(FLD_TPaySum_wt), 2) > 0);
        // Every item gets the same info, because onContextItemSelected reads it from whichever
        // item was clicked.
        for (int i = 0, l = menu.size(); i < l; i++) {
            IBSPopupMenu.setMenuItemContextInfo(menu.getItem(i), new OrderContextMenuInfo(view, position, id, orderNo, orderDate, docStatus));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Forwarding lets the popup share one switch with context menus; the click always
                // counts as handled.
                OrdersFragment.this.onContextItemSelected(item);
                return true;
            }
        });
        popup.show();
        // Returning true consumes the long press, so no ordinary item click follows.
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        OrderContextMenuInfo info = (OrderContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ITEM_View:
                startOrderActivity(ShowMode.VIEW, info.id);
                return true;
            case MENU_ITEM_Edit:
                startOrderActivity(ShowMode.EDIT, info.id);
                return true;
            case MENU_ITEM_SetStatus:
                // A draft becomes ready; any other status becomes a draft, and the item is enabled
                // only for draft and ready orders.
                if (info.docStatus == App.DocStatus.DRAFT.ordinal()) {
                    AppDB.getInstance().markOrderAsReady(info.id);
                } else {
                    AppDB.getInstance().markOrderAsDraft(info.id);
                }
                // The requery moves the row under its new status header and updates the counts.
                requery();
                return true;
            case MENU_ITEM_Delete:
                // info is passed as the dialog's data and read back in the callback.
                IBS.showMessageDialog(activity, MessageDialog.DIALOG_TYPE.QUESTION,
                        resources.getString(R.string.app_name),
                        String.format("Вы действительно хотите удалить заказ №%1$s от %2$td.%2$tm.%2$tY?\n\nЭто действие нельзя будет отменить.", info.docNo, info.docDate),
                        MessageDialog.BUTTONS.YES_NO, new MessageDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(MessageDialog fragment, int whichButton, Object data) {
                                if (whichButton == Dialog.BUTTON_POSITIVE) {
                                    // The fragment to requery is looked up from the dialog's
                                    // fragment manager rather than captured, and the order id
                                    // comes from the passed data.
                                    AppDB.getInstance().deleteOrder(((OrderContextMenuInfo) data).id);
                                    IBS.findFragmentByClass(fragment.getFragmentManager(), OrdersFragment.class).requery();
                                }
                            }
                        }, info);
                return true;
            case MENU_ITEM_AddPayment:
                // Today's payment for the order is edited; without one a new payment is made.
                Long paymentID = AppDB.getInstance().getExistingOrderPayment(App.getLoggedInUser().EmpID, info.id,
                        IBS.removeTimePortion(Calendar.getInstance()).getTimeInMillis());
                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.putExtra("OrderID", info.id);
                // An existing payment opens in EDIT mode with its record id; otherwise CREATE_NEW
                // carries only OrderID.
                intent.putExtra(IBS.ARGUMENT_SHOW_MODE, paymentID != null ? ShowMode.EDIT : ShowMode.CREATE_NEW);
                if (paymentID != null) {
                    intent.putExtra(IBS.ARGUMENT_REC_ID, paymentID);
                }
                startActivity(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_order:
                startOrderActivity(ShowMode.CREATE_NEW, null);
                return true;
            case R.id.action_scroll_to_top:
                // Selecting position 0 jumps the list to its first row.
                list.setSelection(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A new order starts with this fragment's partner and unit, when it has them.
     */
    private void startOrderActivity(ShowMode showMode, Long orderID) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra(IBS.ARGUMENT_SHOW_MODE, showMode);
        // A new order passes null, so no record id is sent.
        if (orderID != null) {
            intent.putExtra(IBS.ARGUMENT_REC_ID, orderID);
        }
        // The prefill applies only when creating. A unit is sent only together with its partner.
        if (showMode == ShowMode.CREATE_NEW && partnerID != null) {
            intent.putExtra("PartnerID", partnerID);
            if (partnerUnitID != null) {
                intent.putExtra("PartnerUnitID", partnerUnitID);
            }
        }
        startActivity(intent);
    }

    /**
     * Context menu info with the order's status, for the status item.
     */
    static class OrderContextMenuInfo extends DocContextMenuInfo {
        /**
         * This is the DocStatus ordinal read when the menu was built; the status action uses it
         * without reading the row again.
         */
        final int docStatus;

        OrderContextMenuInfo(View targetView, int position, long id, String docNo, long docDate, int docStatus) {
            super(targetView, position, id, docNo, docDate);
            this.docStatus = docStatus;
        }
    }
}
