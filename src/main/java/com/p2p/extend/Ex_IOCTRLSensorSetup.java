/*
 * Decodes the RF sensor list that the device sends as back-to-back 28-byte records, and builds the
 * small request bodies for listing and pairing sensors. setSensorData parses each record into this
 * object's fields, which are then copied out as a SensorInfo. One instance therefore works as a
 * reusable cursor whose fields change on every parse. The index counter restarts at each list
 * walk, numbers records from 0, and separates the first three stored positions from the sensors
 * that follow.
 */
package com.p2p.extend;

import android.util.Log;

import com.velvalia.app02hd.Packet;
import com.velvalia.sensor.SensorInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ex_IOCTRLSensorSetup
{
    public static final int LEN_PAIRRING_RESP   = 0x0010;
    public static final int LEN_LIST            = 0x0150;
    public static final int LEN_SENSOR          = 28;

    public static final int LEN_SENSOR_ADD      = 0x0020;



    /** 센서설치 */
    public static final int SET_RF_PAIRING_REQ          = 0x00b0;
    public static final int SET_RF_PAIRING_RESP         = 0x00b1;
    /** 센서목록을 요청한다. */
    public static final int GET_RF_DEVICE_LIST_REQ      = 0x00b4;
    /** 센서목록조회를 응답한다. */
    public static final int GET_RF_DEVICE_LIST_RESP     = 0x00b5;
    /** 요청하는 센서를 설정한다. */
    public static final int SET_RF_ADD_DEVICE_REQ       = 0x00b2;
    /** 센서설정을 응답한다. */
    public static final int SET_RF_ADD_DEVICE_RESP      = 0x00b3;


    private int index = 0;
    private byte[]  sensorId        = new byte[4];
    private byte    enable;
    private byte    type, alarm, nodeId, misc;
    private byte    position;
    private byte[]  bytSensorName   = new byte[18];
    private String  sensorName = "";

    public Ex_IOCTRLSensorSetup() { reset(); }

    /**
     * Walks records at offsets 0, 28, 56 and so on while a whole record fits, ignoring shorter
     * trailing bytes. A record is kept only if it is enabled and the counter is past 3 after
     * incrementing, that is from the fourth record on. For LEN_LIST (336) bytes that is 12
     * records, of which at most 9 are returned.
     */
    public List<SensorInfo> getSensorList(final byte[] data) {
        List<SensorInfo> mList = new ArrayList<>();
        this.index = 0;
        int len = 0;

        if (data.length >= LEN_SENSOR) {
            do {
                SensorInfo sensor = this.getSensorInfo(data, len);
                index++;
                // the first three entries are the stored positions
                if (sensor.isEnable() && index > 3) {
                    mList.add(sensor);
                }
                len = len + LEN_SENSOR;
            } while (len + LEN_SENSOR <= data.length);
        }
        return mList;
    }

    /**
     * Same walk, but keeps the first three records whatever their enable flag, stopping after the
     * third or when the data runs out.
     */
    public List<SensorInfo> getStoredPositionList(final byte[] data) {
        List<SensorInfo> mList = new ArrayList<>();
        this.index = 0;
        int len = 0;

        if (data.length >= LEN_SENSOR) {
            do {
                SensorInfo sensor = this.getSensorInfo(data, len);
                this.index++;
                mList.add(sensor);

                len = len + LEN_SENSOR;
            } while (len + LEN_SENSOR <= data.length && index < 3);
        }
        return mList;
    }

    public SensorInfo getSensorInfo(final byte[] con, final int position) {
        this.setSensorData(con, position);
        return this.getSensorInfo();
    }

    /**
     * 감지기정보를 설정한다.
     *
     * @param pos    처음위치
     */
    public int setSensorData(final byte[] con, final int pos) {
        int nPos = pos;
        final String tag = "Ex_IOCTRLSensorSetup";
        final String errSetData = "setSensorData error, ";
        // A null array, a negative start or fewer than 28 bytes left resets every field, including
        // index, and logs the error. pos is then returned unchanged, so the next getSensorInfo
        // gives an empty sensor.
        if (con == null || pos < 0 || con.length - pos < LEN_SENSOR) {
            reset();
            Log.e(tag, errSetData);
        }
        else {
            // Record layout: a 4-byte id, then one byte each for enable, type, alarm, node id,
            // misc and position, then an 18-byte name, for 4 + 6 + 18 = 28 = LEN_SENSOR bytes.
            System.arraycopy(con, nPos, this.sensorId,  0, 4);      nPos += 4;
            this.enable         = con[nPos];  nPos += 1;
            this.type           = con[nPos];  nPos += 1;
            this.alarm          = con[nPos];  nPos += 1;
            this.nodeId         = con[nPos];  nPos += 1;
            this.misc           = con[nPos];  nPos += 1;
            this.position       = con[nPos];  nPos += 1;

            System.arraycopy(con, nPos, bytSensorName, 0, bytSensorName.length);

            try {
                // Decodes the 18 name bytes as UTF-8 and removes every NUL character, not only
                // trailing ones.
                this.sensorName = new String(con, nPos, bytSensorName.length, "UTF-8").replace("\0", "");
            } catch (UnsupportedEncodingException e) {
                Log.e("TAG", "Sensor Parse error:" + e.toString());
                e.printStackTrace();
            }
            Log.v(tag, index + " " + (enable == 0x01) + " pos:" + position + " type:" + type + " id:" + Packet.byteArrayToInt_Little(sensorId) + " arm:" + alarm + " node:" + nodeId + " misc:" + misc + " name:" + sensorName);
        }
        // nPos is not advanced past the name, so the returned offset is pos + 10, the start of the
        // name.
        return nPos;
    }

    public SensorInfo getSensorInfo() {
        return new SensorInfo(
                this.index, this.sensorId, this.enable, this.type,
                this.alarm, this.nodeId, this.misc, this.position, this.sensorName);
    }

    /**
     * The list request is eight zero bytes.
     */
    public static byte[] getBytsForSensorList() {
        return new byte[0x08];
    }

    /**
     * 사용자가 요청하는 감지기를 설정한다.
     */
    public static byte[] getBytsForSensorPairring(final byte queryType)
    {
        // Pairing request: eight bytes, all zero except the query type at offset 5.
        final byte[] byts = new byte[0x08];
        byts[5] = queryType;
        return byts;
    }


    private void reset() {
        this.index = 0;
        this.enable = 0;
        this.type = 0;
        this.alarm = 0;
        this.nodeId = 0;
        this.misc = 0;
        this.position = 0;
        this.sensorName = "";
        Arrays.fill(this.sensorId, (byte) 0);
        Arrays.fill(this.bytSensorName, (byte) 0x00);
    }
}
