package com.taltelio.visor_gnss;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.adapters.MountpointAdapterRecyclerView;
import com.taltelio.visor_gnss.models.Mountpoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * TAREA QUE PIDE AL CÁSTER SU TABLA DE FUENTES (NTRIP 1) Y MUESTRA SUS MOUNTPOINTS. EL ELEGIDO SE
 * ESCRIBE EN EL CAMPO txtNtripMountp DE LA VISTA DADA.
 */

public class AsyncTaskListaMountsPoints extends AsyncTask<String, Void, ArrayList<Mountpoint>> {

    private Activity activity;
    private View view;
    private MaterialDialog mdWait;

    public AsyncTaskListaMountsPoints(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        mdWait = new MaterialDialog.Builder(activity)
                .title("Conectando...")
                .content("Obteniendo la lista de mountpoints del cáster.")
                .progress(true, 0)
                .show();
    }

    /**
     * Devuelve null si no se puede conectar o el cáster no envía su tabla de fuentes.
     */
    @Override
    protected ArrayList<Mountpoint> doInBackground(String... params) {
        int separador = params[0].lastIndexOf(':');
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(params[0].substring(0, separador), Integer.parseInt(params[0].substring(separador + 1))), 5000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write("GET / HTTP/1.0\r\nUser-Agent: NTRIP REP NTRIP-BT APP\r\nAccept: */*\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String linea = in.readLine();
            if (linea == null || !linea.startsWith("SOURCETABLE 200 OK")) {
                return null;
            }
            ArrayList<Mountpoint> mountpoints = new ArrayList<>();
            while ((linea = in.readLine()) != null && !linea.startsWith("ENDSOURCETABLE")) {
                if (linea.startsWith("STR;")) {
                    mountpoints.add(new Mountpoint(linea.split(";")[1]));
                }
            }
            return mountpoints;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Mountpoint> mountpoints) {
        mdWait.dismiss();
        if (mountpoints == null || mountpoints.isEmpty()) {
            new MaterialDialog.Builder(activity)
                    .title("ERROR")
                    .content("No se ha podido obtener la lista de mountpoints del cáster. Revise la IP/DNS y el puerto.")
                    .positiveText("Entendido")
                    .show();
            return;
        }
        MountpointAdapterRecyclerView adapter = new MountpointAdapterRecyclerView(mountpoints);
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title("MOUNTPOINTS DEL CÁSTER")
                .adapter(adapter, new LinearLayoutManager(activity))
                .negativeText(android.R.string.cancel)
                .show();
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtMountpoint = (TextView) v.findViewById(R.id.txtMountpoint);
                ((EditText) view.findViewById(R.id.txtNtripMountp)).setText(txtMountpoint.getText());
                dialog.dismiss();
            }
        });
    }
}
