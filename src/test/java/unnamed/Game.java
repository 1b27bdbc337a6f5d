package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the game in headless MicroEmulator as a player does and reaches its statics through the
// MIDlet class loader; keys go to the canvas as the platform sends them.
final class Game {
    /**
     * Key codes as the canvas gets them: negative for directions, fire and soft keys; digit keys
     * are passed as their characters, so '1' is 49.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    final Class<?> canvasClass;
    final Canvas canvas;
    final MIDlet midlet;
    private final DisplayAccess display;

    Game() throws Exception {
        this(true);
    }

    /**
     * boot starts the emulator with the game; false reuses the emulator already running.
     */
    private Game(boolean boot) throws Exception {
        if (boot) {
            Headless.main(new String[] {"--appclasspath", "target/classes", "unnamed.IMASTG1"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        MIDlet m = null;
        Canvas c = null;
        // Polls up to 10 s, 200 times 50 ms, for the MIDlet's canvas; if none comes, c is null and
        // getClass throws.
        for (int i = 0; i < 200 && c == null; i++) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
            if (m != null && Display.getDisplay(m).getCurrent() instanceof Canvas) {
                c = (Canvas) Display.getDisplay(m).getCurrent();
            }
        }
        midlet = m;
        canvas = c;
        canvasClass = c.getClass();
        display = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    // Starts the MIDlet again after the game has quit, as the phone's launcher does: a new class
    // loader and new statics in the same emulator, whose memory record store stays.
    Game restart() throws Exception {
        return new Game(false);
    }

    Class<?> type(String name) throws Exception {
        // Through the canvas's loader, so the statics read are the running game's, not a copy
        // loaded with the tests.
        return Class.forName("unnamed." + name, true, canvasClass.getClassLoader());
    }

    Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return get("GameCanvas", name);
    }

    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    /**
     * The field must hold a Number.
     */
    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int at(String name, int i) throws Exception {
        return Array.getInt(get(name), i);
    }

    int at(String name, int i, int j) throws Exception {
        return Array.getInt(Array.get(get(name), i), j);
    }

    int stat(int character, int i) throws Exception {
        return Array.getInt(Array.get(get("LevelData", "stats"), character), i);
    }

    // The entities of the game's list slots[slot], first to last.
    List<Object> list(int slot) throws Exception {
        List<Object> out = new ArrayList<Object>();
        // slots[slot] itself is a head node and is left out.
        for (Object n = member(Array.get(get("slots"), slot), "next"); n != null; n = member(n, "next")) {
            out.add(n);
        }
        return out;
    }

    // Record 1 of the game's record store as the 38 ints syncRecordStore writes: levelTable from 0,
    // LevelData.stats from 16, choiceIds 30, clearedFlags 32, costs 34, choiceFlags 36.
    int[] record() throws Exception {
        // Opening with false throws if the store doesn't exist; a record under 152 bytes makes
        // readInt throw EOFException.
        RecordStore rs = RecordStore.openRecordStore("STG1_N7610", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] out = new int[38];
        for (int i = 0; i < out.length; i++) {
            out[i] = in.readInt();
        }
        return out;
    }

    // Setup that skips the waves of the stage being played: the script goes on at the boss entry,
    // 40 in every stage table.
    void toBoss() throws Exception {
        set("scriptPos", 40);
        set("cursorPos", num("cursorStart") + 2);
    }

    void set(String name, Object value) throws Exception {
        // value must fit the field's type; for an int field an Integer is unboxed.
        field("GameCanvas", name).set(null, value);
    }

    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Only static methods declared on the canvas class itself.
        Method m = canvasClass.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return invoke(m, null, args);
    }

    // Through a method handle: Method.invoke inflates after 15 calls into an accessor class that
    // the MIDlet class loader cannot link (IllegalAccessError).
    static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            MethodHandle h = MethodHandles.lookup().unreflect(m);
            return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    int state() throws Exception {
        return num("canvasState");
    }

    long frame() throws Exception {
        // startTime serves as the frame counter.
        return ((Number) get("startTime")).longValue();
    }

    void frames(int n) throws Exception {
        // Polls every 10 ms and gives up after n × 500 polls, about 5 s a frame, without any sign.
        long end = frame() + n;
        for (int i = 0; i < n * 500 && frame() < end; i++) {
            Thread.sleep(10);
        }
    }

    // Through the emulator's display, as the platform sends keys (Method.invoke, after 15 calls,
    // makes an accessor class that the MIDlet class loader can't load).
    void key(String name, int code) throws Exception {
        if (name.equals("keyPressed")) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
    }

    void press(int code) throws Exception {
        // Held two frames so an update sees it, and two more after release so the next press
        // starts from a key that is up.
        key("keyPressed", code);
        frames(2);
        key("keyReleased", code);
        frames(2);
    }

    static Object member(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int memberInt(Object o, String name) throws Exception {
        return ((Number) member(o, name)).intValue();
    }

    // The screen that takes the keys now: the deepest active node under the dialog or the hub.
    Object node() throws Exception {
        // In state 6 the keys go to overlayScreen, otherwise to activeDialog.
        Object n = get(state() == 6 ? "overlayScreen" : "activeDialog");
        while (n != null && memberInt(n, "activeChild") >= 0) {
            n = ((Object[]) member(n, "children"))[memberInt(n, "activeChild")];
        }
        return n;
    }

    int screen() throws Exception {
        Object n = node();
        // -1 when no screen takes keys.
        return n == null ? -1 : memberInt(n, "state");
    }

    boolean waitScreen(int type, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && screen() != type; i++) {
            frames(1);
        }
        return screen() == type;
    }

    // Boots through the logos and loading, answers the sound question, and waits for the main menu.
    Game toMenu(int soundKey) throws Exception {
        // The wait results are not checked here; callers assert on what follows.
        waitState(4, 400);
        press(soundKey);
        waitState(6, 400);
        waitScreen(9, 100);
        return this;
    }

    // From the main menu: start, character 0, leave the shop for the map, play the chosen stage.
    void toStage() throws Exception {
        toMap();
        press(FIRE);
        waitState(10, 400);
    }

    // From the main menu: start and take character 0 into the armor shop.
    void toShop() throws Exception {
        press(FIRE);
        waitScreen(14, 200);
        frames(15);
        press(LSK);
        waitScreen(15, 200);
    }

    // From the main menu to the map.
    void toMap() throws Exception {
        toShop();
        leaveShop();
    }

    // From the armor shop to the map, answering "yes" to the leave prompt 2967 when it asks.
    void leaveShop() throws Exception {
        press(RSK);
        // Up to five tries: each waits 3 frames, picks yes with UP if screen 2 is up, and confirms
        // with LSK.
        for (int i = 0; i < 5 && screen() != 17; i++) {
            frames(3);
            if (screen() == 2) {
                press(UP);
            }
            press(LSK);
        }
        waitScreen(17, 50);
    }

    // Setup as after stage 0 is cleared and one armor level bought: stage 1 is open for character 0.
    void openStage1() throws Exception {
        Array.setInt(Array.get(get("levelTable"), 0), 1, 1);
        Array.setInt(Array.get(get("LevelData", "stats"), 0), 1, 1);
    }

    // The billing stand-in answers paid (or unpaid again) from now on.
    void paid(boolean paid) throws Exception {
        Class.forName("com.qq.sms.a_2", true, canvasClass.getClassLoader()).getField("paid").setBoolean(null, paid);
    }

    // From the main menu: open stage 1, buy the full game through its offer with the stand-in paid,
    // and play stage 1.
    void buyFullGame() throws Exception {
        openStage1();
        toMap();
        // Paid only for the offer presses, so later checks see unpaid again.
        paid(true);
        press(FIRE);
        press(LSK);
        press(LSK);
        press(FIRE);
        paid(false);
        waitState(10, 400);
    }

    // In a stage's dialogue (state 21): confirms until play goes on. A press while a page is still
    // being written shows the whole page.
    void readDialogue() throws Exception {
        // At most 10 presses.
        for (int i = 0; i < 10 && state() == 21; i++) {
            press(FIRE);
        }
    }

    // In a stage: waits until the opening banner has passed.
    void waitBanner() throws Exception {
        // Gives up after 100 frames without a sign.
        for (int i = 0; i < 100 && !(Boolean) get("bannerReady"); i++) {
            frames(1);
        }
    }

    // In a stage: waits until the soft keys are taken (state 10, banner passed, HUD shown).
    boolean waitSoftKeys(int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (state() == 10 && (Boolean) get("bannerReady") && (Boolean) member(get("loadingOutroSprite"), "finished")) {
                return true;
            }
            frames(1);
        }
        return false;
    }

    Object player() throws Exception {
        return member(Array.get(get("slots"), 17), "next");
    }

    // In a stage: the player's hp drops to 0, and the death sequence runs to "continue?" (screen 26).
    boolean die() throws Exception {
        Object player = player();
        Field hp = player.getClass().getDeclaredField("hp");
        hp.setAccessible(true);
        hp.setInt(player, 0);
        // hp is set directly; the sequence must reach state 31 within 100 frames and show screen
        // 26.
        return waitState(31, 100) && screen() == 26;
    }

    // Presses a key and tells whether the screen came up while the key was held, even for one frame.
    boolean pressShows(int code, int type) throws Exception {
        key("keyPressed", code);
        boolean seen = false;
        // Polls every 2 ms for three frames while the key is held, since the screen may be gone by
        // release.
        for (long end = frame() + 3; frame() < end && !seen; Thread.sleep(2)) {
            seen = screen() == type;
        }
        frames(2);
        key("keyReleased", code);
        frames(2);
        return seen;
    }

    boolean waitState(int s, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && state() != s; i++) {
            frames(1);
        }
        return state() == s;
    }
}
