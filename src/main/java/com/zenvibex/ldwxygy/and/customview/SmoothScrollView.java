/*
 * Animates the layout's own scroll offset: smoothScroll starts the Scroller from the current
 * offset and invalidates, and each later redraw runs computeScroll, which steps the Scroller,
 * scrolls to its current point and invalidates again until the Scroller reports it is finished.
 */
package com.zenvibex.ldwxygy.and.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SmoothScrollView extends LinearLayout {

    private Context context;

    Scroller mScroller;
    int startX;
    int startY;

    public SmoothScrollView(Context context) {
        super(context);
        construct(context);
    }

    public SmoothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public SmoothScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    public SmoothScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        construct(context);
    }

    private void construct(Context context){
        this.context = context;
        mScroller = new Scroller(context);
    }

    /**
     *
     * 触发滑动方法,mScroller.startScroll方法记录移动距离及持续时间并执行。
     *
     */
    public void smoothScroll(int x,int y,int time){
        startX = getScrollX();
        startY = getScrollY();
        // x and y are distances added to the start offset, not target positions, and time is in
        // milliseconds; from scrollX 100, x = 200 ends at 300.
        mScroller.startScroll(startX,startY,x,y,time);
        invalidate();
    }

    /**
     *
     * 滑动完成之前，系统会重复调用此方法，期间系统会改变mScroller的结果值。
     *
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if(mScroller.computeScrollOffset()){
            scrollTo(mScroller.getCurrX(),mScroller.getCurrY());
            // Requesting another frame is what keeps computeScroll being called until the
            // animation ends.
            invalidate();
        }
    }
}
