package unnamed;
import com.tencent.mbox.g;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏Canvas
public final class GameCanvas extends Canvas implements Runnable, Callback {

    static SceneNode overlayScreen = null;
    static ModelData menu = null;
    static LevelData[] slots = new LevelData[20];
    static int[][] levelData2;
    static int[] scores;
    static LevelData selectedLevel = null;
    static boolean busy2 = false;
    static boolean paused2 = false;
    static boolean repaintFlag = false;
    static byte[] animBytes;
    static byte[] atlasData;
    static Graphics backBuffer = null;
    static int scrollX = 0;
    static int cameraY2 = 0;
    static boolean fadeState = false;
    static Image im = null;
    static int frameCount = 0;
    static int currentLevel = 1;
    static boolean dragging = false;
    static int scrollY = 0;
    static int spinnerTimer = 0;
    static boolean flashing = false;
    static Image[] iconImages;
    static ModelData activeEffect;
    static Image interfaceImage = null;
    static Image dropItemImage = null;
    static ModelData interfaceSprite = null;
    static ModelData buttonUp = null;
    static ModelData buttonDown = null;
    static ModelData cornerSprite = null;
    static ModelData bossSprite = null;
    static int stage = -1;
    static boolean state5 = false;
    static byte currentScreen = 0;
    static byte lastScreen = -1;
    static byte queuedScreen = 0;
    static int[] levelData = new int[222];
    static ModelData[] armorSprites = null;
    static Image[] armorImages = null;
    static Image backgroundImage2 = null;
    static ModelData armorButton = null;
    static ModelData armorButtonAlt = null;
    static ModelData ornamentSprite = null;
    static ModelData buttonWidget = null;
    static ModelData activeHud = null;
    static Image loadingImage = null;
    static boolean gameStarted = false;
    static boolean needsLoad = false;
    static boolean fadingOut = false;
    static boolean isSelecting = false;
    static boolean dialogOpen = false;
    static Image opImage = null;
    static Image tempImage = null;
    static ModelData tempSprite = null;
    static ModelData[] leftSprites = null;
    static ModelData[] rightSprites = null;
    static ModelData rainSprite = null;
    static Image cardImage = null;
    static ModelData cardWidget = null;
    static Image cloudImageA = null;
    static Image cloudImageB = null;
    static Image cloudImageC = null;
    static Image frameImageD = null;
    static Image keyImage = null;/*与键相关的图片*/
    static ModelData keySprite = null;
    static Image characterImage = null;
    static ModelData characterSprite = null;
    static Image selArmorImage = null;
    static ModelData cloudSpriteB = null;
    static Image bgImage = null;
    static Image bgImage2 = null;
    static ModelData florilegiumSprite1 = null;
    static Image florilegiumBgImage = null;
    static ModelData florilegiumSprite2 = null;
    static ModelData florilegiumSprite3 = null;
    static ModelData florilegiumSprite4 = null;
    static ModelData florilegiumSprite5 = null;
    static ModelData florilegiumSprite6 = null;
    static ModelData florilegiumSprite7 = null;
    static ModelData florilegiumSprite8 = null;
    static ModelData florilegiumSprite9 = null;
    static Image armorImage2 = null;
    static ModelData armorSprite2 = null;
    static ModelData armorSprite3 = null;
    static ModelData armorSprite4 = null;
    static ModelData armorSprite5 = null;
    static Image portBgImage = null;
    static Image logoImage = null;
    static ModelData leftPlayer = null;
    static Image fProtagonistImage = null;
    static ModelData fProtagonistSprite = null;
    static int[][] levelTable; /*关卡表*/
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
    static int[][] sceneTable;
    static int[][] scriptTable;
    static int[][] frameTable;
    static int[][] enemyTable;
    static int pathCount = 0;
    static int[][] dropTable2;
    static int sceneStep = 0;
    static int gridRows = 0;
    static int gridColumns = 0;
    static int dialogTimer = -250;
    static boolean introPlaying = false;
    static int currentLevel2 = 0;
    static int killCount = 0;
    static int deathCount = 0;
    static int coinCount = 0;
    static int selectionRow = 0;
    static int levelScore = 0;
    static int[] choiceIds;
    static boolean menuIdle = true;
    static byte gameState = 0;
    static int menuStep = 0;
    static boolean battleMode = false;
    static int animTimer2 = 0;
    static int animFrame = 0;
    static int animStep = 0;
    static int animCounter = 0;
    static boolean darkMode = false;
    static int[] clearedFlags;
    static int[] choiceFlags;
    static boolean dirty = false;
    static int cameraX;
    static int cameraY = 0;
    static int pageIndex = 0;
    static int pageCount = 0;
    static boolean confirmDialog = false;
    static boolean cancelDialog = false;
    static int bossHits = 0;
    static int cursorStart = 0;
    static int cursorEnd = 0;
    static int cursorPos = 0;
    static int lastPressedA = 0;
    static int counter = 0;
    static int enemyCount = 0;
    static int enemyCount2 = 0;
    static boolean itemSelected = false;
    static boolean abort = false;
    static boolean bannerReady = true;
    static boolean scripted = false;
    static boolean bossSpawned = false;
    static boolean drawBorder = true;
    static boolean allowAttack = true;
    static boolean allowMove = true;
    static int blockTicks = 0;
    static int lastScore;
    static DataInputStream dbStream;
    static boolean pendingReset = false;
    static Image splashImage;
    static ModelData dialogPanel;
    static short inputCode = -1;
    static int digitTick = 0;
    static int shakeOffset = 0;
    static boolean hasNextWave = false;
    static int currentFrame2;
    static int splashTicks = 0;
    static int splashFrames;
    static g analytics;

  /**
   * Runs once per tick for the in-level node. Children 1 to 4 of the node must exist, and
   * slots[17] must hold a current level.
   */
  static void processInput(SceneNode node) {
        LevelData level = slots[17].current;
        SceneNode child1 = node.children[1];
        SceneNode child2 = node.children[2];
        SceneNode child3 = node.children[3];
        SceneNode child4 = node.children[4];
        if (dirty) {
            node.cancel();/*取消*/
        }

        // drawStartup hides child 1 and sets its frameCount to 1 when the startup animations end.
        // Setting it to 2 below makes the music switch run only once.
        if (!child1.visible && child1.frameCount == 1) {
      // With hasNextWave the track starts now. Otherwise only the track id goes into
      // currentFrame2, and nothing plays.
      if (hasNextWave) {
                releaseSound(currentFrame2);
        loadAndPlayMusic(1, -1);
            } else {
                releaseSound(currentFrame2);
                currentFrame2 = 1;
            }
            child1.frameCount = 2;
        }

        // dialogTimer rests at -250. Resetting it to -250 after showing a child means each of
        // these branches fires once per countdown.
        if (dialogTimer == 0 && dialogOpen) {
          child4.visible = true;
          child4.show();
            dialogOpen = false;
            dialogTimer = -250;
        }
        if (dialogTimer == -1 && !dialogOpen) {
            child3.visible = true;
            child3.show();
            dialogOpen = false;
            dialogTimer = -250;
        }

        // Until child 1 is hidden, these two sprites keep animating at the screen centre (88, 104
        // on the 176x208 screen).
        if (!child1.visible) {
            buttonDown.nextFrame();
            buttonDown.moveTo(88, 104);
            bossSprite.nextFrame();
            bossSprite.moveTo(88, 104);
          }

        if (!menuIdle) {
            // Key masks are single bits passed to isKeyPressed: 262144 is 1 << 18 and 524288 is 1
            // << 19.
            if (isKeyPressed(262144)) {
                inputCode = 0;
                // State 10 is the last one and leads back to state 0 with the menu music. Any
                // other state moves to the next state, marks it unlocked for this level type in
                // levelTable, saves, and restarts loading at sceneStep 4.
                if (gameState == 10) {
                    stopMusic();
                    SceneNode.initPool();
                    gameState = 0;
                    releaseLevelImages();
                    initLoadingSprites();
                    if (hasNextWave) {
                        releaseSound(currentFrame2);
                        loadAndPlayMusic(8, -1);
                    } else {
                        releaseSound(currentFrame2);
                        currentFrame2 = 8;
                    }
                    child2.show();
                } else {
                    gameState++;
                    // gameState is incremented before it is used as the column, so the column of
                    // the state just entered is set. levelTable rows need more columns than the
                    // highest state reached.
                    levelTable[level.typeId][gameState] = 1;
                    SceneNode.initPool();
                    syncRecordStore(true, 0);
                    initLoadingSprites();
                    node.frameCount = -1;
                    sceneStep = 4;
                    pendingReset = true;
                    gameStarted = true;
                    node.cancel();
                }
            }
            // The second key only works when choiceFlags[0] is 1. It leaves the level the same way
            // state 10 does and reports the current level's choice id to analytics.
            if (choiceFlags[0] == 1 && isKeyPressed(524288)) {
                stopMusic();
                SceneNode.initPool();
                releaseLevelImages();
                initLoadingSprites();
                if (hasNextWave) {
                    releaseSound(currentFrame2);
                    loadAndPlayMusic(8, -1);
                } else {
                    releaseSound(currentFrame2);
                    currentFrame2 = 8;
                }
                analytics.a(choiceIds[currentLevel2], "", 0, 0, "", "", "");
                dialogOpen = false;
            }
        }
    }

  // 逐位绘制数字，前几帧每位显示随机数字
  private static void drawNumber(Graphics g, int n2, int n3, int n4, int n5) {

    for (int i = 0; i < digitCount(n2); ++i) {

            boolean b2 = animateDigit(g, n2, i, n3 + i * n5, n4);
            if (b2 && i > digitCount(n2) - 1) {
                animateDigit(g, n2, i + 1, n3 + (i + 1) * n5, n4);
            }
        }
    }

  /**
   * For the first four calls the digit is random. After that the computed digit is drawn and
   * digitTick goes back to 0. digitTick is shared across all digits, so the roll-up spans calls
   * rather than one digit.
   */
  private static boolean animateDigit(Graphics graphics, int n, int n2, int n3, int n4) {

    int n7;

        if (digitTick < 4) {
      n7 = randomRange(0, 10);
        } else {
            // In Java, ^ is bitwise XOR, not a power. For example, 10 ^ 2 is 8.
            n7 = n % (10 ^ n2);
        }
        // Clamping keeps the drawn value to a single character from 0 to 9.
        if (n7 >= 10) {
            n7 = 0;
        } else if (n7 < 0) {
            n7 = 0;
        }
        drawStringColored(graphics, new StringBuffer().append("").append(n7).toString(), n3, n4, 40, 16777215);
        if (digitTick >= 4) {
            digitTick = 0;
            return true;
        }
        ++digitTick;
        return false;
    }

  /**
   * Counts characters of the decimal form, so a negative number also counts its '-'. For example,
   * -42 gives 3.
   */
  private static int digitCount(int n) {

    return Integer.toString(n).length();
  }

    /**
     * Tables are read in the exact order they are stored in db.pak. Reordering these reads would
     * load every table into the wrong field. pathCount is the row count of enemyTable.
     */
    private static void loadDatabase() {

        openResource("/db.pak");
        seekResource(0);
        levelLayer9 = readIntTable(dbStream);
        levelLayer10 = readIntTable(dbStream);
        levelLayer1 = readIntTable(dbStream);
        levelLayer2 = readIntTable(dbStream);
        itemTable = readIntTable(dbStream);
        levelLayer4 = readIntTable(dbStream);
        levelLayer5 = readIntTable(dbStream);
        eventTable = readIntTable(dbStream);
        levelLayer7 = readIntTable(dbStream);
        dropTable = readIntTable(dbStream);
        sceneTable = readIntTable(dbStream);
        scriptTable = readIntTable(dbStream);
        frameTable = readIntTable(dbStream);
        enemyTable = readIntTable(dbStream);
        dropTable2 = readIntTable(dbStream);
        pathCount = enemyTable.length;
        closeResource();

    }

    // 分阶段加载，每次调用执行一个阶段
    private static void runStep() {
        if (gameState == 8 && levelTable[currentLevel2][1] <= 0) {
            gridRows = 8;
            gridColumns = 8;
        } else {
            gridRows = 8;
            gridColumns = 8;
        }
        try {
            switch (stage) {
                case 0:
                    for (int slot = 0; slot < 20; slot++) {
                        slots[slot].current = null;
                    }
                    break;
                case 1:/*清理资源*/
                    releaseLevelImages();
                    break;
                case 15:
                    initLoadingSprites();
                    clearSmallImages();
                    releaseMidImages();
                    freeCharacterImages();
                    releaseHudImages();
                    releaseItemImages();
                    if (hasNextWave) {
                        stopMusic();
                    }
                    clearSprites();
                    break;
                case 17:
                    commitStringIndex();
                    releaseResources();
                    break;
                case 18:
                    // The database is reloaded only when bit 1 of scrollX is set. buildPathTables
                    // runs either way.
                    if ((scrollX & 2) != 0) {
                        loadDatabase();
                    }
                    buildPathTables();
                    break;
                case 19:
                    // The first entry into level 0 from state 0, outside battleMode, with
                    // levelTable[0][1] not yet positive, is redirected to state 8.
                    if (gameState == 0 && levelTable[currentLevel2][1] <= 0 && currentLevel2 == 0 && !battleMode) {
                        gameState = 8;
                        setViewport(2997, 0, 5, 5, 0);

                    }
                    break;
                case 20:
                    // loadTable must run before levelData2 is read below. For state 10 it yields
                    // an empty table, which is why the map ids are -1 instead.
                    loadTable(gameState);
                    // A nonzero clearedFlags[0] drops the character art. Otherwise it is loaded if
                    // either part is missing.
                    if (clearedFlags[0] != 0) {
                        if (characterImage != null || characterSprite != null) {
                            characterImage = null;
                            characterSprite = null;
                        }
                    } else if (characterImage == null || characterSprite == null) {
                        try {
                            characterImage = Image.createImage("/character.png");
                            characterSprite = new ModelData(33, 33, -1, characterImage, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ex.getMessage();
                        }
                    }
                    // State 1 sets both cleared flags to 1 and saves at once. clearedFlags needs
                    // at least two entries.
                    if (gameState == 1) {
                        darkMode = true;
                        for (int i = 0; i < 2; i++) {
                            if (!darkMode) {
                                clearedFlags[i] = 0;
                            } else {
                                clearedFlags[i] = 1;
                            }
                        }
                        syncRecordStore(true, 0);
                    }
                    int n = 0;
                    int n2 = 0;
                    if (gameState == 10) {
                        n = -1;
                        n2 = -1;
                    } else {
                        n = levelData2[0][8];
                        n2 = levelData2[1][8];
                    }
                    loadMapImage(n, n2);
                    break;
                case 21:
                    loadMenuImages();
                    break;
                case 22:
                    if (gameState != 10) {
                        loadItemImages();
                    }
                    break;
                case 23:
                    if (gameState != 10) {
                        loadSystemButtons();
                    }
                    break;
                case 24:
                    resetCounter();
                    break;
                case 25:
                    // The checks run in order, and a later match overwrites an earlier one. State
                    // 10 first gets 9 but, since 10 % 4 is 2, ends with 4. State 8 gets 2 and then
                    // 3. State 9 gets 3.
                    if (hasNextWave) {
                        releaseSound(currentFrame2);
                        if (gameState == 10) {
                            currentFrame2 = 9;
                        }
                        if (gameState % 4 == 0) {
                            currentFrame2 = 2;
                        }
                        if (gameState % 4 == 1 || gameState == 8 || gameState == 9) {
                            currentFrame2 = 3;
                        }
                        if (gameState % 4 == 2) {
                            currentFrame2 = 4;
                        }
                        if (gameState % 4 == 3) {
                            currentFrame2 = 5;
                        }
                        // State 8 picks a track but starts no music. Sound 6 is loaded in every
                        // case.
                        if (gameState != 8) {
                            loadAndPlayMusic(currentFrame2, -1);
                        }
                        loadSound(6);
                    } else {
                        releaseSound(currentFrame2);
                        if (gameState == 10) {
                            currentFrame2 = 9;
                        }
                        if (gameState % 4 == 0) {
                            currentFrame2 = 2;
                        }
                        if (gameState % 4 == 1 || gameState == 8 || gameState == 9) {
                            currentFrame2 = 3;
                        }
                        if (gameState % 4 == 2) {
                            currentFrame2 = 4;
                        }
                        if (gameState % 4 == 3) {
                            currentFrame2 = 5;
                        }
                        loadSound(6);
                    }
                    break;
                case 26:
                    // Entering state 0 unlocks column 0 of the first two levelTable rows.
                    if (gameState == 0) {
                        levelTable[0][0] = 1;
                        levelTable[1][0] = 1;
                    }
                    LevelData level = slots[17].current;
                    level.state = 0;
                    // If the level's entry for this state is still locked, the four flags of its
                    // type are cleared. The carried score lastScore is restored either way.
                    if (levelTable[currentLevel2][0] == 0) {
                        LevelData.flags[level.typeId][0] = 0;
                        LevelData.flags[level.typeId][2] = 0;
                        LevelData.flags[level.typeId][1] = 0;
                        LevelData.flags[level.typeId][3] = 0;
                    }
                    level.score = lastScore;
                    break;
                case 27:
                    LevelData level1 = slots[18].current;
                    LevelData level2;
                    // Both slots 18 and 19 are dereferenced whenever either one holds a level.
                    if ((level2 = slots[19].current) != null || level1 != null) {
                        level1.state = 0;
                        level2.state = 0;
                    }
                    break;
                case 32:
                    changeState((byte) 10);
                    setPendingState((byte) 0);
                    break;
            }
            stage++;
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
    }

  /**
   * Selects the table for state b and copies the first 11 columns of each row into levelData2.
   * Every row must have at least 11 entries. A state with no case, such as 10, gives zero rows.
   * Column 0 of each row is also kept in scores. Afterwards the per-level state is reset.
   */
  private static void loadTable(byte b) {

    int[][] array = new int[0][0];

        switch (b) {
            case 0:
                array = levelLayer1;/*关卡数据载入*/
                break;
            case 1:
                array = levelLayer2;
                break;
            case 2:
                array = itemTable;
                break;
            case 3:
                array = levelLayer4;
                break;
            case 4:
                array = levelLayer5;
                break;
            case 5:
                array = eventTable;
                break;
            case 6:
                array = levelLayer7;
                break;
            case 7:
                array = dropTable;
                break;
            case 8:
                array = levelLayer9;
                break;
            case 9:
                array = levelLayer10;
                break;
        }
        // Both references are cleared before allocating, so the old arrays can be collected first
        // on low memory.
        levelData2 = (int[][]) null;
        scores = null;
        levelData2 = new int[array.length][11];
    scores = new int[array.length];

        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < 11; ++j) {
                levelData2[i][j] = array[i][j];
            }
            scores[i] = levelData2[i][0];
        }
        resetState();

    }

  /**
   * Resets cursors, dialogs and animation counters. In state 10 the kill, death, coin, score,
   * selection and boss counters are kept.
   */
  private static void resetState() {
        cursorStart = 0;
        cursorEnd = 0;
        cursorPos = 0;
        lastPressedA = 0;
        counter = 0;
        enemyCount = 0;
        enemyCount2 = 0;
        itemSelected = false;
        abort = false;
        bannerReady = false;
        scripted = false;
        bossSpawned = false;
        drawBorder = true;
        pageIndex = 0;
        pageCount = 0;
        confirmDialog = false;
        cancelDialog = false;
        if (gameState != 10) {
            killCount = 0;
            deathCount = 0;
            coinCount = 0;
            selectionRow = 0;
            levelScore = 0;
            menuIdle = true;
            animCounter = 0;
            bossHits = 0;
        }
        cameraY = 0;
        cameraX = 0;
        frameCount = 0;
        currentLevel = 1;
        allowAttack = true;
        allowMove = true;
        dragging = false;
    flashing = false;
        menuStep = 0;
        busy2 = false;
        paused2 = false;
        blockTicks = 0;
        animTimer2 = 0;
        animFrame = 0;
        animStep = 0;

    }

  /**
   * When leftSprites is set, rightSprites must also be set, and both need at least 6 entries.
   * tempSprite must be set whenever tempImage is.
   */
  private static void releaseResources() {

    if (leftSprites != null) {
            for (int n9 = 0; n9 < 6; ++n9) {
                if (leftSprites[n9] != null) {
                    leftSprites[n9].release();
                    leftSprites[n9] = null;
                }
                if (rightSprites[n9] != null) {
                    rightSprites[n9].release();
                    rightSprites[n9] = null;
                }
            }
            leftSprites = null;
            rightSprites = null;
        }
        if (rainSprite != null) {
            rainSprite.release();
            rainSprite = null;
        }
        if (tempImage != null) {
            tempImage = null;
            tempSprite.release();
            tempSprite = null;
        }
        // Nulling only drops references. The gc call asks for the memory to be reclaimed now,
        // before the next images load.
        System.gc();

    }

  /**
   * Plays three animations in sequence at (88, 156): buttonWidget, then ornamentSprite, then
   * activeHud. It returns early until all three are created. When all finish, it hides sceneNode
   * and sets its frameCount to 1, which processInput reacts to.
   */
  static void drawStartup(Graphics graphics, SceneNode sceneNode) {
        if (buttonWidget == null || ornamentSprite == null || activeHud == null) {
            return;
        }
        if (!buttonWidget.finished) {
            // A new value is picked on every frame of the first animation. The last one picked
            // stays fixed for the text drawn in the second phase.
            shakeOffset = randomRange(2859, 2873);
            fillClippedRect(graphics, 0, 0, 0, 176, 208);
            buttonWidget.draw(graphics, 88, 156);
            buttonWidget.nextFrame();
        }
        if (buttonWidget.finished && !ornamentSprite.finished) {
            fillClippedRect(graphics, 0, 0, 0, 176, 208);
            // The two triangles mirror each other around x = 87, on either side of the centre.
            fillTriangleColored(graphics, 0, 52, 109, 62, 98, 62, 122);
            fillTriangleColored(graphics, 0, 122, 109, 112, 98, 112, 122);
            ornamentSprite.draw(graphics, 88, 156);
            ornamentSprite.nextFrame();
            buttonWidget.draw(graphics, 88, 156);
            // The text is drawn black at (89, 151), then white at (88, 150), giving a one-pixel
            // shadow.
            drawWrappedText(backBuffer, shakeOffset, 89, 151, 17, 0, 9, 0);
            drawWrappedText(backBuffer, shakeOffset, 88, 150, 17, 0xffffff, 9, 0);
        }
        if (!activeHud.finished && buttonWidget.finished && ornamentSprite.finished) {
            activeHud.draw(graphics, 88, 156);
            activeHud.nextFrame();
        }
        if (activeHud.finished && buttonWidget.finished && ornamentSprite.finished && sceneNode != null) {
            sceneNode.visible = false;
            sceneNode.frameCount = 1;
        }
    }

    /**
     * Plays activeHud until it finishes, then clears introPlaying. activeHud must not be null.
     */
    private static void drawSplash(Graphics graphics) {
        if (!activeHud.finished) {
            activeHud.draw(graphics, 88, 156);
            activeHud.nextFrame();
        } else {
            introPlaying = false;
      }
    }

  private static void updateSplash() {
        // After 92 splash ticks, scrollY alternates between -3 and +3 each call. Its net value
        // stays within 3 of where it started, giving a jitter.
        if (splashTicks > 92) {
            spinnerTimer++;
      if (spinnerTimer % 2 == 0) {
                scrollY -= 3;
            } else {
                scrollY += 3;
            }
            cardWidget.nextFrame();
        }
        // && binds tighter than ||. The key only counts once activeHud has finished, but more than
        // 60 frames ends the splash regardless.
        if (splashFrames > 60 || isKeyPressed(64) && activeHud.finished) {/*按键*/
            fadingOut = true;
            // Assets are loaded only on the first exit, while splashImage is null. If createImage
            // throws, the sprites below are still built, with a null image.
            if (splashImage == null) {
                try {
                    loadSystemButtons();
                    splashImage = Image.createImage("/splashAnim");
                    keyImage = Image.createImage("/key.png");/*按键图片*/
                    backgroundImage2 = Image.createImage("/Main_Bg.png");/*背景图片*/
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ex.getMessage();
                }

                keySprite = new ModelData(30, 30, -1, keyImage, false);
                dialogPanel = new ModelData(2, 2, 0, splashImage, true);
                dialogPanel.setAnimation(0);
            }
            System.gc();
            changeState((byte) 6);
            clearSmallImages();
        }
    }

  /**
   * Like runStep, it advances stage after every call, including stages with no case. Stage 4
   * creates the overlay scene, and stage 18 starts the intro and switches to screen state 20.
   */
  private static void loadSceneAssets() {

        switch (stage) {
            case 0:
                try {
                    frameImageD = Image.createImage("/OP_BackGround.png");
                    cardImage = Image.createImage("/OP_FRONT.png");
          cloudImageA = Image.createImage("/rain0.png");
          cloudImageB = Image.createImage("/rain1.png");
          cloudImageC = Image.createImage("/rain2.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ex.getMessage();
                }
                // cardWidget is built even if loading cardImage failed above.
                cardWidget = new ModelData(34, 34, 0, cardImage, false);
                cardWidget.setAnimation(0);
                break;
            case 3:
                if (null != opImage) {
                    opImage = null;
                }
                break;
            case 4:
                overlayScreen = SceneNode.acquire();
                overlayScreen.init(29);
                overlayScreen.visible = true;
                overlayScreen.enabled = true;
                break;
            case 18:
                introPlaying = true;

                if (hasNextWave) {
                    releaseSound(currentFrame2);
                    loadAndPlayMusic(0, -1);
                } else {
                    releaseSound(currentFrame2);
                    currentFrame2 = 0;
                }
                changeState((byte) 20);
                break;
        }
        stage++;
    }

  /**
   * Runs only the first two phases of the startup sequence, without clearing the full screen. Only
   * the text band between the triangles is filled.
   */
  private static void drawTransition(Graphics graphics) {
    if (!buttonWidget.finished) {
            buttonWidget.draw(graphics, 88, 156);
            buttonWidget.nextFrame();
        }
        if (buttonWidget.finished && !ornamentSprite.finished && !activeHud.finished) {
      fillClippedRect(graphics, 0, 62, 98, 50, 24);
      fillTriangleColored(graphics, 0, 52, 109, 62, 98, 62, 122);
            fillTriangleColored(graphics, 0, 122, 109, 112, 98, 112, 122);
            ornamentSprite.draw(graphics, 88, 156);
            ornamentSprite.nextFrame();
            drawWrappedText(backBuffer, shakeOffset, 89, 151, 17, 0, 9, 0);
      drawWrappedText(backBuffer, shakeOffset, 88, 150, 17, 0xffffff, 9, 0);
    }
    }

  private static void drawEnteringGame(Graphics graphics) {

    fillClippedRect(graphics, 0, 0, 0, 176, 208);
        drawStringColored(graphics, "正在进入游戏...", 88, 104, 65, 0xffffff);
    }

    /**
     * All three transition variants draw the same thing onto the back buffer.
     */
    private static void drawTransitionOne() {
      drawTransition(backBuffer);
    }

  private static void drawTransitionTwo() {

    drawTransition(backBuffer);
  }

  private static void drawTransitionThree() {

    drawTransition(backBuffer);
  }

  /**
   * The four armor sprites share armorImage2 and differ only by animation index 2 to 5. A failed
   * load leaves the later fields unset.
   */
  private static void loadInterfaceImages() {
        try {
            interfaceImage = Image.createImage("/interface.png");
            interfaceSprite = new ModelData(35, 35, -1, interfaceImage, true);
      armorImage2 = Image.createImage("/install_armor_1.png");
            armorSprite2 = new ModelData(29, 29, -1, armorImage2, true);
            armorSprite2.setAnimation(2);
            armorSprite3 = new ModelData(29, 29, -1, armorImage2, true);
            armorSprite3.setAnimation(3);
            armorSprite4 = new ModelData(29, 29, -1, armorImage2, true);
            armorSprite4.setAnimation(4);
            armorSprite5 = new ModelData(29, 29, -1, armorImage2, true);
            armorSprite5.setAnimation(5);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
      }
    }

  /**
   * Clearing these references lets the shared image be collected only once all the sprites that
   * use it are gone too.
   */
  private static void freeArmorImages() {
    if (armorImage2 != null) {
            armorImage2 = null;
        }
        if (armorSprite2 != null) {
            armorSprite2 = null;
        }
        if (armorSprite3 != null) {
            armorSprite3 = null;
        }
        if (armorSprite4 != null) {
            armorSprite4 = null;
        }
        if (armorSprite5 != null) {
            armorSprite5 = null;
        }

    }

  /**
   * cloudSpriteB loops its animation 0 from sel_armor.png.
   */
  private static void loadCharacterImages() {
        try {
            characterImage = Image.createImage("/character.png");
            // 角色
      characterSprite = new ModelData(33, 33, -1, characterImage, false);

            bgImage = Image.createImage("/BG.png");
      selArmorImage = Image.createImage("/sel_armor.png");
      cloudSpriteB = new ModelData(27, 27, -1, selArmorImage, true);
            cloudSpriteB.setAnimation(0);
            cloudSpriteB.loop = true;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
      }
    }

  private static void freeCharacterImages() {
    if (characterImage != null) {
            characterImage = null;
        }
        if (characterSprite != null) {
            characterSprite = null;
      }
    if (bgImage != null) {
            bgImage = null;
        }
    if (selArmorImage != null) {
            selArmorImage = null;
        }
    if (cloudSpriteB != null) {
            cloudSpriteB = null;
        }
    }

  /**
   * All nine sprites share florilegium.png, using animation indices 1 to 9.
   */
  private static void loadFlorilegiumImages() {
        try {
            bgImage2 = Image.createImage("/florilegium.png");
      florilegiumBgImage = Image.createImage("/Florilegium_BG.png");
      florilegiumSprite1 = new ModelData(37, 37, -1, bgImage2, true);
      florilegiumSprite1.setAnimation(1);
            florilegiumSprite2 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite2.setAnimation(2);
            florilegiumSprite3 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite3.setAnimation(3);
            florilegiumSprite4 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite4.setAnimation(4);
            florilegiumSprite5 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite5.setAnimation(5);
            florilegiumSprite6 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite6.setAnimation(6);
            florilegiumSprite7 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite7.setAnimation(7);
            florilegiumSprite8 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite8.setAnimation(8);
            florilegiumSprite9 = new ModelData(37, 37, -1, bgImage2, true);
            florilegiumSprite9.setAnimation(9);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

  private static void freeFlorilegiumImages() {
    if (bgImage2 != null) {
            bgImage2 = null;
      }
    if (florilegiumBgImage != null) {
            florilegiumBgImage = null;
        }
        if (florilegiumSprite1 != null) {
            florilegiumSprite1 = null;
      }
        if (florilegiumSprite2 != null) {
            florilegiumSprite2 = null;
        }
        if (florilegiumSprite3 != null) {
            florilegiumSprite3 = null;
        }
        if (florilegiumSprite4 != null) {
            florilegiumSprite4 = null;
        }
        if (florilegiumSprite5 != null) {
            florilegiumSprite5 = null;
        }
        if (florilegiumSprite6 != null) {
            florilegiumSprite6 = null;
        }
        if (florilegiumSprite7 != null) {
            florilegiumSprite7 = null;
        }
        if (florilegiumSprite8 != null) {
            florilegiumSprite8 = null;
        }
        if (florilegiumSprite9 != null) {
            florilegiumSprite9 = null;
        }
    }

  /**
   * This overwrites interfaceImage and interfaceSprite, as loadInterfaceImages also does.
   * Whichever loader ran last owns those fields.
   */
  private static void loadPortImages() {
        try {
            interfaceImage = Image.createImage("/interface.png");
            interfaceSprite = new ModelData(35, 35, -1, interfaceImage, true);
      portBgImage = Image.createImage("/Port_Bg.png");
      logoImage = Image.createImage("/m_protagonist.png");
      leftPlayer = new ModelData(31, 31, -1, logoImage, false);
      fProtagonistImage = Image.createImage("/f_protagonist.png");
      fProtagonistSprite = new ModelData(32, 32, -1, fProtagonistImage, false);
    } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
      }
    }

}
