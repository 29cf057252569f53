import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int tick;
    private static boolean paused = false;
    private static int frameTicks;
    private static int lastTick;
    private static int averageDelta;
    private static int level;
    private static int lives;
    private static int currentLevel;
    private static int scrollOffset;
    private static short[] angleTable;
    private static int gradientSteps;
    private static boolean gameOver;
    private static boolean drawHud;
    private static int playerIndex;
    private static int nodeCount;
    private static int particleCount;
    private static int[] nearestLink;
    private static Unit[] units;
    private static Link[] links;
    /**
     * Adjacency rows of 15 entries per unit: unit u's neighbours sit at u*15 .. u*15+14, and a -1
     * ends a row early.
     */
    private static short[] edgeSource;
    private static int originX;
    private static int originY;
    private static int[] levelData;
    private static int[] pathCosts;
    private static int hitX;
    private static int hitY;
    private static int[] pathPrev;
    private static int aimX;
    private static int aimY;
    private static boolean cameraLocked;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static boolean closeRange;
    private static int hitX2;
    private static int hitY2;
    private static int actionMode;
    private static int savedX;
    private static int savedY;
    private static int homeX;
    private static int homeY;
    private static int actionType;
    private static int actionFrom;
    private static int actionTo;
    private static int actionFirst;
    private static int actionSecond;
    private static int linkHit;
    private static int actionThird;
    private static int cooldown;
    private static boolean dirty2;
    private static String statusText;

    /**
     * Найти на что можно ударить, или чтобы построить соединение между двумя юнитами
     */
    private static void findTarget(int x, int y) {
        int bestDist = Integer.MAX_VALUE;
        int bestRel = Integer.MAX_VALUE;

        if (actionFirst >= 0 && actionSecond >= 0 && !hasLink(actionFirst, actionSecond)) {
            Unit a = units[actionFirst];
            Unit b = units[actionSecond];

            // Flag 0x20 on either unit rules the pair out and drops the pending selection.
            boolean linked = ((a.flags | b.flags) & 0x20) != 0;

            if (linked) {
                actionFirst = -1;
                actionSecond = -1;
            } else {
                // Clearing the low 6 bits groups distances into steps of 64 (130 and 190 both
                // become 128), so near-equal distances tie and rel decides.
                int lineDist = segmentDistance(x, y, a.x, a.y, b.x, b.y) & 0xFFFFFFC0;
                int hx = x - hitX >> 5;
                int hy = y - hitY >> 5;
                int lx = a.x - b.x >> 5;
                int ly = a.y - b.y >> 5;

                // Squared length in units of 1024 raw per axis; the 64*200 limit keeps pairs
                // shorter than about 113 of those units.
                int len = lx * lx + ly * ly >> 10;

                if (len < 64 * 200) {
                    int rel = len == 0 ? 0 : (hx * lx + hy * ly >> 10) * (hx * lx + hy * ly >> 10) / len;
                    bestDist = lineDist;
                    bestRel = rel;
                    linkHit = -1;
                }
            }
        }
        for (int index = 0; index < particleCount; ++index) {

            if (links[index].disabled)continue;

            int dist = linkDistance(index, x, y) & 0xFFFFFFC0;
            if (dist > bestDist)continue;

            int bdx = x - originX >> 5;
            int bdy = y - originY >> 5;
            int blen = bdx * bdx + bdy * bdy;

            // A negative sum means the squares overflowed int, so the candidate is skipped rather
            // than ranked.
            if (blen < 0)continue;
            blen = isqrt(blen);

            // Dividing the offset shifted up by 5 by the root of the squared, down-shifted offset
            // gives a direction scaled to about 1024. The >>10 in rel brings the dot product back
            // to unit scale.
            int bx = blen == 0 ? 0 : (x - originX << 5) / blen;
            int by = blen == 0 ? 0 : (y - originY << 5) / blen;
            Unit from = units[links[index].from];
            Unit to = units[links[index].to];
            int dx = from.x - to.x >> 5;
            int dy = from.y - to.y >> 5;
            int len = links[index].cost >> 10;
            int rel = len == 0 ? 0 : (dx * bx + dy * by >> 10) * (dx * bx + dy * by >> 10) / len;
            // Later candidates replace earlier ones only if strictly better, so the first one
            // found wins an exact tie.
            if (dist < bestDist || dist == bestDist && rel < bestRel) {
                bestDist = dist;
                bestRel = rel;
                linkHit = index;
                actionFirst = links[linkHit].from;
                actionSecond = links[linkHit].to;
            }
        }
        // Triangle pairs are only offered around a link that won above. Each endpoint in turn
        // pairs the opposite endpoint with its own neighbours.
        if (linkHit >= 0) {
            for (int index = 0; index < 2; ++index) {
                int from = index == 0 ? actionFirst : actionSecond;
                int to = index == 0 ? actionSecond : actionFirst;
                for (int jndex = from * 15; jndex < from * 15 + 15 && edgeSource[jndex] != -1; ++jndex) {
                    int node = edgeSource[jndex];

                    if (units[node].inactive)continue;
                    Unit t = units[to];
                    Unit c = units[node];
                    // Skips a pair that is one unit, already linked, or carries flag 0x20.
                    if (to == node || hasLink(to, node)
                            || ((t.flags | c.flags) & 0x20) != 0) continue;
                    int dist = segmentDistance(x, y, t.x, t.y, c.x, c.y) & 0xFFFFFFC0;
                    if (dist > bestDist) continue;
                    int hx = x - hitX >> 5;
                    int hy = y - hitY >> 5;
                    int hlen = hx * hx + hy * hy;
                    if (hlen < 0) continue;
                    hlen = isqrt(hlen);

                    int hxx = hlen == 0 ? 0 : (x - hitX << 5) / hlen;
                    int hyy = hlen == 0 ? 0 : (y - hitY << 5) / hlen;
                    int ox = t.x - c.x >> 5;
                    int oy = t.y - c.y >> 5;
                    int loal = ox * ox + oy * oy >> 10;
                    if (loal < 64 * 200) {
                        int rel = 0;
                        if (loal != 0) {
                            int ank = ox * hxx + oy * hyy >> 10;
                            // большие значения уменьшаются заранее, чтобы не переполнить int
                            if (abs(ank) > 45000) {
                                // Both branches give about ank*ank/loal/32. For example ank =
                                // 64000 gives half = 2000 and half*half = 4,000,000, well inside
                                // int.
                                int half = ank >> 5;
                                if (loal >> 5 != 0) {
                                    rel = half * half / (loal >> 5);
                                } else {
                                    rel = half * half / loal << 5;
                                }
                            } else {
                                rel = ank * ank / loal;
                            }
                        }
                        if (dist < bestDist || dist == bestDist && rel < bestRel) {
                            bestDist = dist;
                            bestRel = rel;
                            linkHit = findLink(to, node);
                            actionFirst = to;
                            actionSecond = node;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the camera target while the camera is locked, otherwise the home point.
     */
    private static void refreshTarget() {
        if (cameraLocked) {
            updateAction(cameraTargetX, cameraTargetY);
        } else {
            updateAction(homeX, homeY);
        }
    }


    /**
     * Определяет тип действия и пару юнитов для точки (x, y)
     */
    private static void updateAction(int x, int y) {
        actionFrom = x;
        actionTo = y;
        findTarget(x, y);
        // actionType ends as 0 (nothing), 1 (pair already linked), 2 (new link between the pair)
        // or 4 (action on the existing link near the point).
        if (actionFirst >= 0 && actionSecond >= 0) {
            int l = findLink(actionFirst, actionSecond);
            actionType = actionFirst < 0 || actionSecond < 0 || l < 0 ?
                    2 : 1;
            int dist;
            if (closeRange) {
                dist = 10;
            } else {
                dist = 20;
            }

            // linkDistance is compared with the square of 10 or 20, so closeRange halves the
            // reach.
            if (linkHit >= 0 && linkDistance(linkHit, x, y) < dist * dist) {
                if (actionType != 2) {
                    actionFirst = links[linkHit].from;
                    actionSecond = links[linkHit].to;
                    actionType = 4;
                }
            } else if (linkHit >= 0 && ((links[linkHit].flags & 4) != 0 ||
                    ((units[actionFirst].flags |
                            units[actionSecond].flags) & 0x20) != 0)) {
                actionType = 0;
            }


            boolean pathT = false;
            // Tests whether the point lies inside a triangle made by the linked pair and a
            // neighbour. If so, it offers the shortest missing side of that triangle as a new
            // link. If all three sides exist, actionType stays 0.
            if (actionType == 1) {
                int k = actionFirst;
                int j = actionSecond;
                int i = findLink(k, j);
                int rel = Integer.MAX_VALUE;
                for (int z1 = 0; z1 < 2; ++z1) {
                    int from = z1 == 0 ? k : j;
                    for (int n1 = from * 15; n1 < from * 15 + 15 && edgeSource[n1] != -1; ++n1) {
                        int node = edgeSource[n1];
                        if (units[node].inactive)continue;

                        int tx = actionFrom;
                        int ty = actionTo;
                        int dc = node;
                        int dd = j;
                        int de = k;
                        int dy = ty;
                        int dx = tx;

                        int dirX0 = units[dd].y - units[de].y >> 5;
                        int dirY0 = units[de].x - units[dd].x >> 5;
                        int dirX1 = units[de].y - units[dc].y >> 5;
                        int dirY1 = units[dc].x - units[de].x >> 5;
                        int dirX2 = units[dc].y - units[dd].y >> 5;
                        int dirY2 = units[dd].x - units[dc].x >> 5;

                        int tvx = dx - units[de].x >> 5;
                        int tvy = dy - units[de].y >> 5;
                        int e0 = dirX0 * tvx + dirY0 * tvy;
                        int e1 = dirX1 * tvx + dirY1 * tvy;
                        boolean trigle = false;
                        // e2 is only worked out when the first two edge tests agree; the point is
                        // inside only when all three signs match.
                        if (e0 > 0 && e1 > 0
                                || e0 < 0 && e1 < 0) {
                            int e2 = dirX2 * (dx - units[dd].x >> 5) + dirY2 * (dy - units[dd].y >> 5);
                            trigle = e0 > 0 && e1 > 0 && e2 > 0 ||
                                    e0 < 0 && e1 < 0 && e2 < 0;
                        }
                        if (!trigle) {
                            continue;
                        }
                        int o1 = findLink(j, node);
                        int o2 = findLink(k, node);
                        pathT = true;
                        actionType = 0;
                        if (i < 0) {
                            int ra = distanceSq(k, j);
                            if (ra < rel) {
                                rel = ra;
                                actionFirst = k;
                                actionSecond = j;
                                actionType = 2;
                            }
                        }
                        if (o1 < 0) {
                            int ra = distanceSq(j, node);
                            if (ra < rel) {
                                rel = ra;
                                actionFirst = j;
                                actionSecond = node;
                                actionType = 2;
                            }
                        }
                        if (o2 < 0) {
                            int ra = distanceSq(k, node);
                            if (ra < rel) {
                                rel = ra;
                                actionFirst = k;
                                actionSecond = node;
                                actionType = 2;
                            }
                        }
                    }
                }
            }
            if (actionFirst >= 0 && actionSecond >= 0) {

                if (actionType == 2) {

                    int i = units[actionFirst].x - units[actionSecond].x >> 10;
                    int j = units[actionFirst].y - units[actionSecond].y >> 10;
                    int orthoC = castRay(units[actionFirst].x, units[actionFirst].y,
                            units[actionSecond].x, units[actionSecond].y, false);
                    // A new link is refused when it is too long (150*128 in units of 1024 raw,
                    // squared) or castRay reports 1 or 10 along it. The code then falls back to
                    // the nearest link, or else the best clear pair.
                    boolean ortho = i * i + j * j > 150 * 128
                            || orthoC == 1
                            || orthoC == 10;
                    if (ortho) {
                        linkHit = findNearestLink(x, y);

                        if (linkHit >= 0) {
                            actionFirst = links[linkHit].from;
                            actionSecond = links[linkHit].to;
                            actionType = 1;
                        } else {
                            int rel = Integer.MAX_VALUE;
                            int n2 = -1, o2 = -1;
                            // Checks every pair of active units without flag 8. Pairs must be
                            // short enough with castRay result 0, and the winner is the one whose
                            // segment is closest to (-aimX, -aimY).
                            for (int n = 0; n < nodeCount; ++n) {
                                if (units[n].inactive || (units[n].flags & 8) != 0) continue;
                                for (int o = n + 1; o < nodeCount; ++o) {
                                    if (units[o].inactive || (units[o].flags & 8) != 0) continue;
                                    int i2 = units[n].x - units[o].x >> 10;
                                    int j2 = units[n].y - units[o].y >> 10;
                                    if (i2 * i2 + j2 * j2 < 150 * 128) {
                                        int callingT = castRay(units[n].x, units[n].y, units[o].x, units[o].y, false);
                                        if (callingT == 0) {
                                            int ra = segmentDistance(-aimX, -aimY, units[n].x,
                                                    units[n].y, units[o].x, units[o].y);
                                            if (ra < rel) {
                                                rel = ra;
                                                n2 = n;
                                                o2 = o;
                                            }
                                        }
                                    }
                                }
                            }
                            if (n2 != -1 && o2 != -1) {
                                actionFirst = n2;
                                actionSecond = o2;
                                actionType = 1;
                            } else {
                                actionSecond = -1;
                                actionFirst = -1;
                                actionType = 0;
                            }
                        }
                    }
                }

                if (pathT && actionType == 1) {
                    actionType = 4;
                }

                if (actionFirst >= 0 && actionSecond >= 0 && actionType == 2) {
                    // When both units carry flag 1, a new link becomes an action on the pair
                    // instead.
                    if ((units[actionFirst].flags & 1) != 0 &&
                            (units[actionSecond].flags & 1) != 0) {
                        actionType = 1;
                    }
                }

                if (actionType == 1) {
                    if (!closeRange) {
                        // Steer first, then clamp. The clamp must run after snapToLinkLine, which
                        // can move the point to any distance.
                        snapToLinkLine();
                        clampTargetToLink();
                        if (actionFirst >= 0 && actionSecond >= 0) {
                            Unit a = units[actionFirst];
                            Unit b = units[actionSecond];
                            int ipx = a.x + b.x >> 1;
                            int ipy = a.y + b.y >> 1;
                            // A ray from the pair's midpoint to the target stops at the first
                            // blocking result. The target moves to the hit point and then one unit
                            // back toward the midpoint, so it doesn't lie on the hit cell.
                            int hitT = castRay(ipx, ipy, actionFrom, actionTo, true);
                            boolean hit = hitT == 1 || hitT == 10 || hitT == 5 || hitT == 3 || hitT == 2 || hitT == 4;
                            if (hit) {
                                actionFrom = hitX2;
                                actionTo = hitY2;
                                int ox = actionFrom - ipx;
                                int oy = actionTo - ipy;
                                if (ox > 0) actionFrom--;
                                if (oy > 0) actionTo--;
                                if (ox < 0) actionFrom++;
                                if (oy < 0) actionTo++;
                            }
                        }
                        clampTargetToLink();
                    }
                    linkHit = findNearestLink(actionFrom, actionTo);
                    if (linkHit > -1) {
                        int dist2 = linkDistance(linkHit, actionFrom, actionTo);
                        // A target within 4 of an existing link cancels the action.
                        if (dist2 <= 4) {
                            actionType = 0;
                        }
                    }
                    if (actionFirst >= 0 && actionSecond >= 0) {
                        int i = units[actionFirst].x - actionFrom >> 5;
                        int j = units[actionFirst].y - actionTo >> 5;
                        // z is the cross product of the two unit offsets from the target, i.e.
                        // twice the triangle area. Under 4500 means the target is almost on the
                        // line through the pair.
                        int z = i * (units[actionSecond].y - actionTo >> 5) + j * (actionFrom - units[actionSecond].x >> 5);
                        int ra2 = Math.abs(z);
                        if (ra2 < 50 * 90) {

                            if ((units[actionFirst].flags & 1) != 0 &&
                                    (units[actionSecond].flags & 1) != 0) {
                                actionType = 0;
                            } else if (!searchPath(actionFirst, actionSecond)) {
                                actionType = 2;
                            } else {
                                actionType = 4;
                            }
                        }
                    }
                }

                if (actionType == 4) {
                    if ((links[findLink(actionFirst, actionSecond)].flags & 2) != 0)
                        actionType = 0;
                }

                if (actionType == 2) {
                    if (hasLink(actionFirst, actionSecond)) {
                        actionType = 0;
                    }
                }
            }
        } else {
            actionSecond = -1;
            actionFirst = -1;
        }

        // Flag 0x20 blocks types 1 and 2 at the end. With closeRange only type 4 survives.
        if (((actionType == 2 || actionType == 1) && actionFirst >= 0 && actionSecond >= 0
                && ((units[actionFirst].flags | units[actionSecond].flags) & 0x20) != 0) ||
                closeRange && actionType != 4) {
            actionType = 0;
        }
    }

    /**
     * Pulls the target onto a circle of radius 80 (in units of 1024 raw) around the pair's
     * midpoint when it lies outside. Taking sqrtBinary as the square root, ox = 100, oy = 0 gives
     * i = 10000, a factor of 819 and an offset of 81900.
     */
    private static void clampTargetToLink() {
        int m1 = units[actionFirst].x + units[actionSecond].x >> 1;
        int m2 = units[actionFirst].y + units[actionSecond].y >> 1;
        int ox = actionFrom - m1 >> 10;
        int oy = actionTo - m2 >> 10;
        int i = ox * ox + oy * oy;
        if (i > 80 * 80) {
            int len = sqrtBinary(i);

            if (len == 0)
                len = 1;

            len = 320 * 256 / len;

            actionFrom = m1 + ox * len;
            actionTo = m2 + oy * len;
        }
    }

    /**
     * Поворачивает точку действия вокруг концов соединения к допустимому углу
     */
    private static void snapToLinkLine() {
        int dy1 = units[actionFirst].x - units[actionSecond].x;
        int dy2 = units[actionFirst].y - units[actionSecond].y;
        int orientation = computeAngle(actionFrom - units[actionFirst].x >> 10,
                actionTo - units[actionFirst].y >> 10);
        int angle = steerAngle(orientation, 96, dy1, dy2);
        boolean snap = angle != orientation;
        // The table has 512 steps per turn; +128 reads it a quarter turn ahead for the second
        // axis. y is subtracted, so angles grow against the screen's y axis.
        int x = angleTable[angle & 511];
        int y = angleTable[(angle + 128) & 511];
        int dist = actionFrom - units[actionFirst].x >> 10;
        int dist2 = actionTo - units[actionFirst].y >> 10;
        int i = dist * dist + dist2 * dist2;
        int len = sqrtBinary(i);

        actionFrom = units[actionFirst].x + (x * len >> 4);
        actionTo = units[actionFirst].y - (y * len >> 4);

        // The second endpoint is only tried when steering around the first left the angle
        // unchanged.
        if (!snap) {
            int orientation2 = computeAngle(actionFrom - units[actionSecond].x >> 10,
                    actionTo - units[actionSecond].y >> 10);
            angle = steerAngle(orientation2, 96, -dy1, -dy2);
            x = angleTable[angle & 511];
            y = angleTable[(angle + 128) & 511];
            dist = actionFrom - units[actionSecond].x >> 10;
            dist2 = actionTo - units[actionSecond].y >> 10;
            i = dist * dist + dist2 * dist2;
            len = sqrtBinary(i);
            actionFrom = units[actionSecond].x + (x * len >> 4);
            actionTo = units[actionSecond].y - (y * len >> 4);
        }
    }

    /**
     * Обновляет цель действия под курсором и проверяет, достаточно ли она близка
     */
    private static void updateDrag() {
        // Runs only in actionMode 1 or with the camera locked, and only while cooldown is 0.
        if ((actionMode == 1 || cameraLocked) && cooldown == 0) {
            int hx = cameraLocked ? cameraTargetX : homeX;
            int hy = cameraLocked ? cameraTargetY : homeY;

            if (actionType != 3) {
                // Squared reach limits: 36864 = 192*192 with the camera locked, 20736 = 144*144
                // otherwise.
                int dist = cameraLocked ? 36864 : 20736;

                boolean shield;
                int lh = linkHit;

                findNearestUnits(hx, hy);
                // The shield mode needs a unit with flag 0x20 and holdTime 0 within 50 (units of
                // 1024 raw) of the point. The unit moves to actionThird and actionType becomes 3.
                if (actionFirst < 0 || (units[actionFirst].flags & 0x20) == 0
                        || units[actionFirst].holdTime != 0) {
                    shield = false;
                } else {
                    int ox = units[actionFirst].x - hx >> 5;
                    int oy = units[actionFirst].y - hy >> 5;
                    int blen = ox * ox + oy * oy;
                    shield = blen >> 10 < 50 * 50;
                }
                int len = Integer.MAX_VALUE;
                if (shield) {
                    int ox = units[actionFirst].x - hx >> 5;
                    int oy = units[actionFirst].y - hy >> 5;
                    int blln = ox * ox + oy * oy;
                    linkHit = -1;
                    actionThird = actionFirst;
                    actionFirst = -1;
                    actionType = 3;
                    len = blln >> 10;
                } else {
                    findTarget(hx, hy);
                    if (actionFirst != -1 && actionSecond != -1) {
                        Unit a = units[actionFirst];
                        Unit b = units[actionSecond];
                        len = segmentDistance(hx, hy, a.x, a.y, b.x, b.y);
                        // findTarget overwrites linkHit, so the value from before this call is put
                        // back.
                        linkHit = lh;
                    }
                }

                int orientationX = hx - units[playerIndex].x >> 10;
                // The y offset of 30720 moves the reference point off the player unit. A target
                // within 50 of it counts as too close, like one beyond reach.
                int orientationY = hy - (units[playerIndex].y + 30720) >> 10;
                if (len > dist ||
                        orientationX * orientationX + orientationY * orientationY <= 2500) {
                    dirty2 = false;
                    if (!cameraLocked)
                        setTouchTarget(savedX, savedY);
                } else {
                    dirty2 = true;
                }
            } else {
                findNearestUnits(hx, hy);
                int orientationX = units[actionThird].x - hx >> 5;
                int orientationY = units[actionThird].y - hy >> 5;
                int blln = orientationX * orientationX + orientationY * orientationY;
                int len = blln >> 10;

                // In mode 3 a second unit counts only without flag 0x20 and within 50 of the
                // point. len then measures it from actionThird, and beyond 500 squared the pick is
                // dropped.
                if (actionFirst >= 0 && (units[actionFirst].flags & 0x20) == 0) {
                    int dist2 = units[actionFirst].x - hx >> 5;
                    int dist3 = units[actionFirst].y - hy >> 5;
                    if (dist2 * dist2 + dist3 * dist3 >> 10 < 50 * 50) {
                        int dx3 = units[actionFirst].x - units[actionThird].x >> 5;
                        int dy3 = units[actionFirst].y - units[actionThird].y >> 5;
                        blln = dx3 * dx3 + dy3 * dy3;
                        len = blln >> 10;
                    } else {
                        actionFirst = -1;
                    }
                } else {
                    actionFirst = -1;
                }
                if (len > 500 * 500) {
                    actionFirst = -1;
                }
            }
        }
    }
}
