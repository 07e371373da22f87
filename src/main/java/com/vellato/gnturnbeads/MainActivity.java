/*
 * Runs the title screen and launches the game, and it is also the connection listener for a Play
 * Games client that it gets from GooglePlayer. The client connects in onStart and disconnects in
 * onStop. While it connects, onConnectionFailed and onActivityResult run the sign-in resolution,
 * and onConnected reveals the Start, leaderboard and achievement buttons. Tapping Start picks a
 * language and shows the style chooser. A style tile stores "s" or "r" in googlePlayer.pGameStyle
 * and switches to the game layout. When the zoom-in intro ends, drawBoard builds a GameBoard with
 * that style's high score and save-file name.
 */
package com.vellato.gnturnbeads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Implements both client listener interfaces, and onCreate registers this activity with
 * GooglePlayer for them, so connection events come back here.
 */
public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Refers to the same client as googlePlayer.mGoogleApiClient, copied in onCreate, and every
	 * connect and disconnect in this class goes through it.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * For this request code, onActivityResult reconnects on RESULT_OK, but only when the client is
	 * neither connecting nor connected.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;

	/**
	 * Loaded by initAnimation. animBlink drives the title letters, animZoomIn drives the game
	 * intro, and the end of animTitleFadeOut switches to the game layout.
	 */
	public Animation animBlink;
	public Animation animTitleFadeOut;
	public Animation animZoomIn;

	final int maxBeadType = 8;
	/**
	 * Shared with each GameBoard; its pGameStyle field carries the chosen style, "s" for stage or
	 * "r" for random.
	 */
	GooglePlayer googlePlayer;
	GameBoard myGameBoard;
	
	
	/**
	 * Index 0 belongs to the stage style and index 1 to the random style, both in loadHiExper and
	 * in drawBoard.
	 */
	final String[] gameDefaultSaveScoreFileName = {"hiscore.dat","hiscore2.dat"};
	
	/**
	 * Best scores for the stage and random styles, filled from the leaderboards or the local
	 * files; they stay 0 if nothing loads and are copied into GameBoard by drawBoard.
	 */
	long gameHiExper = 0;
	long gameHiExper2 = 0;

	/**
	 * Stays "TW" until Start is tapped, then becomes "zh" or "en"; it is used as the locale
	 * language, as a drawable-name suffix and as a GameBoard argument.
	 */
	public String pGameLang = "TW";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		googlePlayer = new GooglePlayer(this);
		
		googlePlayer.setConnectionCallbacks(this);
		googlePlayer.setOnConnectionFailedListener(this);
		
		
		mGoogleApiClient = googlePlayer.mGoogleApiClient;
		
		// Must come before the findViewById calls below, because they look up views in this
		// layout.
		setContentView(R.layout.activity_main);
		
		
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Clearing the flag lets onConnectionFailed try a resolution again if this connect
				// fails.
				mResolvingConnectionFailure = false;
				mGoogleApiClient.connect();
				
			}
		});

		
		findViewById(R.id.imageRandomLeaderboards).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Request codes 100 and 200 match no branch in onActivityResult, so returning from
				// these screens triggers nothing further.
				startActivityForResult(
						Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_random_style_score)),100);
			}
		});
		
		findViewById(R.id.imageStageLeaderboards).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(
						Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_stage_style_score)),100);
			}
		});
		
		findViewById(R.id.imageAchievements).setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				startActivityForResult(
						Games.Achievements.getAchievementsIntent(mGoogleApiClient), 200);
			}
		});
		
		
		
		// Shows the package versionName, or an empty string if the package lookup fails.
		TextView txtversion = (TextView)findViewById(R.id.txtVersion);
		try {
			txtversion.setText(getBaseContext().getPackageManager()
							.getPackageInfo(getBaseContext().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			txtversion.setText("");
		}
		
		
		
		// initAnimation must run before startTitleAnimation, which attaches the already loaded
		// animBlink.
		loadHiExper();
		initAnimation();
		startTitleAnimation();
		

		findViewById(R.id.txtStart).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// If the default locale's display name contains the given string, the game
				// language becomes "zh"; otherwise it becomes "en".
				Locale dftloc = Locale.getDefault();
				
				if(dftloc.getDisplayName().contains("\u00a4\u00a4\u00a4\u00e5")){
					pGameLang = "zh";
				}else{
					pGameLang = "en";
				}
				selectGameStyle();
			}
		});
		
		
	}
	

	

	/**
	 * Returns true without inflating any menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
	

	/**
	 * Plays a beep, switches the app's resources to the chosen language and inflates the style
	 * chooser into layoutTitleSelectStyle. Each style tile sets the style and then calls
	 * startGame.
	 */
	void selectGameStyle(){
		MediaPlayer mPlay = MediaPlayer.create(getBaseContext(), R.raw.beep2);
		// Releasing the player on completion frees it once the short sound has played.
		mPlay.setOnCompletionListener(MediaPlayer::release);
		mPlay.start();		
		
		// Updating the base context's resource configuration makes later string and layout lookups
		// resolve in the chosen language.
		Locale locale2 = new Locale(pGameLang);
        Locale.setDefault(locale2);
        Configuration config2 = new Configuration();
        config2.locale= locale2;
        getBaseContext().getResources().updateConfiguration(config2, 
    		  getBaseContext().getResources().getDisplayMetrics());
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View viewMain = getWindow().getDecorView().findViewById(android.R.id.content);
		final View viewSelectGameStyle = inflater.inflate(R.layout.activity_selectgamestyle, null);
		ImageView imgselectstyle = (ImageView)viewSelectGameStyle.findViewById(R.id.imgSelectStyleTitle);
		imgselectstyle.setVisibility(View.INVISIBLE);
		imgselectstyle.clearAnimation();
		
		// Builds the drawable name from the language; for "en" it looks up "selectgamestyleen",
		// and getIdentifier returns 0 if no such drawable exists.
		int bId = getResources().getIdentifier("selectgamestyle"+pGameLang, "drawable", getPackageName());
		imgselectstyle.setImageResource(bId);
		
		imgselectstyle.bringToFront();
		imgselectstyle.setVisibility(View.VISIBLE);
		
		// The first tile selects the stage style "s", which drawBoard pairs with gameHiExper and
		// hiscore.dat.
		RelativeLayout layoutgamestyle = (RelativeLayout)viewSelectGameStyle.findViewById(R.id.layoutSelectStyle1);
		layoutgamestyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				googlePlayer.pGameStyle = "s";
				startGame(viewMain);
			}
		});
		
		// The second tile selects the random style "r", which is paired with gameHiExper2 and
		// hiscore2.dat.
		layoutgamestyle = (RelativeLayout)viewSelectGameStyle.findViewById(R.id.layoutSelectStyle2);
		layoutgamestyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				googlePlayer.pGameStyle = "r";
				startGame(viewMain);
			}
		});
		
		
	    RelativeLayout layouttitleselectstyle = (RelativeLayout)findViewById(R.id.layoutTitleSelectStyle);
	    // Clearing the container first keeps repeated Start taps from stacking copies of the
	    // chooser.
	    layouttitleselectstyle.removeAllViewsInLayout();
	    layouttitleselectstyle.addView(viewSelectGameStyle);
	    layouttitleselectstyle.bringToFront();
	    layouttitleselectstyle.setVisibility(View.VISIBLE);
	    
	    
	    
	    
	    
	    // When signed in, the two high-score images inside the inserted chooser are replaced with
	    // leaderboard icons.
	    if(mGoogleApiClient.isConnected()){
	    	((ImageView)layouttitleselectstyle.findViewById(R.id.imgHi)).setImageResource(R.drawable.stage_leaderboards);
	    	((ImageView)layouttitleselectstyle.findViewById(R.id.imgHi2)).setImageResource(R.drawable.random_leaderboards);
	    }
	}
	

	
	/**
	 * Replaces the whole content view with the game layout, so title-screen views such as
	 * txtConnectingGoogle no longer exist afterwards.
	 */
	void startGame(View v) {
		Log.e("info","start");
		
		MediaPlayer mPlay = MediaPlayer.create(getBaseContext(), R.raw.beep2);
		mPlay.setOnCompletionListener(MediaPlayer::release);
		mPlay.start();
		
		setContentView(R.layout.activity_game);	
		startGameLoop();
	}


	/**
	 * The fade-out listener does the same layout switch and startGameLoop call as startGame, only
	 * without the beep.
	 */
	void initAnimation() {
		animTitleFadeOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		animTitleFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {

				if (animation == animTitleFadeOut) {
					setContentView(R.layout.activity_game);
					startGameLoop();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		animBlink = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.blink);
		// Blink and zoom-in start with no listener; startGameLoop installs the zoom-in listener
		// each time a game begins.
		animBlink.setAnimationListener(null);

		animZoomIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.zoom_in);
		animZoomIn.setAnimationListener(null);

	}

	/**
	 * Shows the language-specific banner and attaches the zoom-in animation to it; the board is
	 * built only when that animation ends, so the board appears after the intro.
	 */
	void startGameLoop() {
		ImageView imggame1 = (ImageView) findViewById(R.id.layoutGame)
				.findViewById(R.id.imgGame1);

		// Only "en" and "zh" pick a banner, and any other value keeps the image from the layout.
		if (pGameLang == "en"){
			imggame1.setImageResource(R.drawable.clearbrickse);
		}else if(pGameLang == "zh"){
			imggame1.setImageResource(R.drawable.clearbricksc);
		}
		
		imggame1.setVisibility(View.VISIBLE);

		animZoomIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				drawBoard();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		// With fill-after off, the banner returns to its untransformed state once the zoom
		// finishes.
		animZoomIn.setFillAfter(false);
		imggame1.setAnimation(animZoomIn);

	}

	/**
	 * Creates a new GameBoard for each game and sets its high score, save file and style before
	 * startGame, so the board starts with the values for the chosen style.
	 */
	void drawBoard() {
		myGameBoard = new GameBoard(pGameLang, findViewById(R.id.layoutGame),
				(RelativeLayout) findViewById(R.id.layoutGame), this, googlePlayer);

		myGameBoard.gameActivity = this;

		// A style other than "s" or "r" leaves the board's high score and save-file fields as
		// GameBoard sets them.
		if (googlePlayer.pGameStyle == "s") {
			myGameBoard.gameHiExper = gameHiExper;
			myGameBoard.gameSaveScoreFileName = gameDefaultSaveScoreFileName[0];
		} else if (googlePlayer.pGameStyle == "r") {
			myGameBoard.gameHiExper = gameHiExper2;
			myGameBoard.gameSaveScoreFileName = gameDefaultSaveScoreFileName[1];

		}
		myGameBoard.gameStyle = googlePlayer.pGameStyle;

		myGameBoard.startGame();
	}

	/**
	 * Both title letters share one Animation object, so they blink in step; the connecting text
	 * gets its own blink2 animation.
	 */
	void startTitleAnimation() {
		ImageView titleg = (ImageView) findViewById(R.id.imageG);
		titleg.setAnimation(animBlink);
		ImageView titlen = (ImageView) findViewById(R.id.imageN);
		titlen.setAnimation(animBlink);

		Animation animFastBlink = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.blink2);
		findViewById(R.id.txtConnectingGoogle).setAnimation(animFastBlink);

	}

	/**
	 * The back key asks for confirmation before quitting; other keys are
	 * passed on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// For the back key, this method shows the dialog and returns false without passing the
		// event to the default handling, so quitting happens only through the Yes button.
		boolean retvalue = true;


		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("info:", "back");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.s_quit);
			builder.setMessage(R.string.s_doyouconfrim);
	        builder.setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
					// The client is disconnected before the activity finishes.
					mGoogleApiClient.disconnect();
	            	dialog.dismiss();
					
					try {
						finalize();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
	        		finish();
	            }
	        });
	        builder.setNegativeButton(R.string.s_no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });		
	        builder.create().show();		
	        retvalue = false;
		} else {	
			retvalue = super.onKeyDown(keyCode, event);
		}
		return retvalue;

	}


	
	/**
	 * Reads the stream line by line and appends "\n" after each line, so line endings become "\n"
	 * and a non-empty result always ends with one; an empty stream gives "". The stream is not
	 * closed here.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    return sb.toString();
	  }	
	
	
	/**
	 * If connected, the scores are requested from both leaderboards and assigned later in the
	 * callbacks, so a value can arrive after drawBoard has already copied the fields. Otherwise
	 * the local files are read.
	 */
	void loadHiExper(){
		if(mGoogleApiClient.isConnected()){
			
			Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, getString(R.string.leaderboard_stage_style_score),2,1).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>(){

				@Override
				public void onResult(Leaderboards.LoadPlayerScoreResult result) {
					gameHiExper = result.getScore().getRawScore();					
				}
			});

			Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, getString(R.string.leaderboard_random_style_score),2,1).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>(){

				@Override
				public void onResult(Leaderboards.LoadPlayerScoreResult result) {
					gameHiExper2 = result.getScore().getRawScore();					
				}
			});
		}else{
		
			// When offline, the first line of each file is parsed as an int. A missing file, an
			// empty file (readLine gives null) or a non-numeric line throws, and the exception is
			// swallowed, so the field keeps its previous value. The file is closed before the parse.
			try {
				FileInputStream fis = openFileInput(gameDefaultSaveScoreFileName[0]);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				String line = br.readLine();
				br.close();
				gameHiExper = Integer.parseInt(line);
			} catch (Exception e) {
			}
			
			try {
				FileInputStream fis = openFileInput(gameDefaultSaveScoreFileName[1]);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);		
				String line = br.readLine();
				br.close();
				gameHiExper2 = Integer.parseInt(line);
			} catch (Exception e) {
			}
			// Logs only the stage-style score.
			Log.e("gameHiExper", String.valueOf(gameHiExper));
	
		}
	
	}
	
    /**
     * Called when {@code mGoogleApiClient} is trying to connect but failed.
     * Handle {@code result.getResolution()} if there is a resolution
     * available.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	// Tracks whether a resolution activity was launched. If none was launched, or launching it
    	// failed, the Play services error dialog is shown instead. While a launched one is open, or
    	// after the user cancelled it, failures start no other one until the sign-in button is tapped.
    	if (mResolvingConnectionFailure) {
    		return;
    	}
    	Boolean resolving = false;

    	if (result.hasResolution()) {
            try {
                resolving = true;
                mResolvingConnectionFailure = true;
                // The outcome of the resolution comes back to onActivityResult under RC_SIGN_IN.
                result.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
            	// Shows the sign-in button, so the user can retry by hand after the resolution
            	// could not be started.
            	findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            	resolving = false;
            	mResolvingConnectionFailure = false;
            }
        }
        if (!resolving) {
            
        	int errorCode = result.getErrorCode();
            // Shown whenever no resolution activity was started; it uses the same RC_SIGN_IN
            // request code.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                    errorCode, this, RC_SIGN_IN);
        
            
            errorDialog.show();

        }
        
        
    }
    /**
     * Shared by the resolution launch and the error dialog, and used to match them in
     * onActivityResult.
     */
    private int RC_SIGN_IN = 9001;
	private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInflow = true;
    private boolean mSignInClicked = false;
    
    /**
     * Called when {@code mGoogleApiClient} is connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    	// The connecting indicator stops, and the Start and Games buttons become visible once the
    	// client connects. They are on the title screen only, so nothing changes on the game screen.
    	if(findViewById(R.id.txtConnectingGoogle) == null) {
    		return;
    	}
    	findViewById(R.id.txtConnectingGoogle).setVisibility(View.INVISIBLE);
    	findViewById(R.id.txtConnectingGoogle).clearAnimation();
    
    	findViewById(R.id.txtStart).setVisibility(View.VISIBLE);
    	
    	findViewById(R.id.imageAchievements).setVisibility(View.VISIBLE);
    	findViewById(R.id.imageRandomLeaderboards).setVisibility(View.VISIBLE);
    	findViewById(R.id.imageStageLeaderboards).setVisibility(View.VISIBLE);
    }

    /**
     * Called when {@code mGoogleApiClient} connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects straight away when the connection is suspended, whatever the cause.
        mGoogleApiClient.connect();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // signed in
                
            	mResolvingConnectionFailure = false;
            	mGoogleApiClient.connect();

            } else {
                // unable to sign in
                
            	Dialog dlg =  new Dialog(this);
                switch (resultCode) {
                case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                	dlg.setTitle("RESULT_APP_MISCONFIGURED");
                    break;
                case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                	dlg.setTitle("RESULT_SIGN_IN_FAILED");
                    break;
                case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                	dlg.setTitle("RESULT_LICENSE_FAILED");
                    break;
                default:
                    break;
                }
                
            	// Shows the sign-in button so the user can start another attempt, which also
            	// clears the resolving flag.
            	findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                dlg.show();
            }
        }
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            if (resultCode == RESULT_OK && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            	mGoogleApiClient.connect();
            }
        }
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Shows a toast if the client is already connected when the activity starts, and then
        // calls connect in either case.
        if(mGoogleApiClient.isConnected()){
        	Toast.makeText(getBaseContext(), "connected", Toast.LENGTH_LONG).show();
        }
        mGoogleApiClient.connect();
       
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only when connected; onStart connects again, so each visible period of the
        // activity has its own connection.
        if(mGoogleApiClient.isConnected()){
        	mGoogleApiClient.disconnect();
        }
    }
    
}
