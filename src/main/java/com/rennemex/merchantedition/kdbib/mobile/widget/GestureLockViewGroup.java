package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3 x 3 pattern pad of the gesture lock. The cells are numbered 0 to 8, row by row; a pattern
 * is the list of the cells that the finger passed, in order.
 * <p>
 * Unlocking (the default): a drawn pattern is compared with the answer; a wrong one costs one of
 * the tries left, and with none left the pad takes no more patterns.
 * Setting a gesture (setInitPwd(true)): the first pattern after setUnMatchExceedBoundary becomes
 * the answer, each further one is compared with it, and every pattern costs one try.
 * After each pattern the listener gets onGestureEvent(matched, tries left).
 */
public class GestureLockViewGroup extends RelativeLayout {

    public interface OnGestureLockViewListener {
        void onBlockSelected(int cId);

        void onGestureEvent(boolean matched, int tryTimes);
    }

    private static final int COLOR_NORMAL = Color.rgb(0x99, 0x99, 0x99);
    private static final int COLOR_ON = Color.rgb(0x2b, 0x9e, 0xff);
    private static final int COLOR_ERROR = Color.rgb(0xff, 0x4a, 0x4a);

    private final List<Integer> answer = new ArrayList<Integer>();
    private final List<Integer> choose = new ArrayList<Integer>();
    private boolean initPwd;
    private int boundary = 5;
    private int tryTimes = 5;
    /** null while drawing, else whether the last pattern matched */
    private Boolean lastMatched;
    private OnGestureLockViewListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cellSize;
    private float moveX, moveY;

    public GestureLockViewGroup(Context context) {
        this(context, null);
    }

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setStrokeWidth(6);
    }

    public void setOnGestureLockViewListener(OnGestureLockViewListener listener) {
        this.listener = listener;
    }

    public void setAnswer(List<Integer> list) {
        // Copied before clearing, so setAnswer(getAnswer()) keeps the pattern instead of emptying
        // it.
        List<Integer> copy = new ArrayList<Integer>(list);
        answer.clear();
        answer.addAll(copy);
    }

    public List<Integer> getAnswer() {
        // This is the live list, so changing it changes the answer.
        return answer;
    }

    public void clearAnswer() {
        answer.clear();
    }

    public void setInitPwd(boolean initPwd) {
        this.initPwd = initPwd;
    }

    /**
     * Sets the number of tries and gives all of them back.
     */
    public void setUnMatchExceedBoundary(int boundary) {
        this.boundary = boundary;
        // Full tries also mark the next pattern in setting mode as the one that becomes the answer
        // (tryTimes == boundary).
        this.tryTimes = boundary;
    }

    /**
     * Clears the drawn pattern.
     */
    public void reset() {
        choose.clear();
        lastMatched = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cellSize = Math.min(w, h) / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no tries left while unlocking, touches pass through and no pattern is taken.
        // Setting mode never blocks, even below zero.
        if (!initPwd && tryTimes <= 0) {
            return false;
        }
        moveX = event.getX();
        moveY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts a new pattern and drops the colour of the last result.
                choose.clear();
                lastMatched = null;
                select(moveX, moveY);
                break;
            case MotionEvent.ACTION_MOVE:
                select(moveX, moveY);
                break;
            case MotionEvent.ACTION_UP:
                // A touch that hit no cell is not checked and costs no try.
                if (!choose.isEmpty()) {
                    checkPattern();
                }
                break;
        }
        invalidate();
        return true;
    }

    private void select(float x, float y) {
        // There is no grid before the first layout.
        if (cellSize <= 0) {
            return;
        }
        // With 100 px cells, a touch at (250, 120) is column 2, row 1, cell 5.
        int col = (int) (x / cellSize);
        int row = (int) (y / cellSize);
        if (col < 0 || col > 2 || row < 0 || row > 2) {
            return;
        }
        float dx = x - (col + 0.5f) * cellSize;
        float dy = y - (row + 0.5f) * cellSize;
        // Only a circle of 0.3 cell around the centre selects. A cell the finger skips over is not
        // filled in.
        float radius = cellSize * 0.3f;
        int id = row * 3 + col;
        // A cell counts once per pattern.
        if (dx * dx + dy * dy <= radius * radius && !choose.contains(id)) {
            choose.add(id);
            if (listener != null) {
                listener.onBlockSelected(id);
            }
        }
    }

    private void checkPattern() {
        boolean matched;
        // This is the first pattern after the tries were reset. It becomes the answer and matches
        // itself: with boundary 5 the listener gets (true, 4).
        if (initPwd && tryTimes == boundary) {
            setAnswer(choose);
            matched = true;
            tryTimes--;
        } else {
            // The same cells in the same order, so length counts too.
            matched = answer.equals(choose);
            // While setting, every pattern costs a try; while unlocking, only a wrong one does.
            if (initPwd || !matched) {
                tryTimes--;
            }
        }
        lastMatched = matched;
        if (listener != null) {
            listener.onGestureEvent(matched, tryTimes);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Red only after a failed check; while drawing or after a match, blue.
        int on = Boolean.FALSE.equals(lastMatched) ? COLOR_ERROR : COLOR_ON;
        float radius = cellSize * 0.3f;
        for (int id = 0; id < 9; id++) {
            boolean chosen = choose.contains(id);
            paint.setColor(chosen ? on : COLOR_NORMAL);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx(id), cy(id), radius, paint);
            if (chosen) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx(id), cy(id), radius / 3, paint);
            }
        }
        paint.setColor(on);
        for (int i = 1; i < choose.size(); i++) {
            canvas.drawLine(cx(choose.get(i - 1)), cy(choose.get(i - 1)), cx(choose.get(i)), cy(choose.get(i)), paint);
        }
        // A line from the last cell to the finger, shown only while drawing.
        if (lastMatched == null && !choose.isEmpty()) {
            int last = choose.get(choose.size() - 1);
            canvas.drawLine(cx(last), cy(last), moveX, moveY, paint);
        }
    }

    private float cx(int id) {
        // Cell 5 is column 2, so its centre is 2.5 cells from the left.
        return (id % 3 + 0.5f) * cellSize;
    }

    private float cy(int id) {
        return (id / 3 + 0.5f) * cellSize;
    }
}
