package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.util.Log;
import com.syrevio.util.H264Codec;
import com.syrevio.util.HwH264Decoder;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import java.nio.ByteBuffer;

@SuppressWarnings({ "rawtypes", "unused" })
public class P2PDev
{
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(this.hashCode());
	private boolean DEBUG = false, DEBUG_VERBOSE = false;
	
	protected static Object m_syncObj = new Object();
    
    public static String str_log;
    
    protected FIFO m_fifoVideo = new FIFO();
    public int frameIndex = 0;
    public boolean isHD = false;
    public boolean bNeedDropPFrame = false;
        
    byte m_nAVDataChannel = 1;
    int m_nConnMode = -1;
    
    volatile boolean m_bGetRealPic = false;
    protected volatile boolean m_bPlaybackPause = false, m_bPlaybackEnd = false;
    boolean getIFrame = false;
    
    int m_handleSession = -1;
	volatile boolean m_bRunning = false;
    
    private int m_nInitHwH264Decoder = -1;
    private HwH264Decoder m_decoder;
    
    /* 视频图像 */
    class ThreadPlayVideo extends Thread
	{
		private final int COE_BIG = 10, COE_SMALL = 6;
		volatile boolean bPlaying = false;
		long mTick1 = 0L;
		AVFrameHead stFrameHead = new AVFrameHead();
		boolean bFirstFrame_video = true;
		int out_4para[] = new int[4];
		public final static int MAX_FRAMEBUF = 4147200;
		byte[] out_bmp565 = new byte[MAX_FRAMEBUF];
		int bmpWidth = 0, bmpHeight = 0, bmpSizeInBytes = 0;
		Bitmap bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
		ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
		long m_nFirstTickLocal_video = 0, m_nTick2_video = 0, m_nFirstTimestampDevice_video = 0;
		long nLastDevTimeStamp = 0;
		int fifoempty_count = 0;
		
		@Override
		public void run() 
		{
			super.run();
			Log.d(TAG, this + " start.");
			
			// The software codec is static and shared, so every path that can use it holds
			// m_syncObj. Only the hardware live path runs unlocked.
			if (HwH264Decoder.isUseHardwareDecoer() && !m_bGetRealPic)
			{
				decodeVideo();
			}
			else {
				synchronized (P2PDev.m_syncObj) {
					decodeVideo();
				}
			}

			Log.d(TAG, this + " exit.");
		}
		
		void decodeVideo()
		{
			getIFrame = false;
			
			// channel 3 is playback, which always uses the software codec
			if(HwH264Decoder.isUseHardwareDecoer() && m_nAVDataChannel != 3)
			{
				m_nInitHwH264Decoder = 1;
			}
			else
			{
				m_nInitHwH264Decoder = H264Codec.InitCodec((byte) 1);
			}
			
			bytBuffer.clear();
			bPlaying = true;
			
			while (m_bRunning && bPlaying) {
				if (m_fifoVideo.isEmpty() == false) {
					fifoempty_count = 0;
					if (m_bPlaybackPause && m_nAVDataChannel == 3)
					{
						// Zeroing the device baseline makes getDiffTimeStamp rebase on resume, so
						// time spent paused is not counted as lag.
						m_nFirstTimestampDevice_video = 0;
						try {
							Thread.sleep(6);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					if (mTick1 == 0) mTick1 = System.currentTimeMillis();
					
					byte[] videoData = m_fifoVideo.removeHead();
					if (videoData != null)
						myDoVideoData(m_handleSession, videoData);
				} else {
					// The thread ends with 5211 only on playback channel 3, after playback has
					// ended and the queue is empty.
					if(!m_bPlaybackEnd || m_nAVDataChannel != 3)
					{
						if(!m_bGetRealPic){	// 实时模式
							try {
								Thread.sleep(4);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else {
							// The loop allows up to 151 empty polls of 20 ms, which is about 3 s
							// of sleeping, before it reports 5214 and gives up.
							if (fifoempty_count <= 150) { // 超时1.5s退出
								fifoempty_count++;
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							else {
								System.out.println("P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+ dev_id1);
								str_log = "P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+ dev_id1;
								updateAVListenerInfo(5214, 0, 0);
								break;
							}
						}
					}
					else
					{
						updateAVListenerInfo(5211, 0, 0);
						break;
					}
				}

			}
			
			if(HwH264Decoder.isUseHardwareDecoer())
			{
				getDecoder().uninit();
				m_decoder = null;
			}
			else
			{
				H264Codec.UninitCodec();
			}
		}
		
		/**
		 * Scales 1000 by queue depth. For example, size 12 gives 800, size 3 gives 4000 and size 0
		 * gives 7000. Size 20 or more clamps to 0.
		 */
		int getTimeCoefficient(int size){
			int coef =  1000;
				if(size > COE_BIG){
					coef =  1000 - (size - COE_BIG)*100;
				}else if(size < COE_SMALL){
					coef =  1000 + (COE_SMALL - size)*1000;
				}
			if(coef <= 0){
				coef = 0;
			}
			return coef;
		}
		
		public void stopThread() {
			if (DEBUG)
			{
				Log.v(TAG, "stopThread(): " + this +
						" @ " + dev_id1);
			}
			// Draining the queue discards pending frames so the decode loop stops without decoding
			// them.
			bPlaying = false;
			
			while(!m_fifoVideo.isEmpty())
			{
				m_fifoVideo.removeHead();
			}
		}
		
		private void myDoVideoData(int handleSession, byte[] pAVData) 
		{
			stFrameHead.setData(pAVData, 0);
			
			long tick2 = System.currentTimeMillis();
			if(tick2 - mTick1 > 3000 || bFirstFrame_video)
			{
				mTick1 = tick2;
				
				/* 通知帐号在线人数 */
				updateAVListenerInfo(5111, stFrameHead.getOnlineNum(), m_nConnMode);
				/* 通知视频分辨率 */
				updateAVListenerInfo(5112, bmpWidth, bmpHeight);
				
				/* 通知设备录像状态 */
				updateAVListenerInfo2(5114, 0, stFrameHead.isRemoteRecording());
				
				// bmpHeight is set only by the software path, so on the hardware path isHD stays
				// false.
				if(bmpHeight <= 480)
				{
					isHD = false;
				}
				else
				{
					isHD = true;
				}
					
			}

					int codecId = stFrameHead.getCodecID();
					switch (codecId)
					{
						case 3:	// H.264
							if (DEBUG && DEBUG_VERBOSE)
							{
								Log.v(TAG, "myDoVideoData(): AUTH_AV_IO_Proto.CODECID_V_H264");
							}

							// A negative init result means no codec, so H.264 frames are ignored.
							if (m_nInitHwH264Decoder < 0) break;

							if (bFirstFrame_video)
							{
								if (stFrameHead.getFlag() == 0)
								{
									bFirstFrame_video = false;
								}
								else
								{
									// 直到收到I帧后，再显示视频
									break;
								}
							}
							
							if(stFrameHead.getFlag() == 0)
							{
								frameIndex = 0;
							}
							else
							{
								frameIndex = (frameIndex+1)%20;
							}
							
							if(bNeedDropPFrame)
							{
								boolean needDrop = false;
								// The queue depth that triggers dropping is 4 frames for HD and 10
								// for SD.
								if(true == isHD)
								{
									if(m_fifoVideo.getNum() >= 4)	// 高清视频
									{
										needDrop = true;
									}
								}
								else
								{
									if(m_fifoVideo.getNum() >= 10)	// 标清视频
									{
										needDrop = true;
									}
								}
								
								if(true == needDrop)
								{
									if( ((m_fifoVideo.getNum()+ frameIndex)%21) > frameIndex )
									{
										m_fifoVideo.removeRemainCount(2);
										frameIndex = (m_fifoVideo.getNum()+frameIndex)%21 - 2;
									}
									else
									{
										if( (m_fifoVideo.getNum()+frameIndex)%21 == 0)
										{
											m_fifoVideo.removeRemainCount(2);
											frameIndex = 19;	
										}
										else
										{
											int remainFrameCount = m_fifoVideo.getNum() - ( (m_fifoVideo.getNum()+frameIndex)%21 );
											m_fifoVideo.removeRemainCount(remainFrameCount);
											frameIndex = (m_fifoVideo.getNum()+frameIndex)%21 - remainFrameCount;
										}
									}
								}
							}
							
							// The first 16 bytes are the frame header. nFrameSize is clamped to
							// the payload that actually arrived.
							if (pAVData.length < 16) break;
							
							int nFrameSize = stFrameHead.getDataSize();
							if (nFrameSize > pAVData.length - 16)
								nFrameSize = pAVData.length - 16;
							
							if (stFrameHead.getFlag() == 0)
							{
								getIFrame = true;
								if (DEBUG && DEBUG_VERBOSE)
									Log.v(TAG, "myDoVideoData(): I frame, size=" + nFrameSize);
							}
							else
							{
								if (DEBUG && DEBUG_VERBOSE)
									Log.v(TAG, "myDoVideoData(): P frame, size=" + nFrameSize);
							}

							// strip the 16-byte frame header
							System.arraycopy(pAVData, 16, pAVData, 0, pAVData.length - 16);
							
							// The software decoder may consume only part of the buffer. The
							// hardware path always consumes the whole frame.
							while(nFrameSize > 0)	// 有可能一次只读到一帧的部分数据
							{
								int consumed_bytes = 0;
								if(HwH264Decoder.isUseHardwareDecoer() && m_nAVDataChannel == 1)
								{
									getDiffTimeStamp();
									if (isGetRealPic() && getIFrame)
									{
										snapshot = decodeSnapshot(pAVData, nFrameSize);
										updateAVListenerVFrame(snapshot);
										break;
									}
									
									if(getIFrame)
									{
										getDecoder().decodeFrame(pAVData, nFrameSize);
										int width = getDecoder().getWidth();
										int height = getDecoder().getHeight();
										if(width > 0 && height > 0)
										{
											updateAVListenerInfo(5112, width, height);
										}
										
										updateAVListenerInfo(5115, 0, getDecoder().getDecodeOutputCount());
										updateAVListenerVFrame(null);
									}
									
									consumed_bytes = nFrameSize;
								}
								else
								{
									consumed_bytes = H264Codec.H264Decode(out_bmp565, pAVData, nFrameSize, out_4para);
									if (DEBUG && DEBUG_VERBOSE)
										Log.v(TAG, "myDoVideoData(): H264Codec.H264Decode consumed_bytes=" + consumed_bytes);
									
									// A negative consumed count is a decode error, so the rest of
									// this frame is abandoned.
									if (consumed_bytes < 0 || !m_bRunning || !bPlaying) break;
									
									if (out_4para[0] > 0) 
									{
										
										// When the width changes, the bitmap and buffer view are
										// resized to width*height*2 bytes. For example, 1280x720
										// needs 1843200 bytes.
										if(out_4para[2] > 0 && out_4para[2] != bmpWidth)
										{
											if(bmpWidth != 0)
												H264Codec.H264Decode(out_bmp565, pAVData,
														nFrameSize, out_4para);
											bmpWidth = out_4para[2];
											bmpHeight = out_4para[3];
											bmpSizeInBytes = bmpWidth * bmpHeight * 2;

											bmpLast = null;
											bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
											bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
											
											/* 通知视频分辨率 */
											updateAVListenerInfo(5112, bmpWidth, bmpHeight);
										}
										
										long nDiffTimeStamp = getDiffTimeStamp();
										if(!m_bGetRealPic)
										{
											// Waits at most 3000 ms to pace frames to device time.
											// It sleeps 1 ms at a time so stopThread or m_bRunning
											// ends the wait promptly.
											if(nDiffTimeStamp < 3000)
											{
												for(int kk=0; kk < nDiffTimeStamp; kk++)
												{
													if (m_bRunning && bPlaying)
													{
														
														try {
															Thread.sleep(1);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													}
													else
													{
														break;
													}
												}
											}
										}
										
										bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
										bmpLast.copyPixelsFromBuffer(bytBuffer);
										
										if (DEBUG && DEBUG_VERBOSE)
											Log.v(TAG, "myDoVideoData(): updateAVListenerVFrame, " + bmpLast);
										
										// 更新视频界面
										snapshot = bmpLast;
										updateAVListenerVFrame(snapshot);
										
										updateAVListenerInfo(5115, 0, 0);
									}
								}

								// Unconsumed bytes are moved to the front for the next decode
								// call.
								nFrameSize -= consumed_bytes;
								if (nFrameSize > 0)
									System.arraycopy(pAVData, consumed_bytes, pAVData, 0, nFrameSize);
								else
									nFrameSize = 0;

								if (!m_bRunning || !bPlaying) break;
							}
							break;
					}
		}
		
		/**
		 * Returns how far device time has advanced beyond local elapsed time since the baseline.
		 * For example, a device gain of 500 against 300 local ms returns 200. The baseline is
		 * reset on the first call, after a zeroed baseline, or when either clock goes backwards.
		 */
		private long getDiffTimeStamp()
		{
			long nCurDevTimeStamp = stFrameHead.getTimeStamp();
			
			m_nTick2_video = System.currentTimeMillis();
			
			if(0 == m_nFirstTimestampDevice_video
					|| 0 == m_nFirstTickLocal_video)
			{
				m_nFirstTimestampDevice_video = nCurDevTimeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}
			
			if(m_nTick2_video < m_nFirstTickLocal_video
					|| nCurDevTimeStamp < m_nFirstTimestampDevice_video)
			{
				m_nFirstTimestampDevice_video = nCurDevTimeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}
			
			// On playback, a timestamp equal to the previous one is pushed 45 ahead so the two
			// frames are not shown with no gap.
			if(m_nAVDataChannel == 3
					&& nCurDevTimeStamp==nLastDevTimeStamp)
			{
				nCurDevTimeStamp+=45;
			}
			nLastDevTimeStamp = nCurDevTimeStamp;
			
			long nDiffCurDev = nCurDevTimeStamp - m_nFirstTimestampDevice_video;
			long nDiffLocalts = m_nTick2_video - m_nFirstTickLocal_video;
			long nDiffTimeStamp = nDiffCurDev - nDiffLocalts;
			
			return nDiffTimeStamp;
		}
		
		/**
		 * Uses its own buffers and its own codec init. It returns null only for null input.
		 * Otherwise, if no picture is produced, it returns a blank 640x480 bitmap.
		 */
		private Bitmap decodeSnapshot(byte avDataNoFrameHead[], int avDataSize)
		{
			Bitmap bmpLast = null; 
			
			if(avDataNoFrameHead == null)
			{
				return null;
			}
			
			int out_4para[] = new int[4];
			final int MAX_FRAMEBUF = 4147200;
			byte[] out_bmp565 = new byte[MAX_FRAMEBUF];
			ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
			
			bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
			int bmpWidth = 0, bmpHeight = 0, bmpSizeInBytes = 0;
			
			if(H264Codec.InitCodec((byte) 1) >= 0)
			{
				int consumed_bytes = H264Codec.H264Decode(out_bmp565, avDataNoFrameHead, avDataSize, out_4para);
				
				if (consumed_bytes >= 0) 
				{
					if (out_4para[0] > 0) 
					{
						if(out_4para[2] > 0 && out_4para[2] != bmpWidth)
						{
							if(bmpWidth != 0)
								H264Codec.H264Decode(out_bmp565, avDataNoFrameHead,
										avDataSize, out_4para);
							bmpWidth = out_4para[2];
							bmpHeight = out_4para[3];
							bmpSizeInBytes = bmpWidth * bmpHeight * 2;

							// The placeholder is freed before it is replaced with one of the
							// decoded size.
							bmpLast.recycle();
							bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
							bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
							
							/* 通知视频分辨率 */
							updateAVListenerInfo(5112, bmpWidth, bmpHeight);
						}
						
						bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
						bmpLast.copyPixelsFromBuffer(bytBuffer);
					}
					else
					{
						Log.e(TAG, "Decode snapshot raw data failure....");
					}
					
					H264Codec.UninitCodec();
				}
			}
			
			return bmpLast;
		}
		
		public String toString()
		{
        	return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
        }
	}
    protected Bitmap snapshot=null;
    String dev_id1="";
	
	/* 接收IO控制命令 */
	class ThreadRecvIOCtrl extends Thread
	{
		byte[] pIOData = new byte[5120];
		byte[] pIODataTmp = new byte[5120];
		int[] nRecvSize = new int[1];
		int nCurStreamIOType = 0;
		int nRet = 0, arrReadTmp[] = new int[1];
		volatile boolean bRecvingIO = false;

		AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
		AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
	}


}
