/*
 * Hosts the in-call video as a ViewGroup: a remote picture view (an OpenGL VideoComposerSurface or
 * a software-drawn RemoteView), a SurfaceView for the camera preview when that surface serves as
 * picture-in-picture, and optionally an HwOutSurface child for decoded output. The constructor
 * picks these children from useOpenGL and bridge.isNVidia2Impl(), then publishes itself as the
 * static last instance that the static entry points use. changeLayout, setLocalPosition and the
 * PIP toggles push state into the bridge and ask for layout. onLayout then reads the bridge's
 * rectangles back to place every child. SurfaceHolder callbacks hand a preview holder to the
 * camera capturer, stopping capture around each swap. initOutputSurface blocks its caller while a
 * posted UI task adds the output view, and destroyNVidiaOutSurface removes it and turns remote
 * rendering back on.
 */
package com.mellera.softphone.core;

import java.nio.ByteBuffer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.MediaMutex;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.dylogicmmandroid.VideoComposerRenderer;
import com.mellera.dylogicmmandroid.VideoComposerSurface;

public class VideoLayout extends ViewGroup implements SurfaceHolder.Callback
{

	public static final String TAG = "MelleraSDK.VideoLayout";
	/**
	 * Each value equals the constant's ordinal, and uiHandler maps msg.what back through
	 * values()[what], so a new constant must take the next ordinal as its value or messages will
	 * select the wrong case.
	 */
	public static enum UIThreadMessageType {
		MSG_NONE(0), REFRESH_LAYOUT(1), REMOTE_RENDERING_DISABLED(2), REMOTE_RENDERING_ENABLED(3);
		private final int value;

		private UIThreadMessageType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};
	
	public static enum Layout {
		LAYOUT_PORTRAIT,
		LAYOUT_LANDSCAPE,
	}
	
	/**
	 * Mirrors ApplicationHandler.CallLayoutConfiguration by name; getCallLayoutConfiguration
	 * converts with valueOf(name()), so a constant missing here would make valueOf throw
	 * IllegalArgumentException.
	 */
	public static enum CallLayoutConfiguration {
		BottomLeft,
		BottomRight,
		UpperLeft,
		UpperRight,
		RememberLast,
		Hidden
	}
	
	/**
	 * Time in milliseconds of the last accepted PIP move; zero means none yet, which lets the
	 * first setLocalPosition call through the 16 ms throttle.
	 */
	long lastTimePIPPositionChanged_ = 0;

	private volatile View remoteVideo_;
	private boolean useOpenGL_ = false;
	private boolean foreground_ = false;
	volatile int surfaceWidth_ = 0;
	volatile int surfaceHeight_ = 0;
	private Layout requestedLayout_;
	/**
	 * -1 means no PIP position was recorded; setLocalPosition stores values clamped to zero or
	 * more, and callIsClosingNotification saves them only once both are non-negative.
	 */
	int lastLocalVideoX_ = -1;
	int lastLocalVideoY_ = -1;
	volatile int displayRotation_;
	boolean isPortrait_ = true;
	boolean useCameraSurfaceToShowPiP_;
	boolean deviceSupportsRotationChange_ = false;
	int naturalOrientation_ = Configuration.ORIENTATION_UNDEFINED;
	Context ctx_ = null;

	private VideoComposerBridge bridge_;
	private VideoComposerRenderer renderer_;
	private volatile VideoComposerSurface videoComposer_;
	private static volatile VideoLayout lastInstance_ = null;
	private static volatile SurfaceHolder lastCameraHolder_ = null;
	private SurfaceView dummyVideo_ = null;
	private SurfaceHolder dummyHolder_ = null;
	public Object nVidiaSurfaceMutex_ = new Object();
	
	private VideoActivityBackgroundDrawable videoBackground_ = null;

	// Size and state of the software-rendered remote picture
	int displayWidth_;
	int displayHeight_;
	/**
	 * A width of 1 marks the canvas as not yet sized, which forces RemoteView.onDraw to compute
	 * the picture rectangle on the first frame.
	 */
	int[] canvasWidthHeight_ = { 1, 1 };
	private int lastWidthHeight[] = { 1, 1 };
	float lastAspectRatio_ = 1.0f;

	int lastThreeSecsFps_ = 0;
	long lastThreeSecsStart_ = 0;

	/**
	 * Runs on the thread whose looper the Handler was created with, so requestLayout and
	 * visibility changes requested from other threads are applied there; DISABLED hides the remote
	 * view and pauses the composer, ENABLED reverses both.
	 */
	private final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			UIThreadMessageType enumMsg = UIThreadMessageType.values()[msg.what];
			switch (enumMsg)
			{
				case REFRESH_LAYOUT:
					requestLayout();
					break;
	
				case REMOTE_RENDERING_DISABLED:
					if (remoteVideo_ != null)
					{
						remoteVideo_.setVisibility(View.GONE);
						if (videoComposer_ != null)
							videoComposer_.onPause();
					}
					break;
	
				case REMOTE_RENDERING_ENABLED:
					if (remoteVideo_ != null)
					{
						remoteVideo_.setVisibility(View.VISIBLE);
						if (videoComposer_ != null)
							videoComposer_.onResume();
					}
					break;
	
				default:
					break;
			}
		}
	};

	private SurfaceView localVideo_;
	SurfaceHolder holder_;
	// Graphics for NVIDIA chipsets
	private volatile Surface outSurface_ = null;
	private volatile HwOutSurface outSurfaceView_ = null;

	/**
	 * Defers the teardown to the view's UI thread with post and returns 0 at once, whether or not
	 * an instance existed.
	 */
	public static int destroyNVidiaOutSurfaceStatic(){
		if (getLastInstance() != null)
			getLastInstance().post(new Runnable() {
				@Override
				public void run() {
					getLastInstance().destroyNVidiaOutSurface();
				}
			});
		return 0;
	}
	public static VideoLayout getLastInstance(){
		return lastInstance_;
	}
	
	/**
	 * Blocks the caller, polling every 30 ms, first for a VideoLayout instance, then for a valid
	 * preview surface; neither wait has a time limit. It then posts initVideoLayoutOutputSurface
	 * and waits for getOutSurface to become non-null. The 10 second limit counts from entry, so if
	 * the first waits took 4 s, only 6 s remain. setOutSurface(null) beforehand clears any earlier
	 * surface, so only one set after this call ends the wait. On success it hides the remote view,
	 * tells the bridge the video size, and returns the HwOutSurface's holder surface; otherwise it
	 * returns null.
	 */
	public static synchronized Surface initOutputSurface(final int width,final int height)
	{
		long start = System.currentTimeMillis();

		// Wait until an instance exists
		while (getLastInstance() == null)
			SystemClock.sleep(30);

		final VideoLayout instance = getLastInstance();
		
		instance.setOutSurface(null);
		instance.setLastRequestedWidth( width );
		instance.setLastRequestedHeight( height );
		
		// Wait for the surface to be ready
		while	(!instance.localVideo_.getHolder().getSurface().isValid())
			SystemClock.sleep(30);

		instance.post(new Runnable() {
			@Override
			public void run() {
				getLastInstance().initVideoLayoutOutputSurface();
			}
		});
		Surface result = null;
		// Wait for the surface holder creation
		while ((instance.getOutSurface() == null) && ((System.currentTimeMillis() - start) <= 10000))
			SystemClock.sleep(30);

		// If we have the Surface and if the OutSurfaceView is OK...
		if ((instance.getOutSurface() != null) && ((System.currentTimeMillis() - start) <= 10000))
		{
			instance.uiHandler.sendEmptyMessage(UIThreadMessageType.REMOTE_RENDERING_DISABLED.getValue());
			VideoComposerBridge.getInstance().setRemoteVideoSize(width, height);
			result = instance.outSurfaceView_.getHolder().getSurface();
		}
		else
		{
			Log.i(TAG, "OMX: OutSurface was never created");
		}
		return result;
	}
	
	private static volatile Bitmap remoteBitmap = null;
	/**
	 * Shared by all instances; starts as a 1x1 placeholder, which the first real frame's size
	 * mismatch in onDraw replaces with a full ARGB_8888 bitmap.
	 */
	private static synchronized Bitmap getRemoteBitmap() {
		if (remoteBitmap == null)
			remoteBitmap = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_4444);
		return remoteBitmap;
	}
	private static synchronized void setRemoteBitmap(Bitmap bm) {
		remoteBitmap = bm;
	}

	private static volatile ByteBuffer remoteBuffer = null;
	/**
	 * Direct buffer of 4 * 1280 * 1024 = 5,242,880 bytes, one 1280x1024 frame at 4 bytes per
	 * pixel; onDraw passes exactly that size as the frame limit.
	 */
	private static synchronized ByteBuffer getRemoteBuffer() {
		if (remoteBuffer == null)
			remoteBuffer = ByteBuffer.allocateDirect(4 * 1280 * 1024);
		return remoteBuffer;
	}
	
	private volatile int lastRequestedWidth_ ;
	private volatile int lastRequestedHeight_ ;
	private class RemoteView extends View {
		public RemoteView(Context context) {
			super(context);
			// Taken from getWidth/getHeight during construction; onLayout later sets
			// displayHeight_ to the laid-out surface height.
			displayWidth_ = getWidth();
			displayHeight_ = getHeight();
			Log.d(TAG,"Remote view, size w: " + displayWidth_ + " h: " + displayHeight_);
		}

		void clearView() {
			getRemoteBitmap().eraseColor(Color.BLACK);
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Only the software path draws here; under OpenGL the VideoComposerSurface renders
			// itself. The whole frame step holds MediaMutex.class so the shared buffer and bitmap
			// are not changed by other media code mid-copy.
			if (!useOpenGL_) {
				synchronized (MediaMutex.class) {
				// Enters holding the buffer's capacity and is read afterwards as the rendered
				// frame's size; a zero in either entry skips the copy and redraws the previous
				// bitmap.
				int frameSize[] = { 1280, 1024 };
				bridge_.onRenderToBuffer(frameSize,getRemoteBuffer());
				
				if ((frameSize[0] > 0) && (frameSize[1] > 0)){
					if ((getRemoteBitmap().getWidth() != frameSize[0])
							|| (getRemoteBitmap().getHeight() != frameSize[1])) {
						setRemoteBitmap(Bitmap.createBitmap(frameSize[0],
								frameSize[1],
								Bitmap.Config.ARGB_8888));
						
						getRemoteBitmap().eraseColor(Color.BLACK);
					}
					// Rewinding puts the position back at zero so copyPixelsFromBuffer reads the
					// frame from its first byte.
					getRemoteBuffer().rewind();
					getRemoteBitmap().copyPixelsFromBuffer(getRemoteBuffer());
				}

				float aspectRatio = bridge_.getAspectRatioH264();
				
				// A non-positive ratio from the decoder is treated as square pixels.
				if (aspectRatio <= 0)
					aspectRatio = 1.0f; 
				
				// The picture rectangle and this view's own layout are recomputed only when the
				// ratio or frame size changes, or on the first draw.
				if ((aspectRatio != lastAspectRatio_)
						|| (frameSize[0] != lastWidthHeight[0])
						|| (frameSize[1] != lastWidthHeight[1])
						|| (canvasWidthHeight_[0] == 1)) {
					lastWidthHeight[0] = frameSize[0];
					lastWidthHeight[1] = frameSize[1];
					lastAspectRatio_ = aspectRatio;
					
					Rect drawRect = getRemotePictureRect(frameSize[0], frameSize[1], aspectRatio);

					int width  = Math.abs(drawRect.right - drawRect.left);
					int height = Math.abs(drawRect.top - drawRect.bottom);
					
					setMinimumWidth(width);
					setMinimumHeight(height);

					// For the upper PIP corners the picture is pinned to the bottom of the
					// display, otherwise to the top; e.g. displayHeight_ 1280 and height 720 lay
					// it out at (0, 560, width, 1280).
					if ((getCallLayoutConfiguration() != CallLayoutConfiguration.UpperLeft)
							&& (getCallLayoutConfiguration() != CallLayoutConfiguration.UpperRight) )
						layout(0, 0, width, height);
					else
						layout(0, displayHeight_ - height, width, displayHeight_);

					canvasWidthHeight_[0] = width;
					canvasWidthHeight_[1] = height;
				}
				canvas.drawBitmap(getRemoteBitmap(), null, new Rect(0, 0,
						canvasWidthHeight_[0], canvasWidthHeight_[1]), null);
				}
			}
		}
	}

	// Current PIP placement as configured in the application
	CallLayoutConfiguration getCallLayoutConfiguration() {
		return CallLayoutConfiguration.valueOf(ApplicationHandler.getApplicationHandler()
				.getCallLayoutConfiguration().name());
	}

	// Largest rectangle with the picture's aspect ratio that fits in the layout area
	Rect getRemotePictureRect(int width, int height, float aspectRatio) {
		// Falls back to the frame's own size before the first layout has set the surface size. The
		// ratio multiplies the width as a pixel aspect: frame 640x480 at ratio 1.0 gives 1.333. In
		// a 1080x1920 area that is 1080 wide and 810 high. In a 1920x1080 area the height 1440
		// overflows, so the picture becomes 1440x1080.
		int areaWidth = surfaceWidth_ > 0 ? surfaceWidth_ : width;
		int areaHeight = surfaceHeight_ > 0 ? surfaceHeight_ : height;
		float pictureAspect = height > 0 ? (width * aspectRatio) / height : aspectRatio;
		if (pictureAspect <= 0)
			pictureAspect = 1.0f;

		int pictureWidth = areaWidth;
		int pictureHeight = (int) (areaWidth / pictureAspect);
		if (pictureHeight > areaHeight) {
			pictureHeight = areaHeight;
			pictureWidth = (int) (areaHeight * pictureAspect);
		}
		return new Rect(0, 0, pictureWidth, pictureHeight);
	}

	public VideoLayout(Context ctx, VideoComposerBridge bridge, boolean useOpenGL,
			Layout requestLayout, int displayRotation, boolean deviceSupportsRotationChange) {

		super(ctx);
		deviceSupportsRotationChange_ = deviceSupportsRotationChange;
		
		remoteVideo_ = null;
		foreground_ = false;

		// Only the isNVidia2Impl bridge gets the VideoActivityBackgroundDrawable; other bridges
		// draw with no background.
		if (bridge.isNVidia2Impl())
		{
			videoBackground_ = new VideoActivityBackgroundDrawable();
			setBackgroundDrawable(videoBackground_);
		} 
		else 
		{
			setBackgroundDrawable(null);
		}
		Log.d(TAG,"VideoLayout with openGL=" + useOpenGL + " layout=" + requestLayout.toString() + ".");
		synchronized (MediaMutex.class) {
			ctx_ = ctx;
			useOpenGL_ = useOpenGL;
			requestedLayout_ = requestLayout;
			displayRotation_ = displayRotation;

			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			setFocusable(true);
			bridge_ = bridge;
			// Create an OpenGL surface for the remote video
			if (useOpenGL_) {
				renderer_ = new VideoComposerRenderer(bridge);
				videoComposer_ = new VideoComposerSurface(renderer_, ctx, false, 0, 0);
				remoteVideo_ = videoComposer_;
				useCameraSurfaceToShowPiP(false);
				
				if (!bridge_.isNVidia2Impl()){
					if (CapturerVideo_Camera.getInstance() != null){
						// A tiny dummy surface for the camera preview
						dummyVideo_ = new SurfaceView(ctx);
						dummyVideo_.setZOrderMediaOverlay(false);
						dummyHolder_ = dummyVideo_.getHolder();
						dummyHolder_.setFormat(PixelFormat.RGBA_8888);
						dummyHolder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						dummyVideo_.setVisibility(VISIBLE);
						dummyVideo_.setBackgroundColor(Color.TRANSPARENT);
	
						dummyHolder_.addCallback(this);
						dummyVideo_.layout(0,0,2,2);
						addView(dummyVideo_);
					}
					
					if (remoteVideo_ != null)
						remoteVideo_.bringToFront();
				}
				else
				{
					useCameraSurfaceToShowPiP(true);
				}
			} else {
				remoteVideo_ = new RemoteView(ctx);
				useCameraSurfaceToShowPiP(true);
			}

			if (isUsingCameraSurfaceToShowPiP()) {
				localVideo_ = new SurfaceView(ctx);
				holder_ = localVideo_.getHolder();
				holder_.setFormat(PixelFormat.RGBA_8888);
				holder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				holder_.addCallback(this);

				// Initial visibility follows the line's privacy mode; later changes come through
				// setPrivacyMode.
				if (ApplicationHandler.getApplicationHandler().getLineHandler().isPrivacyModeOn())
					localVideo_.setVisibility(GONE);
				else
					localVideo_.setVisibility(VISIBLE);

				localVideo_.setBackgroundColor(Color.TRANSPARENT);
			}

			if (remoteVideo_ != null)
				remoteVideo_.setBackgroundColor(Color.TRANSPARENT);
			
			int[] inCallBackgroundColors = ApplicationHandler.getApplicationHandler().getInCallBackgroundColorsPreference();
			// Fewer than four configured values fall back to all zeros.
			if (inCallBackgroundColors.length >= 4)
				bridge_.setInCallBackgroundColor(inCallBackgroundColors[0], inCallBackgroundColors[1], inCallBackgroundColors[2], inCallBackgroundColors[3]);
			else
				bridge_.setInCallBackgroundColor(0, 0, 0, 0);

			if (remoteVideo_ != null) {
	
				addView(remoteVideo_);
				remoteVideo_.setWillNotDraw(false);
			}

			// The camera surface is a media overlay and kept frontmost so the PIP stays above the
			// remote picture.
			if (isUsingCameraSurfaceToShowPiP()) {
				localVideo_.setZOrderMediaOverlay(true);
				addView(localVideo_);
				localVideo_.bringToFront();
			} else {
				if (remoteVideo_ != null)
					remoteVideo_.bringToFront();
			}

			invalidate();
			forceLayout();
			requestLayout();
			// Published last, under MediaMutex.class, so static callers waiting on getLastInstance
			// only see an instance whose children all exist.
			lastInstance_ = this;
		}
	}


	public void callIsClosingNotification() {
		ApplicationHandler ah = ApplicationHandler.getApplicationHandler();
		// The position is saved as a zero-size Rect at the PIP's top left corner, which
		// callIsStartingNotification reads back as left and top.
		if ((ah.getCallLayoutConfiguration() == ApplicationHandler.CallLayoutConfiguration.RememberLast)
				&& (lastLocalVideoX_ >= 0)
				&& (lastLocalVideoY_ >= 0)) {
			Rect lastPIPPos = new Rect(lastLocalVideoX_, lastLocalVideoY_,
					lastLocalVideoX_, lastLocalVideoY_);
			ah.setLastPIPPositionPreference(lastPIPPos);
		}

		if (!useOpenGL_ && remoteVideo_ != null) {
			((RemoteView)remoteVideo_).clearView();
		}		
		if (isUsingCameraSurfaceToShowPiP())
			localVideo_.bringToFront();
		
		// Teardown of the output view is serialized with the media code through MediaMutex.class.
		synchronized (MediaMutex.class) 
		{
			destroyNVidiaOutSurface();
		}
	}

	public void callIsStartingNotification() {
		// We recover Layout preferences
		System.gc();
		Runtime.getRuntime().gc();
		ApplicationHandler ah = ApplicationHandler.getApplicationHandler();
		if (ah.getCallLayoutConfiguration() == ApplicationHandler.CallLayoutConfiguration.RememberLast) {
			Rect lastPosition = ah.getLastPIPPositionPreference();
			if (lastPosition != null) {
				// Goes straight to the bridge, bypassing setLocalPosition, so it is not throttled
				// and does not update lastLocalVideoX_ and lastLocalVideoY_.
				bridge_.setLocalVideoPosition(lastPosition.left, lastPosition.top);
			}
		}

		if (isUsingCameraSurfaceToShowPiP())
			remoteVideo_.bringToFront();
	}

	/**
	 * The bridge gets the new orientation and area at once; the camera's mode and a layout pass
	 * follow only with forceRefresh. Without it, onLayout picks up the stored requestedLayout_ on
	 * its next run.
	 */
	public void changeLayout(Layout requestedLayout, int width, int height, int displayRotation, int naturalOrientation, boolean forceRefresh){
		requestedLayout_ = requestedLayout;
		displayRotation_ = displayRotation;
		naturalOrientation_ = naturalOrientation;
		// The composition is placed for the new size before the surface has it.
		bridge_.setOrientation((requestedLayout == Layout.LAYOUT_PORTRAIT)? 1 : 0);
		bridge_.setAreaSize(width, height);

		if (forceRefresh) {
			// We have to change the mode of the camera
			CapturerVideo_Camera camera = CapturerVideo_Camera.getInstanceNotSynchronized();
			if (camera != null) 
				camera.setLayout(requestedLayout_, displayRotation_, naturalOrientation_, deviceSupportsRotationChange_, 
												 isUsingCameraSurfaceToShowPiP(), bridge_.isNVidia2Impl());
			
			requestLayout();
		}
	}
	
	/**
	 * Does nothing when no output view exists. Otherwise it re-enables remote rendering in the
	 * bridge, removes the view and drops both references. It then posts REMOTE_RENDERING_ENABLED,
	 * which makes the remote view visible and resumes the composer on the handler's thread.
	 */
	public synchronized void destroyNVidiaOutSurface() {
		synchronized (nVidiaSurfaceMutex_) {
			if (outSurfaceView_ != null) {
				if (bridge_ != null)
					bridge_.setRemoteImageRenderingEnabled(true);
				removeView(outSurfaceView_);
				outSurfaceView_ = null;
				outSurface_ = null;
				System.gc();
				Runtime.getRuntime().gc();
				uiHandler.sendEmptyMessage(UIThreadMessageType.REMOTE_RENDERING_ENABLED.getValue());
			}
		}
	}

	public synchronized int getLastRequestedHeight() {
		return lastRequestedHeight_ ;
	}

	public synchronized int getLastRequestedWidth() {
		return lastRequestedWidth_ ;
	}

	public synchronized Surface getOutSurface() {
		return outSurface_;
	}

	public int getSurfaceHeight() {
		return surfaceHeight_;
	}

	public int getSurfaceWidth() {
		return surfaceWidth_;
	}

	/**
	 * Any previous output view is destroyed first, so at most one HwOutSurface is a child. The
	 * forced layout gives it its place over the remote video area in onLayout.
	 */
	public void initVideoLayoutOutputSurface() {
		synchronized (nVidiaSurfaceMutex_) {
			if (outSurfaceView_ != null) {
				destroyNVidiaOutSurface();
			}
			outSurfaceView_ = new HwOutSurface(ctx_);
			if (outSurfaceView_ != null) {
				addView(outSurfaceView_);
				requestForcedLayout();
			}
		}
	}

	public boolean isUsingCameraSurfaceToShowPiP() {
		return useCameraSurfaceToShowPiP_;
	}

	public boolean isPIPOn() {
		return bridge_.getLocalVideoVisible();
	}

	public boolean isTapInPiP(int x, int y) {
		return isPIPOn() && getCurrentPipPositionOnUI().contains(x, y);
	}

	/**
	 * A copy of the PIP's rectangle on screen; the caller may change it.
	 */
	public Rect getCurrentPipPositionOnUI() {
		return new Rect(bridge_.getLocalVideoPosition());
	}

	/**
	 * Moves the PIP to the position's top left corner, kept inside the layout when clampToArea is
	 * set, through setLocalPosition. refreshLayout forces a layout pass afterwards.
	 */
	public void setPipPositionOnUI(Rect position, boolean clampToArea, boolean refreshLayout) {
		// The clamp area is the last laid-out surface size, which is 0x0 before the first layout.
		// The move can be dropped by the 16 ms throttle in setLocalPosition while refreshLayout
		// still requests a layout.
		Rect pos = clampToArea ? VideoLayoutPositionEngine.clampPosition(new Rect(0, 0, surfaceWidth_, surfaceHeight_), position) : position;
		setLocalPosition(pos.left, pos.top);
		if (refreshLayout)
			requestForcedLayout();
	}

	public void onDestroy() {
		synchronized (MediaMutex.class) {
			// Cleared only when it still points here, so tearing down an older layout does not
			// unregister a newer one.
			if (lastInstance_ == this)
				lastInstance_ = null;
			destroyNVidiaOutSurface();
		}
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right,
			int bottom) 
	{
		synchronized (MediaMutex.class) 
		{
			// Surface sizes are stored before the shape check below, so getRemotePictureRect and
			// the size getters see them even when the rest of the pass is skipped.
			surfaceWidth_ = right - left;
			surfaceHeight_ = bottom - top;
			displayHeight_ = surfaceHeight_;

			// Change of size to the dummy surface
			if (dummyVideo_ != null)
				dummyVideo_.layout(0, 0, 22, 18);

			int displayRotation = displayRotation_;
			Layout requestedLayout = requestedLayout_;

			if (renderer_ != null) {
				renderer_.setDisplayRotation(displayRotation);
				renderer_.setOrientation((requestedLayout == Layout.LAYOUT_PORTRAIT)? 1 : 0);
			}

			// Ignore layouts whose shape doesn't match the requested layout
			if (useOpenGL_) {
				// Under OpenGL a pass whose shape disagrees with the requested layout is dropped.
				// For example, 1080x1920 with LAYOUT_LANDSCAPE requested returns early, leaving
				// the bridge area, isPortrait_ and every child where they were.
				if (right - left < bottom - top
						&& requestedLayout != Layout.LAYOUT_PORTRAIT)
					return;
				else if (right - left >= bottom - top
						&& requestedLayout != Layout.LAYOUT_LANDSCAPE)
					return;
			}
			
			isPortrait_ = (requestedLayout == Layout.LAYOUT_PORTRAIT);
			bridge_.setAreaSize(surfaceWidth_, surfaceHeight_);
			bridge_.setOrientation((requestedLayout == Layout.LAYOUT_PORTRAIT)? 1 : 0);

			android.graphics.Rect localVideoRect = bridge_.getLocalVideoPosition();
			android.graphics.Rect remoteVideoRect = bridge_.getRemoteVideoPosition();

			final boolean pipVisible = bridge_.getLocalVideoVisible();
			final boolean remoteVideoVisible = bridge_.getRemoteVideoVisible();

			if (useOpenGL_)
			{
				// We have the remote video as the default window
				remoteVideo_.layout(left, top, right, bottom);
			}	
			else
			{
				if (remoteVideo_ != null)
				{
					if (remoteVideoVisible) {
						remoteVideo_.setVisibility(View.VISIBLE);
						remoteVideo_.layout(remoteVideoRect.left,
								remoteVideoRect.top, remoteVideoRect.right,
								remoteVideoRect.bottom);
					} else {
						remoteVideo_.setVisibility(View.GONE);
					}
				}
			}
				
			if (isUsingCameraSurfaceToShowPiP() && localVideo_ != null)
			{
				if (pipVisible)
				{
					localVideo_.layout(localVideoRect.left, localVideoRect.top,
							localVideoRect.right, localVideoRect.bottom);
					localVideo_.bringToFront();
				}
				else
				{
					// With the PIP hidden, isNVidia2Impl shrinks the camera surface to 2x2.
					// Otherwise it moves under the remote area without the media overlay, with the
					// remote view in front.
					if (bridge_.isNVidia2Impl())
					{
						localVideo_.layout(0, 0, 2, 2);
						remoteVideo_.bringToFront();
					}
					else 
					{
						localVideo_.setZOrderMediaOverlay(false);
						localVideo_.layout(remoteVideoRect.left,
								remoteVideoRect.top, remoteVideoRect.right,
								remoteVideoRect.bottom);
						remoteVideo_.bringToFront();
					}
				}
			}

			// Place the HW output surface over the remote video area
			if (outSurfaceView_ != null) 
			{
				// A zero-sized remote rectangle becomes a 10x10 box at the origin, so the output
				// view still gets a non-empty layout.
				if (remoteVideoRect.width() == 0 || remoteVideoRect.height() ==0)
				{
					remoteVideoRect.set(0, 0, 10, 10);
				}
					
				outSurfaceView_.setBackgroundColor(Color.TRANSPARENT);
				outSurfaceView_.layout(remoteVideoRect.left, remoteVideoRect.top, remoteVideoRect.right,remoteVideoRect.bottom);
				outSurfaceView_.bringToFront();
				outSurfaceView_.setZOrderMediaOverlay(false);
				// The PIP surface is raised again after the output view so it stays on top.
				if (localVideo_ !=  null)
					localVideo_.bringToFront();
			}
		}
	}

	public void onPause() {
		foreground_ = false;
		if (videoComposer_ != null)
			videoComposer_.onPause();
		// Starting and stopping capture are posted so they run on the view's UI thread after the
		// current call returns.
		post(new Runnable() {
			@Override
			public void run() {
				// Stop capturing.
				if (CapturerVideo_Camera.getInstance() != null)
					CapturerVideo_Camera.getInstance().requestJavaStop();
			}
		});
	}

	public void onResume() {
		foreground_ = true;

		// Ask the renderer to reinitialize
		if (renderer_ != null)
			renderer_.setReinitialize();

		if (videoComposer_ != null)
			videoComposer_.onResume();

		post(new Runnable() {
			@Override
			public void run() {
				// Start capturing.
				if (CapturerVideo_Camera.getInstance() != null)
					CapturerVideo_Camera.getInstance().requestJavaStart();
			}
		});
	}

	public void requestForcedLayout() {
		uiHandler.sendEmptyMessage(UIThreadMessageType.REFRESH_LAYOUT.getValue());
	}

	public synchronized void setLastRequestedHeight(int lastRequestedHeight) {
		lastRequestedHeight_ = lastRequestedHeight;
	}

	public synchronized void setLastRequestedWidth(int lastRequestedWidth) {
		lastRequestedWidth_ = lastRequestedWidth;
	}

	public void setLocalPosition(int x, int y) {
		long now = System.currentTimeMillis();
		// Drops moves that arrive within 16 ms of the last accepted one. With a move accepted at
		// t=1000, one at 1010 is ignored and one at 1016 is applied.
		if (((now - lastTimePIPPositionChanged_) < 16)
				&& (lastTimePIPPositionChanged_ != 0))
			return;
		
		lastTimePIPPositionChanged_ = now;
		
		
		bridge_.setLocalVideoPosition(x, y);
		// The bridge gets the raw coordinates, but the remembered copy clamps negatives to zero,
		// so (-5, 40) is saved as (0, 40).
		lastLocalVideoX_ = (x < 0 ? 0 : x);
		lastLocalVideoY_ = (y < 0 ? 0 : y);

		// Only a separate camera SurfaceView has to be moved by a layout pass; a composed PIP
		// follows the bridge position.
		if (isUsingCameraSurfaceToShowPiP())
			requestLayout();
	}

	public synchronized void setOutSurface(Surface surface) {
		// Remote image rendering is turned off even when surface is null. destroyNVidiaOutSurface
		// turns it back on only if an output view exists.
		bridge_.setRemoteImageRenderingEnabled(false);
		outSurface_ = surface;
	}

	public void setPIPOff() {
		bridge_.setLocalVideoVisible(false);
		invalidate();
		// forceLayout plus requestLayout makes onLayout run again and place or hide the camera
		// surface according to the new visibility.
		forceLayout();
		requestLayout();
	}

	public void setPIPOn() {
		bridge_.setLocalVideoVisible(true);
		invalidate();
		forceLayout();
		requestLayout();
	}

	public void setPrivacyMode(boolean enable) {
		// Ignored while in the background or when the PIP is composed by the renderer; the preview
		// view keeps its current visibility.
		if (isUsingCameraSurfaceToShowPiP() && foreground_)
		{
			if (enable)
				localVideo_.setVisibility(GONE);
			else
				localVideo_.setVisibility(VISIBLE);
		}
	}

	@Override
 	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG,"Surface " + holder.hashCode() + " has changed its size (width=" +
				width + ", height=" + height + ", format=" + format + ")");

		if (!isUsingCameraSurfaceToShowPiP())
		{
			// lastCameraHolder_ is the holder currently given to the camera; when that surface
			// changes with a composed PIP, the remote view is raised back over it.
			if (lastCameraHolder_ == holder && remoteVideo_ != null)
				remoteVideo_.bringToFront();
		}
		else 
		{
			if (bridge_.isNVidia2Impl())
				localVideo_.bringToFront();
		}
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG,"Surface " + holder.hashCode() + " for camera preview created.");

		CapturerVideo_Camera camera = CapturerVideo_Camera.getInstance();
		// Acts only for a holder the camera does not already have. Capture is stopped and the old
		// display cleared before the layout and new holder are set, and capture restarts only
		// afterwards. lastCameraHolder_ is static, so the newest created surface takes over from
		// any earlier layout's.
		if (camera != null && holder != lastCameraHolder_) 
		{
			lastCameraHolder_ = holder;
			CapturerVideo_Camera.getInstance().requestJavaStop();
			camera.setPreviewDisplay(null);
			camera.setLayout(requestedLayout_, displayRotation_, naturalOrientation_, deviceSupportsRotationChange_, 
					isUsingCameraSurfaceToShowPiP(), bridge_.isNVidia2Impl());
			camera.setPreviewDisplay(holder);
			CapturerVideo_Camera.getInstance().requestJavaStart();
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG,"Surface " + holder.hashCode() + " for camera preview destroyed.");

		CapturerVideo_Camera camera = CapturerVideo_Camera.getInstance();
		// Only the holder the camera currently uses triggers a stop. A different destroyed surface
		// leaves capture running.
		if (camera != null && lastCameraHolder_ == holder) 
		{
			CapturerVideo_Camera.getInstance().requestJavaStop();
			camera.setPreviewDisplay(null);
			lastCameraHolder_ = null;
		}
	}

	public void updateRemoteVideo() {
		
		// Skipped while an output view exists, because the frames then go to that surface instead
		// of the remote view.
		if (remoteVideo_ != null && (outSurfaceView_ == null)) {
			if (useOpenGL_)
				((VideoComposerSurface) remoteVideo_).requestRender();
			else
				remoteVideo_.postInvalidate();
		}
	}

	public void useCameraSurfaceToShowPiP(boolean value) {
		// The bridge and the local flag are both set, so composition and onLayout agree on who
		// draws the PIP; the flag must be set before the constructor decides whether to create the
		// camera SurfaceView.
		if (bridge_ != null)
			bridge_.useCameraSurfaceToShowPiP(value);

		useCameraSurfaceToShowPiP_ = value;
	}

}
