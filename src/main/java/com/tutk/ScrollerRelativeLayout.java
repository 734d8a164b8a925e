package com.tutk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * A RelativeLayout whose scrollBy moves its content smoothly through a Scroller. Moves add up:
 * a move asked for while another is running starts from where that one was going.
 */
public class ScrollerRelativeLayout extends RelativeLayout {

    private Scroller mScroller;

    public ScrollerRelativeLayout(Context context) {
        this(context, null);
    }

    public ScrollerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    @Override
    public void scrollBy(int x, int y) {
        int toX = (mScroller.isFinished() ? getScrollX() : mScroller.getFinalX()) + x;
        int toY = (mScroller.isFinished() ? getScrollY() : mScroller.getFinalY()) + y;
        mScroller.startScroll(getScrollX(), getScrollY(), toX - getScrollX(), toY - getScrollY());
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
