/*
 * Callbacks a P2PDev makes: state changes with a command type and a value, and each decoded
 * picture as a Bitmap.
 */
package com.velvalia.app02hd;

import android.graphics.Bitmap;

/**
 * Receives a camera's state codes (5001-5009 connection, 5111-5115 stream, 5211-5216 playback
 * and pictures) and its decoded frames from P2PDev; dev is the P2PDev.
 */
public interface IAVListener
{
	void updateAVInfo(int codeInfo, Object dev, int cmdType, int value);

	/** Carries 5114, the camera's recording state, in value. */
	void updateAVInfo2(int codeInfo, Object dev, int cmdType, int value);

	void updateVFrame(Bitmap bmp, Object dev);
}
