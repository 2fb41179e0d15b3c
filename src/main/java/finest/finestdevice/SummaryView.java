/*
 * Shows a summary of the recording held in SampleViewController.sampleData, so that static field
 * must be set before this activity starts. onCreate fills text fields with the start time, mode,
 * range, sample count and interval, and fills max, average and min using Protocol's precision.
 * createPlot then adds a styled GraphView to the graph area, and it is loaded with every sample
 * value.
 */
package finest.finestdevice;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SummaryView extends Activity{
	FrameLayout graphArea;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainViewController.adjustFontScale(this);
		setContentView(R.layout.summary_view);

		Samples sampleData = SampleViewController.sampleData;
		// Same width rule as Samples: precision 1 gives "%05.1f", and precision 0 gives "%04.0f".
		int prec = Protocol.getPrecision(sampleData.range, sampleData.mode);
		int len = 5;
		if(prec == 0 || prec == 3)len=4;
		String format = String.format("%%0%d.%df", len, prec);
		
		((TextView)findViewById(R.id.dataValue)).setText(sampleData.getStartTimeString());
		((TextView)findViewById(R.id.modeValue)).setText(Protocol.getModeString(sampleData.mode));
		((TextView)findViewById(R.id.rangeValue)).setText(Protocol.getRangeString(sampleData.range, sampleData.mode));
		((TextView)findViewById(R.id.numOfSamplesValue)).setText(String.format("%d",sampleData.count()));
		((TextView)findViewById(R.id.samplingIntervalValue)).setText(sampleData.getSamplingIntervalString());
		((TextView)findViewById(R.id.maxValue)).setText(String.format(format,sampleData.maxValue));
		((TextView)findViewById(R.id.avgValue)).setText(String.format(format,sampleData.sumValue/sampleData.count()));
		((TextView)findViewById(R.id.minValue)).setText(String.format(format,sampleData.minValue));

		// Has to be set before createPlot, which adds the graph view to it.
		graphArea = findViewById(R.id.graphArea);
		GraphView graphView = createPlot(getResources().getDimensionPixelSize(R.dimen.summary_graph_height));
		// Only the values are passed; the over-limit flags in sampleOLList are not.
		graphView.loadAllData(sampleData.sampleList);
	}

	private GraphView createPlot(int height){
		GraphView graphView;
		
		graphView = new GraphView(this,"");
		// The view is added with MATCH_PARENT, then its height is replaced with the given pixel
		// size.
		graphArea.addView(graphView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		graphView.getLayoutParams().height = height;

		//最外側背景と線
		graphView.getBackgroundPaint().setColor(Color.WHITE);
		graphView.getBorderPaint().setColor(Color.WHITE);
		//グラフ領域
		graphView.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
		graphView.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
		//横縞
		graphView.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);
		//縦値（時刻）
		graphView.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
		//橫値（間隔）
		graphView.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
		graphView.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);
		graphView.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.BLACK);
		//上下左右の幅
		graphView.getGraphWidget().setMargins(getResources().getDimensionPixelSize(R.dimen.graph_margin_left), getResources().getDimensionPixelSize(R.dimen.graph_margin_top), getResources().getDimensionPixelSize(R.dimen.graph_margin_right), getResources().getDimensionPixelSize(R.dimen.graph_margin_bottom));
		graphView.getGraphWidget().getRangeLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));
		graphView.getGraphWidget().getRangeOriginLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));
	
		// Called only after every paint, margin and text size has been set.
		graphView.initPlot();
		graphView.setVisibility(View.VISIBLE);
		// Raises the graph above any other child in graphArea.
		graphView.bringToFront();
		return graphView;
	}
}
