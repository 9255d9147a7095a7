/*
 * Narrows SimpleCursorAdapter's constructor to the form without flags, passing 0 so the adapter
 * sets up no cursor observation.
 */
package ua.quarara.compat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Spinner adapter binding the columns in "from" to the TextViews in "to". Like IBSCursorAdapter it
 * leaves the cursor to its owner.
 */
public class IBSSimpleCursorAdapter extends SimpleCursorAdapter {

	public IBSSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		// The from and to arrays pair by position, so from[i] fills the view to[i].
		super(context, layout, c, from, to, 0);
	}
}
