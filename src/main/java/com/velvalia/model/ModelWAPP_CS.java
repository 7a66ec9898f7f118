/*
 * Describes a device model built on the ModelTypeGM defaults: PIR detection, motion mask, cloud
 * and real multi-channel on; door locks, melody, siren and sensor binding off; and four flip
 * modes. Shared flags come from the base class package fields. A private field of the same name
 * overrides the intercom flag. Video quality and object detection keep byte tables that turn a
 * settings list position into a device byte and back. The object detection table has one more
 * entry than in the RVDP models, so positions saved for one model do not carry over to another.
 */
package com.velvalia.model;

import com.velvalia.app02shc.R;

public class ModelWAPP_CS extends ModelTypeGM implements ModelInterface {

	private String downloadSubName  = ".avi";
	/**
	 * Hides the inherited bSupportIntercom, which is true in ModelTypeGM. isSupportIntercom reads
	 * this field, so intercom reports false; removing this field would turn intercom on.
	 */
	private boolean bSupportIntercom = false;
	private boolean bSupportHwPIRMotionDetect = true;
	private boolean bSupportSoftwareEnhancement = false;//Device feature
	private boolean bSupportMotionMask = true;//GM model
	private boolean bSupportSensorBinging = false;
	private boolean bSupportTimeStamp = true;
	private boolean bSupportCloud = true;
	
	private boolean bSupportRealMultiChannel = true;
	private boolean bSupportFirmwareAutoUpgraid = true;

	private byte[] bytesSupportVideoQualityValue = { 0x02, 0x04, 0x06 };
	/**
	 * Three object detection bytes. Unlike the RVDP models this table includes 1, so its count is
	 * 3 and it uses the detect_mode label array.
	 */
	private byte[] bytesSupportObjectDetectModes = { 0x00, 0x01, 0x03 };
	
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
		return false;//GM model don't support it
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
        // Inherited as true from ModelTypeGM, the opposite of the RVDP default.
        return bSupportSwMotionDetect;
    }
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
	public boolean isSupportSensorBinding() {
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
	public boolean isSupportCaptureLiveVideo() {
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
		return false;
	}
	@Override
	public String getVideoSubName() {
		return downloadSubName;
	}
	@Override
	public boolean isSupportMelody() {
		return false;
	}
	@Override
	public int getSupportCameraCount() {
		return 1;
	}
	@Override
	public int getSupportCameraNameArrayResID() {
		return R.array.camera_list_single;
	}
	@Override
	public int getSupportVideoQualityModes() {
		return 3;
	}

	@Override
	public byte getSupportVideoQualityByte(int iSelection) {
		// Selection 2 gives 0x06, while -1 or 3 falls back to 0x02.
		return (iSelection >= 0 && iSelection < getSupportVideoQualityModes()) ? bytesSupportVideoQualityValue[iSelection]
				: bytesSupportVideoQualityValue[0];
	}
	
	@Override
	public int getSupportVideoQualitySelection(byte byteValue) {
		int i;
		// Byte 0x04 gives 1, and an unlisted byte such as 0x05 gives -1.
		for (i = 0; i < bytesSupportVideoQualityValue.length; i ++) {
			if (byteValue == bytesSupportVideoQualityValue[i]) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public int getSupportVideoQualityModesArrayResID() {
		return R.array.video_quality_gm;
	}
	
	@Override
	public int getSupportVideoBrightnessModes() {
		return 5;// [-5,5],0,1,2,3,4
	}
	@Override
	public int getSupportVideoBrightnessModesArrayResID() {
		return R.array.video_brightness;
	}
	@Override
	public int getSupportVideoFlipModes() {
		// Unlike the RVDP models, which report 0, this model sizes a four-entry flip list from
		// R.array.video_flip.
		return 4;//GM Model
	}
	@Override
	public int getSupportVideoFlipModesArrayResID() {
		return R.array.video_flip;
	}
	@Override
	public int getSupportVideoEnvironmentModes() {
		return 3;// outdoor, homedoor, office, with values 0, 1, 2
	}
	@Override
	public int getSupportVideoEnvironmentModesArrayResID() {
		return R.array.environment_mode;
	}
	
	@Override
	public int getSupportObjectDetectModes() {
		return bytesSupportObjectDetectModes.length;// 0,1,3
	}
	@Override
	public byte getSupportObjectDetectModeByte(int iSelection) {
		// Selection 1 gives byte 1 and selection 2 gives byte 3; out-of-range selections give 0.
		return (iSelection >= 0 && iSelection < getSupportObjectDetectModes()) ? bytesSupportObjectDetectModes[iSelection]
				: bytesSupportObjectDetectModes[0];
	}
	@Override
	public int getSupportObjectDetectModeSelection(byte byteValue) {
		int i;
        for (i = 0; i < bytesSupportObjectDetectModes.length; i ++) {
            // Byte 3 maps to position 2 here but to position 1 in the RVDP models, so a stored
            // position only makes sense with the model that produced it.
            if (byteValue == bytesSupportObjectDetectModes[i]) {
                return i;
            }
        }

        return -1;
	}
	@Override
	public int getSupportObjectDetectModesArrayResID() {
		// The label order must match the object detection table order, since both are indexed by
		// the same list position.
		return R.array.detect_mode;//Low,med,high
	}
    @Override
    @Deprecated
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
		return true;//GM model
	}
	@Override
	public boolean isSupportVideoQuality_HD() {
		return true;//GM model
	}
	@Override
	public boolean isSupportSirenAlarm() {
		return false;//GM Model doesn't support
	}

}
