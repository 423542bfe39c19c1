/*
 * Checks the helpers without a screen: command frame bytes, the general error texts, one row per
 * MAC in storage, callback relaying in BleService, password and name rules, hex and bit
 * conversion, AES, and pinyin sorting.
 */
package com.weldator.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.clj.fastble.data.BleDevice;
import com.weldator.lock.bean.LockBean;
import com.weldator.lock.bean.OpenRecordBean;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.ble.BleService;
import com.weldator.lock.database.DatabaseManager;
import com.weldator.lock.utils.CharacterParser;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.CommonResultUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.PinyinComparator;
import com.weldator.lock.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LibraryTest extends LockTestBase {

    /**
     * Builds a command, always 16 bytes, and keeps only its first command[0] bytes, the frame's
     * own length, as upper-case hex.
     */
    private static String frame(int type, Object para1, Object para2) {
        byte[] command = CommandUtils.getCommand((byte) type, para1, para2);
        assertEquals(16, command.length);
        return StringUtils.byte2HexStr(Arrays.copyOf(command, command[0]));
    }

    @Test
    public void commandFramesHaveTheirLengthsAndChecksums() {
        // Layout shown by these cases: length, 0x01, type, parameters, then the low byte of the
        // sum of all bytes before it; here 0x0C+0x01+0x01+0x00+0x01+0xE2+0x40+0x00+0x09+0xFB+0xF1
        // = 0x326, giving 0x26. Passwords go as 4-byte big-endian numbers: 123456 is 0001E240 and
        // 654321 is 0009FBF1.
        assertEquals("0C0101" + "0001E240" + "0009FBF1" + "26", frame(0x01, "123456", "654321"));
        assertEquals("080102" + "0001E240" + "2E", frame(0x02, "123456", null));
        assertEquals("060112" + "0302" + "1E", frame(0x12, 3, 2));
        assertEquals("090115" + "03" + "0001E240" + "45", frame(0x15, 3, "123456"));
        assertEquals("05011C" + "03" + "25", frame(0x1C, 3, null));
        assertEquals("040105" + "0A", frame(0x05, null, null));
        // A name goes as its bytes, "Eve" as 457665, while the 12-digit string for type 0x21 goes
        // one digit per byte.
        assertEquals("07011B" + "457665" + "43", frame(0x1B, "Eve", null));
        assertEquals("100121" + "010203040506070809000102" + "62", frame(0x21, "123456789012", null));
        // Type 0x7F is expected to throw rather than return a frame.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> CommandUtils.getCommand((byte) 0x7F, null, null));
    }

    @Test
    public void generalErrorTextsByCode() {
        // Entry i is the text for code 0xE0 + i; codes 0xE5 to 0xE8 and 0xEA give none.
        String[] texts = {"设备忙，指令处理不过来", "通讯错误，数据包格式不正确、不完整、参数错误等", "指令不识别或无效",
                "无效的密码（密码错误）", "未完成密码检测", null, null, null, null, "设备内部其他错误", null};
        for (int i = 0; i < texts.length; i++) {
            // The code sits at byte 3 with 0xA1 at byte 2; with 0xE3 at byte 2 instead, no text is
            // given.
            assertEquals(texts[i], CommonResultUtils.getResult(new byte[]{5, 0, (byte) 0xA1, (byte) (0xE0 + i), 0}));
        }
        assertNull(CommonResultUtils.getResult(new byte[]{5, 0, (byte) 0xE3, 0, 0}));
    }

    /**
     * Lists the stored locks as "mac=name" pairs in the order queryLock returns them.
     */
    private static String stored(DatabaseManager db) {
        StringBuilder sb = new StringBuilder();
        for (LockBean lock : db.queryLock()) {
            sb.append(lock.getMac()).append('=').append(lock.getName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void databaseStoresOneRowPerMac() {
        DatabaseManager db = DatabaseManager.getInstance(app);
        db.insertLock("C0:FF:EE:00:00:31", "Front");
        db.insertLock("C0:FF:EE:00:00:32", "Back");
        // A second insert for a stored MAC keeps the first name, Front, and adds no row.
        db.insertLock("C0:FF:EE:00:00:31", "Other");
        db.updateName("C0:FF:EE:00:00:32", "Garden");
        assertEquals("C0:FF:EE:00:00:31=Front C0:FF:EE:00:00:32=Garden", stored(db));
        LockBean bean = new LockBean();
        bean.setMac("C0:FF:EE:00:00:31");
        // deleteLock by bean matches on the MAC alone; this name differs from the stored one.
        bean.setName("Not checked");
        db.deleteLock(bean);
        assertEquals("C0:FF:EE:00:00:32=Garden", stored(db));
        db.deleteLock("C0:FF:EE:00:00:32");
        assertEquals("", stored(db));
    }

    @Test
    public void bleServiceRelaysToEveryRegisteredCallback() {
        lock("C0:FF:EE:00:00:33", "Door").switchOn();
        BleService service = Robolectric.setupService(BleService.class);
        List<String> heard = new ArrayList<>();
        // Both callbacks hear the lock on the first scan; after "a" is removed only "b" hears the
        // second, three entries in all.
        for (String name : new String[]{"a", "b"}) {
            service.setCallBack(new BleCallback() {
                @Override
                public void onDeviceFound(BleDevice device) {
                    heard.add(name + " " + device.getMac());
                }
            }, name);
        }
        service.scanDevices(null);
        idle();
        service.cancelScan();
        service.removeCallBack("a");
        service.scanDevices(null);
        idle();
        // Sorting makes the check independent of the order in which callbacks are called.
        Collections.sort(heard);
        assertEquals("[a C0:FF:EE:00:00:33, b C0:FF:EE:00:00:33, b C0:FF:EE:00:00:33]", heard.toString());
    }

    @Test
    public void passwordAndNameRules() {
        assertNull(StringUtils.checkPassword(app, "123456"));
        for (String bad : new String[]{null, "", "12345", "1234567", "12a456"}) {
            assertEquals(app.getString(R.string.password_rule), StringUtils.checkPassword(app, bad));
        }
        assertEquals(app.getString(R.string.name_empty), StringUtils.checkName(app, ""));
        // Limits count UTF-8 bytes: four Chinese characters are 12 bytes and pass, five are 15 and
        // fail; "Grandmother1" is 12 ASCII bytes and passes, "Grandmother12" is 13 and fails.
        assertNull(StringUtils.checkName(app, "四个汉字"));
        assertNull(StringUtils.checkName(app, "Grandmother1"));
        assertEquals(app.getString(R.string.name_too_long), StringUtils.checkName(app, "五个汉字呀"));
        assertEquals(app.getString(R.string.name_too_long), StringUtils.checkName(app, "Grandmother12"));
    }

    @Test
    public void bytesHexAndBits() {
        // 0xA4 is 1010 0100, index 0 holding the most significant bit.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 0, 1, 0, 0}, StringUtils.getBooleanArray((byte) 0xA4));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 1, 0, 1}, StringUtils.getBooleanArray((byte) 0x05));
        assertArrayEquals(new byte[]{0, 1, (byte) 0xE2, 0x40}, StringUtils.toBytes("0001e240"));
        assertEquals("0001E240", StringUtils.byte2HexStr(new byte[]{0, 1, (byte) 0xE2, 0x40}));
        // Both directions use the platform's default charset, so non-ASCII text comes back
        // unchanged.
        assertEquals("V2.1 张三", StringUtils.hexStr2Str(StringUtils.byte2HexStr("V2.1 张三".getBytes())));
    }

    @Test
    public void aesRoundTripAndNullWhenItCannot() {
        byte[] key = StringUtils.toBytes("000102030405060708090a0b0c0d0e0f");
        byte[] plain = StringUtils.toBytes("00112233445566778899aabbccddeeff");
        // A fixed AES-128 key and block with a known ciphertext; decrypting it must give the block
        // back.
        byte[] cipher = EncryptUtils.Encrypt(plain, 1, key);
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", StringUtils.byte2HexStr(cipher));
        assertArrayEquals(plain, EncryptUtils.Encrypt(cipher, 2, key));
        assertNull(EncryptUtils.Encrypt(plain, 1, null));
        // 20 bytes is not a multiple of the 16-byte block, so NoPadding decryption fails and gives
        // null, as a null key does.
        assertNull(EncryptUtils.Encrypt(new byte[20], 2, key));
    }

    @Test
    public void pinyinLettersAndTheirOrder() {
        // Chinese characters become toneless pinyin while letters, spaces and digits stay as they
        // are.
        assertEquals("zhangsanLi Si1", CharacterParser.getInstance().getSelling("张三Li Si1"));
        List<OpenRecordBean> beans = new ArrayList<>();
        for (String letter : new String[]{"#", "W", "@", "L", "Z"}) {
            OpenRecordBean bean = new OpenRecordBean();
            bean.setSortLetters(letter);
            beans.add(bean);
        }
        PinyinComparator comparator = new PinyinComparator();
        Collections.sort(beans, comparator);
        StringBuilder order = new StringBuilder();
        for (OpenRecordBean bean : beans) {
            order.append(bean.getSortLetters());
        }
        // The comparator puts "@" first and "#" last, with letters in alphabetical order between.
        assertEquals("@LWZ#", order.toString());
        // Equal letters compare as 0 at both ends of the order.
        assertEquals(0, comparator.compare(beans.get(0), beans.get(0)));
        assertEquals(0, comparator.compare(beans.get(4), beans.get(4)));
    }
}
