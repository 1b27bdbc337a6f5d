package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so every screen and loader shares one set of images, actors
 * and cursors. Each release method only drops the references it names.
 */
public final class GameCanvas extends Canvas implements Runnable, Callback {
    static SceneNode activeDialog = null;
    static SceneNode overlayScreen = null;
    static Actor menu = null;
    static int[] tableData;
    static Sprite currentSprite = null;
    static Sprite previousSprite = null;
    static Graphics backBuffer = null;
    static int scrollX = 0;
    static Image hudImage = null;
    static int scrollY = 0;
    static Image[] tileImages;
    static Image bulletImage = null;
    static Image[] itemImages;
    static Actor activeEffect;
    static Image interfaceImage = null;
    static Image systemMenuImage = null;
    static Image dropItemImage = null;
    static Actor interfaceSprite = null;
    static Actor buttonUp = null;
    static Actor buttonDown = null;
    static Actor buttonSelect = null;
    static Actor bossSprite = null;
    static Actor buttonConfirm = null;
    static Random random = new Random();
    static DataInputStream dataInput;
    static int stage = -1;
    static boolean exitRequested = false;
    static byte lastKey = -1;
    static byte activeCommand = 0;
    static Image backgroundImage2 = null;
    static Actor armorButton = null;
    static Actor armorButtonAlt = null;
    static Actor buttonWidget = null;
    static Image coverImage = null;
    static boolean needsLoad = false;
    static boolean fadingOut = false;
    static int MODE_PLAY = 1;
    static int MODE_PAUSE = 2;
    /**
     * MODE_NONE holds the starting mode. The menu sequences compare it against MODE_PLAY and
     * MODE_PAUSE to pick which loading steps run.
     */
    static int MODE_NONE = GameCanvas.initialMode;
    static Image opImage = null;
    static Image linkImage = null;
    static Image cardWidget = null;
    static Actor cardWidget_ = null;
    static Image currentFrame;
    static Image cloudImageA = null;
    static Image cloudImageB = null;
    static Image cloudImageC = null;
    static Image frameImageD = null;
    static Image keyImage = null;
    static Actor keySprite = null;
    static Image armorImage = null;
    static Image bgImage2 = null;
    static Actor florilegiumSprite1 = null;
    static Image florilegiumBgImage = null;
    static Actor florilegiumSprite2 = null;
    static Actor florilegiumSprite3 = null;
    static Actor florilegiumSprite4 = null;
    static Actor florilegiumSprite5 = null;
    static Actor florilegiumSprite6 = null;
    static Actor florilegiumSprite7 = null;
    static Actor png11Image = null;
    static Actor png3Image = null;
    static Image fontImage = null;
    static Actor png18Widget = null;
    static int sceneStep = 0;
    static boolean introPlaying = false;
    static int currentLevel = 0;
    static byte gameState = 0;
    static int[] clearedFlags;
    static int lastSelection;
    static int pathLength = 0;
    /**
     * One saved cursor position per slot. Any slot index passed to cycleCursor or stored in a
     * node's fpIndex must lie in 0..16.
     */
    static int[] cursorPositions = new int[17];
    static int hoverIndex = -1;
    static boolean exitRequested3;
    static int nextTextId;
    static boolean pendingReset = false;
    static Image splashImage;
    static Actor dialogPanel;
    static boolean hintVisible = false;
    static boolean soundOn = false;
    static int currentMusic;
    static byte effectCount = 0;


    /**
     * Fills slots 0..7 with images /png3../png10 for the current level and progress; each image
     * goes to slot l - 3. Slots that are not chosen stay null, so drawing code must expect gaps.
     * If any load fails, the remaining slots stay null and only the stack trace is printed.
     */
    private static void loadMenuImages() {
        tileImages = null;
        try {
            int count = 0;
            tileImages = new Image[8];
            // Progress is the sum of three counters for the level. Only 0, 1-4, 5-8 and 9 pick an
            // image. Any other sum, or a level other than 0 or 1, loads nothing here unless
            // gameState is 8.
            int progress = Sprite.levelProgress[currentLevel][1] + Sprite.levelProgress[currentLevel][2]
                    + Sprite.levelProgress[currentLevel][3];

            int l;

            for (l = 3; l <= 10; ++l) {
                switch (currentLevel) {
                    case 0:
                        switch (progress) {
                            case 0:
                                if (l == 3) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (l == 4) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (l == 5) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 9:
                                if (l == 6) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (progress) {
                            case 0:
                                if (l == 7) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (l == 8) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (l == 9) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 9:
                                if (l == 10) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    tileImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                        }
                        break;

                }
                // State 8 loads the same fixed set (png3-6 and png9) whatever the level or
                // progress, on top of anything loaded above.
                if (gameState == 8) {
                    if (l == 3 || l == 4 || l == 5 || l == 6 || l == 9) {
                        tileImages[l - 3] = Image.createImage("/png" + l);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Fills slots 0..14 with /png11../png25 according to gameState; each image goes to slot l -
     * 11. States not listed load all fifteen, and state 8 loads none of them.
     */
    private static void loadItemImages() {
        itemImages = null;
        try {
            int count = 0;
            itemImages = new Image[15];
            int l;
            for (l = 11; l <= 25; ++l) {
                if (gameState == 0) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 23 || l == 24 || l == 25) {
                        itemImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 4) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 19) {
                        itemImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 1 || gameState == 5) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 20) {
                        itemImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 2 || gameState == 6) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 21) {
                        itemImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 3) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 22) {
                        itemImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 7) {
                    if (l == 16 || l == 18 || l == 19 || l == 20 || l == 21 || l == 22) {
                        itemImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 8) {
                    // state 8 loads none of these icons
                } else {
                    itemImages[l - 11] = Image.createImage("/png" + l);
                }
                // This runs after the state branches for every state, so slot 7 always ends up
                // holding /png11. It replaces the /png18 image that state 7 just loaded into that
                // slot.
                if (l == 18) {
                    itemImages[l - 11] = Image.createImage("/png" + 11);
                }

            }

            // The shared images below are loaded only once. releaseItemImages nulls fontImage and
            // dropItemImage, so the next call loads them again. bulletImage is never cleared there
            // and stays loaded.
            if (fontImage == null) {
                fontImage = Image.createImage("/png18");
            }
            if (png18Widget == null) {
                png18Widget = new Actor(18, 18, 0, fontImage, true);
            }
            // 道具图片
            if (dropItemImage == null) {
                dropItemImage = Image.createImage("/dropitem.png");
            }
            if (bulletImage == null) {
                bulletImage = Image.createImage("/barrage.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Builds the three system menu buttons and also the boss and confirm actors. Those last two
     * use armorImage as it is at the time of the call, so armorImage has to be loaded first.
     */
    private static void loadSystemButtons() {
        try {
            systemMenuImage = Image.createImage("/system_menu.png");
            buttonUp = new Actor(38, 38, -1, systemMenuImage, true);
            buttonDown = new Actor(38, 38, 0, systemMenuImage, true);
            buttonSelect = new Actor(38, 38, 2, systemMenuImage, true);
            // Shares its code with loadBossButtons, so calling this replaces any boss or confirm
            // actors built earlier.
            bossSprite = new Actor(28, 28, 2, armorImage, true);
            buttonConfirm = new Actor(28, 28, 4, armorImage, false);

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Rebuilds only the armorImage actors, without reloading system_menu.png.
     */
    private static void loadBossButtons() {
        try {
            bossSprite = new Actor(28, 28, 2, armorImage, true);
            buttonConfirm = new Actor(28, 28, 4, armorImage, false);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Moves the cursor kept in slot index by the pressed keys and returns its new position.
     */
    private static int cycleCursor(int index, int count,
                                   boolean next, boolean prev, boolean select, boolean wrap) {
        // Both results hold only for this call. hoverIndex stays -1 unless select was pressed on
        // this call.
        hoverIndex = -1;
        exitRequested3 = false;
        // With no entries the cursor is pinned at 0, and select is ignored.
        if (count == 0) {
            cursorPositions[index] = 0;
        } else {
            if (next) {
                cursorPositions[index]++;

                // Without wrap, the cursor stops at count - 1 going forward and at 0 going back.
                if (!wrap) {
                    cursorPositions[index] = Math.min(
                            cursorPositions[index],
                            count - 1
                    );

                }
            } else if (prev) {
                cursorPositions[index]--;

                if (!wrap) {
                    cursorPositions[index] = Math.max(cursorPositions[index], 0);

                }
            } else if (select) {
                // The chosen index is published before processPending runs, so anything that
                // handler triggers can already see it.
                hoverIndex = cursorPositions[index];
                processPending();
            }

            // Moves are only ±1, so one addition of count brings the cursor back into range. With
            // count 2, -1 becomes (−1 + 2) % 2 = 1 and 2 becomes 4 % 2 = 0. exitRequested3 tells
            // the caller that a wrap happened.
            if (wrap && (cursorPositions[index] < 0 || cursorPositions[index] >= count)) {
                cursorPositions[index] = (cursorPositions[index] + count) % count;
                exitRequested3 = true;
            }
        }
        return cursorPositions[index];
    }

    private static void clearSmallImages() {
        if (frameImageD != null) {
            frameImageD = null;
        }
        if (cardWidget != null) {
            cardWidget = null;
        }
        if (cloudImageA != null) {
            cloudImageA = null;
        }
        if (cloudImageB != null) {
            cloudImageB = null;
        }
        if (cloudImageC != null) {
            cloudImageC = null;
        }
        if (currentFrame != null) {
            currentFrame = null;
        }
        if (cardWidget_ != null) {
            cardWidget_ = null;
        }
    }

    /**
     * The button actors are disposed only when systemMenuImage is set, because loadSystemButtons
     * creates that image and those buttons together. The same pairing holds for splashImage and
     * dialogPanel, which are created together in step 5.
     */
    private static void releaseBigImages() {
        if (systemMenuImage != null) {
            systemMenuImage = null;
            buttonUp.dispose();
            buttonDown.dispose();
            buttonSelect.dispose();
        }

        if (interfaceImage != null) {
            interfaceImage = null;
            interfaceSprite = null;
        }
        if (backgroundImage2 != null) {
            backgroundImage2 = null;
        }
        if (linkImage != null) {
            linkImage = null;
        }
        if (splashImage != null) {
            splashImage = null;
            dialogPanel.dispose();
        }
        // The collector is asked to run right after the references are dropped, so the memory for
        // the large images can be reclaimed before the next load.
        System.gc();
    }

    /**
     * The overlay is dismissed but still referenced; releaseScreens is what releases it and nulls
     * the field.
     */
    private static void releaseMidImages() {
        if (overlayScreen != null) {
            overlayScreen.dismiss();
        }
        // These images are always cleared as a group, so partly loaded groups are dropped as well.
        if (splashImage != null || frameImageD != null || cardWidget != null
                || cloudImageA != null || cloudImageB != null || cloudImageC != null
                || backgroundImage2 != null) {
            splashImage = null;
            frameImageD = null;
            cardWidget = null;
            cloudImageA = null;
            cloudImageB = null;
            cloudImageC = null;
            backgroundImage2 = null;
        }
        if (dialogPanel != null || cardWidget_ != null) {
            dialogPanel = null;
            cardWidget_ = null;
        }
        if (linkImage != null) {
            linkImage = null;
        }

        System.gc();

    }

    private static void releaseHudImages() {
        // bulletImage counts as a trigger here but is left set; the block clears only the
        // backgrounds and the drop-item image.
        if (florilegiumBgImage != null || bulletImage != null || dropItemImage != null) {
            bgImage2 = null;
            florilegiumBgImage = null;
            dropItemImage = null;
        }
        if (florilegiumSprite1 != null) {
            florilegiumSprite1 = null;
            florilegiumSprite2 = null;
            florilegiumSprite3 = null;
            florilegiumSprite4 = null;
            florilegiumSprite5 = null;
            florilegiumSprite6 = null;
            florilegiumSprite7 = null;
            png11Image = null;
            png3Image = null;
        }
    }

    private static void releaseItemImages() {


        if (itemImages != null || hudImage != null || bulletImage != null ||
                dropItemImage != null || fontImage != null) {
            itemImages = null;
            hudImage = null;
            fontImage = null;
            png18Widget = null;
            dropItemImage = null;
        }
    }

    /**
     * Clears the images of every pooled sprite and of its linked sprite. Every entry in
     * Sprite.pool must be non-null for this loop to finish.
     */
    private static void releaseLevelImages() {

        int l = 0;
        while (true) {
            if (l >= Sprite.pool.length) {
                break;
            }
            Sprite.pool[l].body.image = null;
            if (Sprite.pool[l].linked != null) {
                Sprite.pool[l].linked.body.image = null;
            }
            ++l;
        }

        if (itemImages != null) {
            itemImages = null;
        }
        if (tileImages != null) {
            tileImages = null;
        }

    }

    /**
     * Runs one loading or unloading step for each call. stage goes up on every call, including
     * steps with no case, so the work is spread across frames, and the step after 24 ends the
     * sequence.
     */
    private static void runStepHandler() {
        switch (stage) {
            case 0:
                // Key 20 keeps the current music playing through this step; any other last key
                // releases it while sound is on.
                if (soundOn && lastKey != 20) {
                    releaseSound(currentMusic);
                }
                clearSprites();
                clearSmallImages();
                releaseHudImages();
                break;
            case 2:
                releaseSprites2();
                releaseResources();
                break;
            case 3:
                if (null != opImage) {
                    opImage = null;
                }
                break;
            case 4:
                overlayScreen = SceneNode.acquire();
                overlayScreen.setType(29);
                overlayScreen.visible = true;
                overlayScreen.needsReset = true;
                break;
            case 5:
                if (backgroundImage2 == null) {
                    try {
                        backgroundImage2 = Image.createImage("/Main_Bg.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                }

                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/splashAnim");
                        keyImage = Image.createImage("/key.png");
                        loadSystemButtons();
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }

                    // The actors are built even when the loads above failed. In that case they are
                    // built with whatever images are set.
                    keySprite = new Actor(30, 30, -1, keyImage, false);
                    dialogPanel = new Actor(2, 2, 0, splashImage, true);
                    dialogPanel.setState(0);
                }
                break;
            case 6:
                try {
                    linkImage = Image.createImage("/link");
                } catch (IOException e) {
                }
                System.gc();
                break;

            case 24:
                // With sound off, the track number is still recorded so that it can be started
                // once sound is turned on.
                if (soundOn) {
                    releaseSound(currentMusic);
                    loadAndPlayMusic(0, -1);
                } else {
                    releaseSound(currentMusic);
                    currentMusic = 0;
                }

                introPlaying = true;
                // Once the intro flag is set, control moves to state 6.
                changeState((byte) 6);
                break;
        }
        ++stage;
    }

    static void drawOptionPanel(Graphics graphics, SceneNode node) {
        // Full-screen clip of 176x208, so the panel is not clipped by a region left from earlier
        // drawing.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);


        buttonConfirm.paint(graphics, 0, 0);
        drawWrappedText(graphics, nextTextId, 88, 86, 17, 16777215, 8, 0);
        if (hintVisible) {
            // The second line is the text resource right after nextTextId, drawn one line height
            // lower, and only when hintVisible is set.
            drawWrappedText(graphics, nextTextId + 1, 88, 86 + Callback.lineHeight, 17, 16777215, 8, 0);
        }
        if (buttonConfirm.opened) {
            node.setBounds(-1, -1, -1, 470887);
        }
    }

    static void releaseScreens() {
        if (null != activeDialog) {
            activeDialog.release();
            activeDialog = null;
            pathLength = 0;
            effectCount = 0;
        }

        if (null != overlayScreen) {
            overlayScreen.release();
            overlayScreen = null;
        }

    }

    static void updateKeyPanel(SceneNode node) {
        // timeout drops by one on each update. The panel closes on the confirm key, or on the
        // first update after the timeout goes below 0.
        --node.timeout;
        if (!buttonConfirm.opened) {
            buttonConfirm.open();
            buttonConfirm.setPosition(88, 104);
        }

        if (isKeyPressed(264224) || node.timeout < 0) {
            // Resets the timeout to 20 so that the next time the panel is shown it counts down
            // from full again.
            node.timeout = 20;
            node.cancel();
            node.visible = false;
            hintVisible = false;
            buttonConfirm.setState(4);
            node.setBounds(-1, -1, -1, -1);
        }

    }

    static void updateMainMenu(SceneNode node) {
        // Restarts the current sequence. stage is set to -1 here and increased at the end, so the
        // next call runs step 0.
        if (pendingReset) {
            stopMusic();
            stage = -1;
            pendingReset = false;

        }


        // sceneStep picks the sequence and stage is the frame step within it. Each call does at
        // most one step. The final step sets exitRequested and cancels the node with frameCount 1.
        switch (sceneStep) {
            case 0:
                switch (stage) {
                    case 8:
                        resetSlide();
                        break;
                    case 9:
                        loadCharacterImages();
                        loadPortImages();
                        break;
                    case 10:
                        scrollX = 6;
                        lastSelection = tickSlot(getString(2995), Callback.panelX, 0);
                        setSlot(0, lastSelection);
                        break;
                    case 11:
                        if (soundOn) {
                            releaseSound(currentMusic);
                            loadAndPlayMusic(1, -1);
                        } else {
                            releaseSound(currentMusic);
                            currentMusic = 1;
                        }
                        break;

                    case 12:
                        exitRequested = true;
                        node.frameCount = 1;
                        node.cancel();
                        break;
                }
                break;
            case 1:
                // Step 1 and step 3 run different sequences for MODE_PLAY and MODE_PAUSE. Any
                // other value of MODE_NONE only advances stage.
                if (MODE_NONE == MODE_PLAY) {
                    switch (stage) {
                        case 8:
                            resetSlide();
                            break;
                        case 9:
                            loadCharacterImages();
                            loadInterfaceImages();
                            break;
                        case 10:
                            if (soundOn) {
                                releaseSound(currentMusic);
                                loadAndPlayMusic(1, -1);
                            } else {
                                releaseSound(currentMusic);
                                currentMusic = 1;
                            }
                            break;
                        case 11:
                            drawMedalIcon(cursorPositions[10], currentLevel);
                            break;
                        case 12:
                            exitRequested = true;
                            node.frameCount = 1;
                            node.cancel();
                            break;
                    }
                }
                if (MODE_NONE == MODE_PAUSE) {
                    switch (stage) {
                        case 8:
                            loadTitleAssets();
                            break;
                        case 9:
                            loadSystemButtons();

                            break;
                        case 10:
                            if (soundOn) {
                                releaseSound(currentMusic);
                                loadAndPlayMusic(0, -1);
                            } else {
                                releaseSound(currentMusic);
                                currentMusic = 0;
                            }
                            break;
                        case 11:
                            exitRequested = true;
                            node.frameCount = 1;
                            node.cancel();
                            break;
                    }
                }
                break;
            case 2:
                switch (stage) {
                    case 1:
                        loadFlorilegiumImages();
                        break;
                    case 2:
                        hintVisible = false;
                        break;
                    case 3:
                        if (soundOn) {
                            releaseSound(currentMusic);
                            loadAndPlayMusic(7, -1);
                        } else {
                            releaseSound(currentMusic);
                            currentMusic = 7;
                        }
                        break;
                    case 4:
                        exitRequested = true;
                        node.frameCount = 1;
                        node.cancel();
                        break;
                }
                break;
            case 3:
                if (MODE_NONE == MODE_PAUSE) {
                    switch (stage) {
                        case 8:
                            loadTitleAssets();
                            break;
                        case 9:
                            loadSystemButtons();
                            if (soundOn) {
                                releaseSound(currentMusic);
                                loadAndPlayMusic(0, -1);
                            } else {
                                releaseSound(currentMusic);
                                currentMusic = 0;
                            }
                            break;
                        case 10:
                            exitRequested = true;
                            node.frameCount = 1;
                            node.cancel();
                            break;
                    }
                }
                // In play mode this sequence sets the exit flag and frameCount on separate steps
                // and never calls cancel.
                if (MODE_NONE == MODE_PLAY) {
                    switch (stage) {
                        case 3:
                            exitRequested = true;
                            break;
                        case 4:
                            node.frameCount = 1;
                            break;
                    }
                }
                break;
            case 4:
                switch (stage) {
                    case 9:

                        syncRecordStore(true, 0);

                        break;
                    case 10:
                        loadInterfaceImages();
                        loadPortImages();
                        break;
                    case 11:
                        if (soundOn) {
                            releaseSound(currentMusic);
                            loadAndPlayMusic(1, -1);
                        } else {
                            releaseSound(currentMusic);
                            currentMusic = 1;
                        }
                        break;

                    case 12:
                        exitRequested = true;
                        node.frameCount = 1;
                        node.cancel();
                        break;
                }
                break;
        }
        ++stage;
        if (node.frameCount == 2) {
            return;
        }

    }

    static void updateMenuPanel(SceneNode node) {
        // Two options in cursor slot 4 that wrap around. Either of two keys confirms.
        cycleCursor(4, 2, isKeyPressed(258), isKeyPressed(16388), isKeyPressed(264224) | isKeyPressed(262144), true);
        if (!armorButton.opened) {
            armorButton.open();
            armorButton.setPosition(88, 104);
        }

        // hoverIndex is only 0 or 1 on the frame where select was pressed. On any other frame it
        // is -1 and neither case runs.
        switch (hoverIndex) {
            case 0:
                node.dismiss();
                node.frameCount = 2;
                // Clears this node's own cursor slot, so the menu opens on its first option next
                // time.
                cursorPositions[node.fpIndex] = 0;
                armorButton.setState(4);
                armorButton.opened = false;
                node.setBounds(-1, -1, -1, -1);
                break;
            case 1:
                node.dismiss();
                node.frameCount = 1;
                cursorPositions[node.fpIndex] = 0;
                armorButton.setState(4);
                node.setBounds(-1, -1, -1, -1);
                break;
        }

        // The back key closes the panel the same way as option 0.
        if (isKeyPressed(524288)) {
            node.dismiss();
            node.frameCount = 2;
            cursorPositions[node.fpIndex] = 0;
            armorButton.setState(4);
            armorButton.opened = false;
            node.setBounds(-1, -1, -1, -1);
        }
    }

    static void cancelAction(SceneNode node) {
        if (isKeyPressed(524288)) {
            node.frameCount = 0;
            node.dismiss();
        }
    }

    static void closeAction(SceneNode node) {
        if (isKeyPressed(524288)) {
            node.frameCount = 0;
            node.dismiss();
        }
    }

    static void drawKeyScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);
        buttonConfirm.paintAnchored(backBuffer, 88, 104, 17);
        drawWrappedText(graphics, 3055, 88, 84, 17, 16777215, 7, 0);
        keySprite.paintAnchored(graphics, 175, 207, 0);
    }

    static void drawFailScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);
        buttonConfirm.paintAnchored(backBuffer, 88, 104, 17);
        drawWrappedText(graphics, 3054, 88, 84, 17, 16777215, 7, 0);
        keySprite.paintAnchored(graphics, 175, 207, 0);
    }

    /**
     * 显示菜单选择面板
     */
    static void drawMenuPanel(Graphics graphics, SceneNode node) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);
        armorButton.paint(graphics, 0, 0 + scrollY);
        // Centres two option lines on y = 104. With a line height of 16, (−32 >> 2) = −8, so the
        // options sit at 96 and 112 and the title at 80.
        int l = 104 + (-2 * Callback.lineHeight >> 2);
        int colorA = 16777215;
        int dA = 0;
        drawStringResource(graphics, node.imageIndex, 88, l - Callback.lineHeight, 17, colorA);

        // The option under the cursor uses the first colour and the other option uses the second.
        if (cursorPositions[node.fpIndex] == 0) {
            int colorFirst = 16777215;
            int colorSecond = 16768274;
            drawStringResource(graphics, 2807, 88, l, 17, colorFirst);
            drawStringResource(graphics, 2808, 88, l + Callback.lineHeight, 17, colorSecond);

        } else {
            int colorFirst = 16768274;
            int colorSecond = 16777215;
            drawStringResource(graphics, 2807, 88, l, 17, colorFirst);
            drawStringResource(graphics, 2808, 88, l + Callback.lineHeight, 17, colorSecond);
        }
        // While the button is open, the node's last bound is set to the panel fill colour.
        if (armorButton.opened) {
            node.setBounds(-1, -1, -1, 470887);
        }
    }

    static void updateConfirmPanel(SceneNode node) {
        cycleCursor(4, 2, isKeyPressed(258), isKeyPressed(16388), isKeyPressed(264224) | isKeyPressed(262144), true);
        if (!armorButton.opened) {
            armorButton.open();
            armorButton.setPosition(88, 104);
        }

        // Before the title assets load, item, sprite, level and interface images are all released
        // so their memory is free first.
        if (isKeyPressed(1048575)) {
            initLoadingSprites();
            node.frameCount = 2;
            node.dismiss();
            activeDialog = null;
            // Progress is reset only when the first cleared flag is 0.
            if (clearedFlags[0] == 0) {
                resetProgress();
            }
            releaseItemImages();
            clearSprites();
            releaseLevelImages();

            if (interfaceImage != null) {
                interfaceImage = null;
                interfaceSprite = null;
            }

            fadingOut = true;
            loadTitleAssets();
            // Opens the same type 29 overlay as step 4 of runStepHandler.
            overlayScreen = SceneNode.acquire();
            overlayScreen.setType(29);
            overlayScreen.visible = true;
            overlayScreen.needsReset = true;
            if (soundOn) {
                releaseSound(currentMusic);
                loadAndPlayMusic(0, -1);
            } else {
                releaseSound(currentMusic);
                currentMusic = 0;
            }
            // Moves to state 6, as the end of the intro sequence does.
            changeState((byte) 6);
        }
    }

}
