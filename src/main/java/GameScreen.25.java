import javax.microedition.lcdui.game.GameCanvas;

// this is the game screen

public final class GameScreen extends GameCanvas implements Runnable {

  private static int[] pixels;

  /**
   * PNG chunk type names used while scanning image data.
   */
  private static byte[] iendTag = new String( "IEND" ).getBytes();
  private static byte[] idatTag = new String( "IDAT" ).getBytes();

  private static byte[] inflateBuffer = new byte[ 4096 ];

  private static byte[] inputBuffer = new byte[ 90005 ];
  private static byte[] chunkBuffer = new byte[ 90005 ];
  private static int byteCount = 0;

  private static int level = 1;
  private static int rowCount;
  private static int clipX;
  private static int frameTick;
  private static int blinkTime;
  private static boolean paused2 = false;
  private static int keyState;

  private static int gameState;

  private static int cameraY2;
  private static int animFrame;
  private static int dragStartX;
  private static int actionTimer;
  private static int lives;

  private static String statusText2;
  private static int comboCount;
  private static int breakCount;
  private static int hudWidth;

  private static short[][] fontData;
  private static short[] sineTable;

  private static int activeTrack;
  private static boolean soundEnabled;

  private static boolean isFireReady;
  private static boolean isBattleActive;

  private static int nodeCount;
  private static int linkCount;

  private static Unit[] units;
  private static Link[] links;

  private static int originX;
  private static int originY;

  private static int scrollX;
  private static int scrollY;

  private static int[] effectDecayRates;
  private static int[] effectLinks;
  private static int[]       hitUp;
  private static int[]       fireSources;
  private static int pathCandidateCount;
  private static int[]       pathNodes;

  private static Actor[] cells;
  private static int      cellCount;
  private static int            bulletCount;
  private static int            chaserIndex;
  private static Agent[] agents;

  private static int gameState4;

  private static int burstEnergy;

  private static int homeNode;

  private static boolean hasSaveSlot;
  private static boolean alternateActive;
  private static boolean firePressed;

  private static int[] cooldowns;
  private static int[] lifeTimers;

  private static int tileSize;
  private static int tileShift;
  private static int mapWidth2;
  private static int mapHeight;
  private static int[] tileIndex;
  private static int[] cellFlags;

  private static int cooldown;
  private static int effectTickMask;
  private static int animPhase3;
  private static int viewMode;
  private static int slope;

  private static int flagBit;

  private static void updateChasers() {
    for ( int i = 0; i < bulletCount; i++ ) {
      if ( !agents[ i ].removed &&
           ( agents[ i ].linkIndex >= 0 ) ) {
        Link l;

        l = links[ agents[ i ].linkIndex ];

        if ( l.broken ) {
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

            updateGridOccupancy( i, false );
          }

          if ( agents[ i ].linkIndex >= 0 ) {
            int dx = agents[ i ].x - agents[ i ].prevX;
            int dy = agents[ i ].y - agents[ i ].prevY;

            int kdk = 0;

            kdk += dx >> 4;

            if ( ( dy << 2 ) < 0 ) {
              if ( kdk > ( 1 << 8 ) ) kdk -= dy >> 4; else kdk += dy >> 4;
            }

            kdk += 1024;

            int k2 = kdk << 2;

            int elapsed;

            // For 1500 ticks after spawning, a decaying sine wobble is added to the target angle;
            // the table index is masked to 512 entries.
            if ( ( elapsed = animPhase3 - agents[ i ].spawnTime ) < 1500 ) {
              short s = sineTable[ (elapsed * 6 / 5) >> 1 & 511 ];
              k2 += ( ( 2500 - elapsed ) * ( s * abs( s ) >> 14 ) >> 2 ) / 2500;
            }

            // The angle eases toward the target instead of jumping.
            agents[ i ].angle = lerpInt( agents[ i ].angle, k2, 30, 100 );
          }
        }
      }
    }
  }

  private static void clearChasers() {
    for ( int i = 0; i < bulletCount; i++ ) {
      if ( !agents[ i ].removed ) {
        removeAgent( i, -1 );
      }
    }

    // Counters reset only after every live agent has been removed.
    bulletCount = 0;
    chaserIndex = 0;
  }

  private static void drawChasers( boolean d ) {
    // Interpolation weight in 1/1024 units: cooldown 16 gives 496, so current and previous
    // positions weigh 496 and 528.
    int alpha = ( cooldown << 10 ) / 33;

    for ( int i = 0; i < bulletCount; i++ ) {
      int a = alpha;
      int b = 1024 - alpha;

      int timeLived = animPhase3 - agents[ i ].spawnTime;

      // Collected agents stay drawn during their 800-tick fly-off even though removed.
      if ( ( !agents[ i ].removed || ( agents[ i ].collected ) ) &&
           ( !( agents[ i ].collected && ( timeLived > 800 ) ) ) ) {
        int ux = ( ( agents[ i ].x * a + agents[ i ].prevX * b ) >> 10 );
        int uy = ( ( agents[ i ].y * a + agents[ i ].prevY * b ) >> 10 );

        int base = 855;

        int k = 0;

        if ( agents[ i ].special ) {
          base = 893 + flagBit * 10;
        }
        int layer = 3;
        if ( !agents[ i ].collected ) {
          if ( !agents[ i ].special ) {
            if ( agents[ i ].linkIndex < 0 ) {
              base = 859;
              k = ( ( animPhase3 + hashInt( i ) ) * 10 >> 10 ) & 7;
              if ( ( hashInt( i ) & 2 ) != 0 ) k = 7 - k;
            } else {
              layer = 17;
              base = 867;
              // The angle maps to 16 tilt frames; it is clamped to 0..15 so extreme angles cannot
              // run into other sprites.
              int kk = agents[ i ].angle >> 9;
              if ( kk < 0 ) kk = 0;
              if ( kk > 15 ) kk = 15;
              k = kk;
            }
          } else {
            k = ( ( animPhase3 * 10 ) >> 10 ) % 10;
          }
        }

        if ( agents[ i ].collected ) {
          if ( !agents[ i ].special ) {
            k = ( timeLived * 15 / 1000 ) % 4;
          } else {
            k = ( (  animPhase3  * 10 ) >> 9 ) % 10;
          }

          ux = lerpInt( agents[ i ].x, getScreenX( agents[ i ].slot ), timeLived, 800 );
          // bend
          int quadLerp;

          {
            int s1 = agents[ i ].y;
            int s4 = agents[ i ].y + ( tileSize >> 2 );
            int t = timeLived;

            if ( t < 0 ) {
              quadLerp = s1;
            } else
              if ( t > 800 ) {
                quadLerp = s4;
              } else {
                // t1u equals 131072 + 80 * 65536; at t = 800 the polynomial gives about 805, so
                // the result lands on s4, and mid-range values overshoot to bend the path.
                int t1u = 131072 - ( ( -80 << 16 ) );
                int s2 = ( ( ( t * ( -6635 * t + t1u ) >> 16 ) ) );
                int s3 = ( ( ( t * ( t * -6635 + t1u ) >> 16 ) ) );
                quadLerp = ( s1 * ( 800 - s2 ) + s4 * s3 ) / 800;
              }
          }
          uy = quadLerp;
          if ( viewMode == 3 ) uy += tileSize;
        }

        // World units map to 18 pixels per tile; y is negated so world y grows upward on screen.
        drawSprite( base + k, ( ( ux + scrollX ) * 18 >> tileShift ) + 120, ( ( -( uy + scrollY ) * 18 >> tileShift ) ) + 118, layer, 0 );
        if ( agents[ i ].special ) {
          drawSprite( k + 883, ( ( ux + scrollX ) * 18 >> tileShift ) + 120, ( ( -( uy + scrollY ) * 18 >> tileShift ) ) + 118, layer, 0 );
        }
      }
    }
  }

  private static void setGameState( int state ) {
    // burstEnergy resets only on entering state 0 or 2; setting the current state again keeps it.
    if ( gameState4 != state ) {
      switch ( state ) {
        case 0: {
          burstEnergy = 0;
          break;
        }
        case 2: {
          burstEnergy = 0;
          break;
        }
        default: {
          break;
        }
      }
    }
    gameState4 = state;
  }

  private static void updateInputFlags( int i ) {
    hasSaveSlot = isLevelFlagSet( i, false );
    firePressed = isLevelFlagSet( i, true );
  }

  private static void redrawStatus( boolean force ) {
    // The flag is written unless forced while homeNode is set.
    if ( ( ( force ) && ( homeNode == -1 ) ) ||
         ( !force ) ) {
      setLevelFlag( activeTrack, alternateActive );
    }
  }

  private static void drawBodySprite( int unit, int bodyIdx, boolean delayed ) {
    int ux = units[ unit ].x;
    int uy = units[ unit ].y;

    int x = ( ( ux + scrollX ) * 18 >> tileShift ) + 120;
    int y = ( ( -( uy + scrollY ) * 18 >> tileShift ) ) + 118 + 2;

    // Cull sprites outside the screen, keeping a margin so partly visible ones still draw.
    if ( ( x > -18 - 11 ) &&
         ( x < 240 + 18 + 11 ) &&
         ( y > 0 ) &&
         ( y < 268 + 18 ) ) {
      // Folds cooldowns above 65536 back down, giving a triangle wave from 0 to 65536.
      int k = ( cooldowns[ bodyIdx ] > 65536 ) ? 131072 - cooldowns[ bodyIdx ] : cooldowns[ bodyIdx ];
      // Keeps (k * 3) >> 16 within frames 0..2; 65536 would give 3.
      if ( k == 65536 ) k = 65535;

      if ( ( !delayed ) &&
           ( lifeTimers[ bodyIdx ] < 0 ) ) {
        lifeTimers[ bodyIdx ] = nextRandom() % 1200;

        // The mask is (2 << tileShift) - 1 since & binds weaker than -, so the effect lands within
        // one tile left or right and half to two and a half tiles above.
        spawnLayerEffect( 1, (byte) 17, -1, ux + ( ( nextRandom() & ( 2 << tileShift ) - 1 ) - ( 1 << tileShift ) ), uy + ( ( nextRandom() & ( 2 << tileShift ) - 1 ) + ( 1 << ( tileShift - 1 ) ) ) );
      }

      drawSprite( 1000 + 19 + ( ( k * 3 ) >> 16 ), x, y, 33, 0 );
    }
  }

  private static void updatePhysics() {
    pathCandidateCount = 0;

    for ( int unitIdx = 0; unitIdx < nodeCount; unitIdx++ ) {
      Unit unit;

      if ( !( unit = units[ unitIdx ] ).removed ) {
        unit.contactPressure = 0;

        // Units with flag 1 are pinned and get no forces; the border pass snaps them back each
        // iteration.
        if ( ( unit.flags & 1 ) == 0 ) {
          int grv = ( unit.flags & 256 ) == 0 ? 350 : 30;
          // Force starts from the reversed velocity scaled down, acting as drag.
          unit.forceX = ( unit.prevX - unit.x ) >> 9;
          unit.forceY = ( unit.prevY - unit.y ) >> 9;

          int xO = 0;
          int yOff = -256;

          int ux = unit.x >> tileShift;
          int uy = unit.y >> tileShift;

          // Flag 128 enables cell contacts; each byte of the cell flags describes one side,
          // pushing up, down, left and right.
          if ( ( ( unit.flags & 128 ) != 0 ) &&
               ( uy >= 0 ) &&
               ( uy < mapHeight ) ) {
            boolean c = false;
            int f = cellFlags[ uy * mapWidth2 + ux ];

            if ( ( f & 0xFF ) != 0 ) {
              c = true;

              int d;

              if ( ( d = decodeX0( f, unit.y ) ) > 0 ) {
                yOff = contactForce( d ) - 256;
                // Pressure grows as the contact distance shrinks; the d > 0 test keeps this
                // division safe.
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x, unit.y + ( d ) );
            }

            if ( ( f >> 8 & 0xFF ) != 0 ) {
              c = true;

              int d;

              if ( ( d = decodeX8( f, unit.y ) ) > 0 ) {
                yOff -= contactForce( d );
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x, unit.y - ( d + 1 ) );
            }

            if ( ( f >> 16 & 0xFF ) != 0 ) {
              c = true;

              int d;

              if ( ( d = decodeX16( f, unit.x ) ) > 0 ) {
                xO = 0 - contactForce( d );
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x - ( d + 1 ), unit.y );
            }

            if ( ( f >>> 24 ) != 0 ) {
              c = true;

              int d;

              if ( ( d = decodeY24( f, unit.x ) ) > 0 ) {
                xO += contactForce( d );
                unit.contactPressure += ( 100 << 9 ) * 1000 / ( d );
              }

              addPathCandidate( unit.x, unit.y, unit.x + ( d ), unit.y );
            }

            if ( c ) {
              if ( !unit.touching ) {
                unit.touching = true;
              }
            }

            if ( !c ) {
              if ( unit.touching ) {
                unit.touching = false;
                unit.contactPressure = 0;
              }
            }
          }

          if ( unit.weight > 0 ) {
            yOff += grv * unit.weight >> 15;

            if ( slope < 0 ) {
              xO -= 25 - abs( unit.forceX );
            } else
              if ( slope > 0 ) {
                xO += 25 - abs( unit.forceX );
              }
          }

          unit.forceX += xO;
          unit.forceY += yOff;
        }

      }
    }

    // extra force on units bound to occupied cells

    for ( int i = 0; i < cellCount; i++ ) {
      Actor cell;

      if ( ( cell = cells[ i ] ).column != -1 ) {
        // pathNodes is indexed as row * 100 + column, so columns must stay below 100.
        int pathExp = ( ( cell.row * 100 + cell.column ) );
        int pathNodeIdx = pathNodes[ pathExp ];

        if ( pathNodeIdx != -1 ) {
          Unit unit4 = units[ pathNodeIdx ];

          int grv = ( unit4.flags & 256 ) == 0 ? 350 : 30;

          unit4.forceY -= 1600;

          if ( unit4.weight > 0 ) {
            unit4.forceY += ( grv * 200 >> 5 ) * ( unit4.weight >> 15 );
          }
        }
      }
    }

    // apply velocity etc.
    for ( int i = 0; i < nodeCount; i++ ) {
      Unit n;

      if ( !( n = units[ i ] ).removed ) {
        if ( ( units[ i ].flags & 1 ) == 0 ) {
          int pxx0 = n.x;
          int pxy0 = n.y;
          // Verlet step: new position adds velocity and force, minus 1/128 of velocity as damping.
          n.x += n.x - n.prevX + 1 * n.forceX - ( ( n.x - n.prevX ) >> 7 );
          n.y += n.y - n.prevY + 1 * n.forceY - ( ( n.y - n.prevY ) >> 7 );
          n.prevX = pxx0;
          n.prevY = pxy0;

          int vx = ( ( n.x - n.prevX ) >> 5 ),
                  vy = ( ( n.y - n.prevY ) >> 5 );
          // Velocity in 1/32 units; above 160 (160 squared is 25600) an impact event fires.
          if ( vx * vx + vy * vy > 25600 ) {
            if ( n.weight == 0 ) {
              playNodeEvent( i );
            } else {
              emitNodeFlash( i );
            }
          }
        }
      }
    }

    // relax link constraints
    for ( int it = 0; it < 3; it++ ) {

      for ( int i = 0; i < linkCount; i++ ) {
        if ( !links[ i ].broken ) {
          Unit d1 = units[ links[ i ].nodeA ];
          Unit d2 = units[ links[ i ].nodeB ];

          {
            int xdif = ( d2.x - d1.x ) >> 5;
            int ydif = ( d2.y - d1.y ) >> 5;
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

                d1.x -= xi;
                d1.y -= yi;
                d2.x += xi;
                d2.y += yi;

                // Stress adds up over all three passes and is cleared after the break check below.
                links[ i ].stress += accelXStep + accelYStep;
              }
            }
          }
        }
      }

      // push all out of borders
      for ( int i = 0; i < nodeCount; i++ ) {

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

            if ( u.x >= mapWidth2 << tileShift ) {
              u.y = u.prevY;
              u.x = ( mapWidth2 << tileShift ) - 1;
              u.prevX = u.x;
            }

            // Units falling more than 10 tiles below zero are detached instead of drawn.
            if ( u.y < -10 << tileShift ) {
              detachBody( i, false );
            } else {
              updateSprite( i );
            }
          }
        }
      }

      // let free agents near a link grab it

      for ( int i = 0; i < linkCount; i++ ) {
        if ( !links[ i ].broken ) {

          Unit u1 = units[ links[ i ].nodeA ];
          Unit u2 = units[ links[ i ].nodeB ];

          int ux1 = u1.x >> tileShift;
          int uy1 = u1.y >> tileShift;
          int ux12 = u2.x >> tileShift;
          int uy2 = u2.y >> tileShift;

          if ( ( uy1 >= 0 ) &&
               ( uy1 < mapHeight ) &&
               ( uy2 >= 0 ) &&
               ( uy2 < mapHeight ) &&

               ( ux1 >= 0 ) &&
               ( ux1 < mapWidth2 ) &&
               ( ux12 >= 0 ) &&
               ( ux12 < mapWidth2 ) ) {

            int mayFlags1 = tileIndex[ uy1 * mapWidth2 + ux1 ] >> 16;
            int mayFlags2 = tileIndex[ uy2 * mapWidth2 + ux12 ] >> 16;

            for ( int ii = 0; ii < 5; ii++ ) {
              // Bits 0 to 4 of the upper half of each end's tile entry pair with agents 0 to 4;
              // both masks shift right once per agent, so only the first five agents can grab a
              // link here, whatever bulletCount is.
              if ( ( ( ( ( mayFlags1 & 1 ) == 1 ) ||
                       ( ( mayFlags2 & 1 ) == 1 ) ) ) &&
                   ( !agents[ ii ].removed ) &&
                   ( agents[ ii ].linkIndex == -1 ) ) {
                if ( linkDistance( i, agents[ ii ].x, agents[ ii ].y ) <= 144 ) launchProjectile( ii, i, originX, originY );
              }

              mayFlags1 >>= 1;
              mayFlags2 >>= 1;
            }
          }
        }
      }
    }

    // break overstressed links

    for ( int i = 0; i < linkCount; i++ ) {
      if ( !links[ i ].broken ) {
        int deadLink = 0;
        int deadLinkType = 0;

        int maxT = ( deadLinkType = links[ i ].flags & 4 ) != 0 ? 1 : 0;

        int linkFlameX = ( deadLink = deadLinkType ) == 0 ? 7500 : 4500;
        int linkFlameY = deadLink == 0 ? 7500 : 4500;

        if ( maxT != 0 ) {
          if ( links[ i ].stress > linkFlameY >> 1 ) {
            // Stressed flag-4 links spark only on every fourth tick of the mask.
            if ( ( effectTickMask & ( 1 << 2 ) - 1 ) == 0 ) {
              emitAlongLink( 2, links[ i ].nodeA, links[ i ].nodeB );
            }
          }
        }

        // Links with flag 1 never break; others break on tension above or compression below the
        // threshold.
        if ( ( links[ i ].flags & 1 ) == 0 ) {
          if ( ( ( links[ i ].stress > linkFlameY ) ||
                 ( links[ i ].stress < -linkFlameX ) ) ) {
            if ( ( units[ links[ i ].nodeA ].weight == 0 ) ||
                 ( ( units[ links[ i ].nodeB ].weight == 0 ) ) ) {
              emitSeries( 1, 1, links[ i ].nodeA, links[ i ].nodeB, 2, true );
              if ( deadLink == 0 ) emitSeries( 23 + 1, 1, links[ i ].nodeA, links[ i ].nodeB, 2, true );
            }

            removeLink( i, true, true );

            if ( soundEnabled ) sendSpriteCommand( 1111 + ( nextRandom() & 1 ), false );
          }
        }
        // lastStress keeps this frame's value after stress is reset for the next frame.
        links[ i ].lastStress = links[ i ].stress;
        links[ i ].stress = 0;
      }
    }
  }

  private static void detachBody( int i, boolean soundOff ) {
    // Every link touching the unit must go before the unit itself is removed.
    for ( int j = 0; j < linkCount; j++ ) {
      if ( !links[ j ].broken &&
           ( ( links[ j ].nodeA == i ) ||
             ( links[ j ].nodeB == i ) ) ) {
        removeLink( j, false, true );
      }
    }
    killUnit( i );
  }

}
