package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable
{
		 /** Tile image buffers. */
		 private Image tileImages[]; 
		 private Font bigFont;

		 private boolean coinsChanged,drawLevel,coinsDirty,drawScore;
		 private char cellChars[],charBuffer[];
		 private int charCount;
		 private Graphics graphics;
	 
		 private int lastColumn;
		 private int sourceY,sourceX,frameY,frameX,height,width,paletteIndex,tileIndex;
   
		 /*------------------------------------------------------------*/
		 /* Rendering thread stuff */
		 /*------------------------------------------------------------*/
		 private volatile Thread gameThread;
		 private long frameTime;
		 private int tickCount;
		 private volatile boolean introDone, paused=false, playing;
		 
		 /*------------------------------------------------------------*/
		 /* screen X&Y */
		 /*------------------------------------------------------------*/
		 
		 private int screenWidth = getWidth();
		 private int clipLeft = 0;
		 
		 /**
		  * Field initializers run in the order written: boardWidth needs screenWidth, and the
		  * half-view sizes below need boardWidth and baseX.
		  */
		 private int boardWidth = screenWidth;
		 
		 private int baseX = canvasHeight-(hudTop+hudMid+hudBottom);
		 
		 private int edgeMargin = 0;
		 
		 private int level,mapHeight,columnCount,prevTileCol,prevTileRow,cameraDepth;
		 
		 private int playerX,playerY;	

		 private int targetX,targetY;			 
		 
		 // Game state
		 private volatile int gameState;
		 private int cursorIndex;
		 private volatile int menuState;
		 
		 private int halfViewWidth = (boardWidth*4)/2;
		 private int halfViewHeight = (baseX*4)/2;

		 private boolean gameStarted;

  	    /*------------------------------------------------------------*/
	    /* Map Scrolling */
	    /*------------------------------------------------------------*/
		private int mapLength;
		
	    /*------------------------------------------------------------*/
	    /* Background/Layered */
	    /*------------------------------------------------------------*/
		private Image spriteSheet;
		   
		private byte[] spriteData2;
		   
		/*
		 * Player State Chunk
		 */
	    private short[] keyStates;
	    private int inputMode,pose,prevLane,nextLane,bounceState;
	    private int bonusPoints,bonusSprite;
	    private int scrollBase,dirX,dirY,savedDirX,savedDirY,frameIndex,formIndex,speedLevel,dataOffset,fadeStep;
	    private int FrameRow,FrameColumn,FrameCallLimit;
   
	    private int maxScore, bestScore, displayedScore, bonusGoal, coinThreshold, coinStep;
	    private boolean bestFlag;
	    
	    /*
	     * Configs
	     */
	    private byte[] levelData,levelData2,levelData3,bitmapBytes;
	    private final byte[] speedTable = {87,50,50,87,0,100,-30,112,-65,113,-103,103,-123,83};
	    private final byte[] stepLimits = {-86,100,0,0,0,0,0};
	    private final byte[] dropTable = {0,0,1,2,2,3,3};
	    private final byte[] collisionSteps = {2,9,-2,10,-4,11,-8,11,-9,11,-12,11,-13,11};

	    
	    private int ammoCount,bounceTarget,bounceAccel,penaltyCount;
	    private final byte[] extraTable = {-128,-105,108};
	    // Bonus 
	    private int bounceActive,bonusTimer,bonusValue, effectCursor, countdown;
	    private byte	bonusData[];
	    private short actors[];
		private byte[] kindTable;
		private boolean levelCleared, hasPowerA, bonusRound;
		private byte[] spriteData;	
		private int[] paletteOffsets;
		//config
		private final byte modeTable[] = {0,0,1,2};
	    private final int scoreTable[] = {4900,4800,4700,4600,4425,4400,4300,4200,9900,9800,9700,9600,9425,9400,9300,9200,14900,14800,14700,14600,14500,14400,14300,14200};

		private int totalTicks, frameTicks;

	
		public void run() {
			while (true) {
				try {
					long startTime = System.currentTimeMillis();
					tickCount++;
					// While paused, nothing updates, but the screen still repaints.
					if(!paused) {
						System.gc();

						if (introDone)
						processEvents();

						if (gameState == 3)
							initialize();
						else if (gameState == 1) {
							if (menuState == 10)
								updateState();
						} else if (gameState == 2)
							updateState();
						else if (gameState == 4) {
							bonusPoints--;
							if (bonusPoints <= 0)
								resetLevel();
						} else if (gameState == 0)
							tickLoadDelay();
					}
					repaint();
					serviceRepaints();
					frameTime = System.currentTimeMillis() - startTime;
					// Fixed pacing at 72 ms: a 30 ms frame sleeps 42 ms. Slower frames only yield,
					// so the rate drops below about 14 frames/s.
					if (frameTime < 72L)
						Thread.sleep(72L - frameTime);
					else
						Thread.yield();
					// The timer advances only after a play frame has been shown.
					if (gameState == 3) {
						updateTimer();
					}
				} catch (InterruptedException e) {
				}
			}
		}	  

		/** Runs one frame of play. */
		private void initialize()
		{
			resetState();
			updateJump();
			updateLane();
			updateCamera();
			drawPlayer();
			fillRows();
			flushDeferred();
			updateEntities();
			updateEnemies();
			runScripts();
			updateActors();
			launchPending();
			updateScore();
			gameStarted = true;
		}
		
		 /**
		  * speedLevel is clamped to 0..6, matching the seven entries of stepLimits and dropTable
		  * and the seven pairs of speedTable.
		  */
		 private void updateJump()
		 {
			 int minFrame = 8;

			 if (inputMode == 2)
			 {
				 // In end-of-level mode, speed ramps up past offset 2624 and down before it.
				 // minFrame 0 lets frameIndex decay fully, and then braking stops.
				 if (dataOffset >= 2624)
				 {
					 if (speedLevel < 6)
						 speedLevel++;
				 }
				 else if (speedLevel > 0)
					 speedLevel--;

				 minFrame = 0;
				 if (frameIndex > 0)
					 savedDirY = -1;
			 }
			 else if (savedDirX != 0)
			 {
	 
				 speedLevel += savedDirX;
	 
				 if (speedLevel > 6)
					 speedLevel = 6;
				 else if (speedLevel < 0)
					 speedLevel = 0;
			 }

			 /* Accelerate */
			 if (savedDirY == 1)
			 {
				 // Speed is capped at 44. Braking removes 3 per frame while turning and 4
				 // otherwise, down to a floor of 8 except in mode 2.
				 frameIndex += 3;
				 if (frameIndex > 44)
					 frameIndex = 44;
			 }
			 else if (savedDirY == -1)
			 {
				 if (savedDirX != 0)
					 frameIndex -= 3;
				 else
					 frameIndex -= 4;
	 
				 if (frameIndex < minFrame)
					 frameIndex = minFrame;
	 
				 if (inputMode == 2 && frameIndex == 0)
					 savedDirY = 0;
			 }
		 }

		 private void updateLane()
		 {
			 prevLane = formIndex;

			 if (bounceState == 0)
			 {
				 if (formIndex < speedLevel)
					 formIndex++;
				 else if (formIndex > speedLevel)
					 formIndex--;
				 
				 // While braking in a turn above speed 8, the pose is held and scrollBase is
				 // re-synced to the position in eighths.
				 if (savedDirY == -1 && savedDirX != 0 && frameIndex > 8)
				 	scrollBase = dataOffset >> 3;
				 else
					 pose = formIndex;
			 }
			 else
			 {
				 updateLaneTarget();
				 pose = formIndex;
			 }

			 /* Advance position */
			 xVelocity = (frameIndex * speedTable[pose<<1]) / 100;
			 dataOffset += xVelocity;
			 
			 yVelocity = (frameIndex * speedTable[(pose<<1)+1]) / 100;
			 fadeStep += yVelocity;
		 }
		 private int xVelocity, yVelocity, frameCounter, holdTimer;
		 private int columnIndex;


		/**
		 * Bounce states: 1 runs to nextLane and then goes to 2; 2 runs back to speedLevel and ends
		 * at 0; 3 waits one frame and goes to 4; 4 ends once nextLane is reached.
		 */
		private void updateLaneTarget()
		 {
			 if (formIndex < nextLane)
				 formIndex++;
			 else if (formIndex > nextLane)
				 formIndex--;

			 if (bounceState == 1)
			 {
				 if (formIndex == nextLane)
					 bounceState = 2;
			 }
			 else if (bounceState == 2)
			 {
				 nextLane = speedLevel;
				 if (formIndex == nextLane)
					 bounceState = 0;
			 }
			 else if (bounceState == 3)
				 bounceState = 4;
			 else if (bounceState == 4)
			 {
				 if (formIndex == nextLane)
					 bounceState = 0;
			 }
		 }

		 private void updateCamera()
		 {
			 int curX = fadeStep >> 3;
			 int deltaX = curX - columnIndex;
			 columnIndex = curX;

			 // Half of baseX rounded down to even: a baseX of 203 gives 101, then 100.
			 if (curX <= lastColumn+(baseX*50/100&~1))
			 {
				 columnCount = curX - lastColumn;
				 playerY = lastColumn;
			 }
			 else if (curX >= mapLength + ((baseX*50/100&~1) + (baseX*4/2 - (baseX*50/100&~1) - 144)))
			 {
				 columnCount = curX - (mapLength + (baseX*4/2 - (baseX*50/100&~1) - 144));
				 playerY = mapLength + (baseX*4/2 - (baseX*50/100&~1) - 144);
				 // Fires once, because finishLevel sets levelCleared. curX/4 > 792 means curX is
				 // at least 3172.
				 if (!levelCleared && curX/4 > 792)
				 {
					 finishLevel();
				 }
			 }
			 else
			 {
				 columnCount = baseX*50/100&~1;
				 playerY = curX - (baseX*50/100&~1);
				 if (!levelCleared && curX/4 > 792)
				 {
					 finishLevel();
				 }
			 }

			 // Sixty percent of twice the screen width, plus 72. A width of 176 gives 352*60/100 =
			 // 211, plus 72 = 283.
			 int xLoc = screenWidth*4/2*60/100 + 72;
			 playerX = xLoc;

			 curX = dataOffset >> 3;

			 int speed = scrollBase - curX;
			 // Forms 3 and 4 keep the horizontal step from exceeding the column step, form 5 makes
			 // the two equal, and form 6 keeps it from falling below.
			 if (((formIndex == 3 || formIndex == 4) && (speed > deltaX))
					 || (formIndex == 5 && (speed != deltaX))
					 || (formIndex == 6 && (speed < deltaX)))
			 {
				 curX = scrollBase-deltaX;
			 }
			 scrollBase = curX;

			 mapHeight = curX - xLoc + columnCount;

			 /* Detect camera edge */
			 int hitSide = 0;
			 if (mapHeight <= halfViewHeight - edgeMargin)
			 {
				 hitSide = -1;
				 playerX -= halfViewHeight - edgeMargin - mapHeight;

				 if (playerX < edgeMargin + 72 + 12)
					 chooseLaneTarget();
				 mapHeight = halfViewHeight - edgeMargin;
			 }
			 else if (mapHeight >= 456 - (halfViewWidth + edgeMargin + 4))
			 {
				 hitSide = 1;
				 playerX += mapHeight - (456 - (halfViewWidth + edgeMargin + 4));

				 // stepLimits is read unsigned, so -86 becomes 170. With xVelocity 38 this gives
				 // 170*38/100 = 64, then >>3 = 8.
				 int deltaX2 = (stepLimits[formIndex] & 0xFF) * xVelocity / 100 >> 3;

				 if (playerX > xLoc - clipLeft + 79 - deltaX2)
					 chooseLaneTarget();
				 mapHeight = 456 - (halfViewWidth + edgeMargin + 4);

				 hitSide = -1;
				 playerX -= halfViewHeight - edgeMargin - mapHeight;

				 if (playerX < edgeMargin + 72 + 12)
					 chooseLaneTarget();
				 mapHeight = halfViewHeight - edgeMargin;
			 }
			 
			 // The value is halved with a floor, not truncated, because >>3 is an arithmetic
			 // shift: 101 gives 50, and -3 gives -2 where -3/2 would give -1.
			 scrollX = (mapHeight<<3)*2/4 >> 3;
			 scrollY = (playerY<<3)*2/4 >> 3;
			 
			 targetX = playerX*2/4;
			 targetY = columnCount*2/4;

			 int scroll2 = prevTileCol - scrollX;
			 int scrollBoth = scrollY - prevTileRow;
			 int scroll3 = targetX - cameraDepth;

			 // One-pixel nudges keep diagonal motion in forms 3–6 stepping row and column
			 // together, so one axis never moves a frame ahead of the other.
			 if (hitSide == 0)
			 {
				 if (formIndex == 6 || formIndex == 5)
				 {
					 if (scrollBoth == 1 && scroll2 == 0)
						 scrollX--;
				 }
				 else if ((formIndex == 4 || formIndex == 3))
				 {
					 if (scrollBoth == 0 && scroll2 == 1)
						 scrollX++;
				 }
			 }
			 else if (hitSide == -1 || hitSide == 1)
			 {
				 if (formIndex == 6 || formIndex == 5)
				 {
					 if (scrollBoth == 1 && scroll3 == 0)
						 targetX--;
				 }
				 else if ((formIndex == 4 || formIndex == 3))
				 {
					 if (scrollBoth == 0 && scroll3 == 1)
						targetX++;
				 }
			 }

			 prevTileCol = scrollX;
			 prevTileRow = scrollY;
			 cameraDepth = targetX;
		 }

		private void chooseLaneTarget() {
		 	 // A new lane target starts only when no bounce is running. Past offset 3232 it always
		 	 // heads for lane 5.
		 	 if (bounceState == 0)
			 {
				 if (dataOffset > 3232)
				 {
					 nextLane = 5;
					 bounceState = 1;
				 }
				 else
				 {
					 nextLane = dropTable[formIndex];
					 bounceState = 3;
				 }
			 }

		}

		 private int scrollX,scrollY;

		/** Update and draw player. */
		 private void drawPlayer()
		 {
			 if (inputMode == 1)
			 {
				 if (ammoCount == 0 && bounceActive == 1)
				 {
					 countdown--;
					 if (countdown == 3)
					 {
						 if (bonusData[1] > 0)
						 {
							 int x = dataOffset + (collisionSteps[(formIndex << 1)] << 3);
							 int y = fadeStep + (collisionSteps[(formIndex << 1) + 1] << 3);
							 allocSprite(0, x, y);
							 if (keyStates[1] == 0)
							 {
								 bonusData[1]--;
								 drawLevel = true;
							 }
						 }
					 }
					 else if (countdown == 0)
					 {
						bounceActive = 0;
					 }
				 }
			 }
			 else if (inputMode == 0)
			 {
				 if ((fadeStep >> 3) >= lastColumn+(baseX*5/100&~1))
				 {
					 reset();
				 }
			 }
			 else if (inputMode == 2)
			 {
				waitForLevelEnd();
			 }
			 else if (inputMode == 5)
			 {
				 if (bonusValue == bonusGoal)
				 {
					 if (bonusData[0] >= 0)
					 {
						 bonusPoints--;
						 if (bonusPoints <= 0)
						 {
							resetTimer();
							playing = false;
							gameState = 4;
							bonusPoints = 13;
						 }
					 }
					 else if (bonusValue > 0)
					 {
						 advanceScroll(bonusValue);
						 bonusGoal = 0;
					 }
					 else
					 {
						 bonusPoints--;
						 if (bonusPoints <= 0)
						 {
							resetTimer();
							writeInt(bonusData,2,displayedScore);
							writeInt(bonusData,6,bestScore);
							saveLevel();
							gameState = 1;
							menuState = 11;
						 }
					 }
				 }
			 }

			 if (ammoCount != 0)
				 updateBounce();

			 /* Set frame offsets */
			 FrameRow = 6;
			 FrameColumn = formIndex;
			 FrameCallLimit = 0;
			 int index = 129;

			 if (inputMode == 1 || inputMode == 0 || inputMode == 2)
			 {
				 if (frameIndex > 0)
				 {
					 if (savedDirY == -1 || frameIndex == 8 || formIndex != prevLane || ammoCount != 0)
						 FrameRow = 0;

					 /* Animate */
					 if (savedDirY != -1 || frameIndex == 8)
					 {
						FrameCallCounter2--;
						 if (FrameCallCounter2 <= 0)
						 {
							// The animation period shortens with speed: frameIndex 8 gives
							// (36>>3)/2 = 2 frames, and 44 gives 0, so the animation steps every
							// frame.
							FrameCallCounter2 = ((44 - frameIndex)>>3)/2;
							frameCounter += 3;
							if (frameCounter >= 12)
								frameCounter = 0;
							holdTimer++;
							if (holdTimer >= 3)
							holdTimer = 0;
						 }
					 }

					 // frameCounter takes the values 0, 3, 6 and 9, and holdTimer takes 0 to 2, so
					 // the frame is always in 0..11.
					 FrameCallLimit = frameCounter + holdTimer;
				 }
				 else
				 {
					 FrameRow = 12;
					FrameCallCounter2--;
					 if (FrameCallCounter2 <= 0)
					 {
					 FrameCallCounter2 = 6;
					 if (frameCounter == 0)
					 frameCounter = 1;
					 	else
					 frameCounter = 0;
					 }

					 FrameCallLimit = frameCounter;
					 FrameColumn = 0;
				 }
			 }
			 else if (inputMode == 5)
			 {
				 FrameRow = 18;
				 FrameColumn = bonusSprite;
				 FrameCallLimit = 0;
				 index = 129;
			 }

			 // The 4-byte header at FrameRow (0, 6, 12 or 18) gives a big-endian base, a part
			 // count and a column stride. The frame address is base + column*stride*2 +
			 // frame*count*2.
			 enqueueDraw(spriteData2[FrameRow+2],
					 (spriteData2[FrameRow+0]<<8)+(spriteData2[FrameRow+1]&0xFF)+FrameColumn*spriteData2[FrameRow+3]*2+FrameCallLimit*spriteData2[FrameRow+2]*2,
					 targetX, targetY, index);
		 }

		/** Update bounce height. */
		private void updateBounce()
		{
			// A ballistic hop: the fall rate grows by 3 up to 20. Landing clamps height to 0, and
			// in mode 1 it restores the directions held during the jump.
			bounceAccel += 3;
			if (bounceAccel > 20)
				bounceAccel = 20;
			bounceTarget -= bounceAccel;
			ammoCount += bounceTarget;
			if (ammoCount <= 0)
			{
				ammoCount = 0;
				if (inputMode == 1)
				{
					savedDirX = dirX;
					savedDirY = dirY;
				}
			}

			targetY += ((ammoCount*2)/4) >>3;
		}

 
			/** Update score and coin display. */
			private void updateScore()
			{
				// Shown values count toward their targets by frameTicks per frame and clamp there,
				// so they never overshoot.
				if (bonusValue < bonusGoal)
				{
					bonusValue += frameTicks;
					if (bonusValue > bonusGoal)
						bonusValue = bonusGoal;
					coinsChanged = true;
				}
				else if (bonusValue > bonusGoal)
				{
					bonusValue -= frameTicks;
					if (bonusValue < bonusGoal)
						bonusValue = bonusGoal;
					coinsChanged = true;
				}

				if (displayedScore < maxScore)
				{
					displayedScore += frameTicks;
					if (displayedScore > maxScore)
						displayedScore = maxScore;
					drawScore = true;
				}

				if (maxScore > bestScore)
				{
					bestScore = maxScore;

					/* Beat high score. */
					if (bestFlag == false)
					{
						bestFlag = true;
						fireEvent(1);
					}
				}

				/* Extra life. */
				if (maxScore >= coinThreshold && (!levelCleared || levelData2[4+levelData2[3]*81] != 6) && bonusData[0] < 99)
				{
					coinThreshold += coinStep;
					bonusData[0]++;
					coinsDirty = true;

					fireEvent(1);
				}
			}

		/** Finish level. */
		 private void finishLevel()
		 {
			 hasPowerA = false;
			resetTimer();
			 frameCounter = 0;
			 FrameCallCounter2 = 6;
			 bonusRound = false;

			 /* Calculate score */
			 int scoreEnemies = countItems(4);
			 // With 4 counted items at level index 1: (10-4)*250*2 = 3000. This is doubled when
			 // the kind-3 and kind-4 counts match.
			 int score = (10 - scoreEnemies)*250*(levelData2[3]+1);

			 if (scoreEnemies == countItems(3))
			 {
				 score *= 2;
				 bonusRound = true;

				 fireEvent(1);
			 }
			 else
				fireEvent(0);

			 moveScrollY(score);

			 /* Bonus points. */
			 if (levelData2[4+levelData2[3]*81] == 6 && bonusData[0] > 0)
			 {
				 // Each remaining life at level index 0 is worth 3000, so 2 lives give 6000.
				 moveScrollY(3000*(levelData2[3]+1)*bonusData[0]);
				 bonusData[0] = 0;
				 hasPowerA = true;
				 coinsDirty = true;

				 fireEvent(1);
			 }

			 bonusPoints = 13;
			 inputMode = 2;
			 levelCleared = true;
		 }
			 private int FrameCallCounter2;

		 /** Wait for end of level. */
		 private void waitForLevelEnd()
		 {
			 if (bonusValue == bonusGoal)
			 {
				 bonusPoints--;
				 if (bonusPoints <= 0)
				 {
					 if (bonusValue > 0)
					 {
						 advanceScroll(bonusValue);
						 bonusGoal = 0;
						 bonusPoints = 34;
					 }
					 else
					 {
						 resetTimer();
						 writeInt(bonusData,2,displayedScore);
						 writeInt(bonusData,6,bestScore);
						 saveLevel();
						 gameState = 1;
						 if (countItems(4) >= 10 && (levelData2[3] != 0 || levelData2[4+levelData2[3]*81] != 0))
						 {
							 menuState = 11;
						 }
						 else
						 {
							 cursorIndex = 1;
							 menuState = 10;
						 }
					 }
				 }
			 }
		 }

		 /** Count the level's items of the given kind whose state is still live. */
		 private int countItems(int kind)
		 {
			 // Each level has 23 two-byte state entries (46 bytes). Items with state 3 or -1 are
			 // not counted.
			 int stateOffset = levelData2[3]*46;
			 int itemOffset = 0;
			 int count = 0;
			 for (int n = 0; n < 23; n++)
			 {
				 if (levelData3[stateOffset+1] != 3 && levelData3[stateOffset+1] != -1
						 && (bitmapBytes[itemOffset+kind] == 3 || bitmapBytes[itemOffset+kind] == 4 || bitmapBytes[itemOffset+kind] == 5))
				 {
					 count++;
				 }
				 stateOffset += 2;
				 itemOffset += 11;
			 }
			 return count;
		 }

		 private void startBonus()
		 {
			 if (inputMode == 1)
			 {
				 dirX = 0;
				 savedDirX = 0;
				 dirY = 0;
				 savedDirY = 0;
				 frameIndex = 0;
				 if (keyStates[0] == 0)
				 {
					 bonusData[0]--;
				 }
	 
				 inputMode = 5;
				 bonusPoints = 35;
	 
				 if (inputMode == 5)
				 {
					 bonusTimer = 5;

					 fireEvent(0);
				 }
			 }
		 }

		 private void startBounce()
		 {
			 bounceAccel = 0;
			 bounceTarget = frameIndex*90/100;
			 ammoCount = 1;
			 fireEvent(1);
		 }
	 
				 /**
				  * Looks up the big-endian address of entry i in levelData. From there, frame
				  * bytes follow, each followed by (y, x, effect) triples, until a frame byte of
				  * -1; an effect of -1 means gx. Animated entries also claim a 9-short actor slot.
				  * Returns that slot's offset, or -1 when the entry is not animated or no slot is
				  * free.
				  */
				 private int queueEffect(int i, int tileX, int tileY, int gx, int gy, int size)
				 {
					int address = (levelData[(i<<1)]<<8)+(levelData[(i<<1)+1]&0xFF);
					if (kindTable[i] != 20)
				{
					 int pointer = address+levelData[address+1];
					 byte c = levelData[pointer++];
					 if (c != -1)
					 {
						 int sx = tileX * 4;
						 int sy = tileY * 4;
						 
						 do
						 {
							 int y = sy+levelData[pointer++];
							 int x = sx+levelData[pointer++];
							 int effect = levelData[pointer++];
							 if (effect == -1)
								 effect = gx;

							 drawTiles(c*6, effect, 0, x, y);
							 if (i == 0)
							 {
								 // Entry 0 also records its position and size in the 11-byte item
								 // record gy, at byte offsets 5, 7 and 9.
								 int offset = gy * 11;
								 writeShort(bitmapBytes,offset+5,x);
								 writeShort(bitmapBytes,offset+7,y);
								 writeShort(bitmapBytes,offset+9,size);
							 }
							 c = levelData[pointer++];
						 } while (c != -1);
					 }
					 
					 // Animated entries take a free actor slot from 15..79.
					 if (levelData[address] != 0)
					 {
						 // 65 tries cover the 65 slots 15..79 once each, starting at effectCursor,
						 // which wraps from 80 back to 15.
						 for (int tries = 64; tries >= 0; tries--)
					 {
						 int offset = effectCursor*9;
						 effectCursor++;
						 if (effectCursor == 80)
							 effectCursor = 15;
							 
						 if (actors[offset+0] == 0)
						 {
								// Fill in entry.
								 actors[offset+0] = 1;
								 actors[offset+1] = (short)i;
								 actors[offset+2] = (short)address;
								 actors[offset+3] = (short)tileX;
								 actors[offset+4] = (short)tileY;
								 actors[offset+5] = (short)gx;
								 actors[offset+6] = (short)gy;
								 actors[offset+7] = (short)size;
								 actors[offset+8] = lookupCell(i, gy);

								 return offset;
						 }
					 }
					 }

					}
				else
					 {
						// Kind 20 uses the actor slots 0..14.
						for (int tries = 14; tries >= 0; tries--)
					{
						 int offset = penaltyCount*9;
						 penaltyCount++;
						 if (penaltyCount == 15)
							 penaltyCount = 0;
						 if (actors[offset+0] == 0)
						 {
								// Fill in entry.
								 actors[offset+0] = 1;
								 actors[offset+1] = (short)i;
								 actors[offset+2] = (short)address;
								 actors[offset+3] = (short)tileX;
								 actors[offset+4] = (short)tileY;
								 actors[offset+5] = (short)gx;
								 actors[offset+6] = (short)gy;
								 actors[offset+7] = (short)size;
								 actors[offset+8] = -1;
								 return offset;
						 }
					 }

					 }
						return -1;
				 }

				 /**
				  * The per-level table in spriteData maps cell j to a list: a count, then (key,
				  * value) byte pairs. Returns the value whose key equals i, or -1 when the cell
				  * maps to 0 or no key matches.
				  */
				 private short lookupCell(int i, int j)
				 {
					   int offset = paletteOffsets[levelData2[3]];
					   int kind = spriteData[j+offset]&0xFF;
						if (kind != 0)
						{
							int d = spriteData[offset+kind];
							for (kind++; d > 0; d--)
							{
								if ((int)(spriteData[offset+kind+0]&0xFF) == i)
									 return (short)(spriteData[offset+kind+1]&0xFF);
								kind += 2;
							}
						}
					   return -1;
				 }
	 
				 /** Draws a sprite frame's parts into the tile buffers it covers. */
				 private void drawTiles(int index, int jlo, int jhi, int x, int y)
				 {
					  // Sprites more than 12 above playerY are not drawn. Strips are reused
					  // round-robin: baseX 160 gives 160/8+3 = 23 buffers.
					  if (y > playerY-12)
					  {
							int bottomy = y / 4 / 4 + 1;
							int halfX = x * 2/4;
							int halfY = y * 2/4;
							int left = halfX + ((halfY % 8) - 36);
							int topy = 8 - (halfY % 8);
							int c = (spriteData2[index+0]<<8)+(spriteData2[index+1]&0xFF)+jlo*spriteData2[index+3]*2+jhi*spriteData2[index+2]*2;
							for (int part = spriteData2[index+2] - 1; part >= 0; part--)
							{
								 int rect = (spriteData2[c++]<<8)+(spriteData2[c++]&0xFF);
								 int clipX = left + spriteData2[rect++];
								 int clipY = topy + spriteData2[rect++];
								 int w = clipX + spriteData2[rect++];
								 int h = clipY + spriteData2[rect++];

								 // Parts of zero or negative size are skipped before their image
								 // offsets are read.
								 if (w > clipX && h > clipY)
								 {
									 int imageX = left + ((spriteData2[rect++]<<8)+(spriteData2[rect++]&0xFF));
									 int imageY = topy + ((spriteData2[rect++]<<8)+(spriteData2[rect++]&0xFF));
									 int row = h / 8;

									 // Each 8-pixel row a part spans is drawn into its own strip
									 // buffer, shifted 8 right and 8 up per row.
									 for (int rows = ((h&~7)-(clipY&~7))/8; rows >= 0; rows--)
									 {
										int buffNum = (bottomy - row) % (baseX/8+1+2);
										graphics = tileImages[buffNum].getGraphics();
										int deltady = row*8;
										graphics.setClip(clipX + deltady, clipY - deltady, w-clipX, h-clipY);
										graphics.drawImage(spriteSheet, imageX + deltady, imageY - deltady, Graphics.TOP | Graphics.LEFT);
										row--;
									 }
								 }
							}
					  }
				}
}
