/*
 * Draws a translucent ring with a filled disc over it, centred horizontally at two-fifths of the
 * view height, plus two blocks of horizontally centred multi-line text: a title stacked below the
 * centre and a larger body ending above it. Setters only store values; the text setters also split
 * on newlines into the arrays onDraw iterates, while colours and stroke width reach the three
 * Paint objects only when onSizeChanged runs. Text sizes are kept in dp and converted with
 * MeTools.dpToPx at draw time.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

/**
 * 绘制圆环和文本的自定义视图
 */
public class DrawTextView extends View {

    /**
     * Circle radius in pixels, used directly by drawCircle and by both text offsets.
     */
    private int radius = 100;
    private String titleText = "";  //标题文本
    /**
     * Kept in step with titleText by setTitleText; it starts empty, so onDraw draws no title lines
     * until a title is set.
     */
    private String[] splitTitleText={}; //标题文本分割
    private String text = "";   //文本内容
    private String[] splitText={};   //文本内容分割
    private Paint mPaintCircle; //圆环画笔
    private Paint mPaintCircleInnerColor; //画圆内色画笔
    private Paint mPaintText;  //文本画笔
    private int staticCircleStrokeWidth = 30;   //圆环宽度
    private int staticCircleColor = Color.RED;  //圆环颜色
    private float textSize = 22;    //标题文本大小
    private int textColor = Color.WHITE;    //文本颜色
    private int CircleInnerColor = Color.RED;   //圆内颜色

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

    /**
     * Only creates the paints; their colour, style and stroke are applied later in onSizeChanged.
     */
    private void init() {
        mPaintCircle = new Paint();
        mPaintCircleInnerColor = new Paint();
        mPaintText = new Paint();
    }

    /**
     * Copies the colour, stroke width and style fields into the paints; values changed by setters
     * after this call reach drawing only at the next size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initPaintCircle();
        initPaintCircleInnerColor();
        initPaintText();
    }

    /**
     * 圆内颜色属性改变
     */
    private void initPaintCircleInnerColor() {
        mPaintCircleInnerColor.setColor(CircleInnerColor);
        mPaintCircleInnerColor.setAntiAlias(true);
        mPaintCircleInnerColor.setStyle(Paint.Style.FILL);
    }

    /**
     * 文本属性改变
     */
    private void initPaintText() {
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(textColor);
    }

    /**
     * 圆环属性改变
     */
    private void initPaintCircle() {
        mPaintCircle.setAntiAlias(true);    //抗锯齿
        mPaintCircle.setStyle(Paint.Style.STROKE);  //非填充
        mPaintCircle.setStrokeWidth(staticCircleStrokeWidth);   //画笔宽度
        mPaintCircle.setColor(staticCircleColor);   //画笔颜色
        // Must follow setColor, which replaces alpha with the colour's own; 50 of 255 leaves the
        // ring mostly transparent.
        mPaintCircle.setAlpha(50);  //画笔透明度
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画圆
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius, mPaintCircle);
        // Filled disc of the same radius drawn after the ring; the stroke straddles the radius, so
        // the disc hides its inner half and only the outer 15 px shows at the default width of 30.
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius, mPaintCircleInnerColor);

        //文字基线调整，保证居中
        float yOffset = (mPaintText.descent() - mPaintText.ascent()) / 2 - mPaintText.descent();   //计算基线偏移量
        mPaintText.setTextSize(MeTools.dpToPx(getContext(), textSize)); //dp转换为像素
        // Example: height 500 puts the centre at y 200, so with radius 100 the first title
        // baseline lies at 250 plus yOffset.
        float lineY = (float) (getHeight() / 2.5) + yOffset + radius / 2;
        for(String tmp:splitTitleText) {
            // Half the measured width, so each line starts that far left of width / 2 and ends up
            // centred.
            float xOffset = mPaintText.measureText(tmp) / 2;
            // Each title line is drawn one font spacing below the previous one; with radius 100
            // the first baseline sits 50 px below the centre.
            canvas.drawText(tmp, getWidth() / 2 - xOffset, lineY, mPaintText);
            lineY += mPaintText.getFontSpacing();
        }

        // The body text is 10 dp larger than the title; with radius 100 its last baseline sits
        // 20 px above the centre (integer radius / 5) and earlier lines stack above it.
        mPaintText.setTextSize(MeTools.dpToPx(getContext(), textSize + 10));
        // Starting (length - 1) spacings higher makes the block grow upward: two lines with 40 px
        // spacing start 40 px above the last baseline.
        lineY = (float) (getHeight() / 2.5) + yOffset - radius / 5 - (splitText.length - 1) * mPaintText.getFontSpacing();
        for(String tmp:splitText) {
            float xOffset = mPaintText.measureText(tmp) / 2;
            canvas.drawText(tmp, getWidth() / 2 - xOffset, lineY, mPaintText);
            lineY += mPaintText.getFontSpacing();
        }
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Pixels, not dp; nothing is invalidated here, so the change shows on the next redraw.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // split drops trailing empty pieces, so "a\nb\n" gives two lines while "" gives one empty
        // line; a null text throws from split.
        splitText=this.text.split("\n");
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        splitTitleText=this.titleText.split("\n");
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

    /**
     * Title size in dp; the body is drawn at this plus 10 dp, and both are converted on each
     * onDraw.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getStaticCircleColor() {
        return staticCircleColor;
    }

    /**
     * Reaches the ring paint only in onSizeChanged, where its alpha is then forced to 50.
     */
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
