/*
 * Plays stage 1 of the bought full game, kills the player and answers the continue screen with key
 * '1'. Within 60 frames hp must be back at maxHp, and 30 frames later play must still be in state
 * 10 with hp unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class ContinueTest {
    @Test
    public void boughtContinueBringsTheDeadPlayerBackInPlay() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.buyFullGame();
        assertTrue(game.waitSoftKeys(300));
        // The continue is bought, as after the in-game menu's row 1.
        Array.setInt(game.get("choiceFlags"), 1, 1);
        // Read before the death, so the later checks follow this same node being revived.
        Object player = game.player();
        assertTrue(game.die());

        game.press('1');
        assertEquals(10, game.state());
        for (int i = 0; i < 60 && Game.memberInt(player, "hp") != game.num("maxHp"); i++) {
            game.frames(1);
        }
        assertEquals(game.num("maxHp"), Game.memberInt(player, "hp"));
        game.frames(30);
        assertEquals(10, game.state());
        assertEquals(game.num("maxHp"), Game.memberInt(player, "hp"));
    }
}
