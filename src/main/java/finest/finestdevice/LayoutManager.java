/*
 * Turns fixed fractions of the screen into pixel positions and sizes for each on-screen element,
 * for both orientations at once. The constructor normalizes the canvas so that screenWidth is the
 * shorter side, stores eight ratios per element and computes every pixel value up front. The
 * getters then return the portrait or landscape set chosen by the current orientation, which
 * setOrientation can switch without recomputing anything.
 */
package finest.finestdevice;

import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class LayoutManager {
    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    public enum ObjectID{
        BACKGROUND,
        RECORD_BTN,
        FASTCAP_BTN,
        BLUETOOTH_IMG,
        RECORD_TEXT,
        MODE_TEXT,
        NUMBER_TEXT,
        MINMAX_TEXT,
        RANGE_TEXT,
        HOLD_BTN,
        MINMAX_BTN,
        RANGE_BTN,
        MENU_BTN,
        AUTORANGE_TEXT,
        LOGS_BTN,
        GRAPH_BTN
    }

    /**
     * Ratios are fractions of the screen's short and long sides; the pixel fields stay 0 until
     * calculate runs.
     */
    private class ObjectInfo {
        int landscape_w;
        int landscape_h;
        float landscape_x;
        float landscape_y;
        int portrait_w;
        int portrait_h;
        float portrait_x;
        float portrait_y;
        double portrait_x_ratio;
        double portrait_y_ratio;
        double portrait_w_ratio;
        double portrait_h_ratio;
        double landscape_x_ratio;
        double landscape_y_ratio;
        double landscape_w_ratio;
        double landscape_h_ratio;

        ObjectInfo(double portrait_x_ratio, double portrait_y_ratio, double portrait_w_ratio, double portrait_h_ratio,
                   double landscape_x_ratio, double landscape_y_ratio, double landscape_w_ratio, double landscape_h_ratio) {
            this.portrait_x_ratio = portrait_x_ratio;
            this.portrait_y_ratio = portrait_y_ratio;
            this.portrait_w_ratio = portrait_w_ratio;
            this.portrait_h_ratio = portrait_h_ratio;
            this.landscape_x_ratio = landscape_x_ratio;
            this.landscape_y_ratio = landscape_y_ratio;
            this.landscape_w_ratio = landscape_w_ratio;
            this.landscape_h_ratio = landscape_h_ratio;
        }

        /**
         * Called with the short side as canvas_w and the long side as canvas_h. Landscape x and
         * width come from the long side, and y and height from the short side. E.g. on a 1080 by
         * 1920 screen LOGS_BTN gets a portrait x of about 25.1 and a landscape x of about 587.6.
         * Widths and heights are truncated to int.
         */
        void calculate(int canvas_w, int canvas_h) {
            landscape_x = (float) (canvas_h*landscape_x_ratio);
            landscape_y = (float) (canvas_w*landscape_y_ratio);
            landscape_w = (int) (canvas_h*landscape_w_ratio);
            landscape_h = (int) (canvas_w*landscape_h_ratio);
            portrait_x = (float) (canvas_w*portrait_x_ratio);
            portrait_y = (float) (canvas_h*portrait_y_ratio);
            portrait_w = (int) (canvas_w*portrait_w_ratio);
            portrait_h = (int) (canvas_h*portrait_h_ratio);
        }
    }

    /**
     * Holds an entry for every ObjectID, so the getters never look up a missing key.
     */
    HashMap<ObjectID,ObjectInfo> objectInfoMap = new HashMap<>();
    private int screenWidth;
    private int screenHeight;
    private Orientation orientation;

    /**
     * Works with either canvas orientation: e.g. 1920 by 1080 and 1080 by 1920 both give
     * screenWidth 1080 and screenHeight 1920, and differ only in the starting orientation.
     */
    public LayoutManager(int canvas_w, int canvas_h) {
        if(canvas_w > canvas_h) {  //landscape
            screenWidth = canvas_h;
            screenHeight = canvas_w;
            orientation = Orientation.LANDSCAPE;
        }
        else {
            screenWidth = canvas_w;
            screenHeight = canvas_h;
            orientation = Orientation.PORTRAIT;
        }
        // Each row gives the portrait x, y, width and height ratios, then the landscape ones.
        objectInfoMap.put(ObjectID.BACKGROUND,  new ObjectInfo(       0.0,     0.0,       1.0,      1.0,       0.0,     0.0,      1.0,      1.0));
        objectInfoMap.put(ObjectID.LOGS_BTN,    new ObjectInfo(0.023255814, 0.26640625, 0.209302326, 0.0625, 0.306031746, 0.869736842, 0.112857143, 0.105263158));
        objectInfoMap.put(ObjectID.GRAPH_BTN,   new ObjectInfo(0.772093023, 0.92265625,  0.209302326, 0.0625, 0.870769841, 0.869736842, 0.112857143, 0.105263158));
        objectInfoMap.put(ObjectID.RECORD_BTN,  new ObjectInfo(0.273255814, 0.92265625,  0.209302326, 0.0625, 0.165952381, 0.869736842, 0.112857143, 0.105263158));
        objectInfoMap.put(ObjectID.FASTCAP_BTN, new ObjectInfo(0.772093023, 0.26640625,  0.209302326, 0.0625, 0.446111111, 0.869736842, 0.112857143, 0.105263158));
        objectInfoMap.put(ObjectID.HOLD_BTN,    new ObjectInfo(0.023255814, 0.92265625,  0.209302326, 0.0625, 0.025873016, 0.869736842, 0.112857143, 0.105263158));
        objectInfoMap.put(ObjectID.RANGE_BTN,   new ObjectInfo(0.273255814, 0.26640625,  0.209302326, 0.0625, 0.730611111, 0.869736842, 0.112857143, 0.105263158));
        objectInfoMap.put(ObjectID.MENU_BTN,    new ObjectInfo(0.523255814, 0.26640625,  0.209302326, 0.0625, 0.446111111, 0.869736842, 0.112857143, 0.105263158));
        objectInfoMap.put(ObjectID.MINMAX_BTN,  new ObjectInfo(0.523255814, 0.92265625,  0.209302326, 0.0625, 0.585111111, 0.869736842, 0.122857143, 0.105263158));

        objectInfoMap.put(ObjectID.BLUETOOTH_IMG, new ObjectInfo(0.069767442, 0.41328125, 0.055813953, 0.0546875, 0.062698413, 0.078947368, 0.038095238, 0.092105263));
        objectInfoMap.put(ObjectID.RECORD_TEXT,    new ObjectInfo(0.127906977, 0.41328125, 0.488372093, 0.0546875,  0.293650794, 0.078947368, 0.333333333, 0.101315789));
        objectInfoMap.put(ObjectID.MODE_TEXT,      new ObjectInfo(0.627906977, 0.41328125, 0.348837209, 0.0546875,  0.650793651, 0.078947368, 0.285714286, 0.101315789));
        objectInfoMap.put(ObjectID.NUMBER_TEXT,    new ObjectInfo(0.011627907, 0.48125,    0.988372093, 0.2534375,  0.08568254,     0.163157895,       0.812698413, 0.592105263));
        objectInfoMap.put(ObjectID.MINMAX_TEXT,    new ObjectInfo(0.056511628, 0.72625,    0.456976744, 0.1546875,  0.053492063,    0.711842105,       0.706825397, 0.101315789));
        objectInfoMap.put(ObjectID.RANGE_TEXT,     new ObjectInfo(0.395348837, 0.70765625, 0.575581395, 0.0646875,  0.502063492,    0.511842105,       0.46031746,  0.111315789));
        objectInfoMap.put(ObjectID.AUTORANGE_TEXT, new ObjectInfo(0.395348837, 0.81765625, 0.575581395, 0.0546875,  0.512063492,    0.711842105,    0.46031746,  0.101315789));

        // Computes all pixel values once; later calls only read them.
        for (Map.Entry<ObjectID, ObjectInfo> entry : objectInfoMap.entrySet()) {
            entry.getValue().calculate(screenWidth, screenHeight);
        }
    }

    /**
     * Only selects which precomputed set the getters return; positions are not recalculated.
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
    public Orientation getOrientation() {
        return orientation;
    }
    public float getX(ObjectID id) {
        ObjectInfo info = objectInfoMap.get(id);
        return (orientation == Orientation.PORTRAIT) ? info.portrait_x : info.landscape_x;
    }
    public float getY(ObjectID id) {
        ObjectInfo info = objectInfoMap.get(id);
        return (orientation == Orientation.PORTRAIT) ? info.portrait_y : info.landscape_y;
    }
    /**
     * Builds a new LayoutParams on each call, so changing one does not affect other callers.
     */
    public FrameLayout.LayoutParams getSize(ObjectID id) {
        ObjectInfo info = objectInfoMap.get(id);
        return (orientation == Orientation.PORTRAIT) ? new FrameLayout.LayoutParams(info.portrait_w, info.portrait_h)
                : new FrameLayout.LayoutParams(info.landscape_w, info.landscape_h);
    }

    /**
     * Text size is the element height divided by 1.8, and MINMAX_TEXT in portrait is first divided
     * by 2.5. E.g. on a 1920 px long side its height is 297, giving 297 / 2.5 / 1.8 = 66.
     */
    public float getTextSize(ObjectID id) {
        ObjectInfo info = objectInfoMap.get(id);
        float textSize = (orientation == Orientation.PORTRAIT) ? info.portrait_h : info.landscape_h;
        if(id == ObjectID.MINMAX_TEXT && orientation == Orientation.PORTRAIT) {
            textSize /= 2.5f;
        }
        return textSize / 1.8f;
    }
    /**
     * Portrait scales the long side by 650/1920 and landscape scales the short side by 900/1080,
     * so a 1080 by 1920 screen gives 650 or 900.
     */
    public int getGraphHeight(){
        return (orientation == Orientation.PORTRAIT) ? (int)(screenHeight * 650.0 / 1920.0)
                                                     : (int)(screenWidth * 900.0 / 1080.0);
    }
}
