/*
 * Runs an 8-by-10 bead-matching game on a RelativeLayout, keeping a grid of Bead objects whose
 * ImageViews are placed by pixel margins under a header area. A drag swaps the touched bead with
 * each cell the finger crosses; on release, checkBoard marks runs of three or more, clearNeonRing
 * removes neon rings beside them, checkBoardStep2 empties and drops beads, and fillEmptyBeads
 * refills and re-checks until nothing is empty, after which finishTurn scores the turn. Each step
 * is started by a Handler delay or an animation-end callback, so the chain runs later on the UI
 * thread, and playMode stays paused until changeGameModeToContinue reopens touch input. Rings
 * spread after gameMaxDrop turns; clearing every ring calls upStage, while a zero score or a fully
 * ringed column calls gameOver.
 */
package com.vellato.gnturnbeads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Holds all game state in fields that the touch listener, animation listeners and posted Runnables
 * below read and change.
 */
public class GameBoard {
	/**
	 * Used for achievement strings, leaderboard and achievement intents and the private score
	 * file.
	 */
	Activity gameActivity;
	View gameView;
	RelativeLayout gameLayout;
	Context gameContext;
	GooglePlayer googlePlayer;
	
	/**
	 * Grid size: totalX columns across and totalY rows down; row 0 is the top row, since rowToYDPI
	 * adds y cell heights to beadsTopY.
	 */
	final int totalX = 8;
	final int totalY = 10;
	final int initTotalBrickRow = 3;
	/**
	 * rnd and rnd2 draw types from 1 to totalBeadType - 1, so 8 gives seven colours; stage setup
	 * lowers it to 6 or 7 on early stages.
	 */
	int totalBeadType = 8;
	/**
	 * Rings use a type far above any colour, so isBead is false for them and the match scans skip
	 * them.
	 */
	final int beadNeonRingType = 100;
	
	/**
	 * Type 0 is a cell waiting for a fall or a refill; setImage and refreshImage do nothing for
	 * type -1.
	 */
	final int beadEmptyType = 0;
	final int beadSkipType = -1;
	
	final int minBeadCombo = 3;
	/**
	 * Points gained for each ring cleared and lost for each ring added by a miss or a spread.
	 */
	final int neonRingScore = 5;
	/**
	 * The opening drop takes this many ms per row (a bead falling nine rows takes 90 ms); an
	 * in-play fall of one cell takes the fixed 300 ms below.
	 */
	final int beadDropSpeed_init = 10;
	final int beadDropSpeed_play = 300;
	
	/**
	 * Set once the opening drop and ring placement are done; the last drop callback reads it to
	 * choose between showInitBeadsBoardEnd and changeGameModeToContinue.
	 */
	boolean areInitBeadsBoardEnd = false;
	/**
	 * Indexed [column][row]; swapBead keeps each Bead's x and y equal to its array position, which
	 * getTouched, the pixel helpers and the listeners rely on.
	 */
	Bead beads[][] = new Bead[totalX][totalY];
    
    /**
     * Plays a list of bead drops one after another: only the first is started, and each one's end
     * callback starts the next by its stored index, so beads land in the order they were added.
     */
    class BeadAnimArr {
    	/**
    	 * Milliseconds per row for animations built by add; showInitBeadsBoard sets it before
    	 * queueing.
    	 */
    	int speed;
    	ArrayList<BeadAnim> animArray = new ArrayList<BeadAnim>();
    	
    	public void start()
    	{
    		// With an empty list nothing starts, so no end callback runs and the finishing step is
    		// never reached.
    		if(!animArray.isEmpty())
    		{
    			animArray.get(0).startAnimation();
    			Log.e("info:","bead drop start");
    		}
    	}
    	
    	public void add(BeadAnim beadAnim)
    	{
    		int dropFrom = beadAnim.getDropFromY();
    		int dropTo = beadAnim.getDropToY();
    		int x = beadAnim.x, y = beadAnim.y;
    		
    		// currentIndex is one-based: the first entry gets 1, so when it ends get(currentIndex)
    		// returns the second entry, at index 1.
    		beadAnim.currentIndex = animArray.size() + 1;
    		
			// Positions are absolute pixels because a new bead view has no margins yet: column 3
			// falling from row 0 to row 6 with 60 px cells and top 200 moves from (180,200) to
			// (180,560).
			beadAnim.anim = new TranslateAnimation(
    				beadAnim.x * beadImageSize,beadAnim.x * beadImageSize,
    				beadsTopY + beadImageSize * dropFrom, beadsTopY + beadImageSize * dropTo );
    			beadAnim.anim.setRepeatMode(0);
    			beadAnim.anim.setRepeatCount(0);
    			// Duration grows with distance: at speed 10 six rows take 60 ms, and a bead whose
    			// start and end rows match gets zero duration.
    			beadAnim.anim.setDuration( (dropTo - dropFrom) * speed);
    			beadAnim.anim.setFillEnabled(true);
    			// Fill-after holds the bead at its landing spot until the end callback lays it out
    			// there with refreshImage and clears the animation.
    			beadAnim.anim.setFillAfter(true);
    			beadAnim.anim.setAnimationListener(
    					new Animation.AnimationListener() {
    						@Override
    						public void onAnimationStart(Animation arg0) {	
    						}

    						@Override
    						public void onAnimationRepeat(Animation arg0) {}

    						@Override
    						public void onAnimationEnd(Animation arg0) {
    							beads[x][y].beadImage.clearAnimation();
    							beads[x][y].refreshImage();
    							// A next entry exists while currentIndex is below the list size;
    							// the droplet sound plays as it starts.
    							if(beadAnim.currentIndex + 1 <= beadTransAnimArray.animArray.size())
    							{
    			    				soundPool.play(soundPoolWaterdroplet, 1.0f, 1.0f, 0, 0, 1.0f);
    								beadTransAnimArray.animArray.get(beadAnim.currentIndex).startAnimation();	
    							}
    							else {
    								// After the last bead the list is emptied; during setup this
    								// leads to showInitBeadsBoardEnd, which lays the rings and
    								// opens play.
    								beadTransAnimArray.animArray.clear();
    					    		if(areInitBeadsBoardEnd) {
    					    			changeGameModeToContinue();
    					    		}
    					    		else {
    					    			showInitBeadsBoardEnd();
    					    		}
    					    		
    							}
    						}
    					});
    			
    			animArray.add(beadAnim);
    	}
    }
    
    /**
     * One queued drop for the bead at column x, row y, falling from getDropFromY to getDropToY.
     */
    class BeadAnim {
		int x,y,currentIndex;
		TranslateAnimation anim;
    	
    	/**
    	 * Builds an animation timed by animSpeed with its own chaining listener; BeadAnimArr.add
    	 * replaces it with one timed by the list's speed.
    	 */
    	public BeadAnim(int lx,int ly, int animSpeed)
    	{
    		x = lx;
    		y = ly;
    		currentIndex = 1;
    		int dropFrom = getDropFromY();
    		int dropTo   = getDropToY();
       			anim = new TranslateAnimation(
        				x * beadImageSize,x * beadImageSize,
        				beadsTopY + beadImageSize * dropFrom, beadsTopY + beadImageSize * dropTo );
        			anim.setRepeatMode(0);
        			anim.setRepeatCount(0);
        			anim.setDuration( (dropTo - dropFrom) * animSpeed);
        			anim.setFillEnabled(true);
        			anim.setFillAfter(true);
        			anim.setAnimationListener(
        					new Animation.AnimationListener() {
        						@Override
        						public void onAnimationStart(Animation arg0) {	
        						}

        						@Override
        						public void onAnimationRepeat(Animation arg0) {}

        						@Override
        						public void onAnimationEnd(Animation arg0) {
        							beads[x][y].beadImage.clearAnimation();
        							beads[x][y].refreshImage();
        					
        							if(currentIndex + 1 <= beadTransAnimArray.animArray.size())
        							{
        								beadTransAnimArray.animArray.get(currentIndex).startAnimation();
        							}
        							else {
        								onAllAnimationsEnd();
        							}
        						}
        					});
    	}
    	
    	public void onAllAnimationsEnd() {
    		beadTransAnimArray.animArray.clear();
    		if(areInitBeadsBoardEnd) {
    			changeGameModeToContinue();
    		}
    		else {
    			showInitBeadsBoardEnd();
    		}
    	}
    	
    	public void startAnimation()
    	{
    		// setAnimation attaches the animation without starting it at once; it plays from the
    		// view's next draw.
    		beads[x][y].beadImage.setAnimation(anim);
    	}
    	
    	/**
    	 * Returns the topmost row in this column holding a coloured bead, skipping empty cells and
    	 * rings, or the bottom row if there is none; on a freshly filled column this is row 0, so
    	 * each bead starts at the top.
    	 */
    	int getDropFromY() {
    		int dFrom = totalY - 1;
    		for(int i = 0; i < totalY;i++) {
    			if(beads[x][i].type != beadEmptyType && !beads[x][i].isNeonRing()) {
    				dFrom = i;
    				break;
    			}
    		}
    		return dFrom;
    	}
    	
    	/**
    	 * Returns the first non-empty row at or below y, or the bottom row; since the queued bead
    	 * is itself non-empty, this is normally y.
    	 */
    	int getDropToY() {
    		int dTo = totalY - 1;
    		for(int i = y; i < totalY;i++) {
    			if(beads[x][i].type != beadEmptyType) {
    				dTo = i;
    				break;
    			}
    		}
    		return dTo;
    	}
    }
    
    /**
     * The single drop queue; the listeners built in BeadAnimArr.add look up their next entry here.
     */
    BeadAnimArr beadTransAnimArray = new BeadAnimArr();
    
    // play 
    int gameStage = 1;
    /**
     * Empty on the first round and "a" after stage 9 wraps; appended to the stage label and the
     * moon drawable name.
     */
    String gameRoundSuffix = "";
    /**
     * Current stage score; a settled turn with it at or below zero ends the game.
     */
    int gameScore = 10;
    /**
     * Turns that cleared no ring since the last stage-up; the tenth unlocks an achievement.
     */
    int gameNumMiss = 0;
    int gamePrevScore = 10;
    /**
     * Points gained in the current turn; finishMoveBead zeroes it, doubleScore adds it again and
     * showScoreAnim grades it.
     */
    int gameGotScore = 0;
    /**
     * Sum of stage scores over cleared stages; upStage adds gameScore to it.
     */
    int gameExper = 0;
    /**
     * Turns between ring spreads; the moon image shows playDropCount against it, and it drops to 4
     * after stage 9.
     */
    int gameMaxDrop = 5;
    /**
     * Swaps allowed in one drag; reaching it ends the drag.
     */
    int gameMaxMove = 8;
	long gameHiExper = 0;
	/**
	 * Style "s" lays a fixed ring pattern per stage and "r" random rings; gameSaveScoreFileName
	 * names the private file saveHiExper writes when offline.
	 */
	String gameStyle = "",gameSaveScoreFileName = "";
    
    /**
     * Swaps made in the current drag; zero means a release starts no check.
     */
    int playMoveCount = 0;
    /**
     * Turns since the last spread, raised by changeGameModeToContinue and compared with
     * gameMaxDrop.
     */
    int playDropCount = 0;
    int playCheckBoardCount = 0;
    /**
     * Set true by checkBoardStep2 when the dragged bead's cell is in a match and false at each
     * release; a turn doubles its score only when it stays false and a ring was cleared.
     */
    boolean playTouchBeadNotCleared = true;
    
    final int playGAMECONTINUE = 0;
    final int playGAMEPAUSE = 10;
    final int playGAMEOVER = 100;
    final int playGAMESTAGEUP = 20;
    /**
     * Touches are handled only in playGAMECONTINUE; each chain sets PAUSE, and
     * changeGameModeToContinue restores CONTINUE after a delay.
     */
    int playMode = playGAMECONTINUE;    
    
    /**
     * Set by clearNeonRing when the turn scores a ring; decides the miss penalty, the praise image
     * and doubling.
     */
    boolean playClearNeonRing = false;
	
	// sound
	String gameLang="en";
    int soundPoolBeep = 0, soundPoolGroan = 0, soundPoolBoom = 0, soundPoolGlassclink = 0,
    		soundPoolBeep1 = 0,soundPoolSpread = 0,soundPoolGameover = 0, soundPoolBegintap = 0,
    		soundPoolHeartbeat = 0,soundPoolYeehaw = 0, soundPoolWaterdroplet = 0;
    int soundPoolReady = 0,soundPoolGo = 0, soundPoolFallback = 0, soundPoolIncredible = 0,
    		soundPoolAmazing = 0, soundPoolWonderful = 0, soundPoolCoins = 0;
    // The stream that play gave the game-over sound, which startGame stops.
    int soundPoolGameoverStream = 0;
	/**
	 * Up to three sounds can play at once on the music stream.
	 */
	SoundPool soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
    
	/**
	 * Side of one cell in pixels; the constructor recomputes it from the view size before any bead
	 * is made.
	 */
	int beadImageSize = 60;
	Bead touchedBead = null, swapBead = null;
	
	/**
	 * Counts of animations still running: rings zooming out, rings pulsing before a spread, and
	 * beads falling one cell.
	 */
	int numNeonRingClear = 0, numNeonRingSpread = 0, numBeadDrop = 0;
	
	/**
	 * Pixel y of row 0; the constructor replaces this with the view height minus the board height.
	 */
	int beadsTopY = beadImageSize * 2 + 4;
    View.OnTouchListener gameViewTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float ex = event.getX();
			float ey = event.getY();
			
			// Input during setup, a check chain or after game over is swallowed, so the grid is
			// not changed while a chain runs.
			if(playMode != playGAMECONTINUE) {
				return true;
			}
			
			// A touch above the board ends any drag in progress.
			if( (ey > beadsTopY)  ) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Rings cannot be picked up; with a null or ring touchedBead, later moves
						// can only end the drag.
						touchedBead = getTouched(ex,ey);
						if(touchedBead != null && !touchedBead.isNeonRing()) {
							showPlayMoveCount((int)ex,(int)(ey - beadImageSize));
							Log.e("down", String.valueOf(touchedBead.x)+","+String.valueOf(touchedBead.y));
						}
						break;
						
					case MotionEvent.ACTION_MOVE:
						if(touchedBead != null && !touchedBead.isNeonRing()) {
							// The dragged image follows the finger, centred on it, while its array
							// cell changes only through swapBead.
							touchedBead.matrixDrawAtDPI((int)(ex - beadImageSize / 2),(int)(ey - beadImageSize / 2));
							
							final Bead swapBead = getTouched(ex,ey);
							if(swapBead != null && !swapBead.isNeonRing() ) {
								// Staying inside the bead's own cell makes no swap.
								if(swapBead.x == touchedBead.x && swapBead.y == touchedBead.y)
								{
									break;
								}
								// The bead passed over slides by the difference of the two cells:
								// dragging from (2,5) onto (3,5) with 60 px cells moves the bead
								// at (3,5) by -60 px in x, into the dragged bead's old cell.
								TranslateAnimation animSwap = new TranslateAnimation( 
										0,(touchedBead.x - swapBead.x) * beadImageSize,
										0,(touchedBead.y - swapBead.y) * beadImageSize);
								animSwap.setRepeatMode(0);
								animSwap.setRepeatCount(0);
								animSwap.setDuration(100);
								animSwap.setFillEnabled(true);
								animSwap.setFillAfter(true);
								animSwap.setAnimationListener(
										new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {}
	
											@Override
											public void onAnimationRepeat(Animation animation) {}
	
											@Override
											public void onAnimationEnd(Animation arg0) {
												// The first five swaps play the clink; later ones
												// play the second beep.
												if(playMoveCount < 5)
												{
													soundPool.play(soundPoolGlassclink, 1.0f, 1.0f, 0, 0, 1.0f);
												}
												else {
													soundPool.play(soundPoolBeep1, 1.0f, 1.0f, 0, 0, 1.0f);
												}

												// swapBead has already given swapBead the dragged
												// bead's old coordinates, so this finds the passed
												// bead in its new cell.
												Bead b =  beads[swapBead.x][swapBead.y];
												// The slide's offset goes as the view itself moves there.
												b.beadImage.clearAnimation();
												b.refreshImage();
												playMoveCount++;
												// Reaching the limit ends the drag just as a release
												// would.
												if(playMoveCount == gameMaxMove) {
													finishMoveBead();
												}
											}
									});
								beads[swapBead.x][swapBead.y].beadImage.setAnimation(animSwap);
								
								// The array swap happens at once while the slide plays; the
								// dragged Bead object now carries the passed cell's coordinates.
								swapBead(swapBead.x ,swapBead.y ,touchedBead.x,touchedBead.y);
								
							}
							else {
								// Moving onto a ring or off the grid ends the drag.
								finishMoveBead();
							}	
						}
						else {
							// With no valid dragged bead, a move left of the last column calls
							// finishMoveBead, which does nothing while touchedBead is null.
							if(ex < beadImageSize * (totalX - 1) )
							{
								finishMoveBead();
							}
						}
						break;
						
					case MotionEvent.ACTION_UP:
						finishMoveBead();
						break;
				}
			}
			else {
				if(touchedBead != null && !touchedBead.isNeonRing())
				{
					finishMoveBead();
				}
			}
			return true;
		}
	};
	
	final int GAMEOVER_SCORE0 = 100;
	
    /**
     * Needs a view that has already been laid out, since every size comes from getWidth and
     * getHeight; it also adds the move-count label, sizes the moon and background images and loads
     * the sounds.
     */
    public GameBoard(String lang, View view, RelativeLayout layout, Context context, GooglePlayer player) {
		gameLang = lang;
		gameView = view;
		gameLayout = layout;
		gameContext = context;
		googlePlayer = player;
		
		tvPlayMoveCount = new TextView(gameView.getContext());
		tvPlayMoveCount.setVisibility(View.INVISIBLE);
		tvPlayMoveCount.setTextColor(gameView.getResources().getColor(R.color.yellow));
		tvPlayMoveCount.setTypeface(tvPlayMoveCount.getTypeface(), Typeface.BOLD);
		tvPlayMoveCount.setTextSize(20);
		gameLayout.addView(tvPlayMoveCount);
		
		ImageView ivgamebg = (ImageView)gameView.findViewById(R.id.imgBG);
		ImageView ivmoon = (ImageView)gameView.findViewById(R.id.imgMoon);
		AdView adView = (AdView)gameView.findViewById(R.id.adView);
		TextView tvlabel = (TextView)gameView.findViewById(R.id.lblStage);
		
		// Cells first fit the width, e.g. 480 / 8 = 60 px; if ten rows plus the moon, ad and label
		// heights reach the view height, the size shrinks so the rows fit under them.
		beadImageSize = gameView.getWidth()  / totalX;
		if(beadImageSize * totalY +
			ivmoon.getHeight() + adView.getHeight() + tvlabel.getHeight() >= gameView.getHeight() )
		{
			beadImageSize = (gameView.getHeight() - (ivmoon.getHeight() + adView.getHeight() + tvlabel.getHeight()) ) / totalY;
		}
		
		// The board sits flush with the bottom: an 800 px view with 60 px cells gives beadsTopY
		// 200.
		beadsTopY = gameView.getHeight() - beadImageSize * totalY;
				
		// The moon fills the gap between the ad's bottom and the board's top, centred across the
		// view.
		RelativeLayout.LayoutParams paramsMoon =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, beadsTopY - adView.getBottom() - 1);
		paramsMoon.setMargins((gameView.getWidth() - ivmoon.getWidth())/2, adView.getBottom() - 1,0,0);
		ivmoon.setLayoutParams(paramsMoon);
		ivmoon.setVisibility(View.VISIBLE);
		

		RelativeLayout.LayoutParams paramsBG = new RelativeLayout.LayoutParams(beadImageSize * totalX, beadImageSize * totalY);
		paramsBG.setMargins(0, beadsTopY, 0, 0);
		ivgamebg.setLayoutParams(paramsBG);
		ivgamebg.setVisibility(View.VISIBLE);
		
		Log.e("screen h:",String.valueOf(gameView.getHeight()));
		Log.e("screen w:",String.valueOf(gameView.getWidth()));
		
    	view.setOnTouchListener(gameViewTouch);
    	
    	initSound();
    }

    TextView tvPlayMoveCount;
    /**
     * Ends a drag: puts the dragged bead back at its grid cell, resets the turn flags and, if at
     * least one swap was made, starts the check chain; the move label is hidden either way.
     */
    void finishMoveBead()
    {
		if(touchedBead != null)
		{
			Log.e("up", String.valueOf(touchedBead.x)+","+String.valueOf(touchedBead.y));
			// The dragged image sits under the finger, so it is replaced before refreshBoard lays
			// every bead at its cell.
			dropTouchedBead();
			refreshBoard();
			playClearNeonRing = false;
			playTouchBeadNotCleared = false;
			playCheckBoardCount = 0;
			gameGotScore = 0;
			Log.e("playMoveCount gameMaxMove",String.valueOf(playMoveCount) +","+ String.valueOf(gameMaxMove));
			// A drag with no swaps changes nothing, so no turn is counted and input stays open.
			if(playMoveCount != 0) {
				checkBoard();
			}
			
			tvPlayMoveCount.setVisibility(View.INVISIBLE);
			playMoveCount = 0;
		}
    }
    
    /**
     * Maps a screen point to the bead under it, or null above the board or off the view; x 130, y
     * 330 with 60 px cells and top 200 gives column 2, row 2.
     */
    Bead getTouched(float rx, float ry) {
    	Bead bead = null;
    	
		if( (ry > beadsTopY) && (ry < gameView.getHeight()) && 
			(rx > 0) && (rx < gameView.getWidth())) {
			int i = (int) rx / beadImageSize;
			int j = (int)( (ry - beadsTopY) ) / beadImageSize;
	
			Log.e("gettouch:",String.valueOf(i)+","+String.valueOf(j));
			// The view can be wider than eight cells, so an index past the grid gives null.
			if(i <= totalX - 1 && j <= totalY - 1) {
				bead = beads[i][j];
			}
		}
		return bead;
    }
    
        
    /**
     * Exchanges the Bead objects at two cells and rewrites their x and y, so each object ends with
     * the coordinates of the cell it now occupies.
     */
    void swapBead(int fx,int fy,int tx,int ty)
    {
		Bead t = beads[fx][fy];
		beads[fx][fy] = beads[tx][ty];
		beads[fx][fy].x = t.x;
		beads[fx][fy].y = t.y;
		beads[tx][ty] = t;
		beads[tx][ty].x = tx;
		beads[tx][ty].y = ty;	
    }
    
    /**
     * Replaces the dragged bead with a new Bead of the same type at its current cell, removing the
     * old image that was placed under the finger; touchedBead still points at the removed object,
     * whose coordinates checkBoardStep2 reads later.
     */
    void dropTouchedBead()
    {
		beads[touchedBead.x][touchedBead.y].beadImage.clearAnimation();
		gameLayout.removeView(beads[touchedBead.x][touchedBead.y].beadImage);
    	beads[touchedBead.x][touchedBead.y] = new Bead(touchedBead.x,touchedBead.y);
		beads[touchedBead.x][touchedBead.y].type = touchedBead.type;
		beads[touchedBead.x][touchedBead.y].setImage();
		gameLayout.addView(beads[touchedBead.x][touchedBead.y].beadImage);
		beads[touchedBead.x][touchedBead.y].refreshImage();
    }
    
	/**
	 * Resets turn counters and score, stops the game-over sound and runs a countdown on the UI
	 * thread: Ready at 1.5 s, Go at 2.3 s, and at 3.1 s the beads are rebuilt and the opening drop
	 * starts.
	 */
	public void startGame()
	{	
		playMoveCount = 0;
		playDropCount = 0;
		playCheckBoardCount = 0;
		gameScore = 0;
		gamePrevScore = 0;
		refreshStage();
		refreshExpr();
		refreshScore();
		soundPool.stop(soundPoolGameoverStream);
		initAdMob();
		
		final ImageView ivgame1 = (ImageView)gameView.findViewById(R.id.imgGame1);
		final TextView txtgamestart = (TextView)gameView.findViewById(R.id.txtGameReady);
		
	
        Handler gameHandler = new Handler();
        Runnable makeTextShow = new Runnable() {
            public void run() {
            	ivgame1.setVisibility(View.INVISIBLE);
            	txtgamestart.setText(R.string.s_ready);
            	txtgamestart.setVisibility(View.VISIBLE);
				soundPool.play(soundPoolReady, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        };
		Runnable makeTextChange = new Runnable() {
            public void run() {
            	txtgamestart.setText(R.string.s_go);
            	txtgamestart.setTextColor(Color.YELLOW);
				soundPool.play(soundPoolGo, 1.0f, 1.0f, 0, 0, 1.0f);
            	}
        };
        
		Runnable makeTextGone = new Runnable() {
            public void run() {
            	txtgamestart.setVisibility(View.GONE);
            	
            	ImageView bg = (ImageView)gameView.findViewById(R.id.imgBG);
        		bg.setBackgroundResource(R.drawable.gamebg);
        		
            	refreshDropCount();
            	refreshExpr();
            	refreshStage();
            	refreshScore();
            	initDraw();
            	initStage();
            }
        };
        
        // Clearing the listener stops a tap on the game-over image from restarting the game again
        // during the countdown.
        ivgame1.setOnClickListener(null);
        gameHandler.postDelayed(makeTextShow, 1500);
        gameHandler.postDelayed(makeTextChange, 2300);
        gameHandler.postDelayed(makeTextGone, 3100);
	}
	
	/**
	 * Removes every existing bead view from the layout and builds a fresh empty Bead with a tagged
	 * ImageView for each cell; the views stay invisible until refreshImage.
	 */
	void initDraw()
	{	
		for(int i = 0; i < totalX; i++ )
		{
			for(int j = 0; j < totalY; j++ )
			{
					if(beads[i][j] != null) {
						gameLayout.removeView(beads[i][j].beadImage);
						beads[i][j] = null;
					}
					
					beads[i][j] = new Bead(i,j);
					beads[i][j].setImage();
					beads[i][j].beadImage.setTag("bead"+String.valueOf(i)+String.valueOf(j));
					gameLayout.addView(beads[i][j].beadImage);				
			}
		}
	}
	
	boolean areBeadsFilled()
	{
		boolean result = true;
		
		for(int i = 0; i < totalX ; i++)
		{
			for(int j = totalY - 1;j >= 0;j--)
			{
				if(beads[i][j].isEmpty()) {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Rerolls runs of three or more equal types, vertical then horizontal, repeating whole passes
	 * until one rerolls nothing, so the opening board has no ready-made match; rerolled beads that
	 * form new runs are caught by the next pass.
	 */
	void initCheckBoard() {
		boolean changed = true;
		while(changed)
		{
			changed = false;
			// check combo vertical
	    	for(int i = 0; i < totalX; i++)
	    	{
	    		for(int j = 0; j < totalX; j++)
	    		{
	    			if(beads[i][j].isNeonRing())
	    			{
	    				continue;
	    			}
	    			else
	    			{
	    				if(beads[i][j].type == beadEmptyType) {
	    					continue;
	    				}
	    			}
	    			
	    			// numCombo counts equal beads after j, so 2 means three in a row, and the run
	    			// is rerolled from j through j + numCombo.
	    			int numCombo = 0;
	    			for(int k = j + 1; k < totalY ; k++) {
	    				if(beads[i][j].type == beads[i][k].type )  {
		    				numCombo++;
		    			}
		    			else {
		    				break;
		    			}
	    			}
	    			if(numCombo >= 2)
	    			{
	    				for(int k = j; k < j + numCombo + 1;k++)
	    				{
	    					beads[i][k].rnd();
	    					changed = true;
	    				}
	    			}
	    		}
	    	}
			// check combo horizontal
			for(int i = 0; i < totalX - 2; i++)
			{
				for(int j = 0; j < totalY; j++)
				{
	    			if(beads[i][j].isNeonRing())
	    			{
	    				continue;
	    			}
	    			else
	    			{
	       				if(beads[i][j].type == beadEmptyType) {
	       					continue;
	       				}
	    			}
	    			
					// Starts stop two columns before the right edge because a run of three needs
					// two more cells.
					int numCombo = 0;
	    			for(int k = i + 1; k < totalX ; k++) {
	    				if(beads[i][j].type == beads[k][j].type ) {
	    	    			numCombo++;
	    	    		}
	    	    		else {
	    	    			break;
	    	    		}
	    			}
	    			if(numCombo >= 2) {
	    				for(int k = i; k < i + numCombo + 1; k++) {
	    					beads[k][j].rnd();
	    					changed = true;
	    				}
	    			}
				}
			}
		}		
	}

	void initStage()
	{
		areInitBeadsBoardEnd = false;
		showInitBeadsBoard();
	}
	
	/**
	 * Last step of the opening: lays the stage's rings over the landed beads, marks setup finished
	 * and opens play; changeGameModeToContinue also raises playDropCount.
	 */
	void showInitBeadsBoardEnd()
	{
		Log.e("end", "2");
		showInitNeonBoard();
		refreshStage();
		areInitBeadsBoardEnd = true;
		changeGameModeToContinue();
	}
	
	void initStage0() 
	{
		if(gameStyle == "s")
		{
			if(gameStage < 3) {
				totalBeadType = 6;
			}
			else if (gameStage < 5 ) {
				totalBeadType = 6;
			}
			else {
				totalBeadType = 8;
			}	
			
			for(int i = 0; i < totalX; i++ )
			{
				for(int j = 0; j < totalY; j++ )
				{
					beads[i][j].rnd2();
				}
			}
			
			showInitBeadsBoard();

			switch(gameStage) 
			{
				case 1: for(int i = 0; i < totalX; i++) 
						{
							for(int j = 4;j < 6; j++) {
								beads[i][j].setNeonRing();
							}
						} 
						break;
				case 2: for(int i = 0;i < totalX;i++)
						{
							beads[i][totalY - i - 2].setNeonRing();
							beads[i][i + 1].setNeonRing();
						}
						break;
				case 3: for(int i = 0; i < totalX;i++)
						{
							for(int j = totalY - 3;j < totalY;j++) {
								beads[i][j].setNeonRing();
							}
						}
						break;
				case 4: for(int i = 0; i < totalX;i++) 
						{
							for(int j = totalY - 2; j < totalY;j++) {
								beads[i][j].setNeonRing();
							}
						}
						for(int i = 0; i < totalX;i++) 
						{
								for(int j = 0; j < 2; j++) {
									beads[i][j].setNeonRing();
								}
						}
				 		break;
				case 5: for(int i = 0; i < totalX;i++) 
						{
								for(int j = totalY -1 ;j < totalY;j++) {
									beads[i][j].setNeonRing();
								}						
						}
						for(int i = 0; i < totalX;i++) 
						{
								for(int j = 0 ;j < totalY - 9;j++) {
									beads[i][j].setNeonRing();
								}	
						}
						for(int j = 1 ;j < totalY - 1;j++) {
								beads[0][j].setNeonRing();
						}
						for(int j = 1 ;j < totalY - 1;j++) {
								beads[7][j].setNeonRing();
						}
				 		break;
				case 6: beads[3][4].setNeonRing();
						beads[4][4].setNeonRing();
						beads[3][5].setNeonRing();
						beads[4][5].setNeonRing();
						
						for(int j = 2 ;j < totalY - 2;j++) {
								beads[1][j].setNeonRing();
						}
						for(int j = 2 ;j < totalY - 2;j++) {
								beads[6][j].setNeonRing();
						}
						for(int i = 2 ;i < totalX - 2;i++) {
								beads[i][2].setNeonRing();
						}
						for(int i = 2 ;i < totalX - 2;i++) {
								beads[i][7].setNeonRing();
						}
						break;
				case 7: beads[0][0].setNeonRing();
						beads[0][totalY - 1].setNeonRing();
						beads[totalX - 1][0].setNeonRing();
						beads[totalX - 1][totalY - 1].setNeonRing();
						for(int i = 2;i < totalX - 2; i++) 
						{
							for(int j = 2; j < totalY - 2; j++) {
								beads[i][j].setNeonRing();
							}
						}
						break;
				case 8: for(int i = 0; i < totalX - 5;i++) 
						{
							for(int j = 0; j < totalY - 6; j++) {
								beads[i][j].setNeonRing();
							}
							for(int j = 6; j < totalY; j++) {
								beads[i][j].setNeonRing();
							}
						}
						for(int i = 5; i < totalX;i++) 
						{
							for(int j = 0; j < totalY - 6; j++) {
								beads[i][j].setNeonRing();
							}
							for(int j = 6; j < totalY; j++) {
								beads[i][j].setNeonRing();
							}
						}
				 	break;
				case 9: for(int i = 0; i < totalX;i+=2) 
						{
							for(int j = 0; j < totalY; j+=2) {
								beads[i][j].setNeonRing();
							}
						}
						break;
				}

		}
		else if(gameStyle == "r") {
			switch(gameStage) {
				case 1: totalBeadType = 6;
						break;
				case 2: totalBeadType = 7;
							break;
				default:
						totalBeadType = 8;
						break;
			}
		
			for(int i = 0; i < totalX; i++ )
			{
				for(int j = 0; j < totalY; j++ )
				{
					beads[i][j].rnd();
				}
			}
			
			for(int i = 0; i < gameStage + 18 ;i++) { 
				Bead b = getRNDBeadXY();
				beads[b.x][b.y].setNeonRing();
				beads[b.x][b.y].refreshImage();
			}
		}
		
		refreshStage();
		initCheckBoard();
		showInitNeonBoard();
	}
	
	/**
	 * Shows the stage number with the round suffix in capitals, e.g. "3A".
	 */
	void refreshStage()
	{
		TextView t = (TextView)gameView.findViewById(R.id.txtStage);
    	t.setText(String.valueOf(gameStage) + gameRoundSuffix.toUpperCase());
	}
	
	void refreshScore()
	{
		TextView t = (TextView)gameView.findViewById(R.id.txtStageUpScore);
    	t.setText(String.valueOf(gameScore));
	}
	
	void refreshExpr()
	{
		TextView t = (TextView)gameView.findViewById(R.id.txtExper);
    	t.setText(String.valueOf(gameExper));
	}
	
	/**
	 * Picks the moon drawable by name from suffix and drop count, e.g. "moona2" in round "a" after
	 * two turns.
	 */
	void refreshDropCount()
	{
		ImageView dropMoon = (ImageView)gameLayout.findViewById(R.id.imgMoon);
		int bId = gameView.getContext().getResources().getIdentifier("moon"+gameRoundSuffix + playDropCount, "drawable", gameView.getContext().getPackageName());
		dropMoon.setImageResource(bId);
	}
	
	/**
	 * Starts a stage: chooses how many bead types to use, fills every cell, removes ready-made
	 * runs, pauses input and queues a top-down drop for each bead, column by column from the
	 * bottom row up.
	 */
	void showInitBeadsBoard() {    
		beadTransAnimArray.animArray.clear();
		beadTransAnimArray.speed = beadDropSpeed_init;
		// Style "s" fills with rnd2 so no bead matches its neighbours, using five colours through
		// stage 4 and seven after; other styles use rnd, and "r" uses five, six or seven colours
		// by stage.
		if(gameStyle == "s")
		{
			if(gameStage < 3) {
				totalBeadType = 6;
			}
			else if (gameStage < 5 ) {
				totalBeadType = 6;
			}
			else {
				totalBeadType = 8;
			}	
		
			for(int i = 0; i < totalX; i++ )
			{
				for(int j = 0; j < totalY; j++ )
				{
					beads[i][j].rnd2();
				}
			}
		}
		else {
			if(gameStyle == "r") {
				switch(gameStage) {
					case 1: totalBeadType = 6;
							break;
					case 2: totalBeadType = 7;
							break;
					default:
							totalBeadType = 8;
							break;
				}
			}
		
			for(int i = 0; i < totalX; i++ )
			{
				for(int j = 0; j < totalY; j++ )
				{
					beads[i][j].rnd();
				}
			}
		}

		initCheckBoard();
		refreshStage();
		refreshScore();
		refreshExpr();
		refreshDropCount();
		playMode = playGAMEPAUSE;
		
		// Rings are laid only after the drop, so every cell is queued here; the bottom row goes
		// first in each column, so the lowest bead lands first.
		for(int i = 0; i < totalX; i++) 
		{
			for(int j = totalY - 1;j >= 0; j--) 
			{
				if(!beads[i][j].isNeonRing())
				{
					BeadAnim a = new BeadAnim(i,j,beadDropSpeed_init);
					beadTransAnimArray.add(a);
				}
			}
		}
		
		beadTransAnimArray.start();
	}

	/**
	 * Lays the stage's rings and shows them with a zoom-in: style "s" uses a fixed pattern for
	 * stages 1 to 9, and style "r" turns gameStage + 18 random coloured cells into rings, e.g. 19
	 * on stage 1.
	 */
	void showInitNeonBoard()
	{		
		if(gameStyle == "s")
		{
			switch(gameStage) 
			{
				// Stage 1: rows 4 and 5 across the whole width, sixteen rings.
				case 1: for(int i = 0; i < totalX; i++) 
						{
							for(int j = 4;j < 6; j++) {
								beads[i][j].setNeonRing();
							}
						} 
						break;
				// Stage 2: two diagonals, (i, 8 - i) and (i, i + 1), e.g. (0,8) and (0,1) in the
				// first column.
				case 2: for(int i = 0;i < totalX;i++)
						{
							beads[i][totalY - i - 2].setNeonRing();
							beads[i][i + 1].setNeonRing();
						}
						break;
				// Stage 3: the bottom three rows.
				case 3: for(int i = 0; i < totalX;i++)
						{
							for(int j = totalY - 3;j < totalY;j++) {
								beads[i][j].setNeonRing();
							}
						}
						break;
				// Stage 4: the top two and bottom two rows.
				case 4: for(int i = 0; i < totalX;i++) 
						{
							for(int j = totalY - 2; j < totalY;j++) {
								beads[i][j].setNeonRing();
							}
						}
						for(int i = 0; i < totalX;i++) 
						{
								for(int j = 0; j < 2; j++) {
									beads[i][j].setNeonRing();
								}
						}
				 		break;
				// Stage 5: the top and bottom rows plus columns 0 and 7, a frame of rings.
				case 5: for(int i = 0; i < totalX;i++) 
						{
								for(int j = totalY -1 ;j < totalY;j++) {
									beads[i][j].setNeonRing();
								}						
						}
						for(int i = 0; i < totalX;i++) 
						{
								for(int j = 0 ;j < totalY - 9;j++) {
									beads[i][j].setNeonRing();
								}	
						}
						for(int j = 1 ;j < totalY - 1;j++) {
								beads[0][j].setNeonRing();
						}
						for(int j = 1 ;j < totalY - 1;j++) {
								beads[7][j].setNeonRing();
						}
				 		break;
				// Stage 6: a 2x2 centre block inside a rectangle along columns 1 and 6 and rows 2
				// and 7.
				case 6: beads[3][4].setNeonRing();
						beads[4][4].setNeonRing();
						beads[3][5].setNeonRing();
						beads[4][5].setNeonRing();
						
						for(int j = 2 ;j < totalY - 2;j++) {
								beads[1][j].setNeonRing();
						}
						for(int j = 2 ;j < totalY - 2;j++) {
								beads[6][j].setNeonRing();
						}
						for(int i = 2 ;i < totalX - 2;i++) {
								beads[i][2].setNeonRing();
						}
						for(int i = 2 ;i < totalX - 2;i++) {
								beads[i][7].setNeonRing();
						}
						break;
				// Stage 7: the four corners and a solid block over columns 2 to 5 and rows 2 to 7.
				case 7: beads[0][0].setNeonRing();
						beads[0][totalY - 1].setNeonRing();
						beads[totalX - 1][0].setNeonRing();
						beads[totalX - 1][totalY - 1].setNeonRing();
						for(int i = 2;i < totalX - 2; i++) 
						{
							for(int j = 2; j < totalY - 2; j++) {
								beads[i][j].setNeonRing();
							}
						}
						break;
				// Stage 8: columns 0 to 2 and 5 to 7 filled except rows 4 and 5, leaving a cross
				// clear.
				case 8: for(int i = 0; i < totalX - 5;i++) 
						{
							for(int j = 0; j < totalY - 6; j++) {
								beads[i][j].setNeonRing();
							}
							for(int j = 6; j < totalY; j++) {
								beads[i][j].setNeonRing();
							}
						}
						for(int i = 5; i < totalX;i++) 
						{
							for(int j = 0; j < totalY - 6; j++) {
								beads[i][j].setNeonRing();
							}
							for(int j = 6; j < totalY; j++) {
								beads[i][j].setNeonRing();
							}
						}
				 	break;
				// Stage 9: every other column and row from (0,0), twenty rings.
				case 9: for(int i = 0; i < totalX;i+=2) 
						{
							for(int j = 0; j < totalY; j+=2) {
								beads[i][j].setNeonRing();
							}
						}
						break;
				}

		}
		else if(gameStyle == "r") {
		
			// getRNDBeadXY returns only non-ring cells, so each pass adds a new ring.
			for(int i = 0; i < gameStage + 18 ;i++) { 
				Bead b = getRNDBeadXY();
				beads[b.x][b.y].setNeonRing();
				beads[b.x][b.y].refreshImage();
			}
		}
		
		refreshStage();
		refreshScore();
		refreshExpr();
		refreshDropCount();
		playMode = playGAMEPAUSE;
		
		for(int i = 0; i < totalX; i++) 
		{
			for(int j = totalY - 1;j >= 0; j--) 
			{
				// Only rings animate here; coloured beads were laid out by the drop chain.
				if(beads[i][j].isNeonRing())
				{
					beads[i][j].showImage();
				}
			}
		}
	}
	
	void showInitBoard() {    
		beadTransAnimArray.animArray.clear();
		beadTransAnimArray.speed = beadDropSpeed_init;

		refreshStage();
		refreshScore();
		refreshExpr();
		refreshDropCount();
		playMode = playGAMEPAUSE;
		
		for(int i = 0; i < totalX; i++) 
		{
			for(int j = totalY - 1;j >= 0; j--) 
			{
				if(beads[i][j].isNeonRing())
				{
					beads[i][j].showImage();
				}
				else
				{
					BeadAnim a = new BeadAnim(i,j,beadDropSpeed_init);
					beadTransAnimArray.add(a);
				}
			}
		}
		
		beadTransAnimArray.start();
	}
	
	
	/**
	 * Lays every bead at its grid cell and redraws its image, undoing any drag or animation
	 * offset.
	 */
	void refreshBoard()
	{
		Log.e("rboard", "");
		for(int i = 0;i < totalX;i++)
		{
			for(int j = 0;j < totalY;j++)
			{
				beads[i][j].refreshImage();
			}
		}
	}
	
	/**
	 * Flags every bead in a vertical run of three or more with matchCombo, shows its burst image
	 * and adds points; checkBoardStep2 empties them later. The scan restarts at every bead, so a
	 * run of four scores 3 from its top bead and 2 from the next, 5 in all.
	 */
	boolean checkBoardVertical() {
    	// check combo vertical
    	boolean result = false;
    	for(int i = 0; i < totalX; i++)
    	{
    		for(int j = 0; j < totalX; j++)
    		{
    			if(beads[i][j].isNeonRing())
    			{
    				continue;
    			}
    			else
    			{
    				if(beads[i][j].type == beadEmptyType) {
    					continue;
    				}
    			}
    			
    			int numCombo = 0;
    			for(int k = j + 1; k < totalY ; k++) {
    				if(beads[i][j].type == beads[i][k].type )  {
	    				numCombo++;
	    			}
	    			else {
	    				break;
	    			}
    			}
    			if(numCombo >= 2)
    			{
    				soundPool.play(soundPoolBoom, 1.0f, 1.0f, 0, 0, 1.0f);
    				for(int k = j; k < j + numCombo + 1;k++)
    				{
    					beads[i][k].matchCombo = true;
    					beads[i][k].boom();
    				}
    				// One point per bead after the first: a run of three gives 2.
    				int addScore = 1 * (numCombo);
    				showScore(beads[i][j].colToXDPI(),beads[i][j].rowToYDPI(),addScore);
    				gameScore += addScore;
    				gameGotScore += addScore;
					refreshScore();
					
    	    		result = true;
    			}
    		}
    	}
    	return result;
	}
	
	/**
	 * Same as the vertical scan along rows; runs can only start up to two columns from the right
	 * edge.
	 */
	boolean checkBoardHorizontal() {
    	// check combo horizontal
    	boolean result = false;
		for(int i = 0; i < totalX - 2; i++)
		{
			for(int j = 0; j < totalY; j++)
			{
    			if(beads[i][j].isNeonRing())
    			{
    				continue;
    			}
    			else
    			{
    				if(beads[i][j].type == beadEmptyType) {
    					continue;
    				}
    			}
    			
				int numCombo = 0;
    			for(int k = i + 1; k < totalX ; k++) {
    				if(beads[i][j].type == beads[k][j].type ) {
    	    			numCombo++;
    	    		}
    	    		else {
    	    			break;
    	    		}
    			}
    			if(numCombo >= 2) {
    				soundPool.play(soundPoolBoom, 1.0f, 1.0f, 0, 0, 1.0f);
    				for(int k = i; k < i + numCombo + 1; k++) {
    					beads[k][j].matchCombo = true;
    					beads[k][j].boom();
    				}
    				int addScore = 1 * (numCombo);
    				showScore(beads[i][j].colToXDPI(),beads[i][j].rowToYDPI(),addScore);
    				gameScore += addScore;
    				gameGotScore += addScore;
					refreshScore();
					
    	    		result = true;
    			}
			}
		}
		return result;
	}
	
	/**
	 * Floats a temporary label at a pixel position, "+n" in cyan for positive scores and the plain
	 * number in red otherwise, removed once its rise animation ends.
	 */
	void showScore(int x, int y, int score)
	{
		final TextView t = new TextView(gameView.getContext());
		t.setVisibility(View.INVISIBLE);
		if(score > 0) {
			t.setText("+"+String.valueOf(score));
			t.setTextColor(gameView.getResources().getColor(R.color.cyan));
		}	
		else {
			t.setText(String.valueOf(score));
			t.setTextColor(gameView.getResources().getColor(R.color.red));
		}

		t.setTypeface(t.getTypeface(), Typeface.BOLD);
		t.setTextSize(20);
		
		
		t.setShadowLayer(2, 1, 1, gameView.getResources().getColor(R.color.yellow));
		gameLayout.addView(t);
		
		LayoutParams params =
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(x, y, 0, 0);
		t.setLayoutParams(params);
		t.bringToFront();
		
		Animation animScoreMoveUp = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.score_move_up);
		animScoreMoveUp.setAnimationListener(
				new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						// Removed after the current draw, which is still walking the layout's children.
						gameLayout.post(new Runnable() {
							public void run() {
								gameLayout.removeView(t);
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {}

					@Override
					public void onAnimationStart(Animation arg0) {}
				});
		t.setAnimation(animScoreMoveUp);
	}
	
	/**
	 * Shows the swaps left, e.g. 8 - 3 = 5, placed at touchedBead's cell two thirds of a cell
	 * higher, 40 px with 60 px cells.
	 */
	void showPlayMoveCount(int x, int y) {
		tvPlayMoveCount.setText(String.valueOf(gameMaxMove - playMoveCount));
		LayoutParams params =
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(touchedBead.colToXDPI(), touchedBead.rowToYDPI() - beadImageSize / 3 * 2, 0, 0);
		tvPlayMoveCount.setLayoutParams(params);
		tvPlayMoveCount.bringToFront();
		tvPlayMoveCount.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Moves each coloured bead into an empty cell below it and starts its fall; because rows are
	 * scanned top down and the moved bead is checked again at its new row, one pass can carry it
	 * down several cells. Rings never move, so a bead resting on one stays. Returns whether
	 * anything moved.
	 */
	boolean downwardBeadArray()
	{
		boolean result = false;
		playMode = playGAMEPAUSE;
		
		for(int i = 0; i < totalX;i++)
		{
			for(int j = 0; j < totalY - 1; j++)
			{
				if(!beads[i][j].isNeonRing() && !beads[i][j].isEmpty())
				{
					if(beads[i][j+1].isEmpty())
					{
		    			beads[i][j].downShowImage();
		    			swapBead(i,j,i,j + 1);
		    			result = true;
					}
				}
			}
		}
		while(numBeadDrop > 0) {
			Log.e("numBeadDrop:",String.valueOf(numBeadDrop));
			clearMatchCombo();
		}
		
		return result;
	}
	
	/**
	 * Starts the check chain: marks all runs, then starts zoom-outs on neighbouring rings, whose
	 * last end calls checkBoardStep2. With no neighbouring ring, a second clearNeonRing after 300
	 * ms finds none and calls checkBoardStep2 itself.
	 */
	void checkBoard()
	{
		playMode = playGAMEPAUSE;
		checkBoardVertical();
		checkBoardHorizontal();
		
		if(!clearNeonRing(false))
		{
			Handler delayHandler = new Handler();
			Runnable checkBoard2 = new Runnable() {
		        public void run() {
		        	clearNeonRing(true);
		        }
		    };
		    delayHandler.postDelayed(checkBoard2, 300);
		}
	}
	
    /**
     * Waits 400 ms for the falls, then clears the match flags and refills the board.
     */
    void beadDropEnd()
    {

		Handler delayHandler = new Handler();
		Runnable fillRun = new Runnable() {
	        public void run() {
				clearMatchCombo();
				fillEmptyBeads();
	        }
	    };
	    delayHandler.postDelayed(fillRun, 400);	
    }

	/**
	 * Empties every matched cell, noting whether the dragged bead's cell was among them, then lets
	 * beads fall until nothing moves and schedules the refill.
	 */
	void checkBoardStep2()
	{
		for(int i = 0; i < totalX;i++) {
			for(int j = 0; j < totalY; j++) {
				if(beads[i][j].matchCombo) {
					if(i == touchedBead.x && j == touchedBead.y)
					{
						playTouchBeadNotCleared = true;
					}
					beads[i][j].setEmpty();
				}
			}
		}		
		numBeadDrop = 0;
		while(downwardBeadArray()){};
		beadDropEnd();
	}
	
	void clearMatchCombo()
	{
		for(int i = 0; i < totalX;i++)
		{
			for(int j = 0; j < totalY; j++)
			{
				if(beads[i][j].matchCombo) 	
				{
					beads[i][j].matchCombo = false;
				}
			}
		}
	}
	
	/**
	 * Grades a turn's points: below 0 shows the fallback image, above 50, 30 or 20 one of three
	 * praise images; 25 gives the lowest praise, while 20 shows nothing and play reopens at once.
	 * A shown image stays 1 s after its zoom, then play reopens.
	 */
	void showScoreAnim(int s)
	{
		boolean b = false;
		final ImageView ivgame1 = (ImageView)gameView.findViewById(R.id.imgGame1);
		ivgame1.setVisibility(View.INVISIBLE);
		ivgame1.clearAnimation();
		
		if(s < 0) {
			soundPool.play(soundPoolFallback, 1.0f, 1.0f, 0, 0, 1.0f);
			ivgame1.setImageResource(R.drawable.fallbacken);
			b = true;
		}else if(s > 50) {
			soundPool.play(soundPoolIncredible, 1.0f, 1.0f, 0, 0, 1.0f);
			ivgame1.setImageResource(R.drawable.incredibleen);
			b = true;
		}
		else if(s > 30) {
			soundPool.play(soundPoolAmazing, 1.0f, 1.0f, 0, 0, 1.0f);
			ivgame1.setImageResource(R.drawable.amazingen);
			b = true;
		}
		else if(s > 20) {
			soundPool.play(soundPoolWonderful, 1.0f, 1.0f, 0, 0, 1.0f);
			ivgame1.setImageResource(R.drawable.wonderfulen);
			b = true;
		}
		
		ivgame1.bringToFront();
		if(b) 
		{
			Animation sAm =AnimationUtils.loadAnimation(gameView.getContext(), R.anim.score_anim_move);
		    Animation animZoomIn = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.zoom_in);
		    animZoomIn.setDuration(800);
		    animZoomIn.setFillAfter(false);
		    AnimationSet am = new AnimationSet(false);
		    am.addAnimation(animZoomIn);
		    am.addAnimation(sAm);
		    am.setAnimationListener(
					new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {}

						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationEnd(Animation arg0) {
					        Handler gameHandler = new Handler();
					        Runnable hideImgGame1 = new Runnable() {
					            public void run() {
					            	ivgame1.setVisibility(View.GONE);
					            	changeGameModeToContinue();
					            }
					        };
					        ivgame1.setVisibility(View.VISIBLE);
					        gameHandler.postDelayed(hideImgGame1, 1000);
						}
					});
			    am.startNow();
		    	ivgame1.setAnimation(am);
		}
		else
		{
			changeGameModeToContinue();
		}
	}
	
	/**
	 * Draws random cells until one is empty or holds a colour; x runs from 1 to totalX - 1 and y
	 * from 1 to totalY - 1, so column 0 and row 0 are never picked. Only the returned Bead's x and
	 * y are used.
	 */
	Bead getRNDBeadXY()
	{
		Bead b = new Bead(0,0);
		int x,y;
		do{
			x = (int) (Math.random() * (totalX - 1)) + 1;
			y = (int) (Math.random() * (totalY - 1)) + 1;
		}while(!beads[x][y].isBead());
	
		b.x = x;b.y = y;
		return b;
	}

    /**
     * Refills every empty cell at random. If any were filled, the board is re-checked after 600 ms
     * so new runs cascade; if none, the turn has settled: with no ring cleared it counts a miss,
     * shows a banner and after 1.3 s turns a random cell into a ring for -5 points, floored at 0,
     * before finishTurn.
     */
    boolean fillEmptyBeads()
	{  
		boolean hasEmpty = false;
		playMode = playGAMEPAUSE;
		// Raised on entry and lowered after the delayed re-check or on the settled path; the
		// settled branch acts only once it is back at zero.
		playCheckBoardCount++;
		
		beadTransAnimArray.animArray.clear();
		for(int i = 0; i < totalX; i++) {
			for(int j = totalY - 1; j >= 0; j--)
			{
				if(beads[i][j].isEmpty())
				{	
					hasEmpty = true;
					beads[i][j].rnd();
					beads[i][j].refreshImage();
				}
			}
		}
			
		if( hasEmpty )
		{
			Handler delayHandler = new Handler();
			Runnable reCheckBoard = new Runnable() {
		        public void run() {
					refreshBoard();
					checkBoard();
					playCheckBoardCount--;
		        }
		    };
		    delayHandler.postDelayed(reCheckBoard, 600);
		}
		else {
			playCheckBoardCount--;
			if(playCheckBoardCount == 0) {
				Log.e("info:","check end");
				refreshBoard();
				if( !playClearNeonRing )
				{
					Log.e("info:","no combo");
					gameNumMiss++;
					
					final ImageView ivgame1 = new ImageView(gameView.getContext());
					ivgame1.clearAnimation();
					
					int bId = gameView.getContext().getResources().getIdentifier(
							"notcleared"+gameLang, "drawable", gameView.getContext().getPackageName());
					ivgame1.setImageResource(bId);
					ivgame1.bringToFront();
					ivgame1.setVisibility(View.INVISIBLE);
					LayoutParams params =
							new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					ivgame1.setLayoutParams(params);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					gameLayout.addView(ivgame1, params);
			
					soundPool.play(soundPoolGroan, 1.0f, 1.0f, 0, 0, 1.0f);
					ivgame1.setVisibility(View.VISIBLE);
					
					// Only the tenth miss since the last stage-up unlocks the achievement.
					if(gameNumMiss == 10 ) {
			    		Games.Achievements.unlock(googlePlayer.mGoogleApiClient,
			    				gameActivity.getString(R.string.achievement_missed_master));	
					}
					
					Handler gameHandler = new Handler();
					Runnable changeToNeon = new Runnable() {
				        public void run() {  
				        	Bead b = getRNDBeadXY();
							soundPool.play(soundPoolSpread, 1.0f, 1.0f, 0, 0, 1.0f);
				        	ivgame1.setVisibility(View.INVISIBLE);
				        	gameLayout.removeView(ivgame1);
				        	beads[b.x][b.y].setNeonRing();
							beads[b.x][b.y].refreshImage();
							gameScore -= neonRingScore;
							showScore(beads[b.x][b.y].colToXDPI(),beads[b.x][b.y].rowToYDPI(),-neonRingScore);
				    		if(gameScore < 0) {
				    			gameScore = 0;
				    		}
				    		refreshScore();
				    		finishTurn();
				        }	
				    };
				    gameHandler.postDelayed(changeToNeon, 1300);
				}
				else {
					finishTurn();
				}
			}
		}		
			
		return hasEmpty;
	}
	
    /**
     * Decides what follows a settled turn: with no rings left, a stage-up after 1.8 s when the
     * score is doubled or 0.5 s otherwise; at the drop limit, a game-over check and then a spread;
     * otherwise game over at zero score, praise when a ring was cleared, or simply reopened play.
     */
    void finishTurn()
	{  
    	refreshDropCount();
    	
        if(checkAllNeonClear()) {
        	Log.e("info:","up stage");
    		
			Handler delayHandler = new Handler();
			Runnable upStageRun = new Runnable() {
		        public void run() {
		        	upStage();
		        }
		    };
			
	    	if( ( !playTouchBeadNotCleared )  && playClearNeonRing ) {
	    		doubleScore();
		    	delayHandler.postDelayed(upStageRun, 1800);
	    	}
	    	else {
	    		delayHandler.postDelayed(upStageRun, 500);
	    	}
        }
        else {
        	if(playDropCount == gameMaxDrop) {
        		if(!checkGameOver()) {
    	    	
        	    	if( ( !playTouchBeadNotCleared )  && playClearNeonRing  ) {
        	    		doubleScore();
        	    		// Setting the flag stops changeGameModeToContinue, reached after the
        	    		// spread, from doubling the same points again.
        	    		playTouchBeadNotCleared = true;
        	    	}  
        	    	spreadNeonRing();
        	    	Log.e("info:","spread");
        		}
        	}
        	else {
	    		if(gameScore <= 0) {
	    			gameOver(playGAMEOVER);
	    		}
	    		else {
		    		if(playClearNeonRing) {
		    			showScoreAnim(gameGotScore);
		    		}
					else {
						changeGameModeToContinue();
					}
		    		Log.e("PScore,Sorce:",String.valueOf(gamePrevScore)+","+String.valueOf(gameScore));
	    		}
        	}
        	gamePrevScore = gameScore;
        }
	}

    
    /**
     * Shows the stage-clear panel over a darkened board: experience, stage score and their sum
     * appear at 0.2, 0.7 and 1.2 s, and the sum becomes gameExper. Continue empties the board,
     * resets the stage counters, advances the stage and calls startGame.
     */
    void upStage() {
		playMode = playGAMEPAUSE;
    	playDropCount = 0;
    	refreshDropCount();
    	TextView tvexp,tvscore,tvnewexp,tvstage;
    	TextView txcontinue;
    	ImageView imgstageup, imgstageupbestrecord;
    	
    	for(int i = 0; i < totalX;i++) {
    		for(int j = 0; j < totalY; j++) {
    			beads[i][j].beadImage.setColorFilter(gameView.getResources().getColor(R.color.black));
              }
    	}
    		
    	final int layoutWidth = gameView.getWidth() - 100;
		final int layoutHeight =  LayoutParams.WRAP_CONTENT;
		LayoutInflater inflater = (LayoutInflater) gameContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View viewStageUp = inflater.inflate(R.layout.activity_stageup, null);

		imgstageup = (ImageView)viewStageUp.findViewById(R.id.imgStageUp);
		imgstageup.setVisibility(View.INVISIBLE);
		imgstageup.clearAnimation();
		
		int bId = gameView.getContext().getResources().getIdentifier("stageup"+gameLang, "drawable", gameView.getContext().getPackageName());
		imgstageup.setImageResource(bId);
		imgstageup.bringToFront();
		imgstageup.setVisibility(View.VISIBLE);
		
		tvexp = (TextView)viewStageUp.findViewById(R.id.txtStageUpExp);
		tvexp.setVisibility(View.INVISIBLE);
		tvexp.setText(String.valueOf(gameExper));
		
		tvscore = (TextView)viewStageUp.findViewById(R.id.txtStageUpScore);
		tvscore.setVisibility(View.INVISIBLE);
		tvscore.setText(String.valueOf(gameScore));
		
		tvstage = (TextView)viewStageUp.findViewById(R.id.txtStageUpStage);
		tvstage.setText(String.valueOf(gameStage));
		
		// E.g. experience 120 plus a stage score of 45 gives 165.
		final int resultExp = gameExper + gameScore;
		tvnewexp = (TextView)viewStageUp.findViewById(R.id.txtStageUpNewExp);
		tvnewexp.setVisibility(View.INVISIBLE);
		tvnewexp.setText(String.valueOf(resultExp));
		
		float viewStageUpTopOffset = 1.5f;

	    View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gameActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googlePlayer.mGoogleApiClient, gameActivity.getString(R.string.leaderboard_stage_style_score)), 100);
			}
		};
	    View.OnClickListener l2 = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gameActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googlePlayer.mGoogleApiClient, gameActivity.getString(R.string.leaderboard_random_style_score)), 100);
			}
		};
	    View.OnClickListener l3 = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gameActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(googlePlayer.mGoogleApiClient), 200);
			}
		};
		    
	    viewStageUp.findViewById(R.id.imageStageLeaderboards).setOnClickListener(l);
		viewStageUp.findViewById(R.id.imageStageLeaderboards).setVisibility(gameStyle == "s" ? View.VISIBLE :View.GONE);
		
		viewStageUp.findViewById(R.id.imageRandomLeaderboards).setOnClickListener(l2);
		viewStageUp.findViewById(R.id.imageRandomLeaderboards).setVisibility(gameStyle == "r" ? View.VISIBLE :View.GONE);
		
		viewStageUp.findViewById(R.id.imageAchievements).setOnClickListener(l3);
		viewStageUp.findViewById(R.id.imageAchievements).setVisibility(View.VISIBLE);
		
		imgstageupbestrecord = (ImageView)viewStageUp.findViewById(R.id.imgStageUpBestRecord);
		
		gameExper = resultExp;
		// A new best shows the record image, raises the panel by one more cell and saves the
		// score.
		if( gameExper > gameHiExper) {
			bId = gameView.getContext().getResources().getIdentifier("bestrecord"+gameLang, "drawable", gameView.getContext().getPackageName());
			imgstageupbestrecord.setImageResource(bId);
			viewStageUpTopOffset = 2.5f;
			gameHiExper = gameExper;
			saveHiExper();
		}
		else {
			imgstageupbestrecord.setVisibility(View.GONE);
		}
		
		// Only one of the two achievements is unlocked per stage-up, the 5000 one taking
		// precedence.
		if ( gameHiExper >= 5000 ) {
			Games.Achievements.unlock(googlePlayer.mGoogleApiClient, gameActivity.getString(R.string.achievement_got_5000_score));
		}
		else if( gameHiExper >= 1000 ) {
			Games.Achievements.unlock(googlePlayer.mGoogleApiClient, gameActivity.getString(R.string.achievement_got_1000_score));	
		}
		
		txcontinue = (TextView)viewStageUp.findViewById(R.id.txtStageUpContinue);
	    txcontinue.setVisibility(View.INVISIBLE);
	    txcontinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		        
				soundPool.play(soundPoolBeep, 1.0f, 1.0f, 0, 0, 1.0f);
				imgstageup.setVisibility(View.GONE);
				gameLayout.removeView(viewStageUp);
				for(int i = 0; i < totalX;i++) {
					for(int j = 0; j < totalY; j++) {
		    			beads[i][j].setEmpty();
		    			beads[i][j].beadImage.setImageResource(0);
		            }
		    	}
				
		    	gameNumMiss = 0;
		    	gameScore = 0;
		    	gamePrevScore = 0;
		    	gameGotScore = 0;
		    	playTouchBeadNotCleared = true;
		    	gameStage++;
		    	
		    	if(gameStyle == "s")
		    	{
		    	   // After stage 9 the game wraps to stage 1 with suffix "a" and one fewer turn
		    	   // between spreads.
		    	   if(gameStage > 9) {
		    	    	gameRoundSuffix = "a";
		    	    	gameStage = 1;
		    	    	gameMaxDrop = 4;
		    			Games.Achievements.unlock(googlePlayer.mGoogleApiClient,
		    		    		gameActivity.getString(R.string.achievement_red_moon));	
			    	} 	
		    	}
		    	else if ( gameStyle == "r") {
		    		if(gameStage > 9) {
		    	    	gameRoundSuffix = "a";
		    	    	gameStage = 1;
		    	    	gameMaxDrop = 4;
		    			Games.Achievements.unlock(googlePlayer.mGoogleApiClient,
		    		    		gameActivity.getString(R.string.achievement_red_moon));	
			    	} 
		    	}
		    	refreshDropCount();
		    	refreshExpr();
		    	refreshStage();
		    	refreshScore();
             	startGame();
			}
		});
		
		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		
		
		Log.e("hw:",String.valueOf(imgstageup.getHeight())+","+String.valueOf(imgstageup.getWidth()));
		
		// The panel is centred across and its top set above mid-height: an 800 px view with 60 px
		// cells puts it at 400 - 90 = 310, or 250 with the record image.
		params.setMargins((gameView.getWidth() - layoutWidth)/2, (gameView.getHeight() / 2) - (int)(beadImageSize * (viewStageUpTopOffset)), 0, 0);
		viewStageUp.getBackground().setAlpha(180);
		gameLayout.addView(viewStageUp, params);
	    soundPool.play(soundPoolYeehaw, 1.0f, 1.0f, 0, 0, 1.0f);

		Handler delayHandler = new Handler();
		Runnable showExp= new Runnable() {
	        public void run() {
	        	tvexp.setVisibility(View.VISIBLE);
	        }
	    };
		
	    Runnable showScore = new Runnable() {
	        public void run() {
	        	tvscore.setVisibility(View.VISIBLE);
	        }
	    };

	    Runnable showNewExp = new Runnable() {
	        public void run() {
	        	tvnewexp.setVisibility(View.VISIBLE);
	        	txcontinue.setVisibility(View.VISIBLE);
	        }
	    };
	    
	    delayHandler.postDelayed(showExp, 200);
	    delayHandler.postDelayed(showScore, 700);
	    delayHandler.postDelayed(showNewExp, 1200);	    
    }
    
    /**
     * For each matched bead, checks its four orthogonal neighbours: each neighbouring ring adds 5
     * to the score and the turn total and, on the first pass, starts its zoom-out. A ring beside
     * two matched beads is counted twice, as it stays a ring until its animation ends. With true
     * it clears nothing and, finding no ring, calls checkBoardStep2.
     */
    boolean clearNeonRing(boolean willDoCheckBoard2)
    {
    	numNeonRingClear = 0;
    	boolean hasNeonRing = false;
    	for(int i = 0;i < totalX;i++)
    	{
    		for(int j = 0; j < totalY; j++)
    		{
    			if(beads[i][j].matchCombo) 
    			{
    	    		if(j > 0)
    	    		{
    	    			if(!willDoCheckBoard2) {
    	    				beads[i][j -1].clearNeonRing();
    	    			}
    	    			
    	    			if( beads[i][j - 1].isNeonRing() )
    	    			{
    	    				gameScore += neonRingScore;
    	    				gameGotScore += neonRingScore;
    						showScore(beads[i][j - 1].colToXDPI(),beads[i][j - 1].rowToYDPI(), neonRingScore);
    						refreshScore();
    	    				hasNeonRing = true;
    	    		    	playClearNeonRing = hasNeonRing;
    	    			}
    	    		}
    	    		if(j < totalY - 1) {
    	    			if(!willDoCheckBoard2) {
    	    				beads[i][j+1].clearNeonRing();
    	    			}
    	    	
    	    			if( beads[i][j + 1].isNeonRing() )
    	    			{
    	    				gameScore += neonRingScore;
    	    				gameGotScore += neonRingScore;
    						showScore(beads[i][j + 1].colToXDPI(),beads[i][j + 1].rowToYDPI(), neonRingScore);
    						refreshScore();
    	    				hasNeonRing = true;
    	    		    	playClearNeonRing = hasNeonRing;
    	    			}
    	    		}
    	    		
    	    		if(i > 0) {
    	    			if(!willDoCheckBoard2) {
    	    				beads[i - 1][j].clearNeonRing();
    	    			}
    	    			if( beads[i - 1][j].isNeonRing() )
    	    			{
    	    				gameScore += neonRingScore;
    	    				gameGotScore += neonRingScore;
    						showScore(beads[i - 1][j].colToXDPI(),beads[i - 1][j].rowToYDPI(), neonRingScore);
    						refreshScore();
    	    				hasNeonRing = true;
    	    		    	playClearNeonRing = hasNeonRing;
    	    			}
    	    		}
    	    		if(i < totalX - 1) {
    	    			if(!willDoCheckBoard2) {
    	    				beads[i + 1][j].clearNeonRing();
    	    			}
    	    			if( beads[i + 1][j].isNeonRing() )
    	    			{
    	    				gameScore += neonRingScore;
    	    				gameGotScore += neonRingScore;
    						showScore(beads[i + 1][j].colToXDPI(),beads[i + 1][j].rowToYDPI(), neonRingScore);
    						refreshScore();
    	    				hasNeonRing = true;
    	    		    	playClearNeonRing = hasNeonRing;
    	    			}
    	    		}
    			}
    		}
    	}
    	
    	if( !hasNeonRing ) {
    		if(willDoCheckBoard2) 
    		{
    			checkBoardStep2();
    		}
    	}
    	return hasNeonRing;
    }
    
    /**
     * Pauses input and starts the pulse on every ring; the last pulse to finish does the
     * spreading.
     */
    void spreadNeonRing() 
    {
    	boolean hasSpread = false;
    	playMode = playGAMEPAUSE;
    	numNeonRingSpread = 0;
    	for(int i = 0; i < totalX; i++)
    	{
    		for(int j = 0; j < totalY; j++) 
    		{
    			if(beads[i][j].isNeonRing()){
    				hasSpread = true;
    				beads[i][j].spreadNeonRing();
    			}
    		}
    	}
    	
		if(hasSpread) {
			soundPool.play(soundPoolHeartbeat, 1.0f, 1.0f, 0, 0, 1.0f);
			Log.e("info:","heatbeat sound");
		}
		gamePrevScore = gameScore;
    }
    
	/**
	 * Ends the game: saves a new best, shows a game-over image and sound, and waits for a tap that
	 * resets stage, suffix, score, experience and limits before startGame. A column index 0 to 7
	 * names a full ring column, which stays lit while the rest darken; playGAMEOVER marks a zero
	 * score.
	 */
	void gameOver(final int column) {
		playMode = playGAMEOVER;
        if(gameExper > gameHiExper) {
			gameHiExper = gameExper;
			saveHiExper();
		}
        
        Animation animFadeIn = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.fade_in);
        
    	final ImageView ivgame1 = (ImageView)gameView.findViewById(R.id.imgGame1);
    	ivgame1.setVisibility(View.INVISIBLE);
    	ivgame1.clearAnimation();
    	
    	if(column >= 0 && column <= totalX - 1)
    	{
			int bId = gameView.getContext().getResources().getIdentifier("gameovern"+gameLang, "drawable", gameView.getContext().getPackageName());
	    	ivgame1.setImageResource(bId);
	    	
	    	for(int i = 0; i < totalX;i++) {
				for(int j = 0; j < totalY; j++) {
					if(i != column) {
	        			beads[i][j].beadImage.setColorFilter(gameView.getResources().getColor(R.color.black));
					}
	            }
	    	}
    	}
    	else if(column == playGAMEOVER)
    	{
			int bId = gameView.getContext().getResources().getIdentifier("gameovers"+gameLang, "drawable", gameView.getContext().getPackageName());
	    	ivgame1.setImageResource(bId);
		    Games.Achievements.unlock(googlePlayer.mGoogleApiClient,
		    		gameActivity.getString(R.string.achievement_zero_score));	
    	}
    	
    	ivgame1.bringToFront();
    	// The stream id is kept so startGame can stop this sound.
    	soundPoolGameoverStream = soundPool.play(soundPoolGameover, 1.0f, 1.0f, 0, 0, 1.0f);
        ivgame1.setAnimation(animFadeIn);

    	ivgame1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ivgame1.clearAnimation();
				ivgame1.setVisibility(View.GONE);
	    		for(int i = 0; i < totalX;i++) {
					for(int j = 0; j < totalY; j++) {
		        			beads[i][j].setEmpty();
		            }
		    	}
		    	gameStage = 1;
		    	gameRoundSuffix = "";
		    	gameScore = 10;
		    	gameExper = 0;
		    	gameMaxDrop = 5;
		    	gameMaxMove = 8;

		    	refreshStage();
		    	refreshScore();
		    	refreshExpr();
		    	refreshDropCount();
		    	startGame();
				}
	    });
    	ivgame1.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the first column whose every cell is a ring, or -1. The loop's i++ runs once more
     * after the full column is found, hence i - 1: a full column 2 leaves i at 3.
     */
    int checkNeonLightColumn()
    {
    	int result = -1;
    	boolean allNeon = false;
    	int i;
        for( i = 0; i < totalX && !allNeon; i++)
        {
        	result = -1;
        	allNeon = true;
        	for(int j = 0; j < totalY && allNeon; j++)
        	{
        		allNeon = allNeon && beads[i][j].isNeonRing();
        	}
        }
        if(allNeon) {
        	result = i - 1;
        }
		return result;
    }
    
    /**
     * A zero score is checked before full columns, so it takes the score-based game-over image.
     */
    boolean checkGameOver()
    {
    	boolean result = false;
    	if(gameScore <= 0) {
			gameOver(playGAMEOVER);
			result = true;
		}
		else { 
			int j = checkNeonLightColumn() ;
			if(j != -1) {
		    	gameOver(j);
		    	result = true;
			}
		}
    	return result;
    }
    
    /**
     * True when no cell holds a ring; the scan stops at the first ring it finds.
     */
    boolean checkAllNeonClear()
    {
    	boolean result = false;
    	for(int i = 0; i < totalX && !result; i++)
        {
        	for(int j = 0; j < totalY && !result; j++)
        	{
        		result = result || beads[i][j].isNeonRing();
        	}
        }
		return !result;
    }
    
    /**
     * Counts a finished turn, drops the dragged-bead reference and re-lays the board, then reopens
     * input after 500 ms, or after 1.8 s when the turn earns the doubled score shown by
     * doubleScore.
     */
    void changeGameModeToContinue()
    {
		Handler delayHandler = new Handler();
		Runnable continueMode = new Runnable() {
	        public void run() {
				playMode = playGAMECONTINUE;
				soundPool.play(soundPoolBegintap, 1.0f, 1.0f, 0, 0, 1.0f);
	        }
	    };
    	playDropCount++;
		touchedBead = null;
		refreshBoard();
    	if( ( !playTouchBeadNotCleared )  && playClearNeonRing ) {
    		doubleScore();
        	delayHandler.postDelayed(continueMode, 1800);
    	}
    	else {
    		delayHandler.postDelayed(continueMode, 500);
    	}
    }
	
    /**
     * Adds the turn's points a second time: a score of 40 that already holds a turn's 12 becomes
     * 52. A banner shows the bonus and is removed 1.3 s after its zoom ends.
     */
    void doubleScore()
    {
    	Log.e("info","doubleScore");
        Animation animZoomIn = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.zoom_in);

		final ImageView ivgame1 = new ImageView(gameView.getContext());
		ivgame1.clearAnimation();
		
		int bId = gameView.getContext().getResources().getIdentifier("doublescore"+gameLang, "drawable", gameView.getContext().getPackageName());
		ivgame1.setImageResource(bId);
		ivgame1.bringToFront();
		ivgame1.setVisibility(View.INVISIBLE);
		LayoutParams params =
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ivgame1.setLayoutParams(params);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		gameLayout.addView(ivgame1, params);

		gameGotScore = Math.abs(gameGotScore);
		gameScore += gameGotScore;
		gamePrevScore = gameScore;
		refreshScore();
		
		animZoomIn.setAnimationListener(
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						soundPool.play(soundPoolCoins, 1.0f, 1.0f, 0, 0, 1.0f);
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {}

					@Override
					public void onAnimationEnd(Animation arg0) {
				        Handler gameHandler = new Handler();
				        Runnable clearImg = new Runnable() {
				            public void run() {
				            	ivgame1.setVisibility(View.GONE);
				            	gameLayout.removeView(ivgame1);
				            	ivgame1.setImageResource(0);
				            }
				        };
					    gameHandler.postDelayed(clearImg, 1300);
					}
				});   
				
		showScore(gameView.getWidth() / 2, gameView.getHeight() / 2 + beadImageSize,gameGotScore);
    	ivgame1.setAnimation(animZoomIn);
    }
    
    /**
     * Loads each effect once; the returned sample ids are what the play calls throughout use.
     */
    void initSound()
    {
		soundPoolBeep = soundPool.load(gameContext, R.raw.beep2, 1);
		soundPoolGroan = soundPool.load(gameContext, R.raw.crowdgroan, 1);
		soundPoolBoom = soundPool.load(gameContext, R.raw.boom1, 1);
		soundPoolGlassclink = soundPool.load(gameContext, R.raw.glassclink4, 1);
		soundPoolBeep1 = soundPool.load(gameContext, R.raw.beep1, 1);
		soundPoolSpread = soundPool.load(gameContext, R.raw.spread, 1);
		soundPoolGameover = soundPool.load(gameContext, R.raw.gameover, 1);
		soundPoolBegintap = soundPool.load(gameContext, R.raw.begintap, 1);
	    soundPoolHeartbeat = soundPool.load(gameContext, R.raw.heartbeat1, 1);
	    soundPoolYeehaw = soundPool.load(gameContext, R.raw.yeehaw,1);
	    soundPoolWaterdroplet = soundPool.load(gameContext, R.raw.waterdroplet1,1);
		soundPoolReady = soundPool.load(gameContext, R.raw.ready, 1);
		soundPoolGo = soundPool.load(gameContext, R.raw.go, 1);
		soundPoolFallback = soundPool.load(gameContext, R.raw.fallback, 1);
		soundPoolIncredible = soundPool.load(gameContext, R.raw.incredible, 1);
		soundPoolAmazing = soundPool.load(gameContext, R.raw.amazing, 1);
		soundPoolWonderful = soundPool.load(gameContext, R.raw.wonderful, 1);
		soundPoolCoins = soundPool.load(gameContext, R.raw.coins, 1);
    }
    
    /**
     * When the games client is connected, submits gameHiExper to the leaderboard for
     * googlePlayer's style; otherwise writes it as text to the private file gameSaveScoreFileName,
     * replacing its content, and shows a toast if writing fails.
     */
    void saveHiExper() {
		if(googlePlayer.mGoogleApiClient.isConnected())
		{
			if(googlePlayer.pGameStyle == "s")
			{
				Games.Leaderboards.submitScore(googlePlayer.mGoogleApiClient,
						gameContext.getString(R.string.leaderboard_stage_style_score), gameHiExper);
			}
			else if ( googlePlayer.pGameStyle == "r") {
				Games.Leaderboards.submitScore(googlePlayer.mGoogleApiClient,
						gameContext.getString(R.string.leaderboard_random_style_score), gameHiExper);
			}
		}
		else
		{
			OutputStreamWriter osw;
			try {
				FileOutputStream out = gameActivity.openFileOutput(gameSaveScoreFileName, Context.MODE_PRIVATE);
				osw = new OutputStreamWriter(out);
				BufferedWriter bw = new BufferedWriter(osw);
	
				bw.write(String.valueOf(gameHiExper));
				bw.flush();
	
				bw.close();
			} catch (IOException e) {
				Toast.makeText(gameContext, "Write setting fail!:", Toast.LENGTH_SHORT).show();
			}
		}
    }

	/**
	 * Brings the ad view above the board and requests an ad each time a game starts.
	 */
	private void initAdMob()
	{
		final AdView adView = (AdView) gameView.findViewById(R.id.adView);
		adView.bringToFront();
		adView.loadAd(new AdRequest.Builder().build());
	}	
	/**
	 * One grid cell: its type, its cell coordinates, the per-turn match and spread flags and the
	 * ImageView that draws it, placed by margins computed from x and y.
	 */
	class Bead
	{
		int type = beadEmptyType;
        int x,y;
        boolean matchCombo,spread;
    	ImageView beadImage;
    	
    	/**
    	 * Column 3 with 60 px cells is at x 180.
    	 */
    	int colToXDPI()
    	{
    		return x * beadImageSize;
    	}
    	
    	/**
    	 * Row 2 with top 200 is at y 320.
    	 */
    	int rowToYDPI()
    	{
    		return beadsTopY + y * beadImageSize;
    	}
        
        public Bead(int lx, int ly)
        {
        	x = lx;y = ly;
        	matchCombo = false;
        	spread = false;
        	// New views start invisible with no margins; refreshImage places and shows them.
        	beadImage = new ImageView(gameView.getContext());
        	beadImage.setVisibility(View.INVISIBLE);
        	RelativeLayout.LayoutParams params =
        		new RelativeLayout.LayoutParams(beadImageSize, beadImageSize);
        	beadImage.setLayoutParams(params);
        }
        
        /**
         * Never yields empty: with totalBeadType 8 the type is 1 to 7.
         */
        public void rnd()
        {
        	beadImage.clearAnimation();
        	type =(int) ( Math.random() * (totalBeadType - 1) ) + 1;
    		setImage();
        }
        
        /**
         * Like rnd, but retries until the type differs from each current neighbour; with at most
         * four neighbours and five or more types some type always fits.
         */
        public void rnd2()
        {
        	ArrayList<Integer> bl = new ArrayList<Integer>();
        	beadImage.clearAnimation();
        	
        	if(x > 0) {
        		bl.add(beads[x - 1][y].type);
        	}
        	if(x < totalX - 1) {
        		bl.add(beads[x + 1][y].type);
        	}
        	
        	if(y > 0) {
        		bl.add(beads[x][y - 1].type);
        	}
        	if(y < totalY - 1) {
        		bl.add(beads[x][y + 1].type);
        	}
        	
        	do{
        		type =(int) ( Math.random() * (totalBeadType - 1) ) + 1;
        	}
        	while( bl.contains(type) );
        	
    		setImage();
    		bl.clear();
        }
        
        /**
         * True for empty cells and colours, false for rings and type -1.
         */
        public boolean isBead()
        {
        	return ( type >= 0 ) && (type <= totalBeadType);
        }

        public void setNeonRing()
        {
        	beadImage.clearAnimation();
        	type = beadNeonRingType;
    		setImage();
        }
        
        public boolean isNeonRing()
        {
        	return (type == beadNeonRingType);
        }

        public void setEmpty()
        {
        	beadImage.clearAnimation();
        	type = beadEmptyType;
    		setImage();
        }
        
        public boolean isEmpty()
        {
        	return ( type == beadEmptyType );
        }
        
        /**
         * Rings show the black pearl; other types load the drawable named "bead" plus the type
         * number, e.g. "bead4".
         */
        void setImage()
        {
        	if(type != beadSkipType)
        	{
            	if(isNeonRing()) {
            		beadImage.setImageResource(R.drawable.blackpearl);
            	} 
            	else {
    					int bId = gameView.getContext().getResources().getIdentifier("bead"+type, "drawable", gameView.getContext().getPackageName());
            			beadImage.setImageResource(bId);
            	}
        	}
        }
        
        /**
         * Places the view at its cell by margins, redraws its image and makes it visible.
         */
        public void refreshImage()
        {
        	if(type != beadSkipType) {
	        	LayoutParams params =
	        			new LayoutParams(beadImageSize, beadImageSize);
	        	params.setMargins(colToXDPI(), rowToYDPI(), 0, 0);
	        	beadImage.setLayoutParams(params);
	        	
	        	setImage();
	        	beadImage.setVisibility(ImageView.VISIBLE);
        	}
        }
        
        /**
         * Rings zoom in at their cell; other beads play a one-cell fall and are re-laid at their
         * cell when it ends.
         */
        public void showImage()
        {
        	if(type != beadSkipType) {
	        	if(isNeonRing()) {
                    Animation animZoomIn = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.zoom_in);
	        		beadImage.setImageResource(R.drawable.blackpearl);
	        		
	        		beadImage.clearAnimation();
	        		refreshImage();
		        	beadImage.setAnimation(animZoomIn);
	        	} 
	        	else {
					int bId = gameView.getContext().getResources().getIdentifier("bead"+type, "drawable", gameView.getContext().getPackageName());
		        	beadImage.setImageResource(bId);
	        		
		        	TranslateAnimation animBeadDropDown = new TranslateAnimation(
		        			0,0,0, beadImageSize );
		        			animBeadDropDown.setRepeatMode(0);
		        			animBeadDropDown.setRepeatCount(0);
		        			animBeadDropDown.setDuration(beadDropSpeed_play);
		        			animBeadDropDown.setFillAfter(true);

		        			animBeadDropDown.setAnimationListener(
			        					new Animation.AnimationListener() {
			        						@Override
			        						public void onAnimationStart(Animation animation) {	
			        						}

			        						@Override
			        						public void onAnimationRepeat(Animation animation) {}

			        						@Override
			        						public void onAnimationEnd(Animation arg0) {
			        							beadImage.clearAnimation();
			        							refreshImage();
			        						}
			        					});
		        	
		        	beadImage.bringToFront();
		        	beadImage.setAnimation(animBeadDropDown);
	        	}
        	}
        }

        /**
         * Plays the one-cell fall for a bead downwardBeadArray has just moved; numBeadDrop rises
         * as the animation starts and falls as it ends.
         */
        public void downShowImage()
        {
        	if(type != beadSkipType) {
        		playMode = playGAMEPAUSE;
	        	if(isNeonRing()) {
                    Animation animZoomIn = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.zoom_in);
	        		beadImage.setImageResource(R.drawable.blackpearl);
	        		refreshImage();
		        	beadImage.setAnimation(animZoomIn);
		        	changeGameModeToContinue();
	        	} 
	        	else {
					int bId = gameView.getContext().getResources().getIdentifier("bead"+type, "drawable", gameView.getContext().getPackageName());
		        	beadImage.setImageResource(bId);
	        		
		        	TranslateAnimation animBeadDropDown = new TranslateAnimation(
		        			0,0,0, beadImageSize );
		        			animBeadDropDown.setRepeatMode(0);
		        			animBeadDropDown.setRepeatCount(0);
		        			animBeadDropDown.setDuration(beadDropSpeed_play);
		        			animBeadDropDown.setFillAfter(true);

		        			animBeadDropDown.setAnimationListener(
			        					new Animation.AnimationListener() {
			        						@Override
			        						public void onAnimationStart(Animation animation) {	
			        							numBeadDrop++;
			        						}

			        						@Override
			        						public void onAnimationRepeat(Animation animation) {}

			        						@Override
			        						public void onAnimationEnd(Animation arg0) {
			        							beadImage.clearAnimation();
			        							refreshImage();
			        							numBeadDrop--;
			        						}
			        					});
		        	
		        	beadImage.bringToFront();
		        	beadImage.setAnimation(animBeadDropDown);
	        	}
        	}
        }
        
        /**
         * Draws the bead at a pixel position and keeps the move count beside it; bringToFront lets
         * the dragged bead pass over the others.
         */
        public void matrixDrawAtDPI(int lx, int ly)
        {
        	beadImage.setVisibility(View.GONE);
			beadImage.bringToFront();
			
        	LayoutParams params =
        			new LayoutParams(beadImageSize, beadImageSize);
        	params.setMargins(lx, ly, 0, 0);
        	beadImage.setLayoutParams(params);
        	beadImage.setVisibility(View.VISIBLE);
        	showPlayMoveCount(lx,ly - beadImageSize / 2);
        }
        
        /**
         * Zooms the ring out and empties its cell at the end; each ring raises numNeonRingClear as
         * its animation starts and lowers it when it ends, and checkBoardStep2 runs when the count
         * falls to zero, so beads fall only after the rings have gone.
         */
        public void clearNeonRing()
        {
            if(isNeonRing()) {
            	Animation animZoomOut = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.zoom_out);
            	animZoomOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						numNeonRingClear++;
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {	
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						setEmpty();
						numNeonRingClear--;
						if(numNeonRingClear <= 0) {
							checkBoardStep2();
						}
					}
				});
            	beadImage.setAnimation(animZoomOut);
            }
        }
        
        /**
         * Pulses this ring three times, one run plus two repeats of 1 s each.
         */
        void spreadNeonRing()
        {
            if(isNeonRing()) {
            	Animation animPulse = new AlphaAnimation(0.0f, 1.0f);
            	animPulse.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {						
						playMode = playGAMEPAUSE;
						numNeonRingSpread++;
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						Animation animZoomIn = AnimationUtils.loadAnimation(gameView.getContext(), R.anim.zoom_in);
						numNeonRingSpread--;
						refreshImage();
						// the last finished pulse spreads every ring to its neighbours
						if(numNeonRingSpread <= 0) {
							// Marking first and converting afterwards keeps new rings from
							// spreading again in the same step: a lone ring in mid-board becomes
							// five.
							for(int i = 0; i < totalX;i++) {
				    			for(int j = 0; j < totalY; j++) {
				    				if(beads[i][j].isNeonRing())
				    				{
				    					if(i > 0) {
				    						if(!beads[i - 1][j].isNeonRing())
				    	    				{
				    							beads[i - 1][j].spread = true;
				    	    				}
				    					}
				    					
				    					if(i < totalX - 1) {
				    						if(!beads[i + 1][j].isNeonRing())
				    	    				{
				    							beads[i + 1][j].spread = true;
				    	    				}
				    					}
				    					
				    					if(j > 0) {
				    						if(!beads[i][j - 1].isNeonRing())
				    	    				{
				    							beads[i][j - 1].spread = true;
				    	    				}
				    					}
				    					
				    					if(j < totalY - 1) {
				    						if(!beads[i][j + 1].isNeonRing())
				    	    				{
				    							beads[i][j + 1].spread = true;
				    	    				}
				    					}
				    				}
				    			}
							}
				    	
							soundPool.play(soundPoolSpread, 1.0f, 1.0f, 0, 0, 1.0f);
							for(int i = 0; i < totalX;i++) {
				    			for(int j = 0; j < totalY; j++) {
				    				if(beads[i][j].spread)
				    				{
				    					beads[i][j].setNeonRing();
				    					beads[i][j].beadImage.setAnimation(animZoomIn);
				    					// Each new ring costs 5 points, floored at 0: three new
				    					// rings take 12 to 0.
				    					gameScore -= neonRingScore;
										showScore(beads[i][j].colToXDPI(),beads[i][j].rowToYDPI(), -neonRingScore);
					    		    	if(gameScore < 0) {
					    		    		gameScore = 0;
					    		    	}
					    		    	beads[i][j].spread = false;
				    				}
				    			}
							}
							refreshScore();
						
							final ImageView ivgame1 = (ImageView)gameView.findViewById(R.id.imgGame1);
							ivgame1.setVisibility(View.INVISIBLE);
				
							// A spread that leaves the score at zero or fills a column ends the
							// game here; otherwise the drop count restarts and play reopens after
							// 600 ms.
							if(!checkGameOver()) {
								if(playDropCount == gameMaxDrop) {
				    				playDropCount = 0;
				    				refreshDropCount();
				        		}
							
								Handler gameHandler = new Handler();
								Runnable gameModeContinue = new Runnable() {
						        	public void run() {
										changeGameModeToContinue();
						        	}
						    	};
				    			gameHandler.postDelayed(gameModeContinue, 600);
							}
						}
					}
            	});
            	animPulse.setDuration(1000);
            	animPulse.setRepeatCount(2);
            	animPulse.setRepeatMode(Animation.RESTART);
            	beadImage.clearAnimation();
            	beadImage.setAnimation(animPulse);
            }
        }
        
        /**
         * Shows the burst image at once and plays the boom 200 ms later; the cell is emptied later
         * by checkBoardStep2.
         */
        public void boom()
        {
        	beadImage.setImageResource(R.drawable.beaddestory);
			Handler delayHandler = new Handler();
			Runnable sound = new Runnable() {
		        public void run() {
					soundPool.play(soundPoolBoom, 1.0f, 1.0f, 0, 0, 1.0f);
		        }
		    };
		    delayHandler.postDelayed(sound, 200);

        }
	}
}
