package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageClearTest {
    @Test
    public void clearedStageCountsUpUnlocksAndSavesTheNextStageThenOpensTheShop() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.toStage();
        assertTrue(game.waitState(7, 300));
        assertTrue(game.waitState(10, 100));
        game.waitBanner();
        game.toBoss();
        for (int i = 0; i < 100 && game.list(11).isEmpty(); i++) {
            game.frames(1);
        }
        game.press('5');
        assertTrue(game.waitState(25, 400));
        assertTrue(game.waitScreen(18, 100));
        assertTrue(game.num("killCount") > 0);

        for (int i = 0; i < 50 && game.num("inputCode") < 5; i++) {
            game.frames(1);
        }
        assertEquals(true, game.get("menuIdle"));
        game.press(Game.FIRE);
        assertEquals(false, game.get("menuIdle"));
        int time = game.num("cameraY") / 10;
        int score = game.num("killCount") * 100 - game.num("deathCount") * 200 + game.num("coinCount") * 20
                + game.stat(0, 1) * 10 + (time <= 180 ? (180 - time) * 40 : 0);
        assertEquals(Math.max(score, 0), game.num("levelScore"));
        assertEquals(game.num("levelScore"), game.at("choiceIds", 0));

        game.press(Game.LSK);
        assertEquals(1, game.num("gameState"));
        assertEquals(1, game.at("levelTable", 0, 1));
        int[] saved = game.record();
        assertEquals(1, saved[1]);
        assertEquals(game.num("levelScore"), saved[30]);
        assertTrue(game.waitScreen(15, 200));
    }
}
