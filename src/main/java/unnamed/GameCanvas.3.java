package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Callback {
    // ===== canvas / layout =====
    static final int CANVAS_W = 176;
    static final int CANVAS_H = 208;

    static final byte PHASE_SELECT = 25;

    // ===== dialogs / sprites =====
    static SceneNode activeDialog = null;
    static Sprite mainSprite = null;
    // pooled entity lists, each slot is the head of a linked list
    static LevelData[] slots = new LevelData[20];
    static int[][] levelScript;
    static int[] levelValues;
    static LevelData currentEntity = null;
    static LevelData targetEntity = null;

    // ===== hit state =====
    static boolean busy2 = false;
    static boolean paused2 = false;
    static boolean needsRedraw = false;
    static boolean bannerDone = false;
    static boolean dirty2 = false;
    static int pickupSource = 0;
    static byte[] dataBytes;
    static Graphics backBuffer = null;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static short[] enemyFlags0 = new short[16];
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeStep = 0;
    static long startTime0 = 0L;
    static boolean isPushing = false;
    static boolean refillRequested = false;
    static Image loadingImage = null;

    // screenshake
    static boolean dragging = false;
    static int shakeOffset = 0;
    static int shakeTicks = 0;
    static boolean flashing = false;
    static int stageIndex = 0;

    // ===== resource pools =====
    static Image[] imagesB;
    static Image[] imagesA;
    static Image frame = null;
    static Sprite frameSprite = null;
    static Sprite hudSprite = null;
    static Sprite panelSprite = null;

    // ===== run loop =====
    static boolean paused = false;
    static boolean active = true;
    static byte canvasState = 0;
    static byte subState = 0;
    static Sprite titleSprite = null;
    static Sprite menu = null;
    static boolean optionFlag = false;
    static boolean soundFlag = false;
    static boolean isSelecting = false;
    static boolean firstRun = true;
    static Image map = null;
    static Image background = null;
    static Image interfaceImage = null;
    static Sprite bufferSprite = null;

    // ===== data tables =====
    static int[][] equipTable;
    static int[][] enemyTable;
    static int[][] frameTable;
    static int[][] itemTable;
    static int lastDropId;

    // ===== game state =====
    static int fallSpeed = 0;
    static int levelState = 0;
    static int killCount0 = 0;
    static int totalDeaths = 0;
    static int coinCount = 0;
    static byte stageMode = 0;
    static boolean inAdventureBoss = false;
    static boolean exitRequested2 = false;
    static int lastPlayerHp = 0;
    static int fireDelay = 0;

    // floating pickup texts
    static int[] popupIds = {-1, -1, -1, -1, -1};
    static int[] popupTimers = {0, 0, 0, 0, 0};

    // player position and health saved before leaving the level
    static int savedX = 0;
    static int savedY = 0;
    static int savedHp = 0;

    static int animCounter = 0;
    static boolean attackActive = false;
    static int axi1 = 0;
    static int axi2 = 0;
    static int chargeTicks = -1;
    static boolean chargeActive = false;

    // ===== timing =====
    static long frameStartMs = System.currentTimeMillis();
    static long clockT = frameStartMs;
    static byte prevKey = 0;
    static boolean suspendedFlag = false;

    // ===== controls / input =====
    static int[] choiceFlags;
    static int levelCursor = 0;
    static boolean menuDone = true;
    static boolean scripted = false;
    static boolean enterAdventureMode = false;
    static boolean allowAttack = true;
    static boolean allowMove = true;
    static int prevPosition = 0;
    static int hitCooldown = 0;
    static int maxHp;
    static int menuIndex = 0;
    static boolean exitPending = false;
    static boolean musicWasPlaying = false;
    static int musicId;
    static int shotCounter = 0;

    // ===== dialog state =====
    static int dialogCursor = 0;
    static int[] dialogArgs = new int[6];
    static boolean dialogFresh = true;

    private static void processSceneExit() {
        // Only stage modes 8, 9 and 10 have an exit screen; the other modes return at once.
        if (stageMode != 8 && stageMode != 9 && stageMode != 10) {
            return;
        }

        if (menu.ready) {
            handleKey(0);
        }

        // Mode 8 also marks the boss flag; modes 8 and 9 then go to adventure play in state 7.
        if (menuIndex == 1) {
            if (stageMode == 8 || stageMode == 9) {
                if (stageMode == 8) {
                    inAdventureBoss = true;
                }

                enterAdventureMode = true;
                stageMode = 0;
                changeState((byte) 7);
            } else if (stageMode == 10) {
                // final screen -> back to menu screen
                stopMusic();
                changeState(PHASE_SELECT);

                // Only image loading can throw here; a failure leaves map null and the return to
                // the menu continues anyway.
                try {
                    if (map == null) {
                        map = Image.createImage("/BG.png");
                    }

                    if (frame != null) {
                        frame = null;
                        frameSprite = null;
                    }

                    if (bufferSprite != null || interfaceImage != null) {
                        bufferSprite = null;
                        interfaceImage = null;
                    }
                } catch (Exception ex) {
                    // image creation failure kept ignored
                }

                releaseItemImages();
                releaseLevelImages();

                imagesB = null;
                isSelecting = true;
                showDialog(29, 0, 0, CANVAS_W, CANVAS_H);

                if (background != null) {
                    background = null;
                }
            } else {
                enterAdventureMode = true;
                stageMode = 0;
                initLoadingSprites();
                changeState((byte) 5);
            }
        }

        // while final screen active and key held -> also go main menu
        if (isKeyHeld(524288) != false && stageMode == 10) {
            stopMusic();
            changeState(PHASE_SELECT);

            try {
                if (map == null) {
                    map = Image.createImage("/BG.png");
                }

                if (frame != null) {
                    frame = null;
                    frameSprite = null;
                }

                if (bufferSprite != null || interfaceImage != null) {
                    bufferSprite = null;
                    interfaceImage = null;
                }
            } catch (Exception ex) {
                // keep silently
            }

            releaseItemImages();
            releaseLevelImages();

            imagesB = null;
            isSelecting = true;

            showDialog(29, 0, 0, CANVAS_W, CANVAS_H);

            if (background != null) {
                background = null;
            }
        }
    }

    private static boolean isOutOfBounds(LevelData spr) {
        // true when the sprite is off screen by more than its margin
        return (spr.visual.offsetX > CANVAS_W + spr.halfWidth)
                || (spr.visual.offsetX < 0 - spr.halfWidth)
                || (spr.visual.offsetY < 0 - spr.halfWidth)
                || (spr.visual.offsetY > CANVAS_H + spr.halfWidth);
    }

    /**
     * Returns the item index of the first matching drop entry for this enemy row, or -1 when no
     * entry covers the roll.
     */
    private static int rollDrop(int levelIndex) {
        int picked = -1;
        // The roll is compared against table bounds meant for a 0 to 100 scale; how the upper
        // argument is treated depends on randomRange.
        int roll = randomRange(0, 101);
        // up to five drop entries: item id, lower and upper bound of the roll
        for (int i = 14; i <= 26; i += 3) {
            // Each drop entry holds an item id at i, then the lowest and highest roll it covers; a
            // negative id marks an unused entry and is skipped.
            if (enemyTable[levelIndex][i] >= 0) {
                // Both bounds are inclusive, so overlapping ranges resolve to the earlier entry
                // because the loop breaks on the first match.
                if (enemyTable[levelIndex][i + 1] <= roll && roll <= enemyTable[levelIndex][i + 2]) {
                    picked = enemyTable[levelIndex][i];
                    break;
                }
            }
        }
        return picked;
    }

    private static void resolveHit(LevelData attacker, LevelData target) {
        // Stage modes 8 and 9 skip hit handling completely, so attacks pass through there.
        if (stageMode == 8 || stageMode == 9) {
            return;
        }

        // The first box is built from offset plus width and totalHeight, while the collision size
        // comes from modelData and imageHandle; the same pairing is used by every handler, so a
        // change to one must match the others.
        if (!rectsOverlap(attacker.visual.offsetX + attacker.visual.width, attacker.visual.offsetY + attacker.visual.totalHeight,
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX + target.visual.width,
                target.visual.offsetY + target.visual.totalHeight, target.visual.modelData, target.visual.imageHandle)) {
            return;
        }

        if (target.typeId == 61) {
            // The target's health is captured before any damage so the end of the method can tell
            // whether this hit lowered it.
            lastPlayerHp = target.spawnCounter;
        }

        switch (attacker.kind) {
            case 0: {
                // Attack kind 0 takes 13, kind 1 takes 100 and kind 2 takes 5; kinds 0 and 1 are
                // spent on impact, while kind 2 stays alive and keeps hitting on later frames.
                target.spawnCounter -= 13;
                attacker.reset();
                attacker.recycle();
                addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, attacker.visual.offsetX, attacker.visual.offsetY + attacker.visual.totalHeight);
                break;
            }

            case 1: {
                target.spawnCounter -= 100;
                attacker.reset();
                attacker.recycle();
                // A kind 1 shot that lands clears shotCounter so another one can be fired.
                shotCounter = 0;
                addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, attacker.visual.offsetX, attacker.visual.offsetY + attacker.visual.totalHeight);
                break;
            }

            case 2: {
                target.spawnCounter -= 5;
                // Kind 2 hits every frame it overlaps, so the spark is limited to attackers whose
                // typeId is a multiple of 5 to keep the effect count down.
                if ((attacker.visual.typeId % 5) == 0) {
                    addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, attacker.visual.offsetX, target.visual.offsetY);
                }
                break;
            }

            default:
                break;
        }

        // Kill position is stored in axi1 and axi2 before the target is recycled, because reset
        // clears the visual's position.
        if (target.spawnCounter <= 0) {
            killCount0++;
            axi1 = target.visual.offsetX;
            axi2 = target.visual.offsetY;

            if (target.typeId == 61) {
                // The frame index comes from frameTable, addressed through the enemy row's first
                // column; 11 is subtracted, and only the results 12 and 13 swap in a replacement
                // image.
                int idx = frameTable[enemyTable[target.kind][0]][1] - 11;

                if (idx == 12) {
                    target.fill(23, 23, 1, imagesA[idx], false);
                    target.typeId = 53;
                    dragging = true;
                }

                if (idx == 13) {
                    target.fill(24, 24, 1, imagesA[idx], false);
                    target.typeId = 53;
                    dragging = true;
                }

                // The entity is moved to the kill point and drawn once into backBuffer at the
                // opposite offset, so the image lands at the screen origin of the buffer.
                target.visual.translate(axi1, axi2);
                target.visual.transform(backBuffer, -axi1, -axi2);
                exitRequested2 = true;
            } else {
                addEffect(2, target.visual.offsetX, target.visual.offsetY + target.visual.totalHeight);

                // Only ordinary enemies roll for a drop; a target of type 61 never drops an item.
                int newSpawnIdx = rollDrop(target.kind);
                if (newSpawnIdx >= 0) {
                    int enemyId = itemTable[newSpawnIdx][2];
                    byte dropKind = (byte) itemTable[newSpawnIdx][1];
                    addEnemy(newSpawnIdx, enemyId, target.visual.offsetX,
                            target.visual.offsetY + target.visual.totalHeight, dropKind);
                }

                target.reset();
                target.recycle();
            }
        }

        // Type 61 targets that lost health but survived get the threshold flag, which is only set
        // outside special stage modes.
        if (target.typeId == 61
                && target.spawnCounter > 0
                && lastPlayerHp > target.spawnCounter
                && stageMode == 0) {
            target.visual.threshold = true;
        }
    }

    private static void killOnContact(LevelData attacker, LevelData target) {
        if (rectsOverlap(attacker.visual.offsetX + attacker.visual.width, attacker.visual.offsetY + attacker.visual.totalHeight,
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX - (target.visual.modelData >> 1),
                target.visual.offsetY - (target.visual.imageHandle >> 1), target.visual.modelData, target.visual.imageHandle)) {
            target.reset();
            target.recycle();
        }
    }

    private static void applyContactDamage(LevelData attacker, LevelData target) {
        if (!rectsOverlap(attacker.visual.offsetX - (attacker.visual.modelData >> 1), attacker.visual.offsetY - (attacker.visual.imageHandle >> 1),
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX + target.visual.width,
                target.visual.offsetY + target.visual.totalHeight, target.visual.modelData, target.visual.imageHandle)) {
            return;
        }

        // While the invincibility counter runs, contact is ignored completely, so the counting
        // branch below is never reached from here.
        if (prevPosition != 0) {
            return;
        }

        // Every overlapping frame advances the counter; after 60 steps the grace period ends and
        // busy2 is cleared.
        if (busy2 || paused2 || prevPosition != 0) {
            // invincibility tick
            attacker.spawnCounter = attacker.spawnCounter;
            prevPosition++;

            if (prevPosition >= 60) {
                busy2 = false;
                prevPosition = 0;
            }
        }

        if (prevPosition != 0) {
            return;
        }

        flashing = true;
        dragging = true;
        paused2 = true;
        // Contact costs the player 25 health; when the player survives, the touching entity is
        // removed as well.
        attacker.spawnCounter -= 25;
        if (attacker.spawnCounter > 0) {
            // player survived contact
            totalDeaths++;
            // With the matching equipment set in equipTable, each survived hit also uses up one
            // point of stat 0 for the current level state.
            if (LevelData.playerStats[levelState][0] > 0
                    && equipTable[levelState][0] == 1
                    && equipTable[levelState][1] != 0) {
                LevelData.playerStats[levelState][0]--;
            }

            // In level state 1, stat 0 drops by one more point on every survived hit.
            if (levelState == 1 && LevelData.playerStats[levelState][0] > 0) {
                LevelData.playerStats[levelState][0]--;
            }

            addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, target.visual.offsetX, target.visual.offsetY + target.visual.totalHeight);

            target.reset();
            target.recycle();
            return;
        }

        if (attacker.spawnCounter <= 0) {
            addEffect(0x2, attacker.visual.offsetX - (attacker.visual.modelData >> 1),
                    attacker.visual.offsetY - (attacker.visual.imageHandle >> 1));
        }
    }

    private static void applyBlastDamageA(LevelData attacker, LevelData target) {
        if (rectsOverlap(attacker.visual.offsetX - (attacker.visual.modelData >> 1), attacker.visual.offsetY - (attacker.visual.imageHandle >> 1),
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX + target.visual.width,
                target.visual.offsetY + target.visual.totalHeight, target.visual.modelData, target.visual.imageHandle)
                && hitCooldown == 0) {
            dragging = true;
            // needsRedraw makes this damage apply only once until something clears the flag, so a
            // long overlap counts as a single hit.
            if (!needsRedraw) {
                attacker.spawnCounter -= 25;
                needsRedraw = true;
            }
        }

        if (attacker.spawnCounter <= 0) {
            if (attacker != null) {
                // The A and B handlers guard each other: A counts only while bannerDone is false
                // and sets dirty2, and B counts only while dirty2 is false and sets bannerDone.
                if (!bannerDone) {
                    fireDelay++;
                    dirty2 = true;
                }
            }
        }
    }

    private static void applyBlastDamageB(LevelData attacker, LevelData target) {
        if (rectsOverlap(attacker.visual.offsetX - (attacker.visual.modelData >> 1), attacker.visual.offsetY - (attacker.visual.imageHandle >> 1),
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX + target.visual.width,
                target.visual.offsetY + target.visual.totalHeight, target.visual.modelData, target.visual.imageHandle)
                && hitCooldown == 0) {
            dragging = true;
            if (!needsRedraw) {
                // Variant B takes 50 per hit, twice the 25 of variant A.
                attacker.spawnCounter -= 50;
                needsRedraw = true;
            }
        }

        if (attacker.spawnCounter <= 0) {
            if (attacker != null) {
                if (!dirty2) {
                    fireDelay++;
                    bannerDone = true;
                }
            }
        }
    }

    private static void applySwipeDamage(LevelData attacker, LevelData target) {
        if (stageMode == 8 || stageMode == 9) {
            return;
        }

        if (!rectsOverlap(attacker.visual.offsetX - (attacker.visual.modelData >> 1), attacker.visual.offsetY - (attacker.visual.imageHandle >> 1),
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX + target.visual.width,
                target.visual.offsetY + target.visual.totalHeight, target.visual.modelData, target.visual.imageHandle)) {
            return;
        }

        // The counter advances by one per overlapping frame and resets after 60; as long as it is
        // nonzero, no damage is taken.
        if (busy2 || paused2 || prevPosition != 0) {
            // invincibility check
            prevPosition++;
            if (prevPosition >= 60) {
                busy2 = false;
                prevPosition = 0;
            }
        }

        if (prevPosition != 0) {
            return;
        }

        dragging = true;
        // busy2 starts the invincibility window, so the next overlaps only count it down.
        busy2 = true;
        attacker.spawnCounter -= 50;

        if (LevelData.playerStats[levelState][0] > 0
                && equipTable[levelState][0] == 1
                && equipTable[levelState][1] != 0) {
            LevelData.playerStats[levelState][0]--;
        }

        if (attacker.spawnCounter > 0) {
            addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, target.visual.offsetX, target.visual.offsetY + target.visual.totalHeight);
            // Both sides lose 50 when the player survives the swipe; if the player falls to zero,
            // only the death effect is spawned.
            target.spawnCounter -= 50;
            return;
        }

        if (attacker.spawnCounter <= 0) {
            addEffect(0x2, attacker.visual.offsetX - (attacker.visual.modelData >> 1),
                    attacker.visual.offsetY - (attacker.visual.imageHandle >> 1));
        }
    }

    /**
     * Alternates the shake offset between +4 and -4 each frame while dragging and stops after 10
     * ticks.
     */
    private static void updateShake() {
        if (dragging) {
            shakeTicks++;
            switch (shakeTicks % 2) {
                case 0:
                    shakeOffset = 4;
                    break;
                case 1:
                    shakeOffset = -4;
                    break;
                default:
                    break;
            }
        }
        // At 10 ticks dragging is turned off, and the following block then resets the tick count
        // so a new shake starts from zero.
        if (shakeTicks == 10) {
            dragging = false;
            shakeOffset = 0;
        }
        if (!dragging) {
            shakeOffset = 0;
            shakeTicks = 0;
        }
    }

    /**
     * Pickup made by the player; pickupSource 1 makes the popup text rise from the player.
     */
    private static void collectItemOne(LevelData attacker, LevelData target) {
        if (rectsOverlap(attacker.visual.offsetX - (attacker.visual.modelData >> 1), attacker.visual.offsetY - (attacker.visual.imageHandle >> 1),
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX + target.visual.width,
                target.visual.offsetY + target.visual.totalHeight, target.visual.modelData, target.visual.imageHandle)) {
            pickupSource = 1;
            applyItemEffect(target.kind);
            target.reset();
            target.recycle();
        }
    }

    /**
     * Pickup made by the helper in slot 18; pickupSource 2 makes the popup text rise from that
     * entity.
     */
    private static void collectItemTwo(LevelData attacker, LevelData target) {
        if (rectsOverlap(attacker.visual.offsetX - (attacker.visual.modelData >> 1), attacker.visual.offsetY - (attacker.visual.imageHandle >> 1),
                attacker.visual.modelData, attacker.visual.imageHandle, target.visual.offsetX + target.visual.width,
                target.visual.offsetY + target.visual.totalHeight, target.visual.modelData, target.visual.imageHandle)) {
            pickupSource = 2;
            applyItemEffect(target.kind);
            target.reset();
            target.recycle();
        }
    }

    /**
     * Axis-aligned box test; each box is given as its left, top, width and height.
     */
    private static boolean rectsOverlap(int Xpos1, int Ypos1, int w1, int h1, int Xpos2, int Ypos2, int w2, int h2) {
        // A zero width or height on either box never counts as a hit, so entities with empty
        // bounds are ignored by every contact check.
        boolean disjoint = (w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0);
        // The edges use >= and <=, so boxes that only touch along a border still count as
        // overlapping.
        if (!disjoint && (Xpos1 + w1 >= Xpos2 && Xpos1 <= Xpos2 + w2) && (Ypos1 + h1 >= Ypos2 && Ypos1 <= Ypos2 + h2)) {
            return true;
        }
        return false;
    }

    private static void applyItemEffect(int levelIndex) {
        // Slot 17 holds the player; it must not be empty when an item is collected, or the lookups
        // below fail.
        LevelData slot17 = slots[17].next;

        // scan up to 3 reward slots
        for (int i = 3; i <= 0x9; i += 3) {
            if (itemTable[levelIndex][i] >= 0) {
                switch (itemTable[levelIndex][i]) {
                    case 0: // heal player
                        // Healing adds the amount from the table, and the result is capped at
                        // maxHp.
                        slot17.spawnCounter += itemTable[levelIndex][i + 1];
                        if (slot17.spawnCounter > maxHp) {
                            slot17.spawnCounter = maxHp;
                        }
                        break;

                    case 1:
                        LevelData.playerStats[slot17.kind][6]++;
                        break;

                    case 2:
                        LevelData.playerStats[slot17.kind][0]++;
                        // Stat 0 is capped at 2 here, while a full refill sets it to 3.
                        if (LevelData.playerStats[slot17.kind][0] > 2) {
                            LevelData.playerStats[slot17.kind][0] = 2; // cap
                        }
                        break;

                    case 3:
                        // Stat 4 holds the special-attack charges and stays at 9 or below.
                        if (LevelData.playerStats[slot17.kind][4] < 9) {
                            LevelData.playerStats[slot17.kind][4]++;
                        }
                        break;

                    case 4:
                        LevelData.playerStats[slot17.kind][5]++;
                        coinCount++;
                        break;

                    default:
                        break;
                }
                // Only set when some reward applies, so an item with no reward reuses the text id
                // of the previous pickup.
                lastDropId = levelIndex;
            }
        }

        // record popup text id if any free slot is available
        for (int i = 0; i < 5; i++) {
            if (popupIds[i] == -1) {
                // base id of the pickup texts
                popupIds[i] = 0xAD8 + lastDropId;
                popupTimers[i] = 0;
                return;
            }
        }
    }

    private static void drawFloatingTexts(Graphics g) {
        LevelData player = slots[17].next;
        LevelData enemyRoot = slots[18].next;
        int dx0 = 0;
        int dy0 = 0;

        // popups rise from whichever entity picked the item up
        if (pickupSource == 2 && enemyRoot != null) {
            dx0 = enemyRoot.visual.offsetX - (enemyRoot.visual.modelData >> 1);
            dy0 = enemyRoot.visual.offsetY - (enemyRoot.visual.imageHandle >> 1);
        } else if (pickupSource == 0x1) {
            dx0 = player.visual.offsetX - (player.visual.modelData >> 1);
            dy0 = player.visual.offsetY - (player.visual.imageHandle >> 1);
        }

        for (int i = 0; i < 5; i++) {
            if (popupIds[i] != -1) {
                // The timer goes up by 2 per frame; when it reaches 10 the slot is freed, so a
                // text stays for about five frames and rises 10 pixels.
                if (popupTimers[i] < 10 && popupIds[i] != -1) {
                    popupTimers[i] += 2;
                } else if (popupTimers[i] >= 10) {
                    popupIds[i] = -1;
                    popupTimers[i] = 0;
                }

                if (popupIds[i] != -1) {
                    // shadow text then main text
                    drawWrappedText(g, popupIds[i], dx0 + 7 + 1, dy0 - popupTimers[i] + 1, 0x41, 0x0, 0x9, 0);
                    drawWrappedText(g, popupIds[i], dx0 + 7, dy0 - popupTimers[i], 0x41, 0xFFDD12, 0x9, 0);
                }
            }
        }
    }

    private static void updatePlayer() {
        LevelData tmpPlayer;
        tmpPlayer = slots[17].next;

        if (stageMode != 8 && stageMode != 9) {
            if (menuDone && isKeyPressed(262144) && menu.ready) {
                changeState(PHASE_SELECT);
                showDialog(8, 0, 0, CANVAS_W, CANVAS_H);
            }

            // The 524288 key opens dialog 27 while choiceFlags[0] is 0; otherwise, if
            // equipTable[0][1] is 1, the player leaves the level.
            if (menuDone && isKeyPressed(524288) && menu.ready && choiceFlags[0] == 0) {
                changeState(PHASE_SELECT);
                showDialog(27, 0, 0, CANVAS_W, CANVAS_H);
            } else if (menuDone && isKeyPressed(524288) && menu.ready && equipTable[0][0x1] == 1) {
                // remember the player and leave the level
                savedX = tmpPlayer.visual.offsetX;
                savedY = tmpPlayer.visual.offsetY;
                savedHp = tmpPlayer.spawnCounter;
                changeState((byte) 28);
                initLoadingSprites();
                updateGameLogic();

                if (map == null) {
                    try {
                        map = Image.createImage("/BG.png");
                    } catch (Exception ex) {
                        // ignore image creation failure
                    }
                }
                loadInterfaceImages();
                releaseItemImages();
                releaseResources();
                syncRecordStore(true, 0);
                showDialog(16, 0, 0, CANVAS_W, CANVAS_H);
            } else if (allowAttack != false && menuDone && isKeyPressed(2080) != false && !attackActive
                    && (chargeTicks == -1 || chargeTicks == 60)) {
                // special attack request
                if (LevelData.playerStats[tmpPlayer.kind][4] > 0) {
                    animCounter = 0;
                    LevelData.playerStats[tmpPlayer.kind][4]--;
                    attackActive = true;
                    chargeActive = true;
                } else {
                    // With no charges, animCounter -1 makes the rest of updatePlayer stop early
                    // this frame, which skips the death and exit checks.
                    animCounter = -1;
                    if (choiceFlags[0] == 1) {
                        setGameMode(4);
                    }
                }
            } else if (allowMove != false && menuDone && isKeyPressed(512) != false) {
                // A helper is spawned only while slot 18 is empty, so only one exists at a time;
                // it uses a charge.
                if (slots[18].next == null && LevelData.playerStats[tmpPlayer.kind][4] > 0) {
                    LevelData.playerStats[tmpPlayer.kind][4]--;
                    addMenuItem(tmpPlayer.kind == 0 ? 1 : 0);
                } else if (slots[18].next == null && choiceFlags[0] == 1) {
                    setGameMode(4);
                }
            }
        }

        // full refill
        if (refillRequested != false) {
            // Charges are topped up to the cap of 9, health is set to maxHp and stat 0 is set to
            // 3.
            LevelData.playerStats[tmpPlayer.kind][4] += 9;
            if (LevelData.playerStats[tmpPlayer.kind][4] >= 9) {
                LevelData.playerStats[tmpPlayer.kind][4] = 9;
            }
            tmpPlayer.spawnCounter = maxHp;
            LevelData.playerStats[levelState][0] = 3;
            refillRequested = false;
        }

        // charge state ticks
        if (chargeActive == false || chargeTicks >= 60) {
            chargeActive = false;
            chargeTicks = -1;
        } else {
            chargeTicks++;
        }

        // attack wave ticks
        if (animCounter != -1 && animCounter < 10 && attackActive != false) {
            animCounter++;
            updateAttackWave();
        } else if (animCounter >= 10) {
            LevelData tmp;
            attackActive = false;
            for (tmp = slots[16].next; tmp != null; tmp = tmp.next) {
                if (tmp.kind == 1 || tmp.kind == 4) {
                    steer(tmp, (byte) 59);
                }
            }
            dragging = false;
            flashing = false;
            animCounter = 0;
        } else if (animCounter == -1) {
            return;
        }

        // death handler
        if (tmpPlayer.spawnCounter <= 0 && tmpPlayer.spawnCounter != -100) {
            if (tmpPlayer.spawnCounter <= 0 && tmpPlayer != null) {
                LevelData tmpFx = slots[19].next;
                LevelData tmpBullet = slots[18].next;

                menuDone = false;
                // The flash lasts for the first 20 death frames; fireDelay counts those frames.
                if (fireDelay <= 20) {
                    flashing = true;
                }

                // The next pointer is saved before recycle, because recycle unlinks the node.
                while (tmpBullet != null) {
                    LevelData pNext2 = tmpBullet.next;
                    tmpBullet.reset();
                    tmpBullet.recycle();
                    tmpBullet = pNext2;
                }

                while (tmpFx != null) {
                    LevelData pNext3 = tmpFx.next;
                    tmpFx.reset();
                    tmpFx.recycle();
                    tmpFx = pNext3;
                }

                // lock movement and shake during death sequence
                dragging = true;
                allowMove = false;
                fireDelay++;

                if ((fireDelay % 4) == 0) {
                    addEffect(randomRange(0, 0x2) == 0 ? 1 : 0,
                            randomRange(tmpPlayer.visual.offsetX, tmpPlayer.visual.offsetX + tmpPlayer.visual.modelData),
                            randomRange(tmpPlayer.visual.offsetY, tmpPlayer.visual.offsetY + tmpPlayer.visual.imageHandle));
                }

                // The dying player gives off random sparks every fourth frame; at 20 frames the
                // game-over dialog opens and state 31 begins.
                if (fireDelay >= 21) {
                    flashing = false;
                }
            }

            if (fireDelay >= 20) {
                fireDelay = 0;
                showDialog(26, 0, 0, CANVAS_W, CANVAS_H);
                changeState((byte) 31);
            }
        }

        // level exit: the player falls off the bottom of the screen
        if (tmpPlayer.spawnCounter == -100) {
            if (exitPending == false) {
                changeState((byte) 22);
            } else {
                tmpPlayer.visual.unlink();
                // Moving the cursor to the end of the script stops further spawns during the fall.
                levelCursor = levelScript.length;
                // fireDelay is forced to 50 so the fall check below always passes.
                fireDelay = 50;

                if (fireDelay >= 20) {
                    tmpPlayer.visual.offsetY += fallSpeed;
                }

                // The exit is complete only when the player has fallen past the bottom edge;
                // resources are freed and progress is saved at that point.
                if (tmpPlayer.visual.offsetY > CANVAS_H) {
                    exitPending = false;
                    fireDelay = 0;
                    showDialog(23, 0, 0, CANVAS_W, CANVAS_H);
                    changeState((byte) 13);
                    releaseItemImages();
                    clearSprites();
                    releaseLevelImages();
                    syncRecordStore(true, 0);
                    LevelData.playerStats[levelState][0] = 0;
                    initLoadingSprites();
                }
            }
        }
    }

    /**
     * Each call acquires a new dialog node and resets the dialog cursor and arguments, so dialog
     * input starts fresh.
     */
    private static void showDialog(int idx, int posX, int posY, int w, int h) {
        activeDialog = SceneNode.acquire();
        activeDialog.configure(idx, posX, posY, w, h, true);
        activeDialog.needsReset = true;
        dialogCursor = 0;
        dialogArgs[0] = -1;
        dialogFresh = true;
    }

    private static void updateAttackWave() {
        if (animCounter == -1) {
            return;
        }

        if (animCounter >= 0 && animCounter < 10) {
            dragging = true;
            flashing = true;

            if (stageMode == 8) {
                for (int i = 0; i <= 2; i++) {
                    addEffect(0x2, randomRange(0, 0xb0), randomRange(0, 0xd0));
                }
            }
        } else if (animCounter >= 10 && animCounter < 10) {
            int i = animCounter - 9;
            int j = i + 1;

            if (stageMode == 8) {
                for (int k = 0; k <= 2; k++) {
                    addEffect(0x2, randomRange(0, 0xb0), randomRange(0xd0 - 20 * j, 0xd0 - 20 * i));
                }
            }
        }

        // With updatePlayer's bounds, animCounter is at most 10 only in the same frame, so this
        // check only sees the last wave step.
        if (stageMode == 8 && animCounter == 10) {
            scripted = false;
        }

        LevelData enemy = slots[11].next;

        // On the first wave frame every enemy in slot 11 takes 500 damage and rolls for a drop;
        // the loop stops at the first enemy whose health is already 0 or less.
        if (animCounter == 1) {
            while (enemy != null && enemy.spawnCounter > 0) {
                int idx = rollDrop(enemy.kind);
                if (idx >= 0) {
                    int dropTypeId = itemTable[idx][2];
                    byte dropTypeFlag;

                    // Drops with item index 1 or 4 take the type flag from row 5 instead of their
                    // own row.
                    if (idx != 1 && idx != 4) {
                        dropTypeFlag = (byte) itemTable[idx][1];
                    } else {
                        dropTypeFlag = (byte) itemTable[5][1];
                    }

                    addEnemy(idx, dropTypeId, enemy.visual.offsetX, enemy.visual.offsetY + enemy.visual.totalHeight, dropTypeFlag);
                }

                addEffect(0x2, enemy.visual.offsetX, enemy.visual.offsetY + enemy.visual.totalHeight);
                enemy.spawnCounter -= 500;

                if (enemy.spawnCounter <= 0) {
                    killCount0++;
                    axi1 = enemy.visual.offsetX;
                    axi2 = enemy.visual.offsetY;
                    // The next pointer is read before the dead enemy is recycled.
                    LevelData tmpNext = enemy.next;
                    enemy.reset();
                    enemy.recycle();
                    enemy = tmpNext;
                    continue;
                }

                enemy = enemy.next;
            }

            LevelData bulletNext;
            // Every shot in slot 14 becomes an item of row 4 and is then removed.
            for (LevelData bulletRoot = slots[14].next; bulletRoot != null; bulletRoot = bulletNext) {
                addEnemy(4, itemTable[4][2], bulletRoot.visual.offsetX,
                        bulletRoot.visual.offsetY + bulletRoot.visual.totalHeight, (byte) itemTable[5][1]);
                bulletNext = bulletRoot.next;
                bulletRoot.reset();
                bulletRoot.recycle();
            }

            LevelData enemyRoot2 = slots[16].next;

            while (enemyRoot2 != null) {
                if (enemyRoot2.kind == 1 || enemyRoot2.kind == 4) {
                    steer(enemyRoot2, (byte) 53);
                }
                enemyRoot2 = enemyRoot2.next;
            }
        }
    }

    /**
     * Update order matters: movement and spawns happen before collisions, and player logic runs
     * after collisions so it sees this frame's damage.
     */
    private static void updateFrame() {
        updateTrail();
        updateEnemyShots();
        releaseSprites();
        updateBullets();
        updateEnemies();
        moveLayer14();
        updateShake();
        resolveCollisions();
        updateExplosions();
        updateItems();
        updatePlayer();
        updatePopup();
    }

    /**
     * The run loop picks up the pause on its next pass and moves to state 15.
     */
    protected final void hideNotify() {
        paused = true;
    }

    protected final void showNotify() {
        paused = false;
    }

    static void stopRunning() {
        active = false;
    }

    /**
     * Each pass paints one frame and then waits until at least 100 ms have passed, which gives
     * about 10 frames per second at most.
     */
    public final void run() {
        while (active) {
            frameStartMs = System.currentTimeMillis();

            if (paused == false) {
                repaint();
                serviceRepaints();
            } else if (suspendedFlag == false) {
                // The state before the pause is stored once, so pausing again while in state 15
                // does not overwrite it.
                if (canvasState != 15) {
                    prevKey = canvasState;
                }
                changeState((byte) 15);
            }

            // fixed delay between frames
            clockT = System.currentTimeMillis();
            // This busy-wait counts from the end of painting, so a frame takes painting time plus
            // 100 ms.
            while (System.currentTimeMillis() - clockT < 100L) {
                Thread.yield();
            }
        }
        IMASTG1.instance.destroyApp(true);
    }

    private static void processPendingInput() {
        // Resuming returns to the stored state and restarts the music only if it was playing
        // before.
        if (isKeyPressed(524288) != false) {
            changeState(prevKey);
            if (musicWasPlaying) {
                loadAndPlayMusic(musicId, -1);
                return;
            }
            stopMusic();
        }
    }
}
