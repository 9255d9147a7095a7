/*
 * TextView that installs IBSLinkMovementMethod and, through onSpanClick, hands the URL of a
 * clicked URLSpan to a registered listener. The result says whether the click was consumed. Other
 * span types, or no listener, give false.
 */
package ua.quarara.common;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LinkEnabledTextView
	extends TextView
	implements IBSLinkMovementMethod.ClickableSpanClickListener {

	public interface TextLinkClickListener {
		boolean onTextLinkClick(View textView, String url);
	}
	private TextLinkClickListener fTextLinkClickListener;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(IBSLinkMovementMethod.getInstance());
	}

	public void setOnTextLinkClickListener(TextLinkClickListener newListener) {
		fTextLinkClickListener = newListener;
	}

	public boolean onSpanClick(View textView, ClickableSpan span) {
		boolean consumed = false;
		// Non-URL spans are never passed on, so the listener only ever sees URL strings.
		if (fTextLinkClickListener != null && span instanceof URLSpan)
			consumed =
				fTextLinkClickListener.onTextLinkClick(textView, ((URLSpan)span).getURL());
		return consumed;
	}

}
