import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
    private static int[] lookupTable;
    private static int readOffset;
    private static int readLength;
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] inputBuffer = new byte[90005];
    private static int level = 1;
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static int pendingKey = -1;
    private static int viewX;
    private static int viewY;
    private static int frameCounter;
    private static int[] clipRect = new int[4];
    private static byte[] saveData;
    private static int[] dirtyFlags;
    private static boolean running;
    private static boolean paused;
    private static long lastEventTime;
    private static Graphics graphics;
    private static boolean soundEnabled = false;
    private static boolean keyRepeat;
    private static boolean menuOpen;
    private static boolean bannerVisible;
    private static byte[] chunkData;
    private static int state2;
    private static Layer[] sprites;
    private static int[] registers;
    private static int actionTimer;
    private static int activeNode;
    private static int defaultFocus;
    private static int[] slotValues = new int[8];
    private static int[] nodeFlags;

    /**
     * Returns the id of the deepest node under the point, or -1. A finished node hides its whole
     * subtree from hits.
     */
    private static int hitTestSprite(Layer s, int x, int y) {
        int x2 = GameScreen.accumulateNodeX(s.id, 0);
        int y2 = GameScreen.accumulateNodeY(s.id, 0);
        int w = s.width;
        int h = s.height;
        // Type 2 nodes with flag 0x1000 get a 23-pixel margin on every side, so a 10x10 node is
        // hit-tested as 56x56.
        if ((s.flags & 0x1000) != 0 && s.type == 2) {
            x2 -= 23;
            y2 -= 23;
            w += 46;
            h += 46;
        }
        // The right and bottom edges are exclusive.
        if (x < x2 || y < y2 || x >= x2 + w || y >= y2 + h) {
            return -1;
        }
        if (GameScreen.isNodeFinished(s.id)) {
            return -1;
        }
        // The first child that reports a hit wins, so child order decides priority among
        // overlapping children. The parent's own id is returned only when no child hits.
        for (int i = 0; i < s.childCount; ++i) {
            int hit = GameScreen.hitTestSprite(sprites[GameScreen.getChildSlot(s, i)], x, y);
            if (hit == -1) continue;
            return hit;
        }
        return s.id;
    }

    /**
     * Stores whole-pixel limits. Integer.MIN_VALUE or Integer.MAX_VALUE mark an open side for the
     * overflow checks.
     */
    private static void setScrollBounds(int spriteId, int minX, int minY, int maxX, int maxY) {
        Layer s = sprites[GameScreen.getCachedOrNone(spriteId)];
        GameScreen.initNodeAnimState(s);
        s.state[8] = maxX;
        s.state[10] = maxY;
        s.state[9] = minX;
        s.state[11] = minY;
    }

    /**
     * A cached slot can hold a different sprite, so the id is compared as well. A return of -1
     * from the cache means the sprite is not present.
     */
    private static boolean isSpriteActive(int spriteId) {
        if (GameScreen.getCachedOrNone(spriteId) != -1) {
            if (sprites[GameScreen.getCachedOrNone(spriteId)].id == spriteId) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Passing -1 for an axis leaves that axis unchanged, so -1 cannot be set as a real value.
     * Flags 0x10/0x20 take an 8.8 value from subtractNodeX/Y; without them the velocity is copied
     * from the target velocity.
     */
    private static void setVelocity(int spriteId, int vxi, int vyi) {
        Layer s = sprites[GameScreen.getCachedOrNone(spriteId)];
        if (vxi != -1) {
            if ((s.flags & 0x10) != 0) {
                s.state[4] = GameScreen.subtractNodeX(spriteId, vxi) << 8;
            } else {
                s.state[4] = s.state[6];
            }
        }
        if (vyi != -1) {
            if ((s.flags & 0x20) != 0) {
                s.state[5] = GameScreen.subtractNodeY(spriteId, vyi) << 8;
            } else {
                s.state[5] = s.state[7];
            }
        }
    }

    /**
     * This mirrors setVelocity, with the roles of state[4..5] and state[6..7] swapped.
     */
    private static void setTargetVelocity(int spriteId, int vxi, int vyi) {
        Layer s = sprites[GameScreen.getCachedOrNone(spriteId)];
        if (vxi != -1) {
            if ((s.flags & 0x10) != 0) {
                s.state[6] = GameScreen.subtractNodeX(spriteId, vxi) << 8;
            } else {
                s.state[6] = s.state[4];
            }
        }
        if (vyi != -1) {
            if ((s.flags & 0x20) != 0) {
                s.state[7] = GameScreen.subtractNodeY(spriteId, vyi) << 8;
            } else {
                s.state[7] = s.state[5];
            }
        }
    }

    private static int hitTestRoot(int x, int y) {
        return GameScreen.hitTestSprite(sprites[0], x, y);
    }

    private static int getState() {
        return state2;
    }

    private static void setAttribute(int spriteId, int attr, int value) {
        // The 0x8000 bit marks a whole-pixel value that is stored as 8.8 fixed point.
        if ((attr & 0x8000) != 0) {
            // The flag is stripped so that attr is usable as a state index. For example, attr
            // 0x8004 with value 3 stores 768 in state[4].
            attr &= 0xFFFF7FFF;
            value <<= 8;
        }
        GameScreen.initNodeAnimState(sprites[GameScreen.getCachedOrNone(spriteId)]);
        sprites[GameScreen.getCachedOrNone(spriteId)].state[attr] = value;
    }

    /**
     * The result is the 8.8 distance back inside the bounds. It is positive below the minimum,
     * negative above the maximum, and 0 inside or when there is no state. For example, with a
     * minimum of 10 and xF 2304, the result is 2560 - 2304 = 256.
     */
    private static int getXOverflow(Layer s, int xF) {
        int overflow = 0;
        if (s.state != null) {
            int xMin = s.state[11];
            int xMax = s.state[10];
            // The sentinel tests matter. Integer.MIN_VALUE << 8 is 0 and Integer.MAX_VALUE << 8 is
            // -256, so an open side would otherwise act as a real limit.
            if (xF < xMin << 8 && xMin != Integer.MIN_VALUE) {
                overflow = (xMin << 8) - xF;
            }
            if (xF > xMax << 8 && xMax != Integer.MAX_VALUE) {
                overflow = (xMax << 8) - xF;
            }
        }
        return overflow;
    }

    private static int getYOverflow(Layer s, int yF) {
        int overflow = 0;
        if (s.state != null) {
            int yMin = s.state[9];
            int yMax = s.state[8];
            if (yF < yMin << 8 && yMin != Integer.MIN_VALUE) {
                overflow = (yMin << 8) - yF;
            }
            if (yF > yMax << 8 && yMax != Integer.MAX_VALUE) {
                overflow = (yMax << 8) - yF;
            }
        }
        return overflow;
    }

    /**
     * Checks the children in order. The modulo only keeps the read after the last comparison in
     * range; the loop ends once every child has been checked. With no children the result is
     * false.
     */
    private static boolean hasChild(int spriteId, int childId) {
        int id = sprites[GameScreen.getCachedOrNone(spriteId)].childCount > 0 ? sprites[GameScreen.getCachedOrNone(spriteId)].childIds[0] : -1;
        int i = 0;
        while (i < sprites[GameScreen.getCachedOrNone(spriteId)].childCount) {
            if (id == childId) {
                return true;
            }
            id = sprites[GameScreen.getCachedOrNone(spriteId)].childIds[++i % sprites[GameScreen.getCachedOrNone(spriteId)].childCount];
        }
        return false;
    }

    /**
     * Integer.MIN_VALUE leaves an axis untouched. If min exceeds max, the max clamp wins because
     * it runs second.
     */
    private static void setPosition(int spriteId, int xi, int yi) {
        Layer s = sprites[GameScreen.getCachedOrNone(spriteId)];
        if (xi != Integer.MIN_VALUE) {
            if (xi < s.state[9]) {
                xi = s.state[9];
            }
            if (xi > s.state[8]) {
                xi = s.state[8];
            }
            // Writing the previous position too makes the next step see zero displacement, so the
            // sprite jumps without gaining momentum. Any pending target on that axis is also
            // dropped.
            s.state[2] = s.state[0] = xi << 8;
            s.state[28] = Integer.MIN_VALUE;
        }
        if (yi != Integer.MIN_VALUE) {
            if (yi < s.state[11]) {
                yi = s.state[11];
            }
            if (yi > s.state[10]) {
                yi = s.state[10];
            }
            s.state[3] = s.state[1] = yi << 8;
            s.state[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Stores a clamped 8.8 goal. updateSprite pulls toward it and clears it on arrival.
     */
    private static void setTargetPosition(int spriteId, int xi, int yi) {
        Layer s = sprites[GameScreen.getCachedOrNone(spriteId)];
        if (xi != Integer.MIN_VALUE) {
            if (xi < s.state[9]) {
                xi = s.state[9];
            }
            if (xi > s.state[8]) {
                xi = s.state[8];
            }
            s.state[28] = xi << 8;
        }
        if (yi != Integer.MIN_VALUE) {
            if (yi < s.state[11]) {
                yi = s.state[11];
            }
            if (yi > s.state[10]) {
                yi = s.state[10];
            }
            s.state[29] = yi << 8;
        }
    }

    // One physics step in 8.8 fixed point: springs, bounds, grid snapping and targets,
    // then the same step for every child.
    private static void updateSprite(Layer s) {
        if (s.state != null) {
            int px = s.state[0];
            int py = s.state[1];
            int tvx = s.state[6];
            int tvy = s.state[7];
            int vx = s.state[4];
            int vy = s.state[5];
            int xMin = s.state[9];
            int xMax = s.state[8];
            int yMin = s.state[11];
            int yMax = s.state[10];
            int ox0 = s.state[2];
            int oy0 = s.state[3];
            int xTarget = s.state[28];
            int yTarget = s.state[29];
            int xStiffness = s.state[12];
            int yStiffness = s.state[13];
            int xDamping = s.state[14];
            int yDamping = s.state[15];
            int xRadius = s.state[16];
            int yRadius = s.state[17];
            int dampingFactor = s.state[18];
            int xDrag = s.state[22];
            int yDrag = s.state[23];
            int gridTarget = s.state[27];
            int cx = s.state[30] << 8;
            int cy = s.state[31] << 8;
            boolean leftRight = (s.flags & 0x200) != 0;
            boolean upDown = (s.flags & 0x100) != 0;
            int prevX = px;
            int prevY = py;
            int vDx = tvx - vx;
            int vDy = tvy - vy;
            int xOverflow = GameScreen.getYOverflow(s, px);
            int yOverflow = GameScreen.getXOverflow(s, py);
            // Bound overflow only applies on axes enabled by flags 0x200 and 0x100.
            if (!leftRight) {
                yOverflow = 0;
            }
            if (!upDown) {
                xOverflow = 0;
            }
            int kDx = px - ox0;
            int kDy = py - oy0;
            long yBoundForce = yDamping * yOverflow;
            long yVelForce = yStiffness * vDy;
            long xBoundForce = xDamping * xOverflow;
            long xVelForce = xStiffness * vDx;
            int magneticMode = s.state[21];
            int snapX = 0;
            int snapY = 0;
            if (magneticMode != 0) {
                int yGridPoint = s.state[26];
                int xGridPoint = s.state[25];
                long bx = kDx - (long) (kDx == 0 ? 0 : kDx < 0 ? -1 : 1) * xRadius;
                long by = kDy - (long) (kDy == 0 ? 0 : kDy < 0 ? -1 : 1) * yRadius;
                long repulseX = (kDx == 0 ? 0 : kDx < 0 ? -1 : 1) * (bx * bx / xRadius) >> 1;
                long repulseY = (kDy == 0 ? 0 : kDy < 0 ? -1 : 1) * (by * by / yRadius) >> 1;
                int xPull = 0;
                int yPull = 0;
                if (px - cx > 0) {
                    xPull = -s.state[32] << 8;
                }
                if (px - cx < 0) {
                    xPull = s.state[32] << 8;
                }
                if (py - cy > 0) {
                    yPull = -s.state[33] << 8;
                }
                if (py - cy < 0) {
                    yPull = s.state[33] << 8;
                }
                if (magneticMode == 1) {
                    int aheadX = (xGridPoint << 8) - (int) repulseX;
                    int aheadY = (yGridPoint << 8) - (int) repulseY;
                    int tileMode = s.state[24];
                    int aheadChild = GameScreen.findClosestChild(s.id, xPull + aheadX >> 8, yPull + aheadY >> 8, tileMode);
                    int currentChild = GameScreen.findClosestChild(s.id, (xPull >> 8) + xGridPoint, (yPull >> 8) + yGridPoint, tileMode);
                    // Snapping happens only when the look-ahead probe and the current probe pick
                    // the same child. This avoids snapping while the sprite is between cells.
                    if (aheadChild != -1 && currentChild != -1 && aheadChild == currentChild) {
                        Layer cell = sprites[GameScreen.getCachedOrNone(aheadChild)];
                        if (gridTarget != currentChild) {
                            GameScreen.setRegister(0, aheadChild);
                            s.state[27] = aheadChild;
                            GameScreen.applyUnitFlag(s.id, 65536);
                            gridTarget = currentChild;
                        }
                        if (s.type == 0 || s.type == 1) {
                            int cellX = cell.anchorX + (px >> 8);
                            int cellY = cell.anchorY + (py >> 8);
                            if ((tileMode & 1) != 0) {
                                cellX += cell.width >> 1;
                            }
                            if ((tileMode & 8) != 0) {
                                cellX += cell.width;
                            }
                            if ((tileMode & 2) != 0) {
                                cellY += cell.height >> 1;
                            }
                            if ((tileMode & 0x20) != 0) {
                                cellY += cell.height;
                            }
                            snapX = xGridPoint - cellX << 8;
                            snapY = yGridPoint - cellY << 8;
                        }
                    }
                }
                if (magneticMode == 2 || magneticMode == 3) {
                    int step = s.state[24];
                    if (magneticMode == 2) {
                        int snapped = GameScreen.wrapToRange(-xPull + px, step);
                        int snappedNow = GameScreen.wrapToRange(-xPull + px, step);
                        if (snapped >> 8 < xMin) {
                            snapped = xMin << 8;
                        }
                        if (snappedNow >> 8 < xMin) {
                            snappedNow = xMin << 8;
                        }
                        if (snapped >> 8 > xMax) {
                            snapped = xMax << 8;
                        }
                        if (snappedNow >> 8 > xMax) {
                            snappedNow = xMax << 8;
                        }
                        // (snapped + 128) >> 8 rounds to the nearest pixel, so 2432 (9.5 px) gives
                        // 10. Register 0 and flag 65536 are set only when that cell changes.
                        if (gridTarget != snapped + 128 >> 8) {
                            GameScreen.setRegister(0, (snapped + step / 2) / step);
                            GameScreen.applyUnitFlag(s.id, 65536);
                            gridTarget = snapped + 128 >> 8;
                        }
                        if (snapped == snappedNow && (s.type == 0 || s.type == 1)) {
                            snapX = snapped - px;
                        }
                    }
                    if (magneticMode == 3) {
                        int snapped = GameScreen.wrapToRange(-yPull + py + (int) repulseY, step);
                        int snappedNow = GameScreen.wrapToRange(-yPull + py, step);
                        if (snapped < yMin) {
                            snapped = yMin << 8;
                        }
                        if (snappedNow < yMin) {
                            snappedNow = yMin << 8;
                        }
                        if (snapped > yMax) {
                            snapped = yMax << 8;
                        }
                        if (snappedNow > yMax) {
                            snappedNow = yMax << 8;
                        }
                        if (gridTarget != snapped >> 8) {
                            GameScreen.setRegister(0, snapped / step);
                            GameScreen.applyUnitFlag(s.id, 65536);
                            gridTarget = snapped >> 8;
                        }
                        if (snapped == snappedNow && (s.type == 0 || s.type == 1)) {
                            snapY = snapped - py;
                        }
                    }
                }
            }
            int xTargetDelta = 0;
            int yTargetDelta = 0;
            // The target is cleared when the remaining delta lies in 0..255, meaning it is under a
            // pixel away. Arithmetic shift keeps small negative deltas at -1.
            if (xTarget != Integer.MIN_VALUE && (xTargetDelta = xTarget - px) >> 8 == 0) {
                s.state[28] = Integer.MIN_VALUE;
            }
            if (yTarget != Integer.MIN_VALUE && (yTargetDelta = yTarget - py) >> 8 == 0) {
                s.state[29] = Integer.MIN_VALUE;
            }
            // An active target overrides grid snapping on that axis.
            if (xTargetDelta != 0) {
                snapX = 0;
            }
            if (yTargetDelta != 0) {
                snapY = 0;
            }
            long xSnapForce = xDrag * snapX;
            long ySnapForce = yDrag * snapY;
            long xTargetForce = xDrag * xTargetDelta;
            long yTargetForce = yDrag * yTargetDelta;
            // The gains multiply 8.8 values, so the sum is built in a long and shifted back down
            // by 8.
            int rawAx = (int) (xVelForce + xBoundForce + xSnapForce + xTargetForce >> 8);
            int rawAy = (int) (yVelForce + yBoundForce + ySnapForce + yTargetForce >> 8);
            // Acceleration is capped at 35 times state[19] or state[20]. For example, a factor of
            // 2 allows at most ±70, about 0.27 px.
            int xCap = 35 * s.state[19];
            int yCap = 35 * s.state[20];
            int ax = rawAx < -xCap ? -xCap : rawAx > xCap ? xCap : rawAx;
            int ay = rawAy < -yCap ? -yCap : rawAy > yCap ? yCap : rawAy;
            int offX = kDx + ax;
            int offY = kDy + ay;
            int xFriction = xRadius;
            int yFriction = yRadius;
            // Friction is multiplied by the damping factor while a bound or velocity spring is
            // pulling.
            if (xOverflow != 0 || vDx != 0) {
                xFriction = xRadius * dampingFactor;
            }
            if (yOverflow != 0 || vDy != 0) {
                yFriction = yRadius * dampingFactor;
            }
            int frictionX = xFriction * -(offX == 0 ? 0 : offX < 0 ? -1 : 1);
            int frictionY = yFriction * -(offY == 0 ? 0 : offY < 0 ? -1 : 1);
            // Friction is limited to the size of the offset, so it can stop the motion but never
            // reverse it.
            if ((frictionX < 0 ? -frictionX : frictionX) > (offX < 0 ? -offX : offX)) {
                frictionX = -offX;
            }
            if ((frictionY < 0 ? -frictionY : frictionY) > (offY < 0 ? -offY : offY)) {
                frictionY = -offY;
            }
            int restX = offX + frictionX;
            int restY = offY + frictionY;
            // The weighted rest point of all active springs. The divisor must be nonzero, so
            // stiffness plus the active gains cannot all be zero.
            int yAverage = (int) ((yTargetForce + ySnapForce + yBoundForce + yVelForce)
                    / ((yOverflow != 0 ? yDamping : 0) + yStiffness + (snapY != 0 ? yDrag : 0) + (yTargetDelta != 0 ? yDrag : 0)));
            int reachY;
            // When half the acceleration plus the coasting step would go past that rest point,
            // both are scaled by |average|/reach and halved to prevent overshoot.
            if (ay != 0
                    && (restY + (ay >> 1) == 0 ? 0 : restY + (ay >> 1) < 0 ? -1 : 1) == (yAverage == 0 ? 0 : yAverage < 0 ? -1 : 1)
                    && (yAverage < 0 ? -yAverage : yAverage) < (restY + (ay >> 1) < 0 ? -(restY + (ay >> 1)) : restY + (ay >> 1))
                    && (reachY = restY + (ay >> 1) < 0 ? -(restY + (ay >> 1)) : restY + (ay >> 1)) > 0) {
                ay = (int) (((long) (int) ((long) (yAverage < 0 ? -yAverage : yAverage) * ay >> 8) << 8) / reachY) >> 1;
                restY = (int) (((long) (int) ((long) (yAverage < 0 ? -yAverage : yAverage) * restY >> 8) << 8) / reachY) >> 1;
            }
            int xAverage = (int) ((xTargetForce + xSnapForce + xBoundForce + xVelForce)
                    / ((xOverflow != 0 ? xDamping : 0) + xStiffness + (snapX != 0 ? xDrag : 0) + (xTargetDelta != 0 ? xDrag : 0)));
            int reachX;
            if (ax != 0
                    && (restX + (ax >> 1) == 0 ? 0 : restX + (ax >> 1) < 0 ? -1 : 1) == (xAverage == 0 ? 0 : xAverage < 0 ? -1 : 1)
                    && (xAverage < 0 ? -xAverage : xAverage) < (restX + (ax >> 1) < 0 ? -(restX + (ax >> 1)) : restX + (ax >> 1))
                    && (reachX = restX + (ax >> 1) < 0 ? -(restX + (ax >> 1)) : restX + (ax >> 1)) > 0) {
                ax = (int) (((long) (int) ((long) (xAverage < 0 ? -xAverage : xAverage) * ax >> 8) << 8) / reachX) >> 1;
                restX = (int) (((long) (int) ((long) (xAverage < 0 ? -xAverage : xAverage) * restX >> 8) << 8) / reachX) >> 1;
            }
            int stepX = restX < -xCap ? -xCap : restX > xCap ? xCap : restX;
            int stepY = restY < -yCap ? -yCap : restY > yCap ? yCap : restY;
            // Each step moves by the capped coast plus half the capped acceleration.
            int dx = stepX + (ax >> 1);
            int dy = stepY + (ay >> 1);
            // The last movement is kept for getDeltaX and getDeltaY.
            s.state[34] = dx;
            s.state[35] = dy;
            int newX = px + dx;
            int newY = py + dy;
            // The position before this step becomes the previous position, which carries the
            // velocity into the next call.
            s.state[2] = prevX;
            s.state[3] = prevY;
            s.state[6] = tvx;
            s.state[7] = tvy;
            s.state[0] = newX;
            s.state[1] = newY;
            s.state[27] = gridTarget;
        }
        // Children are stepped after their parent, so the whole tree advances once per call on the
        // root.
        for (int i = 0; i < s.childCount; ++i) {
            int childId = s.childIds[i];
            GameScreen.updateSprite(sprites[GameScreen.getCachedOrNone(childId)]);
        }
    }

    private static int getDeltaX(int id) {
        return sprites[GameScreen.getCachedOrNone(id)].state[34];
    }

    private static int getDeltaY(int id) {
        return sprites[GameScreen.getCachedOrNone(id)].state[35];
    }

    /**
     * Does nothing when the value is unchanged. state2 is assigned before the side effects run, so
     * they see the new state. Leaving state 2 deactivates the action timer's chain. Entering state
     * 1 focuses defaultFocus, or 0 when it is -1. Leaving state 1 clears focus with -1.
     */
    private static void setState2(int v) {
        if (v != state2) {
            int old = state2;
            state2 = v;
            if (old == 2 && actionTimer != -1) {
                if (GameScreen.isSpriteActive(actionTimer)) {
                    GameScreen.deactivateNodeChain(actionTimer);
                }
            }
            if (v == 1) {
                if (defaultFocus != -1) {
                    GameScreen.setFocus(defaultFocus);
                } else {
                    GameScreen.setFocus(0);
                }
            }
            if (old == 1) {
                GameScreen.setFocus(-1);
            }
        }
    }

    /**
     * Walks nextSibling links starting at startId and returns the first node that has every bit of
     * flag. A start of -1 (a miss from hitTestRoot) gives -1.
     */
    private static int findByFlags(int startId, int flag) {
        int nodeId = startId;
        while (nodeId != -1) {
            Layer s = sprites[GameScreen.getCachedOrNone(nodeId)];
            if ((s.requiredFlags & flag) == flag) {
                return s.id;
            }
            nodeId = s.nextSibling;
        }
        return -1;
    }

    private static int findIdWithFlags(int flag, int x, int y) {
        int rootId = GameScreen.hitTestRoot(x, y);
        return GameScreen.findByFlags(rootId, flag);
    }

    private static void setRegister(int reg, int value) {
        registers[reg] = value;
    }

    /**
     * Returns false only for a finished target; unknown commands still return true. Command 0
     * moves focus only in state 1. Command 1 stores the half-size in registers 2 and 3, so a node
     * 40 wide gives 20.
     */
    private static boolean dispatchCommand(int targetId, int cmd) {
        if (GameScreen.isNodeFinished(targetId)) {
            return false;
        }
        switch (cmd) {
            case 0: {
                if (state2 != 1) {
                    return true;
                }
                GameScreen.setFocus(targetId);
                return true;
            }
            case 1: {
                registers[2] = GameScreen.getNodeWidth(targetId) >> 1;
                registers[3] = GameScreen.getNodeHeight(targetId) >> 1;
                GameScreen.applyUnitFlag(targetId, 64);
                return true;
            }
        }
        return true;
    }

}
