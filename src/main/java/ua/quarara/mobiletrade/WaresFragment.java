/*
 * Shows a sectioned list of wares with quantity and up to three price columns, each tied to a
 * price list identified by a pair of accounting-node ID and price-list ID. Before each query,
 * requery reloads the column settings from shared preferences through onRestorePreferences, which
 * checks them against the price lists in the database and fills the column headers.
 * onGetCursorParams then passes the chosen pairs as six query arguments, and the adapter hooks
 * hide price columns that are switched off. Settings survive recreation through the saved-instance
 * bundle, and the options menu opens a preferences dialog whose closing calls restorePreferences.
 */
package ua.quarara.mobiletrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ua.quarara.common.IBSApplication;
import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSSectioningAdapter;
import ua.quarara.common.IBSSectioningAdapter.FieldType;
import ua.quarara.common.IBSSectioningAdapter.FieldVisibility;
import ua.quarara.common.LinkEnabledTextView;
import ua.quarara.compat.IBSCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

public class WaresFragment extends IBSFragment
{
    /**
     * Each key array is indexed by price column 0..2, and the same keys are used for both the
     * preferences store and the saved-instance bundle.
     */
    public final static
    String[] PREFS_KEY_showPrice = { "showPrice1", "showPrice2", "showPrice3" },
             PREFS_KEY_PLAccNodeID = { "PLAccNodeID1", "PLAccNodeID2", "PLAccNodeID3" },
             PREFS_KEY_PriceListID = { "PriceListID1", "PriceListID2", "PriceListID3" };

    /**
     * Visibility per price column; column 0 starts shown and onRestorePreferences keeps it shown.
     */
    private final boolean[] showPrices = { true, false, false };
    /**
     * Row i holds {PLAccNodeID, PriceListID} for price column i; both are 0 until settings are
     * loaded.
     */
    private final long[][] priceLists = { new long[2], new long[2], new long[2] };
    private final TextView hdrPrice[] = new TextView[3];
    /**
     * Parallel to hdrPrice: entry i is the layout ID of the header for price column i.
     */
    private final int hdrPrice_id[] = { R.id.price1, R.id.price2, R.id.price3 };

    /**
     * Created lazily on the first options-menu click, then reused.
     */
    private WaresPreferencesDialogFragment prefsDlg;

    public boolean
    getShowPrice(int priceNo) {
        return showPrices[priceNo];
    }

    public long
    getPLAccNodeID(int priceNo) {
        return priceLists[priceNo][0];
    }

    public long
    getPriceListID(int priceNo) {
        return priceLists[priceNo][1];
    }

    /**
     * The dialog receives this fragment's preferences section name and a reference back to it, and
     * closing it reloads the settings, so changes show without restarting the fragment.
     */
    public void
    setPrefsDlg(final WaresPreferencesDialogFragment _dlg) {
        prefsDlg = _dlg;
        prefsDlg.setPrefsSectionName(getPreferencesSectionName());
        prefsDlg.setCaller(this);
        prefsDlg.setOnDialogClosed(new WaresPreferencesDialogFragment.OnDialogClosed() {
            @Override
            public void
            onDialogClosed(WaresPreferencesDialogFragment dialog) {
                restorePreferences();
            }
        });
    }

    static WaresFragment
    newInstance(Bundle savedState) {
        WaresFragment fragment = new WaresFragment();
        fragment.setArguments(savedState);
        return fragment;
    }

    @Override
    public FragmentParams
    getFragmentParams() {
        // Only the first of the three section keys depends on orientation; the category and group
        // keys stay fixed.
        boolean portrait = IBSApplication.getGlobalResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        String  sectionKey = portrait? "WareName" : "WareUnitName";

        return new FragmentParams(
            R.layout.fragment_wares,
            R.menu.menu_wares_activity,
            true,
            new String[] { sectionKey, "WareCatName", "WareGrName" },
            new IBSFragmentActivity.ShowMode[] { IBSFragmentActivity.ShowMode.VIEW },
            null);
    }

    @Override
    public void
    onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        ((LinkEnabledTextView) empty).setText(activity.parseHtmlStringWithImages(R.string.s_wares_empty));
        ((LinkEnabledTextView) empty).setOnTextLinkClickListener(new App.StdTextLinkClickListener(activity, null));

        // onRestorePreferences sets visibility and text on these headers, so they must be looked
        // up before it runs.
        for (int i = 0; i < hdrPrice.length; i++)
            hdrPrice[i] = (TextView) rootView.findViewById(hdrPrice_id[i]);

        // getBoolean and getLong return false and 0 for keys missing from the bundle.
        if (savedState != null)
            //// onRestorePreferences is called by requery:
        {
            for (int i = 0; i < priceLists.length; i++) {
                showPrices[i] = savedState.getBoolean(PREFS_KEY_showPrice[i]);
                priceLists[i][0] = savedState.getLong(PREFS_KEY_PLAccNodeID[i]);
                priceLists[i][1] = savedState.getLong(PREFS_KEY_PriceListID[i]);
            }
        }

        ((ListView) list).setFastScrollEnabled(true);
    }

    @Override
    public CursorParams
    onGetCursorParams() {
        App.EmpInfo user = App.getLoggedInUser();
        boolean
        showOwnedOnly = !user.CanViewAllWares;
        // The query template has one placeholder that receives either the owner criterion for
        // users who cannot view all wares, or an empty string.
        String
        sqlCrtWh = showOwnedOnly? String.format(getResources().getString(R.string.sql_select_refWares_param_1), user.EmpID) : "";

        CursorParams params = new CursorParams(String.format(getResources().getString(R.string.sql_select_refWares), sqlCrtWh));
        // Six positional arguments, one pair per price column; column 1 is always passed, while
        // hidden columns 2 and 3 pass the literal string "null". Example: showPrices
        // {true,true,false} with column 2 set to {5,7} gives [c1a, c1b, "5", "7", "null", "null"].
        params.selectionArgs = new String[6];
        
        params.selectionArgs[0] = String.valueOf(priceLists[0][0]);
        params.selectionArgs[1] = String.valueOf(priceLists[0][1]);
        params.selectionArgs[2] = showPrices[1]? String.valueOf(priceLists[1][0]) : "null";
        params.selectionArgs[3] = showPrices[1]? String.valueOf(priceLists[1][1]) : "null";
        params.selectionArgs[4] = showPrices[2]? String.valueOf(priceLists[2][0]) : "null";
        params.selectionArgs[5] = showPrices[2]? String.valueOf(priceLists[2][1]) : "null";

        return params;
    }

    @Override
    @SuppressWarnings("deprecation")
    public IBSCursorAdapter
    onCreateListAdapter(Cursor cur) {
        IBSSectioningAdapter.OldParams params;
        //// Portrait: ware and unit are shown in one column
        boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // In portrait the combined WareUnitName fills the wareName view and no unit column is
        // bound, so this branch has five columns against six in landscape.
        if (portrait) {
            params = new IBSSectioningAdapter.OldParams(
                activity, cur, R.layout.list_item_wares,
                new String[] { "WareUnitName", "Qty", "Price1", "Price2", "Price3" },
                new int[] { R.id.wareName, R.id.qty, R.id.price1, R.id.price2, R.id.price3 });

            // In both branches the type, format, visibility and buffer-size lists must match the
            // column arrays in length and order.
            params.setFieldTypes(
                FieldType.TEXT,
                FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE);
            // Quantity gets grouping and no decimals and prices get two decimals, so 1234.5 shows
            // as 1,235 and 1,234.50 with English separators.
            params.setDisplayFormats(
                "",
                "%,.0f", "%,.2f", "%,.2f", "%,.2f");
            params.setFieldVisibility(
                FieldVisibility.VISIBLE,
                FieldVisibility.VISIBLE,
                showPrices[0] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN,
                showPrices[1] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN,
                showPrices[2] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN);
            params.setCharBufSizes(100, 0, 0, 0, 0);

        }
        else {
            params = new IBSSectioningAdapter.OldParams(
                activity, cur, R.layout.list_item_wares,
                new String[] { "WareName", "UnitName", "Qty", "Price1", "Price2", "Price3" },
                new int[] { R.id.wareName, R.id.unitName, R.id.qty, R.id.price1, R.id.price2, R.id.price3 });

            params.setFieldTypes(
                FieldType.TEXT, FieldType.TEXT,
                FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE, FieldType.DOUBLE);
            params.setDisplayFormats(
                "", "",
                "%,.0f", "%,.2f", "%,.2f", "%,.2f");
            params.setFieldVisibility(
                FieldVisibility.VISIBLE, FieldVisibility.VISIBLE, FieldVisibility.VISIBLE,
                showPrices[0] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN,
                showPrices[1] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN,
                showPrices[2] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN);
            params.setCharBufSizes(100, 10, 0, 0, 0, 0);
        }

        // Rows are sectioned by these two cursor columns.
        params.catFieldName = "WareCatName";
        params.groupFieldName = "WareGrName";

        return params.createAdapter();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void
    onUpdateListAdapter(IBSCursorAdapter adapter) {
        // Changes only the visibility of the three price fields on an existing adapter, finding
        // them by view ID so it works in either orientation.
        IBSSectioningAdapter a = (IBSSectioningAdapter) adapter;
        a.fieldByViewID(R.id.price1).setVisibility(showPrices[0] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN);
        a.fieldByViewID(R.id.price2).setVisibility(showPrices[1] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN);
        a.fieldByViewID(R.id.price3).setVisibility(showPrices[2] ? FieldVisibility.VISIBLE : FieldVisibility.HIDDEN);
    }

    @Override
    public void
    onQueryStateChanged(boolean filterOn, int recCntTotal, int recCntFilter) {
        // With a filter on, both the filtered and the total counts are shown.
        if (filterOn)
            setStatusText(String.format(getString(R.string.s_wares_cnt2), recCntFilter, recCntTotal));
        else
            setStatusText(String.format(getString(R.string.s_wares_cnt1), recCntTotal));

        ////  Refine message when filter returns empty result
        if (filterOn && recCntTotal > 0 && recCntFilter == 0) {
            ((TextView) emptyFilter).setText(
                activity.parseHtmlStringWithImages(
                    String.format(
                        resources.getString(R.string.s_wares_empty_filter),
                        getSearchQuery())));
        }
    }

    @Override
    protected void
    onRestorePreferences(SharedPreferences sp) {
        // The first price list from the database is the default for any column whose saved pair no
        // longer matches a list.
        List<HashMap<String, Object>> pricelists = AppDB.getInstance().getRefPriceLists();
        String  pricelistNames[] = new String[3];

        long defPLAccNodeID = 0, defPriceListID = 0;
        String defPriceListName = "";
        // With no price lists in the database, the defaults stay 0, 0 and an empty name.
        if (pricelists.size() > 0) {
            HashMap<String, Object> info = pricelists.get(0);
            defPLAccNodeID = (Long) info.get("AccNodeID");
            defPriceListID = (Long) info.get("PriceListID");
            defPriceListName = (String) info.get("PriceListName");
        }

        // The first show-price key marks whether settings were saved before.
        if (sp.contains(PREFS_KEY_showPrice[0])) {
            for (int i = 0; i < showPrices.length; i++)
                showPrices[i] = sp.getBoolean(PREFS_KEY_showPrice[i], false);

            // Column 0 is forced visible; with three columns the loop runs only for i = 1, so
            // hiding column 2 also hides column 3. Saved {false,false,true} becomes
            // {true,false,false}.
            if (!showPrices[0]) showPrices[0] = true;
            for (int i = 1; i < showPrices.length - 1; i++) {
                if (!showPrices[i]) showPrices[i + 1] = false;
            }

            for (int i = 0; i < showPrices.length; i++) {
                priceLists[i][0] = sp.getLong(PREFS_KEY_PLAccNodeID[i], 0L);
                priceLists[i][1] = sp.getLong(PREFS_KEY_PriceListID[i], 0L);
            }

            // A column's name stays null when no database list has its saved pair, marking the
            // column as stale.
            for (int j, i = 0, cnt = pricelists.size(); i < cnt; i++) {
                HashMap<String, Object> map = pricelists.get(i);
                long PLAccNodeID = (Long) map.get("AccNodeID");
                long PriceListID = (Long) map.get("PriceListID");
                String PriceListName = (String) map.get("PriceListName");

                for (j = 0; j < priceLists.length; j++) {
                    if (priceLists[j][0] == PLAccNodeID && priceLists[j][1] == PriceListID)
                        pricelistNames[j] = PriceListName;
                }
            }

            // Stale columns are reset to the default list, with only column 0 left visible.
            // Because j rises, a reset or hidden column hides every later one: if column 2 is
            // stale, column 3 is hidden even when its list matches.
            for (int j = 0; j < priceLists.length; j++) {
                if (pricelistNames[j] == null) {
                    showPrices[j] = j == 0;
                    priceLists[j][0] = defPLAccNodeID;
                    priceLists[j][1] = defPriceListID;
                    pricelistNames[j] = defPriceListName;
                }
                else if (j > 0) {
                    if (!showPrices[j-1]) showPrices[j] = false;
                }
            }
        }
        else {
            // Without saved settings only column 0 is shown; if the database has no lists, the
            // pairs keep their current values and the names stay null.
            showPrices[0] = true;
            showPrices[1] = false;
            showPrices[2] = false;

            if (pricelists.size() > 0) {
                for (int i = 0; i < showPrices.length; i++) {
                    priceLists[i][0] = defPLAccNodeID;
                    priceLists[i][1] = defPriceListID;
                    pricelistNames[i] = defPriceListName;
                }
            }
        }

        // GONE removes hidden headers from the layout, so visible headers keep their places beside
        // the visible price fields.
        for (int i = 0; i < showPrices.length; i++) {
            if (showPrices[i]) {
                hdrPrice[i].setVisibility(View.VISIBLE);
                hdrPrice[i].setText(pricelistNames[i]);
            }
            else  {
                hdrPrice[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId())
        {
        case R.id.mni_options:
            // The dialog must be wired through setPrefsDlg before its first show so that closing
            // it reloads the settings.
            if (prefsDlg == null) setPrefsDlg(new WaresPreferencesDialogFragment());
            prefsDlg.show(activity.getSupportFragmentManager(), "prefsDlg");
            b = true;
            break;
        default:
            b = super.onOptionsItemSelected(item);
            break;
        }
        return b;
    }

    @Override
    public void
    onSaveInstanceState(Bundle state) {
        // Writes the same keys that onActivityCreated reads back.
        super.onSaveInstanceState(state);
        for (int i = 0; i < priceLists.length; i++) {
            state.putBoolean(PREFS_KEY_showPrice[i], showPrices[i]);
            state.putLong(PREFS_KEY_PLAccNodeID[i], priceLists[i][0]);
            state.putLong(PREFS_KEY_PriceListID[i], priceLists[i][1]);
        }
    }

    @Override
    public void
    requery() {
        // Settings are reloaded before super.requery so that the query arguments and column
        // visibility use the current preferences, read from the section that the dialog also uses.
        SharedPreferences sp = activity.getSharedPreferences(getPreferencesSectionName(),	Context.MODE_PRIVATE);
        onRestorePreferences(sp);
        super.requery();
    }
}
