/*
 * ViewPager whose swipe paging can be switched off. While mIsSwipeHold is true, which is the
 * default, it neither intercepts nor handles touches and leaves them to its child views.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager  extends ViewPager {
    private boolean mIsSwipeHold = true; // onTouchEventとonInterceptTouchEvent有効無効化用

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeHold(boolean isSwipeHold) {
        mIsSwipeHold = isSwipeHold;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false reports the event as unhandled, so the pager never starts a drag.
        if (mIsSwipeHold) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsSwipeHold) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
