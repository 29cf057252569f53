import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] crcTable;
    private static int chunkLength;
    private static int chunkOffset;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int readPosition;
    private static int readLimit;
    private static byte[] dataBuffer = new byte[90005];
    private static int dataLength = 0;
    private static int currentScreen;
    private static int nextScreen;
    private static int tickCount;
    private static int lastKey;
    private static int currentKey;
    private static short[] textIndex;
    private static boolean paintPending;
    private static boolean inputLocked;
    private static String[] texts = new String[245];
    private static boolean loadingDone = false;
    private static boolean audioEnabled;
    private static boolean pauseRequested = false;
    private static boolean resumeRequested;
    public static Thread gameThread;
    private static String titlePrefix;
    private static int frameDelay;
    private static int labelSpacing;
    private static Random random;
    private static int messageIndex;
    private static boolean hasFocus;
    private static int[] layoutValues;
    private static int[] pageTextOffsets;
    private static int storedSettingsRow;
    private static int storedSettingsColumn;
    private static int storedSettingsValue;
    private static int storedSettingsIndex;
    private static boolean storedSwitchPrimary;
    private static boolean storedSwitchSecondary;
    private static boolean storedSwitchTertiary;
    private static boolean messageAcknowledged;
    private static Element[] elements;
    private static int settingsStep;
    private static boolean settingsConfirmed;
    private static boolean settingsCancelled;
    private static boolean settingsDirty;
    private static boolean switchPrimaryOff;
    private static boolean settingsLocked;
    private static int settingsIndex;
    private static int settingsDetected;
    private static int settingsOffset;
    private static boolean switchSecondary;
    private static boolean switchPrimary;
    private static boolean switchTertiary;
    private static boolean settingsMismatch;
    private static int settingsCursorX;
    private static int settingsCursorY;
    private static int settingsAnimX;
    private static int settingsAnimY;
    private static int settingsScroll;
    private static int settingsValue;
    private static int settingsInputLength;
    private static String settingsInput;
    private static int settingsTimer;
    private static boolean miniActive;
    private static int miniScore;
    private static int miniCombo;
    private static int miniLives;
    private static int miniTicks;
    private static int miniTimer;
    private static int miniBonus;
    private static boolean miniFailed;
    private static int miniStep;
    private static boolean miniFinished;

    private static void buildConfirmScreen(int screen, Page page, boolean slideHorizontal, boolean reset)
    {
        if (reset) {
            resetPage(page, screen, true);
        }
        // The widest panel this screen allows is 15 "X" widths plus 110 pixels; the same bound is
        // reused by the other builders.
        int maxWidth = stringWidth(4, "X") * 15 + 110;
        int root = createRoot();
        int title = createTitle(screen, root, 6, 120);
        // Screens 0, 13 and -9 get no offset; every other screen lifts the panel 20 pixels more.
        int offset = screen != 0 && screen != 13 && screen != -9 ? 20 : 0;
        int panelY = widgetHeight(title) - offset - 11;
        int panelWidth = min(widgetWidth(root), maxWidth);
        // `widgetWidth(root) - panelWidth >> 1` parses as `(widgetWidth(root) - panelWidth) >> 1`,
        // because shift binds looser than minus. That centres the panel horizontally.
        int panel = createPanel(0, 0, widgetWidth(root) - panelWidth >> 1, panelY, panelWidth, 11, 20, false, 2);
        // Both buttons sit half a font height above y = 237.
        int rightButton = createWidget(18, 0, -1, "", 120, 237 - (fontHeight(4) >> 1), 20, 22, 10, 6);
        int leftButton = createWidget(17, 0, -1, "", 120, 237 - (fontHeight(4) >> 1), 20, 22, 6, 6);
        setFlag(leftButton, 128, false);
        setFlag(rightButton, 128, false);
        page.parts[16] = root;
        page.parts[3] = title;
        page.parts[0] = panel;
        page.parts[12] = leftButton;
        page.parts[13] = rightButton;
        // Components are added in this order: title, left, panel, right.
        addComponent(page, page.parts[3]);
        addComponent(page, page.parts[12]);
        addComponent(page, page.parts[0]);
        addComponent(page, page.parts[13]);
        if (slideHorizontal) {
            startSlideX(page, 240);
        } else {
            startSlideY(page, 237);
        }
        refreshPage(page, false);
    }

    private static void buildTextScreen(int screen, Page page, boolean slideHorizontal, boolean reset)
    {
        if (reset) {
            resetPage(page, screen, true);
        }
        int maxWidth = stringWidth(4, "X") * 15 + 110;
        int root = createRoot();
        int title = createTitle(screen, root, 6, 120);
        // the panel starts below the title, but never above y = 43
        int top = widgetY(title) + widgetHeight(title) >= 43 ? widgetY(title) + widgetHeight(title) : 43;
        int panelWidth = min(widgetWidth(root), maxWidth);
        // A 43-pixel margin is left below the panel, matching the minimum top.
        int panelHeight = widgetHeight(root) - top - 43;
        int panelX = widgetWidth(root) - panelWidth >> 1;
        int panel = createPanel(0, root, panelX, top, panelWidth, panelHeight, 20, false, 2);
        // The label is inset 7 pixels left and top, and 7 pixels on the right, hence the width
        // minus 14.
        int label = createLabel(panel, new StringBuffer().append(titlePrefix).append(texts[25]).toString(), 7, 7,
                widgetWidth(panel) - 14, widgetHeight(panel) - 7, 20, 3);
        int upArrow = createScrollArrow(0, panel, 0, 17, true, 6);
        int downArrow = createScrollArrow(0, panel, 0, 18, false, 6);
        page.parts[0] = panel;
        page.parts[1] = label;
        page.parts[12] = upArrow;
        page.parts[13] = downArrow;
        page.parts[16] = root;
        page.parts[3] = title;
        addComponent(page, page.parts[3]);
        addComponent(page, page.parts[12]);
        addComponent(page, page.parts[0]);
        addComponent(page, page.parts[13]);
        if (slideHorizontal) {
            startSlideX(page, 240);
        } else {
            startSlideY(page, 237);
        }
        refreshPage(page, false);
    }

    private static void buildPagedScreen(int screen, Page page, boolean slideHorizontal, boolean reset)
    {
        // Only screen 15 goes without page and scroll arrows.
        boolean multiPage = screen != 15;
        // Without a reset the strip reopens on the page that was current, not on page 0.
        int startPage;
        if (reset) {
            resetPage(page, screen, multiPage);
            startPage = 0;
        } else {
            startPage = page.currentPage;
        }
        int title = createTitle(screen, 0, 6, 120);
        int count = getEntryCount(screen);
        int strip = createPanel(0, 0, 0, 0, 240, 237, 20, false, 3);
        setFlag(strip, 128, false);
        int firstCard = -1;
        for (int index = 0; index < count; index++) {
            int entryId = getEntryId(page.screenId, index);
            int style = page.screenId == 15 ? 1 : 2;
            // Cards are capped at 226 wide and 181 high so they fit the 240 by 237 area.
            int cardWidth = min(stringWidth(4, "X") * 15 + 110, 226);
            int cardHeight = min(fontHeight(4) * 3 + (38 + fontHeight(4)) + 16, 181);
            int stride = 240 + widgetWidth(strip);
            int cardX = 240 - cardWidth >> 1;
            // Each card sits one stride to the right of the previous one, and the strip scrolls by
            // whole strides.
            page.pageStride = stride;
            int x = cardX + stride * index;
            int y = widgetHeight(strip) - cardHeight >> 1;
            // textIndex holds four slots per entry starting at 2046, and the fourth (offset 3)
            // gives the title text. For entry 5 that is slot 2046 + 23 = 2069.
            int card = createWidget(12, strip, entryId, texts[textIndex[2046 + ((entryId << 2) + 3)]], x, y,
                    cardWidth, cardHeight, 20, 6);
            setProperty(card, 2, style);
            setProperty(card, 3, entryId);
            setProperty(card, 4, index);
            setFlag(card, 128, false);
            // Style 1 cards (screen 15) have no body label.
            if (style == 2) {
                // Body texts are picked by card position, not by entry id.
                int textId = pageTextOffsets[index] + 134;
                // The body starts a quarter font height below the 38 + one font height header
                // band.
                int textY = (fontHeight(4) >> 2) + (38 + fontHeight(4));
                createLabel(card, texts[textId], 20, textY, widgetWidth(card) - 40,
                        widgetHeight(card) - textY - (fontHeight(4) >> 2), 20, 3);
            }
            if (index == 0) {
                firstCard = card;
            }
        }
        if (multiPage) {
            int previousArrow = createPageArrow(firstCard, 6, true);
            int nextArrow = createPageArrow(firstCard, 6, false);
            page.parts[8] = previousArrow;
            page.parts[9] = nextArrow;
            int upArrow = createScrollArrow(0, firstCard, 0, 17, true, 6);
            int downArrow = createScrollArrow(0, firstCard, 0, 18, false, 6);
            page.parts[12] = upArrow;
            page.parts[13] = downArrow;
        }
        setOption(strip, 896, true);
        setOption(strip, 28672, false);
        // The strip may scroll left to page count - 1 plus a 60-pixel overshoot. With 3 pages and
        // a stride of 480, the range is -1020 to 0.
        setScrollRange(strip, -page.pageStride * count + (page.pageStride - 60), 0, 60, 237);
        setAttribute(strip, 21, 1);
        setAttribute(strip, 24, 20);
        // Attributes 25 and 26 take the first card's absolute position, so every card measures
        // from the card at index 0.
        setAttribute(strip, 25, absoluteX(firstCard, 0));
        setAttribute(strip, 26, absoluteY(firstCard, 0));
        setAttribute(strip, 14, 16384);
        setAttribute(strip, 16, 4096);
        if (multiPage) {
            setAttribute(strip, 32, 225);
        } else {
            setAttribute(strip, 32, widgetWidth(firstCard) / 4);
        }
        page.pageCount = count;
        page.parts[3] = title;
        page.parts[17] = strip;
        addComponent(page, page.parts[3]);
        addComponent(page, page.parts[17]);
        if (multiPage) {
            addComponent(page, page.parts[8]);
            addComponent(page, page.parts[9]);
            addComponent(page, page.parts[12]);
            addComponent(page, page.parts[13]);
            refreshPage(page, false);
        }
        if (slideHorizontal) {
            startSlideX(page, 240);
        } else {
            startSlideY(page, 237);
        }
        layoutPage(page);
        // scroll the strip to the page that was shown before
        int scroller = page.parts[17];
        // This must come after layoutPage, so the layout does not reset the scroll it restores.
        setScroll(scroller, -startPage * page.pageStride, getScrollY(scroller));
        page.currentPage = startPage;
    }

    private static void buildSpecialScreen(int screen, Page page, boolean slideHorizontal, boolean reset)
    {
        if (screen == 17) {
            if (reset) {
                resetPage(page, screen, false);
            }
            int root = createRoot();
            int title = createTitle(screen, root, 6, 120);
            // buildMenuList returns its frame, and parts[0] is read back just below to size the
            // settings panel.
            buildMenuList(page, reset, root, max(20, widgetY(title) + widgetHeight(title)), 237 - (7 + fontHeight(4)),
                    1259296, 120, false);
            int top = absoluteY(title, 0) + widgetHeight(title);
            int panelHeight = absoluteY(page.parts[0], 0) - top;
            // On reset the working settings are reloaded from the stored copy. Without a reset the
            // edits in progress are kept.
            if (reset) {
                settingsStep = 0;
                settingsTimer = 0;
                settingsConfirmed = false;
                settingsCancelled = false;
                settingsDirty = false;
                settingsLocked = false;
                settingsScroll = 0;
                settingsCursorX = 0;
                settingsCursorY = 0;
                settingsAnimX = 0;
                settingsAnimY = 0;
                settingsValue = storedSettingsValue;
                settingsInputLength = 0;
                settingsInput = "";
                switchSecondary = storedSwitchSecondary;
                switchTertiary = storedSwitchTertiary;
                switchPrimary = storedSwitchPrimary;
                // The stored index is kept 6 higher than the working index.
                settingsIndex = storedSettingsIndex - 6;
                settingsDetected = lookupSetting(storedSettingsRow, storedSettingsColumn);
                settingsOffset = 0;
                // A mismatch is flagged only when the detected value is 4 and differs from the
                // working index.
                settingsMismatch = settingsIndex != settingsDetected && settingsDetected == 4;
                switchPrimaryOff = !switchPrimary;
                selectSetting(0, true);
            }
            int settingsPanel = createPanel(42, root, 0, top, 240, panelHeight, 20, true, 2);
            page.parts[16] = root;
            page.parts[3] = title;
            addComponent(page, page.parts[0]);
            if (page.parts[3] != -1) {
                addComponent(page, page.parts[3]);
            }
            addComponent(page, settingsPanel);
            if (!slideHorizontal) {
                // The vertical slide distance comes from the first item's y plus the last item's
                // bottom, so it needs at least one list item.
                startSlideY(page, widgetY(page.items[0]) + widgetY(page.items[page.itemCount - 1])
                        + widgetHeight(page.items[page.itemCount - 1]));
                // Returning here skips startSlideX, so exactly one slide starts.
                return;
            }
            startSlideX(page, 240);
        } else if (screen == 16) {
            int message = messageIndex;
            messageAcknowledged = false;
            if (reset) {
                resetPage(page, screen, true);
            }
            // Each message owns two consecutive texts, heading then body. For message 3 these are
            // 213 and 214.
            String heading = texts[207 + (message << 1)];
            String body = texts[208 + (message << 1)];
            int root = createRoot();
            int headingWidget = createHeading(heading, root, 6, widgetWidth(root) >> 1);
            int top = widgetY(headingWidget) + widgetHeight(headingWidget) + 20;
            int centerX = widgetWidth(root) >> 1;
            int list = buildMenuList(page, reset, root, top, 237 - (7 + fontHeight(4)), 1259296, 120, false);
            int bodyLabel = -1;
            int bodyWidth = stringWidth(4, body);
            // The body label is only created when the text is narrower than 678 pixels.
            if (bodyWidth < 678) {
                int bodyHeight = fontHeight(4) * 3;
                int labelWidth;
                // Text that would take under three lines at the maximum width gets the narrower
                // label, capped at 226.
                if (bodyWidth < (stringWidth(4, "X") * 15 + 110) * 3) {
                    labelWidth = min(stringWidth(4, "X") * 15 + 110, 226);
                } else {
                    labelWidth = 226;
                }
                bodyLabel = createLabel(root, body, centerX, top + (bodyHeight >> 1), labelWidth, bodyHeight, 3, 3);
            } else {
                stringWidth(4, "x");
            }
            // The panel gap applies only when a body label exists.
            int spacing = bodyLabel != -1 ? labelSpacing : 0;
            int panelBottom = absoluteY(page.parts[0], 0);
            int listTop = absoluteY(list, 0);
            int gamePanel;
            // the extra panel is only added when there is enough room above the list
            if (listTop - (absoluteY(bodyLabel, 0) + widgetHeight(bodyLabel)) > 38) {
                // The mini game state is reset on page reset or when nothing is active. A rebuild
                // otherwise resumes it.
                boolean restart = reset || !miniActive;
                int panelHeight = panelBottom - (top + spacing);
                if (restart) {
                    miniTimer = 1000;
                    miniLives = 3;
                    miniScore = 0;
                    miniCombo = 0;
                    miniBonus = 0;
                    miniFailed = false;
                    miniStep = 0;
                    miniFinished = false;
                    miniActive = true;
                    miniTicks = 0;
                }
                gamePanel = createPanel(43, root, 0, top + spacing, 240, panelHeight, 20, true, 2);
            } else {
                gamePanel = -1;
            }
            page.parts[16] = root;
            page.parts[3] = headingWidget;
            addComponent(page, page.parts[3]);
            // parts[1] is the menu list that buildMenuList stored.
            addComponent(page, page.parts[1]);
            if (bodyLabel != -1) {
                addComponent(page, bodyLabel);
            }
            if (gamePanel != -1) {
                addComponent(page, gamePanel);
            }
            if (!slideHorizontal) {
                startSlideY(page, widgetY(page.items[0]) + widgetY(page.items[page.itemCount - 1])
                        + widgetHeight(page.items[page.itemCount - 1]));
                return;
            }
            startSlideX(page, 240);
        } else {
            if (reset) {
                // This branch always resets to screen 13, whatever screen was passed.
                resetPage(page, 13, false);
            }
            int container = createContainer(36, 0, 0, 0, 240, 237, true);
            page.parts[16] = container;
            addComponent(page, page.parts[16]);
            initLayer(page, 0, 0, 0);
            initLayer(page, 1, 0, 0);
            initLayer(page, 2, 0, 0);
            // All three layers are initialised before layer 0 is activated.
            activateLayer(page, 0);
        }
    }

    private static void closePopup(Page page)
    {
        // Slots 10 to 15 all belong to the popup. Slots 12 and 13 double as the arrow or button
        // slots the builders fill, so closing a popup drops those references too.
        removeWidget(page.parts[10], 0);
        page.parts[10] = -1;
        page.parts[11] = -1;
        page.parts[12] = -1;
        page.parts[13] = -1;
        page.parts[14] = -1;
        page.parts[15] = -1;
        page.popupVisible = false;
    }

    private static int buildMenuList(Page page, boolean resetSelection, int parent, int top, int bottom, int alignment,
            int anchorX, boolean hideIcons)
    {
        // The frame starts at 1 by 1 and is sized once the content has been measured.
        int frame = createPanel(0, parent, 0, 0, 1, 1, 20, false, 2);
        int list = createContainer(1, parent, 0, 0, 240, 237, true);
        setLayoutMode(list, 3);
        setProperty(list, 1, -1);
        setProperty(list, 2, 0);
        setProperty(list, 3, 0);
        setProperty(list, 4, 1);
        setProperty(list, 5, 1);
        int screen = page.screenId;
        int count = getEntryCount(screen);
        // The grid has room for count rows of count columns. That covers both every entry on its
        // own row and all entries on one row. Cell (r, c) is at r * count + c.
        int[] grid = new int[count * count];
        int[] rowLengths = new int[count];
        for (int r = 0; r < count; r++) {
            rowLengths[r] = 0;
            for (int c = 0; c < count; c++) {
                grid[r * count + c] = -1;
            }
        }
        int row = 0;
        int column = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int maxRowWidth = 0;
        int totalHeight = 0;
        boolean hasHiddenIcon = false;
        int previousType = -1;
        for (int index = 0; index < count; index++) {
            int entryId = getEntryId(screen, index);
            String text = texts[textIndex[2046 + ((entryId << 2) + 3)]];
            int itemWidth = 0;
            int itemHeight = 0;
            int type = getEntryType(entryId);
            // Icon entries skipped here take no page item and no grid cell.
            if (hideIcons && type == 5) {
                hasHiddenIcon = true;
            } else {
                int item = createWidget(type, list, entryId, text, 0, 0, 1, 1, 20, 6);
                setFlag(item, 128, true);
                page.items[page.itemCount++] = item;
                boolean newRow = false;
                switch (type) {
                    case 4:
                        itemWidth = stringWidth(4, text) + 14;
                        itemHeight = fontHeight(4) >= 36 ? fontHeight(4) : 36;
                        newRow = true;
                        break;
                    case 5:
                        itemWidth = 38;
                        itemHeight = 38;
                        setProperty(item, 2, getEntryIcon(entryId));
                        // Consecutive icon entries share a row. Every other type always opens a
                        // new row, so text-like items sit alone on their row.
                        newRow = previousType != 5;
                        break;
                    case 9:
                        setProperty(item, 2, getEntryValue(entryId));
                        // falls through
                    case 8:
                        new StringBuffer().append(text).append(" ").toString();
                        itemWidth = stringWidth(4, "XXXXXXXXXXX") + 14;
                        itemHeight = fontHeight(4) >= 36 ? fontHeight(4) : 36;
                        newRow = true;
                        break;
                    case 10:
                        itemWidth = max(42 + stringWidth(4, new StringBuffer().append(text).append(" ").toString()) + 14,
                                stringWidth(4, "XXXXXXXXXXX") + 14);
                        itemHeight = fontHeight(4) >= 36 ? fontHeight(4) : 36;
                        newRow = true;
                        break;
                    case 11: {
                        String label = new StringBuffer().append(text).append(" ").toString();
                        int iconWidth = 0;
                        int iconHeight = 0;
                        int firstIcon;
                        // Only entry 22 has icons, namely 146 to 149. For any other entry
                        // iconCount is -1, so the loop does not run and the icon size stays 0.
                        switch (entryId) {
                            case 22:
                                firstIcon = 146;
                                break;
                            default:
                                firstIcon = -1;
                                break;
                        }
                        int icon = 0;
                        while (true) {
                            int iconCount;
                            switch (entryId) {
                                case 22:
                                    iconCount = 4;
                                    break;
                                default:
                                    iconCount = -1;
                                    break;
                            }
                            if (icon >= iconCount) {
                                break;
                            }
                            // The item is sized to the largest icon in its set.
                            if (iconWidth < getIconWidth(firstIcon + icon)) {
                                iconWidth = getIconWidth(firstIcon + icon);
                            }
                            if (iconHeight < getIconHeight(firstIcon + icon)) {
                                iconHeight = getIconHeight(firstIcon + icon);
                            }
                            icon++;
                        }
                        itemWidth = max(stringWidth(4, label) + iconWidth + 14, stringWidth(4, "XXXXXXXXXXX") + 14);
                        itemHeight = max(iconHeight, fontHeight(4) >= 36 ? fontHeight(4) : 36);
                        newRow = true;
                        int iconMode;
                        switch (entryId) {
                            case 22:
                                iconMode = 5;
                                break;
                            default:
                                iconMode = -1;
                                break;
                        }
                        setProperty(item, 2, iconMode);
                        setProperty(item, 3, firstIcon);
                        break;
                    }
                    default:
                        break;
                }
                // widen by 1228/1024 (about 1.2) in fixed point
                int scaledWidth = (int) ((itemWidth << 10) * 1228L >> 10) >> 10;
                // Worked example: an itemWidth of 100 gives 102400 * 1228 >> 20 = 119, truncated
                // rather than rounded.
                setBounds(item, 0, 0, scaledWidth, itemHeight);
                // Index 0 never opens a new row, so the first entry stays on row 0.
                if (newRow && index != 0) {
                    row++;
                    column = 0;
                    totalHeight += rowHeight;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                grid[row * count + column] = item;
                rowLengths[row] = column + 1;
                column++;
                if ((rowWidth += scaledWidth) > maxRowWidth) {
                    maxRowWidth = rowWidth;
                }
                if (itemHeight > rowHeight) {
                    rowHeight = itemHeight;
                }
                previousType = type;
            }
        }
        int rowCount = row + 1;
        int contentHeight = totalHeight + rowHeight;
        // The list is at least five font heights wide, even when every row is narrower.
        int listWidth = max(fontHeight(4) * 5, maxRowWidth);
        int parentWidth = widgetWidth(parent);
        int frameWidth = listWidth <= parentWidth ? listWidth : parentWidth;
        int available = bottom - top;
        int frameX;
        // A narrow list is centred on x = 120 as long as that keeps its left edge past 48, which
        // holds for any frame under 144 wide. A width of 100 gives x = 70. Wider lists are centred
        // in the parent.
        if (listWidth < parentWidth && 48 + (frameWidth >> 1) < 120) {
            if (120 - (frameWidth >> 1) > 48) {
                frameX = 120 - (frameWidth >> 1);
            } else {
                frameX = 48;
            }
        } else {
            frameX = widgetWidth(parent) - frameWidth >> 1;
        }
        int frameY;
        int frameHeight;
        // Content taller than the space gets the full space and becomes scrollable, as tested
        // again below.
        if (contentHeight > available) {
            frameY = top;
            frameHeight = available;
        } else {
            frameHeight = contentHeight;
            // Both calls in this class pass 1259296 (0x133720). That value matches neither mask,
            // so their frames are placed at bottom - frameHeight.
            if ((alignment & 0x133710) == 1259280) {
                frameY = top;
            } else if ((alignment & 0x133740) == 1259328) {
                int centered;
                if (hasHiddenIcon) {
                    centered = top + (available - frameHeight >> 1);
                } else {
                    centered = 237 - frameHeight >> 1;
                }
                // The centred position is clamped so the frame stays between top and bottom.
                frameY = centered < top ? top : centered > bottom - frameHeight ? bottom - frameHeight : centered;
            } else {
                frameY = bottom - frameHeight;
            }
        }
        setBounds(frame, frameX, frameY, frameWidth, frameHeight);
        setBounds(list, 0, 0, 240, 237);
        int frameLeft = widgetX(frame);
        int frameTop = widgetY(frame);
        int frameOuterWidth = widgetWidth(frame);
        int frameOuterHeight = widgetHeight(frame);
        // List properties 2 to 5 hold the frame's rectangle and are read back for row placement.
        setProperty(list, 2, frameLeft);
        setProperty(list, 3, frameTop);
        setProperty(list, 4, frameOuterWidth);
        setProperty(list, 5, frameOuterHeight);
        int y = getProperty(list, 3);
        for (int r = 0; r < rowCount; r++) {
            int length = rowLengths[r];
            int lineWidth = 0;
            int lineHeight = 0;
            for (int c = 0; c < length; c++) {
                int item = grid[r * count + c];
                // Text-like items are stretched to the list width. Since each is alone on its row,
                // that row spans the full list width.
                if (getProperty(item, 0) == 4 || getProperty(item, 0) == 8 || getProperty(item, 0) == 9
                        || getProperty(item, 0) == 10 || getProperty(item, 0) == 11) {
                    setBounds(item, widgetX(item), widgetY(item), listWidth, widgetHeight(item));
                }
                lineWidth += widgetWidth(item);
                if (lineHeight < widgetHeight(item)) {
                    lineHeight = widgetHeight(item);
                }
            }
            // center the row inside the frame
            int x = getProperty(list, 2) + (getProperty(list, 4) - lineWidth >> 1);
            for (int c = 0; c < length; c++) {
                int item = grid[r * count + c];
                setBounds(item, x, y, widgetWidth(item), widgetHeight(item));
                x += widgetWidth(item);
            }
            y += lineHeight;
        }
        boolean scrollable = contentHeight > available;
        setOption(list, 896, false);
        setOption(list, 28672, scrollable);
        // The lower scroll bound is -7 when everything fits, otherwise minus the overflow minus 7.
        // Content of 300 in a 200-pixel frame gives -107.
        setScrollRange(list, 0, (scrollable ? -contentHeight + getProperty(list, 5) : 0) - 7, 0, 7);
        setAttribute(list, 15, 32768);
        int upArrow = createScrollArrow(0, frame, 0, 15, true, 6);
        int downArrow = createScrollArrow(0, frame, 0, 16, false, 6);
        page.parts[0] = frame;
        page.parts[1] = list;
        page.parts[4] = -1;
        page.parts[6] = upArrow;
        page.parts[7] = downArrow;
        page.focusedItem = page.items[0];
        // Without a reset, the previously selected entry is re-selected by entry id, found through
        // indexOfEntry.
        if (resetSelection) {
            page.selectedEntry = -1;
        }
        if (page.selectedEntry != -1) {
            selectEntry(page, indexOfEntry(page, page.selectedEntry), false);
        }
        updateArrows(page, false);
        return frame;
    }
}
