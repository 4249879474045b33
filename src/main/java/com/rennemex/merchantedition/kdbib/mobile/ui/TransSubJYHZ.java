/*
 * Draws a seven-day line chart of transaction totals with achartengine. onActivityCreated first
 * runs initChart, which sets up the renderer and seven zero-valued placeholder points, then
 * loadData. loadData fetches the summary rows on a worker thread, stores them in sumListForChart
 * and posts code 806 to the handler. The handler then calls refershChartData on the main thread to
 * replace the points and rescale the y axis. isSending allows one fetch at a time; a failed fetch
 * only clears that flag, so the placeholder chart stays. mDataset, mRenderer and mChartView live
 * as fields, so a rebuilt view reuses the same chart.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransSumVO;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TransSubJYHZ extends Fragment {

	private Activity activity;
	/**
	 * Holds a single TimeSeries at index 0, added in initChart and rewritten by refershChartData.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/**
	 * Null until the first initChart run; that null check decides whether the chart is built or
	 * only re-attached.
	 */
	private GraphicalView mChartView;

	/**
	 * Used both as the number of rows requested and as the minimum row count refershChartData
	 * needs before it redraws.
	 */
	public static final int DEFAULT_LIST_SIZE = 7;
	public static final int DEFAULT_Y_SIZE = 5;
	/**
	 * Number of points plotted and of x-axis labels requested; refershChartData reads exactly this
	 * many rows.
	 */
	public static final int DEFAULT_X_SIZE = 7;

	private List<TransSumVO> sumListForChart = new ArrayList<TransSumVO>();

	/**
	 * Set when a fetch starts and cleared by the handler on any message, so overlapping fetches
	 * are skipped.
	 */
	private boolean isSending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rtView = inflater.inflate(R.layout.me_trans_sum, null);
		return rtView;
	}

	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		initChart();
		loadData();

	};

	private void initChart() {
		// Guard so the renderer and series are built only once; a later call moves the existing
		// view into the current layout and repaints.
		if (mChartView == null) {
			mRenderer.setApplyBackgroundColor(true);
			mRenderer.setAxesColor(Color.GRAY);
			mRenderer.setGridColor(Color.LTGRAY);
			// Alpha 0 makes the margin area around the plot transparent.
			mRenderer.setMarginsColor(Color.argb(0, 0xE5, 0xFA, 0xFF));
			// Panning is allowed along the x axis only.
			mRenderer.setPanEnabled(true, false);
			mRenderer.setXLabelsColor(Color.GRAY);
			mRenderer.setYLabelsColor(0, Color.GRAY);
			mRenderer.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
			mRenderer.setAxisTitleTextSize(MeTools.dpToPxInt(activity, 10));
			mRenderer.setLabelsTextSize(MeTools.dpToPxInt(activity, 11));
			mRenderer.setPointSize(MeTools.dpToPx(activity, 5));
			mRenderer.setShowLegend(false);
			// Margins are given as top, left, bottom, right in dp and converted to pixels for the
			// current screen density.
			mRenderer.setMargins(new int[] {
					MeTools.dpToPxInt(activity, 20),
					MeTools.dpToPxInt(activity, 40),
					MeTools.dpToPxInt(activity, 2),
					MeTools.dpToPxInt(activity, 5) });

			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(Color.argb(200, 0xFF, 0xC1, 0x25));
			r.setDisplayBoundingPoints(true);
			r.setHighlighted(true);
			r.setLineWidth(3);
			r.setPointStyle(PointStyle.CIRCLE);
			r.setFillPoints(true);

			mRenderer.addSeriesRenderer(r);
			mRenderer.setXLabels(DEFAULT_X_SIZE);
			mRenderer.setYLabels(DEFAULT_Y_SIZE);
			mRenderer.setShowGrid(true);
			mRenderer.setXLabelsAlign(Paint.Align.CENTER);
			mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			mRenderer.setZoomButtonsVisible(false);
			mRenderer.setPanLimits(new double[] { 1, 31, 0, 100000 });
			mRenderer.setZoomEnabled(false, false);

			String title = getString(R.string.tsm_sum_chart_title);

			// placeholder points with zero amount for the last days
			TimeSeries xySeries = new TimeSeries(title);
			// Adds one point for each i from 0 to 6, built from the calendar date i days back, all
			// with amount 0, so the chart has an x range before data arrives.
			for (int i = 0; i < DEFAULT_X_SIZE; i++) {
				Calendar cl = Calendar.getInstance();
				cl.add(Calendar.DAY_OF_MONTH, -i);
				Date date = new Date(cl.get(Calendar.YEAR),
						cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
				xySeries.add(date, 0);
			}

			mDataset.addSeries(xySeries);

			RelativeLayout layout = (RelativeLayout) getView().findViewById(
					R.id.tsm_chart);
			// "M/d" formats the x-axis labels as month/day without leading zeros.
			mChartView = ChartFactory.getTimeChartView(activity, mDataset,
					mRenderer, "M/d");
			// A 10-pixel selectable buffer lets a tap near a point, not only exactly on it, select
			// that point.
			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(10);

			mChartView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Null when the tap is not near any point, in which case no toast is shown.
					SeriesSelection seriesSelection = mChartView
							.getCurrentSeriesAndPoint();

					if (seriesSelection != null) {
						Date date = new Date((long) seriesSelection.getXValue());
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"M/d");
						String dateStr = dateFormat.format(date);
						// The amount is formatted to two decimals, so a value of 1234.5 appears as
						// 1234.50.
						String text = dateStr
								+ ",共交易："
								+ String.format("%.2f",
										seriesSelection.getValue()) + "元";
						MeTools.showToast(activity, text);
					}
				}
			});
			// First run: the chart view fills the tsm_chart container.
			layout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mChartView.repaint();
		} else {
			RelativeLayout layout = (RelativeLayout) getView().findViewById(
					R.id.tsm_chart);
			// A view can have only one parent; without detaching it from the old layout, addView
			// would throw IllegalStateException.
			if (mChartView.getParent() != null) {
				((ViewGroup) mChartView.getParent()).removeView(mChartView);
			}
			layout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mChartView.repaint();
		}
	}

	/**
	 * Rewrites the series from the first seven rows of sumListForChart, parsing orderTime as
	 * yyyy-MM-dd and transAmount as a double. With fewer than seven rows it returns at once and
	 * the current points stay. If any date fails to parse, the series is reset to zero
	 * placeholders with a y maximum of 1.
	 */
	private void refershChartData() {

		if (sumListForChart.size() < DEFAULT_LIST_SIZE) {
			return;
		}

		// Index 0 is the only series initChart adds.
		TimeSeries series = (TimeSeries) mDataset.getSeriesAt(0);
		series.clear();
		double maxY = 0.0;

		boolean dateFormatOk = true;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		for (int i = 0; i < DEFAULT_X_SIZE; i++) {
			String dateStr = sumListForChart.get(i).orderTime;

			Date date;
			try {
				date = dateFormat.parse(dateStr);
			} catch (Exception e) {
				MeA.e("date format error", e);
				dateFormatOk = false;
				// Stops at the first bad date, leaving the series partly filled; the else branch
				// below clears it.
				break;
			}

			double yval = Double.parseDouble(sumListForChart.get(i).transAmount);
			series.add(date, yval);
			if (maxY < yval) {
				maxY = yval;
			}
		}

		if (dateFormatOk) {
			// Leaves 10% headroom above the peak: a max of 500.0 gives an axis top of 550.0. If
			// every value is 0 the axis top is 1, keeping a non-empty y range.
			mRenderer.setYAxisMax(maxY > 0 ? maxY + maxY / 10 : 1);
		} else {
			series.clear();
			for (int i = 0; i < DEFAULT_X_SIZE; i++) {
				Calendar cl = Calendar.getInstance();
				cl.add(Calendar.DAY_OF_MONTH, -i);
				Date date = new Date(cl.get(Calendar.YEAR),
						cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
				series.add(date, 0);
			}
			mRenderer.setYAxisMax(1);
		}

		// Needed for the changed series and y maximum to appear on screen.
		mChartView.repaint();
	}

	@SuppressWarnings("unused")
	private void refershChartData2() {

		TimeSeries series = (TimeSeries) mDataset.getSeriesAt(0);

		series.clear();

		double yaxisValues[] = { 1002320.01, 12.1, 3, 0.47, 50,
				56789321.98, 598, 8, 9, 10, 11, 12 };
		Date xaxisValues[] = { new Date(14, 0, 1), new Date(95, 3, 1),
				new Date(95, 6, 1), new Date(95, 9, 1), new Date(96, 0, 1),
				new Date(96, 3, 1), new Date(96, 6, 1) };

		double maxY = 0.0;
		for (int i = 0; i < 7; i++) {
			series.add(xaxisValues[i], yaxisValues[i]);
			if (maxY < yaxisValues[i]) {
				maxY = yaxisValues[i];
			}
		}
		mRenderer.setYAxisMax(maxY + maxY / 10);
		mChartView.repaint();
	}

	private void loadData() {

		if (!isSending) {
			// Set on the calling thread before the worker starts, so a second loadData during the
			// fetch returns at once.
			isSending = true;

			new Thread() {
				@Override
				public void run() {
					try {
						List<TransSumVO> opsList = fetchOrdersData();
						// The field is assigned before the message is posted; the handler reads
						// the field, not msg.obj.
						sumListForChart = opsList;
						UIHelper.sendMsgToHandler(handler,
								806, opsList);
					} catch (WSError e) {
						// Errors are posted with HANDLE_ERR, but the handler only clears isSending
						// for them, so nothing is shown to the user.
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								e);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();

		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared for every message; only code 806 triggers a redraw.
			isSending = false;
			if (msg.what == 806) {
				refershChartData();
			}
		}
	};

	/**
	 * Throws NET_UNAVAILABLE when the network is down. Otherwise it requests DEFAULT_LIST_SIZE
	 * summary rows for the current customer, with no paging cursor, and returns the parsed
	 * sumList.
	 */
	private List<TransSumVO> fetchOrdersData() throws WSError {
		List<TransSumVO> rtList = null;
		if (!MeTools.isNetAvail(activity)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		String ltLoginKey = AppContext.getLtLoginKey();
		Map<String, String> para = new HashMap<String, String>();
		para.put("customerNo", AppContext.getCustomerNo());
		para.put("length", String.valueOf(DEFAULT_LIST_SIZE));
		String url = MeA.LEFU_CUSTOMERAPP_NEW
				+ "order/gettradecollectlist";
		String xmlResp = Caller.doPost1(para, ltLoginKey, url);

		rtList = LefuTMsgParser.parseTransSumData(xmlResp).sumList;

		return rtList;

	}
}
