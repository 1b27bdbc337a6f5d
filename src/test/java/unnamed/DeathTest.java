/*
 * Plays stage 0 with the player's hp cut to 1 and waits up to 600 frames for state 31 with hp at
 * or below 0. FIRE on screen 26 gives screen 13 in gameMode 5. After the declined offer, the
 * prompt's lower row ends the run, state 13 shows screen 23, and FIRE returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class DeathTest {
    @Test
    public void deathAsksToContinueThenGameOverReturnsToTheMainMenu() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.toStage();
        assertTrue(game.waitState(7, 300));
        assertTrue(game.waitState(10, 100));
        game.waitBanner();
        Object player = game.list(17).get(0);
        Field hp = player.getClass().getDeclaredField("hp");
        hp.setAccessible(true);
        hp.setInt(player, 1);
        // Stage 0's dialogue, then the bomb and the helper its tutorial waits for.
        assertTrue(game.waitState(21, 200));
        game.readDialogue();
        assertTrue(game.waitState(22, 30));
        game.press('5');
        assertTrue(game.waitState(22, 30));
        game.press('3');

        assertTrue(game.waitState(31, 600));
        assertTrue(Game.memberInt(player, "hp") <= 0);
        assertEquals(26, game.screen());
        game.press(Game.FIRE);
        assertEquals(13, game.screen());
        assertEquals(5, game.num("gameMode"));
        // The player declines the continue offer.
        game.press(Game.RSK);
        assertEquals(2, game.screen());
        game.press(Game.DOWN);
        game.press(Game.LSK);
        // The lower row sets hp to -100 at once, before state 13 is reached.
        assertEquals(-100, Game.memberInt(player, "hp"));

        assertTrue(game.waitState(13, 200));
        assertEquals(23, game.screen());
        game.press(Game.FIRE);
        assertEquals(6, game.state());
        assertTrue(game.waitScreen(9, 50));
    }
}
