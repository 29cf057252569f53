import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int colorCount;
    private static int chunkLength;
    private static int chunkOffset;
    /**
     * These are chunk type names from the PNG format, held as byte arrays.
     */
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int imageWidth;
    private static boolean hasTransparency;
    private static int imageHeight;
    private static byte[] dataBuffer = new byte[90005];
    private static int dataStart = 0;
    private static int dataEnd = 0;
    private static int dataPos = 0;
    private static int dataStep = 1;
    private static int frameCounter;
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static int viewX;
    private static int viewY;
    private static int tickCount;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorSpeed;
    private static byte[] settings;
    private static short[] stateTable;
    private static boolean loadingScreenReady;
    private static int gridLeft;
    private static int gridTop;
    private static int gridWidth;
    private static int gridHeight;
    private static String[] texts = new String[245];
    private static boolean[] flags = new boolean[304];
    private static Graphics graphics;
    private static boolean menuActive;
    private static boolean gameActive;
    private static Scene scene;
    private static boolean redrawAll;
    private static boolean screenStackReady;
    /**
     * The stack holds up to five states, with screenDepth indexing the top. Every read here falls
     * back to state 0 when the stack isn't ready or screenDepth is negative.
     */
    private static int[] screenStack = new int[5];
    private static int[] layoutValues = new int[11];
    private static int screenDepth;
    private static int selectedOption;
    private static int nextState;
    private static int pendingState;
    private static int[] levelOrder;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int textX;
    private static int textY;
    private static int textWidthValue;
    private static int textLines;
    private static int textScroll;
    private static int messageId;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int effectTimer;
    private static boolean effectsPaused;
    private static short[] eventData = new short[80];
    private static int markerFrame;
    private static int markerTimer;
    private static int loadingFrame;
    private static int loadProgress;
    private static boolean backgroundHidden;
    private static int currentLevel;
    private static int soundMode;
    private static boolean musicLoop;
    private static int levelMusic;
    private static boolean exitReached;
    private static Progress progress;
    private static boolean gateCompleted;
    private static int resultLevel;
    private static int resultMoves;
    private static int resultTime;
    private static int resultSteps;
    private static int resultStepLimit;
    private static int resultStepMargin;
    private static int resultBonus;
    private static int resultPreviousScore;
    private static boolean resultHadTimeMedal;
    private static boolean resultHadPerfectMedal;
    private static boolean resultPerfect;
    private static boolean screenPushed;
    private static Slot[] slots;
    private static int currentSlot;
    private static int otherSlot;
    private static WorldMap worldMap;
    private static boolean editMode;
    private static boolean editing;
    private static int lastScreenDepth;
    private static boolean slotPending;
    private static int pendingSlot;
    private static boolean replaying;
    private static int[] history;
    private static int historySize;
    private static boolean overlayClosing;
    private static boolean loadingOverlay;
    private static boolean levelStarting;
    private static boolean slotBlocked;
    private static int clockNow;
    private static int clockStart;
    private static boolean alternateExit;
    private static boolean customLevel;
    private static int levelTimer;
    private static boolean levelRunning;
    private static int levelSteps;
    private static int stepLimit;
    private static int stepMargin;
    private static int levelBonus;
    private static int levelMoves;
    private static boolean effectsActive;

    /**
     * Dispatches on action. 0 moves toward target, 1 stores target as pendingSlot, 2 goes to slot
     * -9, 3 clears screenPushed and resets the highlight, and 4 sets slotBlocked. editMode and
     * editing decide which of these apply.
     */
    private static void handleSlotAction(int target, int action) {
        if (editMode) {
            if (action == 0 && !replaying) {
                cancelPending();
            }
            if (editing) {
                switch (action) {
                    case 0:
                        {
                            resetInput();
                            boolean special = isSpecial(target) && isSpecial(pendingSlot);
                            boolean pushed;
                            // A depth no lower than on the previous call counts as a forward push.
                            // lastScreenDepth is updated right after, ready for the next call.
                            if (screenDepth < lastScreenDepth) {
                                pushed = false;
                            } else {
                                pushed = true;
                            }
                            screenPushed = pushed;
                            lastScreenDepth = screenDepth;
                            if (slots[currentSlot].active && (!special || slots[currentSlot].mode != 3)) {
                                applyResult(special);
                            }
                            if (slotPending) {
                                slotPending = false;
                            }
                            // Each forward move appends a -1 entry to history and each backward
                            // move drops one, so historySize follows the depth changes.
                            if (pushed) {
                                history[historySize] = -1;
                                historySize++;
                            } else {
                                historySize--;
                            }
                            if (pushed && target == 0 && !replaying) {
                                pushHistory(0);
                            }
                            boolean movedForward = pushed;
                            int destination = target;
                            int handled;
                            // gateCompleted is consumed exactly once: message 13 is shown and the
                            // move is skipped for this call.
                            if (gateCompleted) {
                                gateCompleted = false;
                                showMessage(13);
                                handled = 1;
                            } else {
                                if (movedForward && destination == 2) {
                                    setModeEntry();
                                    exitReached = true;
                                }
                                handled = 0;
                            }
                            int wasHandled = handled;
                            // A forward move to target 0 always drops the special flag.
                            if (handled == 0 && pushed && target == 0) {
                                special = false;
                            }
                            if (wasHandled == 0) {
                                moveSlot(target, pushed, special);
                                return;
                            }
                            break;
                        }
                    case 1:
                        slotPending = true;
                        pendingSlot = target;
                        return;
                    case 2:
                        // If either active slot already holds -9, the jump is refused and handled
                        // as action 4.
                        if (slots[currentSlot].active && slots[currentSlot].value == -9 || slots[otherSlot].active && slots[otherSlot].value == -9) {
                            handleSlotAction(target, 4);
                            return;
                        }
                        // The current value is remembered so it can be returned to after leaving
                        // -9.
                        pendingSlot = slots[currentSlot].value;
                        screenPushed = true;
                        moveSlot(-9, true, isSpecial(-9));
                        return;
                    case 3:
                        screenPushed = false;
                        if (slots[currentSlot].active && slots[currentSlot].mode != 3) {
                            setHighlight(isSpecial(slots[currentSlot].value));
                        }
                        break;
                    case 4:
                        slotBlocked = true;
                        return;
                    default:
                        break;
                }
                return;
            }
            if (action == 4) {
                slotBlocked = true;
                return;
            }
            // Slots of kind 6 never start editing from here.
            if (action == 0 && slotKind(target) != 6) {
                editing = true;
                beginEdit();
                int placeAt = target;
                setEditing(false);
                placeSlot(placeAt, slots[currentSlot], true);
                animateSlot(slots[currentSlot], 2);
                return;
            }
        } else {
            switch (action) {
                case 2:
                    // Here the jump to -9 always happens; this branch only decides whether slots
                    // are restored first.
                    if (slots[currentSlot].active && slots[currentSlot].value == -9 || slots[otherSlot].active && slots[otherSlot].value == -9) {
                        restoreSlots();
                        setEditing(true);
                        refreshSlots();
                    } else {
                        cancelPending();
                    }
                    moveSlot(-9, true, false);
                    return;
                case 3:
                    setHighlight(false);
                    historySize = 0;
                    setEditing(true);
                    resumeGame();
                    break;
                default:
                    break;
            }
        }
    }

    private static void changeVolume(int steps) {
        // Volume moves in steps of 8 and wraps around within 0..64.
        int volume;
        // From 64, one step up gives 72 and resets to 0. From 0, one step down gives -8 and the
        // loop lifts it to 56, so 64 is reachable only by stepping upward.
        if ((volume = settings[2] + (steps << 3)) > 64) {
            volume = 0;
        }
        for (; volume < 0; volume += 64) {}
        settings[2] = (byte) volume;
        applySetting(2);
    }

    private static void closeOverlay() {
        if (levelStarting) {
            switch (screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0) {
                // States 16 and 17 are the result states finishLevel selects; leaving them stops
                // and clears effects.
                case 16:
                case 17:
                    stopEffects();
                    clearEffects();
                    effectsActive = false;
                    break;
                default:
                    break;
            }
            resumeGame();
            redrawAll = true;
        } else if (overlayClosing) {
            redrawAll = true;
            resumeGame();
        }
        // Both flags are cleared on every call, so a second call does nothing.
        levelStarting = false;
        overlayClosing = false;
    }

    private static void requestAdvance() {
        worldMap.advanceRequested = true;
        playEffect(1070, false);
    }

    private static void requestSkip() {
        worldMap.skipRequested = true;
        playEffect(1070, false);
    }

    private static void onConfirm() {
        playEffect(1070, false);
        if (isPopupOpen()) {
            openScreen(-1);
            return;
        }
        if (worldMap.hasMarker && worldMap.markerVisible) {
            focusOn(worldMap.markerX, worldMap.markerY, true);
        }
        int target;
        if ((target = findTarget(slots[currentSlot])) != -1) {
            enterNode(target, 1);
        }
        // requestAdvance runs even when no target node was found.
        requestAdvance();
    }

    private static void onBack() {
        playEffect(1070, false);
        if (isPopupOpen()) {
            if (!isPopupOpen() || !handleBack(197, screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0)) {
                if (screenDepth > 0) {
                    popScreen();
                    return;
                }
                if (!menuActive) {
                    showDialog(5, 1);
                    return;
                }
                redrawAll = true;
            }
            return;
        }
        if (!isMapState(screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0) && (screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0) != 2) {
            if ((screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0) == 13 && !worldMap.markerVisible) {
                requestSkip();
            }
        } else {
            if (!menuActive) {
                // At state 0 outside the menu, back opens dialog 5 instead of popping a screen.
                if ((screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0) == 0) {
                    showDialog(5, 1);
                    return;
                }
                // Leaving map state 13 runs commands 1, 9, 5, 10 and 0 in exactly this order.
                if ((screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0) == 13) {
                    runCommand(1, -1, -1);
                    runCommand(9, -1, -1);
                    runCommand(5, -1, -1);
                    runCommand(10, -1, -1);
                    runCommand(0, -1, -1);
                    return;
                }
                popScreen();
                return;
            }
            if (!gameActive && menuActive) {
                if ((screenStackReady && screenDepth >= 0 ? screenStack[screenDepth] : 0) == 2) {
                    startLevel();
                    return;
                }
                popScreen();
                return;
            }
        }
    }

    private static void resetModeEntry() {
        stateTable[2084] = 0;
    }

    private static void applySound(int volume, int enabled, boolean restart) {
        // While menuActive is set, only effect 1025 plays, whatever the volume.
        if (menuActive) {
            playEffect(1025, false);
            return;
        }
        if (volume == 0) {
            stopMusic();
            return;
        }
        if (enabled != 0) {
            playMusic(256, 0, restart, true);
        }
    }

    private static void startLevel() {
        // Setting levelStarting makes the next closeOverlay resume the game and redraw everything.
        levelStarting = true;
        resetInput();
        levelTimer = 0;
        exitReached = false;
        resetLevel();
        levelRunning = true;
        if (!customLevel) {
            loadLevel(0, true);
        }
        if (customLevel) {
            loadCustomLevel();
        }
        if (levelMusic != -1) {
            playMusic(levelMusic, 0, true, musicLoop);
        }
    }

    /**
     * stateTable[2084] holds 2 after this call and 0 after resetModeEntry. finishLevel and forward
     * moves to target 2 both set it.
     */
    private static void setModeEntry() {
        stateTable[2084] = 2;
    }

    private static void unlockAchievement(int id, boolean notify) {
        // The OR makes repeated unlocks harmless. Progress is saved on every unlock as well as
        // once more at the end of checkAchievements.
        progress.achievementsEarned |= 1 << id;
        saveProgress();
    }

    /**
     * Only map nodes of type 0 among the first 30 are counted. Achievement n is skipped when bit n
     * of achievementsSeen is set, so achievement 5 tests 0x20.
     */
    private static void checkAchievements() {
        int starredLevels = 0;
        int topLevels = 0;
        int timeMedals = 0;
        int perfectMedals = 0;
        int goodLevels = 0;
        for (int level = 0; level < 30; level++) {
            int index = level;
            if (worldMap.nodes[index].type == 0) {
                int score;
                // The thresholds nest: 3 counts as starred, 6 as good and 10 as top, so a level at
                // 10 is counted in all three.
                if ((score = progress.levels[index].score) >= 3) {
                    starredLevels++;
                    if (score >= 6) {
                        goodLevels++;
                    }
                    if (score >= 10) {
                        topLevels++;
                    }
                }
                if (progress.levels[index].timeMedal) {
                    timeMedals++;
                }
                if (progress.levels[index].perfectMedal) {
                    perfectMedals++;
                }
            }
        }
        if ((progress.achievementsSeen & 0x20) == 0 && goodLevels >= 5) {
            unlockAchievement(5, true);
        }
        if ((progress.achievementsSeen & 1) == 0 && (progress.bonusFound & 2) != 0) {
            unlockAchievement(0, true);
        }
        if ((progress.achievementsSeen & 2) == 0) {
            int allFound = 1;
            // Bonus bits 0 to 4 must all be set; the first clear bit ends the scan.
            for (int bit = 0; bit < 5; bit++) {
                if (((progress.bonusFound & 1 << bit) != 0 ? 1 : 0) == 0) {
                    allFound = 0;
                    break;
                }
            }
            if (allFound != 0) {
                unlockAchievement(1, true);
            }
        }
        // This needs all 30 nodes to be of type 0 and starred, because only those are counted.
        // Achievements 4, 7 and 9 carry the same condition.
        if ((progress.achievementsSeen & 4) == 0 && starredLevels == 30) {
            unlockAchievement(2, true);
        }
        if ((progress.achievementsSeen & 8) == 0 && topLevels >= 15) {
            unlockAchievement(3, true);
        }
        if ((progress.achievementsSeen & 0x10) == 0 && topLevels == 30 && starredLevels == 30) {
            unlockAchievement(4, true);
        }
        if ((progress.achievementsSeen & 0x40) == 0 && timeMedals >= 15) {
            unlockAchievement(6, true);
        }
        if ((progress.achievementsSeen & 0x80) == 0 && timeMedals == 30 && starredLevels == 30) {
            unlockAchievement(7, true);
        }
        if ((progress.achievementsSeen & 0x100) == 0 && perfectMedals >= 15) {
            unlockAchievement(8, true);
        }
        if ((progress.achievementsSeen & 0x200) == 0 && perfectMedals == 30 && starredLevels == 30) {
            unlockAchievement(9, true);
        }
        saveProgress();
    }

    private static void finishLevel(boolean success) {
        if (success) {
            int level = resultLevel = currentLevel;
            resultBonus = levelBonus;
            resultHadTimeMedal = progress.levels[level].timeMedal;
            resultHadPerfectMedal = progress.levels[level].perfectMedal;
            resultPreviousScore = progress.levels[level].score;
            resultMoves = levelMoves;
            resultTime = clockNow - clockStart;
            resultSteps = levelSteps;
            resultStepLimit = stepLimit;
            resultStepMargin = stepMargin;
            int rating = computeRating(resultMoves, resultTime);
            // Scores from a finished run start at 6, so rating 4 gives 10, the top threshold that
            // checkAchievements counts.
            int newScore = rating + 6;
            // The margin tightens the limit. With limit 50 and margin 5, at most 45 steps earn the
            // time medal.
            int withinLimit = resultSteps <= resultStepLimit - resultStepMargin ? 1 : 0;
            int bonusMissing = resultBonus != -1 && (progress.bonusFound & 1 << resultBonus) == 0 ? 1 : 0;
            int primaryExit = !alternateExit ? 1 : 0;
            int firstLink = worldMap.nodes[level].linkCount > 0 ? worldMap.nodes[level].links[0].target : -1;
            int secondLink = worldMap.nodes[level].linkCount > 1 ? worldMap.nodes[level].links[1].target : -1;
            // The exit actually taken must reach its required rating; the other exit, or a missing
            // one, only needs 1.
            int firstRequired = primaryExit != 0 && firstLink != -1 ? requiredRating(firstLink) : 1;
            int secondRequired = primaryExit == 0 && secondLink != -1 ? requiredRating(secondLink) : 1;
            int perfect;
            // Operator precedence makes this 1 only when three things hold: the run rated 4 or the
            // level already scores 10, the step limit was met or a time medal is already held, and
            // the level's bonus item, if any, is already found. resultPerfect also requires that
            // no perfect medal is held yet.
            resultPerfect = (perfect = rating != 4 && progress.levels[level].score != 10 || withinLimit == 0 && !progress.levels[level].timeMedal || bonusMissing != 0 ? 0 : 1) != 0
                    && !progress.levels[level].perfectMedal;
            int perfectFlag = perfect;
            int limitFlag = withinLimit;
            int secondNeeded = secondRequired;
            int firstNeeded = firstRequired;
            int scoreValue = newScore;
            int levelIndex = level;
            // Score and medals only ever improve, so a worse run leaves the saved record
            // unchanged.
            int improveScore = progress.levels[levelIndex].score < scoreValue ? 1 : 0;
            int earnTime = limitFlag != 0 ? !progress.levels[levelIndex].timeMedal ? 1 : 0 : 0;
            int earnPerfect = perfectFlag != 0 ? !progress.levels[levelIndex].perfectMedal ? 1 : 0 : 0;
            int linkCount;
            int linkA = (linkCount = worldMap.nodes[levelIndex].linkCount) >= 1 ? worldMap.nodes[levelIndex].links[0].target : -1;
            int linkB = linkCount >= 2 ? worldMap.nodes[levelIndex].links[1].target : -1;
            // Linked scores are only raised, never lowered, so replaying a level cannot undo a
            // neighbour's progress.
            int raiseA = linkA != -1 ? progress.levels[linkA].score < firstNeeded ? 1 : 0 : 0;
            int raiseB = linkB != -1 ? progress.levels[linkB].score < secondNeeded ? 1 : 0 : 0;
            if (improveScore != 0) {
                progress.levels[levelIndex].score = scoreValue;
            }
            if (earnTime != 0) {
                progress.levels[levelIndex].timeMedal = true;
            }
            if (earnPerfect != 0) {
                progress.levels[levelIndex].perfectMedal = true;
            }
            if (raiseA != 0) {
                progress.levels[linkA].score = firstNeeded;
            }
            if (raiseB != 0) {
                progress.levels[linkB].score = secondNeeded;
            }
            // Progress is saved before the events below are built. The comparisons against the
            // map's ratings and shown flags therefore see the new scores.
            saveProgress();
            checkAchievements();
            int shownLevel = resultLevel;
            // posY 473 or more gives 1, since 473 + 7 = 480; a smaller posY gives 0.
            int lowerHalf = worldMap.nodes[shownLevel].posY + 7 < 480 ? 0 : 1;
            selectNode(shownLevel);
            clearQueue();
            queueEvent(17, -1, -1);
            queueEvent(2, lowerHalf, -1);
            queueEvent(1, 2, -1);
            int node = shownLevel;
            int scoreImproved = worldMap.nodes[node].rating < progress.levels[node].score ? 1 : 0;
            int newTimeMedal = progress.levels[node].timeMedal ? !worldMap.nodes[node].timeMedalShown && !worldMap.nodes[node].timeMedalPending ? 1 : 0 : 0;
            int newPerfectMedal = progress.levels[node].perfectMedal ? !worldMap.nodes[node].perfectMedalShown && !worldMap.nodes[node].perfectMedalPending ? 1 : 0 : 0;
            int exitA = worldMap.nodes[node].linkCount >= 1 ? worldMap.nodes[node].links[0].target : -1;
            int exitB = worldMap.nodes[node].linkCount == 2 ? worldMap.nodes[node].links[1].target : -1;
            int exitAOpened = exitA != -1 && worldMap.nodes[exitA].rating < progress.levels[exitA].score ? 1 : 0;
            int exitBOpened = exitB != -1 && worldMap.nodes[exitB].rating < progress.levels[exitB].score ? 1 : 0;
            int specialNode = node == 2 && worldMap.nodes[node].rating < 6 ? 1 : 0;
            // With no outgoing links and bit 0 of extraFlags clear, message 163 or 164 is shown,
            // chosen by the node's half as above.
            int deadEnd = exitA == -1 && exitB == -1 && ((progress.extraFlags & 1) != 0 ? 1 : 0) == 0 ? 1 : 0;
            int nodeCopy = node;
            // Levels that hold one of the five bonus items.
            int bonusBit;
            switch (node) {
                case 5:
                    bonusBit = 0;
                    break;
                case 9:
                    bonusBit = 4;
                    break;
                case 18:
                    bonusBit = 2;
                    break;
                case 22:
                    bonusBit = 3;
                    break;
                case 29:
                    bonusBit = 1;
                    break;
                default:
                    bonusBit = -1;
                    break;
            }
            int bonusIndex = bonusBit;
            int bonusPending;
            // This is queued only while the item's bit in bonusFound is still clear. This method
            // never sets that bit.
            if ((bonusPending = bonusBit != -1 ? (progress.bonusFound & 1 << bonusIndex) == 0 ? 1 : 0 : 0) != 0) {
                queueEvent(0, 250, -1);
                queueEvent(15, 161, -1);
            }
            if (scoreImproved != 0) {
                queueEvent(0, 500, -1);
                queueEvent(10, node, progress.levels[node].score);
            }
            if (newTimeMedal != 0) {
                queueEvent(0, 250, -1);
                queueEvent(11, node, -1);
            }
            if (newPerfectMedal != 0) {
                queueEvent(0, 250, -1);
                queueEvent(12, node, -1);
            }
            if (exitAOpened != 0) {
                queueEvent(0, 1000, -1);
                queueEvent(4, node, -1);
            }
            if (exitAOpened != 0 && exitBOpened != 0) {
                int firstIsHigher;
                int higherExit;
                int lowerExit;
                // Ties favour exitA. The higher-scoring exit is announced first and receives the
                // follow-up events 9 and 4.
                if (progress.levels[exitA].score >= progress.levels[exitB].score) {
                    firstIsHigher = 1;
                    higherExit = exitA;
                    lowerExit = exitB;
                } else {
                    firstIsHigher = 0;
                    higherExit = exitB;
                    lowerExit = exitA;
                }
                int higherScore = progress.levels[higherExit].score;
                int lowerScore = progress.levels[lowerExit].score;
                queueLinkScore(node, firstIsHigher != 0 ? 0 : 1, higherScore);
                queueEvent(0, 1000, -1);
                queueEvent(4, node, -1);
                queueLinkScore(node, firstIsHigher != 0 ? 1 : 0, lowerScore);
                queueEvent(0, 1000, -1);
                if (specialNode != 0) {
                    queueEvent(0, 250, -1);
                    queueEvent(15, 160, -1);
                }
                queueEvent(9, higherExit, 0);
                queueEvent(4, higherExit, -1);
            } else if (exitAOpened != 0) {
                queueLinkScore(node, 0, progress.levels[exitA].score);
            } else if (exitBOpened != 0) {
                queueLinkScore(node, 1, progress.levels[exitB].score);
            }
            if (deadEnd != 0) {
                int messageText = 163 + (worldMap.nodes[node].posY + 7 < 480 ? 0 : 1);
                queueEvent(0, 250, -1);
                queueEvent(15, messageText, -1);
                queueEvent(30, 0, 1);
            }
            startQueue();
            queueEvent(18, -1, -1);
        }
        int state;
        // The state is 17 after success and 16 after failure; closeOverlay stops effects for both.
        nextState = state = success ? 17 : 16;
        setModeEntry();
        changeScreen(false);
    }

    /**
     * Gate -1 skips all map events, but it still rechecks achievements and sets gateCompleted. The
     * next slot move consumes that flag to show message 13.
     */
    private static void completeGate(int gate, int node) {
        int nodeIndex = node;
        int gateIndex = gate;
        if (gate == 1) {
            settings[4] = 1;
            saveSettings();
        }
        checkAchievements();
        if (gateIndex != -1) {
            int shownNode = nodeIndex;
            int gateId = gateIndex;
            int lowerHalf = worldMap.nodes[shownNode].posY + 7 < 480 ? 0 : 1;
            selectNode(shownNode);
            int linkedNode = -1;
            clearQueue();
            queueEvent(17, -1, -1);
            queueEvent(2, lowerHalf, -1);
            queueEvent(1, 2, -1);
            // Text ids run from 180 by gate number, so gate 0 uses 180 and gate 2 uses 182.
            queueEvent(15, gateId + 180, -1);
            queueEvent(0, 125, -1);
            queueEvent(0, 125, -1);
            queueEvent(7, gateId, -1);
            if (gateId != 1) {
                int wanted = gateId;
                int search = 0;
                int found;
                // A node with this gateId must exist. A failed search leaves -1, and indexing
                // nodes with it below throws.
                while (true) {
                    if (search >= worldMap.nodeCount) {
                        found = -1;
                        break;
                    }
                    if (worldMap.nodes[search].gateId == wanted) {
                        found = search;
                        break;
                    }
                    search++;
                }
                linkedNode = found;
                queueEvent(13, gateId, 1);
                if (worldMap.nodes[linkedNode].rating == 2) {
                    int parent = worldMap.nodes[linkedNode].parent;
                    int linkIndex = -1;
                    // There is no break, so if several links point at the node, the last one wins.
                    for (int link = 0; link < worldMap.nodes[parent].linkCount; link++) {
                        if (worldMap.nodes[parent].links[link].target == linkedNode) {
                            linkIndex = link;
                        }
                    }
                    queueEvent(0, 125, -1);
                    queueEvent(20, parent, linkIndex);
                    queueEvent(0, 125, -1);
                    queueEvent(4, linkedNode, -1);
                    queueEvent(10, linkedNode, 3);
                } else {
                    linkedNode = -1;
                }
            } else {
                queueEvent(13, gateId, 1);
                queueEvent(32, -1, -1);
                queueEvent(0, 125, -1);
                queueEvent(15, 185, -1);
            }
            int hasOpen = 0;
            for (int link = 0; link < worldMap.nodes[shownNode].linkCount; link++) {
                if (worldMap.nodes[worldMap.nodes[shownNode].links[link].target].rating <= 1) {
                    hasOpen = 1;
                    break;
                }
            }
            if (hasOpen != 0) {
                queueEvent(0, 125, -1);
                queueEvent(15, 162, -1);
            }
            queueEvent(0, 125, -1);
            startQueue();
            queueEvent(18, -1, -1);
            // This raises the shown node to 5 in both the map and saved progress, and never lowers
            // a higher value.
            if (worldMap.nodes[shownNode].rating < 5) {
                worldMap.nodes[shownNode].rating = 5;
                progress.levels[shownNode].score = 5;
                saveProgress();
            }
            if (linkedNode != -1) {
                // This is written after the queue is built; the queued event 10 already carries
                // the value 3.
                progress.levels[linkedNode].score = 3;
                saveProgress();
            }
        }
        gateCompleted = true;
    }

    private static void applySetting(int setting) {
        switch (setting) {
            case 0:
                applySound(settings[2], settings[0], settings[0] != 0);
                break;
            case 2:
                {
                    byte volume;
                    setVolume(volume = settings[2]);
                    if (settings[0] != 0) {
                        // Dropping volume to 0 also switches sound off. Raising it from 0 while
                        // sound is off switches sound on and restarts the music.
                        if (volume == 0) {
                            settings[0] = 0;
                        }
                        applySound(volume, settings[0], false);
                        break;
                    }
                    if (volume != 0) {
                        settings[0] = 1;
                        applySound(volume, settings[0], true);
                    }
                    break;
                }
            case 5:
                {
                    // This cycles 0, 1, 2, 3 and back to 0; even modes play music and odd modes
                    // stop it. Every branch saves and returns, so the trailing save at the end is
                    // skipped.
                    int mode = (settings[5] + 1) % 4;
                    settings[5] = (byte) mode;
                    soundMode = mode;
                    switch (mode) {
                        case 0:
                        case 2:
                            if (!menuActive) {
                                playMusic(256, 0, false, true);
                            }
                            saveSettings();
                            return;
                        case 1:
                        case 3:
                            stopMusic();
                            saveSettings();
                            return;
                        default:
                            saveSettings();
                            return;
                    }
                }
            default:
                break;
        }
        saveSettings();
    }

    private static void resetSettings() {
        settings[5] = 0;
        soundMode = 0;
        settings[4] = 0;
    }

    private static void drawLoading() {
        if (loadingScreenReady) {
            // Once loadProgress reaches 65536, the background replaces the scene unless it is
            // hidden.
            if (loadProgress >= 65536 && !backgroundHidden) {
                drawBackground();
            } else if (!menuActive && (gameActive || !menuActive) && !loadingOverlay) {
                drawScene();
            } else {
                graphics.setColor(14041152);
                graphics.fillRect(0, 0, 240, 237);
            }
            // The sprite and text are centred as a block around (120, 118) within the 240 by 237
            // area.
            int boxHeight = 67 + fontHeight(4);
            loadingFrame = (loadingFrame + 1) % 10;
            // Ten animation frames start at sprite 71, advancing by one on each call.
            drawSprite(71 + loadingFrame, 120, 118 - (boxHeight >> 1), 17, 0);
            int textTop = 118 + (boxHeight >> 1) - fontHeight(4);
            String text = texts[19];
            int textLeft = 120 - (textWidth(4, text) >> 1);
            // Up to three dots, advancing with the tick counter.
            int dots = 4 * (tickCount % 1023) / 1023;
            // With tickCount % 1023 at 1022, this gives 4088 / 1023 = 3 dots.
            for (int dot = 0; dot < dots; dot++) {
                text = new StringBuffer().append(text).append(".").toString();
            }
            drawText(4, text, textLeft, textTop, 20);
            return;
        }
        drawScene();
        int textTop = 118 - (fontHeight(0) >> 1);
        String dotsText = "......";
        int textLeft = 120 - (textWidth(0, dotsText) >> 1);
        // This shows 1 to 6 dots. A remainder of 0 gives 0 + 1, and 1022 gives 6 * 1022 / 1023 + 1
        // = 6.
        drawText(0, dotsText.substring(0, dotsText.length() * (tickCount % 1023) / 1023 + 1), textLeft, textTop, 20);
    }
}
