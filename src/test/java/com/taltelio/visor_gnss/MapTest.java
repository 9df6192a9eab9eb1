package com.taltelio.visor_gnss;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.taltelio.visor_gnss.AppTestSupport.clickItem;
import static com.taltelio.visor_gnss.AppTestSupport.idle;
import static com.taltelio.visor_gnss.AppTestSupport.latestDialog;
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
        waitFor(() -> map.markers.size() == 6);

        ViewGroup mapView = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.map).getView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            ImageView icon = (ImageView) mapView.getChildAt(i);
            titles.add(icon.getContentDescription().toString());
            assertEquals(25, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        }
        assertEquals(Arrays.asList("SEVI", "MALA", "VALL", "MERI", "MERX", "CACE"), titles);

        // A lone station: its details straight away.
        mapView.getChildAt(0).performClick();
        idle();
        assertTrue(map.bsd.isShowing());
        assertEquals("SEVI", text(map, R.id.bs_mountpoint));
        assertEquals("GPS: 10   GLO: 7   BDS: 5   GAL: 6", text(map, R.id.bs_gnss));
        assertEquals("Operativa", text(map, R.id.bs_status));
        assertEquals("RAP", text(map, R.id.bs_network));
        assertEquals("Sevilla, Universidad", text(map, R.id.bs_localizacion));
        assertEquals("Junta de Andalucía", text(map, R.id.bs_propietario));
        assertEquals("2026-12-17 10:00", text(map, R.id.bs_time_update));

        // Two stations at one position: a list to choose from first.
        mapView.getChildAt(3).performClick();
        idle();
        MaterialDialog choice = latestDialog();
        assertEquals(activity.getString(R.string.dialog_select_mountpoints_title), choice.getTitleView().getText().toString());
        assertEquals(Arrays.asList("MERI (Extremadura)", "MERX (Extremadura)"), choice.getItems());
        clickItem(choice, 1);
        assertEquals("MERX", text(map, R.id.bs_mountpoint));
        assertEquals("Instituto Geográfico", text(map, R.id.bs_propietario));
        assertEquals("Degradada", text(map, R.id.bs_status));
    }

    private static String text(MainFragment map, int id) {
        return ((TextView) map.bsd.findViewById(id)).getText().toString();
    }
}
