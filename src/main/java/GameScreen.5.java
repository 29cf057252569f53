import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * All fields are static, so every GameScreen instance shares them.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixels;
   private static int frameCounter;
   private static int bitCount;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] inflateBuffer = new byte[4096];
   private static byte[] inputBuffer = new byte[90005];
   private static int bytesRemaining;
   private static boolean soundEnabled2;
   private static int colorType;
   private static byte[] chunkBuffer = new byte[90005];
   private static int frameIndex2;
   private static int byteCount = 0;
   private static int level = 1;
   private static boolean[] keyHeld2;
   private static int rowCount;
   private static byte[][] pageData;
   private static Player musicPlayer;
   private static boolean isPaused = false;
   /**
    * These are Font.FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE. The 0, 0, 8 below are
    * FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
    */
   private static Font menuFont = Font.getFont(64, 1, 16);
   private static Font boldFontSmall = Font.getFont(64, 1, 16);
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static int lastKey = -1;
   private static int cachedFontStamp = -1;
   private static int viewX;
   private static int viewY;
   private static int animFrame2;
   private static int viewWidth;
   private static int viewHeight;
   private static boolean blinkState;
   private static boolean needsRepaint;
   private static int animPhase4;
   private static byte[] saveData;
   private static byte[] paletteG;
   private static short[] codeTable;
   private static boolean soundOn;
   private static boolean canInteract;
   private static long lastEventTime;
   private static int pointerX;
   private static int pointerY;
   private static String[] labels = new String[245];
   private static int[] itemCounts = new int[20];
   private static boolean[] keyDownStates = new boolean[304];
   private static boolean isMenuOpen2 = false;
   private static boolean isSoundOn;
   private static boolean accumulating;
   private static DeviceVibrator midlet;
   private static boolean isHardMode;
   private static boolean hasSavedState;
   private static boolean fastForward;
   private static int[] effectSlots = new int[5];
   private static int[] keyRepeatTimer = new int[5];
   private static int[] keyHeld3 = new int[11];
   private static int blockStep;
   private static int depth;
   private static int keyState;
   private static int cursor;
   private static int activeTab;
   private static int pageSize;
   private static String message;
   private static byte[] chunkData;
   private static int[] cacheRing;
   private static Layer[] sprites;
   private static int liveCount;
   private static int[] argBuffer;
   private static int[] cellValues;
   private static int freeCount;
   private static int hitCount;
   private static int cameraY2;
   private static int animFrame;
   private static int dragStartX;
   private static int actorCount;
   private static int animTimer;
   private static int lives;
   private static int activeNode;
   private static int animPhase2;
   private static int defense;
   private static int bboxMinX;
   private static int bboxMinY;
   private static int bboxMaxX;
   private static int bboxMaxY;
   private static int scrollPosition;
   private static short[] itemWeights = new short[300];
   private static int comboCount;
   private static int[] gradientTable;

   private static void layoutPage() {
      int pageIndex = 0;
      int slot = effectSlots[blockStep];
      short kind = codeTable[slot + 2028];
      // -32769 is ~0x8000, so bit 15 is cleared and cursor is never negative. 0 selects an item
      // list and 1 a text page.
      cursor = (short)(codeTable[1930 + kind] & -32769);
      keyState = 0;
      activeTab = 0;
      setPage(0, false);
      int lineHeight = fontHeight(4);
      if (lineHeight != 0) {
         // The 236 px height loses one line for the header and 18 plus one line for the footer.
         // With 16 px lines, (236 - 16 - 34) / 16 gives 11 rows. A zero line height keeps the old
         // pageSize.
         pageSize = (236 - fontHeight(4) - (18 + fontHeight(4))) / lineHeight;
      }

      if (activeTab > depth) {
         activeTab = depth;
      }

      // This keeps depth inside the visible window; depth 12 with 11 rows gives activeTab 2.
      if (activeTab <= depth - pageSize) {
         activeTab = depth - pageSize + 1;
      }

      if (cursor == 0) {
         // Entries follow the count at offset 2. Entries of -1 and items whose 4-short record at
         // 2046 has 2 in its third field are skipped. keyHeld3 holds 11 entries, so a page may
         // show at most 11 items.
         for(int i = 3; i < codeTable[1930 + (kind + 2)] + 3; ++i) {
            short item;
            if ((item = codeTable[1930 + (kind + i)]) != -1 && codeTable[2046 + ((item << 2) + 2)] != 2) {
               keyHeld3[keyState] = item;
               ++keyState;
            }
         }
      } else if (cursor == 1) {
         String text = "";
         short op = codeTable[1930 + (kind + 2)];
         short arg = codeTable[1930 + (kind + 3)];
         // case 1 has no break, so default also runs and sets message and keyState for every op.
         // Ops other than 1 leave message empty.
         switch(op) {
         case 1:
            text = labels[arg];
            if (slot == 3) {
               text = new StringBuffer().append(text).append("\n\n").append(labels[111]).toString();
            }
         default:
            message = text;
            ++keyState;
         }
      }

      if (!isHardMode && !hasSavedState) {
         int spare = 0;
         int mode = 0;
         int slotCopy = slot;
         // Entering a page passes mode 0. pushPage and popPage pass 1 for the page being left.
         handleCommand(slot, mode);
      }

      if (cursor == 0) {
         fontHeight(4);
         fontHeight(4);
      }

   }

   private static void pushPage(int slot) {
      if (blockStep >= 0) {
         int flag = fastForward && blockStep >= 0 ? effectSlots[blockStep] : 0;
         int spare = 0;
         int flag4 = 1;
         int slotCopy = flag;
         handleCommand(flag, flag4);
      }

      ++blockStep;
      // blockStep is -1 when the stack is empty. effectSlots limits the stack to 5 pages.
      effectSlots[blockStep] = slot;
      depth = 0;
      layoutPage();

      for(int i = 0; i < 6; ++i) {
         chunkData[i] = saveData[i];
      }

   }

   private static void handleSoftkey(int key) {
      if (hasFlag() && handleFireKey(198, fastForward && blockStep >= 0 ? effectSlots[blockStep] : 0)) {
         return;
      }
      handleMenuAction(key, 1);
   }

   private static void popPage() {
      int flag = fastForward && blockStep >= 0 ? effectSlots[blockStep] : 0;
      int spare = 0;
      int flag4 = 1;
      int slotCopy = flag;
      handleCommand(flag, flag4);
      // At least two pages must be stacked, because a decremented blockStep of -1 would index
      // keyRepeatTimer out of range.
      --blockStep;
      depth = keyRepeatTimer[blockStep];
      layoutPage();
   }

   private static int indexOfItem(int slot, int id) {
      short kind = codeTable[slot + 2028];

      for(int i = 0; i < codeTable[1930 + (kind + 2)]; ++i) {
         if (codeTable[1930 + (kind + 3 + i)] == id) {
            return i;
         }
      }

      return -1;
   }

   private static boolean handleFireKey(int key, int slot) {
      // Only slot 5 is handled here, and it consumes every key, even unmatched ones, so
      // handleMenuAction is skipped.
      if (slot == 5) {
         slot = fastForward && blockStep >= 0 ? effectSlots[blockStep] : 0;
         int keyCopy = key;
         if (matchesKey(key, 131090)) {
            // A last weight of 50 allows scrolling up to 50 << 10 = 51200.
            if (comboCount > 0 && scrollPosition < itemWeights[comboCount - 1] << 10) {
               moveCursor2(2);
            }
         } else if (matchesKey(keyCopy, 131088)) {
            if (scrollPosition > 0) {
               moveCursor2(4);
            }
         } else if (matchesKey(keyCopy, 196631)) {
            popPage();
         } else if (matchesKey(keyCopy, 196628)) {
            int slotCopy = slot;
            // This tests the page now on top, not the argument.
            if (slot == 5) {
               openUrlFromAppProps();
            } else {
               destroy();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static void openUrlFromAppProps() {
      boolean opened;
      if (opened = openUrl(((MIDlet)midlet).getAppProperty("X-Mrg-GMG-URL"))) {
         destroy();
      }

   }

   private static void adjustVolume(int index, int delta) {
      if (index == 0) {
         byte previous = saveData[2];
         // A delta of 100 toggles between 0 and 64. Other deltas step by 8 using only their sign,
         // and wrap: 64 + 8 becomes 0 and 0 - 8 becomes 64.
         if (delta == 100) {
            if (saveData[2] > 0) {
               saveData[2] = 0;
            } else {
               saveData[2] = 64;
            }
         } else if (delta > 0) {
            if ((saveData[2] += 8) > 64) {
               saveData[2] = 0;
            }
         } else if (delta < 0 && (saveData[2] -= 8) < 0) {
            saveData[2] = 64;
         }

         if (saveData[2] == 0) {
            saveData[0] = 0;
         } else {
            saveData[0] = 1;
         }

         // This fires only when the level crosses between silent and audible.
         if (saveData[2] == 0 && previous != 0 || saveData[2] != 0 && previous == 0) {
            dispatchKey(2);
         }

         setVolume(saveData[2]);
      }

   }

   private static int[] growIntArray(int[] array) {
      int[] grown;
      if (array != null) {
         // Capacity doubles, and null starts at 8. An empty array stays at length 0, since 0 << 1
         // is 0.
         grown = new int[array.length << 1];

         for(int i = 0; i < array.length; ++i) {
            grown[i] = array[i];
         }
      } else {
         grown = new int[8];
      }

      return grown;
   }

   // Rounds value to the nearest multiple of range.
   private static int wrapToRange(int value, int range) {
      // rem is the floor remainder in [0, range), even for negative values. Value -3 with range 10
      // gives rem 7 and result 0. Value 15 gives rem 5 and, since ties round up, 20. range must be
      // above zero.
      int rem = value >= 0 ? value % range : value - range * ((value + 1) / range - 1);
      return rem * 2 < range ? value - rem : value - rem + range;
   }

   // Ids of 250 and above fold back into slots 1..249.
   private static int getCachedValue(int i) {
      int slot;
      if (i >= 250) {
         // The +6 and -6 cancel, leaving i % 249 + 1, so 250 maps to 2 and 498 maps to 1. Folded
         // ids share slots with direct ids, so 250 and 2 read the same entry.
         slot = i % (255 - 6) + 6 - 6 + 1;
      } else {
         slot = i;
      }

      return cacheRing[slot];
   }

   private static void setCachedValue(int i, int value) {
      int slot;
      if (i >= 250) {
         // This must fold exactly as getCachedValue does, or a value would be read back from a
         // different slot.
         slot = i % (255 - 6) + 6 - 6 + 1;
      } else {
         slot = i;
      }

      cacheRing[slot] = value;
   }

   private static int getCachedOrNone(int i) {
      if (i < 0) {
         return -1;
      } else {
         return i == -1 ? -1 : getCachedValue(i);
      }
   }

   private static void handlePointerDrag() {
      int dx = pointerX - dragStartX;
      int dy = pointerY - actorCount;
      // Before a drag starts (id -1), the pointer must move more than 10 px from where it went
      // down. During a drag, any change counts. animTimer holds the horizontally dragged node and
      // lives the vertical one.
      boolean moveX = animTimer == -1 ? (pointerX - cameraY2 < 0 ? -(pointerX - cameraY2) : pointerX - cameraY2) > 10 : dx != 0;
      boolean moveY = lives == -1 ? (pointerY - animFrame < 0 ? -(pointerY - animFrame) : pointerY - animFrame) > 10 : dy != 0;

      if (moveX) {
         // 896 is 128 | 256 | 512, the flags this drag sends: 128 at start, 512 per move and 256
         // at release.
         int hit = findIdWithFlags(896, dragStartX, actorCount);
         if (animTimer == -1 && hit != -1 && getNodeMode(hit) != 5) {
            // On a real mode change this resets dragStartX and actorCount to the pointer, so later
            // deltas count from here. Already in mode 3 it does nothing, so a running drag on the
            // other axis survives.
            switchInputMode(3);
            animTimer = hit;
            setNodeMode(hit, 3);
            setVelocity(animTimer, dragStartX, -1);
            argBuffer[0] = dx;
            int nodeX;
            int offsetX = pointerX - accumulateNodeX(nodeX = animTimer, 0);
            argBuffer[2] = offsetX;
            int nodeY;
            int offsetY = pointerY - accumulateNodeY(nodeY = animTimer, 0);
            argBuffer[3] = offsetY;
            applyUnitFlag(animTimer, 512);
            setTargetVelocity(animTimer, pointerX, -1);
            applyUnitFlag(animTimer, 128);
         }

         argBuffer[0] = dx;
         applyUnitFlag(animTimer, 512);
      }

      if (moveY) {
         // 28672 is 4096 | 8192 | 16384, the vertical counterparts: 4096 at start, 16384 per move
         // and 8192 at release.
         int hit = findIdWithFlags(28672, dragStartX, actorCount);
         if (lives == -1 && hit != -1 && getNodeMode(hit) != 5) {
            switchInputMode(3);
            setNodeMode(lives = findIdWithFlags(28672, dragStartX, actorCount), 3);
            // The id is looked up again after the switch, and no vertical drag starts if that node
            // is inactive.
            if (!isSpriteActive(lives)) {
               lives = -1;
            } else {
               setVelocity(lives, -1, actorCount);
               argBuffer[1] = dy;
               int nodeP;
               int offsetX = pointerX - accumulateNodeX(nodeP = lives, 0);
               argBuffer[2] = offsetX;
               int nodeQ;
               int offsetY = pointerY - accumulateNodeY(nodeQ = lives, 0);
               argBuffer[3] = offsetY;
               applyUnitFlag(lives, 16384);
               setTargetVelocity(lives, -1, pointerY);
               applyUnitFlag(lives, 4096);
            }
         }

         argBuffer[1] = dy;
         applyUnitFlag(lives, 16384);
      }

   }

   private static void switchInputMode(int mode) {
      if (mode != hitCount) {
         if (mode == 2) {
            setNodeMode(findItemAtPointer(), 2);
         }

         if (hitCount == 2) {
            int prev = findItemAtPointer();
            // Leaving mode 2 for anything but a drag sends 64 to the node under the pointer if it
            // is still in mode 2.
            if (mode != 3 && getNodeMode(prev) == 2) {
               int px = pointerX;
               int prevCopyX = prev;
               int offsetX = px - accumulateNodeX(prev, 0);
               argBuffer[2] = offsetX;
               int py = pointerY;
               int prevCopyY = prev;
               int offsetY = py - accumulateNodeY(prev, 0);
               argBuffer[3] = offsetY;
               applyUnitFlag(prev, 64);
            }
         }

         if (hitCount == 3) {
            // Leaving mode 3 stops both axes and clears their ids to -1.
            if (animTimer != -1) {
               setTargetVelocity(animTimer, 0, 0);
               setVelocity(animTimer, 0, 0);
               setNodeMode(animTimer, 0);
               int nodeX;
               int offsetX = pointerX - accumulateNodeX(nodeX = animTimer, 0);
               argBuffer[2] = offsetX;
               int nodeY;
               int offsetY = pointerY - accumulateNodeY(nodeY = animTimer, 0);
               argBuffer[3] = offsetY;
               applyUnitFlag(animTimer, 256);
               animTimer = -1;
            }

            if (lives != -1) {
               setTargetVelocity(lives, 0, 0);
               setVelocity(lives, 0, 0);
               setNodeMode(lives, 0);
               int nodeP;
               int offsetX = pointerX - accumulateNodeX(nodeP = lives, 0);
               argBuffer[2] = offsetX;
               int nodeQ;
               int offsetY = pointerY - accumulateNodeY(nodeQ = lives, 0);
               argBuffer[3] = offsetY;
               applyUnitFlag(lives, 8192);
               lives = -1;
            }
         }

         dragStartX = cameraY2 = pointerX;
         actorCount = animFrame = pointerY;
         hitCount = mode;
      }

   }

   private static int findItemAtPointer() {
      return pointerOverNode(pointerX, pointerY);
   }

   private static void setFocus(int nodeId) {
      if (isSpriteActive(activeNode) && activeNode != -1) {
         deactivateNodeChain(activeNode);
      }

      Layer node;
      // The chain is activated only for a node with flag 128 that is not finished, but activeNode
      // takes the id either way. Passing -1 clears the focus.
      if (nodeId != -1 && ((node = sprites[getCachedOrNone(nodeId)]).flags & 128) != 0 && !isNodeFinished(nodeId)) {
         activateNodeChain(nodeId);
      }

      activeNode = nodeId;
   }

   private static int findItemInDirection(int id, int dx, int dy, boolean remember, int candidateMask) {
      Layer result;
      int x1 = (result = sprites[getCachedOrNone(id)]).width >> 1;
      int y1 = result.height >> 1;
      int current = id;
      int score = -1;
      if (animPhase2 == 0) {
         // Each miss moves up one level. Adding the node's x and y carries the centre into its
         // parent's coordinates.
         for(; score == -1 && current != -1; current = sprites[getCachedOrNone(current)].parent) {
            score = searchNeighbor(current, x1, y1, dx, dy, 128, animPhase2);
            x1 += sprites[getCachedOrNone(current)].x;
            y1 += sprites[getCachedOrNone(current)].y;
         }
      } else {
         score = searchNeighbor(id, x1, y1, dx, dy, 128, animPhase2);
      }

      if (score == -1) {
         Layer root = sprites[getCachedOrNone(0)];
         int ndx = -dx;
         int ndy = -dy;
         int tx = x1;
         int ty = y1;
         if (animPhase2 == 0) {
            if (ndx < 0) {
               tx = root.x;
            }

            if (ndx > 0) {
               tx = root.x + root.width;
            }

            if (ndy < 0) {
               ty = root.y;
            }

            if (ndy > 0) {
               ty = root.y + root.height;
            }

            if (dy != 0) {
               // The centre is projected along the direction to the opposite root edge, so the
               // search wraps around. Moving with (256, 0) from (10, 20) lands at x = root.x, y =
               // 20. When both components are non-zero, ty is recomputed from the already
               // projected tx.
               tx = (dx * (ty - y1) + x1 * dy) / dy;
            }

            if (dx != 0) {
               ty = (dy * (tx - x1) + y1 * dx) / dx;
            }
         } else {
            if (dy < 0) {
               // In flat mode the wrap start is a far point on the side opposite the move, so
               // every node lies ahead of it.
               ty = 25600000;
            }

            if (dy > 0) {
               ty = -25600000;
            }

            if (dx < 0) {
               tx = 25600000;
            }

            if (dx > 0) {
               tx = -25600000;
            }
         }

         score = searchNeighbor(0, tx, ty, dx, dy, 128, animPhase2);
      }

      return score;
   }

   private static void moveFocusDirection(int dx, int dy) {
      if (activeNode == -1) {
         return;
      } else {
         int lenSq = dx * dx + dy * dy;
         int root = 0;
         int shift = 0;

         // Dividing lenSq by 4 per step keeps it below 32768. The root then stays under 182, so
         // cand * cand cannot overflow, and the shift restores the length. dx and dy must not both
         // be zero, or len is 0 and the division throws ArithmeticException.
         while(lenSq >= 32768) {
            lenSq >>= 2;
            ++shift;
         }

         // integer square root, bit by bit
         for(int bit = 15; bit >= 0; --bit) {
            int cand;
            if ((cand = root | 1 << bit) * cand <= lenSq) {
               root |= cand;
            }
         }

         int len = root << shift;
         // This scales the direction to length 256; for example (3, 4) has length 5 and becomes
         // (153, 204).
         int nx = (dx << 8) / len;
         int ny = (dy << 8) / len;
         Layer node = sprites[getCachedOrNone(activeNode)];
         argBuffer[0] = nx;
         argBuffer[1] = ny;
         applyUnitFlag(node.id, 2097152);
         int focused = activeNode;
         int sy = ny;
         int sx = nx;
         int sCount = 2;
         int startCopy = focused;
         int found;
         if (focused == -1) {
           found = -1;
         } else {
            int[] pair;
            (pair = new int[2])[0] = sx;
           pair[1] = sy;
           found = resolveTileValue(startCopy, 2, pair);
           int foundCopy = found;
         }

         int result = found;
         // Integer.MIN_VALUE from resolveTileValue means no answer, and only then does the
         // geometric search run. Any other result, including -1, becomes the focus.
         if (found != Integer.MIN_VALUE) {
            if (result != activeNode) {
               setFocus(result);
            }
         } else {
            int alt;
            if ((alt = findItemInDirection(activeNode, nx, ny, true, 128)) != -1) {
               setFocus(alt);
            }
         }

      }
   }

   private static int searchNeighbor(int anchor, int x1, int y1, int dx, int dy, int candidateMask, int keepInvalidReason) {
      defense = -1;
      // The mode argument picks the search: 0 scores the tree recursively, 1 scans all 250 slots,
      // and any other value returns -1.
      switch(keepInvalidReason) {
      case 0:
         searchNeighborRecursive(anchor, x1, y1, dx, dy, candidateMask, Integer.MIN_VALUE);
         break;
      case 1:
         int flagMask = candidateMask;
         int ddy = dy;
         int ddx = dx;
         int cy = y1;
         int cx = x1;
         int origin = anchor;
         int best = Integer.MAX_VALUE;
         int bestNode = -1;
         int originCopyX = origin;
         int ox = accumulateNodeX(origin,0);
         int originCopyY = origin;
         int oy = accumulateNodeY(origin,0);
         int tx = ox + cx;
         int ty = oy + cy;
         // Equal |dx| and |dy| search vertically. Only the distance along the chosen axis is
         // compared, and a candidate must lie strictly beyond the start point.
         boolean horizontal = (ddx < 0 ? -ddx : ddx) > (ddy < 0 ? -ddy : ddy);
         int idx = 0;
         int cand = sprites[0].id;

         while(idx < 250) {
            if (!sprites[idx].free && cand != origin && (sprites[getCachedOrNone(cand)].flags & flagMask) == flagMask) {
               int diff;
               if (horizontal) {
                  int candCopy = cand;
                  int cxMid = accumulateNodeX(cand,0) + (getNodeWidth(cand) >> 1);
                  if ((ddx <= 0 || cxMid > tx) && (ddx >= 0 || cxMid < tx)) {
                     diff = tx - cxMid < 0 ? -(tx - cxMid) : tx - cxMid;
                     if (diff < best) {
                        best = diff;
                        bestNode = cand;
                     }
                  }
               } else {
                  int candCopy2 = cand;
                  int cyMid = accumulateNodeY(cand,0) + (getNodeHeight(cand) >> 1);
                  if ((ddy <= 0 || cyMid > ty) && (ddy >= 0 || cyMid < ty)) {
                     diff = ty - cyMid < 0 ? -(ty - cyMid) : ty - cyMid;
                     if (diff < best) {
                        best = diff;
                        bestNode = cand;
                     }
                  }
               }
            }

            ++idx;
            cand = sprites[idx % 250].id;
         }

         defense = bestNode;
         int bestDist = best;
         break;
      default:
         break;
      }

      return defense;
   }

   private static int searchNeighborRecursive(int node, int x1, int y1, int dx, int dy, int flagMask, int best) {
      Layer parent = sprites[getCachedOrNone(node)];

      for(int i = 0; i < parent.childCount; ++i) {
         Layer child;
         if ((child = sprites[getCachedOrNone(parent.children[i])]).id != activeNode && !isNodeFinished(child.id)) {
            int childX = child.x;
            int childY = child.y;
            int childW = child.width;
            int childH = child.height;
            int childRight = childX + childW;
            int childCx = childX + (childW >> 1);
            int childCy = childY + (childH >> 1);
            int relX;
            int relY;
            if ((child.flags & flagMask) != flagMask) {
               // not a candidate itself: descend, entering from the matching edge of its bounds
               int sub = child.id;
               bboxMinX = bboxMinY = Integer.MAX_VALUE;
               bboxMaxX = bboxMaxY = Integer.MIN_VALUE;
               Layer subNode = sprites[getCachedOrNone(sub)];

               int offX;
               int offY;
               for(offX = 0; offX < subNode.childCount; ++offX) {
                  Layer leaf = sprites[getCachedOrNone(subNode.children[offX])];
                  if (bboxMinX > leaf.x) {
                     bboxMinX = leaf.x;
                  }

                  if (bboxMinY > leaf.y) {
                     bboxMinY = leaf.y;
                  }

                  if (bboxMaxX < leaf.x + leaf.width) {
                     bboxMaxX = leaf.x + leaf.width;
                  }

                  if (bboxMaxY < leaf.y + leaf.height) {
                     bboxMaxY = leaf.y + leaf.height;
                  }
               }

               offX = 0;
               offY = 0;
               if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                  if (dy > 0) {
                     offY = 0 + bboxMinY;
                  } else {
                     offY = 0 + bboxMaxY;
                  }
               } else if (dx > 0) {
                  offX = 0 + bboxMinX;
               } else {
                  offX = 0 + bboxMaxX;
               }

               // best is passed down the recursion, so candidates anywhere in the subtree compete
               // on one score. The bbox statics must be read before this call, because the nested
               // call overwrites them.
               best = searchNeighborRecursive(child.id, x1 - childX + offX, y1 - childY + offY, dx, dy, flagMask, best);
            } else {
               relX = x1 - childCx;
               relY = y1 - childCy;
               if (relX != 0 || relY != 0) {
                  int ex = childRight - childCx;
                  int ey = childY - childCy;
                  // ex and ey run from the child centre to its top-right corner. The two tests
                  // place the start point in one of the four triangles cut by the box diagonals.
                  // Both true means above, neither means below, side1 alone means left and side2
                  // alone means right. The child counts only if the move heads from that side into
                  // it.
                  boolean side1 = ex * relY < ey * relX;
                  boolean side2 = ex * relY < -(ey * relX);
                  boolean goodDirection;
                  if (side1 && side2) {
                     goodDirection = dy > 0;
                  } else if (!side1 && !side2) {
                     goodDirection = dy < 0;
                  } else if (side1) {
                     goodDirection = dx > 0;
                  } else {
                     goodDirection = dx < 0;
                  }

                  if (goodDirection) {
                     int nx = -relX;
                     int ny = -relY;
                     int dist2;
                     if ((dist2 = nx * nx + ny * ny) != 0) {
                        int dot;
                        int ratio;
                        // The score is the dot product times 256 over the squared distance, so it
                        // rises with alignment and falls with distance. The highest non-negative
                        // score wins. With direction (256, 0), a child centre 32 px to the right
                        // scores 2048, and one 64 px away scores 1024.
                        if ((ratio = ((dot = nx * dx + ny * dy) << 8) / dist2) >= 0 && ratio > best) {
                           best = ratio;
                           defense = child.id;
                        }
                     }
                  }
               }
            }
         }
      }

      return best;
   }

   private static void setItemFlags(int slot, int value, boolean add) {
      if (add) {
         addItemFlags(slot, value);
      } else {
         int mask = value;
         Layer node = sprites[getCachedOrNone(slot)];
         Layer alias = node;
         node.flags &= ~mask;
      }

   }

   private static void addItemFlags(int slot, int stateFlags) {
      Layer node = sprites[getCachedOrNone(slot)];
      Layer alias = node;
      node.flags |= stateFlags;
   }

   private static void setItemMask(int slot, int mask, boolean set) {
      if (set) {
         int bits = mask;
         Layer node = sprites[getCachedOrNone(slot)];
         // 29568 is 896 | 28672, the union of both drag masks used in handlePointerDrag. Clearing
         // these bits never resets the anim state.
         if ((bits & 29568) != 0) {
            initNodeAnimState(node);
         }

         node.stateFlags |= bits;
      } else {
         int bits = mask;
         Layer node = sprites[getCachedOrNone(slot)];
         Layer alias = node;
         node.stateFlags &= ~bits;
      }

   }

   private static void removeItem(int slot, boolean keepLink) {
      applyUnitFlag(slot, 131072);
      Layer node = sprites[getCachedOrNone(slot)];

      for(int i = 0; i < node.childCount; ++i) {
         // Children pass keepLink true, because splicing them out would shift node.children while
         // this loop walks it.
         removeItem(node.children[i], true);
      }

      if (activeNode == slot) {
         // move focus to the nearest focusable ancestor
         int next;
         // Focus moves before the node is unlinked, while its parent chain can still be walked.
         // The walk stops at root 0 even if the root is not focusable.
         if ((next = activeNode) != 0) {
            while((next = sprites[getCachedOrNone(next)].parent) != 0 && (sprites[getCachedOrNone(next)].flags & 128) == 0) {
            }
         }

         setFocus(next);
      }

      if (node.parent != -1 && !keepLink) {
         Layer parent = sprites[getCachedOrNone(node.parent)];
         for(int i = 0; i < parent.childCount; ++i) {
            if (parent.children[i] == slot) {
               for(int j = i; j < parent.childCount - 1; ++j) {
                  parent.children[j] = parent.children[j + 1];
               }

               --parent.childCount;
               break;
            }
         }
      }

      // The backing index must be read before the cache entry is set to -1; after that the id
      // resolves to -1.
      cellValues[freeCount] = getCachedOrNone(slot);
      ++freeCount;
      setCachedValue(slot, -1);
      releaseNode(node);
      --liveCount;
   }

   private static int childIdAt(Layer node, int index) {
      return getCachedOrNone(node.children[index]);
   }

   private static void setItemLevel(int slot, int level) {
      Layer node = sprites[getCachedOrNone(slot)];
      // Only a raised priority triggers a sort. An equal or lower value is stored without
      // re-sorting.
      boolean changed = (level > node.priority ? 1 : 0) != 0;
      node.priority = level;
      if (changed) {
         sortChildrenByPriority(slot);
      }

   }
}
