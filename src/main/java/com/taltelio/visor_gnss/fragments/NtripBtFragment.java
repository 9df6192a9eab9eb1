/*
 * Lets the user pick a paired Bluetooth device and an NTRIP caster, then starts
 * NtripBtIntentService with the caster host and port, an HTTP request line with Basic credentials,
 * the latest $GPGGA sentence and the device's name and address. GPS listeners keep the position,
 * the satellite list and the last GGA sentence in fields, and the Conectar handler checks those
 * fields before it starts anything. CheckBluetoothLocationEnabled turns the Bluetooth and GPS
 * state into warning panels, and it enables or greys out the settings. Intents carrying the
 * ACTION_ strings go to MyNtripBtBroadcastReceiver, which swaps the Conectar/Desconectar buttons
 * and the status label, and finServicio puts the screen back in its idle state. Caster fields and
 * the chosen device are saved to TinyDB in onPause and restored by cargarPreferencias, and an
 * "agenda" list of profiles can be loaded or deleted from a dialog.
 */
package com.taltelio.visor_gnss.fragments;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.AsyncTaskListaMountsPoints;
import com.taltelio.visor_gnss.ConnectivityReceiver;
import com.taltelio.visor_gnss.NtripBtIntentService;
import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.models.ConfigNtrip;
import com.taltelio.visor_gnss.utils.DialogAddConfigNtrip;
import com.taltelio.visor_gnss.utils.DialogSelectConfigNtrip;
import com.taltelio.visor_gnss.utils.DialogSureDelete;
import com.taltelio.visor_gnss.utils.TinyDB;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

public class NtripBtFragment extends Fragment {

    //Variables globales
    private String TAG = "APP1 NtripBtFragment";

    /**
     * Set only by CheckBluetoothLocationEnabled; the settings and action buttons are enabled only
     * while both are true.
     */
    private boolean gpsOn = false;
    private boolean btOn = false;
    /**
     * Read from the EditTexts each time Conectar is pressed. gga is written by the NMEA listener
     * with the latest $GPGGA sentence and stays null until one arrives, which keeps Conectar from
     * starting the service.
     */
    private String passwd ,user,ip,port,mountp,query, gga = null;
    /**
     * Port parsed from the text field in the Conectar handler; a non-numeric value throws there
     * and ends in the configuration error snackbar.
     */
    private int puerto = 0;

    //Variables GPS
    private List<GpsSatellite> numSatelliteList = new ArrayList<>();
    /**
     * Number of satellites iterated in the last GPS_EVENT_SATELLITE_STATUS event, shown in
     * txtNumSatelites.
     */
    private int mSatelliteNum;
    /**
     * 0.0/0.0 is the "no fix yet" marker; handleNewLocation overwrites it, and both
     * CheckBluetoothLocationEnabled and the Conectar handler test for it.
     */
    private double longitud = 0.0, latitud = 0.0;
    private TextView lblLatitude, lblLongitude, lblGpsStatus;
    private TextView lblNtripBtStatus, lblSizeCounter;
    private TextView txtNumSatelites, txtMsgGga;
    /**
     * Stays null when onActivityCreated took the offline branch, which is why onResume and onPause
     * test it before use.
     */
    private LocationManager locationManager = null;
    private String gpsProvider;
    private ProgressBar ntripProgressBar;

    //Variables EditText
    private EditText txtNtripIp, txtNtripPort, txtNtripMountp, txtNtripUser, txtNtripPassw;

    //Variables Bluetooth
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Spinner items are "name\naddress" strings; the Conectar handler splits the selected item on
     * that newline to get both parts.
     */
    ArrayAdapter<String> emparejadosBtArrayAdapter, emparejadosBtErrorArrayAdapter;
    /**
     * Request code for the system enable-Bluetooth activity, matched again in onActivityResult.
     */
    static final int REQUEST_ENABLE_BT = 1;
    private Spinner spnBtDispositivos;

    //Botones
    private FancyButton btnBuscarDispositivos, btnConectar, btnDesconectar, btnNtripCaster, btnAgendaNtrip;
    private Button btnGpsAdvice, btnBtAdvice;

    //Layouts
    private LinearLayout linearNtripConfig, linearActionButtons, linearServicioAviso;
    private LinearLayout linearGpsAviso, linearBtAviso, linearBtConfig;
    /**
     * The activity's support fragment manager, used to swap the shared container for
     * NoInternetFragment or MainFragment.
     */
    private FragmentManager sfm;

    /**
     * Kept as a field so each agenda button handler can dismiss it after opening its own dialog.
     */
    private MaterialDialog dialogAgendaManager;

    //Servicio
    private NtripBtIntentService ntripBtIntentService;
    /**
     * A new instance is created and registered in each onResume, then unregistered and set to null
     * in onPause; onPause uses the null to know whether anything is registered.
     */
    private MyNtripBtBroadcastReceiver mNtripBtBrcvr;
    /**
     * Progress dialog opened by Conectar; the receiver dismisses it when a Bluetooth result action
     * arrives.
     */
    private MaterialDialog mdConnectWait;

    private int REQUEST_CODE = 101;
    /**
     * The same id is used to post and to cancel, so cancelNotification removes exactly the
     * notification sendNotification put up.
     */
    private int NOTIFICATION_ID = 102;

    /**
     * The receiver only gets intents whose action equals one of these seven strings exactly, as
     * added to the filter in onResume; its onReceive dispatches on the same constants.
     */
    private static final String ACTION_UPDATE_SIZE = "com.taltelio.visor_gnss.action.UPDATE_SIZE";
    private static final String ACTION_NTRIP_ERROR = "com.taltelio.visor_gnss.action.NTRIP_ERROR";
    private static final String ACTION_NTRIP_CONNECTED = "com.taltelio.visor_gnss.action.NTRIP_CONNECTED";
    private static final String ACTION_BT_ERROR_CONN = "com.taltelio.visor_gnss.action.BT_ERROR_CONN";
    private static final String ACTION_BT_CONNECTED = "com.taltelio.visor_gnss.action.BT_CONNECTED";
    private static final String ACTION_BT_NOT_AVAILABLE = "com.taltelio.visor_gnss.action.BT_NOT_AVAILABLE";
    private static final String ACTION_END = "com.taltelio.visor_gnss.action.END";
    /**
     * Key of the string extra on ACTION_UPDATE_SIZE, shown as-is in lblSizeCounter.
     */
    private static final String EXTRA_SIZE = "com.taltelio.visor_gnss.extra.SIZE";
    /**
     * One-element holder for the profile name picked in the agenda list dialog; select and delete
     * each reset it to "" before showing the list.
     */
    private String[] selected_config = new String[1];

    public static NtripBtFragment newInstance() {
        return new NtripBtFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The requested orientation applies to the hosting activity, not only to this fragment,
        // and stays after the fragment is replaced.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ntrip_bt, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Connectivity is checked only once, here. Offline, the fragment is replaced and none of
        // the view fields below are assigned, which onPause detects through txtNtripIp.
        boolean isConnected = ConnectivityReceiver.isConnected();
        sfm = getActivity().getSupportFragmentManager();

        if(!isConnected){
            sfm.beginTransaction().replace(R.id.relativelayout_for_fragments, new NoInternetFragment()).commit();
        } else {

            //Referencias Layouts
            linearGpsAviso = (LinearLayout) getView().findViewById(R.id.linearGpsAviso);
            linearBtAviso = (LinearLayout) getView().findViewById(R.id.linearBtAviso);
            linearBtConfig = (LinearLayout) getView().findViewById(R.id.linearBtConfig);
            linearNtripConfig = (LinearLayout) getView().findViewById(R.id.linearNtripConfig);
            linearActionButtons = (LinearLayout) getView().findViewById(R.id.linearActionButtons);
            linearServicioAviso = (LinearLayout) getView().findViewById(R.id.linearServicioAviso);

            //Referencias Botones
            btnGpsAdvice = (Button) getView().findViewById(R.id.btnGpsAdvice);
            btnBtAdvice = (Button) getView().findViewById(R.id.btnBtAdvice);
            btnBuscarDispositivos = (FancyButton) getView().findViewById(R.id.btnBuscarDispositivos);
            btnConectar = (FancyButton) getView().findViewById(R.id.btnConectar);
            btnDesconectar = (FancyButton) getView().findViewById(R.id.btnDesconectar);
            btnNtripCaster = (FancyButton) getView().findViewById(R.id.btnNtripCaster);
            btnAgendaNtrip = (FancyButton) getView().findViewById(R.id.btnAgendaNtrip);

            //Referencias Spinners
            spnBtDispositivos = (Spinner) getView().findViewById(R.id.spnBtDispositivos);

            //Referencias EditText
            txtNtripIp = (EditText) getView().findViewById(R.id.txtNtripIp);
            txtNtripPort = (EditText) getView().findViewById(R.id.txtNtripPort);
            txtNtripUser = (EditText) getView().findViewById(R.id.txtNtripUser);
            txtNtripPassw = (EditText) getView().findViewById(R.id.txtNtripPassw);
            txtNtripMountp = (EditText) getView().findViewById(R.id.txtNtripMountp);

            //Referencias TextView
            txtMsgGga = (TextView) getView().findViewById(R.id.txtMsgGga);
            txtNumSatelites = (TextView) getView().findViewById(R.id.txtNumSatelites);
            lblGpsStatus = (TextView) getView().findViewById(R.id.lblGpsStatus);
            lblLongitude = (TextView) getView().findViewById(R.id.lblLongitude);
            lblLatitude = (TextView) getView().findViewById(R.id.lblLatitude);
            lblNtripBtStatus = (TextView) getView().findViewById(R.id.lblNtripBtStatus);
            lblSizeCounter = (TextView) getView().findViewById(R.id.lblSizeCounter);

            //Referencias ProgressBar
            ntripProgressBar = (ProgressBar)  getView().findViewById(R.id.ntripProgressBar);

            //Ocultar botones
            btnDesconectar.setVisibility(View.GONE);

            // Idle state: no Desconectar, no service notice, no progress bar. onResume shows all
            // three again if the service is already running.
            linearServicioAviso.setVisibility(View.GONE);
            ntripProgressBar.setVisibility(View.GONE);

            lblNtripBtStatus.setText("No emitiendo");
            lblNtripBtStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_900));
            lblNtripBtStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red_200));

            //Instancia GPS
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            //Carga el LocationManager si está soportado
            try {
                gpsProvider = LocationManager.GPS_PROVIDER;
            } catch (Exception e){
                new MaterialDialog.Builder(getContext())
                        .title("ERROR")
                        .content("El GPS de su dispositvo es incompatible con esta pestaña.\nNo podrá utilizar esta herramienta.")
                        .positiveText("Entendido")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                sfm.beginTransaction().replace(R.id.relativelayout_for_fragments, new MainFragment()).commit();
                            }
                        })
                        .show();
            }

                //Permisos en tiempo de ejecución
                if (Build.VERSION.SDK_INT >= 23 &&
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                //Iniciamos las actualizaciones de GPS
                locationManager.requestLocationUpdates(gpsProvider, 5000, 5, locationListener);

                //Configurar el GPS
                locationManager.addGpsStatusListener(statusListener);

                // The NMEA listener is what fills gga, which Conectar needs before it starts the
                // service.
                locationManager.addNmeaListener(nmeaListener);



            //Arrays con los dispositivos BT emparejados según disponibilidad (adaptados)
                emparejadosBtArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
                emparejadosBtErrorArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_dropdown_item_1line_error);
                // The spinner starts with the normal adapter so that cargarPreferencias can put
                // the last saved device into it.
                spnBtDispositivos.setAdapter(emparejadosBtArrayAdapter);

            //Registrando receiver para cambio de modo de Scan de dispositivos BT
                getActivity().registerReceiver(CambioModoScanReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));

                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    new MaterialDialog.Builder(getContext())
                            .title("ERROR")
                            .content("El Bluetooth de su dispositvo es incompatible con esta pestaña.\nNo podrá utilizar esta herramienta.")
                            .positiveText("Entendido")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    sfm.beginTransaction().replace(R.id.relativelayout_for_fragments, new MainFragment()).commit();
                                }
                            })
                            .show();
                    // Without an adapter nothing below can work; the dialog leads to the map.
                    return;
                }

            //Estado Bluetooth
                CheckBluetoothLocationEnabled();

            //Avisos
                btnBtAdvice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the system only when Bluetooth is off; the user's answer comes back
                        // to onActivityResult with REQUEST_ENABLE_BT.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }
                    }
                });
                btnGpsAdvice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the explanation dialog that leads to the system location settings.
                        GPSSettingsRequest();
                    }
                });



            //Obtener Dispositivos emparejados y controlar botones
            btnBuscarDispositivos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills the spinner from the adapter's bonded devices; there is no discovery
                    // scan.
                    buscarDispositivosBtEmparejados();
                }
            });
            btnNtripCaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the caster for its mountpoint list using the host and port fields.
                    listarMountpoints();
                }
            });
            btnConectar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Comprobación ubicación encontrada y otros datos
                    if((longitud == 0.0 && latitud == 0.0) || gga == null || gga.length() < 40) {
                        Snackbar.make(v, "Aún no se ha encontrado ubicación. ¿Está en un lugar visible?", Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    //Leer y configurar NTRIP
                    user = txtNtripUser.getText().toString();
                    passwd = txtNtripPassw.getText().toString();
                    mountp = txtNtripMountp.getText().toString();
                    // Only the host is trimmed here; the port is trimmed when it is parsed, and
                    // the user, password and mountpoint are used as typed.
                    ip = txtNtripIp.getText().toString().trim();
                    port = txtNtripPort.getText().toString();

                    //Comprobación campos vacios
                    if (user.length() == 0 || passwd.length() == 0){
                        snackBarWrongNtripConfig("Introduzca las credenciales de usuario");
                        return;
                    } else if (mountp.length() == 0 || ip.length() == 0 || port.length() == 0){
                        //Snackbar y salir
                        snackBarWrongNtripConfig("Revise la configuración del cáster NTRIP");
                        return;
                    }

                    //Configuración servicio NTRIP
                    try {
                        String userPass = user + ":" + passwd;
                        // Base64.DEFAULT ends its output with a newline; trim removes it so the
                        // Authorization line ends at the request's own \r\n.
                        String encoded = Base64.encodeToString(userPass.getBytes(), Base64.DEFAULT).trim();
                        puerto = Integer.parseInt(port.trim());
                        // For mountpoint "MP1" the request starts "GET /MP1 HTTP/1.0\r\n", then
                        // User-Agent, Authorization: Basic and Connection: close lines, and the
                        // empty line that ends the headers.
                        query = "GET /" + mountp + " HTTP/1.0\r\nUser-Agent: REP NTRIP-BT APP\r\nAuthorization: Basic " + encoded + "\r\nConnection: close\r\n\r\n";

                    } catch (Exception e){
                        snackBarWrongNtripConfig("Fallo con la configuración NTRIP: Revísela");
                        return;
                    }

                    //Otros datos
                    String device_name="", device_address="";

                    //Datos dispositivo BT
                    try{
                        // An empty spinner returns null here, and the resulting exception is
                        // caught below. So are an item containing "NULL" and an item without a
                        // newline, which fails at index [1]. All three end in the same snackbar.
                        // "GNSS\n00:11:22:33:44:55" gives name "GNSS" and that address.
                        String dev_details = spnBtDispositivos.getSelectedItem().toString();
                        if(dev_details.indexOf("NULL") > -1){
                            throw new RuntimeException("No ha elegido dispositivo Bluetooth");
                        }
                        device_name = dev_details.split("\n")[0];
                        device_address = dev_details.split("\n")[1];

                    } catch (Exception e){
                        snackBarWrongNtripConfig("Seleccione un dispositivo Bluetooth válido");
                        return;
                    }

                    //Mensaje de carga al usuario
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("Por favor, espere mientras se intenta conectar al dispositivo Bluetooth elegido:\n" + device_name + " (" + device_address + ")");
                    StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                    // 80 is the length of the fixed text up to and including "elegido:", so the
                    // colour and the bold start at the newline and cover the device name and the
                    // bracketed address.
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor ("#03a9f4")), 80, spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    spannableStringBuilder.setSpan(boldStyle, 80, spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // autoDismiss(false) with an indeterminate progress bar keeps the dialog open
                    // until the receiver dismisses it on a Bluetooth action.
                    mdConnectWait = new MaterialDialog.Builder(getActivity())
                            .title("Conectando...")
                            .iconRes(R.drawable.ic_bluetooth_searching_black_24dp)
                            .content(spannableStringBuilder)
                            .autoDismiss(false)
                            .progress(true, 0)
                            .show();

                    //EMPEZAR SERVICIO
                    ntripBtIntentService = new NtripBtIntentService();
                    // All connection values go to the service in this one call; from here on, the
                    // screen changes only through the broadcasts handled by
                    // MyNtripBtBroadcastReceiver.
                    NtripBtIntentService.initService(getActivity(), ip, puerto, query, gga, device_name, device_address);

                    // Posted right after the start request, before any success broadcast;
                    // finServicio cancels it again on failure or on stop.
                    sendNotification();

                }
            });

            btnDesconectar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen is reset first, whether or not the service is still alive;
                    // stopService is sent only if the service shows up as running.
                    Toasty.custom(getActivity(), "Desconectando el servicio NTRIP to BT", R.drawable.ic_flash_on_white_24px, ContextCompat.getColor(getContext(), R.color.light_blue_500), Toast.LENGTH_LONG, true, true).show();
                    finServicio();
                    Boolean servRun = isMyServiceRunning();
                    if(servRun){
                        NtripBtIntentService.stopService(getActivity());
                    }
                }
            });

            btnAgendaNtrip.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // autoDismiss(true) closes it on its own action buttons, but the custom-view
                    // buttons below dismiss it explicitly after opening their own dialogs.
                    dialogAgendaManager = new MaterialDialog.Builder(getActivity())
                            .title("ADMINISTRAR AGENDA")
                            .titleColorRes(R.color.blanco)
                            .titleGravity(GravityEnum.CENTER)
                            .backgroundColorRes(R.color.transparent)
                            .customView(R.layout.dialog_agenda_manager, false)
                            .autoDismiss(true)
                            .show();

                    //Action Buttons
                    View dialogView = dialogAgendaManager.getCustomView();
                    FancyButton btnNewConfigNtrip = (FancyButton) dialogView.findViewById(R.id.btnNewConfigNtrip);
                    FancyButton btnSelectConfigNtrip = (FancyButton) dialogView.findViewById(R.id.btnSelectConfigNtrip);
                    FancyButton btnDeleteConfigNtrip = (FancyButton) dialogView.findViewById(R.id.btnDeleteConfigNtrip);


                    btnNewConfigNtrip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is shown, the agenda dialog is closed, and only then is
                            // the positive action attached.
                            DialogAddConfigNtrip dialogAddConfigNtrip = new DialogAddConfigNtrip(getActivity());
                            dialogAddConfigNtrip.showDialog();
                            dialogAgendaManager.dismiss();
                            dialogAddConfigNtrip.setPositiveAction();
                        }
                    });

                    btnSelectConfigNtrip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selected_config[0] = "";
                            DialogSelectConfigNtrip dialogSelectConfigNtrip = new DialogSelectConfigNtrip(getActivity());
                            dialogSelectConfigNtrip.setItemsCallbackAction(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    // Every saved entry whose name equals the picked text fills
                                    // the five fields; the loop does not stop, so with duplicate
                                    // names the last entry wins.
                                    selected_config[0] = text.toString();
                                    TinyDB tinyDB = new TinyDB(getActivity());
                                    ArrayList<ConfigNtrip> listConfigNtrip = new ArrayList<>();
                                    // Replaces the empty list created on the line above with the
                                    // stored "agenda" list.
                                    listConfigNtrip = tinyDB.getListConfigNtrip("agenda");

                                    for(ConfigNtrip i : listConfigNtrip){
                                        if(selected_config[0].equals(i.getName())){
                                            txtNtripIp.setText(i.getIp());
                                            txtNtripPort.setText(i.getPort());
                                            txtNtripMountp.setText(i.getMountpoint());
                                            txtNtripUser.setText(i.getUser());
                                            txtNtripPassw.setText(i.getPassword());
                                        }
                                    }

                                }
                            });
                            dialogSelectConfigNtrip.showDialog();
                            dialogAgendaManager.dismiss();
                        }
                    });

                    btnDeleteConfigNtrip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selected_config[0] = "";
                            DialogSelectConfigNtrip dialogSelectConfigNtrip = new DialogSelectConfigNtrip(getActivity());
                            dialogSelectConfigNtrip.setItemsCallbackAction(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    selected_config[0] = text.toString();

                                    DialogSureDelete dialogSureDelete = new DialogSureDelete(getActivity());

                                    // The confirmation text is a plain heading, a newline, and
                                    // then the profile name in teal and bold.
                                    SpannableStringBuilder builder1 = new SpannableStringBuilder("Eliminar el siguiente perfil:");
                                    StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                                    ForegroundColorSpan foreC1;
                                    foreC1 = new ForegroundColorSpan (Color.parseColor ( "#1caf9a" ) ) ;
                                    SpannableStringBuilder builder2 = new SpannableStringBuilder(selected_config[0]);
                                    builder2.setSpan( foreC1 , 0 , builder2.length() , Spannable.SPAN_INCLUSIVE_INCLUSIVE ) ;
                                    builder2.setSpan( boldStyle , 0 , builder2.length() , Spannable.SPAN_INCLUSIVE_INCLUSIVE ) ;

                                    dialogSureDelete.setContentAction(new SpannableStringBuilder().append(builder1).append("\n").append(builder2));

                                    dialogSureDelete.setPositiveAction(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Toasty.custom(getActivity(), "Eliminando perfil...", R.drawable.ic_error_outline_white_24dp, ContextCompat.getColor(getActivity(), R.color.red_500), Toast.LENGTH_SHORT, true, true).show();
                                            TinyDB tinyDB = new TinyDB(getActivity());
                                            ArrayList<ConfigNtrip> listConfigNtrip = new ArrayList<>();
                                            listConfigNtrip = tinyDB.getListConfigNtrip("agenda");
                                            // toDelete starting at 0 can't tell "first entry" from
                                            // "no match", so justOne records whether a match was
                                            // found. Only the first entry with the picked name is
                                            // removed.
                                            int toDelete = 0;
                                            boolean justOne = false;
                                            for(int i = 0;i < listConfigNtrip.size();i++){
                                                if(selected_config[0].equals(listConfigNtrip.get(i).getName())){
                                                    toDelete = i;
                                                    justOne = true;
                                                    break;
                                                }
                                            }
                                            if(justOne == true)
                                                listConfigNtrip.remove(toDelete);

                                            // The list is written back even when nothing was
                                            // removed.
                                            tinyDB.putListConfigNtrip("agenda", listConfigNtrip);
                                        }
                                    });

                                    dialogSureDelete.showDialog();
                                }
                            });
                            dialogSelectConfigNtrip.showDialog();
                            dialogAgendaManager.dismiss();

                        }
                    });

                }
            });

            //Cargar Preferencias
            cargarPreferencias();

        }
    }

    private void sendNotification() {
        // setOngoing(true) keeps the notification from being swiped away; it stays until
        // cancelNotification removes it by NOTIFICATION_ID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
        builder.setSmallIcon(R.drawable.ic_icono_visor_24dp)
                .setContentTitle("Servicio Ntrip a Bluetooth ejecutándose")
                .setTicker("Iniciando servicio Ntrip a Bluetooth")
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);

        Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the existing notification instead of adding a
        // second one.
        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    public void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager)  getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling an id that has no posted notification has no effect, so finServicio can call
        // this in every end path.
        notificationManager.cancel(NOTIFICATION_ID);
    }


    //Estado de localización y Bluetooth
    private void CheckBluetoothLocationEnabled(){
        // A device without Bluetooth counts as Bluetooth off; the GPS listeners still call this.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            btOn = true;
            linearBtAviso.setVisibility(View.GONE);
        } else {
            btOn = false;
            linearBtAviso.setVisibility(View.VISIBLE);
        }

        // Checks whether the provider is switched on, not whether there is a fix. While it is on,
        // the label shows amber "searching" until the 0.0/0.0 marker is replaced, then green
        // "found"; while it is off, the label is red.
        if(!locationManager.isProviderEnabled(gpsProvider)){
            gpsOn = false;
            linearGpsAviso.setVisibility(View.VISIBLE);
            lblGpsStatus.setText("Desactivada");
            lblGpsStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_900));
            lblGpsStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red_200));
        }
        else{
            gpsOn = true;
            linearGpsAviso.setVisibility(View.GONE);
            if(longitud == 0.0 && latitud == 0.0) {
                lblGpsStatus.setText("Buscando posición...");
                lblGpsStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.amber_900));
                lblGpsStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.amber_200));
            } else{
                lblGpsStatus.setText("¡Encontrado!");
                lblGpsStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_900));
                lblGpsStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_200));
            }
        }

        // With both on, the groups are enabled only when the service is not running, so the locked
        // state set by onResume or the receiver stays. With either one off, all three groups are
        // greyed at 0.8 alpha even while the service runs.
        if(gpsOn & btOn) {
            if(!isMyServiceRunning()){
                enableDisableView(linearBtConfig, true, 1);
                enableDisableView(linearNtripConfig, true,1);
                enableDisableView(linearActionButtons, true, 1);
            }
        }
        else{
            enableDisableView(linearBtConfig,false,0.8f);
            enableDisableView(linearNtripConfig,false,0.8f);
            enableDisableView(linearActionButtons, false,  0.8f);
        }

    }

    private void buscarDispositivosBtEmparejados() {
        // Clearing also drops the device restored by cargarPreferencias; the spinner is re-enabled
        // because an earlier search with no devices disabled it.
        emparejadosBtArrayAdapter.clear();
        spnBtDispositivos.setEnabled(true);
        spnBtDispositivos.setAlpha(1f);

        // If there are paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // The normal adapter is put back because the no-devices branch installs a separate
            // one-item adapter.
            spnBtDispositivos.setAdapter(emparejadosBtArrayAdapter);
            // Add the name and address of paired device to the array adapter
            for (BluetoothDevice device : pairedDevices) {
                // Same "name\naddress" format that the Conectar handler splits.
                emparejadosBtArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                emparejadosBtArrayAdapter.notifyDataSetChanged();
            }
        } else{
            // A single error-styled item, with the spinner disabled and at half alpha, so nothing
            // can be selected and Conectar rejects the attempt.
            String[] errorEmparejados = {"No se encuentran \ndispostivos emparejados"};
            ArrayAdapter<String> errorEmparejadosBTArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_dropdown_item_1line_error, errorEmparejados);
            spnBtDispositivos.setAdapter(errorEmparejadosBTArrayAdapter);
            spnBtDispositivos.setEnabled(false);
            spnBtDispositivos.setAlpha(0.5f);
        }
    }

    public void GPSSettingsRequest() {

        // Only opens the system location settings; the screen updates afterwards through
        // onProviderEnabled calling CheckBluetoothLocationEnabled.
        new MaterialDialog.Builder(getContext())
                .title("Advertencia")
                .content("Esta aplicación necesita tener activada la localización GPS.\nSin ella no se podrá utilizar el cliente Ntrip Bluetooth.")
                .positiveText("Entendido, activar en Ajustes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .negativeText("Cancelar")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both results lead to the same recheck, which reads the adapter's actual state; if the
        // request was refused, the Bluetooth warning simply stays.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == getActivity().RESULT_OK) {
                CheckBluetoothLocationEnabled();
            } else {
                CheckBluetoothLocationEnabled();
            }
        }
    }

    /**
     * The coordinates are also the fix marker read elsewhere. The labels use five decimals in the
     * default locale, e.g. 40.4167754 shows as "40.41678".
     */
    private void handleNewLocation(Location location) {
        latitud = location.getLatitude();
        longitud = location.getLongitude();

        lblGpsStatus.setText("¡Encontrado!");
        lblGpsStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_900));
        lblGpsStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_200));

        lblLongitude.setText(String.format("%.5f", longitud));
        lblLatitude.setText(String.format("%.5f", latitud));

    }

    /*******************************************************************************************
    INICIO PARTE GPS
    *******************************************************************************************/

    // Listeners de GPS, Bluetooth y gestión de estado
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each delivered location updates the fields and labels; there is no accuracy filter.
            handleNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only the GPS provider's switch matters; changes to other providers are ignored.
            if (provider.equals(gpsProvider))
            {
                CheckBluetoothLocationEnabled();
            }

        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider.equals(gpsProvider))
            {
                CheckBluetoothLocationEnabled();
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    };

    private final GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {

            // getGpsStatus needs fine location, so without it the event is dropped silently, even
            // when only coarse location is granted.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // Passing null lets the manager allocate a new GpsStatus for each event.
            GpsStatus gpsStatus = locationManager.getGpsStatus(null);

            GetGPSStatus(event, gpsStatus);

        }
    };

    /**
     * Every sentence goes to GetNMEAInfo, which keeps only GGA.
     */
    private final GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            GetNMEAInfo(nmea);

        }
    };

    private void GetGPSStatus(int event, GpsStatus gpsStatus) {

        if(gpsStatus == null)
        {
            // A null status only produces a toast; the labels keep their previous values.
            Toast.makeText(getContext(), "GetGPSStatus null", Toast.LENGTH_SHORT).show();
        }
        else
        {

            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

                // The list is rebuilt from scratch on each satellite event, so it reflects the
                // latest report only. The loop also ends once count passes maxSatellites.
                int maxSatellites = gpsStatus.getMaxSatellites();
                Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                numSatelliteList.clear();
                int count = 0; int used=0; String prnsUsados =""; String prns = "";

                while (iters.hasNext() && count <= maxSatellites) {

                    GpsSatellite gpsSatellite=iters.next();
                    // used and prnsUsados count only satellites in the current fix, while prns
                    // lists every satellite iterated.
                    if (gpsSatellite.usedInFix()) {
                        used++;
                        prnsUsados += "PRN" + gpsSatellite.getPrn()+"  ";}

                    prns += "PRN" + gpsSatellite.getPrn()+"  ";
                    count++;
                    numSatelliteList.add(gpsSatellite);

                }

                mSatelliteNum = numSatelliteList.size();
                // With 3 satellites (PRN 5, 12, 20), 2 of them used, the text reads "Número de
                // satélites visibles: 3", then "PRN5  PRN12  PRN20  ", then "Usados para fijar
                // posición: 2 (PRN5  PRN12  )".
                txtNumSatelites.setText("Número de satélites visibles: " + String.valueOf(mSatelliteNum)+"\n" +prns+"\n" + "Usados para fijar posición: "+String.valueOf(used)+" (" + prnsUsados+")");
            } else if(event == GpsStatus.GPS_EVENT_STARTED){

                Toasty.custom(getActivity(), "Localización GPS iniciada", R.drawable.ic_gps_fixed_white_24px, ContextCompat.getColor(getContext(), R.color.light_blue_500), Toast.LENGTH_SHORT, true, true).show();
                // The engine starting or stopping can change the provider state, so the panels and
                // enabled state are recomputed.
                CheckBluetoothLocationEnabled();

            } else if(event == GpsStatus.GPS_EVENT_STOPPED){

                Toasty.custom(getActivity(), "Localización GPS detenida", R.drawable.ic_gps_fixed_white_24px, ContextCompat.getColor(getContext(), R.color.amber_500), Toast.LENGTH_SHORT, true, true).show();
                CheckBluetoothLocationEnabled();

            }

        }

    }

    private void GetNMEAInfo(String nmeaCmd) {

        // Only sentences containing "$GPGGA" are kept; others, including GGA sentences with a
        // different talker prefix such as "$GNGGA", leave gga unchanged. The raw sentence, with
        // its line ending, is what goes to the service.
        if(nmeaCmd.contains("$GPGGA")){
            gga = nmeaCmd;
            txtMsgGga.setText("Mensaje GGA: " + gga.trim());
        }

    }

    /*******************************************************************************************
     TERMINA PARTE GPS
     *******************************************************************************************/

    private final BroadcastReceiver CambioModoScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All three listed modes lead to the same recheck, which reads the adapter directly;
            // the mode value itself is not stored, and other values such as ERROR are ignored.
            if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int modo = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);

                switch (modo) {
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                        CheckBluetoothLocationEnabled();
                        break;
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                        CheckBluetoothLocationEnabled();
                        break;
                    case BluetoothAdapter.SCAN_MODE_NONE:
                        CheckBluetoothLocationEnabled();
                        break;
                }
            }
        }
    };

    /**
     * Applies the state to the view and every descendant. Alpha multiplies down the tree, so 0.8
     * set on a group and on its children appears as 0.8 × 0.8 = 0.64 on the children.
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

    public void listarMountpoints(){
        //Obtener listado de mountpoints
        String ipNtrip = txtNtripIp.getText().toString().trim();
        String portNtrip = txtNtripPort.getText().toString().trim();

        if(ipNtrip.length() > 0 && portNtrip.length() > 0) {
            // Host and port joined as "host:port", e.g. "myhost" and "2101" give "myhost:2101";
            // the task also gets the fragment's root view.
            String url = ipNtrip + ":" + portNtrip;
            //Lanzar una tarea asincrona que busque los mountpoints
            View vista = getView();
            new AsyncTaskListaMountsPoints(getActivity(), vista).execute(url);
        } else{
            //Error
            new MaterialDialog.Builder(getActivity())
                    .title("ERROR")
                    .content("Por favor, rellene los campos IP/DNS y Puerto")
                    .positiveText("Entendido")
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null when onActivityCreated went offline; then only the receivers below are registered.
        if (locationManager != null) {
            if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Missing permissions return here, before either receiver is registered, so
                // mNtripBtBrcvr stays null for onPause.
                return;
            }
            locationManager.requestLocationUpdates(gpsProvider, 5000, 5, locationListener);
            locationManager.addGpsStatusListener(statusListener);
            locationManager.addNmeaListener(nmeaListener);
        }

        // Paired with the unregister in onPause.
        getActivity().registerReceiver(CambioModoScanReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));

        //Registrar Receiver
        IntentFilter Filters = new IntentFilter();
        Filters.addAction(ACTION_BT_CONNECTED);
        Filters.addAction(ACTION_BT_ERROR_CONN);
        Filters.addAction(ACTION_BT_NOT_AVAILABLE);
        Filters.addAction(ACTION_NTRIP_CONNECTED);
        Filters.addAction(ACTION_NTRIP_ERROR);
        Filters.addAction(ACTION_UPDATE_SIZE);
        Filters.addAction(ACTION_END);

        // A fresh receiver on each resume; broadcasts sent while the fragment was paused are not
        // received.
        mNtripBtBrcvr = new MyNtripBtBroadcastReceiver();
        getActivity().registerReceiver(mNtripBtBrcvr, Filters);

        Boolean servRun = isMyServiceRunning();

        // Since broadcasts during the pause were missed, the running-state screen is rebuilt from
        // whether the service is alive. The NTRIP label is set to "Emitiendo" directly, without
        // waiting for ACTION_NTRIP_CONNECTED.
        if(servRun){
            enableDisableView(linearNtripConfig,false, 0.8f);
            enableDisableView(linearBtConfig,false, 0.8f);

            btnConectar.setVisibility(View.GONE);
            btnDesconectar.setVisibility(View.VISIBLE);

            linearServicioAviso.setVisibility(View.VISIBLE);
            ntripProgressBar.setVisibility(View.VISIBLE);

            lblNtripBtStatus.setText("Emitiendo");
            lblNtripBtStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_900));
            lblNtripBtStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_200));

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers a new receiver each time and rebuilds the running state, so this
        // one goes; left registered, it would outlive the fragment and get the service's actions.
        // The scan-mode receiver is registered again in onResume along with it; left registered,
        // it would outlive the screen. Without location permission onResume registered neither.
        if (mNtripBtBrcvr != null) {
            getActivity().unregisterReceiver(mNtripBtBrcvr);
            mNtripBtBrcvr = null;
            getActivity().unregisterReceiver(CambioModoScanReceiver);
        }
        // Offline, onActivityCreated looked up no views, so there is nothing to save.
        if (txtNtripIp == null) return;

        // Saved under the same key cargarPreferencias reads, including the password as typed.
        TinyDB tinyDB = new TinyDB(getActivity());
        ConfigNtrip lastConfig = new ConfigNtrip("last_NTRIP_config_ntripbt", txtNtripIp.getText().toString(),txtNtripPort.getText().toString(), txtNtripMountp.getText().toString(),txtNtripUser.getText().toString(),txtNtripPassw.getText().toString());
        tinyDB.putObjectConfigNtrip("last_NTRIP_config_ntripbt",lastConfig);

        // The spinner is empty when no device was saved or listed yet; the saved one then stays.
        if (spnBtDispositivos.getSelectedItem() != null)
            tinyDB.putString("last_BT_config", spnBtDispositivos.getSelectedItem().toString());

        // Without permissions the listeners were never added in onResume, so there is nothing to
        // remove.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if( locationManager != null)
        {
            // Removes the listeners onResume and onActivityCreated registered, so no location
            // callbacks touch the views while the fragment is paused.
            locationManager.removeUpdates(locationListener);
            locationManager.removeNmeaListener(nmeaListener);
            locationManager.removeGpsStatusListener(statusListener);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The service and the notification are torn down only when the activity itself is
        // finishing; when only this fragment is destroyed or replaced, the service keeps running
        // and the notification stays. The scan-mode receiver went in onPause.
        if (getActivity().isFinishing()) {
            Boolean servRun = isMyServiceRunning();
            if(servRun){
                NtripBtIntentService.stopService(getActivity());
            }
            cancelNotification();
        }
    }


    //Comprobar que un servicio está ejecutándose
    private boolean isMyServiceRunning() {
        // Matches the service by its fully qualified class name; renaming or moving
        // NtripBtIntentService means changing this string too.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.taltelio.visor_gnss.NtripBtIntentService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //Snackbar de error al inicial el servicio
    public void snackBarWrongNtripConfig(String message){
        // Attached to the activity's content view so it can be shown from any handler; the
        // "Entendido" action only closes the bar.
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("Entendido", new View.OnClickListener(){
                    @Override
                    public void onClick(View v){

                    }
                })
                .show();
    }

    //Tarea a realizar al acabar el servicio
    public void finServicio(){

        // Re-enables only the two configuration groups; the action buttons were never disabled on
        // connect, so Conectar works again straight away.
        enableDisableView(linearNtripConfig, true, 1);
        enableDisableView(linearBtConfig, true, 1);

        btnConectar.setVisibility(View.VISIBLE);
        btnDesconectar.setVisibility(View.GONE);

        linearServicioAviso.setVisibility(View.GONE);
        ntripProgressBar.setVisibility(View.GONE);

        lblNtripBtStatus.setText("No emitiendo");
        lblNtripBtStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_900));
        lblNtripBtStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red_200));

        // Every end path (manual stop, Bluetooth failure, NTRIP error, service end) comes through
        // here, so the ongoing notification is removed in each case.
        cancelNotification();

    }

    //Carga el último dispotivo Bluetooth y los últimos datos de NTRIP de uso
    public void cargarPreferencias(){
        //Cargar últimos datos de configuración
        TinyDB tinyDB = new TinyDB(getActivity());
        String lastBtDevice = tinyDB.getString("last_BT_config");
        // A non-empty saved string becomes the spinner's only item, so Conectar can use the last
        // device without a new search; buscarDispositivosBtEmparejados clears it again.
        if (!lastBtDevice.isEmpty()){
            //Actualizar el spinner con el último dispositivo usado
            emparejadosBtArrayAdapter.add(lastBtDevice);
            emparejadosBtArrayAdapter.notifyDataSetChanged();
        }

        // Null means nothing was saved yet, and the fields keep their layout defaults.
        ConfigNtrip lastConfigNtrip = tinyDB.getObjectConfigNtrip("last_NTRIP_config_ntripbt");
        //Cargar últimos datos de configuración
        if(lastConfigNtrip != null){

            txtNtripIp.setText(lastConfigNtrip.getIp());
            txtNtripPort.setText(lastConfigNtrip.getPort());
            txtNtripUser.setText(lastConfigNtrip.getUser());
            txtNtripPassw.setText(lastConfigNtrip.getPassword());
            txtNtripMountp.setText(lastConfigNtrip.getMountpoint());

        }
    }

    //Broadcast Receiver para actualizar textview
    public class MyNtripBtBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each branch compares the action with one of the seven strings from onResume's
            // filter; any other action does nothing.
            if (intent.getAction().equals(ACTION_BT_CONNECTED)) {

                // The dialog opened by Conectar is closed only if it is still showing.
                if(mdConnectWait.isShowing()) {
                    mdConnectWait.dismiss();
                }
                Toasty.custom(context, "Conectado con éxito al dispositivo Bluetooth", R.drawable.ic_bluetooth_searching_white_24px, ContextCompat.getColor(context, R.color.green_500), Toast.LENGTH_LONG, true, true).show();
                // The configuration is locked while the service runs; linearActionButtons stays
                // enabled so Desconectar can be pressed.
                enableDisableView(linearNtripConfig,false, 0.8f);
                enableDisableView(linearBtConfig,false, 0.8f);

                btnConectar.setVisibility(View.GONE);
                btnDesconectar.setVisibility(View.VISIBLE);

                linearServicioAviso.setVisibility(View.VISIBLE);
                ntripProgressBar.setVisibility(View.VISIBLE);

            } else if(intent.getAction().equals(ACTION_BT_ERROR_CONN)){

                if(mdConnectWait.isShowing()) {
                    mdConnectWait.dismiss();
                }
                Toasty.custom(context, "Error al conectar con dispositvo Bluetooth", R.drawable.ic_bluetooth_searching_white_24px, ContextCompat.getColor(context, R.color.red_500), Toast.LENGTH_LONG, true, true).show();
                // A failed Bluetooth connection takes the same reset path as a manual stop.
                finServicio();

            } else if(intent.getAction().equals(ACTION_BT_NOT_AVAILABLE)){

                if(mdConnectWait.isShowing()) {
                    mdConnectWait.dismiss();
                }
                Toasty.custom(context, "Error al conectar. ¿Está el dispositivo disponible?", R.drawable.ic_bluetooth_searching_white_24px, ContextCompat.getColor(context, R.color.red_500), Toast.LENGTH_LONG, true, true).show();
                finServicio();

            } else if(intent.getAction().equals(ACTION_NTRIP_CONNECTED)){

                // Only the status label changes here; the button swap already happened on
                // ACTION_BT_CONNECTED.
                lblNtripBtStatus.setText("Emitiendo");
                lblNtripBtStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_900));
                lblNtripBtStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_200));

            } else if(intent.getAction().equals(ACTION_NTRIP_ERROR)){
                Toasty.custom(getActivity(), "Error en la conexion NTRIP. Revise la configuración", R.drawable.ic_flash_on_white_24px, ContextCompat.getColor(context, R.color.amber_500), Toast.LENGTH_LONG, true, true).show();
                // An NTRIP error resets the screen through finServicio, which also cancels the
                // notification.
                finServicio();

            } else if(intent.getAction().equals(ACTION_UPDATE_SIZE)){
                // The extra is shown unchanged, so its formatting is decided by whoever sends the
                // broadcast.
                lblSizeCounter.setText(intent.getStringExtra(EXTRA_SIZE));
            } else if(intent.getAction().equals(ACTION_END)){

                Toasty.custom(getActivity(), "El servicio NTRIP to BT se ha detenido", R.drawable.ic_flash_on_white_24px, ContextCompat.getColor(context, R.color.amber_500), Toast.LENGTH_LONG, true, true).show();

                finServicio();

                // After the reset, the recheck greys everything out again if Bluetooth or GPS went
                // off while the service ran.
                CheckBluetoothLocationEnabled();

            }

        }

    }


}
