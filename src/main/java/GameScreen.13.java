import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

// One section of the GameScreen class. It covers message panel setup and slide animation,
// particle drift, timed state resets, projectile slots, level loading and the per-frame game update.
// Members used here but declared in other sections:
//   private static void resetLayout(Actor2 actor)
//   private static void drawTitle(int node, String text)
//   private static void setNodeBounds(int node, int x, int y, int width, int height)
//   private static int getNodeX(int node)
//   private static int getNodeWidth(int node)
//   private static int getNodeHeight(int node)
//   private static int min(int first, int second)
//   private static int measureText(int font, String text)
//   private static int measureTextHeight(String text, int width)
//   private static int rowHeight(boolean flag)
//   private static int clamp(int value, int min, int max)
//   private static int resolveY(boolean first, boolean second, int offset)
//   private static int drawSpriteAligned(int sprite, int parent, int x, int y, int width, int height, int anchor, boolean flag, int layer)
//   private static int drawAlignedText(int id, int parent, int textIndex, String text, int x, int y, int width, int height, int anchor, int layer)
//   private static void setItemFlags(int node, int flags, boolean flag)
//   private static int addTextWidget(int parent, String text, int x, int y, int width, int height, int anchor, int layer)
//   private static int addCenteredIcon(int panel, int box, int offset, int icon, boolean top, int layer)
//   private static int easedRatio(int value, int total)
//   private static int nextRandom()
//   private static int[] loadResourceInts(int resource, int offset, int length, int[] target)
//   private static void openStream(String name, long offset)
//   private static void closeStream()
//   private static void requestCommand(int kind, int value, boolean flagA, boolean flagB)
//   private static void runScriptQueue()
//   private static void selectMenuItem(int index)
//   private static int ratio(int value, int total)
//   private static int abs(int value)
//   private static void initBounds()
//   private static void tickTransition(boolean flag)
//   private static void updateTransition()
//   private static void sendSpriteCommand(int value, boolean flag)
public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pixelBuffer;
	private static int imageWidth;
	private static int imageHeight;

	private static byte[] idatChunk = "IDAT".getBytes();

	private static byte[] chunkBuffer = new byte[4096];

	private static byte[] compressedBuffer = new byte[90005];

	private static byte[] decodedBuffer = new byte[90005];

	private static int readPosition = 0;
	private static int updateStep = 1;
	private static int lastKey = -1;

	private static int keyCode;
	private static int keyRepeatCode;
	private static int keyStates;
	private static int gameMode;
	private static int keyHoldTime;

	// Milliseconds elapsed in the current frame.
	private static int frameTime;

	private static int elapsedTime;
	private static int pressedKeys;

	private static int pointerX;
	private static int pointerY;

	private static DataInputStream dataStream;

	private static String[] texts = new String[245];

	private static boolean gamePaused = false;
	private static boolean soundEnabled = false;
	private static boolean musicEnabled;
	private static boolean vibrationEnabled = false;

	private static int touchStartX;
	private static int touchStartY;
	private static int scrollX;
	private static int scrollY;
	private static int menuIndex;
	private static int menuCount;
	private static int menuOffset;

	private static String statusText;

	private static boolean layersReady;

	private static Layer[] layers;

	private static int layerCount;
	private static int activeLayer;

	private static MenuItem[] menuItems;

	private static String titleText;

	private static short[] tileMap = new short[1800];

	private static short[] tileFlags = new short[300];

	private static int currentCommand;

	private static SaveData saveData;
	private static GameState gameState;

	private static short[] animSequence;

	private static short[] menuSequence;

	private static void setupMenuItem(Actor2 actor, String text, boolean twoButtons) {
		// Text width is fifteen "X" widths plus 110, capped at 226, less 28 for padding. For an
		// "X" 6 wide: 200 − 28 = 172.
		int textWidth = min(measureText(4, "X") * 15 + 110, 226) - 28;
		int textHeight = measureTextHeight(text, textWidth);
		if(actor.nodeIds[11] != -1) {
			resetLayout(actor);
		}
		int style = actor.nodeIds[16];
		int top = 7;
		int bottom = 230;
		// Two buttons with a row height whose 0x32 bits equal 16 push the top down to 52.
		if(twoButtons && ((rowHeight(false) & 0x32) == 16 || (rowHeight(true) & 0x32) == 16)) {
			top = 52;
		}
		// Bottom drops to 185 unless there are two buttons and neither row gives 32.
		if(!twoButtons || (rowHeight(false) & 0x32) == 32 || (rowHeight(true) & 0x32) == 32) {
			bottom = 185;
		}
		// Box height is text plus 14, clamped to the space between top and bottom, at most 223.
		int boxHeight = clamp(textHeight + 14, 0, bottom - top);
		int boxWidth = textWidth + 14;
		int panel = drawSpriteAligned(39, style, 0, 0, 240, 237, 20, false, 2);
		int secondButton = -1;
		int firstButton;
		if(twoButtons) {
			setItemFlags(firstButton = drawAlignedText(37, panel, -1, "", resolveY(true, false, 26), resolveY(true, true, 26), 45, 45, 3, 6), 128, false);
			setItemFlags(secondButton = drawAlignedText(38, panel, -1, "", resolveY(false, false, 26), resolveY(false, true, 26), 45, 45, 3, 6), 128, false);
		} else {
			setItemFlags(firstButton = drawAlignedText(37, panel, -1, "", getNodeWidth(panel) >> 1, getNodeHeight(panel) - 26, 45, 45, 3, 6), 128, false);
		}
		int box = drawSpriteAligned(0, panel, 120, bottom, boxWidth, boxHeight, 33, true, 2);
		int textNode = addTextWidget(box, "", 7, 7, getNodeWidth(box) - 14, getNodeHeight(box) - 14, 20, 3);
		int upArrow = addCenteredIcon(panel, box, 0, 17, true, 6);
		int downArrow = addCenteredIcon(panel, box, 0, 18, false, 6);
		// nodeIds[11] being -1 marks that no panel exists. The update code tests it before
		// sliding.
		actor.nodeIds[10] = panel;
		actor.nodeIds[11] = textNode;
		actor.nodeIds[12] = upArrow;
		actor.nodeIds[13] = downArrow;
		actor.nodeIds[14] = firstButton;
		actor.nodeIds[15] = secondButton;
		actor.dirty = true;
		// This must come after nodeIds[11] is set, since it draws into that node.
		drawTitle(actor.nodeIds[11], text);
	}

	private static void setupMenuItemText(Actor2 actor, int textIndex, boolean twoButtons) {
		actor.textIndex = textIndex;
		// Any queued follow-up text is dropped, and -1 tears the panel down.
		actor.nextTextIndex = -1;
		actor.nextFlag = false;
		if(textIndex != -1) {
			setupMenuItem(actor, texts[textIndex], twoButtons);
			return;
		}
		if(actor.nodeIds[11] != -1) {
			resetLayout(actor);
		}
	}

	// Starts sliding the panel in or out; returns true once a slide in the same direction has finished.
	private static boolean setShown(Actor2 actor, boolean shown) {
		if(actor.shown != shown) {
			actor.shown = shown;
			actor.slideDuration = 500;
			// Reversing mid-slide keeps the elapsed part. If a show has 200 ms left and is
			// reversed, the hide starts with 300 ms left. A fresh call with slideTime 0 gets the
			// full 500.
			actor.slideTime = actor.slideDuration - actor.slideTime;
			return false;
		}
		// Returns true only when the direction is unchanged and the slide has run out. A call that
		// flips the direction always returns false.
		if(actor.slideTime <= 0) {
			return true;
		}
		return false;
	}

	private static void updateSlide(Actor2 actor) {
		if(actor.nodeIds[11] != -1) {
			// slideTime never goes below 0. The done checks rely on it reaching exactly 0.
			actor.slideTime -= frameTime;
			if(actor.slideTime < 0) {
				actor.slideTime = 0;
			}
			layoutSlide(actor);
		}
	}

	private static void layoutSlide(Actor2 actor) {
		int progress = easedRatio(actor.slideDuration - actor.slideTime, actor.slideDuration);
		if(actor.shown) {
			// 242688 is 237 << 10, so a progress of 1024 moves the full 237. Shown slides from 474
			// up to 237 and hidden slides from 237 down to 474.
			actor.positionY = 474 + ((int) (-242688L * progress >> 10) >> 10);
		} else {
			actor.positionY = 237 + ((int) (242688L * progress >> 10) >> 10);
		}

		// Once a hide finishes, a queued text is built and slid back in. With nothing queued, the
		// layout is torn down.
		if(actor.slideTime <= 0 && !actor.shown) {
			if(actor.nextTextIndex != -1) {
				setupMenuItemText(actor, actor.nextTextIndex, actor.nextFlag);
				setShown(actor, true);
			} else {
				setupMenuItemText(actor, -1, false);
			}
		}

		int group;
		if((group = actor.nodeIds[10]) != -1) {
			// The panel's bottom edge sits at positionY.
			setNodeBounds(group, getNodeX(group), actor.positionY - getNodeHeight(group), getNodeWidth(group), getNodeHeight(group));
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

	private static void resetEffect(Building building, int i) {
		building.state = i;
		building.nextState = -1;
		building.timer = -1;
	}

	private static void resetCooldown(Cooldown cooldown, int i) {
		cooldown.state = i;
		cooldown.nextState = -1;
		cooldown.timer = 0;
	}

	private static void resetZone(Path path, int i) {
		path.state = i;
		path.nextState = -1;
		path.timer = 0;
		path.progress = 0;
	}

	private static void resetGameState() {
		gameState.running = false;
		gameState.deadEnd = true;
		gameState.paused = false;
		gameState.visibleSides = 0;
		gameState.cameraX = 0;
		gameState.cameraY = 0;
		gameState.scrollTargetX = 0;
		gameState.scrollTargetY = 0;
		gameState.scrollStartX = 0;
		gameState.scrollStartY = 0;
		gameState.scrollTime = 0;
		gameState.scrollDuration = 0;
		gameState.velocityX = 0;
		gameState.velocityY = 0;
		gameState.minCameraX = 0;
		gameState.minCameraY = 0;
		gameState.maxCameraX = 0;
		gameState.maxCameraY = 0;
		gameState.offsetX = 0;
		gameState.offsetY = 0;
		gameState.dragging = false;
		gameState.dragDistance = 0;
		gameState.lastPointerX = -1;
		gameState.lastPointerY = -1;
		gameState.spriteCount = 0;
		gameState.buildingCount = 0;
		gameState.cooldownCount = 0;
		gameState.bubbleCount = 0;
		gameState.pathCount = 0;
		gameState.animationCount = 0;
		gameState.needsRedraw = false;
		gameState.pointerHigh = false;
		gameState.transitionLength = 0;
		gameState.transitionTimer = 0;
		gameState.transitionDuration = 1;
		gameState.currentView = -1;
		gameState.pendingView = -1;
		gameState.transitionActive = false;
		gameState.transitionReverse = false;
		gameState.pressedNode = -1;
		gameState.pressedItem = -1;
		gameState.clock = 0;
		gameState.firstUpdate = true;
	}

	private static int allocProjectile(int kind, int x, int y, int delay) {
		// With the pool full this returns -1. The search below then always finds a slot as long as
		// bubbleCount matches the active flags.
		if(gameState.bubbleCount >= 20) {
			return -1;
		}

		int slot = -1;

		for(int index = 0; index < 20; index++) {
			if(!gameState.bubbles[index].active) {
				Bubble bubble = gameState.bubbles[index];
				bubble.active = false;
				bubble.kind = -1;
				bubble.x = 0;
				bubble.y = 0;
				bubble.time = -1;
				bubble.popTime = -1;

				gameState.bubbles[index].active = true;

				gameState.bubbleCount++;

				slot = index;
				break;
			}
		}

		Bubble bubble = gameState.bubbles[slot];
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
	private static void freeProjectile(int i) {
		gameState.bubbles[i].active = false;
		gameState.bubbleCount--;
	}

	private static void freeAllProjectiles() {
		for(int i = 0; i < 20; i++) {
			if(gameState.bubbles[i].active) {
				freeProjectile(i);
			}
		}
	}

	private static boolean isDeadEnd() {
		return gameState.deadEnd;
	}

	private static void loadLevel() {
		// Read sprite data.
		int pos = 0;
		// The count comes first. Each sprite is type, x, x scale, y, y scale, path start and link
		// count, followed by target/cooldown pairs.
		int[] spriteData = loadResourceInts(1, 0, 1084, (int[]) null);
		pos++;
		int spriteTotal = spriteData[0];

		for(int i = 0; i < spriteTotal; i++) {
			Sprite s = gameState.sprites[gameState.spriteCount];

			s.type = -1;
			s.x = 0;
			s.y = 0;
			s.pathStart = -1;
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
				s.links[j].target = -1;
				s.links[j].cooldown = -1;
			}
			s.linkCount = 0;

			// Link targets and parent indices are absolute indices into sprites, so loading
			// assumes spriteCount started at 0.
			s = gameState.sprites[gameState.spriteCount++];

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

				s.links[s.linkCount].target = target;
				s.links[s.linkCount].cooldown = cooldown;
				s.linkCount++;
			}

			s.type = spriteType;
			s.parent = -1;
			// Coordinates are scaled to 480; 1 of 2 gives 240. A zero scale throws
			// ArithmeticException.
			s.x = xValue * 480 / xScale;
			s.y = yValue * 480 / yScale;
			s.pathStart = pathStart;
		}

		for(int j = 0; j < spriteTotal; j++) {
			for(int k = 0; k < gameState.sprites[j].linkCount; k++) {
				// A sprite linked from several sprites keeps the last linker as parent.
				gameState.sprites[gameState.sprites[j].links[k].target].parent = j;
			}
		}

		// Read buildings data.
		int buildingPos = 0;
		int[] buildingData = loadResourceInts(1, 1084, 224, (int[]) null);
		buildingPos++;
		int buildingTotal = buildingData[0];
		for(int i = 0; i < buildingTotal; i++) {
			int type = buildingData[buildingPos++];
			int xValue = buildingData[buildingPos++];
			int xScale = buildingData[buildingPos++];
			int yValue = buildingData[buildingPos++];
			int yScale = buildingData[buildingPos++];

			Building building = gameState.buildings[gameState.buildingCount];

			building.x = 0;
			building.y = 0;
			building.type = -1;
			building.state = -1;
			building.nextState = -1;
			building.timer = -1;

			building = gameState.buildings[gameState.buildingCount++];

			building.type = type;
			building.x = xValue * 480 / xScale;
			building.y = yValue * 480 / yScale;
		}

		// Read cooldown data, four values per entry.
		int cooldownPos = 0;
		int[] cooldownData = loadResourceInts(1, 4916, 432, (int[]) null);
		// Any values past a multiple of four are ignored.
		int cooldownTotal = cooldownData.length / 4;
		for(int i = 0; i < cooldownTotal; i++) {
			int xValue = cooldownData[cooldownPos++];
			int xScale = cooldownData[cooldownPos++];
			int yValue = cooldownData[cooldownPos++];
			int yScale = cooldownData[cooldownPos++];

			Cooldown cooldown = gameState.cooldowns[gameState.cooldownCount];
			cooldown.id = gameState.cooldownCount;
			cooldown.state = 0;
			cooldown.nextState = -1;

			cooldown = gameState.cooldowns[gameState.cooldownCount++];
			cooldown.x = xValue * 480 / xScale;
			cooldown.y = yValue * 480 / yScale;
		}

		// Read paths data.
		try {
			// Any failure, including a path whose from-to pair has no matching link (linkIndex
			// -1), jumps to the catch. Paths not yet read stay null.
			openStream("b1", 1308L);
			gameState.pathCount = dataStream.readInt();
			gameState.paths = new Path[gameState.pathCount];
			gameState.activePaths = new int[gameState.pathCount];
			for(int i = 0; i < gameState.pathCount; i++) {
				int fromNode = dataStream.readInt();
				int toNode = dataStream.readInt();
				int pointCount = dataStream.readInt();

				gameState.paths[i] = new Path();
				Path path = gameState.paths[i];
				path.state = -1;
				path.nextState = -1;
				path.pointCount = pointCount;
				path.fromNode = fromNode;
				path.toNode = toNode;
				// Points are stored interleaved as x, y.
				path.points = new int[pointCount << 1];

				for(int point = 0; point < pointCount; point++) {
					int xValue = dataStream.readInt();
					int xScale = dataStream.readInt();
					int yValue = dataStream.readInt();
					int yScale = dataStream.readInt();
					gameState.paths[i].points[point << 1] = xValue * 480 / xScale;
					gameState.paths[i].points[(point << 1) + 1] = yValue * 480 / yScale;
				}

				Sprite from = gameState.sprites[fromNode];
				int linkIndex = -1;
				for(int link = 0; link < from.linkCount; link++) {
					if(toNode == from.links[link].target) {
						linkIndex = link;
						break;
					}
				}
				from.links[linkIndex].path = i;
				// activePaths starts as all -1, so the path loop in updateGame stops at once until
				// an entry is set.
				gameState.activePaths[i] = -1;
			}
			closeStream();
		} catch(Exception ex) {
		}

		// Apply saved progress.
		for(int i = 0; i < gameState.spriteCount; i++) {
			Sprite sprite = gameState.sprites[i];
			sprite.level = saveData.nodes[i].level;
			sprite.open = saveData.nodes[i].open;
			sprite.active = saveData.nodes[i].active;
		}

		for(int i = 0; i < gameState.buildingCount; i++) {
			// 1 << i is an int shift, so only 32 distinct building bits exist; i is taken mod 32.
			if((saveData.buildingMask & 1 << i) != 0) {
				gameState.buildings[i].state = 1;
			} else {
				gameState.buildings[i].state = 0;
			}
		}

		for(int i1 = 0; i1 < gameState.spriteCount; i1++) {
			for(int j2 = 0; j2 < gameState.sprites[i1].linkCount; j2++) {
				int pathIndex = gameState.sprites[i1].links[j2].path;

				if(pathIndex != -1) {
					int targetIndex = gameState.sprites[i1].links[j2].target;
					int targetLevel = gameState.sprites[targetIndex].level;
					// Target level 0 or less gives zone 0, levels 1–2 give 1, and higher gives 2.
					int zoneState = targetLevel <= 0 ? 0 : targetLevel <= 2 ? 1 : 2;

					resetZone(gameState.paths[pathIndex], zoneState);
				}
			}
		}

		// All cooldowns are cleared before the loop below sets some to 1. Reversing the two loops
		// would lose those settings.
		for(int i2 = 0; i2 < gameState.cooldownCount; i2++) {
			resetCooldown(gameState.cooldowns[i2], 0);
		}

		for(int i3 = 0; i3 < gameState.spriteCount; i3++) {
			for(int k4 = 0; k4 < gameState.sprites[i3].linkCount; k4++) {
				int targetIndex = gameState.sprites[i3].links[k4].target;
				int cooldownIndex;

				if(gameState.sprites[targetIndex].level > 1 && (cooldownIndex = gameState.sprites[i3].links[k4].cooldown) != -1) {
					resetCooldown(gameState.cooldowns[cooldownIndex], 1);
				}
			}
		}
	}

	private static void buildVisibleList() {
		int index = 0;

		for(int i = 0; i < gameState.animationCount; i++) {
			// Animations at x under 480 are on side 0 and the rest on side 1. Bit n of
			// visibleSides enables side n.
			int side = gameState.animations[i].x < 480 ? 0 : 1;

			if((gameState.visibleSides & (1 << side)) != 0) {
				gameState.visibleAnimations[index++] = i;
			}
		}

		// The tail is filled with -1 so updateGame skips stale indices.
		for(int i = index; i < gameState.animationCount; i++) {
			gameState.visibleAnimations[i] = -1;
		}
	}

	private static void updateGame() {
		if(gameState.running) {
			// Command 257 is requested again every frame until it is current.
			if(257 != currentCommand) {
				requestCommand(257, 0, false, true);
			}

			runScriptQueue();
		}

		if(gameState.running) {
			int pointX = pointerX;
			int pointY = pointerY;

			if(gameState.dragging) {
				gameState.dragTime += frameTime;
				int dx = pointX - gameState.lastPointerX;
				int dy = pointY - gameState.lastPointerY;
				// This sums the squared step of each frame, not the straight-line distance. Two
				// moves of 5 give 50 and cancel the press, although a single 7-pixel move gives
				// exactly 49 and does not.
				gameState.dragDistance += dx * dx + dy * dy;
				// Velocity is the opposite of the pointer step, in 1/1024 units per frame, so the
				// camera follows the finger.
				gameState.velocityX = -(dx << 10);
				gameState.velocityY = -(dy << 10);

				// A drag that moved far enough cancels the pressed item.
				if(gameState.dragDistance > 49) {
					gameState.pressedNode = -1;
					gameState.pressedItem = -1;
					selectMenuItem(-1);
				}

				gameState.lastPointerX = pointX;
				gameState.lastPointerY = pointY;
			}
			// A scripted scroll overrides drag velocity and lands exactly on the target when its
			// time runs out.
			if(gameState.scrollTime > 0) {
				gameState.scrollTime -= frameTime;
				if(gameState.scrollTime <= 0) {
					gameState.scrollTime = 0;
					gameState.cameraX = gameState.scrollTargetX;
					gameState.cameraY = gameState.scrollTargetY;
				} else {
					int r = ratio(gameState.scrollDuration - gameState.scrollTime, gameState.scrollDuration);
					gameState.cameraX = gameState.scrollStartX + (int) ((long) (gameState.scrollTargetX - gameState.scrollStartX) * r >> 10);
					gameState.cameraY = gameState.scrollStartY + (int) ((long) (gameState.scrollTargetY - gameState.scrollStartY) * r >> 10);
				}
				gameState.velocityX = 0;
				gameState.velocityY = 0;
			} else {
				// Speeds under 256 stop dead, and speeds are capped at ±51200 per frame.
				if(abs(gameState.velocityX) < 256) {
					gameState.velocityX = 0;
				} else if(gameState.velocityX > 51200) {
					gameState.velocityX = 51200;
				} else if(gameState.velocityX < -51200) {
					gameState.velocityX = -51200;
				}
				if(abs(gameState.velocityY) < 256) {
					gameState.velocityY = 0;
				} else if(gameState.velocityY > 51200) {
					gameState.velocityY = 51200;
				} else if(gameState.velocityY < -51200) {
					gameState.velocityY = -51200;
				}
				gameState.cameraX += gameState.velocityX;
				gameState.cameraY += gameState.velocityY;
				if(!gameState.dragging) {
					// Friction grows with the square of the speed.
					int timeValue = (int) (((long) (frameTime << 10) << 10) / 1024000L);
					int vPower1 = (int) (((long) abs(gameState.velocityX) << 10) / 51200L);
					int vPower2 = (int) (((long) abs(gameState.velocityY) << 10) / 51200L);
					int deceleration = (int) (256000L * timeValue >> 10);
					int slowdownFactor1 = (int) ((long) deceleration * vPower1 >> 10);
					int slowdownFactor2 = (int) ((long) deceleration * vPower2 >> 10);
					slowdownFactor1 = (int) ((long) slowdownFactor1 * slowdownFactor1 >> 10);
					slowdownFactor2 = (int) ((long) slowdownFactor2 * slowdownFactor2 >> 10);

					// The fixed 16 keeps a slow glide losing speed. The branches below stop
					// velocity at zero instead of letting it change sign.
					slowdownFactor1 += 16;
					slowdownFactor2 += 16;
					if(gameState.velocityX < 0) {
						if((gameState.velocityX + slowdownFactor1) > 0) {
							gameState.velocityX = 0;
						} else {
							gameState.velocityX += slowdownFactor1;
						}
					} else if((gameState.velocityX - slowdownFactor1) < 0) {
						gameState.velocityX = 0;
					} else {
						gameState.velocityX -= slowdownFactor1;
					}
					if(gameState.velocityY < 0) {
						if(gameState.velocityY + slowdownFactor2 > 0) {
							gameState.velocityY = 0;
						} else {
							gameState.velocityY += slowdownFactor2;
						}
					} else if((gameState.velocityY - slowdownFactor2) < 0) {
						gameState.velocityY = 0;
					} else {
						gameState.velocityY -= slowdownFactor2;
					}
				}

				// Bounds are refreshed before the camera is clamped to them.
				initBounds();

				if(gameState.cameraX < gameState.minCameraX) {
					gameState.cameraX = gameState.minCameraX;
					// Hitting an edge reverses the velocity at a quarter of its size, so 4096
					// becomes -1024.
					gameState.velocityX = (int) (gameState.velocityX * -256L >> 10);
				}

				if(gameState.cameraX > gameState.maxCameraX) {
					gameState.cameraX = gameState.maxCameraX;
					gameState.velocityX = (int) (gameState.velocityX * -256L >> 10);
				}

				if(gameState.cameraY < gameState.minCameraY) {
					gameState.cameraY = gameState.minCameraY;
					gameState.velocityY = (int) (gameState.velocityY * -256L >> 10);
				}

				if(gameState.cameraY > gameState.maxCameraY) {
					gameState.cameraY = gameState.maxCameraY;
					gameState.velocityY = (int) (gameState.velocityY * -256L >> 10);
				}
			}

			if(!gameState.deadEnd && gameState.transitionActive) {
				tickTransition(false);
			}
			if(gameState.pendingView != -1 && !gameState.transitionActive) {
				tickTransition(false);
			}
			if(gameState.transitionTimer > 0) {
				gameState.transitionTimer -= frameTime;
				if(gameState.transitionTimer <= 0) {
					gameState.transitionTimer = 0;
				}
			}

			updateTransition();

			for(int i9 = 0; i9 < gameState.animationCount; i9++) {
				int animIndex = gameState.visibleAnimations[i9];

				if(animIndex == -1) {
					continue;
				}

				Animation animation = gameState.animations[animIndex];

				animation.frameTimer += frameTime;

				// This catches up several frames after a long tick. frameDuration must be positive
				// or this loop never ends, and frameCount must be non-zero.
				while(animation.frameTimer > animation.frameDuration) {
					animation.frameTimer -= animation.frameDuration;
					animation.frame = (animation.frame + 1) % animation.frameCount;
				}
			}

			gameState.clock += frameTime;

			for(int j9 = 0; j9 < gameState.spriteCount; j9++) {
				// The active lists end at the first -1. Entries after it are never visited.
				int spriteIndex = gameState.activeSprites[j9];

				if(spriteIndex == -1) {
					break;
				}

				Sprite sprite = gameState.sprites[spriteIndex];

				if(sprite.nextLevel != -1) {
					sprite.levelTimer -= frameTime;
					if(sprite.levelTimer < 0) {
						// Command 1047 is sent only when the old level is 1.
						if(sprite.level == 1)
							sendSpriteCommand(1047, false);
						else
							sendSpriteCommand(1052, false);
						sprite.level = sprite.nextLevel;
						sprite.nextLevel = -1;
						sprite.levelTimer = -1;
					}
				}
				if(sprite.opening) {
					sprite.openTimer -= frameTime;
					if(sprite.openTimer <= 0) {
						sendSpriteCommand(1052, false);
						sprite.open = true;
						sprite.openTimer = -1;
						sprite.opening = false;
					}
				}
				if(sprite.activating) {
					sprite.activateTimer -= frameTime;
					if(sprite.activateTimer <= 0) {
						sendSpriteCommand(1052, false);
						sprite.active = true;
						sprite.activateTimer = -1;
						sprite.activating = false;
					}
				}
			}

			for(int k9 = 0; k9 < gameState.buildingCount; k9++) {
				int buildingIndex = gameState.activeBuildings[k9];
				if(buildingIndex == -1) {
					break;
				}
				Building building = gameState.buildings[buildingIndex];
				if(building.nextState != -1) {
					building.timer -= frameTime;
					// Buildings switch when the timer goes below 0, while paths switch at 0 or
					// below.
					if(building.timer < 0) {
						sendSpriteCommand(1052, false);
						resetEffect(building, building.nextState);
					}
				}
			}

			for(int l9 = 0; l9 < 20; l9++) {
				Bubble bubble = gameState.bubbles[l9];
				if(bubble.active) {
					int nextTime = bubble.time - frameTime;
					// This is sent once, on the frame that time crosses popTime.
					if((bubble.time > bubble.popTime) && (nextTime <= bubble.popTime)) {
						sendSpriteCommand(1027, false);
					}
					bubble.time = nextTime;
					// The bubble is freed only after time goes negative, so it is still active on
					// the frame time reaches exactly 0.
					if(bubble.time < 0) {
						freeProjectile(l9);
					}
				}
			}

			for(int i10 = 0; i10 < gameState.cooldownCount; i10++) {
				int cooldownIndex = gameState.activeCooldowns[i10];

				if(cooldownIndex == -1) {
					break;
				}

				Cooldown cooldown = gameState.cooldowns[cooldownIndex];

				if(cooldown.nextState != -1) {
					cooldown.timer -= frameTime;
					if(cooldown.timer < 0) {
						resetCooldown(cooldown, cooldown.nextState);
					}
				}
			}

			for(int j10 = 0; j10 < gameState.pathCount; j10++) {
				int pathIndex = gameState.activePaths[j10];

				if(pathIndex == -1) {
					break;
				}

				Path path = gameState.paths[pathIndex];

				if(path.nextState != -1) {
					path.timer -= frameTime;
					if(path.timer <= 0) {
						resetZone(path, path.nextState);
					}
				}
			}
		}
	}
}
