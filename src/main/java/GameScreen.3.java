import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] scratchTable;
	private static int scratchValue;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] resourceBuffer = new byte[90005];
	private static Image[] frameImages = new Image[1686];
	private static int loadIndex = 0;
	private static int loadEnd = 0;
	private static int loadPos = 0;
	private static int loadStep = 1;
	private static boolean[] flagTable;
	private static int modeValue;
	private static byte[][] pageData;
	private static Font boldFontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static int lastKey = -1;
	private static int lastKeyHeld = -1;
	private static int cursorIndex;
	private static int rowIndex;
	private static int columnIndex;
	private static int offsetY;
	private static int depthValue;
	private static int borderSize;
	private static short[] codeTable;
	private static byte saveSlot;
	private static boolean firePressed;
	private static int boardWidth;
	private static int pointerX;
	private static int pointerY;
	private static String[] labels = new String[245];
	private static boolean dialogOpen2 = false;
	private static int[] itemCounts = new int[20];
	private static boolean[] keyDownStates = new boolean[304];
	private static boolean[] actionFlags = new boolean[20];
	private static int idleTicks = 0;
	private static Graphics graphics2;
	private static boolean isMenuOpen2 = false;
	private static boolean paintFinished;
	private static boolean accumulating;
	private static boolean showingLoading;
	public static boolean sharedFlag;
	private static boolean busyFlag;
	private static boolean paused2 = false;
	private static DeviceVibrator midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static boolean dragging;
	private static boolean isHardMode;
	private static boolean hasSavedState;
	private static boolean fastForward;
	private static boolean slotSelected;
	private static int frameIndex;
	private static int[] effectSlots = new int[5];
	private static int activeTab;
	private static int cursor;
	private static int screenOffset;
	private static int screenPhase;
	private static boolean isTransitioning;
	private static int[] eventCodes;
	private static int panelWidth;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragOffset;
	private static int stateValue;
	private static int scrollLimit;
	private static int actionTimer;
	private static int animTimer;
	private static int scrollPosition;
	private static int playerLane;
	private static boolean isPlayingMusic;
	private static int cameraResetFlag;
	private static int cursorSpriteId;
	private static int layerIndex;
	private static int borderIndex;
	private static int messageIndex;
	private static int renderIndex;
	private static int highlightIndex;
	private static int boxBaseX;
	private static int boxBaseY;
	private static int boxWidth;
	private static int boxHeight2;
	private static int iconX;
	private static int exitTimer;
	private static int bodyIndex;
	private static int alignMask;
	private static int[] unitFlagTable;
	private static short[] sineTable;
	private static int actionState;
	private static int tickCount;
	private static int statusIndex;
	private static int[] contentOffsets;
	private static boolean spriteFlagsDirty;
	private static boolean spriteHitFlag;
	private static boolean isFinished;
	private static int chargeValue;
	private static int savedMaxHeight;
	private static int gaugeMax;
	private static boolean isChargeReady;
	private static int gaugeTarget;
	private static int gaugeBase;
	private static int playerIndex;
	private static Unit[] units;
	private static int scrollX;
	private static int scrollY;
	private static boolean cameraLocked2;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static boolean cameraLocked;
	private static int gameState4;
	private static int ditherPhase;
	private static int bouncePhase;
	private static int stepTimer;
	private static boolean chordActive;
	private static int homeNode;
	private static boolean homeNodeActive;
	private static int alternateNode;
	private static boolean alternateNodeActive;
	private static int zoomLevel;
	private static int shiftAmount;
	private static int overlayCount;
	private static boolean autoPlay;
	private static boolean exiting;
	private static boolean difficultyChanged;
	private static int[] spriteData2;
	private static int hitCount;
	private static boolean autoFire;
	private static int deathTimer;
	private static int powerUpTimer;
	private static int tapLane;
	private static int prevLane;
	private static int lastTapIndex;
	private static int pendingScore;
	private static int pendingBonus;
	private static int pendingCombo;
	private static int remainingLives;
	private static boolean highlightEnabled;
	private static int actionType;
	private static int actionFromX;
	private static int actionFrom;
	private static int actionFirst;
	private static int actionSecond;
	private static int actionTo;
	private static int actionThird;
	private static int lastMenuItem;
	private static int enemyCount;
	private static int badgeLevel;
	private static boolean bonusActive2;
	private static boolean panMoved;
	private static boolean dirty2;
	private static int dragDeltaX;
	private static int dragDeltaY;
	private static boolean skipNextFrame;

	/**
	 * Handles the idleTicks queued events in order. itemCounts holds each code and actionFlags
	 * marks a press (true) or a release. The queue arrays hold 20 entries, so idleTicks must not
	 * go above 20.
	 */
	private static void processKeyEvents() {
		if (dialogOpen2) {
			dialogOpen2 = false;
		}
		for (int i = 0; i < idleTicks; i++) {

			int code = itemCounts[i];

			if (actionFlags[i]) {

				// The code indexes keyDownStates directly, so it must be below 304. A release is
				// acted on further down only when this flag was set, so a release without its
				// press is ignored.
				keyDownStates[code] = true;
				if (playerLane != 0) {

					if (playerLane == 0) {

					} else {

						boolean consumed1 = false;

						// Lane bit 1: a direction group moves the cursor and ends this event
						// through the continue below.
						if ((playerLane & 1) == 1) {

							if (isKeyHeld(code, 131088)) {

								moveCursor2(4);
								consumed1 = true;
							} else if (isKeyHeld(code, 131090)) {

								moveCursor2(2);
								consumed1 = true;
							}
						}

						if (!consumed1) {

							if ((playerLane & 2) == 2) {

								if (isKeyHeld(code, 251)) {

									isPlayingMusic = false;

									if (pointerX > boxBaseX
											&& pointerY > boxBaseY
											&& pointerX < boxBaseX + boxWidth
											&& pointerY < boxBaseY + boxHeight2) {

										// Music is set only when the touch inside the box is not
										// on a soft key. The scroll position and touch y are
										// stored for any touch inside the box.
										if (!isRightSoftKeyTouched()
												&& !isLeftSoftKeyTouched()) {

											isPlayingMusic = true;
										}

										cameraResetFlag = scrollPosition;
										cursorSpriteId = pointerY;
									}
								}
							}
						}

						if (consumed1) {
							continue;
						}
					}
				}

				boolean consumed2 = false;

				// code 251 is the pointer; its position is in pointerX/pointerY
				if (isKeyHeld(code, 251)) {

					setState2(2);

					dragStartX = pointerX;
					dragStartY = pointerY;

					animTimer = 0;
					actionTimer = 0;

					int hit = hitTestRoot(pointerX, pointerY);

					eventCodes[0] = 251;

					applyUnitFlag(hit, 1);

					switchInputMode(2);

					consumed2 = hit != 0;

					updateAnimations();
				} else {

					consumed2 = tryMove(code, true);
				}

				if (!consumed2) {

					if (accumulating) {

						if (isKeyHeld(code, 251)) {

							int sx = pointerX;
							int sy = pointerY;

							pendingBonus = 0;
							cameraLocked2 = false;

							boolean handled = checkButtonPress(sx, sy, true);

							if (!handled) {

								// More than 150 ticks since the last release breaks a tap
								// sequence, so the tap count restarts.
								if (tickCount - prevLane > 150) {

									pendingScore = 0;
								}

								lastTapIndex = markHoveredSprite(sx, sy, false);

								if (lastTapIndex != -1) {

									setSpriteFlag(lastTapIndex, 65536);
								} else if (autoPlay && getSpriteFlags(6) == 1) {

									autoFire = true;
								} else {

									autoFire = false;

									boolean handled2 = false;

									if (!exiting && lastMenuItem != 2) {

										if (lastMenuItem == 0) {

											// touch point in world coordinates
											int wx = (sx - 120) * zoomLevel / 18 - scrollX;
											// Screen to world: the screen centre is 120,118, world
											// y grows upward, and screen units scale by
											// zoomLevel/18. With sx 138, zoomLevel 18 and scrollX
											// 0, wx is 18.
											int wy = -(sy - 118) * zoomLevel / 18 - scrollY;

											int dxPlayer = abs(wx - units[playerIndex].x);
											int dyPlayer = wy - units[playerIndex].y;

											// The touch is on the player when it lies within
											// 3<<(shiftAmount-1) to either side and up to
											// 3<<shiftAmount above its base. With shiftAmount 4
											// that is 24 and 48 units.
											if (dxPlayer < (3 << (shiftAmount - 1))
													&& dyPlayer >= 0
													&& dyPlayer < (3 << shiftAmount)) {

												handled2 = true;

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
												if (bouncePhase == 0) {

													ditherPhase = 5000;
													bouncePhase = 65536;

													playNodeSound(playerIndex, true);
												}

												chordActive = true;
											}
										}

										if (!handled2) {

											if (pendingScore == 1
													|| lastMenuItem != 0) {

												// Only a follow-up quick tap (count 1) or any tap
												// outside menu item 0 sets a touch target.
												setTouchTarget(sx, sy);
											}
										}
									}

									if (!handled2) {

										tapLane = tickCount;

										// Bit 1 marks a pointer press the player did not take. The
										// release clears it, and finishGesture there needs
										// hitCount to be exactly 1.
										hitCount |= 1;
									}
								}
							}
						}

						if (!isKeyHeld(code, 251)) {

							int hit = findHitSprite(code);

							// Only one sprite holds highlight flag 65536 from a key. The previous
							// one is cleared when the key lands elsewhere.
							if (pendingCombo != -1 && pendingCombo != hit) {
								clearSpriteFlag(pendingCombo, 65536);
							}
							pendingCombo = hit;

							if (hit != -1) {

								setSpriteFlag(pendingCombo, 65536);
							} else {
								if (lastMenuItem == 0 && !cameraLocked2
										&& !exiting) {
									cameraLocked2 = true;
									cameraTargetX = -scrollX;
									cameraTargetY = -scrollY;
								}
								if (isKeyHeld(code, 131076)) {
									// pendingBonus keeps one bit per held direction group (1, 2,
									// 4, 8), and the matching release clears it.
									pendingBonus |= 1;
								}
								if (isKeyHeld(code, 131078)) {
									pendingBonus |= 2;
								}
								if (isKeyHeld(code, 131072)) {
									pendingBonus |= 4;
								}
								if (isKeyHeld(code, 131074)) {
									pendingBonus |= 8;
								}
							}
						}
					} else {

						if (!dragging) {
							if (!hasSavedState) {
								if (isHardMode) {
									if (fastForward) {
										if (isKeyHeld(code, 196)) {
											destroy();
										}
										isChargeReady = true;

										if (isFinished) {

											prepareLayout();

											isHardMode = false;

											clearStrings(1);

											startGame();

											clearCombo();
										}
									}
								} else if (cursor == 1) {
									handleFireKey(code,
											slotSelected && activeTab >= 0 ? effectSlots[activeTab] : 0);
								}
							}
						}
					}
				}

				continue;
			}

			if (keyDownStates[code]) {

				keyDownStates[code] = false;

				boolean consumed2 = false;

				if (isKeyHeld(code, 251)) {

					setState2(2);

					int hit = hitTestRoot(pointerX, pointerY);

					eventCodes[0] = 251;

					applyUnitFlag(hit, 2);

					switchInputMode(1);

					consumed2 = hit != 0;

					updateAnimations();
				} else {

					consumed2 = tryMove(code, false);
				}

				if (!consumed2) {

					if (accumulating) {

						if (isKeyHeld(code, 251)) {

							int sx = pointerX;
							int sy = pointerY;

							pendingBonus = 0;
							dragDeltaX = 0;
							dragDeltaY = 0;

							bonusActive2 = false;

							int hoverType = markHoveredSprite(sx, sy, true);

							if (lastTapIndex != -1) {

								clearSpriteFlag(lastTapIndex, 65536);

								// A pointer action fires only when the release lands on the sprite
								// the press marked.
								if (hoverType == lastTapIndex) {

									handleKeyAction(hoverType);
									continue;
								}
							}

							if (autoPlay) {

								if (checkButtonPress(sx, sy, false)) {

									continue;
								}

								if (autoFire) {

									handleKeyAction(6);
									continue;
								}

								autoFire = false;
							}

							clearHighlight(0);

							// A release within 150 ticks of its press is a quick tap and extends
							// the tap count. A longer hold resets it.
							if (tickCount - tapLane < 150) {

								pendingScore++;
							} else {

								pendingScore = 0;
							}

							if (!exiting) {

								if (lastMenuItem == 0) {

									boolean handled2 = false;

									if (chordActive) {

										chordActive = false;

										// This repeats the press-time test. The chord counts only
										// if the release is still over the player.
										int dx = abs((sx - 120) * zoomLevel / 18 - scrollX - units[playerIndex].x);
										int dy = -(sy - 118) * zoomLevel / 18 - scrollY - units[playerIndex].y;

										if (dx < (3 << (shiftAmount - 1))
												&& dy >= 0
												&& dy < (3 << shiftAmount)) {

											handled2 = true;
										} else {

											chordActive = false;
										}
									} else {

										chordActive = false;
									}

									if (handled2) {

										setState(1);

										handleClick(32768);

										continue;
									}
								}

								// A gesture finishes only on a single plain tap: no camera lock,
								// no panning, one press bit and no tap sequence.
								if (lastMenuItem == 0 && !cameraLocked
										&& !panMoved && dirty2
										&& hitCount == 1 && pendingScore == 0) {

									finishGesture();

									actionType = 0;
								}

								panMoved = false;
							}

							hitCount &= ~1;

							prevLane = tickCount;
						}

						if (!isKeyHeld(code, 251)) {

							int hit = findHitSprite(code);

							// A key action fires only when press and release hit the same sprite.
							if (pendingCombo == hit && pendingCombo != -1) {

								clearSpriteFlag(pendingCombo, 65536);

								handleKeyAction(hit);
							} else {

								if (isKeyHeld(code, 131076)) {

									pendingBonus &= ~1;
								}
								if (isKeyHeld(code, 131078)) {

									pendingBonus &= ~2;
								}
								if (isKeyHeld(code, 131072)) {

									pendingBonus &= ~4;
								}
								if (isKeyHeld(code, 131074)) {
									pendingBonus &= ~8;
								}

								if (isKeyHeld(code, 199)) {
									if (dirty2 && cameraLocked2) {
										finishGesture();
										actionType = 0;
										actionFirst = -1;
										actionSecond = -1;
										actionTo = -1;
									}
								}
							}
						}
					} else {

						if (isKeyHeld(code, 251) && playerLane == 0
								&& (cursor == 0 || cursor == 5) && cursor != 2) {
							// On a pointer release, a touch on a soft-key area becomes a press and
							// release of key 58 or 59.
							if (isLeftSoftKeyTouched()) {
								instance.keyPressed(58);
								instance.keyReleased(58);
							} else if (isRightSoftKeyTouched()) {
								instance.keyPressed(59);
								instance.keyReleased(59);
							}
						}
					}
				}
			}
		}
		// The queue is always empty after a pass.
		idleTicks = 0;
	}

	// codes of 65536 and above pack a count (high half) and an offset into codeTable (low half)
	private static boolean isKeyDown(int keyCode) {
		if (keyCode < 65536) {
			if (keyCode < 304) {
				return keyDownStates[keyCode];
			}
		} else {
			// The count is the high half and the start is the low half, so 131088 (0x20010) checks
			// codeTable[16] and codeTable[17]. Entries of 304 or more are skipped because they
			// have no slot in keyDownStates.
			for (int i = 0; i < (keyCode >> 16); i++) {
				short keyName;
				if ((keyName = codeTable[(keyCode & 0x0000FFFF) + i]) < 304) {
					if (keyDownStates[keyName]) {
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
	private static boolean isKeyHeld(int keyName, int keyCode) {
		if (keyCode < 65536) {
			if (keyName == keyCode) {
				return true;
			}
			return false;
		}
		for (int i = 0; i < (keyCode >> 16); i++) {
			if (codeTable[(keyCode & 0x0000FFFF) + i] == keyName) {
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
		paintFinished = false;
		isMenuOpen2 = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		lastKey = -1;

		// Only repaints requested through requestRepaint draw. Others return at once and leave
		// paintFinished unchanged.
		if (!isMenuOpen2) {
			return;
		}

		isMenuOpen2 = false;

		graphics2 = g;

		if (showingLoading) {
			if (firePressed) {
				String s = labels[19];
				// Appends 1 to 3 dots, cycling with boardWidth: remainder 0 gives one dot, 1 gives
				// two, 2 gives three.
				for (int i = 0; i < 1 + boardWidth % 3; i++) {
					s = (new StringBuffer().append(s)).append(".").toString();
				}
				boardWidth++;

				// The box and text position use the three-dot width, so they stay still while the
				// dots change. The box gets a quarter more, e.g. 80 becomes 100.
				int w = measureText(0,
						new StringBuffer().append(labels[19]).append("...")
								.toString());
				w += w >> 2;
				int h = boldFontLarge.getHeight();
				int y = 118 - (h >> 1) - h;
				graphics2.setColor(0);
				// A black shadow sits 1 pixel left and 2 down. The grey box is two text lines
				// high, with its top 1.5 lines above 118.
				graphics2.fillRect(120 - (w >> 1) - 1, y + 2, w, h << 1);
				graphics2.setColor(0x777777);
				graphics2.fillRect(120 - (w >> 1), y, w, h << 1);
				graphics2.setColor(0xFFFFFF);
				graphics2.drawRect(120 - (w >> 1), y, w, h << 1);
				drawText(
						0,
						s,
						120
								- (measureText(
										0,
										new StringBuffer().append(labels[19])
												.append("...").toString()) >> 1),
						118, 36);

				firePressed = false;
			} else {
				drawLoadingScreen();
			}
		} else if (accumulating) {
			// A skipped frame still draws the frame overlay below.
			if (skipNextFrame) {
				skipNextFrame = false;
			} else {
				setClipRect(0, 0, 240, 237);

				overlayCount = 0;

				if (difficultyChanged && spriteData2[0] != 0) {
					graphics2.setColor(spriteData2[0]);
					graphics2.fillRect(0, 0, 240, 237);
				}

				// Drawing runs back to front, so moving a call changes what covers what.
				drawSprites(false);

				sortDrawOrder();

				spawnEffectAtScroll(3, scrollX, scrollY);

				int tw = (120 << shiftAmount) / 18;
				int th = (118 << shiftAmount) / 18;

				renderTiles(scrollX, scrollY, tw, th);

				drawLayer(0);

				spawnEffectAtScroll(2, scrollX, scrollY);

				int px = units[playerIndex].x;
				int py = units[playerIndex].y;

				// World to screen is the inverse: scale by 18>>shiftAmount, centre on 120,118 and
				// flip y. With px 10, scrollX 0 and shiftAmount 2, x is 45 + 120, then 23 to the
				// left.
				int sxPlayer = ((px + scrollX) * 18 >> shiftAmount) + 120 - 23;
				// The bounce lifts the sprite by table value * 17 >> 14, so 16384 lifts it 17
				// pixels. The index wraps at 512 entries.
				int syPlayer = (-(py + scrollY) * 18 >> shiftAmount) + 118
						- (sineTable[bouncePhase >> 8 & 0x1ff] * 17 >> 14) + 2;

				int stateOffset;
				int factor;
				switch (gameState4) {
				case 1:
				case 2:
					stateOffset = 1010;
					// For stepTimer below 65536 this gives frames 1010 to 1012, e.g. 40000 * 3 >>
					// 16 = 1. Other states show 1008 at rest and 1009 while stepping.
					factor = (stepTimer * 3) >> 16;
					break;
				default:
					stateOffset = 1008;
					factor = stepTimer != 0 ? 1 : 0;
					break;
				}

				drawSprite(stateOffset + factor, sxPlayer, syPlayer,
						Graphics.HCENTER | Graphics.BOTTOM, 0);

				// Badge frames start at 1014 for badgeLevel 1.
				drawSprite(1014 + badgeLevel - 1, sxPlayer + 29,
						syPlayer - 11, Graphics.HCENTER | Graphics.BOTTOM, 0);

				if (homeNode != -1) {
					drawBodySprite(homeNode, 0, homeNodeActive);
				}

				if (alternateNode != -1) {
					drawBodySprite(alternateNode, 1, alternateNodeActive);
				}

				drawColorBands();

				if (highlightEnabled) {
					if (dirty2) {
						if (lastMenuItem == 0) {
							if (!(exiting || cameraLocked)) {
								int dotStartX = ((actionFromX + scrollX) * 18 >> shiftAmount) + 120;
								int dotStartY = (-(actionFrom + scrollY) * 18 >> shiftAmount) + 118;

								// Link lines need enough remaining: two for type 1 and one for
								// type 2.
								int def = enemyCount - remainingLives;

								if (actionType != 0) {
									if (actionType == 3) {
										if (actionThird >= 0) {
											graphics2.setColor(0x00B4FF);

											int targetX = ((units[actionThird].x + scrollX) * 18 >> shiftAmount) + 120;
											int targetY = (-(units[actionThird].y + scrollY) * 18 >> shiftAmount) + 118;

											int secondX;
											int secondY;
											if (actionFirst >= 0) {
												secondX = ((units[actionFirst].x + scrollX) * 18 >> shiftAmount) + 120;
												secondY = (-(units[actionFirst].y + scrollY) * 18 >> shiftAmount) + 118;
											} else {
												if (cameraLocked2) {
													secondX = ((cameraTargetX + scrollX) * 18 >> shiftAmount) + 120;
													secondY = (-(cameraTargetY + scrollY) * 18 >> shiftAmount) + 118;
												} else {
													// With no target, these values are used as screen
													// coordinates without conversion.
													secondX = deathTimer;
													secondY = powerUpTimer;
												}
											}

											drawThickLine(targetX, targetY,
													secondX, secondY, 2, true);
										}
									} else if (actionType == 1) {
										if (def >= 2) {
											if (actionFirst >= 0) {
												graphics2.setColor(0x00B4FF);
												drawThickLine(
														dotStartX,
														dotStartY,
														((units[actionFirst].x + scrollX) * 18 >> shiftAmount) + 120,
														(-(units[actionFirst].y + scrollY) * 18 >> shiftAmount) + 118,
														2, true);
											}
											if (actionSecond >= 0) {
												graphics2.setColor(0x00B4FF);
												drawThickLine(
														dotStartX,
														dotStartY,
														((units[actionSecond].x + scrollX) * 18 >> shiftAmount) + 120,
														(-(units[actionSecond].y + scrollY) * 18 >> shiftAmount) + 118,
														2, true);
											}
										}
									} else if (actionFirst >= 0
											&& actionSecond >= 0) {
										if (actionType == 2) {
											if (def >= 1) {
												graphics2.setColor(0x00B4FF);
												drawThickLine(
														((units[actionFirst].x + scrollX) * 18 >> shiftAmount) + 120,
														(-(units[actionFirst].y + scrollY) * 18 >> shiftAmount) + 118,
														((units[actionSecond].x + scrollX) * 18 >> shiftAmount) + 120,
														(-(units[actionSecond].y + scrollY) * 18 >> shiftAmount) + 118,
														2, true);
											}
										} else {
											graphics2.setColor(0xFF0100);
											drawThickLine(
													((units[actionFirst].x + scrollX) * 18 >> shiftAmount) + 120,
													(-(units[actionFirst].y + scrollY) * 18 >> shiftAmount) + 118,
													((units[actionSecond].x + scrollX) * 18 >> shiftAmount) + 120,
													(-(units[actionSecond].y + scrollY) * 18 >> shiftAmount) + 118,
													2, true);
										}
									}
								}
							}
						}
					}
				}

				drawBodies();

				drawLayer(1);
				drawChasers(false);

				spawnEffectAtScroll(1, scrollX, scrollY);

				drawSprites(true);

				drawDialog(false);

				drawCursor();

				drawHighlight();

				drawMapBorders();

				drawFade();

				switch (lastMenuItem) {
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

			drawFrameOverlay();
		} else {
			isTransitioning = false;

			setClipRect(0, 0, 240, 237);

			if (hasSavedState) {
				int state = slotSelected && activeTab >= 0
						? effectSlots[activeTab]
						: 0;
				paintFrame(state);
			} else if (isHardMode) {
				if (isFinished) {
					instance.keyPressed(codeTable[20] - 204);
				}

				drawStatusText();

				// savedMaxHeight 4 hides the panel. 1 slides it right, 3 slides it left, and other
				// values keep it at gaugeTarget.
				if (savedMaxHeight != 4) {
					// The eased slide amount comes from gaugeMax. The first index stops at 128
					// because gaugeMax is capped at 32768 first.
					int p = 16384 - (sineTable[((gaugeMax > 32768 ? 32768
							: gaugeMax) >> 8) & 0x1FF] + (sineTable[(gaugeMax >> 7) & 0x1FF]
							* (65536 - gaugeMax) >> 17));

					int offsetX = gaugeTarget;

					if (savedMaxHeight == 1) {
						// p * 240 >> 14 turns p into pixels: 16384 is a full 240-pixel width and
						// 8192 is 120.
						offsetX += p * 240 >> 14;
					} else if (savedMaxHeight == 3) {
						offsetX -= p * 240 >> 14;
					}

					moveContentTo(offsetX, gaugeBase);

					drawPanel(boxBaseX - 4, boxBaseY - 4, boxWidth + 8,
							boxHeight2 + 8);

					scrollPosition = chargeValue;

					paintText(alignMask, iconX, exitTimer,
							scrollPosition >> 10);
				}

				int NX = computeSlideY(true, false);
				int NY = computeSlideY(true, true);

				drawSprite(47, NX, NY, 3, 0);
				drawSprite(51, NX, NY, 3, 0);
			} else {
				int state = slotSelected && activeTab >= 0 ? effectSlots[activeTab]
						: 0;
				paintFrame(state);
			}
		}

		graphics2.setColor(0);

		// The band below the 237-pixel play area, down to 378, is filled black on every paint. The
		// clip then goes back to the play area.
		setClipRect(0, 237, 240, 141);
		graphics2.fillRect(0, 237, 240, 141);
		setClipRect(0, 0, 240, 237);

		paintFinished = true;
	}

	// shows the loading text and waits until it has been painted
	private static void showLoadingScreen() {
		// Returns at once while a requested paint has not finished.
		if (!paintFinished) {
			return;
		}
		busyFlag = false;
		showingLoading = true;
		instance.requestRepaint();
		// Polls every 10 ms until the loading frame is painted, blocking the calling thread.
		do {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		} while (!paintFinished);
		showingLoading = false;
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
		gameThread = new Thread(this);
	}

	private static boolean openPlatformUrl(String url) {
		try {
			// platformRequest returns true when the MIDlet must exit before the request is served,
			// so the game shuts down. Any exception, including a failed cast, gives false.
			if (((MIDlet) midlet).platformRequest(url)) {
				destroy();
			}
			// True means the request was accepted, whether or not the game exits.
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
