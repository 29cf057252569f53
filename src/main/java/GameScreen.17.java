import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static int bufferPos;
    private static int bufferLength;
    private static byte[] STR_IEND = "IEND".getBytes();
    private static byte[] STR_IDAT = "IDAT".getBytes();
    private static byte[] unzipBuffer = new byte[4096];
    /**
     * PNG data larger than 90005 bytes cannot be held in this buffer or in pngChunkBuffer.
     */
    private static byte[] pngBuffer = new byte[90005];
    private static boolean imageReady;
    private static int pngSize;
    private static byte[] pngChunkBuffer = new byte[90005];
    private static int chunkSize;
    private static int chunkOffset = 0;
    private static int outputOffset = 0;
    private static int checksum = 1;
    private static int bitBuffer;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTime;
    private static int currentTime;
    private static int scrollY;
    private static int selectedIndex;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static short[] dataIndex;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean repaintPending;
    private static int menuWidth;
    private static int menuHeight;
    private static String[] labels = new String[245];
    private static boolean loading = false;
    private static boolean paused;
    private static boolean exiting = false;
    private static boolean hidden;
    private static boolean active2;
    public static Thread gameThread;
    private static boolean busy;
    private static int[] keyStates = new int[11];
    private static int viewX;
    private static int viewY;
    private static int[] keyCodes;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int transitionTime;
    private static int transitionStart;
    private static int transitionEnd;
    private static int backgroundColor;
    private static int textColor;
    private static int layoutId;
    private static int scrollPosition;
    private static short[] nodeData = new short[1800];
    private static String editText;
    private static int cursorX;
    private static int cursorY;
    private static int cursorState;
    private static Random random;
    private static short[] sineTable;
    private static boolean imagesLoaded;
    private static int[] layoutX;
    private static int[] layoutY;
    private static CommandQueue commandQueue;
    private static GameState gameState;
    private static int[] itemKinds;
    private static boolean gameIsRunning;
    private static int currentScreen;
    private static boolean gameIsOver;
    private static Actor2[] tiles;
    private static int activeActorIndex;
    private static int inactiveCell;
    private static MenuAsset papaAsset;
    private static Camera camera2;
    private static MenuRoot[] roots;
    private static boolean inMenu;
    private static boolean levelIsOver;
    private static int pendingInput;
    private static boolean hasPendingInput;
    private static int pendingCell;
    private static boolean Key_selectPressed;
    private static int[] edgeSide;
    private static int historyDepth;
    private static short[] scriptData;

    /**
     * Returns -1 when nothing is created, that is, for a non-zero menuId whose node value is
     * negative.
     */
    private static int addMenuItem(int menuId, int element, int c, int mask) {
        int v = -1;
        if (menuId == 0) {
            // The icon's x is at most 120 and stays at least 58 short of the parent's right edge.
            int tileOffX = 120 > getNodeWidth(element) - 58 ? getNodeWidth(element) - 58 : 120;
            int item = createNode(19, element, tileOffX, 7, getSpriteWidth(102), getSpriteHeight(102), 17, true, 6);
            setNodeTileValue(item, 1, -1);
            setNodeTileValue(item, 2, 102);
            v = item;
        } else if (getNodeValue(menuId) >= 0) {
            v = addTextItem(labels[getNodeValue(menuId)], element, 6, 120);
        }
        return v;
    }

    private static int addTextItem(String text, int element, int mask, int x) {
        int w = measureText(4, text);
        int h = fontHeight(4);
        int parentWidth = getNodeWidth(element);
        // keep the text inside the parent's width
        int centerX = x < 0 + (w >> 1) ? 0 + (w >> 1) : x > parentWidth - (w >> 1) ? parentWidth - (w >> 1) : x;
        int item = createNode(3, 0, centerX - (w >> 1), 0, w, h, 20, true, mask);
        setNodeText(item, text);
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addCenteredIcon(int parent, int anchor, int x, int type, boolean up, int mask) {
        int parentNode = getNodeParent(anchor);
        // The icon is 20 wide, so subtracting 10 centres it on the anchor. offX and offY turn
        // absolute coordinates into ones relative to parent.
        int iconX = getAbsoluteX(anchor, 0) + (getNodeWidth(anchor) >> 1) - 10;
        int offX = -getAbsoluteX(parent, 0);
        int offY = -getAbsoluteY(parent, 0);
        int item;
        if (up) {
            // y = anchor top - 11 centres the 22-high icon on the anchor's top edge. The result is
            // then held between 0 and the anchor top plus the height of the anchor's parent.
            int top = limitTop(getAbsoluteY(anchor, 0) - 22 + 11, 0);
            int y;
            if (top < 0) {
                y = 0;
            } else if (top > getAbsoluteY(anchor, 0) + getNodeHeight(parentNode)) {
                y = getAbsoluteY(anchor, 0) + getNodeHeight(parentNode);
            } else {
                y = top;
            }
            item = createNode(type, parent, iconX + offX, y + offY, 20, 22, 20, true, 6);
        } else {
            // Likewise, bottom - 11 centres the icon on the anchor's bottom edge before the same
            // clamp.
            int bottom = limitBottom(getAbsoluteY(anchor, 0) + getNodeHeight(anchor) - 11, 226);
            int y;
            if (bottom < 0) {
                y = 0;
            } else if (bottom > getAbsoluteY(anchor, 0) + getNodeHeight(parentNode)) {
                y = getAbsoluteY(anchor, 0) + getNodeHeight(parentNode);
            } else {
                y = bottom;
            }
            item = createNode(type, parent, iconX + offX, y + offY, 20, 22, 20, true, 6);
        }
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addDirectionalButton(int menuId, int element, boolean left) {
        int tile = getNodeParent(menuId);
        int tileW = getSpriteWidth(58);
        int tileH = getSpriteHeight(58);
        // The buttons sit just outside the item on either side and are vertically centred on it.
        int ox = getNodeX(menuId) - tileW;
        int x = getNodeX(menuId) + getNodeWidth(menuId);
        int y = getNodeY(menuId) + (getNodeHeight(menuId) >> 1) - (tileH >> 1);
        // The left button only has to start inside the parent. The right one is held back by its
        // own width so it never sticks out past the parent's right edge.
        int leftX = ox < 0 ? 0 : ox > getNodeWidth(tile) ? getNodeWidth(tile) : ox;
        int rightX = x < 0 ? 0 : x > getNodeWidth(tile) - tileW ? getNodeWidth(tile) - tileW : x;
        int item;
        if (left) {
            item = createNode(13, 0, leftX, y, tileW, tileH, 20, true, 6);
        } else {
            item = createNode(14, 0, rightX, y, tileW, tileH, 20, true, 6);
        }
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addSelectableItem(int menuId, int element, boolean c) {
        String text;
        // An element of -1 gives an item with empty text.
        if (element != -1) {
            text = labels[element];
        } else {
            text = "";
        }
        int item = createTextNode(c ? 20 : 21, menuId, -1, text, 0, 0, 45, 45, 20, 6);
        int parent = getNodeParent(item);
        int xo = getNodeWidth(item) >> 1;
        int yo = getNodeHeight(item) >> 1;
        int speed = rowHeight(c);
        // The computed positions are for the item's centre, so half the item's size is subtracted
        // to get its top-left corner.
        setNodeBounds(item, drawHeightOf(speed, false, getNodeWidth(parent), xo) - xo,
                drawHeightOf(speed, true, getNodeHeight(parent), yo) - yo, getNodeWidth(item), getNodeHeight(item));
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addTextWidget(int parent, String text, int x, int y, int w, int h, int anchor, int mask) {
        // This converts a Graphics anchor into a top-left position. 0xd masks HCENTER|LEFT|RIGHT
        // and 0x32 masks VCENTER|TOP|BOTTOM. For example, anchor 17 (TOP|HCENTER) with x = 100 and
        // w = 40 gives a left edge of 80.
        int item = createNode(6, parent, (anchor & 0xd) == 4 ? x : (anchor & 0xd) == 1 ? x - (w >> 1) : x - w,
                (anchor & 0x32) == 16 ? y : (anchor & 0x32) == 2 ? y - (h >> 1) : y - h, w, h, 20, true, mask);
        setNodeText(item, text);
        drawTitle(item, text);
        return item;
    }

    /**
     * Returns -1 for types that have no icon.
     */
    private static int iconIdForType(int i) {
        int i2;
        switch (i) {
            case 2:
                i2 = 134;
                break;
            case 20:
            case 21:
                i2 = 138;
                break;
            case 23:
                i2 = 136;
                break;
            case 44:
            case 47:
                i2 = 140;
                break;
            default:
                i2 = -1;
                break;
        }

        return i2;
    }

    private static void drawHealthBar(int hp, int dstX, int dstY, int dstW, int dstH) {
        drawTiledRow(97, dstX, dstX + 42, dstY + (dstH - 28 >> 1));
        drawSprite(98, dstX, dstY + (dstH >> 1), 6, 4);
        drawSprite(98, dstX + 42, dstY + (dstH >> 1), 10, 0);
        // There are 8 pips, each worth 8 hp, so hp 64 fills the bar. Integer division drops a
        // partial pip: hp 20 gives 160 / 64 = 2 filled pips.
        int hp0 = hp * 8 / 64;
        int cx = dstX + 5;
        int cy = dstY + (dstH - 19 >> 1) + 1;
        // The 8 pips are spaced 4 pixels apart starting 5 pixels in, so they span 32 of the
        // 42-pixel bar.
        for (int i = 0; i < 8; i++) {
            if (i < hp0) {
                drawSprite(101, cx, cy, 20, 0);
            } else {
                drawSprite(99, cx, cy, 20, 0);
            }
            cx += 4;
        }
    }

    private static void drawCommand(int node, int[] data, int pass, int x, int y, int w, int h) {
        int type = data[0];
        int state = getNodeState(node);
        if (pass == 0) {
            // Only the first pass draws, and only nodes that overlap the 240x237 screen.
            if (x <= 240 && y <= 237 && x + w >= 0 && y + h >= 0) {
                switch (type) {
                    case 0:
                        drawPanel(x, y, w, h);
                        return;
                    case 1:
                        setClipRect(getNodeTileValue(node, 2), getNodeTileValue(node, 3), getNodeTileValue(node, 4),
                                getNodeTileValue(node, 5));
                        return;
                    case 3:
                        drawText(4, getNodeName(node), x, y, 20);
                        return;
                    case 4:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        int fr = getNodeTileValue(node, 1);
                        String text = getNodeName(node);
                        int pressed = 0;
                        // the button takes 853/1024 of the node's area, centred
                        int bw = (int) ((long) 853 * (w << 10) >> 10) >> 10;
                        int bh = (int) ((long) 853 * (h << 10) >> 10) >> 10;
                        int bx = x + (w - bw >> 1);
                        int by = y + (h - bh >> 1);
                        int basicSize;
                        if (state == 2) {
                            pressed = 1;
                            basicSize = 1228;
                        } else {
                            basicSize = 1024;
                        }
                        // The pressed state scales by 1228/1024, about 1.2, so a pressed button
                        // grows about 20% wider. For example, bw = 83 gives s = 99, against 83
                        // when not pressed.
                        int s = (int) ((long) basicSize * (bw << 10) >> 10) >> 10;
                        int cy = by + (bh >> 1);
                        int cx = bx + (bw >> 1);
                        drawSprite(pressed + 122, cx - (s >> 1), cy, 6, 0);
                        drawTiledRow(pressed + 126, cx - (s >> 1) + getSpriteWidth(pressed + 122),
                                cx + (s >> 1) - getSpriteWidth(pressed + 124), cy - (getSpriteHeight(pressed + 122) >> 1));
                        drawSprite(pressed + 124, cx + (s >> 1), cy, 10, 0);
                        if (state == 1 || state == 2) {
                            drawSprite(pressed + 128, cx - (s >> 1), cy, 6, 0);
                            int left = cx - (s >> 1) + getSpriteWidth(pressed + 128);
                            int right = cx + (s >> 1) - getSpriteWidth(pressed + 130);
                            int rowY = cy - (getSpriteHeight(pressed + 128) >> 1);
                            int tile = pressed + 132;
                            int oldX = clipX;
                            int oldY = clipY;
                            int oldW = clipWidth;
                            int oldH = clipHeight;
                            // The fill's clip is the current clip cut down horizontally to
                            // left..right. The old rectangle is saved first so it can be put back
                            // after the loop.
                            int clipLeft = left >= oldX ? left : oldX;
                            setClipRect(clipLeft, oldY, (right <= oldX + oldW ? right : oldX + oldW) - clipLeft, oldH);
                            // Tiles are drawn whole at their sprite width, so the last one can
                            // pass right. The narrowed clip trims that overhang.
                            for (int tx = left; tx < right; tx += getSpriteWidth(tile)) {
                                drawSprite(tile, tx, rowY, 20, 0);
                            }
                            setClipRect(0, 0, 240, 237);
                            setClipRect(oldX, oldY, oldW, oldH);
                            drawSprite(pressed + 130, cx + (s >> 1), cy, 10, 0);
                        }
                        if (type == 4) {
                            drawText(4, text, cx, cy - (fontHeight(4) >> 1), 17);
                            return;
                        }
                        int textX = bx + 7;
                        int rightX = bx + bw - 7;
                        drawText(4, text, textX, cy - (fontHeight(4) >> 1), 20);
                        if (type == 8) {
                            // fr selects a group of four dataIndex entries starting at 2046. The
                            // second entry of each group points at the saveData byte, and any
                            // nonzero value counts as on.
                            boolean light = saveData[dataIndex[2046 + ((fr << 2) + 1)]] != 0;
                            drawSprite(103, rightX, cy, 10, 0);
                            if (light) {
                                drawSprite(104, rightX - 1, cy, 10, 0);
                                return;
                            }
                            drawSprite(105, rightX + 1 - 50, cy, 6, 0);
                            break;
                        }
                        if (type == 9) {
                            drawSprite(getNodeTileValue(node, 2) + (saveData[dataIndex[2046 + ((fr << 2) + 1)]] != 0 ? 0 : 1),
                                    rightX, cy, 10, 0);
                            break;
                        }
                        if (type == 10) {
                            drawHealthBar(saveData[2], rightX - 42, by, 42, bh);
                            break;
                        }
                        int valueIndex = getNodeTileValue(node, 2);
                        int baseSprite = getNodeTileValue(node, 3);
                        drawSprite(baseSprite + saveData[valueIndex], rightX, cy, 10, 0);
                        return;
                    }
                    case 5:
                        drawIcon(getNodeTileValue(node, 2), state, x + (w >> 1), y + (h >> 1), 3);
                        return;
                    case 6:
                        if (currentScreen != node) {
                            drawTitle(node, getNodeName(node));
                        } else {
                            moveContentTo(x, y);
                        }
                        paintText(cursorState, cursorX, cursorY, scrollPosition >> 10);
                        return;
                    case 7:
                    case 41:
                        return;
                    case 12:
                        if (x + w >= 0 && x < 240) {
                            int kind = getNodeTileValue(node, 2);
                            int id = getNodeTileValue(node, 4);
                            // Kind 1 draws nothing while on screen. It breaks rather than falling
                            // through to case 30.
                            if (kind != 1) {
                                drawPanel(x, y, w, h);
                                int itemKind = itemKinds[id];
                                int labelIndex = itemKind + 124;
                                int sprite;
                                // Each item kind owns one bit of unlockedMask. Java masks an int
                                // shift count to 5 bits, so only kinds 0 to 31 map to distinct
                                // bits.
                                if ((gameState.unlockedMask & 1 << itemKind) != 0) {
                                    sprite = 114;
                                } else {
                                    sprite = 115;
                                }
                                int vy = fontHeight(4) >> 2;
                                drawText(4, labels[labelIndex], x + (w >> 1), y + vy, 17);
                                drawSprite(sprite, x + (w >> 1), y + (vy + fontHeight(4)), 17, 0);
                                return;
                            }
                            break;
                        }
                        // off screen: falls through to case 30
                    case 30: {
                        // Progress comes from the active tile if it is visible, otherwise from the
                        // inactive tile, otherwise it is 0.
                        int progress = tiles[activeActorIndex].visible ? tiles[activeActorIndex].progress
                                : tiles[inactiveCell].visible ? tiles[inactiveCell].progress : 0;
                        int from = getNodeTileValue(node, 3);
                        int to = getNodeTileValue(node, 4);
                        if (progress >= from && progress < to) {
                            // The span from..to is split into 8 frames, 81 to 88. For example,
                            // from = 0, to = 100 and progress = 50 gives sprite 85. The range
                            // check above already ensures to > from, so the division never divides
                            // by zero.
                            drawSprite(81 + 8 * (progress - from) / (to - from), x + (w >> 1), y + (h >> 1), 3, 0);
                            return;
                        }
                        break;
                    }
                    case 13:
                        drawSprite(58, x + arrowOffset(), y, 20, 0);
                        return;
                    case 14:
                        drawSprite(58, x + w - arrowOffset(), y, 24, 4);
                        return;
                    case 15:
                    case 17:
                        drawArrow(true, x, y + arrowOffset() + 2);
                        return;
                    case 16:
                    case 18:
                        drawArrow(false, x, y - arrowOffset() + 2);
                        return;
                    case 19:
                        drawSprite(getNodeTileValue(node, 2), x, y, 20, 0);
                        return;
                    case 20:
                    case 37:
                        drawItemName(2, state, x + (w >> 1), y + (h >> 1));
                        return;
                    case 21:
                    case 38:
                        drawItemName(3, state, x + (w >> 1), y + (h >> 1));
                        return;
                    case 22:
                        drawSprite(109, x, y, 20, 0);
                        drawSprite(112, x, y, 20, 0);
                        return;
                    case 23:
                        // Tiles are 60 wide, so the last one can run up to 59 pixels past w. The
                        // same applies in case 26.
                        for (int i = 0; i < w; i += 60) {
                            drawSprite(110, x + i, y, 20, 0);
                        }
                        return;
                    case 24:
                        drawSprite(111, x, y, 20, 0);
                        drawSprite(113, x + w, y, 24, 0);
                        return;
                    case 25:
                        drawSprite(106, x, y + h, 36, 0);
                        return;
                    case 26:
                        for (int i = 0; i < w; i += 60) {
                            drawSprite(107, x + i, y + h, 36, 0);
                        }
                        return;
                    case 27:
                        drawSprite(108, x + w, y + h, 40, 0);
                        return;
                    case 28:
                    case 29:
                        drawItemName(getNodeTileValue(node, 2), state, x + (w >> 1), y + (h >> 1));
                        return;
                    case 36:
                        drawScene();
                        return;
                    case 40:
                        drawColorBands();
                        return;
                    case 42:
                        drawBar(x, y, h);
                        return;
                    case 43:
                        drawBox(x, y, w, h);
                        break;
                    case 44: {
                        int first = getNodeTileValue(node, 2);
                        int second = getNodeTileValue(node, 3);
                        if (state != 2) {
                            // bob the icon up and down along the sine table
                            int phase = getNodeTileValue(node, 6);
                            // The index wraps over a 512-entry sine table. A phase of 50 at
                            // currentTime 1000 reads entry 500. The pressed state (2) does not bob
                            // and shows the second sprite instead.
                            y += (int) ((long) (sineTable[phase * currentTime / 100 & 0x1ff] >> 4)
                                    * (getSpriteHeight(second) - getSpriteHeight(first) >> 1 << 10) >> 10) >> 10;
                        }
                        drawSprite(state == 2 ? second : first, x + (w >> 1), y + (h >> 1), 3, 0);
                        if (state != 1 && state != 2) {
                            break;
                        }
                        drawSprite(getNodeTileValue(node, state == 2 ? 5 : 4), x + (w >> 1), y + (h >> 1), 3, 0);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // The second pass only undoes case 1 of the first pass. It sets the clip to the full
        // 240x237 screen, not back to any earlier clip.
        switch (type) {
            case 1:
                setClipRect(0, 0, 240, 237);
                break;
            default:
                break;
        }
    }

    private static void resetPendingInput() {
        hasPendingInput = false;
        pendingInput = -1;
    }

    private static boolean canHandleKey(int keyCode) {
        if (!busy) {
            boolean keyFlag;
            switch (keyCode) {
                case 2:
                case 16:
                case 17:
                    keyFlag = false;
                    break;
                default:
                    keyFlag = true;
                    break;
            }
            // Nothing passes while busy or not idle. Keys 2, 16 and 17 never pass, and key 13
            // passes only when papaAsset.byCounter is set.
            if (keyFlag && (keyCode != 13 || papaAsset.byCounter) && isIdleState()) {
                return true;
            }
        }
        return false;
    }

    private static void restartLevel() {
        leaveGame();
    }

    private static void startNewGame() {
        levelIsOver = true;
        resetFade(false);
        gameIsOver = false;
        Key_selectPressed = true;
        initMenuLayout();
        createDialog(-1, -1);
        roots[0].visible = true;
        roots[1].visible = true;
        refreshMenu(0);
        // gameIsRunning is set last, so the calls above still see its previous value.
        gameIsRunning = true;
    }

    private static void leaveGame() {
        prepareLayout();
        if (Key_selectPressed) {
            Key_selectPressed = false;
        }
        clearScreens(true);
        resetPendingInput();
        historyDepth = 0;
        if (levelIsOver) {
            levelIsOver = false;
        }
    }

    private static void refreshPanels() {
        setSlotActive(0, false);
        setSlotActive(1, false);
    }

    private static void onSelectCell(int keyCode, int down) {
        if (historyDepth > 0 && tiles[activeActorIndex].visible) {
            // The chosen key is remembered for the current depth so that switchScreen can reapply
            // it later. An entry of -1 means there is nothing to restore.
            edgeSide[historyDepth - 1] = keyCode;
            selectItem(tiles[activeActorIndex], keyCode);
        }
        notifySelection(keyCode, 1);
        resetKeys();
    }

    private static void swapScreens() {
        if (tiles[activeActorIndex].visible) {
            resetSelection(false);
        } else {
            pendingCell = -1;
        }

        // After the swap the old inactive tile becomes the one the rest of this method acts on.
        int tmpScreen = activeActorIndex;
        activeActorIndex = inactiveCell;
        inactiveCell = tmpScreen;

        if (inMenu && tiles[activeActorIndex].visible) {
            int type;
            if ((type = tiles[activeActorIndex].type) == 13) {
                // first visit: queue the introductory walkthrough
                if ((gameState.flags & 2) == 0) {
                    resetTimer();
                    enqueueEffect(2, 0, -1);
                    enqueueEffect(3, 0, -1);
                    enqueueEffect(9, 0, 0);
                    enqueueEffect(17, -1, -1);
                    enqueueEffect(1, 2, -1);
                    enqueueEffect(0, 1000, -1);
                    enqueueEffect(15, 154, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(8, 1, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(15, 155, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(8, 4, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(15, 156, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(5, 0, -1);
                    enqueueEffect(15, 157, -1);
                    enqueueEffect(30, 1, 1);
                    enqueueEffect(18, -1, -1);
                    enqueueEffect(30, 1, 1);
                }

                int level;
                // This is skipped when the walkthrough was just queued, because the queue is then
                // non-empty. A first visit therefore plays the walkthrough instead of jumping to
                // the last level. A lastLevel of -1 means there is none.
                if (commandQueue.size == 0 && (level = gameState.lastLevel) != -1) {
                    // Levels whose position + 7 is below 480 are on page 0, and all others on page
                    // 1. For example, position 500 gives page 1.
                    int page = papaAsset.levels[level].position + 7 < 480 ? 0 : 1;
                    enqueueEffect(17, -1, -1);
                    enqueueEffect(2, page, -1);
                    enqueueEffect(3, level, -1);
                    enqueueEffect(9, level, 0);
                    enqueueEffect(1, 2, -1);
                    enqueueEffect(18, -1, -1);
                }

                runScriptQueue();
            }

            if (!active2) {
                requestCommand(256, 0, false, true);
            }
        }
    }

    private static void drawScreens() {
        if (tiles[activeActorIndex].visible) {
            if (isKeyAllowed(tiles[activeActorIndex].type)) {
                if (tiles[activeActorIndex].state != 3) {
                    setScreenState(tiles[activeActorIndex], 3);
                }
            } else {
                clearSprite(tiles[activeActorIndex]);
            }
        }

        if (tiles[inactiveCell].visible) {
            clearSprite(tiles[inactiveCell]);
        }

        // When active2 is set, every transition runs at half length. moveActors then gets a 250
        // delay and 250 instead of 750.
        int size = active2 ? 500 : 1000;
        moveActors(camera2.upper, 0, 250, size - 250);
        moveActors(camera2.lower, 0, 250, size - 250);
    }

    private static void clearScreens(boolean b) {
        if (tiles[activeActorIndex].visible) {
            clearSprite(tiles[activeActorIndex]);
        }

        if (tiles[inactiveCell].visible) {
            clearSprite(tiles[inactiveCell]);
        }

        if (b) {
            historyDepth = 0;
        }
    }

    private static boolean isAnimating() {
        if (tiles[activeActorIndex].visible) {
            // States 1 to 3 all count as animating. drawScreens moves a visible, allowed active
            // tile into state 3.
            if (tiles[activeActorIndex].state == 1 || tiles[activeActorIndex].state == 2 || tiles[activeActorIndex].state == 3) {
                return true;
            }
        }
        return false;
    }

    private static void setScreenState(Actor2 screen, int state) {
        int size = active2 ? 500 : 1000;
        switch (state) {
            case 1: {
                // The delay is 600 at size 1000 and 350 at size 500.
                int delay = (size >> 1) + 100;
                updateSelection(screen, false);
                setActorsPosition(screen, gameIsRunning ? 0 : 2);
                layoutActors(screen, 1, size, delay, false);
                // Types 0, 13 and -9 refresh the menu after the delay alone, not after size plus
                // delay.
                if (screen.type != 0 && screen.type != 13 && screen.type != -9) {
                    updateMenuSelection(true, size + delay);
                } else {
                    updateMenuSelection(false, delay);
                }
                refreshPanels();
                break;
            }
            case 2:
                setActorsPosition(screen, 1);
                updateSelection(screen, true);
                setSlotActive(0, true);
                setSlotActive(1, true);
                break;
            case 3:
                updateSelection(screen, false);
                // The length is 875 at size 1000 and 437 at size 500.
                layoutActors(screen, gameIsRunning ? 2 : 0, size * 7 / 8, 100, true);
                refreshPanels();
                break;
            default:
                break;
        }

        // The state is stored only after the setup above, so the calls made during setup still see
        // the previous state.
        screen.state = state;
    }

    private static int currentScreenType() {
        if (tiles[activeActorIndex].visible) {
            return tiles[activeActorIndex].type;
        }
        return -1;
    }

    private static void switchScreen(int screenType, boolean restoreSelect) {
        // When getKeyAction returns 6, no menu is drawn and only levelIsOver is cleared.
        if (getKeyAction(screenType) == 6) {
            levelIsOver = false;
            return;
        }
        drawMenu(screenType, tiles[inactiveCell], true);
        // A restoreSelect of true skips reapplying the remembered selection.
        if (!restoreSelect && historyDepth > 0 && edgeSide[historyDepth - 1] != -1) {
            selectItem(tiles[inactiveCell], edgeSide[historyDepth - 1]);
        }
    }
}
