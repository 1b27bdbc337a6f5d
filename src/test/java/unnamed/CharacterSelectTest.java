/*
 * From the main menu, FIRE opens screen 14, where RIGHT sets currentLevel2 to 1; LSK on it shows
 * screen 7 with text 2992 and then returns to 14. LEFT sets it to 0, and LSK then reaches screen
 * 15 with 0 kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharacterSelectTest {
    @Test
    public void rightPicksTheLockedCharacterOneAndLeftPicksCharacterZeroForTheShop() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(14, 200));
        game.frames(15);
        game.press(Game.RIGHT);
        assertEquals(1, game.num("currentLevel2"));
        game.press(Game.LSK);
        assertEquals(7, game.screen());
        assertEquals(2992, game.num("nextTextId"));
        assertTrue(game.waitScreen(14, 40));
        game.press(Game.LEFT);
        assertEquals(0, game.num("currentLevel2"));
        game.press(Game.LSK);
        assertTrue(game.waitScreen(15, 200));
        assertEquals(0, game.num("currentLevel2"));
    }
}
