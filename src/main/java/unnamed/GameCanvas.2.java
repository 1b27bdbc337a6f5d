package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-level drawing and update code for the title, level select, stage select, result, piece
 * grid and score screens, plus the closing wipe. All state is static and shared between the paint
 * and update passes.
 */
public final class GameCanvas extends Canvas implements Runnable, Metrics {
  static ModelData menu = null;
  static LevelData[] slots = new LevelData[20];
  static int[][] levelData2;
  static int[] stateValues;
  static LevelData cachedSprite = null;
  static LevelData currentSlot = null;
  static byte[] animBytes;
  static Graphics backBuffer = null;
  static long startTime = 0L;
  static boolean flashing = false;
  static int frame = 0;
  static ModelData interfaceSprite = null;
  static ModelData resultBackground = null;
  static ModelData buttonDown = null;
  static ModelData overlaySprite = null;
  static ModelData buttonUp = null;
  static ModelData buttonConfirm = null;
  static byte prevKey = 0;
  static Image backgroundImage2 = null;
  static ModelData armorButton = null;
  static ModelData ornamentSprite = null;
  static ModelData buttonWidget = null;
  static ModelData activeHud = null;
  static Image loadingImage = null;
  static boolean cloudsVisible = false;
  static Image linkImage = null;
  static Image keyImage = null;
  static ModelData keySprite = null;
  static Image bgImage = null;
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
  static ModelData armorSprite2 = null;
  static ModelData armorSprite3 = null;
  static ModelData armorSprite4 = null;
  static ModelData armorSprite5 = null;
  static Image portBgImage = null;
  static ModelData leftPlayer = null;
  static ModelData fProtagonistSprite = null;
  static Image endImage = null;
  static int[][] levelTable;
  static int[][] levelLayer9;
  static int currentLevel2 = 0;
  static int skyOffsetY = -10;
  static int leftOffsetX = -150;
  static int rightOffsetX = 150;
  static int bottomOffset = 30;
  static int animTimer = 0;
  static int animTick = 0;
  static int progressTicks = 0;
  static boolean progressDone = false;
  static int[] costs = {costFirst, costSecond};
  static int killCount = 0;
  static int deathCount = 0;
  static int coinCount = 0;
  static int bonusCount = 0;
  static int levelScore = 0;
  static int[] scores;
  static boolean menuIdle = true;
  static int rowIndex = 0;
  static byte gameState = 0;
  static int burstHeight = 0;
  static int menuStep = 0;
  static int[] clearedFlags;
  static int[] choiceFlags;
  static int playTime = 0;
  static int enemyCount = 0;
  static int blinkCounter = 0;
  static int[] cursorPositions = new int[17];
  static Image splashImage;
  static ModelData dialogPanel;
  static short inputCode = -1;

  /**
   * Builds three sprites from the same loading image, each with a different third argument, all
   * centred on the 176x208 screen at (88, 156).
   */
  static void initLoadingSprites(){
    try {
      if (loadingImage == null) {
        // The image is loaded only once and kept across calls. A load failure is swallowed, so the
        // sprites below may get a null image.
        loadingImage = Image.createImage("/loading.png");
      }
    } catch (Exception unused) {
    }
    ornamentSprite = new ModelData(1, 1, 1, loadingImage, false);
    ornamentSprite.setPosition(88, 156);

    buttonWidget = new ModelData(1, 1, 0, loadingImage, false);
    buttonWidget.setPosition(88, 156);

    activeHud = new ModelData(1, 1, 2, loadingImage, false);
    activeHud.setPosition(88, 156);
  }

  /**
   * Loads the title images. A failure in any one skips the rest of the try block, and the sprites
   * below are built anyway with whatever images loaded.
   */
  private static void loadTitleAssets(){
    try {
      backgroundImage2 = Image.createImage("/Main_Bg.png");
      splashImage = Image.createImage("/splashAnim");
      linkImage = Image.createImage("/link"); 

      keyImage = Image.createImage("/key.png");
    } catch (Exception unused) {}
    keySprite = new ModelData(30, 30, -1, keyImage, false);

    
    // The dialog panel is built from the splash image with the fourth argument set to true, unlike
    // the other sprites here, and starts in state 0.
    dialogPanel = new ModelData(2, 2, 0, splashImage, true);
    dialogPanel.setState(0);
  }

  /**
   * Puts the slide-in offsets back to their field initialisers, so the animation replays from
   * off-screen.
   */
  private static void resetSlide(){
    animTimer = 0;
    skyOffsetY = -10;
    leftOffsetX = -150;
    rightOffsetX = 150;
    bottomOffset = 30;
    animTick = 0;
  }

  /**
   * Draws the backdrop that is shared with the level and stage select screens. It clears the whole
   * 176x208 screen first, so it must run before any overlay.
   */
  static void drawTitleScreen(Graphics graphics){
 
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    // Anchor 20 is TOP|LEFT.
    graphics.drawImage(bgImage, 0, 0, 20);
 
    graphics.setColor(470887);
    graphics.fillRect(15, 160, 153, 42);
    graphics.drawImage(portBgImage, 28, 11, 20);

 
    // Level 0 uses one portrait sprite and any other level uses the second one, at a slightly
    // different offset.
    if (currentLevel2 == 0) {
      leftPlayer.draw(graphics, 28, 11, 0);
    } else {
      fProtagonistSprite.draw(graphics, 25, 19, 0);
    }
    armorButton.draw(graphics, 5, 2, 5);

   
    // Three rows spaced 51 px apart at y = 27, 78 and 129, using frames 7, 10 and 13.
    for (int i = 0; i < 3; i++) {
      armorSprite2.draw(graphics, 140, 27 + 51 * i, 7 + 3 * i);
    }
  }

  /**
   * Same backdrop as the title screen, then either the blinking hint or the highlighted row, then
   * the counter and soft-key icons.
   */
  static void drawLevelSelect(Graphics graphics){
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(bgImage, 0, 0, 20);
    graphics.setColor(470887);
    graphics.fillRect(15, 160, 153, 42);
    graphics.drawImage(portBgImage, 28, 11, 20);
    if (currentLevel2 == 0) {
      leftPlayer.draw(graphics, 28, 11, 0);
    } else {
      fProtagonistSprite.draw(graphics, 25, 19, 0);
    }
    armorButton.draw(graphics, 5, 2, 5);

    for (int i = 0; i < 3; i++) {
      armorSprite2.draw(graphics, 140, 27 + 51 * i, 7 + 3 * i);
    }
    // The hint branch is taken when the clouds are hidden, or when neither the first cleared flag
    // nor piece 1 of level 0 is set. Otherwise the selected row is highlighted, unless the
    // previous key was 29.
    if (clearedFlags[0] != 1 && levelTable[0][1] != 1 || !cloudsVisible) {
      if (levelTable[currentLevel2][1] <= 0) {
        // blinking hint text
        blinkCounter++;
        // Blink cycle: the counter runs 1 to 19 with the text shown, 20 to 24 with it hidden, and
        // 25 shows it once before the counter resets. The hint is visible for 20 out of every 25
        // frames.
        if (blinkCounter < 20 || blinkCounter % 25 == 0) {
          // Anchor 17 is TOP|HCENTER, so the text is centred on x = 95.
          drawWrappedText(graphics, 2953, 95, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 17, 16777215, 11, 0);
        }
        if (blinkCounter == 25) {
          blinkCounter = 0;
        }
      }
    } else if (prevKey != 29) {
      if (rowIndex == 0) {
        // Negative coordinates are passed for the highlight. The row offset -27 - 51 * rowIndex
        // mirrors the row positions drawn above.
        armorSprite3.draw(graphics, -140, -27);
        armorSprite3.forceRedraw = true;
        paintText(graphics, 20, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
      } else if (rowIndex == 1) {
        armorSprite4.draw(graphics, -140, -27 - 51 * rowIndex);
        armorSprite4.forceRedraw = true;
        paintText(graphics, 20, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
      } else if (rowIndex == 2) {
        armorSprite5.draw(graphics, -140, -27 - 51 * rowIndex);
        armorSprite5.forceRedraw = true;
        paintText(graphics, 20, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
      }
      armorSprite2.draw(graphics, -140, -27 - 51 * rowIndex);
      // The highlight sprites set forceRedraw after drawing, so they are repainted on the next
      // frame as well.
      armorSprite2.forceRedraw = true;
    }
    // Anchor 36 is BOTTOM|LEFT.
    interfaceSprite.draw(graphics, 78, 198, 36);
    drawNumber(graphics, 0, false, LevelData.levelStats[currentLevel2][5], 88, 193, 20);
    // Until the first level is cleared or piece 1 of level 0 is set, only the left soft-key icon
    // is shown.
    if (clearedFlags[0] == 0 && levelTable[0][1] == 0) {
      keySprite.draw(graphics, 0, 207, 1);
    } else {
      keySprite.draw(graphics, 0, 207, 2);
      keySprite.draw(graphics, 175, 207, 3);
    }
    // Effects are painted only for levels other than 1 whose pieces 0 and 1 are set, piece 2 is
    // not, and the first level is not marked cleared.
    if (currentLevel2 != 1 && levelTable[currentLevel2][0] == 1 && levelTable[currentLevel2][1] == 1 && levelTable[currentLevel2][2] == 0 && clearedFlags[0] != 1) {
      paintEffects(graphics);
    }
  }
  
  /**
   * Same as the level select screen, but the rows use frames 11, 14 and 17, and both soft-key
   * icons are always drawn.
   */
  static void drawStageSelect(Graphics graphics){
    
 
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(bgImage, 0, 0, 20);
 
    graphics.setColor(470887);
    graphics.fillRect(15, 160, 153, 42);
    graphics.drawImage(portBgImage, 28, 11, 20);
 
    if (currentLevel2 == 0) {
      leftPlayer.draw(graphics, 28, 11, 0);
    } else {
      fProtagonistSprite.draw(graphics, 25, 19, 0);
    }
    armorButton.draw(graphics, 5, 2, 5);

 
    for (int i = 0; i < 3; i++) {
      armorSprite2.draw(graphics, 140, 27 + 51 * i, 11 + 3 * i);
    }
    if (clearedFlags[0] == 1 || levelTable[0][1] == 1) {
      if (rowIndex == 0) {
        armorSprite3.draw(graphics, -140, -27);
        armorSprite3.forceRedraw = true;
        paintText(graphics, 20, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
      } else if (rowIndex == 1) {
        armorSprite4.draw(graphics, -140, -27 - 51 * rowIndex);
        armorSprite4.forceRedraw = true;
        paintText(graphics, 20, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
      } else if (rowIndex == 2) {
        armorSprite5.draw(graphics, -140, -27 - 51 * rowIndex);
        armorSprite5.forceRedraw = true;
        paintText(graphics, 20, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
      }
      armorSprite2.draw(graphics, -140, -27 - 51 * rowIndex);
      armorSprite2.forceRedraw = true;
    } else if (levelTable[currentLevel2][1] <= 0) {
      blinkCounter++;
      if (blinkCounter < 20 || blinkCounter % 25 == 0) {
        drawWrappedText(graphics, 2953, 95, 208 - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 17, 16777215, 11, 0);
      }
      if (blinkCounter == 25) {
        blinkCounter = 0;
      }
    }
 
    interfaceSprite.draw(graphics, 78, 198, 36);
    drawNumber(graphics, 0, false, LevelData.levelStats[currentLevel2][5], 88, 193, 20);
    keySprite.draw(graphics, 0, 207, 2);
    keySprite.draw(graphics, 175, 207, 3);
  }
  
  /**
   * Draws the level select screen underneath, then a panel with a progress bar. When the bar is
   * full, the outcome depends on the parity of the level's stats.
   */
  static void drawResultScreen(Graphics graphics, SceneNode node){
   
    // Slot 17 holds the scene whose actor is shown as the result. When this local is set to null,
    // only this frame stops drawing it.
    LevelData scene = slots[17].scene;
    drawLevelSelect(graphics);
    graphics.setColor(470887);
    graphics.fillRect(27, 65, 122, 70);
 
    buttonConfirm.draw(graphics, 0, 0);
    if (buttonConfirm.finished && !progressDone) {
      // progress bar; the outcome is decided when it is full
      progressTicks++;
      graphics.setColor(16776960);
      graphics.drawRect(50, 106, 76, 10);
      // The bar grows 7 px per tick inside a 76 px frame, so at tick 10 it is 70 px wide.
      graphics.fillRect(50, 106, 0 + progressTicks * 7, 10);
      drawWrappedText(backBuffer, 2968, 88, 104 - Metrics.lineHeight - 2, 17, 16777215, 9, 0);
      // Worked example: stats 3 + 4 + 5 = 12 is even, so the actor is skipped this frame. An odd
      // sum restarts the tick count at 0 so the actor animation can run.
      int total = LevelData.levelStats[currentLevel2][1] + LevelData.levelStats[currentLevel2][2] + LevelData.levelStats[currentLevel2][3];
      if (progressTicks == 10) {
         
        if (total % 2 == 0) {
          progressDone = true;
          scene = null;
        } else {
          progressTicks = 0;
          progressDone = true;
        }
      }
    }
    if (null != scene && buttonConfirm.finished && progressDone) {
      scene.actor.draw(graphics, 0, Metrics.lineHeight);
      if (scene.actor.state == scene.pool || scene.actor.finished) {
        progressTicks++;
        // The flash runs only for the first 7 ticks after the actor reaches its final state, and
        // only if the update pass set flashing.
        if (progressTicks < 8 && flashing) {
          flashRegion(graphics, 16777215, 16711680, 0, 0, 176, 208, 10);
        }
      }
    }
    // Tick 10 is reached either directly by the progress bar or after the actor animation. Either
    // way, the slot is cleared for good and the closing text is shown.
    if (progressTicks == 10) {
      graphics.setColor(16777215);
      slots[17].scene = null;
      drawWrappedText(backBuffer, 2966, 88, 104 - Metrics.lineHeight, 17, 16777215, 9, 0);
    }
    if (buttonConfirm.finished) {
      node.setBounds(-1, -1, -1, 470887);
    }
  }

  /**
   * Update pass for the result screen. It restarts the confirm animation until it has finished,
   * then drives the actor, and finally waits for a key to close the screen.
   */
  static void updateResultScreen(SceneNode node){
   
    LevelData scene = slots[17].scene;
    if (!buttonConfirm.finished) {
      buttonConfirm.reset();
      buttonConfirm.setPosition(88, 104);
    }
    if (null != scene && buttonConfirm.finished && progressDone) {
      // The actor is placed and switched to the alternate state only once. After that its state is
      // either the alternate or the pool state, so this block is skipped.
      if (scene.actor.state != scene.pool && scene.actor.state != scene.stateAlt) {
        scene.actor.setPosition(88, 104);
        scene.actor.setState(scene.stateAlt);
        flashing = true;
      }
      scene.actor.reset();
      if (scene.actor.finished) {
        scene.actor.setState(scene.pool);
        return;
      }
      return;
    }
    // The screen closes only after the outcome is decided. The three masks are key bits checked
    // through isKeyPressed.
    if ((isKeyPressed(262144) || isKeyPressed(524288) || isKeyPressed(2080)) && progressDone) {
      progressDone = false;
     
      resetSelection();
      progressTicks = 0;
     
      node.visible = false;
      node.cancel();
      drawMedalIcon(cursorPositions[10], currentLevel2);
      node.setBounds(-1, -1, -1, -1);
    }
  }

  /**
   * Draws the eight piece slots of the current level and then marks the slot at index gameState.
   */
  static void drawPieceGrid(Graphics graphics){
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(florilegiumBgImage, 0, 0, 20);
    int offsetX = 0;
    int offsetY = 0;
    for (int slot = 0; slot < 8; slot++) {
      int nextSlot = slot;
      // Each slot also checks the following slot to draw an extra frame. Slot 7 has no successor,
      // so it checks itself.
      if (slot < 7) {
        nextSlot++;
      }
      int px = Metrics.points[slot][0];
      int py = Metrics.points[slot][1];
      if (levelTable[currentLevel2][slot] == 0) {
        florilegiumSprite1.draw(graphics, px, py, 19);
      } else {
        florilegiumSprite1.draw(graphics, px, py, 18);
      }
      if (levelTable[currentLevel2][nextSlot] == 1) {
        florilegiumSprite1.draw(graphics, px, py, 20);
      }
      // This check does not depend on the loop index, so it redraws slot 7 in every iteration when
      // it applies.
      if (levelTable[currentLevel2][7] == 1 && costs[currentLevel2] == 1) {
        florilegiumSprite1.draw(graphics, Metrics.points[7][0], Metrics.points[7][1], 18);
      }
    }
    if (gameState == 0) {
      florilegiumSprite2.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    } else if (gameState == 1) {
      florilegiumSprite3.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    } else if (gameState == 2) {
      florilegiumSprite4.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    } else if (gameState == 3) {
      florilegiumSprite5.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    } else if (gameState == 4) {
      florilegiumSprite6.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    } else if (gameState == 5) {
      florilegiumSprite7.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    } else if (gameState == 6) {
      florilegiumSprite8.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    } else if (gameState == 7) {
      florilegiumSprite9.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    }
    // Piece 0 of both levels is set to 1 on every paint, so the first piece always counts as
    // owned.
    levelTable[0][0] = 1;
    levelTable[1][0] = 1;
    florilegiumSprite1.draw(graphics, -Metrics.points[gameState][0], -Metrics.points[gameState][1]);
    keySprite.draw(graphics, 0, 207, 1);
    keySprite.draw(graphics, 175, 207, 0);
  }
 
  /**
   * Score screen. It plays the button animation first, then counts each value up in turn, and adds
   * the level score to the running total once.
   */
  static void drawScoreBreakdown(Graphics graphics, SceneNode node){
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(bgImage, 0, 0, 20);
    LevelData scene = slots[17].scene;
    if (!buttonDown.finished) {
      buttonUp.draw(graphics, 0, 0);
      buttonDown.draw(graphics, 0, 0);
    } else {
      resultBackground.draw(graphics, 88, 104, 23);
      buttonUp.draw(graphics, 88, 104, 13);
      bonusCount = LevelData.levelStats[scene.typeIndex][1];
      int timeBonus = 0;
      // The time bonus is 40 points per unit under 180, where a unit is playTime / 10. Worked
      // example: playTime 1200 gives 120 units, so (180 - 120) * 40 = 2400. At 180 units or more
      // the bonus is 0.
      if (180 - playTime / 10 >= 0) {
        timeBonus = Math.abs(180 - playTime / 10) * 40;
      }
      if (menuIdle && buttonDown.finished) {
        // the level score is computed and added to the total only once
        if (node.step == 0) {
          node.step = -1;
          // Worked example: 5 kills, 2 hits, 10 crystals, 3 bonus and a 2400 time bonus give 500 -
          // 400 + 200 + 30 + 2400 = 2730. A negative result is clamped to 0.
          levelScore = killCount * 100 + -deathCount * 200 + coinCount * 20 + bonusCount * 10 + timeBonus;
          if (levelScore < 0) {
            levelScore = 0;
          }
          int ticks = 0;
          int nextStage = gameState;
          // a stage that was already cleared adds nothing to the total
          if (++nextStage < 8 && levelTable[currentLevel2][nextStage] == 1 && clearedFlags[currentLevel2] == 1) {
            scores[currentLevel2] = scores[currentLevel2];
          } else {
            scores[currentLevel2] += levelScore;
          }
        }
        // inputCode counts frames of the count-up. It is a short that is bumped every frame.
        inputCode++;
        // each value counts up for five frames per digit, one after the other
        int killTicks = digitCount(killCount) * 5;
        int hitTicks = digitCount(deathCount) * 5;
        int crystalTicks = digitCount(coinCount) * 5;
        int bonusTicks = digitCount(bonusCount) * 5;
        int timeTicks = digitCount(playTime / 10) * 5;
        int levelTicks = digitCount(levelScore) * 5;
        int totalTicks = digitCount(scores[currentLevel2]) * 5;
        int killShown = 0;
        int hitShown = 0;
        int crystalShown = 0;
        int bonusShown = 0;
        int timeShown = 0;
        int levelShown = 0;
        int totalShown = 0;
        if (inputCode < killTicks) {
          // Drawn right-aligned to x = 154 by shifting left one digit width per digit.
          drawDigits(backBuffer, killCount, 154 - digitCount(killCount) * Metrics.digitWidth, 50 + Metrics.lineHeight * 0, Metrics.digitWidth);
        } else {
          killShown = 1;
        }
        if (inputCode >= killTicks) {
          if (inputCode - killTicks < hitTicks) {
            drawDigits(backBuffer, deathCount, 154 - digitCount(deathCount) * Metrics.digitWidth, 50 + Metrics.lineHeight * 1, Metrics.digitWidth);
          } else {
            hitShown = 1;
          }
        }
        if (inputCode - killTicks >= hitTicks) {
          if (inputCode - killTicks - hitTicks < crystalTicks) {
            drawDigits(backBuffer, coinCount, 154 - digitCount(coinCount) * Metrics.digitWidth, 50 + Metrics.lineHeight * 2, Metrics.digitWidth);
          } else {
            crystalShown = 1;
          }
        }
        if (inputCode - killTicks - hitTicks >= crystalTicks) {
          if (inputCode - killTicks - hitTicks - crystalTicks < bonusTicks) {
            drawDigits(backBuffer, bonusCount, 154 - digitCount(bonusCount) * Metrics.digitWidth, 50 + Metrics.lineHeight * 3, Metrics.digitWidth);
          } else {
            bonusShown = 1;
          }
        }
        if (inputCode - killTicks - hitTicks - crystalTicks >= bonusTicks) {
          if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks < timeTicks) {
            drawDigits(backBuffer, playTime / 10, 154 - digitCount(playTime / 10) * Metrics.digitWidth, 50 + Metrics.lineHeight * 4, Metrics.digitWidth);
          } else {
            timeShown = 1;
          }
        }
        if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks >= timeTicks) {
          if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks - timeTicks < levelTicks) {
            drawDigits(backBuffer, levelScore, 154 - digitCount(levelScore) * Metrics.digitWidth, 50 + Metrics.lineHeight * 5, Metrics.digitWidth);
          } else {
            levelShown = 1;
          }
        }
        if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks - timeTicks >= levelTicks) {
          if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks - timeTicks - levelTicks < totalTicks) {
            drawDigits(backBuffer, scores[currentLevel2], 154 - digitCount(scores[currentLevel2]) * Metrics.digitWidth, 50 + Metrics.lineHeight * 6, Metrics.digitWidth);
          } else {
            totalShown = 1;
          }
        }
        // a key press skips the count-up
        if (isKeyPressed(262144) || isKeyPressed(2080)) {
          // Jumps the frame counter past the end of every row so that all rows are shown as final
          // values.
          inputCode = (short) (killTicks + hitTicks + crystalTicks + bonusTicks + timeTicks + levelTicks + totalTicks + 1);
          killShown = 1;
          hitShown = 1;
          crystalShown = 1;
          bonusShown = 1;
          timeShown = 1;
          levelShown = 1;
          totalShown = 1;
          menuIdle = false;
        }
        // Final values are revealed in a cascade: kills, hits, crystals and bonus require every
        // earlier row to be done. Once menuIdle is false, the block below draws them all every
        // frame.
        if (killShown != 0) {
          // Anchor 40 is BOTTOM|RIGHT, so the numbers end at x = 155.
          drawLabel(graphics, "" + killCount, 155, 50 + Metrics.lineHeight * 0, 40, 16777215);
          if (hitShown != 0) {
            drawLabel(graphics, "" + deathCount, 155, 50 + Metrics.lineHeight * 1, 40, 16777215);
            if (crystalShown != 0) {
              drawLabel(graphics, "" + coinCount, 155, 50 + Metrics.lineHeight * 2, 40, 16777215);
              if (bonusShown != 0) {
                drawLabel(graphics, "" + bonusCount, 155, 50 + Metrics.lineHeight * 3, 40, 16777215);
                if (timeShown != 0) {
                  drawLabel(graphics, "" + playTime / 10, 155, 50 + Metrics.lineHeight * 4, 40, 16777215);
                }
                if (levelShown != 0) {
                  drawLabel(graphics, "" + levelScore, 155, 50 + Metrics.lineHeight * 5, 40, 16777215);
                }
                if (totalShown != 0) {
                  drawLabel(graphics, "" + scores[currentLevel2], 155, 50 + Metrics.lineHeight * 6, 40, 16777215);
                  menuIdle = false;
                }
              }
            }
          }
        }
      }
      drawLabel(graphics, "\u51fb\u6bc1\u654c\u673a", 20, 50 + Metrics.lineHeight * 0, 36, 16777215);
      drawLabel(graphics, "\u88ab\u51fb\u4e2d", 20, 50 + Metrics.lineHeight * 1, 36, 16777215);
      drawLabel(graphics, "\u84dd\u8272\u6676\u4f53", 20, 50 + Metrics.lineHeight * 2, 36, 16777215);
      drawLabel(graphics, "\u5956\u91d1", 20, 50 + Metrics.lineHeight * 3, 36, 16777215);
      drawLabel(graphics, "\u6240\u7528\u65f6\u95f4", 20, 50 + Metrics.lineHeight * 4, 36, 16777215);
      drawLabel(graphics, "\u5173\u5361\u5f97\u5206", 20, 50 + Metrics.lineHeight * 5, 36, 16777215);
      drawLabel(graphics, "\u7d2f\u8ba1\u603b\u5206", 20, 50 + Metrics.lineHeight * 6, 36, 16777215);
      if (!menuIdle) {
        drawLabel(graphics, "" + killCount, 155, 50 + Metrics.lineHeight * 0, 40, 16777215);
        drawLabel(graphics, "" + deathCount, 155, 50 + Metrics.lineHeight * 1, 40, 16777215);
        drawLabel(graphics, "" + coinCount, 155, 50 + Metrics.lineHeight * 2, 40, 16777215);
        drawLabel(graphics, "" + bonusCount, 155, 50 + Metrics.lineHeight * 3, 40, 16777215);
        drawLabel(graphics, "" + playTime / 10, 155, 50 + Metrics.lineHeight * 4, 40, 16777215);
        drawLabel(graphics, "" + levelScore, 155, 50 + Metrics.lineHeight * 5, 40, 16777215);
        drawLabel(graphics, "" + scores[currentLevel2], 155, 50 + Metrics.lineHeight * 6, 40, 16777215);
      }
    }
    // The soft-key icons are shown once the count-up has ended or a key is held. The right icon
    // also requires the first choice flag to be set.
    if (isKeyPressed(262144) || isKeyPressed(2048) || !menuIdle) {
      keySprite.draw(graphics, 0, 207, 1);
      if (choiceFlags[0] == 1) {
        keySprite.draw(graphics, 175, 207, 7);
      }
    }
  }

  /**
   * Closing wipe for states 8 to 10. Black bars grow from the top and bottom, and state 10 also
   * shows the end image centred horizontally.
   */
  private static void drawWipeTransition(Graphics gr){
    if (gameState == 8 || gameState == 9 || gameState == 10) {
      // The bar height grows 10 per frame up to 30. Worked example: at 30 the bottom bar starts at
      // y = 278 - 150 = 128 and is 150 + menuStep tall.
      if (burstHeight < 30 && gameState != 10) {
        burstHeight += 10;
      }
      if (gameState == 10) {
        gr.setColor(0);
        gr.setClip(0, 0, 176, 208);
        gr.fillRect(0, 0, 176, 208);
        int x = (176 - endImage.getWidth()) / 2;
        gr.drawImage(endImage, x, 30, 20);
      }
      gr.setColor(0);
      if (gameState != 10) {
        gr.fillRect(0, 0, 176, burstHeight + menuStep);
      }
      // In state 10 the bar height is no longer grown, but this bottom bar is still drawn over the
      // end image.
      gr.fillRect(0, 278 - burstHeight * 5 - menuStep, 176, burstHeight * 5 + menuStep);
      int kind;
      // menuStep extends both bars by one pixel per frame, only while the current enemy row is of
      // kind 7 and its field 8 is set. The length check guards the row index before it is read.
      if (gameState == 8 && enemyCount < levelLayer9.length && (kind = levelData2[enemyCount][5]) == 7 && levelData2[enemyCount][8] == 1) {
        menuStep++;
      }
      paintGameState(gr);
    }
  }
}
