import javax.microedition.lcdui.game.GameCanvas;

// Unit table, link graph and path search, plus the packed size lookup for the HUD.
public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixels;
   private static int frameCounter;
   private static byte[] tempName = "IEND".getBytes();
   private static int cursor;
   private static int lastIndex = -1;

   private static int pendingIndex = -1;
   private static int viewRange;
   private static int frame;
   private static int time;
   private static int deltaTime;
   private static boolean paused = false;
   private static boolean dragging;
   private static int keysState;
   private static int keysOldState;

   private static int animFrame;
   private static int actionTimer;
   private static int flasksRemaining;

   private static int lives;
   private static int score;

   private static int animTick;

   private static int frameTime;
   private static int angle;

   private static boolean soundEnabled;
   private static boolean vibrationEnabled;

   private static int[] edgeSide;
   private static int nodeCount;
   private static int linkCount;

   private static boolean collisionFlag;
   private static boolean clearFlag;

   private static int[] linkCost;
   private static Unit[] units;
   private static Link[] links;
   // Fixed links per unit, 15 slots each.
   private static short[] linksTable;
   // Line-of-sight neighbours per unit, 15 slots each.
   private static short[] linksTable2;

   private static int originX;
   private static int originY;

   private static int searchLimit;

   private static boolean[] hiddenFlags;
   private static int resultLength;
   private static int firstStep;
   private static int bestIndex;
   private static int bestLink;
   private static int bestCost;
   private static int[] edgeTarget;
   private static int anchorA;
   private static int anchorB;
   private static int anchorC;
   private static int minCost;
   private static boolean[] enabledFlags;
   private static int[] edgeSource;
   private static int[] nearestLink;
   private static int expansions;
   private static int nodeCount2;
   private static int depth2;
   private static int hitX;
   private static int hitY;
   private static int[] distTable;
   private static int[] cellCol;
   private static int[] pathCount;
   private static int[] pathNodes;

   private static Actor[] cells;
   private static int cellCount;

   private static int bulletCount;

   private static Agent[] agents;

   private static int tileSize;
   private static int gridOffset;
   private static int tileShift;
   private static int mapWidth2;
   private static int mapHeight2;

   private static int[] tileTypes;
   private static int[] tileIndex;

   private static boolean hardMode;

   private static int actionFirst;
   private static int actionSecond;

   private static int effectTickMask;

   private static String statusText3;

   /**
    * Each entry packs a width or duration into the high 16 bits and a height or envelope into the
    * low 16. Unlisted indices return 0.
    */
   private static int packedEntry(int index) {
      switch (index) {
         case 0:  return (getSpriteWidth(59) << 16) | getSpriteHeight(59);
         case 1:  return (getSpriteWidth(102) << 16) | getSpriteHeight(102);

         case 2:  return (getSpriteWidth(654) << 16) | getSpriteHeight(654);
         case 3:  return (getSpriteWidth(655) << 16) | getSpriteHeight(655);
         case 4:  return (getSpriteWidth(656) << 16) | getSpriteHeight(656);
         case 5:  return (getSpriteWidth(657) << 16) | getSpriteHeight(657);
         case 6: return (getSpriteWidth(570) << 16) | getSpriteHeight(570);

         case 7:  return (getVoiceDuration(0) << 16) | getVoiceEnvelope(0);
         case 8:  return (getVoiceDuration(1) << 16) | getVoiceEnvelope(1);
         case 9:  return (getVoiceDuration(2) << 16) | getVoiceEnvelope(2);
         case 10: return (getVoiceDuration(3) << 16) | getVoiceEnvelope(3);

         case 16: return 2949165;
         default: return 0;
      }
   }

   private static void resetState() {
      for (int i=0; i<5; i++)
         hiddenFlags[i] = false;

      for (int i=0; i<2100; i++)
         linksTable2[i] = -1;

      collisionFlag = true;
      clearFlag = false;
      firstStep = -1;
      bestIndex = -1;
      bestCost = -1;
      bestLink = -1;
      anchorA = -1;
      anchorB = -1;
      anchorC = -1;
      minCost = -1;
      resultLength = -1;
      // Caps node visits per findPath call; see searchStep.
      searchLimit = 150000;
   }

   private static int findPath(int from, int to, int[] outPath, int outStart, int[] distOut, int distOffset) {

      expansions = 0;
      nodeCount2 = 0;
      depth2 = 0;
      resultLength = -1;

      // to == -1 searches for any reachable waypoint; firstStep then receives the chosen agent.
      if (to == -1)
         firstStep = -1;

      if (from < 0 || to < -1)
         return 0;

      buildLinkGraph();

      // A cheaper reachability check runs first; if it fails, no deepening pass is tried.
      if (!searchPath(from, to))
         return 0;

      expansions = 0;
      nodeCount2 = 0;

      int maxLimit = 80;

      // MAX_VALUE lets every node's first visit through the pruning in searchStep.
      for (int i=0; i<nodeCount; i++)
         edgeSource[i] = Integer.MAX_VALUE;

      // Deepen the cost bound until the search completes.
      boolean done;
      do {
         minCost = Integer.MAX_VALUE;

         done = searchStep(from, to, 0, 0, 0, maxLimit, false,
                              edgeSource, nearestLink, outPath, outStart, distOut, 0);

         // The next bound is twice the smallest score that overran this one: a bound of 80 with a
         // cheapest overrun of 95 gives 190.
         maxLimit = minCost << 1;

      } while (!done);

      return resultLength;
   }

   private static boolean searchPath(int from, int to) {

      buildLinkGraph();

      for (int i= 0; i<nodeCount; i++)
         enabledFlags[i] = false;

      bestIndex = -2;
      bestCost = Integer.MAX_VALUE;

      return searchPath(from, to, enabledFlags, 0);
   }

   private static void buildGridLinks() {
      int collisionLength = 0;

      for (int y=0; y<mapHeight2; y++) {
         int b8 = 0;
         for (int x=0; x<mapWidth2; x++) {
            int type, b2, type2, b3;

            // The & 0xFFFF reads the tile index as unsigned 16-bit.
            int index = tileTypes[tileIndex[collisionLength] & 0xFFFF];

            b2 = (index == 1
               || index == 2
               || index == 3
               || index == 5
               || index == 4) ? 1 : 0;

            if (b2 != 0 && y < mapHeight2 - 1 && index != 10) {

               index = tileTypes[tileIndex[collisionLength + mapWidth2] & 0xFFFF];

               if (index == 1
               || index == 2
               || index == 3
               || index == 5
               || index == 4
               || index == 10
               || index == 11)
                  b3 = 1;
               else
                  b3 = 0;

               // Only solid tiles with open space below hold a node.
               if (b3 == 0) {

                  if (x >= mapWidth2-1)
                     type = 1;
                  else
                     type = tileTypes[tileIndex[collisionLength+1] & 0xFFFF];

                  if (y >= mapHeight2-2 && x >= mapWidth2-1)
                     type2 = 1;
                  else
                     type2 = tileTypes[tileIndex[((collisionLength+1) + mapWidth2)] & 0xFFFF];

                  index = type2;

                  type2 = (index != 1
                        && index != 2
                        && index != 3
                        && index != 5
                        && index != 4) ? 0 : 1;
                  // The run continues only while the right tile is type 1 and the tile below-right
                  // is open; otherwise this tile ends it.
                  if (type2 == 0 && type == 1)
                     b2 = 0;
                  else
                     b2 = 1;

                  // every third tile of a ledge, and always at its end
                  if (b8 % 3 == 0 || b2 != 0) {
                     // Coordinates use 10 fractional bits elsewhere (>>10), so +1024 is one whole
                     // unit.
                     addUnit(x * tileSize + gridOffset, ((y+1) << tileShift) + 1024);
                     // 0x1d sets flags 1, 4, 8 and 16: killUnit and moveUnit skip flag 1,
                     // findUnitNear and addLink skip flag 8, findNearestUnits skips 4 or 8, and
                     // searchStep weights line-of-sight edges by flag 16.
                     units[nodeCount-1].flags |= 0x1d;
                  }
                  b8++;
                  if (b2 != 0)
                     b8 = 0;
               }
            }
            collisionLength++;
         }
      }
   }

   private static void clearTables() {
      for (int i=0; i<2100; i++)
         linksTable[i] = -1;

      for (int i=0; i<2100; i++)
         linksTable2[i] = -1;

      nodeCount = 0; // num nodi
      linkCount = 0; // num link
   }

   private static int nearestWaypoint(int from, int minVal, boolean via) {
      int ux = units[from].x;
      int uy = units[from].y;

      int oldDx = Integer.MAX_VALUE, oldDy = Integer.MAX_VALUE, n = -1;

      for (int i = 0; i < bulletCount; i++) {
         if (!hiddenFlags[i] && !agents[i].inactive) {
            int ex = agents[i].targetX;
            int ey = agents[i].targetY;

            if (ex != -1 || ey != -1) {
               // Distances are in >>5 units. A candidate must not be worse on both axes than the
               // current best, and agents with negative mode also need a clear ray.
               int dx = abs(ex - ux >> 5);
               int dy = abs(ey - uy >> 5);

               int dist;
               if ((dx <= oldDx || dy <= oldDy) && (dist = dx * dx + dy * dy) <= minVal
                     && (agents[i].mode >= 0 || castRay(ux, uy, ex, ey, false) == 0)) {
                  minVal = dist;
                  oldDx = dx;
                  oldDy = dy;
                  n = i;
               }
            }
         }
      }

      // bestLink is the agent index, or -1 when none beat minVal; minVal comes back unchanged
      // then.
      bestLink = n;
      return minVal;
   }

   private static int countLinksTo(int a) {
      int number = 0;

      for (int i=0; i<cellCount; i++) {
         Actor c = cells[i];

         if (c.step == -1)
            continue;

         // pathNodes holds 100 entries per path; step -1 marks an idle actor.
         if (pathNodes[c.path*100+c.step] == a)
            number++;

         if (c.step < pathCount[c.path]-1)
            if (pathNodes[c.path*100+c.step+1] == a)
               number++;
      }
      return number;
   }

   private static void buildLinkGraph() {
      // The graph is cached; any unit change clears clearFlag and forces a rebuild.
      if (clearFlag)
         return;

      for (int i=0; i<nodeCount*15; i++)
         linksTable2[i] = -1;

      for (int i=0; i<nodeCount; i++) {

         if (units[i].removed)
            continue;

         int ax = units[i].x;
         int ay = units[i].y;

         int ux = ax >> 10;
         int uy = ay >> 10;

         for (int j=i+1; j<nodeCount; j++) {

            if (units[j].removed)
               continue;

            int bx = units[j].x;
            int by = units[j].y;

            int vx = bx >> 10;
            int vy = by >> 10;

            int dx = vx - ux;
            int dy = vy - uy;

            // Pairs more than 150 units apart, by either Manhattan or straight distance (22500 =
            // 150²), are skipped.
            if (abs(dx) + abs(dy) > 150 || dx*dx+dy*dy > 22500)
               continue;

            // direct sight, or an L-shaped path around a corner
            if (castRay(ax, ay, bx, by, false) == 0 ||
                  (castRay(ax, ay, ax, by, false) == 0 && castRay(ax, by, bx, by, false) == 0) ||
                  (castRay(ax, ay, bx, ay, false) == 0 && castRay(bx, ay, bx, by, false) == 0)) {

               boolean exist = false;

               // Pairs already joined by a fixed link get no line-of-sight edge. This relies on
               // initLink writing both directions.
               for (int k=j*15; k<j*15+15; k++) {
                  if (linksTable[k] == i) {
                     exist = true;
                     break;
                  }
                  if (linksTable[k] == -1)
                     break;
               }
               if (exist) continue;

               // If either unit's 15 slots are full the edge is silently dropped for that side.
               for (int k=i*15; k<i*15+15; k++) {
                  if (linksTable2[k] == -1) {
                     linksTable2[k] = (short) j;
                     break;
                  }
               }
               for (int k=j*15; k<j*15+15; k++) {
                  if (linksTable2[k] == -1) {
                     linksTable2[k] = (short) i;
                     break;
                  }
               }
            }
         }
      }
      clearFlag = true;
      collisionFlag = true;
   }

   private static void findNearestUnits(int px, int py) {

      int oldIndex = -1;
      int oldDist = Integer.MAX_VALUE - 1;

      int n = -1;
      int m = Integer.MAX_VALUE;

      for (int i = 0; i < nodeCount; i++) {
         if ((units[i].flags & 0xc) != 0 || units[i].removed)
            continue;

         int x = units[i].x - px;
         int y = units[i].y - py;

         x = x >> 10;
         y = y >> 10;

         // Keeps the two closest: actionFirst is the nearest, actionSecond the runner-up, both -1
         // if none qualify.
         if (!((x = x*x + y*y) < m))
            continue;

         if (x < oldDist) {
            m = oldDist;
            n = oldIndex;
            oldDist = x;
            oldIndex = i;
         }
         else {
            m = x;
            n = i;
         }
      }
      actionFirst = oldIndex;
      actionSecond = n;
   }

   private static boolean hasLink(int unit, int otherUnit) {

      boolean found = false;

      // The scan stops at the first -1, which relies on removeLink keeping each list packed.
      for (int i=unit*15, len=i+15; i < len && linksTable[i] != -1; i++) {
         if (linksTable[i] == otherUnit) {
            found = true;
            break;
         }
      }
      return found;
   }

   private static void initUnit(int unitX, int unitY, int n) {

      // old equals current, so a new unit starts with no motion; moveUnit shifts only oldX/oldY,
      // and updateUnit reads x - oldX as the unit's motion.
      units[n].startX = units[n].oldX = units[n].x = unitX;
      units[n].startY = units[n].oldY = units[n].y = unitY;

      units[n].accelY = 0;
      units[n].accelX = 0;
      units[n].flags = 0;
      units[n].connections = 0;
      units[n].removed = false;
      units[n].columnRun = 0;
      units[n].angle = angle;
      units[n].marked = false;
      units[n].phase = 0;

      for (int i=n*15, len=i+15; i < len; i++)
         linksTable[i] = -1;

      for (int i=n*15, len=i+15; i < len; i++)
         linksTable2[i] = -1;

      clearFlag = false;
   }

   private static int addUnit(int unitX, int unitY) {

      int index = nodeCount;
      for (int i = 0; i < nodeCount; i++) {
         if (units[i].removed) {
            index = i;
            break;
         }
      }

      initUnit(unitX, unitY, index);

      if (index == nodeCount)
         nodeCount++;

      // The tables hold 140 units (2100/15). Once full, nodeCount is held at 139, so further adds
      // without a free slot reinitialise unit 139.
      if (nodeCount == 140)
         nodeCount--;

      collisionFlag = true;
      clearFlag = false;

      return index;
   }

   private static void killUnit(int i) {

      // Units with flag 1 are never removed; in hard mode flag 0x80 also protects them.
      if ((units[i].flags & 1) != 0 || (hardMode && (units[i].flags & 0x80) != 0))
         return;

      units[i].removed = true;
      // 13 sets flags 1, 4 and 8, so a removed unit is also skipped by later kills, nearest-unit
      // queries and addLink.
      units[i].flags = 13;
      collisionFlag = true;
      clearFlag = false;
   }

   private static int distanceSq(int a, int b) {
      // Shifting by 5 before squaring keeps the result in int range: a difference of 1<<20 becomes
      // 32768, and its square 2^30 still fits.
      int dx = (units[b].x - units[a].x) >> 5;
      int dy = (units[b].y - units[a].y) >> 5;
      return dx * dx + dy * dy;
   }

   private static int findUnitNear(int x, int y, int maxDist) {

      int index = -1;
      int md = maxDist * maxDist;

      for (int i = 0; i < nodeCount; i++) {
         if (units[i].removed || (units[i].flags & 8) != 0)
            continue;

         int x2 = x - units[i].x;
         int y2 = y - units[i].y;
         x2 = x2 >> 10;
         y2 = y2 >> 10;
         if ((x2 = x2 * x2 + y2 * y2) < md) {
            index = i;
            md = x2;
         }
      }
      return index;
   }

   private static void moveUnit(int n, int x, int y) {
      if (n == -1 || (units[n].flags & 1) != 0)
         return;
      units[n].oldX -= x;
      units[n].oldY -= y;
   }

   private static boolean updateUnit(int i, int deltaTime) {

      int xi = units[i].columnRun;
      units[i].columnRun = measureColumnRun(units[i].x, units[i].y);

      if (units[i].columnRun > 0) {
         units[i].timer = 4000;
         // Returns true only on the update where columnRun turns positive after being 0.
         if (xi == 0)
            return true;
      } else {
         if (units[i].timer > 0) {
            units[i].timer = units[i].timer - deltaTime;

            if (units[i].timer < 0)
               units[i].timer = 0;
            else {
               // While more than 2000 remains, effects fire every 8 ticks, then every 16.
               // Subtracting i staggers units across ticks.
               int mask = units[i].timer < 2000 ? 15 : 7;

               if (((effectTickMask - i) & mask) == 0)
                  spawnHudEffect(2, (byte) 14, units[i].x, units[i].y, -(units[i].oldX - units[i].x) >> 7, -(units[i].oldY - units[i].y) >> 7);
            }
         }
      }
      return false;
   }

   private static void initLink(int a, int b, int i) {
      // Marked removed first, so an invalid endpoint leaves the slot free.
      links[i].removed = true;

      if (a == -1 || b == -1)
         return;

      links[i].nodeA = a;
      links[i].nodeB = b;
      // Rest length is the squared distance in >>5 units, as from distanceSq.
      links[i].restLength = a != -1 && b != -1 ? distanceSq(a, b) : -1;
      links[i].load = 0;
      links[i].strain = 0;
      links[i].removed = false;
      links[i].angle = angle;
      links[i].age = 0;

      int j = a * 15;

      // first free slot, or one that points at a removed unit
      for (int l = j + 15; j < l && linksTable[j] != -1; j++) {
         if (!units[linksTable[j]].removed)
            continue;
         break;
      }
      linksTable[j] = (short) b;

      j = b * 15;

      for (int l = j + 15; j < l && linksTable[j] != -1; j++) {
         if (!units[linksTable[j]].removed)
            continue;
         break;
      }
      linksTable[j] = (short) a;

      units[a].connections += 1;
      units[b].connections += 1;
      collisionFlag = true;
   }

   private static int addLink(int a, int b) {

      int u = -1;

      // Refusing units with 15 connections keeps the slot searches in initLink within the unit's
      // 15 entries.
      if (units[a].connections >= 15 || units[b].connections >= 15)
         return -1;

      if ((units[a].flags & 8) != 0 || (units[b].flags & 8) != 0)
         return u;

      u = linkCount;

      for (int i = 0; i < linkCount; i++) {
         if (links[i].removed) {
            u = i;
            break;
         }
      }

      initLink(a, b, u);
      if (u == linkCount) {
         linkCount++;
         // Same cap for links: at 50, further adds reuse slot 49.
         if (linkCount == 50)
            linkCount--;
      }
      return u;
   }

   private static void removeLink(int i, boolean flag, boolean flag2) {

      // Both decrements must run before the slot ends are computed below, since the compaction
      // uses the new counts as list lengths.
      units[links[i].nodeA].connections--;

      if (units[links[i].nodeA].connections <= 0) {
         if (flag && (units[links[i].nodeA].flags & 1) == 0 && (units[links[i].nodeA].flags & 0x80) == 0)
            emitNodePulse(links[i].nodeA);
         killUnit(links[i].nodeA);
      }

      units[links[i].nodeB].connections--;
      if (units[links[i].nodeB].connections <= 0) {
         if (flag && (units[links[i].nodeB].flags & 1) == 0 && (units[links[i].nodeB].flags & 0x80) == 0)
            emitNodePulse(links[i].nodeB);
         killUnit(links[i].nodeB);
      }

      int a = links[i].nodeA;
      int b = links[i].nodeB;

      links[i].breakTimer = flag2 ? 150 : -1;
      links[i].removed = true;

      int aIndex = a * 15;
      int bIndex = b * 15;
      // connections was already decremented, so aEnd is the last live slot. Its entry overwrites
      // the removed one and is then cleared, keeping the list packed: [x,b,y] with 3 connections
      // becomes [x,y,-1].
      int aEnd = aIndex + units[a].connections;
      int bEnd = bIndex + units[b].connections;

      for (int i2 = aIndex; i2 < aEnd; i2++) {
         if (linksTable[i2] == b) {
            linksTable[i2] = linksTable[aEnd];
            break;
         }
      }
      linksTable[aEnd] = -1;

      for (int i2 = bIndex; i2 < bEnd; i2++) {
         if (linksTable[i2] == a) {
            linksTable[i2] = linksTable[bEnd];
            break;
         }
      }
      linksTable[bEnd] = -1;

      collisionFlag = true;
   }

   private static int linkDistance(int i, int xa, int ya) {

      Link l = links[i];
      Unit ua = units[l.nodeA];
      Unit ub = units[l.nodeB];
      int n = segmentDistance(xa, ya, ua.x, ua.y, ub.x, ub.y);
      // segmentDistance leaves the closest point in hitX/hitY.
      originX = hitX;
      originY = hitY;
      return n;
   }

   private static int findLink(int a, int b) {

      boolean found = false;
      int u = -1;

      if (a < 0 || b < 0)
         return u;

      // All 15 slots are checked before the linear scan over links.
      for (int i = a * 15; i < (a + 1) * 15; i++) {
         if (linksTable[i] == b) {
            found = true;
         }
      }
      if (!found)
         return -1;

      for (int i = 0; i < linkCount; i++) {
         if (!links[i].removed) {
            if ((a == links[i].nodeA && b == links[i].nodeB) || (b == links[i].nodeA && a == links[i].nodeB))
               return i;
         }
      }
      return u;
   }

   private static int findNearestLink(int xa, int ya) {

      int index = -1;
      int diMin = Integer.MAX_VALUE;

      for (int i = 0; i < linkCount; i++) {
         if (links[i].removed)
            continue;

         int di = linkDistance(i, xa, ya);

         if (di < diMin) {
            diMin = di;
            index = i;
         }
      }
      return index;
   }

   // Depth-first search bounded by maxDepth; a negative limit searches for any reachable waypoint.
   private static boolean searchStep(int index,int limit,int cost,int heuristic,int depth,int maxDepth,boolean found,int[] visited,int[] hopCounts,int[] path,int pathStart,int[] foundIndices,int foundCount) {

      nodeCount2++;
      depth2++;

      if (index == -1) {
         depth2--;
         return found;
      }

      // Once the visit budget in searchLimit is spent the search reports success, so the deepening
      // loop in findPath ends instead of running on.
      if (nodeCount2 > searchLimit) {
         depth2--;
         return true;
      }

      // Depth is capped at 100 and at the live node count.
      if (depth >= 100 || depth >= nodeCount) {
         depth2--;
         return found;
      }

      int a;
      int b;
      int n;
      Unit ua;
      Unit ub;

      if (units[index].removed) {
         depth2--;
         return found;
      }

      if (limit >= 0) {
         a = units[limit].x;
         b = units[limit].y;
         n = approxMagnitude(a - units[index].x >> 10, b - units[index].y >> 10);
      } else {
         n = 0;
      }
      int hScore = heuristic;
      hScore += n;

      // visited holds the lowest score each node has been reached with; a worse arrival is pruned.
      if (visited[index] < hScore) {
         depth2--;
         return found;
      }
      visited[index] = hScore;

      hopCounts[depth] = index;
      if (foundIndices != null)
         foundIndices[index + foundCount] = heuristic;

      boolean goalReached;
      if (limit >= 0) {
         goalReached = index == limit;
      } else {
         // 3200 squared is 10240000 in >>5 units, and 3200<<5 is 102400, which is 100 in the >>10
         // units, so a waypoint within about 100 counts as reached.
         int factor = 10240000;
         int closestLink = nearestWaypoint(index, factor, true);
         goalReached = closestLink < factor;
      }

      if (goalReached) {
         if (path != null)
            System.arraycopy(hopCounts, 0, path, pathStart, depth + 1);
         if (limit == -1)
            firstStep = bestLink;

         resultLength = depth + 1;
         depth2--;
         return true;
      }

      // Past the bound, record the smallest overrun so findPath can pick the next bound.
      if (hScore > maxDepth) {
         if (hScore < minCost)
            minCost = hScore;
         depth2--;
         return found;
      }

      ua = units[index];
      for (int j = index * 15; j < index * 15 + 15 && linksTable[j] != -1; j++) {
         expansions++;
         ub = units[linksTable[j]];
         if ((ub.flags & 2) != 0)
            continue;

         int dist = approxMagnitude(ub.x - ua.x >> 10, ub.y - ua.y >> 10);
         if (ua.columnRun > 100 || ub.columnRun > 100)
            b = dist * (8 + ((ua.columnRun + ub.columnRun >> 8) * 8 >> 7));
         else
            b = dist << 3;
         a = b;
         // Every actor whose current or next node is this neighbour adds 10000, steering paths
         // away from occupied nodes.
         a += countLinksTo(linksTable2[j]) * 10000;
         // Zero-length fixed links are never followed.
         if (dist > 0)
            found = searchStep(linksTable[j], limit, cost + a, heuristic + a, depth + 1, maxDepth, found, visited, hopCounts, path, pathStart, foundIndices, foundCount);
      }
      for (int j = index * 15; j < index * 15 + 15 && linksTable2[j] != -1; j++) {
         expansions++;
         ub = units[linksTable2[j]];
         if ((ub.flags & 2) != 0) {
            continue;
         }

         b = approxMagnitude(ub.x - ua.x >> 10, ub.y - ua.y >> 10);
         // Between two units with flag 16, the distance is not weighted at all.
         if ((ua.flags & 16) != 0 && (ub.flags & 16) != 0) {
            b = heuristic + b;
            if (ua.columnRun <= 100 && ub.columnRun > 100) {
            }

         } else {
            if (ua.columnRun > 100 || ub.columnRun > 100)
               b = heuristic + b * (8 + ((ua.columnRun + ub.columnRun >> 8) * 8 >> 7));
            else
               b = heuristic + (b << 2);
         }

         a = b;
         a += countLinksTo(linksTable2[j]) * 10000;
         if (a <= 0)
            continue;
         found = searchStep(linksTable2[j], limit, cost + a, heuristic + a, depth + 1, maxDepth, found, visited, hopCounts, path, pathStart, foundIndices, foundCount);
      }

      depth2--;
      return found;
   }



}
