/*
 * Opens help (screen 5) after five RIGHT presses, turns its pages and closes it with RSK; the next
 * item opens about (screen 4), which RSK also closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpTurnsItsFourPagesAndAboutOpensAndBothClose() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        for (int i = 0; i < 5; i++) {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(5, 20));
        int[] keys = {Game.DOWN, Game.RIGHT, '6', Game.LSK, Game.UP, '4', Game.LEFT, '2'};
        // Paired by index with keys, these are the expected pages; LSK at page 3 and '2' at page 0
        // leave the page as it is.
        int[] pages = {1, 2, 3, 3, 2, 1, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            game.press(keys[i]);
            assertEquals(pages[i], game.at("cursorPositions", 8));
        }
        game.press(Game.RSK);
        assertTrue(game.waitScreen(9, 20));
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(4, 20));
        game.press(Game.RSK);
        assertTrue(game.waitScreen(9, 20));
    }
}
