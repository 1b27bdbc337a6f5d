/*
 * Plays a fresh save from the menu through stage 0, and each phase waits within a frame bound so a
 * stalled game fails an assertion. The phases are the opening gameState 8, the dialogue stop in
 * state 21, the tutorial stop in state 22, movement, the one-helper limit, a charge-spending
 * attack, coin pickup and the boss kill. The helpers read entities through reflection: find scans
 * one list slot for a kind, x reads an entity's actor position, and waitFor steps frames until a
 * slot fills.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayStageTest {
    static int x(Object entity) throws Exception {
        return Game.memberInt(Game.member(entity, "actor"), "x");
    }

    /**
     * Returns the first entity in the slot's list whose kind matches, or null when none does; the
     * boss loops use that null to tell "not yet spawned" and "gone" apart.
     */
    static Object find(Game game, int slot, int kind) throws Exception {
        for (Object e : game.list(slot)) {
            if (Game.memberInt(e, "kind") == kind) {
                return e;
            }
        }
        return null;
    }

    /**
     * Steps one frame at a time, at most maxFrames, and reports whether the slot's list became
     * non-empty; a list that is already filled returns true with no frame run.
     */
    static boolean waitFor(Game game, int slot, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && game.list(slot).isEmpty(); i++) {
            game.frames(1);
        }
        return !game.list(slot).isEmpty();
    }

    @Test
    public void newSavePlaysThePrologueThenStageZeroWithItsDialogueTutorialItemsAndBoss() throws Exception {
        Game game = new Game().toMenu(Game.RSK);
        game.toStage();
        assertEquals(8, game.num("gameState"));
        assertTrue(game.waitState(7, 300));
        assertTrue(game.waitState(10, 100));
        assertEquals(0, game.num("gameState"));

        // Stage 0's dialogue run stops the script; confirm turns its two pages.
        assertTrue(game.waitState(21, 200));
        int entry = game.num("scriptPos");
        int page = game.num("dialogueEntry");
        // Ten idle frames must leave scriptPos where it was: the script stays parked until FIRE
        // turns the page.
        game.frames(10);
        assertEquals(21, game.state());
        assertEquals(entry, game.num("scriptPos"));
        game.press(Game.FIRE);
        assertEquals(21, game.state());
        assertEquals(page + 1, game.num("dialogueEntry"));
        game.readDialogue();

        // The tutorial waits for the bomb, then for the helper and not the bomb.
        assertTrue(game.waitState(22, 30));
        game.frames(10);
        assertEquals(22, game.state());
        // stat(0, 4) counts charges: the first FIRE spends one and the tutorial waits again, the
        // second FIRE spends none, and '3' spends one, adds one entity to slot 18 and ends the
        // stop.
        int charges = game.stat(0, 4);
        game.press(Game.FIRE);
        assertEquals(charges - 1, game.stat(0, 4));
        assertTrue(game.waitState(22, 30));
        game.press(Game.FIRE);
        assertEquals(22, game.state());
        assertEquals(charges - 1, game.stat(0, 4));
        game.press('3');
        assertEquals(10, game.state());
        assertEquals(1, game.list(18).size());
        assertEquals(charges - 2, game.stat(0, 4));

        Object player = game.list(17).get(0);
        int x0 = x(player);
        game.key("keyPressed", Game.LEFT);
        game.frames(5);
        game.key("keyReleased", Game.LEFT);
        assertTrue(x(player) < x0);
        int x1 = x(player);
        game.key("keyPressed", Game.RIGHT);
        game.frames(5);
        game.key("keyReleased", Game.RIGHT);
        assertTrue(x(player) > x1);
        assertTrue(waitFor(game, 13, 20));
        // One helper at a time: the tutorial's helper still flies.
        game.press('3');
        assertEquals(1, game.list(18).size());
        assertEquals(charges - 2, game.stat(0, 4));

        for (int i = 0; i < 300 && game.num("killCount") == 0; i++) {
            game.frames(1);
        }
        assertTrue(game.num("killCount") > 0);
        for (int i = 0; i < 300 && (game.list(11).isEmpty() || game.list(14).isEmpty()); i++) {
            game.frames(1);
        }
        int kills = game.num("killCount");
        int coins = game.stat(0, 5);
        game.press('5');
        assertEquals(charges - 3, game.stat(0, 4));
        assertTrue(game.num("killCount") > kills);
        for (int i = 0; i < 60 && game.stat(0, 5) == coins; i++) {
            game.frames(1);
        }
        assertTrue(game.stat(0, 5) > coins);

        // The boss kind comes from currentScript at [40][0]; the boss reference is kept so its hp
        // can still be read after it leaves slot 11.
        int bossKind = game.at("currentScript", 40, 0);
        Object boss = null;
        for (int i = 0; i < 600 && (boss = find(game, 11, bossKind)) == null; i++) {
            game.frames(1);
        }
        assertNotNull(boss);
        int hp = Game.memberInt(boss, "hp");
        kills = game.num("killCount");
        for (int i = 0; i < 400 && find(game, 11, bossKind) != null; i++) {
            game.frames(1);
        }
        assertTrue(Game.memberInt(boss, "hp") < hp);
        assertEquals(kills + 1, game.num("killCount"));
        assertEquals(true, game.get("bossSpawned"));
    }
}
