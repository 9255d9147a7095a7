/*
 * Spinner that shows a greyed italic prompt while no item is selected, by wrapping the client
 * adapter in a dynamic proxy that draws any negative position as the prompt and sends every other
 * call to the real adapter. The spinner registers itself as its own item-selected listener and
 * passes events on to the client listener only while lockSelectionEvents is zero. Reflection on
 * private AdapterView members forces the selection to -1 after each setAdapter, and does the same
 * on restore when the saved position was negative. A restored real position sets a flag that the
 * next onMeasure consumes: it mutes selection events during that measure and syncs the
 * old-selection fields so no spurious callback follows. Custom click mode swaps the dropdown for a
 * plain click listener.
 */
package ua.quarara.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Spinner that can show a prompt instead of a selected item
 */
public class IBSSpinner extends Spinner
	implements AdapterView.OnItemSelectedListener {

	/**
	 * Layout inflated for the prompt; its root must be a TextView, since getView casts the
	 * inflated view to one.
	 */
	int fPromptResource = android.R.layout.simple_spinner_item;

	/**
	 * When true, performClick calls the stored onClickListener instead of opening the dropdown;
	 * set it before setOnClickListener, because that call checks the flag to decide where the
	 * listener goes.
	 */
	boolean fCustomClickMode;
	/**
	 * Kept so clearSelection can reapply it, which resets the selection to the prompt.
	 */
	SpinnerAdapter fOrigAdapter; 
	OnItemSelectedListener fOnItemSelectedListener;

	SpinnerAdapterProxy fProxyAdapter; 
	View.OnClickListener onClickListener;

	/**
	 * Count of active suppressions; any nonzero value drops forwarded selection callbacks. Only
	 * onMeasure changes it, raising and lowering it around the base measure.
	 */
	volatile int lockSelectionEvents = 0;

	public IBSSpinner(Context context) {
		super(context);
		init();
	}

	public IBSSpinner(Context context, int mode) {
		super(context, mode);
		init();
	}

	public IBSSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IBSSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		// Registers this object with the base class so every selection event passes through the
		// lock check; the overridden setter below only stores the client listener.
		super.setOnItemSelectedListener(this);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.fOnItemSelectedListener = listener;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (fOnItemSelectedListener != null && lockSelectionEvents == 0)
			fOnItemSelectedListener.onItemSelected(parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (fOnItemSelectedListener != null && lockSelectionEvents == 0)
			fOnItemSelectedListener.onNothingSelected(parent);
	}

	/**
	 * Reapplying the adapter sets the selection back to -1, then onNothingSelected is called
	 * directly, still subject to the lock. An adapter must have been set first, since newProxy
	 * reads its class.
	 */
	public void clearSelection() {
		setAdapter(fOrigAdapter);
		onNothingSelected(this);
	}

	public void clearSelectionWithoutEvent() {
		setAdapter(fOrigAdapter);
	}

	public void setPromptResource(int resID) {
		fPromptResource = resID;
	}

	public void setCustomClickMode(boolean custom) {
		this.fCustomClickMode = custom;
	}

	/**
	 * Linear scan returning the first matching position, or -1; for row ids 7, 9, 9 an id of 9
	 * gives 1 and an id of 4 gives -1.
	 */
	public int getSpinnerPositionById(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItemIdAtPosition(i) == id)
				return i;
		}
		return -1;
	}

	public void setSelectionById(long id) {
		int pos = getSpinnerPositionById(id);
		if (pos >= 0)
			setSelection(pos);
		else
			clearSelection();
	}

	/**
	 * After selecting, the new position and row id are copied into AdapterView's old-selection
	 * fields, so its next change check sees nothing new and no listener call follows. An unknown
	 * id falls through to clearSelection, which does fire onNothingSelected.
	 */
	public void setSelectionByIdWithoutEvent(long id) {
		int pos = getSpinnerPositionById(id);
		if (pos >= 0) {
			setSelection(pos);
			set_mOldSelectedPosition(getSelectedItemPosition());
			set_mOldSelectedRowId(getSelectedItemId());
		}
		else
			clearSelection();
	}

	/**
	 * Same muting as the id variant; a negative position clears the selection, and that path still
	 * fires onNothingSelected.
	 */
	public void setSelectionWithoutEvent(int position) {
		if (position >= 0) {
			setSelection(position);
			set_mOldSelectedPosition(getSelectedItemPosition());
			set_mOldSelectedRowId(getSelectedItemId());
		}
		else
			clearSelection();
	}

	@Override
	public boolean performClick() {
		boolean handled;
		if (fCustomClickMode) {
			if (onClickListener != null)
				onClickListener.onClick(this);
			// Reported as handled even when no listener is stored, so the dropdown never opens in
			// this mode.
			handled = true;
		}
		else
			handled = super.performClick();

		return handled;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		if (fCustomClickMode) {
			onClickListener = l;
		}
		else
			super.setOnClickListener(l);
	}

	@Override
	public void setAdapter(SpinnerAdapter orig) {

		fOrigAdapter = orig;

		// A fresh handler per adapter, holding that adapter as the target of all forwarded calls.
		fProxyAdapter = new SpinnerAdapterProxy(fOrigAdapter);

		SpinnerAdapter adapter = newProxy(orig, fProxyAdapter);
		super.setAdapter(adapter);
		// Both the pending and current selected positions are forced to -1 after the base call,
		// replacing whatever selection it made, so the proxy draws the prompt instead of the first
		// item.
		invoke_setNextSelectedPositionInt(-1);
		invoke_setSelectedPositionInt(-1);
	}

	@SuppressWarnings("boxing")
	void invoke_setSelectedPositionInt(int position) {
		try {
			Method m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
			m.setAccessible(true);
			m.invoke(this, position);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("boxing")
	void invoke_setNextSelectedPositionInt(int position) {
		try {
			Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
			m.setAccessible(true);
			m.invoke(this, position);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	boolean get_mDataChanged() {
		try {
			Field f = AdapterView.class.getDeclaredField("mDataChanged");
			f.setAccessible(true);
			return f.getBoolean(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void set_mDataChanged(boolean value) {
		try {
			Field f = AdapterView.class.getDeclaredField("mDataChanged");
			f.setAccessible(true);
			f.setBoolean(this, value);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void set_mNeedSync(boolean value) {
		try {
			Field f = AdapterView.class.getDeclaredField("mNeedSync");
			f.setAccessible(true);
			f.setBoolean(this, value);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void set_mOldSelectedPosition(int value) {
		try {
			Field f = AdapterView.class.getDeclaredField("mOldSelectedPosition");
			f.setAccessible(true);
			f.setInt(this, value);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void set_mOldSelectedRowId(long value) {
		try {
			Field f = AdapterView.class.getDeclaredField("mOldSelectedRowId");
			f.setAccessible(true);
			f.setLong(this, value);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void set_mSelectedPosition(int value) {
		try {
			Field f = AdapterView.class.getDeclaredField("mSelectedPosition");
			f.setAccessible(true);
			f.setInt(this, value);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void set_mSelectedRowId(long value) {
		try {
			Field f = AdapterView.class.getDeclaredField("mSelectedRowId");
			f.setAccessible(true);
			f.setLong(this, value);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Object get_mSelectionNotifier() {
		try {
			Field f = AdapterView.class.getDeclaredField("mSelectionNotifier");
			f.setAccessible(true);
			return f.get(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The proxy implements only SpinnerAdapter and uses the adapter's own class loader, so other
	 * interfaces the real adapter has are not visible through it.
	 */
	protected SpinnerAdapter newProxy(SpinnerAdapter obj, InvocationHandler h) {
		return (SpinnerAdapter)Proxy.newProxyInstance(
			obj.getClass().getClassLoader(),
			new Class[]{SpinnerAdapter.class},
			h
		);
	}

	protected class SpinnerAdapterProxy implements InvocationHandler {

		protected SpinnerAdapter obj;
		protected Method getView;

		@SuppressWarnings("boxing")
		protected SpinnerAdapterProxy(SpinnerAdapter obj) {
			this.obj = obj;
			try {
				// Resolved once, so invoke can tell getView apart from every other adapter method
				// by comparing Method objects.
				getView = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Routes getView for negative positions to the prompt view, everything else to the original adapter
		 */
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			// Example: getView(-1, v, p) returns the prompt view, while getView(2, v, p),
			// getCount() and the rest go unchanged to the real adapter.
			try {
				return
					m.equals(getView) && (Integer)args[0] < 0 ?
					getView((Integer)args[0], (View)args[1], (ViewGroup)args[2]) :
					m.invoke(obj, args);
			}
			catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so callers see the adapter's own exception.
				throw e.getTargetException();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		protected View getView(int position, View convertView, ViewGroup parent) throws IllegalAccessException {
			if (position < 0) {
				LayoutInflater li = (LayoutInflater)IBSSpinner.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new view is inflated on each call and convertView is ignored for the prompt.
				TextView view = (TextView)li.inflate(fPromptResource, parent, false);
				view.setTypeface(null, Typeface.ITALIC);
				view.setTextColor(getResources().getColor(R.color.LightGrey));
				String prompt = "";
				// Uses the spinner's prompt when it is non-empty and otherwise a default string
				// resource; the empty-string concatenation turns the CharSequence into a String.
				if (getPrompt() != null && getPrompt().length() != 0)
					prompt = getPrompt() + "";
				else
					prompt = getResources().getString(R.string.prompt_touch_for_select);
				view.setText(prompt);
				return view;
			}
			else
				return obj.getView(position, convertView, parent);
		}
	}

    /**
     * Save the spinner's selection
     */
    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
    	SavedState ss = new SavedState(superState);
    	// A position of -1 records that the prompt was showing; onRestoreInstanceState uses the
    	// sign to pick its path.
    	ss.position = getSelectedItemPosition();
    	return ss;
    }

	/**
	 * Parcel layout is the superclass state, then the int position, then the long selectedId; the
	 * reading constructor must keep the same order.
	 */
	static class SavedState extends BaseSavedState {
		int position;
		long selectedId;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			position = in.readInt();
			selectedId = in.readLong();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(position);
			out.writeLong(selectedId);
		}

		@Override
		public String toString() {
			return "NoDefaultSpinner.SavedState{"
			+ Integer.toHexString(System.identityHashCode(this))
			+ " position=" + position
			+ " selectedId=" + selectedId + "}";
	  }

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
    }

    /**
     * Set by onRestoreInstanceState when a real position was restored and cleared by the next
     * onMeasure, so the check runs once per restore.
     */
    private boolean needCheck_mDataChanged = false;

	@Override
    public void onRestoreInstanceState(Parcelable state) {

		// The cast requires the state to come from this class's onSaveInstanceState.
		SavedState ss = (SavedState) state;
	    super.onRestoreInstanceState(ss.getSuperState());

	    // For a saved prompt, the data-changed and sync flags are cleared so the next layout does
	    // not sync back to a stored row, and both positions are forced to -1 before relayout.
	    if (ss.position < 0) {
		    set_mDataChanged(false);
		    set_mNeedSync(false);

		    invoke_setNextSelectedPositionInt(-1);
		    invoke_setSelectedPositionInt(-1);

		    requestLayout();
	    }
	    else
	    	needCheck_mDataChanged = true;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		boolean mDataChanged = false;
		// The flag is cleared before the reflective read, so later measures skip the check even if
		// that read throws.
		if (needCheck_mDataChanged) {
			needCheck_mDataChanged = false;
			mDataChanged = get_mDataChanged();
		}

		if (mDataChanged) {
			// Example: after restoring position 3 with mDataChanged true, the counter goes to 1,
			// so selection callbacks raised during the base measure are dropped; finally lowers it
			// again even if measuring throws.
			lockSelectionEvents++;
		}
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		finally {
			if (mDataChanged) {
				lockSelectionEvents--;

				Object mSelectionNotifier = get_mSelectionNotifier();
				// A queued selection notifier would deliver the callback after this method
				// returns, so it is removed from the message queue.
				if (mSelectionNotifier != null && mSelectionNotifier instanceof Runnable)
					this.removeCallbacks((Runnable)mSelectionNotifier);

				// Copying the current selection into both the old and current fields leaves
				// AdapterView no difference to report on the next layout.
				set_mOldSelectedPosition(getSelectedItemPosition());
				set_mOldSelectedRowId(getSelectedItemId());

			    set_mSelectedPosition(getSelectedItemPosition());
			    set_mSelectedRowId(getSelectedItemId());
			}
		}
	}
}
