/*
 * Displays video frames from an attached P2PDev and turns touches into either image pan and zoom
 * or camera pan-tilt commands. Frames arrive through updateVFrame, pass through a Handler to the
 * looper of the thread that built the view, and are copied into a private bitmap that the image
 * shows. onMeasure fits and centres that bitmap in mMatrix, and the touch listener edits mMatrix
 * from there. A one-finger drag at or below the fit scale is a swipe that sends up to two
 * direction commands on release; above it, the drag pans the image instead, and two fingers zoom
 * around their midpoint. Touches are ignored until the first frame arrives, and PT commands need
 * attachCamera first.
 */
package com.velvalia.liveview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.P2PDev;

public class TouchedView extends ImageView implements GestureDetector.OnGestureListener, IAVListener {
	/**
	 * Set while a PT command's 200 ms window is open and cleared by that command's CountDownTimer;
	 * commands asked for meanwhile are dropped.
	 */
	private boolean lockPT = false;
	/**
	 * Matrix shown by the image; it is built only from scales and translations, so values [0], [2]
	 * and [5] are scale, x offset and y offset.
	 */
	public Matrix mMatrix = new Matrix();
	/**
	 * Candidate pan matrix that matrixCheck tests before it is copied into mMatrix.
	 */
	public Matrix mMatrix_move = new Matrix();
	/**
	 * Snapshot taken at gesture start; moves and zooms are recomputed from it each event rather
	 * than accumulated.
	 */
	private Matrix mSavedMatrix = new Matrix();

	private final int PTZ_SPEED = 8;
	private final int PTZ_DELAY = 1500;
	private final int FLING_MIN_DISTANCE = 100;
	private final int FLING_MIN_VELOCITY = 0;
	private P2PDev mCamera;
	private Bitmap mLastFrame = null;
	private int mSessionChannel = -1;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int CLICK = 3;

	/**
	 * DRAG on first finger down, ZOOM on second finger or scale begin, NONE on release.
	 */
	private int mode = NONE;

	/**
	 * When false, swipes send no PT command, but panning and zooming still work.
	 */
	public boolean enableGesture = true;

	// Variable for pinch zoom
	private float mOldDistance;
	PointF mMidPoint = new PointF();
	PointF mStartPoint = new PointF();
	float minScale = 1f;
	float maxScale = 3f;
	/**
	 * Fit scale, recomputed at each first touch and each second-finger release; 1 before the first
	 * frame.
	 */
	float minScaleR;
	float saveScale = 1f;
	float width, height;
	/**
	 * Half the spare view space on each axis after fitting, used as the centring offset.
	 */
	float origWidth, origHeight, redundantXSpace, redundantYSpace;
	float right, bottom, bmWidth, bmHeight;
	float[] mValues;

	/**
	 * Private copy of the latest frame that the view displays; null until the first frame and
	 * after deattachCamera.
	 */
	Bitmap bitmap;
	Canvas canvas;

	ScaleGestureDetector mScaleDetector;
	GestureDetector mGestureDetector;
	Context context;

	/**
	 * Cleared once a gesture zooms or pans a magnified image, so its release sends no PT command.
	 */
	private boolean isSwipe = true;

	private OnTouchListener TouchListener = new OnTouchListener() {

		// The view is split into 16 horizontal and 5 vertical steps to turn swipe length into a
		// rate.
		final int MAX_HORIZON = 16;
		final int MAX_VERTICAL = 5;
		// Minimum swipe on an axis, in pixels, before a command is sent for that axis.
		final int MOVE_DISTANCE = 100;
		float upX, upY, downX, downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the ImageView handle the event itself.
			if (null == mLastFrame) {
				return false;
			}

			// Both detectors see every event; the scale listener may switch mode to ZOOM.
			mScaleDetector.onTouchEvent(event);
			mGestureDetector.onTouchEvent(event);
			
			mMatrix.getValues(mValues);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mode = DRAG;
					// Recomputed here so later CheckPT calls compare against the current view and
					// frame size.
					minZoom0();
					mStartPoint.set(event.getX(), event.getY());
					mSavedMatrix.set(mMatrix);
					mMidPoint.set(event.getX(), event.getY());
					mStartPoint.set(mMidPoint);
					downX = event.getX();
					downY = event.getY();

					break;
				case MotionEvent.ACTION_UP:
					float span_aver_x = mStartPoint.x - event.getX();
					float span_aver_y = mStartPoint.y - event.getY();
					// getWidth() / MAX_HORIZON is integer division: a width of 800 gives 50 px
					// steps, so a 300 px swipe gives rate_x 6; a height of 450 gives 90 px steps,
					// so 180 px gives rate_y 2.
					float step_x = span_aver_x / (getWidth() / MAX_HORIZON);
					float step_y = span_aver_y / (getHeight() / MAX_VERTICAL);
					int rate_x = (int) Math.abs(step_x);
					int rate_y = (int) Math.abs(step_y);
					upX = event.getX();
					upY = event.getY();
					if (mode == DRAG && isSwipe) {
						// Leaves without sending when gestures are off, no frame or camera is
						// present, or the model lacks PTZ support.
						if (!enableGesture || mLastFrame == null || mCamera == null
								|| !mCamera.getModelHelper().isSupportPTZ()) {
							mode = NONE;
							break;
						}
						float xDistance = mStartPoint.x - event.getX();
						float yDistance = mStartPoint.y - event.getY();

						try {
							// PT direction commands, -1 means no move on that axis
							int command_x = -1;
							int command_y = -1;
							// Example: a swipe 150 px right and 40 px down gives command_x 3 and
							// command_y -1, since 40 is under 100.
							if (Math.abs(xDistance) > MOVE_DISTANCE) {
								if (xDistance < 0) {
									command_x = 3;
								} else {
									command_x = 4;
								}
							}
							if (Math.abs(yDistance) > MOVE_DISTANCE) {
								if (yDistance < 0) {
									command_y = 1;
								} else {
									command_y = 2;
								}
							}
							sendIOCtrl_PTAction(command_x, rate_x, command_y, rate_y);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_1_DOWN:
					mode = ZOOM;
					// A two-finger gesture never ends in a PT command.
					isSwipe = false;
					mStartPoint.set(event.getX(), event.getY());
					mSavedMatrix.set(mMatrix);
					// Later zoom moves divide the current finger distance by this starting
					// distance.
					mOldDistance = culcDistance(event);
					culcMidPoint(mMidPoint, event);

					break;

				case MotionEvent.ACTION_POINTER_1_UP:
					// CheckView only acts while mode is ZOOM, so mode is set to NONE after it, not
					// before.
					minZoom();
					CheckView();
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// At or below the fit scale the drag is a swipe and the image stays put;
						// above it, the image pans.
						if (CheckPT()) {
							isSwipe = true;
						} else {
							isSwipe = false;
							// The pan is the saved matrix plus the total finger offset; if
							// matrixCheck rejects it, mMatrix keeps its last accepted position.
							mMatrix_move.set(mSavedMatrix);
							float PT_x = event.getX() - mStartPoint.x;
							float PT_y = event.getY() - mStartPoint.y;
							mMatrix_move.postTranslate(PT_x, PT_y);
							if (!matrixCheck()) {
								mMatrix.set(mMatrix_move);
							}
						}
					} else if (mode == ZOOM) {
						isSwipe = false;
						float dist2 = culcDistance(event);
						float scale2 = dist2 / mOldDistance;
						// The zoom stays within maxScale times the fit scale.
						float[] saved = new float[9];
						mSavedMatrix.getValues(saved);
						// Example: minScaleR 0.5 and maxScale 3 allow absolute scale 1.5, so from
						// a saved scale of 1.0 the ratio is capped at 1.5. There is no lower cap
						// here; CheckView restores the fit on release.
						scale2 = Math.min(scale2, maxScale * minScaleR / saved[0]);
						mMatrix.set(mSavedMatrix);
						mMatrix.postScale(scale2, scale2, mMidPoint.x, mMidPoint.y);
					}
					break;
			}
			// Applied after every event, including down and up.
			setImageMatrix(mMatrix);

			return true;
			
		}
	};

	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// Placeholder matrix; onMeasure replaces it with the fitted one.
		mMatrix.setTranslate(1f, 1f);
		mValues = new float[9];
		setImageMatrix(mMatrix);
		// MATRIX scale type makes the drawn image follow mMatrix.
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(this);
		setLongClickable(true);
		setOnTouchListener(TouchListener);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Recorded size is used by onMeasure and compared by the frame handler to detect a size
		// change.
		bmWidth = bm.getWidth();
		bmHeight = bm.getHeight();
	}

	public void setMaxZoom(float x) {
		// Factor on the fit scale, read on each zoom move.
		maxScale = x;
	}

	public void attachCamera(P2PDev camera, int sessionChannel) {
		// Registering makes this view's updateVFrame receive the camera's frames.
		camera.regAVListener(this);
		mCamera = camera;
		mSessionChannel = sessionChannel;
	}

	public void deattachCamera() {
		if (mCamera != null) {
			mCamera.unregAVListener(this);
			mSessionChannel = -1;
			mCamera = null;
			// Clearing these makes the next frame allocate a fresh bitmap; mLastFrame is kept.
			canvas  = null;
			bitmap  = null;
		}
	}

	public synchronized Bitmap getLastFrame() {
		// The frame as received, not the private copy shown.
		return mLastFrame;
	}
	
	/**
	 * Control PT
	 * 
	 * @param PTCMD
	 *            PT direction
	 */
	@SuppressWarnings("unused")
	private void sendIOCtrl_PTAction(int PTCMD) {
		// lockPT and the 200 ms timer allow one command per 200 ms. P-frames are flagged for
		// dropping during that window; the timer ends both, on the camera the command went to
		// even if it has been detached since.
		if (lockPT == false){
			lockPT = true;
			final P2PDev camera = mCamera;

			if (mCamera != null) {
				mCamera.bNeedDropPFrame = true;

				// Single-axis commands always use rate 1.
				mCamera.sendIOCtrl_PTAction(PTCMD, 1);
			}
			
			new CountDownTimer(200, 200) {
				public void onTick(long millisUntilFinished) {}
				
	
				public void onFinish() {
					lockPT = false;
					if(camera != null)
					{
						camera.bNeedDropPFrame = false;
					}
				}
			} .start();
		}
	}

	/**
	 * Control PT
	 * 
	 * @param PTCMD_x
	 *            PT x direction
	 * @param rate_x
	 *            PT x action rate
	 * @param PTCMD_y
	 *            PT y direction
	 * @param rate_y
	 *            PT y action rate
	 */
	private void sendIOCtrl_PTAction(int PTCMD_x, int rate_x, int PTCMD_y, int rate_y) {
		// Both axes are sent inside one lock window, x before y; a swipe during the window is only
		// logged.
		if (lockPT == false) {
			lockPT = true;
			final P2PDev camera = mCamera;

			if (mCamera != null) {
				mCamera.bNeedDropPFrame = true;
				if (PTCMD_x != -1) {
					mCamera.sendIOCtrl_PTAction(PTCMD_x, rate_x);
				}
				if (PTCMD_y != -1) {
					mCamera.sendIOCtrl_PTAction(PTCMD_y, rate_y);
				}
			}

			new CountDownTimer(200, 200) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					Log.e("lock PT", "PT is unlock");
					lockPT = false;
					if (camera != null) {
						camera.bNeedDropPFrame = false;
					}
				}
			}.start();
		} else {
			Log.e("lock PT", "PT is lock");
		}

	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Only marks ZOOM; the scale itself is computed in the touch listener from finger distance.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			return true;
		}

	}

	/**
	 * Whether the current scale is at or below the minimum scale
	 */
	private boolean CheckPT() {
		float[] t = new float[9];
		mMatrix.getValues(t);
		// Reads only the x scale; zoom always scales both axes equally.
		if (t[0] <= minScaleR) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean matrixCheck() {
		// Before the first frame no bounds check runs and every pan is accepted.
		if (bitmap == null) {
			return false;
		}
		float[] f = new float[9];
		mMatrix_move.getValues(f);

		// Map the bitmap corners through the matrix.
		float x1 = f[0] * 0 + f[1] * 0 + f[2];
		float y1 = f[3] * 0 + f[4] * 0 + f[5];

		float x2 = f[0] * bitmap.getWidth() + f[1] * 0 + f[2];
		float y2 = f[3] * bitmap.getWidth() + f[4] * 0 + f[5];

		float x3 = f[0] * 0 + f[1] * bitmap.getHeight() + f[2];
		float y3 = f[3] * 0 + f[4] * bitmap.getHeight() + f[5];

		float x4 = f[0] * bitmap.getWidth() + f[1] * bitmap.getHeight() + f[2];
		float y4 = f[3] * bitmap.getWidth() + f[4] * bitmap.getHeight() + f[5];

		boolean lanscape = false;
		// if view is landscape
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lanscape = true;
		}
		double i_temp;
		// 1280 width
		if (bitmap.getWidth() == 1280) {
			if (lanscape) {
				i_temp = 5.0;

			} else {
				i_temp = 5.0 / 2.0;

			}
			// 640 width
		} else if (bitmap.getWidth() == 640) {
			if (lanscape) {
				i_temp = 7.0;
			} else {
				i_temp = 5.0;
			}
			// any other width
		} else {

			if (lanscape) {
				i_temp = 16.0;
			} else {
				i_temp = 10.0;
			}

		}

		// Returns true to reject the pan. Example: a 1280 wide frame in landscape gives a limit of
		// 1280 * 5 / 3, about 2133, so a pan leaving every corner left of x 2133 is rejected, as
		// is one leaving every corner right of two thirds of redundantXSpace; the y checks match.
		if ((x1 < bitmap.getWidth() * (i_temp) / 3 && x2 < bitmap.getWidth() * (i_temp) / 3
				&& x3 < bitmap.getWidth() * (i_temp) / 3 && x4 < bitmap.getWidth() * (i_temp) / 3)
				|| (x1 > redundantXSpace * 2 / 3 && x2 > redundantXSpace * 2 / 3
						&& x3 > redundantXSpace * 2 / 3 && x4 > redundantXSpace * 2 / 3)
				|| (y1 < bitmap.getHeight() * (i_temp) / 3 && y2 < bitmap.getHeight()
						* (i_temp) / 3 && y3 < bitmap.getHeight() * (i_temp) / 3 && y4 < bitmap
						.getHeight() * (i_temp) / 3)
				|| (y1 > redundantYSpace * 2 / 3 && y2 > redundantYSpace * 2 / 3
						&& y3 > redundantYSpace * 2 / 3 && y4 > redundantYSpace * 2 / 3)) {
			return true;
		}

		return false;
	}

	/**
	 * Reads pointers 0 and 1, so it is only called while two fingers are down.
	 */
	private float culcDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void culcMidPoint(PointF midPoint, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		midPoint.set(x / 2, y / 2);
	}

	private void minZoom0() {

		if (bitmap == null) {
			minScaleR = 1f;
			return;
		}
		// Smaller ratio fits the whole frame: a 1080x1920 view and a 1280x720 frame give
		// min(0.84375, 2.67) = 0.84375.
		minScaleR = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());

	}

	private void minZoom() {

		if (bitmap == null) {
			minScaleR = 1f;
			return;
		}
		minScaleR = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
	}

	private void CheckView() {
		float[] p = new float[9];
		mMatrix.getValues(p);
		if (mode == ZOOM) {
			// Snaps back to the fitted, centred matrix when zoomed out below the fit scale.
			if (p[0] < minScaleR) {
				mMatrix.setScale(minScaleR, minScaleR);
				mMatrix.postTranslate(redundantXSpace, redundantYSpace);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Every measure pass resets any zoom or pan to the fitted matrix.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		float scaleX = width / bmWidth;
		float scaleY = height / bmHeight;
		float scale = Math.min(scaleX, scaleY);
		mMatrix.setScale(scale, scale);
		setImageMatrix(mMatrix);
		saveScale = 1f;

		// Example: a 1080x1920 view and a 1280x720 frame give scale 0.84375, scaled height 607.5,
		// redundantYSpace 656.25 and redundantXSpace 0.
		redundantYSpace = height - (scale * bmHeight);
		redundantXSpace = width - (scale * bmWidth);
		redundantYSpace = redundantYSpace / 2;
		redundantXSpace = redundantXSpace / 2;
		mMatrix.postTranslate(redundantXSpace, redundantYSpace);
		origWidth = width - 2 * redundantXSpace;
		origHeight = height - 2 * redundantYSpace;
		right = width * saveScale - width - (2 * redundantXSpace * saveScale);
		bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	@SuppressLint("ShowToast")
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void updateVFrame(Bitmap bmp, Object data) {
		// The copy and redraw run on the handler's looper thread, not the caller's.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putParcelable("image", bmp);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void updateAVInfo(int sessionChannel, Object data, int frameRate, int bps) {
	}
	
	@Override
	public void updateAVInfo2(int sessionChannel, Object data, int videoInfo, int audioInfo) {
		
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Bitmap bmp = msg.getData().getParcelable("image");
			mLastFrame = bmp;
			// Frames are copied into a private bitmap. It is created on the first frame and
			// recreated when the width or height differs from bmWidth and bmHeight.
			if (canvas == null && bitmap == null) {
				bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
				canvas = new Canvas(bitmap);
				// setImageBitmap updates bmWidth and bmHeight, which the next frame is compared
				// against.
				setImageBitmap(bitmap);
			} else if (bmWidth != bmp.getWidth() || bmHeight != bmp.getHeight()) {
				bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
				canvas = new Canvas(bitmap);
                try {

				    setImageBitmap(bitmap);

                } catch (Exception e) {
                    Log.e("TouchView" , "handler, setImageBitmap exception:" + e.toString());
                }
			}
			// Each frame overwrites the same-size private bitmap at the origin.
			canvas.drawBitmap(bmp, 0, 0, new Paint());
			// Same-size frames do not call setImageBitmap, so invalidate is what redraws the
			// changed contents.
			invalidate();
		}
	};

	
	
}
