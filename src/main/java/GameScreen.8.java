import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int bufferPos;
    private static int bufferLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[4096];
    private static int pngIndex = 0;
    private static int pngChunkIndex = 1;
    private static boolean[] keyFlags;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int focusIndex = -1;
    private static int focusTarget = -1;
    private static int offsetX;
    private static int offsetY;
    private static int startTick;
    private static int frameTick;
    private static int elapsedTime;
    private static int frameDelta;
    private static int frameCount;
    private static boolean paused;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static byte[] saveData;
    private static int[] commandQueue;
    private static byte inputMode;
    private static int pointerX;
    private static int pointerY;
    private static boolean[] pressedFlags = new boolean[20];
    private static int pressedCount = 0;
    private static boolean canAct;
    private static boolean canSelect;
    private static boolean suspended;
    private static String messageText;
    private static int textX;
    private static int textY;
    private static int gameState;
    private static boolean isRunning;
    private static int[] nodeIds;
    private static Layer[] sprites;
    private static int[] argBuffer;
    private static int spriteCount;
    private static int activeNode;
    private static int previousNode;
    private static int nodeCount;
    private static MenuItem[] effects;
    private static int effectCount;
    private static int effectCapacity;
    private static int scrollPosition;
    private static int scoreBonus;
    private static int animTick;
    private static int mapWidth;
    private static int scrollDistance;
    private static int enemyTotal;
    private static int livesLeft;
    private static int currentPage;
    private static int bonusTimer;
    private static String statusText2;
    private static short[] itemWeights = new short[300];
    private static int comboCount;
    private static int currentLevel;
    private static int[] levelData;
    private static boolean hasSelection;
    private static int[] rowData;
    private static int[] columnData;
    private static CursorState gameState2;
    private static Actor2[] tiles;
    private static int activeActorIndex;
    private static TargetingState gameState3;
    private static boolean inBattle;
    private static boolean controlsEnabled;
    private static boolean confirmHeld;
    private static boolean hintShown;
    private static boolean cursorVisible;
    private static boolean exitRequested;
    private static int attackResult;
    private static boolean highlightedMenu;

    private static void applyUnitFlag(int unitIndex, int flags) {
        if (!isRunning) {
            return;
        }
        if (unitIndex == -1) {
            return;
        }
        // A flag the layer's flagMask does not cover is passed up to the parent; the climb ends
        // when isRunning is false or a parentId of -1 is reached.
        Layer layer = sprites[getCachedOrNone(unitIndex)];
        if ((flags & layer.flagMask) == 0) {
            // not handled by this layer: pass it on to the parent
            applyUnitFlag(layer.parentId, flags);
            return;
        }
        // remember when each flag bit was last set
        int bits = flags;
        // Only the low 24 bits are timed, each under its bit position: flags 128 is bit 7, so it
        // sets flagTimes[7].
        for (int i = 0; i < 24; i++) {
            if ((bits & 1) == 1) {
                layer.flagTimes[i] = frameTick;
            }
            bits >>= 1;
        }
        // Slots 30 and 31 of params hold the node's scroll X and Y, taken when flag 128 or 4096
        // arrives alone.
        if (flags == 128) {
            layer.params[30] = getNodeScrollX(unitIndex);
        }
        if (flags == 4096) {
            layer.params[31] = getNodeScrollY(unitIndex);
        }
        // Children are re-sorted only for a layer with attribute 0x800.
        if ((flags == 4 || flags == 16) && (layer.attributes & 0x800) != 0) {
            sortChildrenByPriority(layer.childIndex);
        }
        if (flags == 131072) {
            // drop every binding that targets this unit
            for (int i = 0; i < effectCount; i++) {
                if (effects[i].targetId == unitIndex) {
                    // Later entries are moved down by copying their fields, not the array
                    // references. i is then stepped back so the entry moved into slot i is checked
                    // too; without that, two adjacent bindings for this unit would leave the
                    // second one in place.
                    effectCount--;
                    for (int j = i; j < effectCount; j++) {
                        effects[j].keyMask = effects[j + 1].keyMask;
                        effects[j].targetId = effects[j + 1].targetId;
                        effects[j].command = effects[j + 1].command;
                        effects[j].readyTime = effects[j + 1].readyTime;
                    }
                    i--;
                }
            }
        }
        int[] argv = layer.args;
        // These two flags still record times and run the steps above, but skip all key handling
        // below.
        if (flags == 1024 || flags == 1048576) {
            return;
        }
        int key = argBuffer[0];
        int move = argv[0];
        if (canAct && !canSelect) {
            if (flags == 1 && !checkButtonPress(pointerX, pointerY, true)) {
                highlightedMenu = true;
            }
            if (flags == 2) {
                int keyStatus = currentScreenType();
                if (!highlightedMenu) {
                    checkButtonPress(pointerX, pointerY, false);
                }
                // && binds tighter than ||, so highlightedMenu gates only the 251 test; keys
                // 196616 and 196 count on their own.
                if (highlightedMenu && isKeyHeld(key, 251) || isKeyHeld(key, 196616) || isKeyHeld(key, 196)) {
                    switch (keyStatus) {
                        case 16:
                        case 17:
                            if (cursorVisible && attackResult == 2) {
                                exitRequested = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // confirmHeld follows key 251: a press (flag 1) sets it and a release (flag 2) clears it.
        if (isKeyHeld(key, 251)) {
            if (flags == 1) {
                confirmHeld = true;
            } else if (flags == 2) {
                confirmHeld = false;
            }
        }
        if (inBattle && controlsEnabled && tiles[activeActorIndex].active && tiles[activeActorIndex].mode == 2
                && tiles[activeActorIndex].ready) {
            int stype = tiles[activeActorIndex].active && tiles[activeActorIndex].mode == 2
                    && tiles[activeActorIndex].ready ? currentScreenType() : -1;
            int keyAction = getKeyAction(stype);
            if (flags == 1 && isKeyHeld(key, 196) && (stype == 16 || stype == 17)) {
                startNewGame2();
                gameState2.selected = -1;
                hasSelection = true;
                applyMove(-1, -1);
            }
            if (move == 36) {
                if (flags == 1) {
                    int key3 = argBuffer[0];
                    if (gameState3.enabled) {
                        Actor2 actor = tiles[activeActorIndex];
                        if (gameState3.targeting) {
                            if (isKeyHeld(key3, 251)) {
                                int x = pointerX;
                                int y = pointerY;
                                gameState3.pointerDown = true;
                                gameState3.dragDistance = 0;
                                gameState3.holdTicks = 0;
                                gameState3.dragSteps = 0;
                                gameState3.startX = x;
                                gameState3.startY = y;
                            } else {
                                handleDirectionalKey(key3);
                            }
                        } else if (isActive(actor)) {
                            // With slot 15 set, key 131083 confirms and 196621 or 196 cancel.
                            // Without it, any of those three confirms, and 251 confirms only once
                            // the actor's step is 0 or less.
                            if (actor.slots[15] != -1) {
                                if (isKeyHeld(key3, 131083)) {
                                    gameState3.confirmed = true;
                                    sendSpriteCommand(1070, false);
                                } else if (isKeyHeld(key3, 196621) || isKeyHeld(key3, 196)) {
                                    gameState3.cancelled = true;
                                    sendSpriteCommand(1070, false);
                                }
                            } else if (!isKeyHeld(key3, 131083) && !isKeyHeld(key3, 196621) && !isKeyHeld(key3, 196)) {
                                if (isKeyHeld(key3, 251)) {
                                    if (actor.step <= 0 && isActive(actor)) {
                                        gameState3.confirmed = true;
                                        sendSpriteCommand(1070, false);
                                        resetKeys();
                                    }
                                }
                            } else {
                                gameState3.confirmed = true;
                                sendSpriteCommand(1070, false);
                                resetKeys();
                            }
                        }
                    }
                } else if (flags == 2) {
                    int key3 = argBuffer[0];
                    if (gameState3.enabled && gameState3.targeting) {
                        if (isKeyHeld(key3, 251)) {
                            handlePointerPressed(pointerX, pointerY);
                        } else if (isKeyHeld(key3, 131083)) {
                            handleTargetAction(gameState3.targetX, gameState3.targetY, true);
                        }
                    }
                }
            }
            if (!hintShown && flags == 1 && isKeyHeld(key, 196)) {
                destroy();
            }
            if (flags == 1 && isKeyHeld(key, 196616)) {
                if (keyAction != 0) {
                    selectHint();
                    return;
                }
                playToneFor(true);
                resetKeys();
            } else if (flags == 1 && (isKeyHeld(key, 196621) || isKeyHeld(key, 196))) {
                if (keyAction != 0) {
                    handleDirectionalInput();
                    return;
                }
                playToneFor(false);
                resetKeys();
            } else if (flags != 4 && (flags != 1 || !isKeyHeld(key, 251))) {
                if (!isKeyHeld(key, 131083) && !isKeyHeld(key, 196616) && !isKeyHeld(key, 251)) {
                    // Key 131076 moves back (shiftCursor(-1) or moveCursor(1)) and key 131078
                    // moves forward (shiftCursor(1) or moveCursor(2)). Move codes 8, 9 and 11 pass
                    // argv[1] to onKeyPress instead.
                    if (isKeyHeld(key, 131076)) {
                        if (flags == 1) {
                            int arg1 = argv[1];
                            if (move != 8 && move != 9 && move != 11) {
                                if (move == 10) {
                                    shiftCursor(-1);
                                } else {
                                    moveCursor(1);
                                }
                            } else {
                                onKeyPress(arg1);
                            }
                            sendSpriteCommand(1068, false);
                            return;
                        }
                    } else if (isKeyHeld(key, 131078) && flags == 1) {
                        int arg1 = argv[1];
                        if (move != 8 && move != 9 && move != 11) {
                            if (move == 10) {
                                shiftCursor(1);
                            } else {
                                moveCursor(2);
                            }
                        } else {
                            onKeyPress(arg1);
                        }
                        sendSpriteCommand(1068, false);
                    }
                } else if (flags == 64 && isKeyHeld(key, 251)) {
                    int arg1 = argv[1];
                    switch (move) {
                        case 4:
                        case 5:
                        case 12:
                        case 19:
                        case 44:
                            if (arg1 != -1 && gameState == 2) {
                                sendSpriteCommand(1070, false);
                                onSelectCell(arg1, 1);
                                return;
                            }
                            break;
                        case 8:
                        case 9:
                        case 11:
                            if (isKeyHeld(key, 251)) {
                                onKeyPress(arg1);
                                sendSpriteCommand(1070, false);
                                return;
                            }
                            break;
                        case 10:
                            if (isKeyHeld(key, 251)) {
                                // toggle the option stored in save slot 2
                                saveData[2] = (byte) (saveData[2] == 0 ? 64 : 0);
                                dispatchKey(2);
                                sendSpriteCommand(1070, false);
                            }
                            break;
                        case 13:
                            moveCursor(1);
                            return;
                        case 14:
                            moveCursor(2);
                            return;
                        case 15:
                            moveCursor(4);
                            return;
                        case 16:
                            moveCursor(5);
                            return;
                        case 20:
                            playToneFor(true);
                            return;
                        case 21:
                            playToneFor(false);
                            return;
                        case 28:
                            selectHint();
                            return;
                        case 29:
                            handleDirectionalInput();
                            return;
                        // With the active actor's slot 15 set this only breaks; otherwise it falls
                        // through to end the turn like case 37.
                        case 39:
                            if (tiles[activeActorIndex].active && tiles[activeActorIndex].slots[15] != -1) {
                                break;
                            }
                        case 37:
                            selectEndTurn();
                            return;
                        case 38:
                            selectUndo();
                            return;
                        default:
                            break;
                    }
                    // Flag 64 with key 251 always ends here, whether or not a move code matched.
                    return;
                }
            } else if ((move == 4 || move == 8 || move == 9 || move == 11 || move == 10 || move == 5 || move == 44)
                    && tiles[activeActorIndex].mode == 2) {
                sendSpriteCommand(1068, false);
                setSelection(tiles[activeActorIndex], unitIndex, true);
                return;
            }
            return;
        }
    }

    private static boolean tryMove(int key, boolean record) {
        int oldSelectedIndexA = activeNode;
        // The state is captured before setState2 runs, so the check below sees the state at entry.
        int oldSelectedIndex = gameState;
        setState2(1);
        // applyUnitFlag reads the key from argBuffer[0], so it has to be stored before the call.
        argBuffer[0] = key;
        applyUnitFlag(activeNode, record ? 1 : 2);
        // 0: nothing happened, 1: focus moved, 2: binding fired, 3: blocked
        int result = 0;
        if (oldSelectedIndex == 1 || isKeyHeld(key, 196)) {
            int moveResult = 0;
            if (record) {
                boolean bindingFired = false;
                int round = 0;
                int target;
                // fire the bindings matching this key one at a time until none is left
                do {
                    // Each pass fires only the round-th binding that matches, then scans again
                    // from the start, so bindings are fired one per pass in list order. The loop
                    // ends on the first pass that finds no further match. A later binding's result
                    // overwrites an earlier one's.
                    int found = -1;
                    int matchIndex = 0;
                    for (int pos = 0; pos < effectCount; pos++) {
                        if (isKeyHeld(key, effects[pos].keyMask) && isSpriteActive(effects[pos].targetId)
                                && frameTick > effects[pos].readyTime) {
                            if (matchIndex == round) {
                                dispatchCommand(effects[pos].targetId, effects[pos].command);
                                found = effects[pos].targetId;
                            }
                            matchIndex++;
                        }
                    }
                    target = found;
                    if (found != -1) {
                        bindingFired = true;
                        // The result is 3 when the target is inactive or has attribute 0x400, and
                        // 2 otherwise.
                        if (isSpriteActive(target) && (sprites[getCachedOrNone(target)].attributes & 0x400) == 0) {
                            moveResult = 2;
                        } else {
                            moveResult = 3;
                        }
                    }
                    round++;
                } while (target != -1);
                if (!bindingFired) {
                    boolean inDirFlag = false;
                    int before = activeNode;
                    if (isKeyHeld(key, 131074)) {
                        moveFocusDirection(0, 1);
                        inDirFlag = true;
                    } else if (isKeyHeld(key, 131072)) {
                        moveFocusDirection(0, -1);
                        inDirFlag = true;
                    } else if (isKeyHeld(key, 131076)) {
                        moveFocusDirection(-1, 0);
                        inDirFlag = true;
                    } else if (isKeyHeld(key, 131078)) {
                        moveFocusDirection(1, 0);
                        inDirFlag = true;
                    } else if (isKeyHeld(key, 196616)) {
                        applyUnitFlag(activeNode, 64);
                    }
                    // A focus move between two sprites that both carry 0x400 counts as blocked
                    // (3); any other actual move counts as 1.
                    if (inDirFlag && before != activeNode) {
                        boolean targetIsSelf = (sprites[getCachedOrNone(before)].attributes & 0x400) != 0;
                        boolean otherIsSelf = (sprites[getCachedOrNone(activeNode)].attributes & 0x400) != 0;
                        if (targetIsSelf && otherIsSelf) {
                            moveResult = 3;
                        } else {
                            moveResult = 1;
                        }
                    }
                }
            }
            result = moveResult;
        }
        boolean wasInverse = false;
        if (oldSelectedIndexA != -1 && isSpriteActive(oldSelectedIndexA)) {
            wasInverse = (sprites[getCachedOrNone(oldSelectedIndexA)].attributes & 0x400) != 0;
        }
        updateAnimations();
        // A focus move (1) always returns true. Otherwise the result is true unless the key was
        // blocked or the sprite focused at entry had 0x400.
        return result != 3 && !wasInverse || result == 1;
    }

    private static boolean isScrollAnimating() {
        // True while frameTick is below start tick plus duration.
        if (mapWidth + animTick > frameTick) {
            return true;
        }
        return false;
    }

    private static void startScroll(int duration, int target) {
        // The current position becomes the base and the start tick is stored. Clearing the
        // velocity makes the timed scroll take over from free scrolling.
        scoreBonus = scrollPosition;
        mapWidth = frameTick;
        scrollDistance = target;
        animTick = duration;
        enemyTotal = 0;
    }

    private static void addScrollVelocity(int v) {
        enemyTotal += v;
        // Clearing the distance makes the position rest at the base once the velocity reaches 0.
        scrollDistance = 0;
    }

    private static void clampScroll2() {
        if (scrollPosition < 0) {
            scrollPosition = 0;
            return;
        }
        // Positions are fixed point with 10 fraction bits. The upper bound is the last item
        // weight: a weight of 5 caps the position at 5120.
        if (comboCount > 0 && scrollPosition > itemWeights[comboCount - 1] << 10) {
            scrollPosition = itemWeights[comboCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (statusText2 == null) {
            return;
        }
        if (mapWidth + animTick > frameTick && animTick != 0) {
            // eased scroll towards the target over animTick ticks
            int half = animTick >> 1;
            int x = frameTick - mapWidth - half;
            int x2 = x < 0 ? -x : x;
            int t = half - x2;
            int eased = t * t / half;
            int xx = half - eased;
            if (x < 0) {
                xx = -xx;
            }
            int pos = xx + half;
            scrollPosition = scoreBonus + pos * scrollDistance / animTick;
            return;
        }
        if (enemyTotal != 0) {
            // free scrolling with friction, in steps of 10 time units
            livesLeft += frameDelta;
            while (livesLeft > 10) {
                scoreBonus = scrollPosition += enemyTotal;
                // Each step keeps 920/1024 of the velocity (1000 becomes 898). Values between -9
                // and 9 snap to 0 so the scroll stops.
                if ((enemyTotal = enemyTotal * 920 >> 10) > -10 && enemyTotal < 10) {
                    enemyTotal = 0;
                }
                clampScroll2();
                livesLeft -= 10;
            }
        } else {
            scrollPosition = scoreBonus + scrollDistance;
        }
        clampScroll2();
        for (int i = 0; i < comboCount; i++) {
            // This reads itemWeights[i + 1], so the table needs comboCount + 1 entries. A position
            // outside every range leaves currentLevel unchanged.
            if (itemWeights[i] <= scrollPosition >> 10 && itemWeights[i + 1] > scrollPosition >> 10) {
                currentLevel = i;
                return;
            }
        }
    }

    private static void setPage(int page, boolean force) {
        if (force) {
            // Only a forced change also moves bonusTimer to the new page.
            bonusTimer = page;
        }
        currentPage = page;
    }
}
