/*
 * Handles taps on links in a TextView. On finger up it finds the ClickableSpan under the touch,
 * lets the widget claim it through ClickableSpanClickListener, and otherwise runs the span's
 * onClick; then it clears the selection. Other events, and taps off a link, go to
 * LinkMovementMethod.
 */
package ua.quarara.common;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A LinkMovementMethod that first offers a tapped link to the TextView, when it is a
 * ClickableSpanClickListener; the span's own onClick runs only if the widget does not consume it.
 */
public class IBSLinkMovementMethod extends LinkMovementMethod {

	public interface ClickableSpanClickListener {
		boolean onSpanClick(View textView, ClickableSpan span);
	}

	/**
	 * One instance is shared by every TextView, as the method keeps no per-view state.
	 */
	private static IBSLinkMovementMethod sInstance;

	public static IBSLinkMovementMethod getInstance() {
		if (sInstance == null)
			sInstance = new IBSLinkMovementMethod();
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			// Removing the padding and adding the scroll offset turns touch coordinates into
			// layout coordinates, so a tap on scrolled text hits the right character.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			if (link.length != 0) {
				// When spans overlap at the offset, only the first one found gets the click.
				if (!(widget instanceof ClickableSpanClickListener
						&& ((ClickableSpanClickListener) widget).onSpanClick(widget, link[0])))
					link[0].onClick(widget);
				Selection.removeSelection(buffer);
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
