/*
 * Holds one station record of the viewer's schema as plain mutable state: the constructor copies
 * all fifteen values, and each field then has its own getter and setter, none of which checks or
 * converts its input. The constructor's parameter order differs from the order the fields are
 * declared in, so callers must follow the parameter list, not the field list.
 */
package com.taltelio.visor_gnss.models;

/**
 * CLASE QUE DEFINE EL OBJETO ESTACIÓN DEL SCHEMA DE LA APLICACIÓN VIEWERGNSS.
 */

public class Station{

    /**
     * Network key as an int; the same name appears in Caster and Comunidad, but nothing in this
     * class links those objects.
     */
    private int redID;
    private String identificador;
    private String comunidad;
    private String nombreRed;
    private String localizacion;
    private String propietario;
    private String tiempo;
    private String estado;
    /**
     * One int per satellite system (GPS, GLONASS, BeiDou and Galileo), stored exactly as passed
     * and with no range check.
     */
    private int gps;
    private int glonass;
    private int beidou;
    private int galileo;
    /**
     * Coordinates kept as doubles; the constructor takes longitude before latitude, so swapping
     * the two arguments would place the station elsewhere without raising any error.
     */
    private double longitud;
    private double latitud;
    private String icono;

    /**
     * MÉTODO CONSTRUCTOR QUE SE ENCARGA DE INICIALIZAR LOS MEMBROS DE LA CLASE.
     *
     *
     */

    public Station(int redID,
                   String nombreRed,
                   String comunidad,
                   String identificador,
                   String localizacion,
                   String icono,
                   String estado,
                   String propietario,
                   String tiempo,
                   int gps,
                   int glonass,
                   int beidou,
                   int galileo,
                   double longitud,
                   double latitud){

        // Parameters arrive with network name second, community third and icon sixth, right after
        // location; assignments are matched by name, so reordering these lines is harmless, but
        // reordering the parameters changes every call.
        this.redID = redID;
        this.identificador = identificador;
        this.comunidad = comunidad;
        this.nombreRed  = nombreRed;
        this.localizacion = localizacion;
        this.propietario = propietario;
        this.tiempo = tiempo;
        this.estado = estado;
        this.gps = gps;
        this.glonass = glonass;
        this.beidou = beidou;
        this.galileo = galileo;
        this.longitud = longitud;
        this.latitud = latitud;
        this.icono = icono;
    }

    /**
     * GETTERS Y SETTERS DE LOS MEMBROS DE LA CLASE.
     *
     *
     */

    public String getEstado() {
        return estado;
    }

    /**
     * Setters overwrite in place with no validation, so a null or empty state string is stored as
     * given.
     */
    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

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

    public String getLocalizacion() {
        return localizacion;
    }

    public void setLocalizacion(String localizacion) {
        this.localizacion = localizacion;
    }

    public String getPropietario() {
        return propietario;
    }

    public void setPropietario(String propietario) {
        this.propietario = propietario;
    }

    public String getTiempo() {
        return tiempo;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }

    /**
     * Getters return the stored primitive or reference directly; strings are immutable, so callers
     * cannot change a station through them.
     */
    public int getGps() {
        return gps;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }

    public int getGlonass() {
        return glonass;
    }

    public void setGlonass(int glonass) {
        this.glonass = glonass;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }

    public String getComunidad() {
        return comunidad;
    }

    public void setComunidad(String comunidad) {
        this.comunidad = comunidad;
    }

    public int getBeidou() {
        return beidou;
    }

    public void setBeidou(int beidou) {
        this.beidou = beidou;
    }

    public int getGalileo() {
        return galileo;
    }

    public void setGalileo(int galileo) {
        this.galileo = galileo;
    }
}
