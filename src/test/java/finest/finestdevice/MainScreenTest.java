/*
 * Checks the main screen's fixed parts: button labels, startup texts, the permission request, and
 * where every view sits in portrait and landscape. assertPlaced is the shared check. It compares
 * each ObjectID's view with a LayoutManager built for the same 320 by 470 size, turned to the
 * orientation under test. Turning the screen means changing Robolectric's qualifiers and then
 * calling configurationChange, in that order, so the activity sees the new configuration. The last
 * test calls LayoutManager directly with a 1920 by 1080 size.
 */
package finest.finestdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import finest.finestdevice.LayoutManager.ObjectID;
import finest.finestdevice.LayoutManager.Orientation;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * BUTTONS and LABELS are parallel arrays: the label at each index is the text expected on the
     * button at the same index.
     */
    static final ObjectID[] BUTTONS = {ObjectID.HOLD_BTN, ObjectID.MINMAX_BTN, ObjectID.RANGE_BTN, ObjectID.FASTCAP_BTN,
            ObjectID.MENU_BTN, ObjectID.LOGS_BTN, ObjectID.RECORD_BTN, ObjectID.GRAPH_BTN};
    static final String[] LABELS = {"Hold", "MinMax", "Range", "Fast C.", "Menu", "Logs", "Record", "Graph"};

    /**
     * Positions must match to within half a pixel and heights exactly; the background is
     * identified by the drawable resource its image was created from.
     */
    static void assertPlaced(Session s, LayoutManager expected, int background) {
        for (ObjectID id : ObjectID.values()) {
            View view = s.view(id);
            assertEquals(id.name(), expected.getX(id), view.getX(), 0.5);
            assertEquals(id.name(), expected.getY(id), view.getY(), 0.5);
            assertEquals(id.name(), expected.getSize(id).height, view.getLayoutParams().height);
        }
        ImageView image = (ImageView) s.view(ObjectID.BACKGROUND);
        assertEquals(background, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensWithItsButtonsTextsAndPermissionRequest() throws Exception {
        Session s = new Session(true);
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals(LABELS[i], ((Button) s.view(BUTTONS[i])).getText().toString());
        }
        assertPlaced(s, new LayoutManager(320, 470), R.drawable.portrait_background);
        assertEquals("0.000", s.text(ObjectID.NUMBER_TEXT));
        assertEquals("Mode", s.text(ObjectID.MODE_TEXT));
        assertEquals("Range", s.text(ObjectID.RANGE_TEXT));
        assertEquals(View.INVISIBLE, s.view(ObjectID.BLUETOOTH_IMG).getVisibility());
        // The permissions must be requested in exactly this order, since assertArrayEquals
        // compares position by position.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_NETWORK_STATE},
                shadowOf(s.main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void turningTheDevicePlacesEverythingByTheLandscapeTable() throws Exception {
        Session s = new Session(true);
        RuntimeEnvironment.setQualifiers("+land");
        s.controller.configurationChange();
        LayoutManager landscape = new LayoutManager(320, 470);
        landscape.setOrientation(Orientation.LANDSCAPE);
        assertPlaced(s, landscape, R.drawable.landscape_background);
        // The menu button is expected to be hidden in landscape and shown again after turning back
        // to portrait.
        assertEquals(View.INVISIBLE, s.view(ObjectID.MENU_BTN).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        s.controller.configurationChange();
        assertPlaced(s, new LayoutManager(320, 470), R.drawable.portrait_background);
        assertEquals(View.VISIBLE, s.view(ObjectID.MENU_BTN).getVisibility());
    }

    @Test
    public void menuConnectsAndInformationShowsTheVersion() throws Exception {
        Session s = Session.connected();
        s.tap(ObjectID.MENU_BTN);
        // the host's part of opening the options menu
        RoboMenu menu = new RoboMenu(s.main);
        // Create comes before prepare, the order the framework uses, so the connect item's title
        // can reflect the connected state.
        s.main.onCreateOptionsMenu(menu);
        s.main.onPrepareOptionsMenu(menu);
        assertEquals(3, menu.size());
        assertEquals("Connected", menu.findItem(R.id.menu_connect).getTitle().toString());
        s.menu(R.id.menu_information);
        HelpViewController help = Host.<HelpViewController>follow(s.main).get();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) help.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void layoutSwapsSidesForLandscapeAndSizesTextByHeight() {
        LayoutManager layout = new LayoutManager(1920, 1080);
        // A width greater than the height is expected to give landscape; forcing portrait moves
        // the graph button left and lowers the graph height from 900 to 650.
        assertEquals(Orientation.LANDSCAPE, layout.getOrientation());
        assertEquals(1672, layout.getX(ObjectID.GRAPH_BTN), 1);
        assertEquals(900, layout.getGraphHeight());
        layout.setOrientation(Orientation.PORTRAIT);
        assertEquals(834, layout.getX(ObjectID.GRAPH_BTN), 1);
        assertEquals(650, layout.getGraphHeight());
        // Text sizes only need to be within 0.3 of the expected quotients.
        assertEquals(297 / 4.5f, layout.getTextSize(ObjectID.MINMAX_TEXT), 0.3);
        assertEquals(486 / 1.8f, layout.getTextSize(ObjectID.NUMBER_TEXT), 0.3);
    }
}
