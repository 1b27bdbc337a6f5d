/*
 * Boots a fresh game through canvasState 2 and 4 and checks that strings is set. It then answers
 * LSK (hasNextWave becomes true) and waits through states 20 and 6 for screen 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughLogosLoadingAndSoundQuestionToTheMainMenu() throws Exception {
        Game game = new Game();
        assertTrue(game.waitState(2, 50));
        assertTrue(game.waitState(4, 400));
        assertTrue(game.get("strings") != null);
        game.press(Game.LSK);
        assertEquals(true, game.get("hasNextWave"));
        assertTrue(game.waitState(20, 100));
        assertTrue(game.waitState(6, 300));
        assertTrue(game.waitScreen(9, 50));
    }
}
