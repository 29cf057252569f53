import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pngCrcTable;
	private static int pngCrc;
	private static int pngChunkLength;
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static byte[] chunkIend = "IEND".getBytes();
	private static byte[] chunkIdat = "IDAT".getBytes();
	private static int loadStep = 0;
	private static int loadTotal;
	private static int frameCount;
	private static int frameTime;
	private static int lastFrameTime;
	private static int keyState;
	private static int keyPressed;
	private static int keyReleased;
	private static int keyHeld;
	private static int keyRepeatTimer;
	private static String[] labels = new String[245];
	private static Graphics gfx;
	private static int menuIndex;
	private static int menuCount;
	private static int menuScroll;
	private static int menuTimer;
	private static int textWidth;
	private static int textLines;
	private static int textLineHeight;
	private static String currentText;
	private static short[] textLineStarts = new short[80];
	private static int fadeLevel;
	private static int fadeTarget;
	private static int viewLeft;
	private static int viewTop;
	private static int viewRight;
	private static int viewBottom;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static int flashTimer;
	private static int modeTimer;
	private static boolean progressChanged;
	private static int levelIndex;
	private static int currentMusic;
	private static boolean playing;
	private static GameState gameState;
	private static Widget[] widgets;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean musicEnabled;
	private static int playerIndex;
	private static int selectedUnit;
	private static int unitCount;
	private static int actorCount;
	private static boolean stepPending;
	private static boolean stepDone;
	private static Unit[] units;
	private static Actor[] actors;
	private static short[] unitOrders;
	private static int scrollX;
	private static int scrollY;
	private static int messageScroll;
	private static boolean menuOpen;
	private static boolean toggleMode;
	private static boolean levelOver;
	private static int targetCount;
	private static int bonusTargetCount;
	private static Target[] targets;
	private static int defaultUnit;
	private static boolean hasLeader;
	private static int leaderUnit;
	private static boolean leaderSelected;
	private static boolean leaderLost;
	private static boolean dialogOpen;
	private static int tileShift;
	private static int mapWidth2;
	private static int[] holdCounters;
	private static int turnsLeft;
	private static int turnsLeftAnim;
	private static int turnsLeftTimer;
	private static boolean scriptEnabled;
	private static boolean exiting;
	private static boolean exitConfirmed;
	private static boolean scriptHalted;
	private static int holdTimer2;
	private static int scriptOffset;
	private static int[] scriptCommands;
	private static int[] activeScript;
	private static int[] scriptA;
	private static int[] scriptB;
	private static boolean[] flagArray;
	private static int pathIndex;
	private static boolean pathDirty;
	private static int pathStart;
	private static int pathTarget;
	private static int pathBase;
	private static int[] spriteData2;
	private static int stepIndex;
	private static int resultDelay;
	private static int hoverIndex;
	private static boolean paused;
	private static boolean playStarted;
	private static int restartTimer;
	private static int moveCount;
	private static int actionCount;
	private static boolean planning;
	private static int effectTickMask;
	private static int tickCount;
	private static int gameMode;
	private static int modeStartTick;
	private static int playTicks;
	private static boolean refreshMap;
	private static boolean refreshPlay;
	private static int turnLimit;
	private static int levelSlot;
	private static int pendingSlot;
	private static boolean modeRequested;
	private static int targetsHit;
	private static int lastTarget;
	private static boolean planChanged;
	private static boolean skipRequested;
	private static int resultTimer;
	private static int resultRank;
	private static int bonusScore;
	private static int comboCount;

	private static boolean startScript( final int subroutine, final boolean active ) {
		// Only the main script can be disabled. The other script still runs when scriptEnabled is
		// false.
		if ( !scriptEnabled && active ) {
			return false;
		}
		// exiting is true while a script is in progress, so a second start is refused until it
		// ends.
		if ( exiting ) {
			return false;
		}
		if ( active ) {
			activeScript = scriptA;
		} else {
			activeScript = scriptB;
		}
		int labelOffset = 0;
		// A subroutine of -1 starts at the first entry. Otherwise a missing or flag-skipped label
		// aborts the start.
		if ( subroutine != -1 && ( labelOffset = findScriptLabel( subroutine ) ) < 0 ) {
			return false;
		}
		scriptOffset = labelOffset;
		exiting = true;
		exitConfirmed = false;
		scriptHalted = false;
		holdTimer2 = 0;
		runScript();
		// The result is true when the script yielded and is still waiting, and false when it ran
		// to its end marker.
		return exiting;
	}

	private static boolean isFlagSet( final int i ) {
		// Bit 0x8000 selects a slot in flagArray by the low 15 bits. Otherwise the number is a bit
		// of storyFlags, and since 1 << i is an int shift only the low five bits of i count, so 33
		// tests bit 1.
		if ( ( i & 0x8000 ) != 0 ) {
			return flagArray[ i & 0x7FFF ];
		}
		if ( ( gameState.storyFlags & ( 1 << i ) ) != 0 ) {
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
		final int action = activeScript[ scriptOffset ];

		if ( action == -1 ) {
			exiting = false;
			return;
		}

		final int arg0 = activeScript[ scriptOffset + 1 ];
		final int arg1 = activeScript[ scriptOffset + 2 ];
		final int time = activeScript[ scriptOffset + 3 ];
		boolean yield = false;

		switch ( action ) {
		case 1:
		case 2:
		case 3:
		case 4: {
			// dialog at a stored position
			setDialogState( scriptCommands[ arg0 << 1 ], scriptCommands[ ( arg0 << 1 ) + 1 ], false, action );
			yield = runScriptCommand( arg1, time );
			break;
		} case 5: {
			dialogOpen = false;
			yield = runScriptCommand( arg1, time );
			break;
		} case 6: {
			showMessage( labels[ arg0 ], -1 );
			yield = runScriptCommand( arg1, time );
			break;
		} case 7: {
			yield = runScriptCommand( arg1, time );
			break;
		} case 10: {
			// One entry is subtracted because the loop adds 4 after the switch, so execution
			// resumes at the label entry itself.
			scriptOffset = findScriptLabel( arg1 ) - 4;
			break;
		} case 11: {
			if ( isFlagSet( arg0 ) ) {
				scriptOffset = findScriptLabel( arg1 ) - 4;
			}
			break;
		} case 12: {
			int i = arg0;
			if ( ( i & 0x8000 ) != 0 ) {
				flagArray[ i & 0x7FFF ] = true;
			} else {
				// Only story flags are saved. Slots in flagArray are not written out by this call.
				gameState.storyFlags |= 1 << i;
				saveProgress();
			}
			break;
		} case 13: {
			if ( arg0 != -1 ) {
				setScrollTarget( -scriptCommands[ arg0 << 1 ], -scriptCommands[ ( arg0 << 1 ) + 1 ] );
			} else {
				setScrollTarget( -units[ playerIndex ].x, -units[ playerIndex ].y );
			}
			yield = runScriptCommand( arg1, time );
			break;
		} case 14: {
			paused = true;
			yield = runScriptCommand( arg1, time );
			break;
		} case 15: {
			paused = true;
			yield = runScriptCommand( arg1, time );
			break;
		} case 16: {
			// dialog at a sprite's position
			final int spriteframe = arg0;
			setDialogState( getSpriteX( spriteframe ), getSpriteY( spriteframe ), true, 0 );
			yield = runScriptCommand( arg1, time );
			break;
		} case 17: {
			if ( !isFlagSet( arg0 ) ) {
				scriptOffset = findScriptLabel( arg1 ) - 4;
			}
			break;
		} case 18: {
			// restart from the beginning of the main script
			exiting = false;
			startScript( -1, true );
			return;
		} case 20:
			scriptOffset = findScriptLabel( arg1 ) - 4;
			break;
		default: break;
		}

		scriptOffset += 4;

		if ( yield ) {
			return;
		}
		}
	}

	private static boolean runScriptCommand( final int action, final int arg ) {
		switch ( action ) {
		case 1: {
			final int j = 6;
			final int i = 2;
			setSpriteFrame( j, i, true );
			exitConfirmed = true;
			return true;
		} case 2:
			holdTimer2 = arg;
			return true;
		case 3:
			scriptHalted = true;
			return true;
		default:
			return false;
		}
	}

	private static void setScriptEntry( final int index, final int a, final int b ) {
		// Each index owns two ints, for example index 3 uses elements 6 and 7.
		scriptCommands[ index << 1 ] = a;
		scriptCommands[ ( index << 1 ) + 1 ] = b;
	}

	private static void releaseFrameData() {
		// Resetting pathStart to -1 also turns off drawHighlight.
		if ( pathDirty ) {
			spriteData2 = null;
			pathStart = -1;
			pathIndex = -1;
			pathDirty = false;
		}
	}

	// layers below 256 are drawn when front is false, the others when it is true
	private static void drawSprites( boolean front ) {
		if ( pathDirty ) {
			int offset = 1;
			while ( spriteData2[ offset ] != -1 ) {
				final int layer = spriteData2[ offset ];
				final int spriteCount = spriteData2[ offset + 1 ];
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
				if ( ( depth = -( scrollY - pathBase ) ) < 0 ) {
					depth = 0;
				}
				// The layer value sets parallax, with 256 as the full scroll step. Layer 256 gives
				// X = ( pathTarget + scrollX ) * 18 >> tileShift + 120, so it moves with the map.
				// Layer 0 gives X = 120 whatever the scroll, and layer 128 moves at half speed.
				int layerX = pathTarget + ( ( -pathTarget - scrollX ) * ( 256 - layer ) >> 8 );
				int layerY = depth * ( 256 - layer ) >> 8;
				int X = ( ( layerX + scrollX ) * 18 >> tileShift ) + 120;
				int Y = ( -( layerY + scrollY ) * 18 >> tileShift ) + 118;
				offset += 2;
				for ( int j = 0; j < spriteCount; j++ ) {
					// offsets are scaled by 46341 / 65536, about 1 / sqrt( 2 )
					int ox = spriteData2[ offset + 2 ] * 46341 >> 16;
					int oy = spriteData2[ offset + 3 ] * 46341 >> 16;
					switch ( spriteData2[ offset + 1 ] & 0xFFFF ) {
					case 11: {
						int resource = spriteData2[ offset ];
						// When not paused, the sprite jitters by one random pixel vertically. An
						// effect is spawned on every eighth value of effectTickMask.
						drawSprite( resource, X + ox, Y + oy + ( !paused ? nextRandom() & 1 : 0 ), Graphics.HCENTER | Graphics.BOTTOM, 0 );
						final int sprWidth = getSpriteWidth( resource ) >> 1;
						final int sprHeight = getSpriteHeight( resource ) * 160 >> 8;
						if ( ( effectTickMask & 7 ) == 0 ) {
							spawnLayerEffect( 4, ( byte )3, -1, ox - sprWidth, oy - sprHeight );
						}
						break;
					}
					case 14: {
						int resource = spriteData2[ offset ];
						drawSprite( resource, X + ox, Y + oy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						break;
					}
					case 7: {
						final int resource = spriteData2[ offset ];
						int sx = X + ox;
						final int sy = Y + oy;
						final int width = getSpriteWidth( resource );

						drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );

						for ( ; sx - resource < 240; sx += width ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						break;
					}
					case 6: {
						final int resource = spriteData2[ offset ];
						int sx = X + ox;
						final int sy = Y + oy;
						final int width2 = getSpriteWidth( resource );

						drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );

						for ( ; sx + resource >= 0; sx -= width2 ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						break;
					}
					case 2: {
						// two sprites side by side, repeated across the screen
						final int resource = spriteData2[ offset ];
						final int cx = X + ox;
						final int sy = Y + oy;
						final int firstWidth = getSpriteWidth( resource );
						final int width = firstWidth + getSpriteWidth( resource + 1 );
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
						final int resource = spriteData2[ offset ];
						final int cx = X + ox;
						final int sy = Y + oy;
						final int width = getSpriteWidth( resource );

						drawSprite( resource, cx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );

						for ( int sx = cx - width; sx + resource >= 0; sx -= width ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						for ( int sx = cx + width; sx - resource < 240; sx += width ) {
							drawSprite( resource, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						}

						break;
					}	case 3: {
						final int color = spriteData2[ offset ];
						final int startY = Y + oy;
						gfx.setColor( color );
						// This fills from the layer line down to row 237. Type 4 below fills from
						// the top down to the line.
						gfx.fillRect( 0, startY, 240, 237 - startY );
						break;
					}	case 4: {
						final int color = spriteData2[ offset ];
						gfx.setColor( color );
						gfx.fillRect( 0, 0, 240, Y + oy );
						break;
					}	case 5: {
						spawnEffectAtScroll( 4, X, Y );
						break;
					}	case 8: {
						// fill between this layer and the position of a second layer
						final int color = spriteData2[ offset ];
						final int bottomLayer = spriteData2[ offset + 4 ];
						final int bottomDepth = -( ( scrollY - pathBase ) * ( 256 - bottomLayer ) >> 8 );
						final int ltop = Y + oy;
						final int lbottom = ( -( bottomDepth + scrollY ) * 18 >> tileShift ) + 118 + ( spriteData2[ offset + 5 ] * 46341 >> 16 );
						// Nothing is drawn when the second layer's line is at or above this one.
						if ( ltop < lbottom ) {
							gfx.setColor( color );
							gfx.fillRect( 0, ltop, 240, lbottom - ltop );
						}

						break;
					} default: {
						int resource = spriteData2[ offset ];
						drawSprite( resource, X + ox, Y + oy, Graphics.HCENTER | Graphics.BOTTOM, 0 );
						break;
					}}
					offset += 6;
				}
			}
		}
	}

	// draws the sprite pathStart in columns down both edges of the map
	private static void drawHighlight() {
		if ( pathStart != -1 ) {
			// Shifting left 16 and back sign-extends the low 16 bits, so the edge positions are
			// kept in the signed short range.
			int left = ( ( 0 + scrollX ) * 18 >> tileShift ) + 120 << 16 >> 16;
			int right = ( ( ( mapWidth2 << tileShift ) + scrollX ) * 18 >> tileShift ) + 120 << 16 >> 16;
			// The shift count is tileShift - 1, so this is half the map width in world units.
			int half = mapWidth2 << tileShift - 1;
			int centre = ( half + scrollY << 11 ) / 2048;
			// The factor 288 / 256 is 1.125. The columns scroll vertically a little faster than
			// the map.
			int y = centre + ( ( -centre - scrollY ) * 288 >> 8 );
			int screenY = y * 18 >> tileShift;
			final int width = getSpriteWidth( pathStart );
			final int height = getSpriteHeight( pathStart );
			// The first tile starts one height above the wrapped offset so the top edge is always
			// covered. A negative remainder starts it further up.
			int top = screenY % height - height;
			gfx.setColor( 0x00FF00 );
			// The inset is 96 / 256 of the sprite width, so a 32 pixel wide sprite is pulled in by
			// 12.
			int inset = width * 96 >> 8;
			for ( ; top < 237; top += height ) {
				drawSprite( pathStart, left + inset, top, Graphics.RIGHT | Graphics.TOP, 0 );
				drawSprite( pathStart, right - inset, top, Graphics.LEFT | Graphics.TOP, 4 );
			}
		}
	}

	private static void flushPendingSlot() {
		// Slot numbers are offset by 5 when unloaded, so pending slot 0 unloads slot 5.
		if ( pendingSlot != -1 ) {
			unloadSlot( 5 + pendingSlot );
			pendingSlot = -1;
		}
	}

	private static void returnToPlanning() {
		if ( gameMode != 0 ) {
			modeRequested = false;
			setGameMode( 0 );
		}
		modeTimer = 0;
	}

	private static void resetPlanning() {
		returnToPlanning();
		moveCount = 0;
		actionCount = 0;
		clearEffects();
		for ( int i = 0; i < actorCount; i++ ) {
			// Actors that have spawned, or that have either of the two low flag bits set, keep
			// their state.
			if ( !actors[ i ].spawned && ( actors[ i ].flags & 3 ) == 0 ) {
				resetActor( i, false, false );
			}
		}
		setScrollTarget( -units[ playerIndex ].x, -units[ playerIndex ].y );
		turnsLeftTimer = 0;
		// The counter animation restarts only when the shown turn count changes.
		if ( turnsLeft != turnLimit - moveCount ) {
			turnsLeftAnim = 65536;
		}
		turnsLeft = turnLimit - moveCount;
	}

	private static void setGameMode( final int newMode ) {
		// Entering the mode that is already set does nothing. gameMode is assigned only at the
		// end, so the leave steps and the code in the switch still see the old mode.
		if ( newMode != gameMode ) {
			if ( gameMode == 0 ) {
				setSpriteFrame( 8, 3, true );
			}
			if ( gameMode == 1 ) {
				setSpriteFrame( 7, 3, true );
				playStarted = false;
			}
			if ( newMode != 0 ) {
				menuOpen = false;
				closeMenus();
				setToggleMode( false );
				planning = false;
			}
			hoverIndex = -1;
			if ( newMode != 1 ) {
				playing = false;
			}
			switch ( newMode ) {
			case 0:
				planning = true;
				planChanged = false;
				clearEffects();
				for ( int i = 0; i < targetCount; i++ ) {
					int x = targets[ i ].x;
					int y = targets[ i ].y;
					targets[ i ].drawX = x;
					targets[ i ].drawY = y;
					targets[ i ].prevX = x;
					targets[ i ].prevY = y;
					// Persistent targets begin already hit and shown once this level's slot bit is
					// set in clearedLevels.
					if ( targets[ i ].persistent && ( gameState.clearedLevels & 1 << levelSlot ) != 0 ) {
						targets[ i ].hit = true;
						targets[ i ].shown = true;
					} else {
						targets[ i ].shown = false;
						targets[ i ].hit = false;
					}
					targets[ i ].hitBy = -1;
					refreshTarget( i, false );
				}
				updateHud();
				// The track number cycles over four values by levelIndex, and it is reloaded only
				// when it differs from the current one.
				if ( currentMusic != 258 + ( levelIndex & 3 ) ) {
					stopMusic();
					releaseMusic();
					loadMusic( 258 + ( levelIndex & 3 ), 0, false, true );
				}
				setupLevel( levelIndex );
				refreshMap = true;
				setViewMode( 0 );
				break;
			case 1:
				loadMusic( 262 + ( levelIndex & 3 ), 0, false, true );
				fadeMusic( 1024, false );
				playing = true;
				setViewMode( 1 );
				refreshPlay = true;
				skipRequested = false;
				// The condition reduces to hasLeader and not leaderLost. If it fails and
				// defaultUnit is -1, the previous selection stays.
				if ( hasLeader && ( !hasLeader || !leaderLost ) && leaderUnit != -1 ) {
					selectedUnit = leaderUnit;
				} else if ( defaultUnit != -1 ) {
					selectedUnit = defaultUnit;
				}
				leaderSelected = selectedUnit == leaderUnit;
				focusSelectedUnit();
				// The setup below runs only while playStarted is false. Leaving mode 1 clears it.
				if ( !playStarted ) {
					playStarted = true;
					modeRequested = false;
					buildPaths();
					// sort each unit's 15 entries in descending order
					int base = 0;
					for ( int u = 0; u < unitCount; u++ ) {
						// This is an insertion sort of each unit's 15 shorts into descending
						// order. unitOrders must hold unitCount * 15 entries.
						for ( int i = 1; i < 15; i++ ) {
							short value = unitOrders[ base + i ];
							int j;
							for ( j = i - 1; j >= 0 && unitOrders[ base + j ] < value; j-- ) {
								unitOrders[ base + j + 1 ] = unitOrders[ base + j ];
							}
							unitOrders[ base + j + 1 ] = value;
						}
						base += 15;
					}
					for ( int u = 0; u < unitCount; u++ ) {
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
					for ( int i = 0; i < actorCount; i++ ) {
						Actor actor = actors[ i ];
						actors[ i ].timer = 0;
						actor.state = 0;
					}
					stepIndex = 0;
					stepDone = false;
					stepPending = true;
					startPlayback();
				}
				lastTarget = -1;
				targetsHit = 0;
				updateHud();
				stepPending = true;
				playTicks = 0;
				bonusScore = 0;
				comboCount = 0;
				break;
			case 2: {
				stopMusic();
				loadMusic( 258 + ( levelIndex & 3 ), 0, false, true );
				playSound( 512 + ( levelIndex & 3 ), true );
				restartTimer = 0;
				// The title is built from labels 28 + 2 * levelIndex and the next label, joined by
				// label 237. levelIndex 3 gives labels 34, 237 and 35.
				int i = levelIndex << 1;
				showMessage( new StringBuffer().append( labels[ i + 28 ] ).append( labels[ 237 ] ).append( labels[ i + 29 ] ).toString(),
						-1 );
				messageScroll = 0;
				break;
			}
			case 3: {
				gameState.selectedItem = -1;
				setRunning( false );
				resultTimer = 0;
				int rank;
				if ( targetsHit == 0 ) {
					rank = 1;
				} else {
					// The rank depends on how many non-bonus targets were missed. With 10 targets,
					// 2 of them bonus, and 7 hit, one is missed and the rank is 2. No hits gives
					// 1, and five or more misses give -1.
					switch ( targetCount - bonusTargetCount - targetsHit ) {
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
				resultRank = rank;
				// Only a rank of 6, with every non-bonus target hit, marks progress as changed.
				if ( rank == 6 ) {
					progressChanged = true;
				}
				playSound( 517, false );
				resultDelay = 4000;
				setScrollTarget( -units[ selectedUnit ].x, -units[ selectedUnit ].y );
				skipRequested = false;
				levelOver = true;
				break;
			}
			case 4:
				gameState.selectedItem = -1;
				resultTimer = 0;
				resultRank = 0;
				playSound( 516, false );
				resultDelay = 8000;
				setScrollTarget( -units[ selectedUnit ].x, -units[ selectedUnit ].y );
				skipRequested = false;
				levelOver = true;
				break;
			case 7:
				gameState.selectedItem = -1;
				progressChanged = true;
				triggerEvent( 32773 );
				levelOver = true;
				break;
			default:
				break;
			}
			modeStartTick = tickCount;
			gameMode = newMode;
			// This reads gameMode, so it must stay after the assignment.
			updateWidgets();
		}
	}

	private static void updateWidgets() {
		// Widgets are left alone while a script is running.
		if ( !exiting ) {
			if ( gameMode != 1 ) {
				setSpriteFrame( 10, 3, true );
			}
			switch ( gameMode ) {
			case 0: {
				setSpriteFrame( 1, 2, true );
				setSpriteFrame( 5, 2, true );
				if ( !toggleMode ) {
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
				for ( int i = 0; i < holdCounters.length; i++ ) {
					holdCounters[ i ] = 0;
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
}
