/*
 * Lets the user pick a network or community and a date, then loads the server page for that pair
 * into a WebView through a POST request. As with the other screens, an offline device gets
 * NoInternetFragment instead. Otherwise the spinner is filled from getRedes, with a prompt at
 * index 0. Choosing a real entry sets num_red, and any change to txtFecha's text sets
 * fecha_seleccionada. Both events call updateDisplay, which posts only once both values are set.
 * The WebView stays invisible until that first post, and a progress bar tracks each page load.
 */
package com.taltelio.visor_gnss.fragments;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltelio.visor_gnss.ConnectivityReceiver;
import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.VisorAPIService;
import com.taltelio.visor_gnss.models.Comunidad;
import com.taltelio.visor_gnss.utils.DatepickerDialogFragment;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.http.util.EncodingUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CortesFragment extends Fragment {

    private FancyButton mPickDate;
    private TextView txtFecha;
    /**
     * The system property "visor.api" overrides this base URL.
     */
    public static final String ROOT_URL = System.getProperty("visor.api", "https://viewer.example/visorgnss2/api");
    private String TAG = "APP1 CortesFragment";
    private Spinner spnComunidad;
    /**
     * Spinner labels: index 0 is the prompt, and index i+1 holds the name of result_api entry i.
     */
    private  String[] comunidades;
    /**
     * 0 means no network chosen yet; updateDisplay treats 0 as unset.
     */
    private int num_red = 0;
    private List<Comunidad> result_api;
    private FragmentManager sfm;
    /**
     * Set to null once dismissed, so dismissProgressDialog is harmless to call again.
     */
    private ProgressDialog pd2 = null;
    /**
     * Set on any change to txtFecha's text and never cleared.
     */
    private boolean fecha_seleccionada = false;
    private WebView web;
    private ProgressBar pb;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        boolean conectado = ConnectivityReceiver.isConnected();
        sfm = getActivity().getSupportFragmentManager();

        if (!conectado) {
            sfm.beginTransaction().replace(R.id.relativelayout_for_fragments, new NoInternetFragment()).commit();
        } else {

            spnComunidad = (Spinner) getView().findViewById(R.id.CmbComunidad);

            pb = (ProgressBar)getView().findViewById(R.id.web_view_progress_bar);
            // The bar is hidden until a page starts loading.
            pb.setVisibility(View.GONE);
            web = (WebView)getView().findViewById(R.id.webView1);

            web.getSettings().setDomStorageEnabled(true);

            mPickDate = (FancyButton) getView().findViewById(R.id.btnCortes);
            txtFecha = (TextView) getView().findViewById(R.id.txtFecha);

            mPickDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing here reads the picker's result directly. This fragment reacts only
                    // to txtFecha's text changing, which is watched below.
                    DialogFragment datePickerFragment = new DatepickerDialogFragment();
                    datePickerFragment.show(getFragmentManager(),"DatePicker");
                }
            });

            web.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Example: at progress 30 with the bar hidden, the bar appears and shows 30.
                    // At 100 the value is set, then the bar hides again.
                    if (progress < 100 && pb.getVisibility() == View.GONE) {
                        pb.setVisibility(View.VISIBLE);
                    }
                    pb.setProgress(progress);

                    if (progress == 100) {
                        pb.setVisibility(View.GONE);
                    }
                }
            });

            // INVISIBLE keeps the WebView's layout space, unlike GONE.
            web.setVisibility(View.INVISIBLE);
            web.getSettings().setJavaScriptEnabled(true);

            txtFecha.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit to the text counts as a chosen date, including one that empties it.
                    fecha_seleccionada = true;
                    updateDisplay();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            pd2 = new ProgressDialog(getContext());
            pd2.setTitle("Cargando listado de redes...");
            pd2.setMessage("Espere por favor.");

            // Non-cancelable, so the screen can't be used until the network list arrives or fails.
            pd2.setCancelable(false);

            pd2.show();

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(ROOT_URL)
                    .build();

            VisorAPIService restService = adapter.create(VisorAPIService.class);

            restService.getRedes(new Callback<List<Comunidad>>() {
                @Override
                public void success(final List<Comunidad> comunidades, Response response) {

                    // The dialog is dismissed before the activity check, so it never outlives a
                    // screen the user has already left.
                    dismissProgressDialog();
                    // The user may have left this screen before the answer came.
                    if (getActivity() == null) return;

                    result_api = comunidades;

                    // One extra slot holds the prompt. Example: 3 communities give an array of
                    // length 4, with names at indexes 1 to 3.
                    CortesFragment.this.comunidades = new String[result_api.size() + 1];
                    CortesFragment.this.comunidades[0] = "Escoja una red/comunidad";

                    for(int i = 0; i< result_api.size(); i++)
                        CortesFragment.this.comunidades[i+1] = result_api.get(i).getComunidad();

                    ArrayAdapter<String> comunidad_adapter = new ArrayAdapter<>(getActivity(),R.layout.simple_dropdown_item_1line_comunidades, CortesFragment.this.comunidades);

                    spnComunidad.setAdapter(comunidad_adapter);

                    spnComunidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            int j = spnComunidad.getSelectedItemPosition();
                            // Index 0 is the prompt. The spinner also reports it when first laid
                            // out, and it is ignored so no load starts before a real choice.
                            if (j != 0) {
                                // j - 1 maps the spinner position back to result_api, which has no
                                // prompt entry.
                                num_red = result_api.get(j - 1).getRedID();
                                updateDisplay();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the spinner gets no adapter, so no network can be chosen.
                    dismissProgressDialog();
                }
            });

        }

    }

    /**
     * Any exception from dismiss is swallowed, such as one raised when the dialog's window is
     * gone. The finally block always clears pd2, so later calls do nothing.
     */
    public void dismissProgressDialog(){

        try {
            if (pd2 != null && pd2.isShowing()) {
                pd2.dismiss();
            }

        } catch (Exception e) {

        } finally {
            pd2 = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cortes, container, false);
    }


    /**
     * Runs on every network or date change, but posts only when both are set. Each qualifying
     * change reloads the page.
     */
    private void updateDisplay() {

        if ((num_red != 0) && (fecha_seleccionada)) {
            String url = "https://www.viewer.example/visorgnss2/cortes-mobile.php";

            // Example: num_red 7 gives "num_red=7&fecha=" followed by the raw date text, with no
            // URL encoding.
            String postData = "num_red=" + String.valueOf(num_red) + "&" + "fecha=" + txtFecha.getText();

            //Ensure WebView is made visible:
            web.setVisibility(View.VISIBLE);

            // postUrl sends these UTF-8 bytes as the request body.
            web.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
        }
    }
}
