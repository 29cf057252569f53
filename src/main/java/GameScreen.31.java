import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * These are the pointer modes handed to setPointerMode.
     */
    private static final int MODE_POINTER = 0, MODE_DRAG_CELLS = 1, MODE_DRAG_TILES = 2, MODE_DRAG_MAP = 3, MODE_TARGET_CELL = 4, MODE_DISABLED = 5;

    private static int[] crcTable;
    private static int crcValue;
    /**
     * These are the PNG chunk type names, taken as bytes in the platform default encoding.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[90005];
    private static int byteCursor = 0;
    private static int imageWidth;
    private static int imageHeight;
    private static int frameCount;
    private static int frameTime;
    private static int lastTime;
    private static int elapsedTime;
    private static int pointerX;
    private static int pointerY;
    private static int pressedKeys;
    private static String[] labels = new String[245];
    private static boolean fastForward;
    private static int[] effectSlots = new int[5];
    private static int effectBlock;
    private static int menuIndex;
    private static int frameTicks;
    private static int menuCount;
    private static int menuOffset;
    private static int menuScroll;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuX;
    private static int menuY;
    private static int menuTimer;
    private static int selectedItem;
    private static int hoverItem;
    private static int cursorBlink;
    private static String titleText;
    private static int loadStep;
    private static short[] sineTable;
    private static int levelNumber;
    private static boolean hasSelection;
    private static int pageType;
    private static int angle;
    private static int scoreValue;
    private static int bestScore;
    private static int levelCount;
    private static int unlockedLevels;
    private static int activeTrack;
    private static boolean hasMoved;
    private static SaveData gameState2;
    private static Sprite[] sprites;
    private static boolean soundEnabled;
    private static int revealEarned;
    private static int revealTotal;
    private static int tallySpent;
    private static int tallyStart;
    private static int tallyPar;
    private static boolean bannerPending;
    private static int bannerDelay;
    private static int bannerText;
    private static Actor2[] tiles;
    private static int activeActorIndex;
    private static int[] unitBuffer;
    private static int playerIndex;
    private static int nodeCount;
    private static int linkCount;
    private static Unit[] units;
    private static Link[] links;
    private static int[] linkBuffer;
    private static int[] nodeBuffer;
    private static int scrollX;
    private static int scrollY;
    private static boolean hasLives;
    private static int anchorX;
    private static int anchorY;
    private static boolean editAllowed;
    private static int idleScroll;
    private static boolean closeRange;
    private static Cell[] cells;
    private static boolean dirty;
    private static int tileSize;
    private static int tileShift;
    private static int shakeAmount;
    private static int levelIndex2;
    private static int fadeAmount;
    private static int alertLevel;
    private static boolean flashPending;
    private static boolean autoPlay;
    private static boolean messageExpired;
    private static int messageState;
    private static boolean exiting;
    private static boolean exitConfirmed;
    private static int playMode;
    private static int moveDx;
    private static int moveDy;
    private static int idleTicks;
    private static int accumulator;
    private static int holdTimer3;
    private static int moveIndex;
    private static int attackIndex;
    private static int actionType;
    private static int actionCount;
    private static int actionFrom;
    private static int actionTo;
    private static int actionFirst;
    private static int actionSecond;
    private static int actionThird;
    private static int screenState;
    private static int bonusLevel;
    private static int enemyCount;
    private static int flagBit;
    private static boolean endingFlag;
    private static boolean bonusActive2;
    private static boolean cameraLocked2;
    private static boolean animPhase2;
    private static int progressMeter;
    private static int phaseCode;
    private static int restartTimer;
    private static int exitTimer2;
    private static boolean bannerShown;
    private static int effectFrame;
    private static boolean bannerHidden;
    private static int effectStage;
    private static int activeSlot2;
    private static boolean isFadingIn;
    private static boolean isSelectionLocked;
    private static boolean alertB;
    private static boolean tallyTextShown;
    private static int contentLeft;
    private static int contentTop;
    private static int contentOffset;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static boolean canPageUp;
    private static boolean bonusEarned;
    private static int secondFillMeter;
    private static int revealCounter;
    private static int revealIndex;
    private static int revealProgress;
    private static int fillMeter;
    private static int tallyIndex;
    private static int shakeAmount2;
    private static int pendingClicks;
    private static int tallyTarget;
    private static String statusText3;
    private static int effectKind;
    private static int effectParam;
    private static boolean dropActive;
    private static int dropHeight;
    private static int dropSpeed;
    private static int bouncesLeft;
    private static int dropDelay;
    private static int blinkTimer;
    private static boolean landed;
    private static int idleTimer;
    private static boolean idleTriggered;

    private static void processTurnCommands() {
        boolean ok = false;
        if (animPhase2) {
            if (actionType == 1) {
                // Action 1 spends two moves, adding a unit and two links, so it needs at least two
                // moves left.
                if (actionFirst >= 0 && actionSecond >= 0 && moveIndex + 1 < bonusLevel) {
                    moveIndex += 2;
                    alertLevel = 0;
                    // fadeAmount restarts its pulse only when the remaining-move count actually
                    // changes.
                    if (levelIndex2 != bonusLevel - moveIndex) {
                        fadeAmount = 0x10000;
                    }
                    levelIndex2 = bonusLevel - moveIndex;
                    int pos = addUnit(actionFrom, actionTo);
                    addLink(actionFirst, pos);
                    addLink(pos, actionSecond);
                    units[pos].lastTouched = angle;
                    updateUnit(pos, 0);
                    emitLinkWave(actionFirst, pos);
                    emitLinkWave(actionSecond, pos);
                    ok = true;
                    sendSpriteCommand(1106, false);
                    flashCursor();
                }
                // A shake signals that moves have run out: either the action succeeded and used
                // the last one, or it failed with fewer than two left.
                if ((ok && moveIndex >= bonusLevel) || (!ok && (moveIndex + 1) >= bonusLevel)) {
                    shakeAmount = 0x10000;
                }
            } else if (actionType == 2) {
                if (actionFirst >= 0 && actionSecond >= 0 && moveIndex < bonusLevel) {
                    int link = addLink(actionFirst, actionSecond);
                    if (link >= 0) {
                        units[actionFirst].lastTouched = angle;
                        units[actionSecond].lastTouched = angle;
                        updateUnit(actionFirst, 0);
                        updateUnit(actionSecond, 0);
                        // A link touching a unit flagged 0x20 counts as an attack. It is marked
                        // with flag 4 and uses no move.
                        if (((units[actionFirst].flags | units[actionSecond].flags) & 0x20) != 0) {
                            attackIndex++;
                            links[link].flags |= 4;
                        }
                        else {
                            moveIndex++;
                            alertLevel = 0;
                            if (levelIndex2 != bonusLevel - moveIndex) {
                                fadeAmount = 0x10000;
                            }
                            levelIndex2 = bonusLevel - moveIndex;
                        }
                        ok = true;
                    }
                    // The wave, sound and cursor flash run even when addLink rejected the link.
                    emitLinkWave(actionFirst, actionSecond);
                    sendSpriteCommand(1106, false);
                    flashCursor();
                }
                if (moveIndex >= bonusLevel) {
                    shakeAmount = 0x10000;
                }
            } else if (actionType == 4) {
                int link = findLink(actionFirst, actionSecond);
                // Links carrying flag 1 cannot be removed.
                if (link >= 0 && (links[link].flags & 1) == 0) {
                    // Removing an ordinary link refunds a move, and removing an attack link
                    // refunds an attack. alertLevel is zeroed by every add and set to 800 by every
                    // removal.
                    if ((links[link].flags & 4) == 0) {
                        moveIndex--;
                        // levelIndex2 is bumped only while alertLevel is still positive.
                        if (alertLevel > 0) {
                            levelIndex2++;
                            flashPending = true;
                            fadeAmount = 0x10000;
                        }
                        alertLevel = 800;
                    }
                    else {
                        attackIndex--;
                    }
                    removeLink(link, true, true);
                    int first = actionFirst;
                    int second = actionSecond;
                    boolean locked = (links[link].flags & 4) != 0;
                    boolean strong = units[first].strength > 1024 && units[second].strength > 1024;
                    // The midpoint of the two ends is shifted by the scroll, scaled by 18 >>
                    // tileShift and centred on x 120; the final << 16 >> 16 wraps the sum into the
                    // signed 16-bit range. With midpoint 0 and scroll 0 this gives 120.
                    int screenX = ((((units[first].x + units[second].x) >> 1) + scrollX) * 18 >> tileShift) + 120 << 16 >> 16;
                    // World y grows upward, so it is negated before centring on 118, and a point
                    // above the scroll origin lands above row 118.
                    int screenY = (-(((units[first].y + units[second].y) >> 1) + scrollY) * 18 >> tileShift) + 118 << 16 >> 16;
                    // When both ends are stronger than 1024, series 0 is emitted three times;
                    // otherwise series 1 is emitted once.
                    emitSeries(strong ? 0 : 1, strong ? 3 : 1, first, second, 4, false);
                    if (!locked) {
                        spawnLayerEffect(0, (byte) 5, -1, screenX, screenY);
                    }
                    sendSpriteCommand(1107, false);
                    vibrate(100);
                    flashCursor();
                }
            }
            else if (actionType == 3 && actionFirst >= 0 && ((units[actionThird].flags | units[actionFirst].flags) & 0x20) != 0) {
                int link = addLink(actionThird, actionFirst);
                if (link >= 0) {
                    units[actionThird].lastTouched = angle;
                    units[actionFirst].lastTouched = angle;
                    updateUnit(actionFirst, 0);
                    attackIndex++;
                    links[link].flags |= 4;
                    links[link].strength >>= 2;
                    emitSeries(2, 1, actionThird, actionFirst, 10, false);
                    sendSpriteCommand(1106, false);
                    flashCursor();
                }
            }
        }
        // Click 32772 is posted only on the action that brings moveIndex exactly to bonusLevel.
        if (ok) {
            actionCount++;
            if (moveIndex == bonusLevel) {
                handleClick(32772);
            }
        }
    }

    // Fresh links pull their two ends together with a decaying pulse for 300 ticks.
    private static void applyArrowForces() {
        // Forces are rebuilt from zero on every call, so only links younger than 300 ticks
        // contribute anything.
        for (int i = 0; i < nodeCount; i++) {
            units[i].forceX = 0;
            units[i].forceY = 0;
        }
        for (int i = 0; i < linkCount; i++) {
            if (!links[i].inactive) {
                int life = angle - links[i].createdAt;
                if (life > 300) {
                    continue;
                }
                Unit start = units[links[i].from];
                Unit end = units[links[i].to];
                int dx = end.x - start.x;
                int dy = end.y - start.y;
                // t runs from 0 to 1024 over a link's 300 ticks. For example, life 150 gives t 512
                // and a decay factor of 1024 - 512, which is half the starting amplitude.
                int t = (life << 10) / 300;
                // The index is t / 2, masked to the 512-entry range, so t 1024 wraps back to index
                // 0. The (1024 - t) factor brings the pulse to zero exactly as the link leaves the
                // window.
                int s = sineTable[(t << 3 >> 4) & 0x1ff] * (1024 - t) >> 14;
                // The force is a fifth of the decayed sine. Units with flag 1 set are left out
                // below, so they never move from these forces.
                int f = s * 200 / 1000;
                if ((start.flags & 1) == 0) {
                    start.forceX -= (dx * f) >> 10;
                    start.forceY -= (dy * f) >> 10;
                }
                if ((end.flags & 1) == 0) {
                    end.forceX += (dx * f) >> 10;
                    end.forceY += (dy * f) >> 10;
                }
            }
        }
    }

    private static void selectMenuMode() {
        int mode;
        // The game modes apply only in screen state 0 with no autoplay and no exit in progress;
        // every other case gets the plain pointer.
        if (screenState == 0 && !autoPlay && !exiting) {
            if (playMode != 1 && !editAllowed) {
                mode = MODE_POINTER;
            }
            else {
                if (closeRange) {
                    setPointerMode(cameraLocked2 ? MODE_POINTER : MODE_TARGET_CELL);
                    return;
                }
                if (animPhase2) {
                    switch (actionType) {
                        case 0:
                            setPointerMode(MODE_POINTER);
                            return;
                        case 1:
                            // This matches the two-move cost of action 1; with fewer moves left
                            // the pointer is disabled.
                            if (bonusLevel - moveIndex > 1) {
                                anchorX = actionFrom;
                                anchorY = actionTo;
                                setPointerMode(MODE_DRAG_CELLS);
                                return;
                            }
                            setPointerMode(MODE_DISABLED);
                            return;
                        case 2:
                            // Action 2 costs one move, so it needs one left.
                            if (bonusLevel - moveIndex > 0) {
                                setPointerMode(MODE_DRAG_MAP);
                                return;
                            }
                            setPointerMode(MODE_DISABLED);
                            return;
                        case 3:
                            if (actionFirst >= 0) {
                                anchorX = units[actionFirst].x;
                                anchorY = units[actionFirst].y;
                            }
                            setPointerMode(MODE_DRAG_TILES);
                            return;
                        case 4:
                            setPointerMode(MODE_TARGET_CELL);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                mode = (cameraLocked2 ? MODE_POINTER : MODE_DISABLED);
            }
        }
        else {
            mode = MODE_POINTER;
        }
        setPointerMode(mode);
    }

    private static void processPendingState() {
        switch (screenState) {
            case 4:
                setSpriteFrame(6, 0, true);
                int counted = 0;
                // Only the first five cells are counted as finished.
                for (int i = 0; i < 5; i++) {
                    if (cells[i].state == 6) {
                        counted++;
                    }
                }
                int finished = counted;
                int engaged = countEngaged();
                // The checks run in this order: all finished gives 3, more than one finished out
                // of more than two gives 2... wait—gives 1, all but one engaged gives 2, and
                // otherwise 4 when none are engaged or 0.
                if (finished == enemyCount) {
                    pageType = 3;
                }
                else if (finished > 1 && enemyCount > 2) {
                    pageType = 1;
                }
                else if (engaged == enemyCount - 1 && enemyCount > 1) {
                    pageType = 2;
                }
                else {
                    pageType = engaged == 0 ? 4 : 0;
                }
                clearEffectSlots();
                beginMove(false);
                break;
            case 3:
                setSpriteFrame(6, 0, true);
                clearEffectSlots();
                beginMove(true);
                break;
            // Case 7 falls through, so it also sets hasSelection.
            case 7:
                applyMove(flagBit, activeTrack);
            default:
                hasSelection = true;
                break;
        }
        // Every path ends in state 6.
        screenState = 6;
    }

    private static void showMenu() {
        saveLevel(activeTrack);
    }

    private static void setTouchTarget(int x, int y) {
        if (!hasLives && !exiting && !dirty) {
            cameraLocked2 = true;
            animPhase2 = false;
            // This maps a screen point back to world units around (120,118), with y flipped and
            // the scroll subtracted. A touch at (120,118) gives a target of (-scrollX, -scrollY).
            moveDx = (x - 120) * tileSize / 18 - scrollX;
            moveDy = -(y - 118) * tileSize / 18 - scrollY;
        }
    }

    // Damps the scroll velocity and accelerates it from the held direction keys.
    private static void steerByKeys(int dt) {
        // step keeps its own cap of 64 for acceleration and displacement, while dt is capped at 32
        // only for damping.
        int step = dt;
        if (dt > 32) {
            dt = 32;
        }
        // Damping removes v*dt/64 of the velocity. At the dt cap of 32 that is half, so the
        // velocity shrinks but never flips sign. For example, v 100 with dt 32 becomes 50.
        restartTimer -= (((restartTimer << 6) * dt) >> 12);
        exitTimer2 -= (((exitTimer2 << 6) * dt) >> 12);
        if (step > 64) {
            step = 64;
        }
        // Bits 1/2 push the horizontal velocity and bits 4/8 push the vertical one, 8 per ms of
        // step each. Opposite keys held together cancel.
        if ((idleTicks & 1) != 0) {
            restartTimer += step << 3;
        }
        if ((idleTicks & 2) != 0) {
            restartTimer -= step << 3;
        }
        if ((idleTicks & 4) != 0) {
            exitTimer2 -= step << 3;
        }
        if ((idleTicks & 8) != 0) {
            exitTimer2 += step << 3;
        }
        // Any held direction key releases the camera lock that setTouchTarget sets.
        if ((idleTicks & 0xf) != 0) {
            cameraLocked2 = false;
        }
        int dx = restartTimer * step;
        int dy = exitTimer2 * step;
        int ox = scrollX;
        int oy = scrollY;
        setScrollPosition(scrollX + dx, scrollY + dy);
        // If setScrollPosition leaves an axis unchanged, that axis's velocity is zeroed so it does
        // not keep building up.
        if (scrollX == ox) {
            restartTimer = 0;
        }
        if (scrollY == oy) {
            exitTimer2 = 0;
        }
    }

    // Scrolls the view while the pointer rests near a screen edge.
    private static void scrollWhenIdle(int dt) {
        if (idleScroll == 0 || cameraLocked2) {
            return;
        }
        // With dt capped at 64 the damping can remove the whole velocity (64*64 >> 12 = 1) but
        // never more.
        if (dt > 64) {
            dt = 64;
        }
        restartTimer -= (((restartTimer << 6) * dt) >> 12);
        exitTimer2 -= (((exitTimer2 << 6) * dt) >> 12);
        int px = pointerX;
        int py = pointerY;
        // The push is proportional to how far the pointer is inside the 14-pixel border, scaled by
        // 181/256. For example, px 4 with dt 16 adds 16*10*181 >> 8 = 113.
        if (px < 14) {
            restartTimer += dt * (14 - px) * 181 >> 8;
        }
        if (px > 226) {
            restartTimer -= dt * (px - 226) * 181 >> 8;
        }
        // The vertical signs are the reverse of the horizontal ones, so pointing near the top
        // lowers exitTimer2.
        if (py < 14) {
            exitTimer2 -= dt * (14 - py) * 181 >> 8;
        }
        if (py > 223) {
            exitTimer2 += dt * (py - 223) * 181 >> 8;
        }
        int dx = restartTimer * dt;
        int dy = exitTimer2 * dt;
        int ox = scrollX;
        int oy = scrollY;
        setScrollPosition(scrollX + dx, scrollY + dy);
        if (scrollX == ox) {
            restartTimer = 0;
        }
        if (scrollY == oy) {
            exitTimer2 = 0;
        }
    }

    /**
     * Every action is reported as handled.
     */
    private static boolean handleKeyAction(int action) {
        switch (action) {
            case 6:
                boolean ok = false;
                // A shown message is acknowledged at most once; ok tells whether this press was
                // the one that did it.
                if (messageState == 2 && !messageExpired) {
                    ok = true;
                    messageExpired = true;
                }
                if (exiting) {
                    if (ok) {
                        setSpriteFrame(6, 3, true);
                        exitConfirmed = false;
                    }
                    return true;
                }
                switch (screenState) {
                    case 2:
                        setState(0);
                        setSpriteFrame(6, 3, true);
                        handleClick(-1);
                        if (!exiting) {
                            setScrollTarget(-units[playerIndex].x, -units[playerIndex].y);
                        }
                        return true;
                    case 3:
                    case 4:
                        holdTimer3 = 0;
                        return true;
                    default:
                        return true;
                }
            case 1:
            case 2:
                if (screenState == 0) {
                    setState(1);
                    handleClick(32768);
                } else {
                    endingFlag = false;
                    setState(0);
                }
                return true;
            case 0:
                frameTicks = 2;
                resume(true);
                hasMoved = true;
                return true;
            case 3:
                setSpriteFrame(9, 2, true);
                setPaused(true);
                loadStateAssets();
                return true;
            case 4:
                setSpriteFrame(8, 2, true);
                setPaused(false);
                loadStateAssets();
                return true;
        }
        return true;
    }

    private static void advanceMeter(int dt) {
        // At 120 per ms the meter fills 0x10000 in about 546 ms.
        if (progressMeter < 0x10000) {
            progressMeter += dt * 120;
            if (progressMeter >= 0x10000) {
                progressMeter = 0x10000;
            }
        }
    }

    private static void drawStatusText() {
        String text;
        switch (phaseCode) {
            case 0:
                text = labels[238];
                break;
            case 1:
                text = labels[239];
                break;
            case 2:
                text = labels[240];
                break;
            case 3:
                text = labels[241];
                break;
            case 4:
                text = labels[241];
                break;
            case 5:
                text = labels[243];
                break;
            case 6:
                text = labels[244];
                break;
            default:
                text = "Error!";
        }
        // Sine entries are read with 0x4000 as one. An entry of 0x4000 puts the text at x 120; an
        // entry of 0 puts it 240 pixels further right.
        drawText(4, text, 120 + ((240 * (0x4000 - sineTable[(progressMeter >> 9) & 0x01ff])) >> 14), 118, 17);
    }

    private static void checkAutoPrompt() {
        if (exiting)
            return;
        if (closeRange) {
            if (moveIndex != 0 || attackIndex != 0)
                return;
            if (getSpriteFlags(3) == 1) {
                setSpriteFrame(3, 3, true);
            }
            setSpriteFrame(8, 2, true);
            setPaused(false);
            loadStateAssets();
            bonusActive2 = true;
            animPhase2 = false;
        } else if (moveIndex != 0 || attackIndex != 0) {
            if (getSpriteFlags(3) == 0) {
                setSpriteFrame(3, 2, true);
            }
        } else if (getSpriteFlags(3) == 1) {
            setSpriteFrame(3, 3, true);
        }
    }

    private static void updateEffects(int dt) {
        boolean active = false;
        // Effects 16 and 17 run only when fastForward is set and effectBlock is non-negative;
        // anything else resets effectFrame.
        switch (fastForward && effectBlock >= 0 ? effectSlots[effectBlock] : 0) {
            case 16:
                active = true;
                if (!autoPlay) {
                    if (dropActive) {
                        blinkTimer -= dt;
                        // blinkTimer may run 250 ms past zero before it is rerolled from 200 plus
                        // a random remainder below 3000.
                        if (blinkTimer < -250) {
                            blinkTimer = 200 + nextRandom() % 3000;
                        }
                        if (dropDelay > 0) {
                            dropDelay -= dt;
                            break;
                        }
                        // Falls with growing speed and bounces back at half speed until no bounces are left.
                        if (dropHeight < 0x40000) {
                            dropSpeed += dt << 1;
                            dropHeight += dt * dropSpeed;
                            if (dropHeight >= 0x40000) {
                                dropHeight = 0x40000;
                                landed = true;
                                // Each landing uses up one bounce. The last landing leaves
                                // dropHeight at 0x40000, and later ticks fall through to the idle
                                // timer.
                                if (--bouncesLeft > 0) {
                                    // The bounce reverses the speed and halves it (<< 7 >> 8). The
                                    // height is nudged just below 0x40000 so the next tick takes
                                    // the falling branch again.
                                    dropSpeed = -(dropSpeed << 7 >> 8);
                                    dropHeight--;
                                }
                            }
                            break;
                        }
                        idleTimer -= dt;
                        if (idleTimer < 0) {
                            // The idle trigger fires again after a random 0 to 511 ms.
                            idleTimer = nextRandom() & 0x1ff;
                            idleTriggered = true;
                        }
                    }
                }
                break;
            case 17:
                active = true;
                if (!autoPlay) {
                    switch (effectStage) {
                        case 0:
                            activeSlot2 -= dt;
                            if (activeSlot2 <= 0) {
                                setEffectStage(1, false);
                            }
                            break;
                        case 1:
                            fillMeter += dt * 120;
                            if (fillMeter >= 0x10000) {
                                fillMeter = 0x10000;
                                setEffectStage(2, false);
                            }
                            break;
                        case 2:
                            if (revealIndex < revealTotal) {
                                // At 250 per ms one slot is revealed roughly every 262 ms. Only
                                // the first revealEarned slots send an effect, and the rest pass
                                // silently.
                                revealProgress += dt * 250;
                                if (revealProgress >= 0x10000) {
                                    if (revealIndex < revealEarned) {
                                        effectKind = 1;
                                        effectParam = revealCounter++;
                                        sendSpriteCommand(1028, false);
                                    }
                                    revealProgress = 0;
                                    revealIndex++;
                                }
                            } else {
                                setEffectStage(3, false);
                            }
                            break;
                        case 3:
                            activeSlot2 -= dt;
                            if (activeSlot2 < 0) {
                                isSelectionLocked = true;
                                effectKind = 2;
                                setEffectStage(4, false);
                                sendSpriteCommand(1114, false);
                            }
                            break;
                        case 4:
                            activeSlot2 -= dt;
                            if (activeSlot2 < 0) {
                                if (contentLeft < contentTop) {
                                    contentLeft = contentTop;
                                    effectKind = 2;
                                    contentOffset = 0x10000;
                                    sendSpriteCommand(1071, false);
                                }
                                setEffectStage(5, false);
                                // Each hint bit in hintFlags is set the first time its banner is
                                // queued, so a banner appears once per save.
                                if ((gameState2.hintFlags & 0x00100000) == 0) {
                                    bannerPending = true;
                                    bannerDelay = 500;
                                    bannerText = 0xca;
                                    gameState2.hintFlags |= 0x00100000;
                                } else if (bonusEarned && (gameState2.hintFlags & 0x00200000) == 0) {
                                    bannerPending = true;
                                    bannerDelay = 500;
                                    bannerText = 0xcb;
                                    gameState2.hintFlags |= 0x00200000;
                                }
                            }
                            break;
                        case 5:
                            activeSlot2 -= dt;
                            if (activeSlot2 < 0) {
                                if (secondFillMeter == 0) {
                                    alertB = true;
                                    effectKind = 4;
                                    sendSpriteCommand(1114, false);
                                }
                                secondFillMeter += dt * 120;
                                if (secondFillMeter >= 0x10000) {
                                    secondFillMeter = 0x10000;
                                    setEffectStage(6, false);
                                }
                            }
                            break;
                        case 6:
                            activeSlot2 -= dt;
                            if (activeSlot2 < 0) {
                                activeSlot2 = 0x78;
                                // The tally steps down one count every 0x78 ms until it reaches
                                // tallyStart - tallySpent. Each step restarts the shake.
                                if (tallyIndex == tallyStart - tallySpent) {
                                    setEffectStage(7, false);
                                    break;
                                } else {
                                    effectKind = 8;
                                    effectParam = tallyIndex;
                                    activeSlot2 = 0x78;
                                    sendSpriteCommand(1106, false);
                                    shakeAmount2 = 0x10000;
                                    tallyIndex--;
                                }
                            }
                            break;
                        case 7:
                            activeSlot2 -= dt;
                            if (activeSlot2 < 0) {
                                canScrollDown = true;
                                effectKind = 5;
                                contentOffset = 0x10000;
                                sendSpriteCommand(1114, false);
                                setEffectStage(8, false);
                                if ((gameState2.hintFlags & 0x00400000) == 0) {
                                    bannerPending = true;
                                    bannerDelay = 500;
                                    bannerText = 0xcd;
                                    gameState2.hintFlags |= 0x00400000;
                                }
                            }
                            break;
                        case 8:
                            activeSlot2 -= dt;
                            if (activeSlot2 < 0) {
                                canScrollUp = true;
                                effectKind = 7;
                                contentOffset = 0x10000;
                                sendSpriteCommand(1103, false);
                                setEffectStage(9, false);
                                if ((gameState2.hintFlags & 0x00800000) == 0) {
                                    bannerPending = true;
                                    bannerDelay = 500;
                                    bannerText = 0xce;
                                    gameState2.hintFlags |= 0x00800000;
                                }
                            }
                            break;
                        case 9:
                            activeSlot2 -= dt;
                            if (activeSlot2 < 0) {
                                // pendingClicks climbs at 100 per ms and is then clamped to
                                // tallyTarget before the stage moves on.
                                if (pendingClicks < tallyTarget) {
                                    pendingClicks += dt * 100;
                                } else {
                                    pendingClicks = tallyTarget;
                                    setEffectStage(10, false);
                                }
                            }
                            break;
                    }
                    if (shakeAmount2 > 0) {
                        shakeAmount2 -= dt * 400;
                        if (shakeAmount2 < 0) {
                            shakeAmount2 = 0;
                        }
                    }
                    if (contentOffset > 0) {
                        contentOffset -= dt * 300;
                        if (contentOffset < 0) {
                            contentOffset = 0;
                        }
                    }
                }
                break;
            default:
                effectFrame = 0;
        }
        if (active) {
            accumulator += dt;
            // tickEffects runs in fixed steps of 0x21 ms, and any leftover time carries to the
            // next frame. For example, dt 70 gives two ticks and 4 ms carried.
            while (accumulator >= 0x21) {
                tickEffects();
                accumulator -= 0x21;
            }
            if (bannerPending) {
                bannerDelay -= dt;
                if (bannerDelay <= 0) {
                    bannerPending = false;
                    String msg = labels[bannerText];
                    int duration = 8000;
                    // The active tile is paused and its selection dropped while the banner message
                    // is up.
                    if (tiles[activeActorIndex].active) {
                        updateSelection(tiles[activeActorIndex], false);
                        tiles[activeActorIndex].suspended = true;
                    }
                    showMessage(msg, duration);
                    bannerShown = true;
                    bannerHidden = false;
                }
            }
            updateMessageAnim(dt);
            if (bannerShown && !autoPlay && tiles[activeActorIndex].active) {
                bannerShown = false;
                updateSelection(tiles[activeActorIndex], true);
                tiles[activeActorIndex].suspended = false;
            }
            effectFrame++;
        }
    }

    /**
     * This returns false only while effect 16 or 17 is running under autoplay.
     */
    private static boolean isIdleState() {
        int effect = fastForward && effectBlock >= 0 ? effectSlots[effectBlock] : 0;
        if (effect != 16 && effect != 17) {
            return true;
        }
        if (!autoPlay) {
            return true;
        }
        return false;
    }

    private static void setEffectStage(int stage, boolean force) {
        // force re-runs a stage's setup even when it is already current.
        if (stage == effectStage && !force) {
            return;
        }
        effectStage = stage;
        switch (effectStage) {
            case 0:
                activeSlot2 = 1000;
                return;
            case 1:
                return;
            case 2:
                isFadingIn = true;
                return;
            case 3:
                activeSlot2 = 1000;
                effectKind = 2;
                return;
            case 4:
                activeSlot2 = 2000;
                return;
            case 5:
                activeSlot2 = 1000;
                secondFillMeter = 0;
                return;
            case 6:
                activeSlot2 = 0x78;
                if ((gameState2.hintFlags & 0x01000000) == 0) {
                    bannerPending = true;
                    // A delay of 0 makes this hint appear on the next update.
                    bannerDelay = 0;
                    bannerText = 0xcc;
                    gameState2.hintFlags |= 0x01000000;
                }
                return;
            case 7:
                // The tally stage is skipped when canScrollDown is already set or the remaining
                // count is below par.
                if (canScrollDown || (tallyStart - tallySpent) < tallyPar) {
                    setEffectStage(8, true);
                    return;
                }
                activeSlot2 = 2000;
                return;
            case 8:
                // The stage waits 2000 ms only when canPageUp is set and canScrollUp is not yet
                // set; otherwise it goes straight to stage 9.
                if (!canScrollUp && canPageUp) {
                    activeSlot2 = 2000;
                    return;
                }
                else {
                    setEffectStage(9, true);
                    return;
                }
            case 9:
                activeSlot2 = 600;
                int level = 0;
                // deficit is how far the remaining count falls short of par, and each step past 0,
                // 2, 4, 6 and 8 raises the label by one. For example, par 10, start 12 and spent 5
                // leave 7, so the deficit is 3 and labels[198] is chosen.
                int deficit = -(tallyStart - tallySpent - tallyPar);
                if (deficit > 0) {
                    if (deficit > 0) {
                        level += 1;
                    }
                    if (deficit > 2) {
                        level += 1;
                    }
                    if (deficit > 4) {
                        level += 1;
                    }
                    if (deficit > 6) {
                        level += 1;
                    }
                    if (deficit > 8) {
                        level += 1;
                    }
                }
                statusText3 = labels[196 + level];
                tallyTextShown = true;
                // The count target grows with the label length. A 16-character label gives
                // 0x20000, which takes about 1311 ms at 100 per ms.
                tallyTarget = 0x10000 + (statusText3.length() << 12);
                return;
        }
    }
}
