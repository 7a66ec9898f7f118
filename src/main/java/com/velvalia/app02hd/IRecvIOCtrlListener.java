/*
 * One callback for each IO-control message a camera sends.
 */
package com.velvalia.app02hd;

/**
 * Receives the IO-control replies and pushes of a camera: the type and its payload, which may be
 * null; dev is the P2PDev.
 */
public interface IRecvIOCtrlListener
{
	void onRecvIOCtrlData(int type, Object dev, byte[] data);
}
