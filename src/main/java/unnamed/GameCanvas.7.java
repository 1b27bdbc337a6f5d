package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Game canvas: menu item and object spawning, key state handling,
// resource and record-store loading, and several screen painting routines.
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    static Arena menu = null;
    static Sprite[] slots = new Sprite[20];
    static int[][] levelData2;
    static int[] scores;
    static Sprite cachedSprite = null;
    static Sprite currentSlot = null;
    static boolean busy2 = false;
    static boolean paused2 = false;
    static boolean needsRedraw = false;
    static byte[] actionLocks2;
    static byte[] actionLocks;
    static Graphics backBuffer = null;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static short[] floatTextFlags = new short[16];
    static int cameraY = 0;
    static long startTime = 0L;
    static boolean dragging = false;
    static Image spriteSheet = null;
    static int scrollY = 0;
    static int currentLevel = 1;
    static boolean spawnMonster = false;
    static int cameraY2 = 0;
    static int bobCounter = 0;
    static Image[] frameImages;
    static Image bulletImage = null;
    static Image[] iconImages;
    static Arena[] actSprites2 = null;
    static Image[] atlas = null;
    static Arena animContainer = null;
    static Arena[] actSprites3 = new Arena[256];
    static Arena[] actSprites = null;
    static Arena softkeySprite = null;
    static Arena characterSprite = null;
    static int[][] levelTable;
    static int[][] sceneTable;
    static int[][] directionTable;
    static int[][] frameTable;
    static int[][] enemyTable;
    static int originX = 0;
    static int originY = 0;
    static int currentLevel2 = 0;
    static int[] costs = {GameCanvas.baseCost1, GameCanvas.baseCost2};
    static int[] choiceIds;
    static byte gameState = 0;
    static int anchorX = 0;
    static int anchorY = 0;
    static int[] clearedFlags;
    static int[] choiceFlags;
    static int currentLevelIndex;
    static boolean drawBorder = true;
    static boolean showBanner = true;
    static int[] partX;
    static int[] partY;
    static int[] partWidth;
    static int[] partHeight;
    static int[] partSource;
    static int[] partFlag;
    static int[] partAnim;
    static int[] partPalette;
    static int[] partOffsets;
    static int[] extraBytes;
    static int[] partRotation;
    static int[] partMirror;
    static int[] partExtra;
    // 打开的文件名字
    static String resourceName;
    // 每个文件偏移地址
    static int[] resourceOffsets;
    static int resourceCount;
    static DataInputStream dbStream;
    static long resourcePos = 0L;
    static byte[] recordBufA = new byte[8192];
    static byte[] recordBufB = new byte[8192];
    static int listIndex = 0;
    static int titleTextId = 0;
    static int menuMode = 0;
    static int subMode = 0;
    static int nextState = 0;
    static int scrollOffset = 0;
    static int scrollPos = 0;
    static int[] menuLabelIds = new int[3];
    static int menuItemCount;
    static int layoutX = 0;
    static int layoutY = 0;
    static int layoutLeft = 0;
    static int layoutTop = 0;
    static int listWidth = 0;
    static int[] cursorPositions = new int[17];
    static int frameCount = 0;

    /**
     * Adds a menu element of the given kind under the layer of slot 18, placed beside slot 17's
     * owner. The offset is fixed while gameState is 8 and relative to that owner otherwise. Kinds
     * other than 0 and 1 get no frame.
     */
    private static void addMenuItem(int kind) {
        Sprite anchor = slots[17].owner;
        Sprite parent = slots[18].getLayer();
        // 向当前菜单添加元素
        Sprite sprite = Sprite.obtain();
        sprite.kind = kind;
        sprite.timer = 0;
        sprite.offsetX = originX;
        sprite.offsetY = originY;
        sprite.order = 49;

        switch (kind) {
            case 0:
                sprite.setFrame(5, 5, 8, frameImages[2], true);
                break;
            case 1:
                sprite.setFrame(9, 9, 9, frameImages[6], true);
                break;
            default:
                break;
        }

        if (gameState == 8) {
            sprite.pos.x = (short) (anchorX + 60);
            sprite.pos.y = (short) (anchorY + anchor.pos.height - 5);
        } else {
            sprite.pos.x = (short) (anchor.pos.x + 10);
            sprite.pos.y = anchor.pos.y;
        }

        needsRedraw = true;
        parent.addChild(sprite);

    }

    /**
     * Builds a scene object from row objectId of sceneTable. Column 0 selects the frame set, 1 the
     * draw order and 2 the starting cell. Columns 4 to 13 hold five pairs: the first value of a
     * pair is an act id, the second its extra byte.
     */
    private static void spawnObject(int objectId, int direction, int event, short startX, short startY, int duration) {
        Sprite temp = slots[11].getLayer();
        // 向当前游戏添加元素
        Sprite sprite = Sprite.obtain();

        // 设置此对象
        sprite.objectType = (byte) direction;
        sprite.kind = (short) objectId;
        sprite.startX = startX;
        sprite.startY = startY;
        sprite.param = duration;
        sprite.stateTimer = 0;
        sprite.actionTimer = 0;
        sprite.offsetX = (byte) directionTable[direction][2];
        sprite.offsetY = (byte) directionTable[direction][3];
        sprite.order = sceneTable[objectId][1];
        sprite.data0 = (byte) sceneTable[objectId][2 * 2];
        sprite.data1 = (byte) sceneTable[objectId][2 * 3];
        sprite.data2 = (byte) sceneTable[objectId][2 * 4];
        sprite.data3 = (byte) sceneTable[objectId][2 * 5];
        sprite.data4 = (byte) sceneTable[objectId][2 * 6];
        sprite.timer = 0;

        // Each axis starts at speed 2 with a randomly chosen sign.
        sprite.velX = ((randomRange(0, 2) == 0) ? -1 : 1) * 2;
        sprite.velY = ((randomRange(0, 2) == 0) ? -1 : 1) * 2;

        extraBytes[0] = (byte) sceneTable[objectId][2 * 2 + 1];
        extraBytes[1] = (byte) sceneTable[objectId][2 * 3 + 1];
        extraBytes[2] = (byte) sceneTable[objectId][2 * 4 + 1];
        extraBytes[3] = (byte) sceneTable[objectId][2 * 5 + 1];
        extraBytes[4] = (byte) sceneTable[objectId][2 * 6 + 1];
        // The frame-table value minus 11 picks the icon image. Those cases use set ids from 11
        // upward.
        int actId = frameTable[sceneTable[objectId][0]][1] - 11;
        switch (sceneTable[objectId][0]) {
            case 0:
                sprite.setFrame(11, 11, 0, iconImages[actId], true);
                break;
            case 1:
                sprite.setFrame(12, 12, 0, iconImages[actId], true);
                break;
            case 2:
                sprite.setFrame(13, 13, 0, iconImages[actId], true);
                break;
            case 3:
                sprite.setFrame(14, 14, 0, iconImages[actId], true);
                break;
            case 4:
                sprite.setFrame(15, 15, 0, iconImages[actId], true);
                break;
            case 5:
                sprite.setFrame(16, 16, 0, iconImages[actId], true);
                break;
            case 6:
                sprite.setFrame(17, 17, 0, iconImages[actId], true);
                break;
            case 7:
                sprite.setFrame(18, 18, 0, iconImages[actId], false);
                break;
            case 8:
                sprite.setFrame(19, 19, 0, iconImages[actId], true);
                break;
            case 9:
                sprite.setFrame(20, 20, 0, iconImages[actId], true);
                break;
            case 10:
                sprite.setFrame(21, 21, 0, iconImages[actId], true);
                break;
            case 11:
                sprite.setFrame(22, 22, 0, iconImages[actId], true);
                break;
            case 12:
                sprite.setFrame(4, 4, 1, frameImages[1], true);
                break;
            case 13:
                sprite.setFrame(4, 4, 15, frameImages[1], false);
                break;
            case 14:
                sprite.setFrame(4, 4, 8, frameImages[1], true);
                break;
            case 15:
                sprite.setFrame(4, 4, 16, frameImages[1], false);
                break;
            case 16:
                sprite.setFrame(5, 5, 1, frameImages[2], true);
                break;
            case 17:
                sprite.setFrame(5, 5, 15, frameImages[2], false);
                break;
            case 18:
                sprite.setFrame(5, 5, 8, frameImages[2], true);
                break;
            case 19:
                sprite.setFrame(5, 5, 16, frameImages[2], false);
                break;
            case 20:
                sprite.setFrame(6, 6, 1, frameImages[3], true);
                break;
            case 21:
                sprite.setFrame(6, 6, 8, frameImages[3], false);
                break;
            case 22:
                sprite.setFrame(8, 8, 1, frameImages[5], true);
                break;
            case 23:
                sprite.setFrame(8, 8, 8, frameImages[5], false);
                break;
            case 24:
                sprite.setFrame(8, 8, 9, frameImages[5], true);
                break;
            case 25:
                sprite.setFrame(8, 8, 16, frameImages[5], false);
                break;
            case 26:
                sprite.setFrame(9, 9, 1, frameImages[6], true);
                break;
            case 27:
                sprite.setFrame(9, 9, 8, frameImages[6], false);
                break;
            case 28:
                sprite.setFrame(9, 9, 9, frameImages[6], true);
                break;
            case 29:
                sprite.setFrame(9, 9, 16, frameImages[6], false);
                break;
            case 30:
                sprite.setFrame(10, 10, 1, frameImages[7], true);
                break;
            case 31:
                sprite.setFrame(10, 10, 8, frameImages[7], false);
                break;
            case 32:
                sprite.setFrame(26, 26, 8, bulletImage, true);
                break;
            case 33:
                sprite.setFrame(26, 26, 10, bulletImage, true);
                break;
            case 34:
                sprite.setFrame(23, 23, 0, iconImages[actId], true);
                break;
            case 35:
                sprite.setFrame(24, 24, 0, iconImages[actId], true);
                break;
            case 36:
                sprite.setFrame(25, 25, 0, iconImages[actId], true);
                break;
            default:
                break;
        }
        // Add Act part
        for (int i = 0; i < 10; i += 2) {
            int currentAct;
            if ((currentAct = sceneTable[objectId][2 * 2 + i]) >= 0) {
                int offset = 0;
                // Parts for act n follow the parts of acts 0 to n-1, so the start is the sum of
                // their counts. If act 2 follows acts with 3 and 4 parts, its parts start at index
                // 7.
                if (currentAct > 0) {
                    for (int tt = 0; tt < currentAct; tt++) {
                        offset += enemyTable[tt][1];
                    }
                } else {
                    offset = partOffsets[currentAct];
                }
                int total = enemyTable[currentAct][1];
                for (int toff = offset; toff < offset + total; toff++) {
                    sprite.addPart(partX[toff], partY[toff], partWidth[toff],
                             partHeight[toff], partSource[toff], partFlag[toff],
                            partAnim[toff], partPalette[toff],  partRotation[toff], partMirror[toff], partExtra[toff]);

                }
            }

            sprite.setExtra(extraBytes[0], extraBytes[1], extraBytes[2], extraBytes[3], extraBytes[4]);

        }

		sprite.currentCell = sceneTable[objectId][2];

		temp.addChild(sprite);

    }

    /**
     * Reads a column-major table. A row count and a column count come first, then one width code
     * per row (0, 1 or 2, passed to readNumber). Cells of a row whose code is anything else stay
     * 0.
     */
    private static int[][] readIntTable(DataInputStream dis) {
        int rows = readNumber(dis, 1);
        int columns = readNumber(dis, 1);

        // Indexed [column][row]. A row count of 3 and a column count of 5 give data[5][3].
        int[][] data = new int[columns][rows];
        byte[] cs = new byte[rows];
        try {
            dis.read(cs);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                switch (cs[i]) {
                    case (byte) 0:
                        data[j][i] = readNumber(dis, 0);
                        break;
                    case (byte) 1:
                        data[j][i] = readNumber(dis, 1);
                        break;
                    case (byte) 2:
                        data[j][i] = readNumber(dis, 2);
                        break;
                }
            }
        }
        return data;
    }

    /**
     * Drops every reference in actSprites3 and atlas and disposes each actSprites2 entry before
     * requesting a collection. atlas itself stays allocated; only its entries are cleared.
     */
    private static void clearSprites() {

        for (int i = 0; i < actSprites3.length; i++) {
            actSprites3[i] = null;
        }
        if (null != actSprites2) {
            for (int i = 0; i < actSprites2.length; i++) {
                if (null != actSprites2[i]) {
                    actSprites2[i].dispose();
                    actSprites2[i] = null;
                }
            }
            actSprites2 = null;
        }
        if (null != atlas) {
            for (int i = 0; i < atlas.length; i++) {
                if (null != atlas[i]) {
                    atlas[i] = null;
                }
            }
        }
        //叫醒gc
        System.gc();
    }

	private static void resetCounter() {
        spawnSprite(currentLevel2);
        frameCount = 0;

    }

    protected final void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    /**
     * A key slot is positive while held, negative after release, and 0 when idle. A fresh press
     * starts at 1. While a slot is still positive, later presses are ignored. A pending release is
     * cleared to 0 first so that the press counts as new.
     */
    private static void pressKey(int keyCode) {
        int id = keyToIndex(keyCode);
        if (actionLocks[id] > 0) {
            return;
        } else if (actionLocks[id] < 0) {
            actionLocks[id] = 0;
        }
        if (actionLocks[id] < 126) {
            actionLocks[id]++;
        }
    }

    protected final void keyRepeated(int keyCode) {

    }

    protected final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * Release flips a held count negative so the next updateKeyStates can still see the held state
     * for one frame and then reset it to 0.
     */
    private static void releaseKey(int keyCode) {
        int id = keyToIndex(keyCode);

        if (actionLocks[id] > 0) {
            actionLocks[id] *= -1;
        }
    }

    // Maps a key code to its key-state slot; unknown keys map to slot 0.
    private static int keyToIndex(int keyCode) {
        int code = Math.abs(keyCode);
        if (code == 1) {
            return 1;
        }
        if (code == 3) {
            return 3;
        }
        if (code == 4) {
            return 4;
        }
        if (code == 2) {
            return 2;
        }
        if (code == 35) {
            return 17;
        }
        if (code == 42) {
            return 16;
        }
        if (code == 48) {
            return 6;
        }
        if (code == 49) {
            return 7;
        }
        if (code == 50) {
            return 8;
        }
        if (code == 51) {
            return 9;
        }
        if (code == 52) {
            return 10;
        }
        if (code == 53) {
            return 11;
        }
        if (code == 54) {
            return 12;
        }
        if (code == 55) {
            return 13;
        }
        if (code == 56) {
            return 14;
        }
        if (code == 57) {
            return 15;
        }
        if (code == 6) {
            return 18;
        }
        if (code == 7) {
            return 19;
        }
        if (code == 5) {
            return 5;
        }
        return 0;
    }

    /**
     * Snapshots the live key states into actionLocks2 for this frame, then ages them. Held keys
     * count up and stop at 126, and released keys drop to 0. A value of 1 in the snapshot marks a
     * first-press frame.
     */
    private static void updateKeyStates() {
        for (int i = 0; i < 20; i++) {
            actionLocks2[i] = actionLocks[i];
            if (actionLocks[i] != 0) {
                if (actionLocks[i] < 0) {
                    actionLocks[i] = 0;
                } else {
                    if (actionLocks[i] < 126) {
                        actionLocks[i]++;
                        if (i >= 262144) {
                            actionLocks[i] *= -1;
                        }
                    }

                }
            }
        }

    }

    private static void clearKeyStates() {

        for (int i = 0; i < 20; i++) {

            actionLocks2[i] = 0;
            actionLocks[i] = 0;

        }
    }

    // True if a key whose bit is set in the mask is held this frame.
    private static boolean isKeyHeld(int value) {
        // Slot 0 is where unknown keys land, so the loop starts at 1 and bit 0 of the mask is
        // ignored.
        for (int i = 1; i < 20; i++) {
            if ((value & (1 << i)) != 0 && actionLocks2[i] > 0) {
                return true;
            }
        }
        return false;
    }

    // True if a key whose bit is set in the mask was first pressed this frame.
    private static boolean checkKeyStepPress(int value) {
        for (int i = 1; i < 20; i++) {

            if ((value & (1 << i)) != 0 && actionLocks2[i] == 1) {

                return true;
            }
        }

        return false;
    }


    private static void openResource(String file) {

        int headerUnit = 1;
        int blockUnit = 0;

        // 指定 stream 位置
        resourcePos = 0L;

        // Open stream
        try {
            // Header layout: one signed count byte, then one variable-length size per entry, seven
            // bits per byte, low group first.
            dbStream = new DataInputStream("".getClass().getResourceAsStream(file));

            // Get header count
            resourceCount = dbStream.readByte();
            resourcePos += headerUnit;
            blockUnit++;


            // One extra slot so that slot 0 can hold the header length and slot i+1 the size of
            // entry i.
            resourceOffsets = new int[resourceCount + 1];

            // Get header size
            for (int i = 0; i < resourceCount; i++) {

                int multi = 0;
                int thebit;
                do {
                    thebit = dbStream.readUnsignedByte() & 0xFF;
                    blockUnit++;
                    resourcePos += headerUnit;
                    // 最高位(0x80)确定由下一个字节继续
                    int check = thebit & 0x7F;
                    // 移位添加并且累加偏移地址
                    resourceOffsets[i + 1] += (check << 7 * multi++);

                } while ((0x80 & thebit) != 0x0);
            }
            // blockUnit counts the count byte plus every size byte, so the first entry starts
            // right after the header.
            resourceOffsets[0] = blockUnit;
            resourceName = file;

        } catch (Exception e) {

            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Positions the open resource stream at the start of entry resId. Returns false on a bad id or
     * an I/O failure.
     */
    private static boolean seekResource(int resId) {

        // Ids at or above the entry count are rejected before any stream work. No stream is opened
        // or moved.
        if (resId >= resourceCount) {
            return false;
        }

        // 指向id指定偏移量
        long offset2 = 0L;
        // Entry resId starts at the header length plus the sizes of entries 0 to resId-1. With a
        // header of 4 and sizes 10 and 20, entry 2 starts at 4 + 10 + 20 = 34.
        for (int i = 0; i < resId + 1; i++) {
            offset2 += (long) resourceOffsets[i];
        }

        // 比较需要的地址
        try {
            if (offset2 != resourcePos) {
                // 相差为正数 代表地址向后偏移
                if (offset2 - resourcePos > 0L) {
                    // 指定相差偏移量位置
                    dbStream.skip(offset2 - resourcePos);
                    resourcePos += offset2 - resourcePos;
                }
                // 相差为负 代表地址向前偏移 重新读取
                else {
                    // The reopen parses the header again, which leaves resourcePos at the header
                    // length. The next line sets it to the absolute target.
                    closeResource();
                    openResource(resourceName);
                    // 指定字节位置
                    dbStream.skip(offset2);
                    resourcePos = offset2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Clears the header state along with the stream, so openResource must run again before the
     * next seekResource.
     */
    private static void closeResource() {
        try {
            dbStream.close();
            dbStream = null;
            resourceCount = 0;
            resourceOffsets = null;
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }


    /**
     * Syncs save data with the record store. If the store is empty it creates record 1 of 1024
     * zero bytes and record 2 from the zeroed second buffer. When offset is false and address < 1
     * it loads tables from record 1. When offset is true and address >= 0 it writes record
     * address+2, then rewrites record 1 if address < 1. Returns 1 only if the write or close step
     * throws.
     */
    static int syncRecordStore(boolean offset, int address) {
        int rest = 0;

        // 读取数据库
        RecordStore rs = null;
        RecordEnumeration enumRs = null;

        // Record ids in the store start at 1. Record 1 holds the tables, so slot address goes to
        // id address + 2.
        int indexID = address + 1 + 1;
        byte[] read = recordBufA;
        byte[] data5 = recordBufB;
        // Both shared buffers are zeroed first, so a new store starts all zeros and a save never
        // carries over old bytes.
        for (int i = 0; i < read.length; i++) {
            read[i] = 0;
        }
        for (int i = 0; i < data5.length; i++) {
            data5[i] = 0;
        }
        try {
            rs = RecordStore.openRecordStore("STG1_N7610", true);
            enumRs = rs.enumerateRecords(null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

        try {

            // 没有记录
            if (!enumRs.hasNextElement()) {

                rs.addRecord(read, 0, 1024);

                for (int i = 0; i < 1; i++) {
                    rs.addRecord(data5, 0, data5.length);
                }
            } else {
                if (!offset) {

                    read = rs.getRecord(1);


                    if (address < 1) {
                        int unit = 0;
                        // A negative first byte makes the load skip the whole record and keep the
                        // in-memory tables.
                        if (read[0] >= 0) {
                            // 数据正确

                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 8; j++) {
                                    levelTable[i][j] =
                                            readInt(read, unit);
                                    unit += 4;
                                }
                            }
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 7; j++) {
                                    Sprite.slotTable[i][j] = readInt(read, unit);
                                    unit += 4;
                                }
                            }
                            for (int i = 0; i < 2; i++) {
                                choiceIds[i] = readInt(read, unit);
                                unit += 4;
                            }
                            for (int i = 0; i < 2; i++) {
                                clearedFlags[i] = readInt(read, unit);
                                unit += 4;
                            }
                            for (int i = 0; i < 2; i++) {
                                costs[i] = readInt(read, unit);
                                unit += 4;
                            }
                            for (int i = 0; i < 2; i++) {
                                choiceFlags[i] = readInt(read, unit);
                                unit += 4;
                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        try {
            if (address >= 0 && offset) {
                rs.setRecord(indexID, data5, 0, data5.length);

                // Record 1 is rewritten with exactly unit bytes, 152 here, not the whole 8192-byte
                // buffer.
                if (address < 1) {

                    int unit = 0;
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 8; j++) {
                            writeInt(read, unit, levelTable[i][j]);
                            unit += 4;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 7; j++) {
                            writeInt(read, unit, Sprite.slotTable[i][j]);
                            unit += 4;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, choiceIds[i]);
                        unit += 4;
                    }
                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, clearedFlags[i]);
                        unit += 4;
                    }

                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, costs[i]);
                        unit += 4;
                    }
                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, choiceFlags[i]);
                        unit += 4;
                    }

                    rs.setRecord(1, read, 0, unit);

                }
            }
            if (enumRs != null) {
                enumRs.destroy();
            }

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }

            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            rest = 1;
        }


        return rest;
    }


    /**
     * Group 0 resets slots 0 to 11, group 1 resets 12 to 15, and group 2 resets all 16. Any other
     * value resets nothing. floatTextFlags returns to -1 rather than 0.
     */
    private static void resetSlots(int slotGroup) {

        int startID = 0, endID = 0;
        switch (slotGroup) {
            case 0:
                startID = 0;
                endID = 12;

                break;
            case 1:
                startID = 12;
                endID = 12 + 4;
                break;
            case 2:
                startID = 0;
                endID = 16;
                break;

            default:
                break;
        }

        for (int i = startID; i < endID; i++) {
            slotX[i] = 0;
            slotY[i] = 0;
            slotFlags[i] = 0;
            floatTextFlags[i] = -1;
        }
    }

    /**
     * A negative id -1 to -4 maps to actSprites[0..3], and any lower id maps to the menu. A
     * non-negative id past the end of actSprites2 yields null.
     */
    private static Arena getSprite(int id) {
        Arena sprite = null;
        if (id < 0) {
            int index;
            if ((index = Math.abs(id) - 1) < 4) {
                sprite = actSprites[index];
            } else {
                sprite = menu;
            }
        } else if (id < actSprites2.length) {
            sprite = actSprites2[id];
        }
        return sprite;
    }

    static void setViewport(int titleId, int subId, int offset, int mode, int scroll) {
        titleTextId = titleId;
        subMode = subId;
        nextState = offset;
        menuMode = mode;
        scrollOffset = scroll;
        enterState(0, 0);
    }

    static void paintScreen(Graphics g, int state) {

        switch (state) {
            case 0:
                paintGameState(g);
                return;
            case 1:
                computeLayout();
                break;
            case 2:
                paintItemList(g);
                return;
            default:
                break;
        }

    }

    /**
     * nextState is forced to 5 before the check, so the dialog clip below always takes the case 5
     * area.
     */
    private static void paintGameState(Graphics g) {
        g.setClip(0, 0, 176, 208);
        nextState = 5;

        if (menuMode == 5) {
            // 裁切dialog 范围内文字
            switch (nextState) {
                case 3:
                    g.setClip(0, 0, 176, 104);
                    break;
                case 5:
                    g.setClip(10, 104 + GameConstants.LINE_HEIGHT * 2, 88 + GameConstants.CHAR_WIDTH * 8, 80);
                    break;
                default:
                    break;
            }

            drawWrappedText(g, titleTextId, 10, scrollPos, 20, 0xFFFFFF, 11, 0);

            g.setClip(0, 0, 176, 208);

            if (gameState == 10) {
                softkeySprite.draw(g, 0, 207, 5);
                softkeySprite.draw(g, 175, 207, 6);
                return;
            }

        } else {

            int curLevelType = levelData2[currentLevelIndex][6];

            drawScrollBackground(backBuffer);
            drawScoreBanner(backBuffer, drawBorder);
            drawLayer18(g);
            drawLayer11(g, showBanner);
            drawLayer16(g);

            switch (curLevelType) {
                case 1:
                    characterSprite.draw(g, 12, 160, 1);
                    break;
                case 2:
                    characterSprite.draw(g, 162, 160, 0);
                    break;
                default:
                    break;
            }

            drawTiledFrame(backBuffer, 0xF5E0C1, 13, 158, 154, 42, -1, -1, -1);
            animContainer.drawOffset(g, -88, -GameConstants.BANNER_SHIFT);
            paintText(g, 18, 163, 0);
        }

    }

    private static void paintItemList(Graphics g) {
        int titleLines, underY, phase, color;
        // The title line count is the scaled width in tenths plus one. A width of 25 gives 3
        // lines.
        titleLines = (scaleToScreen(listIndex) / 10) + 1;
        underY = (menuItemCount + titleLines)
                * GameConstants.LINE_HEIGHT;
        // Alternates the highlight colour every 3 ticks over a period of 6.
        phase = (int) ((startTime % 6L));
        if (phase < 3) {
            color = 0xCF7379;
        } else {
            color = 0x915FCD;
        }


        // Centres the title and the items vertically around y = 104, half of the 208-pixel screen
        // height.
        underY = 104 - (underY >> 1);
        drawWrappedText(backBuffer, listIndex,
                88, underY,
                Graphics.HCENTER | Graphics.TOP, 0, 10, 0);


        underY += GameConstants.LINE_HEIGHT * titleLines;

        for (int i = 0; i < menuItemCount; i++) {
            if (cursorPositions[2] == i) {
                drawStringResource(backBuffer, menuLabelIds[i],
                        88, underY + (GameConstants.LINE_HEIGHT * i),
                        Graphics.HCENTER | Graphics.TOP, 0xFF0000);

                drawFrame(g, color,
                        15, underY + ((GameConstants.LINE_HEIGHT * i) - 2), 146, GameConstants.LINE_HEIGHT);


            } else {
                drawStringResource(backBuffer, menuLabelIds[i],
                        88, underY + (GameConstants.LINE_HEIGHT * i),
                        Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);


            }
        }

    }


    private static void computeLayout() {

        layoutX = listWidth + 30;

        layoutY = 175 - 135;

        // Centres the list horizontally around x = 88, half of the 176-pixel screen width.
        layoutLeft = 88 - (listWidth >> 1);

        layoutTop = 104 - (GameConstants.LINE_HEIGHT >> 1);

        paintText(backBuffer, layoutLeft, layoutTop + 0, 0);

    }

}
