import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas implements Runnable {

	static final int[]   colorTable;

	static final int[][] directionTable;

	static int     gameState,
	               animationIndex,
	               colorEven,
	               colorG,
	               roadHalfWidth,
	               cellHeight,
	               offsetA,
	               cameraAngle2,
	               renderDepth,
	               currentLayer,
	               cellLimit,
	               cameraThreshold,
	               cameraHeight,
	               depthSum,
	               trackIndex,
	               abilityFlags,
	               animationState;

	static byte[]    linksForward,
	                 linksReverse,
	                 frameCounts;
	static short[]   frameOffsets;
	static byte[]    frameX,
	                 curveData,
	                 frameFlags;
	static int[]     animationLength;
	static int[][]   adjacency;
	static short[][] overlayYs,
	                 animationYs;
	static boolean   flipped;
	static int[]     depthBuffer;
	static boolean   bossActive;
	static int[]     horizonRows,
	                 laneSpanY;
	static int[][]   leftColors,
	                 regionColorsD;
	static byte[][]  surfaceCodesAlt;
	static Actor     player;
	static Actor[]   rivals,
	                 actorList;
	static Actor     boss;

	/**
	 * Rebuilds the render records for segment segIdx. With resetTimer set, it also recomputes
	 * offsetA, realigns actors on the player's segment and restarts the animation index.
	 */
	static void loadSegment(int segIdx, boolean resetTimer) {
		int leftEdge      = -roadHalfWidth;
        int rightEdge     = roadHalfWidth;
        // Top is positive and bottom negative, the reverse of the signs used for left and right.
        int topEdge       = roadHalfWidth;
        int bottomEdge    = -roadHalfWidth;
		trackIndex        = segIdx;
		player.trackIndex = trackIndex;
		cellLimit         = animationLength[trackIndex];
		// The crossing sits at half the cell count. For example, 8 cells give threshold 4, with
		// rows 3 and 4 forming the crossing.
		cameraThreshold   = cellLimit >> 1;
		cameraHeight      = roadHalfWidth * cameraThreshold;
		abilityFlags      = 0;
		bossActive        = false;
		if(resetTimer) {
			offsetA = 0;
            for(int idx = 0; idx < frameCounts[player.segment]; idx++) offsetA += frameX[frameOffsets[player.segment] + idx];
		}
		if(resetTimer) {
            byte shiftDir = (player.reversed ? linksReverse : linksForward)[player.segment];
			if(shiftDir != -1) {
				// shiftDir 0, 1 and 2 give shifts of -512, 0 and +512, and player.side becomes 1,
				// 0 and -1. Actors on the player's segment get offset += shift and position -=
				// shift, so they move by the same amount as the camera.
				int shift = -512 + shiftDir * 512;
				cameraAngle2 += shift;
				player.side = 1 - shiftDir;
				// Only 2 rivals are moved in state 85, otherwise 4, so rivals needs at least 4
				// slots outside that state.
				for(int idx = 0; idx < (gameState == 85 ? 2 : 4); idx++)
					if(rivals[idx] != null && rivals[idx].segment == player.segment) {
						rivals[idx].offset   += shift;
						rivals[idx].position -= shift;
					}
				for(int idx = 0; idx < 3; idx++)
					if(actorList[idx] != null && actorList[idx].segment == player.segment) {
						actorList[idx].offset   += shift;
						actorList[idx].position -= shift;
					}
				if(boss != null && boss.segment == player.segment) {
					boss.offset   += shift;
					boss.position -= shift;
				}
			} else player.side = 0;
		}

		// narrow the edges where the joining segment's frame is flagged
		if(adjacency[segIdx][3] != 255 && adjacency[segIdx][1] != 255) {
			int next = 0;
			int last = 0;
			if(adjacency[segIdx][3] != 255) {
				next = adjacency[segIdx][3];
				// Values above 128 link a segment in reverse and map back by 254 - next, so 250
				// becomes segment 4; 255 means no neighbour and is excluded before this point.
				if(next > 128) next = 254 - next;
				last = frameCounts[next] - 1;
			} else {
				next = adjacency[segIdx][1];
				if(next > 128) next = 254 - next;
				last = 0;
			}
            // Bits 2-3 and 4-5 of the joining frame's flags each halve one edge. The shift is
            // arithmetic, so -40 becomes -20 and -41 becomes -21.
            if((frameFlags[frameOffsets[next] + last] >> 2 & 3) > 0) leftEdge >>= 1;
            if((frameFlags[frameOffsets[next] + last] >> 4 & 3) > 0) rightEdge >>= 1;
		}
		if(adjacency[segIdx][0] != 255 && adjacency[segIdx][2] != 255) {
			int next = 0;
			int last = 0;
			if(adjacency[segIdx][0] != 255) {
				next = adjacency[segIdx][0];
				if(next > 128) next = 254 - next;
				last = frameCounts[next] - 1;
			} else {
				next = adjacency[segIdx][2];
				if(next > 128) next = 254 - next;
				last = 0;
			}
            if((frameFlags[frameOffsets[next] + last] >> 2 & 3) > 0) topEdge >>= 1;
            if((frameFlags[frameOffsets[next] + last] >> 4 & 3) > 0) bottomEdge >>= 1;
		}
		if(animationState != -1) planPath();
		// depthSum is rebuilt on every call, while offsetA and animationIndex are reset only when
		// resetTimer is set.
		depthSum = 0;
		if(resetTimer) {
			animationIndex = 0;
		}
        for(int idx = 0; idx < frameCounts[player.segment]; idx++) depthSum += curveData[frameOffsets[player.segment] + idx];

		// A negative progress moves the whole piece back by (cellLimit + frame count) << 10. For
		// example, 8 cells and 4 frames give -12288. The sign flips when reversed or when the
		// neighbour link is reverse-coded.
		int progressOffset = player.progress < 0 ? -((cellLimit + frameCounts[player.segment]) << 10) : 0;
		int direction = Actor.resolveDirection(trackIndex, player.segment);
		int neighbour = adjacency[segIdx][((direction + 4) % 4)];
		// && binds tighter than ||, so a reverse-coded neighbour counts only when it is not 255.
		if(player.reversed || neighbour > 128 && neighbour != 255) progressOffset = -progressOffset;
		int angle1 = 0;
		// The offset goes onto exactly one axis, which depends on flipped.
		if(flipped) angle1 = progressOffset;
		int angle2 = 0;
		if(!flipped) angle2 = progressOffset;
		int spare = 0;
		// first half of the cells runs along one axis, the second half across it
		for(int iter = 0; iter < cellLimit << 1; iter++) {
			boolean drawingFirstHalf = iter < cellLimit;
			// The shift binds after the addition, so cell iter owns slots 2*(iter + frameCounts).
			// Slot +0 is marked before the cell's geometry is added and slot +1 before its
			// overlay.
			depthBuffer[(iter + frameCounts[player.segment] << 1) + 0] = currentLayer;
			// color and group always have opposite parity, so the road and its borders alternate
			// stripes out of step. reversed moves both by one cell.
			int color = (((player.reversed ? iter + 1 : iter) % 2) == 0 ? colorEven : colorG);
            // Only the low four bits are used, so the colour and rise tables need 16 entries.
            int index   = surfaceCodesAlt[trackIndex][iter] & 15;
            int group   = (player.reversed ? iter : iter + 1) & 1;
            int color_L = leftColors[index][group];
            int color_R = regionColorsD[index][group];
			int rise_L  = horizonRows[index];
			int rise_R  = laneSpanY[index];
			int row;
			int overlayX;
			int overlayY;
			if(drawingFirstHalf) {
				row = iter;
				int rowStart = -cameraHeight + row * cellHeight + angle1;
				int rowEnd   = rowStart + cellHeight;
				Math.abs(Math.abs(-cameraHeight + row * cellHeight) + cellHeight);
				// An arm is drawn only toward sides that have a neighbour. The two crossing rows,
				// cameraThreshold - 1 and cameraThreshold, are always drawn.
				if((adjacency[trackIndex][3] != 255 || row >= cameraThreshold - 1) && (adjacency[trackIndex][1] != 255 || row <= cameraThreshold)) {
					addRecord(leftEdge + angle2, rowStart + 0, renderDepth, rightEdge + angle2, rowEnd + 0, renderDepth,
							leftEdge + angle2, rowEnd + 0, renderDepth, color, 514);
					addRecord(leftEdge + angle2, rowStart + 0, renderDepth, rightEdge + angle2, rowStart + 0, renderDepth,
							rightEdge + angle2, rowEnd + 0, renderDepth, color, 513);
					// The crossing rows get borders only on sides with no neighbour, so a joining
					// road stays open.
					if(row != cameraThreshold - 1 && row != cameraThreshold) {
						addRecord(leftEdge - rise_L + angle2, rowStart, renderDepth, leftEdge + angle2, rowEnd, renderDepth,
								leftEdge - rise_L + angle2, rowEnd, renderDepth, color_L, 514);
						addRecord(leftEdge - rise_L + angle2, rowStart, renderDepth, leftEdge + angle2, rowStart, renderDepth,
								leftEdge + angle2, rowEnd, renderDepth, color_L, 514);
						addRecord(rightEdge + rise_R + angle2, rowStart, renderDepth, rightEdge + rise_R + angle2, rowEnd, renderDepth,
								rightEdge + angle2, rowEnd, renderDepth, color_R, 514);
						addRecord(rightEdge + rise_R + angle2, rowStart, renderDepth, rightEdge + angle2, rowEnd, renderDepth,
								rightEdge + angle2, rowStart, renderDepth, color_R, 514);
					} else {
						// the borders reach into the crossing where no neighbour joins
						boolean extendStart = adjacency[trackIndex][3] == 255 && row == cameraThreshold - 1;
						boolean extendEnd   = adjacency[trackIndex][1] == 255 && row == cameraThreshold;
						if(adjacency[trackIndex][0] == 255) {
							addRecord(leftEdge - rise_L + angle2, rowStart - (extendStart ? rise_L : 0), renderDepth,
									leftEdge + angle2, rowEnd + (extendEnd ? rise_L : 0), renderDepth,
									leftEdge - rise_L + angle2, rowEnd + (extendEnd ? rise_L : 0), renderDepth, color_L, 514);
							addRecord(leftEdge - rise_L + angle2, rowStart - (extendStart ? rise_L : 0), renderDepth,
									leftEdge + angle2, rowStart - (extendStart ? rise_L : 0), renderDepth,
									leftEdge + angle2, rowEnd + (extendEnd ? rise_L : 0), renderDepth, color_L, 514);
						}
						if(adjacency[trackIndex][2] == 255) {
							addRecord(rightEdge + rise_R + angle2, rowStart - (extendStart ? rise_R : 0), renderDepth,
									rightEdge + rise_R + angle2, rowEnd + (extendEnd ? rise_R : 0), renderDepth,
									rightEdge + angle2, rowEnd + (extendEnd ? rise_R : 0), renderDepth, color_R, 514);
							addRecord(rightEdge + rise_R + angle2, rowStart - (extendStart ? rise_R : 0), renderDepth,
									rightEdge + angle2, rowEnd + (extendEnd ? rise_R : 0), renderDepth,
									rightEdge + angle2, rowStart - (extendStart ? rise_R : 0), renderDepth, color_R, 514);
						}
					}
	                drawSegment(animationYs[trackIndex][iter], -1, row, drawingFirstHalf, 128, angle2,
							-cameraHeight + angle1, renderDepth, 0, false, false);
				}
				overlayX = angle2;
				overlayY = angle1;
			} else {
				row = iter - cellLimit;
				int rowStart;
				int rowEnd;
				// The second-half rows next to the crossing are stretched toward it. With
				// cellHeight 64 and leftEdge -32, the row before it ends 32 units further on.
				if(row == cameraThreshold - 2) {
					rowStart = -cameraHeight + row * cellHeight + angle2;
					rowEnd   = rowStart + cellHeight + (cellHeight + leftEdge);
					Math.abs(Math.abs(-cameraHeight + row * cellHeight) + cellHeight + (cellHeight + leftEdge));
				} else if(row == cameraThreshold + 1) {
					rowStart = -cameraHeight + row * cellHeight - (cellHeight - rightEdge) + angle2;
					rowEnd   = rowStart + cellHeight + (cellHeight - rightEdge);
					Math.abs(Math.abs(-cameraHeight + row * cellHeight - (cellHeight - rightEdge)) + cellHeight + (cellHeight - rightEdge));
				} else {
					rowStart = -cameraHeight + row * cellHeight + angle2;
					rowEnd   = rowStart + cellHeight;
					Math.abs(Math.abs(-cameraHeight + row * cellHeight) + cellHeight);
				}
				if((adjacency[trackIndex][0] != 255 || row >= cameraThreshold - 1) && (adjacency[trackIndex][2] != 255 || row <= cameraThreshold)) {
					if(row != cameraThreshold - 1 && row != cameraThreshold) {
						addRecord(rowStart + 0, topEdge + angle1, renderDepth, rowStart + 0, bottomEdge + angle1, renderDepth,
								rowEnd + 0, bottomEdge + angle1, renderDepth, color, 514);
						addRecord(rowStart + 0, topEdge + angle1, renderDepth, rowEnd + 0, bottomEdge + angle1, renderDepth,
								rowEnd + 0, topEdge + angle1, renderDepth, color, 514);
						addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowStart, topEdge + angle1, renderDepth,
								rowEnd, topEdge + angle1, renderDepth, color_L, 514);
						addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowEnd, topEdge + angle1, renderDepth,
								rowEnd, topEdge + rise_L + angle1, renderDepth, color_L, 514);
						addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge + angle1, renderDepth,
								rowStart, bottomEdge + angle1, renderDepth, color_R, 514);
						addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge - rise_R + angle1, renderDepth,
								rowEnd, bottomEdge + angle1, renderDepth, color_R, 514);
		                drawSegment(animationYs[trackIndex][iter], -1, row, drawingFirstHalf, 128, angle1,
								-cameraHeight + angle2, renderDepth, 0, false, false);
					} else {
						if(adjacency[trackIndex][1] == 255) {
							addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowStart, topEdge + angle1, renderDepth,
									rowEnd, topEdge + angle1, renderDepth, color_L, 514);
							addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowEnd, topEdge + angle1, renderDepth,
									rowEnd, topEdge + rise_L + angle1, renderDepth, color_L, 514);
						}
						if(adjacency[trackIndex][3] == 255) {
							addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge + angle1, renderDepth,
									rowStart, bottomEdge + angle1, renderDepth, color_R, 514);
							addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge - rise_R + angle1, renderDepth,
									rowEnd, bottomEdge + angle1, renderDepth, color_R, 514);
						}
					}
				}
				overlayX = angle1;
				overlayY = angle2;
			}
			depthBuffer[(iter + frameCounts[player.segment] << 1) + 1] = currentLayer;
            drawSegment(overlayYs[trackIndex][iter], -1, row, drawingFirstHalf, 256, overlayX,
					-cameraHeight + overlayY, renderDepth, 0, false, false);
		}
	}

}
