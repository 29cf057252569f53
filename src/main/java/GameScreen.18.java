import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// 主游戏主界面
public final class GameScreen extends GameCanvas
implements Runnable {

	private static int[] crcTable;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] ihdrTag = "IHDR".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static boolean crcTableReady = false;
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] compressedData = new byte[90005];
	private static int compressedLength;
	private static int compressedOffset;
	private static byte[] imageData = new byte[90005];
	private static int readPosition = 0;
	private static int writePosition = 0;
	private static int frameStep = 1;
	private static int frameCount;
	private static int currentScreen = -1;
	private static int tickCount;
	private static int elapsedTime;
	private static int stateTime;
	private static int loadStep;
	private static int loadTotal;
	private static int heldKeys;
	private static int pressedKeys;
	private static int[] clipRect = new int[4];
	private static byte[] packedStrings;
	private static short[] resourceTable;
	private static int[] widgetData;
	private static boolean pointerDown;
	private static boolean pointerDragged;
	private static int pointerX;
	private static int pointerY;
	private static String[] strings = new String[245];
	private static boolean repaintAll = false;
	private static int[] screenStack = new int[20];
	private static int screenStackSize = 0;
	private static boolean assetsLoaded;
	private static Graphics graphics;
	private static boolean suspended = false;
	private static boolean layoutDirty;
	private static ByteArrayInputStream resourceStream;
	private static boolean transitionActive;
	private static boolean transitionDone;
	public static Thread gameThread;
	private static boolean menuActive;
	private static int loadProgress;
	private static String messageText;
	private static int[] menuScreens = new int[5];
	private static int menuIndex;
	private static int scrollX;
	private static int scrollY;
	private static String titleText;
	private static WidgetGroup[] widgetGroups;
	private static int cursorX;
	private static int cursorY;
	private static int targetX;
	private static int targetY;
	private static int dialogPhase;
	private static int dialogTimer;
	private static int dialogDelay;
	private static int progress;
	private static boolean slotLocked;
	private static short[] mapData = new short[1800];
	private static short[] progressThresholds = new short[300];
	private static int thresholdCount;
	private static int measuredHeight;
	private static int overlayFrame;
	private static int fadeLevel;
	private static boolean fadeFinished;
	private static GameData gameData;
	private static int[] colorTable;
	private static boolean loading;
	private static int hoveredWidget;
	private static Dialog[] dialogs;
	private static int topDialog;
	private static int baseDialog;
	private static Session session;
	private static ParticleGroup particles;
	private static EventQueue eventQueue;
	private static CommandPair commands;
	private static SidePane[] sidePanes;
	private static boolean busy;
	private static boolean dialogsShown;
	private static int pendingScreen;
	private static boolean started;
	private static boolean requestDeferred;
	private static int deferredScreen;
	private static boolean deferredFlag;
	private static boolean deferredAnimate;
	private static boolean backgroundVisible;
	private static boolean refreshPending;
	private static Element[] elements;

	private static void buildDialog(int type, Dialog dialog, boolean reset) {
		if (type == 0) {
			resourceTable[2053] = (short) (gameData.records[0].value < 5 ? 117 : 118);
		}
		switch (dialogLayout(type)) {
			case 0:
				{
					String text = messageText;
					boolean animate = !transitionDone && transitionActive;
					if (reset) {
						prepareDialog(dialog, -9, true);
					}
					int root = allocateDialogRoot();
					int panelWidth = widgetWidth(root) - 56;
					int maxHeight = widgetHeight(root) - 56;
					// The panel keeps a 28-pixel margin on each side, and a further 59 pixels of
					// height stay free for the buttons. For example, a 240x237 root gives
					// panelWidth 184 and maxHeight 122.
					maxHeight -= 59;
					int textWidth = panelWidth - 14;
					int textHeight = measureText(text, textWidth);
					// Panel height is the text plus 14 pixels of padding top and bottom, capped at
					// maxHeight.
					int panelHeight = textHeight + 28 <= maxHeight ? textHeight + 28 : maxHeight;
					int panel = createPanel(0, root, widgetWidth(root) - panelWidth >> 1, widgetHeight(root) - panelHeight >> 1, panelWidth, panelHeight, 20, true, 7);
					int leftButton = createButton(root, 2, true);
					int rightButton = createButton(root, 3, false);
					int boxHeight = limitHeight(panelHeight - 28, panelHeight);
					int textBox = createText(panel, text, 7, panelHeight - boxHeight >> 1, textWidth, boxHeight, 20, 8);
					int firstIcon = createIcon(0, textBox, 0, 17, true, 6);
					int secondIcon = createIcon(0, textBox, 0, 18, false, 6);
					dialog.widgets[16] = root;
					dialog.widgets[0] = panel;
					dialog.widgets[1] = textBox;
					dialog.widgets[14] = leftButton;
					dialog.widgets[15] = rightButton;
					dialog.widgets[12] = firstIcon;
					dialog.widgets[13] = secondIcon;
					addWidget(dialog, dialog.widgets[14]);
					addWidget(dialog, dialog.widgets[15]);
					addWidget(dialog, dialog.widgets[0]);
					addWidget(dialog, dialog.widgets[12]);
					addWidget(dialog, dialog.widgets[13]);
					if (animate) {
						slideInFromSide(dialog, 240);
					} else {
						slideInFromBottom(dialog, 237);
					}
					layoutDialog(dialog, false);
					// The first two icons are dimmed while not busy if progress is positive, or if
					// it is below the last threshold. Thresholds are stored unscaled and shifted
					// by 10 to match progress.
					if (!busy && (progress > 0 || thresholdCount > 0 && progress < progressThresholds[thresholdCount - 1] << 10)) {
						setOpacity(dialog.widgets[12], 64, true);
						setGrayed(dialog.widgets[12], true);
						setOpacity(dialog.widgets[13], 64, true);
						setGrayed(dialog.widgets[13], true);
					}
					break;
				}
			case 1:
				{
					boolean animate = !transitionDone && transitionActive;
					if (reset) {
						prepareDialog(dialog, type, false);
					}
					int root = allocateDialogRoot();
					int header = createHeader(type, root, 6, 120);
					// Content starts below the header, and never above y 20.
					int top = 20 >= widgetY(header) + widgetHeight(header) ? 20 : widgetY(header) + widgetHeight(header);
					int bottom = 237;
					// a side pane is open when either side reports this flag combination
					boolean panesOpen = (sideFlags(true) & 0x32) == 32 || (sideFlags(false) & 0x32) == 32;
					if (panesOpen) {
						bottom = 237 - (45 >= barHeight(4) ? 45 : barHeight(4));
					} else if (type != 0 && type != 13 && type != -9) {
						bottom -= 20;
					} else {
						bottom -= 7;
					}
					// Room for the item bar is reserved unless a side pane already took the
					// bottom, except for type 2.
					if (countItems(type, 5) > 0 && (!panesOpen || type == 2)) {
						bottom -= 45;
					}
					createFrame(dialog, reset, root, top, bottom, 1259328, 120, true);
					int centerX = widgetX(dialog.widgets[0]) + (widgetWidth(dialog.widgets[0]) >> 1);
					if (header != -1) {
						placeWidget(header, centerX - (widgetWidth(header) >> 1), widgetY(header), widgetWidth(header), widgetHeight(header));
					}
					int itemBar;
					if (countItems(type, 5) > 0) {
						// Computes width * 1024 / 1228, about width / 1.2, in 10-bit fixed point,
						// with the division done in long. For example, width 120 gives (120 << 20)
						// / 1228 = 102466, and 102466 >> 10 = 100.
						int maxWidth = (int) (((long) (widgetWidth(dialog.widgets[0]) << 10) << 10) / 1228L) >> 10;
						int barWidth;
						if (!panesOpen) {
							barWidth = maxWidth;
						} else {
							int leftEdge = 0;
							int rightEdge = 0;
							if ((sideFlags(true) & 0x32) == 32) {
								if ((sideFlags(true) & 0xd) == 4) {
									leftEdge = sidePanes[0].frame.x + widgetWidth(sidePanes[0].handle);
								} else {
									rightEdge = sidePanes[0].frame.x;
								}
							}
							if ((sideFlags(false) & 0x32) == 32) {
								if ((sideFlags(false) & 0xd) == 4) {
									leftEdge = sidePanes[1].frame.x + widgetWidth(sidePanes[1].handle);
								} else {
									rightEdge = sidePanes[1].frame.x;
								}
							}
							// The bar is centred on centerX, so its width is limited to twice the
							// shorter distance from the centre to a pane edge.
							int space = (centerX - leftEdge <= rightEdge - centerX ? centerX - leftEdge : rightEdge - centerX) << 1;
							barWidth = maxWidth <= space ? maxWidth : space;
						}
						int dialogType = dialog.type;
						int count = itemCount(dialogType);
						int slots = countItems(dialogType, 5);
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
							int bar = createContainer(2, root, barX, bottom, totalWidth, 45, true);
							reserveSlots(bar, 6);
							setProperty(bar, 1, -1);
							setProperty(bar, 2, barX);
							setProperty(bar, 3, bottom);
							setProperty(bar, 4, totalWidth);
							setProperty(bar, 5, 45);
							setProperty(bar, 6, 1);
							int slot = 0;
							for (int index = 0; index < count; index++) {
								int item = itemAt(dialogType, index);
								if (itemKind(item) == 5) {
									// resourceTable holds four entries per item from 2046, and the
									// fourth entry is the index into strings for the button text.
									int button = createItemButton(5, bar, item, strings[resourceTable[2046 + ((item << 2) + 3)]], slot * (gap + 45),
											widgetHeight(bar) - 45 >> 1, 45, 45, 20, 6);
									setProperty(button, 2, itemValue(item));
									dialog.buttons[dialog.buttonCount++] = button;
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
					dialog.widgets[16] = root;
					dialog.widgets[3] = header;
					dialog.widgets[2] = itemBar;
					addWidget(dialog, dialog.widgets[0]);
					if (dialog.widgets[3] != -1) {
						addWidget(dialog, dialog.widgets[3]);
					}
					addWidget(dialog, dialog.widgets[6]);
					for (int index = 0; index < dialog.itemCount; index++) {
						addWidget(dialog, dialog.items[index]);
					}
					addWidget(dialog, dialog.widgets[7]);
					if (itemBar != -1) {
						int index = 0;
						// Visits each group member once, in order. The modulo only matters on the
						// last step, where it reads members[0] instead of going past the count.
						int member = widgetGroups[groupIndex(itemBar)].count > 0 ? widgetGroups[groupIndex(itemBar)].members[0] : -1;
						while (index < widgetGroups[groupIndex(itemBar)].count) {
							addWidget(dialog, member);
							int[] members = widgetGroups[groupIndex(itemBar)].members;
							index++;
							member = members[index % widgetGroups[groupIndex(itemBar)].count];
						}
					}
					if (animate) {
						slideInFromSide(dialog, 240);
					} else {
						// Needs at least one entry in dialog.items, or the last-item index becomes
						// -1.
						slideInFromBottom(dialog, widgetY(dialog.items[0]) + widgetY(dialog.items[dialog.itemCount - 1]) + widgetHeight(dialog.items[dialog.itemCount - 1]));
					}
					break;
				}
			case 2:
				buildListDialog(type, dialog, !transitionDone && transitionActive, reset);
				break;
			case 3:
				buildGridDialog(type, dialog, !transitionDone && transitionActive, reset);
				break;
			case 4:
				buildInfoDialog(type, dialog, !transitionDone && transitionActive, reset);
				break;
			case 6:
				return;
			case 7:
				buildResultDialog(type, dialog, !transitionDone && transitionActive, reset);
				break;
			default:
				break;
		}
		// Layout 6 returns early above, so no dialog is finished for it.
		finishDialog(dialog, false);
		// Session values are clamped after the build, so they stay within the current ranges.
		if (type == 13) {
			if (reset) {
				setSessionMode(true);
				session.firstRun = false;
			}
			if (session.queue.count > 0) {
				selectSlot(session.slot);
			}
			refreshSession();
			session.firstValue = clamp(session.firstValue, session.firstLow, session.firstHigh);
			session.secondValue = clamp(session.secondValue, session.secondLow, session.secondHigh);
		}
	}

	/**
	 * Only visible dialogs are rebuilt. States 0 and 1 map to layout state 0, states 2 and 3 to 1,
	 * and state 4 to 2, and then the stored state is set again.
	 */
	private static void rebuildDialog(Dialog dialog) {
		if (dialog.visible) {
			buildDialog(dialog.type, dialog, false);
			if (dialog.titleId != -1) {
				setDialogTitle(dialog, strings[dialog.titleId], false);
				addTitle(dialog);
			}
			switch (dialog.state) {
				case 0:
				case 1:
					applyState(dialog, 0);
					break;
				case 2:
				case 3:
					applyState(dialog, 1);
					break;
				case 4:
					applyState(dialog, 2);
					break;
				default:
					break;
			}
			setDialogState(dialog, dialog.state);
		}
	}

	/**
	 * An animated dismissal moves the dialog to state 3 only once, so repeat calls do not restart
	 * it.
	 */
	private static void dismissTopDialog(boolean animate) {
		if (animate) {
			if (dialogs[topDialog].state != 3) {
				setDialogState(dialogs[topDialog], 3);
			}
		} else {
			destroyDialog(dialogs[topDialog]);
		}
	}

	private static void destroyDialog(Dialog dialog) {
		int type = dialog.type;
		// Every one of the 18 widget slots is released and marked -1, so a later rebuild starts
		// empty.
		for (int index = 0; index < 18; index++) {
			if (dialog.widgets[index] != -1) {
				releaseWidget(dialog.widgets[index], 0);
				dialog.widgets[index] = -1;
			}
		}
		clearDialog(dialog);
		dialog.visible = false;
		if (type == 13) {
			setSessionMode(false);
			session.active = false;
			session.ticks = 0;
			resetSession();
		}
	}

	/**
	 * Only the latest request is kept while busy, and a newer one overwrites an older one.
	 */
	private static void requestDialog(int screen, boolean flag, boolean animate) {
		if (!busy) {
			requestDeferred = false;
			showDialog(screen, flag, animate);
			return;
		}
		// keep the request until the current work is done
		requestDeferred = true;
		deferredScreen = screen;
		deferredFlag = flag;
		deferredAnimate = animate;
	}

	private static void showDialog(int screen, boolean flag, boolean animate) {
		// Layout 6 opens no dialog and only clears dialogsShown.
		if (dialogLayout(screen) != 6) {
			// Without animation the base dialog jumps straight to state 2.
			if (!animate) {
				hideDialogs(false);
				openDialog(screen, flag);
				setDialogState(dialogs[baseDialog], 2);
				applyState(dialogs[baseDialog], 1);
				refreshDialogs();
				return;
			}
			openDialog(screen, flag);
			if (dialogs[topDialog].visible && screen == -9) {
				dismissTopDialog(animate);
			}
		} else {
			dialogsShown = false;
		}
	}

	private static void refreshCurrentDialog(boolean animate) {
		pendingScreen = menuActive && menuIndex >= 0 ? menuScreens[menuIndex] : 0;
		// When busy and not animating, the dismissal is skipped and the new screen is queued in
		// its place.
		if (!busy || animate) {
			dismissTopDialog(animate);
		}
		if (busy) {
			requestDialog(pendingScreen, false, animate);
		}
	}

	private static void rebuildDialogs() {
		// Commands are replayed before the panes and dialogs are rebuilt. The base dialog is
		// rebuilt before the top one, so the top one's widgets are added last.
		resetDialogs();
		if (dialogsShown) {
			beginCommands();
			if (commands.primary.repeatTarget != -1 && commands.primary.repeatCount > 0) {
				repeatCommand(commands.primary, 0);
			} else if (commands.primary.action != -1) {
				runCommand(commands.primary, commands.primary.action);
			}
			if (commands.secondary.repeatTarget != -1 && commands.secondary.repeatCount > 0) {
				repeatCommand(commands.secondary, 0);
			} else if (commands.secondary.action != -1) {
				runCommand(commands.secondary, commands.secondary.action);
			}
			endCommands();
			updatePanes(sidePanes[0].state, sidePanes[1].state);
			if (dialogs[baseDialog].visible) {
				rebuildDialog(dialogs[baseDialog]);
			}
			if (dialogs[topDialog].visible) {
				rebuildDialog(dialogs[topDialog]);
			}
		}
	}

	private static void resetDialogs() {
		clearWidgets();
		hoveredWidget = -1;
		// Only dialog slots 0 and 1 exist here.
		for (int index = 0; index < 2; index++) {
			resetDialogWidgets(dialogs[index]);
		}
		layoutWidgets();
		finishLayout();
	}

	private static void handleDialogKey(int key) {
		// Key 0 rebuilds and must run even while dialogs are hidden, and every other key is
		// dropped then.
		if (!dialogsShown && key != 0) {
			return;
		}
		Dialog dialog = dialogs[topDialog];
		switch (key) {
			case 0:
				rebuildDialogs();
				return;
			case 1:
			case 2:
				{
					if (dialog.widgets[17] != -1) {
						if (dialog.pageCount > 1) {
							int page = dialog.page;
							if (key == 2) {
								page++;
							} else {
								page--;
							}
							// A move past the first or last page is ignored, but the key is still
							// consumed.
							if (page >= 0 && page < dialog.pageCount) {
								int pager = dialog.widgets[17];
								// The two halves cancel, so the offset is -page * pageHeight. For
								// example, page 2 of height 100 gives -200.
								scrollTo(pager, (dialog.pageHeight >> 1) - page * dialog.pageHeight - (dialog.pageHeight >> 1), widgetOffset(pager));
							}
							return;
						}
						break;
					}
					setOpacity(0, 128, false);
					int next;
					if (dialog.focus != -1) {
						// Key 2 moves focus forward and key 1 moves it back. With no current
						// focus, the dialog's default focus is used.
						next = nextFocusable(dialog.focus, key == 2 ? 1 : -1, 0, true, 128);
					} else {
						next = dialog.defaultFocus;
					}
					if (next != -1) {
						selectWidget(next, 0);
					}
					return;
				}
			case 4:
			case 5:
				if (dialog.widgets[1] != -1) {
					int target = -1;
					if (key == 4) {
						target = dialog.items[0];
					} else if (key == 5) {
						target = dialog.items[dialog.itemCount - 1];
					}
					if (target != -1 && canFocus(dialog.widgets[1], target)) {
						focusWidget(dialog, target, true);
					}
					return;
				}
				break;
			case 6:
				{
					triggerAction(4);
					return;
				}
			case 7:
				{
					triggerAction(2);
					break;
				}
			default:
				break;
		}
	}

	/**
	 * layoutText reports the height through measuredHeight, so the value is read straight after
	 * the call.
	 */
	private static int measureText(String text, int width) {
		layoutText(4, text, 0, 0, width, 474, 0, 0, 0, true);
		return measuredHeight;
	}

	private static void queueEvent(int type, int param, int unused) {
		eventQueue.size++;
		// size is raised first, so head + size - 1 is the new tail slot, wrapping around the ring.
		int slot = (eventQueue.head + eventQueue.size - 1) % eventQueue.events.length;
		QueuedEvent event = eventQueue.events[slot];
		event.handled = false;
		event.type = type;
		event.param = param;
	}

	private static boolean pointerOnFirstIcon() {
		Dialog dialog = dialogs[topDialog];
		if (dialog.visible && dialog.widgets[12] != -1) {
			int icon = dialog.widgets[12];
			// The bounds are half-open, so the right and bottom edges fall outside the icon.
			return pointerX >= absoluteX(icon, 0) && pointerX < absoluteX(icon, 0) + widgetWidth(icon)
					&& pointerY >= absoluteY(icon, 0) && pointerY < absoluteY(icon, 0) + widgetHeight(icon);
		}
		return false;
	}

	private static boolean pointerOnSecondIcon() {
		Dialog dialog = dialogs[topDialog];
		if (dialog.visible && dialog.widgets[13] != -1) {
			int icon = dialog.widgets[13];
			return pointerX >= absoluteX(icon, 0) && pointerX < absoluteX(icon, 0) + widgetWidth(icon)
					&& pointerY >= absoluteY(icon, 0) && pointerY < absoluteY(icon, 0) + widgetHeight(icon);
		}
		return false;
	}

	private static void render(int unused) {
		// While loading, only the background and dialogs are drawn.
		if (loading) {
			drawBackground();
			drawDialogs();
			return;
		}
		if (!started && !transitionActive) {
			drawIdle();
			return;
		}
		// A pending refresh rebuilds the layout before anything is drawn.
		if (refreshPending) {
			resetScreen();
			handleDialogKey(0);
			refreshPending = false;
		}
		if (!backgroundVisible) {
			drawBackground();
		} else if (transitionActive && !transitionDone) {
			graphics.setColor(14041152);
			graphics.fillRect(0, 0, 240, 237);
		} else if (!dialogs[topDialog].visible || dialogs[topDialog].type != 13 || dialogs[topDialog].state != 2) {
			drawBackground();
			ParticleGroup group = particles;
			// positions are fixed point, centred on (120, 118)
			for (int index = 0; index < group.points.length; index++) {
				ParticlePoint point = group.points[index];
				int scale = group.scales[point.layer];
				// 122880 is 120 << 10 and 120832 is 118 << 10. Each point is scaled by its layer's
				// 10-bit scale and then shifted to pixels. For example, x 2048 at scale 1024 gives
				// (122880 + 2048) >> 10 = 122.
				drawImage(group.imageBase + point.layer, 122880 + (int) ((long) point.x * scale >> 10) >> 10,
						120832 + (int) ((long) point.y * scale >> 10) >> 10, 3, 0);
			}
		}
		drawGroup(widgetGroups[0]);
		drawWidgets();
		// The black fill covers widgets for any fadeLevel in 0 to 65535, but is drawn before the
		// dialogs so they stay visible.
		if (fadeLevel < 65536 && fadeLevel >= 0 && (fadeLevel != 65536 || fadeFinished)) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 237);
		}
		drawDialogs();
		if (transitionActive) {
			switch (menuActive && menuIndex >= 0 ? menuScreens[menuIndex] : 0) {
				case 16:
				case 17:
					drawOverlay();
					break;
				default:
					break;
			}
		}
	}
}
