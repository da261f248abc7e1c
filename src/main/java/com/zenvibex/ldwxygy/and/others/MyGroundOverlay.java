/*
 * Shows a before image and an after image as one osmdroid overlay stretched over a geographic
 * rectangle, split at a vertical screen line: pixels left of the line show the before image and
 * pixels right of it the after image. setPosition stores the corners and the two bitmap setters
 * supply the images; draw does nothing until both images are set, then maps the corners to screen
 * pixels, builds one scale-then-translate matrix and draws either a whole image or a freshly
 * spliced one. updateDividerLinePosition moves the line, and detaching from the map recycles the
 * bitmaps the overlay holds.
 */
package com.zenvibex.ldwxygy.and.others;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.blankj.utilcode.util.ScreenUtils;
import com.zenvibex.ldwxygy.and.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MyGroundOverlay extends Overlay implements GestureDetector.OnGestureListener {

    private Context context;

    private Bitmap beforBmp;    //前时相bitmap
    private Bitmap afterBmp;    //后时相bitmap

    /**
     * Spliced image drawn in the latest split frame; draw keeps it so the next splice can replace
     * and recycle it.
     */
    private Bitmap currSplicingBmp = null;
    /**
     * Holds the previous splice only until it is recycled after the new one is drawn.
     */
    private Bitmap beforSplicingBmp = null;

    private float mLatU;//左上点
    private float mLonL;
    private float mLatD;//右下点
    private float mLonR;

    protected float mBearing;//旋转角度

    /**
     * 0 draws fully opaque and 1 fully transparent; draw turns 0.4 into alpha 255 - 102 = 153.
     */
    protected float mTransparency;//透明度

    /**
     * 把bitmap缩放平移到地块范围的矩阵
     */
    private Matrix mStretchToFitTransformationMatrix;

    /**
     * 分割线颜色、宽度及位置
     */
    private int lineColor = 0xffffffff;
    /**
     * Stays -1 until setSpliteScreenLineWidth is called.
     */
    private float strokWidth = -1;
    /**
     * Screen x of the split line in pixels; starts at half the screen width, e.g. 540 on a
     * 1080-pixel-wide screen.
     */
    private long xcenter;

    /**
     * 移动器
     */
    private Bitmap bmpMoveButton = null;
    private Rect rectDst = null;

    /**
     * 手势
     */
    private GestureDetector gestureDetector = null;
    /**
     * Last position seen by onScroll; -1 in both means no earlier scroll event has been recorded.
     */
    private int xBefore = -1;
    private int yBefore = -1;

    private String qsxDate;
    private String hsxDate;
    private int textMarginTop;

    public MyGroundOverlay(Context context) {
        this.context = context;

        mBearing = 0f;
        mTransparency = 0f;

        init();
    }

    /**
     * 初始化
     */
    private void init() {
        mStretchToFitTransformationMatrix = new Matrix();

        // The cast needs this mipmap to load as a BitmapDrawable; any other drawable type would
        // throw ClassCastException.
        bmpMoveButton = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_compare_move_button)).getBitmap();

        gestureDetector = new GestureDetector(context, this);

        long screenWidth = ScreenUtils.getScreenWidth();
        xcenter = screenWidth / 2;
    }

    public Bitmap getBeforBmp() {
        return beforBmp;
    }

    public void setBeforBmp(Bitmap beforBmp) {
        this.beforBmp = beforBmp;
    }

    public Bitmap getAfterBmp() {
        return afterBmp;
    }

    public void setAfterBmp(Bitmap afterBmp) {
        this.afterBmp = afterBmp;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public float getStrokWidth() {
        return strokWidth;
    }

    public void setSpliteScreenLineWidth(float strokWidth) {
        this.strokWidth = strokWidth;
    }

    public String getQsxDate() {
        return qsxDate;
    }

    public void setQsxDate(String qsxDate) {
        this.qsxDate = qsxDate;
    }

    public String getHsxDate() {
        return hsxDate;
    }

    public void setHsxDate(String hsxDate) {
        this.hsxDate = hsxDate;
    }

    public int getTextMarginTop() {
        return textMarginTop;
    }

    public void setTextMarginTop(int textMarginTop) {
        this.textMarginTop = textMarginTop;
    }

    /**
     * 更新地块显示的地理坐标位置
     *
     * @param geoPointLeftTop
     * @param geoPointRightBottom
     */
    public void setPosition(GeoPoint geoPointLeftTop, GeoPoint geoPointRightBottom) {
        // The left-top point supplies the northern latitude and western longitude, the
        // right-bottom point the southern and eastern ones.
        mLatU = (float) geoPointLeftTop.getLatitude();//左上角
        mLonL = (float) geoPointLeftTop.getLongitude();
        mLatD = (float) geoPointRightBottom.getLatitude();//右下角
        mLonR = (float) geoPointRightBottom.getLongitude();
    }

    public float getBearing() {
        return mBearing;
    }

    public void setBearing(final float pBearing) {
        mBearing = pBearing;
    }

    public void setTransparency(final float pTransparency) {
        mTransparency = pTransparency;
    }

    public float getTransparency() {
        return mTransparency;
    }

    /**
     * bitmap剪切拼接 canvas
     * @param sourceBmp 源文件bitmap
     * @param destBmp   目标bitmap
     * @param percentage 截取百分比
     * @return
     */
    private Bitmap splicingBmp(Bitmap sourceBmp, Bitmap destBmp, double percentage) {
        // Returns a new ARGB_8888 bitmap the size of sourceBmp whose columns left of width ×
        // percentage come from sourceBmp and the rest from destBmp; the caller owns it. Width 400
        // with percentage 0.25 copies columns 100 to 400 from destBmp.
        int iconWidth = sourceBmp.getWidth();
        int iconHeight = sourceBmp.getHeight();

        Bitmap splitBmp = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(splitBmp);

        //画初始图像
        canvas.drawBitmap(sourceBmp, 0, 0, null);

        //画临时图像
        Rect src = new Rect();
        // src and dst are the same rectangle, so copied columns keep their position; they line up
        // with the source only when both bitmaps share one pixel size.
        Rect dst = new Rect();

        //临时图像要显示的区域
        dst.set((int) (sourceBmp.getWidth() * percentage), 0, iconWidth, iconHeight);
        //临时图像选取临时图像的区域
        src.set((int) (sourceBmp.getWidth() * percentage), 0, iconWidth, iconHeight);
        //把临时图像的某一区域贴到初始图像上
        canvas.drawBitmap(destBmp, src, dst, null);

        return splitBmp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return super.onTouchEvent(event, mapView);
    }

    /**
     * 画
     *
     * @param canvas
     * @param projection
     */
    @Override
    public void draw(final Canvas canvas, final Projection projection) {
        //加载了bitmap之后才开始draw
        if (beforBmp == null || afterBmp == null) {
            return;
        }

        //转换经纬度为屏幕像素
        long leftX = projection.getLongPixelXFromLongitude(mLonL);
        // Projected pixel coordinates of the corners; right minus left gives the on-screen size of
        // the area.
        long leftY = projection.getLongPixelYFromLatitude(mLatU);
        long rightX = projection.getLongPixelXFromLongitude(mLonR);
        long rightY = projection.getLongPixelYFromLatitude(mLatD);

        //bitmap宽高
        float bmpWidth = (rightX - leftX);
        // The scale factors come from the before bitmap alone, and the after bitmap and splices
        // are drawn with the same matrix, so all are expected to share its size.
        float bmpHeight = (rightY - leftY);

        //挪动bitmap绘制位置
        setupScalingThenTranslatingMatrix(bmpWidth / beforBmp.getWidth(), bmpHeight / beforBmp.getHeight(), leftX, leftY);

        Paint p = new Paint();
        //设置透明度
        int alpha = 255 - (int) (mTransparency * 255);
        p.setAlpha(alpha);

        // The split line picks one of three cases: an area wholly right of it shows only afterBmp,
        // wholly left shows only beforBmp, otherwise a splice. With xcenter 540, leftX 300 and
        // rightX 900, percentage is (540 - 300) / 600 = 0.4, so the left 40% shows the before
        // image.
        if (leftX >= xcenter) {
            canvas.drawBitmap(afterBmp, mStretchToFitTransformationMatrix, p);

        } else if (rightX <= xcenter) {
            canvas.drawBitmap(beforBmp, mStretchToFitTransformationMatrix, p);

        } else {
            //拼接bitmap并绘制
            double percentage = (xcenter - leftX) / bmpWidth;

            // First split frame: there is no earlier splice to release.
            if (currSplicingBmp == null) {
                currSplicingBmp = splicingBmp(beforBmp, afterBmp, percentage);
                canvas.drawBitmap(currSplicingBmp, mStretchToFitTransformationMatrix, p);

            } else {
                // Every split frame allocates a new splice and recycles the one from the frame
                // before, only after the new one is drawn, so at most two splices exist at once.
                beforSplicingBmp = currSplicingBmp;
                currSplicingBmp = splicingBmp(beforBmp, afterBmp, percentage);
                canvas.drawBitmap(currSplicingBmp, mStretchToFitTransformationMatrix, p);

                beforSplicingBmp.recycle();
            }
        }
    }

    /**
     * 绘制中心移动器
     *
     * @param canvas
     */
    private void drawMoveButton(Canvas canvas) {
        // Draws the button bitmap scaled into a dp_34 square centred on the screen; 100 pixels on
        // a 1080 × 1920 screen gives left 490, top 910, right 590, bottom 1010.
        int width = context.getResources().getDimensionPixelSize(R.dimen.dp_34);
        int height = width;
        int left = ScreenUtils.getScreenWidth() / 2 - width / 2;
        int top = ScreenUtils.getScreenHeight() / 2 - height / 2;
        int right = ScreenUtils.getScreenWidth() / 2 + width / 2;
        int bottom = ScreenUtils.getScreenHeight() / 2 + height / 2;

        int moveButtonWidth = bmpMoveButton.getWidth();
        int moveButtonHeight = bmpMoveButton.getHeight();
        // The square is built only once; later calls keep whatever position updateMoveButtonRect
        // has shifted it to.
        if (rectDst == null) {
            rectDst = new Rect(left, top, right, bottom);
        }

        Rect rectSrc = new Rect(0, 0, moveButtonWidth, moveButtonHeight);

        Paint paint = new Paint();
        canvas.drawBitmap(bmpMoveButton, rectSrc, rectDst, paint);
    }

    private void drawQsxHsxText(Canvas canvas) {
        drawQsxText(canvas);
        drawHsxText(canvas);
    }

    /**
     * 前时相text
     *
     * @param canvas
     */
    private void drawQsxText(Canvas canvas) {
        // The label box ends dp_10 left of the screen centre and is the text width plus dp_7
        // padding on each side; the text is measured with the same paint it is drawn with.
        String qsxText = "前时像 " + qsxDate;

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.sp_12));

        //get text测量区域
        Rect textRect = new Rect();
        textPaint.getTextBounds(qsxText, 0, qsxText.length(), textRect);

        int textWidth = (int) textPaint.measureText(qsxText);
        int textHeight = textRect.height();

        int qsxTextResizeRight = context.getResources().getDimensionPixelSize(R.dimen.dp_10);
        int qsxTextVerticalPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_7);
        int qsxTextHorizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_7);

        int textRectLeft = ScreenUtils.getScreenWidth() / 2 - qsxTextResizeRight - qsxTextHorizontalPadding - textWidth - qsxTextHorizontalPadding;
        int textRectTop = textMarginTop;
        int textRectRight = ScreenUtils.getScreenWidth() / 2 - qsxTextResizeRight;
        int textRectBottom = textMarginTop + qsxTextVerticalPadding + textHeight + qsxTextVerticalPadding;

        Paint rectPaint = new Paint();
        rectPaint.setColor(context.getResources().getColor(R.color.loginbtblue));
        // 255 × 8 / 10 is 204 in integer arithmetic; it is set after setColor because setColor
        // also replaces the alpha.
        rectPaint.setAlpha(255 * 8 / 10);
        // The float drawRoundRect overload exists only from API 21, so older systems get a
        // square-cornered box.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float round = context.getResources().getDimension(R.dimen.dp_5);
            canvas.drawRoundRect(textRectLeft, textRectTop, textRectRight, textRectBottom, round, round, rectPaint);

        } else {
            canvas.drawRect(textRectLeft, textRectTop, textRectRight, textRectBottom, rectPaint);
        }

        // The baseline sits one padding plus the text bounds height below the box top, so the
        // glyphs fill the space between the paddings.
        canvas.drawText(qsxText, textRectLeft + qsxTextHorizontalPadding, textRectTop + qsxTextVerticalPadding + textHeight, textPaint);
    }

    /**
     * 后时相text
     *
     * @param canvas
     */
    private void drawHsxText(Canvas canvas) {
        String hsxText = "后时像 " + hsxDate;

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.sp_12));

        //get text测量区域
        Rect textRect = new Rect();
        textPaint.getTextBounds(hsxText, 0, hsxText.length(), textRect);

        int textWidth = (int) textPaint.measureText(hsxText);
        int textHeight = textRect.height();

        int hsxTextResizeLeft = context.getResources().getDimensionPixelSize(R.dimen.dp_10);
        int hsxTextVerticalPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_7);
        int hsxTextHorizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_7);

        // Mirror of drawQsxText: this box starts dp_10 right of the screen centre and grows
        // rightward by padding, text width and padding.
        int textRectLeft = ScreenUtils.getScreenWidth() / 2 + hsxTextResizeLeft;
        int textRectTop = textMarginTop;
        int textRectRight = ScreenUtils.getScreenWidth() / 2 + hsxTextResizeLeft + hsxTextHorizontalPadding + textWidth + hsxTextHorizontalPadding;
        int textRectBottom = textMarginTop + hsxTextVerticalPadding + textHeight + hsxTextVerticalPadding;

        Paint rectPaint = new Paint();
        rectPaint.setColor(context.getResources().getColor(R.color.loginbtblue));
        rectPaint.setAlpha(255 * 8 / 10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float round = context.getResources().getDimension(R.dimen.dp_5);
            canvas.drawRoundRect(textRectLeft, textRectTop, textRectRight, textRectBottom, round, round, rectPaint);

        } else {
            canvas.drawRect(textRectLeft, textRectTop, textRectRight, textRectBottom, rectPaint);
        }

        canvas.drawText(hsxText, textRectLeft + hsxTextHorizontalPadding, textRectTop + hsxTextVerticalPadding + textHeight, textPaint);
    }

    /**
     * 设置 {@link #mStretchToFitTransformationMatrix}：先缩放，再平移到地块的屏幕位置
     */
    private void setupScalingThenTranslatingMatrix(final float pScaleWidth, final float pScaleHeight, final long pOffsetWidth, final long pOffsetHeight) {
        // Scaling first and translating after maps a bitmap x to x × scale + offset; in the other
        // order the offset would be scaled too. Scale 3 with leftX 300 puts bitmap column 10 at
        // screen x 330.
        mStretchToFitTransformationMatrix.setScale(pScaleWidth, pScaleHeight);
        mStretchToFitTransformationMatrix.postTranslate(pOffsetWidth, pOffsetHeight);
    }

    /**
     * 释放bitmap占用内存
     */
    public void recycle() {
        // Recycles the caller-supplied bitmaps as well; the fields stay non-null, so the overlay
        // must not draw again afterwards.
        if (beforBmp != null) {
            beforBmp.recycle();
        }

        if (afterBmp != null) {
            afterBmp.recycle();
        }

        if (currSplicingBmp != null) {
            currSplicingBmp.recycle();
        }

        if (beforSplicingBmp != null) {
            beforSplicingBmp.recycle();
        }

        if (bmpMoveButton != null) {
            bmpMoveButton.recycle();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * 拖动移动器，更新移动器的位置
     *
     * @param e1        移动起点事件
     * @param e2        移动终点事件
     * @param distanceX 水平方向移动的距离
     * @param distanceY 竖直方向移动的距离
     * @return
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Turns the scroll into a step for the move button: the first call measures from the down
        // event e1, later calls from the previous e2 kept in xBefore and yBefore. A drag with down
        // at x 100 that moves to 130 and then 150 shifts the button by 30 and then 20.
        int xFrom = (int) e1.getX();
        int yFrom = (int) e1.getY();
        int xTo = (int) e2.getX();
        int yTo = (int) e2.getY();
        int xDiff;
        int yDiff;
        if (xBefore == -1 && yBefore == -1) {
            xDiff = xTo - xFrom;
            yDiff = yTo - yFrom;
        } else {
            xDiff = xTo - xBefore;
            yDiff = yTo - yBefore;
        }
        xBefore = xTo;
        yBefore = yTo;

        updateMoveButtonRect(xDiff, yDiff);
        return false;
    }

    /**
     * 更新移动器的位置
     *
     * @param xDiff
     * @param yDiff
     */
    private void updateMoveButtonRect(int xDiff, int yDiff) {
        // rectDst is created by drawMoveButton, so that must have run before any step is applied
        // here.
        int left = rectDst.left + xDiff;
        int top = rectDst.top + yDiff;
        int right = rectDst.right + xDiff;
        int bottom = rectDst.bottom + yDiff;

        rectDst.set(left, top, right, bottom);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * 更新分屏线的位置
     *
     * @param x 分屏线的屏幕横坐标
     */
    public void updateDividerLinePosition(int x) {
        // Only stores the value; the split moves on the map's next draw.
        xcenter = x;
    }

    @Override
    public void onDetach(MapView mapView) {
        super.onDetach(mapView);
        // Bitmaps are released as soon as the overlay leaves the map.
        recycle();
    }
}
