/*
 * Stand-in for the update server the app's RestApiClient talks to (the fixed address in its code is
 * never called: the app is pointed here with -De1000.update_server=<getBaseUrl()>).
 * A small HTTP server on loopback (127.0.0.1) that answers, from its own state:
 *   POST /pb/version/get           -> {"success":true,"result":{"code":<app build code>,"version":<app build name>}}
 *                                     (the app build it publishes: this build's BuildConfig unless publishApp() says otherwise)
 *   POST /pb/firmware/version/get  -> {"success":true,"result":{"code":<n>,"version":"x.y.z"}} read from the
 *                                     firmware zip it holds (entry "version"; code = x*100 + y*10 + z, as the
 *                                     camera counts its firmware version)
 *   GET  /pb/firmware/<version>/update.zip -> the bytes of that firmware zip (any other path: 404)
 * Without a firmware file, the firmware version answer is {"success":false}.
 */
package host.update;

import com.quareza.e1000.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    /** The port of the first start is kept, so an app that built its client once reaches every later start. */
    private static int sPort;

    private final HttpServer mServer;
    private int mAppCode = BuildConfig.VERSION_CODE;
    private String mAppVersion = BuildConfig.VERSION_NAME;
    private File mFirmwareFile;

    private UpdateServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), sPort), 0);
        sPort = mServer.getAddress().getPort();
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static UpdateServer start() throws IOException {
        return new UpdateServer();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + sPort;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The app build the server offers as the latest. */
    public void publishApp(int code, String version) {
        mAppCode = code;
        mAppVersion = version;
    }

    /** The firmware file the server holds (a zip written by makeFirmwareZip, or null for none). */
    public void holdFirmware(File firmwareZip) {
        mFirmwareFile = firmwareZip;
    }

    /** Writes a firmware zip whose "version" entry names its version. */
    public static File makeFirmwareZip(File dir, String version) throws IOException {
        File file = new File(dir, "firmware-" + version + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("version"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("image.bin"));
            zip.write(new byte[64 * 1024]);
            zip.closeEntry();
        }
        return file;
    }

    /** The version written in a firmware zip ("x.y.z"). */
    public static String versionOf(File firmwareZip) throws IOException {
        try (ZipFile zip = new ZipFile(firmwareZip)) {
            ZipEntry entry = zip.getEntry("version");
            try (InputStream in = zip.getInputStream(entry)) {
                return new String(readAll(in), StandardCharsets.UTF_8).trim();
            }
        }
    }

    /** x.y.z -> x*100 + y*10 + z, the camera's firmware version number. */
    public static int codeOf(String version) {
        String[] parts = version.split("\\.");
        return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]) * 10 + Integer.parseInt(parts[2]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        readAll(exchange.getRequestBody());
        File firmware = mFirmwareFile;
        if (path.equals("/pb/version/get")) {
            sendJson(exchange, result(mAppCode, mAppVersion));
        } else if (path.equals("/pb/firmware/version/get")) {
            if (firmware != null) {
                String version = versionOf(firmware);
                sendJson(exchange, result(codeOf(version), version));
            } else {
                sendJson(exchange, "{\"success\":false}");
            }
        } else if (firmware != null && path.equals("/pb/firmware/" + versionOf(firmware) + "/update.zip")) {
            send(exchange, 200, "application/zip", Files.readAllBytes(firmware.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String result(int code, String version) {
        return "{\"success\":true,\"result\":{\"code\":" + code + ",\"version\":\"" + version + "\"}}";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server alone: UpdateServer [firmware version, e.g. 1.0.1] */
    public static void main(String[] args) throws IOException {
        UpdateServer server = start();
        if (args.length > 0) {
            server.holdFirmware(makeFirmwareZip(Files.createTempDirectory("update-server").toFile(), args[0]));
        }
        System.out.println("update server: " + server.getBaseUrl());
    }
}
