/*
 * Nulls every GameCanvas.effects slot and sets effectCount back to 0.
 */
package unnamed;

final class EffectPool {
    static void reset() {
        for (int i = 0; i < GameCanvas.effects.length; i++) {
            GameCanvas.effects[i] = null;
        }
        GameCanvas.effectCount = 0;
    }
}
