/*
 * Runs several menu and loading screens and the per-frame simulation of cars. updateState
 * dispatches on GameState.state and handles one frame of the current screen. updateBehavior is the
 * per-car entry point: it ticks the car's queued action, runs its state machine, moves it in
 * updatePhysics and then maps the new position to track coordinates in updateTrack. Track tiles
 * are packed ints whose top four bits pick a kind and whose low bits index shared tables in
 * GameState. All state lives in static fields of GameState, Car and Canvas3D, and many factors use
 * 4096 as one. buildScaledFrames fills a slot with pre-scaled sprite frames, and drawScaledFrame
 * later picks one of them by a progress value in 4096ths.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class keeps no state of its own and only changes the Car objects
 * it is given and the shared static fields.
 */
final class ActorAi {
    /**
     * Each call handles one frame of the current screen. stateFrame, firstEntry and sequenceStep
     * carry the screen's progress between calls, and a state that no case handles only raises
     * invalidScreen.
     */
    static void updateState() throws Exception {
        switch (GameState.state) {
            case 45:
                GameState.areaIndex = 0;
                GameState.stageGroup = 0;
                GameState.stageIndex = 0;
                // Slot 0 is loaded only when its slot state is 0 or it holds no data, so entering
                // this screen again after a load does not read it a second time.
                if (Canvas3D.slotState[0] == 0 || !Canvas3D.hasData(0)) {
                    Canvas3D.load(0);
                }
                GameScene.drawMenu(true);
                GameState.unlocked = true;
                GameState.retrying = false;
                GameState.showMenu = true;
                GameState.sequenceStep = 0;
                // The loading screen (state 50) reads the flags set just above: with retrying
                // false and showMenu true it takes the menu branch once loading ends, and because
                // unlocked is true its next screen is 61, never 66.
                GameState.setStateWithArg(13, 50);
                return;

            case 47:
                // stateFrame 0 means the page was just entered: memory is freed once and page 1
                // opens.
                if (GameState.stateFrame == 0) {
                    System.gc();
                    GameState.stateFrame = 1;
                    GameState.firstEntry = true;
                }
                if (GameState.firstEntry) {
                    GameState.firstEntry = false;
                    // stateFrame doubles as the page number, 1 to 3, while this screen is shown.
                    int goodiePage = GameState.stateFrame;
                    GameState.setClip(0, 0, 176, 206);
                    GameState.drawBackground(true);
                    GameState.drawScreenFrame(GameState.graphics, false);
                    // Page n is unlocked when bit n-1 of unlockMask is set. For example unlockMask
                    // 5 (binary 101) unlocks pages 1 and 3, and page 2 shows text 219 in place of
                    // every value.
                    boolean goodieEarned = (GameState.unlockMask >> (goodiePage - 1) & 1) == 1;
                    GameState.drawTextId(3, 0, 0, 16, 20);
                    GameState.drawY = 29;
                    GameState.drawTextId(215, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 10;
                    // Each value text has one id per page after its base: page 1 reads 220, 223
                    // and 226, and page 3 reads 222, 225 and 228. A locked page shows 219 instead.
                    GameState.drawTextId(goodieEarned ? 220 + (goodiePage - 1) : 219, 1, 6, GameState.drawY, 20);
                    GameState.drawY += 10;
                    GameState.drawTextId(216, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 10;
                    GameState.drawTextId(goodieEarned ? 223 + (goodiePage - 1) : 219, 1, 6, GameState.drawY, 20);
                    GameState.drawY += 10;
                    GameState.drawTextId(217, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 10;
                    GameState.drawTextId(goodieEarned ? 226 + (goodiePage - 1) : 219, 1, 6, GameState.drawY, 20);
                    GameState.drawY += 10;
                    // A line across the full 176-pixel width separates the three values from the
                    // description block that follows.
                    GameState.graphics.setColor(-85727);
                    GameState.graphics.drawLine(0, GameState.drawY, 176, GameState.drawY);
                    GameState.drawY += 4;
                    GameState.drawTextId(218, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 11;
                    if (goodieEarned) {
                        // Each page owns four consecutive description texts starting at 229 +
                        // (page - 1) * 4, so page 2 uses 233 to 236. Each is wrapped to 170 pixels
                        // and drawn below the one before.
                        byte[] text = GameState.wrapText(Canvas3D.getText(229 + (goodiePage - 1) * 4), 1, 170);
                        int n = GameState.countLines(text);
                        GameState.drawText(text, 1, 6, GameState.drawY, 20);
                        // countLines returns the line count, and each line takes 11 pixels.
                        GameState.drawY += 11 * n;
                        text = GameState.wrapText(Canvas3D.getText(230 + (goodiePage - 1) * 4), 1, 170);
                        n = GameState.countLines(text);
                        GameState.drawText(text, 1, 6, GameState.drawY, 20);
                        GameState.drawY += 11 * n;
                        text = GameState.wrapText(Canvas3D.getText(231 + (goodiePage - 1) * 4), 1, 170);
                        n = GameState.countLines(text);
                        GameState.drawText(text, 1, 6, GameState.drawY, 20);
                        GameState.drawY += 11 * n;
                        text = GameState.wrapText(Canvas3D.getText(232 + (goodiePage - 1) * 4), 1, 170);
                        n = GameState.countLines(text);
                        GameState.drawText(text, 1, 6, GameState.drawY, 20);
                        GameState.drawY += 11 * n;
                    } else {
                        GameState.drawTextId(219, 1, 6, GameState.drawY, 20);
                    }
                    // The page counter is built as text such as "2 / 3" and drawn at x 88, midway
                    // between the two arrows drawn next at x 58 and x 118.
                    GameState.drawText(new StringBuffer().append(goodiePage).append(" / 3").toString().getBytes(), 0, 88, 196, 17);
                    int frameCount = GameState.spriteSlots[18].getAnchorKind(0);
                    // frameCount modulo the anchor's frame count animates both arrows.
                    GameState.spriteSlots[18].drawAnchor(GameState.graphics, 0, GameState.frameCount % frameCount, 118, 200, 0);
                    // Both arrows use the same frame index, so they animate in step.
                    GameState.spriteSlots[18].drawAnchor(GameState.graphics, 3, GameState.frameCount % frameCount, 58, 200, 0);
                    // Palette 0 is set on font 1 before footer text 118 is drawn at the bottom
                    // edge, y 206.
                    GameState.fonts[1].palette = 0;
                    GameState.drawTextId(118, 1, 1, 206, 36);
                }
                // A negative keyHeldTicks entry triggers. Key 18 goes back to screen 20 with
                // returnTarget 18 and pops one level.
                if (GameState.keyHeldTicks[18] < 0) {
                    GameState.stackDepth--;
                    GameState.returnTarget = 18;
                    GameState.setState(20);
                } else if (GameState.isKeyHeld(3) || GameState.isKeyHeld(10)) {
                    // Going back steps the page down with wrap-around: page 3 gives 2, and page 1
                    // gives 0, which becomes 3. menuTick restarts, and firstEntry forces a redraw
                    // on the next frame, since drawing only happens while firstEntry is set.
                    GameState.stateFrame = (GameState.stateFrame - 1) % 4;
                    GameState.menuTick = 0;
                    if (GameState.stateFrame == 0) {
                        GameState.stateFrame = 3;
                    }
                    GameState.firstEntry = true;
                } else if (GameState.isKeyHeld(4) || GameState.isKeyHeld(12)) {
                    // Going forward wraps the other way: page 3 gives (3 + 1) % 4 = 0, which
                    // becomes 1.
                    GameState.stateFrame = (GameState.stateFrame + 1) % 4;
                    GameState.menuTick = 0;
                    if (GameState.stateFrame == 0) {
                        GameState.stateFrame = 1;
                    }
                    GameState.firstEntry = true;
                }
                return;

            case 48:
                // The stats screen uses the same entry handling as the goodie pages: one
                // System.gc() and a draw on the first frame.
                if (GameState.stateFrame == 0) {
                    System.gc();
                    GameState.stateFrame = 1;
                    GameState.firstEntry = true;
                }
                if (GameState.firstEntry) {
                    GameState.firstEntry = false;
                    GameState.setClip(0, 0, 176, 206);
                    GameState.drawBackground(true);
                    GameState.drawScreenFrame(GameState.graphics, false);
                    GameState.drawTextId(12, 0, 0, 16, 20);
                    // Six label and value rows follow. Each label sits 8 pixels above its value
                    // and rows are 11 pixels apart, starting at y 46.
                    GameState.drawY = 46;
                    GameState.drawTextId(241, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 8;
                    // money is printed through formatMoney with a leading dollar sign.
                    GameState.drawLabel(new StringBuffer().append("$").append(GameState.formatMoney(GameState.money)).toString(), 1, 35, GameState.drawY, 20);
                    GameState.drawY += 11;
                    GameState.drawTextId(242, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 8;
                    byte[] line = null;
                    // If building the line throws, line keeps its earlier value, which for this
                    // first row is null.
                    try {
                        // timeMs * 5 / 1024 is computed in long before the int cast, so 204800
                        // gives 1000.
                        int timeTenths = (int) (GameState.timeMs * 5L / 1024L);
                        // Two unit systems share the value. The useKmh branch prints value / 1000
                        // and one digit from the hundreds, so 12345 shows "12.3". The other
                        // divides by 1600, so 12345 shows "7.7" (12345 % 1600 = 1145, and 1145 /
                        // 160 = 7). Each is followed by its unit text.
                        if (GameState.useKmh) {
                            line = GameState.concat(new StringBuffer().append(timeTenths / 1000).append(".").append(timeTenths % 1000 / 100).append(" ").toString().getBytes(), Canvas3D.getText(74));
                        } else {
                            line = GameState.concat(new StringBuffer().append(timeTenths / 1600).append(".").append(timeTenths % 1600 / 160).append(" ").toString().getBytes(), Canvas3D.getText(75));
                        }
                    } catch (Exception ex) {
                    }
                    GameState.drawText(line, 1, 35, GameState.drawY, 20);
                    GameState.drawY += 11;
                    GameState.drawTextId(243, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 8;
                    // timeLeft is printed through formatTime.
                    GameState.drawLabel(GameState.formatTime(GameState.timeLeft), 1, 35, GameState.drawY, 20);
                    GameState.drawY += 11;
                    try {
                        if (GameState.useKmh) {
                            line = GameState.concat(new StringBuffer().append(GameState.travelled).append(" ").toString().getBytes(), Canvas3D.getText(70));
                        } else {
                            // Without useKmh the distance is travelled * 3937 / 1200, so 1200
                            // becomes 3937. The product must fit in an int.
                            line = GameState.concat(new StringBuffer().append(GameState.travelled * 3937 / 1200).append(" ").toString().getBytes(), Canvas3D.getText(78));
                        }
                    } catch (Exception ex) {
                    }
                    // The distance line built just above is drawn here, under label 245.
                    GameState.drawTextId(245, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 8;
                    GameState.drawText(line, 1, 35, GameState.drawY, 20);
                    GameState.drawY += 11;
                    try {
                        // The wrecks count is followed by unit text 73.
                        line = GameState.concat(new StringBuffer().append(GameState.wrecks).append(" ").toString().getBytes(), Canvas3D.getText(73));
                    } catch (Exception ex) {
                    }
                    GameState.drawTextId(246, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 8;
                    GameState.drawText(line, 1, 35, GameState.drawY, 20);
                    GameState.drawY += 11;
                    GameState.drawTextId(247, 1, 2, GameState.drawY, 20);
                    GameState.drawY += 8;
                    // Appending to an empty string turns the int fineCount into the String that
                    // drawLabel takes.
                    GameState.drawLabel(new StringBuffer().append("").append(GameState.fineCount).toString(), 1, 35, GameState.drawY, 20);
                    GameState.drawY += 11;
                    GameState.fonts[1].palette = 0;
                    GameState.drawTextId(118, 1, 1, 206, 36);
                }
                // The back key works as on the goodie pages: stackDepth drops by one, and the
                // screen returns to 20 with returnTarget 18.
                if (GameState.keyHeldTicks[18] < 0) {
                    GameState.stackDepth--;
                    GameState.returnTarget = 18;
                    GameState.setState(20);
                } else if (!GameState.isKeyHeld(3) && !GameState.isKeyHeld(10)) {
                    // Previous and next move stateFrame without the wrap used on the goodie pages.
                    // The check after this block lifts 0 to 1, so going back from page 1 stays on
                    // 1, and going forward from 3 lands on 1.
                    if (GameState.isKeyHeld(4) || GameState.isKeyHeld(12)) {
                        GameState.stateFrame = (GameState.stateFrame + 1) % 4;
                        GameState.menuTick = 0;
                        GameState.firstEntry = true;
                    }
                } else {
                    GameState.stateFrame = (GameState.stateFrame - 1) % 4;
                    GameState.menuTick = 0;
                    GameState.firstEntry = true;
                }
                // This check runs every frame, so stateFrame never stays 0 past this point.
                if (GameState.stateFrame == 0) {
                    GameState.stateFrame++;
                }
                return;

            case 50: {
                // isPopup marks a resume after loading had already finished. The level stays
                // loaded, and only textures and the menu are restored below.
                boolean isPopup = GameState.justResumed && GameState.stateFrame == 2;
                // A resume during an unfinished load discards everything loaded so far and
                // restarts setup from step 0, clearing the cache, the level and the loaded buffers
                // first.
                if (GameState.justResumed && GameState.stateFrame != 2) {
                    GameState.stateFrame = 0;
                    GameState.sequenceStep = 0;
                    Canvas3D.clearCache();
                    GameScene.unloadLevel();
                    System.gc();
                    GameState.loadedImage = null;
                    GameState.loadedBytes = null;
                }
                // stateFrame 1 runs load steps with a progress meter; 2 means loading has finished.
                if (GameState.stateFrame != 0 && !isPopup) {
                    // The first frame of the loading phase frees the temporary image and byte
                    // buffers and zeroes loadProgress and the step counter before runLoadStep
                    // starts.
                    if (GameState.firstEntry && GameState.stateFrame != 2) {
                        GameState.loadedImage = null;
                        GameState.loadedBytes = null;
                        System.gc();
                        GameState.sequenceStep = 0;
                        GameState.loadProgress = 0;
                        GameState.firstEntry = false;
                    }
                    if (GameState.stateFrame != 2) {
                        // The progress meter is drawn only while loading. Once stateFrame is 2 it
                        // stays as last drawn.
                        GameScene.drawRowHighlightBar(88, 200, GameState.loadProgress, 64);
                    }
                    // runLoadStep is called on every frame of this phase, and a true result marks
                    // loading complete by setting stateFrame to 2.
                    if (GameScene.runLoadStep()) {
                        GameState.stateFrame = 2;
                        // While hintPending is set, the hint panel stays up until key 5, 11 or 19
                        // shows a negative keyHeldTicks value. Until then the method returns here
                        // every frame and no next screen is chosen.
                        if (GameState.hintPending && GameState.keyHeldTicks[5] >= 0 && GameState.keyHeldTicks[11] >= 0 && GameState.keyHeldTicks[19] >= 0) {
                            GameState.setClip(0, 0, 176, 206);
                            // The clip is narrowed to the strip from y 148 down 61 pixels, so only
                            // the hint panel is repainted over the loading screen.
                            GameState.graphics.setClip(0, 148, 176, 61);
                            GameState.graphics.setColor(0);
                            GameState.graphics.fillRect(0, 148, 176, 61);
                            GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(103), 1, 156), 1, 10, 157, 20);
                            // blinking prompt
                            if ((GameState.totalTime & 0x1ffL) <= 255L) {
                                // totalTime & 0x1ff runs from 0 to 511, so the prompt is drawn for
                                // the first 256 units of every 512.
                                GameState.drawTextId(87, 1, 88, 202, 33);
                            }
                            return;
                        }
                        // Leaving the hint clears both loadProgress and hintPending, so a later
                        // load starts clean.
                        GameState.loadProgress = 0;
                        GameState.hintPending = false;
                        // A retry restores gameMode from retryMode and goes through screen 64 with
                        // 61 queued as nextState.
                        if (GameState.retrying) {
                            GameState.gameMode = GameState.retryMode;
                            GameState.nextState = 61;
                            GameState.setState(64);
                        } else if (GameState.showMenu) {
                            // Screen 66 comes first only on level 0 of a world not yet finished
                            // (bonusSpec below 255), and only when not unlocked; otherwise 61.
                            GameState.nextState = GameState.stageIndex == 0 && GameState.bonusSpec[GameState.stageGroup] < 255 && !GameState.unlocked ? 66 : 61;
                            GameState.setState(64);
                        }
                    }
                    // When neither retrying nor showMenu is set, no screen is chosen, and the same
                    // completed branch runs again on the next frame.
                    return;
                }
                // With stateFrame 0 the setup runs one step per frame: step 2 loads textures, and
                // step 3 draws the menu and starts loading.
                if (GameState.sequenceStep == 0) {
                    // sequenceStep 0 is bumped to 1 on entry, so setup takes three frames. Step 1
                    // only advances, step 2 loads textures and advances, and step 3 draws the menu
                    // and hands over to loading.
                    GameState.sequenceStep = 1;
                }
                // The screen is blanked with a clipped black fill, except on area 0, group 0,
                // stage 0, where the previous picture stays unless this is a resume popup.
                if (GameState.areaIndex != 0 || GameState.stageGroup != 0 || GameState.stageIndex != 0 || isPopup) {
                    GameState.graphics.setColor(0);
                    fillClipRect(0, 0, 176, 206);
                }
                if (GameState.sequenceStep == 0 || isPopup) {
                    // The bar with zero progress is drawn for a popup before its textures are
                    // reloaded.
                    GameScene.drawRowHighlightBar(88, 200, 0, 87);
                }
                if (GameState.sequenceStep == 2 || isPopup) {
                    // Texture pack "/2" is opened here. Area 0 always uses texture set 3, other
                    // areas keep whatever textureSet already holds, and frame 1 is set up in
                    // addition to it.
                    Canvas3D.openPack("/2");
                    switch (GameState.areaIndex) {
                        case 0:
                            GameState.textureSet = 3;
                            break;
                        default:
                            break;
                    }
                    Canvas3D.setFrame(GameState.textureSet, GameState.textureTarget);
                    Canvas3D.setFrame(1, GameState.textureTarget);
                    // The cache is cleared and memory reclaimed after texture setup, before the
                    // level load starts.
                    Canvas3D.clearCache();
                    GameScene.drawRowHighlightBar(88, 200, 2, 85);
                    System.gc();
                }
                if (isPopup) {
                    // A popup redraws the menu and frees its buffers on every frame it stays here,
                    // without touching stateFrame or sequenceStep.
                    GameScene.drawMenu(false);
                    GameState.loadedImage = null;
                    GameState.loadedBytes = null;
                    System.gc();
                } else if (GameState.sequenceStep == 3) {
                    GameScene.drawMenu(false);
                    // stateFrame 1 switches to the loading phase on the next frame, and
                    // sequenceStep is reset for it.
                    GameState.stateFrame = 1;
                    GameState.sequenceStep = 0;
                } else {
                    GameState.sequenceStep++;
                }
                return;
            }

            case 51:
                // The exit takes two frames. Once slot 0 holds data stateFrame becomes 1, and the
                // next frame unloads the level and moves on with setStateWithArg(12, 16). While
                // slot 0 has no data the screen keeps waiting.
                if (GameState.stateFrame == 1) {
                    GameScene.unloadLevel();
                    GameState.setStateWithArg(12, 16);
                } else if (Canvas3D.hasData(0)) {
                    GameState.stateFrame++;
                }
                return;

            case 52: {
                int i = 0;
                while (true) {
                    // The loop index lives in GameState.loopIndex, which ends equal to
                    // pendingKeys.length. Every pending key entry is zeroed, so no press carries
                    // over into the next screen.
                    GameState.loopIndex = i;
                    if (GameState.loopIndex >= GameState.pendingKeys.length) {
                        break;
                    }
                    GameState.pendingKeys[GameState.loopIndex] = 0;
                    i = GameState.loopIndex + 1;
                }
                GameState.inputCleared = true;
                // After input is cleared, a resume from suspend goes to screen 55. Otherwise the
                // previous screen is restored with resumeRequested set. Music restarts on both
                // paths.
                if (GameState.justResumed) {
                    GameState.setState(55);
                    GameState.playMusic();
                } else {
                    GameState.resumeRequested = true;
                    GameState.setState(GameState.previousScreen);
                    GameState.playMusic();
                }
                return;
            }

            case 54:
                // The map is redrawn only while mapActive is set, but the key checks run either
                // way.
                if (GameState.mapActive) {
                    GameScene.drawMapScreen();
                }
                // Key 19 reloads slot 0 before going to screen 55. Key 18 returns through screen
                // 52, which clears pending input and resumes.
                if (GameState.keyHeldTicks[19] < 0) {
                    Canvas3D.load(0);
                    GameState.setState(55);
                } else if (GameState.keyHeldTicks[18] < 0) {
                    GameState.setState(52);
                }
                return;

            default:
                // Unknown states leave the screen untouched and only raise invalidScreen.
                GameState.invalidScreen = true;
                return;
        }
    }

    /**
     * Renders one sprite frame, with an optional overlay frame under it, into an offscreen image
     * filled with a magenta key colour, and reads its pixels back. It then builds steps
     * nearest-neighbour copies at sizes 1/steps, 2/steps and so on up to full size. The images and
     * their top-left offsets replace scaledFrames[slot] and anchorTables[slot].
     */
    static void buildScaledFrames(int slot, int sheet, int frame, int overlaySheet, int overlayFrame, int steps) {
        int offsetX = 0;
        int offsetY = 0;
        int[] bounds = new int[4];
        // computeBounds fills the array as left, top, right and bottom, and width and height come
        // from their differences.
        GameState.spriteSlots[sheet].computeBounds(bounds, frame, 0, 0, 0);
        int minX = bounds[0];
        int minY = bounds[1];
        int w = bounds[2] - minX;
        int h = bounds[3] - minY;
        if (overlaySheet >= 0) {
            GameState.spriteSlots[overlaySheet].computeBounds(bounds, overlayFrame, 0, 0, 0);
            // The overlay's bounds are shifted by the base frame's top-left corner and merged into
            // one box. For example, a base of (-10,-20)-(10,0) and an overlay of (0,-5)-(30,5)
            // shift to (-10,-25)-(20,-15), so the box becomes origin (-10,-25), w 30, h 25.
            offsetX = minX;
            offsetY = minY;
            bounds[0] += offsetX;
            bounds[2] += offsetX;
            bounds[1] += offsetY;
            bounds[3] += offsetY;
            if (bounds[0] < minX) {
                w += minX - bounds[0];
                minX = bounds[0];
            }
            if (bounds[1] < minY) {
                h += minY - bounds[1];
                minY = bounds[1];
            }
            if (bounds[2] > minX + w) {
                w = bounds[2] - minX;
            }
            if (bounds[3] > minY + h) {
                h = bounds[3] - minY;
            }
        }
        int[] raw = new int[w * h];
        Image tmp = Image.createImage(w, h);
        Graphics graphics = tmp.getGraphics();
        // magenta marks transparent pixels
        int key = graphics.getDisplayColor(0xFF00FF) & 0xFFFFFF;
        graphics.setColor(0xFF00FF);
        graphics.fillRect(0, 0, w, h);
        if (overlaySheet >= 0) {
            // The overlay is drawn first, so the base frame covers it. Subtracting minX and minY
            // moves the merged box's corner to pixel 0,0.
            GameState.spriteSlots[overlaySheet].drawFrame(graphics, overlayFrame, -minX + offsetX, -minY + offsetY, 0);
        }
        GameState.spriteSlots[sheet].drawFrame(graphics, frame, -minX, -minY, 0);
        // shiftRows fills raw with the w*h pixels of tmp, which the loop below reads as rows of
        // width w.
        SpriteSheet.shiftRows(tmp, raw, 0, w, 0, 0, w, h);
        System.gc();
        int[] pix = new int[w * h];
        // Two bytes per step hold the scaled x and y offsets. The cast keeps only the low 8 bits,
        // so offsets must lie in -128..127.
        byte[] coords = new byte[steps << 1];
        Image[] images = new Image[steps];
        for (int i = 0; i < steps; i++) {
            // scale is step/steps in 4096ths. With steps 4 it runs 1024, 2048, 3072 and 4096, so a
            // 40-pixel-wide frame becomes 10, 20, 30 and 40 pixels wide.
            int scale = (i + 1 << 12) / steps;
            int nw = w * scale >> 12;
            int nh = h * scale >> 12;
            // Sizes are kept at 1 or more, so the smallest scales still give a valid image.
            if (nw < 1) {
                nw = 1;
            }
            if (nh < 1) {
                nh = 1;
            }
            // The anchor offset scales with the image: minX -20 at scale 2048 becomes -10.
            coords[i << 1] = (byte) (minX * scale >> 12);
            coords[(i << 1) + 1] = (byte) (minY * scale >> 12);
            for (int ny = 0; ny < nh; ny++) {
                for (int nx = 0; nx < nw; nx++) {
                    // Each target pixel maps back through its offset from the target centre. With
                    // w 40, nw 20 and scale 2048, nx 0 maps to (0 - 10) * 2 + 20 = 0 and nx 19 to
                    // 9 * 2 + 20 = 38. The clamps below keep edge rounding inside the source.
                    int sx = (nx - (nw >> 1) << 12) / scale + (w >> 1);
                    int sy = (ny - (nh >> 1) << 12) / scale + (h >> 1);
                    if (sx < 0) {
                        sx = 0;
                    }
                    if (sx >= w) {
                        sx = w - 1;
                    }
                    if (sy < 0) {
                        sy = 0;
                    }
                    if (sy >= h) {
                        sy = h - 1;
                    }
                    int pixel = raw[sx + sy * w];
                    // Pixels that match the key become 0x00FF00FF, whose alpha byte is 0, so
                    // createRGBImage with processAlpha true makes them fully transparent.
                    if ((pixel & 0xFFFFFF) == key) {
                        pixel = 0xFF00FF;
                    }
                    pix[nx + ny * nw] = pixel;
                }
            }
            // createRGBImage builds the image from the array's current contents, so pix can be
            // overwritten for the next step. Only its first nw*nh entries are read.
            images[i] = Image.createRGBImage(pix, nw, nh, true);
        }
        GameState.anchorTables[slot] = coords;
        GameState.scaledFrames[slot] = images;
        System.gc();
    }

    /**
     * Draws the frame of a prebuilt slot that matches progress, with 4096 meaning full size, at x,
     * y plus that frame's stored offset. It returns the step index drawn, or 0 when nothing is
     * drawn.
     */
    static int drawScaledFrame(int slot, int progress, int x, int y, int transform) {
        if (slot < 0 || slot > GameState.scaledFrames.length) {
            return 0;
        }
        Image[] frames = GameState.scaledFrames[slot];
        int count = frames.length;
        // Progress above 4096 is treated as full size.
        if (progress > 4096) {
            progress = 4096;
        }
        // (count * progress - 1) >> 12 picks the step. With 8 frames, progress 4096 gives 32767 >>
        // 12 = 7 and progress 512 gives 0. Progress 0 gives -1, so nothing is drawn.
        int step = count * progress - 1 >> 12;
        int off = step << 1;
        if (step < 0 || step > frames.length) {
            return 0;
        }
        if (step < 0 || step > frames.length) {
            return 0;
        }
        byte[] coords = GameState.anchorTables[slot];
        int px = x + coords[off];
        int py = y + coords[off + 1];
        Image img = frames[step];
        // flipOrder turns the caller's transform index into the drawRegion transform, and MIDP
        // takes anchor 0 as top-left.
        GameState.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), SpriteSheet.flipOrder[transform], px, py, 0);
        return step;
    }

    /**
     * Fills a rectangle after trimming it by hand to the current clip. With clip 0,0,176,206, a
     * fill at x -10 with width 50 is cut to x 0, width 40, and a fill entirely outside the clip
     * draws nothing.
     */
    static void fillClipRect(int fx, int fy, int fw, int fh) {
        int clipX = GameState.graphics.getClipX();
        int right = clipX + GameState.graphics.getClipWidth();
        int clipY = GameState.graphics.getClipY();
        int bottom = clipY + GameState.graphics.getClipHeight();
        if (fx >= right || fx + fw < clipX || fy >= bottom || fy + fh < clipY) {
            return;
        }
        if (fx < clipX) {
            int trim = clipX - fx;
            fx += trim;
            fw -= trim;
        }
        if (fx + fw >= right) {
            fw -= fx + fw - right;
        }
        if (fy < clipY) {
            int trim = clipY - fy;
            fy += trim;
            fh -= trim;
        }
        if (fy + fh >= bottom) {
            fh -= fy + fh - bottom;
        }
        GameState.graphics.fillRect(fx, fy, fw, fh);
    }

    /**
     * Tests whether actor touches other and returns true on contact, separating the two cars by
     * baseLane, forwardSpeed and track position. Unless trapCollision is set, both are also
     * knocked back. Trap mode skips the lane check and the along-track window.
     */
    static boolean resolveCollision(Car actor, Car other, boolean trapCollision) throws Exception {
        // No contact happens while the start countdown runs (countdownTimer 0 or above), when
        // other is inactive unless it is kind 0, when either car has started set, when their
        // airborne heights differ by more than 100, or when they are on different tracks.
        if (GameState.countdownTimer >= 0) {
            return false;
        }
        if (!other.active && other.kind != 0) {
            return false;
        }
        if (actor.started || other.started) {
            return false;
        }
        if (Math.abs(actor.airborne - other.airborne) > 100) {
            return false;
        }
        if (other.trackId != actor.trackId) {
            return false;
        }
        // In trap mode lanes are not compared and the along-track window is unbounded, so only the
        // test on the speed axis decides.
        if (!trapCollision && actor.lane != other.lane) {
            return false;
        }
        int aFront;
        int aBack;
        int aLen;
        // Kind 4 uses fixed extents. Other kinds read front and back extents from stats[7 ±
        // steerAngle], so steering changes which side is wider, and read their length from
        // stats[11].
        if (actor.kind == 4) {
            aFront = 150;
            aBack = 150;
            aLen = 200;
        } else {
            aFront = actor.stats[7 + actor.steerAngle];
            aBack = actor.stats[7 - actor.steerAngle];
            aLen = actor.stats[11];
        }
        int bFront = other.stats[7 + other.steerAngle];
        int bBack = other.stats[7 - other.steerAngle];
        int bLen = other.stats[11];
        // The along-track window runs from the smaller to the larger of the two distance measures,
        // stretched by the actor's length, and must meet 0..bLen. Distances -50 and -30 with aLen
        // 200 give -50..170, which meets bLen 300. Both at -250 give a top of -50, so there is no
        // contact.
        int distAB = actor.trackDistance(other);
        int distBA = actor.distanceTo(other);
        int winLo;
        int winHi;
        if (trapCollision) {
            winLo = Integer.MIN_VALUE;
            winHi = Integer.MAX_VALUE;
        } else {
            if (distBA > distAB) {
                winLo = distAB;
                winHi = distBA;
            } else {
                winLo = distBA;
                winHi = distAB;
            }
            winHi += aLen;
        }
        if (bLen < winLo || winHi < 0) {
            return false;
        }
        // On the speed axis the actor covers speed - aFront to speed + aBack. The other car's span
        // is swept from its previous to its current value, so a car that moved far in one frame
        // still registers. Trap mode uses only the current value.
        int aSpdLo = actor.speed - aFront;
        int aSpdHi = actor.speed + aBack;
        int bSpdLo;
        int bSpdHi;
        if (trapCollision) {
            bSpdLo = other.speed - bFront;
            bSpdHi = other.speed;
        } else if (other.speed < other.prevSpeed) {
            bSpdLo = other.speed - bFront;
            bSpdHi = other.prevSpeed;
        } else {
            bSpdLo = other.prevSpeed - bFront;
            bSpdHi = other.speed;
        }
        bSpdHi += bBack;
        if (bSpdHi < aSpdLo || aSpdHi < bSpdLo) {
            return false;
        }
        // Kind 6 only detects contact and never moves anything.
        if (actor.kind == 6) {
            return true;
        }

        // Head-on contact knocks each car with action 8. The force is the sum of both
        // forwardSpeeds, scaled by the other car's stats[3] as a percentage. In mission mode 4, or
        // a retry of level type 4, the force on other is capped at 45510.
        if (Car.isReversed(actor.facing, other.facing)) {
            int gap = other.forwardSpeed + actor.forwardSpeed;
            if (!trapCollision) {
                if ((GameState.retrying && GameState.retryLevelType == 4) || GameState.missionModes[GameState.missionIndex] == 4) {
                    knockBack(other, 8, Math.min(gap * actor.stats[3] / 100, 45510));
                } else {
                    knockBack(other, 8, gap * actor.stats[3] / 100);
                }
                knockBack(actor, 8, gap * other.stats[3] / 100);
            }
            return true;
        }

        // diff is the gap in forwardSpeed, used later as knockback force. dx and dz are how much
        // more the actor moved this frame than the other car, on the speed axis and along the
        // track.
        int diff = Math.abs(other.forwardSpeed - actor.forwardSpeed);
        int spdDiffA = actor.speed - actor.prevSpeed;
        int latDiffA = actor.stepLength;
        int spdDiffB = other.speed - other.prevSpeed;
        int latDiffB = other.stepLength;
        int dx = spdDiffA - spdDiffB;
        int dz = latDiffA - latDiffB;
        // Kind 3 always resolves on the speed axis. dz is dropped, dx has a size of at least 1,
        // and dx is negative when the actor's previous speed value was the larger.
        if (actor.kind == 3) {
            dz = 0;
            dx = Math.abs(dx);
            if (dx == 0) {
                dx = 1;
            }
            if (actor.prevSpeed > other.prevSpeed) {
                dx = -dx;
            }
        }
        // mag is zero only when both moves match, and dz = 1 then treats the contact as purely
        // along the track.
        int mag = dx * dx + dz * dz;
        if (mag == 0) {
            dz = 1;
            mag = 1;
        }
        // ndx and ndz split the contact into speed-axis and along-track shares in 4096ths. For dx
        // 3 and dz 4 they are 9*4096/25 = 1474 and 16*4096/25 = 2621.
        int ndx = (dx * dx << 12) / mag;
        int ndz = (dz * dz << 12) / mag;
        // The baseLane push is half the speed-axis share of the lane gap, at least 500. A gap of
        // 3000 with ndx 4096 gives 1500, and the sign of dx decides which way the pair separates.
        int lateral = Math.abs(actor.baseLane - (other.baseLane + Car.laneShift)) * ndx >> 12;
        int impulse = lateral * 2048 >> 12;
        if (impulse < 500) {
            impulse = 500;
        }
        if (dx < 0) {
            impulse = -impulse;
        }
        actor.baseLane -= impulse;
        other.baseLane += impulse;

        // After a side contact both forwardSpeeds are set 2275 apart around one car's value. The
        // non-player caps of 170666 and 168391 also differ by exactly 2275, so a capped pair keeps
        // the same spacing. Kind 0 is never capped, and in one branch a crashed actor keeps its
        // own value.
        int lat = 2275;

        if (dz < 0) {
            if (actor.kind == 0) {
                actor.setX(actor.forwardSpeed + lat);
                other.setX(actor.forwardSpeed - lat);
            } else {
                if (!actor.crashed) {
                    actor.setX(Math.min(170666, other.forwardSpeed + lat));
                }
                other.setX(Math.min(168391, other.forwardSpeed - lat));
            }
        } else if (other.kind == 0) {
            other.setX(other.forwardSpeed + lat);
            actor.setX(other.forwardSpeed - lat);
        } else {
            other.setX(Math.min(170666, actor.forwardSpeed + lat));
            actor.setX(Math.min(168391, actor.forwardSpeed - lat));
        }
        boolean aheadOfOther = false;
        // A mostly along-track contact (ndz above 1024, more than a quarter) moves the actor out
        // of other along the track while their spans on the speed axis still overlap: forward by
        // bLen - distAB, or back by -distAB - aLen.
        if (ndz > 1024) {
            if (actor.speed + aBack > other.speed - bFront && actor.speed - aFront < other.speed + bBack) {
                if (distBA > 0 && distAB < bLen) {
                    actor.moveOnTrack(bLen - distAB);
                } else if (distBA < 0 && distAB > 0) {
                    actor.moveOnTrack(-distAB - aLen);
                }
            }
        } else if (distAB >= 0 && distAB <= bLen + aLen / 2) {
            // Otherwise, when distAB lies between 0 and bLen + aLen/2, the actor is placed edge to
            // edge beside other, on the side it came from. aheadOfOther records that placement.
            if (actor.prevSpeed < other.prevSpeed) {
                actor.speed = other.speed - bFront - aBack;
            } else {
                actor.speed = other.speed + bBack + aFront;
            }
            aheadOfOther = true;
        }
        // After that placement, actions 1 and 2 go to the two cars by which side the actor ended
        // on. Otherwise actions 6 and 3 are split by the sign of distAB. Each force is diff scaled
        // by the other car's stats[3] percent.
        if (!trapCollision) {
            if (aheadOfOther) {
                if (actor.speed < other.speed) {
                    knockBack(other, 1, diff * actor.stats[3] / 100);
                    knockBack(actor, 2, diff * other.stats[3] / 100);
                } else {
                    knockBack(other, 2, diff * actor.stats[3] / 100);
                    knockBack(actor, 1, diff * other.stats[3] / 100);
                }
            } else if (distAB >= 0) {
                knockBack(other, 6, diff * actor.stats[3] / 100);
                knockBack(actor, 3, diff * other.stats[3] / 100);
            } else {
                knockBack(other, 3, diff * actor.stats[3] / 100);
                knockBack(actor, 6, diff * other.stats[3] / 100);
            }
        }
        return true;
    }

    /**
     * Walks every tile the car crossed since the previous frame and reacts to what it holds. Ramps
     * and jump flags launch the car, solid shapes and objects push it or knock it back, breakable
     * objects are removed, knock-back tiles hit it, and signal tiles set the shared signal flags.
     * Any exception ends the walk silently, and a null road shape or zero-width object ends the
     * whole update at that tile.
     */
    static void updateActor(Car car) throws Exception {
        try {
            // Crashed cars, and every car during the countdown, skip tile handling.
            if (car.crashed || GameState.countdownTimer >= 0) {
                return;
            }

            // The car's span on the speed axis, speed - left extent to speed + right extent, is
            // tested against every shape and object below.
            short steerLeft = car.stats[7 + car.steerAngle];
            short steerRight = car.stats[7 - car.steerAngle];
            int left = car.speed - steerLeft;
            int right = car.speed + steerRight;
            int drivePos = car.prevTrackPos;
            int targetPos = car.trackPos;

            // Tiles are indexed in the player's direction, so a car driving the other way mirrors
            // both ends with length - pos - 1. On a 100-tile track, position 10 becomes 89.
            if (car.reversed != GameState.player.reversed) {
                drivePos = GameState.trackLength[car.trackId] - drivePos - 1;
                targetPos = GameState.trackLength[car.trackId] - car.trackPos - 1;
            }
            // Each pass moves one tile toward targetPos and handles the tile it lands on, so the
            // starting tile is not handled again. The walk goes forward when the car matches the
            // player's direction with forwardSpeed not negative, or is opposite with it negative.
            while (drivePos != targetPos) {
                if ((car.reversed == GameState.player.reversed && car.forwardSpeed >= 0)
                        || (car.reversed != GameState.player.reversed && car.forwardSpeed < 0)) {
                    drivePos++;
                } else {
                    drivePos--;
                }

                int entry = Canvas3D.tileAt(car.trackId, car.trackRoute, drivePos);
                // The top four bits give the tile kind: 0x7000 ramp, 0x3000 road shape, 0x1000
                // object, 0x8000 knock-back, 0x9000 signal.
                int entryType = entry & 0xF000;

                // ramp tile
                if (entryType == 28672 && car.airborne == 0 && car.forwardSpeed > 0 && car.kind != 2) {
                    // Non-player cars launch at no more than 159288, while the player launches at
                    // its own forwardSpeed. The low 12 bits give the ramp height, taken after
                    // subtracting 2048 for a reversed car.
                    int jumpSpeed = 159288;
                    if (car.kind == 0 || car.forwardSpeed < jumpSpeed) {
                        jumpSpeed = car.forwardSpeed;
                    }
                    int rampHeight = (car.reversed ? entry - 2048 : entry) & 0xFFF;
                    // Below 227555 the launch scales linearly. Height 300 at 113777 gives
                    // 300*113777/227555 = 149, shifted to 610304 and cut to two thirds, 406869.
                    if (jumpSpeed < 227555) {
                        car.velocity = rampHeight * jumpSpeed / 227555 << 12;
                    } else {
                        car.velocity = rampHeight << 12;
                    }
                    car.velocity = car.velocity * 2 / 3;
                    car.airborne = 1;
                    if (car.kind == 0) {
                        // Only the player earns the jump bonus, (forwardSpeed * (velocity / 1100)
                        // >> 12) / 40. The jump above gives 113777 * 369 >> 12 = 10249, then 256.
                        // Values above 3000 set bigBonus, and the bonus is placed at trackPos *
                        // 1024 + subPos.
                        GameState.bonusValue = (car.forwardSpeed * (car.velocity / 1100) >> 12) / 40;
                        if (GameState.bonusValue > 3000) {
                            GameState.bigBonus = true;
                        }
                        GameState.bonusShown = true;
                        GameState.bonusPosition = (car.trackPos << 10) + car.subPos;
                        GameState.bonusLane = -1;
                    }
                }
                // A grid entry whose low byte is 208 knocks back a car with edgeFlag set (action
                // 6), whatever kind the tile has.
                if (drivePos >= 0 && drivePos < GameState.trackLength[car.trackId]
                        && (GameState.tileGrid[car.trackId][drivePos] & 0xFF) == 208 && car.edgeFlag != 0) {
                    knockBack(car, 6, car.forwardSpeed);
                }
                if (entryType == 12288) {
                    // The low 11 bits index roadShapes and roadFlags, and bit 0x800 mirrors the
                    // shape, so a pair (100, 400) becomes (-400, -100).
                    int shapeIdx = entry & 0x7FF;
                    short[] shape = GameState.roadShapes[shapeIdx];
                    if (shape == null) {
                        return;
                    }
                    boolean flipped = (entry & 0x800) != 0;
                    int count = shape.length;
                    // Shapes are stored as pairs of left and right edges, and each pair is tested
                    // on its own, so one tile can act on the car more than once.
                    for (int i = 0; i < count; i += 2) {
                        int shapeLeft = shape[i];
                        int shapeRight = shape[i + 1];
                        if (flipped) {
                            int tmp = shapeLeft;
                            shapeLeft = -shapeRight;
                            shapeRight = -tmp;
                        }
                        int overlapLeft = shapeRight - left;
                        int overlapRight = right - shapeLeft;
                        // Both overlaps must be positive for the spans to meet, and airborne cars
                        // pass over shapes.
                        if (overlapLeft > 0 && overlapRight > 0 && car.airborne == 0) {
                            // Bit 0 of roadFlags makes the shape jumpable for an unreversed car
                            // and bit 1 for a reversed one. It launches only a car moving forward.
                            int tileFlags = GameState.roadFlags[shapeIdx];
                            if (car.reversed) {
                                tileFlags >>= 1;
                            }
                            if ((tileFlags & 1) == 1 && car.forwardSpeed > 0) {
                                int jumpSpeed = 159288;
                                if (car.kind == 0 || car.forwardSpeed < jumpSpeed) {
                                    jumpSpeed = car.forwardSpeed;
                                }
                                // The whole flags value divided by 10 is the jump power. Kinds
                                // other than 0 and 3 launch as if at no less than 91022, and at
                                // 227555 or more they get one and a half times the power.
                                int jumpPower = GameState.roadFlags[shapeIdx] / 10;
                                if (jumpSpeed < 227555) {
                                    if (car.kind != 0 && car.kind != 3 && jumpSpeed < 91022) {
                                        car.velocity = jumpPower * 91022 / 227555 << 12;
                                    } else {
                                        car.velocity = jumpPower * jumpSpeed / 227555 << 12;
                                    }
                                } else if (car.kind != 0 && car.kind != 3) {
                                    car.velocity = 3 * (jumpPower << 12) / 2;
                                } else {
                                    car.velocity = jumpPower << 12;
                                }
                                car.velocity = car.velocity * 2 / 3;
                                car.airborne = 1;
                                if (car.kind == 0) {
                                    // The same jump bonus as for a ramp is paid to the player
                                    // here.
                                    GameState.bonusValue = (car.forwardSpeed * (car.velocity / 1100) >> 12) / 40;
                                    if (GameState.bonusValue > 3000) {
                                        GameState.bigBonus = true;
                                    }
                                    GameState.bonusShown = true;
                                    GameState.bonusPosition = (car.trackPos << 10) + car.subPos;
                                    GameState.bonusLane = -1;
                                }
                            } else {
                                // A solid shape is resolved by depth. Kind 2 always gets action 0.
                                // An overlap under 100 on one edge snaps the car's edge to the
                                // shape's edge (action 1 or 2) and also sets prevSpeed, so
                                // resolveCollision does not sweep the snap. A deeper overlap gets
                                // action 4 or 5 by the larger side.
                                int action;
                                if (car.kind == 2) {
                                    action = 0;
                                } else if (overlapLeft < 100) {
                                    car.speed = shapeRight + steerLeft;
                                    car.prevSpeed = car.speed;
                                    action = 1;
                                } else if (overlapRight < 100) {
                                    car.speed = shapeLeft - steerRight;
                                    car.prevSpeed = car.speed;
                                    action = 2;
                                } else if (overlapLeft > overlapRight) {
                                    action = 4;
                                } else {
                                    action = 5;
                                }
                                knockBack(car, action, car.forwardSpeed);
                            }
                            // In mode 8 every non-jump contact with a shape adds 3000 to
                            // scoreTimer and counts an obstacle hit.
                            if (GameState.gameMode == 8 && (tileFlags & 1) != 1) {
                                GameState.scoreTimer += 3000L;
                                GameState.obstaclesHit++;
                            }
                        }
                    }
                } else if (entryType == 4096) {
                    // The low 11 bits pick an object instance: objX is its centre, objType its
                    // table row and objSize its width. An odd width loses its last unit, so 51
                    // gives edges at ±25.
                    int objIdx = entry & 0x7FF;
                    int objCenter = GameState.objX[objIdx];
                    int objType = GameState.objType[objIdx] & 0xFF;
                    int objWidth = GameState.objSize[objType];

                    if (objWidth == 0) {
                        return;
                    }
                    if ((entry & 0x800) != 0) {
                        objCenter = -objCenter;
                    }
                    int objLeft = objCenter - (objWidth >> 1);
                    int objRight = objCenter + (objWidth >> 1);
                    int hitFront = objRight - left;
                    int hitBack = right - objLeft;
                    if (hitFront > 0 && hitBack > 0 && car.airborne == 0) {
                        int objFlags = GameState.objFlags[objType];
                        if (car.reversed) {
                            objFlags >>= 1;
                        }
                        // Jump objects follow the same launch rules as jump shapes, taking their
                        // power from objFlags.
                        if ((objFlags & 1) == 1 && car.forwardSpeed > 0) {
                            int jumpSpeed = 159288;
                            if (car.kind == 0 || car.forwardSpeed < jumpSpeed) {
                                jumpSpeed = car.forwardSpeed;
                            }
                            int jumpPower = GameState.objFlags[objType] / 10;
                            if (jumpSpeed < 227555) {
                                if (car.kind != 0 && car.kind != 3 && car.forwardSpeed < 91022) {
                                    car.velocity = jumpPower * 91022 / 227555 << 12;
                                } else {
                                    car.velocity = jumpPower * jumpSpeed / 227555 << 12;
                                }
                            } else if (car.kind != 0 && car.kind != 3 && car.forwardSpeed < 91022) {
                                car.velocity = 3 * (jumpPower << 12) / 2;
                            } else {
                                car.velocity = jumpPower << 12;
                            }
                            car.velocity = car.velocity * 2 / 3;
                            car.airborne = 1;
                            if (car.kind == 0) {
                                GameState.bonusValue = (car.forwardSpeed * (car.velocity / 1100) >> 12) / 40;
                                if (GameState.bonusValue > 3000) {
                                    GameState.bigBonus = true;
                                }
                                GameState.bonusShown = true;
                                GameState.bonusPosition = (car.trackPos << 10) + car.subPos;
                                GameState.bonusLane = -1;
                            }
                        } else if (GameState.objData[objType] == null) {
                            // An object with no objData entry is solid and handled like a shape
                            // edge. One with data is breakable.
                            if (car.kind == 2) {
                                knockBack(car, 0, car.forwardSpeed);
                            } else if (hitFront < 100) {
                                car.speed = objRight + steerLeft;
                                car.prevSpeed = car.speed;
                                knockBack(car, 1, car.forwardSpeed);
                            } else if (hitBack < 100) {
                                car.speed = objLeft - steerRight;
                                car.prevSpeed = car.speed;
                                knockBack(car, 2, car.forwardSpeed);
                            } else if (hitFront > hitBack) {
                                knockBack(car, 4, car.forwardSpeed);
                            } else {
                                knockBack(car, 5, car.forwardSpeed);
                            }
                        } else {
                            // breakable object: show its debris and remove it from the track
                            Car.hitSprite = GameState.objData[objType][0];
                            Car.hitFrame = GameState.objData[objType][1];
                            Car.hitTimer = 1638;
                            // The debris offset is the object's distance from the car on the speed
                            // axis, times impactScale / 520.
                            Car.hitOffset = (objCenter - car.speed) * GameState.impactScale / 520;
                            // The tile is removed and the tiles refreshed, so later scans, such as
                            // scanAhead, no longer see it.
                            Canvas3D.removeTile(car.trackId, car.trackRoute, drivePos);
                            Canvas3D.refreshTiles();
                            // Mode 8 counts the hit instead of shaking the screen.
                            if (GameState.gameMode == 8) {
                                GameState.obstaclesHit++;
                            } else {
                                GameState.startShake(0, 0, 1, 2);
                            }
                        }
                    } else if (GameState.gameMode == 8 && (objType == 0 || objType == GameState.bonusObjectType)) {
                        // In mode 8, passing object type 0 or bonusObjectType without a ground
                        // contact, flying over it included, adds 3000 to scoreTimer and counts it
                        // as passed.
                        GameState.scoreTimer += 3000L;
                        GameState.objectsPassed++;
                    }
                } else if (entryType == 32768) {
                    // Knock-back tiles affect only cars on the ground.
                    if (car.airborne == 0) {
                        knockBack(car, 7, car.forwardSpeed);
                    }
                } else if (entryType == 36864) {
                    // The signal is on unless the low 12 bits are all ones (4095). rivalSignal
                    // copies it only while the ghost car is inactive.
                    GameState.signalActive = (entry & 0xFFF) != 4095;
                    if (!GameState.ghostCar.active) {
                        GameState.rivalSignal = GameState.signalActive;
                    }
                }
            }
            // After the walk, the low two bits of trackFlags at the last tile mark road edges: 1
            // left, 2 right, 3 both. Only the player (kind 0) is pushed back inside, and only on
            // the side given by edgeSide.
            if (drivePos >= 0 && drivePos < GameState.trackLength[car.trackId]
                    && !car.crashed && car.edgeFlag != 0) {
                int edgeVal = GameState.trackFlags[GameState.trackOffset[car.trackId] + drivePos] & 3;
                boolean leftEdge = edgeVal == 3 || edgeVal == 1;
                boolean rightEdge = edgeVal == 3 || edgeVal == 2;

                if (car.kind == 0) {
                    if (car.edgeSide == 1 && leftEdge) {
                        car.speed = Car.leftBound() + steerLeft;
                        knockBack(car, 1, car.forwardSpeed);
                    }
                    if (car.edgeSide == 2 && rightEdge) {
                        car.speed = Car.rightBound() - steerRight;
                        knockBack(car, 2, car.forwardSpeed);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes action and speed to Car.applyCommand with its third argument set to true. Every
     * knockback in this class goes through here.
     */
    private static void knockBack(Car target, int action, int speed) {
        target.applyCommand(action, speed, true);
    }

    /**
     * Decides how the car dodges what lies ahead. It looks for a car to avoid, otherwise keeps an
     * earlier tile target, otherwise scans this tile and the next two. It then moves speed by
     * steerAmount, stops the car, or eases it toward its lane band. lastCheck holds the decision
     * (-1 none, 0 or 1 a dodge, 2 stop, 3 hold), and targetTrackPos holds the tile being dodged.
     */
    private static void steerActor(Car car, int chance) {
        // The random draw comes before the early returns, so every call takes one value from
        // Canvas3D.rng. With chance 100 a miss never happens, since abs(nextInt() % 100) is at
        // most 99. With chance 70, the values 71 to 99 miss, 29 in 100.
        boolean miss = Math.abs(Canvas3D.rng.nextInt() % 100) > chance;
        if (car.kind == 1 && (car.state == 8 || car.state == 9)) {
            return;
        }
        if (car.kind == 2 && (car.state == 2 || car.state == 3 || car.state == 1)) {
            return;
        }
        if (miss) {
            return;
        }

        int rightFree = -1;
        int leftFree = -1;
        int centerFree = -1;
        // A normal dodge moves half of chance per call (50 at chance 100). A car to avoid raises
        // it to the full chance value.
        int steerAmount = 50 * chance / 100;
        car.lastCheck = -1;
        int urgent = findNearestTarget(car);
        if (urgent != -1) {
            car.lastCheck = urgent;
            car.targetTrackPos = car.trackPos;
            steerAmount = 100 * chance / 100;
        } else if (car.target != null) {
            // An earlier target is kept while this car is still behind it, or on its tile no more
            // than 100 subPos ahead. Once the car is past, the target is dropped.
            if (car.trackPos <= car.target.trackPos
                    && (car.trackPos != car.target.trackPos || car.subPos <= car.target.subPos + 100)) {
                car.lastCheck = 3;
                urgent = 3;
                car.targetTrackPos = -1;
            } else {
                car.target = null;
            }
        }
        // Only tiles strictly inside the track are scanned, so position 0 is skipped here.
        if (car.trackPos > 0 && car.trackPos < GameState.trackLength[car.trackId]) {
            rightFree = scanAhead(car, car.trackPos);
        }
        if (rightFree != -1 && miss) {
            car.lastCheck = 2;
        }

        // Steering around target is switched off when there is no target, when it drives the other
        // way, or for kind 1 when retryMode is 5.
        boolean targetEnabled = true;
        if (car.target == null || car.target.reversed != car.reversed || (car.kind == 1 && GameState.retryMode == 5)) {
            targetEnabled = false;
        }

        // With a tile target still ahead and nothing more pressing, only that tile is scanned
        // again. A clear result becomes hold (3), and a target on the very next tile steers at 75.
        if (car.trackPos < car.targetTrackPos && rightFree == -1 && urgent == -1) {
            car.lastCheck = scanAhead(car, car.targetTrackPos);
            if (car.targetTrackPos == car.trackPos + 1) {
                steerAmount = 75;
            }
            if (car.lastCheck == -1) {
                car.lastCheck = 3;
            }
        } else if (car.trackPos > car.targetTrackPos || (car.trackPos == 0 && urgent == -1) || !targetEnabled) {
            // Otherwise the nearest of this tile, the next one and the one after that with
            // something in the way becomes the new target. A hit on the next tile steers at 75.
            if (car.trackPos + 1 > 0 && car.trackPos < GameState.trackLength[car.trackId]) {
                leftFree = scanAhead(car, car.trackPos + 1);
            }
            if (car.trackPos + 2 > 0 && car.trackPos + 2 < GameState.trackLength[car.trackId]) {
                centerFree = scanAhead(car, car.trackPos + 2);
            }
            if (rightFree != -1) {
                car.lastCheck = rightFree;
                car.targetTrackPos = car.trackPos;
            } else if (leftFree != -1) {
                car.lastCheck = leftFree;
                car.targetTrackPos = car.trackPos + 1;
                steerAmount = 75;
            } else if (centerFree != -1) {
                car.lastCheck = centerFree;
                car.targetTrackPos = car.trackPos + 2;
            } else {
                car.lastCheck = -1;
            }
        }

        // Result 2 stops the car dead. Results 0 and 1 move speed by steerAmount in opposite
        // directions, swapped for cars driving against the player, so the dodge stays on the same
        // side of the road.
        if (car.lastCheck == 2) {
            car.targetSpeed = 0;
            car.forwardSpeed = 0;
        } else if (car.lastCheck == 0) {
            if (car.reversed == GameState.player.reversed) {
                car.speed -= steerAmount;
            } else {
                car.speed += steerAmount;
            }
            // After a dodge, speed is held between laneOriginX + laneWidth/10 and its negative.
            // With laneOriginX -600 and laneWidth 400 that range is -560..560.
            if (car.speed < GameState.laneOriginX + GameState.laneWidth / 10) {
                car.speed = GameState.laneOriginX + GameState.laneWidth / 10;
            } else if (car.speed > -GameState.laneOriginX - GameState.laneWidth / 10) {
                car.speed = -GameState.laneOriginX - GameState.laneWidth / 10;
            }
        } else if (car.lastCheck == 1) {
            if (car.reversed == GameState.player.reversed) {
                car.speed += steerAmount;
            } else {
                car.speed -= steerAmount;
            }
            if (car.speed < GameState.laneOriginX + GameState.laneWidth / 10) {
                car.speed = GameState.laneOriginX + GameState.laneWidth / 10;
            } else if (car.speed > -GameState.laneOriginX - GameState.laneWidth / 10) {
                car.speed = -GameState.laneOriginX - GameState.laneWidth / 10;
            }
        } else if (car.lastCheck != 3 && car.trackPos >= 0 && car.trackPos < GameState.trackLength[car.trackId]) {
            // With nothing in the way and no hold, the car eases 15 per call toward a band in lane
            // laneIdx. For laneOriginX -600, laneWidth 400 and laneIdx 1 the band is -150..-117.
            // laneBias is bit-inverted for cars against the player's direction.
            int laneIdx = car.gripAt(car.reversed != GameState.player.reversed ? ~GameState.laneBias : GameState.laneBias, car.roadSide, car.trackPos);
            if (car.speed < GameState.laneOriginX + -GameState.laneOriginX / 2 * laneIdx + GameState.laneWidth / 4 + GameState.laneWidth / 8 * (laneIdx % 2)) {
                car.speed += 15;
            } else if (car.speed > GameState.laneOriginX + -GameState.laneOriginX / 2 * laneIdx + GameState.laneWidth / 3 + GameState.laneWidth / 8 * (laneIdx % 2)) {
                car.speed -= 15;
            }
        }

        // When nothing is found, the tile target is cleared so the next call scans afresh.
        if (car.lastCheck == -1) {
            car.targetTrackPos = -1;
        }
    }

    /**
     * Checks one tile for the car. It returns -1 when nothing blocks it, 0 or 1 for the side to
     * move to, or 2 when the car must stop. The index is given in the player's direction and
     * mirrored for a car driving the other way, and any exception returns -1.
     */
    static int scanAhead(Car car, int scanIndex) {
        try {
            if (car.reversed != GameState.player.reversed) {
                scanIndex = GameState.mirrorPos(car.trackId, scanIndex);
            }
            short steerLeft = car.stats[7 + car.steerAngle];
            short steerRight = car.stats[7 - car.steerAngle];
            int left = car.speed - steerLeft;
            int right = car.speed + steerRight;

            int entry = Canvas3D.tileAt(car.trackId, car.trackRoute, scanIndex);
            int entryType = entry & 0xF000;

            // The 208 grid marker is tested before the tile kind, so it returns 2 even on a tile
            // that holds a shape or object.
            if (scanIndex >= 0 && scanIndex < GameState.trackLength[car.trackId]
                    && (GameState.tileGrid[car.trackId][scanIndex] & 0xFF) == 208 && car.edgeFlag != 0) {
                return 2;
            }
            if (entryType == 12288) {
                int shapeIdx = entry & 0x7FF;
                short[] shape = GameState.roadShapes[shapeIdx];
                if (shape == null) {
                    return -1;
                }
                boolean flipped = (entry & 0x800) != 0;
                int count = shape.length;
                for (int i = 0; i < count; i += 2) {
                    int shapeLeft = shape[i];
                    int shapeRight = shape[i + 1];
                    boolean farSlotOpen = false;
                    boolean nearSlotOpen = false;
                    // An overlapped shape wider than 2.5 lane widths gives 1, and one wider than
                    // 1.5 gives 0. The width is measured before mirroring, which does not change
                    // it.
                    if (Math.abs(shapeRight - shapeLeft) > GameState.laneWidth * 5 / 2) {
                        farSlotOpen = true;
                    } else if (Math.abs(shapeRight - shapeLeft) > GameState.laneWidth * 3 / 2) {
                        nearSlotOpen = true;
                    }
                    if (flipped) {
                        int tmp = shapeLeft;
                        shapeLeft = -shapeRight;
                        shapeRight = -tmp;
                    }
                    int overlapLeft = shapeRight - left;
                    int overlapRight = right - shapeLeft;
                    if (overlapLeft > 0 && overlapRight > 0 && car.airborne == 0) {
                        int tileFlags = GameState.roadFlags[shapeIdx];
                        if (car.reversed) {
                            tileFlags >>= 1;
                        }
                        // A jumpable shape is driven over, so it gives -1 while the car moves
                        // forward.
                        if ((tileFlags & 1) == 1 && car.forwardSpeed > 0) {
                            return -1;
                        }
                        if (farSlotOpen) {
                            return 1;
                        }
                        if (nearSlotOpen) {
                            return 0;
                        }
                        // For a narrow shape the side with the larger overlap decides, swapped for
                        // cars against the player's direction.
                        if ((overlapLeft > overlapRight && car.reversed == GameState.player.reversed)
                                || (overlapLeft < overlapRight && car.reversed != GameState.player.reversed)) {
                            return 0;
                        }
                        return 1;
                    }
                }
            } else if (entryType == 4096) {
                int objIdx = entry & 0x7FF;
                int objCenter = GameState.objX[objIdx];
                int objType = GameState.objType[objIdx] & 0xFF;
                int objWidth = GameState.objSize[objType];

                if (objWidth == 0) {
                    return -1;
                }
                if ((entry & 0x800) != 0) {
                    objCenter = -objCenter;
                }
                int objLeft = objCenter - (objWidth >> 1);
                int objRight = objCenter + (objWidth >> 1);
                int hitFront = objRight - left;
                int hitBack = right - objLeft;

                // Unlike shapes, an object's jump flag is checked before its overlap, so a
                // jumpable object returns -1 even when it is not in the car's path.
                int objFlags = GameState.objFlags[objType];
                if (car.reversed) {
                    objFlags >>= 1;
                }

                if ((objFlags & 1) == 1 && car.forwardSpeed > 0) {
                    return -1;
                }

                boolean farSlotOpen = false;
                boolean nearSlotOpen = false;
                if (Math.abs(objRight - objLeft) > GameState.laneWidth * 5 / 2) {
                    farSlotOpen = true;
                } else if (Math.abs(objRight - objLeft) > GameState.laneWidth * 3 / 2) {
                    nearSlotOpen = true;
                }

                if (hitFront > 0 && hitBack > 0 && car.airborne == 0) {
                    if (farSlotOpen) {
                        return 1;
                    }
                    if (nearSlotOpen) {
                        return 0;
                    }
                    if ((hitFront > hitBack && car.reversed == GameState.player.reversed)
                            || (hitFront < hitBack && car.reversed != GameState.player.reversed)) {
                        return 0;
                    }
                    return 1;
                }
            } else if (entryType == 32768) {
                // Knock-back tiles always mean stop, whatever the overlap.
                return 2;
            }
            // Tiles with nothing in the way fall through to the edge check, which needs edgeFlag
            // and a position inside the track. edgeSide 1 with a left edge gives 0, and edgeSide 2
            // with a right edge gives 1.
            if (scanIndex < 0 || scanIndex >= GameState.trackLength[car.trackId] || car.edgeFlag == 0) {
                return -1;
            }
            int edgeVal = GameState.trackFlags[GameState.trackOffset[car.trackId] + scanIndex] & 3;
            boolean leftEdge = edgeVal == 3 || edgeVal == 1;
            boolean rightEdge = edgeVal == 3 || edgeVal == 2;

            if (car.edgeSide == 1 && leftEdge) {
                return 0;
            }
            if (car.edgeSide != 2 || !rightEdge) {
                return -1;
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Finds the nearest car this one is about to hit and returns its collisionSide code, or -1 for
     * none. Every closer candidate by |trackDistance| replaces car.target, so afterwards target is
     * the nearest hit, or unchanged when nothing was hit.
     */
    private static int findNearestTarget(Car car) {
        int bestType = -1;
        int bestDistance = Integer.MAX_VALUE;
        // The player is skipped by kind 3 cars, by kind 1 cars in mode 3, and in states 76 and 77.
        // Kind 3 also ignores the ghost car.
        if (car.kind != 3 && (GameState.gameMode != 3 || car.kind != 1)
                && GameState.state != 76 && GameState.state != 77) {
            int hit = car.collisionSide(GameState.player);
            if (hit != -1) {
                int dist = Math.abs(car.trackDistance(GameState.player));
                if (dist < bestDistance) {
                    bestType = hit;
                    bestDistance = dist;
                    car.target = GameState.player;
                }
            }
        }
        if (car.kind != 3) {
            int hit = car.collisionSide(GameState.ghostCar);
            if (hit != -1) {
                int dist = Math.abs(car.trackDistance(GameState.ghostCar));
                if (dist < bestDistance) {
                    bestType = hit;
                    bestDistance = dist;
                    car.target = GameState.ghostCar;
                }
            }
        }
        // Traffic is scanned up to trafficCount for the current mission, skipping null slots and
        // cars of the same carType. The two helpers are then scanned, skipping the car itself.
        for (int i = 0; i < GameState.trafficCount[GameState.missionIndex]; i++) {
            Car other = GameState.traffic[i];
            if (other != null && other.carType != car.carType) {
                int hit = car.collisionSide(other);
                if (hit != -1) {
                    int dist = Math.abs(car.trackDistance(other));
                    if (dist < bestDistance) {
                        bestType = hit;
                        bestDistance = dist;
                        car.target = other;
                    }
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            Car other = GameState.helpers[i];
            if (other != null && other != car) {
                int hit = car.collisionSide(other);
                if (hit != -1) {
                    int dist = Math.abs(car.trackDistance(other));
                    if (dist < bestDistance) {
                        bestType = hit;
                        bestDistance = dist;
                        car.target = other;
                    }
                }
            }
        }
        // Anything closer than 100 becomes 2, which steerActor turns into a full stop.
        if (bestDistance < 100) {
            bestType = 2;
        }
        return bestType;
    }

    /**
     * Sets attackType and the hitbox size: variants 0 to 4 give sizes 6, 8, 8, 10 and 10, and any
     * other variant changes nothing. Car.hitboxSize is static, so the last call sets it for every
     * car in isHitboxOverlap.
     */
    static void setAttackType(Car car, int variant) {
        switch (variant) {
            case 0:
                Car.hitboxSize = 6;
                car.attackType = 0;
                break;
            case 1:
                Car.hitboxSize = 8;
                car.attackType = 1;
                break;
            case 2:
                Car.hitboxSize = 8;
                car.attackType = 2;
                break;
            case 3:
                Car.hitboxSize = 10;
                car.attackType = 3;
                break;
            case 4:
                Car.hitboxSize = 10;
                car.attackType = 4;
                break;
            default:
                return;
        }
    }

    /**
     * Places a car at the start of a track with randomised traffic settings. Track ids above 128,
     * except 255, are stored as 254 - id (200 becomes 54), while homeTrackId keeps the raw id.
     */
    static void initActor(Car car, int trackId, int lane, int facing) {
        car.cooldown = 10000;
        car.trackId = trackId;
        car.homeTrackId = trackId;
        if (car.trackId > 128 && car.trackId != 255) {
            car.trackId = 254 - car.trackId;
        }
        car.facing = facing;
        car.lane = lane;
        car.trackRoute = Car.routeFor(car.trackId, car.facing);
        car.subPos = 0;
        car.baseAngle = car.subPos;
        car.trackRow = car.subPos;
        car.prevSpeed = car.speed;
        int laneCount = GameState.laneCount;
        // A lane slot comes from randomRange(1, laneCount + 1), and higher slots start slower:
        // with 3 lanes, slot 1 gives 73955 - 7585 = 66370 and slot 3 gives 51200. The slot also
        // sets speed to laneOriginX plus that many lane widths.
        int laneSlot = Canvas3D.randomRange(1, laneCount + 1);
        car.forwardSpeed = 73955 - laneSlot * 22755 / laneCount;
        car.targetSpeed = car.forwardSpeed;
        car.speed = GameState.laneOriginX + GameState.laneWidth * laneSlot;
        car.startSpeed = car.speed;
        car.active = true;
        car.reset(car.trackId, car.facing);
        // reversed is read after car.reset has run, and a reversed car counts its position from
        // the other end through mirrorPos.
        if (car.reversed) {
            car.trackPos = GameState.mirrorPos(car.trackId, car.lane);
        } else {
            car.trackPos = car.lane;
        }
        car.prevTrackPos = car.trackPos;
        setAttackType(car, GameState.defaultAttack);
        car.state = 4;
        // Energy row 3 is shared by every car of carType 3. Current and maximum are both set to
        // 50, which drawEnemyBar shows as full (50 * 100 / 50 = 100).
        Car.energyTable[3][1] = 50;
        Car.energyTable[3][0] = Car.energyTable[3][1];
        car.carType = 3;
        // gripA is twice Canvas3D.randomInt(80, 8). stats[3], used as a knockback percentage in
        // resolveCollision, is reset to 100 along with stats[14].
        car.gripA = Canvas3D.randomInt(80, 8) * 2;
        car.stats[3] = 100;
        car.stats[14] = 100;
        car.pulseDelta = 0;
        car.attackFrame = -1;
        clearQueuedAction(car);
    }

    /**
     * Puts a car on the track path where it is out of view and turns it to face the other way. It
     * walks the path one index at a time from position, hopping to a neighbouring track at each
     * path end, while both grid offsets from cell 22 stay under 20.
     */
    static void placeActor(Car car, int trackId, int position, int facing) {
        car.trackId = trackId;
        car.homeTrackId = trackId;
        if (car.trackId > 128 && car.trackId != 255) {
            car.trackId = 254 - car.trackId;
        }
        car.facing = facing;
        car.reversed = car.facing != 1 && car.facing != 2;
        car.trackRoute = car.reversed ? GameState.sideTableB[car.trackId] : GameState.sideTableA[car.trackId];
        int idx = GameScene.getLaneIndex(car.trackId, car.trackRoute, position);
        // A position beyond the path is clamped to its last index.
        if (idx >= GameState.pathLen[car.trackId]) {
            idx = GameState.pathLen[car.trackId] - 1;
        }
        car.gridX = 22;
        car.gridY = 22;
        // walk along the route until the actor is out of view of the grid centre
        while (Math.abs(car.gridX - 22) < 20 && Math.abs(car.gridY - 22) < 20) {
            if (GameState.pathDir[car.trackId] == car.facing) {
                idx++;
            } else {
                idx--;
            }
            if (GameState.pathLen[car.trackId] - 1 == idx || idx == -1
                    || GameState.pathX[car.trackId].length - 1 <= idx) {
                // At a path end, the next direction comes from pickDirection and the next track
                // from neighbors. reversed follows from the new facing (1 and 2 are unreversed),
                // and the index starts at whichever end the car enters.
                car.facing = Car.pickDirection(car.trackRoute, car.trackId);
                car.reversed = car.facing != 1 && car.facing != 2;
                car.homeTrackId = car.trackId = GameState.neighbors[car.trackRoute][car.facing];
                if (car.trackId != 255 && car.trackId > 128) {
                    car.trackId = 254 - car.trackId;
                }
                idx = GameState.pathDir[car.trackId] == car.facing ? 0 : GameState.pathLen[car.trackId] - 1;
                car.trackRoute = car.reversed ? GameState.sideTableB[car.trackId] : GameState.sideTableA[car.trackId];
            }
            car.gridX = 22 - GameState.originX + GameState.pathX[car.trackId][idx];
            car.gridY = 22 - GameState.originY + GameState.pathY[car.trackId][idx];
        }
        // Facing is replaced by its opposite direction number, (f + 2) % 4.
        car.facing = (car.facing + 2) % 4;
        // Paths with direction 3 or 0 run against the lane numbering, so their index is mirrored
        // before conversion.
        if (GameState.pathDir[car.trackId] == 3 || GameState.pathDir[car.trackId] == 0) {
            idx = GameState.pathLen[car.trackId] - 1 - idx;
        }
        // A path index maps onto lanes spread over trackLength plus the route's lane width, minus
        // half that width. Index 5 of 10 on a 90-long track with width 10 gives 5*100/10 - 5 = 45.
        car.lane = idx * (GameState.trackLength[car.trackId] + GameState.laneWidths[car.trackRoute]) / GameState.pathLen[car.trackId] - (GameState.laneWidths[car.trackRoute] >> 1);
    }

    /**
     * Walks the path outward from position like placeActor, but stops once either grid offset
     * reaches 17, and returns the facing taken after each path end, in order. The car ends at the
     * stop point, facing the other way, with lane clamped inside the track and trackPos set.
     * result has room for 10 turns.
     */
    static short[] computePath(Car car, int trackId, int position, int facing) {
        short[] result = new short[10];
        int path = 0;
        car.trackId = trackId;
        // The walk starts in the opposite direction to the player.
        car.reversed = !GameState.player.reversed;
        setFacing(car, facing);
        int startDir = car.facing;
        car.trackRoute = car.reversed ? GameState.sideTableB[car.trackId] : GameState.sideTableA[car.trackId];
        int idx = GameScene.getLaneIndex(car.trackId, car.trackRoute, position);
        if (idx >= GameState.pathLen[car.trackId]) {
            idx = GameState.pathLen[car.trackId] - 1;
        }
        while (true) {
            car.gridX = 22 - GameState.originX + GameState.pathX[car.trackId][idx];
            car.gridY = 22 - GameState.originY + GameState.pathY[car.trackId][idx];
            if (Math.abs(car.gridX - 22) >= 17 || Math.abs(car.gridY - 22) >= 17) {
                break;
            }
            if (GameState.pathDir[car.trackId] == car.facing) {
                idx++;
            } else {
                idx--;
            }
            if (GameState.pathLen[car.trackId] - 1 <= idx || idx == -1
                    || GameState.pathX[car.trackId].length - 1 <= idx) {
                // The turn table sets turnOffset and turnDir: entry 0 gives 512 and -1, entry 1
                // gives 0 and 0, entry 2 gives -512 and +1. An entry of -1 means no turn on that
                // track.
                byte turn = (car.reversed ? GameState.turnRev : GameState.turnFwd)[car.trackId];
                if (turn != -1) {
                    car.turnOffset = 512 - turn * 512;
                    car.turnDir = -1 * (1 - turn);
                } else {
                    car.turnOffset = 0;
                    car.turnDir = 0;
                }
                car.facing += car.turnDir;
                result[path] = (short) car.facing;
                path++;
                // If the first direction has no neighbour (255), a new one is picked and used at
                // later path ends; otherwise the walk keeps to that first direction.
                if (GameState.neighbors[car.trackRoute][startDir] == 255) {
                    car.facing = Car.pickDirection(car.trackRoute, car.trackId);
                    startDir = car.facing;
                } else {
                    car.facing = startDir;
                }
                car.reversed = car.facing != 1 && car.facing != 2;
                car.homeTrackId = car.trackId = GameState.neighbors[car.trackRoute][car.facing];
                if (car.trackId != 255 && car.trackId > 128) {
                    car.trackId = 254 - car.trackId;
                    // Here a mirrored track id also flips reversed.
                    car.reversed = !car.reversed;
                }
                idx = GameState.pathDir[car.trackId] == car.facing ? 0 : GameState.pathLen[car.trackId] - 1;
                car.trackRoute = car.reversed ? GameState.sideTableB[car.trackId] : GameState.sideTableA[car.trackId];
            }
        }
        if (GameState.pathDir[car.trackId] == 3 || GameState.pathDir[car.trackId] == 0) {
            idx = GameState.pathLen[car.trackId] - 1 - idx;
        }
        car.lane = idx * (GameState.trackLength[car.trackId] + GameState.laneWidths[car.trackRoute]) / GameState.pathLen[car.trackId] - (GameState.laneWidths[car.trackRoute] >> 1);
        // The lane is kept two units inside both ends of the extended track, so width 10 and
        // length 90 give the range -3..93.
        int dstLow = -(GameState.laneWidths[car.trackRoute] >> 1) + 2;
        int dstHigh = GameState.trackLength[car.trackId] + (GameState.laneWidths[car.trackRoute] >> 1) - 2;
        if (car.lane < dstLow) {
            car.lane = dstLow;
        } else if (car.lane > dstHigh) {
            car.lane = dstHigh;
        }
        setFacing(car, (car.facing + 2) % 4);
        if (car.reversed) {
            car.trackPos = GameState.mirrorPos(car.trackId, car.lane);
        } else {
            car.trackPos = car.lane;
        }
        // Only the filled entries are returned.
        short[] trimmed = new short[path];
        System.arraycopy(result, 0, trimmed, 0, path);
        return trimmed;
    }

    /**
     * Returns true when grid cell 22,22 lies in a box around a car that has not crashed and has
     * energy left (getSpeed above 0). Along the facing axis the box reaches hitboxSize + 1 cells
     * one way and 2 the other, and hitboxSize/2 to each side. For size 8, facing 1 and a car at
     * 22,28, it spans x 18..26 and y 19..30.
     */
    static boolean isHitboxOverlap(Car car) {
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        if (!car.crashed && getSpeed(car) > 0) {
            if (car.facing == 0) {
                minX = car.gridX - (Car.hitboxSize + 1);
                minY = car.gridY - (Car.hitboxSize >> 1);
                maxX = car.gridX + 2;
                maxY = car.gridY + (Car.hitboxSize >> 1);
            } else if (car.facing == 1) {
                minX = car.gridX - (Car.hitboxSize >> 1);
                minY = car.gridY - (Car.hitboxSize + 1);
                maxX = car.gridX + (Car.hitboxSize >> 1);
                maxY = car.gridY + 2;
            } else if (car.facing == 2) {
                minX = car.gridX - 2;
                minY = car.gridY - (Car.hitboxSize >> 1);
                maxX = car.gridX + Car.hitboxSize + 1;
                maxY = car.gridY + (Car.hitboxSize >> 1);
            } else if (car.facing == 3) {
                minX = car.gridX - (Car.hitboxSize >> 1);
                minY = car.gridY - 2;
                maxX = car.gridX + (Car.hitboxSize >> 1);
                maxY = car.gridY + Car.hitboxSize + 1;
            }
            return 22 >= minX && 22 <= maxX && 22 >= minY && 22 <= maxY;
        }
        return false;
    }

    /**
     * Adds pending gauge amounts. It adds 10 once, when the player's scaled smoothedSpeed first
     * exceeds gaugeThreshold, then one amount for each set bit of pendingGauge, clearing each bit
     * as it is paid.
     */
    static void playPendingSfx() {
        if (!GameState.gaugeBonusGiven && GameState.gaugeThreshold < GameState.scaleValue(GameState.player.smoothedSpeed)) {
            GameScene.addGaugeValue(10);
            GameState.gaugeBonusGiven = true;
        }
        if ((GameState.pendingGauge & 2) != 0) {
            GameScene.addGaugeValue(4);
            // pendingGauge &= -3 clears only bit value 2, since -3 is ~2. Likewise -5, -9, -17,
            // -33 and -65 clear 4, 8, 16, 32 and 64. The amounts for those bits are 4, 3, 1, 10, 4
            // and 2.
            GameState.pendingGauge &= -3;
        }
        if ((GameState.pendingGauge & 4) != 0) {
            GameScene.addGaugeValue(3);
            GameState.pendingGauge &= -5;
        }
        if ((GameState.pendingGauge & 8) != 0) {
            GameScene.addGaugeValue(1);
            GameState.pendingGauge &= -9;
        }
        if ((GameState.pendingGauge & 16) != 0) {
            GameScene.addGaugeValue(10);
            GameState.pendingGauge &= -17;
        }
        if ((GameState.pendingGauge & 32) != 0) {
            GameScene.addGaugeValue(4);
            GameState.pendingGauge &= -33;
        }
        if ((GameState.pendingGauge & 64) != 0) {
            GameScene.addGaugeValue(2);
            GameState.pendingGauge &= -65;
        }
    }

    /**
     * Drives a car outside its follow and attack states. It picks a target speed and, at
     * junctions, a route, then steers. distance is the car's trackDistance to the player, and in
     * the routed branch a positive value slows the car to 60% of the player's forwardSpeed.
     */
    static void updateEnemy(Car car, int distance) {
        // A stopped player on the same track stops this car when the player's trackPos is at most
        // one above the car's.
        if (GameState.player.stopped && GameState.player.trackId == car.trackId && GameState.player.trackPos <= car.trackPos + 1) {
            car.targetSpeed = 0;
            car.forwardSpeed = 0;
        }
        // Kind 1 takes topSpeed as its limit. The exception is mode 3 outside state 13 with a
        // faster player, where the limit is 1.5 times the player's speed.
        int maxSpeed = 227555;
        if (car.kind == 1) {
            if (GameState.gameMode == 3 && car.state != 13 && GameState.player.forwardSpeed > car.topSpeed) {
                maxSpeed = GameState.player.forwardSpeed * 3 / 2;
            } else {
                maxSpeed = car.topSpeed;
            }
        }
        Car player = GameState.player;

        // On the same track, on the lane side given by the player's direction (lane below the
        // player's when unreversed, above when reversed), a car facing the opposite way turns
        // around and does nothing else this frame.
        boolean faceToFace = car.trackId == player.trackId
                && ((car.lane < player.lane && !player.reversed) || (car.lane > player.lane && player.reversed))
                && Car.isReversed(car.facing, player.facing);

        if (faceToFace && car.trackId == player.trackId) {
            car.turnAround();
            return;
        }
        // Outside demo mode, with no route plan or a current plan step of 5 or more, and finished
        // clear, the car drives freely. It steers, is nudged 70 on the speed axis if it touches
        // the player (trap test), aims at its limit and continues in updateChase.
        if (!Car.demoMode && (car.routePlan == null || car.routePlan.length <= 0 || car.routePlan[car.routeStep] >= 5) && !car.finished) {
            steerActor(car, 100);
            try {
                if (resolveCollision(car, GameState.player, true)) {
                    if (GameState.player.speed > 0) {
                        car.speed -= 70;
                    } else {
                        car.speed += 70;
                    }
                }
            } catch (Exception ignored) {
            }
            car.targetSpeed = maxSpeed;
            updateChase(car);
            return;
        }
        if (car.crashed) {
            car.targetSpeed = 0;
            car.forwardSpeed = 0;
        } else if (distance > 0) {
            car.targetSpeed = player.forwardSpeed * 60 / 100;
        } else {
            car.targetSpeed = maxSpeed;
        }
        car.hasTurned = false;

        if (!car.finished) {
            // The route is chosen once per approach, and finished marks that it was made. A plan
            // step below 5 is taken. When the player's trackPos equals this track's length + 11, a
            // random one is chosen, using pickDirection for one in three draws when randomRoutes
            // is set. On another track than the player, the car copies the player's facing.
            if (car.routePlan != null && car.routePlan[car.routeStep] < 5) {
                car.route = car.routePlan[car.routeStep];
                car.finished = true;
                car.routeStep++;
            } else if (player.trackPos == GameState.trackLength[car.trackId] + 11) {
                if (GameState.randomRoutes && Math.abs(Canvas3D.rng.nextInt() % 3) == 0) {
                    car.route = Car.pickDirection(car.trackRoute, car.trackId);
                } else {
                    car.route = GameState.randomDirection();
                }
                car.finished = true;
            } else if (car.trackId != player.trackId && !car.finished) {
                car.route = player.facing;
                car.finished = true;
            }
        }

        // Away from a junction the chosen route is checked. A route with no neighbour (255), or
        // one leading back onto the same track, is replaced by pickDirection.
        if (car.finished && !Car.atJunction(car.trackRoute, car.trackId, car.trackPos)) {
            int route = GameState.neighbors[car.trackRoute][car.route];
            if (route != 255 && route > 128) {
                route = 254 - route;
            }
            if (route == 255 || car.trackId == route) {
                car.route = Car.pickDirection(car.trackRoute, car.trackId);
            }
        }

        // At the junction the turn starts through advanceDistance, with negative values for left
        // and positive for right; going straight needs nothing.
        if (Car.atJunction(car.trackRoute, car.trackId, car.trackPos) && car.finished) {
            if (Car.isLeftTurn((car.facing + car.turnDir + 4) % 4, car.route)) {
                car.advanceDistance(-512, -600, 512);
            } else if (Car.isRightTurn((car.facing + car.turnDir + 4) % 4, car.route)) {
                car.advanceDistance(512, 600, 512);
            }
        }

        // The routed branch then steers, applies the same player nudge and runs updateChase.
        steerActor(car, 100);
        try {
            if (resolveCollision(car, GameState.player, true)) {
                if (GameState.player.speed > 0) {
                    car.speed -= 70;
                } else {
                    car.speed += 70;
                }
            }
        } catch (Exception ignored) {
        }
        updateChase(car);
    }

    /**
     * Draws kind 3 cars. Outside state 3 a bar shows energy against 50, the value initActor gives
     * row 3, so 25 shows half.
     */
    private static void drawEnemyBar(Car car, int x, int y, int z) {
        car.drawSprites(x, y, z, 5, false);
        if (car.state != 3) {
            drawHealthBar(x, y, getSpeed(car) * 100 / 50, z, true);
        }
    }

    /**
     * Keeps the car's track state valid as it moves. On the track only the route is refreshed at
     * position 0. Past the end, or at a junction while |speed| exceeds 1024, the car moves onto
     * the neighbouring track. Afterwards lane, trackRow, trackCol and trackCross are recomputed in
     * the player's direction.
     */
    static void updateTrack(Car car) {
        byte routeWidth = GameState.laneWidths[car.trackRoute];
        // The usable range extends half a route width past each end, so width 10 and length 90
        // give -5 to 95.
        int limitHigh = GameState.trackLength[car.trackId] + routeWidth / 2;
        int limitLow = -(routeWidth / 2);

        if (car.trackPos >= 0 && car.trackPos < GameState.trackLength[car.trackId]) {
            if (car.trackPos == 0) {
                car.trackRoute = car.reversed ? GameState.sideTableB[car.trackId] : GameState.sideTableA[car.trackId];
            }
        } else {
            int nextDir = 0;
            int currentDir = (car.facing + car.turnDir + 4) % 4;
            if (car.trackPos > GameState.trackLength[car.trackId] + routeWidth / 2
                    || (Car.atJunction(car.trackRoute, car.trackId, car.trackPos) && (car.speed > 1024 || car.speed < -1024))) {
                // Overrunning the far end continues in the same direction, keeping only the
                // fraction of subPos.
                if (car.trackPos > GameState.trackLength[car.trackId] + routeWidth / 2) {
                    car.subPos %= 1024;
                    nextDir = currentDir;
                } else if (car.speed < -1024) {
                    // A sideways exit at a junction swaps axes: the depth into the junction
                    // becomes the new speed value, and the overshoot on the speed axis becomes
                    // track position, so speed 1500 gives the limit plus one tile and subPos 476.
                    // A negative exit turns to (direction + 3) % 4 and a positive one to
                    // (direction + 1) % 4, and all three odometers shift by 512.
                    car.odometerA -= 512;
                    car.odometerC -= 512;
                    car.odometerB -= 512;
                    int newSpeed = (car.trackPos - (car.trackPos < 0 ? limitLow : limitHigh)) * 1024 + car.subPos;
                    int overshoot = -car.speed;
                    car.trackPos = (car.trackPos < 0 ? limitLow : limitHigh) + overshoot / 1024;
                    car.subPos = overshoot % 1024;
                    car.speed = newSpeed;
                    nextDir = (currentDir + 3) % 4;
                } else if (car.speed > 1024) {
                    car.odometerA += 512;
                    car.odometerC += 512;
                    car.odometerB += 512;
                    int newSpeed = -((car.trackPos - (car.trackPos < 0 ? limitLow : limitHigh)) * 1024 + car.subPos);
                    int overshoot = car.speed;
                    car.trackPos = (car.trackPos < 0 ? limitLow : limitHigh) + overshoot / 1024;
                    car.subPos = overshoot % 1024;
                    car.speed = newSpeed;
                    nextDir = (currentDir + 1) % 4;
                }

                // Only when a neighbour exists is the car moved onto it. It starts just inside the
                // near end at -(width/2) + 1, with finished cleared so a new route is chosen at
                // the next junction, and mirrored ids also flip reversed.
                if (GameState.neighbors[car.trackRoute][nextDir] != 255) {
                    car.facing = nextDir;
                    car.reversed = car.facing != 1 && car.facing != 2;
                    car.homeTrackId = car.trackId = GameState.neighbors[car.trackRoute][nextDir];
                    car.finished = false;
                    if (car.trackId > 128 && car.trackId != 255) {
                        car.trackId = 254 - car.trackId;
                        car.reversed = !car.reversed;
                    }
                    car.alignHeading(car.facing);

                    byte turn = (car.reversed ? GameState.turnRev : GameState.turnFwd)[car.trackId];
                    if (turn != -1) {
                        car.turnOffset = 512 - turn * 512;
                        car.turnDir = -1 * (1 - turn);
                    } else {
                        car.turnOffset = 0;
                        car.turnDir = 0;
                    }

                    car.trackPos = -(routeWidth / 2) + 1;
                    car.prevTrackPos = car.trackPos - 1;
                }
            }
        }

        // For reversed cars, mirrorSub and mirrorPos turn the coordinates into the player's
        // direction.
        if (car.reversed) {
            car.trackRow = GameState.mirrorSub(car.subPos);
            car.lane = GameState.mirrorPos(car.trackId, car.trackPos);
            car.trackCross = GameState.mirrorSub(car.baseAngle);
            car.trackCol = GameState.mirrorPos(car.trackId, car.prevTrackPos);
        } else {
            car.trackRow = car.subPos;
            car.lane = car.trackPos;
            car.trackCross = car.baseAngle;
            car.trackCol = car.prevTrackPos;
        }
    }

    /**
     * At a junction it chooses a route once, then turns the car each frame until zSlide reaches
     * ±512. Elsewhere it clears the route choice at either track end and resets two odometers when
     * the tile changes. It always ends with steerActor at full chance.
     */
    static void updateChase(Car car) {
        if (Car.atJunction(car.trackRoute, car.trackId, car.trackPos)) {
            if (!car.finished) {
                // Kind 1 cars in modes 1, 2 and 5 follow routePlan, where a step value of 4
                // restarts the plan at its first entry. Kind 3 cars in demo mode or state 9 keep
                // their route, and every other case picks one.
                if (car.kind == 1 && car.routePlan != null && car.routePlan[car.routeStep] < 5
                        && (GameState.gameMode == 5 || GameState.gameMode == 2 || GameState.gameMode == 1)) {
                    car.route = car.routePlan[car.routeStep];
                    if (car.route != 4) {
                        car.routeStep++;
                    } else {
                        car.routeStep = 0;
                        car.route = car.routePlan[car.routeStep];
                    }
                } else if (car.kind != 3 || (!Car.demoMode && car.state != 9)) {
                    car.route = Car.pickDirection(car.trackRoute, car.trackId);
                }

                // turnFactor is speed plus one lane width, counted in whole lane widths and held
                // to 1..2. With laneWidth 400, speed 500 gives 2 and speed -100 gives 1. It is a
                // static shared by all cars.
                Car.turnFactor = (car.speed + GameState.laneWidth) / GameState.laneWidth;
                if (Car.turnFactor < 1) {
                    Car.turnFactor = 1;
                } else if (Car.turnFactor > 2) {
                    Car.turnFactor = 2;
                }
                car.finished = true;
            }

            int currentDir = (car.facing + car.turnDir + 4) % 4;
            if (Car.isLeftTurn(currentDir, car.route)) {
                if (car.zSlide > -512) {
                    applyTurn(car, -512, GameState.laneWidth);
                } else {
                    car.zSlide = -512;
                }
            } else if (Car.isRightTurn(currentDir, car.route)) {
                if (car.zSlide < 512) {
                    // Right turns spread their step over 5 - turnFactor lane widths (3 or 4),
                    // while left turns use one, so right turns advance more slowly.
                    applyTurn(car, 512, GameState.laneWidth * (5 - Car.turnFactor));
                } else {
                    car.zSlide = 512;
                }
            }
        } else {
            if (car.trackPos == 0 || car.trackPos == GameState.trackLength[car.trackId] - 1) {
                car.finished = false;
            }
            if (car.trackPos != car.prevTrackPos) {
                car.odometerA = 0;
                car.odometerC = 0;
            }
        }
        steerActor(car, 100);
    }

    /**
     * Adds the car's progress along the tile since the last frame, scaled by amount/span, to all
     * three odometers. When the tile changed, the old position counts from -1024 so the step stays
     * positive: subPos 100 after baseAngle 900 gives 224, which with amount 512 and span 400 adds
     * 286.
     */
    private static void applyTurn(Car car, int amount, int span) {
        int base = car.baseAngle;
        if (car.prevTrackPos != car.trackPos) {
            base = car.baseAngle - 1024;
        }
        // A span of 0 becomes 1 so the division cannot fail.
        if (span == 0) {
            span = 1;
        }
        int step = (car.subPos - base) * amount / span;
        car.odometerA += step;
        car.odometerB += step;
        car.odometerC += step;
    }

    /**
     * Draws a car according to its kind at the drawX, drawY and drawZ already set. Kinds 4 and 5,
     * and any other kind not listed, draw nothing.
     */
    static void dispatchByType(Car car) throws Exception {
        switch (car.kind) {
            case 0:
                car.draw(car.drawX, car.drawY);
                return;
            case 1:
                drawActorOverlay(car, car.drawX, car.drawY, car.drawZ);
                return;
            case 2:
                car.drawAt(car.drawX, car.drawY, car.drawZ);
                return;
            case 3:
                drawEnemyBar(car, car.drawX, car.drawY, car.drawZ);
                return;
            case 6:
                drawMarker(car.drawX, car.drawY, car.drawZ);
                return;
            default:
                return;
        }
    }

    /**
     * Draws a three-colour bar above x, y, sized by depth z: scale = z*100/3000, held to 20..100,
     * sets a width of 20*scale/100. Health up to 25 fills red, up to 75 adds yellow, and above 75
     * adds green, with a 2-pixel strip marking each joint.
     */
    private static void drawHealthBar(int x, int y, int health, int z, boolean filled) {
        if (GameState.hideBars) {
            return;
        }
        int scale = z * 100 / 3000;
        if (scale > 100) {
            scale = 100;
        } else if (scale < 20) {
            scale = 20;
        }

        if (filled) {
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(x - 10 * scale / 100, y - 35 * scale / 100, 20 * scale / 100, 5 * scale / 100 + 1);
        }
        GameState.graphics.setColor(0xFFFFFF);
        GameState.graphics.drawRect(x - 10 * scale / 100 - 1, y - 35 * scale / 100, 20 * scale / 100 + 1, 5 * scale / 100 + 1);
        int lowLen;
        int midLen;
        int highLen;
        // For example, z 1500 gives scale 50 and width 10, and health 90 then splits into 2 red, 5
        // yellow and 2 green.
        if (health > 75) {
            lowLen = 25 * (20 * scale / 100) / 100;
            midLen = 75 * (20 * scale / 100) / 100 - lowLen;
            highLen = health * (20 * scale / 100) / 100 - midLen - lowLen;
        } else if (health > 25) {
            lowLen = 25 * (20 * scale / 100) / 100;
            midLen = health * (20 * scale / 100) / 100 - lowLen;
            highLen = 0;
        } else {
            lowLen = health * (20 * scale / 100) / 100;
            highLen = 0;
            midLen = 0;
        }
        if (highLen > 0) {
            GameState.graphics.setColor(0xDD00);
            GameState.graphics.fillRect(x + lowLen + midLen - 10 * scale / 100, y - 35 * scale / 100 + 1, highLen, 5 * scale / 100);
            GameState.graphics.setColor(0xAAEE00);
            GameState.graphics.fillRect(x + lowLen + midLen - 1 - 10 * scale / 100, y - 35 * scale / 100 + 1, 2, 5 * scale / 100);
        }
        if (midLen > 0) {
            GameState.graphics.setColor(0xEEEE00);
            GameState.graphics.fillRect(x + lowLen - 10 * scale / 100, y - 35 * scale / 100 + 1, midLen - 1, 5 * scale / 100);
            GameState.graphics.setColor(0xEE9900);
            GameState.graphics.fillRect(x + lowLen - 1 - 10 * scale / 100, y - 35 * scale / 100 + 1, 2, 5 * scale / 100);
        }
        if (lowLen > 0) {
            GameState.graphics.setColor(0xEE0000);
            GameState.graphics.fillRect(x - 10 * scale / 100, y - 35 * scale / 100 + 1, lowLen, 5 * scale / 100);
        }
    }

    /**
     * Draws the frame of an anchor that matches cur out of max and reports whether cur reached
     * max. With 6 frames, cur 500 of 768 gives 3000 / 768 = 3, and cur at max or above is clamped
     * to frame 5. max must not be 0.
     */
    static boolean drawFraction(SpriteSheet sp, int anchor, int x, int y, int cur, int max) {
        boolean clamped = false;
        int frameCount = sp.getAnchorKind(anchor);
        int step = cur * frameCount / max;
        if (step > frameCount - 1) {
            step = frameCount - 1;
            clamped = true;
        }
        sp.drawAnchor(GameState.graphics, anchor, step, x, y, 0);
        return clamped;
    }

    /**
     * Queues an action unless one with an equal or lower priority number is already queued, since
     * lower numbers win. This variant sets raceStarted, which keeps flushQueuedAction from drawing
     * it.
     */
    private static void queueAction(Car car, int action, int duration, boolean repeat, int priority, int value, int type) {
        if (car.queuedAction == -1 || car.queuePriority > priority) {
            car.queuedAction = action;
            car.queueTimer = 0;
            car.queueLimit = duration;
            car.mirrored = repeat;
            car.queuePriority = priority;
            car.raceStarted = true;
        }
    }

    /**
     * Uses the same queueing rule, but clears raceStarted so flushQueuedAction draws the action's
     * progress.
     */
    static void queueTimedAction(Car car, int action, int duration, boolean repeat, int priority) {
        if (car.queuedAction == -1 || car.queuePriority > priority) {
            car.queuedAction = action;
            car.queueTimer = 0;
            car.queueLimit = duration;
            car.mirrored = repeat;
            car.queuePriority = priority;
            car.raceStarted = false;
        }
    }

    /**
     * Shows the queued action's progress as a wheelSprite anchor frame, queueTimer out of
     * queueLimit.
     */
    static void flushQueuedAction(Car car, int x, int y) {
        if (car.queuedAction >= 0 && !car.raceStarted) {
            drawFraction(Car.wheelSprite, car.queuedAction, x, y, car.queueTimer, car.queueLimit);
        }
    }

    /**
     * Advances the queued action by dt. Past its limit, a repeating action keeps the remainder
     * (limit 2457, timer 2400 plus 100 leaves 43), and any other action is cleared.
     */
    static void tickQueuedAction(Car car, int dt) {
        if (car.queuedAction >= 0) {
            car.queueTimer += dt;
            if (car.queueTimer > car.queueLimit) {
                if (car.mirrored) {
                    car.queueTimer -= car.queueLimit;
                    return;
                }
                clearQueuedAction(car);
            }
        }
    }

    /**
     * Priority 100 marks an empty slot at the lowest priority.
     */
    private static void clearQueuedAction(Car car) {
        car.queuedAction = -1;
        car.queueTimer = 0;
        car.queuePriority = 100;
    }

    /**
     * Picks a frame from steerTarget and the sign of speed: above 10752 it is 6 or 10, otherwise
     * 17 or 18. Kind 0 draws through drawCar and kind 3 through drawSprites. Other kinds draw
     * scaled slot 0 with z as progress, using transform 1 for frame 6, 0 for 10, 3 for 17 and 2
     * for 18.
     */
    static void drawActor(Car actor, int x, int y, int z) {
        short dx;
        int frameIdx;
        if (actor.steerTarget > 10752) {
            dx = actor.stats[13];
            frameIdx = actor.speed < 0 ? 10 : 6;
        } else {
            dx = actor.stats[13];
            frameIdx = actor.speed < 0 ? 17 : 18;
        }
        int skidState = frameIdx;
        if (actor.kind == 0) {
            actor.drawCar(x, y, skidState, dx);
            return;
        }
        if (actor.kind == 3) {
            actor.drawSprites(x, y, z, 5, false);
            return;
        }
        int transform = 0;
        if (skidState == 17 || skidState == 18) {
            transform = 2;
        }
        if (skidState == 17 || skidState == 6) {
            transform |= 1;
        }
        drawScaledFrame(0, z, x, y, transform);
    }

    /**
     * Returns energy. Kinds 1 and 3 read the current column of their carType row in energyTable,
     * which every car of that type shares, and other kinds read their own energy field.
     */
    static int getSpeed(Car car) {
        if (car.kind != 1 && car.kind != 3) {
            return car.energy;
        }
        return Car.energyTable[car.carType][0];
    }

    /**
     * Sets the car's energy to value and pays rewards when it falls from above 0 to 0 or below. A
     * braking kind 1 car ignores decreases, and nothing changes while blocked or during the
     * countdown.
     */
    static void moveActor(Car car, int value) {
        if (car.kind == 1 && car.braking && value < getSpeed(car)) {
            return;
        }
        if (car.blocked > 0 || GameState.countdownTimer >= 0) {
            return;
        }
        if (getSpeed(car) > 0 && value <= 0) {
            if (car.kind == 3) {
                // Rewards are paid only from world 1 level 3 onward in stage 0, or in any later
                // stage, and never on a retry. A pending bonusHold is banked into money before
                // the new one replaces it.
                if ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 || (GameState.stageGroup == 1 && GameState.stageIndex >= 3)) || GameState.areaIndex > 0) && !GameState.retrying) {
                    if (GameState.bonusHold != 0) {
                        GameState.money += GameState.bonusHold;
                    }
                    // Kind 3 holds 200. Kind 1 holds 400, adds a wreck and 100 points, and in mode
                    // 4 takes 4 off the mission's levelEnergy.
                    GameState.bonusHold = 200;
                    GameState.bonusTimer = 0;
                }
            } else if (car.kind == 1 && (GameState.areaIndex == 0 && (GameState.stageGroup > 1 || (GameState.stageGroup == 1 && GameState.stageIndex >= 3)) || GameState.areaIndex > 0) && !GameState.retrying) {
                if (GameState.bonusHold != 0) {
                    GameState.money += GameState.bonusHold;
                }
                GameState.bonusHold = 400;
                GameState.bonusTimer = 0;
                if (GameState.gameMode == 4) {
                    GameState.levelEnergy[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] -= 4;
                }
                GameState.wrecks++;
                GameState.scorePoints += 100;
            }
            // Message 4 restarts under the same reward condition.
            if ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 || (GameState.stageGroup == 1 && GameState.stageIndex >= 3)) || GameState.areaIndex > 0) && !GameState.retrying) {
                GameState.messageTimer = 0;
                GameState.messageId = 4;
            }
        } else if (getSpeed(car) > 0 && car.kind == 1) {
            // Any call that leaves a kind 1 car with energy above 0 scores 20 points.
            GameState.scorePoints += 20;
        }
        if (car.kind != 1 && car.kind != 3) {
            if (car.kind == 0) {
                // The player's energy is stored as a short, and the screen flashes in proportion
                // to what is missing from 200: energy 50 gives 75.
                car.energy = (short) value;
                GameScene.triggerFlash((200 - car.energy) * 100 / 200);
            }
            return;
        }
        Car.energyTable[car.carType][0] = value;
    }

    /**
     * Subtracts amount through moveActor, so its blocks and rewards apply. Kind 2 takes no damage,
     * and in mode 6 damage to the player also drains the mission's levelEnergy.
     */
    static void damageActor(Car car, int amount) {
        if (car.kind == 2) {
            return;
        }
        moveActor(car, getSpeed(car) - amount);
        if (car.kind == 0 && GameState.gameMode == 6) {
            GameState.levelEnergy[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] -= amount;
        }
    }

    /**
     * Restores the type's current energy to its maximum column, for every car of that type.
     */
    private static void resetSpeed(Car car) {
        Car.energyTable[car.carType][0] = Car.energyTable[car.carType][1];
    }

    static void setMaxSpeed(Car car, int maxSpeed) {
        car.topSpeed = maxSpeed;
    }

    /**
     * Puts a car at lane and row on trackId and resets its attack and energy state. A negative
     * trackId only sets checkpoint, trackId and cooldown. Positions are mirrored when reversed is
     * already set.
     */
    static void spawnActor(Car car, int trackId, int lane, int speed, int row, int variant) {
        car.checkpoint = 0;
        car.trackId = trackId;
        car.cooldown = 10000;
        if (trackId < 0) {
            return;
        }

        car.lane = lane;
        car.trackRow = row;
        if (car.reversed) {
            car.subPos = GameState.mirrorSub(row);
            car.trackPos = GameState.mirrorPos(car.trackId, lane);
        } else {
            car.trackPos = lane;
            car.subPos = row;
        }
        car.prevTrackPos = car.trackPos;
        car.baseAngle = car.subPos;
        car.state = 4;
        car.speed = speed;
        car.active = true;
        car.forwardSpeed = 0;
        car.carType = 0;

        // In mode 4 energy starts at 0; otherwise it starts at the type's maximum.
        if (GameState.gameMode == 4) {
            Car.energyTable[car.carType][0] = 0;
        } else {
            resetSpeed(car);
        }

        car.stats[3] = 100;
        car.stats[14] = 100;
        car.attackType = 2;
        car.attackWait = 0;
        // Variant 255 or above, or a pulseTable entry of 255, gives pulseDelta 0.
        if (variant < 255 && GameState.pulseTable[variant] < 255) {
            car.pulseDelta = GameState.pulseTable[variant];
        } else {
            car.pulseDelta = 0;
        }
    }

    /**
     * From 7 to 10 past the track's length, it picks a route once and turns toward it with a fixed
     * span of 4096. Elsewhere it clears finished and resets two odometers while |speed| is below
     * stats[7].
     */
    static void updateGravity(Car car) {
        if (car.trackPos >= GameState.trackLength[car.trackId] + 7 && car.trackPos <= GameState.trackLength[car.trackId] + 10) {
            if (!car.finished) {
                if (car.kind == 1 && car.routePlan != null && car.routePlan[car.routeStep] < 5
                        && (GameState.gameMode == 5 || GameState.gameMode == 2 || GameState.gameMode == 1)) {
                    car.route = car.routePlan[car.routeStep];
                    if (car.route == 4) {
                        car.routeStep = 0;
                        car.route = car.routePlan[car.routeStep];
                    } else {
                        car.routeStep++;
                    }
                    int route = GameState.neighbors[car.trackRoute][car.route];
                    if (route != 255 && route > 128) {
                        route = 254 - route;
                    }
                    if (route == 255 || car.trackId == route) {
                        car.route = Car.pickDirection(car.trackRoute, car.trackId);
                    }
                } else {
                    car.route = Car.pickDirection(car.trackRoute, car.trackId);
                }
                Car.turnFactor = (car.speed + GameState.laneWidth) / GameState.laneWidth;
                car.finished = true;
            }
            if (Car.isLeftTurn((car.facing + car.turnDir + 4) % 4, car.route)) {
                if (car.zSlide > -512) {
                    applyTurn(car, -512, 4096);
                    return;
                }
                car.zSlide = -512;
                return;
            }
            if (Car.isRightTurn((car.facing + car.turnDir + 4) % 4, car.route)) {
                if (car.zSlide < 512) {
                    applyTurn(car, 512, 4096);
                    return;
                }
                car.zSlide = 512;
            }
            return;
        }
        if (car.speed > -car.stats[7] && car.speed < car.stats[7]) {
            car.odometerA = 0;
            car.odometerC = 0;
        }
        car.finished = false;
    }

    /**
     * Per-frame update of one computer car. It handles chase setup for modes 1 and 2, runs the
     * state machine, moves the car, pushes it off the road edges and out of the player, and
     * publishes its position in modes 1 and 2.
     */
    static void updateBehavior(Car car, int dt) throws Exception {
        // In mode 1 a car on the mission's target track and lane does nothing.
        if (GameState.gameMode == 1
                && car.trackId == GameState.targetXs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]
                && car.lane == GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]) {
            return;
        }
        if (GameState.gameMode == 1) {
            // The chase starts once the player's lane is within 5 of the car's on the same track,
            // or scoreTimer passes 120000. The car takes the player's facing, starts at 45511 if
            // scoreTimer is past 1000, and follows the route plan of the mission's first enemy for
            // the player's direction.
            if (!GameState.chaseStarted && ((GameState.player.trackId == car.trackId
                    && GameState.player.lane < car.lane + 6
                    && GameState.player.lane > car.lane - 6)
                    || GameState.scoreTimer > 120000L)) {
                GameState.chaseStarted = true;
                setFacing(car, GameState.player.facing);
                if (GameState.scoreTimer > 1000L) {
                    car.forwardSpeed = 45511;
                }
                car.routePlan = GameState.player.reversed
                        ? GameState.routesRev[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]]
                        : GameState.routesFwd[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]];
            }
            // During a chase the mission's levelEnergy changes each frame. Within 3 lanes with
            // route cost under 10, it drains 3. Farther away on the same track, or on another
            // track with cost over 10, it gains 2 up to the maximum. Otherwise it moves 5 toward
            // half the maximum.
            if (GameState.chaseStarted) {
                boolean favorable = false;
                boolean unfavorable = false;
                if (GameState.player.trackId == car.trackId) {
                    if (GameState.player.lane <= car.lane + 3 && GameState.player.lane >= car.lane - 3) {
                        if (GameScene.getRouteCost(GameState.player) < 10) {
                            favorable = true;
                        }
                    } else {
                        unfavorable = true;
                    }
                } else if (GameScene.getRouteCost(GameState.player) > 10) {
                    unfavorable = true;
                }
                if (favorable) {
                    GameState.levelEnergy[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] -= 3;
                    if (GameState.levelEnergy[GameState.missionIndex] < 0) {
                        GameState.levelEnergy[GameState.missionIndex] = 0;
                    }
                } else if (unfavorable) {
                    GameState.levelEnergy[GameState.missionIndex] += 2;
                    if (GameState.levelEnergy[GameState.missionIndex] > GameState.levelEnergyMax[GameState.missionIndex]) {
                        GameState.levelEnergy[GameState.missionIndex] = GameState.levelEnergyMax[GameState.missionIndex];
                    }
                } else if (GameState.levelEnergy[GameState.missionIndex] > GameState.levelEnergyMax[GameState.missionIndex] / 2) {
                    GameState.levelEnergy[GameState.missionIndex] -= 5;
                    if (GameState.levelEnergy[GameState.missionIndex] < GameState.levelEnergyMax[GameState.missionIndex] / 2) {
                        GameState.levelEnergy[GameState.missionIndex] = (short) (GameState.levelEnergyMax[GameState.missionIndex] / 2);
                    }
                } else {
                    GameState.levelEnergy[GameState.missionIndex] += 5;
                    if (GameState.levelEnergy[GameState.missionIndex] > GameState.levelEnergyMax[GameState.missionIndex] / 2) {
                        GameState.levelEnergy[GameState.missionIndex] = (short) (GameState.levelEnergyMax[GameState.missionIndex] / 2);
                    }
                }
            }
        } else if (GameState.gameMode == 2 && !GameState.chaseStarted
                && ((GameState.player.trackId == car.trackId && GameState.player.lane < car.lane + 6
                && GameState.player.lane > car.lane - 6) || GameState.scoreTimer > 120000L)) {
            // Mode 2 starts its chase the same way but has no levelEnergy meter.
            GameState.chaseStarted = true;
            setFacing(car, GameState.player.facing);
            if (GameState.scoreTimer > 1000L) {
                car.forwardSpeed = 45511;
            }
            car.routePlan = GameState.player.reversed
                    ? GameState.routesRev[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]]
                    : GameState.routesFwd[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]];
        }
        // Inactive cars skip everything up to the publishing at the end.
        if (car.active) {
            tickQueuedAction(car, dt);
            GameScene.updateSpritePosition(car);
            int holdTime = 0;
            // In states 10, 12 and 13 the car first turns to the player's direction.
            if (car.state == 12 || car.state == 10 || car.state == 13) {
                if (car.reversed != GameState.player.reversed) {
                    car.turnAround();
                }
                // A car that started ahead of a player who has not, or that is beyond the track
                // end by sectionPadding - 3, falls back in state 13.
                if ((car.started && !GameState.player.started) || car.trackPos > GameState.trackLength[car.trackId] + GameState.sectionPadding - 3) {
                    car.state = 13;
                } else {
                    // Leaving state 13 copies the player's speed and goes to 11. Within half the
                    // player's length a new follow state is rolled each time cooldown, counted
                    // down by frameDelta from 10000, runs out. Beyond that distance the car goes
                    // back to 11.
                    if (car.state == 13) {
                        car.forwardSpeed = GameState.player.forwardSpeed;
                        car.state = 11;
                    }
                    int dist = car.trackDistance(GameState.player);
                    if (dist > -(GameState.player.stats[11] >> 1) && dist < GameState.player.stats[11] >> 1) {
                        if (car.cooldown < 0) {
                            car.cooldown = 10000;
                            pickNewState(car);
                        } else {
                            car.cooldown -= GameState.frameDelta;
                        }
                    } else {
                        car.state = 11;
                    }
                }
            }

            // Outside states 3, 8 and 9, a crash or zero energy starts an attack sequence (state
            // 8) and cancels any attack frame.
            if (car.state != 8 && car.state != 9 && car.state != 3) {
                if (car.crashed) {
                    car.attackFrame = -1;
                    car.state = 8;
                }
                if (getSpeed(car) <= 0) {
                    car.attackFrame = -1;
                    car.state = 8;
                }
            }

            switch (car.state) {
                case 3: {
                    // spawnTimer counts down from 12288 while accelRate stays above 0, and
                    // accelRate loses one whenever the timer is full and the car is not turning.
                    // At 0, with the player past position 0, the car respawns.
                    if (GameState.spawnTimer == 12288 && !car.turning) {
                        car.accelRate--;
                    }
                    GameState.firstEntry = true;
                    if (car.accelRate > 0) {
                        GameState.spawnTimer -= GameState.frameDelta;
                        if (GameState.spawnTimer <= 0 && GameState.player.trackPos > 0) {
                            // respawn next to the player
                            GameState.spawnTimer = 12288;
                            int subA = GameState.player.subPos;
                            int trackA = GameState.player.trackId;
                            if (trackA > 128 && trackA != 255) {
                                trackA = 254 - trackA;
                            }
                            int posA = GameState.player.speed;
                            int laneA = GameState.player.lane;
                            // The lane is one behind the player along its direction of travel:
                            // minus one when unreversed, plus one when reversed.
                            if (GameState.player.reversed) {
                                laneA++;
                            } else {
                                laneA--;
                            }
                            // spawnActorAt resets motion and facing, then spawnActor sets speed to
                            // the player's speed and subPos from the player's. Energy comes from
                            // objectHealth, and top speed from objectSpeeds as (s << 12) * 10 /
                            // 36, so 100 gives 113777.
                            spawnActorAt(car, trackA, laneA, posA, subA, GameState.player.facing);
                            spawnActor(car, trackA, laneA, posA, subA, 0);
                            car.state = 11;
                            moveActor(car, GameState.objectHealth[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]]);
                            setMaxSpeed(car, (GameState.objectSpeeds[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]] << 12) * 10 / 36);
                            car.boostPercent = GameState.enemyBoost[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]];
                            car.skillPercent = GameState.enemySkill[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]];
                            car.carType = 0;
                        }
                    }
                    // A waiting car is held within ±1024 on the speed axis.
                    if (car.speed > 1024) {
                        car.speed = 1024;
                    } else if (car.speed < -1024) {
                        car.speed = -1024;
                    }
                    break;
                }
                case 8: {
                    boolean playerSteer;
                    boolean isAccelAttack;
                    // A stopped car shakes the screen except in mode 4. A moving car charges only
                    // when driving the player's direction, and mode 4 never shakes. The dash and
                    // finishing parts are always requested.
                    if (car.forwardSpeed == 0) {
                        playerSteer = GameState.gameMode != 4;
                        isAccelAttack = false;
                    } else if (GameState.gameMode == 4) {
                        playerSteer = false;
                        isAccelAttack = false;
                    } else {
                        playerSteer = true;
                        isAccelAttack = car.reversed == GameState.player.reversed;
                    }
                    startAttack(car, playerSteer, isAccelAttack, true, true);
                    car.state = 9;
                }
                // falls through
                case 9: {
                    // attackPhase returns true when the sequence ends, and the car then waits in
                    // state 3.
                    if (attackPhase(car, dt)) {
                        car.state = 3;
                    }
                    break;
                }
                case 10: {
                    // On the player's lane the car trails 50 behind in subPos and stepLength.
                    if (GameState.player.lane == car.lane) {
                        car.subPos = GameState.player.subPos - 50;
                        car.stepLength = GameState.player.stepLength - 50;
                    }
                    int halfWidth = GameState.player.stats[11] >> 1;
                    int dist = car.trackDistance(GameState.player);
                    // holdTime becomes 9830 when the car is just behind the player within half its
                    // length, and it is copied to holdTimer only while car.started is set.
                    if (!car.crashed && dist > -halfWidth && dist < 0) {
                        holdTime = 9830;
                    }
                    int targetZ = GameState.player.speed;
                    int maxZ = car.topSpeed;
                    int playerX = GameState.player.forwardSpeed;
                    // While holdTimer runs, the car's odometers stay zeroed and its heading
                    // matches the player's. After that it moves 20 per frame on the speed axis:
                    // down when above the player's value, otherwise up while under roadHalfWidth -
                    // 20.
                    if (car.holdTimer >= 0) {
                        car.holdTimer -= dt;
                        car.odometerA = 0;
                        car.odometerC = 0;
                        car.alignHeading((GameState.player.facing + GameState.player.turnDir + 4) % 4);
                    } else if (car.speed > targetZ && car.speed > -GameState.roadHalfWidth + 20) {
                        car.speed -= 20;
                    } else if (car.speed < GameState.roadHalfWidth - 20) {
                        car.speed += 20;
                    }
                    // Forward speed matches the player's, capped at topSpeed. A car on a later
                    // tile of the same track is held 22755 below that.
                    if (playerX <= maxZ) {
                        car.forwardSpeed = playerX;
                    } else {
                        car.forwardSpeed = maxZ;
                    }
                    car.targetSpeed = car.forwardSpeed;
                    if (car.trackId == GameState.player.trackId && car.trackPos > 0 && car.trackPos > GameState.player.trackPos) {
                        car.forwardSpeed -= 22755;
                        car.targetSpeed -= 22755;
                    }
                    if (car.started) {
                        car.holdTimer = holdTime;
                    }
                    break;
                }
                case 11: {
                    int dist = car.trackDistance(GameState.player);
                    updateEnemy(car, dist);
                    // Within a quarter of the player's length a new follow state is rolled.
                    if (Math.abs(dist) < GameState.player.stats[11] >> 2) {
                        pickNewState(car);
                    }
                    if (car.trackId == GameState.player.trackId && car.trackPos > 0 && car.trackPos > GameState.player.trackPos) {
                        car.forwardSpeed -= 22755;
                        car.targetSpeed -= 22755;
                    }
                    break;
                }
                case 12: {
                    // On the player's lane subPos and stepLength match the player's exactly.
                    if (GameState.player.lane == car.lane) {
                        car.subPos = GameState.player.subPos;
                        car.stepLength = GameState.player.stepLength;
                    }
                    car.trackDistance(GameState.player);
                    if (GameState.player.lane == car.lane) {
                        car.subPos = GameState.player.subPos;
                    }
                    if (GameState.player.forwardSpeed <= car.topSpeed) {
                        car.forwardSpeed = GameState.player.forwardSpeed;
                    } else {
                        car.forwardSpeed = car.topSpeed;
                    }
                    car.targetSpeed = car.forwardSpeed;
                    if (car.trackId == GameState.player.trackId && car.trackPos > 0 && car.trackPos > GameState.player.trackPos) {
                        car.forwardSpeed -= 22755;
                        car.targetSpeed -= 22755;
                    }
                    steerTowardTarget(car, dt);
                    // Leaving the road on the speed axis sends the car to state 13.
                    if (car.speed < -GameState.roadHalfWidth || car.speed > GameState.roadHalfWidth) {
                        car.state = 13;
                    }
                    break;
                }
                case 13: {
                    updateEnemy(car, car.trackDistance(GameState.player));
                    // The car drops back by (cap << 12) * 10 / 36 per frame, 22755 for cap 20 or
                    // 45511 for cap 40 when it started ahead of a player who has not. This repeats
                    // until it is that much slower than the player, and both speeds stay at 0 or
                    // above.
                    int cap = (car.started && !GameState.player.started) ? 40 : 20;
                    if (car.forwardSpeed > GameState.player.forwardSpeed - (cap << 12) * 10 / 36) {
                        car.forwardSpeed -= (cap << 12) * 10 / 36;
                        car.targetSpeed -= (cap << 12) * 10 / 36;
                    }
                    if (car.forwardSpeed < 0) {
                        car.forwardSpeed = 0;
                    }
                    if (car.targetSpeed < 0) {
                        car.targetSpeed = 0;
                    }
                    break;
                }
                default: {
                    if (car.crashed) {
                        car.state = 8;
                        return;
                    }
                    if (getSpeed(car) <= 0) {
                        car.state = 8;
                        return;
                    }
                    // Outside mode 4, a car without a top speed aims at 96711. In mode 5 a car
                    // behind the player by route cost aims at boostPercent of topSpeed, mode 2
                    // uses chaseSpeed, and all others aim at topSpeed.
                    if (car.topSpeed <= 0 && GameState.gameMode != 4) {
                        if (GameState.gameMode == 5 && GameScene.getRouteCost(car) > GameScene.getRouteCost(GameState.player)) {
                            car.targetSpeed = car.topSpeed * car.boostPercent / 100;
                        } else {
                            car.targetSpeed = 96711;
                        }
                    } else if (GameState.gameMode == 5 && GameScene.getRouteCost(car) > GameScene.getRouteCost(GameState.player)) {
                        car.targetSpeed = car.topSpeed * car.boostPercent / 100;
                    } else if (GameState.gameMode == 2) {
                        car.targetSpeed = chaseSpeed(car);
                    } else {
                        car.targetSpeed = car.topSpeed;
                    }
                    // Before a mode 1 or mode 2 chase starts, the car is held still.
                    if ((GameState.gameMode == 1 || GameState.gameMode == 2) && !GameState.chaseStarted) {
                        car.targetSpeed = 0;
                        car.forwardSpeed = 0;
                    }
                    int chance = 100;
                    // Steering misses apply to every car in mode 2, and in mode 5 only to a car on
                    // the last checkpoint whose rank is below leaderRank. chance then drops by
                    // skillPercent.
                    if (GameState.gameMode == 5
                            ? car.checkpoint == GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length - 1 && car.rank < GameState.leaderRank
                            : GameState.gameMode == 2) {
                        chance = 100 - car.skillPercent;
                    }
                    // In mode 4 cars neither turn near track ends nor steer.
                    if (GameState.gameMode != 4) {
                        updateGravity(car);
                        steerActor(car, chance);
                    }
                    break;
                }
            }
            // In mode 3 a stopped player freezes every car after its state logic has run.
            if (GameState.gameMode == 3 && GameState.player.stopped) {
                car.targetSpeed = 0;
                car.forwardSpeed = 0;
            }
            updatePhysics(car, dt);
            // After moving, the car is pushed 20 away from either road edge, with prevSpeed set
            // first so resolveCollision does not sweep the push.
            if (car.speed < -GameState.roadHalfWidth + 20) {
                car.prevSpeed = car.speed;
                car.speed += 20;
            } else if (car.speed > GameState.roadHalfWidth - 20) {
                car.prevSpeed = car.speed;
                car.speed -= 20;
            }
            int dist = car.trackDistance(GameState.player);
            short pFront = GameState.player.stats[7 + GameState.player.steerAngle];
            short pBack = GameState.player.stats[7 - GameState.player.steerAngle];
            short cFront = car.stats[7 + car.steerAngle];
            short cBack = car.stats[7 - car.steerAngle];
            // keep the actor from overlapping the player sideways
            if (car.speed - cFront > GameState.player.speed - pFront && car.speed + cBack < GameState.player.speed + pBack
                    && dist < GameState.player.stats[11] && dist > -car.stats[11]) {
                // The car is placed against the player's edge on the side it came from. When the
                // car is within 40 of the road edge, the player is moved instead.
                if (car.prevSpeed < GameState.player.prevSpeed) {
                    if (car.speed >= -GameState.roadHalfWidth + 40) {
                        car.speed = GameState.player.speed - pFront - cBack;
                    } else {
                        GameState.player.speed = car.speed + pFront + cBack;
                    }
                } else if (car.speed > GameState.roadHalfWidth - 40) {
                    GameState.player.speed = car.speed - pBack - cFront;
                } else {
                    car.speed = GameState.player.speed + pBack + cFront;
                }
            }
            // updateTrack runs last, so lane and trackRow reflect this frame's movement.
            updateTrack(car);
        }
        // Modes 1 and 2 publish this car's position for the chase display. chaseMarker is set only
        // when the two tracks differ but commonSprite finds a shared one.
        if (GameState.gameMode == 2 || GameState.gameMode == 1) {
            GameState.targetRoute = car.trackId;
            GameState.targetLane = car.lane;
            GameState.chaseRow = car.trackRow;
            GameState.chaseReversed = car.reversed;
            if (Car.commonSprite(GameState.player.trackId, car.trackId) != -1 && GameState.player.trackId != car.trackId) {
                GameState.chaseMarker = car.trackPos + 9;
            }
        }
    }

    /**
     * Draws kind 1 cars and their overlay: rank labels in mode 5 during state 85, an energy bar
     * against objectHealth in mode 3, and an animated marker otherwise. Nothing extra is drawn in
     * states 3 and 9.
     */
    private static void drawActorOverlay(Car car, int x, int y, int z) {
        car.drawSprites(x, y, z, 0, false);
        if (car.state == 3 || car.state == 9) {
            return;
        }
        if (GameState.gameMode == 5) {
            if (GameState.state == 85 && GameState.player.blocked <= 0) {
                if (car.rank == 1) {
                    GameState.drawText("1ST".getBytes(), 1, x - 5, y - 7 - z / 100, 0);
                } else if (car.rank == 2) {
                    GameState.drawText("2ND".getBytes(), 1, x - 5, y - 7 - z / 100, 0);
                } else {
                    GameState.drawText("3RD".getBytes(), 1, x - 5, y - 7 - z / 100, 0);
                }
            }
        } else if (GameState.gameMode == 3) {
            drawHealthBar(x - 1, y, getSpeed(car) * 100 / GameState.objectHealth[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][car.carType]], z, true);
        } else {
            // totalTime & 0x2ff takes only the values 0..255 and 512..767. With 768 as max and 4
            // frames, frames 0 and 1 play, then frames 2 and 3.
            drawFraction(Car.markerSprite, 0, x - 1, y - 10 - z / 100, (int) (GameState.totalTime & 0x2ffL), 768);
        }
        // In modes other than 1 and 5, the first car with energy left that is drawn while
        // healthTarget is null becomes healthTarget.
        if (getSpeed(car) > 0 && GameState.healthTarget == null && GameState.gameMode != 1 && GameState.gameMode != 5) {
            GameState.healthTarget = car;
        }
        if (GameState.gameMode == 2 || GameState.gameMode == 8) {
            int value;
            if (getSpeed(car) == 0) {
                value = 0;
            } else {
                // It returns when the mission lists no enemies, before objectHealth would be
                // indexed.
                if (GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length <= 0) {
                    return;
                }
                value = getSpeed(car) * 100 / GameState.objectHealth[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][car.carType]];
            }
            drawHealthBar(x - 1, y, value, z, true);
        }
    }

    /**
     * Target speed for a mode 2 chaser: 45511 off the player's track, and topSpeed while
     * Car.boostTimer runs. With lane exactly 3 past the player's (+3 unreversed, -3 reversed) it
     * is the player's speed. Short of that it is the player's speed + 45511, and forwardSpeed is
     * lifted to the player's at once. Farther past it is the player's speed - 56888. The result is
     * never below 0.
     */
    private static int chaseSpeed(Car car) {
        int value;
        if (car.trackId != GameState.player.trackId) {
            value = 45511;
        } else if (Car.boostTimer > 0) {
            value = car.topSpeed;
        } else if ((!car.reversed && car.lane == GameState.player.lane + 3)
                || (car.reversed && car.lane == GameState.player.lane - 3)) {
            value = GameState.player.forwardSpeed;
        } else if ((!car.reversed && car.lane < GameState.player.lane + 3)
                || (car.reversed && car.lane > GameState.player.lane - 3)) {
            if (car.forwardSpeed < GameState.player.forwardSpeed) {
                car.forwardSpeed = GameState.player.forwardSpeed;
            }
            value = GameState.player.forwardSpeed + 45511;
        } else {
            value = GameState.player.forwardSpeed - 56888;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Of the values 0..99, the 20 below 20 give state 10 and the rest give state 12.
     */
    private static void pickNewState(Car car) {
        int roll = Math.abs(Canvas3D.rng.nextInt() % 100);
        if (roll < 20) {
            car.state = 10;
        } else {
            car.state = 12;
        }
    }

    /**
     * Keeps the car beside the player and runs its side attack. It eases 10 per frame toward a gap
     * of 2 to 4 of the player's stats[7] on the speed axis. Once attackWait passes the attack
     * delay, it snaps to the player's track position and steps through attack frames timed by
     * attackClock.
     */
    private static void steerTowardTarget(Car car, int dt) {
        if (car.pulseDelta == -1 || GameState.attackDelays[car.attackType] <= -1) {
            return;
        }
        Car player = GameState.player;
        int speedDiff = Math.abs(car.speed - player.speed);
        if (speedDiff < player.stats[7] * 4 && speedDiff > player.stats[7] * 2) {
            car.odometerA = 0;
            car.odometerC = 0;
            car.alignHeading((GameState.player.facing + GameState.player.turnDir + 4) % 4);
        } else if (car.speed > player.speed + player.stats[7] * 2 && car.speed > -GameState.roadHalfWidth + 20) {
            car.speed -= 10;
        } else if (car.speed < player.speed - player.stats[7] * 2 && car.speed < GameState.roadHalfWidth - 20) {
            car.speed += 10;
        }

        if (car.attackWait > GameState.attackDelays[car.attackType]) {
            car.trackPos = player.trackPos;
            car.subPos = player.subPos;
            car.stepLength = player.stepLength;

            // With attackLeft false the frames go -1, 0, 1 (after 1638, with the damage), 2 (after
            // 1093), then back to -1 after 1638. With attackLeft set, frame 3 steps to 1 + 4 = 5
            // with the damage and ends after 1638. The damage is attackTable[pulseDelta][2].
            switch (car.attackFrame) {
                case -1:
                    car.attackLeft = GameState.player.speed <= car.speed;
                    car.attackClock = 0;
                    car.attackFrame = 0;
                    if (car.attackLeft) {
                        car.attackFrame = 3;
                    }
                    break;

                case 0:
                case 3:
                    if (car.attackClock > 1638) {
                        car.attackFrame = 1;
                        if (car.attackLeft) {
                            car.attackFrame += 4;
                        }
                        car.attackClock = 0;
                        damageActor(GameState.player, GameState.attackTable[car.pulseDelta][2]);
                    }
                    break;

                case 1:
                case 4:
                    if (car.attackClock > 1093) {
                        car.attackFrame = 2;
                        if (car.attackLeft) {
                            car.attackFrame += 5;
                        }
                        car.attackClock = 0;
                    }
                    break;

                case 2:
                case 5:
                    if (car.attackClock > 1638) {
                        car.attackFrame = -1;
                        car.attackWait = 0;
                    }
                    break;

                default:
                    break;
            }
            // attackClock counts only during an attack. attackWait counts between attacks and
            // restarts at 0 after the last frame.
            car.attackClock += dt;
            return;
        }
        car.attackWait += dt;
    }

    /**
     * Places both aides at the middle of the player's track, heading the player's way, one at
     * speed 600 and one at -600, and spawns at the first aide's spot. It does nothing if the first
     * aide is already active. If only the second is active, it places the first and then returns
     * before the speeds and spawn.
     */
    static void initEnemies() {
        Car player = GameState.player;

        for (int n = 0; n < 2; n++) {
            Car aide = GameState.aides[n];

            if (aide.active) {
                return;
            }

            aide.trackId = player.trackId;
            aide.trackPos = GameState.trackLength[player.trackId] >> 1;
            aide.subPos = 0;
            aide.reversed = player.reversed;

            if (player.reversed) {
                // A reversed aide mirrors lane to length - 1 - pos and trackRow to 1024 - subPos.
                aide.lane = GameState.trackLength[player.trackId] - 1 - aide.trackPos;
                aide.trackRow = 1024 - aide.subPos;
            } else {
                aide.lane = aide.trackPos;
                aide.trackRow = aide.subPos;
            }

            aide.trackCol = aide.lane;
            aide.trackCross = aide.trackRow;
            aide.active = true;
            aide.prevSpeed = aide.speed;
            aide.baseAngle = aide.subPos;
            aide.prevTrackPos = aide.trackPos;
            aide.prevAuxAngle = aide.auxAngle;
            aide.state = 0;
        }
        GameState.aides[0].speed = 600;
        GameState.aides[1].speed = -600;
        Canvas3D.spawn(GameState.aides[0].trackId, GameState.aides[0].trackPos, (short) 0, (byte) 0);
    }

    /**
     * Runs contact between an active car and the player when the player's trackPos is between the
     * car's minus two and plus one, knocking the player back on a hit. It also checks the ghost
     * car when that car drives the other way or is at or past the player on the same track.
     */
    static final void updateCollision(Car enemy) throws Exception {
        if (!enemy.active) {
            return;
        }

        if (enemy.trackPos - 2 <= GameState.player.trackPos
                && GameState.player.trackPos <= enemy.trackPos + 1) {
            if (resolveCollision(enemy, GameState.player, false)) {
                if (GameState.gameMode == 3 && GameState.bossMode) {
                    knockBack(GameState.player, 0, GameState.player.forwardSpeed);
                } else {
                    knockBack(GameState.player, 0, GameState.player.forwardSpeed);
                }
            }
        } else {
            int distance = enemy.trackDistance(GameState.player);
            // Cars whose trackDistance to the player falls below -5120 are switched off.
            if (distance < -5120) {
                enemy.active = false;
            }
        }
        if (GameState.ghostCar != null && GameState.ghostCar.active
                && (GameState.ghostCar.reversed != GameState.player.reversed
                || (GameState.ghostCar.trackId == GameState.player.trackId
                && GameState.ghostCar.trackPos >= GameState.player.trackPos))) {
            resolveCollision(enemy, GameState.ghostCar, false);
        }
    }

    /**
     * Draws prebuilt slot 7 with z as progress, so z of 4096 or more draws it at full size.
     */
    private static void drawMarker(int x, int y, int z) {
        drawScaledFrame(7, z, x, y, 0);
    }

    /**
     * Resets a car for a fresh spawn: track, facing, position, all speeds and odometers, airborne
     * state, gear 2 with its targetSpeed, and the queued action. State -1 sends it to the default
     * branch of updateBehavior. Track ids above 128, except 255, become 255 - id here.
     */
    static void spawnActorAt(Car car, int trackId, int lane, int row, int speed, int facing) {
        car.speed = speed;
        car.prevSpeed = car.speed;
        car.trackId = trackId;
        if (car.trackId > 128 && car.trackId != 255) {
            car.trackId = 255 - car.trackId;
        }
        setFacing(car, facing);

        car.lane = lane;
        car.trackRow = row;
        car.trackCross = car.trackCross;
        car.trackCol = car.lane;
        // reversed was set by setFacing above, so mirroring uses the new direction.
        if (car.reversed) {
            car.trackPos = GameState.mirrorPos(car.trackId, car.lane);
            car.subPos = GameState.mirrorSub(car.trackRow);
        } else {
            car.trackPos = lane;
            car.subPos = car.trackRow;
        }
        car.baseAngle = car.subPos;
        car.prevTrackPos = car.trackPos;
        car.hasTurned = false;
        car.pitTimer = 0;
        car.zSlide = 0;
        car.heading = 0;
        car.odometerA = 0;
        car.odometerC = 0;
        car.airborne = 0;
        car.velocity = 0;
        car.surfaceType = 0;
        car.startSpeed = 0;
        car.forwardSpeed = 0;
        car.smoothedSpeed = 0;
        car.speedChange = 0;
        car.stepLength = 0;
        car.gear = 2;
        car.targetSpeed = car.gearSpeeds[car.gear];
        car.started = false;
        car.steerTarget = 0;
        car.crashed = false;
        car.baseLane = 0;
        car.steerAngle = 0;
        car.prevSteerAngle = car.steerAngle;
        // The player gets static steering defaults and carType 2, while other cars get decel
        // 143360 and a random grip.
        if (car.kind == 0) {
            Car.steerInput = 0;
            Car.steerRate = 1228;
            car.carType = 2;
            Car.gearLevel = 1;
            car.active = true;
        } else {
            car.decel = 143360;
            car.gripA = Canvas3D.randomInt(80, 8);
        }

        car.state = -1;
        car.edgeFlag = 0;
        car.finished = false;
        car.routeStep = 0;
        car.dashing = false;
        car.dashed = false;
        clearQueuedAction(car);
    }

    /**
     * Drops the car's gearSpeeds and stats arrays, so any later read of stats throws
     * NullPointerException until new arrays are set.
     */
    static void releaseActor(Car car) {
        car.gearSpeeds = null;
        car.stats = null;
        System.gc();
    }

    /**
     * Picks the route and facing that match facing. A direct match with either route's direction
     * is taken, and the opposite of one route's direction selects the other route. When facing
     * matches neither and the two directions have the same parity, the car is left unchanged.
     */
    static void setFacing(Car car, int facing) {
        int leftDir = Car.directionOf(GameState.sideTableA[car.trackId], car.trackId);
        int rightDir = Car.directionOf(GameState.sideTableB[car.trackId], car.trackId);
        byte route = -1;
        if (facing == leftDir) {
            car.facing = facing;
            route = GameState.sideTableA[car.trackId];
        } else if (facing == rightDir) {
            car.facing = facing;
            route = GameState.sideTableB[car.trackId];
        } else if ((rightDir + leftDir) % 2 == 0) {
            return;
        }
        if ((facing + 2) % 4 == leftDir) {
            car.facing = rightDir;
            route = GameState.sideTableB[car.trackId];
        } else if ((facing + 2) % 4 == rightDir) {
            car.facing = leftDir;
            route = GameState.sideTableA[car.trackId];
        }
        car.homeTrackId = GameState.neighbors[route][car.facing];
        // Facing 0 or 3 counts as reversed, flipped again when the neighbour id is a mirrored one
        // (above 128, not 255). The route table then follows reversed.
        car.reversed = car.facing == 0 || car.facing == 3;
        if (GameState.neighbors[route][car.facing] > 128 && GameState.neighbors[route][car.facing] != 255) {
            car.reversed = !car.reversed;
        }
        car.trackRoute = car.reversed ? GameState.sideTableB[car.trackId] : GameState.sideTableA[car.trackId];
        if (car.kind == 0) {
            GameState.playerRoute = car.trackRoute;
        }
        // On a track with a turn, the heading is aligned to the player's effective heading, turned
        // around unless the car is on the player's track and going the player's way.
        byte turn = (car.reversed ? GameState.turnRev : GameState.turnFwd)[car.trackId];
        if (turn != -1) {
            car.turnOffset = 512 - turn * 512;
            car.turnDir = -1 * (1 - turn);
            if (car.trackId == GameState.player.trackId && GameState.player.reversed == car.reversed) {
                car.alignHeading((GameState.player.facing + GameState.player.turnDir + 4) % 4);
                return;
            }
            car.alignHeading((GameState.player.facing + GameState.player.turnDir + 2) % 4);
            return;
        }
        car.alignHeading(car.facing);
        car.turnOffset = 0;
        car.turnDir = 0;
    }

    /**
     * Counts down the crash and start timer held in steerTarget. A crashed car clears started when
     * the timer runs out and is un-crashed once its trackDistance to the player falls below -1024.
     * Nothing runs in states 76 and 77 or during the countdown.
     */
    static void updateCrash(Car car, int dt) throws Exception {
        if (GameState.state != 76 && GameState.state != 77 && GameState.countdownTimer < 0) {
            if (car.crashed) {
                if (car.steerTarget > dt) {
                    car.steerTarget -= dt;
                } else {
                    car.steerTarget = 0;
                    car.started = false;
                }
                if (car.kind == 0) {
                    // A crashed player eases forwardSpeed and baseLane toward 0 by (dt * 3 / 2) /
                    // 4096 of the gap. dt 100 takes 150/4096 of 100000, which is 3663 because the
                    // shift rounds down.
                    car.forwardSpeed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - car.forwardSpeed) >> 12;
                    car.baseLane += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - car.baseLane) >> 12;
                }
                if (car.trackDistance(GameState.player) < -1024) {
                    car.started = false;
                    car.crashed = false;
                }
            } else if (car.steerTarget > 0) {
                car.steerTarget -= dt;
                if (car.steerTarget <= 0) {
                    car.started = false;
                    if (car.kind != 0) {
                        car.wobble = 0;
                    }
                }
            }
        }
    }

    /**
     * Starts an attack sequence and marks the car crashed; it needs the accel or arrow flag. Each
     * part adds time: 2047 for charge, 819 for dash and 4096 for finish, 6962 for all three.
     * Screen shake gets three times that unless shakeLocked. attackSide is -1 when the car is
     * below the player on the speed axis, else 1.
     */
    static void startAttack(Car car, boolean playerSteer, boolean isAccelAttack, boolean isArrowAccel, boolean isBombAttack) {
        if (!isAccelAttack && !isArrowAccel) {
            return;
        }
        car.chargeAttack = isAccelAttack;
        car.dashAttack = isArrowAccel;
        car.finishAttack = isBombAttack;
        car.attackTimer = 0;
        if (car.chargeAttack) {
            car.attackTimer += 2047;
        }
        if (car.dashAttack) {
            car.attackTimer += 819;
        }
        if (car.finishAttack) {
            car.attackTimer += 4096;
        }
        if (playerSteer && !GameState.shakeLocked) {
            GameState.shaking = true;
            GameState.shakeTime = 0;
            GameState.shakeActive = true;
            GameState.shakeStrength = car.attackTimer * 3;
        }
        car.attackSide = car.speed < GameState.player.speed ? -1 : 1;
        car.attackStage = 1;
        car.crashed = true;
    }

    /**
     * Advances the attack by dt: attackTimer counts down, and each stage ends when it falls below
     * attackNext. With all parts, stage 1 sets next to 6143, stage 2 moves on at 6143 to 5734,
     * stage 3 at 5734 to 4915, and stage 4 at 4915 starts the dash with 4096. Stage 5 sets 0, and
     * stage 6 ends below 0. It returns true on the frame the attack ends.
     */
    static boolean attackPhase(Car car, int dt) {
        if (car.attackStage <= 0) {
            return false;
        }
        if (car.speed > 1024) {
            car.speed = 1024;
        } else if (car.speed < -1024) {
            car.speed = -1024;
        }
        switch (car.attackStage) {
            case 1: {
                // Stage 1 runs once. It sets speeds by distance to the player, turns the car to
                // the player's direction, swings the odometers against attackSide, and queues
                // action 5 repeating every 2457 at priority 2.
                int dist = car.trackDistance(GameState.player);
                if (dist > -256 && dist < 512) {
                    car.forwardSpeed = GameState.player.forwardSpeed + 11377;
                    car.targetSpeed = GameState.player.forwardSpeed;
                } else if (dist > 1024) {
                    car.forwardSpeed = GameState.player.forwardSpeed - 56888;
                    car.targetSpeed = 0;
                    car.decel = 22755;
                } else {
                    car.forwardSpeed = GameState.player.forwardSpeed;
                    car.targetSpeed = car.forwardSpeed;
                }
                if (car.reversed != GameState.player.reversed) {
                    car.turnAround();
                }
                car.odometerB += -256 * car.attackSide;
                car.odometerA += -128 * car.attackSide;
                car.odometerC += -128 * car.attackSide;
                queueAction(car, 5, 2457, true, 2, 2, 0);
                if (car.chargeAttack) {
                    car.attackStage = 2;
                    car.attackNext = car.attackTimer - 819;
                } else if (car.dashAttack) {
                    car.attackStage = 5;
                    car.dashing = true;
                    car.attackNext = car.attackTimer - 819;
                }
                break;
            }
            case 2:
                // Stages 2 and 3 swing back, so odometerA and odometerC return to their start and
                // odometerB ends 256 past its start toward attackSide.
                if (car.attackTimer < car.attackNext) {
                    car.attackNext -= 409;
                    car.attackStage = 3;
                    car.odometerB += 256 * car.attackSide;
                }
                break;
            case 3:
                if (car.attackTimer < car.attackNext) {
                    car.attackNext -= 819;
                    car.attackStage = 4;
                    car.odometerB += 256 * car.attackSide;
                    car.odometerA += 128 * car.attackSide;
                    car.odometerC += 128 * car.attackSide;
                }
                break;
            case 4:
                if (car.attackTimer < car.attackNext) {
                    if (car.dashAttack) {
                        car.attackNext -= 819;
                        car.attackStage = 5;
                        car.dashing = true;
                    } else if (car.finishAttack) {
                        car.attackNext -= 4096;
                        car.attackStage = 6;
                    } else {
                        endAttack(car);
                        return true;
                    }
                }
                break;
            case 5:
                // At the end of the dash the car brakes to 0 with decel 45511 and is marked
                // dashed.
                if (car.attackTimer < car.attackNext) {
                    car.dashed = true;
                    car.dashing = false;
                    car.targetSpeed = 0;
                    car.decel = 45511;
                    if (car.finishAttack) {
                        car.attackNext -= 4096;
                        car.attackStage = 6;
                    } else {
                        endAttack(car);
                        return true;
                    }
                }
                break;
            case 6:
                if (car.attackTimer < car.attackNext) {
                    endAttack(car);
                    return true;
                }
                break;
            default:
                break;
        }
        car.attackTimer -= dt;
        return false;
    }

    /**
     * Ends the attack: stage 0 and timer -1. The shake stops unless locked, the car brakes at
     * 45511, and its queued action is cleared.
     */
    private static void endAttack(Car car) {
        car.attackStage = 0;
        car.attackTimer = -1;
        if (GameState.shakeActive && !GameState.shakeLocked) {
            GameState.shakeActive = false;
            GameState.shaking = false;
        }
        car.targetSpeed = 0;
        car.decel = 45511;
        clearQueuedAction(car);
    }

    /**
     * Moves a car for one frame. It saves previous values, eases forwardSpeed toward targetSpeed
     * or brakes, turns forward motion into a track step and a drift on the speed axis, handles
     * take-off, gravity and landing, and updates orientation. For the player it also moves the
     * camera and recomputes the direction-relative coordinates.
     */
    static void updatePhysics(Car car, int dt) throws Exception {
        car.prevSpeed = car.speed;
        car.baseAngle = car.subPos;
        car.prevTrackPos = car.trackPos;
        car.prevAuxAngle = car.auxAngle;
        // A started car keeps its forwardSpeed, since braking and easing run only when started is
        // clear.
        if (!car.started) {
            if (car.targetSpeed == 0) {
                // With targetSpeed 0 the car brakes by decel*dt/4096, and cars other than the
                // player never go backwards.
                car.speedChange = -(car.decel * dt >> 12);
                car.moveX(car.speedChange);
                if (car.kind != 0 && car.forwardSpeed < 0) {
                    car.setX(0);
                }
            } else {
                int zTarget = car.targetSpeed;
                boolean crashPosition = car.stats[30] > 0 && car.trackPos >= GameState.trackLength[car.trackId];
                int grip = car.gripA;
                // Easing takes min(dt*grip/4096, 4096)/4096 of the gap each frame. A factor of 512
                // moves a forwardSpeed of 0 toward 100000 by 12500.
                car.smoothedSpeed += Math.min(Math.max(dt * grip >> 12, 0), 4096) * (car.targetSpeed - car.smoothedSpeed) >> 12;
                if (crashPosition) {
                    // Past the track end, stats[30] is a percentage taken off the target, so 25
                    // leaves 75%.
                    zTarget = car.targetSpeed - car.stats[30] * car.targetSpeed / 100;
                }
                car.speedChange = car.forwardSpeed;
                car.forwardSpeed += Math.min(Math.max(dt * grip >> 12, 0), 4096) * (zTarget - car.forwardSpeed) >> 12;
                car.speedChange = car.forwardSpeed - car.speedChange;
            }
        }
        int x = car.forwardSpeed;
        if (car.kind == 0) {
            // Player speed above 261688 counts only half. For 300000 the excess is 38312,
            // overspeed is 19156, and the effective speed is 280844.
            Car.overspeed = x > 261688 ? x - 261688 - (x - 261688 >> 1) : 0;
        }
        // The track step is effective speed times dt in 4096ths, divided by 36. An airborne car
        // drifts by only half of it.
        car.stepLength = ((x - Car.overspeed) * dt >> 12) / 36;
        byte groundBefore;
        if (car.trackPos < GameState.trackLength[car.trackId] && car.trackPos >= 0) {
            int step = car.airborne == 0 ? car.stepLength : car.stepLength >> 1;
            // The drift reads the sine table at 512 minus the tile's lane offset relative to the
            // car's heading, wrapped to 2048 entries. groundBefore keeps the tile's terrain value
            // from before the step.
            car.speed = car.speed + (step * Canvas3D.sin[512 - (-car.heading + GameState.laneOffsets[GameState.trackOffset[car.trackId] + car.trackPos]) & 0x7FF] >> 12);
            groundBefore = GameState.terrainFlags[GameState.trackOffset[car.trackId] + car.trackPos];
        } else {
            int step = car.airborne == 0 ? car.stepLength : car.stepLength >> 1;
            car.speed = car.speed + (step * Canvas3D.sin[512 - -car.heading & 0x7FF] >> 12);
            groundBefore = 0;
        }
        car.moveOnTrack(car.stepLength);
        if (car.trackPos < GameState.trackLength[car.trackId] && car.trackPos >= 0) {
            car.surfaceType = GameState.terrainFlags[GameState.trackOffset[car.trackId] + car.trackPos];
        } else {
            car.surfaceType = 0;
        }
        car.slipRate = false;
        if (car.airborne == 0) {
            // climb is the fall in terrain value across the step. Above 22, the car takes off with
            // a velocity from the slope and its step per dt, and starts at a height derived from
            // that velocity.
            int climb = groundBefore - car.surfaceType;
            // a drop in the ground launches the car
            if (climb > 22) {
                car.velocity = (Canvas3D.sin[512 - climb & 0x7FF] * car.stepLength << 12) / dt >> 12 << 12;
                car.airborne = (car.velocity >> 12) * dt >> 12;
                car.airborne = car.airborne - (Canvas3D.sin[512 - climb & 0x7FF] * car.subPos >> 12);
            }
        } else {
            // In the air, height follows velocity, peakSlide keeps the highest point, and gravity
            // removes 2200 per unit of dt.
            car.airborne += (car.velocity >> 12) * dt >> 12;
            if (car.airborne > car.peakSlide) {
                car.peakSlide = car.airborne;
            }
            car.velocity -= dt * 2200;
            // On touchdown, a fall faster than -4915200 bounces: a crashed car moving forward
            // keeps a quarter of its velocity, and other cars a third. Slower falls land.
            if (car.airborne <= 0) {
                car.slipRate = true;
                if (car.crashed && car.forwardSpeed > 0 && car.velocity < -4915200) {
                    car.velocity = -car.velocity >> 2;
                    car.airborne = 1;
                } else if (car.velocity < -4915200) {
                    car.velocity = -(car.velocity / 3);
                    car.airborne = 1;
                } else {
                    car.velocity = 0;
                    car.airborne = 0;
                }
            }
        }
        car.updateOrientation();
        if (car.kind == 0) {
            // The player's orientation is stored relative to cameraYaw, while other cars' is
            // absolute.
            car.zSlide = car.odometerA - GameState.cameraYaw;
            car.heading = car.odometerC - GameState.cameraYaw;
        } else {
            car.zSlide = car.odometerA;
            car.heading = car.odometerC;
        }
        // Only the player recomputes lane and trackRow here; other cars get them from updateTrack.
        if (car.kind == 0) {
            GameScene.updateCameraPosition();
            if (car.reversed) {
                car.trackRow = GameState.mirrorSub(car.subPos);
                car.lane = GameState.mirrorPos(car.trackId, car.trackPos);
                car.trackCross = GameState.mirrorSub(car.baseAngle);
                car.trackCol = GameState.mirrorPos(car.trackId, car.prevTrackPos);
            } else {
                car.trackRow = car.subPos;
                car.lane = car.trackPos;
                car.trackCross = car.baseAngle;
                car.trackCol = car.prevTrackPos;
            }
        }
    }
}
