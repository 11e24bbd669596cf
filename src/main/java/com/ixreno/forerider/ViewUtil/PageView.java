package com.ixreno.forerider.ViewUtil;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager: pages one screen wide side by side. A swipe settles on a whole page, so
 * getScrollX() / mScreenWidth is the page shown. setScroller(false) locks swiping.
 */
public class PageView extends HorizontalScrollView {
    public int mScreenWidth;
    public int mScreenHeight;
    private LinearLayout mPages;
    private boolean mScrollEnabled = true;
    private int mDownScrollX;
    private ObjectAnimator mSettle;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        setHorizontalScrollBarEnabled(false);
        mPages = new LinearLayout(context);
        // A turned page draws outside its own box.
        mPages.setClipChildren(false);
        addView(mPages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Appends a page one screen wide. A turned page is drawn rotated by 90 degrees about its
     * centre; its content is laid out with width and height swapped.
     */
    public void addPage(View page, boolean turned) {
        if (turned) {
            page.setRotation(90);
            if (page instanceof ViewGroup) ((ViewGroup) page).setClipChildren(false);
        }
        mPages.addView(page, new LinearLayout.LayoutParams(mScreenWidth, LayoutParams.MATCH_PARENT));
    }

    public void setScroller(boolean enabled) {
        mScrollEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mSettle != null) mSettle.cancel();
            mDownScrollX = getScrollX();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mScrollEnabled) return false;
        int action = ev.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return super.onTouchEvent(ev);
        }
        // End the drag without the fling, then settle on a page.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        settle();
        return true;
    }

    /**
     * Moves to the next page in the swipe's direction once the swipe went a quarter of a page,
     * otherwise back to the page the swipe began on.
     */
    private void settle() {
        int page = Math.round((float) mDownScrollX / mScreenWidth);
        int dx = getScrollX() - mDownScrollX;
        if (dx > mScreenWidth / 4) {
            page++;
        } else if (dx < -mScreenWidth / 4) {
            page--;
        }
        page = Math.max(0, Math.min(mPages.getChildCount() - 1, page));
        if (isSmoothScrollingEnabled()) {
            mSettle = ObjectAnimator.ofInt(this, "scrollX", page * mScreenWidth).setDuration(250);
            mSettle.start();
        } else {
            scrollTo(page * mScreenWidth, 0);
        }
    }
}
