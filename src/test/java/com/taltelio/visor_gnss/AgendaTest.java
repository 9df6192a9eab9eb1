package com.taltelio.visor_gnss;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static com.taltelio.visor_gnss.AppTestSupport.clickItem;
import static com.taltelio.visor_gnss.AppTestSupport.idle;
import static com.taltelio.visor_gnss.AppTestSupport.latestDialog;
import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    private MainActivity activity;
    private Fragment screen;

    /** Bluetooth and GPS on: NTRIP a Bluetooth enables its controls only then. */
    @Before
    public void switchBluetoothAndGpsOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the book and presses one of its buttons; returns the dialog that follows. */
    private MaterialDialog agenda(int button) {
        assertTrue(screen.getView().findViewById(R.id.btnAgendaNtrip).isEnabled());
        screen.getView().findViewById(R.id.btnAgendaNtrip).performClick();
        idle();
        latestDialog().getCustomView().findViewById(button).performClick();
        idle();
        return latestDialog();
    }

    private void save(String... values) {
        View form = agenda(R.id.btnNewConfigNtrip).getCustomView();
        int[] ids = {R.id.txtAddNombrePerfil, R.id.txtAddIp, R.id.txtAddPuerto, R.id.txtAddMount, R.id.txtAddUsuario, R.id.txtAddContrasena};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void profilesAreSavedChosenAndDeletedOnBothScreens() throws Exception {
        activity = startApp().get();
        for (int menuId : new int[]{R.id.menu_analisis, R.id.menu_ntrip_bt}) {
            screen = open(activity, menuId);
            save("Casa", "casa.example", "2101", "SEVI3", "ana", "uno");
            save("Obra" + menuId, "obra.example", "2102", "MALA3", "luis", "dos");

            MaterialDialog select = agenda(R.id.btnSelectConfigNtrip);
            assertEquals(Arrays.asList("Casa", "Obra" + menuId), select.getItems());
            clickItem(select, 1);
            assertEquals(Arrays.asList("obra.example", "2102", "MALA3", "luis", "dos"), fields());

            clickItem(agenda(R.id.btnDeleteConfigNtrip), 0);
            latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            assertEquals(Collections.singletonList("Obra" + menuId), agenda(R.id.btnSelectConfigNtrip).getItems());
            clickItem(agenda(R.id.btnDeleteConfigNtrip), 0);
            latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void choosingWithNoProfileSavedShowsTheErrorDialog() throws Exception {
        screen = open(startApp().get(), R.id.menu_analisis);
        MaterialDialog error = agenda(R.id.btnSelectConfigNtrip);
        assertEquals("ERROR", error.getTitleView().getText().toString());
        assertEquals("No se han encontrado configuraciones NTRIP guardadas.", error.getContentView().getText().toString());
    }

    @Test
    public void typedSettingsComeBackAfterVisitingAnotherScreen() throws Exception {
        activity = startApp().get();
        for (int menuId : new int[]{R.id.menu_analisis, R.id.menu_ntrip_bt}) {
            screen = open(activity, menuId);
            int[] ids = {R.id.txtNtripIp, R.id.txtNtripPort, R.id.txtNtripMountp, R.id.txtNtripUser, R.id.txtNtripPassw};
            String[] values = {"caster" + menuId + ".example", "2101", "MERI3", "eva", "tres"};
            for (int i = 0; i < ids.length; i++) {
                ((EditText) screen.getView().findViewById(ids[i])).setText(values[i]);
            }
            open(activity, R.id.menu_casteres);
            screen = open(activity, menuId);
            assertEquals(Arrays.asList(values), fields());
        }
    }

    private java.util.List<String> fields() {
        int[] ids = {R.id.txtNtripIp, R.id.txtNtripPort, R.id.txtNtripMountp, R.id.txtNtripUser, R.id.txtNtripPassw};
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ((EditText) screen.getView().findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(values);
    }
}
