/*
 * Shows an image whose alpha drops while it is pressed or disabled and returns to full when
 * released, dragged outside or cancelled. The enabled state is held in its own flag, which
 * setEnabled and isEnabled read and write instead of the base view's state. Touch handling only
 * changes the alpha and then passes every event to the base view, so clicks still work. Each alpha
 * change is queued on the view's message queue rather than applied at once.
 */
package jp.co.evrevan.utility.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ActiveImageView extends ImageView
{
    /**
     * Alpha values go to setImageAlpha, where 0 is fully transparent and 255 opaque; the pressed
     * value also serves as the disabled look.
     */
    private int     mPressedAlpha       = 150;
    private int     mNonPressedAlpha    = 255;
    private boolean mIsPressed          = false;
    private boolean mIsEnable           = true;

    public ActiveImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        _initialize(context);
    }

    public ActiveImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _initialize(context);
    }

    public ActiveImageView(Context context)
    {
        super(context);
        _initialize(context);
    }

    public void setPressedAlpha(int alpha)
    {
        mPressedAlpha = alpha;
    }

    public void disable()
    {
        // A disabled view shares the pressed alpha, so the two look the same; turning off
        // clickability stops click handling as well.
        postImageAlpha(mPressedAlpha);
        setClickable(false);
        mIsEnable = false;
    }

    public void enable()
    {
        postImageAlpha(mNonPressedAlpha);
        setClickable(true);
        mIsEnable = true;
    }

    @Override
    public void setEnabled(boolean enable)
    {
        // The base setEnabled is never called, so the enabled state lives only in mIsEnable; a
        // call with the current value does nothing.
        if (mIsEnable != enable)
        {
            if (enable)
            {
                enable();
            }
            else
            {
                disable();
            }
        }
    }

    @Override
    public boolean isEnabled()
    {
        return mIsEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (!mIsEnable)
                {
                    break;
                }

                postImageAlpha(mPressedAlpha);
                mIsPressed = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (!mIsEnable)
                {
                    break;
                }

                // Full alpha comes back only when the finger lifts inside the view.
                if (mIsPressed && isIn(event))
                {
                    postImageAlpha(mNonPressedAlpha);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (!mIsEnable)
                {
                    break;
                }

                // Dragging outside the bounds restores full alpha; moving back in does not dim it
                // again.
                if (!isIn(event))
                {
                    postImageAlpha(mNonPressedAlpha);
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // A parent that takes over the gesture ends the press without an ACTION_UP.
                if (mIsEnable)
                {
                    postImageAlpha(mNonPressedAlpha);
                }

                break;
            }
            default:
            {
                break;
            }
        }

        // Every action, including those on a disabled view, is still handed to the base class.
        return super.onTouchEvent(event);
    }

    private boolean isIn(MotionEvent event)
    {
        float  x      = event.getX();
        float  y      = event.getY();

        // Coordinates are relative to the view and the edges count as inside, so with width 100, x
        // = 100 is in.
        return 0 <= x && x <= getWidth() && 0 <= y && y <= getHeight();
    }


    protected void _initialize(Context context)
    {
        // The black background shows through a lowered image alpha, which makes the pressed image
        // look darker.
        setBackgroundColor(Color.BLACK);
    }

    /** UIスレッドで setImageAlpha() を実行する. */
    private void postImageAlpha(final int alpha)
    {
        // The posted change runs after the current event handling finishes, not during it.
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                ActiveImageView.this.setImageAlpha(alpha);
            }
        });
    }
}
