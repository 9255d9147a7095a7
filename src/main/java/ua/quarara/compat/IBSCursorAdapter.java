/*
 * Fixes the flags of CursorAdapter for every list adapter, so subclasses pass only a context and a
 * cursor.
 */
package ua.quarara.compat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

/**
 * Base of the list adapters. The owner manages the cursor, so the adapter neither requeries it
 * nor watches it for content changes; swapCursor() hands the old cursor back unclosed.
 */
public abstract class IBSCursorAdapter extends CursorAdapter {

	public IBSCursorAdapter(Context context, Cursor c) {
		// Flag value 0 sets neither auto-requery nor content-observer registration.
		super(context, c, 0);
	}
}
