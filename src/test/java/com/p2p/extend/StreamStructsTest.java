/*
 * Checks that the stream structs read and write their fields at fixed byte offsets. It covers the
 * IO control head parsed from a packet, the UTC day-time bytes and their round trip back to
 * milliseconds, and the request builders' layouts. It also checks that a setting's UTF-8 text is
 * cut so it stays inside its field.
 */
package com.p2p.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velvalia.app02hd.Packet;

import org.junit.Test;

public class StreamStructsTest {

    @Test
    public void ioCtrlHeadReadsTheBytesAsTheSendersWriteThem() {
        // a packet as P2PDev.sendIOCtrl lays it out: size of what follows, type, then the head
        byte[] p = new byte[20 + 300];
        System.arraycopy(Packet.intToByteArray_Little(16 + 300), 0, p, 0, 4);
        p[3] = 4;
        // 0xB4 is 180; the type starts at offset 4, the start that setData is given below.
        p[4] = (byte) 0xB4; // type 180
        // The data size is little-endian from offset 6: 0x2C + 0x01 * 256 = 44 + 256 = 300.
        p[6] = 0x2C; // 300
        p[7] = 0x01;
        p[8] = 0x5A;
        AVIOCtrlHead io = new AVIOCtrlHead();
        io.setData(p, 4);
        assertEquals(180, io.getIOCtrlType());
        assertEquals(300, io.getDataSize());
        assertEquals(0x5A, io.getXorKey());
        // Only 8 bytes remain after this offset, fewer than a head takes, so the fields read as
        // zero.
        io.setData(p, p.length - 8); // no room for a head: cleared
        assertEquals(0, io.getDataSize());
    }

    @Test
    public void dayTimeCarriesUtcToTheSecondWithMonthsOneToTwelve() {
        long t = 1700000000123L; // 2023-11-14 22:13:20.123 UTC
        byte[] b = Ex_DayTime_t.parseContentUtc(t);
        assertArrayEquals(new byte[] { (byte) 0xE7, 0x07, 11, 14, 22, 13, 20, 0 }, b);
        Ex_DayTime_t d = new Ex_DayTime_t(b);
        assertEquals(11, d.month);
        // The struct holds months 1 to 12, so the value is lowered by one before the conversion.
        d.month -= 1; // as WHS does before getTimeInMillis
        // The 123 ms are gone because the struct only carries whole seconds.
        assertEquals(1700000000000L, d.getTimeInMillis(true));
    }

    @Test
    public void requestsPutTheirFieldsInPlace() {
        // The stop time is exactly one day (86400000 ms) after the start, so the day byte goes
        // from 14 to 15.
        byte[] list = Ex_IOCTRLListEventReq.parseConent(2, 1700000000000L, 1700086400000L, (byte) 1, (byte) 0);
        assertEquals(24, list.length);
        assertEquals(2, Packet.byteArrayToInt_Little(list, 0));
        // A day-time struct keeps its day at offset 3, and the start struct begins at byte 4,
        // after the int channel.
        assertEquals(14, list[4 + 3]); // start day
        assertEquals(15, list[12 + 3]); // stop day
        assertEquals(1, list[20]);

        byte[] remove = Ex_IOCTRLRemoveEventReq.parseConent(0, 1700000000000L, (byte) 1, 1);
        assertEquals(16, remove.length);
        assertArrayEquals(Ex_DayTime_t.parseContentUtc(1700000000000L), java.util.Arrays.copyOfRange(remove, 4, 12));
        assertEquals(1, remove[12]);
        assertEquals(1, remove[14]);

        byte[] play = Ex_IOCTRLPlayRecord.parseConent(1, 1, 16, 0x123456789AL);
        assertEquals(24, play.length);
        assertEquals(16, Packet.byteArrayToInt_Little(play, 4));
        // The 40-bit value is split into two ints: the low 32 bits 0x3456789A at 16 and the rest,
        // 0x12, at 20.
        assertEquals(0x3456789A, Packet.byteArrayToInt_Little(play, 16));
        assertEquals(0x12, Packet.byteArrayToInt_Little(play, 20));
    }

    @Test
    public void systemSettingTextTakesItsUtf8BytesWithinItsField() throws Exception {
        Ex_IOCTRLSensorCamExtendSettingResp.SystemSetting s = new Ex_IOCTRLSensorCamExtendSettingResp.SystemSetting();
        s.adminPassword = "P\u00e4ssw\u00f6rd";
        s.security = "sec";
        byte[] b = Ex_IOCTRLSensorCamExtendSettingResp.parseSystemSetting(s);
        byte[] pw = s.adminPassword.getBytes("UTF-8");
        // The two accented characters take two UTF-8 bytes each, so the password is 10 bytes long
        // at offset 32.
        assertArrayEquals(pw, java.util.Arrays.copyOfRange(b, 32, 32 + pw.length));
        assertEquals(0, b[32 + pw.length]);

        // a longer one is cut before the character that does not fit, and the next field stays
        s.adminPassword = "0123456789012345678901234567890\u00fcxyzw";
        b = Ex_IOCTRLSensorCamExtendSettingResp.parseSystemSetting(s);
        // The 31 ASCII bytes fill the field up to its final zero byte. The two-byte ü would run
        // past it, so it is dropped, along with all that follows.
        assertArrayEquals("0123456789012345678901234567890".getBytes("UTF-8"), java.util.Arrays.copyOfRange(b, 32, 63));
        assertEquals(0, b[63]);
        assertArrayEquals(new byte[] { 's', 'e', 'c', 0 }, java.util.Arrays.copyOfRange(b, 64, 68));
    }
}
