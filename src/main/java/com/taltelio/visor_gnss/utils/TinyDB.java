package com.taltelio.visor_gnss.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltelio.visor_gnss.models.ConfigNtrip;

import java.util.ArrayList;

/**
 * ALMACÉN DE PREFERENCIAS (SHAREDPREFERENCES); LOS OBJETOS SE GUARDAN COMO JSON.
 */

public class TinyDB {

    private SharedPreferences preferences;
    private Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public ConfigNtrip getObjectConfigNtrip(String key) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, ConfigNtrip.class);
    }

    public void putObjectConfigNtrip(String key, ConfigNtrip config) {
        putString(key, gson.toJson(config));
    }

    public ArrayList<ConfigNtrip> getListConfigNtrip(String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, new TypeToken<ArrayList<ConfigNtrip>>(){}.getType());
    }

    public void putListConfigNtrip(String key, ArrayList<ConfigNtrip> list) {
        putString(key, gson.toJson(list));
    }
}
