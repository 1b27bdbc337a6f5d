package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class WinTest {
    @Test
    public void clearingStageSevenShowsTheEndingAndCreditsThenTheResultAndReturnsToTheMainMenu() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        // Progress after stage 0 and one armor upgrade.
        Object levelTable = Array.get(game.get("levelTable"), 0);
        Array.setInt(levelTable, 1, 1);
        Array.setInt(Array.get(game.get("LevelData", "stats"), 0), 1, 1);
        game.toMap();
        assertEquals(17, game.screen());

        // The full game is bought on the map; every stage is unlocked as after stages 1 to 6.
        for (int i = 2; i < 8; i++) {
            Array.setInt(levelTable, i, 1);
        }
        Array.setInt(game.get("clearedFlags"), 0, 1);
        Array.setInt(game.get("clearedFlags"), 1, 1);
        game.press(Game.FIRE);
        assertEquals(13, game.screen());
        game.paid(true);
        game.press(Game.LSK);
        game.press(Game.LSK);
        game.press(Game.FIRE);
        assertEquals(1, game.at("choiceFlags", 0));
        assertTrue(game.waitState(7, 50));
        game.set("gameState", (byte) 7);
        assertTrue(game.waitState(10, 100));
        assertEquals(7, game.num("gameState"));

        game.waitBanner();
        game.toBoss();
        for (int i = 0; i < 100 && game.list(11).isEmpty(); i++) {
            game.frames(1);
        }
        game.press('5');
        assertTrue(game.waitState(7, 400));
        assertEquals(10, game.num("gameState"));
        assertNotNull(game.get("endImage"));
        assertEquals(0, game.at("costs", 0));

        assertTrue(game.waitState(10, 100));
        game.frames(5);
        int scroll = game.num("scrollPos");
        game.key("keyPressed", Game.FIRE);
        game.frames(5);
        game.key("keyReleased", Game.FIRE);
        assertTrue(game.num("scrollPos") <= scroll - 8 * 4);
        game.press(Game.RSK);
        assertTrue(game.waitState(25, 50));
        assertNull(game.get("endImage"));
        assertTrue(game.waitScreen(18, 100));

        game.press(Game.LSK);
        game.press(Game.LSK);
        assertEquals(24, game.screen());
        assertEquals(0, game.num("gameState"));
        game.press(Game.RSK);
        assertTrue(game.waitScreen(9, 50));
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(14, 100));
    }
}
