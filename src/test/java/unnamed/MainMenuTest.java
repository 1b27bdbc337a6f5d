package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void eachOfTheEightItemsReachesItsScreenAndComesBack() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        // Items 1..7: settings, more games, two online services, help, about, exit prompt.
        int[] screens = {0, 20, 11, 30, 30, 5, 4, 2};
        for (int item = 1; item < 8; item++) {
            game.press(Game.RIGHT);
            assertEquals(item, game.at("cursorPositions", 0));
            if (screens[item] == 30) {
                // The online-service screen waits only while the service's own screen is up.
                assertTrue(game.pressShows(Game.FIRE, 30));
            } else {
                game.press(Game.FIRE);
                assertTrue(game.waitScreen(screens[item], 20));
                game.press(Game.RSK);
            }
            // Every item comes back to the main menu, screen 9.
            assertTrue(game.waitScreen(9, 20));
        }
        // After item 7 the cursor wraps to 0.
        game.press(Game.RIGHT);
        assertEquals(0, game.at("cursorPositions", 0));
        // Start shows screen 22 only briefly, so it is watched while FIRE is held.
        assertTrue(game.pressShows(Game.FIRE, 22));
        assertTrue(game.waitScreen(14, 200));
        assertEquals(6, game.state());
    }
}
