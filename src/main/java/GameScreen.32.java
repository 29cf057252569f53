import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so there is one game's data at a time, shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] rgbBuffer;
    private static int tickCount;
    private static byte[] PLTE_TYPE = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int fontSize;
    private static int stringBank = 0;
    private static int spriteBank = 0;
    private static int cachedFontStamp = -1;
    private static int randomState;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int[] resourceData;
    private static int screenHeight;
    private static int inputState = 0;
    private static int[] keyRepeat = new int[5];
    private static int gameTime;
    private static int accumTime;
    private static int deltaTime;
    private static int elapsed;
    private static int frameDelay;
    private static int lastTick;
    private static int waitTicks;
    private static int bgColor;
    private static String statusText;
    private static short[] tileFlags = new short[80];
    private static int levelScore;
    private static int roundCount;
    private static int turnCount;
    private static short[] sineTable;
    private static boolean hasSelection;
    private static int pageType;
    private static int angle;
    private static boolean showIntro;
    private static int blinkTime;
    private static boolean introInitialized;
    private static int activeTrack;
    private static WorldState worldState;
    private static GameState gameState2;
    private static int bannerY;
    private static int barLength;
    private static int cityThreshold;
    private static boolean isMenuDirty;
    private static int dialogCount;
    private static int buttonCount;
    private static int[] spawnQueue;
    private static Tile[] dialogs;
    private static ButtonGroup[] buttons2;
    private static Unit[] units;
    private static Link[] links;
    private static short[] firstChildLinks;
    private static short[] animTable;
    private static boolean[] hiddenFlags;
    private static int[] lookupTable;
    private static boolean[] enabledFlags;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] angleTable;
    private static int[] distTable;
    private static boolean soundLoaded;
    private static int[] cachedX;
    private static int[] cachedY;
    private static int[] cellCol;
    private static int[] blockers;
    private static int[] maxPerFrame;
    private static int[] lifetime;
    private static Channel[] effectPools;
    private static int[] speedScale;
    private static int[] hitUp;
    private static int[] fireSources;
    private static int sampleIndex;
    private static int sampleCount;
    private static int[] pathCandidates;
    private static int pathCandidateCount;
    private static boolean patternLoaded;
    private static int[] pathCount;
    private static int[] pathNodes;
    private static Actor[] cells;
    private static int cellCount;
    private static boolean dirty;
    private static int[] cursorCoords;
    private static int[] pathLengths;
    private static boolean[] bulletReady;
    private static int[] pathBuffer;
    private static int bulletCount;
    private static int chaserIndex;
    private static Agent[] agents;
    private static int gameState3;
    private static int spawnCountdown;
    private static int burstRemaining;
    private static int burstEnergy;
    private static boolean chordActive;
    private static int homeNode;
    private static int alternateNode;
    private static int[] cooldowns;
    private static int[] delayTimers;
    private static int[] lifeTimers;
    private static boolean exiting;
    private static int voiceCount;
    private static boolean isAutoPlay;
    private static boolean mapLoaded;
    private static boolean gridEnabled;
    private static int menuTextId;
    private static int tileSize;
    private static int gridOffset;
    private static int tileShift;
    private static int mapWidth;
    private static int mapHeight;
    private static int cellCount2;
    private static int typeCount;
    private static int[] tileTypes;
    private static int rayOffset;
    private static int scrollY;
    private static byte[] paletteData;
    private static int[] rowOffsets;
    private static int[] columnData;
    private static int levelIndex;
    private static int fadeAmount;
    private static int idleTicks;
    private static int[] scriptA;
    private static boolean pauseRequested;
    private static boolean quitRequested;
    private static boolean restartRequested;
    private static int selectedSlot;
    private static boolean scriptEnabled;
    private static boolean scriptRunning;
    private static boolean exitConfirmed;
    private static boolean scriptHalted;
    private static int helpPage;
    private static int[] scriptCommands;
    private static int[] scriptB;
    private static int[] difficultyData;
    private static boolean[] buttonPressed;
    private static int lastDifficulty;
    private static boolean difficultyChanged;
    private static int difficultyText;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] themeData;
    private static int hitCount;
    private static int hitTimer;
    private static int missCount;
    private static int deathTimer;
    private static int powerUpTimer;
    private static int shieldTimer;
    private static int rageTimer;
    private static int lastKeyTick;
    private static int lastTapIndex;
    private static int pendingScore;
    private static int pendingBonus;
    private static int pendingCombo;
    private static int resumeTick;
    private static int menuDepth;
    private static int menuCursor;
    private static boolean audioReady;
    private static int currentSound;
    private static boolean sfxEnabled;
    private static boolean musicEnabled;
    private static int livesLeft;
    private static int ammo;
    private static boolean fireHeld;
    private static boolean jumpHeld;
    private static int coinCount;
    private static int lives;
    private static int keyAnimTick;
    private static int keyDelay;
    private static int lastSyncTick;
    private static int lastMenuItem;
    private static boolean stuck;
    private static int animFrame;
    private static boolean hasHint;
    private static boolean hasCursor;
    private static boolean showBar;
    private static boolean showTip;
    private static boolean showText;
    private static int bossMode;
    private static int targetMode;
    private static int cursorYOffset;
    private static boolean canScrollUp;
    private static boolean paused;
    private static boolean sparkleOnMatch;
    private static int barPulse;
    private static int hintIndex;
    private static int hintPos;
    private static int hintPhase;
    private static int scoreDelta;
    private static int barTarget;
    private static int barFill;
    private static int typewriterPos;
    private static int typewriterEnd;
    private static String fieldText;
    private static int effectType;
    private static int effectIndex;
    private static boolean hudVisible;
    private static int scaleFactor;
    private static int lineGap;
    private static int statusCode;
    private static boolean flashPending;
    private static boolean iconPending;
    private static int cursorYSaved;

    /**
     * Draws the result panel in a 240 pixel wide area: the progress bar, the star row, the status
     * icon, the meter with its tip, and the typed message. Each part is gated by its own flag, and
     * any pending effect plays at the spot it belongs to.
     */
    private static void drawResultPanel(int x, int y, int height)
    {
        // Stars are spaced 31 pixels apart, so this is their span without the last gap; 3 stars
        // give 91. The panel adds a 14 pixel left margin and 68 pixels for the icon, which sits 34
        // pixels right of cursorX. With 3 stars the panel is 173 wide and starts 33 pixels in from
        // x.
        int starsWidth = bannerY * 31 - 2;
        int panelWidth = starsWidth + 68 + 14;
        // Shift binds looser than minus, so this is (240 - panelWidth) / 2, centring the panel in
        // a 240 pixel width.
        int left = x + (240 - panelWidth >> 1);
        int barTop = y;
        int starsTop = y + 48 + 1;
        int textHeight = fontHeight(4);
        int textTop = starsTop + 46;

        // center the panel vertically when there is room left
        if (textHeight + 94 < height)
        {
            // One spare pixel is taken before halving. Height 120 with textHeight 16 gives an
            // offset of 4.
            int offset = height - (textHeight + 94 + 1) >> 1;
            barTop = y + offset;
            starsTop += offset;
            textTop += offset;
        }

        int barY = barTop + 24;
        int centerX = x + 120;
        int meterY = starsTop + 46 - 19;
        int innerWidth = panelWidth - 34;
        // Table values are fixed point with 16384 as full scale. The first term reads indices 0 to
        // 128: scoreDelta is clamped to 32768, then shifted right by 8. The second term is
        // weighted by (65536 - scoreDelta) / 131072, so it vanishes at scoreDelta 65536. Masking
        // with 0x1ff keeps every index in 0..511.
        int fillWidth = innerWidth
                * (sineTable[(scoreDelta > 32768 ? 32768 : scoreDelta) >> 8 & 0x1ff] + (sineTable[scoreDelta >> 7 & 0x1ff] * (65536 - scoreDelta) >> 17)) >> 14;
        int barX = left + (panelWidth - fillWidth >> 1);
        drawSprite(647, barX, barY, 10, 0);
        drawSprite(648, barX + fillWidth, barY, 6, 0);
        int barEnd = barX + fillWidth;

        for (int segmentX = barX; segmentX < barEnd; segmentX += 44)
        {
            int remaining;
            // The last segment is shorter than 44 pixels, so it is drawn clipped to the remaining
            // width and the bar ends exactly at barEnd.
            if ((remaining = barEnd - segmentX) < 44)
            {
                drawSpriteClipped(649, segmentX, barY, 6, remaining, 45, 0, 0);
            }
            else
            {
                drawSprite(649, segmentX, barY, 6, 0);
            }
        }

        if (hasHint)
        {
            int starCount = bannerY;
            int filledStars = hintIndex;
            int bouncingStar = hintPos;
            int phase = hintPhase;
            int starX = left + 14;

            for (int star = 0; star < starCount; star++)
            {
                int bounce = 0;
                if (star == bouncingStar)
                {
                    // A negative offset lifts the star; at a table value of 16384 the lift is 11
                    // pixels.
                    bounce = -(sineTable[phase >> 8 & 0x1ff] * 11) >> 14;
                }
                drawSprite(star < filledStars ? 637 : 636, starX, barY + bounce, 3, 0);
                if (effectType == 1 && star == effectIndex)
                {
                    emitEffectsAt(starX, barY);
                }
                starX += 31;
            }
        }

        int cursorX = left + (starsWidth + 14);

        if (hasCursor)
        {
            // icon jitters by a random amount scaled with the shake strength
            int iconX = (((nextRandom() & 0xff) * 7 >> 8) * cursorYOffset >> 16) - 3 + cursorX + 34;
            int iconY = (((nextRandom() & 0xff) * 7 >> 8) * cursorYOffset >> 16) - 3 + barY;
            int mode = bossMode;
            boolean arrows = canScrollUp;

            if (mode >= 0)
            {
                // A non-negative mode picks sprites counting down from 642; a negative mode draws
                // 646 instead.
                drawSprite(642 - mode, iconX, iconY, 3, 0);
                if (arrows)
                {
                    drawSprite(644, iconX, iconY + 9, 10, 0);
                    drawSprite(645, iconX, iconY + 9, 6, 0);
                }
            }
            else
            {
                drawSprite(646, iconX, iconY, 3, 0);
            }

            if (paused)
            {
                drawSprite(643, iconX, iconY - 16, 3, 0);
            }

            if (effectType == 2 || effectType == 3 || effectType == 5 || effectType == 7)
            {
                // Copied first because emitEffectsAt resets effectType to 0. Type 5 then chains
                // into 9, which the tip block below consumes in this same call when showBar and
                // showTip are set.
                int type = effectType;
                emitEffectsAt(cursorX + 34, barY);
                if (type == 5)
                {
                    effectType = 9;
                }
            }

            if (sparkleOnMatch && bossMode == targetMode && (animFrame & 7) == 0)
            {
                // This runs every 8th frame while the mode matches the target. With non-negative
                // random values, the sparkle lands within -24..23 pixels of the icon.
                spawnLayerEffect(0, (byte) 17, -1, iconX + (nextRandom() % 48 - 24), iconY + (nextRandom() % 48 - 24));
            }
        }

        if (showBar)
        {
            int barLeft = drawPanel(centerX, meterY, barLength, sineTable[barPulse >> 9 & 0x1ff] << 2, barFill, barTarget, false, 3);

            if (effectType == 4)
            {
                // The bar is 38 + 4 pixels per unit + 5 wide and is centred on centerX; the shift
                // halves the whole sum. A barLength of 10 puts its left edge at centerX - 41.
                emitEffectsAt(centerX - (38 + (barLength << 2) + 5 >> 1), meterY);
            }

            if (effectType == 8)
            {
                emitEffectsAt(barLeft + (38 + (effectIndex << 2) + 2), meterY);

                if (showTip && effectIndex <= cityThreshold)
                {
                    // emitEffectsAt has already reset effectType to 0. Setting 9 here makes the
                    // tip block further down play its pop in the same call and then hide the tip.
                    effectType = 9;
                    sendSpriteCommand(1058, false);
                }
            }

            if (showTip)
            {
                // Cells sit at barLeft + 40 + 4 * index, and the tip marks cell cityThreshold - 1,
                // matching the effect position above. With cityThreshold 10 the tip is 76 pixels
                // in.
                int tipX = barLeft + (38 + (cityThreshold - 1 << 2) + 2);
                int tipY = meterY - 8;
                drawSprite(650, tipX, tipY, 33, 0);

                if (effectType == 9)
                {
                    // The tip is one-shot: once its pop plays, it is hidden from the next frame
                    // on.
                    showTip = false;
                    emitEffectsAt(tipX, tipY);
                }
            }
        }

        if (showText)
        {
            int extraOffset = 0;

            if (y + height > textTop + textHeight)
            {
                // The text is centred in whatever space lies below textTop within the given
                // height.
                extraOffset = y + height - (textTop + textHeight) >> 1;
            }

            int textY = textTop + extraOffset;

            // Once typing is done, the string is drawn whole and centred with anchor 17. While
            // typing, each character is drawn at its own x with anchor 20.
            if (typewriterPos == typewriterEnd)
            {
                drawText(4, fieldText, centerX, textY, 17);
            }
            else
            {
                // each character slides in from the right with its own delay
                int charX = centerX - (measureText(4, fieldText) >> 1);
                int length = fieldText.length();

                for (int index = 0; index < length; index++)
                {
                    String str = new StringBuffer().append("").append(fieldText.charAt(index)).toString();
                    int progress;
                    // Each character starts 4096 units after the one before and needs 65536 to
                    // land, so about 16 characters move at once. With typewriterPos 8192,
                    // character 0 is at 8192, character 1 is at 4096 and the rest stay at 0.
                    if ((progress = typewriterPos - (index << 12)) < 0)
                        progress = 0;
                    if (progress > 65536)
                        progress = 65536;
                    // The offset is 240 pixels times (16384 - curve) / 16384, so a character
                    // reaches its resting x only once the curve reaches 16384. The curve is the
                    // same expression as the bar fill width.
                    drawText(4, str, charX + ((16384 - (sineTable[(progress > 32768 ? 32768 : progress) >> 8 & 0x1ff]
                            + (sineTable[progress >> 7 & 0x1ff] * (65536 - progress) >> 17))) * 240 >> 14), textY, 20);
                    charX += measureText(4, str);
                }
            }
        }

        spawnEffectAtScroll(0, 0, 0);
    }

    /**
     * Spawns the particle burst for the current effectType at (x, y). Type 1 gives four at the
     * spot; 2, 3, 5 and 7 give eight scattered; 4 gives four scattered to the right only; 8 and 9
     * give one each.
     */
    private static void emitEffectsAt(int x, int y)
    {
        switch (effectType)
        {
            case 1:
            {
                for (int count = 0; count < 4; count++)
                {
                    spawnLayerEffect(0, (byte) 3, -1, x, y);
                }
                break;
            }
            case 2:
            case 3:
            case 5:
            case 7:
            {
                for (int count = 0; count < 8; count++)
                {
                    spawnLayerEffect(0, (byte) 3, -1, x + (nextRandom() % 48 - 24), y + (nextRandom() % 48 - 24));
                }
                break;
            }
            case 4:
            {
                for (int count = 0; count < 4; count++)
                {
                    spawnLayerEffect(0, (byte) 3, -1, x + nextRandom() % 48, y + (nextRandom() % 48 - 24));
                }
                break;
            }
            case 8:
            {
                spawnLayerEffect(0, (byte) 24, -1, x, y);
                break;
            }
            case 9:
            {
                spawnLayerEffect(0, (byte) 27, -1, x, y);
                break;
            }
            default:
                break;
        }

        // Every call ends by clearing effectType, so each requested effect fires once. A caller
        // that still needs the old type must copy it before calling, as the cursor block does.
        effectType = 0;
    }

    /**
     * Draws only while hudVisible, and records baseY in cursorYSaved.
     */
    private static void drawTimerBanner(int x, int y, int width, int height)
    {
        if (hudVisible)
        {
            int centerX = (width >> 1) + x;
            int baseY = (height >> 1) + y + 26 + lineGap;
            // scaleFactor is fixed point with 262144 as 1.0, so 131072 draws the icon at half of
            // baseY.
            int iconY = baseY * scaleFactor >> 18;
            cursorYSaved = baseY;
            drawSprite(653, centerX, baseY, 3, 0);
            drawSprite(651, centerX, iconY, 33, 0);

            if (statusCode < 0)
            {
                drawSprite(652, centerX - 17, iconY - 45, 20, 0);
            }

            if (flashPending)
            {
                // The flags are cleared before spawning, so each request produces exactly one
                // burst.
                flashPending = false;
                for (int count = 0; count < 4; count++)
                    spawnLayerEffect(0, (byte) 3, -1, centerX, iconY);
            }

            if (iconPending)
            {
                iconPending = false;
                // This is the same spot as sprite 652 above, nudged 4 pixels right and 6 pixels
                // down.
                spawnLayerEffect(0, (byte) 28, -1, centerX - 17 + 4, iconY - 45 + 6);
            }

            spawnEffectAtScroll(0, 0, 0);
        }
    }

    /**
     * Loads assets and resets every per-level field for activeTrack, ending in state 2. It must
     * run before any drawing, since releaseAll nulls the arrays the draw code reads.
     */
    private static void initState()
    {
        angle = 0;

        loadStrings(4);
        loadSprites(4);
        preloadSound(1);
        pauseRequested = false;
        quitRequested = false;
        restartRequested = false;
        selectedSlot = -1;
        exiting = false;
        isAutoPlay = false;
        voiceCount = 0;
        scriptEnabled = false;
        scriptRunning = false;
        exitConfirmed = false;
        scriptHalted = false;
        helpPage = 0;
        scriptCommands = new int[8];

        for (int index = 0; index < 8; index++)
        {
            scriptCommands[index] = 0;
        }

        buttonPressed = new boolean[5];

        for (int index = 0; index < 5; index++)
        {
            buttonPressed[index] = false;
        }

        difficultyData = loadResourceInts(2, 4716, 708, (int[]) null);
        effectPools = new Channel[5];
        effectPools[0] = createEffectPool(64, true);
        effectPools[1] = createEffectPool(128, false);
        effectPools[2] = createEffectPool(64, false);
        effectPools[3] = createEffectPool(64, false);
        effectPools[4] = createEffectPool(64, true);

        cachedX = loadResourceInts(2, 804, 2160, (int[]) null);
        cachedY = loadResourceInts(2, 2964, 120, (int[]) null);
        cellCol = loadResourceInts(2, 3084, 240, (int[]) null);
        blockers = loadResourceInts(2, 3324, 120, (int[]) null);
        maxPerFrame = loadResourceInts(2, 3444, 120, (int[]) null);
        lifetime = loadResourceInts(2, 3564, 120, (int[]) null);
        speedScale = new int[40];

        // speedScale holds 8 records of 5 ints; the first field of each starts at -1 and the rest
        // start at 0.
        for (int index = 0; index < 8; index++)
        {
            speedScale[index * 5] = -1;
        }

        soundLoaded = true;
        hitUp = new int[96];
        fireSources = new int[32];
        sampleCount = 0;
        sampleIndex = 0;
        pathCandidates = new int[80];
        pathCandidateCount = 0;
        resetScroll();

        angleTable = new int[12];
        distTable = new int[12];
        mapLoaded = false;
        gridEnabled = false;
        rayOffset = 0;
        scrollY = 0;
        paletteData = loadResourceBytes(2, 6528, 68, (byte[]) null);
        resetCameraState();
        patternLoaded = false;
        pathNodes = new int[500];
        pathCount = new int[5];
        pathLengths = new int[5];
        cells = new Actor[5];

        for (int index = 0; index < 5; index++)
            cells[index] = new Actor();

        bulletReady = new boolean[5];
        pathBuffer = new int[140];
        cursorCoords = new int[512];
        cellCount = 0;
        dirty = false;

        agents = new Agent[5];
        for (int index = 0; index < 5; index++)
            agents[index] = new Agent();
        bulletCount = 0;
        chaserIndex = 0;
        gameState3 = 0;
        burstRemaining = 0;
        // With a non-negative random value, the countdown starts between 1000 and 4399.
        spawnCountdown = 1000 + nextRandom() % 3400;
        burstEnergy = 0;
        chordActive = false;
        homeNode = -1;
        alternateNode = -1;
        cooldowns = new int[2];
        delayTimers = new int[2];
        lifeTimers = new int[2];

        for (int index = 0; index < 2; index++)
        {
            cooldowns[index] = 0;
            delayTimers[index] = 1000 + nextRandom() % 3400;
            lifeTimers[index] = nextRandom() % 1200;
        }

        scriptA = new int[168];

        for (int index = 0; index < 168; index += 14)
        {
            scriptA[index + 8] = -1;
        }

        columnData = new int[35];

        for (int index = 0; index < 168; index++)
        {
            scriptA[index] = 0;
        }

        rowOffsets = new int[32];

        for (int index = 0; index < 32; index++)
        {
            rowOffsets[index] = 16 + nextRandom() % 24;
        }

        resetFade(true);
        maxChannels = 5;
        clearLevelCache();

        int track = activeTrack;
        spawnQueue = new int[100];
        firstChildLinks = new short[2100];
        animTable = new short[2100];
        dialogs = new Tile[140];
        buttons2 = new ButtonGroup[50];

        for (int index = 0; index < 140; index++)
            dialogs[index] = new Tile();

        for (int index = 0; index < 50; index++)
            buttons2[index] = new ButtonGroup();

        hiddenFlags = new boolean[5];
        units = new Unit[140];
        links = new Link[50];

        for (int index = 0; index < 140; index++)
            units[index] = new Unit();

        for (int index = 0; index < 50; index++)
            links[index] = new Link();

        dialogCount = 0;
        buttonCount = 0;
        lookupTable = null;
        enabledFlags = new boolean[140];
        entityX = new int[140];
        entityY = new int[140];
        resetState();
        mapWidth = 0;
        mapHeight = 0;
        cellCount2 = 0;
        tileSize = 32768;
        // tileSize is 1 << tileShift, and gridOffset is half a tile. These defaults stay in place
        // if the level header fails to load.
        gridOffset = 32768 >> 1;
        tileShift = 15;

        // Any exception while reading the level is swallowed. mapLoaded then stays false, and
        // fields read before the failure keep their values. mapWidth and mapHeight were zeroed
        // above, so a failed header leaves viewWidth and viewHeight at 0.
        try
        {
            // level header: size, type count and settings, then the tile types
            byte[] data = loadResourceBytes(resourceData[350 + (track + 33) * 3], resourceData[350 + ((track + 33) * 3 + 1)],
                    resourceData[350 + ((track + 33) * 3 + 2)], (byte[]) null);
            int offset = 0;
            // Header fields are single signed bytes, so a stored value above 127 reads as
            // negative. Eleven header bytes are followed by typeCount tile types, and loadLevel
            // starts reading after those.
            mapWidth = data[offset++];
            mapHeight = data[offset++];
            cellCount2 = mapWidth * mapHeight;
            typeCount = data[offset++];
            difficulty = data[offset++];
            timeLimit = data[offset++];
            bonusRate = data[offset++];
            spawnRate = data[offset++];
            maxChannels = data[offset++];
            wrapMode = data[offset++];
            iconIndex = data[offset++];
            paletteMode = data[offset++];

            // A header value above 5 is cut to 5; negative values pass through unchanged.
            if (maxChannels > 5)
            {
                maxChannels = 5;
            }

            // Anything other than -1 or 1 becomes 0, so after a successful load wrapMode holds
            // only -1, 0 or 1.
            if (wrapMode != -1 && wrapMode != 1)
            {
                wrapMode = 0;
            }

            tileTypes = new int[typeCount];
            for (int type = 0; type < typeCount; type++)
            {
                tileTypes[type] = data[offset++];
            }
            gridEnabled = true;
            loadLevel(data, offset);
            mapLoaded = true;
        }
        catch (Exception e)
        {
        }

        int newDifficulty;

        // Sprites and menu text reload only when the difficulty differs from the one already
        // loaded. A value outside 0 to 4 still loads sprite set newDifficulty + 5 and updates the
        // cache, but keeps the old menuTextId.
        if ((newDifficulty = difficulty) != cachedDifficulty)
        {
            stopPendingSound();
            loadSprites(newDifficulty + 5);

            switch (newDifficulty)
            {
                case 0:
                    menuTextId = 1065;
                    break;

                case 1:
                    menuTextId = 1090;
                    break;

                case 2:
                    menuTextId = 1115;
                    break;

                case 3:
                    menuTextId = 1141;
                    break;

                case 4:
                    menuTextId = 1166;
                    break;

                default:
                    break;
            }

            cachedDifficulty = newDifficulty;
        }

        int themeDifficulty = difficulty;

        // This is tracked separately from cachedDifficulty. Frame data is released before the new
        // theme table loads. A value outside 0 to 4 leaves themeData untouched but still sets
        // difficultyChanged.
        if (lastDifficulty != themeDifficulty)
        {
            releaseFrameData();

            switch (themeDifficulty)
            {
                case 0:
                    themeData = loadResourceInts(2, 3684, 232, (int[]) null);
                    difficultyText = 1062;
                    break;

                case 1:
                    themeData = loadResourceInts(2, 3916, 184, (int[]) null);
                    difficultyText = 1089;
                    break;

                case 2:
                    themeData = loadResourceInts(2, 4100, 232, (int[]) null);
                    difficultyText = 1111;
                    break;

                case 3:
                    themeData = loadResourceInts(2, 4332, 208, (int[]) null);
                    difficultyText = 1140;
                    break;

                case 4:
                    themeData = loadResourceInts(2, 4540, 176, (int[]) null);
                    difficultyText = 1165;
                    break;

                default:
                    break;
            }

            difficultyChanged = true;
            lastDifficulty = themeDifficulty;
        }

        // Shift binds looser than minus, so this is mapWidth << 14, half of mapWidth tiles of
        // 32768. A width of 8 gives 131072.
        viewWidth = mapWidth << tileShift - 1;
        viewHeight = mapHeight << tileShift - 1;
        int icon;

        if ((icon = iconIndex) >= 0)
        {
            // This uses the same three-int layout as the level entry, at index 350 + (icon + 24) *
            // 3; icon 0 reads entries 422 to 424. A negative icon index loads no script and leaves
            // scriptEnabled false.
            scriptB = loadResourceInts(resourceData[350 + (icon + 24) * 3], resourceData[350 + ((icon + 24) * 3 + 1)],
                    resourceData[350 + ((icon + 24) * 3 + 2)], (int[]) null);
            scriptEnabled = true;
        }

        updateInputFlags(activeTrack);
        keyDelay = 0;
        keyAnimTick = 0;
        lives = 0;
        fireHeld = false;
        jumpHeld = false;
        musicEnabled = false;
        sfxEnabled = false;
        endingFlag = false;
        lastSyncTick = angle;
        lastKeyTick = angle;
        isEventQueued = false;
        isEffectPending = false;
        stuck = false;
        introShown = false;
        pendingBonus = 0;
        pendingCombo = -1;
        hitCount = 0;
        hitTimer = 0;
        missCount = 0;
        deathTimer = 0;
        powerUpTimer = 0;
        shieldTimer = 0;
        rageTimer = 0;
        pendingScore = 0;
        lastTapIndex = -1;
        exitTimer2 = 0;
        restartTimer = 0;
        resumeTick = 0;
        lastMenuItem = -1;
        menuDepth = 0;
        menuCursor = 0;
        livesLeft = 0;
        ammo = 0;
        coinCount = 0;
        cameraLocked2 = false;
        dirty2 = false;
        currentSound = -1;
        audioReady = false;
        clearStrings();
        prepareTrack(activeTrack);
        restoreLevel();
        gameState2.level = activeTrack;
        saveProgress();
        resetLevel(true);
        idleTicks = 0;

        // The comparison runs before levelIndex is overwritten, so the fade restarts only when the
        // computed level differs from the previous one.
        if (levelIndex != timeLimit - livesLeft)
        {
            fadeAmount = 65536;
        }

        levelIndex = timeLimit - livesLeft;
        setState(2);

        // Neither this method nor releaseAll clears introInitialized, so the intro is set up only
        // on the first call.
        if (!introInitialized)
        {
            blinkTime = 0;
            showIntro = true;
            introInitialized = true;
        }

        hasSelection = false;
        pageType = 0;
        redrawBackground = true;
        redrawHud = true;
        isMenuDirty = false;
    }

    /**
     * Saves first: gameState is set to -1, then progress is saved, then the level is saved when
     * one is active. It then stops sound and drops every array initState allocated. After this
     * call, initState must run again before anything reads these fields.
     */
    private static void releaseAll()
    {
        gameState = -1;
        saveProgress();

        // A level of -1 means there is no level to save.
        if (gameState2.level != -1)
        {
            saveLevel(activeTrack);
        }

        stopPendingSound();
        resetMenu();
        releaseSound(1);
        rowOffsets = null;
        columnData = null;
        scriptA = null;

        if (mapLoaded)
        {
            spriteData = null;
            tileTypes = null;
            tileAttributes = null;
            gridEnabled = false;
            mapLoaded = false;
        }

        paletteData = null;
        distTable = null;
        angleTable = null;
        releaseFrameData();
        hitUp = null;
        fireSources = null;
        pathCandidates = null;

        if (soundLoaded)
        {
            soundLoaded = false;
            cachedX = null;
            cachedY = null;
            cellCol = null;
            blockers = null;
            maxPerFrame = null;
            lifetime = null;

            // The pool fields are cleared only under soundLoaded, which initState sets in the same
            // pass that fills effectPools.
            for (int index = 0; index < 5; index++)
            {
                Channel enemyAudioPool = effectPools[index];

                enemyAudioPool.waveform = null;
                enemyAudioPool.envelopeTable = null;
                enemyAudioPool.phase = null;
                enemyAudioPool.pitch = null;
                enemyAudioPool.volume = null;
                enemyAudioPool.pan = null;
                enemyAudioPool.duty = null;
                enemyAudioPool.delay = null;
                enemyAudioPool.release = null;
            }

            effectPools = null;
            speedScale = null;
        }

        if (scriptEnabled)
        {
            scriptEnabled = false;
            scriptRunning = false;
            scriptB = null;
        }

        buttonPressed = null;
        scriptCommands = null;
        difficultyData = null;
        pathLengths = null;
        pathNodes = null;
        pathCount = null;
        cursorCoords = null;
        pathBuffer = null;

        for (int index = 0; index < 5; index++)
            cells[index] = null;

        cells = null;
        bulletReady = null;

        for (int index = 0; index < 5; index++)
            agents[index] = null;

        agents = null;
        cooldowns = null;
        delayTimers = null;
        lifeTimers = null;
        firstChildLinks = null;
        spawnQueue = null;

        for (int index = 0; index < dialogCount; index++)
        {
            dialogs[index] = null;
        }
        for (int index = 0; index < buttonCount; index++)
        {
            buttons2[index] = null;
        }

        dialogs = null;
        buttons2 = null;

        animTable = null;
        hiddenFlags = null;

        for (int index = 0; index < 140; index++)
            units[index] = null;

        units = null;

        for (int index = 0; index < 50; index++)
            links[index] = null;

        links = null;
        enabledFlags = null;
        entityX = null;
        entityY = null;

        clearSprite(4);
        unloadSprites(4);
    }
}
