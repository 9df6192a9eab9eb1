/*
 * Tests fetching a caster's mountpoints from the analysis screen. askForMountpoints fills in host,
 * port and a prior mountpoint, taps the caster button, waits for the wait dialog to close and
 * returns the dialog shown after it. A reachable caster gives a list, and tapping a row fills the
 * mountpoint field. An unreachable port, or a server that answers with HTTP, gives an ERROR dialog
 * and keeps the prior mountpoint.
 */
package com.taltelio.visor_gnss;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URL;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.clickItem;
import static com.taltelio.visor_gnss.AppTestSupport.latestDialog;
import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static com.taltelio.visor_gnss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MountpointsTest {

    /**
     * Set by askForMountpoints and read by field(), so field() works only after askForMountpoints
     * has run.
     */
    private Fragment analisis;

    private MaterialDialog askForMountpoints(int port) throws Exception {
        analisis = open(startApp().get(), R.id.menu_analisis);
        field(R.id.txtNtripIp).setText("127.0.0.1");
        field(R.id.txtNtripPort).setText(String.valueOf(port));
        // ANTERIOR is the prior value that the failure cases expect to survive.
        field(R.id.txtNtripMountp).setText("ANTERIOR");
        analisis.getView().findViewById(R.id.btnNtripCaster).performClick();
        final MaterialDialog wait = latestDialog();
        waitFor(() -> !wait.isShowing());
        return latestDialog();
    }

    @Test
    public void theCastersMountpointsAreListedAndATapFillsTheField() throws Exception {
        StandIns.start();
        MaterialDialog list = askForMountpoints(StandIns.casterPort);
        assertEquals(3, list.getRecyclerView().getAdapter().getItemCount());
        clickItem(list, 1);
        assertEquals("MALA3", field(R.id.txtNtripMountp).getText().toString());
        assertFalse(list.isShowing());
    }

    @Test
    public void aCasterThatCannotBeReachedOrSendsNoTableIsReported() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket at once leaves that port with
        // nothing listening, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        MaterialDialog error = askForMountpoints(port);
        assertEquals("ERROR", error.getTitleView().getText().toString());
        assertEquals("ANTERIOR", field(R.id.txtNtripMountp).getText().toString());

        // The web service answers, but with HTTP, not a source table.
        error = askForMountpoints(new URL(System.getProperty("visor.api")).getPort());
        assertEquals("ERROR", error.getTitleView().getText().toString());
        assertEquals("ANTERIOR", field(R.id.txtNtripMountp).getText().toString());
    }

    private EditText field(int id) {
        return (EditText) analisis.getView().findViewById(id);
    }
}
