package unnamed;
import com.tencent.mbox.g;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Metrics {
    static ModelData primarySprite = null;
    // heads of the object lists, one per layer
    static LevelData[] slots = new LevelData[20];
    static LevelData spareSlot;
    static int[] auxValues;
    static LevelData currentBullet = null;
    static LevelData currentLayerNode = null;
    static boolean playerHit = false;
    static boolean playerCollided = false;
    static boolean enemyHit = false;
    static boolean enemyStunned = false;
    static boolean enemyDamaged = false;
    static int counter = 0;
    static byte[] dataBytes;
    static byte[] extraBytes;
    static Graphics backBuffer = null;
    static int[] slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static short[] floatTextFlags = new short[16];
    static int textCursor = 0;
    static int textCount = 0;
    static int loadedTextCount = 0;
    static boolean respawning = false;
    static Image backgroundImage = null;
    static int scrollSpeed = 0;
    static int scrollEnabled = 1;
    static boolean flashScreen = false;
    // vertical offset applied to everything drawn in the play field
    static int shakeOffset = 0;
    static boolean warningFlash = false;
    static Image overlayImage = null;
    static ModelData hudSprite = null;
    static ModelData panelSprite = null;
    static ModelData openingSprite = null;
    static ModelData cursorSprite = null;
    static ModelData menuFrameSprite = null;
    private static DataInputStream inputStream;
    static int loadStep = -1;
    static Image[] armorImages = null;
    static ModelData armorButton = null;
    static ModelData armorButtonAlt = null;
    static Image loadingImage = null;
    static boolean menuLocked = false;
    static boolean inputLocked = false;
    static boolean purchasePending = false;
    static ModelData softKeySprite = null;
    static Image armorImage = null;
    static int[][] levelTable;
    static Image cacheImageA = null;
    static Image cacheImageB = null;
    static int purchaseResult = -250;
    static int priceIndex = 0;
    static int[] prices;
    static byte menuState = 0;
    static boolean invincible = false;
    static int[] secondaryStats;
    static int[] itemSlots;
    // per-track scroll position, scroll limit and start delay
    static int[] textScroll = new int[100];
    static int[] textScrollLimit = new int[100];
    static int[] textScrollDelay = new int[100];
    static boolean returnToMenu = false;
    static int backgroundY;
    static int backgroundTick = 0;
    static int alarmTimer = 0;
    static int respawnTimer = 0;
    static int respawnRise = 0;
    static boolean playerControllable = true;
    static boolean playerActive = true;
    static int[] scoreRates = {565, 566};
    static int distanceRaw = 0;
    static int distanceDelta = 0;
    static int lastDistance = 0;
    static int distance = 0;
    static int playerBlinkTimer = 0;
    static int enemyBlinkTimer = 0;
    static int maxHealth;
    private static DataInputStream dbStream;
    private static short[] charTable;
    static int[] menuCursor = new int[17];
    static g analytics;
    static String[] strings;

    private static void drawPauseScreen() {
        fillRectColored(backBuffer, 0, 0, 0, 176, 208);
        drawStringShadowed(backBuffer, "\u6e38\u620f\u5df2\u6682\u505c...",
                176 - Metrics.FONT.stringWidth("\u6e38\u620f\u5df2\u6682\u505c...") >> 1, 104, 0, 16777215);
        drawStringShadowed(backBuffer, "\u8fd4\u56de", 172, Metrics.SOFTKEY_Y, 24, 16777215);
    }

    /**
     * Loads animations, the loading image and the character table; each part has its own try so a
     * failure in one does not stop the rest.
     */
    private static void loadResources() {
        clearResources();
        try {
            inputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            ModelData.animFrames = new short[39][];
            ModelData.animModules = new short[39][];
            ModelData.animOffsetsX = new short[39][];
            ModelData.animOffsetsY = new short[39][];
            ModelData.animDurations = new short[39][];
            ModelData.animFlags = new byte[39][];
            ModelData.animModuleFlags = new byte[39][];
            ModelData.animSequence = new byte[39][];
            ModelData.animFrameIndex = new short[39][];
            ModelData.animTransforms = new byte[39][][];
            // Animations are read until readAnimation returns false; the arrays hold at most 39
            // entries.
            while (readAnimation(inputStream)) {}
            inputStream.close();
            inputStream = null;
        } catch (Exception e1) {
            Throwable e2 = e1;
            e1.printStackTrace();
            e2.getMessage();
        }
        try {
            loadingImage = Image.createImage("/loading.png");
        } catch (Exception e1) {
            Throwable e2 = e1;
            e1.printStackTrace();
            e2.getMessage();
        }
        try {
            inputStream = new DataInputStream("".getClass().getResourceAsStream("/cs"));
            if (charTable != null) {
                charTable = null;
            }
            // The character table is always read as exactly 2048 shorts; a shorter stream throws
            // and leaves the table partly filled.
            charTable = new short[2048];
            for (int i = 0; i < 2048; i++) {
                charTable[i] = inputStream.readShort();
            }
            inputStream.close();
            inputStream = null;
            return;
        } catch (Exception e1) {
            Throwable e2 = e1;
            e1.printStackTrace();
            e2.getMessage();
            return;
        }
    }

    // runs one step of the loading sequence per call
    private static void stepLoading() {
        try {
            switch (loadStep) {
                case 10:
                    if (cacheImageA != null) {
                        cacheImageA = null;
                    }
                    if (cacheImageB != null) {
                        cacheImageB = null;
                    }
                    System.gc();
                    break;
                case 11:
                    LevelData.reset();
                    EffectPool.reset();
                    SceneNode.reset();
                    prepareStage(2);
                    break;
                case 12:
                    System.gc();
                    // All 20 list heads must exist before anything walks slots; the draw code
                    // reads slots 13, 14 and 17 to 19.
                    for (int i = 0; i < 20; i++) {
                        slots[i] = LevelData.create();
                    }
                    spareSlot = LevelData.create();
                    LevelData.initPool();
                    levelTable = new int[2][8];
                    prices = new int[2];
                    secondaryStats = new int[2];
                    itemSlots = new int[10];
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 8; j++) {
                            levelTable[i][j] = 0;
                        }
                    }
                    armorImages = new Image[39];
                    break;
                case 13:
                    armorImage = Image.createImage("/install_armor.png");
                    armorButton = new ModelData(28, 28, 4, armorImage, false);
                    armorButton.setAnimation(4);
                    armorButtonAlt = new ModelData(28, 28, 5, armorImage, false);
                    armorButtonAlt.setAnimation(5);
                    SceneNode.setButtonSprite(armorButton);
                    break;
                case 14:
                    {
                        int index = 0;
                        clearStrings();
                        openStringPack("/string.pak");
                        selectStringBlock(0);
                        readStrings(dbStream);
                        textCount = loadedTextCount;
                        initText();
                        break;
                    }
                case 20:
                    {
                        resetLevel(false, -1);
                        // The first level in each row of the table is marked after resetLevel, so
                        // those entries start unlocked.
                        levelTable[0][0] = 1;
                        levelTable[1][0] = 1;
                        break;
                    }
                case 26:
                    loadStageAssets();
                    changeState((byte) 4);
                    break;
                default:
                    break;
            }
            // Steps with no case still advance, so the sequence runs through the gaps until step
            // 26 changes state. An exception leaves loadStep unchanged, so the same step runs
            // again on the next call.
            loadStep++;
            return;
        } catch (Exception e1) {
            Throwable e2 = e1;
            e1.printStackTrace();
            e2.getMessage();
            return;
        }
    }

    static void drawOptionMenu(Graphics graphics, SceneNode node) {
        graphics.setClip(20, 58, 163, 84);
        menuFrameSprite.drawFrame(graphics, 88, 104, 17);
        int y = 104 - (3 * Metrics.LINE_HEIGHT >> 1);
        int row = 0;
        // the first text is the title, the following ones map to cursor positions
        for (int textId = 2887; textId <= 2889; textId++) {
            int color;
            // The title text id 2887 gives -1 and never matches the cursor, so only the two
            // following rows can be highlighted.
            if (textId - 2888 == menuCursor[node.fpIndex]) {
                color = 16768274;
            } else {
                color = 16777215;
            }
            drawStringById(graphics, textId, 88, y, 17, color);
            y += Metrics.LINE_HEIGHT;
        }
    }

    static void drawArmorMenu(Graphics graphics, SceneNode node) {
        graphics.setClip(20, 58, 163, 84);
        menuFrameSprite.drawFrame(graphics, 88, 104, 17);
        int y = 104 - (4 * Metrics.LINE_HEIGHT >> 1);
        int row = 0;
        for (int textId = 2986; textId <= 2989; textId++) {
            int color;
            // As in the option menu, the first text id is the title and cursor 0 maps to 2987.
            if (textId - 2987 == menuCursor[node.fpIndex]) {
                color = 16768274;
            } else {
                color = 16777215;
            }
            drawStringById(graphics, textId, 88, y, 17, color);
            y += Metrics.LINE_HEIGHT;
        }
        // Once the button animation has finished the node is reconfigured; the -1 arguments are
        // passed as given.
        if (armorButton.finished) {
            node.configure(-1, -1, -1, 470887);
        }
    }

    static void drawMainMenu(Graphics graphics, SceneNode node) {
        graphics.setClip(0, 0, 176, 208);
        // Until the opening animation finishes only the frame and opening sprite are painted and
        // the menu items are skipped.
        if (!openingSprite.finished) {
            menuFrameSprite.paintAt(graphics, 0, 0);
            openingSprite.paintAt(graphics, 0, 0);
            return;
        }
        panelSprite.drawFrame(graphics, 88, 104, 23);
        menuFrameSprite.drawFrame(graphics, 88, 104, 13);
        int y = 104 - (4 * Metrics.LINE_HEIGHT >> 1) - 5;
        int row = 0;
        for (int textId = 2983; textId <= 2985; textId++) {
            int color;
            if (textId - 2983 == menuCursor[node.fpIndex]) {
                color = 16768274;
            } else {
                color = 16777215;
            }
            // The cursor is placed one line height lower per cursor position.
            cursorSprite.paintAt(graphics, -88, -69 - Metrics.LINE_HEIGHT * menuCursor[node.fpIndex]);
            drawStringById(graphics, textId, 88, y, 17, color);
            y += Metrics.LINE_HEIGHT;
        }
    }

    private static void drawTextById(Graphics graphics, int textId, int x, int y, int width, int height, int anchor,
            int color, int reserved, int mode, int scroll) {
        drawTextBox(graphics, strings[textId], x, y, width, height, anchor, color, reserved, mode, scroll);
    }

    // mode 0 scrolls the text horizontally, mode 1 wraps it and scrolls vertically
    private static void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int anchor,
            int color, int reserved, int mode, int scroll) {
        graphics.setClip(x, y, width, height);
        // Anchor bits move the reference point within the box: right or horizontal centre, then
        // bottom or vertical centre, matching the Graphics anchor constants.
        if ((anchor & 8) != 0) {
            x += width;
        } else if ((anchor & 1) != 0) {
            x += width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y += height;
        } else if ((anchor & 2) != 0) {
            y += height >> 1;
        }
        switch (mode) {
            case 0:
                // In single-line mode each scroll step moves the text 3 pixels left.
                drawStringColored(graphics, text, x - scroll * 3, y, anchor, color);
                break;
            case 1:
                drawWrappedText(graphics, text, x, y - scroll, anchor, color, width / Metrics.CHAR_WIDTH, 0, 0);
                break;
            default:
                break;
        }
        // The clip is restored to the full 176 by 208 screen so later drawing is not cut to this
        // box.
        graphics.setClip(0, 0, 176, 208);
    }

    private static int countPages(String text, int width, int height) {
        int charsPerLine = width / Metrics.CHAR_WIDTH;
        int linesPerPage = height / Metrics.LINE_HEIGHT;
        int length = text.length();
        int charsPerPage = charsPerLine * linesPerPage;
        int pages;
        // Pages round up: 25 characters at 10 per page gives 2 + 1 = 3 pages. A width or height
        // smaller than one character or line makes charsPerPage 0 and the division throws.
        return pages = length / charsPerPage + (length % charsPerPage == 0 ? 0 : 1);
    }

    private static void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color,
            int charsPerLine, int start, int maxLines) {
        int length = text.length();
        // Without a line limit one extra line is allowed so a partial last line is drawn; the
        // start check ends early when the text runs out.
        int lines = maxLines > 0 ? maxLines : length / charsPerLine + 1;
        for (int line = 0; line < lines; line++) {
            if (start >= length) {
                return;
            }
            // The last line is shortened so drawSubstring never reads past the end of the string.
            if (start + charsPerLine >= length) {
                charsPerLine = length - start;
            }
            graphics.setColor(color);
            graphics.drawSubstring(text, start, charsPerLine, x, y + line * Metrics.LINE_HEIGHT, anchor);
            start += charsPerLine;
        }
    }

    private static void drawStringColored(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static void resetScroll(int track, int limit) {
        textScrollLimit[track] = limit;
        textScroll[track] = 0;
        textScrollDelay[track] = 0;
    }

    // waits for the delay, then scrolls up to the limit and wraps back
    private static void tickScroll(int track, int visible, int delay) {
        // The counter must pass the delay before scrolling starts, so a delay of d waits d + 1
        // ticks.
        if (textScrollDelay[track] <= delay) {
            textScrollDelay[track]++;
            return;
        }
        // Text whose limit fits inside the visible size never scrolls.
        if (textScrollLimit[track] > visible) {
            if (textScroll[track] < textScrollLimit[track]) {
                textScroll[track]++;
                return;
            }
            // After reaching the limit the position jumps to minus the visible size, so the text
            // re-enters from the far side instead of snapping back.
            textScroll[track] = -visible;
        }
    }

    private static int measureText(String text, int width, int mode) {
        int unusedWidth = 0;
        int unusedHeight = 0;
        int size = 0;
        int length = text.length();
        switch (mode) {
            case 0:
                size = length * Metrics.CHAR_WIDTH;
                break;
            case 1:
                {
                    int charsPerLine = width / Metrics.CHAR_WIDTH;
                    int lines;
                    // Wrapped height rounds lines up: 25 characters at 10 per line gives 3 lines
                    // times LINE_HEIGHT. A width under one character divides by zero.
                    size = (lines = length / charsPerLine + (length % charsPerLine == 0 ? 0 : 1)) * Metrics.LINE_HEIGHT;
                    break;
                }
            default:
                break;
        }
        return size;
    }

    static void drawHelpPage(Graphics graphics, SceneNode node) {
        int y = node.clipRect[1] + Metrics.LINE_HEIGHT;
        backBuffer.setColor(470887);
        backBuffer.fillRect(0, 0, 176, 208);
        for (int textId = 2939; textId < 2951; textId++) {
            // Each cursor position selects a block of 12 text ids, so cursor 1 shows ids 2951 to
            // 2962.
            drawStringById(graphics, textId + menuCursor[node.fpIndex] * 12, 88, y, 17, 16777215);
            y += Metrics.LINE_HEIGHT;
        }
        drawTextById(graphics, 2950, 10, 10, 156, 188, 20, 16777215, 0, 1, textScroll[0]);
        softKeySprite.drawFrame(graphics, 175, 207, 0);
    }

    static void updateHelpPage(SceneNode node) {
        if (isKeyPressed(524288)) {
            node.dismiss();
            textScroll[0] = 0;
        }
    }

    static void drawInstructionPage(Graphics graphics, SceneNode node) {
        int y = node.clipRect[1] + Metrics.LINE_HEIGHT;
        backBuffer.setColor(470887);
        backBuffer.fillRect(0, 0, 176, 208);
        for (int textId = 2890; textId < 2902; textId++) {
            drawStringById(graphics, textId + menuCursor[node.fpIndex] * 12, 88, y, 17, 16777215);
            y += Metrics.LINE_HEIGHT;
            int page = menuCursor[node.fpIndex];
            page++;
            // The page label counts from 1, showing cursor 0 as "1 / 4".
            drawStringShadowed(graphics, new StringBuffer().append(page).append(" / ").append(4).toString(), 88, 208, 40,
                    16777215);
        }
        softKeySprite.drawFrame(graphics, 175, 207, 0);
    }

    static void updateInstructionPage(SceneNode node) {
        // The cursor cycles over 4 pages, matching the "/ 4" shown on the page.
        cycleCursor(node.fpIndex, 4, isKeyPressed(284692), isKeyPressed(1290), isKeyPressed(264224), false);
        if (isKeyPressed(524288)) {
            node.result = -1;
            node.dismiss();
        }
    }

    static void drawPricePage(Graphics graphics, SceneNode node) {
        int y = node.clipRect[1] + Metrics.LINE_HEIGHT;
        backBuffer.setColor(470887);
        backBuffer.fillRect(0, 0, 176, 208);
        for (int textId = 2999; textId < 3011; textId++) {
            if (textId == 3000) {
                drawStringById(graphics, 3000, 88 - Metrics.DIGIT_WIDTH * 5, y, 65, 16777215);
                drawStringShadowed(graphics, new StringBuffer().append("").append(prices[priceIndex]).toString(),
                        88 + Metrics.DIGIT_WIDTH * 5, y, 65, 16776960);
            } else {
                drawStringById(graphics, textId + menuCursor[node.fpIndex] * 12, 88, y, 65, 16777215);
            }
            y += Metrics.LINE_HEIGHT;
        }
        softKeySprite.drawFrame(graphics, 0, 207, 8);
        softKeySprite.drawFrame(graphics, 175, 207, 10);
    }

    static void updatePricePage(SceneNode node) {
        SceneNode cancelNode = node.children[0];
        SceneNode confirmNode = node.children[1];
        cycleCursor(node.fpIndex, 0, isKeyPressed(284692), isKeyPressed(1290), isKeyPressed(264224), false);
        if (isKeyPressed(524288)) {
            menuState = 0;
            clearMenus();
            returnToMenu = true;
            node.remove();
        }
        // A successful result only opens the confirm node while a purchase is still pending; the
        // result is then reset to the idle value -250.
        if (purchaseResult == 0 && purchasePending) {
            confirmNode.enabled = true;
            confirmNode.open();
            purchasePending = false;
            purchaseResult = -250;
        }
        // A failed result opens the cancel node only after the pending flag has been cleared.
        if (purchaseResult == -1 && !purchasePending) {
            cancelNode.enabled = true;
            cancelNode.open();
            purchasePending = false;
            purchaseResult = -250;
        }
        if (isKeyPressed(262144)) {
            // The price for the current index is sent through the analytics object when this key
            // is pressed.
            analytics.a(prices[priceIndex], "", 0, 0, "", "", "");
            purchasePending = false;
        }
    }

    // draws the background image twice so that it scrolls seamlessly
    private static void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            int height = backgroundImage.getHeight();
            backgroundTick++;
            // The offset wraps once it exceeds the image height, and that frame does not advance,
            // so the two copies stay stacked without a gap.
            if (backgroundY > height) {
                backgroundY -= height;
            } else if (scrollEnabled > 0) {
                backgroundTick = 0;
                backgroundY += scrollSpeed;
            }
            graphics.drawImage(backgroundImage, 0, backgroundY + shakeOffset, 20);
            // The second copy sits one image height above the first to cover the strip that
            // scrolling uncovers at the top.
            graphics.drawImage(backgroundImage, 0, -height + backgroundY + shakeOffset, 20);
            if (flashScreen) {
                flashRegion(graphics, 16777215, 16711680, 0, 0, 176, 208, 2);
            }
            // The alarm flash shows only while the timer is between 61 and 69, or whenever
            // warningFlash is set.
            if (alarmTimer > 60 && alarmTimer < 70 || warningFlash) {
                flashRegion(graphics, 16777215, 16711680, 0, 0, 176, 208, 10);
            }
        }
    }

    private static void drawBackgroundLayer(Graphics graphics) {
        // The layer nodes are only painted once a background image is loaded.
        currentLayerNode = slots[13].next;
        if (backgroundImage != null) {
            while (null != currentLayerNode) {
                currentLayerNode.sprite.paintAt(graphics, 0, 0 + shakeOffset);
                currentLayerNode = currentLayerNode.next;
            }
        }
    }

    private static void drawEffectLayer(Graphics graphics) {
        for (LevelData node = slots[19].next; null != node; node = node.next) {
            node.sprite.paintAt(graphics, 0, 0 + shakeOffset);
        }
    }

    private static void drawBullets(Graphics graphics) {
        currentBullet = slots[14].next;
        while (null != currentBullet) {
            currentBullet.sprite.paintAt(graphics, 0, 0 + shakeOffset);
            currentBullet = currentBullet.next;
        }
    }

    // moves each bullet along its angle and removes the ones that left the screen
    private static void updateBullets() {
        currentBullet = slots[14].next;
        while (null != currentBullet) {
            // Cosine and sine are scaled so that shifting by 11 divides by 2048; a speed of 4 at
            // angle 0 moves 4 pixels per tick if cosine there returns 2048.
            int dx = currentBullet.speed * cosine(currentBullet.angle) >> 11;
            int dy = currentBullet.speed * sine(currentBullet.angle) >> 11;
            currentBullet.x += dx;
            currentBullet.y += dy;
            currentBullet.sprite.update();
            currentBullet.sprite.setPosition(currentBullet.x, currentBullet.y);
            // The successor is read before unlinking, because unlink and recycle may clear or
            // reuse the node's link.
            LevelData next = currentBullet.next;
            // Anything leaving the 176 by 208 screen on any side is returned to the pool.
            if (currentBullet.y > 208 || currentBullet.y < 0 || currentBullet.x > 176 || currentBullet.x < 0) {
                currentBullet.unlink();
                currentBullet.recycle();
            }
            currentBullet = next;
        }
    }

    private static void drawPlayer(Graphics graphics, boolean drawWhenIdle) {
        // Slot 17 must hold the player node; an empty list makes the field accesses below throw.
        LevelData player = slots[17].next;
        distanceRaw += scoreRates[priceIndex];
        lastDistance = distance;
        // Distance is a tenth of a percent of the raw counter: 565 per frame gives 10 * 565 / 1000
        // = 5 after the first frame.
        distance = 10 * distanceRaw / 1000;
        // Delta is the per-frame increase in displayed distance, which can be 0 on frames where
        // integer division does not advance.
        distanceDelta = distance - lastDistance;
        if (respawning) {
            playerControllable = false;
            respawnTimer++;
            // While respawning the player gets a very large health so nothing can finish it during
            // the rise; it is reset to maxHealth after 30 ticks.
            player.health = 100000000;
            player.sprite.x = 88;
            // The player rises 2 pixels per tick from the bottom edge, reaching 60 pixels above it
            // after 30 ticks.
            player.sprite.y = (short) (208 - respawnRise);
            respawnRise += 2;
            if (respawnTimer >= 30) {
                player.health = maxHealth;
                respawnRise = 0;
                respawnTimer = 0;
                playerControllable = true;
                playerActive = true;
                respawning = false;
            }
        }
        if (player.health <= 0) {
            player.sprite.paintAt(graphics, 0, 0 + shakeOffset);
        } else if (!playerHit && !playerCollided && playerBlinkTimer == 0 && !invincible) {
            if (drawWhenIdle && backgroundImage != null) {
                player.sprite.paintAt(graphics, 0, 0 + shakeOffset);
            }
        } else {
            // blink every other frame until the timer runs out
            playerBlinkTimer++;
            // Even ticks draw the sprite, odd ticks skip it; the reset check sits in the odd
            // branch, so the blink ends on the first odd tick above 60.
            if (playerBlinkTimer % 2 == 0) {
                player.sprite.paintAt(graphics, 0, 0 + shakeOffset);
            } else if (playerBlinkTimer > 60) {
                playerHit = false;
                playerCollided = false;
                playerBlinkTimer = 0;
            }
        }
        player.sprite.drawn = true;
    }

    private static void drawBoss(Graphics graphics) {
        LevelData boss;
        if ((boss = slots[18].next) != null) {
            if (enemyHit || enemyBlinkTimer != 0) {
                enemyBlinkTimer++;
                // Odd ticks skip drawing; the hit and stun flags are only cleared on an odd tick
                // past 60, mirroring the player blink.
                if (enemyBlinkTimer % 2 != 0) {
                    if (enemyBlinkTimer > 60) {
                        enemyHit = false;
                        enemyBlinkTimer = 0;
                        enemyStunned = false;
                        enemyDamaged = false;
                        return;
                    }
                    return;
                }
            }
            boss.sprite.paintAt(graphics, 0, 0 + shakeOffset);
        }
    }

    private static void drawHud(Graphics graphics) {
        // The HUD reads the player from slot 17, so that list must not be empty while a background
        // is set.
        LevelData player = slots[17].next;
        if (backgroundImage != null) {
            hudSprite.drawFrame(graphics, 0, 208 - shakeOffset, 0);
            drawNumber(graphics, 0, false, LevelData.digitFrames[player.type][4], 91, 197 - shakeOffset, 20);
            drawNumber(graphics, 0, false, LevelData.digitFrames[player.type][5], 122, 197 - shakeOffset, 20);
            int lastFrame = 0;
            int healthStep = 0;
            if (maxHealth == 150) {
                healthStep = 37;
            } else if (maxHealth > 150) {
                // Above 150 the step of 1 makes almost any health land in the default case, so no
                // extra segment frames are drawn.
                healthStep = 1;
            } else if (maxHealth == 100) {
                healthStep = 25;
            } else if (maxHealth == 125) {
                healthStep = 31;
            } else if (maxHealth == 75) {
                healthStep = 18;
            }
            // Integer division picks the bar segment count: e.g. with maxHealth 100 the step is
            // 25, so health 60 gives 2 and draws frames 2 and 3. A maxHealth not listed leaves the
            // step at 0 and the division throws.
            switch (player.health / healthStep) {
                case 0:
                    lastFrame = 4;
                    break;
                case 1:
                    lastFrame = 4;
                    break;
                case 2:
                    lastFrame = 3;
                    break;
                case 3:
                    lastFrame = 2;
                    break;
                default:
                    break;
            }
            for (int frame = 2; frame <= lastFrame; frame++) {
                hudSprite.drawFrame(graphics, 0, 208 - shakeOffset, frame);
            }
            graphics.setColor(0);
            // health bar width follows the remaining health
            graphics.setClip(33, 197, 32 * player.health / maxHealth, 6);
            hudSprite.drawFrame(graphics, 0, 208 - shakeOffset, 1);
        }
    }
}
