package com.starx.utils;

/**
 * The app's own upgrade check. WHS only declares a field of this type and never uses it.
 */
public class StarxCheckApkUpgrade {
}
