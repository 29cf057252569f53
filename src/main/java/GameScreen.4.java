import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas whose run() loop drives the game on its own thread. All state is static and the loop ends
 * once gameThread is set to null. The static instance receives the synthetic key presses and
 * repaint requests.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] crcTable;
   private static int pngWidth;
   private static int pngHeight;
   private static int pngOffset;
   private static byte[] chunkIhdr = "IHDR".getBytes();
   private static byte[] chunkPlte = "PLTE".getBytes();
   private static byte[] chunkIend = "IEND".getBytes();
   private static byte[] chunkIdat = "IDAT".getBytes();
   private static short[][] paletteData;
   private static boolean paletteLoaded = false;
   private static int paletteSize;
   private static boolean hasAlpha;
   private static int imageWidth;
   private static int imageHeight;
   private static byte[] imageBuffer = new byte[90005];
   private static int imageBufferLength;
   private static Image[] images = new Image[1686];
   private static int loadedImageCount = 0;
   private static int imageCursor = 0;
   private static int imageLimit = 0;
   private static int imageScale = 1;
   private static boolean[] imageLoaded;
   private static int imageIndex;
   private static byte[][] soundData;
   private static PlayerListener playerListener = new SoundListener();
   private static Player player;
   private static Font titleFont = Font.getFont(64, 1, 16);
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static int currentTrack = -1;
   private static int canvasWidth;
   private static int canvasHeight;
   private static int frameStartTime;
   private static int frameCounter;
   private static int sessionTicks;
   private static int fpsValue;
   private static int frameTime;
   private static int lastTickTime;
   private static int sessionScore;
   private static int sessionMoves;
   private static int idleTime;
   private static int startTime;
   private static byte[] options;
   private static byte[] resourceBytes;
   private static short[] resourceShorts;
   private static int[] resourceInts;
   private static boolean initialized;
   private static boolean resumePending;
   private static boolean refreshPending;
   private static boolean ready;
   private static byte pendingOption;
   private static boolean pausedState;
   private static int pointerX;
   private static int pointerY;
   private static int pressX;
   private static int pressY;
   private static DataInputStream resourceStream;
   private static boolean[] keyFlags = new boolean[20];
   private static boolean paintRequested;
   private static boolean paintComplete;
   private static boolean gameLoaded;
   private static boolean inGame;
   private static boolean levelComplete;
   public static boolean canvasHidden;
   private static boolean needsRepaint;
   private static boolean transitioning = false;
   public static Thread gameThread;
   private static GameScreen instance;
   private static boolean resumeKeyEnabled;
   private static boolean resumeKeyBlocked;
   private static boolean leftSoftPressed;
   private static boolean rightSoftPressed;
   private static int menuTimer;
   private static int selectedIndex;
   private static int highlightIndex;
   private static int menuScroll;
   private static byte[] chunkData;
   private static int lastFrameTime;
   private static int inputMode;
   private static boolean optionsLoaded;
   private static int[] actorSlots;
   private static Actor[] actors;
   private static int[] actorGroupCounts;
   private static int event_id;
   private static int[] actorOrder;
   private static int actorCount;
   private static int tickAccumulator;
   private static int pointerState;
   private static int lastPointerX;
   private static int lastPointerY;
   private static int hoveredItem;
   private static int dragItemX;
   private static int dragItemY;
   private static int pointerVelocityX;
   private static int pointerVelocityY;
   private static int focusedItem;
   private static MenuItem[] mw_items;
   private static int mw_count;
   private static int menuCursor;
   private static int menuTop;
   private static int scrollOffset;
   private static int scrollTarget;
   private static int lastky;
   private static int scrollVelocity;
   private static int scrollLimit;
   private static int lastkx;
   private static int keyHeld;
   private static int savedKeyHeld;
   private static boolean dragScrolling;
   private static int scrollStart;
   private static int lastDragY;
   private static int dragDelta;
   private static String compassDir;
   private static int[] vertexTable;
   private static short[] sineTable;
   private static int cameraYaw;
   private static int cameraPitch;
   private static int stageTime;
   private static int zoomFactor;
   private static boolean zooming;
   private static boolean pathFound;
   private static int pathLength;
   private static boolean pathActive;
   private static int[] pathStackX;
   private static int[] pathStackY;
   private static int menuPage;
   private static boolean soundBusy;
   private static int soundVolume;
   private static int currentSound;
   private static int nextSound;
   private static int ambientSound;
   private static int effectSound;
   private static int musicTrack;
   private static boolean soundPaused;
   private static boolean musicPaused;
   private static CommandQueue commandQueue;
   private static int[] commandArgs;
   private static boolean tutorialShown;
   private static boolean tutorialActive;
   private static GameState gameState;
   private static boolean victory;
   private static boolean defeat;
   private static boolean gameOver;
   private static int[] keyMap;
   private static boolean vibrationEnabled;
   private static int messageDelay;
   private static boolean messageShown;
   private static int selectionStartX;
   private static int selectionStartY;
   private static int selectionEndX;
   private static int selectionEndY;
   private static int selectionTarget;
   private static int selectionSource;
   private static boolean selectionActive;
   private static boolean selectionMoved;
   private static boolean selectionConfirmed;
   private static int monsterTarget;
   private static Agent[] agents;
   private static int activeAgent;
   private static int turnNumber;
   private static WorldState world;
   private static boolean worldLoaded;
   private static int pendingBuilding;
   private static int viewHeight;
   private static int viewWidth;
   private static Camera camera;
   private static EventQueue eventQueue;
   private static MenuLayout menuLayout;
   private static MenuSlot[] menuSlots;
   private static boolean slotsChanged;
   private static boolean infoVisible;
   private static boolean hintsEnabled;
   private static boolean infoPinned;
   private static int monsterData;
   private static boolean buildMode;
   private static boolean demolishMode;
   private static int buildType;
   private static boolean buildBlocked;
   private static boolean buildConfirmed;
   private static boolean upgradeMode;
   private static boolean repairMode;
   private static int[] itemK;
   private static int itemIndex;
   private static boolean alertPending;
   private static boolean alertShown;
   private static boolean warningPending;
   private static boolean warningShown;
   private static boolean bonusPending;
   private static boolean menuAnimating;
   private static boolean hudExpanded;
   private static boolean hudMoving;
   private static int hudTarget;
   private static boolean tooltipVisible;
   private static int tooltipItem;
   private static boolean scrollHintShown;
   private static int tooltipDelay;
   private static int lastTooltip;
   private static boolean menuClosing;

   /**
    * One-time setup of every pool and table. It returns at once while initialized is true, which
    * is why run() clears that flag before calling it.
    */
   private static void init() {
      if (initialized) {
         return;
      }

      startTime = (int) System.currentTimeMillis();

      {
         sessionTicks = 0;
         sessionScore = 0;
         sessionMoves = 0;
         prepareScreen();
         // The stored option record must be exactly 6 bytes. A missing record or one of any other
         // length is replaced by defaults, and those defaults are written back.
         if ((options = loadRecord("ropt")) == null
                 || options.length != 6) {
            if (options != null) {
               options = null;
            }
            options = new byte[6];


            for (int i = 0; i < 6; i++) {
               options[i] = 0;
            }
            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
            saveOptions();
         }
         // These changes happen only in memory. Slot 2 is handed to pendingOption and cleared, so
         // the value read from storage is acted on once per start.
         options[0] = 0;
         pendingOption = options[2];
         options[2] = 0;
         optionsLoaded = true;
         actors = new Actor[250];
         for (int i = 0; i < 250; i++) {
            actors[i] = new Actor();
         }
         actorSlots = new int[250];
         for (int i = 0; i < 250; i++) {
            // -1 marks a free actor slot.
            actorSlots[i] = -1;
         }
         actorOrder = new int[250];
         actorCount = 0;
         actorGroupCounts = new int[4];
         mw_items = new MenuItem[25];
         for (int i = 0; i < 25; i++) {
            mw_items[i] = new MenuItem();
         }
         mw_count = 0;
         event_id = 1;
         selectScene(1);
         hoveredItem = -1;
         pointerVelocityY = 0;
         pointerVelocityX = 0;
         dragItemX = -1;
         dragItemY = -1;
         resetInput();
         chunkData = new byte[6];
         resumeKeyEnabled = true;
         selectedIndex = -1;
         leftSoftPressed = false;
         rightSoftPressed = false;
         highlightIndex = -1;
         resumeKeyBlocked = false;
         vibrationEnabled = true;
         messageDelay = 5000;
         messageShown = false;

         // 512-entry sine table in 2.14 fixed point (16384 = 1.0), built with the
         // recurrence s[n] = 2cos(step) * s[n-1] - s[n-2] on 30-bit values
         short[] array3 = new short[512];
         // The start values are 1.0 and the next step in 30-bit fixed point. Shifting right by 16
         // brings them to 2.14: 1073741824 >> 16 = 16384 and 1073660973 >> 16 = 16382, matching
         // entries 128 and 129.
         long prev = 1073741824L;
         long cur = 1073660973L;
         array3[128] = 16384;
         array3[129] = 16382;

         for(int n5 = 2; n5 < 128; ++n5) {
            long next = (cur * 2147321946L >> 30) - prev;
            array3[n5 + 128 & 511] = (short)(int)(next >> 16);
            prev = cur;
            cur = next;
         }

         // This loop mirrors entries 128..255 negated into 384..257. It must run before the next
         // loop, which reads 257..383.
         for(int n5 = 127; n5 >= 0; --n5) {
            array3[384 - n5 & 511] = (short)(-array3[n5 + 128 & 511]);
         }

         // This loop fills 385..511 and 0..127 by negating already-built entries. Entry 256 is
         // never written and stays 0, so entry 0 (copied from it) is 0 too. The & 511 wraps
         // indices past the end back to the start.
         for(int n5 = 255; n5 > 0; --n5) {
            array3[n5 + 384 & 511] = (short)(-array3[n5 + 128 & 511]);
         }

         sineTable = array3;
         cameraYaw = 0;
         cameraPitch = 0;
         stageTime = 0;

         currentSound = -1;
         nextSound = -1;
         ambientSound = -1;
         effectSound = -1;
         musicTrack = -1;
         soundVolume = 0;
         soundPaused = false;
         musicPaused = false;
         soundBusy = false;


         gameState = new GameState();
         gameState.counters = new int[3];
         gameState.events = new GameEvent[30];
         for (int i = 0; i < 30; i++) {
            gameState.events[i] = new GameEvent();
         }
         resetMenu(false);
         victory = false;
         tutorialActive = false;
         menuPage = 0;
         alertShown = false;
         warningPending = false;
         warningShown = false;
         alertPending = false;
         bonusPending = false;
         selectionConfirmed = false;
         defeat = false;
         gameOver = false;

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
         keyMap = iData;
         selectionStartX = -1;
         selectionStartY = -1;
         selectionEndX = -1;
         selectionEndY = -1;
         selectionTarget = -1;
         selectionSource = -1;
         selectionMoved = false;
         selectionActive = false;
         itemK = new int[5];
         itemIndex = 0;
         slotsChanged = false;
         monsterData = -1;
         resetSelection();

         buildMode = false;
         infoVisible = false;
         infoPinned = false;
         hintsEnabled = true;
         demolishMode = false;
         buildType = -1;
         buildBlocked = false;
         buildConfirmed = false;
         repairMode = false;
         upgradeMode = false;
         activeAgent = 0;
         turnNumber = 1;
         agents = new Agent[2];
         for (int i = 0; i < 2; i++) {
            agents[i] = new Agent();
            Agent agent;
            (agent = agents[i]).stats = new int[18];
            agent.inventory = new int[10];
            agent.coords = new int[3];
            agent.spriteSlots = new ScreenItem[20];
            agent.slotIndex = new int[20];
            agent.slotX = new int[20];
            agent.slotY = new int[20];
            agent.slotState = new int[20];
            for (int k = 0; k < 20; k++) {
               agent.spriteSlots[k] = new ScreenItem();
            }
            // resetAgent runs before active is cleared and initAgent runs last. Whatever initAgent
            // sets therefore overrides the reset.
            resetAgent(agent);
            agent.active = false;
            initAgent(agent);
         }
         monsterTarget = -1;
         zoomFactor = 65536;
         zooming = false;
         pathLength = 0;
         pathActive = false;
         pathFound = false;
         pathStackX = new int[64];
         pathStackY = new int[64];
         clearPath();
         MenuLayout lay = new MenuLayout();
         menuLayout = lay;
         lay.leftItem = new ScreenItem();
         lay.rightItem = new ScreenItem();
         initScreenItem(lay.leftItem);
         initScreenItem(lay.rightItem);
         lay.leftItem.layer = 3;
         lay.rightItem.layer = 3;
         lay.slotIds = new int[6];
         for (int n6 = 0; n6 < 6; ++n6) {
            lay.slotIds[n6] = -1;
         }
         int n7 = 2;
         menuSlots = new MenuSlot[2];
         for (int n6 = 0; n6 < n7; ++n6) {
            menuSlots[n6] = new MenuSlot();
            menuSlots[n6].item = new ScreenItem();
            initScreenItem(menuSlots[n6].item);
            menuSlots[n6].item.state = 0;
            menuSlots[n6].target = -1;
            menuSlots[n6].source = -1;
            menuSlots[n6].value = -1;
            menuSlots[n6].selected = false;
         }
         eventQueue = new EventQueue();
         int n8 = 10;
         eventQueue.entries = new QueuedEvent[n8];
         for (int n5 = 0; n5 < n8; ++n5) {
            eventQueue.entries[n5] = new QueuedEvent();
         }
         // head == tail with size 0 is the empty ring of 10 entries.
         eventQueue.head = 0;
         eventQueue.tail = 0;
         eventQueue.size = 0;
         world = new WorldState();
         world.sprites = new Sprite[30];
         world.spriteIds = new int[30];
         for (int n5 = 0; n5 < 30; ++n5) {
            world.sprites[n5] = new Sprite();
            Sprite sprite;
            (sprite = world.sprites[n5]).paths = new Path[2];
            for (int n6 = 0; n6 < 2; ++n6) {
               sprite.paths[n6] = new Path();
               sprite.paths[n6].start = -1;
               sprite.paths[n6].end = -1;
            }
            sprite.frame = 0;
            world.spriteIds[n5] = -1;
         }
         world.buildings = new Building[11];
         world.buildingIds = new int[11];
         for (int n5 = 0; n5 < 11; ++n5) {
            world.buildings[n5] = new Building();
            world.buildingIds[n5] = -1;
         }
         world.bubbles = new Bubble[20];
         for (int n5 = 0; n5 < 20; ++n5) {
            world.bubbles[n5] = new Bubble();
            world.bubbles[n5].isAlive = false;
         }
         world.cooldowns = new Cooldown[27];
         world.cooldownIds = new int[27];
         for (int n5 = 0; n5 < 27; ++n5) {
            world.cooldowns[n5] = new Cooldown();
            Cooldown cooldown;
            (cooldown = world.cooldowns[n5]).remaining = -1;
            world.cooldownIds[n5] = -1;
         }
         resetWorld();
         commandQueue = new CommandQueue();
         int n9 = 40;
         commandQueue.effects = new Effect[n9];
         for (int n5 = 0; n5 < n9; ++n5) {
            commandQueue.effects[n5] = new Effect();
         }
         resetEffects();
         world.textLayout = new TextLayout();
         world.textLayout.lineCount = 0;
         worldLoaded = false;
         pendingBuilding = -1;

         vertexTable = new int[474];
         buildVertexTable(0);
         setViewport(viewWidth, viewHeight);
         camera = new Camera();
         tutorialShown = false;
         menuClosing = false;
         menuAnimating = false;
         resetMenuAnimation();
         hudExpanded = false;
         hudMoving = false;
         resetHud();
         tooltipVisible = false;
         hudTarget = -1;
         tooltipItem = -1;
         tooltipDelay = 50;
         scrollHintShown = false;
         lastTooltip = -1;
         setLevel(0);
         // The flag is set before loadSprites(0). A nested init() call made from there therefore
         // returns at once. ready becomes true only after sprite loading returns.
         initialized = true;
         loadSprites(0);
         ready = true;
      }
   }

   public final void run() {
      resumePending = false;
      refreshPending = false;
      // This forces init() below to run its full setup.
      initialized = false;
      paintComplete = true;
      keyHeld = 0;
      setSoftKeys(0, 0);
      scrollOffset = 0;
      lastkx = 0;
      lastky = 0;
      compassDir = null;
      try {
         // The reads must follow the resource layout exactly: 1644 bytes, then 2765 shorts, then
         // 539 ints. Any exception ends loading silently, and the arrays stay as far as they got.
         openResource("i", 0L);
         resourceBytes = new byte[1644];
         readResource(0, 1644, resourceBytes);
         resourceShorts = new short[2765];
         for (int i = 0; i < resourceShorts.length; i++) {
            resourceShorts[i] = resourceStream.readShort();
         }
         resourceInts = new int[539];
         for (int i = 0; i < resourceInts.length; i++) {
            resourceInts[i] = resourceStream.readInt();
         }
         closeResource();
      } catch (Exception e) {
      }
      gameLoaded = false;
      inGame = false;
      levelComplete = false;
      needsRepaint = false;
      init();
      // These flags are reset again after init() so the first menu always starts from the same
      // state.
      gameLoaded = false;
      inGame = false;
      levelComplete = false;
      needsRepaint = false;
      pausedState = false;
      canvasHidden = false;
      showMenu();
      refreshScreen();
      while (gameThread != null) {
         if (resumePending) {
            resumePending = false;
            // The synthetic key press is sent only when resume keys are enabled, not blocked, and
            // no menu/level switch is in progress.
            if (resumeKeyEnabled && !resumeKeyBlocked && !transitioning) {
               instance.keyPressed(resourceShorts[20] - 204);
            }
            stopSounds();
            if (inGame && !transitioning && !isPaused) {
               resume(true);
            }
         }
         // Polls every 100 ms while hidden. It exits if shutdown() clears gameThread in the
         // meantime.
         while (canvasHidden) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
            if (gameThread == null) {
               return;
            }
         }
         if (refreshPending) {
            refreshPending = false;
            if (!transitioning) {
               recalculateLayout();
               // Only a current sound with bit 0x100 set is restarted after a refresh.
               if (currentSound != -1 && (currentSound & 0x100) != 0) {
                  playSound(currentSound, 0, true, soundLoop);
               }
            }
            refreshScreen();
            needsRepaint = true;
            if (resumeKeyEnabled && !resumeKeyBlocked && !transitioning) {
               instance.keyPressed(resourceShorts[20] - 204);
            }
         }
         processInput();
         updateClock();
         if (gameThread == null) {
            return;
         }
         if (keyHeld != 0) {
            if ((keyHeld & 1) != 0) {
               // Scroll offsets carry 10 fractional bits (<< 10). A held key moves 48 units per
               // ms, so a 20 ms frame scrolls 960 units, just under one whole step of 1024. The
               // upper limit is the last item weight shifted the same way.
               if (isKeyDown(131088) && !isScrollLocked() && scrollOffset > 0) {
                  scrollBy(-frameTime * 48);
               }
               if (isKeyDown(131090) && !isScrollLocked() && itemCount > 0 && scrollOffset < itemWeights[itemCount - 1] << 10) {
                  scrollBy(frameTime * 48);
               }
            }
            if ((keyHeld & 2) != 0) {
               if ((keyHeld & 4) != 0 && isKeyDown(251) && (isPointerAbove() || isPointerBelow()) && !dragScrolling) {
                  if (isPointerAbove() && scrollOffset > 0) {
                     scrollBy(-frameTime * 48);
                  }
                  if (isPointerBelow() && itemCount > 0 && scrollOffset < itemWeights[itemCount - 1] << 10) {
                     scrollBy(frameTime * 48);
                  }
                  dragScrolling = false;
               } else if (isKeyDown(251) && dragScrolling) {
                  // Dragging upward (pointerY below pressY) increases the offset. The offset is
                  // clamped, and target and velocity are pinned so no other scroll motion fights
                  // the drag.
                  scrollOffset = scrollStart + (pressY - pointerY << 10);
                  clampScroll();
                  scrollTarget = scrollOffset;
                  scrollVelocity = 0;
                  // Only the last frame's movement is kept. On release it is applied once as a
                  // fling through scrollBy.
                  dragDelta = lastDragY - pointerY;
                  lastDragY = pointerY;
                  dragReleasePending = true;
               } else if (dragReleasePending) {
                  scrollBy(dragDelta << 10);
                  dragReleasePending = false;
               }
            }
         }
         if (inputMode == 2) {
            int target = findItemAtPointer();
            int dx = pointerX - lastPointerX;
            int dy = pointerY - lastPointerY;
            // Pointer speed in pixels per second: (dx * 1000 << 10) / frameTime >> 10. For
            // example, 3 px over a 20 ms frame gives 150. A frameTime of 0 yields 0 instead of
            // dividing by zero.
            int dvx = frameTime > 0 ? (dx * 1000 << 10) / frameTime >> 10 : 0;
            int dvy = frameTime > 0 ? (dy * 1000 << 10) / frameTime >> 10 : 0;
            // blend the new pointer speed into the running average, weighted by frame time
            int sa = (frameTime << 16) / 50;
            if (sa > 65536) {
               sa = 65536;
            }
            int ia = 65536 - sa;
            pointerVelocityX = (sa * dvx >> 16) + (ia * pointerVelocityX >> 16);
            pointerVelocityY = (sa * dvy >> 16) + (ia * pointerVelocityY >> 16);
            // Drops a hovered item that no longer exists before it is used below.
            if (indexOfItem(hoveredItem) == -1) {
               hoveredItem = -1;
            }
            if (target == -1 && hoveredItem != -1) {
               releaseItem(hoveredItem);
               hoveredItem = -1;
            }
            switch (pointerState) {
               // Dragging (state 3) also performs the hover handling of state 1.
               case 3:
                  updateDrag();
                  // falls through
               case 1:
                  if (hoveredItem != target && hoveredItem != -1 && getItemState(hoveredItem) != 3) {
                     releaseItem(hoveredItem);
                  }
                  if (isItemEnabled(target)) {
                     if (getItemState(target) != 1 && getItemState(target) != 3) {
                        highlightItem(target);
                     }
                  } else {
                     target = -1;
                  }
                  break;
               case 2:
                  if (target != hoveredItem) {
                     setItemState(hoveredItem, 0);
                  }
                  updateDrag();
                  break;
            }
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            hoveredItem = target;
         }
         // The frame time is captured before the fixed-step loop so that it is stored into
         // lastFrameTime afterwards.
         int w1 = frameTime;
         // run the simulation in fixed 16 ms steps
         tickAccumulator += frameTime;
         while (tickAccumulator >= 16) {
            if (inputMode == 2) {
               switch (pointerState) {
                  case 3:
                     if (dragItemX != -1) {
                        moveItem(dragItemX, pointerX, -1);
                     }
                     if (dragItemY != -1) {
                        moveItem(dragItemY, -1, pointerY);
                     }
                     break;
               }
            } else if (inputMode == 1 && !isItemEnabled(focusedItem)) {
               focusedItem = 0;
            }
            updateActor(actors[0]);
            moveActor(actors[0]);
            tickAccumulator -= 16;
         }
         updateAnimations();
         lastFrameTime = w1;
         if (inGame) {
            boolean keepPlaying = true;
            if (levelStarting) {
               levelStarting = false;
               levelStarted = true;
               stageTime = 0;
            } else {
               stageTime += frameTime;
               int d = frameTime;
               totalTime += d;
               if (layoutDirty) {
                  layoutDirty = false;
                  rebuildLayout(false);
               }
               advanceClock(d);
               if ((touchFlags & 1) != 0) {
                  touchX = pointerX;
                  touchY = pointerY;
                  touchStartX = touchX;
                  touchStartY = touchY;
                  // The y value is negated, so moving down the screen decreases worldY.
                  worldX = (touchStartX - 120) * scale / 18 - cameraX;
                  worldY = -(touchStartY - 118) * scale / 18 - cameraY;
                  cursorX = worldX;
                  cursorY = worldY;
                  updateTouch(touchX, touchY, false);
                  if (!touchLocked && !dialogOpen) {
                     if (panning) {
                        int dx = worldX;
                        int dy = worldY;
                        // The pan fraction is 54/4096 per ms, capped at 4096 (the whole offset). A
                        // 20 ms frame moves the camera 1080/4096 of the way to the cursor. Frames
                        // of 76 ms or longer jump all the way.
                        int sa1 = frameTime * 54;
                        if (sa1 > 4096) {
                           sa1 = 4096;
                        }
                        int dvx1 = (dx - panAnchorX) * sa1 >> 12;
                        int dvy1 = (dy - panAnchorY) * sa1 >> 12;
                        setCamera(cameraX + dvx1, cameraY + dvy1);
                     } else {
                        selectAtCursor();
                        if (placing && placeState == 4) {
                           confirmPlacement();
                           placeState = 0;
                        }
                     }
                  }
               }
               if (autoSelect && !dialogOpen) {
                  selectAtCursor();
               }
               if (!dialogOpen) {
                  if (zoomInRequested) {
                     handleCommand(32770);
                     zoomInRequested = false;
                  }
                  if (zoomOutRequested) {
                     handleCommand(32771);
                     zoomOutRequested = false;
                  }
               }
               updateUnits(d);
               // Both phases wrap at 65536. At 20 per ms the wave repeats about every 3277 ms; at
               // 7 per ms the glow repeats about every 9362 ms.
               int tmp = wavePhase + d * 20;
               wavePhase = tmp & 65535;

               tmp = glowPhase + d * 7;
               glowPhase = tmp & 65535;
               updateEffects();
               if (touchFlags == 1 || autoSelect) {
                  cursorVisible = true;
               } else {
                  cursorVisible = false;
               }
               updateBuildings(d);
               updateBubbles();
               int dt = d;
               int iy = 0;
               // spriteData holds 12 records of 14 ints. A record is skipped when field 8 is -1 or
               // the low 16 bits of field 2 are zero.
               for (int ti = 0; ti < 12; ++ti) {
                  if (spriteData[iy + 8] != -1 && (spriteData[iy + 2] & 0xFFFF) != 0) {
                     animateSprite(ti, iy, dt);
                  }
                  iy += 14;
               }
               boolean hudActive = true;
               if (hudHidden && dialogOpen) {
                  hudActive = false;
               }
               int top = 118 * scale / 18 - cameraY;
               int bottom = -119 * scale / 18 - cameraY;
               halfViewHeight = bottom - top >> 1;
               updateCooldowns(d);
               updateCommands(d);
               updateHud();
               updateMessages(d);
               // When paused, progress is saved and music stopped before the loop switches back to
               // the menu below.
               if (isPaused) {
                  saveProgress();
                  stopMusic();
                  keepPlaying = false;
               } else {
                  needsRepaint = true;
               }
            }
            if (!keepPlaying) {
               // transitioning stays set for the whole switch, so resume and refresh handling
               // won't send key presses or reload layout halfway through.
               transitioning = true;
               // shutdown() may have cleared gameThread meanwhile. In that case nothing is freed
               // or rebuilt here.
               if (gameThread == null) {
                  return;
               }
               freeLevel();
               prepareScreen();
               gameLoaded = false;
               inGame = false;
               needsRepaint = false;
               showMenu();
               refreshScreen();
               transitioning = false;
            }
         } else if (!isBusy()) {
            transitioning = true;
            if (gameThread == null) {
               return;
            }
            needsRepaint = false;
            inGame = true;
            // Only the first entry loads the level. Later entries reshow the pending dialog and
            // restore the key state saved with it.
            if (!gameLoaded) {
               loadLevel();
               prepareScreen();
               gameLoaded = true;
               startLevel();
            } else if (pendingDialogText != null) {
               showDialog(dialogX, dialogY, pendingDialogText, dialogWidth, dialogHeight, false, dialogStyle);
               keyHeld = savedKeyHeld;
            }
            refreshScreen();
            transitioning = false;
         }
         if (gameThread == null) {
            return;
         }
         updateSound();
         if (needsRepaint) {
            instance.repaintNow();
            // Blocks until the paint has finished and no new paint was requested during the 10 ms
            // wait. continue then skips the idle sleep at the end of the loop.
            do {
               paintRequested = false;
               try {
                  Thread.sleep(10L);
               } catch (Exception e) {
               }
            } while (!paintComplete || paintRequested);
            needsRepaint = false;
            continue;
         }
         if (gameThread == null) {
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
      gameThread = null;
      stopSounds();
      releaseResources();
   }

   private static void exitApp() {
      midlet.destroyApp(false);
   }

   /**
    * Leaves the level for the menu. Level data is not freed here, and gameLoaded is left as it is.
    */
   private static void resume(boolean stopAudio) {
      if (stopAudio) {
         stopSounds();
      }
      inGame = false;
      showMenu();
   }

}
