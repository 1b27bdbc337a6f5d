/*
 * Buys in the armor shop for character 0 after editing the static tables by reflection. With 100
 * in stats[0][5], the upper row of prompt 2969 raises stats[0][1] to 1 and leaves 0 in
 * stats[0][5]. Two later attempts, one with no money left and one on a stat preset to 3, show
 * texts 2980 and 2982 and change nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class ArmorShopTest {
    @Test
    public void buysALevelWithMoneyThenRefusesWithoutMoneyAndAtTheMaximum() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        Object stats = Array.get(game.get("LevelData", "stats"), 0);
        Array.setInt(Array.get(game.get("levelTable"), 0), 1, 1);
        Array.setInt(stats, 5, 100);
        game.toShop();

        game.press(Game.LSK);
        assertEquals(2, game.screen());
        assertEquals(2969, Game.memberInt(game.node(), "messageId"));
        game.press(Game.UP);
        game.press(Game.LSK);
        assertEquals(19, game.screen());
        assertEquals(1, Array.getInt(stats, 1));
        assertEquals(0, Array.getInt(stats, 5));
        // Screen 19 waits until slots[17] empties, for at most 100 frames, and LSK then returns to
        // the shop.
        for (int i = 0; i < 100 && game.player() != null; i++) {
            game.frames(1);
        }
        game.press(Game.LSK);
        assertEquals(15, game.screen());

        game.press(Game.LSK);
        game.press(Game.UP);
        game.press(Game.LSK);
        assertEquals(7, game.screen());
        assertEquals(2980, game.num("nextTextId"));
        assertTrue(game.waitScreen(15, 40));
        game.frames(2);
        assertEquals(1, Array.getInt(stats, 1));
        assertEquals(0, Array.getInt(stats, 5));

        Array.setInt(stats, 2, 3);
        game.press(Game.DOWN);
        game.press(Game.LSK);
        assertEquals(7, game.screen());
        assertEquals(2982, game.num("nextTextId"));
        assertTrue(game.waitScreen(15, 40));
        game.frames(2);
        assertEquals(3, Array.getInt(stats, 2));
        assertEquals(0, Array.getInt(stats, 5));
    }
}
