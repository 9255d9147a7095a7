/*
 * Lists cash payment documents for the logged-in employee, optionally narrowed to one partner, in
 * a sectioned list grouped by export state. onGetCursorParams supplies the query,
 * onCreateListAdapter maps its columns to row views and caches column indexes in the FLD_ fields,
 * and onQueryStateChanged and onItemLongClick read the cursor through those cached indexes, so the
 * adapter must be built before they run. A long press opens a popup whose delete entry leads to a
 * confirmation dialog, which removes the record and requeries the list. The status bar shows
 * record counts and a debt sum taken from the first row.
 */
package ua.quarara.mobiletrade;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSPopupMenu;
import ua.quarara.common.IBSSectioningAdapter;
import ua.quarara.common.LinkEnabledTextView;
import ua.quarara.common.MessageDialog;
import ua.quarara.compat.IBSCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

public class CashPaymentsFragment extends IBSFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Key under which onQueryStateChanged publishes the formatted debt sum through setStatusField.
     */
    public static final String STATUS_FIELD_DEBT_SUM = "DEBT";

    /**
     * Item ids for the long-press popup; onContextItemSelected switches on them, and the title
     * item is added disabled so it acts as a header.
     */
    private static final int MENU_ITEM_Title = 0;
    private static final int MENU_ITEM_Delete = 1;

    /**
     * Stays null unless setArguments receives a PartnerID key; while null, the query receives the
     * text "null" as its partner argument.
     */
    private Integer partnerID;

    // Indexes of views in the list item holder
    private static final int VIEW_DocNo = 0;
    private static final int VIEW_DocDate = 1;
    private static final int VIEW_DocTime = 2;
    private static final int VIEW_ClientName = 3;
    /**
     * These numbers line up with positions in the FieldDef array built in onCreateListAdapter:
     * Sum_wt is the eighth entry (index 7) and TotalSum the ninth (index 8), so reordering that
     * array means updating these constants.
     */
    private static final int VIEW_DocSum = 7;

    private static final int VIEW_TotalSum = 8;

    /**
     * Column indexes cached in onCreateListAdapter and read in onBindView, onQueryStateChanged and
     * onItemLongClick.
     */
    private int FLD_DocNo;
    private int FLD_DocDate;
    private int FLD_IsExported;
    private int FLD_DocType;
    private int FLD_TotalSum;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Only a present key sets partnerID, so a Bundle without PartnerID leaves the current
        // value unchanged.
        if (args != null && args.containsKey("PartnerID")) {
            partnerID = args.getInt("PartnerID");
        }
    }

    @Override
    public FragmentParams getFragmentParams() {
        return new FragmentParams(R.layout.fragment_cash_payments, 0,
                true, new String[]{"DocNo", "DocDate", "PartnerName", "PartnerUnitName", "PartnerUnitAddress", "OrderInfoStr", "Sum_wt"},
                new IBSFragmentActivity.ShowMode[]{IBSFragmentActivity.ShowMode.VIEW}, null);
    }

    @Override
    public CursorParams onGetCursorParams() {
        App.EmpInfo loggedInUser = App.getLoggedInUser();
        String sql = getResources().getString(R.string.sql_select_cash_payments);
        IBS.logDebugMessage(sql);
        // Both arguments are always supplied as strings; a missing user or partner becomes the
        // literal text "null", and how that is matched is decided by the sql_select_cash_payments
        // text.
        return new CursorParams(sql,
                new String[]{
                        loggedInUser != null ? String.valueOf(loggedInUser.EmpID) : "null",
                        partnerID != null ? String.valueOf(partnerID) : "null"
                });
    }

    @Override
    public IBSCursorAdapter onCreateListAdapter(Cursor cursor) {
        // Each FieldDef binds a cursor column to a view id with a type and format; DocDate and
        // DocTime are LONG values shown as dd.mm.yyyy and HH:MM, sums use %,.2f so 1234.5 shows as
        // 1,234.50 under a locale with comma grouping, and ExportStateStr is marked CAT_FIELD to
        // feed the section header.
        IBSSectioningAdapter.Params p = new IBSSectioningAdapter.Params(activity, cursor,
                R.layout.list_item_payments,
                new IBSSectioningAdapter.FieldDef[]{
                        // Document
                        new IBSSectioningAdapter.FieldDef("DocNo", IBSSectioningAdapter.FieldType.TEXT, "", R.id.docNo, IBSSectioningAdapter.FieldVisibility.VISIBLE, 10),
                        new IBSSectioningAdapter.FieldDef("DocDate", IBSSectioningAdapter.FieldType.LONG, "%1$td.%1$tm.%1$tY", R.id.docDate, IBSSectioningAdapter.FieldVisibility.VISIBLE, 10),
                        new IBSSectioningAdapter.FieldDef("DocTime", IBSSectioningAdapter.FieldType.LONG, "%1$tH:%1$tM", R.id.docTime, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 10),
                        // Partner
                        new IBSSectioningAdapter.FieldDef("PartnerName", IBSSectioningAdapter.FieldType.TEXT, "", R.id.clientName, IBSSectioningAdapter.FieldVisibility.VISIBLE, 100),
                        new IBSSectioningAdapter.FieldDef("PartnerUnitName", IBSSectioningAdapter.FieldType.TEXT, "", R.id.unitName, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 100),
                        new IBSSectioningAdapter.FieldDef("PartnerUnitAddress", IBSSectioningAdapter.FieldType.TEXT, "", R.id.unitAddress, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 100),
                        new IBSSectioningAdapter.FieldDef("OrderInfoStr", IBSSectioningAdapter.FieldType.TEXT, "", R.id.orderInfo, IBSSectioningAdapter.FieldVisibility.IF_NOT_EMPTY, 100),
                        // Total
                        new IBSSectioningAdapter.FieldDef("Sum_wt", IBSSectioningAdapter.FieldType.DOUBLE, "%,.2f", R.id.docSum, IBSSectioningAdapter.FieldVisibility.VISIBLE, 10),
                        new IBSSectioningAdapter.FieldDef("TotalSum", IBSSectioningAdapter.FieldType.DOUBLE, "%,.2f", R.id.docTotalSum, IBSSectioningAdapter.FieldVisibility.VISIBLE, 10),
                        // others
                        new IBSSectioningAdapter.FieldDef("ExportStateStr", IBSSectioningAdapter.FieldType.TEXT, "", R.id.catHeaderText, IBSSectioningAdapter.FieldVisibility.VISIBLE, 50, IBSSectioningAdapter.FieldKind.CAT_FIELD)
                });
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the
        // query must return IsExported and DocType as well, even though neither has a FieldDef.
        FLD_DocNo = cursor.getColumnIndexOrThrow("DocNo");
        FLD_DocDate = cursor.getColumnIndexOrThrow("DocDate");
        FLD_IsExported = cursor.getColumnIndexOrThrow("IsExported");
        FLD_DocType = cursor.getColumnIndexOrThrow("DocType");
        FLD_TotalSum = cursor.getColumnIndexOrThrow("TotalSum");
        // Colours are resolved once here and captured by the bind callback instead of being looked
        // up for every row.
        final int COLOR_Blue = getResources().getColor(R.color.doclist_blue);
        final int COLOR_LightBlue = getResources().getColor(R.color.doclist_light_blue);
        p.setOnBindView(new IBSSectioningAdapter.OnBindView() {
            @Override
            public void onBindView(View view, Context context, Cursor cursor, IBSSectioningAdapter.ViewHolder holder) {
                // Both branches set every coloured view, because row views are reused and a colour
                // left from another row would otherwise stay; unexported rows are blue, exported
                // ones black and dark gray.
                boolean isExported = cursor.getInt(FLD_IsExported) != 0;
                if (!isExported) {
                    holder.views[VIEW_DocNo].setTextColor(COLOR_Blue);
                    holder.views[VIEW_DocDate].setTextColor(COLOR_LightBlue);
                    holder.views[VIEW_DocTime].setTextColor(COLOR_LightBlue);
                    holder.views[VIEW_ClientName].setTextColor(COLOR_Blue);
                    holder.views[VIEW_DocSum].setTextColor(COLOR_Blue);
                } else {
                    holder.views[VIEW_DocNo].setTextColor(Color.BLACK);
                    holder.views[VIEW_DocDate].setTextColor(Color.DKGRAY);
                    holder.views[VIEW_DocTime].setTextColor(Color.DKGRAY);
                    holder.views[VIEW_ClientName].setTextColor(Color.BLACK);
                    holder.views[VIEW_DocSum].setTextColor(Color.BLACK);
                }

                int docType = cursor.getInt(FLD_DocType);
                TextView viewName = holder.views[VIEW_ClientName];
                TextView viewSum = holder.views[VIEW_DocSum];
                TextView viewTotalSum = holder.views[VIEW_TotalSum];
                // Type 0 rows get plain type faces and a transparent background; any other type
                // gets a fixed withdrawal label in place of the partner name, a bold red sum and
                // the gray semi-transparent background.
                if (docType == 0) {
                    viewName.setTypeface(null);
                    viewSum.setTypeface(null);
                    viewTotalSum.setTypeface(null);
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    viewName.setText("Служебное изъятие денег");
                    viewName.setTypeface(null, Typeface.BOLD);
                    // This red overrides the blue or black chosen above, so the export-state block
                    // must run before this one.
                    viewSum.setTextColor(Color.RED);
                    viewSum.setTypeface(null, Typeface.BOLD);
                    viewTotalSum.setTypeface(null, Typeface.BOLD);
                    view.setBackgroundResource(R.drawable.shape_gray_semitrans_bkgnd);
                }
            }
        });
        return new IBSSectioningAdapter(p);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty view from the base class is cast to LinkEnabledTextView, so the layout's empty
        // view must be of that type.
        LinkEnabledTextView emptyTextView = (LinkEnabledTextView) empty;
        App.EmpInfo loggedInUser = App.getLoggedInUser();
        // A user with zero manager orders gets the first empty message; every other case,
        // including no logged-in user, gets the second.
        if (loggedInUser != null && AppDB.getInstance().getManagerOrderCount(loggedInUser.EmpID) == 0) {
            emptyTextView.setText(activity.parseHtmlStringWithImages(R.string.s_cash_payments_empty));
        } else {
            emptyTextView.setText(activity.parseHtmlStringWithImages(R.string.s_cash_payments_empty_2));
        }
        // Links in the empty message go to the shared listener, which also receives partnerID.
        emptyTextView.setOnTextLinkClickListener(new App.StdTextLinkClickListener(activity, partnerID));

        ((ListView) list).setFastScrollEnabled(true);
        ((ListView) list).setFastScrollAlwaysVisible(true);

        list.setOnItemLongClickListener(this);
    }

    @Override
    public void onQueryStateChanged(boolean isFiltered, int totalRecCount, int filterRecCount) {
        // With a filter the status shows the filtered count against the total, for example 3 of
        // 20; without one it shows only the total.
        if (isFiltered) {
            setStatusText(String.format(getString(R.string.s_payments_cnt2), filterRecCount, totalRecCount));
        } else {
            setStatusText(String.format(getString(R.string.s_payments_cnt1), totalRecCount));
        }
        // The filter-specific empty text is set only when a filter hides every row of a non-empty
        // list, and it embeds the current search query.
        if (isFiltered && totalRecCount > 0 && filterRecCount == 0) {
            ((TextView) emptyFilter)
                    .setText(activity.parseHtmlStringWithImages(String.format(resources.getString(R.string.s_cash_payments_empty_filter), getSearchQuery())));
        }
        // The debt sum is TotalSum from the first row of the inner cursor, or 0 when there is no
        // cursor or no rows; moving to position 0 changes that cursor's position.
        Cursor c = getInnerCursor();
        Double debtSum = 0d;
        if (c != null && c.getCount() != 0) {
            c.moveToPosition(0);
            debtSum = c.getDouble(FLD_TotalSum);
        }
        setStatusField(STATUS_FIELD_DEBT_SUM, String.format("%,.2f", debtSum));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        View touchedView = getLastTouchedViewInList(view, R.id.item);
        final IBSPopupMenu popup = new IBSPopupMenu(activity, touchedView);
        popup.setForceShowIcons(true);
        Menu menu = popup.getMenu();
        // Positions the shared cursor on the pressed row to read its fields; the FLD_ indexes must
        // already be set by onCreateListAdapter.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        String docNo = cursor.getString(FLD_DocNo);
        long docDate = cursor.getLong(FLD_DocDate);
        int docType = cursor.getInt(FLD_DocType);
        boolean isExported = cursor.getInt(FLD_IsExported) != 0;
        menu.add(0, MENU_ITEM_Title, 0,
                String.format(resources.getString(R.string.mnu_cash_payment_header), docNo, docDate)).setEnabled(false);
        // Delete is enabled only for type 0 rows that are not yet exported.
        menu.add(0, MENU_ITEM_Delete, 0,
                R.string.mni_cash_payment_delete).setIcon(R.drawable.ic_delete).setEnabled(docType == 0 && !isExported);
        // Every item gets the same DocContextMenuInfo so onContextItemSelected can cast
        // getMenuInfo back to it.
        for (int i = 0, l = menu.size(); i < l; i++) {
            IBSPopupMenu.setMenuItemContextInfo(menu.getItem(i), new DocContextMenuInfo(view, position, id, docNo, docDate));
        }
        // Registering callback
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Popup clicks go through the same handler as context menu items, so unknown ids
                // fall through to the superclass there.
                CashPaymentsFragment.this.onContextItemSelected(item);
                return true;
            }
        });
        popup.show();
        // Returns true, so the list does not also treat the press as a tap on release.
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DocContextMenuInfo info = (DocContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ITEM_Delete:
                // The question shows docDate as both date and time; info is passed as the dialog's
                // data and read back from it in the listener.
                IBS.showMessageDialog(activity, MessageDialog.DIALOG_TYPE.QUESTION,
                        resources.getString(R.string.app_name),
                        String.format("Вы действительно хотите удалить оплату №%1$s от %2$td.%2$tm.%2$tY %2$tH:%2$tM?\n\nЭто действие нельзя будет отменить.", info.docNo, info.docDate),
                        MessageDialog.BUTTONS.YES_NO, new MessageDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(MessageDialog fragment, int whichButton, Object data) {
                                if (whichButton == Dialog.BUTTON_POSITIVE) {
                                    DocContextMenuInfo info = (DocContextMenuInfo) data;
                                    // Deletes by info.id, the list row id, then finds the
                                    // CashPaymentsFragment through the dialog's fragment manager
                                    // and requeries its cursor so the list and counts refresh.
                                    AppDB.getInstance().deleteCashRec(info.id);
                                    IBS.findFragmentByClass(fragment.getFragmentManager(), CashPaymentsFragment.class).getCursor().requery();
                                }
                            }
                        }, info);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
