package com.taltelio.visor_gnss.models;

import java.io.Serializable;

/**
 * CLASE QUE DEFINE EL OBJETO CASTER DEL SCHEMA DE LA APLICACIÓN VIEWERGNSS.
 */

public class Caster implements Serializable{

    /**
     * Only this model implements Serializable, so adding, removing or retyping these fields
     * changes its serialized form. The constructor and setters store values unchecked, so any
     * field may be null.
     */
    private int redID;
    private String nombreRed;
    private String caster;
    private String comunidad;
    private String web;

    /**
     * MÉTODO CONSTRUCTOR QUE INICIALIZA LOS MEMBROS DE LA CLASE.
     *
     *
     */

    public Caster(int redID,
                  String nombreRed,
                  String caster,
                  String comunidad,
                  String web){

        // Parameters are redID, nombreRed, caster, comunidad, web in that order. Four adjacent
        // String parameters mean a positional mix-up at a call site still compiles.
        this.redID = redID;
        this.nombreRed = nombreRed;
        this.caster = caster;
        this.comunidad = comunidad;
        this.web = web;
    }


    /**
     * SETTERS Y GETTERS DE LOS MEMBROS DE LA CLASE.
     *
     *
     */

    public int getRedID() {
        return redID;
    }

    public void setRedID(int redID) {
        this.redID = redID;
    }

    public String getNombreRed() {
        return nombreRed;
    }

    public void setNombreRed(String nombreRed) {
        this.nombreRed = nombreRed;
    }

    public String getCaster() {
        return caster;
    }

    public void setCaster(String caster) {
        this.caster = caster;
    }

    public String getComunidad() {
        return comunidad;
    }

    public void setComunidad(String comunidad) {
        this.comunidad = comunidad;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }
}
