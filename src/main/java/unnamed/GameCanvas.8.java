package unnamed;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Metrics {
    static SceneNode activeDialog = null;
    static ModelData baseModel = null;
    static LevelData[] slots = new LevelData[20];
    static int[][] levelData2;
    static LevelData cachedSprite = null;
    static LevelData currentSlot = null;
    static boolean needsRedraw = false;
    static boolean repaintPending = false;
    static boolean fadeActive = false;
    static int frameCount = 0;
    static Graphics backBuffer = null;
    static int[] flashTimers = new int[16];
    static int viewX = 0;
    static int viewY = 0;
    static int viewDepth = 0;
    static boolean keyHeld = false;
    static boolean keyDown = false;
    static Image backgroundImage = null;
    static int stageFlag = 0;
    static boolean dragging = false;
    static boolean flashing = false;
    static int flashCounter = 0;
    static Image[] frameImages;
    static Image bulletImage = null;
    static ModelData interfaceSprite = null;
    static Random random = new Random();
    static boolean sceneReady = false;
    static byte lastKey = -1;
    static int[] levelData = new int[222];
    static ModelData armorButton = null;
    static boolean gameOver2 = false;
    static boolean overlayShown = false;
    static int actionCode = 0;
    static ModelData png18Widget = null;
    static int[][] levelTable;
    static int[][] levelLayer1;
    static int[][] levelLayer2;
    static int[][] itemTable;
    static int[][] levelLayer4;
    static int[][] levelLayer5;
    static int[][] eventTable;
    static int[][] levelLayer7;
    static int[][] dropTable;
    static int[][] levelLayer9;
    static int[][] levelLayer10;
    static int currentLevel = 0;
    static byte gameState = 0;
    static int animCounter = 0;
    static boolean attackFlag = false;
    static int[] clearedFlags;
    static int mapY;
    static int mapX = 0;
    static int maxRetries;
    static int currentLevelIndex;
    static int enemyCount = 0;
    static int enemyCount2 = 0;
    static boolean itemSelected = false;
    static boolean bannerReady = true;
    static boolean drawBorder = true;
    static boolean showBanner = true;
    static boolean allowAttack = true;
    static boolean allowMove = true;
    static int menuCursor = 0;
    static int cursorIndex = 0;
    static int currentState = 0;
    static int titleTextId = 0;
    static int menuMode = 0;
    static int subMode = 0;
    static int nextState = 0;
    static int scrollOffset = 0;
    static int scrollPos = 0;
    static int scrollHeight = 0;
    static int scrollLimit = 0;
    static int menuItemCount;
    static int pendingKey = -1;
    static int pauseTimer = 0;
    static int retryCount = 0;
    static int blinkCount = 0;
    static int idleCounter = 0;
    static boolean exitPending = false;
    static int[] pathPoints = new int[128];
    static int pathIndex = 0;
    static int pathLength = 0;
    static int textLength = 0;
    static int listWidth = 0;
    static char[] textChars;
    static int textPos = 0;
    static int textLines = 2;
    static int textMaxWidth = 176;
    static int lineStart = 0;
    static int lineEnd = 0;
    static boolean textPending = false;
    static int textState = 0;
    static short[] charTable;
    static int[] cursorPositions = new int[17];
    static int hoverIndex = -1;
    static String[] strings;
    static boolean hitFlag = false;
    static byte eventPending = 0;

    static void handleKey(int mode) {
        int index = 0;
        boolean confirm = isKeyPressed(264224);
        switch (mode) {
            case 0:
                switch (pendingKey) {
                    case 0:
                        if (isKeyPressed(64)) {
                            menuCursor = 1;
                            pendingKey = -1;
                            return;
                        }
                        return;
                    default:
                        if (lastKey == 10) {
                            // Slot 17 heads the player list; the player sprite is its first entry.
                            LevelData player = slots[17].next;
                            player.node.release();
                        }

                        if (menuMode == 5) {
                            if (nextState == 1) {
                                menuCursor = confirm ? 1 : 0;
                                return;
                            } else {
                                if (gameState == 10) scrollPos -= isKeyHeld(264224) ? 8 : 2;
                                else
                                    scrollPos -= 2; if (isKeyPressed(524288) && gameState == 10) {
                                    // Jumps the scroll to the point where the loop condition below
                                    // ends the scroll at once.
                                    scrollPos = scrollLimit - scrollHeight - 80;
                                }
                                // The scroll finishes, giving menuCursor 0, once the text's bottom
                                // plus 80 no longer lies below scrollLimit.
                                menuCursor = (scrollPos + scrollHeight + 80 < scrollLimit ? 1 : 0);
                                return;
                            }
                        } else {
                            int textResult = advanceTextLine(confirm);
                            if (confirm) {
                                // Text just ended on confirm: the step completes. The next script
                                // entry is loaded until maxRetries steps have run, then the retry
                                // count is reset and the script outcome decides between game over
                                // and a state change.
                                if (textResult == 0) {
                                    menuCursor = 1;
                                    ++retryCount;
                                    if (retryCount < maxRetries) {
                                        ++currentLevelIndex;
                                        if (!updateScript()) drawLevelSelect(backBuffer);
                                        showDialog(10, 0, 0, 0, 0);
                                    } else {
                                        retryCount = 0;
                                        itemSelected = false;
                                        if (!updateScript()) {
                                            eventPending = -1;
                                            gameOver2 = true;
                                            activeDialog.setType(29);
                                        } else {
                                            // State 15 is mapped to state 10 before changeState.
                                            if (lastKey == 15) lastKey = 10;
                                            activeDialog.cancel();
                                            changeState(lastKey);
                                        }
                                    }
                                } else menuCursor = 0;
                                pendingKey = -1;
                            }
                            return;
                        }
                }
            case 1:
                int status = advanceTextLine(confirm);
                if (status == 0) --pauseTimer;
                if (confirm && status == 0) menuCursor = 1;
                if (pauseTimer <= 0) menuCursor = 1;
                return;
            case 2:
                if (confirm) {
                    // Confirm stores the chosen cursor position into levelData at cursorIndex.
                    levelData[cursorIndex] = cursorPositions[2];
                    menuCursor = 1;
                } else cycleCursor(2, menuItemCount, isKeyPressed(16388), isKeyPressed(258), confirm, true);
                return;
            default:
                return;
        }
    }

    private static void enterState(int state, int param) {
        currentState = state;
        menuCursor = 0;
        cursorPositions[2] = 0;

        switch (state) {
            default:
                return;
            case 1:
                startText(titleTextId, 176, 1);
                return;
            case 0:
                if (menuMode != 5) {
                    startText(278 + currentLevelIndex, 150, 2);
                    loadDatabase();
                    // Reaching the third-from-last entry of levelLayer1 awards 100 to stats column
                    // 5 and saves the record store.
                    if (currentLevelIndex == levelLayer1.length - 3) {
                        LevelData.stats[currentLevel][5] += 100;
                        syncRecordStore(true, 0);
                    }
                } else initScroll();
                if (menuMode < 0 || menuMode == 5) return;
                switch (subMode) {
                    default:
                        return;
                    case 0:
                        break;
                }
                scrollOffset += 4;
                return;
            case 2:
        }
    }

    private static void initScroll() {
        switch (nextState) {
            case 3:
                scrollPos = 0;
                scrollLimit = -30;
                break;
            case 4:
                scrollPos = 104 - (padding >> 1);
                scrollLimit = 0;
                break;
            case 5:
                scrollPos = 208 - padding;
                scrollLimit = 74;
        }
        // Height estimate assumes about 12 characters per line: a 30-character title gives 3 lines
        // of lineHeight.
        scrollHeight = ((getString(titleTextId)).length() / 12 + 1) * lineHeight;
    }

    private static void paintPopup(Graphics g_game) {
        if (hitFlag) png18Widget.draw(g_game, -88, -104);
    }

    private static void updatePopup() {
        if (hitFlag) {
            png18Widget.update();
            if (png18Widget.done) {
                png18Widget.done = false;
                hitFlag = false;
            }
        }
    }

    private static void paintBlinkIndicator(Graphics g_game) {
        if (backgroundImage != null) {
            int i1 = 0;
            switch (gameState) {
                case 0:
                    i1 = levelLayer1.length;
                    break;
                case 1:
                    i1 = levelLayer2.length;
                    break;
                case 2:
                    i1 = itemTable.length;
                    break;
                case 3:
                    i1 = levelLayer4.length;
                    break;
                case 4:
                    i1 = levelLayer5.length;
                    break;
                case 5:
                    i1 = eventTable.length;
                    break;
                case 6:
                    i1 = levelLayer7.length;
                    break;
                case 7:
                    i1 = dropTable.length;
                    break;
                case 8:
                    i1 = levelLayer9.length;
                    break;
                case 9:
                    i1 = levelLayer10.length;
                    break;
            }

            // The check uses > rather than >=, so an index equal to the table length still reaches
            // levelData2.
            if (currentLevelIndex > i1) return;
            if (levelData2[currentLevelIndex][5] == 3) {
                ++blinkCount;
                // The caption stays steady for the first 20 ticks, then shows only on multiples of
                // 25. Because blinkCount resets at 25, it flashes once per cycle.
                if (blinkCount < 20 || blinkCount % 25 == 0) {
                    // Drawn black one pixel down-right first, then white on top, giving a drop
                    // shadow.
                    drawWrappedText(g_game, 278 + currentLevelIndex, 89, 105, 17, 0, 9, 0);
                    drawWrappedText(g_game, 278 + currentLevelIndex, 88, 104, 17, 16777215, 9, 0);
                }
                if (blinkCount == 25) {
                    blinkCount = 0;
                }
            }
        }
    }

    private static void paintPlayfield(Graphics g_game) {
        LevelData floatChar = slots[17].next;
        ++blinkCount;
        if (floatChar.health <= 0 && idleCounter < 5) {
            drawScrollBackground(backBuffer);
        } else if (idleCounter > 5) {
            mapX = 0;
            mapY = 0;
            drawScrollBackground(backBuffer);
        }
        if (floatChar.health > 0) {
            drawScrollBackground(backBuffer);
        }

        drawLayer11(backBuffer, showBanner);
        drawScoreBanner(backBuffer, drawBorder);
        drawLayer18(g_game);
        drawLayer14(g_game);
        drawHud(backBuffer);

        // blinking level caption, drawn twice for a shadow
        if (floatChar.health > 0)
            if (blinkCount < 20 || blinkCount % 25 == 0) {
                drawWrappedText(g_game, 278 + currentLevelIndex, 89, 105, 17, 0, 9, 0);
                drawWrappedText(g_game, 278 + currentLevelIndex, 88, 104, 17, 16777215, 9, 0);
            }
        if (blinkCount == 25) {
            blinkCount = 0;
        }
    }

    private static void updateGame() {
        LevelData player = slots[17].next;
        player.node.release();
        if (allowAttack && bannerReady)
            if (isKeyPressed(2080))
                if (!attackFlag) {
                    // Stats column 4 is spent as ammunition: with none left, animCounter -1 stops
                    // the attack animation and makes updateGame return early on later ticks.
                    if (LevelData.stats[player.kind][4] > 0) {
                        LevelData.stats[player.kind][4] -= 1;
                        attackFlag = true;
                    } else {
                        animCounter = -1;
                    }
                    changeState((byte) 10);
                }
        if (allowMove && bannerReady)
            if (isKeyPressed(512)) {
                if (slots[18].next == null) {
                    if (LevelData.stats[player.kind][4] > 0) {
                        --LevelData.stats[player.kind][4];
                        addMenuItem(player.kind == 0 ? 1 : 0);
                    }
                }
                changeState((byte) 10);
            }

        // Early-level gating by enemyCount: input is locked below 22, attack is unlocked at 22,
        // and only movement is allowed from 23 to 25.
        if (levelTable[currentLevel][0] == 1 && levelTable[currentLevel][1] == 0 && clearedFlags[0] != 1) {
            if (enemyCount == 0 || enemyCount < 22) {
                allowAttack = allowMove = false;
            }
            if (enemyCount == 22) {
                allowAttack = true;
            }
            if (enemyCount > 22 && enemyCount <= 25) {
                allowAttack = false;
                allowMove = true;
            }
        }
        // The attack wave runs for 10 ticks. Afterwards, bullets of kind 1 and 4 are steered with
        // code 59 and the flash state is cleared.
        if (animCounter != -1 && animCounter < 10 && attackFlag) {
            ++animCounter;
            updateAttackWave();
        } else if (animCounter >= 10) {
            attackFlag = false;
            LevelData lastBullet = slots[16].next;

            for (LevelData aSprite = lastBullet; aSprite != null; aSprite = aSprite.next) {
                if (aSprite.kind == 1 || aSprite.kind == 4) {
                    steer(aSprite, (byte) 59);
                }
            }
            dragging = flashing = false;
            animCounter = 0;
        } else if (animCounter == -1) {
            return;
        }
        if (player.health <= 0 && !exitPending) {
            stopMusic();
            ++idleCounter;
            // Death sequence: flash for the first 5 ticks, then on tick 10 reset the counter, set
            // exitPending so this block runs no more, and switch state.
            if (idleCounter <= 5) {
                dragging = flashing = true;
            } else if (idleCounter > 10) {
                dragging = flashing = false;
            }
            if (idleCounter == 10) {
                idleCounter = 0;
                player.timer = 0;
                exitPending = true;
                bannerReady = false;
                enemyCount2 = 0;
                changeState((byte) 10);
            }
        }

    }

    private static void stepMovement(SceneNode ojbect) {
        hoverIndex = -1;
        // A positive accumulator delays playback; each call spends one tick before the next path
        // step is applied.
        if (SceneNode.accumulator > 0) {
            --SceneNode.accumulator;
            return;
        }
        // pathPoints holds pairs of (actionType, actionValue), so at most 64 steps fit in its 128
        // entries.
        if (pathLength > 0 && pathIndex < pathLength && null != ojbect) {
            SceneNode.resetFlag = true;
            SceneNode.actionType = pathPoints[pathIndex * 2];
            SceneNode.actionValue = pathPoints[pathIndex * 2 + 1];
            ++pathIndex;
            ojbect.applyAction();
            if (SceneNode.actionLatch) {
                hoverIndex = cursorPositions[ojbect.fpIndex];
            }
        }
    }

    static void startText(int id, int maxWidth, int lines) {
        String str = strings[id];
        textChars = str.toCharArray();
        textLength = textChars.length;
        textMaxWidth = maxWidth;
        textLines = lines;
        textPos = 0;
        lineStart = 0;
        lineEnd = 0;
        textState = 2;
        textPending = false;

        listWidth = textWidth(id);
    }

    /**
     * Draws the current page of text; "/b" and "/r" switch the colour to black or red.
     */
    private static void paintText(Graphics graphics, int x, int y, int color) {
        if (textChars == null) {
            return;
        } else {
            graphics.setColor(color);
            int drawX = x;
            int drawY = y;
            int lineCount = 0;
            int wrapCount = 0;
            textPos = lineStart;
            while (true) {
                if (textPos < lineEnd) {
                    // A '/' starts a two-character colour code that is consumed but never drawn.
                    // Only 'b' and 'r' change the colour; any other letter after '/' is skipped
                    // silently. A '/' as the last character would read past the array.
                    if (textChars[textPos] == '/') {
                        textPos++;
                        switch (textChars[textPos]) {
                            case 'b':
                                graphics.setColor(0x000000);
                                break;

                            case 'r':
                                graphics.setColor(0xff0000);
                                break;
                        }

                        textPos++;
                        continue;
                    }
                    graphics.drawChar(textChars[textPos], drawX, drawY, 0);
                    drawX += font.charWidth(textChars[textPos]);
                    textPos++;
                    if (textPos < textLength) {
                        // Wraps when the next glyph would reach textMaxWidth measured from x.
                        // Wrapping is per character, not per word.
                        if (drawX + font.charWidth(textChars[textPos]) < textMaxWidth + x) {
                            continue;
                        }
                        drawX = x;
                        drawY += lineHeight;
                        wrapCount++;
                        // After textLines wrapped lines the page is full: state 1 waits for a key
                        // press before the next page starts.
                        if (wrapCount != textLines) {
                            continue;
                        }
                        textState = 1;
                    } else {
                        // Reaching the end of the text sets state 0, which advanceTextLine treats
                        // as finished.
                        textState = 0;
                        textPos = textLength;
                    }
                }

                if (textState != 2) {
                    break;
                }

                // In state 2 the text is revealed one more character per call, a typewriter
                // effect. When textPending is set by a key press, the loop keeps extending lineEnd
                // until the page fills or the text ends, so the whole page shows at once.
                lineEnd++;
                if (!textPending) {
                    break;
                }
            }

            if (textPending) {
                textPending = false;
            }
        }
    }

    /**
     * Advances the paged text when pressed. Returns the text state;
     * 0 means the text has ended and it is cleared on confirmation.
     */
    private static int advanceTextLine(boolean pressed) {
        // States: 2 means still revealing, 1 means the page is full, 0 means the text has ended. A
        // press while revealing skips ahead, a press on a full page starts the next page at
        // lineEnd, and a press at the end resets every text field and returns 0.
        if (pressed) {
            if (textState == 2) {
                textPending = true;
            } else if (textState == 1) {
                textState = 2;
                lineStart = lineEnd;
            } else if (textState == 0) {
                textChars = null;
                textLength = 0;
                textMaxWidth = 0xb0;
                textLines = 2;
                textPos = 0;
                lineStart = 0;
                lineEnd = 0;
                textState = 2;
                textPending = false;
                return 0;
            }
        }
        return textState;
    }

    private static int textWidth(int id) {
        char[] chars = strings[id].toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            // Skips the '/' and the code letter after it, so colour codes add no width, matching
            // how paintText draws them.
            if (chars[i] == '/')
                i++;
            else
                width += font.charWidth(chars[i]);
        }
        return width;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Writes the value big-endian, lowest byte into the last slot first; 0x01020304 at
            // offset 0 becomes {0x01, 0x02, 0x03, 0x04}. The unsigned shift keeps negative values
            // from refilling with sign bits, and readInt reads the same layout back.
            data[offset + 3 - i] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }

    private static int readInt(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = value << 8 | data[offset + i] & 0xff;
        return value;
    }

    private static short readShort(byte[] data, int offset) {
        short value = 0;
        for (int i = 0; i < 2; i++)
            value = (short) (value << 8 | data[offset + i] & 0xff);
        return value;
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    private static void drawTiledFrame(Graphics graphics, int color, int startX, int startY, int width, int height, int cornerTile, int edgeH, int edgeV) {
        int cornerWidth = 0;
        int cornerHeight = 0;
        int borderHeight = 0;
        int borderWidth = 0;
        if (cornerTile >= 0) {
            cornerWidth = armorButton.tileWidth(cornerTile);
            cornerHeight = armorButton.tileHeight(cornerTile);
        }
        if (edgeH >= 0) {
            borderHeight = armorButton.tileHeight(edgeH);
        }
        if (edgeV >= 0) {
            borderWidth = armorButton.tileWidth(edgeV);
        }
        // The fill is inset by the border thickness minus one pixel on each side, so it slightly
        // overlaps the edge tiles and leaves no gap.
        fillClippedRect(graphics, color, startX + borderWidth - 1, startY + borderHeight - 1, width - borderWidth * 2 + 2, height - borderHeight * 2 + 2);
        int drawX = startX + cornerWidth;
        int drawY = startY;
        // Clips out the corner areas so edge tiles cannot spill over them; the corners are drawn
        // after the clip is reset to the full screen.
        graphics.setClip(startX + cornerWidth, startY, width - cornerWidth * 2, height);
        int iterCount = 0;
        // top and bottom edges
        if (edgeH >= 0) {
            int segmentLength = armorButton.tileWidth(edgeH);
            for (; drawX < width + startX - segmentLength; drawX += segmentLength) {
                armorButton.drawPart(graphics, edgeH, drawX, drawY, 0);
                // The last argument selects the drawing variant: 0 for the top and left, 1 for the
                // bottom, 2 for the right, and 3 for the bottom-right corner.
                armorButton.drawPart(graphics, edgeH, drawX, drawY + height - borderHeight, 1);
            }
            // A final tile pinned to the far end covers the remainder the loop leaves when the
            // width is not a multiple of the tile width.
            armorButton.drawPart(graphics, edgeH, width + startX - segmentLength, drawY, 0);
            armorButton.drawPart(graphics, edgeH, width + startX - segmentLength, drawY + height - borderHeight, 1);
        }
        // left and right edges
        if (edgeV >= 0) {
            int edgeX = startX;
            int segmentHeight = armorButton.tileHeight(edgeV);
            for (int edgeY = startY + cornerHeight; edgeY < startY + height - segmentHeight; edgeY += segmentHeight) {
                armorButton.drawPart(graphics, edgeV, edgeX, edgeY, 0);
                armorButton.drawPart(graphics, edgeV, edgeX + width - borderWidth, edgeY, 2);
            }
            armorButton.drawPart(graphics, edgeV, edgeX, startY + height - segmentHeight, 0);
            armorButton.drawPart(graphics, edgeV, edgeX + width - borderWidth, startY + height - segmentHeight, 2);
        }
        if (cornerTile >= 0) {
            armorButton.drawPart(graphics, cornerTile, startX, startY, 0);
            armorButton.drawPart(graphics, cornerTile, startX + width - cornerWidth, startY, 2);
            armorButton.drawPart(graphics, cornerTile, startX, startY + height - cornerHeight, 1);
            armorButton.drawPart(graphics, cornerTile, startX + width - cornerWidth, startY + height - cornerHeight, 3);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private static int randomRange(int minValue, int maxValue) {
        int randomValue = random.nextInt();
        // The result lies in [minValue, maxValue). maxValue must be greater than minValue, since
        // an equal pair divides by zero. Math.abs of Integer.MIN_VALUE stays negative, so on that
        // one draw the result can fall below minValue.
        return Math.abs(randomValue) % (maxValue - minValue) + minValue;
    }

    private static void drawStringResource(Graphics g, int id, int x, int y, int align,
                                           int c) {
        String str = strings[id];
        g.setColor(c);
        g.drawString(str, x, y, align);
    }

    private static void drawStringColored(Graphics g, String str, int x, int y, int align,
                                          int c) {
        g.setColor(c);
        g.drawString(str, x, y, align);
    }

    private static void drawWrappedText(Graphics graphics, int id, int x, int y, int anchor, int color, int chunkSize, int maxLines) {
        String text = strings[id];
        int length = text.length();
        int offset = 0;
        // With no maxLines, the line count is length / chunkSize + 1; a 20-character string in
        // chunks of 9 gives 3 lines of 9, 9 and 2. chunkSize must be positive.
        int lines = maxLines > 0 ? maxLines : length / chunkSize + 1;

        for (int lineNum = 0; lineNum < lines; lineNum++) {
            if (offset >= length) {
                return;
            }
            // Shortens the last chunk so drawSubstring never runs past the end of the string.
            if (offset + chunkSize >= length) {
                chunkSize = length - offset;
            }
            graphics.setColor(color);
            graphics.drawSubstring(text, offset, chunkSize, x, y + lineNum * Metrics.lineHeight, anchor);
            offset += chunkSize;
        }
    }

    private static void fillClippedRect(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void fillTriangleColored(Graphics graphics, int _color, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.setColor(_color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void flashRegion(Graphics graphics, int color1, int color2, int x, int y,
                                    int width, int height, int duration) {
        graphics.setClip(x, y, width, height);
        if (flashing) {
            ++flashCounter;
            switch (flashCounter % 2) {
                case 0:
                    graphics.setColor(color1);
                    graphics.setClip(x, y, width, height);
                    graphics.fillRect(x, y, width, height);
                    resetClip(graphics);
                    break;

                case 1:
                    graphics.setColor(color2);
                    graphics.setClip(x, y, width, height);
                    graphics.fillRect(x, y, width, height);
                    resetClip(graphics);
                    break;
            }
        }
        // flashCounter rises only while flashing. When it reaches duration the flash stops and the
        // counter restarts for the next use.
        if (flashCounter >= duration) {
            flashing = false;
            flashCounter = 0;
        }
    }

    private static void drawFrame(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawRect(x, y, width, height);
    }

    private static void drawNumber(Graphics graphics, int fontBase, boolean showSign, int value, int x, int y, int anchor) {
        StringBuffer numStr = new StringBuffer(Integer.toString(value));
        // Only positive values get a '+'; zero shows as a bare 0 and negatives keep their own '-'.
        if (showSign && value > 0) {
            numStr.insert(0, "+");
        }
        char[] digits = numStr.toString().toCharArray();
        ModelData model = interfaceSprite;
        int length = digits.length;
        int cursorX = 0;
        int digitWidth = 0;
        int glyphIndex = 0;
        // right-aligned: draw from the last digit backwards
        if (anchor != 0 && (anchor & 4) == 0) {
            for (int i = length - 1; i >= 0; i--) {
                char ch = digits[i];
                if (ch == '+') {
                    // Sign glyphs sit just before the digit glyphs: '+' at fontBase - 2, '-' at
                    // fontBase - 1, and digit d at fontBase + d.
                    glyphIndex = fontBase - 2;
                } else if (ch == '-') {
                    glyphIndex = fontBase - 1;
                } else {
                    glyphIndex = (ch - 48 + fontBase);
                }
                digitWidth = model.tileWidth(glyphIndex);
                model.drawPart(graphics, glyphIndex, x - digitWidth, y, 0);
                x -= digitWidth;
            }
        } else {
            for (int i = 0; i < length; i++) {
                char ch = digits[i];
                if (ch == '+') {
                    glyphIndex = fontBase - 2;
                } else if (ch == '-') {
                    glyphIndex = fontBase - 1;
                } else {
                    glyphIndex = (ch - 48 + fontBase);
                }
                digitWidth = model.tileWidth(glyphIndex);
                model.drawPart(graphics, glyphIndex, x, y, 0);
                x += digitWidth;
            }
        }
    }

    private static int readNumber(DataInputStream is, int type) {
        int value = 0;
        try {
            switch (type) {
                case 0:
                    // Type codes: 0 signed byte, 1 signed short, 2 int, 3 unsigned byte, any other
                    // unsigned short. Read errors are printed and give 0.
                    value = is.readByte();
                    break;

                case 1:
                    value = is.readShort();
                    break;

                case 2:
                    value = is.readInt();
                    break;

                case 3:
                    value = is.readUnsignedByte();
                    break;

                default:
                    value = is.readUnsignedShort();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return value;
    }

    private static byte[] readBytes(DataInputStream is, int length) {
        byte[] buffer = new byte[length];
        try {
            // A single read may fill less than length bytes; the rest stay 0, and errors also
            // leave zeros.
            is.read(buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return buffer;
    }

    private static short[] readShorts(DataInputStream is, int length) {
        short[] buffer = new short[length];
        try {
            for (int i = 0; i < length; i++)
                buffer[i] = is.readShort();

        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return buffer;
    }

    // table lookup mirrored around index 512
    private static int getWaveValue(int i) {
        // Index 512 maps to charTable[0] and both 511 and 513 map to charTable[1], so the table
        // only needs entries up to the largest distance from 512 that callers pass.
        return charTable[Math.abs(512 - i)];
    }

    private static int getTableValue(int index) {
        return charTable[index];
    }

    private static void loadMapImage(int flag, int level) {
        backgroundImage = null;
        try {
            if (flag != -1) {
                // A flag of -1 leaves no background image, and callers check for null before
                // drawing it. Resources are named "/mapb" plus the level number.
                backgroundImage = Image.createImage("/mapb" + level);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return;
    }

    private static void resetPlayerFlags() {
        LevelData first = slots[18].next;
        LevelData second;
        // Both slot heads are dereferenced once either is non-null, so this expects slots 18 and
        // 19 to be filled together.
        if ((second = slots[19].next) != null || first != null) {
            first.timer = 0;
            second.timer = 0;
        }
    }
}
