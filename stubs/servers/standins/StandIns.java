/*
 * Starts the two stand-in servers once (web service and NTRIP caster) and points the app's
 * address settings at the web service. Used by the tests and the start command; see the README.
 */
package standins;

import java.io.File;
import java.io.IOException;

public final class StandIns {
    public static WebServiceStandIn web;
    public static NtripCasterStandIn caster;
    public static int casterPort;

    private static String root;

    /** Each Robolectric sandbox has its own servers: the settings point at this one's. */
    public static synchronized void start() throws IOException {
        if (web == null) {
            File data = new File(System.getProperty("visor.stubs", "stubs"), "data");
            web = new WebServiceStandIn(data);
            root = "http://127.0.0.1:" + web.start();
            caster = new NtripCasterStandIn(data);
            casterPort = caster.start();
        }
        System.setProperty("visor.api", root + "/visorgnss2/api");
        System.setProperty("visor.ntrip.api", root + "/api");
        System.setProperty("visor.img", root + "/files/img/");
    }
}
