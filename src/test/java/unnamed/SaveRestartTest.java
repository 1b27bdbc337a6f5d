package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class SaveRestartTest {
    static Game boot(Game game) throws Exception {
        assertTrue(game.waitState(4, 400));
        return game;
    }

    static Game toMenu(Game game) throws Exception {
        game.press(Game.RSK);
        assertTrue(game.waitState(20, 100));
        game.press('0');
        assertTrue(game.waitState(6, 100));
        assertTrue(game.waitScreen(9, 100));
        return game;
    }

    // Main menu item 7, yes, then leave the recommended-games screen: the game quits.
    static void quit(Game game) throws Exception {
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.LSK);
        assertEquals(18, game.state());
        game.key("keyPressed", Game.RSK);
        for (int i = 0; i < 100 && (Boolean) game.get("active"); i++) {
            Thread.sleep(50);
        }
        assertEquals(false, game.get("active"));
        Thread.sleep(500);
    }

    static void setProgress(Game game, int money) throws Exception {
        Array.setInt(Array.get(game.get("levelTable"), 0), 1, 1);
        Object stats = Array.get(game.get("LevelData", "stats"), 0);
        Array.setInt(stats, 1, 1);
        Array.setInt(stats, 5, money);
    }

    @Test
    public void progressSurvivesARestartInTheFullGameAndTheTrialWipesIt() throws Exception {
        Game game = toMenu(boot(new Game()));
        setProgress(game, 555);
        game.call("syncRecordStore", new Class<?>[] {boolean.class, int.class}, true, 0);
        quit(game);

        Class<?> before = game.canvasClass;
        game = boot(game.restart());
        assertTrue(game.canvasClass != before);
        assertEquals(1, game.at("levelTable", 0, 1));
        assertEquals(555, game.stat(0, 5));
        toMenu(game);
        assertEquals(0, game.at("levelTable", 0, 1));
        assertEquals(0, game.stat(0, 5));
        assertEquals(5, game.stat(0, 4));
        assertEquals(0, game.record()[1]);
        assertEquals(0, game.record()[16 + 5]);

        // The full game: bought on the map, then stage 1 is played and left for the main menu.
        setProgress(game, 777);
        game.toMap();
        assertEquals(17, game.screen());
        game.press(Game.FIRE);
        game.paid(true);
        game.press(Game.LSK);
        game.press(Game.LSK);
        game.press(Game.FIRE);
        assertTrue(game.waitState(10, 100));
        game.waitBanner();
        game.press(Game.LSK);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.LSK);
        assertTrue(game.waitScreen(9, 100));
        quit(game);

        game = toMenu(boot(game.restart()));
        assertEquals(1, game.at("choiceFlags", 0));
        assertEquals(1, game.at("levelTable", 0, 1));
        assertEquals(1, game.at("clearedFlags", 0));
        assertEquals(1, game.stat(0, 1));
        assertEquals(777, game.stat(0, 5));
    }
}
