/*
 * Plays stage 0 with sound answered by LSK and walks the in-game menu. Row 2 resumes play, rows 0
 * and 1 open screen 27 which '7' closes, and row 3 opens screen 3, where FIRE clears hasNextWave.
 * Row 4 opens screen 4 and row 5 the quit prompt 2991.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    /**
     * Needs play in state 10 with no menu up, because its LSK must open screen 8 in state 25.
     */
    static void open(Game game, int row) throws Exception {
        game.press(Game.LSK);
        assertEquals(25, game.state());
        assertEquals(8, game.screen());
        for (int i = 0; i < row; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
    }

    @Test
    public void menuResumesSetsSoundShowsHelpNoticesAndQuitsToTheMainMenu() throws Exception {
        Game game = new Game().toMenu(Game.LSK);
        game.toStage();
        // Before the stage's opening has run, LSK must not open the menu, so canvasState stays 10.
        assertEquals(8, game.num("gameState"));
        game.press(Game.LSK);
        assertEquals(10, game.state());
        assertTrue(game.waitState(7, 300));
        assertTrue(game.waitState(10, 100));
        game.waitBanner();

        game.press(Game.LSK);
        assertEquals(8, game.screen());
        game.press(Game.RSK);
        assertEquals(10, game.state());
        open(game, 2);
        assertEquals(10, game.state());
        assertNull(game.get("activeDialog"));

        for (int row = 0; row < 2; row++) {
            open(game, row);
            assertEquals(27, game.screen());
            game.press('7');
            assertEquals(10, game.state());
        }

        open(game, 3);
        assertEquals(3, game.screen());
        game.press(Game.FIRE);
        assertEquals(false, game.get("hasNextWave"));
        assertEquals(8, game.screen());
        // The menu cursor stays on row 3, so one DOWN reaches row 4.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(4, game.screen());
        game.press(Game.RSK);
        assertEquals(8, game.screen());
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(2, game.screen());
        assertEquals(2991, Game.memberInt(game.node(), "messageId"));
        // The prompt's lower row quits to state 6 and then the main menu.
        game.press(Game.DOWN);
        game.press(Game.LSK);
        assertEquals(6, game.state());
        assertTrue(game.waitScreen(9, 50));
    }
}
