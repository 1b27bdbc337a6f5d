package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Callback {

    static Actor menu = null;
    static Sprite[] slots = new Sprite[20];
    static int[] scores;
    static Sprite cachedSprite = null;
    static Sprite currentSlot = null;
    static boolean paused2 = false;
    static boolean needsRedraw = false;
    static boolean dirty2 = false;
    static int counterP = 0;
    static byte[] animBytes;
    static byte[] atlasData;
    static Graphics backBuffer = null;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static short[] floatTextFlags = new short[16];
    static int scrollX = 0;
    static int cameraY2 = 0;
    static int combo = 0;
    static long startTime = 0L;
    static boolean dialogShown = false;
    static boolean gameOver = false;
    static Image backgroundImage = null;
    static int frameCount = 0;
    static boolean dragging = false;
    static boolean flashing = false;
    static Image[] frameImages;
    static Image bulletImage = null;
    static Image[] iconImages;
    static Actor activeEffect;
    static Actor buttonSelect = null;
    static Actor bossSprite = null;
    static Actor armorButtonAlt = null;
    static Actor buttonWidget = null;
    static boolean fadingOut = false;
    static boolean isSelecting = false;
    static boolean firstFrame = true;
    static Image endImage = null;
    static int[][] enemyTable;
    static int[][] dropTable2;
    static int fallSpeed = 0;
    static int currentLevel2 = 0;
    static int[] costs = {GameCanvas.firstCost, GameCanvas.secondCost};
    static byte gameState = 0;
    static int fireDelay = 0;
    static int[] pathBuffer = new int[14];
    static int[] savedPath = new int[14];
    static int pageIndex = 0;
    static int pageCount = 0;
    static boolean confirmDialog = false;
    static boolean cancelDialog = false;
    static int bossHits = 0;
    static int shakeTick = 0;
    static int enemyCount2 = 0;
    static boolean bannerReady = true;
    static boolean bossSpawned = false;
    static int moveSpeed = 0;
    static boolean hasNextWave = false;
    static int currentFrame2;
    static int cornerCount = 0;

    private static void updatePlayer2() {
        Sprite hero = slots[17].next;
        Sprite boss = slots[18].next;
        int x = hero.actor.x;
        int y = hero.actor.y;
        int zero = 0;
        int limit;
        // limit is 65 on level 0 and 60 otherwise; it bounds vertical movement, e.g. upward moves
        // need y above 27 on level 0 (65 / 2 - 5) and downward moves need y below 143 (208 - 65).
        if (currentLevel2 == 0) {
            limit = 544 - zero - 479;
        } else {
            limit = 544 - zero - 484;
        }

        // The key codes appear to pair a direction key with its alternate key (1032 with 1024,
        // 4112 with 4096, 258 with 256, 16388 with 16384); the single-bit forms are used only in
        // the diagonal checks.
        if (bannerReady) {
            if ((hero.actor.anim == hero.animFaceRight) && hero.actor.done) {
                hero.actor.setAnim(hero.animFaceLeft);
                hero.actor.mirror = true;
            } else if (!isKeyHeld(1032) && (hero.actor.anim == hero.animFaceLeft)) {
                hero.actor.setAnim(hero.animWalkLeft);
                hero.actor.mirror = false;
            } else if ((hero.actor.anim == hero.animBackRight) && hero.actor.done) {
                hero.actor.setAnim(hero.animWalkRight);
                hero.actor.mirror = true;
            } else if (!isKeyHeld(4112) && (hero.actor.anim == hero.animWalkRight)) {
                hero.actor.setAnim(hero.animBackLeft);
                hero.actor.mirror = false;
            } else if (((hero.actor.anim == hero.animWalkLeft) && hero.actor.done) || ((hero.actor.anim == hero.animBackLeft) && hero.actor.done)) {
                hero.actor.setAnim(hero.animIdle);
            }

            if (isKeyHeld(1032) && !isKeyHeld(4112) && (hero.actor.anim == hero.animIdle)) {
                hero.actor.setAnim(hero.animFaceRight);
                hero.actor.mirror = false;
            } else if (isKeyHeld(4112) && !isKeyHeld(1032) && (hero.actor.anim == hero.animIdle)) {
                hero.actor.setAnim(hero.animBackRight);
                hero.actor.mirror = false;
            } else if (!(isKeyHeld(1032) && !isKeyHeld(4112)) && (hero.actor.anim == hero.animFaceRight)) {
                hero.actor.setAnim(hero.animWalkLeft);
                hero.actor.mirror = false;
            } else if ((!isKeyHeld(4112) || isKeyHeld(1032)) && (hero.actor.anim == hero.animBackRight)) {
                hero.actor.setAnim(hero.animBackLeft);
                hero.actor.mirror = false;
            }

            // bannerReady is true in this whole block, so this reset never runs from here.
            if (!bannerReady) {
                hero.stepX = 0;
                hero.stepY = 0;
            }

            if (isKeyHeld(258) && !isKeyHeld(4112) && !isKeyHeld(1032) && (y > (limit / 2) - 5)) {
                y -= hero.stepY;
            }
            if (isKeyHeld(4112) && !isKeyHeld(258) && !isKeyHeld(16388) && (x > 0) && (x < 155)) {
                x += hero.stepX;
            }
            if (isKeyHeld(16388) && !isKeyHeld(4112) && !isKeyHeld(1032) && (y < 208 - limit)) {
                y += hero.stepY;
            }
            if (isKeyHeld(1032) && !isKeyHeld(16388) && !isKeyHeld(258) && (x > 21)) {
                x -= hero.stepX;
            }

            // diagonal movement
            if (((isKeyHeld(256) && isKeyHeld(1024)) || (isKeyHeld(258) && isKeyHeld(1032))) && (x > 21) && (y > limit)) {
                x -= moveSpeed;
                y -= moveSpeed;
            } else if ((isKeyHeld(256) && isKeyHeld(1024)) || (isKeyHeld(258) && isKeyHeld(1032))) {
                if (y > (limit / 2) - 5) {
                    y -= hero.stepY;
                }
                if ((x > 21) && (y <= (limit / 2) - 5)) {
                    x -= hero.stepX;
                }
            } else if (((isKeyHeld(256) && isKeyHeld(4096)) || (isKeyHeld(258) && isKeyHeld(4112))) && (x > 0) && (x < 155) && (y > limit)) {
                x += moveSpeed;
                y -= moveSpeed;
            } else if ((isKeyHeld(256) && isKeyHeld(4096)) || (isKeyHeld(258) && isKeyHeld(4112))) {
                if (y > (limit / 2) - 5) {
                    y -= hero.stepY;
                }
                if ((x > 0) && (x < 155)) {
                    x += hero.stepX;
                }
            } else if (((isKeyHeld(1024) && isKeyHeld(16384)) || (isKeyHeld(1032) && isKeyHeld(16388))) && (x > 21) && (y < 208 - limit)) {
                x -= moveSpeed;
                y += moveSpeed;
            } else if ((isKeyHeld(256) && isKeyHeld(16384)) || (isKeyHeld(16388) && isKeyHeld(1032))) {
                if ((y > (limit / 2) - 5) && (y < 208 - limit)) {
                    y += hero.stepY;
                }
                if ((x > 21) && (y < 208)) {
                    x -= hero.stepX;
                }
            } else if (((isKeyHeld(4096) && isKeyHeld(16384)) || (isKeyHeld(16388) && isKeyHeld(4112))) && (x > 0) && (x < 155) && (y < 208 - limit)) {
                x += moveSpeed;
                y += moveSpeed;
            } else if ((isKeyHeld(4096) && isKeyHeld(16384)) || (isKeyHeld(16388) && isKeyHeld(4112))) {
                if ((y > 0) && (y < 208 - limit)) {
                    y += hero.stepY;
                }
                if ((x > 0) && (x < 155)) {
                    x += hero.stepX;
                }
            }

            // record recent positions for the follower to replay
            if (pageIndex == 7) {
                pageIndex = 0;
                // This assigns the reference, not a copy: savedPath and pathBuffer become the same
                // array, so later writes to pathBuffer are seen at once by updateTrail's replay.
                savedPath = pathBuffer;
                cancelDialog = true;
            }

            pathBuffer[(pageIndex * 2) + 0] = x;
            pathBuffer[(pageIndex * 2) + 1] = y;
            int prevIndex = pageIndex;
            prevIndex--;
            // pageIndex is at most 6 here, so the upper check is always true; only pageIndex 0
            // skips the comparison, because prevIndex would be -1.
            if ((pageIndex > 0) && (pageIndex < (pathBuffer.length - 1))) {
                // The follower is halted when the hero has not moved since the previous sample
                // after the first wrap, or when the boss has negative hp; pageIndex then stays put
                // and keeps overwriting the same pair.
                if ((cancelDialog && (pathBuffer[(pageIndex * 2) + 0] == pathBuffer[(prevIndex * 2) + 0]) && (pathBuffer[(pageIndex * 2) + 1] == pathBuffer[(prevIndex * 2) + 1])) || ((boss != null) && (boss.hp < 0))) {
                    confirmDialog = true;
                } else {
                    confirmDialog = false;
                    pageIndex++;
                }
            } else {
                pageIndex++;
            }
            hero.tick++;

            hero.actor.update();

            hero.actor.setPosition(x, y);
        }

        // The end-of-level sequence starts only once the boss has spawned and every enemy in
        // slots[11] is gone; it then runs each frame, with shakeTick as its clock.
        if (bossSpawned && (slots[11].next == null)) {
            Sprite nextSprite;
            // nextSprite is read before detach, because detach may clear the link and end the walk
            // early.
            for (Sprite sprite = slots[14].next; sprite != null; sprite = nextSprite) {
                nextSprite = sprite.next;
                sprite.detach();
                sprite.release();
            }

            enemyCount2 = 0;
            if (boss != null) {
                boss.tick = 0;
            }

            shakeTick++;
            spawnWave();
            spawnBoss();
            // After 220 ticks the boss, its shots and the hero's control are taken away, and the
            // hero rises faster each frame by the growing bossHits.
            if (shakeTick > 220) {
                bannerReady = false;
                Sprite shot = slots[19].next;

                Sprite nextBoss;
                for (; boss != null; boss = nextBoss) {
                    nextBoss = boss.next;
                    boss.detach();
                    boss.release();
                }

                Sprite nextShot;
                for (; shot != null; shot = nextShot) {
                    nextShot = shot.next;
                    shot.detach();
                    shot.release();
                }

                bossHits++;
                hero.actor.y -= bossHits;
                hero.actor.update();
            }

            // The level ends only once the hero has risen past the top edge.
            if ((shakeTick > 220) && (hero.actor.y < 0)) {
                if (gameState == 7) {
                    try {
                        endImage = Image.createImage("/win.png");
                    } catch (Exception ex) {
                        Throwable cause = ex;
                        ex.printStackTrace();
                        cause.getMessage();
                    }

                    gameState = 10;
                    // costs[currentLevel2] is cleared, so currentLevel2 must be 0 or 1, matching
                    // the two-entry costs array.
                    costs[currentLevel2] = 0;
                    setViewport(2998, 0, 5, 5, 0);
                    changeState((byte) 7);
                } else {
                    stopMusic();
                    hero.actor.y -= bossHits;
                    bossSpawned = false;
                    shakeTick = 0;
                    changeState((byte) 25);
                    loadCharacterImages();
                    loadInterfaceImages();
                    releaseItemImages();
                    frameImages = null;
                    isSelecting = true;
                    firstFrame = false;
                    showDialog(29, 0, 0, 176, 208);

                    // This loop reads item.next after detach, unlike the other loops here; if
                    // detach clears the link, only the first item is removed.
                    for (Sprite item = slots[16].next; item != null; item = item.next) {
                        item.detach();
                        item.release();
                    }
                }

                if (gameState == 10) {
                    releaseItemImages();
                }

                clearSprites();
                releaseLevelImages();
                if (activeEffect != null) {
                    activeEffect = null;
                }

                syncRecordStore(true, 0);
            }
        }
    }

    private static void spawnWave() {
        // For ticks 0 to 59, on every third tick (remainder 2) three random effects of kind 0 or 1
        // spawn in the top 69 pixels.
        if (shakeTick < 60) {
            stopMusic();
            if (shakeTick % 3 > 1) {
                for (int i = 0; i <= 2; i++) {
                    int kind = randomRange(0, 2) == 0 ? 1 : 0;
                    addEffect(kind, randomRange(0, 176), randomRange(0, 69));
                }
            }
        }

        // Ticks 61 to 69 add a burst of kind-2 effects; tick 60 itself falls in neither window.
        if ((shakeTick > 60) && (shakeTick < 70)) {
            for (int i = 0; i <= 2; i++) {
                addEffect(2, randomRange(0, 176), randomRange(0, 69));
                flashing = true;
                dragging = true;
            }

            // With a next wave queued, its music starts and the sound release is skipped.
            if (hasNextWave) {
                playMusic(6, 1);
                return;
            }

            releaseSound(currentFrame2);
        }
    }

    private static void spawnBoss() {
        // gameState 0 gives 13, so 14 enemies spawn, since the loop includes count.
        int count = 10 + (3 * (gameState + 1));
        // This runs only on the exact tick 75, so a single wave spawns per end sequence.
        if (shakeTick == 75) {
            for (int i = 0; i <= count; i++) {
                addEnemy(4, dropTable2[4][2], randomRange(0, 176), randomRange(0, 69), (byte) dropTable2[4][1]);
            }
        }
    }

    private static void updateTrail() {
        Sprite boss = slots[18].next;
        int zero = 0;
        int limit;
        if (currentLevel2 == 0)
            limit = 480 + zero - 420;
        else
            limit = 480 + zero - 415;
        if (boss != null) {
            boss.tick++;

            // replay the recorded player path
            if (!confirmDialog) {
                // Restart the replay when the writer has just hit 7 or when all 7 stored pairs
                // have been read, so pageCount stays within 0 to 6.
                if (((pageIndex + 0) == 7) || (pageCount == (savedPath.length / 2))) {
                    pageCount = 0;
                }

                // Positions are narrowed to short; values written by updatePlayer2 stay within
                // screen range, so the cast does not truncate them.
                boss.actor.x = (short) savedPath[(pageCount * 2) + 0];
                boss.actor.y = (short) savedPath[(pageCount * 2) + 1];
                pageCount++;
            }

            // While the defeated boss falls, confirmDialog freezes its path replay; it is removed
            // after 40 ticks of fireDelay or once it falls limit pixels below the screen.
            if ((boss.hp <= 0) && !needsRedraw) {
                confirmDialog = true;

                boss.actor.y += fallSpeed;
                if ((fireDelay >= 40) || (boss.actor.y > (208 + limit))) {
                    fireDelay = 0;
                    boss.detach();
                    boss.release();

                    Sprite nextShot;
                    for (Sprite shot = slots[19].next; shot != null; shot = nextShot) {
                        nextShot = shot.next;
                        shot.detach();
                        shot.release();
                    }
                }
            }

            if (boss.hp > 0) {
                if (boss.tick % 4 == 0) {
                    spawnEnemyShot(0, boss.actor.x, boss.actor.y);
                }

                if (boss.tick % 30 == 0) {
                    spawnEnemyShot(1, boss.actor.x, boss.actor.y);
                }

                if (boss.tick % 30 == 0) {
                    spawnEnemyShot(2, 42, boss.actor.y);
                }

                // Only one type-3 enemy shot exists at a time; it follows the boss, see
                // updateEnemyShots.
                if (slots[19].find(3) == null) {
                    spawnEnemyShot(3, boss.actor.x, boss.actor.y);
                }
            } else {
                // This removes just the first enemy shot each frame, so on defeat the list empties
                // one shot per frame.
                Sprite shot = slots[19].next;
                boss.tick = 0;
                if (shot != null) {
                    shot.detach();
                    shot.release();
                }
            }

            boss.actor.update();
        }
    }

    private static void updateBullets() {
        Sprite hero = slots[17].next;
        // nextBullet is saved before the update, because a bullet can release itself during it.
        Sprite bullet = slots[13].next;

        while (null != bullet) {
            Sprite nextBullet = bullet.next;
            bullet.actor.update();
            switch (bullet.type) {
                case 0:
                    bullet.x += bullet.stepX;
                    bullet.y += bullet.stepY;

                    bullet.actor.setPosition(bullet.x, bullet.y);
                    if ((bullet.y > 208) || (bullet.y < 0) || (bullet.x > 176) || (bullet.x < 0)) {
                        bullet.detach();
                        bullet.release();
                    }
                    break;

                case 1:
                    bullet.tick++;

                    if (gameState == 8) {
                        bullet.actor.y -= 12;
                    } else {
                        bullet.state = 58;
                        moveSprite(bullet);
                    }

                    if ((bullet.actor.y > 208) || (bullet.actor.y < 0) ||
                            (bullet.actor.x < 0) || (bullet.actor.x > 176)) {
                        cornerCount = 0;
                        bullet.detach();
                        bullet.release();
                    }
                    break;

                case 2:
                    // bullet.x stores the side for type 2 (negative left, positive right, zero
                    // centre), not a screen position.
                    if (bullet.x < 0) {
                        bullet.actor.setPosition(hero.actor.x - hero.actor.spreadX, hero.actor.y - hero.actor.spreadY);
                    } else if (bullet.x > 0) {
                        bullet.actor.setPosition(hero.actor.x + hero.actor.spreadX, hero.actor.y - hero.actor.spreadY);
                    } else {
                        bullet.actor.setPosition(hero.actor.x, hero.actor.y - 20);
                    }

                    if (bullet.actor.done) {
                        bullet.detach();
                        bullet.release();
                    }
                    break;

                case 3:
                    bullet.actor.setPosition(hero.actor.x, hero.actor.y);
                    break;

                default:
                    // The default branch skips the advance to nextBullet, so an unknown bullet
                    // type re-enters the loop on the same sprite and never exits; every type
                    // stored in slots[13] must be 0 to 3.
                    continue;
            }
            bullet = nextBullet;
        }

        // Hero-type and level columns of typeTable set the shot pattern; all of them fire only
        // while enemyCount2 is exactly 1.
        switch (Sprite.typeTable[hero.type][1]) {
            case 1:
                if (hero.tick % 30 == 0 && enemyCount2 == 1) {
                    spawnShot(1, hero.actor.x, hero.actor.y);
                }
                break;

            case 2:
                if (hero.tick % 30 == 0 && enemyCount2 == 1) {
                    spawnShot(1, hero.actor.x - hero.actor.spreadX, hero.actor.y - hero.actor.spreadY);
                    spawnShot(1, hero.actor.x + hero.actor.spreadX, hero.actor.y - hero.actor.spreadY);
                }
                break;

            case 3:
                if (hero.tick % 15 == 0 && enemyCount2 == 1) {
                    spawnShot(1, hero.actor.x - hero.actor.spreadX, hero.actor.y - hero.actor.spreadY);
                    spawnShot(1, hero.actor.x + hero.actor.spreadX, hero.actor.y - hero.actor.spreadY);
                }
                break;
        }

        // This lookup and the next one index typeTable by currentLevel2, while the first one uses
        // hero.type.
        switch (Sprite.typeTable[currentLevel2][2]) {
            case 1:
                if (hero.tick % 30 == 0 && enemyCount2 == 1) {
                    spawnShot(2, 0, hero.actor.y);
                }
                break;

            case 2:
                if (hero.tick % 30 == 0 && enemyCount2 == 1) {
                    spawnShot(2, -hero.actor.spreadX / 2, hero.actor.y);
                    spawnShot(2, hero.actor.spreadX / 2, hero.actor.y);
                }
                break;

            case 3:
                if (slots[13].find(2) == null && enemyCount2 == 1) {
                    spawnShot(2, -hero.actor.spreadX / 2, hero.actor.y);
                    spawnShot(2, hero.actor.spreadX / 2, hero.actor.y);
                }
                break;
        }

        switch (Sprite.typeTable[currentLevel2][3]) {
            case 0:
                break;

            case 1:
                if (slots[13].find(3) == null && enemyCount2 == 1) {
                    spawnShot(3, hero.actor.x, hero.actor.y);
                }
                break;

            case 2:
                if (slots[13].find(3) == null && enemyCount2 == 1) {
                    // A negative y marks the second type-3 shot, which picks frame 9 instead of 8
                    // in spawnShot.
                    spawnShot(3, hero.actor.x, -hero.actor.y);
                    spawnShot(3, hero.actor.x, hero.actor.y);
                }

            // Case 2 has no break and falls into case 3, so with find(3) still null after the
            // first pair, a second pair of type 3 shots is added in the same call.
            case 3:
                if (slots[13].find(3) == null && enemyCount2 == 1) {
                    spawnShot(3, hero.actor.x, -hero.actor.y);
                    spawnShot(3, hero.actor.x, hero.actor.y);
                }
                break;
        }
    }

    private static void updateEnemyShots() {
        Sprite boss = slots[18].next;
        Sprite shot = slots[19].next;

        while (null != shot) {
            Sprite nextShot = shot.next;
            shot.actor.update();
            switch (shot.type) {
                case 0:
                    shot.x += shot.stepX;
                    shot.y += shot.stepY;
                    shot.actor.setPosition(shot.x, shot.y);
                    if ((shot.y > 208) || (shot.y < 0) || (shot.x > 176) || (shot.x < 0)) {
                        shot.detach();
                        shot.release();
                    }
                    break;

                case 1:
                    shot.tick++;

                    if (gameState == 8) {
                        shot.actor.y -= 12;
                    } else {
                        shot.state = 58;
                        moveSprite(shot);
                    }

                    // Unlike bullets, enemy shots of type 1 have jumpSpeed reset on every frame.
                    shot.jumpSpeed = 1535;

                    if ((shot.actor.y > 208) || (shot.actor.y < 0) || (shot.actor.x < 0) || (shot.actor.x > 176)) {
                        shot.detach();
                        shot.release();
                    }
                    break;

                case 2:
                    // Type 2 and 3 enemy shots read boss.actor directly, so none may be left in
                    // slots[19] once the boss is gone; the boss release paths clear this list.
                    shot.actor.setPosition(boss.actor.x, boss.actor.y - boss.actor.spreadY);
                    if (shot.actor.done) {
                        shot.detach();
                        shot.release();
                    }
                    break;

                case 3:
                    shot.actor.setPosition(boss.actor.x, boss.actor.y);
                    break;

                default:
                    // As in updateBullets, continue here bypasses the advance to nextShot, so an
                    // enemy shot with a type outside 0 to 3 spins this loop forever.
                    continue;
            }
            shot = nextShot;
        }
    }

    private static void resolveCollisions() {
        Sprite hero = slots[17].next;
        Sprite boss = slots[18].next;

        Sprite enemy;
        Sprite nextEnemy;
        Sprite bullet;
        Sprite nextBullet;
        for (enemy = slots[11].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            // The inner loop stops as soon as the enemy's hp reaches 0, so a dead enemy takes no
            // further hits that frame.
            for (bullet = slots[13].next; (null != bullet) && (enemy.hp > 0); bullet = nextBullet) {
                nextBullet = bullet.next;
                if ((enemy.state == 61) && enemy.actor.done && (gameState == 0)) {
                    enemy.actor.mirror = false;
                    enemy.actor.done = false;
                }

                resolveHit(bullet, enemy);
            }
        }

        for (enemy = slots[11].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            Sprite nextShot;
            for (Sprite shot = slots[19].next; null != shot && enemy.hp > 0; shot = nextShot) {
                nextShot = shot.next;
                resolveHit(shot, enemy);
            }
        }

        for (enemy = slots[14].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            Sprite heroShot = slots[13].next;
            Sprite bossShot = slots[19].next;

            // bossShot is not reset per heroShot, so boss type-3 shots are checked only on the
            // first hero shot, and only when slots[13] is not empty.
            for (; heroShot != null; heroShot = heroShot.next) {
                if (heroShot.type == 3) {
                    killOnContact(heroShot, enemy);
                }

                for (; bossShot != null; bossShot = bossShot.next) {
                    if (bossShot.type == 3) {
                        killOnContact(bossShot, enemy);
                    }
                }
            }
        }

        for (enemy = slots[14].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            applyContactDamage(hero, enemy);
        }

        for (enemy = slots[14].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            if (boss != null) {
                applyBlastDamageA(boss, enemy);
            }
        }

        for (enemy = slots[11].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            applySwipeDamage(hero, enemy);
            if (boss != null) {
                applyBlastDamageB(boss, enemy);
            }
        }

        for (enemy = slots[16].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            collectItemOne(hero, enemy);
            if (null != boss) {
                collectItemTwo(boss, enemy);
            }
        }
    }

    private static void updateExplosions() {
        Sprite sprite = slots[15].next;

        while (null != sprite) {
            Sprite nextSprite = sprite.next;
            sprite.actor.update();
            if (sprite.actor.done) {
                sprite.detach();
                sprite.release();
            }
            sprite = nextSprite;
        }
    }

    private static void updateItems() {
        Sprite item = slots[16].next;

        while (null != item) {
            Sprite nextItem = item.next;
            item.tick++;

            moveSprite(item);

            item.actor.update();

            if (item.actor.y > 208) {
                item.detach();
                item.release();
            }

            item = nextItem;
        }
    }

    private static void spawnShot(int type, int x, int y) {
        Sprite hero = slots[17].next;
        Sprite bullets = slots[13];
        Sprite shot;
        (shot = Sprite.obtain()).type = type;
        switch (type) {
            case 0:
                shot.x = x;
                shot.y = y;
                shot.stepX = 0;
                shot.stepY = -16;
                shot.hp = 0;
                shot.setFrame(26, 26, 19, bulletImage, true);
                // Weapon level 1 adds two angled shots and level 2 adds two wider ones, all of
                // type 0 in the hero bullet list.
                if (Sprite.typeTable[hero.type][0] >= 1) {
                    spawnEffect(0, x, y, 6, -15, 22, bullets);
                    spawnEffect(0, x, y, -6, -15, 20, bullets);
                    if (Sprite.typeTable[hero.type][0] >= 2) {
                        spawnEffect(0, x, y, 11, -11, 23, bullets);
                        spawnEffect(0, x, y, -11, -11, 21, bullets);
                    }
                }
                break;

            case 1:
                setPending(shot);
                shot.setFrame(26, 26, 17, bulletImage, true);
                shot.actor.setPosition(x, y);
                shot.state = 58;
                shot.jumpSpeed = 1535;
                shot.tick = 0;
                shot.frame = 0;
                shot.accel = -12;
                break;

            case 2:
                shot.x = x;
                shot.y = y;
                shot.flags = 0;
                shot.hp = 0;
                shot.setFrame(26, 26, 7, bulletImage, false);
                break;

            case 3:
                shot.x = x;
                shot.y = y;
                shot.hp = 0;
                shot.setFrame(26, 26, y >= 0 ? 8 : 9, bulletImage, true);
                break;
        }
        bullets.addChild(shot);
    }

    private static void spawnEnemyShot(int type, int x, int y) {
        Sprite slot = slots[19];
        Sprite shot;
        (shot = Sprite.obtain()).type = type;
        switch (type) {
            case 0:
                shot.x = x;
                shot.y = y;
                shot.stepX = 0;
                shot.stepY = -16;
                shot.hp = 0;
                shot.setFrame(26, 26, 19, bulletImage, true);
                break;

            case 1:
                setPending(shot);
                shot.setFrame(26, 26, 17, bulletImage, true);
                shot.actor.setPosition(x, y);
                shot.state = 58;
                shot.tick = 0;
                shot.frame = 0;
                shot.accel = -12;
                break;

            case 2:
                shot.x = x;
                shot.y = y;
                shot.flags = 0;
                shot.hp = 0;
                shot.setFrame(26, 26, 7, bulletImage, false);
                break;

            case 3:
                shot.x = x;
                shot.y = y;
                shot.hp = 0;
                shot.setFrame(26, 26, y >= 0 ? 8 : 9, bulletImage, true);
                break;
        }
        slot.addChild(shot);
    }

    private static void spawnEffect(int type, int x, int y, int stepX, int stepY, int frame, Sprite parentSlot) {
        Sprite bullet;
        (bullet = Sprite.obtain()).type = type;
        bullet.x = x;
        bullet.y = y;
        bullet.stepX = stepX;
        bullet.stepY = stepY;
        bullet.hp = 0;
        bullet.setFrame(26, 26, frame, bulletImage, true);
        parentSlot.addChild(bullet);
    }

    private static void spawnFromTemplate(Sprite template, int index) {
        // The new sprite goes under the slot returned by acquire, not under slots[14] directly.
        Sprite slot = slots[14].acquire();
        Object empty = null;
        Sprite sprite;
        (sprite = Sprite.obtain()).group = template.group;
        sprite.variant = template.variant;
        sprite.originX = template.originX;
        sprite.jumpSpeed = template.jumpSpeed;
        sprite.flags = template.flags;
        sprite.originY = template.originY;
        sprite.kind = enemyTable[index][16];
        // Kinds outside 1 to 4 and 10 get no frame from here.
        switch (sprite.kind) {
            case 1:
                sprite.setFrame(26, 26, 3, bulletImage, true);
                break;

            case 2:
                sprite.setFrame(26, 26, 4, bulletImage, true);
                break;

            case 3:
                sprite.setFrame(26, 26, 5, bulletImage, true);
                break;

            case 4:
                sprite.setFrame(26, 26, 6, bulletImage, true);
                break;

            case 10:
                sprite.setFrame(26, 26, 19, bulletImage, true);
                break;
        }

        slot.addChild(sprite);
    }
}
