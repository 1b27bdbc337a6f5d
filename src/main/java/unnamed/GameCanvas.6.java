package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    static Actor menu = null;
    static Sprite[] slots = new Sprite[20];
    static int[][] levelData2;
    static boolean paused2 = false;
    static boolean needsRedraw = false;
    static boolean dirty2 = false;
    static int counterP = 0;
    static byte[] animBytes;
    static int cameraY2 = 0;
    static long startTime = 0L;
    static boolean dialogShown = false;
    static boolean gameOver = false;
    static boolean fadeActive = false;
    static int frameCount = 0;
    static int currentLevel = 1;
    static boolean dragging = false;
    static int scrollY = 0;
    static int bobCounter = 0;
    static boolean flashing = false;
    static int flashCounter = 0;
    static Image[] frameImages;
    static Image bulletImage = null;
    static Image[] iconImages;
    static Image dropItemImage = null;
    static byte prevKey = 0;
    static byte lastKey = (byte) -1;
    static int[][] levelTable;
    static int[][] sceneTable;
    static int[][] enemyTable;
    static int pathCount = 0;
    static int[][] dropTable2;
    static int fallSpeed = 0;
    static int menuY = 0;
    static int currentLevel2 = 0;
    static byte gameState = (byte) 0;
    static int animTimer2 = 0;
    static int animFrame = 0;
    static int animStep = 0;
    static int animCounter = 0;
    static int[] clearedFlags;
    static int[] tmpBuf = new int[8];
    static boolean confirmDialog = false;
    static int cursorStart = 0;
    static int cursorEnd = 0;
    static int cursorPos = 0;
    static int maxRetries;
    static int currentLevelIndex;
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
    static int totalPoints = 0;
    static int[] partX;
    static int[] partY;
    static int[] partWidth;
    static int[] partHeight;
    static int[] partSource;
    static int[] partFlag;
    static int[] partAnim;
    static int[] partPalette;
    static int[] pathStart;
    static int[] extraBytes;
    static int[] partRotation;
    static int[] partMirror;
    static int[] partAlpha;
    static int lastScore;
    static int commandCount = 0;
    static byte[] commandOps = new byte[32];
    static int[] commandArgs = new int[160];
    static byte eventPending = (byte) 0;

    private static void addEffect(int frame, int x, int y) {
        Sprite list = slots[15].tail();
        Sprite sprite = null;
        sprite = Sprite.create();
        sprite.setup(26, 26, frame, bulletImage, false);
        sprite.anim.setPosition(x, y);
        list.append(sprite);
    }

    private static void addEnemy(int type, int frame, int x, int y, byte mode) {
        Sprite list = slots[16].tail();
        Sprite sprite = null;
        sprite = Sprite.create();
        sprite.kind = type;
        sprite.setup(36, 36, frame, dropItemImage, true);
        sprite.anim.setPosition(x, y);
        sprite.moveMode = steer(sprite, mode);
        sprite.angle = 0;
        sprite.tick = 0;
        list.append(sprite);
    }

    private static byte steer(Sprite sprite, byte mode) {
        byte state = mode;
        Sprite hero = slots[17].next;
        // Mode 59, on either the sprite or the request, means aim at the player. Any other mode
        // gets a fixed diagonal drift whose horizontal direction is chosen at random.
        if ((sprite.moveMode != (byte) 59) && (state != (byte) 59)) {
            if (sprite.moveMode == (byte) 55) {
                // This speed is 2 pixels per tick, while the default branch below moves at 3.
                sprite.vx = (randomRange(0, 2) == 0 ? -1 : 1) * 2;
                sprite.vy = 2;
            } else if (state == (byte) 53) {
                sprite.moveMode = (byte) 53;
            } else {
                sprite.vx = (randomRange(0, 2) == 0 ? -1 : 1) * 3;
                sprite.vy = 3;
            }
        } else {
            // Aim straight at the player; angles use a 2048-step circle
            int base = 0;
            // dx and dy are absolute, so the angle is first found within one quadrant and then
            // moved into place by the checks below.
            int dx = Math.abs(hero.anim.posX - sprite.anim.posX);
            int dy = Math.abs(hero.anim.posY - sprite.anim.posY);
            // dx*360/distance gives a value from 0 up to 360 that grows as the line to the player
            // gets more horizontal. If both sprites share a point, the distance is 0 and this
            // throws ArithmeticException.
            sprite.angle = (dx * 360) / ((int) isqrt((long) ((dx * dx) + (dy * dy))));
            // 511 and 1535 are a quarter and three quarters of the 2048-step circle. Each quadrant
            // mirrors or offsets the in-quadrant value around one of these two marks.
            if (hero.anim.posX > sprite.anim.posX && hero.anim.posY > sprite.anim.posY) {
                sprite.angle = 511 - sprite.angle;
            } else if (hero.anim.posX < sprite.anim.posX && hero.anim.posY > sprite.anim.posY) {
                sprite.angle = 511 + sprite.angle;
            } else if (hero.anim.posX < sprite.anim.posX && hero.anim.posY < sprite.anim.posY) {
                sprite.angle = 1535 - sprite.angle;
            } else if (hero.anim.posX > sprite.anim.posX && hero.anim.posY < sprite.anim.posY) {
                sprite.angle = 1535 + sprite.angle;
            }
            // Table values are scaled so that 2048 stands for 1. Multiplying by 12 and shifting
            // right by 11 gives a speed of up to 12 pixels per tick along the aim line.
            sprite.vx = (getTableValue(sprite.angle) * 12) >> 11;
            sprite.vy = (getWaveValue(sprite.angle) * 12) >> 11;
            // Mode 59 is stored on the sprite, so every later steer call takes the aiming branch
            // again and re-aims at the player.
            sprite.moveMode = (byte) 59;
        }
        // This returns the mode that was passed in, not the one stored on the sprite. The caller
        // assigns it to moveMode, which overwrites the 59 or 53 that was set above.
        return state;
    }

    private static void findNearest(Sprite sprite) {
        Sprite node = slots[11].next;
        // On an empty list, target ends up null.
        sprite.target = node;
        // Each pass compares only a node with its successor by Manhattan distance, not with the
        // best node found so far. The result is the last node in the list that is closer than its
        // predecessor, which is not always the nearest one.
        while (node != null && node.next != null) {
            if (Math.abs(sprite.anim.posX - node.anim.posX) + Math.abs(sprite.anim.posY - node.anim.posY) > Math.abs(sprite.anim.posX - node.next.anim.posX) + Math.abs(sprite.anim.posY - node.next.anim.posY)) {
                sprite.target = node.next;
            }
            node = node.next;
        }
    }

    // Advances the level script: timed spawns, scripted moves and events
    private static void runScript() {
        Sprite player = slots[17].next;
        Sprite shot = slots[11].next;
        Sprite boss = slots[18].next;
        if (gameState == (byte) 8 || gameState == (byte) 9) {
            bannerReady = false;
            player.anim.action = player.actionIdle;
        }
        Sprite node = slots[13].next;
        // Key 28 interrupts the script. It clears list 13, plays the player's special action to
        // its end, and only then clears the key so that the script can resume.
        if (lastKey == 28) {
            while (node != null) {
                // release runs before node.next is read, so release must leave the next link
                // intact.
                node.release();
                node = node.next;
            }
            slots[13].next = null;
            scripted = true;
            if (player.anim.action != player.actionSpecial) {
                player.anim.setAction(player.actionSpecial);
            }
            player.anim.nextFrame();
            if (player.anim.finished) {
                player.anim.setAction(player.actionIdle);
                scripted = false;
                lastKey = (byte) -1;
            }
        } else {
            if (!(itemSelected)) {
                // cursorStart is the script clock. It stops while an item dialog is open.
                cursorStart++;
            }
            if (levelTable[currentLevel2][0] == 1) {
                if (levelTable[currentLevel2][1] == 0) {
                    if (clearedFlags[0] != 1) {
                        // In a level of type 1/0 that has not been cleared, attacking and moving
                        // are locked for entries below 22 and unlocked for entries above 25.
                        // Entries 22 to 25 keep whatever state they had before.
                        if (enemyCount == 0 || enemyCount < 22) {
                            allowAttack = false;
                            allowMove = false;
                        }
                        if (enemyCount > 25) {
                            allowAttack = true;
                            allowMove = true;
                        }
                    }
                }
            }
            // In a cleared level, the script skips from entry 8 straight to entry 27.
            if (clearedFlags[0] == 1 && gameState == 0 && enemyCount == 8) {
                enemyCount = 27;
            }
            // An entry fires when the clock reaches its due time (cursorPos) or the first entry's
            // time, or at once while a scripted action is still running.
            if (enemyCount < levelData2.length && (((!(itemSelected) && (cursorStart == cursorPos || cursorStart == levelData2[0][1])) || scripted))) {
                if (cursorStart == levelData2[0][1]) {
                    // A start at the first entry's time resets the player's y to 208 +
                    // fallSpeed*4; for example, a fallSpeed of 2 gives y = 216.
                    player.anim.posY = (short) (208 + (fallSpeed * 4));
                    cursorEnd = levelData2[0][1];
                    cursorPos += cursorEnd;
                }
                maxRetries = 0;
                currentLevelIndex = 0;
                int count = 0;
                int kind = levelData2[enemyCount][0];
                int type = levelData2[enemyCount][5];
                lastPressedA = enemyCount;
                currentLevelIndex = enemyCount;
                int kind2 = type;
                if (type == 1) {
                    // This counts the run of consecutive type-1 entries from the current one. Case
                    // 1 then jumps past the whole run.
                    for (int idx = enemyCount; idx < levelData2.length && (type = levelData2[idx][5]) == 1; ++idx) {
                        maxRetries++;
                    }
                }
                if (cursorStart == cursorPos || scripted) {
                    if (scripted) {
                        // counter counts the ticks a scripted action has run. It is added to the
                        // next entry's delay so that later timings shift by that amount.
                        counter++;
                    }
                    int t = kind2;
                    switch (t) {
                        case 1:
                            // lastPressedA points at the last entry of the dialog run. It is
                            // copied into enemyCount below, so the script continues after the run.
                            lastPressedA += maxRetries - 1;
                            itemSelected = true;
                            showDialog(10, 0, 0, 0, 0);
                            changeState((byte) 21);
                            break;
                        case 2:
                        case 3:
                            scripted = true;
                            // Types 2 and 3 stay scripted, which blocks the script, until list 16
                            // is empty.
                            if (slots[16].next == null) {
                                enemyCount2 = 1;
                                scripted = false;
                            }
                            break;
                        case 4:
                            changeState((byte) 22);
                            break;
                        case 5:
                            scripted = true;
                            // Type 5 blocks the script until list 11 is empty.
                            if (slots[11].next == null) {
                                scripted = false;
                            }
                            break;
                        case 6:
                            switch (levelData2[enemyCount][7]) {
                                case 3:
                                    frameCount = levelData2[enemyCount][8];
                                    break;
                                case 4:
                                    enemyCount2 = levelData2[enemyCount][8];
                                    break;
                                case 5:
                                    player.x = (short) levelData2[enemyCount][8];
                                    player.anim.setPosition(player.x, player.y);
                                    break;
                                case 6:
                                    player.y = (short) levelData2[enemyCount][8];
                                    player.anim.setPosition(player.x, player.y);
                                    break;
                                case 7:
                                    scripted = true;
                                    if (levelData2[enemyCount][8] < 0) {
                                        player.anim.action = player.actionIdle;
                                        bannerReady = false;
                                        player.x -= fallSpeed;
                                    } else if (levelData2[enemyCount][8] > 0) {
                                        player.anim.action = player.actionIdle;
                                        bannerReady = false;
                                        player.x += fallSpeed;
                                    }
                                    // Column 1 works as the action's duration here: the move lasts
                                    // until counter reaches that many ticks.
                                    if (counter >= levelData2[enemyCount][1]) {
                                        bannerReady = false;
                                        scripted = false;
                                    }
                                    player.tick++;
                                    player.anim.nextFrame();
                                    player.anim.setPosition(player.x, player.y);
                                    break;
                                case 8:
                                    scripted = true;
                                    if (levelData2[enemyCount][8] < 0) {
                                        player.y -= menuY;
                                        while (shot != null) {
                                            // The boss is repositioned on every pass through the
                                            // loop, although its position depends only on the
                                            // player.
                                            boss.anim.setPosition(player.x + 60, player.y + player.anim.height - 5);
                                            shot.y -= menuY;
                                            shot.tick++;
                                            shot.anim.nextFrame();
                                            shot.anim.setPosition(shot.x, shot.y);
                                            shot = shot.next;
                                        }
                                    } else if (levelData2[enemyCount][8] > 0) {
                                        player.y += menuY;
                                        while (shot != null) {
                                            boss.anim.setPosition(player.x + 60, player.y + player.anim.height - 5);
                                            shot.y += menuY;
                                            shot.tick++;
                                            shot.anim.nextFrame();
                                            shot.anim.setPosition(shot.x, shot.y);
                                            shot = shot.next;
                                        }
                                    }
                                    if (counter >= levelData2[enemyCount][1]) {
                                        scripted = false;
                                    }
                                    player.tick++;
                                    player.anim.nextFrame();
                                    player.anim.setPosition(player.x, player.y);
                                    break;
                                case 9:
                                    Sprite.stats[player.kind][0] = levelData2[enemyCount][8];
                                    break;
                                case 10:
                                    Sprite.stats[player.kind][1] = levelData2[enemyCount][8];
                                    break;
                                case 11:
                                    Sprite.stats[player.kind][2] = levelData2[enemyCount][8];
                                    break;
                                case 13:
                                    if (levelData2[enemyCount][8] == 0) {
                                        drawBorder = false;
                                    } else {
                                        drawBorder = true;
                                    }
                                    break;
                                case 14:
                                    if (levelData2[enemyCount][8] == 0) {
                                        slots[11].next = null;
                                    }
                                    if (levelData2[enemyCount][10] == 1) {
                                        // Column 10 set to 1 chains the next entry, which is
                                        // consumed and spawned right away in the same tick.
                                        enemyCount++;
                                        int frame = levelData2[enemyCount][4];
                                        short x = (short) levelData2[enemyCount][2];
                                        short y = (short) levelData2[enemyCount][3];
                                        if (x == -1 && y == -1) {
                                            x = player.x;
                                            y = player.y;
                                        }
                                        int kind3 = levelData2[enemyCount][0];
                                        int fi = sceneTable[kind3][3];
                                        spawnObject(kind3, frame, cursorStart, x, y, fi);
                                        lastPressedA = enemyCount;
                                    }
                                    break;
                                case 15:
                                    if (levelData2[enemyCount][8] == 1) {
                                        bannerReady = false;
                                    } else if (levelData2[enemyCount][8] == 5) {
                                        scripted = true;
                                        animCounter++;
                                        updateAttackWave();
                                    } else if (levelData2[enemyCount][8] == 3) {
                                        animTimer2 = player.anim.posX;
                                        animFrame = player.anim.posY;
                                        confirmDialog = true;
                                        addMenuItem((player.kind == 0 ? 1 : 0));
                                    } else {
                                        bannerReady = true;
                                    }
                                    break;
                            }
                            break;
                        case 7:
                            switch (levelData2[enemyCount][8]) {
                                case 0:
                                    scripted = true;
                                    bannerReady = false;
                                    if (counter < 30) {
                                        int i;
                                        // A player whose upgrade stats 1 to 3 sum to zero uses
                                        // action 1 in place of 0 while rising.
                                        if ((i = Sprite.stats[currentLevel2][1] + Sprite.stats[currentLevel2][2] + Sprite.stats[currentLevel2][3]) == 0) {
                                            player.anim.setAction(1);
                                        } else {
                                            player.anim.setAction(0);
                                        }
                                        // For the first 30 ticks the player rises 3 pixels per
                                        // tick, 90 pixels in all, before the special action plays.
                                        player.anim.posY -= 3;
                                    } else {
                                        if (player.anim.action != player.actionSpecial) {
                                            player.anim.setAction(player.actionSpecial);
                                        }
                                        player.anim.nextFrame();
                                        if (player.anim.finished) {
                                            player.anim.setAction(player.actionIdle);
                                            scripted = false;
                                            bannerReady = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    bossSpawned = true;
                                    break;
                            }
                            break;
                        case 0:
                            // Spawn this entry and every entry chained to it
                            int idx = enemyCount;
                            while (idx < levelData2.length) {
                                // Kinds 60 and above are drop enemies, indexed from 0 in
                                // dropTable2. Lower kinds are scene objects from sceneTable.
                                if (kind >= 60) {
                                    int k = kind - 60;
                                    if (k >= 0) {
                                        int fi = dropTable2[k][2];
                                        // Columns 2 and 3 hold x and y and column 4 holds the
                                        // frame or mode. The pair x = -1 and y = -1 means spawn at
                                        // the player.
                                        byte b1 = (byte) levelData2[enemyCount][4];
                                        addEnemy(k, fi, (short) levelData2[enemyCount][2], (short) levelData2[enemyCount][3], b1);
                                    }
                                } else {
                                    int frame = levelData2[enemyCount][4];
                                    short x = (short) levelData2[enemyCount][2];
                                    short y = (short) levelData2[enemyCount][3];
                                    if (x == -1 && y == -1) {
                                        x = player.x;
                                        y = player.y;
                                    }
                                    kind = levelData2[enemyCount][0];
                                    int fi = sceneTable[kind][3];
                                    spawnObject(kind, frame, cursorStart, x, y, fi);
                                }
                                // Chained entries advance enemyCount, and the loop spawns them all
                                // in this one tick. An entry without the flag ends the chain.
                                if (levelData2[enemyCount][10] == 1) {
                                    enemyCount++;
                                    lastPressedA = enemyCount;
                                } else {
                                    break;
                                }
                                idx++;
                            }
                            break;
                        case 8:
                            // Each queued command uses five int slots, so commandArgs (160 ints)
                            // and commandOps (32 bytes) hold at most 32 commands. Nothing here
                            // checks for that limit.
                            int slot = commandCount * 5;
                            commandOps[commandCount] = (byte) 8;
                            commandArgs[slot + 0] = tmpBuf[0];
                            commandArgs[slot + 1] = tmpBuf[1];
                            commandArgs[slot + 2] = tmpBuf[2];
                            // The fourth argument is offset by the camera position so that it is
                            // stored in level coordinates.
                            commandArgs[slot + 3] = cameraY2 + tmpBuf[3];
                            commandArgs[slot + 4] = tmpBuf[4];
                            eventPending = (byte) 1;
                            currentLevelIndex = levelData2.length - 3;
                            maxRetries = 3;
                            commandCount++;
                            break;
                    }
                }
                // The script resumes after the last entry that was consumed, whether by a chain, a
                // dialog run or a single entry.
                enemyCount = lastPressedA;
                // While a scripted action runs, the script neither advances nor schedules. The
                // next due time is set only once the action ends, counting its duration.
                if (!(scripted) && (++enemyCount < levelData2.length && abort == false)) {
                    cursorPos += (levelData2[enemyCount][1] + counter);
                    lastPressedA = 0;
                    counter = 0;
                }
            }
            if (abort == true) {
                itemSelected = true;
                frameCount = 0;
            }
            // When enemyCount2 is 1, the player fires every 4 script ticks.
            if (cursorStart % 4 == 0 && enemyCount2 == 1) {
                spawnShot(0, player.anim.posX, player.anim.posY);
            }
        }
        if (gameState == (byte) 8) {
            if (Sprite.stats[player.kind][1] != 0) {
                player.tick++;
            }
        }
    }

    // Precomputes every point of the enemy flight paths
    private static void buildPathTables() {
        // This must run after pathCount and enemyTable are loaded. Column 1 of enemyTable gives
        // each path's number of points.
        totalPoints = 0;
        int base1 = 0;
        int base2 = 0;
        int base3 = 0;
        int base4 = 0;
        int base5 = 0;
        pathStart = new int[pathCount];
        for (int k = 0; k < pathCount; k++) {
            totalPoints += enemyTable[k][1];
        }
        partX = new int[totalPoints];
        partY = new int[totalPoints];
        partWidth = new int[totalPoints];
        partHeight = new int[totalPoints];
        partSource = new int[totalPoints];
        partFlag = new int[totalPoints];
        partAnim = new int[totalPoints];
        partPalette = new int[totalPoints];
        partRotation = new int[totalPoints];
        partMirror = new int[totalPoints];
        partAlpha = new int[totalPoints];
        extraBytes = new int[5];
        int ptr = 0;
        int offset = 0;
        int spareOffset = 0;
        int spareIndex = 0;
        for (int path = 0; path < pathCount; path++) {
            // pathStart is always 0 here, and paths are found by the path index stored in partX.
            pathStart[path] = 0;
            for (int step = 0; step < enemyTable[path][1]; step++) {
                // the step runs back and forth along the path
                int angleB;
                int pos;
                // Column 6 is the number of distinct positions. The step bounces 0..n-1..0, so n =
                // 4 gives 0,1,2,3,2,1,0… With n = 1 the divisor is 0 and this throws.
                if ((pos = step % (enemyTable[path][6] * 2 - 2)) < (enemyTable[path][6] - 1)) {
                    angleB = pos;
                } else {
                    angleB = (enemyTable[path][6] * 2 - 2) - pos;
                }
                int angleA;
                // Column 8 is the start angle in degrees and column 9 the sweep. The result is
                // scaled to the 2048-step circle; for example, 90 degrees becomes 511.
                int angleDeg = (angleA = enemyTable[path][8] + ((enemyTable[path][9] * angleB) / (enemyTable[path][6] - 1))) * 2047 / 360;
                // Column 7 is the radius and columns 4 and 5 the centre. The shift by 11 undoes
                // the 2048 scale of the table.
                int px = ((enemyTable[path][7] * getTableValue(angleDeg)) >> 11) + enemyTable[path][4];
                int py = ((enemyTable[path][7] * getWaveValue(angleDeg)) >> 11) + enemyTable[path][5];
                // The second angle is interpolated from column 11 to column 12 over the same
                // bouncing step.
                int angleA2 = (angleA = enemyTable[path][11] + (((enemyTable[path][12] - enemyTable[path][11]) * angleB) / (enemyTable[path][6] - 1))) * 2047 / 360;
                int area = enemyTable[path][1] * enemyTable[path][2];
                int rot = enemyTable[path][14];
                int alpha = enemyTable[path][15] * 2047 / 360;
                // The field names do not match their contents: partX holds the path index, partY
                // the x, partWidth the y and partHeight the angle.
                partX[ptr] = path;
                partY[ptr] = px;
                partWidth[ptr] = py;
                partHeight[ptr] = angleA2;
                partSource[ptr] = enemyTable[path][3];
                partFlag[ptr] = offset;
                partAnim[ptr] = enemyTable[path][7];
                partPalette[ptr] = area;
                partRotation[ptr] = rot;
                partMirror[ptr] = 0;
                partAlpha[ptr] = alpha;
                // Each point is delayed by column 2 ticks after the one before it. The delay
                // restarts at 0 for each path.
                offset += enemyTable[path][2];
                ++ptr;
            }
            offset = 0;
        }
    }

    private static void spawnSprite(int type) {
        // The record store is synced before the old player is replaced.
        syncRecordStore(false, -1);
        Sprite node = slots[17].next;
        while (node != null) {
            // detach and release run before node.next is read, so they must leave the next link
            // intact.
            node.detach();
            node.release();
            node = node.next;
        }
        Sprite list = slots[17].tail();
        Sprite sprite = null;
        // The sum of upgrade stats 1 to 3 picks the sprite sheet and its action numbers. Totals
        // outside 0 to 9 leave the sprite without setup.
        int total = Sprite.stats[type][1] + Sprite.stats[type][2] + Sprite.stats[type][3];
        sprite = Sprite.create();
        sprite.kind = type;
        sprite.tick = 0;
        sprite.speedX = fallSpeed;
        sprite.speedY = menuY;
        // An uncleared tutorial level (type 0, or type 1/0) gives effectively unlimited hp, 50000,
        // except for type 1.
        if (type != 1 && ((levelTable[type][0] == 0 || (levelTable[type][0] == 1 && levelTable[type][1] == 0)) && clearedFlags[0] != 1)) {
            lastScore = 50000;
        } else if (Sprite.stats[type][3] == 3) {
            if (type == 0) {
                lastScore = 150;
            } else {
                lastScore = 125;
            }
        } else if (type == 0) {
            lastScore = 100;
        } else {
            lastScore = 75;
        }
        switch (type) {
            case 0:
                switch (total) {
                    case 0:
                        if (frameImages[0] != null) {
                            sprite.setup(3, 3, 0, frameImages[0], true);
                        } else {
                            try {
                                // This loads the image on first use. If loading fails, the image
                                // stays null and setup still receives null.
                                frameImages[0] = Image.createImage("/png3");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ex.getMessage();
                            }
                            sprite.setup(3, 3, 0, frameImages[0], true);
                        }
                        sprite.actionIdle = 0;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 8;
                        break;
                    case 1:
                    case 2:
                        sprite.setup(4, 4, 0, frameImages[1], true);
                        sprite.actionIdle = 1;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 15;
                        break;
                    case 3:
                    case 4:
                        sprite.setup(4, 4, 0, frameImages[1], true);
                        sprite.actionIdle = 8;
                        sprite.actionUp = 10;
                        sprite.actionDown = 13;
                        sprite.actionLeft = 9;
                        sprite.actionRight = 12;
                        sprite.actionAttack = 14;
                        sprite.actionHurt = 11;
                        sprite.actionSpecial = 16;
                        break;
                    case 5:
                    case 6:
                        sprite.setup(5, 5, 0, frameImages[2], true);
                        sprite.actionIdle = 1;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 15;
                        break;
                    case 7:
                    case 8:
                        sprite.setup(5, 5, 0, frameImages[2], true);
                        sprite.actionIdle = 8;
                        sprite.actionUp = 10;
                        sprite.actionDown = 13;
                        sprite.actionLeft = 9;
                        sprite.actionRight = 12;
                        sprite.actionAttack = 14;
                        sprite.actionHurt = 11;
                        sprite.actionSpecial = 16;
                        break;
                    case 9:
                        sprite.setup(6, 6, 0, frameImages[3], true);
                        sprite.actionIdle = 1;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 8;
                        break;
                }
                break;
            case 1:
                switch (total) {
                    case 0:
                        if (frameImages[4] != null) {
                            sprite.setup(7, 7, 0, frameImages[4], true);
                        } else {
                            try {
                                frameImages[4] = Image.createImage("/png7");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ex.getMessage();
                            }
                            sprite.setup(7, 7, 0, frameImages[4], true);
                        }
                        sprite.actionIdle = 0;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 8;
                        break;
                    case 1:
                    case 2:
                        sprite.setup(8, 8, 0, frameImages[5], true);
                        sprite.actionIdle = 1;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 8;
                        break;
                    case 3:
                    case 4:
                        sprite.setup(8, 8, 0, frameImages[5], true);
                        sprite.actionIdle = 9;
                        sprite.actionUp = 11;
                        sprite.actionDown = 14;
                        sprite.actionLeft = 10;
                        sprite.actionRight = 13;
                        sprite.actionAttack = 15;
                        sprite.actionHurt = 12;
                        sprite.actionSpecial = 16;
                        break;
                    case 5:
                    case 6:
                        sprite.setup(9, 9, 0, frameImages[6], true);
                        sprite.actionIdle = 1;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 8;
                        break;
                    case 7:
                    case 8:
                        sprite.setup(9, 9, 0, frameImages[6], true);
                        sprite.actionIdle = 9;
                        sprite.actionUp = 11;
                        sprite.actionDown = 14;
                        sprite.actionLeft = 10;
                        sprite.actionRight = 13;
                        sprite.actionAttack = 15;
                        sprite.actionHurt = 12;
                        sprite.actionSpecial = 16;
                        break;
                    case 9:
                        sprite.setup(10, 10, 0, frameImages[7], true);
                        sprite.actionIdle = 1;
                        sprite.actionUp = 3;
                        sprite.actionDown = 6;
                        sprite.actionLeft = 2;
                        sprite.actionRight = 5;
                        sprite.actionAttack = 7;
                        sprite.actionHurt = 4;
                        sprite.actionSpecial = 8;
                        break;
                }
                break;
        }
        // Key 28 restores the position and hp saved before the switch. Key 29 keeps the old hp at
        // a fixed start point. Any other key takes full hp at the default start point.
        if (prevKey == (byte) 28) {
            sprite.anim.posX = (short) animTimer2;
            sprite.anim.posY = (short) animFrame;
            sprite.hp = animStep;
        } else if (prevKey == (byte) 29) {
            sprite.anim.posX = 88;
            sprite.anim.posY = 104;
        } else {
            sprite.hp = lastScore;
            sprite.anim.posX = 88;
            sprite.anim.posY = 143;
        }
        // In a level of type 0 that has not been cleared, stat 0 is reset. Type 0 also gets stat 4
        // set to 5.
        if (levelTable[currentLevel2][0] == 0) {
            if (clearedFlags[0] == 0) {
                Sprite.stats[type][0] = 0;
                if (type == 0) {
                    Sprite.stats[type][4] = 5;
                }
            }
        }
        if (levelTable[currentLevel2][0] == 1 && type == 1 && levelTable[currentLevel2][1] == 0) {
            Sprite.stats[type][4] = 3;
        }
        list.append(sprite);
    }
}
