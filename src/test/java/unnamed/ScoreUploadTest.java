package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreUploadTest {
    @Test
    public void uploadsFromTheResultScreenAndTheEndPageShowTheFailureAndReturn() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        // Stage 0 cleared and armor bought, so the map offers stage 1 and with it the full game.
        ((int[][]) game.get("levelTable"))[0][1] = 1;
        int[][] stats = (int[][]) game.get("LevelData", "stats");
        stats[0][1] = stats[0][2] = stats[0][3] = 3;
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(14, 200));
        game.frames(15);
        game.press(Game.LSK);
        assertTrue(game.waitScreen(15, 200));
        game.frames(5);
        game.press(Game.RSK);
        game.press(Game.DOWN);
        game.press(Game.LSK);
        assertTrue(game.waitScreen(17, 100));
        game.paid(true);
        game.press(Game.FIRE);
        assertTrue(game.waitScreen(13, 10));
        game.press(Game.LSK);
        game.press(Game.LSK);
        game.press(Game.FIRE);
        assertEquals(1, game.at("choiceFlags", 0));
        assertTrue(game.waitState(10, 100));
        for (int i = 0; i < 1200 && !(game.state() == 25 && game.screen() == 18); i++) {
            game.frames(1);
        }
        assertEquals(18, game.screen());
        assertTrue(game.waitScreen(18, 100));
        for (int i = 0; i < 200 && (Boolean) game.get("menuIdle"); i++) {
            game.frames(1);
        }
        // The stand-in can't reach the service and answers -1.
        game.press(Game.RSK);
        assertEquals(32, game.screen());
        assertEquals(-250, game.num("dialogTimer"));
        game.press(Game.RSK);
        assertEquals(18, game.screen());
        // As after the ending: LSK on its result screen opens the end page with the total score.
        game.set("gameState", (byte) 10);
        game.press(Game.LSK);
        assertTrue(game.waitScreen(24, 10));
        game.press(Game.LSK);
        assertTrue(game.waitScreen(33, 5));
        game.press(Game.RSK);
        assertEquals(24, game.screen());
        game.press(Game.RSK);
        assertTrue(game.waitScreen(9, 50));
        // The main menu is back and takes keys.
        int item = game.at("cursorPositions", 0);
        game.press(Game.RIGHT);
        assertEquals((item + 1) % 8, game.at("cursorPositions", 0));
    }
}
