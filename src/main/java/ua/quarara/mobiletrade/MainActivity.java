/*
 * Runs the app's start screen: a grid of seven menu entries, a status bar showing the logged-in
 * employee and the current and order dates, and a fill-in of default settings on start. Menu data
 * are MainMenuItem maps bound by MenuAdapter, which dims the login-dependent entries while nobody
 * is logged in. Entries that need a user go through checkLoggedIn, which either runs a
 * CompletionHandler at once or opens a LoginDialogFragment. That dialog's close listener stores
 * the user, refreshes the bar and menu, and only then runs the handler. onResume opens one
 * automatic login prompt per activity instance, tracked in fLogInCalled and kept across saved
 * state; a successful employee sync can prompt again.
 */
package ua.quarara.mobiletrade;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSApplication;
import ua.quarara.common.IBSDatePickerDialogFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.mobiletrade.db.AppDB;

/**
 * Also receives sync results through onSyncCompleted, so that finishing an employee sync can bring
 * up the login prompt.
 */
public class MainActivity extends IBSFragmentActivity implements SyncDialogFragment.OnSyncCompletedListener {
    /**
     * Map keys shared by every MainMenuItem and the adapter's from array; the label value is a
     * String and the image value is a drawable resource id boxed as Integer, which setViewValue
     * casts back.
     */
    private static final String MENU_ITEM_ATTR_LABEL = "label";
    private static final String MENU_ITEM_ATTR_IMAGE = "image";

    enum MainMenuItemType {MAIN_MENU_WARES, MAIN_MENU_CLIENTS, MAIN_MENU_ORDERS, MAIN_MENU_PAYMENTS,
        MAIN_MENU_VISITS, MAIN_MENU_SYNC, MAIN_MENU_SETTINGS}

    /**
     * Each entry is itself the map that SimpleAdapter reads by key, while its type and flags live
     * in fields outside the map so they are never bound to views. The label text is resolved from
     * resources once, when the entry is constructed.
     */
    static class MainMenuItem extends HashMap<String, Object> {
        private final MainMenuItemType fItemType;
        private boolean fIsEnabled;
        private boolean fIsGrayedOut;

        MainMenuItem(MainMenuItemType itemType, int itemTextResId, int itemIconResId, boolean isEnabled, boolean isGrayedOut) {
            fItemType = itemType;
            put(MENU_ITEM_ATTR_LABEL, IBSApplication.getGlobalResources().getString(itemTextResId));
            put(MENU_ITEM_ATTR_IMAGE, itemIconResId);
            fIsEnabled = isEnabled;
            fIsGrayedOut = isGrayedOut;
        }

        public MainMenuItemType getItemType() {
            return fItemType;
        }

        public void setIsEnabled(boolean value) {
            fIsEnabled = value;
        }

        public boolean isEnabled() {
            return fIsEnabled;
        }

        public void setIsGrayedOut(boolean value) {
            fIsGrayedOut = value;
        }

        public boolean isGrayedOut() {
            return fIsGrayedOut;
        }
    }

    /**
     * Field initializers run for each activity instance, so every MainActivity has its own
     * entries. All seven start enabled; the first five start grayed out and are toggled by
     * updateMenuState, while sync and settings are never grayed in this class.
     */
    MainMenuItem MENU_ITEM_Wares = new MainMenuItem(MainMenuItemType.MAIN_MENU_WARES, R.string.menu_item_wares,  R.drawable.ic_main_menu_wares, true, true);
    MainMenuItem MENU_ITEM_Clients = new MainMenuItem(MainMenuItemType.MAIN_MENU_CLIENTS, R.string.menu_item_clients, R.drawable.ic_main_menu_clients, true, true);
    MainMenuItem MENU_ITEM_Orders = new MainMenuItem(MainMenuItemType.MAIN_MENU_ORDERS, R.string.menu_item_orders, R.drawable.ic_main_menu_orders, true, true);
    MainMenuItem MENU_ITEM_CashPays = new MainMenuItem(MainMenuItemType.MAIN_MENU_PAYMENTS, R.string.menu_item_cash_payments, R.drawable.ic_main_menu_moneybag, true, true);
    MainMenuItem MENU_ITEM_Visits = new MainMenuItem(MainMenuItemType.MAIN_MENU_VISITS, R.string.menu_item_visits, R.drawable.ic_main_menu_schedule, true, true);
    MainMenuItem MENU_ITEM_Sync = new MainMenuItem(MainMenuItemType.MAIN_MENU_SYNC, R.string.menu_item_sync, R.drawable.ic_main_menu_sync, true, false);
    MainMenuItem MENU_ITEM_Settings = new MainMenuItem(MainMenuItemType.MAIN_MENU_SETTINGS, R.string.menu_item_settings, R.drawable.ic_main_menu_settings, true, false);

    /**
     * Acts as its own ViewBinder so that each row can be styled according to its entry's flags
     * rather than only filled with values.
     */
    class MenuAdapter extends SimpleAdapter implements SimpleAdapter.ViewBinder {
        /**
         * Position of the row being bound. getView sets it before super.getView, which binds that
         * row's views through setViewValue in the same call, so the binder knows which entry it is
         * styling.
         */
        private int currentBindPos;

        public MenuAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                           int[] to) {
            super(context, data, resource, from, to);
            setViewBinder(this);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, so an entry whose
            // flag is off cannot be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            MainMenuItem dataItem = (MainMenuItem)getItem(position);
            return dataItem.isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            currentBindPos = position;
            View view = super.getView(position, convertView, parent);
            view.setTag(position);
            return view;
        }

        /**
         * Called once for each from key of a row. An ImageView gets the Integer resource id and is
         * drawn at alpha 64 of 255, about a quarter opacity, when grayed; a TextView gets gray
         * instead of black text. Returning true tells SimpleAdapter the view is bound; any other
         * view type returns false and falls back to the default binding.
         */
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            boolean couldToBind = false;

            MainMenuItem dataItem = (MainMenuItem)getItem(currentBindPos);
            boolean itemIsGrayedOut = dataItem.isGrayedOut();

            if (view instanceof ImageView) {
                Drawable image = getResources().getDrawable((Integer)data);
                image.setAlpha(itemIsGrayedOut ? 64 : 255);
                ((ImageView)view).setImageDrawable(image);
                couldToBind = true;
            } else if (view instanceof TextView) {
                setViewText((TextView)view, textRepresentation);
                ((TextView)view).setTextColor(getResources().getColor(
                        itemIsGrayedOut ? R.color.gray : R.color.black));
                couldToBind = true;
            }

            return couldToBind;
        }
    }

    /**
     * Work to run once a user is known to be logged in, either at once or after a successful login
     * dialog.
     */
    static interface CompletionHandler {
        void onCompleted();
    }

    /**
     * On success it saves the employee from the dialog, redraws the status bar and menu, and then
     * runs the handler; on failure the handler is dropped.
     */
    class OnLoginDialogClosedListener implements LoginDialogFragment.OnDialogClosedListener {
        private final CompletionHandler handler;

        OnLoginDialogClosedListener(CompletionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onDialogClosed(LoginDialogFragment dialog, boolean success) {
            if (success) {
                App.setLoggedInUser(dialog.getEmpInfo());
                updateStatusBar();
                updateMenuState();
                if (handler != null) {
                    handler.onCompleted();
                }
            }
            // Cleared whether or not the login succeeded, so that the next checkLoggedIn can open
            // and register a fresh dialog.
            loginDialog = null;
        }
    }

    private AppDB db;
    private GridView mainMenu;
    private Button btnEmpName;
    private TextView ctlCurDate;
    private Button btnOrderDate;
    /**
     * While true, taps on menu entries are ignored.
     */
    private boolean fControlsDisabled;
    /**
     * Whether the automatic login prompt has already been shown for this activity; it is saved and
     * restored with instance state.
     */
    private boolean fLogInCalled;
    /**
     * The login dialog currently registered through setLoginDialog, or null when none is open.
     */
    private LoginDialogFragment loginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initActivity(R.layout.activity_main, R.menu.menu_main_activity, true, null);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The start screen has no parent screen, so the up arrow in the action bar is turned
            // off.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        db = AppDB.getInstance();

        // The list order is the display order, and the click handler looks entries up in this same
        // list by position; the capacity 7 matches the seven entries.
        final ArrayList<Map<String, Object>> menuData = new ArrayList<Map<String, Object>>(7);
        menuData.add(MENU_ITEM_Wares);
        menuData.add(MENU_ITEM_Clients);
        menuData.add(MENU_ITEM_Orders);
        menuData.add(MENU_ITEM_CashPays);
        menuData.add(MENU_ITEM_Visits);
        menuData.add(MENU_ITEM_Sync);
        menuData.add(MENU_ITEM_Settings);
        // The from and to arrays pair up by index: the label goes to itemText and the image goes
        // to itemImage.
        final String[] from = new String[] {MENU_ITEM_ATTR_LABEL, MENU_ITEM_ATTR_IMAGE};
        final SimpleAdapter menuAdapter = new MenuAdapter(this, menuData, 
                R.layout.list_item_main_menu, from, 
                new int[] {R.id.itemText, R.id.itemImage});
        
        mainMenu = (GridView)findViewById(R.id.gridMenu);
        btnEmpName = (Button)findViewById(R.id.btnEmpName);
        ctlCurDate = (TextView)findViewById(R.id.ctlCurDate);
        btnOrderDate = (Button)findViewById(R.id.btnOrderDate);

        mainMenu.setAdapter(menuAdapter);

        mainMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (fControlsDisabled) return;

                // Dispatches on the entry's type, not its position, so reordering menuData does
                // not change which screen a tap opens.
                switch (((MainMenuItem)menuData.get(position)).getItemType()) {
                case MAIN_MENU_WARES:
                    // Warning type 1 shows the full message asking to log in and sync first when
                    // no employees are stored yet.
                    checkLoggedIn(new CompletionHandler() {
                        @Override
                        public void onCompleted() {
                            startActivity(WaresActivity.class, ShowMode.VIEW);
                        }
                    }, 1);
                    break;
                case MAIN_MENU_CLIENTS:
                    checkLoggedIn(new CompletionHandler() {
                        @Override
                        public void onCompleted() {
                            startActivity(ClientsActivity.class, ShowMode.VIEW);
                        }
                    }, 1);
                    break;
                case MAIN_MENU_ORDERS:
                    checkLoggedIn(new CompletionHandler() {
                        @Override
                        public void onCompleted() {
                            startActivity(OrdersActivity.class, ShowMode.VIEW);
                        }
                    }, 1);
                    break;
                case MAIN_MENU_PAYMENTS:
                    checkLoggedIn(new CompletionHandler() {
                        @Override
                        public void onCompleted() {
                            startActivity(CashPaymentsActivity.class, ShowMode.VIEW);
                        }
                    }, 1);
                    break;
                case MAIN_MENU_VISITS:
                    checkLoggedIn(new CompletionHandler() {
                        @Override
                        public void onCompleted() {
                            startActivity(ClientVisitsActivity.class, ShowMode.VIEW);
                        }
                    }, 1);
                    break;
                    
                case MAIN_MENU_SYNC:
                    // Sync and settings skip the login check, so a device with no employee list
                    // can still fetch data and be configured.
                    SyncManager.manualSync(MainActivity.this);
                    break;

                case MAIN_MENU_SETTINGS:
                    startActivity(SettingsActivity.class, null);
                    break;
                }
            }
        });
        
        btnEmpName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null handler: the tap only logs in, and warning type 2 shows the shorter
                // sync-first message when there are no employees.
                checkLoggedIn(null, 2);
            }
        });
        
        btnOrderDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment reaches back to this activity through getActivity in onDateSet, so
                // it must be shown from MainActivity.
                final ExecDatePickerFragment f = new ExecDatePickerFragment();
                f.show(getSupportFragmentManager(), "execDatePicker");
            }
        });
    }
    
    /**
     * Opens another screen of this app, passing the show mode as an intent extra.
     */
    void startActivity(Class<?> cls, ShowMode showMode) {
        Intent intent = new Intent(this, cls);
        // A null mode leaves out the show-mode extra entirely.
        if (showMode != null) {
            intent.putExtra(IBS.ARGUMENT_SHOW_MODE, showMode);
        }
        startActivity(intent);
    }

    /**
     * Declared public and static so the fragment manager can recreate it without an enclosing
     * activity instance.
     */
    public static class ExecDatePickerFragment extends IBSDatePickerDialogFragment {
        public Calendar getInitialDate() {
            final Calendar cal = Calendar.getInstance() ;
            // The picker opens at the currently stored order execution date, given in
            // milliseconds.
            cal.setTimeInMillis(App.getOrderExecDate());
            return cal;
        }
        
        @SuppressWarnings("deprecation")
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The time fields are zeroed first; set(year, month, day) then changes only the date,
            // so the zeroed time is kept. For example, if today is the 10th and the 12th is
            // picked, the difference is 172,800,000 ms, which gives the stored value 2.
            final Calendar newVal = Calendar.getInstance();
            newVal.set(Calendar.MILLISECOND, 0);
            newVal.set(Calendar.SECOND, 0);
            newVal.set(Calendar.MINUTE ,0);
            newVal.set(Calendar.HOUR, 0);
            newVal.set(year, monthOfYear, dayOfMonth);            

            // Today is given the same zeroed time, so the subtraction spans whole days.
            final Calendar curDate = Calendar.getInstance() ;
            curDate.setTimeInMillis(System.currentTimeMillis());
            curDate.set(Calendar.MILLISECOND, 0);
            curDate.set(Calendar.SECOND, 0);
            curDate.set(Calendar.MINUTE ,0);
            curDate.set(Calendar.HOUR, 0);
            
            // The delay is stored as the number of days between today and the chosen date
            final SharedPreferences prefs = IBSApplication.getDefaultSharedPreferences();
            final SharedPreferences.Editor editor = prefs.edit();
            // One day is 24*60*60*1000 = 86,400,000 ms. The difference is rounded to whole days,
            // because a clock change in between makes it an hour more or less; a past date gives a
            // negative value.
            editor.putString("OrderExecuteDelay", String.valueOf(Math.round((newVal.getTimeInMillis() - curDate.getTimeInMillis()) / (24 * 60 * 60 * 1000.0))));
            // commit writes synchronously, so the status bar redrawn on the next line reads the
            // new value.
            editor.commit();
            
            ((MainActivity)getActivity()).updateStatusBar();
        };
    };

    /**
     * Fills in missing settings with defaults only on a fresh start, not when isRestart reports a
     * restart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!isRestart()) {
	        final SharedPreferences prefs = IBSApplication.getDefaultSharedPreferences();
	        boolean wasChanged = false;
	        {
	            String syncDatabase = prefs.getString("SyncDatabase", null);
	            String syncServerLogin = prefs.getString("SyncServerLogin", null);
	            String syncServerPassword = prefs.getString("SyncServerPassword", null);
	            // The editor is opened only when at least one of the three sync settings is
	            // missing or empty.
	            if (syncDatabase == null || syncDatabase.length() == 0 ||
	            		syncServerLogin == null || syncServerLogin.length() == 0 ||
	            		syncServerPassword == null || syncServerPassword.length() == 0) {
	                final SharedPreferences.Editor editor = prefs.edit();
	            	if (syncDatabase == null || syncDatabase.length() == 0) {
	                    editor.putString("SyncDatabase", "MTCData");
	                    wasChanged = true;
	            	}
	            	if (syncServerLogin == null || syncServerLogin.length() == 0) {
	            		syncServerLogin = "MTCUser";
	                    editor.putString("SyncServerLogin", syncServerLogin);
	                    wasChanged = true;
	            	}
	            	if (syncServerPassword == null || syncServerPassword.length() == 0) {
		            	// A default password is written only when the login equals the default
		            	// login, ignoring case. With a custom login, an empty password stays empty
		            	// and is not counted as a change.
		            	if (syncServerLogin.equalsIgnoreCase("MTCUser")) {
		                    editor.putString("SyncServerPassword", "YOUR_SYNC_SERVER_PASSWORD");
		                    wasChanged = true;
		            	}
	            	}
	            	if (wasChanged) {
	            		editor.commit();
	            	}
	            }
            }

            {
            	// An empty order delay defaults to one day after today.
            	String execDelay = prefs.getString("OrderExecuteDelay", null);
            	if (execDelay == null || execDelay.length() == 0) {
	                final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("OrderExecuteDelay", "1");
                    editor.commit();
                    wasChanged = true;
            	}
            }

            {
		        String errorReportEmail = prefs.getString("ErrorReportsEmailAddress", null);
		        if (errorReportEmail == null || errorReportEmail.length() == 0) {
		            final SharedPreferences.Editor editor = prefs.edit();
			        editor.putString("ErrorReportsEmailAddress", "support@company.example");
		            editor.commit();
                    wasChanged = true;
		        }
	        }
	        
            // The flag is set on the very first start, so the notice below is never shown then,
            // even though defaults were just written.
            final boolean firstLaunch = !prefs.getBoolean("$NOT_FIRST_LAUNCH$", false);
            if (firstLaunch) {
	            final SharedPreferences.Editor editor = prefs.edit();
	        	editor.putBoolean("$NOT_FIRST_LAUNCH$", true);
		        editor.commit();
            }

            // Shown only on a later start where some setting had gone missing and was reset,
            // prompting the user to check the settings.
            if (!firstLaunch & wasChanged) {
            	IBS.showMessage(this, "Некоторые параметры приложения были не заданы. Их значения установлены по умолчанию. Проверьте настройки приложения.");
            }
        } else {
        	IBS.logDebugMessage(getClass().getSimpleName() + ": onRestart");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Greys the menu before the login prompt opens, so the entries already match the login
        // state.
        updateMenuState();

        // The flag makes the automatic prompt open only once, even though onResume runs each time
        // the screen returns.
        if (!fLogInCalled) {
            fLogInCalled = true;
            checkLoggedIn(null, 0);
        }
        
        updateStatusBar();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Global cleanup runs only when the activity is really finishing, not when it is destroyed
        // to be recreated.
        if (isFinishing()) {
            App.finalizeGlobals();
        }
    }

    /**
     * Only the five login-dependent entries change. notifyDataSetChanged makes the grid rebind its
     * rows, so setViewValue applies the new alpha and text colour.
     */
    void updateMenuState() {
        final boolean isLoggedIn = App.isLoggedIn();
        MENU_ITEM_Wares.setIsGrayedOut(!isLoggedIn);
        MENU_ITEM_Clients.setIsGrayedOut(!isLoggedIn);
        MENU_ITEM_Orders.setIsGrayedOut(!isLoggedIn);
        MENU_ITEM_CashPays.setIsGrayedOut(!isLoggedIn);
        MENU_ITEM_Visits.setIsGrayedOut(!isLoggedIn);
        ((BaseAdapter)mainMenu.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Only one login dialog is registered at a time. While one is held, passing any other dialog
     * throws a RuntimeException, and the new handler is attached only when no dialog was held.
     */
    public LoginDialogFragment setLoginDialog(LoginDialogFragment dlg, CompletionHandler handler) {
        if (loginDialog != null) {
            if (loginDialog != dlg) {
                throw new RuntimeException(
                    getClass().getSimpleName() +
                    ".setLoginDialog: parameter dlg does not equals to already displaying login dialog."
                );
            }
            dlg = loginDialog;
        } else {
            dlg.setOnDialogClosedListener(new OnLoginDialogClosedListener(handler));
            loginDialog = dlg;
        }

        return dlg;
    }
    
    protected boolean checkLoggedIn(final CompletionHandler handler, int showEmptyEmpsWarningType) {
        boolean result = true;

        if (App.isLoggedIn()) {
            if (handler != null) handler.onCompleted();
            result = true;
        } else {
            // With no employees stored a login is impossible, so the method returns false. Type 0
            // stays silent, while types 1 and 2 show different sync-first messages.
            if (db.getTableRecCount("refEmps") == 0) {
                result = false;
                switch (showEmptyEmpsWarningType) {
                case 1:
                    IBS.showMessage(this, 
                            "Для работы с приложением необходимо выполнить вход в систему.\n\nДля этого сначала произведите синхронизацию для получения списка сотрудников.");
                    break;
                case 2:
                    IBS.showMessage(this, "Сначала необходимо произвести синхронизацию для получения списка сотрудников.");
                    break;
                }
            } else {
                // The dialog is registered before it is shown, so its close listener is in place
                // when the user answers.
                setLoginDialog(new LoginDialogFragment(), handler).show(
                    getSupportFragmentManager(), ""
                );
            }
        }
        // Also true when a login dialog was just opened and the user is not yet logged in; in that
        // case the handler runs later, from the dialog's close listener.
        return result;
    }

    private void updateStatusBar() {
        final App.EmpInfo loggedInUser = App.getLoggedInUser();
        if (loggedInUser != null) {
            btnEmpName.setText(loggedInUser.EmpName);
        } else {
            btnEmpName.setText(R.string.s_no_logged_user);
        }
        
        // Some layouts have no separate current-date view. Then both dates go into one string on
        // the order-date button, and both values are passed to the format string as milliseconds.
        if (ctlCurDate != null) {
            ctlCurDate.setText(String.format(resources.getString(R.string.s_cur_date), 
                    System.currentTimeMillis()));
            btnOrderDate.setText(String.format(resources.getString(R.string.s_order_date), 
                    App.getOrderExecDate()));
        } else {
            btnOrderDate.setText(String.format(resources.getString(R.string.s_cur_and_order_date), 
                    System.currentTimeMillis(), App.getOrderExecDate()));
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Shows the device identifier in a message box; the entries handled here return true,
            // and other ids go to the base class.
            case R.id.mni_show_device_id:
                IBS.showMessage(this, App.getDeviceID());
                break;
            case R.id.mni_show_service_opers_activity:
                startActivity(new Intent(getBaseContext(), ServiceOpersActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	// Saving the flag keeps a recreated activity from opening the login prompt a second time.
    	outState.putBoolean(STATE_fLogInCalled, fLogInCalled);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    	fLogInCalled = savedInstanceState.getBoolean(STATE_fLogInCalled);
    }
    
    private final String STATE_fLogInCalled = "fLogInCalled";

    @Override
	public void onSyncCompleted(App.SyncMode syncMode, boolean success) {
		// Only a successful employee sync reacts here: if nobody is logged in yet, the login
		// dialog opens without a warning, since employees are now stored.
		if (success && syncMode == App.SyncMode.SYNC_EMPS) {
			if (!App.isLoggedIn()) {
				checkLoggedIn(null, 0);
			}
		}
	}

}
