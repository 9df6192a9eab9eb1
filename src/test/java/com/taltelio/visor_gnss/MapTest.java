/*
 * Tests the map screen: stations from the web service become marker views in the map fragment.
 * Tapping a marker fills a bottom-sheet dialog with the station's details, or, when two stations
 * share a position, first offers a list to choose from. Two more tests hold web paths through
 * StandIns.web.hold, to check that the map is usable before its icons download and that leaving
 * before the stations arrive keeps the app on the new screen. The icon and text helpers find a
 * marker by its content description and read a TextView in the details dialog.
 */
package com.taltelio.visor_gnss;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.taltelio.visor_gnss.fragments.CasteresFragment;
import com.taltelio.visor_gnss.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.clickItem;
import static com.taltelio.visor_gnss.AppTestSupport.idle;
import static com.taltelio.visor_gnss.AppTestSupport.latestDialog;
import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.screen;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static com.taltelio.visor_gnss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void stationsBecomeMarkersWhoseTapShowsTheDetails() throws Exception {
        MainActivity activity = startApp().get();
        final MainFragment map = (MainFragment) screen(activity);
        // markers fills as the stations load, so waiting for all six means every marker is placed
        // before the views are read.
        waitFor(() -> map.markers.size() == 6);

        ViewGroup mapView = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.map).getView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // Each child of the map view is a marker ImageView whose content description is the
            // station's title, which is what icon() matches.
            ImageView icon = (ImageView) mapView.getChildAt(i);
            titles.add(icon.getContentDescription().toString());
            assertEquals(25, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        }
        // Sorting makes the comparison independent of the order in which markers were added.
        Collections.sort(titles);
        assertEquals(Arrays.asList("CACE", "MALA", "MERI", "MERX", "SEVI", "VALL"), titles);

        // A lone station: its details straight away.
        icon(mapView, "SEVI").performClick();
        idle();
        assertTrue(map.bsd.isShowing());
        assertEquals("SEVI", text(map, R.id.bs_mountpoint));
        assertEquals("GPS: 10   GLO: 7   BDS: 5   GAL: 6", text(map, R.id.bs_gnss));
        assertEquals("Operativa", text(map, R.id.bs_status));
        assertEquals("RAP", text(map, R.id.bs_network));
        assertEquals("Sevilla, Universidad", text(map, R.id.bs_localizacion));
        assertEquals("Junta de Andalucía", text(map, R.id.bs_propietario));
        assertEquals("2026-12-17 10:00", text(map, R.id.bs_time_update));

        // A station without data has no update time.
        icon(mapView, "MALA").performClick();
        idle();
        assertEquals("Sin datos", text(map, R.id.bs_status));
        // An empty string, not a placeholder, is expected when the station has no data.
        assertEquals("", text(map, R.id.bs_time_update));

        // Two stations at one position: a list to choose from first.
        icon(mapView, "MERI").performClick();
        idle();
        MaterialDialog choice = latestDialog();
        assertEquals(activity.getString(R.string.dialog_select_mountpoints_title), choice.getTitleView().getText().toString());
        List<String> items = new ArrayList<>();
        for (CharSequence item : choice.getItems()) {
            items.add(item.toString());
        }
        assertTrue(items.toString(), items.containsAll(Arrays.asList("MERI (Extremadura)", "MERX (Extremadura)")) && items.size() == 2);
        // The index is looked up rather than fixed because only the two entries are asserted, not
        // their order.
        clickItem(choice, items.indexOf("MERX (Extremadura)"));
        assertEquals("MERX", text(map, R.id.bs_mountpoint));
        assertEquals("Instituto Geográfico", text(map, R.id.bs_propietario));
        assertEquals("Degradada", text(map, R.id.bs_status));
    }

    @Test
    public void theMapIsFreeWhileTheIconsDownload() throws Exception {
        StandIns.start();
        // No icon from an earlier test: each one is asked of the web service.
        Ion.getDefault(RuntimeEnvironment.getApplication()).getBitmapCache().clear();
        Ion.getDefault(RuntimeEnvironment.getApplication()).getCache().clear();
        StandIns.web.hold = "/files/img/";
        // A hung download would block the test too: the icons come after 2 s at the latest.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            StandIns.web.hold = null;
        }).start();
        try {
            MainActivity activity = startApp().get();
            final MainFragment map = (MainFragment) screen(activity);
            final MaterialDialog wait = latestDialog();
            waitFor(() -> !wait.isShowing());
            // The wait dialog has closed but the icons are still held, so no marker exists yet: a
            // marker is only placed once its icon arrives.
            assertTrue(map.markers.isEmpty());
            StandIns.web.hold = null;
            waitFor(() -> map.markers.size() == 6);
        } finally {
            StandIns.web.hold = null;
        }
    }

    @Test
    public void leavingTheMapBeforeTheStationsArriveIsSafe() throws Exception {
        StandIns.start();
        // Holding /mapa keeps the stations request pending, so the menu tap comes while the
        // start-up wait dialog is showing.
        StandIns.web.hold = "/mapa";
        try {
            MainActivity activity = startApp().get();
            final MaterialDialog wait = latestDialog();
            open(activity, R.id.menu_casteres);
            StandIns.web.hold = null;
            // The held answer is released after the map is left; the dialog must still close, and
            // the casters screen must stay.
            waitFor(() -> !wait.isShowing());
            assertTrue(screen(activity) instanceof CasteresFragment);
        } finally {
            StandIns.web.hold = null;
        }
    }

    private static View icon(ViewGroup mapView, String title) {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // contentEquals compares the String title with the CharSequence description by
            // content.
            if (title.contentEquals(mapView.getChildAt(i).getContentDescription())) {
                return mapView.getChildAt(i);
            }
        }
        throw new AssertionError("no hay marcador " + title);
    }

    private static String text(MainFragment map, int id) {
        // The fields are looked up in the bsd dialog, not in the fragment's view, because the
        // details are shown there.
        return ((TextView) map.bsd.findViewById(id)).getText().toString();
    }
}
