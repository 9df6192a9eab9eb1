/*
 * Stand-in for an NTRIP caster (NTRIP 1): a small TCP server on 127.0.0.1 with the source table
 * of stubs/data/sourcetable.txt and the users of stubs/data/users.txt. GET / or an unknown
 * mountpoint gets the source table; a known one with good Basic credentials gets ICY 200 OK and,
 * after the client's GGA line, an RTCM 3 message 1005 (the station's position from its STR line)
 * five times a second until the client closes; bad credentials get 401. See the README.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/**
 * start binds a port the system picks on loopback and returns that port, then a daemon thread
 * accepts clients and serves each one on its own thread, so several clients can stream at once.
 */
public class NtripCasterStandIn {
    private final File dataDir;
    private ServerSocket server;

    public NtripCasterStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String mountpoint = "";
            String authorization = "";
            String line = readLine(in);
            if (line.startsWith("GET /")) {
                mountpoint = line.substring(5).split(" ")[0];
            }
            while (!(line = readLine(in)).isEmpty()) {
                if (line.toLowerCase().startsWith("authorization: basic ")) {
                    authorization = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
                }
            }
            List<String> table = Files.readAllLines(new File(dataDir, "sourcetable.txt").toPath(), StandardCharsets.UTF_8);
            String[] station = null;
            for (String entry : table) {
                if (entry.startsWith("STR;" + mountpoint + ";") && !mountpoint.isEmpty()) {
                    station = entry.split(";");
                }
            }
            if (station == null) {
                StringBuilder body = new StringBuilder();
                for (String entry : table) {
                    body.append(entry).append("\r\n");
                }
                body.append("ENDSOURCETABLE\r\n");
                out.write(("SOURCETABLE 200 OK\r\nServer: NTRIP caster de pruebas\r\nContent-Type: text/plain\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (!Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8).contains(authorization)) {
                out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try {
                // Unlike a live caster, this ignores what the GGA line says: the loop only waits
                // for the first non-empty line, and the 10 s read timeout ends the wait.
                while (readLine(in).isEmpty()) {
                    // the GGA line may follow stray line ends of the request
                }
            } catch (SocketTimeoutException e) {
                // no GGA: corrections go out all the same
            }
            // Every frame is the same 1005 message, so the client gets a fixed station position
            // and never any observation corrections.
            byte[] frame = rtcm1005(Double.parseDouble(station[9]), Double.parseDouble(station[10]));
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** RTCM 3 message 1005: reference station ARP in ECEF (WGS84, height 0), framed with CRC-24Q. */
    static byte[] rtcm1005(double latitude, double longitude) {
        double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f);
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        long x = Math.round(n * Math.cos(lat) * Math.cos(lon) * 10000);
        long y = Math.round(n * Math.cos(lat) * Math.sin(lon) * 10000);
        long z = Math.round(n * (1 - e2) * Math.sin(lat) * 10000);
        byte[] frame = new byte[3 + 19 + 3];
        frame[0] = (byte) 0xD3;
        frame[2] = 19;
        long[][] fields = {{12, 1005}, {12, 0}, {6, 0}, {4, 0x8}, {38, x}, {2, 0}, {38, y}, {2, 0}, {38, z}};
        int bit = 24;
        for (long[] field : fields) {
            for (int i = (int) field[0] - 1; i >= 0; i--, bit++) {
                if (((field[1] >> i) & 1) != 0) {
                    frame[bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        int crc = 0;
        for (int i = 0; i < 22; i++) {
            crc ^= (frame[i] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        frame[22] = (byte) (crc >> 16);
        frame[23] = (byte) (crc >> 8);
        frame[24] = (byte) crc;
        return frame;
    }
}
