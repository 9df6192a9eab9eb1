package com.taltelio.visor_gnss.models;

/**
 * CLASE QUE DEFINE EL OBJETO COMUNIDAD DEL SCHEMA DE LA APLICACIÓN VIEWERGNSS.
 */

public class Comunidad {

    /**
     * Pairs a network identifier with a community name. Nothing is validated, so comunidad may be
     * null or empty as supplied.
     */
    private int redID;
    private String comunidad;

    /**
     * MÉTODO CONSTRUCTOR QUE SE ENCARGA DE INICIALIZAR LOS MEMBROS DE LA CLASE.
     *
     *
     */

    public Comunidad(int redID, String comunidad) {

        this.redID = redID;
        this.comunidad = comunidad;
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

    public String getComunidad() {
        return comunidad;
    }

    public void setComunidad(String comunidad) {
        this.comunidad = comunidad;
    }
}
