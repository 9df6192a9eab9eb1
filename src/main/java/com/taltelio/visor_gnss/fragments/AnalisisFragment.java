/*
 * Runs a diagnosis of an NTRIP caster setup taken from form fields and, if the user asks, finds
 * the GNSS station nearest to the device. The start button checks the fields and builds an
 * HTTP/1.0 GET with Basic credentials. A background task sends it over a socket, reads the
 * caster's reply into flags and a result code, and onPostExecute turns those into coloured status
 * rows through CambiarTvRow. When the nearest-station box is ticked, a Play Services location
 * client runs alongside: it takes the second fix, asks the REST service for the chosen network's
 * stations and reports the closest one. The start button and network spinner stay disabled during
 * a position search until both the socket analysis has ended and a position has been found; form
 * values are saved on pause and reloaded on start through TinyDB.
 */
package com.taltelio.visor_gnss.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.taltelio.visor_gnss.AsyncTaskListaMountsPoints;
import com.taltelio.visor_gnss.ConnectivityReceiver;
import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.VisorAPIService;
import com.taltelio.visor_gnss.models.Caster;
import com.taltelio.visor_gnss.models.ConfigNtrip;
import com.taltelio.visor_gnss.models.Station;
import com.taltelio.visor_gnss.utils.DialogAddConfigNtrip;
import com.taltelio.visor_gnss.utils.DialogSelectConfigNtrip;
import com.taltelio.visor_gnss.utils.DialogSureDelete;
import com.taltelio.visor_gnss.utils.TinyDB;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AnalisisFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{

    /**
     * Static factory; the fragment takes no arguments, so this only calls the empty constructor.
     */
    public static AnalisisFragment newInstance() {
        AnalisisFragment fragment = new AnalisisFragment();
        return fragment;
    }

    /**
     * Base address of the REST service that lists the networks (getCasteres) and the stations of
     * one network (getRed). It is read from a system property when set, otherwise the built-in
     * default is used.
     */
    public static final String ROOT_URL = System.getProperty("visor.ntrip.api", "https://ntrip-viewer.example/api");
    private String TAG = "APP1 AnalisisFragment";

    private FancyButton btnAgendaNtrip;
    private FancyButton btnNtripCaster;
    private EditText txtNtripIp,txtNtripUser,txtNtripPassw,txtNtripMountp,txtNtripPort;
    private Spinner spnComunidadCercano;
    private FancyButton btnIniciar;
    private LinearLayout linearEstacionCercana;
    private CheckBox chbCercana;
    private ProgressDialog pd_carga_redes=null,pd_carga_mounts=null;
    /**
     * Shared state between the UI thread and the analysis task. casterAnalizado is true once
     * onPostExecute has run, and encontrado is true once a location fix has been taken.
     * result_caster and result_user are set from the caster reply. buscandoPosicion is true while
     * location updates are wanted, and onResume and onPause use it to reconnect or stop the
     * client.
     */
    private boolean casterAnalizado=false,encontrado=false,result_caster=false,result_user=false, buscandoPosicion=false;
    /**
     * result_mountp codes, mapped to row text in onPostExecute: 0 no reply (connect failed, or
     * the caster closed without replying), 1 data received, 2 unauthorized, 3 source table
     * returned, 4 exception while reading.
     */
    private int puerto=0,result_mountp=0,num_intentos=0,numComunidadCercano;
    /**
     * Position of the device, taken from the second location fix and compared against every
     * station in buscarCercano.
     */
    private double latitud, longitud;
    /**
     * Values captured from the form when the start button is pressed; the background task reads
     * ip, puerto and query instead of reading the views.
     */
    private String query,ip, port, user, passwd, mountp;
    /**
     * comunidades holds one label per entry of result_api, at the same index, so a spinner
     * position maps straight back to its Caster. selected_config is a one-element holder for the
     * profile name picked in the agenda dialogs.
     */
    private String[] comunidades,selected_config=new String[1];
    private TextView txtResultGPSPosicion,txtInternetCon,txtResultUserPass,txtResultCasterCon,txtResultMountCon,txtResultStationCercana;
    /**
     * Networks returned by the REST service; the spinner position indexes into this list to get
     * the network id.
     */
    private List<Caster> result_api;
    private List<Station> lista_mount;
    /**
     * The agenda dialog; its three buttons each open another dialog and then dismiss this one
     * through the field.
     */
    private MaterialDialog dialogAgendaManager;
    /**
     * Row background colours: grey when a run is reset, orange while a check is pending, green on
     * success, red on failure.
     */
    private int color_naranja,color_rojo,color_verde,color_gris;
    Drawable icon_search,icon_swap,icon_ok,icon_error,icon_account,icon_ethernet,icon_router,icon_gps,icon_input;

    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult.
     */
    public static final int REQUEST_LOCATION=199;
    /**
     * Request code passed when Play Services offers to resolve a failed connection.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST=9000;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Pending result of the location-settings check, kept in a field by GPSSettingsRequest.
     */
    PendingResult<LocationSettingsResult> result;

    public AnalisisFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_analisis, container, false);
    }

    /**
     * Locks the activity to portrait while this fragment is created, so a rotation does not
     * rebuild the fragment in the middle of an analysis.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Bloquear la orientación en vertical para este Fragment
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Does all the setup, because the views and the activity are both ready at this point. Without
     * a connection it swaps in NoInternetFragment and returns before any view lookup, before the
     * location client is built and before the REST call. Otherwise it binds the views, loads icons
     * and colours, builds the location client, restores the last form values, wires the buttons,
     * and fills the network spinner from the REST service behind a progress dialog that cannot be
     * cancelled.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Boolean isConnected = ConnectivityReceiver.isConnected();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // This early return leaves mGoogleApiClient and every view field null, and onPause checks
        // for that.
        if (!isConnected){
            fragmentManager.beginTransaction().replace(R.id.relativelayout_for_fragments,new NoInternetFragment()).commit();
            return;
        }

        pd_carga_redes = new ProgressDialog(getContext());
        pd_carga_redes.setTitle("Cargando listado de redes...");
        pd_carga_redes.setMessage("Espere unos segundos mientras se carga la lista de redes, por favor.");
        pd_carga_redes.setCancelable(false);
        // The dialog blocks the screen until the network list callback dismisses it on success, on
        // an error while building the list, or on a failed request.
        pd_carga_redes.show();

        btnAgendaNtrip = (FancyButton) getView().findViewById(R.id.btnAgendaNtrip);
        btnNtripCaster = (FancyButton) getView().findViewById(R.id.btnNtripCaster);
        txtNtripIp = (EditText) getView().findViewById(R.id.txtNtripIp);
        txtNtripPort = (EditText) getView().findViewById(R.id.txtNtripPort);
        txtNtripUser = (EditText) getView().findViewById(R.id.txtNtripUser);
        txtNtripPassw = (EditText) getView().findViewById(R.id.txtNtripPassw);
        txtNtripMountp = (EditText) getView().findViewById(R.id.txtNtripMountp);
        spnComunidadCercano = (Spinner) getView().findViewById(R.id.spnComunidadCercano);
        btnIniciar = (FancyButton) getView().findViewById(R.id.btnIniciar);
        linearEstacionCercana = (LinearLayout) getView().findViewById(R.id.linearEstacionCercana);
        chbCercana = (CheckBox) getView().findViewById(R.id.chbCercana);
        txtInternetCon = (TextView) getView().findViewById(R.id.txtResultInternetCon);
        txtResultGPSPosicion = (TextView) getView().findViewById(R.id.txtResultGPSPosicion);
        txtResultUserPass=(TextView)getView().findViewById(R.id.txtResultUserPass);
        txtResultCasterCon=(TextView)getView().findViewById(R.id.txtResultCasterCon);
        txtResultMountCon=(TextView)getView().findViewById(R.id.txtResultMountCon);
        txtResultStationCercana=(TextView)getView().findViewById(R.id.txtResultStationCercana);

        color_verde= ContextCompat.getColor(getContext(),R.color.green_200);
        color_gris= ContextCompat.getColor(getContext(),R.color.gray_200);
        color_rojo= ContextCompat.getColor(getContext(),R.color.red_200);
        color_naranja= ContextCompat.getColor(getContext(),R.color.amber_200);
        icon_ok= ContextCompat.getDrawable(getContext(),R.drawable.ic_offline_pin_black_24px);
        icon_error= ContextCompat.getDrawable(getContext(),R.drawable.ic_error_black_24px);
        icon_search= ContextCompat.getDrawable(getContext(),R.drawable.ic_help_black_24px);
        icon_swap= ContextCompat.getDrawable(getContext(),R.drawable.ic_swap_vert_black_24px);
        icon_account= ContextCompat.getDrawable(getContext(),R.drawable.ic_account_box_black_24px);
        icon_ethernet= ContextCompat.getDrawable(getContext(),R.drawable.ic_settings_ethernet_black_24px);
        icon_router= ContextCompat.getDrawable(getContext(),R.drawable.ic_router_black_24px);
        icon_gps= ContextCompat.getDrawable(getContext(),R.drawable.ic_gps_fixed_black_24dp);
        icon_input= ContextCompat.getDrawable(getContext(),R.drawable.ic_settings_input_component_24px);

        //--------------------------------LOCALIZACION--------------------------------------------------------
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // High-accuracy updates every 10 s, or as often as every 1 s if fixes come sooner.
        // onLocationChanged throws away the first fix and uses the second, so with fixes 1 s apart
        // a position is usually taken about 2 s after updates start.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10 * 1000);
        mLocationRequest.setFastestInterval(1 * 1000);
        //--------------------------------------------------------------------------------------------------------------------

        cargarPreferencias();

        // Sets the initial state of the nearest-station panel from the checkbox. Unticked, the
        // panel is disabled and shown at half opacity, and its two result rows are hidden.
        if (chbCercana.isChecked()) {
            enableDisableView(linearEstacionCercana, true, 1);
            txtResultStationCercana.setVisibility(View.VISIBLE);
            txtResultGPSPosicion.setVisibility(View.VISIBLE);

        } else {
            enableDisableView(linearEstacionCercana, false, 0.5f);
            txtResultStationCercana.setVisibility(View.GONE);
            txtResultGPSPosicion.setVisibility(View.GONE);
        }

        // Runs the same toggle each time the checkbox is clicked, so the panel always matches the
        // tick.
        chbCercana.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chbCercana.isChecked()) {
                    enableDisableView(linearEstacionCercana, true, 1);
                    txtResultStationCercana.setVisibility(View.VISIBLE);
                    txtResultGPSPosicion.setVisibility(View.VISIBLE);

                } else {
                    enableDisableView(linearEstacionCercana, false, 0.5f);
                    txtResultStationCercana.setVisibility(View.GONE);
                    txtResultGPSPosicion.setVisibility(View.GONE);
                }
            }
        });

        // Start of an analysis: resets the rows, checks the fields, builds the request, optionally
        // starts the position search, and then runs TareaAnalisisAsync.
        btnIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets every status row back to grey with the question-mark icon, so no result
                // from an earlier run is left on screen.
                CambiarTvRow(color_gris,txtInternetCon,"Conexión a internet",icon_search,icon_swap);
                CambiarTvRow(color_gris,txtResultUserPass,"Credenciales de usuario",icon_search,icon_account);
                CambiarTvRow(color_gris,txtResultCasterCon,"Conexión al cáster",icon_search,icon_input);
                CambiarTvRow(color_gris,txtResultMountCon,"Conexión al mountpoint",icon_search,icon_router);
                CambiarTvRow(color_gris,txtResultGPSPosicion,"Estado del GPS",icon_search,icon_gps);
                CambiarTvRow(color_gris,txtResultStationCercana,"Estación GNSS más cercana",icon_search,icon_ethernet);


                // User, password and mountpoint are used exactly as typed, while the IP is trimmed
                // and the port is trimmed when it is parsed.
                user = txtNtripUser.getText().toString();
                passwd = txtNtripPassw.getText().toString();
                mountp = txtNtripMountp.getText().toString();

                ip = txtNtripIp.getText().toString().trim();
                port = txtNtripPort.getText().toString();

                // The checks run in order and stop at the first problem, so an empty user and an
                // empty host together show only the credentials message.
                if (user.length()==0){
                    snackBarWrongNtripConfig("Introduzca las credenciales de usuario");
                }else if (passwd.length()==0) {
                    snackBarWrongNtripConfig("Introduzca las credenciales de usuario");
                }else if(mountp.length()==0 || ip.length()==0 || port.length()==0) {
                    snackBarWrongNtripConfig("Revise la configuración del cáster NTRIP");
                }else{
                    // Parsing the port here means a non-numeric port, such as "21O1", throws
                    // NumberFormatException. The catch then shows a snackbar and returns before
                    // any location or network work starts.
                    try {
                        String usuario = user + ":" + passwd;
                        // Base64.DEFAULT ends its output with a newline, and trim removes it so
                        // the Authorization header stays on one line. For example, "u:p" becomes
                        // "dTpw".
                        String usuario64 = Base64.encodeToString(usuario.getBytes(), Base64.DEFAULT);
                        usuario64 = usuario64.trim();
                        puerto = Integer.parseInt(port.trim());
                        query = "GET /" + mountp + " HTTP/1.0\r\n" + "User-Agent: REP NTRIP-BT APP\r\n" + "Authorization: Basic " + usuario64 + "\r\n" + "Connection: close\r\n\r\n";
                    }catch(Exception ex){
                        String error_str="Fallo con la configuración NTRIP: Revísela";
                        snackBarWrongNtripConfig(error_str);
                        return;
                    }

                    //¿Buscar estación cercana?
                    if (chbCercana.isChecked()) {
                        // encontrado is cleared so that a fix from an earlier run does not let
                        // onPostExecute re-enable the controls. Connecting the client leads to
                        // onConnected and the location updates, while GPSSettingsRequest checks in
                        // parallel whether location is switched on.
                        encontrado=false;
                        mGoogleApiClient.connect();
                        GPSSettingsRequest();
                    }

                    // Comprobar si hay conexión a internet
                    if (ConnectivityReceiver.isConnected()) {
                        CambiarTvRow(color_verde,txtInternetCon,"Hay conexión a internet",icon_ok,icon_swap);
                    }else{
                        return;
                    }

                    // The request is built again here, and this version is the one the background
                    // task sends. It is the mountpoint path, Basic credentials and Connection:
                    // close, ended by a blank line.
                    String usuario = user + ":" + passwd;
                    String usuario64 = Base64.encodeToString(usuario.getBytes(), Base64.DEFAULT);
                    usuario64 = usuario64.trim();
                    query = "GET /" + mountp + " HTTP/1.0\r\n" +
                            "User-Agent: NTRIPREP\r\n" +
                            "Authorization: Basic " + usuario64 + "\r\n" +
                            "Connection: close\r\n\r\n";

                    // Cleared before the task starts, so a location search that finishes first
                    // does not re-enable the controls while the socket check is still running.
                    casterAnalizado=false;
                    new TareaAnalisisAsync().execute();
                }
            }
        });

        // Asks the caster for its mountpoint list, using only the IP and port fields.
        btnNtripCaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listarMountpoints();
            }
        });

        btnAgendaNtrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agenda dialog closes itself on a choice, and each sub-dialog started below
                // also dismisses it explicitly.
                dialogAgendaManager = new MaterialDialog.Builder(getActivity())
                        .title("ADMINISTRAR AGENDA")
                        .titleColorRes(R.color.blanco)
                        .titleGravity(GravityEnum.CENTER)
                        .backgroundColorRes(R.color.transparent)
                        .customView(R.layout.dialog_agenda_manager, false)
                        .autoDismiss(true)
                        .show();

                View mView = dialogAgendaManager.getCustomView();
                FancyButton btnNewConfigNtrip = (FancyButton) mView.findViewById(R.id.btnNewConfigNtrip);
                FancyButton btnSelectConfigNtrip = (FancyButton) mView.findViewById(R.id.btnSelectConfigNtrip);
                FancyButton btnDeleteConfigNtrip = (FancyButton) mView.findViewById(R.id.btnDeleteConfigNtrip);

                btnNewConfigNtrip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This local variable has the same name as the field, so the dismiss on
                        // the next line has to name the field through AnalisisFragment.this.
                        DialogAddConfigNtrip dialogAgendaManager = new DialogAddConfigNtrip(getActivity());
                        dialogAgendaManager.showDialog();
                        AnalisisFragment.this.dialogAgendaManager.dismiss();
                        dialogAgendaManager.setPositiveAction();
                    }
                });

                btnSelectConfigNtrip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared so a name left from an earlier dialog cannot be used if no item
                        // is chosen.
                        selected_config[0] = "";
                        DialogSelectConfigNtrip dialogAgendaManager = new DialogSelectConfigNtrip(getActivity());
                        dialogAgendaManager.setItemsCallbackAction(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                //CUANDO PULSES AL FINAL "ACEPTAR", ENTRA AQUI, selected_config[0] tendrá el nombre seleccionado y busco sus params
                                selected_config[0] = text.toString();
                                // Loads the saved profiles under the key "agenda" and copies into
                                // the form every profile whose name matches the choice. If two
                                // profiles share a name, the fields end up holding the last one.
                                TinyDB tinyDB = new TinyDB(getActivity());
                                List<ConfigNtrip> lista_configs = new ArrayList<>();
                                lista_configs = tinyDB.getListConfigNtrip("agenda");

                                for (ConfigNtrip x : lista_configs) {
                                    if (selected_config[0].equals(x.getName())) {
                                        txtNtripIp.setText(x.getIp());
                                        txtNtripPort.setText(x.getPort());
                                        txtNtripMountp.setText(x.getMountpoint());
                                        txtNtripUser.setText(x.getUser());
                                        txtNtripPassw.setText(x.getPassword());
                                    }
                                }
                            }
                        });
                        dialogAgendaManager.showDialog();

                        AnalisisFragment.this.dialogAgendaManager.dismiss();
                    }
                });

                btnDeleteConfigNtrip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same selection dialog as above, but the chosen name leads to a delete
                        // confirmation instead of loading the fields.
                        selected_config[0] = "";
                        DialogSelectConfigNtrip dialogAgendaManager = new DialogSelectConfigNtrip(getActivity());
                        dialogAgendaManager.setItemsCallbackAction(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                //CUANDO PULSES AL FINAL "ACEPTAR", ENTRA AQUI, selected_config[0] tendrá el nombre seleccionado y busco sus params
                                selected_config[0] = text.toString();

                                // The confirmation shows a fixed line and then the profile name in
                                // bold and colour; the spans cover the whole of the second
                                // builder.
                                DialogSureDelete dialogAgendaManager = new DialogSureDelete(getActivity());
                                //PARA LOS SPAN
                                SpannableStringBuilder texto1 = new SpannableStringBuilder("Eliminar el siguiente perfil:");
                                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#1caf9a"));
                                SpannableStringBuilder texto2 = new SpannableStringBuilder(selected_config[0]);
                                texto2.setSpan(colorSpan, 0, texto2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                texto2.setSpan(boldSpan, 0, texto2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                dialogAgendaManager.setContentAction(new SpannableStringBuilder().append(texto1).append("\n").append(texto2));
                                dialogAgendaManager.setPositiveAction(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        Toasty.custom(getActivity(), "Eliminando perfil...", R.drawable.ic_error_outline_white_24dp, ContextCompat.getColor(getActivity(), R.color.red_500), Toast.LENGTH_SHORT, true, true).show();
                                        TinyDB tinyDB = new TinyDB(getActivity());
                                        ArrayList<ConfigNtrip> lista_configs = new ArrayList<>();
                                        // contador counts the profiles before the first one whose
                                        // name matches, which gives that profile's index. For
                                        // example, with profiles A, B, C and the choice B, the
                                        // loop breaks with contador 1.
                                        int contador = 0;
                                        int encontrado = 0;
                                        int a_eliminar = 0;
                                        lista_configs = tinyDB.getListConfigNtrip("agenda");
                                        for (ConfigNtrip x : lista_configs) {
                                            if (selected_config[0].equals(x.getName())) {
                                                encontrado = 1;
                                                break;
                                            }
                                            contador++;
                                        }

                                        // If nothing matched, contador equals the list size and
                                        // encontrado stays 0, so nothing is removed. Only the
                                        // first matching profile is ever removed.
                                        a_eliminar = contador;

                                        if (encontrado == 1) {
                                            lista_configs.remove(a_eliminar);
                                        }
                                        // The list is written back whether or not a profile was
                                        // removed.
                                        tinyDB.putListConfigNtrip("agenda", lista_configs);
                                    }
                                });

                                dialogAgendaManager.showDialog();
                            }
                        });

                        dialogAgendaManager.showDialog();

                        AnalisisFragment.this.dialogAgendaManager.dismiss();
                    }
                });



            }
        });

        // Llenar datos de comunidades, desplegable en checkbox estación cercana
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(ROOT_URL).build();

        // In order to perform the API call we only need the RequestInterface
        // Retrofit will find the right resource and perform a GET request out of it.
        VisorAPIService api = adapter.create(VisorAPIService.class);

        // Block of code acting as a callback for the API call.
        // Successful outcome
        api.getCasteres(new Callback<List<Caster>>() {
            // Runs on the main thread with the network list. The whole body is wrapped so that any
            // failure, such as a null list throwing on size(), still dismisses the progress
            // dialog.
            @Override
            public void success(List<Caster> casteres, Response response) {
                result_api = casteres;

                try {
                // Builds the labels in the same order as result_api, so spinner position i always
                // stands for result_api.get(i).
                comunidades = new String[result_api.size()];

                for (int i = 0; i < result_api.size(); i++) {
                    comunidades[i] = result_api.get(i).getComunidad();
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_dropdown_item_1line_comunidades, comunidades);
                spnComunidadCercano.setAdapter(adapter);

                //listener
                spnComunidadCercano.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the id of the chosen network for the later getRed call;
                        // numComunidadCercano stays at 0 until this callback runs.
                        numComunidadCercano = result_api.get(spnComunidadCercano.getSelectedItemPosition()).getRedID();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
                dismissProgressDialog(pd_carga_redes);
            }catch (Throwable t){
                    t.printStackTrace();
                    dismissProgressDialog(pd_carga_redes);
                }

            }
            @Override
            public void failure(RetrofitError error) {
                // On a failed request the spinner keeps no adapter, so no network can be chosen
                // and numComunidadCercano stays at its last value.
                dismissProgressDialog(pd_carga_redes);
            }
        });


    }

    /**
     * Closes a progress dialog if it exists and is showing. Any exception from dismiss, for
     * example once the window has gone, is swallowed so callbacks that arrive late do not crash.
     */
    public void dismissProgressDialog(ProgressDialog progreso) {
        try {
            if (progreso != null && progreso.isShowing()) {
                progreso.dismiss();
            }
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Reconnects the location client only if a search was in progress when the fragment paused.
     * buscandoPosicion is false after the offline early return, so the null client is never
     * touched here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(buscandoPosicion){
            mGoogleApiClient.connect();
        }
    }

    /**
     * Stops location updates and disconnects during a search, so no fixes arrive while the
     * fragment is paused. It also saves the current form under the key that cargarPreferencias
     * reads on the next start.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Offline, onActivityCreated returned early: no views and no location client to use.
        if (mGoogleApiClient == null) return;
        // buscandoPosicion stays true after this, so onResume knows to reconnect.
        if (mGoogleApiClient.isConnected() && buscandoPosicion) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        TinyDB tinyDB = new TinyDB(getActivity());
        String nombre="last_NTRIP_config_analisis";
        ConfigNtrip temp = new ConfigNtrip(nombre,txtNtripIp.getText().toString(), txtNtripPort.getText().toString(), txtNtripMountp.getText().toString(), txtNtripUser.getText().toString(), txtNtripPassw.getText().toString());
        tinyDB.putObjectConfigNtrip(nombre,temp);
    }

    /**
     * Called once the location client connects, and asks for updates if either fine or coarse
     * location permission is granted. With neither permission no updates are requested, so
     * onLocationChanged is not reached from this connection.
     */
    @Override
    public void onConnected(Bundle bundle) {
        int permissionCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionCheck== PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }else {
            int permissionCheck2 = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionCheck2== PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
            return;
        }
    }

    /**
     * If Play Services offers a fix for the failed connection, such as an update or a sign-in, it
     * starts that screen. Otherwise the failure is ignored and no position is sought.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if(result.hasResolution()){
            try {
                // Permite al usuario tomar una acción
                result.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            }catch (IntentSender.SendIntentException e) {
                // Log el error
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Counts the fixes and acts only on the second, so the first, often rough, fix is skipped. It
     * then stores the position, stops updates, marks the position as found and starts the station
     * lookup. The counter goes back to 0 for the next run.
     */
    @Override
    public void onLocationChanged(Location location) {
        num_intentos++;
        if (num_intentos == 2) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            // Updates stop before the lookup, so only one buscarCercano call runs for each search.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
            buscandoPosicion=false;
            encontrado = true;
            buscarCercano();
            num_intentos = 0;
        }
    }

    /**
     * Checks whether the device location settings meet mLocationRequest. setAlwaysShow asks Play
     * Services to show its enable-location dialog if a change is needed.
     */
    public void GPSSettingsRequest(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // Location is on: marks the search as active, sets both location rows to
                    // pending, and locks the start button and spinner until the position and the
                    // analysis have both come in.
                    case LocationSettingsStatusCodes.SUCCESS:
                        buscandoPosicion=true;
                        CambiarTvRow(color_naranja,txtResultGPSPosicion,"¡Localización activada! Buscando ubicación...",icon_search,icon_gps);
                        CambiarTvRow(color_naranja,txtResultStationCercana,"Espere a encontrar su ubicación...",icon_search,icon_ethernet);
                        enableDisableView(btnIniciar,false,0.5f);
                        enableDisableView(spnComunidadCercano,false,0.5f);
                        break;
                    // Location is off but can be turned on: shows the system dialog under
                    // REQUEST_LOCATION. If the dialog cannot be sent, the rows stay as they were.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Ubicación no activa y usuario tiene que iniciarlo. Callback : onActivityResult()
                            try {
                                status.startResolutionForResult(getActivity(), REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {

                            }
                        break;
                    // Nothing is changed here, so the location rows keep the grey state from the
                    // start of the run.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    /**
     * Only a cancelled REQUEST_LOCATION dialog is handled. It marks both location rows red and
     * offers to ask again, where "Activar" runs GPSSettingsRequest once more.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_CANCELED) {
            CambiarTvRow(color_rojo,txtResultGPSPosicion,"GPS desactivado. Ubicación no disponible",icon_error,icon_gps);
            CambiarTvRow(color_rojo,txtResultStationCercana,"Ubicación no disponible. Inténtelo de nuevo",icon_error,icon_ethernet);
            new MaterialDialog.Builder(getContext())
                    .title("Advertencia")
                    .content("Su posición no se ha encontrado debido a que no están activados los servicios de  localización en el dispositivo.\nSin ella no se podrá calcular el mountpoint más cercano.")
                    .positiveText("Activar")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            GPSSettingsRequest();
                        }
                    })
                    .negativeText("Entendido")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Runs only after a fix has been taken. It shows the position, fetches the stations of the
     * chosen network and reports the station at the smallest straight-line distance.
     */
    public void buscarCercano(){
        if(encontrado){
            String ubicacion = "Localizado en longitud: "+longitud+" y latitud: "+latitud;
            CambiarTvRow(color_verde,txtResultGPSPosicion,ubicacion,icon_ok,icon_gps);
            // This dialog can be cancelled, and the callbacks below still dismiss it through
            // dismissProgressDialog, which does nothing once it is already closed.
            pd_carga_mounts = new ProgressDialog(getContext());
            pd_carga_mounts.setTitle("Buscando cercano");
            pd_carga_mounts.setMessage("Comparando con las coordenadas de los mountpoints de la red elegida...");
            pd_carga_mounts.setCancelable(true);
            pd_carga_mounts.show();

            // In order to perform the API call we only need the RequestInterface
            // Retrofit will find the right resource and perform a GET request out of it.
            RestAdapter adapter2 = new RestAdapter.Builder().setEndpoint(ROOT_URL).build();
            VisorAPIService api2 = adapter2.create(VisorAPIService.class);

            // Each callback re-enables the controls only if the socket analysis has already ended;
            // otherwise onPostExecute does it later.
            api2.getRed(numComunidadCercano, new Callback<List<Station>>() {
                @Override
                public void success(List<Station> estaciones, Response response) {
                    lista_mount = estaciones;
                    // A network without stations has no nearest one: it ends as a failed request.
                    if (lista_mount.isEmpty()) {
                        failure(null);
                        return;
                    }
                    List<Float> lista_Floats = new ArrayList<Float>();
                    for (int i = 0; i < lista_mount.size(); i++) {
                        double longitud2 = lista_mount.get(i).getLongitud();
                        double latitud2 = lista_mount.get(i).getLatitud();

                        Location startPoint = new Location("");
                        startPoint.setLatitude(latitud);
                        startPoint.setLongitude(longitud);
                        Location endPoint = new Location("");
                        endPoint.setLatitude(latitud2);
                        endPoint.setLongitude(longitud2);
                        // distanceTo returns metres, so the stored value is divided into kilometres
                        // to match the "Km" label. Example: 12345 m gives 12.345 and prints as
                        // "12.35Km"; the separator follows the default locale.
                        float distanceInKm = startPoint.distanceTo(endPoint)/1000;
                        lista_Floats.add(distanceInKm);
                    }
                    // Collections.min finds the shortest distance and indexOf gives the first
                    // station with that value, so on a tie the earlier station in the list is
                    // chosen.
                    int posicion_menor = lista_Floats.indexOf(Collections.min(lista_Floats));
                    // The place name shown is the text before the first comma of the station's
                    // location, or the whole text if it has no comma.
                    String cercana = "Estación más cercana: "+lista_mount.get(posicion_menor).getIdentificador() + " a " + String.format("%.2f",lista_Floats.get(posicion_menor)) + "Km (" + lista_mount.get(posicion_menor).getLocalizacion().split(",")[0] + ")";
                    dismissProgressDialog(pd_carga_mounts);
                    CambiarTvRow(color_verde,txtResultStationCercana,cercana,icon_ok,icon_ethernet);
                    if(casterAnalizado){
                        enableDisableView(btnIniciar,true,1);
                        enableDisableView(spnComunidadCercano,true,1);
                    }
                }
                @Override
                public void failure(RetrofitError error) {
                    dismissProgressDialog(pd_carga_mounts);
                    // As in success: the controls come back once the analysis has ended too.
                    if(casterAnalizado){
                        enableDisableView(btnIniciar,true,1);
                        enableDisableView(spnComunidadCercano,true,1);
                    }
                }
            });
        }
    }

    public void listarMountpoints(){
        String ip = txtNtripIp.getText().toString().trim();
        String puerto = txtNtripPort.getText().toString().trim();
        if (ip.length()>0 && puerto.length()>0){
            String ip_completa = ip+":"+puerto;

            View view = getView();
            new AsyncTaskListaMountsPoints(getActivity(),view).execute(ip_completa);

        }else{
            new MaterialDialog.Builder(getActivity())
                    .title("ERROR")
                    .content("Por favor, rellene los campos IP/DNS y Puerto")
                    .positiveText("Entendido")
                    .show();
        }

    }

    /**
     * Shows a long snackbar on the activity content view. Its "Entendido" action has an empty
     * handler, so tapping it only dismisses the snackbar.
     */
    public void snackBarWrongNtripConfig(String info){
        Snackbar.make(getActivity().findViewById(android.R.id.content),
                info, Snackbar.LENGTH_LONG)
                .setAction("Entendido", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    /**
     * Sets the enabled state and alpha on the view and, if it is a ViewGroup, on every descendant
     * through recursion, so a whole panel can be locked with one call.
     */
    private void enableDisableView(View view, boolean enabled, float alpha) {
        view.setEnabled(enabled);
        view.setAlpha(alpha);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;
            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled, alpha);
            }
        }
    }

    /**
     * Fills the form from the profile that onPause saved. With none saved, the fields keep their
     * layout defaults.
     */
    public void cargarPreferencias(){
        TinyDB tinyDB = new TinyDB(getActivity());
        ConfigNtrip temp = tinyDB.getObjectConfigNtrip("last_NTRIP_config_analisis");
        if (temp!=null){
            txtNtripIp.setText(temp.getIp());
            txtNtripPort.setText(temp.getPort());
            txtNtripUser.setText(temp.getUser());
            txtNtripPassw.setText(temp.getPassword());
            txtNtripMountp.setText(temp.getMountpoint());
        }
    }

// TAREA ANALISIS
    private class TareaAnalisisAsync extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Runs on the main thread before the socket work. It resets the reply flags and the code
         * to 0 so a failed connect reads as "no reply", and marks the three caster rows as
         * pending.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            result_caster=false;
            result_user=false;
            result_mountp=0;
            CambiarTvRow(color_naranja,txtResultCasterCon,"Espere el resultado del cáster NTRIP...",icon_search,icon_input);
            CambiarTvRow(color_naranja,txtResultMountCon,"Espere el resultado del cáster NTRIP...",icon_search,icon_router);
            CambiarTvRow(color_naranja,txtResultUserPass,"Espere el resultado del cáster NTRIP...",icon_search,icon_account);
        }

        /**
         * Opens a socket to ip:puerto with a 3 s connect timeout and a 10 s read timeout, sends
         * query and classifies the caster's reply. It returns false only if the socket cannot be
         * set up. That includes an unresolvable host, a port outside 0–65535 and a refused or
         * timed-out connect, and in all these cases the flags stay as onPreExecute reset them.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                Socket soc = new Socket();
                soc.setSoTimeout(10000);
                soc.connect(new InetSocketAddress(ip, puerto), 3000);
                // The reply is read as characters with the platform default charset, which is
                // enough for finding ASCII markers in it.
                BufferedReader in = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(soc.getOutputStream()), true);

                try {
                    // Sends the whole GET request at once; the writer flushes on println.
                    out.println(query);

                    // The caster reply is read at most five times. Each read blocks for up to the
                    // 10 s socket timeout; a timeout lands in the inner catch as code 4. A stream
                    // the caster closed ends the reading and keeps the code of the replies so far,
                    // 0 when there was none.
                    for (int h = 0; h < 5; h++) {
                        StringBuilder outbuff;
                        outbuff = new StringBuilder(128);
                        // Each read takes at most 200 characters into a 300-character buffer that
                        // is always zero-filled first. The whole buffer is appended, and trim then
                        // strips the trailing zero characters because they fall below a space.
                        char cbuf[] = new char[300];
                        if (in.read(cbuf, 0, 200) == -1) {
                            break;
                        }
                        String echo = outbuff.append(cbuf).toString().trim();
                        // A reply that contains both "ICY" and "200", such as "ICY 200 OK", means
                        // the caster answered and accepted the credentials.
                        if (echo.indexOf("200") > -1 && echo.indexOf("ICY") > -1) {
                            result_caster = true;
                            result_user = true;
                        }
                        // An "Unauthorized" reply means the caster is up but rejected the
                        // credentials. It sets code 2 and stops reading.
                        if (echo.indexOf("Unauthorized") > -1) {
                            result_user = false;
                            result_caster = true;
                            result_mountp = 2;
                            break;
                        }
                        // A source table in place of data means the mountpoint was not served. It
                        // sets code 3 and stops reading. Any other chunk that reaches this point,
                        // whether a header or a correction stream, sets code 1.
                        if (echo.indexOf("SOURCETABLE") > -1) {
                            result_mountp = 3;
                            result_caster = true;
                            result_user = true;
                            break;
                        }else{
                            result_mountp = 1;
                        }


                        // After each chunk the task sends a fixed NMEA GGA position line, as an
                        // NTRIP client does, and then reads again.
                        out.println("$GPGGA,184836.409,3852.2642,N,00657.0162,W,0,0,,49.1,M,50.9,M,,*63");
                    }
                    soc.close();

                } catch (Exception ex) {
                    // A read timeout or I/O error while the exchange is running sets code 4.
                    // result_caster and result_user keep whatever earlier chunks set them to.
                    Log.i("APP1", " Se va a cerrar el socket");
                    result_mountp = 4;
                    soc.close();
                }
            } catch (Exception x) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // Marks the analysis as done, so a station lookup that finishes later may re-enable
            // the controls.
            casterAnalizado=true;
            // Credentials count as correct only when the caster accepted them and the mountpoint
            // either sent data (1) or was readable until an error (4). For example, "ICY 200 OK"
            // followed by a timeout gives code 4, so the credential row turns green and the
            // mountpoint row turns red.
            if (result_user==true && (result_mountp==1 || result_mountp==4)){
                CambiarTvRow(color_verde,txtResultUserPass,"Credenciales de usuario correctas",icon_ok,icon_account);
            }else if(result_user==true && (result_mountp!=1 || result_mountp!=4)){
                CambiarTvRow(color_naranja,txtResultUserPass,"No se ha podido verificar: mountpoint incorrecto",icon_error,icon_account);
            }else{
                CambiarTvRow(color_rojo,txtResultUserPass,"Credenciales de usuario incorrectas",icon_error,icon_account);
            }

            // Code 0, and any value not listed, is shown as a failed mountpoint connection.
            switch (result_mountp){
                case 0:
                default:
                    CambiarTvRow(color_rojo,txtResultMountCon,"No se ha podido conectar con el mountpoint",icon_error,icon_router);
                    break;
                case 1:
                    CambiarTvRow(color_verde,txtResultMountCon,"Conexión con éxito al mountpoint",icon_ok,icon_router);
                    break;
                case 2:
                    CambiarTvRow(color_naranja,txtResultMountCon,"No se ha podido verificar: credenciales incorrectas",icon_error,icon_router);
                    break;
                case 3:
                    CambiarTvRow(color_rojo,txtResultMountCon,"El mountpoint no existe en el cáster",icon_error,icon_router);
                    break;
                case 4:
                    CambiarTvRow(color_rojo,txtResultMountCon,"Error. El mountpoint puede no estar disponible",icon_error,icon_router);
                    break;
            }

            // result_caster is true only if some reply chunk matched one of the markers above. A
            // connect failure or an unmatched reply leaves it false.
            if (result_caster==true){
                CambiarTvRow(color_verde,txtResultCasterCon,"El cáster está operativo",icon_ok,icon_input);
            }else{
                CambiarTvRow(color_rojo,txtResultCasterCon,"El cáster no responde",icon_error,icon_input);
            }

            // Re-enables the controls if the position was already found; otherwise buscarCercano
            // does it when the station lookup ends.
            if (encontrado==true){
                enableDisableView(btnIniciar,true,1);
                enableDisableView(spnComunidadCercano,true,1);
            }

        }
    }

    /**
     * The last argument is drawn on the left and the fourth on the right.
     */
    private void CambiarTvRow(int fondo, TextView lugar, String text, Drawable icon_estado, Drawable icon_fila){
        // setCompoundDrawablesWithIntrinsicBounds takes its drawables in left, top, right, bottom
        // order, which places icon_fila on the left and icon_estado on the right.
        lugar.setBackgroundColor(fondo);
        lugar.setText(text);
        lugar.setCompoundDrawablesWithIntrinsicBounds(icon_fila, null, icon_estado, null);
    }
}
