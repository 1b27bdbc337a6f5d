/*
 * In stage 1 of the bought full game, a five-frame LEFT hold moves the player left and its hp is
 * set to 60. RSK opens screen 16 in state 28, a second RSK brings prompt 2967, and its upper row
 * returns to state 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class MidStageShopTest {
    @Test
    public void rightSoftKeyInTheFullGameOpensTheShopAndItsLeavePromptReturnsToPlay() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.buyFullGame();
        assertTrue(game.waitSoftKeys(300));
        game.key("keyPressed", Game.LEFT);
        game.frames(5);
        game.key("keyReleased", Game.LEFT);
        game.frames(2);
        Object player = game.player();
        Field hp = player.getClass().getDeclaredField("hp");
        hp.setAccessible(true);
        hp.setInt(player, 60);
        int x = Game.memberInt(Game.member(player, "actor"), "x");
        assertTrue(x < 88);

        game.press(Game.RSK);
        assertEquals(28, game.state());
        assertEquals(16, game.screen());
        game.press(Game.RSK);
        assertEquals(2967, Game.memberInt(game.node(), "messageId"));
        game.press(Game.UP);
        game.press(Game.LSK);
        assertEquals(10, game.state());
        player = game.player();
        assertEquals(60, Game.memberInt(player, "hp"));
        // The player has the same hp and x, so the shop left its state as it was.
        assertEquals(x, Game.memberInt(Game.member(player, "actor"), "x"));
        int clock = game.num("cursorStart");
        game.frames(10);
        assertEquals(10, game.state());
        // A rising cursorStart shows that frames advance the stage again.
        assertTrue(game.num("cursorStart") > clock);
    }
}
