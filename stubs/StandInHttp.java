// Stand-in for the game server (no part of the project): the HTTP side of GameServer and the client's parameter encodings.

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A minimal HTTP/1.1 listener: one GET per connection, answered with status 200,
 * Content-Type audio/midi and the handler's bytes, then the connection is closed.
 *
 * It reads the request line itself rather than using com.sun.net.httpserver: the client does not
 * escape its URLs (r=62 carries "&server=1线 负载0%&p=..." with a raw space), and the JDK server
 * ends such a request target at its first space, which loses p.
 */
final class StandInHttp {

    interface Handler {
        byte[] answer(String host, Map<String, String> query) throws IOException;
    }

    private final ServerSocket socket;
    private final List<String> log;
    private final Handler handler;

    private StandInHttp(ServerSocket socket, List<String> log, Handler handler) {
        this.socket = socket;
        this.log = log;
        this.handler = handler;
    }

    /** Listens on the loopback address; every request target received is added to log. */
    static StandInHttp listen(int port, List<String> log, Handler handler) throws IOException {
        final StandInHttp http = new StandInHttp(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), log, handler);
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                http.acceptLoop();
            }
        }, "GameServer:" + http.port());
        acceptor.start();
        return http;
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket connection = socket.accept();
                Thread worker = new Thread(new Runnable() {
                    public void run() {
                        serve(connection);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // the socket was closed by close(), or one accept failed
            }
        }
    }

    /**
     * One request per connection. The request line is split at its first and last space, so the
     * target may hold spaces; it was written as UTF-8. The host the client meant is X-Online-Host
     * when present, else the host of the absolute target, else the Host header.
     */
    void serve(Socket connection) {
        try {
            connection.setSoTimeout(10000);
            InputStream in = connection.getInputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            if (requestLine == null || requestLine.indexOf(' ') < 0) {
                return;
            }
            String target = requestLine.substring(requestLine.indexOf(' ') + 1);
            if (target.lastIndexOf(" HTTP/") >= 0) {
                target = target.substring(0, target.lastIndexOf(" HTTP/"));
            }
            target = new String(target.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            log.add(target);
            String host = headers.get("x-online-host");
            int scheme = target.indexOf("://");
            if (host == null && scheme >= 0) {
                int slash = target.indexOf('/', scheme + 3);
                host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
            }
            if (host == null) {
                host = headers.get("host");
            }
            int question = target.indexOf('?');
            byte[] body;
            try {
                body = handler.answer(host, parseQuery(question < 0 ? null : target.substring(question + 1)));
            } catch (Exception e) {
                body = new byte[] {99};
            }
            OutputStream out = connection.getOutputStream();
            String head = "HTTP/1.1 200 OK\r\nContent-Type: audio/midi\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** A CRLF- or LF-terminated line read as ISO-8859-1, or null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r' && line.length() < 65536) {
                line.append((char) c);
            }
        }
        return c < 0 && line.length() == 0 ? null : line.toString();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (query == null) {
            return q;
        }
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            if (!q.containsKey(key)) {
                q.put(key, eq < 0 ? "" : part.substring(eq + 1));
            }
        }
        return q;
    }

    /** Text parameter: hex of writeUTF bytes (with the 2-byte length); else URL-decoded; else raw. */
    static String text(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes = hex(value);
        if (bytes != null && bytes.length >= 2 && ((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF) == bytes.length - 2) {
            try {
                return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
            } catch (IOException e) {
                // not modified UTF-8: fall through
            }
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    static byte[] hex(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }
}
