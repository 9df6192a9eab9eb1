package com.taltelio.visor_gnss;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.idle;
import static com.taltelio.visor_gnss.AppTestSupport.latestDialog;
import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.showsText;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static com.taltelio.visor_gnss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalisisTest {

    private MainActivity activity;
    private Fragment analisis;

    private void check(String user, String password, String mountpoint) throws Exception {
        activity = startApp().get();
        analisis = open(activity, R.id.menu_analisis);
        type(R.id.txtNtripIp, "127.0.0.1");
        type(R.id.txtNtripPort, String.valueOf(StandIns.casterPort));
        type(R.id.txtNtripUser, user);
        type(R.id.txtNtripPassw, password);
        type(R.id.txtNtripMountp, mountpoint);
    }

    private void run() throws Exception {
        analisis.getView().findViewById(R.id.btnIniciar).performClick();
        waitFor(() -> !row(R.id.txtResultCasterCon).getText().toString().startsWith("Espere"));
    }

    @Test
    public void goodCredentialsAndMountpointTurnTheRowsGreen() throws Exception {
        check("usuario", "clave", "SEVI3");
        run();
        int verde = ContextCompat.getColor(activity, R.color.green_200);
        assertRow(R.id.txtResultInternetCon, "Hay conexión a internet", verde);
        assertRow(R.id.txtResultCasterCon, "El cáster está operativo", verde);
        assertRow(R.id.txtResultUserPass, "Credenciales de usuario correctas", verde);
        assertRow(R.id.txtResultMountCon, "Conexión con éxito al mountpoint", verde);
    }

    @Test
    public void aWrongPasswordIsReportedOnTheCredentialsAndMountpointRows() throws Exception {
        check("usuario", "mala", "SEVI3");
        run();
        assertRow(R.id.txtResultCasterCon, "El cáster está operativo", ContextCompat.getColor(activity, R.color.green_200));
        assertRow(R.id.txtResultUserPass, "Credenciales de usuario incorrectas", ContextCompat.getColor(activity, R.color.red_200));
        assertRow(R.id.txtResultMountCon, "No se ha podido verificar: credenciales incorrectas", ContextCompat.getColor(activity, R.color.amber_200));
    }

    @Test
    public void anUnknownMountpointIsReported() throws Exception {
        check("usuario", "clave", "NOEXISTE");
        run();
        assertRow(R.id.txtResultMountCon, "El mountpoint no existe en el cáster", ContextCompat.getColor(activity, R.color.red_200));
    }

    @Test
    public void anEmptyUserGivesTheSnackbarAndRunsNothing() throws Exception {
        check("", "clave", "SEVI3");
        analisis.getView().findViewById(R.id.btnIniciar).performClick();
        Thread.sleep(300);
        idle();
        assertTrue(showsText(activity.findViewById(android.R.id.content), "Introduzca las credenciales de usuario"));
        assertEquals("Conexión a internet", row(R.id.txtResultInternetCon).getText().toString());
        assertEquals("Conexión al cáster", row(R.id.txtResultCasterCon).getText().toString());
    }

    @Test
    public void twoFixesGiveTheNearestStationOfTheChosenNetwork() throws Exception {
        check("usuario", "clave", "MERI3");
        final Spinner redes = (Spinner) analisis.getView().findViewById(R.id.spnComunidadCercano);
        waitFor(() -> redes.getAdapter() != null);
        analisis.getView().findViewById(R.id.chbCercana).performClick();
        redes.setSelection(2);
        idle();
        assertEquals("Extremadura", redes.getSelectedItem());

        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        analisis.getView().findViewById(R.id.btnIniciar).performClick();
        idle();
        assertEquals("¡Localización activada! Buscando ubicación...", row(R.id.txtResultGPSPosicion).getText().toString());
        // Near Cáceres: CACE is about 4 km away, the two Mérida stations about 60 km.
        twoFixes(gps);
        waitFor(() -> row(R.id.txtResultStationCercana).getText().toString().startsWith("Estación más cercana"));
        String nearest = row(R.id.txtResultStationCercana).getText().toString();
        assertTrue(nearest, nearest.matches("Estación más cercana: CACE a 4[.,]\\d\\dKm \\(Cáceres\\)"));
    }

    @Test
    public void cancellingTheLocationSettingsTurnsTheLocationRowsRedAndWarns() throws Exception {
        check("usuario", "clave", "SEVI3");
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        analisis.getView().findViewById(R.id.chbCercana).performClick();
        run();
        // The location settings screen answers to the activity, as the system does.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        int rojo = ContextCompat.getColor(activity, R.color.red_200);
        assertRow(R.id.txtResultGPSPosicion, "GPS desactivado. Ubicación no disponible", rojo);
        assertRow(R.id.txtResultStationCercana, "Ubicación no disponible. Inténtelo de nuevo", rojo);
        assertEquals("Advertencia", latestDialog().getTitleView().getText().toString());
    }

    @Test
    public void aCasterThatClosesWithoutReplyingIsNoSuccess() throws Exception {
        final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = silent.accept()) {
                // Reads the request, then closes its side without a word.
                client.setSoTimeout(300);
                try {
                    while (client.getInputStream().read() != -1) {
                    }
                } catch (SocketTimeoutException e) {
                    client.shutdownOutput();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // the test ended
            }
        }).start();
        check("usuario", "clave", "SEVI3");
        type(R.id.txtNtripPort, String.valueOf(silent.getLocalPort()));
        run();
        silent.close();
        int rojo = ContextCompat.getColor(activity, R.color.red_200);
        assertRow(R.id.txtResultCasterCon, "El cáster no responde", rojo);
        assertRow(R.id.txtResultMountCon, "No se ha podido conectar con el mountpoint", rojo);
    }

    @Test
    public void aFailedOrEmptyStationListGivesTheControlsBack() throws Exception {
        check("usuario", "clave", "SEVI3");
        final Spinner redes = (Spinner) analisis.getView().findViewById(R.id.spnComunidadCercano);
        waitFor(() -> redes.getAdapter() != null);
        analisis.getView().findViewById(R.id.chbCercana).performClick();
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final View iniciar = analisis.getView().findViewById(R.id.btnIniciar);

        // The station list fails after the analysis has ended.
        run();
        assertFalse(iniciar.isEnabled());
        StandIns.web.stop();
        try {
            twoFixes(gps);
            waitFor(iniciar::isEnabled);
        } finally {
            StandIns.web.start();
        }

        // A network without stations.
        redes.setSelection(3);
        idle();
        assertEquals("Galicia", redes.getSelectedItem());
        run();
        assertFalse(iniciar.isEnabled());
        twoFixes(gps);
        waitFor(iniciar::isEnabled);
    }

    /** The search uses the second fix. */
    private static void twoFixes(LocationManager gps) {
        shadowOf(gps).simulateLocation(fix(39.44, -6.40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(gps).simulateLocation(fix(39.44, -6.40));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(5);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void type(int id, String text) {
        ((EditText) analisis.getView().findViewById(id)).setText(text);
    }

    private TextView row(int id) {
        return (TextView) analisis.getView().findViewById(id);
    }

    private void assertRow(int id, String text, int colour) {
        assertEquals(text, row(id).getText().toString());
        assertEquals(colour, ((ColorDrawable) row(id).getBackground()).getColor());
    }
}
