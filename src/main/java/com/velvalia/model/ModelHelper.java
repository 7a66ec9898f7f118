/*
 * Turns a device model string into a numeric model code and a fixed profile of capability flags,
 * option counts, string-array resource IDs and byte tables, which callers then read through
 * getters. parseModel matches the string against prefixes in a set order and stores the code. It
 * then passes the code to initialModelParameter, which either writes the profile fields directly
 * or copies nearly all of them from a per-model ModelInterface object through setParam. Fields
 * start at their declared defaults, and each case writes only the fields it names, so anything a
 * case leaves out keeps its current value. The byte tables pair a list position with a byte value,
 * and lookups work in both directions.
 */
package com.velvalia.model;

import android.util.Log;

import com.velvalia.app02shc.R;






/**
 * Implements the same ModelInterface as the per-model classes it copies from, so a caller can
 * query either kind in the same way.
 */
public class ModelHelper implements ModelInterface {

  /**
   * When true, parseModel logs each input string under TAG; nothing in this class changes it, so
   * that logging stays off.
   */
  private boolean DEBUG = false;
  /**
   * Model codes stored in devModel: parseModel picks one from the name prefix and
   * initialModelParameter switches on it. DEV_MODE_UNKW (0) matches no switch case, so an unknown
   * model keeps every default.
   */
  public static final int DEV_MODE_UNKW = 0;
  public static final int DEV_MODE_DWS = 1;
  public static final int DEV_MODE_DWH = 2;
  public static final int DEV_MODE_WAPP = 3;
  public static final int DEV_MODE_GMAPP = 4;
  public static final int DEV_MODE_GMPT = 5;
  public static final int DEV_MODE_GMAPP2 = 6;
  public static final int DEV_MODE_GMPT2 = 7;
  public static final int DEV_MODE_GMAPP3 = 8;
  public static final int DEV_MODE_GMPT3 = 9;
  public static final int DEV_MODE_GMAPP4 = 10;
  public static final int DEV_MODE_GMAPP5 = 11;

  /**
   * Letter-suffixed GMAPP3 variants; parseModel tests their prefixes before plain GMAPP3, because
   * a name such as GMAPP3B would otherwise also match GMAPP3.
   */
  public static final int DEV_MODE_GMAPP3B = 12;
  public static final int DEV_MODE_GMAPP3D = 13;
  public static final int DEV_MODE_GMAPP3E = 14;
  public static final int DEV_MODE_GMAPP3F = 15;
  public static final int DEV_MODE_WAPPCS = 16;
  public static final int DEV_MODE_WAPPES = 17;
  public static final int DEV_MODE_WAPPESR = 18;
  public static final int DEV_MODE_OV788 = 19;
  public static final int DEV_MODE_HDNVR4 = 20;
  public static final int DEV_MODE_HDNVR9 = 21;
  public static final int DEV_MODE_RVDP_JS = 22;
  public static final int DEV_MODE_RVDP_ES = 23;
  public static final int DEV_MODE_RVDP_DSI = 24;
  public static final int DEV_MODE_WAPPJSR = 25;

  private final String DEBUG_DEV_MODEL = "GMPT";
  private final boolean DEBUG_IN_DEV_MODEL = false;
  /**
   * Log tag built from the runtime class's simple name plus the hex identity hash, so log lines
   * from separate instances can be told apart.
   */
  private String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

  /**
   * Code from the most recent parseModel call; it stays DEV_MODE_UNKW until a parse happens.
   */
  private int devModel = DEV_MODE_UNKW;
  /**
   * Raw string given to parseModel, kept as is; a null input is stored here as null even though
   * the model code falls back to unknown.
   */
  private String devName = "";

  /**
   * File name suffix for downloaded videos: .avi unless a model case or setParam replaces it. DWH,
   * DWS and RVDP-JS use .mp4.
   */
  private String downloadSubName = ".avi";
  /**
   * Defaults to true and is cleared only by the DWH, DWS and WAPP cases. setParam does not touch
   * it, so every model profiled through setParam keeps the value the field already holds.
   */
  private boolean bSupportWideScreen = true;

  /**
   * Capability flags all start false, and a model case turns on only the ones it supports; the
   * getters below return them unchanged.
   */
  private boolean bSupportLiveViewPassword = false;
  private boolean bSupportIntercom = false;
  private boolean bSupportRecordNow = false;
  private boolean bSupportRecordManually = false;
  private boolean bSupportPTZ = false;
  private boolean bSupportPTZ_Advanced = false;
  private boolean bSupportEmailNotify = false;
  private boolean bSupportAdvancedSetting = false;
  private boolean bSupportADPCM = false;
  private boolean bSupportSwMotionDetect = false;
  private boolean bSupportHwPIRMotionDetect = false;
  private boolean bSupportMelody = false;
  /**
   * Besides wide screen, the only flag that defaults to true. DWH, DWS, WAPP and both HDNVR cases
   * set it false, and setParam takes its value from the model object.
   */
  private boolean bSupportMultiHD = true;
  private boolean bSupportSoftwareEnhancement = false;
  private boolean bSupportMotionMask = false;
  private boolean bSupportSensorBinging = false;
  private boolean bSupportTimeStamp = false;
  private boolean bSupportCloud = false;
  private boolean bSupportRealMultiChannel = false;
  private boolean bSupportFirmwareAutoUpgraid = false;
  private boolean bSupportDownloadVideoFile = false;
  private boolean bSupportCaptureLiveVideo = false;
  private boolean bSupportAudio = false;
  private boolean bSupportDoorLock1 = false;
  private boolean bSupportDoorLock2 = false;
  private boolean bSupportSecurityDisable = false;
  private boolean bSupportSirenAlarm = false;

  private boolean bSupportVideoQuality_HD = false;
  private boolean bSupportAdjustVideoQuality = false;

  /**
   * Number of camera channels, despite the b prefix: 1 by default, 4 for DWH, DWS and HDNVR4, and
   * 9 for HDNVR9.
   */
  private int bSupportCameraCount = 1;
  /**
   * String-array resource naming the channels, paired with bSupportCameraCount: the single-camera
   * list by default, and a model-specific list where the count is 4 or 9.
   */
  private int bSupportCameraNameArrayResID = R.array.camera_list_single;
  /**
   * Count of selectable options for each setting. A count of 0 means the model offers none, and
   * the matching array resource then stays spinner_array_none.
   */
  private int intSupportVideoQualityModes = 0;
  private int intSupportVideoBrightnessModes = 0;
  private int intSupportVideoFlipModes = 0;
  private int intSupportVideoEnvironmentModes = 0;
  private int intSupportObjectDetectModes = 0;
  /**
   * Deprecated setup count: 2 by default, 3 for WAPP, or whatever the model object returns in
   * setParam.
   */
  @Deprecated
  private int intSupportObjectDetectSetupInSwMotionV09 = 2;

  /**
   * Resource IDs of the option label arrays, each paired with the count of the same name above.
   */
  private int intSupportVideoQualityModesArrayResID = R.array.spinner_array_none;
  private int intSupportVideoBrightnessModesArrayResID = R.array.spinner_array_none;
  private int intSupportVideoFlipModesArrayResID = R.array.spinner_array_none;
  private int intSupportVideoEnvironmentModesArrayResID = R.array.spinner_array_none;
  private int intSupportObjectDetectModesArrayResID = R.array.spinner_array_none;
  @Deprecated
  private int intSupportObjectDetectSetupInSwMotionV09ArrayResID = R.array.motion_detection_gm;

  /**
   * Byte value for each video quality option, indexed by option position. The default single entry
   * 2 lets getSupportVideoQualityByte return 2 even while the mode count is 0, because an
   * out-of-range selection falls back to index 0.
   */
  private byte[] bytesSupportVideoQualityValue = new byte[] {2};
  /**
   * Byte value for each object detect option. The GMAPP3D, GMAPP3E and GMAPP3F cases leave this at
   * {0} with a count of 0, so for them getSupportObjectDetectModeByte returns 0 and
   * getSupportObjectDetectModeSelection(0) returns 0.
   */
  private byte[] bytesSupportObjectDetectModes = new byte[] {0};


  /**
   * Leaves every field at its default with an empty name; call parseModel later to load a profile.
   */
  public ModelHelper() {
    devModel = DEV_MODE_UNKW;
  }

  /**
   * Parses at construction time, so the getters reflect the given model straight away.
   */
  public ModelHelper(String devModeString) {
    parseModel(devModeString);
  }

  /**
   * Returns the detected code, which getModel also returns afterwards. Matching is case sensitive
   * and by prefix only: GMAPP3B-01 gives DEV_MODE_GMAPP3B (12), GMAPP3Z gives DEV_MODE_GMAPP3 (8),
   * GMAPP7 gives DEV_MODE_GMAPP (4), and gmapp gives DEV_MODE_UNKW (0). The profile is written
   * after the code is chosen, on top of the instance's current field values.
   */
  public int parseModel(String devMode) {
    if (DEBUG) {
      Log.d(TAG, "parseModel(" + devMode + ")");
    }

    // Stored before matching, so getModeName returns the input even when no prefix matches.
    devName = devMode;

    // A null input makes length() throw NullPointerException, which the catch below turns into
    // DEV_MODE_UNKW instead of letting it escape.
    try {

      // more specific prefixes are checked before their shorter forms
      if (devName.length() == 0) {
        devModel = DEV_MODE_UNKW;
      } else if (devName.startsWith("DWS") || devName.startsWith("DWH3")) {
        devModel = DEV_MODE_DWS;
      } else if (devName.startsWith("DWH5")) {
        devModel = DEV_MODE_DWH;
      } else if (devName.startsWith("WAPP-ES") || devName.startsWith("WAPP-EI2")) {
        devModel = DEV_MODE_WAPPESR;
      } else if (devName.startsWith("WAPP-JS")) {
        devModel = DEV_MODE_WAPPJSR;
      } else if (devName.startsWith("WAPP-CS") || devName.startsWith("WAPP-EHS")) {
        devModel = DEV_MODE_WAPPCS;
      } else if (devName.startsWith("WAPP")) {
        devModel = DEV_MODE_WAPP;
      } else if (devName.startsWith("GMAPP3B")) {
        devModel = DEV_MODE_GMAPP3B;
      } else if (devName.startsWith("GMAPP3D")) {
        devModel = DEV_MODE_GMAPP3D;
      } else if (devName.startsWith("GMAPP3E")) {
        devModel = DEV_MODE_GMAPP3E;
      } else if (devName.startsWith("GMAPP3F")) {
        devModel = DEV_MODE_GMAPP3F;
      } else if (devName.startsWith("GMAPP5")) {
        devModel = DEV_MODE_GMAPP5;
      } else if (devName.startsWith("GMAPP4")) {
        devModel = DEV_MODE_GMAPP4;
      } else if (devName.startsWith("GMAPP3")) {
        devModel = DEV_MODE_GMAPP3;
      } else if (devName.startsWith("GMAPP2")) {
        devModel = DEV_MODE_GMAPP2;
      } else if (devName.startsWith("GMAPP")) {
        devModel = DEV_MODE_GMAPP;
      } else if (devName.startsWith("GMPT3")) {
        devModel = DEV_MODE_GMPT3;
      } else if (devName.startsWith("GMPT2")) {
        devModel = DEV_MODE_GMPT2;
      } else if (devName.startsWith("GMPT")) {
        devModel = DEV_MODE_GMPT;
      } else if (devName.startsWith("OV788")) {
        devModel = DEV_MODE_OV788;
      } else if (devName.startsWith("HDNVR4")) {
        devModel = DEV_MODE_HDNVR4;
      } else if (devName.startsWith("HDNVR9")) {
        devModel = DEV_MODE_HDNVR9;
      } else if (devName.startsWith("RVDP-JS")) {
        devModel = DEV_MODE_RVDP_JS;
      } else if (devName.startsWith("RVDP-ES")) {
        devModel = DEV_MODE_RVDP_ES;
      } else if (devName.startsWith("RVDP-DSI")) {
        devModel = DEV_MODE_RVDP_DSI;
      } else {
        devModel = DEV_MODE_UNKW;
      }

    } catch (Exception e) {
      devModel = DEV_MODE_UNKW;
    }

    // Runs even for DEV_MODE_UNKW, where no case matches and nothing is written.
    initialModelParameter(devModel);

    return devModel;
  }

  /**
   * Writes the profile for one model code. Each case sets only the fields it lists, so omitted
   * fields keep their declared default or a value from an earlier parseModel call on the same
   * instance. Models handled by setParam get nearly the whole profile replaced instead.
   */
  private void initialModelParameter(int tempModel) {
    switch (tempModel) {
      // Single-camera profile with three quality options mapped to bytes 2, 4 and 5, seven
      // brightness options, and three object detect options.
      case DEV_MODE_OV788:
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        intSupportVideoQualityModes = 3;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm;
        // Three entries to match the count of 3 set just above; getSupportVideoQualityByte bounds
        // its index by the count, so the two must agree.
        bytesSupportVideoQualityValue = new byte[] {2, 4, 5};
        intSupportVideoBrightnessModes = 7;
        intSupportVideoBrightnessModesArrayResID = R.array.sc_video_brightness;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 3;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode;
        // Byte 0x02 is absent, so getSupportObjectDetectModeSelection((byte) 2) returns -1, while
        // 0x03 maps to selection 2.
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x01, 0x03};
        break;
      // Four-channel profile with wide screen and multi HD cleared and .mp4 downloads. No quality,
      // brightness or detect options are set, so those counts stay 0.
      case DEV_MODE_DWH:
        bSupportWideScreen = false;
        bSupportCameraCount = 4;
        bSupportCameraNameArrayResID = R.array.camera_list_dwh5;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = false;
        bSupportMultiHD = false;
        bSupportCaptureLiveVideo = true;
        downloadSubName = ".mp4";
        break;
      // Differs from DWH by leaving manual recording, email notify and live capture off.
      case DEV_MODE_DWS:
        bSupportWideScreen = false;
        bSupportCameraCount = 4;
        bSupportCameraNameArrayResID = R.array.camera_list_dwh5;
        bSupportRecordNow = true;
        bSupportMultiHD = false;
        downloadSubName = ".mp4";
        break;
      // Two quality options, bytes 2 and 4, and two object detect options, bytes 0x00 and 0x03, so
      // getSupportObjectDetectModeSelection((byte) 0x01) returns -1 for WAPP.
      case DEV_MODE_WAPP:
        bSupportWideScreen = false;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportMultiHD = false;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        intSupportVideoQualityModes = 2;
        intSupportVideoQualityModesArrayResID = R.array.video_quality;
        bytesSupportVideoQualityValue = new byte[] {2, 4};
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 2;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode2;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x03};
        // Overrides the deprecated setup defaults of 2 and motion_detection_gm.
        intSupportObjectDetectSetupInSwMotionV09 = 3;
        intSupportObjectDetectSetupInSwMotionV09ArrayResID = R.array.motion_detection;
        break;
      // These variants take every copied field from a dedicated ModelInterface object, created
      // fresh on each parse.
      case DEV_MODE_WAPPCS:
        setParam(new ModelWAPP_CS());
        break;
      case DEV_MODE_WAPPES:
        setParam(new ModelWAPP_ES());
        break;
      case DEV_MODE_WAPPESR:
        setParam(new ModelWAPP_ESR());
        break;
      case DEV_MODE_WAPPJSR:
        setParam(new ModelWAPP_JSR());
        break;
      // Full GMAPP profile: four quality options mapped to bytes 2, 4, 6 and 5, so quality byte 5
      // sits at selection 3. GMAPP4 below sets exactly the same fields.
      case DEV_MODE_GMAPP:
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportHwPIRMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 3;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x01, 0x03};
        break;
      // RVDP-JS is configured inline, while its ES and DSI siblings go through setParam. It
      // enables only firmware upgrade, motion mask and time stamp, plus .mp4 downloads.
      case DEV_MODE_RVDP_JS:
        bSupportFirmwareAutoUpgraid = true;
        bSupportMotionMask = true;
        bSupportTimeStamp = true;
        downloadSubName = ".mp4";
        break;
      case DEV_MODE_RVDP_ES:
        setParam(new ModelRVDP_ES());
        break;
      case DEV_MODE_RVDP_DSI:
        setParam(new ModelRVDP_DSI());
        break;
      // Adds intercom and PTZ, uses two object detect options, and, unlike GMPT2 and GMPT3, leaves
      // bSupportVideoQuality_HD false.
      case DEV_MODE_GMPT: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportPTZ = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportAudio = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 2;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode2;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x03};
        break;
      }
      // GMPT2 and GMPT3 write identical values.
      case DEV_MODE_GMPT2: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportPTZ = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 2;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode2;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x03};
        break;
      }
      case DEV_MODE_GMPT3: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportPTZ = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 2;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode2;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x03};
        break;
      }
      // GMAPP2 is GMAPP with intercom added, and GMAPP5 below sets the same fields as GMAPP2.
      case DEV_MODE_GMAPP2: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportHwPIRMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 3;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x01, 0x03};
        break;
      }
      // Drops the PIR detection that GMAPP2 has and offers two object detect options, bytes 0x00
      // and 0x03.
      case DEV_MODE_GMAPP3: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 2;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode2;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x03};
        break;
      }
      // GMAPP3B is GMAPP3 without bSupportVideoQuality_HD.
      case DEV_MODE_GMAPP3B: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportAudio = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 2;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode2;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x03};
        break;
      }
      // Adds melody and both door locks, but leaves software motion detection and object detect
      // unset, so its detect count stays 0.
      case DEV_MODE_GMAPP3D: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;

        bSupportDownloadVideoFile = true;
        bSupportMelody = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        bSupportDoorLock1 = true;
        bSupportDoorLock2 = true;

        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        break;
      }
      // GMAPP3E writes the same fields as GMAPP3D.
      case DEV_MODE_GMAPP3E: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportDownloadVideoFile = true;
        bSupportMelody = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        bSupportDoorLock1 = true;
        bSupportDoorLock2 = true;

        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        break;
      }
      // GMAPP3F is GMAPP3D plus PIR detection.
      case DEV_MODE_GMAPP3F: {

        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportDownloadVideoFile = true;
        bSupportMelody = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        bSupportHwPIRMotionDetect = true;
        bSupportDoorLock1 = true;
        bSupportDoorLock2 = true;

        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        break;
      }
      case DEV_MODE_GMAPP4: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportHwPIRMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 3;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x01, 0x03};
        break;
      }
      case DEV_MODE_GMAPP5: {
        bSupportFirmwareAutoUpgraid = true;
        bSupportLiveViewPassword = true;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportIntercom = true;
        bSupportEmailNotify = true;
        bSupportAdvancedSetting = true;
        bSupportSwMotionDetect = true;
        bSupportHwPIRMotionDetect = true;
        bSupportDownloadVideoFile = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        bSupportVideoQuality_HD = true;
        intSupportVideoQualityModes = 4;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm_new;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 6, 5};
        intSupportVideoBrightnessModes = 5;
        intSupportVideoBrightnessModesArrayResID = R.array.video_brightness;
        intSupportVideoFlipModes = 4;
        intSupportVideoFlipModesArrayResID = R.array.video_flip;
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        intSupportObjectDetectModes = 3;
        intSupportObjectDetectModesArrayResID = R.array.detect_mode;
        bytesSupportObjectDetectModes = new byte[] {0x00, 0x01, 0x03};
        break;
      }
      // HDNVR4 and HDNVR9 differ only in channel count and camera list; wide screen keeps its
      // current value here, unlike in the DWH and DWS cases.
      case DEV_MODE_HDNVR4: {
        bSupportCameraCount = 4;
        bSupportCameraNameArrayResID = R.array.camera_list_hdnvr4;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportEmailNotify = true;
        bSupportMultiHD = false;
        bSupportAdvancedSetting = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        intSupportVideoQualityModes = 3;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 5};
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        break;
      }
      case DEV_MODE_HDNVR9: {
        bSupportCameraCount = 9;
        bSupportCameraNameArrayResID = R.array.camera_list_hdnvr9;
        bSupportRecordNow = true;
        bSupportRecordManually = true;
        bSupportEmailNotify = true;
        bSupportMultiHD = false;
        bSupportAdvancedSetting = true;
        bSupportCaptureLiveVideo = true;
        bSupportAudio = true;
        intSupportVideoQualityModes = 3;
        intSupportVideoQualityModesArrayResID = R.array.video_quality_gm;
        bytesSupportVideoQualityValue = new byte[] {2, 4, 5};
        intSupportVideoEnvironmentModes = 3;
        intSupportVideoEnvironmentModesArrayResID = R.array.environment_mode;
        break;
      }
    }
  }

  /**
   * Copies the profile from a model object by calling each of its getters. Every field except
   * bSupportWideScreen is overwritten, so earlier values of the others do not carry over. The byte
   * tables are rebuilt at the size of the object's mode count and filled one index at a time.
   */
  private void setParam(ModelInterface modelInterface) {
    bSupportLiveViewPassword = modelInterface.isSupportLiveViewPassword();
    bSupportIntercom = modelInterface.isSupportIntercom();
    bSupportRecordNow = modelInterface.isSupportRecordNow();
    bSupportRecordManually = modelInterface.isSupportRecordManually();
    bSupportPTZ = modelInterface.isSupportPTZ();
    bSupportPTZ_Advanced = modelInterface.isSupportPTZ_Advanced();
    bSupportEmailNotify = modelInterface.isSupportEmailNotify();
    bSupportAdvancedSetting = modelInterface.isSupportAdvancedSetting();
    bSupportADPCM = modelInterface.isSupportADPCM();
    // The download suffix also comes from the object, replacing the .avi default.
    downloadSubName = modelInterface.getVideoSubName();
    bSupportSwMotionDetect = modelInterface.isSupportSwMotionDetect();
    bSupportHwPIRMotionDetect = modelInterface.isSupportPirDetect();
    bSupportMelody = modelInterface.isSupportMelody();
    bSupportMultiHD = modelInterface.isSupportMultiHD();
    bSupportSoftwareEnhancement = modelInterface.isSupportSoftwareEnhancement();
    bSupportMotionMask = modelInterface.isSupportMotionMask();
    bSupportSensorBinging = modelInterface.isSupportSensorBinding();
    bSupportTimeStamp = modelInterface.isSupportTimeStamp();
    bSupportCloud = modelInterface.isSupportCloud();
    bSupportRealMultiChannel = modelInterface.isSupportRealMultiChannel();
    bSupportFirmwareAutoUpgraid = modelInterface.isSupportFirmwareAutoUpgraid();
    bSupportDownloadVideoFile = modelInterface.isSupportDownloadVideoFile();
    bSupportCaptureLiveVideo = modelInterface.isSupportCaptureLiveVideo();
    bSupportAudio = modelInterface.isSupportAudio();
    bSupportDoorLock1 = modelInterface.isSupportDoorLock1();
    bSupportDoorLock2 = modelInterface.isSupportDoorLock2();
    bSupportSecurityDisable = modelInterface.isSupportSecurityDisable();
    bSupportSirenAlarm = modelInterface.isSupportSirenAlarm();
    // Channel count and camera list come from the object instead of the single-camera defaults.
    bSupportCameraCount = modelInterface.getSupportCameraCount();
    bSupportCameraNameArrayResID = modelInterface.getSupportCameraNameArrayResID();
    bSupportAdjustVideoQuality = modelInterface.isSupportAdjustVideoQuality();
    bSupportVideoQuality_HD = modelInterface.isSupportVideoQuality_HD();
    intSupportVideoQualityModes = modelInterface.getSupportVideoQualityModes();
    // Sized from the object's count, so the table length matches intSupportVideoQualityModes. A
    // count of 3 means three calls, for indexes 0, 1 and 2; a count of 0 gives an empty table, and
    // a negative count throws NegativeArraySizeException.
    bytesSupportVideoQualityValue = new byte[ modelInterface.getSupportVideoQualityModes() ];
    for (int idx = 0; idx < bytesSupportVideoQualityValue.length; idx++) {
      bytesSupportVideoQualityValue[idx] = modelInterface.getSupportVideoQualityByte(idx);
    }
    intSupportVideoQualityModesArrayResID = modelInterface.getSupportVideoQualityModesArrayResID();
    intSupportVideoBrightnessModes = modelInterface.getSupportVideoBrightnessModes();
    intSupportVideoBrightnessModesArrayResID = modelInterface.getSupportVideoBrightnessModesArrayResID();
    intSupportVideoFlipModes = modelInterface.getSupportVideoFlipModes();
    intSupportVideoFlipModesArrayResID = modelInterface.getSupportVideoFlipModesArrayResID();
    intSupportObjectDetectModes = modelInterface.getSupportObjectDetectModes();
    // Rebuilt the same way for the object detect bytes, with one getSupportObjectDetectModeByte
    // call per index.
    bytesSupportObjectDetectModes = new byte[modelInterface.getSupportObjectDetectModes()];
    for (int idx = 0; idx < bytesSupportObjectDetectModes.length; idx++) {
      bytesSupportObjectDetectModes[idx] = modelInterface.getSupportObjectDetectModeByte(idx);
    }
    intSupportObjectDetectModesArrayResID = modelInterface.getSupportObjectDetectModesArrayResID();
    // The deprecated values are copied as well, replacing the defaults of 2 and
    // motion_detection_gm.
    intSupportObjectDetectSetupInSwMotionV09 = modelInterface.getSupportObjectDetectSetupInSwMotionV09();
    intSupportObjectDetectSetupInSwMotionV09ArrayResID = modelInterface.getSupportObjectDetectSetupInSwMotionV09ArrayResID();
    intSupportVideoEnvironmentModes = modelInterface.getSupportVideoEnvironmentModes();
    intSupportVideoEnvironmentModesArrayResID = modelInterface.getSupportVideoEnvironmentModesArrayResID();
  }

  /**
   * The same value parseModel last returned, or DEV_MODE_UNKW before any parse.
   */
  public int getModel() {
    return devModel;
  }

  /**
   * Returns the raw string last given to parseModel, or the empty string from the no-argument
   * constructor.
   */
  public String getModeName() {
    return devName;
  }

  /**
   * True unless the DWH, DWS or WAPP case cleared it.
   */
  public boolean isSupportWideScreen() {
    return bSupportWideScreen;
  }

  public boolean isSupportLiveViewPassword() {
    return bSupportLiveViewPassword;
  }

  public boolean isSupportIntercom() {
    return bSupportIntercom;
  }

  public boolean isSupportRecordNow() {
    return bSupportRecordNow;
  }

  public boolean isSupportRecordManually() {
    return bSupportRecordManually;
  }

  public boolean isSupportPTZ() {
    return bSupportPTZ;
  }

  public boolean isSupportPTZ_Advanced() {
    return bSupportPTZ_Advanced;
  }

  public boolean isSupportEmailNotify() {
    return bSupportEmailNotify;
  }

  public boolean isSupportAdvancedSetting() {
    return bSupportAdvancedSetting;
  }

  public boolean isSupportADPCM() {
    return bSupportADPCM;
  }

  public boolean isSupportSwMotionDetect() {
    return bSupportSwMotionDetect;
  }

  /**
   * Backed by the PIR flag, which GMAPP, GMAPP2, GMAPP4, GMAPP5 and GMAPP3F turn on directly.
   */
  public boolean isSupportPirDetect() {
    return bSupportHwPIRMotionDetect;
  }

  public boolean isSupportMelody() {
    return bSupportMelody;
  }

  /**
   * True by default, so an unknown model reports multi HD support.
   */
  public boolean isSupportMultiHD() {
    return bSupportMultiHD;
  }

  public boolean isSupportSoftwareEnhancement() {
    return bSupportSoftwareEnhancement;
  }

  public boolean isSupportMotionMask() {
    return bSupportMotionMask;
  }

  /**
   * Reads the field spelled bSupportSensorBinging, which setParam fills from
   * isSupportSensorBinding.
   */
  public boolean isSupportSensorBinding() {
    return bSupportSensorBinging;
  }

  public boolean isSupportTimeStamp() {
    return bSupportTimeStamp;
  }

  public boolean isSupportCloud() {
    return bSupportCloud;
  }

  public boolean isSupportRealMultiChannel() {
    return bSupportRealMultiChannel;
  }

  public boolean isSupportFirmwareAutoUpgraid() {
    return bSupportFirmwareAutoUpgraid;
  }

  public boolean isSupportDownloadVideoFile() {
    return bSupportDownloadVideoFile;
  }

  public boolean isSupportCaptureLiveVideo() {
    return bSupportCaptureLiveVideo;
  }

  public boolean isSupportAudio() {
    return bSupportAudio;
  }

  public boolean isSupportDoorLock1() {
    return bSupportDoorLock1;
  }

  public boolean isSupportDoorLock2() {
    return bSupportDoorLock2;
  }

  public boolean isSupportSecurityDisable() {
    return bSupportSecurityDisable;
  }

  public boolean isSupportSirenAlarm() {
    return bSupportSirenAlarm;
  }

  /**
   * Suffix for downloaded video files: .mp4 for DWH, for example, or .avi by default.
   */
  public String getVideoSubName() {
    return downloadSubName;
  }

  public int getSupportCameraCount() {
    return bSupportCameraCount;
  }

  public int getSupportCameraNameArrayResID() {
    return bSupportCameraNameArrayResID;
  }

  public int getSupportVideoQualityModes() {
    return intSupportVideoQualityModes;
  }

  /**
   * Maps a list position to its byte. The bound is the mode count, not the table length, and any
   * position outside 0 to count-1 falls back to the first byte. For OV788, with values {2, 4, 5},
   * selection 1 gives 4, and selection 7 or -1 gives 2.
   */
  public byte getSupportVideoQualityByte(int selection) {
    return ((selection >= 0) && (selection < getSupportVideoQualityModes())) ? bytesSupportVideoQualityValue[selection] : bytesSupportVideoQualityValue[0];
  }

  /**
   * Reverse of getSupportVideoQualityByte: scans the table and returns the first matching index,
   * or -1 if no entry holds that byte. For GMAPP, with values {2, 4, 6, 5}, byte 6 gives 2 and
   * byte 3 gives -1. The scan runs over the table length, so the default table {2} matches byte 2
   * at index 0 even though the mode count is 0.
   */
  public int getSupportVideoQualitySelection(byte camera2app) {
    for (int idx = 0; idx < bytesSupportVideoQualityValue.length; idx++) {
      if (camera2app == bytesSupportVideoQualityValue[idx]) {
        return idx;
      }
    }
    return -1;
  }

  public int getSupportVideoQualityModesArrayResID() {
    return intSupportVideoQualityModesArrayResID;
  }

  public int getSupportVideoBrightnessModes() {
    return intSupportVideoBrightnessModes;
  }

  public int getSupportVideoBrightnessModesArrayResID() {
    return intSupportVideoBrightnessModesArrayResID;
  }

  public int getSupportVideoFlipModes() {
    return intSupportVideoFlipModes;
  }

  public int getSupportVideoFlipModesArrayResID() {
    return intSupportVideoFlipModesArrayResID;
  }

  public int getSupportVideoEnvironmentModes() {
    return intSupportVideoEnvironmentModes;
  }

  public int getSupportVideoEnvironmentModesArrayResID() {
    return intSupportVideoEnvironmentModesArrayResID;
  }

  public int getSupportObjectDetectModes() {
    return intSupportObjectDetectModes;
  }

  /**
   * Same lookup rule as getSupportVideoQualityByte, applied to the object detect table. For GMAPP,
   * with values {0x00, 0x01, 0x03}, selection 2 gives 0x03 and selection 5 gives 0x00.
   */
  public byte getSupportObjectDetectModeByte(int selection) {
    return ((selection >= 0) && (selection < getSupportObjectDetectModes())) ? bytesSupportObjectDetectModes[selection] : bytesSupportObjectDetectModes[0];
  }

  /**
   * Returns the first index holding the byte, or -1. For GMPT, with values {0x00, 0x03}, 0x03
   * gives 1 and 0x01 gives -1.
   */
  public int getSupportObjectDetectModeSelection(byte byteValue) {
    for (int idx = 0; idx < bytesSupportObjectDetectModes.length; idx++) {
      if (byteValue == bytesSupportObjectDetectModes[idx]) {
        return idx;
      }
    }
    return -1;
  }

  public int getSupportObjectDetectModesArrayResID() {
    return intSupportObjectDetectModesArrayResID;
  }

  /**
   * Deprecated count: 2 by default and 3 for WAPP.
   */
  @Deprecated
  public int getSupportObjectDetectSetupInSwMotionV09() {
    return intSupportObjectDetectSetupInSwMotionV09;
  }

  @Deprecated
  public int getSupportObjectDetectSetupInSwMotionV09ArrayResID() {
    return intSupportObjectDetectSetupInSwMotionV09ArrayResID;
  }

  /**
   * Only setParam ever sets this, so every inline case leaves it false.
   */
  public boolean isSupportAdjustVideoQuality() {
    return bSupportAdjustVideoQuality;
  }

  /**
   * True for GMAPP, GMAPP2 through GMAPP5 and the GMAPP3D, GMAPP3E and GMAPP3F variants, but not
   * GMAPP3B. Also true for GMPT2 and GMPT3, or as the model object reports through setParam.
   */
  public boolean isSupportVideoQuality_HD() {
    return bSupportVideoQuality_HD;
  }

}
