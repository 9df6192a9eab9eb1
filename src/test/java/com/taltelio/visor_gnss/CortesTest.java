/*
 * Tests the outages screen: once the network spinner fills, choosing a network and then a date in
 * the DatePicker dialog posts a form to the WebView, which PostRecordingWebView records. The
 * shadow is registered through @Config, so every WebView in these tests uses it. The second test
 * leaves the screen while the networks request is held, and checks that the wait dialog still
 * closes and the casters screen stays shown.
 */
package com.taltelio.visor_gnss;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Spinner;

import com.taltelio.visor_gnss.fragments.CasteresFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.idle;
import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.screen;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static com.taltelio.visor_gnss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CortesTest.PostRecordingWebView.class)
public class CortesTest {

    /** ShadowWebView does not record postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both stay null until postUrl is called, which lets the test tell that choosing a network
         * alone posts nothing.
         */
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            // Decoded with the platform default charset; the bodies checked here are plain ASCII
            // form fields.
            postedBody = new String(body);
        }
    }

    @Test
    public void aNetworkAndThenADatePostTheOutagesPage() throws Exception {
        MainActivity activity = startApp().get();
        Fragment cortes = open(activity, R.id.menu_cortes);
        final Spinner redes = (Spinner) cortes.getView().findViewById(R.id.CmbComunidad);
        waitFor(() -> redes.getAdapter() != null);
        // Position 0 is a prompt, and the posted num_red equals the spinner position, 2 here.
        assertEquals("Escoja una red/comunidad", redes.getItemAtPosition(0));
        WebView web = (WebView) cortes.getView().findViewById(R.id.webView1);
        PostRecordingWebView shadow = Shadow.extract(web);

        redes.setSelection(2);
        idle();
        assertEquals("Castilla y León", redes.getSelectedItem());
        assertNull(shadow.postedBody);

        cortes.getView().findViewById(R.id.btnCortes).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
        // DatePicker months are zero-based, so month 11 is posted as 12, and the day is
        // zero-padded, 5 becoming 05.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("https://www.viewer.example/visorgnss2/cortes-mobile.php", shadow.postedUrl);
        assertEquals("num_red=2&fecha=2026-12-05", shadow.postedBody);
    }

    @Test
    public void leavingBeforeTheNetworksArriveIsSafe() throws Exception {
        MainActivity activity = startApp().get();
        // Requests to /redes wait while hold names that path, so the screen is left while its wait
        // dialog is still up.
        StandIns.web.hold = "/redes";
        try {
            open(activity, R.id.menu_cortes);
            final Dialog wait = ShadowDialog.getLatestDialog();
            open(activity, R.id.menu_casteres);
            StandIns.web.hold = null;
            waitFor(() -> !wait.isShowing());
            assertTrue(screen(activity) instanceof CasteresFragment);
        } finally {
            StandIns.web.hold = null;
        }
    }
}
