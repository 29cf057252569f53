import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int viewY;
    private static int viewWidth;
    private static byte[] PLTE = "PLTE".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inputBuffer = new byte[90005];
    private static byte[] chunkBuffer = new byte[90005];
    private static int scrollY2 = 0;
    private static int crc = 1;
    private static int level = -1;
    private static int frameCounter;
    private static int cachedFontStamp;
    private static int frameDelta;
    private static int frame = 0;
    private static Graphics graphics2;
    private static boolean isTransitioning;
    private static int blockTimer;
    private static int blockStep;
    private static int cursor;
    private static int activeTab;
    private static int gridLeft;
    private static int hitCount;
    private static int actionTimer;
    private static int animTimer;
    private static int lives;
    private static int coins;
    private static int hitCount2;
    private static int activeNode;
    private static int animPhase2;
    private static int bonusTimer;
    private static String statusText2;
    private static int comboCount;
    private static int hudWidth;
    private static int cooldownTimer;
    private static int boxHeight2;
    private static int exitTimer;
    private static int pauseTimer;
    private static int alignMask;
    private static short[] sineTable;
    private static int angle;
    private static int bannerTimer;
    private static int fadeTarget;
    private static boolean soundEnabled;
    private static Tile[] buttons;
    private static boolean gameOver2;
    private static boolean isFireReady;
    private static boolean bonusActive;
    private static boolean buttonsDirty;
    private static int playerIndex;
    private static int focusIndex;
    private static int nodeCount;
    private static int linkCount;
    private static boolean clearFlag;
    private static boolean collisionFlag;
    private static Unit[] units;
    private static Link[] links;
    private static int scrollX;
    private static int scrollY;
    private static boolean hasLives;
    private static int[] angleTable;
    private static int[] distTable;
    private static boolean cameraLocked;
    private static boolean closeRange;
    private static int[] pathNodes;
    private static Actor[] cells;
    private static int cellCount;
    private static int frameStamp;
    private static boolean[] bulletReady;
    private static int[] nodeTarget;
    private static int bulletCount;
    private static int gameState4;
    private static int spawnCountdown;
    private static int burstRemaining;
    private static int burstEnergy;
    private static int alternateNode;
    private static int[] cooldowns;
    private static int[] delayTimers;
    private static int[] lifeTimers;
    private static int tileSize;
    private static int tileShift;
    private static int mapWidth2;
    private static int mapHeight;
    private static int[] ditherTable;
    private static int ditherPhase;
    private static boolean exiting;
    private static boolean exitConfirmed;
    private static boolean scriptHalted;
    private static int holdTimer2;
    private static int actionMode;
    private static int accumulator;
    private static int blinkPhase2;
    private static int holdTimer3;
    private static int menuDelay;
    private static boolean paused;
    private static boolean drawPhysics;
    private static int orbitSpeed;
    private static int moveIndex;
    private static boolean hintsVisible;
    private static int actionType;
    private static int actionFirst;
    private static int actionSecond;
    private static int frameIndex;
    private static int tickCount;
    private static int animPhase3;
    private static int cooldown;
    private static int lastHealthMark;
    private static int idleTimer;
    private static boolean pendingStart;
    private static boolean introShown;
    private static int bonusLevel;
    private static int enemyCount;
    private static boolean endingFlag;
    private static int kills;
    private static int penalty;
    private static boolean highlightEnabled;
    private static int phaseCode;

    private static void update(int dt) {
        if (exiting) {
            boolean stillExiting;
            // While holdTimer2 runs, the exit stays active. After it expires, the script runs
            // unless it is halted with hasLives set. Assets for the next state load only once the
            // exit is over.
            exitCheck: {
                if (!exiting) {
                    stillExiting = false;
                } else if (!exitConfirmed) {
                    if (holdTimer2 > 0) {
                        if ((holdTimer2 -= dt) > 0) {
                            stillExiting = true;
                            break exitCheck;
                        }
                        holdTimer2 = 0;
                    }
                    if (scriptHalted && hasLives) {
                        stillExiting = true;
                    } else {
                        scriptHalted = false;
                        runScript();
                        stillExiting = exiting;
                    }
                } else {
                    stillExiting = exiting;
                }
            }
            if (!stillExiting) {
                loadStateAssets();
            }
        } else {
            if (pendingStart) {
                pendingStart = false;
                setSpriteFrame(8, 2, true);
                menuDelay = 8;
            }
            if (introShown) {
                introShown = false;
                setSpriteFrame(7, 2, true);
                menuDelay = 7;
            }
        }
        int ticks = 0;
        // The simulation is skipped only while both paused and exiting are set.
        if (!paused || !exiting) {
            animPhase3 += dt;
            accumulator += dt;
            int steps = 0;
            // fixed 33 ms simulation steps
            while (accumulator >= 33) {
                // menuDelay holds a sprite index to wait on. It becomes -1 once that sprite's
                // flags read 0.
                if (menuDelay >= 0 && getSpriteFlags(menuDelay) == 0) {
                    menuDelay = -1;
                }
                updateEffects();
                // Cells are updated only in cooldown 1, or in cooldown 3 while some cell is still
                // near the map.
                if (cooldown == 1 || cooldown == 3 && !noCellsNearby()) {
                    // penalty is a millisecond countdown between spawns. While cells are missing
                    // and it is negative, it is reset to 500 unless hasLives is set. Otherwise it
                    // falls by 33 per step, and a cell spawns each time it drops below zero,
                    // adding 2000.
                    if (penalty < 0 && cellCount < enemyCount) {
                        if (!hasLives) {
                            penalty = 500;
                        }
                    } else {
                        penalty -= 33;
                        while (cellCount < enemyCount && penalty < 0) {
                            penalty += 2000;
                            pickTarget(cellCount);
                            updatePath(cellCount);
                            cells[cellCount].mode = -1;
                            setUnitState2(cellCount, 7);
                            setUnitState(cellCount, 4);
                            // cellCount never stays above 5. The capped pass skips the spawn
                            // effect and sound but still adds 2000 to penalty.
                            if (++cellCount > 5) {
                                cellCount--;
                                continue;
                            }
                            int player = playerIndex;
                            spawnLayerEffect(3, (byte) 1, -1, units[player].x, units[player].y + (tileSize << 1));
                            if (soundEnabled) {
                                sendSpriteCommand(1063, false);
                            }
                        }
                    }
                    int step = 33;
                    if (clearFlag) {
                        findPath(focusIndex, playerIndex, null, 0, nodeTarget, 0);
                    }
                    frameStamp += step;
                    // bulletReady is rebuilt every step: all entries are cleared, then set for
                    // each slot held by one of the five cells, where slot -1 means none.
                    for (int k = 0; k < bulletCount; k++) {
                        bulletReady[k] = false;
                    }
                    for (int k = 0; k < 5; k++) {
                        if (cells[k].slot != -1) {
                            bulletReady[cells[k].slot] = true;
                        }
                    }
                    for (int k = 0; k < enemyCount; k++) {
                        if (k < cellCount) {
                            updateCell(k, step);
                        } else if (clearFlag) {
                            pickTarget(k);
                        }
                    }
                }
                // Physics runs in cooldowns other than 0 and 2, and only while drawPhysics is set.
                if (cooldown != 2 && cooldown != 0 && drawPhysics) {
                    updatePhysics();
                    boolean drifted = false;
                    for (int n = 0; n < nodeCount && !clearFlag; n++) {
                        if (!units[n].removed) {
                            // Subtraction binds before the shift, so drift is measured in units of
                            // 1024. More than 10 on either axis since the anchor sets clearFlag
                            // and re-anchors every node.
                            int dx = units[n].x - units[n].anchorX >> 10;
                            int dy = units[n].y - units[n].anchorY >> 10;
                            if ((dx < 0 ? -dx : dx) > 10 || (dy < 0 ? -dy : dy) > 10) {
                                clearFlag = true;
                                collisionFlag = false;
                                drifted = true;
                                break;
                            }
                        }
                    }
                    if (drifted) {
                        for (int n = 0; n < nodeCount; n++) {
                            units[n].anchorX = units[n].x;
                            units[n].anchorY = units[n].y;
                        }
                    }
                    for (int n = 0; n < linkCount; n++) {
                        if (!links[n].broken && (links[n].flags & 1) == 0) {
                            int tension;
                            int strain;
                            // Tension inside ±4000 gives no strain, and ±4000 to ±7500 maps
                            // linearly onto 0..255. At or past ±7500 strain is full at 255.
                            // Tension 5750 gives (1750 << 8) / 3500 = 128.
                            if ((tension = links[n].tension) < 7500 && tension > -7500) {
                                if (tension > 4000) {
                                    strain = (tension - 4000 << 8) / 3500;
                                } else if (tension < -4000) {
                                    strain = (-tension - 4000 << 8) / 3500;
                                } else {
                                    strain = 0;
                                }
                            } else {
                                strain = 255;
                            }
                            if (strain > 0) {
                                int from = links[n].from;
                                int to = links[n].to;
                                int hot = units[from].heat > 1024 ? 1 : 0;
                                // sparks only between nodes of the same heat state
                                if (hot == (units[to].heat > 1024 ? 1 : 0)) {
                                    int dx = units[to].x - units[from].x;
                                    int dy = units[to].y - units[from].y;
                                    for (int s = 0; s < 3; s++) {
                                        // t picks a point t/256 of the way from the from-node to
                                        // the to-node for each of the three sparks.
                                        int t = nextRandom() & 0xff;
                                        spawnLayerEffect(hot == 0 ? 2 : 3, (byte) (hot == 0 ? 7 : 0), -1, units[from].x + (dx * t >> 8),
                                                units[from].y + (dy * t >> 8));
                                    }
                                }
                                // About half of the strained steps also play one of the sounds
                                // 1108 to 1110.
                                if ((nextRandom() & 0xff) < 128) {
                                    int sound = nextRandom() % 3;
                                    if (soundEnabled) {
                                        sendSpriteCommand(sound + 1108, false);
                                    }
                                }
                            }
                        }
                    }
                }
                if (cooldown != 0) {
                    updateChasers();
                }
                clearFlag = false;
                accumulator -= 33;
                tickCount++;
                steps++;
            }
            if (cooldown != 2 && cooldown != 0 && drawPhysics) {
                // The remainder is kept for interpolation only in physics modes. Otherwise
                // blinkPhase2 keeps its old value.
                blinkPhase2 = accumulator;
            }
            frameIndex++;
            switch (gameState4) {
                case 0:
                    // 65536 is full energy. It drains at 768 per ms in state 0 and fills at 224
                    // per ms in state 1, about 293 ms from empty to full, after which state 2
                    // holds it.
                    if (burstEnergy > 0 && (burstEnergy -= dt * 768) < 0) {
                        burstEnergy = 0;
                    }
                    break;
                case 1:
                    if ((burstEnergy += dt * 224) >= 65536) {
                        burstEnergy = 65536;
                        gameState4 = 2;
                    }
                    break;
                default:
                    break;
            }
            spawnCountdown -= dt;
            // A burst lasts 65536 / 224, about 293 ms. When it ends, energy is set full and three
            // effects spawn around the player.
            if (burstRemaining > 0) {
                if ((burstRemaining -= dt * 224) <= 0) {
                    burstRemaining = 0;
                    burstEnergy = 65536;
                    int player = playerIndex;
                    for (int s = 0; s < 3; s++) {
                        // The random value is masked with 2 * tileSize - 1 before tileSize is
                        // subtracted. For a power-of-two tileSize this spreads the effects over
                        // -tileSize to tileSize - 1.
                        int offset = (nextRandom() & (tileSize << 1) - 1) - tileSize;
                        spawnLayerEffect(1, (byte) 3, -1, units[player].x + offset, units[player].y);
                    }
                    if ((nextRandom() & 0xff) < 64) {
                        sendSpriteCommand(1041, false);
                    }
                }
            } else if (spawnCountdown <= 0 && gameState4 == 0) {
                // The next burst is due 1000 ms plus nextRandom() % 3400 later.
                spawnCountdown = 1000 + nextRandom() % 3400;
                burstRemaining = 65536;
                playNodeSound(playerIndex, false);
            }
            // Slot 1 is only ticked while alternateNode is set. A cooldown of 131072 drains at 224
            // per ms, about 585 ms.
            for (int k = 0; k < (alternateNode != -1 ? 2 : 1); k++) {
                delayTimers[k] -= dt;
                lifeTimers[k] -= dt;
                if (cooldowns[k] > 0) {
                    cooldowns[k] -= dt * 224;
                    if (cooldowns[k] < 0) {
                        cooldowns[k] = 0;
                    }
                } else if (delayTimers[k] < 0) {
                    cooldowns[k] = 131072;
                    delayTimers[k] = 1000 + nextRandom() % 3400;
                }
            }
            // This is the number of steps run this frame, which tickIdleCheck uses to count idle
            // time. It stays 0 when the simulation is skipped.
            ticks = steps;
        }
        if (!exiting) {
            switch (cooldown) {
                case 0:
                    {
                        checkAutoPrompt();
                        if (moveIndex >= bonusLevel - 2 && getSpriteFlags(1) == 1) {
                            setSpriteFlag(1, 262144);
                        } else {
                            clearSpriteFlag(1, 262144);
                        }
                        if (actionMode != 1 && !cameraLocked) {
                            break;
                        }
                        if (actionType != 3) {
                            refreshTarget();
                        }
                        if (!cameraLocked) {
                            scrollWhenIdle(dt);
                        }
                        break;
                    }
                case 1:
                    if (!hasLives) {
                        steerByKeys(dt);
                    }
                    break;
                case 2:
                    // orbitSpeed ramps up at 100 per ms to 65536, taking about 655 ms. dt *
                    // orbitSpeed >> 16 scales the elapsed time by that fraction, so 32768 advances
                    // the orbit at half speed.
                    if (orbitSpeed < 65536 && (orbitSpeed += dt * 100) > 65536) {
                        orbitSpeed = 65536;
                    }
                    advanceOrbit(dt * orbitSpeed >> 16);
                    break;
                case 3:
                    advanceMeter(dt);
                    for (int k = 0; k < 5; k++) {
                        // Cell k switches to state 8 after k * 1024 ms plus up to 2047 ms of
                        // random delay, so the cells change one after another rather than
                        // together.
                        if (animPhase3 - lastHealthMark > (k << 10) + (nextRandom() & 0x7ff)) {
                            setUnitState2(k, 8);
                        }
                    }
                    // Precedence makes this (1 + enemyCount) << 10, which is 1024 ms per cell plus
                    // 1024.
                    if (phaseCode == 6 && animPhase3 - lastHealthMark > 1 + enemyCount << 10) {
                        if (getSpriteFlags(11) == 1) {
                            setSpriteFrame(11, 3, true);
                        }
                        addFade(dt);
                    }
                    if ((noCellsNearby() && phaseCode != 6 || bannerTimer >= 65536 || holdTimer3 <= 0)
                            && ((holdTimer3 -= dt) < 0 || phaseCode == 6 && bannerTimer >= 65536)) {
                        processPendingState();
                    }
                    break;
                case 4:
                    advanceMeter(dt);
                    if ((holdTimer3 -= dt) < 0) {
                        processPendingState();
                    }
                    break;
                case 7:
                    {
                        addFade(frameDelta);
                        if (bannerTimer >= 65536) {
                            processPendingState();
                        }
                        setSpriteFrame(5, 3, true);
                        setSpriteFrame(11, 3, true);
                        break;
                    }
                default:
                    break;
            }
        }
        if (cooldown == 1) {
            tickIdleCheck(ticks);
        }
        stepScroll(dt);
        // Outside cooldown 0, any chosen action is dropped every frame.
        if (cooldown != 0) {
            actionType = 0;
        }
    }

    private static void tickIdleCheck(int ticks) {
        if (endingFlag) {
            setState(3);
            if (kills > 0) {
                sendSpriteCommand(1026, false);
                spawnLayerEffect(2, (byte) 8, -1, units[focusIndex].x, units[focusIndex].y + (1 << tileShift));
            }
            return;
        }
        if (cellCount == enemyCount) {
            boolean allSettled = true;
            for (int i = 0; i < cellCount; i++) {
                // A cell counts as settled when it is in mode 4 or 6, has stuckTime of at least
                // 10, or stands on the node its route lists at its current pathStep. pathNodes
                // holds 100 entries per route.
                if (cells[i].mode == 4 || cells[i].mode == 6 || cells[i].stuckTime >= 10
                        || cells[i].pathStep != -1 && cells[i].node == pathNodes[cells[i].route * 100 + cells[i].pathStep]) {
                    continue;
                }
                allSettled = false;
                break;
            }
            if (allSettled) {
                // every cell has settled: end the round after three idle seconds
                if ((idleTimer += ticks * 33) > 3000) {
                    setState(4);
                    handleClick(32769);
                    return;
                }
                return;
            }
        }
        idleTimer = 0;
    }

    private static boolean noCellsNearby() {
        for (int i = 0; i < cellCount; i++) {
            int cellX = getCellX(i);
            int cellY = getCellY(i);
            // A cell counts as nearby while it is within 3 tiles of the map rectangle on every
            // side.
            if (cellX > -(3 << tileShift) && cellX < (mapWidth2 << tileShift) + (3 << tileShift) && cellY > -(3 << tileShift)
                    && cellY < (mapHeight << tileShift) + (3 << tileShift)) {
                return false;
            }
        }
        return true;
    }

    private static void setPaused(boolean enabled) {
        // This acts only on a change, and handleClick(32774) runs only when switching on.
        if (closeRange != enabled) {
            if (enabled) {
                handleClick(32774);
            }
            closeRange = enabled;
        }
    }

    private static void drawLinks() {
        // blinkPhase2 holds the milliseconds left over after the last fixed 33 ms step, so blend
        // is the part of the next step already elapsed, scaled to 1024. A 16 ms remainder gives
        // 496 and invBlend 528, so nodes are drawn between prevX/prevY and x/y.
        int blend = (blinkPhase2 << 10) / 33;
        int invBlend = 1024 - blend;
        for (int i = 0; i < linkCount; i++) {
            if (!links[i].broken || links[i].fadeTimer > 0) {
                Unit from = units[links[i].from];
                Unit to = units[links[i].to];
                if (links[i].fadeTimer > 0) {
                    links[i].fadeTimer -= frameDelta;
                }
                int fromX = from.x * blend + from.prevX * invBlend >> 10;
                int fromY = from.y * blend + from.prevY * invBlend >> 10;
                int toX = to.x * blend + to.prevX * invBlend >> 10;
                int toY = to.y * blend + to.prevY * invBlend >> 10;
                int worldX1 = fromX + from.offsetX;
                int worldY1 = fromY + from.offsetY;
                int worldX2 = toX + to.offsetX;
                int worldY2 = toY + to.offsetY;
                // One tile of world units (1 << tileShift) becomes 18 pixels. The view is centred
                // at pixel (120, 118), and world Y is negated so that up on the map is up on
                // screen.
                int x1 = ((worldX1 + scrollX) * 18 >> tileShift) + 120;
                int y1 = (-(worldY1 + scrollY) * 18 >> tileShift) + 118;
                int x2 = ((worldX2 + scrollX) * 18 >> tileShift) + 120;
                int y2 = (-(worldY2 + scrollY) * 18 >> tileShift) + 118;
                if (!links[i].broken) {
                    int tension = links[i].tension;
                    int flags = links[i].flags;
                    boolean anchored = (flags & 1) != 0;
                    boolean electric = (flags & 4) != 0;
                    int compressLimit = !electric ? 7500 : 4500;
                    int stretchLimit = !electric ? 7500 : 4500;
                    int stress;
                    // Stress starts at ±2000 and reaches 256 at the limit, which is 7500 for plain
                    // links and 4500 for electric ones. An electric link at tension 3250 gives
                    // (1250 << 8) / 2500 = 128.
                    if (tension < stretchLimit && tension > -compressLimit) {
                        if (tension > 2000) {
                            stress = (tension - 2000 << 8) / (stretchLimit - 2000);
                        } else if (tension < -2000) {
                            stress = (-tension - 2000 << 8) / (compressLimit - 2000);
                        } else {
                            stress = 0;
                        }
                    } else {
                        stress = 256;
                    }
                    if (closeRange) {
                        // closeRange replaces the tension-based stress with sineTable at angle,
                        // shifted by 16384 and divided by 256.
                        stress = sineTable[angle & 0x1ff] + 16384 >> 8;
                    }
                    int dx = x2 - x1;
                    int dy = y2 - y1;
                    int direction = computeAngle(dx, dy);
                    int length;
                    // This keeps the divisions below from dividing by zero when both ends land on
                    // the same pixel.
                    if ((length = approxMagnitude(dx, dy)) < 1) {
                        length = 1;
                    }
                    // Each end is pulled in by about 3 pixels along the line, and length drops by
                    // 7 so the tiled segments fit between the insets. With length at least 1,
                    // segments is at least 1 and the loop draws segments + 1 sprites.
                    int insetX = dx * 3 / length;
                    int insetY = dy * 3 / length;
                    length -= 7;
                    int startX = x1 + insetX;
                    int startY = y1 + insetY;
                    int endX = x2 - insetX;
                    int endY = y2 - insetY;
                    int spanX = dx - (insetX << 1);
                    int spanY = dy - (insetY << 1);
                    int segments;
                    int stepX = (segments = length / 15 + 1) != 0 ? (spanX << 8) / segments : 0;
                    int stepY = segments != 0 ? (spanY << 8) / segments : 0;
                    // The direction is rounded to the nearest multiple of 8 and kept to 32 steps.
                    // Steps 16 to 31 reuse frames 0 to 15, drawn flipped.
                    int dirFrame = direction + 4 >> 3 & 0x1f;
                    int flip = 0;
                    if (dirFrame >= 16) {
                        flip = 1;
                        dirFrame -= 16;
                    }
                    int sprite = dirFrame + (anchored ? 775 : 711);
                    int posX = startX << 8;
                    int posY = startY << 8;
                    if (!anchored && stress > 0) {
                        int doubled;
                        // Doubling saturates at 255. Then stress >> 2 with the low four bits
                        // cleared selects one of four 16-frame bands, so stress 255 adds 48.
                        stress = (doubled = stress << 1) > 255 ? 255 : doubled;
                        sprite += stress >> 2 & ~0xf;
                    }
                    if (!electric) {
                        for (int s = 0; s <= segments; s++) {
                            drawSprite(sprite, posX >> 8, posY >> 8, 3, flip);
                            posX += stepX;
                            posY += stepY;
                        }
                    } else {
                        // Each colour channel is passed stress out of 255 with endpoints (89, 117,
                        // 39) and (255, 0, 0).
                        int red = lerpInt(89, 255, stress, 255);
                        int green = lerpInt(117, 0, stress, 255);
                        int blue = lerpInt(39, 0, stress, 255);
                        graphics2.setColor(red << 16 | green << 8 | blue);
                        drawThickLine(startX, startY, endX, endY, 2, false);
                        int lineX = endX - startX;
                        int lineY = endY - startY;
                        int lineLength;
                        int unitX = (lineLength = approxMagnitude(lineX, lineY)) > 0 ? (lineX << 8) / lineLength : 0;
                        int unitY = lineLength > 0 ? (lineY << 8) / lineLength : 0;
                        int along = 0;
                        int dither = ditherPhase & 0x1f;
                        // sparks scattered along the line, alternating sides
                        for (int s = 0; s < 16 && (along += ditherTable[dither++]) < 256; s++) {
                            dither &= 0x1f;
                            int sparkX = startX + (lineX * along >> 8);
                            int sparkY = startY + (lineY * along >> 8);
                            int jitter = dither * dither + dither & 0xf;
                            // unitX and unitY are scaled by 256, so the side offset is at most 15
                            // * 2 * 256 >> 11 = 3 pixels from the line.
                            int normalX = unitY * jitter << 1 >> 11;
                            int normalY = -unitX * jitter << 1 >> 11;
                            drawSprite(946 + (jitter & 3), sparkX + ((dither & 1) == 0 ? normalX : -normalX),
                                    sparkY + ((dither & 1) == 0 ? normalY : -normalY), 3, 0);
                        }
                        ditherPhase += 5;
                    }
                    if (!anchored && !electric) {
                        int glow = stress > 255 ? 255 : stress;
                        int midDx = endX - startX;
                        int midDy = endY - startY;
                        int midFrame = (computeAngle(midDx, midDy) & 0x1ff) + 4 >> 3 & 0x1f;
                        int midFlip = 0;
                        if (midFrame >= 16) {
                            midFlip = 1;
                            midFrame -= 16;
                        }
                        drawSprite(midFrame + (glow >> 2 & ~0xf) + 791, startX + (midDx >> 1), startY + (midDy >> 1), 3, midFlip);
                    }
                } else {
                    int shade = 510 * links[i].fadeTimer / 150 & 0xff;
                    graphics2.setColor(shade | shade << 8 | shade << 16);
                    drawThickLine(x1, y1, x2, y2, 2, false);
                }
            }
        }
    }

    private static void drawBodies() {
        int blend = (blinkPhase2 << 10) / 33;
        int invBlend = 1024 - blend;
        int coinsLeft = bonusLevel - moveIndex;
        for (int i = 0; i < nodeCount; i++) {
            if (!units[i].removed) {
                boolean canAfford = false;
                boolean selectable = false;
                if (highlightEnabled) {
                    // actionType 4 marks its two nodes as selectable. actionType 2 needs at least
                    // 1 coin left and actionType 1 at least 2, where coins left is bonusLevel
                    // minus moveIndex. Nodes with flag 1 are never highlighted.
                    if (actionType == 4 && (i == actionFirst || i == actionSecond) && (units[i].flags & 1) == 0 && !closeRange) {
                        selectable = true;
                    } else if ((actionType == 2 || actionType == 1) && (i == actionFirst || i == actionSecond) && (units[i].flags & 1) == 0
                            && (actionType == 2 && coinsLeft >= 1 || actionType == 1 && coinsLeft >= 2)) {
                        canAfford = true;
                    }
                }
                int drawX = units[i].x * blend + units[i].prevX * invBlend >> 10;
                int drawY = units[i].y * blend + units[i].prevY * invBlend >> 10;
                int worldX = drawX + units[i].offsetX;
                int worldY = drawY + units[i].offsetY;
                int screenX = ((worldX + scrollX) * 18 >> tileShift) + 120;
                int screenY = (-(worldY + scrollY) * 18 >> tileShift) + 118;
                // Nodes with flag 4 are not drawn. Flag 1 picks one of three fixed sprites, and
                // flag 0x80 adds 3 only to nodes without flag 1.
                if ((units[i].flags & 4) == 0) {
                    int sprite = 1022;
                    if ((units[i].flags & 1) != 0) {
                        if ((units[i].flags & 0x200) != 0) {
                            sprite = 1028;
                        } else if ((units[i].flags & 0x20) == 0) {
                            sprite = 1031;
                        } else {
                            sprite = 1032;
                        }
                    }
                    if (sprite == 1022) {
                        int age;
                        // The base sprite gets 3 for a node just hit, falling to 0 as angle moves
                        // 500 past lastHitTime. An age of 250 gives 750 / 500 = 1.
                        sprite += (500 - ((age = angle - units[i].lastHitTime) > 500 ? 500 : age)) * 3 / 500;
                    }
                    if ((units[i].flags & 0x80) != 0 && (units[i].flags & 1) == 0) {
                        sprite += 3;
                    }
                    // Highlight sprites replace all others only while hints are visible in
                    // cooldown 0 with an action chosen.
                    if (hintsVisible && highlightEnabled && cooldown == 0 && actionType != 0) {
                        if (selectable) {
                            sprite = 1034;
                        } else if (canAfford) {
                            sprite = 1033;
                        }
                    }
                    drawSprite(sprite, screenX, screenY, 3, 0);
                }
            }
        }
    }
}
