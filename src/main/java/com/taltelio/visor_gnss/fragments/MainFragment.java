/*
 * Shows GNSS stations as markers on a map and shows one station's details in a bottom sheet when
 * it is tapped. onCreate locks the screen to portrait. onActivityCreated checks connectivity and
 * creates the bottom sheet dialog. onViewCreated asks the embedded map fragment for the map.
 * onMapReady installs the tap handler, fetches the stations through Retrofit, downloads each
 * station's icon with Ion and adds a marker as each icon arrives. The marker snippet packs the
 * station fields in a '#'-separated order that updateBottomSheet unpacks, so both must agree. The
 * markers list is shared between the loader and the tap handler.
 */
package com.taltelio.visor_gnss.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.taltelio.visor_gnss.ConnectivityReceiver;
import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.VisorAPIService;
import com.taltelio.visor_gnss.models.Station;
import com.taltelio.visor_gnss.utils.DialogSelectMountpoint;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainFragment extends Fragment implements OnMapReadyCallback {

    public static final String ROOT_URL = System.getProperty("visor.api", "https://viewer.example/visorgnss2/api");
    /**
     * Holds every marker added, in icon-arrival order. The tap handler scans it to find markers at
     * the same spot.
     */
    public List<Marker> markers = new ArrayList<Marker>();
    /**
     * One dialog is reused for every tap, and its content view is replaced each time. It exists
     * only when the device was online at creation.
     */
    public BottomSheetDialog bsd;
    private List<Station> lista_mount;
    private MaterialDialog mdWait;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced on this screen.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean conectado = ConnectivityReceiver.isConnected();
        FragmentManager sfm = getActivity().getSupportFragmentManager();

        if (!conectado) {
            // Replace the container with a NoInternetFragment placeholder
            sfm.beginTransaction().replace(R.id.relativelayout_for_fragments, new NoInternetFragment()).commit();
        } else {
            bsd = new BottomSheetDialog(getActivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map fragment is a child declared in fragment_main, so the lookup needs the child
        // fragment manager and an already inflated view.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                final ArrayList<Marker> markers_clicked = new ArrayList<Marker>();
                ArrayList<String> arraySpinner = new ArrayList<String>();

                // Positions are compared for exact equality, so only stations with identical
                // coordinates are grouped.
                for(Marker m:markers)
                {
                    if (marker.getPosition().equals(m.getPosition()))
                    {
                        markers_clicked.add(m);
                        // The label is the title plus snippet field 5, the comunidad. Example:
                        // title "X1" with comunidad "C" gives "X1 (C)".
                        arraySpinner.add(m.getTitle()+" ("+m.getSnippet().split("#")[5]+")");
                    }
                }

                // A lone marker matches only itself, so its sheet opens at once without a choice
                // dialog.
                if (markers_clicked.size() > 1)
                {
                    DialogSelectMountpoint dialog = new DialogSelectMountpoint(getActivity(),arraySpinner);
                    dialog.setItemsCallbackAction(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            // The dialog position indexes markers_clicked directly, because both
                            // lists were filled in the same loop order.
                            updateBottomSheet(markers_clicked.get(position));
                        }
                    });
                    dialog.showDialog();
                }
                else
                    updateBottomSheet(marker);

                // Returning true consumes the tap, so the map skips its default info window and
                // camera move.
                return true;
            }
        });

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(ROOT_URL)
                .build();

        VisorAPIService restService = adapter.create(VisorAPIService.class);

        mdWait = new MaterialDialog.Builder(getActivity())
                .title("Conectando...")
                .iconRes(R.drawable.ic_color_ftp)
                .content("Por favor, espere mientras se carga la información del mapa.")
                .autoDismiss(false)
                .progress(true, 0)
                .show();

        restService.getMapa(new Callback<List<Station>>() {

            @Override
            public void success(List<Station> stations, Response response) {
                // The user may have left the map before the answer came.
                if (getActivity() == null) {
                    // The dialog is still dismissed so it does not outlive the screen.
                    mdWait.dismiss();
                    return;
                }
                lista_mount = stations;

                for (int i = 0; i < lista_mount.size(); i++) {

                        // Copied into locals so each icon callback keeps its own station's values.
                        String id = lista_mount.get(i).getIdentificador();
                        String comunidad = lista_mount.get(i).getComunidad();
                        String red = lista_mount.get(i).getNombreRed();
                        String estado = lista_mount.get(i).getEstado();
                        String localizacion = lista_mount.get(i).getLocalizacion();
                        String propietario = lista_mount.get(i).getPropietario();
                        String tiempo = lista_mount.get(i).getTiempo();
                        int gps = lista_mount.get(i).getGps();
                        int glonass = lista_mount.get(i).getGlonass();
                        int beidou = lista_mount.get(i).getBeidou();
                        int galileo = lista_mount.get(i).getGalileo();
                        double longitud = lista_mount.get(i).getLongitud();
                        double latitud = lista_mount.get(i).getLatitud();
                        String url = lista_mount.get(i).getIcono();

                        // The icon downloads in the background and the marker is built on the UI
                        // thread once it arrives, so markers appear in the order their icons come.
                        Ion.with(getContext())
                                .load(System.getProperty("visor.img", "https://viewer.example/files/img/") + url + ".png")
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                    // Runs once per station when its icon download ends, and builds that station's
                    // marker.
                    @Override
                    public void onCompleted(Exception e, Bitmap bmp) {
                        // A failed icon load skips only that station.
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        Bitmap bmp_reescalado;

                        // Every icon is scaled to 25 by 25 pixels, whatever its source size,
                        // without filtering.
                        bmp_reescalado = Bitmap.createScaledBitmap(bmp, 25, 25, false);

                        LatLng punto = new LatLng(latitud, longitud);

                        // Snippet field order: 0 gps, 1 glonass, 2 beidou, 3 galileo, 4 red, 5
                        // comunidad, 6 estado, 7 localizacion, 8 propietario, 9 tiempo. A '#'
                        // inside any text field would shift every later index.
                        MarkerOptions marca = new MarkerOptions()
                                .position(punto)
                                .title(id)
                                .snippet(String.valueOf(gps) + "#" + String.valueOf(glonass) + "#" + String.valueOf(beidou) + "#" + String.valueOf(galileo) + "#" + red + "#" + comunidad + "#" + estado + "#" + localizacion + "#" + propietario + "#" + tiempo)
                                .icon(BitmapDescriptorFactory.fromBitmap((bmp_reescalado)));

                        Marker newMarker = map.addMarker(marca);
                        // A station becomes tappable only after its icon has arrived and this add
                        // has run.
                        MainFragment.this.markers.add(newMarker);

                    }
                    });
                }

                // The wait dialog closes here while the icons may still be downloading.
                mdWait.dismiss();
                //Nos movemos a España:
                LatLng Spain = new LatLng(39.945, -3.055);
                // The camera moves as soon as the icon downloads have started.
                CameraPosition sp = new CameraPosition.Builder().target(Spain).zoom(5).build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(sp));

            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the map stays without markers.
                mdWait.dismiss();
            }

        });

    }

    /**
     * Builds a fresh sheet view for the tapped marker and shows it in the shared dialog, which
     * must already exist.
     */
    public void updateBottomSheet(Marker marker) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.mount_info_bottom_sheet, null);

        TextView bs_mountpoint = (TextView) view.findViewById(R.id.bs_mountpoint);
        bs_mountpoint.setText(marker.getTitle());

        // These indices must match the snippet layout built in onMapReady. Index 5 (comunidad) is
        // not shown here. The limit -1 keeps trailing empty fields, such as an empty time.
        String[] parts = marker.getSnippet().split("#", -1);

        TextView bs_gnss = (TextView) view.findViewById(R.id.bs_gnss);
        // Example: a snippet starting "3#2#0#1" gives "GPS: 3   GLO: 2   BDS: 0   GAL: 1".
        bs_gnss.setText("GPS: " + parts[0] + "   GLO: " + parts[1] + "   BDS: " + parts[2] + "   GAL: " + parts[3]);

        TextView bs_status = (TextView) view.findViewById(R.id.bs_status);
        bs_status.setText(parts[6]);

        TextView bs_network = (TextView) view.findViewById(R.id.bs_network);
        bs_network.setText(parts[4]);

        TextView bs_localizacion = (TextView) view.findViewById(R.id.bs_localizacion);
        bs_localizacion.setText(parts[7]);

        TextView bs_propietario = (TextView) view.findViewById(R.id.bs_propietario);
        bs_propietario.setText(parts[8]);

        TextView bs_time_update = (TextView) view.findViewById(R.id.bs_time_update);
        bs_time_update.setText(parts[9]);

        // Replacing the content view drops the previous station's view.
        bsd.setContentView(view);
        bsd.show();
    }
}
