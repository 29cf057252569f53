import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int NO_HIT = -1;

    private static int[] pixels;
    private static int frameCounter;
    private static int lineHeight;
    private static int depth = 0;
    private static Graphics graphics2;
    private static boolean buttonsDirty = false;
    private static int offsetX;
    private static int offsetY;
    private static int offsetZ;
    private static int stageIndex;
    private static int levelIndex;
    private static short[] sineTable;
    private static int gameTick;
    private static SpriteSheet[] spriteSheets;
    private static boolean toggleFirst;
    private static boolean toggleSecond;
    private static boolean toggleThird;
    private static int scrollX;
    private static int scrollY;
    private static int[] boundsLeft;
    private static int[] boundsTop;
    private static int[] boundsRight;
    private static int[] boundsBottom;
    private static int[] boundsWidth;
    private static int[] boundsHeight;
    private static boolean mapLoaded;
    private static int tileBase;
    private static int tileSize;
    private static int tileShift;
    private static int mapWidth2;
    private static int mapHeight;
    private static int[] tileTypes;
    private static int[] tileIndex;
    private static int rayOffset;
    private static int hitLeftX;
    private static int hitLeftY;
    private static int hitLeftZ;
    private static int hitRightX;
    private static int hitRightY;
    private static int hitRightZ;
    private static int hitX2;
    private static int hitY2;
    private static int focusX;
    private static int focusY;
    private static byte[] pathBytes;
    private static int[] enemyState;
    private static int[] spriteData;
    private static int animPhase3;  // tick counter
    private static int cooldown;
    private static int rayDirection;

    private static void renderTiles(int cx, int cy, int hw, int hh) {
        if (!mapLoaded || mapWidth2 == 0 || mapHeight == 0) {
            return;
        }
        // Clearing the run markers stops a ray run from an earlier call from being drawn again
        // this frame.
        hitLeftX = NO_HIT;
        hitRightX = NO_HIT;
        hitLeftY = NO_HIT;
        hitLeftZ = NO_HIT;
        hitRightY = NO_HIT;
        hitRightZ = NO_HIT;
        // Tile ranges come from negated camera coordinates, so cx + hw gives the low column and cx
        // - hw the high one. A range fully outside the map returns at 73.
        int tx0 = -(cx + hw) >> tileShift;
        int ty0 = -(cy + hh) >> tileShift;
        int tx1 = -(cx - hw) >> tileShift;
        int ty1 = -(cy - hh) >> tileShift;
        if (tx0 > mapWidth2 - 1 || tx1 < 0 || ty0 > mapHeight - 1 || ty1 < 0) {
            return;
        }
        // Each tile is 18 pixels on screen, centred on x = 120. Screen y runs opposite to tile
        // rows, so it falls by 18 per row (see 136).
        int rowStartX = (((tx0 << tileShift) + scrollX) * 18 >> tileShift) + 120;
        int screenX = 0;
        int screenY = (-(((ty0 + 1) << tileShift) + 1 + scrollY) * 18 >> tileShift) + 118;
        int i = ty0;
        while (i <= ty1) {
            screenX = rowStartX;
            int j = tx0;
            int cellIdx = (i * mapWidth2) + tx0;
            while (j <= tx1) {
                if (i >= 0 && i < mapHeight && j >= 0 && j < mapWidth2) {
                    int cell = 65535 & tileIndex[cellIdx];
                    boolean leftDrawn = false;
                    boolean rightDrawn = false;
                    switch (tileTypes[cell]) {
                        case 0:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                            break;
                        default:
                            // Tiles 0x34 and 0x36 are not drawn as sprites. They only mark where a
                            // right or left ray run starts: the first tile of the run, with its
                            // screen position.
                            if (cell == 0x34) {
                                rightDrawn = true;
                                if (hitRightX == NO_HIT) {
                                    hitRightX = j;
                                    hitRightY = screenX;
                                    hitRightZ = screenY;
                                }
                            } else if (cell == 0x36) {
                                leftDrawn = true;
                                if (hitLeftX == NO_HIT) {
                                    hitLeftX = j;
                                    hitLeftY = screenX;
                                    hitLeftZ = screenY;
                                }
                            } else if (cell < 0x56 || cell > 0x59) {
                                byte f = pathBytes[cell - 1];
                                drawSprite(tileBase + f, screenX, screenY, 20, 0);
                            } else {
                                // Cells 0x56 to 0x59 map directly to sprites 1056 to 1059. All
                                // other drawable cells go through pathBytes, offset by tileBase.
                                drawSprite(1056 + (cell - 0x56), screenX, screenY, 20, 0);
                            }
                            break;
                    }
                    // A run of ray tiles ends at the first tile of another kind
                    if (!leftDrawn && hitLeftX != NO_HIT) {
                        drawRayLeft(screenX, screenY);
                    }
                    if (!rightDrawn && hitRightX != NO_HIT) {
                        drawRayRight(screenX, screenY);
                    }
                }
                j++;
                screenX += 18;
                cellIdx++;
            }
            i++;
            screenY -= 18;
        }
        // Runs still open after the last cell are flushed here. screenY has already moved one row
        // past the last row, so the y-check in drawRay sends these runs to the screen edge at 240.
        if (hitLeftX != NO_HIT) {
            drawRayLeft(screenX, screenY);
        }
        if (hitRightX != NO_HIT) {
            drawRayRight(screenX, screenY);
        }
    }

    /**
     * Fills black outside the map rectangle: from column -2 to mapWidth2 + 2, and from row 0 to
     * mapHeight. Rows are clipped to a 240 by 237 area.
     */
    private static void drawMapBorders() {
        // West extent: two tiles left of map edge (tile column = -2)
        int leftEdge = 120 + ((((0 - 2) << tileShift) + scrollX) * 18 >> tileShift);
        // East extent: two tiles right of map edge (tile column = mapWidth2+2)
        int rightEdge = 120 + ((((mapWidth2 + 2) << tileShift) + scrollX) * 18 >> tileShift);
        // North extent: tile row = mapHeight (one past last)
        int topEdge = 118 + ((-(((mapHeight) << tileShift) + scrollY) * 18) >> tileShift);
        // South extent: tile row = 0
        int bottomEdge = 118 + ((-(0 + scrollY) * 18) >> tileShift);
        // Clamp to visible area
        int visibleEnd = (rightEdge < 240 ? rightEdge : 240);
        int visibleStart = (leftEdge > 0 ? leftEdge : 0);
        int width = visibleEnd - visibleStart;
        // Black out the area around the map
        graphics2.setColor(0);
        if (topEdge > 0) {
            graphics2.fillRect(leftEdge > 0 ? leftEdge : 0, 0, width, topEdge);
        }
        if (bottomEdge < 237) {
            graphics2.fillRect(leftEdge > 0 ? leftEdge : 0, bottomEdge, width, 237 - bottomEdge);
        }
        if (leftEdge > 0) {
            graphics2.fillRect(0, 0, leftEdge, 237);
        }
        if (rightEdge < 240) {
            graphics2.fillRect(rightEdge, 0, 240 - rightEdge, 237);
        }
    }

    private static void drawRayLeft(int z, int y) {
        if (z > 240) {
            z = 240;
        }
        // If the run is flushed from a different row than it started on, it is drawn to the right
        // screen edge.
        if (hitLeftZ != y) {
            z = 240;
        }
        // Indices are masked to 512 entries. Adding 16384 moves the sine into a non-negative
        // range, so the shifts below give small non-negative offsets.
        int a = sineTable[(animPhase3 * 38) >> 8 & 0x1FF] + 16384;
        int b = sineTable[(animPhase3 * 52) >> 8 & 0x1FF] + 16384;
        int a2 = a >> 2;
        int offset;
        // The scroll direction of the first layer follows rayDirection
        if (rayDirection < 0) {
            offset = (rayOffset + a2) * 144 >> 16;
        } else if (rayDirection > 0) {
            offset = -((rayOffset + a2) * 144 >> 16);
        } else {
            offset = a2 * 144 >> 16;
        }
        int b3 = offset << 1;
        int modA = offset + (hitLeftX * 18);
        int modB = b3 + (hitLeftX * 18);
        // Both layers tile every 144 pixels. The remainder keeps the pattern anchored to the map
        // column, not to the screen.
        int remA = modA % 144;
        int remB = modB % 144;
        int sinOfB = b >> 14;
        int i = hitLeftY - remA;
        int y2 = hitLeftZ + sinOfB;
        // Steps the first copy back to at or left of the run start, so the start is always covered
        // before clipping.
        while (i > hitLeftY) {
            i -= 144;
        }
        while (i < z) {
            // Skips the part of a copy left of the run start and trims it at z. Each copy is at
            // most 144 pixels wide.
            int clipLeft = (hitLeftY - i) < 0 ? 0 : hitLeftY - i;
            int end = (z - i) > 144 ? 144 : z - i;
            drawSpriteClipped(1035, i < hitLeftY ? hitLeftY : i, y2, 20, end - clipLeft, 18 - sinOfB, clipLeft, 0);
            i += 144;
        }
        int sinOfBDoubled = (b << 1) >> 14;
        int i2 = hitLeftY - remB;
        int y3 = hitLeftZ + sinOfBDoubled;
        while (i2 > hitLeftY) {
            i2 -= 144;
        }
        while (i2 < z) {
            int clipLeft2 = (hitLeftY - i2) < 0 ? 0 : hitLeftY - i2;
            int end2 = (z - i2) > 144 ? 144 : z - i2;
            drawSpriteClipped(1036, i2 < hitLeftY ? hitLeftY : i2, y3, 20, end2 - clipLeft2, 18, clipLeft2, 0);
            i2 += 144;
        }
        // Clearing the marker closes the run, so the flush at 138 does not draw it twice.
        hitLeftX = NO_HIT;
    }

    /**
     * Unlike drawRayLeft, the first layer here always scrolls with the sine term alone and ignores
     * rayDirection and rayOffset.
     */
    private static void drawRayRight(int z, int y) {
        if (z > 240) {
            z = 240;
        }
        if (hitRightZ != y) {
            z = 240;
        }
        int a = sineTable[(animPhase3 * 38) >> 8 & 0x1FF] + 16384;
        int b = sineTable[(animPhase3 * 52) >> 8 & 0x1FF] + 16384;
        int a2 = a >> 2;
        int a3 = a2 * 144 >> 16;
        int b3 = a3 << 1;
        int modA = a3 + (hitRightX * 18);
        int modB = b3 + (hitRightX * 18);
        int remA = modA % 144;
        int remB = modB % 144;
        int sinOfB = b >> 14;
        int i = hitRightY - remA;
        int y2 = hitRightZ + sinOfB;
        while (i > hitRightY) {
            i -= 144;
        }
        while (i < z) {
            int clipLeft = (hitRightY - i) < 0 ? 0 : hitRightY - i;
            int end = (z - i) > 144 ? 144 : z - i;
            drawSpriteClipped(1037, i < hitRightY ? hitRightY : i, y2, 20, end - clipLeft, 18 - sinOfB, clipLeft, 0);
            i += 144;
        }
        int sinOfBDoubled = (b << 1) >> 14;
        int i2 = hitRightY - remB;
        int y3 = hitRightZ + sinOfBDoubled;
        while (i2 > hitRightY) {
            i2 -= 144;
        }
        while (i2 < z) {
            int clipLeft2 = (hitRightY - i2) < 0 ? 0 : hitRightY - i2;
            int end2 = (z - i2) > 144 ? 144 : z - i2;
            drawSpriteClipped(1038, i2 < hitRightY ? hitRightY : i2, y3, 20, end2 - clipLeft2, 18, clipLeft2, 0);
            i2 += 144;
        }
        hitRightX = NO_HIT;
    }

    /**
     * Walks cells from start to end. Without findSurface it returns the first blocking tile type
     * with no hit point. With findSurface it also sets hitX2/hitY2 to the contact point. It
     * returns 0 if the ray leaves the map or there is no tile index.
     */
    private static int castRay(int startX, int startY, int endX, int endY, boolean findSurface) {
        if (tileIndex.length == 0) {
            return 0;
        }
        int cellX = startX >> tileShift;
        int cellY = startY >> tileShift;
        int endCellX = endX >> tileShift;
        int endCellY = endY >> tileShift;
        focusX = cellX;
        focusY = cellY;
        if (cellX == endCellX && cellY == endCellY) {
            if (cellX < 0 || cellY < 0 || cellX >= mapWidth2 || cellY > mapHeight) {
                return 0;
            }
            int type = tileAt(cellX, cellY);
            if (type == 11) {
                return type;
            }
            if (type == 1 || type == 10) {
                hitX2 = startX;
                hitY2 = startY;
                return 1;
            }
            if (type == 0) {
                return 0;
            }
        }
        // Inside the ray walk, positions are in units of 32 map units. For example, with tileShift
        // 8 a cell is 256 >> 5 = 8 units wide.
        int cellHeight = tileSize >> 5;
        int cellWidth = tileSize >> 5;
        int deltaY = endY - startY >> 5;
        int deltaX = endX - startX >> 5;
        // Diagonal rays keep their fractions scaled by the other axis' delta
        boolean axisAligned = deltaY == 0 || deltaX == 0;
        // Diagonal fractions are multiplied by the other axis' delta, so the edge tests below
        // compare products and need no division. The spans at 306 and 307 are scaled the same way,
        // which is why fractions and spans can be compared directly.
        int fracX = !axisAligned ? (startX - (cellX << tileShift)) * deltaY >> 10 : startX - (cellX << tileShift) >> 5;
        int fracY = !axisAligned ? (startY - (cellY << tileShift)) * deltaX >> 10 : startY - (cellY << tileShift) >> 5;
        int endFracX = !axisAligned ? (endX - (endCellX << tileShift)) * deltaY >> 10 : endX - (endCellX << tileShift) >> 5;
        int endFracY = !axisAligned ? (endY - (endCellY << tileShift)) * deltaX >> 10 : endY - (endCellY << tileShift) >> 5;
        int spanX = !axisAligned ? cellWidth * deltaY >> 5 : cellWidth;
        int spanY = !axisAligned ? cellHeight * deltaX >> 5 : cellHeight;
        int steps = 0;
        boolean lastCell = false;
        while (!lastCell) {
            steps++;
            focusX = cellX;
            focusY = cellY;
            if (steps > 100) {
                hitX2 = startX;
                hitY2 = startY;
            }
            lastCell = cellX == endCellX && cellY == endCellY;
            if (cellX < 0 || cellY < 0 || cellX >= mapWidth2 || cellY > mapHeight) {
                return 0;
            }
            int type = tileAt(cellX, cellY);
            // Types 1 and 10 end the walk at once. All other types either pass through or are
            // tested as slopes.
            if (type != 1 && type != 10) {
                int exitX = endFracX;
                int exitY = endFracY;
                int diff = fracY - fracX;
                if (!lastCell) {
                    if (deltaX != 0) {
                        if (deltaY > 0) {
                            exitX = spanY - diff;
                            exitY = spanY;
                        } else if (deltaY < 0) {
                            exitX = -diff;
                            exitY = 0;
                        } else {
                            exitX = deltaX > 0 ? cellWidth : 0;
                            exitY = fracY;
                        }
                    }
                    if (deltaY != 0) {
                        if (deltaX == 0) {
                            exitY = deltaY > 0 ? cellHeight : 0;
                            exitX = fracX;
                        } else if ((deltaY <= 0 || exitX >= spanX || exitX <= 0) && (deltaY >= 0 || exitX <= spanX || exitX >= 0)) {
                            if (deltaX < 0) {
                                exitY = diff;
                                exitX = 0;
                            } else if (deltaX > 0) {
                                exitY = spanX + diff;
                                exitX = spanX;
                            }
                        }
                    }
                }
                boolean type5 = type == 5;
                boolean type3 = type == 3;
                boolean type4 = type == 4;
                boolean type2 = type == 2;
                boolean mirrored = type5 || type3;
                boolean slope = mirrored || type4 || type2;
                if (slope) {
                    boolean startAbove;
                    boolean exitAbove;
                    if (!axisAligned) {
                        // A cross-product sign test tells which side of the tile diagonal the
                        // entry point lies on. Mirrored slopes (types 3 and 5) measure x from the
                        // opposite edge.
                        startAbove = mirrored ? deltaY * fracY > deltaX * (spanX - fracX) : deltaY * fracY > deltaX * fracX;
                        exitAbove = mirrored ? deltaY * exitY > deltaX * (spanX - exitX) : deltaY * exitY > deltaX * exitX;
                    } else {
                        startAbove = mirrored ? fracY > cellWidth - fracX : fracY > fracX;
                        exitAbove = mirrored ? exitY > cellWidth - exitX : exitY > exitX;
                    }
                    // The flips from the ray's direction and the slope kind decide which side of
                    // the diagonal counts as solid. Changing one term mirrors the collision on
                    // every slope.
                    if ((deltaY < 0) ^ (deltaX > 0) ^ (type3 || type2)) {
                        startAbove = !startAbove;
                        exitAbove = !exitAbove;
                    }
                    if (!findSurface && (exitAbove || startAbove)) {
                        return type;
                    }
                    int hit;
                    if (exitAbove) {
                        if (mirrored) {
                            // The zero-denominator branches avoid dividing by zero when the ray
                            // runs parallel to the slope.
                            fracX = deltaY + deltaX == 0 ? axisAligned ? fracX : (fracX << 5) / deltaY
                                    : (deltaX * cellWidth - (diff << 5)) / (deltaY + deltaX);
                            hit = cellWidth - fracX;
                        } else {
                            hit = deltaX - deltaY == 0 ? axisAligned ? fracX : (fracX << 5) / deltaY : (diff << 5) / (deltaX - deltaY);
                            fracX = hit;
                        }
                        fracY = hit;
                    } else if (startAbove) {
                        fracX = !axisAligned ? (fracX << 5) / deltaY : fracX;
                        hit = !axisAligned ? (fracY << 5) / deltaX : fracY;
                        fracY = hit;
                    }
                    if (exitAbove || startAbove) {
                        hitX2 = (cellX << tileShift) + (fracX << 5);
                        hitY2 = (cellY << tileShift) + (fracY << 5);
                        return type;
                    }
                }
                // Step into the neighbouring cell through the exit edge
                if (!lastCell) {
                    if (deltaY != 0) {
                        if (exitX == 0) {
                            cellX--;
                            exitX = spanX;
                            fracX = spanX;
                            fracY = exitY;
                        } else if (exitX == spanX) {
                            cellX++;
                            exitX -= spanX;
                            fracX = exitX;
                            fracY = exitY;
                        }
                    } else if (deltaX < 0) {
                        cellX--;
                        exitX = spanX;
                        fracX = spanX;
                    } else {
                        cellX++;
                        exitX = 0;
                        fracX = 0;
                    }
                    if (deltaX != 0) {
                        if (exitY == 0) {
                            cellY--;
                            fracY = spanY;
                            fracX = exitX;
                        } else if (exitY == spanY) {
                            cellY++;
                            fracY = exitY - spanY;
                            fracX = exitX;
                        }
                    } else if (deltaY < 0) {
                        cellY--;
                        fracY = spanY;
                    } else {
                        cellY++;
                        fracY = 0;
                    }
                }
                // The ray has stepped past its end cell on some axis. The type of the overshoot
                // cell is returned instead of walking on.
                if (!lastCell && (deltaX < 0 && cellX < endCellX || deltaX > 0 && cellX > endCellX || deltaY < 0 && cellY < endCellY || deltaY > 0 && cellY > endCellY)) {
                    int overshootType = tileAt(cellX, cellY);
                    if (findSurface) {
                        hitX2 = !axisAligned ? (cellX << tileShift) + (fracX << 10) / deltaY : fracX << 5;
                        hitY2 = !axisAligned ? (cellY << tileShift) + (fracY << 10) / deltaX : fracY << 5;
                    }
                    return overshootType;
                }
                continue;
            }
            if (findSurface) {
                hitX2 = (cellX << tileShift) + (!axisAligned ? (fracX << 10) / deltaY : fracX << 5);
                hitY2 = (cellY << tileShift) + (!axisAligned ? (fracY << 10) / deltaX : fracY << 5);
            }
            return type;
        }
        return 0;
    }

    /**
     * Out-of-map cells read as type 0. The low 16 bits of tileIndex select the tile.
     */
    private static int tileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= mapWidth2 || py >= mapHeight) {
            return 0;
        }
        return tileTypes[tileIndex[(py * mapWidth2) + px] & 0xFFFF];
    }

    /**
     * Scans upward from the row above the given point. It returns the bottom y of the first
     * non-empty tile found, as (row + 1) * tileSize. It returns 0 when nothing is found or the
     * point is off the map.
     */
    private static int wallTopAt(int px, int py) {
        int tileX = px >> tileShift;
        int tileY = py >> tileShift;
        if (tileX < 0 || tileX >= mapWidth2 || tileY >= mapHeight) {
            return 0;
        }
        for (int y = tileY - 1; y >= 0; y--) {
            if (tileTypes[tileIndex[(y * mapWidth2) + tileX] & 0xFFFF] != 0) {
                return (y + 1) * tileSize;
            }
        }
        return 0;
    }

    /**
     * A byte field holds the tile coordinate plus 1, and the in-tile offset comes from mx. For
     * example, with field 3 and tileShift 5 the result is 64 + (mx & 31). This requires tileSize
     * to be 1 << tileShift.
     */
    private static int decodeX16(int s, int mx) {
        return ((((s >> 16) & 0xFF) - 1) << tileShift) + (mx & tileSize - 1);
    }

    /**
     * The in-tile offset is counted from the far edge. For example, an offset of 5 in a 32-wide
     * tile gives 27.
     */
    private static int decodeY24(int s, int my) {
        return (((s >>> 24) - 1) << tileShift) + (tileSize - (my & tileSize - 1));
    }

    private static int decodeX0(int s, int my) {
        return (((s & 0xFF) - 1) << tileShift) + (tileSize - (my & tileSize - 1));
    }

    private static int decodeX8(int s, int mx) {
        return ((((s >> 8) & 0xFF) - 1) << tileShift) + (mx & tileSize - 1);
    }

    /**
     * Draws the centre line with offsets of -1, 0 and +1 in the current colour, so the line is 3
     * pixels thick. With outline set, white lines follow at ±2. The local depth hides the field of
     * the same name.
     */
    private static void drawThickLine(int x1, int y1, int x2, int y2, int unused, boolean outline) {
        int color = 16777215;
        int depth = 2;
        if (abs(y1 - y2) > abs(x1 - x2)) {
            for (int i = 0; i < depth; i++) {
                graphics2.drawLine(x1 + i, y1, x2 + i, y2);
                graphics2.drawLine(x1 - i, y1, x2 - i, y2);
            }
            graphics2.drawLine(x1, y1, x2, y2);
            if (outline) {
                graphics2.setColor(color);
                graphics2.drawLine(x1 + depth, y1, x2 + depth, y2);
                graphics2.drawLine(x1 - depth, y1, x2 - depth, y2);
                return;
            }
            return;
        }
        for (int i2 = 0; i2 < depth; i2++) {
            graphics2.drawLine(x1, y1 + i2, x2, y2 + i2);
            graphics2.drawLine(x1, y1 - i2, x2, y2 - i2);
        }
        graphics2.drawLine(x1, y1, x2, y2);
        if (outline) {
            graphics2.setColor(color);
            graphics2.drawLine(x1, y1 + depth, x2, y2 + depth);
            graphics2.drawLine(x1, y1 - depth, x2, y2 - depth);
        }
    }

    private static int drawPanel(int x, int y, int slotCount, int widthScale, int slotSpacing, int activeSlots, boolean drawActiveMarker, int alignFlags) {
        // Masks 13 and 50 pick the horizontal and vertical anchor bits of the Graphics constants.
        // Full width is 38 + 4 per slot + 5. For example, 10 slots give 83, shifted left by 41
        // when centred.
        if ((alignFlags & 13) == 8) {
            x -= 38 + (slotCount << 2) + 5;
        }
        if ((alignFlags & 13) == 1) {
            x -= (38 + (slotCount << 2) + 5) >> 1;
        }
        if ((alignFlags & 50) == 32) {
            y -= 38;
        }
        if ((alignFlags & 50) == 2) {
            y -= 19;
        }
        int x3 = x;
        // widthScale is 16.16 fixed point, where 65536 draws the full bar. Slots past filledWidth
        // are not drawn.
        int filledWidth = ((slotCount * 4) + 38) * widthScale >> 16;
        int slotX = x + 38;
        int tileY = y + 19;
        for (int i2 = x + 19; i2 <= x + filledWidth; i2 += 18) {
            int clampedWidth = (x + filledWidth) - i2;
            if (clampedWidth > 18) {
                clampedWidth = 18;
            }
            if (clampedWidth > 0) {
                drawSpriteClipped(66, i2, tileY, 6, clampedWidth, 29, 0, 0);
            }
        }
        drawSprite(67, x + filledWidth, tileY, 6, 0);
        drawSprite(47, x, y, 20, 0);
        for (int i3 = 0; i3 < slotCount && slotX < x + filledWidth; slotX += 4, i3++) {
            if (i3 < activeSlots) {
                if (i3 == activeSlots - 1 && drawActiveMarker) {
                    drawSprite(70, slotX, tileY, 6, 0);
                } else {
                    drawSprite(68, slotX, tileY, 6, 0);
                }
            } else {
                drawSprite(69, slotX, tileY, 6, 0);
            }
        }
        if (activeSlots >= 0) {
            int scaledY = fontHeight(4);
            // The count label bobs by a sine of slotSpacing, scaled by the font height.
            int textYOffset = (sineTable[(slotSpacing >> 5) & 0x1FF] * ((slotSpacing * scaledY) >> 16)) >> 15;
            drawText(4, new StringBuffer().append("").append(activeSlots).toString(), x + 19, tileY + textYOffset - (scaledY >> 1), 17);
        }
        // Returns the left x after alignment.
        return x3;
    }

    /**
     * Records the tick of each state change at i + 5. Entering state 4 sets i + 4 to 65536.
     */
    private static void setSpriteState(int i, int target) {
        int previous = enemyState[i + 3];
        if (previous != target) {
            // Only the change into state 2 while cooldown is 1 spawns the six effects.
            if (cooldown == 1 && previous != 2 && target == 2) {
                for (int j = 0; j < 6; j++) {
                    spawnLayerEffect(0, (byte) 26, -1, enemyState[i + 1], enemyState[i + 2]);
                }
            }
            enemyState[i + 3] = target;
            enemyState[i + 5] = gameTick;
            if (target == 4) {
                enemyState[i + 4] = 65536;
            }
        }
    }

    /**
     * Each slot holds 14 ints. Field 2 keeps the current frame in its low 16 bits and flags in its
     * high bits.
     */
    private static void initSprite(int slot, int anchorX, int anchorY, int x, int y, int frame, int motion, boolean reset) {
        int idx = slot * 14;
        spriteData[idx + 0] = anchorX;
        spriteData[idx + 1] = anchorY;
        spriteData[idx + 4] = x;
        spriteData[idx + 5] = y;
        spriteData[idx + 8] = frame;
        spriteData[idx + 11] = motion;
        if (reset) {
            spriteData[idx + 6] = 0;
            spriteData[idx + 7] = 0;
            spriteData[idx + 10] = 0;
            spriteData[idx + 12] = 65536;
            spriteData[idx + 13] = 0;
            spriteData[idx + 2] = 0;
            setSpriteFrame(slot, 0, true);
        }
    }

    private static int getSpriteFlags(int slot) {
        return spriteData[(slot * 14) + 2] & 0xFFFF;
    }

    private static boolean setSpriteFrame(int slot, int newFrame, boolean forceReset) {
        int idx = slot * 14;
        int oldFrame = spriteData[idx + 2] & 0xFFFF;
        // The old frame is stored at +3 and the change tick at +9, so that callers can time
        // transitions.
        spriteData[idx + 3] = oldFrame;
        // The high half is kept. newFrame has to fit in 16 bits, or it will overwrite the upper
        // bits.
        spriteData[idx + 2] = (spriteData[idx + 2] & ~0xFFFF) | newFrame;
        spriteData[idx + 9] = gameTick;
        switch (slot) {
            case 11:
                spriteData[idx + 7] = 0;
                break;
            default:
                break;
        }
        if (newFrame == 1) {
            spriteData[idx + 10] = 65536;
        }
        return true;
    }

    private static int getSpriteX(int slot) {
        return spriteData[(slot * 14) + 4];
    }

    private static int getSpriteY(int slot) {
        return spriteData[(slot * 14) + 5];
    }
}
