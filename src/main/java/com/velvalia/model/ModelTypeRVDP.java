/*
 * Package-visible capability defaults read by ModelRVDP_DSI and ModelRVDP_ES. Unlike ModelTypeGM,
 * software motion detection defaults to false here.
 */
package com.velvalia.model;

public class ModelTypeRVDP {
	boolean bSupportLiveViewPassword = true; // need check protocol!
	boolean bSupportIntercom = true;
	boolean bSupportRecordNow = true;
	boolean bSupportPTZ = false;
	boolean bSupportEmailNotify = true;
	boolean bSupportAdvancedSetting = true;
	boolean bSupportADPCM = false;
	boolean bSupportSwMotionDetect = false;
	boolean bSupportMultiHD = true;
    boolean bSupportMelody = false;
}
