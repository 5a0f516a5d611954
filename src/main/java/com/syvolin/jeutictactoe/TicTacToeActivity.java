/*
 * Hosts a tic-tac-toe game whose board and menus are HTML pages in a WebView, with Java supplying
 * sound, saved state, network status, ads, toasts and outside links. onCreate loads the sounds,
 * measures the screen to pick one of several page layouts and a scale, registers two JavaScript
 * bridges and starts ad loading. Page scripts call the bridge methods on the WebView's JavaScript
 * thread, so anything that touches the WebView is posted with runOnUiThread and answered by
 * calling page functions through javascript: URLs. Saved state is one caret-separated string under
 * the "status" preference key; LoadPreferences reads it and LoadShPref sends it to the page with
 * the network status appended.
 */
package com.syvolin.jeutictactoe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class TicTacToeActivity extends Activity {
	
	private InterstitialAd interstitial;
	Context context;
	WebView webview;
	int width;
	int height;
	final Context myApp = this;
	/**
	 * Counts calls to androidToastJS; the running total is passed to the page's triger6thPopup.
	 */
	int counter = 0;	
    /**
     * Stays 1 until the first saved-state push has run on the UI thread, then becomes 2, which
     * switches LoadShPref from loadsharedpref to loadsharedprefnew.
     */
    int welcomepopo = 1;
    /**
     * Set by the load listener each time any of the five samples finishes loading; the play
     * methods do nothing while it is false.
     */
    boolean loaded = false;
    SoundPool soundPool;
    AudioManager audioManager;
    int soundID1, soundID2, soundID3, soundID4, soundID5;
    float volume, actVolume, maxVolume;
    /**
     * Caret-separated saved state; after LoadShPref it also carries a trailing network flag.
     */
    String myMem = "";
    String network = "";
    String net = "";    
    AdRequest adRequest;
    AdView adView;
    AdRequest adRequestInterstitial;	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main);	
		
		//Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
			
		//Start Sound
        // AudioManager audio settings for adjusting the volume        
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Playback volume is the music stream's current level as a fraction of its maximum, e.g. 9
        // of 15 gives 0.6; it is read only here, so later volume changes do not update it.
        volume = actVolume / maxVolume;
        //Hardware buttons setting to adjust the media sound
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the sounds
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
        	@Override
        	public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
        	  loaded = true;
        	}
        });
        
        // load returns a sample ID at once and decodes in the background, so the IDs exist before
        // loaded becomes true.
        soundID1 = soundPool.load(this, R.raw.soundc1, 1);
        soundID2 = soundPool.load(this, R.raw.soundc2, 1);
        soundID3 = soundPool.load(this, R.raw.soundcontrol, 1);
        soundID4 = soundPool.load(this, R.raw.soundend, 1);	
        soundID5 = soundPool.load(this, R.raw.sound_emptyt, 1);
        //End Sound
        
        //Read the screen resolution of the current device in pixels
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().
		getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		// Pixel width and height drive both the layout choice below and getScale.
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
		
		//Zoom manager
			webview = findViewById(R.id.webview);			
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			//clearing cache, history and form data
			webview.clearCache(true);
			webview.clearHistory();
			webview.clearFormData();
			
			webview.getSettings().setJavaScriptEnabled(true);
			
			webview.setWebViewClient(new WebViewClient()	
	        {
	        	@Override
	   		 	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	   		 	{   		 		  
	   		 		return super.shouldOverrideUrlLoading(view, url);  
	   		 	}	   		 
	   		});
			
			// pick the page layout by screen height, and by aspect ratio on tall screens
			if (height <= 320)
			{
				// A height of 320 or less, e.g. a 240x320 screen, gets the QVGA page with no
				// initial scale set.
				webview.loadUrl("file:///android_asset/www/index_QVGA.html");				
			}
			else if(height > 320 && height <= 480)
			{
				webview.loadUrl("file:///android_asset/www/index_HVGA.html");	
			}
			else if(height > 480 && height <= 790)
			{
				webview.loadUrl("file:///android_asset/www/index_s.html");				
			}
			else if(height > 790 && height <= 854)
			{
				// A height of 801 to 854, e.g. 480x854, uses index.html and scales the page so
				// that 360 page pixels fill the screen width.
				webview.setPadding(0, 0, 0, 0);
				webview.setInitialScale(getScale(360.0));
				webview.loadUrl("file:///android_asset/www/index.html");
			}
			else
			{			
				float aspectRatio = (float) width/height;
				// aspectRatio is width divided by height, so taller screens give smaller values. For
				// example, 1080x1920 gives 0.5625 and loads indexxx.html, while 1080x1800 gives
				// 0.6 and loads indexx.html.
				if (aspectRatio <= 0.57)
				{
					webview.setPadding(0, 0, 0, 0);
					webview.setInitialScale(getScale(360.0));
					webview.loadUrl("file:///android_asset/www/indexxx.html");
				}
				else if(aspectRatio > 0.57 && aspectRatio <= 0.626)
				{
					webview.setPadding(0, 0, 0, 0);
					webview.setInitialScale(getScale(360.0));
					webview.loadUrl("file:///android_asset/www/indexx.html");	
				}
				else if(aspectRatio > 0.626 && aspectRatio <= 0.7)
				{
					webview.setPadding(0, 0, 0, 0);
					webview.setInitialScale(getScale(360.0));
					webview.loadUrl("file:///android_asset/www/indexxs.html");
				}
				else
				{					
					webview.setPadding(0, 0, 0, 0);
					webview.setInitialScale(getScale(360.0));
					webview.loadUrl("file:///android_asset/www/indexxss.html");
				}				
			}
		
		//javascript interface
		// The page scripts call into Java through the names "myfunctiomarket" and "Android".
		// Renaming either breaks those calls.
		webview.addJavascriptInterface(new MyJavaScriptInterface2(), "myfunctiomarket");
		
		// The bridge gets this activity as its context.
		webview.addJavascriptInterface(new JavaScriptInterface(this), "Android");
			
	   //End Zoom manager
		
		//Start ads
		// Look up the AdView as a resource and load a request.
	    adView = this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    //this is for interstitial ads
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    adRequestInterstitial = new AdRequest.Builder().build();
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	          // Start loading ads here...          
	          interstitial.loadAd(adRequestInterstitial);		      
	          
	        }
	      });

	}
	
	public void displayInterstitial() 
	{
		// If the interstitial has not finished loading, the call does nothing; onResume makes the
		// next request.
		if (interstitial.isLoaded()) 
		{
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	interstitial.show();
		        }
			});
		}
	}
	
	//Check if internet is ON or OFF
    private boolean isNetworkAvailable() 
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports true whenever there is an active network, without checking that it is connected.
        return activeNetworkInfo != null;
    }
	
			
	private int getScale(Double originSize)
    {
        // Percent scale that makes a 360-pixel-wide page fill the screen: a 1080-pixel width gives
        // 1080 / 360 * 100 = 300, and 720 gives 200; the cast drops any fraction.
        return (int) (width / originSize * 100d);
    }	
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
	{
		boolean handled;
        // Menu and Back are both consumed and handed to page popups, so Back never closes the
        // activity by itself; the page closes it through exitTTGame.
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
			runOnUiThread(new Runnable() {
		         public void run() {
		    	  		webview.loadUrl("javascript:showPopup()");		    	  	
		    	  }
		     });		
			
			handled = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
        {
			runOnUiThread(new Runnable() {
		         public void run() {
		    	  		webview.loadUrl("javascript:showPopupBack()");		    	  	
		    	  }
		     });	
            handled = true;
		}
        else
        {
            handled = super.onKeyDown(keyCode, ev);
        }
		return handled;
	}
	
	/**
	 * Lets the page open a URI string with ACTION_VIEW, e.g. a store link; if no installed app can
	 * handle it, startActivity throws.
	 */
	public class MyJavaScriptInterface2 {
	    //market function
	    @JavascriptInterface
	    public void openAndroidDialog(String txt) {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(txt));	        
	        startActivity(intent);	        
	    }
	}
	
	
	
	
	/**
	 * Bridge registered as "Android"; its methods run on the WebView's JavaScript thread, so each
	 * WebView call inside them is posted to the UI thread.
	 */
	public class JavaScriptInterface
	{
        Context mContext;

	  /** Instantiate the interface and set the context */
	  JavaScriptInterface(Context c) {
		  mContext = c;
	  }
	  
      //Android start & load preferences
	  @JavascriptInterface
	  public void FromHtmlLoad() {	       
	  	// Called by the page at start-up to receive its saved state.
	  	LoadPreferences();
	  }
	  
	  //network status.X
      @JavascriptInterface
      public void FromHtmlLoadNetX() 
      {
		    // The page gets the result back through loadNetStatX as "on" or "off".
		    net = String.valueOf(isNetworkAvailable());
		    if(net == "true")
		    {
		    	network = "on";
		    }
		    else
		    {
		    	network = "off";
		    }
		    
		  runOnUiThread(new Runnable() {
		         public void run() {
		    	  	webview.loadUrl("javascript:loadNetStatX('" + network + "')");	
		    	  }
		     });
      }
      
      //save preferences.X
      @JavascriptInterface
      public void androidSavePrefX(String besediloX) {
    	    // Saves the page's whole state string, then reloads it so the page receives it back,
    	    // with the network flag appended, through loadsharedpref on the first push or
    	    // loadsharedprefnew after that.
    	    SavePreferences("status",besediloX);
    	    LoadPreferences(); 
      } 
      
      //save preferences.X1
      @JavascriptInterface
      public void androidSavePrefX1(String besediloX1) {
    	    // Saves without sending anything back to the page.
    	    SavePreferences("status",besediloX1);
      } 

      
    //sound X
      @JavascriptInterface
      public void androidPlaySoundPlayer() {
  	      if (loaded) {
      	      // Arguments are left and right volume, priority 1, no looping (0) and normal speed
      	      // (1f); the other play methods use the same values.
      	      soundPool.play(soundID1,
      		           volume, 
                       volume, 
                       1, 
                       0, 
                       1f);
      	   }
      } 
      
      @JavascriptInterface
      public void androidPlaySoundPC() {
    	  if (loaded) {
        	      soundPool.play(soundID2,
        		           volume, volume, 1, 0, 1f);
              
        	   }
      }
      
      @JavascriptInterface
      public void androidPlaySoundEndGame() {
    	  if (loaded) {
        	      soundPool.play(soundID4,
        		           volume, volume, 1, 0, 1f);
              
        	   }
      }
      
      @JavascriptInterface
      public void androidPlaySoundControl() {
    	  if (loaded) {
        	      soundPool.play(soundID3,
        		           volume, volume, 1, 0, 1f);
              
        	   }
      }
      
      @JavascriptInterface
      public void androidPlaySoundEmpty() {
    	  if (loaded) {
        	      soundPool.play(soundID5,
        		           volume, volume, 1, 0, 1f);
        	   }
      }
      //end sound
      
      
      //Interstitial alerts
      @JavascriptInterface
      public void androidJSInterstitial() {
    	  // Wrapping in runOnUiThread makes displayInterstitial's isLoaded check, as well as the
    	  // show, run on the UI thread.
    	  runOnUiThread(new Runnable() {
		        @Override
		        public void run() 
		        {
			        displayInterstitial();		        	
		        }
		      });
      }
      
      
      @JavascriptInterface
      public void androidToastJSNotification(String besedilo) {
		// Centered short toast; androidToastJS shows the same toast and also triggers a page
		// callback.
		Toast toast = Toast.makeText(getApplicationContext(), besedilo, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
      }
      
      @JavascriptInterface
      public void androidToastJSNotificationLong(String besedilo) {
  		Toast toast = Toast.makeText(getApplicationContext(), besedilo, Toast.LENGTH_LONG);
  		toast.setGravity(Gravity.CENTER, 0, 0);
  		toast.show();
   }


      
      @JavascriptInterface
      public void androidToastJS(String besedilo) {
		Toast toast = Toast.makeText(getApplicationContext(), besedilo, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		// After 500 ms the page's triger6thPopup receives the count, e.g. '3' on the third call;
		// the count is read when the delayed task runs, so it can include calls made during the
		// delay.
		counter ++;
        new Handler().postDelayed(new Runnable() {
             public void run() {
        		runOnUiThread(new Runnable() {
        	         public void run() {
        	    	  		webview.loadUrl("javascript:triger6thPopup('"+counter+"')");		    	  	
        	    	  }
        	     });
             }
        }, 500);
   }
      
      //--for all functions in html file.X;
	  @JavascriptInterface
	  public void runTheScript(String mojaHtmlFunkcija) {
		runOnUiThread(new Runnable() {
	         public void run() {
	    	  		// The argument is appended after "javascript:" unchanged, so it must be a
	    	  		// complete call such as showPopup().
	    	  		webview.loadUrl("javascript:" + mojaHtmlFunkcija);	    	  	
	    	  }
	     });
      }
	  
	  //close html/java popo
      @JavascriptInterface
      public void exitTTGame()
      {
    	    // Ends the activity; onPause and onDestroy then pause and destroy the ad view and
    	    // release the sound pool.
    	    finish();
      } 
      
      
      //Facebook share and open page
      @JavascriptInterface
      public void shareToFaceBook() 
      {
    	  Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
		  sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Try best Tic Tac Toe game for Android!");
		  sharingIntent.putExtra(Intent.EXTRA_TEXT, "Donwload the classic Tic Tac Toe Game here :\nhttps://play.google.com/store/apps/details?id=com.syvolin.jeutictactoe");
		  // The stream extra points at the app icon through an android.resource URI built from the
		  // package name.
		  sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.icon));
		  // The chooser lets the user pick the target app on every share.
		  startActivity(Intent.createChooser(sharingIntent, "Share with")); 
      }      
      @JavascriptInterface
      public void linkToFaceBook() 
      {   
    	  // If no installed app handles the profile URI, startActivity throws and the catch opens
    	  // the web page instead.
    	  try
    	  {
    		  //FB APP IF INSTALLED ON ANDROID DEVICE
    		  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/1000000000000000"));
    		  startActivity(intent);
    	  }
	  	  catch(Exception e) 
	  	  {
	  		/*
	  		 * Open FACEBOOK PAGE FOR ANDROID.
	  		 */ 
	  		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/ExampleStudio")));
		  	}
      } 
      @JavascriptInterface
      public void linkToPrivacy() 
      {   
    	  startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.studio.example/")));
      }
      @JavascriptInterface
      public void linkToDeveloperPage() 
      {   
    	  startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:ExampleStudio")));
      }
	
	}

    //Load SharedPreferences
	private void LoadPreferences()
    {
        // getPreferences returns a preferences file private to this activity, so only this
        // activity reads the status key.
        SharedPreferences Pref = getPreferences(Context.MODE_PRIVATE);

        myMem = Pref.getString("status","");
        // Empty means nothing has been saved yet, so a default of 15 zeros and five flags is used;
        // that default is not written back here.
        if ("".equals(myMem))
        {
            //first app starting - not all memory keys are initialized!
            myMem = "0^0^0^0^0^0^0^0^0^0^0^0^0^0^0^show^on^tipson^soundon^privacyon";
        }
	    
	    // A saved string lacking both privacy values gets privacyon appended and written back, so
	    // this step runs at most once for a stored string.
	    if (myMem.indexOf("privacyon") == -1 && myMem.indexOf("privacyoff") == -1)
        {
            //add the privacy flag when it is missing
            myMem = myMem + "^privacyon";
            SavePreferences("status", myMem);
        }
        LoadShPref();
    }
   
    
    //Save SharedPreferences
    private void SavePreferences(String key, String val)
    {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putString(key, val);
        // commit writes synchronously before returning, so a following LoadPreferences reads the
        // new value.
        edt.commit();
    }
    
    //Passing sharedPreferences and network status to the page here
    private void LoadShPref()
    {
	    net = String.valueOf(isNetworkAvailable());
	    if(net == "true")
	    {
	    	network = "on";
	    }
	    else
	    {
	    	network = "off";
	    }
        // The network flag goes only into the copy sent to the page and is never saved, and
        // LoadPreferences re-reads myMem first, so flags do not pile up across calls.
        myMem = myMem + "^" + network;
        
        if (welcomepopo == 1) 
        {
        	runOnUiThread(new Runnable() {
		         public void run() 
		         {
		      		// The state string sits inside single quotes in the script, so it must not
		      		// contain a single quote.
		      		webview.loadUrl("javascript:loadsharedpref('" + myMem + "')");
		      		// Set inside the posted task, so the switch to loadsharedprefnew takes effect
		      		// only once this push has run.
		      		welcomepopo = 2;
	    	  	}
		     });			
        } 
        else 
        {
        	runOnUiThread(new Runnable() {
		         public void run() 
		         {
		      		webview.loadUrl("javascript:loadsharedprefnew('" + myMem + "')");
	    	  	}
		     });			
        }        
    }

    @Override
    public void onResume()
    {
         super.onResume();
         //for every new ad
         // A fresh interstitial request is made on every resume, including the one right after
         // onCreate's own request.
         interstitial.loadAd(new AdRequest.Builder().build());
         adView.resume();
    }

    @Override
    public void onPause()
    {
         // The ad view is paused before super.onPause, mirroring onResume, which resumes it after
         // super.onResume.
         adView.pause();
         super.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
       // Releases all loaded samples; the play methods must not be called after this.
       soundPool.release();
       // Destroy the AdView
       if (adView != null) 
       {
           adView.destroy();
       }
       super.onDestroy();
    }
    
}
