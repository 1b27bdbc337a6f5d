/*
 * Gives both characters progress, money and an id, sets the second purchase flag, then resets
 * character 1 from the menu. Only that row is zeroed, and the flag stays set. A later load from
 * the record store brings back the reset values, so the reset was saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetSlotTest {
    @Test
    public void resetZeroesAndSavesTheChosenCharacterAndKeepsThePurchase() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        int[][] levels = (int[][]) game.get("levelTable");
        int[][] stats = (int[][]) game.get("LevelData", "stats");
        int[] ids = (int[]) game.get("choiceIds");
        int[] flags = (int[]) game.get("choiceFlags");
        for (int c = 0; c < 2; c++) {
            levels[c][1] = levels[c][2] = 1;
            stats[c][1] = 2;
            stats[c][5] = 480;
            ids[c] = 12345;
        }
        flags[1] = 1;
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(21, 20));
        // The rows are character 0, character 1 and cancel; the cursor starts on cancel.
        game.press(Game.UP);
        game.press(Game.FIRE);
        // The reset sets nextTextId to 2990 at once, and screen 7 follows within five frames.
        assertEquals(2990, game.num("nextTextId"));
        assertTrue(game.waitScreen(7, 5));
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0}, levels[1]);
        assertArrayEquals(new int[] {0, 0, 0, 0, 3, 0, 0}, stats[1]);
        assertEquals(0, ids[1]);
        assertEquals(1, levels[0][2]);
        assertEquals(480, stats[0][5]);
        // What was saved comes back from the record store.
        levels[1][2] = 1;
        flags[1] = 0;
        game.call("syncRecordStore", new Class<?>[] {boolean.class, int.class}, false, 0);
        // Read again after the load so the checks see the field's current array, whichever one the
        // load left there.
        levels = (int[][]) game.get("levelTable");
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0}, levels[1]);
        assertEquals(1, levels[0][2]);
        assertEquals(1, game.at("choiceFlags", 1));
        assertTrue(game.waitScreen(21, 40));
    }
}
