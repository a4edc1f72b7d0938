/*
 * Sends taps on links in a TextView to a listener. When the finger lifts, the touch point is
 * mapped to a text offset, and the first URLSpan at that offset is offered to the listener. If the
 * listener does not claim the link, the default link handling runs instead.
 */
package com.google.ads.consent;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class InternalLinkMovementMethod extends LinkMovementMethod {
    /**
     * Called for each tapped link without a null check, so it must be set before any link is
     * tapped.
     */
    private OnLinkClickedListener mOnLinkClickedListener;

    public InternalLinkMovementMethod(OnLinkClickedListener listener) {
        mOnLinkClickedListener = listener;
    }

    public interface OnLinkClickedListener {
        boolean onLinkClicked(String link);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
            MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. For example, a tap at x 120 with left padding 20 and no scroll lands at
            // layout x 100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns the spans covering that offset; if several overlap, only
            // the first is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String url = link[0].getURL();
                // Returning true consumes the event; false falls through to LinkMovementMethod,
                // which handles the link itself.
                if (mOnLinkClickedListener.onLinkClicked(url)) {
                    return true;
                }
            }
        }

        // Events other than the finger lifting, and taps the listener did not claim, go to the
        // parent implementation.
        return super.onTouchEvent(widget, buffer, event);
    }
}
