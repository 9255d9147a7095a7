/*
 * Shows one order for viewing, editing or creating. In VIEW mode the layout holds a fixed header
 * fragment. In EDIT and CREATE_NEW modes a pager holds the header page (position 0) and, once the
 * order has a record id, a wares page (position 1), kept in step with action bar tabs. Moving
 * forward off the header page needs a successful save through canLeaveHeaderPage, and the first
 * save of a new order goes through onOrderHeaderFirstSaved. Position changes come back through
 * notifyPositionChanged, which refreshes the wares list, the footer and the header totals.
 */
package ua.quarara.mobiletrade;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSDatePickerDialogFragment;
import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSFragmentPagerAdapter;
import ua.quarara.common.IBSViewPager;
import ua.quarara.common.MessageDialog;

public class OrderActivity extends IBSFragmentActivity implements
		OrderWaresEditFragment.OnOrderWaresClickListener {

	public static final int DIALOG_EXEC_DATE = 0;

	private OrderHeaderFragment orderHeaderFragment;
	private MyPagerAdapter pagerAdapter;
	private IBSViewPager pager;
	private TextView viewRecCount;
	private TextView viewTotalQty;
	private TextView viewTotalSum;
	private ActionBar.TabListener tabListener;
	/**
	 * Set when the user answers No in the save prompt, so the repeated finish call skips the
	 * prompt and closes.
	 */
	private boolean ignoreUnsavedChanges = false;
	/**
	 * Optional values from the launching intent; they stay null when absent, and only pages built
	 * in CREATE_NEW mode receive them.
	 */
	private Integer partnerID;
	private Integer partnerUnitID;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The edit and create layout must contain R.id.pager, because non-VIEW code below casts it
		// to IBSViewPager.
		initActivity(getShowMode() == ShowMode.VIEW ? R.layout.activity_single_order_view
				: R.layout.activity_single_order_edit, 0, true,
				new ShowMode[] { ShowMode.VIEW, ShowMode.EDIT,
						ShowMode.CREATE_NEW });

		ShowMode showMode = getShowMode();
		TextView tv = (TextView) findViewById(R.id.lblEmpName);
		tv.setText(App.getLoggedInUser().EmpName);

		viewRecCount = (TextView) findViewById(R.id.viewRecCount);
		viewTotalQty = (TextView) findViewById(R.id.viewTotalQty);
		viewTotalSum = (TextView) findViewById(R.id.viewTotalSum);

		Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey("PartnerID"))
			partnerID = args.getInt("PartnerID");
		if (args != null && args.containsKey("PartnerUnitID"))
			partnerUnitID = args.getInt("PartnerUnitID");

		// In VIEW mode pager and pagerAdapter stay null, so the code that touches them runs only
		// in the other two modes.
		if (showMode != ShowMode.VIEW) {
			pager = (IBSViewPager) findViewById(R.id.pager);

			pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(pagerAdapter);

			if (actionBar != null) {
				tabListener = new ActionBar.TabListener() {

					@Override
					public void onTabUnselected(ActionBar.Tab tab,
							FragmentTransaction ft) {
					}

					@Override
					public void onTabSelected(ActionBar.Tab tab,
							FragmentTransaction ft) {
						// A move from the header page to another tab is refused when the header
						// cannot be left. The selection is put back to tab 0 in a posted runnable,
						// so it runs after the current tab change has finished rather than inside
						// it.
						if (pager.getCurrentItem() == 0
								&& tab.getPosition() != 0
								&& !canLeaveHeaderPage()) {
							new Handler().post(new Runnable() {

								@Override
								public void run() {
									actionBar.setSelectedNavigationItem(0);
								}
							});
						} else
							pager.setCurrentItem(tab.getPosition());
					}

					@Override
					public void onTabReselected(ActionBar.Tab tab,
							FragmentTransaction ft) {
					}
				};
				// A new order has no record id yet, so it gets its tabs later in
				// onOrderHeaderFirstSaved.
				if (getRecID() != null)
					addTabs();
				if (showMode == ShowMode.CREATE_NEW)
					actionBar.setTitle(R.string.title_activity_order_new);
			}

			// Keeps the selected tab matching the page when the user swipes.
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					if (actionBar != null)
						actionBar.setSelectedNavigationItem(position);
				}

				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			pager.setOnCanScrollHorizontallyListener(new IBSViewPager.OnCanScrollHorizontallyListener() {

				@Override
				public boolean canScrollHorizontally(IBSViewPager pager,
						int direction) {
					// Example: on page 0 a swipe toward page 1 (direction > 0) is allowed only if
					// canLeaveHeaderPage passes, while backward swipes and swipes on other pages
					// are always allowed.
					return pager.getCurrentItem() != 0 || direction <= 0
							|| canLeaveHeaderPage();
				}
			});
		}
	}

	private void addTabs() {
		if (actionBar != null) {
			// Tab indexes 0 and 1 match pager positions 0 and 1, which the tab listener relies on
			// when it calls setCurrentItem with the tab position.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.addTab(actionBar.newTab()
					.setText("Параметры заказа")
					.setTabListener(tabListener));
			actionBar.addTab(actionBar.newTab()
					.setText("Товары")
					.setTabListener(tabListener));
		}
	}

	@Override
	public void setStatusText(String text) {
		// The record count view doubles as the status line.
		viewRecCount.setText(text);
	}

	public void setDisplayPosCount(int cnt) {
		setStatusText(String.format(resources.getString(R.string.s_pos_cnt1),
				cnt));
	}

	public void setDisplayTotalQty(double qty) {
		viewTotalQty.setText(String.format(
				resources.getString(R.string.s_qty), qty));
	}

	public void setDisplayTotalSum(double sum) {
		viewTotalSum.setText(String.format(resources.getString(R.string.s_sum),
				sum));
	}

	@Override
	protected void setFocusToDefaultView() {
		if (getShowMode() == ShowMode.VIEW) {
			getHeaderFragment().setFocusToDefaultView();
		} else {
			super.setFocusToDefaultView();
		}
	}

	/**
	 * Caches the fragment lazily. In pager mode the registered fragment at position 0 may still be
	 * null, and a null result is not cached, so later calls look it up again.
	 */
	private OrderHeaderFragment getHeaderFragment() {
		if (orderHeaderFragment == null) {
			if (getShowMode() == ShowMode.VIEW)
				orderHeaderFragment = (OrderHeaderFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_order_header);
			else
				orderHeaderFragment = (OrderHeaderFragment) pagerAdapter
						.getRegisteredFragment(0);
		}
		return orderHeaderFragment;
	}

	@Override
	public void onBackPressed() {
		// In edit and create modes Back first steps the pager back one page, and the activity
		// closes only from the header page.
		if ((getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT)
				&& pager.getCurrentItem() != 0)
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		else
			super.onBackPressed();
	}

	@Override
	public void finish() {
		// Предлагаем сохранить несохранённые изменения
		if ((getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT)
				&& getHeaderFragment().hasUnsavedChanges() && !ignoreUnsavedChanges)
			IBS.showMessageDialog(
					this,
					MessageDialog.DIALOG_TYPE.QUESTION,
					resources.getString(R.string.app_name),
					"Документ был изменён. Сохранить изменения?",
					MessageDialog.BUTTONS.YES_NO_CANCEL,
					new MessageDialog.OnButtonClickListener() {

						@Override
						public void onClick(MessageDialog fragment,
								int whichButton, Object data) {
							// Acts on the activity that the dialog is attached to when the button
							// is clicked.
							OrderActivity orderActivity = (OrderActivity) fragment.getActivity();
							switch (whichButton) {
							case AlertDialog.BUTTON_POSITIVE:
								if (orderActivity.getHeaderFragment().tryToSave())
									orderActivity.finish();
								break;
							case AlertDialog.BUTTON_NEGATIVE:
								orderActivity.ignoreUnsavedChanges = true;
								orderActivity.finish();
								break;
							}
						}
					});
		else
			super.finish();
	}

	/**
	 * Returns true off the header page, before the pager has children, or in VIEW mode. A new
	 * order without a record id cannot be left this way. In any other case leaving depends on the
	 * header saving successfully.
	 */
	boolean canLeaveHeaderPage() {
		if (pager.getCurrentItem() == 0 && pager.getChildCount() != 0
				&& (getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT)) {
			if (getShowMode() == ShowMode.CREATE_NEW && getRecID() == null)
				return false;
			else
				return getHeaderFragment().tryToSave();
		} else
			return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * setRecID must come before notifyDataSetChanged, so that getCount already returns 2 and the
	 * wares page appears.
	 */
	public void onOrderHeaderFirstSaved(long newOrderID) {
		addTabs();

		setRecID(newOrderID);
		pagerAdapter.notifyDataSetChanged();

		// Передаем на другую страницу идентификатор заказа
		OrderWaresEditFragment orderWaresEditFragment = (OrderWaresEditFragment) pagerAdapter
				.getRegisteredFragment(1);
		// If the wares page was already created, it was built without a record id and gets it here
		// before it requeries.
		if (orderWaresEditFragment != null) {
			orderWaresEditFragment.setRecID(newOrderID);
			orderWaresEditFragment.requery();
		}

		pager.setCurrentItem(1, true);
	}

	/**
	 * totals holds the position count, total quantity and total sum in that order. For example {3,
	 * 12.5, 480.0} shows 3 positions.
	 */
	public void notifyPositionChanged(double[] totals) {
		OrderWaresEditFragment orderWaresEditFragment = (OrderWaresEditFragment) pagerAdapter
				.getRegisteredFragment(1);
		if (orderWaresEditFragment != null)
			orderWaresEditFragment.requery();
		else
			IBS.logDebugMessage(getClass().getSimpleName()
					+ ".notifyPositionChanged: orderWaresEditFragment == null!");
		setDisplayPosCount((int) totals[0]);
		setDisplayTotalQty(totals[1]);
		setDisplayTotalSum(totals[2]);
		if (getHeaderFragment() != null)
			getHeaderFragment().updateTotals(totals);
	}

	public void showExecDatePickerDialog() {
		ExecDatePickerFragment f = new ExecDatePickerFragment();
		f.show(getSupportFragmentManager(), "execDatePicker");
	}

	public static class ExecDatePickerFragment extends
			IBSDatePickerDialogFragment {

		@Override
		public Calendar getInitialDate() {
			Calendar cal = Calendar.getInstance();
			OrderHeaderFragment f = ((OrderActivity) getActivity())
					.getHeaderFragment();
			// If the header is not available, the picker opens on the current date and time.
			if (f != null)
				cal.setTimeInMillis(f.getFieldAsLong("ExecDate"));
			return cal;
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			OrderActivity activity = (OrderActivity) getActivity();
			Calendar cal = Calendar.getInstance();
			// clear() zeroes the time fields, so ExecDate is stored as midnight of the picked day
			// in the default time zone.
			cal.clear();
			cal.set(year, monthOfYear, dayOfMonth);
			activity.getHeaderFragment().setFieldAsLong("ExecDate",
					cal.getTimeInMillis(), true);
		}

	}

	class MyPagerAdapter extends IBSFragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			IBSFragment fragment = null;
			Bundle args = new Bundle();
			args.putBoolean(IBS.ARGUMENT_VIEWPAGER_MODE, true);
			args.putSerializable(IBS.ARGUMENT_SHOW_MODE, getShowMode());
			if (getShowMode() == ShowMode.EDIT)
				args.putLong(IBS.ARGUMENT_REC_ID, getRecID());
			if (getShowMode() == ShowMode.CREATE_NEW) {
				if (partnerID != null)
					args.putInt("PartnerID", partnerID);
				if (partnerUnitID != null)
					args.putInt("PartnerUnitID", partnerUnitID);
			}
			// Positions other than 0 and 1 return null; getCount keeps the pager within that
			// range.
			switch (position) {
			case 0:
				fragment = OrderHeaderFragment.newInstance(args);
				break;
			case 1:
				fragment = OrderWaresEditFragment.newInstance(args);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Only the header page exists until the order has a record id.
			return getRecID() != null ? 2 : 1;
		}
	}

	@Override
	public void onOrderWaresClick(long orderID, long wareID, Long orderWareID,
			int position) {
		// The edit dialog receives only the order and ware ids; orderWareID and position are not
		// passed to it.
		OrderPosEditDialog editDlg = new OrderPosEditDialog();
		Bundle args = new Bundle();
		args.putLong(OrderPosEditDialog.ARGUMENT_MASTER_ID, orderID);
		args.putLong(OrderPosEditDialog.ARGUMENT_WARE_ID, wareID);
		editDlg.setArguments(args);
		editDlg.show(getSupportFragmentManager(), "editOrderPosDlg");

	}

}
