package com.p2p.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvalia.app02hd.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOCtrlStructsTest {

    private static byte[] deviceInfo(int length, String model, byte[] fw) {
        byte[] b = new byte[length];
        System.arraycopy(model.getBytes(), 0, b, 0, model.length());
        System.arraycopy(fw, 0, b, 32, 4);
        System.arraycopy(Packet.intToByteArray_Little(2048), 0, b, 40, 4);
        b[49] = 1;
        return b;
    }

    @Test
    public void deviceInfoReadsModelVersionAndTailByLength() {
        Ex_IOCTRLDeviceInfoResp info = new Ex_IOCTRLDeviceInfoResp();
        byte[] b = deviceInfo(88, "WAPP-CS100", new byte[] { 4, 0, 1, 1 });
        b[52] = 9; // remote version, after two bytes of padding
        b[56] = 'M';
        info.setData(b, 0);
        assertEquals("WAPP-CS100", info.getModel());
        assertEquals("1.1.0.4", info.getFWVersion());
        assertEquals(2048, info.getTotal());
        assertTrue(info.firmwareNeedUpgrade());
        assertTrue(info.showMCU_Version());
        assertEquals("M", info.getMCU_Version());
        assertEquals("0.0.0.9", info.getServerFwVersion());
        assertEquals(1, info.getFWVersionObj().compareTo(com.util.FWVersion.create(false, new byte[] { 1, 0, 9, 9 })));

        b = deviceInfo(56, "GMPT", new byte[] { 0, 0, 0, 1 });
        b[50] = 7;
        info.setData(b, 0);
        assertFalse(info.showMCU_Version());
        assertEquals("0.0.0.7", info.getServerFwVersion());

        info.setData(new byte[55], 0); // too short: identity cleared
        assertEquals("", info.getModel());
    }

    @Test
    public void armSettingFlagsAndRequests() {
        byte[] b = new byte[44];
        b[0] = 1; b[1] = 3; b[2] = 30; b[4] = 2; b[8] = 1; b[12] = 0;
        Ex_IOCTRLArmSetting arm = new Ex_IOCTRLArmSetting(b);
        assertTrue(arm.getEnable());
        assertTrue(arm.isAuthorized());
        assertEquals(3, arm.getSirenVolumePosition());
        assertEquals(1, arm.getSirenDuringPosition());
        b[12] = 1;
        arm.setData(b);
        assertFalse(arm.isAuthorized());

        byte[] req = arm.getBytes(true, "admin");
        assertEquals(Ex_IOCTRLArmSetting.LEN_HEAD, req.length);
        assertEquals(1, req[0]);
        assertEquals("admin", new String(req, 12, 5));
        assertEquals(44, arm.getBytes(false, 2, 300)[2]);
    }

    @Test
    public void sensorListSkipsStoredPositionsAndDisabledSensors() {
        byte[] data = new byte[28 * 5 + 10];
        for (int i = 0; i < 5; i++) {
            System.arraycopy(Packet.intToByteArray_Little(100 + i), 0, data, i * 28, 4);
            data[i * 28 + 4] = (byte) (i == 3 ? 0 : 1);
            System.arraycopy(("S" + i).getBytes(), 0, data, i * 28 + 10, 2);
        }
        Ex_IOCTRLSensorSetup setup = new Ex_IOCTRLSensorSetup();
        java.util.List<com.velvalia.sensor.SensorInfo> list = setup.getSensorList(data);
        assertEquals(1, list.size());
        assertEquals("S4", list.get(0).name);
        assertEquals(3, setup.getStoredPositionList(data).size());
        assertEquals(0, setup.getSensorList(new byte[27]).size());
        assertEquals(2, Ex_IOCTRLSensorSetup.getBytsForSensorPairring((byte) 2)[5]);
    }

    @Test
    public void playRecordRespAndMotionMaskOffsets() {
        byte[] b = new byte[12];
        b[0] = 16; b[2] = 42; b[4] = 1;
        System.arraycopy(Packet.intToByteArray_Little(123456), 0, b, 8, 4);
        Ex_IOCTRLPlayRecordResp resp = new Ex_IOCTRLPlayRecordResp(b, 0);
        assertEquals(16, resp.getCmd());
        assertEquals(42, resp.getPercentage());
        assertEquals(1, resp.getResult());
        assertEquals(123456, resp.getFileSize());
        assertEquals(-1, new Ex_IOCTRLPlayRecordResp(new byte[4], 0).getCmd());
        assertArrayEquals(new byte[] { 15, 0, 50, 0, 0, 0, 0, 0, 7, 0, 0, 0 },
                new Ex_IOCTRLPlayRecordResp(50, 7).getByte());

        Ex_IOCTRLMotionMask mask = new Ex_IOCTRLMotionMask();
        mask.setMask("101");
        Ex_IOCTRLMotionMask back = new Ex_IOCTRLMotionMask();
        back.setData(mask.getByte(), 0);
        assertEquals(5, back.getDayMask());
        assertEquals(5, back.getNightMask());
        assertEquals("101", back.parseIntegerToBinary(back.getDayMask()));
    }
}
