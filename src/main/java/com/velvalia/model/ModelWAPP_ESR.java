/*
 * Describes one single-camera device model to the app by answering a fixed set of capability
 * queries, each returning a literal, a field set when the object is built, or a flag this class
 * reads but does not declare. Sensor binding and the siren alarm are both reported as supported
 * here. Beyond yes-or-no features, it maps in both directions between positions in settings lists
 * and byte codes, and supplies the Android array resource IDs holding each list's labels. No
 * method changes state, so calls can come in any order and an instance's answers stay fixed unless
 * its fields are written from outside.
 */
package com.velvalia.model;

import com.velvalia.app02shc.R;

public class ModelWAPP_ESR extends ModelTypeGM implements ModelInterface {
    /***
     * single model
     */

    private String downloadSubName = ".avi";

    /**
     * Unlike the other flags this one is package-private, so code in the same package can write it
     * and change what isSupportPTZ returns.
     */
    boolean bSupportPTZ = true;
    private boolean bSupportHwPIRMotionDetect = false;
    private boolean bSupportSoftwareEnhancement = true;
    private boolean bSupportMotionMask = true;
    /**
     * On for this model, so isSupportSensorBinding reports true.
     */
    private boolean bSupportSensorBinging = true;
    private boolean bSupportTimeStamp = true;
    private boolean bSupportCloud = true;
    private boolean bSupportRealMultiChannel = true;
    private boolean bSupportFirmwareAutoUpgraid = true;
    /**
     * Quality byte codes indexed by list position: position i of the quality list maps to element
     * i here, and the reverse lookup searches this same table.
     */
    private byte[] bytesSupportVideoQualityValue = new byte[] {2, 4, 6};

    /**
     * Object detection byte codes; the array length, 2, is the mode count that
     * getSupportObjectDetectModes reports.
     */
    private byte[] bytesSupportObjectDetectModes = new byte[] {0, 3};

    @Override
    public boolean isSupportLiveViewPassword() {
        return bSupportLiveViewPassword;
    }

    @Override
    public boolean isSupportIntercom() {
        return bSupportIntercom;
    }

    @Override
    public boolean isSupportRecordNow() {
        return bSupportRecordNow;
    }

    @Override
    public boolean isSupportRecordManually() {
        return true;
    }

    @Override
    public boolean isSupportPTZ() {
        return bSupportPTZ;
    }

    @Override
    public boolean isSupportPTZ_Advanced() {
        return true;
    }

    @Override
    public boolean isSupportEmailNotify() {
        return bSupportEmailNotify;
    }

    @Override
    public boolean isSupportAdvancedSetting() {
        return bSupportAdvancedSetting;
    }

    @Override
    public boolean isSupportADPCM() {
        return bSupportADPCM;
    }

    @Override
    public boolean isSupportSwMotionDetect() {
        return bSupportSwMotionDetect;
    }

    /**
     * Answers from bSupportHwPIRMotionDetect, which is false here.
     */
    @Override
    public boolean isSupportPirDetect() {
        return bSupportHwPIRMotionDetect;
    }

    @Override
    public boolean isSupportMultiHD() {
        return bSupportMultiHD;
    }

    @Override
    public boolean isSupportSoftwareEnhancement() {
        return bSupportSoftwareEnhancement;
    }

    @Override
    public boolean isSupportMotionMask() {
        return bSupportMotionMask;
    }

    @Override
    public boolean isSupportSensorBinding(){
        return bSupportSensorBinging;
    }

    @Override
    public boolean isSupportTimeStamp() {
        return bSupportTimeStamp;
    }

    @Override
    public boolean isSupportCloud() {
        return bSupportCloud;
    }

    @Override
    public boolean isSupportRealMultiChannel() {
        return bSupportRealMultiChannel;
    }

    @Override
    public boolean isSupportFirmwareAutoUpgraid() {
        return bSupportFirmwareAutoUpgraid;
    }

    @Override
    public boolean isSupportDownloadVideoFile() {
        return true;
    }

    @Override
    public boolean isSupportCaptureLiveVideo()

    {
        return true;
    }

    @Override
    public boolean isSupportAudio() {
        return true;
    }

    @Override
    public boolean isSupportDoorLock1() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock2() {
        return false;
    }

    @Override
    public boolean isSupportSecurityDisable() {
        return true;
    }


    /**
     * Returns ".avi", the suffix held in downloadSubName.
     */
    @Override
    public String getVideoSubName() {
        return downloadSubName;
    }

    @Override
    public boolean isSupportMelody() {
        return false;
    }

    /**
     * One camera, paired with the camera_list_single name array returned next.
     */
    @Override
    public int getSupportCameraCount() {
        return 1;
    }

    @Override
    public int getSupportCameraNameArrayResID() {
        return R.array.camera_list_single;
    }

    /**
     * A fixed 3 rather than the table length, so it must stay equal to
     * bytesSupportVideoQualityValue.length; if it were larger, getSupportVideoQualityByte would
     * index past the table.
     */
    @Override
    public int getSupportVideoQualityModes() {
        return 3;
    }

    /**
     * Positions outside 0..2 fall back to element 0. Example: 2 gives 6, while 3 or -1 gives 2.
     */
    @Override
    public byte getSupportVideoQualityByte(int selection) {
        if (selection>= 0 && selection < getSupportVideoQualityModes()) return bytesSupportVideoQualityValue[selection];
        else return bytesSupportVideoQualityValue[0];
    }

    /**
     * Linear search that inverts getSupportVideoQualityByte: 4 gives 1, while a byte not in the
     * table, such as 5, gives -1, which callers must treat as no match.
     */
    @Override
    public int getSupportVideoQualitySelection(byte byteValue) {
        for (int i = 0; i < bytesSupportVideoQualityValue.length; i++) {
            if (byteValue == bytesSupportVideoQualityValue[i]) return i;
        }
        return -1;
    }

    @Override
    public int getSupportVideoQualityModesArrayResID() {
        return R.array.video_quality_gm;
    }

    /**
     * A fixed count that nothing here checks against the labels in R.array.video_brightness; the
     * flip and environment counts below work the same way.
     */
    @Override
    public int getSupportVideoBrightnessModes() {
        return 5;
    }

    @Override
    public int getSupportVideoBrightnessModesArrayResID() {
        return R.array.video_brightness;
    }

    @Override
    public int getSupportVideoFlipModes() {
        return 4;
    }

    @Override
    public int getSupportVideoFlipModesArrayResID() {
        return R.array.video_flip;
    }

    @Override
    public int getSupportVideoEnvironmentModes() {
        return 3;
    }

    @Override
    public int getSupportVideoEnvironmentModesArrayResID() {
        return R.array.environment_mode;
    }

    /**
     * Derived from the table, so adding a code to bytesSupportObjectDetectModes raises the count
     * with no other change.
     */
    @Override
    public int getSupportObjectDetectModes() {
        return bytesSupportObjectDetectModes.length;
    }

    /**
     * Positions outside 0..1 fall back to the first code: 1 gives 3, while 2 or -1 gives 0.
     */
    @Override
    public byte getSupportObjectDetectModeByte(int selection) {
        if (selection>= 0 && selection < getSupportObjectDetectModes()) return bytesSupportObjectDetectModes[selection];
        else  return bytesSupportObjectDetectModes[0];
    }

    /**
     * Linear search for a code's position: 0 gives 0, 3 gives 1, and any other byte gives -1.
     */
    @Override
    public int getSupportObjectDetectModeSelection(byte byteValue) {
        for (int i = 0; i < bytesSupportObjectDetectModes.length; i++) {
            if (byteValue == bytesSupportObjectDetectModes[i]) return i;
        }
        return -1;
    }

    @Override
    public int getSupportObjectDetectModesArrayResID() {
        return R.array.detect_mode2;
    }


    /**
     * Reports zero, and the method below supplies the resource named spinner_array_none.
     */
    @Deprecated
    @Override
    public int getSupportObjectDetectSetupInSwMotionV09() {
        return 0;
    }

    @Override
    @Deprecated
    public int getSupportObjectDetectSetupInSwMotionV09ArrayResID() {
        return R.array.spinner_array_none;
    }



    @Override
    public boolean isSupportAdjustVideoQuality() {
        return true;
    }

    @Override
    public boolean isSupportVideoQuality_HD() {
        return true;
    }

    /**
     * On for this model.
     */
    @Override
    public boolean isSupportSirenAlarm() {
        return true;
    }
}
