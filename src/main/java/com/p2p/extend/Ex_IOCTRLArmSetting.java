/*
 * Holds the siren and arm/disarm schedule state decoded from a device response, and builds 44-byte
 * request bodies to change it. setData reads fixed offsets from a response. The two getBytes
 * overloads build requests from their arguments alone and ignore the stored fields. Each response
 * code is its request code plus one.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLArmSetting {
    public static final int GET_ARM_REQ = 0x00bc;
    public static final int GET_ARM_RESP = 0x00bd;

    public static final int SET_ARM_REQ = 0x00ba;
    public static final int SET_ARM_RESP = 0x00bb;

    public static final int LEN_HEAD = 44;

    private boolean bEnable = false;
    private int posSiren_volume = 0;
    private int siren_dur = 60;
    private boolean bArmEnable = false;
    private byte mArmHour = 0;
    private byte mArmMin = 0;
    private byte mArmRepeatWday = 0;

    private boolean bDisarmEnable = false;
    private byte mDisArmHour = 0;
    private byte mDisArmMin = 0;
    private byte mDisArmRepeatWday = 0;
    private boolean bAuthodized = false;
    private byte[] admin_password = new byte[32];

    public Ex_IOCTRLArmSetting() {
        reset();
    }

    public Ex_IOCTRLArmSetting(byte[] aResp) {
        setData(aResp);
    }

    private void reset() {
        bEnable = false;
        posSiren_volume = 0;
        siren_dur = 60;
        bArmEnable = false;
        mArmHour = 0;
        mArmMin = 0;
        mArmRepeatWday = 0;

        bDisarmEnable = false;
        mDisArmHour = 0;
        mDisArmMin = 0;
        mDisArmRepeatWday = 0;
        bAuthodized = false;
        Arrays.fill(admin_password, (byte) 0x01);
    }

    /**
     * Reads fixed offsets: 0 is enable, 1 the siren volume position and 2 the siren duration.
     * Bytes 4–7 hold the arm enable, hour, minute and repeat-weekday byte, 8–11 hold the same for
     * disarm, and 12 holds authorization. Callers must pass at least 13 bytes. Bytes are signed,
     * so a duration byte above 127 reads as negative. Authorization is true when byte 12 is zero.
     */
    public void setData(byte[] data) {
        bEnable = (data[0] == 0x01) ? true : false;
        posSiren_volume = data[1];
        siren_dur = data[2];
        bArmEnable = (data[4] == 0x01) ? true : false;
        mArmHour = data[5];
        mArmMin = data[6];
        mArmRepeatWday = data[7];
        bDisarmEnable = (data[8] == 0x01) ? true : false;
        mDisArmHour = data[9];
        mDisArmMin = data[10];
        mDisArmRepeatWday = data[11];
        bAuthodized = (data[12] == 0x00) ? true : false;
    }

    /**
     * Password request: byte 0 is the enable flag, and the password's default-charset bytes start
     * at offset 12. That leaves 32 bytes before the 44-byte buffer ends, and everything else stays
     * zero.
     */
    public byte[] getBytes(final boolean enable, final String password) {
        final byte[] byt = new byte[LEN_HEAD];
        Arrays.fill(byt, (byte) 0);
        byt[0] = (enable) ? (byte) 0x0001 : (byte) 0x0000;
        System.arraycopy(password.getBytes(), 0, byt, 12, password.getBytes().length);
        return byt;
    }

    /**
     * Siren request: enable at 0, volume position at 1 and duration at 2, each cut to one byte, so
     * a duration of 300 seconds would be sent as 44.
     */
    public byte[] getBytes(final boolean enable, final int volumePos, final int during) {
        final byte[] byt = new byte[LEN_HEAD];
        Arrays.fill(byt, (byte) 0);
        byt[0] = (enable) ? (byte) 0x0001 : (byte) 0x0000;
        byt[1] = (byte)volumePos;
        byt[2] = (byte)during;
        return byt;
    }

    public boolean getEnable() {
        return bEnable;
    }

    public boolean isAuthorized() {
        return bAuthodized;
    }

    public int getSirenVolumePosition() {
        return posSiren_volume;
    }



    /**
     * Maps the stored duration in seconds to a list index: 15 gives 0, 30 gives 1 and 60 (the
     * default) gives 2. Any other value falls back to 0.
     */
    public int getSirenDuringPosition() {
        // siren duration in seconds -> list position
        int posDur = 0;
            if (siren_dur == 15) posDur = 0;
            else if (siren_dur == 30) posDur = 1;
            else if (siren_dur == 60) posDur = 2;
        return posDur;
    }

    public int getSirenVolumeArray() {
        return 0;
    }

    public int getSirenDuringArray() {
        return 0;
    }
}
