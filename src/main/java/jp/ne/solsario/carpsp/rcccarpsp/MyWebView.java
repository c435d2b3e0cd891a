/*
 * WebView that passes horizontal gestures between itself and its parent. A touch down stops the
 * parent from intercepting, and reaching a scroll edge lets it intercept again, so a paging parent
 * takes over only once the page cannot scroll further in that direction.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MyWebView extends WebView {
    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context) {
        super(context);
    }

    // タッチされたときの動作を追加(独自の実装)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // FragmentのViewContainerに対して、InterceptTouchEventが発生しないように通知
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                // Without this, the parent could claim a horizontal drag that was meant to scroll
                // the page.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onTouchEvent(event);
    }

    // スクロールの端にきた時の動作を追加(独自の実装)
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // clampedX or clampedY is true when the requested scroll went past the content edge, for
        // example swiping further left at scrollX 0.
        if (clampedX || clampedY) {
            // FragmentのViewContainerに対して、InterceptTouchEventが発生するように通知
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    // NestedScroll(独自の実装)
    @Override
    public boolean isNestedScrollingEnabled() {
        return true;
    }
}
