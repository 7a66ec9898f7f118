/*
 * Renders the most recent video frame on a SurfaceView, stretched to the surface size. It also
 * relays camera callbacks (connection state, remote-recording info and IO control data) as
 * messages to the handler from IPCamControlActivity.getCamViewHandler(). Frame delivery calls
 * updateVFrame, which stores the bitmap and paints it at once on the calling thread. rectVideo is
 * written by surfaceChanged and read by drawVideo, both under the lock on this.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;

public class Monitor extends SurfaceView implements SurfaceHolder.Callback,
        IAVListener, IRecvIOCtrlListener {

    public static String TAG = "Monitor";

    /**
     * Starts at 10 to match rectVideo, so the first surfaceChanged with a real size resizes the
     * target rectangle.
     */
    private int vWidth = 10;

    private int vHeight = 10;

    private SurfaceHolder surHolder = null;;

    private final Paint m_videoPaint = new Paint();

    private Rect rectVideo = new Rect(0, 0, 10, 10);

    // 当前帧
    private Bitmap m_lastBmp = null;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        surHolder = getHolder();
        surHolder.addCallback(this);
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w,
            int h) {
        log("width = " + w + ", height = " + h);

        // The rectangle is reset only when the size actually differs, so repeated callbacks with
        // the same size do no work.
        if (vWidth != w || vHeight != h) {
            vWidth = w;
            vHeight = h;

            synchronized (this) {
                rectVideo.set(0, 0, vWidth, vHeight);
            }
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    public void drawVideo() {
        synchronized (this) {
            // lockCanvas returns null while the surface is not ready, and in that case the frame
            // is skipped without drawing.
            Canvas canvas = surHolder.lockCanvas(null);

            if (null != canvas) {
                canvas.drawColor(Color.BLACK);

                if (null != m_lastBmp) {
                    // With a null source rect the whole bitmap is scaled into rectVideo, so the
                    // aspect ratio is not preserved.
                    canvas.drawBitmap(m_lastBmp, null, rectVideo, m_videoPaint);
                }
                surHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void updateVFrame(Bitmap bmp, Object arg1) {
        // Only the latest frame is kept; each new bitmap replaces the previous reference before it
        // is drawn.
        m_lastBmp = bmp;
        drawVideo();
    }

    public void updateAVInfo(int typeInfo, Object arg1, int errCode, int arg3) {
        
      log("Monitor - updateAVInfo(). codeInfo = " + typeInfo + ", errCode = "
              + errCode);
        
        P2PDev cam = (P2PDev) arg1;
        String connStr = cam.getP2PDevStateStr(typeInfo, errCode);

        // Only a non-null state string is forwarded, and it carries typeInfo and errCode in arg1
        // and arg2.
        if (null != connStr) {
        	Handler handler = IPCamControlActivity.getCamViewHandler();
        	
            if ( null != handler) {
            	Message msg = handler.obtainMessage();
            	msg.what = WHS.MSG_P2P_CAMERA_STATE_CHAGNE;
            	msg.obj  = connStr;
            	msg.arg1 = typeInfo;
            	msg.arg2 = errCode;
            	msg.sendToTarget();
            }
        }
    }

    public void updateAVInfo2(int typeInfo, Object arg1, int errCode, int arg3) {
        log("Monitor - updateAVInfo2(). codeInfo = " + typeInfo + ", errCode = "
                + errCode);
        
        // Only STATUS_INFO_REMOTE_RECORDING is handled, and its arg3 value travels in arg2; all
        // other info types are only logged.
        switch (typeInfo) {
        case P2PDev.STATUS_INFO_REMOTE_RECORDING:

            P2PDev lpDev = (P2PDev) arg1;

            Handler handler = IPCamControlActivity.getCamViewHandler();
            if (null != handler) {
                Message msg = handler.obtainMessage();
                msg.what = WHS.MSG_P2P_CAMERA_AVINFO2_DATA;
                msg.obj = lpDev.getDev_id1();
                msg.arg1 = typeInfo;
                msg.arg2 = arg3;
                msg.sendToTarget();
            }
            break;
        }
    }

    public void onRecvIOCtrlData(int typeInfo, Object tag, byte[] data) {
        log("Monitor - onRecvIOCtrlData(). codeInfo = " + typeInfo);

        Handler handler = IPCamControlActivity.getCamViewHandler();
        if (null != handler) {
            Message msg = handler.obtainMessage();
            msg.what = WHS.MSG_P2P_CAMERA_IOCTRL_DATA;
            msg.arg1 = typeInfo;
            msg.obj  = tag;
            // The payload is bundled under the key "data" only when present, so the receiver must
            // allow a message with no data bundle.
            if (null != data) {
                Bundle b = new Bundle();
                b.putByteArray("data", data);
                
                msg.setData(b);
            }
            
            handler.sendMessage(msg);
        }
    }

    private void log(String msg) {
        Log.v(TAG, msg);
    }
}
