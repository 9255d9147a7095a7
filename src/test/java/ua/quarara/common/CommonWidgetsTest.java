/*
 * Robolectric tests of shared widgets, each building its own activity. A tapped link in a
 * LinkEnabledTextView goes to its listener first and is opened by the span only when the listener
 * does not consume it. IBS toasts show their text with the icon and border of their kind. A
 * message dialog shows the icon of its type.
 */
package ua.quarara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonWidgetsTest {

	/**
	 * A DOWN and an UP at the same point, 50 ms apart, with the same down time, form a single tap.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void linkTapGoesToListenerFirst() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinkEnabledTextView view = new LinkEnabledTextView(activity, null);
		view.setText(Html.fromHtml("<a href=\"app://sync\">sync now</a>"));
		activity.setContentView(view);
		// Measuring and laying out at 480x200 gives the text a layout, so the tap coordinates map
		// onto a character.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 200);
		final List<String> urls = new ArrayList<String>();
		final boolean[] consume = { true };
		view.setOnTextLinkClickListener(new LinkEnabledTextView.TextLinkClickListener() {
			@Override
			public boolean onTextLinkClick(View textView, String url) {
				urls.add(url);
				return consume[0];
			}
		});
		// The tap lands 2 px inside the text area, on the first glyph of "sync now", within the
		// link span.
		tap(view, view.getTotalPaddingLeft() + 2, view.getTotalPaddingTop() + 2);
		assertEquals("[app://sync]", urls.toString());
		// A consumed link starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Not consumed: the span opens its link itself.
		consume[0] = false;
		tap(view, view.getTotalPaddingLeft() + 2, view.getTotalPaddingTop() + 2);
		// When the link is not consumed, the span starts an intent whose data is the href.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("app://sync", intent.getDataString());
	}

	@Test
	public void toastsShowTextWithIconAndBorderOfTheirKind() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IBS.errorToast(activity, "no connection");
		TextView lbl = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lblToastText);
		assertEquals("no connection", lbl.getText().toString());
		assertEquals(R.drawable.ic_win_error, shadowOf(lbl.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(R.drawable.shape_rounded_border_red, shadowOf(lbl.getBackground()).getCreatedFromResId());

		IBS.infoToast(activity, "saved", IBS.TOAST_FLAG_SMALL_TEXT | IBS.TOAST_FLAG_XLONG_DURATION);
		lbl = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lblToastText);
		assertEquals(R.drawable.ic_win_information, shadowOf(lbl.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void messageDialogShowsIconOfItsType() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		IBS.showMessageDialog(activity, MessageDialog.DIALOG_TYPE.QUESTION, "Order", "Delete the line?",
				MessageDialog.BUTTONS.YES_NO, null);
		// Running the main looper lets the dialog's fragment transaction execute before the dialog
		// is inspected.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog dlg = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Delete the line?", dlg.getMessage().toString());
		assertEquals(R.drawable.ic_win_question, dlg.getIconId());
	}
}
