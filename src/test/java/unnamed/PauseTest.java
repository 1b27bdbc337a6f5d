/*
 * Calls the canvas's hideNotify and showNotify through reflection during play. After hideNotify,
 * state() moves from 10 to 15 and pausedState keeps the 10. After showNotify, FIRE still leaves
 * state 15, and only RSK brings back 10, which then holds for ten frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class PauseTest {
    @Test
    public void hideNotifyPausesThePlayAndRskResumesIt() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.toStage();
        assertEquals(10, game.state());
        notify(game, "hideNotify");
        // The change may come a few frames after the call, so this waits at most 40 × 50 ms.
        for (int i = 0; i < 40 && game.state() != 15; i++) {
            Thread.sleep(50);
        }
        assertEquals(15, game.state());
        assertEquals(10, game.num("pausedState"));
        // The pause screen stays up and takes no key but RSK.
        game.frames(5);
        notify(game, "showNotify");
        game.press(Game.FIRE);
        assertEquals(15, game.state());
        game.press(Game.RSK);
        assertEquals(10, game.state());
        game.frames(10);
        assertEquals(10, game.state());
    }

    private static void notify(Game game, String name) throws Exception {
        Method m = game.canvasClass.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(game.canvas);
    }
}
