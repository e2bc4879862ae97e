/*
 * Hosts the game: on the first creation in a process it points the native engine at a development
 * asset folder and shows a blank GL surface whose creation starts DownloadActivity; only when
 * onResult reports success does it switch to the Cocos2d-x game view. Later creations in the same
 * process go straight to the game view. Lifecycle callbacks fan out to audio, purchase, analytics
 * and the native pause menu. Dialogs are built by id in onCreateDialog, and most are removed on
 * dismiss so they rebuild from current static data in DrawRace2Native or DrawRace2Purchase. Push
 * intents arrive through onNewIntent and become either a notification dialog or a registration
 * token passed to native code.
 */
package com.dornetor.drawrace2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovio.core.Config;
import com.arellomobile.android.push.PushManager;
import com.velteno.drawrace2gplay.android.row.R;
import com.renmelor.download.DownloadActivity;
import com.renmelor.download.IDownloadActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.c2dm.C2DMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.ICocos2dx;

import util.google_market.DrawRace2AppRater;
import util.googleiap.DrawRace2Purchase;

/**
 * Implements IDownloadActivity so that DownloadActivity can report the outcome of the data
 * download back through onResult.
 */
public class DrawRace2Activity extends Cocos2dxActivity implements IDownloadActivity
{
	private static final boolean DEBUG_TEST_SERIALIZATION = false;
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog; each value must stay
     * distinct, since the id alone chooses the branch.
     */
    static final int DIALOG_SETTINGS_ID = 0;
    static final int DIALOG_CONFIRM_RESET_ID = 1;
    public static final int DIALOG_APPRATER_ID = 2;
    public static final int DIALOG_IAP_CONFIRM = 3;
    static final int DIALOG_CUSTOM_MESSAGE = 4;
    static final int DIALOG_LOADING = 5;
    public static final int DIALOG_IAP_COMPLETED = 6;
    public static final int DIALOG_PUSH_NOTIFICATION = 7;
    public static final int DIALOG_CONFIRM_EXIT = 8;
    
    /**
     * Application context, set at the start of onCreate, so static helpers can reach a context
     * without holding this activity.
     */
    public static Context context;
    
    private static final int ITEM_DIALOG_MUSIC = 0;
    private static final int ITEM_DIALOG_RESET = 1;
    /**
     * Checked states for the settings list, indexed by the ITEM_DIALOG_ constants and updated by
     * the multi-choice listener; index 0 and 1 must line up with the entries of
     * R.array.select_dialog_items.
     */
    private static boolean[] smDialogItems = new boolean[2];
    
    /**
     * Static, so it survives activity recreation within one process: it is false only for the
     * first onCreate, which is the one that takes the download path.
     */
    private static boolean checkedDownloadClient = false;
    
    /**
     * Null until createGameGLView runs, which is why onPause and onResume check it before
     * forwarding.
     */
    public Cocos2dxGLSurfaceView mGLView;
    
    long sysData_totalMemory;
    
    /**
     * Created with the activity on the main thread, so runnables posted from onResult run on the
     * UI thread.
     */
    Handler handler =  new Handler();
    
	/**
	 * Loads the native libraries when the class is first initialized, before any native method of
	 * the game can be called.
	 */
	static 
	{
		System.loadLibrary("cocos2d");
		System.loadLibrary("cocosdenshion");
		
		System.loadLibrary("dr2bullet");
		System.loadLibrary("dr2native");
	}
	
	private static boolean initializationCompleted = false;

    /**
     * Set only on the first-creation path and cleared at the end of onResult; every use is
     * null-checked except in startDownloadActivity.
     */
    private DownloadActivity downloadActivity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {    	
    	context = this.getApplicationContext();
    	
    	super.onCreate(savedInstanceState);
    	        
    	//Fullscreen and keep the screen on
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if(!checkedDownloadClient) 
		{
			// Example: for package p this gives the development folder
			// <external>/Android/data/dev.p/files for tempPath and <external>/Android/data/p/files
			// for absolutePath.
			String dataPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/";
	     	
	   		String tempPath = dataPath + "dev." + getPackageName() + "/files";   		
	   		
	   		//Update asset path
	   		setAssetPath(tempPath, true);
	   		
			// Runs after setAssetPath, so the native side already holds the development path when
			// init is called.
			DrawRace2Native.init(this);
			//Save the application package name in java side
    		String packageName = getApplication().getPackageName();
			// Update the mPackageName for android.
	        super.setPackageName(packageName);
 
	        //AddThis integration
	        Config.configObject().setShouldUseFacebookConnect(true); 
	        Config.configObject().setFacebookAppId("YOUR_FACEBOOK_APP_ID");

	        Config.configObject().setAddThisPubId("YOUR_ADDTHIS_PUB_ID");
	        
	        // Records whether this is a fresh start rather than a restore from saved state.
	        PushManager.BUNDLE_NULL = (savedInstanceState == null);
            
            String absolutePath = dataPath + getPackageName() + "/files";
            
            // The temporary view is what starts the download: its renderer calls
            // startDownloadActivity with a GL context once the surface is created.
            createTempGLView();
            
            //Download activity for data files
            downloadActivity = new DownloadActivity(this);
            downloadActivity.setAssetPath(absolutePath, false);
	        
            // Set before the download finishes, so an activity recreated while downloading goes
            // straight to createGameGLView.
            checkedDownloadClient = true;
		}
		else 
		{
			createGameGLView();
		}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (mGLView != null) {
            mGLView.onPause();
        }
        DrawRace2Audio.onPause();
        // The purchase client is stopped here and again in onStop; onRestart starts it again.
        DrawRace2Purchase.stop();
        DrawRace2Native.openPauseMenu();
    }

    @Override
    protected void onResume() {
        try
        {
        	// The download stage is resumed before super.onResume; any exception from it is only
        	// printed, so the rest of resume still runs.
        	if(downloadActivity != null)
        	{
        		downloadActivity.onResume();	
        	}        
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

        super.onResume();
        
        if (mGLView != null) {
            mGLView.onResume();
        }
        
        DrawRace2Audio.onResume();
        
        // Each resume is counted as a launch for the app-rating prompt.
        DrawRace2AppRater.onEvent(DrawRace2AppRater.EVENT_TYPE_LAUNCH);
    }
    
    @Override
    protected void onDestroy()
    {
    	// Game subsystems are torn down before super.onDestroy, and the download helper only if it
    	// still exists.
    	DrawRace2Audio.destroy();
    	DrawRace2Purchase.destroy();
    	DrawRace2ScoreLoop.deinit();
    	
		if(downloadActivity != null)
		{
			downloadActivity.onDestroy();
		}    	
    	
    	super.onDestroy();
    }
    
    @Override
	protected void onStart()
	{
		super.onStart();
		// Location reporting is turned off before the session starts; onStop ends the same
		// session.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Starts the purchase client again after onStop stopped it.
		DrawRace2Purchase.restart();
	}
	
	@Override
	protected void onStop()
	{		
		DrawRace2Purchase.stop();
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Reports every key-up as handled and never calls the superclass, so no key-up reaches the
		// default handling.
		return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Stays null for an id not matched below.
    	Dialog dialog = null;
    	
    	// Dialogs that call removeDialog on dismiss are rebuilt on each showDialog and pick up
    	// current state; the reset, rating and exit confirmations have no such listener and are
    	// reused after their first build.
    	if(id == DIALOG_SETTINGS_ID)
    	{
    		// Music is read from native state on every build, since this dialog is removed on
    		// dismiss; reset always starts unchecked.
    		smDialogItems[ITEM_DIALOG_MUSIC] = DrawRace2Native.isMusicEnabled();
    		smDialogItems[ITEM_DIALOG_RESET] = false;
    		
    		dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.settings_title)
    		.setMultiChoiceItems(R.array.select_dialog_items, smDialogItems, 
    			new DialogInterface.OnMultiChoiceClickListener()
    			{
					@Override
					public void onClick(DialogInterface dialog, int whichButton, boolean isChecked)
					{
						smDialogItems[whichButton] = isChecked;
					}
    			})
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
			{
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	// Music is applied only on OK. A checked reset does not reset directly: it
                	// opens a second confirmation and is then cleared.
                	DrawRace2Native.enableMusic(smDialogItems[ITEM_DIALOG_MUSIC]);
                	
                	if(smDialogItems[ITEM_DIALOG_RESET])
                	{
                		showDialog(DIALOG_CONFIRM_RESET_ID);
                		smDialogItems[ITEM_DIALOG_RESET] = false;
                	}
                }
            })
			.create();
    		
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    		{    			
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(DIALOG_SETTINGS_ID);
				}
			});
    	}
    	else if(id == DIALOG_CONFIRM_RESET_ID)
    	{
    		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_reset_title)
			.setMessage(R.string.confirm_reset_msg)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	// Only this confirm button erases game data; the toast reports that it was
                	// done.
                	DrawRace2Native.resetGameData();
                	
                	Toast.makeText(DrawRace2Activity.this, R.string.reset_done, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
			.create();
    	}
    	else if(id == DIALOG_APPRATER_ID)
    	{
    		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.rate_app_title)
			.setMessage(R.string.rate_app_msg)
			.setPositiveButton(R.string.rate_app_title, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	DrawRace2AppRater.showApplicationInMarket();
                }
            })
            .setNeutralButton(R.string.remind_later, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
            .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	// dontShowDialogAgain is called only from this button; the remind-later button
                	// just closes the dialog.
                	DrawRace2AppRater.dontShowDialogAgain();
                }
            })
			.create();
    	}
    	else if(id == DIALOG_IAP_CONFIRM)
    	{
    	    // Title, message and button labels come from DrawRace2Purchase on every build, which
    	    // is why this dialog is removed on dismiss.
    	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    	    View layout = inflater.inflate(R.layout.iap_confirm_dialog,(ViewGroup) findViewById(R.id.iap_layout_root));

    	    TextView title = (TextView) layout.findViewById(R.id.iap_title);
    	    title.setText(DrawRace2Purchase.getDialogTitle());

    	    TextView text = (TextView) layout.findViewById(R.id.iap_text);
    	    text.setText(DrawRace2Purchase.getDialogMessage());

    	    ImageView image = (ImageView) layout.findViewById(R.id.iap_image);
    	    image.setImageResource(R.drawable.vipcard_phone);

    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setView(layout);
    	    builder.setPositiveButton(DrawRace2Purchase.getDialogPositiveButton(), new DialogInterface.OnClickListener() 
    	    {
    	    	public void onClick(DialogInterface dialog, int whichButton)
    	        {
    	    		// A purchase starts only from the positive button.
    	    		DrawRace2Purchase.purchaseProduct();
    	        }
    	    });
    	    // if there exist a dialog negative button
    	    if(DrawRace2Purchase.getDialogNegativeButton() != null)
    	    	builder.setNegativeButton(DrawRace2Purchase.getDialogNegativeButton(), new DialogInterface.OnClickListener()
    	    	{                           	 	
    	    		// The negative button is added only when DrawRace2Purchase supplies a label,
    	    		// and pressing it just closes the dialog.
    	    		public void onClick(DialogInterface dialog, int whichButton)
    	            {
    	                 
    	            }
    	    	});

    	    dialog = builder.create();
    	    
    	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    		{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(DIALOG_IAP_CONFIRM);
				}
			});    	    
    	}
    	else if(id == DIALOG_CUSTOM_MESSAGE)
    	{
    		// Built from the smFinal fields of DrawRace2Native. Each button is added only when its
    		// text is non-null, so the dialog can have zero to three buttons.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		builder.setTitle(DrawRace2Native.smFinalTitle);
    		
    		if(DrawRace2Native.smFinalMessage != null) 
    			builder.setMessage(DrawRace2Native.smFinalMessage);
    						 
    		if(DrawRace2Native.smFinalPositiveText != null)
    		{
    			// Positive button
    			builder.setPositiveButton(DrawRace2Native.smFinalPositiveText, new DialogInterface.OnClickListener() 
    			{ 
    		          public void onClick(DialogInterface dialog, int which) 
    		          {
    		        	  Log.i("dialog","Positive button"); 
    		        	  
    		        	  // The result map is shared, so each write locks on it: positive stores
    		        	  // 1, negative 0 and neutral 2 under smDialogId, read at click time
    		        	  // rather than when the dialog was built.
    		        	  synchronized(DrawRace2Native.dialogActions)
    		        	  {
    		        		  DrawRace2Native.dialogActions.put(DrawRace2Native.smDialogId, 1);
    		        	  }
    		        	  
    		          } 
    		     });
    		}
    		
    		if(DrawRace2Native.smFinalNegativeText != null)
    		{
    			// Negative button
    			builder.setNegativeButton(DrawRace2Native.smFinalNegativeText, new DialogInterface.OnClickListener() 
    			{ 
    		          public void onClick(DialogInterface dialog, int which) 
    		          {
    		        	  Log.i("dialog","Negative button"); 
    		        	  
    		        	  synchronized(DrawRace2Native.dialogActions)
    		        	  {
    		        		  DrawRace2Native.dialogActions.put(DrawRace2Native.smDialogId, 0);
    		        	  }
    		          }
    		    });
    		}
    		
    		if(DrawRace2Native.smFinalNeutralText != null)
    		{
    			// Neutral button
    			builder.setNeutralButton(DrawRace2Native.smFinalNeutralText, new DialogInterface.OnClickListener() 
    			{ 
    		          public void onClick(DialogInterface dialog, int which) 
    		          {
    		        	  Log.i("dialog","Neutral button");
    		        	  
    		        	  synchronized(DrawRace2Native.dialogActions)
    		        	  {
    		        		  DrawRace2Native.dialogActions.put(DrawRace2Native.smDialogId, 2);
    		        	  }
    		         } 
    		    });
    		}
    		
    		dialog = builder.create();
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    		{    			
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(DIALOG_CUSTOM_MESSAGE);
				}
			});    		
    	}
    	else if(id == DIALOG_LOADING)
    	{
    		ProgressDialog loadingDialog = new ProgressDialog(this);
            
    		// Uses smFinalTitle as its message and is not cancelable, so the user cannot close it;
    		// it closes through a dismiss from code.
    		loadingDialog.setMessage(DrawRace2Native.smFinalTitle);
            loadingDialog.setCancelable(false);
            
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    		{    			
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(DIALOG_LOADING);
				}
			});
            
            dialog = loadingDialog;
    	}
    	else if(id == DIALOG_IAP_COMPLETED)
    	{    		    		    	    	    
    	    dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.product_purchased_title)
            .setMessage(R.string.product_purchased_text)
            .setPositiveButton(R.string.product_purchased_button, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                }
            })
    	    .create();
    	    
    	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    		{    			
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(DIALOG_IAP_COMPLETED);
				}
			});
    	}
    	else if(id == DIALOG_PUSH_NOTIFICATION)
    	{    		    		    	    	    
    	    dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.world_cup_notification_title)
            .setMessage(notificationText)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {                
                public void onClick(DialogInterface dialog, int which) {      
                }
            })
    	    .create();
    	    
    	    // The text is read once when the dialog is built and then cleared, so each showMessage
    	    // must supply it again; removal on dismiss forces that rebuild.
    	    notificationText = null;
    	    
    	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    		{    			
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(DIALOG_PUSH_NOTIFICATION);
				}
			});
    	    
    	}
    	else if(id == DIALOG_CONFIRM_EXIT)
    	{ 		
    		dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.confirm_app_exit_title)
    		.setMessage(R.string.confirm_app_exit_text)
    		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Exit goes through native code rather than finish().
    				DrawRace2Native.doAppExit();
    				
    			}
           
    			})
    		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
    			
    			@Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
    			})    		
    		.create();
    	}
    	
    	return dialog;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		// Regaining focus also resumes the download stage, as onResume does.
		if (hasFocus)
		{
			if(downloadActivity != null)
				downloadActivity.onResume();
		}
	}
    
   public void startDownloadActivity(GL10 gl)
   {
	   // Called from the temporary renderer's onSurfaceCreated on the GL thread; downloadActivity
	   // must still be set, which holds only until onResult clears it.
	   downloadActivity.init(this, this, getApplicationContext(), gl);	   
   } 
   
   @Override
   public void onResult(String assetPath, int result)
   {
   	// On success the game view replaces the temporary one after a 20 ms delay through the
   	// main-thread handler; any other result finishes the activity and exits the process.
   	if(result == Activity.RESULT_OK)
   	{
   		//Update asset path
   		setAssetPath(assetPath, true);   		
   		
   		Runnable displayUpdate = new Runnable()
   	    {
   	        public void run()
   	        {
   		   		createGameGLView();
   	        }
   	    };
   		
   	    handler.postDelayed(displayUpdate, 20);
   	    downloadActivity.destroyDownloadActvity();
   	}
   	else 
   	{
   		//exit application
   		finish();
   		System.exit(0);
   	}   
   	
   	downloadActivity.destroyDownloadActvity();
   	// Dropping the reference makes the null checks in later lifecycle callbacks skip the download
   	// helper.
   	downloadActivity = null;
   } 
      
   /**
    * Created lazily by CopyFilesTask on its first positive progress value and dismissed when
    * copying ends.
    */
   public ProgressDialog bundleFileCopyProgressDialog;
      
   //Creates temporary GLView for map and buffer creation
   //The actual GLView is created after data files have been downloaded
   private void createTempGLView() {
        // A plain surface that only clears to black on each frame; it exists to provide a GL
        // context to the download stage.
        GLSurfaceView view = new GLSurfaceView(this);
        view.setRenderer(new GLSurfaceView.Renderer() {

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                startDownloadActivity(gl);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {

            }

            @Override
            public void onDrawFrame(GL10 gl) {
                gl.glClearColor(0f, 0f, 0f, 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
        setContentView(view);
    }
   
   private void createGameGLView() {
       // The EditText gives the Cocos2d-x view a field for text input.
       mGLView = new Cocos2dxGLSurfaceView(this);
       
       mGLView.setTextField(new EditText(DrawRace2Activity.this.getApplicationContext()));

       setContentView(mGLView);

       // These subsystems are initialized against this activity every time the game view is
       // created, including after recreation.
       DrawRace2Purchase.onCreate(this);
       DrawRace2WebViewActivity.initialize(this);
       DrawRace2TextInput.initialize(this);
       DrawRace2AppRater.initialize(this);
       DrawRace2Video.init(this);

       if (!initializationCompleted)
       {
           initializationCompleted = true;
       }
   }

   /**
    * The native side and video always get the path, while Cocos2d-x file lookups are redirected
    * only when the SD-card flag is true.
    */
   private void setAssetPath(String assetPath, boolean enabledSdCard)
   {
	   DrawRace2Native.setAssetPath(assetPath, enabledSdCard);
	   
	   if(enabledSdCard)
	   {
		   ICocos2dx.assetPath = new File(assetPath);
	   }
	   
	   DrawRace2Video.setAssetPath(assetPath);
   }
      
   /**
    * A received push becomes a notification dialog prefixed with "Notify: ", and a registration
    * passes the C2DM registration id to native code. Unregister and error events are ignored.
    */
   public void checkMessage(Intent intent) {
       if (null != intent) {
           if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
               showMessage("Notify: " + intent.getExtras().getString(
                       "PUSH_RECEIVE_EVENT"));
           } else if (intent.hasExtra("REGISTER_EVENT")) {
        	   //Send token / registration id to backend server and push plugin
        	   DrawRace2Native.onPushNotifyToken(C2DMessaging.getRegistrationId(this));           
           } else if (intent.hasExtra("UNREGISTER_EVENT")) {

           } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {

           }
       }
   }
   
   @Override
   protected void onNewIntent(Intent intent) 
   {
     super.onNewIntent(intent);
     // The intent is made current while checkMessage runs and then replaced by an empty one, so a
     // later getIntent does not see the same push again.
     setIntent(intent);
     checkMessage(intent);
     setIntent(new Intent());     
   }
   
   public void showMessage(String message) 
   {	   	 
	 // Stored before posting, because onCreateDialog reads it when showDialog runs on the UI
	 // thread; a second call before that overwrites the first text.
	 notificationText = message;	   
	   
	 this.runOnUiThread(new Runnable() 
     {
		 @Override
		 public void run() 
		 {
			 showDialog(DrawRace2Activity.DIALOG_PUSH_NOTIFICATION);
		 }
	 });
   }
   
   private String notificationText;
   
   PushManager pushManager;
   
   /**
    * Copies the top-level assets into a folder in the background, reports percentage progress, and
    * then opens the game view.
    */
   private class CopyFilesTask extends AsyncTask<String, Integer, Integer>
   {
       @Override
   	   protected Integer doInBackground(String... dataPath)
   	   {
   		   // Only the first argument is used, as the target folder.
   		   return copyAssets(dataPath[0]);
   	   }
       
       @Override
       protected void onPostExecute(Integer result)
       {           
      	 if(bundleFileCopyProgressDialog != null)
      		 bundleFileCopyProgressDialog.dismiss();
      	 
      	 // The game view is created whatever the copy result, including -1.
      	 createGameGLView();           
       }
           
   	   @Override
   	   protected void onProgressUpdate(Integer... progress) 
   	   {
   		   // The first positive value only creates and shows the dialog without setting it; later
   		   // values move the bar. Example: with 200 assets the first file gives (1/200)*100 = 0.5,
   		   // cast to 0, so the dialog appears only at the second file, with 1.
   		   if(progress[0] > 0 && bundleFileCopyProgressDialog == null)
   		   {
	   	 		bundleFileCopyProgressDialog = new ProgressDialog(DrawRace2Activity.this);
	   	 		bundleFileCopyProgressDialog.setCancelable(false);
	   	 		bundleFileCopyProgressDialog.setIndeterminate(false);
	   	 		bundleFileCopyProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	   	 		bundleFileCopyProgressDialog.setTitle(R.string.app_name);
	   	 		bundleFileCopyProgressDialog.show();
   	 		}
   	 		else if(bundleFileCopyProgressDialog != null)
   	 		{
   	 			bundleFileCopyProgressDialog.setProgress(progress[0]);
   	 		}
   	   }
   	   
   	   private int copyAssets(String dataPath)
   	   {
      	 AssetManager assetManager = DrawRace2Activity.this.getAssets();
      	 String[] fileList;
      	 
      	 try 
      	 {
      		 // Lists only the top level of the assets; a listing failure returns -1 before any
      		 // folder is made.
      		 fileList = assetManager.list("");
	 	 } 
	 	 catch (IOException e1) 
	 	 {
	 		 return -1;
	 	 }
      	 File outDir = new File(dataPath);
      	 if (!outDir.exists())
      		 outDir.mkdirs();
      	 
      	 int count = 0;
      	 for(String filename : fileList)
      	 {
      		 File existingFile = new File(dataPath,filename);
      		 // Files already present are skipped and publish no progress.
      		 if(!existingFile.exists())
      		 {
		   		InputStream in = null;
		   	    OutputStream out = null;
		   	              	    
		   	    try 
		   	    {
		   	       in = assetManager.open(filename);
		   	       out = new FileOutputStream(dataPath + "/" + filename);
		   	       copyFile(in, out);
		   	       in.close();
		   	       in = null;
		   	       out.flush();
		   	       out.close();
		   	       out = null;		   	        
		   	    }
		   	    catch(IOException e) 
		   	    {
		   	       // A partly copied file is removed, so the next run copies it again.
		   	       try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e2) {}
		   	       existingFile.delete();
		   	    }
		   	    
		   	    //Progress counts every file attempted, copied or not
		   	    Integer[] progress = new Integer[1];
		   	    ++count;
		   	    // Percentage over all listed assets. Example: 4 assets, all missing, give 25, 50,
		   	    // 75, 100; if only 2 are missing, progress stops at 50.
		   	    progress[0] = (int)(((float)count / fileList.length) * 100);
		   	    publishProgress(progress);
      		 }

      	 }
      	 
      	 // Returns the count of listed assets, whether or not they were copied.
      	 return fileList != null ? fileList.length : -1;
   	   }
   	    
   	   private void copyFile(InputStream in, OutputStream out) throws IOException
   	   {
   	    // Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
   	    byte[] buffer = new byte[1024];
   	    int read;
   	    while((read = in.read(buffer)) != -1){
   	      out.write(buffer, 0, read);
   	    }
   	   }        
   }
}
