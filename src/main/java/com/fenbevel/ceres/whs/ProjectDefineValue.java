/*
 * Holds fixed build settings and chooses the firmware download base URL from CUSTOMER_ID. The host
 * comes from the system property whs.fw.host with a built-in default, and each per-customer URL is
 * that host plus a fixed path. Both getters map the customer id to a base URL, the second one
 * adding a "v3/" path segment. With CUSTOMER_ID set to JSW, both resolve to the FW_SERVER_URL
 * branch.
 */
package com.fenbevel.ceres.whs;

public class ProjectDefineValue
{

    // Define project related customer id.
    public static final String CUSTOMER_ID = "JSW";

    // Decide the Event List segment displaying or not.
    public static final boolean SEGMENT_EVENT_LIST = true;

    // Define the firmware server url according to the customer
    public static final String FW_SERVER_DOMAIN_NAME = System.getProperty("whs.fw.host", "firmware-host.example");

    /**
     * These URLs are built once when the class initialises, so changing whs.fw.host afterwards has
     * no effect on them.
     */
    public static final String FW_SERVER_URL = "http://" + FW_SERVER_DOMAIN_NAME + "/download/";
    public static final String FW_SERVER_URL_Y3K = "http://" + FW_SERVER_DOMAIN_NAME + "/download/y3k/";
    public static final String FW_SERVER_URL_ALC = "http://" + FW_SERVER_DOMAIN_NAME + "/download/alc/";
    public static final String FW_SERVER_URL_UNIDEN = "http://" + FW_SERVER_DOMAIN_NAME + "/download/uniden/";
    public static final String FW_SERVER_URL_ABUS = "http://" + FW_SERVER_DOMAIN_NAME + "/download/abus/";
    
    // Firmware update reboot interval.
    public static final int FW_UPDATE_REBOOT_TIME_INTERVAL = 5 * 60;

    // Latest firmware server url
    public static final String getFwServerUrl()
    {
        // The match ignores case ("jsw" also selects this branch), and any unknown customer id
        // falls through to FW_SERVER_URL.
        if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("JSW"))
        {
            return ProjectDefineValue.FW_SERVER_URL;
        }
        else if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("Uniden"))
        {
            return ProjectDefineValue.FW_SERVER_URL_UNIDEN;
        }
        else if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("ABUS"))
        {
            return ProjectDefineValue.FW_SERVER_URL_ABUS;
        }
        else if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("ALC"))
        {
            return ProjectDefineValue.FW_SERVER_URL_ALC;
        }
        else if ( ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("Y3K") )
        {
        	return ProjectDefineValue.FW_SERVER_URL_Y3K;
        }
        else
        {
            // Default server url.
            return ProjectDefineValue.FW_SERVER_URL;
        }

    }
    
    /**
     * This mirrors getFwServerUrl branch for branch and appends "v3/"; a new customer must be
     * added to both methods to stay consistent.
     */
    public static final String getFwServerUrlV3()
    {
        if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("JSW"))
        {
            return ProjectDefineValue.FW_SERVER_URL + "v3/";
        }
        else if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("Uniden"))
        {
            return ProjectDefineValue.FW_SERVER_URL_UNIDEN + "v3/";
        }
        else if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("ABUS"))
        {
            return ProjectDefineValue.FW_SERVER_URL_ABUS + "v3/";
        }
        else if (ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("ALC"))
        {
            return ProjectDefineValue.FW_SERVER_URL_ALC + "v3/";
        }
        else if ( ProjectDefineValue.CUSTOMER_ID.equalsIgnoreCase("Y3K") )
        {
        	return ProjectDefineValue.FW_SERVER_URL_Y3K + "v3/";
        }
        else
        {
            // Default server url.
            return ProjectDefineValue.FW_SERVER_URL + "v3/";
        }
    }

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ProjectDefineValue()
    {
    }
}
