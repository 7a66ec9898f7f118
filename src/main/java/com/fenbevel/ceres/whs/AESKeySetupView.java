/*
 * Collects up to four touch-down positions, draws a bitmap at each one, and once four are held
 * builds a 16-character key string from their coordinates mixed with SecureRandom draws. The key
 * is posted as message what = 1 to the handler returned by AESKeySetup.getHandler(). mPoints is
 * the shared state: onTouchEvent fills it and onDraw renders it after invalidate(). Because the
 * list is not cleared after a send, every later touch event builds and posts a fresh string.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvalia.app02shc.R;

import java.security.SecureRandom;
import java.util.ArrayList;

public class AESKeySetupView extends View implements View.OnTouchListener
{
	private final static String TAG = "TouchView";

	private Bitmap circle;
	/**
	 * Touch points in the order they were pressed; onTouchEvent caps the list at four.
	 */
	private ArrayList<Point> mPoints = new ArrayList<Point>();
	private Paint mPaint = new Paint();
	
	
	public AESKeySetupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        circle = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.circle126);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);

        int size = mPoints.size();

        for(int i = 0; i < size; i++) {
            Point point = mPoints.get(i);
            // The bitmap's top-left corner sits at the touch point, so the circle is drawn below
            // and to the right of the finger, not centred on it.
            canvas.drawBitmap(circle, point.x, point.y, mPaint);
        }
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        switch(event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            // Only ACTION_DOWN adds points, and a fifth press is ignored, so a drag cannot
	            // fill the list.
	            if(mPoints.size() < 4) {
	                Point point = new Point((int)event.getX(), (int)event.getY());
	                mPoints.add(point);
	            }
	            break;
	           
	        case MotionEvent.ACTION_MOVE:
	            break;
	           
	        case MotionEvent.ACTION_UP:
	            break;
        }
        
        // The redraw is requested before key generation, so the fourth circle appears even though
        // the same event also sends the key.
        invalidate();

        // Four touch points give a 16 character key
        if(mPoints.size() == 4) {
        	StringBuffer strBuff = new StringBuffer();
        	String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        	int  alphabet_cnt = alphabet.length();
        	SecureRandom rand = new SecureRandom();
        	
        	// Each point yields four characters, two from x and two from y, so four points give 16
        	// characters.
        	for(int i = 0; i < 4; i++)
        	{
                Point point = mPoints.get(i);
                
                // Each character is the coordinate plus a random 0..61 value, wrapped into the
                // 62-letter alphabet; for example x = 130 and a draw of 10 gives 140 % 62 = 16,
                // which is 'g'.
                strBuff.append(alphabet.charAt((point.x + rand.nextInt(alphabet_cnt)) % alphabet_cnt));
                strBuff.append(alphabet.charAt((point.x + rand.nextInt(alphabet_cnt)) % alphabet_cnt));
                strBuff.append(alphabet.charAt((point.y + rand.nextInt(alphabet_cnt)) % alphabet_cnt));
                strBuff.append(alphabet.charAt((point.y + rand.nextInt(alphabet_cnt)) % alphabet_cnt));
        	}
        	
        	String key = strBuff.toString().trim();
        	if (16 != key.length())
        	{
        		mPoints.clear();
        	}
        	else
        	{
	        	// If no handler is registered, the key is built but dropped without any message.
	        	Handler mHandler = AESKeySetup.getHandler();
	        	if (null != mHandler)
	        	{
	    			Message msg = mHandler.obtainMessage();
	    			msg.what = 1;
	    			msg.obj = key;
	    			msg.sendToTarget();
	        	}
        	}
        	
        }
        
		return super.onTouchEvent(event);
	}
}
