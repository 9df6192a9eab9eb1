/*
 * Drives the casters screen through MainActivity's menu and checks its ListView, which gets one
 * row per caster, with each field bound to its own TextView. With the web service stopped, the
 * screen shows a "Conectando..." wait dialog that closes and leaves no adapter set.
 */
package com.taltelio.visor_gnss;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.latestDialog;
import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static com.taltelio.visor_gnss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CasteresTest {

    @Test
    public void listsOneRowPerCaster() throws Exception {
        MainActivity activity = startApp().get();
        final ListView list = (ListView) open(activity, R.id.menu_casteres).getView().findViewById(R.id.lv_casteres);
        // The adapter appears only once the answer arrives, so its presence marks the end of
        // loading.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        // Position 1 is the second caster; a null convertView makes getView inflate a fresh row to
        // read.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("ITACYL", text(row, R.id.txtNombreRed));
        assertEquals("ntrip.itacyl.example:2101", text(row, R.id.txtCaster));
        assertEquals("Castilla y León", text(row, R.id.txtComunidad));
        assertEquals("https://itacyl.example", text(row, R.id.txtWeb));
    }

    @Test
    public void aFailedRequestClosesTheWaitAndLeavesTheListEmpty() throws Exception {
        MainActivity activity = startApp().get();
        // Stopped before the menu tap so the screen's request fails; the finally block restarts it
        // so later tests find it running.
        StandIns.web.stop();
        try {
            ListView list = (ListView) open(activity, R.id.menu_casteres).getView().findViewById(R.id.lv_casteres);
            final MaterialDialog wait = latestDialog();
            assertEquals("Conectando...", wait.getTitleView().getText().toString());
            waitFor(() -> !wait.isShowing());
            assertNull(list.getAdapter());
        } finally {
            StandIns.web.start();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
