/*
 * Tests key tracking, the pack reader, the save record and hit resolution by calling the game's
 * methods by name through Game.call. Setup waits for state 4, clears active and sleeps so no frame
 * runs beside these calls, then loads the database. All tests share one static game, so whatever a
 * test writes stays for the tests after it, such as gameState or the record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, called on the game's own statics once its loop has stopped.
public class RulesTest {
    static Game game;
    static final Class<?>[] NONE = {};
    static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void stopTheLoopAfterLoading() throws Exception {
        game = new Game();
        game.waitState(4, 400);
        game.set("active", false);
        // Gives the loop time to see active false and leave before any direct call starts.
        Thread.sleep(500);
        game.call("loadDatabase", NONE);
    }

    boolean pressed(int mask) throws Exception {
        return (Boolean) game.call("isKeyPressed", INT, mask);
    }

    boolean held(int mask) throws Exception {
        return (Boolean) game.call("isKeyHeld", INT, mask);
    }

    // The canvas's own key callbacks: the MIDlet has quit, so the display no longer passes keys.
    void key(String name, int code) throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        Game.invoke(m, game.canvas, code);
    }

    /**
     * One frame of key handling: updateKeyStates turns the callbacks received since its last call
     * into the pressed and held bits.
     */
    void frame() throws Exception {
        game.call("updateKeyStates", NONE);
    }

    @Test
    public void keyStatesSeeAFirstPressOnceThenHoldUntilRelease() throws Exception {
        game.call("clearKeyStates", NONE);
        key("keyPressed", Game.LSK);
        frame();
        assertTrue(pressed(262144));
        // 264224 is 262144 + 2048 + 32; with only LSK down it still passes, so a held mask is
        // satisfied by any one of its bits.
        assertTrue(held(264224));
        assertFalse(pressed(524288));
        frame();
        assertFalse(pressed(262144));
        assertTrue(held(262144));
        key("keyReleased", Game.LSK);
        frame();
        assertFalse(held(262144));
        // Pressed and released before the frame runs, '5' leaves no pressed bit at 2048.
        key("keyPressed", '5');
        key("keyReleased", '5');
        frame();
        assertFalse(pressed(2048));
        // Two keys pressed in one frame both register: 258 and 16388 each match, while 1032
        // matches neither.
        key("keyPressed", Game.UP);
        key("keyPressed", '8');
        frame();
        assertTrue(pressed(258));
        assertTrue(pressed(16388));
        assertFalse(pressed(1032));
    }

    @Test
    public void packReaderSeeksEntriesAndReadsTablesFieldMajor() throws Exception {
        game.call("openResource", new Class<?>[] {String.class}, "/db.pak");
        // seekResource answers false for entry 5 and true for entry 0; after a good seek,
        // readIntTable reads that entry's table from dbStream.
        assertFalse((Boolean) game.call("seekResource", INT, 5));
        assertTrue((Boolean) game.call("seekResource", INT, 0));
        int[][] first = (int[][]) game.call("readIntTable", new Class<?>[] {DataInputStream.class}, game.get("dbStream"));
        assertTrue(first.length >= 28);
        assertTrue(first[0].length >= 11);
        game.call("closeResource", NONE);
        assertNull(game.get("dbStream"));

        // A hand-built stream: each expected row gathers one value per field, though the bytes
        // hold each field's values together.
        byte[] table = {0, 3, 0, 2, 0, 2, 1, 9, 7, 0x12, 0x34, 0x56, 0x78, -1, -1, -1, -1, -1, -2, 0, 5};
        int[][] read = (int[][]) game.call("readIntTable", new Class<?>[] {DataInputStream.class},
                new DataInputStream(new ByteArrayInputStream(table)));
        assertArrayEquals(new int[] {9, 0x12345678, -2}, read[0]);
        assertArrayEquals(new int[] {7, -1, 5}, read[1]);
    }

    @Test
    public void saveRecordRoundTripsEveryTable() throws Exception {
        // Marks every table, writes with syncRecordStore(true, 0), clears the marks, then reads
        // with syncRecordStore(false, -1); every mark must come back.
        int[][] levels = (int[][]) game.get("levelTable");
        int[][] stats = (int[][]) game.get("LevelData", "stats");
        int[] ids = (int[]) game.get("choiceIds");
        int[] flags = (int[]) game.get("choiceFlags");
        levels[1][5] = 1;
        stats[0][5] = 1234;
        stats[1][4] = 7;
        ids[1] = 98765;
        flags[1] = 1;
        game.call("syncRecordStore", new Class<?>[] {boolean.class, int.class}, true, 0);
        levels[1][5] = 0;
        stats[0][5] = 0;
        stats[1][4] = 0;
        ids[1] = 0;
        flags[1] = 0;
        game.call("syncRecordStore", new Class<?>[] {boolean.class, int.class}, false, -1);
        // Fetched again after the load so the assertions see the fields' current arrays.
        levels = (int[][]) game.get("levelTable");
        stats = (int[][]) game.get("LevelData", "stats");
        assertEquals(1, levels[1][5]);
        assertEquals(1234, stats[0][5]);
        assertEquals(7, stats[1][4]);
        assertEquals(98765, game.at("choiceIds", 1));
        assertEquals(1, game.at("choiceFlags", 1));
    }

    /**
     * Takes a node from LevelData.obtain and puts its actor at (x, y) with an 8 by 8 box from -4
     * to +4, so at (50, 50) it spans 46 to 54 on each axis.
     */
    Object entity(int kind, int x, int y, int hp) throws Exception {
        java.lang.reflect.Method obtain = game.type("LevelData").getDeclaredMethod("obtain");
        obtain.setAccessible(true);
        Object node = obtain.invoke(null);
        Object actor = Game.member(node, "actor");
        for (String[] f : new String[][] {{"x", "" + x}, {"y", "" + y}, {"rectX", "-4"}, {"rectY", "-4"}, {"rectW", "8"}, {"rectH", "8"}}) {
            java.lang.reflect.Field field = actor.getClass().getDeclaredField(f[0]);
            field.setAccessible(true);
            field.setInt(actor, Integer.parseInt(f[1]));
        }
        for (String[] f : new String[][] {{"kind", "" + kind}, {"hp", "" + hp}}) {
            java.lang.reflect.Field field = node.getClass().getDeclaredField(f[0]);
            field.setAccessible(true);
            field.setInt(node, Integer.parseInt(f[1]));
        }
        return node;
    }

    /**
     * Runs one hit and returns the target's hp afterwards.
     */
    int hit(Object attacker, Object target) throws Exception {
        Class<?> type = game.type("LevelData");
        game.call("resolveHit", new Class<?>[] {type, type}, attacker, target);
        return Game.memberInt(target, "hp");
    }

    @Test
    public void shotsHitOnlyOverlappingTargetsOutsideThePrologue() throws Exception {
        game.set("gameState", (byte) 0);
        // A box at (58, 58) spans 54 to 62 and meets the attacker's edge at 54, which counts as a
        // hit; at (59, 50) it starts at 55 and is missed. Kind 0 takes 13 hp and kind 2 takes 5.
        assertEquals(100 - 13, hit(entity(0, 50, 50, 0), entity(0, 58, 58, 100)));
        assertEquals(100, hit(entity(0, 50, 50, 0), entity(0, 59, 50, 100)));
        assertEquals(100 - 5, hit(entity(2, 50, 50, 0), entity(0, 50, 50, 100)));
        // With gameState 8 a kind 1 hit changes nothing; with gameState 0 the same hit adds one to
        // killCount.
        game.set("gameState", (byte) 8);
        assertEquals(100, hit(entity(1, 50, 50, 0), entity(0, 50, 50, 100)));
        game.set("gameState", (byte) 0);
        int kills = game.num("killCount");
        hit(entity(1, 50, 50, 0), entity(0, 50, 50, 100));
        assertEquals(kills + 1, game.num("killCount"));
    }
}
