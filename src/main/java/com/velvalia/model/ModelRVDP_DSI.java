/*
 * Describes a device model built on the ModelTypeRVDP defaults: one camera, both door locks,
 * melody and software enhancement, no flip modes and no siren. Flags shared with that base class
 * come from its package fields. Flags specific to this model sit in private fields or are returned
 * as constants. Video quality and object detection each keep a byte table that turns a settings
 * list position into a device byte and back, so each table, its mode count and its label array
 * must stay in step.
 */
package com.velvalia.model;

import com.velvalia.app02shc.R;

public class ModelRVDP_DSI extends ModelTypeRVDP implements ModelInterface {
	private String downloadSubName = ".avi";
	/**
	 * Backs isSupportPirDetect, because the base class has no PIR flag.
	 */
	private boolean bSupportHwPIRMotionDetect = false;
	private boolean bSupportSoftwareEnhancement = true;//Device feature
	private boolean bSupportMotionMask = false;//not GM model
	private boolean bSupportSensorBinging = true;
	private boolean bSupportTimeStamp = true;
	private boolean bSupportCloud = false;
	
	private boolean bSupportRealMultiChannel = false;
	private boolean bSupportFirmwareAutoUpgraid = true;

	/**
	 * Device bytes for the three quality choices, indexed by list position.
	 * getSupportVideoQualityModes must not return more than this length, or an index that passes
	 * its range check would read past the end of the array.
	 */
	private byte[] bytesSupportVideoQualityValue = { 2, 4, 6 };//NOT GM Model
	/**
	 * Object detection device bytes indexed by list position. Its length is the object detection
	 * mode count, so adding an entry also adds a choice.
	 */
	private byte[] bytesSupportObjectDetectModes = { 0, 3 };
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
		return true;//NOT GM model
	}
	@Override
	public boolean isSupportPTZ() {
		return bSupportPTZ;
	}
	@Override
	public boolean isSupportPTZ_Advanced() {
		return false;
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
        // Inherited from ModelTypeRVDP, where it is false.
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
		return true;
	}

	@Override
	public boolean isSupportDoorLock2() {
		return true;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return false;//NOT GM Model
	}

	@Override
	public String getVideoSubName() {
		return downloadSubName;
	}

	@Override
	public boolean isSupportMelody() {
		return true;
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
		// Example: selection 1 gives 4, while -1 or 3 falls back to index 0 and gives 2, so a bad
		// selection quietly picks the first quality.
		return (iSelection >= 0 && iSelection < getSupportVideoQualityModes()) ? bytesSupportVideoQualityValue[iSelection]
				: bytesSupportVideoQualityValue[0];
	}

	@Override
	public int getSupportVideoQualitySelection(byte byteValue) {
		int i;
		// Searches the quality table in order. Byte 6 gives 2 and byte 5 gives -1, which callers
		// must handle before using the result as a list index.
		for (i = 0; i < bytesSupportVideoQualityValue.length; i++) {
			if (byteValue == bytesSupportVideoQualityValue[i])
				return i;
		}
		return -1;//not found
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
		// Zero flip modes, although a label array is still returned below, so a flip list sized
		// from this count is empty.
		return 0;//NOT GM Model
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
		return bytesSupportObjectDetectModes.length;// 0,3
	}

	@Override
	public byte getSupportObjectDetectModeByte(int iSelection) {
		// Selection 1 gives byte 3, and any selection outside 0 to 1 gives byte 0.
		return (iSelection >= 0 && iSelection < getSupportObjectDetectModes()) ? bytesSupportObjectDetectModes[iSelection]
				: bytesSupportObjectDetectModes[0];
	}

	@Override
	public int getSupportObjectDetectModeSelection(byte byteValue) {
		int i;
        // Byte 3 gives position 1, and byte 1 gives -1 because this table lacks it.
        for (i = 0; i < bytesSupportObjectDetectModes.length; i ++) {
            if (byteValue == bytesSupportObjectDetectModes[i]) {
                return i;
            }
        }

        return -1;
	}

	@Override
	public int getSupportObjectDetectModesArrayResID() {
		return R.array.detect_mode2;// disable,Low,med,high
	}

    @Override
    @Deprecated
    public int getSupportObjectDetectSetupInSwMotionV09() {
        return 0;//NOT GM Model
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

    @Override
    public boolean isSupportSirenAlarm() {
        return false;
    }

}
