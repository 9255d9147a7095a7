package ua.quarara.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import ua.quarara.common.IBSFragmentActivity.ShowMode;
import ua.quarara.compat.IBSCursorAdapter;

/**
 * Подкласс фрагмента, служит базовым классом для прочих фрагментов в приложении.
 *  
 */
public abstract class IBSFragment extends Fragment {

	protected IBSFragmentActivity activity;
	
	protected Resources resources;

	protected DB db; // Интерфейс к БД
	
	protected View rootView;

    /** Базовый контейнер списка (R.id.list).
     */
    protected View listBase;
    
    /**
     * Стандартная реализация AdapterView.
     * Равна null, если в макете нет элемента R.id.list или он не является AdapterView.
     */
	protected AdapterView<ListAdapter> list;
	
	protected View empty; // Отображается, только если список пустой.
	
	protected View emptyFilter; // Отображается, только если отсутствуют отфильтрованные записи.

	private IBSCursorAdapter listAdapter;
	
	/**
	 * Wraps cursor. The adapter and getCursor() see only the rows that pass the search filter.
	 */
	private FilterCursorWrapper cursorWrapper;

	/**
	 * Unfiltered source rows. Its count is the total that updateVisualState reports.
	 */
	private Cursor cursor;

	/**
	 * Null means no record. It is a Long so that an absent "arg_rec_id" differs from record 0.
	 */
	private Long recID;
	private boolean viewPagerMode;

    private IBSFragmentActivity.ShowMode showMode;
	
    private String fSearchQuery;
	private static String PREFS_searchQuery = "searchQuery";
    
	private static final int[] listScreenLocation = {0, 0}; // Для хранения привязки list на экране.
	private int touchAbsPositionX, touchAbsPositionY; // Абсолютное положение крайней точки при последнем нажатии на список.
	private int touchRelPositionX, touchRelPositionY; // Положение крайней точки при последнем нажатии на список от левого верхнего угла.
	
    /**
     * This runs during construction, before subclass field initializers. So getFragmentParams()
     * must not rely on subclass fields and must not return null, because the constructor reads
     * menuResId at once.
     */
    private FragmentParams fragmentParams = getFragmentParams();

    /**
     * Параметры запроса курсора.
     */
	public class CursorParams{

		public String sql;
		public String[] selectionArgs;
		
		public CursorParams(String sql, String[] selectionArgs){
			this.sql = sql;
			this.selectionArgs = selectionArgs;
		}

		/**
		 * Overloaded constructor for non dynamic queries.
		 * @param sql
		 */
		public CursorParams(String sql){
			this.sql = sql;
			this.selectionArgs = null;
		}
		
		/**
		 * Overloaded constructor for SQL from resources.
		 * @param sqlStringResId
		 */
		public CursorParams(int sqlStringResId){
		    // resources is set only in onAttach, so parameters taken from resources can be built
		    // only while the fragment is attached.
		    this.sql = resources.getString(sqlStringResId);
		    this.selectionArgs = null;
		}

        /**
         * Overloaded constructor for SQL from resources.
         * @param sqlStringResId
         */
        public CursorParams(int sqlStringResId, String[] selectionArgs){
            this.sql = resources.getString(sqlStringResId);
            this.selectionArgs = selectionArgs;
        }
	}
	
	/**
	 * Returns parameters for interface object contained in the fragment.
	 */
    public abstract FragmentParams getFragmentParams();

    /**
     * Возвращает параметры запроса курсора списка.
     */
	public abstract CursorParams onGetCursorParams();
  
    public abstract IBSCursorAdapter onCreateListAdapter(Cursor cursor);

    /**
     * Вызывается перед заменой курсора в уже созданном адаптере.
     * 
     * @param adapter
     */
    public void onUpdateListAdapter(IBSCursorAdapter adapter){
        // Можно задать дополнительные параметры для адаптера в этом коде.
    }
	
    public boolean getHasCustomList(){
        return fragmentParams.hasCustomList;
    }
    
    protected IBSCursorAdapter getAdapter(){
        return listAdapter;
    }
    
    public String getSearchQuery() {
        return fSearchQuery;
    }
    
    public boolean getViewPagerMode(){
        return viewPagerMode;
    }
    
    public ShowMode getShowMode() {
        return showMode;
    }
    
    public Long getRecID() {
        return recID;
    }

    public void setRecID(long recID) {
        this.recID = recID;
    }
    
    public FilterCursorWrapper getCursor() {
        return cursorWrapper;
    }
    
    /**
     * Should use with care, for manual update of list state only. 
     */
    public Cursor getInnerCursor() {
        return cursor;
    }

    // ------- Constructors --------

    public IBSFragment() {
        super();
        if(fragmentParams.menuResId != 0){
            setHasOptionsMenu(true);
        }
    }
    
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if(args != null){
            viewPagerMode = args.getBoolean(IBS.ARGUMENT_VIEWPAGER_MODE, false);
            try{
                // getSerializable yields null when the key is absent, which leaves showMode null.
                // A value of another type fails at once, with the fragment's class name in the
                // message.
                showMode = (ShowMode) args.getSerializable(IBS.ARGUMENT_SHOW_MODE);
            }catch (ClassCastException ex){
                throw new RuntimeException(getClass().getSimpleName() +
                        ": parameter ARGUMENT_SHOW_MODE must be of SHOW_MODE type.", ex);
            }
            // An absent key means no record; getLong alone would turn that into 0.
            if(args.containsKey(IBS.ARGUMENT_REC_ID)) {
                recID = args.getLong(IBS.ARGUMENT_REC_ID);
            } else {
                recID = null;
            }
        }

        // Re-read once the arguments are known. The options menu is switched on whenever a menu
        // resource is given.
        fragmentParams = getFragmentParams();
        
        if(fragmentParams.menuResId != 0){
            setHasOptionsMenu(true);
        }
        
    }

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
        // Precedence is saved state first, then the arguments already read in setArguments, then
        // the activity's show mode and record ID.
        if(savedInstanceState != null){
            viewPagerMode = savedInstanceState.getBoolean(IBS.ARGUMENT_VIEWPAGER_MODE);
            showMode = (ShowMode) savedInstanceState.getSerializable(IBS.ARGUMENT_SHOW_MODE);
            if(savedInstanceState.containsKey(IBS.ARGUMENT_REC_ID)) {
                recID = savedInstanceState.getLong(IBS.ARGUMENT_REC_ID);
            } else {
                recID = null;
            }
        } else {
            if(args == null){ // if args != null then has been set from setArguments
                if(activity != null){
                    showMode = activity.getShowMode();
                    recID = activity.getRecID();
                } else {
                    viewPagerMode = false;
                    showMode = null;
                    recID = null;
                }
            }
        }
        
        ShowMode[] allowedShowModes = fragmentParams.allowedShowModes;
        // A null allowedShowModes permits only a null showMode. Otherwise showMode must be one of
        // the listed modes, or creation fails.
        if(allowedShowModes != null && !IBS.contains(allowedShowModes, showMode) ||
           allowedShowModes == null && getShowMode() != null){
            throw new RuntimeException(
                    String.format(getClass().getSimpleName() +
                        ": showMode determined (%s) is not in list of this fragment's allowed show modes: { %s }. " +
                        "If fragment is built in XML layout (and thus " +
                        "created automatically), ensure that parent activity is assigned showMode, because " +
                        "inline fragments inherit it.",
                        showMode == null? "null": showMode.toString(),
                        allowedShowModes == null? "null": IBS.join(allowedShowModes, " | ")
                    )
            );
        }
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
	    if(fragmentParams.menuResId != 0){
	        inflater.inflate(fragmentParams.menuResId, menu);
	    } else {
	        super.onCreateOptionsMenu(menu, inflater);
	    }
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		// Checked before super.onAttach so that a wrong host fails before the fragment is
		// attached.
		if(!(activity instanceof IBSFragmentActivity)) {
			throw new RuntimeException(getClass().getSimpleName() +
					" can only be attached to " + IBSFragmentActivity.class.getSimpleName() + ".");
		}
		super.onAttach(activity);
		this.activity = (IBSFragmentActivity) activity;
		resources = activity.getResources();
		db = DB.getInstance();
		
		// The visibility hint may already be set before attach, so registration for that case
		// happens here, once activity is available.
		if(getUserVisibleHint()){
	        // Добавляет фрагмент в список видимых.
	        this.activity.registerVisibleFragment(this);
		}
	}

    @Override
    public void onDetach() {
        super.onDetach(); 
        
        // Unregister while activity is still set; both references are cleared afterwards.
        activity.unregisterVisibleFragment(this);
        
        resources = null;
        activity = null;
    }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(fragmentParams.contentViewLayoutResId, container, false);
        listBase = rootView.findViewById(R.id.list);
        // list stays null unless R.id.list is an AdapterView. listBase still keeps any other view
        // there, for visibility and focus.
        if(listBase instanceof AdapterView<?>){
            list = (AdapterView<ListAdapter>) listBase;
        }
        empty = rootView.findViewById(R.id.empty);
        emptyFilter = rootView.findViewById(R.id.emptyFilter);
        
		// Only a visible fragment with an AdapterView list is registered as the activity's list
		// fragment.
		if(getUserVisibleHint() && list != null){
	        // Регистрирует фрагмент со списком в activity.
	        activity.registerListFragment(this);
		}		
        return rootView;
	}

    
    public int getTouchPositionX(){
        return touchAbsPositionX;
    }

    public int getTouchPositionY(){
        return touchAbsPositionY;
    }
    
    public int getRelTouchPositionX(){
        return touchRelPositionX;
    }

    public int getRelTouchPositionY(){
        return touchRelPositionY;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (list != null){
			list.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch to the list; this only records the point
					// for getLastTouchedViewInList. The absolute point is the list's screen
					// position plus the offset: a list at (0, 120) touched at (30, 45) gives (30,
					// 165).
					list.getLocationOnScreen(listScreenLocation);
					touchRelPositionX = (int)event.getX();
					touchRelPositionY = (int)event.getY();
					touchAbsPositionX = listScreenLocation[0] + touchRelPositionX;
					touchAbsPositionY = listScreenLocation[1] + touchRelPositionY;
					return false;				
				}
			});
		}
	}

	   @Override
	    public void onStart(){
	        super.onStart();
	        
	        // Preferences, and with them the cursor, are reloaded on every start except when the
	        // activity reports a restart.
	        if(activity == null || !activity.isRestart()){
	            restorePreferences();
	        }
	        
	    };
	    
	@Override
	   public void onPause() {
	       super.onPause();
	       
	       // Saved on every pause so the search query outlives the fragment being stopped or
	       // destroyed.
	       savePreferences();
	   }

   @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        if (isVisibleToUser) {
            // Добавляет фрагмент в список видимых. Before attach, onAttach does it.
            if(activity != null)
                activity.registerVisibleFragment(this);
            
            if(getViewPagerMode()){
                // Закрываем toast, принадлежащий другим фрагментам.
                IBS.cancelToast();
            }
        } else if(activity != null){
            activity.unregisterVisibleFragment(this);
        }
    }

	public boolean getListHasData() {
		// A closed or missing cursor counts as no data.
		return cursor != null && !cursor.isClosed() && cursor.getCount() > 0;
	}
	
	/**
	 * Возвращает View из строки списка, по которой кликнули. 
	 * listItem - Сама строка списка.
	 * rootListItemId - ID корневого элемента строки списка.
	 */
    public View getLastTouchedViewInList(View listItem, int rootListItemId){

    	View listItemView = listItem;
    	// Walks up from the clicked view to the row's root, which is identified by rootListItemId.
    	while(listItemView != null && listItemView.getId() != rootListItemId){
    		listItemView = (View)listItemView.getParent();
    	}

        // Requires the list's adapter to be an IBSSectioningAdapter.
        IBSSectioningAdapter adapter = (IBSSectioningAdapter) list.getAdapter();
        IBSSectioningAdapter.ViewHolder holder = adapter.getViewHolder(listItemView);
        View touchedView = null;
           
        final int cnt = holder.views.length;
        // The first holder view that contains the last touch point wins. If none does, the whole
        // row is returned.
        for(int i = 0; i < cnt; i++){
            if(holder.views[i] != null && IBS.isPointInsideView(getTouchPositionX(), getTouchPositionY(), holder.views[i])){
                touchedView = holder.views[i];
                break;
            }
        }
        
        if(touchedView == null){
        	touchedView = listItem;
        }
        
    	return touchedView;
    }
	
    /**
     * Sets focus, default view is list. It is called at the end of restorePreferences.
     */
    protected void setFocusToDefaultView() {
    	final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Tries list, then empty, then emptyFilter, and stops at the first view that takes focus.
    	if(
    			IBS.setFocusAndHideSoftKeyboard(listBase, imm) || 
    			IBS.setFocusAndHideSoftKeyboard(empty, imm) || 
    			IBS.setFocusAndHideSoftKeyboard(emptyFilter, imm)
    	){
            // Focus has been successfully set.
        }
    }

    protected void onSearchQueryChanged(String query) {
        // The query is stored even when the filter stays the same. The list is refreshed only when
        // setFilterString reports a change. This requires openCursor() to have created the
        // wrapper.
        fSearchQuery = query;

        if (cursorWrapper.setFilterString(query)) {
        	
            listAdapter.notifyDataSetChanged();
            
            updateVisualState();
            
            updateSelectedItem();
        }
    }

    public void requery(){
    	// Reopen the cursor with current query parameters.
    	openCursor();
    }    
    
    protected void updateVisualState(){
        View listBase = this.listBase;
        View empty = this.empty;
        View emptyFilter = this.emptyFilter;
        Cursor cursor = this.cursor;
        FilterCursorWrapper cursorWrapper = this.cursorWrapper;
        
        // Реализуем переключение между возможными состояниями:
        // (* - может и отсутствовать в варианте по умолчанию макета)
        //
        // list; header*; -- Основной список, заголовок списка.
        // empty; header*; -- Если исходные данные отсутствуют.
        // emptyFilter; header*; -- Если данные есть, но фильтр ничего не нашёл.
        if(listBase != null){
            // No source rows shows empty. Rows with no filter matches show emptyFilter, or the
            // bare list when the layout lacks emptyFilter. Otherwise the list is shown. When the
            // needed placeholder is missing, visibility is left as it is.
            if(cursor.getCount() == 0){
                if(empty != null){ // Задействуем empty
                    listBase.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                    if(emptyFilter != null)
                        emptyFilter.setVisibility(View.GONE);
                }
            } else {
                if(cursorWrapper.getCount() == 0){ // Задействуем emptyFilter
                    if(emptyFilter != null){
                        listBase.setVisibility(View.GONE);
                        emptyFilter.setVisibility(View.VISIBLE);
                        if(empty != null)
                            empty.setVisibility(View.GONE);
                    } else if(empty != null){ // emptyFilter нет - показываем пустой список
                        listBase.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                    }
                } else {
                    if(empty != null || emptyFilter != null){ // Задействуем list
                        listBase.setVisibility(View.VISIBLE);
                        if(empty != null)
                            empty.setVisibility(View.GONE);
                        if(emptyFilter != null)
                            emptyFilter.setVisibility(View.GONE);
                    }
                }
            }
        }
        
		// An empty source is never reported as filtered. For example, a filter matching 3 of 40
		// rows reports isFiltered as the wrapper gives it, 40 and 3.
		boolean isFiltered = cursor.getCount() > 0 && cursorWrapper.isFiltered();
		int totalRecCount = cursor.getCount();
		int filterRecCount = cursorWrapper.getCount();
        onQueryStateChanged(isFiltered, totalRecCount, filterRecCount);
		if(activity != null)
			activity.onFragmentQueryStateChanged(this, isFiltered, totalRecCount, filterRecCount);
    }

    /**
     * Метод следует переопределять в подклассах, чтобы отображать состояние запроса.
     * 
     * @param filterRecCount
     */
    public void onQueryStateChanged(boolean isFiltered, int totalRecCount, int filterRecCount){
    };

    /**
     *  Установить новую строку статуса фрагмента 
     * @param text
     */
    public void setStatusText(String text) {
        activity.setStatusText(text);
    }
    
    /**
     * Установить новую строку статуса фрагмента 
     * @param fieldName - имя поля фрагмента, у которого выставляется заданный текст.
     * @param text
     */
    public void setStatusField(String fieldName, String text) {
        activity.setStatusField(fieldName, text);
    }
    
	protected void openCursor() {

	    // Runs only for fragments that have an AdapterView list or a custom list.
	    if(list != null || fragmentParams.hasCustomList){

    		CursorParams cursorParams = onGetCursorParams();
    		
    		// Without SQL, the current cursor and adapter stay unchanged.
    		if(cursorParams == null || cursorParams.sql == null || cursorParams.sql.length() == 0){
    		    return;
    		}
    		
    		cursor  = db.rawQuery(
    										cursorParams.sql,
    										cursorParams.selectionArgs
    										);
        
    		// Passing the current search query keeps the filter across requery().
    		cursorWrapper = new FilterCursorWrapper(
                    cursor, 
                    fragmentParams.searchFieldNames, 
                    getSearchQuery(), // Воссоздает фильтрацию, если она активна.
                    true,
    		        fragmentParams.aggregateFieldNames
                );
            
    		// The activity manages the wrapper, not the raw cursor. The observer is registered on
    		// each new wrapper.
    		activity.startManagingCursor(cursorWrapper);
    		
            cursorWrapper.registerDataSetObserver(dataSetObserver);
    		
    		if (listAdapter == null) {

    			listAdapter = onCreateListAdapter(cursorWrapper);
                // Without an adapter, the visual state update and the activity notification are
                // skipped.
                if(listAdapter == null) return;
    			
    			if(list != null)
        			list.setAdapter(listAdapter);
    			
    		} else {
    		    onUpdateListAdapter(listAdapter);
    		    
                // swapCursor returns the old cursor without closing it,
                // so it is released from the activity and closed here.
    		    Cursor c = listAdapter.swapCursor(cursorWrapper);
    		    
                activity.stopManagingCursor(c);
                
                c.close();

    		    
    		}
    		
    		updateVisualState();
    		activity.fragmentDataChanged(this);
	    }
	    
	}

    /**
     * Any data change in the wrapper recomputes the placeholders and reselects the current record.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();

            updateVisualState();
            updateSelectedItem();
        }
    };

    /**
     * To change preferences it is needed to override both savePreferences and restorePreferences and
     * call super function first of all.
     */
    public void savePreferences(){
    	
        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences(getPreferencesSectionName(), Context.MODE_PRIVATE).edit();
        
        onSavePreferences(prefsEditor);
        
        // Save search field.
        if (fSearchQuery != null && fSearchQuery.length() != 0) {
            prefsEditor.putString(PREFS_searchQuery, fSearchQuery);
        } else {
        	// An empty query is stored as absence, so restore reads null rather than an empty
        	// string.
        	prefsEditor.remove(PREFS_searchQuery);
        }

        // commit() writes synchronously before returning.
        prefsEditor.commit();
    }
    
    /**
     * Use to change section name that you can save.
     */
    protected String getPreferencesSectionName(){
        // Activity section "Docs" and class "ListFragment" give "Docs::ListFragment". Two
        // instances of one class under the same activity share a section.
        return activity.getPreferencesSectionName() + "::" + this.getClass().getSimpleName();
    }

    /**
     * To change preferences override this function and call super function first of all. 
     * @param prefsEditor
     */
    protected void onSavePreferences(SharedPreferences.Editor prefsEditor){
    	// Sets / restores fragment-specific preferences,
    	// For example : user-defined column sort order, width, etc.
    }
    
    public void restorePreferences(){

        // Restore preferences
        SharedPreferences prefsReader = activity.getSharedPreferences(getPreferencesSectionName(), Context.MODE_PRIVATE);
        
        // The query is read before openCursor() so the new wrapper is built already filtered.
        // Selection and focus come after the cursor is open.
        fSearchQuery = prefsReader.getString(PREFS_searchQuery, null);

        onRestorePreferences(prefsReader);
        
    	// If there is a saved filter reapply filter.
    	if (fSearchQuery != null && fSearchQuery.length() != 0 && activity != null){

    		activity.setSearchEditText(fSearchQuery);
    	}
        
        openCursor();
        
        updateSelectedItem();
        
        setFocusToDefaultView();
            
    }

    /**
     * Wherever possible, selected item is made to be visible with small margin from the top of the screen.
     */
    private void updateSelectedItem() {
        // Only a ListView in SELECT mode with a record ID gets a checked item.
        if (list instanceof ListView 
                && activity != null
                && getShowMode() == IBSFragmentActivity.ShowMode.SELECT 
                && getRecID() != null 
                && cursorWrapper != null) {
            
            ListView l = (ListView) list;

            int position = cursorWrapper.getPositionById(getRecID());
            
            // A negative position leaves the selection unchanged.
            if(position >= 0){
                
                l.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                l.setItemChecked(position, true);
                
                // Places the row 50 pixels below the list's top edge.
                l.setSelectionFromTop(position, 50);
            }            
        }
    }

    /**
     * To change preferences override this function and call super function first of all. 
     * @param prefsReader
     */
    protected void onRestorePreferences(SharedPreferences prefsReader){
    	// Sets / restores fragment-specific preferences,
    	// For example : user-defined column sort order, width, etc.
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	    outState.putBoolean(IBS.ARGUMENT_VIEWPAGER_MODE, viewPagerMode);
        outState.putSerializable(IBS.ARGUMENT_SHOW_MODE, showMode);
        // The record ID is written only when set, so onCreate restores null when it is absent.
        if(recID != null) {
            outState.putLong(IBS.ARGUMENT_REC_ID, recID);
        }
	}

    /**
     * A class that contains custom parameters for this fragment.  
     */
    public class FragmentParams {
        
        /**
         * The only field not fixed at construction. When true, openCursor runs even without an
         * AdapterView list.
         */
        public boolean hasCustomList = false;
        
        public final int contentViewLayoutResId;
        
        public final int menuResId;
        
        public final boolean searchViewInActionBar;

        public final String[] searchFieldNames;

        /**
         * If null then only a null showMode is allowed.
         */
        public final ShowMode[] allowedShowModes;
        
        public final String[] aggregateFieldNames;
        
        public FragmentParams(
                int contentViewLayoutResId,
                int menuResId,
                boolean searchViewInActionBar,
                String[] searchFieldNames,
                ShowMode[] allowedShowModes,
        		String[] aggregateFieldNames
                ) {
            this.contentViewLayoutResId = contentViewLayoutResId;
            this.menuResId = menuResId;
            this.searchViewInActionBar = searchViewInActionBar;
            this.searchFieldNames = searchFieldNames;
            if(allowedShowModes != null){
                // allowedShowModes is copied; the other arrays are kept by reference.
                this.allowedShowModes = Arrays.copyOf(allowedShowModes, allowedShowModes.length);
            } else {
                this.allowedShowModes = null;
            }
            this.aggregateFieldNames = aggregateFieldNames;
        }
    }
    
    /**
     * Context menu info with additional data of a document.
     */    
    public static class DocContextMenuInfo extends AdapterView.AdapterContextMenuInfo {

        public final String docNo;
        public final long docDate;

        public DocContextMenuInfo(View targetView, int position, long id,
                String docNo, long docDate) {
            super(targetView, position, id);
            this.docNo = docNo;
            this.docDate = docDate;
        }
        
    }
}
