package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Panel that slides in from the edge given by setStickTo and out again; it starts closed.
 * Edges: -1 right, -2 left, -3 top, any other value the bottom.
 */
public class SlidingLayer extends FrameLayout
{
    /**
     * -4 matches no named edge, so the default is the bottom.
     */
    private int stickTo = -4;
    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layer starts closed and hidden.
        setVisibility(View.INVISIBLE);
    }

    public void setStickTo(int stickTo)
    {
        this.stickTo = stickTo;
    }

    public boolean isOpened()
    {
        return opened;
    }

    public void openLayer(boolean smoothAnim)
    {
        opened = true;
        setVisibility(View.VISIBLE);
        if (smoothAnim) {
            // A smooth open jumps a full width or height off its edge, then slides to 0. Before
            // layout the size is 0, so there is nothing to slide.
            setTranslation(1f);
            animate().translationX(0f).translationY(0f);
        } else {
            setTranslation(0f);
        }
    }

    public void closeLayer(boolean smoothAnim)
    {
        opened = false;
        if (smoothAnim) {
            // The end action hides only if still closed, so an open during the close animation is
            // not hidden when it ends.
            animate().translationX(offsetX(1f)).translationY(offsetY(1f)).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!opened) {
                        setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            setTranslation(1f);
            setVisibility(View.INVISIBLE);
        }
    }

    private void setTranslation(float fraction)
    {
        setTranslationX(offsetX(fraction));
        setTranslationY(offsetY(fraction));
    }

    private float offsetX(float fraction)
    {
        // The right edge moves out by +width and the left by -width. Top and bottom have no X
        // offset.
        return stickTo == -1 ? getWidth() * fraction : stickTo == -2 ? -getWidth() * fraction : 0f;
    }

    private float offsetY(float fraction)
    {
        // The top moves out by -height. The bottom, also the default, moves by +height.
        return stickTo == -1 || stickTo == -2 ? 0f : stickTo == -3 ? -getHeight() * fraction : getHeight() * fraction;
    }

    /**
     * Callbacks of a sliding layer's host: the layer's slide starting and stopping, and the
     * layer opened (showGradient) or closed (hideGradient).
     */
    public interface Listener
    {
        void onSlidingStarted();

        void onSlidingStopped();

        void showGradient();

        void hideGradient();
    }
}
