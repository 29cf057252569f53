import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * These are the four-byte PNG chunk type names.
     */
    private static byte[] PLTE_TYPE = "PLTE".getBytes();
    private static byte[] pngTransparencyChunk = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inputBuffer = new byte[90005];
    private static int bufferLength;
    private static byte[] chunkBuffer = new byte[90005];
    private static int readPos = 0;
    private static int writePos = 0;
    private static int blockMode = 1;
    private static int pendingChunk = -1;

    private static int lastKey;
    private static int frameCounter;
    private static int boardWidth;
    private static DataInputStream resourceStream;
    private static Graphics graphics2;
    private static boolean hasSavedState;
    private static int blockStep;
    private static int keyState;
    private static int activeTab;
    private static int lives;
    private static int coins;
    private static int bonusCount;
    private static boolean dialogOpen;
    private static short[] sineTable;
    private static boolean gameOver;
    private static int[] paletteBlue;
    private static GameState2 gameState3;
    private static boolean[] channelMuted;
    private static boolean[] itemUnlocked;
    private static boolean[] itemSeen;
    private static String lastHint;

    private static void drawScene()
    {
        if (!gameState3.levelActive) return;
        gameState3.wasInteractive = gameState3.interactive;
        // scroll offsets are fixed point with 10 fractional bits
        int gameCanvasX = 120 + (0 - (gameState3.scrollX >> 10));
        int gameCanvasY = 147 + (0 - (gameState3.scrollY >> 10));

        // The four tiles at 240-pixel offsets cover 0..480 in both axes.
        if ((gameState3.loadedSections & 0x01) != 0) {
            drawSprite(571, gameCanvasX, gameCanvasY, 0x14, 0);
            drawSprite(572, gameCanvasX + 240, gameCanvasY, 0x14, 0);
            drawSprite(573, gameCanvasX, gameCanvasY + 240, 0x14, 0);
            drawSprite(574, gameCanvasX + 240, gameCanvasY + 240, 0x14, 0);
        }

        for (int j = 0; j < gameState3.cooldownCount; j++) {
            int k = gameState3.visibleCooldowns[j];
            // Visible lists are packed at the front, and the first -1 ends them; setLevelActive
            // fills the unused tail with -1.
            if (k == -1) break;

            Cooldown cooldown = gameState3.cooldowns[k];
            // The entry must be in state 0 and lie in a loaded map half (y < 480 is bit 0,
            // otherwise bit 1). With a timer running it blinks, shown for 128 of every 256 frames.
            if (cooldown.state == 0 && (gameState3.loadedSections & 1 << (cooldown.y < 480 ? 0 : 1)) != 0 && (cooldown.timer == -1 || (frameCounter & 0xff) > 127))
                drawSprite(575 + cooldown.frame, gameCanvasX + cooldown.x, gameCanvasY + cooldown.y, 0x14, 0);
        }

        for (int k = 0; k < gameState3.pathCount; k++)
        {

            int l = gameState3.visiblePaths[k];
            if (l == -1) break;
            Path path1 = gameState3.paths[l];
            if (path1.startState > 0)
            {
                int k2 = path1.startState == 1 ? 632 : 631;
                for (int j3 = 0; j3 < path1.startCount; j3++)
                    drawSprite(k2, gameCanvasX + path1.points[j3 << 1], gameCanvasY + path1.points[(j3 << 1) + 1], 0x14, 0);

            }
            if (path1.endState > 0)
            {
                int i3 = path1.endState == 1 ? 632 : 631;
                // No points are drawn until 262 ticks have passed since startTick. After that one
                // point is added per 100 ticks, e.g. 462 elapsed ticks gives 1 + 200 / 100 = 3
                // points.
                int l3 = 1 + (path1.currentTick - path1.startTick < 262 ? -1 : (path1.currentTick - path1.startTick - 262) / 100);
                for (int k3 = 0; k3 < l3; k3++)
                    drawSprite(i3, gameCanvasX + path1.points[k3 << 1], gameCanvasY + path1.points[(k3 << 1) + 1], 0x14, 0);

            }
        }

        for (int i1 = 0; i1 < gameState3.buildingCount; i1++)
        {
            int l1 = gameState3.visibleBuildings[i1];
            if (l1 == -1) break;

            if (!(gameState3.buildings[l1].state != 0)) drawSprite(608 + gameState3.buildings[l1].type, gameCanvasX + gameState3.buildings[l1].x, gameCanvasY + gameState3.buildings[l1].y, 0x14, 0);
        }

        for (int j1 = 0; j1 < gameState3.animationCount; j1++)
        {
            int i2 = gameState3.activeAnimations[j1];
            // Unlike the other lists, -1 here only skips a slot, so later entries are still drawn.
            if (i2 != -1)
            {
                Animation animation = gameState3.animations[i2];
                drawSprite(animation.baseFrame + animation.frame, gameCanvasX + animation.x, gameCanvasY + animation.y, 0x03, 0);
            }
        }

        // The mask wraps the index at 512, and the +128 starts the phase a quarter of that range
        // later. The value is (entry >> 4) * 8 >> 10, subtracted from 8. It lifts the selected
        // sprite at line 132, and selectTarget restarts it by zeroing selectionTimer.
        int j2 = 8 - ((int) ((long) (sineTable[(gameState3.selectionTimer >> 3) + 128 & 0x1ff] >> 4) << 13 >> 10) >> 10);
        // 17408 / 1024 is 17, so this is about (entry >> 4) * 17 / 1024 + 8. For example, an entry
        // of 16384 gives 17 + 8 = 25. The phase moves once every two frames.
        int k4 = ((int) ((sineTable[frameCounter >> 1 & 0x1ff] >> 4) * 17408L >> 10) >> 10) + 8;
        int j4 = 0;
        int k5 = 0;
        if (gameState3.selectedIndex != -1)
        {
            j4 = selectedX();
            k5 = selectedY();
            if (gameState3.selectedKind == 0)
                drawSprite(627, gameCanvasX + j4, gameCanvasY + k5, 0x03, 0);
        }

        for (int l5 = 0; l5 < gameState3.spriteCount; l5++)
        {
            int i6 = gameState3.visibleSprites[l5];
            if (i6 == -1) break;
            if (gameState3.sprites[i6].kind != 0)
            {
                Sprite sprite = gameState3.sprites[i6];
                int l6 = gameCanvasX + sprite.x;
                int i7 = gameCanvasY + sprite.y;
                if (gameState3.selectedIndex == i6 && gameState3.selectedKind == 0)
                    i7 -= j2 >> 1;
                int j6;
                if (sprite.kind == 1)
                    j6 = 602;
                else
                if (sprite.kind < 5)
                {
                    // ping-pong through four animation frames
                    int k6 = (102 * (frameCounter & 0xffffff) / 10000) % 8;
                    // k6 0..3 gives 603..606 and k6 4..7 gives 606..603, so the sequence runs
                    // forward and then back with no jump.
                    j6 = 603 + (k6 < 4 ? k6 : 3 - (k6 - 4));
                } else
                {
                    j6 = 607;
                }
                drawSprite(j6, l6, i7, 0x14, 0);
                int k7;
                if (sprite.kind == 2)
                    k7 = 630;
                else
                if (sprite.kind == 3)
                    k7 = 629;
                else
                    k7 = -1;
                if (k7 != -1)
                    drawSprite(k7, l6 + 12, i7, 0x21, 0);
                // The overlays below are drawn 2 pixels right of and 13 pixels above the sprite.
                l6 += 2;
                i7 -= 13;
                int l7;
                // Kinds 6 and up add overlay 619 + (kind - 6).
                if ((l7 = sprite.kind - 6) >= 0)
                    drawSprite(619 + l7, l6, i7, 0x14, 0);
                if (sprite.highlighted)
                    drawSprite(624, l6, i7 - 5, 0x14, 0);
                if (sprite.busy)
                {
                    drawSprite(625, l6 + 10, i7 + 20, 0x28, 0);
                    drawSprite(626, l6 + 10, i7 + 20, 0x24, 0);
                }
            }
        }

        for (int l4 = 0; l4 < 20; l4++)
        {
            Bubble bubble = gameState3.bubbles[l4];
            if (bubble.active && bubble.tick <= bubble.limit)
            {
                // The frame counts down as tick rises, e.g. limit 80 and tick 30 gives 8 * -50 /
                // -80 = 5. At tick 0 the result is 8, which the range check below skips.
                int k7 = 0 + 8 * (bubble.tick - bubble.limit) / (0 - bubble.limit);
                if (k7 >= 0 && k7 < 8)
                    drawSprite(bubble.baseSprite + k7, gameCanvasX + bubble.x, gameCanvasY + bubble.y, 0x03, 0);
            }
        }

        if ((gameState3.selectedKind == 1 || gameState3.selectedKind == 4) && gameState3.selectedIndex != -1 && gameState3.interactive)
            drawSprite(628, gameCanvasX + j4 + (k4 >> 1), gameCanvasY + k5 - 20 - k4, 0x24, 0);
        // fill the area outside the 480x480 map and frame it
        boolean flag2 = false;
        int i5 = 120 + (0 - (gameState3.scrollX >> 10));
        int j5 = 147 + (0 - (gameState3.scrollY >> 10));
        int k2_ = 120 + (480 - (gameState3.scrollX >> 10));
        int l2_ = 147 + (480 - (gameState3.scrollY >> 10));
        graphics2.setColor(0x14AFFC);
        if (i5 > 1)
        {
            graphics2.fillRect(0, 0, i5, 237);
            flag2 = true;
        }
        if (j5 > 1)
        {
            graphics2.fillRect(0, 0, 240, j5);
            flag2 = true;
        }
        if (k2_ < 237 + 1)
        {
            graphics2.fillRect(k2_, 0, 240 - k2_, 237);
            flag2 = true;
        }
        if (l2_ < 235)
        {
            graphics2.fillRect(0, l2_, 240, 237 - l2_);
            flag2 = true;
        }
        if (flag2)
        {
            // The frame sits 4 pixels outside the map on each side, so its size is the map size
            // plus 8.
            drawBorder(i5 - 4, j5 - 4, (k2_ - i5) + 8, (l2_ - j5) + 8);
        }

        if (gameState3.activeText != -1)
        {
            int k8;
            int i8 = k8 = gameState3.textLayout.width;
            int i9 = 3;
            int k9 = gameState3.textLayout.lineCount * fontHeight(gameState3.textLayout.font);
            // The panel is padded by 7 pixels on each side of the text.
            drawPanel(gameState3.textCenterX - (i8 >> 1) - 7, i9, i8 + 14, k9 + 14);
            TextLayout sprite = gameState3.textLayout;
            // k8 and sprite.width hold the same value, so this equals textCenterX.
            int l2 = gameState3.textCenterX - (k8 >> 1) + (sprite.width >> 1);
            int i1;
            // the anchor is picked from an encoded constant
            switch ((1259268 & 0x13370f) | 0x133710)
            {
                case 1259281:
                    i1 = 20;
                    break;

                case 1259282:
                    i1 = 24;
                    break;

                case 1259284:
                    i1 = 17;
                    break;

                case 1259297:
                    i1 = 36;
                    break;

                case 1259298:
                    i1 = 40;
                    break;

                case 1259300:
                    i1 = 33;
                    break;

                case 1259329:
                    i1 = 6;
                    break;

                case 1259330:
                    i1 = 10;
                    break;

                case 1259332:
                    i1 = 3;
                    break;

                default:
                    i1 = -1;
                    break;
            }
            int l6_ = i1;
            for (int i7_ = 0; i7_ < sprite.lineCount; i7_++)
            {
                drawSprite(sprite.font, sprite.lineIds[i7_], l2, 10 + (i7_ * fontHeight(sprite.font)), l6_);
            }

        }
    }

    private static void setLevelActive(boolean flag)
    {
        if (flag)
        {
            loadSprites(3);
            loadStrings(3);
            // The loop runs once and only ever sets bit 0, so entries at y >= 480 are filtered out
            // below.
            for (int i = 0; i < 1; i++)
            {
                boolean flag2 = false;
                {
                    loadSprites(2);
                    gameState3.loadedSections |= 0x01;
                }
            }

            // collect the entries that lie in loaded map halves
            int j = 0;
            for (int k = 0; k < gameState3.spriteCount; k++)
            {
                int l = k;
                int j2 = gameState3.sprites[l].y + 7 >= 480 ? 1 : 0;
                if ((gameState3.loadedSections & 1 << j2) != 0)
                    gameState3.visibleSprites[j++] = l;
            }
            // The -1 tail is what stops drawScene's loop at the first unused slot.
            for (int k1 = j; k1 < gameState3.spriteCount; k1++)
                gameState3.visibleSprites[k1] = -1;

            // sort visible sprites by their y position
            boolean flag1;
            // This is a bubble sort on y + 7, the same reference point used for the half test.
            // Lower sprites are drawn later and overlap higher ones. It swaps only on strict >, so
            // sprites with equal keys keep their order.
            do
            {
                flag1 = false;
                for (int i2 = 1; i2 < j; i2++)
                {
                    int l2;
                    if (gameState3.sprites[l2 = gameState3.visibleSprites[i2 - 1]].y + 7 > gameState3.sprites[l2 = gameState3.visibleSprites[i2]].y + 7)
                    {
                        int j3 = gameState3.visibleSprites[i2 - 1];
                        gameState3.visibleSprites[i2 - 1] = gameState3.visibleSprites[i2];
                        gameState3.visibleSprites[i2] = j3;
                        flag1 = true;
                    }
                }

            } while (flag1 == true);
            j = 0;
            for (int i1 = 0; i1 < gameState3.buildingCount; i1++)
            {
                int j2 = i1;
                // Buildings are assigned to a half by their vertical centre.
                int k3 = gameState3.buildings[j2].y + (getSpriteHeight(608 + gameState3.buildings[j2].type) >> 1) >= 480 ? 1 : 0;
                if ((gameState3.loadedSections & 1 << k3) != 0)
                    gameState3.visibleBuildings[j++] = i1;
            }

            for (int j1 = j; j1 < gameState3.buildingCount; j1++)
                gameState3.visibleBuildings[j1] = -1;

            j = 0;
            for (int k2 = 0; k2 < gameState3.pathCount; k2++)
            {
                boolean flag3 = gameState3.sprites[gameState3.paths[k2].fromSprite].y + 7 >= 480;
                boolean flag4 = gameState3.sprites[gameState3.paths[k2].toSprite].y + 7 >= 480;
                // A path is listed if either of its end sprites lies in a loaded half.
                if ((gameState3.loadedSections & 1 << (flag3 ? 1 : 0)) != 0 || (gameState3.loadedSections & 1 << (flag4 ? 1 : 0)) != 0)
                    gameState3.visiblePaths[j++] = k2;
            }
            for (int l3 = j; l3 < gameState3.pathCount; l3++)
                gameState3.visiblePaths[l3] = -1;

            j = 0;
            for (int i4 = 0; i4 < gameState3.cooldownCount; i4++)
            {
                boolean flag8 = gameState3.cooldowns[i4].y >= 480;
                if ((gameState3.loadedSections & 1 << (flag8 ? 1 : 0)) != 0)
                    gameState3.visibleCooldowns[j++] = i4;
            }
            for (int i5 = j; i5 < gameState3.cooldownCount; i5++)
                gameState3.visibleCooldowns[i5] = -1; 

            buildVisibleList();
            if (true)
            {
                try
                {
                    openStream("b1", 3940L);
                    // The stream holds a track count, then for each track a frame count followed
                    // by six ints per frame.
                    gameState3.trackCount = resourceStream.readInt();
                    gameState3.tracks = new AnimationTrack[gameState3.trackCount];
                    for (int k3 = 0; k3 < gameState3.trackCount; k3++)
                    {
                        int j4 = resourceStream.readInt();
                        gameState3.tracks[k3] = new AnimationTrack();
                        gameState3.tracks[k3].frames = new int[j4];
                        gameState3.tracks[k3].flags = new int[j4];
                        gameState3.tracks[k3].xs = new int[j4];
                        gameState3.tracks[k3].ys = new int[j4];
                        AnimationTrack npcAnimation = gameState3.tracks[k3];
                        for (int l4_ = 0; l4_ < j4; l4_++)
                        {
                            int i6_ = resourceStream.readInt();
                            int j4_ = resourceStream.readInt();
                            int j6_ = resourceStream.readInt();
                            int k6_ = resourceStream.readInt();
                            int l6_ = resourceStream.readInt();
                            int i7_ = resourceStream.readInt();
                            npcAnimation.frames[l4_] = i6_ + 0x106;
                            npcAnimation.flags[l4_] = j4_ == 0 ? 89 : 81;
                            // x and y are stored as ratios of the 480-pixel map, e.g. 3 / 4 gives
                            // 360. A zero divisor throws and ends track loading at the catch
                            // below.
                            npcAnimation.xs[l4_] = j6_ * 480 / k6_;
                            npcAnimation.ys[l4_] = l6_ * 480 / i7_;
                        }

                    }
                    closeStream();
                }
                catch (Exception ignored) { }
                int l3_ = 0;
                int[] raw;
                // seven ints per animation record
                int j4_ = (raw = loadResourceInts(1, 0x12c4, 112, (int[]) null)).length / 7;
                gameState3.animations = new Animation[j4_];
                gameState3.activeAnimations = new int[j4_];
                for (int k6_ = 0; k6_ < j4_; k6_++)
                {
                    gameState3.animations[k6_] = new Animation();
                    Animation animation;
                    (animation = gameState3.animations[k6_]).tick = 0;
                    animation.frame = 0;
                    // The record layout is type, baseFrame, duration, then the x numerator and
                    // denominator, then the y numerator and denominator.
                    gameState3.animations[k6_].type = raw[l3_++];
                    gameState3.animations[k6_].baseFrame = raw[l3_++];
                    gameState3.animations[k6_].duration = raw[l3_++];

                    int val1 = raw[l3_++];
                    int val2 = raw[l3_++];
                    int val3 = raw[l3_++];
                    int val4 = raw[l3_++];

                    gameState3.animations[k6_].x = val1 * 480 / val2;
                    gameState3.animations[k6_].y = val3 * 480 / val4;
                    // Every animation starts with a -1 slot, so none is drawn until one is
                    // started.
                    gameState3.activeAnimations[k6_] = -1;
                }

                gameState3.animationCount = j4_;
                buildVisibleList();
                sendSpriteCommand(1033, true);
                gameState3.resourcesLoaded = true;
            }
        } else
        {
            freeAllProjectiles();
            if (gameState3.resourcesLoaded)
            {
                // Clearing the flag first means a second deactivate skips all of the freeing
                // below.
                gameState3.resourcesLoaded = false;
                int i = 1033;
                // The command is looked up and stopped only when gameOver is set.
                if (gameOver && (i = lookupCommand(i)) >= 0)
                    stopIfCurrent(i); 
                for (int k = 0; k < gameState3.animationCount; k++)
                    gameState3.animations[k] = null;

                gameState3.animations = null;
                gameState3.activeAnimations = null;
                gameState3.animationCount = 0;
                for (int l = 0; l < gameState3.trackCount; l++)
                {
                    gameState3.tracks[l].frames = null;
                    gameState3.tracks[l].flags = null;
                    gameState3.tracks[l].xs = null;
                    gameState3.tracks[l].ys = null;
                    gameState3.tracks[l] = null;
                }
                gameState3.tracks = null;
                gameState3.trackCount = 0;
                // Only section 0 is released, the same one loaded above, and its bit is cleared so
                // a later load sets it again.
                for (int i1 = 0; i1 < 1; i1++)
                {
                    boolean flag2 = false;
                    if ((gameState3.loadedSections & 1 << (flag2 ? 1 : 0)) != 0)
                    {
                        unloadSprites(2);
                        gameState3.loadedSections &= ~(1 << (flag2 ? 1 : 0));
                    }
                }
                unloadSprites(3);
                clearStrings(3);
            }
        }
        // This is set last, so drawScene, which returns early when it is false, never sees a
        // half-built level.
        gameState3.levelActive = flag;
    }

    private static void handlePointerPressed(int arg, int arg4)
    {
        gameState3.pointerHeld = false;
        // pointer position in map coordinates
        int deltaX = arg - 120 + (gameState3.scrollX >> 10);
        int deltaY = arg4 - 147 + (gameState3.scrollY >> 10);
        int dragDeltaX = arg - gameState3.lastPointerX;
        int dragDeltaY = arg4 - gameState3.lastPointerY;
        // This sums the squared length of each move since the last event, not of the total drag. A
        // press counts as a tap only while that sum stays under 49 (7 pixels squared) and
        // pressTime stays under 1000.
        gameState3.dragDistance += dragDeltaX * dragDeltaX + dragDeltaY * dragDeltaY;
        if (gameState3.dragDistance < 49 && gameState3.pressTime < 1000)
        {
            int firstSpriteIndex = -1;
            for (int i = 0; i < gameState3.spriteCount; i++)
            {
                Sprite sprite = gameState3.sprites[i];
                // The hit box spans x from sprite.x - 6 to sprite.x + 36 and y from sprite.y - 6
                // to sprite.y + 25. The first sprite in array order wins, not the one drawn on
                // top.
                if (deltaX >= sprite.x - 6 && deltaX < sprite.x + 25 + 12 && deltaY >= sprite.y - 6 && deltaY < sprite.y + 14 + 12)
                {
                    firstSpriteIndex = i;
                    break;
                }
            }

            // Kind 0 sprites never take a tap, so the tap falls through to the building test.
            if (firstSpriteIndex != -1 && gameState3.sprites[firstSpriteIndex].kind != 0)
                handleTargetAction(firstSpriteIndex, 0, true);
            else
            {
                // One margin for every building comes from building 4's sprite width, so buildings
                // must hold at least five entries. For example, width 40 gives 10: 5 pixels added
                // on the left and top, 10 on the right and bottom.
                int i1 = getSpriteWidth(608 + gameState3.buildings[4].type) >> 2;
                int firstBuildingIndex = -1;
                for (int j1 = 0; j1 < gameState3.buildingCount; j1++)
                {
                    Building building = gameState3.buildings[j1];
                    if (deltaX >= building.x - (i1 >> 1) && deltaX < building.x + getSpriteWidth(608 + gameState3.buildings[j1].type) + i1
                            && deltaY >= building.y - (i1 >> 1) && deltaY < building.y + getSpriteHeight(608 + gameState3.buildings[j1].type) + i1)
                    {
                        firstBuildingIndex = j1;
                        break;
                    }
                }

                if (firstBuildingIndex != -1 && gameState3.buildings[firstBuildingIndex].state == 0)
                    handleTargetAction(firstBuildingIndex, 1, true);
            }
        }
        // The last pointer position is stored even when the press was not a tap, so the next drag
        // step is measured from here.
        gameState3.lastPointerX = arg;
        gameState3.lastPointerY = arg4;
    }

    private static boolean selectTarget(int id_, int arg1_)
    {
        boolean flag = false;
        // The result is true when the same target is picked again. In both cases the timer
        // restarts, which restarts the bobbing at line 110.
        if (gameState3.selectedIndex == id_ && gameState3.selectedKind == arg1_)
            flag = true;
        else
        {
            gameState3.selectedIndex = id_;
            gameState3.selectedKind = arg1_;
            if (arg1_ == 0)
                selectMenuItem(28 + (id_ << 1));
        }
        gameState3.selectionTimer = 0;
        return flag;
    }

    private static void handleTargetAction(int id_, int arg1_, boolean arg2_)
    {
        boolean flag = false;
        boolean flag1;
        // A repeated selection sends 1070 and a new one sends 1068.
        if ((flag1 = selectTarget(id_, arg1_)) == true)
            sendSpriteCommand(1070, 0 != 0);
        else
            sendSpriteCommand(1068, 0 != 0);
        if (gameState3.selectedKind == 0)
        {
            if (flag1)
            {
                if (!(gameState3.sprites[id_].kind == 1))
                {
                    if (!(gameState3.sprites[id_].kind == 2))
                    {
                        // On a second tap the effect sequence depends on the sprite kind, and each
                        // queued sequence is wrapped in effects 17 and 18. Kinds other than 1 and
                        // 2 queue nothing while lockState is not 0.
                        if (gameState3.sprites[id_].lockState == 0)
                        {
                            flag = true;
                            enqueueEffect(17, -1, -1);
                            enqueueEffect(29, 1075, -1);
                            enqueueEffect(22, id_, -1);
                            enqueueEffect(26, id_, -1);
                            enqueueEffect(18, -1, -1);
                        }
                    }
                    else
                    {
                        flag = true;
                        enqueueEffect(17, -1, -1);
                        enqueueEffect(15, gameState3.sprites[id_].variant + 164, -1);
                        enqueueEffect(18, -1, -1);
                    }
                }
                else
                {
                    flag = true;
                    int target = gameState3.sprites[id_].target;
                    enqueueEffect(17, -1, -1);
                    if (gameState3.sprites[target].kind >= 5 && gameState3.sprites[target].level >= 2)
                        enqueueEffect(15, 158, -1);
                    else
                        enqueueEffect(15, 159, -1);
                    enqueueEffect(18, -1, -1);
                }
                if (flag)
                    gameState3.interactive = false;
            } else
            {

                int id2_ = id_;
                selectMenuItem(28 + (id_ << 1));
                walkToSprite(id2_, 1, 750);
            }
        } else
        if (gameState3.selectedKind == 1)
            if (flag1)
                showDialog(id_);
            else
            {
                int id_building = id_;
                selectMenuItem(-1);
                walkToItem(id_building, 1, 750);
                if (arg2_)
                    showDialog(id_);
            }
    }

}
