/*
 * Exercises the NTRIP-to-Bluetooth screen and NtripBtIntentService. openScreen sets up one paired
 * receiver, turns GPS on and fills in the caster fields. fix feeds in a location and an NMEA
 * sentence, and connect taps Conectar and builds the service from the intent the screen asked to
 * start, since Robolectric does not run started services by itself. The tests then follow the
 * status labels, toasts and notifications through relaying, a wrong password, a lost receiver, no
 * position yet, Bluetooth switched on while other screens show, a phone without Bluetooth and a
 * missing location permission.
 */
package com.taltelio.visor_gnss;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.fragments.MainFragment;
import com.taltelio.visor_gnss.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.idle;
import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.screen;
import static com.taltelio.visor_gnss.AppTestSupport.showsText;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static com.taltelio.visor_gnss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NtripBtTest {

    private MainActivity activity;
    /**
     * Set by openScreen or by the test itself; type, text and connect read screen, so it must be
     * set before they are called.
     */
    private Fragment screen;
    private LocationManager gps;

    /** A phone with GPS and Bluetooth on and one paired receiver, on the NTRIP-Bluetooth screen. */
    private void openScreen(String password) throws Exception {
        StandIns.start();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // getRemoteDevice only builds a device for the address; it becomes the paired receiver
        // through setBondedDevices below.
        BluetoothDevice receiver = bluetooth.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(receiver).setName("Receptor GNSS");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(receiver));
        gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the activity starts, so the screen finds it on when it opens.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        activity = startApp().get();
        open(activity, R.id.menu_ntrip_bt);
        open(activity, R.id.menu_mapa);
        // A second visit: the first visit's screen must not get the service's actions.
        screen = open(activity, R.id.menu_ntrip_bt);
        screen.getView().findViewById(R.id.btnBuscarDispositivos).performClick();
        idle();
        assertEquals("Receptor GNSS\n00:11:22:AA:BB:CC", ((Spinner) screen.getView().findViewById(R.id.spnBtDispositivos)).getSelectedItem());
        type(R.id.txtNtripIp, "127.0.0.1");
        type(R.id.txtNtripPort, String.valueOf(StandIns.casterPort));
        type(R.id.txtNtripMountp, "SEVI3");
        type(R.id.txtNtripUser, "usuario");
        // The password is a parameter because "clave" gets through to the caster and "mala" ends
        // in the NTRIP error.
        type(R.id.txtNtripPassw, password);
    }

    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The Location and the GGA sentence agree: 3723.3400 N is 37 + 23.34/60 = 37.389, and
        // 00559.0400 W is 5 + 59.04/60 = 5.984 west, so -5.984.
        location.setLatitude(37.389);
        location.setLongitude(-5.984);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
        ((GpsPhoneLocationManagerShadow) Shadow.extract(gps)).sendNmea("$GPGGA,101530.00,3723.3400,N,00559.0400,W,1,08,1.0,10.0,M,50.0,M,,*4E\r\n");
        // Idling runs the listener callbacks queued on the main looper before the status label is
        // checked.
        idle();
    }

    /** Conectar; the system then runs the service it was asked to start. */
    private ServiceController<NtripBtIntentService> connect() {
        screen.getView().findViewById(R.id.btnConectar).performClick();
        idle();
        // The tap only asks the system to start the service; the recorded intent is taken here so
        // that its extras reach the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // Flags 0 and start id 1 are those of a first, ordinary start; the tests then use waitFor
        // for the relayed data and the labels.
        return Robolectric.buildService(NtripBtIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void connectRelaysTheCastersBytesToTheReceiverUntilDisconnect() throws Exception {
        openScreen("clave");
        fix();
        assertEquals("¡Encontrado!", text(R.id.lblGpsStatus));
        ServiceController<NtripBtIntentService> service = connect();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is up once the service starts, and it must be gone after the service is
        // destroyed.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The byte counter is awaited together with the status, so the socket already holds data
        // when it is read.
        waitFor(() -> text(R.id.lblNtripBtStatus).equals("Emitiendo") && !text(R.id.lblSizeCounter).isEmpty());
        assertTrue(text(R.id.lblSizeCounter).endsWith(" bytes"));
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.btnDesconectar).getVisibility());
        // btSocket is private, so reflection reaches the socket through which the service writes
        // to the receiver.
        Field socket = NtripBtIntentService.class.getDeclaredField("btSocket");
        socket.setAccessible(true);
        InputStream receiver = shadowOf((BluetoothSocket) socket.get(service.get())).getOutputStreamSink();
        // An RTCM 3 frame: preamble, 19 bytes of payload, message 1005.
        assertEquals(0xD3, receiver.read());
        assertEquals(0x00, receiver.read());
        // The second and third bytes hold the 10-bit length: 0x00 then 19 gives 19 bytes of
        // payload.
        assertEquals(19, receiver.read());
        assertEquals(0x3E, receiver.read());
        // The message number takes 12 bits: 0x3E followed by the high nibble 0xD gives 0x3ED,
        // which is 1005.
        assertEquals(0xD, receiver.read() >> 4);

        // The system lists the running service, as a phone does.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, NtripBtIntentService.class);
        // Set before the tap, so the screen finds the service listed as running when it handles
        // Desconectar.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        screen.getView().findViewById(R.id.btnDesconectar).performClick();
        idle();
        assertEquals("No emitiendo", text(R.id.lblNtripBtStatus));
        // The screen only asks for the stop; destroy() plays the system's part, and the stop toast
        // and the removal of the notification follow from it.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        waitFor(() -> ShadowToast.showedToast("El servicio NTRIP to BT se ha detenido"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aWrongPasswordEndsInTheNtripError() throws Exception {
        openScreen("mala");
        fix();
        connect();
        // With the wrong password the service reports the NTRIP error as a toast, and the screen
        // goes back to its idle label and Conectar button.
        waitFor(() -> ShadowToast.showedToast("Error en la conexion NTRIP. Revise la configuración"));
        assertEquals("No emitiendo", text(R.id.lblNtripBtStatus));
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.btnConectar).getVisibility());
    }

    @Test
    public void aReceiverThatIsNoLongerAvailableEndsTheConnection() throws Exception {
        openScreen("clave");
        fix();
        screen.getView().findViewById(R.id.btnConectar).performClick();
        idle();
        // Bluetooth goes off between the tap and the service start, so the service cannot open the
        // receiver's socket.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Built here rather than through connect(), because connect() would tap the button a
        // second time.
        Robolectric.buildService(NtripBtIntentService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.showedToast("Error al conectar. ¿Está el dispositivo disponible?"));
        assertEquals("No emitiendo", text(R.id.lblNtripBtStatus));
    }

    @Test
    public void withNoPositionYetConnectIsRefused() throws Exception {
        openScreen("clave");
        screen.getView().findViewById(R.id.btnConectar).performClick();
        idle();
        // The refusal is shown as text somewhere under the content view, so showsText searches the
        // whole view tree.
        assertTrue(showsText(activity.findViewById(android.R.id.content), "Aún no se ha encontrado ubicación. ¿Está en un lugar visible?"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void switchingBluetoothOnAfterLeavingTheScreenOnlyUpdatesTheScreenShown() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the first screen is showing its warning when it is left.
        shadowOf(bluetooth).setEnabled(false);
        activity = startApp().get();
        open(activity, R.id.menu_ntrip_bt);
        Fragment casteres = open(activity, R.id.menu_casteres);
        // The broadcast is sent after the adapter is enabled, so any receiver that reads the
        // adapter's state then finds it on.
        Intent scanMode = new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        shadowOf(bluetooth).setEnabled(true);
        activity.sendBroadcast(scanMode);
        idle();
        assertSame(casteres, screen(activity));

        shadowOf(bluetooth).setEnabled(false);
        screen = open(activity, R.id.menu_ntrip_bt);
        // linearBtAviso is shown while Bluetooth is off, and must hide once the broadcast arrives
        // with Bluetooth on.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.linearBtAviso).getVisibility());
        shadowOf(bluetooth).setEnabled(true);
        activity.sendBroadcast(scanMode);
        idle();
        assertEquals(View.GONE, screen.getView().findViewById(R.id.linearBtAviso).getVisibility());
    }

    @Test
    public void aPhoneWithoutBluetoothIsToldAndSentToTheMap() throws Exception {
        // This is static shadow state, reset in the finally block so later tests get a Bluetooth
        // adapter again.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            activity = startApp().get();
            screen = open(activity, R.id.menu_ntrip_bt);
            MaterialDialog error = AppTestSupport.latestDialog();
            assertEquals("ERROR", error.getTitleView().getText().toString());
            screen.getView().findViewById(R.id.btnBtAdvice).performClick();
            // The GPS going off still refreshes the screen.
            shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            idle();
            assertEquals("Desactivada", text(R.id.lblGpsStatus));
            error.getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            assertTrue(screen(activity) instanceof MainFragment);
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void withoutLocationPermissionLeavingTheScreenKeepsTheSavedDevice() throws Exception {
        StandIns.start();
        TinyDB saved = new TinyDB(RuntimeEnvironment.getApplication());
        // Saved before start, as a device chosen on an earlier run, in the same
        // name-newline-address form the spinner shows.
        saved.putString("last_BT_config", "Receptor GNSS\n00:11:22:AA:BB:CC");
        // The location permission is asked for at start and not granted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(activity, R.id.menu_ntrip_bt);
        assertTrue(open(activity, R.id.menu_mapa) instanceof MainFragment);
        assertEquals("Receptor GNSS\n00:11:22:AA:BB:CC", saved.getString("last_BT_config"));
    }

    private void type(int id, String value) {
        ((EditText) screen.getView().findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }
}
