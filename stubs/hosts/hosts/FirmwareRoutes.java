// Stand-in for the cloud's firmware service, installed into CloudServer: CloudURL's
// CHECK_FIRMWARE_VERSION (/v3-1/common/checkFirmwareVersion, JSON pid / vid / version) answers with
// the newest firmware of the product (version, download URL on this server, verification code)
// when it is newer than the given version, with code 0 and no data when it is not ("Already the
// latest version"), and with code 1301 for a product without firmware; /firmware/<file> serves the
// firmware files. Firmware 1.1.0 is published for the KT products CloudServer seeds (the chips
// USBOtaUtil has an upgrade routine for); tests publish more or take a file off. Each file is
// built here in the image format ota.internal.FirmwareImage reads, and encrypted as USBOtaUtil
// decrypts it: AES/ECB/PKCS5Padding with the bytes of the firmware's verification code as the key.
//
// Image (little endian): @4 magic 0x40565053; @8 image size; @12 header word 0x4F414Dxx; @20 and @24
// offsets of the firmware name and of the version (zero-terminated); @28 section count; @32 + 16 * i
// section entries (name[4], address, length, 0). The low 24 bits of an address locate the section's
// data in the image; its high byte names the device's flash region: 0x00 the program, 0x01 the
// information block, whose zero-terminated version text the device runs after the upgrade (see
// OtaDevice).
package hosts;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class FirmwareRoutes {

    public static final int NO_FIRMWARE = 1301;

    static final int MAGIC = 0x40565053;
    static final int HEADER_WORD = 0x4F414D01;
    static final int REGION_PROGRAM = 0x00;
    static final int REGION_INFO = 0x01;

    private static final String FILES = "/firmware/";
    private static final int PROGRAM_SIZE = 16 * 1024;
    private static final Map<CloudServer, FirmwareRoutes> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** One published firmware. */
    public static final class Firmware {
        public int id;
        public int pid;
        public int vid;
        public String name;
        public String version;
        /** The verification code: the AES key of the file. */
        public String code;
        /** Path of the file below /api. */
        public String file;
        public String createTime;
    }

    private final CloudServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<Firmware> firmwares = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    private FirmwareRoutes(CloudServer server) {
        this.server = server;
    }

    public static void install(CloudServer s) {
        FirmwareRoutes routes = new FirmwareRoutes(s);
        INSTALLED.put(s, routes);
        s.route("/v3-1/common/checkFirmwareVersion", false, routes::check);
        s.routePrefix(FILES, false, routes::download);
        // The KT families, whose chips have an upgrade routine in USBOtaUtil.
        routes.publish(0x0C17, 0x2FE1, "KT H20", "1.1.0");
        routes.publish(0x0C19, 0x2FE1, "KT0231 Mic", "1.1.0");
        routes.publish(0x0C22, 0x2FE1, "KT0231", "1.1.0");
        routes.publish(0x0C23, 0x2FE1, "KT0231 Monitor", "1.1.0");
        routes.publish(0x0C30, 0x2FE1, "KT0230H", "1.1.0");
        routes.publish(0x0C99, 0x2FE1, "KT0210", "1.1.0");
    }

    /** The firmware service of a server. */
    public static FirmwareRoutes of(CloudServer s) {
        return INSTALLED.get(s);
    }

    /** Publishes a firmware for the product, with a new verification code and its file. */
    public synchronized Firmware publish(int pid, int vid, String name, String version) {
        Firmware f = new Firmware();
        f.id = nextId++;
        f.pid = pid;
        f.vid = vid;
        f.name = name;
        f.version = version;
        f.code = newCode();
        f.file = FILES + String.format("%04x-%04x-%s.bin", vid, pid, version);
        f.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        files.put(f.file, encrypt(buildImage(name, version), f.code));
        firmwares.add(f);
        return f;
    }

    /** The newest firmware of the product, or null. */
    public synchronized Firmware latest(int pid, int vid) {
        Firmware best = null;
        for (Firmware f : firmwares) {
            if (f.pid == pid && f.vid == vid && (best == null || compareVersions(f.version, best.version) >= 0)) {
                best = f;
            }
        }
        return best;
    }

    /** Takes the firmware's file off the server: its download then fails with 404. */
    public synchronized void removeFile(Firmware f) {
        files.remove(f.file);
    }

    private MockResponse check(CloudServer.Call call) {
        int pid = CloudServer.parseId(call.param("pid"));
        int vid = CloudServer.parseId(call.param("vid"));
        String version = call.param("version");
        Firmware f = latest(pid, vid);
        if (f == null) {
            return CloudServer.fail(call, NO_FIRMWARE, "该产品暂无固件", "No firmware for this product");
        }
        if (compareVersions(f.version, version) <= 0) {
            return CloudServer.ok(call, "已经是最新版本", "Already the latest version", null);
        }
        JsonObject data = new JsonObject();
        data.add("createBy", null);
        data.addProperty("createTime", f.createTime);
        data.add("updateBy", null);
        data.addProperty("updateTime", f.createTime);
        data.add("remark", null);
        data.addProperty("id", f.id);
        data.addProperty("name", f.name);
        data.addProperty("version", f.version);
        data.addProperty("priority", 0);
        data.addProperty("url", server.baseUrl() + f.file);
        data.addProperty("status", "0");
        data.addProperty("code", f.code);
        data.addProperty("pid", String.format("0x%04X", f.pid));
        data.addProperty("vid", String.format("0x%04X", f.vid));
        return CloudServer.ok(call, "发现新固件", "New firmware available", data);
    }

    private synchronized MockResponse download(CloudServer.Call call) {
        byte[] bytes = files.get(call.path);
        if (bytes == null) {
            return new MockResponse().setResponseCode(404).setBody("not found");
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(bytes));
    }

    /** The plain image: header, section table, name and version, program and information block. */
    static byte[] buildImage(String name, String version) {
        byte[] nameBytes = (name + "\0").getBytes(StandardCharsets.UTF_8);
        byte[] versionBytes = (version + "\0").getBytes(StandardCharsets.US_ASCII);
        int stringsAt = 0x100;
        int infoAt = 0x200;
        int programAt = 0x1000;
        byte[] program = new byte[PROGRAM_SIZE];
        new Random((name + version).hashCode()).nextBytes(program);

        ByteBuffer b = ByteBuffer.allocate(programAt + program.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(4, MAGIC);
        b.putInt(8, b.capacity());
        b.putInt(12, HEADER_WORD);
        b.putInt(20, stringsAt);
        b.putInt(24, stringsAt + nameBytes.length);
        b.putInt(28, 2);
        section(b, 0, "PROG", REGION_PROGRAM << 24 | programAt, program.length);
        section(b, 1, "INFO", REGION_INFO << 24 | infoAt, versionBytes.length);
        b.position(stringsAt);
        b.put(nameBytes).put(versionBytes);
        b.position(infoAt);
        b.put(versionBytes);
        b.position(programAt);
        b.put(program);
        return b.array();
    }

    private static void section(ByteBuffer b, int i, String name, int address, int length) {
        int at = 32 + 16 * i;
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        for (int k = 0; k < 4; k++) {
            b.put(at + k, n[k]);
        }
        b.putInt(at + 4, address);
        b.putInt(at + 8, length);
        b.putInt(at + 12, 0);
    }

    private static byte[] encrypt(byte[] plain, String code) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 16 letters and digits: an AES-128 key. */
    private String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Dotted versions, a leading v ignored, missing or non-numeric parts as 0; null as 0. */
    static int compareVersions(String a, String b) {
        String[] x = strip(a).split("\\.");
        String[] y = strip(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static String strip(String v) {
        v = v == null ? "" : v.trim();
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
