/*
 * With stage 1 open, FIRE on the map opens the stage 1 buy offer in the trial, screen 13 in mode
 * 0. Leaving that offer returns to the map with choiceFlags[0] still 0. The map then reopens from
 * the main menu with the cursor on stage 0, and FIRE there starts play in gameState 8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageMapTest {
    @Test
    public void stageOneOpensTheBuyOfferInTheTrialAndAnUnlockedStageIsPlayed() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.openStage1();
        game.toMap();
        assertEquals(17, game.screen());
        assertEquals(1, game.at("cursorPositions", 11));
        // The cursor, already at 1, stays there after UP.
        game.press(Game.UP);
        assertEquals(1, game.at("cursorPositions", 11));
        game.press(Game.FIRE);
        assertEquals(13, game.screen());
        assertEquals(0, game.num("gameMode"));
        game.press(Game.RSK);
        game.press(Game.UP);
        game.press(Game.LSK);
        assertTrue(game.waitScreen(17, 20));
        assertEquals(0, game.at("choiceFlags", 0));

        game.press(Game.RSK);
        assertEquals(2991, Game.memberInt(game.node(), "messageId"));
        game.press(Game.UP);
        game.press(Game.LSK);
        assertTrue(game.waitScreen(9, 200));
        game.toMap();
        assertEquals(0, game.at("cursorPositions", 11));
        game.press(Game.FIRE);
        assertTrue(game.waitState(10, 400));
        assertEquals(8, game.num("gameState"));
    }
}
