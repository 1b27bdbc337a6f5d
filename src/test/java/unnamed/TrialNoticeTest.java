/*
 * RSK during trial play opens state 25 with screen 27, which holds through idle frames. The '1'
 * key then returns to state 10 with activeDialog null. Over the next frames cursorStart keeps
 * rising while gameState stays 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialNoticeTest {
    @Test
    public void rightSoftKeyInATrialStageShowsTheNoticeAndAnyKeyReturnsToPlay() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.toStage();
        for (int i = 0; i < 400 && game.num("gameState") != 0; i++) {
            game.frames(1);
        }
        assertTrue(game.waitSoftKeys(300));
        game.press(Game.RSK);
        assertEquals(25, game.state());
        assertEquals(27, game.screen());
        game.frames(10);
        assertEquals(25, game.state());
        game.press('1');
        assertEquals(10, game.state());
        assertNull(game.get("activeDialog"));
        int clock = game.num("cursorStart");
        game.frames(10);
        assertTrue(game.num("cursorStart") > clock);
        assertEquals(0, game.num("gameState"));
    }
}
