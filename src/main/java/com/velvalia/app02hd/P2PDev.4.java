package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.syrevio.util.AESCodec;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_DayTime_t;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import com.velvalia.model.ModelHelper;
import com.util.FWVersion;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class P2PDev {

    private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
    long _id = 0;
    String cam_name = "";
    String dev_id1 = "";
    protected String view_pwd = "";
    protected Bitmap snapshot = null;

    public int m_nCurCamIndex = -1; // current Camera index
    long m_playbackUTCTime = 0;
    byte m_nAVDataChannel = 1;
    volatile boolean m_bGetRealPic = false;

    byte m_nextXorKeyForIO = 2;
    byte m_nextXorKeyForAudio = 3;
    int m_handleSession = -1;
    byte[] m_bytSessionKey = new byte[32];//just use 16bytes
    private ThreadRecvAVData m_threadRecvAVData = null;
    private ThreadPlayVideo m_threadPlayVideo = null;
    private P2PDev.ThreadDownload m_threadDownload = null;
    protected FIFO m_fifoVideo = new FIFO();
    private Ex_IOCTRLDeviceInfoResp stDevInfo = null;
    private final FWVersion mFWVerLocalImage = FWVersion.create(false, new byte[]{});
    private final FWVersion mFWVerSupported = FWVersion.create(false, new byte[]{});

    private ModelHelper mParam;

    // XORs the payload with a per-packet key, then AES-encrypts the 16 header bytes after the stream head
    void EncryptPacket(byte[] pData, int nDataSize) {
        int nHeadLen = 20;
        if (nDataSize < nHeadLen) {
            return;
        }
        AVStreamIOHead stStreamIOHead = new AVStreamIOHead();
        stStreamIOHead.setData(pData);
        switch (stStreamIOHead.getStreamIOType()) {
            case 3: {
                AVFrameHead stFrameHead = new AVFrameHead();
                stFrameHead.setData(pData, 4);
                if (stFrameHead.getDataSize() > 0) {
                    pData[8] = 0;
                    m_nextXorKeyForAudio = (byte) (pData[0] ^ pData[8] & 0xff);
                    for (int ii = nHeadLen; ii < stFrameHead.getDataSize() + nHeadLen; ii++) {
                        pData[ii] ^= pData[8] & 0xff;
                    }
                }
            }
            break;
            case 4: {
                AVIOCtrlHead stAVIOCtrlHead = new AVIOCtrlHead();
                stAVIOCtrlHead.setData(pData, 4);
                if (stAVIOCtrlHead.getDataSize() > 0) {
                    pData[8] = m_nextXorKeyForIO;
                    m_nextXorKeyForIO = (byte) (pData[0] ^ pData[8] & 0xff);
                    for (int ii = nHeadLen; ii < stAVIOCtrlHead.getDataSize() + nHeadLen; ii++) {
                        pData[ii] ^= pData[8] & 0xff;
                    }
                }
            }
            break;
            default:
                break;
        }

        byte[] out_Encry = new byte[32];
        byte[] in_PlainText = new byte[16];
        Arrays.fill(out_Encry, (byte) 0);
        System.arraycopy(pData, 4, in_PlainText, 0, 16);
        int nSize = AESCodec.AES_Encrypt(128, in_PlainText, 16, m_bytSessionKey, 16, out_Encry);
        if (nSize > 0) {
            System.arraycopy(out_Encry, 0, pData, 4, 16);
        }
    }

    // Reverses EncryptPacket: AES-decrypts the 16-byte head, then XORs the payload with the head's key
    int DecryptPacket(int nStreamIOType, byte[] pData, int nDataSize) {
        switch (nStreamIOType) {
            case 2:
            case 3: {
                if (nDataSize < 16) {
                    return -2;
                }
                byte[] in_EncryText = new byte[16];
                byte[] out_Plain = new byte[32];
                System.arraycopy(pData, 0, in_EncryText, 0, 16);
                if (AESCodec.AES_Decrypt(128, in_EncryText, 16, m_bytSessionKey, 16, out_Plain) <= 0) {
                    return -2;
                }
                System.arraycopy(out_Plain, 0, pData, 0, 16);
                AVFrameHead stFrameHead = new AVFrameHead();
                stFrameHead.setData(out_Plain, 0);
                byte XorKey = stFrameHead.getXorKey();
                if (stFrameHead.getDataSize() + 16 != nDataSize) {
                    return -2;
                }
                for (int ii = 16; ii < nDataSize; ii++) {
                    pData[ii] ^= XorKey & 0xff;
                }
            }
            break;
            case 4: {
                if (nDataSize < 16) {
                    return -2;
                }
                byte[] in_EncryText = new byte[16];
                byte[] out_Plain = new byte[32];
                System.arraycopy(pData, 0, in_EncryText, 0, 16);
                if (AESCodec.AES_Decrypt(128, in_EncryText, 16, m_bytSessionKey, 16, out_Plain) <= 0) {
                    return -2;
                }
                System.arraycopy(out_Plain, 0, pData, 0, 16);
                AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
                stIOCtrlHead.setData(out_Plain, 0);
                byte XorKey = stIOCtrlHead.getXorKey();
                int nEnd = stIOCtrlHead.getDataSize() + 16;
                if (nEnd != nDataSize) {
                    return -2;
                }
                for (int ii = 16; ii < nDataSize; ii++) {
                    pData[ii] ^= XorKey;
                }
            }
            break;
            default:
                return -1;
        }
        return 0;
    }

    public int startGetOnePicFromRealStream() {
        if (mParam.getModel() == 1 || mParam.getModel() == 2 || mParam.getModel() == 0 || m_bGetRealPic) {
            return -1;
        }
        if (m_handleSession < 0 || !isAuthorized()) {
            return -2;
        }

        Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(0, 2, 0);
        byte[] bytIOData = stIOCtrlAV.getBytes();
        int nRet = sendIOCtrl(m_handleSession, 1, bytIOData, bytIOData.length, 4);
        if (nRet < 0) {
            return -2;
        }

        m_nCurCamIndex = 0;
        m_nAVDataChannel = 1;
        m_playbackUTCTime = 0;
        m_bGetRealPic = true;
        synchronized (this) {
            if (m_threadRecvAVData == null) {
                m_threadRecvAVData = new ThreadRecvAVData();
                m_threadRecvAVData.start();
            }
            if (m_threadPlayVideo == null) {
                m_threadPlayVideo = new ThreadPlayVideo();
                m_threadPlayVideo.start();
            }
        }
        System.out.println("  startGetOnePicFromRealStream, 2");
        return 0;
    }

    public void stopGetOnePicFromRealStream() {
        if (!m_bGetRealPic || m_handleSession < 0 || !isAuthorized()) {
            return;
        }
        if (m_threadRecvAVData != null) {
            m_threadRecvAVData.bRecving = false;
        }
        Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(0);
        byte[] bytIOData = stIOCtrlAV.getBytes();
        sendIOCtrl(m_handleSession, 2, bytIOData, bytIOData.length, 4);
        synchronized (this) {
            if (m_threadRecvAVData != null) {
                m_threadRecvAVData.stopThread();
                m_threadRecvAVData = null;
            }
            if (m_threadPlayVideo != null) {
                m_threadPlayVideo.stopThread();
                m_threadPlayVideo = null;
            }
            m_fifoVideo.removeAll();
        }
        m_bGetRealPic = false;
    }

    private st_PPPP_Session getPPPPSession() {
        st_PPPP_Session SInfo = new st_PPPP_Session();
        if (PPPP_APIs.PPPP_Check(m_handleSession, SInfo) != 0) {
            return null;
        }
        return SInfo;
    }

    public static String getHex(byte[] raw, int pos, int size) {
        if (raw == null) {
            return null;
        }
        int nLen = raw.length;
        if (nLen > size) {
            nLen = size;
        }
        final StringBuilder hex = new StringBuilder(nLen * 2);
        for (int kk = pos; kk < pos + size; kk++) {
            hex.append("0123456789ABCDEF".charAt((raw[kk] & 0xf0) >> 4))
                    .append("0123456789ABCDEF".charAt(raw[kk] & 0xf)).append(" ");
        }
        return hex.toString();
    }

    public boolean isOvSerial() {
        return false;
    }

    public boolean isSensorCam() {
        return false;
    }

    public boolean isDdv() {
        boolean b = checkDdv(getDev_id1());
        return b;
    }

    public boolean isRVDP() {
        switch (mParam.getModel()) {
            case 13:
            case 14:
            case 15:
            case 22:
            case 23:
            case 24:
                return true;
            default:
                return false;
        }
    }

    public boolean isSupportMotionMask() {
        return mParam.isSupportMotionMask();
    }

    public boolean isSupportTimeStamp() {
        return mParam.isSupportTimeStamp();
    }

    public boolean isSupportFirmwareUpgrade() {
        switch (mParam.getModel()) {
            case 3:
                return true;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (stDevInfo != null) {
                    if (stDevInfo.getFWVersionObj().compareTo(mFWVerSupported) != 1) {
                        DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support version! " + stDevInfo.getFWVersionObj());
                        return false;
                    }

                    if (mFWVerLocalImage.compareTo(stDevInfo.getFWVersionObj()) != 1) {
                        DebugLog.i(TAG, "isSupportFirmwareUpgrade(): This is the latest version! " + stDevInfo.getFWVersionObj());
                        return false;
                    }
                } else {
                    DebugLog.v(TAG, "isSupportFirmwareUpgrade(): No data! ");
                    return false;
                }

                return true;
            default:
                DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support device! " + stDevInfo);
                return false;
        }
    }

    public boolean isSupportFirmwareUpgradeAutomatically() {
        if (!mParam.isSupportFirmwareAutoUpgraid()) {
            return false;
        }

        if (stDevInfo != null) {
            if (!stDevInfo.firmwareNeedUpgrade()) {
                DebugLog.i(TAG, "isSupportFirmwareUpgradeAutomatically(): This is the latest version! " + stDevInfo.getFWVersionObj());
            }

            return stDevInfo.firmwareNeedUpgrade();
        } else {
            DebugLog.v(TAG, "isSupportFirmwareUpgradeAutomatically(): No data! ");
            return false;
        }
    }

    public boolean supportSetupWizard() {
        return false;
    }

    public boolean supportCloud() {
        return false;
    }

    public boolean useBlockStyleAdvanceSetting() {
        return false;
    }

    public String getCam_name() {
        return cam_name;
    }

    public void setCam_name(String cam_name) {
        this.cam_name = cam_name;
    }

    public String getDev_id1() {
        return dev_id1;
    }

    public void setDev_id1(String dev_id1) {
        this.dev_id1 = dev_id1;
    }

    public String getView_pwd() {
        return view_pwd;
    }

    public void setView_pwd(String view_pwd) {
        this.view_pwd = view_pwd;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public int getBatteryMode() {
        return -1;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    public String getDownloadVideoTempName() {
        String name = "";
        if (m_threadDownload != null) {
            name = m_threadDownload.getVideoTempName();
        }
        return name;
    }

    public String getDownloadVideoName() {
        String name = "";
        if (m_threadDownload != null) {
            name = m_threadDownload.getVideoName();
        }
        return name;
    }

    public ModelHelper getModelHelper() {
        return mParam;
    }

    public String getVideoSubName() {
        return mParam.getVideoSubName();
    }

    public boolean renameDownloadVideo(String oldname, String newname) {
        if (oldname == null || newname == null || oldname.equals("") || newname.equals("")) {
            return false;
        }
        File from = new File(getStoragePath(), oldname);
        File to = new File(getStoragePath(), newname);
        boolean b = from.renameTo(to);
        Log.v("", "rename " + oldname + "" + newname + "" + b);
        return b;
    }

    public boolean deleteDownloadVideo(String oldname) {
        if (oldname == null || oldname.equals("")) {
            return false;
        }
        File from = new File(getStoragePath(), oldname);
        boolean b = from.delete();
        return b;
    }

    public void deleteAllDownloadFiles() {
        File f = new File(getStoragePath());
        deleteRecursive(f);
    }

    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) deleteRecursive(child);
        fileOrDirectory.delete();
    }

    public String parseVideoName(long utcTime) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(utcTime * 1000);

        SimpleDateFormat sdFormat = new SimpleDateFormat("", Locale.US);
        sdFormat.setTimeZone(TimeZone.getDefault());
        return "video_" + sdFormat.format(time.getTime());
    }

    public String getStoragePath() {
        File mediaStorage = null;
        String did = dev_id1;
        String[] sp = did.split("-");
        if (sp.length == 3) {
            String camName = "" + sp[1];
            mediaStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" + camName);
        } else {
            mediaStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
        }

        if (!mediaStorage.exists()) {
            try {
                mediaStorage.mkdir();
            } catch (SecurityException se) {

            }
        }
        return mediaStorage.getAbsoluteFile().toString() + "/";
    }

    public File getEventFile(String filename) {
        File storageDir = new File(getStoragePath() + parseVideoName(Long.valueOf(filename)) + getVideoSubName());
        if (!storageDir.isFile() || !storageDir.exists()) {
            storageDir = null;
        }
        return storageDir;
    }

    private static int getCommandType(String did) {
        int type = 0;
        if (checkSensorCam(did) || checkDdv(did)) {
            type = 1;
        }
        return type;
    }

    public static boolean checkOvSerial(String did) {
        return (did != null && (checkSensorCam(did) || checkDdv(did)));
    }

    public static boolean checkSensorCam(String did) {
        return (did != null && did.startsWith(""));
    }

    public static boolean checkDdv(String did) {
        return (did != null && did.startsWith(""));
    }

    public boolean isAudioSupported() {
        return mParam.isSupportAudio();
    }

    public boolean isBatterySupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }

    public boolean isEmailSupported() {
        return mParam.isSupportEmailNotify();
    }

    public boolean isAdvancedSettingSupported() {
        return mParam.isSupportAdvancedSetting();
    }

    public boolean isCloudSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }

    public boolean isChangePasswordSupported() {
        return
                mParam.getModel() != 2 &&
                        mParam.getModel() != 1 &&
                        mParam.getModel() != 0 &&
                        !getDev_id1().equalsIgnoreCase("");
    }

    public boolean isEventListSupported() {
        return mParam.getModel() != 0;
    }

    public boolean isPtzZeroSupported() {
        return mParam.isSupportPTZ();
    }

    public boolean isSetupWizardSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }

    public void changeDateTime() {

        switch (getCommandType(getDev_id1())) {
            case 0:
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                byte[] utc = Packet.longToByteArray_Little(cal.getTimeInMillis() / 1000);
                sendIOCtrl_outer(53, utc, utc.length);
                break;
            case 1:
                int year, month, day, hour, minute, second;
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH) + 1;
                day = c.get(Calendar.DAY_OF_MONTH);
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
                second = c.get(Calendar.SECOND);

                DebugLog.v("", "changeDateTime(OV788) = " + year + " " + month + " " + day + "  " + hour + " " + minute + " " + second);
                byte[] req = Ex_DayTime_t.parseContentSensorCam(year, month, day, hour, minute, second);
                sendIOCtrl_outer(53, req, req.length);
                break;
        }
    }

    public static String getCameraSsid(String dev_id) {
        if (dev_id != null) {
            if (checkDdv(dev_id)) {
                return "" + dev_id.substring(4, 11);
            } else if (checkSensorCam(dev_id)) {
                return "SensorCam" + dev_id.substring(4, 11);
            }
        }
        return null;
    }

    public static boolean isCameraAp(String ssid) {
        return
                ssid.startsWith("") ||
                        ssid.startsWith("SensorCam-") ||
                        ssid.startsWith("") ||
                        ssid.startsWith("");
    }

}
