import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Game canvas: holds the PNG encoder, the sprite image helpers and the shared static state.
public final class GameScreen extends GameCanvas implements Runnable {
	// CRC-32 lookup table, built on first use
	private static int[] pixels;
	/**
	 * Running CRC-32 register; writeChunk resets it to -1 before each chunk.
	 */
	private static int crc;
	// write position in inputBuffer while a PNG is built
	private static int frameCounter;
	// length of the last built PNG
	private static int bitCount;

	private static byte[] ihdrType = "IHDR".getBytes();
	private static byte[] PLTE_TYPE = "PLTE".getBytes();
	private static byte[] pngTransparencyChunk = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();

	// palettes of RGB565 colors
	private static short[][] glyphTable;
	private static boolean initialized = false;
	/**
	 * Scratch space for one chunk's data. Its 4096 bytes cap each stored deflate block in
	 * encodePng at 4087 data bytes plus a 5-byte block header.
	 */
	private static byte[] inflateBuffer = new byte[4096];
	/**
	 * encodePng writes the PNG here from index 0 and also reads the source pixels from this array
	 * at addr. Pixel data must therefore lie past everything written before it is read.
	 */
	private static byte[] inputBuffer = new byte[90005];
	private static int colorType;
	/**
	 * True after copyTileFlipped, which transposes the tile. encodePng then swaps width and
	 * height.
	 */
	private static boolean soundEnabled2;
	private static int fontHeight;
	private static int columnCount;
	private static byte[] chunkBuffer = new byte[90005];
	private static int bufferLength;
	private static Image[] frameImages = new Image[1686];
	private static int[] frameCommands = new int[1686];
	/**
	 * Offset of the tile's pixels, relative to bufferLength, in inputBuffer. The same offset is
	 * used unshifted in chunkBuffer.
	 */
	private static int frameIndex2;
	private static int loadStep = 0;
	private static int loadTotal = 0;
	private static int loadIndex = 0;
	private static int loadPhase = 1;
	private static boolean[] soundFlags;
	private static int soundCount;
	private static byte[][] soundClips;
	private static PlayerListener playerListener = new MediaPlayerListener();
	private static Player musicPlayer;
	private static VolumeControl volumeControl;
	private static boolean soundPlaying = false;
	private static Font largeFont = Font.getFont(64, 1, 16);
	private static Font boldFont = Font.getFont(64, 1, 16);
	private static Font menuFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int currentSound = -1;
	private static int pendingSound = -1;
	private static Graphics gfx = null;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static boolean clipActive;
	private static int keyState;
	private static boolean keyPressed;
	private static int keyCode;
	private static int lastKeyCode;
	private static int keyRepeat;
	private static int keyDelay;
	private static int touchX;
	private static int[] softKeys = new int[4];
	private static byte[] levelData;
	private static byte[] mapData;
	private static short[] groupTable;
	private static int[] tileOffsets;
	private static boolean paused;
	private static boolean resumed;
	private static boolean hidden;
	private static boolean running;
	private static long lastTickTime;
	private static byte inputMode;
	private static boolean inputLocked;
	private static int frameTime;
	private static int tickCount;
	private static int sleepTime;
	private static int fps;
	private static int frameSkip;
	private static DataInputStream resourceStream;
	private static String[] texts = new String[245];
	private static boolean textsLoaded = false;
	private static int[] timers = new int[20];
	private static boolean[] progressFlags = new boolean[304];
	private static boolean[] timerActive = new boolean[20];
	private static int timerCount = 0;
	private static boolean redrawAll;
	private static Graphics bufferGraphics;
	private static boolean bufferReady = false;
	private static boolean saveDirty;
	private static ByteArrayOutputStream saveBytesOut;
	private static DataOutputStream saveOut;
	private static ByteArrayInputStream saveBytesIn;
	private static DataInputStream saveIn;
	private static boolean saveExists;
	private static boolean soundOn;
	private static boolean musicOn;
	public static boolean quitRequested;
	private static boolean vibrationOn;
	private static boolean started = false;
	private static DeviceVibrator midlet;
	public static Thread thread;
	private static GameScreen instance;
	private static boolean demoMode;
	private static boolean gameOver;
	private static boolean levelComplete;
	private static boolean menuOpen;
	private static boolean dialogOpen;
	private static int menuIndex;
	private static String statusText;
	private static int[] menuItems = new int[5];
	private static int[] menuValues = new int[5];
	private static int[] animTable = new int[11];
	private static int menuCount;
	private static int menuTop;
	private static int menuScroll;
	private static int menuSelection;
	private static int menuTimer;
	private static int menuState;
	private static int menuX;
	private static int menuY;
	private static String titleText;
	private static byte[] saveBuffer;
	private static boolean loading;
	private static int loadingStage;
	private static int loadingTimer;
	private static boolean mapLoaded;
	private static int[] layerOffsets;
	private static Actor[] actors;
	private static int actorCount;
	private static int[] actorOrder;
	private static int visibleActorCount;
	private static int[] actorSlots;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int cameraSpeed;
	private static int mapWidth;
	private static int mapHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static int mapColumns;
	private static int mapRows;
	private static int scrollX;
	private static int scrollY;
	private static int shakeX;
	private static int shakeY;
	private static Projectile[] projectiles;
	private static int projectileCount;
	private static int playerX;
	private static int playerY;
	private static int playerSpeedX;
	private static int playerSpeedY;
	private static int playerDirection;
	private static int playerState;
	private static int playerFrame;
	private static int playerHealth;
	private static int playerLives;
	private static int playerScore;
	private static int playerAmmo;
	private static int playerTimer;
	private static int playerWidth;
	private static int playerHeight;
	private static int playerFacing;
	private static boolean playerOnGround;
	private static int jumpTimer;
	private static int jumpHeight;
	private static int fallSpeed;
	private static boolean playerHurt;
	private static String levelName;
	private static short[] tileMap = new short[1800];
	private static short[] objectMap = new short[300];
	private static short[] triggerMap = new short[80];
	private static int hudX;
	private static int hudY;
	private static int hudWidth;
	private static int hudHeight;
	private static int scoreDisplay;
	private static int livesDisplay;
	private static int timeLeft;
	private static int timeTotal;
	private static int bonusScore;
	private static int comboCount;
	private static int comboTimer;
	private static int hitCount;
	private static int killCount;
	private static int itemCount;
	private static int secretCount;
	private static String hudText;
	private static boolean hudVisible;
	private static int fadeLevel;
	private static int fadeSpeed;
	private static int fadeTarget;
	private static int flashTimer;
	private static int flashColor;
	private static int messageTimer;
	private static int messageX;
	private static int messageY;
	private static int messageColor;
	private static boolean messageVisible;
	private static short[][] animFrames;
	private static int[] keyBuffer = new int[8];
	private static Random random;
	private static int[] enemyTypes;
	private static int enemyTypeCount;
	private static short[] spawnTable;
	private static int spawnIndex;
	private static int spawnTimer;
	private static boolean spawnEnabled;
	private static int waveNumber;
	private static int waveTimer;
	private static int waveSize;
	private static boolean waveActive;
	private static int bossX;
	private static int bossY;
	private static int bossHealth;
	private static boolean bossActive;
	private static boolean bossDefeated;
	private static int bossState;
	private static boolean bossVisible;
	private static int[] pathX;
	private static int[] pathY;
	private static int pathLength;
	private static boolean pathLoop;
	private static int pathIndex;
	private static int pathTimer;
	private static int pathSpeed;
	private static boolean doorOpen;
	private static int doorX;
	private static int doorY;
	private static int doorTimer;
	private static int doorState;
	private static boolean switchOn;
	private static boolean switchUsed;
	private static int[] switchX;
	private static int[] switchY;
	private static int[] switchTargets;
	private static Stage stage;
	private static int[] checkpointX;
	private static int[] checkpointY;
	private static boolean checkpointReached;
	private static boolean checkpointSaved;
	private static Viewport viewport;
	private static Item[] items;
	private static Effect[] effects;
	private static boolean effectsEnabled;
	private static int effectCount;
	private static int itemTotal;
	private static boolean itemCollected;
	private static boolean itemHeld;
	private static int[] inventory;
	private static boolean inventoryOpen;
	private static int inventorySelection;
	private static boolean inventoryChanged;
	private static int weaponType;
	private static int weaponLevel;
	private static int weaponTimer;
	private static int ammoCount;
	private static int reloadTimer;
	private static int shotCount;
	private static int shotDelay;
	private static int shotDirection;
	private static boolean firing;
	private static boolean reloading;
	private static boolean aiming;
	private static boolean charging;
	private static int chargeTimer;
	private static int chargeLevel;
	private static boolean shieldOn;
	private static int shieldTimer;
	private static boolean invincible;
	private static Trigger[] triggers;
	private static int triggerCount;
	private static int activeTrigger;
	private static Dialog dialog;
	private static boolean dialogActive;
	private static int dialogLine;
	private static int dialogChar;
	private static int dialogTimer;
	private static int dialogSpeaker;
	private static Menu menu;
	private static Hud hud;
	private static Scene scene;
	private static Door[] doors;
	private static boolean sceneReady;
	private static boolean sceneChanged;
	private static boolean sceneFading;
	private static boolean sceneLocked;
	private static int sceneTimer;
	private static boolean cutsceneActive;
	private static int cutsceneStep;
	private static boolean cutsceneSkippable;
	private static boolean cutsceneDone;
	private static int cutsceneTimer;
	private static boolean tutorialShown;
	private static boolean tutorialActive;
	private static boolean hintShown;
	private static boolean hintActive;
	private static int[] hintIds;
	private static int hintTimer;
	private static boolean bonusActive;
	private static int bonusTimer;
	private static int bonusX;
	private static int bonusY;
	private static boolean timeAttack;
	private static int timeAttackTimer;
	private static int timeAttackBest;
	private static boolean ropeGrabbed;
	private static boolean ladderClimb;
	private static boolean swimming;
	private static boolean sliding;
	private static boolean crouching;
	private static int ropeX;
	private static int ropeY;
	private static int ladderX;
	private static int swimTimer;
	private static boolean onPlatform;
	private static boolean onIce;
	private static int[] platformLinks;
	private static Item[] pendingItems;
	private static Effect[] pendingEffects;
	private static Spawner[] spawners;
	private static Platform[] platforms;
	private static short[] platformPathX;
	private static short[] platformPathY;
	private static int platformCount;
	private static int spawnerCount;
	private static int pendingItemCount;
	private static boolean[] spawnerActive;
	private static int pendingEffectCount;
	private static int waterLevel;
	private static int waterTimer;
	private static int windForce;
	private static int[] windZones;
	private static int lavaLevel;
	private static int lavaTimer;
	private static int lightLevel;
	private static int lightTimer;
	private static boolean[] lightsOn;
	private static int lightCount;
	private static int[] torchX;
	private static int[] torchY;
	private static int torchCount;
	private static int keyCount;
	private static int keyColor;
	private static int lockCount;
	private static int lockColor;
	private static int gemCount;
	private static int gemTotal;
	private static int coinCount;
	private static int coinTotal;
	private static int starCount;
	private static int starTotal;
	private static boolean allStars;
	private static int rankScore;
	private static int rankLevel;
	private static int[] highScores;
	private static int[] highLevels;
	private static boolean newHighScore;
	private static int[] enemyX;
	private static int[] enemyY;
	private static int[] enemySpeedX;
	private static int[] enemySpeedY;
	private static int[] enemyState;
	private static int[] enemyTimer;
	private static Enemy[] enemies;
	private static int[] enemyHealth;
	private static int enemyCount;
	private static int enemyKilled;
	private static boolean enemiesFrozen;
	private static int freezeTimer;
	private static int slowTimer;
	private static int speedBoostTimer;
	private static int jumpBoostTimer;
	private static int magnetTimer;
	private static int magnetRange;
	private static int bombCount;
	private static int bombTimer;
	private static boolean bombActive;
	private static int[] bombX;
	private static int[] bombY;
	private static int explosionX;
	private static int explosionY;
	private static int[] explosionFrames;
	private static int explosionTimer;
	private static int[] debrisState;
	private static int debrisCount;
	private static boolean debrisActive;
	private static int trapTimer;
	private static int trapState;
	private static boolean trapTriggered;
	private static int[] trapX;
	private static int[] trapY;
	private static Pickup[] pickups;
	private static int pickupCount;
	private static int pickupTimer;
	private static boolean pickupMagnet;
	private static int[] pickupValues;
	private static int bulletCount;
	private static int[] bulletState;
	private static boolean[] bulletActive;
	private static int[] bulletTimer;
	private static int bulletSpeed;
	private static int bulletDamage;
	private static Tile[] tiles;
	private static int tileCount;
	private static int tileAnimTimer;
	private static int tileAnimFrame;
	private static int tileSet;
	private static boolean tilesDirty;
	private static int backgroundIndex;
	private static boolean backgroundScroll;
	private static int backgroundOffset;
	private static boolean parallaxOn;
	private static boolean rainOn;
	private static int[] rainX;
	private static int[] rainY;
	private static int[] rainSpeed;
	private static boolean snowOn;
	private static int snowTimer;
	private static int snowCount;
	private static int cloudX;
	private static boolean cloudsOn;
	private static int cloudSpeed;
	private static boolean fogOn;
	private static int fogLevel;
	private static int fogTimer;
	private static boolean thunderOn;
	private static int thunderTimer;
	private static boolean nightMode;
	private static boolean darkRoom;
	private static int spotX;
	private static int spotY;
	private static int spotRadius;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	private static int minimapX;
	private static int minimapY;
	private static int minimapScale;
	private static int[] markerX;
	private static int[] markerY;
	private static int[] markerType;
	private static int markerCount;
	private static int questId;
	private static int questStep;
	private static int questTimer;
	private static int questTarget;
	private static int questProgress;
	private static int questReward;
	private static int npcId;
	private static int npcX;
	private static int npcY;
	private static int npcState;
	private static int npcTimer;
	private static int npcMood;
	private static int npcCount;
	private static byte[] questFlags;
	private static int[] npcIds;
	private static int shopItem;
	private static int[] shopPrices;
	private static int shopSelection;
	private static int shopMoney;
	private static int shopTimer;
	private static int upgradeLevel;
	private static int upgradeCost;
	private static boolean shopOpen;
	private static int[] upgrades;
	private static boolean upgradeBought;
	private static boolean mapOpen;
	private static boolean mapRevealed;
	private static int mapCursor;
	private static String promptText;
	private static String confirmText;
	private static int promptTimer;
	private static int promptChoice;
	private static int confirmChoice;
	private static int saveSlot;
	private static int saveTimer;
	private static int loadSlot;
	private static int continueCount;
	private static int creditsScroll;
	private static int creditsTimer;
	private static boolean creditsShown;
	private static boolean introShown;
	private static boolean endingShown;
	private static boolean gameWon;
	private static int endingStep;
	private static int endingTimer;
	private static int[] starX;
	private static int[] starY;
	private static int[] starSpeed;
	private static int[] starColor;
	private static boolean[] achievements;
	private static int achievementTimer;
	private static boolean achievementShown;
	private static int achievementId;
	private static int statsJumps;
	private static int statsDeaths;
	private static int[] statsTable;
	private static int statsTime;
	private static boolean statsShown;
	private static int softLeftX;
	private static int softRightX;
	private static int softKeyY;
	private static int arrowX;
	private static int arrowY;
	private static int arrowTimer;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static int cursorTimer;
	private static int scrollBarY;
	private static int scrollBarHeight;
	private static int listTop;
	private static int listCount;
	private static boolean listWrap;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textLineCount;
	private static boolean textCentered;
	private static int textColor;
	private static boolean textShadow;
	private static boolean textScrolling;
	private static int textScroll;
	private static int textSpeed;
	private static int textPage;
	private static boolean textWaiting;
	private static boolean textDone;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static int popupTimer;
	private static int popupType;
	private static int bannerX;
	private static int bannerY;
	private static int bannerTimer;
	private static int bannerType;
	private static int arrowFrame;
	private static int blinkTimer;
	private static int blinkState;
	private static int pulseTimer;
	private static boolean popupVisible;
	private static boolean bannerVisible;
	private static int iconX;
	private static int iconY;
	private static int iconFrame;
	private static int iconTimer;
	private static int meterValue;
	private static int meterMax;
	private static int meterX;
	private static int meterY;
	private static boolean meterVisible;
	private static boolean iconsVisible;
	private static boolean countdownActive;
	private static int countdownValue;
	private static int countdownTimer;
	private static boolean warningShown;
	private static boolean warningActive;
	private static boolean alarmOn;
	private static int alarmTimer;
	private static boolean rumbleOn;
	private static boolean screenFlash;
	private static int rumbleTimer;
	private static int rumbleStrength;
	private static int transitionTimer;
	private static int transitionType;
	private static boolean transitionActive;
	private static int nextLevel;
	private static boolean levelLoaded;
	private static int levelIndex;
	private static int levelCount;
	private static boolean levelUnlocked;
	private static boolean levelRestart;
	private static boolean levelSkip;
	private static boolean levelQuit;
	private static boolean levelPaused;
	private static int levelTimer;
	private static int levelScore;
	private static int levelBest;
	private static boolean bonusLevel;
	private static boolean secretLevel;
	private static boolean hardMode;
	private static boolean easyMode;
	private static int difficulty;
	private static int language;
	private static int volume;
	private static int brightness;
	private static int controlScheme;
	private static int vibrationLevel;
	private static int menuPage;
	private static int menuPageCount;
	private static int menuAnimTimer;
	private static String versionText;
	private static int splashTimer;
	private static int splashStep;
	private static boolean splashDone;
	private static int pauseSelection;
	private static int pauseTimer;
	private static int exitSelection;
	private static int exitTimer;
	private static int idleTimer;
	private static int idleFrame;
	private static boolean idleActive;
	private static int demoTimer;
	private static boolean demoPlaying;
	private static int demoStep;
	private static boolean demoRecorded;
	private static boolean demoLooping;

	private static void updateCrc(byte[] data, int length)
  {
    // The table is filled on the first call and reused for every later chunk.
    if (pixels == null)
    {
      pixels = new int[256];
      for (int n = 0; n < 256; n++)
      {
        int c = n;
        for (int k = 0; k < 8; k++)
        {
          if ((c & 0x1) != 0) {
            // 0xEDB88320 is the bit-reversed CRC-32 polynomial that PNG chunk CRCs use. It is
            // applied here with right shifts.
            c = 0xEDB88320 ^ c >>> 1;
          } else
            c >>>= 1;
        }
        pixels[n] = c;
      }
    }
    for (int i = 0; i < length; i++)
    {
      // data[i] is sign-extended to int, but the & 0xFF mask keeps the table index within 0..255.
      crc = (pixels[((crc ^ data[i]) & 0xFF)] ^ crc >>> 8);
    }
  }

  /**
   * Big-endian, as PNG requires for chunk lengths, IHDR sizes and the Adler-32 trailer.
   */
  private static void putInt(int offset, int value)
  {
    inflateBuffer[offset] = ((byte)(value >> 24));
    inflateBuffer[(offset + 1)] = ((byte)(value >>> 16));
    inflateBuffer[(offset + 2)] = ((byte)(value >>> 8));
    inflateBuffer[(offset + 3)] = ((byte)value);
  }

  /**
   * There is no bounds check. A PNG longer than inputBuffer throws ArrayIndexOutOfBoundsException.
   */
  private static void appendBytes(byte[] src, int length)
  {
    for (int i = 0; i < length; i++)
    {
      inputBuffer[(frameCounter++)] = src[i];
    }
  }

  private static void appendInt(int value)
  {
    inputBuffer[(frameCounter++)] = ((byte)(value >> 24));
    inputBuffer[(frameCounter++)] = ((byte)(value >>> 16));
    inputBuffer[(frameCounter++)] = ((byte)(value >>> 8));
    inputBuffer[(frameCounter++)] = ((byte)value);
  }

  // Appends one PNG chunk whose data lies at the start of inflateBuffer
  private static void writeChunk(byte[] type, int length)
  {
    // The CRC covers the type and data bytes but not the length field.
    crc = -1;
    appendInt(length);
    appendBytes(type, 4);
    appendBytes(inflateBuffer, length);
    updateCrc(type, 4);
    updateCrc(inflateBuffer, length);
    // The final CRC is the register inverted, for example -1 ^ 0xFFFFFFFF = 0 for a register that
    // never changed.
    appendInt(crc ^ 0xFFFFFFFF);
  }

  // Builds a palette PNG from the pixel bytes at addr, storing the image data in uncompressed deflate blocks
  private static int encodePng(int addr)
  {
    frameCounter = 0;
    // This is the fixed 8-byte PNG signature.
    byte[] head = { -119, 80, 78, 71, 13, 10, 26, 10 };
    appendBytes(head, head.length);
    // An untransposed tile is fontHeight pixels wide and columnCount rows high. A transposed one
    // is the reverse.
    int w = soundEnabled2 ? columnCount : fontHeight;
    int h = soundEnabled2 ? fontHeight : columnCount;
    int ci = colorType;
    putInt(0, w);
    putInt(4, h);
    // IHDR fields are bit depth 8, color type 3 (indexed), compression 0, filter 0 and no
    // interlace.
    inflateBuffer[8] = 8;
    inflateBuffer[9] = 3;
    inflateBuffer[10] = 0;
    inflateBuffer[11] = 0;
    inflateBuffer[12] = 0;
    writeChunk(ihdrType, 13);
    // expand RGB565 palette entries to RGB888
    for (int n = 1; n < glyphTable[ci].length; n++)
    {
      int px = glyphTable[ci][n];
      int t = px >> 11 & 0x1F;
      inflateBuffer[(n * 3)] = ((byte)((t << 3) + (t >> 2)));
      t = px >> 5 & 0x3F;
      inflateBuffer[(n * 3 + 1)] = ((byte)((t << 2) + (t >> 4)));
      t = px & 0x1F;
      inflateBuffer[(n * 3 + 2)] = ((byte)((t << 3) + (t >> 2)));
    }
    // PLTE uses 3 bytes per entry. Entry 0 is never written by the loop above, so it keeps the
    // bytes left by the IHDR width.
    writeChunk(PLTE_TYPE, glyphTable[ci].length * 3 + 3);
    // The single tRNS byte is inflateBuffer[0], the top byte of the width from IHDR. It is 0 for
    // any width below 2^24, so palette index 0 is fully transparent.
    writeChunk(pngTransparencyChunk, 1);
    // copyTile and copyTileFlipped rebuild their destination from this relative offset.
    frameIndex2 = (addr - bufferLength);
    // This is the zlib header 0x78 0xDA. It is valid because 0x78DA = 30938 = 31 * 998.
    inflateBuffer[0] = 120;
    inflateBuffer[1] = -38;
    // The zlib stream is spread over several consecutive IDAT chunks. Decoders join their data, so
    // no other chunk may come between them.
    writeChunk(idatTag, 2);
    int adlerL = 1;
    int adlerH = 0;
    // Every scanline carries one extra filter byte. A 16x16 image gives (16+1)*16 = 272 bytes.
    int j = (w + 1) * h;
    int y = 0;
    // The loop runs at least once, so even zero pixel bytes produce one final, empty stored block.
    do
    {
      int n = j;
      // The cap of 4087 keeps 5 + n within inflateBuffer and far below the 65535 limit of a stored
      // block.
      if (j > 4087)
        n = 4087;
      j -= n;
      for (int k = 0; k < n; k++)
      {
        // each scanline starts with a zero filter byte
        int pixel = 0;
        // y counts across blocks, so filter-byte positions stay aligned when a scanline is split
        // between two blocks. The byte at every multiple of w+1 is filter 0, which means no
        // filtering.
        if (y % (w + 1) != 0)
        {
          pixel = inputBuffer[(addr++)];
        }
        y++;
        inflateBuffer[(k + 5)] = ((byte)pixel);
        // Bytes are signed in Java, and Adler-32 needs the unsigned value 0..255.
        if (pixel < 0)
          pixel += 256;
        adlerL += pixel;
        adlerH += adlerL;
        // Reducing modulo 65521 on every byte keeps both sums far from int overflow.
        adlerL %= 65521;
        adlerH %= 65521;
      }
      if (j == 0)
      {
        // The first header byte holds BFINAL in bit 0 and BTYPE 00 (stored). It is set only on the
        // block that ends the data.
        inflateBuffer[0] = 1;
      }
      else
        inflateBuffer[0] = 0;

      // LEN and NLEN are little-endian, unlike the rest of the PNG, and NLEN is the ones'
      // complement of LEN. For n = 272 this gives 0x10 0x01 0xEF 0xFE.
      inflateBuffer[1] = ((byte)n);
      inflateBuffer[2] = ((byte)(n >>> 8));
      inflateBuffer[3] = ((byte)(65535 - n));
      inflateBuffer[4] = ((byte)(65535 - n >>> 8));
      writeChunk(idatTag, n + 5);
    }
    while (j > 0);
    // The Adler-32 of the uncompressed data (filter bytes included) ends the zlib stream in its
    // own IDAT chunk.
    putInt(0, (adlerH << 16) + adlerL);
    writeChunk(idatTag, 4);
    writeChunk(iendTag, 0);

    // The PNG occupies inputBuffer[0..bitCount).
    bitCount = frameCounter;
    // This returns the position just past the consumed pixel bytes, where the next image's pixels
    // can start.
    return addr;
  }

  private static Image createImage(byte[] imageData, int imageOffset, int imageLen)
	{
		// Decoding always starts at index 0 of imageData.
		Image imageTemp = Image.createImage(imageData, 0, imageLen);
    return imageTemp;
	}

	/**
	 * Copies a tile fontHeight wide and columnCount high from chunkBuffer into inputBuffer,
	 * optionally mirrored.
	 */
	private static void copyTile(boolean flipX, boolean flipY)
	{
		soundEnabled2 = false;
		int step = 1;
		int lineAdd = 0;
		// The destination starts at bufferLength past the source offset.
		int pos = bufferLength + frameIndex2;
		int i = frameIndex2;
		
		if (flipX)
		{
			// For a horizontal mirror, each row is written right to left. After a row, pos is one
			// before its start, and adding 2*fontHeight lands on the end of the next row. With
			// fontHeight 4, row 0 writes 3,2,1,0, then pos = -1 + 8 = 7.
			step = -1;
			pos += (fontHeight - 1);
			if (!flipY)
				lineAdd = (fontHeight << 1);
		}
		if (flipY)
		{
			// For a vertical mirror, writing starts on the last row. After a row, pos is at the
			// next row's start, and subtracting 2*fontHeight reaches the start of the row above.
			pos += fontHeight * (columnCount - 1);
			if (!flipX)
				lineAdd = (-fontHeight) << 1;
		}
		
		// With both flips, lineAdd stays 0 and the whole tile is written in reverse order.
		for (int y = 0; y < columnCount; y++)
		{
			for (int n = 0; n < fontHeight; n++)
			{
				inputBuffer[pos] = chunkBuffer[i];
				pos += step;
				i++;
			}
			pos += lineAdd;
		}
	}

	/**
	 * Transposing copy: source row y becomes destination column y. The destination is columnCount
	 * wide and fontHeight high, which encodePng picks up from soundEnabled2.
	 */
	private static void copyTileFlipped(boolean flipX, boolean flipY)
	{
		soundEnabled2 = true;
		int lineAdd = columnCount;
		// With no flip, each source row goes down one destination column, then jumps back to the
		// top of the next column. With fontHeight 2 and columnCount 3, writes land at 0,3 then 1,4
		// then 2,5.
		int step = (-fontHeight) * columnCount + 1;
		int pos = bufferLength + frameIndex2;
		int i = frameIndex2;
		
		if (flipX && flipY)
		{
			lineAdd = -columnCount;
			step = (columnCount * fontHeight) - 1;
			pos += (fontHeight * columnCount) - 1;
		}
		else if (flipX)
		{
			// This starts at the right-hand column and steps back to the top of the column to its
			// left.
			step = ( -columnCount * fontHeight) - 1;
			pos += columnCount - 1;
		}
		else if (flipY)
		{
			// This starts at the bottom row, moves up, then jumps to the bottom of the next
			// column.
			step = (columnCount * fontHeight) + 1;
			lineAdd = -columnCount;
			pos += (columnCount * (fontHeight - 1));
		}
		
		for (int y = 0; y < columnCount; y++)
		{
			for (int n = 0; n < fontHeight; n++)
			{
				inputBuffer[pos] = chunkBuffer[i];
				pos += lineAdd;
				i++;
			}
			pos += step;
		}
	}

	// Returns the first image of the group, or the one after the first entry whose command matches,
	// stopping at the end marker 15
	private static int findFrameIndex(int group, int command)
	{
		// Entries from 583 in groupTable hold each group's first slot in frameCommands and
		// frameImages.
		int index = groupTable[group + 583];
		if (command != 0)
		{
			int current;
			// If nothing matches, the result is the slot holding 15. The scan relies on a 15
			// following the group's entries.
			while ((current = frameCommands[index]) != 15)
			{
				index++;
				if (current == command)
				{
					return index;
				}
			}
		}
		return index;
	}

	/**
	 * Reads the group's first image. It throws NullPointerException if that slot has not been
	 * loaded.
	 */
	private static int getImageHeight(int group)
	{
		int frame = findFrameIndex(group, 0);
		return frameImages[frame].getHeight();
	}

	private static int getImageWidth(int group)
	{
		int frame = findFrameIndex(group, 0);
		return frameImages[frame].getWidth();
	}

	private static void loadImageGroup(int group)
	{
		// Entries from 572 in groupTable give each group's first image slot. The next entry marks
		// the end of the group, so group + 1 must also be valid.
		int index = groupTable[group + 572];
		// palettes are read once from the "p" resource
		if (!initialized)
		{
			try
			{
				openStream("p", 0L);
				// Each palette has a one-byte size that counts slot 0. Slot 0 is never read and
				// stays 0.
				int paletteCount = resourceStream.readUnsignedByte();
				glyphTable = new short[paletteCount][];
				for (int n = 0; n < paletteCount; n++)
				{
					int size = resourceStream.readUnsignedByte();
					glyphTable[n] = new short[size];
					for (int k = 1; k < size; k++)
					{
						glyphTable[n][k] = resourceStream.readShort();
					}
				}
				// This is set only after every palette is read, so a failed read is retried on the
				// next call.
				initialized = true;
			}
			catch (Exception e)
			{
			}
		}
		// Only the first slot is checked. A group counts as loaded once its first image exists.
		if (frameImages[index] != null)
		{
			return;
		}
		try
		{
			openStream(new StringBuffer().append("g").append(group).toString(), 0L);
			// loadFrame returns the next slot to fill, so one call may fill more than one slot.
			for (; index < groupTable[572 + (group + 1)]; index = loadFrame(index))
			{
				tickFrame(2, index);
			}
			closeStream();
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Clearing the whole range, including the first slot, makes the next loadImageGroup read the
	 * group again.
	 */
	private static void unloadImageGroup(int group)
	{
		for (int index = groupTable[group + 572]; index < groupTable[572 + (group + 1)]; index++)
		{
			frameImages[index] = null;
		}
	}
}
