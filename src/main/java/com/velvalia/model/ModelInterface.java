/*
 * Declares the capability queries a device model answers, so that callers can turn features on or
 * off and fill settings choices for each model. Each settings group pairs a mode count with an
 * Android array resource ID for its labels. Video quality and object detection also convert
 * between a list position and the byte value the device uses.
 */
package com.velvalia.model;

public interface ModelInterface {
	boolean isSupportLiveViewPassword();
	boolean isSupportIntercom();
	boolean isSupportRecordNow();
	boolean isSupportRecordManually();//"手动录像"
	boolean isSupportPTZ();
	boolean isSupportPTZ_Advanced();//predefined, patrol, scan, calibration, cruise, correct......
	boolean isSupportEmailNotify();
	boolean isSupportAdvancedSetting();
	boolean isSupportADPCM();
    boolean isSupportSwMotionDetect();
    boolean isSupportPirDetect();
    boolean isSupportMultiHD();
    boolean isSupportSoftwareEnhancement();
    boolean isSupportMotionMask();
    boolean isSupportSensorBinding();
    boolean isSupportTimeStamp();
    boolean isSupportCloud();
    boolean isSupportRealMultiChannel();
    boolean isSupportFirmwareAutoUpgraid();
	boolean isSupportDownloadVideoFile();
	boolean isSupportCaptureLiveVideo();
	boolean isSupportAudio();

	boolean isSupportDoorLock1();//request Lock1 status since it is supported
	  boolean isSupportDoorLock2();//request Lock2 status since it is supported
	  boolean isSupportSirenAlarm();//warn user
	  boolean isSupportSecurityDisable();//warn user
	  
	String getVideoSubName();
	
	  boolean isSupportMelody();
	
	int getSupportCameraCount();
	int getSupportCameraNameArrayResID();
	
	int getSupportVideoQualityModes();
	int getSupportVideoQualityModesArrayResID();
	/**
	 * Maps a list position to a device byte. The implementations here fall back to their first
	 * byte when the position is out of range.
	 */
	byte getSupportVideoQualityByte(int iSelection);
	/**
	 * Does the reverse of the previous method. The implementations here return the position of the
	 * byte, or -1 when the byte is not in their table.
	 */
	int getSupportVideoQualitySelection(byte byteValue);
    boolean isSupportVideoQuality_HD();//720P quality mode
    boolean isSupportAdjustVideoQuality();

    int getSupportVideoBrightnessModes();
	int getSupportVideoBrightnessModesArrayResID();
	
	int getSupportVideoFlipModes();
	int getSupportVideoFlipModesArrayResID();
	
	int getSupportVideoEnvironmentModes();
	int getSupportVideoEnvironmentModesArrayResID();
	
	int getSupportObjectDetectModes();
	int getSupportObjectDetectModesArrayResID();
	byte getSupportObjectDetectModeByte(int iSelection);
	int getSupportObjectDetectModeSelection(byte byteValue);

    @Deprecated int getSupportObjectDetectSetupInSwMotionV09ArrayResID();
    @Deprecated
    int getSupportObjectDetectSetupInSwMotionV09();
}
