/*
 * Buys the full game, then walks the SMS offers. Offered while paid, the first adds 300 money and
 * sets stats[0][4] to 9. The second ends in dialogState 4 and returns to state 10 with
 * choiceFlags[1] still 0. A last path with money at 0 goes from screen 16 to offer mode 3 and back
 * to screen 16 in state 28, and money stays 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class SmsPurchaseFullGameTest {
    @Test
    public void paidOffersUnlockTheGameAndAddMoneyWhileUnpaidOnesGrantNothing() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        assertEquals(0, game.at("choiceFlags", 0));
        game.buyFullGame();
        assertEquals(1, game.at("choiceFlags", 0));
        assertEquals(10, game.state());
        assertEquals(1, game.num("gameState"));

        // The row is held by reference, so later reads see the game's changes to it.
        Object stats = Array.get(game.get("LevelData", "stats"), 0);
        int money = Array.getInt(stats, 5);
        assertTrue(game.waitSoftKeys(300));
        game.paid(true);
        game.press(Game.LSK);
        assertEquals(8, game.screen());
        game.press(Game.LSK);
        assertEquals(30, game.state());
        assertEquals(1, game.num("gameMode"));
        game.press(Game.LSK);
        assertEquals(3, game.num("dialogState"));
        game.press(Game.FIRE);
        // Paid ends here, so the offers that follow run unpaid.
        game.paid(false);
        assertEquals(10, game.state());
        assertEquals(money + 300, Array.getInt(stats, 5));
        assertEquals(9, Array.getInt(stats, 4));

        game.press(Game.LSK);
        game.press(Game.DOWN);
        game.press(Game.LSK);
        assertEquals(6, game.num("gameMode"));
        game.press(Game.LSK);
        assertEquals(4, game.num("dialogState"));
        game.press(Game.RSK);
        assertEquals(10, game.state());
        assertEquals(0, game.at("choiceFlags", 1));

        Array.setInt(stats, 5, 0);
        game.press(Game.RSK);
        assertEquals(16, game.screen());
        game.press(Game.LSK);
        game.press(Game.UP);
        game.press(Game.LSK);
        assertEquals(2980, game.num("nextTextId"));
        assertTrue(game.waitScreen(13, 40));
        assertEquals(3, game.num("gameMode"));
        game.press(Game.LSK);
        assertEquals(4, game.num("dialogState"));
        game.press(Game.RSK);
        assertEquals(16, game.screen());
        assertEquals(28, game.state());
        assertEquals(0, Array.getInt(stats, 5));
        assertEquals(1, Array.getInt(stats, 1));
    }
}
