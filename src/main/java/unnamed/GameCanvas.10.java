package unnamed;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 核心渲染/状态机类，持有一堆静态字段
public final class GameCanvas extends Canvas implements Runnable, Callback {
    static SceneNode activeDialog = null;
    static SceneNode overlayScreen = null;
    static Actor baseActor = null;
    static Sprite[] slots = new Sprite[20];
    static Sprite cursorSprite;
    static int[] auxTable;
    static Sprite firstSprite = null;
    static Sprite lastSprite = null;
    static boolean stateFlag = false;
    static boolean inputFlag = false;
    static boolean drawFlag = false;
    static boolean updateFlag = false;
    static boolean loopFlag = false;
    static int counter = 0;
    static byte[] atlasData;
    static byte[] animBytes;
    static Graphics backBuffer = null;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static int number = 0;
    static boolean playRequested = false;
    static boolean dialogShown = false;
    static Image splashImage = null;
    static int scale = 1;
    static int scrollY = 0;
    static Image dialogPanel = null;
    static Actor interfaceSprite = null;
    static Actor buttonUp = null;
    static Actor buttonDown = null;
    static Actor buttonSelect = null;
    static Actor bossSprite = null;
    static Actor hintActor = null;
    static Random random = new Random();
    static DataInputStream inputStream;
    static boolean ready = false;
    static boolean active = true;
    static int[] levelData = new int[222];
    static Image backgroundImage2 = null;
    static Actor armorButton = null;
    static boolean gameStarted = false;
    static boolean fadingOut = false;
    static boolean dayMode = false;
    static int modePlay = 1;
    static int modePause = 2;
    static int launchMode = GameCanvas.defaultMode;
    static Image linkImage = null;
    static String pageUrl = "";
    static Actor keySprite = null;
    static Image characterImage = null;
    static Actor characterSprite = null;
    static Actor cloudSpriteB = null;
    static Image bgImage = null;
    static Image portBgImage = null;
    static Actor leftPlayer = null;
    static Actor rightPlayer = null;
    static int[][] levelTable;
    static int sceneStep = 0;
    static Image iconImageA = null;
    static Image iconImageB = null;
    static Image iconImageC = null;
    static Image iconImageD = null;
    static boolean flagA = false;
    static boolean flagB = false;
    static boolean flagC = false;
    static int currentLevel2 = 0;
    static int skyOffsetY = -10;
    static int leftOffsetX = -150;
    static int rightOffsetX = 150;
    static int bottomOffset = 30;
    static int animTimer = 0;
    static int animLimit = 10;
    static int animTick = 0;
    static int[] costs = {GameCanvas.firstCost, GameCanvas.secondCost};
    static int[] choiceIds;
    static boolean battleMode = false;
    static int[] clearedFlags;
    static int[] choiceFlags;
    static int lastSelection;
    static int[] textScroll = new int[100];
    static int phase = 0;
    static int[] cursorPositions = new int[17];
    static int hoverIndex = -1;
    static boolean exitRequested3;
    static int nextTextId;
    static boolean pendingReset = false;
    static Actor menuActor;
    static boolean hasReturn = false;
    static int textId;
    static boolean hasNextWave = false;
    static int currentFrame2;
    static int gameMode;
    static String[] strings;

    static void drawTitleScreen2(Graphics graphics) {
       graphics.setClip(0, 0, 176, 208);
       graphics.setColor(0);
       graphics.fillRect(0, 0, 176, 208);
       graphics.setColor(470887);
       graphics.fillRect(27, 65, 122, 70);
       armorButton.draw(graphics, 0, 0 + scrollY);
       drawText(graphics, 2849, 88, 104 - Callback.lineHeight, 17, 16777215);
    }

   static void drawHelpScreen(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.setColor(470887);
      graphics.fillRect(27, 65, 122, 70);
      armorButton.draw(graphics, 0, 0 + scrollY);
      drawText(graphics, 2850, 88, 104 - Callback.lineHeight, 17, 16777215);
   }

   static void drawResultScreen(Graphics gfx) {
      gfx.setColor(470887);
      gfx.fillRect(27, 65, 122, 70);
      armorButton.draw(gfx, 0, 0 + scrollY);
      drawText(gfx, 3047, 88, 104 - Callback.lineHeight, 17, 0xffffff);
      drawText(gfx, 3048, 88, 104, 17, 0xffffff);
   }

   static void updatePlayMenu(SceneNode node) {
      SceneNode firstChild = node.children[0];
      if (!armorButton.playing) {
         armorButton.update();
         armorButton.setPosition(88, 104);
      }

      if (isKeyPressed(1048575)) {
         if (choiceFlags[1] == 1) {
            playRequested = true;
            node.close();
            changeState((byte)10);
         } else {
            gameMode = 5;
            firstChild.open();
         }
      }

   }

   static void updateSlotMenu(SceneNode node) {
      boolean confirmed = false;
      node.state = 0;
      if (node.keys != null) {
         int previous = cursorPositions[node.cursorSlot];
         // previous is read before the switch so that a change made by cycleCursor or
         // setSlotFromNode can be seen as a move down (state 5) or a move up (state 4).
         int current = 0;
         switch(phase) {
         case 0:
            current = cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(node.keys[0]), isKeyPressed(node.keys[1]), isKeyPressed(node.keys[2]), node.wraps);
            confirmed = isKeyPressed(524288);
            break;
         case 1:
         default:
            break;
         case 2:
            setSlotFromNode(node);
            current = cursorPositions[node.cursorSlot];
            confirmed = SceneNode.actionLatch2;
         }

         if (exitRequested3) {
            // On exit, scrollTop is put so that the cursor row lands just past the visible window,
            // or at 0 when the cursor is within the first visibleRows rows; for example current 7
            // with visibleRows 5 gives scrollTop 2.
            node.scrollTop = current >= node.visibleRows ? current - node.visibleRows : 0;
            node.state = 6;
            return;
         }

         if (current > previous) {
            if (node.cursorItem != null) {
               node.cursorItem = node.cursorItem.next;
            }

            // The window scrolls by one row only when the cursor moves past its bottom, and
            // topItem follows it so that the linked list stays in step with scrollTop.
            if (cursorPositions[node.cursorSlot] - node.scrollTop >= node.visibleRows) {
               ++node.scrollTop;
               if (node.topItem != null) {
                  node.topItem = node.topItem.next;
               }
            }

            node.state = 5;
            return;
         }

         if (current < previous) {
            if (node.cursorItem != null) {
               node.cursorItem = node.cursorItem.prev;
            }

            // When the cursor moves above the top row, the window moves up one row and topItem
            // goes back with it.
            if (cursorPositions[node.cursorSlot] < node.scrollTop) {
               --node.scrollTop;
               if (node.topItem != null) {
                  node.topItem = node.topItem.prev;
               }
            }

            node.state = 4;
            return;
         }

         // A hover selection counts only when the cursor did not move this tick, because each move
         // returns early.
         if (hoverIndex >= 0) {
            node.selection = hoverIndex;
            return;
         }
      }

      // A node without keys can still be closed by a confirm, and that sets state -1.
      if (confirmed) {
         node.state = -1;
      }

   }

   static void updateExitPrompt(SceneNode node) {
      cycleCursor(node.cursorSlot, 4, isKeyPressed(284692), isKeyPressed(1290), isKeyPressed(264224), false);
      if (isKeyPressed(262144)) {
         pageUrl = "http://portal.example/g/s?aid=g_cp_adver&series=N7610";
         if (hasNextWave) {
            releaseSound(currentFrame2);
         }

         changeState((byte)14);
      } else if (isKeyPressed(524288)) {
         if (hasNextWave) {
            releaseSound(currentFrame2);
            loadAndPlayMusic(0, -1);
         } else {
            releaseSound(currentFrame2);
            currentFrame2 = 0;
         }

         node.close();
      }

   }

   static void drawConfirmDialog(Graphics gfx) {
      fillClippedRect(gfx, 0, 0, 0, 176, 208);
      drawWrappedText(gfx, 2951, 88, 104 - Callback.lineHeight, 65, 0xffffff, 7, 0);
      drawStringColored(gfx, "是", 5, 203, 36, 0xffffff);
      drawStringColored(gfx, "否", 171, 203, 40, 0xffffff);
   }

   static void updateConfirmPrompt(SceneNode node) {
      if (!armorButton.playing) {
         armorButton.update();
         armorButton.setPosition(88, 104);
      }

      if (isKeyPressed(1048575)) {
         node.close();
         activeDialog = null;
         changeState((byte)10);
      }

   }

   static void updateGameFlow(SceneNode node) {
      SceneNode slotChild = node.children[0];
      SceneNode textChild = node.children[1];
      SceneNode promptChild = node.children[2];
      SceneNode waitChild = node.children[4];
      SceneNode messageChild = node.children[6];
      if (textChild.state == -1) {
         dialogShown = true;
         textChild.state = 0;
      }

      if (!buttonDown.playing) {
         buttonDown.update();
         buttonDown.setPosition(88, 104);
         bossSprite.update();
         bossSprite.setPosition(88, 104);
      }

      buttonSelect.update();
      if (promptChild.state == 1) {
         waitChild.shown = true;
         promptChild.messageId = -1;
         promptChild.state = 0;
      } else if (promptChild.state == 2) {
         promptChild.state = 0;
         promptChild.close();
         return;
      }

      // messageId -1 with the wait child hidden means the prompt was answered, so everything is
      // torn down and the title screen is rebuilt. A cleared first level keeps its progress, and
      // any other case resets it.
      if (promptChild.messageId == -1 && !waitChild.shown) {
         initLoadingSprites();
         activeDialog.close();
         activeDialog = null;
         if (clearedFlags[0] == 0) {
            resetProgress();
         }

         // Images and sprites are freed before loadTitleAssets, so the old and the new assets are
         // never held at the same time.
         releaseItemImages();
         clearSprites();
         releaseLevelImages();
         if (dialogPanel != null) {
            dialogPanel = null;
            interfaceSprite = null;
         }

         fadingOut = true;
         loadTitleAssets();
         overlayScreen = SceneNode.acquire();
         overlayScreen.load(29);
         overlayScreen.shown = true;
         overlayScreen.blocking = true;
         // With music on, the current sound is freed and track 0 loops (-1). With music off, the
         // sound is only freed and currentFrame2 is set to 0.
         if (hasNextWave) {
            releaseSound(currentFrame2);
            loadAndPlayMusic(0, -1);
         } else {
            releaseSound(currentFrame2);
            currentFrame2 = 0;
         }

         changeState((byte)6);
      } else {
         // The chosen row is stored in cursorPositions[1], and drawLevelSelect reads it to light
         // up the selected button.
         cursorPositions[1] = cycleCursor(node.cursorSlot, 6, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(264224), true);
         if (hoverIndex >= 0) {
            switch(hoverIndex) {
            case 0:
               if (choiceFlags[0] == 0) {
                  changeState((byte)25);
                  showDialog(27, 0, 0, 176, 208);
               } else {
                  node.dispose();
                  setGameMode(1);
               }
               break;
            case 1:
               if (choiceFlags[0] == 0) {
                  changeState((byte)25);
                  showDialog(27, 0, 0, 176, 208);
               }

               // Item 1 leads to mode 6 only when choice 0 is done and choice 1 is not; with both
               // done, a message is shown instead, and promptChild.state 2 closes the prompt on
               // the next tick.
               if (choiceFlags[1] == 0 && choiceFlags[0] == 1) {
                  node.dispose();
                  setGameMode(6);
               }

               if (choiceFlags[1] == 1 && choiceFlags[0] == 1) {
                  clearPromptSprites();
                  nextTextId = 3046;
                  messageChild.open();
                  promptChild.state = 2;
               }
               break;
            case 2:
               activeDialog.close();
               activeDialog = null;
               changeState((byte)10);
               break;
            case 3:
               // -1 leaves the slot child with no row selected when it opens.
               cursorPositions[6] = -1;
               slotChild.open();
               break;
            case 4:
               lastSelection = layoutText(getString(2938), 156, 188);
               setSlot(0, lastSelection);
               textChild.open();
               cursorPositions[textChild.cursorSlot] = 0;
               break;
            case 5:
               promptChild.messageId = 2991;
               promptChild.open();
            }
         }

         if (isKeyPressed(524288)) {
            activeDialog.close();
            activeDialog = null;
            changeState((byte)10);
         }

      }
   }

   static void updatePromptDialog() {
      if (isKeyPressed(262144)) {
         pageUrl = "http://portal.example/g/s?aid=g_cp_adver&series=N7610";
         overlayScreen.dispose();
         overlayScreen = null;
         changeState((byte)14);
      } else if (isKeyPressed(524288)) {
         active = false;
      }

   }

   static void updateOptions(SceneNode node) {
      cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(16388), isKeyPressed(258), false, true);
      if (isKeyPressed(524288)) {
         cursorPositions[6] = 0;
         armorButton.setAnimation(4);
         node.close();
      } else if (isKeyPressed(264224)) {
         if (cursorPositions[6] == 0) {
            hasNextWave = true;
            cursorPositions[6] = 0;
            armorButton.setAnimation(4);
            node.close();
         } else {
            hasNextWave = false;
            cursorPositions[6] = 0;
            armorButton.setAnimation(4);
            node.close();
         }
      }

      // This runs on every tick, not only on a confirm, so the music follows hasNextWave for as
      // long as the options screen is open.
      if (hasNextWave) {
         loadAndPlayMusic(currentFrame2, -1);
      } else {
         stopMusic();
      }

   }

   /**
    * This clears the progress of currentLevel2 only, then restores the start values: stat 4 of
    * level 0 is set to 5 and the first entry of both levels is unlocked. The result is written at
    * once with syncRecordStore.
    */
   private static void resetProgress() {
      for(int i = 0; i < 8; ++i) {
         levelTable[currentLevel2][i] = 0;
      }

      for(int i = 0; i < 7; ++i) {
         Sprite.levelStats[currentLevel2][i] = 0;
      }

      choiceIds[currentLevel2] = 0;

      for(int i = 0; i < 2; ++i) {
         clearedFlags[i] = 0;
      }

      battleMode = false;
      Sprite.levelStats[0][4] = 5;
      levelTable[0][0] = 1;
      levelTable[1][0] = 1;
      cursorPositions[11] = 0;
      syncRecordStore(true, 0);
   }

   static void updateSaveSlot(SceneNode node) {
      SceneNode messageChild = node.children[0];
      // Slot 4 is cycled over 2 items with up and down swapped against the node's own cursor on
      // the next line.
      cycleCursor(4, 2, isKeyPressed(258), isKeyPressed(16388), isKeyPressed(264224) | isKeyPressed(262144), true);
      if (!armorButton.playing) {
         armorButton.update();
         armorButton.setPosition(88, 104);
      }

      cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(16388), isKeyPressed(258), false, true);
      if (isKeyPressed(524288)) {
         cursorPositions[node.cursorSlot] = 1;
         node.close();
      } else if (isKeyPressed(264224)) {
         // Only rows 0 and 1 are save slots. Any other row simply closes the node and leaves
         // cursorPositions set to 1.
         if (cursorPositions[node.cursorSlot] != 0 && cursorPositions[node.cursorSlot] != 1) {
            cursorPositions[node.cursorSlot] = 1;
            node.close();
            armorButton.setAnimation(4);
            node.setRect(-1, -1, -1, -1);
         } else {
            // The chosen slot index is used directly as the row into levelTable,
            // Sprite.levelStats, choiceIds and costs, so it must stay 0 or 1.
            for(int i = 0; i < 8; ++i) {
               levelTable[cursorPositions[node.cursorSlot]][i] = 0;
            }

            for(int i = 0; i < 7; ++i) {
               Sprite.levelStats[cursorPositions[node.cursorSlot]][i] = 0;
            }

            choiceIds[cursorPositions[node.cursorSlot]] = 0;
            if (cursorPositions[node.cursorSlot] == 0) {
               if (clearedFlags[0] == 1) {
                  clearedFlags[0] = 1;
               } else {
                  clearedFlags[0] = 0;
               }
            }

            // A cost of 0 is raised to 1. Nonzero costs are left as they are.
            if (costs[cursorPositions[node.cursorSlot]] == 0) {
               costs[cursorPositions[node.cursorSlot]] = 1;
            }

            // A cleared slot starts with stat 4 at 3, unlike resetProgress, which sets 5 for level
            // 0.
            Sprite.levelStats[cursorPositions[node.cursorSlot]][4] = 3;
            Sprite.levelStats[cursorPositions[node.cursorSlot]][0] = 0;
            levelTable[0][0] = 1;
            levelTable[1][0] = 1;
            syncRecordStore(true, 0);
            nextTextId = 2990;
            messageChild.open();
            if (cursorPositions[node.cursorSlot] == 0) {
               cursorPositions[node.cursorSlot] = 0;
            } else {
               cursorPositions[node.cursorSlot] = 1;
            }

            armorButton.setAnimation(4);
            node.setRect(-1, -1, -1, -1);
         }
      }

   }

   static void updateSelectTwo(SceneNode node) {
      SceneNode firstChild = node.children[0];
      SceneNode secondChild = node.children[1];
      if (!buttonDown.playing) {
         buttonDown.update();
         buttonDown.setPosition(88, 104);
         bossSprite.update();
         bossSprite.setPosition(88, 104);
      }

      buttonSelect.update();
      cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(16388), isKeyPressed(258), false, true);
      // Back closes the node. Select on row 0 or row 1 opens a child and returns. Select on any
      // other row falls through and also closes the node.
      if (!isKeyPressed(524288)) {
         if (!isKeyPressed(264224)) {
            return;
         }

         if (cursorPositions[node.cursorSlot] == 0) {
            cursorPositions[6] = 1;
            firstChild.open();
            return;
         }

         if (cursorPositions[node.cursorSlot] == 1) {
            cursorPositions[node.cursorSlot] = 2;
            secondChild.open();
            return;
         }
      }

      node.close();
   }

   private static void releaseSprites2() {
      for(int i = 0; i < 20; ++i) {
         // Each of the 20 slot heads stays in place and only its chain is released, so slots[i]
         // must not be null here.
         for(Sprite sprite = slots[i].next; sprite != null; sprite = sprite.next) {
            sprite.release();
         }

         slots[i].next = null;
      }

      releaseListSprites();
   }

   private static void releaseListSprites() {
      for(Sprite sprite = cursorSprite.next; sprite != null; sprite = sprite.next) {
         sprite.release();
      }

      cursorSprite.next = null;
   }

   static void drawLevelSelect(Graphics graphics, SceneNode node) {
      // The footer is drawn once after a text child finishes, then the flag is cleared.
      if (dialogShown) {
         drawPlayFooterPart(graphics);
         dialogShown = false;
      }

      if (!buttonDown.playing) {
         bossSprite.draw(graphics, 0, 0);
         buttonDown.draw(graphics, 0, 0);
      } else {
         buttonUp.drawFrame(graphics, 88, 104, 23);
         int selected = cursorPositions[1];
         int frame = 3;
         int y = 40;

         // Rows are 25 pixels apart starting at y 40. The highlighted frame is the normal frame
         // plus 6; for example, item 1 uses frame 4, or frame 10 when it is selected.
         for(int item = 0; item < node.itemCount; y += 25) {
            if (item == 0) {
               bossSprite.drawFrame(graphics, 88, 104, 13);
            }

            if (selected == item) {
               buttonUp.drawFrame(graphics, 88, y, frame + 6);
               // The negated offsets put the selection sprite at (88, y).
               buttonSelect.draw(graphics, -88, -y);
            } else {
               buttonUp.drawFrame(graphics, 88, y, frame);
            }

            ++item;
            ++frame;
         }
      }

      ++animTimer;
      keySprite.drawFrame(graphics, 0, 207 + bottomOffset, 1);
      keySprite.drawFrame(graphics, 175, 207 + bottomOffset, 0);
   }

   static void drawPlayFooter(Graphics graphics) {
      fillClippedRect(graphics, 0, 0, 0, 176, 208);
      graphics.drawImage(linkImage, 88, 0, 17);
   }

   static void drawSceneWithSprite(Graphics gfx, SceneNode node) {
      gfx.setClip(0, 0, 176, 208);
      gfx.drawImage(backgroundImage2, 0, 0, 20);
      menuActor.draw(gfx, -88, -190);
      menuActor.drawFrame(gfx, 88, 190, 3 + cursorPositions[node.cursorSlot]);
   }

   static void drawCurrentScene(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      ++animTick;
      // In day mode the panels slide in for animLimit ticks. With a limit of 10, the left panel
      // moves from -150 to 0 and the right from 150 to 0 in steps of 15, the footer goes from 30
      // to 0, and the sky goes from -10 to 0.
      if (dayMode) {
         ++animTimer;
         if (animTimer <= animLimit) {
            ++skyOffsetY;
            leftOffsetX += 15;
            rightOffsetX -= 15;
            bottomOffset -= 3;
         }
      }

      graphics.drawImage(bgImage, 0, 0, 20);
      graphics.fillRect(57, 7 + skyOffsetY, 130, 30);
      cloudSpriteB.drawFrame(graphics, 86, 31 + skyOffsetY, 7);
      armorButton.drawFrame(graphics, 88, 20 + skyOffsetY, 0);
      int height = characterImage.getHeight();
      graphics.drawImage(portBgImage, 7 + leftOffsetX, 45, 20);
      leftPlayer.drawFrame(graphics, 7 + leftOffsetX, 45, 0);
      characterSprite.drawFrame(graphics, 7 + leftOffsetX, 146 + (height >> 2), 1);
      armorButton.drawFrame(graphics, 42 + leftOffsetX, 120, 3);
      graphics.drawImage(portBgImage, 98 + rightOffsetX, 45, 20);
      rightPlayer.drawFrame(graphics, 99 + rightOffsetX, 45, 0);
      characterSprite.drawFrame(graphics, 169 + rightOffsetX, 146 + (height >> 2), 0);
      armorButton.drawFrame(graphics, 133 + rightOffsetX, 120, 3);
      // After the slide-in, the cloud marker sits over the left panel (x 7) or the right one (x
      // 98), following cursorPositions[9].
      if (animTimer > animLimit) {
         cloudSpriteB.draw(graphics, cursorPositions[9] == 0 ? -7 : -98, -45);
         cloudSpriteB.done = true;
      }

      int textIndex;
      if (cursorPositions[9] == 0) {
         textIndex = 2995;
      } else {
         textIndex = 2996;
      }

      String text = strings[textIndex];
      // The marquee wraps after text.length()*5 scroll units; for example, a 20-character string
      // restarts at 100.
      if (textScroll[0] == text.length() * 5) {
         textScroll[0] = 0;
      }

      // shadow first, then the white text on top
      drawScrollingText(graphics, textIndex, 1, Callback.marqueeX + 1, Callback.marqueeY, Callback.marqueeWidth, 20, 0, 0, 0, textScroll[0]);
      drawScrollingText(graphics, textIndex, 0, Callback.marqueeX, Callback.marqueeY, Callback.marqueeWidth, 20, 0xffffff, 0, 0, textScroll[0]);
      keySprite.drawFrame(graphics, 0, 207 + bottomOffset, 1);
      keySprite.drawFrame(graphics, 175, 207 + bottomOffset, 0);
   }

   static void updateItemMenu(SceneNode node) {
      SceneNode textChild = node.children[1];
      SceneNode promptChild = node.children[4];
      SceneNode optionsChild = node.children[5];
      SceneNode eventChild = node.children[6];
      menuActor.update();
      if (textChild.state == -1) {
         textChild.state = 0;
      }

      if (promptChild.state == 1) {
         promptChild.state = 0;
         promptChild.close();
         changeState((byte)18);
      } else {
         int previous = cursorPositions[node.cursorSlot];
         // hoverIndex is read after cycleCursor, so it shows the result of this tick's input.
         int current = cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(4112), isKeyPressed(1032), isKeyPressed(264224), true);
         switch(hoverIndex) {
         case 0:
            if (levelData[15] == 1) {
               activeDialog = SceneNode.acquire();
               activeDialog.load(13);
               activeDialog.blocking = true;
               activeDialog.open();
               setPendingState((byte)4);
            } else {
               initLoadingSprites();
               node.state = -1;
               sceneStep = 0;
               pendingReset = true;
               gameStarted = true;
               flagA = false;
               flagB = false;
               flagC = false;
               node.finish();
            }
            break;
         case 1:
            node.children[0].open();
            cursorPositions[textChild.cursorSlot] = 0;
            break;
         case 2:
            optionsChild.open();
            break;
         case 3:
            eventChild.open();
            reportEvent(10);
            break;
         case 4:
            eventChild.open();
            reportEvent(12);
            break;
         case 5:
            lastSelection = layoutText(getString(2938), 156, 188);
            setSlot(0, lastSelection);
            node.children[1].open();
            cursorPositions[textChild.cursorSlot] = 0;
            break;
         case 6:
            lastSelection = layoutParagraph(getString(2950), 156, 1);
            setSlot(0, lastSelection);
            node.children[2].open();
            cursorPositions[textChild.cursorSlot] = 0;
            break;
         case 7:
            promptChild.open();
            promptChild.messageId = 2806;
         }

         // The menu animation restarts only when the cursor row actually changes.
         if (previous != current) {
            menuActor.setAnimation(0);
         }

      }
   }

   static void updateStageChoice(SceneNode node) {
      SceneNode messageChild = node.children[0];
      if (animTimer > animLimit) {
         cloudSpriteB.update();
      }

      // Left (4112) picks level 1 only from level 0, and right (1032) picks level 0 only from
      // level 1; both set state 1.
      if (!isKeyPressed(4112) || currentLevel2 >= 1) {
         if (isKeyPressed(1032) && currentLevel2 > 0) {
            cursorPositions[9] = 0;
            node.state = 1;
         }
      } else {
         cursorPositions[9] = 1;
         node.state = 1;
      }

      currentLevel2 = cursorPositions[9];
      // Either a level change or the marquee reaching 220 moves the node to state 2 and restores
      // the laid-out text slot.
      if (node.state == 1 || textScroll[0] == 220) {
         node.state = 2;
         setSlot(0, lastSelection);
      }

      updateScroll(0, 100, 0);
      // Input to start a level is taken only once the day-mode intro is running.
      if (dayMode) {
         if (isKeyPressed(262144) || isKeyPressed(2080)) {
            // Level 1 stays locked until level 0 has its entry 1 set, unless choice 0 has been
            // made; meanwhile a message is shown.
            if (levelTable[0][1] < 1 && currentLevel2 == 1 && choiceFlags[0] == 0) {
               nextTextId = 2992;
               messageChild.open();
               hintActor.setAnimation(4);
               return;
            }

            initLoadingSprites();
            node.state = -1;
            node.params[0] = 2;
            launchMode = modePlay;
            sceneStep = 1;
            pendingReset = true;
            gameStarted = true;
            // A stat of exactly 3 turns on the matching flag for the run that starts here.
            if (Sprite.levelStats[currentLevel2][1] == 3) {
               flagA = true;
            }

            if (Sprite.levelStats[currentLevel2][2] == 3) {
               flagB = true;
            }

            if (Sprite.levelStats[currentLevel2][3] == 3) {
               flagC = true;
            }

            node.finish();
         } else if (isKeyPressed(524288)) {
            initLoadingSprites();
            node.state = -1;
            node.params[0] = 1;
            launchMode = modePause;
            sceneStep = 1;
            pendingReset = true;
            gameStarted = true;
            node.finish();
         }
      }

   }

   private static void drawDownloadScreen(Graphics graphics) {
      fillClippedRect(graphics, 0, 0, 0, 176, 208);
      Image image = null;
      // cursorPositions[16] must be 0 to 3. Any other value leaves image null, and getHeight would
      // then throw.
      switch(cursorPositions[16]) {
      case 0:
         graphics.drawImage(iconImageD, 88, 0, 17);
         image = iconImageD;
         textId = 3059;
         break;
      case 1:
         graphics.drawImage(iconImageB, 88, 0, 17);
         image = iconImageB;
         textId = 3058;
         break;
      case 2:
         graphics.drawImage(iconImageA, 88, 0, 17);
         image = iconImageA;
         textId = 3057;
         break;
      case 3:
         graphics.drawImage(iconImageC, 88, 0, 17);
         image = iconImageC;
         textId = 3060;
      }

      int height = image.getHeight();
      // The text begins right below the icon, which is drawn with its top at 0.
      drawWrappedText(graphics, textId, 88, height, 17, 0xffffff, 12, 0);
      drawStringColored(graphics, "下载", 5, 203, 36, 0xffffff);
      if (hasReturn) {
         drawStringColored(graphics, "返回", 171, 203, 40, 0xffffff);
      } else {
         drawStringColored(graphics, "退出", 171, 203, 40, 0xffffff);
      }

   }

   private static void updateDownloadScreen() {
      if (isKeyPressed(262144)) {
         switch(cursorPositions[16]) {
         case 0:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2011072000119&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
            break;
         case 1:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2010090900070&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
            break;
         case 2:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2010122400428&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
            break;
         case 3:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2011042900064&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
         }
      }

      cycleCursor(16, 4, isKeyPressed(4112), isKeyPressed(1032), isKeyPressed(264224), true);
      // Back returns to state 6 when the screen was reached with hasReturn, and otherwise stops
      // the game by clearing active.
      if (isKeyPressed(524288)) {
         if (hasReturn) {
            hasReturn = false;
            changeState((byte)6);
         } else {
            active = false;
         }
      }

   }

   private static void drawMedalIcon(int medal, int level) {
      if (medal == 0) {
         // The text id is a base plus the level's stat, so each medal needs a group of consecutive
         // ids; for example, a stat of 2 for medal 0 gives 2956.
         startText(2954 + Sprite.levelStats[level][1], 150, 2);
      } else if (medal == 1) {
         startText(2958 + Sprite.levelStats[level][2], 150, 2);
      } else if (medal == 2) {
         startText(2962 + Sprite.levelStats[level][3], 150, 2);
      }

   }
}
