/*
 * Handles taps in a TextView: tel: links are dialed, and other taps are routed to views supplied
 * by the caller. A GestureDetectorCompat sees every touch and sets longPressed on a long press,
 * and onTouchEvent then ignores the release that ends it. On release, the touch point is mapped to
 * a text offset. A tapped URLSpan either dials or opens the link and toggles mainView, while a tap
 * outside any link is forwarded as a click to optionalView. Other actions go to
 * LinkMovementMethod.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import org.belrito.iris.core.DialManager;

public class TelLinkMovement extends LinkMovementMethod {
	private static final String TEL_PREFIX = "tel:";
	private View optionalView;
	private View mainView;
	private Activity activity;
	private boolean longPressed;
	private GestureDetectorCompat gestureDetector;

	public TelLinkMovement(Activity activity, View optionalView, View mainView) {
		this.activity = activity;
		this.optionalView = optionalView;
		this.mainView = mainView;

		// gestureListener is set by a field initializer, so it already exists when the constructor
		// body runs.
		gestureDetector = new GestureDetectorCompat(activity, gestureListener);
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {

		// The detector is fed first so that a long press has set longPressed before the matching
		// ACTION_UP is handled.
		gestureDetector.onTouchEvent(event);

		int action = event.getAction();
		try {
			if (action == MotionEvent.ACTION_DOWN) {
			    longPressed = false;
			    // Consuming the down event is what lets this method receive the matching
			    // ACTION_UP.
			    return true;
			}
			else if (action == MotionEvent.ACTION_UP) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Padding is subtracted and scroll added to get layout coordinates. For example, x
				// 120 with left padding 16 and no scroll gives 104, which is then turned into a
				// character offset.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
				if (link != null && link.length > 0) {
					if (action == MotionEvent.ACTION_UP) {

					    // A release that ends a long press is swallowed, so only a plain tap acts
					    // on the link. Without an activity, the span's own onClick runs.
					    if (longPressed) {
					        longPressed = false;
					    }
					    else {
					        longPressed = false;

					        if (this.activity == null) {
					            link[0].onClick(widget);
					        }
					        else {

					            if (link[0] instanceof URLSpan) {
					                String url = ((URLSpan) link[0]).getURL();
					                if (url != null) {

					                    // tel: links dial the text after the prefix, so
					                    // tel:5551234 dials 5551234. Other URLs open through the
					                    // span and flip mainView between visible and gone.
					                    if (url.startsWith(TEL_PREFIX)) {
					                        url = url.substring(TEL_PREFIX.length());
					                        dialNumber(url);
					                    }
					                    else {
					                        link[0].onClick(widget);

					                        if (mainView.getVisibility() != View.VISIBLE) {
					                            mainView.setVisibility(View.VISIBLE);
					                        }
					                        else {
					                            mainView.setVisibility(View.GONE);
					                        }
					                    }

					                    return true;
					                }
					                else {
					                    return optionalView.onTouchEvent(event);
					                }
					            }
					        }
					    }
						
					}
					else if (action == MotionEvent.ACTION_DOWN) {
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}

					// A clickable span that is not a URLSpan, while an activity is set, ends here
					// with false.
					longPressed = false;
					return false;
				}

				// A tap on plain text clears any selection and returns optionalView's click
				// result. After a long press, nothing is forwarded.
				if (longPressed) {
				    longPressed = false;
				    return false;
				}
				else {
				    longPressed = false;
				    Selection.removeSelection(buffer);
				    return optionalView.callOnClick();
				}
			}
		} catch (Exception e) {
            AppLogger.logException("MyLinkMovement", e.getMessage(), e);
		}

		return super.onTouchEvent(widget, buffer, event);
	}

	private void dialNumber(String number) {
		DialManager.getInstance().dialNumber(activity, number, 1);
	}
	
	
	
	/**
	 * onDown resets longPressed and onLongPress sets it. The other callbacks report the event as
	 * not handled.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return false;
        }
        
        @Override
        public void onShowPress(final MotionEvent e) {

        }
        
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            return false;
        }
        
        @Override
        public void onLongPress(final MotionEvent e) {
            longPressed = true;
        }
        
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            return false;
        }
        
        @Override
        public boolean onDown(final MotionEvent e) {
            longPressed = false;
            return false;
        }
    };
}
