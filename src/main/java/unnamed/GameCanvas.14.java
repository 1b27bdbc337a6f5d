package unnamed;
import com.tencent.mbox.g;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Metrics {

    static ModelData     menu = null;
    static LevelData[]   slots = new LevelData[20];
    static int[]         scores;
    static LevelData     cachedSprite = null;
    static LevelData     currentSlot = null;

    static boolean paused = false;
    static boolean needsRedraw = false;
    static boolean bannerDone = false;

    static byte[] animBytes;
    static byte[] atlasData;

    static Graphics screenGraphics = null;

    static int[]  slotX = new int[16];
    static int[]  slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static short[] floatTextFlags = new short[16];

    static int scrollX = 0;
    static int cameraY2 = 0;   // saved string count
    static int combo = 0;      // next free string index
    static long startTime = 0L;

    static boolean bossActive = false;
    static boolean dialogShown = false;
    static boolean gameOver = false;
    static boolean fadeActive = false;
    static int flashCounter = 0;

    static Image smallImage = null;
    static Image dropItemImage = null;
    static ModelData  interfaceSprite = null;

    static boolean busy = false;

    static boolean isSelecting = false;
    static boolean firstFrame = true;

    static int MODE_IDLE = 0;
    static int MODE_PLAY = 1;
    static int MODE_PAUSE = 2;
    static int MODE_NONE = MODE_IDLE;

    static boolean dialogOpen = false;
    static int[][] levelTable;
    static int[][] scriptTable;
    static int[][] enemyTable;
    static boolean pendingDialog = false;
    static int currentLevel2 = 0;

    static int[] choiceIds;

    static boolean exitRequested2 = false;
    static boolean attackActive = false;
    static int[] clearedFlags;

    static byte[] recordBufA = new byte[8192];
    static byte[] recordBufB = new byte[8192];

    static int menuCursor = 0;
    static int currentState = 0;
    static int hoverIndex = -1;

    static g analytics;
    static int exitCount = 0;
    static String[] strings;
    static int baseOffset = 0;
    static int angleTemp = 0;
    static boolean hitFlag = false;
    static int velX = 0;
    static int velY = 0;
    static int cornerCount = 0;

    static int commandIndex = 0;
    static int commandCount = 0;
    static byte[] commandOps = new byte[32];
    static int[] commandArgs = new int[160];
    static int[] dialogArgs = new int[6];

    static byte eventPending = 0;

    static byte effectCount = 0;

    static int waitFrames = 0;
    static ModelData[] effects = new ModelData[16];
    static boolean inputEnabled = true;

    /**
     * Per-frame update of a screen node whose child list is [hud, dialog, scene].
     */
    public static void updateTrial(SceneNode level) {
        SceneNode hud    = level.children[0];
        SceneNode dialog = level.children[1];
        SceneNode scene3 = level.children[2];

        if (pendingDialog) {
            if (dialogOpen) { dialog.visible = true; dialog.show(); }
            else    { scene3.visible = true; scene3.show(); }
            pendingDialog = false;
            dialogOpen = false;
        }

        // Status 1 lasts one frame: it is set after a selection and cleared on the next update.
        if (level.status == 1) {
            level.status = 0;
            return;
        }

        if (level.selection >= 0) {
            // Exit counts 2 and 3 show the HUD and report event 0x0A instead of taking the
            // selection.
            if (exitCount == 2 || exitCount == 3) {
                hud.show();
                reportEvent(0x0A);
                return;
            }

            analytics.a(choiceIds[currentLevel2], "", 0, 0, "", "", "");
            System.currentTimeMillis();
            level.status = 1;

        } else if (level.status == -1) {
            level.dismiss();
            exitCount = 0;
        }
    }

    // ------------------------------------------------------------------
    // string table: strings holds the loaded texts and combo is the first
    // free index.
    // ------------------------------------------------------------------
    private static void loadStrings(DataInputStream in) {
        int count = 0;
        try {
            count = in.readShort();
            // The header holds count two-byte lengths, read into recordBufA; counts above 4096 or
            // strings longer than 8192 bytes overflow the buffers.
            in.read(recordBufA, 0, count * 2);
            for (int i = 0; i < count; i++) {
                short len = readShort(recordBufA, i << 1);
                in.read(recordBufB, 0, (int) len);
                // Strings are appended at combo, so several loads stack up in one table of 0x2800
                // entries.
                strings[combo] = new String(recordBufB, 0, (int) len, "UTF-8");
                combo++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    private static void initStrings() {
        strings     = new String[0x2800];
        cameraY2    = 0;
        combo       = 0;
    }

    private static int scaleToScreen(int pixels) {
        return textWidth(pixels) / Metrics.cjkWidth;
    }

    /**
     * Rolls the free index back to the saved count, dropping strings loaded since the save.
     */
    private static void commitStringIndex() { combo = cameraY2; }

    private static String getString(int offset) { return strings[offset]; }

    // Updates every sprite in the list headed by slot 11.
    private static void releaseSprites() {
        // The next link is read before updating because updateSprite may free the node.
        for (LevelData n = slots[0xB].next; null != n; ) {
            LevelData nut = n.next;
            updateSprite(n);
            n = nut;
        }
    }

    /**
     * Integer square root, computed two bits at a time.
     */
    private static long isqrt(long v) {
        long res = 0L;
        // The highest even bit of a long; each pass settles one result bit. isqrt(50) gives 7.
        long one = 1L << 62;
        while (one > 0L) {
            if (v >= res + one) { v -= res + one; res = (res >> 1) + one; }
            else res >>= 1;
            one >>= 2;
        }
        return res;
    }

    private static void updateSprite(LevelData ts) {

        LevelData pw = slots[0x11].next; // aiming target

        // On the first tick the node takes its saved start position before anything moves it.
        if (ts.tick == 0) {
            ts.node.border = ts.savedX;
            ts.node.borderFlag = ts.savedY;
        }

        // A sprite outside the bounds is freed at once and gets no script, movement or tick update
        // this frame.
        boolean removed = isOutOfBounds(ts);

        if (removed) {
            ts.deactivate();
            ts.free();
            return;
        }
        ts.tick++;
        ts.step++;

        // When step reaches period the script cycle restarts from step 0 and baseOffset returns to
        // the first entry.
        if (ts.step == ts.period) {
            ts.step = 0;
            baseOffset = 0;
        } else {
            int k;
            // The stage checks repeat for all five thresholds; k picks which threshold gates the
            // firing of entries below.
            for (k = 0; k < 5; k++) {
                if (ts.step == ts.thresholds[0]) {
                    baseOffset = 0;
                    if (ts.slot0 != -1) {
                        ts.limit = enemyTable[ts.slot0][1];
                    }
                } else if (ts.step == ts.thresholds[1]) {
                    if (ts.slot0 != -1) {
                        baseOffset = enemyTable[ts.slot0][1];
                    }
                    if (ts.slot1 != -1) {
                        ts.limit = enemyTable[ts.slot1][1] + baseOffset;
                    }
                } else if (ts.step == ts.thresholds[2]) {
                    if (ts.slot1 != -1) {
                        baseOffset = enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1];
                    }
                    if (ts.slot2 != -1) {
                        ts.limit = enemyTable[ts.slot2][1] + baseOffset;
                    }
                } else if (ts.step == ts.thresholds[3]) {
                    if (ts.slot2 != -1) {
                        baseOffset = enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1];
                    }
                    if (ts.slot3 != -1) {
                        ts.limit = enemyTable[ts.slot3][1] + baseOffset;
                    }
                } else if (ts.step == ts.thresholds[4]) {
                    if (ts.slot3 != -1) {
                        baseOffset = enemyTable[ts.slot3][1] + enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1];
                    }
                    if (ts.slot4 != -1) {
                        ts.limit = enemyTable[ts.slot4][1] + baseOffset;
                    }
                } else if (ts.thresholds[1] == -1 && ts.step >= ts.thresholds[0] + ts.data[7]) {
                    ts.limit = 0;
                }
                // Stage bounds are cumulative: the entries of slot N begin after the counts of
                // slots 0 to N-1. With counts 3 and 2, stage 2 reads rows 3 and 4, so row offsets
                // start at 3 * 12.
                if (ts.slot0 != -1 && ts.step > ts.thresholds[0] && ts.step < ts.thresholds[0] + ts.data[7]) {
                    baseOffset = 0;
                } else if (ts.slot1 != -1 && ts.step > ts.thresholds[1] && ts.step < ts.thresholds[1] + ts.data[enemyTable[ts.slot0][1] * 12 + 7]) {
                    baseOffset = enemyTable[ts.slot0][1];
                } else if (ts.slot1 != -1 && ts.data[enemyTable[ts.slot0][1] * 12 + 7] != 0 && ts.step >= ts.thresholds[1] + ts.data[enemyTable[ts.slot0][1] * 12 + 7] && ts.slot2 == -1) {
                    baseOffset = ts.limit;
                } else if (ts.slot2 != -1 && ts.step > ts.thresholds[2] && ts.step < ts.thresholds[2] + ts.data[(enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7]) {
                    baseOffset = enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1];
                } else if (ts.slot2 != -1 && ts.data[(enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7] != 0 && ts.step >= ts.thresholds[2] + ts.data[(enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7] && ts.slot3 == -1) {
                    baseOffset = ts.limit;
                } else if (ts.slot3 != -1 && ts.step > ts.thresholds[3] && ts.step < ts.thresholds[3] + ts.data[(enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7]) {
                    baseOffset = enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1];
                } else if (ts.slot3 != -1 && ts.data[(enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7] != 0 && ts.step >= ts.thresholds[3] + ts.data[(enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7] && ts.slot4 == -1) {
                    baseOffset = ts.limit;
                } else if (ts.slot4 != -1 && ts.step > ts.thresholds[4] && ts.data[(enemyTable[ts.slot3][1] + enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7] != 0 && ts.step < ts.thresholds[4] + ts.data[(enemyTable[ts.slot3][1] + enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1]) * 12 + 7]) {
                    baseOffset = enemyTable[ts.slot3][1] + enemyTable[ts.slot2][1] + enemyTable[ts.slot1][1] + enemyTable[ts.slot0][1];
                }

                // each script entry takes 12 shorts in data
                for (int i = baseOffset; i < ts.limit; i++) {
                    int row = i * 12;
                    if (ts.data[row + 8] == 1 && ts.step >= ts.thresholds[k] && ts.thresholds[k] != -1) {
                        short id;
                        // Entries with id -1 skip aiming on frames where tick is not a multiple of
                        // step and instead copy the last computed angleTemp into the source's
                        // table; step is nonzero here because it was just incremented and reset
                        // only when it reaches period.
                        if ((id = ts.data[row + 0]) == -1 && ts.tick % ts.step != 0) {
                            if (id == -1) {
                                ts.source.data[row + 10] = (short) angleTemp;
                            }
                        } else {
                            int dx = Math.abs(pw.node.border - ts.node.border);
                            int dy = Math.abs(pw.node.borderFlag - ts.node.borderFlag);
                            // The squared distance is computed in int before widening, so large
                            // offsets overflow; a zero distance makes the division below throw
                            // ArithmeticException.
                            int ad = (int) isqrt((long) (dx * dx + dy * dy));

                            int k_1;
                            if (ts.data[row + 11] == 0) {
                                k_1 = 0;
                            } else {
                                k_1 = ts.data[row + 11] * -1;
                            }
                            // dx * 360 / ad grows with the horizontal share of the distance: dx
                            // 30, dy 40 gives ad 50 and 30 * 360 / 50 = 216, before the entry's
                            // offset in column 11 is subtracted.
                            angleTemp = dx * 360 / ad + k_1;

                            if (pw.node.border < ts.node.border - 10) {
                                angleTemp = -angleTemp;
                                ts.data[row + 10] = (short) angleTemp;
                            }

                            if (pw.node.borderFlag < ts.node.borderFlag) {
                                // When the target is above, this replaces any sign flip made by
                                // the left-of check, so both adjustments can apply in turn on one
                                // angle.
                                angleTemp = -(1023 + angleTemp);
                                ts.data[row + 10] = (short) angleTemp;
                            }

                            // Column 10 always ends up with the final angleTemp; the stores inside
                            // the two checks above are overwritten here.
                            ts.data[row + 10] = (short) angleTemp;
                        }
                    } else if (ts.data[row + 8] == 0) {
                        angleTemp = 0;
                    }

                    // Column 7 is a repeat period: with period 6 and phase 2 in column 5, the
                    // entry fires on steps 2, 8, 14 and so on once its threshold is reached;
                    // period 0 fires once, exactly at the threshold.
                    if (ts.data[row + 7] > 0) {
                        int v10 = ts.step % ts.data[row + 7];
                        short v5 = ts.data[row + 5];

                        if (ts.step >= ts.thresholds[k] && ts.thresholds[k] != -1 && v10 == v5) {
                            ts.offX = ts.node.border - ts.data[row + 1];
                            ts.offY = ts.node.borderFlag - ts.data[row + 2];
                            ts.angle = ts.data[row + 3] - angleTemp;

                            // Angles are kept within 0..2047: 2047 is added to a negative value,
                            // or taken away from one above 2047.
                            if (ts.angle < 0) {
                                ts.angle = 2047 + ts.angle;
                            } else if (ts.angle > 2047) {
                                ts.angle -= 2047;
                            }

                            ts.paramA = ts.data[row + 4];
                            ts.paramC = ts.data[row + 5];
                            ts.paramB = ts.data[row + 6];
                            ts.actionCode = ts.data[row + 0];

                            steer(ts, ts.actionCode);
                        }
                    } else if (ts.step == ts.thresholds[k] && ts.thresholds[k] != -1 && ts.data[row + 7] == 0) {
                        ts.offX = ts.node.border - ts.data[row + 1];
                        ts.offY = ts.node.borderFlag - ts.data[row + 2];
                        ts.angle = ts.data[row + 3];
                        ts.paramA = ts.data[row + 4];
                        ts.paramC = ts.data[row + 5];
                        ts.paramB = ts.data[row + 6];
                        ts.actionCode = ts.data[row + 0];

                        steer(ts, ts.actionCode);
                    }
                }
            }
        }

        moveSprite(ts);
        ts.node.update();
        ts.node.setPosition(ts.node.border, ts.node.borderFlag);

        // An exit request ends only through a kind 0x35 sprite whose node has timed out and whose
        // cooldown has run down; that clears the fade and frees the sprite.
        if (exitRequested2 && ts.node.timeout && ts.kind == 0x35 && ts.cooldown <= 0) {
            fadeActive = false;
            exitRequested2 = false;
            ts.deactivate();
            ts.free();
        }

    }

    // Index of the last triple before the -1 terminator (or the end) of a
    // kind's movement table.
    private static int findTerminator(LevelData c, int from) {
        // Tables are laid out as a header followed by triples; the scan stops on -1 and steps back
        // one triple so the result is the start of the last full triple.
        int u;
        for (u = from; u < scriptTable[c.kind].length; u += 3) {
            if (scriptTable[c.kind][u] == -1) break;
        }
        return u - 3;
    }

    private static void moveSprite(LevelData ts) {
        switch (scriptTable[ts.kind][1]) {
            case 0: {
                int dx = scriptTable[ts.kind][2];
                int dy = scriptTable[ts.kind][3];
                // Triples are (tick, dx, dy); each later triple whose tick has passed overrides
                // the velocity, so triples must be sorted by tick.
                for (int w = 4; w <= findTerminator(ts, 4); w += 3) {
                    if (ts.tick > scriptTable[ts.kind][w]) {
                        dx = scriptTable[ts.kind][w + 1];
                        dy = scriptTable[ts.kind][w + 2];
                    }
                }
                ts.node.border += dx;
                ts.node.borderFlag += dy;
                return;
            }
            case 1:
                // The sprite is clamped to x 0..176 and bounces by reversing dx.
                if (ts.node.border > 176) {
                    ts.node.border = 176;
                    ts.dx = -ts.dx;
                }
                if (ts.node.border < 0) {
                    ts.node.border = 0;
                    ts.dx = -ts.dx;
                }
                ts.node.border += ts.dx;
                ts.node.borderFlag += ts.dy;
                return;
            case 2:
                // For the first 10 ticks only vertical motion applies, always away from negative
                // dy, so the sprite always enters downward whatever the sign of dy.
                if (ts.tick < 10) {
                    if (ts.dy < 0) {
                        ts.node.borderFlag -= ts.dy;
                        return;
                    }
                    ts.node.borderFlag += ts.dy;
                    return;
                }
                if (ts.node.border < 58) {
                    ts.node.border = 58;
                    ts.dx = -ts.dx;
                }
                if (ts.node.border > 117) {
                    ts.node.border = 117;
                    ts.dx = -ts.dx;
                }
                if (ts.node.borderFlag < 0) {
                    ts.node.borderFlag = 0;
                    ts.dy = -ts.dy;
                }
                if (ts.node.borderFlag > 69) {
                    ts.node.borderFlag = 69;
                    ts.dy = -ts.dy;
                }
                ts.node.border += ts.dx;
                ts.node.borderFlag += ts.dy;
                // The velocity is shared through velX and velY so that case 7 sprites follow the
                // last case 2 sprite.
                velX = ts.dx;
                velY = ts.dy;
                return;

            case 3:
                hitFlag = true;
                ts.deactivate();
                ts.free();
                return;
            case 4:
                if (ts.target == null || ts.target.cooldown <= 0) {
                    ts.node.border += ts.dx;
                    ts.node.borderFlag += ts.dy;
                    if (ts.tick % 3 == 0) {
                        chooseFrame(ts, 11);
                        return;
                    }
                } else {
                    int slope;
                    int str;
                    int dx2 = Math.abs(ts.node.border - ts.target.node.border);
                    int dy2 = Math.abs(ts.node.borderFlag - ts.target.node.borderFlag);
                    if (dy2 > 0) {
                        // str is the vertical share of a speed of 12: str = sqrt(144 * dy^2 /
                        // (dx^2 + dy^2)), and slope = str * dx / dy gives the matching horizontal
                        // part; dx 3, dy 4 gives str 9 and slope 6.
                        str = (int) isqrt((long) (144 * (dy2 * dy2) / (dx2 * dx2 + dy2 * dy2)));
                        slope = str * dx2 / dy2;
                    } else {
                        // When dy2 is zero the target is level and the speed is set to 12 on both
                        // axes.
                        slope = 12;
                        str = 12;
                    }
                    if (ts.tick % 3 == 0 && slope != 0 && str != 0) {
                        if (ts.node.border < ts.target.node.border) {
                            ts.dx = slope;
                            if (ts.node.borderFlag < ts.target.node.borderFlag) {
                                ts.dy = str;
                            } else if (ts.node.borderFlag > ts.target.node.borderFlag) {
                                ts.dy = -str;
                            }
                        } else if (ts.node.border > ts.target.node.border) {
                            ts.dx = -slope;
                            if (ts.node.borderFlag < ts.target.node.borderFlag) {
                                ts.dy = str;
                            } else if (ts.node.borderFlag > ts.target.node.borderFlag) {
                                ts.dy = -str;
                            }
                        }
                    }
                    ts.node.border += ts.dx;
                    ts.node.borderFlag += ts.dy;
                    // A dy of zero makes this division throw; the facing adjusts only on every
                    // third tick.
                    if (ts.tick % 3 == 0 && (ts.dx / ts.dy) * 256 > 414) {
                        if (ts.node.border > ts.target.node.border && ts.node.borderFlag < ts.target.node.borderFlag) {
                            ts.node.resetFlag++;
                        } else if (ts.node.border < ts.target.node.border && ts.node.borderFlag > ts.target.node.borderFlag) {
                            ts.node.resetFlag--;
                        }
                        // resetFlag is a frame held within 11..18; values that leave that range
                        // snap back to 11.
                        if (ts.node.resetFlag <= 18 && ts.node.resetFlag >= 11) {
                            break;
                        }
                        ts.node.resetFlag = 11;
                        return;
                    } else if (ts.tick % 3 == 0) {
                        chooseFrame(ts, 11);
                        return;
                    }
                }
                break;
            case 5:
                if (!attackActive) {
                    ts.node.border += ts.dx;
                    ts.node.borderFlag += ts.dy;
                    return;
                }
                break;
            case 6:
                if (ts.tick >= 10) {
                    // The bounce edges are pulled in by half the node size so the sprite stays
                    // wholly within 176 by 208.
                    if (ts.node.border >= 176 - (ts.node.selection >> 1) || ts.node.border <= 0 + (ts.node.selection >> 1)) {
                        ts.dx = -ts.dx;
                    }
                    if (ts.node.borderFlag >= 208 - (ts.node.mode >> 1) || ts.node.borderFlag <= 0 + (ts.node.mode >> 1)) {
                        ts.dy = -ts.dy;
                    }
                }
                ts.node.border += ts.dx;
                ts.node.borderFlag += ts.dy;
                return;

            case 7:
                if (ts.tick < 10) {
                    if (ts.dy < 0) {
                        ts.node.borderFlag -= ts.dy;
                        return;
                    }
                    ts.node.borderFlag += ts.dy;
                    return;
                }
                ts.node.border += (short) velX;
                ts.node.borderFlag += (short) velY;
                break;
            default:
                break;
        }
    }

    // Picks the facing frame (frame .. frame + 7) from the angle toward the target.
    private static void chooseFrame(LevelData ts, int frame) {
        // The frame here may be replaced by later setFrame calls in the same call; only the last
        // one counts.
        if (ts.angle < 0) {
            ts.node.setFrame(frame + 7);
        }

        if (ts.target == null || ts.target.cooldown <= 0) {
            ts.node.setFrame(frame + 6);
        } else {
            int distX = Math.abs(ts.node.border - ts.target.node.border);
            int distY = Math.abs(ts.node.borderFlag - ts.target.node.borderFlag);
            int dist = (int) isqrt((long) (distX * distX + distY * distY));
            if (dist != 0) {
                ts.angle = distX * 360 / dist;
            }
            if (ts.target.node.border > ts.node.border && ts.target.node.borderFlag > ts.node.borderFlag) {
                // cornerCount is static and never reset here, so it counts these quadrant hits
                // across all sprites and calls.
                cornerCount++;
                ts.angle = 511 - ts.angle;
                ts.node.setFrame(frame + 5);
                if (ts.angle > 256) {
                    if (cornerCount == 1) {
                        ts.node.setFrame(frame + 4);
                    }
                    if (cornerCount == 2) {
                        ts.node.setFrame(frame + 3);
                    }
                    if (cornerCount == 3) {
                        ts.node.setFrame(frame + 2);
                    }
                }
            } else if (ts.target.node.border < ts.node.border && ts.target.node.borderFlag > ts.node.borderFlag) {
                ts.angle = 511 + ts.angle;
                cornerCount++;
                ts.node.setFrame(frame + 7);
                if (ts.angle < 256) {
                    if (cornerCount == 1) {
                        ts.node.setFrame(frame + 0);
                    }
                    if (cornerCount == 2) {
                        ts.node.setFrame(frame + 1);
                    }
                    if (cornerCount == 3) {
                        ts.node.setFrame(frame + 2);
                    }
                }
            } else if (ts.target.node.border < ts.node.border && ts.target.node.borderFlag < ts.node.borderFlag) {
                ts.angle = 1535 - ts.angle;
                ts.node.setFrame(frame + 7);
            } else if (ts.target.node.border > ts.node.border && ts.target.node.borderFlag < ts.node.borderFlag) {
                ts.angle = 1535 + ts.angle;
                ts.node.setFrame(frame + 5);
            }
        }

        // The circle of 0..2047 is split into eight sectors of about 256; exact borders such as
        // 130 or 381 match no sector and keep the frame set before.
        if (ts.angle < 130 || ts.angle > 1917) {
            ts.node.setFrame(frame + 4);
            return;
        }
        if (ts.angle > 130 && ts.angle < 381) {
            ts.node.setFrame(frame + 3);
            return;
        }
        if (ts.angle > 381 && ts.angle < 641) {
            ts.node.setFrame(frame + 2);
            return;
        }
        if (ts.angle > 641 && ts.angle < 893) {
            ts.node.setFrame(frame + 1);
            return;
        }
        // A dy of zero picks the base frame whenever no earlier sector matched.
        if (ts.angle > 893 && ts.angle < 1153 || ts.dy == 0) {
            ts.node.setFrame(frame);
            return;
        }
        if (ts.angle > 1153 && ts.angle < 1405) {
            ts.node.setFrame(frame + 7);
            return;
        }
        if (ts.angle > 1405 && ts.angle < 1665) {
            ts.node.setFrame(frame + 6);
            return;
        }
        if (ts.angle > 1405 && ts.angle < 2177) {
            ts.node.setFrame(frame + 5);
        }
    }

    private static boolean updateScript() {
        boolean result = true;
        int j = 0;
        for (j = 0; j < effectCount; j++) {
            effects[j].update();
        }
        // Scripted commands run only when this level's table row reads 1, 1, 0, the level is not 1
        // and the first cleared flag is unset.
        if (currentLevel2 != 1 && levelTable[currentLevel2][0] == 1 && levelTable[currentLevel2][1] == 1 && levelTable[currentLevel2][2] == 0 && clearedFlags[0] != 1) {
            switch (eventPending) {
                case 0:
                    boolean running = true;
                    while (running) {
                        if (commandIndex >= commandCount) {
                            running = false;
                        } else if (!inputEnabled) {
                            running = false;
                        } else {
                            // Each command has five int arguments in commandArgs, so command i
                            // reads from i * 5.
                            int base = commandIndex * 5;
                            switch (commandOps[commandIndex]) {
                                // Command 10 stores the dialog arguments and stops input; the loop
                                // then ends until resumeInput sets inputEnabled again.
                                case 10:
                                    dialogArgs[0] = (byte) commandArgs[base + 0];
                                    dialogArgs[1] = commandArgs[base + 1];
                                    dialogArgs[4] = commandArgs[base + 2];
                                    pauseInput();
                                    running = false;
                                    break;
                                case 11:
                                    dialogArgs[1] = commandArgs[base + 0];
                                    dialogArgs[4] = commandArgs[base + 1];
                                    break;
                                case 8:
                                    // Command 8 opens a viewport and moves to state 1, where keys
                                    // are handled until menuCursor turns nonzero.
                                    setViewport(commandArgs[base + 3], commandArgs[base + 1], commandArgs[base + 2], commandArgs[base + 0], commandArgs[base + 4]);
                                    eventPending = 1;
                                    currentState = 0;
                                    result = false;
                                    running = false;
                                    break;
                                case 9:
                                    ModelData sprite = getSprite(commandArgs[base + 0]);
                                    sprite.setFrame(commandArgs[base + 1]);
                                    sprite.setPosition(commandArgs[base + 2], commandArgs[base + 3]);
                                    addEffect(sprite);
                                    break;
                                case 12:
                                    // Command 12 waits for the given number of frames in state 2
                                    // before commands resume.
                                    waitFrames = commandArgs[base + 0];
                                    eventPending = 2;
                                    running = false;
                                    break;
                                default:
                                    break;
                            }
                            // The index advances even for commands that stop the loop, so each
                            // runs exactly once.
                            commandIndex++;
                        }
                    }
                    break;
                case 1:
                    handleKey(currentState);
                    if (menuCursor != 0) {
                        eventPending = 0;
                    }
                    result = false;
                    break;
                case 2:
                    if (waitFrames > 0) {
                        waitFrames -= 1;
                    } else {
                        eventPending = 0;
                    }
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static void paintEffects(Graphics graphics) {
        switch (eventPending) {
            case 1:
                paintScreen(graphics, currentState);
                break;
            default:
                break;
        }

        for (int j = 0; j < effectCount; j++) {
            effects[j].draw(graphics, 0, 0);
        }
    }

    private static void processPending() {
        if (dialogArgs[0] >= 0) {
            // Reaching the awaited hover index closes the pending dialog and lets commands run
            // again; any other index opens the viewport.
            if (dialogArgs[0] == hoverIndex) {
                dialogArgs[0] = -1;
                resumeInput();
            } else {
                startPending();
            }
        }
    }

    private static void startPending() {
        setViewport(dialogArgs[4], dialogArgs[2], dialogArgs[3], dialogArgs[1], dialogArgs[5]);
        eventPending = 1;
        currentState = 0;
    }

    private static void addEffect(ModelData md) {
        // No bounds check: more than 16 effects overflows the effects array.
        effects[effectCount] = md;
        effectCount++;
    }

    private static void pauseInput() {
        inputEnabled = false;
    }

    private static void resumeInput() {
        inputEnabled = true;
    }
}
