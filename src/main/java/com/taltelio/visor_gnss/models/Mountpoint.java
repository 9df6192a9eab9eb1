package com.taltelio.visor_gnss.models;

/**
 * CLASE QUE DEFINE UN MOUNTPOINT DE LA TABLA DE FUENTES (SOURCETABLE) DE UN CÁSTER NTRIP.
 */

public class Mountpoint {

    private String name;

    public Mountpoint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
