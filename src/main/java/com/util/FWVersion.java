/*
 * Holds firmware version parts highest first, whichever order they arrived in, so versions compare
 * and print part by part.
 */
package com.util;

/**
 * A firmware version a.b.c.d. Devices send its parts last first (as
 * Ex_IOCTRLDeviceInfoResp.fwverToString prints them); the app writes them first first.
 */
public class FWVersion implements Comparable<FWVersion>
{
	private final int[] parts;

	private FWVersion(int[] parts)
	{
		this.parts = parts;
	}

	/**
	 * @param reversed true when the bytes come from the device, highest part last
	 */
	public static FWVersion create(boolean reversed, byte[] bytes)
	{
		int[] parts = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			parts[i] = bytes[reversed ? bytes.length - 1 - i : i] & 0xFF;
		return new FWVersion(parts);
	}

	/** 1 when this version is newer than the other, 0 when equal, -1 when older. */
	@Override
	public int compareTo(FWVersion other)
	{
		int n = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < n; i++) {
			// A missing part counts as 0, so 1.2 equals 1.2.0 and is older than 1.2.1.
			int a = i < parts.length ? parts[i] : 0;
			int b = i < other.parts.length ? other.parts[i] : 0;
			if (a != b)
				return a > b ? 1 : -1;
		}
		return 0;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
			sb.append(i == 0 ? "" : ".").append(parts[i]);
		return sb.toString();
	}
}
