/*
 * Detects a touch-down on a TextView's right compound drawable and passes it to the subclass's
 * onDrawableTouch. The drawable is captured once in the constructor, so a drawable set later is
 * not seen.
 */
package ua.quarara.common;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener
{
  Drawable drawable;
  private int gap = 10;
  public RightDrawableOnTouchListener(TextView view)
  {
    super();
    final Drawable[] drawables = view.getCompoundDrawables();
    if (drawables != null && drawables.length == 4)
    {
      this.drawable = drawables[2];
    }
  }
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null)
    {
      final int x = (int) event.getX();
      final int y = (int) event.getY();
      // The hit area is the drawable's width plus a 10-pixel gap on each side, within the padded
      // height ± gap; for a width of 300, right padding 8 and a drawable 24 wide, x runs from 258
      // to 302.
      final Rect bounds = this.drawable.getBounds();
      // Touch coordinates are local to the view, so compare against its width
      if (x >= (v.getWidth() - v.getPaddingRight() - bounds.width() - gap) && x <= (v.getWidth()
        - v.getPaddingRight() + gap) && y >= (v.getPaddingTop() - gap) && y <= (
        (v.getHeight() - v.getPaddingBottom()) + gap))
      {
        return onDrawableTouch(event);
      }
    }
    // Any other touch returns false, so the view handles it as usual.
    return false;
  }
  public abstract boolean onDrawableTouch(final MotionEvent event);
}
