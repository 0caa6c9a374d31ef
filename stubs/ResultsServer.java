/*
 * Stand-in for the results server www.mobilebench.example, which cannot be had here: a small
 * working replacement on the JDK's HTTP server, bound to loopback. The emulator reaches it through
 * the JVM settings http.proxyHost and http.proxyPort. The sign-in is a plain stand-in: any
 * non-empty login and password are let in.
 *
 * Usage: java ResultsServer <port> <folder to store uploads in>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ResultsServer {

    private final HttpServer server;
    private final File folder;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private int uploads = 0;

    public ResultsServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hello.jsp", this::hello);
        server.createContext("/jbuploadhd.jsp", this::upload);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ResultsServer server = new ResultsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Results server on 127.0.0.1:" + server.getPort() + ", uploads in "
                           + args[1]);
    }

    /** Signs in: a new session for a non-empty login and password. */
    private void hello(HttpExchange exchange) throws IOException {
        String login = exchange.getRequestHeaders().getFirst("x.jb.theater");
        String password = exchange.getRequestHeaders().getFirst("x.jb.cinema");
        String platform = exchange.getRequestHeaders().getFirst("x.jb.microedition.platform");
        String missing = "";
        if (login == null || login.isEmpty()) {
            missing = "login";
        }
        if (password == null || password.isEmpty()) {
            missing += missing.isEmpty() ? "password" : " and password";
        }
        if (!missing.isEmpty()) {
            reply(exchange, 403, "Login refused: " + missing + " missing.\n");
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        reply(exchange, 200, "Hello " + login + ", logged in from " + platform + ".\n");
    }

    /** Takes an upload from a signed-in session and stores its records. */
    private void upload(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.startsWith("JSESSIONID=")
            || !sessions.contains(cookie.substring("JSESSIONID=".length()))) {
            reply(exchange, 403, "Upload refused: not logged in.\n");
            return;
        }
        String answer;
        try {
            byte[] body = new byte[Integer.parseInt(exchange.getRequestHeaders().getFirst("x.jb.length"))];
            new DataInputStream(exchange.getRequestBody()).readFully(body);
            answer = store(new DataInputStream(new ByteArrayInputStream(inflate(body))));
        } catch (IOException | DataFormatException | RuntimeException e) {
            reply(exchange, 400, "Bad upload: " + e + "\n");
            return;
        }
        reply(exchange, 200, answer);
    }

    private static byte[] inflate(byte[] body) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("incomplete stream");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes the four records: parameters, device properties, payload name, screenshot. */
    private synchronized String store(DataInputStream in) throws IOException {
        byte[] parameters = record(in);
        byte[] properties = record(in);
        record(in);
        Map<String, String> params = lines(parameters);
        Map<String, String> device = lines(properties);

        BufferedImage screenshot = null;
        int pixels = in.readInt();
        if (pixels > 0) {
            int width = Integer.parseInt(params.get("midp_fullcanvas_width"));
            int height = Integer.parseInt(params.get("midp_fullcanvas_height"));
            if (width * height != pixels) {
                throw new IOException("screenshot of " + pixels + " pixels is not " + width + "x"
                                      + height);
            }
            screenshot = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < pixels; i++) {
                screenshot.setRGB(i % width, i / width, in.readInt());
            }
        }

        File dir;
        do {
            dir = new File(folder, "upload-" + (++uploads));
        } while (dir.exists());
        dir.mkdirs();
        write(new File(dir, "parameters.txt"), parameters);
        write(new File(dir, "properties.txt"), properties);
        if (screenshot != null) {
            ImageIO.write(screenshot, "png", new File(dir, "screenshot.png"));
        }
        return "Received " + params.size() + " parameters, " + device.size()
            + " device properties, " + pixels + " screenshot pixels.\n";
    }

    /** Reads "key=value" lines. */
    private static Map<String, String> lines(byte[] text) {
        Map<String, String> map = new HashMap<String, String>();
        for (String line : new String(text).split("\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                map.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        return map;
    }

    private static byte[] record(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() != -1) {
                // drain what the client sent
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
