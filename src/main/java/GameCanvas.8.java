import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static int 		frameCounter;
   public static short[]   sinTable;
   public static byte[][][]blockSets;
   public static int       paletteIndex;
   public static int[]     itemsPerGroup;
	public static int cursorIndex2;
   public static long frameElapsed;
   /** Handle to the graphics object */
   public static Graphics graphics;
	public static int keyMask;
   public static int animDelay;
   public static int currentLevel;
 	public static int bulletSpeed;
 	public static int bulletCount;
   public static int bulletMax;
   public static Animation[]         sprites;
   public static int animPhase;
   public static int 		animFrame;
   public static int heading;
   public static int 		headingOffset;
	public static int expCur;
   public static int actorRadius;
	public static int itemCount;
   public static int doorState;
   public static int camYOffset;
   public static int       camHeight;
	public static int	cameraDrift;
	public static int horizonPhase;
	public static int 	exitY;
	public static int 	cameraLock;
	public static int 	panX;
	public static int 	swayBase;
	public static int 	bossPhase;
	public static int 	hudPosition;
	public static int 	gravity;
   public static int   groundY;
	public static byte hitFlags;
   public static byte[]                  tileFlags;
   public static byte[]                  tileHeights;
   public static short[]                 segmentOffsets;   // byte offsets
   public static byte[]                  blobData;
   public static int mixEnd;
   public static byte[]frameDeltaY;
   public static byte[]frameClip;
	public static int 	airborneFlag;
   public static byte[]                  animLength;
   public static short[][] animBounds; 
	public static int 	camZ;
	public static int 	cameraOffset;
  	public static int currentTile;
	public static short[][] mapCells;
	public static int[]		cellLimits;
   public static byte[]    frameCounts;
	public static int hoverId;
	public static int hoverIndex;
	public static int doorCount;
	public static int[][] doorCells;
	public static int cursorId;
	public static int cursorIndex;
   public static int cursorRow;
	public static int cursorCol;   
	public static int gameMode;
	public static int carType;
	public static int[][] colorTable3;
	public static byte[] edgeA;
	public static short[][] attackBoxes; 
	public static int[] itemCounts;
	public static byte[] cellFlags;
	public static short[][] cellValueRows;
	public static byte[][] cacheH; 
   public static int[] nodeX;
	public static int[] nodeParent;
	public static int[] nodeDepth;
	public static int[] clipBottom;
	public static int[] clipLeft;
	public static int[] clipWidth;
	public static int horizonLimit;
	public static int[] screenX;
	public static int[] roadEdges;
	public static int[] screenWidth;
	public static CarAgent player;
	public static CarAgent[] enemySprites;
	public static CarAgent[] actors;
	public static CarAgent currentTrack2;
	public static int[] heatValues;
   public static int frameTick;
	public static int[][] actionTable;
	public static int actionReady;
	public static int fadeInTicks;
	public static int effectTimer;
	public static int effectPhase;
	public static int accumulatedBonus;
   public static int eventCounter;
   public static int animTimer2;
   public static int alertLevel2;
	public static CarAgent activeTarget;
	public static boolean playerAlive;
	public static boolean autoAimEnabled;
	public static int actionType;
	public static int actionSegment;
	public static int dialogW;
	public static int camCurZ;
	public static int camCurX;
	public static int camCurY;
	public static int[] actionSequence;

	 private static void drawTrack() {
		 // cleared once the exit has been placed or when the road is hidden
		 int drawRoad = 1;
		 if (player.speed >= 0 && player.segment > tileHeights[player.trackId] + cameraOffset && (expCur > 256 && expCur <= 768 && animBounds[currentTile][0] == 255
				 || expCur > -256 && expCur <= 256 && animBounds[currentTile][1] == 255 || expCur > -768 && expCur <= -256 && animBounds[currentTile][2] == 255
				 || (expCur > -1280 && expCur <= -768 || expCur > 768 && expCur <= 1280) && animBounds[currentTile][3] == 255)) {
			 drawRoad = 0;
		 }
		 int exitX = 0;
		 int exitTop = 0;
		 int exitFrame = -1;
		 int exitType = 0;
		 int clipLeftSteps = 0;
		 int clipRightSteps = 0;
		 int highlightCursor = gameMode != 6 && gameMode != 0 && gameMode != 5 && gameMode != 3 && gameMode != 7 || cursorId != player.trackId ? 0 : 1;
		 int cursorSegment = cursorIndex;
		 int hasDoor = 0;
		 int doorIndex = 0;
		 for (int i = 0; i < doorCount; i++) {
			 if (doorCells[i][0] == player.trackId) {
				 hasDoor = 1;
				 doorIndex = i;
				 break;
			 }
		 }
		 int doorSegment = doorCells[doorIndex][1];
		 int hoverSegment = hoverIndex;
		 if (player.reversed) {
			 cursorSegment = tileHeights[player.trackId] - cursorSegment;
			 doorSegment = tileHeights[player.trackId] - doorSegment;
			 hoverSegment = tileHeights[player.trackId] - hoverSegment;
		 }
		 int highlightHover = hoverId == player.trackId ? 1 : 0;
		 byte trackLength = tileHeights[player.trackId];
		 int exitSegment = animLength[currentTile] / 2;
		 int exitSide = 0;
		 for (int side = 0; side < 4; side++) {
			 if (animBounds[currentTile][side] == player.trackId) {
				 exitSide = (side + 2) % 4;
			 }
		 }
		 int leftSide = exitSide == 0 ? 3 : exitSide - 1;
		 int rightSide = (exitSide + 1) % 4;
		 int segment = doorState;
		 int horizonY = 151;
		 sortSprites();
		 graphics.setColor(16711680);
		 int rowSegment = segment;
		 if (segment < 0) {
			 segment = -segment;
		 }
		 int rowCount = 7;
		 if (airborneFlag >= 0) {
			 rowCount++;
		 }
		 horizonLimit = roadEdges[0];
		 if (horizonLimit + 10 < 160) {
			 horizonLimit = 150;
		 }
		 for (int row = 0; row < rowCount; row++) {
			 int seg = segment % tileHeights[player.trackId];
			 if (airborneFlag < 0 && (nodeX[row] == tileHeights[player.trackId] || nodeX[row] == 0)) {
				 camZ = -nodeDepth[row];
			 }
			 if (screenWidth[row] != 0 && screenWidth[row + 1] != 0) {
				 clipBottom[row] = horizonY;
				 clipLeft[row] = 0;
				 clipWidth[row] = 128;
				 int x0 = screenX[row];
				 int y0 = roadEdges[row];
				 int w0 = screenWidth[row];
				 int x1 = screenX[row + 1];
				 int y1 = roadEdges[row + 1];
				 int w1 = screenWidth[row + 1];
				 int offTrack;
				 if (seg >= 0 && seg < tileHeights[player.trackId] && airborneFlag < 0) {
					 offTrack = 0;
				 } else {
					 offTrack = 1;
				 }
				 if (offTrack == 0) {
					 clipLeftSteps = frameClip[segmentOffsets[player.trackId] + seg] >> 2 & 3;
					 clipRightSteps = frameClip[segmentOffsets[player.trackId] + seg] >> 4 & 3;
				 }
				 int roadX0;
				 int roadX1;
				 int roadW0;
				 int roadW1;
				 if (clipLeftSteps <= 0 && clipRightSteps <= 0) {
					 roadX0 = x0;
					 roadX1 = x1;
					 roadW0 = w0;
					 roadW1 = w1;
				 } else if (clipLeftSteps + clipRightSteps >= hitFlags) {
					 roadX0 = x0 + (w0 >> 1);
					 roadX1 = x1 + (w1 >> 1);
					 roadW0 = 0;
					 roadW1 = 0;
				 } else {
					 int stepW0 = w0 / hitFlags;
					 int stepW1 = w1 / hitFlags;
					 int cutW0 = stepW0 * clipLeftSteps;
					 int cutW1 = stepW1 * clipLeftSteps;
					 roadX0 = x0 + cutW0;
					 roadW0 = w0 - (cutW0 + stepW0 * clipRightSteps);
					 roadX1 = x1 + cutW1;
					 roadW1 = w1 - (cutW1 + stepW1 * clipRightSteps);
				 }
				 if (y0 < y1) {
					 horizonY = y0 < horizonY ? y0 : horizonY;
					 clipBottom[row] = horizonY;
				 } else {
					 if (row == 0 && y0 + 10 < 160) {
						 y0 = 150;
					 }
					 int top = y1 > 42 ? y1 : 42;
					 int scanY = top;
					 if (y0 > horizonLimit) {
						 y0 = horizonLimit;
					 }
					 if (scanY < horizonLimit) {
						 horizonLimit = scanY;
					 }
					 if (scanY <= y0 && clipWidth[row] > 0) {
						 int groundColor = (seg & 1) == 0 ? gravity : groundY;
						 byte tileInfo = cacheH[player.trackId][seg];
						 if (drawRoad != 0 && (tileInfo & 0xc0) == 64) {
							 int sideIndex = tileInfo & 0xf;
							 int sideColor = colorTable3[sideIndex][seg & 1];
							 if (offTrack == 0 && airborneFlag <= 0) {
								 byte sideMask = edgeA[sideIndex];
								 graphics.setColor(sideColor);
								 if ((sideMask & (player.reversed ? 2 : 1)) != 0) {
									 graphics.setColor(sideColor);
								 } else {
									 graphics.setColor(groundColor);
								 }
								 int leftEdge = (roadX0 > roadX1 ? roadX0 : roadX1) + 4;
								 leftEdge = leftEdge < 128 ? leftEdge : 128;
								 if (0 < leftEdge) {
									 graphics.fillRect(0, top, leftEdge - 0, y0 - top);
								 }
								 if ((sideMask & (player.reversed ? 1 : 2)) != 0) {
									 graphics.setColor(sideColor);
								 } else {
									 graphics.setColor(groundColor);
								 }
								 int rightEdge = (roadX0 + roadW0 < roadX1 + roadW1 ? roadX0 + roadW0 : roadX1 + roadW1) - 4;
								 rightEdge = rightEdge > 0 ? rightEdge : 0;
								 if (128 > rightEdge) {
									 graphics.fillRect(rightEdge, top, 128 - rightEdge, y0 - top);
								 }
							 } else {
								 graphics.setColor(sideColor);
								 graphics.fillRect(0, top, 128, y0 - top);
							 }
						 } else {
							 graphics.setColor(groundColor);
							 graphics.fillRect(0, top, 128, y0 - top);
						 }
						 if (drawRoad != 0) {
							 // 16.16 fixed point interpolation between the two road rows
							 int xStep = (x1 - x0 << 16) / (top - y0 - 1);
							 int wStep = (w1 - w0 << 16) / (top - y0 - 1);
							 int xFixed = (x0 << 16) + (scanY - y0) * xStep;
							 int wFixed = (w0 << 16) + (scanY - y0) * wStep;
							 int xStep2 = xStep << 1;
							 int wStep2 = wStep << 1;
							 int relRow = rowSegment + row - trackLength;
							 if (relRow == exitSegment && animBounds[currentTile][exitSide] == 255) {
								 int roadWidth = wFixed >> 16;
								 int exitWidth = 22 + (roadWidth - 22 >> 3) * 8;
								 int exitLeft = (xFixed >> 16) - (exitWidth - roadWidth >> 1);
								 if (exitWidth > 0) {
									 exitType = 3;
									 if (animBounds[currentTile][leftSide] != 255 && animBounds[currentTile][rightSide] != 255) {
										 exitType = 5;
									 } else if (animBounds[currentTile][rightSide] != 255) {
										 exitType = 4;
									 }
									 int depth = nodeParent[row];
									 int scale;
									 if ((scale = 4096 < (720 + animPhase << 12) / depth ? 4096 : (720 + animPhase << 12) / depth) > 4096) {
										 scale = 4096;
									 }
									 exitFrame = sprites[2].frameCount * scale - 1 >> 12;
									 exitX = exitLeft + exitWidth / 2;
									 exitTop = scanY;
								 }
								 drawRoad = 0;
							 }
							 int roadColor;
							 if ((seg & 1) == 1) {
								 graphics.setColor(8091760);
								 roadColor = 8091760;
							 } else {
								 graphics.setColor(9408651);
								 roadColor = 9408651;
							 }
							 if (highlightCursor != 0 && nodeX[row] == cursorSegment) {
								 graphics.setColor(39936);
								 roadColor = 39936;
							 }
							 if (highlightHover != 0 && nodeX[row] == hoverSegment) {
								 graphics.setColor(255);
								 roadColor = 255;
							 }
							 if (hasDoor != 0 && nodeX[row] == doorSegment) {
								 graphics.setColor(16776960);
								 roadColor = 16776960;
							 }
							 int noStripe = 0;
							 if (exitSegment - 2 <= relRow && relRow <= exitSegment + 2) {
								 graphics.setColor(8091760);
								 roadColor = 8091760;
								 noStripe = 1;
							 }
							 while (scanY < y0) {
								 int rowWidth = wFixed >> 16;
								 int tiles = rowWidth - 22 >> 3;
								 int spanWidth = 22 + tiles * 8;
								 int spanX = (xFixed >> 16) - (spanWidth - rowWidth >> 1);
								 int cut = 0;
								 int overLeft = spanX - clipLeft[row];
								 if (overLeft < 0) {
									 spanWidth += overLeft;
									 cut = 0 - overLeft;
									 spanX = clipLeft[row];
								 }
								 int overRight = clipLeft[row] + clipWidth[row] - (spanX + spanWidth);
								 if (overRight < 0) {
									 spanWidth += overRight;
								 }
								 if (spanWidth > 0) {
									 if (relRow == exitSegment || relRow == exitSegment - 1) {
										 if (animBounds[currentTile][leftSide] != 255) {
											 spanWidth += spanX;
											 spanX = 0;
										 }
										 if (animBounds[currentTile][rightSide] != 255) {
											 spanWidth = 128;
										 }
									 }
									 if (spanX <= 0 && spanWidth + spanX >= 128) {
										 // the road covers the whole width: fill the rest of the row at once
										 graphics.fillRect(spanX, scanY, 128, y0 - scanY);
										 if ((seg & 1) == 1 && noStripe == 0) {
											 graphics.setColor(14924584);
											 int stripeTop = (22 + tiles * 8) / 2 - cut + spanX - 3;
											 int midWidth = wFixed + (y0 - scanY >> 1) * wStep2 >> 16;
											 int midTiles = midWidth - 22 >> 3;
											 int midX = (xFixed + (y0 - scanY >> 1) * xStep2 >> 16)
													 - (22 + midTiles * 8 - midWidth >> 1);
											 int midCut = 0;
											 int midOverLeft = midX - clipLeft[row];
											 if (midOverLeft < 0) {
												 midCut = 0 - midOverLeft;
												 midX = clipLeft[row];
											 }
											 int stripeBottom = (22 + midTiles * 8) / 2 - midCut + midX - 3;
											 graphics.drawLine(stripeTop, scanY, stripeBottom, y0);
											 graphics.drawLine(stripeTop + 1, scanY, stripeBottom + 1, y0);
											 graphics.drawLine(stripeTop + 2, scanY, stripeBottom + 2, y0);
											 graphics.setColor(roadColor);
										 }
										 scanY = y0;
									 } else {
										 graphics.fillRect(spanX, scanY, spanWidth, 2);
										 if ((seg & 1) == 1 && noStripe == 0) {
											 graphics.setColor(14924584);
											 graphics.fillRect((22 + tiles * 8) / 2 - cut + spanX - 3, scanY, 2, 2);
											 graphics.setColor(roadColor);
										 }
									 }
								 }
								 scanY += 2;
								 xFixed += xStep2;
								 wFixed += wStep2;
							 }
						 }
					 }
				 }
				 segment = seg + 1;
			 } else {
				 segment = seg + 1;
				 rowSegment++;
			 }
		 }
		 if (exitFrame >= 0) {
			 sprites[2].drawFrame(exitType, exitX, exitTop, 0, exitFrame);
		 }
		 clipLeft[rowCount] = 0;
		 clipWidth[rowCount] = 128;
	}
	 
	 private static void updatePlayer(int delta){
		 frameTick++;
		 playerAlive 	=false;
		 player.tick(delta);
		 player.decayTimers(delta);
	 
		 for(int i = 0; i < 2; ++i) {
			 enemySprites[i].thinkTick(delta);
			 enemySprites[i].decayTimers(delta);
		 }
	 
		 for(int i = 0; i < frameCounts[mapCells[cursorRow][cursorCol]]; ++i) {
			 if(actors[i] != null){
				 actors[i].think(delta);
				 actors[i].decayTimers(delta);
			 }
		 }
	 
		 currentTrack2.update(delta);
		 fadeInTicks = 0;
		 currentTrack2.decayTimers(delta);
		 try {
			 player.scanAhead();
		 }catch(Exception ex){
		 }
	 
		 if(!player.crashed) {
			 for(int i = 0; i < frameCounts[mapCells[cursorRow][cursorCol]]; ++i) {
				 if(actors[i] != null && actors[i].active && actors[i].checkCollision(player, false) && gameMode == 1) {
					 heatValues[carType] = 0;
				 }
			 }
	 
			 for(int i = 0; i < 2; ++i) {
				 if(enemySprites[i] != null && enemySprites[i].active && enemySprites[i].checkCollision(player, false)) {
					 fadeInTicks |= 2;
				 }
			 }
		 }
	 
		 if(!player.crashed && currentTrack2.active) {
			 currentTrack2.scanAhead();
			 currentTrack2.checkCollision(player, false);
		 }
	 
		 exitY = 83 + (hudPosition >> 1) - (cameraLock + 1);
	 
		 doorState = player.segment;		 
		 camYOffset = player.segPos - (720 + animPhase);
	 
		 if(doorState >= 0 && doorState < tileHeights[player.trackId]) {	 
			 if(camYOffset < 0) {
				 camYOffset += 1024;
				 doorState--;
				 itemCount = (-blobData[segmentOffsets[player.trackId] + player.segment] >> 10) - animFrame; 
				 camHeight = player.laneOffset;
				 camHeight -= sinTable[512 - itemCount & 0x7ff] << 10 >> 12;
				 camHeight -= sinTable[512 - (itemCount + blobData[segmentOffsets[player.trackId] + player.segment]) & 0x7ff] * player.segPos >> 12;
			 } else {
				 itemCount = (blobData[segmentOffsets[player.trackId] + player.segment] * 1024 >> 10) - animFrame;	 
				 camHeight = player.laneOffset - (sinTable[512 - itemCount & 0x7ff] * player.segPos >> 12);	 				 
			 }
	 
			 camHeight += cameraDrift;
			 int phase = headingOffset + mixEnd;
			 panX = (swayBase + (128 * ((phase << 7) / bossPhase & 0x7ff) >> 11)) % 128;	 
			 int angle = horizonPhase + (frameDeltaY[segmentOffsets[player.trackId] + player.segment] * player.segPos >> 10);
			 actorRadius = sinTable[512 - angle & 0x7ff] << 10 >> 12;
		 } else {
			 itemCount = -animFrame;
			 camHeight = player.laneOffset - (sinTable[512 - itemCount & 0x7ff] * player.segPos >> 12);
			 int phase = heading;
			 panX = (swayBase + (128 * ((phase << 7) / bossPhase & 0x7ff) >> 11)) % 128;
			 int angle = horizonPhase;
			 actorRadius = sinTable[512 - angle & 0x7ff] << 10 >> 12;
		 }

		 chooseTarget();
	 }

	 private static void applyAction(int action) {
		 if(action == 0) {
			 if(activeTarget != null) {
				 if(gameMode == 1) {
					 heatValues[carType] -= 100;
				 } else {
					 activeTarget.damage(actionTable[player.shapeIdx][0]);
				 }
	 
				 fadeInTicks |= 64;
			 }
		 } else if(action == 100) {
			 if(activeTarget != null) {
				 activeTarget.damage(actionTable[player.shapeIdx][0]);
				 fadeInTicks |= 32;
			 }
		 } else if(action == 1) {
			 if(activeTarget != null) {
				 activeTarget.stunned = true;
				 fadeInTicks |= 64;
			 }
		 } else if(action == 2) {
			 clearTile(player.trackId, actionSegment);
			 triggerAlert();
		 }
	 }

	 private static void chooseTarget() {
		 if(autoAimEnabled && actionReady > 0) {
			 if(player.stepTimer > 0 && playerAlive) {
				 applyAction(actionType);
	 
				 if(gameMode == 4 && tileFlags[player.trackId] == cellLimits[carType]) {
					 if(actionType == 4 || actionType == 6) {
						 heatValues[mapCells[cursorRow][cursorCol]]--;
						 return;
					 }
	 
					 heatValues[mapCells[cursorRow][cursorCol]] -= 2;
				 }
				 return;
			 } 
	 
			 int found = 0;
			 int step = 0;
			 CarAgent target = null;
			 int range = actionTable[player.shapeIdx][1];
			 // try each action kind in order until one finds something in range
			 for(; found == 0 && step < actionSequence.length; ++step) {
				 if(actionSequence[step] == 0) {
					 if((target = player.findClosest(actors, 2, 0, range * 1024)) != null) {
						 found = 1;
					 }
				 } else if(actionSequence[step] == 100) {
					 int distance;
					 if(currentTrack2 != null && currentTrack2.active && (distance = currentTrack2.distanceTo(player)) >= 0 && distance < range * 1024
							 && distance < Integer.MAX_VALUE){						
						 target = currentTrack2;	 
						 found = 1;
					 }
				 } else if(actionSequence[step] == 1) {
					 if((target = player.findClosest(enemySprites, 2, 0, range * 1024)) != null && target.speed <= 0) {
						 target = null;
					 }
					 if(target != null) {
						 found = 1;
					 }
				 } else if(actionSequence[step] == 2) {
					 int segment = player.prevSegment;
					 do {
						 if(segment == player.segment + range) {
							 break;
						 }
						 segment++;
						 int tile = getTileAt(player.trackId, player.lookupRow, segment);
						 if((tile & 0xf000) == 4096) {
							 int kind = cellFlags[tile & 0x7ff] & 0xff;
							 int count = itemCounts[kind];
							 if(attackBoxes[kind] != null && count == 0) {
								 found = 1;
								 actionSegment = segment;
								 CarAgent.nitroTarget	= attackBoxes[kind][0];
								 CarAgent.nitroCount = attackBoxes[kind][1];
							 }
						 }
					 } while(found == 0);
				 }
			 }
	 
			 if(found == 0) {
				 actionType = 6;
				 return;
			 }
	 
			 actionType = step - 1;
	 
			 if(target != null) {
				 camCurX = target.camX;
				 camCurY = target.camY;
				 camCurZ = target.camZ;
				 activeTarget = target;
			 }
		 } else {
			 actionType = 6;
		 }
	 }
	 
	 private static void drawTargetMarker() {
		 if(actionType != 6 && actionType != 4) {
			 if(playerAlive) {
				 CarAgent.hudRenderer.setMenu(5, camCurX, camCurY - 3, 0);
			 } else {
				 CarAgent.hudRenderer.setMenu(4, camCurX, camCurY - 3, 0);
			 }
		 } 
	 
		 if(dialogW <= 819) {
			 int offset 	= 0;
			 if(camCurZ < 4096) {
				 offset = (4096 - camCurZ) / 200;
			 }
	 
			 int flip;
			 if(player.facingLeft) {
				 flip = 1;
				 offset = -offset;
			 } else {
				 flip = 0;
			 }
	 
			 CarAgent.collisionGrid.drawSegment(flip, camCurX + offset, camCurY, 0, dialogW, 819, -1);
			 dialogW += animDelay;
		 }
	 }
	 
	 public static void triggerAlert() {
		 fadeInTicks |= 4;
		 alertLevel2 += 20;
	 
		 if(currentLevel == 0 && (cursorRow > 1 || cursorRow == 1 && cursorCol >= 1) || currentLevel > 0) {
			 if( eventCounter != 0) {
				 accumulatedBonus =  accumulatedBonus +  eventCounter;
			 }
	 
			 eventCounter = 50;
			 animTimer2 = 0;	 
			 effectTimer = 0;	 		 
			 effectPhase = 3;
		 }  
	 }
	 
	 public static int getTileAt(int track, int row, int segment) {
		 short tile	= 0;
	 
		 if(segment < tileHeights[track] && segment >= 0) {
			 tile = cellValueRows[track][segment];
		 }
	 
		 return tile;
	 }
	 
	 public static void clearTile(int track, int segment) {
		 if(segment < tileHeights[track] && segment >= 0) {
			 cellValueRows[track][segment] = 0;
		 }
	 } 
	}
