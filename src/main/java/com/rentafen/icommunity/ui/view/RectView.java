/*
 * Camera overlay that darkens everything outside a centred crop frame and marks the frame with
 * corner brackets, a thin border and a hint line above it. setFrameSize, or setAspectRatio
 * afterwards, sets the frame size; nothing is drawn while frameWidth is 0. Each onDraw rebuilds
 * the four mask rectangles in drawMask. The corner, border and hint drawing and the getCrop
 * methods all read the frame edges from those rectangles, so the getters work only after one such
 * draw; before it the rectangles are null.
 */
package com.rentafen.icommunity.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.zhouzhuo810.cameracardcrop.ScreenUtils;

public class RectView extends View {
    private int frameWidth;
    private int frameHeight;
    private int cornerColor = 0xff008cff;
    private int maskColor = 0x3f000000;
    private int borderColor = 0xff008cff;
    private int textColor = 0xffffffff;
    private float ratio;
    private String hintText = "请将方框对准证件拍摄";
    private int textSize = 30;
    private Paint maskPaint;
    private Paint borderPaint;
    private Paint cornerPaint;
    private Paint textPaint;
    /**
     * The four mask strips; their inner edges (topRect.bottom, leftRect.right, rightRect.left,
     * bottomRect.top) are the frame edges.
     */
    private RectF topRect;
    private RectF leftRect;
    private RectF rightRect;
    private RectF bottomRect;
    /**
     * Vertical shift of the frame from the centre, in pixels; negative values move it up.
     */
    private int topOffset = 0;

    /**
     * Crop values are the frame's size and position in this view's pixels, truncated to int, as of
     * the last draw.
     */
    public int getCropHeight() {
        return (int) (this.bottomRect.top - this.topRect.bottom);
    }

    public int getCropLeft() {
        return (int) this.leftRect.right;
    }

    public int getCropTop() {
        return (int) this.topRect.bottom;
    }

    public int getCropWidth() {
        return (int) (this.rightRect.left - this.leftRect.right);
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        // Zero is replaced by minus half of 40dp, so the frame sits 20dp above centre; at density
        // 3 that is -60px. The new value takes effect from the next draw.
        if (topOffset == 0){
            this.topOffset = -dpToPx(40)/2;
        }
    }

    public RectView(Context context) {
        super(context);
        initPaints(context, null);
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    public RectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        maskPaint = new Paint();
        maskPaint.setColor(maskColor);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAntiAlias(true);

        cornerPaint = new Paint();
        cornerPaint.setColor(cornerColor);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(10);
        cornerPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setAntiAlias(true);
    }

    public void setAspectRatio(int widthRatio, int heightRatio) {
        // Keeps the current width and derives the height: width 600 with 3:2 gives 400. widthRatio
        // must not be 0.
        this.frameHeight = this.frameWidth * heightRatio / widthRatio;
        invalidate();
    }

    private void drawMask(Canvas canvas) {
        // The frame top is (H - frameHeight)/2 + topOffset and its bottom is (H + frameHeight)/2 +
        // topOffset, in int division. Example: a 1080x1920 view, a 600x400 frame and offset -60
        // give frame left 240, right 840, top 700 and bottom 1100. topRect then covers 0 to 700
        // and bottomRect 1100 to 1920.
        topRect = new RectF(0, 0, getWidth(), (getHeight() - this.frameHeight) / 2 + topOffset);
        leftRect = new RectF(0, (getHeight() - this.frameHeight) / 2 + topOffset,
                (getWidth() - this.frameWidth) / 2, (getHeight() + this.frameHeight) / 2 + topOffset);
        rightRect = new RectF((getWidth() + this.frameWidth) / 2, (getHeight() - this.frameHeight) / 2 + topOffset,
                getWidth(), (getHeight() + this.frameHeight) / 2 + topOffset);
        bottomRect = new RectF(0, (getHeight() + this.frameHeight) / 2 + topOffset, getWidth(), getHeight());
        canvas.drawRect(topRect, maskPaint);
        canvas.drawRect(leftRect, maskPaint);
        canvas.drawRect(rightRect, maskPaint);
        canvas.drawRect(bottomRect, maskPaint);
    }

    private void drawCorners(Canvas canvas) {
        // Each bracket has 60px arms and is inset by half the 10px stroke, so the stroke lies
        // inside the frame. They are drawn top-left, top-right, bottom-left, then bottom-right.
        float strokeOffset = cornerPaint.getStrokeWidth() / 2;
        Path path = new Path();
        path.moveTo(leftRect.right + 60 + strokeOffset, leftRect.top + strokeOffset);
        path.lineTo(leftRect.right + strokeOffset, leftRect.top + strokeOffset);
        path.lineTo(leftRect.right + strokeOffset, leftRect.top + 60 + strokeOffset);
        canvas.drawPath(path, cornerPaint);
        path = new Path();
        path.moveTo(rightRect.left - 60 - strokeOffset, rightRect.top + strokeOffset);
        path.lineTo(rightRect.left - strokeOffset, rightRect.top + strokeOffset);
        path.lineTo(rightRect.left - strokeOffset, rightRect.top + 60 + strokeOffset);
        canvas.drawPath(path, cornerPaint);
        path = new Path();
        path.moveTo(leftRect.right + 60 + strokeOffset, leftRect.bottom - strokeOffset);
        path.lineTo(leftRect.right + strokeOffset, leftRect.bottom - strokeOffset);
        path.lineTo(leftRect.right + strokeOffset, leftRect.bottom - 60 - strokeOffset);
        canvas.drawPath(path, cornerPaint);
        path = new Path();
        path.moveTo(rightRect.left - 60 - strokeOffset, rightRect.bottom - strokeOffset);
        path.lineTo(rightRect.left - strokeOffset, rightRect.bottom - strokeOffset);
        path.lineTo(rightRect.left - strokeOffset, rightRect.bottom - 60 - strokeOffset);
        canvas.drawPath(path, cornerPaint);
    }

    private void drawBorder(Canvas canvas) {
        Path path = new Path();
        // Traces the frame edges as a closed outline; the 2px stroke is centred on each edge.
        path.moveTo(leftRect.right, leftRect.top);
        path.lineTo(rightRect.left, rightRect.top);
        path.lineTo(rightRect.left, rightRect.bottom);
        path.lineTo(leftRect.right, leftRect.bottom);
        path.lineTo(leftRect.right, leftRect.top);
        canvas.drawPath(path, borderPaint);
    }

    private void drawHint(Canvas canvas) {
        if (this.hintText != null) {
            float textWidth = this.textPaint.measureText(this.hintText);
            // Centred horizontally, with its baseline textSize pixels above the frame top: frame
            // top 700 and size 30 give baseline 670.
            canvas.drawText(this.hintText, getWidth() / 2 - textWidth / 2.0f,
                    this.topRect.bottom - this.textSize, this.textPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawMask must run first, because the other three draw calls read the rectangles it
        // builds in this pass.
        if (this.frameWidth > 0) {
            drawMask(canvas);
            drawCorners(canvas);
            drawBorder(canvas);
            drawHint(canvas);
        }
    }

    public void setFrameSize(int ratioWidth,int ratioHeight,float ratio) {
        this.ratio = ratio;
        // Wide or square ratios size the frame from screen width, tall ones from screen height
        // minus 100dp. Example: screen width 1080, ratio 0.8 and 16:10 give width 864 and height
        // 540.
        if (ratioWidth >= ratioHeight) {
            this.frameWidth = (int) (ScreenUtils.getScreenWidth(getContext()) * ratio);
            this.frameHeight =this.frameWidth*ratioHeight/ratioWidth;
        } else {
            this.frameHeight = (int) ((ScreenUtils.getScreenHeight(getContext())-dpToPx(100)) * ratio);
            this.frameWidth = this.frameHeight*ratioWidth/ratioHeight;
        }
        invalidate();
    }

    /**
     * The paint changes made in this and the two colour setters show from the next draw; none of
     * them calls invalidate.
     */
    public void setHintText(String hintText, int textSize) {
        this.hintText = hintText;
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        maskPaint.setColor(maskColor);
    }

    public void setRectBorderColor(int rectBorderColor) {
        this.borderColor = rectBorderColor;
        borderPaint.setColor(rectBorderColor);
    }

    private int dpToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel for positive values: 7dp at density 1.5 is 10.5, plus 0.5
        // gives 11.
        return (int) (dpValue * scale + 0.5f);
    }

}
