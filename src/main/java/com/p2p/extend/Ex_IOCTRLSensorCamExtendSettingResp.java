/*
 * Converts a device settings record between a fixed 778-byte little-endian layout and a tree of
 * plain Java objects. Decoding starts in setData, which checks the buffer length and then walks
 * the record section by section: system, module, Wi-Fi, six triggers, three cameras, then a
 * two-byte crc. The decoded tree is kept in the single instance field, and the getters hand out
 * its parts, so setData must succeed once before any getter is called. Encoding goes the other way
 * through the static parse methods, which write zeroed arrays using the same offsets the readers
 * use, so a change to one side's layout must be made on the other as well.
 */
package com.p2p.extend;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Ex_IOCTRLSensorCamExtendSettingResp {

    /**
     * Minimum total buffer length that setData accepts. DeviceSetting.length is larger, so for any
     * beginPos of zero or more, a buffer that passes the record-length check also passes this one.
     */
    public static final int LEN_HEAD = 439;

    /**
     * Stays null until a call to setData passes its length checks, and is replaced by a new tree
     * on each later success. The getters return its sub-objects directly, so edits made through
     * them show up in later getter calls until the next successful setData.
     */
    private DeviceSetting deviceSetting;

    /**
     * Decodes one record starting at beginPos and needs DeviceSetting.length (778) bytes from
     * there. For example, with a 800-byte buffer, beginPos 30 leaves 770 bytes and is rejected,
     * while beginPos 22 leaves exactly 778 and is accepted, with the crc read from bytes 798 and
     * 799.
     */
    public void setData(byte[] data, int beginPos) {
        Log.d("JswTest", "Get Extend Setting Info ");
        // The null test comes first so that the short-circuit stops before data.length is read. A
        // negative beginPos is rejected here because the readers index from it directly.
        if (data == null || beginPos < 0 || data.length < LEN_HEAD
                || data.length - beginPos < DeviceSetting.length) {
            // reset does nothing here, so a rejected buffer leaves any earlier decoded record in
            // place, or leaves the field null if none was decoded yet.
            reset();
            return;
        }
        reset();
        // The decoded tree replaces the field only after the length checks pass, so the readers
        // below can index up to beginPos + 777 without leaving the array.
        deviceSetting = byteArrayToDeviceSetting(data, beginPos);

        Log.v("JswTest", "deviceSetting.system.did = "+deviceSetting.system.did);
        // The admin password, security code and both Wi-Fi passwords are logged as a fixed mask,
        // so their values never reach the log.
        Log.v("JswTest", "deviceSetting.system.adminPassword = ***");
        Log.v("JswTest", "deviceSetting.system.security = ***");
        Log.v("JswTest", "deviceSetting.system.timeFormat = "+deviceSetting.system.timeFormat);
        Log.v("JswTest", "deviceSetting.system.hwVer = "+deviceSetting.system.hwVer);
        Log.v("JswTest", "deviceSetting.system.swVer = "+deviceSetting.system.swVer);
        Log.v("JswTest", "deviceSetting.system.mcuVer = "+deviceSetting.system.mcuVer);
        Log.v("JswTest", "deviceSetting.system.batteryLevel = "+deviceSetting.system.batteryLevel);
        Log.v("JswTest", "deviceSetting.system.batteryValue = "+deviceSetting.system.batteryValue);
        Log.v("JswTest", "deviceSetting.system.uuid = "+deviceSetting.system.uuid);
        Log.v("JswTest", "deviceSetting.system.alarm.enable = "+deviceSetting.system.alarm.enable);
        Log.v("JswTest", "deviceSetting.system.alarm.pir = "+deviceSetting.system.alarm.pir);
        Log.v("JswTest", "deviceSetting.system.alarm.doorbell = "+deviceSetting.system.alarm.doorbell);
        Log.v("JswTest", "deviceSetting.system.alarm.lowBattery = "+deviceSetting.system.alarm.lowBattery);
        Log.v("JswTest", "deviceSetting.system.alarm.sdError = "+deviceSetting.system.alarm.sdError);
        Log.v("JswTest", "deviceSetting.system.alarm.sdLow = "+deviceSetting.system.alarm.sdLow);
        Log.v("JswTest", "deviceSetting.system.alarm.fileDone = "+deviceSetting.system.alarm.fileDone);
        Log.v("JswTest", "deviceSetting.module.type = "+deviceSetting.module.type);
        Log.v("JswTest", "deviceSetting.module.status = "+deviceSetting.module.status);
        Log.v("JswTest", "deviceSetting.wifi.apSsid = "+deviceSetting.wifi.apSsid);
        Log.v("JswTest", "deviceSetting.wifi.apPassword = ***");
        Log.v("JswTest", "deviceSetting.wifi.ssid = "+deviceSetting.wifi.ssid);
        Log.v("JswTest", "deviceSetting.wifi.password = ***");
        Log.v("JswTest", "deviceSetting.wifi.rssi = "+deviceSetting.wifi.rssi);
        // Only triggers 0 to 2 and cameras 0 and 1 are logged, the same entries the getters
        // expose, even though all six triggers and three cameras are decoded.
        Log.v("JswTest", "deviceSetting.trigger[0].enable = "+deviceSetting.trigger[0].enable);
        Log.v("JswTest", "deviceSetting.trigger[0].enableCapture = "+deviceSetting.trigger[0].enableCapture);
        Log.v("JswTest", "deviceSetting.trigger[0].sensitivity = "+deviceSetting.trigger[0].sensitivity);
        Log.v("JswTest", "deviceSetting.trigger[0].volume = "+deviceSetting.trigger[0].volume);
        Log.v("JswTest", "deviceSetting.trigger[0].delayCaptureTime = "+deviceSetting.trigger[0].delayCaptureTime);
        Log.v("JswTest", "deviceSetting.trigger[0].resetTime = "+deviceSetting.trigger[0].resetTime);
        Log.v("JswTest", "deviceSetting.trigger[0].lcd = "+deviceSetting.trigger[0].lcd);
        Log.v("JswTest", "deviceSetting.trigger[0].track = "+deviceSetting.trigger[0].track);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[0].enable = "+deviceSetting.trigger[0].alarm[0].enable);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[0].pir = "+deviceSetting.trigger[0].alarm[0].pir);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[0].doorbell = "+deviceSetting.trigger[0].alarm[0].doorbell);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[0].lowBattery = "+deviceSetting.trigger[0].alarm[0].lowBattery);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[0].sdError = "+deviceSetting.trigger[0].alarm[0].sdError);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[0].sdLow = "+deviceSetting.trigger[0].alarm[0].sdLow);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[0].fileDone = "+deviceSetting.trigger[0].alarm[0].fileDone);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[1].enable = "+deviceSetting.trigger[0].alarm[1].enable);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[1].pir = "+deviceSetting.trigger[0].alarm[1].pir);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[1].doorbell = "+deviceSetting.trigger[0].alarm[1].doorbell);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[1].lowBattery = "+deviceSetting.trigger[0].alarm[1].lowBattery);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[1].sdError = "+deviceSetting.trigger[0].alarm[1].sdError);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[1].sdLow = "+deviceSetting.trigger[0].alarm[1].sdLow);
        Log.v("JswTest", "deviceSetting.trigger[0].alarm[1].fileDone = "+deviceSetting.trigger[0].alarm[1].fileDone);
        Log.v("JswTest", "deviceSetting.trigger[1].enable = "+deviceSetting.trigger[1].enable);
        Log.v("JswTest", "deviceSetting.trigger[1].enableCapture = "+deviceSetting.trigger[1].enableCapture);
        Log.v("JswTest", "deviceSetting.trigger[1].sensitivity = "+deviceSetting.trigger[1].sensitivity);
        Log.v("JswTest", "deviceSetting.trigger[1].volume = "+deviceSetting.trigger[1].volume);
        Log.v("JswTest", "deviceSetting.trigger[1].delayCaptureTime = "+deviceSetting.trigger[1].delayCaptureTime);
        Log.v("JswTest", "deviceSetting.trigger[1].resetTime = "+deviceSetting.trigger[1].resetTime);
        Log.v("JswTest", "deviceSetting.trigger[1].lcd = "+deviceSetting.trigger[1].lcd);
        Log.v("JswTest", "deviceSetting.trigger[1].track = "+deviceSetting.trigger[1].track);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[0].enable = "+deviceSetting.trigger[1].alarm[0].enable);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[0].pir = "+deviceSetting.trigger[1].alarm[0].pir);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[0].doorbell = "+deviceSetting.trigger[1].alarm[0].doorbell);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[0].lowBattery = "+deviceSetting.trigger[1].alarm[0].lowBattery);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[0].sdError = "+deviceSetting.trigger[1].alarm[0].sdError);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[0].sdLow = "+deviceSetting.trigger[1].alarm[0].sdLow);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[0].fileDone = "+deviceSetting.trigger[1].alarm[0].fileDone);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[1].enable = "+deviceSetting.trigger[1].alarm[1].enable);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[1].pir = "+deviceSetting.trigger[1].alarm[1].pir);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[1].doorbell = "+deviceSetting.trigger[1].alarm[1].doorbell);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[1].lowBattery = "+deviceSetting.trigger[1].alarm[1].lowBattery);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[1].sdError = "+deviceSetting.trigger[1].alarm[1].sdError);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[1].sdLow = "+deviceSetting.trigger[1].alarm[1].sdLow);
        Log.v("JswTest", "deviceSetting.trigger[1].alarm[1].fileDone = "+deviceSetting.trigger[1].alarm[1].fileDone);
        Log.v("JswTest", "deviceSetting.trigger[2].enable = "+deviceSetting.trigger[2].enable);
        Log.v("JswTest", "deviceSetting.trigger[2].enableCapture = "+deviceSetting.trigger[2].enableCapture);
        Log.v("JswTest", "deviceSetting.trigger[2].sensitivity = "+deviceSetting.trigger[2].sensitivity);
        Log.v("JswTest", "deviceSetting.trigger[2].volume = "+deviceSetting.trigger[2].volume);
        Log.v("JswTest", "deviceSetting.trigger[2].delayCaptureTime = "+deviceSetting.trigger[2].delayCaptureTime);
        Log.v("JswTest", "deviceSetting.trigger[2].resetTime = "+deviceSetting.trigger[2].resetTime);
        Log.v("JswTest", "deviceSetting.trigger[2].lcd = "+deviceSetting.trigger[2].lcd);
        Log.v("JswTest", "deviceSetting.trigger[2].track = "+deviceSetting.trigger[2].track);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[0].enable = "+deviceSetting.trigger[2].alarm[0].enable);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[0].pir = "+deviceSetting.trigger[2].alarm[0].pir);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[0].doorbell = "+deviceSetting.trigger[2].alarm[0].doorbell);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[0].lowBattery = "+deviceSetting.trigger[2].alarm[0].lowBattery);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[0].sdError = "+deviceSetting.trigger[2].alarm[0].sdError);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[0].sdLow = "+deviceSetting.trigger[2].alarm[0].sdLow);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[0].fileDone = "+deviceSetting.trigger[2].alarm[0].fileDone);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[1].enable = "+deviceSetting.trigger[2].alarm[1].enable);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[1].pir = "+deviceSetting.trigger[2].alarm[1].pir);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[1].doorbell = "+deviceSetting.trigger[2].alarm[1].doorbell);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[1].lowBattery = "+deviceSetting.trigger[2].alarm[1].lowBattery);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[1].sdError = "+deviceSetting.trigger[2].alarm[1].sdError);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[1].sdLow = "+deviceSetting.trigger[2].alarm[1].sdLow);
        Log.v("JswTest", "deviceSetting.trigger[2].alarm[1].fileDone = "+deviceSetting.trigger[2].alarm[1].fileDone);
        Log.v("JswTest", "deviceSetting.camera[0].contrast = "+deviceSetting.camera[0].contrast);
        Log.v("JswTest", "deviceSetting.camera[0].brightness = "+deviceSetting.camera[0].brightness);
        Log.v("JswTest", "deviceSetting.camera[0].saturation = "+deviceSetting.camera[0].saturation);
        Log.v("JswTest", "deviceSetting.camera[1].contrast = "+deviceSetting.camera[1].contrast);
        Log.v("JswTest", "deviceSetting.camera[1].brightness = "+deviceSetting.camera[1].brightness);
        Log.v("JswTest", "deviceSetting.camera[1].saturation = "+deviceSetting.camera[1].saturation);
        Log.v("JswTest", "deviceSetting.crc = "+deviceSetting.crc);
        // This is the whole buffer length, which is larger than the 778 decoded bytes when
        // beginPos is positive or data follows the record.
        Log.v("JswTest", "total size = "+data.length);
    }

    /**
     * Called on both paths of setData, before a rejection and before a successful decode, and has
     * an empty body here.
     */
    protected void reset() {

    }

    /**
     * 深度打包
     */
    public static byte[] parseSystemSetting(SystemSetting setting) {
        // Builds the 172-byte system block in the same layout byteArrayToSystemSetting reads, so
        // the two stay in step byte for byte. Multi-byte numbers go through intToByteArray and are
        // little-endian, and the eight bytes from 153 to 160 are never written and stay zero.
        byte[] data = new byte[SystemSetting.length];

        //使用系统函数清0
        Arrays.fill(data, (byte)0);

        // UTF-8 is a charset every Java platform must support, so the exception is not expected.
        // If it were thrown, the strings after the failing one in this block would be left as
        // zeros while the numeric fields below are still written.
        try {
            // Each string goes into a fixed zero-filled field: did, adminPassword and security
            // take 32 bytes at 0, 32 and 64, and the versions take 8 bytes at 97, 105 and 113. A
            // shorter string leaves a zero after it, which byteArrayToString treats as the end. A
            // string that fills the field exactly has no terminator and is read back at the full
            // width; a longer one is cut at the last whole character that fits.
            putString(setting.did, data, 0, 32);
            putString(setting.adminPassword, data, 32, 32);
            putString(setting.security, data, 64, 32);
            // Only the low 8 bits of timeFormat are kept, so the reader gets back a value from 0
            // to 255.
            data[96] = (byte)setting.timeFormat;
            putString(setting.hwVer, data, 97, 8);
            putString(setting.swVer, data, 105, 8);
            putString(setting.mcuVer, data, 113, 8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // batteryLevel and batteryValue each keep only their low byte, for example 300 is stored
        // as 44.
        data[121] = (byte)setting.batteryLevel;
        data[122] = (byte)setting.batteryValue;
        // The long is cast to int, which keeps the low 32 bits, and the reader masks them back as
        // unsigned. For example, uuid 4000000000 becomes int -294967296 here and is read back as
        // 4000000000. Values above 4294967295 lose their high bits.
        byte[] temp = intToByteArray((int)setting.uuid);
        System.arraycopy(temp, 0, data, 123, temp.length);

        data[127] = (byte) (setting.overwrite ? 1 : 0);
        byte[] powerSaving = intToByteArray(setting.powerSavingTime);
        // Only the first two little-endian bytes are copied, so powerSavingTime 300 (0x012C) is
        // stored as 2C 01 at 128 and 129. Values above 65535 lose their high bits.
        System.arraycopy(powerSaving, 0, data, 128, 2);

        //sd卡容量信息全是其他位置开始的
        temp = intToByteArray((int)setting.sdTotalCapacity);
        // Each capacity takes four bytes, at 130 and at 134, and is cast to int as uuid is, so the
        // round trip holds for values from 0 to 4294967295.
        System.arraycopy(temp, 0, data, 130, temp.length);
        temp = intToByteArray((int)setting.sdFreeCapacity);
        System.arraycopy(temp, 0, data, 134, temp.length);

        try {
            putString(setting.deviceType, data, 138, 10);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        temp = intToByteArray(setting.customerNmae);
        // Only the low byte lands at 148, so customerNmae 501 (0x1F5) is stored as 0xF5 and read
        // back as 245.
        System.arraycopy(temp, 0, data, 148, 1);

        // The three LED flags are written as 1 or 0 at 149, 150 and 151. The reader treats any
        // nonzero byte as true.
        data[149] = setting.led[0] ? (byte)1 : (byte)0;
        data[150] = setting.led[1] ? (byte)1 : (byte)0;
        data[151] = setting.led[2] ? (byte)1 : (byte)0;

        temp = intToByteArray(setting.powerType);
        // powerType keeps only its low byte, at 152, the last field before the eight zero bytes.
        System.arraycopy(temp, 0, data, 152, 1);

        temp = parseAlarmSetting(setting.alarm);
        // The 11-byte alarm block starts at 161, right after the eight zero bytes from 153 to 160,
        // and ends exactly at 172, the block length.
        System.arraycopy(temp, 0, data, 161, temp.length);
        return data;
    }

    /**
     * 解析
     */
    public static byte[] parseAlarmSetting(AlarmSetting setting) {
        // Encodes seven flags as 1 or 0 in bytes 0 to 6. Bytes 7 to 10 of the 11-byte block stay
        // zero. The same block is used for the system alarm and for both alarms inside each
        // trigger.
        byte[] data = new byte[AlarmSetting.length];

        //使用系统函数清0
        Arrays.fill(data, (byte)0);

        data[0] = (byte) (setting.enable ? 1 : 0);
        data[1] = (byte) (setting.pir ? 1 : 0);
        data[2] = (byte) (setting.doorbell ? 1 : 0);
        data[3] = (byte) (setting.lowBattery ? 1 : 0);
        data[4] = (byte) (setting.sdError ? 1 : 0);
        data[5] = (byte) (setting.sdLow ? 1 : 0);
        data[6] = (byte) (setting.fileDone ? 1 : 0);

        return data;
    }

    /**
     * 开始深度解析
     */
    public static byte[] parseTriggerSetting(TriggerSetting setting) {
        // Builds one 50-byte trigger block in the layout byteArrayToTriggerSetting reads.
        // Single-byte fields keep only their low 8 bits, and the two four-byte times are
        // little-endian at 4 and 8.
        byte[] data = new byte[TriggerSetting.length];

        //使用系统函数清0
        Arrays.fill(data, (byte) 0);

        data[0] = (byte) (setting.enable ? 1 : 0);
        data[1] = (byte) (setting.enableCapture ? 1 : 0);
        data[2] = (byte) setting.sensitivity;
        data[3] = (byte) setting.volume;
        // delayCaptureTime and resetTime are cast to int, which keeps their low 32 bits. The
        // reader masks them back to unsigned values from 0 to 4294967295.
        byte[] delayCaptureTime = intToByteArray((int) setting.delayCaptureTime);
        System.arraycopy(delayCaptureTime, 0, data, 4, delayCaptureTime.length);
        byte[] resetTime = intToByteArray((int) setting.resetTime);
        System.arraycopy(resetTime, 0, data, 8, resetTime.length);
        
        data[12] = (byte) (setting.lcd ? 1 : 0);
        // track, like sensitivity and volume, keeps only its low byte.
        data[13] = (byte) setting.track;

        //整型
        byte[] lcdDiaplyTime = intToByteArray(setting.lcdDisplayTime);
        // Only the two low bytes are kept, so lcdDisplayTime 5000 (0x1388) is stored as 88 13 at
        // 14 and 15.
        System.arraycopy(lcdDiaplyTime, 0, data, 14, 2);
        // captureCount, captureMode and recordTime each keep only their low byte, and infrared
        // goes to 19 as 1 or 0. Bytes 20 to 27 stay zero.
        data[16] = (byte) setting.captureCount;
        data[17] = (byte) setting.captureMode;
        data[18] = (byte) setting.recordTime;
        data[19] = (byte) (setting.infrared ? 1 : 0);

        // The two alarm blocks go to 28 and 39. The reader finds the second one at 28 +
        // AlarmSetting.length, so the fixed 39 here matches only while that length stays 11.
        byte[] pushAlarm = parseAlarmSetting(setting.alarm[0]);
        System.arraycopy(pushAlarm, 0, data, 28, pushAlarm.length);
        byte[] moduleAlarm = parseAlarmSetting(setting.alarm[1]);
        System.arraycopy(moduleAlarm, 0, data, 39, moduleAlarm.length);

        return data;
    }

    /**
     * Writes s as UTF-8 into the width bytes at pos, whole characters only.
     */
    private static void putString(String s, byte[] data, int pos, int width) throws UnsupportedEncodingException {
        // s must not be null, because getBytes would throw a NullPointerException. The
        // SystemSetting constructor sets every string field to an empty string for this reason.
        byte[] b = s.getBytes("UTF-8");
        int n = Math.min(b.length, width);
        // A byte of the form 10xxxxxx continues a multi-byte UTF-8 character, so a cut there would
        // split it. The loop steps back until the cut lands on the start of a character. For
        // example, with width 8 and "abcdefgé", é is C3 A9 at 7 and 8. Starting from n = 8, b[8] =
        // A9 is a continuation byte, so n drops to 7. b[7] = C3 is a lead byte, so seven bytes,
        // "abcdefg", are written.
        while (n < b.length && (b[n] & 0xC0) == 0x80) {
            n--;
        }
        // Bytes of the field past n are not touched. The target arrays are freshly zeroed, so
        // those bytes stay zero and end the string for the reader.
        System.arraycopy(b, 0, data, pos, n);
    }

    /**
     * int转为4字节小端数组
     */
    private static byte[] intToByteArray(int value) {
        // Little-endian order puts the low byte first: 0x12345678 becomes 78 56 34 12 and -1
        // becomes FF FF FF FF. Callers that copy only one or two bytes keep just the low 8 or 16
        // bits.
        byte[] data = new byte[4];
        data[0] = (byte) value;
        data[1] = (byte) (value >> 8);
        data[2] = (byte) (value >> 16);
        data[3] = (byte) (value >> 24);
        return data;
    }

    /**
     * 深度解析
     */
    public static byte[] parseCameraSetting(CameraSetting setting1, CameraSetting setting2) {
        // Packs two 30-byte camera blocks back to back, the first at 0 and the second at 30, with
        // each field at the offset byteArrayToCameraSetting reads. Bytes 22 to 29 and 52 to 59 are
        // never written and keep Java's zero initial value. A DeviceSetting holds three cameras,
        // but only two are packed here.
        byte[] data = new byte[60];
        // The three long picture values are cast to int and keep their low 32 bits, as four
        // little-endian bytes each.
        byte[] contrast1 = intToByteArray((int) setting1.contrast);
        System.arraycopy(contrast1, 0, data, 0, contrast1.length);
        byte[] brightness1 = intToByteArray((int) setting1.brightness);
        System.arraycopy(brightness1, 0, data, 4, brightness1.length);
        byte[] saturation1 = intToByteArray((int) setting1.saturation);
        System.arraycopy(saturation1, 0, data, 8, saturation1.length);

        byte[] bitrate1 = intToByteArray(setting1.bitrate);
        // Only two bytes are kept, so the default bitrate 512 (0x0200) is stored as 00 02.
        System.arraycopy(bitrate1, 0, data, 12, 2);
        data[14] = (byte) setting1.framerate;
        data[15] = (byte) (setting1.flip ? 1 : 0);
        data[16] = (byte) (setting1.mirror ? 1 : 0);
        data[17] = (byte) setting1.frequency;

        byte[] width1 = intToByteArray(setting1.width);
        // The default width 640 (0x0280) is stored as 80 02, and the default height 352 (0x0160)
        // as 60 01 in the next two bytes.
        System.arraycopy(width1, 0, data, 18, 2);
        byte[] height1 = intToByteArray(setting1.height);
        System.arraycopy(height1, 0, data, 20, 2);

        byte[] contrast2 = intToByteArray((int) setting2.contrast);
        // The second camera repeats the first camera's layout shifted by 30, so contrast lands at
        // 30, framerate at 44 and height at 50.
        System.arraycopy(contrast2, 0, data, 30, contrast2.length);
        byte[] brightness2 = intToByteArray((int) setting2.brightness);
        System.arraycopy(brightness2, 0, data, 34, brightness2.length);
        byte[] saturation2 = intToByteArray((int) setting2.saturation);
        System.arraycopy(saturation2, 0, data, 38, saturation2.length);

        byte[] bitrate2 = intToByteArray(setting2.bitrate);
        System.arraycopy(bitrate2, 0, data, 42, 2);
        data[44] = (byte) setting2.framerate;
        data[45] = (byte) (setting2.flip ? 1 : 0);
        data[46] = (byte) (setting2.mirror ? 1 : 0);
        data[47] = (byte) setting2.frequency;

        byte[] width2 = intToByteArray(setting2.width);
        System.arraycopy(width2, 0, data, 48, 2);
        byte[] height2 = intToByteArray(setting2.height);
        System.arraycopy(height2, 0, data, 50, 2);

        return data;
    }

    /***
     * Getter函数，暴露给外部
     *
     */
    public WifiSetting getWifiSetting() {
        // This and the getters below dereference deviceSetting without a check, so calling one
        // before a successful setData throws a NullPointerException. Each returns the live object
        // inside the decoded tree.
        return this.deviceSetting.wifi;
    }

    public SystemSetting getSystemSetting() {
        return this.deviceSetting.system;
    }

    public ModuleSetting getModuleSetting() {
        return this.deviceSetting.module;
    }

    public CameraSetting getDayCameraSetting() {
        // camera[0] is the block at record offset 686, and camera[1], returned by the next getter,
        // is the block at 716.
        return this.deviceSetting.camera[0];
    }

    public CameraSetting getNightCameraSetting() {
        return this.deviceSetting.camera[1];
    }

    /**
     * trigger[0] is the block at record offset 386. The two getters below return trigger[1] at 436
     * and trigger[2] at 486.
     */
    public TriggerSetting getPirSetting() { return this.deviceSetting.trigger[0]; }

    public TriggerSetting getDoorbellSetting() {
        return this.deviceSetting.trigger[1];
    }

    public TriggerSetting getWakeButtonSetting() {
        return this.deviceSetting.trigger[2];
    }


    /************************************************************************************
     * 数量类型的解析都写成公共式样
     ************************************************************************************/
    private boolean byteArrayToBoolean(final byte[] buf, int beginIndex) {
        // Any nonzero byte counts as true, so a stored 0x02 reads as true, just as the 1 the
        // packers write does.
        if ((buf[beginIndex] & 0xFF) != 0x00) {
            return true;
        }
        return false;
    }

    private int byteArrayToUnsignedChar(final byte[] buf, int beginIndex) {
        // The mask turns the signed Java byte into 0 to 255, so 0xFF reads as 255 rather than -1.
        return buf[beginIndex] & 0xFF;
    }

    private int byteArrayToInt(final byte[] buf, int beginIndex) {
        // Combines four bytes with the low byte first and keeps the sign of the top byte. For
        // example, C4 FF FF FF reads as -60, which is how the signed rssi field is read.
        return ((buf[beginIndex + 3] & 0xFF) << 24) | ((buf[beginIndex + 2] & 0xFF) << 16) | ((buf[beginIndex + 1] & 0xFF) << 8) | (buf[beginIndex] & 0xFF);
    }

    private int byteArrayToUnsignedShort(final byte[] buf, int beginIndex){
        // Gives 0 to 65535 with the low byte first, so 2C 01 reads as 300.
        return ((buf[beginIndex + 1] & 0xFF) << 8) | (buf[beginIndex] & 0xFF);
    }

    private long byteArrayToUnsignedLong(final byte[] buf, int beginIndex) {
        // Masking the signed int into a long keeps all 32 bits as an unsigned value, so FF FF FF
        // FF reads as 4294967295 instead of -1.
        return byteArrayToInt(buf, beginIndex) & 0xFFFFFFFFL;
    }

    //比较复杂 buf是从哪个字节开始 读取了多少个字节 读取来的是多少个字节
    private String byteArrayToString(final byte[] buf, int beginIndex, int byteLength) {
        // Reads up to byteLength bytes and stops at the first zero byte, so with a width of 8, the
        // bytes "abc", 0, "xyz" give "abc", and anything after the zero is ignored. If no zero is
        // found, all byteLength bytes are used. The bytes are decoded with the platform default
        // charset, which is UTF-8 on Android, matching what putString writes. An all-zero field
        // gives an empty string, never null.
        int lenght;
        for (lenght = 0; lenght < byteLength; lenght++) {
            if (buf[beginIndex + lenght] == 0) {
                break;
            }
        }
        return new String(buf, beginIndex, lenght);
    }

    /************************************************************************************
     * 将Byte数组解析成不同结构体的核心函数
     ************************************************************************************/
    private AlarmSetting byteArrayToAlarmSetting(final byte[] buf, int beginIndex) {
        // Reads only the seven flag bytes at 0 to 6. Bytes 7 to 10 of the 11-byte block are
        // skipped by the callers, which step over AlarmSetting.length.
        AlarmSetting setting = new AlarmSetting();
        setting.enable = byteArrayToBoolean(buf, beginIndex + 0);
        setting.pir = byteArrayToBoolean(buf, beginIndex + 1);
        setting.doorbell = byteArrayToBoolean(buf, beginIndex + 2);
        setting.lowBattery = byteArrayToBoolean(buf, beginIndex + 3);
        setting.sdError = byteArrayToBoolean(buf, beginIndex + 4);
        setting.sdLow = byteArrayToBoolean(buf, beginIndex + 5);
        setting.fileDone = byteArrayToBoolean(buf, beginIndex + 6);
        return setting;
    }

    private SystemSetting byteArrayToSystemSetting(final byte[] buf, int beginIndex) {
        // Reads the 172-byte system block at the same offsets parseSystemSetting writes. The three
        // 4-byte numbers come back as unsigned longs, and the single bytes come back as 0 to 255.
        SystemSetting setting = new SystemSetting();
        setting.did = byteArrayToString(buf, beginIndex + 0, 32);
        setting.adminPassword = byteArrayToString(buf, beginIndex + 32, 32);
        setting.security = byteArrayToString(buf, beginIndex + 64, 32);
        setting.timeFormat = byteArrayToUnsignedChar(buf, beginIndex + 96);
        setting.hwVer = byteArrayToString(buf, beginIndex + 97, 8);
        setting.swVer = byteArrayToString(buf, beginIndex + 105, 8);
        setting.mcuVer = byteArrayToString(buf, beginIndex + 113, 8);
        setting.batteryLevel = byteArrayToUnsignedChar(buf, beginIndex + 121);
        setting.batteryValue = byteArrayToUnsignedChar(buf, beginIndex + 122);
        setting.uuid = byteArrayToUnsignedLong(buf, beginIndex + 123);
        setting.overwrite = byteArrayToBoolean(buf, beginIndex + 127);
        setting.powerSavingTime = byteArrayToUnsignedShort(buf, beginIndex + 128);
        setting.sdTotalCapacity = byteArrayToUnsignedLong(buf, beginIndex + 130);
        setting.sdFreeCapacity = byteArrayToUnsignedLong(buf, beginIndex + 134);
        setting.deviceType = byteArrayToString(buf, beginIndex + 138, 10);
        setting.customerNmae = byteArrayToUnsignedChar(buf, beginIndex + 148);
        setting.led[0] = byteArrayToBoolean(buf, beginIndex + 149);
        setting.led[1] = byteArrayToBoolean(buf, beginIndex + 150);
        setting.led[2] = byteArrayToBoolean(buf, beginIndex + 151);
        setting.powerType = byteArrayToUnsignedChar(buf, beginIndex + 152);

        // 跳过powerType之后的8个保留字节
        beginIndex = beginIndex + (152 + 1);
        beginIndex += 8;

        setting.alarm = byteArrayToAlarmSetting(buf, beginIndex);

        return setting;
    }

    private ModuleSetting byteArrayToModuleSetting(final byte[] buf, int beginIndex) {
        // Only the first two bytes of the 10-byte module block are read.
        ModuleSetting setting = new ModuleSetting();
        setting.type = byteArrayToUnsignedChar(buf, beginIndex + 0);
        setting.status = byteArrayToUnsignedChar(buf, beginIndex + 1);
        return setting;
    }

    private WifiSetting byteArrayToWifiSetting(final byte[] buf, int beginIndex) {
        // The two passwords take 64 bytes each and the two SSIDs 32 each, so rssi sits at 192 as a
        // signed four-byte value, for example -60. Bytes 196 to 203 of the 204-byte block are not
        // read.
        WifiSetting setting = new WifiSetting();
        setting.apSsid = byteArrayToString(buf, beginIndex + 0, 32);
        setting.apPassword = byteArrayToString(buf, beginIndex + 32, 64);
        setting.ssid = byteArrayToString(buf, beginIndex + 96, 32);
        setting.password = byteArrayToString(buf, beginIndex + 128, 64);
        setting.rssi = byteArrayToInt(buf, beginIndex + 192);
        return setting;
    }

    private TriggerSetting byteArrayToTriggerSetting(final byte[] buf, int beginIndex) {
        // Reads the 50-byte trigger block in the layout parseTriggerSetting writes. The two times
        // are unsigned 32-bit values and lcdDisplayTime is unsigned 16-bit.
        TriggerSetting setting = new TriggerSetting();

        setting.enable = byteArrayToBoolean(buf, beginIndex + 0);
        setting.enableCapture = byteArrayToBoolean(buf, beginIndex + 1);
        setting.sensitivity = byteArrayToUnsignedChar(buf, beginIndex + 2);
        setting.volume = byteArrayToUnsignedChar(buf, beginIndex + 3);
        setting.delayCaptureTime = byteArrayToUnsignedLong(buf, beginIndex + 4);
        setting.resetTime = byteArrayToUnsignedLong(buf, beginIndex + 8);
        setting.lcd = byteArrayToBoolean(buf, beginIndex + 12);
        setting.track = byteArrayToUnsignedChar(buf, beginIndex + 13);
        setting.lcdDisplayTime = byteArrayToUnsignedShort(buf, beginIndex + 14);
        setting.captureCount = byteArrayToUnsignedChar(buf, beginIndex + 16);
        setting.captureMode = byteArrayToUnsignedChar(buf, beginIndex + 17);
        setting.recordTime = byteArrayToUnsignedChar(buf, beginIndex + 18);
        setting.infrared = byteArrayToBoolean(buf, beginIndex + 19);
        // Bytes 20 to 27 are skipped, so the first alarm starts at 28 and the second at 28 + 11 =
        // 39, ending at 50.
        beginIndex += 28;
        setting.alarm[0] = byteArrayToAlarmSetting(buf, beginIndex + 0);
        setting.alarm[1] = byteArrayToAlarmSetting(buf, beginIndex + AlarmSetting.length);

        return setting;
    }

    private CameraSetting byteArrayToCameraSetting(final byte[] buf, int beginIndex) {
        // Reads bytes 0 to 21 of the 30-byte camera block. Bytes 22 to 29 are not read.
        CameraSetting setting = new CameraSetting();
        setting.contrast = byteArrayToUnsignedLong(buf, beginIndex + 0);
        setting.brightness = byteArrayToUnsignedLong(buf, beginIndex + 4);
        setting.saturation = byteArrayToUnsignedLong(buf, beginIndex + 8);
        setting.bitrate = byteArrayToUnsignedShort(buf, beginIndex + 12);
        setting.framerate = byteArrayToUnsignedChar(buf, beginIndex + 14);
        setting.flip = byteArrayToBoolean(buf, beginIndex + 15);
        setting.mirror = byteArrayToBoolean(buf, beginIndex + 16);
        setting.frequency = byteArrayToUnsignedChar(buf, beginIndex + 17);
        setting.width = byteArrayToUnsignedShort(buf, beginIndex + 18);
        setting.height = byteArrayToUnsignedShort(buf, beginIndex + 20);
        return setting;
    }

    private DeviceSetting byteArrayToDeviceSetting(final byte[] buf, int beginIndex) {
        // Each section starts where the one before it ends. With beginIndex 0 the system block is
        // at 0, the module block at 172, Wi-Fi at 182, the six triggers at 386, 436, 486, 536, 586
        // and 636, the cameras at 686, 716 and 746, and the crc at 776.
        DeviceSetting setting = new DeviceSetting();
        setting.system = byteArrayToSystemSetting(buf,beginIndex);
        beginIndex += SystemSetting.length;
        setting.module = byteArrayToModuleSetting(buf, beginIndex);
        beginIndex += ModuleSetting.length;
        setting.wifi = byteArrayToWifiSetting(buf, beginIndex);
        beginIndex += WifiSetting.length;
        setting.trigger[0] = byteArrayToTriggerSetting(buf, beginIndex);
        beginIndex += TriggerSetting.length;
        setting.trigger[1] = byteArrayToTriggerSetting(buf, beginIndex);
        beginIndex += TriggerSetting.length;
        setting.trigger[2] = byteArrayToTriggerSetting(buf, beginIndex);
        beginIndex += TriggerSetting.length;
        // trigger[3] to trigger[5] and camera[2] are not created by the DeviceSetting constructor.
        // They get their objects only here.
        setting.trigger[3] = byteArrayToTriggerSetting(buf, beginIndex);
        beginIndex += TriggerSetting.length;
        setting.trigger[4] = byteArrayToTriggerSetting(buf, beginIndex);
        beginIndex += TriggerSetting.length;
        setting.trigger[5] = byteArrayToTriggerSetting(buf, beginIndex);
        beginIndex += TriggerSetting.length;
        setting.camera[0] = byteArrayToCameraSetting(buf, beginIndex);
        beginIndex += CameraSetting.length;
        setting.camera[1] = byteArrayToCameraSetting(buf, beginIndex);
        beginIndex += CameraSetting.length;
        setting.camera[2] = byteArrayToCameraSetting(buf, beginIndex);
        beginIndex += CameraSetting.length;
        // The crc takes the last two bytes, 776 and 777, bringing the total to the 778 bytes that
        // setData requires.
        setting.crc = byteArrayToUnsignedShort(buf,beginIndex);
        return setting;
    }


    /*****************************
     * varible
     ******************************/
    /**
     * class DeviceSetting
     */
    public static class DeviceSetting {
        /**
         * 778 = 172 (system) + 10 (module) + 204 (Wi-Fi) + 6 × 50 (triggers) + 3 × 30 (cameras) +
         * 2 (crc). It must match the sum of the steps in byteArrayToDeviceSetting.
         */
        public static final int length = 778;
        public SystemSetting system;
        public ModuleSetting module;
        public WifiSetting wifi;
        public TriggerSetting[] trigger = new TriggerSetting[6];
        public CameraSetting[] camera = new CameraSetting[3];
        public int crc;

        /**
         * Creates only trigger[0] to trigger[2] and camera[0] and camera[1], so on a newly
         * constructed object the other slots stay null until a decode fills them.
         */
        public DeviceSetting() {
            this.system = new SystemSetting();
            this.module = new ModuleSetting();
            this.wifi = new WifiSetting();
            this.trigger[0] = new TriggerSetting();
            this.trigger[1] = new TriggerSetting();
            this.trigger[2] = new TriggerSetting();
            this.camera[0] = new CameraSetting();
            this.camera[1] = new CameraSetting();
            this.crc = 0;
        }
    }

    /**
     * class SystemSetting
     */
    public static class SystemSetting {
        /**
         * 172 = 161, the offset of the alarm block, + 11, the alarm length.
         */
        public static final int length = 172;

        public int[] Reserved = new int[8];
        public String did;                                              /* 设备唯一标识 */
        public String adminPassword;                                    /* 管理员密码 */
        public String security;                                         /* 设备安全码 */
        public int timeFormat;                                          /* 时间格式 */
        public String hwVer;                                            /* 硬件版本号 */
        public String swVer;                                            /* 软件版本号 */
        public String mcuVer;                                           /* MCU版本号 */
        public int batteryLevel;                                        /* 电池电量 */
        public int batteryValue;                                   /* 电池电压 */
        public long uuid;                                               /* 随机唯一标识 */
        public boolean overwrite;                                       /* sd卡满覆盖 */
        public int powerSavingTime;                                     /* 休眠时间 */
        /**
         * Stored as one byte at 148, so a decoded value is always from 0 to 255.
         */
        public int customerNmae;
        /**
         * Stored as four bytes at 130 and decoded as an unsigned 32-bit value.
         */
        public long sdTotalCapacity;
        public long sdFreeCapacity;                                     /* SD卡剩余空间 */
        public String deviceType;
        public int powerType;

        public boolean[] led = new boolean[3];                          /* led 灯状态 */
        public AlarmSetting alarm;

        /**
         * Starts every string field as an empty string, so putString and getHardwardVersion do not
         * meet null on a fresh object. Fields not set here keep Java defaults: false for overwrite
         * and the LEDs, and 0 for the numbers.
         */
        public SystemSetting() {
            this.did = "";
            this.adminPassword = "";
            this.security = "";
            this.timeFormat = 0;
            this.hwVer = "";
            this.swVer = "";
            this.mcuVer = "";
            this.batteryLevel = 0;
            this.batteryValue = 0;
            this.uuid = 0;
            this.deviceType = "";
            this.alarm = new AlarmSetting();
        }

        /**
         * Puts a dot between each pair of characters, so "123" gives "1.2.3" and an empty string
         * gives an empty string. Each character becomes its own part, so "1.0" gives "1...0".
         */
        private String byteToVersion(char[] bytes) {
            String ver = "";
            for (int i = 0; i < bytes.length; i++) {
                if (i != 0) {
                    ver = ver + ".";
                }
                ver = ver + bytes[i];
            }
            return ver;
        }

        public String getHardwardVersion() {
            return byteToVersion(hwVer.toCharArray());
        }
    }

    /**
     * Class ModuleSetting
     */
    public static class ModuleSetting {
        /**
         * Only bytes 0 and 1 hold fields. The remaining eight bytes of the block are neither read
         * nor written here.
         */
        public static final int length = 10;
        public int[] Reserved = new int[8];
        public int type;
        public int status;

        public ModuleSetting() {
            this.type = 0;
            this.status = 0;
        }
    }

    /**
     * Class WifiSetting
     */
    public static class WifiSetting {
        /**
         * 204 = 32 + 64 + 32 + 64 for the four strings, + 4 for rssi, + 8 bytes that are not read.
         */
        public static final int length = 204;

        public int[] Reserved = new int[8];
        public String apSsid;
        public String apPassword;
        public String ssid;
        public String password;
        public int rssi;

        public WifiSetting() {
            this.apSsid = "";
            this.apPassword = "";
            this.ssid = "";
            this.password = "";
            this.rssi = 0;
        }
    }

    /**
     * class TriggerSetting
     */
    public static class TriggerSetting {
        /**
         * 50 = 28 bytes of fields and gap, + 2 × 11 for the two alarm blocks.
         */
        public static final int length = 50;

        public int[] Reserved = new int[8];
        /**
         * alarm[0] is returned by getPushAlarm and alarm[1] by getModuleAlarm. They are stored at
         * block offsets 28 and 39.
         */
        public AlarmSetting[] alarm = new AlarmSetting[2];

        public boolean enable;                                                  /* 是否使能 */
        public boolean enableCapture;                                           /* 是否使能抓拍 */
        public int sensitivity;                                                 /* 灵敏度 */
        public int volume;                                                      /* 音量 */
        public long delayCaptureTime;                                           /* 多久开始抓拍*/
        public long resetTime;                                                  /* 复位时间 */
        public boolean lcd;
        public int track;
        public int lcdDisplayTime;                                              /* LCD显示时间 */
        public int captureCount;
        public int captureMode;
        public int recordTime;
        public boolean infrared;

        /**
         * Sets sensitivity to 1 and lcd to true. The fields not set here, such as track,
         * lcdDisplayTime and the capture values, keep Java's default of 0 or false.
         */
        public TriggerSetting() {
            this.alarm[0] = new AlarmSetting();
            this.alarm[1] = new AlarmSetting();
            this.enable = false;
            this.enableCapture = false;
            this.sensitivity = 1;
            this.volume = 0;
            this.delayCaptureTime = 0;
            this.resetTime = 0;
            this.lcd = true;
        }

        public AlarmSetting getPushAlarm() {
            return alarm[0];
        }

        public AlarmSetting getModuleAlarm() {
            return alarm[1];
        }
    }

    /**
     * class CameraSetting
     */
    public static class CameraSetting {
        /**
         * 30 = 22 bytes of fields, + 8 bytes that are neither read nor written.
         */
        public static final int length = 30;
        public int[] reserved = new int[8];
        public long contrast;
        public long brightness;
        public long saturation;
        public int bitrate;
        public int framerate;
        public boolean flip;
        public boolean mirror;
        public int frequency;
        public int width;
        public int height;

        /**
         * The defaults shown here apply only to objects built directly. A decode overwrites every
         * field from the buffer.
         */
        public CameraSetting() {
            this.contrast = 0;
            this.brightness = 0;
            this.saturation = 0;
            this.bitrate = 512;
            this.framerate = 10;
            this.flip = false;
            this.mirror = false;
            this.frequency = 2;
            this.width = 640;
            this.height = 352;
        }
    }

    /**
     * class AlarmSetting
     */
    public static class AlarmSetting {
        /**
         * 11 = 7 flag bytes, + 4 bytes that stay zero when packed and are not read when decoded.
         */
        public static final int length = 11;

        public int[] Reserved = new int[4];
        public boolean enable;                                              /* 是否使能推送 */
        public boolean pir;                                                 /* 是否使能推送PIR警告 */
        public boolean doorbell;                                            /* 是否使能推送门铃警告 */
        public boolean lowBattery;                                          /* 设备低电量警告 */
        public boolean sdError;                                             /* SD卡故障警告 */
        public boolean sdLow;                                               /* SD卡容量小警告 */
        public boolean fileDone;

        public AlarmSetting() {
            this.enable = false;
            this.pir = false;
            this.doorbell = false;
            this.lowBattery = false;
            this.sdError = false;
            this.sdLow = false;
            this.fileDone = false;
        }
    }
}
