/*
 * Clears stage 0 in the trial and follows the reward chain. The result screen's score is
 * recomputed from the game's counters and must match levelScore and choiceIds[0]. After that come
 * the save, the shop's first crystals and buying the first armor. Last, the map offers stage 1 as
 * a buy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageClearTest {
    @Test
    public void trialClearsStageZeroThenItsCrystalsBuyTheFirstArmorAndStageOneOffersTheFullGame() throws Exception {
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

        // Waits at most 50 frames for inputCode to reach 5; menuIdle then reads true, and FIRE
        // clears it.
        for (int i = 0; i < 50 && game.num("inputCode") < 5; i++) {
            game.frames(1);
        }
        assertEquals(true, game.get("menuIdle"));
        game.press(Game.FIRE);
        assertEquals(false, game.get("menuIdle"));
        // For example 20 kills, no deaths, 5 coins, stat 0 and playTime 1500 give time 150 and
        // 2000 + 100 + (180 - 150) × 40 = 3300; a time over 180 earns no bonus, and a negative
        // total counts as 0.
        int time = game.num("playTime") / 10;
        int score = game.num("killCount") * 100 - game.num("deathCount") * 200 + game.num("coinCount") * 20
                + game.stat(0, 1) * 10 + (time <= 180 ? (180 - time) * 40 : 0);
        assertEquals(Math.max(score, 0), game.num("levelScore"));
        assertEquals(game.num("levelScore"), game.at("choiceIds", 0));

        int coins = game.stat(0, 5);
        game.press(Game.LSK);
        assertEquals(1, game.num("gameState"));
        assertEquals(1, game.at("levelTable", 0, 1));
        assertTrue(game.waitScreen(15, 200));
        // The shop's first visit shows the three texts that stage 0's last entry queued; the first
        // one pays 100 crystals, and the save holds them.
        for (int i = 0; i < 20 && game.stat(0, 5) == coins; i++) {
            game.frames(1);
        }
        assertEquals(coins + 100, game.stat(0, 5));
        // In record(), index 1 holds the stage 0 clear, index 30 the score and index 21 the money,
        // as the next checks show.
        int[] saved = game.record();
        assertEquals(1, saved[1]);
        assertEquals(game.num("levelScore"), saved[30]);
        assertEquals(coins + 100, saved[21]);
        for (int i = 0; i < 10 && game.num("eventPending") == 1; i++) {
            game.press(Game.LSK);
        }
        assertEquals(-1, game.num("eventPending"));
        assertEquals(15, game.screen());

        game.press(Game.LSK);
        assertEquals(2969, Game.memberInt(game.node(), "messageId"));
        game.press(Game.UP);
        game.press(Game.LSK);
        // The armor costs the 100 crystals just gained, so money returns to its value before the
        // shop.
        assertEquals(1, game.stat(0, 1));
        assertEquals(coins, game.stat(0, 5));
        for (int i = 0; i < 100 && game.player() != null; i++) {
            game.frames(1);
        }
        game.press(Game.LSK);
        game.leaveShop();
        assertEquals(17, game.screen());
        assertEquals(1, game.at("cursorPositions", 11));
        game.press(Game.FIRE);
        assertEquals(13, game.screen());
        assertEquals(0, game.num("gameMode"));
    }
}
