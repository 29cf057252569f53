import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int crc;
    private static int frameCounter;
    private static int bitCount;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] glyphTable;
    private static boolean initialized = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] inputBuffer = new byte[90005];
    private static int colorType;
    private static boolean soundEnabled2;
    private static int imageWidth;
    private static int columnCount;
    private static byte[] chunkBuffer = new byte[90005];
    private static int bufferLength;
    /**
     * frameImages and frameCommands share indices; frameCommands lists the variant ops of a base
     * frame, ended by 15.
     */
    private static Image[] frameImages = new Image[1686];
    private static int[] frameCommands = new int[1686];
    private static int frameIndex2;
    private static int readPos = 0;
    private static int scrollY2 = 0;
    private static int byteCount = 0;
    private static int level = 1;
    private static boolean[] keyHeld2;
    private static int rowCount;
    private static byte[][] pageData;
    private static PlayerListener playerListener = new MediaPlayerListener();
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static boolean isPaused = false;
    private static Font boldFontLarge = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font boldFontSmall = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static int cachedFontStamp = -1;
    private static Graphics graphics = null;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int clipX;
    private static int frameTick;
    private static int cursorX2;
    private static int frameDelta;
    private static boolean blinkState;
    private static int blinkTime;
    private static boolean needsRepaint;
    private static int currentTime;
    private static int animPhase4;
    private static int selectedIndex;
    private static int averageDelta;
    private static int boxHeight;
    private static int[] cursorPos = new int[4];
    private static byte[] saveData;
    private static byte[] paletteG;
    private static short[] codeTable;
    private static int[] dirtyFlags;
    private static boolean overrideXEnabled;
    private static boolean hiddenFlag;
    private static boolean soundOn;
    private static long lastEventTime;
    private static int pointerX;
    private static int pointerY;
    private static int cameraY;
    private static int gridWidth;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[245];
    private static boolean busy = false;
    private static int[] itemCounts = new int[20];
    /**
     * Indexed by key code plus 204.
     */
    private static boolean[] keyDownStates = new boolean[304];
    private static boolean[] actionFlags = new boolean[20];
    private static int idleTicks = 0;
    private static boolean isPaused2;
    private static Graphics graphics2;
    private static boolean accumulating;
    public static boolean canvasHidden;
    private static GameScreen instance;
    private static int lives;
    private static int lastUpdateTime;

    private static int loadFrame(int frameIndex) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            columnCount = resourceStream.readUnsignedShort();
            // colour type 255 stores four bytes per pixel
            int length = ((colorType = resourceStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * columnCount;
            int offset;
            // The raw data goes into the tail of inputBuffer, ending one byte before its end, so
            // the front stays free for the image bytes createImage reads from index 0. Width times
            // height, times four for type 255, must fit in 90004 bytes.
            readFully(offset = 90005 - length - 1, length, inputBuffer);
            soundEnabled2 = false;
            int copyLength = length;
            int copyOffset = offset;
            // chunkBuffer keeps an untouched copy and bufferLength its offset, because each
            // variant below overwrites the data in inputBuffer.
            bufferLength = offset;
            for (int idx = 0; idx < copyLength; idx++) {
                chunkBuffer[idx] = inputBuffer[idx + copyOffset];
            }
            encodePng(offset);
            frameImages[frameIndex] = createImage(inputBuffer, 0, bitCount);
            // Only the low four bits give the number of variants.
            int opCount = resourceStream.readByte() & 0xf;
            if (opCount > 0) {
                int[] ops = new int[opCount];
                for (int idx = 0; idx < opCount; idx++) {
                    ops[idx] = resourceStream.readByte();
                }
                for (int idx = 0; idx < opCount; idx++) {
                    // every variant starts again from the untransformed data
                    for (int pos = 0; pos < frameIndex2; pos++) {
                        inputBuffer[pos + bufferLength] = chunkBuffer[pos];
                    }
                    switch (ops[idx]) {
                        case 1:
                            copyTileFlipped(true, false);
                            break;
                        case 2:
                            copyTile(true, true);
                            break;
                        case 3:
                            copyTileFlipped(false, true);
                            break;
                        case 4:
                            copyTile(true, false);
                            break;
                        case 5:
                            copyTile(false, true);
                            break;
                        case 6:
                            copyTileFlipped(false, false);
                            break;
                        case 7:
                            copyTileFlipped(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(bufferLength);
                    frameImages[frameIndex + 1] = createImage(inputBuffer, 0, bitCount);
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
        graphics2.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // offsetX shifts the image left inside the clip, so a window of a wider image is shown.
        // drawSprite gets anchor 0 because left and top are already anchored, and applyClip then
        // restores the view clip.
        drawSprite(sprite, left - offsetX, top, 0, 0);
        applyClip();
    }
    
    private static void drawSprite(final int spriteIndex, final int x, final int y, final int flip, final int transform) {
        int width = getSpriteWidth(spriteIndex);
        int height = getSpriteHeight(spriteIndex);
        // these transforms rotate the sprite by 90 degrees
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            final int swap = width;
            width = height;
            height = swap;
        }
        // Anchor offsets use the size after the swap, so a rotated sprite is placed by its drawn
        // box.
        final int drawX = x - anchorOffsetX(flip, width);
        final int drawY = y - anchorOffsetY(flip, height);
        // Anchor 0 acts as TOP | LEFT in drawImage.
        graphics2.drawImage(frameImages[findSpriteIndex(spriteIndex, transform)], drawX, drawY, 0);
    }
    
    private static void setVolume(final int value) {
        if (musicPlayer != null) {
            // Maps a 0..64 setting to 0..100 percent, e.g. 32 gives 3200 >> 6 = 50; the << 8 >> 8
            // pair sign-extends from 24 bits before clamping.
            int volume = value * 100 >> 6 << 8 >> 8;
            if (volume > 100) {
                volume = 100;
            }
            else if (volume < 0) {
                volume = 0;
            }
            (GameScreen.volumeControl = (VolumeControl)((Controllable)GameScreen.musicPlayer).getControl("VolumeControl")).setLevel(volume);
        }
    }
    
    private static void preloadSound(final int group) {
        // isPaused here marks that the sound state has been set up; the first call creates two
        // group flags and seven data slots.
        if (!GameScreen.isPaused) {
            GameScreen.musicPlayer = null;
            GameScreen.rowCount = -1;
            GameScreen.keyHeld2 = new boolean[2];
            GameScreen.pageData = new byte[7][];
            for (int j = 0; j < 2; ++j) {
                GameScreen.keyHeld2[j] = false;
            }
            GameScreen.isPaused = true;
        }
        if (GameScreen.keyHeld2[group]) {
            return;
        }
        final short first = GameScreen.codeTable[group + 1771];
        final short count = GameScreen.codeTable[group + 1769];
        // Sounds of a group lie one after another in "s", so one seek to the first and a
        // sequential read cover the whole group.
        final int streamOffset = GameScreen.dirtyFlags[first + 5];
        try {
            openStream("s", (long) streamOffset);
            for (int sound = first; sound < first + count; ++sound) {
                // Keeps the loading display updated between sounds.
                tickFrame(3, sound);
                final byte format = GameScreen.paletteG[sound + 1550];
                final int size = GameScreen.dirtyFlags[sound + 193];
                switch (format) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 15:
                    case 16: {
                        final short slot = GameScreen.codeTable[sound + 1773];
                        // A slot that already holds data is not read again.
                        if (GameScreen.pageData[slot] == null) {
                            GameScreen.pageData[slot] = new byte[size];
                            readFully(0, size, GameScreen.pageData[slot]);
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
            GameScreen.keyHeld2[group] = true;
        }
        catch (Exception ex) {}
    }
    
    private static void releaseSound(final int group) {
        if (!GameScreen.isPaused) {
            return;
        }
        if (GameScreen.keyHeld2[group]) {
            final short first = GameScreen.codeTable[group + 1771];
            final short count = GameScreen.codeTable[group + 1769];
            // Playback stops first if the current sound belongs to this group, since its data is
            // about to be released.
            if (first <= GameScreen.rowCount && first + count > GameScreen.rowCount) {
                stopPlayback();
            }
        }
        if (GameScreen.keyHeld2[group]) {
            final short first = GameScreen.codeTable[group + 1771];
            final short count = GameScreen.codeTable[group + 1769];
            for (int sound = first; sound < first + count; ++sound) {
                switch (GameScreen.paletteG[sound + 1550]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 16: {
                        final short slot = GameScreen.codeTable[sound + 1773];
                        GameScreen.pageData[slot] = null;
                        break;
                    }
                    default:
                        break;
                }
            }
            GameScreen.keyHeld2[group] = false;
        }
    }
    
    private static void playMedia(final int slot, final String contentType, int loopCount) {
        stopPlayback();
        try {
            (GameScreen.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(GameScreen.pageData[slot]), contentType)).prefetch();
            GameScreen.musicPlayer.addPlayerListener(GameScreen.playerListener);
            setVolume(GameScreen.saveData[2]);
            // A loop count of 1 keeps the player default; 0 becomes -1, which loops forever.
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                GameScreen.musicPlayer.setLoopCount(loopCount);
            }
            GameScreen.musicPlayer.start();
        }
        catch (Exception ex) {}
    }
    
    private static void playSound(final int soundId, final int priority, final int loopCount) {
        final byte format = paletteG[soundId + 1550];
        // saveData[0] is the sound option; format 0 marks an id with no playable data.
        if (saveData[0] == 0 || format == 0) {
            return;
        }
        // a lower priority sound does not cut off one that is still playing
        if (priority < scrollY2 && (level <= 0 || frameTick < readPos + level * byteCount)) {
            return;
        }
        stopPlayback();
        final short slot = codeTable[soundId + 1773];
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
                    GameScreen.musicPlayer = Manager.createPlayer("device://tone");
                    GameScreen.musicPlayer.realize();
                    final ToneControl toneControl = (ToneControl)((Controllable)GameScreen.musicPlayer).getControl("ToneControl");
                    toneControl.setSequence(GameScreen.pageData[toneSlot]);
                    setVolume(GameScreen.saveData[2]);
                    GameScreen.musicPlayer.start();
                }
                catch (Exception ex3) {}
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
        rowCount = soundId;
        readPos = frameTick;
        scrollY2 = priority;
        byteCount = dirtyFlags[soundId + 99];
        level = loopCount;
    }
    
    private static void stopIfCurrent(final int soundId) {
        if (soundId == rowCount) {
            stopPlayback();
        }
    }
    
    private static void stopPlayback() {
        readPos = 0;
        scrollY2 = 0;
        byteCount = 0;
        // The priority state is always cleared, but the player is only touched once sound is set
        // up and a sound is current. Errors from stop or close are ignored, and the player is
        // dropped either way.
        if (rowCount != -1 && GameScreen.isPaused) {
            try {
                GameScreen.musicPlayer.stop();
                GameScreen.musicPlayer.close();
            }
            catch (Exception ex) {}
            GameScreen.musicPlayer = null;
            GameScreen.rowCount = -1;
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
        final Graphics target = GameScreen.graphics2;
        final int fontIndex = flags & 0x7F;
        // the font is set again once per frame or when the target or font changes
        if (GameScreen.graphics != target || GameScreen.cachedFontStamp != GameScreen.clipX || GameScreen.lastKey != fontIndex) {
            GameScreen.graphics = target;
            GameScreen.cachedFontStamp = GameScreen.clipX;
            GameScreen.lastKey = fontIndex;
            target.setFont(fontFor(fontIndex));
        }
        final int color = GameScreen.graphics2.getColor();
        // Shadow and outline copies are drawn in black; the caller's colour is restored for the
        // main text on top.
        GameScreen.graphics2.setColor(0);
        // drop shadow
        if ((flags & 0x200) != 0x0) {
            if ((flags & 0x7F) >= 3) {
                drawBitmapText(flags & 0x7F, str, x - 1, y + 1);
            }
            else {
                GameScreen.graphics2.drawString(str, x - 1, y + 1, anchor);
            }
        }
        // outline
        if ((flags & 0x400) != 0x0) {
            if ((flags & 0x7F) >= 3) {
                drawBitmapText(flags & 0x7F, str, x - 1, y);
            }
            else {
                GameScreen.graphics2.drawString(str, x - 1, y, anchor);
            }
            if ((flags & 0x7F) >= 3) {
                drawBitmapText(flags & 0x7F, str, x, y - 1);
            }
            else {
                GameScreen.graphics2.drawString(str, x, y - 1, anchor);
            }
            if ((flags & 0x7F) >= 3) {
                drawBitmapText(flags & 0x7F, str, x + 1, y);
            }
            else {
                GameScreen.graphics2.drawString(str, x + 1, y, anchor);
            }
            if ((flags & 0x7F) >= 3) {
                drawBitmapText(flags & 0x7F, str, x, y + 1);
            }
            else {
                GameScreen.graphics2.drawString(str, x, y + 1, anchor);
            }
        }
        GameScreen.graphics2.setColor(color);
        if ((flags & 0x7F) >= 3) {
            drawBitmapText(flags & 0x7F, str, x, y);
            return;
        }
        GameScreen.graphics2.drawString(str, x, y, anchor);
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
                width += paletteG[0 + (codeTable[38 + (fontIndex - 3)] + glyph)];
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
                font = null;
                break;
            }
            case 0: {
                font = boldFontLarge;
                break;
            }
            case 1: {
                font = menuFont;
                break;
            }
            case 2: {
                font = boldFontSmall;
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
            height = paletteG[1548 + (fontIndex - 3)];
        }
        else {
            switch (fontIndex) {
                default: {
                    height = -1;
                    break;
                }
                case 0: {
                    height = boldFontLarge.getHeight();
                    break;
                }
                case 1: {
                    height = menuFont.getHeight();
                    break;
                }
                case 2: {
                    height = boldFontSmall.getHeight();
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
        graphics2.setClip(viewX, viewY, viewWidth, viewHeight);
    }
    
    private static void resetTimer() {
        clipX = 0;
        selectedIndex = 0;
        frameDelta = 0;
        cursorX2 = 0;
        needsRepaint = false;
        // frameTick starts at the current time, on the same boxHeight-shifted base that
        // updateTimer uses.
        frameTick = (int)System.currentTimeMillis() - boxHeight;
        for (int i = 0; i < 4; ++i) {
            GameScreen.cursorPos[i] = 0;
        }
        blinkState = true;
        blinkTime = 0;
    }
    
    private static void updateTimer() {
        ++clipX;
        animPhase4 = frameTick;
        currentTime = (int)System.currentTimeMillis() - boxHeight;
        final int elapsed = currentTime - animPhase4;
        for (int i = 0; i < 3; ++i) {
            cursorPos[i] = GameScreen.cursorPos[i + 1];
        }
        GameScreen.cursorPos[3] = currentTime;
        if (selectedIndex < 4) {
            ++selectedIndex;
        }
        if (selectedIndex > 1) {
            // cursorPos holds the last four timestamps, oldest first, and the average spans
            // selectedIndex of them. Example: 0, 33, 66 and 100 give (100 - 0) / 3 = 33.
            averageDelta = (currentTime - GameScreen.cursorPos[4 - selectedIndex]) / (selectedIndex - 1);
        }
        else {
            averageDelta = 0;
        }
        // advance by the average frame time, then pull a quarter of the way towards the real time
        final int previousTick = frameTick;
        frameTick += averageDelta;
        // Example: frameTick 1000, averageDelta 33 and currentTime 1045 give 1033, then 1033 + (12
        // >> 2) = 1036, so frameDelta is 36. The shift rounds towards minus infinity when
        // frameTick runs ahead of the clock.
        frameTick = frameTick + (currentTime - frameTick >> 2);
        GameScreen.frameDelta = frameTick - previousTick;
        // A gap of more than a second either way, such as after a suspend or a clock change, is
        // replaced by a fixed step of 10 so the game does not jump.
        if (elapsed < -1000 || elapsed > 1000) {
            GameScreen.frameDelta = 10;
        }
        // Smoothing can move frameTick backwards, but callers never see a negative step.
        if (GameScreen.frameDelta < 0) {
            GameScreen.frameDelta = 0;
        }
        if (accumulating) {
            cursorX2 += GameScreen.frameDelta;
        }
        // blinkState flips at most once per 300 ms of smoothed time, independent of the frame
        // rate.
        if (frameTick - blinkTime > 300) {
            blinkState = !blinkState;
            blinkTime = frameTick;
        }
    }
    
    private static void saveOptions() {
        writeRecord("ropt", GameScreen.saveData);
    }
    
    private static void tickFrame(final int stage, final int progress) {
        final long elapsed = System.currentTimeMillis() - GameScreen.lastEventTime;
        // Runs at most every 50 ms; a negative gap, after the clock moved back, does not block it.
        if (elapsed >= 0L && elapsed < 50L) {
            return;
        }
        if (!GameScreen.overrideXEnabled) {
            return;
        }
        updateTimer();
        // updateDisplay runs at most once per 100 ms of smoothed time.
        if (frameTick - GameScreen.lastUpdateTime > 100) {
            GameScreen.lastUpdateTime = frameTick;
            updateDisplay();
        }
        GameScreen.lastEventTime = System.currentTimeMillis();
    }
    
    @Override
    public final void hideNotify() {
        GameScreen.hiddenFlag = true;
        GameScreen.canvasHidden = true;
    }
    
    @Override
    public final void showNotify() {
        GameScreen.soundOn = true;
        GameScreen.canvasHidden = false;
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
        catch (Exception ex2) {}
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
        catch (Exception ex2) {}
        return success;
    }
    
    private static void clearRecords() {
        final String[] listRecordStores = RecordStore.listRecordStores();
        for (int i = 0; i < listRecordStores.length; ++i) {
            try {
                // Every record store of the suite is deleted; one that cannot be deleted, for
                // example one still open, is left as it is.
                RecordStore.deleteRecordStore(listRecordStores[i]);
            }
            catch (Exception ex) {}
        }
        resetSaveState();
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
            tickFrame(4, (int)skip);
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
        if (saveData[1] != 0) {
            DeviceVibrator.vibrator.vibrate(duration);
        }
    }
    
    private static void clearStrings(final int group) {
        // codeTable[566 + group] is the group's first label and the next entry its end, so the
        // entries must ascend.
        for (int i = codeTable[group + 566]; i < codeTable[group + 1 + 566]; ++i) {
            labels[i] = null;
        }
    }
    
    private static void loadStrings(final int group) {
        // A group counts as loaded once its first label is set.
        if (labels[codeTable[group + 566]] != null) {
            return;
        }
        try {
            openStream("l", dirtyFlags[group + 0]);
            for (int i = codeTable[group + 566]; i < codeTable[group + 1 + 566]; ++i) {
                labels[i] = resourceStream.readUTF();
            }
            closeStream();
        }
        catch (Exception ex) {}
    }
    
    @Override
    public final void pointerDragged(final int pointerX, final int pointerY) {
        GameScreen.pointerX = pointerX;
        GameScreen.pointerY = pointerY;
        GameScreen.busy = true;
    }
    
    @Override
    public final void pointerPressed(final int pointerX, final int pointerY) {
        GameScreen.pointerX = pointerX;
        GameScreen.pointerY = pointerY;
        // cameraY and gridWidth keep where the press started; drags and releases leave them alone.
        GameScreen.cameraY = pointerX;
        GameScreen.gridWidth = pointerY;
        GameScreen.busy = true;
        // Only a press inside the 240 by 237 area becomes key code 47.
        if (GameScreen.pointerX >= 0 && GameScreen.pointerX < 240 && GameScreen.pointerY >= 0 && GameScreen.pointerY < 237) {
            keyPressed(47);
        }
    }
    
    @Override
    public final void pointerReleased(final int pointerX, final int pointerY) {
        GameScreen.pointerX = pointerX;
        GameScreen.pointerY = pointerY;
        GameScreen.busy = true;
        if (GameScreen.pointerX >= 0 && GameScreen.pointerX < 240 && GameScreen.pointerY >= 0 && GameScreen.pointerY < 237) {
            keyReleased(47);
        }
    }
    
    private static void resetKeys() {
        GameScreen.idleTicks = 0;
        for (int i = 0; i < 304; ++i) {
            GameScreen.keyDownStates[i] = false;
        }
        // -1 marks no pointer position.
        GameScreen.pointerX = -1;
        GameScreen.pointerY = -1;
        GameScreen.cameraY = -1;
        GameScreen.gridWidth = -1;
    }
    
    @Override
    public final void keyPressed(final int keyCode) {
        // Accepts key codes -204..99, stored at index code + 204 in the 304-entry arrays.
        if (keyCode + 204 >= 304 | keyCode < -204) {
            return;
        }
        GameScreen.isPaused2 = true;
        // The event queue is emptied once it holds 19 entries, which keeps writes inside the
        // 20-entry arrays; events not yet taken are dropped.
        if (GameScreen.idleTicks >= 19) {
            resetKeys();
        }
        final int keyIndex = keyCode + 204;
        // Every key marked held gets a release event first, so a new press replaces it.
        for (int i = 0; i < 304; ++i) {
            if (GameScreen.keyDownStates[i]) {
                keyReleased(i - 204);
            }
        }
        for (int j = 0; j < GameScreen.idleTicks; ++j) {
            if (GameScreen.actionFlags[j]) {
                if (j == GameScreen.idleTicks - 1) {
                    --GameScreen.idleTicks;
                }
                else {
                    GameScreen.actionFlags[GameScreen.idleTicks] = false;
                }
            }
        }
        // Each event stores the key index in itemCounts, and in actionFlags true for a press or
        // false for a release.
        GameScreen.itemCounts[GameScreen.idleTicks] = keyIndex;
        GameScreen.actionFlags[GameScreen.idleTicks] = true;
        ++GameScreen.idleTicks;
    }
    
    @Override
    public final void keyReleased(final int keyCode) {
        if (keyCode + 204 >= 304 | keyCode < -204) {
            return;
        }
        GameScreen.isPaused2 = true;
        if (GameScreen.idleTicks >= 19) {
            resetKeys();
        }
        final int keyIndex = keyCode + 204;
        GameScreen.itemCounts[GameScreen.idleTicks] = keyIndex;
        GameScreen.actionFlags[GameScreen.idleTicks] = false;
        ++GameScreen.idleTicks;
    }
}
