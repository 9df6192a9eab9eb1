package com.taltelio.visor_gnss;

import com.taltelio.visor_gnss.models.Caster;
import com.taltelio.visor_gnss.models.Comunidad;
import com.taltelio.visor_gnss.models.Station;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * PETICIONES AL SERVICIO WEB DEL VISOR GNSS (RETROFIT).
 */

public interface VisorAPIService {

    @GET("/mapa")
    void getMapa(Callback<List<Station>> callback);

    @GET("/casteres")
    void getCasteres(Callback<List<Caster>> callback);

    @GET("/redes")
    void getRedes(Callback<List<Comunidad>> callback);

    @GET("/red/{redID}")
    void getRed(@Path("redID") int redID, Callback<List<Station>> callback);
}
