/*
 * Wraps a cursor and shows only the rows whose chosen text columns contain every space-separated
 * word of a filter pattern, ignoring case, while summing chosen numeric columns over the visible
 * rows. fIndex maps each visible position to an underlying row, and every move method and getCount
 * go through it and fPosition. ids holds the _id of each visible position, and sortedIDs with
 * sortedPositions hold the same ids sorted, so getPositionById is a binary search. When a new
 * pattern extends the previous one, only the rows that matched before are rescanned. Observers
 * registered here are notified on requery and invalidated on close or deactivate.
 */
package ua.quarara.common;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.Arrays;
import java.util.Locale;

public class FilterCursorWrapper extends CursorWrapper
{
	/**
	 * Number of visible rows; equals the underlying count when there is no filter.
	 */
	private int fCount;
	/**
	 * Current visible position; while filtering it also counts the matches found so far.
	 */
	private int fPosition;
	/**
	 * Maps visible position to underlying row; fTmpIndex is a scratch array of the same size that
	 * is swapped with it during incremental filtering.
	 */
	private int[] fIndex;
	private int[] fTmpIndex;
	private String fFilterString;
	private String[] fFilterItems;
	private int fFilterItemCount;
	/**
	 * _id for each visible position in its first fCount slots.
	 */
	private long[] ids;
	private long[] sortedIDs;
	private int[] sortedPositions;
	/**
	 * Lowercased text per underlying row, built on the first filter and kept until freeResources,
	 * so data changed underneath is seen only after requery.
	 */
	private String[] rowValueCache;
	private String[][] columnValueCache;
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	/**
	 * True: a row matches when all words appear in its joined text; false: one single column must
	 * contain all words.
	 */
	private final boolean fSearchAsSingleColumn;
	private final int fColumnCount;
	private final int[] fColumnIndexes;
	private final int fAggFieldCount;
	private final int[] fAggColumnIndexes;
	/**
	 * For each aggregate column, whether it is summed into fFloatAggregates or into
	 * fIntAggregates.
	 */
	private final boolean[] fIsFloatAggregate;
	private final long[] fIntAggregates;
	private final double[] fFloatAggregates;
	/**
	 * The cursor must have an _id column; construction throws otherwise.
	 */
	private final int idFieldIndex;

	public FilterCursorWrapper(
        final Cursor cursor, final String[] columnNames, String filterPattern, boolean searchAsSingleColumn,
        String[] aggregateColumns) 
	{
		super(cursor);
		fCount = 0;
		fPosition = 0;
		fSearchAsSingleColumn = searchAsSingleColumn;
		// At least one search column is required, or construction fails with a RuntimeException.
		fColumnCount = (columnNames==null ? 0 : columnNames.length);
		if (fColumnCount==0)
			throw new RuntimeException(String.format("%s: необходимо задать хотя бы один столбец для поиска.", getClass().getName()));
		fColumnIndexes = new int[fColumnCount];
		for (int i = 0; i < fColumnCount; i++)
			fColumnIndexes[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
		fAggFieldCount = (aggregateColumns==null ? 0 : aggregateColumns.length);
		fAggColumnIndexes = new int[fAggFieldCount];
		fIsFloatAggregate = new boolean[fAggFieldCount];
		fIntAggregates = new long[fAggFieldCount];
		fFloatAggregates = new double[fAggFieldCount];
		for (int i=0; i<fAggFieldCount; i++)
		{
			fAggColumnIndexes[i] = cursor.getColumnIndexOrThrow(aggregateColumns[i]);
			// With no rows the type cannot be read, so the column counts as float; otherwise the
			// first row's type decides, and text, blob or null there throws.
			if (!cursor.moveToFirst())
				fIsFloatAggregate[i] = true;
			else
			{	
		        switch (cursor.getType(fAggColumnIndexes[i])) 
		        {
		            case Cursor.FIELD_TYPE_INTEGER:
		                fIsFloatAggregate[i] = false;
		                break;
		            case Cursor.FIELD_TYPE_FLOAT:
		                fIsFloatAggregate[i] = true;
		                break;
		            default:
		            	throw new RuntimeException(
		            			String.format("%1$s: агрегатное поле '%2$s' должно быть числового типа.", 
		            				getClass().getName(), aggregateColumns[i]));
		        }
			}
		}
		resetAggregates();
		// Must be resolved before init, which reads _id from every row.
		idFieldIndex = cursor.getColumnIndexOrThrow("_id");
		init(filterPattern);
	}

	/**
	 * Rebuilds the arrays for the current underlying count and applies filterPattern.
	 * fFilterString is cleared first so setFilterString never sees the pattern as unchanged or as
	 * a narrowing. When setFilterString reports no change (null pattern), every row is made
	 * visible in its own order here.
	 */
	void init(String filterPattern)
	{
		final int cnt = fCount = super.getCount();
		fPosition = 0;
		fIndex = new int[cnt];
		fTmpIndex = new int[cnt];
		fFilterString = null;
		resetAggregates();
		if (!setFilterString(filterPattern))
		{
			ids = new long[cnt];
			sortedIDs = new long[cnt];
			sortedPositions = new int[cnt];
			for (int i = 0; i < cnt; i++)
			{
				fIndex[i] = i;
				super.moveToPosition(i);
				long id = super.getLong(idFieldIndex);
				ids[i] = id;
				sortedIDs[i] = id;
				sortedPositions[i] = i;
				addAggregates();
			}
			// An empty cursor calls sortIDsAndPositions(0, -1), which does nothing.
			sortIDsAndPositions(0, cnt - 1);
		}
	}

	/**
	 * Drops the arrays and caches and makes the wrapper look empty; runs before requery and on
	 * close or deactivate.
	 */
	void freeResources()
	{
		fCount = 0;
		fPosition = 0;
		fIndex = null;
		fTmpIndex = null;
		ids = null;
		sortedIDs = null;
		sortedPositions = null;
		rowValueCache = null;
		columnValueCache = null;
	}

	void onDeactivateOrClose()
	{
		freeResources();
        mDataSetObservable.notifyInvalidated();
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
		onDeactivateOrClose();
	}

	@Override
	public void close()
	{
		super.close();
		onDeactivateOrClose();
	}

	/**
	 * Re-reads the underlying data and then applies the same filter to the new rows; observers
	 * hear of a change only on success, and on failure the wrapper stays empty.
	 */
	@Override
	public boolean requery()
	{
		freeResources();
		boolean res = super.requery();
		if (res)
		{
			init(fFilterString);
			mDataSetObservable.notifyChanged();
		}
		return res;
	}
	
	/**
	 * Observers go to this wrapper's own observable instead of the wrapped cursor, so they hear
	 * only this wrapper's requery, close and deactivate.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) 
	{
		mDataSetObservable.registerObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
		mDataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Sum over the visible rows of the aggregate column at this index in aggregateColumns.
	 */
	public long getIntAggregate(int aggFieldIndex)
	{
		return fIntAggregates[aggFieldIndex];
	}

	public double getFloatAggregate(int aggFieldIndex)
	{
		return fFloatAggregates[aggFieldIndex];
	}
	
	private void resetAggregates()
	{
		for (int i=0; i<fAggFieldCount; i++)
		{
			fIntAggregates[i] = 0;
			fFloatAggregates[i] = 0.0d;
		}
	}

	/**
	 * Adds the values of the row the wrapped cursor is on and skips nulls, so the caller must
	 * position it first.
	 */
	private void addAggregates()
	{
		for (int i=0; i<fAggFieldCount; i++)
		{
			if (!super.isNull(fAggColumnIndexes[i]))
			{
				if (fIsFloatAggregate[i])
					fFloatAggregates[i] += getDouble(fAggColumnIndexes[i]);
				else
					fIntAggregates[i] += getLong(fAggColumnIndexes[i]);
			}
		}
	}
	
	/**
	 * Returns true when the filter changed and the visible rows, ids and aggregates were rebuilt,
	 * and false when the trimmed, lowercased pattern equals the current one.
	 */
	public boolean setFilterString(String filterPattern)
	{
		final String newFilter = (filterPattern==null ? null : filterPattern.trim().toLowerCase(Locale.getDefault())); 
		if ((newFilter!=null || fFilterString!=null) &&
		    (newFilter==null || !newFilter.equalsIgnoreCase(fFilterString)))
		{
			boolean fastSearch = false;
			if (newFilter!=null)
			{
				// разбиваем шаблон по пробелам (в том числе повторяющимся) и заново собираем в строку с единичными пробелами
				String[] newFilterItems = newFilter.split("[ ]+");
				String newFilterString = IBS.join(newFilterItems, " ");
				if (newFilterString.equalsIgnoreCase(fFilterString))
					return false;
				// Example: current "ab", new "abc": any row containing "abc" also contains "ab",
				// so only the prevCount rows that matched before are rescanned.
				fastSearch = (fFilterString!=null && fFilterString.length()>0 && newFilterString.contains(fFilterString));
				fFilterString = newFilterString;
				fFilterItems = newFilterItems;
				fFilterItemCount = fFilterItems.length;
			}
			else
				fFilterString = null;
			// Visible count under the previous filter, which is the part of fIndex that a fast
			// search rescans.
			final int prevCount = fCount;
			final int cnt = fCount = super.getCount();
			ids = new long[cnt];
			resetAggregates();
			if (fFilterString!=null && fFilterString.length()>0)
			{
				// fPosition counts matches during the scan and ends as the new visible count.
				fPosition = 0;
				// ids are rebuilt on every call, the value caches only once
				for (int i=0; i<cnt; i++)
				{
					super.moveToPosition(i);
					ids[i] = super.getLong(idFieldIndex);
				}
				if (fSearchAsSingleColumn)
				{
					if (rowValueCache==null)
					{
						rowValueCache = new String[cnt];
						StringBuilder sb = new StringBuilder(250);
						CharArrayBuffer buffer = new CharArrayBuffer(100);
						for (int i=0; i<cnt; i++)
						{
							super.moveToPosition(i);
							if (sb.length()>0)
								sb.delete(0, sb.length()-1);
							for (int j=0; j<fColumnCount; j++)
							{
								if (!isNull(fColumnIndexes[j]))
								{
									copyStringToBuffer(fColumnIndexes[j], buffer);
									if (buffer.sizeCopied>0)
									{
										sb.append(buffer.data, 0, buffer.sizeCopied);
										sb.append(" ");
									}
								}
							}
							rowValueCache[i] = sb.toString().toLowerCase(Locale.getDefault());
						}
					}
					if (fastSearch)
					{
						// Scans only the rows that matched before, in visible order, writing the
						// survivors to fTmpIndex; the swap then makes it the live index.
						for (int i = 0; i < prevCount; i++)
						{
							boolean found = true;
							for (int k = 0; k < fFilterItemCount; k++)
								if (!rowValueCache[fIndex[i]].contains(fFilterItems[k]))
								{
									found = false;
									break;
								}
							if (found)
							{
								fTmpIndex[fPosition++] = fIndex[i];
							}
						}
						int[] tmp = fIndex;
						fIndex = fTmpIndex;
						fTmpIndex = tmp;
					}
					else
					{
						for (int i = 0; i < cnt; i++)
						{
							boolean found = true;
							for (int k = 0; k < fFilterItemCount; k++)
								if (!rowValueCache[i].contains(fFilterItems[k]))
								{
									found = false;
									break;
								}
							if (found)
							{
								fIndex[fPosition++] = i;
							}
						}
					}
				}
				else
				{
					// Null cells are cached as empty text, so they match only when every word is
					// empty.
					if (columnValueCache==null)
					{
						columnValueCache = new String[cnt][fColumnCount];
						for (int i=0; i<cnt; i++)
						{
							super.moveToPosition(i);
							for (int j=0; j<fColumnCount; j++)
								columnValueCache[i][j] = (isNull(fColumnIndexes[j]) ? "" : getString(fColumnIndexes[j]).toLowerCase(Locale.getDefault()));
						}
					}
					if (fastSearch)
					{
						for (int i=0; i<prevCount; i++)
						{
							for (int j=0; j<fColumnCount; j++)
							{
								boolean found = true;
								for (int k=0; k<fFilterItemCount; k++)
									if (!columnValueCache[fIndex[i]][j].contains(fFilterItems[k]))
									{
										found = false;
										break;
									} 
								// Stop at the first matching column so that a row is added only
								// once.
								if (found)
								{
									fTmpIndex[fPosition++] = fIndex[i];
									break;
								}
							}
						}
					    int[] tmp = fIndex;
					    fIndex = fTmpIndex;
					    fTmpIndex = tmp;
					}
					else
						for (int i=0; i<cnt; i++)
						{
							for (int j=0; j<fColumnCount; j++)
							{
								boolean found = true;
								for (int k=0; k<fFilterItemCount; k++)
									if (!columnValueCache[i][j].contains(fFilterItems[k]))
									{
										found = false;
										break;
									} 
								if (found)
								{
									fIndex[fPosition++] = i;
									break;
								}
							}
						}
				}
				// Aggregates are summed only over the matching rows.
				fCount = fPosition;
				final int matchCount = fCount; 
				final int[] idx = fIndex;
				for (int i=0; i<matchCount; i++)
				{
					super.moveToPosition(idx[i]);
					addAggregates();
				}
			}
			else
				for (int i=0; i<cnt; i++)
				{
					fIndex[i] = i;
					super.moveToPosition(i);
					ids[i] = super.getLong(idFieldIndex);
					addAggregates();
				}
			// Copies the _id of each visible row into ids[0..fCount-1] and sorts a copy with its
			// positions. Example: visible ids [9, 4, 7] give sortedIDs [4, 7, 9] and
			// sortedPositions [1, 2, 0], so getPositionById(7) returns 2.
			sortedIDs = new long[fCount];
			sortedPositions = new int[fCount];
			for (int i=0; i<fCount; i++)
			{
				sortedIDs[i] = ids[fIndex[i]];
				sortedPositions[i] = i;
			}
			for (int i=0; i<fCount; i++)
				ids[i] = sortedIDs[i];
			sortIDsAndPositions(0, fCount - 1);
			fPosition = 0;
			super.moveToFirst();
			return true;
		}
		return false;
	}

	/**
	 * In-place quicksort of sortedIDs over l..r that swaps sortedPositions in step; it recurses on
	 * the left part and loops on the right, and does nothing when l > r.
	 */
	private void sortIDsAndPositions(int l, int r)
	{
		if (l <= r)
		{
			do
			{
				int i = l;
				int j = r;
				long p = sortedIDs[(l + r) >>> 1];
				do
				{
					while (sortedIDs[i] < p)
						i++;
					while (sortedIDs[j] > p)
						j--;
					if (i <= j)
					{
				        int t1 = sortedPositions[i]; 
				        sortedPositions[i] = sortedPositions[j];
				        sortedPositions[j] = t1;
				        long t2 = sortedIDs[i]; 
				        sortedIDs[i] = sortedIDs[j];
				        sortedIDs[j] = t2;
				        i++;
				        j--;
					}
				}
				while (i <= j);
				if (i > j)
				{
					if (l < j)
						sortIDsAndPositions(l, j);
					l = i;
					if (i >= r)
						return;
				}
			}
			while (true);
		}
	}
	
	/**
	 * Takes a visible position, not an underlying row number.
	 */
	public long getIdByPosition(int position)
	{
		return ids[position];
	}
	
	/**
	 * Returns the visible position of id, or -1 when no visible row has that id.
	 */
	public int getPositionById(long id)
	{
        int res = Arrays.binarySearch(sortedIDs, id);
        return (res>=0 ? sortedPositions[res] : -1);
	}
	
	public boolean isFiltered()
	{
		return (fFilterString!=null && fFilterString.length()>0);
	}

	/**
	 * Relative moves go through moveToPosition, so they step over visible positions only.
	 */
	@Override
	public boolean move(int offset)
	{
		return moveToPosition(fPosition+offset);
	}

	@Override
	public boolean moveToNext()
	{
		return moveToPosition(fPosition+1);
	}

	@Override
	public boolean moveToPrevious()
	{
		return moveToPosition(fPosition-1);
	}

	@Override
	public boolean moveToFirst()
	{
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast()
	{
		return moveToPosition(fCount-1);
	}

	/**
	 * The position is mapped through fIndex; a position outside 0..fCount-1 returns false and
	 * leaves fPosition unchanged.
	 */
	@Override
	public boolean moveToPosition(int position)
	{
		boolean moved = false;
		if (position<fCount && position>=0)
		{
			moved = super.moveToPosition(fIndex[position]);
			if (moved)
				fPosition = position;
		}
		return moved;
	}

	@Override
	public int getCount()
	{
		return fCount;
	}

	@Override
	public int getPosition()
	{
		return fPosition;
	}
}
