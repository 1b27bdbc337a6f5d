/*
 * Flips the hasNextWave field through settings. RIGHT and FIRE open screen 20, and FIRE there
 * opens screen 3. UP and FIRE flip the field from false to true and return to screen 20. The next
 * round needs no UP, since the cursor stays on that row, and flips it back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void settingsRowZeroTurnsTheSoundOnAndOff() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        assertEquals(false, game.get("hasNextWave"));
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(20, 20));
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(3, 20));
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(20, 20));
        assertEquals(true, game.get("hasNextWave"));
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(3, 20));
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(20, 20));
        assertEquals(false, game.get("hasNextWave"));
        // RSK leaves the setting as it was.
        game.press(Game.FIRE);
        game.press(Game.UP);
        game.press(Game.RSK);
        assertTrue(game.waitScreen(20, 20));
        assertEquals(false, game.get("hasNextWave"));
    }
}
