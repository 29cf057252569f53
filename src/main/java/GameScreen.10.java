import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static Graphics	graphics2;
	private static int[]	pixels;
	private static int[]	gradientTable;
	private static int		gradientSteps;
	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream		dataSink;
	private static ByteArrayInputStream	inputBytes;
	private static DataInputStream		dataIn;
	private static String	message;
	private static int		bannerTimer;
	private static boolean	fadeIn;
	private static boolean	paused2		= false;
	private static boolean	isHardMode;
	private static boolean	settingEnabled;

	private static int		frameCounter;
	private static int		bitCount;
	private static int		viewY;
	private static int		viewWidth;
	private static int		viewHeight;
	private static int		frameTick;
	private static int		cursorX2;
	private static int		frameDelta;
	private static int		currentTime;
	private static int		animPhase4;
	private static int		selectedIndex;
	private static int		averageDelta;
	private static int		stateValue;
	private static int		stateCounter;
	private static String	statusText2;

	private static short[]	keyMap		= new short[1800];
	private static String[]	labels		= new String[245];
	private static byte[]	paletteG;
	private static short[]	codeTable;
	private static short[][]fontData;
	private static short[]	sineTable;
	private static int[]	channels	= new int[8];

	private static int		cursorX;
	private static int		cursorY;
	private static int		fadeTarget;
	private static boolean	fontLoaded;
	private static int		alphaLevel;
	private static boolean	isAutoPlay;
	private static int[]	positionStack;
	private static int[]	pathNodes2;
	private static int[]	edgeLeft;
	private static int		maxDepth;
	private static int		minDepth;
	private static Actor[]	cells;
	private static boolean	dirty;
	private static int[]	cursorCoords;
	private static int		coordSlot;
	private static int		tileShift;

	private static boolean	mirrored;
	private static int		actorIndex;

	private static Random random;

	private static DataInputStream resourceStream;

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

		short[] data = fontData[0];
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
						channels[n + 4] = channels[n] = data[pos++];
					}
					else
					{
						// A set bit means the data holds one value per frame, stride entries wide,
						// indexed by frame number.
						channels[n] = data[pos + frameA];
						channels[n + 4] = data[pos + frameB];

						pos += stride;
					}
					bits >>= 1;
				}

				int colorA = channels[2];
				int colorB = channels[6];
				// blend two RGB565 colours into RGB888
				graphics2.setColor(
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
						int delta = channels[k + 4] - channels[k];
						channels[k + 4] = channels[k];
						channels[k] += delta * weight + 0x8000 >> 16;
					}

					if (flagged != 0)
					{
						int[] ai = channels;
						int entry = 0;
						if (type >> 8 == 0 && actorIndex >= 0)
						{
							int state = ai[6];
							// The state packs the sprite id above a 3-bit transform.
							int spriteId = state >> 3;
							int flags = state & 7;

							int offset = fontData[entry >>> 15][(entry & 0x7fff) + 1] & 0xffff;
							int depth = fontData[entry >>> 15][offset + 2] - ai[1];
							if (minDepth > depth)
							{
								minDepth = depth;
							}
							if (maxDepth < depth)
							{
								maxDepth = depth;
							}

							if (spriteId >= 0 && spriteId <= 18)
							{
								if (!mirrored)
								{
									// The position is scaled by 2^tileShift / 18, measured from
									// the header origin of fontData[0].
									cells[actorIndex].posX = (ai[0] - readFontEntry(entry) << tileShift) / 18;
								}
								else
								{
									cells[actorIndex].posX = (readFontEntry(entry) - ai[0] << tileShift) / 18;
								}
								cells[actorIndex].posY = (depth << tileShift) / 18;
								if (dirty && cells[actorIndex].highlighted)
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
								else if (cells[actorIndex].moving && !cells[actorIndex].stopped)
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
							ai[6] = spriteId << 3 | flags;
						}
					}

					int drawX = channels[0];
					int drawY = channels[1];
					if (mode == 4)
					{
						switch (type >> 8)
						{
							case 0:
								// A state of -1 means no sprite for this command.
								if (channels[6] == -1)
								{
									continue;
								}

								int size = getSpriteWidth(channels[6] >> 3);
								// For transform values 1, 3, 6 and 7 the sprite's height, not its
								// width, is the horizontal extent.
								if (((0x80 | 0x40 | 0x08 | 0x02) & 1 << (channels[6] & 7)) != 0)
								{
									size = getSpriteHeight(channels[6] >> 3);
								}
								drawX = -drawX - (size & 1);
								// The transform is remapped for the mirror. For example, 0 becomes
								// 4, 1 becomes 6, 2 becomes 5 and 3 becomes 7.
								channels[6] ^= (channels[6] - 1 & 2) == 0?7:4;
								break;

							case 1:
								drawX = -drawX;
								break;

							default:
								break;
						}

						int entry = 0;
						int offset = fontData[entry >>> 15][(entry & 0x7fff) + 1] & 0xffff;
						drawX += fontData[entry >>> 15][offset + 3];
					}

					drawX += left;
					drawY += top;
					switch (type >> 8)
					{
						case 0:
							if (channels[6] != -1)
							{
								drawSprite(channels[6] >> 3, drawX, drawY, 3, channels[6] & 7);
							}
							continue;

						case 1:
							// Type 1 draws nothing. It records the point into the cursorCoords
							// pair for coordSlot, skipped when coordSlot is -1.
							if (coordSlot != -1)
							{
								cursorCoords[coordSlot << 1] = drawX;
								cursorCoords[(coordSlot << 1) + 1] = drawY;
							}
							continue;

						default:
							continue;
					}
				}
			}
		}
	}

	private static int indexOfGlyph(int i, char c)
	{
		// The per-font glyph ranges start at font id 3. A character not in the range falls back to
		// glyph 0.
		for (int j = 0; j < codeTable[i + 1 - 3 + 47] - codeTable[(i - 3) + 47]; j++)
		{
			if (codeTable[codeTable[(i - 3) + 47] + j + 50] == c)
			{
				return j;
			}
		}

		return 0;
	}

	private static void drawText(int i, String s, int j, int k)
	{
		for (int l = 0; l < s.length(); l++)
		{
			int i1 = indexOfGlyph(i, s.charAt(l));

			short word0;
			// Sprite ids are stored plus one. A stored 0 draws nothing but still advances the pen.
			if ((word0 = codeTable[codeTable[(i - 3) + 2246] + i1 + 2249]) > 0)
			{
				drawSprite(word0 - 1, j + paletteG[codeTable[i - 3 + 41] + i1 + 516], k + paletteG[codeTable[i - 3 + 44] + i1 + 1032], 20, 0);
			}

			j += paletteG[codeTable[i - 3 + 38] + i1 + 0];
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

	private static int blend(int i, int j, int k, int l)
	{
		if (l <= 0 || k < 0)
		{
			return i;
		}

		if (k > l)
		{
			return j;
		}

		// m = k*(2 - k/l) eases out and reaches l at k = l. For example, l = 100 and k = 50 give m
		// = 75, so the result is 75% of the way from i toward j.
		int m = k * (-(k << 8) / l + 512) >> 8;
		return (i * (l - m) + j * m) / l;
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
		while (stop < gradientSteps)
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
						graphics2.setColor(lastColor);
						graphics2.fillRect(0, bandStart, 240, row - bandStart);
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
		graphics2.setColor(lastColor);
		graphics2.fillRect(0, bandStart, 240, row - bandStart);
	}

	private static int clamp(int i, int j, int k)
	{
		if (i < j)
		{
			return j;
		}
		if (i > k)
		{
			return k;
		}

		return i;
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

	private static int resolveY(boolean flag, boolean flag1, int i)
	{
		int j = rowHeight(flag);
		int k = pickOffset(j, flag1, flag1?237:240, i);
		return k;
	}

	private static int pickOffset(int i, boolean flag, int j, int k)
	{
		if (flag)
		{
			// The masks are the MIDP anchors TOP/BOTTOM/VCENTER and LEFT/RIGHT/HCENTER. A TOP or
			// LEFT anchor keeps k as it is; any other anchor measures k from the far edge.
			if ((i & (0x02 | 0x10 | 0x20)) == (0x10))
			{
				return k;
			}

			return j - k;
		}

		if ((i & (0x01 | 0x04 | 0x08)) == (0x04))
		{
			return k;
		}

		return j - k;
	}

	private static int findFreeDirection(boolean flag)
	{
		// Corner bits: TOP|LEFT is 1, TOP|RIGHT is 2, BOTTOM|RIGHT is 4, BOTTOM|LEFT is 8.
		// rowHeight only yields bottom corners, so 1 and 2 are always free.
		int i = directionBits(rowHeight(true)) | directionBits(rowHeight(false));
		boolean flag1 = false;
		for (int j = 0; j < 4; j++)
		{
			int k = 1 << j;
			if ((i & k) == 0)
			{
				// With flag false the first free corner is skipped, giving 24 (TOP|RIGHT). With
				// flag true the result is 20 (TOP|LEFT).
				if (flag1 || flag)
				{
					switch (k)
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

				flag1 = true;
			}
		}

		return -1;
	}

	private static int resolveDirection(boolean flag, boolean flag1, int i)
	{
		int j = findFreeDirection(flag);
		if (j != -1)
		{
			int k = pickOffset(j, flag1, flag1?237:240, i);
			return k;
		}

		return -1;
	}

	private static int directionBits(int i)
	{
		if ((i & (0x02 | 0x10 | 0x20)) == (0x10))
		{
			if ((i & (0x01 | 0x04 | 0x08)) == (0x04))
			{
				return 1;
			}

			if ((i & (0x01 | 0x04 | 0x08)) == (0x08))
			{
				return 2;
			}
		}
		else if ((i & (0x02 | 0x10 | 0x20)) == (0x20))
		{
			if ((i & (0x01 | 0x04 | 0x08)) == (0x08))
			{
				return 4;
			}

			if ((i & (0x01 | 0x04 | 0x08)) == (0x04))
			{
				return 8;
			}
		}

		return 0;
	}

	private static void resetFade(boolean flag)
	{
		bannerTimer = 0;
		fadeIn = flag;
		cursorX = cursorY = 0;
	}

	private static void addFade(int i)
	{
		// Full after 656 calls with i = 1, since 0x10000 / 100 is about 655.4.
		if ((bannerTimer += i * 100) >= 0x10000)
		{
			bannerTimer = 0x10000;
		}
	}

	private static void drawFade()
	{
		if (bannerTimer > 0)
		{
			if (bannerTimer == 0x10000)
			{
				if (fadeIn)
				{
					graphics2.setColor(0x000000);
					graphics2.fillRect(0, 0, 240, 237);
				}
			}
			else
			{
				int i;
				int j;
				if (fadeIn)
				{
					i = bannerTimer;
					j = 0x10000 - bannerTimer;
				}
				else
				{
					i = 0x10000 - bannerTimer;
					j = bannerTimer;
				}

				int k = j * 240 >> 16;
				int l = j * 237 >> 16;
				// sineTable has 512 entries and is treated as 1.14 fixed point, hence the 0x1ff
				// mask and the >> 14.
				int i1 = 0x4000 - sineTable[128 + (i >> 9) & 0x1ff];
				int j1 = cursorX * i1 >> 14;
				int k1 = cursorY * i1 >> 14;
				int l1 = (240 >> 1) + j1 - (k >> 1);
				int i2 = (240 >> 1) + j1 + (k >> 1);
				int j2 = (237 >> 1) + k1 - (l >> 1);
				int k2 = (237 >> 1) + k1 + (l >> 1);
				graphics2.setColor(0x000000);
				if (l1 > 0)
				{
					graphics2.fillRect(0, 0, l1, 237);
				}

				if (i2 < 240)
				{
					graphics2.fillRect(i2, 0, 240 - i2, 237);
				}

				// The 3-pixel overlap leaves no gap between the side bars and the top and bottom
				// bars.
				if (j2 > -3)
				{
					graphics2.fillRect(l1, 0, i2 - l1, j2 + 3);
				}

				if (k2 - 3 < 237)
				{
					graphics2.fillRect(l1, k2 - 3, i2 - l1, 237 - k2 + 3);
				}
			}
		}
	}

	private static void addFlash(int i)
	{
		// Capped at 0x10000, reached after 1311 calls with i = 1.
		if ((fadeTarget += i * 50) > 0x10000)
		{
			fadeTarget = 0x10000;
		}
	}

	private static void initStars()
	{
		for (int i = 0; i < 64; i++)
		{
			// Star offsets lie in -2048..2047, which drawSlide scales by >> 12 to about half the
			// screen.
			positionStack[i] = (nextRandom() & 0xfff) - 2048;
			pathNodes2[i] = (nextRandom() & 0xfff) - 2048;
		}
	}

	private static void addSlide(int i)
	{
		if ((alphaLevel += i * 90) > 0x10000)
		{
			alphaLevel = 0x10000;
			// In autoplay the slide switches itself off once complete.
			if ((isAutoPlay))
			{
				fontLoaded = false;
			}
		}
	}

	private static void drawSlide()
	{
		if (!fontLoaded)
		{
			return;
		}

		if (alphaLevel >= 0)
		{
			short word0 = sineTable[(isAutoPlay?0x10000 - alphaLevel:alphaLevel) >> 9 & 0x1ff];
			if (alphaLevel == 0x10000)
			{
				if ((!isAutoPlay))
				{
					graphics2.setColor(0xFFFFFF);
					graphics2.fillRect(0, 0, 240, 237);
				}
			}
			else
			{
				int i;
				int j;
				int flags;
				if (isAutoPlay)
				{
					i = -60 + ((0x4000 - word0) * -420 >> 14);
					j = i + 420 - 60;
					flags = 4;
				}
				else
				{
					i = -60 + ((0x4000 - word0) * 420 >> 14);
					j = i;
					flags = 0;
				}
				graphics2.setColor(0xFFFFFF);
				graphics2.fillRect(i + 60, 0, 300, 237);

				int frame = 0;
				for (int k = 0; k < 237; k += 60)
				{
					drawSprite((frame < 3?frame:2 - (frame - 3)) + 116, j, k, 20, flags);
					if (++frame >= 5)
					{
						frame = 0;
					}
				}
			}

			int frame = 0;
			int depth = 0x1000;
			int spread = 0x8000 - (word0 << 1);
			for (int i = 0; i < 64; i++)
			{
				int starX = 120 + ((depth * 240 >> 11) * positionStack[i] >> 12);
				int starY = 118 + (237 * pathNodes2[i] >> 12);
				int shift = 240 * (spread * depth >> 12) >> 14;

				drawSprite(frame + 119, starX + (isAutoPlay?-shift:shift), starY, 3, 0);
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

	private static int findWordStart(String s, int i)
	{
		if (i == 0)
		{
			return 0;
		}

		int j;
		for (j = i - 1; j >= 0 && isLetter(s, j); j--)
		{
			;
		}

		return j + 1;
	}

	private static boolean isLetter(String s, int i)
	{
		char c;
		if (((c = s.charAt(i)) >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
		{
			return true;
		}

		return false;
	}

	private static String removeSpaceAt(String s, int i)
	{
		int j;
		for (j = i; j < s.length() && s.substring(j, j + 1).equals(" "); j++)
		{
			;
		}

		// Removes the run of spaces starting at i. If there is none, an unchanged copy is
		// returned.
		return new StringBuffer().append(s.substring(0, i)).append(s.substring(j, s.length())).toString();
	}

	private static int rowHeight(boolean flag)
	{
		if (flag)
		{
			return 0x04 | 0x20;
		}

		return 0x08 | 0x20;
	}

	// smoothstep of i / j in 10-bit fixed point
	private static int ratio(int i, int j)
	{
		// Example: i = 1 and j = 2 give k = 512 and a result of 512. j must stay below 2^21, or j
		// << 10 overflows.
		int k = (int)(((long)(i << 10) << 10) / (j << 10));
		return (int)((long)k * (int)((long)k * (3072 - (int)(2048L * k >> 10)) >> 10) >> 10);
	}

	// eases in for the first half, then settles with a damped sine overshoot
	private static int easedRatio(int i, int j)
	{
		if (i < j >> 1)
		{
			// The first half peaks at 1088, 6.25% past the target, at the midpoint.
			return (int)((long)ratio(i << 1, j) * 1088 >> 10);
		}

		int t = (int)(((long)(i << 10) << 10) / (j << 10));
		int k = (int)(t * 524288L >> 10);
		return 1024 + (int)((long)(sineTable[(k >> 10) + 64 << 1 & 0x1ff] >> 4) * (int)((long)64 * (1024 - (int)(((long)(k - 262144) << 10) / 262144L)) >> 10) >> 10);
	}

	private static void resetTween(ScreenItem screenitem)
	{
		screenitem.fromIndex = -1;
		screenitem.toIndex = -1;
		screenitem.nextIndex = -1;
		screenitem.x = 0;
		screenitem.y = 0;
		screenitem.startX = 0;
		screenitem.startY = 0;
		screenitem.x0 = 0;
		screenitem.y0 = 0;
		screenitem.x1 = 0;
		screenitem.y1 = 0;
		screenitem.x2 = 0;
		screenitem.y2 = 0;
		screenitem.remaining = 0;
		screenitem.duration = 0;
		screenitem.easing = 4;
	}

	private static boolean updateTween(ScreenItem screenitem, int i)
	{
		// While remaining exceeds duration the item holds still, so the extra acts as a delay. The
		// method returns true only on the call that finishes the tween.
		if (screenitem.remaining != 0)
		{
			screenitem.remaining -= i;
			if (screenitem.remaining <= 0)
			{
				finishTween(screenitem, screenitem.toIndex);
				screenitem.remaining = 0;

				return true;
			}

			if (screenitem.remaining <= screenitem.duration)
			{
				int k = 0;
				switch (screenitem.easing)
				{
					// The progress values below are 0..1024. Easing 0 is linear, 1 eases out
					// quadratically and 2 eases in quadratically.
					case 0:
						k = (int)(((long)(screenitem.duration - screenitem.remaining << 10) << 10) / (screenitem.duration << 10));
						break;

					case 1:
					{
						int t = (int)(((long)(screenitem.duration - screenitem.remaining << 10) << 10) / (screenitem.duration << 10));
						t -= 1024;
						k = 1024 - (int)((long)t * t >> 10);
						break;
					}

					case 2:
					{
						int t = (int)(((long)(screenitem.duration - screenitem.remaining << 10) << 10) / (screenitem.duration << 10));
						k = (int)((long)t * t >> 10);
						break;
					}

					case 3:
						k = ratio(screenitem.duration - screenitem.remaining, screenitem.duration);
						break;

					case 4:
					{
						// This is twice the first half of smoothstep, an ease-in. At t = 1024, h =
						// 512 and k = 1024.
						int t = (int)(((long)(screenitem.duration - screenitem.remaining << 10) << 10) / (screenitem.duration << 10));
						int h = (int)(((long)t << 10) / 2048L);
						k = (int)(2048L * (int)((long)h * (int)((long)h * (3072 - (int)(2048L * h >> 10)) >> 10) >> 10) >> 10);
						break;
					}

					case 5:
					{
						int t = (int)(((long)(screenitem.duration - screenitem.remaining << 10) << 10) / (screenitem.duration << 10));
						// This is the second half of smoothstep, an ease-out. It gives 0 at t = 0
						// and 1024 at t = 1024.
						int h = (int)(((long)(t + 1024) << 10) / 2048L);
						k = (int)(2048L * (int)((long)h * (int)((long)h * (3072 - (int)(2048L * h >> 10)) >> 10) >> 10) >> 10) - 1024;
						break;
					}

					case 6:
						k = easedRatio(screenitem.duration - screenitem.remaining, screenitem.duration);
						break;

					case 7:
						// Easing 7 runs easedRatio with time reversed.
						k = easedRatio(screenitem.duration - (screenitem.duration - screenitem.remaining), screenitem.duration);
						break;

					default:
						break;
				}
				// toIndex picks the target: 0 selects x0/y0, 1 selects x1/y1, anything else x2/y2.
				// The delta is scaled by k / 1024.
				if (screenitem.toIndex == 0)
				{
					screenitem.x = screenitem.startX + ((int)((long)(screenitem.x0 - screenitem.startX << 10) * k >> 10) >> 10);
					screenitem.y = screenitem.startY + ((int)((long)(screenitem.y0 - screenitem.startY << 10) * k >> 10) >> 10);
				}
				else if (screenitem.toIndex == 1)
				{
					screenitem.x = screenitem.startX + ((int)((long)(screenitem.x1 - screenitem.startX << 10) * k >> 10) >> 10);
					screenitem.y = screenitem.startY + ((int)((long)(screenitem.y1 - screenitem.startY << 10) * k >> 10) >> 10);
				}
				else
				{
					screenitem.x = screenitem.startX + ((int)((long)(screenitem.x2 - screenitem.startX << 10) * k >> 10) >> 10);
					screenitem.y = screenitem.startY + ((int)((long)(screenitem.y2 - screenitem.startY << 10) * k >> 10) >> 10);
				}
			}
		}
		return false;
	}
}
