/*
 * Rows are built in two stages. newView inflates the layout for each new row and caches its field
 * views, custom views, headers and char buffers in a ViewHolder kept as the view's tag; bindView
 * then fills them from the cursor's current row. Column indexes are looked up by name and cached
 * in the FieldDef objects whenever another cursor arrives, so a FieldDef array belongs to one
 * adapter. Headers are decided by peeking at the previous row, and onBindView runs last, after the
 * values and headers are set.
 */
package ua.quarara.common;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ua.quarara.compat.IBSCursorAdapter;

/**
 * List adapter that binds cursor columns into the TextViews of a row layout and splits the rows
 * into sections. The row layout may hold a category header (R.id.catHeader) and a group header
 * (R.id.groupHeader); each is shown only on the first row of its category or group. The
 * category value is bound like any other field, into the view of the field of kind CAT_FIELD
 * (OldParams: into R.id.catHeader itself, and the group value into R.id.groupHeader).
 */
public class IBSSectioningAdapter extends IBSCursorAdapter {

	/**
	 * TEXT values are read as strings, while LONG and DOUBLE go through getLong and getDouble so
	 * that displayFormat receives a number.
	 */
	public static enum FieldType { TEXT, LONG, DOUBLE }

	/**
	 * HIDDEN makes the view gone; IF_NOT_EMPTY makes it gone when the value is NULL or empty.
	 */
	public static enum FieldVisibility { VISIBLE, HIDDEN, IF_NOT_EMPTY }

	public static enum FieldKind { FIELD, CAT_FIELD, GROUP_FIELD }

	/**
	 * Runs after each row is bound, to style it beyond the plain values.
	 */
	public interface OnBindView {
		void onBindView(View view, Context context, Cursor cursor, ViewHolder holder);
	}

	public static class FieldDef {
		public final String fieldName;
		public final FieldType fieldType;
		/** A java.util.Formatter pattern for the value; "" shows the value as it is. */
		public final String displayFormat;
		public final int viewID;
		/**
		 * Size of a reusable char buffer for an unformatted TEXT field; 0 reads a new String on
		 * every bind.
		 */
		public final int charBufSize;
		public final FieldKind fieldKind;
		private FieldVisibility visibility;
		/**
		 * Filled by bindView for the cursor in use.
		 */
		private int columnIndex;

		public FieldDef(String fieldName, FieldType fieldType, String displayFormat, int viewID,
				FieldVisibility visibility, int charBufSize, FieldKind fieldKind) {
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			// A null format is stored as "", which bindField treats as no format.
			this.displayFormat = displayFormat == null ? "" : displayFormat;
			this.viewID = viewID;
			this.visibility = visibility;
			this.charBufSize = charBufSize;
			this.fieldKind = fieldKind;
		}

		public FieldDef(String fieldName, FieldType fieldType, String displayFormat, int viewID,
				FieldVisibility visibility, int charBufSize) {
			this(fieldName, fieldType, displayFormat, viewID, visibility, charBufSize, FieldKind.FIELD);
		}

		/**
		 * Takes effect from the next bound row.
		 */
		public void setVisibility(FieldVisibility visibility) {
			this.visibility = visibility;
		}
	}

	public static class Params {
		final Context context;
		final Cursor cursor;
		final int layout;
		/**
		 * Null in OldParams until createAdapter fills it. The adapter's constructor loops over it,
		 * so it must be set before the adapter is made.
		 */
		FieldDef[] fieldDefs;
		int[] customViewIDs;
		OnBindView onBindView;

		public Params(Context context, Cursor cursor, int layout, FieldDef[] fieldDefs) {
			this.context = context;
			this.cursor = cursor;
			this.layout = layout;
			this.fieldDefs = fieldDefs;
		}

		/**
		 * Views looked up in each row for the caller's own use, in ViewHolder.customViews.
		 */
		public void setCustomViewIDs(int[] customViewIDs) {
			this.customViewIDs = customViewIDs;
		}

		public void setOnBindView(OnBindView onBindView) {
			this.onBindView = onBindView;
		}
	}

	/**
	 * Parameters as parallel lists, one entry per field in the order of fieldNames. Unset lists
	 * default to TEXT, "", VISIBLE and no char buffer.
	 */
	public static class OldParams extends Params {
		private final String[] fieldNames;
		private final int[] viewIDs;
		private FieldType[] fieldTypes;
		private String[] displayFormats;
		private FieldVisibility[] fieldVisibility;
		private int[] charBufSizes;
		public String catFieldName;
		public String groupFieldName;

		public OldParams(Context context, Cursor cursor, int layout, String[] fieldNames, int[] viewIDs) {
			super(context, cursor, layout, null);
			this.fieldNames = fieldNames;
			this.viewIDs = viewIDs;
		}

		public void setFieldTypes(FieldType... fieldTypes) {
			this.fieldTypes = fieldTypes;
		}

		public void setDisplayFormats(String... displayFormats) {
			this.displayFormats = displayFormats;
		}

		public void setFieldVisibility(FieldVisibility... fieldVisibility) {
			this.fieldVisibility = fieldVisibility;
		}

		public void setCharBufSizes(int... charBufSizes) {
			this.charBufSizes = charBufSizes;
		}

		public int getFieldCount() {
			return fieldNames.length;
		}

		public IBSSectioningAdapter createAdapter() {
			final int cnt = fieldNames.length;
			// Example: fields {name, price} with catFieldName "cat" and no group field give three
			// defs: name, price, and cat bound into R.id.catHeader. Each optional array must have
			// at least as many entries as fieldNames.
			FieldDef[] defs = new FieldDef[cnt + (catFieldName != null ? 1 : 0) + (groupFieldName != null ? 1 : 0)];
			for (int i = 0; i < cnt; i++)
				defs[i] = new FieldDef(fieldNames[i],
						fieldTypes != null ? fieldTypes[i] : FieldType.TEXT,
						displayFormats != null ? displayFormats[i] : "",
						viewIDs[i],
						fieldVisibility != null ? fieldVisibility[i] : FieldVisibility.VISIBLE,
						charBufSizes != null ? charBufSizes[i] : 0);
			// i carries on after the plain fields, so the category def and then the group def take
			// the last slots.
			int i = cnt;
			if (catFieldName != null)
				defs[i++] = new FieldDef(catFieldName, FieldType.TEXT, "", R.id.catHeader,
						FieldVisibility.VISIBLE, 0, FieldKind.CAT_FIELD);
			if (groupFieldName != null)
				defs[i] = new FieldDef(groupFieldName, FieldType.TEXT, "", R.id.groupHeader,
						FieldVisibility.VISIBLE, 0, FieldKind.GROUP_FIELD);
			fieldDefs = defs;
			return new IBSSectioningAdapter(this);
		}
	}

	public static class ViewHolder {
		/** One view per field, in field order; null where the row has no such view. */
		public TextView[] views;
		public View[] customViews;
		/**
		 * Looked up in every row whether or not a category or group field exists; null when the
		 * layout lacks the view.
		 */
		View catHeader;
		View groupHeader;
		/**
		 * A null entry means the field has no buffer size.
		 */
		CharArrayBuffer[] charBuffers;
	}

	private final FieldDef[] fieldDefs;
	private final int[] customViewIDs;
	private final OnBindView onBindView;
	private final int layout;
	private final LayoutInflater inflater;
	/**
	 * The defs of these kinds; if several share a kind, the last one wins.
	 */
	private FieldDef catField, groupField;
	/** The cursor whose column indexes the field definitions hold. */
	private Cursor indexedCursor;
	/**
	 * Scratch buffers shared by all rows, used to compare header values without making a String
	 * per row.
	 */
	private final CharArrayBuffer catBuf = new CharArrayBuffer(64), groupBuf = new CharArrayBuffer(64),
			prevBuf = new CharArrayBuffer(64);

	public IBSSectioningAdapter(Params p) {
		super(p.context, p.cursor);
		fieldDefs = p.fieldDefs;
		customViewIDs = p.customViewIDs;
		onBindView = p.onBindView;
		layout = p.layout;
		inflater = LayoutInflater.from(p.context);
		for (FieldDef f : fieldDefs)
			if (f.fieldKind == FieldKind.CAT_FIELD)
				catField = f;
			else if (f.fieldKind == FieldKind.GROUP_FIELD)
				groupField = f;
	}

	public ViewHolder getViewHolder(View rowView) {
		return (ViewHolder) rowView.getTag();
	}

	public FieldDef fieldByViewID(int viewID) {
		for (FieldDef f : fieldDefs)
			if (f.viewID == viewID)
				return f;
		return null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// parent supplies the layout params, but the list adds the view itself, hence false.
		View view = inflater.inflate(layout, parent, false);
		ViewHolder holder = new ViewHolder();
		final int cnt = fieldDefs.length;
		holder.views = new TextView[cnt];
		holder.charBuffers = new CharArrayBuffer[cnt];
		// holder.views[i] lines up with fieldDefs[i]; the cast needs every field view to be a
		// TextView.
		for (int i = 0; i < cnt; i++) {
			holder.views[i] = (TextView) view.findViewById(fieldDefs[i].viewID);
			if (fieldDefs[i].charBufSize > 0)
				holder.charBuffers[i] = new CharArrayBuffer(fieldDefs[i].charBufSize);
		}
		final int customCnt = customViewIDs == null ? 0 : customViewIDs.length;
		holder.customViews = new View[customCnt];
		for (int i = 0; i < customCnt; i++)
			holder.customViews[i] = view.findViewById(customViewIDs[i]);
		holder.catHeader = view.findViewById(R.id.catHeader);
		holder.groupHeader = view.findViewById(R.id.groupHeader);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Indexes are read again only when the adapter is given another cursor; a missing column
		// throws IllegalArgumentException here.
		if (cursor != indexedCursor) {
			for (FieldDef f : fieldDefs)
				f.columnIndex = cursor.getColumnIndexOrThrow(f.fieldName);
			indexedCursor = cursor;
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		for (int i = 0; i < fieldDefs.length; i++)
			if (holder.views[i] != null)
				bindField(cursor, fieldDefs[i], holder.views[i], holder.charBuffers[i]);

		// A header opens its section: it is shown when the row's value differs from the previous
		// row's, and a new category also opens a new group.
		boolean showCat = catField != null, showGroup = groupField != null;
		// Row 0 has no earlier row, so it shows every header that exists.
		if ((showCat || showGroup) && cursor.getPosition() > 0) {
			if (catField != null) cursor.copyStringToBuffer(catField.columnIndex, catBuf);
			if (groupField != null) cursor.copyStringToBuffer(groupField.columnIndex, groupBuf);
			// moveToNext below puts the cursor back on this row before onBindView sees it. prevBuf
			// holds the previous category until sameCat is computed, then the previous group.
			// Example: rows (A,x), (A,y), (B,y) show both headers on row 1, only the group header
			// on row 2, and both on row 3, because its category changed.
			cursor.moveToPrevious();
			if (catField != null) cursor.copyStringToBuffer(catField.columnIndex, prevBuf);
			boolean sameCat = catField == null || IBS.equals(catBuf, prevBuf);
			if (groupField != null) cursor.copyStringToBuffer(groupField.columnIndex, prevBuf);
			showCat = !sameCat;
			showGroup = groupField != null && (!sameCat || !IBS.equals(groupBuf, prevBuf));
			cursor.moveToNext();
		}
		if (holder.catHeader != null)
			holder.catHeader.setVisibility(showCat ? View.VISIBLE : View.GONE);
		if (holder.groupHeader != null)
			holder.groupHeader.setVisibility(showGroup ? View.VISIBLE : View.GONE);

		if (onBindView != null)
			onBindView.onBindView(view, context, cursor, holder);
	}

	private static void bindField(Cursor cursor, FieldDef f, TextView view, CharArrayBuffer buf) {
		final int col = f.columnIndex;
		boolean isEmpty;
		// A buffer is used only for unformatted TEXT; there, only zero copied characters count as
		// empty.
		if (buf != null && f.fieldType == FieldType.TEXT && f.displayFormat.length() == 0) {
			cursor.copyStringToBuffer(col, buf);
			view.setText(buf.data, 0, buf.sizeCopied);
			isEmpty = buf.sizeCopied == 0;
		} else {
			String text;
			// NULL becomes "" before any format, so IF_NOT_EMPTY hides it. String.format uses the
			// default locale: LONG 1234 with "%,d" shows "1,234" in an English locale, and DOUBLE
			// 3.5 with "%.2f" shows "3.50".
			if (cursor.isNull(col))
				text = "";
			else if (f.fieldType == FieldType.LONG)
				text = f.displayFormat.length() == 0 ? String.valueOf(cursor.getLong(col)) : String.format(f.displayFormat, cursor.getLong(col));
			else if (f.fieldType == FieldType.DOUBLE)
				text = f.displayFormat.length() == 0 ? String.valueOf(cursor.getDouble(col)) : String.format(f.displayFormat, cursor.getDouble(col));
			else
				text = f.displayFormat.length() == 0 ? cursor.getString(col) : String.format(f.displayFormat, cursor.getString(col));
			view.setText(text);
			isEmpty = text.length() == 0;
		}
		int visibility;
		switch (f.visibility) {
		case HIDDEN: visibility = View.GONE; break;
		case IF_NOT_EMPTY: visibility = isEmpty ? View.GONE : View.VISIBLE; break;
		default: visibility = View.VISIBLE;
		}
		// Skips the call when the visibility would not change.
		if (view.getVisibility() != visibility)
			view.setVisibility(visibility);
	}
}
