/*
 * Drives the graph in two ways. On the main screen, the graph button shows it, meter readings fill
 * it and a second tap hides it. On its own, pinch and drag touches move the plotted window over
 * 100 known values. graphOf finds the graph among the content view's children, series takes its
 * first data series, and touch builds pointer events. Those events go either through
 * dispatchTouchEvent or straight to onTouch. assertDomain recomputes the bounds before reading
 * them, so each check sees the window left by the touches just sent.
 */
package finest.finestdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.androidplot.xy.SimpleXYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import finest.finestdevice.LayoutManager.ObjectID;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    /**
     * Returns the first direct child of the content view that is a GraphView, and fails with an
     * AssertionError when there is none; a graph nested deeper would not be found.
     */
    static GraphView graphOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GraphView) return (GraphView) content.getChildAt(i);
        }
        throw new AssertionError("no graph");
    }

    static SimpleXYSeries series(GraphView graph) {
        // The graph must hold at least one series; the first one the set iterates is cast to
        // SimpleXYSeries.
        return (SimpleXYSeries) graph.getSeriesSet().iterator().next();
    }

    /**
     * Builds one pointer per x value, with pointer ids 0, 1, ... in argument order and every
     * pointer at y = 100, so only horizontal movement matters. Down time and event time are both
     * the current uptime. For example, touch(ACTION_MOVE, 350, 550) is a two-finger move with the
     * fingers 200 pixels apart.
     */
    static MotionEvent touch(int action, float... xs) {
        PointerProperties[] properties = new PointerProperties[xs.length];
        PointerCoords[] coords = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void graphSlidesUpPlotsTheReadingsScrollsBackAndResets() throws Exception {
        Session s = Session.connected();
        s.view(ObjectID.GRAPH_BTN).performClick();
        GraphView graph = graphOf(s.main);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertTrue(graph.getAnimation() instanceof TranslateAnimation);
        assertEquals(Color.RED, s.color(ObjectID.GRAPH_BTN));
        for (int i = 1; i <= 30; i++) {
            s.meter.send("DC V " + i);
            Host.pass(s.meter, 100);
        }
        SimpleXYSeries series = series(graph);
        assertEquals(30, series.getY(series.size() - 1).intValue());

        // Dragging one finger 100 pixels to the right is expected to scroll back, so the last
        // shown reading becomes 25 instead of the newest 30.
        graph.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        graph.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
        assertEquals(25, series(graph).getY(series(graph).size() - 1).intValue());

        // A second tap on the graph button is expected both to hide the graph and to drop every
        // stored point.
        s.tap(ObjectID.GRAPH_BTN);
        assertEquals(View.INVISIBLE, graph.getVisibility());
        assertEquals(0, graph.countData());
    }

    @Test
    public void zoomAndScrollStayInsideTheData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GraphView graph = new GraphView(activity, "");
        activity.setContentView(graph);
        graph.initPlot();
        graph.layout(0, 0, 1000, 400);
        ArrayList<Number> data = new ArrayList<>();
        for (int i = 0; i < 100; i++) data.add(i);
        graph.loadAllData(data);

        // The fingers start 100 pixels apart and move to 200 apart, a twofold zoom in that halves
        // the 0..100 window around its centre to 25..75.
        graph.onTouch(graph, touch(MotionEvent.ACTION_POINTER_DOWN, 400, 500));
        graph.onTouch(graph, touch(MotionEvent.ACTION_MOVE, 350, 550));
        assertDomain(graph, 25, 75);
        graph.onTouch(graph, touch(MotionEvent.ACTION_POINTER_UP, 350, 550));

        // A 900-pixel drag to the left would carry the 50-wide window past the last value, so it
        // is expected to stop at 50..100. Dragging back right then ends at the start, 0..50.
        graph.onTouch(graph, touch(MotionEvent.ACTION_DOWN, 900));
        graph.onTouch(graph, touch(MotionEvent.ACTION_MOVE, 0));
        assertDomain(graph, 50, 100);
        graph.onTouch(graph, touch(MotionEvent.ACTION_MOVE, 900));
        graph.onTouch(graph, touch(MotionEvent.ACTION_MOVE, 1000));
        assertDomain(graph, 0, 50);
        graph.onTouch(graph, touch(MotionEvent.ACTION_UP, 1000));

        // Fingers moving from 20 to 2 pixels apart zoom out tenfold, yet the window is expected to
        // stay at the full 0..100.
        graph.onTouch(graph, touch(MotionEvent.ACTION_POINTER_DOWN, 490, 510));
        graph.onTouch(graph, touch(MotionEvent.ACTION_MOVE, 499, 501));
        assertDomain(graph, 0, 100);
    }

    static void assertDomain(GraphView graph, int min, int max) {
        // calculateMinMaxVals recomputes the plot's calculated bounds; without it the getters
        // could return the bounds from before the last touch.
        graph.calculateMinMaxVals();
        assertEquals(min, graph.getCalculatedMinX().intValue());
        assertEquals(max, graph.getCalculatedMaxX().intValue());
    }
}
