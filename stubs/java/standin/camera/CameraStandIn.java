/*
 * Stand-in for the 360-degree camera, a device that can't be had here. It serves, on one loopback
 * address, what the app talks to: the UDP discovery answer, the control WebSocket (/req), the
 * media WebSocket (/Vpaimedia) with a synthetic H.264/AAC preview stream, and HTTP for the files
 * it holds. Its answers come from the requests and its own state (files, battery, resolution,
 * audio, preview and recording). Tests and the README's start command start it; the app finds it
 * through the camera-address setting (Config.CAMERA_ADDRESS_PROPERTY).
 */
package standin.camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Locale;

public class CameraStandIn {
    public static final int DISCOVERY_PORT = 8721;
    public static final int CTRL_PORT = 8721;
    public static final int MEDIA_PORT = 8720;
    public static final int HTTP_PORT = 8080;
    /** the app's discovery receiver listens here, on every address */
    private static final int APP_DISCOVERY_PORT = 8721;
    private static final int ANSWER_DELAY_MS = 20;

    final InetAddress address;
    final File storage;
    final String deviceId;
    final String name;
    volatile int version = 1280;
    volatile int battery = 80;
    volatile int externalPower = 0;
    /** 0 ready, 1 streaming live, 2 stopped, as getLivestreamStatus answers */
    volatile int liveStatus = 2;
    volatile boolean cardFull;
    /** The Wi-Fi networks around the camera, their passwords, and which it knows and uses. */
    final Map<String, String[]> air = new LinkedHashMap<>();
    final Map<String, String> known = new LinkedHashMap<>();
    volatile String current;
    volatile int stationEnabled;
    volatile int scanInterval = 60;
    volatile String apPassword = "12345678";
    /** the vendor's checksum once the camera is authorized */
    volatile String devcheck = "";
    volatile String manufactory = "";

    final Firmware firmware = new Firmware(this);
    private final Set<String> mNames = new HashSet<>();
    private DatagramSocket mDiscovery;
    private ControlServer mControl;
    private MediaServer mMedia;
    private FileServer mFiles;
    private ControlPort mControlPort;

    public CameraStandIn(String address, File storage, String deviceId) throws IOException {
        this.address = InetAddress.getByName(address);
        this.storage = storage;
        this.deviceId = deviceId;
        this.name = "720VPAI-" + deviceId;
        new File(storage, "DCIM").mkdirs();
        addNetwork("HomeNet", "psk", 3, "homepass1");
        addNetwork("Cafe", "none", 1, "");
    }

    /** A network the camera can see: security none, wep, psk or eap; signal 0 to 3. */
    public void addNetwork(String ssid, String security, int signal, String password) {
        air.put(ssid, new String[] {security, String.valueOf(signal), password});
    }

    public String currentNetwork() {
        return current;
    }

    public String apPassword() {
        return apPassword;
    }

    public int scanInterval() {
        return scanInterval;
    }

    public synchronized void start() throws Exception {
        mFiles = new FileServer(this);
        mControl = new ControlServer(this, new InetSocketAddress(address, 0));
        mMedia = new MediaServer(this, new InetSocketAddress(address, MEDIA_PORT));
        mControl.setReuseAddr(true);
        mMedia.setReuseAddr(true);
        mControl.start();
        mMedia.start();
        mControl.mListening.await(5, java.util.concurrent.TimeUnit.SECONDS);
        mControlPort = new ControlPort(new InetSocketAddress(address, CTRL_PORT),
                new InetSocketAddress(address, mControl.getPort()), new InetSocketAddress(address, HTTP_PORT));
        mDiscovery = new DatagramSocket(null);
        mDiscovery.setReuseAddress(true);
        mDiscovery.bind(new InetSocketAddress(address, DISCOVERY_PORT));
        Thread t = new Thread(this::answerProbes, "camera-discovery");
        t.setDaemon(true);
        t.start();
    }

    /** Restarts as after a firmware update: the links drop, and it answers again a second later. */
    void restart() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(300);
                stop();
                Thread.sleep(1000);
                start();
            } catch (Exception e) {
                // it stays off
            }
        }, "camera-restart");
        t.setDaemon(true);
        t.start();
    }

    public int version() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The data size of each firmware frame it got. */
    public java.util.List<Integer> firmwareChunks() {
        return firmware.chunks;
    }

    public synchronized void stop() throws InterruptedException {
        if (mDiscovery != null) {
            mDiscovery.close();
            mDiscovery = null;
        }
        if (mControlPort != null) {
            mControlPort.stop();
            mControlPort = null;
        }
        if (mMedia != null) {
            mMedia.shutdown();
            mMedia = null;
        }
        if (mControl != null) {
            mControl.stop(1000);
            mControl = null;
        }
        if (mFiles != null) {
            mFiles.stop();
            mFiles = null;
        }
    }

    /** The battery that device info reports: percent, and 1 when on external power. */
    public void setBattery(int percent, int externalPower) {
        this.battery = percent;
        this.externalPower = externalPower;
    }

    public void setLiveStatus(int status) {
        this.liveStatus = status;
    }

    /** A full card refuses recordings. */
    public void setCardFull(boolean full) {
        this.cardFull = full;
    }

    /** Whether some app asked for the preview stream and gets it. */
    public boolean isPreviewing() {
        return mMedia != null && mMedia.hasViewers();
    }

    /** How many files the camera holds. */
    public int fileCount() {
        String[] names = dcim().list();
        return names == null ? 0 : names.length;
    }

    File dcim() {
        return new File(storage, "DCIM");
    }

    String fileUrl(String fileName) {
        return "http://" + address.getHostAddress() + ":" + HTTP_PORT + "/DCIM/" + fileName;
    }

    /**
     * A new file's name: prefix, the time, and a number when that name was given before (a file
     * the phone took and deleted keeps its name there).
     */
    synchronized File newFile(String prefix, String extension) {
        String stamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
        String name = prefix + stamp + extension;
        for (int i = 1; !mNames.add(name); i++) {
            name = prefix + stamp + "_" + i + extension;
        }
        return new File(dcim(), name);
    }

    private void answerProbes() {
        byte[] buf = new byte[1024];
        DatagramSocket socket = mDiscovery;
        while (socket != null && !socket.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                socket.receive(probe);
                JSONObject request = new JSONObject(new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8));
                if (!"VPAI_TOKEN".equals(request.optString("token"))) {
                    continue;
                }
                JSONObject answer = new JSONObject()
                        .put("token", "VPAI_TOKEN")
                        .put("deviceid", deviceId)
                        .put("name", name)
                        .put("version", String.valueOf(version))
                        .put("mediaport", MEDIA_PORT)
                        .put("ctrlport", CTRL_PORT);
                byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
                // a device across Wi-Fi answers some milliseconds later, not at once
                Thread.sleep(ANSWER_DELAY_MS);
                // to the asking socket, and to the app's discovery receiver
                socket.send(new DatagramPacket(data, data.length, probe.getAddress(), probe.getPort()));
                if (probe.getPort() != APP_DISCOVERY_PORT) {
                    socket.send(new DatagramPacket(data, data.length, probe.getAddress(), APP_DISCOVERY_PORT));
                }
            } catch (SocketException e) {
                return;
            } catch (IOException | JSONException | InterruptedException e) {
                // a probe that is not ours
            }
        }
    }

    /** Device info, as the control link's getdeviceinfo answers it. */
    JSONObject deviceInfo() throws JSONException {
        long used = 0;
        File[] files = dcim().listFiles();
        if (files != null) {
            for (File f : files) {
                used += f.length();
            }
        }
        return new JSONObject()
                .put("version", version)
                .put("product", "VPAI")
                .put("manufactory", "standin")
                .put("module", "V720")
                .put("sdsize", 32L * 1000 * 1000 * 1000)
                .put("sdused", used)
                .put("remainbattery", battery)
                .put("externalpower", externalPower)
                .put("devicestatus", 0)
                .put("deviceid", deviceId)
                .put("mac", "02:00:00:00:07:20")
                .put("stationenabled", stationEnabled)
                .put("devcheck", devcheck);
    }

    /** The files the camera holds, as the control link's filelist answers it. */
    JSONArray fileList() throws JSONException {
        JSONArray list = new JSONArray();
        File[] files = dcim().listFiles();
        if (files != null) {
            for (File f : files) {
                list.put(new JSONObject()
                        .put("filename", f.getName())
                        .put("size", f.length())
                        .put("time", f.lastModified())
                        .put("url", fileUrl(f.getName())));
            }
        }
        return list;
    }
}
