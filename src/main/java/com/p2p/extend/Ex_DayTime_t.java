/*
 * Converts between the camera's 8-byte date layout and Java times: the constructor parses received
 * bytes, the static methods build bytes to send, and getTimeInMillis turns parsed fields into
 * epoch milliseconds.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A date and time as the camera sends and takes it, 8 bytes: year (0-1, little-endian), month
 * 1-12 (2), day (3), hour (4), minute (5), second (6), byte 7 zero. The parsed month stays 1-12;
 * getTimeInMillis reads it as Calendar's 0-11, so callers step it down first.
 */
public class Ex_DayTime_t
{
	public static final int LEN_HEAD = 8;

	public int year = 0;
	public int month = 0;
	public int day = 0;
	public int hour = 0;
	public int minute = 0;
	public int second = 0;

	public Ex_DayTime_t(byte[] byts)
	{
		// A null or short array leaves every field at zero.
		if (byts == null || byts.length < LEN_HEAD)
			return;

		this.year	= Packet.byteArrayToShort_Little(byts, 0) & 0xFFFF;
		this.month	= byts[2] & 0xff;
		this.day	= byts[3] & 0xff;
		this.hour	= byts[4] & 0xff;
		this.minute	= byts[5] & 0xff;
		this.second	= byts[6] & 0xff;
	}

	public static byte[] parseContentSensorCam(int year, int month, int day, int hour, int minute, int second)
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		// The year is written low byte first, so 2024 (0x07E8) becomes E8 07.
		byt[0] = (byte)year;
		byt[1] = (byte)(year >>> 8);
		byt[2] = (byte)month;
		byt[3] = (byte)day;
		byt[4] = (byte)hour;
		byt[5] = (byte)minute;
		byt[6] = (byte)second;
		return byt;
	}

	/** The UTC time of utcMs, to the second. */
	public static byte[] parseContentUtc(long utcMs)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(utcMs);
		// Calendar counts months 0-11, so the +1 gives the camera's 1-12.
		return parseContentSensorCam(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** The fields as a time in UTC or in this device's zone; month is 0-11 here. */
	public long getTimeInMillis(boolean isUtc)
	{
		Calendar c = isUtc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		// clear() drops the fields of the current time, so the unset milliseconds are zero rather
		// than the present ones.
		c.clear();
		// The Calendar is lenient: a month of 12 that was not stepped down rolls over to January
		// of the next year.
		c.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
		return c.getTimeInMillis();
	}
}
