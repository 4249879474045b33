/*
 * Custom view that draws a translucent ring with a filled disc at 40% of its height, then centres
 * multi-line title text below the centre and larger multi-line main text above it. The setters for
 * text split on newlines for onDraw to iterate. Paint colours and stroke width are applied to the
 * paints only in onSizeChanged, so their setters take effect at the next size change, while sizes
 * and text are read on every draw.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rennemex.kdbib.mobile.utils.Tools;

public class DrawTextView extends View {

    private Paint mPaintCircle;
    private Paint mPaintText;
    private Paint mPaintCircleInnerColor;

    /**
     * Circle radius in pixels, used unscaled by drawCircle and in the text offsets.
     */
    private int radius = 100;
    private String titleText = "";
    private String[] splitTitleText = {};
    private String text = "";
    private String[] splitText = {};
    private int staticCircleStrokeWidth = 30;
    private int staticCircleColor = 0xFFFF0000;
    /**
     * Title size in dp, converted with Tools.dpToPx at draw time; the main text uses this plus 10.
     */
    private float textSize = 22;
    private int textColor = 0xFFFFFFFF;
    private int CircleInnerColor = 0xFFFF0000;

    public DrawTextView(Context context) {
        super(context);
        init();
    }

    public DrawTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaintCircle = new Paint();
        mPaintCircleInnerColor=new Paint();
        mPaintText = new Paint();
    }

    /**
     * The paints are set up here rather than in init, so colour and stroke values set before the
     * first layout are picked up.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initPaintCircle();
        initPaintCircleInnerColor();
        initPaintText();
    }

    // 内圈的填充画笔
    private void initPaintCircleInnerColor() {
        mPaintCircleInnerColor.setColor(CircleInnerColor);
        mPaintCircleInnerColor.setAntiAlias(true);
        mPaintCircleInnerColor.setStyle(Paint.Style.FILL);
    }

    private void initPaintText() {
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(textColor);
    }

    private void initPaintCircle() {
        //抗锯齿
        mPaintCircle.setAntiAlias(true);
        //画笔风格，空心或者实心STROKE 为空心, FILL为实心
        mPaintCircle.setStyle(Paint.Style.STROKE);
        //设置笔的宽度
        mPaintCircle.setStrokeWidth(staticCircleStrokeWidth);
        //设置画笔默认的颜色
        mPaintCircle.setColor(staticCircleColor);
        // Alpha is set after setColor because setColor replaces the alpha with that of the colour;
        // doing it first would leave the ring opaque.
        mPaintCircle.setAlpha(50);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画默认的圆圈
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius, mPaintCircle);
        // The fill uses the same radius as the stroke, covering the inner half of the stroke; with
        // radius 100 and stroke 30 only a translucent band from 100 to 115 px stays visible.
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius,mPaintCircleInnerColor);

        // Half the text height minus the descent shifts a baseline so text centres vertically; it
        // is measured before setTextSize, so it uses the size left on the paint from the previous
        // draw.
        float offset = ((mPaintText.descent() - mPaintText.ascent()) / 2) - mPaintText.descent();
        mPaintText.setTextSize(Tools.dpToPx(getContext(), textSize));


        // Title lines start half a radius below the centre: height 500 and radius 100 give centre
        // 200 and a first baseline at 250 plus offset.
        float lineY = (float) (getHeight() / 2.5) + offset + (radius / 2);
        for (String s : splitTitleText) {
            float stringWidth = (mPaintText.measureText(s) / 2);
            // Each title line is drawn one font spacing below the previous one.
            canvas.drawText(s, getWidth() / 2 - stringWidth, lineY, mPaintText);
            lineY += mPaintText.getFontSpacing();
        }

        mPaintText.setTextSize(Tools.dpToPx(getContext(), textSize + 10));

        // Integer division applies to radius/5: with radius 100, three lines and 40 px spacing the
        // first baseline is centre + offset − 20 − 80, and the last ends at centre + offset − 20.
        lineY = (float) (getHeight() / 2.5) + offset - (radius / 5) - (splitText.length - 1) * mPaintText.getFontSpacing();
        for (String s : splitText) {
            float stringWidth = (mPaintText.measureText(s) / 2);
            // The last text line sits a fifth of the radius above the centre; earlier lines stack above it.
            canvas.drawText(s, getWidth() / 2 - stringWidth, lineY, mPaintText);
            lineY += mPaintText.getFontSpacing();
        }
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // An empty string splits into one empty line; a null text throws here.
        splitText = this.text.split("\n");
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        splitTitleText = this.titleText.split("\n");
    }

    public int getStaticCircleStrokeWidth() {
        return staticCircleStrokeWidth;
    }

    public void setStaticCircleStrokeWidth(int staticCircleStrokeWidth) {
        this.staticCircleStrokeWidth = staticCircleStrokeWidth;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getStaticCircleColor() {
        return staticCircleColor;
    }

    public void setStaticCircleColor(int staticCircleColor) {
        this.staticCircleColor = staticCircleColor;
    }

    public int getCircleInnerColor() {
        return CircleInnerColor;
    }

    public void setCircleInnerColor(int circleInnerColor) {
        CircleInnerColor = circleInnerColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
