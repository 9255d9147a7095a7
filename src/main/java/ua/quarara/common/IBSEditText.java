/*
 * An EditText that lets a listener intercept the Back key before the input method handles it. It
 * also keeps a counter that callers raise and lower around programmatic text updates so their
 * change handlers can skip those updates. Lock and unlock calls must be paired: events count as
 * locked while lock calls outnumber unlock calls.
 */
package ua.quarara.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class IBSEditText extends EditText {

    // ----- Для блокировки событий обновления -----
    private volatile int onChangeLockCount = 0;
    // ---------------------------------------------

    public static interface OnBackKeyPress{
        public boolean onBackKeyPress();
    }
    
    /**
     * Package-private listener; when it is null, Back always goes to the default pre-IME handling.
     */
    OnBackKeyPress onBackKeyPress;
    
    public void setOnBackKeyPress(OnBackKeyPress onBackKeyPress){
        this.onBackKeyPress = onBackKeyPress;
    }
    
    public IBSEditText(Context context) {
        super(context);
    }

    public IBSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IBSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event){
        // Only the release of Back reaches the listener. If it returns true the key is consumed;
        // otherwise the event goes on to the default pre-IME handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackKeyPress != null){
            if(onBackKeyPress.onBackKeyPress()){
                return true;
            }
        }                
        return super.onKeyPreIme(keyCode, event);
    }
    
    public void lockOnChangeEvents() {
        onChangeLockCount++;
    }

    public void unlockOnChangeEvents() {
        // No lower bound: an extra unlock makes the count -1, so one following lock brings it to 0
        // and events still report as unlocked.
        onChangeLockCount--;
    }

    public boolean isOnChangeEventsLocked() {
        return onChangeLockCount > 0;
    }
}
