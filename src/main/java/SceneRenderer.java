/*
 * Draws one frame of a lane-based pseudo-3D driving view and runs the per-tick work for a few game
 * states. tick calls drawFrame, which fills the sky band inside the window stored at index 6 of
 * clipLeft and clipWidths, draws the cars, then calls drawObjects. drawObjects runs drawRoadFills,
 * then drawRoadEdges, then walks the screen slots from far to near drawing walls, polygon models,
 * roadside blocks, sprites and the cars queued for each slot. The passes share state through
 * GameState: drawRoadFills stores a clip window per slot in clipYs, clipLeft and clipWidths and
 * pulls clipBottom up as it works from near to far, and the later passes clip against those
 * windows, so the fill pass must run first. Screen coordinates assume a 176-pixel-wide view
 * between rows 54 and 186, and projectPoint maps a slot-relative point into that view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SceneRenderer {

	/**
	 * Draws the road surface two pixel rows at a time for each visible slot, near to far, using
	 * the road image whose width best fits the slot. Past the track end it also draws a solid
	 * junction band and a single end marker. It reads the per-slot clipLeft and clipWidths windows
	 * that drawRoadFills left behind this frame, and resets clipBottom itself.
	 */
	private static void drawRoadEdges()
	{
		boolean hide = false;
		// The hide test applies only once the player has run past the track length plus
		// sectionPadding without moving backward; before that, the road pass always draws.
		if (GameState.player.smoothedSpeed >= 0 && GameState.player.trackPos > GameState.trackLength[GameState.player.trackId] + GameState.sectionPadding)
		{
			// Four 512-wide camera angle bands, centred on 512, 0, -512 and ±1024, each check
			// their own neighbors side. A side entry of 255 hides the whole road pass.
			if (GameState.cameraAngle > 256 && GameState.cameraAngle <= 768 && GameState.neighbors[GameState.curRouteIdx][0] == 255)
				hide = true;
			else if (GameState.cameraAngle > -256 && GameState.cameraAngle <= 256 && GameState.neighbors[GameState.curRouteIdx][1] == 255)
				hide = true;
			else if (GameState.cameraAngle > -768 && GameState.cameraAngle <= -256 && GameState.neighbors[GameState.curRouteIdx][2] == 255)
				hide = true;
			else if (((GameState.cameraAngle > -1280 && GameState.cameraAngle <= -768) || (GameState.cameraAngle > 768 && GameState.cameraAngle <= 1280)) && GameState.neighbors[GameState.curRouteIdx][3] == 255)
				hide = true;
		}

		int stripeScreenX = 0;
		int stripeImgIdx = -1;
		int stripeStyle = 0;
		// halfSpacing marks the middle of the connecting stretch beyond the track end; rows within
		// two of it form the junction band drawn below.
		int halfSpacing = GameState.laneWidths[GameState.curRouteIdx] / 2;

		// side facing the player's own road
		int curSeg = 0;
		// If no side lists the player's track, curSeg stays 0; if several do, the last one found
		// wins.
		for (int side = 0; side < 4; side++)
		{
			if (GameState.neighbors[GameState.curRouteIdx][side] == GameState.player.trackId)
				curSeg = (side + 2) % 4;
		}

		// leftSeg and rightSeg are the sides on either hand of curSeg, wrapping round the four
		// sides: curSeg 0 gives 3 and 1, and curSeg 3 gives 2 and 0.
		int leftSeg = (curSeg == 0) ? 3 : curSeg - 1;
		int rightSeg = (curSeg + 1) % 4;
		int scanRow = GameState.cameraPos;
		// clipBottom starts at the bottom of the game view, row 186. Each drawn slot moves it up
		// to the top of what it drew, so farther slots never paint over nearer ones.
		GameState.clipBottom = 186;
		int clipTopCur = 186;
		int clipXAdj = 0 - GameState.cameraX;
		GameState.clipGameView();
		// Starts far below any screen row; it is lowered to the highest top edge among drawn slots
		// and becomes the bottom of the end marker.
		int stripeScreenY = 999999;
		GameState.graphics.setColor(16711680);
		// rowBase keeps the signed starting row and is bumped for each skipped slot; it feeds
		// rowDiff, which places a slot relative to the track end.
		int rowBase = scanRow;
		if (scanRow < 0)
			scanRow = -scanRow;
		// Six slots normally, eight while scrollState is non-negative. Every slot also reads the
		// entry after it, so the seg arrays need slotCount + 1 entries.
		int slotCount = 6;
		if (GameState.scrollState >= 0)
			slotCount += 2;
		for (int curSlot = 0; curSlot < slotCount; curSlot++)
		{
			// Wraps the scan row into the track; the trackLength of the player's track must be
			// non-zero.
			int trackRow = scanRow % GameState.trackLength[GameState.player.trackId];
			// While not scrolling, a slot sitting exactly at the track end or at row 0 sets viewY
			// to the negated height of that slot.
			if (GameState.scrollState < 0 && (GameState.segRow[curSlot] == GameState.trackLength[GameState.player.trackId] || GameState.segRow[curSlot] == 0))
				GameState.viewY = -GameState.segHeight[curSlot];
			// A slot is drawn only when both its near and far ends have a projected width and the
			// road is not hidden; otherwise it just advances the scan row.
			if (GameState.segScreenWidth[curSlot] != 0 && GameState.segScreenWidth[curSlot + 1] != 0 && !hide)
			{
				int curXL = GameState.segScreenX[curSlot];
				int curYL = GameState.segScreenY[curSlot];
				int curScaleL = GameState.segScreenWidth[curSlot];
				int nxtXL = GameState.segScreenX[curSlot + 1];
				int nxtYL = GameState.segScreenY[curSlot + 1];
				int nxtScaleL = GameState.segScreenWidth[curSlot + 1];
				// A far end lower on screen than the near end means the surface faces away.
				// Nothing is drawn, but clipTopCur moves up to the near row and is stored as this
				// slot's top clip.
				if (curYL < nxtYL)
				{
					clipTopCur = Math.min(curYL, clipTopCur);
					GameState.clipYs[curSlot] = clipTopCur;
				}
				else if (curYL >= nxtYL)
				{
					// Start at the near row, but at least two rows above clipBottom so the first
					// 2-pixel row is not hidden behind nearer slots, and never below row 184.
					int curY = curYL;
					if (curYL >= GameState.clipBottom)
						curY = GameState.clipBottom - 2;
					else if (curY >= 186)
						curY = 184;
					// Rows above 54 lie outside the game view, so the walk stops there even if the
					// far end projects higher.
					int boundY = Math.max(nxtYL, 54);
					// Skips slots with no rows left to draw, or whose horizontal window
					// drawRoadFills closed to zero width.
					if (curY >= boundY && GameState.clipWidths[curSlot] > 0)
					{
						// Keeps the highest top row among drawn slots for the end marker.
						if (stripeScreenY > boundY)
							stripeScreenY = boundY;
						// Per-row steps in 16.16 fixed point, over the unclamped rows. The divisor
						// is always at most -1 because curYL >= nxtYL, so it is never zero and
						// the steps run upward. Example: curXL 10, nxtXL 30, curYL 100, nxtYL 60
						// gives dx = (20 << 16) / -41.
						int dx = ((nxtXL - curXL) << 16) / (nxtYL - curYL - 1);
						int dw = ((nxtScaleL - curScaleL) << 16) / (nxtYL - curYL - 1);
						// Starts from the near end and steps to the clamped start row. curY -
						// curYL is zero or negative, so with the negative divisor this moves
						// towards the far end. The doubling below is there because the loop
						// advances two rows per step.
						int curX = curXL << 16;
						curX += (curY - curYL) * dx;
						int curOnCamZone = curScaleL << 16;
						curOnCamZone += (curY - curYL) * dw;
						dx <<= 1;
						dw <<= 1;
						int nextClipBottom;
						// With no lanes the slot draws nothing, and its whole span up to boundY
						// counts as covered.
						if (0 < GameState.lanesPerRoad)
						{
							Image imgSet[] = GameState.roadImages[0];
							// rowDiff is 0 at the track end for the first slot and counts slots
							// past it; each skipped slot adds one more through rowBase. The marker
							// and junction logic compare this value with halfSpacing.
							int rowDiff = rowBase + curSlot - GameState.trackLength[GameState.player.trackId];
							// On the two middle rows of the connecting stretch, when the road does
							// not continue on curSeg's side, this works out the end marker that
							// stands across the road.
							if ((rowDiff == halfSpacing || rowDiff == halfSpacing - 1) && GameState.neighbors[GameState.curRouteIdx][curSeg] == 255)
							{
								int zoneWidth = curOnCamZone >> 16;
								int curWidth = zoneWidth - 22;
								// Rounds the slot width down to 22 plus a multiple of 8, the same
								// stepping the image index uses, and centres it. For example,
								// zoneWidth 60 gives curWidth 38 and stripeWidth 22 + 4*8 = 54,
								// which puts stripeCurXL 3 pixels right of the slot's left edge.
								int stripeWidth = 22 + (curWidth >> 3) * 8;
								int stripeCurXL = (curX >> 16) - ((stripeWidth - zoneWidth) >> 1);
								if (stripeWidth > 0)
								{
									// Style 15 by default, 17 when roads continue on both the left
									// and right sides, and 16 when only the right side continues.
									stripeStyle = 15;
									if (GameState.neighbors[GameState.curRouteIdx][leftSeg] != 255 && GameState.neighbors[GameState.curRouteIdx][rightSeg] != 255)
										stripeStyle = 17;
									else if (GameState.neighbors[GameState.curRouteIdx][rightSeg] != 255)
										stripeStyle = 16;
									int stripeDepth = GameState.segDepth[curSlot];
									// Marker scale in 4.12 fixed point, capped at 4096, shrinking
									// with depth and growing with speed.
									int stripeScreenScale = Math.min(4096, ((520 + GameState.speed) << 12) / stripeDepth);
									if (stripeScreenScale > 4096)
										stripeScreenScale = 4096;
									// Splits the scale into three sizes: 1 to 1365 picks 0, 1366
									// to 2730 picks 1, and 2731 to 4096 picks 2. A scale of 0
									// gives -1, which leaves the marker undrawn.
									stripeImgIdx = (3 * stripeScreenScale - 1) >> 12;
									stripeScreenX = stripeCurXL + stripeWidth / 2;
								}
							}
							// Rows within two of the middle form the junction band. They are
							// painted as flat colour with a centre dash instead of the road image.
							int roadColor = 0;
							boolean drawDashes = false;
							if (halfSpacing - 2 <= rowDiff && rowDiff <= halfSpacing + 2)
							{
								GameState.graphics.setColor(9150886);
								roadColor = 9150886;
								drawDashes = true;
							}
							while (curY >= boundY)
							{
								int zoneWidth = curOnCamZone >> 16;
								// Picks the road image for this row's width with the same
								// 22-plus-multiple-of-8 stepping, capped at the last image: width
								// 54 gives index 4.
								int imgIdxCur = (zoneWidth - 22) >> 3;
								if (imgIdxCur >= imgSet.length - 1)
									imgIdxCur = imgSet.length - 1;
								int imgWidth = imgSet[imgIdxCur].getWidth();
								// Centres the image on the slot's interpolated left edge plus half
								// its width.
								int curDrawX = (curX >> 16) - ((imgWidth - zoneWidth) >> 1);
								int clipXUse = GameState.imageOffsets[imgIdxCur] * 0;
								curDrawX += clipXUse;
								int curWidth = imgWidth - (clipXUse + GameState.imageOffsets[imgIdxCur] * 0);
								// Trims the row to this slot's window from drawRoadFills. Trimming
								// on the left also moves the source offset clipXUse, so the
								// visible part of the image stays aligned with the road.
								int excess = curDrawX - GameState.clipLeft[curSlot];
								if (excess < 0)
								{
									curWidth += excess;
									clipXUse -= excess;
									curDrawX = GameState.clipLeft[curSlot];
								}
								excess = GameState.clipLeft[curSlot] + GameState.clipWidths[curSlot] - (curDrawX + curWidth);
								if (excess < 0)
									curWidth += excess;
								if (curWidth > 0)
								{
									// On the two middle rows the band is widened to the screen's
									// left edge when a road leads off on the left, and to 176
									// pixels from its start when one leads off on the right.
									if (rowDiff == halfSpacing || rowDiff == halfSpacing - 1)
									{
										if (GameState.neighbors[GameState.curRouteIdx][leftSeg] != 255)
										{
											curWidth += curDrawX;
											curDrawX = 0;
										}
										if (GameState.neighbors[GameState.curRouteIdx][rightSeg] != 255)
										{
											curWidth = 176;
										}
									}
									// Normal rows copy a 2-pixel-high slice of the road image,
									// starting at source column clipXUse.
									if (!drawDashes)
										GameState.drawRegionClipped(GameState.graphics, imgSet[imgIdxCur], clipXUse, 0, curWidth, 2, 0, curDrawX, curY, Graphics.TOP | Graphics.LEFT);
									else
									{
										GameState.graphics.fillRect(curDrawX, curY, curWidth, 2);
										// Odd track rows get a 6-pixel dash centred at half the
										// nominal image width. The band colour is then restored
										// for the next row.
										if (drawDashes && (trackRow & 1) == 1)
										{
											GameState.graphics.setColor(14990376);
											GameState.graphics.fillRect((22 + imgIdxCur * 8) / 2 - clipXUse + curDrawX - 3, curY, 6, 2);
											GameState.graphics.setColor(roadColor);
										}
									}
								}
								// Moves two rows up and steps x and width by the doubled deltas.
								curY -= 2;
								curX -= dx;
								curOnCamZone -= dw;
							}
							// A closed side stops the pass here: once the middle rows are drawn
							// with no road on curSeg's side, no farther slots are drawn and
							// clipBottom keeps its previous value.
							if ((rowDiff == halfSpacing || rowDiff == halfSpacing - 1) && GameState.neighbors[GameState.curRouteIdx][curSeg] == 255)
								break;
							// curY ended one step past the last drawn row, so curY + 2 is the top
							// of that row and becomes the limit for farther slots.
							nextClipBottom = curY + 2;
						}
						else
							nextClipBottom = boundY;
						GameState.clipBottom = nextClipBottom;
					}
				}
				// scanRow follows trackRow, so rows wrap within the track from slot to slot.
				scanRow = trackRow + 1;
			}
			else
			{
				scanRow = trackRow + 1;
				rowBase++;
			}
		}
		// The marker is drawn once, after all slots. It is bottom-centred on the highest drawn row
		// and uses the last slot that qualified.
		if (stripeImgIdx >= 0)
		{
			GameState.graphics.drawImage(GameState.markerImages[stripeStyle][stripeImgIdx], stripeScreenX, stripeScreenY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// The entry just past the last slot gets the full 176-pixel window starting at the
		// camera's x offset. With six slots this is entry 6, the window drawFrame reads for the
		// sky.
		GameState.clipLeft[slotCount] = clipXAdj;
		GameState.clipWidths[slotCount] = 176;
	}

	/**
	 * Fills the scenery beside and under the road for each slot, near to far, and leaves behind
	 * the per-slot clip windows the later passes use. Side-fill tiles paint whole columns from row
	 * 54 down to clipBottom beyond the road edges and narrow the open horizontal window. Other
	 * slots fill the ground band between their near and far rows and pull clipBottom up to the far
	 * row.
	 */
	private static void drawRoadFills()
	{
		// Lane cut values and the side-fill run state carry from one slot to the next; rows beyond
		// the track keep the cut values of the last track row read.
		int curSharedFlags = 0, curSharedSpace = 0;
		int prevSharedFlags = 0, prevSharedSpace = 0;
		boolean prevLeftPaintBg = false;
		boolean penLeft = false;
		boolean penRight = false;
		int scanRow = GameState.cameraPos;
		GameState.clipBottom = 186;
		int clipTopCur = 186;
		int clipXAdj = 0 - GameState.cameraX;
		// clipXAdj and clipRightAdj are the left edge and width of the horizontal window still
		// open; clipXMaxPrev is its right edge as of the previous slot.
		int clipRightAdj = 176;
		int clipXMaxPrev = clipXAdj + 176;
		GameState.clipGameView();
		if (scanRow < 0)
			scanRow = -scanRow;
		int slotCount = 6;
		if (GameState.scrollState >= 0)
			slotCount += 2;
		for (int curSeg = 0; curSeg < slotCount; curSeg++)
		{
			byte curTile;
			boolean mirror;
			// Rows on the player's track read trackTiles. Any other row reads the current route's
			// mirror table, counted from the track end and clamped to its last entry.
			if (scanRow >= 0 && scanRow < GameState.trackLength[GameState.player.trackId])
			{
				curTile = GameState.trackTiles[GameState.player.trackId][scanRow];
				mirror = false;
			}
			else
			{
				mirror = true;
				int mirrorRow = (scanRow < 0) ? GameState.trackTotal + scanRow : scanRow - GameState.trackLength[GameState.player.trackId];
				if (mirrorRow > GameState.trackTotal - 1)
					mirrorRow = GameState.trackTotal - 1;
				curTile = GameState.trackTilesMirror[GameState.curRouteIdx][mirrorRow];
			}
			int trackRow = scanRow % GameState.trackLength[GameState.player.trackId];
			boolean leftFilled = false;
			boolean rightFilled = false;
			if (GameState.segScreenWidth[curSeg] != 0 && GameState.segScreenWidth[curSeg + 1] != 0)
			{
				// Stores the window as it stands before this slot's own fills. drawRoadEdges trims
				// road rows to it, and drawObjects clips objects to it.
				GameState.clipYs[curSeg] = clipTopCur;
				GameState.clipLeft[curSeg] = clipXAdj;
				GameState.clipWidths[curSeg] = clipRightAdj;
				int curXL = GameState.segScreenX[curSeg];
				int curYL = GameState.segScreenY[curSeg];
				int curScaleL = GameState.segScreenWidth[curSeg];
				int nxtXL = GameState.segScreenX[curSeg + 1];
				int nxtYL = GameState.segScreenY[curSeg + 1];
				int nxtScaleL = GameState.segScreenWidth[curSeg + 1];
				if (!mirror)
				{
					// curSharedFlags (bits 2-3) counts lanes removed from the left edge and
					// curSharedSpace (bits 4-5) lanes removed from the right, as the narrowing
					// below uses them.
					curSharedFlags = GameState.laneData[GameState.laneDataOffset[GameState.player.trackId] + trackRow] >> 2 & 3;
					curSharedSpace = GameState.laneData[GameState.laneDataOffset[GameState.player.trackId] + trackRow] >> 4 & 3;
				}
				// road edges narrowed by the lanes that are cut off
				int roadXL, roadXR, roadWL, roadWR;
				if (curSharedFlags <= 0 && curSharedSpace <= 0)
				{
					roadXL = curXL;
					roadXR = nxtXL;
					roadWL = curScaleL;
					roadWR = nxtScaleL;
				}
				else if (curSharedFlags + curSharedSpace >= GameState.lanesPerRoad)
				{
					// When the cut lanes cover the whole road, both ends collapse to zero width at
					// the road centre.
					roadXL = curXL + (curScaleL >> 1);
					roadXR = nxtXL + (nxtScaleL >> 1);
					roadWL = 0;
					roadWR = 0;
				}
				else
				{
					// Otherwise each end is split into equal lanes: scale 120 with 3 lanes and one
					// lane cut on the left gives a lane of 40, a left edge 40 pixels in, and a
					// width of 80.
					int curLaneSpace = curScaleL / GameState.lanesPerRoad;
					int nxtLaneSpace = nxtScaleL / GameState.lanesPerRoad;
					int curLaneOff = curLaneSpace * curSharedFlags;
					int nxtLaneOff = nxtLaneSpace * curSharedFlags;
					roadXL = curXL + curLaneOff;
					roadWL = curScaleL - (curLaneOff + curLaneSpace * curSharedSpace);
					roadXR = nxtXL + nxtLaneOff;
					roadWR = nxtScaleL - (nxtLaneOff + nxtLaneSpace * curSharedSpace);
				}
				// A change in the lane cut ends the current side-fill run, so the next side-fill
				// slot reads its sides afresh.
				if (curSharedFlags != prevSharedFlags || curSharedSpace != prevSharedSpace)
					prevLeftPaintBg = false;
				prevSharedFlags = curSharedFlags;
				prevSharedSpace = curSharedSpace;
				// Only slots whose near row is not above the view top (54) and whose far row is
				// not below the bottom (186) are filled.
				if (curYL >= 54 && nxtYL <= 186)
				{
					int segDepth = GameState.segDepth[curSeg];
					// Fog weight is 0 up to fogStart, then rises by 256 over the span to fogEnd:
					// fogStart 1000, fogEnd 3000 and depth 2000 give 128.
					int distNorm = segDepth > GameState.fogStart ? ((segDepth - GameState.fogStart) << 8) / (GameState.fogEnd - GameState.fogStart) : 0;
					// Tiles whose top two bits are 10 paint the area beside the road. Bit 0
					// selects the left side and bit 1 the right; both are read only at the start
					// of a run, so the run keeps its sides.
					if (!mirror && (curTile & 0xc0) == 128)
					{
						if (!prevLeftPaintBg)
						{
							penLeft = (curTile & 1) != 0;
							penRight = (curTile & 2) != 0;
						}
						// The colour alternates with row parity, shifted by one row when the
						// player is reversed, then fades towards fogColor.
						int arrowColor = (((GameState.player.reversed ? trackRow + 1 : trackRow) & 1) == 0) ? GameState.grassColor1 : GameState.grassColor2;
						arrowColor = Canvas3D.blendColor(GameState.fogColor, arrowColor, distNorm);
						GameState.graphics.setColor(arrowColor);
						// The side columns run from the view top down to clipBottom as it stood
						// before this slot.
						int clipYBottom = GameState.clipBottom;
						if (penLeft)
						{
							int clipXPrev;
							int clipXCur;
							// clipXPrev and clipXCur become the smaller and larger of the road's
							// left edge at the near and far ends. When the near edge is the
							// larger, the slot's own window is narrowed to start there, keeping
							// its right edge.
							if (roadXL < roadXR)
							{
								clipXPrev = roadXL;
								clipXCur = roadXR;
							}
							else
							{
								clipXPrev = roadXR;
								clipXCur = roadXL;
								if (roadXL > clipXAdj)
								{
									GameState.clipWidths[curSeg] += GameState.clipLeft[curSeg] - clipXCur;
									GameState.clipLeft[curSeg] = clipXCur;
								}
							}
							int fillRight = Math.min(clipXCur, clipXMaxPrev);
							if (fillRight > clipXAdj)
							{
								// The first slot, or the first slot of a run, fills from the
								// screen's left edge; otherwise the fill starts at the smaller
								// road edge.
								if (!prevLeftPaintBg || curSeg == 0)
									clipXPrev = 0 - GameState.cameraX;
								int fillLeft = Math.max(clipXPrev, clipXAdj);
								// Paints the column, then closes the open window up to its right
								// edge: with the window at 0 and 176 wide, fillRight 40 leaves it
								// at 40 and 136 wide.
								GameState.graphics.fillRect(fillLeft, 54, fillRight - fillLeft, clipYBottom - 54);
								clipRightAdj += clipXAdj - fillRight;
								clipXAdj = fillRight;
							}
							leftFilled = true;
						}
						if (penRight)
						{
							// Mirrors the left case on the road's right edge. After the swap,
							// clipXCur is the smaller edge and clipXPrev the larger; when the far
							// edge lies right of the near one inside the open window, the slot
							// window is cut to end at the near edge.
							int clipXPrev = roadXL + roadWL;
							int clipXCur = roadXR + roadWR;
							if (clipXCur > clipXPrev)
							{
								int swap = clipXPrev;
								clipXPrev = clipXCur;
								clipXCur = swap;
								if (swap < clipXMaxPrev)
									GameState.clipWidths[curSeg] = clipXCur - GameState.clipLeft[curSeg];
							}
							int fillLeft = Math.max(clipXCur, clipXAdj);
							if (fillLeft < clipXMaxPrev)
							{
								// A run start fills out to the screen's right edge; the open
								// window then ends at fillLeft.
								if (!prevLeftPaintBg || curSeg == 0)
									clipXPrev = 176 - GameState.cameraX;
								int fillRight = Math.min(clipXPrev, clipXMaxPrev);
								GameState.graphics.fillRect(fillLeft, 54, fillRight - fillLeft, clipYBottom - 54);
								clipRightAdj = fillLeft - clipXAdj;
							}
							rightFilled = true;
						}
						prevLeftPaintBg = true;
					}
					// The right limit for the next slot follows the window as narrowed here.
					clipXMaxPrev = clipXAdj + clipRightAdj;
					// Same away-facing test as in drawRoadEdges: only the top clip moves.
					if (curYL < nxtYL)
					{
						clipTopCur = Math.min(curYL, clipTopCur);
						GameState.clipYs[curSeg] = clipTopCur;
					}
					else if (curYL >= nxtYL)
					{
						// Same start-row clamping as in drawRoadEdges, so both passes agree on
						// each slot's band.
						int curY = curYL;
						if (curYL >= GameState.clipBottom)
							curY = GameState.clipBottom - 2;
						else if (curY >= 186)
							curY = 184;
						int boundY = Math.max(nxtYL, 54);
						if (curY >= boundY && GameState.clipWidths[curSeg] > 0)
						{
							// Ground colour alternates by row and fades towards altFogColor. Tiles
							// with top bits 01 instead take a palette colour chosen by their low
							// four bits and row parity, faded towards fogColor.
							int groundColor = (((GameState.player.reversed ? trackRow + 1 : trackRow) & 1) == 0) ? GameState.groundColor1 : GameState.groundColor2;
							int fillColor = Canvas3D.blendColor(GameState.altFogColor, groundColor, distNorm);
							if ((curTile & 0xc0) == 64)
							{
								int paletteColor = GameState.paletteIdx[curTile & 0xf][trackRow & 1];
								fillColor = Canvas3D.blendColor(GameState.fogColor, paletteColor, distNorm);
							}
							// When both sides were painted as columns, the ground band is already
							// covered. Otherwise the full-width band is filled from boundY down to
							// the near row, or to clipBottom if that is higher.
							if (!leftFilled || !rightFilled)
							{
								GameState.graphics.setColor(fillColor);
								GameState.graphics.fillRect(0, boundY, 176, Math.min(curYL, GameState.clipBottom) - boundY);
							}
							// Farther slots are now limited to rows above this slot's far end.
							GameState.clipBottom = boundY;
						}
					}
				}
				scanRow = trackRow + 1;
				// Tile bit 0x20 ends the side-fill run after this slot.
				if ((curTile & 0x20) != 0)
					prevLeftPaintBg = false;
			}
			else
			{
				scanRow = trackRow + 1;
			}
		}
	}

	/**
	 * Draws the whole game view for one tick: the sky, the cars, the road and scenery via
	 * drawObjects, and then the line overlays used for player modes above 2.
	 */
	static void drawFrame() throws Exception
	{
		Canvas3D.beginFrame();
		GameState.clipGameView();
		GameState.clipGameView();
		int ha = GameState.skyImage.getHeight();
		// skyBottom estimates where the sky image would end. If that is below clipBottom, the
		// drawn height ha is cut to the distance from horizonC to clipBottom, and a result of zero
		// or less skips the sky image.
		int skyBottom = (GameState.horizonA + 96) * 206 / 220 + (GameState.horizonB - GameState.horizonA) + ha - 96;
		if (skyBottom > GameState.clipBottom)
			ha = GameState.clipBottom - GameState.horizonC;
		// clipWidths[6], clipLeft[6] and clipBottom are read here before drawObjects refills them,
		// so the sky uses the values already stored, such as those left by the previous frame's
		// road passes.
		if (GameState.clipWidths[6] > 0)
		{
			GameState.clipGameView();
			// A positive skyShift fills a band of that height just above row 54 in skyColorA; a
			// negative one fills a band below row 186 in skyColorB.
			if (GameState.skyShift > 0)
			{
				GameState.graphics.setColor(GameState.skyColorA);
				GameState.graphics.fillRect(0 - GameState.cameraX, 54 - GameState.skyShift, 176, GameState.skyShift);
			}
			else if (GameState.skyShift < 0)
			{
				GameState.graphics.setColor(GameState.skyColorB);
				GameState.graphics.fillRect(0 - GameState.cameraX, 186, 176, -GameState.skyShift);
			}
			GameState.graphics.clipRect(GameState.clipLeft[6], 54, GameState.clipWidths[6], 132);
			// base is 96 unless that would push horizonD past clipBottom. It feeds the height of
			// the plain colour fill drawn from row 54 when horizonD is below 54.
			int base = 96;
			if (GameState.horizonD + 96 > GameState.clipBottom)
				base = GameState.clipBottom - GameState.horizonD;
			if (GameState.horizonD > 54)
			{
				GameState.graphics.setColor(GameState.skyColorA);
				GameState.graphics.fillRect(0 - GameState.cameraX, 54, 176, (GameState.horizonA + base) * 206 / 220 - base - 54);
			}
			if (ha > 0)
			{
				// Tiles the sky across the screen with the first tile starting just left of 0.
				// Width 64 and skyOffset - cameraX = 100 give 36 - 64 = -28, then tiles at 36, 100
				// and 164; a remainder of 0 starts at 0 instead of -64.
				int offset = (GameState.skyOffset - GameState.cameraX) % GameState.skyImage.getWidth() - GameState.skyImage.getWidth();
				if (offset == -GameState.skyImage.getWidth())
					offset = 0;
				int x = offset;
				while (x < 176)
				{
					GameState.graphics.drawImage(GameState.skyImage, x, GameState.horizonC - GameState.skyLift - 1, Graphics.TOP | Graphics.LEFT);
					x += GameState.skyImage.getWidth();
				}
			}
		}
		// Cars are drawn in group order, then the central car; the player's car is left out in
		// states 74, 76 and 77.
		for (int j = 0; j < 2; j++)
			Canvas3D.drawCar(GameState.carGroupA[j]);
		for (int j = 0; j < 2; j++)
			Canvas3D.drawCar(GameState.carGroupB[j]);
		for (int j = 0; j < 3; j++)
			if (GameState.carGroupC[j] != null)
				Canvas3D.drawCar(GameState.carGroupC[j]);
		Canvas3D.drawCar(GameState.centralCar);
		if (GameState.state != 76 && GameState.state != 77 && GameState.state != 74)
			Canvas3D.drawCar(GameState.player);
		drawObjects();
		// Player modes above 2 add five radial lines around a centre at (88, 113 + radialOffsetY).
		// Angles use a 2048-step circle, with the cosine read as sin[512 - a]. Each line runs from
		// radius 20 to segP, and its far end is shifted by the radialShiftX that drawObjects set.
		if (GameState.player.mode > 2)
		{
			GameState.clipGameView();
			GameState.setClip(1, 55, 174, 130);
			for (int i = 0; i < 5; i++)
			{
				int cosT = Canvas3D.sin[(512 - GameState.radialLines[i][0]) & 0x7ff] << 4;
				int sinT = Canvas3D.sin[GameState.radialLines[i][0] & 0x7ff] << 4;
				int segP = (60 - GameState.radialOffsetY + GameState.radialLines[i][1]) / 10;
				// Angles from 624 to 1416 take radialColorA; the rest take radialColorB.
				if (GameState.radialLines[i][0] >= 624 && GameState.radialLines[i][0] <= 1416)
					GameState.graphics.setColor(GameState.radialColorA);
				else
					GameState.graphics.setColor(GameState.radialColorB);
				GameState.graphics.drawLine(88 + ((cosT * 20) >> 12), 113 + GameState.radialOffsetY + ((sinT * 20) >> 12), 88 + GameState.radialShiftX + ((cosT * segP) >> 12), 113 + GameState.radialOffsetY + ((sinT * segP) >> 12));
			}
			if (GameState.player.mode > 3)
			{
				// Modes above 3 cycle through the eight decal sets, changing every two frames.
				// Each point is three entries: x, y, and a value that becomes the end row.
				int idx = (GameState.frameCount >> 1) & 7;
				int list[] = GameState.decalSets[idx];
				for (int i = 0; i < list.length; i++)
				{
					int offset = list[i] * 3;
					int x = GameState.decalPoints[offset] + GameState.player.shakeX - GameState.player.steerAngle * 15;
					int y = GameState.decalPoints[offset + 1] + GameState.player.shakeY;
					// z is the end row, 186 minus the third entry. endX uses similar triangles
					// along the line from (x, y) to the vanishing point, read at row z: x 40, y
					// 165 and z 145 give ((48 << 12) / -40 * -20) >> 12 = 23, so endX is 65, about
					// halfway. y equal to 125 is special-cased to avoid dividing by zero.
					int z = 186 - GameState.decalPoints[offset + 2];
					// line towards the vanishing point at (88, 125)
					int endX = y == 125 ? x : 88 - ((((88 - x) << 12) / (125 - y) * (125 - z)) >> 12);
					GameState.graphics.setColor(14600869);
					GameState.graphics.drawLine(x, y, endX, z);
				}
			}
		}
	}

	/**
	 * Blends from and to by t out of 1024, truncating each term separately: from 100, to 300 and t
	 * 256 give 75 + 75 = 150. t 0 returns from, and t 1024 returns to.
	 */
	private static int interpolate(int from, int to, int t)
	{
		return to * t / 1024 + from * (1024 - t) / 1024;
	}

	/**
	 * Runs the road passes, then draws every slot's objects from far to near so nearer ones cover
	 * farther ones. Rows on the player's track, when not scrolling, draw walls with a spanning
	 * top, a gate, the row object and the route marker. Other rows update menuBits and draw
	 * roadside blocks from the route table. Each slot ends with the cars queued for it.
	 */
	private static void drawObjects() throws Exception
	{
		// Scratch record reused for every face; quad faces rewrite it in place.
		short faceData[] = new short[11];
		// radialShiftX is set here for the radial lines drawFrame draws after this call returns.
		GameState.radialShiftX = (GameState.segX[3] - GameState.segX[0]) / 10;
		int trackCount = 6;
		if (GameState.scrollState >= 0)
			trackCount += 2;
		// mirrorView starts as the reversed flag and is toggled at most once: when the branch
		// start row passes Car.isLaneOnSide, or failing that, when the branch end row does.
		GameState.mirrorView = GameState.player.reversed;
		if (GameState.mirrorView)
		{
			if (Car.isLaneOnSide(GameState.branchStartRow[GameState.player.trackId], GameState.player.trackId))
				GameState.mirrorView = !GameState.mirrorView;
			else if (Car.isLaneOnSide(GameState.branchEndRow[GameState.player.trackId], GameState.player.trackId))
				GameState.mirrorView = !GameState.mirrorView;
		}
		boolean showMarker = GameState.gameMode == 6 || GameState.gameMode == 0 || GameState.gameMode == 5 || GameState.gameMode == 3 || GameState.gameMode == 8;
		// Fills must run before edges, because drawRoadEdges trims each row to the clipLeft and
		// clipWidths windows that drawRoadFills stores. Both passes leave clipYs for the clipping
		// below.
		drawRoadFills();
		drawRoadEdges();
		GameState.overlayVisible = false;
		// Runs from the farthest slot down to slot 0.
		for (int curSeg = trackCount; --curSeg >= 0;)
		{
			GameState.clipGameView();
			// When not scrolling, each slot draws only within its stored window, from row 54 down
			// to its clipYs top.
			if (GameState.scrollState < 0)
				GameState.graphics.clipRect(GameState.clipLeft[curSeg], 54, GameState.clipWidths[curSeg], GameState.clipYs[curSeg] - 54);

			int row = GameState.segRow[curSeg];
			int segX = GameState.segX[curSeg];
			int segDepth = GameState.segDepth[curSeg];
			int segHeight = GameState.segHeight[curSeg];
			int segScale = GameState.segScale[curSeg];
			int fog = segDepth > GameState.fogStart ? ((segDepth - GameState.fogStart) << 8) / (GameState.fogEnd - GameState.fogStart) : 0;
			if (row >= 0 && row < GameState.trackLength[GameState.player.trackId] && GameState.scrollState < 0)
			{
				byte tile = GameState.trackTiles[GameState.player.trackId][row];
				// Tiles with both top bits set get a wall on each side and a top spanning them,
				// two triangles each, in colours alternating by row parity.
				if (tile != 0 && (tile & 0xc0) == 192)
				{
					// walls on both sides of the road
					int leftX0 = GameState.segX[curSeg] - GameState.roadHalfWidth;
					int rightX0 = GameState.segX[curSeg] + GameState.roadHalfWidth;
					int leftX1 = GameState.segX[curSeg + 1] - GameState.roadHalfWidth;
					int rightX1 = GameState.segX[curSeg + 1] + GameState.roadHalfWidth;
					int topZ0 = GameState.segHeight[curSeg] + GameState.wallHeight;
					int baseZ0 = GameState.segHeight[curSeg];
					int topZ1 = GameState.segHeight[curSeg + 1] + GameState.wallHeight;
					int baseZ1 = GameState.segHeight[curSeg + 1];
					int depth0 = GameState.segDepth[curSeg];
					int depth1 = GameState.segDepth[curSeg + 1];
					int wallColor;
					int topColor;
					if (GameState.player.reversed ? ((row + 1) & 1) == 0 : (row & 1) == 0)
					{
						wallColor = GameState.wallColorA;
						topColor = GameState.wallTopColorA;
					}
					else
					{
						wallColor = GameState.wallColorB;
						topColor = GameState.wallTopColorB;
					}
					Canvas3D.fillTriangle3D(leftX0, depth0, baseZ0, leftX0, depth0, topZ0, leftX1, depth1, topZ1, wallColor, 0, true);
					Canvas3D.fillTriangle3D(leftX0, depth0, baseZ0, leftX1, depth1, topZ1, leftX1, depth1, baseZ1, wallColor, 0, true);
					Canvas3D.fillTriangle3D(leftX0, depth0, topZ0, rightX0, depth0, topZ0, leftX1, depth1, topZ1, topColor, 0, true);
					Canvas3D.fillTriangle3D(leftX1, depth1, topZ1, rightX0, depth0, topZ0, rightX1, depth1, topZ1, topColor, 0, true);
					Canvas3D.fillTriangle3D(rightX0, depth0, baseZ0, rightX1, depth1, baseZ1, rightX1, depth1, topZ1, wallColor, 0, true);
					Canvas3D.fillTriangle3D(rightX0, depth0, baseZ0, rightX1, depth1, topZ1, rightX0, depth0, topZ0, wallColor, 0, true);
					// A gate is added at tile value 208 when driving forward, or at any wall tile
					// with bit 0x20 when reversed.
					if (((tile & 0xff) == 208 && !GameState.player.reversed) || (GameState.player.reversed && (tile & 0x20) != 0))
					{
						// gate across the road
						int overhang = ((rightX0 - leftX0) * GameState.gateWidthRatio) >> 10;
						// overhang is the road width times gateWidthRatio over 1024. Since baseZ -
						// topZ0 is -wallHeight, gateTopZ works out to topZ0 + gateHeight: with
						// wallHeight 512 and gateHeight 128, it sits 128 past the wall top.
						int baseZ = GameState.segHeight[curSeg];
						int gateTopZ = topZ0 - (baseZ - topZ0) * GameState.gateHeight / GameState.wallHeight;
						int gateColor = GameState.gateColor;
						// All gate triangles lie at the near depth: a post outside each wall from
						// the ground to gateTopZ, and a panel between the wall tops and gateTopZ.
						Canvas3D.fillTriangle3D(leftX0 - overhang, depth0, gateTopZ, leftX0, depth0, baseZ, leftX0 - overhang, depth0, baseZ, gateColor, 0, true);
						Canvas3D.fillTriangle3D(leftX0 - overhang, depth0, gateTopZ, leftX0, depth0, gateTopZ, leftX0, depth0, baseZ, gateColor, 0, true);
						Canvas3D.fillTriangle3D(leftX0, depth0, gateTopZ, rightX0, depth0, gateTopZ, rightX0, depth0, topZ0, gateColor, 0, true);
						Canvas3D.fillTriangle3D(leftX0, depth0, gateTopZ, rightX0, depth0, topZ0, leftX0, depth0, topZ0, gateColor, 0, true);
						Canvas3D.fillTriangle3D(rightX0, depth0, gateTopZ, rightX0 + overhang, depth0, baseZ, rightX0, depth0, baseZ, gateColor, 0, true);
						Canvas3D.fillTriangle3D(rightX0, depth0, gateTopZ, rightX0 + overhang, depth0, gateTopZ, rightX0 + overhang, depth0, baseZ, gateColor, 0, true);
					}
				}
				// passFlags orders what this row draws. Bit 0 marks the row object for the first
				// pass, bit 4 marks a sprite object, and bit 1 adds a second pass for the route
				// marker. Non-sprite objects are drawn before the marker; sprites are drawn after
				// it.
				int passCount = 1;
				int passFlags = (GameState.trackObjects[GameState.player.trackId][row] & 0xf000) == 4096 ? 16 : 1;
				// The marker shows only outside states 76 and 77, in the listed game modes, on the
				// target route, and at targetLane, counted from the far end when reversed.
				if (GameState.state != 76 && GameState.state != 77 && showMarker && tile != 12288 && GameState.targetRoute == GameState.player.trackId
						&& row == (GameState.player.reversed ? GameState.trackLength[GameState.player.trackId] - 1 - GameState.targetLane : GameState.targetLane))
				{
					passFlags |= 2;
					passCount++;
				}
				byte tileFlags = tile;
				// rowZ is the row's signed distance from the track end plus sectionPadding, in
				// 1024 units, and is used only by the hidden-face tests. Length 100, padding 4 and
				// row 10 give (-104 + 11) << 10 forward, or (104 - 12) << 10 reversed.
				int rowZ = (GameState.player.reversed ? GameState.trackLength[GameState.player.trackId] + GameState.sectionPadding - (row + 2) : -(GameState.trackLength[GameState.player.trackId] + GameState.sectionPadding) + (row + 1)) << 10;
				for (int pass = 0; pass < passCount; pass++)
				{
					int obj;
					if ((passFlags & 1) == 0)
					{
						if ((passFlags & 2) != 0)
						{
							int markerId;
							// In game mode 5 the marker is the next-checkpoint object until the
							// player's checkpoint index reaches the mission's last route node;
							// after that it is the final one.
							if (GameState.gameMode == 5 && GameState.player.checkpointIndex < GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length - 1)
								markerId = GameState.markerObjectNext;
							else
								markerId = GameState.markerObjectFinal;
							// The marker is drawn as a polygon model.
							obj = 12288 | markerId;
							passFlags &= ~2;
						}
						else if ((passFlags & 4) != 0 || (passFlags & 8) != 0)
						{
							byte signIds[];
							int signIdx;
							if ((tileFlags & 0x10) != 0)
							{
								signIds = GameState.startSignIds;
								signIdx = 0;
							}
							else if ((tileFlags & 0x20) != 0)
							{
								signIds = GameState.finishSignIds;
								signIdx = 0;
							}
							else
							{
								signIds = GameState.sideSignIds[0];
								signIdx = (GameState.player.reversed ? row + 1 : row) & 1;
							}
							obj = 0x3000 | signIds[signIdx];
							if ((passFlags & 4) != 0)
							{
								obj |= 0x800;
								passFlags &= ~4;
							}
							else if ((passFlags & 8) != 0)
							{
								passFlags &= ~8;
							}
						}
						else
						{
							if ((passFlags & 0x10) == 0)
								continue;
							obj = GameState.trackObjects[GameState.player.trackId][row];
							passFlags &= ~1;
						}
					}
					else
					{
						obj = GameState.trackObjects[GameState.player.trackId][row];
						passFlags &= ~1;
					}
					if (obj != 0)
					{
						// Object type 0x3000 is a polygon model made of 11-short records read in
						// order. A type 0 record sets the colour for the faces after it, packed as
						// red, green and blue from entries 2 to 4. Types 1 to 3 are faces, and any
						// other type is skipped. A shape index past shapeFaceCounts draws nothing.
						if ((obj & 0xf000) == 12288 && curSeg < 15)
						{
							// polygon model: colour records followed by faces
							boolean flip = (obj & 0x800) != 0;
							int shape = obj & 0x7ff;
							int faceColor = 0;
							for (int face = 0; shape < GameState.shapeFaceCounts.length && face < GameState.shapeFaceCounts[shape]; face++)
							{
								GameState.copyShorts(GameState.shapeData[shape], faceData, face * 11 + 0, 0, 11);
								if (faceData[0] == 0)
								{
									faceColor = faceData[4] + (faceData[3] << 8) + (faceData[2] << 16);
								}
								else
								{
									// Face points are triples in entries 2-4, 5-7 and 8-10: an x
									// offset, a position along the slot out of 1024, and a height
									// offset. x adds the slot centre, and depth and height come
									// from the slot's two ends via interpolate.
									int ax, ad, az, bx, bd, bz, cx, cd, cz;
									int drawMode;
									// A quad stores one corner plus a width in entry 5 and along
									// and height extents in entries 6 and 7. It is rebuilt in the
									// record as the triangle (corner, corner + extents, corner +
									// width + extents), drawn here, then as (corner, corner +
									// width, corner + width + extents), drawn by the shared call
									// at the end.
									if (faceData[0] == 1)
									{
										// quad, drawn as two triangles
										short quadW = faceData[5];
										short quadY = faceData[6];
										short quadZ = faceData[7];
										short origX = faceData[2];
										short origY = faceData[3];
										short origZ = faceData[4];
										faceData[5] = faceData[2];
										faceData[6] = (short) (faceData[3] + quadY);
										faceData[7] = (short) (faceData[4] + quadZ);
										faceData[8] = (short) (faceData[2] + quadW);
										faceData[9] = (short) (faceData[3] + quadY);
										faceData[10] = (short) (faceData[4] + quadZ);
										int t0 = GameState.player.reversed ? 1024 - faceData[3] : (int) faceData[3];
										int t1 = GameState.player.reversed ? 1024 - faceData[6] : (int) faceData[6];
										int t2 = GameState.player.reversed ? 1024 - faceData[9] : (int) faceData[9];
										// Bit 0x400 in entry 1 enables the Canvas3D.isHidden test.
										// For a quad only the first triangle is tested, using
										// unflipped x, the slot's near-end centre and height, and
										// rowZ; a hidden result skips the whole face.
										if ((faceData[1] & 0x400) != 0 && Canvas3D.isHidden(faceData[2] + GameState.segX[curSeg], t0 + rowZ, faceData[4] + GameState.segHeight[curSeg],
												faceData[5] + GameState.segX[curSeg], t1 + rowZ, faceData[7] + GameState.segHeight[curSeg], faceData[8] + GameState.segX[curSeg],
												t2 + rowZ, faceData[10] + GameState.segHeight[curSeg]))
											continue;
										// Along values are mirrored in place after the test, which
										// is why the second triangle is rebuilt from the saved
										// corner.
										if (GameState.player.reversed)
										{
											faceData[3] = (short) (1024 - faceData[3]);
											faceData[6] = (short) (1024 - faceData[6]);
											faceData[9] = (short) (1024 - faceData[9]);
										}
										int firstAx, firstBx, firstCx;
										// flip negates only the x offsets, mirroring the face
										// about the slot centre before the centre is added.
										if (flip)
										{
											firstAx = -faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											firstBx = -faceData[5] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[6]);
											firstCx = -faceData[8];
										}
										else
										{
											firstAx = faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											firstBx = faceData[5] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[6]);
											firstCx = faceData[8];
										}
										firstCx += interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[9]);
										int firstAd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[3]);
										int firstBd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[6]);
										int firstCd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[9]);
										Canvas3D.fillTriangle3D(firstAx, firstAd,
												faceData[4] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[3]),
												firstBx, firstBd,
												faceData[7] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[6]),
												firstCx, firstCd,
												faceData[10] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[9]), faceColor,
												0, true);
										// Restores the corner saved above before deriving the
										// second triangle's points from it.
										faceData[2] = origX;
										faceData[3] = origY;
										faceData[4] = origZ;
										faceData[5] = (short) (faceData[2] + quadW);
										faceData[6] = faceData[3];
										faceData[7] = faceData[4];
										faceData[8] = (short) (faceData[2] + quadW);
										faceData[9] = (short) (faceData[3] + quadY);
										faceData[10] = (short) (faceData[4] + quadZ);
										if (GameState.player.reversed)
										{
											faceData[3] = (short) (1024 - faceData[3]);
											faceData[6] = (short) (1024 - faceData[6]);
											faceData[9] = (short) (1024 - faceData[9]);
										}
										if (flip)
										{
											ax = -faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											bx = -faceData[5] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[6]);
											cx = -faceData[8];
										}
										else
										{
											ax = faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											bx = faceData[5] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[6]);
											cx = faceData[8];
										}
										cx += interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[9]);
										ad = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[3]);
										bd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[6]);
										cd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[9]);
										az = faceData[4] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[3]);
										bz = faceData[7] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[6]);
										cz = faceData[10] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[9]);
										drawMode = 0;
									}
									else if (faceData[0] == 2)
									{
										// triangle
										int t0 = GameState.player.reversed ? 1024 - faceData[3] : (int) faceData[3];
										// A triangle uses its three stored points directly, with
										// the same test, mirroring and flip as the quad.
										int t1 = GameState.player.reversed ? 1024 - faceData[6] : (int) faceData[6];
										int t2 = GameState.player.reversed ? 1024 - faceData[9] : (int) faceData[9];
										if ((faceData[1] & 0x400) != 0 && Canvas3D.isHidden(faceData[2] + GameState.segX[curSeg], t0 + rowZ, faceData[4] + GameState.segHeight[curSeg],
												faceData[5] + GameState.segX[curSeg], t1 + rowZ, faceData[7] + GameState.segHeight[curSeg], faceData[8] + GameState.segX[curSeg],
												t2 + rowZ, faceData[10] + GameState.segHeight[curSeg]))
											continue;
										if (GameState.player.reversed)
										{
											faceData[3] = (short) (1024 - faceData[3]);
											faceData[6] = (short) (1024 - faceData[6]);
											faceData[9] = (short) (1024 - faceData[9]);
										}
										if (flip)
										{
											ax = -faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											bx = -faceData[5] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[6]);
											cx = -faceData[8];
										}
										else
										{
											ax = faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											bx = faceData[5] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[6]);
											cx = faceData[8];
										}
										cx += interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[9]);
										ad = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[3]);
										bd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[6]);
										cd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[9]);
										az = faceData[4] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[3]);
										bz = faceData[7] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[6]);
										cz = faceData[10] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[9]);
										drawMode = 0;
									}
									else
									{
										// Type 3 is a line between two stored points. The hidden
										// test repeats the second point, and the line is drawn as
										// a degenerate triangle whose second and third points
										// coincide, in draw mode 4.
										if (faceData[0] != 3)
											continue;
										// line between two points
										int t0 = GameState.player.reversed ? 1024 - faceData[3] : (int) faceData[3];
										int t1 = GameState.player.reversed ? 1024 - faceData[6] : (int) faceData[6];
										if ((faceData[1] & 0x400) != 0 && Canvas3D.isHidden(faceData[2] + GameState.segX[curSeg], rowZ + t0, faceData[4] + GameState.segHeight[curSeg],
												faceData[5] + GameState.segX[curSeg], rowZ + t1, faceData[7] + GameState.segHeight[curSeg], faceData[5] + GameState.segX[curSeg],
												rowZ + t1, faceData[7] + GameState.segHeight[curSeg]))
											continue;
										if (GameState.player.reversed)
										{
											faceData[3] = (short) (1024 - faceData[3]);
											faceData[6] = (short) (1024 - faceData[6]);
										}
										int endX;
										if (flip)
										{
											ax = -faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											endX = -faceData[5];
										}
										else
										{
											ax = faceData[2] + interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[3]);
											endX = faceData[5];
										}
										endX += interpolate(GameState.segX[curSeg], GameState.segX[curSeg + 1], faceData[6]);
										ad = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[3]);
										bd = interpolate(GameState.segDepth[curSeg], GameState.segDepth[curSeg + 1], faceData[6]);
										az = faceData[4] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[3]);
										bz = faceData[7] + interpolate(GameState.segHeight[curSeg], GameState.segHeight[curSeg + 1], faceData[6]);
										bx = endX;
										cx = endX;
										cd = bd;
										cz = bz;
										drawMode = 4;
									}
									Canvas3D.fillTriangle3D(ax, ad, az, bx, bd, bz, cx, cd, cz, faceColor, drawMode, true);
								}
							}
						}
						// Object type 0x2000 is a roadside block. It is skipped in the nearest and
						// farthest slots, and its back face uses the next slot's scale and height.
						if (curSeg != 0 && (obj & 0xf000) == 8192)
						{
							if (curSeg >= trackCount - 1)
								continue;
							// roadside block: front face plus the visible side
							boolean flip = (obj & 0x800) != 0;
							int idx = obj & 0x7ff;
							// The block stands sideObjectOffset beyond the road half width. When
							// flipped, it moves to the left side and spans leftOff to leftOff +
							// width there.
							int leftOff = GameState.roadHalfWidth + GameState.sideObjectOffset;
							short width = GameState.sideObjectWidth[idx];
							if (flip)
								leftOff = -leftOff - width;
							int rightOff = leftOff + width;
							// The front face uses this slot's scale and the back face the next
							// slot's: across as 88 + x*scale >> 12, and down as horizonY - z*scale
							// >> 12.
							int frontLeft = 88 + (((segX + leftOff) * segScale) >> 12);
							int frontRight = 88 + (((segX + rightOff) * segScale) >> 12);
							int frontTop = GameState.horizonY - (((segHeight + GameState.sideObjectHeight[idx]) * segScale) >> 12);
							int frontBottom = GameState.horizonY - ((segHeight * segScale) >> 12);
							int nextScale = GameState.segScale[curSeg + 1];
							int nextHeight = GameState.segHeight[curSeg + 1];
							int backTop = GameState.horizonY - (((nextHeight + GameState.sideObjectHeight[idx]) * nextScale) >> 12);
							int backBottom = GameState.horizonY - ((nextHeight * nextScale) >> 12);
							// The front face is darkened towards black by darkBlend, then fogged.
							int frontColor = Canvas3D.blendColor(GameState.sideObjectColor[idx], 0, GameState.darkBlend);
							if (fog != 0)
								frontColor = Canvas3D.blendColor(GameState.fogColor, frontColor, fog);
							GameState.graphics.setColor(frontColor);
							ActorAi.fillClipRect(frontLeft, frontTop, frontRight - frontLeft, frontBottom - frontTop);
							int backRight = 88 + (((GameState.segX[curSeg + 1] + rightOff) * nextScale) >> 12);
							int backLeft = 88 + (((GameState.segX[curSeg + 1] + leftOff) * nextScale) >> 12);
							int edgeX;
							// If the back right corner lies right of the front one, the right side
							// face shows and is lightened towards white; otherwise the left side
							// face shows, shaded towards black. Each side is two triangles,
							// outlined afterwards with the back edge and both front edges.
							if (backRight > frontRight)
							{
								int sideColor = Canvas3D.blendColor(GameState.sideObjectColor[idx], 16777215, GameState.lightBlend);
								if (fog != 0)
									sideColor = Canvas3D.blendColor(GameState.fogColor, sideColor, fog);
								GameState.graphics.setColor(sideColor);
								GameState.graphics.fillTriangle(frontRight, frontTop, backRight, backTop, frontRight, frontBottom);
								GameState.graphics.fillTriangle(backRight, backTop, frontRight, frontBottom, backRight, backBottom);
								Canvas3D.drawWallEdge(nextScale, backRight, (frontTop + frontBottom) >> 1, true);
								int edgeColor = Canvas3D.blendColor(16777215, GameState.sideObjectColor[idx], GameState.edgeBlend);
								if (fog != 0)
									edgeColor = Canvas3D.blendColor(GameState.fogColor, edgeColor, fog);
								GameState.graphics.setColor(edgeColor);
								edgeX = backRight;
							}
							else
							{
								int sideColor = Canvas3D.blendColor(GameState.sideObjectColor[idx], 0, GameState.shadeBlend);
								if (fog != 0)
									sideColor = Canvas3D.blendColor(GameState.fogColor, sideColor, fog);
								GameState.graphics.setColor(sideColor);
								GameState.graphics.fillTriangle(backLeft, backTop, frontLeft, frontTop, backLeft, backBottom);
								GameState.graphics.fillTriangle(frontLeft, frontTop, backLeft, backBottom, frontLeft, frontBottom);
								Canvas3D.drawWallEdge(nextScale, frontLeft, (frontTop + frontBottom) >> 1, false);
								int edgeColor = Canvas3D.blendColor(16777215, GameState.sideObjectColor[idx], GameState.edgeBlend);
								if (fog != 0)
									edgeColor = Canvas3D.blendColor(GameState.fogColor, edgeColor, fog);
								GameState.graphics.setColor(edgeColor);
								edgeX = backLeft;
							}
							GameState.graphics.drawLine(edgeX, backTop, edgeX, backBottom);
							GameState.graphics.drawLine(frontLeft, frontTop, frontLeft, frontBottom);
							GameState.graphics.drawLine(frontRight, frontTop, frontRight, frontBottom);
						}
						// Sprite objects (type 0x1000) are drawn only beyond depth 256, scaled
						// like the end marker, placed at spriteOffsets across and spriteHeights
						// up, using frame 19 plus the sprite type.
						if (segDepth > 256 && (obj & 0xf000) == 4096)
						{
							// billboard sprite
							boolean flip = (obj & 0x800) != 0;
							int idx = obj & 0x7ff;
							int offsetX = GameState.spriteOffsets[idx];
							if (flip)
								offsetX = -offsetX;
							int spriteType = GameState.spriteTypes[idx] & 0xff;
							int worldX = offsetX + segX;
							int worldZ = GameState.spriteHeights[spriteType] + segHeight;
							int spriteScale = Math.min(4096, ((520 + GameState.speed) << 12) / segDepth);
							int screenX = 88 + ((worldX * segScale) >> 12);
							int screenY = GameState.horizonY - ((worldZ * segScale) >> 12);
							// Slots run far to near, so the nearest qualifying sprite is the one
							// left in targetScreenX and targetScreenY.
							if (GameState.targetMode == 2 && row <= GameState.player.trackPos + GameState.carSpecs[GameState.player.modelIndex][3])
							{
								GameState.targetScreenX = screenX;
								GameState.targetScreenY = screenY;
							}
							ActorAi.drawScaledFrame(19 + spriteType, spriteScale, screenX, screenY, 0);
						}
					}
				}
			}
			else
			{
				// This branch covers rows off the player's track, or any row while scrolling:
				// track-end crossings update menuBits, and roadside blocks come from the current
				// route's table.
				byte sideRows = GameState.laneWidths[GameState.curRouteIdx];
				// Unless game mode 4 is on the mission's district, bit 0x800 of menuBits is set
				// when a slot reaches trackLength + 8. It is cleared at row -2, where the route is
				// also computed in the first area.
				if (GameState.gameMode != 4 || GameState.routeDistricts[GameState.player.trackId] != GameState.missionDistrict[GameState.missionIndex])
				{
					if (GameState.segRow[curSeg] == GameState.trackLength[GameState.player.trackId] + 8)
						GameState.menuBits |= 0x800;
					else if (GameState.segRow[curSeg] == -2)
					{
						GameState.menuBits &= ~0x800;
						if (GameScene.isFirstArea())
							GameScene.computeRoute();
					}
				}
				int objRow = GameState.segRow[curSeg];
				if (GameState.segRow[curSeg] < 0 || GameState.segRow[curSeg] >= GameState.trackLength[GameState.player.trackId])
				{
					// In these camera angle bands, or in mirror view while scrolling and not
					// locked, the row is read from the other end of the side road. trackLength
					// 100, sideRows 10 and row 103 give 107; row -3 gives -8.
					if (((GameState.cameraAngle > 256 && GameState.cameraAngle < 1280) || (GameState.cameraAngle < -768 && GameState.cameraAngle > -1792)) && GameState.scrollState < 0
							|| (GameState.mirrorView && GameState.scrollState >= 0 && !GameState.mirrorLocked))
					{
						if (GameState.segRow[curSeg] >= GameState.trackLength[GameState.player.trackId])
							objRow = GameState.trackLength[GameState.player.trackId] + (sideRows - (objRow - GameState.trackLength[GameState.player.trackId]));
						else if (GameState.segRow[curSeg] < 0)
							objRow = -sideRows - objRow - 1;
					}
					short roadsideObj;
					// Only positive rows inside the route table that hold a block object are
					// drawn.
					if (objRow > 0 && objRow < GameState.roadsideObjects[GameState.curRouteIdx].length && ((roadsideObj = GameState.roadsideObjects[GameState.curRouteIdx][objRow]) & 0xf000) == 8192)
					{
						int objX = GameState.segX[curSeg];
						int objDepth = GameState.segDepth[curSeg];
						Canvas3D.drawRoadsideObject(roadsideObj, curSeg, objX, GameState.segHeight[curSeg], GameState.segScale[curSeg], objDepth > GameState.fogStart ? ((objDepth - GameState.fogStart) << 8) / (GameState.fogEnd - GameState.fogStart) : 0);
					}
				}
			}
			// Cars queued for slots up to 12 are drawn after that slot's scenery.
			if (curSeg <= 12)
			{
				Car cars[] = GameState.segmentCars[curSeg];
				short count = GameState.segmentCarCounts[curSeg];
				for (int k = 0; k < count; k++)
					ActorAi.dispatchByType(cars[k]);
			}
		}
		// The full view clip is restored before the smoke, which is drawn only while smokeAmount
		// is positive.
		GameState.clipGameView();
		if (GameState.player.smokeAmount <= 0)
			return;
		Canvas3D.drawSmoke();
	}

	/**
	 * Projects a point given by slot seg, lateral offsetX, along distance and height into out:
	 * screen x, top row, a size of 2129920/depth, and bottom row. out needs at least four entries.
	 * Returns false, leaving out unchanged, when the depth is zero or negative.
	 */
	static boolean projectPoint(int out[], int seg, int offsetX, int along, int height, boolean local)
	{
		int baseSeg;
		int extra;
		// Outside local mode, an offset beyond 2048 also pushes the point deeper. Each whole 1024
		// units past two moves the base slot on, up to slot 5, and the rest becomes extra depth.
		// seg 0 with offsetX 3500 gives slot 1 and extra 428; seg 2 with 9000 gives slot 5
		// (capped) and extra 3880.
		if (!local && Math.abs(offsetX) > 2048)
		{
			baseSeg = seg + Math.abs(offsetX) / 1024 - 2;
			if (baseSeg > 5)
				baseSeg = 5;
			extra = Math.abs(offsetX) - (baseSeg - seg + 2) * 1024;
		}
		else
		{
			baseSeg = seg;
			extra = 0;
		}
		// Depth is the base slot's depth plus its per-unit depth change times along and extra, in
		// 4.12 fixed point.
		int depth = ((GameState.segDeltaDepth[baseSeg] * along) >> 12) + GameState.segDepth[baseSeg] + ((GameState.segDeltaDepth[baseSeg] * extra) >> 12);
		if (depth <= 0)
			return false;
		int screenX;
		int screenTop;
		int size;
		int screenBottom;
		// Past the track end while not scrolling, the point is placed in world space relative to
		// the track end and rotated by an angle chosen by lane index, then projected with a direct
		// perspective divide.
		if (!local && GameState.player.trackPos >= GameState.trackLength[GameState.player.trackId] && GameState.scrollState < 0)
		{
			// past the track end: rotate into the current view direction
			int first = GameState.scrollState >= 0 ? 1 : 0;
			int row = seg + GameState.segRow[first] - GameState.trackLength[GameState.player.trackId];
			int worldY = -GameState.rowOffset + row * 1024;
			int cos = 0;
			int sin = 0;
			int heading = GameState.cameraHeading;
			// Lane 1 uses the current view cosine and sine. Lanes 0, 2 and 3 use the camera
			// heading turned by -512, +512 and +1024 of the 2048-step circle. Any other index
			// leaves both at 0.
			switch (GameState.getLaneIndex())
			{
				case 0:
					cos = Canvas3D.sin[(512 - (heading - 512)) & 0x7ff];
					sin = Canvas3D.sin[(heading - 512) & 0x7ff];
					break;
				case 1:
					cos = GameState.viewCos;
					sin = GameState.viewSin;
					break;
				case 2:
					cos = Canvas3D.sin[(512 - (heading + 512)) & 0x7ff];
					sin = Canvas3D.sin[(heading + 512) & 0x7ff];
					break;
				case 3:
					cos = Canvas3D.sin[(512 - (heading + 1024)) & 0x7ff];
					sin = Canvas3D.sin[(heading + 1024) & 0x7ff];
					break;
				default:
					break;
			}
			int px = offsetX;
			int py = along + worldY;
			int pz = height;
			int rx = (py * cos + px * sin) >> 12;
			int ry = (py * sin - px * cos) >> 12;
			int camX = rx - GameState.viewX;
			int camY = ry - GameState.viewZ;
			int camZ = pz - GameState.viewY;
			// Guards the divide when the point sits level with the camera in depth.
			if (camY == 0)
				camY = 1;
			screenX = 88 + camX * GameState.focalLength / camY;
			screenTop = GameState.horizonY - camZ * GameState.focalLength / camY;
			// Size still comes from the slot depth, and top and bottom coincide here because the
			// height is already folded into camZ.
			size = 2129920 / depth;
			screenBottom = screenTop;
		}
		else
		{
			// On the track, x and ground height are interpolated along the slot and divided by
			// depth; the top adds the point's height only when it is non-zero.
			int worldX = ((GameState.segDeltaX[seg] * along) >> 12) + offsetX + GameState.segX[seg];
			int worldZ = ((GameState.segDeltaHeight[seg] * along) >> 12) + GameState.segHeight[seg];
			screenX = 88 + worldX * GameState.focalLength / depth;
			screenBottom = GameState.horizonY - worldZ * GameState.focalLength / depth;
			screenTop = height == 0 ? screenBottom : GameState.horizonY - (worldZ + height) * GameState.focalLength / depth;
			size = 2129920 / depth;
		}
		out[0] = screenX;
		out[1] = screenTop;
		out[2] = size;
		out[3] = screenBottom;
		return true;
	}

	/**
	 * Runs one tick for GameState.state: state 53 shows the mission title over the view, states 81
	 * to 84 are handed to RaceLogic, and state 85 runs the race view. Other states do nothing
	 * here.
	 */
	static void tick() throws Exception
	{
		switch (GameState.state)
		{
			case 53:
			{
				GameState.forceRedraw = false;
				// stateFrame is held at 93 or more while this state runs.
				if (GameState.stateFrame < 93)
					GameState.stateFrame = 93;
				drawFrame();
				GameScene.drawFrame();
				short messageId = -1;
				// Regular missions show their title. Bonus games map modes 2, 3, 5 and 11 to fixed
				// messages, and other bonus modes leave -1.
				if (!GameState.isBonus)
					messageId = GameState.missionTitles[GameState.missionIndex];
				else
				{
					switch (GameState.gameMode)
					{
						case 2:
							messageId = 255;
							break;
						case 3:
							messageId = 256;
							break;
						case 5:
							messageId = 257;
							break;
						case 11:
							messageId = 254;
							break;
						default:
							break;
					}
				}
				// The text id is 166 plus the game mode, except that mode 11 uses 176, the same as
				// mode 10.
				int textId = GameState.gameMode == 11 ? 166 + GameState.gameMode - 1 : 166 + GameState.gameMode;
				GameScene.drawHud(messageId, GameState.isBonus ? 1 : GameState.messageParam, textId, 1, false, false, false);
				// A negative keyHeldTicks entry for key 18 moves to state 54, and one for key 19
				// moves to state 52; both force a redraw, and key 18 is checked first.
				if (GameState.keyHeldTicks[18] < 0)
				{
					GameState.forceRedraw = true;
					GameState.setState(54);
					return;
				}
				if (GameState.keyHeldTicks[19] < 0)
				{
					GameState.forceRedraw = true;
					GameState.setState(52);
					return;
				}
				break;
			}
			case 81:
			case 82:
			case 83:
			case 84:
				// On the first frame of these states, firstEntry is raised and stateFrame is moved
				// to 1.
				if (GameState.stateFrame == 0)
				{
					GameState.firstEntry = true;
					GameState.stateFrame = 1;
				}
				RaceLogic.runState(GameState.state);
				return;
			case 85:
			{
				// The clock advances by the full frame time, before any fade slows the rest of the
				// tick.
				GameState.clockTime += (long) GameState.frameMillis;
				// In demo mode, a negative count for key 16 sets pendingFlags[0], switches to
				// state 84 and clears the keys.
				if (GameState.demoMode && GameState.keyHeldTicks[16] < 0)
				{
					GameState.pendingFlags[0] = true;
					GameState.setState(84);
					GameState.clearKeys();
					return;
				}
				// While fadeTime runs, the rest of this tick sees a third of the frame time. When
				// fadeTime reaches zero, the fade ends and firstEntry is raised.
				if (GameState.fadeTime > 0)
				{
					GameState.fadeTime -= GameState.frameMillis;
					if (GameState.fadeTime <= 0)
					{
						GameState.fadeTime = 0;
						GameState.firstEntry = true;
						GameState.fading = false;
					}
					else
					{
						GameState.frameMillis /= 3;
						GameState.fading = true;
					}
				}
				if (GameState.speed > 0)
				{
					GameState.speed -= (0 * GameState.frameMillis) >> 12;
					if (GameState.speed < 0)
						GameState.speed = 0;
				}
				Canvas3D.updateEffects(GameState.frameMillis);
				GameScene.updateCameraPosition();
				// With no fade and no lag time, shownScore jumps to totalScore, and on the next
				// tick, once they match, fadedScore takes the same value.
				if (!GameState.fading && Car.lagTime <= 0)
				{
					if (GameState.shownScore != GameState.totalScore)
						GameState.shownScore = GameState.totalScore;
					else
						GameState.fadedScore = GameState.shownScore;
					GameState.lagScore = GameState.shownScore;
				}
				else
				{
					GameState.shownScore = GameState.totalScore;
					if (GameState.fading)
					{
						// During a fade, fadedScore closes the gap in proportion to the time left:
						// a gap of 300, frameMillis 20 after the divide and fadeTime 600 add 10.
						int diff = GameState.shownScore - GameState.fadedScore;
						if (diff > 0)
							GameState.fadedScore += GameState.frameMillis * diff / GameState.fadeTime;
						if (GameState.fadedScore > GameState.shownScore)
							GameState.fadedScore = GameState.shownScore;
					}
					else
						GameState.fadedScore = GameState.shownScore;
					// lagScore falls towards shownScore over Car.lagTime: a gap of 500 and lagTime
					// 1000 give a rate of 2048 in 4.12, so 50 ms removes 25. It never drops below
					// shownScore.
					if (Car.lagTime <= 0)
						GameState.lagScore = GameState.shownScore;
					else
					{
						int diff = GameState.lagScore - GameState.shownScore;
						if (diff > 0)
						{
							int rate = (diff << 12) / Car.lagTime;
							GameState.lagScore -= (rate * GameState.frameMillis) >> 12;
						}
						if (GameState.lagScore < GameState.shownScore)
							GameState.lagScore = GameState.shownScore;
					}
				}
				drawFrame();
				GameScene.drawFrame();
				// flashTime counts down and stops at zero.
				if (GameState.flashTime > 0)
				{
					GameState.flashTime -= GameState.frameMillis;
					if (GameState.flashTime < 0)
						GameState.flashTime = 0;
				}
				// firstEntry is cleared before RaceLogic.update, so a value raised earlier in this
				// tick is seen only by the calls made before this point.
				GameState.firstEntry = false;
				RaceLogic.update(GameState.frameMillis);
				break;
			}
			default:
				break;
		}
	}
}
