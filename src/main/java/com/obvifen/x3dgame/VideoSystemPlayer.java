/*
 * Plays one local video file full screen inside a dialog and closes the dialog when playback ends,
 * fails or the user cuts it short. Start-up is driven by the surface callback: once the surface
 * exists, a MediaPlayer is built and Play loads the file and prepares it in the background. The
 * size callback then stretches the view to the screen width, and onPrepared starts playback.
 * Touch, skip button, back, completion, error and onStop each lead into StopVideo, which releases
 * the player once and dismisses the dialog. The public static state records the outcome for other
 * code.
 */
package com.obvifen.x3dgame;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;

public class VideoSystemPlayer extends Dialog implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{

	private SurfaceHolder mSystemSurfaceHolder = null;
	private SurfaceView mSystemSurfaceView = null;
	private MediaPlayer mMediaPlayer;
	private String mVideoPath;
	/**
	 * Guards StopVideo so the player is released and the dialog dismissed only once, even though
	 * dismiss itself leads back to onStop and another StopVideo call.
	 */
	private boolean mIsStop = false;
	/**
	 * Filled by setFitToFillAspectRatio from the player; onPrepared starts playback only when both
	 * values are nonzero.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private Activity mContext;
	/**
	 * Flags for API 14 to 18: a full-screen layout with the navigation bar dimmed rather than
	 * hidden.
	 */
	private static final int MIDDLE_UI_OPTION = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;

	// This snippet hides the system bars.
	private static final int HIGHER_UI_OPTION = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	
	private Button mJumpButton;
	
	/**
	 * Outcome code: 1 after preparation, 2 after a normal end or a skip, 3 after a failure; onStop
	 * keeps 3 rather than overwriting it.
	 */
	public static int state;
	
	public VideoSystemPlayer(Activity context, int dialogId, String videoPath) {
		super(context, dialogId);
		mContext = context;
        mVideoPath = videoPath;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("VideoSystemPlayer", "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout and view ids are looked up by name at run time, so resources with these names
		// must exist in the app package.
		setContentView(getLayoutId("video_sys_view"));
		
		// Keeps the screen awake during playback and makes the dialog window fill the screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		mJumpButton = findViewById(getId("jumpbtn"));
		if(mJumpButton == null)
        {
    		Log.d("VideoSystemPlayer", "mJumpButton == null");
            state = 3;
        	dismiss();
        }
		mJumpButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d("VideoSystemPlayer", "setOnClickListener  onClick");
				state = 2;
	        	StopVideo();
			}
			
		});
		
		mSystemSurfaceView = findViewById(getId("surfaceView"));
		if(mSystemSurfaceView == null)
        {
    		Log.d("VideoSystemPlayer", "mSystemSurfaceView == null");
            state = 3;
        	dismiss();
        }
		mSystemSurfaceView.setFocusable(true); // 设置surfaceview可获焦点  
		mSystemSurfaceView.requestFocus(); 
		mSystemSurfaceView.setClickable(true); 
		mSystemSurfaceHolder = mSystemSurfaceView.getHolder();
     	mSystemSurfaceHolder.addCallback(this);
     	// Push buffers is the surface type MediaPlayer needs on old Android releases; newer
     	// releases set it automatically.
     	mSystemSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
     	
     	mSystemSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent){
            	// Only the initial press counts, so one tap stops the video once rather than again
            	// on each move or release; returning true consumes every event.
            	if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("VideoSystemPlayer", "motionEvent != null && motionEvent.getAction() == 0");
                    state = 2;
                	StopVideo();
                } 
            	return true;
            }
        });

     	// The system UI flags used below don't exist before API 14, so the bars are left as they
     	// are.
     	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
     		return;
     	}

     	/* API 19 or later */
     	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
     		mSystemSurfaceView.setSystemUiVisibility(HIGHER_UI_OPTION);
     	} else { /* SDK version : (14<= version <19) */
     		mSystemSurfaceView.setSystemUiVisibility(MIDDLE_UI_OPTION);
     	}
	}
   
	 /* set fullscreen */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the same version-dependent flags as onCreate each time focus returns, so the
		// video stays full screen.
		if (!hasFocus) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		/* Switch the layout */
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			mSystemSurfaceView.setSystemUiVisibility(HIGHER_UI_OPTION);
		} else { /* SDK version : (14 <= version <19)  */
			mSystemSurfaceView.setSystemUiVisibility(MIDDLE_UI_OPTION);
		}
	}
    
	private boolean Play(String videoFile)
	{   
        // Reset returns the player to the idle state, which setDataSource requires.
        mMediaPlayer.reset();  
        FileInputStream fis = null; 
		try 
		{
			File file = new File(videoFile);
	        if (!file.exists()) 
	        {
	            Log.i("VideoSystemPlayer", "videoFile not exists");
	            state = 3;
	            dismiss();
	        }
			// The player reads through the file descriptor; MediaPlayer allows the stream to be
			// closed in finally once setDataSource has returned.
			fis = new FileInputStream(file);
			mMediaPlayer.setDataSource(fis.getFD());
            mMediaPlayer.setDisplay(mSystemSurfaceHolder);
			// Preparation runs in the background and ends in onPrepared or onError.
			mMediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			// Any failure while loading marks the run as failed and closes the dialog.
			e.printStackTrace();
			Log.e("VideoSystemPlayer", "Play error");
			state = 3;
			StopVideo();
		}
		finally
		{
			try
			{
				if (fis != null) fis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
        return true;
	}
		
		/**
		 * The width and height arguments are not used; the video size is read from the player.
		 * Example: a 1280x720 video on a 1080x1920 screen gives playRate 1080/1280 = 0.84375 and
		 * playHeight 607, so the view becomes 1080x607.
		 */
		private void setFitToFillAspectRatio(MediaPlayer player, int width, int height) {

	        if (player != null) {
	            mVideoWidth = player.getVideoWidth();
	            mVideoHeight = player.getVideoHeight(); 
	            // A zero size means the player has no video size, so playback is abandoned as a
	            // failure.
	            if (this.mVideoWidth == 0 || this.mVideoHeight == 0) {
	                Log.d("VideoSystemPlayer", "this.mVideoWidth == 0 || this.mVideoHeight == 0");
	                state = 3;
	                StopVideo();
	                return;
	            }
	            Point size = new Point();
	            Display display = mContext.getWindowManager().getDefaultDisplay();
	            // getRealSize includes the area of the system bars, which matches the immersive
	            // layout; older releases fall back to the display metrics.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	                display.getRealSize(size);
	            } else {
	                DisplayMetrics metrics = new DisplayMetrics();
	                display.getMetrics(metrics);
	                size.x = metrics.widthPixels;
	                size.y = metrics.heightPixels;
	            }
	            
	            int pixwidth = size.x;
	            int pixheight = size.y;
	            ViewGroup.LayoutParams lp = mSystemSurfaceView.getLayoutParams();
	            float playRate =  (float)pixwidth / this.mVideoWidth;
	            int playHeight = (int) (playRate * this.mVideoHeight);
	            lp.width = pixwidth;
	            lp.height = playHeight;
	            
	            Log.d("VideoSystemPlayer", "pixwidth : " + size.x + " pixheight : " + size.y);
	            Log.d("VideoSystemPlayer", "play width : " + lp.width + " height : " + lp.height);
	            mSystemSurfaceView.setLayoutParams(lp);

	        }
	    }
	
	@Override
	public void onStop()
	{
		super.onStop();
		// An error code that is already set is kept; otherwise leaving the screen counts as a
		// normal stop.
		if (state != 3)
		{
			Log.d("VideoSystemPlayer", "super.onStop()");
			state = 2;
		}
		StopVideo();
	}
	
	@Override
	public void onBackPressed() {
		Log.d("VideoSystemPlayer", "onBackPressed");	
		state = 2;
    	StopVideo();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("VideoSystemPlayer", "onCompletion");
		state = 2;
		StopVideo();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = 1;
		// These sizes come from onVideoSizeChanged; playback starts only if that callback has
		// already reported a nonzero size.
		if (mVideoWidth == 0 || mVideoHeight == 0) {
		    Log.d("VideoSystemPlayer", "video-invaild" + " , width : " + mVideoWidth + " height : " + mVideoHeight);
		} else {
			Log.d("VideoSystemPlayer", "videowidth : " + mVideoWidth + " videoheight : " + mVideoHeight);
		    mp.start();
		    
		    //set dysplay again
			mMediaPlayer.setDisplay(mSystemSurfaceHolder);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		 setFitToFillAspectRatio(mp, width, height);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		state = 3;
    	StopVideo(); 
		return true;
	}
	
	public void StopVideo()
	{
		if (mIsStop == false)
		{
			mIsStop = true;
			// The player is null if surfaceCreated never ran or an earlier call already released
			// it.
			if (mMediaPlayer != null)
	    	{
	    		mMediaPlayer.stop();
	    		mMediaPlayer.release();
				mMediaPlayer = null;
	    	}
			Log.d("VideoSystemPlayer", "StopVideo");
			dismiss();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("VideoSystemPlayer", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("VideoSystemPlayer", "surface created start!");
		try
		{
			// The player is created only once the surface exists, so setDisplay receives a usable
			// holder before Play runs.
			mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(mSystemSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnErrorListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("VideoSystemPlayer", "surfaceCreated error");
		}
		Log.d("VideoSystemPlayer", "surfaceCreated");
		Play(mVideoPath);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("VideoSystemPlayer", "surfaceDestroyed");	
	}
	
	/**
	 * getIdentifier returns 0 when no resource of that name and type exists.
	 */
	private int getLayoutId(String name)
    {
		return mContext.getResources().getIdentifier(name,"layout", mContext.getPackageName());
    }
	
	private int getDrawableId(String name)
	{
		return mContext.getResources().getIdentifier(name,"drawable", mContext.getPackageName());
	}
	
	private int getId(String name)
    {
		return mContext.getResources().getIdentifier(name,"id", mContext.getPackageName());
    }
	
	public int getAnimId(String name)
    {
		return mContext.getResources().getIdentifier(name,"anim", mContext.getPackageName());
    }
}
