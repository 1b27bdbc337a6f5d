/*
 * Drives the main menu with RIGHT, RIGHT and FIRE to screen 11, where LSK makes the game ask the
 * device to open a fixed URL and then quit. The message listener collects the request text. The
 * MIDlet bridge then shows that this game's MIDlet is no longer the current one, and its active
 * field reads false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    @Test
    public void yesOpensThePortalPageAndTheGameQuits() throws Exception {
        final Vector<String> messages = new Vector<String>();
        // Headless MicroEmulator reports a platformRequest as a message naming the URL.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.add(text);
            }
        });
        Game game = new Game().toMenu(Game.RSK);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(11, 20));
        // Held until the game is gone: no frame follows the quit.
        game.key("keyPressed", Game.LSK);
        // Polls at most 100 times at 50 ms, about 5 s, until a message has arrived and the
        // bridge's current MIDlet is no longer this game's.
        for (int i = 0; i < 100 && (messages.isEmpty() || MIDletBridge.getCurrentMIDlet() == game.midlet); i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.contains("MIDlet requests that the device handle the following URL: "
                + "http://portal.example/g/s?aid=g_cp_adver&series=N7610"));
        assertEquals(false, game.get("active"));
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
