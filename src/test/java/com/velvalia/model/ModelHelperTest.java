/*
 * Checks how ModelHelper maps model name strings to a model constant and which capabilities each
 * model then reports. parseModel matches by prefix, with the longest prefix winning. Names that
 * match nothing, including empty and null names, give DEV_MODE_UNKW. The getters depend on the
 * model parsed last, so every case uses a fresh instance and parses before it asks.
 */
package com.velvalia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvalia.app02shc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelHelperTest {

    @Test
    public void longerPrefixesWinAndUnknownNamesGiveZero() {
        ModelHelper m = new ModelHelper();
        // "GMAPP3B-1" also begins with "GMAPP3" and "GMAPP", so the longest known prefix has to be
        // tried first.
        assertEquals(ModelHelper.DEV_MODE_GMAPP3B, m.parseModel("GMAPP3B-1"));
        assertEquals(ModelHelper.DEV_MODE_GMAPP3, m.parseModel("GMAPP3-X"));
        assertEquals(ModelHelper.DEV_MODE_GMAPP, m.parseModel("GMAPP"));
        assertEquals(ModelHelper.DEV_MODE_WAPPESR, m.parseModel("WAPP-ES"));
        // Not every name maps by its literal prefix: "WAPP-EHS1" falls in the CS class and "DWH3"
        // in DWS.
        assertEquals(ModelHelper.DEV_MODE_WAPPCS, m.parseModel("WAPP-EHS1"));
        assertEquals(ModelHelper.DEV_MODE_WAPP, m.parseModel("WAPP-X"));
        assertEquals(ModelHelper.DEV_MODE_DWS, m.parseModel("DWH3"));
        assertEquals(ModelHelper.DEV_MODE_RVDP_DSI, m.parseModel("RVDP-DSI"));
        // Matching is case-sensitive, so a lower-case name is unknown.
        assertEquals(ModelHelper.DEV_MODE_UNKW, m.parseModel("gmpt"));
        assertEquals(ModelHelper.DEV_MODE_UNKW, m.parseModel(""));
        assertEquals(ModelHelper.DEV_MODE_UNKW, m.parseModel(null));
    }

    @Test
    public void modelClassesGiveTheirFlagsAndArrays() {
        ModelHelper cs = new ModelHelper();
        cs.parseModel("WAPP-CS");
        assertFalse(cs.isSupportSensorBinding());
        int n = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(cs.getSupportVideoQualityModesArrayResID()).length;
        // The mode count has to equal the length of the string array the helper points to, or the
        // quality choices and their labels would not line up.
        assertEquals(cs.getSupportVideoQualityModes(), n);
        assertEquals(R.array.video_quality_gm, cs.getSupportVideoQualityModesArrayResID());

        ModelHelper m = new ModelHelper();
        m.parseModel("DWH5");
        assertEquals(".mp4", m.getVideoSubName());
        assertEquals(4, m.getSupportCameraCount());
        assertFalse(m.isSupportAdvancedSetting());
        m = new ModelHelper();
        m.parseModel("GMPT2");
        assertTrue(m.isSupportPTZ());
        assertEquals(".avi", m.getVideoSubName());
        m = new ModelHelper();
        m.parseModel("GMAPP2");
        assertFalse(m.isSupportPTZ());
    }
}
