/*
 * Decodes an H.264 ("video/avc") stream with an Android MediaCodec and renders frames straight to
 * a Surface. init creates, configures and starts the codec for a surface; decodeFrame feeds one
 * buffer and handles at most one output per call, tracking decoded size and frame rate; uninit
 * stops and releases the codec. The three share state guarded by the per-instance syncObj, so
 * decodeFrame does nothing until init has succeeded, and a different surface forces an uninit/init
 * cycle. A static flag, independent of any instance, records whether hardware decoding is switched
 * on.
 */
package com.syrevio.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

    public class HwH264Decoder { 
    	/**hardware decoder switch */
    	private static boolean mHardwareDecodeFlag=false; 
    	
    	public static boolean isUseHardwareDecoer(){
    		return mHardwareDecodeFlag;
    	}
    	
    	public static void setHardwareDecode(boolean enable){
    		mHardwareDecodeFlag=enable;
    	}
     
    	final String TAG;
    	MediaCodec m_decoder  = null;
    	MediaFormat m_format  = null;
    	ByteBuffer[] m_inputBuffers = null;
    	ByteBuffer[] m_outputBuffers = null;
        MediaCodec.BufferInfo m_info   = null;
        boolean m_initailized = false;
        private Object syncObj = new Object();
        /**
         * Shared by all instances, so only one codec configure call runs at a time across
         * decoders.
         */
        private static final Object globalSyncObj = new Object();
        Surface surface;
        private int width=0;
        private int height=0;
        
        private int count=0;
        private long startTime =0;
        private double fps = 0;
        static int totalcount=0;
        /**
         * The log tag is the instance's creation index: for example, the third decoder created
         * logs as "2".
         */
        public HwH264Decoder(){
        	TAG=""+totalcount;
        	totalcount++;
        }

        /**
         * Returns true without building anything when the codec already runs or surface is null or
         * unchanged. Returns false only when codec creation or configure fails; surface is then
         * reset to null so a retry with the same surface builds again. The uninit check runs
         * before syncObj is taken, but uninit takes the lock itself.
         */
        public boolean init(Surface surface,int width,int height){
        	 
        	if(this.surface!=surface&& m_initailized==true){
			  Log.d(TAG, "Uninit surface "+this.surface);
			  uninit();
            	 
			 }

        	synchronized (syncObj) {
 
            if (m_initailized == false) {
	            if(surface!=null&&this.surface!=surface){
	            	this.surface=surface;
	                String mimeType = "video/avc";
	                Log.d(TAG, "Create decoder");
	                try {
						m_decoder = MediaCodec.createDecoderByType(mimeType);
					} catch (IOException e1) {
						e1.printStackTrace();
						this.surface = null;
						return false;
					}
	                 
	    			Log.d(TAG,"Create format " + mimeType + " width=" + width +" height"+height);
	        		
	                m_format =MediaFormat.createVideoFormat(mimeType, width,height);
	                byte[] header_sps = {};
	                byte[] header_pps = {};
	                m_format.setByteBuffer("", ByteBuffer.wrap(header_sps));
	                m_format.setByteBuffer("", ByteBuffer.wrap(header_pps));
	        		m_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
	                Log.d(TAG, "Configure media ");
	                synchronized (globalSyncObj) {
						try {
							m_decoder.configure(m_format, this.surface, null, 0);
						} catch (IllegalStateException e) {
							
							Log.d(TAG, "Catch IllegalStateException exception");
							m_decoder.release();
							this.surface = null;
							return false;
						}
					}
	 
	                Log.d(TAG, "Start decoder ");
	                // Buffer arrays are fetched once after start; decodeFrame indexes them by the
	                // codec's returned indices and refreshes the output array on
	                // INFO_OUTPUT_BUFFERS_CHANGED.
	                m_decoder.start();
	                m_inputBuffers = m_decoder.getInputBuffers();
	                Log.d(TAG, "Input buffer size="+m_inputBuffers.length);
	                m_outputBuffers=m_decoder.getOutputBuffers();                
	                Log.d(TAG, "Output buffer size="+m_outputBuffers.length);
	                m_info = new MediaCodec.BufferInfo();
	                m_initailized = true;
	                
	                // The caller is blocked for 100 ms while still holding syncObj, so concurrent
	                // decodeFrame calls wait as well.
	                try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}

	            }
            }
        }
        	return true;
        }
         
        /**
         * Does nothing until init has succeeded. The input wait is 3000 µs, since MediaCodec
         * timeouts are in microseconds; if no input buffer frees up in time, or the dequeue
         * throws, this frame is dropped. If insize exceeds the buffer's capacity, ByteBuffer.put
         * throws BufferOverflowException. Every frame is queued with presentation time 0 and no
         * flags.
         */
        public void decodeFrame(byte[] in_buffer, int insize) {
        	synchronized (syncObj) {
        		
				if (m_initailized) {
					int inIndex = -1;
					try {
						inIndex = m_decoder.dequeueInputBuffer(3000);
					} catch (IllegalStateException ILE) {
						Log.e(TAG, "decodeFrame, dequeueInputBuffer IllegalStateException:" + ILE.toString());
					}
					if (inIndex >= 0) {
						// fill inputBuffers[inputBufferIndex] with valid data
						ByteBuffer buffer = m_inputBuffers[inIndex];
						buffer.clear();
						buffer.put(in_buffer, 0, insize);
		 
						m_decoder.queueInputBuffer(inIndex, 0, insize, 0, 0);
					}
		 
					// Output is polled, for up to 10 ms, only after inputs larger than 100 bytes,
					// and only one output event is handled per call.
					if(insize>100){
						{
							int outIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
							try {
								outIndex = m_decoder.dequeueOutputBuffer(m_info, 10000);
							} catch (IllegalStateException ILE) {
								Log.e(TAG, "decodeFrame, dequeueOutputBuffer IllegalStateException:" + ILE.toString());
							}
							switch (outIndex) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
		                        m_outputBuffers = m_decoder.getOutputBuffers();
		                        
		                    break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
		                        MediaFormat localMediaFormat = m_decoder.getOutputFormat();
		                        width = localMediaFormat.getInteger("width");
		                        height = localMediaFormat.getInteger("height");
		                        
		                        // Reported height is capped at 1080, so getHeight never exceeds
		                        // it, while width is kept as reported.
		                        if(height>1080){
		                        	height=1080;
		                        }
                        
		                        Log.d(TAG, "New format " + m_decoder.getOutputFormat());         	 
								break;
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								break;
							default:
		                        // fps is recomputed every 15 rendered frames as frames per elapsed
		                        // millisecond since the first frame: count 30 after 2000 ms gives
		                        // 30*1000/2000 = 15.0. A zero elapsed time gives Infinity, because
		                        // the division is done in double.
		                        if(count==0){
				                	startTime=System.currentTimeMillis();
				                }else if(count%15==0){
				                	long endTime=System.currentTimeMillis(); 
				            		fps = (double)(count*1000)/(endTime-startTime);				            		
		                		}
		                        count++;
						                
		                        try{
		                    	ByteBuffer buffer = m_outputBuffers[outIndex];
		                    	// true renders the frame to the configured surface and returns the
		                    	// buffer to the codec; an IllegalStateException here is ignored,
		                    	// and the frame has already been counted.
		                    	m_decoder.releaseOutputBuffer(outIndex, true /* render to surface */);
		                }catch (IllegalStateException e) {
		                }
							}
						}
					}
				}
			}

		}

		/**
		 * Does nothing unless initialized. Resets size and frame count so the getters read 0 until
		 * new output arrives, and clears surface so the next init rebuilds the codec. A failing
		 * stop is logged, and release still runs.
		 */
		public void uninit(){
        	synchronized (syncObj) {
 

			if (m_initailized) {
				Log.d(TAG, "uninit");
				count = 0;
				width = 0;
				height = 0;
				m_format = null;
				try {

					m_decoder.stop();
				} catch (IllegalStateException ISE) {
					Log.e(TAG, "IllegalStateException:" + ISE.toString());
				}

				m_decoder.release();

				m_initailized = false;
				surface = null;

			}
		}
		 
	}

         /**
          * Size from the codec's last output-format change; 0 before the first change or after
          * uninit.
          */
         public int getWidth()
    	{
    		return this.width;
    	}
    	
    	public int getHeight()
    	{
    		return this.height;
    	}
    	
    	/**
    	 * Value from the last 15-frame checkpoint; uninit does not reset it.
    	 */
    	public double getFps()
    	{
    		return this.fps;
    	}
		 
    	/**
    	 * Frames rendered since the last init; uninit resets it to 0.
    	 */
    	public int getDecodeOutputCount(){
    		return count;
    	}
}
