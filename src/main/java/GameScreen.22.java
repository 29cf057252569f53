import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] rgbBuffer;
    private static int rgbLength;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inputBuffer = new byte[90005];
    private static byte[] chunkBuffer = new byte[90005];
    private static int inputOffset = 0;
    private static int bitBuffer;
    private static int bitCount;
    private static int chunkOffset;
    private static int chunkRemaining;
    private static int imageWidth;
    private static int imageHeight;
    private static int bitDepth;
    private static int colorType;
    private static int rowLength;
    private static int decodedRows = 0;
    private static Graphics graphics;
    private static boolean running = false;
    private static int viewWidth;
    private static int viewHeight;
    private static int keyStates;
    private static int keyPressed;
    private static int keyReleased;
    private static int lastKey;
    private static int gameMode;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static String statusText;
    /** 512-entry sine table, 1.0 == 16384 */
    private static short[] sineTable;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static Level level;
    private static Unit[] units;
    private static int cameraX;
    private static int cameraY;
    private static int[] effectFlags;
    private static int[] effectSprites;
    private static int pointerX;
    private static int pointerY;
    private static boolean cursorActive;
    private static int cursorX;
    private static int cursorY;
    private static int cursorSpriteNormal;
    private static int cursorSpriteAlt;
    private static int cursorFlashTimer;
    private static int pointerMode;
    private static int pointerCharge;
    private static int pointerAngle;
    private static boolean closeRange;
    /** x, y, countdown per smoke source */
    private static int[] smokeSrcPoints;
    /** x, y, width, countdown per fire source */
    private static int[] fireSrcPoints;
    private static int smokeSrcCount;
    private static int fireSrcCount;
    /** fromX, fromY, toX, toY, length per entry */
    private static int[] pathCandidates;
    private static int pathCandidatesCount;
    /** Animations stored one after another, each as a frame count followed by its frames */
    private static int[] animData;
    private static int currentActor;
    private static boolean actorFlipped;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static Actor[] actors;
    private static int frameNumber;
    private static int selectedPart;
    private static int halfCell;
    private static int cellShift;
    private static int gridWidth;
    private static int gridHeight;
    private static int endTimer;
    private static int keyHeld;
    private static int effectTime;
    private static int frameCounter;
    private static int gameTime;
    private static int overlayState;
    private static boolean idleCursor;
    private static int groundY;

    /**
     * Draws at most channel.active effects. Free slots hold type -1 and are skipped, and the loop
     * returns once that many live slots are drawn. Positions move by velocity times effectTime
     * without being stored back.
     */
    private static void drawChannel(Channel channel, int originX, int originY) {
        if (channel.active > 0) {
            int drawn = 0;
            for (int slot = 0; slot < channel.slots; slot++) {
                byte type;
                if ((type = channel.types[slot]) != -1) {
                    int x = channel.posX[slot] + channel.velX[slot] * effectTime;
                    int y = channel.posY[slot] + channel.velY[slot] * effectTime;
                    int screenX;
                    int screenY;
                    // World-space effects keep 8 fractional bits, map 1 << cellShift units to 18
                    // pixels and flip y. Pixel-space effects keep 18 fractional bits and do not
                    // flip y.
                    if (!channel.pixelSpace) {
                        screenX = originX + ((x >> 8) * 18 >> cellShift);
                        screenY = originY - ((y >> 8) * 18 >> cellShift);
                    } else {
                        screenX = originX + (x >> 18);
                        screenY = originY + (y >> 18);
                    }
                    if ((effectFlags[type] & 0x4000) == 0) {
                        // The upper 16 bits of phase pick the sprite frame.
                        int frame = channel.phase[slot] >> 16;
                        drawSprite(effectSprites[type] + frame, screenX, screenY, 3, 0);
                        // Types 28 and 29 get a second sprite pinned to groundY, whatever their
                        // own height.
                        if (type == 28 || type == 29) {
                            drawSprite(1003, screenX, groundY, 3, 0);
                        }
                    } else {
                        int start = getAnimStart(17);
                        int frameCount = getAnimFrameCount(17);
                        // phase is a 16-bit fraction of one pass through animation 17. For
                        // example, 4 frames at phase 0x6000 give position 0x18000, which is frame
                        // 1 blended halfway toward frame 2. After the last frame the blend wraps
                        // to frame 0.
                        int position = frameCount * channel.phase[slot];
                        int index = position >> 16;
                        int poseA = animData[start + index];
                        int poseB = animData[start + (index >= frameCount - 1 ? 0 : index + 1)];
                        currentActor = -1;
                        selectedPart = -1;
                        drawBlendedFrame(0, poseA, poseB, position & 0xffff, screenX, screenY, 1024, 0);
                    }
                    drawn++;
                    if (drawn >= channel.active) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * active drops before any removal behaviour runs. The slot is freed only after the switch has
     * read its position. Flag 0x2000 in effectFlags turns on the type-specific behaviour.
     */
    private static void removeEffect(Channel channel, int slot) {
        channel.active--;
        byte type = channel.types[slot];
        if ((effectFlags[type] & 0x2000) != 0) {
            switch (type) {
                case 5:
                    {
                        // count the effects of this type still in the channel
                        byte countedType = type;
                        Channel counted = channel;
                        int remaining;
                        // The slot being removed still holds its type, so it is part of this
                        // count. A count of 1 means no other effect of this type was found before
                        // the loop stopped.
                        if (countedType >= 0) {
                            int found = 0;
                            for (int i = 0; i < counted.slots; i++) {
                                if (counted.types[i] == countedType) {
                                    found++;
                                }
                                if (found == counted.active) {
                                    break;
                                }
                            }
                            remaining = found;
                        } else {
                            remaining = counted.active;
                        }
                        // When the last type 5 effect goes, a running end timer is cut to 1.
                        if (remaining == 1 && endTimer > 0) {
                            endTimer = 1;
                        }
                        break;
                    }
                case 8:
                    {
                        // Drops the 8 fractional bits before spawning at this point.
                        int x = channel.posX[slot] >> 8;
                        int y = channel.posY[slot] >> 8;
                        addEffect(channel, (byte) 9, -1, x, y, 0, 0);
                        playSound(1027, false);
                        for (int i = 0; i < 24; i++) {
                            spawnEffect(1, (byte) 10, -1, x, y);
                        }
                        break;
                    }
                case 15:
                    addEffect(channel, (byte) 6, -1, channel.posX[slot] >> 8, channel.posY[slot] >> 8, 0, 40);
                    break;
                case 28:
                    {
                        // Type 28 keeps 18 fractional bits, like pixel-space effects. Its burst is
                        // placed on groundY, not at its own height.
                        int x = channel.posX[slot] >> 18;
                        for (int i = 0; i < 4; i++) {
                            spawnEffect(0, (byte) 29, -1, x, groundY);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        channel.types[slot] = -1;
    }

    private static void resetCursor() {
        closeRange = false;
        cursorActive = false;
        pointerX = 0;
        pointerY = 0;
        cursorX = 0;
        cursorY = 0;
        pointerMode = 0;
        pointerCharge = 0;
        pointerAngle = 0;
        cursorSpriteNormal = 706;
        cursorSpriteAlt = 706;
        cursorFlashTimer = 0;
    }

    private static void setPointerMode(int mode) {
        if (pointerMode != mode) {
            pointerCharge = 0;
            pointerMode = mode;
        }
    }

    /**
     * pointerAngle wraps at 16 bits. pointerCharge climbs by 224 per dt and stops at 65536, so
     * from 0 it is full after about 293 dt.
     */
    private static void updateCursor(int dt) {
        pointerAngle = (pointerAngle + dt) & 0xffff;
        if (pointerCharge < 65536 && (pointerCharge += dt * 224) >= 65536) {
            pointerCharge = 65536;
        }
        if (cursorFlashTimer > 0) {
            cursorFlashTimer -= dt;
        }
        if (cursorActive) {
            // Held-key bits 1 and 2 decrease and increase x, and bits 8 and 4 decrease and
            // increase y, each by dt << 8. Any of these bits clears idleCursor.
            if ((keyHeld & 1) != 0) {
                cursorX -= dt << 8;
            }
            if ((keyHeld & 2) != 0) {
                cursorX += dt << 8;
            }
            if ((keyHeld & 8) != 0) {
                cursorY -= dt << 8;
            }
            if ((keyHeld & 4) != 0) {
                cursorY += dt << 8;
            }
            if ((keyHeld & 0xf) != 0) {
                idleCursor = false;
            }
            // Keeps the cursor within 0 to grid size << cellShift on both axes. The pointer then
            // follows it.
            if (cursorX < 0) {
                cursorX = 0;
            }
            if (cursorX > gridWidth << cellShift) {
                cursorX = gridWidth << cellShift;
            }
            if (cursorY < 0) {
                cursorY = 0;
            }
            if (cursorY > gridHeight << cellShift) {
                cursorY = gridHeight << cellShift;
            }
            pointerX = cursorX;
            pointerY = cursorY;
        }
    }

    /**
     * Draws nothing while overlayState is non-zero. Screen position is (world + camera) * 18 >>
     * cellShift, offset by 120 and 118, with y flipped. For example, with cellShift 8 a sum of 512
     * lands 36 pixels right of 120.
     */
    private static void drawCursor() {
        if (overlayState == 0) {
            if (pointerMode != 0) {
                int angle = 0;
                int sprite = -1;
                int x = ((pointerX + cameraX) * 18 >> cellShift) + 120;
                int y = (-(pointerY + cameraY) * 18 >> cellShift) + 118;
                switch (pointerMode) {
                    case 1:
                        sprite = 658;
                        angle = pointerAngle << 5;
                        drawSprite(1033, x, y, 3, 0);
                        break;
                    case 2:
                        sprite = 658;
                        angle = pointerAngle * 48;
                        drawSprite(1033, x, y, 3, 0);
                        break;
                    case 3:
                        sprite = 658;
                        angle = pointerAngle << 5;
                        break;
                    case 4:
                        angle = pointerAngle * -64;
                        sprite = 674;
                        break;
                    case 5:
                        sprite = 690;
                        break;
                    case 6:
                        // Graphics.setColor takes 0xRRGGBB, so 255 is pure blue.
                        graphics.setColor(255);
                        graphics.fillRect(x - 5, y - 5, 10, 10);
                        break;
                    default:
                        return;
                }
                if (closeRange) {
                    cursorSpriteNormal = 710;
                } else if (pointerMode == 4) {
                    cursorSpriteNormal = 708;
                } else {
                    cursorSpriteNormal = 706;
                }
                // The first term rises over a quarter turn as charge reaches 32768 and then holds
                // at 16384. The second term adds a wobble that fades to zero at full charge. So
                // the radius runs from 0 at charge 0 to 21 at charge 65536.
                int radius = 21
                        * (sineTable[(pointerCharge > 32768 ? 32768 : pointerCharge) >> 8 & 0x1ff]
                                + (sineTable[pointerCharge >> 7 & 0x1ff] * (65536 - pointerCharge) >> 17))
                        >> 14;
                // Only the low 16 bits of angle matter. 65536 is one full turn, which is 512 table
                // entries and 16 sprite frames through frame >> 1.
                int phase = angle << 9 >> 16;
                int frame = 16 - (angle << 5 >> 16);
                if (sprite != -1) {
                    // four sprites spaced a quarter turn apart around the pointer
                    for (int i = 0; i < 4; i++) {
                        // The index offset by 128 reads the cosine, a quarter turn ahead.
                        drawSprite(sprite + (frame >> 1 & 0xf), x + (sineTable[phase & 0x1ff] * radius >> 14),
                                y + (sineTable[phase + 128 & 0x1ff] * radius >> 14), 3, 0);
                        // Eight steps of frame make four sprite frames, matching the quarter turn
                        // added to phase.
                        frame -= 8;
                        phase += 128;
                    }
                }
            }
            if (cursorActive) {
                int x = ((cursorX + cameraX) * 18 >> cellShift) + 120;
                int y = (-(cursorY + cameraY) * 18 >> cellShift) + 118;
                // Shows the alternate sprite while the timer set by flashCursor runs.
                drawSprite(cursorFlashTimer > 0 ? cursorSpriteAlt : cursorSpriteNormal, x, y, 20, 0);
            }
        }
    }

    /**
     * Does nothing at close range. Otherwise it shows the alternate sprite for 200 time units: 709
     * in mode 4 and 707 in any other mode.
     */
    private static void flashCursor() {
        if (!closeRange) {
            switch (pointerMode) {
                case 4:
                    cursorFlashTimer = 200;
                    cursorSpriteAlt = 709;
                    return;
                default:
                    cursorFlashTimer = 200;
                    cursorSpriteAlt = 707;
                    break;
            }
        }
    }

    /**
     * Each source counts down by dt and fires once it goes below zero. It then restarts with a
     * random delay: smoke at 3600 + nextRandom() % 6000, emitting one effect, and fire at 200 +
     * nextRandom() % 600, emitting eight.
     */
    private static void updateSources(int dt) {
        for (int i = 0; i < smokeSrcCount * 3; i += 3) {
            smokeSrcPoints[i + 2] -= dt;
            if (smokeSrcPoints[i + 2] < 0) {
                smokeSrcPoints[i + 2] = 3600 + nextRandom() % 6000;
                spawnEffect(3, (byte) 0, -1, smokeSrcPoints[i], smokeSrcPoints[i + 1]);
            }
        }
        for (int i = 0; i < fireSrcCount << 2; i += 4) {
            fireSrcPoints[i + 3] -= dt;
            if (fireSrcPoints[i + 3] < 0) {
                fireSrcPoints[i + 3] = 200 + nextRandom() % 600;
                // The stored width is never zero, because addFireSource rejects width 1 or less.
                // So this modulo cannot divide by zero.
                int offset = nextRandom() % fireSrcPoints[i + 2];
                for (int j = 0; j < 8; j++) {
                    spawnEffect(1, (byte) 15, -1, fireSrcPoints[i] + offset, fireSrcPoints[i + 1]);
                }
            }
        }
    }

    /**
     * Holds at most 32 sources (96 ints). The point sits at the cell centre. The random first
     * countdown staggers sources that are added together.
     */
    private static void addSmokeSource(int cellX, int cellY) {
        if (smokeSrcCount < 32) {
            int base = 3 * smokeSrcCount;
            smokeSrcPoints[base] = (cellX << cellShift) + halfCell;
            smokeSrcPoints[base + 1] = (cellY << cellShift) + halfCell;
            smokeSrcPoints[base + 2] = nextRandom() % 6000;
            smokeSrcCount++;
        }
    }

    /**
     * Holds at most 8 sources (32 ints). The stored width is width - 1 cells in world units: the
     * spread from the first cell's centre over which bursts land.
     */
    private static void addFireSource(int cellX, int cellY, int width) {
        if (width > 1 && fireSrcCount < 8) {
            int base = 4 * fireSrcCount;
            fireSrcPoints[base] = (cellX << cellShift) + halfCell;
            fireSrcPoints[base + 1] = (cellY << cellShift) + halfCell;
            fireSrcPoints[base + 2] = width - 1 << cellShift;
            fireSrcPoints[base + 3] = nextRandom() % 600;
            fireSrcCount++;
        }
    }

    private static void spawnSparkBetween(int ignored, int from, int to) {
        int x = units[from].x;
        int y = units[from].y;
        int dx = units[to].x - x;
        int dy = units[to].y - y;
        // t is an 8-bit fraction, so the spark lands anywhere from the first unit up to 255/256 of
        // the way to the second.
        int t = nextRandom() & 0xff;
        spawnEffect(1, (byte) 2, -1, x + (dx * t >> 8), y + (dy * t >> 8));
    }

    private static void spawnEffectLine(int type, int layer, int from, int to, int count, boolean shake) {
        int x = units[from].x;
        int y = units[from].y;
        int dx = units[to].x - x;
        int dy = units[to].y - y;
        // count must be positive. The points start at the first unit and stop short of the second:
        // count 4 gives step 64 and fractions 0, 1/4, 1/2 and 3/4. Above 256, step is 0 and every
        // point lands on the first unit.
        int step = 256 / count;
        for (int i = 0; i < count; i++) {
            spawnEffect(layer, (byte) type, -1, x + (dx * step * i >> 8), y + (dy * step * i >> 8));
        }
        if (shake) {
            shakeScreen(100);
        }
    }

    private static void spawnUnitBurst(int unit) {
        // Spawns on even frames only, which halves the rate, and only while the unit's state is 0.
        if (units[unit].state == 0 && (frameCounter & 1) == 0) {
            spawnEffect(1, (byte) 6, -1, units[unit].x, units[unit].y);
        }
    }

    private static void spawnUnitFlash(int unit) {
        if ((frameCounter & 1) == 0) {
            spawnEffect(3, (byte) 11, -1, units[unit].x, units[unit].y);
        }
    }

    private static void spawnUnitHit(int unit, boolean forceSound) {
        spawnEffect(3, (byte) 1, -1, units[unit].x, units[unit].y);
        // A roll below 64 plays the sound one time in four. The roll's low bit picks 1056 or 1057.
        int roll = nextRandom() & 0xff;
        if (forceSound || roll < 64) {
            playSound(1056 + (roll & 1), false);
        }
    }

    private static void spawnFlashAt(int x, int y) {
        spawnEffect(3, (byte) 11, -1, x, y);
    }

    private static void spawnConfettiAt(int x, int y) {
        spawnEffect(1, (byte) 23, -1, x, y);
    }

    private static void spawnUnitMarker(int unit) {
        spawnEffect(1, (byte) 4, -1, units[unit].x, units[unit].y);
    }

    private static void spawnLinkEffect(int from, int to) {
        // When both units are above mass 1024, the line uses type 0 on layer 3. Any lighter pair
        // uses type 1 on layer 1.
        int heavy = units[from].mass > 1024 && units[to].mass > 1024 ? 1 : 0;
        spawnEffectLine(heavy == 0 ? 1 : 0, heavy == 0 ? 1 : 3, from, to, 4, false);
    }

    private static void explode(int x, int y, int debrisCount) {
        playSound(1042, false);
        spawnEffect(1, (byte) 16, -1, x, y);
        for (int i = 0; i < debrisCount; i++) {
            spawnEffect(1, (byte) 15, -1, x, y);
        }
    }

    /**
     * Holds at most 16 candidates of 5 ints each. Length is the absolute value of the summed x and
     * y differences, shifted down by 3: dx 800 and dy -200 give 75. Candidates of length 16384 or
     * more are dropped.
     */
    private static void addPathCandidate(int toX, int toY, int fromX, int fromY) {
        if (pathCandidatesCount < 16) {
            int base = pathCandidatesCount * 5;
            int length;
            if ((length = abs(toX - fromX + (toY - fromY)) >> 3) < 16384) {
                pathCandidates[base] = fromX;
                pathCandidates[base + 1] = fromY;
                pathCandidates[base + 2] = toX;
                pathCandidates[base + 3] = toY;
                pathCandidates[base + 4] = length;
                pathCandidatesCount++;
                // A short candidate gets a marker only when frameCounter plus the new count is
                // even, so about every other one.
                if (length < 8192 && (frameCounter + pathCandidatesCount & 1) == 0) {
                    spawnEffect(3, (byte) 22, -1, toX, toY);
                }
            }
        }
    }

    /**
     * A pendingY of -1 turns off the blend from the previous pose on the next state.
     */
    private static void resetActorBlend(int actor) {
        actors[actor].stateStart = gameTime;
        actors[actor].pendingY = -1;
    }

    /**
     * State 4 is ignored while in an idle state 7 to 14; otherwise it becomes a random idle state.
     * States 1, 3, 20, 21 and 25 never replace one another, and 23 is ignored while in 24. The
     * last drawn pose is kept in pendingY so drawAnimation can blend from it.
     */
    private static void setActorState(int actor, int state) {
        if (actors[actor].state != state) {
            if (state == 4 && actors[actor].state <= 14 && actors[actor].state >= 7) {
                return;
            }
            if ((state == 1 || state == 3 || state == 21 || state == 20 || state == 25)
                    && (actors[actor].state == 1 || actors[actor].state == 3 || actors[actor].state == 21
                            || actors[actor].state == 20 || actors[actor].state == 25)) {
                return;
            }
            if (state == 23 && actors[actor].state == 24) {
                return;
            }
            actors[actor].state = state == 4 ? randomIdleState() : state;
            actors[actor].stateStart = gameTime;
            actors[actor].stateFrame = frameNumber;
            actors[actor].pendingY = actors[actor].nextY;
        }
    }

    private static int getAnimFrameCount(int anim) {
        int start;
        if ((start = getAnimStart(anim)) == -1) {
            return -1;
        }
        return animData[start - 1];
    }

    /**
     * Returns the index of the first frame of anim, or -1 when anim lies past the end of animData.
     * The frame count sits just before that index.
     */
    private static int getAnimStart(int anim) {
        int pos = 0;
        int index = 0;
        // skip over the preceding animations
        for (; index < anim && pos < animData.length; pos += animData[pos] + 1, index++) {}
        if (pos >= animData.length) {
            return -1;
        }
        return pos + 1;
    }

    /** mode 0 loops, 1 clamps, 2 plays forward then backward */
    private static void drawAnimation(int actor, int x, int y, int anim, int time, int mode) {
        // time is 16.16 fixed point, and 65536 is one pass from the first frame to the last. For
        // example, 5 frames at time 40960 give position 163840, which is frame 2 blended halfway
        // to frame 3.
        int start = getAnimStart(anim);
        int end = start + getAnimFrameCount(anim) - 1;
        int span = end - start;
        int lastFrame = abs(span);
        int reversed = 0;
        if (mode == 2) {
            // Mode 2 repeats every 131072. The second half mirrors the first, and the pending pose
            // then goes on poseB.
            if ((time &= 0x1ffff) >= 65536) {
                time = 131072 - time;
                reversed = 1;
            }
            // Keeps position below lastFrame << 16, so the modulo does not jump to frame 0 at the
            // turn.
            if (time == 65536) {
                time--;
            }
        }
        int position = time * lastFrame;
        if (mode == 0) {
            position = position % (lastFrame + 1 << 16);
        } else if (mode == 2) {
            position = position % (lastFrame << 16);
        } else if (mode == 1) {
            int clamped = position < 0 ? 0 : position;
            // Mode 1 holds the last frame. frameB then wraps to the first frame, but blend is 0
            // there.
            position = clamped > lastFrame << 16 ? lastFrame << 16 : clamped;
        }
        int frameA = start + (position >> 16);
        int frameB = frameA + 1;
        int blend = position & 0xffff;
        if (frameB > end) {
            frameB -= span + 1;
        }
        int poseA = animData[frameA];
        int poseB = animData[frameB];
        if (actor >= 0) {
            // blend from the previous pose during the first 100 ms of a new state
            int elapsed;
            // For 100 time units after a state change, the animation blends in from the pose last
            // drawn. At 50 units the blend is 32768.
            if ((elapsed = gameTime - actors[actor].stateStart) < 100 && actors[actor].pendingY != -1) {
                if (reversed == 0) {
                    poseA = actors[actor].pendingY;
                } else {
                    poseB = actors[actor].pendingY;
                }
                blend = (elapsed << 16) / 100;
            }
            actors[actor].nextY = poseB;
        }
        currentActor = actor;
        int capped = blend > 65535 ? 65535 : blend;
        int clampedBlend = capped < 0 ? 0 : capped;
        if (x != -1 && y != -1) {
            boolean mirrorable = actor != -1 ? actors[actor].mirrorable : false;
            int state;
            // States 14, 22, 23 and 24 are never mirrored.
            actorFlipped = mirrorable
                    && ((state = actors[actor].state) != 22 && state != 23 && state != 24 && state != 14);
            drawOffsetX = 0;
            drawOffsetY = 0;
            drawBlendedFrame(0, poseA, poseB, clampedBlend, ((x + cameraX) * 18 >> cellShift) + 120,
                    (-(y + cameraY) * 18 >> cellShift) + 118, 1024, actor != -1 && actorFlipped ? 4 : 0);
            // Converts the vertical draw offset from pixels back to world units, the inverse of *
            // 18 >> cellShift.
            actors[actor].offset = (drawOffsetY << cellShift) / 18;
        } else {
            drawBlendedFrame(0, poseA, poseB, clampedBlend, 0, 0, 1024, 0);
        }
        currentActor = -1;
    }

    /**
     * Returns one of the idle states 7 to 14.
     */
    private static int randomIdleState() {
        return 7 + (nextRandom() & 7);
    }

    /**
     * A timed state that finishes is replaced by a random idle state, and the switch runs again
     * for the new state. States 0, 1, 2, 3, 5, 6, 20, 21, 24, 25 and 28 never end here.
     */
    private static void drawActor(int actor, int x, int y) {
        while (true) {
            int lift = 0;
            int elapsed = gameTime - actors[actor].stateStart;
            int anim;
            int time;
            int mode;
            switch (actors[actor].state) {
                case 0:
                    anim = 11;
                    // One loop takes about 1067 elapsed units.
                    time = ((elapsed * 3 << 13) / 400) & 0xffff;
                    mode = 0;
                    break;
                case 1:
                    anim = 9;
                    // One pass takes 400 units, then the last frame is held.
                    time = (elapsed << 16) / 400;
                    mode = 1;
                    break;
                case 2:
                    anim = 8;
                    time = elapsed << 7;
                    mode = 0;
                    break;
                case 3:
                    anim = 10;
                    time = (elapsed << 16) / 400;
                    mode = 1;
                    break;
                case 5:
                    anim = 12;
                    time = elapsed << 6;
                    mode = 0;
                    break;
                case 6:
                    anim = 7;
                    time = elapsed << 7;
                    mode = 1;
                    break;
                case 8:
                    anim = 1;
                    time = elapsed << 8;
                    mode = 1;
                    // After one pass of anim 1 (256 units), anim 13 plays forward and back until
                    // six passes in all.
                    if (time > 65536) {
                        anim = 13;
                        mode = 2;
                    }
                    if (time > 393216) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 9:
                    anim = 2;
                    time = elapsed << 8;
                    mode = 1;
                    if (time > 65536) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 10:
                    anim = 3;
                    time = elapsed << 8;
                    mode = 2;
                    if (time > 131072) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 11:
                    anim = 4;
                    time = elapsed << 7;
                    mode = 1;
                    if (time > 65536) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 12:
                    anim = 5;
                    time = elapsed << 8;
                    mode = 2;
                    if (time > 131072) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 13:
                    anim = 6;
                    time = elapsed << 7;
                    mode = 1;
                    // Parabolic hop: with t = time >> 6 running from 0 to 1024, lift is 240 * (t -
                    // t * t / 1024), peaking at 61440 when t is 512. Larger y draws higher on
                    // screen.
                    lift = 0 + 0 * (time >> 6) + 240 * ((time >> 6) - ((time >> 6) * (time >> 6) >> 10));
                    if (time > 65536) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 14:
                    anim = 20;
                    time = elapsed << 6;
                    mode = 1;
                    if (time > 65536) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 20:
                    anim = 14;
                    time = (elapsed << 16) / 400;
                    mode = 1;
                    break;
                case 21:
                    anim = 15;
                    time = (elapsed << 16) / 400;
                    mode = 1;
                    break;
                case 22:
                    anim = 16;
                    time = elapsed * 3 << 5;
                    mode = 1;
                    // This hop is five quarters of the one above, peaking at 76800, over a pass of
                    // about 683 units.
                    lift = 5 * (0 + 0 * (time >> 6) + 240 * ((time >> 6) - ((time >> 6) * (time >> 6) >> 10))) >> 2;
                    if (time > 65536) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
                case 23:
                    anim = 18;
                    time = elapsed * 3 << 5;
                    mode = 1;
                    // After one and a half passes the state becomes 24, but this call still draws
                    // anim 18 clamped on its last frame.
                    if (time > 98304) {
                        setActorState(actor, 24);
                    }
                    break;
                case 24:
                    anim = 19;
                    mode = 0;
                    time = elapsed << 5;
                    break;
                case 25:
                    anim = 21;
                    time = (elapsed << 16) / 400;
                    mode = 1;
                    break;
                case 27:
                    anim = 23;
                    time = elapsed << 8;
                    mode = 1;
                    if (time > 65536) {
                        // Anim 24 then loops at double speed. The state ends after 8 loops, about
                        // 1280 elapsed units in all.
                        time = (time - 65536) << 1;
                        anim = 24;
                        mode = 0;
                        if (time > 524288) {
                            setActorState(actor, randomIdleState());
                            continue;
                        }
                    }
                    break;
                case 28:
                    anim = 25;
                    time = elapsed << 8;
                    mode = 1;
                    if (time > 65536) {
                        // Anim 26 loops at 0.35 of anim 25's speed and never ends.
                        time = ((time - 65536) >> 1) * 7 / 10;
                        anim = 26;
                        mode = 0;
                    }
                    break;
                default:
                    anim = 0;
                    time = elapsed << 6;
                    mode = 0;
                    // Any other state plays anim 0 for four loops (4096 units) and then goes idle.
                    if (time > 262144) {
                        setActorState(actor, randomIdleState());
                        continue;
                    }
                    break;
            }
            drawAnimation(actor, x, y + lift, anim, time, mode);
            return;
        }
    }
}
