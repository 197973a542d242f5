/*
 * Runs the per-update logic of the numbered screen states: each static method switches on
 * GameCanvas.state, then handles input, drawing and resource loading for the states it owns, and
 * usually moves on by calling setState or setStateWith. All shared data lives in static GameCanvas
 * fields, chiefly phase, needRedraw, redrawFlags, selections and the race indices carClass,
 * raceIndexB and attemptIndexB, which carry each state's progress from one update to the next.
 * updateIntro also derives frameStep and the slide speeds used by later states, and its default
 * branch sets initialized. Every other method returns at once until that flag is set, and each of
 * their default branches sets it too. DataReader banks are opened with loadBank and closed with
 * releaseBank around each group of loads.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class StateDispatcher {

    /**
     * Recomputes the frame timing before dispatching on state, so every state below sees frameStep
     * for the current update. The values are fixed point with 4096 standing for 1.0, as the clamp
     * and the shifts by 12 show.
     */
    static void updateIntro() throws Exception {
        // frameStep is fps scaled by 4096/1000: fps 50 gives (50 << 12) / 1000 = 204. quickMode
        // pins it to 409, which is the value fps 100 would produce.
        GameCanvas.frameStep = (GameCanvas.quickMode ? 409 : ((GameCanvas.fps << 12) / 1000));
        // slideVel keeps the raw frameStep × 16 (409 gives 6544). slideStep is clamped to at least
        // 4096, so the wipe in state 63 moves by at least one pixel per update through slideStep
        // >> 12.
        GameCanvas.slideStep = GameCanvas.slideVel = GameCanvas.frameStep * 16;
        if(GameCanvas.slideStep < 4096) GameCanvas.slideStep = 4096;
        // States 85 and above are checked for two keys before the switch. Key 18, or quickMode,
        // opens the store and jumps to the in-game menu 55. Key 19 opens the pause dialog 54 with
        // its scroll at 0. Both paths store the current state in returnState, which state 52 goes
        // back to. Throughout this code, a negative keyHeldFrames entry is the trigger being
        // tested.
        if (GameCanvas.state >= 85) {
            if (GameCanvas.quickMode || GameCanvas.keyHeldFrames[18] < 0) {
                DataReader.openStore();
                GameCanvas.returnState = GameCanvas.state;
                GameCanvas.setState(55);
                GameCanvas.clearKeyStates();
            } else if (GameCanvas.keyHeldFrames[19] < 0) {
                GameCanvas.returnState = GameCanvas.state;
                GameCanvas.clearKeyStates();
                GameCanvas.dialogOpen = true;
                GameCanvas.scrollOffset = 0;
                GameCanvas.setState(54);
            }
        }
        // exitTimer counts down by one per update while positive. At zero it is parked at -1, so
        // resetAudio runs exactly once, and a timer already at -1 is left alone.
        if (GameCanvas.exitTimer > 0) GameCanvas.exitTimer--;
        
        if(GameCanvas.exitTimer == 0) {
			GameCanvas.exitTimer = -1;
			DataReader.resetAudio();
        } 
        System.out.println("s_game_state = " + GameCanvas.state);
        switch (GameCanvas.state) {
            // Boot sequence. Phase 0 clears the screen and loads assets, and phase 1 starts the
            // music. Phase 2 waits for storeReady to turn false, and later phases wait for
            // waitingInput to clear. It then sets state -1, which falls into the default branch
            // and sets initialized.
            case 0: {
                if(GameCanvas.phase == 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 128, 160);
                    DataReader.initAssets();
                    ++GameCanvas.phase;
                } else if(GameCanvas.phase == 1) {
                    DataReader.playMusic(true);
                    
                    ++GameCanvas.phase;
                } else if (GameCanvas.phase == 2) {
                    if(!DataReader.storeReady()) ++GameCanvas.phase;
                } else if (!GameCanvas.waitingInput) {
                    GameCanvas.setState(-1);
                }
                break;
            }
            
            // The screen is cleared on every pass, but loadGameData runs only when phase is 1.
            // With phase starting at 0, the first pass only shows black and the load happens on
            // the next one. stepIndex and elapsed are zeroed because state 2 uses them as its step
            // counter and timer.
            case 1: {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 128, 160);
                if(GameCanvas.phase == 1) {
                    GameCanvas.loadGameData();
                    GameCanvas.stepIndex = 0;
                    GameCanvas.elapsed = 0;
                    GameCanvas.setState(2);
                }
                ++GameCanvas.phase;
                break;
            }
            
            // logo screen; loads one resource step per frame
            case 2: {
                // Step 0 opens bank /5 for the logo. That bank stays open until step 1 reads image
                // 1 from it and releases it.
                if(GameCanvas.stepIndex == 0) {
                    DataReader.loadBank("/5");
                    GameCanvas.logoImage = DataReader.loadImage(0);
                }
                GameCanvas.elapsed += GameCanvas.frameStep;
                // The logo is centered in the 128×160 area whatever screen size is reported. For
                // screenWidth 176 and a 100-pixel logo, (76 >> 1) + (-48 >> 1) = 38 - 24 = 14,
                // which equals (128 - 100) / 2.
                GameCanvas.tempX = (GameCanvas.screenWidth - GameCanvas.logoImage.getWidth()) >> 1;
                GameCanvas.tempX += (128 - GameCanvas.screenWidth) >> 1;
                
                GameCanvas.tempY = (GameCanvas.screenHeight - GameCanvas.logoImage.getHeight()) >> 1;
                GameCanvas.tempY += (160 - GameCanvas.screenHeight) >> 1;
                
                GameCanvas.setClipRect(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                Painter.fillRect(0, 0, 128, 160);
                GameCanvas.graphics.drawImage(GameCanvas.logoImage, GameCanvas.tempX, GameCanvas.tempY, 20);
                // stepIndex picks one loading job per update. The cases are listed out of order
                // but run in numeric order. Banks opened at steps 2, 4 and 8 are closed by the
                // releaseBank at steps 3, 6 and 12, so every load in between reads from the bank
                // opened last. Steps 7, 11 and 13 only let time pass.
                switch(GameCanvas.stepIndex) {
                	case 1: {
                		GameCanvas.loadImage = DataReader.loadImage(1);
                		DataReader.releaseBank();
                		DataReader.playMusic(false);
						break;
                	}
                    case 4: {
                        DataReader.loadBank("/1");
                        break;
                    }
                    case 8: {
                    	DataReader.loadBank("/6");
                    	break;
					}
                    case 2: {
                        DataReader.loadBank("/4");
                        
                        break;
                    }
                    case 3: {
                        DataReader.playSfx(2);
                        DataReader.releaseBank();

                        break;
                    }
                    case 5: {
                        DataReader.vibrate(0, -1, -1);
                        break;
                    }
                    case 6: {
                        GameCanvas.drawCursorAt();
                        DataReader.releaseBank();
                        break;
                    }
                    
                    // Steps 9 and 10 build the caches of sprites[1] and sprites[0] while bank /6
                    // from step 8 is still open. The releaseBank at step 12 comes only after
                    // loadResource(27) has used the same bank.
                    case 9: {
                        GameCanvas.formatNumber(0, 1);
                        GameCanvas.sprites[1].loadModules(0, 0, -1, -1);
                        GameCanvas.sprites[1].buildCache();
                        break;
                    }
                    case 10: {
                        GameCanvas.formatNumber(1, 0);
                        GameCanvas.sprites[0].loadModules(0, 0, -1, -1);
                        GameCanvas.sprites[0].buildCache();
                        break;
                    }
                    case 12: {
                        GameCanvas.loadResource(27, true);
                        DataReader.releaseBank();
                        break;
                    }
                }
                
                // stepIndex stops at 14 after fourteen updates. From then on the screen only waits
                // until elapsed passes 12288 (3 × 4096). elapsed has grown since step 0, so with
                // frameStep 409 the wait ends on the 31st update, because 30 × 409 = 12270 is not
                // yet enough.
                if(GameCanvas.stepIndex <= 13) {
                	GameCanvas.stepIndex++;
                } else if(GameCanvas.elapsed > 12288) {
                    // A level of 1 or more is first set to -1, and -1 is then turned into 0. So 0,
                    // -1 and any positive level all end up as 0 before the text ids are chosen.
                    if(GameCanvas.level >= 1) {
                        GameCanvas.level = -1;
                    }
                    if(GameCanvas.level == -1) {
                        GameCanvas.level = 0;
                    }
                    GameCanvas.elapsed = 0;
                    GameCanvas.loadingFlag = false;
                    // With level 0 the first intro screen shows text 6, and texts 7 and 8 are
                    // joined into introBuffer for the second screen. The two arrays are copied
                    // back to back with nothing between them.
                    GameCanvas.introData = DataReader.readBytes(6 + GameCanvas.level);
                    
                    byte[] array_1 = DataReader.readBytes(7 + GameCanvas.level);
                    byte[] array_2 = DataReader.readBytes(8 + GameCanvas.level);
                    GameCanvas.introBuffer = new byte[array_1.length + array_2.length];
                    System.arraycopy(array_1, 0, GameCanvas.introBuffer, 0, array_1.length);
                    System.arraycopy(array_2, 0, GameCanvas.introBuffer, array_1.length, array_2.length);
                    GameCanvas.setState(3);
                    GameCanvas.logoImage = null;
                }
                break;
            }
            
            // Shows the loading image and the first intro text for 12288 units of elapsed time,
            // pumping Track2.runLoadStep once per update. loadDone keeps the result across states
            // 3 and 4, so the load is never restarted between them.
            case 3: {
                if (GameCanvas.elapsed < 12288) {
                    // Phase 0 prepares the background load: loadDone is cleared, loadingFlag is
                    // set and the step counters are zeroed. Because loadingFlag is set, state 12
                    // later continues the same load instead of resetting its counters.
                    if(GameCanvas.phase == 0) {
                        GameCanvas.loadDone = false;
                        GameCanvas.loadingFlag = true;
                        GameCanvas.stepIndex = 0;
                        GameCanvas.subCount = 0;
                        GameCanvas.phase = 1;
                        System.gc();
                    }
                    // The page is painted only when needRedraw is set. The image is centered
                    // horizontally at y 20, and the wrapped text starts 20 pixels below the
                    // image's bottom edge.
                    if(GameCanvas.needRedraw) {
                        GameCanvas.setClipRect(0, 0, 128, 160);
                        GameCanvas.graphics.setColor(0);
                        Painter.fillRect(0, 0, 128, 160);
                        GameCanvas.graphics.drawImage(GameCanvas.loadImage, (128 - GameCanvas.loadImage.getWidth()) >> 1, 20, 20);
                        GameCanvas.drawBytes(GameCanvas.wrapText(GameCanvas.introData, 1, 108), 1, 64, 20 + GameCanvas.loadImage.getHeight() + 20, 17);
                        GameCanvas.needRedraw = false;
                    }
                    // Once runLoadStep has reported true, loadDone stops further calls here and in
                    // state 4.
                    if(!GameCanvas.loadDone && Track2.runLoadStep()) {
                        GameCanvas.loadDone = true;
                    }
                    GameCanvas.elapsed += GameCanvas.frameStep;
                } else {
                    GameCanvas.setState(4);
                    GameCanvas.elapsed = 0;
                    GameCanvas.loadImage = null;
                }
                break;
            }
            
            // The second intro screen shows introBuffer for another 12288 units while the same
            // background load keeps stepping.
            case 4: {
                if (GameCanvas.elapsed < 12288) {
                    if(GameCanvas.needRedraw) {
                        GameCanvas.setClipRect(0, 0, 128, 160);
                        GameCanvas.graphics.setColor(0);
                        Painter.fillRect(0, 0, 128, 160);
                        GameCanvas.drawBytes(GameCanvas.wrapText(GameCanvas.introBuffer, 1, 128), 1, 64, 80, 3);
                        GameCanvas.needRedraw = false;
                    }
                    if (!GameCanvas.loadDone && Track2.runLoadStep()) {
                        GameCanvas.loadDone = true;
                    }
                    GameCanvas.elapsed += GameCanvas.frameStep;
                } else {
                    // If the background load finished during states 3 and 4, menu 14 opens
                    // directly. Otherwise the loading screen 12 completes the load first, with 14
                    // passed to setStateWith as the follow-up.
                    if(GameCanvas.loadDone) {
                        GameCanvas.loadDone = false;
                        GameCanvas.setState(14);
                    } else {
                        GameCanvas.setStateWith(12, 14);
                    }
                    
                    GameCanvas.elapsed = 0;
                }
                break;
            }
            
            // general loading screen
            case 12: {
                // quickMode discards the open bank, the track data and the cached background
                // images, then restarts at phase 0 on every update in which it is set. The load
                // below therefore proceeds only once quickMode is off.
                if(GameCanvas.quickMode) {
                    GameCanvas.subCount = 0;
                    DataReader.releaseBank();
                    Track2.unloadTrackData();
                    GameCanvas.backgroundCache = null;
                    GameCanvas.backgroundImage = null;
                    GameCanvas.scratchRgb = null;
                    System.gc();
                    GameCanvas.phase = 0;
                    GameCanvas.stepIndex = 0;
                }
                // Phase 0 clears the screen and sets phase 2, so phase 2 work begins on the next
                // update. The phase 1 branch runs only if phase is set to 1 from elsewhere.
                if(GameCanvas.phase == 0) {
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.graphics.setColor(0);
                    Painter.fillRect(0, 0, 128, 160);
                    GameCanvas.phase = 1;
                    GameCanvas.phase = 2;
                } else if(GameCanvas.phase == 1) {
                    GameCanvas.subCount = 0;
                    ++GameCanvas.phase;
                } else if(GameCanvas.phase == 2) {
                    // On the first loading pass, the counters are reset only when no background
                    // load is running. If loadingFlag is still set from state 3, stepIndex keeps
                    // its value and the bar continues from where the intro left it.
                    if(GameCanvas.needRedraw) {
                        if(!GameCanvas.loadingFlag) {
                            System.gc();
                            GameCanvas.stepIndex = 0;
                            GameCanvas.subCount = 0;
                        }
                        GameCanvas.needRedraw = false;
                    }
                    // The progress bar shows stepIndex out of 29 at y 153 on every update.
                    // runLoadStep advances the load by one step, and a true result means the load
                    // is complete.
                    Track2.drawProgressTrack(64, 153, GameCanvas.stepIndex, 29);
                    if(Track2.runLoadStep()) {
                        // After the load, data is saved unless the follow-up state is 14 or 19,
                        // and soundPending is raised unless it is 14. Keys are cleared before
                        // restorePendingState so a held key does not leak into the next screen.
                        // pendingSave is set and loadingFlag cleared on the way out.
                        if(GameCanvas.pendingState != 14 && GameCanvas.pendingState != 19) {
                            System.out.println("TEST Snd_play");
                            DataReader.saveData(0, 0);
                        }
                        if(GameCanvas.pendingState != 14) {
                            GameCanvas.soundPending = true;
                        }
                        GameCanvas.clearKeyStates();
                        GameCanvas.restorePendingState();
                        GameCanvas.pendingSave = true;
                        GameCanvas.loadingFlag = false;
                    }
                }
                break;
            }
            
            // Waits for DataReader.storeReady to turn false, bumping phase when it does. On the
            // following update, phase 1 unloads the track data and calls restorePendingState.
            // While the pending state is 50, Track2.drawMenu(true) runs on every update of the
            // wait.
            case 13: {
                if(GameCanvas.pendingState == 50) {
                    Track2.drawMenu(true);
                }
                if(GameCanvas.phase == 1) {
                    Track2.unloadTrackData();
                    GameCanvas.restorePendingState();
                } else if(!DataReader.storeReady()) {
                    ++GameCanvas.phase;
                }
                break;
            }
            // Two-row prompt whose rows sit 15 pixels apart: 80 + (i << 4) - i gives y 80 and y
            // 95. Confirming row 1 turns optionA on and row 0 turns it off. Either choice ticks
            // Sprite, starts the music, saves and opens the title screen 15.
            case 14: {
                if (GameCanvas.needRedraw) {
                    GameCanvas.selections[0] = 0;
                    GameCanvas.setCursorPos(24, 80 + (GameCanvas.selections[0] << 4) - GameCanvas.selections[0]);
                }
                // This screen repaints fully on every update, so needRedraw is used only to put
                // the selection back on row 0 when the screen is entered.
                GameCanvas.setClipRect(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                Painter.fillRect(0, 0, 128, 160);
                GameCanvas.sprites[0].palette = 0;
                GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(114), 0, 84), 0, 64, 50, 3);
                GameCanvas.drawCursor(GameCanvas.cursorX, GameCanvas.cursorY, true, 0);

                for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 2; ++GameCanvas.loopIndex) {
                    GameCanvas.tempY = 80 + (GameCanvas.loopIndex << 4) - GameCanvas.loopIndex;
                	GameCanvas.drawSprite(110 + GameCanvas.loopIndex, 0, 54, GameCanvas.tempY, 6);
                	
                    if (GameCanvas.loopIndex == GameCanvas.selections[0]) {
                        GameCanvas.setFocusIndex(54, GameCanvas.tempY);
                    }
                }
                
                GameCanvas.drawLabel(116, false);
                GameCanvas.needRedraw = false;
                GameCanvas.redrawFlags[0] = false;

                if (GameCanvas.handleMenuInput(0, 2, 1, 8, 2, 14, true)) {
                    GameCanvas.optionA = (GameCanvas.selections[0] == 1);
                    Sprite.tick();
                    DataReader.playMusic(true);
                    DataReader.saveData(0, 0);
                    GameCanvas.soundPending = true;
                    GameCanvas.setState(15);
                }
                break;
            }
            default: {
                GameCanvas.initialized = true;
                
                break;
            }
        }
    }

    /**
     * Handles the front-end menu states. It does nothing until updateIntro's default branch has
     * set initialized.
     */
    static void updateMenus() throws Exception {
        if (!GameCanvas.initialized) return;
        
        
        switch (GameCanvas.state) {
            // title screen
            case 15: {
                if(GameCanvas.needRedraw) {
                    GameCanvas.needRedraw = false;
                }
                // The title is drawn only in phase 0, and the prompt sprite blinks: (tickCounter &
                // 0x1ff) <= 255 holds for the first 256 ticks of every 512. A negative
                // keyHeldFrames entry for key 5, 11 or 18 opens the main menu with row 0 selected.
                if(GameCanvas.phase == 0) {
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.prepareMenu(true);
                    
                    // Anchor 33 is BOTTOM | HCENTER in MIDP Graphics, so the title image sits
                    // bottom-centered on the point (64, 160).
                    GameCanvas.graphics.drawImage(GameCanvas.titleImage, 64, 160, 33);
                    
                    if((GameCanvas.tickCounter & 0x1ffL) <= 255L) GameCanvas.drawSprite(0, 0, 64, 145, 33);
                               
                    if(GameCanvas.keyHeldFrames[5] >= 0 && GameCanvas.keyHeldFrames[11] >= 0 && GameCanvas.keyHeldFrames[18] >= 0) {
                    } else {
                        GameCanvas.selections[0] = 0;
                        GameCanvas.setState(16);
                    }
                }
                break;
            }
            
            // main menu
            case 16: {
                // blinkIndices holds a key sequence, and blinkPos is the position reached in it.
                // An update in which the next expected key is pressed moves blinkPos on. Any other
                // held key, as reported by hasKeyHeld, sends it back to 0.
                if(GameCanvas.keyHeldFrames[GameCanvas.blinkIndices[GameCanvas.blinkPos]] < 0) {
                    ++GameCanvas.blinkPos;
                } else if(GameCanvas.hasKeyHeld()) {
                    GameCanvas.blinkPos = 0;
                }
                
                // Completing the sequence flips blinkOn, forces a full repaint, reinitializes the
                // stats and sets percent to 100. Percent 100 makes state 20 show list D, and
                // together with blinkOn being off it makes state 65 skip every event.
                if(GameCanvas.blinkPos == GameCanvas.blinkIndices.length) {
                    GameCanvas.blinkPos = 0;
                    GameCanvas.blinkOn = !GameCanvas.blinkOn;
                    GameCanvas.needRedraw = true;
                    GameCanvas.redrawFlags[0] = true;
                    Sprite.initStats();
                    GameCanvas.percent = 100;
                }
                                    
                // While blinkOn is set, key 16 writes masks that cover every bit the other screens
                // test. maskB 7 covers bits 0–2, which state 47 reads. maskA 31 covers bits 0–4,
                // which includes colour bits 0 and 2 of state 36. maskC and maskD 15 cover bits
                // 0–3, which include model bits 0–3 and class bits 0–2.
                if(GameCanvas.blinkOn && GameCanvas.keyHeldFrames[16] < 0) {
                    // entered key sequence sets all unlock masks
                    GameCanvas.maskB = 7;
                    GameCanvas.maskA = 31;
                    GameCanvas.maskD = 15;
                    GameCanvas.maskC = 15;
                    GameCanvas.clearKeyStates();
                } else {
                    int[] menuItems;
                    menuItems = GameCanvas.menuIds;
                    
                    // A redraw request drops the menu back to phase 0, which repaints every row,
                    // and may reset the menu mode for a new game.
                    if(GameCanvas.needRedraw) {
                        if(GameCanvas.newGame) {
                            GameCanvas.setMenuMode(0);
                        }
                        GameCanvas.setCursorPos(GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.selections[0] * 11));
                        GameCanvas.needRedraw = false;
                        GameCanvas.phase = 0;
                        GameCanvas.setClipRect(0, 0, 128, 160);
                        GameCanvas.prepareMenu(false);
                    }
                    GameCanvas.tempX = 12;
                    GameCanvas.tempY = 69;
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    // Phase 0 paints every row 11 pixels apart from y 69, and the row for item id
                    // 2 also gets the percent value at x 124. It moves to phase 1 only while
                    // frameStep is below 4096, which by the formula in updateIntro means fps below
                    // 1000.
                    if(GameCanvas.phase == 0) {
                        if(GameCanvas.frameStep < 4096) {
                            GameCanvas.setClipRect(0, 0, 128, 160);
                            GameCanvas.flushClip(true, true);
                            GameCanvas.phase++;
                        }
                        GameCanvas.sprites[0].palette = 0;
                        for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < menuItems.length; ++GameCanvas.loopIndex) {
                            GameCanvas.sprites[0].palette = 0;
                            GameCanvas.drawSprite(menuItems[GameCanvas.loopIndex], 0, GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.loopIndex * 11), 6);
                            if(menuItems[GameCanvas.loopIndex] == 2 && GameCanvas.percent != 0) {
                                String percentStr = "";
                                try {
                                    percentStr = DataReader.readString(2);
                                } catch (Exception e) {
                                    
                                }
                                percentStr.length();
                                try {
                                    GameCanvas.drawString(new StringBuffer().append(GameCanvas.percent).append("% ").toString(), 0, 124, GameCanvas.tempY + (GameCanvas.loopIndex * 11), 10);
                                } catch (Exception e) {
                                    
                                }
                                GameCanvas.sprites[0].palette = 0;
                            }
                            
                        }
                        GameCanvas.redrawFlags[0] = true;
                    }
                    // Phase 1 repaints only the selected row and its cursor on each update. The
                    // cursor is hidden while flashTimer runs.
                    if(GameCanvas.phase == 1) {
                        GameCanvas.setFocusIndex(GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.selections[0] * 11));
                        if(GameCanvas.flashTimer == 0) {
                            GameCanvas.drawCursor(GameCanvas.cursorX, GameCanvas.cursorY, true, 0);
                        }
                        int row = GameCanvas.selections[0];
                        GameCanvas.drawSprite(menuItems[row], 0, GameCanvas.tempX, GameCanvas.tempY + (row * 11), 6);
                        GameCanvas.sprites[0].palette = 0;
                        
                        if(menuItems[row] == 2 && GameCanvas.percent != 0) {
                            int textLen = 0;
                            GameCanvas.sprites[0].palette = 0;
                            try {
                                GameCanvas.drawString(new StringBuffer().append(GameCanvas.percent).append("% ").toString(), 0, 124, GameCanvas.tempY + (row * 11), 10);
                            } catch (Exception e) {
                                
                            }
                            GameCanvas.sprites[0].palette = 0;
                        }
                        // After a confirm, flashTimer counts from 2 to 6 and uses palette 1 on the
                        // even counts 2, 4 and 6. When it passes 5, the selected row index goes to
                        // setMenuIndex, so the chosen screen opens five updates after the key
                        // press.
                        if(GameCanvas.flashTimer > 0) {
                            // blink the chosen item for a few frames before opening it
                            GameCanvas.flashTimer++;
                            if(GameCanvas.flashTimer % 2 == 0) {
                                GameCanvas.sprites[0].palette = 1;
                            }
                            GameCanvas.drawSprite(menuItems[row], 0, GameCanvas.tempX, GameCanvas.tempY + (row * 11), 6);
                            GameCanvas.sprites[0].palette = 0;
                            if(GameCanvas.flashTimer > 5) {
                                GameCanvas.flashTimer = 0;
                                GameCanvas.setMenuIndex(GameCanvas.selections[0]);
                            }
                        } else if(GameCanvas.handleMenuInput(0, menuItems.length, 1, 8, 2, 14, true)) {
                            GameCanvas.flashTimer = 1;
                            GameCanvas.redrawFlags[0] = true;
                        }
                    }
                    // When redrawFlags[0] is set, drawCursorRow runs for the cursor's y and the
                    // row at groupIndex is drawn again, with its percent text if it is item 2. The
                    // flag is cleared after every pass, whether or not it was set.
                    if(GameCanvas.redrawFlags[0]) {
                        GameCanvas.drawCursorRow(GameCanvas.cursorY);
                        GameCanvas.sprites[0].palette = 0;
                        GameCanvas.drawSprite(menuItems[GameCanvas.groupIndex], 0, GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.groupIndex * 11), 6);
                        GameCanvas.sprites[0].palette = 0;
                        if(menuItems[GameCanvas.groupIndex] == 2 && GameCanvas.percent != 0) {
                            int textLen = 0;
                            try {
                                GameCanvas.drawString(new StringBuffer().append(GameCanvas.percent).append("% ").toString(), 0, 124, GameCanvas.tempY + (GameCanvas.groupIndex * 11), 10);
                            } catch (Exception e) {
                            }
                            GameCanvas.sprites[0].palette = 0;
                        }
                    }
                    GameCanvas.redrawFlags[0] = false;
                }
                break;
            }
            
            // Two-choice prompt using text 113 at selection level 1. Choice 1 goes on through
            // setMenuIndex, and choice 0 returns through resetMenu and saves.
            case 17: {
                if (GameCanvas.checkMenuKey(1, 113)) {
                    if(GameCanvas.selections[1] == 1) {
                        GameCanvas.setMenuIndex(GameCanvas.selections[1]);
                    } else if (GameCanvas.selections[1] == 0) {
                        GameCanvas.resetMenu();
                        DataReader.saveData(0, 0);
                    }
                }
                break;
            }
            
            // With menuCounts[1] at 0, the prompt is skipped and both saved indices are zeroed
            // before state 46. Otherwise prompt 112 decides: choice 1 zeroes the indices and goes
            // on with setMenuIndex, and choice 0 returns.
            case 18: {
                if (GameCanvas.menuCounts[1] == 0) {
                    GameCanvas.savedIndexB = 0;
                    GameCanvas.savedIndexA = 0;
                    GameCanvas.setState(46);
                } else if (GameCanvas.checkMenuKey(2, 112)) {
                    if (GameCanvas.selections[2] == 1) {
                        GameCanvas.savedIndexB = 0;
                        GameCanvas.savedIndexA = 0;
                        GameCanvas.setMenuIndex(GameCanvas.selections[2]);
                    } else if (GameCanvas.selections[2] == 0) {
                        GameCanvas.resetMenu();
                    }
                }
                break;
            }
            
            // options menu
            case 19: {
                GameCanvas.tempX = 12;
                GameCanvas.tempY = 80;

                // The static part, header sprite 7 and the labels 14 pixels apart from y 80, is
                // painted only when needRedraw comes with newGame or quickMode. itemCount is set
                // there too. itemOffsets stores each label's width from Sprite.lastTextWidth, so
                // the value text below starts right after its label.
                if(GameCanvas.needRedraw) {
                	if(GameCanvas.newGame || GameCanvas.quickMode) {
                		GameCanvas.setCursorPos(GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.selections[1] * 14));
                		if(DataReader.slot == 0) {
                			DataReader.openStore();
                		}
                		GameCanvas.itemCount = (byte) GameCanvas.labelIds.length;
                		GameCanvas.setClipRect(0, 0, 128, 160);
                		GameCanvas.prepareMenu(false);
                		GameCanvas.sprites[0].palette = 1;
                        GameCanvas.drawSprite(7, 0, 2, 53, 20);
                        GameCanvas.sprites[0].palette = 0;
                		for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.itemCount; ++GameCanvas.loopIndex) {
                			GameCanvas.drawSprite(GameCanvas.labelIds[GameCanvas.loopIndex], 0, GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.loopIndex * 14), 6);
                			GameCanvas.itemOffsets[GameCanvas.loopIndex] = Sprite.lastTextWidth;
                		}
                		GameCanvas.flushClip(true, true);
                	}
                	GameCanvas.needRedraw = false;
                	GameCanvas.redrawFlags[1] = true;
                }
                if(GameCanvas.redrawFlags[1]) {
                    GameCanvas.drawCursorRow(GameCanvas.cursorY);
                    GameCanvas.drawSprite(GameCanvas.labelIds[GameCanvas.groupIndex], 0, GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.groupIndex * 14), 6);
                } 
                GameCanvas.setFocusIndex(12, 80 + (GameCanvas.selections[1] * 14));
                GameCanvas.drawCursor(GameCanvas.cursorX, GameCanvas.cursorY, true, 0);
                GameCanvas.drawSprite(GameCanvas.labelIds[GameCanvas.selections[1]], 0, GameCanvas.tempX, GameCanvas.tempY + (GameCanvas.selections[1] * 14), 6);
                // on/off value next to each option
                for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.itemCount; ++GameCanvas.loopIndex) {
                    // Rows 0 and 1 show text 46 or 47 depending on optionA and optionB, and row 2
                    // shows text 61 or 62 depending on optionC. Any further row gets no value
                    // because iconId stays -1.
                    GameCanvas.iconId = -1;
                    if(GameCanvas.loopIndex == 0) {
                        GameCanvas.iconId = (GameCanvas.optionA ? 46 : 47);
                    } else if (GameCanvas.loopIndex == 1) {
                        GameCanvas.iconId = (GameCanvas.optionB ? 46 : 47);
                    } else if (GameCanvas.loopIndex == 2) {
                        GameCanvas.iconId = (GameCanvas.optionC ? 61 : 62);
                    }
                    if(GameCanvas.iconId != -1) {
                        GameCanvas.drawWrapped(DataReader.readBytes(GameCanvas.iconId), 0, GameCanvas.tempX + GameCanvas.itemOffsets[GameCanvas.loopIndex], GameCanvas.tempY + (GameCanvas.loopIndex * 14), 6);
                    }
                }
                // toggleOption reports whether the selected row's value changed. The result stays
                // in redrawFlags[1], so the next update repaints that row, and a change also plays
                // the music cue.
                GameCanvas.redrawFlags[1] = GameCanvas.toggleOption(GameCanvas.selections[1]);
                if(GameCanvas.redrawFlags[1])  {
                    DataReader.playMusic(true);
                }
                // Confirming row 3 opens the reset confirmation 38, and the other rows only play
                // the cue. Key 19 saves and leaves the menu.
                if(GameCanvas.handleMenuInput(1, GameCanvas.itemCount, 1, 8, 2, 14, true)) 
                {
                    if(GameCanvas.selections[1] == 3) {
                        GameCanvas.setState(38);
                    } else {
                        DataReader.playMusic(true);
                    }
                }
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    DataReader.saveData(0, 0);
                    GameCanvas.resetMenu();
                }
                break;   
            }
            
            // Three list variants are chosen by percent, and the row index is remapped before
            // setMenuIndex. In list B (percent below 4), rows above 0 shift by 2, so row 1 becomes
            // 3. In list D (percent exactly 100), rows pass through unchanged. In list C (any
            // other value), rows above 1 shift by 1, so row 2 becomes 3.
            case 20: {
        		int menuPos;
                if(GameCanvas.percent < 4) {
                	Track2.drawTextList(GameCanvas.menuItemsB);
                	if(GameCanvas.handleMenuInput(GameCanvas.menuLevel, GameCanvas.menuItemsB.length, 1, 8, 2, 14, true)) {
                		if((menuPos = GameCanvas.selections[GameCanvas.menuLevel]) > 0) menuPos += 2;
                		GameCanvas.setMenuIndex(menuPos);
                	}
                } else if(GameCanvas.percent == 100) {
                	Track2.drawTextList(GameCanvas.menuItemsD);
                	if(GameCanvas.handleMenuInput(GameCanvas.menuLevel, GameCanvas.menuItemsD.length, 1, 8, 2, 14, true)) {
                		menuPos = GameCanvas.selections[GameCanvas.menuLevel];
                		GameCanvas.setMenuIndex(menuPos);
                	}
                } else {
                	Track2.drawTextList(GameCanvas.menuItemsC);
                	if(GameCanvas.handleMenuInput(GameCanvas.menuLevel, GameCanvas.menuItemsC.length, 1, 8, 2, 14, true)) {
                		if((menuPos = GameCanvas.selections[GameCanvas.menuLevel]) > 1) menuPos += 1;
                		GameCanvas.setMenuIndex(menuPos);
                	}
                }
                if(GameCanvas.keyHeldFrames[19] < 0) {
                	DataReader.saveData(0, 0);
					GameCanvas.resetMenu();
                }
                break;
            }
            
            // help pages
            case 21: {
                // On entry for a new game the store is opened if no slot is set. inputEnabled is
                // switched off until the pages are left with key 19, and the page body is
                // repainted whenever redrawFlags[1] is set.
                if(GameCanvas.needRedraw) {
                	if(GameCanvas.newGame && DataReader.slot == 0) {
                		DataReader.openStore();
                	}
                    GameCanvas.redrawFlags[1] = true;
                    GameCanvas.needRedraw = false;
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.inputEnabled = false;
                }
                if(GameCanvas.redrawFlags[1]) {
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.prepareMenu(false);
                    GameCanvas.sprites[0].palette = 1;
                    GameCanvas.drawSprite(8, 0, 2, 53, 20);
                    GameCanvas.sprites[0].palette = 0;
                    GameCanvas.flushClip(true, true);
                    // The page text is stageItems[selections[1]], wrapped to 98 pixels and drawn
                    // around y 97.
                    GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(GameCanvas.stageItems[GameCanvas.selections[1]]), 1, 98), 1, 64, 97, 3);
                    
                    GameCanvas.redrawFlags[1] = false;
                    
                }
                
                // Each arrow is drawn inside its own small clip at the screen edge. The left arrow
                // is skipped on the first page and the right arrow on the last page of stageItems.
                if(GameCanvas.selections[1] != 0) {
                    GameCanvas.setClipRect(-7, 87, 20, 20);
                    GameCanvas.prepareMenu(false);
                    GameCanvas.drawArrow(3, 92, true, 1);
                }
                if(GameCanvas.selections[1] != GameCanvas.stageItems.length - 1) {
                    GameCanvas.setClipRect(114, 87, 20, 20);
                    GameCanvas.prepareMenu(false);
                    GameCanvas.drawArrow(124, 92, true, 0);
                }
                // Pages turn with key bits 3/10 and 4/12 rather than the 1/8 and 2/14 that the
                // list menus pass. The method's boolean result is not used here.
                GameCanvas.handleMenuInput(1, GameCanvas.stageItems.length, 3, 10, 4, 12, false);
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    GameCanvas.inputEnabled = true;
                    GameCanvas.resetMenu();
                    DataReader.saveData(0, 0);
                }
                break;
            }
            
            // credits
            case 22: {
            	
            	// A redraw request repaints the header sprite. Only for a new game is the scroll
            	// reset to y 159, the store opened if needed and the MIDlet-Version application
            	// property read, with "0.0.0" used when it is missing or empty.
            	if(GameCanvas.needRedraw) {
            		GameCanvas.setClipRect(0, 0, 128, 160);
            		GameCanvas.graphics.setColor(0);
            		Painter.fillRect(0, 0, 128, 160);
            		GameCanvas.sprites[0].palette = 1;
            		GameCanvas.drawSprite(9, 0, 64, 2, 17);
            		GameCanvas.sprites[0].palette = 0;
            		GameCanvas.needRedraw = false;
            		if (GameCanvas.newGame)
            		{
            			GameCanvas.setClipRect(0, 0, 128, 160);
                		GameCanvas.graphics.setColor(0);
                		Painter.fillRect(0, 0, 128, 160);
                		GameCanvas.sprites[0].palette = 1;
                		GameCanvas.drawSprite(9, 0, 64, 2, 17);
                		GameCanvas.sprites[0].palette = 0;
            			
            			GameCanvas.scrollY = 159;
            			if(DataReader.slot == 0) {
            				DataReader.openStore();
            			}
            			String sAppVer = ((MIDlet)GloftDRVR.instance).getAppProperty("MIDlet-Version");
            			if (sAppVer == null || sAppVer.length() == 0)
            			{
            				sAppVer = "0.0.0";
            			}
            			GameCanvas.versionBytes = sAppVer.getBytes();
            		}
            	} 
            	
            	// Every update clears the band below y 10 and redraws each credit entry that
            	// overlaps it.
            	GameCanvas.graphics.setColor(0);
            	GameCanvas.setClipRect(0, 10, 128, 160);
            	Painter.fillRect(0, 10, 128, 145);
            	int tempBottom, tempLineCnt;
            	tempBottom = GameCanvas.scrollY;
            	byte[] wrappedtxt;
            	
            	// stays true once every line has scrolled off the top
            	boolean isEnd = true;
            	
            	// Entries are texts 125 to 213, stacked downward from scrollY. Each entry is
            	// (textMetrics[1] + textMetrics[2]) × its line count tall, so with a sum of 11 a
            	// two-line entry takes 22 pixels. Only entries overlapping y 10 to 160 are drawn,
            	// entry 126 gets the version bytes appended, and the loop stops at the first entry
            	// that would start at or below y 160.
            	for (GameCanvas.loopIndex = 125; GameCanvas.loopIndex < 214; GameCanvas.loopIndex++)
            	{
            		wrappedtxt = GameCanvas.wrapText(DataReader.readBytes(GameCanvas.loopIndex), 1, 128);
            		tempLineCnt = GameCanvas.countLines(wrappedtxt);
            		if (tempBottom + (GameCanvas.sprites[1].textMetrics[1] + GameCanvas.sprites[1].textMetrics[2]) * tempLineCnt > 10 && tempBottom < 160)
            		{
            			isEnd = false;
            			if (GameCanvas.loopIndex == 126)
            			{
            				wrappedtxt = GameCanvas.joinBytes(wrappedtxt, GameCanvas.versionBytes);
            			}
            			GameCanvas.drawBytes(GameCanvas.wrapText(wrappedtxt, 1, 128), 1, 64, tempBottom, 17);
            		}
            		
            		tempBottom += (GameCanvas.sprites[1].textMetrics[1] + GameCanvas.sprites[1].textMetrics[2]) * tempLineCnt;
            		
            		if (tempBottom >= 160)
            		{
            			break;
            		}
            	}
            	// scrollY rises 3 pixels per update. The bottom band is cleared again afterwards,
            	// so scrolling text never covers the label drawn there.
            	GameCanvas.scrollY -= 3;
            	Painter.fillRect(0, 145, 128, 160);
            	// hasSave marks credits reached from state 23. In that case the credits end on the
            	// last line or on key 5, 11 or 18, caches 2 to 6 and all resources are freed, and
            	// the loading screen leads back to state 16. Otherwise the end or key 19 frees the
            	// same caches, drops the version bytes, returns to the menu and saves.
            	if(GameCanvas.hasSave) {
            		GameCanvas.drawSprite(121, 1, 1, 160, 36);
            	} else {
            		GameCanvas.drawSprite(118, 1, 126, 160, 40);
            	}
            	if(GameCanvas.hasSave && (isEnd || GameCanvas.keyHeldFrames[5] < 0 ||  GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0)) 
            	{
            		GameCanvas.hasSave = false;
            		Track2.clearCache(2);
            		Track2.clearCache(3);
            		Track2.clearCache(4);
            		Track2.clearCache(5);
            		Track2.clearCache(6);
            		Track2.releaseAllResources();
            		GameCanvas.setStateWith(12, 16);
            		GameCanvas.repaintNeeded = true;
            	}
                else if (!GameCanvas.hasSave) {
                	
                	if (isEnd || (GameCanvas.keyHeldFrames[19] < 0))
                	{
                		Track2.clearCache(2);
                		Track2.clearCache(3);
                		Track2.clearCache(4);
                		Track2.clearCache(5);
                		Track2.clearCache(6);
                		GameCanvas.versionBytes = null;
                		GameCanvas.resetMenu();
                		DataReader.saveData(0, 0);
                	}
                }
                break;
            }
            
            // Shows text 276. A confirm key bumps phase, and the next update sets hasSave and
            // opens the credits, so the switch happens one update after the press.
            case 23: {
                if(GameCanvas.needRedraw) {
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.graphics.setColor(0);
                    Painter.fillRect(0, 0, 128, 160);
                    GameCanvas.needRedraw = false;
                }
                GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(276), 1, 128), 1, 64, 60, 17);
                GameCanvas.drawLabel(117, false);
                if(GameCanvas.phase == 1) {
                    GameCanvas.hasSave = true;
                    GameCanvas.setState(22);
                }
                if(GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0) {
                    GameCanvas.phase++;
                }
                break;
            }
            
            // List G sets the class: carClass becomes the selection plus 1, and the raw selection
            // is also stored in chosenOption[0]. Input is read only in phase 1, and key 19 backs
            // out.
            case 32: {
                Track2.drawTextList(GameCanvas.menuItemsG);
                if(GameCanvas.phase == 1) {
                    if(GameCanvas.handleMenuInput(GameCanvas.menuLevel, GameCanvas.menuItemsG.length, 1, 8, 2, 14, true)) {
                        GameCanvas.chosenOption[0] = (byte) GameCanvas.selections[GameCanvas.menuLevel];
                        GameCanvas.carClass = GameCanvas.selections[GameCanvas.menuLevel] + 1;
                        GameCanvas.setMenuIndex(GameCanvas.selections[GameCanvas.menuLevel]);
                    } else if(GameCanvas.keyHeldFrames[19] < 0) {
                        GameCanvas.resetMenu();
                    }
                }
                break;
            }
            
            // List H swaps selections 0 and 1 before storing them as colorIndex, so row 0 gives 1
            // and row 1 gives 0. Higher rows pass through unchanged.
            case 33: {
                Track2.drawTextList(GameCanvas.menuItemsH);
                if(GameCanvas.phase == 1) {
                    if(GameCanvas.handleMenuInput(GameCanvas.menuLevel, GameCanvas.menuItemsH.length, 1, 8, 2, 14, true)) {
                        GameCanvas.chosenOption[0] = (byte) GameCanvas.selections[GameCanvas.menuLevel];
                        byte color = (byte) GameCanvas.selections[GameCanvas.menuLevel];
                        switch(color) {
                            case 0: {
                                color = 1;
                                break;
                            }
                            case 1: {
                                color = 0;
                                break;
                            }
                        }
                        GameCanvas.colorIndex = color;
                        GameCanvas.carChosen = true;
                        GameCanvas.setMenuIndex(GameCanvas.selections[GameCanvas.menuLevel]);
                    } else if(GameCanvas.keyHeldFrames[19] < 0) {
                        GameCanvas.resetMenu();
                    }
                }
                break;
            }
            
            // Opens the store if no slot is set or the store is not ready. It then sets up
            // purchase mode, with isPurchase true and hasUpgrades false, and goes to wait state 13
            // with 50 as the follow-up, so state 50 takes its purchase branch when reached.
            case 34: {
                if(DataReader.slot == 0 || !DataReader.storeReady()) {
                    DataReader.openStore();
                }
                Track2.drawMenu(true);
                GameCanvas.subCount = 0;
                GameCanvas.isPurchase = true;
                GameCanvas.hasUpgrades = false;
                GameCanvas.setStateWith(13, 50);
                break;
            }
            
            case 35: {
                // started is true when any of carClass, raceIndexB or attemptIndexB is non-zero,
                // and it picks list E over list F. Rows of list F are shifted by one before
                // setMenuIndex, so its row 0 opens index 1.
                boolean started = (GameCanvas.carClass | GameCanvas.raceIndexB | GameCanvas.attemptIndexB) != 0;
                Track2.drawTextList(started ? GameCanvas.menuItemsE : GameCanvas.menuItemsF);
                if(GameCanvas.phase == 1) {
                    if(GameCanvas.handleMenuInput(GameCanvas.menuLevel, (started ? GameCanvas.menuItemsE : GameCanvas.menuItemsF).length, 1, 8, 2, 14, true)) {
                        GameCanvas.isPurchase = false;
                        GameCanvas.pendingSave = true;
                        if(started) {
                            GameCanvas.setMenuIndex(GameCanvas.selections[GameCanvas.menuLevel]);
                        } else {
                            GameCanvas.setMenuIndex(GameCanvas.selections[GameCanvas.menuLevel] + 1);
                        }
                    } else if(GameCanvas.keyHeldFrames[19] < 0) {
                        GameCanvas.resetMenu();
                    }
                }
                break;
            }
            
            // car selection
            case 36: {
                // Phase 9 is the exit path that key 19 sets at the end of this case. sprites[0] is
                // rebuilt from bank /6 with modules 0 and 1 only, leaving out module 2, which
                // phase 1 adds for this screen. The music is then switched off and the menu
                // resets.
                if(GameCanvas.phase == 9) {
                    DataReader.loadBank("/6");
                    GameCanvas.formatNumber(1, 0);
                    GameCanvas.sprites[0].loadModules(0, 0, -1, -1);
                    GameCanvas.sprites[0].loadModules(1, 0, -1, -1);
                    GameCanvas.sprites[0].buildCache();
                    DataReader.releaseBank();
                    System.gc();
                    DataReader.playMusic(false);
                    GameCanvas.resetMenu();
                    break;
                }
                // With no maskC bit set no model can be chosen, so text 248 is shown instead and
                // key 19 leaves.
                if(GameCanvas.maskC == 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 128, 160);
                    GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(248), 0, 108), 0, 64, 80, 3);
                    GameCanvas.drawLabel(118, true);
                    if(GameCanvas.keyHeldFrames[19] < 0) {
                        DataReader.playMusic(false);
                        GameCanvas.resetMenu();
                    }
                    break;
                }
                // Setup is spread over three updates. Phase 0 clears the screen. Phase 1 drops
                // sprites[0] and rebuilds it from bank /6 with modules 0–2. Phase 2 loads resource
                // 28 and starts at model 0, colour choice 1 and class 0.
                if(GameCanvas.phase == 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 128, 160);
                    GameCanvas.phase++;
                } else if(GameCanvas.phase == 1) {
                    Track2.drawProgressTrack(64, 140, 1, 2);
                    DataReader.loadBank("/6");
                    GameCanvas.sprites[0] = null;
                    System.gc();
                    GameCanvas.formatNumber(1, 0);
                    GameCanvas.sprites[0].loadModules(0, 0, -1, -1);
                    GameCanvas.sprites[0].loadModules(1, 0, -1, -1);
                    GameCanvas.sprites[0].loadModules(2, 0, -1, -1);
                    GameCanvas.sprites[0].buildCache();
                    GameCanvas.phase++;
                } else if(GameCanvas.phase == 2) {
                    Track2.drawProgressTrack(64, 140, 2, 2);
                    GameCanvas.loadResource(28, false);
                    DataReader.releaseBank();
                    GameCanvas.carModel = 0;
                    GameCanvas.colorChoice = 1;
                    GameCanvas.carClass = 0;
                    GameCanvas.needRedraw = true;
                    GameCanvas.phase++;
                } else {
                    // colorChoice 1 and 2 map to colorIndex 0 and 2, the maskA bits tested next.
                    // Each row's lock state is the bit at its index in maskC, maskA or maskD, and
                    // the redraw passes all three lock states to drawCarSelect.
                    switch(GameCanvas.colorChoice) {
                        case 1: {
                            GameCanvas.colorIndex = 0;
                            break;
                        }
                        case 2: {
                            GameCanvas.colorIndex = 2;
                            break;
                        }
                    }
                    boolean modelUnlocked = (GameCanvas.maskC & 1 << GameCanvas.carModel) != 0;
                    boolean colorUnlocked = (GameCanvas.maskA & 1 << GameCanvas.colorIndex) != 0;
                    boolean classUnlocked = (GameCanvas.maskD & 1 << GameCanvas.carClass) != 0;
                    if(GameCanvas.needRedraw) {
                        GameCanvas.needRedraw = false;
                        GameCanvas.drawCarSelect(30 + GameCanvas.carModel, modelUnlocked, 22 + GameCanvas.colorChoice, colorUnlocked, 19 + GameCanvas.carClass, classUnlocked);
                    }
                    // Key bits 2/14 and 1/8 move between rows 0 to 3 without wrapping. Key bits
                    // 3/10 and 4/12 cycle the value on the current row: model 0–3, colour choice
                    // 1–2, class 0–2. Row 3 holds no value. Each change clears inputHold and
                    // requests a redraw.
                    if(GameCanvas.isKeyBitSet(2) || GameCanvas.isKeyBitSet(14)) {
                        if(GameCanvas.selections[GameCanvas.menuLevel] < 3) {
                            GameCanvas.selections[GameCanvas.menuLevel]++;
                        }
                        GameCanvas.inputHold = 0;
                        GameCanvas.needRedraw = true;
                    } else if(GameCanvas.isKeyBitSet(1) || GameCanvas.isKeyBitSet(8)) {
                        if(GameCanvas.selections[GameCanvas.menuLevel] > 0) {
                            GameCanvas.selections[GameCanvas.menuLevel]--;
                        }
                        GameCanvas.inputHold = 0;
                        GameCanvas.needRedraw = true;
                    } else if(GameCanvas.isKeyBitSet(3) || GameCanvas.isKeyBitSet(10)) {
                        if(GameCanvas.selections[GameCanvas.menuLevel] == 0) {
                            GameCanvas.carModel--;
                            if(GameCanvas.carModel < 0) {
                                GameCanvas.carModel = 3;
                            }
                        } else if(GameCanvas.selections[GameCanvas.menuLevel] == 1) {
                            GameCanvas.colorChoice--;
                            if(GameCanvas.colorChoice < 1) {
                                GameCanvas.colorChoice = 2;
                            }
                        } else if(GameCanvas.selections[GameCanvas.menuLevel] == 2) {
                            GameCanvas.carClass--;
                            if(GameCanvas.carClass < 0) {
                                GameCanvas.carClass = 2;
                            }
                        }
                        GameCanvas.inputHold = 0;
                        GameCanvas.needRedraw = true;
                    } else if(GameCanvas.isKeyBitSet(4) || GameCanvas.isKeyBitSet(12)) {
                        if(GameCanvas.selections[GameCanvas.menuLevel] == 0) {
                            GameCanvas.carModel = (GameCanvas.carModel + 1) % 4;
                        } else if(GameCanvas.selections[GameCanvas.menuLevel] == 1) {
                            // (colorChoice + 1) % 3 gives 2 from 1 and 0 from 2, and 0 is then
                            // moved to 1, so the choice alternates between 1 and 2.
                            GameCanvas.colorChoice = (GameCanvas.colorChoice + 1) % 3;
                            if(GameCanvas.colorChoice == 0) {
                                GameCanvas.colorChoice = 1;
                            }
                        } else if(GameCanvas.selections[GameCanvas.menuLevel] == 2) {
                            GameCanvas.carClass++;
                            if(GameCanvas.carClass > 2) {
                                GameCanvas.carClass = 0;
                            }
                        }
                        GameCanvas.inputHold = 0;
                        GameCanvas.needRedraw = true;
                    } else if(GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0) {
                        GameCanvas.needRedraw = true;
                        if(GameCanvas.selections[GameCanvas.menuLevel] < 3) {
                            GameCanvas.selections[GameCanvas.menuLevel]++;
                        } else if(modelUnlocked && colorUnlocked && classUnlocked) {
                            GameCanvas.carChosen = true;
                            switch(GameCanvas.carModel) {
                                case 0: {
                                    GameCanvas.carModel = 11;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.carModel = 2;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.carModel = 3;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.carModel = 5;
                                    break;
                                }
                            }
                            DataReader.loadBank("/6");
                            GameCanvas.formatNumber(1, 0);
                            GameCanvas.sprites[0].loadModules(0, 0, -1, -1);
                            GameCanvas.sprites[0].loadModules(1, 0, -1, -1);
                            GameCanvas.sprites[0].buildCache();
                            DataReader.releaseBank();
                            Track2.clearCache(28);
                            System.gc();
                            GameCanvas.setState(34);
                        }
                    }
                }
                // Key 19 in any phase blanks the screen and sets phase 9, so the next update runs
                // the exit path at the top of this case.
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 128, 160);
                    GameCanvas.phase = 9;
                }
                break;
            }
            
            // confirm reset of the records
            case 38: {
                // Confirming 1 clears the records and every value the statistics page 48 shows:
                // money, distance, wins, lap count, duration and time. It then plays the cue.
                // Either answer returns to the options menu 19.
                if(GameCanvas.checkMenuKey(2, 113)) {
                    if(GameCanvas.selections[2] == 1) {
                        Sprite.resetRecords();
                        GameCanvas.money = 0;
                        GameCanvas.distance = 0;
                        GameCanvas.wins = 0;
                        GameCanvas.lapCount = 0;
                        GameCanvas.durationMs = 0L;
                        GameCanvas.timeLeft = 0;
                        DataReader.playMusic(true);
                        Sprite.tick();
                    }
                    GameCanvas.setState(19);
                }
                break;
            }
            
            // Marks a car as chosen and clears itemCount, then continues down the same loading
            // path as state 43.
            case 42: {
                GameCanvas.carChosen = true;
                GameCanvas.itemCount = 0;
                GameCanvas.setState(43);
                break;
            }
            
            // Opens the store if needed, calls drawMenu and hands off to wait state 13 with 50 as
            // the follow-up. The purchase flags are left as they are.
            case 43: {
                if(DataReader.slot == 0 || !DataReader.storeReady()) {
                    System.out.println("TEST STOP 2");
                    DataReader.openStore();
                }
                Track2.drawMenu(true);
                GameCanvas.subCount = 0;
                GameCanvas.setStateWith(13, 50);
                break;
            }
            
            // Like state 43, but in upgrade mode. hasUpgrades is later checked by state 70 before
            // it records a stat. pendingSave lets state 50 choose between the mission intro 66 and
            // race setup 61.
            case 44: {
                GameCanvas.hasUpgrades = true;
                if(DataReader.slot == 0 || !DataReader.storeReady()) {
                    DataReader.openStore();
                }
                Track2.drawMenu(true);
                GameCanvas.isPurchase = false;
                GameCanvas.pendingSave = true;
                GameCanvas.subCount = 0;
                GameCanvas.setStateWith(13, 50);
                break;
            }
            
            // Restores the class and race index chosen in state 49, or zeroed by state 18, and
            // starts at attempt 0. It then takes the same store wait into race loading.
            case 46: {
                GameCanvas.carClass = GameCanvas.savedIndexA;
                GameCanvas.raceIndexB = GameCanvas.savedIndexB;
                GameCanvas.attemptIndexB = 0;
                if(DataReader.slot == 0 || !DataReader.storeReady()) {
                    DataReader.openStore();
                }
                Track2.drawMenu(true);
                GameCanvas.subCount = 0;
                GameCanvas.setStateWith(13, 50);
                break;
            }
            
            // two-level pick: first the group, then the entry inside it
            case 49: {
                // phase is the level of the pick. Phase 0 lists three groups with labels 19 to 21.
                // Phase 1 lists the chosen group's entries with labels from 251 + group × 7 + 1,
                // so group 2 starts at label 266.
                if(GameCanvas.phase == 0) {
                    GameCanvas.returnIndex = 11;
                }
                int firstLabel = 0;
                if(GameCanvas.phase == 1) {
                    firstLabel = GameCanvas.selections[GameCanvas.menuLevel - 1] * 7 + 1;
                }
                GameCanvas.tempX = 12;
                GameCanvas.tempY = 55;
                GameCanvas.setCursorPos(GameCanvas.tempX, GameCanvas.tempY + GameCanvas.selections[GameCanvas.phase == 0 ? 2 : 3] * 14);
                if(DataReader.slot == 0) {
                    DataReader.openStore();
                }
                if(GameCanvas.phase == 0) {
                    GameCanvas.itemCount = 3;
                } else {
                    // Group 0 lists one entry fewer, and the picked index is raised by one. With
                    // menuCounts[0] = 5, rows 0–3 map to entries 1–4, so entry 0 of that group is
                    // not offered here.
                    GameCanvas.itemCount = GameCanvas.menuCounts[GameCanvas.savedIndexA];
                    if(GameCanvas.savedIndexA == 0) {
                        GameCanvas.itemCount = (byte) (GameCanvas.itemCount - 1);
                    }
                }
                // The whole list is repainted on the cached background every update. The cursor's
                // row comes from selections[2] in phase 0 and from selections[3] in phase 1.
                GameCanvas.setClipRect(0, 0, 128, 160);
                GameCanvas.drawBackground(GameCanvas.graphics, GameCanvas.backgroundImage, true);
                GameCanvas.sprites[0].palette = 0;
                GameCanvas.drawSprite(GameCanvas.phase == 0 ? 273 : 274, 0, 12, 41, 6);
                GameCanvas.sprites[0].palette = 0;
                for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.itemCount; ++GameCanvas.loopIndex) {
                    GameCanvas.drawSprite((GameCanvas.phase == 0 ? 19 : 251 + firstLabel) + GameCanvas.loopIndex, 0, GameCanvas.tempX, GameCanvas.tempY + GameCanvas.loopIndex * 14, 6);
                    GameCanvas.itemOffsets[GameCanvas.loopIndex] = Sprite.lastTextWidth;
                }
                GameCanvas.flushClip(true, true);
                GameCanvas.needRedraw = false;
                GameCanvas.redrawFlags[GameCanvas.menuLevel] = true;
                GameCanvas.drawCursor(GameCanvas.cursorX, GameCanvas.cursorY, true, 0);
                if(GameCanvas.phase == 0) {
                    GameCanvas.drawSprite(19 + GameCanvas.selections[GameCanvas.menuLevel], 0, GameCanvas.tempX, GameCanvas.tempY + GameCanvas.selections[GameCanvas.phase == 0 ? 2 : 3] * 14, 6);
                } else {
                    GameCanvas.drawSprite(251 + firstLabel + GameCanvas.selections[GameCanvas.menuLevel], 0, GameCanvas.tempX, GameCanvas.tempY + GameCanvas.selections[GameCanvas.phase == 0 ? 2 : 3] * 14, 6);
                }
                // A confirm in phase 0 stores the group in savedIndexA and descends one menuLevel.
                // In phase 1 it stores the entry in savedIndexB and starts the race through state
                // 46 with menu mode 8.
                if(GameCanvas.handleMenuInput(GameCanvas.menuLevel, GameCanvas.itemCount, 1, 8, 2, 14, true)) {
                    if(GameCanvas.phase == 0) {
                        GameCanvas.savedIndexA = GameCanvas.selections[GameCanvas.menuLevel];
                        GameCanvas.phase++;
                        GameCanvas.needRedraw = true;
                        GameCanvas.menuLevel++;
                    } else {
                        GameCanvas.savedIndexB = GameCanvas.selections[GameCanvas.menuLevel];
                        if(GameCanvas.savedIndexA == 0) {
                            GameCanvas.savedIndexB++;
                        }
                        GameCanvas.pendingSave = true;
                        GameCanvas.hasUpgrades = false;
                        GameCanvas.setState(46);
                        GameCanvas.setMenuMode(8);
                    }
                }
                // Key 19 in phase 1 returns to the group list, clearing the selection at this
                // level. In phase 0 it saves, leaves the menu and zeroes both saved indices.
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    if(GameCanvas.phase == 0) {
                        DataReader.saveData(0, 0);
                        GameCanvas.resetMenu();
                        GameCanvas.savedIndexA = 0;
                        GameCanvas.savedIndexB = 0;
                    } else {
                        GameCanvas.needRedraw = true;
                        GameCanvas.phase = 0;
                        GameCanvas.selections[GameCanvas.menuLevel] = 0;
                        GameCanvas.menuLevel--;
                    }
                }
                break;
            }
            default: {
                GameCanvas.initialized = true;
                break;
            }
        }
    }
    

    /**
     * Handles shop and race-setup states. It returns at once until initialized is set.
     */
    static void updateShop() throws Exception {
        if (!GameCanvas.initialized) return;
        
        switch (GameCanvas.state) {
            // Starts from the first class, race and attempt with autoMode on. autoMode blocks the
            // mission intro in states 50 and 65, and makes states 65 and 70 return to the menu
            // instead of advancing the campaign.
            case 45:
            	GameCanvas.carClass = 0;
            	GameCanvas.raceIndexB = 0;
            	GameCanvas.attemptIndexB = 0;
            	if(DataReader.slot == 0 || !DataReader.storeReady()) {
        			DataReader.openStore();
        		}
            	Track2.drawMenu(true);
                GameCanvas.autoMode = true;
                GameCanvas.isPurchase = false;
                GameCanvas.pendingSave = true;
                GameCanvas.subCount = 0;
                GameCanvas.setStateWith(13, 50);
                     
                break;
            // car info pages
            case 47: {
                // Phase 0 turns resources 2, 4 and 5 into pixel arrays pixelsA, pixelsB and
                // pixelsC, and frees each cache right after. Their sizes go in rows 0–2 of
                // imageDims. The alpha passed to extractPixels is 100 when the matching maskB bit
                // (2, 1 and 0 in that order) is set and 0 otherwise. An exception leaves the
                // remaining arrays unset, and the drawing below skips null arrays.
                if(GameCanvas.phase == 0) {
                    GameCanvas.imageDims = new int[3][2];
                    try {
                        DataReader.loadBank("/6");
                        GameCanvas.loadResource(2, false);
                        int alpha = (((GameCanvas.maskB >> 2) & 1) == 1 ? 100 : 0);
                        Image image = GameCanvas.loadImageAt(2, 0);
                        GameCanvas.imageDims[0][0] = image.getWidth();
                        GameCanvas.imageDims[0][1] = image.getHeight();
                        GameCanvas.pixelsA = GameCanvas.extractPixels(image, alpha, GameCanvas.imageDims[0][0], GameCanvas.imageDims[0][1]);
                        Track2.clearCache(2);
                        
                        GameCanvas.loadResource(4, false);
                        alpha = (((GameCanvas.maskB >> 1) & 1) == 1 ? 100 : 0);
                        image = GameCanvas.loadImageAt(4, 0);
                        GameCanvas.imageDims[1][0] = image.getWidth();
                        GameCanvas.imageDims[1][1] = image.getHeight();
                        GameCanvas.pixelsB = GameCanvas.extractPixels(image, alpha, GameCanvas.imageDims[1][0], GameCanvas.imageDims[1][1]);
                        Track2.clearCache(4);
                        
                        GameCanvas.loadResource(5, false);
                        alpha = ((GameCanvas.maskB & 1) == 1 ? 100 : 0);
                        image = GameCanvas.loadImageAt(5, 0);
                        GameCanvas.imageDims[2][0] = image.getWidth();
                        GameCanvas.imageDims[2][1] = image.getHeight();
                        GameCanvas.pixelsC = GameCanvas.extractPixels(image, alpha, GameCanvas.imageDims[2][0], GameCanvas.imageDims[2][1]);
                        Track2.clearCache(5);
                    } catch (Exception e) {
                        String ERR = "img:";
                        ERR += e.toString();
                    }
                    DataReader.releaseBank();
                    System.gc();
                    
                    
                    // From here on phase is the page number, 1 to 3. Phase 0 only means the images
                    // are not yet prepared.
                    GameCanvas.phase = 1;
                    GameCanvas.needRedraw = true;
                }
                
                if(GameCanvas.needRedraw) {
                    GameCanvas.needRedraw = false;
                    
                    int last_phase = GameCanvas.phase;
                    boolean is_available;
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.prepareMenu(true);
                    // The scratchRgb backdrop is drawn inside a clip from y 7 down to y 150, so
                    // the rows outside that band are not painted by it.
                    GameCanvas.graphics.setClip(0, 7, 128, 143);
                    GameCanvas.graphics.drawRGB(GameCanvas.scratchRgb, 0, 128, 0, 0, 128, 160, false);
                    
                    GameCanvas.drawOverlay(GameCanvas.graphics, false);
                    // Page p reads maskB bit p − 1, which matches the image it draws: page 1 shows
                    // pixelsC (bit 0), page 2 pixelsB (bit 1) and page 3 pixelsA (bit 2).
                    is_available = ((GameCanvas.maskB >> (last_phase - 1)) & 1) == 1;
                    
                    switch(last_phase) {
                        case 1: {
                            if(GameCanvas.pixelsC != null) {
                                GameCanvas.graphics.drawRGB(GameCanvas.pixelsC, 0, GameCanvas.imageDims[2][0], 84, 13, GameCanvas.imageDims[2][0], GameCanvas.imageDims[2][1], true);
                            }
                            break;
                        }
                        case 2: {
                            if(GameCanvas.pixelsB != null) {
                                GameCanvas.graphics.drawRGB(GameCanvas.pixelsB, 0, GameCanvas.imageDims[1][0], 84, 11, GameCanvas.imageDims[1][0], GameCanvas.imageDims[1][1], true);
                            }
                            break;
                        }
                        case 3: {
                            if(GameCanvas.pixelsA != null) {
                                GameCanvas.graphics.drawRGB(GameCanvas.pixelsA, 0, GameCanvas.imageDims[0][0], 84, 12, GameCanvas.imageDims[0][0], GameCanvas.imageDims[0][1], true);
                            }
                            break;
                        }
                    }
                    GameCanvas.drawSprite(3, 0, 0, 13, 20);
                    
                    // Three label and value pairs follow, 8 pixels apart. On a locked page, sprite
                    // 219 stands in for each value sprite 220, 223 or 226 plus p − 1.
                    GameCanvas.tempY = 13 + 9;
                    int carFavor = 0;
                    GameCanvas.drawSprite(215, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    
                    GameCanvas.drawSprite(is_available ? 220 + (last_phase - 1) : 219, 1, 6, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawSprite(216, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawSprite(is_available ? 223 + (last_phase - 1) : 219, 1, 6, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawSprite(217, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawSprite(is_available ? 226 + (last_phase - 1) : 219, 1, 6, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.graphics.setColor(-85727);
                    GameCanvas.graphics.drawLine(0, GameCanvas.tempY, 128, GameCanvas.tempY);
                    
                    GameCanvas.tempY += 4;
                    
                    
                    GameCanvas.drawSprite(218, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 11;
                    
                    // An unlocked page prints four texts, 229 to 232 offset by 4 × (p − 1), so
                    // page 2 uses texts 233 to 236. Each block moves tempY down by 11 per line
                    // minus 4.
                    if(is_available) {
                        int lineCount;
                        byte[] pText;
                        pText = GameCanvas.wrapText(DataReader.readBytes(229 + (4 * (last_phase - 1))), 1, 122);
                        lineCount = GameCanvas.countLines(pText);
                        GameCanvas.drawWrapped(pText, 1, 6, GameCanvas.tempY, 20);
                        
                        GameCanvas.tempY += (lineCount * 11) - 4;
                        
                        
                        pText = GameCanvas.wrapText(DataReader.readBytes(230 + (4 * (last_phase - 1))), 1, 122);
                        lineCount = GameCanvas.countLines(pText);
                        GameCanvas.drawWrapped(pText, 1, 6, GameCanvas.tempY, 20);
                        
                        GameCanvas.tempY += (lineCount * 11) - 4;
                        
                        
                        pText = GameCanvas.wrapText(DataReader.readBytes(231 + (4 * (last_phase - 1))), 1, 122);
                        lineCount = GameCanvas.countLines(pText);
                        GameCanvas.drawWrapped(pText, 1, 6, GameCanvas.tempY, 20);
                        GameCanvas.tempY += (lineCount * 11) - 4;
                        
                        pText = GameCanvas.wrapText(DataReader.readBytes(232 + (4 * (last_phase - 1))), 1, 122);
                        lineCount = GameCanvas.countLines(pText);
                        GameCanvas.drawWrapped(pText, 1, 6, GameCanvas.tempY, 20);
                        GameCanvas.tempY += (lineCount * 11) - 4;
                    } else {
                        GameCanvas.drawSprite(219, 1, 6, GameCanvas.tempY, 20);
                    } 
                    // The footer shows "p / 3" as bytes and animates two sequences of sprite bank
                    // 27.
                    GameCanvas.drawWrapped(new StringBuffer().append(last_phase).append(" / 3").toString().getBytes(), 0, 64, 150, 17);
				
                    // carFavor is the frame count of sequence 0 in bank 27. Sequences 0 and 3 are
                    // drawn at x 94 and x 34, with scrollTick taken modulo that count.
                    carFavor = (GameCanvas.spriteBank[27].getSeqLength(0));
                    GameCanvas.spriteBank[27].drawSeqFrame(GameCanvas.graphics, 0, (GameCanvas.scrollTick % carFavor), 94, 154, 0);
                    GameCanvas.spriteBank[27].drawSeqFrame(GameCanvas.graphics, 3, (GameCanvas.scrollTick % carFavor), 34, 154, 0);
                    GameCanvas.sprites[1].palette = 0;
                    GameCanvas.drawSprite(118, 1, 126, 160, 40);
                           
                }
                // Key 19 frees the three caches, steps back one menuLevel and returns to list 20
                // with returnIndex 18, dropping the pixel arrays as well.
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    Track2.clearCache(2);
                    Track2.clearCache(4);
                    Track2.clearCache(5);
                    --GameCanvas.menuLevel;
                    GameCanvas.returnIndex = 18;
                    GameCanvas.setState(20);
                    GameCanvas.pixelsA = null;
                    GameCanvas.pixelsB = null;
                    GameCanvas.pixelsC = null;
                    
                } else if(GameCanvas.isKeyBitSet(3) || GameCanvas.isKeyBitSet(10)) {
					// Left and right cycle through pages 1 to 3. Going left, (1 − 1) % 4 = 0 is
					// moved to 3. Going right, (3 + 1) % 4 = 0 is moved to 1.
					GameCanvas.phase = (GameCanvas.phase - 1) % 4;
					GameCanvas.inputHold = 0;
					if(GameCanvas.phase == 0) GameCanvas.phase = 3;
					GameCanvas.needRedraw = true;
                    
                } else if (GameCanvas.isKeyBitSet(4) || GameCanvas.isKeyBitSet(12)) {
					GameCanvas.phase = (GameCanvas.phase + 1) % 4;
					GameCanvas.inputHold = 0;
					if(GameCanvas.phase == 0) GameCanvas.phase = 1;
					GameCanvas.needRedraw = true;
                }
                break;
            }
            
            // statistics page
            case 48: {
                // Phase 0 loads resource 6 once. The page content does not depend on phase, so the
                // arrow keys below only force a repaint.
                if(GameCanvas.phase == 0) {
                    DataReader.loadBank("/6");
                    GameCanvas.loadResource(6, false);
                    DataReader.releaseBank();
                    System.gc();
                    GameCanvas.phase = 1;
                    GameCanvas.needRedraw = true;
                }
                
                if(GameCanvas.needRedraw) {
                    GameCanvas.needRedraw = false;
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.prepareMenu(true);
                    GameCanvas.graphics.setClip(0, 7, 128, 143);
                    GameCanvas.graphics.drawRGB(GameCanvas.scratchRgb, 0, 128, 0, 0, 128, 160, false);
                    GameCanvas.drawOverlay(GameCanvas.graphics, false);
                    GameCanvas.spriteBank[6].drawFrame(GameCanvas.graphics, 0, 84, 97, 0);
                    
                    GameCanvas.drawSprite(12, 0, 0, 13, 20);
                    GameCanvas.tempY = 13 + 23;
                    GameCanvas.drawSprite(241, 1, 2, GameCanvas.tempY, 20);
                    
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawString(new StringBuffer().append("$").append(GameCanvas.formatMoney(GameCanvas.money)).toString(), 1, 35, GameCanvas.tempY, 20);
                    
                    GameCanvas.tempY += 11;
                    
                    GameCanvas.drawSprite(242, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    byte[] pText = null;
                    // driven distance in km or miles
                    try {
                        // durationMs × 5 / 1024 gives the base value, which is printed with one
                        // decimal place. With optionC it is split by 1000 and shown with text 74,
                        // so 2345 prints "2.3". Otherwise it is split by 1600 with tenths of 160
                        // and shown with text 75, so 2345 prints "1.4".
                        int HIHI5 = (int) (GameCanvas.durationMs * 5L / 1024L);
                        if(GameCanvas.optionC) {
                            pText = GameCanvas.joinBytes(new StringBuffer().append(HIHI5 / 1000).append(".").append(HIHI5 % 1000 / 100).append(" ").toString().getBytes(), DataReader.readBytes(74));
                        } else {
                            pText = GameCanvas.joinBytes(new StringBuffer().append(HIHI5 / 1600).append(".").append(HIHI5 % 1600 / 160).append(" ").toString().getBytes(), DataReader.readBytes(75));
                        }
                    } catch (Exception e) {
                        
                    }
                    GameCanvas.drawWrapped(pText, 1, 35, GameCanvas.tempY, 20);
                    
                    GameCanvas.tempY += 11;
                    
                    GameCanvas.drawSprite(243, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawWrapped(GameCanvas.formatTime(GameCanvas.timeLeft), 1, 35, GameCanvas.tempY, 20);
                    
                    GameCanvas.tempY += 11;
                    
                    // distance is printed as stored with text 70 when optionC is set. Otherwise it
                    // is scaled by 3937 / 1200 and shown with text 78, so 100 prints 328.
                    try {
                        if(GameCanvas.optionC) {
                            pText = GameCanvas.joinBytes(new StringBuffer().append(GameCanvas.distance).append(" ").toString().getBytes(), DataReader.readBytes(70));
                        } else {
                            pText = GameCanvas.joinBytes(new StringBuffer().append((GameCanvas.distance * 3937) / 1200).append(" ").toString().getBytes(), DataReader.readBytes(78));
                        }
                    } catch (Exception e) {
                        
                    }
                    
                    GameCanvas.drawSprite(245, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawWrapped(pText, 1, 35, GameCanvas.tempY, 20);
                    
                    GameCanvas.tempY += 11;
                    
                    try {
                        pText = GameCanvas.joinBytes(new StringBuffer().append(GameCanvas.wins).append(" ").toString().getBytes(), DataReader.readBytes(73));
                    } catch (Exception e) {
                        
                    }
                    GameCanvas.drawSprite(246, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawWrapped(pText, 1, 35, GameCanvas.tempY, 20);
                    
                    GameCanvas.tempY += 11;
                    
                    GameCanvas.drawSprite(247, 1, 2, GameCanvas.tempY, 20);
                    GameCanvas.tempY += 8;
                    GameCanvas.drawString(new StringBuffer().append("").append(GameCanvas.lapCount).toString(), 1, 35, GameCanvas.tempY, 20);
                    
                    GameCanvas.tempY += 11;
                    
                    
                    GameCanvas.sprites[1].palette = 0;
                    GameCanvas.drawSprite(118, 1, 126, 160, 40);
                }
                
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    Track2.clearCache(6);
                    --GameCanvas.menuLevel;
                    GameCanvas.returnIndex = 18;
                    GameCanvas.setState(20);
                } else if(GameCanvas.isKeyBitSet(3) || GameCanvas.isKeyBitSet(10)) {
                    // Page changes wrap phase through 0 to 3, and the check below turns 0 into 1.
                    // This keeps phase non-zero so the load in phase 0 is not repeated; for
                    // example 3 + 1 gives 0, which then becomes 1.
                    GameCanvas.phase = (GameCanvas.phase - 1) % 4;
                    GameCanvas.inputHold = 0;
                    GameCanvas.needRedraw = true;
                } else if (GameCanvas.isKeyBitSet(4) || GameCanvas.isKeyBitSet(12)) {
                    GameCanvas.phase = (GameCanvas.phase + 1) % 4;
                    GameCanvas.inputHold = 0;
                    GameCanvas.needRedraw = true;
                }
                if(GameCanvas.phase == 0) ++GameCanvas.phase;
                break;
            }
            // race loading
            case 50: {
                // flag marks a quickMode pass that has reached phase 2. Any other quickMode pass
                // drops every resource and restarts from phase 0.
                boolean flag = GameCanvas.quickMode && GameCanvas.phase == 2;
                if(GameCanvas.quickMode && !(GameCanvas.phase == 2)) {
                    GameCanvas.phase = 0;
                    GameCanvas.subCount = 0;
                    DataReader.releaseBank();
                    Track2.releaseAllResources();
                    System.gc();
                    GameCanvas.backgroundCache = null;
                    GameCanvas.backgroundImage = null;
                    GameCanvas.scratchRgb = null;
                }
                
                // Phase 1 and later pump Track2.runHeaderStep, with a progress bar out of 64 that
                // is not drawn once phase is 2. On completion, purchase mode copies carModel into
                // menuType and heads for race setup 61 through the bank loader 64. Otherwise, when
                // pendingSave is set, attempt 0 sends the mission intro 66 first if the race's
                // evLevels value is below 255 and autoMode is off.
                if(GameCanvas.phase != 0 && !flag) {
                    if(GameCanvas.needRedraw && !(GameCanvas.phase == 2)) {
                        GameCanvas.backgroundCache = null;
                        GameCanvas.backgroundImage = null;
                        GameCanvas.scratchRgb = null;
                        System.gc();
                        GameCanvas.subCount = 0;
                        GameCanvas.stepIndex = 0;
                        GameCanvas.needRedraw = false;
                    }
                    
                    if(!(GameCanvas.phase == 2)) {
                        Track2.drawProgressTrack(64, 155, GameCanvas.stepIndex, 64);
                    }
                    
                    if(Track2.runHeaderStep()) {
                        GameCanvas.phase = 2;
                        GameCanvas.stepIndex = 0;
                        if(GameCanvas.isPurchase) {
                            GameCanvas.menuType = GameCanvas.carModel;
                            GameCanvas.nextState = 61;
                            GameCanvas.setState(64);
                        } else if (GameCanvas.pendingSave) {
                            
                            GameCanvas.nextState = 61;
                            if (GameCanvas.attemptIndexB == 0 && (GameCanvas.evLevels[GameCanvas.raceIndexB] < 255) && !GameCanvas.autoMode)
                            {
                                GameCanvas.nextState = 66;
                            }
                            GameCanvas.setState(64);
                        }
                    }
                    
                } else {
                    // Phase 0 takes three updates, driven by subCount. The first pass moves
                    // subCount from 0 to 1 and then to 2. The second loads the palettes and moves
                    // it to 3. The third calls drawMenu(false) and enters phase 1.
                    if(GameCanvas.subCount == 0) {
                        GameCanvas.subCount = 1;
                    }
                    // The screen is cleared only once the player is past the first class, race and
                    // attempt, or on the quickMode pass.
                    if(GameCanvas.carClass != 0 || GameCanvas.raceIndexB != 0 || GameCanvas.attemptIndexB != 0 || flag) {
                        GameCanvas.graphics.setColor(0);
                        Painter.fillRect(0, 0, 128, 160);
                    }
                    if (GameCanvas.subCount == 0 || flag)
                    {
                        Track2.drawProgressTrack(64, 140, 0, 87);
                    }
                    
                    if (GameCanvas.subCount == 2 || flag)
                    {
                        
                        DataReader.loadBank("/4");
                        // Class 0 maps to palette 3, class 1 to palette 4 and any other class to
                        // palette 5. That palette and palette 1 are loaded for the current level
                        // from bank /4, and paletteId is kept for state 69.
                        switch(GameCanvas.carClass) {
                            case 0: {
                                GameCanvas.paletteId = 3;
                                break;
                            }
                            case 1: {
                                GameCanvas.paletteId = 4;
                                break;
                            }
                            default: {
                                GameCanvas.paletteId = 5;
                                break;
                            }
                        }
                        DataReader.loadPalette(GameCanvas.paletteId, GameCanvas.level);
                        DataReader.loadPalette(1, GameCanvas.level);
                        
                        DataReader.releaseBank();
                        Track2.drawProgressTrack(64, 140, 2, 85);
                        System.gc();
                        
                        
                    }
                    
                    // The quickMode pass ends here: drawMenu(false) runs, the cached backgrounds
                    // are dropped, and the method returns without touching phase or subCount.
                    if (flag)
                    {
                        
                        Track2.drawMenu(false);
                        
                        GameCanvas.backgroundCache = null;
                        GameCanvas.backgroundImage = null;
                        System.gc();
                        return;
                    }
                    
                    if(GameCanvas.subCount == 3) {
                        Track2.drawMenu(false);
                        GameCanvas.phase = 1;
                    GameCanvas.subCount = 0;
                    } else {
                        ++GameCanvas.subCount;
                    }
                    
                }
                break;
            }
            // Waits for the store to stop reporting ready. On the next update it frees all
            // resources and returns to the main menu through the loading screen.
            case 51: {
                if(GameCanvas.phase == 1) {
                    Track2.releaseAllResources();
                    GameCanvas.setStateWith(12, 16);
                } else {
                    System.out.println("TEST STOP 3");
                    if(!DataReader.storeReady()) {
                        ++GameCanvas.phase;
                    }
                }
                break;
            }
            
            // Resets every menu selection and returns to the state saved in returnState by the key
            // check at the top of updateIntro. In quickMode it goes to the in-game menu 55
            // instead.
            case 52: {
                for(GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.selections.length; ++GameCanvas.loopIndex) {
                    GameCanvas.selections[GameCanvas.loopIndex] = 0;
                }
                GameCanvas.forceRedraw = true;
                if(!GameCanvas.quickMode) {
                    GameCanvas.repaintNeeded = true;
                    GameCanvas.setState(GameCanvas.returnState);
                    GameCanvas.clearKeyStates();
                } else {
                    GameCanvas.setState(55);
                    GameCanvas.clearKeyStates();
                }
                break;
            }
            
            // pause dialog
            case 54: {
                // Key 18 opens the store and goes to the in-game menu, and key 19 resumes through
                // state 52.
                if(GameCanvas.dialogOpen) Track2.drawHud();
                if(GameCanvas.keyHeldFrames[18] < 0) {
                    DataReader.openStore();
                    GameCanvas.setState(55);
                    GameCanvas.clearKeyStates();
                } else if(GameCanvas.keyHeldFrames[19] < 0) {
                    GameCanvas.setState(52);
                }
                // Starting from 0, scrollOffset has only two positions, 0 and −33. Key bits 2/14
                // move it to −33 and switch flashEnabled off. Key bits 1/8 move it back to 0 and
                // switch flashEnabled on.
                if((GameCanvas.keyHeldFrames[2] < 0 || GameCanvas.keyHeldFrames[14] < 0) && GameCanvas.scrollOffset > -33) {
                    GameCanvas.scrollOffset -= 33;
                    GameCanvas.dialogOpen = true;
                    GameCanvas.flashEnabled = false;
                }
                if ((GameCanvas.keyHeldFrames[1] < 0 || GameCanvas.keyHeldFrames[8] < 0) && GameCanvas.scrollOffset < 0) {
                    GameCanvas.scrollOffset -= -33;
                    GameCanvas.dialogOpen = true;
                    GameCanvas.flashEnabled = true;
                }
                break;
            }
            
            default: {
                GameCanvas.initialized = true;
                break;
            }
        }
    }
    
    /**
     * Handles the in-race menu and its sub-dialogs. It returns at once until initialized is set.
     */
    static void updateMainMenu() throws Exception {
        if (!GameCanvas.initialized) return;
        
        switch (GameCanvas.state) {
            // in-game menu
            case 55: {
                if(GameCanvas.forceRedraw) {
                    GameCanvas.forceRedraw = false;
                }
                if(GameCanvas.needRedraw) {
                    GameCanvas.redrawFlags[0] = true;
                    GameCanvas.needRedraw = false;
                }
                // A repaint renders the track scene first, then draws a six-row dialog box with
                // rows 17 pixels apart and a highlight bar behind the selected row.
                if(GameCanvas.redrawFlags[0]) {
                    TrackRenderer.renderFrame();
                    
                    GameCanvas.needRedraw = true;
                    GameCanvas.repaintNeeded = true;
                    Track2.renderFrame();
                    GameCanvas.needRedraw = false;
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    // drawDialogBox's result is used as the base y: rows start 8 pixels below it,
                    // and the highlight bar is drawn 8 pixels above each row's y.
                    GameCanvas.tempY = Track2.drawDialogBox(6, 4209735, 27, 28);
                    GameCanvas.tempY += 8;
                    for(GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 6; ++GameCanvas.loopIndex) {
                        if(GameCanvas.loopIndex == GameCanvas.selections[0]) {
                            Track2.drawListItemBar(GameCanvas.tempY - 8, GameCanvas.loopIndex, 16235587);
                            
                        }
                        GameCanvas.hpIndex = -1;
                        if(GameCanvas.hpIndex == -1) {
                            GameCanvas.drawSprite(GameCanvas.introItems[GameCanvas.loopIndex], 0, 64, GameCanvas.tempY + (GameCanvas.loopIndex * 17), 3);
                        } else {
                        	GameCanvas.drawWrapped(GameCanvas.joinBytes(DataReader.readBytes(GameCanvas.introItems[GameCanvas.loopIndex]), DataReader.readBytes(GameCanvas.hpIndex)), 0, 64, GameCanvas.tempY + (GameCanvas.loopIndex * 17), 3);
                        }
                    }
                    GameCanvas.redrawFlags[0] = false;
                }

                // soundPending is off only while row 0 is highlighted, and confirming row 0
                // switches it back on before resuming through state 52.
                GameCanvas.soundPending = GameCanvas.selections[0] != 0;
                
                // Row 0 resumes and row 1 opens state 53 with dialogOpen set. Rows 2, 4 and 5 ask
                // for confirmation in state 56, which acts on selections[0]. Row 3 opens the
                // settings 57 and row 7 the text dialog 60.
                if(GameCanvas.handleMenuInput(0, GameCanvas.introItems.length, 1, 8, 2, 14, true)) {
                    switch(GameCanvas.selections[0]) {
                        case 0: {
                        	GameCanvas.soundPending = true;
                            GameCanvas.setState(52);
                            break;
                        } 
                        case 1: {
                            GameCanvas.dialogOpen = true;
                            GameCanvas.setState(53);
                            break;
                        }
                        case 2:
                        case 5: {
                        	GameCanvas.setState(56);
                            break;
                        }
                        case 3: {
                            GameCanvas.setState(57);
                            break;
                        }
                        case 4: {
                            GameCanvas.setState(56);
                            break;
                        }
                        case 7: {
                            GameCanvas.setState(60);
                        }
                    }
                }
                if(GameCanvas.keyHeldFrames[19] < 0 ) {
                	GameCanvas.setState(52);
				}
						
                
                break;
            }
            
            // yes/no confirmation for the in-game menu
            case 56: {
                
                // On entry the confirmation defaults to row 0, which returns to the menu without
                // acting.
                if(GameCanvas.needRedraw) {
                    TrackRenderer.renderFrame();
                    Track2.renderFrame();
                    GameCanvas.selections[1] = 0;
                    GameCanvas.redrawFlags[1] = true;
                    GameCanvas.needRedraw = false;
                }
                
                // A repaint draws the scene, then a three-row box with question sprite 23 and the
                // two answer sprites 24 and 25, 17 pixels apart.
                if(GameCanvas.redrawFlags[1]) {
                    TrackRenderer.renderFrame();
                    Track2.renderFrame();
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.tempY = Track2.drawDialogBox(3, 4209735, 27, 28);
                    GameCanvas.tempY += 8;
                    
                    GameCanvas.drawSprite(23, 0, 64, GameCanvas.tempY, 3);
                    GameCanvas.tempY += 17;	
                    
                    for(GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 2; ++GameCanvas.loopIndex) {
                        if(GameCanvas.loopIndex == GameCanvas.selections[1]) {
                            Track2.drawListItemBar(GameCanvas.tempY - 8, GameCanvas.loopIndex, 16235587);
                            
                        }
    
                        GameCanvas.drawSprite((GameCanvas.loopIndex == 0 ? 24 : 25), 0, 64, GameCanvas.tempY + (GameCanvas.loopIndex * 17), 3);
                    }
                    
                    GameCanvas.redrawFlags[1] = false;
                }
                if(GameCanvas.keyHeldFrames[19] < 0) {
                	GameCanvas.setState(55);
                } else {
                	// soundPending stays on except when the pending action is the race restart
                	// (selection 2) and row 1 is highlighted.
                	GameCanvas.soundPending = GameCanvas.selections[0] != 2 || GameCanvas.selections[1] == 0;
                    if(GameCanvas.handleMenuInput(1, 2, 1, 8, 2, 14, true)) {
                        GameCanvas.soundPending = true;
                        if(GameCanvas.selections[1] == 0) {
                            GameCanvas.setState(55);
                        } else {
                         
                            // What a confirmed "yes" does depends on the in-game menu row. Row 4
                            // stops the music, frees all resources and goes to the main menu
                            // through the loading screen. Row 5 stops the music and returns to
                            // boot state 0. Row 2 restarts the race.
                            if(GameCanvas.selections[0] == 4) {
                                DataReader.playMusic(false);
                                Track2.releaseAllResources();
                                GameCanvas.forceRedraw = true;
                                GameCanvas.setStateWith(12, 16);
                            } else if (GameCanvas.selections[0] == 5) {
                                DataReader.playMusic(false);
                                GameCanvas.setState(0);
                            } else if (GameCanvas.selections[0] == 2) {
                                // restart the race with a penalty
                                GameCanvas.selections[0] = 0;
                                GameCanvas.forceRedraw = true;
                                // A restart adds 200 to retryPenalty, which states 70 and 72
                                // subtract from score and money, and counts the retry. When
                                // pendingSave is set it reloads the car image from bank /3 before
                                // going to 85 in purchase mode or 73 otherwise.
                                GameCanvas.retryPenalty += 200;
                                GameCanvas.retryCount++;
                                GameCanvas.retried = true;
                                GameCanvas.drawSprites(GameCanvas.raceIndexB);
                                
                                GameCanvas.selections[0] = 0;
                                if(GameCanvas.pendingSave) {
                                    GameCanvas.carImage = null;
                                    DataReader.loadBank("/3");
                                	DataReader.loadPart(GameCanvas.carOptions[GameCanvas.carClass][0]);
                                    GameCanvas.carImage = DataReader.loadImage(GameCanvas.carOptions[GameCanvas.carClass][1]);                    
                                    DataReader.releaseBank();
                                }
                                GameCanvas.setState(GameCanvas.isPurchase ? 85 : 73);
                                GameCanvas.resumeRace = true;
                            }
                        }
                    }
                }
                break;
            }
            
            // settings toggles
            case 57: {
                if(GameCanvas.forceRedraw) {
                GameCanvas.forceRedraw = false;
                }
                if(GameCanvas.needRedraw) {
                    GameCanvas.redrawFlags[1] = true;
                    GameCanvas.needRedraw = false;
                }
                
                // A repaint builds each row by joining the option's label text with its value
                // text: 22 or 18 for optionA and optionB, and 84 or 85 for optionC.
                if(GameCanvas.redrawFlags[1]) {
                    TrackRenderer.renderFrame();
                    GameCanvas.needRedraw = true;
                    GameCanvas.repaintNeeded = true;
                    Track2.renderFrame();
                    GameCanvas.needRedraw = false;
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    GameCanvas.tempY = Track2.drawDialogBox(3, 4209735, 27, 28);
                    GameCanvas.tempY += 8;
                    
                    for(GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 3; ++GameCanvas.loopIndex) {
                        if(GameCanvas.loopIndex == GameCanvas.selections[1]) {
                            Track2.drawListItemBar(GameCanvas.tempY - 8, GameCanvas.loopIndex, 16235587);
                            
                        }
                        GameCanvas.hpIndex = -1;
                        if(GameCanvas.loopIndex == 0) {
                            GameCanvas.hpIndex = (GameCanvas.optionA ? 22 : 18);
                        } else if (GameCanvas.loopIndex == 1) {
                            GameCanvas.hpIndex = (GameCanvas.optionB ? 22 : 18);
                        } else if (GameCanvas.loopIndex == 2) {
                            GameCanvas.hpIndex = (GameCanvas.optionC ? 84 : 85);
                        }
                        
                        if(GameCanvas.hpIndex == -1) {
                            GameCanvas.drawSprite(GameCanvas.optionsRow[GameCanvas.loopIndex], 0, 64, GameCanvas.tempY + (GameCanvas.loopIndex * 17), 3);
                        } else {
                        	GameCanvas.drawWrapped(GameCanvas.joinBytes(DataReader.readBytes(GameCanvas.optionsRow[GameCanvas.loopIndex]), DataReader.readBytes(GameCanvas.hpIndex)), 0, 64, GameCanvas.tempY + (GameCanvas.loopIndex * 17), 3);
                        }
                    }
                    
                    GameCanvas.redrawFlags[1] = false;
                }
                
                
                GameCanvas.soundPending = GameCanvas.selections[1] != 0;
                
                // A confirm flips the selected option, with Sprite.tick called after optionA
                // changes. Every change repaints the rows and plays the cue, and key 19 returns to
                // state 55.
                if(GameCanvas.handleMenuInput(1, GameCanvas.optionsRow.length, 1, 8, 2, 14, true)) {
                    switch(GameCanvas.selections[1]) {
                        case 0: {
                            GameCanvas.optionA = !GameCanvas.optionA;
                            Sprite.tick();
                            GameCanvas.soundPending = true;
                            
                            break;
                        }
                        case 1: {
                            GameCanvas.optionB = !GameCanvas.optionB;
                            // Switching optionB on calls vibrate2(200) right away; switching it
                            // off does not.
                            if(GameCanvas.optionB) GameCanvas.vibrate2(200);
                            break;
                        }
                        case 2: {
                            GameCanvas.optionC = !GameCanvas.optionC;
                            break;
                        }    
                    }
                    GameCanvas.redrawFlags[1] = true;
                    System.out.println(GameCanvas.hasUpgrades);
                    DataReader.playMusic(true);
                }
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    GameCanvas.setState(55);
                }
                break;
            }
            
            default: {
                GameCanvas.initialized = true;
                break;
            }
        }
    }
    
    /**
     * Handles the text dialog, the wipe, the bank loader, the stage event screens and state 80. It
     * returns at once until initialized is set.
     */
    static void updateBattle() throws Exception {
        if (!GameCanvas.initialized) return;
        
        switch (GameCanvas.state) {
            
            // two-page text dialog
            case 60: {
                if(GameCanvas.needRedraw) {
                	if(GameCanvas.newGame)
	                {
	                    GameCanvas.selections[1] = 0;
	                }
	                GameCanvas.redrawFlags[1] = true;
	                GameCanvas.needRedraw = false;
                }
                if(GameCanvas.redrawFlags[1]) {
                    byte[] cursorrow = DataReader.readBytes(29);
                    byte[] wrapped = GameCanvas.wrapText(cursorrow, 0, 123);
                    // lineCount is one more than the number of newline bytes (10) in wrapped text
                    // 29. Three lines give a box of height 3, with the text centered 17 × 3 / 2 =
                    // 25 pixels below the returned y.
                    GameCanvas.lineCount = 1;
                    for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < wrapped.length; GameCanvas.loopIndex++)
                    {
                        if (wrapped[GameCanvas.loopIndex] == 10)
                        {
                            GameCanvas.lineCount++;
                        }
                    } 
                    TrackRenderer.renderFrame();
                    GameCanvas.needRedraw = true;
                    Track2.renderFrame();
                    GameCanvas.needRedraw = false;
                    GameCanvas.setClipRect(0, 0, 128, 160);
                    // Both pages show the same text; only drawDialogBox's last argument differs,
                    // 26 on page 0 and −1 on page 1.
                    GameCanvas.tempY = Track2.drawDialogBox(GameCanvas.lineCount, 4209735, 27, GameCanvas.selections[1] >= 1 ? -1 : 26);
                    GameCanvas.tempY += (17 * GameCanvas.lineCount) / 2;
                    GameCanvas.drawBytes(wrapped, 0, 64, GameCanvas.tempY, 3);
                    
                    GameCanvas.redrawFlags[1] = false;
                }
                
                // A confirm key moves from page 0 to page 1. Key 19 goes back a page, or on page 0
                // leaves through leaveSubMenu.
                if ((GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0) && (GameCanvas.selections[1] < 1)) {
                    GameCanvas.selections[1]++;
                    GameCanvas.redrawFlags[1] = true;
                }
                if(GameCanvas.keyHeldFrames[19] < 0) {
                    if(GameCanvas.selections[1] > 0) {
                        GameCanvas.redrawFlags[1] = true;
                        GameCanvas.selections[1]--;
                    } else {
                        GameCanvas.leaveSubMenu();
                    }
                }
                break;
            }
            
            // wipe transition
            case 63: {
                // phase is the wipe front. Each update adds slideStep >> 12 and (slideVel × 25) >>
                // 12 to it. With frameStep 409, both slide values are 6544, so the front grows by
                // 1 + 39 = 40 and, from 0, passes 256 on the seventh update.
                GameCanvas.phase += (GameCanvas.slideStep >> 12);
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                GameCanvas.tempX = GameCanvas.phase - 128;
                GameCanvas.graphics.setColor(0);
                // Everything left of phase − 128 is filled. Ten strips follow at offsets i² with
                // width 10 − i (strip 3 sits at +9 and is 7 wide), giving a ragged edge that
                // reaches up to 82 pixels ahead.
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.tempX, 160);
                for(GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 10; ++GameCanvas.loopIndex) {
                    GameCanvas.graphics.fillRect(GameCanvas.tempX + (GameCanvas.loopIndex * GameCanvas.loopIndex), 0, 10 - GameCanvas.loopIndex, 160);
                }
                GameCanvas.phase += (GameCanvas.slideVel * 25) >> 12;
                // Once the front reaches 256 the screen is fully covered, and the bank loader 64
                // takes over before moving to nextState.
                if(GameCanvas.phase >= 256) {
                    GameCanvas.setState(64);
                }
                break;
            }
            
            // loads the track bank, then moves on to nextState
            case 64: {
                System.gc();
                // When phase is 0 on entry, the loader is skipped and nextState starts at once.
                // The loading phases below run only when phase is non-zero.
                if(GameCanvas.phase == 0) {
                    GameCanvas.setState(GameCanvas.nextState);
                } else {
                    if(GameCanvas.quickMode) {
                        DataReader.releaseBank();
                        System.gc();
                        GameCanvas.phase = 0;
                    }
                    // Phase 0 (reached here only through the quickMode reset) clears the screen,
                    // and phase 1 waits one update. Phase 2 opens bank /6 and loads the current
                    // race's track bank, except in purchase mode, which goes on at once. Phase 3
                    // releases the bank and goes to nextState.
                    if(GameCanvas.phase == 0) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(0, 0, 128, 160);
                        GameCanvas.phase++;
                    } else if(GameCanvas.phase == 1) {
                       GameCanvas.phase++;
                    } else if(GameCanvas.phase == 2) {
                        if(!GameCanvas.isPurchase) {
                            DataReader.loadBank("/6");
                            
                            if(!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) GameCanvas.raceIndexB = 0;
                            GameCanvas.loadResource(GameCanvas.trackBanks[GameCanvas.raceIndexB], false); 
                            
                            GameCanvas.phase++;
                         } else {
                        	 GameCanvas.setState(GameCanvas.nextState);
                        }
                        
                    } else if (GameCanvas.phase == 3) {
                        DataReader.releaseBank();
                        GameCanvas.setState(GameCanvas.nextState);
                    }
                    Track2.drawProgressTrack(64, 140, 1, 1);
                }
                break;
            }
            
            // shows the events (rewards, upgrades) queued for the current stage
            case 65: {
                // bVar8 is the event type and bVar5 its parameter, both looked up by event id in
                // eventTypes and eventParams. Type 0 means no event is left to show.
                byte bVar8 = 0;
                byte bVar5 = 0;
                int carEventCount = 0;
                int raceEventCount = 0;
                // stage counts one further while extraStage is set. carEvents and carCounts are
                // indexed by stage − 1 and raceEvents by raceIndexB − 1, so stage 0 and race 0
                // have no events. With extraStage set and stageIndex 2, carCounts[2] is read.
                int stage = GameCanvas.extraStage ? GameCanvas.stageIndex + 1 : GameCanvas.stageIndex;
                if(stage > 0) {
                    carEventCount = GameCanvas.carCounts[stage - 1];
                }
                if(GameCanvas.raceIndexB > 0) {
                    raceEventCount = GameCanvas.raceEventCounts[GameCanvas.raceIndexB - 1];
                }
                // Car events take precedence: the race list is read only when the stage has no car
                // events. Once eventIndex reaches the count, the type stays 0.
                if(carEventCount > 0) {
                    if(GameCanvas.eventIndex < carEventCount) {
                        bVar8 = GameCanvas.eventTypes[GameCanvas.carEvents[stage - 1][GameCanvas.eventIndex]];
                        bVar5 = GameCanvas.eventParams[GameCanvas.carEvents[stage - 1][GameCanvas.eventIndex]];
                    }
                } else if(raceEventCount > 0 && GameCanvas.eventIndex < raceEventCount) {
                    bVar8 = GameCanvas.eventTypes[GameCanvas.raceEvents[GameCanvas.raceIndexB - 1][GameCanvas.eventIndex]];
                    bVar5 = GameCanvas.eventParams[GameCanvas.raceEvents[GameCanvas.raceIndexB - 1][GameCanvas.eventIndex]];
                }
                
                // With percent at 100 and blinkOn off, every event is treated as done, so the
                // screen goes straight to the exit logic of type 0.
                if(GameCanvas.percent == 100 && !GameCanvas.blinkOn) {
                    bVar8 = 0;
                }
                
                // Phase 0 drops carImage, so type 0 reloads it for the current class, and clears
                // inRace until that reload happens.
                if(GameCanvas.phase == 0) {
                    GameCanvas.carImage = null;
                    GameCanvas.inRace = false;
                    Track2.drawProgressTrack(64, 153, 5, 5);
                }
                
                // Any event with a type draws a framed page with a header bar and title sprite 194
                // + type − 1. The title's second argument is 1 when countBytesAt reports more than
                // 126 for its text, and 0 otherwise.
                if(bVar8 != 0) {
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 128, 160);
                    GameCanvas.graphics.setColor(-85727);
                    GameCanvas.graphics.drawLine(0, 3, 128, 3);
                    GameCanvas.graphics.drawLine(0, 156, 128, 156);
                    
                    GameCanvas.drawHeaderBar(GameCanvas.graphics, 0, 8, 128, 11, 16750689, 16772961, true);
                    
                    int byteCount2 = ((GameCanvas.countBytesAt(DataReader.readBytes(194 + bVar8 - 1), 0, 0)) > 126 ? 1 : 0);
                    int byteCount = 194 + bVar8 - 1;
                    GameCanvas.drawSprite(byteCount, byteCount2, 2, 10, 20);
                    
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 150, 128, 10);
                
                if((GameCanvas.tickCounter & 0x1ffL) <= 255L) {
                    GameCanvas.drawSprite(87, 0, 64, 156, 33);
                }
                
                switch(bVar8) {
                    // Type 0 ends the event screen: carImage is reloaded for the class from bank
                    // /3 and inRace is set. Where play goes next depends on whether the queue held
                    // car events.
                    case 0: {
                        GameCanvas.eventIndex = 0;
                        Track2.clearCache(28);
                        if(GameCanvas.carImage == null) {
                        	DataReader.loadBank("/3");
                        	DataReader.loadPart(GameCanvas.carOptions[GameCanvas.carClass][0]);
                            GameCanvas.carImage = DataReader.loadImage(GameCanvas.carOptions[GameCanvas.carClass][1]);                    
                            DataReader.releaseBank();
                        }
                        GameCanvas.inRace = true;
                        if(carEventCount > 0) {
                            // With extraStage set, the race is closed as in state 70: race state
                            // is reset, the track bank sprite is freed and raceIndexB advanced.
                            // Then either autoMode returns to the menu, an outro below 255 plays,
                            // the class advances to state 43, or after the last class percent
                            // becomes 100 and the loading screen leads to state 5.
                            if(GameCanvas.extraStage) {
                                GameCanvas.raceTimer = 0;
                                GameCanvas.raceLeader = -1;
                                GameCanvas.raceTarget = -1;
                                GameCanvas.raceFlags = 0;
                                GameCanvas.attemptIndexB = 0;
                                GameCanvas.lastTime = 0L;
                                GameCanvas.raceResults[GameCanvas.raceIndexB] = -1;
                                GameCanvas.phase++;
                                GameCanvas.scratchRgb = null;
                                GameCanvas.spriteBank[GameCanvas.trackBanks[GameCanvas.raceIndexB]] = null;
                                GameCanvas.raceIndexB++;
                                if(GameCanvas.autoMode)
                                {
                                    GameCanvas.raceIndexB = 0;
                                    GameCanvas.attemptIndexB = 0;
                                    Track2.releaseAllResources();
                                    GameCanvas.setStateWith(12, 16);
                                    break;
                                }
                                
                                // raceIndexB has just been advanced, so outroLevels[raceIndexB −
                                // 1] belongs to the finished race. Stepping raceIndexB back lets
                                // state 67 read the same entry through its extraStage branch.
                                if(GameCanvas.outroLevels[GameCanvas.raceIndexB - 1] < 255) {
                                	GameCanvas.extraStage = true;                            		
                                    GameCanvas.raceIndexB--;
                                    GameCanvas.nextState = 67;
                                    GameCanvas.setState(63);
                                    
                                } else {
                                    Track2.releaseAllResources();
                                    if(GameCanvas.carClass < 2) {
                                        GameCanvas.carClass++;
                                        GameCanvas.setState(43);
                                    } else {
                                        GameCanvas.percent = 100;
                                        GameCanvas.attemptIndexB = 0;
                                        GameCanvas.stageIndex = 0;
                                        
                                        GameCanvas.carClass = 0;
                                        GameCanvas.raceIndexB = 0;
                                        Track2.releaseAllResources();
                                        GameCanvas.setStateWith(12, 5);
                                    }
                                    GameCanvas.raceIndexB = 0;
                            		GameCanvas.stageIndex = 0;
                                    GameCanvas.attemptIndexB = 0;
                                }
                            } else {
                                
                                // Otherwise, a first attempt shows the mission intro 66 when
                                // evLevels is below 255 and autoMode is off; if not, it loads the
                                // track through the loader 64 into race setup 61. Later attempts
                                // go to state 73.
                                if (GameCanvas.attemptIndexB == 0 && (GameCanvas.evLevels[GameCanvas.raceIndexB] < 255) && !GameCanvas.autoMode)
                                {
                                    GameCanvas.setState(66);
                            	} 
                                else if (GameCanvas.attemptIndexB == 0)
                                {
                                	GameCanvas.nextState = 61;
                                    GameCanvas.setState(64);
                                } 
                                else
                                {
                                    GameCanvas.setState(73);
                                }
                            }
                        } else {
                            // Without car events, the mission intro is offered on every attempt.
                            // Race setup 61 is reached through the loader only on attempt 0 and
                            // directly on later attempts.
                            if((GameCanvas.evLevels[GameCanvas.raceIndexB] < 255) && !GameCanvas.autoMode) {
                                GameCanvas.setState(66);
                            } else {
                                if(GameCanvas.attemptIndexB == 0)
                                {
                                	GameCanvas.nextState = 61;
                                    GameCanvas.setState(64);
                                } 
                                else
                                {
                                    GameCanvas.setState(61);
                                }
                            }
                        }
                        break;
                    }
                    // Type 1 previews colour bVar5 with its palette and sprite 226 + bVar5, after
                    // loading resource 28 once. A confirm sets the colour's bit in maskA, the bits
                    // state 36 checks for colours.
                    case 1: {
                        if(GameCanvas.phase == 0) {
                            DataReader.loadBank("/6");
                            GameCanvas.loadResource(28, false);
                            DataReader.releaseBank();
                            GameCanvas.phase++;
                        }
                        GameCanvas.setPalette(bVar5);
                        GameCanvas.drawSprite(226 + bVar5, 0, 64, 127, 17);
                        
                        GameCanvas.sprites[1].palette = 0;
                        GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(212), 1, 128), 1, 64, 112, 17);
                        break;
                    }
                    
                    // Type 2 offers an upgrade. Phases 2 and 3 are the two highlighted choices,
                    // and from phase 5 on Sprite.drawCarUpgradePanel is called with phase − 5.
                    // Switching choices requires all of the following: class 0 beyond race 1, or
                    // race 1 from attempt 3, or any higher class; no purchase mode; at least 500
                    // money; a direction key; and a price above 0.
                    case 2: {
                        if(GameCanvas.phase == 0) {
                            DataReader.loadBank("/6");
                            
                            GameCanvas.loadResource(28, false);
                            DataReader.releaseBank();
                            GameCanvas.phase = 2;
                            GameCanvas.partBought = false;
                        } else if (GameCanvas.phase >= 5) {
                            GameCanvas.repaintNeeded = true;
                            Sprite.drawCarUpgradePanel(bVar5, GameCanvas.phase++ - 5, stage);
                        } else if(((GameCanvas.carClass == 0 && (GameCanvas.raceIndexB > 1 || (GameCanvas.raceIndexB == 1 && GameCanvas.attemptIndexB >= 3))) || GameCanvas.carClass > 0) && !GameCanvas.isPurchase && GameCanvas.money >= 500 && (GameCanvas.isKeyBitSet(3) || GameCanvas.isKeyBitSet(1) || GameCanvas.isKeyBitSet(2) || 
                                GameCanvas.isKeyBitSet(4) || GameCanvas.isKeyBitSet(8) || GameCanvas.isKeyBitSet(14) || GameCanvas.isKeyBitSet(10) || GameCanvas.isKeyBitSet(12)) && GameCanvas.money > 0 && GameCanvas.prices[GameCanvas.carEvents[stage - 1][GameCanvas.eventIndex]] > 0)
                            {
                                // toggle between buy and skip
                                ++GameCanvas.phase;
                                if(GameCanvas.phase == 4) {
                                    GameCanvas.phase = 2;
                                }
                                GameCanvas.inputHold = 0;
                            }
                     
                        // Below phase 5 the panel is drawn with 0 as its second argument.
                        if(GameCanvas.phase < 5) 
                        {
                        	Sprite.drawCarUpgradePanel(bVar5, 0, stage);
                        }
                        break;
                    } 
                    
                    // Type 3 unlocks an info page. bVar5 values 0, 1, 2, 3 pick partId 3, 2, 0, 1,
                    // so resource 2 + partId is 5, 4, 2, 3. These are the resources that state 47
                    // shows for maskB bits 0, 1 and 2, and a confirm sets maskB bit bVar5.
                    case 3: {
                        if(GameCanvas.phase == 0) {
                            switch(bVar5) {
                                case 0: {
                                    GameCanvas.partId = 3;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.partId = 2;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.partId = 0;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.partId = 1;
                                    break;
                                }
                            }
                            DataReader.loadBank("/6");
                            
                        	GameCanvas.loadResource(2 + GameCanvas.partId, false);
                        
                            DataReader.releaseBank();
                            GameCanvas.phase++;
                        } 
                        
                        // The part image is frame 1 of sprite bank 2 + partId, drawn with title
                        // sprite 222 + bVar5 and text 225 wrapped to 62 pixels beside it.
                        GameCanvas.spriteBank[2 + GameCanvas.partId].drawFrame(GameCanvas.graphics, 1, 0, 48, 0);
                        GameCanvas.drawSprite(222 + bVar5, 0, 64, 24, 17);
                        GameCanvas.sprites[1].palette = 0;
                        byte[] rglpt2 = DataReader.readBytes(225);
						rglpt2 = GameCanvas.wrapText(rglpt2, 1, 62);
						GameCanvas.drawBytes(rglpt2, 1, 66, 69, 20);
                        break;
                    }
                    // Type 4 unlocks a model. bVar5 values 11, 2, 3, 5 map to partId 0, 1, 2, 3,
                    // the reverse of the car id mapping in state 36. A confirm sets maskC bit
                    // partId, which is the bit state 36 tests for that model.
                    case 4: {
                        if(GameCanvas.phase == 0) {
                            switch(bVar5) {
                                case 2: {
                                    GameCanvas.partId = 1;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.partId = 2;
                                    break;
                                }
                                case 5: {
                                    GameCanvas.partId = 3;
                                    break;
                                }
                                case 11: {
                                    GameCanvas.partId = 0;
                                    break;
                                }
                            }
                            DataReader.loadBank("/6");
                            GameCanvas.loadResource(18, false);
                            DataReader.releaseBank();
                            GameCanvas.phase++;
                        }
                        // The model image is frame 0 of bank 18. The title is text 213 + partId in
                        // palette 1, the description is text 217 + partId, and text 212 sits at
                        // the bottom.
                        GameCanvas.spriteBank[18].drawFrame(GameCanvas.graphics,  0, 64, 94, 0);
                        
                        GameCanvas.sprites[1].palette = 1;
                        byte[] rglpt2 = DataReader.readBytes(213 + GameCanvas.partId);
                        GameCanvas.drawBytes(GameCanvas.wrapText(rglpt2, 1, 120), 1, 64, 25, 17);
						GameCanvas.sprites[1].palette = 0;
						rglpt2 = DataReader.readBytes(217 + GameCanvas.partId);
						rglpt2 = GameCanvas.wrapText(rglpt2, 1, 120);
						GameCanvas.drawBytes(rglpt2, 1, 4, 49, 20);
						GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(212), 1, 120), 1, 64, 112, 17);
                        break;
                    }
                    
                    // Type 6 shows sprite 230 + bVar5 − 1. A confirm sets maskD bit bVar5, one of
                    // the class bits tested in state 36.
                    case 6: {
                        GameCanvas.drawSprite(230 + bVar5 - 1, 0, 64, 25, 17);
                        GameCanvas.sprites[1].palette = 0;
                        byte[] rglpt2 = DataReader.readBytes(212);
						rglpt2 = GameCanvas.wrapText(rglpt2, 1, 120);
						GameCanvas.drawBytes(rglpt2, 1, 64, 39, 17);
                        break;
                    }
                    case 7: {
                        if(GameCanvas.phase == 0) {
                            DataReader.loadBank("/6");
                            GameCanvas.loadResource(22, false);
                            DataReader.releaseBank();
                            GameCanvas.phase++;
                        }
                        // Type 7 draws frame 72 of bank 22 with title sprite 242 and text 243. A
                        // confirm only frees cache 22.
                        GameCanvas.spriteBank[22].drawFrame(GameCanvas.graphics, 72, 64, 101, 0);
                        
                        GameCanvas.drawSprite(242, 0, 64, 25, 17);
                        GameCanvas.sprites[1].palette = 0;
                        byte[] rglpt2 = DataReader.readBytes(243);
						rglpt2 = GameCanvas.wrapText(rglpt2, 1, 120);
						GameCanvas.drawBytes(rglpt2, 1, 4, 39, 20);
						GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(212), 1, 120), 1, 64, 112, 17);
                        
                        break;
                    }
                    // money bonus
                    case 8: {
                    	// The bonus is added once, in phase 0. Parameters 0, 1, 3 and 4 give 1000,
                    	// 1500, 2000 and 2500; parameter 2 or any other value gives nothing and
                    	// shows no amount.
                    	if(GameCanvas.phase == 0) {
                        	GameCanvas.bonusTicks = 0;
                    		switch(bVar5) {
                                case 0: {
                                	GameCanvas.money += 1000;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.money += 1500;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.money += 2000;
                                    break;
                                }
                                case 4: {
                                    GameCanvas.money += 2500;
                                    break;
                                }
                            }
                    		GameCanvas.phase++;
                    	}
                    	
                    	GameCanvas.graphics.setClip(0, 0, 128, 160);
						// The four layers of bonusSprite animate together, with bonusTicks wrapped
						// to each layer's own frame count.
						for (int layer = 0; layer < 4; ++layer) {
							GameCanvas.bonusSprite.drawSeqFrame(GameCanvas.graphics, 
							layer, GameCanvas.bonusTicks %
							GameCanvas.bonusSprite.seqFrameCounts[layer], 
							64,80, 0);
						}

						GameCanvas.bonusTicks += 1;
					
                        String amount = null;
                        switch(bVar5) {
                            case 0: {
                                amount = "1000 $";
                                break;
                            }
                            case 1: {
                                amount = "1500 $";
                                break;
                            }
                            case 3: {
                                amount = "2000 $";
                                break;
                            }
                            case 4: {
                                amount = "2500 $";
                                break;
                            }
                        }
                        if(amount != null) {
                            GameCanvas.drawWrapped(amount.getBytes(), 0, 64, 127, 3);
                        }
                        break;
                    }
                }
                
                // A confirm key applies the unlock that belongs to the event type, then plays the
                // cue.
                if(GameCanvas.inputEnabled && (GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0)) {
                    switch(bVar8) {
                        case 1: {
                            GameCanvas.maskA |= 1 << bVar5;
                            Track2.clearCache(28);
                            break;
                        }
                        case 2: {
                            // Only phase 2, the buy choice, acts. If the upgrade rule holds
                            // outside purchase mode and money covers the price of this stage's
                            // event, the price is paid and partBought set: 1200 money minus a
                            // price of 800 leaves 400. The part bit is then set in ownedParts
                            // whether or not a price was paid, and phase 5 starts the panel
                            // animation.
                            if(GameCanvas.phase == 2) {
                                if (((GameCanvas.carClass == 0 && (GameCanvas.raceIndexB > 1 || (GameCanvas.raceIndexB == 1 && GameCanvas.attemptIndexB >= 3))) || GameCanvas.carClass > 0) && !GameCanvas.isPurchase
                                        && GameCanvas.money >= GameCanvas.prices[GameCanvas.carEvents[stage - 1][GameCanvas.eventIndex]]) {
                                    GameCanvas.money -= GameCanvas.prices[GameCanvas.carEvents[stage - 1][GameCanvas.eventIndex]];
                                    GameCanvas.partBought = true;
                                }
                                // playerCar.addOwned runs only when the bit was not yet set in
                                // ownedParts for stateSlot, so a repeated part is not added twice.
                                if(((GameCanvas.ownedParts[GameCanvas.stateSlot()] & (1 << bVar5))) == 0) {
                                    GameCanvas.playerCar.addOwned(1 << bVar5);
                                }
                                GameCanvas.ownedParts[GameCanvas.stateSlot()] |= 1 << bVar5;
                                GameCanvas.phase = 5;
                            }
                            break;
                        }
                        case 3: {
                            GameCanvas.maskB |= 1 << bVar5;
                            Track2.clearCache(2 + GameCanvas.partId);
                            break;
                        }
                        case 4: {
                            GameCanvas.maskC |= 1 << GameCanvas.partId;
                            Track2.clearCache(18);
                            break;
                        }
                        case 5: {
                            // Type 5 has no case in the drawing switch above, so a confirm only
                            // sets maskE bit bVar5.
                            GameCanvas.maskE |= 1 << bVar5;
                            break;
                        }
                        case 6: {
                            GameCanvas.maskD |= 1 << bVar5;
                            break;
                        }
                        case 7: {
                            Track2.clearCache(22);
                            break;
                        }
                    }
                    // Every type except 2 moves to the next event with phase 0. Type 2 ends on a
                    // confirm in phase 3, the skip choice, or when drawCarUpgradePanel returns
                    // true; each of those calls advances phase by one.
                    if(bVar8 != 2 || GameCanvas.phase == 3 || bVar8 == 2 && Sprite.drawCarUpgradePanel(bVar5, GameCanvas.phase++ - 5, stage)) {
                    	GameCanvas.phase = 0;
                    	GameCanvas.eventIndex++;
                    } 
                    DataReader.playMusic(true);
                }
                break;
            }
            default: {
                GameCanvas.initialized = true;
                break;
            }
            
            // With menuType 3 this state goes straight to 85 with flagA set and missionFailed
            // cleared. Otherwise it renders the scene, and the first pass places sceneTrack's
            // start at x 0 and the car height minus 2. Each update then adds two objects offset
            // from the player car, the second 1500 slower, before Sprite.handleMenu runs for this
            // state.
            case 80: {
                if(GameCanvas.menuType == 3) {
                    GameCanvas.setState(85);
                    GameCanvas.flagA = true;
                    GameCanvas.missionFailed = false;
                    break;
                } else {
                    TrackRenderer.renderFrame();
                    Track2.renderFrame();
                    if(GameCanvas.phase == 0) {
                        GameCanvas.sceneTrack.startX = 0;
                        GameCanvas.sceneTrack.startY = GameCanvas.playerCar.height - 2;
                        GameCanvas.redrawFlags[0] = true;
                        GameCanvas.phase = 1;
                    }
                    GameCanvas.sceneTrack.addObject(GameCanvas.playerCar.posX - 50, GameCanvas.playerCar.posY - 10, GameCanvas.playerCar.speed, 5, true);
                    GameCanvas.sceneTrack.addObject(GameCanvas.playerCar.posX + 5, GameCanvas.playerCar.posY - 35, GameCanvas.playerCar.speed - 1500, 7, true);
                    
                    
                    Painter.drawCar(GameCanvas.playerCar);
                    
                    GameCanvas.cameraMode = 0;
                    Sprite.handleMenu(GameCanvas.state);
                }
                break;
            }
            
        }
    }

    /**
     * Handles race setup, mission intros and outros, the briefing and the result screens. It
     * returns at once until initialized is set.
     */
    static void updateResults() throws Exception {
        if (!GameCanvas.initialized) return;
        
        switch (GameCanvas.state) {
        
            // Race setup drops the scratch buffer and, outside purchase mode, the track bank
            // sprite for the race. It reloads carImage when pendingSave needs it, then picks the
            // next state: story 77 from storyIndex 0 on the first attempt of a race with story
            // entries, else 85 in purchase mode or 73.
            case 61: {
                GameCanvas.scratchRgb = null;
				if(!GameCanvas.isPurchase) {
					GameCanvas.spriteBank[GameCanvas.trackBanks[GameCanvas.raceIndexB]] = null;
				}
                if(GameCanvas.pendingSave) {
                    if(GameCanvas.carImage == null) {
                        DataReader.loadBank("/3");
                    	DataReader.loadPart(GameCanvas.carOptions[GameCanvas.carClass][0]);
                        GameCanvas.carImage = DataReader.loadImage(GameCanvas.carOptions[GameCanvas.carClass][1]);                    
                        DataReader.releaseBank();
                    }
                }
                
                System.gc();
                int meanTime = 0;
                
                GameCanvas.selectItem(GameCanvas.raceIndexB);
                if(GameCanvas.storyCounts[GameCanvas.raceIndexB] > 0 && GameCanvas.attemptIndexB == 0) {
                    GameCanvas.storyIndex = 0;
                    meanTime = 77;
                } else {
                    meanTime = (GameCanvas.isPurchase ? 85 : 73);
                    
                }
                GameCanvas.setState(meanTime);
                GameCanvas.repaintNeeded = true;
				break;
			}
            
            case 66: {
                try
            	{
            		// updateMissionIntro is called every update with the race's evLevels value and
            		// returns true when finished. Attempt 0 then loads the track through the
            		// loader 64 into 61, and later attempts go straight to 61. An exception is
            		// caught and dropped, leaving the state at 66, so the intro is called again
            		// next update.
            		if(Sprite.updateMissionIntro(GameCanvas.evLevels[GameCanvas.raceIndexB])) 
            		{
            			if (GameCanvas.attemptIndexB == 0)
            			{
                            GameCanvas.nextState = 61;
            				GameCanvas.setState(64);
            			} else {
                            
                            GameCanvas.setState(61);
            			}
            		
            		}
            	}
            	
                catch (Exception e)
                {
                	String message = "upds:";
                	message += e.toString();
                }

                break;
            }
            
            case 67: {
            	
            	// After a normal race end, state 70 has already advanced raceIndexB, so the
            	// finished race is raceIndexB − 1. Callers that set extraStage step raceIndexB
            	// back first, so both read the entry their caller tested. The early case (class 0,
            	// race 0, attempt below 2, no purchase) reads the current index.
            	short EVL = ((!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) ? GameCanvas.outroLevels[GameCanvas.raceIndexB] : (GameCanvas.extraStage ? GameCanvas.outroLevels[GameCanvas.raceIndexB] : GameCanvas.outroLevels[GameCanvas.raceIndexB - 1]));
                try
            	{
            		if(Sprite.updateMissionIntro(EVL)) 
            		{
            			// Once the outro finishes, class 0 race 1 goes through the loader into the
            			// events 65, and other races go straight to 65. The extraStage path ends
            			// the class instead: carClass advances to state 43, or after class 2
            			// percent becomes 100 and the loading screen leads to state 23.
            			if(GameCanvas.raceIndexB == 1 && GameCanvas.carClass == 0) {
                            
                            GameCanvas.nextState = 65;
            				GameCanvas.setState(64);
                            
                        } else {
                        	if(!GameCanvas.extraStage) {
                        		GameCanvas.setState(65);
                        		
                        	} else {
                        		GameCanvas.extraStage = false;
	                        	if(GameCanvas.carClass < 2) {
		                            GameCanvas.carClass++;
		                            GameCanvas.setState(43);
		                        } else {
		                            GameCanvas.percent = 100;
		                            GameCanvas.attemptIndexB = 0;
		                            GameCanvas.stageIndex = 0;
		                            
		                            GameCanvas.carClass = 0;
		                            GameCanvas.raceIndexB = 0;
		                            Track2.releaseAllResources();
		                            GameCanvas.setStateWith(12, 23);
		                        }
	                            GameCanvas.raceIndexB = 0;
	                    		GameCanvas.stageIndex = 0;
	                            GameCanvas.attemptIndexB = 0;
		                
                        	}
                        }
            		
            		}
            	}
            	
                catch (Exception e)
                {
                	String message = "upds2:";
                	message += e.toString();
                }

                break;
            }
            
            // race briefing
            case 69: {
                // Phase 0 resets once through resetFor(5) and clearFlags, and the rest of the
                // screen is redrawn on every update.
                if(GameCanvas.phase == 0) {
                    
                    GameCanvas.resetFor(5);
                    GameCanvas.clearFlags();
                    ++GameCanvas.phase;
                }
                
                GameCanvas.setClipRect(0, 0, 128, 160);
                GameCanvas.graphics.setColor(GameCanvas.bgColor);
                Painter.fillRect(0, 0, 128, 160);
                TrackRenderer.renderFrame();
                
                GameCanvas.setClipRect(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 128, 160);
				GameCanvas.drawHeaderBar(GameCanvas.graphics, 0, 0, 128, 11, 16750689, 16772961, true);
				
				GameCanvas.graphics.setColor(2105376);
				GameCanvas.graphics.fillRect(0, 11, 128, 4);
				
				GameCanvas.graphics.setColor(16560708);
                GameCanvas.graphics.drawLine(0, 0, 128, 0);
				GameCanvas.graphics.drawLine(0, 11, 128, 11);
				
				GameCanvas.graphics.drawLine(0, 160, 128, 160);
				// One numbered box is drawn per slot of this race, right-aligned to x 127 with
				// 11-pixel spacing. With 3 slots they sit at 94, 105 and 116. Slots below
				// attemptIndexB use ids starting from 59 instead of 55.
				for(int slot = 0; slot < GameCanvas.slotCounts[GameCanvas.raceIndexB]; ++slot) {
					Track2.drawNumberBox((slot < GameCanvas.attemptIndexB ? 59 : 55) + slot, 127 - ((GameCanvas.slotCounts[GameCanvas.raceIndexB] - slot) * 11), 2);
				}
				
				// paletteId from state 50 is passed to DataReader.setVolume before the race icon,
				// and 1 is passed after it.
				DataReader.setVolume(GameCanvas.paletteId);
				GameCanvas.drawSprite(GameCanvas.iconIds[GameCanvas.slotIcons[GameCanvas.raceIndexB][GameCanvas.attemptIndexB]], 0, 2, 2, 20);
				DataReader.setVolume(1);
                
                if(GameCanvas.isPurchase || GameCanvas.carClass != 0 || GameCanvas.raceIndexB != 0 || (GameCanvas.attemptIndexB >= 2) || GameCanvas.attemptIndexB != 3)
				{
					GameCanvas.sprites[0].palette = 0;
					GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(150), 0, 128), 0, 64, 26, 3);
				}
                
                int msgId = 153;
                
                // msgId starts at 153 and is chosen by menuType. Type 1 shows 160 when hp equals
                // hpMax for the stage and 159 otherwise. Type 3 shows 157 or 158 by flagA, and
                // type 5 shows 155 when hasAlert is set. Type 6 shows 161 when hp is at or below 0
                // and 162 otherwise.
                switch(GameCanvas.menuType) {
                case 1: {
                    msgId = (GameCanvas.hp[GameCanvas.stageIndex] == GameCanvas.hpMax[GameCanvas.stageIndex] ? 160 : 159);
                    break;
                }
                case 3: {
                    msgId = (GameCanvas.flagA ? 157 : 158);
                    break;
                }
                case 5: {
                	if(GameCanvas.hasAlert){
                		msgId = 155;
                	}
                	break;
               	}
                case 6: {
                    msgId = (GameCanvas.hp[GameCanvas.stageIndex] <= 0 ? 161 : 162);
                    break;
                }
                default: {
                	if (!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2) && GameCanvas.attemptIndexB == 2)
                    {
                		msgId = 165;
                		break;
                    }
                	if (!GameCanvas.isPurchase && GameCanvas.timeLimits[GameCanvas.stageIndex] > 0 && GameCanvas.timeBonus <= 0L) {
                		msgId = 153;
					}
                	break;
                }
                }
             	// A carDistance of 0 or less overrides every choice above with message 152.
             	int dist = Painter.carDistance(GameCanvas.playerCar);
             	if (dist <= 0)
             	{
             		msgId = 152;
             	}
				GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(msgId), 1, 118), 1, 10, 80, 6);
				
				if((GameCanvas.tickCounter & 0x1ffL) <= 255L) {
					GameCanvas.drawBytes(GameCanvas.wrapText(DataReader.readBytes(151), 0, 128), 0, 64, 140, 3);
				}
				
				GameCanvas.needRedraw = false;
                // A confirm key leaves the briefing with the same 200 retry penalty as a restart
                // from the in-game menu, then goes to 85 in purchase mode or 73 otherwise.
                if(GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0) {
                    GameCanvas.retryPenalty += 200;
                    GameCanvas.retried = true;
                    System.gc();
                    GameCanvas.drawSprites(GameCanvas.raceIndexB);
                    if(GameCanvas.isPurchase) {
                        GameCanvas.setState(85);
                    } else {
                        GameCanvas.setState(73);
                    }
                }
                break;
                
            }
            
            // race won
            case 70: {
            	// quickMode releases the open bank before drawing.
            	if(GameCanvas.quickMode) {
                    DataReader.releaseBank();
                    System.gc();
                }
                if(GameCanvas.phase == 0) {
                    
                    GameCanvas.resetFor(4);
                    GameCanvas.clearFlags();
                    // For carClass 0, this condition holds at raceIndexB 0, at raceIndexB 1 with
                    // attemptIndexB below 3, or in purchase mode; for a higher class only in
                    // purchase mode. Then only timeBonus goes to scoreA. Otherwise bonuses minus
                    // fine and retryPenalty go to scoreA and scoreB, and money gains bonusA +
                    // bonusB + bonusD − retryPenalty, floored at 0: 100 money with 100 in bonuses
                    // and a 400 penalty ends at 0, not −200.
                    if((!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) || (GameCanvas.carClass != 0 || GameCanvas.raceIndexB <= 1 && (GameCanvas.raceIndexB != 1 || GameCanvas.attemptIndexB < 3)) && GameCanvas.carClass <= 0 || GameCanvas.isPurchase) {
                        GameCanvas.scoreA += GameCanvas.timeBonus;
                    } else {
                        GameCanvas.scoreA += (long) (GameCanvas.bonusA + GameCanvas.bonusB + GameCanvas.bonusC + GameCanvas.bonusD + GameCanvas.bonusE + GameCanvas.bonusF - GameCanvas.fineA - GameCanvas.retryPenalty);
                        GameCanvas.scoreB += GameCanvas.scoreA;
                        GameCanvas.money += GameCanvas.bonusA + GameCanvas.bonusB + GameCanvas.bonusD - GameCanvas.retryPenalty;
                        if (GameCanvas.money < 0) GameCanvas.money = 0;
                    }
                    ++GameCanvas.phase;
                }
                
                // raceTimer grows by frameStep in the early case (class 0, race 0, attempt below
                // 2, no purchase) or, outside purchase mode, past the upgrade threshold used in
                // state 65. It grows by six times frameStep otherwise, for example in purchase
                // mode.
                GameCanvas.raceTimer += ((!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) || ((GameCanvas.carClass == 0 && (GameCanvas.raceIndexB > 1 || (GameCanvas.raceIndexB == 1 && (GameCanvas.attemptIndexB >= 3)))) || GameCanvas.carClass > 0) && !GameCanvas.isPurchase ? GameCanvas.frameStep : (6 * GameCanvas.frameStep));
                // The same split as the scoring above chooses between Sprite.handleStage and
                // Sprite.showResult for the summary.
                if((!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) || (GameCanvas.carClass != 0 || GameCanvas.raceIndexB <= 1 && (GameCanvas.raceIndexB != 1 || GameCanvas.attemptIndexB < 3)) && GameCanvas.carClass <= 0 || GameCanvas.isPurchase) {
	                Sprite.handleStage(0, 13);
                } else {
                	Sprite.showResult(0, 13);
                }
                

                if((GameCanvas.tickCounter & 0x1ffL) <= 255L) {
                	GameCanvas.drawSprite(87, 0, 64, 150, 17);
				}
                
                if(GameCanvas.inputEnabled && (GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0)) {
                	 
                    GameCanvas.graphics.setColor(0);
                	GameCanvas.graphics.fillRect(0, 145, 128, 175);
                	// a first press only skips the result animation
                	if (!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2) && GameCanvas.raceTimer < 4000 ||
                			(GameCanvas.isPurchase || GameCanvas.carClass != 0 || GameCanvas.raceIndexB != 0 || (GameCanvas.attemptIndexB >= 2)) && GameCanvas.raceTimer < 4500)
            		{
                		// The skip threshold is 4000 in the early case and 4500 otherwise. Jumping
                		// raceTimer to 5000 puts it past both, so the next press continues.
                		GameCanvas.raceTimer = 5000;
            			return;
            		}

                    
                    // Before the last race of the set is closed, a stage with car events shows
                    // them first: extraStage is set, and state 65 then reads carCounts[stageIndex]
                    // through stage − 1.
                    if (!GameCanvas.extraStage && (GameCanvas.raceIndexB + 1 == GameCanvas.raceCount) && !GameCanvas.autoMode && GameCanvas.carCounts[GameCanvas.stageIndex] > 0)
                    {
                    	GameCanvas.extraStage = true;
                    	GameCanvas.setState(65);
                    } 
                    else 
                    {

	        			// Closing the race resets the race state, marks its raceResults entry as
	        			// −1, frees its track bank sprite and advances raceIndexB. While races
	        			// remain, and autoMode has not reached stageIndex 2, stageIndex advances
	        			// too.
	        			GameCanvas.raceTimer = 0;
		                GameCanvas.raceLeader = -1;
		                GameCanvas.raceTarget = -1;
		                GameCanvas.raceFlags = 0;
		                GameCanvas.attemptIndexB = 0;
		                GameCanvas.lastTime = 0L;
		                GameCanvas.raceResults[GameCanvas.raceIndexB] = -1;
		                GameCanvas.phase++;
		                GameCanvas.scratchRgb = null;
		                GameCanvas.spriteBank[GameCanvas.trackBanks[GameCanvas.raceIndexB]] = null;
		                GameCanvas.raceIndexB++;
		                if(GameCanvas.raceIndexB < GameCanvas.raceCount && (!GameCanvas.autoMode || GameCanvas.stageIndex != 2)) {
		                	
		                    GameCanvas.attemptIndexB = 0;
		                    GameCanvas.stageIndex++;
		                    // extraStage is off here, so state 67 reads outroLevels[raceIndexB −
		                    // 1], the race just finished, which is the same entry tested on this
		                    // line.
		                    if (GameCanvas.outroLevels[GameCanvas.raceIndexB - 1] < 255) {
		                        GameCanvas.nextState = 67;
		                        GameCanvas.setState(63);
		                    } else {
		                        GameCanvas.setState(65);
		                    }
		                } else {
		
		                    // After the last race, autoMode returns to the menu. Otherwise an
		                    // outro plays through state 67 with extraStage set and raceIndexB
		                    // stepped back, or the class advances to 43, or after class 2 percent
		                    // becomes 100 and the loading screen leads to state 5. The race
		                    // indices are zeroed in the class-change branch.
		                    if(GameCanvas.autoMode) {
		                    	GameCanvas.raceIndexB = 0;
							    GameCanvas.attemptIndexB = 0;
		                        Track2.releaseAllResources();
		                        GameCanvas.setStateWith(12, 16);
		                    } else {
		                        if(GameCanvas.outroLevels[GameCanvas.raceIndexB - 1] < 255) {
		                        	GameCanvas.extraStage = true;
		                            GameCanvas.raceIndexB--;
		                            GameCanvas.nextState = 67;
		                            GameCanvas.setState(63);
		                            
		                        } else {
		                            Track2.releaseAllResources();
		                            if(GameCanvas.carClass < 2) {
		                                GameCanvas.carClass++;
		                                GameCanvas.setState(43);
		                            } else {
		                                GameCanvas.percent = 100;
		                            	GameCanvas.attemptIndexB = 0;
									    GameCanvas.stageIndex = 0;
									    
		                                GameCanvas.carClass = 0;
		                                GameCanvas.raceIndexB = 0;
		                                Track2.releaseAllResources();
		                                GameCanvas.setStateWith(12, 5);
	
		                            }
		                            GameCanvas.raceIndexB = 0;
		                    		GameCanvas.stageIndex = 0;
		                            GameCanvas.attemptIndexB = 0;
		                            
		                        }
		                    }
		
		                }
		                GameCanvas.repaintNeeded = true;
		                // Upgrade runs outside purchase mode and autoMode record a stat with the
		                // new indices and play the cue.
		                if (!GameCanvas.isPurchase && !GameCanvas.autoMode && GameCanvas.hasUpgrades)
		                {
		                	Sprite.recordStat(GameCanvas.carClass, GameCanvas.raceIndexB, GameCanvas.attemptIndexB);
		                	DataReader.playMusic(true);
		                }
                    }
                }
                break;
            }

            // Objective screen. raceTimer grows by frameStep, and a first confirm below 4500 jumps
            // it to 5000. A later confirm frees all resources and returns to the main menu.
            case 71: {
                if(GameCanvas.quickMode) {
                    DataReader.releaseBank();
                    System.gc();
                }
                
                GameCanvas.raceTimer += GameCanvas.frameStep;
                GameCanvas.graphics.setColor(0);
                Painter.fillRect(0, 0, 128, 160);
                Sprite.showObjectiveComplete(59);
                ++GameCanvas.phase;
                if((GameCanvas.tickCounter & 0x1ffL) <= 255L) {
                	GameCanvas.drawSprite(87, 0, 64, 150, 17);
                }
                if(GameCanvas.inputEnabled && ((GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0))) {
                	if (GameCanvas.raceTimer < 4500)
                	{
                		GameCanvas.raceTimer = 5000;
                		break;
                	}
                	Track2.releaseAllResources();
                    GameCanvas.setStateWith(12, 16);
                    GameCanvas.repaintNeeded = true;
                }
                break;
            }
            
            // race lost / objective summary
            case 72: {
        		
                // Scoring works as in state 70, but the full branch also subtracts penaltyB = 4 ×
                // rate from scoreA, so a rate of 50 costs 200 points. Money is computed without
                // penaltyB.
                GameCanvas.inRace = false;
                if(GameCanvas.phase == 0) {
                    GameCanvas.resetFor(4);
                    GameCanvas.clearFlags();
                    GameCanvas.phase++;
                    if((!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) || (GameCanvas.carClass != 0 || GameCanvas.raceIndexB <= 1 && (GameCanvas.raceIndexB != 1 || GameCanvas.attemptIndexB < 3)) && GameCanvas.carClass <= 0 || GameCanvas.isPurchase) {
                        GameCanvas.scoreA += GameCanvas.timeBonus;
                    } else {
                        GameCanvas.penaltyB = 4 * GameCanvas.rate;
                        GameCanvas.scoreA += (long) (GameCanvas.bonusA + GameCanvas.bonusB + GameCanvas.bonusC + GameCanvas.bonusD + GameCanvas.bonusE + -GameCanvas.fineA - GameCanvas.retryPenalty - GameCanvas.penaltyB);
                		GameCanvas.scoreB += GameCanvas.scoreA;
                        GameCanvas.money += GameCanvas.bonusA + GameCanvas.bonusB + GameCanvas.bonusD - GameCanvas.retryPenalty;
                        if (GameCanvas.money < 0) GameCanvas.money = 0;
                    }
                }
                // Phase 1 repaints the scene when repaintNeeded is set, and otherwise only refills
                // the strip from y 145 to 155 with lineColor.
                if(GameCanvas.phase == 1) {
                	if (GameCanvas.repaintNeeded) {
                		TrackRenderer.renderFrame();
                    	Track2.renderFrame();
                	} else {
                        GameCanvas.graphics.setColor(GameCanvas.lineColor);
						GameCanvas.graphics.fillRect(19, 145, 90, 10);
                	}
					
                    // raceTimer grows by five times frameStep only in purchase mode at class 1,
                    // race 1, attempt 1; every other case uses frameStep.
                    GameCanvas.raceTimer += (((GameCanvas.carClass == 0 && (GameCanvas.raceIndexB > 1 || (GameCanvas.raceIndexB == 1 && GameCanvas.attemptIndexB >= 3)) || GameCanvas.carClass > 0) && !GameCanvas.isPurchase) || (!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) || !(GameCanvas.carClass == 1 && GameCanvas.raceIndexB == 1 && GameCanvas.attemptIndexB == 1) ? GameCanvas.frameStep : (5 * GameCanvas.frameStep));
                    if((!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && (GameCanvas.attemptIndexB < 2)) || (GameCanvas.carClass != 0 || GameCanvas.raceIndexB <= 1 && (GameCanvas.raceIndexB != 1 || GameCanvas.attemptIndexB < 3)) && GameCanvas.carClass <= 0 || GameCanvas.isPurchase) {
                        Sprite.showCompletedHeader(59, 11);
                    } else {
                        Sprite.showObjectiveResult(11, 9);
                    }
                    
                    // The three summary steps start at raceTimer 1000, 1500 and 2000. Each one
                    // calls Sprite.startMission and counts stageCounter up toward 3, and the first
                    // also hides every non-null slot.
                    if(GameCanvas.stageCounter == 0 && GameCanvas.raceTimer >= (1000)) {
                    	for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.slots.length; ++GameCanvas.loopIndex)
                    	{
                    		if (GameCanvas.slots[GameCanvas.loopIndex] != null)
                    			GameCanvas.slots[GameCanvas.loopIndex].visible = false;
                    	}
                        Sprite.startMission(GameCanvas.raceIndexB, GameCanvas.attemptIndexB);
                        ++GameCanvas.stageCounter;
                    } else if((GameCanvas.stageCounter == 1 && GameCanvas.raceTimer >= (1500)) || (GameCanvas.stageCounter == 2 && GameCanvas.raceTimer >= (2000))) {
                        Sprite.startMission(GameCanvas.raceIndexB, GameCanvas.attemptIndexB);
                        ++GameCanvas.stageCounter;
                    }
                    
                    // A confirm is accepted only after all three steps have run. The early case
                    // needs raceTimer at 1500 and other cases 5500. A press that comes too soon
                    // sets raceTimer to 7500, so the next press passes. An accepted press ends
                    // with drawSprites when skipAll is set, or runs startMission once more, then
                    // moves to phase 2.
                    if(GameCanvas.stageCounter == 3 && GameCanvas.inputEnabled && (GameCanvas.keyHeldFrames[5] < 0 || GameCanvas.keyHeldFrames[11] < 0 || GameCanvas.keyHeldFrames[18] < 0)) {
                        
                        GameCanvas.lastTime = GameCanvas.tickCounter;
                        
                        if((GameCanvas.isPurchase || GameCanvas.carClass != 0 || GameCanvas.raceIndexB != 0 || GameCanvas.attemptIndexB >= 2 || GameCanvas.raceTimer >= 1500)
                        		&& (!GameCanvas.isPurchase && GameCanvas.carClass == 0 && GameCanvas.raceIndexB == 0 && GameCanvas.attemptIndexB < 2 || GameCanvas.raceTimer >= 5500)) {
                        	
	                        if(GameCanvas.skipAll) {
	                            GameCanvas.drawSprites(GameCanvas.raceIndexB);
	                            GameCanvas.skipAll = false;
	                        } else {
	                            Sprite.startMission(GameCanvas.raceIndexB, GameCanvas.attemptIndexB);
	                        }
	
	                        ++GameCanvas.phase;
	                        GameCanvas.stageCounter = 0;
	                        GameCanvas.raceTimer = 0;
	                        break;
                       }
                       GameCanvas.raceTimer = 7500;
                    }
                }
                // Phase 2 plays the cue unless autoMode is on. Phase 3 shows the previous stage's
                // car events in state 65 when any exist, and otherwise goes to 73.
                if(GameCanvas.phase == 2) {
                    if (!GameCanvas.autoMode)
                    {
                    	DataReader.playMusic(true);
                    }
                    ++GameCanvas.phase;
                } else if(GameCanvas.phase == 3) {
                    int next_state = 0;
                    if (GameCanvas.stageIndex > 0 && GameCanvas.carCounts[GameCanvas.stageIndex - 1] > 0)
                    {
                    	next_state = 65;
                    } 
                    else
                    {
                         next_state = 73;

                    }
                    GameCanvas.setState(next_state);
                    GameCanvas.repaintNeeded = true;
                }
                break;
            }
            
            default: {
                GameCanvas.initialized = true;
                break;
            }
        }
    }
}
