import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] pageTable;
	private static int pageCount;
    private static int bitCount;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] inflateBuffer = new byte[4096];
	private static byte[] inputBuffer = new byte[90005];
	private static boolean soundEnabled2;
	private static int columnCount;
	private static byte[] chunkBuffer = new byte[90005];
	private static int readPos = 0;
	private static int lastKey = -1;
	private static int viewX;
	private static int clipX;

	private static int frameTick;

	private static int blinkTime;
	private static int currentTime;
	private static int animPhase4;

	private static int selectedIndex;

	private static int averageDelta;

	private static int boxHeight;
	private static int boardWidth;
	private static int pointerX;
	private static int pointerY;
	private static int cameraY;
	private static int gridWidth;

	private static int frame = 0;

	private static byte[] levelHeader;
	private static short[] codeTable;
	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream dataSink;

	private static ByteArrayInputStream inputBytes;
	private static DataInputStream dataIn;
	private static boolean hasSavedState;
	private static boolean dragging;
	private static boolean fastForward;

	private static int[] effectSlots = new int[5];
	private static int[] keyRepeatTimer = new int[5];
	private static int[] keyHeld3 = new int[11];

	private static boolean isEditing;
	private static int actorCount;
	private static int lives;
	private static int mapWidth;
	private static short[] tileFlags = new short[80];
	private static String chromeHeight;
	private static short[][] fontData;
	private static short[] sineTable;
	private static int bannerTimer;
	private static boolean fadeIn;
	private static int fadeTarget;
	private static boolean fullscreen2;
	private static boolean gameOver;
	private static int lockMask;
	private static int currentMode;
	private static int pendingCommand;
	private static boolean drawHud;
	private static int holdTimer;
	private static int repeatCommand;
	private static int repeatTimer;
	private static int lastCommand;
	private static boolean soundEnabled;
	private static boolean hasMoved;
	private static int[] edgeLeft;
	private static int[] paletteGreen;
	private static int[] paletteBlue;
	private static CommandQueue commandQueue;
	private static int[] animationSeeds;
	private static int[] soundPattern;
	private static boolean isAssetsLoaded;
	private static boolean hasSavedGame;
	private static GameState2 gameState2;
	private static Tile[] buttons;
	private static ButtonGroup[] savedTiles;
	private static boolean gameOver2;
	private static int savedStartX;
	private static int savedStartY;
	private static boolean finished;
	private static int nodeCount;
	private static int linkCount;
	private static Unit[] units;
	private static Link[] links;
	private static int[] effectMaxCounts;
	private static int[] segmentTable;
	private static int actorIndex;
	private static int currentSegmentEnd;
	private static int moveIndex;
	private static int attackIndex;
	private static int flagBit;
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

		item.state = mode;
		item.targetState = mode;
	}

	private static void beginLayerScroll(ScreenItem item, int targetState, int startTime, int duration) {
		item.fromX = item.x;
		item.fromY = item.y;
		item.targetState = targetState;
		// The end is stored as an absolute time from startTime.
		item.endTime = startTime + duration;
		item.startTime = startTime;
	}

	private static void tickTimers(int delta) {
		if (!hasMoved && gameOver) {
			// A command with bit 512 runs only until holdTimer counts down; afterwards the pending
			// command is replayed with force set.
			if (holdTimer > 0 && (currentMode & 512) != 0 && (holdTimer -= delta) <= 0) {
				clearHoldCommand();
				if (pendingCommand >= 0) {
					requestCommand(pendingCommand, 0, true, drawHud);
				}
			}

			// requestCommand sets repeatTimer to 0, so the command fires on the next tick with a
			// positive delta.
			if (repeatCommand >= 0 && repeatTimer >= 0 && (repeatTimer -= delta) < 0) {
				int repeat = repeatCommand;
				boolean draw = drawHud;
				int command = repeat;
				if (!gameOver || (lockMask & 1) != 0) {
					return;
				}

				int found;
				if ((found = lookupCommand(command)) >= 0) {
					repeatCommand = -1;
					repeatTimer = -1;
					currentMode = command;
					if ((command & 512) != 0) {
						holdTimer = 19551;
					}

					// Hold commands always use mode 1; other commands use 0 when the HUD flag is
					// set.
					playSound(found, 64, (command & 512) == 0 ? (draw ? 0 : 1) : 1);
				}
			}
		}

	}

	private static void readLockFlags() {
		// Bit value 1 blocks requested commands and bit value 2 blocks sprite sounds.
		lockMask = levelHeader[5];
	}

	private static void requestCommand(int command, int priority, boolean force, boolean hud) {
		if (gameOver && (lockMask & 1) == 0) {
			// force replays a command even when it is already the current mode.
			if (force || command != currentMode) {
				clearHoldCommand();
				clearHeldCommand();
				drawHud = hud;
				pendingCommand = command;
				repeatCommand = command;
				repeatTimer = 0;
				lastCommand = command;
			}
		} else {
			lastCommand = command;
		}
	}

	private static void clearHeldCommand() {
		if (!gameOver) {
		} else {
			int found = -1;
			// Stops only a sound started by a command in group 256 and cancels a pending repeat
			// from that group.
			if ((currentMode & 256) != 0) {
				found = lookupCommand(currentMode);
				currentMode = -1;
			}

			if (found >= 0) {
				stopIfCurrent(found);
			}

			if (repeatCommand >= 0 && (repeatCommand & 256) != 0) {
				repeatCommand = -1;
				repeatTimer = -1;
			}

		}
	}

	private static void startRepeat(int command, boolean keepPending) {
		if (gameOver && (lockMask & 1) == 0) {
			clearHeldCommand();
			clearHoldCommand();
			repeatCommand = command;
			repeatTimer = 0;
			lastCommand = -1;
			// keepPending leaves the command queued for replay after a hold expires.
			if (!keepPending) {
				pendingCommand = -1;
			}

		}
	}

	private static void clearHoldCommand() {
		if (!gameOver) {
		} else {
			int found = -1;
			// Same as clearHeldCommand for group 512, and also ends the hold countdown.
			if ((currentMode & 512) != 0) {
				found = lookupCommand(currentMode);
				currentMode = -1;
				holdTimer = -1;
			}

			if (found >= 0) {
				stopIfCurrent(found);
			}

			if (repeatCommand >= 0 && (repeatCommand & 512) != 0) {
				repeatCommand = -1;
				repeatTimer = -1;
			}

		}
	}

	private static void sendSpriteCommand(int command, boolean loud) {
		if (gameOver && (lockMask & 2) == 0) {
			int found;
			if ((found = lookupCommand(command)) >= 0) {
				playSound(found, 32, loud ? 0 : 1);
			}
		}
	}

	private static int lookupCommand(int command) {
		// Bits 8-11 pick the table and the low 8 bits the index; 1070 is 1024 + 46, so it reads
		// paletteBlue[46]. Any other group, such as 768, gives -1.
		int group = command & 3840;
		int index = command & 255;
		switch (group) {
			case 256:
				return edgeLeft[index];
			case 512:
				return paletteGreen[index];
			case 1024:
				return paletteBlue[index];
			default:
				return -1;
		}
	}
	private static void resetTimer() {
		commandQueue.elapsed = 0;
		commandQueue.ticks = 0;
		commandQueue.phase = 0;
	}

	private static int getVoiceDuration(int voice) {
		// Each voice has seven ints: animation id, rate, ping-pong flag, x and y offset, duration,
		// envelope.
		return soundPattern[voice * 7 + 5];
	}

	private static int getVoiceEnvelope(int voice) {
		return soundPattern[voice * 7 + 6];
	}

	private static void advanceVoices(int delta) {
		// Capping the step keeps a long frame from skipping more than one wrap below.
		if (delta > 256) {
			delta = 256;
		}

		if (isAssetsLoaded) {
			int voice = 0;
			int base = 0;

			while (voice < 4) {
				int len = getSegmentLength(soundPattern[base]);
				if (soundPattern[base + 2] == 1) {
					// A ping-pong cycle of len frames has 2*len - 2 steps; len 5 plays
					// 0,1,2,3,4,3,2,1.
					len = (len << 1) - 2;
				}

				// Phase is 16.16 fixed point, frame index in the high half.
				animationSeeds[voice] += delta * soundPattern[base + 1];
				if (animationSeeds[voice] > len << 16) {
					animationSeeds[voice] -= len << 16;
				}

				++voice;
				base += 7;
			}
		}

	}

	private static void drawTileSprite(int card, int x, int y) {
		if (isAssetsLoaded) {
			int base = card * 7;
			int segment = findSegmentIndex(soundPattern[base]);
			int len = getSegmentLength(soundPattern[base]);
			int drawX = x + soundPattern[base + 3];
			int drawY = y + soundPattern[base + 4];
			int mirrored = soundPattern[base + 2] == 1 ? 1 : 0;
			int current = animationSeeds[card] >> 16;
			int next;
			if (mirrored != 0) {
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

			int currentFrame = segmentTable[segment + current];
			int nextFrame = segmentTable[segment + next];
			actorIndex = -1;
			currentSegmentEnd = -1;
			// The low 16 bits of the phase blend currentFrame toward nextFrame.
			drawSprite(0, currentFrame, nextFrame, animationSeeds[card] & '\uffff', drawX, drawY, 1024, 0);
		}

	}

	private static void setLevelFlags(int first, int levelCount) {
		for (int level = first; level < 30; ++level) {
			gameState2.levels[level].completed = false;
			gameState2.levels[level].perfect = false;
			if (level == 0) {
				// Level 0 gets status 4, the others 0; starting at 30 or higher changes nothing.
				gameState2.levels[level].status = 4;
			} else {
				gameState2.levels[level].status = 0;
			}
		}

		for (int level = first; level < 30; ++level) {
			setLevelFlag(level, false);
			setLevelFlag(level, true);
		}

	}

	private static void resetGame(boolean wipeSaves) {
		gameState2.levelIndex = -1;
		gameState2.scoreTotal = 0;
		gameState2.timeTotal = 0;
		gameState2.flags = 0;
		gameState2.bonusTotal = 0;
		gameState2.progressMask = 0;
		gameState2.settings = 0;
		gameState2.extraTotal = 0;
		setLevelFlags(0, 30);

		for (int word = 0; word < 3; ++word) {
			gameState2.levelBits[word] = 0;
		}

		// The flag words are zeroed after setLevelFlags, so every level's flag bits end up clear.
		gameState2.flags |= 1;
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
		if ((gameState2.levelBits[level >> 4] & 1 << ((level & 15) << 1) + (second ? 1 : 0)) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void setLevelFlag(int level, boolean second) {
		int word = level >> 4;
		int mask = 1 << ((level & 15) << 1) + (second ? 1 : 0);
		gameState2.levelBits[word] |= mask;
	}

	private static boolean saveProgress() {
		boolean saved = false;

		try {
			byteBuffer = new ByteArrayOutputStream();
			dataSink = new DataOutputStream(byteBuffer);
			// Layout: format id, format flags (bit value 2 means flag words follow), level count,
			// eight totals, three flag words, then per level two booleans and a status int.
			dataSink.writeInt(196626);
			dataSink.writeInt(2);
			dataSink.writeInt(30);
			dataSink.writeInt(gameState2.levelIndex);
			dataSink.writeInt(gameState2.scoreTotal);
			dataSink.writeInt(gameState2.timeTotal);
			dataSink.writeInt(gameState2.flags);
			dataSink.writeInt(gameState2.bonusTotal);
			dataSink.writeInt(gameState2.progressMask);
			dataSink.writeInt(gameState2.settings);
			dataSink.writeInt(gameState2.extraTotal);

			int i;
			for (i = 0; i < 3; ++i) {
				dataSink.writeInt(gameState2.levelBits[i]);
			}

			for (i = 0; i < 30; ++i) {
				dataSink.writeBoolean(gameState2.levels[i].completed);
				dataSink.writeBoolean(gameState2.levels[i].perfect);
				dataSink.writeInt(gameState2.levels[i].status);
			}

			byte[] data = byteBuffer.toByteArray();
			byteBuffer = null;
			dataSink = null;
			writeRecord("mainSave", data);
			byteBuffer = null;
			dataSink = null;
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
				inputBytes = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(inputBytes);
				int version;
				if ((version = dataIn.readInt()) == 196626 || version == 196625) {
					boolean legacy = version == 196625;
					int formatFlags = dataIn.readInt();
					int levelCount;
					// A level count above 30 would overrun the levels array, so the record is
					// treated as corrupt and every save is wiped below.
					if ((levelCount = dataIn.readInt()) <= 30) {
						gameState2.levelIndex = dataIn.readInt();
						gameState2.scoreTotal = dataIn.readInt();
						gameState2.timeTotal = dataIn.readInt();
						gameState2.flags = dataIn.readInt();
						gameState2.bonusTotal = dataIn.readInt();
						gameState2.progressMask = dataIn.readInt();
						gameState2.settings = dataIn.readInt();
						gameState2.extraTotal = dataIn.readInt();
						// The legacy format id stored these totals doubled; levelIndex and
						// settings are not halved.
						if (legacy) {
							gameState2.scoreTotal >>= 1;
							gameState2.timeTotal >>= 1;
							gameState2.flags >>= 1;
							gameState2.bonusTotal >>= 1;
							gameState2.progressMask >>= 1;
							gameState2.extraTotal >>= 1;
						}

						if ((formatFlags & 2) == 0) {
							int i;
							// Older layouts carry (levelCount * 2) / 32 flag words that are read
							// and discarded; for 30 levels that is one word.
							for (i = 0; i < levelCount << 1 >> 5; ++i) {
								dataIn.readInt();
							}

							for (i = 0; i < 3; ++i) {
								gameState2.levelBits[i] = 0;
							}
						} else {
							int i;
							if (levelCount != 30) {
								for (i = 0; i < 3; ++i) {
									gameState2.levelBits[i] = 0;
								}
							}

							// Reads (levelCount + 31) >> 4 flag words, which is 3 for 30 levels
							// and matches the three words saveProgress writes.
							for (i = 0; i < levelCount + 31 >> 4; ++i) {
								gameState2.levelBits[i] = dataIn.readInt();
							}
						}

						for (int level = 0; level < levelCount; ++level) {
							gameState2.levels[level].completed = dataIn.readBoolean();
							gameState2.levels[level].perfect = dataIn.readBoolean();
							gameState2.levels[level].status = dataIn.readInt();
						}

						// Levels the record did not cover are reset to their defaults.
						setLevelFlags(levelCount, 30);
						loaded = true;
					} else {
						corrupt = true;
					}
				}

				inputBytes = null;
				dataIn = null;
			} catch (Exception e) {
			}
		}

		// Set even when no record exists or it fails to parse, so callers know a load was
		// attempted.
		hasSavedGame = true;
		if (corrupt) {
			resetGame(true);
		}

		return loaded;
	}

	private static boolean saveLevelCache(int level) {
		boolean saved = false;
		String recordName = "levelSave" + level;
		if (gameOver2) {
			int tileCount = buttons.length;
			int groupCount = savedTiles.length;

			try {
				byteBuffer = new ByteArrayOutputStream();
				dataSink = new DataOutputStream(byteBuffer);
				dataSink.writeByte(4);
				dataSink.writeInt(0);
				// Counts and both start indices are stored as one signed byte each, so they read
				// back unchanged only within -128..127.
				dataSink.writeByte((byte)tileCount);
				dataSink.writeByte((byte)groupCount);
				dataSink.writeByte((byte)savedStartX);
				dataSink.writeByte((byte)savedStartY);

				int i;
				for (i = 0; i < tileCount; ++i) {
					dataSink.writeInt(buttons[i].x);
					dataSink.writeInt(buttons[i].y);
					dataSink.writeInt(buttons[i].flags);
					dataSink.writeBoolean(buttons[i].removed);
				}

				for (i = 0; i < groupCount; ++i) {
					dataSink.writeInt(savedTiles[i].x);
					dataSink.writeInt(savedTiles[i].y);
					dataSink.writeInt(savedTiles[i].flags);
					dataSink.writeBoolean(savedTiles[i].removed);
				}

				byte[] data = byteBuffer.toByteArray();
				byteBuffer = null;
				dataSink = null;
				writeRecord(recordName, data);
				byteBuffer = null;
				dataSink = null;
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
				inputBytes = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(inputBytes);
				byte version;
				// Only layout 4 is accepted; the int after it is skipped.
				if ((version = dataIn.readByte()) == 4) {
					dataIn.readInt();
					byte tileCount = dataIn.readByte();
					byte groupCount = dataIn.readByte();
					savedStartX = dataIn.readByte();
					savedStartY = dataIn.readByte();
					buttons = new Tile[tileCount];
					savedTiles = new ButtonGroup[groupCount];

					int i;
					for (i = 0; i < tileCount; ++i) {
						buttons[i] = new Tile();
					}

					for (i = 0; i < groupCount; ++i) {
						savedTiles[i] = new ButtonGroup();
					}

					for (i = 0; i < tileCount; ++i) {
						buttons[i].x = dataIn.readInt();
						buttons[i].y = dataIn.readInt();
						buttons[i].flags = dataIn.readInt();
						buttons[i].removed = dataIn.readBoolean();
					}

					for (i = 0; i < groupCount; ++i) {
						savedTiles[i].x = dataIn.readInt();
						savedTiles[i].y = dataIn.readInt();
						savedTiles[i].flags = dataIn.readInt();
						savedTiles[i].removed = dataIn.readBoolean();
					}

					// Marks a snapshot as held, so restoreLevel can use it and saveLevel will not
					// take a new one.
					gameOver2 = true;
					loaded = true;
				}

				inputBytes = null;
				dataIn = null;
			} catch (Exception e) {
			}
		}

		return loaded;
	}

	private static void saveLevel(int level) {
		// Reuses a snapshot already held instead of capturing the live level.
		if (!gameOver2) {
			snapshotLevel();
		}

		saveLevelCache(level);
	}

	private static void snapshotLevel() {
		// Takes nothing when either count is zero or a snapshot is already held.
		if (!gameOver2 && linkCount > 0 && nodeCount > 0) {
			buttons = new Tile[nodeCount];
			savedTiles = new ButtonGroup[linkCount];

			int i;
			for (i = 0; i < nodeCount; ++i) {
				buttons[i] = new Tile();
			}

			for (i = 0; i < linkCount; ++i) {
				savedTiles[i] = new ButtonGroup();
			}

			Tile[] tiles = buttons;
			ButtonGroup[] groups = savedTiles;

			for (i = 0; i < nodeCount; ++i) {
				tiles[i].x = units[i].x;
				tiles[i].y = units[i].y;
				tiles[i].flags = units[i].flags;
				tiles[i].removed = units[i].removed;
			}

			for (i = 0; i < linkCount; ++i) {
				groups[i].x = links[i].x;
				groups[i].y = links[i].y;
				groups[i].removed = links[i].removed;
				groups[i].flags = links[i].flags;
			}

			savedStartX = moveIndex;
			savedStartY = attackIndex;
			gameOver2 = true;
		}
	}

	private static void restoreLevel() {
		if (gameOver2) {
			clearTables();
			Tile[] tiles = buttons;
			ButtonGroup[] groups = savedTiles;
			int tileCount = buttons.length;
			int groupCount = savedTiles.length;
			clearTables();

			int i;
			for (i = 0; i < tileCount; ++i) {
				if (!tiles[i].removed) {
					int startY = tiles[i].y;
					// A unit flagged 1024 restarts 32 below the wall top at its x once progress
					// bit flagBit is set, and loses the flag (-1025 clears only bit 1024).
					if ((tiles[i].flags & 1024) != 0 && (gameState2.progressMask & 1 << flagBit) != 0) {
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

			nodeCount = tileCount;
			linkCount = groupCount;
			moveIndex = savedStartX;
			attackIndex = savedStartY;
			// Drops the snapshot, so the next saveLevel captures fresh state.
			clearLevelCache();
		}

	}

	private static void clearLevelCache() {
		if (gameOver2) {
			int tileCount = buttons.length;
			int groupCount = savedTiles.length;

			for (int i = 0; i < tileCount; ++i) {
				buttons[i] = null;
			}

			for (int i = 0; i < groupCount; ++i) {
				savedTiles[i] = null;
			}

			buttons = null;
			savedTiles = null;
			savedStartX = -1;
			gameOver2 = false;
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
		return (int)((long)(sineTable[(((frameTick >> 3) * 6 % 512) + 128 & 511)] >> 4) * 5120L >> 10) >> 10 >> 2;
	}

	private static int getMusicNote(int level) {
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
		finished = true;
		bannerTimer = 0;
		fadeIn = fadingIn;
	}

	private static void setShaking(boolean enabled) {
		fadeTarget = 0;
		fullscreen2 = enabled;
	}

	private static boolean isKeyAllowed(int code) {
		// Code 13 and codes mapping to action 7 are refused.
		return code != 13 && getKeyAction(code) != 7;
	}

	private static void playToneFor(boolean first) {
		if (first) {
			handleMenuAction(13, 1);
		} else {
			handleMenuAction(14, 1);
		}

		sendSpriteCommand(1070, false);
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

	private static int getTileType(int code) {
		// Icon types win over alternate tiles, which win over the table lookup.
		if (iconIdForType(code) != -1) {
			return 5;
		} else if (getAltTile(code) != -1) {
			return 9;
		} else {
			switch(codeTable[2046 + (code << 2)]) {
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

	private static int countTilesOfType(int parent, int type) {
		int count = 0;

		for (int i = 0; i < countChildren(parent); ++i) {
			if (getTileType(getChildAt(parent, i)) == 5) {
				++count;
			}
		}

		return count;
	}

	private static int getKeyAction(int code) {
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

				short entry = codeTable[code + 2028];
				// Bit 15 of the entry is cleared before it is matched.
				switch((short)(codeTable[1930 + entry] & -32769)) {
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
	private static int drawSpriteAligned(int layer, int sprite, int x, int y, int width, int height, int anchor, boolean key, int lastBodyIndex) {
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
		setItemLevel(item = addSprite(layer, sprite, x, y, width, height, key), lastBodyIndex);
		setNodeTileValue(item, 1, -1);
		setItemFlags(item, 128, false);
		return item;
	}
}
