import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int frameCounter;
    private static int bitCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] inputBuffer = new byte[90005];
    private static int inputLength;
    private static byte[] chunkBuffer = new byte[90005];
    private static int inputPos;
    private static Graphics graphics = null;
    private static int viewX;
    private static int viewY;
    private static int clipX;
    private static int frameDelta;
    private static int frameCount;
    private static int[] cursorPos = new int[4];
    private static byte[] saveData;
    private static boolean soundOn;
    private static boolean canInteract;
    private static boolean pausedState;
    private static String[] labels = new String[245];
    private static boolean busy = false;
    private static boolean isPaused2;
    private static Graphics graphics2;
    private static boolean isMenuOpen2 = false;
    private static boolean isSoundOn;
    private static ByteArrayInputStream inputBytes;
    private static boolean active2;
    private static boolean accumulating;
    public static boolean canvasHidden;
    private static DeviceVibrator midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static String statusText;
    private static boolean isEditing;
    private static int gameState;
    private static Layer[] sprites;
    private static int actorCount;
    private static int lives;
    private static int scrollPosition;
    private static short[] itemWeights = new short[300];
    private static int comboCount;
    private static GameState gameState2;
    private static int currentScreen;
    private static Tile[] tiles;
    private static String fontName;

    private static int addTextNode(int type, int layer, int itemId, String text, int x, int y, int w, int h, int anchor, int extra) {
        // Move x and y to the top-left corner according to the anchor flags.
        if ((anchor & 0xd) != 4) {
            // The mask keeps only HCENTER (1), LEFT (4) and RIGHT (8); for w 40 and HCENTER, x 100
            // becomes 80.
            if ((anchor & 0xd) == 1) {
                x -= w >> 1;
            } else if ((anchor & 0xd) == 8) {
                x -= w;
            }
        }
        // The mask keeps only VCENTER (2), TOP (16) and BOTTOM (32); BASELINE is not handled and
        // is treated like TOP.
        if ((anchor & 0x32) != 16) {
            if ((anchor & 0x32) == 2) {
                y -= h >> 1;
            } else if ((anchor & 0x32) == 32) {
                y -= h;
            }
        }
        int height = h;
        int width = w;
        int top = y;
        int left = x;
        String label = text;
        int layerCopy = layer;
        int typeCopy = type;
        int node;
        setNodeText(node = createNode(type, layerCopy, left, top, width, height, true), label);
        setNodeFlag(node, 128);
        setNodeFlag(node, 2048);
        setNodeFlag(node, 4096);
        int result = node;
        // Tile value 1 holds the item id, which findItemIndex and getSelectedIndex read back.
        setNodeTileValue(node, 1, itemId);
        setNodeLayer(result, 6);
        return result;
    }

    private static void drawNodeLabel(int node, String text) {
        currentScreen = node;
        int nodeCopy = node;
        int x = accumulateNodeX(node, 0);
        int nodeCopy2 = node;
        drawTextBox(4, text, x, accumulateNodeY(node, 0), getNodeWidth(node), getNodeHeight(node), 0, 0, 15, true);
    }

    private static int measurePanel(boolean wide, boolean tall) {
        if (tall) {
            int h;
            return h = drawPanelHeight(true, true, 26);
        }
        int h;
        return h = drawPanelHeight(true, false, 26);
    }

    private static void drawTileRow(int tile, int from, int to, int y) {
        int x;
        // Left-anchored tiles (20 is TOP|LEFT) stop before one would overrun `to`; for from 0, to
        // 50 and width 20, tiles land at 0 and 20, then one right-anchored (24) tile covers 30 to
        // 50 and overlaps the previous one.
        for (x = from; x < to - getSpriteWidth(tile); x += getSpriteWidth(tile)) {
            drawSprite(tile, x, y, 20, 0);
        }
        // Skipped when the left-anchored tiles already end exactly at `to`.
        if (x != to) {
            drawSprite(tile, to, y, 24, 0);
        }
    }

    private static void drawPanel(int x, int y, int w, int h) {
        int innerH = h - 8;
        int innerW = w - 8;
        int innerY = y + 4;
        int innerX = x + 4;
        int tile = 65;
        // The clip keeps the tiled fill inside the 4-pixel inset; it is reset to the full 240x237
        // screen before the border is drawn over the edges.
        setClipRect(innerX, innerY, innerW, innerH);
        int endY = innerY + innerH;
        int endX = innerX + innerW;
        for (int ty = innerY; ty < endY; ty += getSpriteHeight(65)) {
            for (int tx = innerX; tx < endX; tx += getSpriteWidth(65)) {
                drawSprite(65, tx, ty, 20, 0);
            }
        }
        setClipRect(0, 0, 240, 237);
        drawBorder(x, y, w, h);
    }

    private static void drawBorder(int x, int y, int w, int h) {
        int span;
        int count;
        int start;
        // The span excludes the two 18-pixel corners; when it is not a whole number of tiles, one
        // extra tile is added and the row is centred so both ends overlap the corners. For w = 100
        // the span is 64, count is 4 and start is x + 14.
        if ((span = w - 18 - 18) % 18 == 0) {
            count = span / 18;
            start = x + 18;
        } else {
            count = span / 18 + 1;
            // The shift binds looser than the subtraction, so this is (w - count * 18) >> 1.
            start = x + (w - count * 18 >> 1);
        }
        for (int i = 0; i < count; i++) {
            drawSprite(61, start + i * 18, y, 20, 0);
            drawSprite(61, start + i * 18, y + h, 36, 5);
        }
        int vspan;
        int vcount;
        int vstart;
        if ((vspan = h - 18 - 18) % 18 == 0) {
            vcount = vspan / 18;
            vstart = y + 18;
        } else {
            vcount = vspan / 18 + 1;
            vstart = y + (h - vcount * 18 >> 1);
        }
        for (int i = 0; i < vcount; i++) {
            drawSprite(63, x, vstart + i * 18, 20, 0);
            drawSprite(64, x + w, vstart + i * 18, 24, 0);
        }
        // Corners are drawn last so they cover the overlapping ends of the edge tiles; 36 and 40
        // anchor at the bottom edge, 24 and 40 at the right.
        drawSprite(60, x, y, 20, 0);
        drawSprite(62, x + w, y, 24, 0);
        drawSprite(60, x, y + h, 36, 5);
        drawSprite(62, x + w, y + h, 40, 5);
    }

    private static void drawItemName(int item, int mode, int x, int y) {
        if (item != -1) {
            int icon;
            // Items with a music-note icon draw the icon instead of the label.
            if ((icon = getMusicNote(item)) != -1) {
                drawIcon(icon, mode, x, y, 3);
                return;
            }
            if (mode == 2) {
                // Mode 2 moves the text down by one sixteenth of the font height.
                y += fontHeight(4) >> 4;
            }
            graphics2.setColor(16777215);
            // Anchor 17 is TOP|HCENTER; subtracting half the font height centres the text on y.
            drawText(4, labels[item], x, y - (fontHeight(4) >> 1), 17);
        }
    }

    private static void drawIcon(int icon, int mode, int x, int y, int extra) {
        if (icon != -1) {
            // Mode 2 uses the next sprite index for the background, the overlay and the icon
            // alike.
            int shift = mode == 2 ? 1 : 0;
            drawSprite(shift + 47, x, y, 3, 0);
            if (mode == 1 || mode == 2) {
                drawSprite(shift + 142, x, y, 3, 0);
            }
            drawSprite(icon + shift, x, y, 3, 0);
        }
    }

    private static void drawStateIcon(boolean active, int x, int y) {
        if (active) {
            drawSprite(57, x, y, 20, 0);
            return;
        }
        drawSprite(57, x, y, 20, 5);
    }

    private static void resetSlot(Actor2 slot, int kind, boolean autoMode) {
        // clearSlot sets kind to -1 and autoMode to false, so these fields must be assigned after
        // it.
        clearSlot(slot);
        slot.active = true;
        slot.frozen = false;
        slot.state = 0;
        slot.kind = kind;
        slot.category = getCategory(kind);
        slot.autoMode = autoMode;
        slot.level = -1;
        slot.focus = 0;
        slot.count = 0;
        slot.step = 1;
        slot.selectedId = -1;
        slot.flag1 = false;
        slot.anchor = -1;
        slot.flag3 = false;
        slot.flag2 = false;
        clearAllActors(slot);
    }

    private static void clearSlot(Actor2 slot) {
        slot.kind = -1;
        slot.autoMode = false;
        slot.state = 0;
        slot.spriteCount = 0;
        slot.timer = 0;
        slot.waitTimer = 0;
        slot.visible = true;
        slot.frozen = false;
        slot.pendingIndex = -1;
        clearSlotArrays(slot);
    }

    private static void clearSlotArrays(Actor2 slot) {
        slot.selectedSlot = -1;
        slot.lastSlot = -1;
        for (int i = 0; i < 18; i++) {
            slot.slots[i] = -1;
        }
        for (int i = 0; i < 10; i++) {
            slot.chain[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            slot.extraSlots[i] = -1;
        }
        slot.chainLength = 0;
        slot.childCount = 0;
        Actor2 unused = slot;
        slot.spriteCount = 0;
        clearAllActors(slot);
    }

    private static void updateSlot(Actor2 slot) {
        if (!slot.frozen) {
            if (slot.slots[17] != -1) {
                // Rounds the scroll offset to the nearest cell; for cellSize 40 and scroll x -50,
                // (50 + 20) / 40 gives level 1.
                slot.level = (-getNodeScrollX(slot.slots[17]) + (slot.cellSize >> 1)) / slot.cellSize;
                updateScrollArrows(slot);
            }
            if (slot.state == 2) {
                long elapsed;
                // Only advance the timer when the sum does not overflow.
                if ((int) (elapsed = (long) slot.timer + frameDelta) >= slot.timer) {
                    slot.timer = (int) elapsed;
                }
                checkFade(slot, false);
                updateRightIcons(slot, false);
                Actor2 same = slot;
                // checkFade and updateRightIcons run first, so the state is tested again before
                // the page is chosen.
                if (slot.state == 2) {
                    int ax;
                    int ay;
                    int bx;
                    int by;
                    // Page -1 is used only while node 12 lies inside the 240x237 screen, with
                    // margins of 20 and 22 pixels.
                    if (same.visible && same.autoMode && same.slots[12] != -1 && accumulateNodeX(ax = same.slots[12], 0) > -20
                            && accumulateNodeX(ay = same.slots[12], 0) < 240 && accumulateNodeY(bx = same.slots[12], 0) > -22
                            && accumulateNodeY(by = same.slots[12], 0) < 237) {
                        setPage(-1, true);
                        return;
                    }
                    setPage(0, true);
                }
                return;
            }
            checkFade(slot, true);
            updateRightIcons(slot, true);
        }
    }

    private static void checkFade(Actor2 slot, boolean restore) {
        boolean leftFade = false;
        boolean rightFade = false;
        if (!restore && slot.slots[1] != -1 && slot.chainLength > 0) {
            int firstNode;
            int listNode;
            // Tile values 3 and 5 of the list node are its viewport top and height; the first fade
            // shows when the first chain item starts above that top, the second when the last item
            // ends below the bottom.
            leftFade = accumulateNodeY(firstNode = slot.chain[0], 0) < accumulateNodeY(listNode = slot.slots[1], 0) + getNodeTileValue(slot.slots[1], 3);
            int lastNode;
            int listNode2;
            rightFade = accumulateNodeY(lastNode = slot.chain[slot.chainLength - 1], 0) + getNodeHeight(slot.chain[slot.chainLength - 1])
                    > accumulateNodeY(listNode2 = slot.slots[1], 0) + getNodeTileValue(slot.slots[1], 3) + getNodeTileValue(slot.slots[1], 5);
        }
        if (slot.slots[6] != -1) {
            setItemFlags(slot.slots[6], 64, leftFade);
            setNodeActive(slot.slots[6], leftFade);
        }
        if (slot.slots[7] != -1) {
            setItemFlags(slot.slots[7], 64, rightFade);
            setNodeActive(slot.slots[7], rightFade);
        }
    }

    private static void updateRightIcons(Actor2 slot, boolean restore) {
        boolean upFade = false;
        boolean downFade = false;
        if (!restore) {
            upFade = scrollPosition > 0;
            // Weights are compared shifted left by 10, the scale scrollPosition uses; with no
            // combos the down indicator stays off.
            downFade = comboCount > 0 && scrollPosition < itemWeights[comboCount - 1] << 10;
        }
        if (slot.slots[12] != -1) {
            setItemFlags(slot.slots[12], 64, upFade);
            setNodeActive(slot.slots[12], upFade);
        }
        if (slot.slots[13] != -1) {
            setItemFlags(slot.slots[13], 64, downFade);
            setNodeActive(slot.slots[13], downFade);
        }
    }

    private static void updateScrollArrows(Actor2 slot) {
        if (slot.slots[8] != -1) {
            setItemFlags(slot.slots[8], 64, slot.level > 0);
            setNodeActive(slot.slots[8], slot.level > 0);
        }
        if (slot.slots[9] != -1) {
            setItemFlags(slot.slots[9], 64, slot.level < slot.rowSize - 1);
            setNodeActive(slot.slots[9], slot.level < slot.rowSize - 1);
        }
    }

    private static void adjustIconPosition(int node, int anchor, boolean flip) {
        int nodeY = getNodeY(anchor);
        int nodeH = getNodeHeight(anchor);
        int left = getNodeTileValue(node, 3);
        int right = getNodeTileValue(node, 5);
        // Scrolls so the node ends up 7 pixels inside the viewport; for a viewport top of 10 and
        // node y 50, shift is -33 and the node appears at 17.
        if (nodeY + getNodeScrollY(node) < left) {
            int shift = left - nodeY + 7;
            if (!flip) {
                drawNode(node, getNodeScrollX(node), shift);
                return;
            }
            // Passing flip routes the scroll through updateNodeTree instead of drawNode; both
            // branches pick the same way.
            updateNodeTree(node, getNodeScrollX(node), shift);
        } else if (nodeY + getNodeScrollY(node) + nodeH > left + right) {
            int shift = left + right - nodeY - nodeH - 7;
            if (flip) {
                updateNodeTree(node, getNodeScrollX(node), shift);
                return;
            }
            drawNode(node, getNodeScrollX(node), shift);
        }
    }

    private static int getSelectedIndex(Actor2 slot) {
        if (slot.active) {
            if (slot.category == 3) {
                // For category 3 only kind 15 yields a result, and only when the bit for the
                // current level is set in unlockedMask.
                if (slot.level != -1 && slot.kind == 15 && (gameState2.unlockedMask & 1 << slot.level) != 0) {
                    return getChildAt(slot.kind, slot.level);
                }
            } else {
                int focusNode;
                if ((focusNode = slot.selectedSlot) != -1) {
                    return getNodeTileValue(focusNode, 1);
                }
            }
        }
        return -1;
    }

    private static void setSelection(Actor2 slot, int node, boolean animate) {
        if (slot.slots[4] != -1) {
            if (node != -1 && hasChild(slot.slots[1], node)) {
                int same = animate && slot.selectedSlot != -1 && hasChild(slot.slots[1], slot.selectedSlot) ? 1 : 0;
                int unusedFlag = 0;
                int sameFlag = same;
                int newNode = node;
                Actor2 self = slot;
                // An animated move from a selection already inside the same list only retargets
                // slot 5; otherwise the highlight in slot 4 is snapped to the new node's bounds at
                // once.
                if (slot.slots[5] != newNode) {
                    int moved;
                    if ((moved = sameFlag != 0 && self.slots[5] != -1 ? 1 : 0) != 0) {
                        self.slots[5] = newNode;
                    } else {
                        self.slots[5] = newNode;
                        setNodeBounds(self.slots[4], getNodeX(self.slots[5]), getNodeY(self.slots[5]), getNodeWidth(self.slots[5]), getNodeHeight(self.slots[5]));
                    }
                    if (self.state == 2) {
                        adjustIconPosition(self.slots[1], newNode, moved == 0);
                    }
                }
                setItemFlags(slot.slots[4], 64, true);
            } else {
                setItemFlags(slot.slots[4], 64, false);
            }
        } else if (node != -1 && hasChild(slot.slots[1], node) && slot.state == 2) {
            adjustIconPosition(slot.slots[1], node, false);
        }
        // pendingIndex always follows the selection, or is -1 when the selection is cleared.
        slot.selectedSlot = node;
        if (node != -1) {
            slot.pendingIndex = getNodeTileValue(node, 1);
            return;
        }
        slot.pendingIndex = -1;
    }

    private static int selectItem(Actor2 slot, int itemId) {
        // pendingIndex is stored even when the item is not found, so a later selection can still
        // pick it up.
        slot.pendingIndex = itemId;
        int found;
        if ((found = findItemIndex(slot, itemId)) != -1) {
            setSelection(slot, found, false);
        }
        return found;
    }

    private static int findItemIndex(Actor2 slot, int target) {
        if (slot.slots[1] != -1) {
            int i = 0;
            // Walks the list's children as a ring starting at ids[0]; the modulo keeps the final
            // increment in range, where i equals count and wraps back to index 0 just before the
            // loop ends.
            int node = sprites[getCachedOrNone(slot.slots[1])].count > 0 ? sprites[getCachedOrNone(slot.slots[1])].ids[0] : -1;
            while (true) {
                int current = node;
                if (i >= sprites[getCachedOrNone(slot.slots[1])].count) {
                    break;
                }
                if (getNodeTileValue(current, 1) == target) {
                    return current;
                }
                int[] ids = sprites[getCachedOrNone(slot.slots[1])].ids;
                i++;
                node = ids[i % sprites[getCachedOrNone(slot.slots[1])].count];
            }
        }
        // extraSlots holds 3 entries, so childCount must not exceed 3.
        for (int i = 0; i < slot.childCount; i++) {
            if (getNodeTileValue(slot.extraSlots[i], 1) == target) {
                return slot.extraSlots[i];
            }
        }
        return -1;
    }

    private static void updateSelection(Actor2 slot, boolean visible) {
        for (int i = 0; i < 18; i++) {
            if (slot.slots[i] != -1) {
                int node;
                setNodeActive(node = slot.slots[i], visible);
            }
        }
        slot.visible = visible;
        int arrow1;
        int arrow2;
        int arrow3;
        int arrow4;
        if (slot.visible && slot.autoMode && slot.slots[12] != -1 && accumulateNodeX(arrow1 = slot.slots[12], 0) > -20 && accumulateNodeX(arrow2 = slot.slots[12], 0) < 240
                && accumulateNodeY(arrow3 = slot.slots[12], 0) > -22 && accumulateNodeY(arrow4 = slot.slots[12], 0) < 237) {
            setPage(-1, true);
        } else {
            setPage(0, true);
        }
        int selected = -1;
        // In game state 1 the previous selection is restored, falling back to lastSlot when
        // nothing is selected.
        if (gameState == 1 && visible) {
            if (slot.selectedSlot != -1) {
                selected = slot.selectedSlot;
            } else {
                selected = slot.lastSlot;
            }
            setSelection(slot, selected, false);
            setActiveNode(selected);
            if (selected != -1 && getNodeTileValue(getNodeParent(selected), 0) == 1) {
                adjustIconPosition(getNodeParent(selected), selected, false);
            }
        }
        // Any path that leaves nothing selected also clears the active node.
        if (selected == -1) {
            setActiveNode(-1);
        }
    }

    private static int nextState(Actor2 slot) {
        // The state advances one step at a time and stays at 4.
        if (slot.state < 4) {
            return slot.state + 1;
        }
        return slot.state;
    }

    private static int addActor(Actor2 slot, int itemId) {
        ScreenItem item;
        // Returns the index of the new actor; spriteCount returns to 0 only through clearSlot or
        // clearSlotArrays.
        resetTween(item = slot.actors[slot.spriteCount++]);
        item.nodeId = itemId;
        return slot.spriteCount - 1;
    }

    private static void clearAllActors(Actor2 slot) {
        for (int i = 0; i < 20; i++) {
            resetTween(slot.actors[i]);
            slot.xs[i] = 0;
            slot.ys[i] = 0;
            slot.ws[i] = 0;
            slot.hs[i] = 0;
        }
    }

    private static void moveActors(Actor2 slot, int mode, int dx, int dy) {
        for (int i = 0; i < slot.spriteCount; i++) {
            ScreenItem item = slot.actors[i];
            int x = getNodeX(slot.actors[i].nodeId) + dx;
            int y = getNodeY(slot.actors[i].nodeId) + dy;
            int px = x;
            int m = mode;
            ScreenItem target = item;
            // Mode 0 sets the tween start, 1 its middle point and 2 its end; any other mode leaves
            // the tween untouched.
            switch (m) {
                case 0:
                    target.fromX = px;
                    target.fromY = y;
                    break;
                case 1:
                    target.viaX = px;
                    target.viaY = y;
                    break;
                case 2:
                    target.toX = px;
                    target.toY = y;
                    break;
                default:
                    break;
            }
        }
    }

    private static void setActorsPosition(Actor2 slot, int pos) {
        for (int i = 0; i < slot.spriteCount; i++) {
            ScreenItem item;
            updateTween(item = slot.actors[i], pos);
            drawActor(item);
        }
    }

    private static void layoutActors(Actor2 slot, int x, int y, int step, boolean reverse) {
        // With reverse set, actors are laid out from the last one to the first.
        int start = !reverse ? 1 : 0;
        int stepY = step;
        int baseY = y;
        int baseX = x;
        Actor2 self = slot;
        if (slot.spriteCount != 0) {
            int left = 0;
            int right = 0;
            for (int i = 0; i < self.spriteCount; i++) {
                ScreenItem item;
                int sel;
                switch (sel = isSelectedAnimating(item = self.actors[i], !accumulating && active2)) {
                    case 0:
                        left++;
                        break;
                    case 1:
                        right++;
                        break;
                    default:
                        break;
                }
            }
            // Share the distance between both groups in proportion to their sizes.
            int i = right * baseY / (right + left);
            int j = left * baseY / (right + left);
            int rightStep = right > 0 ? easeValue(i, right, 102) : 0;
            int leftStep = left > 0 ? easeValue(j, left, 921) : 0;
            int acc = 0;
            int prev = 0;
            int from;
            int to;
            int inc;
            if (start != 0) {
                from = 0;
                to = self.spriteCount;
                inc = 1;
            } else {
                from = self.spriteCount - 1;
                to = -1;
                inc = -1;
            }
            for (int k = from; k != to; k += inc) {
                ScreenItem item;
                int itemId = getNodeTileValue((item = self.actors[k]).nodeId, 0);
                int sel = isSelectedAnimating(item, !accumulating && active2);
                int delta = 0;
                int step2 = 0;
                switch (sel) {
                    case 0:
                        step2 = leftStep;
                        // Fixed-point scaling with 10 fractional bits, so delta is about prev *
                        // 103 / 1024; for prev = 50, 51200 * 103 >> 10 is 5150, and >> 10 gives 5.
                        delta = (int) ((long) (prev << 10) * 103 >> 10) >> 10;
                        break;
                    case 1:
                        step2 = rightStep;
                        delta = (int) ((long) (prev << 10) * 922 >> 10) >> 10;
                        break;
                    default:
                        break;
                }
                acc += delta;
                int kind = itemId;
                int weight;
                switch (kind) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 19:
                    case 20:
                    case 21:
                        // Items of these kinds get weight 6 and all others 4.
                        weight = 6;
                        break;
                    default:
                        weight = 4;
                        break;
                }
                int w = weight;
                item.weight = w;
                beginLayerScroll(item, baseX, step2 << 10 >> 10, acc + stepY);
                prev = step2;
            }
        }
        Actor2 done = slot;
        refreshIcons(slot, true);
    }

    private static boolean tryMoveActors(Actor2 slot, int pos) {
        int moved = 0;
        int total = 0;
        if (slot.state != 2) {
            for (int i = 0; i < slot.spriteCount; i++) {
                ScreenItem item;
                int done;
                if ((done = (item = slot.actors[i]).motion == 0 ? 1 : 0) == 0 && isTweenDone(item, pos)) {
                    total = 1;
                    done = 1;
                }
                drawActor(item);
                if (done != 0) {
                    moved++;
                }
            }
        }
        // Returns true only when every actor is finished and at least one finished on this call,
        // so actors with motion 0 alone never report completion; in state 2 nothing is counted and
        // the result is false.
        if (moved == slot.spriteCount && total != 0) {
            Actor2 self = slot;
            refreshIcons(slot, false);
            return true;
        }
        return false;
    }

    private static void drawActor(ScreenItem item) {
        if (getNodeTileValue(getNodeParent(item.nodeId), 0) != 2) {
            setNodeBounds(item.nodeId, item.x, item.y, getNodeWidth(item.nodeId), getNodeHeight(item.nodeId));
            return;
        }
        int c1 = item.nodeId;
        int d1 = item.x;
        int e1 = item.y;
        int x = d1;
        int id = c1;
        int parent;
        // Under a type-2 parent whose tile value 6 is 0, children are kept relative to the
        // parent's offset in tile values 2 and 3, so the offset is added back here.
        if (getNodeTileValue(parent = getNodeParent(c1), 6) == 0) {
            setNodeBounds(id, getNodeTileValue(parent, 2) + x, getNodeTileValue(parent, 3) + e1, getNodeWidth(id), getNodeHeight(id));
            return;
        }
        setNodeBounds(id, x, e1, getNodeWidth(id), getNodeHeight(id));
    }

    private static void refreshIcons(Actor2 slot, boolean restore) {
        for (int i = 0; i < 18; i++) {
            int node;
            if ((node = slot.slots[i]) != -1) {
                // Type-1 nodes get flag 64 while not restoring; type-2 nodes are resized to the
                // full screen or to their stored rectangle in tile values 2 to 5.
                if (getNodeTileValue(node, 0) == 1) {
                    setItemFlags(node, 64, !restore);
                } else if (getNodeTileValue(node, 0) == 2) {
                    boolean restoreCopy = restore;
                    int id = node;
                    int flipped;
                    // Tile value 6 records whether the children hold absolute coordinates (1) or
                    // coordinates relative to the node's stored offset (0); it is written only
                    // after the children are shifted, so a repeat call with the same flag does
                    // nothing.
                    if ((flipped = restore ? 0 : 1) != getNodeTileValue(id, 6)) {
                        int offX;
                        int offY;
                        if (restore) {
                            offX = getNodeTileValue(id, 2);
                            offY = getNodeTileValue(id, 3);
                            setNodeBounds(id, 0, 0, 240, 237);
                        } else {
                            offX = -getNodeTileValue(id, 2);
                            offY = -getNodeTileValue(id, 3);
                            setNodeBounds(id, getNodeTileValue(id, 2), getNodeTileValue(id, 3), getNodeTileValue(id, 4), getNodeTileValue(id, 5));
                        }
                        int i5 = 0;
                        int child = sprites[getCachedOrNone(id)].count > 0 ? sprites[getCachedOrNone(id)].ids[0] : -1;
                        while (true) {
                            int cur = child;
                            if (i5 >= sprites[getCachedOrNone(id)].count) {
                                break;
                            }
                            setNodeBounds(cur, getNodeX(cur) + offX, getNodeY(cur) + offY, getNodeWidth(cur), getNodeHeight(cur));
                            int[] ids = sprites[getCachedOrNone(id)].ids;
                            i5++;
                            child = ids[i5 % sprites[getCachedOrNone(id)].count];
                        }
                        setNodeTileValue(id, 6, flipped);
                    }
                }
            }
        }
    }

    private static boolean isActive(Actor2 slot) {
        // A slot counts as active when count is positive or flag3 is set.
        if (slot.count <= 0 && !slot.flag3) {
            return false;
        }
        return true;
    }
}
