/*
 * Draws a white two-segment chevron whose shape follows a progress value from 0 to 1000:
 * updateProgress clamps the value and invalidates, and onDraw places two outer points and a middle
 * point inside a box centred in the view, 22.6% of its width wide and 30% of its height tall.
 */
package com.zenvibex.ldwxygy.and.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvibex.ldwxygy.and.R;

public class SplitLineView extends View {

    private static final float ratioX = 0.2264151f;
    private static final float ratioY = 0.3f;

    private Context context;
    /**
     * Progress in thousandths; 1000 is the starting value.
     */
    private int ratioShow = 1000;

    public SplitLineView(Context context) {
        super(context);
        construct(context);
    }

    public SplitLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public SplitLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    public SplitLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        construct(context);
    }


    private void construct(Context context) {
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float endX1 = (getMeasuredWidth() - getMeasuredWidth()*ratioX) / 2;
        // The box spans heights 0.35H to 0.65H; as progress grows the outer points move down and
        // the middle point moves up. With H = 100, 1000 puts the outer points at 65 and the middle
        // at 35 (a peak), 0 gives the reverse (a V), and 500 puts all three at 50, a flat line.
        float endY1 = (getMeasuredHeight() - getMeasuredHeight()*ratioY) / 2
                + getMeasuredHeight()*ratioY*((float)ratioShow/1000);

        float endX2 = getMeasuredWidth()/2;
        float endY2 = (getMeasuredHeight() - getMeasuredHeight()*ratioY) / 2
                + getMeasuredHeight()*ratioY*((float)(1000-ratioShow)/1000);

        float startX1 = getMeasuredWidth() - (getMeasuredWidth() - getMeasuredWidth()*ratioX) / 2;
        float startY1 = endY1;


        // drawLines reads four floats per segment, so the middle point is repeated to join the two
        // segments.
        float[] arrPoints = new float[]{
                endX1, endY1, endX2, endY2,
                endX2, endY2, startX1, startY1
        };

        Paint paint = new Paint();
        paint.setColor(0XFFFFFFFF);
        paint.setAntiAlias(true);//去锯齿
        paint.setStrokeJoin(Paint.Join.ROUND); //当折点加粗时，拐角是圆角
        paint.setStrokeCap(Paint.Cap.ROUND); //线条终点是圆头
        float strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.dp_2);
        paint.setStrokeWidth(strokeWidth);

        canvas.drawLines(arrPoints, paint);
    }

    /**
     * 更新移动进度
     *
     * @param ratio
     */
    public void updateProgress(int ratio) {
        // Out-of-range input is clamped, e.g. 1500 becomes 1000 and -5 becomes 0.
        this.ratioShow = ratio < 0 ? 0 : (ratio > 1000 ? 1000 : ratio);
        invalidate();
    }
}
