/*
 * From the main menu, LEFT and FIRE open prompt 2806, whose lower row leads to state 18, where
 * RIGHT sets cursorPositions[16] to 1. RSK then ends the MIDlet: the test polls up to 100 times,
 * 50 ms apart, until the emulator reports another current MIDlet. It then checks that active is
 * false and the state is still 18.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenShowsTheRecommendedGamesAndRskQuits() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(2, 20));
        assertEquals(2806, Game.memberInt(game.node(), "messageId"));
        // The prompt starts on "no".
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertTrue(game.waitState(18, 20));
        game.press(Game.RIGHT);
        assertEquals(1, game.at("cursorPositions", 16));
        assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        // Held until the game is gone: no frame follows the quit.
        game.key("keyPressed", Game.RSK);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game.midlet; i++) {
            Thread.sleep(50);
        }
        assertEquals(false, game.get("active"));
        assertEquals(18, game.state());
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
