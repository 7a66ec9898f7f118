/*
 * Package-visible capability defaults read by GM-type models such as ModelWAPP_CS. A subclass
 * field of the same name hides one.
 */
package com.velvalia.model;

public class ModelTypeGM {
	boolean bSupportLiveViewPassword = true;
	boolean bSupportIntercom = true;
	boolean bSupportRecordNow = true;
	boolean bSupportPTZ = false;
	boolean bSupportEmailNotify = true;
	boolean bSupportAdvancedSetting = true;
	boolean bSupportADPCM = false;
    boolean bSupportSwMotionDetect = true;
    boolean bSupportMultiHD = true;
}
