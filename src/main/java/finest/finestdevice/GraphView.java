/*
 * Plots one numeric series with androidplot in two modes. In live mode insertData appends each
 * value to a static buffer shared by all instances, capped at 10000, and to the drawn series,
 * widening the fixed y range when needed. A one-finger drag switches to a scrolled window that
 * fillData rebuilds from the buffer, and dragging back to the newest value resumes live drawing.
 * After loadAllData the view shows a whole array instead, and dragging or pinching moves the
 * domain boundaries. The view can also be saved as a PNG or JPEG image.
 */
package finest.finestdevice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class GraphView extends XYPlot implements View.OnTouchListener {
    static final int K_MAX_DISPLAY_DATA = 10000;
    /**
     * Pixels per data point; a 1000 px wide view at 20 shows a 50-point window.
     */
    static final int K_INIT_DOMAIN_INTERVAL = 20;
    /**
     * The live series is kept this many points short of the window span, which leaves empty slots
     * at the right edge.
     */
    static final int K_EXTRA_RIGHT_POINTS = 5;
    static final int K_MIN_DISPLAY_DATA_ZOOM = 30;
    static final int K_MIN_GRAPH_WIDTH = 1000;
    static final int K_MAX_GRAPH_WIDTH = 3000;
    static final int K_JPG_FORMAT = 2;
    static final int K_PNG_FORMAT = 1;
    static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;
    static final int TWO_FINGERS_DRAG = 2;

    /**
     * Static, so every GraphView reads and writes one buffer, and reset on any instance empties it
     * for all of them.
     */
    private static ArrayList<Number> dataList = new ArrayList<Number>(K_MAX_DISPLAY_DATA);
    int touchMode = NONE;
    private PointF firstFinger;
    private int domainInterval;
    /**
     * Visible x index range. In live mode minDomain stays 0 and scrolling replaces the series
     * contents, while in loaded mode scroll and zoom move these bounds.
     */
    private int minDomain;
    private int maxDomain;
    private double distBetweenFingers;
    /**
     * Starts at 0..1; only reset narrows it, and every other change widens it.
     */
    private double yMin = 0, yMax = 1;
    private SimpleXYSeries mSeries = null;
    /**
     * While true, insertData buffers values without drawing them.
     */
    private boolean bScrolling = false;
    /**
     * Exclusive end index in dataList of the window shown while scrolling.
     */
    private int scrollMaxDomain = 0;
    private boolean bIsRealMode = true;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public GraphView(Context context, String title) {
        super(context, title);
    }

    /**
     * Must run before insertData, which writes into the series created here; clearing the domain
     * label and grid paints leaves the x axis unmarked.
     */
    void initPlot() {
        this.setOnTouchListener(this);
        this.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[] {1, 1}, 1));
        this.setRangeStepValue(7);
        this.setUserRangeOrigin(0);
        this.getLayoutManager().remove(this.getLegendWidget());
        this.getGraphWidget().setDomainLabelPaint(null);
        this.getGraphWidget().setDomainGridLinePaint(null);
        this.setDomainInterval(K_INIT_DOMAIN_INTERVAL);
        mSeries = new SimpleXYSeries("Data");
        mSeries.useImplicitXVals();
        addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
    }

    /**
     * Before layout getWidth() is 0, so maxDomain stays 0 until onSizeChanged recomputes it.
     */
    private void setDomainInterval(int interval) {
        domainInterval = interval;
        minDomain = 0;
        maxDomain = getWidth() / interval;
        setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
        setYaxisMinMax();
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(!bIsRealMode) {
            return;
        }
        // A window starting at 0 keeps its left edge. Otherwise the right edge is kept and the
        // left edge moves, and a negative left edge shifts both back: e.g. maxDomain 120 with a
        // 150-point span gives -30 and then 0..150.
        if(minDomain == 0) {
            maxDomain = getWidth() / domainInterval;
        }
        else {
            minDomain = maxDomain - getWidth() / domainInterval;
            if(minDomain < 0) {
                maxDomain -= minDomain;
                minDomain = 0;
            }
        }
        setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
        setYaxisMinMax();
        // The local maxDomain is the end of the data to show, which is the scroll position, or the
        // newest value when live. E.g. 200 values and a 50-point span give startOffset 150 and,
        // when live, values 155..199.
        int maxDomain = bScrolling ? scrollMaxDomain
                        :dataList.size();
        final int startOffset = maxDomain - (this.maxDomain - minDomain);
        final int offset = startOffset < 0 ? 0
                        : (bScrolling ? startOffset : startOffset + K_EXTRA_RIGHT_POINTS);
        if(bIsRealMode) {
            fillData(offset, maxDomain);
        }
    }

    public void insertData(Number data) {
        // While the view is hidden with INVISIBLE, as show does, incoming values are dropped
        // rather than buffered.
        if(getVisibility() == View.INVISIBLE) {
            return;
        }
        if(dataList.size() >= K_MAX_DISPLAY_DATA) {
            dataList.remove(0);
        }
        // Trimming before adding holds the live series at maxDomain - 5 points, e.g. at most 45
        // points for maxDomain 50.
        if(!bScrolling && mSeries.size() >= maxDomain-K_EXTRA_RIGHT_POINTS) {
            mSeries.removeFirst();
        }
        boolean changed = false;
        if(data.doubleValue() < yMin) {
            yMin = data.doubleValue();
            changed = true;
        }
        else if(data.doubleValue() > yMax) {
            yMax = data.doubleValue();
            changed = true;
        }
        if(changed) {
            setYaxisMinMax();
        }
        dataList.add(data);
        if(!bScrolling) {
            mSeries.addLast(null, data);
        }
        this.redraw();
    }

    private void setYaxisMinMax() {
        setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
        // Precision drops as the range grows: beyond ±100 labels are whole numbers, beyond ±10
        // they have one decimal, and otherwise two; e.g. yMax 55 gives one decimal.
        if(yMax > 400 || yMin < -400) {
            setRangeValueFormat(new DecimalFormat("0"));
        }
        else if(yMax > 100 || yMin < -100) {
            setRangeValueFormat(new DecimalFormat("0"));
        }
        else if(yMax > 10 || yMin < -10) {
            setRangeValueFormat(new DecimalFormat("0.0"));
        }
        else {
            setRangeValueFormat(new DecimalFormat("0.00"));
        }
    }

    /**
     * Empties the shared buffer and replaces the series; bIsRealMode is left unchanged, so a
     * loaded view stays in loaded mode.
     */
    public void reset() {
        dataList.clear();
        removeSeries(mSeries);
        mSeries = new SimpleXYSeries("Data");
        mSeries.useImplicitXVals();
        addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
        bScrolling = false;
        yMin = 0;
        yMax = 1;
        setYaxisMinMax();
        minDomain = 0;
        maxDomain = getWidth() / domainInterval;
        setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
    }

    /**
     * The y range widens from its current bounds rather than starting over, and the window spans
     * every input point.
     */
    public void loadAllData(final ArrayList<Number> inputArray) {
        bIsRealMode = false;
        for(Number data : inputArray) {
            if(data.doubleValue() < yMin) {
                yMin = data.doubleValue();
            }
            else if(data.doubleValue() > yMax) {
                yMax = data.doubleValue();
            }
        }
        setYaxisMinMax();
        removeSeries(mSeries);
        mSeries = new SimpleXYSeries(inputArray, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Data");
        mSeries.useImplicitXVals();
        addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
        minDomain = 0;
        maxDomain = inputArray.size();
        setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
    }
    public void loadAllDataWithFullWidth(final ArrayList<Number> inputArray) {
        // Width is points times pixels per point, clamped to 1000..3000; e.g. 40 points at 20 px
        // give 800, which is raised to 1000. getLayoutParams() must be non-null.
        final int width = inputArray.size() * domainInterval;
        if(width > K_MAX_GRAPH_WIDTH) {
            this.getLayoutParams().width = K_MAX_GRAPH_WIDTH;
        }
        else if(width < K_MIN_GRAPH_WIDTH) {
            this.getLayoutParams().width = K_MIN_GRAPH_WIDTH;
        }
        else {
            this.getLayoutParams().width = width;
        }
        loadAllData(inputArray);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        PointF preFinger;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                firstFinger = new PointF(event.getX(), event.getY());
                touchMode = ONE_FINGER_DRAG;
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture, so a finger left down does not pan until a new
            // ACTION_DOWN arrives.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch only starts in loaded mode with the fingers more than 5 px apart; in
                // loaded mode the distance is stored as the zoom baseline either way.
                if(!bIsRealMode && (distBetweenFingers = spacing(event)) > 5) {
                    touchMode = TWO_FINGERS_DRAG;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(touchMode == ONE_FINGER_DRAG) {
                    preFinger = firstFinger;
                    firstFinger = new PointF(event.getX(), event.getY());
                    if(bIsRealMode) {
                        // Pan is the previous x minus the current x, so dragging left gives a
                        // positive pan toward newer data.
                        scrollRealMode(preFinger.x - firstFinger.x);
                    }
                    else {
                        scroll(preFinger.x - firstFinger.x);
                    }
                    this.redraw();
                }
                else if(touchMode == TWO_FINGERS_DRAG && !bIsRealMode) {
                    final double tempDistBetweenFingers = distBetweenFingers;
                    distBetweenFingers = spacing(event);
                    // Spreading the fingers gives a ratio below 1 and a narrower span; e.g. going
                    // from 200 px to 250 px gives 0.8.
                    zoom(tempDistBetweenFingers / distBetweenFingers);
                    this.redraw();
                }
                break;
        }
        return true;
    }

    private double spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Scales the span about its center, e.g. 0..100 at 0.8 becomes 10..90. Each end is clamped
     * separately, so hitting 0 or the series size shortens the span.
     */
    private void zoom(final double scale) {
        final float centerDomain = (maxDomain - minDomain)/2.0f + minDomain;
        float domainSpan = maxDomain - minDomain;
        double halfDomainSpan = domainSpan * scale / 2.0;
        // 30 / 2 is the integer 15, so once the span is 30 or less, only zooms that keep it at 30
        // or more are applied.
        if(domainSpan > K_MIN_DISPLAY_DATA_ZOOM  || halfDomainSpan >= K_MIN_DISPLAY_DATA_ZOOM/2) {
            this.minDomain = (int) (centerDomain - halfDomainSpan);
            this.maxDomain = (int) (centerDomain + halfDomainSpan);
            if(this.minDomain < 0) {
                this.minDomain = 0;
            }
            if(this.maxDomain > mSeries.size()) {
                this.maxDomain = mSeries.size();
            }
            setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
        }
    }

    /**
     * Points moved per pixel is span / width; e.g. a 100-point span on 1000 px with a 50 px pan
     * moves 5 points. Each move is truncated on its own, so very small moves do nothing.
     */
    private void scroll(final float pan) {
        float domainSpan = maxDomain - minDomain;
        float step = domainSpan / this.getWidth();
        float offset = pan * step;
        final int domainInt = (int)domainSpan;
        if (domainInt == mSeries.size()) {
            return;
        }
        minDomain += (int)offset;
        maxDomain += (int)offset;
        if (minDomain < 0) {
            minDomain = 0;
            maxDomain = domainInt;
        }
        if (maxDomain > mSeries.size()) {
            maxDomain = mSeries.size();
            minDomain = maxDomain - domainInt;
        }

        this.setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
    }

    /**
     * Moves the live window by refilling the series from dataList, not by changing domain bounds;
     * offset counts points of domainInterval pixels each.
     */
    private void scrollRealMode(final float pan) {
        int domainSpan = maxDomain - minDomain;
        int offset = (int) (pan/domainInterval);
        final int currentSize = bIsRealMode ? dataList.size()
                                    : mSeries.size();
        if(domainSpan > (bIsRealMode ? dataList.size() : mSeries.size())) {
            return;
        }
        if(!bScrolling) {
            bScrolling = true;
            scrollMaxDomain = currentSize;
        }
        // E.g. with 200 values, span 50 and a -100 px pan, offset -5 gives 145..195. A +100 px pan
        // from the newest end reaches 205 and returns to live mode.
        final int tempMin = scrollMaxDomain - domainSpan + offset;
        final int tempMax = scrollMaxDomain + offset;
        if(tempMin < 0) {
            fillData(0, domainSpan);
            scrollMaxDomain = domainSpan;
        }
        else if(tempMax >= currentSize) {
            // scrolled back to the newest data: leave scrolling mode
            fillData(currentSize-domainSpan+K_EXTRA_RIGHT_POINTS, currentSize);
            bScrolling = false;
            scrollMaxDomain = currentSize;
        }
        else {
            fillData(tempMin, tempMax);
            scrollMaxDomain = tempMax;
        }
    }

    /**
     * Replaces the series with dataList[start, end), stopping early at the buffer's end.
     */
    private void fillData(int start, int end) {
        while(mSeries.size() > 0) {
            mSeries.removeLast();
        }
        for(int i = start; i < end; i++) {
            if(i >= dataList.size()) {
                return;
            }
            mSeries.addLast(null, dataList.get(i));
        }
    }

    public void show(Activity activity, boolean isShow) {
        if(isShow == (getVisibility() == VISIBLE)) {
            return;
        }
        if(getVisibility() != VISIBLE) {
            startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_up));
            setVisibility(VISIBLE);
        }
        else {
            startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_down));
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Renders the view at its current size, so it must be laid out with non-zero width and height.
     * A format other than the two constants leaves the file empty, and errors are only printed.
     */
    public void saveGraphIntoFile(File file, int fileFormat) {
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if(fileFormat == K_PNG_FORMAT) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            else if(fileFormat == K_JPG_FORMAT) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the shared buffer, so the result includes values inserted through any instance.
     */
    public int countData() {
        return dataList.size();
    }
}
