package com.taltelio.visor_gnss;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * SERVICIO QUE CONECTA EL DISPOSITIVO BLUETOOTH Y EL CÁSTER NTRIP, Y REENVÍA AL DISPOSITIVO TODO
 * LO QUE EL CÁSTER EMITE. INFORMA DE SU ESTADO CON LAS ACCIONES QUE ESCUCHA NtripBtFragment.
 */

public class NtripBtIntentService extends IntentService {

    private static final String ACTION_UPDATE_SIZE = "com.taltelio.visor_gnss.action.UPDATE_SIZE";
    private static final String ACTION_NTRIP_ERROR = "com.taltelio.visor_gnss.action.NTRIP_ERROR";
    private static final String ACTION_NTRIP_CONNECTED = "com.taltelio.visor_gnss.action.NTRIP_CONNECTED";
    private static final String ACTION_BT_ERROR_CONN = "com.taltelio.visor_gnss.action.BT_ERROR_CONN";
    private static final String ACTION_BT_CONNECTED = "com.taltelio.visor_gnss.action.BT_CONNECTED";
    private static final String ACTION_BT_NOT_AVAILABLE = "com.taltelio.visor_gnss.action.BT_NOT_AVAILABLE";
    private static final String ACTION_END = "com.taltelio.visor_gnss.action.END";
    private static final String EXTRA_SIZE = "com.taltelio.visor_gnss.extra.SIZE";

    private static final String EXTRA_IP = "com.taltelio.visor_gnss.extra.IP";
    private static final String EXTRA_PORT = "com.taltelio.visor_gnss.extra.PORT";
    private static final String EXTRA_QUERY = "com.taltelio.visor_gnss.extra.QUERY";
    private static final String EXTRA_GGA = "com.taltelio.visor_gnss.extra.GGA";
    private static final String EXTRA_DEVICE_NAME = "com.taltelio.visor_gnss.extra.DEVICE_NAME";
    private static final String EXTRA_DEVICE_ADDRESS = "com.taltelio.visor_gnss.extra.DEVICE_ADDRESS";

    /** Puerto serie (SPP) de los receptores GNSS Bluetooth. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private volatile boolean activo;
    private volatile BluetoothSocket btSocket;
    private volatile Socket casterSocket;

    public NtripBtIntentService() {
        super("NtripBtIntentService");
    }

    public static void initService(Context context, String ip, int port, String query, String gga, String deviceName, String deviceAddress) {
        Intent intent = new Intent(context, NtripBtIntentService.class);
        intent.putExtra(EXTRA_IP, ip);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_QUERY, query);
        intent.putExtra(EXTRA_GGA, gga);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, NtripBtIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        activo = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            emitir(ACTION_BT_NOT_AVAILABLE);
            return;
        }
        try {
            btSocket = adapter.getRemoteDevice(intent.getStringExtra(EXTRA_DEVICE_ADDRESS)).createRfcommSocketToServiceRecord(SPP_UUID);
            adapter.cancelDiscovery();
            btSocket.connect();
        } catch (Exception e) {
            cerrar();
            emitir(ACTION_BT_ERROR_CONN);
            return;
        }
        emitir(ACTION_BT_CONNECTED);

        long enviados = 0;
        try {
            casterSocket = new Socket();
            casterSocket.connect(new InetSocketAddress(intent.getStringExtra(EXTRA_IP), intent.getIntExtra(EXTRA_PORT, 0)), 10000);
            OutputStream casterOut = casterSocket.getOutputStream();
            InputStream casterIn = casterSocket.getInputStream();
            casterOut.write(intent.getStringExtra(EXTRA_QUERY).getBytes("US-ASCII"));
            casterOut.flush();

            if (!leerLinea(casterIn).startsWith("ICY 200")) {
                cerrar();
                emitir(ACTION_NTRIP_ERROR);
                return;
            }
            emitir(ACTION_NTRIP_CONNECTED);
            casterOut.write((intent.getStringExtra(EXTRA_GGA).trim() + "\r\n").getBytes("US-ASCII"));
            casterOut.flush();

            OutputStream btOut = btSocket.getOutputStream();
            byte[] buffer = new byte[1024];
            int leidos;
            while (activo && (leidos = casterIn.read(buffer)) != -1) {
                btOut.write(buffer, 0, leidos);
                btOut.flush();
                enviados += leidos;
                Intent tamano = new Intent(ACTION_UPDATE_SIZE);
                tamano.putExtra(EXTRA_SIZE, enviados + " bytes");
                sendBroadcast(tamano);
            }
        } catch (IOException e) {
            if (activo && enviados == 0) {
                cerrar();
                emitir(ACTION_NTRIP_ERROR);
                return;
            }
        }
        cerrar();
        emitir(ACTION_END);
    }

    /** Lee la línea de estado del cáster, sin el fin de línea. */
    private static String leerLinea(InputStream in) throws IOException {
        StringBuilder linea = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                linea.append((char) c);
            }
        }
        return linea.toString();
    }

    private void emitir(String action) {
        sendBroadcast(new Intent(action));
    }

    private void cerrar() {
        try {
            if (casterSocket != null) {
                casterSocket.close();
            }
        } catch (IOException e) {
            // nada
        }
        try {
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (IOException e) {
            // nada
        }
    }

    @Override
    public void onDestroy() {
        // stopService: corta el reenvío y cierra las conexiones, lo que desbloquea la lectura.
        activo = false;
        cerrar();
        super.onDestroy();
    }
}
