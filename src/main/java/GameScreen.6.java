import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas  implements Runnable {
    private static int[] pixels;
    private static int crc;
    private static int frameCounter;
    private static int bitCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] inputBuffer = new byte[90005];
    private static byte[] chunkBuffer = new byte[90005];
    private static int frameIndex;
    private static int readPos = 0;
    private static int scrollY = 0;
    private static int byteCount = 0;
    private static int level = 1;
    private static int rowCount;
    private static VolumeControl volumeControl;
    private static Font boldFontLarge = Font.getFont(64, 1, 16);
    private static Font boldFontSmall = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static int selectedItem = -1;
    private static Graphics graphics = null;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int clipX;
    private static int frameTick;
    private static int lastFrame;
    private static boolean blinkState;
    private static byte[] saveData;
    private static byte[] imageData;
    private static short[] codeTable;
    private static boolean overrideXEnabled;
    private static boolean hiddenFlag;
    private static boolean soundOn;
    private static boolean canInteract;
    private static boolean pausedState;
    private static boolean busy = false;
    private static boolean isPaused;
    private static boolean isMenuOpen = false;
    private static boolean isSoundOn;
    private static boolean active;
    private static boolean accumulating;
    private static boolean dialogOpen;
    private static boolean bannerVisible;
    private static byte[] chunkData;
    private static int layerCounter;
    private static int animationPhase;
    private static int[] cacheRing;
    private static Layer[] sprites;
    private static int keyHeld;
    private static int[] argBuffer;
    /**
     * Last id handed out by createNode; ids for non-root nodes count up from here.
     */
    private static int lastTab;
    // Stack of free slot indices into sprites
    private static int[] cellValues;
    private static int freeNodeCount;
    private static int cameraX;
    private static int hitCount;
    private static int actionTimer;
    private static int animTimer;
    private static int lives;
    private static int coins;
    private static int hitCount2;
    private static int activeNode;
    private static int animPhase2;
    private static int effectCount;
    private static int defaultFocus;
    private static int[] gradientTable;
    private static Actor2[] tiles;
    private static int activeActorIndex;
    private static boolean inMenu;

    /**
     * Moves the node toward the front of its parent's children, past every sibling whose priority
     * is not higher. It then repeats this for each ancestor up to the root. A node only ever moves
     * forward, so lowering a priority does not push it back. Example: with sibling priorities [5,
     * 2, 3], the 3 at index 2 ends at index 1, giving [5, 3, 2].
     */
    private static void sortChildrenByPriority(final int id) {
        int nodeId = id;
        Layer node;
        while ((node = GameScreen.sprites[getCachedOrNone(nodeId)]).parent != -1) {
            final Layer parent = GameScreen.sprites[getCachedOrNone(node.parent)];
            int nodeIndex = -1;
            for (int i = 0; i < parent.childCount; ++i) {
                if (parent.children[i] == node.id) {
                    nodeIndex = i;
                    break;
                }
            }
            int insertPos = -1;
            for (int j = nodeIndex; j >= 0; --j) {
                if (j == 0 || GameScreen.sprites[getCachedOrNone(parent.children[j - 1])].priority > node.priority) {
                    insertPos = j;
                    break;
                }
            }
            for (int j = nodeIndex; j > insertPos; --j) {
                parent.children[j] = parent.children[j - 1];
            }
            parent.children[insertPos] = node.id;
            if (node.parent == -1) {
                break;
            }
            nodeId = node.parent;
        }
    }

    /**
     * Allocated once per node; later calls keep the existing values. state[0] and state[1] are
     * read elsewhere shifted right by 8.
     */
    private static void initNodeAnimState(final Layer layer) {
        if (layer.state != null) {
            return;
        }
        layer.state = new int[37];
        final int[] p = layer.state;
        layer.state[1] = 0;
        p[0] = 0;
        final int[] p2 = layer.state;
        layer.state[3] = 0;
        p2[2] = 0;
        final int[] p3 = layer.state;
        layer.state[5] = 0;
        p3[4] = 0;
        final int[] p4 = layer.state;
        layer.state[7] = 0;
        p4[6] = 0;
        final int[] p5 = layer.state;
        layer.state[9] = Integer.MIN_VALUE;
        p5[11] = Integer.MIN_VALUE;
        final int[] p6 = layer.state;
        layer.state[8] = Integer.MAX_VALUE;
        p6[10] = Integer.MAX_VALUE;
        final int[] p7 = layer.state;
        layer.state[29] = Integer.MIN_VALUE;
        p7[28] = Integer.MIN_VALUE;
        layer.state[12] = 1024;
        layer.state[13] = 1024;
        layer.state[32] = 0;
        layer.state[33] = 0;
        layer.state[14] = 256;
        layer.state[15] = 256;
        layer.state[16] = 256;
        layer.state[17] = 256;
        layer.state[18] = 256;
        layer.state[19] = 1024;
        layer.state[20] = 1024;
        layer.state[21] = 0;
        layer.state[22] = 256;
        layer.state[23] = 256;
    }

    /**
     * Recurses to the full depth of the subtree.
     */
    private static void propagateNodeState(final int id, final int mode) {
        final Layer node = GameScreen.sprites[getCachedOrNone(id)];
        setNodeMode(id, mode);
        for (int i = 0; i < node.childCount; ++i) {
            propagateNodeState(node.children[i], mode);
        }
    }

    /**
     * A timeout of -2 expires the node on the next updateAnimations pass, however many frames have
     * passed. Any other value counts frames from the current frameTick. The whole subtree then
     * enters mode 4, which it can no longer leave.
     */
    private static void setNodeTimeout(final int id, final int timeout) {
        final Layer sprite = GameScreen.sprites[getCachedOrNone(id)];
        sprite.timeout = timeout;
        if (sprite.timeout != -2) {
            sprite.timeoutStart = GameScreen.frameTick;
        }
        else {
            sprite.timeoutStart = -2;
        }
        propagateNodeState(id, 4);
    }

    /**
     * Deactivating puts the subtree in mode 5. Reactivating acts only when this node is in mode 5,
     * and descendants already in mode 4 stay there.
     */
    private static void setNodeActive(final int id, final boolean active) {
        if (!active) {
            propagateNodeState(id, 5);
        }
        else if (getNodeMode(id) == 5) {
            propagateNodeState(id, 0);
        }
    }

    // Takes a slot from the free stack and links the new node under its parent
    private static Layer createNode(final int itemFlags, final int parent) {
        final boolean isSingleton = parent == -1;
        final int parentId = parent;
        final int flags = itemFlags;
        // Slot indices are popped from the top of cellValues; after initNodeTree the first pop
        // yields slot 0. The stack must not be empty.
        final int allocSlot = GameScreen.cellValues[GameScreen.freeNodeCount - 1];
        --GameScreen.freeNodeCount;
        final Layer item = GameScreen.sprites[allocSlot];
        item.free = false;
        if (isSingleton) {
            item.id = 0;
        }
        else {
            // Non-root ids count up from lastTab, skipping any id whose cached value is not -1.
            do {
                ++GameScreen.lastTab;
            } while (getCachedValue(GameScreen.lastTab) != -1);
            item.id = GameScreen.lastTab;
        }
        setCachedValue(item.id, allocSlot);
        item.parent = parentId;
        item.values = null;
        item.valueCount = 0;
        item.extraData = null;
        item.extraCount = 0;
        if (item.values == null || item.valueCount >= item.values.length) {
            item.values = growIntArray(item.values);
        }
        // values[0] always holds the creation flags.
        item.values[item.valueCount] = flags;
        ++item.valueCount;
        item.name = null;
        item.priority = 0;
        item.height = 0;
        item.width = 0;
        item.offsetY = 0;
        item.offsetX = 0;
        item.timeout = 0;
        item.flags = 831;
        item.color = 12520575;
        item.timeoutStart = -1;
        item.state = null;
        item.stateFlags = 0;
        item.children = null;
        item.childCount = 0;
        item.scratch = new int[24];
        ++GameScreen.keyHeld;
        // Starting from -1 makes the following setNodeMode a real change, so the change
        // notification can fire for the new node.
        item.mode = -1;
        setNodeMode(item.id, 0);
        if (parentId != -1) {
            final Layer parentItem = GameScreen.sprites[getCachedOrNone(parentId)];
            final Layer childItem = GameScreen.sprites[getCachedOrNone(item.id)];
            childItem.parent = parentItem.id;
            if (parentItem.children == null || parentItem.childCount >= parentItem.children.length) {
                parentItem.children = growIntArray(parentItem.children);
            }
            // The child is appended last and is not re-sorted by priority here.
            parentItem.children[parentItem.childCount] = childItem.id;
            ++parentItem.childCount;
        }
        applyUnitFlag(item.id, 1024);
        return item;
    }

    /**
     * Returns the id of the child whose anchor is nearest (x, y). It returns -1 when there are no
     * children or every squared distance is at least Integer.MAX_VALUE. Flags pick the anchor: 0x1
     * adds half the width, 0x8 the full width, 0x2 half the height, 0x20 the full height. Squares
     * are taken in long to avoid int overflow, and ties keep the earlier child. The parent's state
     * must be allocated.
     */
    private static int findClosestChild(final int parentId, final int x, final int y, final int flags) {
        final Layer parent = GameScreen.sprites[getCachedOrNone(parentId)];
        final int parentX = parent.state[0] >> 8;
        final int parentY = parent.state[1] >> 8;
        long bestDist = 2147483647L;
        int bestId = -1;
        for (int ci = 0; ci < parent.childCount; ++ci) {
            final Layer child = GameScreen.sprites[getCachedOrNone(parent.children[ci])];
            int childX = child.offsetX + resolveNodeX(child.id, parentX);
            int childY = child.offsetY + resolveNodeY(child.id, parentY);
            if ((flags & 0x1) != 0x0) {
                childX += child.width >> 1;
            }
            if ((flags & 0x8) != 0x0) {
                childX += child.width;
            }
            if ((flags & 0x2) != 0x0) {
                childY += child.height >> 1;
            }
            if ((flags & 0x20) != 0x0) {
                childY += child.height;
            }
            final long dx = childX - x;
            final long dy = childY - y;
            final long dist;
            if ((dist = dx * dx + dy * dy) < bestDist) {
                bestDist = dist;
                bestId = child.id;
            }
        }
        return bestId;
    }

    /**
     * A mode of 4 is terminal and is never left. Setting the current mode again does nothing. Each
     * real change fires its transition flag before the new mode is stored.
     */
    private static void setNodeMode(final int id, final int mode) {
        if (id == -1) {
            return;
        }
        final Layer item = GameScreen.sprites[getCachedOrNone(id)];
        if (item.mode == 4) {
            return;
        }
        if (item.mode == mode) {
            return;
        }
        final int oldMode = item.mode;
        if (mode == 4) {
            applyUnitFlag(id, 2048);
        }
        if (mode == 5) {
            applyUnitFlag(id, 524288);
        }
        else if (item.mode == 5) {
            applyUnitFlag(id, 262144);
        }
        // Entering mode 3 derives state[36] from state[27]. Kind 1 uses it unchanged; kinds 2 and
        // 3 divide it in 8.8 fixed point by state[24], e.g. (512 << 8) / 4 = 32768. For those
        // kinds state[24] must be non-zero.
        if (mode == 3) {
            initNodeAnimState(GameScreen.sprites[getCachedOrNone(item.id)]);
            if (GameScreen.sprites[getCachedOrNone(item.id)].state[21] != 0) {
                final int[] targetState = item.state;
                final Layer levelNode = GameScreen.sprites[getCachedOrNone(item.id)];
                final int i = levelNode.state[27];
                int vel = 0;
                switch (levelNode.state[21]) {
                    case 1: {
                        vel = i;
                        break;
                    }
                    case 2:
                    case 3: {
                        vel = (i << 8) / levelNode.state[24];
                        break;
                    }
                }
                targetState[36] = vel;
            }
        }
        else if (item.mode != 3) {
            if (item.mode == 2) {
                if (mode != 1 && mode == 0) {
                    applyUnitFlag(id, 32);
                }
            }
            else if (item.mode == 0) {
                if (mode == 1) {
                    applyUnitFlag(id, 4);
                }
                else if (mode == 2) {
                    applyUnitFlag(id, 16);
                }
            }
            else if (item.mode == 1) {
                if (mode == 0) {
                    applyUnitFlag(id, 8);
                }
                else if (mode == 2) {
                    applyUnitFlag(id, 16);
                }
            }
        }
        // Entering mode 2 re-sorts this node and its ancestors among their siblings.
        if (mode == 2) {
            sortChildrenByPriority(item.id);
        }
        // The mode is stored before the change notification, so its handler already sees the new
        // mode; argBuffer carries the old and new values.
        item.mode = mode;
        if (isSpriteActive(id)) {
            GameScreen.argBuffer[0] = oldMode;
            GameScreen.argBuffer[1] = mode;
            applyUnitFlag(id, 1048576);
        }
    }

    private static int getNodeMode(final int id) {
        if (id == -1) {
            return -1;
        }
        return GameScreen.sprites[getCachedOrNone(id)].mode;
    }

    /**
     * For -1 this returns 0, the root id, whereas getNodeMode returns -1.
     */
    private static int getNodeParent(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.sprites[getCachedOrNone(id)].parent;
    }

    private static int getNodeX(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.sprites[getCachedOrNone(id)].offsetX;
    }

    private static int getNodeY(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.sprites[getCachedOrNone(id)].offsetY;
    }

    private static int getNodeWidth(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.sprites[getCachedOrNone(id)].width;
    }

    private static int getNodeHeight(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.sprites[getCachedOrNone(id)].height;
    }

    private static void setNodeBounds(final int id, final int ox, final int oy, final int w, final int h) {
        final Layer item = GameScreen.sprites[getCachedOrNone(id)];
        item.offsetX = ox;
        item.offsetY = oy;
        item.width = w;
        item.height = h;
    }

    // Returns Integer.MIN_VALUE when no override applies
    private static int resolveTileValue(final int id, final int value, final int[] args) {
        if (id == -1) {
            return -1;
        }
        int nodeId = id;
        int nodeIndex = 0;
        // Only value 2, while inMenu and with an enabled kind-2 active actor, can yield an id.
        // resolveNodeX and resolveNodeY pass 0 and 1, so for any real id they get
        // Integer.MIN_VALUE and leave their input unchanged.
        if (GameScreen.inMenu && value == 2) {
            if (GameScreen.tiles[GameScreen.activeActorIndex].enabled && GameScreen.tiles[GameScreen.activeActorIndex].kind == 2) {
                final int km = GameScreen.tiles[GameScreen.activeActorIndex].firstCount + GameScreen.tiles[GameScreen.activeActorIndex].secondCount;
                int i;
                for (i = 0; i < GameScreen.tiles[GameScreen.activeActorIndex].firstCount; ++i) {
                    if (GameScreen.tiles[GameScreen.activeActorIndex].firstIds[i] == nodeId) {
                        nodeIndex = i;
                        break;
                    }
                }
                if (i == GameScreen.tiles[GameScreen.activeActorIndex].firstCount) {
                    for (i = 0; i < GameScreen.tiles[GameScreen.activeActorIndex].secondCount; ++i) {
                        if (GameScreen.tiles[GameScreen.activeActorIndex].secondIds[i] == nodeId) {
                            nodeIndex = GameScreen.tiles[GameScreen.activeActorIndex].firstCount + i;
                            break;
                        }
                    }
                    if (i == GameScreen.tiles[GameScreen.activeActorIndex].secondCount) {
                        nodeIndex = -1;
                    }
                }
                // The first and second id lists form one ring of km entries. Inside the first
                // list, args[1] steps one forward or back, wrapping across both lists; e.g. with
                // firstCount 3 and secondCount 2, index 2 stepping forward lands on secondIds[0].
                // From the second list, a negative step goes to the last first-list entry and a
                // positive one to firstIds[0]. An args[1] of 0 returns the node itself.
                if (nodeIndex != -1) {
                    if (nodeIndex < GameScreen.tiles[GameScreen.activeActorIndex].firstCount) {
                        if (args[1] > 0) {
                            ++nodeIndex;
                        }
                        else if (args[1] < 0) {
                            --nodeIndex;
                        }
                        while (nodeIndex >= km) {
                            nodeIndex -= km;
                        }
                        while (nodeIndex < 0) {
                            nodeIndex += km;
                        }
                    }
                    else if (args[1] < 0) {
                        nodeIndex = GameScreen.tiles[GameScreen.activeActorIndex].firstCount - 1;
                    }
                    else if (args[1] > 0) {
                        nodeIndex = 0;
                    }
                    return (nodeIndex < GameScreen.tiles[GameScreen.activeActorIndex].firstCount) ? GameScreen.tiles[GameScreen.activeActorIndex].firstIds[nodeIndex] : GameScreen.tiles[GameScreen.activeActorIndex].secondIds[nodeIndex - GameScreen.tiles[GameScreen.activeActorIndex].firstCount];
                }
                // A node in neither list yields the actor's fallbackValue, or Integer.MIN_VALUE
                // when that is -1.
                nodeIndex = ((i = GameScreen.tiles[GameScreen.activeActorIndex].fallbackValue) != -1) ? i : Integer.MIN_VALUE;
            }
            else {
                nodeIndex = Integer.MIN_VALUE;
            }
        }
        else {
            nodeIndex = Integer.MIN_VALUE;
        }
        return nodeIndex;
    }

    private static int resolveNodeX(final int id, int x) {
        final int px;
        if ((px = resolveTileValue(id, 0, null)) != Integer.MIN_VALUE) {
            x = px;
        }
        return x;
    }

    private static int resolveNodeY(final int id, int y) {
        final int py;
        if ((py = resolveTileValue(id, 1, null)) != Integer.MIN_VALUE) {
            y = py;
        }
        return y;
    }

    private static int getNodeScrollX(final int id) {
        final Layer n = GameScreen.sprites[getCachedOrNone(id)];
        if (n.state == null) {
            return 0;
        }
        // Blends two positions by weight cameraX / 16 in 1/256 steps. cameraX 0 gives only
        // state[2], 16 gives only state[0], and 8 gives half of each. The >> 16 removes both the
        // 8-bit weight and the 8.8 fixed point.
        final long trans = ((long)GameScreen.cameraX << 8) / 16L;
        return (int)(n.state[0] * trans + n.state[2] * (256L - trans) >> 16);
    }

    private static int getNodeScrollY(final int id) {
        final Layer n = GameScreen.sprites[getCachedOrNone(id)];
        if (n.state == null) {
            return 0;
        }
        // Same blend as getNodeScrollX, using state[1] and state[3].
        final long trans = ((long)GameScreen.cameraX << 8) / 16L;
        return (int)(n.state[1] * trans + n.state[3] * (256L - trans) >> 16);
    }

    /**
     * Absolute X: walks up to the root, adding each node's offsetX plus its parent's blended
     * scroll position. The root adds only its offset.
     */
    private static int accumulateNodeX(int id, int val) {
        while (id != -1) {
            final Layer n = GameScreen.sprites[getCachedOrNone(id)];
            int ro = 0;
            if (n.parent != -1) {
                ro = resolveNodeX(n.id, getNodeScrollX(n.parent));
            }
            val = val + n.offsetX + ro;
            id = n.parent;
        }
        return val;
    }

    private static int accumulateNodeY(int id, int val) {
        while (id != -1) {
            final Layer n = GameScreen.sprites[getCachedOrNone(id)];
            int ro = 0;
            if (n.parent != -1) {
                ro = resolveNodeY(n.id, getNodeScrollY(n.parent));
            }
            val = val + n.offsetY + ro;
            id = n.parent;
        }
        return val;
    }

    /**
     * Walks from the node up to the root, subtracting each node's own integer position (state[0]
     * >> 8) and offsetX. The node is always visited once, so id must not be -1.
     */
    private static int subtractNodeX(int id, int val) {
        Layer n;
        do {
            n = GameScreen.sprites[getCachedOrNone(id)];
            if (n.state != null) {
                val -= n.state[0] >> 8;
            }
            val -= n.offsetX;
            id = n.parent;
        } while (n.parent != -1);
        return val;
    }

    private static int subtractNodeY(int id, int val) {
        Layer n;
        do {
            n = GameScreen.sprites[getCachedOrNone(id)];
            if (n.state != null) {
                val -= n.state[1] >> 8;
            }
            val -= n.offsetY;
            id = n.parent;
        } while (n.parent != -1);
        return val;
    }

    /**
     * Drops the node's arrays and marks it free. The slot is not pushed back onto the free stack
     * here.
     */
    private static void releaseNode(final Layer item) {
        if (item.children != null) {
            item.children = null;
        }
        if (item.values != null) {
            item.values = null;
            item.valueCount = 0;
        }
        if (item.scratch != null) {
            item.scratch = null;
        }
        if (item.state != null) {
            item.state = null;
        }
        if (item.name != null) {
            item.name = null;
        }
        item.free = true;
    }

    /**
     * Focus moves at once only in animationPhase 1, for a node other than -1, and when the current
     * active node lacks flag 0x80. Otherwise the node is only stored in defaultFocus.
     */
    private static void setActiveNode(final int node) {
        GameScreen.defaultFocus = node;
        if (GameScreen.animationPhase == 1 && GameScreen.defaultFocus != -1 && (GameScreen.activeNode == -1 || (GameScreen.sprites[getCachedOrNone(GameScreen.activeNode)].flags & 0x80) == 0x0)) {
            setFocus(GameScreen.defaultFocus);
        }
    }

    /**
     * All 250 slots are freed, then pushed as 249 down to 0 so slot 0 comes off first. cacheRing
     * is reset to -1 before the root is created. The root gets id 0 and a 240 by 237 area.
     */
    private static void initNodeTree() {
        int i = 0;
        while (i < 250) {
            releaseNode(GameScreen.sprites[i]);
            ++i;
        }
        GameScreen.freeNodeCount = 0;
        i = 249;
        while (i >= 0) {
            GameScreen.cellValues[GameScreen.freeNodeCount] = i;
            ++GameScreen.freeNodeCount;
            --i;
        }
        GameScreen.layerCounter = 0;
        GameScreen.keyHeld = 0;
        for (i = 0; i < 250; ++i) {
            GameScreen.cacheRing[i] = -1;
        }
        GameScreen.cameraX = 0;
        final Layer item = createNode(0, -1);
        item.id = 0;
        item.offsetY = 0;
        item.offsetX = 0;
        item.width = 240;
        item.height = 237;
        setItemFlags(0, 1024, true);
        setNodeName(0, "ROOT");
        // animationPhase is 2 during this call, so setActiveNode only records -1 and does not move
        // focus.
        GameScreen.animationPhase = 2;
        setActiveNode(-1);
        GameScreen.animationPhase = 0;
        GameScreen.hitCount = 1;
        GameScreen.actionTimer = -1;
        GameScreen.hitCount2 = 0;
        GameScreen.coins = 0;
        GameScreen.animTimer = -1;
        GameScreen.lives = -1;
        GameScreen.activeNode = -1;
        setFocus(0);
        setState2(2);
        GameScreen.effectCount = 0;
        GameScreen.defaultFocus = -1;
        GameScreen.animPhase2 = 0;
    }

    /**
     * String concatenation turns a null name into "null".
     */
    private static void setNodeName(final int id, final String name) {
        GameScreen.sprites[getCachedOrNone(id)].name = ("" + name);
    }

    private static String getNodeName(final int id) {
        return GameScreen.sprites[getCachedOrNone(id)].name;
    }

    private static void setNodeTileValue(final int id, final int slot, final int value) {
        if (slot >= 0) {
            for (int i = 0; i <= slot; ++i) {
                if (GameScreen.sprites[getCachedOrNone(id)].values == null || GameScreen.sprites[getCachedOrNone(id)].valueCount >= GameScreen.sprites[getCachedOrNone(id)].values.length) {
                    GameScreen.sprites[getCachedOrNone(id)].values = growIntArray(GameScreen.sprites[getCachedOrNone(id)].values);
                }
                GameScreen.sprites[getCachedOrNone(id)].values[GameScreen.sprites[getCachedOrNone(id)].valueCount] = 0;
                ++GameScreen.sprites[getCachedOrNone(id)].valueCount;
            }
        }
        GameScreen.sprites[getCachedOrNone(id)].values[slot] = value;
    }

    /**
     * Slots never written read as 0.
     */
    private static int getNodeTileValue(final int id, final int slot) {
        if (GameScreen.sprites[getCachedOrNone(id)].values != null && GameScreen.sprites[getCachedOrNone(id)].valueCount > slot) {
            return GameScreen.sprites[getCachedOrNone(id)].values[slot];
        }
        return 0;
    }

    private static void drawNode(final Layer item) {
        // Without flag 0x1, neither the node nor any of its subtree is drawn.
        if ((item.flags & 0x1) == 0x0) {
            return;
        }
        final int ovx = GameScreen.viewX;
        final int ovy = GameScreen.viewY;
        final int ovw = GameScreen.viewWidth;
        final int ovh = GameScreen.viewHeight;
        final int ox = accumulateNodeX(item.id, 0);
        final int oy = accumulateNodeY(item.id, 0);
        // Flag 0x40 calls the node's draw command twice: phase 0 before the children, and phase 1
        // after them once the outer clip is restored.
        if ((item.flags & 0x40) != 0x0) {
            drawCommand(item.id, item.values, 0, ox, oy, item.width, item.height);
        }
        // The clip spans width + 1 by height + 1 pixels, treating the node's bounds as inclusive.
        final int w = item.width + 1;
        final int h = item.height + 1;
        final int left = GameScreen.viewX;
        final int top = GameScreen.viewY;
        final int right = left + GameScreen.viewWidth;
        final int bottom = top + GameScreen.viewHeight;
        int cl = ox;
        int ct = oy;
        int cr = cl + w;
        int cb = ct + h;
        if (cl < left) {
            cl = left;
        }
        if (cr > right) {
            cr = right;
        }
        if (ct < top) {
            ct = top;
        }
        if (cb > bottom) {
            cb = bottom;
        }
        // Clip children to the intersection of the node and the current view
        setClipRect(cl, ct, cr - cl, cb - ct);
        // Children are drawn from last to first, so index 0 is painted last and ends on top.
        // Combined with sortChildrenByPriority, higher priority appears in front.
        for (int c = item.childCount - 1; c >= 0; --c) {
            final Layer child = GameScreen.sprites[childIdAt(item, c)];
            drawNode(child);
        }
        setClipRect(ovx, ovy, ovw, ovh);
        if ((item.flags & 0x40) != 0x0) {
            drawCommand(item.id, item.values, 1, ox, oy, item.width, item.height);
        }
    }

    private static void updateAnimations() {
        for (int i = 0; i < 250; ++i) {
            final Layer item = GameScreen.sprites[i];
            // A timeoutStart of -1 means no timeout. Only the first expired node found is removed
            // per call; others wait for later calls.
            if (!item.free && item.timeoutStart != -1 && (GameScreen.frameTick - item.timeoutStart >= item.timeout || item.timeoutStart == -2)) {
                removeItem(item.id, false);
                return;
            }
        }
    }

    /**
     * Children are updated before their parent. The % wraps the index back to 0 after the last
     * child, so the read stays in bounds.
     */
    private static void updateNodeTree(final Layer item) {
        int childId = (GameScreen.sprites[getCachedOrNone(item.id)].childCount > 0) ? GameScreen.sprites[getCachedOrNone(item.id)].children[0] : -1;
        int i = 0;
        while (i < GameScreen.sprites[getCachedOrNone(item.id)].childCount) {
            updateNodeTree(GameScreen.sprites[getCachedOrNone(childId)]);
            childId = GameScreen.sprites[getCachedOrNone(item.id)].children[++i % GameScreen.sprites[getCachedOrNone(item.id)].childCount];
        }
        // A node counts as moving when either delta is at least 128, or in mode 3. Bit 0 of
        // stateFlags keeps the previous update's result, so flag 8388608 fires once, on the first
        // update after movement stops.
        if (item.state != null) {
            final boolean movedX = (getDeltaX(item.id) < 0 ? -getDeltaX(item.id) : getDeltaX(item.id)) >= 128 || getNodeMode(item.id) == 3;
            final boolean movedY = (getDeltaY(item.id) < 0 ? -getDeltaY(item.id) : getDeltaY(item.id)) >= 128 || getNodeMode(item.id) == 3;
            final boolean moved = movedX || movedY;
            final boolean wasMoved = (item.stateFlags & 0x1) != 0x0;
            if (!moved && wasMoved) {
                applyUnitFlag(item.id, 8388608);
            }
            item.stateFlags &= 0xFFFFFFFE;
            if (moved) {
                item.stateFlags |= 0x1;
            }
        }
    }

    private static int createNodeWithBounds(final int flags, final int parent, final int offsetX, final int offsetY, final int width, final int height, final boolean draw) {
        final Layer item = createNode(flags, parent);
        item.offsetX = offsetX;
        item.offsetY = offsetY;
        item.width = width;
        item.height = height;
        // Flag 64 (0x40) makes drawNode call drawCommand for this node.
        if (draw) {
            final Layer p = item;
            p.flags |= 64;
        }
        return item.id;
    }

    /**
     * Sets the node to mode 1 and promotes only those ancestors that are in mode 0.
     */
    private static void activateNodeChain(final int id) {
        setNodeMode(id, 1);
        for (int pid = GameScreen.sprites[getCachedOrNone(id)].parent; pid != -1; pid = GameScreen.sprites[getCachedOrNone(pid)].parent) {
            if (getNodeMode(pid) == 0) {
                setNodeMode(pid, 1);
            }
        }
    }

    /**
     * Resets the node and every ancestor to mode 0 unless it is in mode 4 or 5; ancestors in modes
     * 1 to 3 are all reset.
     */
    private static void deactivateNodeChain(final int id) {
        if (!isNodeFinished(id)) {
            setNodeMode(id, 0);
        }
        for (int pid = GameScreen.sprites[getCachedOrNone(id)].parent; pid != -1; pid = GameScreen.sprites[getCachedOrNone(pid)].parent) {
            if (!isNodeFinished(pid)) {
                setNodeMode(pid, 0);
            }
        }
    }

    private static boolean isNodeFinished(final int id) {
        final int mode;
        return (mode = getNodeMode(id)) == 5 || mode == 4;
    }
}
