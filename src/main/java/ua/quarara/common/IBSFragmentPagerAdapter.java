/*
 * Tracks the fragments the pager currently holds in a position-keyed sparse array. instantiateItem
 * records whatever fragment the base class returns, fresh or restored, and destroyItem drops it
 * before the base class removes it, so getRegisteredFragment sees only live pages.
 */
package ua.quarara.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Remembers the fragment in place at each position, also one the pager restored rather than
 * made through getItem().
 */
public abstract class IBSFragmentPagerAdapter extends FragmentPagerAdapter {

	private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public IBSFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * Null when the page at this position has not been made yet.
	 */
	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}
}
