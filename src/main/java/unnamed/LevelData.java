/*
 * Entities follow one cycle: obtain pops a node from the static stack, which is built on first
 * use; addChild splices the node in after a list head, detach unlinks it and release pushes it
 * back. Each node keeps its actor sprite, script buffer and thresholds array when it is reused.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A game entity: a node of one of the GameCanvas lists (slots[0..19], cursorSprite). Nodes come
 * from a static stack pool; detach() and release() leave next as it is, because callers read it
 * afterwards.
 */
final class LevelData {
    static final int POOL_SIZE = 256;
    static LevelData[] pool;
    private static int poolTop;
    /**
     * Shared by all nodes; reset() rebuilds the pool but leaves this table untouched.
     */
    static int[][] stats = new int[2][7];

    LevelData next;
    LevelData prev;
    LevelData target;
    LevelData source;
    ModelData actor;

    int kind;
    int moveMode;
    int hp;
    int tick;
    short homeX, homeY;
    int x, y;
    int speedX, speedY;
    int dx, dy;
    int angle;
    int speed, shotRadius, shotDelay;
    int shotBarrage;
    int step, rowEnd, period, boundsMargin;
    int barrageId0, barrageId1, barrageId2, barrageId3, barrageId4;
    int[] thresholds;
    // script rows of 12 shorts, filled by addPart
    short[] data;
    private int rows;
    private boolean free;
    int animIdle, animSpecial;
    int animLeftIn, animLeftHold, animLeftOut;
    int animRightIn, animRightHold, animRightOut;

    private LevelData() {
        actor = new ModelData(0, 0, -1, null, false);
        thresholds = new int[5];
        data = new short[12];
        free = true;
    }

    /**
     * Swaps in 256 new nodes; an older node released later is pushed only if this stack has room.
     */
    static void reset() {
        pool = new LevelData[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i] = new LevelData();
        }
        poolTop = POOL_SIZE - 1;
    }

    static void initPool() {
        if (pool == null) {
            reset();
        }
    }

    /**
     * At poolTop -1 a new node is made instead. Only links, rows, step and rowEnd are reset; kind,
     * hp, positions and the rest keep the last user's values, so callers must set them.
     */
    static LevelData obtain() {
        initPool();
        LevelData n;
        if (poolTop >= 0) {
            n = pool[poolTop--];
        } else {
            n = new LevelData();
        }
        n.free = false;
        n.next = null;
        n.prev = null;
        n.target = null;
        n.source = null;
        n.rows = 0;
        n.step = 0;
        n.rowEnd = 0;
        return n;
    }

    LevelData tail() {
        LevelData n = this;
        while (n.next != null) {
            n = n.next;
        }
        return n;
    }

    /**
     * Puts n right after this node, so a head followed by A becomes head, n, A. n's old links are
     * overwritten, so n must not be in any list.
     */
    void addChild(LevelData n) {
        n.next = next;
        n.prev = this;
        if (next != null) {
            next.prev = n;
        }
        next = n;
    }

    void detach() {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
    }

    /**
     * If the stack is already full (poolTop 255), the node is marked free but the pool does not
     * keep it.
     */
    void release() {
        if (free) {
            return;
        }
        free = true;
        if (poolTop < pool.length - 1) {
            pool[++poolTop] = this;
        }
    }

    /**
     * Checks only the nodes after this one, and the first match wins.
     */
    LevelData find(int k) {
        for (LevelData n = next; n != null; n = n.next) {
            if (n.kind == k) {
                return n;
            }
        }
        return null;
    }

    void setFrame(int sprId, int animSetId, int anim, Image img, boolean loop) {
        actor.init(sprId, animSetId, anim, img, loop);
    }

    /**
     * Row r starts at r*12 and the buffer doubles when full: the second row grows it to 24 shorts
     * and the third to 48. Values are cast to short, so they wrap outside -32768..32767.
     */
    void addPart(int barrage, int offsetX, int offsetY, int shotAngle, int shotSpeed, int delay, int radius, int cycle, int aimMode, int a9, int aimOffset) {
        int p = rows * 12;
        if (p + 12 > data.length) {
            short[] d = new short[data.length * 2];
            System.arraycopy(data, 0, d, 0, p);
            data = d;
        }
        data[p] = (short) barrage;
        data[p + 1] = (short) offsetX;
        data[p + 2] = (short) offsetY;
        data[p + 3] = (short) shotAngle;
        data[p + 4] = (short) shotSpeed;
        data[p + 5] = (short) delay;
        data[p + 6] = (short) radius;
        data[p + 7] = (short) cycle;
        data[p + 8] = (short) aimMode;
        data[p + 9] = (short) a9;
        data[p + 10] = 0;
        data[p + 11] = (short) aimOffset;
        rows++;
    }

    void setThresholds(int t0, int t1, int t2, int t3, int t4) {
        thresholds[0] = t0;
        thresholds[1] = t1;
        thresholds[2] = t2;
        thresholds[3] = t3;
        thresholds[4] = t4;
    }
}
