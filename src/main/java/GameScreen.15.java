import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int KEY_DIR_UP = 131072;
    private static final int KEY_DIR_RIGHT = 131076;
    private static final int KEY_DIR_DOWN = 131074;
    private static final int KEY_DIR_LEFT = 131078;
    private static final int TARGET_TYPE_NPC = 0;
    private static final int TARGET_TYPE_BUILDING = 1;
    private static final int CURSOR_CENTER_X = 120;
    private static final int CURSOR_CENTER_Y = 147;
    private static int[] pixels;
    private static int gridLeft;
    private static int viewHeight;
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] chunkBuffer = new byte[90005];
    private static int byteCount = 0;
    private static int readPos = 0;
    private static int savedWrapFlag = 0;
    private static int level = 1;
    private static boolean[] hiddenFlags;
    private static int bitCount;
    private static int scrollY;
    private static int boardWidth;
    private static String[] labels = new String[0xf5];
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataSink;
    private static boolean paused = false;
    private static int pointerX;
    private static int lives;
    private static int animTimer;
    private static String message;
    private static int[] cacheRing;
    private static int frameTicks;
    private static int pointerY;
    private static MenuItem[] menuItems;
    private static boolean isPlayingMusic;
    private static boolean musicOn;
    private static boolean fullscreen;
    private static boolean drawHud;
    private static int cursorX;
    private static int cursorY;
    private static boolean vibrationOn;
    private static CommandQueue commandQueue;
    private static int[] animationSeeds;
    private static GameState gameState;
    private static GameState2 gameState3;
    private static boolean[] enabledFlags;
    private static boolean[] bulletReady;
    private static boolean[] keyHeld;
    private static String lastHint;

    private static boolean handleDirectionalKey(int key) {
        boolean handled = false;
        int direction = -1;
        // When several directions are held, right wins, then left, up, down.
        if (isKeyHeld(key, KEY_DIR_RIGHT)) {
            direction = KEY_DIR_RIGHT;
        } else if (isKeyHeld(key, KEY_DIR_LEFT)) {
            direction = KEY_DIR_LEFT;
        } else if (isKeyHeld(key, KEY_DIR_UP)) {
            direction = KEY_DIR_UP;
        } else if (isKeyHeld(key, KEY_DIR_DOWN)) {
            direction = KEY_DIR_DOWN;
        }
        if (direction != -1) {
            if (gameState3.selectionType == -1) {
                // nothing selected yet: pick the active NPC nearest to the view point
                int rx = 0 + (gameState3.cameraX >> 10);
                int ry = -29 + (gameState3.cameraY >> 10);
                int best = -1;
                int bestDist = -1;
                for (int i = 0; i < gameState3.npcCount; i++) {
                    if (gameState3.npcs[i].state >= 1 && i != -1) {
                        int vx = gameState3.npcs[i].x - rx;
                        int vy = gameState3.npcs[i].y - ry;
                        int dist = (vx * vx) + (vy * vy);
                        if (best == -1 || dist < bestDist) {
                            bestDist = dist;
                            best = i;
                        }
                    }
                }
                // Called even when no active NPC exists, with -1.
                selectTarget(best, TARGET_TYPE_NPC);
                if (best != -1) {
                    walkToSprite(best, 0, 240);
                }
            } else {
                // move the selection to the nearest visible target lying in the pressed direction
                int rx = selectedX();
                int ry = selectedY();
                int best = -1;
                int bestDist = -1;
                // The current selection is skipped so a direction press cannot reselect it.
                int skip = gameState3.selectionType == TARGET_TYPE_NPC ? gameState3.selectionIndex : -1;
                for (int i = 0; i < gameState3.npcCount; i++) {
                    // Bit 0 of visibleHalves admits candidates with y below 480, bit 1 the rest; a
                    // candidate whose half bit is clear is never chosen.
                    if (gameState3.npcs[i].state >= 1 && i != skip && (gameState3.visibleHalves & 1 << (gameState3.npcs[i].y + 7 < 480 ? 0 : 1)) != 0) {
                        boolean dirValidate2 = false;
                        int vx = rx - (gameState3.npcs[i].x + 12);
                        int vy = ry - (gameState3.npcs[i].y + 7);
                        switch (direction) {
                            case KEY_DIR_UP /*131072*/:
                                // Screen y grows downward and v points from the candidate to the
                                // reference, so positive vy means the candidate is above. Each
                                // test keeps a 90-degree cone around the pressed direction; a
                                // candidate exactly on a diagonal falls in none.
                                dirValidate2 = abs(vx) < vy;
                                break;
                            case KEY_DIR_RIGHT /*131076*/:
                                dirValidate2 = abs(vy) < vx;
                                break;
                            case KEY_DIR_DOWN /*131074*/:
                                dirValidate2 = abs(vx) < -vy;
                                break;
                            case KEY_DIR_LEFT /*131078*/:
                                dirValidate2 = abs(vy) < -vx;
                                break;
                        }
                        if (dirValidate2) {
                            int dist = ((gameState3.npcs[i].x - rx) * (gameState3.npcs[i].x - rx)) + ((gameState3.npcs[i].y - ry) * (gameState3.npcs[i].y - ry));
                            if (best == -1 || dist < bestDist) {
                                bestDist = dist;
                                best = i;
                            }
                        }
                    }
                }
                int bestNPC = best;
                int bestBuilding = -1;
                int bestBuildingDist = -1;
                int skip2 = gameState3.selectionType == TARGET_TYPE_BUILDING ? gameState3.selectionIndex : -1;
                for (int i2 = 0; i2 < gameState3.buildingCount; i2++) {
                    boolean dirValidate = false;
                    // Buildings count only in state 0, NPCs only in state 1 or above; building
                    // sizes come from sprite index 608 + sprite.
                    if (gameState3.buildings[i2].state == 0 && i2 != skip2 && (gameState3.visibleHalves & 1 << (gameState3.buildings[i2].y + (spriteHeight(608 + gameState3.buildings[i2].sprite) >> 1) < 480 ? 0 : 1)) != 0) {
                        int vx2 = rx - (gameState3.buildings[i2].x + (spriteWidth(608 + gameState3.buildings[i2].sprite) >> 1));
                        int vy2 = ry - (gameState3.buildings[i2].y + (spriteHeight(608 + gameState3.buildings[i2].sprite) >> 1));
                        switch (direction) {
                            case KEY_DIR_UP /*131072*/:
                                dirValidate = abs(vx2) < vy2;
                                break;
                            case KEY_DIR_RIGHT /*131076*/:
                                dirValidate = abs(vy2) < vx2;
                                break;
                            case KEY_DIR_DOWN /*131074*/:
                                dirValidate = abs(vx2) < -vy2;
                                break;
                            case KEY_DIR_LEFT /*131078*/:
                                dirValidate = abs(vy2) < -vx2;
                                break;
                        }
                        if (dirValidate) {
                            int dist2 = ((gameState3.buildings[i2].x - rx) * (gameState3.buildings[i2].x - rx)) + ((gameState3.buildings[i2].y - ry) * (gameState3.buildings[i2].y - ry));
                            if (bestBuilding == -1 || dist2 < bestBuildingDist) {
                                bestBuildingDist = dist2;
                                bestBuilding = i2;
                            }
                        }
                    }
                }
                // An NPC wins if it is the only one found or strictly closer than the best
                // building; a tie goes to the building. With neither found the selection stays,
                // but the key still counts as handled.
                if ((bestNPC == -1 || bestBuilding == -1) ? bestNPC != -1 : (gameState3.npcs[bestNPC].x - rx) * (gameState3.npcs[bestNPC].x - rx) + (gameState3.npcs[bestNPC].y - ry) * (gameState3.npcs[bestNPC].y - ry) < (gameState3.buildings[bestBuilding].x - rx) * (gameState3.buildings[bestBuilding].x - rx) + (gameState3.buildings[bestBuilding].y - ry) * (gameState3.buildings[bestBuilding].y - ry)) {
                    handleTargetAction(bestNPC, TARGET_TYPE_NPC, false);
                } else if (bestBuilding != -1) {
                    handleTargetAction(bestBuilding, TARGET_TYPE_BUILDING, false);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Returns 0 when nothing is selected.
     */
    private static int selectedX() {
        switch (gameState3.selectionType) {
            case TARGET_TYPE_NPC /*0*/:
                return gameState3.npcs[gameState3.selectionIndex].x + 12;
            case TARGET_TYPE_BUILDING /*1*/:
                return gameState3.buildings[gameState3.selectionIndex].x + (spriteWidth(608 + gameState3.buildings[gameState3.selectionIndex].sprite) >> 1);
            default:
                return 0;
        }
    }

    private static int selectedY() {
        switch (gameState3.selectionType) {
            case TARGET_TYPE_NPC /*0*/:
                // The reference point is 4 pixels below the centre used when testing candidates.
                return gameState3.npcs[gameState3.selectionIndex].y + 7 + 4;
            case TARGET_TYPE_BUILDING /*1*/:
                return gameState3.buildings[gameState3.selectionIndex].y + (spriteHeight(608 + gameState3.buildings[gameState3.selectionIndex].sprite) >> 1) + 4;
            default:
                return 0;
        }
    }

    private static void centerOnSprite(int target) {
        Npc npc = gameState3.npcs[target];
        setTargetPosition(npc.x + 12, npc.y + 7);
    }

    private static int walkToSprite(int target, int type, int speed) {
        int res;
        // Type 0 derives the walk time from distance and speed; any other type uses speed itself
        // as the time.
        if (type == 0) {
            res = walkToPoint(gameState3.npcs[target].x + 12, gameState3.npcs[target].y + 7, speed);
        } else {
            queueWalk(gameState3.npcs[target].x + 12, gameState3.npcs[target].y + 7, speed);
            res = speed;
        }
        return res;
    }

    private static int walkToItem(int target, int type, int speed) {
        int res;
        if (type == 0) {
            res = walkToPoint(gameState3.buildings[target].x + (spriteWidth(608 + gameState3.buildings[target].sprite) >> 1), gameState3.buildings[target].y + (spriteHeight(608 + gameState3.buildings[target].sprite) >> 1),
                    speed);
        } else {
            queueWalk(gameState3.buildings[target].x + (spriteWidth(608 + gameState3.buildings[target].sprite) >> 1), gameState3.buildings[target].y + (spriteHeight(608 + gameState3.buildings[target].sprite) >> 1), speed);
            res = speed;
        }
        return res;
    }

    private static void setTargetPosition(int targetX, int targetY) {
        // Clearing the time left cancels any walk in progress before the camera jumps.
        gameState3.moveTimeLeft = 0;
        gameState3.cameraX = targetX << 10;
        gameState3.cameraY = targetY << 10;
        initBounds();
        gameState3.cameraX = clamp(gameState3.cameraX, gameState3.minX, gameState3.maxX);
        gameState3.cameraY = clamp(gameState3.cameraY, gameState3.minY, gameState3.maxY);
    }

    private static int walkToPoint(int targetX, int targetY, int speed) {
        initBounds();
        // The destination is clamped to the camera range first, so time is measured to where the
        // camera can actually stop.
        int dy = clamp(targetX, gameState3.minX >> 10, gameState3.maxX >> 10);
        int dz = clamp(targetY, gameState3.minY >> 10, gameState3.maxY >> 10);
        // Travel time is the root term times 1000 over speed, so a root of 240 at speed 240 gives
        // 1000; speed must be nonzero.
        int res = (sqrtBinary(((dy - (gameState3.cameraX >> 10)) * (dy - (gameState3.cameraX >> 10))) + ((dz - (gameState3.cameraY >> 10)) * (dz - (gameState3.cameraY >> 10)))) * 1000) / speed;
        setWalkTarget(dy, dz, res);
        return res;
    }

    private static void queueWalk(int playerX, int playerY, int walkTime) {
        initBounds();
        setWalkTarget(clamp(playerX, gameState3.minX >> 10, gameState3.maxX >> 10), clamp(playerY, gameState3.minY >> 10, gameState3.maxY >> 10), walkTime);
    }

    private static void setWalkTarget(int xMin, int yMax, int walkTime) {
        // The walk starts from the camera's current fixed-point position; pixel targets are
        // shifted up by 10.
        gameState3.moveStartX = gameState3.cameraX;
        gameState3.moveStartY = gameState3.cameraY;
        gameState3.moveTargetX = xMin << 10;
        gameState3.moveTargetY = yMax << 10;
        gameState3.moveDuration = walkTime;
        gameState3.moveTimeLeft = walkTime;
    }

    /**
     * Camera limits in 10-bit fixed point: x from 120 to 360 pixels, y from 148 to 390; 120 << 10
     * is 122880.
     */
    private static void initBounds() {
        gameState3.minX = 120 << 10;
        gameState3.maxX = 360 << 10;
        gameState3.minY = 148 << 10;
        gameState3.maxY = 390 << 10;
    }

    /**
     * Returns true only when the panel is already heading the requested way and its slide has run
     * out; a change of direction always returns false.
     */
    private static boolean tickTransition(boolean up) {
        if (gameState3.panelShowing != up) {
            gameState3.panelShowing = up;
            gameState3.panelDuration = 500;
            // Reversing mid-slide restarts from the panel's current spot: with 200 of 500 left
            // when reversed, the new run has 300 left, so the panel never jumps.
            gameState3.panelTimeLeft = gameState3.panelDuration - gameState3.panelTimeLeft;
            return false;
        } else if (gameState3.panelTimeLeft <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateTransition() {
        int ratio = easedRatio(gameState3.panelDuration - gameState3.panelTimeLeft, gameState3.panelDuration);
        if (gameState3.panelShowing) {
            // The slide spans 480 pixels between -360 and 120; if ratio reaches 1024 at the end, a
            // ratio of 512 gives -120 in either direction.
            gameState3.panelY = -360 + (((int) ((((long) (480 << 10)) * ((long) ratio)) >> 10)) >> 10);
        } else {
            gameState3.panelY = 120 + (((int) ((((long) (-480 << 10)) * ((long) ratio)) >> 10)) >> 10);
        }
        // New text is laid out only while the panel sits at -360, so a swap plays as slide out,
        // replace, slide back.
        if (gameState3.panelY == -360 && gameState3.panelEnabled) {
            if (gameState3.pendingText != -1) {
                wrapText(gameState3.pendingText);
                tickTransition(true);
            } else if (!gameState3.closing && gameState3.panelEnabled) {
                tickTransition(true);
            }
        }
    }

    private static void wrapText(int textIndex) {
        gameState3.currentText = textIndex;
        gameState3.pendingText = -1;
        TextLayout sp = gameState3.textBox;
        // Old lines are dropped first so a shorter text leaves none behind.
        if (sp.lineCount > 0) {
            for (int i = 0; i < sp.lineCount; i++) {
                sp.lines[i] = null;
            }
            sp.lines = null;
            sp.lineCount = 0;
        }
        TextLayout sp2 = gameState3.textBox;
        String source = labels[textIndex];
        int spacing = 1;
        int maxWidth = 136;
        int font = 4;
        String text = source;
        sp = sp2;
        // At most 15 lines; text wrapping into more overflows lineEnds.
        int[] lineEnds = new int[15];
        int pos = 0;
        int lineCount = 0;
        while (pos < text.length()) {
            int limit = maxWidth;
            int charFont = font;
            String measured = text;
            int breakPos = pos;
            int width = 0;
            int k = breakPos;
            // find the first character that no longer fits on the line
            while (true) {
                if (k >= measured.length()) {
                    breakPos = measured.length();
                    break;
                }
                width += measureText(charFont, measured.substring(k, k + 1));
                // breakPos stops at the first character whose added width reaches 136, so a line
                // holds only characters summing to less than that.
                if (width >= limit) {
                    breakPos = k;
                    break;
                }
                breakPos = k;
                k++;
            }
            int lineEnd = breakPos;
            if (breakPos < text.length()) {
                boolean longWord = true;
                if (isLetter(text, lineEnd)) {
                    int wordStart = findWordStart(text, lineEnd);
                    if (wordStart < lineEnd) {
                        int wordPos = lineEnd;
                        String word = text;
                        int start = findWordStart(word, wordPos);
                        int end = start;
                        while (end < word.length() && isLetter(word, end)) {
                            end++;
                        }
                        // Words measuring 129 or more are treated as too wide to move to the next
                        // line.
                        if (measureText(4, word.substring(start, end)) >= 129) {
                            longWord = true;
                        } else {
                            longWord = false;
                        }
                        // a word too wide for any line is hyphenated instead of moved to the next line
                        if (longWord && wordStart < lineEnd - 3) {
                            // The hyphen goes before the character at lineEnd - 1, which moves to
                            // the next line: with lineEnd 20, characters 0-18, the hyphen at 19,
                            // then the rest. Needs more than three letters of the word on this
                            // line.
                            text = new StringBuffer().append(text.substring(0, lineEnd - 1)).append("-").append(text.substring(lineEnd - 1, text.length())).toString();
                        } else {
                            lineEnd = wordStart;
                        }
                    }
                }
                text = removeSpaceAt(text, lineEnd);
            }
            lineEnds[lineCount] = lineEnd;
            pos = lineEnd;
            lineCount++;
        }
        sp.lines = new String[lineCount];
        for (int i2 = 0; i2 < lineCount; i2++) {
            int result = i2 < 1 ? 0 : lineEnds[i2 - 1];
            sp.lines[i2] = text.substring(result, lineEnds[i2]);
        }
        sp.font = 4;
        sp.lineCount = lineCount;
        sp.width = 136;
        int size = sp.lineCount;
    }

    private static int selectMenuItem(int item) {
        boolean closing = false;
        if (item == -1) {
            closing = true;
        }
        gameState3.closing = closing;
        // The panel restarts only for an item different from the one pending or shown, or when
        // closing (item -1).
        if (gameState3.pendingText != -1 && gameState3.pendingText != item
                || gameState3.pendingText == -1 && gameState3.currentText != item
                || gameState3.closing) {
            gameState3.pendingText = item;
            if (tickTransition(false)) {
                updateTransition();
                // Already hidden, so the text swap can happen now and only the show time is
                // returned; otherwise the rest of the hide plus a full 500 show.
                return gameState3.panelTimeLeft;
            }
            return gameState3.panelTimeLeft + 500;
        }
        return gameState3.panelTimeLeft + 500;
    }

    /**
     * Returns 4 for an NPC with no flag, 3 when its flag is completed, 2 otherwise.
     */
    private static int itemState(int i) {
        int top = gameState3.npcs[i].flagIndex;
        if (top == -1) {
            return 4;
        }
        // flagIndex must stay below 32; Java masks the shift count, so 32 would test bit 0.
        if ((gameState.completedFlags & (1 << top)) != 0) {
            return 3;
        }
        return 2;
    }

    // queues a dialog sequence for every raised event flag
    private static void queueEventDialogs() {
        // Ten event bits; each set bit i queues five effects with label 144 + i, in bit order.
        for (int i = 0; i < 10; i++) {
            if ((gameState.eventFlags & (1 << i)) != 0) {
                enqueueEffect(0, 500, -1);
                enqueueEffect(29, 1025, -1);
                enqueueEffect(15, i + 144, -1);
                enqueueEffect(27, i, -1);
                enqueueEffect(0, 500, -1);
            }
        }
    }

    private static void changeItemState(int i, int j, int k) {
        int targetNpc = gameState3.npcs[i].links[j].target;
        int flag = gameState3.npcs[targetNpc].flagIndex;
        // kind is 0 for k <= 0, 1 for 1 or 2, 2 above that; kinds 0 and 2 queue the same pair of
        // effects.
        int kind = k <= 0 ? 0 : k <= 2 ? 1 : 2;
        // Nothing is queued when the target already has state k.
        if (k == gameState3.npcs[targetNpc].state) {
            return;
        }
        enqueueEffect(0, 500, -1);
        if (kind == 1) {
            enqueueEffect(19, i, j);
        } else {
            enqueueEffect(21, i, j);
            enqueueEffect(20, i, j);
        }
        enqueueEffect(10, targetNpc, k);
        enqueueEffect(4, targetNpc, -1);
        // State 2 ends with label 164 + flag instead of effect 9.
        if (k == 2) {
            enqueueEffect(0, 500, -1);
            enqueueEffect(15, flag + 164, -1);
            enqueueEffect(7, flag, -1);
            return;
        }
        enqueueEffect(9, targetNpc, 0);
    }

    private static void showDialog(int i) {
        // With the panel disabled, updateTransition never brings it back by itself.
        gameState3.panelEnabled = false;
        enqueueEffect(17, -1, -1);
        // labels holds 245 entries, so i must stay below 76.
        enqueueEffect(15, 169 + i, -1);
        enqueueEffect(18, -1, -1);
    }

    private static void applyFocus(boolean hovering, int selectionType) {
        startFade(hovering);
        computeCursorOffset(selectionType);
    }

    private static void computeCursorOffset(int highlightType) {
        int old = 0;
        int oldY = 0;
        if (highlightType != -1) {
            int tempA = gameState3.npcs[highlightType].x + 12;
            int tempB = gameState3.npcs[highlightType].y + 7;
            // The 120 terms cancel and the y terms leave 29, so the cursor sits at the NPC centre
            // relative to the camera, 29 pixels lower: an NPC at x 200 (centre 212) with the
            // camera at 180 gives cursorX 32. No selection (-1) gives 0, 0.
            old = CURSOR_CENTER_X + (tempA - (gameState3.cameraX >> 10)) - 120;
            oldY = CURSOR_CENTER_Y + (tempB - (gameState3.cameraY >> 10)) - 118;
        }
        cursorX = old;
        cursorY = oldY;
    }

    private static void enqueueEffect(int type, int arg1, int arg2) {
        commandQueue.count++;
        // Ring buffer: the new entry lands count - 1 past head, wrapping; head 6, new count 3,
        // length 8 gives slot 0. Capacity is entries.length; more pending entries would reuse
        // queued slots.
        int index = ((commandQueue.head + commandQueue.count) - 1) % commandQueue.entries.length;
        commandQueue.entries[index].done = false;
        commandQueue.entries[index].type = -1;
        commandQueue.entries[index].arg1 = -1;
        commandQueue.entries[index].arg2 = -1;
        commandQueue.entries[index].type = type;
        commandQueue.entries[index].arg1 = arg1;
        commandQueue.entries[index].arg2 = arg2;
    }
}
