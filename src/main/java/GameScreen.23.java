import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] scratchValues;
	private static int selectedSlot = -1;
	private static int viewWidth;
	private static int viewHeight;
	private static int cameraX;
	private static int cameraY;
	private static int frame = 0;
	private static boolean paused2 = false;
	private static int animFrame;
	private static int animCounter;
	private static int scrollX;
	private static int scrollY;
	private static int menuIndex;
	private static int menuCount;
	private static int levelIndex;
	private static int score;
	private static int lives;
	private static String statusText;
	private static int timerStart;
	private static int timerEnd;
	private static boolean isAssetsLoaded;
	private static boolean soundEnabled;
	private static GameState gameState2;
	private static boolean inputLocked;
	private static boolean hudVisible;
	private static boolean levelComplete;
	private static int playerIndex;
	private static int focusIndex;
	private static boolean collisionFlag;
	private static Unit[] units;
	private static boolean[] agentExcluded;
	private static int[] cachedX;
	private static int[] cachedY;
	private static int[] cachedWidth;
	private static int[] cachedHeight;
	private static int[] pathCount;
	private static int[] pathNodes;
	private static Actor[] cells;
	private static int cellCount;
	private static int frameStamp;
	private static boolean dirty;
	private static int[] trigTable;
	private static int currentSegmentEnd;
	private static int[] drawOrder;
	private static boolean[] bulletReady;
	private static int[] nodeTarget;
	private static int bulletCount;
	private static Agent[] agents;
	private static int tileSize;
	private static int tileShift;
	private static int mapWidth2;
	private static int cellCount2;
	private static int[] tileTypes;
	private static int[] tileIndex;
	private static int leftBound;
	private static int rightBound;
	private static int hitY2;
	private static byte[] pathBytes;
	private static int animPhase3;
	private static int currentTime;
	private static int lastHealthMark;
	private static int enemyCount;
	private static int kills;

	// insertion sort of the draw order by screen depth
	private static void sortDrawOrder() {
		for (int i = 1; i < cellCount; i++) {
			int tmp = drawOrder[i];
			int j = i - 1;

			while (true) {
				if (j < 0) {
					break;
				}

				int a = drawOrder[j];
				int b = tmp;
				int actorA = a;
				int actorB = b;
				int ay = getSpriteY(a);
				int by = getSpriteY(b);

				// Larger Y sorts first. Within a Y band of ±tileSize/20, lower X sorts first. When
				// neither test holds, the shift stops, so near-equal entries keep their relative
				// order.
				boolean cmp = (ay + tileSize / 20 < by) ? true : (ay - tileSize / 20 <= by && getSpriteX(actorA) > getSpriteX(actorB) + tileSize / 20);
				if (!cmp) {
					break;
				}

				drawOrder[j + 1] = drawOrder[j];
				j--;
			}

			drawOrder[j + 1] = tmp;
		}
	}

	private static void drawSprites(int phase) {
		for (int i = 0; i < cellCount; i++) {
			Actor card = cells[drawOrder[i]];
			if (card.phase != phase) {
				continue;
			}

			int i2 = drawOrder[i];
			Actor card2 = cells[i2];
			int idxBase = card2.lane * 100 + card2.pathIndex;
			int ticksSinceSpawn = frameStamp - card2.spawnStamp;
			int t = (animPhase3 << 10) / 33;
			// t maps animPhase3 (0..33) onto 0..1024, blending the previous tick's age with the
			// current one. With animPhase3 16 and age 100: t = 496, and (100*496 + 67*528) >> 10 =
			// 82.
			int lifeTime = (ticksSinceSpawn * t + (ticksSinceSpawn - 33) * (1024 - t)) >> 10;

			int drawX;
			int drawY;

			if (card2.mode == 0 || card2.mode == 4 || card2.mode == 3) {
				if (card2.pathIndex != -1 && pathNodes[idxBase] != -1) {
					int targetNode = pathNodes[idxBase];
					drawX = nodeX(i2, targetNode);
					drawY = nodeY(i2, targetNode);
				} else {
					drawX = card2.posX;
					drawY = card2.posY;
				}
			} else if (card2.mode == 1 && card2.pathIndex < pathCount[i2] - 1) {
				int nextNode = pathNodes[idxBase + 1];
				int tt = (animPhase3 << 10) / 33;
				int moveT = (card2.moveProgress * tt + card2.prevProgress * (1024 - tt)) >> 10;

				// The delta is shifted down before multiplying, so the product stays within int
				// range. The low 10 bits of the delta are dropped.
				drawX = card2.prevX + (((nodeX(i2, nextNode) - card2.prevX) >> 10) * moveT);
				if (canClimbStep(i2)) {
					drawY = card2.prevY + (((nodeY(i2, nextNode) - card2.prevY) >> 10) * moveT);
				} else {
					// moveT - moveT²/1024 is 0 at both ends and 256 at moveT 512. This adds a hop
					// arc peaking at 240*256 = 61440 when the step cannot be climbed.
					drawY = card2.prevY + (((nodeY(i2, nextNode) - card2.prevY) >> 10) * moveT) + 240 * (moveT - ((moveT * moveT) >> 10));
				}
			} else if (card2.mode == 5) {
				int interpT = (animPhase3 << 10) / 33;
				int invT = 1024 - interpT;
				drawX = (card2.posX * interpT + card2.prevX * invT) >> 10;
				drawY = (card2.posY * interpT + card2.prevY * invT) >> 10;
			} else if (card2.mode == 7) {
				Unit u = units[playerIndex];
				drawX = u.posX;
				// s = lifeTime*1024/500, and s - s²/1024 rises from 0 to 256 at lifeTime 250, then
				// falls back to 0 at 500. The peak offset is 60*256*8 = 122880. Mode 7 ends when
				// more than 500 ticks have passed since spawn.
				int sway = (60 * (((lifeTime << 10) / 500) - ((((lifeTime << 10) / 500) * (((lifeTime << 10) / 500))) >> 10))) << 3;
				drawY = u.posY + sway;
			} else {
				drawX = card2.posX;
				drawY = card2.posY;
			}

			// Mode 6 actors keep their last placement.
			if (card2.mode != 6) {
				moveUnit(i2, drawX, drawY);
			}
		}
	}

	private static void resetWorld() {
		for (int i = 0; i < 140; i++) {
			nodeTarget[i] = -1;
		}
		for (int i = 0; i < 5; i++) {
			bulletReady[i] = false;
		}
		for (int i = 0; i < 500; i++) {
			pathNodes[i] = -1;
		}
		for (int i = 0; i < 5; i++) {
			pathCount[i] = 0;
			resetUnitTimer(i);
		}
		for (int j = 0; j < 256; j++) {
			currentSegmentEnd = j;
			// currentSegmentEnd is set before each call and cleared to -1 after the loop. The
			// angle argument is j*256, covering 0..65280 in steps of 256.
			initSegment(0, -1, -1, 11, (j << 16) / 256, 1);
		}

		currentSegmentEnd = -1;
		for (int i = 0; i < 5; i++) {
			cells[i].pathIndex = 0;
			cells[i].lane = i;
			cells[i].holdTimer = 0;
			cells[i].atSpecial = false;
			cells[i].wasAirborne = false;
			cells[i].groundDist = 0;
			cells[i].specialSince = 0;
			cells[i].moveProgress = 0;
			cells[i].prevProgress = 0;
			cells[i].mode = 7;
			cells[i].spawnStamp = frameStamp;
			cells[i].targetNode = focusIndex;
			cells[i].targetAgent = -1;
			cells[i].pathUpdated = false;
			cells[i].animState = 0;
			cells[i].targetCellX = -1;
			cells[i].targetCellY = -1;
			cells[i].startTick = currentTime;
			cells[i].windupStart = frameStamp;
			cells[i].facingLeft = true;
			cells[i].released = false;
			cells[i].failedAgent = false;
			cells[i].phase = 0;
			cells[i].prevNode = -1;
			cells[i].stallTicks = 0;
			// Each lane starts as a one-node path on the player unit. Lane paths live at lane*100,
			// so the 500 entries hold five lanes of up to 100 nodes.
			pathNodes[cells[i].lane * 100] = playerIndex;
			pathCount[cells[i].lane] = 1;
			cells[i].posX = units[playerIndex].posX;
			cells[i].posY = units[playerIndex].posY;
			cells[i].prevX = units[playerIndex].prevX;
			cells[i].prevY = units[playerIndex].prevY;
			drawOrder[i] = i;
		}

		dirty = false;
		// No actor is sorted or drawn until cellCount is raised again.
		cellCount = 0;
		frameStamp = 0;
	}

	private static boolean isStandingOn(int tileIndex) {
		Actor card = cells[tileIndex];
		if (card.pathIndex == -1 || card.mode == 5) {
			// Off the path or falling, the actor stands when the tile row beneath it is nonzero.
			int tile = tileAt(card.posX >> tileShift, (card.posY >> tileShift) - 1);
			return tile != 0;
		} else {
			int idx = card.lane * 100 + card.pathIndex;
			int nodeID = pathNodes[idx];
			if (nodeID == -1) {
				return true;
			}
			// On the path, the player node, the focus node and flag-16 nodes count as ground.
			if (nodeID == playerIndex || nodeID == focusIndex || (units[nodeID].flags & 16) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static boolean canClimbStep(int tileIndex) {
		if (!isStandingOn(tileIndex)) {
			return false;
		}
		if (cells[tileIndex].pathIndex == -1 || cells[tileIndex].pathIndex >= pathCount[cells[tileIndex].lane] - 1) {
			return true;
		}
		Unit next = units[pathNodes[cells[tileIndex].lane * 100 + cells[tileIndex].pathIndex + 1]];
		int curNode = pathNodes[cells[tileIndex].lane * 100 + cells[tileIndex].pathIndex];
		// A climb step needs a flag-16 next node at exactly the same Y as the current node.
		if ((next.flags & 16) == 0 || (curNode != -1 && units[curNode].posY - next.posY != 0)) {
			return false;
		}
		int x1 = curNode == -1 ? cells[tileIndex].posX : units[curNode].posX;
		int y1 = curNode == -1 ? cells[tileIndex].posY : units[curNode].posY;
		int dx = next.posX - x1;
		int tileX = x1 >> tileShift;
		int tileY = y1 >> tileShift;

		boolean blocked = false;
		int absTiles = abs(dx) >> tileShift;
		// Only the tiles strictly between the two nodes are tested, excluding the last. With two
		// tiles or fewer the loop never runs and the step counts as clear. A zero tile in the row
		// under the path breaks the walk.
		for (int k = 1; k < absTiles - 1; k++) {
			int checkX = dx < 0 ? tileX - k : tileX + k;
			int checkY = tileY - 1;
			if (tileAt(checkX, checkY) == 0) {
				blocked = true;
				break;
			}
		}
		return !blocked;
	}

	private static boolean isAtLedge(int tileIndex) {
		Actor card = cells[tileIndex];
		if (card.pathIndex != -1 && card.mode != 5) {
			return false;
		}
		int tileX = card.posX >> tileShift;
		int tileY = card.posY >> tileShift;
		int tile = tileAt(tileX, tileY - 1);
		int dy = card.posY - card.prevY;
		// A ledge is tile 10 beneath, or the bottom row, with no vertical movement.
		if ((tile == 10 || tileY <= 0) && dy == 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isWalkFrame(int state) {
		return state >= 7 && state <= 14;
	}

	private static boolean isAirborne(int tileIndex) {
		Actor card = cells[tileIndex];
		// Stores groundDist as a side effect; callers read it afterward.
		cells[tileIndex].groundDist = measureColumnRun(card.posX, card.posY + cells[tileIndex].footOffset);
		return cells[tileIndex].groundDist > 0;
	}

	private static boolean isOnSpecialTile(int actorIndex) {
		Actor a = cells[actorIndex];
		int px = a.posX + cells[actorIndex].probeDx;
		int py = a.posY + cells[actorIndex].probeDy;
		int tileX = px >> tileShift;
		int tileY = py >> tileShift;
		int tileID = tileY * mapWidth2 + tileX;
		if (tileID < 0 || tileID >= cellCount2) {
			return false;
		}
		// The low 16 bits hold the start offset into tileTypes.
		int tStart = tileIndex[tileID] & 0xFFFF;
		return tileTypes[tStart] == 11;
	}

	private static int getCurrentNode(int tileIndex) {
		if (cells[tileIndex].pathIndex == -1 || pathCount[cells[tileIndex].lane] == 0) {
			return -1;
		}
		return pathNodes[cells[tileIndex].lane * 100 + cells[tileIndex].pathIndex];
	}

	private static int getNextNode(int tileIndex) {
		if (cells[tileIndex].pathIndex >= pathCount[cells[tileIndex].lane] - 1) {
			return -1;
		}
		return pathNodes[cells[tileIndex].lane * 100 + cells[tileIndex].pathIndex + 1];
	}

	private static void updateSprite(int tileIndex, int dt) {
		Actor card = cells[tileIndex];
		if (collisionFlag) {
			card.pathUpdated = false;
		}
		// stallTicks counts consecutive updates spent at targetNode or off the path.
		if (cells[tileIndex].pathIndex != -1 && cells[tileIndex].targetNode != pathNodes[cells[tileIndex].lane * 100 + cells[tileIndex].pathIndex]) {
			cells[tileIndex].stallTicks = 0;
		} else {
			cells[tileIndex].stallTicks++;
		}
		// The previous progress is kept so drawing can interpolate between ticks.
		card.prevProgress = card.moveProgress;
		if (isAirborne(tileIndex)) {
			if (!card.wasAirborne) {
				card.wasAirborne = true;
				int fy = card.posY + card.footOffset + card.groundDist;
				emitBurst(card.posX, fy);
			}
			if (isOnSpecialTile(tileIndex)) {
				if (!card.atSpecial) {
					card.atSpecial = true;
					card.specialSince = currentTime;
				}
				// Mode 6 is entered only once, after more than 3000 time units on a special tile.
				if (currentTime - card.specialSince > 3000 && card.mode != 6) {
					card.pathIndex = -1;
					setUnitState2(tileIndex, 6);
				} else {
					emitFlash(card.posX + card.probeDx, card.posY + card.probeDy);
				}
				card.pathUpdated = false;
			} else {
				card.atSpecial = false;
			}
		} else {
			card.wasAirborne = false;
			card.atSpecial = false;
		}
		// Any nonzero phase is normalized to 1. Mode 7 sets phase 1 after 250 ticks and returns to
		// mode 0 after 500.
		if (card.phase != 0) {
			card.phase = 1;
		}
		if (card.mode == 7) {
			int sinceSelect = frameStamp - card.spawnStamp;
			setUnitState(tileIndex, 3);
			if (sinceSelect > 250) {
				card.phase = 1;
			}
			if (sinceSelect > 500) {
				setUnitState2(tileIndex, 0);
			}
		}
		if (card.mode == 1) {
			if (card.pathIndex != -1 && pathNodes[cells[tileIndex].lane * 100 + cells[tileIndex].pathIndex] == cells[tileIndex].targetNode) {
				setUnitState2(tileIndex, 0);
			} else if (units[pathNodes[card.lane * 100 + card.pathIndex + 1]].blocked) {
				setUnitState2(tileIndex, 5);
				card.moveProgress = 0;
			} else {
				// Multiplying before dividing keeps small dt from truncating to zero. dt 33 gives
				// 99 per update, so a segment of 1024 takes 11 updates. Progress of exactly 1024
				// does not advance; after advancing, the remainder is discarded.
				card.moveProgress += 3000 * dt / 1000;
				int advanced = 0;
				while (card.moveProgress > 1024) {
					advanced = 1;
					card.moveProgress -= 1024;
					card.pathIndex++;
				}
				if (advanced != 0) {
					setUnitState2(tileIndex, 0);
					card.moveProgress = 0;
				} else {
					boolean prevFacing = card.facingLeft;
					card.facingLeft = (card.posX - card.prevX) > 0;
					if (!canClimbStep(tileIndex)) {
						int idxBase = card.lane * 100 + card.pathIndex;
						boolean leftBlocked = true;
						if (pathNodes[idxBase] != -1) {
							// A node counts as open when it lacks flag 16 and a ray of three tiles
							// toward lower Y hits nothing.
							if ((units[pathNodes[idxBase]].flags & 16) == 0 && (card.animState < 7 || card.animState > 13)
									&& castRay(units[pathNodes[idxBase]].prevX, units[pathNodes[idxBase]].prevY, units[pathNodes[idxBase]].prevX, units[pathNodes[idxBase]].prevY - tileSize * 3, false) == 0) {
								leftBlocked = false;
							}
						}

						boolean rightBlocked = true;
						if ((units[pathNodes[idxBase + 1]].flags & 16) == 0 && castRay(units[pathNodes[idxBase + 1]].prevX, units[pathNodes[idxBase + 1]].prevY, units[pathNodes[idxBase + 1]].prevX,
								units[pathNodes[idxBase + 1]].prevY - tileSize * 3, false) == 0) {
							rightBlocked = false;
						}

						boolean facingChanged = prevFacing != card.facingLeft;

						// Both blocked gives 3. Both open gives 1, or 25 plus a timer reset on a
						// facing change. Only the next node open gives 20. Otherwise it gives 21,
						// or 26 on a facing change.
						if (leftBlocked && rightBlocked) {
							setUnitState(tileIndex, 3);
						} else if (!leftBlocked && !rightBlocked) {
							if (!facingChanged) {
								setUnitState(tileIndex, 1);
							} else {
								setUnitState(tileIndex, 25);
								resetUnitTimer(tileIndex);
							}
						} else if (leftBlocked && !rightBlocked) {
							setUnitState(tileIndex, 20);
						} else {
							if (!facingChanged) {
								setUnitState(tileIndex, 21);
							} else {
								setUnitState(tileIndex, 26);
								resetUnitTimer(tileIndex);
							}
						}
					} else {
						setUnitState(tileIndex, 2);
					}
				}
			}
		} else if (card.mode == 0) {
			int idx = card.lane * 100 + card.pathIndex;
			if (card.pathIndex != -1) {
				card.prevX = units[pathNodes[idx]].prevX;
				card.prevY = units[pathNodes[idx]].prevY;
				card.posX = units[pathNodes[idx]].posX;
				card.posY = units[pathNodes[idx]].posY;
			}

			if (card.pathIndex != -1 && units[pathNodes[idx]].blocked) {
				setUnitState2(tileIndex, 5);
			} else if (isNearTarget(tileIndex)) {
				setUnitState2(tileIndex, 3);
			} else {
				int sinceSpawn = frameStamp - card.spawnStamp;
				boolean climb = canClimbStep(tileIndex);
				boolean atEnd = card.pathIndex >= pathCount[card.lane] - 1;

				// More than 2100 at 33 per tick means at least 64 stalled updates.
				if (isStandingOn(tileIndex) && cells[tileIndex].stallTicks * 33 > 2100) {
					setUnitState(tileIndex, 23);
				} else if (!isStandingOn(tileIndex) && castRay(card.prevX, card.prevY, card.prevX, card.prevY - 3 * tileSize, false) == 0) {
					setUnitState(tileIndex, 0);
					int theta = 3 * (frameStamp - card.windupStart);
					// Scales elapsed ticks to a 65536-unit turn. For example, 100 ticks gives 300,
					// then 6144, which reads table pair 24 (entries 48 and 49). One full turn
					// takes about 1067 ticks.
					theta = (theta << 13) / 400;
					if (theta < 0) {
						theta -= theta & -65536;
					}
					// Any negative or oversized angle is folded into 0..65535 before indexing.
					theta &= 65535;
					// trigTable holds interleaved cosine/sine pairs
					int k = trigTable[(theta / 256) << 1] >> (card.wasAirborne ? 1 : 0);
					int k1 = -(trigTable[((theta / 256) << 1) + 1] >> (card.wasAirborne ? 1 : 0));
					if (card.facingLeft) {
						k = -k;
					}
					pushUnit(pathNodes[idx], k * 15, k1 * 15);
				} else if (climb) {
					if (atEnd || card.pathIndex == -1 || pathNodes[idx] == -1) {
						setUnitState(tileIndex, 4);
					} else {
						setUnitState(tileIndex, 2);
					}
				} else {
					setUnitState(tileIndex, 4);
				}

				// Normal wait is 400 ticks, or 100 on a flag-16 node. A climbable step skips the
				// wait.
				int maxWait = 400;
				int nodeHere = getCurrentNode(tileIndex);
				if (nodeHere != -1 && (units[nodeHere].flags & 16) != 0) {
					maxWait = 100;
				}

				if (sinceSpawn > maxWait || climb) {
					if (cells[tileIndex].pathIndex != -1 && pathNodes[cells[tileIndex].lane * 100 + cells[tileIndex].pathIndex] == focusIndex) {
						setUnitState2(tileIndex, 4);
					} else if (atEnd) {
						if (sinceSpawn > 400) {
							nextRandom();
							pickTarget(tileIndex);
							cells[tileIndex].pathUpdated = false;
							updatePath(tileIndex);
							setUnitState2(tileIndex, 1);
						}
					} else {
						updatePath(tileIndex);
						setUnitState2(tileIndex, 1);
						if (climb) {
							if (!isAtLedge(tileIndex)) {
								if (cells[tileIndex].mode == 1) {
									updateSprite(tileIndex, dt);
								}
							} else {
								setUnitState2(tileIndex, 6);
							}
						}
					}
				}
			}
		} else if (card.mode == 4) {
			// spread the actors over the span between the focus unit and the right bound
			int baseTile = units[focusIndex].posX >> tileShift;
			int left = baseTile - leftBound > 3 ? baseTile - 3 : leftBound;
			int h = left - baseTile > 3 ? baseTile + 3 : left;
			int center = h << tileShift;
			int width = (rightBound - h) << tileShift;
			// Spreads the five actors evenly from h toward rightBound. For example, with a 10-tile
			// span, actor 2 aims 4 tiles past h. Movement is 6600 per update, stopping within 6600
			// of the target.
			int target = center + (width * tileIndex / 5);

			if (abs(target - card.posX) < 6600) {
				card.prevX = card.posX;
				if (!isWalkFrame(cells[tileIndex].animState) && cells[tileIndex].animState != 27) {
					setUnitState(tileIndex, 27);
				}
			} else {
				if (target < card.posX) {
					card.prevX = card.posX;
					card.facingLeft = false;
					card.posX -= 6600;
				} else {
					card.prevX = card.posX;
					card.facingLeft = true;
					card.posX += 6600;
				}
				setUnitState(tileIndex, 2);
			}
		} else if (card.mode == 8) {
			int sinceSpawn = frameStamp - card.spawnStamp;
			int elapsedFrames = currentTime - lastHealthMark;

			// The deadline lies in 1915..2014, offset per actor, so departures are staggered. Pose
			// 7 shows during the last 333 before it.
			int deadline = 1915 + hashInt(tileIndex * 123 + 511) % 100;

			boolean rightSide = units[focusIndex].posX < (mapWidth2 << tileShift) >> 1;

			if (elapsedFrames > deadline - 333 && elapsedFrames < deadline) {
				setUnitState(tileIndex, 7);
				card.facingLeft = !rightSide;
			}

			if (elapsedFrames > deadline) {
				if (rightSide) {
					card.prevX = card.posX;
					card.facingLeft = false;
					card.posX -= 6600;
				} else {
					card.prevX = card.posX;
					card.facingLeft = true;
					card.posX += 6600;
				}
				setUnitState(tileIndex, 28);
			} else if (sinceSpawn <= 33) {
				setUnitState(tileIndex, 22);
			}
		} else if (card.mode == 3) {
			if (cells[tileIndex].targetAgent != -1) {
				if (lockProjectile(cells[tileIndex].targetAgent, tileIndex)) {
					kills++;
				} else {
					cells[tileIndex].failedAgent = true;
				}
				// targetAgent is still needed as an index here, so this must run before it is
				// reset to -1. The slot is cleared whether or not the lock succeeded.
				bulletReady[cells[tileIndex].targetAgent] = false;
				cells[tileIndex].released = true;
				cells[tileIndex].targetAgent = -1;
				cells[tileIndex].moveProgress = 0;
				cells[tileIndex].prevProgress = 0;
				setUnitState(tileIndex, 22);
			}
			int sinceSpawn = frameStamp - card.spawnStamp;
			if (sinceSpawn > 800) {
				setUnitState2(tileIndex, 0);
			}
		} else if (card.mode == 5) {
			card.facingLeft = (card.posX - card.prevX) > 0;
			setUnitState(tileIndex, 6);
			applyFalling(tileIndex);
			int sinceSpawn = frameStamp - card.spawnStamp;
			if (sinceSpawn > 200) {
				// After 200 ticks of falling, the actor reattaches to a unit within 40 that has a
				// clear line of sight.
				int otherPlayer = findUnitNear(card.posX, card.posY, 40);
				if (otherPlayer != -1 && castRay(card.posX, card.posY, units[otherPlayer].posX, units[otherPlayer].posY, false) == 0) {
					pathNodes[card.lane * 100] = otherPlayer;
					pathCount[card.lane] = 1;
					card.pathIndex = 0;
					card.moveProgress = 0;
					card.prevProgress = 0;
					card.pathUpdated = false;
					setUnitState2(tileIndex, 0);
				}
			}
		}

		// Being below zero both now and on the previous step switches to mode 6.
		if ((card.mode == 0 || card.mode == 5) && card.posY < 0 && card.prevY < 0) {
			setUnitState2(tileIndex, 6);
		}
	}

	private static void applyFalling(int unitIndex) {
		Actor u = cells[unitIndex];
		int oldX = u.posX;
		int oldY = u.posY;
		int vy = u.posY - u.prevY;
		// Gravity with drag: each step subtracts 4096 and a 1/128 share of the current speed. From
		// rest, vy goes 0, then -4096, then -8160 (-4096 - 4096 + 32).
		vy = vy - 4096 - (vy >> 7);
		u.posY = u.posY + vy;
		u.prevX = oldX;
		u.prevY = oldY;
		u.prevProgress = 0;
		u.moveProgress = 0;
		u.pathIndex = -1;

		int tile = castRay(oldX, oldY, u.posX, u.posY, true);
		if (tile != 0) {
			// Tile 10 ends the fall in mode 6. Any other hit reverts X, and Y snaps to hitY2 only
			// if the actor is standing.
			if (tile == 10) {
				setUnitState2(unitIndex, 6);
				return;
			} else {
				u.posX = u.prevX;
				if (isStandingOn(unitIndex)) {
					u.posY = u.prevY = hitY2;
					setUnitState2(unitIndex, 0);
				}
			}
		}
	}

	private static void updatePath(int tileIndex) {
		Actor card = cells[tileIndex];
		// A recompute happens only when not yet updated and not already at targetNode.
		if (!card.pathUpdated && card.pathIndex != -1 && card.targetNode != pathNodes[card.lane * 100 + card.pathIndex]) {
			int cur = pathNodes[card.lane * 100 + card.pathIndex];
			if (card.targetNode != -1) {
				int nodes = findPath(cur, card.targetNode, pathNodes, card.lane * 100, null, 0);
				if (nodes > 0) {
					pathCount[card.lane] = nodes;
					card.pathIndex = 0;
				} else {
					pickTarget(tileIndex);
				}
			} else if (card.targetAgent != -1 && (!card.released || enemyCount == 1)) {
				int target = card.targetAgent;
				int[] numPtr = pathNodes;
				int base = card.lane * 100;

				int animFrame = target;
				int n = cur;

				// Every agent except the target is marked excluded before searching with goal -1.
				for (int i = 0; i < bulletCount; i++) {
					if (i != animFrame) {
						agentExcluded[i] = true;
					} else {
						agentExcluded[i] = false;
					}
				}

				int nodes = findPath(n, -1, numPtr, base, null, 0);
				if (nodes > 0) {
					pathCount[card.lane] = nodes;
					card.pathIndex = 0;
				} else {
					pickTarget(tileIndex);
				}
			} else {
				if (card.pathIndex != -1) {
					// Collapses the lane's path to its current node.
					pathNodes[card.lane * 100] = pathNodes[card.lane * 100 + card.pathIndex];
					pathCount[card.lane] = 1;
				} else {
					pathCount[card.lane] = 0;
				}
			}

			if (pathCount[card.lane] == 0) {
				card.pathUpdated = false;
			}
		}
		card.pathUpdated = true;
	}

	private static boolean isNearTarget(int tileIndex) {
		Actor card = cells[tileIndex];
		int posX1 = card.posX;
		int posY1 = card.posY;
		if (card.pathIndex != -1) {
			Unit idx = units[pathNodes[card.lane * 100 + card.pathIndex]];
			posX1 = idx.posX;
			posY1 = idx.posY;
		}
		if (card.targetAgent != -1 && !agents[card.targetAgent].done) {
			int posX2 = agents[card.targetAgent].anchorX;
			int posY2 = agents[card.targetAgent].anchorY;
			int dxh = (posX1 - posX2) >> 5;
			int dyh = (posY1 - posY2) >> 5;
			int distSq = dxh * dxh + dyh * dyh;
			// Offsets are shifted down by 5 so the squares fit in an int. The limit 12996 << 10 is
			// (114 * 32)², so the reach is 3648 scaled units, which is 116736 position units. A
			// clear ray is needed as well.
			if (distSq <= 12996 << 10) {
				return castRay(posX1, posY1, posX2, posY2, true) == 0;
			}
		}
		return false;
	}

}
