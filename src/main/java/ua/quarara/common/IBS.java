/*
 * Static helpers for an Android app, never instantiated: array and string joining and lookup,
 * digit-pattern tests, two in-place quicksorts that hand every swap to a callback, XML pull-parser
 * readers that turn row elements into ContentValues, styled toasts, message-dialog factories,
 * theme color lookup, and small numeric and null helpers. The info, warning and error toast
 * overloads all lead to showToast, which first cancels the toasts it last showed, held in the
 * shared static lastToasts. The messageDialog and showMessageDialog overloads resolve string
 * resources and button sets, then build through buildMessageDialog. BugReporter keeps its own
 * static key and extra-info handler, and each of its reporting calls does nothing until a key is
 * set.
 */
package ua.quarara.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IBS {
	/**
	 * Preference key used as a literal string; changing the text would stop any value already
	 * saved under the old key from being found.
	 */
	public static final String PREFS_NOT_FIRST_LAUNCH 	= "$NOT_FIRST_LAUNCH$";

	public static final int ACTIVITY_RESULT_OK 			= Activity.RESULT_OK;
	public static final int ACTIVITY_RESULT_CANCEL 		= Activity.RESULT_CANCELED;
	
	/**
	 * Bundle argument keys; the code that puts a value and the code that reads it must use the
	 * same constant for the value to round-trip.
	 */
	public static final String ARGUMENT_POSITION 		= "arg_position";
	public static final String ARGUMENT_SHOW_MODE 		= "arg_show_mode";
	public static final String ARGUMENT_VIEWPAGER_MODE	= "arg_viewpager_mode";
	public static final String ARGUMENT_REC_ID 			= "arg_rec_id";	

	/**
	 * The digit bounds are held as int code points, so charToDigit can compare and subtract chars
	 * directly, e.g. '7' minus '0' gives 7.
	 */
	private static final int digit_0 					= '0';
	private static final int digit_9 					= '9';

	private static final String LOG_TAG 				= "IBS";
	
	/**
	 * Passes Log.d's return value through; every message shares LOG_TAG, so filtering logcat by
	 * that tag shows them all.
	 */
	public static final int logDebugMessage(String logString) {
		return Log.d(LOG_TAG, logString);
	}
	
	/**
	 * Join two or more arrays for same type of objects
	 */
	public static <T> T[] join(T[]... arrays) {
        // Elements are gathered in a list so the total length need not be known in advance; null
        // arrays add nothing, e.g. {1,2}, null, {3} gives {1,2,3}.
        List<T> output = new ArrayList<T>();
        for (T[] array : arrays) {
            if (array != null) {                
                output.addAll(Arrays.asList(array));
            }
        }
        // The result's element type comes from the runtime component type of the first array, so
        // at least one array must be passed and arrays[0] must be non-null; a String[] first
        // yields a String[] result.
        return output.toArray((T[]) Array.newInstance(arrays[0].getClass().getComponentType(), output.size()));
	}

	
	/**
	 * Each element goes through String.valueOf, so a null element shows up as the text "null"; a
	 * null or empty iterable yields "". Example: ["a","b"] with "-" gives "a-b".
	 */
	public static String join(Iterable<? extends Object> elements, CharSequence separator) {
	    StringBuilder builder = new StringBuilder();
	    if (elements != null) {
	        Iterator<? extends Object> iter = elements.iterator();
	        // The separator is written before every element after the first, so the result never
	        // ends with a separator.
	        if (iter.hasNext()) {
	            builder.append(String.valueOf(iter.next()));
	            while (iter.hasNext()) {
	                builder.append(separator).append(String.valueOf(iter.next()));
	            }
	        }
	    }
	    return builder.toString();
	} 
	
	
	/**
	 * Unlike the Iterable version, this calls toString on each element, so the array and every
	 * element must be non-null; an empty array returns "".
	 */
	public static <T> String join(T[] elements, CharSequence separator) {
        StringBuilder builder = new StringBuilder();
        if (elements.length > 0) {
            builder.append(elements[0].toString());
            for (int i = 1; i < elements.length; i++) {
                builder.append(separator).append(elements[i].toString());
            }
        }
        return builder.toString();
	} 
	/**
	 * StringBuilder.append appends a null String as "null", so null entries are allowed here, but
	 * the array itself must be non-null.
	 */
	public static String join(String[] elements, CharSequence separator) {
        StringBuilder builder = new StringBuilder();
        if (elements.length > 0) {
            builder.append(elements[0]);
            for (int i = 1; i < elements.length; i++) {
                builder.append(separator).append(elements[i]);
            }
        }
        return builder.toString();
	} 

	
	/**
	 * Checks whether {@code array} contains {@code value}
	 */	
	public static <T> boolean contains(final T[] array, final T value) {
		boolean result = false;
		if (array != null) {
			for(T element: array) {
				// The identity test matches a null value against a null element, and equals is
				// only called when value is non-null, so equals is never invoked on null.
				if (element == value || (value != null && value.equals(element))) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Finds an index of an element in an array
	 */	
	public static <T> int indexOf(final T[] array, final T value) {
		// Returns the index of the first match by the same rule as contains, or -1 when the array
		// is null or holds no match.
		int result = -1;
		if (array != null) {
			int i = 0;
			for (T element : array) {
				if (element == value || (value != null && value.equals(element))) {
					result = i;
					break;
				}
				i++;
			}
		}
		return result;
	}
	/**
	 * Parses a string to a corresponding enum value taking into account only value names ignoring case
	 */
    public static <T extends Enum<T>> T enumValueFromString(Class<T> enumType, String name) {
        if (enumType == null || name == null) {
            throw new NullPointerException("enumType == null || name == null");
        }
        if (!enumType.isEnum()) {
            throw new IllegalArgumentException(enumType + " is not an enum type");
        }
        // Constants are scanned in declaration order and the first case-insensitive match is
        // returned, so "red" finds RED; if two names differ only in case, the first declared wins.
        for (T value : enumType.getEnumConstants()) {
            if (name.equalsIgnoreCase(value.name())) {
                return value;
            }
        }
        // An unknown name raises IllegalArgumentException instead of returning null, so callers
        // must catch it for untrusted text.
        throw new IllegalArgumentException(name + " is not a constant in " + enumType.getName());
    }
	
	/**
	 * Dumb comparison (by elements in the same order)
	 */
	public static boolean equals(final CharArrayBuffer a, final CharArrayBuffer b) {
		// The same reference, including both null, counts as equal; otherwise only the first
		// sizeCopied chars are compared and anything after them in data is ignored.
		boolean result = true; 
		if (a != b) {
			// Different lengths end the check early, e.g. buffers holding "ab" and "abc" give
			// false without looking at any char.
			if (a == null || b == null || a.sizeCopied != b.sizeCopied) {
				result = false;
			}
			else {
				for (int i = 0; i < a.sizeCopied; i++) {
					if (a.data[i] != b.data[i]) {
						result = false;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Removes time portion from a Calendar instance
	 */
	public static Calendar removeTimePortion(Calendar dateTime) {
		// The given Calendar is changed in place and the same instance is returned, so the
		// caller's object loses its time too; date fields and time zone stay as they were.
		dateTime.set(java.util.Calendar.HOUR_OF_DAY, 0);
		dateTime.set(java.util.Calendar.MINUTE, 0);
		dateTime.set(java.util.Calendar.SECOND, 0);
		dateTime.set(java.util.Calendar.MILLISECOND, 0);
		
		return dateTime;
	}
	

	/**
	 * Whether the string composed by a single repeating character
	 * @param s a string to be checked
	 * @return whether the string composed of a single repeating character
	 */
	public static boolean isStringOfSingleChar(String s) {
		// Null or empty gives false, one char gives true; "aaa" is true, while "aab" fails at
		// index 2.
		boolean result = false;
		
		if (s != null && s.length() != 0) {
			char singleChar = s.charAt(0);
			int count = s.length();
			result = true; 
			for (int i = 1; i < count; i++) {
				if (s.charAt(i) != singleChar) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	
	public static int charToDigit(char c) {
		// Returns the digit value for '0' to '9' and -1 for any other char, which
		// isStringOfConsecutiveDigits uses as its non-digit marker.
		int result = -1;
		if (c >= digit_0 && c <= digit_9) {
			result = c - digit_0;
		}
		return result;
	}
	
	
	/**
	 * Whether the string composed by consecutive digits (12345, 9876..) (increasingly or decreasingly)
	 * @param s a string to check
	 * @return whether the string composed by consecutive digits 
	 */
	public static boolean isStringOfConsecutiveDigits(final String s) {
		// Null or empty strings and strings starting with a non-digit return false without further
		// checks.
		boolean result = false;
		
		if (s != null && s.length() != 0) {
			int prevDigit = charToDigit(s.charAt(0));			
			if (prevDigit >= 0) {
				int count = s.length();
				if (count == 1) { // single digit is considered as consecutive for simplicity of use in other methods
					result = true;
				}
				else {
					int currDigit = charToDigit(s.charAt(1));
					if (currDigit >= 0) {
						// The first step fixes the direction, +1 ascending or -1 descending, and
						// every later step must equal it. "3210" steps -1, -1, -1 and is true;
						// "13" steps 2 and is false; "1232" breaks at its last step and is false.
						int deltaSign = currDigit - prevDigit;
						prevDigit = currDigit;
						if (Math.abs(deltaSign) == 1) {
							if (count == 2) {
								result = true;
							}
							else {
								result = true;
								for (int i = 2; i < count; i++) {
									currDigit = charToDigit(s.charAt(i));
									// A non-digit anywhere after the first two chars ends the
									// check with false, e.g. "12a".
									if (currDigit < 0 || (currDigit - prevDigit) != deltaSign) {
										result = false;
										break;
									}
									prevDigit = currDigit;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Callback the two custom sorts call for each swap; index1 and index2 are positions in the
	 * array being sorted and data is the caller's object passed through unchanged.
	 */
	public interface CustomSortHandler {
		void exchangeValues(int index1, int index2, Object data);
	}

	/**
	 * Quicksort of array[l..r], both ends inclusive, in case-insensitive order, that never swaps
	 * by itself: the handler must swap array[i] and array[j] (and any parallel data), since later
	 * comparisons read array again. Pass l=0 and r=length-1 to sort everything; r below l does
	 * nothing.
	 */
	public static void customSortStringArray(final String[] array, final CustomSortHandler handler, final Object data, int l, int r) {
		if (l <= r) {
			while (true) {
				int i = l;
				int j = r;
				
				// The middle element is the pivot; the unsigned shift halves l+r correctly even if
				// the sum overflows int. The pivot value is copied into x, so it stays fixed while
				// its slot is swapped.
				String x = array[(l + r) >>> 1]; 
				
				do {
					while (array[i].compareToIgnoreCase(x) < 0) {
						i = i + 1;
					}
					while (array[j].compareToIgnoreCase(x) > 0) {
						j = j - 1;
					}
					
		            // if the indexes have not crossed, swap
		            if (i <= j) {
		            	handler.exchangeValues(i, j, data);
		            	i++;
		            	j--;
		            }				
				} while (i <= j);
				
	            // now recursively sort the lower half                                    
	            if (l < j) {
	            	// Only the left part is sorted recursively; the right part is handled by the
	            	// next loop pass with l moved to i.
	            	customSortStringArray(array, handler, data, l, j);
	            }
	
	            // recursively sort the upper half
	            l = i;                                    
				// Once i reaches r, the right part holds at most one element and the sort of this
				// range is finished.
				if (i >= r) {
					break;
				}				
			}
		}
	}

	
	/**
	 * Same algorithm and handler contract as customSortStringArray, comparing long values
	 * numerically instead of strings.
	 */
	public static void customSortArray(final long[] array, final CustomSortHandler handler, final Object data, int l, int r) {
		if (l <= r) {
			while (true) {
				int i = l;
				int j = r;
				
				long x = array[(l + r) >>> 1]; 
				
				do {
					while (array[i] < x) {
						i = i + 1;
					}
					while (array[j] > x) {
						j = j - 1;
					}
					
		            // if the indexes have not crossed, swap
		            if (i <= j) {
		            	handler.exchangeValues(i, j, data);
		            	i++;
		            	j--;
		            }				
				} while (i <= j);
				
	            // now recursively sort the lower half                                    
	            if (l < j) {
	            	customSortArray(array, handler, data, l, j);
	            }
	
	            // recursively sort the upper half
	            l = i;                                    
				if (i >= r) {
					break;
				}				
			}
		}
	}	
	
	
	/**
	 * Requires values sorted in the same case-insensitive order, e.g. by customSortStringArray.
	 * Returns a match's index, or the bitwise complement of the insertion point when absent. For
	 * {"a","c"} and "b": mid 0 sets low 1, mid 1 sets high 0, giving ~1 = -2; ~(-2) gives back
	 * insertion index 1.
	 */
	public static int binarySearchIgnoreCase(final String[]values, final String searchedValue) {
		int low = 0;
		int high = values.length - 1;
		
		while (low <= high) {
			int mid = (low + high) >>> 1;
			String midVal = values[mid];
			
			int cmp = midVal.compareToIgnoreCase(searchedValue);
			if (cmp < 0) {
				low = mid + 1;				
			}
			else if (cmp > 0) {
				high = mid - 1;
			}
			else {
				return mid;
			}
		}
		
		return ~low;
	}
	

	/**
	 * Linear scan over the adapter's item ids; returns the first position whose id matches, or -1
	 * when none does.
	 */
	public static int getSpinnerPositionById(Spinner spinner, long id) {
		int result = -1;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemIdAtPosition(i) == id) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Returns true whenever the view is visible, whether or not requestFocus succeeds; a null or
	 * non-visible view returns false and the input method manager is not touched.
	 */
	public static boolean setFocusAndHideSoftKeyboard(View view, InputMethodManager inputMethodManager){
		boolean result = false;
		
		if (view != null && view.getVisibility() == View.VISIBLE) {
			// Both focusable flags are forced on because requestFocus does not move focus to a
			// view lacking them, and in touch mode it needs focusable-in-touch-mode.
			if (!view.isFocusable()) {
				view.setFocusable(true);				
			}
			if (!view.isFocusableInTouchMode()) {
				view.setFocusableInTouchMode(true);
			}
			
			view.requestFocus();
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0); 
			
			result = true;
		}
		
		return result;
	}
	
	
	public static boolean setFocusAndHideSoftKeyboard(View view, Activity ownerActivity) {
		// Looks up the InputMethodManager from the activity's system services, then delegates.
		return setFocusAndHideSoftKeyboard(view, (InputMethodManager) ownerActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
	}
	
	
	/**
	 * Skips the current tag
	 * 
	 * @param parser the {@link XmlPullParser} instance
	 */
	public static void skipXmlTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must sit on a START_TAG; on any other event this throws IllegalStateException
        // before reading anything.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements: each nested start adds one, each end subtracts one. For
        // <a><b/></a> starting at a: b's start gives 2, its end 1, a's end 0. The method returns
        // with the parser on the matching END_TAG; text and other events are skipped.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;

            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
	}
	
	
	/**
	 * Reads the text of the current tag, or an empty string if the tag has no text. 
	 */
	public static String readXmlTagText(XmlPullParser parser) throws IOException, XmlPullParserException {
		// From the start tag of <n>abc</n>, next() is TEXT, the text is read and nextTag moves to
		// the END_TAG. For <n></n>, next() is already END_TAG and "" is returned. Either way a
		// text-only element ends on its closing tag.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	
	/**
	 * Reads the child tags of the current element and produces ContentValues from them. 
	 */
	public static ContentValues readXmlRowFromTags(Context context, XmlPullParser parser, List<String> unixEpochDateFields) throws IOException, XmlPullParserException, Exception {
		// Precondition: the parser is on the start tag of a row element whose children each hold
		// only text. Each child becomes one entry keyed by its tag name, a repeated tag name
		// overwrites the earlier value, and the method returns with the parser on the row's
		// END_TAG.
		ContentValues cv = new ContentValues();
		SimpleDateFormat dateFormat = null;
		
		String textValue;
		String tagName;
		Date date;
		while (parser.next() != XmlPullParser.END_TAG) {
			// Text and other events between child elements, such as whitespace, are skipped.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
			}

			tagName = parser.getName();			
			textValue = readXmlTagText(parser);
			// Confirms readXmlTagText ended on this child's closing tag; a child that contains
			// nested elements makes this throw XmlPullParserException.
			parser.require(XmlPullParser.END_TAG, null, tagName);
			
			// assign tag name as a field name and tag text as value text
			if (unixEpochDateFields != null && unixEpochDateFields.contains(tagName)) {
				// The formatter is created lazily, once per call and only if a listed date field
				// is present.
				if (dateFormat == null) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				}
				// The text is parsed as yyyy-MM-dd in the default locale and time zone, and stored
				// as a Long of milliseconds since the Unix epoch; text that cannot be parsed
				// throws ParseException out of the method.
				date = dateFormat.parse(textValue);
				cv.put(tagName, date.getTime());
			}
			else {
				cv.put(tagName, textValue);
			}			
		}
		return cv;
	}
	  
	  
	/**
	 * Reads the attributes of the current "row" tag and produces ContentValues from them
	 */
	public static ContentValues readXmlRowFromAttributes(Context context, XmlPullParser parser, List<String> unixEpochDateFields) throws IOException, XmlPullParserException, Exception {
		// The parser must be on a START_TAG named "row" (any namespace), otherwise require throws.
		parser.require(XmlPullParser.START_TAG, null, "row");
		
		ContentValues cv = new ContentValues();
		SimpleDateFormat dateFormat = null;

		String attrName;
		String attrValue;
		Date date;
		
		// read all attributes from the "row" tag, assign attribute name as a field name and attribute value as field value
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			attrName = parser.getAttributeName(i);
			attrValue = parser.getAttributeValue(i);
			
			if (unixEpochDateFields != null && unixEpochDateFields.contains(attrName)) {
				if (dateFormat == null) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				}
				date = dateFormat.parse(attrValue);
				cv.put(attrName, date.getTime());
			}
			else {
				cv.put(attrName, attrValue);
			}			
		}
		
		// skip "row" tag
		parser.next();		
		// The row must be empty: the very next event has to be its END_TAG, so text or a child
		// element between <row> and </row> makes require throw.
		parser.require(XmlPullParser.END_TAG, null, "row");
		
		return cv;
	}			

	
	/**
	 * Bit flags combined with |; long duration and large text are 0, so they apply whenever their
	 * bits are absent. Example: SHORT|SMALL is 1|16 = 17.
	 */
	public static int TOAST_FLAG_LONG_DURATION 	= 0;
	public static int TOAST_FLAG_SHORT_DURATION 	= (1 << 0);
	public static int TOAST_FLAG_XLONG_DURATION 	= (1 << 1); 
	public static int TOAST_FLAG_XXLONG_DURATION 	= (1 << 2);

	public static int TOAST_FLAG_LARGE_TEXT 		= 0;
	public static int TOAST_FLAG_MEDIUM_TEXT 		= (1 << 3);
	public static int TOAST_FLAG_SMALL_TEXT 		= (1 << 4);
	
	
	/**
	 * Indexed by TOAST_TYPE ordinal, so the order must stay INFORMATION, WARNING, ERROR;
	 * toastBorders follows the same rule.
	 */
	public static final int[] toastIcons = new int[] {
		R.drawable.ic_win_information,
		R.drawable.ic_win_warning,
		R.drawable.ic_win_error
	};
	
	
	public static final int[] toastBorders = new int[] {
		R.drawable.shape_rounded_border_blue,
		R.drawable.shape_rounded_border_yellow,
		R.drawable.shape_rounded_border_red
	};

	
	/**
	 * Declaration order matters: ordinal() picks the entries of toastIcons and toastBorders.
	 */
	enum TOAST_TYPE {
		INFORMATION,
		WARNING,
		ERROR
	}
	
	
	/**
	 * Toasts created by the most recent showToast call, kept so cancelToast can remove them; null
	 * when none are tracked.
	 */
	private static Toast[] lastToasts;
		
	
	/**
	 * Resource-id overloads resolve the string through the context's resources; overloads without
	 * flags pass 0, meaning one long toast with large text.
	 */
	public static void infoToast(Context context, int resid) {
		infoToast(context, context.getResources().getString(resid));
	}
	public static void infoToast(Context context, final String message) {
		infoToast(context, message, 0);
	}
	
	
	public static void infoToast(Context context, final int resid, int toastFlags) {
		infoToast(context, context.getResources().getString(resid), toastFlags);
	}
	public static void infoToast(Context context, final String message, int toastFlags) {
		showToast(context, TOAST_TYPE.INFORMATION, message, toastFlags);
	}
	
	
	public static void warningToast(Context context, int resid) {
		warningToast(context, context.getResources().getString(resid));
	}
	public static void warningToast(Context context, String message) {
		warningToast(context, message, 0);
	}
	
	
	public static void warningToast(Context context, final int resid, int toastFlags) {
		warningToast(context, context.getResources().getString(resid), toastFlags);
	}
	public static void warningToast(Context context, String message, int toastFlags) {
		showToast(context, TOAST_TYPE.WARNING, message, toastFlags);
	}
	

	public static void errorToast(Context context, int resid) {
		errorToast(context, context.getResources().getString(resid));
	}	
	public static void errorToast(Context context, String message) {
		errorToast(context, message, 0);
	}
	
	
	public static void errorToast(Context context, final int resid,int toastFlags) {
		errorToast(context, context.getResources().getString(resid), toastFlags);
	}	
	public static void errorToast(Context context, final String message, int toastFlags) {
		showToast(context, TOAST_TYPE.ERROR, message, toastFlags);
	}
	
	
	/**
	 * Duration bits set how many identical toasts are queued: XXLONG gives 3, XLONG 2, otherwise
	 * 1, and XXLONG wins if both are set. Example: XLONG|SMALL = 2|16 = 18 gives two toasts using
	 * toast_small with LENGTH_LONG.
	 */
	public static void showToast(Context context, TOAST_TYPE toastType, final String message, int toastFlags) {
		int repeats;
		if ((TOAST_FLAG_XXLONG_DURATION & toastFlags) != 0) {
			repeats = 3;
		}
		else if ((TOAST_FLAG_XLONG_DURATION & toastFlags) != 0) {
			repeats = 2;
		}
		else {
			repeats = 1;
		}

		// Earlier toasts are cancelled first so the new message does not wait behind them in the
		// system's toast queue.
		cancelToast();
		
		Toast[] toasts = new Toast[repeats];
		
		for (int i = 0; i < repeats; i++) {
			Toast toast = new Toast(context.getApplicationContext());
			
			// get the LayoutInflater for inflating views
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	
			int toastViewId;
	        
	        // Medium is tested before small, so with both bits set the medium layout is used; with
	        // neither, the plain toast layout.
	        if ((TOAST_FLAG_MEDIUM_TEXT & toastFlags) != 0) {
	        	toastViewId = R.layout.toast_medium;
	        } else if ((TOAST_FLAG_SMALL_TEXT & toastFlags) != 0){
	        	toastViewId = R.layout.toast_small;
	        } else {
	        	toastViewId = R.layout.toast;
	        }

			// The layout's root must be a LinearLayout containing a TextView with id lblToastText,
			// or the cast or the lookup below fails.
			LinearLayout toastView = (LinearLayout) inflater.inflate(toastViewId, null);
			
			TextView lblToastText = (TextView) toastView.findViewById(R.id.lblToastText);
				
			// A null type leaves the text without border or icon.
			if (toastType != null) {
				// border and icon matching the toast type
				lblToastText.setBackgroundResource(toastBorders[toastType.ordinal()]);
				lblToastText.setCompoundDrawablesWithIntrinsicBounds(toastIcons[toastType.ordinal()], 0, 0, 0);
				
				Resources res = context.getResources();
				// The icon is loaded again with explicit bounds and set through
				// setCompoundDrawables, which replaces the left drawable set by the call above.
				Drawable drawable = res.getDrawable(toastIcons[toastType.ordinal()]);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				lblToastText.setCompoundDrawables(drawable, null, null, null);				
			}
			lblToastText.setText(message);
	
			toast.setView(toastView);
			// The SHORT bit selects LENGTH_SHORT; otherwise every repeat uses LENGTH_LONG.
			toast.setDuration((TOAST_FLAG_SHORT_DURATION & toastFlags) != 0
					? Toast.LENGTH_SHORT
					: Toast.LENGTH_LONG);
			toasts[i] = toast;
			
			toast.show();			
		}
		// Only this call's toasts are remembered, so the next showToast or cancelToast removes
		// exactly these.
		lastToasts = toasts;
	}
	
	
	public static void cancelToast() {
		if (lastToasts != null) {
			// Cancels each tracked toast from last to first, then clears the field so a second
			// call does nothing.
			for (int i = lastToasts.length - 1; i >= 0; i--) {
				lastToasts[i].cancel();
			}
			lastToasts = null;
		}
	}
		
	
	public static void showMessage(final FragmentActivity ownerActivity, final String message) {
		showMessage(ownerActivity, message, null);
	}
	/**
	 * Information dialog without a title and with a single OK button; the listener may be null.
	 */
	public static void showMessage(final FragmentActivity ownerActivity, final String message, MessageDialog.OnButtonClickListener onOkButtonClick) {		
		showMessageDialog(ownerActivity, MessageDialog.DIALOG_TYPE.INFORMATION, null, message, new MessageDialog.BUTTON[] { MessageDialog.BUTTON.OK }, onOkButtonClick);
	}
	
	
	public static MessageDialog messageDialog(final FragmentActivity ownerActivity, final MessageDialog.DIALOG_TYPE dialogType, final String title, final String message, final MessageDialog.BUTTONS buttons, final MessageDialog.OnButtonClickListener onButtonClick) {		
		// The BUTTONS value's ordinal picks an array from MessageDialog.BUTTON_SETS, and a null
		// value passes a null array. The neighbouring overloads differ only in whether title and
		// message are strings or resource ids resolved through the activity.
		return showMessageDialog(ownerActivity, dialogType, title, message, buttons != null ? MessageDialog.BUTTON_SETS[buttons.ordinal()] : null, onButtonClick);
	}
	public static MessageDialog messageDialog(final FragmentActivity ownerActivity, final MessageDialog.DIALOG_TYPE dialogType, final String title, final int messageResId, final MessageDialog.BUTTONS buttons, final MessageDialog.OnButtonClickListener onButtonClick) {		
		return showMessageDialog(ownerActivity, dialogType, title, ownerActivity.getResources().getString(messageResId), buttons != null ? MessageDialog.BUTTON_SETS[buttons.ordinal()] : null, onButtonClick);
	}
	
	public static MessageDialog messageDialog(final FragmentActivity ownerActivity, final MessageDialog.DIALOG_TYPE dialogType, final int titleResId, final String message, final MessageDialog.BUTTONS buttons, final MessageDialog.OnButtonClickListener onButtonClick) {		
		return showMessageDialog(ownerActivity, dialogType, ownerActivity.getResources().getString(titleResId), message, buttons != null ? MessageDialog.BUTTON_SETS[buttons.ordinal()] : null, onButtonClick);
	}	
	public static MessageDialog messageDialog(final FragmentActivity ownerActivity, final MessageDialog.DIALOG_TYPE dialogType, final int titleResId, final int messageResId, final MessageDialog.BUTTONS buttons, final MessageDialog.OnButtonClickListener onButtonClick) {		
		return showMessageDialog(ownerActivity, dialogType, ownerActivity.getResources().getString(titleResId), ownerActivity.getResources().getString(messageResId), buttons != null ? MessageDialog.BUTTON_SETS[buttons.ordinal()] : null, onButtonClick);
	}			
	
	public static MessageDialog messageDialog(final FragmentActivity ownerActivity, final MessageDialog.DIALOG_TYPE dialogType, final String message, final MessageDialog.BUTTONS buttons, final MessageDialog.OnButtonClickListener onButtonClick) {
		return showMessageDialog(ownerActivity, dialogType, null, message, buttons != null ? MessageDialog.BUTTON_SETS[buttons.ordinal()] : null, onButtonClick);
	}
	public static MessageDialog messageDialog(final FragmentActivity ownerActivity, final MessageDialog.DIALOG_TYPE dialogType, final int messageResId, final MessageDialog.BUTTONS buttons, final MessageDialog.OnButtonClickListener onButtonClick) {
		// This overload indexes BUTTON_SETS without a null test, so buttons must be non-null here.
		return showMessageDialog(ownerActivity, dialogType, null, ownerActivity.getResources().getString(messageResId), MessageDialog.BUTTON_SETS[buttons.ordinal()], onButtonClick);
	}		
	
	public static MessageDialog showMessageDialog(final FragmentActivity showOnActivity, MessageDialog.DIALOG_TYPE dialogType, String sResTitle, String sMessage, MessageDialog.BUTTON[] buttons, MessageDialog.OnButtonClickListener onButtonClick) {
		// Builds the dialog, shows it for the given activity and returns it so the caller can keep
		// a reference; overloads without a data parameter pass null click data.
		MessageDialog dlg = buildMessageDialog(dialogType, sResTitle, sMessage, buttons, onButtonClick, null);
		dlg.showForActivity(showOnActivity);
		return dlg;
	}
	public static MessageDialog showMessageDialog(final FragmentActivity showOnActivity, MessageDialog.DIALOG_TYPE dialogType, String sResTitle, String sMessage, MessageDialog.BUTTONS buttons, MessageDialog.OnButtonClickListener onButtonClick) {
		MessageDialog dlg = buildMessageDialog(dialogType, sResTitle, sMessage, buttons, onButtonClick, null);
		dlg.showForActivity(showOnActivity);
		return dlg;
	}
	public static MessageDialog showMessageDialog(final FragmentActivity showOnActivity, MessageDialog.DIALOG_TYPE dialogType, String sResTitle, String sMessage, MessageDialog.BUTTONS buttons, MessageDialog.OnButtonClickListener onButtonClick, Object data) {
		MessageDialog dlg = buildMessageDialog(dialogType, sResTitle, sMessage, buttons, onButtonClick, data);
		dlg.showForActivity(showOnActivity);
		return dlg;
	}	
	
	
	public static MessageDialog buildMessageDialog(MessageDialog.DIALOG_TYPE dialogType, String sResTitle, String sMessage, MessageDialog.BUTTONS buttons, MessageDialog.OnButtonClickListener onButtonClick, Object data) {
		// Converts BUTTONS to its button array through BUTTON_SETS, so buttons must be non-null.
		return buildMessageDialog(dialogType, sResTitle, sMessage, MessageDialog.BUTTON_SETS[buttons.ordinal()], onButtonClick, data);
	}	
	
	
	/**
	 * Type, title, message and buttons go into the argument Bundle under MessageDialog's keys,
	 * while the click data and the listener are set directly on the instance rather than stored in
	 * the bundle.
	 */
	public static MessageDialog buildMessageDialog(MessageDialog.DIALOG_TYPE dialogType, String sTitle, String sMessage, MessageDialog.BUTTON[] buttons, MessageDialog.OnButtonClickListener onButtonClick, Object data) {
		MessageDialog result = new MessageDialog();
		result.setOnClickData(data);
		
		Bundle args = new Bundle();			
		args.putSerializable(MessageDialog.DIALOG_ARG_DIALOGTYPE, dialogType);
		args.putString(MessageDialog.DIALOG_ARG_TITLE, sTitle);
		args.putString(MessageDialog.DIALOG_ARG_MESSAGE, sMessage);
		args.putSerializable(MessageDialog.DIALOG_ARG_BUTTONS, buttons);
		result.setArguments(args);
		
		result.setOnButtonClick(onButtonClick);
		
		return result;
	}
	
	
	/**
	 * Resolves attribute colors (like android.R.attr.textColor) for the specified theme
	 * 
	 * @param colorCodes color codes to resolve
	 * @return array of resolved colors
	 */
	public static int[] resolveThemeColors(Resources.Theme theme, int[] colorCodes) {
		int[] resolvedColors = null;
		
		// Null or empty colorCodes gives null rather than an empty array.
		if (colorCodes != null && colorCodes.length != 0) {
			TypedArray typedArray; 
			
			
			// Only the textColor attribute of R.style.AppTheme is read through the given theme,
			// and each colorCodes entry is the fallback when that style lacks it; when the style
			// defines it, every element receives that same color.
			int[] attrs = { android.R.attr.textColor };
			
			resolvedColors = new int[colorCodes.length];			
			typedArray = theme.obtainStyledAttributes(R.style.AppTheme, attrs);
			try {
				for (int i = 0; i < colorCodes.length; i++) {		
					resolvedColors[i] = typedArray.getColor(0, colorCodes[i]);
				}
			}
			finally {
				// Recycling in finally returns the TypedArray even if getColor throws.
				typedArray.recycle();
			}
		}
			
		return resolvedColors;
	}
	
	/**
	 * Resolves a single attribute color (like android.R.attr.textColor) for the specified theme
	 * 
	 * @param colorCode default color code
	 * @return resolved color
	 */
	public static int resolveThemeColor(Resources.Theme theme, int colorCode) {
		int resolvedColor;
		
		
		int[] attrs = { android.R.attr.textColor };		
		// Same lookup as resolveThemeColors for one value: the style's textColor if defined, else
		// colorCode.
		TypedArray typedArray = theme.obtainStyledAttributes(R.style.AppTheme, attrs);
		
		try {		
			resolvedColor = typedArray.getColor(0, colorCode);
		}
		finally {
			typedArray.recycle();
		}
		
		return resolvedColor;
	}	
	
	
	/**
	 * Whether a point specified by screen coordinates (x, y) is inside the specified view 
	 */
	public static boolean isPointInsideView(float x, float y, View view) {
	   // getLocationOnScreen gives the view's top-left in screen pixels, so x and y must be screen
	   // coordinates as well, not view-local ones.
	   int location[] = new int[2];
	   view.getLocationOnScreen(location);
	   int viewX = location[0];
	   int viewY = location[1];
	
	   //point is inside view bounds
	   if ((x > viewX && x < (viewX + view.getWidth())) &&
	       (y > viewY && y < (viewY + view.getHeight()))) {
	      return true;
	   } else {
	      return false;
	   }
	} 
	
	
	/**
	 * Finds a fragment of an instance type T in the provided FragmentManager's fragment list
	 * @param fragmentManager FragmentManager owner instance
	 * @param fragmentClass type which fragment instance should match
	 */
	public static <T extends Fragment> T findFragmentByClass(FragmentManager fragmentManager, Class<T> fragmentClass) {
		// Returns the first fragment in the manager's list that is an instance of fragmentClass,
		// subclasses included, or null if none matches.
		T result = null;
		
		List<Fragment> fragments = fragmentManager.getFragments();				
		for (Fragment fragment : fragments) {
			if (fragmentClass.isInstance(fragment)) {
				@SuppressWarnings("unchecked")
				T castedFragment = (T) fragment;
				result = castedFragment;
				break;				
			}
		}
		
		return result;
	}	
	

	/**
	 * Sends an e-mail
	 * @param context the current context
	 * @param addressTo email recipient
	 * @param subject email subject
	 * @param text email text
	 * @param appChooserTitle title of an e-mail application chooser dialog 
	 */	
	public static void sendEMail(Context context, String addressTo, String subject, String text, String appChooserTitle) {
		// ACTION_SEND with type message/rfc822 narrows the chooser to apps that handle e-mail
		// messages.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		
		// отправляем письмо (выбор приложения при помощи Chooser)
		if (addressTo != null) {
		// EXTRA_EMAIL expects a String array; a null address leaves the recipient field empty.
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{addressTo} );
		}
		
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
		// start the chooser.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// A null title is replaced by a fixed built-in chooser title.
		if (appChooserTitle == null) {
			// TODO: localize (language)
			appChooserTitle = "Отправить e-mail...";
		}
		
		try {			
			// If no activity can handle the intent, ActivityNotFoundException is caught and an
			// error toast with fixed text is shown instead.
			context.startActivity(Intent.createChooser(i, appChooserTitle));				
		}
		catch (ActivityNotFoundException anfe) {
				// TODO: localize (language)
		   	errorToast(context, "Программа для работы с электронной почтой не установлена.");
		}
	}	
	
	
	/**
	 * IF NULL operator
	 * 
	 * @param value a value to check for {@code null}
	 * @param valueIfNull value to use in case of {@link value} is {@code null} 
	 * @return {@code value} or {@code valueIfNull} if {@code value} is {@code null}
	 */
	public static double ifNull(Double value, double valueIfNull) {
		// Auto-unboxing gives the primitive value; e.g. ifNull(null, 0.0) returns 0.0. The Integer
		// and Long overloads below work the same way.
		return value != null ? value : valueIfNull;
	}

	
	/**
	 * IF NULL operator
	 * 
	 * @param value a value to check for {@code null}
	 * @param valueIfNull value to use in case of {@link value} is {@code null} 
	 * @return {@code value} or {@code valueIfNull} if {@code value} is {@code null}
	 */
	public static int ifNull(Integer value, int valueIfNull) {
		return value != null ? value : valueIfNull;
	}	
	

	/**
	 * IF NULL operator
	 * 
	 * @param value a value to check for {@code null}
	 * @param valueIfNull value to use in case of {@link value} is {@code null} 
	 * @return {@code value} or {@code valueIfNull} if {@code value} is {@code null}
	 */
	public static long ifNull(Long value, long valueIfNull) {
		return value != null ? value : valueIfNull;
	}	
	

	/**
	 * Parses a decimal number according the provided format
	 * @param s the value to convert
	 * @param format the format
	 * @return the parsed {@link Double} value or {@code null} if a string cannot be parsed using the provided format
	 */
	public static Double parseNumber(Editable s, NumberFormat format) {
		Double qty;
		
		try {		
			String toParse;
			if (format instanceof DecimalFormat) {
				DecimalFormat decFmt = (DecimalFormat) format;
				char decimalSeparator = decFmt.getDecimalFormatSymbols().getDecimalSeparator();
				// Both ',' and '.' are rewritten to the format's decimal separator, so either
				// typed separator is accepted; as a result grouping separators cannot be used.
				// With a ',' separator, "1.5" becomes "1,5" and parses to 1.5.
				toParse = s.toString().replace(',', decimalSeparator).replace('.', decimalSeparator);
			}
			else {
				toParse = s.toString();
			}
			
			// NumberFormat.parse reads from the start of the text and ignores what follows a
			// parsed number; ParseException, caught below to return null, comes only when nothing
			// at the start parses.
			Number parsedNumber = format.parse(toParse);
			if (parsedNumber instanceof Double) {
				qty = (Double) parsedNumber;
			}
			else {
				// Whole numbers come back as Long and are converted with doubleValue, e.g. "12"
				// gives 12.0.
				qty = parsedNumber != null ? parsedNumber.doubleValue() : null;
			}			
		}
		catch (ParseException e) {
			qty = null;
		}
		
		return qty;
	}	
	
	
	/**
	 * Negative decimalPlaces throw IllegalArgumentException.
	 */
	public static double roundTo(double value, int decimalPlaces) {
	    if (decimalPlaces < 0) {
	    	throw new IllegalArgumentException();
	    }
	     
	    // new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below
	    // itself, rounds to 2.67; exact ties go to the even digit, e.g. 0.125 to two places gives
	    // 0.12.
	    BigDecimal bigDecimal = new BigDecimal(value);
	    bigDecimal = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_EVEN);
	    return bigDecimal.doubleValue();
	}	
	
	
	/**
	 * Static wrapper around BugSenseHandler; its key and handler are shared by every caller in the
	 * process.
	 */
	public static class BugReporter {
		//---------------- Bug reporting support -------------------------
		public static interface BugReportExtraInfoHandler {
			void onGetBugReportExtraInfo(HashMap<String, String> extraInfoMap);
		}
		/**
		 * While this stays null, every method below does nothing, so setBugSenseApiKey must be
		 * called before onInit for reporting to start.
		 */
		private static String BUGSENSE_API_KEY = null;		
		private static BugReportExtraInfoHandler bugReportExtraInfoHandler = null;
		
		
		public static void setBugSenseApiKey(String bugSenseApiKey) {
			BUGSENSE_API_KEY = bugSenseApiKey;
		}
		
		public static void setBugReportExtraInfoHandler(BugReportExtraInfoHandler handler) {
			bugReportExtraInfoHandler = handler;
		}
		
		/**
		 * Initializes BugSense and starts a session only when a key is set.
		 */
		public static void onInit(Activity activity) {
			if (BUGSENSE_API_KEY != null) {
				BugSenseHandler.initAndStartSession(activity, BUGSENSE_API_KEY);
			}
		}
		
		/**
		 * Starts a session and flushes pending reports; if a handler is set, a fresh empty map is
		 * filled by it and attached as extra crash data.
		 */
		public static void onStartSession(Activity activity) {
			if (BUGSENSE_API_KEY != null) {
			    BugSenseHandler.startSession(activity);
			    
			    BugSenseHandler.flush(activity);
			    
			    if (bugReportExtraInfoHandler != null) {
			    	HashMap<String, String> extraInfoMap = new HashMap<String, String>(10);
			    	bugReportExtraInfoHandler.onGetBugReportExtraInfo(extraInfoMap);
			    	BugSenseHandler.addCrashExtraMap(extraInfoMap);
			    }			    
			}
		}
		
		/**
		 * Closes the session started by onInit or onStartSession, again only when a key is set.
		 */
		public static void onStopSession(Activity activity) {
			if (BUGSENSE_API_KEY != null) {
			    BugSenseHandler.closeSession(activity);
			}
			
		}
		
		/**
		 * With a handler, the exception is sent together with a freshly collected extra-info map,
		 * otherwise on its own; flush then sends pending reports right away. Nothing happens
		 * without a key.
		 */
		public static void submitExceptionReport(Exception ex, Activity activity) {		
			if (BUGSENSE_API_KEY != null) {
				if (bugReportExtraInfoHandler != null) {
			    	HashMap<String, String> extraInfoMap = new HashMap<String, String>(10);
			    	bugReportExtraInfoHandler.onGetBugReportExtraInfo(extraInfoMap);
					
					BugSenseHandler.sendExceptionMap(extraInfoMap, ex);
				}
				else {
					BugSenseHandler.sendException(ex);
				}
				BugSenseHandler.flush(activity);
			}
		}
		//---------------- END OF Bug reporting support -------------------------
	}
}
