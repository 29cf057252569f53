import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] pixels;
	private static int lastTimeMs;
	private static int screenX;
	private static int screenY;
	private static int velocityX;
	private static int velocityY;
	private static int targetX;
	private static int targetY;
	private static boolean paused2 = false;
	private static int nearestDistance;
	private static int nearestIndex;
	private static int viewportX;
	private static int viewportY;
	private static int viewportWidth;
	private static int viewportHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static String playerName;
	private static short[] sineTable;
	private static boolean helpActive;
	private static boolean gameComplete;
	private static Task taskHead;
	private static boolean menuFocused;
	private static boolean allowGraphics;
	private static int focusIndex;
	private static Unit[] units;
	private static short[] firstChildLinks;
	private static short[] animTable;
	private static int bestIndex;
	private static int bestCost;
	private static int[] edgeTarget;
	private static int anchorA;
	private static int anchorB;
	private static int anchorC;
	private static int expansions;
	private static int nodeCount2;
	private static int hitX;
	private static int hitY;
	private static int scrollX;
	private static int scrollY;
	private static int scrollVelX;
	private static int scrollVelY;
	private static int scrollTargetX;
	private static int scrollTargetY;
	private static boolean hasLives;
	private static int dialogTimer;
	private static int boundaryCount;
	private static int[] angleTable;
	private static int[] distTable;
	private static int[] cachedX;
	private static int[] cachedY;
	private static int[] cellCol;
	private static int[] effectMaxCounts;
	private static int[] effectDecayRates;
	private static Channel[] effectPools;
	private static int[] effectLinks;
	private static boolean cameraLocked;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static Agent[] agents;
	private static int homeNode;
	private static int alternateNode;
	private static int tileSize;
	private static int tileShift;
	private static int mapWidth2;
	private static int mapHeight;
	private static int cellCount2;
	private static int[] tileTypes;
	private static int[] tileIndex;
	private static int effectTickMask;
	private static int slope;
	private static int landingY;

	/**
	 * Depth-first search over the node links starting at 'node'. With a target node
	 * ('parent' != -1) it records the visited node closest to it and stops on reaching
	 * it; otherwise it stops at a node that nearestWaypoint finds close enough. While
	 * edgeTarget is set the search never stops early.
	 */
	private static boolean searchPath(int node, int parent, boolean[] visited, int depth) {
		if (node == -1) return false;

		Unit u = units[node];
		if (visited[node] || u.disabled || (u.flags & 0x02) != 0) return false;

		// Keep the node with the smallest edgeTarget value whose range reaches the focus unit
		if (edgeTarget != null
					&& edgeTarget[anchorA + node] < anchorC) {
			int dx = units[focusIndex].posX -
				u.posX >> 10;
			int dy = units[focusIndex].posY -
				u.posY >> 10;
			if (((dx * dx + dy * dy) * 15 >> 4) <=
						edgeTarget[anchorA + node]
									* edgeTarget[anchorA + node]) {
				anchorB = node;
				anchorC = edgeTarget[anchorA + node];
			}
		}

		// With a target node, track the node closest to it and stop on reaching it;
		// otherwise nearestWaypoint decides.
		boolean done = false;
		if (parent != -1) {
			Unit pu = units[parent];
			int dx = units[node].posX -
				pu.posX >> 10;
			int dy = units[node].posY -
				pu.posY >> 10;
			int d = dx * dx + dy * dy;
			// bestCost must be primed by the caller. It keeps the smallest squared distance to the
			// target over all visited nodes.
			if (d < bestCost) {
				bestCost = d;
				bestIndex = node;
			}
			done = (node == parent);
		} else {
			int bestDist = 3200 * 3200;
			int minDist = nearestWaypoint(node, bestDist, true);
			done = minDist < bestDist;
		}
		// Returns before marking the node visited. While edgeTarget is set, the whole reachable
		// graph is walked.
		if (done && edgeTarget == null) {
			return true;
		}

		visited[node] = true;
		nodeCount2++;

		// Recurse through the two link lists of up to 15 entries each.
		int i = node * 15;
		// Each node owns 15 slots in both link arrays, and a -1 ends a list early.
		while (i < node * 15 + 15 && firstChildLinks[i] != -1) {
			expansions++;
			if (searchPath(firstChildLinks[i], parent, visited, depth + 1)) {
				return true;
			}
			i++;
		}
		i = node * 15;
		while (i < node * 15 + 15 && animTable [i] != -1) {
			expansions++;
			if (searchPath(animTable [i], parent, visited, depth + 1)) {
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Approximates the direction angle (0-511) of the vector (dx, dy) without
	 * trigonometry.
	 */
	private static int computeAngle(int dx, int dy) {
		// Positive y gives 256; zero or negative y gives 0.
		if (dx == 0) return (dy > 0) ?
				256 : 0;

		int angle;
		if (dx < 0) {
			// Pseudo-angle from the ratio of dx to the other component: 0 points along negative y,
			// 128 along positive x, 256 along positive y, and 512 is a full turn. For dx=2, dy=-1
			// this gives 256/3 = 85.
			angle = 511 - ((dy < 0) ? (dx << 7) / (dx + dy) : (dx - dy - dy << 7) / (dx - dy));
		} else {
			angle = (dy < 0) ? (dx << 7) / (dx - dy) : (dx + dy + dy << 7) / (dx + dy);
		}
		// The ratio is linear in the tangent, not the angle. Each quarter is split into four
		// 32-wide bands, and each band is nudged by up to 8 units to follow arctan. The 85 above
		// falls in band 2 (octDiv4 21) and becomes 90, close to the true 90.2.
		int oct = angle & 127;
		int octDiv4 = oct >> 2;
		int quad = octDiv4 >> 3;
		int adjusted;
		switch (quad) {
			case 0:
				adjusted = angle-octDiv4;
				break;
			case 1:
				adjusted = angle + (octDiv4 - 16);
				break;
			case 2:
				adjusted = angle + (octDiv4 - 16);
				break;
			default:
				adjusted = angle-(octDiv4 - 32);
				break;
		}
		return adjusted & 511;
	}

	/**
	 * Keeps 'facingAngle' unless it lies within 96 units of the direction of (dx, dy);
	 * then it is pushed to 96 units from that direction, on the side it was on.
	 */
	private static int steerAngle(int facingAngle, int maxTurn, int dx, int dy) {
		int desired = computeAngle(dx, dy);
		int deltaLeft = facingAngle - desired;
		int absLeft = (deltaLeft < 0) ?
				-deltaLeft : deltaLeft;
		int wrapped = deltaLeft - 512;
		int absWrapped = (wrapped < 0) ? -wrapped : wrapped;
		int chosen = (absLeft < absWrapped) ? deltaLeft : wrapped;
		int finalDelta = (absLeft < absWrapped) ? absLeft : absWrapped;
		// 96 is 3/16 of the 512-unit turn, or 67.5 degrees.
		if (finalDelta < 96) {
			if (chosen > 0) facingAngle = (desired + 96) & 0x1FF;
			else facingAngle = (desired - 96 + 512) & 0x1FF;
		}
		return facingAngle;
	}

	/** Approximate length of the vector (a, b). */
	private static int approxMagnitude(int a, int b) {
		if (a < 0) a = -a;
		if (b < 0) b = -b;
		int big = (a < b) ?
				b : a;
		int small = (a < b) ?
				a : b;
		// Blends the larger and smaller side with weights 1007/1024 and 441/1024, and subtracts
		// 40/1024 of the larger side unless it is at least 16 times the smaller. For (3, 4): 1323
		// + 4028 - 160 = 5191, and 5191 >> 10 = 5. The larger side must stay below about 2.1
		// million or the sum overflows.
		int fast = small * 441 + big * 1007;
		if (big < small << 4) fast -= (big << 5) + (big << 3);
		return fast >> 10;
	}

	/**
	 * (from + (to - from) * t / den). Saturates at 'from' when t < 0 and 'to' when
	 * t > den so callers don't have to clamp.
	 */
	private static int lerpInt(int from, int to, int t, int den) {
		if (t < 0) return from;
		if (t > den) return to;
		// den must be non-zero, and from*den and to*t must fit in an int.
		return (from * (den - t) + to * t) / den;
	}

	/**
	 * Project point (px, py) onto the segment AB; returns squared distance to the
	 * closest point. NB: writes the closest point into hitX/hitY for the caller.
	 */
	private static int segmentDistance(int px, int py, int startX, int startY, int endX, int endY) {
		// Coordinates are divided by 32 to keep products in int. The result is the squared
		// distance divided by 2^20, so points 32768 apart return 1024. hitX/hitY come out as
		// multiples of 32.
		int ax = startX >> 5, ay = startY >> 5;
		int bx = endX >> 5, by = endY >> 5;
		int dx = bx - ax, dy = by - ay;
		int qx = px >> 5, qy = py >> 5;
		int vx = qx - ax, vy = qy - ay;
		int dot1 = dx * vx + dy * vy;
		if (dot1 < 0) {
			hitX = ax << 5;
			hitY = ay << 5;
			return (vx * vx + vy * vy) >> 10;
		}
		int lenSq = dx * dx + dy * dy;
		if (dot1 <= lenSq && lenSq != 0) {
			// t is the projection fraction in 1/32 steps. dot1 > lenSq means the point lies beyond
			// B, and a zero-length segment falls through to B.
			int t = (dot1 << 5) / lenSq;
			int ex = vx - (t * dx >> 5);
			int ey = vy - (t * dy >> 5);
			hitX = (qx - ex) << 5;
			hitY = (qy - ey) << 5;
			return (ex * ex + ey * ey) >> 10;
		}
		int wx = qx - bx, wy = qy - by;
		hitX = bx << 5;
		hitY = by << 5;
		return (wx * wx + wy * wy) >> 10;
	}

	/** Integer square root by Newton's iteration. */
	private static int isqrt(int n) {
		// n must be non-negative; 0 returns 0. The second loop removes any overshoot the iteration
		// leaves.
		int g = (n + 1) >> 1;
		int prev = 1;
		while (g - prev > 1 || prev - g > 1) {
			prev = g;
			g = g + n / prev >> 1;
		}
		while (g * g > n) --g;
		return g;
	}

	/** Bitwise integer square root; large inputs are scaled down first, so the result is approximate. */
	private static int sqrtBinary(int n) {
		int bias = 0, twos = 0;
		// Each divide by 4 halves the root, so the result is shifted back by bias and loses low
		// bits. 1000000 becomes 15625 after three steps, giving 125 << 3 = 1000.
		while (n >= 0x8000) {
			n >>= 2;
			bias++;
		}
		for (int i = 15; i >= 0; --i) {
			int bit = 1 << i;
			int val = bit | twos;
			if (val * val <= n) twos |= bit;
		}
		return twos << bias;
	}

	/**
	 * Catmull-Rom interpolation between p1 and p2; t is the fraction in 1/1024 steps.
	 */
	private static int catmullRomInterp(int t, int p0, int p1, int p2, int p3, int resl) {
		int t2 = t * t >> 10;
		int t3 = t2 * t >> 10;
		int s0 = p1;
		int q0 = p0 >> 9;
		int q1 = p1 >> 9;
		int q2 = p2 >> 9;
		int q3 = p3 >> 9;
		int sum = (q2 - q0) * t;
		// Catmull-Rom coefficients. The points are pre-shifted right by 9 and t is in 1/1024, so
		// the sum is four times the curve offset. The shift by 2 restores it, and p1 is added at
		// full precision, so t = 0 returns p1 exactly.
		sum += ((q0 << 1) - q1 * 5 + (q2 << 2) - q3) * t2;
		sum += (q1 * 3 - q2 * 3 + q3 - q0) * t3;
		return (sum >> 2) + s0;
	}

	/** Reset scroll position, velocity and the tracking flag. */
	private static void resetScroll() {
		scrollX = 0;
		scrollY = 0;
		scrollVelX = 0;
		scrollVelY = 0;
		hasLives = false;
	}

	/** Snap the camera to a specific position. */
	private static void setScrollPosition(int targetX, int targetY) {
		scrollX = targetX;
		scrollY = targetY;
		clampScroll();
	}

	/** Pick a target location; the camera tracks this each tick. */
	private static void setScrollTarget(int targetX, int targetY) {
		scrollTargetX = targetX;
		scrollTargetY = targetY;
		hasLives = true;
	}

	/**
	 * Clamp scroll inside the map bounds, centring it on an axis where the map is
	 * smaller than the 240x237 view.
	 */
	private static void clampScroll() {
		// 18 screen pixels span 1 << tileShift world units, so this converts the view size to
		// world units.
		int margin = (240 << tileShift) / 18;
		int mH = (237 << tileShift) / 18;
		int mapWorldW = mapWidth2 << tileShift;
		int mapWorldH = mapHeight << tileShift;
		// Map size converted back to pixels and cut to a signed 16-bit value. Clamping applies
		// only on an axis where the map is at least as large as the view; otherwise the view is
		// centred.
		int clampedViewX = mapWorldW * 18 >> tileShift << 16 >> 16;
		int clampedViewY = mapWorldH * 18 >> tileShift << 16 >> 16;
		if (margin <= mapWorldW && 240 <= clampedViewX) {
			int leftEdge = -120 * tileSize / 18 - scrollX;
			int rightEdge = 121 * tileSize / 18 - scrollX;
			if (leftEdge <= 0) scrollX += leftEdge;
			if (rightEdge >= mapWidth2 << tileShift) scrollX += rightEdge - (mapWidth2 << tileShift) - 1;
		} else {
			scrollX = -(mapWorldW >> 1);
		}

		if (mH <= mapWorldH && 237 <= clampedViewY) {
			int bottomEdge = 118 * tileSize / 18 - scrollY;
			int topEdge = -120 * tileSize / 18 - scrollY;
			if (topEdge < 0) scrollY += topEdge;
			if (bottomEdge >= mapHeight << tileShift) {
				scrollY += bottomEdge - (mapHeight << tileShift) - 1;
			}
		} else {
			scrollY = -(mapWorldH >> 1) + 1;
		}
	}

	/**
	 * Per-frame update: move scroll toward the scroll target, or toward the camera
	 * target while the camera is locked.
	 */
	private static void stepScroll(int dt2) {
		if (hasLives || cameraLocked) {
			// Scroll coordinates are negated world coordinates, so the camera target is negated
			// here. A scroll target is already in scroll space.
			int tx = hasLives ? scrollTargetX : -cameraTargetX;
			int ty = hasLives ? scrollTargetY : -cameraTargetY;
			int dx = tx - scrollX >> 8;
			int dy = ty - scrollY >> 8;
			int saveX = scrollX;
			int saveY = scrollY;
			// At dt2 = 33 the step is dx*24.75, about 9.7% of the remaining gap. It is kept at
			// least 1 whenever dx is non-zero.
			int step = (dx * 48 * dt2) >> 6;
			int stepY = (dy * 48 * dt2) >> 6;
			if (step == 0 && dx != 0) step = (dx > 0) ?
					1 : -1;
			if (stepY == 0 && dy != 0) stepY = (dy > 0) ?
					1 : -1;
			scrollX += step;
			scrollY += stepY;
			clampScroll();
			// Tracking ends once each axis is within 8192 of the target or was held still by
			// clampScroll. This way a target beyond the map edge doesn't keep tracking on.
			if ((abs(tx - scrollX) < 8192 || saveX == scrollX)
						&& (abs(ty - scrollY) < 8192
										|| saveY == scrollY)) hasLives = false;
		}
	}

	/**
	 * Store the point (dx, dy) for slot 'dir'; buildBoundaryPoints only keeps points
	 * whose coordinates are both negative.
	 */
	private static void setWaypoint(int dir, int dx, int dy) {
		int slot = dir << 1;
		distTable[slot] = dx;
		distTable[slot + 1] = dy;
	}

	/**
	 * Collect the valid waypoints and the positions of the home and alternate nodes
	 * into angleTable, clamped to the scrollable area, for the orbit spline.
	 */
	private static void buildBoundaryPoints() {
		int idx = 0;
		for (int i = 0; i < 4; i++) {
			int j = i << 1;
			// Only waypoints with both coordinates negative are used. angleTable needs room for 12
			// values: 4 waypoints plus the two nodes.
			if (distTable[j] < 0 && distTable[j + 1] < 0) {
				angleTable[idx++] = distTable[j];
				angleTable[idx++] = distTable[j + 1];
			}
		}
		if (homeNode != -1) {
			angleTable[idx++] = -units[homeNode].posX;
			angleTable[idx++] = -units[homeNode].posY;
		}
		if (alternateNode != -1) {
			angleTable[idx++] = -units[alternateNode].posX;
			angleTable[idx++] = -units[alternateNode].posY;
		}
		boundaryCount = idx >> 1;
		// Keeps every point half a view plus one tile inside the map, so the orbit stays within
		// the clamped area.
		int leftoverX = (120 << tileShift) / 18 + tileSize;
		int leftoverY = (118 << tileShift) / 18 + tileSize;
		for (int p = 0; p < idx; p += 2) {
			if (angleTable[p] > -leftoverX) angleTable[p] = -leftoverX;
			if (angleTable[p] < -((mapWidth2 << tileShift) - leftoverX))
				angleTable[p] = -((mapWidth2 << tileShift) - leftoverX);
			if (angleTable[p + 1] > -leftoverY) angleTable[p + 1] = -leftoverY;
			if (angleTable[p + 1] < -((mapHeight << tileShift) - leftoverY))
				angleTable[p + 1] = -((mapHeight << tileShift) - leftoverY);
		}
	}

	/**
	 * Advance the orbit timer and place the scroll on the closed Catmull-Rom curve
	 * through the boundary points.
	 */
	private static void advanceOrbit(int dt2) {
		dialogTimer += dt2 * 13;
		if (dialogTimer >= 65536) dialogTimer -= 65536;
		// total runs from 0 to boundaryCount*1024. Its upper bits pick the segment and its low 10
		// bits the fraction within it. At dt2 = 33 the timer gains 429 a tick, so one lap takes
		// about 153 ticks. boundaryCount must be at least 1.
		int total = boundaryCount * dialogTimer >> 6;
		int seg = total >> 10;
		int frac = total & 1023;
		int prev = (seg - 1 < 0) ? boundaryCount - 1 : seg - 1;
		int p0 = prev << 1, p1 = seg << 1;
		// Neighbours wrap around so the curve is closed; the point before segment 0 is the last
		// point.
		int p2 = (seg + 1) % boundaryCount << 1;
		int p3 = (seg + 2) % boundaryCount << 1;
		scrollX = catmullRomInterp(frac, angleTable[p0], angleTable[p1], angleTable[p2], angleTable[p3], 10);
		scrollY = catmullRomInterp(frac, angleTable[p0 + 1], angleTable[p1 + 1], angleTable[p2 + 1], angleTable[p3 + 1], 10);
		clampScroll();
	}

	/** Allocate an effect pool with 'size' slots, all marked empty. */
	private static Channel createEffectPool(int size, boolean mirrored) {
		Channel ch = new Channel();
		ch.capacity = size;
		// head = size makes the first search in addEffect wrap straight to slot 0.
		ch.head = size;
		ch.count = 0;
		ch.mirrored = mirrored;
		ch.types = new byte[size];
		ch.links = new int[size];
		ch.timers = new int[size];
		ch.counters = new int[size];
		ch.rates = new int[size];
		ch.posX = new int[size];
		ch.posY = new int[size];
		ch.velX = new int[size];
		ch.velY = new int[size];
		for (int i = 0; i < size; i++) ch.types[i] = -1;
		return ch;
	}

	/** Reset all 5 pools' type arrays to "empty". */
	private static void clearEffectSlots() {
		for (int p = 0; p < 5; p++) {
			for (int i = 0; i < effectPools[p].capacity; i++)
				effectPools[p].types[i] = -1;
		}
	}

	/**
	 * Per-tick update for all 5 effect pools. Each live slot's type table determines
	 * frame cycling, acceleration and type-specific behaviour. Effects whose timer
	 * expires or whose type rule says so are passed to triggerEffect.
	 */
	private static void updateEffects() {
		int dt2 = 33;
		for (int p = 0; p < 5; p++) {
			Channel ch = effectPools[p];
			int dt = 33;
			if (ch.count <= 0) continue;
			int done = 0;
			for (int i = 0; i < ch.capacity; i++) {
				if (ch.types[i] == -1) continue;
				byte t = ch.types[i];
				// Decrement lifetime timer
				ch.timers[i] -= dt;
				if (ch.timers[i] <= 0) {
					triggerEffect(ch, i);
					continue;
				}

				// Animate frame counter for cycling sprites
				if (effectMaxCounts[t] > 0) {
					ch.counters[i] += ch.rates[i] * dt;
					if (ch.counters[i] >> 16 >= effectMaxCounts[t]) {
						// Counters hold the frame as 16.16 fixed point. With flag 4 the animation
						// loops; otherwise it holds on the last frame.
						if ((cachedY[t] & 4) != 0) ch.counters[i] -= effectMaxCounts[t] << 16;
						else ch.counters[i] = (effectMaxCounts[t] << 16) - 1;
					}
				}

				// Linked-target tracking: pull velocity toward the linked agent
				if (ch.links[i] != -1) {
					int base = ch.links[i] * 5;
					// Each link entry is 5 ints: the owning type, then the agent index, and at
					// offset 4 the remaining time. Once the entry is freed or reused for another
					// type, the effect drops its link.
					if (effectLinks[base] != ch.types[i]) {
						ch.links[i] = -1;
					} else {
						switch (ch.types[i]) {
							case 19: {
								int u = effectLinks[base + 1];
								int tx = agents[u].posX - (ch.posX[i] >> 8);
								int ty = agents[u].posY - (ch.posY[i] >> 8);
								ch.velX[i] += tx * dt << 6 >> 12;
								ch.velY[i] += ty * dt << 6 >> 12;
								break;
							}
						}
					}
				}

				// Velocity integration
				ch.posX[i] += ch.velX[i] * dt;
				ch.posY[i] += ch.velY[i] * dt;

				// Optional acceleration per effect type
				if ((cachedY[t] & 1) != 0) {
					ch.velX[i] += cellCol[t << 1] * dt;
					// Mirrored pools apply the vertical acceleration reversed.
					ch.velY[i] += cellCol[(t << 1) + 1] * (ch.mirrored ? -dt : dt);
				}

				// Type-specific behaviour
				if ((cachedY[t] & 8192) != 0) {
					switch (t) {
						case 0:
						case 11: {
							if (slope < 0) ch.velX[i] -= (dt << 2);
							else if (slope > 0) ch.velX[i] += (dt << 2);
							// Tile column and row from the 8-bit-fractional position. Adding
							// mapWidth2 looks one row lower, at the tile under the effect.
							int idx = (ch.posX[i] >> tileShift + 8) + (ch.posY[i] >> tileShift + 8) * mapWidth2 + mapWidth2;
							if (idx >= 0 && idx < cellCount2 && tileTypes[tileIndex[idx] & 65535] != 11) {
								triggerEffect(ch, i);
								continue;
							}
							break;
						}
						case 5: {
							// Home in on the point given for index 5
							int targetX = getSpriteX(5) << 18;
							int targetY = getSpriteY(5) << 18;
							int dx = targetX - ch.posX[i];
							int dy = targetY - ch.posY[i];
							// 64 << 16 in this 18-bit-shifted scale is 16 coordinate units. The
							// effect ends once it is that close on both axes.
							if (abs(dx) < (64 << 16) && abs(dy) < (64 << 16)) {
								triggerEffect(ch, i);
								continue;
							}
							ch.velX[i] += dx >> 13;
							ch.velY[i] += dy >> 13;
							// Leaves a type 6 trail only on ticks where bit 0 of effectTickMask is
							// clear.
							if (((effectTickMask & 1) == 0)) {
								addEffect(ch, (byte) 6, -1,
										ch.posX[i] >> 18, ch.posY[i] >> 18,
										ch.velX[i] >> 12, ch.velY[i] >> 12);
							}
							break;
						}
						case 14: {
							int idx = (ch.posX[i] >> tileShift + 8) + (ch.posY[i] >> tileShift + 8) * mapWidth2 + mapWidth2;
							if (idx < 0 || idx >= cellCount2 || tileTypes[tileIndex[idx] & 65535] == 11) {
								triggerEffect(ch, i);
							}
							break;
						}
						case 15: {
							if (ch.velY[i] < 0) {
								int idx = (ch.posX[i] >> tileShift + 8) + (ch.posY[i] >> tileShift + 8) * mapWidth2;
								if (idx < 0 || idx >= cellCount2 || tileTypes[tileIndex[idx] & 65535] != 0) {
									triggerEffect(ch, i);
								}
							}
							break;
						}
						case 28:
						case 29: {
							int y = ch.posY[i] >> 18;
							if (y >= landingY) {
								triggerEffect(ch, i);
							}
							break;
						}
					}
				}
				done++;
				// Stops after as many live slots as ch.count have been updated, so ch.count must
				// match the number of non-empty slots. Slots handed to triggerEffect and skipped
				// with continue are not counted.
				if (done >= ch.count) break;
			}
		}

		// Age the effect link entries; expired ones are freed
		for (int i = 0; i < 40; i += 5) {
			if (effectLinks[i] >= 0) {
				effectLinks[i + 4] -= dt2;
				if (effectLinks[i + 4] < 0) effectLinks[i] = -1;
			}
		}
	}

	/**
	 * Run drawEffects on pool 'eff': world pools get coordinates derived from the
	 * scroll position, mirrored pools the given (x, y).
	 */
	private static void spawnEffectAtScroll(int eff, int x, int y) {
		if (!effectPools[eff].mirrored) {
			int cx = (120 << tileShift) / 18;
			int cy = (118 << tileShift) / 18;
			int wx = (scrollX + cx) * 18 >> tileShift;
			int wy = -((scrollY - cy) * 18 >> tileShift) - 1;
			drawEffects(effectPools[eff], wx, wy);
		} else {
			drawEffects(effectPools[eff], x, y);
		}
	}

	/** Spawn an effect of type 't' at rest in pool 'i', linked to entry 'slot'. */
	private static void spawnLayerEffect(int i, byte t, int slot, int tx, int ty) {
		addEffect(effectPools[i], t, slot, tx, ty, 0, 0);
	}

	/** Spawn an effect of type 't' in pool 2 with the given position and velocity. */
	private static void spawnHudEffect(int eff, byte t, int x, int y, int vx, int vy) {
		addEffect(effectPools[2], t, -1, x, y, vx, vy);
	}

	/**
	 * Claim the next free slot after 'head' in pool 'ch' for an effect of type 't'
	 * linked to 'extra'. (dx, dy) is the position and (vx, vy) the base velocity; the
	 * type entry adds a random life, direction and speed.
	 */
	private static void addEffect(Channel ch, byte t, int extra, int dx, int dy, int vx, int vy) {
		// Find a free slot
		int slot = -1;
		int idx = ch.head;
		for (int n = 0; n < ch.capacity; n++) {
			// Tries at most capacity slots, starting after head. When every slot is taken the
			// effect is dropped without notice.
			idx++;
			if (idx >= ch.capacity) idx = 0;
			if (ch.types[idx] == -1) {
				slot = idx;
				break;
			}
		}
		if (slot == -1) return;
		// Mirrored pools take coarser coordinates; scale them up.
		if (ch.mirrored) {
			dx <<= 10;
			dy <<= 10;
		}

		// Roll life / angle / speed from the type entry (base + random bonus).
		int base = t * 18;
		int life = cachedX[base];
		if (cachedX[base + 1] > 0) life += nextRandom() % cachedX[base + 1];
		int angle = cachedX[base + 2];
		if (cachedX[base + 3] > 0) angle += nextRandom() % cachedX[base + 3];
		int speed = cachedX[base + 4];
		if (cachedX[base + 5] > 0) speed += nextRandom() % cachedX[base + 5];
		// Mirrored pools turn the direction by half a circle.
		if (ch.mirrored) angle += 256;
		int heading = angle & 511;
		// The table is scaled by 4096 and 512 units make a full turn, so the entry 128 ahead is
		// the cosine.
		int vxAdd = (sineTable[(heading + 128) & 511] * speed) >> 12;
		int vyAdd = sineTable[heading & 511] * speed >> 12;


		ch.types[slot] = t;
		ch.timers[slot] = life;
		ch.links[slot] = extra;
		// Flag 16 starts the animation on a random frame, so effectMaxCounts[t] must then be
		// positive.
		if ((cachedY[t] & 16) != 0) ch.counters[slot] = (nextRandom() % effectMaxCounts[t]) << 16;
		else ch.counters[slot] = 0;
		if ((cachedY[t] & 4) == 0 && (cachedY[t] & 8) != 0)
			ch.rates[slot] = ((effectMaxCounts[t]) << 16) / life;
		else ch.rates[slot] = effectDecayRates[t];
		ch.posX[slot] = dx << 8;
		ch.posY[slot] = dy << 8;
		ch.velX[slot] = (vx + vxAdd) << 8;
		ch.velY[slot] = (vy + vyAdd) << 8;
		ch.count++;
	}

}
