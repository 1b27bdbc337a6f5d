/*
 * In the trial, death offers a continue in mode 5 that ends in dialogState 4 and then ends the
 * run. The player's hp reads -100, state 13 with screen 23 follows, choiceFlags[1] stays 0, and
 * '1' reaches screen 9. The stage 1 offer on the map, mode 0, sets purchaseFlags[0]. It also ends
 * in dialogState 4 and returns to screen 17 in state 6 with choiceFlags[0] still 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsPurchaseTrialTest {
    @Test
    public void unpaidContinueEndsTheGameAndUnpaidFullGameLeavesTheTrialOnTheMap() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.toStage();
        for (int i = 0; i < 400 && game.num("gameState") != 0; i++) {
            game.frames(1);
        }
        assertTrue(game.waitState(10, 100));
        // Taken before die() so the same player's hp can be read after the continue ends.
        Object player = game.player();
        assertTrue(game.die());
        game.press('1');
        assertEquals(13, game.screen());
        assertEquals(5, game.num("gameMode"));
        game.press(Game.LSK);
        assertEquals(4, game.num("dialogState"));
        game.press(Game.RSK);
        assertEquals(-100, Game.memberInt(player, "hp"));
        assertTrue(game.waitState(13, 100));
        assertEquals(23, game.screen());
        assertEquals(0, game.at("choiceFlags", 1));
        game.press('1');
        assertTrue(game.waitScreen(9, 200));

        game.openStage1();
        game.toMap();
        game.press(Game.FIRE);
        assertEquals(13, game.screen());
        assertEquals(0, game.num("gameMode"));
        game.press(Game.LSK);
        assertEquals(0, game.num("dialogState"));
        assertEquals(1, game.at("purchaseFlags", 0));
        game.press(Game.LSK);
        assertEquals(4, game.num("dialogState"));
        game.press(Game.RSK);
        assertEquals(17, game.screen());
        assertEquals(6, game.state());
        assertEquals(0, game.at("choiceFlags", 0));
    }
}
