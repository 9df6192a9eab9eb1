package com.taltelio.visor_gnss.models;

/**
 * CLASE QUE DEFINE EL OBJETO CONFIGURACIÓN DEL SERVIDOR NTRIP CASTER.
 */

public class ConfigNtrip {

    /**
     * There are no setters, so changing a profile means replacing the whole object. name is the
     * key DialogAddConfigNtrip uses to find an existing profile to overwrite.
     */
    private String name;
    private String ip;
    /**
     * The port is kept as text exactly as typed. Nothing here checks that it is numeric or in
     * range.
     */
    private String port;
    private String mountpoint;
    private String user;
    private String password;

    /**
     * MÉTODO CONSTRUCTOR QUE SE ENCARGA DE INICIALIZAR LOS MEMBROS DE LA CLASE
     *
     *
     */

    public ConfigNtrip(String name,
                       String ip,
                       String port,
                       String mountpoint,
                       String user,
                       String password){

        this.name = name;
        this.ip = ip;
        this.port = port;
        this.mountpoint = mountpoint;
        this.user = user;
        this.password = password;
    }

    /**
     * GETTERS DE LOS MEMBROS DE LA CLASE.
     *
     *
     */

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
