/*
 * Detects a soft keyboard by comparing the height proposed in each measure pass with the height
 * from the last layout. The first pass, before any layout, records the full height. A shrink of
 * more than the threshold reports the keyboard as shown. Growth of more than the threshold back to
 * exactly that first height reports it as hidden.
 */
package jp.co.evrevan.utility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.evrevan.utility.log.DLog;

/**
 * キーボードの表示・非表示を検知する RelativeLayout.
 */
public class DetectionKeyboardRelativeLayout extends RelativeLayout
{
    /** キーボード類の最小の高さ. (これ以上小さいものはキーボードではないと判断) */
    private final int MIN_KEYBOARD_HEIGHT = 100;

    public interface KeyboardListener
    {
        /** キーボード 表示検知. */
        void onKeyboardShown();
        /** キーボード 非表示検知. */
        void onKeyboardHidden();
    }

    private KeyboardListener    mKeyboardListener;

    /** 初期の高さ. */
    private int mInitialHeight = 0;

    /**
     * コンストラクタ.
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    public DetectionKeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * コンストラクタ.
     * @param context context
     * @param attrs attrs
     */
    public DetectionKeyboardRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * コンストラクタ.
     * @param context context
     */
    public DetectionKeyboardRelativeLayout(Context context)
    {
        super(context);
    }

    /**
     * キーボード検知用 Listener 登録.
     * @param listener KeyboardListener
     */
    public void setKeyboardListener(KeyboardListener listener)
    {
        mKeyboardListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The base measure runs first so that the child views and this view's size are measured as
        // usual.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int proposedHeight    = View.MeasureSpec.getSize(heightMeasureSpec);  // 提案された高さ.
        final int actualHeight      = getHeight();                                  // 実際の高さ.
        // A positive diff means the layout is being asked to shrink: actual 1800 with proposed
        // 1100 gives 700, which is above 100, so it counts as shown.
        final int  diff             = actualHeight - proposedHeight;

        // Before the first layout getHeight() is 0, so this proposed height is stored as the full
        // height.
        if (actualHeight == 0 && proposedHeight != 0)
        {
            mInitialHeight = proposedHeight;
            return;
        }

        if (diff == 0)
        {
            return;
        }

        DLog.d("=============== actual:" + actualHeight + ", proposed:" + proposedHeight);

        if (diff > MIN_KEYBOARD_HEIGHT)
        {
            DLog.d("keyboard appear.");
            if (mKeyboardListener != null)
            {
                mKeyboardListener.onKeyboardShown();
            }
        }
        else if (diff < -MIN_KEYBOARD_HEIGHT)
        {
            // With an initial height of 1800, actual 1100 and proposed 1800 give -700, which is
            // reported as hidden; growth to any other height is ignored.
            if (proposedHeight == mInitialHeight)
            {
                DLog.d("keyboard disappear.");
                if (mKeyboardListener != null)
                {
                    mKeyboardListener.onKeyboardHidden();
                }
            }
        }
    }
}
