/*
 * Stand-in glue (tests and the start): the camera's network side, following its BLE stand-in
 * (standin.camera.CameraStandIn). attach() listens to the camera: when it switches its Wi-Fi on or
 * off (BLE commands 17/18) its Wi-Fi Direct group (CameraWifiDirect) comes and goes; a photo it
 * takes or a recording it stops (BLE 12/11) is written to its media folder (a video as the size it
 * was recorded at, from the record settings, and its length); and it starts the
 * camera's HTTP server (CameraHttpServer, 127.0.0.1:8080) on that folder, accepting the access
 * tokens the camera issued over BLE; a firmware file it receives there waits for the firmware-update
 * command. The app needs the CameraWifiDirect shadows in the Robolectric config for the group to
 * be found.
 */
package host.camera;

import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import standin.camera.CameraStandIn;

public final class CameraNetwork {

    private CameraNetwork() {
    }

    /** Returns the started HTTP server; stop() it when done. */
    public static CameraHttpServer attach(CameraStandIn camera, File mediaFolder) throws IOException {
        CameraWifiDirect.reset();
        long[] recordingSince = new long[1];
        camera.setEventListener(new CameraStandIn.EventListener() {
            @Override
            public void wifiChanged(boolean enabled, String ssid) {
                if (enabled) CameraWifiDirect.cameraWifiOn(ssid);
                else CameraWifiDirect.cameraWifiOff();
            }

            @Override
            public void photoTaken(String fileName) {
                writeMedia(new File(mediaFolder, fileName), camera.mState.mRecordSettings, 0);
            }

            @Override
            public void recordingChanged(boolean recording, String fileName) {
                if (recording) recordingSince[0] = SystemClock.uptimeMillis();
                else if (fileName != null) {
                    writeMedia(new File(mediaFolder, fileName), camera.mState.mRecordSettings, SystemClock.uptimeMillis() - recordingSince[0]);
                }
            }
        });
        CameraHttpServer server = new CameraHttpServer(mediaFolder, token -> camera.mState.mTokens.containsValue(token));
        // an uploaded firmware is made ready for the firmware-update command (BLE 39)
        server.setFirmwareListener(file -> camera.mState.mUploadedFirmwareVersion = host.update.UpdateServer.versionOf(file));
        server.start();
        return server;
    }

    /**
     * A small JPEG for a photo. A video holds, in its plainest form, what the phone reads from one
     * (the phone's MediaStore stand-in indexes it): lines width=, height= (the record settings the
     * camera recorded at) and duration= (its length in ms).
     */
    public static File writeMedia(File file, JSONObject recordSettings, long lengthMs) {
        try {
            if (file.getName().endsWith(".jpg")) {
                BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, file.getName().hashCode() & 0xffffff);
                ImageIO.write(image, "jpg", file);
            } else {
                String video = "width=" + recordSettings.optInt("width") + "\nheight=" + recordSettings.optInt("height")
                        + "\nduration=" + lengthMs + "\n";
                Files.write(file.toPath(), video.getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
