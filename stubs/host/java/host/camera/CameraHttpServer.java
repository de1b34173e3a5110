/*
 * Stand-in for the camera's HTTP server (tests and the start only): the camera serves its media
 * over Wi-Fi Direct on http://<group owner>:8080/. This one listens on loopback 127.0.0.1:8080 (the
 * group owner address CameraWifiDirect hands out) with the JDK's com.sun.net.httpserver and answers
 * from a folder of media files it holds, named as the camera names them
 * (REC_yyyyMMdd_HHmmss.mp4, IMG_yyyyMMdd_HHmmss.jpg):
 *   POST media/list/{all|video|photo}/{desc|asc} {accessToken, skip, take}
 *        -> {"result":{"items":[{"id", "title"}]}}, by type, newest first for desc, paged
 *   GET  media/thumbnail/{id}          -> the photo's bytes (no thumbnail for a video: 404)
 *   POST media/download/{id}           {accessToken} -> the file's bytes with Content-Length
 *   POST media/download/gpx/{name}     {accessToken} -> the video's .gpx track if the folder has one
 *   POST media/delete {accessToken, fileIds:[id]} -> deletes those files
 *   POST fota/upload?accessToken=  multipart part "file" -> keeps the firmware file and hands it to the
 *        firmware listener (the camera's BLE side applies it on the firmware-update command)
 * A wrong access token is refused with 401, an unknown id with 404. Ids are given to files as the
 * server first sees them and stay with the file.
 */
package host.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class CameraHttpServer {
    public static final int PORT = 8080;

    private final File mFolder;
    private final Predicate<String> mTokenCheck;
    private final Map<String, Long> mIds = new HashMap<>();
    private long mNextId = 1;
    private HttpServer mServer;
    private volatile FirmwareListener mFirmwareListener;

    /** The camera received a firmware file over fota/upload. */
    public interface FirmwareListener {
        void uploaded(File firmware) throws IOException;
    }

    public void setFirmwareListener(FirmwareListener listener) {
        mFirmwareListener = listener;
    }

    /**
     * @param tokenCheck true for an access token the camera issued over BLE (pairing); requests
     *                   carrying any other token are refused
     */
    public CameraHttpServer(File folder, Predicate<String> tokenCheck) {
        mFolder = folder;
        mTokenCheck = tokenCheck;
    }

    public File getFolder() {
        return mFolder;
    }

    /** Waits up to 10 s for the port while another run on this machine still holds it. */
    public synchronized void start() throws IOException {
        for (int attempt = 1; mServer == null; attempt++) {
            try {
                mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (attempt == 100) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        mServer.createContext("/media/", this::handle);
        mServer.createContext("/fota/upload", this::handleFirmwareUpload);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/media/".length()).split("/");
            String method = exchange.getRequestMethod();

            if ("GET".equals(method) && path.length == 2 && "thumbnail".equals(path[0])) {
                File file = fileOf(path[1]);
                if (file == null || isVideo(file.getName())) {
                    sendJson(exchange, 404, error("no thumbnail"));
                } else {
                    sendFile(exchange, file);
                }
                return;
            }
            if (!"POST".equals(method)) {
                sendJson(exchange, 405, error("method"));
                return;
            }

            JSONObject body = readBody(exchange);
            String token = body.optString("accessToken", null);
            if (token == null || !mTokenCheck.test(token)) {
                sendJson(exchange, 401, error("invalid access token"));
                return;
            }

            if (path.length == 3 && "list".equals(path[0])) {
                sendJson(exchange, 200, list(path[1], path[2], body.optInt("skip", 0), body.optInt("take", Integer.MAX_VALUE)));
            } else if (path.length == 2 && "download".equals(path[0])) {
                File file = fileOf(path[1]);
                if (file == null) sendJson(exchange, 404, error("no such file"));
                else sendFile(exchange, file);
            } else if (path.length == 3 && "download".equals(path[0]) && "gpx".equals(path[1])) {
                File gpx = new File(mFolder, path[2].replaceAll("\\.mp4$", "") + ".gpx");
                if (!gpx.isFile()) sendJson(exchange, 404, error("no such track"));
                else sendFile(exchange, gpx);
            } else if (path.length == 1 && "delete".equals(path[0])) {
                sendJson(exchange, 200, delete(body.optJSONArray("fileIds")));
            } else {
                sendJson(exchange, 404, error("unknown"));
            }
        } catch (JSONException e) {
            sendJson(exchange, 400, error("bad request"));
        } finally {
            exchange.close();
        }
    }

    private void handleFirmwareUpload(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getQuery();
            if (query == null || !query.startsWith("accessToken=") || !mTokenCheck.test(query.substring("accessToken=".length()))) {
                sendJson(exchange, 401, error("invalid access token"));
                return;
            }
            // multipart/form-data; boundary=B: the one part's bytes lie between its blank line and "\r\n--B"
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            String body = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"file\"")) + 4;
            int end = body.indexOf("\r\n--" + boundary, start);
            File firmware = new File(mFolder.getParentFile(), "fota-update.zip");
            Files.write(firmware.toPath(), body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
            if (mFirmwareListener != null) {
                mFirmwareListener.uploaded(firmware);
            }
            sendJson(exchange, 200, new JSONObject().put("success", true));
        } catch (JSONException e) {
            sendJson(exchange, 400, error("bad request"));
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject list(String type, String sort, int skip, int take) throws JSONException {
        List<File> files = mediaFiles();
        List<File> selected = new ArrayList<>();
        for (File file : files) {
            boolean video = isVideo(file.getName());
            if ("all".equals(type) || ("video".equals(type) && video) || ("photo".equals(type) && !video)) {
                selected.add(file);
            }
        }
        // REC_/IMG_ then yyyyMMdd_HHmmss: the time part orders them
        Comparator<File> byTime = Comparator.comparing(f -> f.getName().substring(4));
        selected.sort("asc".equals(sort) ? byTime : byTime.reversed());

        JSONArray items = new JSONArray();
        for (int i = Math.max(skip, 0); i < selected.size() && items.length() < take; i++) {
            File file = selected.get(i);
            items.put(new JSONObject().put("id", idOf(file)).put("title", file.getName()));
        }
        return new JSONObject().put("success", true)
                .put("result", new JSONObject().put("total", selected.size()).put("items", items));
    }

    private synchronized JSONObject delete(JSONArray fileIds) throws JSONException {
        JSONArray deleted = new JSONArray();
        if (fileIds != null) {
            for (int i = 0; i < fileIds.length(); i++) {
                File file = fileOf(fileIds.getString(i));
                if (file != null && file.delete()) {
                    deleted.put(fileIds.getLong(i));
                }
            }
        }
        return new JSONObject().put("success", true).put("result", new JSONObject().put("fileIds", deleted));
    }

    private List<File> mediaFiles() {
        List<File> files = new ArrayList<>();
        File[] all = mFolder.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && file.getName().matches("(REC|IMG)_[0-9]{8}_[0-9]{6}\\.(mp4|jpg)")) {
                    files.add(file);
                    idOf(file);
                }
            }
        }
        return files;
    }

    private synchronized long idOf(File file) {
        Long id = mIds.get(file.getName());
        if (id == null) {
            id = mNextId++;
            mIds.put(file.getName(), id);
        }
        return id;
    }

    private synchronized File fileOf(String id) {
        mediaFiles();
        for (Map.Entry<String, Long> entry : mIds.entrySet()) {
            if (String.valueOf(entry.getValue()).equals(id)) {
                File file = new File(mFolder, entry.getKey());
                return file.isFile() ? file : null;
            }
        }
        return null;
    }

    private static boolean isVideo(String name) {
        return name.endsWith(".mp4");
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        String text = out.toString(StandardCharsets.UTF_8.name()).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", isVideo(file.getName()) ? "video/mp4" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
