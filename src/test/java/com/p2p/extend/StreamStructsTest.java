package com.p2p.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velvalia.app02hd.Packet;

import org.junit.Test;

public class StreamStructsTest {

    @Test
    public void headsReadTheBytesAsTheSendersWriteThem() {
        // a packet as P2PDev.sendIOCtrl lays it out: size of what follows, type, then the head
        byte[] p = new byte[20 + 300];
        System.arraycopy(Packet.intToByteArray_Little(16 + 300), 0, p, 0, 4);
        p[3] = 4;
        p[4] = (byte) 0xB4; // type 180
        p[6] = 0x2C; // 300
        p[7] = 0x01;
        p[8] = 0x5A;
        AVStreamIOHead stream = new AVStreamIOHead();
        stream.setData(p);
        assertEquals(4, stream.getStreamIOType());
        assertEquals(316, stream.getDataSize());
        AVIOCtrlHead io = new AVIOCtrlHead();
        io.setData(p, 4);
        assertEquals(180, io.getIOCtrlType());
        assertEquals(300, io.getDataSize());
        assertEquals(0x5A, io.getXorKey());
        io.setData(p, p.length - 8); // no room for a head: cleared
        assertEquals(0, io.getDataSize());

        byte[] f = new byte[16];
        f[0] = 0x00;
        f[1] = 0x05; // 1280 ADPCM
        f[3] = 41; // download: percent less one
        f[5] = 7;
        f[6] = (byte) 0xF0;
        f[7] = (byte) 0xFF; // -16
        System.arraycopy(Packet.intToByteArray_Little(160), 0, f, 8, 4);
        System.arraycopy(Packet.intToByteArray_Little(0xF0000000), 0, f, 12, 4);
        AVFrameHead frame = new AVFrameHead();
        frame.setData(f, 0);
        assertEquals(1280, frame.getCodecID());
        assertEquals(160, frame.getDataSize());
        assertEquals(0xF0000000L, frame.getTimeStamp());
        assertEquals(7, frame.getAdpcmAudioIndex());
        assertEquals(-16, frame.getAdpcmPreSample());
        assertEquals(42, frame.getPercentage());

        Ex_AuthHead auth = new Ex_AuthHead();
        auth.setData(new byte[] { 3, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        assertEquals(3, auth.getAuthType());
        assertEquals(16, auth.getDataSize());
    }

    @Test
    public void dayTimeCarriesUtcToTheSecondWithMonthsOneToTwelve() {
        long t = 1700000000123L; // 2023-11-14 22:13:20.123 UTC
        byte[] b = Ex_DayTime_t.parseContentUtc(t);
        assertArrayEquals(new byte[] { (byte) 0xE7, 0x07, 11, 14, 22, 13, 20, 0 }, b);
        Ex_DayTime_t d = new Ex_DayTime_t(b);
        assertEquals(11, d.month);
        d.month -= 1; // as WHS does before getTimeInMillis
        assertEquals(1700000000000L, d.getTimeInMillis(true));
    }

    @Test
    public void requestsPutTheirFieldsInPlace() {
        byte[] list = Ex_IOCTRLListEventReq.parseConent(2, 1700000000000L, 1700086400000L, (byte) 1, (byte) 0);
        assertEquals(24, list.length);
        assertEquals(2, Packet.byteArrayToInt_Little(list, 0));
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
        assertEquals(0x3456789A, Packet.byteArrayToInt_Little(play, 16));
        assertEquals(0x12, Packet.byteArrayToInt_Little(play, 20));

        assertArrayEquals(new byte[] { 1, 3, 2, 5, 1, 0, 0, 0 }, new Ex_IOCTRLTimestamp(true, 3, 2, 5, 1).getBytes());
    }

    @Test
    public void netDevInfoGivesDottedAddresses() {
        byte[] b = new byte[32];
        b[0] = 2;
        b[16] = (byte) 192;
        b[17] = (byte) 168;
        b[19] = 7;
        b[20] = 10;
        Ex_IOCTRLGetOnetDevInfoResp r = new Ex_IOCTRLGetOnetDevInfoResp(b, 0);
        assertEquals(2, r.getUser_login());
        assertEquals("192.168.0.7", r.getNetLanIP());
        assertEquals("10.0.0.0", r.getNetWanIP());
        assertEquals("", new Ex_IOCTRLGetOnetDevInfoResp(b, 4).getNetLanIP()); // too short from 4
    }
}
