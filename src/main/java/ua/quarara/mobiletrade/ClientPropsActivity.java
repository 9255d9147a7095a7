/*
 * Shows one partner's details and orders as two swipeable pages with matching action bar tabs.
 * onCreate reads PartnerID and PartnerUnitID from the intent extras, and MyPagerAdapter hands both
 * to each page it creates. Tab taps move the pager and page swipes select the tab, keeping the two
 * in step; without an action bar there are no tabs and no title.
 */
package ua.quarara.mobiletrade;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSFragmentPagerAdapter;
import ua.quarara.common.IBSViewPager;
import ua.quarara.mobiletrade.db.AppDB;

public class ClientPropsActivity extends IBSFragmentActivity {
    /**
     * Read from the intent extras in onCreate; Bundle.getInt gives 0 for a missing key.
     */
    private int partnerID;
    private int partnerUnitID;
    private IBSViewPager pager;
    private ActionBar.TabListener tabListener;
    private TextView viewRecCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(R.layout.activity_client_props,
                0, true,
                new ShowMode[]{ShowMode.VIEW});
        // Expects the launching intent to carry extras, since getExtras returns null when there
        // are none.
        Bundle args = getIntent().getExtras();
        partnerID = args.getInt("PartnerID");
        partnerUnitID = args.getInt("PartnerUnitID");
        viewRecCount = (TextView) findViewById(R.id.viewRecCount);

        pager = (IBSViewPager) findViewById(R.id.pager);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        if (actionBar != null) {
            // The title is the partner's name looked up by _id in refPartners, with the id passed
            // as a bound argument.
            actionBar.setTitle(AppDB.getInstance().getDBStrValue("select PartnerName from refPartners where _id = ?", new String[]{String.valueOf(partnerID)}));
            actionBar.setSubtitle(R.string.title_activity_client_props);
            tabListener = new ActionBar.TabListener() {
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // Tab positions equal page indexes, because the tabs are added in the same
                    // order as MyPagerAdapter.getItem builds pages.
                    pager.setCurrentItem(tab.getPosition());
                }

                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            };
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @SuppressLint("NewApi")
                public void onPageSelected(int position) {
                    if (actionBar != null) {
                        // Mirrors a swipe onto the tab bar; together with the tab listener this
                        // keeps tab and page selection in sync.
                        actionBar.setSelectedNavigationItem(position);
                    }
                }
            });
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.addTab(actionBar.newTab().setText(R.string.title_activity_client_props).setTabListener(tabListener));
            actionBar.addTab(actionBar.newTab().setText(R.string.title_activity_orders).setTabListener(tabListener));
        }
        App.EmpInfo loggedInUser = App.getLoggedInUser();
        if (loggedInUser != null) {
            ((TextView) findViewById(R.id.lblEmpName)).setText(loggedInUser.EmpName);
        }
    }

    @Override
    public void setStatusText(String line1) {
        // Shows the status line in this layout's viewRecCount label.
        this.viewRecCount.setText(line1);
    }

    @Override
    public void setStatusField(String fieldName, String value) {
        super.setStatusField(fieldName, value);
    }

    /**
     * Creates the two pages on demand, each with a fresh argument Bundle.
     */
    class MyPagerAdapter extends IBSFragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return 2;
        }

        public Fragment getItem(int index) {
            Fragment fr = null;
            Bundle args = new Bundle();
            args.putBoolean(IBS.ARGUMENT_VIEWPAGER_MODE, true);
            args.putSerializable(IBS.ARGUMENT_SHOW_MODE, getShowMode());
            // ARGUMENT_REC_ID carries the partner id as a long, which ClientPropsFragment reads
            // through getRecID to load the partner row.
            args.putLong(IBS.ARGUMENT_REC_ID, partnerID);
            args.putInt("PartnerID", partnerID);
            args.putInt("PartnerUnitID", partnerUnitID);
            // Index 0 is the properties page and 1 the orders page; any other index returns null.
            switch (index) {
                case 0:
                    fr = new ClientPropsFragment();
                    break;
                case 1:
                    fr = new OrdersFragment();
                    break;
            }
            if (fr != null) {
                fr.setArguments(args);
            }
            return fr;
        }
    }
}
