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
import java.io.IOException;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;

// Game canvas: holds the PNG encoder, the sprite image helpers and the shared static state.
public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * These are the pointer modes handed to setPointerMode.
	 */
	private static final int MODE_POINTER = 0;
	private static final int MODE_DRAG_CELLS = 1;
	private static final int MODE_DRAG_TILES = 2;
	private static final int MODE_DRAG_MAP = 3;
	private static final int MODE_TARGET_CELL = 4;
	private static final int MODE_DISABLED = 5;
	private static final int NO_HIT = -1;
	private static final int KEY_DIR_UP = 131072;
	private static final int KEY_DIR_RIGHT = 131076;
	private static final int KEY_DIR_DOWN = 131074;
	private static final int KEY_DIR_LEFT = 131078;
	private static final int TARGET_TYPE_NODE = 0;
	private static final int TARGET_TYPE_BUILDING = 1;
	private static final int CURSOR_CENTER_X = 120;
	private static final int CURSOR_CENTER_Y = 147;
	// CRC-32 lookup table, built on first use
	private static int[] crcTable;
	/**
	 * Running CRC-32 register; writeChunk resets it to -1 before each chunk.
	 */
	private static int crc;
	// write position in inputBuffer while a PNG is built
	private static int pngWritePosition;
	// length of the last built PNG
	private static int pngLength;

	private static byte[] ihdrType = "IHDR".getBytes();
	/**
	 * These are the four-byte PNG chunk type names.
	 */
	private static byte[] PLTE_TYPE = "PLTE".getBytes();
	/**
	 * These are chunk type names from the PNG format, held as byte arrays.
	 */
	private static byte[] pngTransparencyChunk = "tRNS".getBytes();
	/**
	 * PNG chunk type names used while scanning image data.
	 */
	/**
	 * These are the PNG chunk type names, taken as bytes in the platform default encoding.
	 */
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();

	// palettes of RGB565 colors
	private static short[][] colorPalettes;
	private static boolean palettesLoaded = false;
	/**
	 * Scratch space for one chunk's data. Its 4096 bytes cap each stored deflate block in
	 * encodePng at 4087 data bytes plus a 5-byte block header.
	 */
	private static byte[] chunkDataBuffer = new byte[4096];
	/**
	 * encodePng writes the PNG here from index 0 and also reads the source pixels from this array
	 * at addr. Pixel data must therefore lie past everything written before it is read.
	 */
	/**
	 * PNG data larger than 90005 bytes cannot be held in this buffer or in pngChunkBuffer.
	 */
	private static byte[] inputBuffer = new byte[90005];
	private static int paletteIndex;
	/**
	 * True after copyTileTransposed, which transposes the tile. encodePng then swaps width and
	 * height.
	 */
	private static boolean pixelsTransposed;
	private static int rawFrameWidth;
	private static int rawFrameHeight;
	private static byte[] rawPixelsCopy = new byte[90005];
	private static int rawPixelsOffset;
	/**
	 * frameImages and frameCommands share indices; frameCommands lists the variant ops of a base
	 * frame, ended by 15.
	 */
	private static Image[] frameImages = new Image[1686];
	private static int[] frameCommands = new int[1686];
	/**
	 * Offset of the tile's pixels, relative to rawPixelsOffset, in inputBuffer. The same offset is
	 * used unshifted in rawPixelsCopy.
	 */
	private static int relativePixelOffset;
	private static int soundStartTime = 0;
	private static int currentSoundPriority = 0;
	private static int soundLengthMs = 0;
	private static int soundLoopCount = 1;
	private static boolean[] soundGroupsLoaded;
	private static int currentSoundId;
	private static byte[][] soundClips;
	private static PlayerListener playerListener = new MediaPlayerListener();
	private static Player mediaPlayer;
	private static VolumeControl volumeControl;
	private static boolean soundInitialized = false;
	private static Font largeFont = Font.getFont(64, 1, 16);
	/**
	 * These are Font.FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE. The 0, 0, 8 below are
	 * FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
	 */
	private static Font boldFont = Font.getFont(64, 1, 16);
	private static Font menuFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int lastFontIndex = -1;
	private static int lastFontFrame = -1;
	private static Graphics lastFontGraphics = null;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int frameNumber;
	private static int frameTimeMs;
	private static int clipWidth;
	// Milliseconds elapsed in the current frame.
	private static int frameDeltaMs;
	private static boolean blinkOn;
	private static int lastBlinkToggleTime;
	private static boolean keyPressed;
	private static int clockTimeMs;
	private static int previousFrameTick;
	private static int timestampCount;
	private static int averageFrameDelta;
	private static int clockBase;
	private static int[] recentTimestamps = new int[4];
	private static int frame = 0;
	private static byte[] optionBytes;
	private static byte[] resourceIndexBytes;
	private static short[] resourceIndexShorts;
	private static int[] resourceIndexInts;
	private static boolean isInitialized;
	private static boolean hideNotifyPending;
	private static boolean showNotifyPending;
	private static boolean loadingScreenReady;
	private static long lastTickTime;
	private static byte savedVolume;
	private static boolean busyBoxPending;
	private static int busyDotCount;
	private static int pointerCurrentX;
	private static int pointerCurrentY;
	private static int pointerPressX;
	private static int pointerPressY;
	private static DataInputStream resourceStream;
	private static String[] texts = new String[245];
	private static boolean pointerEventPending = false;
	private static int[] keyEventCodes = new int[20];
	/**
	 * Indexed by key code plus 204.
	 */
	private static boolean[] keyDownFlags = new boolean[304];
	private static boolean[] keyEventIsPress = new boolean[20];
	private static int keyEventCount = 0;
	private static boolean keyEventSinceRepaint;
	private static Graphics bufferGraphics;
	private static boolean paintRequested = false;
	private static boolean isPaintFinished;
	private static ByteArrayOutputStream saveBytesOut;
	private static DataOutputStream saveOut;
	private static ByteArrayInputStream saveBytesIn;
	private static DataInputStream saveIn;
	private static boolean isGameLoaded;
	private static boolean isInGame;
	private static boolean loadingScreenPainting;
	public static boolean quitRequested;
	private static boolean framePaintRequested;
	private static boolean modeSwitchInProgress = false;
	private static DeviceVibrator midlet;
	public static Thread thread;
	private static GameScreen instance;
	private static boolean demoMode;
	private static boolean gameOver;
	private static boolean levelComplete;
	private static boolean titleInputEnabled;
	private static boolean pageStackReady;
	private static int menuIndex;
	private static String shownMessageText;
	/**
	 * The stack holds up to five states, with screenDepth indexing the top. Every read here falls
	 * back to state 0 when the stack isn't ready or screenDepth is negative.
	 */
	private static int[] pageStack = new int[5];
	private static int[] menuValues = new int[5];
	private static int[] pageItemIds = new int[11];
	private static int pageStackTop;
	private static int pageCursor;
	private static int pageEntryCount;
	private static int pageKind;
	private static int menuTimer;
	private static int menuState;
	private static int pageFirstVisibleRow;
	private static int pageVisibleRows;
	private static String pageBodyText;
	private static byte[] savedOptionBytes;
	private static boolean loading;
	private static int loadingStage;
	private static int inputState;
	private static boolean mapLoaded;
	private static int[] nodeSlotsById;
	private static Layer[] layers;
	private static int liveNodeCount;
	private static int[] eventRegisters;
	/**
	 * Last id handed out by createNode; ids for non-root nodes count up from here.
	 */
	private static int lastNodeId;
	// Stack of free slot indices into sprites
	private static int[] freeNodeSlots;
	private static int freeNodeSlotCount;
	private static int nodeStepRemainderMs;
	private static int menuPointerMode;
	private static int modeStartPointerX;
	private static int modeStartPointerY;
	private static int previousPointerX;
	private static int previousPointerY;
	private static int hoveredNode;
	private static int horizontalDragNode;
	private static int verticalDragNode;
	private static int pointerSpeedX;
	private static int pointerSpeedY;
	private static int focusedNode;
	private static int neighborSearchMode;
	private static int bestNeighborNode;
	private static MenuItem[] keyCommands;
	private static int keyCommandCount;
	private static int childrenMinX;
	private static int childrenMinY;
	private static int childrenMaxX;
	private static int childrenMaxY;
	private static int textScrollPosition;
	private static int textScrollBase;
	private static int textScrollDuration;
	private static int playerHealth;
	private static int textScrollDistance;
	private static int textScrollVelocity;
	private static int textScrollRemainderMs;
	private static int playerTimer;
	private static int scrollInputFlags;
	private static int savedScrollInputFlags;
	private static int defaultFocusNode;
	private static boolean dragScrolling;
	private static int dragStartScroll;
	private static int lastDragY;
	private static int lastDragDeltaY;
	private static boolean flingPending;
	private static String laidOutText;
	/**
	 * Holds word records of 6 shorts (start, length, x, y, width, height) or single negative font
	 * and colour markers, in text order. menuSel entries are used.
	 */
	private static short[] wordRecords = new short[1800];
	/**
	 * Holds the top Y of each line, starting at 0. breakCount entries are used, and the last one
	 * is the total height.
	 */
	private static short[] lineTops = new short[300];
	/**
	 * Holds image records of 4 shorts (id, x, y, height). imageCount entries are used. The text
	 * must stay within these array sizes.
	 */
	private static short[] imageRecords = new short[80];
	private static int wordRecordLength;
	private static int imageRecordLength;
	private static int textScrollStopCount;
	private static int laidOutLineCount;
	private static int visibleTextHeight;
	private static int laidOutTextHeight;
	private static int timeLeft;
	private static int timeTotal;
	private static int bonusScore;
	private static int linesPerPage;
	private static int textPageCount;
	private static int lastScrollLine;
	private static int killCount;
	private static int itemCount;
	private static int secretCount;
	private static String hudText;
	private static boolean hudVisible;
	private static int textBoxX;
	private static int textBoxY;
	private static int textBoxWidth;
	private static int textBoxHeight;
	private static int textContentX;
	private static int textContentY;
	private static int laidOutTextWidth;
	private static int textBoxFont;
	private static int currentScrollLine;
	private static boolean textLaidOut;
	private static short[][] animFrames;
	private static int[] keyBuffer = new int[8];
	private static Random random;
	private static int[] rowEdges;
	private static int enemyTypeCount;
	/** 512-entry sine table, 1.0 == 16384 */
	private static short[] sineValues;
	private static int gradientStepCount;
	private static int spawnTimer;
	private static boolean spawnEnabled;
	private static int fadeCenterOffsetX;
	private static int fadeCenterOffsetY;
	private static int flashProgress;
	private static boolean isRoundOver;
	private static int roundLossReason;
	private static int levelTimeMs;
	private static int fadeProgress;
	private static boolean bossActive;
	private static boolean slideActive;
	private static int slideProgress;
	private static boolean bossVisible;
	private static int[] starOffsetsX;
	private static int[] starOffsetsY;
	private static int pathLength;
	private static boolean soundCommandsEnabled;
	private static int soundMode;
	private static int currentCommand;
	// The level being played: initState loads level entry 33 + it, saveLevel and the level flags
	// use it, and setGameMode takes its title labels (28 + 2i, 29 + 2i) and music (258 + (i & 3)).
	private static int currentLevelIndex;
	// startLevel sets up the intro only on its first call.
	private static boolean introInitialized;
	private static int replayCommand;
	private static boolean pendingCommandLoops;
	private static int holdCommandTimer;
	private static int pendingCommand;
	private static int pendingCommandDelay;
	private static int doorState;
	private static boolean switchOn;
	private static boolean switchUsed;
	private static int[] musicCommandSounds;
	private static int[] holdCommandSounds;
	private static int[] effectCommandSounds;
	private static CommandQueue commandQueue;
	private static int[] inlineAnimationPhases;
	private static int[] inlineAnimationSpecs;
	private static boolean inlineAnimationsReady;
	private static boolean checkpointSaved;
	private static Progress progress;
	private static Tile[] unitSnapshots;
	private static Tile[] linkSnapshots;
	private static boolean effectsEnabled;
	private static int earnedStarCount;
	private static int resultStarCount;
	private static boolean itemCollected;
	private static boolean gateCompletionPending;
	private static int[] cardAchievements;
	private static boolean loadingInProgress;
	private static int finishedLevel;
	private static boolean inventoryChanged;
	private static int resultActionCount;
	private static int weaponLevel;
	private static int resultMovesUsed;
	private static int resultMoveBudget;
	private static int resultMoveMargin;
	private static int resultBonusIndex;
	private static int shotDelay;
	private static int previousScore;
	private static boolean firing;
	private static boolean hadPerfectMedal;
	private static boolean perfectMedalEarned;
	private static boolean hintBannerPending;
	private static int hintBannerDelay;
	private static int laidOutLabelNode;
	private static boolean shieldOn;
	private static int hintBannerTextId;
	private static boolean invincible;
	private static Dialog[] dialogs;
	private static int topDialogIndex;
	private static int backDialogIndex;
	private static WorldState worldState;
	private static boolean levelSnapshotHeld;
	private static int snapshotMovesUsed;
	private static int viewAreaHeight;
	private static int viewAreaWidth;
	private static int dialogSpeaker;
	private static Camera menu;
	private static EventQueue eventQueue;
	private static MenuLayout menuLayout;
	private static MenuSlot[] menuSlots;
	private static boolean sceneReady;
	private static boolean menuDialogsShown;
	private static boolean sceneFading;
	private static boolean sceneLocked;
	private static int previousMenuDepth;
	private static boolean menuKeysEnabled;
	private static int cutsceneStep;
	private static boolean cutsceneSkippable;
	private static boolean cutsceneDone;
	private static int cutsceneTimer;
	private static boolean tutorialShown;
	private static boolean tutorialActive;
	private static boolean hintShown;
	private static boolean hintActive;
	private static int[] selectionHistory;
	// Entries in selectionHistory, one per stacked menu page.
	private static int selectionHistoryDepth;
	private static boolean bonusActive;
	private static int bonusTimer;
	private static int bonusX;
	private static int bonusY;
	private static boolean timeAttack;
	// The title is done and may open the first menu page (paint then sends the key that does it).
	private static boolean titleDone;
	private static int timeAttackTimer;
	private static int timeAttackBest;
	private static boolean ropeGrabbed;
	private static boolean ladderClimb;
	private static boolean swimming;
	private static boolean sliding;
	private static boolean crouching;
	/** index of the player unit in units[] */
	private static int playerUnitIndex;
	private static int homeUnitIndex;
	/** number of units */
	private static int levelUnitCount;
	/** number of links */
	private static int levelLinkCount;
	private static boolean unitGraphChanged;
	private static boolean onIce;
	private static int[] nearbyUnitCandidates;
	private static Tile[] pendingItems;
	private static Tile[] pendingEffects;
	private static Unit[] units;
	private static Link[] links;
	// Fixed links per unit, 15 slots each.
	/**
	 * Adjacency rows of 15 entries per unit: unit u's neighbours sit at u*15 .. u*15+14, and a -1
	 * ends a row early.
	 */
	private static short[] linkNeighbours;
	// Line-of-sight neighbours per unit, 15 slots each.
	private static short[] sightNeighbours;
	private static int closestLinkPointX;
	private static int closestLinkPointY;
	private static int searchVisitLimit;
	private static boolean[] agentsExcluded;
	private static int foundPathLength;
	private static int reachedAgentIndex;
	private static int closestTargetNode;
	private static int nearestAgentIndex;
	private static int closestTargetDistanceSquared;
	private static int[] windZones;
	private static int lavaLevel;
	private static int lavaTimer;
	private static int lightLevel;
	private static int smallestOverrunScore;
	private static boolean[] searchVisited;
	private static int lightCount;
	private static int[] searchBestScores;
	private static int[] searchHopPath;
	private static int searchEdgeCount;
	private static int searchVisitCount;
	private static int searchRecursionDepth;
	private static int segmentHitX;
	private static int segmentHitY;
	private static int scrollOffsetX;
	private static int scrollOffsetY;
	private static int messageAnimClock;
	private static int coinTotal;
	private static int scrollDestinationX;
	private static int scrollDestinationY;
	private static boolean scrollTrackingActive;
	private static int orbitPhase;
	private static int orbitPointCount;
	private static int[] orbitPoints;
	private static int[] scrollWaypoints;
	private static boolean newHighScore;
	private static int[] effectSpawnParams;
	private static int[] effectTypeFlags;
	private static int[] effectAccelerations;
	private static int[] effectFrameCounts;
	private static int[] effectFrameRates;
	private static int[] effectBaseSprites;
	private static Channel[] effectPools;
	private static int[] effectEmitterSlots;
	private static int pointerWorldX;
	private static int pointerWorldY;
	private static boolean keyCursorActive;
	private static int keyCursorX;
	private static int keyCursorY;
	private static int cursorSprite;
	private static int cursorFlashSprite;
	private static int cursorFlashTimer;
	private static int pointerMode;
	private static int pointerChargeLevel;
	private static int pointerSpinAngle;
	private static boolean gamePaused;
	/** x, y, countdown per smoke source */
	private static int[] smokeSources;
	/** x, y, width, countdown per fire source */
	private static int[] fireSources;
	private static int smokeSourceCount;
	private static int fireSourceCount;
	/** fromX, fromY, toX, toY, length per entry */
	private static int[] pathCandidates;
	private static int pathCandidateCount;
	/** Animations stored one after another, each as a frame count followed by its frames */
	private static int[] animationData;
	private static int drawingActorIndex;
	private static boolean drawingMirrored;
	private static int drawnDepthMax;
	private static int drawnDepthMin;
	private static boolean trapTriggered;
	private static int[] lanePathLengths;
	private static int[] lanePaths;
	private static Actor[] creatures;
	private static int creatureCount;
	private static int simulationTimeMs;
	private static boolean pickupMagnet;
	private static int[] recordedAnimationPoints;
	private static int recordedPointSlot;
	private static int[] creatureDrawOrder;
	private static boolean[] agentsTargeted;
	private static int[] nodePathCosts;
	private static int agentCount;
	private static int bonusAgentCount;
	private static Agent[] agents;
	private static int tileCount;
	private static int bounceCountdown;
	private static int playerBouncePhase;
	private static int tileSet;
	private static boolean pressStartedOnPlayer;
	private static int firstHomeUnit;
	private static boolean backgroundScroll;
	private static int alternateHomeUnit;
	private static boolean alternateHomeSelected;
	private static boolean rainOn;
	private static int[] homeSpriteCycles;
	private static int[] homeCycleDelays;
	private static int[] homeEffectCountdowns;
	private static boolean bubbleShown;
	private static int bubbleX;
	private static int pendingDialogX;
	private static int bubbleY;
	private static boolean bubbleOnSide;
	private static int bubbleStyle;
	private static boolean fogOn;
	private static int savedBubbleX;
	private static int savedBubbleY;
	private static boolean savedBubbleOnSide;
	private static int savedBubbleStyle;
	private static boolean levelMapLoaded;
	private static boolean tileKindsLoaded;
	private static int tileSpriteBase;
	private static int cellSize;
	private static int halfCellSize;
	private static int cellSizeShift;
	private static int levelColumns;
	private static int levelRows;
	private static int levelCellCount;
	private static int tileKindCount;
	private static int[] tileKinds;
	private static int[] levelCells;
	private static int[] markerType;
	private static int markerCount;
	private static int leftRayStartColumn;
	private static int questStep;
	private static int walkableSpanRight;
	private static int leftRayScreenY;
	private static int rightRayStartColumn;
	private static int rightRayStartX;
	private static int rightRayScreenY;
	private static int sparkPatternOffset;
	private static int npcY;
	private static int rayHitX;
	private static int rayHitY;
	private static int rayCellX;
	private static int rayCellY;
	private static byte[] tileSpriteOffsets;
	private static int[] npcIds;
	private static int shopItem;
	private static int[] shopPrices;
	private static int shownMovesLeft;
	private static int shopMoney;
	private static int shopTimer;
	private static int upgradeLevel;
	private static int upgradeCost;
	private static boolean shopOpen;
	private static int[] spriteSlots;
	private static boolean upgradeBought;
	private static boolean mapOpen;
	private static boolean messageDismissed;
	private static int mapCursor;
	private static String promptText;
	private static String pendingDialogText;
	private static int promptTimer;
	private static int touchScreenX;
	private static int touchScreenY;
	private static int touchWorldX;
	private static int touchWorldY;
	private static int loadSlot;
	private static int continueCount;
	private static int creditsScroll;
	private static int creditsTimer;
	private static boolean mainScriptLoaded;
	private static boolean scriptRunning;
	private static boolean scriptWaitingForInput;
	private static boolean scriptWaitingForScroll;
	private static int scriptDelay;
	private static int scriptPosition;
	private static int[] scriptPoints;
	private static int[] activeScript;
	private static int[] levelScript;
	private static int[] secondaryScript;
	private static boolean[] scriptFlags;
	private static int loadedThemeDifficulty;
	private static boolean themeLoaded;
	private static int edgeColumnSprite;
	private static int statsJumps;
	private static int statsDeaths;
	private static int[] themeTable;
	// drawGradient's colour stops, which showMenu builds; not themeTable, the level's theme table
	// (a fill colour, then sprite groups up to -1)
	private static int[] gradientTable;
	private static int pointerPressMask;
	private static boolean messageTapPending;
	private static int softLeftX;
	private static int softRightX;
	private static int softKeyY;
	private static int arrowX;
	private static int arrowY;
	private static int stepAccumulator;
	private static int stepRemainder;
	private static int roundEndDelay;
	private static int cursorFrame;
	private static int attackLinkCount;
	private static int pointerPressTime;
	private static int pointerReleaseTime;
	private static int pressedSprite;
	private static int tapCount;
	private static boolean listWrap;
	private static int textX;
	private static int textY;
	private static int awaitedSprite;
	private static int heldDirectionMask;
	private static boolean playSetupDone;
	private static int textColor;
	private static boolean textShadow;
	private static boolean textScrolling;
	private static int keyHighlightedSprite;
	// The intro orbit's speed ramp, 0..65536.
	private static int orbitSpeed;
	private static int movesUsed;
	private static int actionsTaken;
	private static boolean textWaiting;
	private static boolean textDone;
	private static int pointerActionType;
	private static int popupY;
	private static int actionPointX;
	private static int actionPointY;
	private static int actionUnitA;
	private static int actionUnitB;
	private static int actionLink;
	private static int attackSourceUnit;
	private static int simulationStepCount;
	private static int bannerType;
	// tick counter
	private static int gameTimeMs;
	private static int currentGameMode;
	private static int modeStartTime;
	private static int allSettledTime;
	private static boolean planningWidgetPending;
	private static boolean playWidgetPending;
	private static int moveBudget;
	private static int creatureTotal;
	private static int iconFrame;
	private static int levelMoveMargin;
	private static int meterValue;
	private static int meterMax;
	private static int bonusBitIndex;
	private static int loadedThemeSpriteSet;
	private static boolean allCellsHome;
	private static boolean iconsVisible;
	private static boolean countdownActive;
	private static int countdownValue;
	private static int countdownTimer;
	private static boolean warningShown;
	private static boolean cameraLockedByTouch;
	private static boolean alarmOn;
	private static int alarmTimer;
	private static boolean touchPanning;
	private static boolean screenFlash;
	private static int statusTextProgress;
	private static int rumbleStrength;
	private static int scrollVelocityX;
	private static int scrollVelocityY;
	private static boolean resumeSelectionPending;
	private static int nextLevel;
	private static boolean levelLoaded;
	private static int resultStage;
	private static int resultStageTimer;
	private static boolean starRowShown;
	private static boolean levelRestart;
	private static boolean levelSkip;
	private static boolean parTipShown;
	private static boolean levelPaused;
	private static int displayedRating;
	private static int levelScore;
	private static int ratingIconShake;
	private static boolean perfectMedalShown;
	private static boolean timeMedalShown;
	private static boolean hardMode;
	private static boolean newTopRating;
	private static int difficulty;
	private static int language;
	private static int starsRevealed;
	private static int brightness;
	private static int resultBarProgress;
	private static int tallyCount;
	private static int tallyShake;
	private static int messageTypeProgress;
	private static int messageTypeTarget;
	private static String resultMessage;
	private static int pendingResultEffect;
	private static int resultEffectIndex;
	private static boolean dropGameActive;
	private static int dropPosition;
	private static int dropSpeed;
	private static int bouncesLeft;
	private static int exitTimer;
	private static int iconBlinkTimer;
	private static int idleFrame;
	private static boolean landingBurstPending;
	private static int sparkleCountdown;
	private static boolean demoPlaying;
	private static int dropGroundY;
	private static boolean demoRecorded;
	private static boolean demoLooping;
	// Fields that the run loop and initState use and no other code declares.
	// pointer position when a tap on the level began, and the camera offset the pan starts from
	private static int touchStartX;
	private static int touchStartY;
	private static int panAnchorX;
	private static int panAnchorY;
	// a building placement in progress and its step (4: ready to confirm)
	private static boolean placing;
	private static int placeState;
	// taps on the level neither pan nor select while set
	private static boolean touchLocked;
	private static boolean zoomInRequested;
	private static boolean zoomOutRequested;
	// 16-bit phases of the water wave and the glow, advanced by frame time
	private static int wavePhase;
	private static int glowPhase;
	private static int halfViewHeight;
	private static int dialogWidth;
	private static int dialogHeight;
	// the level's wrap mode, backdrop icon and palette mode, from its table entry
	private static int wrapMode;
	private static int levelScriptIndex;
	private static int paletteMode;
	private static boolean isEventQueued;
	private static boolean isEffectPending;

	private static void updateCrc(byte[] data, int length)
  {
    // The table is filled on the first call and reused for every later chunk.
    if (crcTable == null)
    {
      crcTable = new int[256];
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
        crcTable[n] = c;
      }
    }
    for (int i = 0; i < length; i++)
    {
      // data[i] is sign-extended to int, but the & 0xFF mask keeps the table index within 0..255.
      crc = (crcTable[((crc ^ data[i]) & 0xFF)] ^ crc >>> 8);
    }
  }

  /**
   * Big-endian, as PNG requires for chunk lengths, IHDR sizes and the Adler-32 trailer.
   */
  private static void putInt(int offset, int value)
  {
    chunkDataBuffer[offset] = ((byte)(value >> 24));
    chunkDataBuffer[(offset + 1)] = ((byte)(value >>> 16));
    chunkDataBuffer[(offset + 2)] = ((byte)(value >>> 8));
    chunkDataBuffer[(offset + 3)] = ((byte)value);
  }

  /**
   * There is no bounds check. A PNG longer than inputBuffer throws ArrayIndexOutOfBoundsException.
   */
  private static void appendBytes(byte[] src, int length)
  {
    for (int i = 0; i < length; i++)
    {
      inputBuffer[(pngWritePosition++)] = src[i];
    }
  }

  private static void appendInt(int value)
  {
    inputBuffer[(pngWritePosition++)] = ((byte)(value >> 24));
    inputBuffer[(pngWritePosition++)] = ((byte)(value >>> 16));
    inputBuffer[(pngWritePosition++)] = ((byte)(value >>> 8));
    inputBuffer[(pngWritePosition++)] = ((byte)value);
  }

  // Appends one PNG chunk whose data lies at the start of chunkDataBuffer
  private static void writeChunk(byte[] type, int length)
  {
    // The CRC covers the type and data bytes but not the length field.
    crc = -1;
    appendInt(length);
    appendBytes(type, 4);
    appendBytes(chunkDataBuffer, length);
    updateCrc(type, 4);
    updateCrc(chunkDataBuffer, length);
    // The final CRC is the register inverted, for example -1 ^ 0xFFFFFFFF = 0 for a register that
    // never changed.
    appendInt(crc ^ 0xFFFFFFFF);
  }

  // Builds a palette PNG from the pixel bytes at addr, storing the image data in uncompressed deflate blocks
  private static int encodePng(int addr)
  {
    pngWritePosition = 0;
    // This is the fixed 8-byte PNG signature.
    byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    appendBytes(pngSignature, pngSignature.length);
    // An untransposed tile is rawFrameWidth pixels wide and rawFrameHeight rows high. A transposed one
    // is the reverse.
    int w = pixelsTransposed ? rawFrameHeight : rawFrameWidth;
    int h = pixelsTransposed ? rawFrameWidth : rawFrameHeight;
    int ci = paletteIndex;
    putInt(0, w);
    putInt(4, h);
    // IHDR fields are bit depth 8, color type 3 (indexed), compression 0, filter 0 and no
    // interlace.
    chunkDataBuffer[8] = 8;
    chunkDataBuffer[9] = 3;
    chunkDataBuffer[10] = 0;
    chunkDataBuffer[11] = 0;
    chunkDataBuffer[12] = 0;
    writeChunk(ihdrType, 13);
    // expand RGB565 palette entries to RGB888
    for (int n = 1; n < colorPalettes[ci].length; n++)
    {
      int color = colorPalettes[ci][n];
      int channel = color >> 11 & 0x1F;
      chunkDataBuffer[(n * 3)] = ((byte)((channel << 3) + (channel >> 2)));
      channel = color >> 5 & 0x3F;
      chunkDataBuffer[(n * 3 + 1)] = ((byte)((channel << 2) + (channel >> 4)));
      channel = color & 0x1F;
      chunkDataBuffer[(n * 3 + 2)] = ((byte)((channel << 3) + (channel >> 2)));
    }
    // PLTE uses 3 bytes per entry. Entry 0 is never written by the loop above, so it keeps the
    // bytes left by the IHDR width.
    writeChunk(PLTE_TYPE, colorPalettes[ci].length * 3 + 3);
    // The single tRNS byte is chunkDataBuffer[0], the top byte of the width from IHDR. It is 0 for
    // any width below 2^24, so palette index 0 is fully transparent.
    writeChunk(pngTransparencyChunk, 1);
    // copyTile and copyTileTransposed rebuild their destination from this relative offset.
    relativePixelOffset = (addr - rawPixelsOffset);
    // This is the zlib header 0x78 0xDA. It is valid because 0x78DA = 30938 = 31 * 998.
    chunkDataBuffer[0] = 120;
    chunkDataBuffer[1] = -38;
    // The zlib stream is spread over several consecutive IDAT chunks. Decoders join their data, so
    // no other chunk may come between them.
    writeChunk(idatTag, 2);
    int adlerL = 1;
    int adlerH = 0;
    // Every scanline carries one extra filter byte. A 16x16 image gives (16+1)*16 = 272 bytes.
    int remaining = (w + 1) * h;
    int streamPosition = 0;
    // The loop runs at least once, so even zero pixel bytes produce one final, empty stored block.
    do
    {
      int n = remaining;
      // The cap of 4087 keeps 5 + n within chunkDataBuffer and far below the 65535 limit of a stored
      // block.
      if (remaining > 4087)
        n = 4087;
      remaining -= n;
      for (int k = 0; k < n; k++)
      {
        // each scanline starts with a zero filter byte
        int pixel = 0;
        // y counts across blocks, so filter-byte positions stay aligned when a scanline is split
        // between two blocks. The byte at every multiple of w+1 is filter 0, which means no
        // filtering.
        if (streamPosition % (w + 1) != 0)
        {
          pixel = inputBuffer[(addr++)];
        }
        streamPosition++;
        chunkDataBuffer[(k + 5)] = ((byte)pixel);
        // Bytes are signed in Java, and Adler-32 needs the unsigned value 0..255.
        if (pixel < 0)
          pixel += 256;
        adlerL += pixel;
        adlerH += adlerL;
        // Reducing modulo 65521 on every byte keeps both sums far from int overflow.
        adlerL %= 65521;
        adlerH %= 65521;
      }
      if (remaining == 0)
      {
        // The first header byte holds BFINAL in bit 0 and BTYPE 00 (stored). It is set only on the
        // block that ends the data.
        chunkDataBuffer[0] = 1;
      }
      else
        chunkDataBuffer[0] = 0;

      // LEN and NLEN are little-endian, unlike the rest of the PNG, and NLEN is the ones'
      // complement of LEN. For n = 272 this gives 0x10 0x01 0xEF 0xFE.
      chunkDataBuffer[1] = ((byte)n);
      chunkDataBuffer[2] = ((byte)(n >>> 8));
      chunkDataBuffer[3] = ((byte)(65535 - n));
      chunkDataBuffer[4] = ((byte)(65535 - n >>> 8));
      writeChunk(idatTag, n + 5);
    }
    while (remaining > 0);
    // The Adler-32 of the uncompressed data (filter bytes included) ends the zlib stream in its
    // own IDAT chunk.
    putInt(0, (adlerH << 16) + adlerL);
    writeChunk(idatTag, 4);
    writeChunk(iendTag, 0);

    // The PNG occupies inputBuffer[0..pngLength).
    pngLength = pngWritePosition;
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
	 * Copies a tile rawFrameWidth wide and rawFrameHeight high from rawPixelsCopy into inputBuffer,
	 * optionally mirrored.
	 */
	private static void copyTile(boolean flipX, boolean flipY)
	{
		pixelsTransposed = false;
		int step = 1;
		int lineAdd = 0;
		// The destination starts at rawPixelsOffset past the source offset.
		int pos = rawPixelsOffset + relativePixelOffset;
		int i = relativePixelOffset;
		
		if (flipX)
		{
			// For a horizontal mirror, each row is written right to left. After a row, pos is one
			// before its start, and adding 2*rawFrameWidth lands on the end of the next row. With
			// rawFrameWidth 4, row 0 writes 3,2,1,0, then pos = -1 + 8 = 7.
			step = -1;
			pos += (rawFrameWidth - 1);
			if (!flipY)
				lineAdd = (rawFrameWidth << 1);
		}
		if (flipY)
		{
			// For a vertical mirror, writing starts on the last row. After a row, pos is at the
			// next row's start, and subtracting 2*rawFrameWidth reaches the start of the row above.
			pos += rawFrameWidth * (rawFrameHeight - 1);
			if (!flipX)
				lineAdd = (-rawFrameWidth) << 1;
		}
		
		// With both flips, lineAdd stays 0 and the whole tile is written in reverse order.
		for (int y = 0; y < rawFrameHeight; y++)
		{
			for (int n = 0; n < rawFrameWidth; n++)
			{
				inputBuffer[pos] = rawPixelsCopy[i];
				pos += step;
				i++;
			}
			pos += lineAdd;
		}
	}

	/**
	 * Transposing copy: source row y becomes destination column y. The destination is rawFrameHeight
	 * wide and rawFrameWidth high, which encodePng picks up from pixelsTransposed.
	 */
	private static void copyTileTransposed(boolean flipX, boolean flipY)
	{
		pixelsTransposed = true;
		int lineAdd = rawFrameHeight;
		// With no flip, each source row goes down one destination column, then jumps back to the
		// top of the next column. With rawFrameWidth 2 and rawFrameHeight 3, writes land at 0,3 then 1,4
		// then 2,5.
		int step = (-rawFrameWidth) * rawFrameHeight + 1;
		int pos = rawPixelsOffset + relativePixelOffset;
		int i = relativePixelOffset;
		
		if (flipX && flipY)
		{
			lineAdd = -rawFrameHeight;
			step = (rawFrameHeight * rawFrameWidth) - 1;
			pos += (rawFrameWidth * rawFrameHeight) - 1;
		}
		else if (flipX)
		{
			// This starts at the right-hand column and steps back to the top of the column to its
			// left.
			step = ( -rawFrameHeight * rawFrameWidth) - 1;
			pos += rawFrameHeight - 1;
		}
		else if (flipY)
		{
			// This starts at the bottom row, moves up, then jumps to the bottom of the next
			// column.
			step = (rawFrameHeight * rawFrameWidth) + 1;
			lineAdd = -rawFrameHeight;
			pos += (rawFrameHeight * (rawFrameWidth - 1));
		}
		
		for (int y = 0; y < rawFrameHeight; y++)
		{
			for (int n = 0; n < rawFrameWidth; n++)
			{
				inputBuffer[pos] = rawPixelsCopy[i];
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
		// Entries from 583 in resourceIndexShorts hold each group's first slot in frameCommands and
		// frameImages.
		int index = resourceIndexShorts[group + 583];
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
		// Entries from 572 in resourceIndexShorts give each group's first image slot. The next entry marks
		// the end of the group, so group + 1 must also be valid.
		int index = resourceIndexShorts[group + 572];
		// palettes are read once from the "p" resource
		if (!palettesLoaded)
		{
			try
			{
				openStream("p", 0L);
				// Each palette has a one-byte size that counts slot 0. Slot 0 is never read and
				// stays 0.
				int paletteCount = resourceStream.readUnsignedByte();
				colorPalettes = new short[paletteCount][];
				for (int n = 0; n < paletteCount; n++)
				{
					int size = resourceStream.readUnsignedByte();
					colorPalettes[n] = new short[size];
					for (int k = 1; k < size; k++)
					{
						colorPalettes[n][k] = resourceStream.readShort();
					}
				}
				// This is set only after every palette is read, so a failed read is retried on the
				// next call.
				palettesLoaded = true;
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
			for (; index < resourceIndexShorts[572 + (group + 1)]; index = loadFrame(index))
			{
				refreshLoadingScreen(2, index);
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
		for (int index = resourceIndexShorts[group + 572]; index < resourceIndexShorts[572 + (group + 1)]; index++)
		{
			frameImages[index] = null;
		}
	}

    private static int loadFrame(int frameIndex) {
        try {
            rawFrameWidth = resourceStream.readUnsignedShort();
            rawFrameHeight = resourceStream.readUnsignedShort();
            // colour type 255 stores four bytes per pixel
            int length = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? rawFrameWidth << 2 : rawFrameWidth) * rawFrameHeight;
            int offset;
            // The raw data goes into the tail of inputBuffer, ending one byte before its end, so
            // the front stays free for the image bytes createImage reads from index 0. Width times
            // height, times four for type 255, must fit in 90004 bytes.
            readFully(offset = 90005 - length - 1, length, inputBuffer);
            pixelsTransposed = false;
            int copyLength = length;
            int copyOffset = offset;
            // rawPixelsCopy keeps an untouched copy and rawPixelsOffset its offset, because each
            // variant below overwrites the data in inputBuffer.
            rawPixelsOffset = offset;
            for (int idx = 0; idx < copyLength; idx++) {
                rawPixelsCopy[idx] = inputBuffer[idx + copyOffset];
            }
            encodePng(offset);
            frameImages[frameIndex] = createImage(inputBuffer, 0, pngLength);
            // Only the low four bits give the number of variants.
            int opCount = resourceStream.readByte() & 0xf;
            if (opCount > 0) {
                int[] ops = new int[opCount];
                for (int idx = 0; idx < opCount; idx++) {
                    ops[idx] = resourceStream.readByte();
                }
                for (int idx = 0; idx < opCount; idx++) {
                    // every variant starts again from the untransformed data
                    for (int pos = 0; pos < relativePixelOffset; pos++) {
                        inputBuffer[pos + rawPixelsOffset] = rawPixelsCopy[pos];
                    }
                    switch (ops[idx]) {
                        case 1:
                            copyTileTransposed(true, false);
                            break;
                        case 2:
                            copyTile(true, true);
                            break;
                        case 3:
                            copyTileTransposed(false, true);
                            break;
                        case 4:
                            copyTile(true, false);
                            break;
                        case 5:
                            copyTile(false, true);
                            break;
                        case 6:
                            copyTileTransposed(false, false);
                            break;
                        case 7:
                            copyTileTransposed(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(rawPixelsOffset);
                    frameImages[frameIndex + 1] = createImage(inputBuffer, 0, pngLength);
                    // Example: a base frame at slot n with two variants puts the images at n+1 and
                    // n+2, the two ops in frameCommands[n] and [n+1], 15 in frameCommands[n+2] to
                    // end the list, and returns n+3.
                    frameCommands[frameIndex] = ops[idx];
                    frameIndex++;
                }
                frameCommands[frameIndex] = 15;
            }
        } catch (Exception ex) {
        }
        // The result is the next free slot. A read error is swallowed, and the count then covers
        // only the variants already completed.
        return frameIndex + 1;
    }
    
    private static void drawSpriteClipped(final int sprite, final int x, final int y, final int anchor, final int width, final int height, final int offsetX, final int unused) {
        final int left = x - anchorOffsetX(anchor, width);
        final int top = y - anchorOffsetY(anchor, height);
        // Sprites lying wholly outside the 240 by 237 screen are skipped.
        if (left >= 240 || top >= 237 || left + width < 0 || top + height < 0) {
            return;
        }
        int clipLeft = left;
        int clipTop = top;
        final int right = clipLeft + width;
        final int bottom = clipTop + height;
        // The clip is the intersection of the sprite box with the view rectangle set by
        // setClipRect.
        if (clipLeft < viewX) {
            clipLeft = viewX;
        }
        if (clipTop < viewY) {
            clipTop = viewY;
        }
        int clipRight;
        if (right > viewWidth + viewX) {
            clipRight = viewWidth + viewX;
        } else {
            clipRight = right;
        }
        int clipBottom;
        if (bottom > viewHeight + viewY) {
            clipBottom = viewHeight + viewY;
        } else {
            clipBottom = bottom;
        }
        bufferGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // offsetX shifts the image left inside the clip, so a window of a wider image is shown.
        // drawSprite gets anchor 0 because left and top are already anchored, and applyClip then
        // restores the view clip.
        drawSprite(sprite, left - offsetX, top, 0, 0);
        applyClip();
    }
    
    private static void drawSprite(final int spriteIndex, final int x, final int y, final int anchor, final int transform) {
        int width = getImageWidth(spriteIndex);
        int height = getImageHeight(spriteIndex);
        // these transforms rotate the sprite by 90 degrees
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            final int swap = width;
            width = height;
            height = swap;
        }
        // Anchor offsets use the size after the swap, so a rotated sprite is placed by its drawn
        // box.
        final int drawX = x - anchorOffsetX(anchor, width);
        final int drawY = y - anchorOffsetY(anchor, height);
        // Anchor 0 acts as TOP | LEFT in drawImage.
        bufferGraphics.drawImage(frameImages[findFrameIndex(spriteIndex, transform)], drawX, drawY, 0);
    }
    
    private static void setVolume(final int value) {
        if (mediaPlayer != null) {
            // Maps a 0..64 setting to 0..100 percent, e.g. 32 gives 3200 >> 6 = 50; the << 8 >> 8
            // pair sign-extends from 24 bits before clamping.
            int volume = value * 100 >> 6 << 8 >> 8;
            if (volume > 100) {
                volume = 100;
            }
            else if (volume < 0) {
                volume = 0;
            }
            (GameScreen.volumeControl = (VolumeControl)((Controllable)GameScreen.mediaPlayer).getControl("VolumeControl")).setLevel(volume);
        }
    }
    
    private static void preloadSound(final int group) {
        // isPaused here marks that the sound state has been set up; the first call creates two
        // group flags and seven data slots.
        if (!GameScreen.soundInitialized) {
            GameScreen.mediaPlayer = null;
            GameScreen.currentSoundId = -1;
            GameScreen.soundGroupsLoaded = new boolean[2];
            GameScreen.soundClips = new byte[7][];
            for (int j = 0; j < 2; ++j) {
                GameScreen.soundGroupsLoaded[j] = false;
            }
            GameScreen.soundInitialized = true;
        }
        if (GameScreen.soundGroupsLoaded[group]) {
            return;
        }
        final short first = GameScreen.resourceIndexShorts[group + 1771];
        final short count = GameScreen.resourceIndexShorts[group + 1769];
        // Sounds of a group lie one after another in "s", so one seek to the first and a
        // sequential read cover the whole group.
        final int streamOffset = GameScreen.resourceIndexInts[first + 5];
        try {
            openStream("s", (long) streamOffset);
            for (int sound = first; sound < first + count; ++sound) {
                // Keeps the loading display updated between sounds.
                refreshLoadingScreen(3, sound);
                final byte format = GameScreen.resourceIndexBytes[sound + 1550];
                final int size = GameScreen.resourceIndexInts[sound + 193];
                switch (format) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 15:
                    case 16: {
                        final short slot = GameScreen.resourceIndexShorts[sound + 1773];
                        // A slot that already holds data is not read again.
                        if (GameScreen.soundClips[slot] == null) {
                            GameScreen.soundClips[slot] = new byte[size];
                            readFully(0, size, GameScreen.soundClips[slot]);
                        }
                        break;
                    }
                    default: {
                        // Formats not kept in memory are skipped so the stream stays aligned with
                        // the next sound.
                        for (long remaining = size; remaining > 0L; remaining -= resourceStream.skip(remaining)) {}
                        break;
                    }
                }
            }
            // The group counts as loaded only after every sound was read; an error leaves it
            // unloaded so a later call retries.
            GameScreen.soundGroupsLoaded[group] = true;
        }
        catch (Exception ex) {}
    }
    
    private static void releaseSound(final int group) {
        if (!GameScreen.soundInitialized) {
            return;
        }
        if (GameScreen.soundGroupsLoaded[group]) {
            final short first = GameScreen.resourceIndexShorts[group + 1771];
            final short count = GameScreen.resourceIndexShorts[group + 1769];
            // Playback stops first if the current sound belongs to this group, since its data is
            // about to be released.
            if (first <= GameScreen.currentSoundId && first + count > GameScreen.currentSoundId) {
                stopPlayback();
            }
        }
        if (GameScreen.soundGroupsLoaded[group]) {
            final short first = GameScreen.resourceIndexShorts[group + 1771];
            final short count = GameScreen.resourceIndexShorts[group + 1769];
            for (int sound = first; sound < first + count; ++sound) {
                switch (GameScreen.resourceIndexBytes[sound + 1550]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 16: {
                        final short slot = GameScreen.resourceIndexShorts[sound + 1773];
                        GameScreen.soundClips[slot] = null;
                        break;
                    }
                    default:
                        break;
                }
            }
            GameScreen.soundGroupsLoaded[group] = false;
        }
    }
    
    private static void playMedia(final int slot, final String contentType, int loopCount) {
        stopPlayback();
        try {
            (GameScreen.mediaPlayer = Manager.createPlayer(new ByteArrayInputStream(GameScreen.soundClips[slot]), contentType)).prefetch();
            GameScreen.mediaPlayer.addPlayerListener(GameScreen.playerListener);
            setVolume(GameScreen.optionBytes[2]);
            // A loop count of 1 keeps the player default; 0 becomes -1, which loops forever.
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                GameScreen.mediaPlayer.setLoopCount(loopCount);
            }
            GameScreen.mediaPlayer.start();
        }
        catch (Exception ex) {}
    }
    
    private static void playSound(final int soundId, final int priority, final int loopCount) {
        final byte format = resourceIndexBytes[soundId + 1550];
        // saveData[0] is the sound option; format 0 marks an id with no playable data.
        if (optionBytes[0] == 0 || format == 0) {
            return;
        }
        // a lower priority sound does not cut off one that is still playing
        if (priority < currentSoundPriority && (soundLoopCount <= 0 || frameTimeMs < soundStartTime + soundLoopCount * soundLengthMs)) {
            return;
        }
        stopPlayback();
        final short slot = resourceIndexShorts[soundId + 1773];
        switch (format) {
            case 1: {
                playMedia(slot, "audio/midi", loopCount);
                break;
            }
            case 3: {
                playMedia(slot, "audio/x-wav", loopCount);
                break;
            }
            case 4: {
                playMedia(slot, "audio/amr", loopCount);
                break;
            }
            case 9: {
                playMedia(slot, "audio/mpeg", loopCount);
                break;
            }
            case 11: {
                // Tone sequences ignore loopCount and play once.
                final int toneSlot = slot;
                stopPlayback();
                try {
                    GameScreen.mediaPlayer = Manager.createPlayer("device://tone");
                    GameScreen.mediaPlayer.realize();
                    final ToneControl toneControl = (ToneControl)((Controllable)GameScreen.mediaPlayer).getControl("ToneControl");
                    toneControl.setSequence(GameScreen.soundClips[toneSlot]);
                    setVolume(GameScreen.optionBytes[2]);
                    GameScreen.mediaPlayer.start();
                }
                catch (Exception ex) {}
                break;
            }
            case 15: {
                playMedia(slot, "audio/aac", loopCount);
                break;
            }
            case 16: {
                playMedia(slot, "audio/mp4", loopCount);
                break;
            }
            default:
                break;
        }
        // The state is recorded even when the player could not be created, so the priority check
        // still holds for the sound's expected length.
        currentSoundId = soundId;
        soundStartTime = frameTimeMs;
        currentSoundPriority = priority;
        soundLengthMs = resourceIndexInts[soundId + 99];
        soundLoopCount = loopCount;
    }
    
    private static void stopIfCurrent(final int soundId) {
        if (soundId == currentSoundId) {
            stopPlayback();
        }
    }
    
    private static void stopPlayback() {
        soundStartTime = 0;
        currentSoundPriority = 0;
        soundLengthMs = 0;
        // The priority state is always cleared, but the player is only touched once sound is set
        // up and a sound is current. Errors from stop or close are ignored, and the player is
        // dropped either way.
        if (currentSoundId != -1 && GameScreen.soundInitialized) {
            try {
                GameScreen.mediaPlayer.stop();
                GameScreen.mediaPlayer.close();
            }
            catch (Exception ex) {}
            GameScreen.mediaPlayer = null;
            GameScreen.currentSoundId = -1;
        }
    }
    
    private static int anchorOffsetX(final int anchor, final int size) {
        int offset;
        // Bits follow the Graphics anchor constants: HCENTER (1) wins over RIGHT (8); anything
        // else, LEFT included, gives 0.
        if ((anchor & 0x1) != 0x0) {
            offset = size >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            offset = size;
        }
        else {
            offset = 0;
        }
        return offset;
    }
    
    private static int anchorOffsetY(final int anchor, final int size) {
        int offset;
        // VCENTER (2) wins over BOTTOM (32); TOP and BASELINE give 0.
        if ((anchor & 0x2) != 0x0) {
            offset = size >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            offset = size;
        }
        else {
            offset = 0;
        }
        return offset;
    }
    
    private static void drawText(final int flags, final String text, int x, int y, final int anchor) {
        String str;
        if (text == null) {
            str = "";
        }
        else {
            str = text;
        }
        if ((flags & 0x2000) != 0x0) {
            str = str.toUpperCase();
        }
        // This runs after the upper-case step, so with both bits set the text ends up lower case.
        if ((flags & 0x4000) != 0x0) {
            str = str.toLowerCase();
        }
        // Font indices 3 and above are bitmap fonts: the anchor is applied here from the measured
        // size and drawBitmapText gets the top-left corner, while system fonts pass the anchor to
        // drawString.
        if ((flags & 0x7F) >= 3) {
            x -= anchorOffsetX(anchor, measureText(flags, str));
            y -= anchorOffsetY(anchor, GameScreen.fontHeight(flags));
        }
        final Graphics target = GameScreen.bufferGraphics;
        final int fontIndex = flags & 0x7F;
        // the font is set again once per frame or when the target or font changes
        if (GameScreen.lastFontGraphics != target || GameScreen.lastFontFrame != GameScreen.frameNumber || GameScreen.lastFontIndex != fontIndex) {
            GameScreen.lastFontGraphics = target;
            GameScreen.lastFontFrame = GameScreen.frameNumber;
            GameScreen.lastFontIndex = fontIndex;
            target.setFont(fontFor(fontIndex));
        }
        final int color = GameScreen.bufferGraphics.getColor();
        // Shadow and outline copies are drawn in black; the caller's colour is restored for the
        // main text on top.
        GameScreen.bufferGraphics.setColor(0);
        // drop shadow
        if ((flags & 0x200) != 0x0) {
            if ((flags & 0x7F) >= 3) {
                drawText(flags & 0x7F, str, x - 1, y + 1);
            }
            else {
                GameScreen.bufferGraphics.drawString(str, x - 1, y + 1, anchor);
            }
        }
        // outline
        if ((flags & 0x400) != 0x0) {
            if ((flags & 0x7F) >= 3) {
                drawText(flags & 0x7F, str, x - 1, y);
            }
            else {
                GameScreen.bufferGraphics.drawString(str, x - 1, y, anchor);
            }
            if ((flags & 0x7F) >= 3) {
                drawText(flags & 0x7F, str, x, y - 1);
            }
            else {
                GameScreen.bufferGraphics.drawString(str, x, y - 1, anchor);
            }
            if ((flags & 0x7F) >= 3) {
                drawText(flags & 0x7F, str, x + 1, y);
            }
            else {
                GameScreen.bufferGraphics.drawString(str, x + 1, y, anchor);
            }
            if ((flags & 0x7F) >= 3) {
                drawText(flags & 0x7F, str, x, y + 1);
            }
            else {
                GameScreen.bufferGraphics.drawString(str, x, y + 1, anchor);
            }
        }
        GameScreen.bufferGraphics.setColor(color);
        if ((flags & 0x7F) >= 3) {
            drawText(flags & 0x7F, str, x, y);
            return;
        }
        GameScreen.bufferGraphics.drawString(str, x, y, anchor);
    }
    
    private static int measureText(final int flags, String text) {
        // Case must be converted as in drawText so the width matches the drawn text.
        if ((flags & 0x2000) != 0x0) {
            text = text.toUpperCase();
        }
        if ((flags & 0x4000) != 0x0) {
            text = text.toLowerCase();
        }
        if ((flags & 0x7F) >= 3) {
            final String str = text;
            final int fontIndex = flags & 0x7F;
            int width = 0;
            for (int idx = 0; idx < str.length(); ++idx) {
                final int glyph = indexOfGlyph(fontIndex, str.charAt(idx));
                // Each glyph's advance comes from paletteG, at the font's base in codeTable plus
                // the glyph index.
                width += resourceIndexBytes[0 + (resourceIndexShorts[38 + (fontIndex - 3)] + glyph)];
            }
            return width;
        }
        final Font font = fontFor(flags);
        return font.stringWidth(text);
    }
    
    private static Font fontFor(final int flags) {
        Font font = null;
        switch (flags & 0x7F) {
            default: {
                // MIDP reads setFont(null) as the default font; MicroEmulator needs it named.
                font = Font.getDefaultFont();
                break;
            }
            case 0: {
                font = largeFont;
                break;
            }
            case 1: {
                font = boldFont;
                break;
            }
            case 2: {
                font = menuFont;
                break;
            }
            case 16: {
                font = smallFont;
                break;
            }
        }
        return font;
    }
    
    private static int fontHeight(final int flags) {
        final int fontIndex = flags & 0x7F;
        int height;
        if (fontIndex >= 3) {
            // Bitmap font heights come from paletteG; indices with no font give -1.
            height = resourceIndexBytes[1548 + (fontIndex - 3)];
        }
        else {
            switch (fontIndex) {
                default: {
                    height = -1;
                    break;
                }
                case 0: {
                    height = largeFont.getHeight();
                    break;
                }
                case 1: {
                    height = boldFont.getHeight();
                    break;
                }
                case 2: {
                    height = menuFont.getHeight();
                    break;
                }
                case 16: {
                    height = smallFont.getHeight();
                    break;
                }
            }
        }
        return height;
    }
    
    private static void setClipRect(final int x, final int y, final int width, final int height) {
        GameScreen.viewX = x;
        GameScreen.viewY = y;
        GameScreen.viewWidth = width;
        GameScreen.viewHeight = height;
        applyClip();
    }
    
    private static void applyClip() {
        bufferGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
    }
    
    private static void resetTimer() {
        frameNumber = 0;
        timestampCount = 0;
        frameDeltaMs = 0;
        clipWidth = 0;
        keyPressed = false;
        // frameTick starts at the current time, on the same boxHeight-shifted base that
        // updateTimer uses.
        frameTimeMs = (int)System.currentTimeMillis() - clockBase;
        for (int i = 0; i < 4; ++i) {
            GameScreen.recentTimestamps[i] = 0;
        }
        blinkOn = true;
        lastBlinkToggleTime = 0;
    }
    
    private static void updateTimer() {
        ++frameNumber;
        previousFrameTick = frameTimeMs;
        clockTimeMs = (int)System.currentTimeMillis() - clockBase;
        final int elapsed = clockTimeMs - previousFrameTick;
        for (int i = 0; i < 3; ++i) {
            recentTimestamps[i] = GameScreen.recentTimestamps[i + 1];
        }
        GameScreen.recentTimestamps[3] = clockTimeMs;
        if (timestampCount < 4) {
            ++timestampCount;
        }
        if (timestampCount > 1) {
            // cursorPos holds the last four timestamps, oldest first, and the average spans
            // selectedIndex of them. Example: 0, 33, 66 and 100 give (100 - 0) / 3 = 33.
            averageFrameDelta = (clockTimeMs - GameScreen.recentTimestamps[4 - timestampCount]) / (timestampCount - 1);
        }
        else {
            averageFrameDelta = 0;
        }
        // advance by the average frame time, then pull a quarter of the way towards the real time
        final int previousTick = frameTimeMs;
        frameTimeMs += averageFrameDelta;
        // Example: frameTick 1000, averageDelta 33 and currentTime 1045 give 1033, then 1033 + (12
        // >> 2) = 1036, so frameDelta is 36. The shift rounds towards minus infinity when
        // frameTick runs ahead of the clock.
        frameTimeMs = frameTimeMs + (clockTimeMs - frameTimeMs >> 2);
        GameScreen.frameDeltaMs = frameTimeMs - previousTick;
        // A gap of more than a second either way, such as after a suspend or a clock change, is
        // replaced by a fixed step of 10 so the game does not jump.
        if (elapsed < -1000 || elapsed > 1000) {
            GameScreen.frameDeltaMs = 10;
        }
        // Smoothing can move frameTick backwards, but callers never see a negative step.
        if (GameScreen.frameDeltaMs < 0) {
            GameScreen.frameDeltaMs = 0;
        }
        if (isInGame) {
            clipWidth += GameScreen.frameDeltaMs;
        }
        // blinkOn flips at most once per 300 ms of smoothed time, independent of the frame
        // rate.
        if (frameTimeMs - lastBlinkToggleTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkToggleTime = frameTimeMs;
        }
    }
    
    private static void saveOptions() {
        writeRecord("ropt", GameScreen.optionBytes);
    }
    
    private static void refreshLoadingScreen(final int stage, final int progress) {
        final long elapsed = System.currentTimeMillis() - GameScreen.lastTickTime;
        // Runs at most every 50 ms; a negative gap, after the clock moved back, does not block it.
        if (elapsed >= 0L && elapsed < 50L) {
            return;
        }
        if (!GameScreen.isInitialized) {
            return;
        }
        updateTimer();
        // updateDisplay runs at most once per 100 ms of smoothed time.
        if (frameTimeMs - GameScreen.playerHealth > 100) {
            GameScreen.playerHealth = frameTimeMs;
            showLoadingScreen();
        }
        GameScreen.lastTickTime = System.currentTimeMillis();
    }
    
    @Override
    public final void hideNotify() {
        GameScreen.hideNotifyPending = true;
        GameScreen.quitRequested = true;
    }
    
    @Override
    public final void showNotify() {
        GameScreen.showNotifyPending = true;
        GameScreen.quitRequested = false;
    }
    
    private static byte[] readRecord(final String name) {
        RecordStore recordStore = null;
        byte[] record = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            // Only record 1 is used. A missing store gives null, and the store is closed whether
            // or not the read worked.
            record = recordStore.getRecord(1);
        }
        catch (Exception ex) {}
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception closeError) {}
        return record;
    }
    
    private static boolean writeRecord(final String name, final byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(data, 0, data.length);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The first record added to a new store gets id 1, which later writes overwrite.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            // Any failure, including null data, returns false.
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception closeError) {}
        return success;
    }
    
    private static void clearRecords() {
        final String[] storeNames = RecordStore.listRecordStores();
        for (int i = 0; i < storeNames.length; ++i) {
            try {
                // Every record store of the suite is deleted; one that cannot be deleted, for
                // example one still open, is left as it is.
                RecordStore.deleteRecordStore(storeNames[i]);
            }
            catch (Exception ex) {}
        }
        resetSettings();
    }
    
    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            }
            catch (Exception ex) {}
            GameScreen.resourceStream = null;
        }
    }
    
    private static void openStream(final String name, long skip) {
        try {
            refreshLoadingScreen(4, (int)skip);
            // The old stream is closed before the new one is opened, so a failure while opening or
            // skipping leaves resourceStream null.
            closeStream();
            final DataInputStream resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
            // skip may move less than asked, so it repeats until the offset is reached.
            while (skip > 0L) {
                skip -= resourceStream.skip(skip);
            }
            GameScreen.resourceStream = resourceStream;
        }
        catch (Exception ex) {}
    }
    
    private static void readFully(int offset, int length, final byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so it repeats until length bytes are in.
        while (length > 0) {
            final int read = resourceStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }
    
    private static byte[] loadResourceBytes(final int bank, final int offset, final int length, final byte[] unused) {
        final byte[] data = new byte[length];
        try {
            openStream(new StringBuffer().append("b").append(bank).toString(), (long) offset);
            readFully(0, length, data);
            closeStream();
        }
        catch (Exception ex) {}
        // On failure the array is still returned, zero-filled or partly filled.
        return data;
    }
    
    private static int[] loadResourceInts(final int bank, final int offset, final int length, final int[] unused) {
        final int[] values = new int[length >> 2];
        final byte[] resourceBytes = loadResourceBytes(bank, offset, length, null);
        // Values are big-endian, and length must be a multiple of four; e.g. bytes 00 00 01 02
        // give 258.
        for (int i = 0; i < length; i += 4) {
            values[i >> 2] = ((resourceBytes[i] & 0xFF) << 24) + ((resourceBytes[i + 1] & 0xFF) << 16) + ((resourceBytes[i + 2] & 0xFF) << 8) + (resourceBytes[i + 3] & 0xFF);
        }
        return values;
    }
    
    private static void vibrate(final int duration) {
        // saveData[1] is the vibration option.
        if (optionBytes[1] != 0) {
            DeviceVibrator.vibrator.vibrate(duration);
        }
    }
    
    private static void clearStrings(final int group) {
        // codeTable[566 + group] is the group's first label and the next entry its end, so the
        // entries must ascend.
        for (int i = resourceIndexShorts[group + 566]; i < resourceIndexShorts[group + 1 + 566]; ++i) {
            texts[i] = null;
        }
    }
    
    private static void loadStrings(final int group) {
        // A group counts as loaded once its first label is set.
        if (texts[resourceIndexShorts[group + 566]] != null) {
            return;
        }
        try {
            openStream("l", resourceIndexInts[group + 0]);
            for (int i = resourceIndexShorts[group + 566]; i < resourceIndexShorts[group + 1 + 566]; ++i) {
                texts[i] = resourceStream.readUTF();
            }
            closeStream();
        }
        catch (Exception ex) {}
    }
    
    @Override
    public final void pointerDragged(final int pointerX, final int pointerY) {
        GameScreen.pointerCurrentX = pointerX;
        GameScreen.pointerCurrentY = pointerY;
        GameScreen.pointerEventPending = true;
    }
    
    @Override
    public final void pointerPressed(final int pointerX, final int pointerY) {
        GameScreen.pointerCurrentX = pointerX;
        GameScreen.pointerCurrentY = pointerY;
        // cameraY and gridWidth keep where the press started; drags and releases leave them alone.
        GameScreen.pointerPressX = pointerX;
        GameScreen.pointerPressY = pointerY;
        GameScreen.pointerEventPending = true;
        // Only a press inside the 240 by 237 area becomes key code 47.
        if (GameScreen.pointerCurrentX >= 0 && GameScreen.pointerCurrentX < 240 && GameScreen.pointerCurrentY >= 0 && GameScreen.pointerCurrentY < 237) {
            keyPressed(47);
        }
    }
    
    @Override
    public final void pointerReleased(final int pointerX, final int pointerY) {
        GameScreen.pointerCurrentX = pointerX;
        GameScreen.pointerCurrentY = pointerY;
        GameScreen.pointerEventPending = true;
        if (GameScreen.pointerCurrentX >= 0 && GameScreen.pointerCurrentX < 240 && GameScreen.pointerCurrentY >= 0 && GameScreen.pointerCurrentY < 237) {
            keyReleased(47);
        }
    }
    
    private static void resetKeys() {
        GameScreen.keyEventCount = 0;
        for (int i = 0; i < 304; ++i) {
            GameScreen.keyDownFlags[i] = false;
        }
        // -1 marks no pointer position.
        GameScreen.pointerCurrentX = -1;
        GameScreen.pointerCurrentY = -1;
        GameScreen.pointerPressX = -1;
        GameScreen.pointerPressY = -1;
    }
    
    @Override
    public final void keyPressed(final int keyCode) {
        // Accepts key codes -204..99, stored at index code + 204 in the 304-entry arrays.
        if (keyCode + 204 >= 304 | keyCode < -204) {
            return;
        }
        GameScreen.keyEventSinceRepaint = true;
        // The event queue is emptied once it holds 19 entries, which keeps writes inside the
        // 20-entry arrays; events not yet taken are dropped.
        if (GameScreen.keyEventCount >= 19) {
            resetKeys();
        }
        final int keyIndex = keyCode + 204;
        // Every key marked held gets a release event first, so a new press replaces it.
        for (int i = 0; i < 304; ++i) {
            if (GameScreen.keyDownFlags[i]) {
                keyReleased(i - 204);
            }
        }
        for (int j = 0; j < GameScreen.keyEventCount; ++j) {
            if (GameScreen.keyEventIsPress[j]) {
                if (j == GameScreen.keyEventCount - 1) {
                    --GameScreen.keyEventCount;
                }
                else {
                    GameScreen.keyEventIsPress[GameScreen.keyEventCount] = false;
                }
            }
        }
        // Each event stores the key index in itemCounts, and in actionFlags true for a press or
        // false for a release.
        GameScreen.keyEventCodes[GameScreen.keyEventCount] = keyIndex;
        GameScreen.keyEventIsPress[GameScreen.keyEventCount] = true;
        ++GameScreen.keyEventCount;
    }
    
    @Override
    public final void keyReleased(final int keyCode) {
        if (keyCode + 204 >= 304 | keyCode < -204) {
            return;
        }
        GameScreen.keyEventSinceRepaint = true;
        if (GameScreen.keyEventCount >= 19) {
            resetKeys();
        }
        final int keyIndex = keyCode + 204;
        GameScreen.keyEventCodes[GameScreen.keyEventCount] = keyIndex;
        GameScreen.keyEventIsPress[GameScreen.keyEventCount] = false;
        ++GameScreen.keyEventCount;
    }

	/**
	 * Handles the idleTicks queued events in order. itemCounts holds each code and actionFlags
	 * marks a press (true) or a release. The queue arrays hold 20 entries, so idleTicks must not
	 * go above 20.
	 */
	private static void processKeyEvents() {
		if (pointerEventPending) {
			pointerEventPending = false;
		}
		for (int i = 0; i < keyEventCount; i++) {

			int code = keyEventCodes[i];

			if (keyEventIsPress[i]) {

				// The code indexes keyDownStates directly, so it must be below 304. A release is
				// acted on further down only when this flag was set, so a release without its
				// press is ignored.
				keyDownFlags[code] = true;
				if (scrollInputFlags != 0) {

					if (scrollInputFlags == 0) {

					} else {

						boolean scrollConsumed = false;

						// Lane bit 1: a direction group moves the cursor and ends this event
						// through the continue below.
						if ((scrollInputFlags & 1) == 1) {

							if (keyCodeMatches(code, 131088)) {

								scrollTextOneLine(4);
								scrollConsumed = true;
							} else if (keyCodeMatches(code, 131090)) {

								scrollTextOneLine(2);
								scrollConsumed = true;
							}
						}

						if (!scrollConsumed) {

							if ((scrollInputFlags & 2) == 2) {

								if (keyCodeMatches(code, 251)) {

									dragScrolling = false;

									if (pointerCurrentX > textBoxX
											&& pointerCurrentY > textBoxY
											&& pointerCurrentX < textBoxX + textBoxWidth
											&& pointerCurrentY < textBoxY + textBoxHeight) {

										// Music is set only when the touch inside the box is not
										// on a soft key. The scroll position and touch y are
										// stored for any touch inside the box.
										if (!pointerOnSecondIcon()
												&& !pointerOnFirstIcon()) {

											dragScrolling = true;
										}

										dragStartScroll = textScrollPosition;
										lastDragY = pointerCurrentY;
									}
								}
							}
						}

						if (scrollConsumed) {
							continue;
						}
					}
				}

				boolean nodeConsumed = false;

				// code 251 is the pointer; its position is in pointerX/pointerY
				if (keyCodeMatches(code, 251)) {

					setInputState(2);

					previousPointerX = pointerCurrentX;
					previousPointerY = pointerCurrentY;

					pointerSpeedY = 0;
					pointerSpeedX = 0;

					int hit = hitTestRoot(pointerCurrentX, pointerCurrentY);

					eventRegisters[0] = 251;

					sendNodeEvent(hit, 1);

					switchInputMode(2);

					nodeConsumed = hit != 0;

					removeExpiredNode();
				} else {

					nodeConsumed = dispatchKeyToFocusedNode(code, true);
				}

				if (!nodeConsumed) {

					if (isInGame) {

						if (keyCodeMatches(code, 251)) {

							int sx = pointerCurrentX;
							int sy = pointerCurrentY;

							heldDirectionMask = 0;
							keyCursorActive = false;

							boolean handled = isOnDialogSoftKeyIcon(sx, sy, true);

							if (!handled) {

								// More than 150 ticks since the last release breaks a tap
								// sequence, so the tap count restarts.
								if (levelTimeMs - pointerReleaseTime > 150) {

									tapCount = 0;
								}

								pressedSprite = findWidgetAt(sx, sy, false);

								if (pressedSprite != -1) {

									setSpriteFlag(pressedSprite, 65536);
								} else if (mapOpen && getSpriteFrame(6) == 1) {

									messageTapPending = true;
								} else {

									messageTapPending = false;

									boolean tappedPlayer = false;

									if (!scriptRunning && currentGameMode != 2) {

										if (currentGameMode == 0) {

											// touch point in world coordinates
											int wx = (sx - 120) * cellSize / 18 - scrollOffsetX;
											// Screen to world: the screen centre is 120,118, world
											// y grows upward, and screen units scale by
											// zoomLevel/18. With sx 138, zoomLevel 18 and scrollX
											// 0, wx is 18.
											int wy = -(sy - 118) * cellSize / 18 - scrollOffsetY;

											int dxPlayer = abs(wx - units[playerUnitIndex].x);
											int dyPlayer = wy - units[playerUnitIndex].y;

											// The touch is on the player when it lies within
											// 3<<(shiftAmount-1) to either side and up to
											// 3<<shiftAmount above its base. With shiftAmount 4
											// that is 24 and 48 units.
											if (dxPlayer < (3 << (cellSizeShift - 1))
													&& dyPlayer >= 0
													&& dyPlayer < (3 << cellSizeShift)) {

												tappedPlayer = true;

												int px = wx;
												int py = wy;

												for (int k = 0; k < 8; k++) {

													drawSprite(
															1,
															(byte) 10,
															-1,
															px,
															py);
												}

												// Only a resting player (bouncePhase 0) starts a
												// bounce and its sound, so repeated taps do not
												// restart it.
												if (playerBouncePhase == 0) {

													bounceCountdown = 5000;
													playerBouncePhase = 65536;

													spawnUnitHit(playerUnitIndex, true);
												}

												pressStartedOnPlayer = true;
											}
										}

										if (!tappedPlayer) {

											if (tapCount == 1
													|| currentGameMode != 0) {

												// Only a follow-up quick tap (count 1) or any tap
												// outside menu item 0 sets a touch target.
												setTouchTarget(sx, sy);
											}
										}
									}

									if (!tappedPlayer) {

										pointerPressTime = levelTimeMs;

										// Bit 1 marks a pointer press the player did not take. The
										// release clears it, and finishGesture there needs
										// tapCount to be exactly 1.
										pointerPressMask |= 1;
									}
								}
							}
						}

						if (!keyCodeMatches(code, 251)) {

							int hit = findWidgetForKey(code);

							// Only one sprite holds highlight flag 65536 from a key. The previous
							// one is cleared when the key lands elsewhere.
							if (keyHighlightedSprite != -1 && keyHighlightedSprite != hit) {
								clearSpriteFlag(keyHighlightedSprite, 65536);
							}
							keyHighlightedSprite = hit;

							if (hit != -1) {

								setSpriteFlag(keyHighlightedSprite, 65536);
							} else {
								if (currentGameMode == 0 && !keyCursorActive
										&& !scriptRunning) {
									keyCursorActive = true;
									keyCursorX = -scrollOffsetX;
									keyCursorY = -scrollOffsetY;
								}
								if (keyCodeMatches(code, KEY_DIR_RIGHT)) {
									// pendingBonus keeps one bit per held direction group (1, 2,
									// 4, 8), and the matching release clears it.
									heldDirectionMask |= 1;
								}
								if (keyCodeMatches(code, KEY_DIR_LEFT)) {
									heldDirectionMask |= 2;
								}
								if (keyCodeMatches(code, KEY_DIR_UP)) {
									heldDirectionMask |= 4;
								}
								if (keyCodeMatches(code, KEY_DIR_DOWN)) {
									heldDirectionMask |= 8;
								}
							}
						}
					} else {

						if (!demoMode) {
							if (!levelComplete) {
								if (gameOver) {
									if (titleInputEnabled) {
										if (keyCodeMatches(code, 196)) {
											exitApp();
										}
										timeAttack = true;

										if (titleDone) {

											initNodeTree();

											gameOver = false;

											clearStrings(1);

											openMenuPages();

											clearCombo();
										}
									}
								} else if (pageKind == 1) {
									handlePageKey(code,
											pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0);
								}
							}
						}
					}
				}

				continue;
			}

			if (keyDownFlags[code]) {

				keyDownFlags[code] = false;

				boolean nodeConsumed = false;

				if (keyCodeMatches(code, 251)) {

					setInputState(2);

					int hit = hitTestRoot(pointerCurrentX, pointerCurrentY);

					eventRegisters[0] = 251;

					sendNodeEvent(hit, 2);

					switchInputMode(1);

					nodeConsumed = hit != 0;

					removeExpiredNode();
				} else {

					nodeConsumed = dispatchKeyToFocusedNode(code, false);
				}

				if (!nodeConsumed) {

					if (isInGame) {

						if (keyCodeMatches(code, 251)) {

							int sx = pointerCurrentX;
							int sy = pointerCurrentY;

							heldDirectionMask = 0;
							language = 0;
							sparkleCountdown = 0;

							countdownActive = false;

							int releasedSprite = findWidgetAt(sx, sy, true);

							if (pressedSprite != -1) {

								clearSpriteFlag(pressedSprite, 65536);

								// A pointer action fires only when the release lands on the sprite
								// the press marked.
								if (releasedSprite == pressedSprite) {

									handleKeyAction(releasedSprite);
									continue;
								}
							}

							if (mapOpen) {

								if (isOnDialogSoftKeyIcon(sx, sy, false)) {

									continue;
								}

								if (messageTapPending) {

									handleKeyAction(6);
									continue;
								}

								messageTapPending = false;
							}

							setPointerMode(MODE_POINTER);

							// A release within 150 ticks of its press is a quick tap and extends
							// the tap count. A longer hold resets it.
							if (levelTimeMs - pointerPressTime < 150) {

								tapCount++;
							} else {

								tapCount = 0;
							}

							if (!scriptRunning) {

								if (currentGameMode == 0) {

									boolean tappedPlayer = false;

									if (pressStartedOnPlayer) {

										pressStartedOnPlayer = false;

										// This repeats the press-time test. The chord counts only
										// if the release is still over the player.
										int dx = abs((sx - 120) * cellSize / 18 - scrollOffsetX - units[playerUnitIndex].x);
										int dy = -(sy - 118) * cellSize / 18 - scrollOffsetY - units[playerUnitIndex].y;

										if (dx < (3 << (cellSizeShift - 1))
												&& dy >= 0
												&& dy < (3 << cellSizeShift)) {

											tappedPlayer = true;
										} else {

											pressStartedOnPlayer = false;
										}
									} else {

										pressStartedOnPlayer = false;
									}

									if (tappedPlayer) {

										setGameMode(1);

										startScriptEvent(32768);

										continue;
									}
								}

								// A gesture finishes only on a single plain tap: no camera lock,
								// no panning, one press bit and no tap sequence.
								if (currentGameMode == 0 && !gamePaused
										&& !touchPanning && hardMode
										&& pointerPressMask == 1 && tapCount == 0) {

									applyPointerAction();

									pointerActionType = 0;
								}

								touchPanning = false;
							}

							pointerPressMask &= ~1;

							pointerReleaseTime = levelTimeMs;
						}

						if (!keyCodeMatches(code, 251)) {

							int hit = findWidgetForKey(code);

							// A key action fires only when press and release hit the same sprite.
							if (keyHighlightedSprite == hit && keyHighlightedSprite != -1) {

								clearSpriteFlag(keyHighlightedSprite, 65536);

								handleKeyAction(hit);
							} else {

								if (keyCodeMatches(code, KEY_DIR_RIGHT)) {

									heldDirectionMask &= ~1;
								}
								if (keyCodeMatches(code, KEY_DIR_LEFT)) {

									heldDirectionMask &= ~2;
								}
								if (keyCodeMatches(code, KEY_DIR_UP)) {

									heldDirectionMask &= ~4;
								}
								if (keyCodeMatches(code, KEY_DIR_DOWN)) {
									heldDirectionMask &= ~8;
								}

								if (keyCodeMatches(code, 199)) {
									if (hardMode && keyCursorActive) {
										applyPointerAction();
										pointerActionType = 0;
										actionUnitA = -1;
										actionUnitB = -1;
										actionLink = -1;
									}
								}
							}
						}
					} else {

						if (keyCodeMatches(code, 251) && scrollInputFlags == 0
								&& (pageKind == 0 || pageKind == 5) && pageKind != 2) {
							// On a pointer release, a touch on a soft-key area becomes a press and
							// release of key 58 or 59.
							if (pointerOnFirstIcon()) {
								instance.keyPressed(58);
								instance.keyReleased(58);
							} else if (pointerOnSecondIcon()) {
								instance.keyPressed(59);
								instance.keyReleased(59);
							}
						}
					}
				}
			}
		}
		// The queue is always empty after a pass.
		keyEventCount = 0;
	}

	// codes of 65536 and above pack a count (high half) and an offset into codeTable (low half)
	private static boolean isKeyDown(int keyCode) {
		if (keyCode < 65536) {
			if (keyCode < 304) {
				return keyDownFlags[keyCode];
			}
		} else {
			// The count is the high half and the start is the low half, so 131088 (0x20010) checks
			// codeTable[16] and codeTable[17]. Entries of 304 or more are skipped because they
			// have no slot in keyDownStates.
			for (int i = 0; i < (keyCode >> 16); i++) {
				short keyName;
				if ((keyName = resourceIndexShorts[(keyCode & 0x0000FFFF) + i]) < 304) {
					if (keyDownFlags[keyName]) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * This tests whether the event code keyName matches keyCode, not whether any key is down. A
	 * plain code must equal it, and a packed one must list it in codeTable, so 131090 matches the
	 * names in codeTable[18] and codeTable[19].
	 */
	private static boolean keyCodeMatches(int keyName, int keyCode) {
		if (keyCode < 65536) {
			if (keyName == keyCode) {
				return true;
			}
			return false;
		}
		for (int i = 0; i < (keyCode >> 16); i++) {
			if (resourceIndexShorts[(keyCode & 0x0000FFFF) + i] == keyName) {
				return true;
			}
		}
		return false;
	}

	/**
	 * serviceRepaints returns only after paint has run. isMenuOpen2 lets that paint draw, and
	 * paintFinished becomes true at its end.
	 */
	private void requestRepaint() {
		isPaintFinished = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		lastFontIndex = -1;

		// Only repaints requested through requestRepaint draw. Others return at once and leave
		// paintFinished unchanged.
		if (!paintRequested) {
			return;
		}

		paintRequested = false;

		bufferGraphics = g;

		if (loadingScreenPainting) {
			if (busyBoxPending) {
				String s = texts[19];
				// Appends 1 to 3 dots, cycling with boardWidth: remainder 0 gives one dot, 1 gives
				// two, 2 gives three.
				for (int i = 0; i < 1 + busyDotCount % 3; i++) {
					s = (new StringBuffer().append(s)).append(".").toString();
				}
				busyDotCount++;

				// The box and text position use the three-dot width, so they stay still while the
				// dots change. The box gets a quarter more, e.g. 80 becomes 100.
				int w = measureText(0,
						new StringBuffer().append(texts[19]).append("...")
								.toString());
				w += w >> 2;
				int h = largeFont.getHeight();
				int y = 118 - (h >> 1) - h;
				bufferGraphics.setColor(0);
				// A black shadow sits 1 pixel left and 2 down. The grey box is two text lines
				// high, with its top 1.5 lines above 118.
				bufferGraphics.fillRect(120 - (w >> 1) - 1, y + 2, w, h << 1);
				bufferGraphics.setColor(0x777777);
				bufferGraphics.fillRect(120 - (w >> 1), y, w, h << 1);
				bufferGraphics.setColor(0xFFFFFF);
				bufferGraphics.drawRect(120 - (w >> 1), y, w, h << 1);
				drawText(
						0,
						s,
						120
								- (measureText(
										0,
										new StringBuffer().append(texts[19])
												.append("...").toString()) >> 1),
						118, 36);

				busyBoxPending = false;
			} else {
				drawLoading();
			}
		} else if (isInGame) {
			// A skipped frame still draws the frame overlay below.
			if (demoPlaying) {
				demoPlaying = false;
			} else {
				setClipRect(0, 0, 240, 237);

				shopTimer = 0;

				if (themeLoaded && themeTable[0] != 0) {
					bufferGraphics.setColor(themeTable[0]);
					bufferGraphics.fillRect(0, 0, 240, 237);
				}

				// Drawing runs back to front, so moving a call changes what covers what.
				drawSprites(false);

				sortDrawOrder();

				drawEffectPool(3, scrollOffsetX, scrollOffsetY);

				int tw = (120 << cellSizeShift) / 18;
				int th = (118 << cellSizeShift) / 18;

				renderTiles(scrollOffsetX, scrollOffsetY, tw, th);

				drawSprites(0);

				drawEffectPool(2, scrollOffsetX, scrollOffsetY);

				int px = units[playerUnitIndex].x;
				int py = units[playerUnitIndex].y;

				// World to screen is the inverse: scale by 18>>shiftAmount, centre on 120,118 and
				// flip y. With px 10, scrollX 0 and shiftAmount 2, x is 45 + 120, then 23 to the
				// left.
				int sxPlayer = ((px + scrollOffsetX) * 18 >> cellSizeShift) + 120 - 23;
				// The bounce lifts the sprite by table value * 17 >> 14, so 16384 lifts it 17
				// pixels. The index wraps at 512 entries.
				int syPlayer = (-(py + scrollOffsetY) * 18 >> cellSizeShift) + 118
						- (sineValues[playerBouncePhase >> 8 & 0x1ff] * 17 >> 14) + 2;

				int stateOffset;
				int factor;
				switch (tileCount) {
				case 1:
				case 2:
					stateOffset = 1010;
					// For stepTimer below 65536 this gives frames 1010 to 1012, e.g. 40000 * 3 >>
					// 16 = 1. Other states show 1008 at rest and 1009 while stepping.
					factor = (tileSet * 3) >> 16;
					break;
				default:
					stateOffset = 1008;
					factor = tileSet != 0 ? 1 : 0;
					break;
				}

				drawSprite(stateOffset + factor, sxPlayer, syPlayer,
						Graphics.HCENTER | Graphics.BOTTOM, 0);

				// Badge frames start at 1014 for badgeLevel 1.
				drawSprite(1014 + creatureTotal - 1, sxPlayer + 29,
						syPlayer - 11, Graphics.HCENTER | Graphics.BOTTOM, 0);

				if (firstHomeUnit != -1) {
					drawHomeSprite(firstHomeUnit, 0, backgroundScroll);
				}

				if (alternateHomeUnit != -1) {
					drawHomeSprite(alternateHomeUnit, 1, alternateHomeSelected);
				}

				drawLinks();

				if (textWaiting) {
					if (hardMode) {
						if (currentGameMode == 0) {
							if (!(scriptRunning || gamePaused)) {
								int dotStartX = ((actionPointX + scrollOffsetX) * 18 >> cellSizeShift) + 120;
								int dotStartY = (-(actionPointY + scrollOffsetY) * 18 >> cellSizeShift) + 118;

								// Link lines need enough remaining: two for type 1 and one for
								// type 2.
								int movesLeft = moveBudget - movesUsed;

								if (pointerActionType != 0) {
									if (pointerActionType == 3) {
										if (attackSourceUnit >= 0) {
											bufferGraphics.setColor(0x00B4FF);

											int sourceX = ((units[attackSourceUnit].x + scrollOffsetX) * 18 >> cellSizeShift) + 120;
											int sourceY = (-(units[attackSourceUnit].y + scrollOffsetY) * 18 >> cellSizeShift) + 118;

											int secondX;
											int secondY;
											if (actionUnitA >= 0) {
												secondX = ((units[actionUnitA].x + scrollOffsetX) * 18 >> cellSizeShift) + 120;
												secondY = (-(units[actionUnitA].y + scrollOffsetY) * 18 >> cellSizeShift) + 118;
											} else {
												if (keyCursorActive) {
													secondX = ((keyCursorX + scrollOffsetX) * 18 >> cellSizeShift) + 120;
													secondY = (-(keyCursorY + scrollOffsetY) * 18 >> cellSizeShift) + 118;
												} else {
													// With no target, these values are used as screen
													// coordinates without conversion.
													secondX = stepAccumulator;
													secondY = stepRemainder;
												}
											}

											drawThickLine(sourceX, sourceY,
													secondX, secondY, 2, true);
										}
									} else if (pointerActionType == 1) {
										if (movesLeft >= 2) {
											if (actionUnitA >= 0) {
												bufferGraphics.setColor(0x00B4FF);
												drawThickLine(
														dotStartX,
														dotStartY,
														((units[actionUnitA].x + scrollOffsetX) * 18 >> cellSizeShift) + 120,
														(-(units[actionUnitA].y + scrollOffsetY) * 18 >> cellSizeShift) + 118,
														2, true);
											}
											if (actionUnitB >= 0) {
												bufferGraphics.setColor(0x00B4FF);
												drawThickLine(
														dotStartX,
														dotStartY,
														((units[actionUnitB].x + scrollOffsetX) * 18 >> cellSizeShift) + 120,
														(-(units[actionUnitB].y + scrollOffsetY) * 18 >> cellSizeShift) + 118,
														2, true);
											}
										}
									} else if (actionUnitA >= 0
											&& actionUnitB >= 0) {
										if (pointerActionType == 2) {
											if (movesLeft >= 1) {
												bufferGraphics.setColor(0x00B4FF);
												drawThickLine(
														((units[actionUnitA].x + scrollOffsetX) * 18 >> cellSizeShift) + 120,
														(-(units[actionUnitA].y + scrollOffsetY) * 18 >> cellSizeShift) + 118,
														((units[actionUnitB].x + scrollOffsetX) * 18 >> cellSizeShift) + 120,
														(-(units[actionUnitB].y + scrollOffsetY) * 18 >> cellSizeShift) + 118,
														2, true);
											}
										} else {
											bufferGraphics.setColor(0xFF0100);
											drawThickLine(
													((units[actionUnitA].x + scrollOffsetX) * 18 >> cellSizeShift) + 120,
													(-(units[actionUnitA].y + scrollOffsetY) * 18 >> cellSizeShift) + 118,
													((units[actionUnitB].x + scrollOffsetX) * 18 >> cellSizeShift) + 120,
													(-(units[actionUnitB].y + scrollOffsetY) * 18 >> cellSizeShift) + 118,
													2, true);
										}
									}
								}
							}
						}
					}
				}

				drawBodies();

				drawSprites(1);
				drawAgents(false);

				drawEffectPool(1, scrollOffsetX, scrollOffsetY);

				drawSprites(true);

				drawDialog(false);

				drawCursor();

				drawMapEdgeColumns();

				drawMapBorders();

				drawFade();

				switch (currentGameMode) {
				case 3:
				case 4:
					drawPhaseOverlay();
					break;
				default:
					break;
				}

				drawMessageBox();

				drawDialog(true);

				renderSprites();
			}

			drawSlide();
		} else {
			loading = false;

			setClipRect(0, 0, 240, 237);

			if (levelComplete) {
				int state = pageStackReady && pageStackTop >= 0
						? pageStack[pageStackTop]
						: 0;
				render(state);
			} else if (gameOver) {
				if (titleDone) {
					instance.keyPressed(resourceIndexShorts[20] - 204);
				}

				drawStatusText();

				// savedMaxHeight 4 hides the panel. 1 slides it right, 3 slides it left, and other
				// values keep it at gaugeTarget.
				if (bonusTimer != 4) {
					// The eased slide amount comes from gaugeMax. The first index stops at 128
					// because gaugeMax is capped at 32768 first.
					int p = 16384 - (sineValues[((bonusX > 32768 ? 32768
							: bonusX) >> 8) & 0x1FF] + (sineValues[(bonusX >> 7) & 0x1FF]
							* (65536 - bonusX) >> 17));

					int offsetX = timeAttackTimer;

					if (bonusTimer == 1) {
						// p * 240 >> 14 turns p into pixels: 16384 is a full 240-pixel width and
						// 8192 is 120.
						offsetX += p * 240 >> 14;
					} else if (bonusTimer == 3) {
						offsetX -= p * 240 >> 14;
					}

					moveContentTo(offsetX, timeAttackBest);

					drawPanel(textBoxX - 4, textBoxY - 4, textBoxWidth + 8,
							textBoxHeight + 8);

					textScrollPosition = selectionHistoryDepth;

					paintText(textBoxFont, textContentX, textContentY,
							textScrollPosition >> 10);
				}

				int cornerButtonX = getLeftCornerButtonCoordinate(true, false);
				int cornerButtonY = getLeftCornerButtonCoordinate(true, true);

				drawSprite(47, cornerButtonX, cornerButtonY, 3, 0);
				drawSprite(51, cornerButtonX, cornerButtonY, 3, 0);
			} else {
				int state = pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop]
						: 0;
				render(state);
			}
		}

		bufferGraphics.setColor(0);

		// The band below the 237-pixel play area, down to 378, is filled black on every paint. The
		// clip then goes back to the play area.
		setClipRect(0, 237, 240, 141);
		bufferGraphics.fillRect(0, 237, 240, 141);
		setClipRect(0, 0, 240, 237);

		isPaintFinished = true;
	}

	// shows the loading text and waits until it has been painted
	private static void showLoadingScreen() {
		// Returns at once while a requested paint has not finished.
		if (!isPaintFinished) {
			return;
		}
		framePaintRequested = false;
		loadingScreenPainting = true;
		instance.requestRepaint();
		// Polls every 10 ms until the loading frame is painted, blocking the calling thread.
		do {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		} while (!isPaintFinished);
		loadingScreenPainting = false;
	}

	/**
	 * This leaves instance, midlet and gameThread unset. Static code that uses instance needs the
	 * other constructor.
	 */
	public GameScreen() {
		super(false);
	}

	public GameScreen(DeviceVibrator midlet) {
		super(false);
		GameScreen.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		// The thread is created here but not started.
		thread = new Thread(this);
	}

	private static boolean openPlatformUrl(String url) {
		try {
			// platformRequest returns true when the MIDlet must exit before the request is served,
			// so the game shuts down. Any exception, including a failed cast, gives false.
			if (((MIDlet) midlet).platformRequest(url)) {
				exitApp();
			}
			// True means the request was accepted, whether or not the game exits.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

   /**
    * One-time setup of every pool and table. It returns at once while initialized is true, which
    * is why run() clears that flag before calling it.
    */
   private static void init() {
      if (isInitialized) {
         return;
      }

      clockBase = (int) System.currentTimeMillis();

      {
         frameNumber = 0;
         clockTimeMs = 0;
         timestampCount = 0;
         resetTimer();
         // The stored option record must be exactly 6 bytes. A missing record or one of any other
         // length is replaced by defaults, and those defaults are written back.
         if ((optionBytes = readRecord("ropt")) == null
                 || optionBytes.length != 6) {
            if (optionBytes != null) {
               optionBytes = null;
            }
            optionBytes = new byte[6];


            for (int i = 0; i < 6; i++) {
               optionBytes[i] = 0;
            }
            optionBytes[0] = 1;
            optionBytes[1] = 1;
            optionBytes[2] = 0;
            saveOptions();
         }
         // These changes happen only in memory. Slot 2 is handed to pendingOption and cleared, so
         // the value read from storage is acted on once per start.
         optionBytes[0] = 0;
         savedVolume = optionBytes[2];
         optionBytes[2] = 0;
         mapLoaded = true;
         layers = new Layer[250];
         for (int i = 0; i < 250; i++) {
            layers[i] = new Layer();
         }
         nodeSlotsById = new int[250];
         for (int i = 0; i < 250; i++) {
            // -1 marks a free actor slot.
            nodeSlotsById[i] = -1;
         }
         freeNodeSlots = new int[250];
         freeNodeSlotCount = 0;
         eventRegisters = new int[4];
         keyCommands = new MenuItem[25];
         for (int i = 0; i < 25; i++) {
            keyCommands[i] = new MenuItem();
         }
         keyCommandCount = 0;
         lastNodeId = 1;
         setMenuPointerMode(1);
         hoveredNode = -1;
         pointerSpeedY = 0;
         pointerSpeedX = 0;
         horizontalDragNode = -1;
         verticalDragNode = -1;
         resetKeys();
         savedOptionBytes = new byte[6];
         gameOver = true;
         pageStackTop = -1;
         titleInputEnabled = false;
         pageStackReady = false;
         pageCursor = -1;
         levelComplete = false;
         loadingInProgress = true;
         finishedLevel = 5000;
         inventoryChanged = false;

         // 512-entry sine table in 2.14 fixed point (16384 = 1.0), built with the
         // recurrence s[n] = 2cos(step) * s[n-1] - s[n-2] on 30-bit values
         short[] sineTable = new short[512];
         // The start values are 1.0 and the next step in 30-bit fixed point. Shifting right by 16
         // brings them to 2.14: 1073741824 >> 16 = 16384 and 1073660973 >> 16 = 16382, matching
         // entries 128 and 129.
         long prev = 1073741824L;
         long cur = 1073660973L;
         sineTable[128] = 16384;
         sineTable[129] = 16382;

         for(int index = 2; index < 128; ++index) {
            long next = (cur * 2147321946L >> 30) - prev;
            sineTable[index + 128 & 511] = (short)(int)(next >> 16);
            prev = cur;
            cur = next;
         }

         // This loop mirrors entries 128..255 negated into 384..257. It must run before the next
         // loop, which reads 257..383.
         for(int index = 127; index >= 0; --index) {
            sineTable[384 - index & 511] = (short)(-sineTable[index + 128 & 511]);
         }

         // This loop fills 385..511 and 0..127 by negating already-built entries. Entry 256 is
         // never written and stays 0, so entry 0 (copied from it) is 0 too. The & 511 wraps
         // indices past the end back to the start.
         for(int index = 255; index > 0; --index) {
            sineTable[index + 384 & 511] = (short)(-sineTable[index + 128 & 511]);
         }

         sineValues = sineTable;
         spawnTimer = 0;
         fadeCenterOffsetY = 0;
         levelTimeMs = 0;

         replayCommand = -1;
         holdCommandTimer = -1;
         pendingCommand = -1;
         pendingCommandDelay = -1;
         doorState = -1;
         currentCommand = 0;
         switchOn = false;
         switchUsed = false;
         soundCommandsEnabled = false;


         // Sound commands (groups 256, 512, 1024; lookupCommandSound) name their sound through these
         // three tables, index = low 8 bits. No resource fills them, so a
         // command not set below maps to -1, the value lookupCommandSound's callers take as "no sound".
         musicCommandSounds = new int[256];
         holdCommandSounds = new int[256];
         effectCommandSounds = new int[256];
         for (int i = 0; i < 256; i++) {
            musicCommandSounds[i] = holdCommandSounds[i] = effectCommandSounds[i] = -1;
         }
         // The music commands get the placeholder sounds of gen-resources.py: menu (256) and map
         // (257) the sound of group 0 (id 0, loaded by init), level music (258..265) id 2 of group 1
         // (loaded by initState); the effect commands (1024 group) id 1, group 0's short beep.
         musicCommandSounds[0] = musicCommandSounds[1] = 0;
         for (int i = 2; i < 10; i++) {
            musicCommandSounds[i] = 2;
         }
         for (int i = 0; i < 256; i++) {
            effectCommandSounds[i] = 1;
         }
         progress = new Progress();
         progress.levelBits = new int[3];
         progress.levels = new Level[30];
         for (int i = 0; i < 30; i++) {
            progress.levels[i] = new Level();
         }
         resetMenu(false);
         effectsEnabled = false;
         checkpointSaved = false;
         pathLength = 0;
         fogOn = false;
         tileKindsLoaded = false;
         upgradeBought = false;
         pressStartedOnPlayer = false;
         mainScriptLoaded = false;
         perfectMedalEarned = false;
         itemCollected = false;
         gateCompletionPending = false;

         // This is a permutation of 0..9: every value appears exactly once. Any edit must keep it
         // one-to-one.
         int[] iData = new int[10];
         iData[5] = 0;
         iData[4] = 1;
         iData[6] = 2;
         iData[1] = 3;
         iData[7] = 4;
         iData[0] = 5;
         iData[2] = 6;
         iData[8] = 7;
         iData[3] = 8;
         iData[9] = 9;
         cardAchievements = iData;
         resultActionCount = -1;
         weaponLevel = -1;
         resultMoveMargin = -1;
         resultBonusIndex = -1;
         shotDelay = -1;
         previousScore = -1;
         hadPerfectMedal = false;
         firing = false;
         creatureDrawOrder = new int[5];
         bonusAgentCount = 0;
         menuDialogsShown = false;
         cutsceneTimer = -1;
         resetSelection();

         tutorialActive = false;
         sceneFading = false;
         cutsceneDone = false;
         sceneLocked = true;
         onIce = false;
         foundPathLength = -1;
         scrollTrackingActive = false;
         newHighScore = false;
         pickupMagnet = false;
         trapTriggered = false;
         topDialogIndex = 0;
         backDialogIndex = 1;
         dialogs = new Dialog[2];
         for (int i = 0; i < 2; i++) {
            dialogs[i] = new Dialog();
            Dialog dialog;
            (dialog = dialogs[i]).slots = new int[18];
            dialog.chain = new int[10];
            dialog.extraSlots = new int[3];
            dialog.actors = new ScreenItem[20];
            dialog.ws = new int[20];
            dialog.xs = new int[20];
            dialog.ys = new int[20];
            dialog.hs = new int[20];
            for (int k = 0; k < 20; k++) {
               dialog.actors[k] = new ScreenItem();
            }
            // resetAgent runs before active is cleared and initAgent runs last. Whatever initAgent
            // sets therefore overrides the reset.
            clearSlot(dialog);
            dialog.active = false;
            clearAllActors(dialog);
            // No popup text yet: rebuildDialog shows the popup again only for a textIndex other
            // than -1, the value setPopupText leaves when a popup is torn down.
            dialog.textIndex = -1;
         }
         hintBannerDelay = -1;
         fadeProgress = 65536;
         bossActive = false;
         slideProgress = 0;
         bossVisible = false;
         slideActive = false;
         starOffsetsX = new int[64];
         starOffsetsY = new int[64];
         initSlideStarOffsets();
         MenuLayout layout = new MenuLayout();
         menuLayout = layout;
         layout.leftItem = new ScreenItem();
         layout.rightItem = new ScreenItem();
         resetTween(layout.leftItem);
         resetTween(layout.rightItem);
         layout.leftItem.layer = 3;
         layout.rightItem.layer = 3;
         layout.slotIds = new int[6];
         for (int n6 = 0; n6 < 6; ++n6) {
            layout.slotIds[n6] = -1;
         }
         int menuSlotCount = 2;
         menuSlots = new MenuSlot[2];
         for (int n6 = 0; n6 < menuSlotCount; ++n6) {
            menuSlots[n6] = new MenuSlot();
            menuSlots[n6].item = new ScreenItem();
            resetTween(menuSlots[n6].item);
            menuSlots[n6].item.state = 0;
            menuSlots[n6].target = -1;
            menuSlots[n6].source = -1;
            menuSlots[n6].value = -1;
            menuSlots[n6].selected = false;
         }
         eventQueue = new EventQueue();
         int eventCapacity = 10;
         eventQueue.entries = new QueuedEvent[eventCapacity];
         for (int index = 0; index < eventCapacity; ++index) {
            eventQueue.entries[index] = new QueuedEvent();
         }
         // head == tail with size 0 is the empty ring of 10 entries.
         eventQueue.head = 0;
         eventQueue.tail = 0;
         eventQueue.size = 0;
         worldState = new WorldState();
         // activeSprites, activeBuildings and activeCooldowns (one per slot, -1) are the visible
         // lists that setLevelActive fills and drawWorldMap/updateWorldMap walk up to the first -1.
         worldState.sprites = new Sprite[30];
         worldState.activeSprites = new int[30];
         for (int index = 0; index < 30; ++index) {
            worldState.sprites[index] = new Sprite();
            Sprite sprite;
            (sprite = worldState.sprites[index]).paths = new Path[2];
            for (int n6 = 0; n6 < 2; ++n6) {
               sprite.paths[n6] = new Path();
               sprite.paths[n6].start = -1;
               sprite.paths[n6].end = -1;
            }
            sprite.frame = 0;
            worldState.activeSprites[index] = -1;
         }
         worldState.buildings = new Building[11];
         worldState.activeBuildings = new int[11];
         for (int index = 0; index < 11; ++index) {
            worldState.buildings[index] = new Building();
            worldState.activeBuildings[index] = -1;
         }
         worldState.bubbles = new Bubble[20];
         for (int index = 0; index < 20; ++index) {
            worldState.bubbles[index] = new Bubble();
            worldState.bubbles[index].active = false;
         }
         worldState.cooldowns = new Cooldown[27];
         worldState.activeCooldowns = new int[27];
         for (int index = 0; index < 27; ++index) {
            worldState.cooldowns[index] = new Cooldown();
            Cooldown cooldown;
            (cooldown = worldState.cooldowns[index]).remaining = -1;
            worldState.activeCooldowns[index] = -1;
         }
         resetWorldMap();
         commandQueue = new CommandQueue();
         int commandCapacity = 40;
         commandQueue.entries = new Effect[commandCapacity];
         for (int index = 0; index < commandCapacity; ++index) {
            commandQueue.entries[index] = new Effect();
         }
         clearCommandQueue();
         // the map's text panel: wrapText fills it and drawWorldMap draws it
         worldState.textBox = new TextLayout();
         worldState.textBox.lineCount = 0;
         levelSnapshotHeld = false;
         snapshotMovesUsed = -1;

         rowEdges = new int[474];
         resetRowEdges(0);
         setViewport(viewAreaWidth, viewAreaHeight);
         menu = new Camera();
         inlineAnimationsReady = false;
         levelLoaded = false;
         scriptWaitingForInput = false;
         resetInlineAnimationPhases();
         scriptWaitingForScroll = false;
         messageTapPending = false;
         resetHud();
         playWidgetPending = false;
         arrowY = -1;
         loadedThemeSpriteSet = -1;
         // No level theme table is loaded yet: -1, as unloadThemeTable leaves it. At 0 (the int
         // default) initState took theme 0 as loaded, so theme-0 levels had no backdrop table,
         // fill colour or layers.
         loadedThemeDifficulty = -1;
         statusTextProgress = 50;
         iconsVisible = false;
         nextLevel = -1;
         loadProgressAtLevel(0);
         // The flag is set before loadSprites(0). A nested init() call made from there therefore
         // returns at once. ready becomes true only after sprite loading returns.
         isInitialized = true;
         // The labels and sounds of group 0 go first: the loading screen shows label 19 while the
         // images are read.
         loadStrings(0);
         preloadSound(0);
         // Sound commands run from here on (init cleared the switch above); whether a sound is
         // heard is still decided by the sound option (playSound).
         soundCommandsEnabled = true;
         loadImageGroup(0);
         // the saved sound mode, and the volume parked in savedVolume above: a sound left on plays
         readSoundMode();
         optionBytes[2] = savedVolume;
         applySetting(2);
         loadingScreenReady = true;
      }
   }

   public final void run() {
      hideNotifyPending = false;
      showNotifyPending = false;
      // This forces init() below to run its full setup.
      isInitialized = false;
      isPaintFinished = true;
      scrollInputFlags = 0;
      startTextScroll(0, 0);
      textScrollPosition = 0;
      playerTimer = 0;
      textScrollDuration = 0;
      laidOutText = null;
      try {
         // The reads must follow the resource layout exactly: 1644 bytes, then 2765 shorts, then
         // 539 ints. Any exception ends loading silently, and the arrays stay as far as they got.
         openStream("i", 0L);
         resourceIndexBytes = new byte[1644];
         readFully(0, 1644, resourceIndexBytes);
         resourceIndexShorts = new short[2765];
         for (int i = 0; i < resourceIndexShorts.length; i++) {
            resourceIndexShorts[i] = resourceStream.readShort();
         }
         resourceIndexInts = new int[539];
         for (int i = 0; i < resourceIndexInts.length; i++) {
            resourceIndexInts[i] = resourceStream.readInt();
         }
         closeStream();
      } catch (Exception e) {
      }
      isGameLoaded = false;
      isInGame = false;
      loadingScreenPainting = false;
      framePaintRequested = false;
      init();
      // These flags are reset again after init() so the first menu always starts from the same
      // state.
      isGameLoaded = false;
      isInGame = false;
      loadingScreenPainting = false;
      framePaintRequested = false;
      busyBoxPending = false;
      quitRequested = false;
      showMenu();
      showLoadingScreen();
      while (thread != null) {
         if (hideNotifyPending) {
            hideNotifyPending = false;
            // The synthetic key press is sent only when resume keys are enabled, not blocked, and
            // no menu/level switch is in progress.
            if (gameOver && !levelComplete && !modeSwitchInProgress) {
               instance.keyPressed(resourceIndexShorts[20] - 204);
            }
            stopPlayback();
            if (isInGame && !modeSwitchInProgress && !isRoundOver) {
               leaveLevelToMenu(true);
            }
         }
         // Polls every 100 ms while hidden. It exits if shutdown() clears gameThread in the
         // meantime.
         while (quitRequested) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
            if (thread == null) {
               return;
            }
         }
         if (showNotifyPending) {
            showNotifyPending = false;
            if (!modeSwitchInProgress) {
               recalculateLayout();
               // Only a current sound with bit 0x100 set is restarted after a refresh.
               if (replayCommand != -1 && (replayCommand & 0x100) != 0) {
                  playSound(replayCommand, 0, true, pendingCommandLoops);
               }
            }
            showLoadingScreen();
            framePaintRequested = true;
            if (gameOver && !levelComplete && !modeSwitchInProgress) {
               instance.keyPressed(resourceIndexShorts[20] - 204);
            }
         }
         processKeyEvents();
         updateTimer();
         if (thread == null) {
            return;
         }
         if (scrollInputFlags != 0) {
            if ((scrollInputFlags & 1) != 0) {
               // Scroll offsets carry 10 fractional bits (<< 10). A held key moves 48 units per
               // ms, so a 20 ms frame scrolls 960 units, just under one whole step of 1024. The
               // upper limit is the last item weight shifted the same way.
               if (isKeyDown(131088) && !isScrollAnimating() && textScrollPosition > 0) {
                  addScrollVelocity(-frameDeltaMs * 48);
               }
               if (isKeyDown(131090) && !isScrollAnimating() && textScrollStopCount > 0 && textScrollPosition < lineTops[textScrollStopCount - 1] << 10) {
                  addScrollVelocity(frameDeltaMs * 48);
               }
            }
            if ((scrollInputFlags & 2) != 0) {
               if ((scrollInputFlags & 4) != 0 && isKeyDown(251) && (isPointerAbove() || isPointerBelow()) && !dragScrolling) {
                  if (isPointerAbove() && textScrollPosition > 0) {
                     addScrollVelocity(-frameDeltaMs * 48);
                  }
                  if (isPointerBelow() && textScrollStopCount > 0 && textScrollPosition < lineTops[textScrollStopCount - 1] << 10) {
                     addScrollVelocity(frameDeltaMs * 48);
                  }
                  dragScrolling = false;
               } else if (isKeyDown(251) && dragScrolling) {
                  // Dragging upward (pointerY below pressY) increases the offset. The offset is
                  // clamped, and target and velocity are pinned so no other scroll motion fights
                  // the drag.
                  textScrollPosition = dragStartScroll + (pointerPressY - pointerCurrentY << 10);
                  clampTextScrollPosition();
                  textScrollBase = textScrollPosition;
                  textScrollVelocity = 0;
                  // Only the last frame's movement is kept. On release it is applied once as a
                  // fling through scrollBy.
                  lastDragDeltaY = lastDragY - pointerCurrentY;
                  lastDragY = pointerCurrentY;
                  flingPending = true;
               } else if (flingPending) {
                  addScrollVelocity(lastDragDeltaY << 10);
                  flingPending = false;
               }
            }
         }
         if (inputState == 2) {
            int target = findItemAtPointer();
            int dx = pointerCurrentX - previousPointerX;
            int dy = pointerCurrentY - previousPointerY;
            // Pointer speed in pixels per second: (dx * 1000 << 10) / frameDeltaMs >> 10. For
            // example, 3 px over a 20 ms frame gives 150. A frameDeltaMs of 0 yields 0 instead of
            // dividing by zero.
            int dvx = frameDeltaMs > 0 ? (dx * 1000 << 10) / frameDeltaMs >> 10 : 0;
            int dvy = frameDeltaMs > 0 ? (dy * 1000 << 10) / frameDeltaMs >> 10 : 0;
            // blend the new pointer speed into the running average, weighted by frame time
            int newWeight = (frameDeltaMs << 16) / 50;
            if (newWeight > 65536) {
               newWeight = 65536;
            }
            int oldWeight = 65536 - newWeight;
            pointerSpeedX = (newWeight * dvx >> 16) + (oldWeight * pointerSpeedX >> 16);
            pointerSpeedY = (newWeight * dvy >> 16) + (oldWeight * pointerSpeedY >> 16);
            // Drops a hovered item that no longer exists before it is used below.
            if (getNodeSlot(hoveredNode) == -1) {
               hoveredNode = -1;
            }
            if (target == -1 && hoveredNode != -1) {
               releaseItem(hoveredNode);
               hoveredNode = -1;
            }
            switch (menuPointerMode) {
               // Dragging (state 3) also performs the hover handling of state 1.
               case 3:
                  handlePointerDrag();
                  // falls through
               case 1:
                  if (hoveredNode != target && hoveredNode != -1 && getNodeMode(hoveredNode) != 3) {
                     releaseItem(hoveredNode);
                  }
                  if (isNodeAlive(target)) {
                     if (getNodeMode(target) != 1 && getNodeMode(target) != 3) {
                        highlightItem(target);
                     }
                  } else {
                     target = -1;
                  }
                  break;
               case 2:
                  if (target != hoveredNode) {
                     setNodeMode(hoveredNode, 0);
                  }
                  handlePointerDrag();
                  break;
            }
            previousPointerX = pointerCurrentX;
            previousPointerY = pointerCurrentY;
            hoveredNode = target;
         }
         // The frame time is captured before the fixed-step loop so that it is stored into
         // lastFrameTime afterwards.
         int frameDelta = frameDeltaMs;
         // run the simulation in fixed 16 ms steps
         nodeStepRemainderMs += frameDeltaMs;
         while (nodeStepRemainderMs >= 16) {
            if (inputState == 2) {
               switch (menuPointerMode) {
                  case 3:
                     if (horizontalDragNode != -1) {
                        setTargetVelocity(horizontalDragNode, pointerCurrentX, -1);
                     }
                     if (verticalDragNode != -1) {
                        setTargetVelocity(verticalDragNode, -1, pointerCurrentY);
                     }
                     break;
               }
            } else if (inputState == 1 && !isNodeAlive(focusedNode)) {
               focusedNode = 0;
            }
            updateSprite(layers[0]);
            updateNodeTree(layers[0]);
            nodeStepRemainderMs -= 16;
         }
         removeExpiredNode();
         // The world map's frame (scrolling, node timers, its effect queue). It has no other
         // caller and does nothing unless the map screen is open (worldState.running).
         updateWorldMap();
         // The result pages' tally (updateEffects(int)): they open over the map once the round
         // is left (finishLevel), so it runs here, no longer in the level's branch only.
         updateResultPages(frameDelta);
         loadingStage = frameDelta;
         if (isInGame) {
            boolean keepPlaying = true;
            if (newHighScore) {
               newHighScore = false;
               sliding = true;
               levelTimeMs = 0;
            } else {
               levelTimeMs += frameDeltaMs;
               int d = frameDeltaMs;
               segmentHitY += d;
               if (crouching) {
                  crouching = false;
                  rebuildLayout(false);
               }
               advanceClock(d);
               if ((pointerPressMask & 1) != 0) {
                  touchScreenX = pointerCurrentX;
                  touchScreenY = pointerCurrentY;
                  touchStartX = touchScreenX;
                  touchStartY = touchScreenY;
                  // The y value is negated, so moving down the screen decreases worldY.
                  touchWorldX = (touchStartX - 120) * cellSize / 18 - scrollOffsetX;
                  touchWorldY = -(touchStartY - 118) * cellSize / 18 - scrollOffsetY;
                  pointerWorldX = touchWorldX;
                  pointerWorldY = touchWorldY;
                  updateTouch(touchScreenX, touchScreenY, false);
                  if (!touchLocked && !bubbleShown) {
                     if (screenFlash) {
                        int dx = touchWorldX;
                        int dy = touchWorldY;
                        // The pan fraction is 54/4096 per ms, capped at 4096 (the whole offset). A
                        // 20 ms frame moves the camera 1080/4096 of the way to the cursor. Frames
                        // of 76 ms or longer jump all the way.
                        int panFraction = frameDeltaMs * 54;
                        if (panFraction > 4096) {
                           panFraction = 4096;
                        }
                        int panStepX = (dx - panAnchorX) * panFraction >> 12;
                        int panStepY = (dy - panAnchorY) * panFraction >> 12;
                        setScrollPosition(scrollOffsetX + panStepX, scrollOffsetY + panStepY);
                     } else {
                        selectAtCursor();
                        if (placing && placeState == 4) {
                           confirmPlacement();
                           placeState = 0;
                        }
                     }
                  }
               }
               if (keyCursorActive && !bubbleShown) {
                  selectAtCursor();
               }
               if (!bubbleShown) {
                  if (zoomInRequested) {
                     handleCommand(32770);
                     zoomInRequested = false;
                  }
                  if (zoomOutRequested) {
                     handleCommand(32771);
                     zoomOutRequested = false;
                  }
               }
               update(d);
               // Both phases wrap at 65536. At 20 per ms the wave repeats about every 3277 ms; at
               // 7 per ms the glow repeats about every 9362 ms.
               int tmp = wavePhase + d * 20;
               wavePhase = tmp & 65535;

               tmp = glowPhase + d * 7;
               glowPhase = tmp & 65535;
               updateEffects();
               if (pointerPressMask == 1 || keyCursorActive) {
                  tutorialActive = true;
               } else {
                  tutorialActive = false;
               }
               updateSources(d);
               updateBubbles();
               int dt = d;
               int recordOffset = 0;
               // spriteData holds 12 records of 14 ints. A record is skipped when field 8 is -1 or
               // the low 16 bits of field 2 are zero.
               for (int ti = 0; ti < 12; ++ti) {
                  if (spriteSlots[recordOffset + 8] != -1 && (spriteSlots[recordOffset + 2] & 0xFFFF) != 0) {
                     animateSprite(ti, recordOffset, dt);
                  }
                  recordOffset += 14;
               }
               boolean hudActive = true;
               if (ladderClimb && bubbleShown) {
                  hudActive = false;
               }
               int top = 118 * cellSize / 18 - scrollOffsetY;
               int bottom = -119 * cellSize / 18 - scrollOffsetY;
               halfViewHeight = bottom - top >> 1;
               updateCursorTimers(d);
               updateSoundCommands(d);
               refreshWalkableSpan();
               // Once the round is over with no result page (state 6 from finishRound's
               // default and case 7),
               // progress is saved and music stopped before the loop switches back to the menu below.
               if (isRoundOver) {
                  saveProgress();
                  stopPlayback();
                  keepPlaying = false;
               } else {
                  framePaintRequested = true;
               }
            }
            if (!keepPlaying) {
               // transitioning stays set for the whole switch, so resume and refresh handling
               // won't send key presses or reload layout halfway through.
               modeSwitchInProgress = true;
               // shutdown() may have cleared gameThread meanwhile. In that case nothing is freed
               // or rebuilt here.
               if (thread == null) {
                  return;
               }
               releaseAll();
               resetTimer();
               isGameLoaded = false;
               isInGame = false;
               framePaintRequested = false;
               showMenu();
               showLoadingScreen();
               modeSwitchInProgress = false;
            }
         } else if (!isDeadEnd()) {
            modeSwitchInProgress = true;
            if (thread == null) {
               return;
            }
            framePaintRequested = false;
            isInGame = true;
            // Entering takes the way in (a node's effect 26 or page 2's startLevel cleared it), so
            // the page a finished or left round opens holds the loop out of the level.
            worldState.deadEnd = true;
            // Only the first entry loads the level. Later entries reshow the pending dialog and
            // restore the key state saved with it.
            if (!isGameLoaded) {
               // The game is entered from the open map page 13 (a node's effect 26). Its page's
               // widgets leave the node tree (as closeMenuPages clears the screens, but keeping the page
               // history), so the level takes the taps; closing the page clears the map
               // (resetWorldMap), which is read again here: the round's end reads its nodes
               // (completeGate finds the gate's node among them) and the map page shows it after.
               clearScreens(false);
               loadLevel();
               resetTimer();
               isGameLoaded = true;
               startLevel();
            } else if (pendingDialogText != null) {
               showDialog(pendingDialogX, bubbleY, pendingDialogText, dialogWidth, dialogHeight, false, bubbleStyle);
               scrollInputFlags = savedScrollInputFlags;
            }
            showLoadingScreen();
            modeSwitchInProgress = false;
         }
         if (thread == null) {
            return;
         }
         updateMenuFrame();
         if (framePaintRequested) {
            instance.repaintNow();
            // Blocks until the paint has finished and no new paint was requested during the 10 ms
            // wait. continue then skips the idle sleep at the end of the loop.
            do {
               keyEventSinceRepaint = false;
               try {
                  Thread.sleep(10L);
               } catch (Exception e) {
               }
            } while (!isPaintFinished || keyEventSinceRepaint);
            framePaintRequested = false;
            continue;
         }
         if (thread == null) {
            return;
         }
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Clearing gameThread ends run() at its next check. Sounds and resources are then released on
    * the calling thread.
    */
   public static void shutdown() {
      thread = null;
      stopPlayback();
      releaseResources();
   }

   private static void exitApp() {
      midlet.destroyApp(false);
   }

   /**
    * Leaves the level for the menu. Level data is not freed here, and gameLoaded is left as it is.
    */
   private static void leaveLevelToMenu(boolean stopAudio) {
      if (stopAudio) {
         stopPlayback();
      }
      isInGame = false;
      showMenu();
   }


   private static void layoutPage() {
      int pageIndex = 0;
      int slot = pageStack[pageStackTop];
      short kind = resourceIndexShorts[slot + 2028];
      // -32769 is ~0x8000, so bit 15 is cleared and cursor is never negative. 0 selects an item
      // list and 1 a text page.
      pageKind = (short)(resourceIndexShorts[1930 + kind] & -32769);
      pageEntryCount = 0;
      pageFirstVisibleRow = 0;
      setScrollInputFlags(0, false);
      int lineHeight = fontHeight(4);
      if (lineHeight != 0) {
         // The 236 px height loses one line for the header and 18 plus one line for the footer.
         // With 16 px lines, (236 - 16 - 34) / 16 gives 11 rows. A zero line height keeps the old
         // pageSize.
         pageVisibleRows = (236 - fontHeight(4) - (18 + fontHeight(4))) / lineHeight;
      }

      if (pageFirstVisibleRow > pageCursor) {
         pageFirstVisibleRow = pageCursor;
      }

      // This keeps depth inside the visible window; depth 12 with 11 rows gives activeTab 2.
      if (pageFirstVisibleRow <= pageCursor - pageVisibleRows) {
         pageFirstVisibleRow = pageCursor - pageVisibleRows + 1;
      }

      if (pageKind == 0) {
         // Entries follow the count at offset 2. Entries of -1 and items whose 4-short record at
         // 2046 has 2 in its third field are skipped. keyHeld3 holds 11 entries, so a page may
         // show at most 11 items.
         for(int i = 3; i < resourceIndexShorts[1930 + (kind + 2)] + 3; ++i) {
            short item;
            if ((item = resourceIndexShorts[1930 + (kind + i)]) != -1 && resourceIndexShorts[2046 + ((item << 2) + 2)] != 2) {
               pageItemIds[pageEntryCount] = item;
               ++pageEntryCount;
            }
         }
      } else if (pageKind == 1) {
         String text = "";
         short op = resourceIndexShorts[1930 + (kind + 2)];
         short arg = resourceIndexShorts[1930 + (kind + 3)];
         // case 1 has no break, so default also runs and sets message and pageEntryCount for every op.
         // Ops other than 1 leave message empty.
         switch(op) {
         case 1:
            text = texts[arg];
            if (slot == 3) {
               text = new StringBuffer().append(text).append("\n\n").append(texts[111]).toString();
            }
         default:
            pageBodyText = text;
            ++pageEntryCount;
         }
      }

      if (!gameOver && !levelComplete) {
         int spare = 0;
         int mode = 0;
         int slotCopy = slot;
         // Entering a page passes mode 0. pushPage and popPage pass 1 for the page being left.
         handleSlotAction(slot, mode);
      }

      if (pageKind == 0) {
         fontHeight(4);
         fontHeight(4);
      }

   }

   private static void pushPage(int slot) {
      if (pageStackTop >= 0) {
         int currentPage = pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0;
         int spare = 0;
         int mode = 1;
         int slotCopy = currentPage;
         handleSlotAction(currentPage, mode);
      }

      ++pageStackTop;
      // blockStep is -1 when the stack is empty. effectSlots limits the stack to 5 pages.
      pageStack[pageStackTop] = slot;
      pageCursor = 0;
      layoutPage();

      for(int i = 0; i < 6; ++i) {
         savedOptionBytes[i] = optionBytes[i];
      }

   }

   private static void handleSoftkey(int key) {
      if (isMenuPageStacked() && handlePageKey(198, pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0)) {
         return;
      }
      handleMenuAction(key, 1);
   }

   private static void popPage() {
      int currentPage = pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0;
      int spare = 0;
      int mode = 1;
      int slotCopy = currentPage;
      handleSlotAction(currentPage, mode);
      // At least two pages must be stacked, because a decremented blockStep of -1 would index
      // keyRepeatTimer out of range.
      --pageStackTop;
      pageCursor = menuValues[pageStackTop];
      layoutPage();
   }

   private static int indexOfItem(int slot, int id) {
      short kind = resourceIndexShorts[slot + 2028];

      for(int i = 0; i < resourceIndexShorts[1930 + (kind + 2)]; ++i) {
         if (resourceIndexShorts[1930 + (kind + 3 + i)] == id) {
            return i;
         }
      }

      return -1;
   }

   private static boolean handlePageKey(int key, int slot) {
      // Only slot 5 is handled here, and it consumes every key, even unmatched ones, so
      // handleMenuAction is skipped.
      if (slot == 5) {
         slot = pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0;
         int keyCopy = key;
         if (keyCodeMatches(key, 131090)) {
            // A last weight of 50 allows scrolling up to 50 << 10 = 51200.
            if (textScrollStopCount > 0 && textScrollPosition < lineTops[textScrollStopCount - 1] << 10) {
               scrollTextOneLine(2);
            }
         } else if (keyCodeMatches(keyCopy, 131088)) {
            if (textScrollPosition > 0) {
               scrollTextOneLine(4);
            }
         } else if (keyCodeMatches(keyCopy, 196631)) {
            popPage();
         } else if (keyCodeMatches(keyCopy, 196628)) {
            int slotCopy = slot;
            // This tests the page now on top, not the argument.
            if (slot == 5) {
               openUrlFromAppProps();
            } else {
               exitApp();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static void openUrlFromAppProps() {
      boolean opened;
      if (opened = openPlatformUrl(((MIDlet)midlet).getAppProperty("X-Mrg-GMG-URL"))) {
         exitApp();
      }

   }

   private static void adjustVolume(int index, int delta) {
      if (index == 0) {
         byte previous = optionBytes[2];
         // A delta of 100 toggles between 0 and 64. Other deltas step by 8 using only their sign,
         // and wrap: 64 + 8 becomes 0 and 0 - 8 becomes 64.
         if (delta == 100) {
            if (optionBytes[2] > 0) {
               optionBytes[2] = 0;
            } else {
               optionBytes[2] = 64;
            }
         } else if (delta > 0) {
            if ((optionBytes[2] += 8) > 64) {
               optionBytes[2] = 0;
            }
         } else if (delta < 0 && (optionBytes[2] -= 8) < 0) {
            optionBytes[2] = 64;
         }

         if (optionBytes[2] == 0) {
            optionBytes[0] = 0;
         } else {
            optionBytes[0] = 1;
         }

         // This fires only when the level crosses between silent and audible.
         if (optionBytes[2] == 0 && previous != 0 || optionBytes[2] != 0 && previous == 0) {
            applySetting(2);
         }

         setVolume(optionBytes[2]);
      }

   }

   /**
    * A key or tap on the switch (8, 9) or chooser (11) of menu item id steps the option in its
    * ropt byte (the item's second short): sound on and off
    * through adjustVolume, the sound mode through applySetting(5), any other (vibration) 1 and 0.
    */
   private static void stepOption(int id) {
      int index = resourceIndexShorts[2046 + ((id << 2) + 1)];
      if (index == 0) {
         adjustVolume(0, 100);
      } else if (index == 5) {
         applySetting(5);
      } else {
         optionBytes[index] = (byte) (optionBytes[index] == 0 ? 1 : 0);
         saveOptions();
      }
   }

   private static int[] growIntArray(int[] array) {
      int[] grown;
      if (array != null) {
         // Capacity doubles, and null starts at 8. An empty array stays at length 0, since 0 << 1
         // is 0.
         grown = new int[array.length << 1];

         for(int i = 0; i < array.length; ++i) {
            grown[i] = array[i];
         }
      } else {
         grown = new int[8];
      }

      return grown;
   }

   // Rounds value to the nearest multiple of range.
   private static int roundToNearestMultiple(int value, int range) {
      // rem is the floor remainder in [0, range), even for negative values. Value -3 with range 10
      // gives rem 7 and result 0. Value 15 gives rem 5 and, since ties round up, 20. range must be
      // above zero.
      int rem = value >= 0 ? value % range : value - range * ((value + 1) / range - 1);
      return rem * 2 < range ? value - rem : value - rem + range;
   }

   // Ids of 250 and above fold back into slots 1..249.
   private static int lookupNodeSlot(int id) {
      int slot;
      if (id >= 250) {
         // The +6 and -6 cancel, leaving i % 249 + 1, so 250 maps to 2 and 498 maps to 1. Folded
         // ids share slots with direct ids, so 250 and 2 read the same entry.
         slot = id % (255 - 6) + 6 - 6 + 1;
      } else {
         slot = id;
      }

      return nodeSlotsById[slot];
   }

   private static void setNodeSlot(int id, int value) {
      int slot;
      if (id >= 250) {
         // This must fold exactly as lookupNodeSlot does, or a value would be read back from a
         // different slot.
         slot = id % (255 - 6) + 6 - 6 + 1;
      } else {
         slot = id;
      }

      nodeSlotsById[slot] = value;
   }

   private static int getNodeSlot(int id) {
      if (id < 0) {
         return -1;
      } else {
         return id == -1 ? -1 : lookupNodeSlot(id);
      }
   }

   private static void handlePointerDrag() {
      int dx = pointerCurrentX - previousPointerX;
      int dy = pointerCurrentY - previousPointerY;
      // Before a drag starts (id -1), the pointer must move more than 10 px from where it went
      // down. During a drag, any change counts. animTimer holds the horizontally dragged node and
      // lives the vertical one.
      boolean moveX = horizontalDragNode == -1 ? (pointerCurrentX - modeStartPointerX < 0 ? -(pointerCurrentX - modeStartPointerX) : pointerCurrentX - modeStartPointerX) > 10 : dx != 0;
      boolean moveY = verticalDragNode == -1 ? (pointerCurrentY - modeStartPointerY < 0 ? -(pointerCurrentY - modeStartPointerY) : pointerCurrentY - modeStartPointerY) > 10 : dy != 0;

      if (moveX) {
         // 896 is 128 | 256 | 512, the flags this drag sends: 128 at start, 512 per move and 256
         // at release.
         int hit = findIdWithFlags(896, previousPointerX, previousPointerY);
         if (horizontalDragNode == -1 && hit != -1 && getNodeMode(hit) != 5) {
            // On a real mode change this resets modeStartPointerX and modeStartPointerY to the pointer, so later
            // deltas count from here. Already in mode 3 it does nothing, so a running drag on the
            // other axis survives.
            switchInputMode(3);
            horizontalDragNode = hit;
            setNodeMode(hit, 3);
            setVelocity(horizontalDragNode, previousPointerX, -1);
            eventRegisters[0] = dx;
            int nodeX;
            int offsetX = pointerCurrentX - accumulateNodeX(nodeX = horizontalDragNode, 0);
            eventRegisters[2] = offsetX;
            int nodeY;
            int offsetY = pointerCurrentY - accumulateNodeY(nodeY = horizontalDragNode, 0);
            eventRegisters[3] = offsetY;
            sendNodeEvent(horizontalDragNode, 512);
            setTargetVelocity(horizontalDragNode, pointerCurrentX, -1);
            sendNodeEvent(horizontalDragNode, 128);
         }

         eventRegisters[0] = dx;
         sendNodeEvent(horizontalDragNode, 512);
      }

      if (moveY) {
         // 28672 is 4096 | 8192 | 16384, the vertical counterparts: 4096 at start, 16384 per move
         // and 8192 at release.
         int hit = findIdWithFlags(28672, previousPointerX, previousPointerY);
         if (verticalDragNode == -1 && hit != -1 && getNodeMode(hit) != 5) {
            switchInputMode(3);
            setNodeMode(verticalDragNode = findIdWithFlags(28672, previousPointerX, previousPointerY), 3);
            // The id is looked up again after the switch, and no vertical drag starts if that node
            // is inactive.
            if (!isNodeAlive(verticalDragNode)) {
               verticalDragNode = -1;
            } else {
               setVelocity(verticalDragNode, -1, previousPointerY);
               eventRegisters[1] = dy;
               int nodeP;
               int offsetX = pointerCurrentX - accumulateNodeX(nodeP = verticalDragNode, 0);
               eventRegisters[2] = offsetX;
               int nodeQ;
               int offsetY = pointerCurrentY - accumulateNodeY(nodeQ = verticalDragNode, 0);
               eventRegisters[3] = offsetY;
               sendNodeEvent(verticalDragNode, 16384);
               setTargetVelocity(verticalDragNode, -1, pointerCurrentY);
               sendNodeEvent(verticalDragNode, 4096);
            }
         }

         eventRegisters[1] = dy;
         sendNodeEvent(verticalDragNode, 16384);
      }

   }

   private static void switchInputMode(int mode) {
      if (mode != menuPointerMode) {
         if (mode == 2) {
            setNodeMode(findItemAtPointer(), 2);
         }

         if (menuPointerMode == 2) {
            int prev = findItemAtPointer();
            // Leaving mode 2 for anything but a drag sends 64 to the node under the pointer if it
            // is still in mode 2.
            if (mode != 3 && getNodeMode(prev) == 2) {
               int px = pointerCurrentX;
               int prevCopyX = prev;
               int offsetX = px - accumulateNodeX(prev, 0);
               eventRegisters[2] = offsetX;
               int py = pointerCurrentY;
               int prevCopyY = prev;
               int offsetY = py - accumulateNodeY(prev, 0);
               eventRegisters[3] = offsetY;
               sendNodeEvent(prev, 64);
            }
         }

         if (menuPointerMode == 3) {
            // Leaving mode 3 stops both axes and clears their ids to -1.
            if (horizontalDragNode != -1) {
               setTargetVelocity(horizontalDragNode, 0, 0);
               setVelocity(horizontalDragNode, 0, 0);
               setNodeMode(horizontalDragNode, 0);
               int nodeX;
               int offsetX = pointerCurrentX - accumulateNodeX(nodeX = horizontalDragNode, 0);
               eventRegisters[2] = offsetX;
               int nodeY;
               int offsetY = pointerCurrentY - accumulateNodeY(nodeY = horizontalDragNode, 0);
               eventRegisters[3] = offsetY;
               sendNodeEvent(horizontalDragNode, 256);
               horizontalDragNode = -1;
            }

            if (verticalDragNode != -1) {
               setTargetVelocity(verticalDragNode, 0, 0);
               setVelocity(verticalDragNode, 0, 0);
               setNodeMode(verticalDragNode, 0);
               int nodeP;
               int offsetX = pointerCurrentX - accumulateNodeX(nodeP = verticalDragNode, 0);
               eventRegisters[2] = offsetX;
               int nodeQ;
               int offsetY = pointerCurrentY - accumulateNodeY(nodeQ = verticalDragNode, 0);
               eventRegisters[3] = offsetY;
               sendNodeEvent(verticalDragNode, 8192);
               verticalDragNode = -1;
            }
         }

         previousPointerX = modeStartPointerX = pointerCurrentX;
         previousPointerY = modeStartPointerY = pointerCurrentY;
         menuPointerMode = mode;
      }

   }

   private static int findItemAtPointer() {
      return hitTestRoot(pointerCurrentX, pointerCurrentY);
   }

   private static void setFocus(int nodeId) {
      if (isNodeAlive(focusedNode) && focusedNode != -1) {
         deactivateNodeChain(focusedNode);
      }

      Layer node;
      // The chain is activated only for a node with flag 128 that is not finished, but activeNode
      // takes the id either way. Passing -1 clears the focus.
      if (nodeId != -1 && ((node = layers[getNodeSlot(nodeId)]).flags & 128) != 0 && !isNodeFinished(nodeId)) {
         activateNodeChain(nodeId);
      }

      focusedNode = nodeId;
   }

   private static int findItemInDirection(int id, int dx, int dy, boolean remember, int candidateMask) {
      Layer startNode;
      int centerX = (startNode = layers[getNodeSlot(id)]).width >> 1;
      int centerY = startNode.height >> 1;
      int current = id;
      int neighbor = -1;
      if (neighborSearchMode == 0) {
         // Each miss moves up one level. Adding the node's x and y carries the centre into its
         // parent's coordinates.
         for(; neighbor == -1 && current != -1; current = layers[getNodeSlot(current)].parent) {
            neighbor = searchNeighbor(current, centerX, centerY, dx, dy, 128, neighborSearchMode);
            // a node's place in its parent is offsetX/offsetY (setNodeBounds)
            centerX += layers[getNodeSlot(current)].offsetX;
            centerY += layers[getNodeSlot(current)].offsetY;
         }
      } else {
         neighbor = searchNeighbor(id, centerX, centerY, dx, dy, 128, neighborSearchMode);
      }

      if (neighbor == -1) {
         Layer root = layers[getNodeSlot(0)];
         int ndx = -dx;
         int ndy = -dy;
         int tx = centerX;
         int ty = centerY;
         if (neighborSearchMode == 0) {
            if (ndx < 0) {
               tx = root.offsetX;
            }

            if (ndx > 0) {
               tx = root.offsetX + root.width;
            }

            if (ndy < 0) {
               ty = root.offsetY;
            }

            if (ndy > 0) {
               ty = root.offsetY + root.height;
            }

            if (dy != 0) {
               // The centre is projected along the direction to the opposite root edge, so the
               // search wraps around. Moving with (256, 0) from (10, 20) lands at x = root.x, y =
               // 20. When both components are non-zero, ty is recomputed from the already
               // projected tx.
               tx = (dx * (ty - centerY) + centerX * dy) / dy;
            }

            if (dx != 0) {
               ty = (dy * (tx - centerX) + centerY * dx) / dx;
            }
         } else {
            if (dy < 0) {
               // In flat mode the wrap start is a far point on the side opposite the move, so
               // every node lies ahead of it.
               ty = 25600000;
            }

            if (dy > 0) {
               ty = -25600000;
            }

            if (dx < 0) {
               tx = 25600000;
            }

            if (dx > 0) {
               tx = -25600000;
            }
         }

         neighbor = searchNeighbor(0, tx, ty, dx, dy, 128, neighborSearchMode);
      }

      return neighbor;
   }

   private static void moveFocusDirection(int dx, int dy) {
      if (focusedNode == -1) {
         return;
      } else {
         int lenSq = dx * dx + dy * dy;
         int root = 0;
         int shift = 0;

         // Dividing lenSq by 4 per step keeps it below 32768. The root then stays under 182, so
         // cand * cand cannot overflow, and the shift restores the length. dx and dy must not both
         // be zero, or len is 0 and the division throws ArithmeticException.
         while(lenSq >= 32768) {
            lenSq >>= 2;
            ++shift;
         }

         // integer square root, bit by bit
         for(int bit = 15; bit >= 0; --bit) {
            int cand;
            if ((cand = root | 1 << bit) * cand <= lenSq) {
               root |= cand;
            }
         }

         int len = root << shift;
         // This scales the direction to length 256; for example (3, 4) has length 5 and becomes
         // (153, 204).
         int nx = (dx << 8) / len;
         int ny = (dy << 8) / len;
         Layer node = layers[getNodeSlot(focusedNode)];
         eventRegisters[0] = nx;
         eventRegisters[1] = ny;
         sendNodeEvent(node.id, 2097152);
         int focused = focusedNode;
         int sy = ny;
         int sx = nx;
         int sCount = 2;
         int startCopy = focused;
         int found;
         if (focused == -1) {
           found = -1;
         } else {
            int[] pair;
            (pair = new int[2])[0] = sx;
           pair[1] = sy;
           found = resolveNodeOverride(startCopy, 2, pair);
           int foundCopy = found;
         }

         int result = found;
         // Integer.MIN_VALUE from resolveNodeOverride means no answer, and only then does the
         // geometric search run. Any other result, including -1, becomes the focus.
         if (found != Integer.MIN_VALUE) {
            if (result != focusedNode) {
               setFocus(result);
            }
         } else {
            int alt;
            if ((alt = findItemInDirection(focusedNode, nx, ny, true, 128)) != -1) {
               setFocus(alt);
            }
         }

      }
   }

   private static int searchNeighbor(int anchor, int startX, int startY, int dx, int dy, int candidateMask, int searchMode) {
      bestNeighborNode = -1;
      // The mode argument picks the search: 0 scores the tree recursively, 1 scans all 250 slots,
      // and any other value returns -1.
      switch(searchMode) {
      case 0:
         searchNeighborRecursive(anchor, startX, startY, dx, dy, candidateMask, Integer.MIN_VALUE);
         break;
      case 1:
         int flagMask = candidateMask;
         int ddy = dy;
         int ddx = dx;
         int cy = startY;
         int cx = startX;
         int origin = anchor;
         int best = Integer.MAX_VALUE;
         int bestNode = -1;
         int originCopyX = origin;
         int ox = accumulateNodeX(origin,0);
         int originCopyY = origin;
         int oy = accumulateNodeY(origin,0);
         int tx = ox + cx;
         int ty = oy + cy;
         // Equal |dx| and |dy| search vertically. Only the distance along the chosen axis is
         // compared, and a candidate must lie strictly beyond the start point.
         boolean horizontal = (ddx < 0 ? -ddx : ddx) > (ddy < 0 ? -ddy : ddy);
         int idx = 0;
         int cand = layers[0].id;

         while(idx < 250) {
            if (!layers[idx].free && cand != origin && (layers[getNodeSlot(cand)].flags & flagMask) == flagMask) {
               int diff;
               if (horizontal) {
                  int candCopy = cand;
                  int cxMid = accumulateNodeX(cand,0) + (getNodeWidth(cand) >> 1);
                  if ((ddx <= 0 || cxMid > tx) && (ddx >= 0 || cxMid < tx)) {
                     diff = tx - cxMid < 0 ? -(tx - cxMid) : tx - cxMid;
                     if (diff < best) {
                        best = diff;
                        bestNode = cand;
                     }
                  }
               } else {
                  int candCopy2 = cand;
                  int cyMid = accumulateNodeY(cand,0) + (getNodeHeight(cand) >> 1);
                  if ((ddy <= 0 || cyMid > ty) && (ddy >= 0 || cyMid < ty)) {
                     diff = ty - cyMid < 0 ? -(ty - cyMid) : ty - cyMid;
                     if (diff < best) {
                        best = diff;
                        bestNode = cand;
                     }
                  }
               }
            }

            ++idx;
            cand = layers[idx % 250].id;
         }

         bestNeighborNode = bestNode;
         int bestDist = best;
         break;
      default:
         break;
      }

      return bestNeighborNode;
   }

   private static int searchNeighborRecursive(int node, int startX, int startY, int dx, int dy, int flagMask, int bestScore) {
      Layer parent = layers[getNodeSlot(node)];

      for(int i = 0; i < parent.childCount; ++i) {
         Layer child;
         if ((child = layers[getNodeSlot(parent.children[i])]).id != focusedNode && !isNodeFinished(child.id)) {
            int childX = child.offsetX;
            int childY = child.offsetY;
            int childW = child.width;
            int childH = child.height;
            int childRight = childX + childW;
            int childCx = childX + (childW >> 1);
            int childCy = childY + (childH >> 1);
            int relX;
            int relY;
            if ((child.flags & flagMask) != flagMask) {
               // not a candidate itself: descend, entering from the matching edge of its bounds
               int sub = child.id;
               childrenMinX = childrenMinY = Integer.MAX_VALUE;
               childrenMaxX = childrenMaxY = Integer.MIN_VALUE;
               Layer subNode = layers[getNodeSlot(sub)];

               int offX;
               int offY;
               for(offX = 0; offX < subNode.childCount; ++offX) {
                  Layer leaf = layers[getNodeSlot(subNode.children[offX])];
                  if (childrenMinX > leaf.offsetX) {
                     childrenMinX = leaf.offsetX;
                  }

                  if (childrenMinY > leaf.offsetY) {
                     childrenMinY = leaf.offsetY;
                  }

                  if (childrenMaxX < leaf.offsetX + leaf.width) {
                     childrenMaxX = leaf.offsetX + leaf.width;
                  }

                  if (childrenMaxY < leaf.offsetY + leaf.height) {
                     childrenMaxY = leaf.offsetY + leaf.height;
                  }
               }

               offX = 0;
               offY = 0;
               if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                  if (dy > 0) {
                     offY = 0 + childrenMinY;
                  } else {
                     offY = 0 + childrenMaxY;
                  }
               } else if (dx > 0) {
                  offX = 0 + childrenMinX;
               } else {
                  offX = 0 + childrenMaxX;
               }

               // best is passed down the recursion, so candidates anywhere in the subtree compete
               // on one score. The bbox statics must be read before this call, because the nested
               // call overwrites them.
               bestScore = searchNeighborRecursive(child.id, startX - childX + offX, startY - childY + offY, dx, dy, flagMask, bestScore);
            } else {
               relX = startX - childCx;
               relY = startY - childCy;
               if (relX != 0 || relY != 0) {
                  int ex = childRight - childCx;
                  int ey = childY - childCy;
                  // ex and ey run from the child centre to its top-right corner. The two tests
                  // place the start point in one of the four triangles cut by the box diagonals.
                  // Both true means above, neither means below, side1 alone means left and side2
                  // alone means right. The child counts only if the move heads from that side into
                  // it.
                  boolean side1 = ex * relY < ey * relX;
                  boolean side2 = ex * relY < -(ey * relX);
                  boolean goodDirection;
                  if (side1 && side2) {
                     goodDirection = dy > 0;
                  } else if (!side1 && !side2) {
                     goodDirection = dy < 0;
                  } else if (side1) {
                     goodDirection = dx > 0;
                  } else {
                     goodDirection = dx < 0;
                  }

                  if (goodDirection) {
                     int nx = -relX;
                     int ny = -relY;
                     int dist2;
                     if ((dist2 = nx * nx + ny * ny) != 0) {
                        int dot;
                        int ratio;
                        // The score is the dot product times 256 over the squared distance, so it
                        // rises with alignment and falls with distance. The highest non-negative
                        // score wins. With direction (256, 0), a child centre 32 px to the right
                        // scores 2048, and one 64 px away scores 1024.
                        if ((ratio = ((dot = nx * dx + ny * dy) << 8) / dist2) >= 0 && ratio > bestScore) {
                           bestScore = ratio;
                           bestNeighborNode = child.id;
                        }
                     }
                  }
               }
            }
         }
      }

      return bestScore;
   }

   private static void setItemFlags(int id, int value, boolean add) {
      if (add) {
         addItemFlags(id, value);
      } else {
         int mask = value;
         Layer node = layers[getNodeSlot(id)];
         Layer alias = node;
         node.flags &= ~mask;
      }

   }

   private static void addItemFlags(int id, int stateFlags) {
      Layer node = layers[getNodeSlot(id)];
      Layer alias = node;
      node.flags |= stateFlags;
   }

   private static void setNodeStateFlags(int id, int mask, boolean set) {
      if (set) {
         int bits = mask;
         Layer node = layers[getNodeSlot(id)];
         // 29568 is 896 | 28672, the union of both drag masks used in handlePointerDrag. Clearing
         // these bits never resets the anim state.
         if ((bits & 29568) != 0) {
            initNodeAnimState(node);
         }

         node.stateFlags |= bits;
      } else {
         int bits = mask;
         Layer node = layers[getNodeSlot(id)];
         Layer alias = node;
         node.stateFlags &= ~bits;
      }

   }

   private static void removeItem(int id, boolean keepLink) {
      sendNodeEvent(id, 131072);
      Layer node = layers[getNodeSlot(id)];

      for(int i = 0; i < node.childCount; ++i) {
         // Children pass keepLink true, because splicing them out would shift node.children while
         // this loop walks it.
         removeItem(node.children[i], true);
      }

      if (focusedNode == id) {
         // move focus to the nearest focusable ancestor
         int next;
         // Focus moves before the node is unlinked, while its parent chain can still be walked.
         // The walk stops at root 0 even if the root is not focusable.
         if ((next = focusedNode) != 0) {
            while((next = layers[getNodeSlot(next)].parent) != 0 && (layers[getNodeSlot(next)].flags & 128) == 0) {
            }
         }

         setFocus(next);
      }

      if (node.parent != -1 && !keepLink) {
         Layer parent = layers[getNodeSlot(node.parent)];
         for(int i = 0; i < parent.childCount; ++i) {
            if (parent.children[i] == id) {
               for(int j = i; j < parent.childCount - 1; ++j) {
                  parent.children[j] = parent.children[j + 1];
               }

               --parent.childCount;
               break;
            }
         }
      }

      // The backing index must be read before the cache entry is set to -1; after that the id
      // resolves to -1.
      freeNodeSlots[freeNodeSlotCount] = getNodeSlot(id);
      ++freeNodeSlotCount;
      setNodeSlot(id, -1);
      releaseNode(node);
      --liveNodeCount;
   }

   private static int childSlotAt(Layer node, int index) {
      return getNodeSlot(node.children[index]);
   }

   private static void setNodePriority(int id, int priority) {
      Layer node = layers[getNodeSlot(id)];
      // Only a raised priority triggers a sort. An equal or lower value is stored without
      // re-sorting.
      boolean changed = (priority > node.priority ? 1 : 0) != 0;
      node.priority = priority;
      if (changed) {
         sortChildrenByPriority(id);
      }

   }

    /**
     * Moves the node toward the front of its parent's children, past every sibling whose priority
     * is not higher. It then repeats this for each ancestor up to the root. A node only ever moves
     * forward, so lowering a priority does not push it back. Example: with sibling priorities [5,
     * 2, 3], the 3 at index 2 ends at index 1, giving [5, 3, 2].
     */
    private static void sortChildrenByPriority(final int id) {
        int nodeId = id;
        Layer node;
        while ((node = GameScreen.layers[getNodeSlot(nodeId)]).parent != -1) {
            final Layer parent = GameScreen.layers[getNodeSlot(node.parent)];
            int nodeIndex = -1;
            for (int i = 0; i < parent.childCount; ++i) {
                if (parent.children[i] == node.id) {
                    nodeIndex = i;
                    break;
                }
            }
            int insertPos = -1;
            for (int j = nodeIndex; j >= 0; --j) {
                if (j == 0 || GameScreen.layers[getNodeSlot(parent.children[j - 1])].priority > node.priority) {
                    insertPos = j;
                    break;
                }
            }
            for (int j = nodeIndex; j > insertPos; --j) {
                parent.children[j] = parent.children[j - 1];
            }
            parent.children[insertPos] = node.id;
            if (node.parent == -1) {
                break;
            }
            nodeId = node.parent;
        }
    }

    /**
     * Allocated once per node; later calls keep the existing values. state[0] and state[1] are
     * read elsewhere shifted right by 8.
     */
    private static void initNodeAnimState(final Layer layer) {
        if (layer.state != null) {
            return;
        }
        layer.state = new int[37];
        final int[] p = layer.state;
        layer.state[1] = 0;
        p[0] = 0;
        final int[] p2 = layer.state;
        layer.state[3] = 0;
        p2[2] = 0;
        final int[] p3 = layer.state;
        layer.state[5] = 0;
        p3[4] = 0;
        final int[] p4 = layer.state;
        layer.state[7] = 0;
        p4[6] = 0;
        final int[] p5 = layer.state;
        layer.state[9] = Integer.MIN_VALUE;
        p5[11] = Integer.MIN_VALUE;
        final int[] p6 = layer.state;
        layer.state[8] = Integer.MAX_VALUE;
        p6[10] = Integer.MAX_VALUE;
        final int[] p7 = layer.state;
        layer.state[29] = Integer.MIN_VALUE;
        p7[28] = Integer.MIN_VALUE;
        layer.state[12] = 1024;
        layer.state[13] = 1024;
        layer.state[32] = 0;
        layer.state[33] = 0;
        layer.state[14] = 256;
        layer.state[15] = 256;
        layer.state[16] = 256;
        layer.state[17] = 256;
        layer.state[18] = 256;
        layer.state[19] = 1024;
        layer.state[20] = 1024;
        layer.state[21] = 0;
        layer.state[22] = 256;
        layer.state[23] = 256;
    }

    /**
     * Recurses to the full depth of the subtree.
     */
    private static void propagateNodeState(final int id, final int mode) {
        final Layer node = GameScreen.layers[getNodeSlot(id)];
        setNodeMode(id, mode);
        for (int i = 0; i < node.childCount; ++i) {
            propagateNodeState(node.children[i], mode);
        }
    }

    /**
     * A timeout of -2 expires the node on the next removeExpiredNode pass, however many frames have
     * passed. Any other value counts frames from the current frameTick. The whole subtree then
     * enters mode 4, which it can no longer leave.
     */
    private static void setNodeTimeout(final int id, final int timeout) {
        final Layer node = GameScreen.layers[getNodeSlot(id)];
        node.timeout = timeout;
        if (node.timeout != -2) {
            node.timeoutStart = GameScreen.frameTimeMs;
        }
        else {
            node.timeoutStart = -2;
        }
        propagateNodeState(id, 4);
    }

    /**
     * Deactivating puts the subtree in mode 5. Reactivating acts only when this node is in mode 5,
     * and descendants already in mode 4 stay there.
     */
    private static void setNodeActive(final int id, final boolean active) {
        if (!active) {
            propagateNodeState(id, 5);
        }
        else if (getNodeMode(id) == 5) {
            propagateNodeState(id, 0);
        }
    }

    // Takes a slot from the free stack and links the new node under its parent
    private static Layer createNode(final int itemFlags, final int parent) {
        final boolean isSingleton = parent == -1;
        final int parentId = parent;
        final int flags = itemFlags;
        // Slot indices are popped from the top of cellValues; after initNodeTree the first pop
        // yields slot 0. The stack must not be empty.
        final int allocSlot = GameScreen.freeNodeSlots[GameScreen.freeNodeSlotCount - 1];
        --GameScreen.freeNodeSlotCount;
        final Layer item = GameScreen.layers[allocSlot];
        item.free = false;
        if (isSingleton) {
            item.id = 0;
        }
        else {
            // Non-root ids count up from lastTab, skipping any id whose cached value is not -1.
            do {
                ++GameScreen.lastNodeId;
            } while (lookupNodeSlot(GameScreen.lastNodeId) != -1);
            item.id = GameScreen.lastNodeId;
        }
        setNodeSlot(item.id, allocSlot);
        item.parent = parentId;
        item.values = null;
        item.valueCount = 0;
        item.extraData = null;
        item.extraCount = 0;
        if (item.values == null || item.valueCount >= item.values.length) {
            item.values = growIntArray(item.values);
        }
        // values[0] always holds the creation flags.
        item.values[item.valueCount] = flags;
        ++item.valueCount;
        item.name = null;
        item.priority = 0;
        item.height = 0;
        item.width = 0;
        item.offsetY = 0;
        item.offsetX = 0;
        item.timeout = 0;
        item.flags = 831;
        item.color = 12520575;
        item.timeoutStart = -1;
        item.state = null;
        item.stateFlags = 0;
        item.children = null;
        item.childCount = 0;
        item.scratch = new int[24];
        ++GameScreen.liveNodeCount;
        // Starting from -1 makes the following setNodeMode a real change, so the change
        // notification can fire for the new node.
        item.mode = -1;
        setNodeMode(item.id, 0);
        if (parentId != -1) {
            final Layer parentItem = GameScreen.layers[getNodeSlot(parentId)];
            final Layer childItem = GameScreen.layers[getNodeSlot(item.id)];
            childItem.parent = parentItem.id;
            if (parentItem.children == null || parentItem.childCount >= parentItem.children.length) {
                parentItem.children = growIntArray(parentItem.children);
            }
            // The child is appended last and is not re-sorted by priority here.
            parentItem.children[parentItem.childCount] = childItem.id;
            ++parentItem.childCount;
        }
        sendNodeEvent(item.id, 1024);
        return item;
    }

    /**
     * Returns the id of the child whose anchor is nearest (x, y). It returns -1 when there are no
     * children or every squared distance is at least Integer.MAX_VALUE. Flags pick the anchor: 0x1
     * adds half the width, 0x8 the full width, 0x2 half the height, 0x20 the full height. Squares
     * are taken in long to avoid int overflow, and ties keep the earlier child. The parent's state
     * must be allocated.
     */
    private static int findClosestChild(final int parentId, final int x, final int y, final int flags) {
        final Layer parent = GameScreen.layers[getNodeSlot(parentId)];
        final int parentX = parent.state[0] >> 8;
        final int parentY = parent.state[1] >> 8;
        long bestDist = 2147483647L;
        int bestId = -1;
        for (int ci = 0; ci < parent.childCount; ++ci) {
            final Layer child = GameScreen.layers[getNodeSlot(parent.children[ci])];
            int childX = child.offsetX + resolveNodeX(child.id, parentX);
            int childY = child.offsetY + resolveNodeY(child.id, parentY);
            if ((flags & 0x1) != 0x0) {
                childX += child.width >> 1;
            }
            if ((flags & 0x8) != 0x0) {
                childX += child.width;
            }
            if ((flags & 0x2) != 0x0) {
                childY += child.height >> 1;
            }
            if ((flags & 0x20) != 0x0) {
                childY += child.height;
            }
            final long dx = childX - x;
            final long dy = childY - y;
            final long dist;
            if ((dist = dx * dx + dy * dy) < bestDist) {
                bestDist = dist;
                bestId = child.id;
            }
        }
        return bestId;
    }

    /**
     * A mode of 4 is terminal and is never left. Setting the current mode again does nothing. Each
     * real change fires its transition flag before the new mode is stored.
     */
    private static void setNodeMode(final int id, final int mode) {
        if (id == -1) {
            return;
        }
        final Layer item = GameScreen.layers[getNodeSlot(id)];
        if (item.mode == 4) {
            return;
        }
        if (item.mode == mode) {
            return;
        }
        final int oldMode = item.mode;
        if (mode == 4) {
            sendNodeEvent(id, 2048);
        }
        if (mode == 5) {
            sendNodeEvent(id, 524288);
        }
        else if (item.mode == 5) {
            sendNodeEvent(id, 262144);
        }
        // Entering mode 3 derives state[36] from state[27]. Kind 1 uses it unchanged; kinds 2 and
        // 3 divide it in 8.8 fixed point by state[24], e.g. (512 << 8) / 4 = 32768. For those
        // kinds state[24] must be non-zero.
        if (mode == 3) {
            initNodeAnimState(GameScreen.layers[getNodeSlot(item.id)]);
            if (GameScreen.layers[getNodeSlot(item.id)].state[21] != 0) {
                final int[] targetState = item.state;
                final Layer node = GameScreen.layers[getNodeSlot(item.id)];
                final int rawVelocity = node.state[27];
                int vel = 0;
                switch (node.state[21]) {
                    case 1: {
                        vel = rawVelocity;
                        break;
                    }
                    case 2:
                    case 3: {
                        vel = (rawVelocity << 8) / node.state[24];
                        break;
                    }
                }
                targetState[36] = vel;
            }
        }
        else if (item.mode != 3) {
            if (item.mode == 2) {
                if (mode != 1 && mode == 0) {
                    sendNodeEvent(id, 32);
                }
            }
            else if (item.mode == 0) {
                if (mode == 1) {
                    sendNodeEvent(id, 4);
                }
                else if (mode == 2) {
                    sendNodeEvent(id, 16);
                }
            }
            else if (item.mode == 1) {
                if (mode == 0) {
                    sendNodeEvent(id, 8);
                }
                else if (mode == 2) {
                    sendNodeEvent(id, 16);
                }
            }
        }
        // Entering mode 2 re-sorts this node and its ancestors among their siblings.
        if (mode == 2) {
            sortChildrenByPriority(item.id);
        }
        // The mode is stored before the change notification, so its handler already sees the new
        // mode; argBuffer carries the old and new values.
        item.mode = mode;
        if (isNodeAlive(id)) {
            GameScreen.eventRegisters[0] = oldMode;
            GameScreen.eventRegisters[1] = mode;
            sendNodeEvent(id, 1048576);
        }
    }

    private static int getNodeMode(final int id) {
        if (id == -1) {
            return -1;
        }
        return GameScreen.layers[getNodeSlot(id)].mode;
    }

    /**
     * For -1 this returns 0, the root id, whereas getNodeMode returns -1.
     */
    private static int getNodeParent(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.layers[getNodeSlot(id)].parent;
    }

    private static int getNodeX(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.layers[getNodeSlot(id)].offsetX;
    }

    private static int getNodeY(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.layers[getNodeSlot(id)].offsetY;
    }

    private static int getNodeWidth(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.layers[getNodeSlot(id)].width;
    }

    private static int getNodeHeight(final int id) {
        if (id == -1) {
            return 0;
        }
        return GameScreen.layers[getNodeSlot(id)].height;
    }

    private static void setNodeBounds(final int id, final int ox, final int oy, final int w, final int h) {
        final Layer item = GameScreen.layers[getNodeSlot(id)];
        item.offsetX = ox;
        item.offsetY = oy;
        item.width = w;
        item.height = h;
    }

    // Returns Integer.MIN_VALUE when no override applies
    private static int resolveNodeOverride(final int id, final int value, final int[] args) {
        if (id == -1) {
            return -1;
        }
        int nodeId = id;
        int nodeIndex = 0;
        // Only value 2, while inMenu and with an enabled kind-2 active actor, can yield an id.
        // resolveNodeX and resolveNodeY pass 0 and 1, so for any real id they get
        // Integer.MIN_VALUE and leave their input unchanged.
        if (GameScreen.sceneReady && value == 2) {
            if (GameScreen.dialogs[GameScreen.topDialogIndex].active && GameScreen.dialogs[GameScreen.topDialogIndex].kind == 2) {
                final int ringSize = GameScreen.dialogs[GameScreen.topDialogIndex].chainLength + GameScreen.dialogs[GameScreen.topDialogIndex].childCount;
                int i;
                for (i = 0; i < GameScreen.dialogs[GameScreen.topDialogIndex].chainLength; ++i) {
                    if (GameScreen.dialogs[GameScreen.topDialogIndex].chain[i] == nodeId) {
                        nodeIndex = i;
                        break;
                    }
                }
                if (i == GameScreen.dialogs[GameScreen.topDialogIndex].chainLength) {
                    for (i = 0; i < GameScreen.dialogs[GameScreen.topDialogIndex].childCount; ++i) {
                        if (GameScreen.dialogs[GameScreen.topDialogIndex].extraSlots[i] == nodeId) {
                            nodeIndex = GameScreen.dialogs[GameScreen.topDialogIndex].chainLength + i;
                            break;
                        }
                    }
                    if (i == GameScreen.dialogs[GameScreen.topDialogIndex].childCount) {
                        nodeIndex = -1;
                    }
                }
                // The first id list is the page's entries (chain, buildMenuList fills it) and the
                // second the item bar's buttons (extraSlots, buildDialog fills it).
                // The first and second id lists form one ring of km entries. Inside the first
                // list, args[1] steps one forward or back, wrapping across both lists; e.g. with
                // firstCount 3 and secondCount 2, index 2 stepping forward lands on secondIds[0].
                // From the second list, a negative step goes to the last first-list entry and a
                // positive one to firstIds[0]. An args[1] of 0 returns the node itself.
                if (nodeIndex != -1) {
                    if (nodeIndex < GameScreen.dialogs[GameScreen.topDialogIndex].chainLength) {
                        if (args[1] > 0) {
                            ++nodeIndex;
                        }
                        else if (args[1] < 0) {
                            --nodeIndex;
                        }
                        while (nodeIndex >= ringSize) {
                            nodeIndex -= ringSize;
                        }
                        while (nodeIndex < 0) {
                            nodeIndex += ringSize;
                        }
                    }
                    else if (args[1] < 0) {
                        nodeIndex = GameScreen.dialogs[GameScreen.topDialogIndex].chainLength - 1;
                    }
                    else if (args[1] > 0) {
                        nodeIndex = 0;
                    }
                    return (nodeIndex < GameScreen.dialogs[GameScreen.topDialogIndex].chainLength) ? GameScreen.dialogs[GameScreen.topDialogIndex].chain[nodeIndex] : GameScreen.dialogs[GameScreen.topDialogIndex].extraSlots[nodeIndex - GameScreen.dialogs[GameScreen.topDialogIndex].chainLength];
                }
                // A node in neither list yields the page's fallback selection (lastSlot, its first
                // entry), or Integer.MIN_VALUE when that is -1.
                nodeIndex = ((i = GameScreen.dialogs[GameScreen.topDialogIndex].lastSlot) != -1) ? i : Integer.MIN_VALUE;
            }
            else {
                nodeIndex = Integer.MIN_VALUE;
            }
        }
        else {
            nodeIndex = Integer.MIN_VALUE;
        }
        return nodeIndex;
    }

    private static int resolveNodeX(final int id, int x) {
        final int px;
        if ((px = resolveNodeOverride(id, 0, null)) != Integer.MIN_VALUE) {
            x = px;
        }
        return x;
    }

    private static int resolveNodeY(final int id, int y) {
        final int py;
        if ((py = resolveNodeOverride(id, 1, null)) != Integer.MIN_VALUE) {
            y = py;
        }
        return y;
    }

    private static int getNodeScrollX(final int id) {
        final Layer n = GameScreen.layers[getNodeSlot(id)];
        if (n.state == null) {
            return 0;
        }
        // Blends two positions by weight cameraX / 16 in 1/256 steps. cameraX 0 gives only
        // state[2], 16 gives only state[0], and 8 gives half of each. The >> 16 removes both the
        // 8-bit weight and the 8.8 fixed point.
        final long blendWeight = ((long)GameScreen.nodeStepRemainderMs << 8) / 16L;
        return (int)(n.state[0] * blendWeight + n.state[2] * (256L - blendWeight) >> 16);
    }

    private static int getNodeScrollY(final int id) {
        final Layer n = GameScreen.layers[getNodeSlot(id)];
        if (n.state == null) {
            return 0;
        }
        // Same blend as getNodeScrollX, using state[1] and state[3].
        final long blendWeight = ((long)GameScreen.nodeStepRemainderMs << 8) / 16L;
        return (int)(n.state[1] * blendWeight + n.state[3] * (256L - blendWeight) >> 16);
    }

    /**
     * Absolute X: walks up to the root, adding each node's offsetX plus its parent's blended
     * scroll position. The root adds only its offset.
     */
    private static int accumulateNodeX(int id, int val) {
        while (id != -1) {
            final Layer n = GameScreen.layers[getNodeSlot(id)];
            int parentScroll = 0;
            if (n.parent != -1) {
                parentScroll = resolveNodeX(n.id, getNodeScrollX(n.parent));
            }
            val = val + n.offsetX + parentScroll;
            id = n.parent;
        }
        return val;
    }

    private static int accumulateNodeY(int id, int val) {
        while (id != -1) {
            final Layer n = GameScreen.layers[getNodeSlot(id)];
            int parentScroll = 0;
            if (n.parent != -1) {
                parentScroll = resolveNodeY(n.id, getNodeScrollY(n.parent));
            }
            val = val + n.offsetY + parentScroll;
            id = n.parent;
        }
        return val;
    }

    /**
     * Walks from the node up to the root, subtracting each node's own integer position (state[0]
     * >> 8) and offsetX. The node is always visited once, so id must not be -1.
     */
    private static int subtractNodeX(int id, int val) {
        Layer n;
        do {
            n = GameScreen.layers[getNodeSlot(id)];
            if (n.state != null) {
                val -= n.state[0] >> 8;
            }
            val -= n.offsetX;
            id = n.parent;
        } while (n.parent != -1);
        return val;
    }

    private static int subtractNodeY(int id, int val) {
        Layer n;
        do {
            n = GameScreen.layers[getNodeSlot(id)];
            if (n.state != null) {
                val -= n.state[1] >> 8;
            }
            val -= n.offsetY;
            id = n.parent;
        } while (n.parent != -1);
        return val;
    }

    /**
     * Drops the node's arrays and marks it free. The slot is not pushed back onto the free stack
     * here.
     */
    private static void releaseNode(final Layer item) {
        if (item.children != null) {
            item.children = null;
        }
        if (item.values != null) {
            item.values = null;
            item.valueCount = 0;
        }
        if (item.scratch != null) {
            item.scratch = null;
        }
        if (item.state != null) {
            item.state = null;
        }
        if (item.name != null) {
            item.name = null;
        }
        item.free = true;
    }

    /**
     * Focus moves at once only in animationPhase 1, for a node other than -1, and when the current
     * active node lacks flag 0x80. Otherwise the node is only stored in defaultFocus.
     */
    private static void setDefaultFocusNode(final int node) {
        GameScreen.defaultFocusNode = node;
        if (GameScreen.inputState == 1 && GameScreen.defaultFocusNode != -1 && (GameScreen.focusedNode == -1 || (GameScreen.layers[getNodeSlot(GameScreen.focusedNode)].flags & 0x80) == 0x0)) {
            setFocus(GameScreen.defaultFocusNode);
        }
    }

    /**
     * All 250 slots are freed, then pushed as 249 down to 0 so slot 0 comes off first. cacheRing
     * is reset to -1 before the root is created. The root gets id 0 and a 240 by 237 area.
     */
    private static void initNodeTree() {
        int i = 0;
        while (i < 250) {
            releaseNode(GameScreen.layers[i]);
            ++i;
        }
        GameScreen.freeNodeSlotCount = 0;
        i = 249;
        while (i >= 0) {
            GameScreen.freeNodeSlots[GameScreen.freeNodeSlotCount] = i;
            ++GameScreen.freeNodeSlotCount;
            --i;
        }
        GameScreen.loadingStage = 0;
        GameScreen.liveNodeCount = 0;
        for (i = 0; i < 250; ++i) {
            GameScreen.nodeSlotsById[i] = -1;
        }
        GameScreen.nodeStepRemainderMs = 0;
        final Layer item = createNode(0, -1);
        item.id = 0;
        item.offsetY = 0;
        item.offsetX = 0;
        item.width = 240;
        item.height = 237;
        setItemFlags(0, 1024, true);
        setNodeName(0, "ROOT");
        // animationPhase is 2 during this call, so setDefaultFocusNode only records -1 and does not move
        // focus.
        GameScreen.inputState = 2;
        setDefaultFocusNode(-1);
        GameScreen.inputState = 0;
        GameScreen.menuPointerMode = 1;
        GameScreen.hoveredNode = -1;
        GameScreen.pointerSpeedY = 0;
        GameScreen.pointerSpeedX = 0;
        GameScreen.horizontalDragNode = -1;
        GameScreen.verticalDragNode = -1;
        GameScreen.focusedNode = -1;
        setFocus(0);
        setInputState(2);
        GameScreen.keyCommandCount = 0;
        GameScreen.defaultFocusNode = -1;
        GameScreen.neighborSearchMode = 0;
    }

    /**
     * String concatenation turns a null name into "null".
     */
    private static void setNodeName(final int id, final String name) {
        GameScreen.layers[getNodeSlot(id)].name = ("" + name);
    }

    private static String getNodeName(final int id) {
        return GameScreen.layers[getNodeSlot(id)].name;
    }

    private static void setNodeDataValue(final int id, final int slot, final int value) {
        if (slot >= 0) {
            for (int i = GameScreen.layers[getNodeSlot(id)].valueCount; i <= slot; ++i) {
                if (GameScreen.layers[getNodeSlot(id)].values == null || GameScreen.layers[getNodeSlot(id)].valueCount >= GameScreen.layers[getNodeSlot(id)].values.length) {
                    GameScreen.layers[getNodeSlot(id)].values = growIntArray(GameScreen.layers[getNodeSlot(id)].values);
                }
                GameScreen.layers[getNodeSlot(id)].values[GameScreen.layers[getNodeSlot(id)].valueCount] = 0;
                ++GameScreen.layers[getNodeSlot(id)].valueCount;
            }
        }
        GameScreen.layers[getNodeSlot(id)].values[slot] = value;
    }

    /**
     * Slots never written read as 0.
     */
    private static int getNodeDataValue(final int id, final int slot) {
        if (GameScreen.layers[getNodeSlot(id)].values != null && GameScreen.layers[getNodeSlot(id)].valueCount > slot) {
            return GameScreen.layers[getNodeSlot(id)].values[slot];
        }
        return 0;
    }

    private static void drawNode(final Layer item) {
        // Without flag 0x1, neither the node nor any of its subtree is drawn.
        if ((item.flags & 0x1) == 0x0) {
            return;
        }
        final int ovx = GameScreen.viewX;
        final int ovy = GameScreen.viewY;
        final int ovw = GameScreen.viewWidth;
        final int ovh = GameScreen.viewHeight;
        final int ox = accumulateNodeX(item.id, 0);
        final int oy = accumulateNodeY(item.id, 0);
        // Flag 0x40 calls the node's draw command twice: phase 0 before the children, and phase 1
        // after them once the outer clip is restored.
        if ((item.flags & 0x40) != 0x0) {
            drawNodeByType(item.id, item.values, 0, ox, oy, item.width, item.height);
        }
        // The clip spans width + 1 by height + 1 pixels, treating the node's bounds as inclusive.
        final int w = item.width + 1;
        final int h = item.height + 1;
        final int left = GameScreen.viewX;
        final int top = GameScreen.viewY;
        final int right = left + GameScreen.viewWidth;
        final int bottom = top + GameScreen.viewHeight;
        int cl = ox;
        int ct = oy;
        int cr = cl + w;
        int cb = ct + h;
        if (cl < left) {
            cl = left;
        }
        if (cr > right) {
            cr = right;
        }
        if (ct < top) {
            ct = top;
        }
        if (cb > bottom) {
            cb = bottom;
        }
        // Clip children to the intersection of the node and the current view
        setClipRect(cl, ct, cr - cl, cb - ct);
        // Children are drawn from last to first, so index 0 is painted last and ends on top.
        // Combined with sortChildrenByPriority, higher priority appears in front.
        for (int c = item.childCount - 1; c >= 0; --c) {
            final Layer child = GameScreen.layers[childSlotAt(item, c)];
            drawNode(child);
        }
        setClipRect(ovx, ovy, ovw, ovh);
        if ((item.flags & 0x40) != 0x0) {
            drawNodeByType(item.id, item.values, 1, ox, oy, item.width, item.height);
        }
    }

    private static void removeExpiredNode() {
        for (int i = 0; i < 250; ++i) {
            final Layer item = GameScreen.layers[i];
            // A timeoutStart of -1 means no timeout. Only the first expired node found is removed
            // per call; others wait for later calls.
            if (!item.free && item.timeoutStart != -1 && (GameScreen.frameTimeMs - item.timeoutStart >= item.timeout || item.timeoutStart == -2)) {
                removeItem(item.id, false);
                return;
            }
        }
    }

    /**
     * Children are updated before their parent. The % wraps the index back to 0 after the last
     * child, so the read stays in bounds.
     */
    private static void updateNodeTree(final Layer item) {
        int childId = (GameScreen.layers[getNodeSlot(item.id)].childCount > 0) ? GameScreen.layers[getNodeSlot(item.id)].children[0] : -1;
        int i = 0;
        while (i < GameScreen.layers[getNodeSlot(item.id)].childCount) {
            updateNodeTree(GameScreen.layers[getNodeSlot(childId)]);
            childId = GameScreen.layers[getNodeSlot(item.id)].children[++i % GameScreen.layers[getNodeSlot(item.id)].childCount];
        }
        // A node counts as moving when either delta is at least 128, or in mode 3. Bit 0 of
        // stateFlags keeps the previous update's result, so flag 8388608 fires once, on the first
        // update after movement stops.
        if (item.state != null) {
            final boolean movedX = (getDeltaX(item.id) < 0 ? -getDeltaX(item.id) : getDeltaX(item.id)) >= 128 || getNodeMode(item.id) == 3;
            final boolean movedY = (getDeltaY(item.id) < 0 ? -getDeltaY(item.id) : getDeltaY(item.id)) >= 128 || getNodeMode(item.id) == 3;
            final boolean moved = movedX || movedY;
            final boolean wasMoved = (item.stateFlags & 0x1) != 0x0;
            if (!moved && wasMoved) {
                sendNodeEvent(item.id, 8388608);
            }
            item.stateFlags &= 0xFFFFFFFE;
            if (moved) {
                item.stateFlags |= 0x1;
            }
        }
    }

    private static int createNodeWithBounds(final int flags, final int parent, final int offsetX, final int offsetY, final int width, final int height, final boolean draw) {
        final Layer item = createNode(flags, parent);
        item.offsetX = offsetX;
        item.offsetY = offsetY;
        item.width = width;
        item.height = height;
        // Flag 64 (0x40) makes drawNode call drawNodeByType for this node.
        if (draw) {
            final Layer p = item;
            p.flags |= 64;
        }
        return item.id;
    }

    /**
     * Sets the node to mode 1 and promotes only those ancestors that are in mode 0.
     */
    private static void activateNodeChain(final int id) {
        setNodeMode(id, 1);
        for (int pid = GameScreen.layers[getNodeSlot(id)].parent; pid != -1; pid = GameScreen.layers[getNodeSlot(pid)].parent) {
            if (getNodeMode(pid) == 0) {
                setNodeMode(pid, 1);
            }
        }
    }

    /**
     * Resets the node and every ancestor to mode 0 unless it is in mode 4 or 5; ancestors in modes
     * 1 to 3 are all reset.
     */
    private static void deactivateNodeChain(final int id) {
        if (!isNodeFinished(id)) {
            setNodeMode(id, 0);
        }
        for (int pid = GameScreen.layers[getNodeSlot(id)].parent; pid != -1; pid = GameScreen.layers[getNodeSlot(pid)].parent) {
            if (!isNodeFinished(pid)) {
                setNodeMode(pid, 0);
            }
        }
    }

    private static boolean isNodeFinished(final int id) {
        final int mode;
        return (mode = getNodeMode(id)) == 5 || mode == 4;
    }

    /**
     * Returns the id of the deepest node under the point, or -1. A finished node hides its whole
     * subtree from hits.
     */
    private static int hitTestNode(Layer s, int x, int y) {
        int x2 = GameScreen.accumulateNodeX(s.id, 0);
        int y2 = GameScreen.accumulateNodeY(s.id, 0);
        int w = s.width;
        int h = s.height;
        // Type 2 nodes with flag 0x1000 get a 23-pixel margin on every side, so a 10x10 node is
        // hit-tested as 56x56.
        if ((s.flags & 0x1000) != 0 && s.mode == 2) {
            x2 -= 23;
            y2 -= 23;
            w += 46;
            h += 46;
        }
        // The right and bottom edges are exclusive.
        if (x < x2 || y < y2 || x >= x2 + w || y >= y2 + h) {
            return -1;
        }
        if (GameScreen.isNodeFinished(s.id)) {
            return -1;
        }
        // The first child that reports a hit wins, so child order decides priority among
        // overlapping children. The parent's own id is returned only when no child hits.
        for (int i = 0; i < s.childCount; ++i) {
            int hit = GameScreen.hitTestNode(layers[GameScreen.childSlotAt(s, i)], x, y);
            if (hit == -1) continue;
            return hit;
        }
        return s.id;
    }

    /**
     * Stores whole-pixel limits. Integer.MIN_VALUE or Integer.MAX_VALUE mark an open side for the
     * overflow checks.
     */
    private static void setScrollBounds(int spriteId, int minX, int minY, int maxX, int maxY) {
        Layer s = layers[GameScreen.getNodeSlot(spriteId)];
        GameScreen.initNodeAnimState(s);
        s.state[8] = maxX;
        s.state[10] = maxY;
        s.state[9] = minX;
        s.state[11] = minY;
    }

    /**
     * A cached slot can hold a different sprite, so the id is compared as well. A return of -1
     * from the cache means the sprite is not present.
     */
    private static boolean isNodeAlive(int spriteId) {
        if (GameScreen.getNodeSlot(spriteId) != -1) {
            if (layers[GameScreen.getNodeSlot(spriteId)].id == spriteId) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Passing -1 for an axis leaves that axis unchanged, so -1 cannot be set as a real value.
     * Flags 0x10/0x20 take an 8.8 value from subtractNodeX/Y; without them the velocity is copied
     * from the target velocity.
     */
    private static void setVelocity(int spriteId, int vxi, int vyi) {
        Layer s = layers[GameScreen.getNodeSlot(spriteId)];
        if (vxi != -1) {
            if ((s.flags & 0x10) != 0) {
                s.state[4] = GameScreen.subtractNodeX(spriteId, vxi) << 8;
            } else {
                s.state[4] = s.state[6];
            }
        }
        if (vyi != -1) {
            if ((s.flags & 0x20) != 0) {
                s.state[5] = GameScreen.subtractNodeY(spriteId, vyi) << 8;
            } else {
                s.state[5] = s.state[7];
            }
        }
    }

    /**
     * This mirrors setVelocity, with the roles of state[4..5] and state[6..7] swapped.
     */
    private static void setTargetVelocity(int spriteId, int vxi, int vyi) {
        Layer s = layers[GameScreen.getNodeSlot(spriteId)];
        if (vxi != -1) {
            if ((s.flags & 0x10) != 0) {
                s.state[6] = GameScreen.subtractNodeX(spriteId, vxi) << 8;
            } else {
                s.state[6] = s.state[4];
            }
        }
        if (vyi != -1) {
            if ((s.flags & 0x20) != 0) {
                s.state[7] = GameScreen.subtractNodeY(spriteId, vyi) << 8;
            } else {
                s.state[7] = s.state[5];
            }
        }
    }

    private static int hitTestRoot(int x, int y) {
        return GameScreen.hitTestNode(layers[0], x, y);
    }

    private static int getInputState() {
        return inputState;
    }

    private static void setAttribute(int spriteId, int attr, int value) {
        // The 0x8000 bit marks a whole-pixel value that is stored as 8.8 fixed point.
        if ((attr & 0x8000) != 0) {
            // The flag is stripped so that attr is usable as a state index. For example, attr
            // 0x8004 with value 3 stores 768 in state[4].
            attr &= 0xFFFF7FFF;
            value <<= 8;
        }
        GameScreen.initNodeAnimState(layers[GameScreen.getNodeSlot(spriteId)]);
        layers[GameScreen.getNodeSlot(spriteId)].state[attr] = value;
    }

    /**
     * The result is the 8.8 distance back inside the bounds. It is positive below the minimum,
     * negative above the maximum, and 0 inside or when there is no state. For example, with a
     * minimum of 10 and xF 2304, the result is 2560 - 2304 = 256.
     */
    private static int computeVerticalOverflow(Layer s, int xF) {
        int overflow = 0;
        if (s.state != null) {
            int xMin = s.state[11];
            int xMax = s.state[10];
            // The sentinel tests matter. Integer.MIN_VALUE << 8 is 0 and Integer.MAX_VALUE << 8 is
            // -256, so an open side would otherwise act as a real limit.
            if (xF < xMin << 8 && xMin != Integer.MIN_VALUE) {
                overflow = (xMin << 8) - xF;
            }
            if (xF > xMax << 8 && xMax != Integer.MAX_VALUE) {
                overflow = (xMax << 8) - xF;
            }
        }
        return overflow;
    }

    private static int computeHorizontalOverflow(Layer s, int yF) {
        int overflow = 0;
        if (s.state != null) {
            int yMin = s.state[9];
            int yMax = s.state[8];
            if (yF < yMin << 8 && yMin != Integer.MIN_VALUE) {
                overflow = (yMin << 8) - yF;
            }
            if (yF > yMax << 8 && yMax != Integer.MAX_VALUE) {
                overflow = (yMax << 8) - yF;
            }
        }
        return overflow;
    }

    /**
     * Checks the children in order. The modulo only keeps the read after the last comparison in
     * range; the loop ends once every child has been checked. With no children the result is
     * false.
     */
    private static boolean hasChild(int spriteId, int childId) {
        int id = layers[GameScreen.getNodeSlot(spriteId)].childCount > 0 ? layers[GameScreen.getNodeSlot(spriteId)].children[0] : -1;
        int i = 0;
        while (i < layers[GameScreen.getNodeSlot(spriteId)].childCount) {
            if (id == childId) {
                return true;
            }
            id = layers[GameScreen.getNodeSlot(spriteId)].children[++i % layers[GameScreen.getNodeSlot(spriteId)].childCount];
        }
        return false;
    }

    /**
     * Integer.MIN_VALUE leaves an axis untouched. If min exceeds max, the max clamp wins because
     * it runs second.
     */
    private static void setPosition(int spriteId, int xi, int yi) {
        Layer s = layers[GameScreen.getNodeSlot(spriteId)];
        if (xi != Integer.MIN_VALUE) {
            if (xi < s.state[9]) {
                xi = s.state[9];
            }
            if (xi > s.state[8]) {
                xi = s.state[8];
            }
            // Writing the previous position too makes the next step see zero displacement, so the
            // sprite jumps without gaining momentum. Any pending target on that axis is also
            // dropped.
            s.state[2] = s.state[0] = xi << 8;
            s.state[28] = Integer.MIN_VALUE;
        }
        if (yi != Integer.MIN_VALUE) {
            if (yi < s.state[11]) {
                yi = s.state[11];
            }
            if (yi > s.state[10]) {
                yi = s.state[10];
            }
            s.state[3] = s.state[1] = yi << 8;
            s.state[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Stores a clamped 8.8 goal. updateSprite pulls toward it and clears it on arrival.
     */
    private static void setTargetPosition(int spriteId, int xi, int yi) {
        Layer s = layers[GameScreen.getNodeSlot(spriteId)];
        if (xi != Integer.MIN_VALUE) {
            if (xi < s.state[9]) {
                xi = s.state[9];
            }
            if (xi > s.state[8]) {
                xi = s.state[8];
            }
            s.state[28] = xi << 8;
        }
        if (yi != Integer.MIN_VALUE) {
            if (yi < s.state[11]) {
                yi = s.state[11];
            }
            if (yi > s.state[10]) {
                yi = s.state[10];
            }
            s.state[29] = yi << 8;
        }
    }

    // One physics step in 8.8 fixed point: springs, bounds, grid snapping and targets,
    // then the same step for every child.
    private static void updateSprite(Layer unit) {
        if (unit.state != null) {
            int px = unit.state[0];
            int py = unit.state[1];
            int tvx = unit.state[6];
            int tvy = unit.state[7];
            int vx = unit.state[4];
            int vy = unit.state[5];
            int xMin = unit.state[9];
            int xMax = unit.state[8];
            int yMin = unit.state[11];
            int yMax = unit.state[10];
            int ox0 = unit.state[2];
            int oy0 = unit.state[3];
            int xTarget = unit.state[28];
            int yTarget = unit.state[29];
            int xStiffness = unit.state[12];
            int yStiffness = unit.state[13];
            int xDamping = unit.state[14];
            int yDamping = unit.state[15];
            int xRadius = unit.state[16];
            int yRadius = unit.state[17];
            int dampingFactor = unit.state[18];
            int xDrag = unit.state[22];
            int yDrag = unit.state[23];
            int gridTarget = unit.state[27];
            int cx = unit.state[30] << 8;
            int cy = unit.state[31] << 8;
            boolean leftRight = (unit.flags & 0x200) != 0;
            boolean upDown = (unit.flags & 0x100) != 0;
            int prevX = px;
            int prevY = py;
            int vDx = tvx - vx;
            int vDy = tvy - vy;
            int xOverflow = GameScreen.computeHorizontalOverflow(unit, px);
            int yOverflow = GameScreen.computeVerticalOverflow(unit, py);
            // Bound overflow only applies on axes enabled by flags 0x200 and 0x100.
            if (!leftRight) {
                yOverflow = 0;
            }
            if (!upDown) {
                xOverflow = 0;
            }
            int kDx = px - ox0;
            int kDy = py - oy0;
            long yBoundForce = yDamping * yOverflow;
            long yVelForce = yStiffness * vDy;
            long xBoundForce = xDamping * xOverflow;
            long xVelForce = xStiffness * vDx;
            int magneticMode = unit.state[21];
            int snapX = 0;
            int snapY = 0;
            if (magneticMode != 0) {
                int yGridPoint = unit.state[26];
                int xGridPoint = unit.state[25];
                long bx = kDx - (long) (kDx == 0 ? 0 : kDx < 0 ? -1 : 1) * xRadius;
                long by = kDy - (long) (kDy == 0 ? 0 : kDy < 0 ? -1 : 1) * yRadius;
                long repulseX = (kDx == 0 ? 0 : kDx < 0 ? -1 : 1) * (bx * bx / xRadius) >> 1;
                long repulseY = (kDy == 0 ? 0 : kDy < 0 ? -1 : 1) * (by * by / yRadius) >> 1;
                int xPull = 0;
                int yPull = 0;
                if (px - cx > 0) {
                    xPull = -unit.state[32] << 8;
                }
                if (px - cx < 0) {
                    xPull = unit.state[32] << 8;
                }
                if (py - cy > 0) {
                    yPull = -unit.state[33] << 8;
                }
                if (py - cy < 0) {
                    yPull = unit.state[33] << 8;
                }
                if (magneticMode == 1) {
                    int aheadX = (xGridPoint << 8) - (int) repulseX;
                    int aheadY = (yGridPoint << 8) - (int) repulseY;
                    int tileMode = unit.state[24];
                    int aheadChild = GameScreen.findClosestChild(unit.id, xPull + aheadX >> 8, yPull + aheadY >> 8, tileMode);
                    int currentChild = GameScreen.findClosestChild(unit.id, (xPull >> 8) + xGridPoint, (yPull >> 8) + yGridPoint, tileMode);
                    // Snapping happens only when the look-ahead probe and the current probe pick
                    // the same child. This avoids snapping while the sprite is between cells.
                    if (aheadChild != -1 && currentChild != -1 && aheadChild == currentChild) {
                        Layer cell = layers[GameScreen.getNodeSlot(aheadChild)];
                        if (gridTarget != currentChild) {
                            GameScreen.setRegister(0, aheadChild);
                            unit.state[27] = aheadChild;
                            GameScreen.sendNodeEvent(unit.id, 65536);
                            gridTarget = currentChild;
                        }
                        if (unit.mode == 0 || unit.mode == 1) {
                            int cellX = cell.offsetX + (px >> 8);
                            int cellY = cell.offsetY + (py >> 8);
                            if ((tileMode & 1) != 0) {
                                cellX += cell.width >> 1;
                            }
                            if ((tileMode & 8) != 0) {
                                cellX += cell.width;
                            }
                            if ((tileMode & 2) != 0) {
                                cellY += cell.height >> 1;
                            }
                            if ((tileMode & 0x20) != 0) {
                                cellY += cell.height;
                            }
                            snapX = xGridPoint - cellX << 8;
                            snapY = yGridPoint - cellY << 8;
                        }
                    }
                }
                if (magneticMode == 2 || magneticMode == 3) {
                    int step = unit.state[24];
                    if (magneticMode == 2) {
                        int snapped = GameScreen.roundToNearestMultiple(-xPull + px + (int) repulseX, step);
                        int snappedNow = GameScreen.roundToNearestMultiple(-xPull + px, step);
                        if (snapped >> 8 < xMin) {
                            snapped = xMin << 8;
                        }
                        if (snappedNow >> 8 < xMin) {
                            snappedNow = xMin << 8;
                        }
                        if (snapped >> 8 > xMax) {
                            snapped = xMax << 8;
                        }
                        if (snappedNow >> 8 > xMax) {
                            snappedNow = xMax << 8;
                        }
                        // (snapped + 128) >> 8 rounds to the nearest pixel, so 2432 (9.5 px) gives
                        // 10. Register 0 and flag 65536 are set only when that cell changes.
                        if (gridTarget != snapped + 128 >> 8) {
                            GameScreen.setRegister(0, (snapped + step / 2) / step);
                            GameScreen.sendNodeEvent(unit.id, 65536);
                            gridTarget = snapped + 128 >> 8;
                        }
                        if (snapped == snappedNow && (unit.mode == 0 || unit.mode == 1)) {
                            snapX = snapped - px;
                        }
                    }
                    if (magneticMode == 3) {
                        int snapped = GameScreen.roundToNearestMultiple(-yPull + py + (int) repulseY, step);
                        int snappedNow = GameScreen.roundToNearestMultiple(-yPull + py, step);
                        if (snapped >> 8 < yMin) {
                            snapped = yMin << 8;
                        }
                        if (snappedNow >> 8 < yMin) {
                            snappedNow = yMin << 8;
                        }
                        if (snapped >> 8 > yMax) {
                            snapped = yMax << 8;
                        }
                        if (snappedNow >> 8 > yMax) {
                            snappedNow = yMax << 8;
                        }
                        if (gridTarget != snapped >> 8) {
                            GameScreen.setRegister(0, snapped / step);
                            GameScreen.sendNodeEvent(unit.id, 65536);
                            gridTarget = snapped >> 8;
                        }
                        if (snapped == snappedNow && (unit.mode == 0 || unit.mode == 1)) {
                            snapY = snapped - py;
                        }
                    }
                }
            }
            int xTargetDelta = 0;
            int yTargetDelta = 0;
            // The target is cleared when the remaining delta lies in 0..255, meaning it is under a
            // pixel away. Arithmetic shift keeps small negative deltas at -1.
            if (xTarget != Integer.MIN_VALUE && (xTargetDelta = xTarget - px) >> 8 == 0) {
                unit.state[28] = Integer.MIN_VALUE;
            }
            if (yTarget != Integer.MIN_VALUE && (yTargetDelta = yTarget - py) >> 8 == 0) {
                unit.state[29] = Integer.MIN_VALUE;
            }
            // An active target overrides grid snapping on that axis.
            if (xTargetDelta != 0) {
                snapX = 0;
            }
            if (yTargetDelta != 0) {
                snapY = 0;
            }
            long xSnapForce = xDrag * snapX;
            long ySnapForce = yDrag * snapY;
            long xTargetForce = xDrag * xTargetDelta;
            long yTargetForce = yDrag * yTargetDelta;
            // The gains multiply 8.8 values, so the sum is built in a long and shifted back down
            // by 8.
            int rawAx = (int) (xVelForce + xBoundForce + xSnapForce + xTargetForce >> 8);
            int rawAy = (int) (yVelForce + yBoundForce + ySnapForce + yTargetForce >> 8);
            // Acceleration is capped at 35 times state[19] or state[20]. For example, a factor of
            // 2 allows at most ±70, about 0.27 px.
            int xCap = 35 * unit.state[19];
            int yCap = 35 * unit.state[20];
            int ax = rawAx < -xCap ? -xCap : rawAx > xCap ? xCap : rawAx;
            int ay = rawAy < -yCap ? -yCap : rawAy > yCap ? yCap : rawAy;
            int offX = kDx + ax;
            int offY = kDy + ay;
            int xFriction = xRadius;
            int yFriction = yRadius;
            // Friction is multiplied by the damping factor while a bound or velocity spring is
            // pulling.
            if (xOverflow != 0 || vDx != 0) {
                xFriction = xRadius * dampingFactor;
            }
            if (yOverflow != 0 || vDy != 0) {
                yFriction = yRadius * dampingFactor;
            }
            int frictionX = xFriction * -(offX == 0 ? 0 : offX < 0 ? -1 : 1);
            int frictionY = yFriction * -(offY == 0 ? 0 : offY < 0 ? -1 : 1);
            // Friction is limited to the size of the offset, so it can stop the motion but never
            // reverse it.
            if ((frictionX < 0 ? -frictionX : frictionX) > (offX < 0 ? -offX : offX)) {
                frictionX = -offX;
            }
            if ((frictionY < 0 ? -frictionY : frictionY) > (offY < 0 ? -offY : offY)) {
                frictionY = -offY;
            }
            int restX = offX + frictionX;
            int restY = offY + frictionY;
            // The weighted rest point of all active springs. The divisor must be nonzero, so
            // stiffness plus the active gains cannot all be zero.
            int yAverage = (int) ((yTargetForce + ySnapForce + yBoundForce + yVelForce)
                    / ((yOverflow != 0 ? yDamping : 0) + yStiffness + (snapY != 0 ? yDrag : 0) + (yTargetDelta != 0 ? yDrag : 0)));
            int reachY;
            // When half the acceleration plus the coasting step would go past that rest point,
            // both are scaled by |average|/reach and halved to prevent overshoot.
            if (ay != 0
                    && (restY + (ay >> 1) == 0 ? 0 : restY + (ay >> 1) < 0 ? -1 : 1) == (yAverage == 0 ? 0 : yAverage < 0 ? -1 : 1)
                    && (yAverage < 0 ? -yAverage : yAverage) < (restY + (ay >> 1) < 0 ? -(restY + (ay >> 1)) : restY + (ay >> 1))
                    && (reachY = restY + (ay >> 1) < 0 ? -(restY + (ay >> 1)) : restY + (ay >> 1)) > 0) {
                ay = (int) (((long) (int) ((long) (yAverage < 0 ? -yAverage : yAverage) * ay >> 8) << 8) / reachY) >> 1;
                restY = (int) (((long) (int) ((long) (yAverage < 0 ? -yAverage : yAverage) * restY >> 8) << 8) / reachY) >> 1;
            }
            int xAverage = (int) ((xTargetForce + xSnapForce + xBoundForce + xVelForce)
                    / ((xOverflow != 0 ? xDamping : 0) + xStiffness + (snapX != 0 ? xDrag : 0) + (xTargetDelta != 0 ? xDrag : 0)));
            int reachX;
            if (ax != 0
                    && (restX + (ax >> 1) == 0 ? 0 : restX + (ax >> 1) < 0 ? -1 : 1) == (xAverage == 0 ? 0 : xAverage < 0 ? -1 : 1)
                    && (xAverage < 0 ? -xAverage : xAverage) < (restX + (ax >> 1) < 0 ? -(restX + (ax >> 1)) : restX + (ax >> 1))
                    && (reachX = restX + (ax >> 1) < 0 ? -(restX + (ax >> 1)) : restX + (ax >> 1)) > 0) {
                ax = (int) (((long) (int) ((long) (xAverage < 0 ? -xAverage : xAverage) * ax >> 8) << 8) / reachX) >> 1;
                restX = (int) (((long) (int) ((long) (xAverage < 0 ? -xAverage : xAverage) * restX >> 8) << 8) / reachX) >> 1;
            }
            int stepX = restX < -xCap ? -xCap : restX > xCap ? xCap : restX;
            int stepY = restY < -yCap ? -yCap : restY > yCap ? yCap : restY;
            // Each step moves by the capped coast plus half the capped acceleration.
            int dx = stepX + (ax >> 1);
            int dy = stepY + (ay >> 1);
            // The last movement is kept for getDeltaX and getDeltaY.
            unit.state[34] = dx;
            unit.state[35] = dy;
            int newX = px + dx;
            int newY = py + dy;
            // The position before this step becomes the previous position, which carries the
            // velocity into the next call.
            unit.state[2] = prevX;
            unit.state[3] = prevY;
            unit.state[6] = tvx;
            unit.state[7] = tvy;
            unit.state[0] = newX;
            unit.state[1] = newY;
            unit.state[27] = gridTarget;
        }
        // Children are stepped after their parent, so the whole tree advances once per call on the
        // root.
        for (int i = 0; i < unit.childCount; ++i) {
            int childId = unit.children[i];
            GameScreen.updateSprite(layers[GameScreen.getNodeSlot(childId)]);
        }
    }

    private static int getDeltaX(int id) {
        return layers[GameScreen.getNodeSlot(id)].state[34];
    }

    private static int getDeltaY(int id) {
        return layers[GameScreen.getNodeSlot(id)].state[35];
    }

    /**
     * Does nothing when the value is unchanged. state2 is assigned before the side effects run, so
     * they see the new state. Leaving state 2 deactivates the action timer's chain. Entering state
     * 1 focuses defaultFocus, or when it is -1 the shown map's node, else 0. Leaving state 1
     * clears focus with -1.
     */
    private static void setInputState(int v) {
        if (v != inputState) {
            int old = inputState;
            inputState = v;
            if (old == 2 && hoveredNode != -1) {
                if (GameScreen.isNodeAlive(hoveredNode)) {
                    GameScreen.deactivateNodeChain(hoveredNode);
                }
            }
            if (v == 1) {
                if (defaultFocusNode != -1) {
                    GameScreen.setFocus(defaultFocusNode);
                } else if (dialogs[topDialogIndex].kind == 13 && dialogs[topDialogIndex].visible) {
                    // the map shown: its node (slot 16) takes the keys, the first one too
                    GameScreen.setFocus(dialogs[topDialogIndex].slots[16]);
                } else {
                    GameScreen.setFocus(0);
                }
            }
            if (old == 1) {
                GameScreen.setFocus(-1);
            }
        }
    }

    /**
     * Walks parent links starting at startId and returns the first node that has every bit of
     * flag. A start of -1 (a miss from hitTestRoot) gives -1.
     */
    private static int findByFlags(int startId, int flag) {
        int nodeId = startId;
        while (nodeId != -1) {
            Layer s = layers[GameScreen.getNodeSlot(nodeId)];
            if ((s.stateFlags & flag) == flag) {
                return s.id;
            }
            nodeId = s.parent;
        }
        return -1;
    }

    private static int findIdWithFlags(int flag, int x, int y) {
        int rootId = GameScreen.hitTestRoot(x, y);
        return GameScreen.findByFlags(rootId, flag);
    }

    private static void setRegister(int reg, int value) {
        eventRegisters[reg] = value;
    }

    /**
     * Returns false only for a finished target; unknown commands still return true. Command 0
     * moves focus only in state 1. Command 1 stores the half-size in registers 2 and 3, so a node
     * 40 wide gives 20.
     */
    private static boolean dispatchCommand(int targetId, int cmd) {
        if (GameScreen.isNodeFinished(targetId)) {
            return false;
        }
        switch (cmd) {
            case 0: {
                if (inputState != 1) {
                    return true;
                }
                GameScreen.setFocus(targetId);
                return true;
            }
            case 1: {
                eventRegisters[2] = GameScreen.getNodeWidth(targetId) >> 1;
                eventRegisters[3] = GameScreen.getNodeHeight(targetId) >> 1;
                GameScreen.sendNodeEvent(targetId, 64);
                return true;
            }
        }
        return true;
    }


    private static void sendNodeEvent(int unitIndex, int flags) {
        if (!mapLoaded) {
            return;
        }
        if (unitIndex == -1) {
            return;
        }
        // A flag the layer's flagMask does not cover is passed up to the parent; the climb ends
        // when isRunning is false or a parentId of -1 is reached.
        Layer layer = layers[getNodeSlot(unitIndex)];
        // flagMask is the node's flags word (default 831 takes events 1 to 32, drawn nodes add
        // 64); stateFlags holds the drag masks and updateNodeTree's moved bit instead.
        if ((flags & layer.flags) == 0) {
            // not handled by this layer: pass it on to the parent
            sendNodeEvent(layer.parent, flags);
            return;
        }
        // remember when each flag bit was last set
        int bits = flags;
        // Only the low 24 bits are timed, each under its bit position: flags 128 is bit 7, so it
        // sets flagTimes[7].
        for (int i = 0; i < 24; i++) {
            if ((bits & 1) == 1) {
                layer.scratch[i] = frameTimeMs;
            }
            bits >>= 1;
        }
        // Slots 30 and 31 of params hold the node's scroll X and Y, taken when flag 128 or 4096
        // arrives alone.
        if (flags == 128) {
            layer.state[30] = getNodeScrollX(unitIndex);
        }
        if (flags == 4096) {
            layer.state[31] = getNodeScrollY(unitIndex);
        }
        // Children are re-sorted only for a layer with attribute 0x800.
        if ((flags == 4 || flags == 16) && (layer.flags & 0x800) != 0) {
            sortChildrenByPriority(layer.id);
        }
        if (flags == 131072) {
            // drop every binding that targets this unit
            for (int i = 0; i < keyCommandCount; i++) {
                if (keyCommands[i].targetId == unitIndex) {
                    // Later entries are moved down by copying their fields, not the array
                    // references. i is then stepped back so the entry moved into slot i is checked
                    // too; without that, two adjacent bindings for this unit would leave the
                    // second one in place.
                    keyCommandCount--;
                    for (int j = i; j < keyCommandCount; j++) {
                        keyCommands[j].keyMask = keyCommands[j + 1].keyMask;
                        keyCommands[j].targetId = keyCommands[j + 1].targetId;
                        keyCommands[j].command = keyCommands[j + 1].command;
                        keyCommands[j].readyTime = keyCommands[j + 1].readyTime;
                    }
                    i--;
                }
            }
        }
        int[] nodeValues = layer.values;
        // These two flags still record times and run the steps above, but skip all key handling
        // below.
        if (flags == 1024 || flags == 1048576) {
            return;
        }
        int key = eventRegisters[0];
        int widgetType = nodeValues[0];
        if (isGameLoaded && !isInGame) {
            if (flags == 1 && !isOnDialogSoftKeyIcon(pointerCurrentX, pointerCurrentY, true)) {
                listWrap = true;
            }
            if (flags == 2) {
                int screenType = currentScreenType();
                if (!listWrap) {
                    isOnDialogSoftKeyIcon(pointerCurrentX, pointerCurrentY, false);
                }
                // && binds tighter than ||, so highlightedMenu gates only the 251 test; keys
                // 196616 and 196 count on their own.
                if (listWrap && keyCodeMatches(key, 251) || keyCodeMatches(key, 196616) || keyCodeMatches(key, 196)) {
                    switch (screenType) {
                        case 16:
                        case 17:
                            if (tutorialActive && loadSlot == 2) {
                                timeAttack = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // confirmHeld follows key 251: a press (flag 1) sets it and a release (flag 2) clears it.
        if (keyCodeMatches(key, 251)) {
            if (flags == 1) {
                cutsceneDone = true;
            } else if (flags == 2) {
                cutsceneDone = false;
            }
        }
        // The top dialog takes keys once it is shown: state 2, visible (setScreenState).
        if (sceneReady && menuKeysEnabled && dialogs[topDialogIndex].active && dialogs[topDialogIndex].state == 2
                && dialogs[topDialogIndex].visible) {
            int stype = dialogs[topDialogIndex].active && dialogs[topDialogIndex].state == 2
                    && dialogs[topDialogIndex].visible ? currentScreenType() : -1;
            int keyAction = getScreenCategory(stype);
            if (flags == 1 && keyCodeMatches(key, 196) && (stype == 16 || stype == 17)) {
                closeOverlay();
                progress.selectedItem = -1;
                isRoundOver = true;
                completeGate(-1, -1);
            }
            if (widgetType == 36) {
                // Widget 36 is the world map (drawWorldMap). Its flags are the map state's own:
                // running (updateWorldMap runs), interactive (effects 17/18 lock and unlock it), the
                // selection selectTarget keeps (selectedIndex/selectedKind, handleTargetAction's id
                // and kind), and advanceRequested/skipRequested that effect 15 waits for (as
                // requestAdvance/requestSkip set them, with the same command 1070).
                if (flags == 1) {
                    int pressedKey = eventRegisters[0];
                    if (worldState.running) {
                        Dialog topDialog = dialogs[topDialogIndex];
                        if (worldState.interactive) {
                            if (keyCodeMatches(pressedKey, 251)) {
                                int x = pointerCurrentX;
                                int y = pointerCurrentY;
                                worldState.dragging = true;
                                worldState.dragDistance = 0;
                                worldState.dragTime = 0;
                                worldState.dragSteps = 0;
                                worldState.lastPointerX = x;
                                worldState.lastPointerY = y;
                            } else {
                                handleDirectionalKey(pressedKey);
                            }
                        } else if (isActive(topDialog)) {
                            // With slot 15 set, key 131083 confirms and 196621 or 196 cancel.
                            // Without it, any of those three confirms, and 251 confirms only once
                            // the actor's step is 0 or less.
                            if (topDialog.slots[15] != -1) {
                                if (keyCodeMatches(pressedKey, 131083)) {
                                    worldState.advanceRequested = true;
                                    playCommandSound(1070, false);
                                } else if (keyCodeMatches(pressedKey, 196621) || keyCodeMatches(pressedKey, 196)) {
                                    worldState.skipRequested = true;
                                    playCommandSound(1070, false);
                                }
                            } else if (!keyCodeMatches(pressedKey, 131083) && !keyCodeMatches(pressedKey, 196621) && !keyCodeMatches(pressedKey, 196)) {
                                if (keyCodeMatches(pressedKey, 251)) {
                                    if (topDialog.step <= 0 && isActive(topDialog)) {
                                        worldState.advanceRequested = true;
                                        playCommandSound(1070, false);
                                        resetKeys();
                                    }
                                }
                            } else {
                                worldState.advanceRequested = true;
                                playCommandSound(1070, false);
                                resetKeys();
                            }
                        }
                    }
                } else if (flags == 2) {
                    int pressedKey = eventRegisters[0];
                    if (worldState.running && worldState.interactive) {
                        if (keyCodeMatches(pressedKey, 251)) {
                            handleMapTap(pointerCurrentX, pointerCurrentY);
                        } else if (keyCodeMatches(pressedKey, 131083)) {
                            handleTargetAction(worldState.selectedIndex, worldState.selectedKind, true);
                        }
                    }
                }
            }
            if (!tutorialShown && flags == 1 && keyCodeMatches(key, 196)) {
                exitApp();
            }
            if (flags == 1 && keyCodeMatches(key, 196616)) {
                if (keyAction != 0) {
                    onConfirm();
                    return;
                }
                selectYesOrNoItem(true);
                resetKeys();
            } else if (flags == 1 && (keyCodeMatches(key, 196621) || keyCodeMatches(key, 196))) {
                if (keyAction != 0) {
                    onBack();
                    return;
                }
                selectYesOrNoItem(false);
                resetKeys();
            } else if (flags != 4 && (flags != 1 || !keyCodeMatches(key, 251))) {
                if (!keyCodeMatches(key, 131083) && !keyCodeMatches(key, 196616) && !keyCodeMatches(key, 251)) {
                    // KEY_DIR_RIGHT moves back (shiftCursor(-1) or moveCursor(1)) and KEY_DIR_LEFT
                    // moves forward (shiftCursor(1) or moveCursor(2)). Move codes 8, 9 and 11 pass
                    // argv[1] to onKeyPress (stepOption) instead.
                    if (keyCodeMatches(key, KEY_DIR_RIGHT)) {
                        if (flags == 1) {
                            int itemId = nodeValues[1];
                            if (widgetType != 8 && widgetType != 9 && widgetType != 11) {
                                if (widgetType == 10) {
                                    changeVolume(-1);
                                } else {
                                    handleDialogKey(1);
                                }
                            } else {
                                stepOption(itemId);
                            }
                            playCommandSound(1068, false);
                            return;
                        }
                    } else if (keyCodeMatches(key, KEY_DIR_LEFT) && flags == 1) {
                        int itemId = nodeValues[1];
                        if (widgetType != 8 && widgetType != 9 && widgetType != 11) {
                            if (widgetType == 10) {
                                changeVolume(1);
                            } else {
                                handleDialogKey(2);
                            }
                        } else {
                            stepOption(itemId);
                        }
                        playCommandSound(1068, false);
                    }
                } else if (flags == 64 && keyCodeMatches(key, 251)) {
                    int itemId = nodeValues[1];
                    switch (widgetType) {
                        case 4:
                        case 5:
                        case 12:
                        case 19:
                        case 44:
                            if (itemId != -1 && inputState == 2) {
                                playCommandSound(1070, false);
                                onSelectCell(itemId, 1);
                                return;
                            }
                            break;
                        case 8:
                        case 9:
                        case 11:
                            if (keyCodeMatches(key, 251)) {
                                stepOption(itemId);
                                playCommandSound(1070, false);
                                return;
                            }
                            break;
                        case 10:
                            if (keyCodeMatches(key, 251)) {
                                // toggle the option stored in save slot 2
                                optionBytes[2] = (byte) (optionBytes[2] == 0 ? 64 : 0);
                                applySetting(2);
                                playCommandSound(1070, false);
                            }
                            break;
                        case 13:
                            handleDialogKey(1);
                            return;
                        case 14:
                            handleDialogKey(2);
                            return;
                        case 15:
                            handleDialogKey(4);
                            return;
                        case 16:
                            handleDialogKey(5);
                            return;
                        case 20:
                            selectYesOrNoItem(true);
                            return;
                        case 21:
                            selectYesOrNoItem(false);
                            return;
                        case 28:
                            onConfirm();
                            return;
                        case 29:
                            onBack();
                            return;
                        // With the active actor's slot 15 set this only breaks; otherwise it falls
                        // through to end the turn like case 37.
                        case 39:
                            if (dialogs[topDialogIndex].active && dialogs[topDialogIndex].slots[15] != -1) {
                                break;
                            }
                        case 37:
                            requestAdvance();
                            return;
                        case 38:
                            requestSkip();
                            return;
                        default:
                            break;
                    }
                    // Flag 64 with key 251 always ends here, whether or not a move code matched.
                    return;
                }
            } else if ((widgetType == 4 || widgetType == 8 || widgetType == 9 || widgetType == 11 || widgetType == 10 || widgetType == 5 || widgetType == 44)
                    && dialogs[topDialogIndex].state == 2) {
                playCommandSound(1068, false);
                setSelection(dialogs[topDialogIndex], unitIndex, true);
                return;
            }
            return;
        }
    }

    private static boolean dispatchKeyToFocusedNode(int key, boolean record) {
        int oldSelectedIndexA = focusedNode;
        // The state is captured before setInputState runs, so the check below sees the state at entry.
        int oldSelectedIndex = inputState;
        setInputState(1);
        // sendNodeEvent reads the key from argBuffer[0], so it has to be stored before the call.
        eventRegisters[0] = key;
        sendNodeEvent(focusedNode, record ? 1 : 2);
        // 0: nothing happened, 1: focus moved, 2: binding fired, 3: blocked
        int result = 0;
        if (oldSelectedIndex == 1 || keyCodeMatches(key, 196)) {
            int moveResult = 0;
            if (record) {
                boolean bindingFired = false;
                int round = 0;
                int target;
                // fire the bindings matching this key one at a time until none is left
                do {
                    // Each pass fires only the round-th binding that matches, then scans again
                    // from the start, so bindings are fired one per pass in list order. The loop
                    // ends on the first pass that finds no further match. A later binding's result
                    // overwrites an earlier one's.
                    int found = -1;
                    int matchIndex = 0;
                    for (int pos = 0; pos < keyCommandCount; pos++) {
                        if (keyCodeMatches(key, keyCommands[pos].keyMask) && isNodeAlive(keyCommands[pos].targetId)
                                && frameTimeMs > keyCommands[pos].readyTime) {
                            if (matchIndex == round) {
                                dispatchCommand(keyCommands[pos].targetId, keyCommands[pos].command);
                                found = keyCommands[pos].targetId;
                            }
                            matchIndex++;
                        }
                    }
                    target = found;
                    if (found != -1) {
                        bindingFired = true;
                        // The result is 3 when the target is inactive or has attribute 0x400, and
                        // 2 otherwise.
                        if (isNodeAlive(target) && (layers[getNodeSlot(target)].flags & 0x400) == 0) {
                            moveResult = 2;
                        } else {
                            moveResult = 3;
                        }
                    }
                    round++;
                } while (target != -1);
                if (!bindingFired) {
                    boolean inDirFlag = false;
                    int before = focusedNode;
                    if (keyCodeMatches(key, KEY_DIR_DOWN)) {
                        moveFocusDirection(0, 1);
                        inDirFlag = true;
                    } else if (keyCodeMatches(key, KEY_DIR_UP)) {
                        moveFocusDirection(0, -1);
                        inDirFlag = true;
                    } else if (keyCodeMatches(key, KEY_DIR_RIGHT)) {
                        moveFocusDirection(-1, 0);
                        inDirFlag = true;
                    } else if (keyCodeMatches(key, KEY_DIR_LEFT)) {
                        moveFocusDirection(1, 0);
                        inDirFlag = true;
                    } else if (keyCodeMatches(key, 196616)) {
                        sendNodeEvent(focusedNode, 64);
                    }
                    // A focus move between two sprites that both carry 0x400 counts as blocked
                    // (3); any other actual move counts as 1.
                    if (inDirFlag && before != focusedNode) {
                        boolean targetIsSelf = (layers[getNodeSlot(before)].flags & 0x400) != 0;
                        boolean otherIsSelf = (layers[getNodeSlot(focusedNode)].flags & 0x400) != 0;
                        if (targetIsSelf && otherIsSelf) {
                            moveResult = 3;
                        } else {
                            moveResult = 1;
                        }
                    }
                }
            }
            result = moveResult;
        }
        boolean wasInverse = false;
        if (oldSelectedIndexA != -1 && isNodeAlive(oldSelectedIndexA)) {
            wasInverse = (layers[getNodeSlot(oldSelectedIndexA)].flags & 0x400) != 0;
        }
        removeExpiredNode();
        // A focus move (1) always returns true. Otherwise the result is true unless the key was
        // blocked or the sprite focused at entry had 0x400.
        return result != 3 && !wasInverse || result == 1;
    }

    private static boolean isScrollAnimating() {
        // True while frameTick is below start tick plus duration.
        if (playerHealth + textScrollDuration > frameTimeMs) {
            return true;
        }
        return false;
    }

    private static void startScroll(int duration, int target) {
        // The current position becomes the base and the start tick is stored. Clearing the
        // velocity makes the timed scroll take over from free scrolling.
        textScrollBase = textScrollPosition;
        playerHealth = frameTimeMs;
        textScrollDistance = target;
        textScrollDuration = duration;
        textScrollVelocity = 0;
    }

    private static void addScrollVelocity(int v) {
        textScrollVelocity += v;
        // Clearing the distance makes the position rest at the base once the velocity reaches 0.
        textScrollDistance = 0;
    }

    private static void clampTextScrollPosition() {
        if (textScrollPosition < 0) {
            textScrollPosition = 0;
            return;
        }
        // Positions are fixed point with 10 fraction bits. The upper bound is the last item
        // weight: a weight of 5 caps the position at 5120.
        if (textScrollStopCount > 0 && textScrollPosition > lineTops[textScrollStopCount - 1] << 10) {
            textScrollPosition = lineTops[textScrollStopCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (laidOutText == null) {
            return;
        }
        if (playerHealth + textScrollDuration > frameTimeMs && textScrollDuration != 0) {
            // eased scroll towards the target over animTick ticks
            int half = textScrollDuration >> 1;
            int x = frameTimeMs - playerHealth - half;
            int x2 = x < 0 ? -x : x;
            int t = half - x2;
            int eased = t * t / half;
            int xx = half - eased;
            if (x < 0) {
                xx = -xx;
            }
            int pos = xx + half;
            textScrollPosition = textScrollBase + pos * textScrollDistance / textScrollDuration;
            return;
        }
        if (textScrollVelocity != 0) {
            // free scrolling with friction, in steps of 10 time units
            textScrollRemainderMs += frameDeltaMs;
            while (textScrollRemainderMs > 10) {
                textScrollBase = textScrollPosition += textScrollVelocity;
                // Each step keeps 920/1024 of the velocity (1000 becomes 898). Values between -9
                // and 9 snap to 0 so the scroll stops.
                if ((textScrollVelocity = textScrollVelocity * 920 >> 10) > -10 && textScrollVelocity < 10) {
                    textScrollVelocity = 0;
                }
                clampTextScrollPosition();
                textScrollRemainderMs -= 10;
            }
        } else {
            textScrollPosition = textScrollBase + textScrollDistance;
        }
        clampTextScrollPosition();
        for (int i = 0; i < textScrollStopCount; i++) {
            // This reads lineTops[i + 1], so the table needs textScrollStopCount + 1 entries. A position
            // outside every range leaves currentScrollLine unchanged.
            if (lineTops[i] <= textScrollPosition >> 10 && lineTops[i + 1] > textScrollPosition >> 10) {
                currentScrollLine = i;
                return;
            }
        }
    }

    private static void setScrollInputFlags(int page, boolean force) {
        if (force) {
            // Only a forced change also moves bonusTimer to the new page.
            savedScrollInputFlags = page;
        }
        scrollInputFlags = page;
    }

    private static void layoutText(int index, int fontId, String text, int width, int height, boolean saveParams, boolean wrap) {
        currentScrollLine = 0;
        laidOutLineCount = 0;
        textScrollPosition = 0;
        startScroll(0, 0);
        int lastTick = (int) System.currentTimeMillis();
        // Stays false while the arrays are being rebuilt, so a refreshScreen call made during
        // layout makes paintText return without drawing.
        textLaidOut = false;
        if (saveParams) {
            timeTotal = index;
            killCount = fontId;
            itemCount = width;
            secretCount = height;
            hudText = text;
            hudVisible = wrap;
        }
        timeLeft = index;
        laidOutText = null;
        laidOutText = text;
        visibleTextHeight = height;

        wordRecordLength = 0;

        textScrollStopCount = 0;

        laidOutTextWidth = 0;
        bonusScore = -1;

        int keyIdx = 0;
        int pos = 0;
        int segX = 0;
        int lineY = 0;

        int lineHeight = fontHeight(fontId);
        int spaceW = measureText(fontId, " ");
        int imgH = 0;

        int align = wrap ? 2 : 0;

        lineTops[0] = 0;
        int lineCount = 1;
        
        int curX = 0;
        int limitX = width;
        int tileIdx = 0;
        int baseX = 0;
        int baseLimit = width;
        int lineBottom = -1;
        int pendingYFrom = 0;
        int pendingXFrom = 0;
        int lastWordW = 0;
        int keyYFrom = 0;
        int forceBreak = 0;
        int keyXFrom = 0;
        int lineStart = 0;
        int lineEndX = 0;

        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // Repaints at most every 250 ms so that a long layout still updates the screen. The
            // test reduces to !active2 || !accumulating.
            if (!isGameLoaded || !isInGame && isGameLoaded) {
                if ((int) (System.currentTimeMillis() - (long) lastTick) > 250) {
                    busyBoxPending = true;
                    showLoadingScreen();
                    lastTick = (int) System.currentTimeMillis();
                }
            }
            char c = text.charAt(pos++);
            int breakLine = 0;
            int lineFlag = 0;
            switch (c) {
                case '\n': {
                    // lineY is raised so that lineY += imgH later lands exactly on the floating
                    // image's bottom edge.
                    if (lineY < lineBottom - imgH) {
                        lineY = lineBottom - imgH;
                    }
                    lineBottom = -1;
                    breakLine = 1;
                    lineFlag = 1;
                    break;
                }
                case '\u0014': // '\024'
                case '\u0015': // '\025'
                case '\u0016': // '\026'
                {
                    // An alignment code always flushes the pending horizontal shift. It breaks the
                    // line only when leaving centred text, or when leaving right-aligned text
                    // while wrapping.
                    forceBreak = 1;
                    // 0x14, 0x15 and 0x16 give align 0 (left), 1 (right) and 2 (centred).
                    nextAlign = c - 20;
                    if (wrap && align == 1 && nextAlign == 0 && curX > lineStart)
                        breakLine = 1;
                    if (align == 2 && nextAlign != 2 && curX > lineStart)
                        breakLine = 1;
                    break;
                }
                case '\u0013': // '\023'
                case '\u0019': // '\031'
                case '\u001b': // '\033'
                case '\034': // '\034'
                {
                    // inline code: decimal argument terminated by ':'
                    int wordStart = pos - 1;
                    int num = 0;
                    // The argument must be decimal digits ending in ':'. A missing ':' runs past
                    // the end of the string.
                    while (text.charAt(pos) != ':')
                        num = num * 10 + (text.charAt(pos++) - 48);

                    pos++;
                    if (c == '\u0019' || c == '\034') {
                        int packed = packedEntry(num);
                        // The packed value holds the width in the high 16 bits and the height in
                        // the low 16 bits. 0x00200010 gives 32 by 16.
                        int itemW = packed >> 16 & 0xffff;
                        int itemH = packed & 0xffff;
                        if (c == '\u0019') {
                            segX = curX;
                            // An image that does not fit is retried on the next line. If it is
                            // wider than the whole width, it is placed anyway, so the layout never
                            // loops on it.
                            if ((curX += itemW) > limitX && width >= itemW) {
                                pos = wordStart;
                                breakLine = 1;
                                curX -= itemW;
                            } else {
                                imageRecords[tileIdx++] = (short) num;
                                imageRecords[tileIdx++] = (short) segX;
                                imageRecords[tileIdx++] = (short) lineY;
                                imageRecords[tileIdx++] = (short) itemH;
                                if (imgH < itemH)
                                    imgH = itemH;
                                lineEndX = curX;
                                if (pos == length)
                                    breakLine = 1;
                            }
                        } else if (curX == 0) {
                            switch (align) {
                                case 0 : { // '\0'
                                    segX = 0;
                                    baseX = itemW;
                                    curX = itemW;
                                    break;
                                }
                                case 1 : { // '\001'
                                    segX = width - itemW;
                                    baseLimit = segX;
                                    limitX = segX;
                                    break;
                                }
                                case 2 : { // '\002'
                                    segX = (width - itemW) / 2;
                                    imgH = itemH;
                                    breakLine = 1;
                                    lineFlag = 1;
                                    // A centred image gets a line start for every lineHeight it
                                    // spans, so scrolling can stop inside it.
                                    for (int i = lineHeight; i < itemH; i += lineHeight) {
                                        lineTops[lineCount] = (short) (lineY + i);
                                        lineCount++;
                                    }

                                    break;
                                }
                            }
                            lineStart = curX;
                            // Text keeps the indent from baseX and baseLimit until lineY passes
                            // this bottom edge, which includes a 2 px gap.
                            lineBottom = lineY + itemH + 2;
                            imageRecords[tileIdx++] = (short) num;
                            imageRecords[tileIdx++] = (short) segX;
                            imageRecords[tileIdx++] = (short) lineY;
                            imageRecords[tileIdx++] = (short) itemH;
                            pendingYFrom = tileIdx;
                            pendingXFrom = tileIdx;
                        } else {
                            breakLine = 1;
                            lineFlag = 1;
                            pos = wordStart;
                        }
                    } else if (c == '\033') {
                        // Colour markers are offset by 16383 so that paintText can tell them from
                        // font markers. num 0 is stored as -16384, which means restore the saved
                        // colour, and num 1 is stored as -16385, which means white.
                        wordRecords[keyIdx++] = (short) -(num + 1 + 16383);
                    } else {
                        // Font markers are stored as -(num+1), so num 0 becomes -1 and is never
                        // confused with a word record, whose first short is a start index of 0 or
                        // more.
                        wordRecords[keyIdx++] = (short) -(num + 1);
                        fontId = 4;
                        spaceW = measureText(fontId, " ");
                        lineHeight = fontHeight(fontId);
                        if (curX == lineStart)
                            imgH = lineHeight;
                    }
                    break;
                }
                case ' ': {
                    if (curX > lineStart)
                        curX += spaceW;
                    while (pos < length && text.charAt(pos) == ' ')
                        pos++;
                    break;
                }
                default: {
                    pos--;
                    int wordStart = pos;
                    int lastSpace = -1;
                    int room = limitX - curX;
                    int hasSpaceBreak = 0;
                    int avail = baseLimit - baseX;
                    for (; pos <= length; pos++) {
                        int ch = pos != length ? text.charAt(pos) : -1;
                        // A record covers a whole run of words and only ends at a non-space
                        // delimiter or at an overflow. A code of -1 marks the end of the text.
                        if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
                            int w = measureText(fontId, text.substring(wordStart, pos));
                            if (w > room) {
                                if (lastSpace >= 0) {
                                    pos = lastSpace;
                                    // Breaks after this run when the overflowing rest would fit on
                                    // a fresh line.
                                    if (ch == 32 && w - lastWordW < avail)
                                        hasSpaceBreak = 1;
                                } else if (room >= avail || w >= avail) {
                                    pos = wordStart + 1;

                                    int lastFit = w = measureText(fontId, text.substring(wordStart, pos));
                                    for (; w < room; w = measureText(fontId, text.substring(wordStart, pos))) {
                                        pos++;
                                        lastFit = w;
                                    }

                                    lastWordW = lastFit;
                                    // Nothing fit. The code breaks the line if a fresh line could
                                    // hold more; otherwise it forces one character so that pos
                                    // always advances.
                                    if (wordStart == --pos) {
                                        if (w < avail) {
                                            breakLine = 1;
                                        } else {
                                            pos++;
                                            lastWordW = measureText(fontId, text.substring(wordStart, pos));
                                        }
                                    }
                                } else {
                                    pos = wordStart;
                                    breakLine = 1;
                                }
                                break;
                            }

                            lastSpace = pos;
                            lastWordW = w;

                            // Trailing spaces before a non-space delimiter are trimmed and the
                            // width is measured again.
                            if (ch != 32) {
                                while (text.charAt(pos - 1) == ' ')
                                    pos--;

                                lastWordW = pos > wordStart ? measureText(fontId, text.substring(wordStart, pos)) : 0;
                                break;
                            }
                        }
                    }
                    if (breakLine == 0) {
                        segX = curX;
                        lineEndX = curX += lastWordW;
                        wordRecords[keyIdx++] = (short) wordStart;
                        wordRecords[keyIdx++] = (short) (pos - wordStart);
                        wordRecords[keyIdx++] = (short) segX;
                        wordRecords[keyIdx++] = (short) lineY;
                        wordRecords[keyIdx++] = (short) lastWordW;
                        wordRecords[keyIdx++] = (short) lineHeight;
                        if (hasSpaceBreak != 0) {
                            breakLine = 1;
                        }

                        if (imgH < lineHeight) {
                            imgH = lineHeight;
                        }

                    }
                    break;
                }
            }
            if (pos == length) {
                breakLine = 1;
            }

            if (forceBreak != 0 || breakLine != 0) {
                if (laidOutTextWidth < curX) {
                    laidOutTextWidth = curX;
                }

                if (align != 0) {
                    // For right alignment, limitX 200 and lineEndX 150 give a shift of 50. Centred
                    // text gets half, rounded up, which is 25.
                    int adj = limitX - lineEndX;
                    if (align == 2) {
                        adj = (adj + 1) / 2;
                    }

                    // Word records take 6 shorts and markers take 1, so a negative first short
                    // means step by one.
                    while (keyXFrom < keyIdx) {
                        if (wordRecords[keyXFrom] >= 0) {

                            wordRecords[keyXFrom + 2] += adj;
                            keyXFrom += 6;
                        } else {
                            keyXFrom++;
                        }

                    }
                    while (pendingXFrom < tileIdx) {

                        imageRecords[pendingXFrom + 1] += adj;
                        pendingXFrom += 4;
                    }

                    if (align == 1) {
                        laidOutTextWidth = limitX;
                        curX = lineStart;
                        limitX = lineStart + adj;
                    } else if (nextAlign == 1) {
                        curX = lineEndX;
                    } else {
                        curX = lineStart;
                        limitX -= lineEndX;
                    }
                } else {
                    keyXFrom = keyIdx;
                    pendingXFrom = tileIdx;
                }
                lineStart = curX;
                forceBreak = 0;
                align = nextAlign;
            }

            if (breakLine != 0) {

                while (keyYFrom < keyIdx) {
                    if (wordRecords[keyYFrom] >= 0) {

                        // Centres each record vertically in the finished line. With a line height
                        // imgH of 20 and a text height of 12, y moves down by 4.
                        wordRecords[keyYFrom + 3] += (imgH - wordRecords[keyYFrom + 5]) / 2;
                        keyYFrom += 6;
                    } else {
                        keyYFrom++;
                    }

                }
                while (pendingYFrom < tileIdx) {

                    imageRecords[pendingYFrom + 2] += (imgH - imageRecords[pendingYFrom + 3]) / 2;
                    pendingYFrom += 4;
                }
                lineY += imgH;
                imgH = lineHeight;
                // The full width comes back only once the line has passed the floating image.
                if (lineY > lineBottom) {
                    curX = 0;
                    limitX = width;
                    baseX = 0;
                    baseLimit = width;
                } else {
                    curX = baseX;
                    limitX = baseLimit;
                }
                lineStart = curX;
                lineEndX = curX;
                lineTops[lineCount] = (short) lineY;
                lineCount++;

            }
        }
        // Adds line starts until the last floating image has been fully passed, so its bottom is
        // counted in menuIndex.
        while (lineY <= lineBottom) {
            lineY += lineHeight;
            lineTops[lineCount] = (short) lineY;
            lineCount++;
        }
        laidOutTextHeight = lineY;

        wordRecordLength = keyIdx;
        imageRecordLength = tileIdx;

        laidOutLineCount = lineCount;
        // Walks back from the last line start to find the first line whose remaining content fits
        // in height. textScrollStopCount-1 is then the last scroll stop, and it is used as lastScrollLine.
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[laidOutLineCount - 1] - lineTops[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        textScrollStopCount = lineCount;
        textLaidOut = true;
        busyBoxPending = false;
    }
	
	private static void paintText(
	        int font,
	        int originX,
	        int originY,
	        int scroll) {
	        if (!textLaidOut) return;

	        int savedColor = bufferGraphics.getColor();
	        int defaultFont = font;
	        int clipX = viewX;
	        int clipY = viewY;
	        int clipW = viewWidth;
	        int clipH = viewHeight;
	        int screenWidth = 240;
	        int clipRight = clipX + clipW;
	        int clipBottom = clipY + clipH;
	        int boxTop = originY - 1;
	        // The vertical inset, exitTimer - boxBaseY, is taken off both the top and the bottom.
	        int boxBottom = boxTop + textBoxHeight - (textContentY - textBoxY << 1) + 2;

	        setClipRect(
	            clipX < 0 ? 0 : clipX,
	            boxTop > clipY ? boxTop : clipY,
	            (screenWidth < clipRight ? screenWidth : clipRight) -
	                (clipX < 0 ? 0 : clipX),
	            (boxBottom < clipBottom ? boxBottom : clipBottom) -
	                (boxTop > clipY ? boxTop : clipY));

	        int adjustedScroll = scroll;
	        // Drawing stops at selectedLine's top when a line is selected; otherwise it stops one
	        // pixel below the view height.
	        int lineLimit = bonusScore >= 0
	            ? lineTops[bonusScore]
	            : visibleTextHeight + 1;

	        // Keeps the scroll from moving past the last full screen of content.
	        int maxScroll =
	            laidOutTextHeight - visibleTextHeight;
	        if (maxScroll > 0 && scroll > maxScroll)
	            adjustedScroll = maxScroll;

	        // Markers are applied even for lines that are off screen, so the font and colour are
	        // right when drawing starts.
	        for (int i = 0; i < wordRecordLength; ) {
	            if (wordRecords[i] < 0) {
	                int flag =
	                    -wordRecords[i] - 1;
	                if (flag < 16383) {
	                    if (flag == 0)
	                        font = defaultFont;
	                    else
	                        font = 4;
	                } else {
	                    int color =
	                        flag - 16383;
	                    if (color == 0)
	                        bufferGraphics.setColor(savedColor);
	                    else
	                        bufferGraphics.setColor(16777215);
	                }
	                i++;
	            } else {
	                int relativeY =
	                    wordRecords[i + 3] - adjustedScroll;
	                if (relativeY >= lineLimit)
	                    break;
	                if (relativeY > -wordRecords[i + 5] &&
	                        relativeY <= visibleTextHeight) {
	                    int drawX =
	                        originX + wordRecords[i + 2];
	                    int drawY = relativeY + originY;
	                    int start = wordRecords[i];
	                    int length = wordRecords[i + 1];
	                    String text =
	                        laidOutText.substring(start,
	                            start + length);
	                    // 20 is Graphics.TOP | Graphics.LEFT.
	                    drawText(font, text, drawX, drawY,
	                        20);
	                } else if (relativeY >= 0)
	                    break;
	                i += 6;
	            }
	        }

	        for (int i = 0; i < imageRecordLength; i += 4) {
	            int relativeY =
	                imageRecords[i + 2] - adjustedScroll;
	            if (relativeY >= lineLimit)
	                break;
	            if (relativeY >= -imageRecords[i + 3] &&
	                    relativeY < visibleTextHeight) {
	                int drawX =
	                    originX + imageRecords[i + 1];
	                short type = imageRecords[i];
	                int drawY = relativeY + originY;

	                switch (type) {
	                case 7:
	                    drawInlineAnimation(0, drawX, drawY);
	                    break;
	                case 8:
	                    drawInlineAnimation(1, drawX, drawY);
	                    break;
	                case 9:
	                    drawInlineAnimation(2, drawX, drawY);
	                    break;
	                case 10:
	                    drawInlineAnimation(3, drawX, drawY);
	                    break;
	                case 0:
	                    drawSprite(59, drawX, drawY, 20, 0);
	                    break;
	                case 1:
	                    drawSprite(102, drawX, drawY, 20, 0);
	                    break;
	                case 2:
	                    drawSprite(654, drawX, drawY, 20, 0);
	                    break;
	                case 4:
	                    drawSprite(656, drawX, drawY, 20, 0);
	                    break;
	                case 5:
	                    drawSprite(657, drawX, drawY, 20, 0);
	                    break;
	                case 3:
	                    drawSprite(655, drawX, drawY, 20, 0);
	                    break;
	                case 6:
	                    drawSprite(570, drawX, drawY, 20, 0);
	                    break;
	                }
	            } else if (relativeY >= 0)
	                break;
	        }

	        setClipRect(clipX, clipY, clipW, clipH);
	        bufferGraphics.setColor(savedColor);
	    }
	
	private static void setTextArea(int fontId, String msg, int left, int top, int boxWidth, int boxHeight, int padX, int padY, int alignFlags,
	    boolean wrapFlag) {
		String text = msg;
	    int fontKind = 4;
	    int zero = 0;
	    boolean saveParams = true;
	    int innerHeight = boxHeight - (padY << 1);
	    int innerWidth = boxWidth - (padX << 1);
	    // innerWidth is used as the layout width, less 2, and innerHeight as the visible height. The font
	    // is always 4.
	    layoutText(-1, fontKind, text, innerWidth - 2, innerHeight, saveParams, true);
	    linesPerPage = innerHeight / fontHeight(fontKind);
	    if (linesPerPage < 1) {
	        linesPerPage = 1;
	    }
	    textPageCount = 1;
	    // Counts pages, using currentLevel as the top line of the page. It is reset to 0 at the
	    // end.
	    for (int k = 1; k < laidOutLineCount; k++) {
	        if (lineTops[k] - lineTops[currentScrollLine] >= visibleTextHeight) {
	            currentScrollLine = k - 1;
	            textPageCount++;
	        }
	    }
	    lastScrollLine = textScrollStopCount - 1;
	    textBoxX = left + padX;
	    textBoxY = top + padY;
	    textBoxWidth = boxWidth - (padX << 1);
	    textBoxHeight = boxHeight - (padY << 1);
	    textContentX = textBoxX;
	    textContentY = textBoxY;
	    int contentHeight;
	    // Content shorter than the box is centred. With boxHeight2 at 90 and menuIndex at 60, it
	    // moves down by 15.
	    if ((contentHeight = laidOutTextHeight) < textBoxHeight)
	        textContentY += textBoxHeight - contentHeight >> 1;
	    if (alignFlags != 0) {
	        // Bits 4 and 8 shrink the box vertically to the content, only when it fits on one
	        // page: both bits centre it, 4 bottom-aligns it and 8 top-aligns it.
	        if (textPageCount == 1) {
	            int slackHeight = boxHeight - (padY << 1) - contentHeight;
	            if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
	                textBoxY += slackHeight >> 1;
	                textBoxHeight -= slackHeight;
	            } else if ((alignFlags & 4) != 0) {
	                textBoxY = textContentY = textBoxY + textBoxHeight - contentHeight;
	                textBoxHeight = contentHeight;
	            } else if ((alignFlags & 8) != 0) {
	                textContentY = textBoxY;
	                textBoxHeight = contentHeight;
	            }
	        }
	        // The slack is the inner width minus the widest line. Bits 1 and 2 together centre the
	        // box; 1 alone keeps the right edge; 2 alone keeps the left edge.
	        int slackWidth = boxWidth - (padX << 1) - laidOutTextWidth;
	        if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
	            textBoxX += slackWidth >> 1;
	            textBoxWidth -= slackWidth;
	        } else if ((alignFlags & 1) != 0) {
	            textBoxX += slackWidth >> 1;
	            textBoxWidth -= slackWidth >> 1;
	        } else if ((alignFlags & 2) != 0) {
	            textBoxWidth -= slackWidth >> 1;
	        }
	    }
	    // Padding is added back to turn the inner rectangle into the outer box.
	    textBoxX -= padX;
	    textBoxY -= padY;
	    textBoxWidth += padX << 1;
	    textBoxHeight += padY << 1;
	    textBoxFont = fontKind;
	    currentScrollLine = zero;
	}
	
	private static boolean scrollTextOneLine(int key) {
	    // scrollPosition is in 1/1024 px. An up key while the position is between pixels and
	    // nothing is animating snaps back to the current line first.
	    if (key == 4 && (textScrollPosition & 0x3ff) != 0 && !isScrollAnimating()) {
	        startScroll(250, -(textScrollPosition - (lineTops[currentScrollLine] << 10)));
	        return true;
	    } else if (key == 2 && ++currentScrollLine > lastScrollLine) {
	        currentScrollLine = lastScrollLine;
	        return false;
	    } else if (key == 4 && --currentScrollLine < 0) {
	        currentScrollLine = 0;
	        return false;
	    }
	    // Line tops are shifted by 10 to match scrollPosition's scale, so 48 becomes 49152.
	    startScroll(250, (lineTops[currentScrollLine] << 10) - textScrollPosition);
	    return true;
	}
	
	private static void moveContentTo(int newX, int newY) {
	    int dx = newX - textContentX;
	    int dy = newY - textContentY;
	    textContentX = newX;
	    textContentY = newY;
	    // The box moves by the same delta as the content, so the two stay aligned.
	    textBoxX += dx;
	    textBoxY += dy;
	}

	private static void loadTweenSpriteData(int slot, int size) {
        try {
            if (animFrames == null)
                animFrames = new short[1][];
            // Loads only once. After an exception, the table stays allocated, unread entries stay
            // zero, and later calls return here.
            if (animFrames[0] != null) return;
            animFrames[0] = new short[4268];

			openStream(new StringBuffer().append("k").append(0).toString(), 0L);
			for (int i = 0; i < 4267; i++)
				animFrames[0][i] = resourceStream.readShort();
			closeStream();
        } catch (Exception e) {}
    }
	
    private static short readTweenSpriteOriginX(int entry) {
        int offset;
        // This is a two-level lookup. The top bit selects the table, and the low 15 bits index an
        // unsigned offset stored at index+1. The value returned comes from offset+1.
        return animFrames[entry >>> 15][(offset = animFrames[entry >>> 15][(entry & 0x7fff) + 1] & 0xffff) + 1];
    }

	private static void drawTweenedSprite(int sprite, int frameA, int frameB, int weight, int x, int y, int anchor, int mode)
	{
		// past the midpoint the two frames swap roles
		if (weight > 0x7fff)
		{
			int swap = frameA;
			frameA = frameB;
			frameB = swap;
			weight = 0x10000 - weight;
		}

		short[] data = animFrames[0];
		int pos = data[1] & 0xffff;
		short stride = data[pos++];

		// Mode 4 mirrors the sprite, so the anchor is measured from the right edge, width minus
		// origin, instead of from the origin.
		int left = x - (mode != 4?(int)data[pos]:data[pos + 2] - data[pos]);
		int top = y - data[pos + 1];

		// The sprite is culled unless its bounding box overlaps the 240x237 screen area.
		if (left < 240 && top < 237 && left + data[pos + 2] > 0 && top + data[pos + 3] > 0)
		{
			pos += 4;
			short command;
			while ((command = data[pos++]) != 0)
			{
				// A per-command mask is stored only when there is more than one frame. With a
				// single frame every channel is read as a literal value.
				short mask = stride > 1?data[pos++]:(short)0;
				int count = command & 0xff;
				int bits = mask;
				for (int n = 0; n < count; n++)
				{
					if ((bits & 1) == 0)
					{
						// A clear mask bit means one value shared by both frames. Slots 0-3 hold
						// frame A and 4-7 hold frame B, so a count above 4 would run past the
						// 8-slot array.
						keyBuffer[n + 4] = keyBuffer[n] = data[pos++];
					}
					else
					{
						// A set bit means the data holds one value per frame, stride entries wide,
						// indexed by frame number.
						keyBuffer[n] = data[pos + frameA];
						keyBuffer[n + 4] = data[pos + frameB];

						pos += stride;
					}
					bits >>= 1;
				}

				int colorA = keyBuffer[2];
				int colorB = keyBuffer[6];
				// blend two RGB565 colours into RGB888
				bufferGraphics.setColor(
					((((colorA & 0xF800) * (0x10000 - weight) + (colorB & 0xF800) * weight) >>> 13) * 0x21 & 0xFF0000) |
					((((colorA & 0x07E0) * (0x10000 - weight) + (colorB & 0x07E0) * weight) >>> 17) * 0x41 & 0x00FF00) |
					(((colorA & 0x001F) * (0x10000 - weight) + (colorB & 0x001F) * weight) * 0x21 >>> 18 & 0x0000FF));

				// Commands with bit 0x4000 set only change the colour and draw nothing.
				if ((command & 0x4000) != 0x4000)
				{
					int flagged = (command & 0x8000) == 32768?1:0;
					int type = command & 0x3fff;

					// Adding 0x8000 before the shift rounds to the nearest value. For example,
					// delta 10 at weight 0x8000 gives 5. Slots 4-7 keep frame A's unblended
					// values, so slot 6 still holds frame A's sprite state.
					for (int k = 0; k < 4; k++)
					{
						int delta = keyBuffer[k + 4] - keyBuffer[k];
						keyBuffer[k + 4] = keyBuffer[k];
						keyBuffer[k] += delta * weight + 0x8000 >> 16;
					}

					if (flagged != 0)
					{
						int[] frameValues = keyBuffer;
						int entry = 0;
						if (type >> 8 == 0 && drawingActorIndex >= 0)
						{
							int state = frameValues[6];
							// The state packs the sprite id above a 3-bit transform.
							int spriteId = state >> 3;
							int flags = state & 7;

							int offset = animFrames[entry >>> 15][(entry & 0x7fff) + 1] & 0xffff;
							int depth = animFrames[entry >>> 15][offset + 2] - frameValues[1];
							if (drawnDepthMin > depth)
							{
								drawnDepthMin = depth;
							}
							if (drawnDepthMax < depth)
							{
								drawnDepthMax = depth;
							}

							if (spriteId >= 0 && spriteId <= 18)
							{
								if (!drawingMirrored)
								{
									// The position is scaled by 2^tileShift / 18, measured from
									// the header origin of fontData[0].
									creatures[drawingActorIndex].probeDx = (frameValues[0] - readTweenSpriteOriginX(entry) << cellSizeShift) / 18;
								}
								else
								{
									creatures[drawingActorIndex].probeDx = (readTweenSpriteOriginX(entry) - frameValues[0] << cellSizeShift) / 18;
								}
								creatures[drawingActorIndex].probeDy = (depth << cellSizeShift) / 18;
								if (pickupMagnet && creatures[drawingActorIndex].highlighted)
								{
									// Both 0-3 and 4-7 collapse onto 19-22 when highlighted. In
									// the moving branch below they collapse onto 8-11.
									if (spriteId >= 0 && spriteId <= 3)
									{
										spriteId += 19;
									}
									else if (spriteId >= 4 && spriteId <= 7)
									{
										spriteId += 15;
									}
								}
								else if (creatures[drawingActorIndex].moving && !creatures[drawingActorIndex].stopped)
								{
									if (spriteId >= 0 && spriteId <= 3)
									{
										spriteId += 8;
									}
									else if (spriteId >= 4 && spriteId <= 7)
									{
										spriteId += 4;
									}
								}
							}

							// This is written back into slot 6, which the draw step below reads.
							frameValues[6] = spriteId << 3 | flags;
						}
					}

					int drawX = keyBuffer[0];
					int drawY = keyBuffer[1];
					if (mode == 4)
					{
						switch (type >> 8)
						{
							case 0:
								// A state of -1 means no sprite for this command.
								if (keyBuffer[6] == -1)
								{
									continue;
								}

								int size = getImageWidth(keyBuffer[6] >> 3);
								// For transform values 1, 3, 6 and 7 the sprite's height, not its
								// width, is the horizontal extent.
								if (((0x80 | 0x40 | 0x08 | 0x02) & 1 << (keyBuffer[6] & 7)) != 0)
								{
									size = getImageHeight(keyBuffer[6] >> 3);
								}
								drawX = -drawX - (size & 1);
								// The transform is remapped for the mirror. For example, 0 becomes
								// 4, 1 becomes 6, 2 becomes 5 and 3 becomes 7.
								keyBuffer[6] ^= (keyBuffer[6] - 1 & 2) == 0?7:4;
								break;

							case 1:
								drawX = -drawX;
								break;

							default:
								break;
						}

						int entry = 0;
						int offset = animFrames[entry >>> 15][(entry & 0x7fff) + 1] & 0xffff;
						drawX += animFrames[entry >>> 15][offset + 3];
					}

					drawX += left;
					drawY += top;
					switch (type >> 8)
					{
						case 0:
							if (keyBuffer[6] != -1)
							{
								drawSprite(keyBuffer[6] >> 3, drawX, drawY, 3, keyBuffer[6] & 7);
							}
							continue;

						case 1:
							// Type 1 draws nothing. It records the point into the recordedAnimationPoints
							// pair for recordedPointSlot, skipped when coordSlot is -1.
							if (recordedPointSlot != -1)
							{
								recordedAnimationPoints[recordedPointSlot << 1] = drawX;
								recordedAnimationPoints[(recordedPointSlot << 1) + 1] = drawY;
							}
							continue;

						default:
							continue;
					}
				}
			}
		}
	}

	private static int indexOfGlyph(int fontId, char c)
	{
		// The per-font glyph ranges start at font id 3. A character not in the range falls back to
		// glyph 0.
		for (int j = 0; j < resourceIndexShorts[fontId + 1 - 3 + 47] - resourceIndexShorts[(fontId - 3) + 47]; j++)
		{
			if (resourceIndexShorts[resourceIndexShorts[(fontId - 3) + 47] + j + 50] == c)
			{
				return j;
			}
		}

		return 0;
	}

	private static void drawText(int fontId, String text, int x, int y)
	{
		for (int l = 0; l < text.length(); l++)
		{
			int glyph = indexOfGlyph(fontId, text.charAt(l));

			short storedSpriteId;
			// Sprite ids are stored plus one. A stored 0 draws nothing but still advances the pen.
			if ((storedSpriteId = resourceIndexShorts[resourceIndexShorts[(fontId - 3) + 2246] + glyph + 2249]) > 0)
			{
				drawSprite(storedSpriteId - 1, x + resourceIndexBytes[resourceIndexShorts[fontId - 3 + 41] + glyph + 516], y + resourceIndexBytes[resourceIndexShorts[fontId - 3 + 44] + glyph + 1032], 20, 0);
			}

			x += resourceIndexBytes[resourceIndexShorts[fontId - 3 + 38] + glyph + 0];
		}
	}

	private static int abs(int i)
	{
		if (i < 0)
		{
			return -i;
		}

		return i;
	}

	private static int nextRandom()
	{
		if (random == null)
		{
			random = new Random();
		}

		return random.nextInt() & 0x7fffffff;
	}

	private static int hashInt(int x)
	{
		return (x * 16807) & 0x7fffffff ^ ((x % 31) * 16807 & 0x7fffffff) >> 8 ^ ((x % 19) * 16807 & 0x7fffffff) >> 16 ^ ((x % 7) * 16807 & 0x7fffffff) >> 24;
	}

	private static int blend(int from, int to, int position, int span)
	{
		if (span <= 0 || position < 0)
		{
			return from;
		}

		if (position > span)
		{
			return to;
		}

		// m = k*(2 - k/l) eases out and reaches l at k = l. For example, l = 100 and k = 50 give m
		// = 75, so the result is 75% of the way from i toward j.
		int eased = position * (-(position << 8) / span + 512) >> 8;
		return (from * (span - eased) + to * eased) / span;
	}

	// fills the screen row by row from the colour stops in gradientTable
	private static void drawGradient()
	{
		// gradientTable holds pairs of 16.16 row position and RGB colour, ascending by position.
		// The first position sets the top row.
		int row = gradientTable[0] >> 16;
		int stopPos = row << 16;
		int red = 0;
		int green = 0;
		int blue = 0;
		int rowPos = stopPos;
		int lastColor = -1;
		int bandStart = row;
		int stop = 0;
		outer:
		while (stop < gradientStepCount)
		{
			int prevPos = stopPos;
			stopPos = gradientTable[stop + stop];
			int color = gradientTable[stop + stop + 1];
			int r = color >> 16 & 0xff;
			int g = color >> 8 & 0xff;
			int b = color & 0xff;
			while (true)
			{
				// A row only partly covered by a stop is accumulated with its coverage weight, so
				// the row gets the average of the stops it spans.
				int coverage = 0x10000;
				if (prevPos > rowPos)
				{
					coverage -= prevPos - rowPos;
				}
				if (stopPos < rowPos + 0x10000)
				{
					coverage -= rowPos + 0x10000 - stopPos;
				}
				if (coverage != 0x10000)
				{
					red += r * coverage;
					green += g * coverage;
					blue += b * coverage;
				}

				if (stopPos < rowPos + 0x10000)
				{
					break;
				}

				int fill;
				if (coverage == 0x10000)
				{
					fill = color;
				}
				else
				{
					// The sums are 16.16 per channel, so the integer part of each channel is
					// shifted into place.
					fill = (blue >> 16) + (green >> 8 & 0xff00) + (red & 0xff0000);
				}
				// Runs of identical rows are drawn as one fillRect when the colour changes.
				if (fill != lastColor)
				{
					if (lastColor != -1)
					{
						bufferGraphics.setColor(lastColor);
						bufferGraphics.fillRect(0, bandStart, 240, row - bandStart);
					}
					bandStart = row;
					lastColor = fill;
				}

				if (row >= 237)
				{
					break outer;
				}

				row++;
				rowPos += 0x10000;
				blue = 0;
				green = 0;
				red = 0;
			}
			stop++;
		}
		bufferGraphics.setColor(lastColor);
		bufferGraphics.fillRect(0, bandStart, 240, row - bandStart);
	}

	private static int clamp(int value, int lower, int upper)
	{
		if (value < lower)
		{
			return lower;
		}
		if (value > upper)
		{
			return upper;
		}

		return value;
	}

	private static int max(int i, int j)
	{
		if (i >= j)
		{
			return i;
		}

		return j;
	}

	private static int min(int i, int j)
	{
		if (i <= j)
		{
			return i;
		}

		return j;
	}

	private static int getCornerButtonCoordinate(boolean left, boolean vertical, int margin)
	{
		int anchor = getCornerButtonAnchor(left);
		int coordinate = pickOffset(anchor, vertical, vertical?237:240, margin);
		return coordinate;
	}

	private static int pickOffset(int anchor, boolean vertical, int extent, int offset)
	{
		if (vertical)
		{
			// The masks are the MIDP anchors TOP/BOTTOM/VCENTER and LEFT/RIGHT/HCENTER. A TOP or
			// LEFT anchor keeps k as it is; any other anchor measures k from the far edge.
			if ((anchor & (0x02 | 0x10 | 0x20)) == (0x10))
			{
				return offset;
			}

			return extent - offset;
		}

		if ((anchor & (0x01 | 0x04 | 0x08)) == (0x04))
		{
			return offset;
		}

		return extent - offset;
	}

	private static int findFreeCornerAnchor(boolean takeFirst)
	{
		// Corner bits: TOP|LEFT is 1, TOP|RIGHT is 2, BOTTOM|RIGHT is 4, BOTTOM|LEFT is 8.
		// rowHeight only yields bottom corners, so 1 and 2 are always free.
		int usedCorners = getCornerBitForAnchor(getCornerButtonAnchor(true)) | getCornerBitForAnchor(getCornerButtonAnchor(false));
		boolean skippedFirst = false;
		for (int j = 0; j < 4; j++)
		{
			int cornerBit = 1 << j;
			if ((usedCorners & cornerBit) == 0)
			{
				// With flag false the first free corner is skipped, giving 24 (TOP|RIGHT). With
				// flag true the result is 20 (TOP|LEFT).
				if (skippedFirst || takeFirst)
				{
					switch (cornerBit)
					{
						case 1:
							return 20;

						case 2:
							return 24;

						case 4:
							return 40;

						case 8:
							return 36;

						default:
							return -1;
					}
				}

				skippedFirst = true;
			}
		}

		return -1;
	}

	private static int getFreeCornerCoordinate(boolean takeFirst, boolean vertical, int margin)
	{
		int anchor = findFreeCornerAnchor(takeFirst);
		if (anchor != -1)
		{
			int coordinate = pickOffset(anchor, vertical, vertical?237:240, margin);
			return coordinate;
		}

		return -1;
	}

	private static int getCornerBitForAnchor(int anchor)
	{
		if ((anchor & (0x02 | 0x10 | 0x20)) == (0x10))
		{
			if ((anchor & (0x01 | 0x04 | 0x08)) == (0x04))
			{
				return 1;
			}

			if ((anchor & (0x01 | 0x04 | 0x08)) == (0x08))
			{
				return 2;
			}
		}
		else if ((anchor & (0x02 | 0x10 | 0x20)) == (0x20))
		{
			if ((anchor & (0x01 | 0x04 | 0x08)) == (0x08))
			{
				return 4;
			}

			if ((anchor & (0x01 | 0x04 | 0x08)) == (0x04))
			{
				return 8;
			}
		}

		return 0;
	}

	private static void resetFade(boolean toBlack)
	{
		fadeProgress = 0;
		bossActive = toBlack;
		fadeCenterOffsetX = fadeCenterOffsetY = 0;
	}

	private static void addFade(int step)
	{
		// Full after 656 calls with i = 1, since 0x10000 / 100 is about 655.4.
		if ((fadeProgress += step * 100) >= 0x10000)
		{
			fadeProgress = 0x10000;
		}
	}

	private static void drawFade()
	{
		if (fadeProgress > 0)
		{
			if (fadeProgress == 0x10000)
			{
				if (bossActive)
				{
					bufferGraphics.setColor(0x000000);
					bufferGraphics.fillRect(0, 0, 240, 237);
				}
			}
			else
			{
				int closedAmount;
				int openAmount;
				if (bossActive)
				{
					closedAmount = fadeProgress;
					openAmount = 0x10000 - fadeProgress;
				}
				else
				{
					closedAmount = 0x10000 - fadeProgress;
					openAmount = fadeProgress;
				}

				int holeWidth = openAmount * 240 >> 16;
				int holeHeight = openAmount * 237 >> 16;
				// sineValues has 512 entries and is treated as 1.14 fixed point, hence the 0x1ff
				// mask and the >> 14.
				int shiftWeight = 0x4000 - sineValues[128 + (closedAmount >> 9) & 0x1ff];
				int shiftX = fadeCenterOffsetX * shiftWeight >> 14;
				int shiftY = fadeCenterOffsetY * shiftWeight >> 14;
				int holeLeft = (240 >> 1) + shiftX - (holeWidth >> 1);
				int holeRight = (240 >> 1) + shiftX + (holeWidth >> 1);
				int holeTop = (237 >> 1) + shiftY - (holeHeight >> 1);
				int holeBottom = (237 >> 1) + shiftY + (holeHeight >> 1);
				bufferGraphics.setColor(0x000000);
				if (holeLeft > 0)
				{
					bufferGraphics.fillRect(0, 0, holeLeft, 237);
				}

				if (holeRight < 240)
				{
					bufferGraphics.fillRect(holeRight, 0, 240 - holeRight, 237);
				}

				// The 3-pixel overlap leaves no gap between the side bars and the top and bottom
				// bars.
				if (holeTop > -3)
				{
					bufferGraphics.fillRect(holeLeft, 0, holeRight - holeLeft, holeTop + 3);
				}

				if (holeBottom - 3 < 237)
				{
					bufferGraphics.fillRect(holeLeft, holeBottom - 3, holeRight - holeLeft, 237 - holeBottom + 3);
				}
			}
		}
	}

	private static void addFlash(int step)
	{
		// Capped at 0x10000, reached after 1311 calls with i = 1.
		if ((flashProgress += step * 50) > 0x10000)
		{
			flashProgress = 0x10000;
		}
	}

	private static void initStars()
	{
		for (int i = 0; i < 64; i++)
		{
			// Star offsets lie in -2048..2047, which drawSlide scales by >> 12 to about half the
			// screen.
			starOffsetsX[i] = (nextRandom() & 0xfff) - 2048;
			starOffsetsY[i] = (nextRandom() & 0xfff) - 2048;
		}
	}

	private static void addSlide(int step)
	{
		if ((slideProgress += step * 90) > 0x10000)
		{
			slideProgress = 0x10000;
			// In autoplay the slide switches itself off once complete.
			if ((bossVisible))
			{
				slideActive = false;
			}
		}
	}

	private static void drawSlide()
	{
		if (!slideActive)
		{
			return;
		}

		if (slideProgress >= 0)
		{
			short sineValue = sineValues[(bossVisible?0x10000 - slideProgress:slideProgress) >> 9 & 0x1ff];
			if (slideProgress == 0x10000)
			{
				if ((!bossVisible))
				{
					bufferGraphics.setColor(0xFFFFFF);
					bufferGraphics.fillRect(0, 0, 240, 237);
				}
			}
			else
			{
				int i;
				int edgeX;
				int flags;
				if (bossVisible)
				{
					i = -60 + ((0x4000 - sineValue) * -420 >> 14);
					edgeX = i + 420 - 60;
					flags = 4;
				}
				else
				{
					i = -60 + ((0x4000 - sineValue) * 420 >> 14);
					edgeX = i;
					flags = 0;
				}
				bufferGraphics.setColor(0xFFFFFF);
				bufferGraphics.fillRect(i + 60, 0, 300, 237);

				int frame = 0;
				for (int k = 0; k < 237; k += 60)
				{
					drawSprite((frame < 3?frame:2 - (frame - 3)) + 116, edgeX, k, 20, flags);
					if (++frame >= 5)
					{
						frame = 0;
					}
				}
			}

			int frame = 0;
			int depth = 0x1000;
			int spread = 0x8000 - (sineValue << 1);
			for (int i = 0; i < 64; i++)
			{
				int starX = 120 + ((depth * 240 >> 11) * starOffsetsX[i] >> 12);
				int starY = 118 + (237 * starOffsetsY[i] >> 12);
				int shift = 240 * (spread * depth >> 12) >> 14;

				drawSprite(frame + 119, starX + (bossVisible?-shift:shift), starY, 3, 0);
				// Depth grows from 0x1000 to 11782 across the 64 stars, so later stars spread
				// wider.
				depth += 122;
				if (++frame >= 3)
				{
					frame = 0;
				}
			}
		}
	}

	private static int findWordStart(String text, int position)
	{
		if (position == 0)
		{
			return 0;
		}

		int j;
		for (j = position - 1; j >= 0 && isLetter(text, j); j--)
		{
			;
		}

		return j + 1;
	}

	private static boolean isLetter(String text, int index)
	{
		char c;
		if (((c = text.charAt(index)) >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
		{
			return true;
		}

		return false;
	}

	private static String removeSpaceAt(String text, int index)
	{
		int spaceEnd;
		for (spaceEnd = index; spaceEnd < text.length() && text.substring(spaceEnd, spaceEnd + 1).equals(" "); spaceEnd++)
		{
			;
		}

		// Removes the run of spaces starting at i. If there is none, an unchanged copy is
		// returned.
		return new StringBuffer().append(text.substring(0, index)).append(text.substring(spaceEnd, text.length())).toString();
	}

	private static int getCornerButtonAnchor(boolean left)
	{
		if (left)
		{
			return 0x04 | 0x20;
		}

		return 0x08 | 0x20;
	}

	// smoothstep of i / j in 10-bit fixed point
	private static int computeSmoothStep(int elapsed, int duration)
	{
		// Example: i = 1 and j = 2 give k = 512 and a result of 512. j must stay below 2^21, or j
		// << 10 overflows.
		int ratio = (int)(((long)(elapsed << 10) << 10) / (duration << 10));
		return (int)((long)ratio * (int)((long)ratio * (3072 - (int)(2048L * ratio >> 10)) >> 10) >> 10);
	}

	// eases in for the first half, then settles with a damped sine overshoot
	private static int easedRatio(int elapsed, int duration)
	{
		if (elapsed < duration >> 1)
		{
			// The first half peaks at 1088, 6.25% past the target, at the midpoint.
			return (int)((long)computeSmoothStep(elapsed << 1, duration) * 1088 >> 10);
		}

		int t = (int)(((long)(elapsed << 10) << 10) / (duration << 10));
		int phase = (int)(t * 524288L >> 10);
		return 1024 + (int)((long)(sineValues[(phase >> 10) + 64 << 1 & 0x1ff] >> 4) * (int)((long)64 * (1024 - (int)(((long)(phase - 262144) << 10) / 262144L)) >> 10) >> 10);
	}

	private static void resetTween(ScreenItem item)
	{
		item.fromIndex = -1;
		item.toIndex = -1;
		item.nextIndex = -1;
		item.x = 0;
		item.y = 0;
		item.fromX = 0;
		item.fromY = 0;
		item.x0 = 0;
		item.y0 = 0;
		item.x1 = 0;
		item.y1 = 0;
		item.x2 = 0;
		item.y2 = 0;
		item.remaining = 0;
		item.duration = 0;
		item.easing = 4;
	}

	private static boolean updateTween(ScreenItem item, int delta)
	{
		// While remaining exceeds duration the item holds still, so the extra acts as a delay. The
		// method returns true only on the call that finishes the tween.
		if (item.remaining != 0)
		{
			item.remaining -= delta;
			if (item.remaining <= 0)
			{
				setActorFrame(item, item.toIndex);
				item.remaining = 0;

				return true;
			}

			if (item.remaining <= item.duration)
			{
				int easedProgress = 0;
				switch (item.easing)
				{
					// The progress values below are 0..1024. Easing 0 is linear, 1 eases out
					// quadratically and 2 eases in quadratically.
					case 0:
						easedProgress = (int)(((long)(item.duration - item.remaining << 10) << 10) / (item.duration << 10));
						break;

					case 1:
					{
						int t = (int)(((long)(item.duration - item.remaining << 10) << 10) / (item.duration << 10));
						t -= 1024;
						easedProgress = 1024 - (int)((long)t * t >> 10);
						break;
					}

					case 2:
					{
						int t = (int)(((long)(item.duration - item.remaining << 10) << 10) / (item.duration << 10));
						easedProgress = (int)((long)t * t >> 10);
						break;
					}

					case 3:
						easedProgress = computeSmoothStep(item.duration - item.remaining, item.duration);
						break;

					case 4:
					{
						// This is twice the first half of smoothstep, an ease-in. At t = 1024, h =
						// 512 and k = 1024.
						int t = (int)(((long)(item.duration - item.remaining << 10) << 10) / (item.duration << 10));
						int h = (int)(((long)t << 10) / 2048L);
						easedProgress = (int)(2048L * (int)((long)h * (int)((long)h * (3072 - (int)(2048L * h >> 10)) >> 10) >> 10) >> 10);
						break;
					}

					case 5:
					{
						int t = (int)(((long)(item.duration - item.remaining << 10) << 10) / (item.duration << 10));
						// This is the second half of smoothstep, an ease-out. It gives 0 at t = 0
						// and 1024 at t = 1024.
						int h = (int)(((long)(t + 1024) << 10) / 2048L);
						easedProgress = (int)(2048L * (int)((long)h * (int)((long)h * (3072 - (int)(2048L * h >> 10)) >> 10) >> 10) >> 10) - 1024;
						break;
					}

					case 6:
						easedProgress = easedRatio(item.duration - item.remaining, item.duration);
						break;

					case 7:
						// Easing 7 runs easedRatio with time reversed.
						easedProgress = easedRatio(item.duration - (item.duration - item.remaining), item.duration);
						break;

					default:
						break;
				}
				// toIndex picks the target: 0 selects x0/y0, 1 selects x1/y1, anything else x2/y2.
				// The delta is scaled by k / 1024.
				if (item.toIndex == 0)
				{
					item.x = item.fromX + ((int)((long)(item.x0 - item.fromX << 10) * easedProgress >> 10) >> 10);
					item.y = item.fromY + ((int)((long)(item.y0 - item.fromY << 10) * easedProgress >> 10) >> 10);
				}
				else if (item.toIndex == 1)
				{
					item.x = item.fromX + ((int)((long)(item.x1 - item.fromX << 10) * easedProgress >> 10) >> 10);
					item.y = item.fromY + ((int)((long)(item.y1 - item.fromY << 10) * easedProgress >> 10) >> 10);
				}
				else
				{
					item.x = item.fromX + ((int)((long)(item.x2 - item.fromX << 10) * easedProgress >> 10) >> 10);
					item.y = item.fromY + ((int)((long)(item.y2 - item.fromY << 10) * easedProgress >> 10) >> 10);
				}
			}
		}
		return false;
	}

	/**
	 * Modes other than 0 and 1 use the third position; state and target are equal, so no
	 * transition is pending.
	 */
	private static void setActorFrame(ScreenItem item, int mode) {
		if (mode == 0) {
			item.x = item.x0;
			item.y = item.y0;
		} else if (mode == 1) {
			item.x = item.x1;
			item.y = item.y1;
		} else {
			item.x = item.x2;
			item.y = item.y2;
		}

		item.fromIndex = mode;
		item.toIndex = mode;
	}

	private static void startActorTween(ScreenItem item, int targetState, int startTime, int duration) {
		item.fromX = item.x;
		item.fromY = item.y;
		item.toIndex = targetState;
		// The end is stored as an absolute time from startTime.
		item.remaining = startTime + duration;
		item.duration = startTime;
	}

	private static void updateSoundCommands(int delta) {
		if (!switchUsed && soundCommandsEnabled) {
			// A command with bit 512 runs only until holdTimer counts down; afterwards the pending
			// command is replayed with force set.
			if (holdCommandTimer > 0 && (currentCommand & 512) != 0 && (holdCommandTimer -= delta) <= 0) {
				clearHoldCommand();
				if (replayCommand >= 0) {
					requestSoundCommand(replayCommand, 0, true, pendingCommandLoops);
				}
			}

			// requestSoundCommand sets repeatTimer to 0, so the command fires on the next tick with a
			// positive delta.
			if (pendingCommand >= 0 && pendingCommandDelay >= 0 && (pendingCommandDelay -= delta) < 0) {
				int repeat = pendingCommand;
				boolean draw = pendingCommandLoops;
				int command = repeat;
				if (!soundCommandsEnabled || (soundMode & 1) != 0) {
					return;
				}

				int found;
				if ((found = lookupCommandSound(command)) >= 0) {
					pendingCommand = -1;
					pendingCommandDelay = -1;
					currentCommand = command;
					if ((command & 512) != 0) {
						holdCommandTimer = 19551;
					}

					// Hold commands always use mode 1; other commands use 0 when the HUD flag is
					// set.
					playSound(found, 64, (command & 512) == 0 ? (draw ? 0 : 1) : 1);
				}
			}
		}

	}

	private static void readSoundMode() {
		// Bit value 1 blocks requested commands and bit value 2 blocks sprite sounds.
		soundMode = optionBytes[5];
	}

	private static void requestSoundCommand(int command, int priority, boolean force, boolean hud) {
		if (soundCommandsEnabled && (soundMode & 1) == 0) {
			// force replays a command even when it is already the current mode.
			if (force || command != currentCommand) {
				clearHoldCommand();
				stopMusicCommand();
				pendingCommandLoops = hud;
				replayCommand = command;
				pendingCommand = command;
				pendingCommandDelay = 0;
				doorState = command;
			}
		} else {
			doorState = command;
		}
	}

	private static void stopMusicCommand() {
		if (!soundCommandsEnabled) {
		} else {
			int found = -1;
			// Stops only a sound started by a command in group 256 and cancels a pending repeat
			// from that group.
			if ((currentCommand & 256) != 0) {
				found = lookupCommandSound(currentCommand);
				currentCommand = -1;
			}

			if (found >= 0) {
				stopIfCurrent(found);
			}

			if (pendingCommand >= 0 && (pendingCommand & 256) != 0) {
				pendingCommand = -1;
				pendingCommandDelay = -1;
			}

		}
	}

	private static void queueSoundCommand(int command, boolean keepPending) {
		if (soundCommandsEnabled && (soundMode & 1) == 0) {
			stopMusicCommand();
			clearHoldCommand();
			pendingCommand = command;
			pendingCommandDelay = 0;
			doorState = -1;
			// keepPending leaves the command queued for replay after a hold expires.
			if (!keepPending) {
				replayCommand = -1;
			}

		}
	}

	private static void clearHoldCommand() {
		if (!soundCommandsEnabled) {
		} else {
			int found = -1;
			// Same as stopMusicCommand for group 512, and also ends the hold countdown.
			if ((currentCommand & 512) != 0) {
				found = lookupCommandSound(currentCommand);
				currentCommand = -1;
				holdCommandTimer = -1;
			}

			if (found >= 0) {
				stopIfCurrent(found);
			}

			if (pendingCommand >= 0 && (pendingCommand & 512) != 0) {
				pendingCommand = -1;
				pendingCommandDelay = -1;
			}

		}
	}

	private static void playCommandSound(int command, boolean loud) {
		if (soundCommandsEnabled && (soundMode & 2) == 0) {
			int found;
			if ((found = lookupCommandSound(command)) >= 0) {
				playSound(found, 32, loud ? 0 : 1);
			}
		}
	}

	private static int lookupCommandSound(int command) {
		// Bits 8-11 pick the table and the low 8 bits the index; 1070 is 1024 + 46, so it reads
		// paletteBlue[46]. Any other group, such as 768, gives -1.
		int group = command & 3840;
		int index = command & 255;
		switch (group) {
			case 256:
				return musicCommandSounds[index];
			case 512:
				return holdCommandSounds[index];
			case 1024:
				return effectCommandSounds[index];
			default:
				return -1;
		}
	}
	private static void resetQueueTimer() {
		commandQueue.elapsed = 0;
		commandQueue.ticks = 0;
		commandQueue.phase = 0;
	}

	private static int getInlineAnimationWidth(int voice) {
		// Each voice has seven ints: animation id, rate, ping-pong flag, x and y offset, duration,
		// envelope.
		return inlineAnimationSpecs[voice * 7 + 5];
	}

	private static int getInlineAnimationHeight(int voice) {
		return inlineAnimationSpecs[voice * 7 + 6];
	}

	private static void advanceInlineAnimations(int delta) {
		// Capping the step keeps a long frame from skipping more than one wrap below.
		if (delta > 256) {
			delta = 256;
		}

		if (inlineAnimationsReady) {
			int voice = 0;
			int base = 0;

			while (voice < 4) {
				int len = getAnimFrameCount(inlineAnimationSpecs[base]);
				if (inlineAnimationSpecs[base + 2] == 1) {
					// A ping-pong cycle of len frames has 2*len - 2 steps; len 5 plays
					// 0,1,2,3,4,3,2,1.
					len = (len << 1) - 2;
				}

				// Phase is 16.16 fixed point, frame index in the high half.
				inlineAnimationPhases[voice] += delta * inlineAnimationSpecs[base + 1];
				if (inlineAnimationPhases[voice] > len << 16) {
					inlineAnimationPhases[voice] -= len << 16;
				}

				++voice;
				base += 7;
			}
		}

	}

	private static void drawInlineAnimation(int voice, int x, int y) {
		if (inlineAnimationsReady) {
			int base = voice * 7;
			int segment = getAnimStart(inlineAnimationSpecs[base]);
			int len = getAnimFrameCount(inlineAnimationSpecs[base]);
			int drawX = x + inlineAnimationSpecs[base + 3];
			int drawY = y + inlineAnimationSpecs[base + 4];
			int pingPong = inlineAnimationSpecs[base + 2] == 1 ? 1 : 0;
			int current = inlineAnimationPhases[voice] >> 16;
			int next;
			if (pingPong != 0) {
				// ping-pong playback: indices past the end run backwards
				if (current + 1 >= len) {
					next = (len << 1) - 2 - (current + 1);
				} else {
					next = current + 1;
				}

				if (current >= len) {
					// With len 5, step 6 maps to frame 8 - 6 = 2, and step 7 has next frame 8 - 8
					// = 0.
					current = (len << 1) - 2 - current;
				}
			} else if (current + 1 >= len) {
				next = 0;
			} else {
				next = current + 1;
			}

			int currentFrame = animationData[segment + current];
			int nextFrame = animationData[segment + next];
			drawingActorIndex = -1;
			recordedPointSlot = -1;
			// The low 16 bits of the phase blend currentFrame toward nextFrame.
			drawTweenedSprite(0, currentFrame, nextFrame, inlineAnimationPhases[voice] & '\uffff', drawX, drawY, 1024, 0);
		}

	}

	private static void resetLevelRecordsFrom(int first, int levelCount) {
		for (int level = first; level < 30; ++level) {
			progress.levels[level].timeMedal = false;
			progress.levels[level].perfectMedal = false;
			if (level == 0) {
				// Level 0 gets status 4, the others 0; starting at 30 or higher changes nothing.
				progress.levels[level].score = 4;
			} else {
				progress.levels[level].score = 0;
			}
		}

		for (int level = first; level < 30; ++level) {
			setLevelFlag(level, false);
			setLevelFlag(level, true);
		}

	}

	private static void resetGame(boolean wipeSaves) {
		progress.level = -1;
		progress.achievementsSeen = 0;
		progress.bonusFound = 0;
		progress.flags = 0;
		progress.storyFlags = 0;
		progress.progressMask = 0;
		progress.hintFlags = 0;
		progress.buildingMask = 0;
		resetLevelRecordsFrom(0, 30);

		for (int word = 0; word < 3; ++word) {
			progress.levelBits[word] = 0;
		}

		// The flag words are zeroed after resetLevelRecordsFrom, so every level's flag bits end up clear.
		progress.flags |= 1;
		if (wipeSaves) {
			saveProgress();

			for (int level = 0; level < 30; ++level) {
				String recordName = "levelSave" + level;

				try {
					// Deletion fails for levels that were never cached; that is ignored.
					RecordStore.deleteRecordStore(recordName);
				} catch (Exception e) {
				}
			}
		}

	}

	private static boolean isLevelFlagSet(int level, boolean second) {
		// Each level owns two adjacent bits, sixteen levels per int; level 17 with second=true is
		// word 1, bit ((17 & 15) << 1) + 1 = 3.
		if ((progress.levelBits[level >> 4] & 1 << ((level & 15) << 1) + (second ? 1 : 0)) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void setLevelFlag(int level, boolean second) {
		int word = level >> 4;
		int mask = 1 << ((level & 15) << 1) + (second ? 1 : 0);
		progress.levelBits[word] |= mask;
	}

	private static boolean saveProgress() {
		boolean saved = false;

		try {
			saveBytesOut = new ByteArrayOutputStream();
			saveOut = new DataOutputStream(saveBytesOut);
			// Layout: format id, format flags (bit value 2 means flag words follow), level count,
			// the level, seven masks, three flag words, then per level two booleans and a status int.
			saveOut.writeInt(196626);
			saveOut.writeInt(2);
			saveOut.writeInt(30);
			saveOut.writeInt(progress.level);
			saveOut.writeInt(progress.achievementsSeen);
			saveOut.writeInt(progress.bonusFound);
			saveOut.writeInt(progress.flags);
			saveOut.writeInt(progress.storyFlags);
			saveOut.writeInt(progress.progressMask);
			saveOut.writeInt(progress.hintFlags);
			saveOut.writeInt(progress.buildingMask);

			int i;
			for (i = 0; i < 3; ++i) {
				saveOut.writeInt(progress.levelBits[i]);
			}

			for (i = 0; i < 30; ++i) {
				saveOut.writeBoolean(progress.levels[i].timeMedal);
				saveOut.writeBoolean(progress.levels[i].perfectMedal);
				saveOut.writeInt(progress.levels[i].score);
			}

			byte[] data = saveBytesOut.toByteArray();
			saveBytesOut = null;
			saveOut = null;
			writeRecord("mainSave", data);
			saveBytesOut = null;
			saveOut = null;
			saved = true;
		} catch (Exception e) {
		}

		return saved;
	}

	private static boolean loadProgress() {
		boolean loaded = false;
		boolean corrupt = false;
		byte[] data;
		if ((data = readRecord("mainSave")) != null) {
			try {
				saveBytesIn = new ByteArrayInputStream(data);
				saveIn = new DataInputStream(saveBytesIn);
				int version;
				if ((version = saveIn.readInt()) == 196626 || version == 196625) {
					boolean legacy = version == 196625;
					int formatFlags = saveIn.readInt();
					int levelCount;
					// A level count above 30 would overrun the levels array, so the record is
					// treated as corrupt and every save is wiped below.
					if ((levelCount = saveIn.readInt()) <= 30) {
						progress.level = saveIn.readInt();
						progress.achievementsSeen = saveIn.readInt();
						progress.bonusFound = saveIn.readInt();
						progress.flags = saveIn.readInt();
						progress.storyFlags = saveIn.readInt();
						progress.progressMask = saveIn.readInt();
						progress.hintFlags = saveIn.readInt();
						progress.buildingMask = saveIn.readInt();
						// The legacy format id stored these masks doubled; level and
						// hintFlags are not halved.
						if (legacy) {
							progress.achievementsSeen >>= 1;
							progress.bonusFound >>= 1;
							progress.flags >>= 1;
							progress.storyFlags >>= 1;
							progress.progressMask >>= 1;
							progress.buildingMask >>= 1;
						}

						if ((formatFlags & 2) == 0) {
							int i;
							// Older layouts carry (levelCount * 2) / 32 flag words that are read
							// and discarded; for 30 levels that is one word.
							for (i = 0; i < levelCount << 1 >> 5; ++i) {
								saveIn.readInt();
							}

							for (i = 0; i < 3; ++i) {
								progress.levelBits[i] = 0;
							}
						} else {
							int i;
							if (levelCount != 30) {
								for (i = 0; i < 3; ++i) {
									progress.levelBits[i] = 0;
								}
							}

							// Reads (levelCount + 31) >> 4 flag words, which is 3 for 30 levels
							// and matches the three words saveProgress writes.
							for (i = 0; i < levelCount + 31 >> 4; ++i) {
								progress.levelBits[i] = saveIn.readInt();
							}
						}

						for (int level = 0; level < levelCount; ++level) {
							progress.levels[level].timeMedal = saveIn.readBoolean();
							progress.levels[level].perfectMedal = saveIn.readBoolean();
							progress.levels[level].score = saveIn.readInt();
						}

						// Levels the record did not cover are reset to their defaults.
						resetLevelRecordsFrom(levelCount, 30);
						loaded = true;
					} else {
						corrupt = true;
					}
				}

				saveBytesIn = null;
				saveIn = null;
			} catch (Exception e) {
			}
		}

		// Set even when no record exists or it fails to parse, so callers know a load was
		// attempted.
		checkpointSaved = true;
		if (corrupt) {
			resetGame(true);
		}

		return loaded;
	}

	private static boolean saveLevelCache(int level) {
		boolean saved = false;
		String recordName = "levelSave" + level;
		if (levelSnapshotHeld) {
			int tileCount = unitSnapshots.length;
			int groupCount = linkSnapshots.length;

			try {
				saveBytesOut = new ByteArrayOutputStream();
				saveOut = new DataOutputStream(saveBytesOut);
				saveOut.writeByte(4);
				saveOut.writeInt(0);
				// Counts and both start indices are stored as one signed byte each, so they read
				// back unchanged only within -128..127.
				saveOut.writeByte((byte)tileCount);
				saveOut.writeByte((byte)groupCount);
				saveOut.writeByte((byte)snapshotMovesUsed);
				saveOut.writeByte((byte)dialogSpeaker);

				int i;
				for (i = 0; i < tileCount; ++i) {
					saveOut.writeInt(unitSnapshots[i].x);
					saveOut.writeInt(unitSnapshots[i].y);
					saveOut.writeInt(unitSnapshots[i].flags);
					saveOut.writeBoolean(unitSnapshots[i].removed);
				}

				for (i = 0; i < groupCount; ++i) {
					saveOut.writeInt(linkSnapshots[i].x);
					saveOut.writeInt(linkSnapshots[i].y);
					saveOut.writeInt(linkSnapshots[i].flags);
					saveOut.writeBoolean(linkSnapshots[i].removed);
				}

				byte[] data = saveBytesOut.toByteArray();
				saveBytesOut = null;
				saveOut = null;
				writeRecord(recordName, data);
				saveBytesOut = null;
				saveOut = null;
				saved = true;
			} catch (Exception e) {
			}
		}

		return saved;
	}

	private static boolean loadLevelCache(int level) {
		boolean loaded = false;
		String recordName = "levelSave" + level;
		byte[] data;
		if ((data = readRecord(recordName)) != null) {
			try {
				saveBytesIn = new ByteArrayInputStream(data);
				saveIn = new DataInputStream(saveBytesIn);
				byte version;
				// Only layout 4 is accepted; the int after it is skipped.
				if ((version = saveIn.readByte()) == 4) {
					saveIn.readInt();
					byte tileCount = saveIn.readByte();
					byte groupCount = saveIn.readByte();
					snapshotMovesUsed = saveIn.readByte();
					dialogSpeaker = saveIn.readByte();
					unitSnapshots = new Tile[tileCount];
					linkSnapshots = new Tile[groupCount];

					int i;
					for (i = 0; i < tileCount; ++i) {
						unitSnapshots[i] = new Tile();
					}

					for (i = 0; i < groupCount; ++i) {
						linkSnapshots[i] = new Tile();
					}

					for (i = 0; i < tileCount; ++i) {
						unitSnapshots[i].x = saveIn.readInt();
						unitSnapshots[i].y = saveIn.readInt();
						unitSnapshots[i].flags = saveIn.readInt();
						unitSnapshots[i].removed = saveIn.readBoolean();
					}

					for (i = 0; i < groupCount; ++i) {
						linkSnapshots[i].x = saveIn.readInt();
						linkSnapshots[i].y = saveIn.readInt();
						linkSnapshots[i].flags = saveIn.readInt();
						linkSnapshots[i].removed = saveIn.readBoolean();
					}

					// Marks a snapshot as held, so restoreLevel can use it and saveLevel will not
					// take a new one.
					levelSnapshotHeld = true;
					loaded = true;
				}

				saveBytesIn = null;
				saveIn = null;
			} catch (Exception e) {
			}
		}

		return loaded;
	}

	private static void saveLevel(int level) {
		// Reuses a snapshot already held instead of capturing the live level.
		if (!levelSnapshotHeld) {
			snapshotLevel();
		}

		saveLevelCache(level);
	}

	private static void snapshotLevel() {
		// Takes nothing when either count is zero or a snapshot is already held.
		if (!levelSnapshotHeld && levelLinkCount > 0 && levelUnitCount > 0) {
			unitSnapshots = new Tile[levelUnitCount];
			linkSnapshots = new Tile[levelLinkCount];

			int i;
			for (i = 0; i < levelUnitCount; ++i) {
				unitSnapshots[i] = new Tile();
			}

			for (i = 0; i < levelLinkCount; ++i) {
				linkSnapshots[i] = new Tile();
			}

			Tile[] tiles = unitSnapshots;
			Tile[] groups = linkSnapshots;

			for (i = 0; i < levelUnitCount; ++i) {
				tiles[i].x = units[i].x;
				tiles[i].y = units[i].y;
				tiles[i].flags = units[i].flags;
				tiles[i].removed = units[i].removed;
			}

			for (i = 0; i < levelLinkCount; ++i) {
				groups[i].x = links[i].nodeA;
				groups[i].y = links[i].nodeB;
				groups[i].removed = links[i].removed;
				groups[i].flags = links[i].flags;
			}

			snapshotMovesUsed = movesUsed;
			dialogSpeaker = attackLinkCount;
			levelSnapshotHeld = true;
		}
	}

	private static void restoreLevel() {
		if (levelSnapshotHeld) {
			clearTables();
			Tile[] tiles = unitSnapshots;
			Tile[] groups = linkSnapshots;
			int tileCount = unitSnapshots.length;
			int groupCount = linkSnapshots.length;
			clearTables();

			int i;
			for (i = 0; i < tileCount; ++i) {
				if (!tiles[i].removed) {
					int startY = tiles[i].y;
					// A unit flagged 1024 restarts 32 below the wall top at its x once progress
					// bit flagBit is set, and loses the flag (-1025 clears only bit 1024).
					if ((tiles[i].flags & 1024) != 0 && (progress.progressMask & 1 << textX) != 0) {
						startY = wallTopAt(tiles[i].x, tiles[i].y) + 32;
						tiles[i].flags &= -1025;
					}

					initUnit(tiles[i].x, startY, i);
					updateUnit(i, 0);
				}

				// Flags are copied even for removed entries, so units must have at least tileCount
				// slots.
				units[i].flags = tiles[i].flags;
				units[i].removed = tiles[i].removed;
			}

			for (i = 0; i < groupCount; ++i) {
				if (!groups[i].removed) {
					initLink(groups[i].x, groups[i].y, i);
				}

				links[i].removed = groups[i].removed;
				links[i].flags = groups[i].flags;
				// Links flagged 4 run at a quarter of their initialized speed.
				if ((links[i].flags & 4) != 0) {
					links[i].speed >>= 2;
				}
			}

			levelUnitCount = tileCount;
			levelLinkCount = groupCount;
			movesUsed = snapshotMovesUsed;
			attackLinkCount = dialogSpeaker;
			// Drops the snapshot, so the next saveLevel captures fresh state.
			clearLevelCache();
		}

	}

	private static void clearLevelCache() {
		if (levelSnapshotHeld) {
			int tileCount = unitSnapshots.length;
			int groupCount = linkSnapshots.length;

			for (int i = 0; i < tileCount; ++i) {
				unitSnapshots[i] = null;
			}

			for (int i = 0; i < groupCount; ++i) {
				linkSnapshots[i] = null;
			}

			unitSnapshots = null;
			linkSnapshots = null;
			snapshotMovesUsed = -1;
			levelSnapshotHeld = false;
		}

	}
	private static int computeStepDelay(int start, int current) {
		// Zero when no start is set; otherwise counts down from 4 and goes negative after four
		// steps.
		return start == 0 ? 0 : 4 - (current - start);
	}

	private static int getSineValue() {
		// Adding 128 of 512 steps shifts the table by a quarter period; the index is masked to
		// 0..511.
		return (int)((long)(sineValues[(((viewWidth >> 3) * 6 % 512) + 128 & 511)] >> 4) * 5120L >> 10) >> 10 >> 2;
	}

	private static int getItemIconSprite(int level) {
		switch(level) {
			case 0:
			case 1:
			case 4:
			case 7:
			default:
				return -1;
			case 2:
			case 5:
				return 51;
			case 3:
				return 53;
			case 6:
			case 8:
			case 9:
				return 55;
		}
	}

	private static void startFade(boolean fadingIn) {
		sceneLocked = true;
		fadeProgress = 0;
		bossActive = fadingIn;
	}

	private static void resetSlide(boolean enabled) {
		slideProgress = 0;
		bossVisible = enabled;
	}

	private static boolean isKeyAllowed(int code) {
		// Code 13 and codes mapping to action 7 are refused.
		return code != 13 && getScreenCategory(code) != 7;
	}

	private static void selectYesOrNoItem(boolean first) {
		if (first) {
			handleMenuAction(13, 1);
		} else {
			handleMenuAction(14, 1);
		}

		playCommandSound(1070, false);
		resetKeys();
	}

	private static int getAltTile(int code) {
		switch(code) {
			case 8:
				return 144;
			default:
				return -1;
		}
	}

	private static int getMenuItemType(int code) {
		// Icon types win over alternate tiles, which win over the table lookup.
		if (iconIdForType(code) != -1) {
			return 5;
		} else if (getAltTile(code) != -1) {
			return 9;
		} else {
			switch(resourceIndexShorts[2046 + (code << 2)]) {
				case 1:
				case 2:
				case 3:
					return 4;
				case 4:
					return 8;
				case 5:
					return 10;
				case 6:
					return 11;
				default:
					return -1;
			}
		}
	}

	private static int countIconItems(int parent, int type) {
		int count = 0;

		for (int i = 0; i < countChildren(parent); ++i) {
			if (getMenuItemType(getChildAt(parent, i)) == 5) {
				++count;
			}
		}

		return count;
	}

	private static int getScreenCategory(int code) {
		switch(code) {
			case -9:
				return 0;
			case -1:
				return -1;
			case 13:
			case 16:
			case 17:
				return 4;
			case 14:
			case 15:
				return 3;
			default:
				int noKey;
				switch(code) {
					case -1:
						noKey = 1;
						break;
					default:
						noKey = 0;
						break;
				}

				if (noKey != 0) {
					return 7;
				}

				short entry = resourceIndexShorts[code + 2028];
				// Bit 15 of the entry is cleared before it is matched.
				switch((short)(resourceIndexShorts[1930 + entry] & -32769)) {
					case 0:
						return 1;
					case 1:
						return 2;
					case 2:
						return 6;
					default:
						return -1;
				}
		}
	}

	/**
	 * Anchor bits follow the MIDP Graphics constants: 1, 4 and 8 horizontal, 2, 16 and 32
	 * vertical; with HCENTER and width 40, x moves left 20.
	 */
	private static int addAnchoredNode(int type, int parent, int x, int y, int width, int height, int anchor, boolean draw, int priority) {
		// 按水平锚点调整 x
		if ((anchor & 0xD) != 4) {
			if ((anchor & 0xD) == 1) {
				x -= width >> 1;
			} else if ((anchor & 0xD) == 8) {
				x -= width;
			}
		}
		// 按垂直锚点调整 y
		if ((anchor & 0x32) != 16) {
			if ((anchor & 0x32) == 2) {
				y -= height >> 1;
			} else if ((anchor & 0x32) == 32) {
				y -= height;
			}
		}
		int item;
		setNodePriority(item = createNodeWithBounds(type, parent, x, y, width, height, draw), priority);
		setNodeDataValue(item, 1, -1);
		setItemFlags(item, 128, false);
		return item;
	}

    private static int addTextNode(int type, int parent, int itemId, String text, int x, int y, int w, int h, int anchor, int extra) {
        // Move x and y to the top-left corner according to the anchor flags.
        if ((anchor & 0xd) != 4) {
            // The mask keeps only HCENTER (1), LEFT (4) and RIGHT (8); for w 40 and HCENTER, x 100
            // becomes 80.
            if ((anchor & 0xd) == 1) {
                x -= w >> 1;
            } else if ((anchor & 0xd) == 8) {
                x -= w;
            }
        }
        // The mask keeps only VCENTER (2), TOP (16) and BOTTOM (32); BASELINE is not handled and
        // is treated like TOP.
        if ((anchor & 0x32) != 16) {
            if ((anchor & 0x32) == 2) {
                y -= h >> 1;
            } else if ((anchor & 0x32) == 32) {
                y -= h;
            }
        }
        int height = h;
        int width = w;
        int top = y;
        int left = x;
        String label = text;
        int layerCopy = parent;
        int typeCopy = type;
        int node;
        setNodeName(node = createNodeWithBounds(type, layerCopy, left, top, width, height, true), label);
        addItemFlags(node, 128);
        addItemFlags(node, 2048);
        addItemFlags(node, 4096);
        int result = node;
        // Tile value 1 holds the item id, which findItemNode and getSelectedIndex read back.
        setNodeDataValue(node, 1, itemId);
        setNodePriority(result, 6);
        return result;
    }

    private static void layoutNodeLabel(int node, String text) {
        laidOutLabelNode = node;
        int nodeCopy = node;
        int x = accumulateNodeX(node, 0);
        int nodeCopy2 = node;
        setTextArea(4, text, x, accumulateNodeY(node, 0), getNodeWidth(node), getNodeHeight(node), 0, 0, 15, true);
    }

    private static int getLeftCornerButtonCoordinate(boolean wide, boolean tall) {
        if (tall) {
            int h;
            return h = getCornerButtonCoordinate(true, true, 26);
        }
        int h;
        return h = getCornerButtonCoordinate(true, false, 26);
    }

    private static void drawTileRow(int tile, int from, int to, int y) {
        int x;
        // Left-anchored tiles (20 is TOP|LEFT) stop before one would overrun `to`; for from 0, to
        // 50 and width 20, tiles land at 0 and 20, then one right-anchored (24) tile covers 30 to
        // 50 and overlaps the previous one.
        for (x = from; x < to - getImageWidth(tile); x += getImageWidth(tile)) {
            drawSprite(tile, x, y, 20, 0);
        }
        // Skipped when the left-anchored tiles already end exactly at `to`.
        if (x != to) {
            drawSprite(tile, to, y, 24, 0);
        }
    }

    private static void drawPanel(int x, int y, int w, int h) {
        int innerH = h - 8;
        int innerW = w - 8;
        int innerY = y + 4;
        int innerX = x + 4;
        int tile = 65;
        // The clip keeps the tiled fill inside the 4-pixel inset; it is reset to the full 240x237
        // screen before the border is drawn over the edges.
        setClipRect(innerX, innerY, innerW, innerH);
        int endY = innerY + innerH;
        int endX = innerX + innerW;
        for (int ty = innerY; ty < endY; ty += getImageHeight(65)) {
            for (int tx = innerX; tx < endX; tx += getImageWidth(65)) {
                drawSprite(65, tx, ty, 20, 0);
            }
        }
        setClipRect(0, 0, 240, 237);
        drawBorder(x, y, w, h);
    }

    private static void drawBorder(int x, int y, int w, int h) {
        int span;
        int count;
        int start;
        // The span excludes the two 18-pixel corners; when it is not a whole number of tiles, one
        // extra tile is added and the row is centred so both ends overlap the corners. For w = 100
        // the span is 64, count is 4 and start is x + 14.
        if ((span = w - 18 - 18) % 18 == 0) {
            count = span / 18;
            start = x + 18;
        } else {
            count = span / 18 + 1;
            // The shift binds looser than the subtraction, so this is (w - count * 18) >> 1.
            start = x + (w - count * 18 >> 1);
        }
        for (int i = 0; i < count; i++) {
            drawSprite(61, start + i * 18, y, 20, 0);
            drawSprite(61, start + i * 18, y + h, 36, 5);
        }
        int vspan;
        int vcount;
        int vstart;
        if ((vspan = h - 18 - 18) % 18 == 0) {
            vcount = vspan / 18;
            vstart = y + 18;
        } else {
            vcount = vspan / 18 + 1;
            vstart = y + (h - vcount * 18 >> 1);
        }
        for (int i = 0; i < vcount; i++) {
            drawSprite(63, x, vstart + i * 18, 20, 0);
            drawSprite(64, x + w, vstart + i * 18, 24, 0);
        }
        // Corners are drawn last so they cover the overlapping ends of the edge tiles; 36 and 40
        // anchor at the bottom edge, 24 and 40 at the right.
        drawSprite(60, x, y, 20, 0);
        drawSprite(62, x + w, y, 24, 0);
        drawSprite(60, x, y + h, 36, 5);
        drawSprite(62, x + w, y + h, 40, 5);
    }

    private static void drawItemName(int item, int mode, int x, int y) {
        if (item != -1) {
            int icon;
            // Items with a music-note icon draw the icon instead of the label.
            if ((icon = getItemIconSprite(item)) != -1) {
                drawIcon(icon, mode, x, y, 3);
                return;
            }
            if (mode == 2) {
                // Mode 2 moves the text down by one sixteenth of the font height.
                y += fontHeight(4) >> 4;
            }
            bufferGraphics.setColor(16777215);
            // Anchor 17 is TOP|HCENTER; subtracting half the font height centres the text on y.
            drawText(4, texts[item], x, y - (fontHeight(4) >> 1), 17);
        }
    }

    private static void drawIcon(int icon, int mode, int x, int y, int extra) {
        if (icon != -1) {
            // Mode 2 uses the next sprite index for the background, the overlay and the icon
            // alike.
            int shift = mode == 2 ? 1 : 0;
            drawSprite(shift + 47, x, y, 3, 0);
            if (mode == 1 || mode == 2) {
                drawSprite(shift + 142, x, y, 3, 0);
            }
            drawSprite(icon + shift, x, y, 3, 0);
        }
    }

    private static void drawStateIcon(boolean active, int x, int y) {
        if (active) {
            drawSprite(57, x, y, 20, 0);
            return;
        }
        drawSprite(57, x, y, 20, 5);
    }

    private static void resetSlot(Dialog slot, int kind, boolean autoMode) {
        // clearSlot sets kind to -1 and autoMode to false, so these fields must be assigned after
        // it.
        clearSlot(slot);
        slot.active = true;
        slot.frozen = false;
        slot.state = 0;
        slot.kind = kind;
        slot.category = getScreenCategory(kind);
        slot.autoMode = autoMode;
        slot.level = -1;
        slot.focus = 0;
        slot.count = 0;
        slot.step = 1;
        slot.selectedId = -1;
        slot.flag1 = false;
        slot.anchor = -1;
        slot.flag3 = false;
        slot.flag2 = false;
        clearAllActors(slot);
    }

    private static void clearSlot(Dialog slot) {
        slot.kind = -1;
        slot.autoMode = false;
        slot.state = 0;
        slot.spriteCount = 0;
        slot.timer = 0;
        slot.waitTimer = 0;
        slot.visible = true;
        slot.frozen = false;
        slot.pendingIndex = -1;
        clearSlotArrays(slot);
    }

    private static void clearSlotArrays(Dialog slot) {
        slot.selectedSlot = -1;
        slot.lastSlot = -1;
        for (int i = 0; i < 18; i++) {
            slot.slots[i] = -1;
        }
        for (int i = 0; i < 10; i++) {
            slot.chain[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            slot.extraSlots[i] = -1;
        }
        slot.chainLength = 0;
        slot.childCount = 0;
        Dialog unused = slot;
        slot.spriteCount = 0;
        clearAllActors(slot);
    }

    private static void updateSlot(Dialog slot) {
        if (!slot.frozen) {
            if (slot.slots[17] != -1) {
                // Rounds the scroll offset to the nearest cell; for pageStride 40 and scroll x -50,
                // (50 + 20) / 40 gives level 1.
                slot.level = (-getNodeScrollX(slot.slots[17]) + (slot.pageStride >> 1)) / slot.pageStride;
                updateScrollArrows(slot);
            }
            if (slot.state == 2) {
                long elapsed;
                // Only advance the timer when the sum does not overflow.
                if ((int) (elapsed = (long) slot.timer + frameDeltaMs) >= slot.timer) {
                    slot.timer = (int) elapsed;
                }
                updateListScrollIndicators(slot, false);
                updateTextScrollIndicators(slot, false);
                Dialog same = slot;
                // updateListScrollIndicators and updateTextScrollIndicators run first, so the state is tested again before
                // the page is chosen.
                if (slot.state == 2) {
                    int ax;
                    int ay;
                    int bx;
                    int by;
                    // Page -1 is used only while node 12 lies inside the 240x237 screen, with
                    // margins of 20 and 22 pixels.
                    if (same.visible && same.autoMode && same.slots[12] != -1 && accumulateNodeX(ax = same.slots[12], 0) > -20
                            && accumulateNodeX(ay = same.slots[12], 0) < 240 && accumulateNodeY(bx = same.slots[12], 0) > -22
                            && accumulateNodeY(by = same.slots[12], 0) < 237) {
                        setScrollInputFlags(-1, true);
                        return;
                    }
                    setScrollInputFlags(0, true);
                }
                return;
            }
            updateListScrollIndicators(slot, true);
            updateTextScrollIndicators(slot, true);
        }
    }

    private static void updateListScrollIndicators(Dialog slot, boolean restore) {
        boolean leftFade = false;
        boolean rightFade = false;
        if (!restore && slot.slots[1] != -1 && slot.chainLength > 0) {
            int firstNode;
            int listNode;
            // Tile values 3 and 5 of the list node are its viewport top and height; the first fade
            // shows when the first chain item starts above that top, the second when the last item
            // ends below the bottom.
            leftFade = accumulateNodeY(firstNode = slot.chain[0], 0) < accumulateNodeY(listNode = slot.slots[1], 0) + getNodeDataValue(slot.slots[1], 3);
            int lastNode;
            int listNode2;
            rightFade = accumulateNodeY(lastNode = slot.chain[slot.chainLength - 1], 0) + getNodeHeight(slot.chain[slot.chainLength - 1])
                    > accumulateNodeY(listNode2 = slot.slots[1], 0) + getNodeDataValue(slot.slots[1], 3) + getNodeDataValue(slot.slots[1], 5);
        }
        if (slot.slots[6] != -1) {
            setItemFlags(slot.slots[6], 64, leftFade);
            setNodeActive(slot.slots[6], leftFade);
        }
        if (slot.slots[7] != -1) {
            setItemFlags(slot.slots[7], 64, rightFade);
            setNodeActive(slot.slots[7], rightFade);
        }
    }

    private static void updateTextScrollIndicators(Dialog slot, boolean restore) {
        boolean upFade = false;
        boolean downFade = false;
        if (!restore) {
            upFade = textScrollPosition > 0;
            // Weights are compared shifted left by 10, the scale scrollPosition uses; with no
            // combos the down indicator stays off.
            downFade = textScrollStopCount > 0 && textScrollPosition < lineTops[textScrollStopCount - 1] << 10;
        }
        if (slot.slots[12] != -1) {
            setItemFlags(slot.slots[12], 64, upFade);
            setNodeActive(slot.slots[12], upFade);
        }
        if (slot.slots[13] != -1) {
            setItemFlags(slot.slots[13], 64, downFade);
            setNodeActive(slot.slots[13], downFade);
        }
    }

    private static void updateScrollArrows(Dialog dialog) {
        if (dialog.slots[8] != -1) {
            setItemFlags(dialog.slots[8], 64, dialog.level > 0);
            setNodeActive(dialog.slots[8], dialog.level > 0);
        }
        if (dialog.slots[9] != -1) {
            setItemFlags(dialog.slots[9], 64, dialog.level < dialog.pageCount - 1);
            setNodeActive(dialog.slots[9], dialog.level < dialog.pageCount - 1);
        }
    }

    private static void scrollListToItem(int node, int anchor, boolean flip) {
        int nodeY = getNodeY(anchor);
        int nodeH = getNodeHeight(anchor);
        int left = getNodeDataValue(node, 3);
        int right = getNodeDataValue(node, 5);
        // Scrolls so the node ends up 7 pixels inside the viewport; for a viewport top of 10 and
        // node y 50, shift is -33 and the node appears at 17.
        if (nodeY + getNodeScrollY(node) < left) {
            int shift = left - nodeY + 7;
            if (!flip) {
                setTargetPosition(node, getNodeScrollX(node), shift);
                return;
            }
            // Passing flip routes the scroll through updateNodeTree instead of drawNode; both
            // branches pick the same way.
            setPosition(node, getNodeScrollX(node), shift);
        } else if (nodeY + getNodeScrollY(node) + nodeH > left + right) {
            int shift = left + right - nodeY - nodeH - 7;
            if (flip) {
                setPosition(node, getNodeScrollX(node), shift);
                return;
            }
            setTargetPosition(node, getNodeScrollX(node), shift);
        }
    }

    private static int getSelectedIndex(Dialog dialog) {
        if (dialog.active) {
            if (dialog.category == 3) {
                // For category 3 only kind 15 yields a result, and only when the bit for the
                // current level is set in achievementsSeen.
                if (dialog.level != -1 && dialog.kind == 15 && (progress.achievementsSeen & 1 << dialog.level) != 0) {
                    return getChildAt(dialog.kind, dialog.level);
                }
            } else {
                int focusNode;
                if ((focusNode = dialog.selectedSlot) != -1) {
                    return getNodeDataValue(focusNode, 1);
                }
            }
        }
        return -1;
    }

    private static void setSelection(Dialog dialog, int node, boolean animate) {
        if (dialog.slots[4] != -1) {
            if (node != -1 && hasChild(dialog.slots[1], node)) {
                int same = animate && dialog.selectedSlot != -1 && hasChild(dialog.slots[1], dialog.selectedSlot) ? 1 : 0;
                int unusedFlag = 0;
                int sameFlag = same;
                int newNode = node;
                Dialog self = dialog;
                // An animated move from a selection already inside the same list only retargets
                // slot 5; otherwise the highlight in slot 4 is snapped to the new node's bounds at
                // once.
                if (dialog.slots[5] != newNode) {
                    int moved;
                    if ((moved = sameFlag != 0 && self.slots[5] != -1 ? 1 : 0) != 0) {
                        self.slots[5] = newNode;
                    } else {
                        self.slots[5] = newNode;
                        setNodeBounds(self.slots[4], getNodeX(self.slots[5]), getNodeY(self.slots[5]), getNodeWidth(self.slots[5]), getNodeHeight(self.slots[5]));
                    }
                    if (self.state == 2) {
                        scrollListToItem(self.slots[1], newNode, moved == 0);
                    }
                }
                setItemFlags(dialog.slots[4], 64, true);
            } else {
                setItemFlags(dialog.slots[4], 64, false);
            }
        } else if (node != -1 && hasChild(dialog.slots[1], node) && dialog.state == 2) {
            scrollListToItem(dialog.slots[1], node, false);
        }
        // pendingIndex always follows the selection, or is -1 when the selection is cleared.
        dialog.selectedSlot = node;
        if (node != -1) {
            dialog.pendingIndex = getNodeDataValue(node, 1);
            return;
        }
        dialog.pendingIndex = -1;
    }

    private static int selectItem(Dialog dialog, int itemId) {
        // pendingIndex is stored even when the item is not found, so a later selection can still
        // pick it up.
        dialog.pendingIndex = itemId;
        int found;
        if ((found = findItemNode(dialog, itemId)) != -1) {
            setSelection(dialog, found, false);
        }
        return found;
    }

    private static int findItemNode(Dialog dialog, int target) {
        if (dialog.slots[1] != -1) {
            int i = 0;
            // The list's entries are its child nodes (children/childCount).
            // Walks the list's children as a ring starting at ids[0]; the modulo keeps the final
            // increment in range, where i equals count and wraps back to index 0 just before the
            // loop ends.
            int node = layers[getNodeSlot(dialog.slots[1])].childCount > 0 ? layers[getNodeSlot(dialog.slots[1])].children[0] : -1;
            while (true) {
                int current = node;
                if (i >= layers[getNodeSlot(dialog.slots[1])].childCount) {
                    break;
                }
                if (getNodeDataValue(current, 1) == target) {
                    return current;
                }
                int[] ids = layers[getNodeSlot(dialog.slots[1])].children;
                i++;
                node = ids[i % layers[getNodeSlot(dialog.slots[1])].childCount];
            }
        }
        // extraSlots holds 3 entries, so childCount must not exceed 3.
        for (int i = 0; i < dialog.childCount; i++) {
            if (getNodeDataValue(dialog.extraSlots[i], 1) == target) {
                return dialog.extraSlots[i];
            }
        }
        return -1;
    }

    private static void setDialogEnabled(Dialog dialog, boolean visible) {
        for (int i = 0; i < 18; i++) {
            if (dialog.slots[i] != -1) {
                int node;
                setNodeActive(node = dialog.slots[i], visible);
            }
        }
        dialog.visible = visible;
        int arrow1;
        int arrow2;
        int arrow3;
        int arrow4;
        if (dialog.visible && dialog.autoMode && dialog.slots[12] != -1 && accumulateNodeX(arrow1 = dialog.slots[12], 0) > -20 && accumulateNodeX(arrow2 = dialog.slots[12], 0) < 240
                && accumulateNodeY(arrow3 = dialog.slots[12], 0) > -22 && accumulateNodeY(arrow4 = dialog.slots[12], 0) < 237) {
            setScrollInputFlags(-1, true);
        } else {
            setScrollInputFlags(0, true);
        }
        int selected = -1;
        // In game state 1 the previous selection is restored, falling back to lastSlot when
        // nothing is selected.
        if (inputState == 1 && visible) {
            if (dialog.selectedSlot != -1) {
                selected = dialog.selectedSlot;
            } else {
                selected = dialog.lastSlot;
            }
            setSelection(dialog, selected, false);
            setDefaultFocusNode(selected);
            if (selected != -1 && getNodeDataValue(getNodeParent(selected), 0) == 1) {
                scrollListToItem(getNodeParent(selected), selected, false);
            }
        }
        // Any path that leaves nothing selected also clears the active node.
        if (selected == -1) {
            setDefaultFocusNode(-1);
        }
    }

    private static int nextState(Dialog dialog) {
        // The state advances one step at a time and stays at 4.
        if (dialog.state < 4) {
            return dialog.state + 1;
        }
        return dialog.state;
    }

    private static int addActor(Dialog dialog, int itemId) {
        ScreenItem item;
        // Returns the index of the new actor; spriteCount returns to 0 only through clearSlot or
        // clearSlotArrays.
        resetTween(item = dialog.actors[dialog.spriteCount++]);
        item.nodeId = itemId;
        return dialog.spriteCount - 1;
    }

    private static void clearAllActors(Dialog dialog) {
        for (int i = 0; i < 20; i++) {
            resetTween(dialog.actors[i]);
            dialog.xs[i] = 0;
            dialog.ys[i] = 0;
            dialog.ws[i] = 0;
            dialog.hs[i] = 0;
        }
    }

    private static void captureActorKeyPositions(Dialog dialog, int mode, int dx, int dy) {
        for (int i = 0; i < dialog.spriteCount; i++) {
            ScreenItem item = dialog.actors[i];
            int x = getNodeX(dialog.actors[i].nodeId) + dx;
            int y = getNodeY(dialog.actors[i].nodeId) + dy;
            int px = x;
            int m = mode;
            ScreenItem target = item;
            // Mode 0 sets the tween start, 1 its middle point and 2 its end; any other mode leaves
            // the tween untouched.
            switch (m) {
                case 0:
                    target.x0 = px;
                    target.y0 = y;
                    break;
                case 1:
                    target.x1 = px;
                    target.y1 = y;
                    break;
                case 2:
                    target.x2 = px;
                    target.y2 = y;
                    break;
                default:
                    break;
            }
        }
    }

    private static void setActorsPosition(Dialog dialog, int pos) {
        for (int i = 0; i < dialog.spriteCount; i++) {
            ScreenItem item;
            // pos is a key position (0 entry, 1 shown, 2 exit), so each actor jumps to that key
            // (setActorFrame), not a tween step by pos milliseconds.
            setActorFrame(item = dialog.actors[i], pos);
            drawActor(item);
        }
    }

    private static void startStaggeredActorTweens(Dialog dialog, int x, int y, int step, boolean reverse) {
        // With reverse set, actors are laid out from the last one to the first.
        int start = !reverse ? 1 : 0;
        int stepY = step;
        int baseY = y;
        int baseX = x;
        Dialog self = dialog;
        if (dialog.spriteCount != 0) {
            int left = 0;
            int right = 0;
            for (int i = 0; i < self.spriteCount; i++) {
                ScreenItem item;
                int sel;
                switch (sel = getTransitionGroup(item = self.actors[i], !isInGame && isGameLoaded)) {
                    case 0:
                        left++;
                        break;
                    case 1:
                        right++;
                        break;
                    default:
                        break;
                }
            }
            // Share the distance between both groups in proportion to their sizes.
            int i = right * baseY / (right + left);
            int j = left * baseY / (right + left);
            int rightStep = right > 0 ? computeStaggeredTweenLength(i, right, 102) : 0;
            int leftStep = left > 0 ? computeStaggeredTweenLength(j, left, 921) : 0;
            int acc = 0;
            int prev = 0;
            int from;
            int to;
            int inc;
            if (start != 0) {
                from = 0;
                to = self.spriteCount;
                inc = 1;
            } else {
                from = self.spriteCount - 1;
                to = -1;
                inc = -1;
            }
            for (int k = from; k != to; k += inc) {
                ScreenItem item;
                int itemId = getNodeDataValue((item = self.actors[k]).nodeId, 0);
                int sel = getTransitionGroup(item, !isInGame && isGameLoaded);
                int delta = 0;
                int step2 = 0;
                switch (sel) {
                    case 0:
                        step2 = leftStep;
                        // Fixed-point scaling with 10 fractional bits, so delta is about prev *
                        // 103 / 1024; for prev = 50, 51200 * 103 >> 10 is 5150, and >> 10 gives 5.
                        delta = (int) ((long) (prev << 10) * 103 >> 10) >> 10;
                        break;
                    case 1:
                        step2 = rightStep;
                        delta = (int) ((long) (prev << 10) * 922 >> 10) >> 10;
                        break;
                    default:
                        break;
                }
                acc += delta;
                int kind = itemId;
                int weight;
                switch (kind) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 19:
                    case 20:
                    case 21:
                        // Items of these kinds get weight 6 and all others 4.
                        weight = 6;
                        break;
                    default:
                        weight = 4;
                        break;
                }
                int w = weight;
                // the weight is the tween's easing curve (6 easedRatio, 4 the default ease-in)
                item.easing = w;
                startActorTween(item, baseX, step2 << 10 >> 10, acc + stepY);
                prev = step2;
            }
        }
        Dialog done = dialog;
        setDialogTransitionLayout(dialog, true);
    }

    private static boolean tryMoveActors(Dialog dialog, int pos) {
        int moved = 0;
        int total = 0;
        if (dialog.state != 2) {
            for (int i = 0; i < dialog.spriteCount; i++) {
                ScreenItem item;
                int done;
                // An actor whose tween has run out (remaining 0) has arrived.
                if ((done = (item = dialog.actors[i]).remaining == 0 ? 1 : 0) == 0 && updateTween(item, pos)) {
                    total = 1;
                    done = 1;
                }
                drawActor(item);
                if (done != 0) {
                    moved++;
                }
            }
        }
        // Returns true only when every actor is finished and at least one finished on this call,
        // so actors with motion 0 alone never report completion; in state 2 nothing is counted and
        // the result is false.
        if (moved == dialog.spriteCount && total != 0) {
            Dialog self = dialog;
            setDialogTransitionLayout(dialog, false);
            return true;
        }
        return false;
    }

    private static void drawActor(ScreenItem item) {
        if (getNodeDataValue(getNodeParent(item.nodeId), 0) != 2) {
            setNodeBounds(item.nodeId, item.x, item.y, getNodeWidth(item.nodeId), getNodeHeight(item.nodeId));
            return;
        }
        int itemNode = item.nodeId;
        int itemX = item.x;
        int itemY = item.y;
        int x = itemX;
        int id = itemNode;
        int parent;
        // Under a type-2 parent whose tile value 6 is 0, children are kept relative to the
        // parent's offset in tile values 2 and 3, so the offset is added back here.
        if (getNodeDataValue(parent = getNodeParent(itemNode), 6) == 0) {
            setNodeBounds(id, getNodeDataValue(parent, 2) + x, getNodeDataValue(parent, 3) + itemY, getNodeWidth(id), getNodeHeight(id));
            return;
        }
        setNodeBounds(id, x, itemY, getNodeWidth(id), getNodeHeight(id));
    }

    private static void setDialogTransitionLayout(Dialog dialog, boolean restore) {
        for (int i = 0; i < 18; i++) {
            int node;
            if ((node = dialog.slots[i]) != -1) {
                // Type-1 nodes get flag 64 while not restoring; type-2 nodes are resized to the
                // full screen or to their stored rectangle in tile values 2 to 5.
                if (getNodeDataValue(node, 0) == 1) {
                    setItemFlags(node, 64, !restore);
                } else if (getNodeDataValue(node, 0) == 2) {
                    boolean restoreCopy = restore;
                    int id = node;
                    int flipped;
                    // Tile value 6 records whether the children hold absolute coordinates (1) or
                    // coordinates relative to the node's stored offset (0); it is written only
                    // after the children are shifted, so a repeat call with the same flag does
                    // nothing.
                    if ((flipped = restore ? 0 : 1) != getNodeDataValue(id, 6)) {
                        int offX;
                        int offY;
                        if (restore) {
                            offX = getNodeDataValue(id, 2);
                            offY = getNodeDataValue(id, 3);
                            setNodeBounds(id, 0, 0, 240, 237);
                        } else {
                            offX = -getNodeDataValue(id, 2);
                            offY = -getNodeDataValue(id, 3);
                            setNodeBounds(id, getNodeDataValue(id, 2), getNodeDataValue(id, 3), getNodeDataValue(id, 4), getNodeDataValue(id, 5));
                        }
                        int childIndex = 0;
                        int child = layers[getNodeSlot(id)].childCount > 0 ? layers[getNodeSlot(id)].children[0] : -1;
                        while (true) {
                            int cur = child;
                            if (childIndex >= layers[getNodeSlot(id)].childCount) {
                                break;
                            }
                            setNodeBounds(cur, getNodeX(cur) + offX, getNodeY(cur) + offY, getNodeWidth(cur), getNodeHeight(cur));
                            int[] ids = layers[getNodeSlot(id)].children;
                            childIndex++;
                            child = ids[childIndex % layers[getNodeSlot(id)].childCount];
                        }
                        setNodeDataValue(id, 6, flipped);
                    }
                }
            }
        }
    }

    private static boolean isActive(Dialog dialog) {
        // A slot counts as active when count is positive or flag3 is set.
        if (dialog.count <= 0 && !dialog.flag3) {
            return false;
        }
        return true;
    }

	private static void buildTextPopup(Dialog dialog, String text, boolean twoButtons) {
		// Text width is fifteen "X" widths plus 110, capped at 226, less 28 for padding. For an
		// "X" 6 wide: 200 − 28 = 172.
		int textWidth = min(measureText(4, "X") * 15 + 110, 226) - 28;
		int textHeight = measureText(text, textWidth);
		if(dialog.slots[11] != -1) {
			closePopup(dialog);
		}
		int style = dialog.slots[16];
		int top = 7;
		int bottom = 230;
		// Two buttons with a row height whose 0x32 bits equal 16 push the top down to 52.
		if(twoButtons && ((getCornerButtonAnchor(false) & 0x32) == 16 || (getCornerButtonAnchor(true) & 0x32) == 16)) {
			top = 52;
		}
		// Bottom drops to 185 unless there are two buttons and neither row gives 32.
		if(!twoButtons || (getCornerButtonAnchor(false) & 0x32) == 32 || (getCornerButtonAnchor(true) & 0x32) == 32) {
			bottom = 185;
		}
		// Box height is text plus 14, clamped to the space between top and bottom, at most 223.
		int boxHeight = clamp(textHeight + 14, 0, bottom - top);
		int boxWidth = textWidth + 14;
		int panel = addAnchoredNode(39, style, 0, 0, 240, 237, 20, false, 2);
		int secondButton = -1;
		int firstButton;
		if(twoButtons) {
			setItemFlags(firstButton = addTextNode(37, panel, -1, "", getCornerButtonCoordinate(true, false, 26), getCornerButtonCoordinate(true, true, 26), 45, 45, 3, 6), 128, false);
			setItemFlags(secondButton = addTextNode(38, panel, -1, "", getCornerButtonCoordinate(false, false, 26), getCornerButtonCoordinate(false, true, 26), 45, 45, 3, 6), 128, false);
		} else {
			setItemFlags(firstButton = addTextNode(37, panel, -1, "", getNodeWidth(panel) >> 1, getNodeHeight(panel) - 26, 45, 45, 3, 6), 128, false);
		}
		int box = addAnchoredNode(0, panel, 120, bottom, boxWidth, boxHeight, 33, true, 2);
		int textNode = addTextWidget(box, "", 7, 7, getNodeWidth(box) - 14, getNodeHeight(box) - 14, 20, 3);
		int upArrow = addCenteredIcon(panel, box, 0, 17, true, 6);
		int downArrow = addCenteredIcon(panel, box, 0, 18, false, 6);
		// nodeIds[11] being -1 marks that no panel exists. The update code tests it before
		// sliding.
		dialog.slots[10] = panel;
		dialog.slots[11] = textNode;
		dialog.slots[12] = upArrow;
		dialog.slots[13] = downArrow;
		dialog.slots[14] = firstButton;
		dialog.slots[15] = secondButton;
		dialog.dirty = true;
		// This must come after nodeIds[11] is set, since it draws into that node.
		layoutNodeLabel(dialog.slots[11], text);
	}

	private static void setPopupText(Dialog dialog, int textIndex, boolean twoButtons) {
		dialog.textIndex = textIndex;
		// Any queued follow-up text is dropped, and -1 tears the panel down.
		dialog.nextTextIndex = -1;
		dialog.nextFlag = false;
		if(textIndex != -1) {
			buildTextPopup(dialog, texts[textIndex], twoButtons);
			return;
		}
		if(dialog.slots[11] != -1) {
			closePopup(dialog);
		}
	}

	// Starts sliding the panel in or out; returns true once a slide in the same direction has finished.
	private static boolean setShown(Dialog dialog, boolean shown) {
		if(dialog.visible != shown) {
			dialog.visible = shown;
			dialog.slideDuration = 500;
			// Reversing mid-slide keeps the elapsed part. If a show has 200 ms left and is
			// reversed, the hide starts with 300 ms left. A fresh call with slideTime 0 gets the
			// full 500.
			dialog.slideTime = dialog.slideDuration - dialog.slideTime;
			return false;
		}
		// Returns true only when the direction is unchanged and the slide has run out. A call that
		// flips the direction always returns false.
		if(dialog.slideTime <= 0) {
			return true;
		}
		return false;
	}

	private static void updateSlide(Dialog dialog) {
		if(dialog.slots[11] != -1) {
			// slideTime never goes below 0. The done checks rely on it reaching exactly 0.
			dialog.slideTime -= frameDeltaMs;
			if(dialog.slideTime < 0) {
				dialog.slideTime = 0;
			}
			layoutSlide(dialog);
		}
	}

	private static void layoutSlide(Dialog dialog) {
		int progress = easedRatio(dialog.slideDuration - dialog.slideTime, dialog.slideDuration);
		if(dialog.visible) {
			// 242688 is 237 << 10, so a progress of 1024 moves the full 237. Shown slides from 474
			// up to 237 and hidden slides from 237 down to 474.
			dialog.positionY = 474 + ((int) (-242688L * progress >> 10) >> 10);
		} else {
			dialog.positionY = 237 + ((int) (242688L * progress >> 10) >> 10);
		}

		// Once a hide finishes, a queued text is built and slid back in. With nothing queued, the
		// layout is torn down.
		if(dialog.slideTime <= 0 && !dialog.visible) {
			if(dialog.nextTextIndex != -1) {
				setPopupText(dialog, dialog.nextTextIndex, dialog.nextFlag);
				setShown(dialog, true);
			} else {
				setPopupText(dialog, -1, false);
			}
		}

		int panelNode;
		if((panelNode = dialog.slots[10]) != -1) {
			// The panel's bottom edge sits at positionY.
			setNodeBounds(panelNode, getNodeX(panelNode), dialog.positionY - getNodeHeight(panelNode), getNodeWidth(panelNode), getNodeHeight(panelNode));
		}
	}

	// Moves particles left and respawns those that leave the field on its right side.
	private static void moveParticles(ParticleField field, int elapsed) {
		// Zero or negative elapsed gives scale 0, so nothing moves. scale is seconds in 1/1024
		// units: 16 ms gives 16 and 1000 ms gives 1024.
		int fixedTime = elapsed > 0 ? elapsed << 10 : 1;
		int scale = (int) (((long) fixedTime << 10) / 1024000L);
		for(int i = 0; i < field.particles.length; i++) {
			Particle particle = field.particles[i];
			int speed = (int) ((long) particle.speedScale * field.speeds[particle.layer] >> 10);
			// Particles drift left by speed × seconds. speed is speedScale × layer speed / 1024.
			particle.x -= (int) ((long) speed * scale >> 10);
			if(particle.x < field.left) {
				particle.x = field.left + field.width;
				// field.height must be non-zero or the modulo throws.
				particle.y = field.top + nextRandom() % field.height;
			}
		}
	}

	private static void setBuildingState(Building building, int i) {
		building.state = i;
		building.nextState = -1;
		building.timer = -1;
	}

	private static void setCooldownState(Cooldown cooldown, int i) {
		cooldown.state = i;
		cooldown.nextState = -1;
		cooldown.timer = 0;
	}

	private static void setPathState(Path path, int i) {
		path.state = i;
		path.nextState = -1;
		path.timer = 0;
		path.progress = 0;
	}

	private static void resetWorldMap() {
		worldState.running = false;
		worldState.deadEnd = true;
		worldState.paused = false;
		worldState.loadedSections = 0;
		worldState.cameraX = 0;
		worldState.cameraY = 0;
		worldState.scrollTargetX = 0;
		worldState.scrollTargetY = 0;
		worldState.scrollStartX = 0;
		worldState.scrollStartY = 0;
		worldState.scrollTime = 0;
		worldState.scrollDuration = 0;
		worldState.velocityX = 0;
		worldState.velocityY = 0;
		worldState.minCameraX = 0;
		worldState.minCameraY = 0;
		worldState.maxCameraX = 0;
		worldState.maxCameraY = 0;
		worldState.offsetX = 0;
		worldState.offsetY = 0;
		worldState.dragging = false;
		worldState.dragDistance = 0;
		worldState.lastPointerX = -1;
		worldState.lastPointerY = -1;
		worldState.spriteCount = 0;
		worldState.buildingCount = 0;
		worldState.cooldownCount = 0;
		worldState.bubbleCount = 0;
		worldState.pathCount = 0;
		worldState.animationCount = 0;
		worldState.needsRedraw = false;
		worldState.pointerHigh = false;
		// The text panel slide: updateWorldMap counts panelTimeLeft down and calls
		// setMapPanelShown/updateMapPanelSlide, which divides by panelDuration, hence 1 and not 0 here.
		worldState.panelY = 0;
		worldState.panelTimeLeft = 0;
		worldState.panelDuration = 1;
		worldState.currentText = -1;
		worldState.pendingText = -1;
		worldState.closing = false;
		worldState.panelShowing = false;
		// The map selection (id, kind) that selectTarget keeps: a long drag drops both with
		// setMapPanelText(-1), the selection's label. -1 is "nothing selected" for drawWorldMap and
		// handleDirectionalKey.
		worldState.selectedIndex = -1;
		worldState.selectedKind = -1;
		worldState.clock = 0;
		// Only ever cleared (showDialog): the text panel comes in by itself on a fresh map.
		worldState.panelEnabled = true;
	}

	private static int spawnBubble(int kind, int x, int y, int delay) {
		// With the pool full this returns -1. The search below then always finds a slot as long as
		// bubbleCount matches the active flags.
		if(worldState.bubbleCount >= 20) {
			return -1;
		}

		int slot = -1;

		for(int index = 0; index < 20; index++) {
			if(!worldState.bubbles[index].active) {
				Bubble bubble = worldState.bubbles[index];
				bubble.active = false;
				bubble.kind = -1;
				bubble.x = 0;
				bubble.y = 0;
				bubble.time = -1;
				bubble.popTime = -1;

				worldState.bubbles[index].active = true;

				worldState.bubbleCount++;

				slot = index;
				break;
			}
		}

		Bubble bubble = worldState.bubbles[slot];
		bubble.kind = kind;
		bubble.x = x;
		bubble.y = y;
		// time counts down from delay + 88, and command 1027 is sent when it drops past 262. With
		// a delay of 174 or less the start is already at or below 262, so that command is never
		// sent for this bubble.
		bubble.time = delay + 88;
		bubble.popTime = 262;

		return slot;
	}

	/**
	 * This does not check the active flag. Call it only for an active slot, or bubbleCount drifts.
	 */
	private static void freeBubble(int i) {
		worldState.bubbles[i].active = false;
		worldState.bubbleCount--;
	}

	private static void freeAllBubbles() {
		for(int i = 0; i < 20; i++) {
			if(worldState.bubbles[i].active) {
				freeBubble(i);
			}
		}
	}

	private static boolean isDeadEnd() {
		return worldState.deadEnd;
	}

	private static void loadLevel() {
		// Read sprite data.
		int pos = 0;
		// The count comes first. Each sprite is type, x, x scale, y, y scale, gate and link
		// count, followed by target/cooldown pairs.
		int[] spriteData = loadResourceInts(1, 0, 1084, null);
		pos++;
		int spriteTotal = spriteData[0];

		for(int i = 0; i < spriteTotal; i++) {
			Sprite s = worldState.sprites[worldState.spriteCount];

			s.type = -1;
			s.x = 0;
			s.y = 0;
			s.gateId = -1;
			s.parent = -1;
			s.level = -1;
			s.nextLevel = -1;
			s.levelTimer = -1;
			s.open = false;
			s.opening = false;
			s.openTimer = -1;
			s.active = false;
			s.activating = false;
			s.activateTimer = -1;
			for(int j = 0; j < 2; j++) {
				s.paths[j].target = -1;
				s.paths[j].cooldown = -1;
			}
			s.linkCount = 0;

			// Link targets and parent indices are absolute indices into sprites, so loading
			// assumes spriteCount started at 0.
			s = worldState.sprites[worldState.spriteCount++];

			int spriteType = spriteData[pos++];
			int xValue = spriteData[pos++];
			int xScale = spriteData[pos++];
			int yValue = spriteData[pos++];
			int yScale = spriteData[pos++];
			int pathStart = spriteData[pos++];
			int links = spriteData[pos++];

			while(links-- > 0) {
				int target = spriteData[pos++];
				int cooldown = spriteData[pos++];

				s.paths[s.linkCount].target = target;
				s.paths[s.linkCount].cooldown = cooldown;
				s.linkCount++;
			}

			s.type = spriteType;
			s.parent = -1;
			// Coordinates are scaled to 480; 1 of 2 gives 240. A zero scale throws
			// ArithmeticException.
			s.x = xValue * 480 / xScale;
			s.y = yValue * 480 / yScale;
			// The sixth int is the node's gate (-1 none): the flag itemState tests in completedFlags.
			s.gateId = pathStart;
		}

		for(int j = 0; j < spriteTotal; j++) {
			for(int k = 0; k < worldState.sprites[j].linkCount; k++) {
				// A sprite linked from several sprites keeps the last linker as parent.
				worldState.sprites[worldState.sprites[j].paths[k].target].parent = j;
			}
		}

		// Read buildings data.
		int buildingPos = 0;
		int[] buildingData = loadResourceInts(1, 1084, 224, null);
		buildingPos++;
		int buildingTotal = buildingData[0];
		for(int i = 0; i < buildingTotal; i++) {
			int type = buildingData[buildingPos++];
			int xValue = buildingData[buildingPos++];
			int xScale = buildingData[buildingPos++];
			int yValue = buildingData[buildingPos++];
			int yScale = buildingData[buildingPos++];

			Building building = worldState.buildings[worldState.buildingCount];

			building.x = 0;
			building.y = 0;
			building.type = -1;
			building.state = -1;
			building.nextState = -1;
			building.timer = -1;

			building = worldState.buildings[worldState.buildingCount++];

			building.type = type;
			building.x = xValue * 480 / xScale;
			building.y = yValue * 480 / yScale;
		}

		// Read cooldown data, four values per entry.
		int cooldownPos = 0;
		int[] cooldownData = loadResourceInts(1, 4916, 432, null);
		// Any values past a multiple of four are ignored.
		int cooldownTotal = cooldownData.length / 4;
		for(int i = 0; i < cooldownTotal; i++) {
			int xValue = cooldownData[cooldownPos++];
			int xScale = cooldownData[cooldownPos++];
			int yValue = cooldownData[cooldownPos++];
			int yScale = cooldownData[cooldownPos++];

			Cooldown cooldown = worldState.cooldowns[worldState.cooldownCount];
			cooldown.id = worldState.cooldownCount;
			cooldown.state = 0;
			cooldown.nextState = -1;

			cooldown = worldState.cooldowns[worldState.cooldownCount++];
			cooldown.x = xValue * 480 / xScale;
			cooldown.y = yValue * 480 / yScale;
		}

		// Read paths data.
		try {
			// Any failure, including a path whose from-to pair has no matching link (linkIndex
			// -1), jumps to the catch. Paths not yet read stay null.
			openStream("b1", 1308L);
			worldState.pathCount = resourceStream.readInt();
			worldState.paths = new Path[worldState.pathCount];
			worldState.activePaths = new int[worldState.pathCount];
			for(int i = 0; i < worldState.pathCount; i++) {
				int fromNode = resourceStream.readInt();
				int toNode = resourceStream.readInt();
				int pointCount = resourceStream.readInt();

				worldState.paths[i] = new Path();
				Path path = worldState.paths[i];
				path.state = -1;
				path.nextState = -1;
				path.pointCount = pointCount;
				path.fromNode = fromNode;
				path.toNode = toNode;
				// Points are stored interleaved as x, y.
				path.points = new int[pointCount << 1];

				for(int point = 0; point < pointCount; point++) {
					int xValue = resourceStream.readInt();
					int xScale = resourceStream.readInt();
					int yValue = resourceStream.readInt();
					int yScale = resourceStream.readInt();
					worldState.paths[i].points[point << 1] = xValue * 480 / xScale;
					worldState.paths[i].points[(point << 1) + 1] = yValue * 480 / yScale;
				}

				Sprite from = worldState.sprites[fromNode];
				int linkIndex = -1;
				for(int link = 0; link < from.linkCount; link++) {
					if(toNode == from.paths[link].target) {
						linkIndex = link;
						break;
					}
				}
				from.paths[linkIndex].path = i;
				// activePaths starts as all -1, so the path loop in updateWorldMap stops at once until
				// an entry is set.
				worldState.activePaths[i] = -1;
			}
			closeStream();
		} catch(Exception ex) {
		}

		// Apply saved progress. Node i is level i: its saved record is progress.levels[i], the one
		// mainSave stores and finishLevel raises (score, time medal, perfect medal). The map shows
		// that state until finishLevel's effects 10, 11 and 12 move the shown copy up to it.
		for(int i = 0; i < worldState.spriteCount; i++) {
			Sprite sprite = worldState.sprites[i];
			sprite.level = progress.levels[i].score;
			sprite.open = progress.levels[i].timeMedal;
			sprite.active = progress.levels[i].perfectMedal;
		}

		for(int i = 0; i < worldState.buildingCount; i++) {
			// 1 << i is an int shift, so only 32 distinct building bits exist; i is taken mod 32.
			if((progress.buildingMask & 1 << i) != 0) {
				worldState.buildings[i].state = 1;
			} else {
				worldState.buildings[i].state = 0;
			}
		}

		for(int spriteIndex = 0; spriteIndex < worldState.spriteCount; spriteIndex++) {
			for(int spriteLinkIndex = 0; spriteLinkIndex < worldState.sprites[spriteIndex].linkCount; spriteLinkIndex++) {
				int pathIndex = worldState.sprites[spriteIndex].paths[spriteLinkIndex].path;

				if(pathIndex != -1) {
					int targetIndex = worldState.sprites[spriteIndex].paths[spriteLinkIndex].target;
					int targetLevel = worldState.sprites[targetIndex].level;
					// Target level 0 or less gives zone 0, levels 1–2 give 1, and higher gives 2.
					int zoneState = targetLevel <= 0 ? 0 : targetLevel <= 2 ? 1 : 2;

					setPathState(worldState.paths[pathIndex], zoneState);
				}
			}
		}

		// All cooldowns are cleared before the loop below sets some to 1. Reversing the two loops
		// would lose those settings.
		for(int cooldownSlot = 0; cooldownSlot < worldState.cooldownCount; cooldownSlot++) {
			setCooldownState(worldState.cooldowns[cooldownSlot], 0);
		}

		for(int sourceSpriteIndex = 0; sourceSpriteIndex < worldState.spriteCount; sourceSpriteIndex++) {
			for(int sourceLinkIndex = 0; sourceLinkIndex < worldState.sprites[sourceSpriteIndex].linkCount; sourceLinkIndex++) {
				int targetIndex = worldState.sprites[sourceSpriteIndex].paths[sourceLinkIndex].target;
				int cooldownIndex;

				if(worldState.sprites[targetIndex].level > 1 && (cooldownIndex = worldState.sprites[sourceSpriteIndex].paths[sourceLinkIndex].cooldown) != -1) {
					setCooldownState(worldState.cooldowns[cooldownIndex], 1);
				}
			}
		}
	}

	private static void buildVisibleList() {
		int index = 0;

		for(int i = 0; i < worldState.animationCount; i++) {
			// Animations at x under 480 are on side 0 and the rest on side 1. Bit n of
			// visibleSides enables side n.
			int side = worldState.animations[i].x < 480 ? 0 : 1;

			if((worldState.loadedSections & (1 << side)) != 0) {
				worldState.visibleAnimations[index++] = i;
			}
		}

		// The tail is filled with -1 so updateWorldMap skips stale indices.
		for(int i = index; i < worldState.animationCount; i++) {
			worldState.visibleAnimations[i] = -1;
		}
	}

	private static void updateWorldMap() {
		if(worldState.running) {
			// Command 257 is requested again every frame until it is current. The map stays open
			// under a level (isInGame), whose music (258..265) it would take back at once.
			if(257 != currentCommand && !isInGame) {
				requestSoundCommand(257, 0, false, true);
			}

			runScriptQueue();
		}

		if(worldState.running) {
			int pointX = pointerCurrentX;
			int pointY = pointerCurrentY;

			if(worldState.dragging) {
				worldState.dragTime += frameDeltaMs;
				int dx = pointX - worldState.lastPointerX;
				int dy = pointY - worldState.lastPointerY;
				// This sums the squared step of each frame, not the straight-line distance. Two
				// moves of 5 give 50 and cancel the press, although a single 7-pixel move gives
				// exactly 49 and does not.
				worldState.dragDistance += dx * dx + dy * dy;
				// Velocity is the opposite of the pointer step, in 1/1024 units per frame, so the
				// camera follows the finger.
				worldState.velocityX = -(dx << 10);
				worldState.velocityY = -(dy << 10);

				// A drag that moved far enough cancels the pressed item.
				if(worldState.dragDistance > 49) {
					worldState.selectedIndex = -1;
					worldState.selectedKind = -1;
					setMapPanelText(-1);
				}

				worldState.lastPointerX = pointX;
				worldState.lastPointerY = pointY;
			}
			// A scripted scroll overrides drag velocity and lands exactly on the target when its
			// time runs out.
			if(worldState.scrollTime > 0) {
				worldState.scrollTime -= frameDeltaMs;
				if(worldState.scrollTime <= 0) {
					worldState.scrollTime = 0;
					worldState.cameraX = worldState.scrollTargetX;
					worldState.cameraY = worldState.scrollTargetY;
				} else {
					int r = computeSmoothStep(worldState.scrollDuration - worldState.scrollTime, worldState.scrollDuration);
					worldState.cameraX = worldState.scrollStartX + (int) ((long) (worldState.scrollTargetX - worldState.scrollStartX) * r >> 10);
					worldState.cameraY = worldState.scrollStartY + (int) ((long) (worldState.scrollTargetY - worldState.scrollStartY) * r >> 10);
				}
				worldState.velocityX = 0;
				worldState.velocityY = 0;
			} else {
				// Speeds under 256 stop dead, and speeds are capped at ±51200 per frame.
				if(abs(worldState.velocityX) < 256) {
					worldState.velocityX = 0;
				} else if(worldState.velocityX > 51200) {
					worldState.velocityX = 51200;
				} else if(worldState.velocityX < -51200) {
					worldState.velocityX = -51200;
				}
				if(abs(worldState.velocityY) < 256) {
					worldState.velocityY = 0;
				} else if(worldState.velocityY > 51200) {
					worldState.velocityY = 51200;
				} else if(worldState.velocityY < -51200) {
					worldState.velocityY = -51200;
				}
				worldState.cameraX += worldState.velocityX;
				worldState.cameraY += worldState.velocityY;
				if(!worldState.dragging) {
					// Friction grows with the square of the speed.
					int timeValue = (int) (((long) (frameDeltaMs << 10) << 10) / 1024000L);
					int vPower1 = (int) (((long) abs(worldState.velocityX) << 10) / 51200L);
					int vPower2 = (int) (((long) abs(worldState.velocityY) << 10) / 51200L);
					int deceleration = (int) (256000L * timeValue >> 10);
					int slowdownFactor1 = (int) ((long) deceleration * vPower1 >> 10);
					int slowdownFactor2 = (int) ((long) deceleration * vPower2 >> 10);
					slowdownFactor1 = (int) ((long) slowdownFactor1 * slowdownFactor1 >> 10);
					slowdownFactor2 = (int) ((long) slowdownFactor2 * slowdownFactor2 >> 10);

					// The fixed 16 keeps a slow glide losing speed. The branches below stop
					// velocity at zero instead of letting it change sign.
					slowdownFactor1 += 16;
					slowdownFactor2 += 16;
					if(worldState.velocityX < 0) {
						if((worldState.velocityX + slowdownFactor1) > 0) {
							worldState.velocityX = 0;
						} else {
							worldState.velocityX += slowdownFactor1;
						}
					} else if((worldState.velocityX - slowdownFactor1) < 0) {
						worldState.velocityX = 0;
					} else {
						worldState.velocityX -= slowdownFactor1;
					}
					if(worldState.velocityY < 0) {
						if(worldState.velocityY + slowdownFactor2 > 0) {
							worldState.velocityY = 0;
						} else {
							worldState.velocityY += slowdownFactor2;
						}
					} else if((worldState.velocityY - slowdownFactor2) < 0) {
						worldState.velocityY = 0;
					} else {
						worldState.velocityY -= slowdownFactor2;
					}
				}

				// Bounds are refreshed before the camera is clamped to them.
				initBounds();

				if(worldState.cameraX < worldState.minCameraX) {
					worldState.cameraX = worldState.minCameraX;
					// Hitting an edge reverses the velocity at a quarter of its size, so 4096
					// becomes -1024.
					worldState.velocityX = (int) (worldState.velocityX * -256L >> 10);
				}

				if(worldState.cameraX > worldState.maxCameraX) {
					worldState.cameraX = worldState.maxCameraX;
					worldState.velocityX = (int) (worldState.velocityX * -256L >> 10);
				}

				if(worldState.cameraY < worldState.minCameraY) {
					worldState.cameraY = worldState.minCameraY;
					worldState.velocityY = (int) (worldState.velocityY * -256L >> 10);
				}

				if(worldState.cameraY > worldState.maxCameraY) {
					worldState.cameraY = worldState.maxCameraY;
					worldState.velocityY = (int) (worldState.velocityY * -256L >> 10);
				}
			}

			if(!worldState.deadEnd && worldState.closing) {
				setMapPanelShown(false);
			}
			if(worldState.pendingText != -1 && !worldState.closing) {
				setMapPanelShown(false);
			}
			if(worldState.panelTimeLeft > 0) {
				worldState.panelTimeLeft -= frameDeltaMs;
				if(worldState.panelTimeLeft <= 0) {
					worldState.panelTimeLeft = 0;
				}
			}

			updateMapPanelSlide();

			for(int visibleAnimationSlot = 0; visibleAnimationSlot < worldState.animationCount; visibleAnimationSlot++) {
				int animIndex = worldState.visibleAnimations[visibleAnimationSlot];

				if(animIndex == -1) {
					continue;
				}

				Animation animation = worldState.animations[animIndex];

				animation.frameTimer += frameDeltaMs;

				// This catches up several frames after a long tick. frameDuration must be positive
				// or this loop never ends, and frameCount must be non-zero.
				while(animation.frameTimer > animation.frameDuration) {
					animation.frameTimer -= animation.frameDuration;
					animation.frame = (animation.frame + 1) % animation.frameCount;
				}
			}

			worldState.clock += frameDeltaMs;

			for(int activeSpriteSlot = 0; activeSpriteSlot < worldState.spriteCount; activeSpriteSlot++) {
				// The active lists end at the first -1. Entries after it are never visited.
				int spriteIndex = worldState.activeSprites[activeSpriteSlot];

				if(spriteIndex == -1) {
					break;
				}

				Sprite sprite = worldState.sprites[spriteIndex];

				if(sprite.nextLevel != -1) {
					sprite.levelTimer -= frameDeltaMs;
					if(sprite.levelTimer < 0) {
						// Command 1047 is sent only when the old level is 1.
						if(sprite.level == 1)
							playCommandSound(1047, false);
						else
							playCommandSound(1052, false);
						sprite.level = sprite.nextLevel;
						sprite.nextLevel = -1;
						sprite.levelTimer = -1;
					}
				}
				if(sprite.opening) {
					sprite.openTimer -= frameDeltaMs;
					if(sprite.openTimer <= 0) {
						playCommandSound(1052, false);
						sprite.open = true;
						sprite.openTimer = -1;
						sprite.opening = false;
					}
				}
				if(sprite.activating) {
					sprite.activateTimer -= frameDeltaMs;
					if(sprite.activateTimer <= 0) {
						playCommandSound(1052, false);
						sprite.active = true;
						sprite.activateTimer = -1;
						sprite.activating = false;
					}
				}
			}

			for(int activeBuildingSlot = 0; activeBuildingSlot < worldState.buildingCount; activeBuildingSlot++) {
				int buildingIndex = worldState.activeBuildings[activeBuildingSlot];
				if(buildingIndex == -1) {
					break;
				}
				Building building = worldState.buildings[buildingIndex];
				if(building.nextState != -1) {
					building.timer -= frameDeltaMs;
					// Buildings switch when the timer goes below 0, while paths switch at 0 or
					// below.
					if(building.timer < 0) {
						playCommandSound(1052, false);
						setBuildingState(building, building.nextState);
					}
				}
			}

			for(int bubbleIndex = 0; bubbleIndex < 20; bubbleIndex++) {
				Bubble bubble = worldState.bubbles[bubbleIndex];
				if(bubble.active) {
					int nextTime = bubble.time - frameDeltaMs;
					// This is sent once, on the frame that time crosses popTime.
					if((bubble.time > bubble.popTime) && (nextTime <= bubble.popTime)) {
						playCommandSound(1027, false);
					}
					bubble.time = nextTime;
					// The bubble is freed only after time goes negative, so it is still active on
					// the frame time reaches exactly 0.
					if(bubble.time < 0) {
						freeBubble(bubbleIndex);
					}
				}
			}

			for(int activeCooldownSlot = 0; activeCooldownSlot < worldState.cooldownCount; activeCooldownSlot++) {
				int cooldownIndex = worldState.activeCooldowns[activeCooldownSlot];

				if(cooldownIndex == -1) {
					break;
				}

				Cooldown cooldown = worldState.cooldowns[cooldownIndex];

				if(cooldown.nextState != -1) {
					cooldown.timer -= frameDeltaMs;
					if(cooldown.timer < 0) {
						setCooldownState(cooldown, cooldown.nextState);
					}
				}
			}

			for(int activePathSlot = 0; activePathSlot < worldState.pathCount; activePathSlot++) {
				int pathIndex = worldState.activePaths[activePathSlot];

				if(pathIndex == -1) {
					break;
				}

				Path path = worldState.paths[pathIndex];

				if(path.nextState != -1) {
					path.timer -= frameDeltaMs;
					if(path.timer <= 0) {
						setPathState(path, path.nextState);
					}
				}
			}
		}
	}

    private static void drawWorldMap()
    {
        if (!worldState.levelActive) return;
        worldState.wasInteractive = worldState.interactive;
        // scroll offsets are fixed point with 10 fractional bits
        int gameCanvasX = 120 + (0 - (worldState.cameraX >> 10));
        int gameCanvasY = 147 + (0 - (worldState.cameraY >> 10));

        // The four tiles at 240-pixel offsets cover 0..480 in both axes.
        if ((worldState.loadedSections & 0x01) != 0) {
            drawSprite(571, gameCanvasX, gameCanvasY, 0x14, 0);
            drawSprite(572, gameCanvasX + 240, gameCanvasY, 0x14, 0);
            drawSprite(573, gameCanvasX, gameCanvasY + 240, 0x14, 0);
            drawSprite(574, gameCanvasX + 240, gameCanvasY + 240, 0x14, 0);
        }

        for (int j = 0; j < worldState.cooldownCount; j++) {
            int k = worldState.activeCooldowns[j];
            // Visible lists are packed at the front, and the first -1 ends them; setLevelActive
            // fills the unused tail with -1.
            if (k == -1) break;

            Cooldown cooldown = worldState.cooldowns[k];
            // The entry must be in state 0 and lie in a loaded map half (y < 480 is bit 0,
            // otherwise bit 1). With a timer running it blinks, shown for 128 of every 256 frames.
            if (cooldown.state == 0 && (worldState.loadedSections & 1 << (cooldown.y < 480 ? 0 : 1)) != 0 && (cooldown.timer == -1 || (frameTimeMs & 0xff) > 127))
                drawSprite(575 + cooldown.id, gameCanvasX + cooldown.x, gameCanvasY + cooldown.y, 0x14, 0);
        }

        for (int k = 0; k < worldState.pathCount; k++)
        {

            int l = worldState.activePaths[k];
            if (l == -1) break;
            Path path1 = worldState.paths[l];
            if (path1.state > 0)
            {
                int pathSprite = path1.state == 1 ? 632 : 631;
                for (int pointIndex = 0; pointIndex < path1.pointCount; pointIndex++)
                    drawSprite(pathSprite, gameCanvasX + path1.points[pointIndex << 1], gameCanvasY + path1.points[(pointIndex << 1) + 1], 0x14, 0);

            }
            if (path1.nextState > 0)
            {
                int revealSprite = path1.nextState == 1 ? 632 : 631;
                // No points are drawn until 262 ticks have passed since the reveal started (progress
                // is its length, timer what is left). After that one point is added per 100 ticks,
                // e.g. 462 elapsed ticks gives 1 + 200 / 100 = 3 points.
                int revealedPoints = 1 + (path1.progress - path1.timer < 262 ? -1 : (path1.progress - path1.timer - 262) / 100);
                for (int revealPointIndex = 0; revealPointIndex < revealedPoints; revealPointIndex++)
                    drawSprite(revealSprite, gameCanvasX + path1.points[revealPointIndex << 1], gameCanvasY + path1.points[(revealPointIndex << 1) + 1], 0x14, 0);

            }
        }

        for (int i1 = 0; i1 < worldState.buildingCount; i1++)
        {
            int buildingIndex = worldState.activeBuildings[i1];
            if (buildingIndex == -1) break;

            if (!(worldState.buildings[buildingIndex].state != 0)) drawSprite(608 + worldState.buildings[buildingIndex].type, gameCanvasX + worldState.buildings[buildingIndex].x, gameCanvasY + worldState.buildings[buildingIndex].y, 0x14, 0);
        }

        for (int animationSlot = 0; animationSlot < worldState.animationCount; animationSlot++)
        {
            int animationIndex = worldState.visibleAnimations[animationSlot];
            // Unlike the other lists, -1 here only skips a slot, so later entries are still drawn.
            if (animationIndex != -1)
            {
                Animation animation = worldState.animations[animationIndex];
                drawSprite(animation.baseFrame + animation.frame, gameCanvasX + animation.x, gameCanvasY + animation.y, 0x03, 0);
            }
        }

        // The mask wraps the index at 512, and the +128 starts the phase a quarter of that range
        // later. The value is (entry >> 4) * 8 >> 10, subtracted from 8. It lifts the selected
        // sprite at line 132, and selectTarget restarts it by zeroing selectionTimer.
        int selectionLift = 8 - ((int) ((long) (sineValues[(worldState.selectionTimer >> 3) + 128 & 0x1ff] >> 4) << 13 >> 10) >> 10);
        // 17408 / 1024 is 17, so this is about (entry >> 4) * 17 / 1024 + 8. For example, an entry
        // of 16384 gives 17 + 8 = 25. The phase moves once every two frames.
        int markerBounce = ((int) ((sineValues[frameTimeMs >> 1 & 0x1ff] >> 4) * 17408L >> 10) >> 10) + 8;
        int selectionX = 0;
        int selectionY = 0;
        if (worldState.selectedIndex != -1)
        {
            selectionX = selectedX();
            selectionY = selectedY();
            if (worldState.selectedKind == 0)
                drawSprite(627, gameCanvasX + selectionX, gameCanvasY + selectionY, 0x03, 0);
        }

        for (int activeSpriteSlot = 0; activeSpriteSlot < worldState.spriteCount; activeSpriteSlot++)
        {
            int spriteIndex = worldState.activeSprites[activeSpriteSlot];
            if (spriteIndex == -1) break;
            if (worldState.sprites[spriteIndex].level != 0)
            {
                Sprite sprite = worldState.sprites[spriteIndex];
                int spriteScreenX = gameCanvasX + sprite.x;
                int spriteScreenY = gameCanvasY + sprite.y;
                if (worldState.selectedIndex == spriteIndex && worldState.selectedKind == 0)
                    spriteScreenY -= selectionLift >> 1;
                int levelSprite;
                if (sprite.level == 1)
                    levelSprite = 602;
                else
                if (sprite.level < 5)
                {
                    // ping-pong through four animation frames
                    int pingPongStep = (102 * (frameTimeMs & 0xffffff) / 10000) % 8;
                    // pingPongStep 0..3 gives 603..606 and pingPongStep 4..7 gives 606..603, so the sequence runs
                    // forward and then back with no jump.
                    levelSprite = 603 + (pingPongStep < 4 ? pingPongStep : 3 - (pingPongStep - 4));
                } else
                {
                    levelSprite = 607;
                }
                drawSprite(levelSprite, spriteScreenX, spriteScreenY, 0x14, 0);
                int k7;
                if (sprite.level == 2)
                    k7 = 630;
                else
                if (sprite.level == 3)
                    k7 = 629;
                else
                    k7 = -1;
                if (k7 != -1)
                    drawSprite(k7, spriteScreenX + 12, spriteScreenY, 0x21, 0);
                // The overlays below are drawn 2 pixels right of and 13 pixels above the sprite.
                spriteScreenX += 2;
                spriteScreenY -= 13;
                int overlayIndex;
                // Kinds 6 and up add overlay 619 + (kind - 6).
                if ((overlayIndex = sprite.level - 6) >= 0)
                    drawSprite(619 + overlayIndex, spriteScreenX, spriteScreenY, 0x14, 0);
                // open and active: the node's time and perfect medals as shown (effects 11 and
                // 12 set them after their timers).
                if (sprite.open)
                    drawSprite(624, spriteScreenX, spriteScreenY - 5, 0x14, 0);
                if (sprite.active)
                {
                    drawSprite(625, spriteScreenX + 10, spriteScreenY + 20, 0x28, 0);
                    drawSprite(626, spriteScreenX + 10, spriteScreenY + 20, 0x24, 0);
                }
            }
        }

        for (int bubbleIndex = 0; bubbleIndex < 20; bubbleIndex++)
        {
            Bubble bubble = worldState.bubbles[bubbleIndex];
            if (bubble.active && bubble.time <= bubble.popTime)
            {
                // The frame counts down as tick rises, e.g. limit 80 and tick 30 gives 8 * -50 /
                // -80 = 5. At tick 0 the result is 8, which the range check below skips.
                int k7 = 0 + 8 * (bubble.time - bubble.popTime) / (0 - bubble.popTime);
                if (k7 >= 0 && k7 < 8)
                    drawSprite(bubble.kind + k7, gameCanvasX + bubble.x, gameCanvasY + bubble.y, 0x03, 0);
            }
        }

        if ((worldState.selectedKind == 1 || worldState.selectedKind == 4) && worldState.selectedIndex != -1 && worldState.interactive)
            drawSprite(628, gameCanvasX + selectionX + (markerBounce >> 1), gameCanvasY + selectionY - 20 - markerBounce, 0x24, 0);
        // fill the area outside the 480x480 map and frame it
        boolean outsideFilled = false;
        int mapLeft = 120 + (0 - (worldState.cameraX >> 10));
        int mapTop = 147 + (0 - (worldState.cameraY >> 10));
        int mapRight = 120 + (480 - (worldState.cameraX >> 10));
        int mapBottom = 147 + (480 - (worldState.cameraY >> 10));
        bufferGraphics.setColor(0x14AFFC);
        if (mapLeft > 1)
        {
            bufferGraphics.fillRect(0, 0, mapLeft, 237);
            outsideFilled = true;
        }
        if (mapTop > 1)
        {
            bufferGraphics.fillRect(0, 0, 240, mapTop);
            outsideFilled = true;
        }
        if (mapRight < 237 + 1)
        {
            bufferGraphics.fillRect(mapRight, 0, 240 - mapRight, 237);
            outsideFilled = true;
        }
        if (mapBottom < 235)
        {
            bufferGraphics.fillRect(0, mapBottom, 240, 237 - mapBottom);
            outsideFilled = true;
        }
        if (outsideFilled)
        {
            // The frame sits 4 pixels outside the map on each side, so its size is the map size
            // plus 8.
            drawBorder(mapLeft - 4, mapTop - 4, (mapRight - mapLeft) + 8, (mapBottom - mapTop) + 8);
        }

        if (worldState.currentText != -1)
        {
            int k8;
            int textWidth = k8 = worldState.textBox.width;
            int panelTop = 3;
            int textHeight = worldState.textBox.lineCount * fontHeight(worldState.textBox.font);
            // The panel is padded by 7 pixels on each side of the text.
            drawPanel(worldState.panelY - (textWidth >> 1) - 7, panelTop, textWidth + 14, textHeight + 14);
            TextLayout sprite = worldState.textBox;
            // k8 and sprite.width hold the same value, so this equals panelY (the panel centre).
            int textCenterX = worldState.panelY - (k8 >> 1) + (sprite.width >> 1);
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
            int textAnchor = i1;
            for (int lineIndex = 0; lineIndex < sprite.lineCount; lineIndex++)
            {
                drawText(sprite.font, sprite.lines[lineIndex], textCenterX, 10 + (lineIndex * fontHeight(sprite.font)), textAnchor);
            }

        }
    }

    private static void setLevelActive(boolean active)
    {
        if (active)
        {
            loadImageGroup(3);
            loadStrings(3);
            // The loop runs once and only ever sets bit 0, so entries at y >= 480 are filtered out
            // below.
            for (int i = 0; i < 1; i++)
            {
                boolean lowerHalf = false;
                {
                    loadImageGroup(2);
                    worldState.loadedSections |= 0x01;
                }
            }

            // collect the entries that lie in loaded map halves
            int j = 0;
            for (int k = 0; k < worldState.spriteCount; k++)
            {
                int l = k;
                int j2 = worldState.sprites[l].y + 7 >= 480 ? 1 : 0;
                if ((worldState.loadedSections & 1 << j2) != 0)
                    worldState.activeSprites[j++] = l;
            }
            // The -1 tail is what stops drawWorldMap's loop at the first unused slot.
            for (int unusedSpriteSlot = j; unusedSpriteSlot < worldState.spriteCount; unusedSpriteSlot++)
                worldState.activeSprites[unusedSpriteSlot] = -1;

            // sort visible sprites by their y position
            boolean swapped;
            // This is a bubble sort on y + 7, the same reference point used for the half test.
            // Lower sprites are drawn later and overlap higher ones. It swaps only on strict >, so
            // sprites with equal keys keep their order.
            do
            {
                swapped = false;
                for (int sortIndex = 1; sortIndex < j; sortIndex++)
                {
                    int comparedSprite;
                    if (worldState.sprites[comparedSprite = worldState.activeSprites[sortIndex - 1]].y + 7 > worldState.sprites[comparedSprite = worldState.activeSprites[sortIndex]].y + 7)
                    {
                        int swappedSprite = worldState.activeSprites[sortIndex - 1];
                        worldState.activeSprites[sortIndex - 1] = worldState.activeSprites[sortIndex];
                        worldState.activeSprites[sortIndex] = swappedSprite;
                        swapped = true;
                    }
                }

            } while (swapped == true);
            j = 0;
            for (int i1 = 0; i1 < worldState.buildingCount; i1++)
            {
                int j2 = i1;
                // Buildings are assigned to a half by their vertical centre.
                int k3 = worldState.buildings[j2].y + (getImageHeight(608 + worldState.buildings[j2].type) >> 1) >= 480 ? 1 : 0;
                if ((worldState.loadedSections & 1 << k3) != 0)
                    worldState.activeBuildings[j++] = i1;
            }

            for (int unusedBuildingSlot = j; unusedBuildingSlot < worldState.buildingCount; unusedBuildingSlot++)
                worldState.activeBuildings[unusedBuildingSlot] = -1;

            j = 0;
            for (int pathIndex = 0; pathIndex < worldState.pathCount; pathIndex++)
            {
                boolean fromLowerHalf = worldState.sprites[worldState.paths[pathIndex].fromNode].y + 7 >= 480;
                boolean toLowerHalf = worldState.sprites[worldState.paths[pathIndex].toNode].y + 7 >= 480;
                // A path is listed if either of its end sprites lies in a loaded half.
                if ((worldState.loadedSections & 1 << (fromLowerHalf ? 1 : 0)) != 0 || (worldState.loadedSections & 1 << (toLowerHalf ? 1 : 0)) != 0)
                    worldState.activePaths[j++] = pathIndex;
            }
            for (int unusedPathSlot = j; unusedPathSlot < worldState.pathCount; unusedPathSlot++)
                worldState.activePaths[unusedPathSlot] = -1;

            j = 0;
            for (int cooldownIndex = 0; cooldownIndex < worldState.cooldownCount; cooldownIndex++)
            {
                boolean cooldownLowerHalf = worldState.cooldowns[cooldownIndex].y >= 480;
                if ((worldState.loadedSections & 1 << (cooldownLowerHalf ? 1 : 0)) != 0)
                    worldState.activeCooldowns[j++] = cooldownIndex;
            }
            for (int unusedCooldownSlot = j; unusedCooldownSlot < worldState.cooldownCount; unusedCooldownSlot++)
                worldState.activeCooldowns[unusedCooldownSlot] = -1; 

            buildVisibleList();
            if (true)
            {
                try
                {
                    openStream("b1", 3940L);
                    // The stream holds a track count, then for each track a frame count followed
                    // by six ints per frame.
                    worldState.trackCount = resourceStream.readInt();
                    worldState.tracks = new AnimationTrack[worldState.trackCount];
                    for (int k3 = 0; k3 < worldState.trackCount; k3++)
                    {
                        int frameCount = resourceStream.readInt();
                        worldState.tracks[k3] = new AnimationTrack();
                        worldState.tracks[k3].frames = new int[frameCount];
                        worldState.tracks[k3].flags = new int[frameCount];
                        worldState.tracks[k3].xs = new int[frameCount];
                        worldState.tracks[k3].ys = new int[frameCount];
                        AnimationTrack track = worldState.tracks[k3];
                        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
                        {
                            int trackFrame = resourceStream.readInt();
                            int j4_ = resourceStream.readInt();
                            int xNumerator = resourceStream.readInt();
                            int k6_ = resourceStream.readInt();
                            int yNumerator = resourceStream.readInt();
                            int yDenominator = resourceStream.readInt();
                            track.frames[frameIndex] = trackFrame + 0x106;
                            track.flags[frameIndex] = j4_ == 0 ? 89 : 81;
                            // x and y are stored as ratios of the 480-pixel map, e.g. 3 / 4 gives
                            // 360. A zero divisor throws and ends track loading at the catch
                            // below.
                            track.xs[frameIndex] = xNumerator * 480 / k6_;
                            track.ys[frameIndex] = yNumerator * 480 / yDenominator;
                        }

                    }
                    closeStream();
                }
                catch (Exception ignored) { }
                int rawPos = 0;
                int[] raw;
                // seven ints per animation record
                int j4_ = (raw = loadResourceInts(1, 0x12c4, 112, null)).length / 7;
                worldState.animations = new Animation[j4_];
                worldState.visibleAnimations = new int[j4_];
                for (int k6_ = 0; k6_ < j4_; k6_++)
                {
                    worldState.animations[k6_] = new Animation();
                    Animation animation;
                    (animation = worldState.animations[k6_]).frameTimer = 0;
                    animation.frame = 0;
                    // The record layout is frameCount, baseFrame, duration, then the x numerator
                    // and denominator, then the y numerator and denominator (frameCount is the
                    // divisor of updateWorldMap's frame step).
                    worldState.animations[k6_].frameCount = raw[rawPos++];
                    worldState.animations[k6_].baseFrame = raw[rawPos++];
                    worldState.animations[k6_].frameDuration = raw[rawPos++];

                    int val1 = raw[rawPos++];
                    int val2 = raw[rawPos++];
                    int val3 = raw[rawPos++];
                    int val4 = raw[rawPos++];

                    worldState.animations[k6_].x = val1 * 480 / val2;
                    worldState.animations[k6_].y = val3 * 480 / val4;
                    // Every animation starts with a -1 slot, so none is drawn until one is
                    // started.
                    worldState.visibleAnimations[k6_] = -1;
                }

                worldState.animationCount = j4_;
                buildVisibleList();
                playCommandSound(1033, true);
                worldState.resourcesLoaded = true;
            }
        } else
        {
            freeAllBubbles();
            if (worldState.resourcesLoaded)
            {
                // Clearing the flag first means a second deactivate skips all of the freeing
                // below.
                worldState.resourcesLoaded = false;
                int i = 1033;
                // The command is looked up and stopped only when gameOver is set.
                if (soundCommandsEnabled && (i = lookupCommandSound(i)) >= 0)
                    stopIfCurrent(i); 
                for (int k = 0; k < worldState.animationCount; k++)
                    worldState.animations[k] = null;

                worldState.animations = null;
                worldState.visibleAnimations = null;
                worldState.animationCount = 0;
                for (int l = 0; l < worldState.trackCount; l++)
                {
                    worldState.tracks[l].frames = null;
                    worldState.tracks[l].flags = null;
                    worldState.tracks[l].xs = null;
                    worldState.tracks[l].ys = null;
                    worldState.tracks[l] = null;
                }
                worldState.tracks = null;
                worldState.trackCount = 0;
                // Only section 0 is released, the same one loaded above, and its bit is cleared so
                // a later load sets it again.
                for (int i1 = 0; i1 < 1; i1++)
                {
                    boolean lowerHalf = false;
                    if ((worldState.loadedSections & 1 << (lowerHalf ? 1 : 0)) != 0)
                    {
                        unloadImageGroup(2);
                        worldState.loadedSections &= ~(1 << (lowerHalf ? 1 : 0));
                    }
                }
                unloadImageGroup(3);
                clearStrings(3);
            }
        }
        // This is set last, so drawWorldMap, which returns early when it is false, never sees a
        // half-built level.
        worldState.levelActive = active;
    }

    private static void handleMapTap(int pointerX, int pointerY)
    {
        worldState.dragging = false;
        // pointer position in map coordinates
        int deltaX = pointerX - 120 + (worldState.cameraX >> 10);
        int deltaY = pointerY - 147 + (worldState.cameraY >> 10);
        int dragDeltaX = pointerX - worldState.lastPointerX;
        int dragDeltaY = pointerY - worldState.lastPointerY;
        // This sums the squared length of each move since the last event, not of the total drag. A
        // press counts as a tap only while that sum stays under 49 (7 pixels squared) and
        // dragTime, the press's time so far, stays under 1000.
        worldState.dragDistance += dragDeltaX * dragDeltaX + dragDeltaY * dragDeltaY;
        if (worldState.dragDistance < 49 && worldState.dragTime < 1000)
        {
            int firstSpriteIndex = -1;
            for (int i = 0; i < worldState.spriteCount; i++)
            {
                Sprite sprite = worldState.sprites[i];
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
            if (firstSpriteIndex != -1 && worldState.sprites[firstSpriteIndex].level != 0)
                handleTargetAction(firstSpriteIndex, 0, true);
            else
            {
                // One margin for every building comes from building 4's sprite width, so buildings
                // must hold at least five entries. For example, width 40 gives 10: 5 pixels added
                // on the left and top, 10 on the right and bottom.
                int hitMargin = getImageWidth(608 + worldState.buildings[4].type) >> 2;
                int firstBuildingIndex = -1;
                for (int buildingIndex = 0; buildingIndex < worldState.buildingCount; buildingIndex++)
                {
                    Building building = worldState.buildings[buildingIndex];
                    if (deltaX >= building.x - (hitMargin >> 1) && deltaX < building.x + getImageWidth(608 + worldState.buildings[buildingIndex].type) + hitMargin
                            && deltaY >= building.y - (hitMargin >> 1) && deltaY < building.y + getImageHeight(608 + worldState.buildings[buildingIndex].type) + hitMargin)
                    {
                        firstBuildingIndex = buildingIndex;
                        break;
                    }
                }

                if (firstBuildingIndex != -1 && worldState.buildings[firstBuildingIndex].state == 0)
                    handleTargetAction(firstBuildingIndex, 1, true);
            }
        }
        // The last pointer position is stored even when the press was not a tap, so the next drag
        // step is measured from here.
        worldState.lastPointerX = pointerX;
        worldState.lastPointerY = pointerY;
    }

    private static boolean selectTarget(int targetIndex, int targetKind)
    {
        boolean sameTarget = false;
        // The result is true when the same target is picked again. In both cases the timer
        // restarts, which restarts the bobbing at line 110.
        if (worldState.selectedIndex == targetIndex && worldState.selectedKind == targetKind)
            sameTarget = true;
        else
        {
            worldState.selectedIndex = targetIndex;
            worldState.selectedKind = targetKind;
            if (targetKind == 0)
                setMapPanelText(28 + (targetIndex << 1));
        }
        worldState.selectionTimer = 0;
        return sameTarget;
    }

    private static void handleTargetAction(int targetIndex, int targetKind, boolean showBuildingDialog)
    {
        boolean effectsQueued = false;
        boolean reselected;
        // A repeated selection sends 1070 and a new one sends 1068.
        if ((reselected = selectTarget(targetIndex, targetKind)) == true)
            playCommandSound(1070, 0 != 0);
        else
            playCommandSound(1068, 0 != 0);
        if (worldState.selectedKind == 0)
        {
            if (reselected)
            {
                if (!(worldState.sprites[targetIndex].level == 1))
                {
                    if (!(worldState.sprites[targetIndex].level == 2))
                    {
                        // On a second tap the effect sequence depends on the sprite kind, and each
                        // queued sequence is wrapped in effects 17 and 18. Kinds other than 1 and
                        // 2 queue nothing while the node's type (b1) is not 0.
                        if (worldState.sprites[targetIndex].type == 0)
                        {
                            effectsQueued = true;
                            enqueueEffect(17, -1, -1);
                            enqueueEffect(29, 1075, -1);
                            enqueueEffect(22, targetIndex, -1);
                            enqueueEffect(26, targetIndex, -1);
                            enqueueEffect(18, -1, -1);
                        }
                    }
                    else
                    {
                        effectsQueued = true;
                        enqueueEffect(17, -1, -1);
                        enqueueEffect(15, worldState.sprites[targetIndex].gateId + 164, -1);
                        enqueueEffect(18, -1, -1);
                    }
                }
                else
                {
                    effectsQueued = true;
                    int target = worldState.sprites[targetIndex].parent;
                    enqueueEffect(17, -1, -1);
                    if (worldState.sprites[target].level >= 5)
                        enqueueEffect(15, 158, -1);
                    else
                        enqueueEffect(15, 159, -1);
                    enqueueEffect(18, -1, -1);
                }
                if (effectsQueued)
                    worldState.interactive = false;
            } else
            {

                int spriteIndex = targetIndex;
                setMapPanelText(28 + (targetIndex << 1));
                scrollCameraToSprite(spriteIndex, 1, 750);
            }
        } else
        if (worldState.selectedKind == 1)
            if (reselected)
                showDialog(targetIndex);
            else
            {
                int buildingIndex = targetIndex;
                setMapPanelText(-1);
                scrollCameraToBuilding(buildingIndex, 1, 750);
                if (showBuildingDialog)
                    showDialog(targetIndex);
            }
    }


    private static boolean handleDirectionalKey(int key) {
        boolean handled = false;
        int direction = -1;
        // When several directions are held, right wins, then left, up, down.
        if (keyCodeMatches(key, KEY_DIR_RIGHT)) {
            direction = KEY_DIR_RIGHT;
        } else if (keyCodeMatches(key, KEY_DIR_LEFT)) {
            direction = KEY_DIR_LEFT;
        } else if (keyCodeMatches(key, KEY_DIR_UP)) {
            direction = KEY_DIR_UP;
        } else if (keyCodeMatches(key, KEY_DIR_DOWN)) {
            direction = KEY_DIR_DOWN;
        }
        if (direction != -1) {
            if (worldState.selectedKind == -1) {
                // nothing selected yet: pick the active node nearest to the view point
                int rx = 0 + (worldState.cameraX >> 10);
                int ry = -29 + (worldState.cameraY >> 10);
                int best = -1;
                int bestDist = -1;
                for (int i = 0; i < worldState.spriteCount; i++) {
                    if (worldState.sprites[i].level >= 1 && i != -1) {
                        int vx = worldState.sprites[i].x - rx;
                        int vy = worldState.sprites[i].y - ry;
                        int dist = (vx * vx) + (vy * vy);
                        if (best == -1 || dist < bestDist) {
                            bestDist = dist;
                            best = i;
                        }
                    }
                }
                // Called even when no active node exists, with -1.
                selectTarget(best, TARGET_TYPE_NODE);
                if (best != -1) {
                    scrollCameraToSprite(best, 0, 240);
                }
            } else {
                // move the selection to the nearest visible target lying in the pressed direction
                int rx = selectedX();
                int ry = selectedY();
                int best = -1;
                int bestDist = -1;
                // The current selection is skipped so a direction press cannot reselect it.
                int skip = worldState.selectedKind == TARGET_TYPE_NODE ? worldState.selectedIndex : -1;
                for (int i = 0; i < worldState.spriteCount; i++) {
                    // Bit 0 of visibleHalves admits candidates with y below 480, bit 1 the rest; a
                    // candidate whose half bit is clear is never chosen.
                    if (worldState.sprites[i].level >= 1 && i != skip && (worldState.loadedSections & 1 << (worldState.sprites[i].y + 7 < 480 ? 0 : 1)) != 0) {
                        boolean dirValidate2 = false;
                        int vx = rx - (worldState.sprites[i].x + 12);
                        int vy = ry - (worldState.sprites[i].y + 7);
                        switch (direction) {
                            case KEY_DIR_UP /*131072*/:
                                // Screen y grows downward and v points from the candidate to the
                                // reference, so positive vy means the candidate is above. Each
                                // test keeps a 90-degree cone around the pressed direction; a
                                // candidate exactly on a diagonal falls in none.
                                dirValidate2 = abs(vx) < vy;
                                break;
                            case KEY_DIR_RIGHT /*131076*/:
                                dirValidate2 = abs(vy) < vx;
                                break;
                            case KEY_DIR_DOWN /*131074*/:
                                dirValidate2 = abs(vx) < -vy;
                                break;
                            case KEY_DIR_LEFT /*131078*/:
                                dirValidate2 = abs(vy) < -vx;
                                break;
                        }
                        if (dirValidate2) {
                            int dist = ((worldState.sprites[i].x - rx) * (worldState.sprites[i].x - rx)) + ((worldState.sprites[i].y - ry) * (worldState.sprites[i].y - ry));
                            if (best == -1 || dist < bestDist) {
                                bestDist = dist;
                                best = i;
                            }
                        }
                    }
                }
                int bestNode = best;
                int bestBuilding = -1;
                int bestBuildingDist = -1;
                int skip2 = worldState.selectedKind == TARGET_TYPE_BUILDING ? worldState.selectedIndex : -1;
                for (int buildingIndex = 0; buildingIndex < worldState.buildingCount; buildingIndex++) {
                    boolean dirValidate = false;
                    // Buildings count only in state 0, nodes only in state 1 or above; building
                    // sizes come from sprite index 608 + sprite.
                    if (worldState.buildings[buildingIndex].state == 0 && buildingIndex != skip2 && (worldState.loadedSections & 1 << (worldState.buildings[buildingIndex].y + (getImageHeight(608 + worldState.buildings[buildingIndex].type) >> 1) < 480 ? 0 : 1)) != 0) {
                        int buildingVx = rx - (worldState.buildings[buildingIndex].x + (getImageWidth(608 + worldState.buildings[buildingIndex].type) >> 1));
                        int buildingVy = ry - (worldState.buildings[buildingIndex].y + (getImageHeight(608 + worldState.buildings[buildingIndex].type) >> 1));
                        switch (direction) {
                            case KEY_DIR_UP /*131072*/:
                                dirValidate = abs(buildingVx) < buildingVy;
                                break;
                            case KEY_DIR_RIGHT /*131076*/:
                                dirValidate = abs(buildingVy) < buildingVx;
                                break;
                            case KEY_DIR_DOWN /*131074*/:
                                dirValidate = abs(buildingVx) < -buildingVy;
                                break;
                            case KEY_DIR_LEFT /*131078*/:
                                dirValidate = abs(buildingVy) < -buildingVx;
                                break;
                        }
                        if (dirValidate) {
                            int dist2 = ((worldState.buildings[buildingIndex].x - rx) * (worldState.buildings[buildingIndex].x - rx)) + ((worldState.buildings[buildingIndex].y - ry) * (worldState.buildings[buildingIndex].y - ry));
                            if (bestBuilding == -1 || dist2 < bestBuildingDist) {
                                bestBuildingDist = dist2;
                                bestBuilding = buildingIndex;
                            }
                        }
                    }
                }
                // A node wins if it is the only one found or strictly closer than the best
                // building; a tie goes to the building. With neither found the selection stays,
                // but the key still counts as handled.
                if ((bestNode == -1 || bestBuilding == -1) ? bestNode != -1 : (worldState.sprites[bestNode].x - rx) * (worldState.sprites[bestNode].x - rx) + (worldState.sprites[bestNode].y - ry) * (worldState.sprites[bestNode].y - ry) < (worldState.buildings[bestBuilding].x - rx) * (worldState.buildings[bestBuilding].x - rx) + (worldState.buildings[bestBuilding].y - ry) * (worldState.buildings[bestBuilding].y - ry)) {
                    handleTargetAction(bestNode, TARGET_TYPE_NODE, false);
                } else if (bestBuilding != -1) {
                    handleTargetAction(bestBuilding, TARGET_TYPE_BUILDING, false);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Returns 0 when nothing is selected.
     */
    private static int selectedX() {
        switch (worldState.selectedKind) {
            case TARGET_TYPE_NODE /*0*/:
                return worldState.sprites[worldState.selectedIndex].x + 12;
            case TARGET_TYPE_BUILDING /*1*/:
                return worldState.buildings[worldState.selectedIndex].x + (getImageWidth(608 + worldState.buildings[worldState.selectedIndex].type) >> 1);
            default:
                return 0;
        }
    }

    private static int selectedY() {
        switch (worldState.selectedKind) {
            case TARGET_TYPE_NODE /*0*/:
                // The reference point is 4 pixels below the centre used when testing candidates.
                return worldState.sprites[worldState.selectedIndex].y + 7 + 4;
            case TARGET_TYPE_BUILDING /*1*/:
                return worldState.buildings[worldState.selectedIndex].y + (getImageHeight(608 + worldState.buildings[worldState.selectedIndex].type) >> 1) + 4;
            default:
                return 0;
        }
    }

    private static void centerOnSprite(int target) {
        Sprite mapNode = worldState.sprites[target];
        setTargetPosition(mapNode.x + 12, mapNode.y + 7);
    }

    private static int scrollCameraToSprite(int target, int type, int speed) {
        int res;
        // Type 0 derives the walk time from distance and speed; any other type uses speed itself
        // as the time.
        if (type == 0) {
            res = scrollCameraToPointAtSpeed(worldState.sprites[target].x + 12, worldState.sprites[target].y + 7, speed);
        } else {
            scrollCameraToPointInTime(worldState.sprites[target].x + 12, worldState.sprites[target].y + 7, speed);
            res = speed;
        }
        return res;
    }

    private static int scrollCameraToBuilding(int target, int type, int speed) {
        int res;
        if (type == 0) {
            res = scrollCameraToPointAtSpeed(worldState.buildings[target].x + (getImageWidth(608 + worldState.buildings[target].type) >> 1), worldState.buildings[target].y + (getImageHeight(608 + worldState.buildings[target].type) >> 1),
                    speed);
        } else {
            scrollCameraToPointInTime(worldState.buildings[target].x + (getImageWidth(608 + worldState.buildings[target].type) >> 1), worldState.buildings[target].y + (getImageHeight(608 + worldState.buildings[target].type) >> 1), speed);
            res = speed;
        }
        return res;
    }

    private static void setTargetPosition(int targetX, int targetY) {
        // Clearing the time left cancels any walk in progress before the camera jumps.
        worldState.scrollTime = 0;
        worldState.cameraX = targetX << 10;
        worldState.cameraY = targetY << 10;
        initBounds();
        worldState.cameraX = clamp(worldState.cameraX, worldState.minCameraX, worldState.maxCameraX);
        worldState.cameraY = clamp(worldState.cameraY, worldState.minCameraY, worldState.maxCameraY);
    }

    private static int scrollCameraToPointAtSpeed(int targetX, int targetY, int speed) {
        initBounds();
        // The destination is clamped to the camera range first, so time is measured to where the
        // camera can actually stop.
        int dy = clamp(targetX, worldState.minCameraX >> 10, worldState.maxCameraX >> 10);
        int dz = clamp(targetY, worldState.minCameraY >> 10, worldState.maxCameraY >> 10);
        // Travel time is the root term times 1000 over speed, so a root of 240 at speed 240 gives
        // 1000; speed must be nonzero.
        int res = (sqrtBinary(((dy - (worldState.cameraX >> 10)) * (dy - (worldState.cameraX >> 10))) + ((dz - (worldState.cameraY >> 10)) * (dz - (worldState.cameraY >> 10)))) * 1000) / speed;
        startCameraScroll(dy, dz, res);
        return res;
    }

    private static void scrollCameraToPointInTime(int playerX, int playerY, int walkTime) {
        initBounds();
        startCameraScroll(clamp(playerX, worldState.minCameraX >> 10, worldState.maxCameraX >> 10), clamp(playerY, worldState.minCameraY >> 10, worldState.maxCameraY >> 10), walkTime);
    }

    private static void startCameraScroll(int xMin, int yMax, int walkTime) {
        // The walk starts from the camera's current fixed-point position; pixel targets are
        // shifted up by 10.
        worldState.scrollStartX = worldState.cameraX;
        worldState.scrollStartY = worldState.cameraY;
        worldState.scrollTargetX = xMin << 10;
        worldState.scrollTargetY = yMax << 10;
        worldState.scrollDuration = walkTime;
        worldState.scrollTime = walkTime;
    }

    /**
     * Camera limits in 10-bit fixed point: x from 120 to 360 pixels, y from 148 to 390; 120 << 10
     * is 122880.
     */
    private static void initBounds() {
        worldState.minCameraX = 120 << 10;
        worldState.maxCameraX = 360 << 10;
        worldState.minCameraY = 148 << 10;
        worldState.maxCameraY = 390 << 10;
    }

    /**
     * Returns true only when the panel is already heading the requested way and its slide has run
     * out; a change of direction always returns false.
     */
    private static boolean setMapPanelShown(boolean up) {
        if (worldState.panelShowing != up) {
            worldState.panelShowing = up;
            worldState.panelDuration = 500;
            // Reversing mid-slide restarts from the panel's current spot: with 200 of 500 left
            // when reversed, the new run has 300 left, so the panel never jumps.
            worldState.panelTimeLeft = worldState.panelDuration - worldState.panelTimeLeft;
            return false;
        } else if (worldState.panelTimeLeft <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateMapPanelSlide() {
        int ratio = easedRatio(worldState.panelDuration - worldState.panelTimeLeft, worldState.panelDuration);
        if (worldState.panelShowing) {
            // The slide spans 480 pixels between -360 and 120; if ratio reaches 1024 at the end, a
            // ratio of 512 gives -120 in either direction.
            worldState.panelY = -360 + (((int) ((((long) (480 << 10)) * ((long) ratio)) >> 10)) >> 10);
        } else {
            worldState.panelY = 120 + (((int) ((((long) (-480 << 10)) * ((long) ratio)) >> 10)) >> 10);
        }
        // New text is laid out only while the panel sits at -360, so a swap plays as slide out,
        // replace, slide back.
        if (worldState.panelY == -360 && worldState.panelEnabled) {
            if (worldState.pendingText != -1) {
                wrapText(worldState.pendingText);
                setMapPanelShown(true);
            } else if (!worldState.closing && worldState.panelEnabled) {
                setMapPanelShown(true);
            }
        }
    }

    private static void wrapText(int textIndex) {
        worldState.currentText = textIndex;
        worldState.pendingText = -1;
        TextLayout sp = worldState.textBox;
        // Old lines are dropped first so a shorter text leaves none behind.
        if (sp.lineCount > 0) {
            for (int i = 0; i < sp.lineCount; i++) {
                sp.lines[i] = null;
            }
            sp.lines = null;
            sp.lineCount = 0;
        }
        TextLayout textBox = worldState.textBox;
        String source = texts[textIndex];
        int spacing = 1;
        int maxWidth = 136;
        int font = 4;
        String text = source;
        sp = textBox;
        // At most 15 lines; text wrapping into more overflows lineEnds.
        int[] lineEnds = new int[15];
        int pos = 0;
        int lineCount = 0;
        while (pos < text.length()) {
            int limit = maxWidth;
            int charFont = font;
            String measured = text;
            int breakPos = pos;
            int width = 0;
            int k = breakPos;
            // find the first character that no longer fits on the line
            while (true) {
                if (k >= measured.length()) {
                    breakPos = measured.length();
                    break;
                }
                width += measureText(charFont, measured.substring(k, k + 1));
                // breakPos stops at the first character whose added width reaches 136, so a line
                // holds only characters summing to less than that.
                if (width >= limit) {
                    breakPos = k;
                    break;
                }
                breakPos = k;
                k++;
            }
            int lineEnd = breakPos;
            if (breakPos < text.length()) {
                boolean longWord = true;
                if (isLetter(text, lineEnd)) {
                    int wordStart = findWordStart(text, lineEnd);
                    if (wordStart < lineEnd) {
                        int wordPos = lineEnd;
                        String word = text;
                        int start = findWordStart(word, wordPos);
                        int end = start;
                        while (end < word.length() && isLetter(word, end)) {
                            end++;
                        }
                        // Words measuring 129 or more are treated as too wide to move to the next
                        // line.
                        if (measureText(4, word.substring(start, end)) >= 129) {
                            longWord = true;
                        } else {
                            longWord = false;
                        }
                        // a word too wide for any line is hyphenated instead of moved to the next line
                        if (longWord && wordStart < lineEnd - 3) {
                            // The hyphen goes before the character at lineEnd - 1, which moves to
                            // the next line: with lineEnd 20, characters 0-18, the hyphen at 19,
                            // then the rest. Needs more than three letters of the word on this
                            // line.
                            text = new StringBuffer().append(text.substring(0, lineEnd - 1)).append("-").append(text.substring(lineEnd - 1, text.length())).toString();
                        } else {
                            lineEnd = wordStart;
                        }
                    }
                }
                text = removeSpaceAt(text, lineEnd);
            }
            lineEnds[lineCount] = lineEnd;
            pos = lineEnd;
            lineCount++;
        }
        sp.lines = new String[lineCount];
        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            int lineStart = lineIndex < 1 ? 0 : lineEnds[lineIndex - 1];
            sp.lines[lineIndex] = text.substring(lineStart, lineEnds[lineIndex]);
        }
        sp.font = 4;
        sp.lineCount = lineCount;
        sp.width = 136;
        int size = sp.lineCount;
    }

    private static int setMapPanelText(int item) {
        boolean closing = false;
        if (item == -1) {
            closing = true;
        }
        worldState.closing = closing;
        // The panel restarts only for an item different from the one pending or shown, or when
        // closing (item -1).
        if (worldState.pendingText != -1 && worldState.pendingText != item
                || worldState.pendingText == -1 && worldState.currentText != item
                || worldState.closing) {
            worldState.pendingText = item;
            if (setMapPanelShown(false)) {
                updateMapPanelSlide();
                // Already hidden, so the text swap can happen now and only the show time is
                // returned; otherwise the rest of the hide plus a full 500 show.
                return worldState.panelTimeLeft;
            }
            return worldState.panelTimeLeft + 500;
        }
        return worldState.panelTimeLeft + 500;
    }

    /**
     * Returns 4 for a node with no flag, 3 when its flag is completed, 2 otherwise.
     */
    private static int itemState(int i) {
        int top = worldState.sprites[i].gateId;
        if (top == -1) {
            return 4;
        }
        // gateId must stay below 32; Java masks the shift count, so 32 would test bit 0.
        if ((progress.completedFlags & (1 << top)) != 0) {
            return 3;
        }
        return 2;
    }

    // queues a dialog sequence for every raised event flag
    private static void queueEventDialogs() {
        // Ten event bits; each set bit i queues five effects with label 144 + i, in bit order.
        for (int i = 0; i < 10; i++) {
            if ((progress.eventFlags & (1 << i)) != 0) {
                enqueueEffect(0, 500, -1);
                enqueueEffect(29, 1025, -1);
                enqueueEffect(15, i + 144, -1);
                enqueueEffect(27, i, -1);
                enqueueEffect(0, 500, -1);
            }
        }
    }

    private static void changeItemState(int spriteIndex, int linkIndex, int newLevel) {
        int targetNpc = worldState.sprites[spriteIndex].paths[linkIndex].target;
        int gateId = worldState.sprites[targetNpc].gateId;
        // kind is 0 for k <= 0, 1 for 1 or 2, 2 above that; kinds 0 and 2 queue the same pair of
        // effects.
        int kind = newLevel <= 0 ? 0 : newLevel <= 2 ? 1 : 2;
        // Nothing is queued when the target already has state k.
        if (newLevel == worldState.sprites[targetNpc].level) {
            return;
        }
        enqueueEffect(0, 500, -1);
        if (kind == 1) {
            enqueueEffect(19, spriteIndex, linkIndex);
        } else {
            enqueueEffect(21, spriteIndex, linkIndex);
            enqueueEffect(20, spriteIndex, linkIndex);
        }
        enqueueEffect(10, targetNpc, newLevel);
        enqueueEffect(4, targetNpc, -1);
        // State 2 ends with label 164 + flag instead of effect 9.
        if (newLevel == 2) {
            enqueueEffect(0, 500, -1);
            enqueueEffect(15, gateId + 164, -1);
            enqueueEffect(7, gateId, -1);
            return;
        }
        enqueueEffect(9, targetNpc, 0);
    }

    private static void showDialog(int i) {
        // With the panel disabled, updateMapPanelSlide never brings it back by itself.
        worldState.panelEnabled = false;
        enqueueEffect(17, -1, -1);
        // labels holds 245 entries, so i must stay below 76.
        enqueueEffect(15, 169 + i, -1);
        enqueueEffect(18, -1, -1);
    }

    private static void startFadeOnSprite(boolean hovering, int spriteIndex) {
        startFade(hovering);
        setFadeCenterOnSprite(spriteIndex);
    }

    private static void setFadeCenterOnSprite(int spriteIndex) {
        int offsetX = 0;
        int offsetY = 0;
        if (spriteIndex != -1) {
            int centerX = worldState.sprites[spriteIndex].x + 12;
            int centerY = worldState.sprites[spriteIndex].y + 7;
            // The 120 terms cancel and the y terms leave 29, so the cursor sits at the node centre
            // relative to the camera, 29 pixels lower: a node at x 200 (centre 212) with the
            // camera at 180 gives fadeCenterOffsetX 32. No selection (-1) gives 0, 0.
            offsetX = CURSOR_CENTER_X + (centerX - (worldState.cameraX >> 10)) - 120;
            offsetY = CURSOR_CENTER_Y + (centerY - (worldState.cameraY >> 10)) - 118;
        }
        fadeCenterOffsetX = offsetX;
        fadeCenterOffsetY = offsetY;
    }

    private static void enqueueEffect(int type, int arg1, int arg2) {
        commandQueue.count++;
        // Ring buffer: the new entry lands count - 1 past head, wrapping; head 6, new count 3,
        // length 8 gives slot 0. Capacity is entries.length; more pending entries would reuse
        // queued slots.
        int index = ((commandQueue.head + commandQueue.count) - 1) % commandQueue.entries.length;
        commandQueue.entries[index].done = false;
        commandQueue.entries[index].type = -1;
        commandQueue.entries[index].arg1 = -1;
        commandQueue.entries[index].arg2 = -1;
        commandQueue.entries[index].type = type;
        commandQueue.entries[index].arg1 = arg1;
        commandQueue.entries[index].arg2 = arg2;
    }

    private static void buildConfirmScreen(int screen, Dialog page, boolean slideHorizontal, boolean reset)
    {
        if (reset) {
            resetSlot(page, screen, true);
        }
        // The widest panel this screen allows is 15 "X" widths plus 110 pixels; the same bound is
        // reused by the other builders.
        int maxWidth = measureText(4, "X") * 15 + 110;
        int root = createRoot();
        int title = addScreenTitle(screen, root, 6, 120);
        // Screens 0, 13 and -9 get no offset; every other screen lifts the panel 20 pixels more.
        int offset = screen != 0 && screen != 13 && screen != -9 ? 20 : 0;
        int panelY = getNodeHeight(title) - offset - 11;
        int panelWidth = min(getNodeWidth(root), maxWidth);
        // `widgetWidth(root) - panelWidth >> 1` parses as `(widgetWidth(root) - panelWidth) >> 1`,
        // because shift binds looser than minus. That centres the panel horizontally.
        int panel = addAnchoredNode(0, 0, getNodeWidth(root) - panelWidth >> 1, panelY, panelWidth, 11, 20, false, 2);
        // Both buttons sit half a font height above y = 237.
        int rightButton = addTextNode(18, 0, -1, "", 120, 237 - (fontHeight(4) >> 1), 20, 22, 10, 6);
        int leftButton = addTextNode(17, 0, -1, "", 120, 237 - (fontHeight(4) >> 1), 20, 22, 6, 6);
        setItemFlags(leftButton, 128, false);
        setItemFlags(rightButton, 128, false);
        page.slots[16] = root;
        page.slots[3] = title;
        page.slots[0] = panel;
        page.slots[12] = leftButton;
        page.slots[13] = rightButton;
        // Components are added in this order: title, left, panel, right.
        addActor(page, page.slots[3]);
        addActor(page, page.slots[12]);
        addActor(page, page.slots[0]);
        addActor(page, page.slots[13]);
        if (slideHorizontal) {
            startSlideX(page, 240);
        } else {
            startSlideY(page, 237);
        }
        updateTextScrollIndicators(page, false);
    }

    private static void buildTextScreen(int screen, Dialog page, boolean slideHorizontal, boolean reset)
    {
        if (reset) {
            resetSlot(page, screen, true);
        }
        int maxWidth = measureText(4, "X") * 15 + 110;
        int root = createRoot();
        int title = addScreenTitle(screen, root, 6, 120);
        // the panel starts below the title, but never above y = 43
        int top = getNodeY(title) + getNodeHeight(title) >= 43 ? getNodeY(title) + getNodeHeight(title) : 43;
        int panelWidth = min(getNodeWidth(root), maxWidth);
        // A 43-pixel margin is left below the panel, matching the minimum top.
        int panelHeight = getNodeHeight(root) - top - 43;
        int panelX = getNodeWidth(root) - panelWidth >> 1;
        int panel = addAnchoredNode(0, root, panelX, top, panelWidth, panelHeight, 20, false, 2);
        // The label is inset 7 pixels left and top, and 7 pixels on the right, hence the width
        // minus 14.
        int label = addTextWidget(panel, new StringBuffer().append(pageBodyText).append(texts[25]).toString(), 7, 7,
                getNodeWidth(panel) - 14, getNodeHeight(panel) - 7, 20, 3);
        int upArrow = addCenteredIcon(0, panel, 0, 17, true, 6);
        int downArrow = addCenteredIcon(0, panel, 0, 18, false, 6);
        page.slots[0] = panel;
        page.slots[1] = label;
        page.slots[12] = upArrow;
        page.slots[13] = downArrow;
        page.slots[16] = root;
        page.slots[3] = title;
        addActor(page, page.slots[3]);
        addActor(page, page.slots[12]);
        addActor(page, page.slots[0]);
        addActor(page, page.slots[13]);
        if (slideHorizontal) {
            startSlideX(page, 240);
        } else {
            startSlideY(page, 237);
        }
        updateTextScrollIndicators(page, false);
    }

    private static void buildPagedScreen(int screen, Dialog page, boolean slideHorizontal, boolean reset)
    {
        // Only screen 15 goes without page and scroll arrows.
        boolean multiPage = screen != 15;
        // Without a reset the strip reopens on the page that was current, not on page 0.
        int startPage;
        if (reset) {
            resetSlot(page, screen, multiPage);
            startPage = 0;
        } else {
            startPage = page.level;
        }
        int title = addScreenTitle(screen, 0, 6, 120);
        int count = getEntryCount(screen);
        int strip = addAnchoredNode(0, 0, 0, 0, 240, 237, 20, false, 3);
        setItemFlags(strip, 128, false);
        int firstCard = -1;
        for (int index = 0; index < count; index++) {
            int entryId = getEntryId(page.kind, index);
            int style = page.kind == 15 ? 1 : 2;
            // Cards are capped at 226 wide and 181 high so they fit the 240 by 237 area.
            int cardWidth = min(measureText(4, "X") * 15 + 110, 226);
            int cardHeight = min(fontHeight(4) * 3 + (38 + fontHeight(4)) + 16, 181);
            int stride = 240 + getNodeWidth(strip);
            int cardX = 240 - cardWidth >> 1;
            // Each card sits one stride to the right of the previous one, and the strip scrolls by
            // whole strides.
            page.pageStride = stride;
            int x = cardX + stride * index;
            int y = getNodeHeight(strip) - cardHeight >> 1;
            // textIndex holds four slots per entry starting at 2046, and the fourth (offset 3)
            // gives the title text. For entry 5 that is slot 2046 + 23 = 2069.
            int card = addTextNode(12, strip, entryId, texts[resourceIndexShorts[2046 + ((entryId << 2) + 3)]], x, y,
                    cardWidth, cardHeight, 20, 6);
            setNodeDataValue(card, 2, style);
            setNodeDataValue(card, 3, entryId);
            setNodeDataValue(card, 4, index);
            setItemFlags(card, 128, false);
            // Style 1 cards (screen 15) have no body label.
            if (style == 2) {
                // Body texts are picked by card position, not by entry id.
                int textId = cardAchievements[index] + 134;
                // The body starts a quarter font height below the 38 + one font height header
                // band.
                int textY = (fontHeight(4) >> 2) + (38 + fontHeight(4));
                addTextWidget(card, texts[textId], 20, textY, getNodeWidth(card) - 40,
                        getNodeHeight(card) - textY - (fontHeight(4) >> 2), 20, 3);
            }
            if (index == 0) {
                firstCard = card;
            }
        }
        if (multiPage) {
            int previousArrow = addDirectionalButton(firstCard, 6, true);
            int nextArrow = addDirectionalButton(firstCard, 6, false);
            page.slots[8] = previousArrow;
            page.slots[9] = nextArrow;
            int upArrow = addCenteredIcon(0, firstCard, 0, 17, true, 6);
            int downArrow = addCenteredIcon(0, firstCard, 0, 18, false, 6);
            page.slots[12] = upArrow;
            page.slots[13] = downArrow;
        }
        setNodeStateFlags(strip, 896, true);
        setNodeStateFlags(strip, 28672, false);
        // The strip may scroll left to page count - 1 plus a 60-pixel overshoot. With 3 pages and
        // a stride of 480, the range is -1020 to 0.
        setScrollBounds(strip, -page.pageStride * count + (page.pageStride - 60), 0, 60, 237);
        setAttribute(strip, 21, 1);
        setAttribute(strip, 24, 20);
        // Attributes 25 and 26 take the first card's absolute position, so every card measures
        // from the card at index 0.
        setAttribute(strip, 25, accumulateNodeX(firstCard, 0));
        setAttribute(strip, 26, accumulateNodeY(firstCard, 0));
        setAttribute(strip, 14, 16384);
        setAttribute(strip, 16, 4096);
        if (multiPage) {
            setAttribute(strip, 32, 225);
        } else {
            setAttribute(strip, 32, getNodeWidth(firstCard) / 4);
        }
        page.pageCount = count;
        page.slots[3] = title;
        page.slots[17] = strip;
        addActor(page, page.slots[3]);
        addActor(page, page.slots[17]);
        if (multiPage) {
            addActor(page, page.slots[8]);
            addActor(page, page.slots[9]);
            addActor(page, page.slots[12]);
            addActor(page, page.slots[13]);
            updateTextScrollIndicators(page, false);
        }
        if (slideHorizontal) {
            startSlideX(page, 240);
        } else {
            startSlideY(page, 237);
        }
        updateSlot(page);
        // scroll the strip to the page that was shown before
        int scroller = page.slots[17];
        // This must come after layoutPage, so the layout does not reset the scroll it restores.
        setPosition(scroller, -startPage * page.pageStride, getNodeScrollY(scroller));
        page.level = startPage;
    }

    private static void buildSpecialScreen(int screen, Dialog page, boolean slideHorizontal, boolean reset)
    {
        if (screen == 17) {
            if (reset) {
                resetSlot(page, screen, false);
            }
            int root = createRoot();
            int title = addScreenTitle(screen, root, 6, 120);
            // buildMenuList returns its frame, and parts[0] is read back just below to size the
            // settings panel.
            buildMenuList(page, reset, root, max(20, getNodeY(title) + getNodeHeight(title)), 237 - (7 + fontHeight(4)),
                    1259296, 120, false);
            int top = accumulateNodeY(title, 0) + getNodeHeight(title);
            int panelHeight = accumulateNodeY(page.slots[0], 0) - top;
            // On reset the working settings are reloaded from the stored copy. Without a reset the
            // edits in progress are kept.
            if (reset) {
                resultStage = 0;
                pendingResultEffect = 0;
                starRowShown = false;
                levelRestart = false;
                levelSkip = false;
                levelPaused = false;
                resultBarProgress = 0;
                difficulty = 0;
                language = 0;
                starsRevealed = 0;
                brightness = 0;
                tallyCount = resultMoveBudget;
                messageTypeProgress = 0;
                resultMessage = "";
                perfectMedalShown = hadPerfectMedal;
                hardMode = perfectMedalEarned;
                timeMedalShown = firing;
                // The stored index is kept 6 higher than the working index.
                displayedRating = previousScore - 6;
                levelScore = lookupSetting(resultActionCount, weaponLevel);
                ratingIconShake = 0;
                // A mismatch is flagged only when the detected value is 4 and differs from the
                // working index.
                newTopRating = displayedRating != levelScore && levelScore == 4;
                parTipShown = !timeMedalShown;
                startResultStage(0, true);
            }
            int settingsPanel = addAnchoredNode(42, root, 0, top, 240, panelHeight, 20, true, 2);
            page.slots[16] = root;
            page.slots[3] = title;
            addActor(page, page.slots[0]);
            if (page.slots[3] != -1) {
                addActor(page, page.slots[3]);
            }
            addActor(page, settingsPanel);
            if (!slideHorizontal) {
                // The vertical slide distance comes from the first item's y plus the last item's
                // bottom, so it needs at least one list item.
                startSlideY(page, getNodeY(page.chain[0]) + getNodeY(page.chain[page.chainLength - 1])
                        + getNodeHeight(page.chain[page.chainLength - 1]));
                // Returning here skips startSlideX, so exactly one slide starts.
                return;
            }
            startSlideX(page, 240);
        } else if (screen == 16) {
            // Why the round was lost (0 to 4, set as it ends).
            int message = roundLossReason;
            invincible = false;
            if (reset) {
                resetSlot(page, screen, true);
            }
            // Each message owns two consecutive texts, heading then body. For message 3 these are
            // 213 and 214.
            String heading = texts[207 + (message << 1)];
            String body = texts[208 + (message << 1)];
            int root = createRoot();
            int headingWidget = addTextItem(heading, root, 6, getNodeWidth(root) >> 1);
            int top = getNodeY(headingWidget) + getNodeHeight(headingWidget) + 20;
            int centerX = getNodeWidth(root) >> 1;
            int list = buildMenuList(page, reset, root, top, 237 - (7 + fontHeight(4)), 1259296, 120, false);
            int bodyLabel = -1;
            int bodyWidth = measureText(4, body);
            // The body label is only created when the text is narrower than 678 pixels.
            if (bodyWidth < 678) {
                int bodyHeight = fontHeight(4) * 3;
                int labelWidth;
                // Text that would take under three lines at the maximum width gets the narrower
                // label, capped at 226.
                if (bodyWidth < (measureText(4, "X") * 15 + 110) * 3) {
                    labelWidth = min(measureText(4, "X") * 15 + 110, 226);
                } else {
                    labelWidth = 226;
                }
                bodyLabel = addTextWidget(root, body, centerX, top + (bodyHeight >> 1), labelWidth, bodyHeight, 3, 3);
            } else {
                measureText(4, "x");
            }
            // The panel gap applies only when a body label exists: the body's height, which
            // layoutText leaves in laidOutTextHeight.
            int spacing = bodyLabel != -1 ? laidOutTextHeight : 0;
            int panelBottom = accumulateNodeY(page.slots[0], 0);
            int listTop = accumulateNodeY(list, 0);
            int gamePanel;
            // the extra panel is only added when there is enough room above the list
            if (listTop - (accumulateNodeY(bodyLabel, 0) + getNodeHeight(bodyLabel)) > 38) {
                // The mini game state is reset on page reset or when nothing is active. A rebuild
                // otherwise resumes it.
                boolean restart = reset || !dropGameActive;
                int panelHeight = panelBottom - (top + spacing);
                if (restart) {
                    iconBlinkTimer = 1000;
                    bouncesLeft = 3;
                    dropPosition = 0;
                    dropSpeed = 0;
                    idleFrame = 0;
                    landingBurstPending = false;
                    sparkleCountdown = 0;
                    demoPlaying = false;
                    dropGameActive = true;
                    exitTimer = 0;
                }
                gamePanel = addAnchoredNode(43, root, 0, top + spacing, 240, panelHeight, 20, true, 2);
            } else {
                gamePanel = -1;
            }
            page.slots[16] = root;
            page.slots[3] = headingWidget;
            addActor(page, page.slots[3]);
            // parts[1] is the menu list that buildMenuList stored.
            addActor(page, page.slots[1]);
            if (bodyLabel != -1) {
                addActor(page, bodyLabel);
            }
            if (gamePanel != -1) {
                addActor(page, gamePanel);
            }
            if (!slideHorizontal) {
                startSlideY(page, getNodeY(page.chain[0]) + getNodeY(page.chain[page.chainLength - 1])
                        + getNodeHeight(page.chain[page.chainLength - 1]));
                return;
            }
            startSlideX(page, 240);
        } else {
            if (reset) {
                // This branch always resets to screen 13, whatever screen was passed.
                resetSlot(page, 13, false);
            }
            int container = createNodeWithBounds(36, 0, 0, 0, 240, 237, true);
            page.slots[16] = container;
            // Flag 128 makes the map focusable, so the keys reach its node (move 36).
            setItemFlags(container, 128, true);
            addActor(page, page.slots[16]);
            captureActorKeyPositions(page, 0, 0, 0);
            captureActorKeyPositions(page, 1, 0, 0);
            captureActorKeyPositions(page, 2, 0, 0);
            // All three layers are initialised before layer 0 is activated.
            setActorsPosition(page, 0);
        }
    }

    private static void closePopup(Dialog page)
    {
        // Slots 10 to 15 all belong to the popup. Slots 12 and 13 double as the arrow or button
        // slots the builders fill, so closing a popup drops those references too.
        setNodeTimeout(page.slots[10], 0);
        page.slots[10] = -1;
        page.slots[11] = -1;
        page.slots[12] = -1;
        page.slots[13] = -1;
        page.slots[14] = -1;
        page.slots[15] = -1;
        page.popupVisible = false;
    }

    private static int buildMenuList(Dialog page, boolean resetSelection, int parent, int top, int bottom, int alignment,
            int anchorX, boolean hideIcons)
    {
        // The frame starts at 1 by 1 and is sized once the content has been measured. The list's
        // priority 3 (setNodePriority) sorts it in front of the frame (2), so hitTestNode gives the
        // list the taps on its entries.
        int frame = addAnchoredNode(0, parent, 0, 0, 1, 1, 20, false, 2);
        int list = createNodeWithBounds(1, parent, 0, 0, 240, 237, true);
        setNodePriority(list, 3);
        setNodeDataValue(list, 1, -1);
        setNodeDataValue(list, 2, 0);
        setNodeDataValue(list, 3, 0);
        setNodeDataValue(list, 4, 1);
        setNodeDataValue(list, 5, 1);
        // The page's screen is its kind (resetSlot stores the screen type there).
        int screen = page.kind;
        int count = getEntryCount(screen);
        // The grid has room for count rows of count columns. That covers both every entry on its
        // own row and all entries on one row. Cell (r, c) is at r * count + c.
        int[] grid = new int[count * count];
        int[] rowLengths = new int[count];
        for (int r = 0; r < count; r++) {
            rowLengths[r] = 0;
            for (int c = 0; c < count; c++) {
                grid[r * count + c] = -1;
            }
        }
        int row = 0;
        int column = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int maxRowWidth = 0;
        int totalHeight = 0;
        boolean hasHiddenIcon = false;
        int previousType = -1;
        for (int index = 0; index < count; index++) {
            int entryId = getEntryId(screen, index);
            String text = texts[resourceIndexShorts[2046 + ((entryId << 2) + 3)]];
            int itemWidth = 0;
            int itemHeight = 0;
            int type = getMenuItemType(entryId);
            // Icon entries skipped here take no page item and no grid cell.
            if (hideIcons && type == 5) {
                hasHiddenIcon = true;
            } else {
                int item = addTextNode(type, list, entryId, text, 0, 0, 1, 1, 20, 6);
                setItemFlags(item, 128, true);
                page.chain[page.chainLength++] = item;
                boolean newRow = false;
                switch (type) {
                    case 4:
                        itemWidth = measureText(4, text) + 14;
                        itemHeight = fontHeight(4) >= 36 ? fontHeight(4) : 36;
                        newRow = true;
                        break;
                    case 5:
                        itemWidth = 38;
                        itemHeight = 38;
                        setNodeDataValue(item, 2, iconIdForType(entryId));
                        // Consecutive icon entries share a row. Every other type always opens a
                        // new row, so text-like items sit alone on their row.
                        newRow = previousType != 5;
                        break;
                    case 9:
                        setNodeDataValue(item, 2, getAltTile(entryId));
                        // falls through
                    case 8:
                        new StringBuffer().append(text).append(" ").toString();
                        itemWidth = measureText(4, "XXXXXXXXXXX") + 14;
                        itemHeight = fontHeight(4) >= 36 ? fontHeight(4) : 36;
                        newRow = true;
                        break;
                    case 10:
                        itemWidth = max(42 + measureText(4, new StringBuffer().append(text).append(" ").toString()) + 14,
                                measureText(4, "XXXXXXXXXXX") + 14);
                        itemHeight = fontHeight(4) >= 36 ? fontHeight(4) : 36;
                        newRow = true;
                        break;
                    case 11: {
                        String label = new StringBuffer().append(text).append(" ").toString();
                        int iconWidth = 0;
                        int iconHeight = 0;
                        int firstIcon;
                        // Only entry 22 has icons, namely 146 to 149. For any other entry
                        // iconCount is -1, so the loop does not run and the icon size stays 0.
                        switch (entryId) {
                            case 22:
                                firstIcon = 146;
                                break;
                            default:
                                firstIcon = -1;
                                break;
                        }
                        int icon = 0;
                        while (true) {
                            int iconCount;
                            switch (entryId) {
                                case 22:
                                    iconCount = 4;
                                    break;
                                default:
                                    iconCount = -1;
                                    break;
                            }
                            if (icon >= iconCount) {
                                break;
                            }
                            // The item is sized to the largest icon in its set.
                            if (iconWidth < getImageWidth(firstIcon + icon)) {
                                iconWidth = getImageWidth(firstIcon + icon);
                            }
                            if (iconHeight < getImageHeight(firstIcon + icon)) {
                                iconHeight = getImageHeight(firstIcon + icon);
                            }
                            icon++;
                        }
                        itemWidth = max(measureText(4, label) + iconWidth + 14, measureText(4, "XXXXXXXXXXX") + 14);
                        itemHeight = max(iconHeight, fontHeight(4) >= 36 ? fontHeight(4) : 36);
                        newRow = true;
                        int iconMode;
                        switch (entryId) {
                            case 22:
                                iconMode = 5;
                                break;
                            default:
                                iconMode = -1;
                                break;
                        }
                        setNodeDataValue(item, 2, iconMode);
                        setNodeDataValue(item, 3, firstIcon);
                        break;
                    }
                    default:
                        break;
                }
                // widen by 1228/1024 (about 1.2) in fixed point
                int scaledWidth = (int) ((itemWidth << 10) * 1228L >> 10) >> 10;
                // Worked example: an itemWidth of 100 gives 102400 * 1228 >> 20 = 119, truncated
                // rather than rounded.
                setNodeBounds(item, 0, 0, scaledWidth, itemHeight);
                // Index 0 never opens a new row, so the first entry stays on row 0.
                if (newRow && index != 0) {
                    row++;
                    column = 0;
                    totalHeight += rowHeight;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                grid[row * count + column] = item;
                rowLengths[row] = column + 1;
                column++;
                if ((rowWidth += scaledWidth) > maxRowWidth) {
                    maxRowWidth = rowWidth;
                }
                if (itemHeight > rowHeight) {
                    rowHeight = itemHeight;
                }
                previousType = type;
            }
        }
        int rowCount = row + 1;
        int contentHeight = totalHeight + rowHeight;
        // The list is at least five font heights wide, even when every row is narrower.
        int listWidth = max(fontHeight(4) * 5, maxRowWidth);
        int parentWidth = getNodeWidth(parent);
        int frameWidth = listWidth <= parentWidth ? listWidth : parentWidth;
        int available = bottom - top;
        int frameX;
        // A narrow list is centred on x = 120 as long as that keeps its left edge past 48, which
        // holds for any frame under 144 wide. A width of 100 gives x = 70. Wider lists are centred
        // in the parent.
        if (listWidth < parentWidth && 48 + (frameWidth >> 1) < 120) {
            if (120 - (frameWidth >> 1) > 48) {
                frameX = 120 - (frameWidth >> 1);
            } else {
                frameX = 48;
            }
        } else {
            frameX = getNodeWidth(parent) - frameWidth >> 1;
        }
        int frameY;
        int frameHeight;
        // Content taller than the space gets the full space and becomes scrollable, as tested
        // again below.
        if (contentHeight > available) {
            frameY = top;
            frameHeight = available;
        } else {
            frameHeight = contentHeight;
            // Both calls in this class pass 1259296 (0x133720). That value matches neither mask,
            // so their frames are placed at bottom - frameHeight.
            if ((alignment & 0x133710) == 1259280) {
                frameY = top;
            } else if ((alignment & 0x133740) == 1259328) {
                int centered;
                if (hasHiddenIcon) {
                    centered = top + (available - frameHeight >> 1);
                } else {
                    centered = 237 - frameHeight >> 1;
                }
                // The centred position is clamped so the frame stays between top and bottom.
                frameY = centered < top ? top : centered > bottom - frameHeight ? bottom - frameHeight : centered;
            } else {
                frameY = bottom - frameHeight;
            }
        }
        setNodeBounds(frame, frameX, frameY, frameWidth, frameHeight);
        setNodeBounds(list, 0, 0, 240, 237);
        int frameLeft = getNodeX(frame);
        int frameTop = getNodeY(frame);
        int frameOuterWidth = getNodeWidth(frame);
        int frameOuterHeight = getNodeHeight(frame);
        // List properties 2 to 5 hold the frame's rectangle and are read back for row placement.
        setNodeDataValue(list, 2, frameLeft);
        setNodeDataValue(list, 3, frameTop);
        setNodeDataValue(list, 4, frameOuterWidth);
        setNodeDataValue(list, 5, frameOuterHeight);
        int y = getNodeDataValue(list, 3);
        for (int r = 0; r < rowCount; r++) {
            int length = rowLengths[r];
            int lineWidth = 0;
            int lineHeight = 0;
            for (int c = 0; c < length; c++) {
                int item = grid[r * count + c];
                // Text-like items are stretched to the list width. Since each is alone on its row,
                // that row spans the full list width.
                if (getNodeDataValue(item, 0) == 4 || getNodeDataValue(item, 0) == 8 || getNodeDataValue(item, 0) == 9
                        || getNodeDataValue(item, 0) == 10 || getNodeDataValue(item, 0) == 11) {
                    setNodeBounds(item, getNodeX(item), getNodeY(item), listWidth, getNodeHeight(item));
                }
                lineWidth += getNodeWidth(item);
                if (lineHeight < getNodeHeight(item)) {
                    lineHeight = getNodeHeight(item);
                }
            }
            // center the row inside the frame
            int x = getNodeDataValue(list, 2) + (getNodeDataValue(list, 4) - lineWidth >> 1);
            for (int c = 0; c < length; c++) {
                int item = grid[r * count + c];
                setNodeBounds(item, x, y, getNodeWidth(item), getNodeHeight(item));
                x += getNodeWidth(item);
            }
            y += lineHeight;
        }
        boolean scrollable = contentHeight > available;
        setNodeStateFlags(list, 896, false);
        setNodeStateFlags(list, 28672, scrollable);
        // The lower scroll bound is -7 when everything fits, otherwise minus the overflow minus 7.
        // Content of 300 in a 200-pixel frame gives -107.
        setScrollBounds(list, 0, (scrollable ? -contentHeight + getNodeDataValue(list, 5) : 0) - 7, 0, 7);
        setAttribute(list, 15, 32768);
        int upArrow = addCenteredIcon(0, frame, 0, 15, true, 6);
        int downArrow = addCenteredIcon(0, frame, 0, 16, false, 6);
        page.slots[0] = frame;
        page.slots[1] = list;
        page.slots[4] = -1;
        page.slots[6] = upArrow;
        page.slots[7] = downArrow;
        // The first entry is the page's fallback selection: setDialogEnabled selects lastSlot when
        // the page is shown in key mode with nothing selected (nothing else writes lastSlot but
        // clearSlot's -1).
        page.lastSlot = page.chain[0];
        // Without a reset, the previously selected entry is re-selected by entry id, found through
        // indexOfEntry.
        if (resetSelection) {
            page.selectedEntry = -1;
        }
        if (page.selectedEntry != -1) {
            setSelection(page, findItemNode(page, page.selectedEntry), false);
        }
        updateListScrollIndicators(page, false);
        return frame;
    }

    /**
     * Returns -1 when nothing is created, that is, for a non-zero menuId whose node value is
     * negative.
     */
    private static int addScreenTitle(int menuId, int element, int c, int mask) {
        int v = -1;
        if (menuId == 0) {
            // The icon's x is at most 120 and stays at least 58 short of the parent's right edge.
            int tileOffX = 120 > getNodeWidth(element) - 58 ? getNodeWidth(element) - 58 : 120;
            int item = addAnchoredNode(19, element, tileOffX, 7, getImageWidth(102), getImageHeight(102), 17, true, 6);
            setNodeDataValue(item, 1, -1);
            setNodeDataValue(item, 2, 102);
            v = item;
        } else if (getScreenTitleLabel(menuId) >= 0) {
            v = addTextItem(texts[getScreenTitleLabel(menuId)], element, 6, 120);
        }
        return v;
    }

    private static int addTextItem(String text, int element, int mask, int x) {
        int w = measureText(4, text);
        int h = fontHeight(4);
        int parentWidth = getNodeWidth(element);
        // keep the text inside the parent's width
        int centerX = x < 0 + (w >> 1) ? 0 + (w >> 1) : x > parentWidth - (w >> 1) ? parentWidth - (w >> 1) : x;
        int item = addAnchoredNode(3, 0, centerX - (w >> 1), 0, w, h, 20, true, mask);
        setNodeName(item, text);
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addCenteredIcon(int parent, int anchor, int x, int type, boolean up, int mask) {
        int parentNode = getNodeParent(anchor);
        // The icon is 20 wide, so subtracting 10 centres it on the anchor. offX and offY turn
        // absolute coordinates into ones relative to parent.
        int iconX = accumulateNodeX(anchor, 0) + (getNodeWidth(anchor) >> 1) - 10;
        int offX = -accumulateNodeX(parent, 0);
        int offY = -accumulateNodeY(parent, 0);
        int item;
        if (up) {
            // y = anchor top - 11 centres the 22-high icon on the anchor's top edge. The result is
            // then held between 0 and the anchor top plus the height of the anchor's parent.
            int top = max(accumulateNodeY(anchor, 0) - 22 + 11, 0);
            int y;
            if (top < 0) {
                y = 0;
            } else if (top > accumulateNodeY(anchor, 0) + getNodeHeight(parentNode)) {
                y = accumulateNodeY(anchor, 0) + getNodeHeight(parentNode);
            } else {
                y = top;
            }
            item = addAnchoredNode(type, parent, iconX + offX, y + offY, 20, 22, 20, true, 6);
        } else {
            // Likewise, bottom - 11 centres the icon on the anchor's bottom edge before the same
            // clamp.
            int bottom = min(accumulateNodeY(anchor, 0) + getNodeHeight(anchor) - 11, 226);
            int y;
            if (bottom < 0) {
                y = 0;
            } else if (bottom > accumulateNodeY(anchor, 0) + getNodeHeight(parentNode)) {
                y = accumulateNodeY(anchor, 0) + getNodeHeight(parentNode);
            } else {
                y = bottom;
            }
            item = addAnchoredNode(type, parent, iconX + offX, y + offY, 20, 22, 20, true, 6);
        }
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addDirectionalButton(int menuId, int element, boolean left) {
        int tile = getNodeParent(menuId);
        int tileW = getImageWidth(58);
        int tileH = getImageHeight(58);
        // The buttons sit just outside the item on either side and are vertically centred on it.
        int ox = getNodeX(menuId) - tileW;
        int x = getNodeX(menuId) + getNodeWidth(menuId);
        int y = getNodeY(menuId) + (getNodeHeight(menuId) >> 1) - (tileH >> 1);
        // The left button only has to start inside the parent. The right one is held back by its
        // own width so it never sticks out past the parent's right edge.
        int leftX = ox < 0 ? 0 : ox > getNodeWidth(tile) ? getNodeWidth(tile) : ox;
        int rightX = x < 0 ? 0 : x > getNodeWidth(tile) - tileW ? getNodeWidth(tile) - tileW : x;
        int item;
        if (left) {
            item = addAnchoredNode(13, 0, leftX, y, tileW, tileH, 20, true, 6);
        } else {
            item = addAnchoredNode(14, 0, rightX, y, tileW, tileH, 20, true, 6);
        }
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addCornerButton(int menuId, int element, boolean c) {
        String text;
        // An element of -1 gives an item with empty text.
        if (element != -1) {
            text = texts[element];
        } else {
            text = "";
        }
        int item = addTextNode(c ? 20 : 21, menuId, -1, text, 0, 0, 45, 45, 20, 6);
        int parent = getNodeParent(item);
        int xo = getNodeWidth(item) >> 1;
        int yo = getNodeHeight(item) >> 1;
        int speed = getCornerButtonAnchor(c);
        // The computed positions are for the item's centre, so half the item's size is subtracted
        // to get its top-left corner.
        setNodeBounds(item, pickOffset(speed, false, getNodeWidth(parent), xo) - xo,
                pickOffset(speed, true, getNodeHeight(parent), yo) - yo, getNodeWidth(item), getNodeHeight(item));
        setItemFlags(item, 128, false);
        return item;
    }

    private static int addTextWidget(int parent, String text, int x, int y, int w, int h, int anchor, int mask) {
        // This converts a Graphics anchor into a top-left position. 0xd masks HCENTER|LEFT|RIGHT
        // and 0x32 masks VCENTER|TOP|BOTTOM. For example, anchor 17 (TOP|HCENTER) with x = 100 and
        // w = 40 gives a left edge of 80.
        int item = addAnchoredNode(6, parent, (anchor & 0xd) == 4 ? x : (anchor & 0xd) == 1 ? x - (w >> 1) : x - w,
                (anchor & 0x32) == 16 ? y : (anchor & 0x32) == 2 ? y - (h >> 1) : y - h, w, h, 20, true, mask);
        setNodeName(item, text);
        layoutNodeLabel(item, text);
        return item;
    }

    /**
     * Returns -1 for types that have no icon.
     */
    private static int iconIdForType(int type) {
        int iconId;
        switch (type) {
            case 2:
                iconId = 134;
                break;
            case 20:
            case 21:
                iconId = 138;
                break;
            case 23:
                iconId = 136;
                break;
            case 44:
            case 47:
                iconId = 140;
                break;
            default:
                iconId = -1;
                break;
        }

        return iconId;
    }

    private static void drawVolumeBar(int volume, int dstX, int dstY, int dstW, int dstH) {
        drawTileRow(97, dstX, dstX + 42, dstY + (dstH - 28 >> 1));
        drawSprite(98, dstX, dstY + (dstH >> 1), 6, 4);
        drawSprite(98, dstX + 42, dstY + (dstH >> 1), 10, 0);
        // There are 8 pips, each worth 8 hp, so hp 64 fills the bar. Integer division drops a
        // partial pip: hp 20 gives 160 / 64 = 2 filled pips.
        int filledPips = volume * 8 / 64;
        int cx = dstX + 5;
        int cy = dstY + (dstH - 19 >> 1) + 1;
        // The 8 pips are spaced 4 pixels apart starting 5 pixels in, so they span 32 of the
        // 42-pixel bar.
        for (int i = 0; i < 8; i++) {
            if (i < filledPips) {
                drawSprite(101, cx, cy, 20, 0);
            } else {
                drawSprite(99, cx, cy, 20, 0);
            }
            cx += 4;
        }
    }

    private static void drawNodeByType(int node, int[] data, int pass, int x, int y, int w, int h) {
        int type = data[0];
        int state = getNodeMode(node);
        if (pass == 0) {
            // Only the first pass draws, and only nodes that overlap the 240x237 screen.
            if (x <= 240 && y <= 237 && x + w >= 0 && y + h >= 0) {
                switch (type) {
                    case 0:
                        drawPanel(x, y, w, h);
                        return;
                    case 1:
                        setClipRect(getNodeDataValue(node, 2), getNodeDataValue(node, 3), getNodeDataValue(node, 4),
                                getNodeDataValue(node, 5));
                        return;
                    case 3:
                        drawText(4, getNodeName(node), x, y, 20);
                        return;
                    case 4:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        int fr = getNodeDataValue(node, 1);
                        String text = getNodeName(node);
                        int pressed = 0;
                        // the button takes 853/1024 of the node's area, centred
                        int bw = (int) ((long) 853 * (w << 10) >> 10) >> 10;
                        int bh = (int) ((long) 853 * (h << 10) >> 10) >> 10;
                        int bx = x + (w - bw >> 1);
                        int by = y + (h - bh >> 1);
                        int basicSize;
                        if (state == 2) {
                            pressed = 1;
                            basicSize = 1228;
                        } else {
                            basicSize = 1024;
                        }
                        // The pressed state scales by 1228/1024, about 1.2, so a pressed button
                        // grows about 20% wider. For example, bw = 83 gives s = 99, against 83
                        // when not pressed.
                        int s = (int) ((long) basicSize * (bw << 10) >> 10) >> 10;
                        int cy = by + (bh >> 1);
                        int cx = bx + (bw >> 1);
                        drawSprite(pressed + 122, cx - (s >> 1), cy, 6, 0);
                        drawTileRow(pressed + 126, cx - (s >> 1) + getImageWidth(pressed + 122),
                                cx + (s >> 1) - getImageWidth(pressed + 124), cy - (getImageHeight(pressed + 122) >> 1));
                        drawSprite(pressed + 124, cx + (s >> 1), cy, 10, 0);
                        if (state == 1 || state == 2) {
                            drawSprite(pressed + 128, cx - (s >> 1), cy, 6, 0);
                            int left = cx - (s >> 1) + getImageWidth(pressed + 128);
                            int right = cx + (s >> 1) - getImageWidth(pressed + 130);
                            int rowY = cy - (getImageHeight(pressed + 128) >> 1);
                            int tile = pressed + 132;
                            int oldX = viewX;
                            int oldY = viewY;
                            int oldW = viewWidth;
                            int oldH = viewHeight;
                            // The fill's clip is the current clip cut down horizontally to
                            // left..right. The old rectangle is saved first so it can be put back
                            // after the loop.
                            int clipLeft = left >= oldX ? left : oldX;
                            setClipRect(clipLeft, oldY, (right <= oldX + oldW ? right : oldX + oldW) - clipLeft, oldH);
                            // Tiles are drawn whole at their sprite width, so the last one can
                            // pass right. The narrowed clip trims that overhang.
                            for (int tx = left; tx < right; tx += getImageWidth(tile)) {
                                drawSprite(tile, tx, rowY, 20, 0);
                            }
                            setClipRect(0, 0, 240, 237);
                            setClipRect(oldX, oldY, oldW, oldH);
                            drawSprite(pressed + 130, cx + (s >> 1), cy, 10, 0);
                        }
                        if (type == 4) {
                            drawText(4, text, cx, cy - (fontHeight(4) >> 1), 17);
                            return;
                        }
                        int textX = bx + 7;
                        int rightX = bx + bw - 7;
                        drawText(4, text, textX, cy - (fontHeight(4) >> 1), 20);
                        if (type == 8) {
                            // fr selects a group of four dataIndex entries starting at 2046. The
                            // second entry of each group points at the saveData byte, and any
                            // nonzero value counts as on.
                            boolean light = optionBytes[resourceIndexShorts[2046 + ((fr << 2) + 1)]] != 0;
                            drawSprite(103, rightX, cy, 10, 0);
                            if (light) {
                                drawSprite(104, rightX - 1, cy, 10, 0);
                                return;
                            }
                            drawSprite(105, rightX + 1 - 50, cy, 6, 0);
                            break;
                        }
                        if (type == 9) {
                            drawSprite(getNodeDataValue(node, 2) + (optionBytes[resourceIndexShorts[2046 + ((fr << 2) + 1)]] != 0 ? 0 : 1),
                                    rightX, cy, 10, 0);
                            break;
                        }
                        if (type == 10) {
                            drawVolumeBar(optionBytes[2], rightX - 42, by, 42, bh);
                            break;
                        }
                        int valueIndex = getNodeDataValue(node, 2);
                        int baseSprite = getNodeDataValue(node, 3);
                        drawSprite(baseSprite + optionBytes[valueIndex], rightX, cy, 10, 0);
                        return;
                    }
                    case 5:
                        drawIcon(getNodeDataValue(node, 2), state, x + (w >> 1), y + (h >> 1), 3);
                        return;
                    case 6:
                        if (laidOutLabelNode != node) {
                            layoutNodeLabel(node, getNodeName(node));
                        } else {
                            moveContentTo(x, y);
                        }
                        paintText(textBoxFont, textContentX, textContentY, textScrollPosition >> 10);
                        return;
                    case 7:
                    case 41:
                        return;
                    case 12:
                        if (x + w >= 0 && x < 240) {
                            int kind = getNodeDataValue(node, 2);
                            int id = getNodeDataValue(node, 4);
                            // Kind 1 draws nothing while on screen. It breaks rather than falling
                            // through to case 30.
                            if (kind != 1) {
                                drawPanel(x, y, w, h);
                                int itemKind = cardAchievements[id];
                                int labelIndex = itemKind + 124;
                                int sprite;
                                // Each item kind owns one bit of achievementsSeen. Java masks an int
                                // shift count to 5 bits, so only kinds 0 to 31 map to distinct
                                // bits.
                                if ((progress.achievementsSeen & 1 << itemKind) != 0) {
                                    sprite = 114;
                                } else {
                                    sprite = 115;
                                }
                                int vy = fontHeight(4) >> 2;
                                drawText(4, texts[labelIndex], x + (w >> 1), y + vy, 17);
                                drawSprite(sprite, x + (w >> 1), y + (vy + fontHeight(4)), 17, 0);
                                return;
                            }
                            break;
                        }
                        // off screen: falls through to case 30
                    case 30: {
                        // Progress comes from the active tile if it is visible, otherwise from the
                        // inactive tile, otherwise it is 0.
                        int progress = dialogs[topDialogIndex].visible ? dialogs[topDialogIndex].progress
                                : dialogs[backDialogIndex].visible ? dialogs[backDialogIndex].progress : 0;
                        int from = getNodeDataValue(node, 3);
                        int to = getNodeDataValue(node, 4);
                        if (progress >= from && progress < to) {
                            // The span from..to is split into 8 frames, 81 to 88. For example,
                            // from = 0, to = 100 and progress = 50 gives sprite 85. The range
                            // check above already ensures to > from, so the division never divides
                            // by zero.
                            drawSprite(81 + 8 * (progress - from) / (to - from), x + (w >> 1), y + (h >> 1), 3, 0);
                            return;
                        }
                        break;
                    }
                    case 13:
                        drawSprite(58, x + getSineValue(), y, 20, 0);
                        return;
                    case 14:
                        drawSprite(58, x + w - getSineValue(), y, 24, 4);
                        return;
                    case 15:
                    case 17:
                        drawStateIcon(true, x, y + getSineValue() + 2);
                        return;
                    case 16:
                    case 18:
                        drawStateIcon(false, x, y - getSineValue() + 2);
                        return;
                    case 19:
                        drawSprite(getNodeDataValue(node, 2), x, y, 20, 0);
                        return;
                    case 20:
                    case 37:
                        drawItemName(2, state, x + (w >> 1), y + (h >> 1));
                        return;
                    case 21:
                    case 38:
                        drawItemName(3, state, x + (w >> 1), y + (h >> 1));
                        return;
                    case 22:
                        drawSprite(109, x, y, 20, 0);
                        drawSprite(112, x, y, 20, 0);
                        return;
                    case 23:
                        // Tiles are 60 wide, so the last one can run up to 59 pixels past w. The
                        // same applies in case 26.
                        for (int i = 0; i < w; i += 60) {
                            drawSprite(110, x + i, y, 20, 0);
                        }
                        return;
                    case 24:
                        drawSprite(111, x, y, 20, 0);
                        drawSprite(113, x + w, y, 24, 0);
                        return;
                    case 25:
                        drawSprite(106, x, y + h, 36, 0);
                        return;
                    case 26:
                        for (int i = 0; i < w; i += 60) {
                            drawSprite(107, x + i, y + h, 36, 0);
                        }
                        return;
                    case 27:
                        drawSprite(108, x + w, y + h, 40, 0);
                        return;
                    case 28:
                    case 29:
                        drawItemName(getNodeDataValue(node, 2), state, x + (w >> 1), y + (h >> 1));
                        return;
                    case 36:
                        drawWorldMap();
                        return;
                    case 40:
                        drawLinks();
                        return;
                    case 42:
                        drawResultPanel(x, y, h);
                        return;
                    case 43:
                        drawTimerBanner(x, y, w, h);
                        break;
                    case 44: {
                        int first = getNodeDataValue(node, 2);
                        int second = getNodeDataValue(node, 3);
                        if (state != 2) {
                            // bob the icon up and down along the sine table
                            int phase = getNodeDataValue(node, 6);
                            // The index wraps over a 512-entry sine table. A phase of 50 at
                            // currentTime 1000 reads entry 500. The pressed state (2) does not bob
                            // and shows the second sprite instead.
                            y += (int) ((long) (sineValues[phase * frameTimeMs / 100 & 0x1ff] >> 4)
                                    * (getImageHeight(second) - getImageHeight(first) >> 1 << 10) >> 10) >> 10;
                        }
                        drawSprite(state == 2 ? second : first, x + (w >> 1), y + (h >> 1), 3, 0);
                        if (state != 1 && state != 2) {
                            break;
                        }
                        drawSprite(getNodeDataValue(node, state == 2 ? 5 : 4), x + (w >> 1), y + (h >> 1), 3, 0);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // The second pass only undoes case 1 of the first pass. It sets the clip to the full
        // 240x237 screen, not back to any earlier clip.
        switch (type) {
            case 1:
                setClipRect(0, 0, 240, 237);
                break;
            default:
                break;
        }
    }

    private static void resetPendingInput() {
        cutsceneDone = false;
        previousMenuDepth = -1;
    }

    private static boolean canHandleKey(int keyCode) {
        if (!demoMode) {
            boolean keyFlag;
            switch (keyCode) {
                case 2:
                case 16:
                case 17:
                    keyFlag = false;
                    break;
                default:
                    keyFlag = true;
                    break;
            }
            // Nothing passes while busy or not idle. Keys 2, 16 and 17 never pass, and key 13
            // passes only when the map takes input (interactive).
            if (keyFlag && (keyCode != 13 || worldState.interactive) && isIdleState()) {
                return true;
            }
        }
        return false;
    }

    private static void restartLevel() {
        closeMenuPages();
    }

    private static void openMenuPages() {
        menuDialogsShown = true;
        resetFade(false);
        invincible = false;
        tutorialShown = true;
        resetDialogs();
        createPaneButtons(-1, -1);
        menuSlots[0].visible = true;
        menuSlots[1].visible = true;
        // A level left by resume(true) is still loaded (isGameLoaded): its menu is page 2 (resume,
        // options, exit), whose back and resume go on with the level (onBack, startLevel).
        pushPage(isGameLoaded ? 2 : 0);
        // gameIsRunning is set last, so the calls above still see its previous value.
        firing = true;
    }

    /**
     * Builds the menu's node tree again. On the title screen (gameOver) that is all: a key press
     * opens the first page; otherwise the first page opens at once.
     */
    private static void showMenu() {
        // The level in play (one with links and units) is kept in its record, as saveActiveLevel
        // does.
        saveActiveLevel();
        initNodeTree();
        // The menu framework's own setup, done each time the menu
        // takes over from the boot or from a level:
        // - the menu background: colour stops for drawGradient (gradientTable: pairs of 16.16 row
        //   and RGB; the first only sets the top row). A level's theme table (themeTable) is a
        //   table of its own, so the gradient stays for the pages a finished round's map opens. A
        //   level left by resume stays loaded (isGameLoaded) and keeps its theme for when it goes
        //   on, as the result page does; otherwise unloadThemeTable here forgets the loaded theme.
        if (!isGameLoaded) {
            unloadThemeTable();
            gradientTable = new int[2 * 16];
            for (int i = 0; i < 16; i++) {
                // 15 bands from dark blue at the top to black at the bottom row (237)
                gradientTable[i + i] = (i * 237 / 15) << 16;
                gradientTable[i + i + 1] = (15 - i) * 4 << 8 | (15 - i) * 7;
            }
            // - one remembered selection per stacked page (handleSlotAction appends an entry for
            //   each forward move and drops one for each move back; the stack holds
            //   pageStack.length pages). A level still loaded keeps its pages and their entries.
            selectionHistory = new int[pageStack.length];
            selectionHistoryDepth = 0;
        }
        gradientStepCount = 16;
        // - the page stack is in use from now on (pageStack[pageStackTop] is the current page)
        pageStackReady = true;
        // - menu keys reach the shown page's handler
        menuKeysEnabled = true;
        // - the screens are built by handleSlotAction (sceneReady gates it and swapScreens) and
        //   render draws them: loading is over (boot set it) and the menu has started
        sceneReady = true;
        loadingInProgress = false;
        cutsceneSkippable = true;
        // - the title's labels (group 1), which the title's exit in processKeyEvents unloads
        if (gameOver) {
            loadStrings(1);
        }
        if (!gameOver) {
            // From a level the game's pages are still stacked ([0, 13]), and each pause would add
            // another page 0. The shown page is left as pushPage leaves it (so its dialog is torn
            // down), the stack is emptied and the depth handleSlotAction compares with is reset:
            // openMenuPages then pushes page 0 as at boot, as a forward move. A level still loaded
            // (left by resume) keeps its pages: page 2 goes on top, and startLevel takes it off.
            if (pageStackTop >= 0 && !isGameLoaded) {
                handleSlotAction(pageStack[pageStackTop], 1);
                pageStackTop = -1;
                resetPendingInput();
            }
            openMenuPages();
            // A round over with no result page (isRoundOver: state 6) comes back to its map, as
            // leaving a result page does (the map read on entering the round is still loaded,
            // as isGameLoaded tells the page); the map plays the steps the round queued
            // (completeGate), and the push that gateCompleted takes is page 0's, below it.
            if (isRoundOver && !isGameLoaded) {
                isGameLoaded = true;
                pushPage(13);
            }
        }
    }

    private static void closeMenuPages() {
        initNodeTree();
        if (tutorialShown) {
            tutorialShown = false;
        }
        clearScreens(true);
        resetPendingInput();
        selectionHistoryDepth = 0;
        if (menuDialogsShown) {
            menuDialogsShown = false;
        }
    }

    private static void disableMenuPanes() {
        setSlotActive(0, false);
        setSlotActive(1, false);
    }

    private static void onSelectCell(int keyCode, int down) {
        if (selectionHistoryDepth > 0 && dialogs[topDialogIndex].visible) {
            // The chosen key is remembered for the current depth so that switchScreen can reapply
            // it later. An entry of -1 means there is nothing to restore.
            selectionHistory[selectionHistoryDepth - 1] = keyCode;
            selectItem(dialogs[topDialogIndex], keyCode);
        }
        notifySelection(keyCode, 1);
        resetKeys();
    }

    private static void swapScreens() {
        if (dialogs[topDialogIndex].visible) {
            dismissTopDialog(false);
        } else {
            cutsceneTimer = -1;
        }

        // After the swap the old inactive tile becomes the one the rest of this method acts on.
        int tmpScreen = topDialogIndex;
        topDialogIndex = backDialogIndex;
        backDialogIndex = tmpScreen;

        if (sceneReady && dialogs[topDialogIndex].visible) {
            int type;
            if ((type = dialogs[topDialogIndex].kind) == 13) {
                // first visit: queue the introductory walkthrough
                if ((progress.flags & 2) == 0) {
                    resetQueueTimer();
                    enqueueEffect(2, 0, -1);
                    enqueueEffect(3, 0, -1);
                    enqueueEffect(9, 0, 0);
                    enqueueEffect(17, -1, -1);
                    enqueueEffect(1, 2, -1);
                    enqueueEffect(0, 1000, -1);
                    enqueueEffect(15, 154, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(8, 1, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(15, 155, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(8, 4, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(15, 156, -1);
                    enqueueEffect(0, 500, -1);
                    enqueueEffect(5, 0, -1);
                    enqueueEffect(15, 157, -1);
                    enqueueEffect(30, 1, 1);
                    enqueueEffect(18, -1, -1);
                    enqueueEffect(30, 1, 1);
                }

                int level;
                // This is skipped when the walkthrough was just queued, because the queue is then
                // non-empty. A first visit therefore plays the walkthrough instead of jumping to
                // the last level. A lastLevel of -1 means there is none.
                if (commandQueue.count == 0 && (level = progress.lastLevel) != -1) {
                    // Levels whose position + 7 is below 480 are on page 0, and all others on page
                    // 1. For example, position 500 gives page 1.
                    // (The map node's y: the same "+ 7 < 480" half test finishLevel makes on
                    // sprites[node].y.)
                    int page = worldState.sprites[level].y + 7 < 480 ? 0 : 1;
                    enqueueEffect(17, -1, -1);
                    enqueueEffect(2, page, -1);
                    enqueueEffect(3, level, -1);
                    enqueueEffect(9, level, 0);
                    enqueueEffect(1, 2, -1);
                    enqueueEffect(18, -1, -1);
                }

                runScriptQueue();
            }

            if (!isGameLoaded) {
                requestSoundCommand(256, 0, false, true);
            }
        }
    }

    private static void dismissScreens() {
        if (dialogs[topDialogIndex].visible) {
            if (isKeyAllowed(dialogs[topDialogIndex].kind)) {
                if (dialogs[topDialogIndex].state != 3) {
                    setScreenState(dialogs[topDialogIndex], 3);
                }
            } else {
                destroyDialog(dialogs[topDialogIndex]);
            }
        }

        if (dialogs[backDialogIndex].visible) {
            destroyDialog(dialogs[backDialogIndex]);
        }

        // When active2 is set, every transition runs at half length. captureActorKeyPositions then gets a 250
        // delay and 250 instead of 750.
        int size = isGameLoaded ? 500 : 1000;
        captureActorKeyPositions(menu.upper, 0, 250, size - 250);
        captureActorKeyPositions(menu.lower, 0, 250, size - 250);
    }

    private static void clearScreens(boolean b) {
        if (dialogs[topDialogIndex].visible) {
            destroyDialog(dialogs[topDialogIndex]);
        }

        if (dialogs[backDialogIndex].visible) {
            destroyDialog(dialogs[backDialogIndex]);
        }

        if (b) {
            selectionHistoryDepth = 0;
        }
    }

    private static boolean isAnimating() {
        if (dialogs[topDialogIndex].visible) {
            // States 1 to 3 all count as animating. dismissScreens moves a visible, allowed active
            // tile into state 3.
            if (dialogs[topDialogIndex].state == 1 || dialogs[topDialogIndex].state == 2 || dialogs[topDialogIndex].state == 3) {
                return true;
            }
        }
        return false;
    }

    private static void setScreenState(Dialog screen, int state) {
        int size = isGameLoaded ? 500 : 1000;
        switch (state) {
            case 1: {
                // The delay is 600 at size 1000 and 350 at size 500.
                int delay = (size >> 1) + 100;
                setDialogEnabled(screen, false);
                setActorsPosition(screen, firing ? 0 : 2);
                startStaggeredActorTweens(screen, 1, size, delay, false);
                // Types 0, 13 and -9 refresh the menu after the delay alone, not after size plus
                // delay.
                if (screen.kind != 0 && screen.kind != 13 && screen.kind != -9) {
                    // The panes coming in are confirm (node 28, onConfirm) and back (29, onBack):
                    // they show labels 2 and 3, as the popup's confirm and skip buttons (37, 38) do.
                    createPaneButtons(2, 3);
                    slideSoftKeyPanes(true, size + delay);
                } else {
                    slideSoftKeyPanes(false, delay);
                }
                disableMenuPanes();
                break;
            }
            case 2:
                setActorsPosition(screen, 1);
                setDialogEnabled(screen, true);
                setSlotActive(0, true);
                setSlotActive(1, true);
                break;
            case 3:
                setDialogEnabled(screen, false);
                // The length is 875 at size 1000 and 437 at size 500.
                startStaggeredActorTweens(screen, firing ? 2 : 0, size * 7 / 8, 100, true);
                disableMenuPanes();
                break;
            default:
                break;
        }

        // The state is stored only after the setup above, so the calls made during setup still see
        // the previous state.
        screen.state = state;
    }

    private static int currentScreenType() {
        if (dialogs[topDialogIndex].visible) {
            return dialogs[topDialogIndex].kind;
        }
        return -1;
    }

    private static void switchScreen(int screenType, boolean restoreSelect) {
        // When getScreenCategory returns 6, no menu is drawn and only levelIsOver is cleared.
        if (getScreenCategory(screenType) == 6) {
            menuDialogsShown = false;
            return;
        }
        buildDialog(screenType, dialogs[backDialogIndex], true);
        // A restoreSelect of true skips reapplying the remembered selection.
        if (!restoreSelect && selectionHistoryDepth > 0 && selectionHistory[selectionHistoryDepth - 1] != -1) {
            selectItem(dialogs[backDialogIndex], selectionHistory[selectionHistoryDepth - 1]);
        }
    }

	private static void buildDialog(int type, Dialog dialog, boolean reset) {
		if (type == 0) {
			resourceIndexShorts[2053] = (short) (progress.levels[0].score < 5 ? 117 : 118);
		}
		switch (getScreenCategory(type)) {
			case 0:
				{
					String text = shownMessageText;
					boolean animate = !isInGame && isGameLoaded;
					if (reset) {
						resetSlot(dialog, -9, true);
					}
					int root = allocateDialogRoot();
					int panelWidth = getNodeWidth(root) - 56;
					int maxHeight = getNodeHeight(root) - 56;
					// The panel keeps a 28-pixel margin on each side, and a further 59 pixels of
					// height stay free for the buttons. For example, a 240x237 root gives
					// panelWidth 184 and maxHeight 122.
					maxHeight -= 59;
					int textWidth = panelWidth - 14;
					int textHeight = measureText(text, textWidth);
					// Panel height is the text plus 14 pixels of padding top and bottom, capped at
					// maxHeight.
					int panelHeight = textHeight + 28 <= maxHeight ? textHeight + 28 : maxHeight;
					int panel = addAnchoredNode(0, root, getNodeWidth(root) - panelWidth >> 1, getNodeHeight(root) - panelHeight >> 1, panelWidth, panelHeight, 20, true, 7);
					int leftButton = addCornerButton(root, 2, true);
					int rightButton = addCornerButton(root, 3, false);
					int boxHeight = min(panelHeight - 28, panelHeight);
					int textBox = addTextWidget(panel, text, 7, panelHeight - boxHeight >> 1, textWidth, boxHeight, 20, 8);
					int firstIcon = addCenteredIcon(0, textBox, 0, 17, true, 6);
					int secondIcon = addCenteredIcon(0, textBox, 0, 18, false, 6);
					dialog.slots[16] = root;
					dialog.slots[0] = panel;
					dialog.slots[1] = textBox;
					dialog.slots[14] = leftButton;
					dialog.slots[15] = rightButton;
					dialog.slots[12] = firstIcon;
					dialog.slots[13] = secondIcon;
					addActor(dialog, dialog.slots[14]);
					addActor(dialog, dialog.slots[15]);
					addActor(dialog, dialog.slots[0]);
					addActor(dialog, dialog.slots[12]);
					addActor(dialog, dialog.slots[13]);
					if (animate) {
						startSlideX(dialog, 240);
					} else {
						startSlideY(dialog, 237);
					}
					updateTextScrollIndicators(dialog, false);
					// The first two icons are dimmed while not busy if progress is positive, or if
					// it is below the last threshold. Thresholds are stored unscaled and shifted
					// by 10 to match progress.
					if (!sceneReady && (textScrollPosition > 0 || textScrollStopCount > 0 && textScrollPosition < lineTops[textScrollStopCount - 1] << 10)) {
						setItemFlags(dialog.slots[12], 64, true);
						setNodeActive(dialog.slots[12], true);
						setItemFlags(dialog.slots[13], 64, true);
						setNodeActive(dialog.slots[13], true);
					}
					break;
				}
			case 1:
				{
					boolean animate = !isInGame && isGameLoaded;
					if (reset) {
						resetSlot(dialog, type, false);
					}
					int root = allocateDialogRoot();
					int header = addScreenTitle(type, root, 6, 120);
					// Content starts below the header, and never above y 20.
					int top = 20 >= getNodeY(header) + getNodeHeight(header) ? 20 : getNodeY(header) + getNodeHeight(header);
					int bottom = 237;
					// a side pane is open when either side reports this flag combination
					boolean panesOpen = (getCornerButtonAnchor(true) & 0x32) == 32 || (getCornerButtonAnchor(false) & 0x32) == 32;
					if (panesOpen) {
						bottom = 237 - (45 >= fontHeight(4) ? 45 : fontHeight(4));
					} else if (type != 0 && type != 13 && type != -9) {
						bottom -= 20;
					} else {
						bottom -= 7;
					}
					// Room for the item bar is reserved unless a side pane already took the
					// bottom, except for type 2.
					if (countIconItems(type, 5) > 0 && (!panesOpen || type == 2)) {
						bottom -= 45;
					}
					buildMenuList(dialog, reset, root, top, bottom, 1259328, 120, true);
					int centerX = getNodeX(dialog.slots[0]) + (getNodeWidth(dialog.slots[0]) >> 1);
					if (header != -1) {
						setNodeBounds(header, centerX - (getNodeWidth(header) >> 1), getNodeY(header), getNodeWidth(header), getNodeHeight(header));
					}
					int itemBar;
					if (countIconItems(type, 5) > 0) {
						// Computes width * 1024 / 1228, about width / 1.2, in 10-bit fixed point,
						// with the division done in long. For example, width 120 gives (120 << 20)
						// / 1228 = 102466, and 102466 >> 10 = 100.
						int maxWidth = (int) (((long) (getNodeWidth(dialog.slots[0]) << 10) << 10) / 1228L) >> 10;
						int barWidth;
						if (!panesOpen) {
							barWidth = maxWidth;
						} else {
							int leftEdge = 0;
							int rightEdge = 0;
							if ((getCornerButtonAnchor(true) & 0x32) == 32) {
								if ((getCornerButtonAnchor(true) & 0xd) == 4) {
									leftEdge = menuSlots[0].item.x + getNodeWidth(menuSlots[0].handle);
								} else {
									rightEdge = menuSlots[0].item.x;
								}
							}
							if ((getCornerButtonAnchor(false) & 0x32) == 32) {
								if ((getCornerButtonAnchor(false) & 0xd) == 4) {
									leftEdge = menuSlots[1].item.x + getNodeWidth(menuSlots[1].handle);
								} else {
									rightEdge = menuSlots[1].item.x;
								}
							}
							// The bar is centred on centerX, so its width is limited to twice the
							// shorter distance from the centre to a pane edge.
							int space = (centerX - leftEdge <= rightEdge - centerX ? centerX - leftEdge : rightEdge - centerX) << 1;
							barWidth = maxWidth <= space ? maxWidth : space;
						}
						int dialogType = dialog.kind;
						int count = itemCount(dialogType);
						int slots = countIconItems(dialogType, 5);
						if (slots > 0) {
							barWidth += 7;
							int gaps = slots - 1;
							int slotsWidth = slots * 45;
							int gap;
							// Spreads the spare width evenly between slots. For example, barWidth
							// 207 with 3 slots gives slotsWidth 135 and gap (207 - 135) / 2 = 36.
							// If the slots plus 2-pixel gaps do not fit, the gap stays 2 and the
							// bar grows wider than barWidth.
							if (barWidth > slotsWidth + (gaps << 1)) {
								if (gaps > 0) {
									gap = (barWidth - slotsWidth) / gaps;
								} else {
									gap = 0;
								}
							} else {
								gap = 2;
							}
							int totalWidth = gaps * gap + slotsWidth;
							int barX = centerX - (totalWidth >> 1);
							int bar = createNodeWithBounds(2, root, barX, bottom, totalWidth, 45, true);
							setNodePriority(bar, 6);
							setNodeDataValue(bar, 1, -1);
							setNodeDataValue(bar, 2, barX);
							setNodeDataValue(bar, 3, bottom);
							setNodeDataValue(bar, 4, totalWidth);
							setNodeDataValue(bar, 5, 45);
							setNodeDataValue(bar, 6, 1);
							int slot = 0;
							for (int index = 0; index < count; index++) {
								int item = itemAt(dialogType, index);
								if (getMenuItemType(item) == 5) {
									// resourceTable holds four entries per item from 2046, and the
									// fourth entry is the index into strings for the button text.
									int button = addTextNode(5, bar, item, texts[resourceIndexShorts[2046 + ((item << 2) + 3)]], slot * (gap + 45),
											getNodeHeight(bar) - 45 >> 1, 45, 45, 20, 6);
									setNodeDataValue(button, 2, iconIdForType(item));
									dialog.extraSlots[dialog.childCount++] = button;
									slot++;
								}
							}
							itemBar = bar;
						} else {
							itemBar = -1;
						}
					} else {
						itemBar = -1;
					}
					dialog.slots[16] = root;
					dialog.slots[3] = header;
					dialog.slots[2] = itemBar;
					addActor(dialog, dialog.slots[0]);
					if (dialog.slots[3] != -1) {
						addActor(dialog, dialog.slots[3]);
					}
					addActor(dialog, dialog.slots[6]);
					for (int index = 0; index < dialog.chainLength; index++) {
						addActor(dialog, dialog.chain[index]);
					}
					addActor(dialog, dialog.slots[7]);
					if (itemBar != -1) {
						int index = 0;
						// Visits each group member once, in order. The modulo only matters on the
						// last step, where it reads members[0] instead of going past the count.
						int member = layers[getNodeSlot(itemBar)].childCount > 0 ? layers[getNodeSlot(itemBar)].children[0] : -1;
						while (index < layers[getNodeSlot(itemBar)].childCount) {
							addActor(dialog, member);
							int[] members = layers[getNodeSlot(itemBar)].children;
							index++;
							member = members[index % layers[getNodeSlot(itemBar)].childCount];
						}
					}
					if (animate) {
						startSlideX(dialog, 240);
					} else {
						// Needs at least one entry in dialog.items, or the last-item index becomes
						// -1.
						startSlideY(dialog, getNodeY(dialog.chain[0]) + getNodeY(dialog.chain[dialog.chainLength - 1]) + getNodeHeight(dialog.chain[dialog.chainLength - 1]));
					}
					break;
				}
			case 2:
				buildTextScreen(type, dialog, !isInGame && isGameLoaded, reset);
				break;
			case 3:
				buildPagedScreen(type, dialog, !isInGame && isGameLoaded, reset);
				break;
			case 4:
				buildSpecialScreen(type, dialog, !isInGame && isGameLoaded, reset);
				break;
			case 6:
				return;
			case 7:
				buildConfirmScreen(type, dialog, !isInGame && isGameLoaded, reset);
				break;
			default:
				break;
		}
		// Layout 6 returns early above, so no dialog is finished for it.
		setDialogTransitionLayout(dialog, false);
		// The map camera is clamped to its bounds after the build, so it stays within the current
		// ranges, as setTargetPosition does after initBounds.
		if (type == 13) {
			if (reset) {
				// The map's nodes, buildings, paths and tracks come from b1 (loadLevel). The page
				// is the only way onto the map, and closing it (destroyDialog) clears them again
				// (resetWorldMap), so the map is read each time the page opens (after a level, as
				// entering it read them: run()), before setLevelActive collects its visible entries.
				// A level still loaded here was finished (its result page was left) or left by the
				// in-level menu key (resume): the game counts as not loaded, so the next node
				// starts its level afresh (run() loads only when no game is loaded; initState
				// allocates the level's arrays anew). A round left unfinished ends in state 6 as a
				// finished one does, else startLevel's setGameMode(2) would find the level still
				// in that mode and not run its intro.
				if (isGameLoaded) {
					currentGameMode = 6;
					isGameLoaded = false;
				} else {
					loadLevel();
				}
				setLevelActive(true);
				// The open map runs (updateWorldMap, input on widget 36) until destroyDialog stops it
				// (which clears running there).
				GameScreen.worldState.running = true;
				GameScreen.worldState.firstRun = false;
			}
			// commandQueue is the map's effect queue.
			if (commandQueue.count > 0) {
				centerOnSprite(GameScreen.worldState.slot);
			}
			initBounds();
			GameScreen.worldState.cameraX = clamp(GameScreen.worldState.cameraX, GameScreen.worldState.minCameraX, GameScreen.worldState.maxCameraX);
			GameScreen.worldState.cameraY = clamp(GameScreen.worldState.cameraY, GameScreen.worldState.minCameraY, GameScreen.worldState.maxCameraY);
		}
	}

	/**
	 * Only visible dialogs are rebuilt. States 0 and 1 map to layout state 0, states 2 and 3 to 1,
	 * and state 4 to 2, and then the stored state is set again.
	 */
	private static void rebuildDialog(Dialog dialog) {
		if (dialog.visible) {
			buildDialog(dialog.kind, dialog, false);
			// The popup text that setPopupText keeps in textIndex (-1 once the popup is torn
			// down).
			if (dialog.textIndex != -1) {
				buildTextPopup(dialog, texts[dialog.textIndex], false);
				layoutSlide(dialog);
			}
			switch (dialog.state) {
				case 0:
				case 1:
					setActorsPosition(dialog, 0);
					break;
				case 2:
				case 3:
					setActorsPosition(dialog, 1);
					break;
				case 4:
					setActorsPosition(dialog, 2);
					break;
				default:
					break;
			}
			setScreenState(dialog, dialog.state);
		}
	}

	/**
	 * An animated dismissal moves the dialog to state 3 only once, so repeat calls do not restart
	 * it.
	 */
	private static void dismissTopDialog(boolean animate) {
		if (animate) {
			if (dialogs[topDialogIndex].state != 3) {
				setScreenState(dialogs[topDialogIndex], 3);
			}
		} else {
			destroyDialog(dialogs[topDialogIndex]);
		}
	}

	private static void destroyDialog(Dialog dialog) {
		int type = dialog.kind;
		// Every one of the 18 widget slots is released and marked -1, so a later rebuild starts
		// empty.
		for (int index = 0; index < 18; index++) {
			if (dialog.slots[index] != -1) {
				setNodeTimeout(dialog.slots[index], 0);
				dialog.slots[index] = -1;
			}
		}
		clearSlot(dialog);
		dialog.visible = false;
		if (type == 13) {
			setLevelActive(false);
			GameScreen.worldState.running = false;
			GameScreen.worldState.ticks = 0;
			resetWorldMap();
		}
	}

	/**
	 * Only the latest request is kept while busy, and a newer one overwrites an older one.
	 */
	private static void requestDialog(int screen, boolean flag, boolean animate) {
		if (!sceneReady) {
			cutsceneDone = false;
			showDialog(screen, flag, animate);
			return;
		}
		// keep the request until the current work is done
		cutsceneDone = true;
		cutsceneTimer = screen;
		hintActive = flag;
		ropeGrabbed = animate;
	}

	private static void showDialog(int screen, boolean flag, boolean animate) {
		// Layout 6 opens no dialog and only clears dialogsShown.
		if (getScreenCategory(screen) != 6) {
			// Without animation the base dialog jumps straight to state 2.
			if (!animate) {
				clearScreens(false);
				switchScreen(screen, flag);
				setScreenState(dialogs[backDialogIndex], 2);
				setActorsPosition(dialogs[backDialogIndex], 1);
				swapScreens();
				return;
			}
			switchScreen(screen, flag);
			if (dialogs[topDialogIndex].visible && screen == -9) {
				dismissTopDialog(animate);
			}
		} else {
			menuDialogsShown = false;
		}
	}

	private static void refreshCurrentDialog(boolean animate) {
		cutsceneStep = pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0;
		// When busy and not animating, the dismissal is skipped and the new screen is queued in
		// its place.
		if (!sceneReady || animate) {
			dismissTopDialog(animate);
		}
		if (sceneReady) {
			requestDialog(cutsceneStep, false, animate);
		}
	}

	private static void rebuildDialogs() {
		// Commands are replayed before the panes and dialogs are rebuilt. The base dialog is
		// rebuilt before the top one, so the top one's widgets are added last. A soft key's
		// tween (targetState, endTime and state): a running one goes on at the new corner, a
		// still one stands there.
		resetDialogs();
		if (menuDialogsShown) {
			createSoftKeyNodes();
			if (menuLayout.leftItem.toIndex != -1 && menuLayout.leftItem.remaining > 0) {
				updateTween(menuLayout.leftItem, 0);
			} else if (menuLayout.leftItem.fromIndex != -1) {
				setActorFrame(menuLayout.leftItem, menuLayout.leftItem.fromIndex);
			}
			if (menuLayout.rightItem.toIndex != -1 && menuLayout.rightItem.remaining > 0) {
				updateTween(menuLayout.rightItem, 0);
			} else if (menuLayout.rightItem.fromIndex != -1) {
				setActorFrame(menuLayout.rightItem, menuLayout.rightItem.fromIndex);
			}
			placeSoftKeyNodes();
			updatePanes(menuSlots[0].state, menuSlots[1].state);
			if (dialogs[backDialogIndex].visible) {
				rebuildDialog(dialogs[backDialogIndex]);
			}
			if (dialogs[topDialogIndex].visible) {
				rebuildDialog(dialogs[topDialogIndex]);
			}
		}
	}

	private static void resetDialogs() {
		initNodeTree();
		shotDelay = -1;
		// Only dialog slots 0 and 1 exist here.
		for (int index = 0; index < 2; index++) {
			clearSlotArrays(dialogs[index]);
		}
		layoutWidgets();
		clearDialogFocus();
	}

	private static void handleDialogKey(int key) {
		// Key 0 rebuilds and must run even while dialogs are hidden, and every other key is
		// dropped then.
		if (!menuDialogsShown && key != 0) {
			return;
		}
		Dialog dialog = dialogs[topDialogIndex];
		switch (key) {
			case 0:
				rebuildDialogs();
				return;
			case 1:
			case 2:
				{
					if (dialog.slots[17] != -1) {
						if (dialog.pageCount > 1) {
							int page = dialog.level;
							if (key == 2) {
								page++;
							} else {
								page--;
							}
							// A move past the first or last page is ignored, but the key is still
							// consumed.
							if (page >= 0 && page < dialog.pageCount) {
								int pager = dialog.slots[17];
								// The two halves cancel, so the offset is -page * pageStride. For
								// example, page 2 of stride 100 gives -200.
								setTargetPosition(pager, (dialog.pageStride >> 1) - page * dialog.pageStride - (dialog.pageStride >> 1), getNodeScrollY(pager));
							}
							return;
						}
						break;
					}
					setItemFlags(0, 128, false);
					int next;
					if (dialog.focus != -1) {
						// Key 2 moves focus forward and key 1 moves it back. With no current
						// focus, the dialog's default focus is used.
						next = findItemInDirection(dialog.focus, key == 2 ? 1 : -1, 0, true, 128);
					} else {
						next = dialog.defaultFocus;
					}
					if (next != -1) {
						dispatchCommand(next, 0);
					}
					return;
				}
			case 4:
			case 5:
				if (dialog.slots[1] != -1) {
					int target = -1;
					if (key == 4) {
						target = dialog.chain[0];
					} else if (key == 5) {
						target = dialog.chain[dialog.chainLength - 1];
					}
					if (target != -1 && hasChild(dialog.slots[1], target)) {
						setSelection(dialog, target, true);
					}
					return;
				}
				break;
			case 6:
				{
					handleSoftkey(4);
					return;
				}
			case 7:
				{
					handleSoftkey(2);
					break;
				}
			default:
				break;
		}
	}

	/**
	 * layoutText reports the height through laidOutTextHeight, so the value is read straight after
	 * the call.
	 */
	private static int measureText(String text, int width) {
		setTextArea(4, text, 0, 0, width, 474, 0, 0, 0, true);
		return laidOutTextHeight;
	}

	private static void queueEvent(int type, int param, int unused) {
		eventQueue.size++;
		// size is raised first, so head + size - 1 is the new tail slot, wrapping around the ring.
		int slot = (eventQueue.head + eventQueue.size - 1) % eventQueue.entries.length;
		QueuedEvent event = eventQueue.entries[slot];
		event.handled = false;
		event.type = type;
		event.param = param;
	}

	private static boolean pointerOnFirstIcon() {
		Dialog dialog = dialogs[topDialogIndex];
		if (dialog.visible && dialog.slots[12] != -1) {
			int icon = dialog.slots[12];
			// The bounds are half-open, so the right and bottom edges fall outside the icon.
			return pointerCurrentX >= accumulateNodeX(icon, 0) && pointerCurrentX < accumulateNodeX(icon, 0) + getNodeWidth(icon)
					&& pointerCurrentY >= accumulateNodeY(icon, 0) && pointerCurrentY < accumulateNodeY(icon, 0) + getNodeHeight(icon);
		}
		return false;
	}

	private static boolean pointerOnSecondIcon() {
		Dialog dialog = dialogs[topDialogIndex];
		if (dialog.visible && dialog.slots[13] != -1) {
			int icon = dialog.slots[13];
			return pointerCurrentX >= accumulateNodeX(icon, 0) && pointerCurrentX < accumulateNodeX(icon, 0) + getNodeWidth(icon)
					&& pointerCurrentY >= accumulateNodeY(icon, 0) && pointerCurrentY < accumulateNodeY(icon, 0) + getNodeHeight(icon);
		}
		return false;
	}

	private static void render(int unused) {
		// While loading, only the background and dialogs are drawn.
		if (loadingInProgress) {
			drawGradient();
			drawDialogs();
			return;
		}
		if (!cutsceneSkippable && !isGameLoaded) {
			drawLoading();
			return;
		}
		// A pending refresh rebuilds the layout before anything is drawn.
		if (newHighScore) {
			resetScreen();
			handleDialogKey(0);
			newHighScore = false;
		}
		// A page over a kept level gets the flat fill, others the gradient.
		if (!isGameLoaded) {
			drawGradient();
		} else if (isGameLoaded && !isInGame) {
			bufferGraphics.setColor(14041152);
			bufferGraphics.fillRect(0, 0, 240, 237);
		} else if (!dialogs[topDialogIndex].visible || dialogs[topDialogIndex].kind != 13 || dialogs[topDialogIndex].state != 2) {
			drawGradient();
			Camera group = menu;
			// positions are fixed point, centred on (120, 118)
			for (int index = 0; index < group.points.length; index++) {
				ParticlePoint point = group.points[index];
				int scale = group.scales[point.layer];
				// 122880 is 120 << 10 and 120832 is 118 << 10. Each point is scaled by its layer's
				// 10-bit scale and then shifted to pixels. For example, x 2048 at scale 1024 gives
				// (122880 + 2048) >> 10 = 122.
				drawSprite(group.imageBase + point.layer, 122880 + (int) ((long) point.x * scale >> 10) >> 10,
						120832 + (int) ((long) point.y * scale >> 10) >> 10, 3, 0);
			}
		}
		drawNode(layers[0]);
		drawFocusFrame();
		// The black fill covers widgets for any fadeProgress in 0 to 65535, but is drawn before the
		// dialogs so they stay visible.
		if (fadeProgress < 65536 && fadeProgress >= 0 && (fadeProgress != 65536 || bossActive)) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 240, 237);
		}
		drawDialogs();
		if (isGameLoaded) {
			switch (pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) {
				case 16:
				case 17:
					drawSlide();
					break;
				default:
					break;
			}
		}
	}

    /**
     * Dispatches on action. 0 moves toward target, 1 stores target as pendingSlot, 2 goes to slot
     * -9, 3 clears screenPushed and resets the highlight, and 4 sets slotBlocked. editMode and
     * editing decide which of these apply.
     */
    private static void handleSlotAction(int target, int action) {
        if (sceneReady) {
            if (action == 0 && !tutorialShown) {
                resetPendingInput();
            }
            if (menuDialogsShown) {
                switch (action) {
                    case 0:
                        {
                            resetKeys();
                            boolean special = isKeyAllowed(target) && isKeyAllowed(cutsceneTimer);
                            boolean pushed;
                            // A depth no lower than on the previous call counts as a forward push.
                            // lastScreenDepth is updated right after, ready for the next call.
                            if (pageStackTop < previousMenuDepth) {
                                pushed = false;
                            } else {
                                pushed = true;
                            }
                            invincible = pushed;
                            previousMenuDepth = pageStackTop;
                            if (dialogs[topDialogIndex].active && (!special || dialogs[topDialogIndex].state != 3)) {
                                dismissTopDialog(special);
                            }
                            if (cutsceneDone) {
                                cutsceneDone = false;
                            }
                            // Each forward move appends a -1 entry to history and each backward
                            // move drops one, so historySize follows the depth changes.
                            if (pushed) {
                                selectionHistory[selectionHistoryDepth] = -1;
                                selectionHistoryDepth++;
                            } else {
                                selectionHistoryDepth--;
                            }
                            if (pushed && target == 0 && !tutorialShown) {
                                pushHistory(0);
                            }
                            boolean movedForward = pushed;
                            int destination = target;
                            int handled;
                            // gateCompleted is consumed exactly once: message 13 is shown and the
                            // move is skipped for this call.
                            if (gateCompletionPending) {
                                gateCompletionPending = false;
                                showDialog(13);
                                handled = 1;
                            } else {
                                if (movedForward && destination == 2) {
                                    setModeEntry();
                                    checkpointSaved = true;
                                }
                                handled = 0;
                            }
                            int wasHandled = handled;
                            // A forward move to target 0 always drops the special flag.
                            if (handled == 0 && pushed && target == 0) {
                                special = false;
                            }
                            if (wasHandled == 0) {
                                showDialog(target, pushed, special);
                                return;
                            }
                            break;
                        }
                    case 1:
                        cutsceneDone = true;
                        cutsceneTimer = target;
                        return;
                    case 2:
                        // If either active slot already holds -9, the jump is refused and handled
                        // as action 4.
                        if (dialogs[topDialogIndex].active && dialogs[topDialogIndex].value == -9 || dialogs[backDialogIndex].active && dialogs[backDialogIndex].value == -9) {
                            handleSlotAction(target, 4);
                            return;
                        }
                        // The current value is remembered so it can be returned to after leaving
                        // -9.
                        cutsceneTimer = dialogs[topDialogIndex].value;
                        invincible = true;
                        showDialog(-9, true, isKeyAllowed(-9));
                        return;
                    case 3:
                        invincible = false;
                        if (dialogs[topDialogIndex].active && dialogs[topDialogIndex].state != 3) {
                            dismissTopDialog(isKeyAllowed(dialogs[topDialogIndex].value));
                        }
                        break;
                    case 4:
                        trapTriggered = true;
                        return;
                    default:
                        break;
                }
                return;
            }
            if (action == 4) {
                trapTriggered = true;
                return;
            }
            // Slots of kind 6 never start editing from here.
            if (action == 0 && getScreenCategory(target) != 6) {
                menuDialogsShown = true;
                resetDialogs();
                int placeAt = target;
                clearScreens(false);
                buildDialog(placeAt, dialogs[topDialogIndex], true);
                setScreenState(dialogs[topDialogIndex], 2);
                return;
            }
        } else {
            switch (action) {
                case 2:
                    // Here the jump to -9 always happens; this branch only decides whether slots
                    // are restored first.
                    if (dialogs[topDialogIndex].active && dialogs[topDialogIndex].value == -9 || dialogs[backDialogIndex].active && dialogs[backDialogIndex].value == -9) {
                        restoreSlots();
                        clearScreens(true);
                        refreshSlots();
                    } else {
                        resetPendingInput();
                    }
                    showDialog(-9, true, false);
                    return;
                case 3:
                    dismissTopDialog(false);
                    selectionHistoryDepth = 0;
                    clearScreens(true);
                    resumeGame();
                    break;
                default:
                    break;
            }
        }
    }

    private static void changeVolume(int steps) {
        // Volume moves in steps of 8 and wraps around within 0..64.
        int volume;
        // From 64, one step up gives 72 and resets to 0. From 0, one step down gives -8 and the
        // loop lifts it to 56, so 64 is reachable only by stepping upward.
        if ((volume = optionBytes[2] + (steps << 3)) > 64) {
            volume = 0;
        }
        for (; volume < 0; volume += 64) {}
        optionBytes[2] = (byte) volume;
        applySetting(2);
    }

    private static void closeOverlay() {
        if (newHighScore) {
            switch (pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) {
                // States 16 and 17 are the result states finishLevel selects; leaving them stops
                // and clears effects.
                case 16:
                case 17:
                    clearHoldCommand();
                    clearEffectSlots();
                    iconsVisible = false;
                    break;
                default:
                    break;
            }
            resumeGame();
            gameOver = true;
        } else if (onIce) {
            gameOver = true;
            resumeGame();
        }
        // Both flags are cleared on every call, so a second call does nothing.
        newHighScore = false;
        onIce = false;
    }

    private static void requestAdvance() {
        worldState.advanceRequested = true;
        playCommandSound(1070, false);
    }

    private static void requestSkip() {
        worldState.skipRequested = true;
        playCommandSound(1070, false);
    }

    /**
     * The top dialog shows its text popup (buildTextPopup puts it in slot 11, closePopup clears
     * it). It is not isAnimating, which holds in state 2 too, the state a page is shown and takes
     * keys in.
     */
    private static boolean isPopupOpen() {
        return dialogs[topDialogIndex].visible && dialogs[topDialogIndex].slots[11] != -1;
    }

    private static void onConfirm() {
        playCommandSound(1070, false);
        if (isPopupOpen()) {
            handleSoftkey(-1);
            return;
        }
        // Only while the map is interactive (as onBack's skip: cancel while the map is locked);
        // nothing writes hasMarker, markerX or markerY.
        if (worldState.hasMarker && worldState.interactive) {
            focusOn(worldState.markerX, worldState.markerY, true);
        }
        int target;
        if ((target = getSelectedIndex(dialogs[topDialogIndex])) != -1) {
            onSelectCell(target, 1);
        }
        // requestAdvance runs even when no target node was found.
        requestAdvance();
    }

    private static void onBack() {
        playCommandSound(1070, false);
        if (isPopupOpen()) {
            if (!isPopupOpen() || !handlePageKey(197, pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0)) {
                if (pageStackTop > 0) {
                    popPage();
                    return;
                }
                if (!isGameLoaded) {
                    showDialog(5, 1);
                    return;
                }
                gameOver = true;
            }
            return;
        }
        if (!canHandleKey(pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) && (pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) != 2) {
            if ((pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) == 13 && !worldState.interactive) {
                requestSkip();
            }
        } else {
            if (!isGameLoaded) {
                // At state 0 outside the menu, back opens dialog 5 instead of popping a screen.
                if ((pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) == 0) {
                    showDialog(5, 1);
                    return;
                }
                // Leaving map state 13 runs commands 1, 9, 5, 10 and 0 in exactly this order.
                if ((pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) == 13) {
                    runCommand(1, -1, -1);
                    runCommand(9, -1, -1);
                    runCommand(5, -1, -1);
                    runCommand(10, -1, -1);
                    runCommand(0, -1, -1);
                    return;
                }
                popPage();
                return;
            }
            if (!isInGame && isGameLoaded) {
                if ((pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) == 2) {
                    startLevel();
                    return;
                }
                popPage();
                return;
            }
        }
    }

    private static void resetModeEntry() {
        resourceIndexShorts[2084] = 0;
    }

    private static void applySound(int volume, int enabled, boolean restart) {
        // While menuActive is set, only effect 1025 plays, whatever the volume.
        if (isGameLoaded) {
            playCommandSound(1025, false);
            return;
        }
        if (volume == 0) {
            stopPlayback();
            return;
        }
        if (enabled != 0) {
            requestSoundCommand(256, 0, restart, true);
        }
    }

    private static void startLevel() {
        // Setting levelStarting makes the next closeOverlay resume the game and redraw everything.
        newHighScore = true;
        resetKeys();
        softLeftX = 0;
        checkpointSaved = false;
        // The level reset is not resetWorldMap: that one clears the world map (counts,
        // camera, selection), which finishLevel reads right after the level (the node's links,
        // score, y) and the result page draws. The level reset itself (resetLevel(true)) needs
        // the level arrays, and initState (loadLevel(0, true) below) runs it once it has made
        // them, so nothing is called here.
        listWrap = true;
        // Back or resume (item 9) on page 2: the level left by resume(true) is still loaded, so it
        // is not built again. Page 2 is closed (handleSlotAction's action 3, which nothing else
        // calls) and taken off the pages the level keeps, its selectionHistory entry with it (as a move
        // back drops it), and run() goes back into the level where it was (it enters while
        // deadEnd is clear).
        if (!isInGame) {
            handleSlotAction(pageStack[pageStackTop], 3);
            pageStackTop--;
            selectionHistoryDepth--;
            worldState.deadEnd = false;
        }
        if (!scriptRunning && isInGame) {
            loadLevel(0, true);
        }
        if (scriptRunning && isInGame) {
            loadCustomLevel();
        }
        if (replayCommand != -1) {
            requestSoundCommand(replayCommand, 0, true, soundCommandsEnabled);
        }
    }

    /**
     * stateTable[2084] holds 2 after this call and 0 after resetModeEntry. finishLevel and forward
     * moves to target 2 both set it.
     */
    private static void setModeEntry() {
        resourceIndexShorts[2084] = 2;
    }

    private static void unlockAchievement(int id, boolean notify) {
        // The OR makes repeated unlocks harmless. Progress is saved on every unlock as well as
        // once more at the end of checkAchievements.
        progress.achievementsSeen |= 1 << id;
        saveProgress();
    }

    /**
     * Only map nodes of type 0 among the first 30 are counted. Achievement n is skipped when bit n
     * of achievementsSeen is set, so achievement 5 tests 0x20.
     */
    private static void checkAchievements() {
        int starredLevels = 0;
        int topLevels = 0;
        int timeMedals = 0;
        int perfectMedals = 0;
        int goodLevels = 0;
        for (int level = 0; level < 30; level++) {
            int index = level;
            if (worldState.sprites[index].type == 0) {
                int score;
                // The thresholds nest: 3 counts as starred, 6 as good and 10 as top, so a level at
                // 10 is counted in all three.
                if ((score = progress.levels[index].score) >= 3) {
                    starredLevels++;
                    if (score >= 6) {
                        goodLevels++;
                    }
                    if (score >= 10) {
                        topLevels++;
                    }
                }
                if (progress.levels[index].timeMedal) {
                    timeMedals++;
                }
                if (progress.levels[index].perfectMedal) {
                    perfectMedals++;
                }
            }
        }
        if ((progress.achievementsSeen & 0x20) == 0 && goodLevels >= 5) {
            unlockAchievement(5, true);
        }
        if ((progress.achievementsSeen & 1) == 0 && (progress.bonusFound & 2) != 0) {
            unlockAchievement(0, true);
        }
        if ((progress.achievementsSeen & 2) == 0) {
            int allFound = 1;
            // Bonus bits 0 to 4 must all be set; the first clear bit ends the scan.
            for (int bit = 0; bit < 5; bit++) {
                if (((progress.bonusFound & 1 << bit) != 0 ? 1 : 0) == 0) {
                    allFound = 0;
                    break;
                }
            }
            if (allFound != 0) {
                unlockAchievement(1, true);
            }
        }
        // This needs all 30 nodes to be of type 0 and starred, because only those are counted.
        // Achievements 4, 7 and 9 carry the same condition.
        if ((progress.achievementsSeen & 4) == 0 && starredLevels == 30) {
            unlockAchievement(2, true);
        }
        if ((progress.achievementsSeen & 8) == 0 && topLevels >= 15) {
            unlockAchievement(3, true);
        }
        if ((progress.achievementsSeen & 0x10) == 0 && topLevels == 30 && starredLevels == 30) {
            unlockAchievement(4, true);
        }
        if ((progress.achievementsSeen & 0x40) == 0 && timeMedals >= 15) {
            unlockAchievement(6, true);
        }
        if ((progress.achievementsSeen & 0x80) == 0 && timeMedals == 30 && starredLevels == 30) {
            unlockAchievement(7, true);
        }
        if ((progress.achievementsSeen & 0x100) == 0 && perfectMedals >= 15) {
            unlockAchievement(8, true);
        }
        if ((progress.achievementsSeen & 0x200) == 0 && perfectMedals == 30 && starredLevels == 30) {
            unlockAchievement(9, true);
        }
        saveProgress();
    }

    private static void finishLevel(boolean success) {
        if (success) {
            // The finished level is the one initState loaded (progress.level = currentLevelIndex).
            int level = finishedLevel = progress.level;
            // The round's values: the level's bonus bit (the one catchAgent sets), the actions,
            // the moves used of the level's budget. The margin (levelMoveMargin) has
            // no writer; it is not the level's cell count (creatureTotal, at most 5), since the
            // tally's labels grade it up to 9 and more.
            resultBonusIndex = bonusBitIndex;
            firing = progress.levels[level].timeMedal;
            hadPerfectMedal = progress.levels[level].perfectMedal;
            previousScore = progress.levels[level].score;
            resultActionCount = actionsTaken;
            weaponLevel = simulationTimeMs - rightRayStartX;
            resultMovesUsed = movesUsed;
            resultMoveBudget = moveBudget;
            resultMoveMargin = levelMoveMargin;
            int rating = computeRating(resultActionCount, weaponLevel);
            // Scores from a finished run start at 6, so rating 4 gives 10, the top threshold that
            // checkAchievements counts.
            int newScore = rating + 6;
            // The margin tightens the limit. With limit 50 and margin 5, at most 45 steps earn the
            // time medal.
            int withinLimit = resultMovesUsed <= resultMoveBudget - resultMoveMargin ? 1 : 0;
            int bonusMissing = resultBonusIndex != -1 && (progress.bonusFound & 1 << resultBonusIndex) == 0 ? 1 : 0;
            int primaryExit = !mapOpen ? 1 : 0;
            int firstLink = worldState.sprites[level].linkCount > 0 ? worldState.sprites[level].paths[0].target : -1;
            int secondLink = worldState.sprites[level].linkCount > 1 ? worldState.sprites[level].paths[1].target : -1;
            // The exit actually taken must reach its required rating; the other exit, or a missing
            // one, only needs 1.
            int firstRequired = primaryExit != 0 && firstLink != -1 ? itemState(firstLink) : 1;
            int secondRequired = primaryExit == 0 && secondLink != -1 ? itemState(secondLink) : 1;
            int perfect;
            // Operator precedence makes this 1 only when three things hold: the run rated 4 or the
            // level already scores 10, the step limit was met or a time medal is already held, and
            // the level's bonus item, if any, is already found. resultPerfect also requires that
            // no perfect medal is held yet.
            perfectMedalEarned = (perfect = rating != 4 && progress.levels[level].score != 10 || withinLimit == 0 && !progress.levels[level].timeMedal || bonusMissing != 0 ? 0 : 1) != 0
                    && !progress.levels[level].perfectMedal;
            int perfectFlag = perfect;
            int limitFlag = withinLimit;
            int secondNeeded = secondRequired;
            int firstNeeded = firstRequired;
            int scoreValue = newScore;
            int levelIndex = level;
            // Score and medals only ever improve, so a worse run leaves the saved record
            // unchanged.
            int improveScore = progress.levels[levelIndex].score < scoreValue ? 1 : 0;
            int earnTime = limitFlag != 0 ? !progress.levels[levelIndex].timeMedal ? 1 : 0 : 0;
            int earnPerfect = perfectFlag != 0 ? !progress.levels[levelIndex].perfectMedal ? 1 : 0 : 0;
            int linkCount;
            int linkA = (linkCount = worldState.sprites[levelIndex].linkCount) >= 1 ? worldState.sprites[levelIndex].paths[0].target : -1;
            int linkB = linkCount >= 2 ? worldState.sprites[levelIndex].paths[1].target : -1;
            // Linked scores are only raised, never lowered, so replaying a level cannot undo a
            // neighbour's progress.
            int raiseA = linkA != -1 ? progress.levels[linkA].score < firstNeeded ? 1 : 0 : 0;
            int raiseB = linkB != -1 ? progress.levels[linkB].score < secondNeeded ? 1 : 0 : 0;
            if (improveScore != 0) {
                progress.levels[levelIndex].score = scoreValue;
            }
            if (earnTime != 0) {
                progress.levels[levelIndex].timeMedal = true;
            }
            if (earnPerfect != 0) {
                progress.levels[levelIndex].perfectMedal = true;
            }
            if (raiseA != 0) {
                progress.levels[linkA].score = firstNeeded;
            }
            if (raiseB != 0) {
                progress.levels[linkB].score = secondNeeded;
            }
            // Progress is saved before the events below are built. The comparisons against the
            // map's ratings and shown flags therefore see the new scores.
            saveProgress();
            checkAchievements();
            int shownLevel = finishedLevel;
            // posY 473 or more gives 1, since 473 + 7 = 480; a smaller posY gives 0.
            int lowerHalf = worldState.sprites[shownLevel].y + 7 < 480 ? 0 : 1;
            centerOnSprite(shownLevel);
            resetTimer();
            enqueueEffect(17, -1, -1);
            enqueueEffect(2, lowerHalf, -1);
            enqueueEffect(1, 2, -1);
            int node = shownLevel;
            int scoreImproved = worldState.sprites[node].level < progress.levels[node].score ? 1 : 0;
            int newTimeMedal = progress.levels[node].timeMedal ? !worldState.sprites[node].open && !worldState.sprites[node].opening ? 1 : 0 : 0;
            int newPerfectMedal = progress.levels[node].perfectMedal ? !worldState.sprites[node].active && !worldState.sprites[node].activating ? 1 : 0 : 0;
            int exitA = worldState.sprites[node].linkCount >= 1 ? worldState.sprites[node].paths[0].target : -1;
            int exitB = worldState.sprites[node].linkCount == 2 ? worldState.sprites[node].paths[1].target : -1;
            int exitAOpened = exitA != -1 && worldState.sprites[exitA].level < progress.levels[exitA].score ? 1 : 0;
            int exitBOpened = exitB != -1 && worldState.sprites[exitB].level < progress.levels[exitB].score ? 1 : 0;
            int specialNode = node == 2 && worldState.sprites[node].level < 6 ? 1 : 0;
            // With no outgoing links and bit 0 of extraFlags clear, message 163 or 164 is shown,
            // chosen by the node's half as above.
            int deadEnd = exitA == -1 && exitB == -1 && ((progress.extraFlags & 1) != 0 ? 1 : 0) == 0 ? 1 : 0;
            int nodeCopy = node;
            // Levels that hold one of the five bonus items.
            int bonusBit;
            switch (node) {
                case 5:
                    bonusBit = 0;
                    break;
                case 9:
                    bonusBit = 4;
                    break;
                case 18:
                    bonusBit = 2;
                    break;
                case 22:
                    bonusBit = 3;
                    break;
                case 29:
                    bonusBit = 1;
                    break;
                default:
                    bonusBit = -1;
                    break;
            }
            int bonusIndex = bonusBit;
            int bonusPending;
            // This is queued only while the item's bit in bonusFound is still clear. This method
            // never sets that bit (catchAgent does).
            if ((bonusPending = bonusBit != -1 ? (progress.bonusFound & 1 << bonusIndex) == 0 ? 1 : 0 : 0) != 0) {
                enqueueEffect(0, 250, -1);
                enqueueEffect(15, 161, -1);
            }
            if (scoreImproved != 0) {
                enqueueEffect(0, 500, -1);
                enqueueEffect(10, node, progress.levels[node].score);
            }
            if (newTimeMedal != 0) {
                enqueueEffect(0, 250, -1);
                enqueueEffect(11, node, -1);
            }
            if (newPerfectMedal != 0) {
                enqueueEffect(0, 250, -1);
                enqueueEffect(12, node, -1);
            }
            if (exitAOpened != 0) {
                enqueueEffect(0, 1000, -1);
                enqueueEffect(4, node, -1);
            }
            if (exitAOpened != 0 && exitBOpened != 0) {
                int firstIsHigher;
                int higherExit;
                int lowerExit;
                // Ties favour exitA. The higher-scoring exit is announced first and receives the
                // follow-up events 9 and 4.
                if (progress.levels[exitA].score >= progress.levels[exitB].score) {
                    firstIsHigher = 1;
                    higherExit = exitA;
                    lowerExit = exitB;
                } else {
                    firstIsHigher = 0;
                    higherExit = exitB;
                    lowerExit = exitA;
                }
                int higherScore = progress.levels[higherExit].score;
                int lowerScore = progress.levels[lowerExit].score;
                changeItemState(node, firstIsHigher != 0 ? 0 : 1, higherScore);
                enqueueEffect(0, 1000, -1);
                enqueueEffect(4, node, -1);
                changeItemState(node, firstIsHigher != 0 ? 1 : 0, lowerScore);
                enqueueEffect(0, 1000, -1);
                if (specialNode != 0) {
                    enqueueEffect(0, 250, -1);
                    enqueueEffect(15, 160, -1);
                }
                enqueueEffect(9, higherExit, 0);
                enqueueEffect(4, higherExit, -1);
            } else if (exitAOpened != 0) {
                changeItemState(node, 0, progress.levels[exitA].score);
            } else if (exitBOpened != 0) {
                changeItemState(node, 1, progress.levels[exitB].score);
            }
            if (deadEnd != 0) {
                int messageText = 163 + (worldState.sprites[node].y + 7 < 480 ? 0 : 1);
                enqueueEffect(0, 250, -1);
                enqueueEffect(15, messageText, -1);
                enqueueEffect(30, 0, 1);
            }
            queueEventDialogs();
            enqueueEffect(18, -1, -1);
        }
        int state;
        // The state is 17 after success and 16 after failure; closeOverlay stops effects for both.
        state = success ? 17 : 16;
        setModeEntry();
        // The result page (17 won, 16 lost; both are buildSpecialScreen pages reading the values
        // set above) opens on top of the map page, as a menu button opens its page
        // (notifySelection: pushPage).
        // The round is over, so the loop leaves the in-level state, and the game stays loaded: the
        // result pages live where isGameLoaded && !isInGame (their keys are taken only then, and
        // they are drawn over the game only while it is loaded). In the in-level state, page
        // dialogs are not updated and the level is drawn over them.
        isInGame = false;
        pushPage(state);
    }

    /**
     * Gate -1 skips all map events, but it still rechecks achievements and sets gateCompleted. The
     * next slot move consumes that flag to show message 13.
     */
    private static void completeGate(int gate, int node) {
        int nodeIndex = node;
        int gateIndex = gate;
        if (gate == 1) {
            optionBytes[4] = 1;
            saveOptions();
        }
        checkAchievements();
        if (gateIndex != -1) {
            int shownNode = nodeIndex;
            int gateId = gateIndex;
            int lowerHalf = worldState.sprites[shownNode].y + 7 < 480 ? 0 : 1;
            centerOnSprite(shownNode);
            int linkedNode = -1;
            resetTimer();
            enqueueEffect(17, -1, -1);
            enqueueEffect(2, lowerHalf, -1);
            enqueueEffect(1, 2, -1);
            // Text ids run from 180 by gate number, so gate 0 uses 180 and gate 2 uses 182.
            enqueueEffect(15, gateId + 180, -1);
            enqueueEffect(0, 125, -1);
            enqueueEffect(0, 125, -1);
            enqueueEffect(7, gateId, -1);
            if (gateId != 1) {
                int wanted = gateId;
                int search = 0;
                int found;
                // A node with this gateId must exist. A failed search leaves -1, and indexing
                // nodes with it below throws.
                while (true) {
                    if (search >= worldState.spriteCount) {
                        found = -1;
                        break;
                    }
                    if (worldState.sprites[search].gateId == wanted) {
                        found = search;
                        break;
                    }
                    search++;
                }
                linkedNode = found;
                enqueueEffect(13, gateId, 1);
                if (worldState.sprites[linkedNode].level == 2) {
                    int parent = worldState.sprites[linkedNode].parent;
                    int linkIndex = -1;
                    // There is no break, so if several links point at the node, the last one wins.
                    for (int link = 0; link < worldState.sprites[parent].linkCount; link++) {
                        if (worldState.sprites[parent].paths[link].target == linkedNode) {
                            linkIndex = link;
                        }
                    }
                    enqueueEffect(0, 125, -1);
                    enqueueEffect(20, parent, linkIndex);
                    enqueueEffect(0, 125, -1);
                    enqueueEffect(4, linkedNode, -1);
                    enqueueEffect(10, linkedNode, 3);
                } else {
                    linkedNode = -1;
                }
            } else {
                enqueueEffect(13, gateId, 1);
                enqueueEffect(32, -1, -1);
                enqueueEffect(0, 125, -1);
                enqueueEffect(15, 185, -1);
            }
            int hasOpen = 0;
            for (int link = 0; link < worldState.sprites[shownNode].linkCount; link++) {
                if (worldState.sprites[worldState.sprites[shownNode].paths[link].target].level <= 1) {
                    hasOpen = 1;
                    break;
                }
            }
            if (hasOpen != 0) {
                enqueueEffect(0, 125, -1);
                enqueueEffect(15, 162, -1);
            }
            enqueueEffect(0, 125, -1);
            queueEventDialogs();
            enqueueEffect(18, -1, -1);
            // This raises the shown node to 5 in both the map and saved progress, and never lowers
            // a higher value.
            if (worldState.sprites[shownNode].level < 5) {
                worldState.sprites[shownNode].level = 5;
                progress.levels[shownNode].score = 5;
                saveProgress();
            }
            if (linkedNode != -1) {
                // This is written after the queue is built; the queued event 10 already carries
                // the value 3.
                progress.levels[linkedNode].score = 3;
                saveProgress();
            }
        }
        gateCompletionPending = true;
    }

    private static void applySetting(int setting) {
        switch (setting) {
            case 0:
                applySound(optionBytes[2], optionBytes[0], optionBytes[0] != 0);
                break;
            case 2:
                {
                    byte volume;
                    setVolume(volume = optionBytes[2]);
                    if (optionBytes[0] != 0) {
                        // Dropping volume to 0 also switches sound off. Raising it from 0 while
                        // sound is off switches sound on and restarts the music.
                        if (volume == 0) {
                            optionBytes[0] = 0;
                        }
                        applySound(volume, optionBytes[0], false);
                        break;
                    }
                    if (volume != 0) {
                        optionBytes[0] = 1;
                        applySound(volume, optionBytes[0], true);
                    }
                    break;
                }
            case 5:
                {
                    // This cycles 0, 1, 2, 3 and back to 0; even modes play music and odd modes
                    // stop it. Every branch saves and returns, so the trailing save at the end is
                    // skipped.
                    int mode = (optionBytes[5] + 1) % 4;
                    optionBytes[5] = (byte) mode;
                    soundMode = mode;
                    switch (mode) {
                        case 0:
                        case 2:
                            if (!isGameLoaded) {
                                requestSoundCommand(256, 0, false, true);
                            }
                            saveOptions();
                            return;
                        case 1:
                        case 3:
                            stopPlayback();
                            saveOptions();
                            return;
                        default:
                            saveOptions();
                            return;
                    }
                }
            default:
                break;
        }
        saveOptions();
    }

    private static void resetSettings() {
        optionBytes[5] = 0;
        soundMode = 0;
        optionBytes[4] = 0;
    }

    private static void drawLoading() {
        // init sets loadingScreenReady once group 0 (the spinner and the font) is read;
        // isInitialized is set before, while it loads
        if (loadingScreenReady) {
            // Once loadProgress reaches 65536, the background replaces the scene unless it is
            // hidden.
            if (itemCount >= 65536 && !hudVisible) {
                drawGradient();
            } else if (!isGameLoaded && (isInGame || !isGameLoaded) && !scrollTrackingActive) {
                drawWorldMap();
            } else {
                bufferGraphics.setColor(14041152);
                bufferGraphics.fillRect(0, 0, 240, 237);
            }
            // The sprite and text are centred as a block around (120, 118) within the 240 by 237
            // area.
            int boxHeight = 67 + fontHeight(4);
            killCount = (killCount + 1) % 10;
            // Ten animation frames start at sprite 71, advancing by one on each call.
            drawSprite(71 + killCount, 120, 118 - (boxHeight >> 1), 17, 0);
            int textTop = 118 + (boxHeight >> 1) - fontHeight(4);
            String text = texts[19];
            int textLeft = 120 - (measureText(4, text) >> 1);
            // Up to three dots, advancing with the tick counter.
            int dots = 4 * (viewWidth % 1023) / 1023;
            // With viewWidth % 1023 at 1022, this gives 4088 / 1023 = 3 dots.
            for (int dot = 0; dot < dots; dot++) {
                text = new StringBuffer().append(text).append(".").toString();
            }
            drawText(4, text, textLeft, textTop, 20);
            return;
        }
        drawWorldMap();
        int textTop = 118 - (fontHeight(0) >> 1);
        String dotsText = "......";
        int textLeft = 120 - (measureText(0, dotsText) >> 1);
        // This shows 1 to 6 dots. A remainder of 0 gives 0 + 1, and 1022 gives 6 * 1022 / 1023 + 1
        // = 6.
        drawText(0, dotsText.substring(0, dotsText.length() * (viewWidth % 1023) / 1023 + 1), textLeft, textTop, 20);
    }

   /**
    * Each entry packs a width or duration into the high 16 bits and a height or envelope into the
    * low 16. Unlisted indices return 0.
    */
   private static int packedEntry(int index) {
      switch (index) {
         case 0:  return (getImageWidth(59) << 16) | getImageHeight(59);
         case 1:  return (getImageWidth(102) << 16) | getImageHeight(102);

         case 2:  return (getImageWidth(654) << 16) | getImageHeight(654);
         case 3:  return (getImageWidth(655) << 16) | getImageHeight(655);
         case 4:  return (getImageWidth(656) << 16) | getImageHeight(656);
         case 5:  return (getImageWidth(657) << 16) | getImageHeight(657);
         case 6: return (getImageWidth(570) << 16) | getImageHeight(570);

         case 7:  return (getInlineAnimationWidth(0) << 16) | getInlineAnimationHeight(0);
         case 8:  return (getInlineAnimationWidth(1) << 16) | getInlineAnimationHeight(1);
         case 9:  return (getInlineAnimationWidth(2) << 16) | getInlineAnimationHeight(2);
         case 10: return (getInlineAnimationWidth(3) << 16) | getInlineAnimationHeight(3);

         case 16: return 2949165;
         default: return 0;
      }
   }

   private static void resetState() {
      for (int i=0; i<5; i++)
         agentsExcluded[i] = false;

      for (int i=0; i<2100; i++)
         sightNeighbours[i] = -1;

      unitGraphChanged = true;
      onIce = false;
      reachedAgentIndex = -1;
      closestTargetNode = -1;
      closestTargetDistanceSquared = -1;
      nearestAgentIndex = -1;
      lavaLevel = -1;
      lavaTimer = -1;
      lightLevel = -1;
      smallestOverrunScore = -1;
      foundPathLength = -1;
      // Caps node visits per findPath call; see searchStep.
      searchVisitLimit = 150000;
   }

   private static int findPath(int from, int to, int[] outPath, int outStart, int[] distOut, int distOffset) {

      searchEdgeCount = 0;
      searchVisitCount = 0;
      searchRecursionDepth = 0;
      foundPathLength = -1;

      // to == -1 searches for any reachable waypoint; firstStep then receives the chosen agent.
      if (to == -1)
         reachedAgentIndex = -1;

      if (from < 0 || to < -1)
         return 0;

      buildSightGraph();

      // A cheaper reachability check runs first; if it fails, no deepening pass is tried.
      if (!searchPath(from, to))
         return 0;

      searchEdgeCount = 0;
      searchVisitCount = 0;

      int maxLimit = 80;

      // MAX_VALUE lets every node's first visit through the pruning in searchStep.
      for (int i=0; i<levelUnitCount; i++)
         searchBestScores[i] = Integer.MAX_VALUE;

      // Deepen the cost bound until the search completes.
      boolean done;
      do {
         smallestOverrunScore = Integer.MAX_VALUE;

         done = searchStep(from, to, 0, 0, 0, maxLimit, false,
                              searchBestScores, searchHopPath, outPath, outStart, distOut, 0);

         // The next bound is twice the smallest score that overran this one: a bound of 80 with a
         // cheapest overrun of 95 gives 190.
         maxLimit = smallestOverrunScore << 1;

      } while (!done);

      return foundPathLength;
   }

   private static boolean searchPath(int from, int to) {

      buildSightGraph();

      for (int i= 0; i<levelUnitCount; i++)
         searchVisited[i] = false;

      closestTargetNode = -2;
      closestTargetDistanceSquared = Integer.MAX_VALUE;

      return searchPath(from, to, searchVisited, 0);
   }

   private static void addLedgeUnits() {
      int cellIndex = 0;

      for (int y=0; y<levelRows; y++) {
         int ledgeRunLength = 0;
         for (int x=0; x<levelColumns; x++) {
            int type, b2, type2, solidBelow;

            // The & 0xFFFF reads the tile index as unsigned 16-bit.
            int index = tileKinds[levelCells[cellIndex] & 0xFFFF];

            b2 = (index == 1
               || index == 2
               || index == 3
               || index == 5
               || index == 4) ? 1 : 0;

            if (b2 != 0 && y < levelRows - 1 && index != 10) {

               index = tileKinds[levelCells[cellIndex + levelColumns] & 0xFFFF];

               if (index == 1
               || index == 2
               || index == 3
               || index == 5
               || index == 4
               || index == 10
               || index == 11)
                  solidBelow = 1;
               else
                  solidBelow = 0;

               // Only solid tiles with open space below hold a node.
               if (solidBelow == 0) {

                  if (x >= levelColumns-1)
                     type = 1;
                  else
                     type = tileKinds[levelCells[cellIndex+1] & 0xFFFF];

                  if (y >= levelRows-2 && x >= levelColumns-1)
                     type2 = 1;
                  else
                     type2 = tileKinds[levelCells[((cellIndex+1) + levelColumns)] & 0xFFFF];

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
                  if (ledgeRunLength % 3 == 0 || b2 != 0) {
                     // Coordinates use 10 fractional bits elsewhere (>>10), so +1024 is one whole
                     // unit.
                     addUnit(x * cellSize + halfCellSize, ((y+1) << cellSizeShift) + 1024);
                     // 0x1d sets flags 1, 4, 8 and 16: killUnit and pushUnit skip flag 1,
                     // findUnitNear and addLink skip flag 8, findNearestUnits skips 4 or 8, and
                     // searchStep weights line-of-sight edges by flag 16.
                     units[levelUnitCount-1].flags |= 0x1d;
                  }
                  ledgeRunLength++;
                  if (b2 != 0)
                     ledgeRunLength = 0;
               }
            }
            cellIndex++;
         }
      }
   }

   private static void clearTables() {
      for (int i=0; i<2100; i++)
         linkNeighbours[i] = -1;

      for (int i=0; i<2100; i++)
         sightNeighbours[i] = -1;

      levelUnitCount = 0; // num nodi
      levelLinkCount = 0; // num link
   }

   private static int findNearestAgent(int from, int minVal, boolean via) {
      int ux = units[from].x;
      int uy = units[from].y;

      int bestDx = Integer.MAX_VALUE, bestDy = Integer.MAX_VALUE, n = -1;

      for (int i = 0; i < agentCount; i++) {
         if (!agentsExcluded[i] && !agents[i].collected) {
            int ex = agents[i].x;
            int ey = agents[i].y;

            if (ex != -1 || ey != -1) {
               // Distances are in >>5 units. A candidate must not be worse on both axes than the
               // current best, and agents with negative mode also need a clear ray.
               int dx = abs(ex - ux >> 5);
               int dy = abs(ey - uy >> 5);

               int dist;
               if ((dx <= bestDx || dy <= bestDy) && (dist = dx * dx + dy * dy) <= minVal
                     && (agents[i].linkIndex >= 0 || castRay(ux, uy, ex, ey, false) == 0)) {
                  minVal = dist;
                  bestDx = dx;
                  bestDy = dy;
                  n = i;
               }
            }
         }
      }

      // nearestAgentIndex is the agent index, or -1 when none beat minVal; minVal comes back unchanged
      // then.
      nearestAgentIndex = n;
      return minVal;
   }

   private static int countCreaturesUsingUnit(int a) {
      int number = 0;

      for (int i=0; i<creatureCount; i++) {
         Actor c = creatures[i];

         if (c.pathIndex == -1)
            continue;

         // pathNodes holds 100 entries per path; step -1 marks an idle actor.
         if (lanePaths[c.lane*100+c.pathIndex] == a)
            number++;

         if (c.pathIndex < lanePathLengths[c.lane]-1)
            if (lanePaths[c.lane*100+c.pathIndex+1] == a)
               number++;
      }
      return number;
   }

   private static void buildSightGraph() {
      // The graph is cached; any unit change clears clearFlag and forces a rebuild.
      if (onIce)
         return;

      for (int i=0; i<levelUnitCount*15; i++)
         sightNeighbours[i] = -1;

      for (int i=0; i<levelUnitCount; i++) {

         if (units[i].removed)
            continue;

         int ax = units[i].x;
         int ay = units[i].y;

         int ux = ax >> 10;
         int uy = ay >> 10;

         for (int j=i+1; j<levelUnitCount; j++) {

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
                  if (linkNeighbours[k] == i) {
                     exist = true;
                     break;
                  }
                  if (linkNeighbours[k] == -1)
                     break;
               }
               if (exist) continue;

               // If either unit's 15 slots are full the edge is silently dropped for that side.
               for (int k=i*15; k<i*15+15; k++) {
                  if (sightNeighbours[k] == -1) {
                     sightNeighbours[k] = (short) j;
                     break;
                  }
               }
               for (int k=j*15; k<j*15+15; k++) {
                  if (sightNeighbours[k] == -1) {
                     sightNeighbours[k] = (short) i;
                     break;
                  }
               }
            }
         }
      }
      onIce = true;
      unitGraphChanged = true;
   }

   private static void findNearestUnits(int px, int py) {

      int nearestUnit = -1;
      int nearestDistance = Integer.MAX_VALUE - 1;

      int n = -1;
      int m = Integer.MAX_VALUE;

      for (int i = 0; i < levelUnitCount; i++) {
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

         if (x < nearestDistance) {
            m = nearestDistance;
            n = nearestUnit;
            nearestDistance = x;
            nearestUnit = i;
         }
         else {
            m = x;
            n = i;
         }
      }
      actionUnitA = nearestUnit;
      actionUnitB = n;
   }

   private static boolean hasLink(int unit, int otherUnit) {

      boolean found = false;

      // The scan stops at the first -1, which relies on removeLink keeping each list packed.
      for (int i=unit*15, len=i+15; i < len && linkNeighbours[i] != -1; i++) {
         if (linkNeighbours[i] == otherUnit) {
            found = true;
            break;
         }
      }
      return found;
   }

   private static void initUnit(int unitX, int unitY, int n) {

      // old equals current, so a new unit starts with no motion; pushUnit shifts only oldX/oldY,
      // and updateUnit reads x - oldX as the unit's motion.
      units[n].startX = units[n].prevX = units[n].x = unitX;
      units[n].startY = units[n].prevY = units[n].y = unitY;

      units[n].forceY = 0;
      units[n].forceX = 0;
      units[n].flags = 0;
      units[n].connections = 0;
      units[n].removed = false;
      units[n].columnRun = 0;
      units[n].angle = levelTimeMs;
      units[n].marked = false;
      units[n].phase = 0;

      for (int i=n*15, len=i+15; i < len; i++)
         linkNeighbours[i] = -1;

      for (int i=n*15, len=i+15; i < len; i++)
         sightNeighbours[i] = -1;

      onIce = false;
   }

   private static int addUnit(int unitX, int unitY) {

      int index = levelUnitCount;
      for (int i = 0; i < levelUnitCount; i++) {
         if (units[i].removed) {
            index = i;
            break;
         }
      }

      initUnit(unitX, unitY, index);

      if (index == levelUnitCount)
         levelUnitCount++;

      // The tables hold 140 units (2100/15). Once full, nodeCount is held at 139, so further adds
      // without a free slot reinitialise unit 139.
      if (levelUnitCount == 140)
         levelUnitCount--;

      unitGraphChanged = true;
      onIce = false;

      return index;
   }

   private static void killUnit(int i) {

      // Units with flag 1 are never removed; in hard mode flag 0x80 also protects them.
      if ((units[i].flags & 1) != 0 || (textShadow && (units[i].flags & 0x80) != 0))
         return;

      units[i].removed = true;
      // 13 sets flags 1, 4 and 8, so a removed unit is also skipped by later kills, nearest-unit
      // queries and addLink.
      units[i].flags = 13;
      unitGraphChanged = true;
      onIce = false;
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

      for (int i = 0; i < levelUnitCount; i++) {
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

   private static void pushUnit(int n, int x, int y) {
      if (n == -1 || (units[n].flags & 1) != 0)
         return;
      units[n].prevX -= x;
      units[n].prevY -= y;
   }

   private static boolean updateUnit(int i, int deltaTime) {

      int oldColumnRun = units[i].columnRun;
      units[i].columnRun = measureColumnRun(units[i].x, units[i].y);

      if (units[i].columnRun > 0) {
         units[i].timer = 4000;
         // Returns true only on the update where columnRun turns positive after being 0.
         if (oldColumnRun == 0)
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

               if (((simulationStepCount - i) & mask) == 0)
                  spawnMovingEffect(2, (byte) 14, units[i].x, units[i].y, -(units[i].prevX - units[i].x) >> 7, -(units[i].prevY - units[i].y) >> 7);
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
      links[i].angle = levelTimeMs;
      links[i].age = 0;

      int j = a * 15;

      // first free slot, or one that points at a removed unit
      for (int l = j + 15; j < l && linkNeighbours[j] != -1; j++) {
         if (!units[linkNeighbours[j]].removed)
            continue;
         break;
      }
      linkNeighbours[j] = (short) b;

      j = b * 15;

      for (int l = j + 15; j < l && linkNeighbours[j] != -1; j++) {
         if (!units[linkNeighbours[j]].removed)
            continue;
         break;
      }
      linkNeighbours[j] = (short) a;

      units[a].connections += 1;
      units[b].connections += 1;
      unitGraphChanged = true;
   }

   private static int addLink(int a, int b) {

      int linkSlot = -1;

      // Refusing units with 15 connections keeps the slot searches in initLink within the unit's
      // 15 entries.
      if (units[a].connections >= 15 || units[b].connections >= 15)
         return -1;

      if ((units[a].flags & 8) != 0 || (units[b].flags & 8) != 0)
         return linkSlot;

      linkSlot = levelLinkCount;

      for (int i = 0; i < levelLinkCount; i++) {
         if (links[i].removed) {
            linkSlot = i;
            break;
         }
      }

      initLink(a, b, linkSlot);
      if (linkSlot == levelLinkCount) {
         levelLinkCount++;
         // Same cap for links: at 50, further adds reuse slot 49.
         if (levelLinkCount == 50)
            levelLinkCount--;
      }
      return linkSlot;
   }

   private static void removeLink(int i, boolean spawnMarkers, boolean flag2) {

      // Both decrements must run before the slot ends are computed below, since the compaction
      // uses the new counts as list lengths.
      units[links[i].nodeA].connections--;

      if (units[links[i].nodeA].connections <= 0) {
         if (spawnMarkers && (units[links[i].nodeA].flags & 1) == 0 && (units[links[i].nodeA].flags & 0x80) == 0)
            spawnUnitMarker(links[i].nodeA);
         killUnit(links[i].nodeA);
      }

      units[links[i].nodeB].connections--;
      if (units[links[i].nodeB].connections <= 0) {
         if (spawnMarkers && (units[links[i].nodeB].flags & 1) == 0 && (units[links[i].nodeB].flags & 0x80) == 0)
            spawnUnitMarker(links[i].nodeB);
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

      for (int slot = aIndex; slot < aEnd; slot++) {
         if (linkNeighbours[slot] == b) {
            linkNeighbours[slot] = linkNeighbours[aEnd];
            break;
         }
      }
      linkNeighbours[aEnd] = -1;

      for (int slot = bIndex; slot < bEnd; slot++) {
         if (linkNeighbours[slot] == a) {
            linkNeighbours[slot] = linkNeighbours[bEnd];
            break;
         }
      }
      linkNeighbours[bEnd] = -1;

      unitGraphChanged = true;
   }

   private static int linkDistance(int i, int xa, int ya) {

      Link l = links[i];
      Unit ua = units[l.nodeA];
      Unit ub = units[l.nodeB];
      int n = segmentDistance(xa, ya, ua.x, ua.y, ub.x, ub.y);
      // segmentDistance leaves the closest point in hitX/hitY.
      closestLinkPointX = segmentHitX;
      closestLinkPointY = segmentHitY;
      return n;
   }

   private static int findLink(int a, int b) {

      boolean found = false;
      int u = -1;

      if (a < 0 || b < 0)
         return u;

      // All 15 slots are checked before the linear scan over links.
      for (int i = a * 15; i < (a + 1) * 15; i++) {
         if (linkNeighbours[i] == b) {
            found = true;
         }
      }
      if (!found)
         return -1;

      for (int i = 0; i < levelLinkCount; i++) {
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

      for (int i = 0; i < levelLinkCount; i++) {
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

   // Depth-first search bounded by costBound; a negative targetNode searches for any reachable waypoint.
   private static boolean searchStep(int index,int targetNode,int cost,int heuristic,int depth,int costBound,boolean found,int[] bestScores,int[] hopPath,int[] path,int pathStart,int[] scoreOut,int scoreOffset) {

      searchVisitCount++;
      searchRecursionDepth++;

      if (index == -1) {
         searchRecursionDepth--;
         return found;
      }

      // Once the visit budget in searchLimit is spent the search reports success, so the deepening
      // loop in findPath ends instead of running on.
      if (searchVisitCount > searchVisitLimit) {
         searchRecursionDepth--;
         return true;
      }

      // Depth is capped at 100 and at the live node count.
      if (depth >= 100 || depth >= levelUnitCount) {
         searchRecursionDepth--;
         return found;
      }

      int a;
      int b;
      int n;
      Unit ua;
      Unit ub;

      if (units[index].removed) {
         searchRecursionDepth--;
         return found;
      }

      if (targetNode >= 0) {
         a = units[targetNode].x;
         b = units[targetNode].y;
         n = approxMagnitude(a - units[index].x >> 10, b - units[index].y >> 10);
      } else {
         n = 0;
      }
      int hScore = heuristic;
      hScore += n;

      // visited holds the lowest score each node has been reached with; a worse arrival is pruned.
      if (bestScores[index] < hScore) {
         searchRecursionDepth--;
         return found;
      }
      bestScores[index] = hScore;

      hopPath[depth] = index;
      if (scoreOut != null)
         scoreOut[index + scoreOffset] = heuristic;

      boolean goalReached;
      if (targetNode >= 0) {
         goalReached = index == targetNode;
      } else {
         // 3200 squared is 10240000 in >>5 units, and 3200<<5 is 102400, which is 100 in the >>10
         // units, so a waypoint within about 100 counts as reached.
         int reachLimit = 10240000;
         int nearestDistance = findNearestAgent(index, reachLimit, true);
         goalReached = nearestDistance < reachLimit;
      }

      if (goalReached) {
         if (path != null)
            System.arraycopy(hopPath, 0, path, pathStart, depth + 1);
         if (targetNode == -1)
            reachedAgentIndex = nearestAgentIndex;

         foundPathLength = depth + 1;
         searchRecursionDepth--;
         return true;
      }

      // Past the bound, record the smallest overrun so findPath can pick the next bound.
      if (hScore > costBound) {
         if (hScore < smallestOverrunScore)
            smallestOverrunScore = hScore;
         searchRecursionDepth--;
         return found;
      }

      ua = units[index];
      for (int j = index * 15; j < index * 15 + 15 && linkNeighbours[j] != -1; j++) {
         searchEdgeCount++;
         ub = units[linkNeighbours[j]];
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
         a += countCreaturesUsingUnit(sightNeighbours[j]) * 10000;
         // Zero-length fixed links are never followed.
         if (dist > 0)
            found = searchStep(linkNeighbours[j], targetNode, cost + a, heuristic + a, depth + 1, costBound, found, bestScores, hopPath, path, pathStart, scoreOut, scoreOffset);
      }
      for (int j = index * 15; j < index * 15 + 15 && sightNeighbours[j] != -1; j++) {
         searchEdgeCount++;
         ub = units[sightNeighbours[j]];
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
         a += countCreaturesUsingUnit(sightNeighbours[j]) * 10000;
         if (a <= 0)
            continue;
         found = searchStep(sightNeighbours[j], targetNode, cost + a, heuristic + a, depth + 1, costBound, found, bestScores, hopPath, path, pathStart, scoreOut, scoreOffset);
      }

      searchRecursionDepth--;
      return found;
   }




	/**
	 * Depth-first search over the node links starting at 'node'. With a target node
	 * ('parent' != -1) it records the visited node closest to it and stops on reaching
	 * it; otherwise it stops at a node that findNearestAgent finds close enough. While
	 * edgeTarget is set the search never stops early.
	 */
	private static boolean searchPath(int node, int targetNode, boolean[] visited, int depth) {
		if (node == -1) return false;

		Unit u = units[node];
		if (visited[node] || u.removed || (u.flags & 0x02) != 0) return false;

		// Keep the node with the smallest edgeTarget value whose range reaches the focus unit
		if (windZones != null
					&& windZones[lavaLevel + node] < lightLevel) {
			int dx = units[homeUnitIndex].x -
				u.x >> 10;
			int dy = units[homeUnitIndex].y -
				u.y >> 10;
			if (((dx * dx + dy * dy) * 15 >> 4) <=
						windZones[lavaLevel + node]
									* windZones[lavaLevel + node]) {
				lavaTimer = node;
				lightLevel = windZones[lavaLevel + node];
			}
		}

		// With a target node, track the node closest to it and stop on reaching it;
		// otherwise findNearestAgent decides.
		boolean done = false;
		if (targetNode != -1) {
			Unit targetUnit = units[targetNode];
			int dx = units[node].x -
				targetUnit.x >> 10;
			int dy = units[node].y -
				targetUnit.y >> 10;
			int d = dx * dx + dy * dy;
			// bestCost must be primed by the caller. It keeps the smallest squared distance to the
			// target over all visited nodes.
			if (d < closestTargetDistanceSquared) {
				closestTargetDistanceSquared = d;
				closestTargetNode = node;
			}
			done = (node == targetNode);
		} else {
			int bestDist = 3200 * 3200;
			int minDist = findNearestAgent(node, bestDist, true);
			done = minDist < bestDist;
		}
		// Returns before marking the node visited. While edgeTarget is set, the whole reachable
		// graph is walked.
		if (done && windZones == null) {
			return true;
		}

		visited[node] = true;
		searchVisitCount++;

		// Recurse through the two link lists of up to 15 entries each.
		int i = node * 15;
		// Each node owns 15 slots in both link arrays, and a -1 ends a list early.
		while (i < node * 15 + 15 && linkNeighbours[i] != -1) {
			searchEdgeCount++;
			if (searchPath(linkNeighbours[i], targetNode, visited, depth + 1)) {
				return true;
			}
			i++;
		}
		i = node * 15;
		while (i < node * 15 + 15 && sightNeighbours [i] != -1) {
			searchEdgeCount++;
			if (searchPath(sightNeighbours [i], targetNode, visited, depth + 1)) {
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
			segmentHitX = ax << 5;
			segmentHitY = ay << 5;
			return (vx * vx + vy * vy) >> 10;
		}
		int lenSq = dx * dx + dy * dy;
		if (dot1 <= lenSq && lenSq != 0) {
			// t is the projection fraction in 1/32 steps. dot1 > lenSq means the point lies beyond
			// B, and a zero-length segment falls through to B.
			int t = (dot1 << 5) / lenSq;
			int ex = vx - (t * dx >> 5);
			int ey = vy - (t * dy >> 5);
			segmentHitX = (qx - ex) << 5;
			segmentHitY = (qy - ey) << 5;
			return (ex * ex + ey * ey) >> 10;
		}
		int wx = qx - bx, wy = qy - by;
		segmentHitX = bx << 5;
		segmentHitY = by << 5;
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
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		messageAnimClock = 0;
		coinTotal = 0;
		scrollTrackingActive = false;
	}

	/** Snap the camera to a specific position. */
	private static void setScrollPosition(int targetX, int targetY) {
		scrollOffsetX = targetX;
		scrollOffsetY = targetY;
		clampScroll();
	}

	/** Pick a target location; the camera tracks this each tick. */
	private static void setScrollTarget(int targetX, int targetY) {
		scrollDestinationX = targetX;
		scrollDestinationY = targetY;
		scrollTrackingActive = true;
	}

	/**
	 * Clamp scroll inside the map bounds, centring it on an axis where the map is
	 * smaller than the 240x237 view.
	 */
	private static void clampScroll() {
		// 18 screen pixels span 1 << tileShift world units, so this converts the view size to
		// world units.
		int margin = (240 << cellSizeShift) / 18;
		int mH = (237 << cellSizeShift) / 18;
		int mapWorldW = levelColumns << cellSizeShift;
		int mapWorldH = levelRows << cellSizeShift;
		// Map size converted back to pixels and cut to a signed 16-bit value. Clamping applies
		// only on an axis where the map is at least as large as the view; otherwise the view is
		// centred.
		int clampedViewX = mapWorldW * 18 >> cellSizeShift << 16 >> 16;
		int clampedViewY = mapWorldH * 18 >> cellSizeShift << 16 >> 16;
		if (margin <= mapWorldW && 240 <= clampedViewX) {
			int leftEdge = -120 * cellSize / 18 - scrollOffsetX;
			int rightEdge = 121 * cellSize / 18 - scrollOffsetX;
			if (leftEdge <= 0) scrollOffsetX += leftEdge;
			if (rightEdge >= levelColumns << cellSizeShift) scrollOffsetX += rightEdge - (levelColumns << cellSizeShift) - 1;
		} else {
			scrollOffsetX = -(mapWorldW >> 1);
		}

		if (mH <= mapWorldH && 237 <= clampedViewY) {
			int bottomEdge = 118 * cellSize / 18 - scrollOffsetY;
			int topEdge = -120 * cellSize / 18 - scrollOffsetY;
			if (topEdge < 0) scrollOffsetY += topEdge;
			if (bottomEdge >= levelRows << cellSizeShift) {
				scrollOffsetY += bottomEdge - (levelRows << cellSizeShift) - 1;
			}
		} else {
			scrollOffsetY = -(mapWorldH >> 1) + 1;
		}
	}

	/**
	 * Per-frame update: move scroll toward the scroll target, or toward the camera
	 * target while the camera is locked.
	 */
	private static void stepScroll(int deltaTime) {
		if (scrollTrackingActive || keyCursorActive) {
			// Scroll coordinates are negated world coordinates, so the camera target is negated
			// here. A scroll target is already in scroll space.
			int tx = scrollTrackingActive ? scrollDestinationX : -keyCursorX;
			int ty = scrollTrackingActive ? scrollDestinationY : -keyCursorY;
			int dx = tx - scrollOffsetX >> 8;
			int dy = ty - scrollOffsetY >> 8;
			int saveX = scrollOffsetX;
			int saveY = scrollOffsetY;
			// At deltaTime = 33 the step is dx*24.75, about 9.7% of the remaining gap. It is kept at
			// least 1 whenever dx is non-zero.
			int step = (dx * 48 * deltaTime) >> 6;
			int stepY = (dy * 48 * deltaTime) >> 6;
			if (step == 0 && dx != 0) step = (dx > 0) ?
					1 : -1;
			if (stepY == 0 && dy != 0) stepY = (dy > 0) ?
					1 : -1;
			scrollOffsetX += step;
			scrollOffsetY += stepY;
			clampScroll();
			// Tracking ends once each axis is within 8192 of the target or was held still by
			// clampScroll. This way a target beyond the map edge doesn't keep tracking on.
			if ((abs(tx - scrollOffsetX) < 8192 || saveX == scrollOffsetX)
						&& (abs(ty - scrollOffsetY) < 8192
										|| saveY == scrollOffsetY)) scrollTrackingActive = false;
		}
	}

	/**
	 * Store the point (dx, dy) for slot 'dir'; buildBoundaryPoints only keeps points
	 * whose coordinates are both negative.
	 */
	private static void setWaypoint(int dir, int dx, int dy) {
		int slot = dir << 1;
		scrollWaypoints[slot] = dx;
		scrollWaypoints[slot + 1] = dy;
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
			if (scrollWaypoints[j] < 0 && scrollWaypoints[j + 1] < 0) {
				orbitPoints[idx++] = scrollWaypoints[j];
				orbitPoints[idx++] = scrollWaypoints[j + 1];
			}
		}
		if (firstHomeUnit != -1) {
			orbitPoints[idx++] = -units[firstHomeUnit].x;
			orbitPoints[idx++] = -units[firstHomeUnit].y;
		}
		if (alternateHomeUnit != -1) {
			orbitPoints[idx++] = -units[alternateHomeUnit].x;
			orbitPoints[idx++] = -units[alternateHomeUnit].y;
		}
		orbitPointCount = idx >> 1;
		// Keeps every point half a view plus one tile inside the map, so the orbit stays within
		// the clamped area.
		int leftoverX = (120 << cellSizeShift) / 18 + cellSize;
		int leftoverY = (118 << cellSizeShift) / 18 + cellSize;
		for (int p = 0; p < idx; p += 2) {
			if (orbitPoints[p] > -leftoverX) orbitPoints[p] = -leftoverX;
			if (orbitPoints[p] < -((levelColumns << cellSizeShift) - leftoverX))
				orbitPoints[p] = -((levelColumns << cellSizeShift) - leftoverX);
			if (orbitPoints[p + 1] > -leftoverY) orbitPoints[p + 1] = -leftoverY;
			if (orbitPoints[p + 1] < -((levelRows << cellSizeShift) - leftoverY))
				orbitPoints[p + 1] = -((levelRows << cellSizeShift) - leftoverY);
		}
	}

	/**
	 * Advance the orbit timer and place the scroll on the closed Catmull-Rom curve
	 * through the boundary points.
	 */
	private static void advanceOrbit(int deltaTime) {
		orbitPhase += deltaTime * 13;
		if (orbitPhase >= 65536) orbitPhase -= 65536;
		// total runs from 0 to boundaryCount*1024. Its upper bits pick the segment and its low 10
		// bits the fraction within it. At deltaTime = 33 the timer gains 429 a tick, so one lap takes
		// about 153 ticks. boundaryCount must be at least 1.
		int total = orbitPointCount * orbitPhase >> 6;
		int seg = total >> 10;
		int frac = total & 1023;
		int prev = (seg - 1 < 0) ? orbitPointCount - 1 : seg - 1;
		int p0 = prev << 1, p1 = seg << 1;
		// Neighbours wrap around so the curve is closed; the point before segment 0 is the last
		// point.
		int p2 = (seg + 1) % orbitPointCount << 1;
		int p3 = (seg + 2) % orbitPointCount << 1;
		scrollOffsetX = catmullRomInterp(frac, orbitPoints[p0], orbitPoints[p1], orbitPoints[p2], orbitPoints[p3], 10);
		scrollOffsetY = catmullRomInterp(frac, orbitPoints[p0 + 1], orbitPoints[p1 + 1], orbitPoints[p2 + 1], orbitPoints[p3 + 1], 10);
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
		int emitterDeltaTime = 33;
		for (int p = 0; p < 5; p++) {
			Channel ch = effectPools[p];
			int dt = 33;
			if (ch.count <= 0) continue;
			int updatedCount = 0;
			for (int i = 0; i < ch.capacity; i++) {
				if (ch.types[i] == -1) continue;
				byte t = ch.types[i];
				// Decrement lifetime timer
				ch.timers[i] -= dt;
				if (ch.timers[i] <= 0) {
					removeEffect(ch, i);
					continue;
				}

				// Animate frame counter for cycling sprites
				if (effectFrameCounts[t] > 0) {
					ch.counters[i] += ch.rates[i] * dt;
					if (ch.counters[i] >> 16 >= effectFrameCounts[t]) {
						// Counters hold the frame as 16.16 fixed point. With flag 4 the animation
						// loops; otherwise it holds on the last frame.
						if ((effectTypeFlags[t] & 4) != 0) ch.counters[i] -= effectFrameCounts[t] << 16;
						else ch.counters[i] = (effectFrameCounts[t] << 16) - 1;
					}
				}

				// Linked-target tracking: pull velocity toward the linked agent
				if (ch.links[i] != -1) {
					int base = ch.links[i] * 5;
					// Each link entry is 5 ints: the owning type, then the agent index, and at
					// offset 4 the remaining time. Once the entry is freed or reused for another
					// type, the effect drops its link.
					if (effectEmitterSlots[base] != ch.types[i]) {
						ch.links[i] = -1;
					} else {
						switch (ch.types[i]) {
							case 19: {
								int agentIndex = effectEmitterSlots[base + 1];
								int tx = agents[agentIndex].x - (ch.posX[i] >> 8);
								int ty = agents[agentIndex].y - (ch.posY[i] >> 8);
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
				if ((effectTypeFlags[t] & 1) != 0) {
					ch.velX[i] += effectAccelerations[t << 1] * dt;
					// Mirrored pools apply the vertical acceleration reversed.
					ch.velY[i] += effectAccelerations[(t << 1) + 1] * (ch.mirrored ? -dt : dt);
				}

				// Type-specific behaviour
				if ((effectTypeFlags[t] & 8192) != 0) {
					switch (t) {
						case 0:
						case 11: {
							if (countdownValue < 0) ch.velX[i] -= (dt << 2);
							else if (countdownValue > 0) ch.velX[i] += (dt << 2);
							// Tile column and row from the 8-bit-fractional position. Adding
							// mapWidth2 looks one row lower, at the tile under the effect.
							int idx = (ch.posX[i] >> cellSizeShift + 8) + (ch.posY[i] >> cellSizeShift + 8) * levelColumns + levelColumns;
							if (idx >= 0 && idx < levelCellCount && tileKinds[levelCells[idx] & 65535] != 11) {
								removeEffect(ch, i);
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
								removeEffect(ch, i);
								continue;
							}
							ch.velX[i] += dx >> 13;
							ch.velY[i] += dy >> 13;
							// Leaves a type 6 trail only on ticks where bit 0 of effectTickMask is
							// clear.
							if (((simulationStepCount & 1) == 0)) {
								addEffect(ch, (byte) 6, -1,
										ch.posX[i] >> 18, ch.posY[i] >> 18,
										ch.velX[i] >> 12, ch.velY[i] >> 12);
							}
							break;
						}
						case 14: {
							int idx = (ch.posX[i] >> cellSizeShift + 8) + (ch.posY[i] >> cellSizeShift + 8) * levelColumns + levelColumns;
							if (idx < 0 || idx >= levelCellCount || tileKinds[levelCells[idx] & 65535] == 11) {
								removeEffect(ch, i);
							}
							break;
						}
						case 15: {
							if (ch.velY[i] < 0) {
								int idx = (ch.posX[i] >> cellSizeShift + 8) + (ch.posY[i] >> cellSizeShift + 8) * levelColumns;
								if (idx < 0 || idx >= levelCellCount || tileKinds[levelCells[idx] & 65535] != 0) {
									removeEffect(ch, i);
								}
							}
							break;
						}
						case 28:
						case 29: {
							int y = ch.posY[i] >> 18;
							if (y >= dropGroundY) {
								removeEffect(ch, i);
							}
							break;
						}
					}
				}
				updatedCount++;
				// Stops after as many live slots as ch.count have been updated, so ch.count must
				// match the number of non-empty slots. Slots handed to triggerEffect and skipped
				// with continue are not counted.
				if (updatedCount >= ch.count) break;
			}
		}

		// Age the effect link entries; expired ones are freed
		for (int i = 0; i < 40; i += 5) {
			if (effectEmitterSlots[i] >= 0) {
				effectEmitterSlots[i + 4] -= emitterDeltaTime;
				if (effectEmitterSlots[i + 4] < 0) effectEmitterSlots[i] = -1;
			}
		}
	}

	/**
	 * Run drawEffects on pool 'eff': world pools get coordinates derived from the
	 * scroll position, mirrored pools the given (x, y).
	 */
	private static void drawEffectPool(int eff, int x, int y) {
		if (!effectPools[eff].mirrored) {
			int cx = (120 << cellSizeShift) / 18;
			int cy = (118 << cellSizeShift) / 18;
			int wx = (scrollOffsetX + cx) * 18 >> cellSizeShift;
			int wy = -((scrollOffsetY - cy) * 18 >> cellSizeShift) - 1;
			drawChannel(effectPools[eff], wx, wy);
		} else {
			drawChannel(effectPools[eff], x, y);
		}
	}

	/** Spawn an effect of type 't' at rest in pool 'i', linked to entry 'slot'. */
	private static void spawnLayerEffect(int i, byte t, int slot, int tx, int ty) {
		addEffect(effectPools[i], t, slot, tx, ty, 0, 0);
	}

	/** Spawn an effect of type 't' in pool 2 with the given position and velocity. */
	private static void spawnMovingEffect(int eff, byte t, int x, int y, int vx, int vy) {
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
		int life = effectSpawnParams[base];
		if (effectSpawnParams[base + 1] > 0) life += nextRandom() % effectSpawnParams[base + 1];
		int angle = effectSpawnParams[base + 2];
		if (effectSpawnParams[base + 3] > 0) angle += nextRandom() % effectSpawnParams[base + 3];
		int speed = effectSpawnParams[base + 4];
		if (effectSpawnParams[base + 5] > 0) speed += nextRandom() % effectSpawnParams[base + 5];
		// Mirrored pools turn the direction by half a circle.
		if (ch.mirrored) angle += 256;
		int heading = angle & 511;
		// The table is scaled by 4096 and 512 units make a full turn, so the entry 128 ahead is
		// the cosine.
		int vxAdd = (sineValues[(heading + 128) & 511] * speed) >> 12;
		int vyAdd = sineValues[heading & 511] * speed >> 12;


		ch.types[slot] = t;
		ch.timers[slot] = life;
		ch.links[slot] = extra;
		// Flag 16 starts the animation on a random frame, so effectMaxCounts[t] must then be
		// positive.
		if ((effectTypeFlags[t] & 16) != 0) ch.counters[slot] = (nextRandom() % effectFrameCounts[t]) << 16;
		else ch.counters[slot] = 0;
		if ((effectTypeFlags[t] & 4) == 0 && (effectTypeFlags[t] & 8) != 0)
			ch.rates[slot] = ((effectFrameCounts[t]) << 16) / life;
		else ch.rates[slot] = effectFrameRates[t];
		ch.posX[slot] = dx << 8;
		ch.posY[slot] = dy << 8;
		ch.velX[slot] = (vx + vxAdd) << 8;
		ch.velY[slot] = (vy + vyAdd) << 8;
		ch.count++;
	}


    /**
     * Draws at most channel.active effects. Free slots hold type -1 and are skipped, and the loop
     * returns once that many live slots are drawn. Positions move by velocity times effectTime
     * without being stored back.
     */
    private static void drawChannel(Channel channel, int originX, int originY) {
        if (channel.count > 0) {
            int drawn = 0;
            for (int slot = 0; slot < channel.capacity; slot++) {
                byte type;
                if ((type = channel.types[slot]) != -1) {
                    int x = channel.posX[slot] + channel.velX[slot] * stepRemainder;
                    int y = channel.posY[slot] + channel.velY[slot] * stepRemainder;
                    int screenX;
                    int screenY;
                    // World-space effects keep 8 fractional bits, map 1 << cellShift units to 18
                    // pixels and flip y. Pixel-space effects keep 18 fractional bits and do not
                    // flip y.
                    if (!channel.mirrored) {
                        screenX = originX + ((x >> 8) * 18 >> cellSizeShift);
                        screenY = originY - ((y >> 8) * 18 >> cellSizeShift);
                    } else {
                        screenX = originX + (x >> 18);
                        screenY = originY + (y >> 18);
                    }
                    if ((effectTypeFlags[type] & 0x4000) == 0) {
                        // The upper 16 bits of phase pick the sprite frame.
                        int frame = channel.counters[slot] >> 16;
                        drawSprite(effectBaseSprites[type] + frame, screenX, screenY, 3, 0);
                        // Types 28 and 29 get a second sprite pinned to groundY, whatever their
                        // own height.
                        if (type == 28 || type == 29) {
                            drawSprite(1003, screenX, dropGroundY, 3, 0);
                        }
                    } else {
                        int start = getAnimStart(17);
                        int frameCount = getAnimFrameCount(17);
                        // phase is a 16-bit fraction of one pass through animation 17. For
                        // example, 4 frames at phase 0x6000 give position 0x18000, which is frame
                        // 1 blended halfway toward frame 2. After the last frame the blend wraps
                        // to frame 0.
                        int position = frameCount * channel.counters[slot];
                        int index = position >> 16;
                        int poseA = animationData[start + index];
                        int poseB = animationData[start + (index >= frameCount - 1 ? 0 : index + 1)];
                        drawingActorIndex = -1;
                        recordedPointSlot = -1;
                        drawTweenedSprite(0, poseA, poseB, position & 0xffff, screenX, screenY, 1024, 0);
                    }
                    drawn++;
                    if (drawn >= channel.count) {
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
        channel.count--;
        byte type = channel.types[slot];
        if ((effectTypeFlags[type] & 0x2000) != 0) {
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
                            for (int i = 0; i < counted.capacity; i++) {
                                if (counted.types[i] == countedType) {
                                    found++;
                                }
                                if (found == counted.count) {
                                    break;
                                }
                            }
                            remaining = found;
                        } else {
                            remaining = counted.count;
                        }
                        // When the last type 5 effect goes, a running end timer is cut to 1.
                        if (remaining == 1 && promptTimer > 0) {
                            promptTimer = 1;
                        }
                        break;
                    }
                case 8:
                    {
                        // Drops the 8 fractional bits before spawning at this point.
                        int x = channel.posX[slot] >> 8;
                        int y = channel.posY[slot] >> 8;
                        addEffect(channel, (byte) 9, -1, x, y, 0, 0);
                        playCommandSound(1027, false);
                        for (int i = 0; i < 24; i++) {
                            spawnLayerEffect(1, (byte) 10, -1, x, y);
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
                            spawnLayerEffect(0, (byte) 29, -1, x, dropGroundY);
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
        gamePaused = false;
        keyCursorActive = false;
        pointerWorldX = 0;
        pointerWorldY = 0;
        keyCursorX = 0;
        keyCursorY = 0;
        pointerMode = 0;
        pointerChargeLevel = 0;
        pointerSpinAngle = 0;
        cursorSprite = 706;
        cursorFlashSprite = 706;
        cursorFlashTimer = 0;
    }

    private static void setPointerMode(int mode) {
        if (pointerMode != mode) {
            pointerChargeLevel = 0;
            pointerMode = mode;
        }
    }

    /**
     * pointerAngle wraps at 16 bits. pointerCharge climbs by 224 per dt and stops at 65536, so
     * from 0 it is full after about 293 dt.
     */
    private static void updateCursor(int dt) {
        pointerSpinAngle = (pointerSpinAngle + dt) & 0xffff;
        if (pointerChargeLevel < 65536 && (pointerChargeLevel += dt * 224) >= 65536) {
            pointerChargeLevel = 65536;
        }
        if (cursorFlashTimer > 0) {
            cursorFlashTimer -= dt;
        }
        if (keyCursorActive) {
            // Held-key bits 1 and 2 decrease and increase x, and bits 8 and 4 decrease and
            // increase y, each by dt << 8. Any of these bits clears idleCursor.
            if ((heldDirectionMask & 1) != 0) {
                keyCursorX -= dt << 8;
            }
            if ((heldDirectionMask & 2) != 0) {
                keyCursorX += dt << 8;
            }
            if ((heldDirectionMask & 8) != 0) {
                keyCursorY -= dt << 8;
            }
            if ((heldDirectionMask & 4) != 0) {
                keyCursorY += dt << 8;
            }
            if ((heldDirectionMask & 0xf) != 0) {
                iconsVisible = false;
            }
            // Keeps the cursor within 0 to grid size << cellShift on both axes. The pointer then
            // follows it.
            if (keyCursorX < 0) {
                keyCursorX = 0;
            }
            if (keyCursorX > levelColumns << cellSizeShift) {
                keyCursorX = levelColumns << cellSizeShift;
            }
            if (keyCursorY < 0) {
                keyCursorY = 0;
            }
            if (keyCursorY > levelRows << cellSizeShift) {
                keyCursorY = levelRows << cellSizeShift;
            }
            pointerWorldX = keyCursorX;
            pointerWorldY = keyCursorY;
        }
    }

    /**
     * Draws nothing while overlayState is non-zero. Screen position is (world + camera) * 18 >>
     * cellShift, offset by 120 and 118, with y flipped. For example, with cellShift 8 a sum of 512
     * lands 36 pixels right of 120.
     */
    private static void drawCursor() {
        if (currentGameMode == 0) {
            if (pointerMode != 0) {
                int angle = 0;
                int sprite = -1;
                int x = ((pointerWorldX + scrollOffsetX) * 18 >> cellSizeShift) + 120;
                int y = (-(pointerWorldY + scrollOffsetY) * 18 >> cellSizeShift) + 118;
                switch (pointerMode) {
                    case 1:
                        sprite = 658;
                        angle = pointerSpinAngle << 5;
                        drawSprite(1033, x, y, 3, 0);
                        break;
                    case 2:
                        sprite = 658;
                        angle = pointerSpinAngle * 48;
                        drawSprite(1033, x, y, 3, 0);
                        break;
                    case 3:
                        sprite = 658;
                        angle = pointerSpinAngle << 5;
                        break;
                    case 4:
                        angle = pointerSpinAngle * -64;
                        sprite = 674;
                        break;
                    case 5:
                        sprite = 690;
                        break;
                    case 6:
                        // Graphics.setColor takes 0xRRGGBB, so 255 is pure blue.
                        bufferGraphics.setColor(255);
                        bufferGraphics.fillRect(x - 5, y - 5, 10, 10);
                        break;
                    default:
                        return;
                }
                if (gamePaused) {
                    cursorSprite = 710;
                } else if (pointerMode == 4) {
                    cursorSprite = 708;
                } else {
                    cursorSprite = 706;
                }
                // The first term rises over a quarter turn as charge reaches 32768 and then holds
                // at 16384. The second term adds a wobble that fades to zero at full charge. So
                // the radius runs from 0 at charge 0 to 21 at charge 65536.
                int radius = 21
                        * (sineValues[(pointerChargeLevel > 32768 ? 32768 : pointerChargeLevel) >> 8 & 0x1ff]
                                + (sineValues[pointerChargeLevel >> 7 & 0x1ff] * (65536 - pointerChargeLevel) >> 17))
                        >> 14;
                // Only the low 16 bits of angle matter. 65536 is one full turn, which is 512 table
                // entries and 16 sprite frames through frame >> 1.
                int phase = angle << 9 >> 16;
                int frame = 16 - (angle << 5 >> 16);
                if (sprite != -1) {
                    // four sprites spaced a quarter turn apart around the pointer
                    for (int i = 0; i < 4; i++) {
                        // The index offset by 128 reads the cosine, a quarter turn ahead.
                        drawSprite(sprite + (frame >> 1 & 0xf), x + (sineValues[phase & 0x1ff] * radius >> 14),
                                y + (sineValues[phase + 128 & 0x1ff] * radius >> 14), 3, 0);
                        // Eight steps of frame make four sprite frames, matching the quarter turn
                        // added to phase.
                        frame -= 8;
                        phase += 128;
                    }
                }
            }
            if (keyCursorActive) {
                int x = ((keyCursorX + scrollOffsetX) * 18 >> cellSizeShift) + 120;
                int y = (-(keyCursorY + scrollOffsetY) * 18 >> cellSizeShift) + 118;
                // Shows the alternate sprite while the timer set by flashCursor runs.
                drawSprite(cursorFlashTimer > 0 ? cursorFlashSprite : cursorSprite, x, y, 20, 0);
            }
        }
    }

    /**
     * Does nothing at close range. Otherwise it shows the alternate sprite for 200 time units: 709
     * in mode 4 and 707 in any other mode.
     */
    private static void flashCursor() {
        if (!gamePaused) {
            switch (pointerMode) {
                case 4:
                    cursorFlashTimer = 200;
                    cursorFlashSprite = 709;
                    return;
                default:
                    cursorFlashTimer = 200;
                    cursorFlashSprite = 707;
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
        for (int i = 0; i < smokeSourceCount * 3; i += 3) {
            smokeSources[i + 2] -= dt;
            if (smokeSources[i + 2] < 0) {
                smokeSources[i + 2] = 3600 + nextRandom() % 6000;
                spawnLayerEffect(3, (byte) 0, -1, smokeSources[i], smokeSources[i + 1]);
            }
        }
        for (int i = 0; i < fireSourceCount << 2; i += 4) {
            fireSources[i + 3] -= dt;
            if (fireSources[i + 3] < 0) {
                fireSources[i + 3] = 200 + nextRandom() % 600;
                // The stored width is never zero, because addFireSource rejects width 1 or less.
                // So this modulo cannot divide by zero.
                int offset = nextRandom() % fireSources[i + 2];
                for (int j = 0; j < 8; j++) {
                    spawnLayerEffect(1, (byte) 15, -1, fireSources[i] + offset, fireSources[i + 1]);
                }
            }
        }
    }

    /**
     * Holds at most 32 sources (96 ints). The point sits at the cell centre. The random first
     * countdown staggers sources that are added together.
     */
    private static void addSmokeSource(int cellX, int cellY) {
        if (smokeSourceCount < 32) {
            int base = 3 * smokeSourceCount;
            smokeSources[base] = (cellX << cellSizeShift) + halfCellSize;
            smokeSources[base + 1] = (cellY << cellSizeShift) + halfCellSize;
            smokeSources[base + 2] = nextRandom() % 6000;
            smokeSourceCount++;
        }
    }

    /**
     * Holds at most 8 sources (32 ints). The stored width is width - 1 cells in world units: the
     * spread from the first cell's centre over which bursts land.
     */
    private static void addFireSource(int cellX, int cellY, int width) {
        if (width > 1 && fireSourceCount < 8) {
            int base = 4 * fireSourceCount;
            fireSources[base] = (cellX << cellSizeShift) + halfCellSize;
            fireSources[base + 1] = (cellY << cellSizeShift) + halfCellSize;
            fireSources[base + 2] = width - 1 << cellSizeShift;
            fireSources[base + 3] = nextRandom() % 600;
            fireSourceCount++;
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
        spawnLayerEffect(1, (byte) 2, -1, x + (dx * t >> 8), y + (dy * t >> 8));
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
            spawnLayerEffect(layer, (byte) type, -1, x + (dx * step * i >> 8), y + (dy * step * i >> 8));
        }
        if (shake) {
            vibrate(100);
        }
    }

    private static void spawnUnitBurst(int unit) {
        // Spawns on even frames only, which halves the rate, and only while the unit's state is 0.
        if (units[unit].state == 0 && (simulationStepCount & 1) == 0) {
            spawnLayerEffect(1, (byte) 6, -1, units[unit].x, units[unit].y);
        }
    }

    private static void spawnUnitFlash(int unit) {
        if ((simulationStepCount & 1) == 0) {
            spawnLayerEffect(3, (byte) 11, -1, units[unit].x, units[unit].y);
        }
    }

    private static void spawnUnitHit(int unit, boolean forceSound) {
        spawnLayerEffect(3, (byte) 1, -1, units[unit].x, units[unit].y);
        // A roll below 64 plays the sound one time in four. The roll's low bit picks 1056 or 1057.
        int roll = nextRandom() & 0xff;
        if (forceSound || roll < 64) {
            playCommandSound(1056 + (roll & 1), false);
        }
    }

    private static void spawnFlashAt(int x, int y) {
        spawnLayerEffect(3, (byte) 11, -1, x, y);
    }

    private static void spawnConfettiAt(int x, int y) {
        spawnLayerEffect(1, (byte) 23, -1, x, y);
    }

    private static void spawnUnitMarker(int unit) {
        spawnLayerEffect(1, (byte) 4, -1, units[unit].x, units[unit].y);
    }

    private static void spawnLinkEffect(int from, int to) {
        // When both units are above mass 1024, the line uses type 0 on layer 3. Any lighter pair
        // uses type 1 on layer 1.
        int heavy = units[from].contactPressure > 1024 && units[to].contactPressure > 1024 ? 1 : 0;
        spawnEffectLine(heavy == 0 ? 1 : 0, heavy == 0 ? 1 : 3, from, to, 4, false);
    }

    private static void explode(int x, int y, int debrisCount) {
        playCommandSound(1042, false);
        spawnLayerEffect(1, (byte) 16, -1, x, y);
        for (int i = 0; i < debrisCount; i++) {
            spawnLayerEffect(1, (byte) 15, -1, x, y);
        }
    }

    /**
     * Holds at most 16 candidates of 5 ints each. Length is the absolute value of the summed x and
     * y differences, shifted down by 3: dx 800 and dy -200 give 75. Candidates of length 16384 or
     * more are dropped.
     */
    private static void addPathCandidate(int toX, int toY, int fromX, int fromY) {
        if (pathCandidateCount < 16) {
            int base = pathCandidateCount * 5;
            int length;
            if ((length = abs(toX - fromX + (toY - fromY)) >> 3) < 16384) {
                pathCandidates[base] = fromX;
                pathCandidates[base + 1] = fromY;
                pathCandidates[base + 2] = toX;
                pathCandidates[base + 3] = toY;
                pathCandidates[base + 4] = length;
                pathCandidateCount++;
                // A short candidate gets a marker only when simulationStepCount plus the new count is
                // even, so about every other one.
                if (length < 8192 && (simulationStepCount + pathCandidateCount & 1) == 0) {
                    spawnLayerEffect(3, (byte) 22, -1, toX, toY);
                }
            }
        }
    }

    /**
     * A pendingY of -1 turns off the blend from the previous pose on the next state.
     */
    private static void resetActorBlend(int actor) {
        creatures[actor].stateStart = gameTimeMs;
        creatures[actor].pendingY = -1;
    }

    /**
     * State 4 is ignored while in an idle state 7 to 14; otherwise it becomes a random idle state.
     * States 1, 3, 20, 21 and 25 never replace one another, and 23 is ignored while in 24. The
     * last drawn pose is kept in pendingY so drawAnimation can blend from it.
     */
    private static void setActorState(int actor, int state) {
        if (creatures[actor].state != state) {
            if (state == 4 && creatures[actor].state <= 14 && creatures[actor].state >= 7) {
                return;
            }
            if ((state == 1 || state == 3 || state == 21 || state == 20 || state == 25)
                    && (creatures[actor].state == 1 || creatures[actor].state == 3 || creatures[actor].state == 21
                            || creatures[actor].state == 20 || creatures[actor].state == 25)) {
                return;
            }
            if (state == 23 && creatures[actor].state == 24) {
                return;
            }
            creatures[actor].state = state == 4 ? randomIdleState() : state;
            creatures[actor].stateStart = gameTimeMs;
            creatures[actor].stateFrame = simulationTimeMs;
            creatures[actor].pendingY = creatures[actor].nextY;
        }
    }

    private static int getAnimFrameCount(int anim) {
        int start;
        if ((start = getAnimStart(anim)) == -1) {
            return -1;
        }
        return animationData[start - 1];
    }

    /**
     * Returns the index of the first frame of anim, or -1 when anim lies past the end of animData.
     * The frame count sits just before that index.
     */
    private static int getAnimStart(int anim) {
        int pos = 0;
        int index = 0;
        // skip over the preceding animations
        for (; index < anim && pos < animationData.length; pos += animationData[pos] + 1, index++) {}
        if (pos >= animationData.length) {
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
        int poseA = animationData[frameA];
        int poseB = animationData[frameB];
        if (actor >= 0) {
            // blend from the previous pose during the first 100 ms of a new state
            int elapsed;
            // For 100 time units after a state change, the animation blends in from the pose last
            // drawn. At 50 units the blend is 32768.
            if ((elapsed = gameTimeMs - creatures[actor].stateStart) < 100 && creatures[actor].pendingY != -1) {
                if (reversed == 0) {
                    poseA = creatures[actor].pendingY;
                } else {
                    poseB = creatures[actor].pendingY;
                }
                blend = (elapsed << 16) / 100;
            }
            creatures[actor].nextY = poseB;
        }
        drawingActorIndex = actor;
        int capped = blend > 65535 ? 65535 : blend;
        int clampedBlend = capped < 0 ? 0 : capped;
        if (x != -1 && y != -1) {
            boolean mirrorable = actor != -1 ? creatures[actor].facingLeft : false;
            int state;
            // States 14, 22, 23 and 24 are never mirrored.
            drawingMirrored = mirrorable
                    && ((state = creatures[actor].state) != 22 && state != 23 && state != 24 && state != 14);
            drawnDepthMax = 0;
            drawnDepthMin = 0;
            drawTweenedSprite(0, poseA, poseB, clampedBlend, ((x + scrollOffsetX) * 18 >> cellSizeShift) + 120,
                    (-(y + scrollOffsetY) * 18 >> cellSizeShift) + 118, 1024, actor != -1 && drawingMirrored ? 4 : 0);
            // Converts the vertical draw offset from pixels back to world units, the inverse of *
            // 18 >> cellShift.
            creatures[actor].footOffset = (drawnDepthMin << cellSizeShift) / 18;
        } else {
            drawTweenedSprite(0, poseA, poseB, clampedBlend, 0, 0, 1024, 0);
        }
        drawingActorIndex = -1;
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
            int elapsed = gameTimeMs - creatures[actor].stateStart;
            int anim;
            int time;
            int mode;
            switch (creatures[actor].state) {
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

	// insertion sort of the draw order by screen depth
	private static void sortDrawOrder() {
		for (int i = 1; i < creatureCount; i++) {
			int tmp = creatureDrawOrder[i];
			int j = i - 1;

			while (true) {
				if (j < 0) {
					break;
				}

				int a = creatureDrawOrder[j];
				int b = tmp;
				int actorA = a;
				int actorB = b;
				int ay = getSpriteY(a);
				int by = getSpriteY(b);

				// Larger Y sorts first. Within a Y band of ±tileSize/20, lower X sorts first. When
				// neither test holds, the shift stops, so near-equal entries keep their relative
				// order.
				boolean cmp = (ay + cellSize / 20 < by) ? true : (ay - cellSize / 20 <= by && getSpriteX(actorA) > getSpriteX(actorB) + cellSize / 20);
				if (!cmp) {
					break;
				}

				creatureDrawOrder[j + 1] = creatureDrawOrder[j];
				j--;
			}

			creatureDrawOrder[j + 1] = tmp;
		}
	}

	private static void drawSprites(int phase) {
		for (int i = 0; i < creatureCount; i++) {
			Actor creature = creatures[creatureDrawOrder[i]];
			if (creature.phase != phase) {
				continue;
			}

			int creatureIndex = creatureDrawOrder[i];
			Actor drawnCreature = creatures[creatureIndex];
			int idxBase = drawnCreature.lane * 100 + drawnCreature.pathIndex;
			int ticksSinceSpawn = simulationTimeMs - drawnCreature.spawnStamp;
			int t = (stepRemainder << 10) / 33;
			// t maps animPhase3 (0..33) onto 0..1024, blending the previous tick's age with the
			// current one. With animPhase3 16 and age 100: t = 496, and (100*496 + 67*528) >> 10 =
			// 82.
			int lifeTime = (ticksSinceSpawn * t + (ticksSinceSpawn - 33) * (1024 - t)) >> 10;

			int drawX;
			int drawY;

			if (drawnCreature.mode == 0 || drawnCreature.mode == 4 || drawnCreature.mode == 3) {
				if (drawnCreature.pathIndex != -1 && lanePaths[idxBase] != -1) {
					int targetNode = lanePaths[idxBase];
					drawX = nodeX(creatureIndex, targetNode);
					drawY = nodeY(creatureIndex, targetNode);
				} else {
					drawX = drawnCreature.posX;
					drawY = drawnCreature.posY;
				}
			} else if (drawnCreature.mode == 1 && drawnCreature.pathIndex < lanePathLengths[creatureIndex] - 1) {
				int nextNode = lanePaths[idxBase + 1];
				int tt = (stepRemainder << 10) / 33;
				int moveT = (drawnCreature.moveProgress * tt + drawnCreature.prevProgress * (1024 - tt)) >> 10;

				// The delta is shifted down before multiplying, so the product stays within int
				// range. The low 10 bits of the delta are dropped.
				drawX = drawnCreature.prevX + (((nodeX(creatureIndex, nextNode) - drawnCreature.prevX) >> 10) * moveT);
				if (canWalkToNextNode(creatureIndex)) {
					drawY = drawnCreature.prevY + (((nodeY(creatureIndex, nextNode) - drawnCreature.prevY) >> 10) * moveT);
				} else {
					// moveT - moveT²/1024 is 0 at both ends and 256 at moveT 512. This adds a hop
					// arc peaking at 240*256 = 61440 when the step cannot be climbed.
					drawY = drawnCreature.prevY + (((nodeY(creatureIndex, nextNode) - drawnCreature.prevY) >> 10) * moveT) + 240 * (moveT - ((moveT * moveT) >> 10));
				}
			} else if (drawnCreature.mode == 5) {
				int interpT = (stepRemainder << 10) / 33;
				int invT = 1024 - interpT;
				drawX = (drawnCreature.posX * interpT + drawnCreature.prevX * invT) >> 10;
				drawY = (drawnCreature.posY * interpT + drawnCreature.prevY * invT) >> 10;
			} else if (drawnCreature.mode == 7) {
				Unit u = units[playerUnitIndex];
				drawX = u.x;
				// s = lifeTime*1024/500, and s - s²/1024 rises from 0 to 256 at lifeTime 250, then
				// falls back to 0 at 500. The peak offset is 60*256*8 = 122880. Mode 7 ends when
				// more than 500 ticks have passed since spawn.
				int sway = (60 * (((lifeTime << 10) / 500) - ((((lifeTime << 10) / 500) * (((lifeTime << 10) / 500))) >> 10))) << 3;
				drawY = u.y + sway;
			} else {
				drawX = drawnCreature.posX;
				drawY = drawnCreature.posY;
			}

			// Mode 6 actors keep their last placement.
			if (drawnCreature.mode != 6) {
				pushUnit(creatureIndex, drawX, drawY);
			}
		}
	}

	private static void resetCreatures() {
		for (int i = 0; i < 140; i++) {
			nodePathCosts[i] = -1;
		}
		for (int i = 0; i < 5; i++) {
			agentsTargeted[i] = false;
		}
		for (int i = 0; i < 500; i++) {
			lanePaths[i] = -1;
		}
		for (int i = 0; i < 5; i++) {
			lanePathLengths[i] = 0;
			resetActorBlend(i);
		}
		for (int j = 0; j < 256; j++) {
			recordedPointSlot = j;
			// currentSegmentEnd is set before each call and cleared to -1 after the loop. The
			// angle argument is j*256, covering 0..65280 in steps of 256.
			drawAnimation(0, -1, -1, 11, (j << 16) / 256, 1);
		}

		recordedPointSlot = -1;
		for (int i = 0; i < 5; i++) {
			creatures[i].pathIndex = 0;
			creatures[i].lane = i;
			creatures[i].holdTimer = 0;
			creatures[i].atSpecial = false;
			creatures[i].wasAirborne = false;
			creatures[i].groundDist = 0;
			creatures[i].specialSince = 0;
			creatures[i].moveProgress = 0;
			creatures[i].prevProgress = 0;
			creatures[i].mode = 7;
			creatures[i].spawnStamp = simulationTimeMs;
			creatures[i].targetNode = homeUnitIndex;
			creatures[i].targetAgent = -1;
			creatures[i].pathUpdated = false;
			creatures[i].animState = 0;
			creatures[i].targetCellX = -1;
			creatures[i].targetCellY = -1;
			creatures[i].startTick = gameTimeMs;
			creatures[i].windupStart = simulationTimeMs;
			creatures[i].facingLeft = true;
			creatures[i].released = false;
			creatures[i].failedAgent = false;
			creatures[i].phase = 0;
			creatures[i].prevNode = -1;
			creatures[i].stallTicks = 0;
			// Each lane starts as a one-node path on the player unit. Lane paths live at lane*100,
			// so the 500 entries hold five lanes of up to 100 nodes.
			lanePaths[creatures[i].lane * 100] = playerUnitIndex;
			lanePathLengths[creatures[i].lane] = 1;
			creatures[i].posX = units[playerUnitIndex].x;
			creatures[i].posY = units[playerUnitIndex].y;
			creatures[i].prevX = units[playerUnitIndex].prevX;
			creatures[i].prevY = units[playerUnitIndex].prevY;
			creatureDrawOrder[i] = i;
		}

		pickupMagnet = false;
		// No actor is sorted or drawn until cellCount is raised again.
		creatureCount = 0;
		simulationTimeMs = 0;
	}

	private static boolean isStandingOn(int creatureIndex) {
		Actor creature = creatures[creatureIndex];
		if (creature.pathIndex == -1 || creature.mode == 5) {
			// Off the path or falling, the actor stands when the tile row beneath it is nonzero.
			int tile = tileAt(creature.posX >> cellSizeShift, (creature.posY >> cellSizeShift) - 1);
			return tile != 0;
		} else {
			int idx = creature.lane * 100 + creature.pathIndex;
			int nodeID = lanePaths[idx];
			if (nodeID == -1) {
				return true;
			}
			// On the path, the player node, the focus node and flag-16 nodes count as ground.
			if (nodeID == playerUnitIndex || nodeID == homeUnitIndex || (units[nodeID].flags & 16) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static boolean canWalkToNextNode(int creatureIndex) {
		if (!isStandingOn(creatureIndex)) {
			return false;
		}
		if (creatures[creatureIndex].pathIndex == -1 || creatures[creatureIndex].pathIndex >= lanePathLengths[creatures[creatureIndex].lane] - 1) {
			return true;
		}
		Unit next = units[lanePaths[creatures[creatureIndex].lane * 100 + creatures[creatureIndex].pathIndex + 1]];
		int curNode = lanePaths[creatures[creatureIndex].lane * 100 + creatures[creatureIndex].pathIndex];
		// A climb step needs a flag-16 next node at exactly the same Y as the current node.
		if ((next.flags & 16) == 0 || (curNode != -1 && units[curNode].y - next.y != 0)) {
			return false;
		}
		int x1 = curNode == -1 ? creatures[creatureIndex].posX : units[curNode].x;
		int y1 = curNode == -1 ? creatures[creatureIndex].posY : units[curNode].y;
		int dx = next.x - x1;
		int tileX = x1 >> cellSizeShift;
		int tileY = y1 >> cellSizeShift;

		boolean blocked = false;
		int absTiles = abs(dx) >> cellSizeShift;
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

	private static boolean isAtLedge(int creatureIndex) {
		Actor creature = creatures[creatureIndex];
		if (creature.pathIndex != -1 && creature.mode != 5) {
			return false;
		}
		int tileX = creature.posX >> cellSizeShift;
		int tileY = creature.posY >> cellSizeShift;
		int tile = tileAt(tileX, tileY - 1);
		int dy = creature.posY - creature.prevY;
		// A ledge is tile 10 beneath, or the bottom row, with no vertical movement.
		if ((tile == 10 || tileY <= 0) && dy == 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isIdleAnimationState(int state) {
		return state >= 7 && state <= 14;
	}

	private static boolean isAirborne(int creatureIndex) {
		Actor creature = creatures[creatureIndex];
		// Stores groundDist as a side effect; callers read it afterward.
		creatures[creatureIndex].groundDist = measureColumnRun(creature.posX, creature.posY + creatures[creatureIndex].footOffset);
		return creatures[creatureIndex].groundDist > 0;
	}

	private static boolean isOnSpecialTile(int actorIndex) {
		Actor a = creatures[actorIndex];
		int px = a.posX + creatures[actorIndex].probeDx;
		int py = a.posY + creatures[actorIndex].probeDy;
		int tileX = px >> cellSizeShift;
		int tileY = py >> cellSizeShift;
		int tileID = tileY * levelColumns + tileX;
		if (tileID < 0 || tileID >= levelCellCount) {
			return false;
		}
		// The low 16 bits hold the start offset into tileTypes.
		int tStart = levelCells[tileID] & 0xFFFF;
		return tileKinds[tStart] == 11;
	}

	private static int getCurrentNode(int creatureIndex) {
		if (creatures[creatureIndex].pathIndex == -1 || lanePathLengths[creatures[creatureIndex].lane] == 0) {
			return -1;
		}
		return lanePaths[creatures[creatureIndex].lane * 100 + creatures[creatureIndex].pathIndex];
	}

	private static int getNextNode(int creatureIndex) {
		if (creatures[creatureIndex].pathIndex >= lanePathLengths[creatures[creatureIndex].lane] - 1) {
			return -1;
		}
		return lanePaths[creatures[creatureIndex].lane * 100 + creatures[creatureIndex].pathIndex + 1];
	}

	private static void updateSprite(int creatureIndex, int dt) {
		Actor creature = creatures[creatureIndex];
		if (unitGraphChanged) {
			creature.pathUpdated = false;
		}
		// stallTicks counts consecutive updates spent at targetNode or off the path.
		if (creatures[creatureIndex].pathIndex != -1 && creatures[creatureIndex].targetNode != lanePaths[creatures[creatureIndex].lane * 100 + creatures[creatureIndex].pathIndex]) {
			creatures[creatureIndex].stallTicks = 0;
		} else {
			creatures[creatureIndex].stallTicks++;
		}
		// The previous progress is kept so drawing can interpolate between ticks.
		creature.prevProgress = creature.moveProgress;
		if (isAirborne(creatureIndex)) {
			if (!creature.wasAirborne) {
				creature.wasAirborne = true;
				int fy = creature.posY + creature.footOffset + creature.groundDist;
				spawnConfettiAt(creature.posX, fy);
			}
			if (isOnSpecialTile(creatureIndex)) {
				if (!creature.atSpecial) {
					creature.atSpecial = true;
					creature.specialSince = gameTimeMs;
				}
				// Mode 6 is entered only once, after more than 3000 time units on a special tile.
				if (gameTimeMs - creature.specialSince > 3000 && creature.mode != 6) {
					creature.pathIndex = -1;
					setActorMode(creatureIndex, 6);
				} else {
					spawnFlashAt(creature.posX + creature.probeDx, creature.posY + creature.probeDy);
				}
				creature.pathUpdated = false;
			} else {
				creature.atSpecial = false;
			}
		} else {
			creature.wasAirborne = false;
			creature.atSpecial = false;
		}
		// Any nonzero phase is normalized to 1. Mode 7 sets phase 1 after 250 ticks and returns to
		// mode 0 after 500.
		if (creature.phase != 0) {
			creature.phase = 1;
		}
		if (creature.mode == 7) {
			int sinceSelect = simulationTimeMs - creature.spawnStamp;
			setActorState(creatureIndex, 3);
			if (sinceSelect > 250) {
				creature.phase = 1;
			}
			if (sinceSelect > 500) {
				setActorMode(creatureIndex, 0);
			}
		}
		if (creature.mode == 1) {
			if (creature.pathIndex != -1 && lanePaths[creatures[creatureIndex].lane * 100 + creatures[creatureIndex].pathIndex] == creatures[creatureIndex].targetNode) {
				setActorMode(creatureIndex, 0);
			} else if (units[lanePaths[creature.lane * 100 + creature.pathIndex + 1]].blocked) {
				setActorMode(creatureIndex, 5);
				creature.moveProgress = 0;
			} else {
				// Multiplying before dividing keeps small dt from truncating to zero. dt 33 gives
				// 99 per update, so a segment of 1024 takes 11 updates. Progress of exactly 1024
				// does not advance; after advancing, the remainder is discarded.
				creature.moveProgress += 3000 * dt / 1000;
				int advanced = 0;
				while (creature.moveProgress > 1024) {
					advanced = 1;
					creature.moveProgress -= 1024;
					creature.pathIndex++;
				}
				if (advanced != 0) {
					setActorMode(creatureIndex, 0);
					creature.moveProgress = 0;
				} else {
					boolean prevFacing = creature.facingLeft;
					creature.facingLeft = (creature.posX - creature.prevX) > 0;
					if (!canWalkToNextNode(creatureIndex)) {
						int idxBase = creature.lane * 100 + creature.pathIndex;
						boolean leftBlocked = true;
						if (lanePaths[idxBase] != -1) {
							// A node counts as open when it lacks flag 16 and a ray of three tiles
							// toward lower Y hits nothing.
							if ((units[lanePaths[idxBase]].flags & 16) == 0 && (creature.animState < 7 || creature.animState > 13)
									&& castRay(units[lanePaths[idxBase]].prevX, units[lanePaths[idxBase]].prevY, units[lanePaths[idxBase]].prevX, units[lanePaths[idxBase]].prevY - cellSize * 3, false) == 0) {
								leftBlocked = false;
							}
						}

						boolean rightBlocked = true;
						if ((units[lanePaths[idxBase + 1]].flags & 16) == 0 && castRay(units[lanePaths[idxBase + 1]].prevX, units[lanePaths[idxBase + 1]].prevY, units[lanePaths[idxBase + 1]].prevX,
								units[lanePaths[idxBase + 1]].prevY - cellSize * 3, false) == 0) {
							rightBlocked = false;
						}

						boolean facingChanged = prevFacing != creature.facingLeft;

						// Both blocked gives 3. Both open gives 1, or 25 plus a timer reset on a
						// facing change. Only the next node open gives 20. Otherwise it gives 21,
						// or 26 on a facing change.
						if (leftBlocked && rightBlocked) {
							setActorState(creatureIndex, 3);
						} else if (!leftBlocked && !rightBlocked) {
							if (!facingChanged) {
								setActorState(creatureIndex, 1);
							} else {
								setActorState(creatureIndex, 25);
								resetActorBlend(creatureIndex);
							}
						} else if (leftBlocked && !rightBlocked) {
							setActorState(creatureIndex, 20);
						} else {
							if (!facingChanged) {
								setActorState(creatureIndex, 21);
							} else {
								setActorState(creatureIndex, 26);
								resetActorBlend(creatureIndex);
							}
						}
					} else {
						setActorState(creatureIndex, 2);
					}
				}
			}
		} else if (creature.mode == 0) {
			int idx = creature.lane * 100 + creature.pathIndex;
			if (creature.pathIndex != -1) {
				creature.prevX = units[lanePaths[idx]].prevX;
				creature.prevY = units[lanePaths[idx]].prevY;
				creature.posX = units[lanePaths[idx]].x;
				creature.posY = units[lanePaths[idx]].y;
			}

			if (creature.pathIndex != -1 && units[lanePaths[idx]].blocked) {
				setActorMode(creatureIndex, 5);
			} else if (isNearTarget(creatureIndex)) {
				setActorMode(creatureIndex, 3);
			} else {
				int sinceSpawn = simulationTimeMs - creature.spawnStamp;
				boolean climb = canWalkToNextNode(creatureIndex);
				boolean atEnd = creature.pathIndex >= lanePathLengths[creature.lane] - 1;

				// More than 2100 at 33 per tick means at least 64 stalled updates.
				if (isStandingOn(creatureIndex) && creatures[creatureIndex].stallTicks * 33 > 2100) {
					setActorState(creatureIndex, 23);
				} else if (!isStandingOn(creatureIndex) && castRay(creature.prevX, creature.prevY, creature.prevX, creature.prevY - 3 * cellSize, false) == 0) {
					setActorState(creatureIndex, 0);
					int theta = 3 * (simulationTimeMs - creature.windupStart);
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
					int pushX = recordedAnimationPoints[(theta / 256) << 1] >> (creature.wasAirborne ? 1 : 0);
					int pushY = -(recordedAnimationPoints[((theta / 256) << 1) + 1] >> (creature.wasAirborne ? 1 : 0));
					if (creature.facingLeft) {
						pushX = -pushX;
					}
					pushUnit(lanePaths[idx], pushX * 15, pushY * 15);
				} else if (climb) {
					if (atEnd || creature.pathIndex == -1 || lanePaths[idx] == -1) {
						setActorState(creatureIndex, 4);
					} else {
						setActorState(creatureIndex, 2);
					}
				} else {
					setActorState(creatureIndex, 4);
				}

				// Normal wait is 400 ticks, or 100 on a flag-16 node. A climbable step skips the
				// wait.
				int maxWait = 400;
				int nodeHere = getCurrentNode(creatureIndex);
				if (nodeHere != -1 && (units[nodeHere].flags & 16) != 0) {
					maxWait = 100;
				}

				if (sinceSpawn > maxWait || climb) {
					if (creatures[creatureIndex].pathIndex != -1 && lanePaths[creatures[creatureIndex].lane * 100 + creatures[creatureIndex].pathIndex] == homeUnitIndex) {
						setActorMode(creatureIndex, 4);
					} else if (atEnd) {
						if (sinceSpawn > 400) {
							nextRandom();
							chooseTarget(creatureIndex);
							creatures[creatureIndex].pathUpdated = false;
							updatePath(creatureIndex);
							setActorMode(creatureIndex, 1);
						}
					} else {
						updatePath(creatureIndex);
						setActorMode(creatureIndex, 1);
						if (climb) {
							if (!isAtLedge(creatureIndex)) {
								if (creatures[creatureIndex].mode == 1) {
									updateSprite(creatureIndex, dt);
								}
							} else {
								setActorMode(creatureIndex, 6);
							}
						}
					}
				}
			}
		} else if (creature.mode == 4) {
			// spread the actors over the span between the focus unit and the right bound
			int baseTile = units[homeUnitIndex].x >> cellSizeShift;
			int left = baseTile - questStep > 3 ? baseTile - 3 : questStep;
			int h = left - baseTile > 3 ? baseTile + 3 : left;
			int center = h << cellSizeShift;
			int width = (walkableSpanRight - h) << cellSizeShift;
			// Spreads the five actors evenly from h toward rightBound. For example, with a 10-tile
			// span, actor 2 aims 4 tiles past h. Movement is 6600 per update, stopping within 6600
			// of the target.
			int target = center + (width * creatureIndex / 5);

			if (abs(target - creature.posX) < 6600) {
				creature.prevX = creature.posX;
				if (!isIdleAnimationState(creatures[creatureIndex].animState) && creatures[creatureIndex].animState != 27) {
					setActorState(creatureIndex, 27);
				}
			} else {
				if (target < creature.posX) {
					creature.prevX = creature.posX;
					creature.facingLeft = false;
					creature.posX -= 6600;
				} else {
					creature.prevX = creature.posX;
					creature.facingLeft = true;
					creature.posX += 6600;
				}
				setActorState(creatureIndex, 2);
			}
		} else if (creature.mode == 8) {
			int sinceSpawn = simulationTimeMs - creature.spawnStamp;
			int elapsedFrames = gameTimeMs - modeStartTime;

			// The deadline lies in 1915..2014, offset per actor, so departures are staggered. Pose
			// 7 shows during the last 333 before it.
			int deadline = 1915 + hashInt(creatureIndex * 123 + 511) % 100;

			boolean rightSide = units[homeUnitIndex].x < (levelColumns << cellSizeShift) >> 1;

			if (elapsedFrames > deadline - 333 && elapsedFrames < deadline) {
				setActorState(creatureIndex, 7);
				creature.facingLeft = !rightSide;
			}

			if (elapsedFrames > deadline) {
				if (rightSide) {
					creature.prevX = creature.posX;
					creature.facingLeft = false;
					creature.posX -= 6600;
				} else {
					creature.prevX = creature.posX;
					creature.facingLeft = true;
					creature.posX += 6600;
				}
				setActorState(creatureIndex, 28);
			} else if (sinceSpawn <= 33) {
				setActorState(creatureIndex, 22);
			}
		} else if (creature.mode == 3) {
			if (creatures[creatureIndex].targetAgent != -1) {
				if (catchAgent(creatures[creatureIndex].targetAgent, creatureIndex)) {
					countdownValue++;
				} else {
					creatures[creatureIndex].failedAgent = true;
				}
				// targetAgent is still needed as an index here, so this must run before it is
				// reset to -1. The slot is cleared whether or not the lock succeeded.
				agentsTargeted[creatures[creatureIndex].targetAgent] = false;
				creatures[creatureIndex].released = true;
				creatures[creatureIndex].targetAgent = -1;
				creatures[creatureIndex].moveProgress = 0;
				creatures[creatureIndex].prevProgress = 0;
				setActorState(creatureIndex, 22);
			}
			int sinceSpawn = simulationTimeMs - creature.spawnStamp;
			if (sinceSpawn > 800) {
				setActorMode(creatureIndex, 0);
			}
		} else if (creature.mode == 5) {
			creature.facingLeft = (creature.posX - creature.prevX) > 0;
			setActorState(creatureIndex, 6);
			applyFalling(creatureIndex);
			int sinceSpawn = simulationTimeMs - creature.spawnStamp;
			if (sinceSpawn > 200) {
				// After 200 ticks of falling, the actor reattaches to a unit within 40 that has a
				// clear line of sight.
				int nearbyUnit = findUnitNear(creature.posX, creature.posY, 40);
				if (nearbyUnit != -1 && castRay(creature.posX, creature.posY, units[nearbyUnit].x, units[nearbyUnit].y, false) == 0) {
					lanePaths[creature.lane * 100] = nearbyUnit;
					lanePathLengths[creature.lane] = 1;
					creature.pathIndex = 0;
					creature.moveProgress = 0;
					creature.prevProgress = 0;
					creature.pathUpdated = false;
					setActorMode(creatureIndex, 0);
				}
			}
		}

		// Being below zero both now and on the previous step switches to mode 6.
		if ((creature.mode == 0 || creature.mode == 5) && creature.posY < 0 && creature.prevY < 0) {
			setActorMode(creatureIndex, 6);
		}
	}

	private static void applyFalling(int creatureIndex) {
		Actor creature = creatures[creatureIndex];
		int oldX = creature.posX;
		int oldY = creature.posY;
		int vy = creature.posY - creature.prevY;
		// Gravity with drag: each step subtracts 4096 and a 1/128 share of the current speed. From
		// rest, vy goes 0, then -4096, then -8160 (-4096 - 4096 + 32).
		vy = vy - 4096 - (vy >> 7);
		creature.posY = creature.posY + vy;
		creature.prevX = oldX;
		creature.prevY = oldY;
		creature.prevProgress = 0;
		creature.moveProgress = 0;
		creature.pathIndex = -1;

		int tile = castRay(oldX, oldY, creature.posX, creature.posY, true);
		if (tile != 0) {
			// Tile 10 ends the fall in mode 6. Any other hit reverts X, and Y snaps to hitY2 only
			// if the actor is standing.
			if (tile == 10) {
				setActorMode(creatureIndex, 6);
				return;
			} else {
				creature.posX = creature.prevX;
				if (isStandingOn(creatureIndex)) {
					creature.posY = creature.prevY = rayHitY;
					setActorMode(creatureIndex, 0);
				}
			}
		}
	}

	private static void updatePath(int creatureIndex) {
		Actor creature = creatures[creatureIndex];
		// A recompute happens only when not yet updated and not already at targetNode.
		if (!creature.pathUpdated && creature.pathIndex != -1 && creature.targetNode != lanePaths[creature.lane * 100 + creature.pathIndex]) {
			int cur = lanePaths[creature.lane * 100 + creature.pathIndex];
			if (creature.targetNode != -1) {
				int nodes = findPath(cur, creature.targetNode, lanePaths, creature.lane * 100, null, 0);
				if (nodes > 0) {
					lanePathLengths[creature.lane] = nodes;
					creature.pathIndex = 0;
				} else {
					chooseTarget(creatureIndex);
				}
			} else if (creature.targetAgent != -1 && (!creature.released || creatureTotal == 1)) {
				int target = creature.targetAgent;
				int[] pathTable = lanePaths;
				int base = creature.lane * 100;

				int targetAgentIndex = target;
				int n = cur;

				// Every agent except the target is marked excluded before searching with goal -1.
				for (int i = 0; i < agentCount; i++) {
					if (i != targetAgentIndex) {
						agentsExcluded[i] = true;
					} else {
						agentsExcluded[i] = false;
					}
				}

				int nodes = findPath(n, -1, pathTable, base, null, 0);
				if (nodes > 0) {
					lanePathLengths[creature.lane] = nodes;
					creature.pathIndex = 0;
				} else {
					chooseTarget(creatureIndex);
				}
			} else {
				if (creature.pathIndex != -1) {
					// Collapses the lane's path to its current node.
					lanePaths[creature.lane * 100] = lanePaths[creature.lane * 100 + creature.pathIndex];
					lanePathLengths[creature.lane] = 1;
				} else {
					lanePathLengths[creature.lane] = 0;
				}
			}

			if (lanePathLengths[creature.lane] == 0) {
				creature.pathUpdated = false;
			}
		}
		creature.pathUpdated = true;
	}

	private static boolean isNearTarget(int creatureIndex) {
		Actor creature = creatures[creatureIndex];
		int posX1 = creature.posX;
		int posY1 = creature.posY;
		if (creature.pathIndex != -1) {
			Unit currentNode = units[lanePaths[creature.lane * 100 + creature.pathIndex]];
			posX1 = currentNode.x;
			posY1 = currentNode.y;
		}
		if (creature.targetAgent != -1 && !agents[creature.targetAgent].collected) {
			int posX2 = agents[creature.targetAgent].x;
			int posY2 = agents[creature.targetAgent].y;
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


    // Picks the next node or agent an actor heads for and returns the length of its path.
    private static int chooseTarget(int actor) {
        int oldNode = creatures[actor].targetNode;
        int oldAgent = creatures[actor].targetAgent;
        // Paths are stored in rows of 100 ints, indexed as pathRow*100 + step. A -1 entry means
        // the actor is not standing on a node.
        if (creatures[actor].pathIndex != -1 && lanePaths[creatures[actor].lane * 100 + creatures[actor].pathIndex] != -1) {
            boolean keepMoving = true;
            boolean agentLeft = false;
            boolean chasing = false;
            int node = lanePaths[creatures[actor].lane * 100 + creatures[actor].pathIndex];
            // Computed before the agent searches below, which reuse the shared search state.
            boolean reachesHome = searchPath(node, homeUnitIndex);
            if (oldAgent != -1) {
                // Mask every agent but the one already targeted, so the findPath(node, -1) below
                // tests only whether that agent is still reachable.
                for (int i = 0; i < agentCount; i++) {
                    if (i != oldAgent) {
                        agentsExcluded[i] = true;
                    } else {
                        agentsExcluded[i] = false;
                    }
                }
                if (searchPath(node, -1)) {
                    creatures[actor].targetNode = -1;
                    chasing = true;
                    keepMoving = false;
                } else {
                    creatures[actor].targetAgent = -1;
                    chasing = false;
                }
            }
            // Carriers only look for a new agent when a single actor is required.
            if (!chasing && (!creatures[actor].released || creatureTotal == 1)) {
                for (int i = 0; i < agentCount; i++) {
                    agentsExcluded[i] = agentsTargeted[i] || agents[i].collected;
                    if (!agentsTargeted[i] && !agents[i].collected) {
                        agentLeft = true;
                    }
                }
                if (agentLeft && searchPath(node, -1)) {
                    findPath(node, -1, null, 0, null, 0);
                    if (reachedAgentIndex >= 0) {
                        creatures[actor].targetNode = -1;
                        creatures[actor].targetAgent = reachedAgentIndex;
                        // The claim hides this agent from the other actors' searches until it is
                        // released below.
                        agentsTargeted[creatures[actor].targetAgent] = true;
                        keepMoving = false;
                    }
                }
                // Cleared so that later searches see every agent again.
                for (int i = 0; i < agentCount; i++) {
                    agentsExcluded[i] = false;
                }
            }
            if (keepMoving) {
                if (reachesHome) {
                    creatures[actor].targetNode = homeUnitIndex;
                    creatures[actor].targetAgent = -1;
                } else {
                    if (actor == 0) {
                        boolean switched;
                        // Only actor 0 toggles the home node, and only while no actor is home yet.
                        // With a single home the home node is just reset to firstHome.
                        if (countHome() == 0 && firstHomeUnit != -1) {
                            if (alternateHomeUnit != -1) {
                                if (homeUnitIndex == firstHomeUnit) {
                                    homeUnitIndex = alternateHomeUnit;
                                } else {
                                    homeUnitIndex = firstHomeUnit;
                                }
                                retargetHomingCreatures();
                                alternateHomeSelected = homeUnitIndex == alternateHomeUnit;
                                switched = true;
                            } else {
                                homeUnitIndex = firstHomeUnit;
                                switched = false;
                            }
                        } else {
                            switched = false;
                        }
                        if (switched) {
                            creatures[actor].routeReady = false;
                        }
                        creatures[actor].targetNode = homeUnitIndex;
                    }
                    boolean reachesTarget = searchPath(lanePaths[creatures[actor].lane * 100 + creatures[actor].pathIndex], creatures[actor].targetNode);
                    int goal;
                    if (creatures[actor].pathIndex == -1) {
                        goal = -1;
                    } else {
                        int start = lanePaths[creatures[actor].lane * 100 + creatures[actor].pathIndex];
                        windZones = nodePathCosts;
                        lavaLevel = 0;
                        lavaTimer = -1;
                        lightLevel = Integer.MAX_VALUE;
                        buildSightGraph();
                        for (int i = 0; i < levelUnitCount; i++) {
                            searchVisited[i] = false;
                        }
                        closestTargetNode = -2;
                        closestTargetDistanceSquared = Integer.MAX_VALUE;
                        searchPath(start, homeUnitIndex, searchVisited, 0);
                        windZones = null;
                        int result;
                        if ((result = lavaTimer) < 0) {
                            int current;
                            if ((current = lanePaths[creatures[actor].lane * 100 + creatures[actor].pathIndex]) != -1 && !units[current].removed) {
                                searchPath(current, homeUnitIndex);
                                // If the search found nothing, fall back to findPath's best node,
                                // else stay on the current node.
                                goal = closestTargetNode >= 0 ? closestTargetNode : lanePaths[creatures[actor].lane * 100 + creatures[actor].pathIndex];
                            } else {
                                goal = current;
                            }
                        } else {
                            goal = result;
                        }
                    }
                    // Rebuild the goal only when the current target is unreachable, the goal
                    // changed, or the node has more than one link. Otherwise the last choice
                    // stands.
                    if (!reachesTarget || goal != creatures[actor].lastGoal || countCreaturesUsingUnit(node) > 1) {
                        creatures[actor].lastGoal = goal;
                        int target = goal;
                        boolean moved = true;
                        // Spread actors over free nodes near the goal.
                        for (int tries = 15; tries > 0; tries--) {
                            int occupants = 0;
                            for (int j = 0; j < creatureCount; j++) {
                                if (creatures[j].targetNode == target) {
                                    occupants++;
                                }
                            }
                            // Stop once no actor targets this node, this actor included. The loop
                            // also needs the last candidate to have been reachable. moved starts
                            // true, so a free goal is kept as is.
                            if (occupants <= 0 && moved) {
                                break;
                            }
                            int goalX = units[goal].x;
                            int goalY = units[goal].y;
                            // The seed mixes try, goal and actor, so different actors and attempts
                            // pick different nodes, yet the same inputs always pick the same one.
                            // For example, try 15, goal 2, actor 1 gives 15 + 30 + 2100 = 2145.
                            int seed = tries + goal * 15 + actor * 140 * 15;
                            int candidates = 0;
                            for (int j = 0; j < levelUnitCount; j++) {
                                if (!units[j].removed) {
                                    // Coordinates are shifted right by 10 before squaring. The
                                    // test therefore keeps nodes under 100 whole units from the
                                    // goal (100*100 = 10000), and the smaller values keep the
                                    // squares small.
                                    int dx = goalX - units[j].x >> 10;
                                    int dy = goalY - units[j].y >> 10;
                                    if (dx * dx + dy * dy < 10000) {
                                        nearbyUnitCandidates[candidates++] = j;
                                    }
                                }
                            }
                            int candidate = candidates == 0 ? -1 : nearbyUnitCandidates[hashInt(seed) % candidates];
                            moved = false;
                            // A candidate is accepted only if it can be reached from the goal.
                            if (candidate != -1 && (moved = searchPath(goal, candidate))) {
                                target = candidate;
                            }
                        }
                        creatures[actor].targetNode = target;
                        creatures[actor].targetAgent = -1;
                    }
                }
            }
            // Release the old claim whenever the actor stops targeting that agent.
            if (creatures[actor].targetAgent != oldAgent && oldAgent != -1) {
                agentsTargeted[oldAgent] = false;
            }
            // Any change of target forces the route to be rebuilt.
            if (creatures[actor].targetNode != oldNode || creatures[actor].targetAgent != oldAgent) {
                creatures[actor].routeReady = false;
            }
            return lanePathLengths[creatures[actor].lane];
        }
        // Off the path: look for the closest reachable node.
        int x = creatures[actor].posX;
        int y = creatures[actor].posY;
        int best = -1;
        // 22500 is 150 squared, the same radius used in the nearestNode fallback below.
        int bestDistance = 22500;
        for (int i = 0; i < levelUnitCount; i++) {
            if (!units[i].removed) {
                int nodeX = units[i].x;
                int nodeY = units[i].y;
                int dx = x - nodeX >> 10;
                int dy = y - nodeY >> 10;
                int distance;
                // A node counts as reachable by a clear straight line, or by an L-shaped route
                // going vertical-then-horizontal or horizontal-then-vertical.
                if ((distance = dx * dx + dy * dy) < bestDistance && (castRay(x, y, nodeX, nodeY, false) == 0
                        || castRay(x, y, x, nodeY, false) == 0 && castRay(x, nodeY, nodeX, nodeY, false) == 0
                        || castRay(x, y, nodeX, y, false) == 0 && castRay(nodeX, y, nodeX, nodeY, false) == 0)) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        if (best != -1) {
            creatures[actor].targetNode = best;
            creatures[actor].targetAgent = -1;
            // Build a two-entry path: -1 as an off-node start, then the chosen node. With step 0,
            // the next node is the target.
            lanePaths[creatures[actor].lane * 100] = -1;
            lanePaths[creatures[actor].lane * 100 + 1] = best;
            lanePathLengths[creatures[actor].lane] = 2;
            creatures[actor].pathIndex = 0;
            creatures[actor].moveProgress = 0;
            creatures[actor].routeReady = true;
            return 1;
        }
        int nearest;
        if ((nearest = findUnitNear(creatures[actor].posX, creatures[actor].posY, 150)) != -1) {
            creatures[actor].targetNode = nearest;
            creatures[actor].targetAgent = -1;
            lanePaths[creatures[actor].lane * 100] = -1;
            lanePaths[creatures[actor].lane * 100 + 1] = nearest;
            lanePathLengths[creatures[actor].lane] = 2;
            creatures[actor].pathIndex = 0;
            creatures[actor].moveProgress = 0;
            creatures[actor].routeReady = true;
            setActorMode(actor, 0);
            return 1;
        }
        // No node is reachable at all: state 5, no target, and a return of 0.
        setActorMode(actor, 5);
        creatures[actor].targetNode = -1;
        creatures[actor].targetAgent = -1;
        return 0;
    }

    private static int countHome() {
        int home = 0;
        // Only the first five actors are counted.
        for (int i = 0; i < 5; i++) {
            if (creatures[i].mode == 4) {
                home++;
            }
        }
        return home;
    }

    // The cell's behaviour mode (0 stand, 1 walk, 4 home, 5 jump, 6 lost, 7 spawning) is
    // Actor.mode, as the cell update and the round check read it; Actor.state is the animation
    // state (drawActor, setActorState).
    private static void setActorMode(int actor, int state) {
        Actor creature;
        int previous = (creature = creatures[actor]).mode;
        // Returning on an unchanged state means every block below runs only on a real transition.
        if (state == previous) {
            return;
        }
        if (state == 1 && previous != 1) {
            chooseTarget(actor);
            if (creature.targetNode == -1 && creature.targetAgent == -1) {
                // chooseTarget may already have set state 5. The actor drops to state 0 only if it
                // did not.
                if (creatures[actor].mode != 5) {
                    state = 0;
                    setActorMode(actor, 0);
                }
            } else if (creature.pathIndex < lanePathLengths[creature.lane] - 1 && !units[lanePaths[creature.lane * 100 + creature.pathIndex + 1]].removed) {
                creature.failures = 0;
                creature.moveProgress = 0;
                creature.prevProgress = 0;
                int segment = creature.lane * 100 + creature.pathIndex;
                if (creature.pathIndex != -1 && lanePaths[segment] != -1) {
                    creature.prevX = nodeX(actor, lanePaths[segment]);
                    creature.prevY = nodeY(actor, lanePaths[segment]);
                    creature.posX = nodeX(actor, lanePaths[segment + 1]);
                    creature.posY = nodeY(actor, lanePaths[segment + 1]);
                    pushUnit(lanePaths[segment], 3 * creature.posX - creature.prevX >> 7, 3 * creature.posY - creature.prevY >> 7);
                } else {
                    creature.prevX = creature.posX;
                    creature.prevY = creature.posY;
                    creature.posX = nodeX(actor, lanePaths[segment + 1]);
                    creature.posY = nodeY(actor, lanePaths[segment + 1]);
                }
            } else {
                state = 0;
                creature.routeReady = false;
                creature.failures++;
                setActorMode(actor, 0);
                if ((nextRandom() & 0xff) < 128 && bossActive) {
                    playCommandSound(1058 + (nextRandom() & 1), false);
                }
            }
        }
        if (state == 6 && previous != 6) {
            if (creature.posY >= 0 && !creature.alternateDeath) {
                explode(creature.posX, creature.posY, 16);
            }
            levelLoaded = true;
            // Fewer than five actors never counts as all lost.
            if (creatureCount < 5) {
                levelLoaded = false;
            } else {
                for (int i = 0; levelLoaded && i < creatureCount; i++) {
                    if (i != actor && creatures[i].mode != 6) {
                        levelLoaded = false;
                    }
                }
            }
            if (bossActive) {
                playCommandSound(1076, false);
            }
        }
        if (state == 4) {
            // checkRoundEnd ends the round as won (mode 3) while allCellsHome is set, with its
            // effect at the home unit; planning and a new level clear it.
            allCellsHome = true;
            // allHome needs at least requiredActors actors, all of them in state 4.
            if (creatureCount < creatureTotal) {
                allCellsHome = false;
            } else {
                for (int i = 0; allCellsHome && i < creatureCount; i++) {
                    if (i != actor && creatures[i].mode != 4) {
                        allCellsHome = false;
                    }
                }
            }
            if (bossActive) {
                playCommandSound(1053 + nextRandom() % 3, false);
            }
            // Step -1 marks the actor as off the path. The actor is snapped onto the home node.
            creatures[actor].pathIndex = -1;
            creatures[actor].posX = creatures[actor].prevX = units[homeUnitIndex].x;
            creatures[actor].posY = creatures[actor].prevY = units[homeUnitIndex].y;
        }
        if (state == 4 || state == 6) {
            levelSkip = true;
            if (creatureCount < 5) {
                levelSkip = false;
            } else {
                for (int i = 0; levelSkip && i < creatureCount; i++) {
                    if (i != actor && creatures[i].mode != 6 && creatures[i].mode != 4) {
                        levelSkip = false;
                    }
                }
            }
        }
        int index;
        // The index check keeps step -1 on row 0 from reading paths[-1].
        if (state == 0 && previous != 0 && creature.pathIndex != 1 && (index = creature.lane * 100 + creature.pathIndex) != -1) {
            if (lanePaths[index] != -1 && previous == 1) {
                pushUnit(lanePaths[index], 3 * creature.prevX - creature.posX >> 7, 3 * creature.prevY - creature.posY >> 7);
            }
            int startX = creature.prevX;
            int endX = creature.posX;
            if (lanePaths[index] != -1) {
                startX = nodeX(actor, lanePaths[index]);
            }
            if (creature.pathIndex < lanePathLengths[creature.lane] - 1 && lanePaths[index + 1] != -1) {
                endX = nodeX(actor, lanePaths[index + 1]);
            }
            creature.facingLeft = endX - startX > 0;
        }
        if (state == 6 && previous != 6) {
            demoRecorded = true;
            spawnLayerEffect(creature.alternateDeath ? 3 : 1, (byte) 25, -1, creature.posX, creature.posY);
        }
        // Entering state 5 freezes the actor where it was drawn. The slot index is read before
        // step is cleared, so the interpolation still uses the segment the actor was on. The y
        // term adds an arc of 240*(p - p*p/1024): with progress 512 that is 240*256 = 61440, and
        // it is zero at progress 0 and 1024.
        if (state == 5 && previous != 5) {
            int progress = creature.moveProgress;
            int lastProgress = creature.prevProgress;
            int slot = creature.lane * 100 + creature.pathIndex;
            creature.pathIndex = -1;
            if (previous == 1 && creature.pathIndex < lanePathLengths[creature.lane] - 1) {
                Unit next = units[lanePaths[slot + 1]];
                creature.posX = creature.prevX + (next.x - creature.prevX >> 10) * progress;
                creature.posY = creature.prevY + (next.y - creature.prevY >> 10) * progress + 240 * (progress - (progress * progress >> 10));
                creature.prevX += (next.x - creature.prevX >> 10) * lastProgress;
                creature.prevY = creature.prevY + (next.y - creature.prevY >> 10) * lastProgress + 240 * (lastProgress - (lastProgress * lastProgress >> 10));
            } else if (creature.pathIndex != -1 && lanePaths[slot] != -1) {
                Unit node = units[lanePaths[slot]];
                creature.posX = node.x;
                creature.posY = node.y;
                creature.prevX = node.prevX;
                creature.prevY = node.prevY;
            }
            creature.moveProgress = 0;
        }
        // A carrying actor drops its agent at its own drawn position and stamps it with the clock.
        if (state == 8 && previous != 8 && creature.released) {
            int carried = -1;
            for (int i = 0; i < agentCount; i++) {
                if (agents[i].carried && agents[i].carrier == actor) {
                    carried = i;
                    break;
                }
            }
            agents[carried].x = actorX(actor);
            agents[carried].y = actorY(actor);
            agents[carried].timestamp = gameTimeMs;
        }
        // The state is written last, so every check above compares against the previous state.
        creature.mode = state;
        creature.stateTick = simulationTimeMs;
    }

    private static int actorX(int actor) {
        int node;
        if ((node = getCurrentNode(actor)) != -1) {
            int x = nodeX(actor, node);
            if (creatures[actor].mode != 1) {
                return x;
            }
            // Progress is a 0..1024 fraction. With x = 0, next = 10240 and progress 512, the
            // result is 10 * 512 = 5120.
            return x + (nodeX(actor, getNextNode(actor)) - x >> 10) * creatures[actor].moveProgress;
        }
        return creatures[actor].posX;
    }

    private static int actorY(int actor) {
        int node;
        if ((node = getCurrentNode(actor)) != -1) {
            int y = nodeY(actor, node);
            if (creatures[actor].mode != 1) {
                return y;
            }
            int nextY = nodeY(actor, getNextNode(actor));
            if (!canWalkToNextNode(actor)) {
                // Non-straight moves add the same arc as the state-5 freeze, so the drawn position
                // and the frozen position match.
                return y + (nextY - y >> 10) * creatures[actor].moveProgress + 240 * (creatures[actor].moveProgress - (creatures[actor].moveProgress * creatures[actor].moveProgress >> 10));
            }
            return y + (nextY - y >> 10) * creatures[actor].moveProgress;
        }
        return creatures[actor].posY;
    }

    // Node position shifted by a per-actor offset.
    private static int nodeX(int actor, int node) {
        // jitterRange must be a power of two for the mask to give 0..jitterRange-1. The offset
        // depends only on the actor, so every node is shifted the same way for that actor.
        return units[node].x + (hashInt((actor + 100) * 67) & cellSize - 1) - halfCellSize;
    }

    private static int nodeY(int actor, int node) {
        // The y offset only moves upward, over a quarter of jitterRange. For example, jitterRange
        // 16 gives 0..3.
        return units[node].y - (hashInt((actor + 200) * 67) & (cellSize >> 2) - 1);
    }

    // Sets or clears the agent's bit in the grid cells around it.
    private static void markGrid(int agent, boolean clear) {
        if (tileKindsLoaded) {
            int cellX = agents[agent].x >> cellSizeShift;
            int cellY = agents[agent].y >> cellSizeShift;
            // The 3x3 block of cells around the agent, clipped to the grid edges.
            int minX = cellX > 0 ? cellX - 1 : 0;
            int maxX = cellX < levelColumns - 1 ? cellX + 1 : levelColumns - 1;
            int minY = cellY > 0 ? cellY - 1 : 0;
            int maxY = cellY < levelRows - 1 ? cellY + 1 : levelRows - 1;
            // Each agent owns bit agent+16 of a grid cell (+ binds tighter than <<). Agent indexes
            // must therefore stay below 16.
            int mask = 1 << agent + 16;
            for (int column = minX; column <= maxX; column++) {
                for (int row = minY; row <= maxY; row++) {
                    int cell = row * levelColumns + column;
                    if (clear) {
                        markerType[cell] &= ~mask;
                    } else {
                        markerType[cell] |= mask;
                    }
                }
            }
        }
    }

    private static void attachToLink(int agent, int link, int x, int y) {
        // Agents with link -2, and bonus agents, are never attached.
        if (agents[agent].linkIndex != -2 && !agents[agent].special) {
            // The grid bits are cleared because a linked agent no longer occupies free space.
            markGrid(agent, true);
            agents[agent].linkIndex = link;
            int dx = x - units[links[link].anchor].x >> 5;
            int dy = y - units[links[link].anchor].y >> 5;
            int position = isqrt((dx * dx + dy * dy) / (links[link].length >> 5) << 5);
            agents[agent].linkPosition = position;
            agents[agent].timestamp = gameTimeMs;
            agents[agent].linkStep = 0;
            // Take the first free emitter slot (5 ints per slot).
            int emitter = -1;
            int offset = 0;
            for (int slot = 0; slot < 8; slot++, offset += 5) {
                if (effectEmitterSlots[offset] < 0) {
                    effectEmitterSlots[offset] = 19;
                    effectEmitterSlots[offset + 1] = agent;
                    effectEmitterSlots[offset + 4] = 4000;
                    emitter = slot;
                    break;
                }
            }
            for (int i = 0; i < 8; i++) {
                spawnLayerEffect(1, (byte) 19, emitter, x, y);
            }
            levelPaused = true;
        }
    }

    private static boolean catchAgent(int agent, int actor) {
        // Only unlinked agents have grid bits to clear.
        if (agents[agent].linkIndex == -1) {
            markGrid(agent, true);
        }
        agents[agent].collected = true;
        // Actor -1 marks the agent as taken without a carrier.
        agents[agent].carried = actor != -1;
        agents[agent].carrier = actor;
        if (actor != -1) {
            agents[agent].timestamp = gameTimeMs;
            if (agents[agent].special) {
                // A bonus is recorded per level as bit bonusBitIndex and saved at once. The level
                // then ends. The achievements and the result read bonusFound.
                progress.bonusFound |= 1 << bonusBitIndex;
                saveProgress();
                if (bossActive) {
                    playCommandSound(1069, false);
                }
                setGameMode(7);
                setFinished(true);
            } else {
                int x = agents[agent].x;
                int y = agents[agent].y;
                if (bossActive) {
                    playCommandSound(1090, false);
                }
                for (int i = 0; i < 8; i++) {
                    spawnLayerEffect(1, (byte) 26, -1, x, y);
                }
                if ((nextRandom() & 0xff) < 128 && bossActive) {
                    playCommandSound(1064 + (nextRandom() & 3), false);
                }
            }
        }
        // Returns false for bonus agents.
        return !agents[agent].special;
    }

    private static void addAgent(int x, int y, boolean bonus) {
        if (bonus) {
            // A bonus already collected on this level is not spawned again.
            if ((progress.bonusFound & 1 << bonusBitIndex) != 0) {
                return;
            }
            bonusAgentCount++;
        }
        int slot = agentCount;
        // Reuse the first taken slot. The count grows only when appending at the end.
        for (int i = 0; i < agentCount; i++) {
            if (agents[i].collected) {
                slot = i;
                break;
            }
        }
        agents[slot].special = bonus;
        agents[slot].x = x;
        agents[slot].y = y;
        agents[slot].prevX = x;
        agents[slot].prevY = y;
        agents[slot].startX = x;
        agents[slot].startY = y;
        agents[slot].linkIndex = -1;
        agents[slot].collected = false;
        agents[slot].carried = false;
        markGrid(slot, false);
        if (slot == agentCount) {
            agentCount++;
        }
    }

  private static void updateLinkedAgents() {
    for ( int i = 0; i < agentCount; i++ ) {
      if ( !agents[ i ].collected &&
           ( agents[ i ].linkIndex >= 0 ) ) {
        Link l;

        l = links[ agents[ i ].linkIndex ];

        if ( l.removed ) {
          // link is gone: drop the agent onto the nearer end
          agents[ i ].linkIndex = -1;

          // linkPosition is in 1/32 steps along the link, so below 16 means the agent sits nearer
          // nodeA.
          if ( agents[ i ].linkPosition < 16 ) {
            agents[ i ].x = units[ l.nodeA ].x;
            agents[ i ].y = units[ l.nodeA ].y;
          } else {
            agents[ i ].x = units[ l.nodeB ].x;
            agents[ i ].y = units[ l.nodeB ].y;
          }

          agents[ i ].prevX = agents[ i ].x;
          agents[ i ].prevY = agents[ i ].y;
        } else {
          int sx = units[ l.nodeB ].x - units[ l.nodeA ].x;
          int sy = units[ l.nodeB ].y - units[ l.nodeA ].y;
          int hx = sx * agents[ i ].linkPosition;
          int hy = sy * agents[ i ].linkPosition;

          int prevX = agents[ i ].x;
          int prevY = agents[ i ].y;

          // Position is nodeA plus the link vector scaled by linkPosition/32; 16 gives the
          // midpoint.
          agents[ i ].x = units[ l.nodeA ].x + ( hx >> 5 );
          agents[ i ].y = units[ l.nodeA ].y + ( hy >> 5 );
          agents[ i ].prevX = prevX;
          agents[ i ].prevY = prevY;

          int res;

          // A ray hit other than results 10 and 11 knocks the agent off the link (-2) and restores
          // its old position, with prev equal to it so no motion carries over.
          if ( ( ( res = castRay( prevX, prevY, agents[ i ].x, agents[ i ].y, false ) ) != 0 ) &&
               ( res != 10 ) &&
               ( res != 11 ) ) {
            agents[ i ].linkIndex = -2;

            agents[ i ].x = prevX;
            agents[ i ].y = prevY;
            agents[ i ].prevX = prevX;
            agents[ i ].prevY = prevY;

            markGrid( i, false );
          }

          if ( agents[ i ].linkIndex >= 0 ) {
            int dx = agents[ i ].x - agents[ i ].prevX;
            int dy = agents[ i ].y - agents[ i ].prevY;

            int motionAngle = 0;

            motionAngle += dx >> 4;

            if ( ( dy << 2 ) < 0 ) {
              if ( motionAngle > ( 1 << 8 ) ) motionAngle -= dy >> 4; else motionAngle += dy >> 4;
            }

            motionAngle += 1024;

            int targetAngle = motionAngle << 2;

            int elapsed;

            // For 1500 ticks after spawning, a decaying sine wobble is added to the target angle;
            // the table index is masked to 512 entries.
            if ( ( elapsed = gameTimeMs - agents[ i ].timestamp ) < 1500 ) {
              short s = sineValues[ (elapsed * 6 / 5) >> 1 & 511 ];
              targetAngle += ( ( 2500 - elapsed ) * ( s * abs( s ) >> 14 ) >> 2 ) / 2500;
            }

            // The angle eases toward the target instead of jumping.
            agents[ i ].angle = lerpInt( agents[ i ].angle, targetAngle, 30, 100 );
          }
        }
      }
    }
  }

  private static void clearAgents() {
    for ( int i = 0; i < agentCount; i++ ) {
      if ( !agents[ i ].collected ) {
        catchAgent( i, -1 );
      }
    }

    // Counters reset only after every live agent has been removed.
    agentCount = 0;
    bonusAgentCount = 0;
  }

  private static void drawAgents( boolean d ) {
    // Interpolation weight in 1/1024 units: cooldown 16 gives 496, so current and previous
    // positions weigh 496 and 528.
    int alpha = ( stepRemainder << 10 ) / 33;

    for ( int i = 0; i < agentCount; i++ ) {
      int a = alpha;
      int b = 1024 - alpha;

      int timeLived = gameTimeMs - agents[ i ].timestamp;

      // Collected agents stay drawn during their 800-tick fly-off even though removed.
      if ( ( !agents[ i ].collected || ( agents[ i ].carried ) ) &&
           ( !( agents[ i ].carried && ( timeLived > 800 ) ) ) ) {
        int drawX = ( ( agents[ i ].x * a + agents[ i ].prevX * b ) >> 10 );
        int drawY = ( ( agents[ i ].y * a + agents[ i ].prevY * b ) >> 10 );

        int base = 855;

        int frameOffset = 0;

        if ( agents[ i ].special ) {
          base = 893 + alarmTimer * 10;
        }
        int layer = 3;
        if ( !agents[ i ].carried ) {
          if ( !agents[ i ].special ) {
            if ( agents[ i ].linkIndex < 0 ) {
              base = 859;
              frameOffset = ( ( gameTimeMs + hashInt( i ) ) * 10 >> 10 ) & 7;
              if ( ( hashInt( i ) & 2 ) != 0 ) frameOffset = 7 - frameOffset;
            } else {
              layer = 17;
              base = 867;
              // The angle maps to 16 tilt frames; it is clamped to 0..15 so extreme angles cannot
              // run into other sprites.
              int tiltFrame = agents[ i ].angle >> 9;
              if ( tiltFrame < 0 ) tiltFrame = 0;
              if ( tiltFrame > 15 ) tiltFrame = 15;
              frameOffset = tiltFrame;
            }
          } else {
            frameOffset = ( ( gameTimeMs * 10 ) >> 10 ) % 10;
          }
        }

        if ( agents[ i ].carried ) {
          if ( !agents[ i ].special ) {
            frameOffset = ( timeLived * 15 / 1000 ) % 4;
          } else {
            frameOffset = ( (  gameTimeMs  * 10 ) >> 9 ) % 10;
          }

          drawX = lerpInt( agents[ i ].x, actorX( agents[ i ].carrier ), timeLived, 800 );
          // bend
          int quadLerp;

          {
            int startY = agents[ i ].y;
            int endY = agents[ i ].y + ( cellSize >> 2 );
            int t = timeLived;

            if ( t < 0 ) {
              quadLerp = startY;
            } else
              if ( t > 800 ) {
                quadLerp = endY;
              } else {
                // t1u equals 131072 + 80 * 65536; at t = 800 the polynomial gives about 805, so
                // the result lands on endY, and mid-range values overshoot to bend the path.
                int t1u = 131072 - ( ( -80 << 16 ) );
                int s2 = ( ( ( t * ( -6635 * t + t1u ) >> 16 ) ) );
                int s3 = ( ( ( t * ( t * -6635 + t1u ) >> 16 ) ) );
                quadLerp = ( startY * ( 800 - s2 ) + endY * s3 ) / 800;
              }
          }
          drawY = quadLerp;
          if ( meterMax == 3 ) drawY += cellSize;
        }

        // World units map to 18 pixels per tile; y is negated so world y grows upward on screen.
        drawSprite( base + frameOffset, ( ( drawX + scrollOffsetX ) * 18 >> cellSizeShift ) + 120, ( ( -( drawY + scrollOffsetY ) * 18 >> cellSizeShift ) ) + 118, layer, 0 );
        if ( agents[ i ].special ) {
          drawSprite( frameOffset + 883, ( ( drawX + scrollOffsetX ) * 18 >> cellSizeShift ) + 120, ( ( -( drawY + scrollOffsetY ) * 18 >> cellSizeShift ) ) + 118, layer, 0 );
        }
      }
    }
  }

  private static void setGameState( int state ) {
    // burstEnergy resets only on entering state 0 or 2; setting the current state again keeps it.
    if ( tileCount != state ) {
      switch ( state ) {
        case 0: {
          tileSet = 0;
          break;
        }
        case 2: {
          tileSet = 0;
          break;
        }
        default: {
          break;
        }
      }
    }
    tileCount = state;
  }

  private static void readLevelFlags( int i ) {
    backgroundScroll = isLevelFlagSet( i, false );
    rainOn = isLevelFlagSet( i, true );
  }

  private static void recordLevelHomeFlag( boolean force ) {
    // The flag is written unless forced while homeNode is set.
    if ( ( ( force ) && ( firstHomeUnit == -1 ) ) ||
         ( !force ) ) {
      setLevelFlag( currentLevelIndex, alternateHomeSelected );
    }
  }

  private static void drawHomeSprite( int unit, int bodyIdx, boolean delayed ) {
    int ux = units[ unit ].x;
    int uy = units[ unit ].y;

    int x = ( ( ux + scrollOffsetX ) * 18 >> cellSizeShift ) + 120;
    int y = ( ( -( uy + scrollOffsetY ) * 18 >> cellSizeShift ) ) + 118 + 2;

    // Cull sprites outside the screen, keeping a margin so partly visible ones still draw.
    if ( ( x > -18 - 11 ) &&
         ( x < 240 + 18 + 11 ) &&
         ( y > 0 ) &&
         ( y < 268 + 18 ) ) {
      // Folds cooldowns above 65536 back down, giving a triangle wave from 0 to 65536.
      int k = ( homeSpriteCycles[ bodyIdx ] > 65536 ) ? 131072 - homeSpriteCycles[ bodyIdx ] : homeSpriteCycles[ bodyIdx ];
      // Keeps (k * 3) >> 16 within frames 0..2; 65536 would give 3.
      if ( k == 65536 ) k = 65535;

      if ( ( !delayed ) &&
           ( homeEffectCountdowns[ bodyIdx ] < 0 ) ) {
        homeEffectCountdowns[ bodyIdx ] = nextRandom() % 1200;

        // The mask is (2 << tileShift) - 1 since & binds weaker than -, so the effect lands within
        // one tile left or right and half to two and a half tiles above.
        spawnLayerEffect( 1, (byte) 17, -1, ux + ( ( nextRandom() & ( 2 << cellSizeShift ) - 1 ) - ( 1 << cellSizeShift ) ), uy + ( ( nextRandom() & ( 2 << cellSizeShift ) - 1 ) + ( 1 << ( cellSizeShift - 1 ) ) ) );
      }

      drawSprite( 1000 + 19 + ( ( k * 3 ) >> 16 ), x, y, 33, 0 );
    }
  }

  private static void updatePhysics() {
    pathCandidateCount = 0;

    for ( int unitIdx = 0; unitIdx < levelUnitCount; unitIdx++ ) {
      Unit unit;

      if ( !( unit = units[ unitIdx ] ).removed ) {
        unit.contactPressure = 0;

        // Units with flag 1 are pinned and get no forces; the border pass snaps them back each
        // iteration.
        if ( ( unit.flags & 1 ) == 0 ) {
          int gravity = ( unit.flags & 256 ) == 0 ? 350 : 30;
          // Force starts from the reversed velocity scaled down, acting as drag.
          unit.forceX = ( unit.prevX - unit.x ) >> 9;
          unit.forceY = ( unit.prevY - unit.y ) >> 9;

          int extraForceX = 0;
          int yOff = -256;

          int ux = unit.x >> cellSizeShift;
          int uy = unit.y >> cellSizeShift;

          // Flag 128 enables cell contacts; each byte of the cell flags describes one side,
          // pushing up, down, left and right.
          if ( ( ( unit.flags & 128 ) != 0 ) &&
               ( uy >= 0 ) &&
               ( uy < levelRows ) ) {
            boolean inContact = false;
            int contactFlags = markerType[ uy * levelColumns + ux ];

            if ( ( contactFlags & 0xFF ) != 0 ) {
              inContact = true;

              int d;

              if ( ( d = decodeX0( contactFlags, unit.y ) ) > 0 ) {
                yOff = computeForceFalloff( d ) - 256;
                // Pressure grows as the contact distance shrinks; the d > 0 test keeps this
                // division safe.
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x, unit.y + ( d ) );
            }

            if ( ( contactFlags >> 8 & 0xFF ) != 0 ) {
              inContact = true;

              int d;

              if ( ( d = decodeX8( contactFlags, unit.y ) ) > 0 ) {
                yOff -= computeForceFalloff( d );
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x, unit.y - ( d + 1 ) );
            }

            if ( ( contactFlags >> 16 & 0xFF ) != 0 ) {
              inContact = true;

              int d;

              if ( ( d = decodeX16( contactFlags, unit.x ) ) > 0 ) {
                extraForceX = 0 - computeForceFalloff( d );
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x - ( d + 1 ), unit.y );
            }

            if ( ( contactFlags >>> 24 ) != 0 ) {
              inContact = true;

              int d;

              if ( ( d = decodeY24( contactFlags, unit.x ) ) > 0 ) {
                extraForceX += computeForceFalloff( d );
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x + ( d ), unit.y );
            }

            if ( inContact ) {
              if ( !unit.touching ) {
                unit.touching = true;
              }
            }

            if ( !inContact ) {
              if ( unit.touching ) {
                unit.touching = false;
                unit.contactPressure = 0;
              }
            }
          }

          if ( unit.weight > 0 ) {
            yOff += gravity * unit.weight >> 15;

            if ( countdownValue < 0 ) {
              extraForceX -= 25 - abs( unit.forceX );
            } else
              if ( countdownValue > 0 ) {
                extraForceX += 25 - abs( unit.forceX );
              }
          }

          unit.forceX += extraForceX;
          unit.forceY += yOff;
        }

      }
    }

    // extra force on units bound to occupied cells

    for ( int i = 0; i < creatureCount; i++ ) {
      Actor creature;

      if ( ( creature = creatures[ i ] ).pathIndex != -1 ) {
        // pathNodes is indexed as row * 100 + column, so columns must stay below 100.
        int pathSlot = ( ( creature.lane * 100 + creature.pathIndex ) );
        int pathNodeIdx = lanePaths[ pathSlot ];

        if ( pathNodeIdx != -1 ) {
          Unit nodeUnit = units[ pathNodeIdx ];

          int gravity = ( nodeUnit.flags & 256 ) == 0 ? 350 : 30;

          nodeUnit.forceY -= 1600;

          if ( nodeUnit.weight > 0 ) {
            nodeUnit.forceY += ( gravity * 200 >> 5 ) * ( nodeUnit.weight >> 15 );
          }
        }
      }
    }

    // apply velocity etc.
    for ( int i = 0; i < levelUnitCount; i++ ) {
      Unit n;

      if ( !( n = units[ i ] ).removed ) {
        if ( ( units[ i ].flags & 1 ) == 0 ) {
          int oldX = n.x;
          int oldY = n.y;
          // Verlet step: new position adds velocity and force, minus 1/128 of velocity as damping.
          n.x += n.x - n.prevX + 1 * n.forceX - ( ( n.x - n.prevX ) >> 7 );
          n.y += n.y - n.prevY + 1 * n.forceY - ( ( n.y - n.prevY ) >> 7 );
          n.prevX = oldX;
          n.prevY = oldY;

          int vx = ( ( n.x - n.prevX ) >> 5 ),
                  vy = ( ( n.y - n.prevY ) >> 5 );
          // Velocity in 1/32 units; above 160 (160 squared is 25600) an impact event fires.
          if ( vx * vx + vy * vy > 25600 ) {
            if ( n.weight == 0 ) {
              spawnUnitBurst( i );
            } else {
              spawnUnitFlash( i );
            }
          }
        }
      }
    }

    // relax link constraints
    for ( int it = 0; it < 3; it++ ) {

      for ( int i = 0; i < levelLinkCount; i++ ) {
        if ( !links[ i ].removed ) {
          Unit unitA = units[ links[ i ].nodeA ];
          Unit unitB = units[ links[ i ].nodeB ];

          {
            int xdif = ( unitB.x - unitA.x ) >> 5;
            int ydif = ( unitB.y - unitA.y ) >> 5;
            int ddqr = ( xdif * xdif + ydif * ydif ) * 3 + links[ i ].restLength;
            int accelX = 0,
                    accelY = 0;
            int deadLink = 0;
            int deadLinkType = 0;

            // Links with flag 4 are far softer (6 vs 83) and break at lower stress.
            if ( ( deadLink = ( ( deadLinkType = links[ i ].flags & 4 ) != 0 ? 1 : 0 ) ) == 0 ) {
              accelX = 83;
              accelY = 83;
            } else {
              accelX = 6;
              accelY = 6;
            }

            if ( ddqr > links[ i ].restLength ) {
              if ( ( ddqr >> 5 ) > 0 ) {
                int coeff = 512 + ( ( ( links[ i ].restLength << 5 ) ) / ( ( ddqr >> 5 ) ) - 256 );

                int xw = ( ( xdif * coeff >> 10 ) - ( xdif >> 1 ) );
                int yw = ( ( ydif * coeff >> 10 ) - ( ydif >> 1 ) );

                int accelXStep = ( ( xw << 5 ) * accelX ) >> 8;
                int accelYStep = ( ( yw << 5 ) * accelY ) >> 8;

                int xi = accelXStep * 1;
                int yi = accelYStep * 1;

                unitA.x -= xi;
                unitA.y -= yi;
                unitB.x += xi;
                unitB.y += yi;

                // Stress adds up over all three passes and is cleared after the break check below.
                links[ i ].stress += accelXStep + accelYStep;
              }
            }
          }
        }
      }

      // push all out of borders
      for ( int i = 0; i < levelUnitCount; i++ ) {

        Unit u;
        if ( !( u = units[ i ] ).removed ) {
          if ( ( units[ i ].flags & 1 ) != 0 ) {
            u.x = u.prevX;
            u.y = u.prevY;
          } else {
            if ( u.x < 0 ) {
              u.y = u.prevY;
              // Zeroing velocity along x at the wall stops units from sliding back through it.
              u.prevX = 0;
              u.x = 0;
            }

            if ( u.x >= levelColumns << cellSizeShift ) {
              u.y = u.prevY;
              u.x = ( levelColumns << cellSizeShift ) - 1;
              u.prevX = u.x;
            }

            // Units falling more than 10 tiles below zero are detached instead of drawn.
            if ( u.y < -10 << cellSizeShift ) {
              removeUnitWithLinks( i, false );
            } else {
              updateSprite( i );
            }
          }
        }
      }

      // let free agents near a link grab it

      for ( int i = 0; i < levelLinkCount; i++ ) {
        if ( !links[ i ].removed ) {

          Unit endUnitA = units[ links[ i ].nodeA ];
          Unit endUnitB = units[ links[ i ].nodeB ];

          int columnA = endUnitA.x >> cellSizeShift;
          int rowA = endUnitA.y >> cellSizeShift;
          int columnB = endUnitB.x >> cellSizeShift;
          int rowB = endUnitB.y >> cellSizeShift;

          if ( ( rowA >= 0 ) &&
               ( rowA < levelRows ) &&
               ( rowB >= 0 ) &&
               ( rowB < levelRows ) &&

               ( columnA >= 0 ) &&
               ( columnA < levelColumns ) &&
               ( columnB >= 0 ) &&
               ( columnB < levelColumns ) ) {

            int mayFlags1 = levelCells[ rowA * levelColumns + columnA ] >> 16;
            int mayFlags2 = levelCells[ rowB * levelColumns + columnB ] >> 16;

            for ( int ii = 0; ii < 5; ii++ ) {
              // Bits 0 to 4 of the upper half of each end's tile entry pair with agents 0 to 4;
              // both masks shift right once per agent, so only the first five agents can grab a
              // link here, whatever agentCount is.
              if ( ( ( ( ( mayFlags1 & 1 ) == 1 ) ||
                       ( ( mayFlags2 & 1 ) == 1 ) ) ) &&
                   ( !agents[ ii ].collected ) &&
                   ( agents[ ii ].linkIndex == -1 ) ) {
                if ( linkDistance( i, agents[ ii ].x, agents[ ii ].y ) <= 144 ) attachToLink( ii, i, closestLinkPointX, closestLinkPointY );
              }

              mayFlags1 >>= 1;
              mayFlags2 >>= 1;
            }
          }
        }
      }
    }

    // break overstressed links

    for ( int i = 0; i < levelLinkCount; i++ ) {
      if ( !links[ i ].removed ) {
        int deadLink = 0;
        int deadLinkType = 0;

        int softLink = ( deadLinkType = links[ i ].flags & 4 ) != 0 ? 1 : 0;

        int compressionLimit = ( deadLink = deadLinkType ) == 0 ? 7500 : 4500;
        int tensionLimit = deadLink == 0 ? 7500 : 4500;

        if ( softLink != 0 ) {
          if ( links[ i ].stress > tensionLimit >> 1 ) {
            // Stressed flag-4 links spark only on every fourth tick of the mask.
            if ( ( simulationStepCount & ( 1 << 2 ) - 1 ) == 0 ) {
              spawnSparkBetween( 2, links[ i ].nodeA, links[ i ].nodeB );
            }
          }
        }

        // Links with flag 1 never break; others break on tension above or compression below the
        // threshold.
        if ( ( links[ i ].flags & 1 ) == 0 ) {
          if ( ( ( links[ i ].stress > tensionLimit ) ||
                 ( links[ i ].stress < -compressionLimit ) ) ) {
            if ( ( units[ links[ i ].nodeA ].weight == 0 ) ||
                 ( ( units[ links[ i ].nodeB ].weight == 0 ) ) ) {
              spawnEffectLine( 1, 1, links[ i ].nodeA, links[ i ].nodeB, 2, true );
              if ( deadLink == 0 ) spawnEffectLine( 23 + 1, 1, links[ i ].nodeA, links[ i ].nodeB, 2, true );
            }

            removeLink( i, true, true );

            if ( effectsEnabled ) playCommandSound( 1111 + ( nextRandom() & 1 ), false );
          }
        }
        // lastStress keeps this frame's value after stress is reset for the next frame.
        links[ i ].lastStress = links[ i ].stress;
        links[ i ].stress = 0;
      }
    }
  }

  private static void removeUnitWithLinks( int i, boolean soundOff ) {
    // Every link touching the unit must go before the unit itself is removed.
    for ( int j = 0; j < levelLinkCount; j++ ) {
      if ( !links[ j ].removed &&
           ( ( links[ j ].nodeA == i ) ||
             ( links[ j ].nodeB == i ) ) ) {
        removeLink( j, false, true );
      }
    }
    killUnit( i );
  }


    private static void updateSprite(int index) {
        if (!levelMapLoaded) return;
        Unit unit = units[index];
        // Units outside the map in world units are left unresolved.
        if (unit.x < 0 || unit.y < 0 || unit.x >= (levelColumns << cellSizeShift) || unit.y >= (levelRows << cellSizeShift)) {
            return;
        }
        int fcol = unit.x >> cellSizeShift, frow = unit.y >> cellSizeShift;
        int pcol = unit.prevX >> cellSizeShift, prow = unit.prevY >> cellSizeShift;
        int pwall = castRay(unit.prevX, unit.prevY, unit.x, unit.y, true);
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

        int saveX = unit.x, saveY = unit.y;
		int i;
		int startX = unit.prevX, startY = unit.prevY;
		int saveFlags;int b;int centerX;int centerY;int h;
		
		int deflect = 256;
        int wall = pwall;
        Unit sp = unit;
        int toY = saveY, toX = saveX;
        int fromY = startY, fromX = startX;
        int scale = deflect;
        if (wall == 1) {// edge collision - deflect along the wall
			if ((sp.flags & 0x80) != 0 && (sp.flags & 1) == 0) {
				// -1 marks cells of tile types 30-34, set by loadLevel. The 0x201 below sets bit
				// 1, so this branch runs at most once per unit.
				if (markerType[(toY >> cellSizeShift) * levelColumns + (toX >> cellSizeShift)] == -1) {
					castRay(sp.prevX, sp.prevY, sp.x, sp.y, true);
					i = rayHitX;b = rayHitY;
					if (sp.prevX < sp.x) i -= 1 << 10;// x moved + -> nudge -
					if (sp.prevX > sp.x) i += 1 << 10;// x moved - -> nudge +
					if (sp.prevY < sp.y) b -= 1 << 10;// y moved + -> nudge -
					if (sp.prevY > sp.y) b += 1 << 10;// y moved - -> nudge +
					sp.prevX = sp.x = i;
					sp.y = sp.prevY = b;
					sp.flags |= 0x201;
					for (i = 0; i < 8; i++) {
						spawnLayerEffect(1, (byte) 21, -1, sp.x, sp.y);
					}
				}
			}
        	
			i = (toY - fromY) >> 1;b = (toX - fromX) >> 1;
			centerX = (rayCellX << cellSizeShift) + halfCellSize;// centre x
			centerY = (rayCellY << cellSizeShift) + halfCellSize;// centre y
			h = fromX - centerX;saveFlags = fromY - centerY;
			// side of the focus cell's diagonals the start point lies on
			boolean inTL = saveFlags >= h && saveFlags >= -h;
			boolean inBR = saveFlags <= h && saveFlags <= -h;
			boolean inTR = saveFlags >= h && saveFlags <= -h;
			boolean inBL = saveFlags <= h && saveFlags >= -h;
			int gcol = fromX >> cellSizeShift;
			int grow = fromY >> cellSizeShift;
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
			for (i = 0; i < levelLinkCount; i++) {
				if (links[i].removed) continue;
				if (links[i].nodeA != index && links[i].nodeB != index) continue;
				spawnEffectLine(1, 1, links[i].nodeA, links[i].nodeB, 2, true);
				removeLink(i, false, true);
				for (b = 0; b < agentCount; b++) {
					if (agents[b].collected || agents[b].linkIndex != i) continue;
					catchAgent(b, -1);
				}
			}
			explode(units[index].x, units[index].y, 3);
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
		sp.x -= ((saveX - toX) * scale) >> 8;
		sp.y -= ((saveY - toY) * scale) >> 8;
		sp.prevX = sp.prevX;
		sp.prevY = sp.prevY;
		if (updateUnit(index, 33)) {
			int mx = units[index].x, by = units[index].y;
			// Particle speed scales with half the prev-to-pos distance. The horizontal factor
			// spans -256..255 and the vertical one 128..255.
			saveFlags = (approxMagnitude(units[index].prevX - units[index].x, units[index].prevY - units[index].y) >> 1)
					;
			spawnLayerEffect(1, (byte) 12, -1, mx, by);
			for (b = 0; b < 8; b++) {
				spawnMovingEffect(2, (byte) 13, mx, by, (saveFlags * 20 * ((nextRandom() & 511) - 256)) >> 18,
						(saveFlags * 30 * ((nextRandom() & 127) + 128)) >> 18);
			}
		}
    }
    
    /**
     * The curve has two segments: blend(80,16) up to x=85*1024, then blend(16,0) over the next
     * 100*1024, ending at 185*1024. The result is multiplied by 30 and truncated.
     */
    private static int computeForceFalloff(int x) {
		int h;
		return (int) (30f * ((x < (h = 85 * 1024) ? blend(80, 16, x, h) : blend(16, 0, x - h, 185 * 1024 - h))));
	}
    
    private static void setDialogState(int x, int y, boolean side, int style) {
		int min;
		// The saved copy keeps the unclamped position, and restoreDialog puts that back.
		savedBubbleX = x;
		savedBubbleY = y;
		savedBubbleOnSide = side;
		savedBubbleStyle = style;
		if (side) {
			// Side dialogs are in screen pixels, with x clamped to 22..218; world dialogs are not
			// clamped.
			if (x < (min = 22)) x = min;
			if (x > (min = 218)) x = min;
		}
		bubbleShown = true;
		bubbleX = x;
		bubbleY = y;
		bubbleOnSide = side;
		bubbleStyle = style;
	}
    
    private static void restoreDialog() {
		// Restoring leaves dialogOpen unchanged.
		if (fogOn || !bubbleShown) {
			bubbleX = savedBubbleX;
			bubbleY = savedBubbleY;
			bubbleOnSide = savedBubbleOnSide;
			bubbleStyle = savedBubbleStyle;
			fogOn = false;
		}
	}
    private static void drawDialog(boolean onSide) {
		if (!bubbleShown || onSide != bubbleOnSide) return;
		// World-anchored dialogs map to the screen as 120 + ((x+scrollX)*18 >> tileShift), with y
		// mirrored around 118.
		int wx = (!bubbleOnSide ? 120 + (((bubbleX + scrollOffsetX) * 18) >> cellSizeShift) : (bubbleX));
		int wy = (!bubbleOnSide ? 118 + (-((bubbleY + scrollOffsetY) * 18) >> cellSizeShift) : (bubbleY));
		// The index wraps within 512 entries. Subtracting 16384 centres the table value, so 32767
		// gives an offset of 11; side dialogs add a fixed -24.
		int offset = (bubbleOnSide ? -24 : 0) + (((sineValues[((levelTimeMs * 163) >> 8) & 511] - 16384) * 12) >> 14);
		int graphic = 1055;
		if (bubbleOnSide || bubbleStyle == 1 || bubbleStyle == 2) {
			boolean line = !bubbleOnSide && bubbleStyle == 2
					|| (bubbleOnSide && bubbleY < 118);
			if (line) {
				drawSprite(graphic, wx, wy - offset, 17, 5);
			} else {
				drawSprite(graphic, wx, wy + offset, 33, 0);
			}
			return;
		}
		boolean flipped = bubbleStyle == 4;
		if (!flipped) {
			drawSprite(graphic, wx + 48 + offset, wy - 22, 20, 1);
		} else {
			drawSprite(graphic, wx - 48 - offset, wy - 22, 24, 3);
		}
	}
	
    private static void findHomeWalkableSpan() {
		int col = units[homeUnitIndex].x >> cellSizeShift;
		int row = units[homeUnitIndex].y >> cellSizeShift;
		int left = col;
		int right = col;
		// The walk continues while the tile above is type 1 and the current tile is type 0; the
		// starting column only needs the solid tile above. At row 0 both bounds stay at col.
		while (left >= 0 && row > 0 && (tileKinds[levelCells[(row - 1) * levelColumns + left] & 65535]) == 1 && (
		tileKinds[levelCells[row * levelColumns + left] & 65535] == 0
				|| (right) == left)) {
			right = left;
			left--;
		}
		// last column to the left that still has a solid tile above it
		questStep = right;
		left = col;
		right = col;
		while (left < levelColumns && row > 0 && (tileKinds[levelCells[(row - 1) * levelColumns + left] & 65535]) == 1 && (
		tileKinds[levelCells[row * levelColumns + left] & 65535] == 0
				|| (right) == left)) {
			right = left;
			left++;
		}
		walkableSpanRight = right;
    }
	
	private static void loadLevel(byte[] mapRaw, int skip) {
		levelCells = new int[levelCellCount];
		markerType = new int[levelCellCount];
		for (int i = 0; i < levelCellCount; i++) {
			markerType[i] = 0;
		}
		clearAgents();
		int startViewSet = 0;

		int cellIndex = 0;
		int worldX = 0;
		int worldY = 0;
		homeUnitIndex = -1;
		int tile = 0;
		for (int row = 0; row < levelRows; row++) {
			for (int col = 0; col < levelColumns; col++) {
				tile = mapRaw[skip++];
				int type = tileKinds[tile];
				switch (type) {
				case 12:
					// This is the backdrop tile kept in the marker's cell; it is 0 when no
					// neighbour is type 11.
					tile = findNeighborTile(mapRaw, skip - 1, col, row);
					addAgent(halfCellSize + col * cellSize, halfCellSize + row * cellSize, false);
					break;
				case 13:
					tile = findNeighborTile(mapRaw, skip - 1, col, row);
					worldX = halfCellSize + col * cellSize;worldY = halfCellSize + row * cellSize;
					addAgent(worldX, worldY, true);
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
							int newUnit = addUnit(halfCellSize + col * cellSize, 32 + row * cellSize);
							units[newUnit].flags = 128;
							if (type == 22) units[newUnit].flags |= 0x100;
							if (type == 21) units[newUnit].flags |= 1;
							if (type == 28) units[newUnit].flags |= 0x23;
							if (type == 23) {homeUnitIndex = newUnit;
										firstHomeUnit = newUnit;
									units[newUnit].flags |= 0x1d;
							}
							if (type == 29) {alternateHomeUnit = newUnit;
							units[newUnit].flags |= 0x1d;}
							if (type == 20) {
									units[newUnit].flags |= 0x1d;
									playerUnitIndex = newUnit;
									if (startViewSet == 0) setScrollPosition(-(col * cellSize + halfCellSize), -(row * cellSize + halfCellSize ));
								}
							} else {
								int targetX = -(col * cellSize + (cellSize >> 1));
								int targetY = -(row * cellSize  + (cellSize >> 1) );
								boolean focus = type == 24;
								if (focus) {
									// button stops a later type-20 tile from moving the scroll.
									// Because of that, a type-24 waypoint always sets the start
									// view regardless of scan order.
									startViewSet = 1;
									setScrollPosition(targetX,targetY);
									keyCursorX = targetX;keyCursorY = targetY;
									drawnDepthMax = targetX;drawnDepthMin = targetY;
								}
								setWaypoint(type - 24, targetX, targetY);
						}
						break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					markerType[row * levelColumns + col] = -1;
					break;
				case 40:
				case 41:
				case 42:
				case 43:
					tile = findNeighborTile(mapRaw, skip - 1, col, row);
					setScriptPoint(type - 40, col * cellSize + halfCellSize, 32 + (row * cellSize));
					break;
				default:
					break;
				}
				// Only the low 16 bits hold the tile index. A marker cell stores the neighbouring
				// type-11 tile found above instead of itself.
				levelCells[cellIndex] = (levelCells[cellIndex] & -65536) | tile;
				cellIndex++;
			}
		}
		// With no type-23 tile, a fallback unit goes to the last type-13 tile seen, or to (0,0) if
		// there was none.
		if (homeUnitIndex == -1) {
			if ((progress.progressMask & (1 << textX)) != 0) {
				homeUnitIndex = addUnit(worldX, wallTopAt(worldX, worldY));
				units[homeUnitIndex].flags |= 0x1d;
				firstHomeUnit = homeUnitIndex;
			} else {
				int fallbackUnit = addUnit(worldX, worldY);
				units[fallbackUnit].flags |= 0x41d;
				homeUnitIndex = fallbackUnit;
			}
		}

		// each directional tile (31-34) marks the free cells in its direction
		// with their distance, one byte per direction
		int cell = 0;
		// A type-32 source marks cells above it in byte 0, and type 31 marks cells below in byte
		// 1. Type 34 marks cells to the right in byte 2, and type 33 marks cells to the left in
		// byte 3. The adjacent cell gets 1, and counts past 255 wrap.
		for (int row = 0; row < levelRows; row++) {
			for (int col = 0; col < levelColumns; col++) {
				if (markerType[cell] == -1) {
					tile = 1;
					if (tileKinds[levelCells[cell] & 65535] == 31) {
						int edge = cell + levelColumns;
						while (edge < levelCellCount && tileKinds[levelCells[edge] & 65535] != 1
								&& tileKinds[levelCells[edge] & 65535] != 31 && tileKinds[levelCells[edge] & 65535] != 32
								&& tileKinds[levelCells[edge] & 65535] != 33 && tileKinds[levelCells[edge] & 65535] != 34
								&& tileKinds[levelCells[edge] & 65535] != 30) {
							markerType[edge] |= (tile & 255) << 8;
							edge += levelColumns;
							tile++;
						}
					} else if (tileKinds[levelCells[cell] & 65535] == 32) {
						int edge = cell - levelColumns;
						while (edge >= 0 && tileKinds[levelCells[edge] & 65535] != 1
								&& tileKinds[levelCells[edge] & 65535] != 31 && tileKinds[levelCells[edge] & 65535] != 32
								&& tileKinds[levelCells[edge] & 65535] != 33 && tileKinds[levelCells[edge] & 65535] != 34
								&& tileKinds[levelCells[edge] & 65535] != 30) {
							markerType[edge] |= tile & 255;
							edge -= levelColumns;
							tile++;
						}
					} else if (tileKinds[levelCells[cell] & 65535] == 33) {
						int edge = cell - 1;
						// The division test keeps the walk within the source's row.
						while (edge / levelColumns == (edge + 1) / levelColumns && tileKinds[levelCells[edge] & 65535] != 1
								&& tileKinds[levelCells[edge] & 65535] != 31 && tileKinds[levelCells[edge] & 65535] != 32
								&& tileKinds[levelCells[edge] & 65535] != 33 && tileKinds[levelCells[edge] & 65535] != 34
								&& tileKinds[levelCells[edge] & 65535] != 30) {
							markerType[edge] |= (tile & 255) << 24;
							edge--;
							tile++;
						}
					} else if (tileKinds[levelCells[cell] & 65535] == 34) {
						int edge = cell + 1;
						while (edge / levelColumns == (edge - 1) / levelColumns && tileKinds[levelCells[edge] & 65535] != 1
								&& tileKinds[levelCells[edge] & 65535] != 31 && tileKinds[levelCells[edge] & 65535] != 32
								&& tileKinds[levelCells[edge] & 65535] != 33 && tileKinds[levelCells[edge] & 65535] != 34
								&& tileKinds[levelCells[edge] & 65535] != 30) {
							markerType[edge] |= (tile & 255) << 16;
							edge++;
							tile++;
						}
					}
				}
				cell++;
			}
		}
		// directional tiles behave as plain walls from now on
		for (tile = 0; tile < tileKindCount; tile++) {
			if (tileKinds[tile] == 31 || tileKinds[tile] == 32 || tileKinds[tile] == 33 || tileKinds[tile] == 34
					|| tileKinds[tile] == 30) {
				tileKinds[tile] = 1;
			}
		}
		for (int a = 0; a < levelUnitCount; a++) {
			updateUnit(a, 0);
			for (tile = a + 1; tile < levelUnitCount; tile++) {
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
					links[link].flags |= 3;
				}
			}
		}
		// bottom-up pass: tile 54 gets a puff above its column, runs of tile 52 become fire sources
		for (int row = levelRows - 1; row >= 0; --row) {
			int fireRunEnd = -1;
			for (int col = levelColumns - 1; col >= 0; col--) {
				tile = levelCells[row * levelColumns + col] & 65535;
				// 52 and 54 are compared as tile indices here, not tile types.
				switch (tile) {
				case 54: {
					int top = row - 1;
					// The puff goes to the first row above that is not type 11; at the top this
					// can be -1.
					while (top >= 0 && (tileKinds[levelCells[top * levelColumns + col] & 65535]) == 11) {
						top--;
					}
					addSmokeSource(col, top);
					break;
				}
				}
				// Scanning right to left, burn holds the rightmost column of the current run of
				// tile 52.
				if (fireRunEnd == -1) {
					if (tile == 52)
						fireRunEnd = col;
				} else if (tile != 52) {
					addFireSource(col + 1, row, fireRunEnd - (col - 1));
					fireRunEnd = -1;
				}
			}
			if (fireRunEnd != -1) {
				addFireSource(0, row, fireRunEnd);
			}
		}
		addLedgeUnits();
		buildBoundaryPoints();
	}

	/**
	 * skip is the marker's own offset in mapRaw. Neighbours are tried right, left, up, then down,
	 * and the first of type 11 wins.
	 */
	private static int findNeighborTile(byte[] mapRaw, int skip, int x, int y) {
		boolean r = x + 1 < levelColumns;
		boolean l = x > 0;
		boolean d = y + 1 < levelRows;
		boolean u = y > 0;
		if (r && (tileKinds[mapRaw[skip + 1]]) == 11) {
			return mapRaw[skip + 1];
		}
		if (l && (tileKinds[mapRaw[skip - 1]]) == 11) {
			return mapRaw[skip - 1];
		}
		if (u && (tileKinds[mapRaw[skip - levelColumns]]) == 11) {
			return mapRaw[skip - levelColumns];
		}
		if (d && (tileKinds[mapRaw[skip + levelColumns]]) == 11) {
			return mapRaw[skip + levelColumns];
		}
		return 0;
	}

	// pixel depth of the run of type-11 tiles from (worldX, worldY) downwards
	private static int measureColumnRun(int worldX, int worldY) {
		int col = worldX >> cellSizeShift;
		int row = worldY >> cellSizeShift;
		// row was already taken from the unclamped value.
		if (worldY < 0) worldY = 0;
		int idx = row * levelColumns + col;
		if (idx < 0 || idx >= levelCellCount || tileKinds[levelCells[idx] & 65535] != 11) return 0;
		// px from worldY to the bottom edge of that tile
		int run = 0;
		// The mask assumes tileSize is a power of two. With tileSize 32 and worldY 70, the first
		// tile gives 26 px.
		run += cellSize - (worldY & (cellSize - 1));
		idx += levelColumns;
		while (row < levelRows && (tileKinds[levelCells[idx] & 65535]) == 11) {
			run += cellSize;
			row++;
			idx += levelColumns;
		}
		return run;
	}

    private static void renderTiles(int cx, int cy, int hw, int hh) {
        if (!levelMapLoaded || levelColumns == 0 || levelRows == 0) {
            return;
        }
        // Clearing the run markers stops a ray run from an earlier call from being drawn again
        // this frame.
        leftRayStartColumn = NO_HIT;
        rightRayStartColumn = NO_HIT;
        questStep = NO_HIT;
        leftRayScreenY = NO_HIT;
        rightRayStartX = NO_HIT;
        rightRayScreenY = NO_HIT;
        // Tile ranges come from negated camera coordinates, so cx + hw gives the low column and cx
        // - hw the high one. A range fully outside the map returns at 73.
        int firstColumn = -(cx + hw) >> cellSizeShift;
        int firstRow = -(cy + hh) >> cellSizeShift;
        int lastColumn = -(cx - hw) >> cellSizeShift;
        int lastRow = -(cy - hh) >> cellSizeShift;
        if (firstColumn > levelColumns - 1 || lastColumn < 0 || firstRow > levelRows - 1 || lastRow < 0) {
            return;
        }
        // Each tile is 18 pixels on screen, centred on x = 120. Screen y runs opposite to tile
        // rows, so it falls by 18 per row (see 136).
        int rowStartX = (((firstColumn << cellSizeShift) + scrollOffsetX) * 18 >> cellSizeShift) + 120;
        int screenX = 0;
        int screenY = (-(((firstRow + 1) << cellSizeShift) + 1 + scrollOffsetY) * 18 >> cellSizeShift) + 118;
        int i = firstRow;
        while (i <= lastRow) {
            screenX = rowStartX;
            int j = firstColumn;
            int cellIdx = (i * levelColumns) + firstColumn;
            while (j <= lastColumn) {
                if (i >= 0 && i < levelRows && j >= 0 && j < levelColumns) {
                    int cell = 65535 & levelCells[cellIdx];
                    boolean leftDrawn = false;
                    boolean rightDrawn = false;
                    switch (tileKinds[cell]) {
                        case 0:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                            break;
                        default:
                            // Tiles 0x34 and 0x36 are not drawn as sprites. They only mark where a
                            // right or left ray run starts: the first tile of the run, with its
                            // screen position.
                            if (cell == 0x34) {
                                rightDrawn = true;
                                if (rightRayStartColumn == NO_HIT) {
                                    rightRayStartColumn = j;
                                    rightRayStartX = screenX;
                                    rightRayScreenY = screenY;
                                }
                            } else if (cell == 0x36) {
                                leftDrawn = true;
                                if (leftRayStartColumn == NO_HIT) {
                                    leftRayStartColumn = j;
                                    questStep = screenX;
                                    leftRayScreenY = screenY;
                                }
                            } else if (cell < 0x56 || cell > 0x59) {
                                byte f = tileSpriteOffsets[cell - 1];
                                drawSprite(tileSpriteBase + f, screenX, screenY, 20, 0);
                            } else {
                                // Cells 0x56 to 0x59 map directly to sprites 1056 to 1059. All
                                // other drawable cells go through pathBytes, offset by tileBase.
                                drawSprite(1056 + (cell - 0x56), screenX, screenY, 20, 0);
                            }
                            break;
                    }
                    // A run of ray tiles ends at the first tile of another kind
                    if (!leftDrawn && leftRayStartColumn != NO_HIT) {
                        drawRayLeft(screenX, screenY);
                    }
                    if (!rightDrawn && rightRayStartColumn != NO_HIT) {
                        drawRayRight(screenX, screenY);
                    }
                }
                j++;
                screenX += 18;
                cellIdx++;
            }
            i++;
            screenY -= 18;
        }
        // Runs still open after the last cell are flushed here. screenY has already moved one row
        // past the last row, so the y-check in drawRay sends these runs to the screen edge at 240.
        if (leftRayStartColumn != NO_HIT) {
            drawRayLeft(screenX, screenY);
        }
        if (rightRayStartColumn != NO_HIT) {
            drawRayRight(screenX, screenY);
        }
    }

    /**
     * Fills black outside the map rectangle: from column -2 to mapWidth2 + 2, and from row 0 to
     * mapHeight. Rows are clipped to a 240 by 237 area.
     */
    private static void drawMapBorders() {
        // West extent: two tiles left of map edge (tile column = -2)
        int leftEdge = 120 + ((((0 - 2) << cellSizeShift) + scrollOffsetX) * 18 >> cellSizeShift);
        // East extent: two tiles right of map edge (tile column = mapWidth2+2)
        int rightEdge = 120 + ((((levelColumns + 2) << cellSizeShift) + scrollOffsetX) * 18 >> cellSizeShift);
        // North extent: tile row = mapHeight (one past last)
        int topEdge = 118 + ((-(((levelRows) << cellSizeShift) + scrollOffsetY) * 18) >> cellSizeShift);
        // South extent: tile row = 0
        int bottomEdge = 118 + ((-(0 + scrollOffsetY) * 18) >> cellSizeShift);
        // Clamp to visible area
        int visibleEnd = (rightEdge < 240 ? rightEdge : 240);
        int visibleStart = (leftEdge > 0 ? leftEdge : 0);
        int width = visibleEnd - visibleStart;
        // Black out the area around the map
        bufferGraphics.setColor(0);
        if (topEdge > 0) {
            bufferGraphics.fillRect(leftEdge > 0 ? leftEdge : 0, 0, width, topEdge);
        }
        if (bottomEdge < 237) {
            bufferGraphics.fillRect(leftEdge > 0 ? leftEdge : 0, bottomEdge, width, 237 - bottomEdge);
        }
        if (leftEdge > 0) {
            bufferGraphics.fillRect(0, 0, leftEdge, 237);
        }
        if (rightEdge < 240) {
            bufferGraphics.fillRect(rightEdge, 0, 240 - rightEdge, 237);
        }
    }

    private static void drawRayLeft(int endX, int y) {
        if (endX > 240) {
            endX = 240;
        }
        // If the run is flushed from a different row than it started on, it is drawn to the right
        // screen edge.
        if (leftRayScreenY != y) {
            endX = 240;
        }
        // Indices are masked to 512 entries. Adding 16384 moves the sine into a non-negative
        // range, so the shifts below give small non-negative offsets.
        int a = sineValues[(gameTimeMs * 38) >> 8 & 0x1FF] + 16384;
        int b = sineValues[(gameTimeMs * 52) >> 8 & 0x1FF] + 16384;
        int a2 = a >> 2;
        int offset;
        // The scroll direction of the first layer follows rayDirection
        if (countdownValue < 0) {
            offset = (markerCount + a2) * 144 >> 16;
        } else if (countdownValue > 0) {
            offset = -((markerCount + a2) * 144 >> 16);
        } else {
            offset = a2 * 144 >> 16;
        }
        int secondOffset = offset << 1;
        int modA = offset + (leftRayStartColumn * 18);
        int modB = secondOffset + (leftRayStartColumn * 18);
        // Both layers tile every 144 pixels. The remainder keeps the pattern anchored to the map
        // column, not to the screen.
        int remA = modA % 144;
        int remB = modB % 144;
        int sinOfB = b >> 14;
        int i = questStep - remA;
        int firstLayerY = leftRayScreenY + sinOfB;
        // Steps the first copy back to at or left of the run start, so the start is always covered
        // before clipping.
        while (i > questStep) {
            i -= 144;
        }
        while (i < endX) {
            // Skips the part of a copy left of the run start and trims it at z. Each copy is at
            // most 144 pixels wide.
            int clipLeft = (questStep - i) < 0 ? 0 : questStep - i;
            int end = (endX - i) > 144 ? 144 : endX - i;
            drawSpriteClipped(1035, i < questStep ? questStep : i, firstLayerY, 20, end - clipLeft, 18 - sinOfB, clipLeft, 0);
            i += 144;
        }
        int sinOfBDoubled = (b << 1) >> 14;
        int secondLayerX = questStep - remB;
        int secondLayerY = leftRayScreenY + sinOfBDoubled;
        while (secondLayerX > questStep) {
            secondLayerX -= 144;
        }
        while (secondLayerX < endX) {
            int clipLeft2 = (questStep - secondLayerX) < 0 ? 0 : questStep - secondLayerX;
            int end2 = (endX - secondLayerX) > 144 ? 144 : endX - secondLayerX;
            drawSpriteClipped(1036, secondLayerX < questStep ? questStep : secondLayerX, secondLayerY, 20, end2 - clipLeft2, 18, clipLeft2, 0);
            secondLayerX += 144;
        }
        // Clearing the marker closes the run, so the flush at 138 does not draw it twice.
        leftRayStartColumn = NO_HIT;
    }

    /**
     * Unlike drawRayLeft, the first layer here always scrolls with the sine term alone and ignores
     * rayDirection and rayOffset.
     */
    private static void drawRayRight(int endX, int y) {
        if (endX > 240) {
            endX = 240;
        }
        if (rightRayScreenY != y) {
            endX = 240;
        }
        int a = sineValues[(gameTimeMs * 38) >> 8 & 0x1FF] + 16384;
        int b = sineValues[(gameTimeMs * 52) >> 8 & 0x1FF] + 16384;
        int a2 = a >> 2;
        int offset = a2 * 144 >> 16;
        int secondOffset = offset << 1;
        int modA = offset + (rightRayStartColumn * 18);
        int modB = secondOffset + (rightRayStartColumn * 18);
        int remA = modA % 144;
        int remB = modB % 144;
        int sinOfB = b >> 14;
        int i = rightRayStartX - remA;
        int firstLayerY = rightRayScreenY + sinOfB;
        while (i > rightRayStartX) {
            i -= 144;
        }
        while (i < endX) {
            int clipLeft = (rightRayStartX - i) < 0 ? 0 : rightRayStartX - i;
            int end = (endX - i) > 144 ? 144 : endX - i;
            drawSpriteClipped(1037, i < rightRayStartX ? rightRayStartX : i, firstLayerY, 20, end - clipLeft, 18 - sinOfB, clipLeft, 0);
            i += 144;
        }
        int sinOfBDoubled = (b << 1) >> 14;
        int secondLayerX = rightRayStartX - remB;
        int secondLayerY = rightRayScreenY + sinOfBDoubled;
        while (secondLayerX > rightRayStartX) {
            secondLayerX -= 144;
        }
        while (secondLayerX < endX) {
            int clipLeft2 = (rightRayStartX - secondLayerX) < 0 ? 0 : rightRayStartX - secondLayerX;
            int end2 = (endX - secondLayerX) > 144 ? 144 : endX - secondLayerX;
            drawSpriteClipped(1038, secondLayerX < rightRayStartX ? rightRayStartX : secondLayerX, secondLayerY, 20, end2 - clipLeft2, 18, clipLeft2, 0);
            secondLayerX += 144;
        }
        rightRayStartColumn = NO_HIT;
    }

    /**
     * Walks cells from start to end. Without findSurface it returns the first blocking tile type
     * with no hit point. With findSurface it also sets hitX2/hitY2 to the contact point. It
     * returns 0 if the ray leaves the map or there is no tile index.
     */
    private static int castRay(int startX, int startY, int endX, int endY, boolean findSurface) {
        if (levelCells.length == 0) {
            return 0;
        }
        int cellX = startX >> cellSizeShift;
        int cellY = startY >> cellSizeShift;
        int endCellX = endX >> cellSizeShift;
        int endCellY = endY >> cellSizeShift;
        rayCellX = cellX;
        rayCellY = cellY;
        if (cellX == endCellX && cellY == endCellY) {
            if (cellX < 0 || cellY < 0 || cellX >= levelColumns || cellY > levelRows) {
                return 0;
            }
            int type = tileAt(cellX, cellY);
            if (type == 11) {
                return type;
            }
            if (type == 1 || type == 10) {
                rayHitX = startX;
                rayHitY = startY;
                return 1;
            }
            if (type == 0) {
                return 0;
            }
        }
        // Inside the ray walk, positions are in units of 32 map units. For example, with tileShift
        // 8 a cell is 256 >> 5 = 8 units wide.
        int cellHeight = cellSize >> 5;
        int cellWidth = cellSize >> 5;
        int deltaY = endY - startY >> 5;
        int deltaX = endX - startX >> 5;
        // Diagonal rays keep their fractions scaled by the other axis' delta
        boolean axisAligned = deltaY == 0 || deltaX == 0;
        // Diagonal fractions are multiplied by the other axis' delta, so the edge tests below
        // compare products and need no division. The spans at 306 and 307 are scaled the same way,
        // which is why fractions and spans can be compared directly.
        int fracX = !axisAligned ? (startX - (cellX << cellSizeShift)) * deltaY >> 10 : startX - (cellX << cellSizeShift) >> 5;
        int fracY = !axisAligned ? (startY - (cellY << cellSizeShift)) * deltaX >> 10 : startY - (cellY << cellSizeShift) >> 5;
        int endFracX = !axisAligned ? (endX - (endCellX << cellSizeShift)) * deltaY >> 10 : endX - (endCellX << cellSizeShift) >> 5;
        int endFracY = !axisAligned ? (endY - (endCellY << cellSizeShift)) * deltaX >> 10 : endY - (endCellY << cellSizeShift) >> 5;
        int spanX = !axisAligned ? cellWidth * deltaY >> 5 : cellWidth;
        int spanY = !axisAligned ? cellHeight * deltaX >> 5 : cellHeight;
        int steps = 0;
        boolean lastCell = false;
        while (!lastCell) {
            steps++;
            rayCellX = cellX;
            rayCellY = cellY;
            if (steps > 100) {
                rayHitX = startX;
                rayHitY = startY;
            }
            lastCell = cellX == endCellX && cellY == endCellY;
            if (cellX < 0 || cellY < 0 || cellX >= levelColumns || cellY > levelRows) {
                return 0;
            }
            int type = tileAt(cellX, cellY);
            // Types 1 and 10 end the walk at once. All other types either pass through or are
            // tested as slopes.
            if (type != 1 && type != 10) {
                int exitX = endFracX;
                int exitY = endFracY;
                int diff = fracY - fracX;
                if (!lastCell) {
                    if (deltaX != 0) {
                        if (deltaY > 0) {
                            exitX = spanY - diff;
                            exitY = spanY;
                        } else if (deltaY < 0) {
                            exitX = -diff;
                            exitY = 0;
                        } else {
                            exitX = deltaX > 0 ? cellWidth : 0;
                            exitY = fracY;
                        }
                    }
                    if (deltaY != 0) {
                        if (deltaX == 0) {
                            exitY = deltaY > 0 ? cellHeight : 0;
                            exitX = fracX;
                        } else if ((deltaY <= 0 || exitX >= spanX || exitX <= 0) && (deltaY >= 0 || exitX <= spanX || exitX >= 0)) {
                            if (deltaX < 0) {
                                exitY = diff;
                                exitX = 0;
                            } else if (deltaX > 0) {
                                exitY = spanX + diff;
                                exitX = spanX;
                            }
                        }
                    }
                }
                boolean type5 = type == 5;
                boolean type3 = type == 3;
                boolean type4 = type == 4;
                boolean type2 = type == 2;
                boolean mirrored = type5 || type3;
                boolean slope = mirrored || type4 || type2;
                if (slope) {
                    boolean startAbove;
                    boolean exitAbove;
                    if (!axisAligned) {
                        // A cross-product sign test tells which side of the tile diagonal the
                        // entry point lies on. Mirrored slopes (types 3 and 5) measure x from the
                        // opposite edge.
                        startAbove = mirrored ? deltaY * fracY > deltaX * (spanX - fracX) : deltaY * fracY > deltaX * fracX;
                        exitAbove = mirrored ? deltaY * exitY > deltaX * (spanX - exitX) : deltaY * exitY > deltaX * exitX;
                    } else {
                        startAbove = mirrored ? fracY > cellWidth - fracX : fracY > fracX;
                        exitAbove = mirrored ? exitY > cellWidth - exitX : exitY > exitX;
                    }
                    // The flips from the ray's direction and the slope kind decide which side of
                    // the diagonal counts as solid. Changing one term mirrors the collision on
                    // every slope.
                    if ((deltaY < 0) ^ (deltaX > 0) ^ (type3 || type2)) {
                        startAbove = !startAbove;
                        exitAbove = !exitAbove;
                    }
                    if (!findSurface && (exitAbove || startAbove)) {
                        return type;
                    }
                    int hit;
                    if (exitAbove) {
                        if (mirrored) {
                            // The zero-denominator branches avoid dividing by zero when the ray
                            // runs parallel to the slope.
                            fracX = deltaY + deltaX == 0 ? axisAligned ? fracX : (fracX << 5) / deltaY
                                    : (deltaX * cellWidth - (diff << 5)) / (deltaY + deltaX);
                            hit = cellWidth - fracX;
                        } else {
                            hit = deltaX - deltaY == 0 ? axisAligned ? fracX : (fracX << 5) / deltaY : (diff << 5) / (deltaX - deltaY);
                            fracX = hit;
                        }
                        fracY = hit;
                    } else if (startAbove) {
                        fracX = !axisAligned ? (fracX << 5) / deltaY : fracX;
                        hit = !axisAligned ? (fracY << 5) / deltaX : fracY;
                        fracY = hit;
                    }
                    if (exitAbove || startAbove) {
                        rayHitX = (cellX << cellSizeShift) + (fracX << 5);
                        rayHitY = (cellY << cellSizeShift) + (fracY << 5);
                        return type;
                    }
                }
                // Step into the neighbouring cell through the exit edge
                if (!lastCell) {
                    if (deltaY != 0) {
                        if (exitX == 0) {
                            cellX--;
                            exitX = spanX;
                            fracX = spanX;
                            fracY = exitY;
                        } else if (exitX == spanX) {
                            cellX++;
                            exitX -= spanX;
                            fracX = exitX;
                            fracY = exitY;
                        }
                    } else if (deltaX < 0) {
                        cellX--;
                        exitX = spanX;
                        fracX = spanX;
                    } else {
                        cellX++;
                        exitX = 0;
                        fracX = 0;
                    }
                    if (deltaX != 0) {
                        if (exitY == 0) {
                            cellY--;
                            fracY = spanY;
                            fracX = exitX;
                        } else if (exitY == spanY) {
                            cellY++;
                            fracY = exitY - spanY;
                            fracX = exitX;
                        }
                    } else if (deltaY < 0) {
                        cellY--;
                        fracY = spanY;
                    } else {
                        cellY++;
                        fracY = 0;
                    }
                }
                // The ray has stepped past its end cell on some axis. The type of the overshoot
                // cell is returned instead of walking on.
                if (!lastCell && (deltaX < 0 && cellX < endCellX || deltaX > 0 && cellX > endCellX || deltaY < 0 && cellY < endCellY || deltaY > 0 && cellY > endCellY)) {
                    int overshootType = tileAt(cellX, cellY);
                    if (findSurface) {
                        rayHitX = !axisAligned ? (cellX << cellSizeShift) + (fracX << 10) / deltaY : fracX << 5;
                        rayHitY = !axisAligned ? (cellY << cellSizeShift) + (fracY << 10) / deltaX : fracY << 5;
                    }
                    return overshootType;
                }
                continue;
            }
            if (findSurface) {
                rayHitX = (cellX << cellSizeShift) + (!axisAligned ? (fracX << 10) / deltaY : fracX << 5);
                rayHitY = (cellY << cellSizeShift) + (!axisAligned ? (fracY << 10) / deltaX : fracY << 5);
            }
            return type;
        }
        return 0;
    }

    /**
     * Out-of-map cells read as type 0. The low 16 bits of tileIndex select the tile.
     */
    private static int tileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= levelColumns || py >= levelRows) {
            return 0;
        }
        return tileKinds[levelCells[(py * levelColumns) + px] & 0xFFFF];
    }

    /**
     * Scans upward from the row above the given point. It returns the bottom y of the first
     * non-empty tile found, as (row + 1) * tileSize. It returns 0 when nothing is found or the
     * point is off the map.
     */
    private static int wallTopAt(int px, int py) {
        int tileX = px >> cellSizeShift;
        int tileY = py >> cellSizeShift;
        if (tileX < 0 || tileX >= levelColumns || tileY >= levelRows) {
            return 0;
        }
        for (int y = tileY - 1; y >= 0; y--) {
            if (tileKinds[levelCells[(y * levelColumns) + tileX] & 0xFFFF] != 0) {
                return (y + 1) * cellSize;
            }
        }
        return 0;
    }

    /**
     * A byte field holds the tile coordinate plus 1, and the in-tile offset comes from mx. For
     * example, with field 3 and tileShift 5 the result is 64 + (mx & 31). This requires tileSize
     * to be 1 << tileShift.
     */
    private static int decodeX16(int s, int mx) {
        return ((((s >> 16) & 0xFF) - 1) << cellSizeShift) + (mx & cellSize - 1);
    }

    /**
     * The in-tile offset is counted from the far edge. For example, an offset of 5 in a 32-wide
     * tile gives 27.
     */
    private static int decodeY24(int s, int my) {
        return (((s >>> 24) - 1) << cellSizeShift) + (cellSize - (my & cellSize - 1));
    }

    private static int decodeX0(int s, int my) {
        return (((s & 0xFF) - 1) << cellSizeShift) + (cellSize - (my & cellSize - 1));
    }

    private static int decodeX8(int s, int mx) {
        return ((((s >> 8) & 0xFF) - 1) << cellSizeShift) + (mx & cellSize - 1);
    }

    /**
     * Draws the centre line with offsets of -1, 0 and +1 in the current colour, so the line is 3
     * pixels thick. With outline set, white lines follow at ±2. The local depth hides the field of
     * the same name.
     */
    private static void drawThickLine(int x1, int y1, int x2, int y2, int unused, boolean outline) {
        int color = 16777215;
        int depth = 2;
        if (abs(y1 - y2) > abs(x1 - x2)) {
            for (int i = 0; i < depth; i++) {
                bufferGraphics.drawLine(x1 + i, y1, x2 + i, y2);
                bufferGraphics.drawLine(x1 - i, y1, x2 - i, y2);
            }
            bufferGraphics.drawLine(x1, y1, x2, y2);
            if (outline) {
                bufferGraphics.setColor(color);
                bufferGraphics.drawLine(x1 + depth, y1, x2 + depth, y2);
                bufferGraphics.drawLine(x1 - depth, y1, x2 - depth, y2);
                return;
            }
            return;
        }
        for (int i2 = 0; i2 < depth; i2++) {
            bufferGraphics.drawLine(x1, y1 + i2, x2, y2 + i2);
            bufferGraphics.drawLine(x1, y1 - i2, x2, y2 - i2);
        }
        bufferGraphics.drawLine(x1, y1, x2, y2);
        if (outline) {
            bufferGraphics.setColor(color);
            bufferGraphics.drawLine(x1, y1 + depth, x2, y2 + depth);
            bufferGraphics.drawLine(x1, y1 - depth, x2, y2 - depth);
        }
    }

    private static int drawPanel(int x, int y, int slotCount, int widthScale, int slotSpacing, int activeSlots, boolean drawActiveMarker, int alignFlags) {
        // Masks 13 and 50 pick the horizontal and vertical anchor bits of the Graphics constants.
        // Full width is 38 + 4 per slot + 5. For example, 10 slots give 83, shifted left by 41
        // when centred.
        if ((alignFlags & 13) == 8) {
            x -= 38 + (slotCount << 2) + 5;
        }
        if ((alignFlags & 13) == 1) {
            x -= (38 + (slotCount << 2) + 5) >> 1;
        }
        if ((alignFlags & 50) == 32) {
            y -= 38;
        }
        if ((alignFlags & 50) == 2) {
            y -= 19;
        }
        int alignedX = x;
        // widthScale is 16.16 fixed point, where 65536 draws the full bar. Slots past filledWidth
        // are not drawn.
        int filledWidth = ((slotCount * 4) + 38) * widthScale >> 16;
        int slotX = x + 38;
        int tileY = y + 19;
        for (int tileX = x + 19; tileX <= x + filledWidth; tileX += 18) {
            int clampedWidth = (x + filledWidth) - tileX;
            if (clampedWidth > 18) {
                clampedWidth = 18;
            }
            if (clampedWidth > 0) {
                drawSpriteClipped(66, tileX, tileY, 6, clampedWidth, 29, 0, 0);
            }
        }
        drawSprite(67, x + filledWidth, tileY, 6, 0);
        drawSprite(47, x, y, 20, 0);
        for (int slot = 0; slot < slotCount && slotX < x + filledWidth; slotX += 4, slot++) {
            if (slot < activeSlots) {
                if (slot == activeSlots - 1 && drawActiveMarker) {
                    drawSprite(70, slotX, tileY, 6, 0);
                } else {
                    drawSprite(68, slotX, tileY, 6, 0);
                }
            } else {
                drawSprite(69, slotX, tileY, 6, 0);
            }
        }
        if (activeSlots >= 0) {
            int scaledY = fontHeight(4);
            // The count label bobs by a sine of slotSpacing, scaled by the font height.
            int textYOffset = (sineValues[(slotSpacing >> 5) & 0x1FF] * ((slotSpacing * scaledY) >> 16)) >> 15;
            drawText(4, new StringBuffer().append("").append(activeSlots).toString(), x + 19, tileY + textYOffset - (scaledY >> 1), 17);
        }
        // Returns the left x after alignment.
        return alignedX;
    }

    /**
     * Records the tick of each state change at i + 5. Entering state 4 sets i + 4 to 65536.
     */
    private static void setSpriteState(int i, int target) {
        int previous = npcIds[i + 3];
        if (previous != target) {
            // Only the change into state 2 while cooldown is 1 spawns the six effects.
            if (currentGameMode == 1 && previous != 2 && target == 2) {
                for (int j = 0; j < 6; j++) {
                    spawnLayerEffect(0, (byte) 26, -1, npcIds[i + 1], npcIds[i + 2]);
                }
            }
            npcIds[i + 3] = target;
            npcIds[i + 5] = levelTimeMs;
            if (target == 4) {
                npcIds[i + 4] = 65536;
            }
        }
    }

    /**
     * Each slot holds 14 ints. Field 2 keeps the current frame in its low 16 bits and flags in its
     * high bits.
     */
    private static void initSprite(int slot, int anchorX, int anchorY, int x, int y, int frame, int motion, boolean reset) {
        int idx = slot * 14;
        spriteSlots[idx + 0] = anchorX;
        spriteSlots[idx + 1] = anchorY;
        spriteSlots[idx + 4] = x;
        spriteSlots[idx + 5] = y;
        spriteSlots[idx + 8] = frame;
        spriteSlots[idx + 11] = motion;
        if (reset) {
            spriteSlots[idx + 6] = 0;
            spriteSlots[idx + 7] = 0;
            spriteSlots[idx + 10] = 0;
            spriteSlots[idx + 12] = 65536;
            spriteSlots[idx + 13] = 0;
            spriteSlots[idx + 2] = 0;
            setSpriteFrame(slot, 0, true);
        }
    }

    private static int getSpriteFrame(int slot) {
        return spriteSlots[(slot * 14) + 2] & 0xFFFF;
    }

    private static boolean setSpriteFrame(int slot, int newFrame, boolean forceReset) {
        int idx = slot * 14;
        int oldFrame = spriteSlots[idx + 2] & 0xFFFF;
        // The old frame is stored at +3 and the change tick at +9, so that callers can time
        // transitions.
        spriteSlots[idx + 3] = oldFrame;
        // The high half is kept. newFrame has to fit in 16 bits, or it will overwrite the upper
        // bits.
        spriteSlots[idx + 2] = (spriteSlots[idx + 2] & ~0xFFFF) | newFrame;
        spriteSlots[idx + 9] = levelTimeMs;
        switch (slot) {
            case 11:
                spriteSlots[idx + 7] = 0;
                break;
            default:
                break;
        }
        if (newFrame == 1) {
            spriteSlots[idx + 10] = 65536;
        }
        return true;
    }

    private static int getSpriteX(int slot) {
        return spriteSlots[(slot * 14) + 4];
    }

    private static int getSpriteY(int slot) {
        return spriteSlots[(slot * 14) + 5];
    }

	private static boolean startScript( final int subroutine, final boolean active ) {
		// Only the main script can be disabled. The other script still runs when scriptEnabled is
		// false.
		if ( !mainScriptLoaded && active ) {
			return false;
		}
		// exiting is true while a script is in progress, so a second start is refused until it
		// ends.
		if ( scriptRunning ) {
			return false;
		}
		if ( active ) {
			activeScript = levelScript;
		} else {
			activeScript = secondaryScript;
		}
		int labelOffset = 0;
		// A subroutine of -1 starts at the first entry. Otherwise a missing or flag-skipped label
		// aborts the start.
		if ( subroutine != -1 && ( labelOffset = findScriptLabel( subroutine ) ) < 0 ) {
			return false;
		}
		scriptPosition = labelOffset;
		scriptRunning = true;
		scriptWaitingForInput = false;
		scriptWaitingForScroll = false;
		scriptDelay = 0;
		runScript();
		// The result is true when the script yielded and is still waiting, and false when it ran
		// to its end marker.
		return scriptRunning;
	}

	private static boolean isFlagSet( final int flag ) {
		// Bit 0x8000 selects a slot in flagArray by the low 15 bits. Otherwise the number is a bit
		// of storyFlags, and since 1 << i is an int shift only the low five bits of i count, so 33
		// tests bit 1.
		if ( ( flag & 0x8000 ) != 0 ) {
			return scriptFlags[ flag & 0x7FFF ];
		}
		if ( ( progress.storyFlags & ( 1 << flag ) ) != 0 ) {
			return true;
		}
		return false;
	}

	// script entries are four ints long: opcode and three arguments
	private static int findScriptLabel( final int label ) {
		int offset = 0;
		while ( true ) {
		switch ( activeScript[ offset ] ) {
		case -1: // end of script
			return -1;
		case 8: // label
			if ( activeScript[ offset + 1 ] == label ) {
				return offset;
			}
			break;
		// A set flag makes the label count as absent, so a jump or start at it finds -1.
		case 9: // label that is skipped once its flag is set
			if ( activeScript[ offset + 1 ] == label ) {
				if ( isFlagSet( activeScript[ offset + 2 ] ) ) {
					return -1;
				}
				return offset;
			}
			break;
		default: break;
		}
		offset += 4;
		}
	}

	private static void runScript() {
		while ( true ) {
		final int action = activeScript[ scriptPosition ];

		if ( action == -1 ) {
			scriptRunning = false;
			return;
		}

		final int arg0 = activeScript[ scriptPosition + 1 ];
		final int arg1 = activeScript[ scriptPosition + 2 ];
		final int time = activeScript[ scriptPosition + 3 ];
		boolean yield = false;

		switch ( action ) {
		case 1:
		case 2:
		case 3:
		case 4: {
			// dialog at a stored position
			setDialogState( scriptPoints[ arg0 << 1 ], scriptPoints[ ( arg0 << 1 ) + 1 ], false, action );
			yield = beginScriptWait( arg1, time );
			break;
		} case 5: {
			bubbleShown = false;
			yield = beginScriptWait( arg1, time );
			break;
		} case 6: {
			showMessage( texts[ arg0 ], -1 );
			yield = beginScriptWait( arg1, time );
			break;
		} case 7: {
			yield = beginScriptWait( arg1, time );
			break;
		} case 10: {
			// One entry is subtracted because the loop adds 4 after the switch, so execution
			// resumes at the label entry itself.
			scriptPosition = findScriptLabel( arg1 ) - 4;
			break;
		} case 11: {
			if ( isFlagSet( arg0 ) ) {
				scriptPosition = findScriptLabel( arg1 ) - 4;
			}
			break;
		} case 12: {
			int flag = arg0;
			if ( ( flag & 0x8000 ) != 0 ) {
				scriptFlags[ flag & 0x7FFF ] = true;
			} else {
				// Only story flags are saved. Slots in flagArray are not written out by this call.
				progress.storyFlags |= 1 << flag;
				saveProgress();
			}
			break;
		} case 13: {
			if ( arg0 != -1 ) {
				setScrollTarget( -scriptPoints[ arg0 << 1 ], -scriptPoints[ ( arg0 << 1 ) + 1 ] );
			} else {
				setScrollTarget( -units[ playerUnitIndex ].x, -units[ playerUnitIndex ].y );
			}
			yield = beginScriptWait( arg1, time );
			break;
		} case 14: {
			listWrap = true;
			yield = beginScriptWait( arg1, time );
			break;
		} case 15: {
			listWrap = true;
			yield = beginScriptWait( arg1, time );
			break;
		} case 16: {
			// dialog at a sprite's position
			final int spriteSlot = arg0;
			setDialogState( getSpriteX( spriteSlot ), getSpriteY( spriteSlot ), true, 0 );
			yield = beginScriptWait( arg1, time );
			break;
		} case 17: {
			if ( !isFlagSet( arg0 ) ) {
				scriptPosition = findScriptLabel( arg1 ) - 4;
			}
			break;
		} case 18: {
			// restart from the beginning of the main script
			scriptRunning = false;
			startScript( -1, true );
			return;
		} case 20:
			scriptPosition = findScriptLabel( arg1 ) - 4;
			break;
		default: break;
		}

		scriptPosition += 4;

		if ( yield ) {
			return;
		}
		}
	}

	private static boolean beginScriptWait( final int waitMode, final int delay ) {
		switch ( waitMode ) {
		case 1: {
			final int slot = 6;
			final int newFrame = 2;
			setSpriteFrame( slot, newFrame, true );
			scriptWaitingForInput = true;
			return true;
		} case 2:
			scriptDelay = delay;
			return true;
		case 3:
			scriptWaitingForScroll = true;
			return true;
		default:
			return false;
		}
	}

	private static void setScriptPoint( final int index, final int x, final int y ) {
		// Each index owns two ints, for example index 3 uses elements 6 and 7.
		scriptPoints[ index << 1 ] = x;
		scriptPoints[ ( index << 1 ) + 1 ] = y;
	}

	private static void unloadThemeTable() {
		// Resetting pathStart to -1 also turns off drawMapEdgeColumns.
		if ( themeLoaded ) {
			themeTable = null;
			edgeColumnSprite = -1;
			loadedThemeDifficulty = -1;
			themeLoaded = false;
		}
	}

	// layers below 256 are drawn when front is false, the others when it is true
	private static void drawSprites( boolean front ) {
		if ( themeLoaded ) {
			int offset = 1;
			while ( themeTable[ offset ] != -1 ) {
				final int layer = themeTable[ offset ];
				final int spriteCount = themeTable[ offset + 1 ];
				// Groups on the other side of the 256 split are stepped over by their full size, 2
				// + count * 6 ints, so the offset stays aligned.
				if ( ( !front && layer >= 256 ) || ( front && layer < 256 ) ) {
					offset += 2;
					offset += spriteCount * 6;
					continue;
				}
				int depth;
				// The vertical parallax only applies while scrollY is at or below pathBase. Above
				// it the depth is clamped to 0.
				if ( ( depth = -( scrollOffsetY - statsDeaths ) ) < 0 ) {
					depth = 0;
				}
				// The layer value sets parallax, with 256 as the full scroll step. Layer 256 gives
				// X = ( pathTarget + scrollX ) * 18 >> tileShift + 120, so it moves with the map.
				// Layer 0 gives X = 120 whatever the scroll, and layer 128 moves at half speed.
				int layerX = statsJumps + ( ( -statsJumps - scrollOffsetX ) * ( 256 - layer ) >> 8 );
				int layerY = depth * ( 256 - layer ) >> 8;
				int screenX = ( ( layerX + scrollOffsetX ) * 18 >> cellSizeShift ) + 120;
				int screenY = ( -( layerY + scrollOffsetY ) * 18 >> cellSizeShift ) + 118;
				offset += 2;
				for ( int j = 0; j < spriteCount; j++ ) {
					// offsets are scaled by 46341 / 65536, about 1 / sqrt( 2 )
					int ox = themeTable[ offset + 2 ] * 46341 >> 16;
					int oy = themeTable[ offset + 3 ] * 46341 >> 16;
					switch ( themeTable[ offset + 1 ] & 0xFFFF ) {
					case 11: {
						int resource = themeTable[ offset ];
						// When not paused, the sprite jitters by one random pixel vertically. An
						// effect is spawned on every eighth value of effectTickMask.
						drawSprite( resource, screenX + ox, screenY + oy + ( !listWrap ? nextRandom() & 1 : 0 ), Graphics.HCENTER | Graphics.BOTTOM, 0 );
						final int sprWidth = getImageWidth( resource ) >> 1;
						final int sprHeight = getImageHeight( resource ) * 160 >> 8;
						if ( ( simulationStepCount & 7 ) == 0 ) {
							spawnLayerEffect( 4, ( byte )3, -1, ox - sprWidth, oy - sprHeight );
						}
						break;
					}
					case 14: {
						int resource = themeTable[ offset ];
						drawSprite( resource, screenX + ox, screenY + oy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						break;
					}
					case 7: {
						final int resource = themeTable[ offset ];
						int sx = screenX + ox;
						final int sy = screenY + oy;
						final int width = getImageWidth( resource );

						drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );

						for ( ; sx - resource < 240; sx += width ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						break;
					}
					case 6: {
						final int resource = themeTable[ offset ];
						int sx = screenX + ox;
						final int sy = screenY + oy;
						final int width2 = getImageWidth( resource );

						drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );

						for ( ; sx + resource >= 0; sx -= width2 ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						break;
					}
					case 2: {
						// two sprites side by side, repeated across the screen
						final int resource = themeTable[ offset ];
						final int cx = screenX + ox;
						final int sy = screenY + oy;
						final int firstWidth = getImageWidth( resource );
						final int width = firstWidth + getImageWidth( resource + 1 );
						final int hw = width >> 1;

						drawSprite( resource, cx - hw, sy, Graphics.LEFT | Graphics.BOTTOM, 0 );
						drawSprite( resource + 1, cx - hw + firstWidth, sy, Graphics.LEFT | Graphics.BOTTOM, 0 );

						for ( int sx = cx - width; sx + resource >= 0; sx -= width ) {
							drawSprite( resource, sx - hw, sy, Graphics.LEFT | Graphics.BOTTOM, 0 );
							drawSprite( resource + 1, sx - hw + firstWidth, sy, Graphics.LEFT | Graphics.BOTTOM, 0 );
						}

						for ( int sx = cx + width; sx - resource < 240; sx += width ) {
							drawSprite( resource, sx - hw, sy, Graphics.LEFT | Graphics.BOTTOM, 0 );
							drawSprite( resource + 1, sx - hw + firstWidth, sy, Graphics.LEFT | Graphics.BOTTOM, 0 );
						}

						break;
					}
					case 1: {
						final int resource = themeTable[ offset ];
						final int cx = screenX + ox;
						final int sy = screenY + oy;
						final int width = getImageWidth( resource );

						drawSprite( resource, cx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );

						for ( int sx = cx - width; sx + resource >= 0; sx -= width ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						for ( int sx = cx + width; sx - resource < 240; sx += width ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						break;
					}	case 3: {
						final int color = themeTable[ offset ];
						final int startY = screenY + oy;
						bufferGraphics.setColor( color );
						// This fills from the layer line down to row 237. Type 4 below fills from
						// the top down to the line.
						bufferGraphics.fillRect( 0, startY, 240, 237 - startY );
						break;
					}	case 4: {
						final int color = themeTable[ offset ];
						bufferGraphics.setColor( color );
						bufferGraphics.fillRect( 0, 0, 240, screenY + oy );
						break;
					}	case 5: {
						drawEffectPool( 4, screenX, screenY );
						break;
					}	case 8: {
						// fill between this layer and the position of a second layer
						final int color = themeTable[ offset ];
						final int bottomLayer = themeTable[ offset + 4 ];
						final int bottomDepth = -( ( scrollOffsetY - statsDeaths ) * ( 256 - bottomLayer ) >> 8 );
						final int fillTop = screenY + oy;
						final int fillBottom = ( -( bottomDepth + scrollOffsetY ) * 18 >> cellSizeShift ) + 118 + ( themeTable[ offset + 5 ] * 46341 >> 16 );
						// Nothing is drawn when the second layer's line is at or above this one.
						if ( fillTop < fillBottom ) {
							bufferGraphics.setColor( color );
							bufferGraphics.fillRect( 0, fillTop, 240, fillBottom - fillTop );
						}

						break;
					} default: {
						int resource = themeTable[ offset ];
						drawSprite( resource, screenX + ox, screenY + oy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						break;
					}}
					offset += 6;
				}
			}
		}
	}

	// draws the sprite pathStart in columns down both edges of the map
	private static void drawMapEdgeColumns() {
		if ( edgeColumnSprite != -1 ) {
			// Shifting left 16 and back sign-extends the low 16 bits, so the edge positions are
			// kept in the signed short range.
			int left = ( ( 0 + scrollOffsetX ) * 18 >> cellSizeShift ) + 120 << 16 >> 16;
			int right = ( ( ( levelColumns << cellSizeShift ) + scrollOffsetX ) * 18 >> cellSizeShift ) + 120 << 16 >> 16;
			// The shift count is tileShift - 1, so this is half the map width in world units.
			int half = levelColumns << cellSizeShift - 1;
			int centre = ( half + scrollOffsetY << 11 ) / 2048;
			// The factor 288 / 256 is 1.125. The columns scroll vertically a little faster than
			// the map.
			int y = centre + ( ( -centre - scrollOffsetY ) * 288 >> 8 );
			int screenY = y * 18 >> cellSizeShift;
			final int width = getImageWidth( edgeColumnSprite );
			final int height = getImageHeight( edgeColumnSprite );
			// The first tile starts one height above the wrapped offset so the top edge is always
			// covered. A negative remainder starts it further up.
			int top = screenY % height - height;
			bufferGraphics.setColor( 0x00FF00 );
			// The inset is 96 / 256 of the sprite width, so a 32 pixel wide sprite is pulled in by
			// 12.
			int inset = width * 96 >> 8;
			for ( ; top < 237; top += height ) {
				drawSprite( edgeColumnSprite, left + inset, top, Graphics.RIGHT | Graphics.TOP, 0 );
				drawSprite( edgeColumnSprite, right - inset, top, Graphics.LEFT | Graphics.TOP, 4 );
			}
		}
	}

	private static void unloadThemeSprites() {
		// Slot numbers are offset by 5 when unloaded, so pending slot 0 unloads slot 5.
		if ( loadedThemeSpriteSet != -1 ) {
			unloadImageGroup( 5 + loadedThemeSpriteSet );
			loadedThemeSpriteSet = -1;
		}
	}

	private static void returnToPlanning() {
		if ( currentGameMode != 0 ) {
			iconsVisible = false;
			setGameMode( 0 );
		}
		spawnTimer = 0;
	}

	private static void resetPlanning() {
		returnToPlanning();
		movesUsed = 0;
		actionsTaken = 0;
		clearEffectSlots();
		for ( int i = 0; i < levelLinkCount; i++ ) {
			// Actors that have spawned, or that have either of the two low flag bits set, keep
			// their state.
			if ( !links[ i ].spawned && ( links[ i ].flags & 3 ) == 0 ) {
				removeLinkIfPresent( i, false, false );
			}
		}
		setScrollTarget( -units[ playerUnitIndex ].x, -units[ playerUnitIndex ].y );
		shopTimer = 0;
		// The counter animation restarts only when the shown turn count changes.
		if ( shownMovesLeft != moveBudget - movesUsed ) {
			shopMoney = 65536;
		}
		shownMovesLeft = moveBudget - movesUsed;
	}

	private static void setGameMode( final int newMode ) {
		// Entering the mode that is already set does nothing. gameMode is assigned only at the
		// end, so the leave steps and the code in the switch still see the old mode.
		if ( newMode != currentGameMode ) {
			if ( currentGameMode == 0 ) {
				setSpriteFrame( 8, 3, true );
			}
			if ( currentGameMode == 1 ) {
				setSpriteFrame( 7, 3, true );
				playSetupDone = false;
			}
			if ( newMode != 0 ) {
				keyCursorActive = false;
				hidePauseMenu();
				setPaused( false );
				textWaiting = false;
			}
			arrowY = -1;
			if ( newMode != 1 ) {
				checkpointSaved = false;
			}
			switch ( newMode ) {
			case 0:
				textWaiting = true;
				levelLoaded = false;
				clearEffectSlots();
				for ( int i = 0; i < creatureCount; i++ ) {
					int x = agents[ i ].x;
					int y = agents[ i ].y;
					agents[ i ].drawX = x;
					agents[ i ].drawY = y;
					agents[ i ].prevX = x;
					agents[ i ].prevY = y;
					// Persistent targets begin already hit and shown once this level's slot bit is
					// set in bonusFound (catchAgent sets the bit, addAgent skips a bonus agent once
					// it is set).
					if ( agents[ i ].persistent && ( progress.bonusFound & 1 << bonusBitIndex ) != 0 ) {
						agents[ i ].hit = true;
						agents[ i ].shown = true;
					} else {
						agents[ i ].shown = false;
						agents[ i ].hit = false;
					}
					agents[ i ].hitBy = -1;
					refreshTarget( i, false );
				}
				refreshWalkableSpan();
				// The track number cycles over four values by currentLevelIndex, and it is reloaded only
				// when it differs from the current one.
				if ( currentCommand != 258 + ( currentLevelIndex & 3 ) ) {
					stopPlayback();
					clearHoldCommand();
					requestSoundCommand( 258 + ( currentLevelIndex & 3 ), 0, false, true );
				}
				setupLevel( currentLevelIndex );
				planningWidgetPending = true;
				setViewMode( 0 );
				break;
			case 1:
				requestSoundCommand( 262 + ( currentLevelIndex & 3 ), 0, false, true );
				queueSoundCommand( 1024, false );
				checkpointSaved = true;
				setViewMode( 1 );
				playWidgetPending = true;
				levelSkip = false;
				// The condition reduces to hasLeader and not leaderLost. If it fails and
				// defaultUnit is -1, the previous selection stays.
				if ( backgroundScroll && ( !backgroundScroll || !rainOn ) && alternateHomeUnit != -1 ) {
					homeUnitIndex = alternateHomeUnit;
				} else if ( firstHomeUnit != -1 ) {
					homeUnitIndex = firstHomeUnit;
				}
				alternateHomeSelected = homeUnitIndex == alternateHomeUnit;
				focusSelectedUnit();
				// The setup below runs only while playStarted is false. Leaving mode 1 clears it.
				if ( !playSetupDone ) {
					playSetupDone = true;
					iconsVisible = false;
					rebuildLinkNeighbours();
					// sort each unit's 15 entries in descending order
					int base = 0;
					for ( int u = 0; u < levelUnitCount; u++ ) {
						// This is an insertion sort of each unit's 15 shorts into descending
						// order. unitOrders must hold unitCount * 15 entries.
						for ( int i = 1; i < 15; i++ ) {
							short value = linkNeighbours[ base + i ];
							int j;
							for ( j = i - 1; j >= 0 && linkNeighbours[ base + j ] < value; j-- ) {
								linkNeighbours[ base + j + 1 ] = linkNeighbours[ base + j ];
							}
							linkNeighbours[ base + j + 1 ] = value;
						}
						base += 15;
					}
					for ( int u = 0; u < levelUnitCount; u++ ) {
						if ( !units[ u ].fixed ) {
							units[ u ].prevX = units[ u ].x;
							units[ u ].prevY = units[ u ].y;
							units[ u ].startX = units[ u ].x;
							units[ u ].startY = units[ u ].y;
							units[ u ].moveX = 0;
							units[ u ].moveY = 0;
							units[ u ].moving = false;
							units[ u ].moveStep = 0;
						}
					}
					for ( int i = 0; i < levelLinkCount; i++ ) {
						Link link = links[ i ];
						links[ i ].timer = 0;
						link.state = 0;
					}
					softLeftX = 0;
					onIce = false;
					unitGraphChanged = true;
					restartSimulation();
				}
				nextLevel = -1;
				countdownTimer = 0;
				refreshWalkableSpan();
				unitGraphChanged = true;
				allSettledTime = 0;
				idleFrame = 0;
				sparkleCountdown = 0;
				break;
			case 2: {
				stopPlayback();
				requestSoundCommand( 258 + ( currentLevelIndex & 3 ), 0, false, true );
				playCommandSound( 512 + ( currentLevelIndex & 3 ), true );
				textColor = 0;
				// The title is built from labels 28 + 2 * currentLevelIndex and the next label, joined by
				// label 237. currentLevelIndex 3 gives labels 34, 237 and 35.
				int i = currentLevelIndex << 1;
				showMessage( new StringBuffer().append( texts[ i + 28 ] ).append( texts[ 237 ] ).append( texts[ i + 29 ] ).toString(),
						-1 );
				messageAnimClock = 0;
				break;
			}
			case 3: {
				progress.selectedItem = -1;
				recordLevelHomeFlag( false );
				language = 0;
				int rank;
				if ( countdownTimer == 0 ) {
					rank = 1;
				} else {
					// The rank depends on how many non-bonus targets were missed. With 10 targets,
					// 2 of them bonus, and 7 hit, one is missed and the rank is 2. No hits gives
					// 1, and five or more misses give -1.
					switch ( creatureCount - simulationTimeMs - countdownTimer ) {
					case 0:
						rank = 6;
						break;
					case 1:
						rank = 2;
						break;
					case 2:
						rank = 3;
						break;
					case 3:
						rank = 4;
						break;
					case 4:
						rank = 5;
						break;
					default:
						rank = -1;
						break;
					}
				}
				brightness = rank;
				// Only a rank of 6, with every non-bonus target hit, marks progress as changed
				// (spawnEnabled: it is set as the round ends).
				if ( rank == 6 ) {
					spawnEnabled = true;
				}
				playCommandSound( 517, false );
				roundEndDelay = 4000;
				setScrollTarget( -units[ homeUnitIndex ].x, -units[ homeUnitIndex ].y );
				levelSkip = false;
				trapTriggered = true;
				break;
			}
			case 4:
				progress.selectedItem = -1;
				language = 0;
				brightness = 0;
				playCommandSound( 516, false );
				roundEndDelay = 8000;
				setScrollTarget( -units[ homeUnitIndex ].x, -units[ homeUnitIndex ].y );
				levelSkip = false;
				trapTriggered = true;
				break;
			case 7:
				progress.selectedItem = -1;
				spawnEnabled = true;
				triggerEvent( 32773 );
				trapTriggered = true;
				break;
			default:
				break;
			}
			modeStartTime = gameTimeMs;
			currentGameMode = newMode;
			// This reads gameMode, so it must stay after the assignment.
			updateWidgets();
		}
	}

	private static void updateWidgets() {
		// Widgets are left alone while a script is running.
		if ( !scriptRunning ) {
			if ( currentGameMode != 1 ) {
				setSpriteFrame( 10, 3, true );
			}
			switch ( currentGameMode ) {
			case 0: {
				setSpriteFrame( 1, 2, true );
				setSpriteFrame( 5, 2, true );
				if ( !gamePaused ) {
					setSpriteFrame( 4, 3, true );
				} else {
					setSpriteFrame( 3, 3, true );
					setSpriteFrame( 4, 2, true );
				}
				setSpriteFrame( 11, 3, true );
				setSpriteFrame( 2, 3, true );
				setSpriteFrame( 0, 2, true );
				return;
			}
			case 1: {
				setSpriteFrame( 11, 2, true );
				setSpriteFrame( 2, 2, true );
				setSpriteFrame( 5, 3, true );
				setSpriteFrame( 1, 3, true );
				setSpriteFrame( 3, 3, true );
				setSpriteFrame( 4, 3, true );
				setSpriteFrame( 0, 2, true );
				// Entering play clears every hold counter.
				for ( int i = 0; i < markerType.length; i++ ) {
					markerType[ i ] = 0;
				}
				return;
			}
			case 2: {
				setSpriteFrame( 6, 2, true );
				setSpriteFrame( 0, 3, true );
				setSpriteFrame( 1, 3, true );
				setSpriteFrame( 3, 3, true );
				setSpriteFrame( 4, 3, true );
				setSpriteFrame( 2, 3, true );
				break;
			}
			case 3:
			case 4: {
				setSpriteFrame( 1, 3, true );
				setSpriteFrame( 3, 3, true );
				setSpriteFrame( 4, 3, true );
				setSpriteFrame( 2, 3, true );
				setSpriteFrame( 0, 3, true );
				setSpriteFrame( 6, 2, true );
				return;
			}
			default:
				break;
			}
		}
	}

	private static void hideWidgets() {
		setSpriteFrame( 0, 3, true );
		setSpriteFrame( 1, 3, true );
		setSpriteFrame( 3, 3, true );
		setSpriteFrame( 4, 3, true );
		setSpriteFrame( 2, 3, true );
	}

    private static void update(int dt) {
        if (scriptRunning) {
            boolean scriptBusy;
            // While holdTimer2 runs, the exit stays active. After it expires, the script runs
            // unless it is halted with hasLives set. Assets for the next state load only once the
            // exit is over.
            exitCheck: {
                if (!scriptRunning) {
                    scriptBusy = false;
                } else if (!scriptWaitingForInput) {
                    if (scriptDelay > 0) {
                        if ((scriptDelay -= dt) > 0) {
                            scriptBusy = true;
                            break exitCheck;
                        }
                        scriptDelay = 0;
                    }
                    if (scriptWaitingForScroll && scrollTrackingActive) {
                        scriptBusy = true;
                    } else {
                        scriptWaitingForScroll = false;
                        runScript();
                        scriptBusy = scriptRunning;
                    }
                } else {
                    scriptBusy = scriptRunning;
                }
            }
            if (!scriptBusy) {
                updatePointerMode();
            }
        } else {
            if (planningWidgetPending) {
                planningWidgetPending = false;
                setSpriteFrame(8, 2, true);
                awaitedSprite = 8;
            }
            if (playWidgetPending) {
                playWidgetPending = false;
                setSpriteFrame(7, 2, true);
                awaitedSprite = 7;
            }
        }
        int ticks = 0;
        // The simulation is skipped only while both paused and exiting are set.
        if (!listWrap || !scriptRunning) {
            gameTimeMs += dt;
            stepAccumulator += dt;
            int steps = 0;
            // fixed 33 ms simulation steps
            while (stepAccumulator >= 33) {
                // menuDelay holds a sprite index to wait on. It becomes -1 once that sprite's
                // flags read 0.
                if (awaitedSprite >= 0 && getSpriteFrame(awaitedSprite) == 0) {
                    awaitedSprite = -1;
                }
                updateEffects();
                // Cells are updated only in cooldown 1, or in cooldown 3 while some cell is still
                // near the map.
                if (currentGameMode == 1 || currentGameMode == 3 && !noCellsNearby()) {
                    // penalty is a millisecond countdown between spawns. While cells are missing
                    // and it is negative, it is reset to 500 unless hasLives is set. Otherwise it
                    // falls by 33 per step, and a cell spawns each time it drops below zero,
                    // adding 2000.
                    if (countdownTimer < 0 && creatureCount < creatureTotal) {
                        if (!scrollTrackingActive) {
                            countdownTimer = 500;
                        }
                    } else {
                        countdownTimer -= 33;
                        while (creatureCount < creatureTotal && countdownTimer < 0) {
                            countdownTimer += 2000;
                            chooseTarget(creatureCount);
                            updatePath(creatureCount);
                            creatures[creatureCount].mode = -1;
                            setActorMode(creatureCount, 7);
                            setActorState(creatureCount, 4);
                            // cellCount never stays above 5. The capped pass skips the spawn
                            // effect and sound but still adds 2000 to penalty.
                            if (++creatureCount > 5) {
                                creatureCount--;
                                continue;
                            }
                            int player = playerUnitIndex;
                            spawnLayerEffect(3, (byte) 1, -1, units[player].x, units[player].y + (cellSize << 1));
                            if (effectsEnabled) {
                                playCommandSound(1063, false);
                            }
                        }
                    }
                    int step = 33;
                    if (unitGraphChanged) {
                        findPath(homeUnitIndex, playerUnitIndex, null, 0, nodePathCosts, 0);
                    }
                    simulationTimeMs += step;
                    // bulletReady is rebuilt every step: all entries are cleared, then set for
                    // each slot held by one of the five cells, where slot -1 means none.
                    for (int k = 0; k < agentCount; k++) {
                        agentsTargeted[k] = false;
                    }
                    for (int k = 0; k < 5; k++) {
                        if (creatures[k].targetAgent != -1) {
                            agentsTargeted[creatures[k].targetAgent] = true;
                        }
                    }
                    for (int k = 0; k < creatureTotal; k++) {
                        if (k < creatureCount) {
                            updateSprite(k, step);
                        } else if (unitGraphChanged) {
                            chooseTarget(k);
                        }
                    }
                }
                // Physics runs in cooldowns other than 0 and 2, and only while drawPhysics is set.
                if (currentGameMode != 2 && currentGameMode != 0 && playSetupDone) {
                    updatePhysics();
                    boolean drifted = false;
                    for (int n = 0; n < levelUnitCount && !unitGraphChanged; n++) {
                        if (!units[n].removed) {
                            // Subtraction binds before the shift, so drift is measured in units of
                            // 1024. More than 10 on either axis since the anchor sets clearFlag
                            // and re-anchors every node.
                            int dx = units[n].x - units[n].anchorX >> 10;
                            int dy = units[n].y - units[n].anchorY >> 10;
                            if ((dx < 0 ? -dx : dx) > 10 || (dy < 0 ? -dy : dy) > 10) {
                                unitGraphChanged = true;
                                onIce = false;
                                drifted = true;
                                break;
                            }
                        }
                    }
                    if (drifted) {
                        for (int n = 0; n < levelUnitCount; n++) {
                            units[n].anchorX = units[n].x;
                            units[n].anchorY = units[n].y;
                        }
                    }
                    for (int n = 0; n < levelLinkCount; n++) {
                        if (!links[n].removed && (links[n].flags & 1) == 0) {
                            int tension;
                            int strain;
                            // Tension inside ±4000 gives no strain, and ±4000 to ±7500 maps
                            // linearly onto 0..255. At or past ±7500 strain is full at 255.
                            // Tension 5750 gives (1750 << 8) / 3500 = 128.
                            if ((tension = links[n].lastStress) < 7500 && tension > -7500) {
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
                                int from = links[n].nodeA;
                                int to = links[n].nodeB;
                                int hot = units[from].contactPressure > 1024 ? 1 : 0;
                                // sparks only between nodes of the same heat state
                                if (hot == (units[to].contactPressure > 1024 ? 1 : 0)) {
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
                                    if (effectsEnabled) {
                                        playCommandSound(sound + 1108, false);
                                    }
                                }
                            }
                        }
                    }
                }
                if (currentGameMode != 0) {
                    updateLinkedAgents();
                }
                unitGraphChanged = false;
                stepAccumulator -= 33;
                bannerType++;
                steps++;
            }
            if (currentGameMode != 2 && currentGameMode != 0 && playSetupDone) {
                // The remainder is kept for interpolation only in physics modes. Otherwise
                // blinkPhase2 keeps its old value.
                stepRemainder = stepAccumulator;
            }
            simulationStepCount++;
            switch (tileCount) {
                case 0:
                    // 65536 is full energy. It drains at 768 per ms in state 0 and fills at 224
                    // per ms in state 1, about 293 ms from empty to full, after which state 2
                    // holds it.
                    if (tileSet > 0 && (tileSet -= dt * 768) < 0) {
                        tileSet = 0;
                    }
                    break;
                case 1:
                    if ((tileSet += dt * 224) >= 65536) {
                        tileSet = 65536;
                        tileCount = 2;
                    }
                    break;
                default:
                    break;
            }
            bounceCountdown -= dt;
            // A burst lasts 65536 / 224, about 293 ms. When it ends, energy is set full and three
            // effects spawn around the player.
            if (playerBouncePhase > 0) {
                if ((playerBouncePhase -= dt * 224) <= 0) {
                    playerBouncePhase = 0;
                    tileSet = 65536;
                    int player = playerUnitIndex;
                    for (int s = 0; s < 3; s++) {
                        // The random value is masked with 2 * tileSize - 1 before tileSize is
                        // subtracted. For a power-of-two tileSize this spreads the effects over
                        // -tileSize to tileSize - 1.
                        int offset = (nextRandom() & (cellSize << 1) - 1) - cellSize;
                        spawnLayerEffect(1, (byte) 3, -1, units[player].x + offset, units[player].y);
                    }
                    if ((nextRandom() & 0xff) < 64) {
                        playCommandSound(1041, false);
                    }
                }
            } else if (bounceCountdown <= 0 && tileCount == 0) {
                // The next burst is due 1000 ms plus nextRandom() % 3400 later.
                bounceCountdown = 1000 + nextRandom() % 3400;
                playerBouncePhase = 65536;
                spawnUnitHit(playerUnitIndex, false);
            }
            // Slot 1 is only ticked while alternateNode is set. A cooldown of 131072 drains at 224
            // per ms, about 585 ms.
            for (int k = 0; k < (alternateHomeUnit != -1 ? 2 : 1); k++) {
                homeCycleDelays[k] -= dt;
                homeEffectCountdowns[k] -= dt;
                if (homeSpriteCycles[k] > 0) {
                    homeSpriteCycles[k] -= dt * 224;
                    if (homeSpriteCycles[k] < 0) {
                        homeSpriteCycles[k] = 0;
                    }
                } else if (homeCycleDelays[k] < 0) {
                    homeSpriteCycles[k] = 131072;
                    homeCycleDelays[k] = 1000 + nextRandom() % 3400;
                }
            }
            // This is the number of steps run this frame, which checkRoundEnd uses to count idle
            // time. It stays 0 when the simulation is skipped.
            ticks = steps;
        }
        if (!scriptRunning) {
            switch (currentGameMode) {
                case 0:
                    {
                        checkAutoPrompt();
                        if (movesUsed >= moveBudget - 2 && getSpriteFrame(1) == 1) {
                            setSpriteFlag(1, 262144);
                        } else {
                            clearSpriteFlag(1, 262144);
                        }
                        if (pointerPressMask != 1 && !keyCursorActive) {
                            break;
                        }
                        if (pointerActionType != 3) {
                            refreshTarget();
                        }
                        if (!keyCursorActive) {
                            scrollNearScreenEdge(dt);
                        }
                        break;
                    }
                case 1:
                    if (!scrollTrackingActive) {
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
                    advanceStatusTextSlide(dt);
                    for (int k = 0; k < 5; k++) {
                        // Cell k switches to state 8 after k * 1024 ms plus up to 2047 ms of
                        // random delay, so the cells change one after another rather than
                        // together.
                        if (gameTimeMs - modeStartTime > (k << 10) + (nextRandom() & 0x7ff)) {
                            setActorMode(k, 8);
                        }
                    }
                    // Precedence makes this (1 + creatureTotal) << 10, which is 1024 ms per cell plus
                    // 1024.
                    if (rumbleStrength == 6 && gameTimeMs - modeStartTime > 1 + creatureTotal << 10) {
                        if (getSpriteFrame(11) == 1) {
                            setSpriteFrame(11, 3, true);
                        }
                        addFade(dt);
                    }
                    if ((noCellsNearby() && rumbleStrength != 6 || fadeProgress >= 65536 || roundEndDelay <= 0)
                            && ((roundEndDelay -= dt) < 0 || rumbleStrength == 6 && fadeProgress >= 65536)) {
                        finishRound();
                    }
                    break;
                case 4:
                    advanceStatusTextSlide(dt);
                    if ((roundEndDelay -= dt) < 0) {
                        finishRound();
                    }
                    break;
                case 7:
                    {
                        addFade(frameDeltaMs);
                        if (fadeProgress >= 65536) {
                            finishRound();
                        }
                        setSpriteFrame(5, 3, true);
                        setSpriteFrame(11, 3, true);
                        break;
                    }
                default:
                    break;
            }
        }
        if (currentGameMode == 1) {
            checkRoundEnd(ticks);
        }
        stepScroll(dt);
        // Outside cooldown 0, any chosen action is dropped every frame.
        if (currentGameMode != 0) {
            pointerActionType = 0;
        }
    }

    private static void checkRoundEnd(int ticks) {
        if (allCellsHome) {
            setGameMode(3);
            if (countdownValue > 0) {
                playCommandSound(1026, false);
                spawnLayerEffect(2, (byte) 8, -1, units[homeUnitIndex].x, units[homeUnitIndex].y + (1 << cellSizeShift));
            }
            return;
        }
        if (creatureCount == creatureTotal) {
            boolean allSettled = true;
            for (int i = 0; i < creatureCount; i++) {
                // A cell counts as settled when it is in mode 4 or 6, has failed at least 10
                // times to start walking (setActorMode), or stands on its targetNode, the node its
                // route lists at its current pathStep. pathNodes holds 100 entries per route.
                if (creatures[i].mode == 4 || creatures[i].mode == 6 || creatures[i].failures >= 10
                        || creatures[i].pathIndex != -1 && creatures[i].targetNode == lanePaths[creatures[i].lane * 100 + creatures[i].pathIndex]) {
                    continue;
                }
                allSettled = false;
                break;
            }
            if (allSettled) {
                // every cell has settled: end the round after three idle seconds
                if ((allSettledTime += ticks * 33) > 3000) {
                    setGameMode(4);
                    startScriptEvent(32769);
                    return;
                }
                return;
            }
        }
        allSettledTime = 0;
    }

    private static boolean noCellsNearby() {
        for (int i = 0; i < creatureCount; i++) {
            int cellX = actorX(i);
            int cellY = actorY(i);
            // A cell counts as nearby while it is within 3 tiles of the map rectangle on every
            // side.
            if (cellX > -(3 << cellSizeShift) && cellX < (levelColumns << cellSizeShift) + (3 << cellSizeShift) && cellY > -(3 << cellSizeShift)
                    && cellY < (levelRows << cellSizeShift) + (3 << cellSizeShift)) {
                return false;
            }
        }
        return true;
    }

    private static void setPaused(boolean enabled) {
        // This acts only on a change, and startScriptEvent(32774) runs only when switching on.
        if (gamePaused != enabled) {
            if (enabled) {
                startScriptEvent(32774);
            }
            gamePaused = enabled;
        }
    }

    private static void drawLinks() {
        // blinkPhase2 holds the milliseconds left over after the last fixed 33 ms step, so blend
        // is the part of the next step already elapsed, scaled to 1024. A 16 ms remainder gives
        // 496 and invBlend 528, so nodes are drawn between prevX/prevY and x/y.
        int blend = (stepRemainder << 10) / 33;
        int invBlend = 1024 - blend;
        for (int i = 0; i < levelLinkCount; i++) {
            if (!links[i].removed || links[i].fadeTimer > 0) {
                Unit from = units[links[i].nodeA];
                Unit to = units[links[i].nodeB];
                if (links[i].fadeTimer > 0) {
                    links[i].fadeTimer -= frameDeltaMs;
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
                int x1 = ((worldX1 + scrollOffsetX) * 18 >> cellSizeShift) + 120;
                int y1 = (-(worldY1 + scrollOffsetY) * 18 >> cellSizeShift) + 118;
                int x2 = ((worldX2 + scrollOffsetX) * 18 >> cellSizeShift) + 120;
                int y2 = (-(worldY2 + scrollOffsetY) * 18 >> cellSizeShift) + 118;
                if (!links[i].removed) {
                    int tension = links[i].lastStress;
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
                    if (gamePaused) {
                        // closeRange replaces the tension-based stress with sineTable at angle,
                        // shifted by 16384 and divided by 256.
                        stress = sineValues[levelTimeMs & 0x1ff] + 16384 >> 8;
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
                        bufferGraphics.setColor(red << 16 | green << 8 | blue);
                        drawThickLine(startX, startY, endX, endY, 2, false);
                        int lineX = endX - startX;
                        int lineY = endY - startY;
                        int lineLength;
                        int unitX = (lineLength = approxMagnitude(lineX, lineY)) > 0 ? (lineX << 8) / lineLength : 0;
                        int unitY = lineLength > 0 ? (lineY << 8) / lineLength : 0;
                        int along = 0;
                        int dither = sparkPatternOffset & 0x1f;
                        // sparks scattered along the line, alternating sides
                        for (int s = 0; s < 16 && (along += markerType[dither++]) < 256; s++) {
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
                        sparkPatternOffset += 5;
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
                    bufferGraphics.setColor(shade | shade << 8 | shade << 16);
                    drawThickLine(x1, y1, x2, y2, 2, false);
                }
            }
        }
    }

    private static void drawBodies() {
        int blend = (stepRemainder << 10) / 33;
        int invBlend = 1024 - blend;
        int coinsLeft = moveBudget - movesUsed;
        for (int i = 0; i < levelUnitCount; i++) {
            if (!units[i].removed) {
                boolean canAfford = false;
                boolean selectable = false;
                if (warningShown) {
                    // actionType 4 marks its two nodes as selectable. actionType 2 needs at least
                    // 1 coin left and actionType 1 at least 2, where coins left is moveBudget
                    // minus movesUsed. Nodes with flag 1 are never highlighted.
                    if (pointerActionType == 4 && (i == actionUnitA || i == actionUnitB) && (units[i].flags & 1) == 0 && !gamePaused) {
                        selectable = true;
                    } else if ((pointerActionType == 2 || pointerActionType == 1) && (i == actionUnitA || i == actionUnitB) && (units[i].flags & 1) == 0
                            && (pointerActionType == 2 && coinsLeft >= 1 || pointerActionType == 1 && coinsLeft >= 2)) {
                        canAfford = true;
                    }
                }
                int drawX = units[i].x * blend + units[i].prevX * invBlend >> 10;
                int drawY = units[i].y * blend + units[i].prevY * invBlend >> 10;
                int worldX = drawX + units[i].offsetX;
                int worldY = drawY + units[i].offsetY;
                int screenX = ((worldX + scrollOffsetX) * 18 >> cellSizeShift) + 120;
                int screenY = (-(worldY + scrollOffsetY) * 18 >> cellSizeShift) + 118;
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
                        sprite += (500 - ((age = levelTimeMs - units[i].lastTouched) > 500 ? 500 : age)) * 3 / 500;
                    }
                    if ((units[i].flags & 0x80) != 0 && (units[i].flags & 1) == 0) {
                        sprite += 3;
                    }
                    // Highlight sprites replace all others only while hints are visible in
                    // cooldown 0 with an action chosen.
                    if (textWaiting && warningShown && currentGameMode == 0 && pointerActionType != 0) {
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

    /**
     * Найти на что можно ударить, или чтобы построить соединение между двумя юнитами
     */
    private static void findTarget(int x, int y) {
        int bestDist = Integer.MAX_VALUE;
        int bestRel = Integer.MAX_VALUE;

        if (actionUnitA >= 0 && actionUnitB >= 0 && !hasLink(actionUnitA, actionUnitB)) {
            Unit a = units[actionUnitA];
            Unit b = units[actionUnitB];

            // Flag 0x20 on either unit rules the pair out and drops the pending selection.
            boolean blocked = ((a.flags | b.flags) & 0x20) != 0;

            if (blocked) {
                actionUnitA = -1;
                actionUnitB = -1;
            } else {
                // Clearing the low 6 bits groups distances into steps of 64 (130 and 190 both
                // become 128), so near-equal distances tie and rel decides.
                int lineDist = segmentDistance(x, y, a.x, a.y, b.x, b.y) & 0xFFFFFFC0;
                int hx = x - segmentHitX >> 5;
                int hy = y - segmentHitY >> 5;
                int lx = a.x - b.x >> 5;
                int ly = a.y - b.y >> 5;

                // Squared length in units of 1024 raw per axis; the 64*200 limit keeps pairs
                // shorter than about 113 of those units.
                int len = lx * lx + ly * ly >> 10;

                if (len < 64 * 200) {
                    int rel = len == 0 ? 0 : (hx * lx + hy * ly >> 10) * (hx * lx + hy * ly >> 10) / len;
                    bestDist = lineDist;
                    bestRel = rel;
                    actionLink = -1;
                }
            }
        }
        for (int index = 0; index < levelLinkCount; ++index) {

            if (links[index].removed)continue;

            int dist = linkDistance(index, x, y) & 0xFFFFFFC0;
            if (dist > bestDist)continue;

            int bdx = x - closestLinkPointX >> 5;
            int bdy = y - closestLinkPointY >> 5;
            int blen = bdx * bdx + bdy * bdy;

            // A negative sum means the squares overflowed int, so the candidate is skipped rather
            // than ranked.
            if (blen < 0)continue;
            blen = isqrt(blen);

            // Dividing the offset shifted up by 5 by the root of the squared, down-shifted offset
            // gives a direction scaled to about 1024. The >>10 in rel brings the dot product back
            // to unit scale.
            int bx = blen == 0 ? 0 : (x - closestLinkPointX << 5) / blen;
            int by = blen == 0 ? 0 : (y - closestLinkPointY << 5) / blen;
            Unit from = units[links[index].nodeA];
            Unit to = units[links[index].nodeB];
            int dx = from.x - to.x >> 5;
            int dy = from.y - to.y >> 5;
            int len = links[index].restLength >> 10;
            int rel = len == 0 ? 0 : (dx * bx + dy * by >> 10) * (dx * bx + dy * by >> 10) / len;
            // Later candidates replace earlier ones only if strictly better, so the first one
            // found wins an exact tie.
            if (dist < bestDist || dist == bestDist && rel < bestRel) {
                bestDist = dist;
                bestRel = rel;
                actionLink = index;
                actionUnitA = links[actionLink].nodeA;
                actionUnitB = links[actionLink].nodeB;
            }
        }
        // Triangle pairs are only offered around a link that won above. Each endpoint in turn
        // pairs the opposite endpoint with its own neighbours.
        if (actionLink >= 0) {
            for (int index = 0; index < 2; ++index) {
                int from = index == 0 ? actionUnitA : actionUnitB;
                int to = index == 0 ? actionUnitB : actionUnitA;
                for (int neighbourIndex = from * 15; neighbourIndex < from * 15 + 15 && linkNeighbours[neighbourIndex] != -1; ++neighbourIndex) {
                    int node = linkNeighbours[neighbourIndex];

                    if (units[node].removed)continue;
                    Unit t = units[to];
                    Unit c = units[node];
                    // Skips a pair that is one unit, already linked, or carries flag 0x20.
                    if (to == node || hasLink(to, node)
                            || ((t.flags | c.flags) & 0x20) != 0) continue;
                    int dist = segmentDistance(x, y, t.x, t.y, c.x, c.y) & 0xFFFFFFC0;
                    if (dist > bestDist) continue;
                    int hx = x - segmentHitX >> 5;
                    int hy = y - segmentHitY >> 5;
                    int hlen = hx * hx + hy * hy;
                    if (hlen < 0) continue;
                    hlen = isqrt(hlen);

                    int hitDirX = hlen == 0 ? 0 : (x - segmentHitX << 5) / hlen;
                    int hitDirY = hlen == 0 ? 0 : (y - segmentHitY << 5) / hlen;
                    int ox = t.x - c.x >> 5;
                    int oy = t.y - c.y >> 5;
                    int lengthSq = ox * ox + oy * oy >> 10;
                    if (lengthSq < 64 * 200) {
                        int rel = 0;
                        if (lengthSq != 0) {
                            int projection = ox * hitDirX + oy * hitDirY >> 10;
                            // большие значения уменьшаются заранее, чтобы не переполнить int
                            if (abs(projection) > 45000) {
                                // Both branches give about ank*ank/loal/32. For example ank =
                                // 64000 gives half = 2000 and half*half = 4,000,000, well inside
                                // int.
                                int half = projection >> 5;
                                if (lengthSq >> 5 != 0) {
                                    rel = half * half / (lengthSq >> 5);
                                } else {
                                    rel = half * half / lengthSq << 5;
                                }
                            } else {
                                rel = projection * projection / lengthSq;
                            }
                        }
                        if (dist < bestDist || dist == bestDist && rel < bestRel) {
                            bestDist = dist;
                            bestRel = rel;
                            actionLink = findLink(to, node);
                            actionUnitA = to;
                            actionUnitB = node;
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
        if (keyCursorActive) {
            updateAction(keyCursorX, keyCursorY);
        } else {
            updateAction(touchWorldX, touchWorldY);
        }
    }


    /**
     * Определяет тип действия и пару юнитов для точки (x, y)
     */
    private static void updateAction(int x, int y) {
        actionPointX = x;
        actionPointY = y;
        findTarget(x, y);
        // actionType ends as 0 (nothing), 1 (pair already linked), 2 (new link between the pair)
        // or 4 (action on the existing link near the point).
        if (actionUnitA >= 0 && actionUnitB >= 0) {
            int pairLink = findLink(actionUnitA, actionUnitB);
            pointerActionType = actionUnitA < 0 || actionUnitB < 0 || pairLink < 0 ?
                    2 : 1;
            int linkReach;
            if (gamePaused) {
                linkReach = 10;
            } else {
                linkReach = 20;
            }

            // linkDistance is compared with the square of 10 or 20, so closeRange halves the
            // reach.
            if (actionLink >= 0 && linkDistance(actionLink, x, y) < linkReach * linkReach) {
                if (pointerActionType != 2) {
                    actionUnitA = links[actionLink].nodeA;
                    actionUnitB = links[actionLink].nodeB;
                    pointerActionType = 4;
                }
            } else if (actionLink >= 0 && ((links[actionLink].flags & 4) != 0 ||
                    ((units[actionUnitA].flags |
                            units[actionUnitB].flags) & 0x20) != 0)) {
                pointerActionType = 0;
            }


            boolean foundTriangle = false;
            // Tests whether the point lies inside a triangle made by the linked pair and a
            // neighbour. If so, it offers the shortest missing side of that triangle as a new
            // link. If all three sides exist, actionType stays 0.
            if (pointerActionType == 1) {
                int k = actionUnitA;
                int j = actionUnitB;
                int i = findLink(k, j);
                int bestDistance = Integer.MAX_VALUE;
                for (int endpoint = 0; endpoint < 2; ++endpoint) {
                    int from = endpoint == 0 ? k : j;
                    for (int neighbourIndex = from * 15; neighbourIndex < from * 15 + 15 && linkNeighbours[neighbourIndex] != -1; ++neighbourIndex) {
                        int node = linkNeighbours[neighbourIndex];
                        if (units[node].removed)continue;

                        int tx = actionPointX;
                        int ty = actionPointY;
                        int cornerC = node;
                        int cornerB = j;
                        int cornerA = k;
                        int dy = ty;
                        int dx = tx;

                        int dirX0 = units[cornerB].y - units[cornerA].y >> 5;
                        int dirY0 = units[cornerA].x - units[cornerB].x >> 5;
                        int dirX1 = units[cornerA].y - units[cornerC].y >> 5;
                        int dirY1 = units[cornerC].x - units[cornerA].x >> 5;
                        int dirX2 = units[cornerC].y - units[cornerB].y >> 5;
                        int dirY2 = units[cornerB].x - units[cornerC].x >> 5;

                        int tvx = dx - units[cornerA].x >> 5;
                        int tvy = dy - units[cornerA].y >> 5;
                        int sideAB = dirX0 * tvx + dirY0 * tvy;
                        int sideCA = dirX1 * tvx + dirY1 * tvy;
                        boolean insideTriangle = false;
                        // sideBC is only worked out when the first two edge tests agree; the point is
                        // inside only when all three signs match.
                        if (sideAB > 0 && sideCA > 0
                                || sideAB < 0 && sideCA < 0) {
                            int sideBC = dirX2 * (dx - units[cornerB].x >> 5) + dirY2 * (dy - units[cornerB].y >> 5);
                            insideTriangle = sideAB > 0 && sideCA > 0 && sideBC > 0 ||
                                    sideAB < 0 && sideCA < 0 && sideBC < 0;
                        }
                        if (!insideTriangle) {
                            continue;
                        }
                        int linkBC = findLink(j, node);
                        int o2 = findLink(k, node);
                        foundTriangle = true;
                        pointerActionType = 0;
                        if (i < 0) {
                            int candidateDistance = distanceSq(k, j);
                            if (candidateDistance < bestDistance) {
                                bestDistance = candidateDistance;
                                actionUnitA = k;
                                actionUnitB = j;
                                pointerActionType = 2;
                            }
                        }
                        if (linkBC < 0) {
                            int candidateDistance = distanceSq(j, node);
                            if (candidateDistance < bestDistance) {
                                bestDistance = candidateDistance;
                                actionUnitA = j;
                                actionUnitB = node;
                                pointerActionType = 2;
                            }
                        }
                        if (o2 < 0) {
                            int candidateDistance = distanceSq(k, node);
                            if (candidateDistance < bestDistance) {
                                bestDistance = candidateDistance;
                                actionUnitA = k;
                                actionUnitB = node;
                                pointerActionType = 2;
                            }
                        }
                    }
                }
            }
            if (actionUnitA >= 0 && actionUnitB >= 0) {

                if (pointerActionType == 2) {

                    int i = units[actionUnitA].x - units[actionUnitB].x >> 10;
                    int j = units[actionUnitA].y - units[actionUnitB].y >> 10;
                    int linkRayResult = castRay(units[actionUnitA].x, units[actionUnitA].y,
                            units[actionUnitB].x, units[actionUnitB].y, false);
                    // A new link is refused when it is too long (150*128 in units of 1024 raw,
                    // squared) or castRay reports 1 or 10 along it. The code then falls back to
                    // the nearest link, or else the best clear pair.
                    boolean linkRejected = i * i + j * j > 150 * 128
                            || linkRayResult == 1
                            || linkRayResult == 10;
                    if (linkRejected) {
                        actionLink = findNearestLink(x, y);

                        if (actionLink >= 0) {
                            actionUnitA = links[actionLink].nodeA;
                            actionUnitB = links[actionLink].nodeB;
                            pointerActionType = 1;
                        } else {
                            int bestDistance = Integer.MAX_VALUE;
                            int bestUnitA = -1, o2 = -1;
                            // Checks every pair of active units without flag 8. Pairs must be
                            // short enough with castRay result 0, and the winner is the one whose
                            // segment is closest to (-aimX, -aimY).
                            for (int n = 0; n < levelUnitCount; ++n) {
                                if (units[n].removed || (units[n].flags & 8) != 0) continue;
                                for (int o = n + 1; o < levelUnitCount; ++o) {
                                    if (units[o].removed || (units[o].flags & 8) != 0) continue;
                                    int pairDx = units[n].x - units[o].x >> 10;
                                    int pairDy = units[n].y - units[o].y >> 10;
                                    if (pairDx * pairDx + pairDy * pairDy < 150 * 128) {
                                        int pairRayResult = castRay(units[n].x, units[n].y, units[o].x, units[o].y, false);
                                        if (pairRayResult == 0) {
                                            int candidateDistance = segmentDistance(-pointerWorldX, -pointerWorldY, units[n].x,
                                                    units[n].y, units[o].x, units[o].y);
                                            if (candidateDistance < bestDistance) {
                                                bestDistance = candidateDistance;
                                                bestUnitA = n;
                                                o2 = o;
                                            }
                                        }
                                    }
                                }
                            }
                            if (bestUnitA != -1 && o2 != -1) {
                                actionUnitA = bestUnitA;
                                actionUnitB = o2;
                                pointerActionType = 1;
                            } else {
                                actionUnitB = -1;
                                actionUnitA = -1;
                                pointerActionType = 0;
                            }
                        }
                    }
                }

                if (foundTriangle && pointerActionType == 1) {
                    pointerActionType = 4;
                }

                if (actionUnitA >= 0 && actionUnitB >= 0 && pointerActionType == 2) {
                    // When both units carry flag 1, a new link becomes an action on the pair
                    // instead.
                    if ((units[actionUnitA].flags & 1) != 0 &&
                            (units[actionUnitB].flags & 1) != 0) {
                        pointerActionType = 1;
                    }
                }

                if (pointerActionType == 1) {
                    if (!gamePaused) {
                        // Steer first, then clamp. The clamp must run after enforceMinimumLinkAngle, which
                        // can move the point to any distance.
                        enforceMinimumLinkAngle();
                        clampTargetToLink();
                        if (actionUnitA >= 0 && actionUnitB >= 0) {
                            Unit a = units[actionUnitA];
                            Unit b = units[actionUnitB];
                            int midX = a.x + b.x >> 1;
                            int midY = a.y + b.y >> 1;
                            // A ray from the pair's midpoint to the target stops at the first
                            // blocking result. The target moves to the hit point and then one unit
                            // back toward the midpoint, so it doesn't lie on the hit cell.
                            int midpointRayResult = castRay(midX, midY, actionPointX, actionPointY, true);
                            boolean hit = midpointRayResult == 1 || midpointRayResult == 10 || midpointRayResult == 5 || midpointRayResult == 3 || midpointRayResult == 2 || midpointRayResult == 4;
                            if (hit) {
                                actionPointX = rayHitX;
                                actionPointY = rayHitY;
                                int ox = actionPointX - midX;
                                int oy = actionPointY - midY;
                                if (ox > 0) actionPointX--;
                                if (oy > 0) actionPointY--;
                                if (ox < 0) actionPointX++;
                                if (oy < 0) actionPointY++;
                            }
                        }
                        clampTargetToLink();
                    }
                    actionLink = findNearestLink(actionPointX, actionPointY);
                    if (actionLink > -1) {
                        int nearestLinkDistance = linkDistance(actionLink, actionPointX, actionPointY);
                        // A target within 4 of an existing link cancels the action.
                        if (nearestLinkDistance <= 4) {
                            pointerActionType = 0;
                        }
                    }
                    if (actionUnitA >= 0 && actionUnitB >= 0) {
                        int i = units[actionUnitA].x - actionPointX >> 5;
                        int j = units[actionUnitA].y - actionPointY >> 5;
                        // z is the cross product of the two unit offsets from the target, i.e.
                        // twice the triangle area. Under 4500 means the target is almost on the
                        // line through the pair.
                        int z = i * (units[actionUnitB].y - actionPointY >> 5) + j * (actionPointX - units[actionUnitB].x >> 5);
                        int doubleArea = Math.abs(z);
                        if (doubleArea < 50 * 90) {

                            if ((units[actionUnitA].flags & 1) != 0 &&
                                    (units[actionUnitB].flags & 1) != 0) {
                                pointerActionType = 0;
                            } else if (!searchPath(actionUnitA, actionUnitB)) {
                                pointerActionType = 2;
                            } else {
                                pointerActionType = 4;
                            }
                        }
                    }
                }

                if (pointerActionType == 4) {
                    if ((links[findLink(actionUnitA, actionUnitB)].flags & 2) != 0)
                        pointerActionType = 0;
                }

                if (pointerActionType == 2) {
                    if (hasLink(actionUnitA, actionUnitB)) {
                        pointerActionType = 0;
                    }
                }
            }
        } else {
            actionUnitB = -1;
            actionUnitA = -1;
        }

        // Flag 0x20 blocks types 1 and 2 at the end. With closeRange only type 4 survives.
        if (((pointerActionType == 2 || pointerActionType == 1) && actionUnitA >= 0 && actionUnitB >= 0
                && ((units[actionUnitA].flags | units[actionUnitB].flags) & 0x20) != 0) ||
                gamePaused && pointerActionType != 4) {
            pointerActionType = 0;
        }
    }

    /**
     * Pulls the target onto a circle of radius 80 (in units of 1024 raw) around the pair's
     * midpoint when it lies outside. Taking sqrtBinary as the square root, ox = 100, oy = 0 gives
     * i = 10000, a factor of 819 and an offset of 81900.
     */
    private static void clampTargetToLink() {
        int midX = units[actionUnitA].x + units[actionUnitB].x >> 1;
        int midY = units[actionUnitA].y + units[actionUnitB].y >> 1;
        int ox = actionPointX - midX >> 10;
        int oy = actionPointY - midY >> 10;
        int i = ox * ox + oy * oy;
        if (i > 80 * 80) {
            int len = sqrtBinary(i);

            if (len == 0)
                len = 1;

            len = 320 * 256 / len;

            actionPointX = midX + ox * len;
            actionPointY = midY + oy * len;
        }
    }

    /**
     * Поворачивает точку действия вокруг концов соединения к допустимому углу
     */
    private static void enforceMinimumLinkAngle() {
        int linkDx = units[actionUnitA].x - units[actionUnitB].x;
        int linkDy = units[actionUnitA].y - units[actionUnitB].y;
        int orientation = computeAngle(actionPointX - units[actionUnitA].x >> 10,
                actionPointY - units[actionUnitA].y >> 10);
        int angle = steerAngle(orientation, 96, linkDx, linkDy);
        boolean snap = angle != orientation;
        // The table has 512 steps per turn; +128 reads it a quarter turn ahead for the second
        // axis. y is subtracted, so angles grow against the screen's y axis.
        int x = sineValues[angle & 511];
        int y = sineValues[(angle + 128) & 511];
        int offsetX = actionPointX - units[actionUnitA].x >> 10;
        int offsetY = actionPointY - units[actionUnitA].y >> 10;
        int i = offsetX * offsetX + offsetY * offsetY;
        int len = sqrtBinary(i);

        actionPointX = units[actionUnitA].x + (x * len >> 4);
        actionPointY = units[actionUnitA].y - (y * len >> 4);

        // The second endpoint is only tried when steering around the first left the angle
        // unchanged.
        if (!snap) {
            int orientation2 = computeAngle(actionPointX - units[actionUnitB].x >> 10,
                    actionPointY - units[actionUnitB].y >> 10);
            angle = steerAngle(orientation2, 96, -linkDx, -linkDy);
            x = sineValues[angle & 511];
            y = sineValues[(angle + 128) & 511];
            offsetX = actionPointX - units[actionUnitB].x >> 10;
            offsetY = actionPointY - units[actionUnitB].y >> 10;
            i = offsetX * offsetX + offsetY * offsetY;
            len = sqrtBinary(i);
            actionPointX = units[actionUnitB].x + (x * len >> 4);
            actionPointY = units[actionUnitB].y - (y * len >> 4);
        }
    }

    /**
     * Обновляет цель действия под курсором и проверяет, достаточно ли она близка
     */
    private static void pickTargetAndCheckReach() {
        // Runs only in actionMode 1 or with the camera locked, and only while cooldown is 0.
        if ((pointerPressMask == 1 || keyCursorActive) && currentGameMode == 0) {
            int hx = keyCursorActive ? keyCursorX : touchWorldX;
            int hy = keyCursorActive ? keyCursorY : touchWorldY;

            if (pointerActionType != 3) {
                // Squared reach limits: 36864 = 192*192 with the camera locked, 20736 = 144*144
                // otherwise.
                int reachLimit = keyCursorActive ? 36864 : 20736;

                boolean shield;
                int savedLink = actionLink;

                findNearestUnits(hx, hy);
                // The shield mode needs a unit with flag 0x20 and holdTime 0 within 50 (units of
                // 1024 raw) of the point. The unit moves to actionThird and actionType becomes 3.
                if (actionUnitA < 0 || (units[actionUnitA].flags & 0x20) == 0
                        || units[actionUnitA].holdTime != 0) {
                    shield = false;
                } else {
                    int ox = units[actionUnitA].x - hx >> 5;
                    int oy = units[actionUnitA].y - hy >> 5;
                    int unitDistanceSq = ox * ox + oy * oy;
                    shield = unitDistanceSq >> 10 < 50 * 50;
                }
                int len = Integer.MAX_VALUE;
                if (shield) {
                    int ox = units[actionUnitA].x - hx >> 5;
                    int oy = units[actionUnitA].y - hy >> 5;
                    int lengthSq = ox * ox + oy * oy;
                    actionLink = -1;
                    attackSourceUnit = actionUnitA;
                    actionUnitA = -1;
                    pointerActionType = 3;
                    len = lengthSq >> 10;
                } else {
                    findTarget(hx, hy);
                    if (actionUnitA != -1 && actionUnitB != -1) {
                        Unit a = units[actionUnitA];
                        Unit b = units[actionUnitB];
                        len = segmentDistance(hx, hy, a.x, a.y, b.x, b.y);
                        // findTarget overwrites linkHit, so the value from before this call is put
                        // back.
                        actionLink = savedLink;
                    }
                }

                int orientationX = hx - units[playerUnitIndex].x >> 10;
                // The y offset of 30720 moves the reference point off the player unit. A target
                // within 50 of it counts as too close, like one beyond reach.
                int orientationY = hy - (units[playerUnitIndex].y + 30720) >> 10;
                if (len > reachLimit ||
                        orientationX * orientationX + orientationY * orientationY <= 2500) {
                    hardMode = false;
                    if (!keyCursorActive)
                        setTouchTarget(touchScreenX, touchScreenY);
                } else {
                    hardMode = true;
                }
            } else {
                findNearestUnits(hx, hy);
                int orientationX = units[attackSourceUnit].x - hx >> 5;
                int orientationY = units[attackSourceUnit].y - hy >> 5;
                int lengthSq = orientationX * orientationX + orientationY * orientationY;
                int len = lengthSq >> 10;

                // In mode 3 a second unit counts only without flag 0x20 and within 50 of the
                // point. len then measures it from actionThird, and beyond 500 squared the pick is
                // dropped.
                if (actionUnitA >= 0 && (units[actionUnitA].flags & 0x20) == 0) {
                    int unitDx = units[actionUnitA].x - hx >> 5;
                    int unitDy = units[actionUnitA].y - hy >> 5;
                    if (unitDx * unitDx + unitDy * unitDy >> 10 < 50 * 50) {
                        int sourceDx = units[actionUnitA].x - units[attackSourceUnit].x >> 5;
                        int sourceDy = units[actionUnitA].y - units[attackSourceUnit].y >> 5;
                        lengthSq = sourceDx * sourceDx + sourceDy * sourceDy;
                        len = lengthSq >> 10;
                    } else {
                        actionUnitA = -1;
                    }
                } else {
                    actionUnitA = -1;
                }
                if (len > 500 * 500) {
                    actionUnitA = -1;
                }
            }
        }
    }

    private static void applyPointerAction() {
        boolean ok = false;
        if (hardMode) {
            if (pointerActionType == 1) {
                // Action 1 spends two moves, adding a unit and two links, so it needs at least two
                // moves left.
                if (actionUnitA >= 0 && actionUnitB >= 0 && movesUsed + 1 < moveBudget) {
                    movesUsed += 2;
                    shopTimer = 0;
                    // fadeAmount restarts its pulse only when the remaining-move count actually
                    // changes.
                    if (shownMovesLeft != moveBudget - movesUsed) {
                        shopMoney = 0x10000;
                    }
                    shownMovesLeft = moveBudget - movesUsed;
                    int newUnit = addUnit(actionPointX, actionPointY);
                    addLink(actionUnitA, newUnit);
                    addLink(newUnit, actionUnitB);
                    units[newUnit].lastTouched = levelTimeMs;
                    updateUnit(newUnit, 0);
                    spawnLinkEffect(actionUnitA, newUnit);
                    spawnLinkEffect(actionUnitB, newUnit);
                    ok = true;
                    playCommandSound(1106, false);
                    flashCursor();
                }
                // A shake signals that moves have run out: either the action succeeded and used
                // the last one, or it failed with fewer than two left.
                if ((ok && movesUsed >= moveBudget) || (!ok && (movesUsed + 1) >= moveBudget)) {
                    npcY = 0x10000;
                }
            } else if (pointerActionType == 2) {
                if (actionUnitA >= 0 && actionUnitB >= 0 && movesUsed < moveBudget) {
                    int link = addLink(actionUnitA, actionUnitB);
                    if (link >= 0) {
                        units[actionUnitA].lastTouched = levelTimeMs;
                        units[actionUnitB].lastTouched = levelTimeMs;
                        updateUnit(actionUnitA, 0);
                        updateUnit(actionUnitB, 0);
                        // A link touching a unit flagged 0x20 counts as an attack. It is marked
                        // with flag 4 and uses no move.
                        if (((units[actionUnitA].flags | units[actionUnitB].flags) & 0x20) != 0) {
                            attackLinkCount++;
                            links[link].flags |= 4;
                        }
                        else {
                            movesUsed++;
                            shopTimer = 0;
                            if (shownMovesLeft != moveBudget - movesUsed) {
                                shopMoney = 0x10000;
                            }
                            shownMovesLeft = moveBudget - movesUsed;
                        }
                        ok = true;
                    }
                    // The wave, sound and cursor flash run even when addLink rejected the link.
                    spawnLinkEffect(actionUnitA, actionUnitB);
                    playCommandSound(1106, false);
                    flashCursor();
                }
                if (movesUsed >= moveBudget) {
                    npcY = 0x10000;
                }
            } else if (pointerActionType == 4) {
                int link = findLink(actionUnitA, actionUnitB);
                // Links carrying flag 1 cannot be removed.
                if (link >= 0 && (links[link].flags & 1) == 0) {
                    // Removing an ordinary link refunds a move, and removing an attack link
                    // refunds an attack. alertLevel is zeroed by every add and set to 800 by every
                    // removal.
                    if ((links[link].flags & 4) == 0) {
                        movesUsed--;
                        // levelIndex2 is bumped only while alertLevel is still positive.
                        if (shopTimer > 0) {
                            shownMovesLeft++;
                            shopOpen = true;
                            shopMoney = 0x10000;
                        }
                        shopTimer = 800;
                    }
                    else {
                        attackLinkCount--;
                    }
                    removeLink(link, true, true);
                    int first = actionUnitA;
                    int second = actionUnitB;
                    boolean locked = (links[link].flags & 4) != 0;
                    boolean strong = units[first].contactPressure > 1024 && units[second].contactPressure > 1024;
                    // The midpoint of the two ends is shifted by the scroll, scaled by 18 >>
                    // tileShift and centred on x 120; the final << 16 >> 16 wraps the sum into the
                    // signed 16-bit range. With midpoint 0 and scroll 0 this gives 120.
                    int screenX = ((((units[first].x + units[second].x) >> 1) + scrollOffsetX) * 18 >> cellSizeShift) + 120 << 16 >> 16;
                    // World y grows upward, so it is negated before centring on 118, and a point
                    // above the scroll origin lands above row 118.
                    int screenY = (-(((units[first].y + units[second].y) >> 1) + scrollOffsetY) * 18 >> cellSizeShift) + 118 << 16 >> 16;
                    // When both ends are stronger than 1024, series 0 is emitted three times;
                    // otherwise series 1 is emitted once.
                    spawnEffectLine(strong ? 0 : 1, strong ? 3 : 1, first, second, 4, false);
                    if (!locked) {
                        spawnLayerEffect(0, (byte) 5, -1, screenX, screenY);
                    }
                    playCommandSound(1107, false);
                    vibrate(100);
                    flashCursor();
                }
            }
            else if (pointerActionType == 3 && actionUnitA >= 0 && ((units[attackSourceUnit].flags | units[actionUnitA].flags) & 0x20) != 0) {
                int link = addLink(attackSourceUnit, actionUnitA);
                if (link >= 0) {
                    units[attackSourceUnit].lastTouched = levelTimeMs;
                    units[actionUnitA].lastTouched = levelTimeMs;
                    updateUnit(actionUnitA, 0);
                    attackLinkCount++;
                    links[link].flags |= 4;
                    links[link].strength >>= 2;
                    spawnEffectLine(2, 1, attackSourceUnit, actionUnitA, 10, false);
                    playCommandSound(1106, false);
                    flashCursor();
                }
            }
        }
        // Click 32772 is posted only on the action that brings movesUsed exactly to moveBudget.
        if (ok) {
            actionsTaken++;
            if (movesUsed == moveBudget) {
                startScriptEvent(32772);
            }
        }
    }

    // Fresh links pull their two ends together with a decaying pulse for 300 ticks.
    private static void applyFreshLinkForces() {
        // Forces are rebuilt from zero on every call, so only links younger than 300 ticks
        // contribute anything.
        for (int i = 0; i < levelUnitCount; i++) {
            units[i].forceX = 0;
            units[i].forceY = 0;
        }
        for (int i = 0; i < levelLinkCount; i++) {
            if (!links[i].removed) {
                int life = levelTimeMs - links[i].angle;
                if (life > 300) {
                    continue;
                }
                Unit start = units[links[i].nodeA];
                Unit end = units[links[i].nodeB];
                int dx = end.x - start.x;
                int dy = end.y - start.y;
                // t runs from 0 to 1024 over a link's 300 ticks. For example, life 150 gives t 512
                // and a decay factor of 1024 - 512, which is half the starting amplitude.
                int t = (life << 10) / 300;
                // The index is t / 2, masked to the 512-entry range, so t 1024 wraps back to index
                // 0. The (1024 - t) factor brings the pulse to zero exactly as the link leaves the
                // window.
                int s = sineValues[(t << 3 >> 4) & 0x1ff] * (1024 - t) >> 14;
                // The force is a fifth of the decayed sine. Units with flag 1 set are left out
                // below, so they never move from these forces.
                int f = s * 200 / 1000;
                if ((start.flags & 1) == 0) {
                    start.forceX -= (dx * f) >> 10;
                    start.forceY -= (dy * f) >> 10;
                }
                if ((end.flags & 1) == 0) {
                    end.forceX += (dx * f) >> 10;
                    end.forceY += (dy * f) >> 10;
                }
            }
        }
    }

    private static void updatePointerMode() {
        int mode;
        // The game modes apply only in screen state 0 with no autoplay and no exit in progress;
        // every other case gets the plain pointer.
        if (currentGameMode == 0 && !mapOpen && !scriptRunning) {
            if (pointerPressMask != 1 && !keyCursorActive) {
                mode = MODE_POINTER;
            }
            else {
                if (gamePaused) {
                    setPointerMode(cameraLockedByTouch ? MODE_POINTER : MODE_TARGET_CELL);
                    return;
                }
                if (hardMode) {
                    switch (pointerActionType) {
                        case 0:
                            setPointerMode(MODE_POINTER);
                            return;
                        case 1:
                            // This matches the two-move cost of action 1; with fewer moves left
                            // the pointer is disabled.
                            if (moveBudget - movesUsed > 1) {
                                pointerWorldX = actionPointX;
                                pointerWorldY = actionPointY;
                                setPointerMode(MODE_DRAG_CELLS);
                                return;
                            }
                            setPointerMode(MODE_DISABLED);
                            return;
                        case 2:
                            // Action 2 costs one move, so it needs one left.
                            if (moveBudget - movesUsed > 0) {
                                setPointerMode(MODE_DRAG_MAP);
                                return;
                            }
                            setPointerMode(MODE_DISABLED);
                            return;
                        case 3:
                            if (actionUnitA >= 0) {
                                pointerWorldX = units[actionUnitA].x;
                                pointerWorldY = units[actionUnitA].y;
                            }
                            setPointerMode(MODE_DRAG_TILES);
                            return;
                        case 4:
                            setPointerMode(MODE_TARGET_CELL);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                mode = (cameraLockedByTouch ? MODE_POINTER : MODE_DISABLED);
            }
        }
        else {
            mode = MODE_POINTER;
        }
        setPointerMode(mode);
    }

    private static void finishRound() {
        switch (currentGameMode) {
            case 4:
                setSpriteFrame(6, 0, true);
                int counted = 0;
                // Only the first five cells are counted as finished.
                for (int i = 0; i < 5; i++) {
                    if (creatures[i].mode == 6) {
                        counted++;
                    }
                }
                int finished = counted;
                int engaged = countHome();
                // The checks run in this order: all finished gives 3, more than one finished out
                // of more than two gives 2... wait—gives 1, all but one engaged gives 2, and
                // otherwise 4 when none are engaged or 0.
                if (finished == creatureTotal) {
                    roundLossReason = 3;
                }
                else if (finished > 1 && creatureTotal > 2) {
                    roundLossReason = 1;
                }
                else if (engaged == creatureTotal - 1 && creatureTotal > 1) {
                    roundLossReason = 2;
                }
                else {
                    roundLossReason = engaged == 0 ? 4 : 0;
                }
                clearEffectSlots();
                finishLevel(false);
                break;
            case 3:
                setSpriteFrame(6, 0, true);
                clearEffectSlots();
                finishLevel(true);
                break;
            // Case 7 falls through, so it also sets hasSelection.
            case 7:
                completeGate(iconFrame, currentLevelIndex);
            default:
                isRoundOver = true;
                break;
        }
        // Every path ends in state 6.
        currentGameMode = 6;
    }

    private static void saveActiveLevel() {
        saveLevel(currentLevelIndex);
    }

    private static void setTouchTarget(int x, int y) {
        if (!scrollTrackingActive && !scriptRunning && !pickupMagnet) {
            cameraLockedByTouch = true;
            hardMode = false;
            // This maps a screen point back to world units around (120,118), with y flipped and
            // the scroll subtracted. A touch at (120,118) gives a target of (-scrollX, -scrollY).
            statsJumps = (x - 120) * cellSize / 18 - scrollOffsetX;
            statsDeaths = -(y - 118) * cellSize / 18 - scrollOffsetY;
        }
    }

    // Damps the scroll velocity and accelerates it from the held direction keys.
    private static void steerByKeys(int dt) {
        // step keeps its own cap of 64 for acceleration and displacement, while dt is capped at 32
        // only for damping.
        int step = dt;
        if (dt > 32) {
            dt = 32;
        }
        // Damping removes v*dt/64 of the velocity. At the dt cap of 32 that is half, so the
        // velocity shrinks but never flips sign. For example, v 100 with dt 32 becomes 50.
        scrollVelocityX -= (((scrollVelocityX << 6) * dt) >> 12);
        scrollVelocityY -= (((scrollVelocityY << 6) * dt) >> 12);
        if (step > 64) {
            step = 64;
        }
        // Bits 1/2 push the horizontal velocity and bits 4/8 push the vertical one, 8 per ms of
        // step each. Opposite keys held together cancel.
        if ((heldDirectionMask & 1) != 0) {
            scrollVelocityX += step << 3;
        }
        if ((heldDirectionMask & 2) != 0) {
            scrollVelocityX -= step << 3;
        }
        if ((heldDirectionMask & 4) != 0) {
            scrollVelocityY -= step << 3;
        }
        if ((heldDirectionMask & 8) != 0) {
            scrollVelocityY += step << 3;
        }
        // Any held direction key releases the camera lock that setTouchTarget sets.
        if ((heldDirectionMask & 0xf) != 0) {
            cameraLockedByTouch = false;
        }
        int dx = scrollVelocityX * step;
        int dy = scrollVelocityY * step;
        int ox = scrollOffsetX;
        int oy = scrollOffsetY;
        setScrollPosition(scrollOffsetX + dx, scrollOffsetY + dy);
        // If setScrollPosition leaves an axis unchanged, that axis's velocity is zeroed so it does
        // not keep building up.
        if (scrollOffsetX == ox) {
            scrollVelocityX = 0;
        }
        if (scrollOffsetY == oy) {
            scrollVelocityY = 0;
        }
    }

    // Scrolls the view while the pointer rests near a screen edge.
    private static void scrollNearScreenEdge(int dt) {
        if (keyCursorX == 0 || cameraLockedByTouch) {
            return;
        }
        // With dt capped at 64 the damping can remove the whole velocity (64*64 >> 12 = 1) but
        // never more.
        if (dt > 64) {
            dt = 64;
        }
        scrollVelocityX -= (((scrollVelocityX << 6) * dt) >> 12);
        scrollVelocityY -= (((scrollVelocityY << 6) * dt) >> 12);
        int px = pointerCurrentX;
        int py = pointerCurrentY;
        // The push is proportional to how far the pointer is inside the 14-pixel border, scaled by
        // 181/256. For example, px 4 with dt 16 adds 16*10*181 >> 8 = 113.
        if (px < 14) {
            scrollVelocityX += dt * (14 - px) * 181 >> 8;
        }
        if (px > 226) {
            scrollVelocityX -= dt * (px - 226) * 181 >> 8;
        }
        // The vertical signs are the reverse of the horizontal ones, so pointing near the top
        // lowers exitTimer2.
        if (py < 14) {
            scrollVelocityY -= dt * (14 - py) * 181 >> 8;
        }
        if (py > 223) {
            scrollVelocityY += dt * (py - 223) * 181 >> 8;
        }
        int dx = scrollVelocityX * dt;
        int dy = scrollVelocityY * dt;
        int ox = scrollOffsetX;
        int oy = scrollOffsetY;
        setScrollPosition(scrollOffsetX + dx, scrollOffsetY + dy);
        if (scrollOffsetX == ox) {
            scrollVelocityX = 0;
        }
        if (scrollOffsetY == oy) {
            scrollVelocityY = 0;
        }
    }

    /**
     * Every action is reported as handled.
     */
    private static boolean handleKeyAction(int action) {
        switch (action) {
            case 6:
                boolean ok = false;
                // A shown message is acknowledged at most once; ok tells whether this press was
                // the one that did it.
                if (loadSlot == 2 && !messageDismissed) {
                    ok = true;
                    messageDismissed = true;
                }
                if (scriptRunning) {
                    if (ok) {
                        setSpriteFrame(6, 3, true);
                        scriptWaitingForInput = false;
                    }
                    return true;
                }
                switch (currentGameMode) {
                    case 2:
                        setGameMode(0);
                        setSpriteFrame(6, 3, true);
                        startScriptEvent(-1);
                        if (!scriptRunning) {
                            setScrollTarget(-units[playerUnitIndex].x, -units[playerUnitIndex].y);
                        }
                        return true;
                    case 3:
                    case 4:
                        roundEndDelay = 0;
                        return true;
                    default:
                        return true;
                }
            case 1:
            case 2:
                if (currentGameMode == 0) {
                    setGameMode(1);
                    startScriptEvent(32768);
                } else {
                    allCellsHome = false;
                    setGameMode(0);
                }
                return true;
            case 0:
                menuTimer = 2;
                leaveLevelToMenu(true);
                switchUsed = true;
                return true;
            case 3:
                setSpriteFrame(9, 2, true);
                setPaused(true);
                updatePointerMode();
                return true;
            case 4:
                setSpriteFrame(8, 2, true);
                setPaused(false);
                updatePointerMode();
                return true;
        }
        return true;
    }

    private static void advanceStatusTextSlide(int dt) {
        // At 120 per ms the meter fills 0x10000 in about 546 ms.
        if (statusTextProgress < 0x10000) {
            statusTextProgress += dt * 120;
            if (statusTextProgress >= 0x10000) {
                statusTextProgress = 0x10000;
            }
        }
    }

    private static void drawStatusText() {
        String text;
        switch (rumbleStrength) {
            case 0:
                text = texts[238];
                break;
            case 1:
                text = texts[239];
                break;
            case 2:
                text = texts[240];
                break;
            case 3:
                text = texts[241];
                break;
            case 4:
                text = texts[241];
                break;
            case 5:
                text = texts[243];
                break;
            case 6:
                text = texts[244];
                break;
            default:
                text = "Error!";
        }
        // Sine entries are read with 0x4000 as one. An entry of 0x4000 puts the text at x 120; an
        // entry of 0 puts it 240 pixels further right.
        drawText(4, text, 120 + ((240 * (0x4000 - sineValues[(statusTextProgress >> 9) & 0x01ff])) >> 14), 118, 17);
    }

    private static void checkAutoPrompt() {
        if (scriptRunning)
            return;
        if (gamePaused) {
            if (movesUsed != 0 || attackLinkCount != 0)
                return;
            if (getSpriteFrame(3) == 1) {
                setSpriteFrame(3, 3, true);
            }
            setSpriteFrame(8, 2, true);
            setPaused(false);
            updatePointerMode();
            countdownActive = true;
            hardMode = false;
        } else if (movesUsed != 0 || attackLinkCount != 0) {
            if (getSpriteFrame(3) == 0) {
                setSpriteFrame(3, 2, true);
            }
        } else if (getSpriteFrame(3) == 1) {
            setSpriteFrame(3, 3, true);
        }
    }

    private static void updateEffects(int dt) {
        boolean active = false;
        // Effects 16 and 17 run only when fastForward is set and effectBlock is non-negative;
        // anything else resets effectFrame.
        switch (pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0) {
            case 16:
                active = true;
                if (!mapOpen) {
                    if (dropGameActive) {
                        iconBlinkTimer -= dt;
                        // iconBlinkTimer may run 250 ms past zero before it is rerolled from 200 plus
                        // a random remainder below 3000.
                        if (iconBlinkTimer < -250) {
                            iconBlinkTimer = 200 + nextRandom() % 3000;
                        }
                        if (exitTimer > 0) {
                            exitTimer -= dt;
                            break;
                        }
                        // Falls with growing speed and bounces back at half speed until no bounces are left.
                        if (dropPosition < 0x40000) {
                            dropSpeed += dt << 1;
                            dropPosition += dt * dropSpeed;
                            if (dropPosition >= 0x40000) {
                                dropPosition = 0x40000;
                                landingBurstPending = true;
                                // Each landing uses up one bounce. The last landing leaves
                                // dropHeight at 0x40000, and later ticks fall through to the idle
                                // timer.
                                if (--bouncesLeft > 0) {
                                    // The bounce reverses the speed and halves it (<< 7 >> 8). The
                                    // height is nudged just below 0x40000 so the next tick takes
                                    // the falling branch again.
                                    dropSpeed = -(dropSpeed << 7 >> 8);
                                    dropPosition--;
                                }
                            }
                            break;
                        }
                        sparkleCountdown -= dt;
                        if (sparkleCountdown < 0) {
                            // The idle trigger fires again after a random 0 to 511 ms.
                            sparkleCountdown = nextRandom() & 0x1ff;
                            demoPlaying = true;
                        }
                    }
                }
                break;
            case 17:
                active = true;
                if (!mapOpen) {
                    switch (resultStage) {
                        case 0:
                            resultStageTimer -= dt;
                            if (resultStageTimer <= 0) {
                                setResultStage(1, false);
                            }
                            break;
                        case 1:
                            resultBarProgress += dt * 120;
                            if (resultBarProgress >= 0x10000) {
                                resultBarProgress = 0x10000;
                                setResultStage(2, false);
                            }
                            break;
                        case 2:
                            if (starsRevealed < resultStarCount) {
                                // At 250 per ms one slot is revealed roughly every 262 ms. Only
                                // the first revealEarned slots send an effect, and the rest pass
                                // silently.
                                brightness += dt * 250;
                                if (brightness >= 0x10000) {
                                    if (starsRevealed < earnedStarCount) {
                                        pendingResultEffect = 1;
                                        resultEffectIndex = language++;
                                        playCommandSound(1028, false);
                                    }
                                    brightness = 0;
                                    starsRevealed++;
                                }
                            } else {
                                setResultStage(3, false);
                            }
                            break;
                        case 3:
                            resultStageTimer -= dt;
                            if (resultStageTimer < 0) {
                                levelSkip = true;
                                pendingResultEffect = 2;
                                setResultStage(4, false);
                                playCommandSound(1114, false);
                            }
                            break;
                        case 4:
                            resultStageTimer -= dt;
                            if (resultStageTimer < 0) {
                                if (displayedRating < levelScore) {
                                    displayedRating = levelScore;
                                    pendingResultEffect = 2;
                                    ratingIconShake = 0x10000;
                                    playCommandSound(1071, false);
                                }
                                setResultStage(5, false);
                                // Each hint bit in hintFlags is set the first time its banner is
                                // queued, so a banner appears once per save.
                                if ((progress.hintFlags & 0x00100000) == 0) {
                                    hintBannerPending = true;
                                    hintBannerDelay = 500;
                                    hintBannerTextId = 0xca;
                                    progress.hintFlags |= 0x00100000;
                                } else if (newTopRating && (progress.hintFlags & 0x00200000) == 0) {
                                    hintBannerPending = true;
                                    hintBannerDelay = 500;
                                    hintBannerTextId = 0xcb;
                                    progress.hintFlags |= 0x00200000;
                                }
                            }
                            break;
                        case 5:
                            resultStageTimer -= dt;
                            if (resultStageTimer < 0) {
                                if (difficulty == 0) {
                                    parTipShown = true;
                                    pendingResultEffect = 4;
                                    playCommandSound(1114, false);
                                }
                                difficulty += dt * 120;
                                if (difficulty >= 0x10000) {
                                    difficulty = 0x10000;
                                    setResultStage(6, false);
                                }
                            }
                            break;
                        case 6:
                            resultStageTimer -= dt;
                            if (resultStageTimer < 0) {
                                resultStageTimer = 0x78;
                                // The tally steps down one count every 0x78 ms until it reaches
                                // tallyStart - tallySpent. Each step restarts the shake.
                                if (tallyCount == resultMoveBudget - resultMovesUsed) {
                                    setResultStage(7, false);
                                    break;
                                } else {
                                    pendingResultEffect = 8;
                                    resultEffectIndex = tallyCount;
                                    resultStageTimer = 0x78;
                                    playCommandSound(1106, false);
                                    tallyShake = 0x10000;
                                    tallyCount--;
                                }
                            }
                            break;
                        case 7:
                            resultStageTimer -= dt;
                            if (resultStageTimer < 0) {
                                timeMedalShown = true;
                                pendingResultEffect = 5;
                                ratingIconShake = 0x10000;
                                playCommandSound(1114, false);
                                setResultStage(8, false);
                                if ((progress.hintFlags & 0x00400000) == 0) {
                                    hintBannerPending = true;
                                    hintBannerDelay = 500;
                                    hintBannerTextId = 0xcd;
                                    progress.hintFlags |= 0x00400000;
                                }
                            }
                            break;
                        case 8:
                            resultStageTimer -= dt;
                            if (resultStageTimer < 0) {
                                perfectMedalShown = true;
                                pendingResultEffect = 7;
                                ratingIconShake = 0x10000;
                                playCommandSound(1103, false);
                                setResultStage(9, false);
                                if ((progress.hintFlags & 0x00800000) == 0) {
                                    hintBannerPending = true;
                                    hintBannerDelay = 500;
                                    hintBannerTextId = 0xce;
                                    progress.hintFlags |= 0x00800000;
                                }
                            }
                            break;
                        case 9:
                            resultStageTimer -= dt;
                            if (resultStageTimer < 0) {
                                // pendingClicks climbs at 100 per ms and is then clamped to
                                // tallyTarget before the stage moves on.
                                if (messageTypeProgress < messageTypeTarget) {
                                    messageTypeProgress += dt * 100;
                                } else {
                                    messageTypeProgress = messageTypeTarget;
                                    setResultStage(10, false);
                                }
                            }
                            break;
                    }
                    if (tallyShake > 0) {
                        tallyShake -= dt * 400;
                        if (tallyShake < 0) {
                            tallyShake = 0;
                        }
                    }
                    if (ratingIconShake > 0) {
                        ratingIconShake -= dt * 300;
                        if (ratingIconShake < 0) {
                            ratingIconShake = 0;
                        }
                    }
                }
                break;
            default:
                nextLevel = 0;
        }
        if (active) {
            stepAccumulator += dt;
            // tickEffects runs in fixed steps of 0x21 ms, and any leftover time carries to the
            // next frame. For example, dt 70 gives two ticks and 4 ms carried.
            while (stepAccumulator >= 0x21) {
                updateEffects();
                stepAccumulator -= 0x21;
            }
            // The hint banner waits hintBannerDelay, then shows text hintBannerTextId.
            if (hintBannerPending) {
                hintBannerDelay -= dt;
                if (hintBannerDelay <= 0) {
                    hintBannerPending = false;
                    String msg = texts[hintBannerTextId];
                    int duration = 8000;
                    // The active tile is paused and its selection dropped while the banner message
                    // is up.
                    if (dialogs[topDialogIndex].active) {
                        setDialogEnabled(dialogs[topDialogIndex], false);
                        dialogs[topDialogIndex].suspended = true;
                    }
                    showMessage(msg, duration);
                    resumeSelectionPending = true;
                    levelLoaded = false;
                }
            }
            updateMessageAnim(dt);
            if (resumeSelectionPending && !mapOpen && dialogs[topDialogIndex].active) {
                resumeSelectionPending = false;
                setDialogEnabled(dialogs[topDialogIndex], true);
                dialogs[topDialogIndex].suspended = false;
            }
            nextLevel++;
        }
    }

    /**
     * This returns false only while effect 16 or 17 is running under autoplay.
     */
    private static boolean isIdleState() {
        int effect = pageStackReady && pageStackTop >= 0 ? pageStack[pageStackTop] : 0;
        if (effect != 16 && effect != 17) {
            return true;
        }
        if (!mapOpen) {
            return true;
        }
        return false;
    }

    private static void setResultStage(int stage, boolean force) {
        // force re-runs a stage's setup even when it is already current.
        if (stage == resultStage && !force) {
            return;
        }
        resultStage = stage;
        switch (resultStage) {
            case 0:
                resultStageTimer = 1000;
                return;
            case 1:
                return;
            case 2:
                starRowShown = true;
                return;
            case 3:
                resultStageTimer = 1000;
                pendingResultEffect = 2;
                return;
            case 4:
                resultStageTimer = 2000;
                return;
            case 5:
                resultStageTimer = 1000;
                difficulty = 0;
                return;
            case 6:
                resultStageTimer = 0x78;
                if ((progress.hintFlags & 0x01000000) == 0) {
                    hintBannerPending = true;
                    // A delay of 0 makes this hint appear on the next update.
                    hintBannerDelay = 0;
                    hintBannerTextId = 0xcc;
                    progress.hintFlags |= 0x01000000;
                }
                return;
            case 7:
                // The tally stage is skipped when canScrollDown is already set or the remaining
                // count is below par.
                if (timeMedalShown || (resultMoveBudget - resultMovesUsed) < resultMoveMargin) {
                    setResultStage(8, true);
                    return;
                }
                resultStageTimer = 2000;
                return;
            case 8:
                // The stage waits 2000 ms only when canPageUp is set and canScrollUp is not yet
                // set; otherwise it goes straight to stage 9.
                if (!perfectMedalShown && hardMode) {
                    resultStageTimer = 2000;
                    return;
                }
                else {
                    setResultStage(9, true);
                    return;
                }
            case 9:
                resultStageTimer = 600;
                int level = 0;
                // deficit is how far the remaining count falls short of par, and each step past 0,
                // 2, 4, 6 and 8 raises the label by one. For example, par 10, start 12 and spent 5
                // leave 7, so the deficit is 3 and labels[198] is chosen.
                int deficit = -(resultMoveBudget - resultMovesUsed - resultMoveMargin);
                if (deficit > 0) {
                    if (deficit > 0) {
                        level += 1;
                    }
                    if (deficit > 2) {
                        level += 1;
                    }
                    if (deficit > 4) {
                        level += 1;
                    }
                    if (deficit > 6) {
                        level += 1;
                    }
                    if (deficit > 8) {
                        level += 1;
                    }
                }
                resultMessage = texts[196 + level];
                levelPaused = true;
                // The count target grows with the label length. A 16-character label gives
                // 0x20000, which takes about 1311 ms at 100 per ms.
                messageTypeTarget = 0x10000 + (resultMessage.length() << 12);
                return;
        }
    }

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
        int starsWidth = resultStarCount * 31 - 2;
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
                * (sineValues[(resultBarProgress > 32768 ? 32768 : resultBarProgress) >> 8 & 0x1ff] + (sineValues[resultBarProgress >> 7 & 0x1ff] * (65536 - resultBarProgress) >> 17)) >> 14;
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

        if (starRowShown)
        {
            int starCount = resultStarCount;
            int filledStars = language;
            int bouncingStar = starsRevealed;
            int phase = brightness;
            int starX = left + 14;

            for (int star = 0; star < starCount; star++)
            {
                int bounce = 0;
                if (star == bouncingStar)
                {
                    // A negative offset lifts the star; at a table value of 16384 the lift is 11
                    // pixels.
                    bounce = -(sineValues[phase >> 8 & 0x1ff] * 11) >> 14;
                }
                drawSprite(star < filledStars ? 637 : 636, starX, barY + bounce, 3, 0);
                if (pendingResultEffect == 1 && star == resultEffectIndex)
                {
                    emitEffectsAt(starX, barY);
                }
                starX += 31;
            }
        }

        int cursorX = left + (starsWidth + 14);

        if (levelRestart)
        {
            // icon jitters by a random amount scaled with the shake strength
            int iconX = (((nextRandom() & 0xff) * 7 >> 8) * ratingIconShake >> 16) - 3 + cursorX + 34;
            int iconY = (((nextRandom() & 0xff) * 7 >> 8) * ratingIconShake >> 16) - 3 + barY;
            int rating = displayedRating;
            boolean arrows = perfectMedalShown;

            if (rating >= 0)
            {
                // A non-negative mode picks sprites counting down from 642; a negative mode draws
                // 646 instead.
                drawSprite(642 - rating, iconX, iconY, 3, 0);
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

            if (hardMode)
            {
                drawSprite(643, iconX, iconY - 16, 3, 0);
            }

            if (pendingResultEffect == 2 || pendingResultEffect == 3 || pendingResultEffect == 5 || pendingResultEffect == 7)
            {
                // Copied first because emitEffectsAt resets effectType to 0. Type 5 then chains
                // into 9, which the tip block below consumes in this same call when showBar and
                // showTip are set.
                int type = pendingResultEffect;
                emitEffectsAt(cursorX + 34, barY);
                if (type == 5)
                {
                    pendingResultEffect = 9;
                }
            }

            if (newTopRating && displayedRating == levelScore && (resultStage & 7) == 0)
            {
                // This runs every 8th frame while the mode matches the target. With non-negative
                // random values, the sparkle lands within -24..23 pixels of the icon.
                spawnLayerEffect(0, (byte) 17, -1, iconX + (nextRandom() % 48 - 24), iconY + (nextRandom() % 48 - 24));
            }
        }

        if (levelSkip)
        {
            int barLeft = drawPanel(centerX, meterY, resultMoveBudget, sineValues[difficulty >> 9 & 0x1ff] << 2, tallyShake, tallyCount, false, 3);

            if (pendingResultEffect == 4)
            {
                // The bar is 38 + 4 pixels per unit + 5 wide and is centred on centerX; the shift
                // halves the whole sum. A barLength of 10 puts its left edge at centerX - 41.
                emitEffectsAt(centerX - (38 + (resultMoveBudget << 2) + 5 >> 1), meterY);
            }

            if (pendingResultEffect == 8)
            {
                emitEffectsAt(barLeft + (38 + (resultEffectIndex << 2) + 2), meterY);

                if (parTipShown && resultEffectIndex <= resultMoveMargin)
                {
                    // emitEffectsAt has already reset effectType to 0. Setting 9 here makes the
                    // tip block further down play its pop in the same call and then hide the tip.
                    pendingResultEffect = 9;
                    playCommandSound(1058, false);
                }
            }

            if (parTipShown)
            {
                // Cells sit at barLeft + 40 + 4 * index, and the tip marks cell cityThreshold - 1,
                // matching the effect position above. With cityThreshold 10 the tip is 76 pixels
                // in.
                int tipX = barLeft + (38 + (resultMoveMargin - 1 << 2) + 2);
                int tipY = meterY - 8;
                drawSprite(650, tipX, tipY, 33, 0);

                if (pendingResultEffect == 9)
                {
                    // The tip is one-shot: once its pop plays, it is hidden from the next frame
                    // on.
                    parTipShown = false;
                    emitEffectsAt(tipX, tipY);
                }
            }
        }

        if (levelPaused)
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
            if (messageTypeProgress == messageTypeTarget)
            {
                drawText(4, resultMessage, centerX, textY, 17);
            }
            else
            {
                // each character slides in from the right with its own delay
                int charX = centerX - (measureText(4, resultMessage) >> 1);
                int length = resultMessage.length();

                for (int index = 0; index < length; index++)
                {
                    String str = new StringBuffer().append("").append(resultMessage.charAt(index)).toString();
                    int progress;
                    // Each character starts 4096 units after the one before and needs 65536 to
                    // land, so about 16 characters move at once. With typewriterPos 8192,
                    // character 0 is at 8192, character 1 is at 4096 and the rest stay at 0.
                    if ((progress = messageTypeProgress - (index << 12)) < 0)
                        progress = 0;
                    if (progress > 65536)
                        progress = 65536;
                    // The offset is 240 pixels times (16384 - curve) / 16384, so a character
                    // reaches its resting x only once the curve reaches 16384. The curve is the
                    // same expression as the bar fill width.
                    drawText(4, str, charX + ((16384 - (sineValues[(progress > 32768 ? 32768 : progress) >> 8 & 0x1ff]
                            + (sineValues[progress >> 7 & 0x1ff] * (65536 - progress) >> 17))) * 240 >> 14), textY, 20);
                    charX += measureText(4, str);
                }
            }
        }

        drawEffectPool(0, 0, 0);
    }

    /**
     * Spawns the particle burst for the current effectType at (x, y). Type 1 gives four at the
     * spot; 2, 3, 5 and 7 give eight scattered; 4 gives four scattered to the right only; 8 and 9
     * give one each.
     */
    private static void emitEffectsAt(int x, int y)
    {
        switch (pendingResultEffect)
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
        pendingResultEffect = 0;
    }

    /**
     * Draws only while hudVisible, and records baseY in cursorYSaved.
     */
    private static void drawTimerBanner(int x, int y, int width, int height)
    {
        if (dropGameActive)
        {
            int centerX = (width >> 1) + x;
            int baseY = (height >> 1) + y + 26 + exitTimer;
            // scaleFactor is fixed point with 262144 as 1.0, so 131072 draws the icon at half of
            // baseY.
            int iconY = baseY * dropPosition >> 18;
            dropGroundY = baseY;
            drawSprite(653, centerX, baseY, 3, 0);
            drawSprite(651, centerX, iconY, 33, 0);

            if (iconBlinkTimer < 0)
            {
                drawSprite(652, centerX - 17, iconY - 45, 20, 0);
            }

            if (landingBurstPending)
            {
                // The flags are cleared before spawning, so each request produces exactly one
                // burst.
                landingBurstPending = false;
                for (int count = 0; count < 4; count++)
                    spawnLayerEffect(0, (byte) 3, -1, centerX, iconY);
            }

            if (demoPlaying)
            {
                demoPlaying = false;
                // This is the same spot as sprite 652 above, nudged 4 pixels right and 6 pixels
                // down.
                spawnLayerEffect(0, (byte) 28, -1, centerX - 17 + 4, iconY - 45 + 6);
            }

            drawEffectPool(0, 0, 0);
        }
    }

    /**
     * Loads assets and resets every per-level field for currentLevelIndex, ending in state 2. It must
     * run before any drawing, since releaseAll nulls the arrays the draw code reads.
     */
    private static void initState()
    {
        levelTimeMs = 0;

        loadStrings(4);
        loadImageGroup(4);
        preloadSound(1);
        upgradeBought = false;
        mapOpen = false;
        messageDismissed = false;
        continueCount = -1;
        bubbleShown = false;
        fogOn = false;
        pendingDialogX = 0;
        mainScriptLoaded = false;
        scriptRunning = false;
        scriptWaitingForInput = false;
        scriptWaitingForScroll = false;
        scriptDelay = 0;
        scriptPoints = new int[8];

        for (int index = 0; index < 8; index++)
        {
            scriptPoints[index] = 0;
        }

        scriptFlags = new boolean[5];

        for (int index = 0; index < 5; index++)
        {
            scriptFlags[index] = false;
        }

        secondaryScript = loadResourceInts(2, 4716, 708, null);
        effectPools = new Channel[5];
        effectPools[0] = createEffectPool(64, true);
        effectPools[1] = createEffectPool(128, false);
        effectPools[2] = createEffectPool(64, false);
        effectPools[3] = createEffectPool(64, false);
        effectPools[4] = createEffectPool(64, true);

        // The actor animations (drawAnimation, first called by resetCreatures below) read their frame
        // lists from animationData and draw them through the k0 key table (drawTweenedSprite). No
        // other code loads either, so they are loaded here before resetCreatures: k0 once
        // (loadTweenSpriteData keeps it), the lists from bank 2's first 804 bytes, the one range of b2
        // that lies before the effect tables and that no other code reads.
        loadTweenSpriteData(0, 0);
        animationData = loadResourceInts(2, 0, 804, null);
        effectSpawnParams = loadResourceInts(2, 804, 2160, null);
        effectTypeFlags = loadResourceInts(2, 2964, 120, null);
        effectAccelerations = loadResourceInts(2, 3084, 240, null);
        effectFrameCounts = loadResourceInts(2, 3324, 120, null);
        effectFrameRates = loadResourceInts(2, 3444, 120, null);
        effectBaseSprites = loadResourceInts(2, 3564, 120, null);
        effectEmitterSlots = new int[40];

        // speedScale holds 8 records of 5 ints; the first field of each starts at -1 and the rest
        // start at 0.
        for (int index = 0; index < 8; index++)
        {
            effectEmitterSlots[index * 5] = -1;
        }

        newHighScore = true;
        smokeSources = new int[96];
        fireSources = new int[32];
        fireSourceCount = 0;
        smokeSourceCount = 0;
        pathCandidates = new int[80];
        pathCandidateCount = 0;
        resetScroll();

        orbitPoints = new int[12];
        scrollWaypoints = new int[12];
        levelMapLoaded = false;
        tileKindsLoaded = false;
        markerCount = 0;
        rayCellY = 0;
        tileSpriteOffsets = loadResourceBytes(2, 6528, 68, null);
        resetCursor();
        trapTriggered = false;
        lanePaths = new int[500];
        lanePathLengths = new int[5];
        creatureDrawOrder = new int[5];
        creatures = new Actor[5];

        for (int index = 0; index < 5; index++)
            creatures[index] = new Actor();

        agentsTargeted = new boolean[5];
        nodePathCosts = new int[140];
        recordedAnimationPoints = new int[512];
        creatureCount = 0;
        pickupMagnet = false;

        agents = new Agent[5];
        for (int index = 0; index < 5; index++)
            agents[index] = new Agent();
        agentCount = 0;
        bonusAgentCount = 0;
        tileCount = 0;
        playerBouncePhase = 0;
        // With a non-negative random value, the countdown starts between 1000 and 4399.
        bounceCountdown = 1000 + nextRandom() % 3400;
        tileSet = 0;
        pressStartedOnPlayer = false;
        firstHomeUnit = -1;
        alternateHomeUnit = -1;
        homeSpriteCycles = new int[2];
        homeCycleDelays = new int[2];
        homeEffectCountdowns = new int[2];

        for (int index = 0; index < 2; index++)
        {
            homeSpriteCycles[index] = 0;
            homeCycleDelays[index] = 1000 + nextRandom() % 3400;
            homeEffectCountdowns[index] = nextRandom() % 1200;
        }

        spriteSlots = new int[168];

        for (int index = 0; index < 168; index += 14)
        {
            spriteSlots[index + 8] = -1;
        }

        shopPrices = new int[35];

        for (int index = 0; index < 168; index++)
        {
            spriteSlots[index] = 0;
        }

        // The buttons, hidden until updateWidgets slides them in (the places and sprites
        // 150 + 2 * slot are placeholders): menu (0) at the right soft key,
        // pause and unpause (3, 4) at the left soft key, play and stop (1, 2) above them, clear
        // of the message box that drawMessageBox puts at the bottom centre (widgets are drawn
        // after it), the message button (6) above that box (showMessage: widget 6 is the box),
        // all sliding off the bottom; 5, 10 and 11 along the top, and there the signs that
        // setGameMode and handleKeyAction show and hide: play (7) beside 11,
        // planning (8) beside 5, and the pause menu (9, planning only) at 11's place (play only).
        for (int slot = 0; slot < 12; slot++)
        {
            int x = slot == 0 || slot == 10 ? 216 : slot >= 1 && slot <= 5 ? 24 : slot == 7 ? 168 : slot == 8 ? 72 : 120;
            int y = slot == 6 || slot == 1 || slot == 2 ? 173 : slot < 5 ? 213 : 24;
            initSprite(slot, x, y, x, y, 150 + 2 * slot, y > 24 ? 4 : 3, true);
        }

        npcIds = new int[32];

        for (int index = 0; index < 32; index++)
        {
            npcIds[index] = 16 + nextRandom() % 24;
        }

        resetFade(true);
        creatureTotal = 5;
        clearLevelCache();

        int levelIndex = currentLevelIndex;
        nearbyUnitCandidates = new int[100];
        linkNeighbours = new short[2100];
        sightNeighbours = new short[2100];
        pendingItems = new Tile[140];
        pendingEffects = new Tile[50];

        for (int index = 0; index < 140; index++)
            pendingItems[index] = new Tile();

        for (int index = 0; index < 50; index++)
            pendingEffects[index] = new Tile();

        agentsExcluded = new boolean[5];
        units = new Unit[140];
        links = new Link[50];

        for (int index = 0; index < 140; index++)
            units[index] = new Unit();

        for (int index = 0; index < 50; index++)
            links[index] = new Link();

        levelUnitCount = 0;
        levelLinkCount = 0;
        windZones = null;
        searchVisited = new boolean[140];
        searchBestScores = new int[140];
        searchHopPath = new int[140];
        resetState();
        levelColumns = 0;
        levelRows = 0;
        levelCellCount = 0;
        cellSize = 32768;
        // tileSize is 1 << tileShift, and gridOffset is half a tile. These defaults stay in place
        // if the level header fails to load.
        halfCellSize = 32768 >> 1;
        cellSizeShift = 15;

        // Any exception while reading the level is swallowed. mapLoaded then stays false, and
        // fields read before the failure keep their values. mapWidth and mapHeight were zeroed
        // above, so a failed header leaves viewWidth and viewHeight at 0.
        try
        {
            // level header: size, type count and settings, then the tile types
            byte[] data = loadResourceBytes(resourceIndexInts[350 + (levelIndex + 33) * 3], resourceIndexInts[350 + ((levelIndex + 33) * 3 + 1)],
                    resourceIndexInts[350 + ((levelIndex + 33) * 3 + 2)], null);
            int offset = 0;
            // Header fields are single signed bytes, so a stored value above 127 reads as
            // negative. Eleven header bytes are followed by typeCount tile types, and loadLevel
            // starts reading after those.
            levelColumns = data[offset++];
            levelRows = data[offset++];
            levelCellCount = levelColumns * levelRows;
            tileKindCount = data[offset++];
            difficulty = data[offset++];
            moveBudget = data[offset++];
            levelScore = data[offset++];
            rightRayScreenY = data[offset++];
            creatureTotal = data[offset++];
            wrapMode = data[offset++];
            levelScriptIndex = data[offset++];
            paletteMode = data[offset++];

            // A header value above 5 is cut to 5; negative values pass through unchanged.
            if (creatureTotal > 5)
            {
                creatureTotal = 5;
            }

            // Anything other than -1 or 1 becomes 0, so after a successful load wrapMode holds
            // only -1, 0 or 1.
            if (wrapMode != -1 && wrapMode != 1)
            {
                wrapMode = 0;
            }

            tileKinds = new int[tileKindCount];
            for (int type = 0; type < tileKindCount; type++)
            {
                tileKinds[type] = data[offset++];
            }
            tileKindsLoaded = true;
            loadLevel(data, offset);
            levelMapLoaded = true;
        }
        catch (Exception e)
        {
        }

        int newDifficulty;

        // Sprites and menu text reload only when the difficulty differs from the one already
        // loaded. A value outside 0 to 4 still loads sprite set newDifficulty + 5 and updates the
        // cache, but keeps the old menuTextId.
        // The loaded theme group is kept in loadedThemeSpriteSet: unloadThemeSprites
        // unloads group 5 + it and sets -1, as init does, so the first level loads its theme
        // (with a field of its own that started at 0, theme 0 was never loaded and tileSpriteBase stayed 0).
        if ((newDifficulty = difficulty) != loadedThemeSpriteSet)
        {
            unloadThemeSprites();
            loadImageGroup(newDifficulty + 5);

            switch (newDifficulty)
            {
                case 0:
                    tileSpriteBase = 1065;
                    break;

                case 1:
                    tileSpriteBase = 1090;
                    break;

                case 2:
                    tileSpriteBase = 1115;
                    break;

                case 3:
                    tileSpriteBase = 1141;
                    break;

                case 4:
                    tileSpriteBase = 1166;
                    break;

                default:
                    break;
            }

            loadedThemeSpriteSet = newDifficulty;
        }

        int themeDifficulty = difficulty;

        // This is tracked separately from the loaded theme group (loadedThemeSpriteSet). Frame data is released before the new
        // theme table loads. A value outside 0 to 4 leaves themeData untouched but still sets
        // difficultyChanged.
        if (loadedThemeDifficulty != themeDifficulty)
        {
            unloadThemeTable();

            switch (themeDifficulty)
            {
                case 0:
                    themeTable = loadResourceInts(2, 3684, 232, null);
                    edgeColumnSprite = 1062;
                    break;

                case 1:
                    themeTable = loadResourceInts(2, 3916, 184, null);
                    edgeColumnSprite = 1089;
                    break;

                case 2:
                    themeTable = loadResourceInts(2, 4100, 232, null);
                    edgeColumnSprite = 1111;
                    break;

                case 3:
                    themeTable = loadResourceInts(2, 4332, 208, null);
                    edgeColumnSprite = 1140;
                    break;

                case 4:
                    themeTable = loadResourceInts(2, 4540, 176, null);
                    edgeColumnSprite = 1165;
                    break;

                default:
                    break;
            }

            themeLoaded = true;
            loadedThemeDifficulty = themeDifficulty;
        }

        // Shift binds looser than minus, so this is mapWidth << 14, half of mapWidth tiles of
        // 32768. A width of 8 gives 131072.
        statsJumps = levelColumns << cellSizeShift - 1;
        statsDeaths = levelRows << cellSizeShift - 1;
        int icon;

        if ((icon = levelScriptIndex) >= 0)
        {
            // This uses the same three-int layout as the level entry, at index 350 + (icon + 24) *
            // 3; icon 0 reads entries 422 to 424. A negative icon index loads no script and leaves
            // scriptEnabled false.
            levelScript = loadResourceInts(resourceIndexInts[350 + (icon + 24) * 3], resourceIndexInts[350 + ((icon + 24) * 3 + 1)],
                    resourceIndexInts[350 + ((icon + 24) * 3 + 2)], null);
            mainScriptLoaded = true;
        }

        readLevelFlags(currentLevelIndex);
        scrollVelocityX = 0;
        rumbleStrength = 0;
        statusTextProgress = 0;
        cameraLockedByTouch = false;
        alarmOn = false;
        iconsVisible = false;
        allCellsHome = false;
        allCellsHome = false;
        scrollVelocityY = levelTimeMs;
        pointerPressTime = levelTimeMs;
        isEventQueued = false;
        isEffectPending = false;
        levelLoaded = false;
        levelRestart = false;
        heldDirectionMask = 0;
        keyHighlightedSprite = -1;
        pointerPressMask = 0;
        softLeftX = 0;
        softRightX = 0;
        stepAccumulator = 0;
        stepRemainder = 0;
        roundEndDelay = 0;
        attackLinkCount = 0;
        tapCount = 0;
        pressedSprite = -1;
        scrollVelocityY = 0;
        scrollVelocityX = 0;
        actionsTaken = 0;
        actionLink = -1;
        pointerActionType = 0;
        allSettledTime = 0;
        movesUsed = 0;
        countdownTimer = 0;
        alarmTimer = 0;
        alarmOn = false;
        hardMode = false;
        loadedThemeSpriteSet = -1;
        playWidgetPending = false;
        clearStrings();
        loadLevelCache(currentLevelIndex);
        restoreLevel();
        progress.level = currentLevelIndex;
        saveProgress();
        resetLevel(true);
        shopTimer = 0;

        // The comparison runs before shownMovesLeft is overwritten, so the pulse restarts only when the
        // moves left differ from the ones shown.
        if (shownMovesLeft != moveBudget - movesUsed)
        {
            shopMoney = 65536;
        }

        shownMovesLeft = moveBudget - movesUsed;
        setGameMode(2);

        // Neither this method nor releaseAll clears introInitialized, so the intro is set up only
        // on the first call.
        if (!introInitialized)
        {
            pathLength = 0;
            slideActive = true;
            introInitialized = true;
        }

        isRoundOver = false;
        roundLossReason = 0;
        playWidgetPending = true;
        countdownActive = true;
        sceneFading = false;
    }

    /**
     * Saves first: gameState is set to -1, then progress is saved, then the level is saved when
     * one is active. It then stops sound and drops every array initState allocated. After this
     * call, initState must run again before anything reads these fields.
     */
    private static void releaseAll()
    {
        loadedThemeSpriteSet = -1;
        saveProgress();

        // A level of -1 means there is no level to save.
        if (progress.level != -1)
        {
            saveLevel(currentLevelIndex);
        }

        unloadThemeSprites();
        resetMenu();
        releaseSound(1);
        npcIds = null;
        shopPrices = null;
        spriteSlots = null;

        if (levelMapLoaded)
        {
            levelCells = null;
            tileKinds = null;
            markerType = null;
            tileKindsLoaded = false;
            levelMapLoaded = false;
        }

        tileSpriteOffsets = null;
        scrollWaypoints = null;
        orbitPoints = null;
        unloadThemeTable();
        smokeSources = null;
        fireSources = null;
        pathCandidates = null;

        if (newHighScore)
        {
            newHighScore = false;
            effectSpawnParams = null;
            effectTypeFlags = null;
            effectAccelerations = null;
            effectFrameCounts = null;
            effectFrameRates = null;
            effectBaseSprites = null;

            // The pool fields are cleared only under soundLoaded, which initState sets in the same
            // pass that fills effectPools.
            for (int index = 0; index < 5; index++)
            {
                Channel effectPool = effectPools[index];

                effectPool.types = null;
                effectPool.links = null;
                effectPool.timers = null;
                effectPool.counters = null;
                effectPool.rates = null;
                effectPool.posX = null;
                effectPool.posY = null;
                effectPool.velX = null;
                effectPool.velY = null;
            }

            effectPools = null;
            effectEmitterSlots = null;
        }

        if (mainScriptLoaded)
        {
            mainScriptLoaded = false;
            scriptRunning = false;
            levelScript = null;
        }

        scriptFlags = null;
        scriptPoints = null;
        secondaryScript = null;
        creatureDrawOrder = null;
        lanePaths = null;
        lanePathLengths = null;
        recordedAnimationPoints = null;
        nodePathCosts = null;

        for (int index = 0; index < 5; index++)
            creatures[index] = null;

        creatures = null;
        agentsTargeted = null;

        for (int index = 0; index < 5; index++)
            agents[index] = null;

        agents = null;
        homeSpriteCycles = null;
        homeCycleDelays = null;
        homeEffectCountdowns = null;
        linkNeighbours = null;
        nearbyUnitCandidates = null;

        for (int index = 0; index < levelUnitCount; index++)
        {
            pendingItems[index] = null;
        }
        for (int index = 0; index < levelLinkCount; index++)
        {
            pendingEffects[index] = null;
        }

        pendingItems = null;
        pendingEffects = null;

        sightNeighbours = null;
        agentsExcluded = null;

        for (int index = 0; index < 140; index++)
            units[index] = null;

        units = null;

        for (int index = 0; index < 50; index++)
            links[index] = null;

        links = null;
        searchVisited = null;
        searchBestScores = null;
        searchHopPath = null;

        clearStrings(4);
        unloadImageGroup(4);
    }

	// Nothing left to run: the cursor's timers run in updateCursorTimers and the inline text
	// animations in updateMenuFrame, each once a frame.
	private static void advanceClock(int dt) {
	}

	// Full-screen container under the tree root; it draws nothing itself.
	private static int allocateDialogRoot() {
		return createNodeWithBounds(0, 0, 0, 0, 240, 237, false);
	}

	/**
	 * Slot record (14 ints at base): anchor +0/+1, frame +2, position +4/+5, clock +6, time in the
	 * current frame +7, pulse +10, motion +11 and +12, how far the widget is off its anchor (65536 =
	 * fully off). Frame 2 slides in and then becomes 1 (shown); frame 3 slides out and then becomes
	 * 0 (hidden). A slide takes 256 ms. Motion 1 to 4 leaves by the left, right, top or bottom edge;
	 * any other motion stays on the anchor.
	 */
	private static void animateSprite(int slot, int base, int dt) {
		spriteSlots[base + 6] += dt;
		spriteSlots[base + 7] += dt;
		// The pulse set when frame 1 begins fades out over 256 ms.
		spriteSlots[base + 10] = spriteSlots[base + 10] > dt << 8 ? spriteSlots[base + 10] - (dt << 8) : 0;
		int slideOffset = spriteSlots[base + 12];
		switch (spriteSlots[base + 2] & 0xFFFF) {
			case 2:
				if ((slideOffset -= dt << 8) <= 0) {
					slideOffset = 0;
					setSpriteFrame(slot, 1, true);
				}
				break;
			case 3:
				if ((slideOffset += dt << 8) >= 65536) {
					slideOffset = 65536;
					setSpriteFrame(slot, 0, true);
				}
				break;
			default:
				slideOffset = 0;
				break;
		}
		spriteSlots[base + 12] = slideOffset;
		int dx = 0;
		int dy = 0;
		switch (spriteSlots[base + 11]) {
			case 1:
				dx = -240;
				break;
			case 2:
				dx = 240;
				break;
			case 3:
				dy = -237;
				break;
			case 4:
				dy = 237;
				break;
			default:
				break;
		}
		spriteSlots[base + 4] = spriteSlots[base] + (int) ((long) dx * slideOffset >> 16);
		spriteSlots[base + 5] = spriteSlots[base + 1] + (int) ((long) dy * slideOffset >> 16);
	}

	/**
	 * The two soft-key commands get new 45x45 corner nodes (slotIds 0 and 1). Their tweens' key
	 * positions are 0 hidden below the screen, 1 in the corner and 2 hidden again. The item keeps
	 * its old position unless the replay that follows sets one; placeSoftKeyNodes moves the nodes there.
	 */
	private static void createSoftKeyNodes() {
		menuLayout.slotIds[0] = addCornerButton(0, -1, true);
		menuLayout.slotIds[1] = addCornerButton(0, -1, false);
		for (int side = 0; side < 2; side++) {
			ScreenItem item = side == 0 ? menuLayout.leftItem : menuLayout.rightItem;
			int node = menuLayout.slotIds[side];
			item.nodeId = node;
			item.x0 = getNodeX(node);
			item.y0 = 237;
			item.x1 = getNodeX(node);
			item.y1 = getNodeY(node);
			item.x2 = item.x0;
			item.y2 = item.y0;
		}
	}

	/**
	 * Rebuilds every unit's 15-entry neighbour row from the live links, so entries left behind
	 * for removed units are gone before play; setGameMode sorts the rows afterwards. addLink keeps
	 * a unit below 15 links, so a row always has a free slot.
	 */
	private static void rebuildLinkNeighbours() {
		for (int i = 0; i < levelUnitCount * 15; i++) {
			linkNeighbours[i] = -1;
		}
		for (int i = 0; i < levelLinkCount; i++) {
			if (!links[i].removed) {
				int a = links[i].nodeA;
				int b = links[i].nodeB;
				int j = a * 15;
				while (linkNeighbours[j] != -1) {
					j++;
				}
				linkNeighbours[j] = (short) b;
				j = b * 15;
				while (linkNeighbours[j] != -1) {
					j++;
				}
				linkNeighbours[j] = (short) a;
			}
		}
	}

	/**
	 * Fills rowEdges, two ints per screen row (474 = 2 * 237), with the row's left and right
	 * edge, from row start down: the whole 240-pixel width of the play area.
	 */
	private static void resetRowEdges(int start) {
		for (int row = start; row < 237; row++) {
			rowEdges[row * 2] = 0;
			rowEdges[row * 2 + 1] = 240;
		}
	}

	/**
	 * Tells whether (x, y) lies on one of the two soft-key icons of the current dialog (slots 12
	 * and 13), with the same half-open bounds as pointerOnFirstIcon. The icons are nodes that
	 * take their own press and release, so a tap on one is only kept from the code around it,
	 * on press and on release alike.
	 */
	private static boolean isOnDialogSoftKeyIcon(int x, int y, boolean pressed) {
		Dialog dialog = dialogs[topDialogIndex];
		if (!dialog.visible) {
			return false;
		}
		for (int i = 12; i < 14; i++) {
			int icon = dialog.slots[i];
			if (icon != -1 && x >= accumulateNodeX(icon, 0) && x < accumulateNodeX(icon, 0) + getNodeWidth(icon)
					&& y >= accumulateNodeY(icon, 0) && y < accumulateNodeY(icon, 0) + getNodeHeight(icon)) {
				return true;
			}
		}
		return false;
	}

	// Drops any half-finished tap or key sequence: highlighted sprites, tap count and held
	// direction bits.
	private static void clearCombo() {
		pressedSprite = -1;
		keyHighlightedSprite = -1;
		tapCount = 0;
		heldDirectionMask = 0;
	}

	// The star offsets of the slide transition are filled once their arrays exist.
	private static void initSlideStarOffsets() {
		initStars();
	}

	private static void clearSpriteFlag(int slot, int flag) {
		spriteSlots[slot * 14 + 2] &= ~flag;
	}

	/**
	 * Drops the text of the previous level's pending dialog, so run() does not show it again in
	 * the level being loaded.
	 */
	private static void clearStrings() {
		pendingDialogText = null;
	}

	private static void hidePauseMenu() {
		// Widget 9 is the pause menu opened by key action 3; it is hidden unless already hidden
		// (0) or hiding (3).
		int state = getSpriteFrame(9);
		if (state != 0 && state != 3) {
			setSpriteFrame(9, 3, true);
		}
	}

	/**
	 * finishLevel (computeRating) and the result page (lookupSetting) only call it with the
	 * round's moves and time, and take 0..4 (4 scores 10).
	 * Rating 0..4: one point for staying within the level's move budget (moveBudget), one more each for
	 * using at most three quarters and at most half of it, and one for taking no longer than 30
	 * seconds per budgeted move.
	 */
	private static int computeRating(int moves, int time) {
		int rating = 0;
		if (moves <= moveBudget) {
			rating++;
		}
		if (moves <= moveBudget * 3 >> 2) {
			rating++;
		}
		if (moves <= moveBudget >> 1) {
			rating++;
		}
		if (time <= moveBudget * 30000) {
			rating++;
		}
		return rating;
	}

	// commits the chosen action, as a plain tap release does in the pointer handler
	private static void confirmPlacement() {
		applyPointerAction();
		pointerActionType = 0;
	}

	// length of the item list of screen 'screen' (see indexOfItem)
	private static int countChildren(int screen) {
		return resourceIndexShorts[1930 + (resourceIndexShorts[screen + 2028] + 2)];
	}

	// Same job as updatePanes: fresh corner panes (types 28 and 29) showing labels left and right.
	private static void createPaneButtons(int left, int right) {
		updatePanes(left, right);
	}

	// full-screen container under the tree root; the page's widgets are parented to it
	private static int createRoot() {
		return createNodeWithBounds(0, 0, 0, 0, 240, 237, false);
	}

	/**
	 * The dialogs' text popups (group in slot 10) are drawn again after the fade fill and while
	 * loading, so they stay readable then; the base dialog goes first so the top one ends in front.
	 */
	private static void drawDialogs() {
		for (int index = 0; index < 2; index++) {
			Dialog dialog = dialogs[index == 0 ? backDialogIndex : topDialogIndex];
			if (dialog.visible && dialog.slots[10] != -1) {
				drawNode(layers[getNodeSlot(dialog.slots[10])]);
			}
		}
	}

	/**
	 * Draws the message from showMessage while it is up (state 2, not yet acknowledged or
	 * expired) in a panel at the bottom of the play area. layoutText keeps the laid-out string
	 * in laidOutText, so the text is laid out again only when the message has changed.
	 */
	private static void drawMessageBox() {
		if (loadSlot != 2 || messageDismissed) {
			return;
		}
		if (laidOutText != shownMessageText) {
			// Align 7 shrinks the box to the text, keeps its bottom edge and centres it.
			setTextArea(4, shownMessageText, 12, 117, 216, 112, 8, 6, 7, true);
		}
		drawPanel(textBoxX - 4, textBoxY - 4, textBoxWidth + 8, textBoxHeight + 8);
		paintText(textBoxFont, textContentX, textContentY, 0);
	}

	// The result text slides in while advanceStatusTextSlide runs in states 3 and 4.
	private static void drawPhaseOverlay() {
		drawStatusText();
	}

	// Only key navigation (input state 1) marks the focused widget; the root is never framed.
	private static void drawFocusFrame() {
		if (getInputState() == 1 && focusedNode > 0) {
			bufferGraphics.setColor(16777215);
			bufferGraphics.drawRect(accumulateNodeX(focusedNode, 0) - 1, accumulateNodeY(focusedNode, 0) - 1, getNodeWidth(focusedNode) + 1, getNodeHeight(focusedNode) + 1);
		}
	}

	// Length of each of count tweens that start (1024 - overlap) / 1024 of a length apart and end
	// together at total: total = d + (count - 1) * d * (1024 - overlap) / 1024. overlap is in 1/1024,
	// so 102 gives a cascade and 921 an almost joint move (startStaggeredActorTweens staggers by 922 and 103).
	private static int computeStaggeredTweenLength(int total, int count, int overlap) {
		return (int) (((long) total << 10) / (1024 + (count - 1) * (1024 - overlap)));
	}

	// The commands stay above every dialog widget (level 6).
	private static void placeSoftKeyNodes() {
		drawActor(menuLayout.leftItem);
		drawActor(menuLayout.rightItem);
		setNodePriority(menuLayout.leftItem.nodeId, 7);
		setNodePriority(menuLayout.rightItem.nodeId, 7);
	}

	/**
	 * Returns the shown widget slot bound to the key, or -1. The cancel keys work the menu button
	 * (slot 0), the confirm keys the play and stop buttons (slots 1 and 2) and the pause key (the
	 * left soft key, resourceIndexShorts[20]) the pause and unpause buttons (slots 3 and 4); the message
	 * button (slot 6) also takes the fire keys, which otherwise stay free for the map cursor.
	 */
	private static int findWidgetForKey(int code) {
		for (int slot = 0; slot < 7; slot++) {
			if (spriteSlots[slot * 14 + 8] == -1 || getSpriteFrame(slot) != 1) {
				continue;
			}
			boolean bound;
			switch (slot) {
				case 0:
					bound = keyCodeMatches(code, 196621);
					break;
				case 1:
				case 2:
					// While the key cursor holds an action in reach, fire is left to the level,
					// whose key 199 release builds there (processKeyEvents).
					bound = keyCodeMatches(code, 131083) && !(keyCursorActive && hardMode);
					break;
				case 3:
				case 4:
					bound = keyCodeMatches(code, 196628);
					break;
				case 6:
					bound = keyCodeMatches(code, 131083) || keyCodeMatches(code, 196616);
					break;
				default:
					bound = false;
					break;
			}
			if (bound) {
				return slot;
			}
		}
		return -1;
	}

	// The dialogs' focus ids name nodes of the old tree.
	private static void clearDialogFocus() {
		for (int index = 0; index < 2; index++) {
			dialogs[index].focus = -1;
			dialogs[index].defaultFocus = -1;
		}
	}

	// The animated move scrolls at 240 pixels a second, the same pace scrollCameraToPointAtSpeed is scaled by.
	private static void focusOn(int x, int y, boolean animate) {
		if (animate) {
			scrollCameraToPointAtSpeed(x, y, 240);
		} else {
			setTargetPosition(x, y);
		}
	}

	private static void focusSelectedUnit() {
		setScrollTarget(-units[homeUnitIndex].x, -units[homeUnitIndex].y);
	}

	private static int getChildAt(int screen, int i) {
		return resourceIndexShorts[1930 + (resourceIndexShorts[screen + 2028] + 3 + i)];
	}

	private static int getEntryCount(int screen) {
		return resourceIndexShorts[1930 + (resourceIndexShorts[screen + 2028] + 2)];
	}

	private static int getEntryId(int screen, int index) {
		return resourceIndexShorts[1930 + (resourceIndexShorts[screen + 2028] + 3 + index)];
	}

	// Title label of a screen: the second short of its page record, negative for none.
	private static int getScreenTitleLabel(int menuId) {
		return resourceIndexShorts[1930 + (resourceIndexShorts[menuId + 2028] + 1)];
	}

	// Game events (0x8000 + n) are labels of the level script; -1 runs it from its first entry.
	// A level without a script, or a script already running, ignores the event.
	private static void startScriptEvent(int event) {
		startScript(event, true);
	}

	// HUD zoom requests (32770 in, 32771 out) are posted like any other 0x8000 click event
	private static void handleCommand(int code) {
		startScriptEvent(code);
	}

	// A soft or choice key stands for the menu item with this id; -1 (sent while a screen is still
	// animating) stands for none.
	private static void handleMenuAction(int item, int byKey) {
		if (item != -1) {
			notifySelection(item, byKey);
		}
	}

	// a menu page is stacked (same test the callers use before reading pageStack[pageStackTop])
	private static boolean isMenuPageStacked() {
		return pageStackReady && pageStackTop >= 0;
	}

	// the pointer is over this node: hover mode (fires its enter flag)
	private static void highlightItem(int id) {
		setNodeMode(id, 1);
	}

	// the text box is textBoxX, textBoxY, textBoxWidth, textBoxHeight (x, y, width, height)
	private static boolean isPointerAbove() {
		return pointerCurrentY < textBoxY;
	}

	private static boolean isPointerBelow() {
		return pointerCurrentY >= textBoxY + textBoxHeight;
	}

	// Transition group for startStaggeredActorTweens: 1 for selectable entries (flag 128), which follow one
	// another, and 0 for the rest of the page, which moves as one block. In-game (fast) pages
	// move entirely as one block.
	private static int getTransitionGroup(ScreenItem item, boolean fast) {
		if (fast || (layers[getNodeSlot(item.nodeId)].flags & 128) == 0) {
			return 0;
		}
		return 1;
	}

	private static int itemAt(int screen, int index) {
		return resourceIndexShorts[1930 + (resourceIndexShorts[screen + 2028] + 3 + index)];
	}

	private static int itemCount(int screen) {
		return resourceIndexShorts[1930 + (resourceIndexShorts[screen + 2028] + 2)];
	}

	/**
	 * The soft-key commands and side panes outlive the tree reset, but their node ids now name
	 * freed nodes. The commands wait for createSoftKeyNodes; the panes are needed by every screen
	 * (setSlotActive), so they get new buttons with their labels at once.
	 */
	private static void layoutWidgets() {
		for (int index = 0; index < menuLayout.slotIds.length; index++) {
			menuLayout.slotIds[index] = -1;
		}
		menuLayout.leftItem.nodeId = -1;
		menuLayout.rightItem.nodeId = -1;
		menuSlots[0].handle = -1;
		menuSlots[1].handle = -1;
		updatePanes(menuSlots[0].state, menuSlots[1].state);
	}

	private static void loadCustomLevel() {
		// The custom level lives in its own level record; restoreLevel builds it only when the
		// record was read.
		if (loadLevelCache(currentLevelIndex)) {
			restoreLevel();
		}
	}

	/**
	 * Builds the in-level state that releaseAll frees, for currentLevelIndex (the level the map started).
	 * The only caller, startLevel, passes the constants 0 and true, so neither names the track;
	 * they change nothing: initState always starts from the map and the track's saved snapshot.
	 */
	private static void loadLevel(int mode, boolean fresh) {
		initState();
	}

	// Rating (0..4) of the stored result, the same one finishLevel saved.
	private static int lookupSetting(int moves, int time) {
		return computeRating(moves, time);
	}

	/**
	 * Returns the widget slot under (x, y), or -1. Only fully shown button slots count (the ones
	 * handleKeyAction serves: 0 to 4 and 6), so a widget that is still sliding in or already
	 * leaving takes no tap; press and release use the same test.
	 */
	private static int findWidgetAt(int x, int y, boolean release) {
		for (int slot = 0; slot < 7; slot++) {
			int idx = slot * 14;
			if (slot != 5 && spriteSlots[idx + 8] != -1 && getSpriteFrame(slot) == 1) {
				int sprite = spriteSlots[idx + 8];
				if (abs(x - spriteSlots[idx + 4]) <= getImageWidth(sprite) >> 1
						&& abs(y - spriteSlots[idx + 5]) <= getImageHeight(sprite) >> 1) {
					return slot;
				}
			}
		}
		return -1;
	}

	/**
	 * Runs a menu item from its record (resourceIndexShorts 2046 + 4 * item): kind 1 opens the screen in
	 * field +1, kind 2 goes back a screen and kind 3 starts the level, as back does on screen 2.
	 * Other kinds act where their widget takes the key (toggles, value buttons).
	 * New game (1) over saved progress and reset (15) ask first: the popup (screen -9) shows the
	 * item's label, and its buttons (selectYesOrNoItem) send 13, yes: the progress is cleared and a new
	 * game opens the map, or 14, no; either takes the popup down for the page below. Elsewhere 14
	 * is a back button (the result pages).
	 */
	private static void notifySelection(int item, int byKey) {
		if (item == 1 && progress.levels[0].score >= 5 || item == 15) {
			shownMessageText = texts[resourceIndexShorts[2046 + ((item << 2) + 3)]];
			handleSlotAction(pageStack[pageStackTop], 2);
			return;
		}
		if (currentScreenType() == -9) {
			handleSlotAction(pageStack[pageStackTop], 3);
			if (item == 13) {
				resetMenu(true);
			}
			if (item == 13 && pageStack[pageStackTop] == 0) {
				pushPage(13);
			} else {
				showDialog(pageStack[pageStackTop], false, true);
			}
			return;
		}
		switch (resourceIndexShorts[2046 + (item << 2)]) {
			case 1:
				pushPage(resourceIndexShorts[2046 + ((item << 2) + 1)]);
				break;
			case 2:
				// popPage needs a page below the top one.
				if (pageStackTop > 0) {
					popPage();
				}
				break;
			case 3:
				startLevel();
				break;
			default:
				break;
		}
	}

	/**
	 * The 4-argument form takes a sound command (group bits 256/512), not a sound id: it is queued
	 * like any other command, and updateSoundCommands then plays it through playSound/3 with loop deciding
	 * the loop mode.
	 */
	private static void playSound(int command, int priority, boolean force, boolean loop) {
		requestSoundCommand(command, priority, force, loop);
	}

	// The entry just appended for this forward move remembers value as the selection to restore.
	private static void pushHistory(int value) {
		selectionHistory[selectionHistoryDepth - 1] = value;
	}

	private static void rebuildLayout(boolean animate) {
		refreshCurrentDialog(animate);
	}

	// after the canvas is shown again the node tree and the open dialogs are laid out anew
	private static void recalculateLayout() {
		rebuildDialogs();
	}

	// Both slots were just cleared; the tree is rebuilt with the soft-key commands and panes.
	private static void refreshSlots() {
		rebuildDialogs();
	}

	/**
	 * Brings target i's grid bits in line with its hit flag after a reset: a hit target no longer
	 * occupies its cells. animate marks the change with the link sparkle at the target.
	 */
	private static void refreshTarget(int i, boolean animate) {
		markGrid(i, agents[i].hit);
		if (animate) {
			spawnLayerEffect(1, (byte) 19, -1, agents[i].x, agents[i].y);
		}
	}

	// the pointer left this node: back to idle (fires its leave flag); only the node itself
	// changes, so an ancestor being dragged in mode 3 keeps its drag
	private static void releaseItem(int id) {
		setNodeMode(id, 0);
	}

	// Shutdown: drops both sound groups, every decoded frame image and the open resource stream.
	private static void releaseResources() {
		releaseSound(0);
		releaseSound(1);
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = null;
		}
		closeStream();
	}

	// Widget slots are drawn centred on their position. A held widget (flag 65536) draws its
	// pressed frame, the next sprite id; one flagged 262144 blinks between the two every 256 ms.
	private static void renderSprites() {
		for (int slot = 0; slot < 12; slot++) {
			int idx = slot * 14;
			if (spriteSlots[idx + 8] != -1 && (spriteSlots[idx + 2] & 0xFFFF) != 0) {
				int flags = spriteSlots[idx + 2];
				boolean pressed = (flags & 65536) != 0 || (flags & 262144) != 0 && (levelTimeMs & 256) != 0;
				drawSprite(spriteSlots[idx + 8] + (pressed ? 1 : 0), spriteSlots[idx + 4], spriteSlots[idx + 5], 3, 0);
			}
		}
	}

	// instance method: repaint() and serviceRepaints() belong to the canvas
	private void repaintNow() {
		requestRepaint();
	}

	private static void removeLinkIfPresent(int link, boolean marker, boolean fade) {
		// Resetting the plan takes the player's link down again. A removed slot is skipped, since
		// removeLink would drop its units' connection counts a second time.
		if (!links[link].removed) {
			removeLink(link, marker, fade);
		}
	}

	private static void clearCommandQueue() {
		for (int i = 0; i < commandQueue.entries.length; i++) {
			Effect entry = commandQueue.entries[i];
			entry.done = false;
			entry.type = -1;
			entry.arg1 = -1;
			entry.arg2 = -1;
		}
		commandQueue.head = 0;
		commandQueue.count = 0;
		resetQueueTimer();
	}

	// the in-game pointer cursor starts plain and idle
	private static void resetHud() {
		resetCursor();
	}

	private static void resetLevel(boolean full) {
		clearEffectSlots();
		resetCreatures();
	}

	// phases of the four inline text animations (text types 7 to 10) that advanceInlineAnimations moves
	private static void resetInlineAnimationPhases() {
		inlineAnimationPhases = new int[4];
	}

	// Leaving the level drops the action being chosen, its picked units and any half-finished
	// tap or key sequence.
	private static void resetMenu() {
		pointerActionType = 0;
		actionUnitA = -1;
		actionUnitB = -1;
		actionLink = -1;
		clearCombo();
	}

	/**
	 * Puts the progress record just created into its empty state: no level in play, nothing
	 * selected, zero counters, and the defaults of resetGame (level 0 open, the rest locked).
	 * wipeSaves also rewrites mainSave and deletes the level records, as in resetGame.
	 */
	private static void resetMenu(boolean wipeSaves) {
		for (int i = 0; i < progress.levelBits.length; i++) {
			progress.levelBits[i] = 0;
		}
		progress.level = -1;
		progress.selectedItem = -1;
		resetGame(wipeSaves);
	}

	private static void resetScreen() {
		setClipRect(0, 0, 240, 237);
		// The text area still holds the layout of a node of the old tree, and the rebuilt tree may
		// give that id to another text widget.
		laidOutLabelNode = -1;
	}

	// No selection: start, end, target and source -1, nothing active, moved or confirmed.
	private static void resetSelection() {
		resultActionCount = -1;
		weaponLevel = -1;
		resultMoveMargin = -1;
		resultBonusIndex = -1;
		shotDelay = -1;
		previousScore = -1;
		firing = false;
		hadPerfectMedal = false;
		perfectMedalEarned = false;
	}

	// A dialog showing -9 takes back the screen remembered when -9 was opened.
	private static void restoreSlots() {
		for (int index = 0; index < 2; index++) {
			if (dialogs[index].active && dialogs[index].value == -9) {
				dialogs[index].value = cutsceneTimer;
			}
		}
	}

	/**
	 * The time spent in the overlay must not count as one long frame, and keys held while it was
	 * open must not leak into play.
	 */
	private static void resumeGame() {
		resetKeys();
		resetTimer();
		setPaused(false);
	}

	/**
	 * The command is put in front of everything already queued and the queue is run at once, so
	 * it takes effect before any pending step.
	 */
	private static void runCommand(int type, int arg1, int arg2) {
		commandQueue.head = (commandQueue.head + commandQueue.entries.length - 1) % commandQueue.entries.length;
		commandQueue.count++;
		Effect entry = commandQueue.entries[commandQueue.head];
		entry.done = false;
		entry.type = type;
		entry.arg1 = arg1;
		entry.arg2 = arg2;
		runScriptQueue();
	}

	/**
	 * Runs queued map commands from head until one has to wait; done marks a command already
	 * started. Handled: 0 waits arg1 ms, 1(-1) leaves the map, 3 selects map node arg1, 9 walks the
	 * camera to node arg1 (arg2 0: time from distance, else arg2 ms) and waits for it, 10 raises node
	 * arg1's shown rating to arg2, 11 and 12 its time and perfect medals (after a timer), 4 pops a
	 * bubble over node arg1, 13 sets gate arg1 complete (arg2 1) or not, 15 shows text arg1, waits
	 * for confirm or skip and for the text to slide out, 17 and 18 lock and unlock map input, 19
	 * and 20 reveal the path of node arg1's link arg2, 21 hides that link's marker, 26 plays node
	 * arg1's level, 27 clears event flag arg1, 29 sends sound command arg1, 30 sets (arg2 1) or
	 * clears saved flag arg1 and 32 removes the buildings. Other types finish at once.
	 */
	private static void runScriptQueue() {
		while (commandQueue.count > 0) {
			Effect entry = commandQueue.entries[commandQueue.head];
			switch (entry.type) {
				case 0:
					commandQueue.elapsed += frameDeltaMs;
					if (commandQueue.elapsed < entry.arg1) {
						return;
					}
					commandQueue.elapsed = 0;
					break;
				case 1:
					// 1(-1) is the first of the commands the back key runs on the map (onBack): the
					// map is left for the page below it.
					if (entry.arg1 == -1) {
						popPage();
					}
					break;
				case 3:
					if (entry.arg1 != -1) {
						selectTarget(entry.arg1, 0);
					}
					break;
				case 9:
					if (entry.arg1 != -1) {
						Sprite node = worldState.sprites[entry.arg1];
						int time = entry.arg2;
						if (time == 0) {
							time = scrollCameraToPointAtSpeed(node.x + 12, node.y + 7, 240);
						} else {
							scrollCameraToPointInTime(node.x + 12, node.y + 7, time);
						}
						// the entry becomes a wait for the walk
						entry.type = 0;
						entry.arg1 = time;
						commandQueue.elapsed = 0;
						continue;
					}
					break;
				// 10, 11 and 12 start the node's unlock timers, which updateWorldMap counts down to the
				// new level, time medal and perfect medal (sounds 1047 and 1052).
				case 10:
					if (entry.arg1 != -1) {
						worldState.sprites[entry.arg1].nextLevel = entry.arg2;
						worldState.sprites[entry.arg1].levelTimer = 1000;
					}
					break;
				case 11:
					worldState.sprites[entry.arg1].opening = true;
					worldState.sprites[entry.arg1].openTimer = 500;
					break;
				case 12:
					worldState.sprites[entry.arg1].activating = true;
					worldState.sprites[entry.arg1].activateTimer = 500;
					break;
				case 4:
					// a bubble pops over the node (sound 1027)
					spawnBubble(611, worldState.sprites[entry.arg1].x + 12, worldState.sprites[entry.arg1].y + 7, 174);
					break;
				case 13:
					// gate arg1 is completed (arg2 1) or not: the bit itemState tests
					if (entry.arg2 != 0) {
						progress.completedFlags |= 1 << entry.arg1;
					} else {
						progress.completedFlags &= ~(1 << entry.arg1);
					}
					break;
				case 19:
				case 20: {
					// Node arg1's link arg2 reveals its path in zone 1 (19) or 2 (20): drawWorldMap adds
					// one dot per 100 ms after 262, each where a bubble pops, and the path takes the
					// zone when the time is up.
					Path path = worldState.paths[worldState.sprites[entry.arg1].paths[entry.arg2].path];
					path.nextState = entry.type == 19 ? 1 : 2;
					path.timer = path.progress = 262 + 100 * path.pointCount;
					for (int k = 0; k < path.pointCount; k++) {
						spawnBubble(611, path.points[k << 1], path.points[(k << 1) + 1], 174 + 100 * k);
					}
					break;
				}
				case 21: {
					// the link's marker blinks and goes
					int marker = worldState.sprites[entry.arg1].paths[entry.arg2].cooldown;
					if (marker != -1) {
						worldState.cooldowns[marker].nextState = 1;
						worldState.cooldowns[marker].timer = 1000;
					}
					break;
				}
				case 32:
					// the buildings go (buildingMask keeps them gone when the map is read again)
					for (int k = 0; k < worldState.buildingCount; k++) {
						if (worldState.buildings[k].state == 0) {
							worldState.buildings[k].nextState = 1;
							worldState.buildings[k].timer = 500;
							progress.buildingMask |= 1 << k;
						}
					}
					break;
				case 15:
					if (!entry.done) {
						entry.done = true;
						worldState.advanceRequested = false;
						worldState.skipRequested = false;
						// the text brings the panel back (showDialog disabled it)
						worldState.panelEnabled = true;
						setMapPanelText(entry.arg1);
						return;
					}
					if (!worldState.advanceRequested && !worldState.skipRequested) {
						return;
					}
					worldState.advanceRequested = false;
					worldState.skipRequested = false;
					// the text slides out and the entry becomes a wait for it, so the confirming
					// key's release finds the map still locked
					entry.type = 0;
					entry.arg1 = setMapPanelText(-1);
					commandQueue.elapsed = 0;
					continue;
				case 17:
					worldState.interactive = false;
					break;
				case 18:
					worldState.interactive = true;
					break;
				case 30:
					// Saved map flag arg1 is set (arg2 1) or cleared: bit 1 marks the first-visit
					// walkthrough as seen, which the map tests when its page opens.
					if (entry.arg2 != 0) {
						progress.flags |= 1 << entry.arg1;
					} else {
						progress.flags &= ~(1 << entry.arg1);
					}
					saveProgress();
					break;
				case 26:
					// The second tap on an open level node (handleTargetAction) ends in 26(node):
					// node i is level i (finishLevel unlocks sprites[level].paths[].target). The
					// node becomes the track initState loads, and clearing deadEnd lets run()
					// enter the game, where loadLevel and startLevel build it.
					currentLevelIndex = entry.arg1;
					// the map comes back centred on it
					progress.lastLevel = entry.arg1;
					worldState.deadEnd = false;
					break;
				case 27:
					progress.eventFlags &= ~(1 << entry.arg1);
					break;
				case 29:
					playCommandSound(entry.arg1, false);
					break;
				default:
					break;
			}
			entry.done = true;
			commandQueue.head = (commandQueue.head + 1) % commandQueue.entries.length;
			commandQueue.count--;
		}
	}

	// picks the action target (unit pair or link) under the cursor and checks its reach
	private static void selectAtCursor() {
		pickTargetAndCheckReach();
	}

	// Sets the pointer mode directly, without the leave and enter steps of switchInputMode, for
	// use before the node tree is in use.
	private static void setMenuPointerMode(int mode) {
		menuPointerMode = mode;
	}

	// Screen 17 (result panel) restarts its animation from the given stage.
	private static void startResultStage(int stage, boolean force) {
		setResultStage(stage, force);
	}

	private static void setFinished(boolean finished) {
		// checkRoundEnd ends the round with the result screen while this is set; going back to
		// planning clears it.
		allCellsHome = finished;
	}

	// Reads the saved progress over the defaults (a missing record keeps them) and makes level
	// the one the level map starts from.
	private static void loadProgressAtLevel(int level) {
		loadProgress();
		progress.lastLevel = level;
	}

	// An inactive pane (node mode 5) takes no hits until the screen is fully shown again. After a
	// tree reset that rebuilt no panes (handleSlotAction opening the first screen) the handle is -1.
	private static void setSlotActive(int pane, boolean active) {
		if (menuSlots[pane].handle != -1) {
			setNodeActive(menuSlots[pane].handle, active);
		}
	}

	// run() calls this with the other text scroll resets: it pins the scroll with no motion
	private static void startTextScroll(int duration, int target) {
		startScroll(duration, target);
	}

	// Flags live in the high half of field 2, above the frame.
	private static void setSpriteFlag(int slot, int flag) {
		spriteSlots[slot * 14 + 2] |= flag;
	}

	private static void setViewMode(int mode) {
		// Widget 10 belongs to the play view (mode 1); updateWidgets also hides it in every other
		// mode.
		setSpriteFrame(10, mode == 1 ? 2 : 3, true);
		// The home unit opens in play (1, then 2; frames 1010-1012) and rests in planning (0).
		setGameState(mode);
	}

	// The view size; 0 leaves the 240 by 237 screen.
	private static void setViewport(int width, int height) {
		viewAreaWidth = width > 0 ? width : 240;
		viewAreaHeight = height > 0 ? height : 237;
	}

	private static void setupLevel(int level) {
		readLevelFlags(level);
		// Units go back to where play found them (initUnit and play start both store startX and
		// startY), and the actors back to the player unit.
		for (int u = 0; u < levelUnitCount; u++) {
			if (!units[u].removed && !units[u].fixed) {
				units[u].x = units[u].prevX = units[u].startX;
				units[u].y = units[u].prevY = units[u].startY;
				units[u].moveX = 0;
				units[u].moveY = 0;
				units[u].forceX = 0;
				units[u].forceY = 0;
				units[u].moving = false;
				units[u].moveStep = 0;
			}
		}
		resetCreatures();
	}

	/**
	 * Opens page screen on top of the page stack, so the page's own key handler (handlePageKey)
	 * gets its keys and back pops it again. pushPage hands the page being left action 1, the only
	 * mode callers pass.
	 */
	private static void showDialog(int screen, int mode) {
		requestedPage = screen;
	}

	// The page showDialog asked for; it opens on the next menu frame (updateMenuFrame), after the key
	// that asked for it, which the new page would otherwise take too (the quit prompt's back key is
	// the one that opens it from page 0).
	private static int requestedPage = -1;

	/**
	 * Shows text in the bubble dialog at x, y, the way runScript shows a dialog (setDialogState
	 * plus showMessage), and keeps the arguments so run() can show it again on re-entry: x in
	 * pendingDialogX, y in bubbleY and style in bubbleStyle (setDialogState stores those two).
	 */
	private static void showDialog(int x, int y, String text, int width, int height, boolean side, int style) {
		pendingDialogX = x;
		pendingDialogText = text;
		dialogWidth = width;
		dialogHeight = height;
		setDialogState(x, y, side, style);
		showMessage(text, -1);
	}

	// ms left before the message from showMessage hides itself; -1 keeps it up until acknowledged
	private static int messageTimeLeft;

	private static void showMessage(String text, int duration) {
		shownMessageText = text;
		messageTimeLeft = duration;
		// messageAnimClock is the message animation clock, advanced by updateMessageAnim.
		messageAnimClock = 0;
		// State 2 lets key action 6 acknowledge the message once; messageDismissed marks it as done.
		loadSlot = 2;
		messageDismissed = false;
		// Widget 6 is the message box.
		setSpriteFrame(6, 2, true);
	}

	private static void restartSimulation() {
		// Every actor starts the run from the player unit with an empty route and a fresh clock.
		resetCreatures();
		stepAccumulator = 0;
	}

	// Key 0 (entry) sits distance to the right of the laid-out spot, key 1 on it and key 2 as far left.
	private static void startSlideX(Dialog page, int distance) {
		captureActorKeyPositions(page, 0, distance, 0);
		captureActorKeyPositions(page, 1, 0, 0);
		captureActorKeyPositions(page, 2, -distance, 0);
	}

	// Key 0 (entry) sits distance below the laid-out spot, key 1 on it and key 2 as far above.
	private static void startSlideY(Dialog page, int distance) {
		captureActorKeyPositions(page, 0, 0, distance);
		captureActorKeyPositions(page, 1, 0, 0);
		captureActorKeyPositions(page, 2, 0, -distance);
	}

	private static void triggerEvent(int event) {
		// Events 0x8000 + n run the level script from label event; a level without a script, or a
		// script already running, ignores them.
		startScript(event, true);
	}

	// ages the live bubbles; command 1027 plays as a bubble reaches popTime, and it is freed
	// once its time runs out
	private static void updateBubbles() {
		for (int i = 0; i < 20; i++) {
			Bubble bubble = worldState.bubbles[i];
			if (bubble.active) {
				int next = bubble.time - frameDeltaMs;
				if (bubble.time > bubble.popTime && next <= bubble.popTime) {
					playCommandSound(1027, false);
				}
				bubble.time = next;
				if (bubble.time < 0) {
					freeBubble(i);
				}
			}
		}
	}

	// In-level per-frame timers of the cursor: spin clock, grow-in, tap flash countdown and the
	// held-key cursor motion (updateCursor is otherwise never run, though drawCursor is).
	private static void updateCursorTimers(int dt) {
		updateCursor(dt);
	}

	private static void retargetHomingCreatures() {
		// Actors heading home (a target node and no agent) follow the new home node and plan a
		// new route to it.
		for (int i = 0; i < creatureCount; i++) {
			if (creatures[i].targetAgent == -1 && creatures[i].targetNode != -1) {
				creatures[i].targetNode = homeUnitIndex;
				creatures[i].routeReady = false;
			}
		}
	}

	// The walkable span around the home unit (questStep, walkableSpanRight) follows the current homeUnitIndex;
	// play start and level setup call this after choosing it.
	private static void refreshWalkableSpan() {
		findHomeWalkableSpan();
	}

	/**
	 * Both panes slide to tween key 1 (in their corner) or key 0 (below the screen) once delay ms
	 * have passed, taking half a screen transition. As in startStaggeredActorTweens, startActorTween takes the
	 * tween length before the delay (updateTween holds still while remaining exceeds duration).
	 */
	private static void slideSoftKeyPanes(boolean show, int delay) {
		int transitionDuration = isGameLoaded ? 500 : 1000;
		for (int pane = 0; pane < 2; pane++) {
			startActorTween(menuSlots[pane].item, show ? 1 : 0, transitionDuration >> 1, delay);
		}
	}

	private static void updateMessageAnim(int dt) {
		messageAnimClock += dt;
		if (messageTimeLeft > 0 && (messageTimeLeft -= dt) <= 0) {
			messageTimeLeft = 0;
			// An expired message can no longer be acknowledged by key action 6.
			messageDismissed = true;
			setSpriteFrame(6, 3, true);
		}
	}

	// Page timers of screens 16 and 17: hint banners waiting on their delay are shown
	// through showMessage, the message box runs out, and the result tally advances
	// (run every frame; updateEffects(int) has no other caller).
	private static void updateResultPages(int dt) {
		updateEffects(dt);
	}

	/**
	 * Each pane gets a new 45x45 button in its bottom corner, replacing the one it had; node types
	 * 28 and 29 draw the label id kept in tile value 2, and -1 draws nothing. The pane keeps the
	 * tween position it had.
	 */
	private static void updatePanes(int leftState, int rightState) {
		for (int side = 0; side < 2; side++) {
			MenuSlot pane = menuSlots[side];
			if (pane.handle != -1) {
				removeItem(pane.handle, false);
			}
			pane.state = side == 0 ? leftState : rightState;
			pane.handle = addTextNode(side == 0 ? 28 : 29, 0, -1, "", getCornerButtonCoordinate(side == 0, false, 26), getCornerButtonCoordinate(side == 0, true, 26), 45, 45, 3, 6);
			setNodeDataValue(pane.handle, 2, pane.state);
			setItemFlags(pane.handle, 128, false);
			ScreenItem item = pane.item;
			item.nodeId = pane.handle;
			item.x0 = getNodeX(pane.handle);
			item.y0 = 237;
			item.x1 = getNodeX(pane.handle);
			item.y1 = getNodeY(pane.handle);
			item.x2 = item.x0;
			item.y2 = item.y0;
			setActorFrame(item, item.state);
			drawActor(item);
		}
	}

	/**
	 * Per-frame step of the two dialogs (the page on top, topDialogIndex, and the one built behind
	 * it, backDialogIndex). setScreenState starts a page's slide in (state 1) or out (state 3) as
	 * tweens; tryMoveActors advances them by the frame time and reports when all have arrived.
	 * A page that has slid in is shown (state 2); one that has slid out is gone. A page that
	 * showDialog built behind the top one (switchScreen, animated) comes in once the top one is
	 * gone, the way showDialog's direct path does it at once: state first, then swapScreens.
	 */
	private static void updateDialogs() {
		Dialog top = dialogs[topDialogIndex];
		if ((top.state == 1 || top.state == 3) && tryMoveActors(top, frameDeltaMs)) {
			if (top.state == 1) {
				setScreenState(top, 2);
			} else {
				destroyDialog(top);
			}
		}
		// built (resetSlot: active, visible, state 0) but not entered yet
		Dialog next = dialogs[backDialogIndex];
		if (next.active && next.visible && next.state == 0 && top.state != 3) {
			setScreenState(next, 1);
			swapScreens();
		}
		// scroll arrows, fades and the timer of the shown page; the popup's slide
		updateSlot(dialogs[topDialogIndex]);
		updateSlide(dialogs[topDialogIndex]);
		// The soft-key panes: setScreenState starts their tweens (slideSoftKeyPanes, into the
		// corners or below the screen) and updatePanes places them at the tween's key, but
		// nothing advanced them; they take the frame time the way tryMoveActors moves a page.
		for (int pane = 0; pane < 2; pane++) {
			ScreenItem item = menuSlots[pane].item;
			if (item.remaining != 0) {
				updateTween(item, frameDeltaMs);
				drawActor(item);
			}
		}
	}

	private static void updateMenuFrame() {
		// In a level the loop runs updateSoundCommands itself; elsewhere queued music (256, 257) starts here.
		if (!isInGame) {
			updateSoundCommands(frameDeltaMs);
			// Title and menu pages: in a level
			// the loop asks for its frame itself (framePaintRequested = true); nothing asks for the title
			// or the pages, so they ask here, the call run() makes just before that check.
			if (gameOver && !levelComplete) {
				if (!titleInputEnabled) {
					// The title is up and takes keys from now on (processKeyEvents).
					titleInputEnabled = true;
					timeAttack = false;
				} else if (timeAttack) {
					// A key was pressed on the title: paint sends the key that opens page 0.
					titleDone = true;
				}
			} else {
				if (titleInputEnabled) {
					titleInputEnabled = false;
					titleDone = false;
				}
				// The pages fade in: openMenuPages starts the fade at 0 (resetFade), and render
				// covers the widgets in black until it reaches 0x10000. Levels advance it with the
				// frame time as well.
				addFade(frameDeltaMs);
				if (requestedPage != -1) {
					pushPage(requestedPage);
					requestedPage = -1;
				}
				updateDialogs();
				// a text page's scroll (keys, arrow taps and drags start it) moves with the frames
				updateScroll();
			}
			framePaintRequested = true;
		}
		// A sound played a set number of times is closed once its known length has passed; looped
		// sounds (soundLoopCount 0) and sounds of unknown length keep playing.
		if (currentSoundId != -1 && soundLoopCount > 0 && soundLengthMs > 0 && frameTimeMs >= soundStartTime + soundLoopCount * soundLengthMs) {
			stopPlayback();
		}
		// the four animated icons of text pages
		advanceInlineAnimations(frameDeltaMs);
	}

	// A held touch that has moved over 10 px from where it went down (modeStartPointerX,
	// modeStartPointerY), with no action target in reach, drags the map: panAnchor is the world point
	// under the press, and the caller keeps it under the finger. touchPanning is the pan flag the
	// release handler clears, so each new touch decides afresh.
	private static void updateTouch(int x, int y, boolean released) {
		if (released) {
			touchPanning = false;
		} else if (!touchPanning && !hardMode && (abs(x - modeStartPointerX) > 10 || abs(y - modeStartPointerY) > 10)) {
			touchPanning = true;
			panAnchorX = (modeStartPointerX - 120) * cellSize / 18 - scrollOffsetX;
			panAnchorY = -(modeStartPointerY - 118) * cellSize / 18 - scrollOffsetY;
		}
		screenFlash = touchPanning;
	}
}
