/*
 * Builds the 8-byte request body that picks a video channel, a quality level and an audio-notify
 * flag for a stream; the constructors fill the three fields and getBytes packs each into one byte.
 */
package com.p2p.extend;

import android.util.Log;

import java.util.Arrays;

public class Ex_IOCTRLAVStream
{
	public static final int AUDIO_NOTIFY_NOT_CONSUME	= 0;
	public static final int AUDIO_NOTIFY_CONSUMED		= 1;
	
	
    public static final int QualityBySetting =0;
    public static final int QualityFullHd =1;
    public static final int QualityHd =2;
    public static final int QualitySd =3;
    public static final int QualityAutomatic =4;

    int channel = 0;  /*不指定时, 是缺省的视频*/
    int resolution = QualityBySetting; /* QualityBySetting */
    int audioNotify = AUDIO_NOTIFY_NOT_CONSUME;

    public Ex_IOCTRLAVStream() 
    {
    	
    }

    public Ex_IOCTRLAVStream(int index) 
    {
        channel = index;
    }
    
    public Ex_IOCTRLAVStream(int index, int quality)
    {
        channel = index;
        resolution = quality;
    }
    
    public Ex_IOCTRLAVStream(int index, int quality, int aNotify)
    {
        channel = index;
        resolution = quality;
        audioNotify = aNotify;
        Log.i("Ex_IOCTRLAVStream", "index:" + index + " quality:" + quality + " call answer:" + aNotify);
    }

    /**
     * Layout: byte 0 is the channel, byte 4 the quality and byte 5 the audio-notify flag, with the
     * rest zero. Each value keeps only its low 8 bits, so channel 257 is sent as 1.
     */
    public byte[] getBytes()
    {
        byte[] byts = new byte[8];
        Arrays.fill(byts,   (byte)0);
        byts[0] = (byte)channel;
        byts[4] = (byte)resolution;
        byts[5] = (byte)audioNotify;
        
        Log.i("Ex_IOCTRLAVStream", "getBytes(), index:" + channel + " quality:" + resolution + " call answer:" + audioNotify);
       
        return byts;
    }

}
