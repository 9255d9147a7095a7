/*
 * ViewPager that, on move events, asks a registered listener whether it may scroll horizontally
 * before letting the base pager intercept the gesture. The active pointer id and last recorded x
 * are read from private ViewPager fields by reflection. Other actions, a missing listener or no
 * tracked pointer fall back to default interception.
 */
package ua.quarara.common;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Field;

public class IBSViewPager extends ViewPager {

    /** Before intercepting a horizontal move, the pager asks this listener whether
     *  it may scroll horizontally. Only if OnCanScrollHorizontallyListener.canScrollHorizontally()
     *  returns true is the event passed on to ViewPager; otherwise it is left to the child views.
     *  @see #onInterceptTouchEvent 
     */
	private OnCanScrollHorizontallyListener onCanScrollHorizontallyListener;

	public void setOnCanScrollHorizontallyListener(OnCanScrollHorizontallyListener listener) {
		onCanScrollHorizontallyListener = listener;
	}

	public IBSViewPager(Context context) {
		super(context);
	}

	public IBSViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Compared with the reflected active pointer id to detect that no pointer is being tracked.
	 */
	private static final int INVALID_POINTER = -1;

    private int get_mActivePointerId() {
	    try {
		    Field f = ViewPager.class.getDeclaredField("mActivePointerId");
		    f.setAccessible(true);
		    return f.getInt(this);
	    }
	    catch (Exception e) {
	    	throw new RuntimeException(e);
	    }
    }

    private float get_mLastMotionX() {
	    try {
		    Field f = ViewPager.class.getDeclaredField("mLastMotionX");
		    f.setAccessible(true);
		    return f.getFloat(this);
	    }
	    catch (Exception e) {
	    	throw new RuntimeException(e);
	    }
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled;
		final int action = ev.getAction();
		if (
			(action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE &&
			onCanScrollHorizontallyListener != null
		) {

			final int activePointerId = get_mActivePointerId();
			if (activePointerId == INVALID_POINTER) {
				handled = super.onInterceptTouchEvent(ev);
			}
			else {
				// Example: the finger moves from x = 200 to x = 180, so dx is -20 and the listener
				// receives 20; if it returns false the event is not intercepted and child views
				// keep the gesture.
				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
				final float x = MotionEventCompat.getX(ev, pointerIndex);
				final float dx = x - get_mLastMotionX();

				if (!onCanScrollHorizontallyListener.canScrollHorizontally(this, -(int)dx ))
					handled = false;
				else
					handled = super.onInterceptTouchEvent(ev);
			}
		}
		else
			handled = super.onInterceptTouchEvent(ev);
		return handled;
	}

	/**
	 * Receives the pager and the negated horizontal motion since the last recorded x; returning
	 * true lets the pager take the move.
	 */
	public interface OnCanScrollHorizontallyListener {
		boolean canScrollHorizontally(IBSViewPager pager, int dx);
	}
}
