import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int lastKey = -1;
    private static int viewY;
    private static int viewHeight;
    private static int frameTick;
    private static int blinkTime;
    private static int boxHeight;
    private static int pointerX;
    private static DataInputStream dataIn;
    private static int keyState;
    private static int dragStartX;
    private static int actionTimer;
    private static int lives;
    private static int animTick;
    private static int currentPage;
    private static String statusText2;
    private static int breakCount;
    private static int menuIndex;
    private static int levelIndex;
    private static short[] sineTable;
    private static int angle;
    private static GameState gameState2;
    private static boolean isBattleActive;
    private static int[] unitSlots;
    /** index of the player unit in units[] */
    private static int playerIndex;
    private static int focusIndex;
    /** number of units */
    private static int nodeCount;
    /** number of links */
    private static int linkCount;
    private static int[] linkCost;
    private static Unit[] units;
    private static Link[] links;
    private static int[] edgeTarget;
    private static int scrollX;
    private static int scrollY;
    private static int[] distTable;
    private static int[] cellCol;
    private static int[] blockers;
    private static int[] effectMaxCounts;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraOriginX;
    private static int cameraOriginY;
    private static int bulletCount;
    private static Agent[] agents;
    private static int homeNode;
    private static int alternateNode;
    private static boolean dialogOpen;
    private static int dialogX;
    private static int dialogY;
    private static boolean dialogFlipped;
    private static int dialogButton;
    private static boolean dialogPending;
    private static int savedDialogX;
    private static int savedDialogY;
    private static boolean savedDialogFlipped;
    private static int savedDialogButton;
    private static boolean mapLoaded;
    private static int tileSize;
    private static int gridOffset;
    private static int tileShift;
    private static int mapWidth2;
    private static int mapHeight;
    private static int cellCount2;
    private static int typeCount;
    private static int[] tileTypes;
    private static int[] tileIndex;
    private static int[] cellFlags;
    private static int leftBound;
    private static int rightBound;
    private static int hitX2;
    private static int hitY2;
    private static int focusX;
    private static int focusY;
    private static int flagBit;
    
    private static void updateSprite(int index) {
        if (!mapLoaded) return;
        Unit s = units[index];
        // Units outside the map in world units are left unresolved.
        if (s.posX < 0 || s.posY < 0 || s.posX >= (mapWidth2 << tileShift) || s.posY >= (mapHeight << tileShift)) {
            return;
        }
        int fcol = s.posX >> tileShift, frow = s.posY >> tileShift;
        int pcol = s.prevX >> tileShift, prow = s.prevY >> tileShift;
        int pwall = castRay(s.prevX, s.prevY, s.posX, s.posY, true);
        // push off wall corner if moving back into cell
        if (pwall == 3) {
            if (pcol > fcol || prow > frow) pwall = 1;
        } else if (pwall == 2) {
            if (pcol < fcol || prow > frow) pwall = 1;
        } else if (pwall == 4) {
            if (pcol > fcol || prow < frow) pwall = 1;
        } else if (pwall == 5) {
            if (pcol < fcol || prow < frow) pwall = 1;
        }

        int saveX = s.posX, saveY = s.posY;
		int i;
		int startX = s.prevX, startY = s.prevY;
		int saveFlags;int b;int sum;int span;int h;
		
		int deflect = 256;
        int wall = pwall;
        Unit sp = s;
        int toY = saveY, toX = saveX;
        int fromY = startY, fromX = startX;
        int scale = deflect;
        if (wall == 1) {// edge collision - deflect along the wall
			if ((sp.flags & 0x80) != 0 && (sp.flags & 1) == 0) {
				// -1 marks cells of tile types 30-34, set by loadLevel. The 0x201 below sets bit
				// 1, so this branch runs at most once per unit.
				if (cellFlags[(toY >> tileShift) * mapWidth2 + (toX >> tileShift)] == -1) {
					castRay(sp.prevX, sp.prevY, sp.posX, sp.posY, true);
					i = hitX2;b = hitY2;
					if (sp.prevX < sp.posX) i -= 1 << 10;// x moved + -> nudge -
					if (sp.prevX > sp.posX) i += 1 << 10;// x moved - -> nudge +
					if (sp.prevY < sp.posY) b -= 1 << 10;// y moved + -> nudge -
					if (sp.prevY > sp.posY) b += 1 << 10;// y moved - -> nudge +
					sp.prevX = sp.posX = i;
					sp.posY = sp.prevY = b;
					sp.flags |= 0x201;
					for (i = 0; i < 8; i++) {
						spawnLayerEffect(1, (byte) 21, -1, sp.posX, sp.posY);
					}
				}
			}
        	
			i = (toY - fromY) >> 1;b = (toX - fromX) >> 1;
			sum = (focusX << tileShift) + gridOffset;// centre x
			span = (focusY << tileShift) + gridOffset;// centre y
			h = fromX - sum;saveFlags = fromY - span;
			// side of the focus cell's diagonals the start point lies on
			boolean inTL = saveFlags >= h && saveFlags >= -h;
			boolean inBR = saveFlags <= h && saveFlags <= -h;
			boolean inTR = saveFlags >= h && saveFlags <= -h;
			boolean inBL = saveFlags <= h && saveFlags >= -h;
			int gcol = fromX >> tileShift;
			int grow = fromY >> tileShift;
			// A solid start cell whose neighbour in that direction is also solid counts for both
			// opposite sides, so both axes can reflect at such corners.
			if (inTR && tileAt(gcol, grow) == 1 && tileAt(gcol - 1, grow) == 1) {
				inBR = true;
				inTL = true;
			}
			if (inBL && tileAt(gcol, grow) == 1 && tileAt(gcol + 1, grow) == 1) {
				inBR = true;
				inTL = true;
			}
			if (inTL && tileAt(gcol, grow) == 1 && tileAt(gcol, grow + 1) == 1) {
				inBL = true;
				inTR = true;
			}
			if (inBR && tileAt(gcol, grow) == 1 && tileAt(gcol, grow - 1) == 1) {
				inBL = true;
				inTR = true;
			}
			// i is half of dy, so subtracting i<<2 reverses the vertical step: dy=100 becomes
			// -100. It is applied only when the start side and the step direction match; the next
			// line does the same for x.
			if ((inTL && i <= 0) || (inBR && i >= 0)) toY -= i << 2;
			if ((inTR && b >= 0) || (inBL && b <= 0)) toX -= b << 2;
			// blend toward the original start when travel is tiny
			int damp = 384;
			i = toX - fromX;
			b = toY - fromY;
			// A test of (d²)>>10 < 144 means a corrected step shorter than 384 units, which
			// collapses to the start point. Longer steps keep 384/1024 of their length, so dx=1000
			// becomes 375.
			if (((i * i + b * b) >> 10) < 144) damp = 0;
			toX = (toX * damp + fromX * (1024 - damp)) >> 10;
			toY = (toY * damp + fromY * (1024 - damp)) >> 10;
        } else if (wall == 10) {
			// Every enabled link touching this unit is cut, and projectiles on that link go to
			// lockProjectile with -1, before the unit itself is killed.
			for (i = 0; i < linkCount; i++) {
				if (links[i].disabled) continue;
				if (links[i].unitA != index && links[i].unitB != index) continue;
				emitSeries(1, 1, links[i].unitA, links[i].unitB, 2, true);
				removeLink(i, false, true);
				for (b = 0; b < bulletCount; b++) {
					if (agents[b].done || agents[b].linkIndex != i) continue;
					lockProjectile(b, -1);
				}
			}
			emitRepeatedBurst(units[index].posX, units[index].posY, 3);
			killUnit(index);
        } else if (wall >= 2 && wall <= 5) {// diagonal wall - project into the free diagonal
			i = (toX - fromX) >> 1;// half-dx
			b = (toY - fromY) >> 1;// half-dy
			// Subtracting dx+dy from both components mirrors the step across the diagonal. For
			// example, dx=100 and dy=60 give i+b=80 and a new step of (-60,-100). This happens
			// only when the step points into the wall side.
			if (wall == 5&& i + b <= 0 || wall == 3 && i + b >= 0) {
				toX -= (i + b) << 1;
				toY -= (i + b) << 1;
			}
			// This is the same mirror for the other diagonal. For example, dx=100 and dy=60 give
			// i-b=20 and a new step of (60,100).
			if (wall == 4 && (i - b) >= 0 || wall == 2 && (i - b) <= 0) {
				toX -= (i - b) << 1;
				toY += (i - b) << 1;
			}
			int damp = 384;
			i = toX - fromX;
			b = toY - fromY;
			if (((i * i + b * b) >> 10) < 144) damp = 0;
			toX = (toX * damp + fromX * (1024 - damp)) >> 10;
			toY = (toY * damp + fromY * (1024 - damp)) >> 10;
        }
		// scale is 256, so these lines place the unit exactly at toX/toY.
		sp.posX -= ((saveX - toX) * scale) >> 8;
		sp.posY -= ((saveY - toY) * scale) >> 8;
		sp.prevX = sp.prevX;
		sp.prevY = sp.prevY;
		if (updateUnit(index, 33)) {
			int mx = units[index].posX, by = units[index].posY;
			// Particle speed scales with half the prev-to-pos distance. The horizontal factor
			// spans -256..255 and the vertical one 128..255.
			saveFlags = (approxMagnitude(units[index].prevX - units[index].posX, units[index].prevY - units[index].posY) >> 1)
					;
			spawnLayerEffect(1, (byte) 12, -1, mx, by);
			for (b = 0; b < 8; b++) {
				spawnHudEffect(2, (byte) 13, mx, by, (saveFlags * 20 * ((nextRandom() & 511) - 256)) >> 18,
						(saveFlags * 30 * ((nextRandom() & 127) + 128)) >> 18);
			}
		}
    }
    
    /**
     * The curve has two segments: blend(80,16) up to x=85*1024, then blend(16,0) over the next
     * 100*1024, ending at 185*1024. The result is multiplied by 30 and truncated.
     */
    private static int scaledDelay(int x) {
		int h;
		return (int) (30f * ((x < (h = 85 * 1024) ? blend(80, 16, x, h) : blend(16, 0, x - h, 185 * 1024 - h))));
	}
    
    private static void setDialogState(int x, int y, boolean side, int button) {
		int min;
		// The saved copy keeps the unclamped position, and restoreDialog puts that back.
		savedDialogX = x;
		savedDialogY = y;
		savedDialogFlipped = side;
		savedDialogButton = button;
		if (side) {
			// Side dialogs are in screen pixels, with x clamped to 22..218; world dialogs are not
			// clamped.
			if (x < (min = 22)) x = min;
			if (x > (min = 218)) x = min;
		}
		dialogOpen = true;
		dialogX = x;
		dialogY = y;
		dialogFlipped = side;
		dialogButton = button;
	}
    
    private static void restoreDialog() {
		// Restoring leaves dialogOpen unchanged.
		if (dialogPending || !dialogOpen) {
			dialogX = savedDialogX;
			dialogY = savedDialogY;
			dialogFlipped = savedDialogFlipped;
			dialogButton = savedDialogButton;
			dialogPending = false;
		}
	}
    private static void drawDialog(boolean x) {
		if (!dialogOpen || x != dialogFlipped) return;
		// World-anchored dialogs map to the screen as 120 + ((x+scrollX)*18 >> tileShift), with y
		// mirrored around 118.
		int wx = (!dialogFlipped ? 120 + (((dialogX + scrollX) * 18) >> tileShift) : (dialogX));
		int wy = (!dialogFlipped ? 118 + (-((dialogY + scrollY) * 18) >> tileShift) : (dialogY));
		// The index wraps within 512 entries. Subtracting 16384 centres the table value, so 32767
		// gives an offset of 11; side dialogs add a fixed -24.
		int offset = (dialogFlipped ? -24 : 0) + (((sineTable[((angle * 163) >> 8) & 511] - 16384) * 12) >> 14);
		int graphic = 1055;
		if (dialogFlipped || dialogButton == 1 || dialogButton == 2) {
			boolean line = !dialogFlipped && dialogButton == 2
					|| (dialogFlipped && dialogY < 118);
			if (line) {
				drawSprite(graphic, wx, wy - offset, 17, 5);
			} else {
				drawSprite(graphic, wx, wy + offset, 33, 0);
			}
			return;
		}
		boolean r3 = dialogButton == 4;
		if (!r3) {
			drawSprite(graphic, wx + 48 + offset, wy - 22, 20, 1);
		} else {
			drawSprite(graphic, wx - 48 - offset, wy - 22, 24, 3);
		}
	}
	
    private static void computeScrollBounds() {
		int col = units[focusIndex].posX >> tileShift;
		int row = units[focusIndex].posY >> tileShift;
		int left = col;
		int right = col;
		// The walk continues while the tile above is type 1 and the current tile is type 0; the
		// starting column only needs the solid tile above. At row 0 both bounds stay at col.
		while (left >= 0 && row > 0 && (tileTypes[tileIndex[(row - 1) * mapWidth2 + left] & 65535]) == 1 && (
		tileTypes[tileIndex[row * mapWidth2 + left] & 65535] == 0
				|| (right) == left)) {
			right = left;
			left--;
		}
		// last column to the left that still has a solid tile above it
		leftBound = right;
		left = col;
		right = col;
		while (left < mapWidth2 && row > 0 && (tileTypes[tileIndex[(row - 1) * mapWidth2 + left] & 65535]) == 1 && (
		tileTypes[tileIndex[row * mapWidth2 + left] & 65535] == 0
				|| (right) == left)) {
			right = left;
			left++;
		}
		rightBound = right;
    }
	
	private static void loadLevel(byte[] mapRaw, int skip) {
		tileIndex = new int[cellCount2];
		cellFlags = new int[cellCount2];
		for (int i = 0; i < cellCount2; i++) {
			cellFlags[i] = 0;
		}
		clearChasers();
		int button = 0;

		int critterPos = 0;
		int worldX = 0;
		int worldY = 0;
		focusIndex = -1;
		int tile = 0;
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth2; col++) {
				tile = mapRaw[skip++];
				int type = tileTypes[tile];
				switch (type) {
				case 12:
					// This is the backdrop tile kept in the marker's cell; it is 0 when no
					// neighbour is type 11.
					tile = findNeighborTile(mapRaw, skip - 1, col, row);
					spawnEntity(gridOffset + col * tileSize, gridOffset + row * tileSize, false);
					break;
				case 13:
					tile = findNeighborTile(mapRaw, skip - 1, col, row);
					worldX = gridOffset + col * tileSize;worldY = gridOffset + row * tileSize;
					spawnEntity(worldX, worldY, true);
					break;
				case 28:
				case 29:
				case 23:
				case 22:
				case 21:
				case 20:
				case 24:
				case 25:
				case 26:
				case 27:
						tile = findNeighborTile(mapRaw, skip - 1, col, row);
						if (type < 24 || type > 27) {
							int oldpos = addUnit(gridOffset + col * tileSize, 32 + row * tileSize);
							units[oldpos].flags = 128;
							if (type == 22) units[oldpos].flags |= 0x100;
							if (type == 21) units[oldpos].flags |= 1;
							if (type == 28) units[oldpos].flags |= 0x23;
							if (type == 23) {focusIndex = oldpos;
										homeNode = oldpos;
									units[oldpos].flags |= 0x1d;
							}
							if (type == 29) {alternateNode = oldpos;
							units[oldpos].flags |= 0x1d;}
							if (type == 20) {
									units[oldpos].flags |= 0x1d;
									playerIndex = oldpos;
									if (button == 0) setScrollPosition(-(col * tileSize + gridOffset), -(row * tileSize + gridOffset ));
								}
							} else {
								int targetX = -(col * tileSize + (tileSize >> 1));
								int targetY = -(row * tileSize  + (tileSize >> 1) );
								boolean focus = type == 24;
								if (focus) {
									// button stops a later type-20 tile from moving the scroll.
									// Because of that, a type-24 waypoint always sets the start
									// view regardless of scan order.
									button = 1;
									setScrollPosition(targetX,targetY);
									cameraTargetX = targetX;cameraTargetY = targetY;
									cameraOriginX = targetX;cameraOriginY = targetY;
								}
								setWaypoint(type - 24, targetX, targetY);
						}
						break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					cellFlags[row * mapWidth2 + col] = -1;
					break;
				case 40:
				case 41:
				case 42:
				case 43:
					tile = findNeighborTile(mapRaw, skip - 1, col, row);
					setScriptEntry(type - 40, col * tileSize + gridOffset, 32 + (row * tileSize));
					break;
				default:
					break;
				}
				// Only the low 16 bits hold the tile index. A marker cell stores the neighbouring
				// type-11 tile found above instead of itself.
				tileIndex[critterPos] = (tileIndex[critterPos] & -65536) | tile;
				critterPos++;
			}
		}
		// With no type-23 tile, a fallback unit goes to the last type-13 tile seen, or to (0,0) if
		// there was none.
		if (focusIndex == -1) {
			if ((gameState2.flags & (1 << flagBit)) != 0) {
				focusIndex = addUnit(worldX, wallTopAt(worldX, worldY));
				units[focusIndex].flags |= 0x1d;
				homeNode = focusIndex;
			} else {
				int aim_location = addUnit(worldX, worldY);
				units[aim_location].flags |= 0x41d;
				focusIndex = aim_location;
			}
		}

		// each directional tile (31-34) marks the free cells in its direction
		// with their distance, one byte per direction
		int cell = 0;
		// A type-32 source marks cells above it in byte 0, and type 31 marks cells below in byte
		// 1. Type 34 marks cells to the right in byte 2, and type 33 marks cells to the left in
		// byte 3. The adjacent cell gets 1, and counts past 255 wrap.
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth2; col++) {
				if (cellFlags[cell] == -1) {
					tile = 1;
					if (tileTypes[tileIndex[cell] & 65535] == 31) {
						int edge = cell + mapWidth2;
						while (edge < cellCount2 && tileTypes[tileIndex[edge] & 65535] != 1
								&& tileTypes[tileIndex[edge] & 65535] != 31 && tileTypes[tileIndex[edge] & 65535] != 32
								&& tileTypes[tileIndex[edge] & 65535] != 33 && tileTypes[tileIndex[edge] & 65535] != 34
								&& tileTypes[tileIndex[edge] & 65535] != 30) {
							cellFlags[edge] |= (tile & 255) << 8;
							edge += mapWidth2;
							tile++;
						}
					} else if (tileTypes[tileIndex[cell] & 65535] == 32) {
						int edge = cell - mapWidth2;
						while (edge >= 0 && tileTypes[tileIndex[edge] & 65535] != 1
								&& tileTypes[tileIndex[edge] & 65535] != 31 && tileTypes[tileIndex[edge] & 65535] != 32
								&& tileTypes[tileIndex[edge] & 65535] != 33 && tileTypes[tileIndex[edge] & 65535] != 34
								&& tileTypes[tileIndex[edge] & 65535] != 30) {
							cellFlags[edge] |= tile & 255;
							edge -= mapWidth2;
							tile++;
						}
					} else if (tileTypes[tileIndex[cell] & 65535] == 33) {
						int edge = cell - 1;
						// The division test keeps the walk within the source's row.
						while (edge / mapWidth2 == (edge + 1) / mapWidth2 && tileTypes[tileIndex[edge] & 65535] != 1
								&& tileTypes[tileIndex[edge] & 65535] != 31 && tileTypes[tileIndex[edge] & 65535] != 32
								&& tileTypes[tileIndex[edge] & 65535] != 33 && tileTypes[tileIndex[edge] & 65535] != 34
								&& tileTypes[tileIndex[edge] & 65535] != 30) {
							cellFlags[edge] |= (tile & 255) << 24;
							edge--;
							tile++;
						}
					} else if (tileTypes[tileIndex[cell] & 65535] == 34) {
						int edge = cell + 1;
						while (edge / mapWidth2 == (edge - 1) / mapWidth2 && tileTypes[tileIndex[edge] & 65535] != 1
								&& tileTypes[tileIndex[edge] & 65535] != 31 && tileTypes[tileIndex[edge] & 65535] != 32
								&& tileTypes[tileIndex[edge] & 65535] != 33 && tileTypes[tileIndex[edge] & 65535] != 34
								&& tileTypes[tileIndex[edge] & 65535] != 30) {
							cellFlags[edge] |= (tile & 255) << 16;
							edge++;
							tile++;
						}
					}
				}
				cell++;
			}
		}
		// directional tiles behave as plain walls from now on
		for (tile = 0; tile < typeCount; tile++) {
			if (tileTypes[tile] == 31 || tileTypes[tile] == 32 || tileTypes[tile] == 33 || tileTypes[tile] == 34
					|| tileTypes[tile] == 30) {
				tileTypes[tile] = 1;
			}
		}
		for (int a = 0; a < nodeCount; a++) {
			updateUnit(a, 0);
			for (tile = a + 1; tile < nodeCount; tile++) {
				// 0x40 is set only on units that form at least one pair, so a lone unit never gets
				// it.
				units[a].flags |= 0x40;
				units[tile].flags |= 0x40;
				int link;
				// Units with flag 0x20, such as type-28 tiles (0x23), are never auto-linked. A
				// negative addLink result means no link was made.
				if (distanceSq(a, tile) < 100 * 100 * 1024
						&& (((units[a].flags | units[tile].flags) & 0x20) == 0)
						&& (link = addLink(a, tile)) >= 0) {
					links[link].mask |= 3;
				}
			}
		}
		// bottom-up pass: tile 54 gets a puff above its column, runs of tile 52 become fire sources
		for (int row = mapHeight - 1; row >= 0; --row) {
			int burn = -1;
			for (int col = mapWidth2 - 1; col >= 0; col--) {
				tile = tileIndex[row * mapWidth2 + col] & 65535;
				// 52 and 54 are compared as tile indices here, not tile types.
				switch (tile) {
				case 54: {
					int top = row - 1;
					// The puff goes to the first row above that is not type 11; at the top this
					// can be -1.
					while (top >= 0 && (tileTypes[tileIndex[top * mapWidth2 + col] & 65535]) == 11) {
						top--;
					}
					addSmokePuff(col, top);
					break;
				}
				}
				// Scanning right to left, burn holds the rightmost column of the current run of
				// tile 52.
				if (burn == -1) {
					if (tile == 52)
						burn = col;
				} else if (tile != 52) {
					addFireSource(col + 1, row, burn - (col - 1));
					burn = -1;
				}
			}
			if (burn != -1) {
				addFireSource(0, row, burn);
			}
		}
		buildGridLinks();
		buildBoundaryPoints();
	}

	/**
	 * skip is the marker's own offset in mapRaw. Neighbours are tried right, left, up, then down,
	 * and the first of type 11 wins.
	 */
	private static int findNeighborTile(byte[] mapRaw, int skip, int x, int y) {
		boolean r = x + 1 < mapWidth2;
		boolean l = x > 0;
		boolean d = y + 1 < mapHeight;
		boolean u = y > 0;
		if (r && (tileTypes[mapRaw[skip + 1]]) == 11) {
			return mapRaw[skip + 1];
		}
		if (l && (tileTypes[mapRaw[skip - 1]]) == 11) {
			return mapRaw[skip - 1];
		}
		if (u && (tileTypes[mapRaw[skip - mapWidth2]]) == 11) {
			return mapRaw[skip - mapWidth2];
		}
		if (d && (tileTypes[mapRaw[skip + mapWidth2]]) == 11) {
			return mapRaw[skip + mapWidth2];
		}
		return 0;
	}

	// pixel depth of the run of type-11 tiles from (worldX, worldY) downwards
	private static int measureColumnRun(int worldX, int worldY) {
		int col = worldX >> tileShift;
		int row = worldY >> tileShift;
		// row was already taken from the unclamped value.
		if (worldY < 0) worldY = 0;
		int idx = row * mapWidth2 + col;
		if (idx < 0 || idx >= cellCount2 || tileTypes[tileIndex[idx] & 65535] != 11) return 0;
		// px from worldY to the bottom edge of that tile
		int run = 0;
		// The mask assumes tileSize is a power of two. With tileSize 32 and worldY 70, the first
		// tile gives 26 px.
		run += tileSize - (worldY & (tileSize - 1));
		idx += mapWidth2;
		while (row < mapHeight && (tileTypes[tileIndex[idx] & 65535]) == 11) {
			run += tileSize;
			row++;
			idx += mapWidth2;
		}
		return run;
	}
}
