/*
 * Keeps a fixed pool of 80 scene nodes and links them into a tree of screens and panels. setType
 * (or configure, which sets the clip and visibility first) picks a node's state and runs a builder
 * that acquires children from the pool and appends them. Each tick, update walks down activeChild
 * links and runs the GameCanvas handler for the deepest active node's state. paint draws a tiled
 * frame and the state's screen, then every visible child. show and cancel move control between
 * parent and child, and the static latches and action fields are shared by all nodes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneNode implements Metrics {
   LevelData cursorItem;
   LevelData topItem;
   // Preallocated nodes; acquire() takes one, release() puts it back.
   private static SceneNode[] pool;
   /**
    * Index of the next node acquire hands out; it starts at 79, acquire decrements it and release
    * increments it, so -1 means every node is taken.
    */
   static int poolTop;
   SceneNode parent;
   /**
    * Nine fixed slots; addChild writes at childCount, so a node can hold at most nine children.
    */
   SceneNode[] children;
   int childCount;
   /**
    * Chosen by setType; it selects both the GameCanvas update handler in update and the draw
    * routine in paint.
    */
   int state;
   boolean visible;
   /**
    * Index into GameCanvas.cursorPositions; setType zeroes that slot, and applyAction writes it
    * for action types 1 and 4.
    */
   int cursorSlot;
   boolean releaseOnCancel;
   static boolean resetFlag;
   static int actionType;
   static int actionValue;
   static boolean selectLatch;
   static boolean confirmLatch;
   static int actionDelay;
   static ModelData tileSource;
   int messageId;
   int status;
   /**
    * -1 means this node handles input itself; any other value is the index of the child that
    * update forwards to.
    */
   int activeChild;
   int[] scratch;
   int timeout;
   int index;
   int[] clipRect;
   int[] navKeys;
   boolean wrapCursor;
   /**
    * Corner tile, horizontal edge tile, vertical edge tile and colour for paintTiled; a negative
    * entry skips that part.
    */
   int[] bounds;
   int itemCount;
   int visibleRows;
   int scrollTop;
   int selection;
   static boolean dirty;

   private SceneNode() {
      this.cursorItem = null;
      this.topItem = null;
      this.childCount = 0;
      this.children = new SceneNode[9];
      this.bounds = new int[4];
      this.state = 0;
      this.status = 0;
      this.releaseOnCancel = false;
      this.index = 0;
   }

   /**
    * Must run before the first acquire; it fills all 80 slots with fresh nodes.
    */
   static void initPool() {
      pool = new SceneNode[80];
      poolTop = 79;

      for(int i = 0; i < 80; ++i) {
         pool[i] = new SceneNode();
      }

   }

   /**
    * The node comes back with whatever state, bounds and cursorSlot its last use left, because
    * release does not reset them; callers therefore always follow with setType or configure.
    */
   static SceneNode acquire() {
      SceneNode node = pool[poolTop];
      --poolTop;
      return node;
   }

   /**
    * Depth-first: every descendant goes back to the pool before this node, and clearChildren also
    * drops the parent link so the node can be reattached elsewhere.
    */
   final void release() {
      for(int i = 0; i < this.childCount; ++i) {
         this.children[i].release();
         this.children[i] = null;
      }

      this.clearChildren();
      ++poolTop;
      pool[poolTop] = this;
   }

   private void ensureScratch() {
      if (this.scratch == null) {
         this.scratch = new int[8];
      }

   }

   final void setBounds(int cornerTile, int hEdgeTile, int vEdgeTile, int color) {
      this.bounds[0] = cornerTile;
      this.bounds[1] = hEdgeTile;
      this.bounds[2] = vEdgeTile;
      this.bounds[3] = color;
   }

   static void setTileSource(ModelData source) {
      tileSource = source;
   }

   final void update() {
      if (dirty) {
         dirty = false;
      }

      // With activeChild at -1 this node runs its own handler. Otherwise, for example with
      // activeChild 2, control passes to children[2], whose own activeChild decides again, so only
      // the deepest active node handles the tick.
      if (this.activeChild < 0) {
         switch(this.state) {
         case 1:
            GameCanvas.updateSlotMenu(this);
            break;
         case 2:
            GameCanvas.updateMenuPanel(this);
            break;
         case 3:
            GameCanvas.updateOptions(this);
            break;
         case 4:
            GameCanvas.updateSelect(this);
            break;
         case 5:
            GameCanvas.updateHelpPage(this);
            break;
         case 6:
            GameCanvas.updatePromptDialog();
            break;
         case 7:
            GameCanvas.updateKeyPanel(this);
            break;
         case 8:
            GameCanvas.updateInGameMenu(this);
            break;
         case 9:
            GameCanvas.updateWipeTransition(this);
            break;
         case 10:
            // After the key is handled, a nonzero menuCursor hands control back to the parent.
            GameCanvas.handleKey(GameCanvas.currentState);
            if (0 != GameCanvas.menuCursor) {
               this.cancel();
            }
            break;
         case 11:
            GameCanvas.updateExitPrompt(this);
            break;
         case 12:
            GameCanvas.updateSelection(this);
            break;
         case 13:
            GameCanvas.updateGameLogic(this);
            break;
         case 14:
            GameCanvas.updateFloatingTexts(this);
            break;
         case 15:
            GameCanvas.updateArmorShop(this);
            break;
         case 16:
            GameCanvas.updateMidStageArmorShop(this);
            break;
         case 17:
            GameCanvas.moveCursor(this);
            break;
         case 18:
            GameCanvas.processInput(this);
            break;
         case 19:
            GameCanvas.updateResultScreen(this);
            break;
         case 20:
            GameCanvas.updateSettingsMenu(this);
            break;
         case 21:
            GameCanvas.updateSaveSlot(this);
            break;
         case 22:
            GameCanvas.updateMainMenu(this);
            break;
         case 23:
            GameCanvas.updateConfirmPanel(this);
            break;
         case 24:
            GameCanvas.updateScoreUploadPage(this);
            break;
         case 25:
            GameCanvas.decrementTimer(this);
            break;
         case 26:
            GameCanvas.updatePlayMenu(this);
            break;
         case 27:
            GameCanvas.updateConfirmPrompt(this);
         case 28:
         default:
            break;
         case 29:
            GameCanvas.updateTransitions(this);
            break;
         case 30:
            GameCanvas.updateServiceWait(this);
            break;
         case 31:
            GameCanvas.updateDialog(this);
            break;
         case 32:
            GameCanvas.cancelAction(this);
            break;
         case 33:
            GameCanvas.closeAction(this);
         }

         // A handler that sets resetFlag clears both latches before the tick ends; this check runs
         // only on the node whose handler ran.
         if (resetFlag) {
            resetFlag = false;
            selectLatch = false;
            confirmLatch = false;
            return;
         }
      } else {
         this.children[this.activeChild].update();
      }

   }

   /**
    * A child hands control back to its parent. A root only acts when releaseOnCancel is set; otherwise
    * nothing happens.
    */
   final void cancel() {
      if (null != this.parent) {
         this.parent.activeChild = -1;
      } else if (this.releaseOnCancel) {
         GameCanvas.releaseScreens();
      }

   }

   /**
    * The parent resumes handling input, and this node stops drawing its own frame and screen.
    */
   final void dismiss() {
      this.cancel();
      this.visible = false;
   }

   /**
    * Setting the parent's activeChild to this node's index is what makes update reach it. A node
    * without a parent only resets its own fields: selection -1, status 0, timeout 20.
    */
   final void show() {
      if (null != this.parent) {
         this.parent.activeChild = this.index;
      }

      this.activeChild = -1;
      this.visible = true;
      this.selection = -1;
      this.status = 0;
      this.timeout = 20;
   }

   /**
    * Unlike update, which follows one active path, paint draws every visible child after the
    * parent, so children appear on top. The child loop runs even when this node is hidden.
    */
   final void paint(Graphics graphics) {
      if (this.visible) {
         this.paintTiled(graphics);
         switch(this.state) {
         case 2:
            GameCanvas.drawMenuPanel(graphics, this);
            break;
         case 3:
            GameCanvas.drawTierList(graphics, this);
            break;
         case 4:
            GameCanvas.drawCountList(graphics, this);
            break;
         case 5:
            GameCanvas.drawListMenu(graphics, this);
            break;
         case 6:
            GameCanvas.drawPlayFooter(graphics);
            break;
         case 7:
            GameCanvas.drawOptionPanel(graphics, this);
            break;
         case 8:
            GameCanvas.drawLevelSelect(graphics, this);
            break;
         case 9:
            GameCanvas.drawSceneWithSprite(graphics, this);
            break;
         case 10:
            GameCanvas.drawTitleScreen(graphics);
            GameCanvas.paintScreen(graphics, GameCanvas.currentState);
            break;
         case 11:
            GameCanvas.drawConfirmDialog(graphics);
            break;
         case 12:
            GameCanvas.paintScoreList(graphics, this);
            break;
         case 13:
            GameCanvas.paintDialog(graphics, this);
            break;
         case 14:
            GameCanvas.drawCurrentScene(graphics);
            break;
         case 15:
            GameCanvas.drawLevelSelect(graphics);
            break;
         case 16:
            GameCanvas.drawStageSelect(graphics);
            break;
         case 17:
            GameCanvas.drawPieceGrid(graphics);
            break;
         case 18:
            GameCanvas.drawScoreBreakdown(graphics, this);
            break;
         case 19:
            // Until buttonConfirm reports finished, only the button is drawn, at the origin.
            if (GameCanvas.buttonConfirm.finished) {
               GameCanvas.drawResultScreen(graphics, this);
            } else {
               GameCanvas.buttonConfirm.draw(graphics, 0, 0);
            }
            break;
         case 20:
            GameCanvas.drawShopPanel(graphics, this);
            break;
         case 21:
            GameCanvas.drawFourItemList(graphics, this);
            break;
         case 22:
            GameCanvas.drawStartup(graphics, this);
            break;
         case 23:
            GameCanvas.drawGameOverScreen(graphics);
            break;
         case 24:
            GameCanvas.drawPriceList(graphics, this);
            break;
         case 25:
            GameCanvas.drawOptionPanel(graphics, this);
            break;
         case 26:
            GameCanvas.drawContinueScreen(graphics);
            break;
         case 27:
            GameCanvas.drawResultScreen(graphics);
         case 28:
         case 29:
         case 30:
         case 31:
         default:
            break;
         case 32:
            GameCanvas.drawKeyScreen(graphics);
            break;
         case 33:
            GameCanvas.drawFailScreen(graphics);
         }
      }

      for(int i = 0; i < this.childCount; ++i) {
         if (this.children[i].visible) {
            this.children[i].paint(graphics);
         }
      }

   }

   /**
    * The child's index is its position in the array, so the order of addChild calls in the
    * builders fixes the indexes that show writes into the parent.
    */
   private void addChild(SceneNode child) {
      child.parent = this;
      this.children[this.childCount] = child;
      this.children[this.childCount].index = this.childCount;
      ++this.childCount;
   }

   /**
    * Does not release the children; it only forgets them. Use release() to return them to the
    * pool. state, bounds, visible and cursorSlot survive.
    */
   final void clearChildren() {
      this.childCount = 0;
      this.navKeys = null;
      this.parent = null;
      this.cursorItem = this.topItem = null;
      this.clipRect = null;
      this.scratch = null;
   }

   private void setNavKeys(int nextKeys, int prevKeys, int selectKeys, boolean wrap) {
      if (this.navKeys == null) {
         this.navKeys = new int[3];
      }

      this.navKeys[0] = nextKeys;
      this.navKeys[1] = prevKeys;
      this.navKeys[2] = selectKeys;
      this.wrapCursor = wrap;
   }

   private void setClip(int x, int y, int width, int height) {
      if (this.clipRect == null) {
         this.clipRect = new int[4];
      }

      this.clipRect[0] = x;
      this.clipRect[1] = y;
      this.clipRect[2] = width;
      this.clipRect[3] = height;
   }

   // Draws a frame of corner and edge tiles around the clip rectangle.
   private void paintTiled(Graphics graphics) {
      // Nodes without a clip rectangle, such as those set up by setType alone, or with zero width
      // or height, draw no frame.
      if (this.clipRect != null && this.clipRect[2] > 0 && this.clipRect[3] > 0) {
         int cornerTile = this.bounds[0];
         int hEdgeTile = this.bounds[1];
         int vEdgeTile = this.bounds[2];
         int color = this.bounds[3];
         int cornerWidth = 0;
         int cornerHeight = 0;
         int hEdgeHeight = 0;
         int vEdgeWidth = 0;
         // A negative tile id leaves its sizes at 0, so the other parts are laid out as if it were
         // absent.
         if (cornerTile >= 0) {
            cornerWidth = tileSource.tileWidth(cornerTile);
            cornerHeight = tileSource.tileHeight(cornerTile);
         }

         if (hEdgeTile >= 0) {
            hEdgeHeight = tileSource.tileHeight(hEdgeTile);
         }

         if (vEdgeTile >= 0) {
            vEdgeWidth = tileSource.tileWidth(vEdgeTile);
         }

         // innerX + innerWidth works out to clipRect[0] + clipRect[2] - vEdgeWidth, which is where the
         // right edge column starts. innerY + innerHeight works out to the bottom row in the same
         // way.
         int innerX = this.clipRect[0] + vEdgeWidth;
         int innerY = this.clipRect[1] + hEdgeHeight;
         int innerWidth = this.clipRect[2] - (vEdgeWidth << 1);
         int innerHeight = this.clipRect[3] - (hEdgeHeight << 1);
         // The clip is left set when this method returns, so the state-specific drawing in paint
         // is confined to the same rectangle.
         graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
         if (color >= 0) {
            graphics.setColor(color);
         }

         if (hEdgeTile >= 0) {
            int tileX = this.clipRect[0] + cornerWidth;
            int top = this.clipRect[1];
            int stepX = tileSource.tileWidth(hEdgeTile);

            // Tiles step from just past the left corner and stop before a full step would pass the
            // right end; one more tile is then placed flush with the right end. Example: x 0,
            // width 100, corner width 8, step 16 gives tiles at 8, 24, 40, 56 and 72, then 84,
            // which overlaps the 72 tile by 4 pixels.
            for(; tileX < this.clipRect[0] + this.clipRect[2] - stepX; tileX += stepX) {
               tileSource.drawTile(graphics, hEdgeTile, tileX, top, 0);
               tileSource.drawTile(graphics, hEdgeTile, tileX, innerY + innerHeight, 1);
            }

            tileSource.drawTile(graphics, hEdgeTile, this.clipRect[2] + this.clipRect[0] - stepX, top, 0);
            tileSource.drawTile(graphics, hEdgeTile, this.clipRect[2] + this.clipRect[0] - stepX, innerY + innerHeight, 1);
         }

         if (vEdgeTile >= 0) {
            int leftX = this.clipRect[0];
            int tileY = this.clipRect[1] + cornerHeight;
            int stepY = tileSource.tileHeight(vEdgeTile);

            // Same stepping as the horizontal edges, applied down the left and right columns, with
            // a final tile flush with the bottom.
            for(; tileY < this.clipRect[1] + this.clipRect[3] - stepY; tileY += stepY) {
               tileSource.drawTile(graphics, vEdgeTile, leftX, tileY, 0);
               tileSource.drawTile(graphics, vEdgeTile, innerX + innerWidth, tileY, 2);
            }

            tileSource.drawTile(graphics, vEdgeTile, leftX, this.clipRect[1] + this.clipRect[3] - stepY, 0);
            tileSource.drawTile(graphics, vEdgeTile, innerX + innerWidth, this.clipRect[1] + this.clipRect[3] - stepY, 2);
         }

         // Corners are drawn last, so they cover the ends of the edge runs. Each corner passes a
         // different last argument to drawTile.
         if (cornerTile >= 0) {
            tileSource.drawTile(graphics, cornerTile, this.clipRect[0], this.clipRect[1], 0);
            tileSource.drawTile(graphics, cornerTile, this.clipRect[0] + this.clipRect[2] - cornerWidth, this.clipRect[1], 2);
            tileSource.drawTile(graphics, cornerTile, this.clipRect[0], this.clipRect[1] + this.clipRect[3] - cornerHeight, 1);
            tileSource.drawTile(graphics, cornerTile, this.clipRect[0] + this.clipRect[2] - cornerWidth, this.clipRect[1] + this.clipRect[3] - cornerHeight, 3);
         }

      }
   }

   /**
    * Uses the static actionType and actionValue, so the same action applies to whichever node
    * calls this. Types 1 and 4 are skipped when cursorSlot is negative, and unknown types, including
    * the initial -1, do nothing.
    */
   final void applyAction() {
      switch(actionType) {
      case 0:
         // actionDelay accumulates over calls and is only reset by the static initializer.
         actionDelay += actionValue;
         break;
      case 1:
         if (this.cursorSlot >= 0) {
            GameCanvas.cursorPositions[this.cursorSlot] = actionValue;
         }
         break;
      case 2:
         selectLatch = true;
         break;
      case 3:
         confirmLatch = true;
         break;
      case 4:
         if (this.cursorSlot >= 0) {
            GameCanvas.cursorPositions[this.cursorSlot] = 0;
         }
         break;
      case 5:
         GameCanvas.phase = actionValue;
      }

   }

   /**
    * Resets the shared fields first, so builders can override itemCount, scrollTop and the rest. Existing
    * children are not released and builders append more, so call this only on a node with no
    * children.
    */
   final void setType(int type) {
      this.state = type;
      this.itemCount = 0;
      this.status = 0;
      this.activeChild = -1;
      this.selection = -1;
      this.releaseOnCancel = false;
      this.scrollTop = 0;
      // Builders may overwrite cursorSlot. Types that never assign it, such as 6, 7 and 10, keep
      // the value left by the node's previous use from the pool.
      switch(type) {
      case 1:
         this.resetState();
         break;
      case 2:
         this.buildPrompt();
         break;
      case 3:
         this.cursorSlot = 6;
         this.itemCount = 2;
         break;
      case 4:
         this.cursorSlot = 7;
         break;
      case 5:
         this.cursorSlot = 8;
         break;
      case 7:
         this.timeout = 20;
         break;
      case 8:
         this.buildGameMenu();
         break;
      case 9:
         this.buildMainMenu();
         break;
      case 10:
         // The node's messageId is passed straight to the viewport setup.
         GameCanvas.setViewport(this.messageId, 0, 5, -1, 0);
         break;
      case 11:
         this.buildBlank();
         break;
      case 12:
         this.buildConfirm();
         break;
      case 13:
         this.buildLoading();
         break;
      case 14:
         this.buildCharacterSelect();
         break;
      case 15:
         this.buildArmorShop();
         break;
      case 16:
         this.buildMidStageShop();
         break;
      case 17:
         this.buildStageMap();
         break;
      case 18:
         this.buildScores();
         break;
      case 19:
         this.buildPause();
         break;
      case 20:
         this.buildSettings();
         break;
      case 21:
         this.buildHelp();
         break;
      case 22:
         // The loading sprites are created only if any of the three is still null, so repeated
         // type-22 nodes reuse them.
         if (GameCanvas.loadingIntroSprite == null || GameCanvas.ornamentSprite == null || GameCanvas.loadingOutroSprite == null) {
            GameCanvas.initLoadingSprites();
         }
         break;
      case 23:
         this.buildPrompt();
         break;
      case 24:
         this.buildBonus();
         break;
      case 25:
         this.buildTransition();
         break;
      case 26:
         this.buildContinue();
         break;
      case 27:
         this.setBounds(-1, -1, -1, -1);
         this.cursorSlot = 15;
         break;
      default:
         break;
      case 29:
         this.buildMenuRoot();
         break;
      case 30:
         this.buildFade();
         break;
      case 31:
         this.buildEnding();
         break;
      case 32:
         this.buildOverlay();
         break;
      case 33:
         this.buildOverlay();
      }

      // Runs for every type, so cursorSlot must be valid here even for types that never assign it.
      GameCanvas.cursorPositions[this.cursorSlot] = 0;
   }

   /**
    * Clip and visibility are set before setType, so a builder's own assignments override them.
    */
   final void configure(int type, int x, int y, int width, int height, boolean visible) {
      this.setClip(x, y, width, height);
      this.visible = visible;
      this.setType(type);
   }

   private void buildMainMenu() {
      // Runs only when choiceFlags[0] is 0 and firstFrame is set. It zeroes the level table, the
      // stats, the choice ids and the cleared flags, sets a few starting values, and writes them
      // through syncRecordStore.
      if (GameCanvas.choiceFlags[0] == 0 && GameCanvas.firstFrame) {
         Object placeholder = null;

         int i;
         for(i = 0; i < 8; ++i) {
            GameCanvas.levelTable[0][i] = 0;
            GameCanvas.levelTable[1][i] = 0;
         }

         for(i = 0; i < 7; ++i) {
            LevelData.stats[0][i] = 0;
            LevelData.stats[1][i] = 0;
         }

         GameCanvas.choiceIds[0] = 0;
         GameCanvas.choiceIds[1] = 0;

         for(i = 0; i < 2; ++i) {
            GameCanvas.clearedFlags[i] = 0;
         }

         LevelData.stats[0][4] = 5;
         LevelData.stats[1][4] = 3;
         GameCanvas.levelTable[0][0] = 1;
         GameCanvas.levelTable[1][0] = 1;
         GameCanvas.syncRecordStore(true, 0);
      }

      this.ensureScratch();
      this.cursorSlot = 0;
      this.itemCount = 8;
      this.visibleRows = 1;
      this.setBounds(-1, -1, -1, -1);
      SceneNode child = acquire();
      // A y of -68 with height 100 makes the clip span from 68 pixels above the canvas top down to
      // y 32.
      child.configure(20, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      child.configure(5, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      child.configure(4, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      // Only setType is called, so no clip is set here; a pooled node's clipRect was nulled by
      // clearChildren, so paintTiled draws no frame for it.
      child.setType(6);
      child.visible = false;
      this.addChild(child);
      child = acquire();
      child.configure(2, 11, -68, 154, 100, false);
      this.addChild(child);
      child = acquire();
      child.configure(11, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      this.addChild(child);
      child = acquire();
      child.configure(30, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
   }

   private void buildCharacterSelect() {
      this.cursorSlot = 9;
      GameCanvas.cursorPositions[this.cursorSlot] = 0;
      this.setBounds(-1, -1, -1, 12036242);
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(7, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, 12036242);
      this.addChild(child);
   }

   private void buildArmorShop() {
      this.cursorSlot = 10;
      this.setBounds(-1, -1, -1, 12036242);
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(19, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(2, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(7, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(22, 0, 0, 0, 0, false);
      this.addChild(child);
      child = acquire();
      child.configure(13, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, 12036242);
      this.addChild(child);
      // The text id is offset by this level's entry at LevelData.stats[currentLevel2][1].
      GameCanvas.startText(2954 + LevelData.stats[GameCanvas.currentLevel2][1], 150, 2);
   }

   /**
    * Same children and layout as buildArmorShop, except that the type-22 child starts visible, the
    * prompt child's status is -1, and no scratch array is created.
    */
   private void buildMidStageShop() {
      this.cursorSlot = 10;
      GameCanvas.cursorPositions[this.cursorSlot] = 0;
      this.setBounds(-1, -1, -1, 12036242);
      SceneNode child = acquire();
      child.configure(19, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(2, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      // Must come after configure, because setType resets status to 0.
      child.status = -1;
      this.addChild(child);
      child = acquire();
      child.configure(7, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(22, 0, 0, 0, 0, true);
      this.addChild(child);
      child = acquire();
      child.configure(13, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, 12036242);
      this.addChild(child);
      GameCanvas.startText(2954 + LevelData.stats[GameCanvas.currentLevel2][1], 150, 2);
   }

   private void buildPause() {
      this.cursorSlot = 12;
      GameCanvas.cursorPositions[this.cursorSlot] = 0;
      this.setBounds(-1, -1, -1, -1);
   }

   private void buildStageMap() {
      this.cursorSlot = 11;
      GameCanvas.cursorPositions[this.cursorSlot] = 0;
      this.setBounds(-1, -1, -1, -1);
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(2, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(7, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(13, 11, -68, 154, 100, false);
      this.addChild(child);
   }

   private void buildMenuRoot() {
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(9, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(14, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(15, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(17, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      child.configure(18, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(22, 0, 0, 0, 0, true);
      this.addChild(child);
   }

   private void buildScores() {
      this.setBounds(-1, -1, -1, 470887);
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(0, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(22, 0, 0, 0, 0, true);
      this.addChild(child);
      child = acquire();
      child.configure(24, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      child.configure(32, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(33, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
   }

   private void buildPrompt() {
      this.cursorSlot = 4;
      this.setBounds(-1, -1, -1, -1);
   }

   private void buildHelp() {
      // Resets slot 1 of cursorPositions, the slot buildGameMenu uses, and not only this node's
      // own slot.
      GameCanvas.cursorPositions[1] = 0;
      this.setBounds(-1, -1, -1, -1);
      this.cursorSlot = 6;
      this.itemCount = 3;
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(7, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
   }

   private void buildContinue() {
      this.cursorSlot = 14;
      this.itemCount = 3;
      GameCanvas.cursorPositions[1] = 0;
      this.setBounds(-1, -1, -1, -1);
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(13, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
   }

   private void buildSettings() {
      this.cursorSlot = 6;
      this.itemCount = 3;
      GameCanvas.cursorPositions[1] = 0;
      this.setBounds(-1, -1, -1, -1);
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(3, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      child.configure(21, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
   }

   /**
    * Besides building seven children, it resets GameCanvas.bottomOffset, slideTicks and animLimit.
    */
   private void buildGameMenu() {
      this.cursorSlot = 1;
      GameCanvas.cursorPositions[this.cursorSlot] = 0;
      GameCanvas.bottomOffset = 30;
      GameCanvas.slideTicks = 0;
      GameCanvas.animLimit = 10;
      this.itemCount = 6;
      this.setBounds(-1, -1, -1, -1);
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(3, 11, -68, 154, 100, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      child.configure(4, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, 470887);
      this.addChild(child);
      child = acquire();
      child.configure(2, 11, -68, 154, 100, false);
      this.addChild(child);
      child = acquire();
      child.configure(16, 11, -68, 154, 100, false);
      this.addChild(child);
      child = acquire();
      child.configure(22, 0, 0, 0, 0, false);
      this.addChild(child);
      child = acquire();
      child.configure(13, 11, -68, 154, 100, false);
      this.addChild(child);
      child = acquire();
      child.configure(7, 11, -68, 154, 100, false);
      this.addChild(child);
   }

   private void resetState() {
      this.scrollTop = 0;
      this.setBounds(-1, -1, -1, -1);
   }

   private void buildBlank() {
      this.setBounds(-1, -1, -1, 0);
   }

   /**
    * setType(2) runs buildPrompt on the child, which sets its cursorSlot to 4. visible is cleared
    * after addChild, and that order is harmless because addChild does not touch it.
    */
   private void buildLoading() {
      this.ensureScratch();
      this.setBounds(-1, -1, -1, -1);
      SceneNode child = acquire();
      child.setType(2);
      this.addChild(child);
      child.visible = false;
      GameCanvas.dialogState = 0;
   }

   private void buildTransition() {
      this.ensureScratch();
      this.timeout = 20;
      SceneNode child = acquire();
      child.setType(13);
      this.addChild(child);
      child.visible = false;
   }

   /**
    * Shows itself immediately. releaseOnCancel makes cancel() on a parentless node release the screens.
    * The visible flag set here wins over configure's argument, because configure sets visible
    * before calling setType.
    */
   private void buildConfirm() {
      this.ensureScratch();
      this.visible = true;
      this.setNavKeys(16388, 258, 264224, true);
      this.releaseOnCancel = true;
      this.itemCount = 7;
      this.cursorSlot = 5;
      SceneNode child = acquire();
      child.setType(13);
      this.addChild(child);
      child.visible = false;
      child = acquire();
      child.setType(7);
      this.addChild(child);
      child.visible = false;
      // show runs after both children are added; setType's closing line then still zeroes
      // cursorPositions[5].
      this.show();
   }

   private void buildOverlay() {
      this.setBounds(-1, -1, -1, 470887);
   }

   private void buildFade() {
      this.setBounds(-1, -1, -1, -1);
   }

   private void buildBonus() {
      this.setBounds(-1, -1, -1, 470887);
      this.cursorSlot = 13;
      this.ensureScratch();
      SceneNode child = acquire();
      child.configure(33, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
      child = acquire();
      child.configure(32, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      child.setBounds(-1, -1, -1, -1);
      this.addChild(child);
   }

   private void buildEnding() {
      // Only the select mask is set, with wrapping off.
      this.setNavKeys(0, 0, 264224, false);
      SceneNode child = acquire();
      // The fade child gets no clip rectangle, so paintTiled skips it, and it starts hidden.
      child.setType(30);
      child.visible = false;
      this.addChild(child);
      child = acquire();
      child.configure(33, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      this.addChild(child);
      child = acquire();
      child.configure(32, 0, 0, GameCanvas.CANVAS_W, GameCanvas.CANVAS_H, false);
      this.addChild(child);
   }

   static {
      resetFlag = false;
      // With -1, applyAction does nothing until an action type is assigned.
      actionType = -1;
      actionValue = -1;
      selectLatch = false;
      confirmLatch = false;
      actionDelay = 0;
      dirty = false;
   }
}
