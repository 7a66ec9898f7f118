/*
 * Represents the record playback/download response. One constructor builds a 12-byte message
 * carrying a download percentage and an available size; the other decodes such a message from a
 * buffer. Built bytes are kept in data and returned by getByte, while decoding fills only the int
 * fields.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

public class Ex_IOCTRLPlayRecordResp
{

    int cmd = -1; //nCmd
    int percentage =0;  /*this is only valid when Download*/
    int result = 0;
    int file_packet = 0; /*total packets of the file*/
    int file_size = 0;
    int available_size = 0; /*the recorded file size in the TF card*/

    byte[] data;

    public static final int LEN_HEAD = 12;

    public Ex_IOCTRLPlayRecordResp() {}

    /**
     * Layout written: command 0x0f at byte 0, percentage at byte 2 (low byte only) and available
     * size little-endian in bytes 8–11.
     */
    public Ex_IOCTRLPlayRecordResp(int percentage, int available){
        this.cmd = 0x000f;
        this.percentage = percentage;
        this.available_size = available;

        data = new byte[LEN_HEAD];
        Arrays.fill(data, (byte)0);

        data[0] = (byte)this.cmd;
        data[2] = (byte)this.percentage;

        //available_size
        byte[] byts = Packet.intToByteArray_Little(available);
        System.arraycopy(byts, 0, data, 8, byts.length);
    }

    public Ex_IOCTRLPlayRecordResp(byte[] data, int position) 
    {
    	this.setData(data, position);
    }
    
    private void reset()
    {
    	if (this.data != null)
    		Arrays.fill(this.data , (byte)0);
    	this.cmd = -1;
    	this.percentage = 0;
    	this.result = 0;
    	this.file_packet = 0;
    	this.file_size = 0;
    	this.available_size = 0;
    }

	/**
	 * Offsets are relative to position: command and percentage are little-endian shorts at 0 and
	 * 2, the result byte is at 4, the packet count is at 6, and a little-endian int at 8 fills
	 * both file_size and available_size. Input shorter than 12 bytes resets every field and
	 * zero-fills data if it exists.
	 */
	public void setData(byte[] byts, int position)
	{
		if (byts == null ||
            byts.length < LEN_HEAD)
        {
			this.reset();
            return;
        }
		
		this.cmd 				= Packet.byteArrayToShort_Little(byts, position+0);
		this.percentage 		= Packet.byteArrayToShort_Little(byts, position+2);
		this.result 			= byts[position+4] & 0xff;
		this.file_packet 		= Packet.byteArrayToShort_Little(byts, position+6);
		this.file_size 			= Packet.byteArrayToInt_Little(byts, position+8);
        this.available_size 	= Packet.byteArrayToInt_Little(byts, position+8);
	}
	
	public int getCmd() { return this.cmd; }
	
	public int getPercentage() { return this.percentage; }

	public int getResult() { return this.result; }

    public int getFilePacket() { return this.file_packet; }

    public int getFileSize() { return this.file_size; }

    public int getAvailableSize() { return this.available_size; }

    /**
     * Null unless the percentage constructor built this object.
     */
    public byte[] getByte() { return this.data; }
}
