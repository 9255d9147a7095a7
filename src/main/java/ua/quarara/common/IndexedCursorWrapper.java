/*
 * Cursor wrapper that caches every row's id so ids can be looked up by position in constant time
 * and positions by id with a binary search. The cache is built at construction and after requery,
 * from one pass over the rows and an in-place quicksort of ids that carries positions along.
 * deactivate and close drop the arrays; lookups need a live cache.
 */
package ua.quarara.common;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;

public class IndexedCursorWrapper extends CursorWrapper {

	private final Cursor fCursor;
	private final int idFieldIndex;
	private long[] ids;

	private long[] sortedIDs;
	private int[] sortedPositions;

	public IndexedCursorWrapper(Cursor cursor) {
		super(cursor);
		fCursor = cursor;
		// The column must exist, otherwise getColumnIndexOrThrow throws IllegalArgumentException.
		idFieldIndex = cursor.getColumnIndexOrThrow("_id");
		initCache();
	}

	public IndexedCursorWrapper(Cursor cursor, String idFieldName) {
		super(cursor);
		fCursor = cursor;
		idFieldIndex = cursor.getColumnIndexOrThrow(idFieldName);
		initCache();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		freeCache();
	}

	@Override
	public boolean requery() {
		freeCache();
		boolean b = super.requery();
		initCache();
		return b;
	}

	@Override
	public void close() {
		freeCache();
		super.close();
	}

	private void initCache() {
		int count = fCursor.getCount();
		ids = new long[count];
		sortedIDs = new long[count];
		sortedPositions = new int[count];
		for (int i = 0; i < count; i++) {
			// Walks every row, so the cursor is left on the last row; an empty cursor is not moved
			// and sorts nothing.
			this.moveToPosition(i);
			long id = fCursor.getLong(idFieldIndex);

			ids[i] = id;

			sortedIDs[i] = id;
			sortedPositions[i] = i;
		}

		sortIDsAndPositions(0, count - 1);
	}
	
	void freeCache() {
		ids = null;
		sortedIDs = null;
		sortedPositions = null;
	}

	// Quicksort of the ids, keeping the cursor positions in step; the right part is handled by the loop
	private void sortIDsAndPositions(int l, int r) {

		long[] sortedIDs = this.sortedIDs;
		int[] sortedPositions = this.sortedPositions;
			
		if (l > r) return;
		while (true) {
			int i = l, j = r;

			// Middle element as pivot, with an unsigned shift so l + r cannot go negative.
			// Example: ids 30, 10, 20 at positions 0, 1, 2 sort to 10, 20, 30 with positions 1, 2,
			// 0.
			long p = sortedIDs[(l + r) >>> 1];
			do {
				while (sortedIDs[i] < p) i++;
				while (sortedIDs[j] > p) j--;
				if (i <= j) {
					int t = sortedPositions[i];
					sortedPositions[i] = sortedPositions[j];
					sortedPositions[j] = t;

					long u = sortedIDs[i];
					sortedIDs[i] = sortedIDs[j];
					sortedIDs[j] = u;

					i++; j--;
				}
			} while(i <= j);

			if (l < j)
				sortIDsAndPositions(l, j);

			l = i;
			if (l >= r)
				return;
		}
	}

	public long getIdByPosition(int position) {
		// Position must lie in 0 to count - 1 and the cache must be built.
		return ids[position];
	}

	public int getPositionById(long id) {
		// With duplicate ids any matching position may be returned; an id not present gives a
		// negative index, and the array access throws.
		return sortedPositions[Arrays.binarySearch(sortedIDs, id)];
	}
}
