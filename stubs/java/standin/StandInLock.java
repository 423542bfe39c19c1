// Stand-in lock device: a Bluetooth LE door lock speaking the app's frame protocol. Its owner (the start,
// a test) sets its state and switches it on; the FastBle stand-in (com.clj.fastble.BleManager) then
// reaches it instead of a radio through the "radio side" members below. It answers the app's frames
// from its own state, with its own AES and checksums.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInLock {
    public static final String SERVICE = "9aef0001-3d33-11e8-b467-0ed5f89f718b";
    private static final String WRITE = "9aef0002-3d33-11e8-b467-0ed5f89f718b";
    private static final String NOTIFY = "9aef0003-3d33-11e8-b467-0ed5f89f718b";
    private static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String SOFTWARE_VERSION = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final int OK = 0, WRONG_PASSWORD = 0xE3, NO_CHECK = 0xE4, EXISTS = 0xE6, OTHER = 0xE9;
    // The firmware's tables for second-generation temporary passwords.
    private static final int[] RANDOM3 = {202, 277, 301, 323, 256, 165, 172, 307, 284};
    private static final int[] RANDOM6 = {364423, 268259, 192514, 151393, 472664, 178984, 494528, 174053, 109782};
    private static final int BASE_TIME = 1546272000;
    private static final Map<String, StandInLock> IN_RANGE = new LinkedHashMap<>();

    private static class User {
        String name;
        int status;
        int password;

        User(String name, int status, int password) {
            this.name = name;
            this.status = status;
            this.password = password;
        }
    }

    private static class Record {
        final int id;
        final long time;
        final int userId;
        final int type;
        final String name;

        Record(int id, long time, int userId, int type, String name) {
            this.id = id;
            this.time = time;
            this.userId = userId;
            this.type = type;
            this.name = name;
        }
    }

    private final String mac;
    private final int rssi;
    private final Random random;
    private String name;
    private int battery = 100;
    private String firmware = "V1.0";
    private int adminPassword = 123456;
    private int unlockPassword = 654321;
    private int features;
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Set<String> usedOnce = new HashSet<>();
    private long clockBase = -1;
    private long clockSetAt;

    // The connection: where frames go, who hears a drop, and what belongs to this connection only.
    private Consumer<byte[]> toApp;
    private Runnable dropped;
    private byte[] key;
    private int checkedUser = -1;
    private int[] enrolment; // user, slot bit, touches so far
    private boolean adminCheck;

    public StandInLock(String mac, String name, int rssi, long seed) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.random = new Random(seed);
        users.put(0, new User("Admin", 0, 0));
    }

    public StandInLock battery(int percent) {
        battery = percent;
        return this;
    }

    public StandInLock firmware(String version) {
        firmware = version;
        return this;
    }

    public StandInLock adminPassword(int password) {
        adminPassword = password;
        return this;
    }

    public StandInLock unlockPassword(int password) {
        unlockPassword = password;
        return this;
    }

    public StandInLock features(int featureByte) {
        features = featureByte;
        return this;
    }

    /** Adds or replaces a user; for the admin (id 0) the password stays adminPassword. */
    public StandInLock user(int id, String name, int status, int password) {
        users.put(id, new User(name, status, password));
        return this;
    }

    public StandInLock record(int id, long unixSeconds, int userId, int type, String name) {
        records.add(new Record(id, unixSeconds, userId, type, name));
        return this;
    }

    public StandInLock switchOn() {
        StandInLock old = IN_RANGE.get(key(mac));
        if (old != null && old != this) old.switchOff();
        IN_RANGE.put(key(mac), this);
        return this;
    }

    public void switchOff() {
        if (IN_RANGE.get(key(mac)) == this) IN_RANGE.remove(key(mac));
        Runnable drop = dropped;
        disconnect();
        if (drop != null) drop.run();
    }

    /** A finger of that user on the sensor: moves an enrolment on, or answers the pending admin check. */
    public void placeFinger(int userId) {
        if (enrolment != null) {
            reply(0x61, OK, 1, enrolment[2]);
            if (++enrolment[2] == 6) {
                User user = users.get(enrolment[0]);
                if (user != null) user.status |= enrolment[1];
                enrolment = null;
                reply(0x62, OK);
            }
        } else if (adminCheck) {
            adminCheck = false;
            reply(0x60, userId == 0 && (users.get(0).status & 0x03) != 0 ? OK : WRONG_PASSWORD);
        }
    }

    public String getName() {
        return name;
    }

    public int getAdminPassword() {
        return adminPassword;
    }

    public int getUnlockPassword() {
        return unlockPassword;
    }

    public int getUserStatus(int id) {
        User user = users.get(id);
        return user == null ? -1 : user.status;
    }

    public String getUserName(int id) {
        User user = users.get(id);
        return user == null ? null : user.name;
    }

    public List<Integer> getUserIds() {
        return new ArrayList<>(users.keySet());
    }

    public int getRecordCount() {
        return records.size();
    }

    // ---- Radio side, used by the FastBle stand-in ----

    /** The locks switched on, in the order they were switched on. */
    public static List<StandInLock> inRange() {
        return new ArrayList<>(IN_RANGE.values());
    }

    public static StandInLock inRange(String mac) {
        return mac == null ? null : IN_RANGE.get(key(mac));
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    /** A phone connects: frames for it go to toApp; dropped runs if the lock goes out of range. */
    public void connect(Consumer<byte[]> toApp, Runnable dropped) {
        disconnect();
        this.toApp = toApp;
        this.dropped = dropped;
    }

    /** The connection ends; what belonged to it is forgotten. */
    public void disconnect() {
        toApp = null;
        dropped = null;
        key = null;
        checkedUser = -1;
        enrolment = null;
        adminCheck = false;
    }

    /** Subscribe to the notify characteristic: a new session key, sent in clear. False if no such one. */
    public boolean subscribe(String service, String characteristic) {
        if (!SERVICE.equalsIgnoreCase(service) || !NOTIFY.equalsIgnoreCase(characteristic)) return false;
        key = new byte[16];
        random.nextBytes(key);
        byte[] frame = new byte[20];
        frame[0] = 0x14;
        frame[2] = (byte) 0x80;
        System.arraycopy(key, 0, frame, 3, 16);
        frame[19] = sum(frame, 19, -1);
        send(frame);
        return true;
    }

    /** A frame written to the write characteristic. False if no such one. */
    public boolean write(String service, String characteristic, byte[] data) {
        if (!SERVICE.equalsIgnoreCase(service) || !WRITE.equalsIgnoreCase(characteristic)) return false;
        handle(data);
        return true;
    }

    /** The value of a readable characteristic, or null if there is no such one. */
    public byte[] read(String service, String characteristic) {
        if (BATTERY_SERVICE.equalsIgnoreCase(service) && BATTERY_LEVEL.equalsIgnoreCase(characteristic)) {
            return new byte[]{(byte) battery};
        }
        if (INFO_SERVICE.equalsIgnoreCase(service) && SOFTWARE_VERSION.equalsIgnoreCase(characteristic)) {
            return firmware.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    // ---- Frames ----

    private void handle(byte[] data) {
        byte[] f = key == null || data.length != 16 ? null : aes(Cipher.DECRYPT_MODE, data);
        int len = f == null ? 0 : f[0] & 0xFF;
        if (len < 4 || len > 16 || f[1] != 0x01 || f[len - 1] != sum(f, 15, len - 1)) {
            reply(0xA1, 0xE2);
            return;
        }
        switch (f[2] & 0xFF) {
            case 0x30:
                break;
            case 0x00:
                if (int4(f, 3) != adminPassword) {
                    reply(0x50, WRONG_PASSWORD);
                } else {
                    unlockPassword = int4(f, 7);
                    reply(0x50, OK);
                }
                break;
            case 0x01:
                if (int4(f, 3) != adminPassword) {
                    reply(0x51, WRONG_PASSWORD);
                } else {
                    adminPassword = int4(f, 7);
                    reply(0x51, OK);
                }
                break;
            case 0x02:
                checkedUser = userWithPassword(int4(f, 3));
                reply(0x52, checkedUser >= 0 ? OK : WRONG_PASSWORD);
                break;
            case 0x03:
                reply(0x53, int4(f, 3) == adminPassword ? OK : WRONG_PASSWORD);
                break;
            case 0x04:
                clockBase = int4(f, 3) & 0xFFFFFFFFL;
                clockSetAt = System.currentTimeMillis();
                reply(0x54, OK);
                break;
            case 0x05: {
                User user = checkedUser < 0 ? null : users.get(checkedUser);
                if (user == null) {
                    reply(0x55, NO_CHECK);
                } else {
                    int id = 1;
                    for (Record r : records) id = Math.max(id, r.id + 1);
                    records.add(new Record(id, lockTime(), checkedUser, 1, user.name));
                    reply(0x55, OK);
                }
                break;
            }
            case 0x06: {
                long t = (int4(f, 3) ^ adminPassword) & 0xFFFFFFFFL;
                long now = lockTime();
                reply(0x56, t <= now && t >= now - 3600 ? OK : WRONG_PASSWORD);
                break;
            }
            case 0x08:
                for (Record r : records) sendRecord(r);
                reply(0x70, OK);
                break;
            case 0x0B:
                name = new String(f, 3, len - 4, StandardCharsets.UTF_8);
                reply(0x5B, OK);
                break;
            case 0x0E:
                reply(0x5E, OK, features);
                break;
            case 0x10:
                adminCheck = true;
                break;
            case 0x12: {
                User user = users.get(f[3] & 0xFF);
                int bit = slotBit(f[4]);
                if (user == null || bit == 0) {
                    reply(0x62, OTHER);
                } else if ((user.status & bit) != 0) {
                    reply(0x62, EXISTS);
                } else {
                    enrolment = new int[]{f[3] & 0xFF, bit, 0};
                    reply(0x61, OK, 0);
                }
                break;
            }
            case 0x13: {
                User user = users.get(f[3] & 0xFF);
                int bit = slotBit(f[4]);
                if (user == null || bit == 0 || (user.status & bit) == 0) {
                    reply(0x63, OTHER);
                } else {
                    user.status &= ~bit;
                    reply(0x63, OK);
                }
                break;
            }
            case 0x15: {
                int id = f[3] & 0xFF;
                int password = int4(f, 4);
                User user = users.get(id);
                if (user == null) {
                    reply(0x65, OTHER);
                } else if (userWithPassword(password) >= 0 || password == adminPassword) {
                    reply(0x65, EXISTS);
                } else {
                    if (id == 0) adminPassword = password;
                    else user.password = password;
                    user.status |= 0x08;
                    reply(0x65, OK);
                }
                break;
            }
            case 0x16: {
                User user = users.get(f[3] & 0xFF);
                if (user == null) {
                    reply(0x66, OTHER);
                } else {
                    user.status &= ~0x08;
                    reply(0x66, OK);
                }
                break;
            }
            case 0x1B: {
                int id = 1;
                while (users.containsKey(id)) id++;
                if (id > 0xFE) {
                    reply(0x6B, OTHER);
                } else {
                    users.put(id, new User(new String(f, 3, len - 4, StandardCharsets.UTF_8), 0, 0));
                    reply(0x6B, OK);
                }
                break;
            }
            case 0x1C: {
                int id = f[3] & 0xFF;
                if (id == 0 || users.remove(id) == null) reply(0x6C, OTHER);
                else reply(0x6C, OK);
                break;
            }
            case 0x1E: {
                int id = f[3] & 0xFF;
                for (Map.Entry<Integer, User> e : users.entrySet()) {
                    if (id == 0xFF || id == e.getKey()) sendUser(e.getKey(), e.getValue());
                }
                reply(0x6F, OK);
                break;
            }
            case 0x21:
                reply(0x71, tempPassword2G(f) ? OK : WRONG_PASSWORD);
                break;
            default:
                reply(0xA1, 0xE2);
        }
    }

    /** The user whose password this is (the unlock password opens as the admin), or -1. */
    private int userWithPassword(int password) {
        if (password == unlockPassword) return 0;
        for (Map.Entry<Integer, User> e : users.entrySet()) {
            int own = e.getKey() == 0 ? adminPassword : e.getValue().password;
            if ((e.getValue().status & 0x08) != 0 && own == password) return e.getKey();
        }
        return -1;
    }

    /** Undoes RemoteActivity.createTempPwd2G: random digit, check digit, limit type, 120-second step. */
    private boolean tempPassword2G(byte[] f) {
        StringBuilder digits = new StringBuilder();
        for (int i = 3; i < 15; i++) {
            if (f[i] < 0 || f[i] > 9) return false;
            digits.append(f[i]);
        }
        String d = digits.toString();
        String admin = String.valueOf(adminPassword);
        int r = d.charAt(0) - '0';
        if (r < 1 || admin.length() < 6) return false;
        if ((admin.charAt(2) - '0' + r + admin.charAt(5) - '0') % 10 != d.charAt(1) - '0') return false;
        int type = Integer.parseInt(d.substring(2, 5)) ^ RANDOM3[r - 1];
        long step = Integer.parseInt(d.substring(5)) ^ adminPassword ^ RANDOM6[r - 1];
        long age = (lockTime() - BASE_TIME) / 120 - step;
        long limit = type == 0x1B0 ? 30 : type >= 401 && type <= 423 ? (type - 400) * 30L
                : type >= 1 && type <= 365 ? type * 720L : -1;
        if (age < 0 || age > limit) return false;
        return type != 0x1B0 || usedOnce.add(d);
    }

    private void sendUser(int id, User user) {
        byte[] n = user.name.getBytes(StandardCharsets.UTF_8);
        byte[] head = {0x01, (byte) id, (byte) user.status, (byte) n.length};
        reply(0x6E, OK, concat(head, n, 0, 7));
        if (n.length > 7) reply(0x6E, OK, concat(new byte[]{0x02, (byte) id}, n, 7, 9));
    }

    private void sendRecord(Record r) {
        byte[] n = r.name.getBytes(StandardCharsets.UTF_8);
        byte[] head = {0x01, (byte) (r.id >> 8), (byte) r.id, (byte) (r.time >> 24), (byte) (r.time >> 16),
                (byte) (r.time >> 8), (byte) r.time, (byte) r.userId, (byte) r.type, (byte) n.length};
        reply(0x58, OK, concat(head, n, 0, 1));
        if (n.length > 1) reply(0x58, OK, concat(new byte[]{0x02, (byte) (r.id >> 8), (byte) r.id}, n, 1, 8));
        if (n.length >= 10) reply(0x58, OK, concat(new byte[]{0x03, (byte) (r.id >> 8), (byte) r.id}, n, 9, 8));
    }

    private void reply(int code, int status, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) payload[i];
        reply(code, status, p);
    }

    /** [len, 0x00, code, status, payload..., checksum], zero-padded to 16 and encrypted with the session key. */
    private void reply(int code, int status, byte[] payload) {
        if (key == null) return;
        int len = 5 + payload.length;
        byte[] f = new byte[16];
        f[0] = (byte) len;
        f[2] = (byte) code;
        f[3] = (byte) status;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[len - 1] = sum(f, 15, -1);
        send(aes(Cipher.ENCRYPT_MODE, f));
    }

    private void send(byte[] frame) {
        if (toApp != null) toApp.accept(frame);
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** Low 8 bits of the sum of bytes 0..count-1, leaving out index skip. */
    private static byte sum(byte[] f, int count, int skip) {
        int s = 0;
        for (int i = 0; i < count; i++) if (i != skip) s += f[i];
        return (byte) s;
    }

    private static int int4(byte[] f, int i) {
        return (f[i] & 0xFF) << 24 | (f[i + 1] & 0xFF) << 16 | (f[i + 2] & 0xFF) << 8 | (f[i + 3] & 0xFF);
    }

    private static byte[] concat(byte[] head, byte[] tail, int from, int max) {
        int n = Math.max(0, Math.min(max, tail.length - from));
        byte[] out = Arrays.copyOf(head, head.length + n);
        if (n > 0) System.arraycopy(tail, from, out, head.length, n);
        return out;
    }

    private static int slotBit(byte slot) {
        return slot == 1 ? 0x02 : slot == 2 ? 0x01 : 0;
    }

    private long lockTime() {
        long now = System.currentTimeMillis();
        return clockBase < 0 ? now / 1000 : clockBase + (now - clockSetAt) / 1000;
    }

    private static String key(String mac) {
        return mac.toUpperCase(Locale.ROOT);
    }
}
