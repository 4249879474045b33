// Stand-in for achartengine's GraphicalView: a plain view that draws the dataset's series as lines
// with point markers inside the renderer's margins, and reports the point nearest the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1;
    private float touchY = -1;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    /** Plot bounds {minX, maxX, minY, maxY} over all series; y starts at 0 and ends at the renderer's max if set. */
    private double[] bounds() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (!Double.isNaN(renderer.getYAxisMax())) {
            maxY = renderer.getYAxisMax();
        }
        // Here y always starts at 0, while achartengine takes the lowest y of the series unless a
        // minimum is set.
        return new double[] {minX, maxX == minX ? minX + 1 : maxX, 0, maxY == 0 ? 1 : maxY};
    }

    private float px(double x, double[] b) {
        int[] m = renderer.getMargins();
        return (float) (m[1] + (x - b[0]) / (b[1] - b[0]) * (getWidth() - m[1] - m[3]));
    }

    private float py(double y, double[] b) {
        int[] m = renderer.getMargins();
        return (float) (getHeight() - m[2] - (y - b[2]) / (b[3] - b[2]) * (getHeight() - m[0] - m[2]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        int[] m = renderer.getMargins();
        int left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        paint.setStrokeWidth(1);
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            for (int i = 1; i < 5; i++) {
                float y = top + (bottom - top) * i / 5f;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        double[] b = bounds();
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r.getLineWidth());
            paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = px(series.getX(i), b), y = py(series.getY(i), b);
                if (i > 0) {
                    canvas.drawLine(px(series.getX(i - 1), b), py(series.getY(i - 1), b), x, y, paint);
                }
                if (r.getPointStyle() != null) {
                    canvas.drawCircle(x, y, renderer.getPointSize(), paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the touch point is kept here, while achartengine's view also pans and zooms on
        // touch when these are enabled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** The point within the selectable buffer of the last touch, nearest first; null if none or clicks are off. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!renderer.isClickEnabled() || touchX < 0) {
            return null;
        }
        double[] b = bounds();
        SeriesSelection best = null;
        double bestDist = renderer.getSelectableBuffer();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double d = Math.hypot(px(series.getX(i), b) - touchX, py(series.getY(i), b) - touchY);
                if (d <= bestDist) {
                    bestDist = d;
                    best = new SeriesSelection(s, i, series.getX(i), series.getY(i));
                }
            }
        }
        return best;
    }
}
