/*
 * Holds the custom permission name used for push message delivery.
 */
package com.velvalia.app02shc;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.nedis.smarthomesecurity.permission.C2D_MESSAGE";
	}
}
