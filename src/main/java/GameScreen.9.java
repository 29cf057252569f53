import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pixels;
	private static int frameCounter;
	private static int textHeight;
    private static byte[] chunkBuffer = new byte[90005];
	private static int level = 1;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static boolean pausedState;
	private static DataInputStream resourceStream;
	private static int[] itemCounts = new int[20];
	private static boolean[] actionFlags = new boolean[20];
	private static Graphics graphics2;
	private static boolean active2;
	private static boolean accumulating;
	private static int lives;
	private static int scrollPosition;
	private static String statusText2;

	/**
	 * Holds word records of 6 shorts (start, length, x, y, width, height) or single negative font
	 * and colour markers, in text order. menuSel entries are used.
	 */
	private static short[] keyMap = new short[1800];

	/**
	 * Holds the top Y of each line, starting at 0. breakCount entries are used, and the last one
	 * is the total height.
	 */
	private static short[] itemWeights = new short[300];

	/**
	 * Holds image records of 4 shorts (id, x, y, height). imageCount entries are used. The text
	 * must stay within these array sizes.
	 */
	private static short[] tileFlags = new short[80];
	private static int menuSel;
	private static int imageCount;
    private static int comboCount;
    private static int breakCount;	
    private static int hudWidth;
    private static int menuIndex;
    private static int levelIndex;
    private static int savedId;
    private static int selectedLine;
    private static int linesPerScreen;
    private static int boxLeft;
    private static int animPhase;
    private static int cooldownTimer;
    private static int savedMargin;
    private static int savedMaxHeight;
    private static String chromeHeight;
    private static boolean savedWrapFlag;
    private static int boxBaseX;
    private static int boxBaseY;
    private static int boxWidth;
    private static int boxHeight2;
    private static int iconX;
    private static int exitTimer;
    private static int pauseTimer;
    private static int alignMask;
    private static int currentLevel;
    private static boolean fullscreen;
    private static short[][] fontData;
    private static boolean fontLoaded;
    private static int[] positionStack;
    private static int[] pathNodes2;
    
    private static void layoutText(int index, int fontId, String text, int width, int height, boolean saveParams, boolean wrap) {
        currentLevel = 0;
        breakCount = 0;
        scrollPosition = 0;
        startScroll(0, 0);
        int lastTick = (int) System.currentTimeMillis();
        // Stays false while the arrays are being rebuilt, so a refreshScreen call made during
        // layout makes paintText return without drawing.
        fullscreen = false;
        if (saveParams) {
            savedId = index;
            cooldownTimer = fontId;
            savedMargin = width;
            savedMaxHeight = height;
            chromeHeight = text;
            savedWrapFlag = wrap;
        }
        levelIndex = index;
        statusText2 = null;
        statusText2 = text;
        hudWidth = height;

        menuSel = 0;

        comboCount = 0;

        pauseTimer = 0;
        selectedLine = -1;

        int keyIdx = 0;
        int pos = 0;
        int segX = 0;
        int lineY = 0;

        int lineHeight = fontHeight(fontId);
        int spaceW = measureText(fontId, " ");
        int imgH = 0;

        int align = wrap ? 2 : 0;

        itemWeights[0] = 0;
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
            if (!active2 || !accumulating && active2) {
                if ((int) (System.currentTimeMillis() - (long) lastTick) > 250) {
                    pausedState = true;
                    refreshScreen();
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
                                tileFlags[tileIdx++] = (short) num;
                                tileFlags[tileIdx++] = (short) segX;
                                tileFlags[tileIdx++] = (short) lineY;
                                tileFlags[tileIdx++] = (short) itemH;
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
                                        itemWeights[lineCount] = (short) (lineY + i);
                                        lineCount++;
                                    }

                                    break;
                                }
                            }
                            lineStart = curX;
                            // Text keeps the indent from baseX and baseLimit until lineY passes
                            // this bottom edge, which includes a 2 px gap.
                            lineBottom = lineY + itemH + 2;
                            tileFlags[tileIdx++] = (short) num;
                            tileFlags[tileIdx++] = (short) segX;
                            tileFlags[tileIdx++] = (short) lineY;
                            tileFlags[tileIdx++] = (short) itemH;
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
                        keyMap[keyIdx++] = (short) -(num + 1 + 16383);
                    } else {
                        // Font markers are stored as -(num+1), so num 0 becomes -1 and is never
                        // confused with a word record, whose first short is a start index of 0 or
                        // more.
                        keyMap[keyIdx++] = (short) -(num + 1);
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
                        keyMap[keyIdx++] = (short) wordStart;
                        keyMap[keyIdx++] = (short) (pos - wordStart);
                        keyMap[keyIdx++] = (short) segX;
                        keyMap[keyIdx++] = (short) lineY;
                        keyMap[keyIdx++] = (short) lastWordW;
                        keyMap[keyIdx++] = (short) lineHeight;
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
                if (pauseTimer < curX) {
                    pauseTimer = curX;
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
                        if (keyMap[keyXFrom] >= 0) {

                            keyMap[keyXFrom + 2] += adj;
                            keyXFrom += 6;
                        } else {
                            keyXFrom++;
                        }

                    }
                    while (pendingXFrom < tileIdx) {

                        tileFlags[pendingXFrom + 1] += adj;
                        pendingXFrom += 4;
                    }

                    if (align == 1) {
                        pauseTimer = limitX;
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
                    if (keyMap[keyYFrom] >= 0) {

                        // Centres each record vertically in the finished line. With a line height
                        // imgH of 20 and a text height of 12, y moves down by 4.
                        keyMap[keyYFrom + 3] += (imgH - keyMap[keyYFrom + 5]) / 2;
                        keyYFrom += 6;
                    } else {
                        keyYFrom++;
                    }

                }
                while (pendingYFrom < tileIdx) {

                    tileFlags[pendingYFrom + 2] += (imgH - tileFlags[pendingYFrom + 3]) / 2;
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
                itemWeights[lineCount] = (short) lineY;
                lineCount++;

            }
        }
        // Adds line starts until the last floating image has been fully passed, so its bottom is
        // counted in menuIndex.
        while (lineY <= lineBottom) {
            lineY += lineHeight;
            itemWeights[lineCount] = (short) lineY;
            lineCount++;
        }
        menuIndex = lineY;

        menuSel = keyIdx;
        imageCount = tileIdx;

        breakCount = lineCount;
        // Walks back from the last line start to find the first line whose remaining content fits
        // in height. comboCount-1 is then the last scroll stop, and it is used as animPhase.
        while (lineCount > 1) {
            lineCount--;
            if (itemWeights[breakCount - 1] - itemWeights[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        comboCount = lineCount;
        fullscreen = true;
        pausedState = false;
    }
	
	private static void paintText(
	        int font,
	        int originX,
	        int originY,
	        int scroll) {
	        if (!fullscreen) return;

	        int savedColor = graphics2.getColor();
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
	        int boxBottom = boxTop + boxHeight2 - (exitTimer - boxBaseY << 1) + 2;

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
	        int lineLimit = selectedLine >= 0
	            ? itemWeights[selectedLine]
	            : hudWidth + 1;

	        // Keeps the scroll from moving past the last full screen of content.
	        int maxScroll =
	            menuIndex - hudWidth;
	        if (maxScroll > 0 && scroll > maxScroll)
	            adjustedScroll = maxScroll;

	        // Markers are applied even for lines that are off screen, so the font and colour are
	        // right when drawing starts.
	        for (int i = 0; i < menuSel; ) {
	            if (keyMap[i] < 0) {
	                int flag =
	                    -keyMap[i] - 1;
	                if (flag < 16383) {
	                    if (flag == 0)
	                        font = defaultFont;
	                    else
	                        font = 4;
	                } else {
	                    int color =
	                        flag - 16383;
	                    if (color == 0)
	                        graphics2.setColor(savedColor);
	                    else
	                        graphics2.setColor(16777215);
	                }
	                i++;
	            } else {
	                int relativeY =
	                    keyMap[i + 3] - adjustedScroll;
	                if (relativeY >= lineLimit)
	                    break;
	                if (relativeY > -keyMap[i + 5] &&
	                        relativeY <= hudWidth) {
	                    int drawX =
	                        originX + keyMap[i + 2];
	                    int drawY = relativeY + originY;
	                    int start = keyMap[i];
	                    int length = keyMap[i + 1];
	                    String text =
	                        statusText2.substring(start,
	                            start + length);
	                    // 20 is Graphics.TOP | Graphics.LEFT.
	                    drawText(font, text, drawX, drawY,
	                        20);
	                } else if (relativeY >= 0)
	                    break;
	                i += 6;
	            }
	        }

	        for (int i = 0; i < imageCount; i += 4) {
	            int relativeY =
	                tileFlags[i + 2] - adjustedScroll;
	            if (relativeY >= lineLimit)
	                break;
	            if (relativeY >= -tileFlags[i + 3] &&
	                    relativeY < hudWidth) {
	                int drawX =
	                    originX + tileFlags[i + 1];
	                short type = tileFlags[i];
	                int drawY = relativeY + originY;

	                switch (type) {
	                case 7:
	                    drawTileSprite(0, drawX, drawY);
	                    break;
	                case 8:
	                    drawTileSprite(1, drawX, drawY);
	                    break;
	                case 9:
	                    drawTileSprite(2, drawX, drawY);
	                    break;
	                case 10:
	                    drawTileSprite(3, drawX, drawY);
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
	        graphics2.setColor(savedColor);
	    }
	
	private static void setTextArea(int fontId, String msg, int left, int top, int boxH, int boxW, int padX, int padY, int alignFlags,
	    boolean wrapFlag) {
		String text = msg;
	    int fontKind = 4;
	    int zero = 0;
	    boolean saveParams = true;
	    int innerW = boxW - (padY << 1);
	    int innerH = boxH - (padX << 1);
	    // innerH is used as the layout width, less 2, and innerW as the visible height. The font
	    // is always 4.
	    layoutText(-1, fontKind, text, innerH - 2, innerW, saveParams, true);
	    linesPerScreen = innerW / fontHeight(fontKind);
	    if (linesPerScreen < 1) {
	        linesPerScreen = 1;
	    }
	    boxLeft = 1;
	    // Counts pages, using currentLevel as the top line of the page. It is reset to 0 at the
	    // end.
	    for (int k = 1; k < breakCount; k++) {
	        if (itemWeights[k] - itemWeights[currentLevel] >= hudWidth) {
	            currentLevel = k - 1;
	            boxLeft++;
	        }
	    }
	    animPhase = comboCount - 1;
	    boxBaseX = left + padX;
	    boxBaseY = top + padY;
	    boxWidth = boxH - (padX << 1);
	    boxHeight2 = boxW - (padY << 1);
	    iconX = boxBaseX;
	    exitTimer = boxBaseY;
	    int menuIdxVal;
	    // Content shorter than the box is centred. With boxHeight2 at 90 and menuIndex at 60, it
	    // moves down by 15.
	    if ((menuIdxVal = menuIndex) < boxHeight2)
	        exitTimer += boxHeight2 - menuIdxVal >> 1;
	    if (alignFlags != 0) {
	        // Bits 4 and 8 shrink the box vertically to the content, only when it fits on one
	        // page: both bits centre it, 4 bottom-aligns it and 8 top-aligns it.
	        if (boxLeft == 1) {
	            int slackW = boxW - (padY << 1) - menuIdxVal;
	            if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
	                boxBaseY += slackW >> 1;
	                boxHeight2 -= slackW;
	            } else if ((alignFlags & 4) != 0) {
	                boxBaseY = exitTimer = boxBaseY + boxHeight2 - menuIdxVal;
	                boxHeight2 = menuIdxVal;
	            } else if ((alignFlags & 8) != 0) {
	                exitTimer = boxBaseY;
	                boxHeight2 = menuIdxVal;
	            }
	        }
	        // The slack is the inner width minus the widest line. Bits 1 and 2 together centre the
	        // box; 1 alone keeps the right edge; 2 alone keeps the left edge.
	        int slackH = boxH - (padX << 1) - pauseTimer;
	        if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
	            boxBaseX += slackH >> 1;
	            boxWidth -= slackH;
	        } else if ((alignFlags & 1) != 0) {
	            boxBaseX += slackH >> 1;
	            boxWidth -= slackH >> 1;
	        } else if ((alignFlags & 2) != 0) {
	            boxWidth -= slackH >> 1;
	        }
	    }
	    // Padding is added back to turn the inner rectangle into the outer box.
	    boxBaseX -= padX;
	    boxBaseY -= padY;
	    boxWidth += padX << 1;
	    boxHeight2 += padY << 1;
	    alignMask = fontKind;
	    currentLevel = zero;
	}
	
	private static boolean moveCursor2(int key) {
	    // scrollPosition is in 1/1024 px. An up key while the position is between pixels and
	    // nothing is animating snaps back to the current line first.
	    if (key == 4 && (scrollPosition & 0x3ff) != 0 && !isAnimationRunning()) {
	        startScroll(250, -(scrollPosition - (itemWeights[currentLevel] << 10)));
	        return true;
	    } else if (key == 2 && ++currentLevel > animPhase) {
	        currentLevel = animPhase;
	        return false;
	    } else if (key == 4 && --currentLevel < 0) {
	        currentLevel = 0;
	        return false;
	    }
	    // Line tops are shifted by 10 to match scrollPosition's scale, so 48 becomes 49152.
	    startScroll(250, (itemWeights[currentLevel] << 10) - scrollPosition);
	    return true;
	}
	
	private static void moveContentTo(int newX, int newY) {
	    int dx = newX - iconX;
	    int dy = newY - exitTimer;
	    iconX = newX;
	    exitTimer = newY;
	    // The box moves by the same delta as the content, so the two stay aligned.
	    boxBaseX += dx;
	    boxBaseY += dy;
	}

	private static void loadFontData(int slot, int size) {
        try {
            if (fontData == null)
                fontData = new short[1][];
            // Loads only once. After an exception, the table stays allocated, unread entries stay
            // zero, and later calls return here.
            if (fontData[0] != null) return;
            fontData[0] = new short[4268];

			openStream(new StringBuffer().append("k").append(0).toString(), 0L);
			for (int i = 0; i < 4267; i++)
				fontData[0][i] = resourceStream.readShort();
			finishFontLoad();
        } catch (Exception e) {}
    }
	
    private static short readFontEntry(int entry) {
        int offset;
        // This is a two-level lookup. The top bit selects the table, and the low 15 bits index an
        // unsigned offset stored at index+1. The value returned comes from offset+1.
        return fontData[entry >>> 15][(offset = fontData[entry >>> 15][(entry & 0x7fff) + 1] & 0xffff) + 1];
    }
}
