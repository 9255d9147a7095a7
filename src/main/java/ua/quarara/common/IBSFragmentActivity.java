/*
 * Base activity for entity screens. It works out a show mode and an optional record id from the
 * launch intent, either from a data URI whose scheme is derived from the class name or from intent
 * extras. initActivity checks that mode against the caller's allowed list and then sets up the
 * layout, menu, action bar and optional search field. Visible fragments register here, and one
 * fragment that has a list is chosen to receive search queries and focus; its data state decides
 * whether the search view is shown. Preferences are saved on every pause and restored on a fresh
 * start, and fragment data is carried across configuration changes, keyed by fragment tag.
 */
package ua.quarara.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * IBSFragmentActivity is an extension of the class {@link FragmentActivity}
 * and its subclasses are normally supposed to encapsulate so-called "data entity
 * activities".
 * 
 * "Data entity activity" (or "entity activity") is an activity responsible
 * for creating, editing, removing, viewing, selecting or otherwise operating
 * of particular record(s) a database table.
 * 
 * Each IBSFragmentActivity maintains a {@link ShowMode} property which is 
 * retrieved using activity arguments (when activity created as opposed to
 * recreated in case of configuration change) and determines the purpose of
 * the activity.
 */
public class IBSFragmentActivity extends FragmentActivity implements RetainableFragmentOwner {

	/**
	 * Represents activity's show mode: what state is its UI controls in?
	 * Also used to perform an additional check: each entity activity
	 * declares its set of acceptable showModes, which is used in
	 * {@link #initActivity(int, int, boolean, ShowMode[])} to ensure
	 * the specific show mode which was sent as an argument (intent) is supported.
	 * 
	 * @see {@link IBSFragmentActivity}
	 * @see {@link IBSFragment}
	 */
	public static enum ShowMode {
		VIEW, EDIT, CREATE_NEW, SELECT }

	/**
	 * Reference to particular {@link IBSFragment}. If contains a value, the 
	 * value is not {@code null}. 
	 * @see {@link #registerListFragment(IBSFragment)}
	 * @see {@link #fragmentDataChanged(IBSFragment)}
	 * */
	private IBSFragment listFragment;
	/**
	 * Kept in registration order; when the list fragment is lost, this order decides which
	 * remaining list-capable fragment takes over.
	 */
	private final ArrayList<IBSFragment> visibleFragments = new ArrayList<IBSFragment>();
	/** Restored from saved instance state. */
	private ShowMode savedShowMode;
	/**
	 * Stays null until parseArgs runs, and stays null after it if the intent carries no show mode.
	 */
	private ShowMode showMode;	
	private Long recID;
	/**
	 * Consumed once by getRecID, then cleared so later calls return recID.
	 */
	private Long savedRecID;
	protected ImageButton actionBarSearchClearButton;
	protected EditText actionBarSearchEdit;
	private boolean fSearchViewInActionBar;
	private boolean fIsRestart;
	/**
	 * Starts true so text set while preferences are restored in the first onStart is not passed to
	 * onSearchQueryChanged; onStart unlocks it right after restoring.
	 */
	private boolean fLockSearchEditEvents = true;
	private boolean fIsResumed;
	/**
	 * Zero means initActivity was given no menu, so onCreateOptionsMenu falls back to the
	 * superclass.
	 */
	private int fMenuResId;
	private boolean argsParsed = false;
	
	public boolean isRestart() {
		return fIsRestart;
	}
	public boolean isActivityResumed() {
		return fIsResumed;
	}
	
	

	protected Resources resources;
	protected ActionBar actionBar;
	
	/**
	 * Turns the simple class name into lowercase words joined by underscores, then drops a
	 * trailing "_activity". An uppercase letter gets '_' before it when it is not first and either
	 * follows a non-uppercase char or is followed by one. For example, "IBSFragmentActivity" gives
	 * "ibs_fragment_activity", since only F and A qualify, and returns "ibs_fragment".
	 */
	public String getDefaultDataUriSuffix() {
		String className = getClass().getSimpleName();
		String ClassNameLower = className.toLowerCase(Locale.ROOT);
		
		StringBuilder sb = new StringBuilder(50);
		for (int i = 0; i < className.length(); i++) {
			char c = className.charAt(i);
			char lc = ClassNameLower.charAt(i);
			if (c != lc) {
				if (i > 0 && className.charAt(i - 1) == ClassNameLower.charAt(i - 1) || 
						i > 0 && i < className.length() - 1 && className.charAt(i + 1) == ClassNameLower.charAt(i + 1)) { 
					sb.append('_');
				}
			}
			sb.append(lc);
		}
		// The suffix is removed only if something comes before it.
		if (sb.length() > "_activity".length() && sb.substring(sb.length() - "_activity".length()).equals("_activity")) {
			sb.setLength(sb.length() - "_activity".length());
		}
		return sb.toString();
	}
	/**
	 * Reads show mode and record id from the intent's data uri or extras.
	 */
	private void parseArgs() {
		String scheme = null, recIDStr = null;
		showMode = null; recID = null;
		Intent intent = getIntent();
		IllegalArgumentException error = null;
		
		Uri data = intent.getData();
		if (data != null)
			scheme = data.getScheme();
		// The scheme must equal "<package name>.<suffix>", e.g. "<package name>.order_list". The
		// host names the show mode, and the "_id" query parameter gives the record id.
		if (scheme != null && scheme.equals(new StringBuilder(getPackageName()).append('.').append(getDefaultDataUriSuffix()).toString())) {
	        String host = data.getHost();
	        try {
	        	if (host != null)
	        		showMode = IBS.enumValueFromString(ShowMode.class, host);
	        } catch (IllegalArgumentException e) {
	        	error = e;
	        }
	        // Covers a missing host as well as one IBS.enumValueFromString rejected; any exception
	        // it threw is attached as the cause.
	        if (showMode == null)
	        	throw new RuntimeException(String.format(new StringBuilder(getClass().getSimpleName())
	        			.append(": invalid data uri (%s): first argument must me one of ShowMode constants.").toString(), 
	        			data.toString()), error);
	        recIDStr = data.getQueryParameter("_id");	        
	        // A non-numeric "_id" fails with a RuntimeException rather than being ignored.
	        if (recIDStr != null)
	        	try { recID = Long.valueOf(recIDStr); }
	        	catch (Exception e) { 
	        		throw new RuntimeException(new StringBuilder(getClass().getSimpleName())
	        				.append(": invalid data uri: _id parameter must be an integer.").toString(), error);
	        	} 
		} else {
			// Any other intent falls back to extras, and a missing show-mode extra leaves showMode
			// null. The record id may be an Integer, Long or numeric String; any other type
			// throws.
			showMode = (ShowMode)intent.getSerializableExtra(IBS.ARGUMENT_SHOW_MODE);
			if (intent.hasExtra(IBS.ARGUMENT_REC_ID)) {
				Object obj = intent.getExtras().get(IBS.ARGUMENT_REC_ID);
				if (obj instanceof Integer)
					recID = ((Integer)obj).longValue();
				else if (obj instanceof Long)
					recID = (Long)obj;
				else if (obj instanceof String)
					recID = Long.parseLong((String)obj);
				else throw new RuntimeException(new StringBuilder(getClass().getSimpleName())
					.append(": intent extra ARGUMENT_REC_ID must be an integer.").toString(), error);
			}			
		}		
		// Set only when parsing finishes, so a call that threw leaves it false and the next getter
		// parses again.
		argsParsed = true;
	}
	
	/**
	 * Parses lazily. A value saved in onCreate then replaces the parsed one once and is cleared,
	 * so every later call returns the field.
	 */
	public ShowMode getShowMode() {
		if (!argsParsed) parseArgs();
		if (savedShowMode != null) {
			showMode = savedShowMode;
			savedShowMode = null;
		}
		return showMode;
	}
	
	public Long getRecID() {
		if (!argsParsed) parseArgs();
		if (savedRecID != null) {
			recID = savedRecID;
			savedRecID = null;
		}
		return recID;
	}

	/**
	 * The new id is written out in onSaveInstanceState. A saved id not yet read by getRecID would
	 * still override it on the next getRecID call.
	 */
	protected void setRecID(long recID) {
		this.recID = recID;
	}
	
	Handler mHandler = null;
	public Handler getHandler() {
		// Created on first call and bound to the Looper of the calling thread.
		return mHandler == null ? mHandler = new Handler() : mHandler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the restored values are already in place if anything run
		// by super.onCreate, such as restored fragments, asks for the show mode or record id.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IBS.ARGUMENT_SHOW_MODE))
				savedShowMode = (ShowMode)savedInstanceState.getSerializable(IBS.ARGUMENT_SHOW_MODE);
			if (savedInstanceState.containsKey(IBS.ARGUMENT_REC_ID))
				savedRecID = savedInstanceState.getLong(IBS.ARGUMENT_REC_ID);
		}		
		super.onCreate(savedInstanceState);
		IBS.BugReporter.onInit(this);
	}

	/**
	 * Public initializer to be called in each entity activity's onCreate(). Layout
	 * is set here, showMode is checked for invalid value.
	 */
	@SuppressLint("NewApi")
	public void initActivity(int contentViewLayoutResId, int menuResId, boolean searchViewInActionBar, 
		ShowMode[] allowedShowModes) {
		if (!argsParsed) parseArgs();
		// A null allowed list accepts only a null show mode. For example, allowed {VIEW, EDIT}
		// with an intent mode of CREATE_NEW throws here before any layout is set.
		if (allowedShowModes != null && !IBS.contains(allowedShowModes, showMode) || 
			allowedShowModes == null && getShowMode() != null)
			throw new RuntimeException(String.format(new StringBuilder(getClass().getSimpleName())
					.append(": showMode determined (%s) is not in list of this activity's allowed show modes: { %s }.").toString(), 
					showMode == null ? "null" : showMode.toString(), allowedShowModes == null ? "null" : IBS.join(allowedShowModes, " | ")));
		setContentView(contentViewLayoutResId);
		resources = getResources();
		fMenuResId = menuResId;
		// Below API 11 actionBar stays null, so the home button and search-view setup below are
		// skipped, as is every later action-bar call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			actionBar = getActionBar();
		fSearchViewInActionBar = searchViewInActionBar;
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
	        // The search view is placed as the action bar's custom view; setSearchViewVisible
	        // later decides whether custom views are displayed.
	        if (fSearchViewInActionBar) {
	        	View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate
	        			(R.layout.action_view_search, null);
				actionBar.setCustomView(v);
				actionBarSearchEdit = (EditText)v.findViewById(R.id.searchEdit);
				actionBarSearchClearButton = (ImageButton)v.findViewById(R.id.btnClear);
				actionBarSearchEdit.addTextChangedListener(new TextWatcher() {				
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {					
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
					}
					@Override
					public void afterTextChanged(Editable s) {
						String searchQuery = s.toString();
						// The clear button is only shown while there is text to clear
						int i = searchQuery.length() == 0 ? View.GONE : View.VISIBLE;
						if (actionBarSearchClearButton.getVisibility() != i)
							actionBarSearchClearButton.setVisibility(i);
						// Queries are passed on only after the first onStart has unlocked events.
						if (!fLockSearchEditEvents) onSearchQueryChanged(searchQuery);
					}
				});
				actionBarSearchClearButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						actionBarSearchEdit.setText("");
						// Called directly as well, so listeners get the empty query even while
						// text events are still locked.
						onSearchQueryChanged("");
					}
				});
				// Starts hidden because the field starts empty.
				actionBarSearchClearButton.setVisibility(View.GONE);
	        }
		}
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Makes the following onStart skip restorePreferences; onResume and onStop clear the flag
    	// again.
    	fIsRestart = true;
    	setFocusToDefaultView();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	IBS.BugReporter.onStartSession(this);
    	// Preferences are restored only on a fresh start, not after onRestart.
    	if (!fIsRestart) {
    		restorePreferences();
    		fLockSearchEditEvents = false;
    	}
    	IBS.cancelToast();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	fIsResumed = true;
    	fIsRestart = false;
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	fIsRestart = false;
    	IBS.BugReporter.onStopSession(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	fIsResumed = false;
    	// Saved on every pause, so the latest state is written even if the activity never resumes.
    	savePreferences();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fMenuResId != 0) {
        	getMenuInflater().inflate(fMenuResId, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // When home-as-up is not displayed, the case falls through to default and the superclass
        // handles the item.
        case android.R.id.home:
	    	if (actionBar != null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) { 
	        	finish();
	        	return true;
	    	}
        default: return super.onOptionsItemSelected(item);
        }
    }
    
    /** Registers {@link IBSFragment current} visible fragment.
     * Normally shouldn't be called by end programmer.
     * 
     * @param fragment Fragment becoming visible
     * @see {@link #unregisterVisibleFragment(IBSFragment)}*/
    public void registerVisibleFragment(IBSFragment fragment) {
    	// A fragment already registered is ignored. The first list-capable fragment becomes the
    	// list fragment. A second one clears it to null, so with two lists visible none gets
    	// queries until registerListFragment picks one.
    	if (visibleFragments.indexOf(fragment) < 0) {
    		visibleFragments.add(fragment);
    		if (fragment.list != null || fragment.getHasCustomList())
    			if (listFragment == null)
    				listFragment = fragment;
    			else listFragment = null;
    		setSearchViewVisible(listFragment != null && listFragment.getListHasData());
    	}
    }
    
    /** Unregisters {@link IBSFragment current} visible fragment. 
     * Normally shouldn't be called by end programmer.
     * 
     *  @param fragment Fragment to unregister from
     *  @see {@link #registerVisibleFragment(IBSFragment)}
     */
    public void unregisterVisibleFragment(IBSFragment fragment) {
    	// If the removed fragment was the list fragment, or none was set, the first remaining
    	// list-capable fragment in registration order takes over.
    	int idx = visibleFragments.indexOf(fragment);
    	if (idx >= 0) {
        	if (fragment == listFragment)
        		listFragment = null;
        	visibleFragments.remove(idx);
    		if (listFragment == null)
    			for (IBSFragment frag : visibleFragments)
    				if (frag.list != null || frag.getHasCustomList()) {
    					listFragment = frag;
    					break;
    				}
    		setSearchViewVisible(listFragment != null && listFragment.getListHasData());
    	}
    }
    
    public void registerListFragment(IBSFragment fragment) {    		
    	// Only fragments already registered as visible can be chosen. A fragment without a list
    	// leaves the choice unchanged, though visibility is still refreshed.
    	if (visibleFragments.indexOf(fragment) >= 0) {
	    	if (fragment.list != null || fragment.getHasCustomList())
	    		listFragment = fragment;
	    	setSearchViewVisible(listFragment != null && listFragment.getListHasData());
    	}
    }
    
    public void fragmentDataChanged(IBSFragment fragment) {    		
    	// Data changes in other fragments do not affect the search view.
    	if (fragment == listFragment)
    		setSearchViewVisible(listFragment.getListHasData());
    }

	protected void setFocusToDefaultView() {
		if (listFragment != null) listFragment.setFocusToDefaultView();
	}
    protected void onSearchQueryChanged(String query) {
    	if (listFragment != null) listFragment.onSearchQueryChanged(query);
    }
    /**
     * Empty hook for subclasses that show query counts.
     */
    public void onFragmentQueryStateChanged(IBSFragment fragment, boolean isFiltered, int totalRecCount, int filterRecCount) {
    }

	@SuppressLint("NewApi")
	protected void setSearchViewVisible(boolean visible) {
        // The custom view is shown only if a search view was requested in initActivity and the
        // caller passes visible.
        if (actionBar != null)
        	actionBar.setDisplayShowCustomEnabled(fSearchViewInActionBar && visible);
	}
    protected void setSearchEditText(String text) {
    	if (actionBarSearchEdit != null)
    		actionBarSearchEdit.setText(text);
    }
    	
	/**
	 * Resolves an img source as a drawable resource name in this app's package; an empty or
	 * unknown name gives null. Bounds are set to the drawable's intrinsic size because Html draws
	 * an image within its bounds.
	 */
	protected class IBSResourceImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
        	Drawable d = null;
        	if (source != null && source.length() != 0) {
        		int id = resources.getIdentifier(source, "drawable", getPackageName());
        		if (id != 0) {
	                d = resources.getDrawable(id);
	                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        		}
        	}
            return d;
        }
    }
	
	/**
	 * Empty hooks for subclasses that have a status area.
	 */
	public void setStatusText(String statusText) {
	}
	public void setStatusField(String fieldName, String statusText) {
	}
	
    public Spanned parseHtmlStringWithImages(String string) {
        return Html.fromHtml(string, new IBSResourceImageGetter(), null);
    }
    	
    public Spanned parseHtmlStringWithImages(int stringResId) {
        return parseHtmlStringWithImages(resources.getString(stringResId));
    }

    protected String getPreferencesSectionName() {
    	// SELECT mode gets its own section, e.g. "<local class name>_select", so its settings stay
    	// apart from other modes. This call may trigger parseArgs.
    	return new StringBuilder(getLocalClassName()).append(getShowMode() == ShowMode.SELECT ? "_select" : "").toString();
    }
    
    public void savePreferences() {
        SharedPreferences sp = getSharedPreferences(getPreferencesSectionName(), MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sp.edit();
        onSavePreferences(prefsEditor);
        // commit writes synchronously before onPause returns.
        prefsEditor.commit();
    }

    public void restorePreferences() {
       	SharedPreferences sp = getSharedPreferences(getPreferencesSectionName(), MODE_PRIVATE);
        onRestorePreferences(sp);        
    }
    
    protected void onSavePreferences(SharedPreferences.Editor prefsEditor) {}
    protected void onRestorePreferences(SharedPreferences sp) {}
    
    /**
     * Overrides {@link FragmentActivity} method.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Collects data from each RetainableFragment that has a non-empty tag and non-null data,
    	// keyed by that tag. Untagged fragments are skipped because getRetainedDataForFragment
    	// looks data up by tag.
    	List<Fragment> fragments = getSupportFragmentManager().getFragments();
    	HashMap<String, Object> retainedFragmentData = null;
    	if (fragments != null) {
    		retainedFragmentData = new HashMap<String, Object>(10);
    		for (Fragment fragment : fragments)
    			if (fragment instanceof RetainableFragment) {    				
    				RetainableFragment rFragment = (RetainableFragment)fragment;
    				String tag = fragment.getTag();
    				if (tag != null && tag.length() != 0) {
	    				Object data = rFragment.getFragmentRetainedData();
	    				if (data != null)
	    					retainedFragmentData.put(tag, data);
    				}
    			}
    	}
    	// Returns null rather than an empty map when nothing was collected.
    	return retainedFragmentData == null || retainedFragmentData.isEmpty() ? null : retainedFragmentData;
    }
    
    /**
     * Implements {@link RetainableFragmentOwner} method.
     */
    @Override
    public Object getRetainedDataForFragment(String fragmentTag) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> retainedFragmentData = 
			(HashMap<String, Object>)getLastCustomNonConfigurationInstance();
		// Null on a first creation or when nothing was retained, and also for a tag that had no
		// data.
		return retainedFragmentData != null ? retainedFragmentData.get(fragmentTag) : null; 
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Only non-null values are written; onCreate reads them back into savedShowMode and
        // savedRecID.
        if (showMode != null) outState.putSerializable(IBS.ARGUMENT_SHOW_MODE, showMode);
        if (recID != null) outState.putLong(IBS.ARGUMENT_REC_ID, recID);
    }
}
