/*
 * Shows the list of casters fetched from the remote API in a ListView. When the activity is
 * created, it first checks connectivity. If offline, it swaps the container for
 * NoInternetFragment. Otherwise it shows a blocking wait dialog, builds a Retrofit client on
 * ROOT_URL and requests the casters asynchronously. On success the result is wrapped in a list
 * adapter and the dialog closes. On failure only the dialog closes and the list stays empty.
 * onCreateView must have inflated the layout before onActivityCreated looks up lv_casteres.
 */
package com.taltelio.visor_gnss.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.ConnectivityReceiver;
import com.taltelio.visor_gnss.ListCasteresAdapter;
import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.VisorAPIService;
import com.taltelio.visor_gnss.models.Caster;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CasteresFragment extends Fragment {

    /**
     * The system property "visor.api" overrides the base URL; without it the default here is used.
     */
    public static final String ROOT_URL = System.getProperty("visor.api", "https://viewer.example/visorgnss2/api");
    private MaterialDialog mdWait;
    private List<Caster> result_api;
    ListCasteresAdapter adpt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unspecified orientation lets this screen rotate, while the map and offline screens lock
        // to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean conectado = ConnectivityReceiver.isConnected();
        FragmentManager sfm = getActivity().getSupportFragmentManager();

        if (!conectado) {
            sfm.beginTransaction().replace(R.id.relativelayout_for_fragments, new NoInternetFragment()).commit();
        } else {
            // Declared final so the anonymous Retrofit callback can reach it.
            final ListView lv = (ListView)getView().findViewById(R.id.lv_casteres);

            // With autoDismiss off and an indeterminate progress, the spinner stays up until one
            // of the callbacks dismisses it.
            mdWait = new MaterialDialog.Builder(getActivity())
                    .title("Conectando...")
                    .iconRes(R.drawable.ic_color_ftp)
                    .content("Por favor, espere mientras se carga la información de los cásteres.")
                    .autoDismiss(false)
                    .progress(true, 0)
                    .show();

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(ROOT_URL)
                    .build();

            VisorAPIService restService = adapter.create(VisorAPIService.class);

            restService.getCasteres(new Callback<List<Caster>>() {
                @Override
                public void success(final List<Caster> casteres, Response response) {

                    result_api = casteres;

                    // Any throwable raised while building or attaching the adapter is printed and
                    // not rethrown. The dismiss call sits inside this block.
                    try {
                        adpt = new ListCasteresAdapter(result_api,getActivity());
                        lv.setAdapter(adpt);
                        adpt.notifyDataSetChanged();
                        mdWait.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the ListView gets no adapter, so it shows nothing.
                    mdWait.dismiss();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_casteres, container, false);
    }
}
