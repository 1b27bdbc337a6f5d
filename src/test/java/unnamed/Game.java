package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in headless MicroEmulator as a player does and reaches its statics through the
// MIDlet class loader; keys go to the canvas as the platform sends them.
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    final Class<?> canvasClass;
    final Canvas canvas;
    final MIDlet midlet;

    Game() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "unnamed.IMASTG1"});
        MIDlet m = null;
        Canvas c = null;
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
    }

    Class<?> type(String name) throws Exception {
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

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int at(String name, int i) throws Exception {
        return Array.getInt(get(name), i);
    }

    void set(String name, Object value) throws Exception {
        field("GameCanvas", name).set(null, value);
    }

    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvasClass.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    int state() throws Exception {
        return num("prevKey");
    }

    long frame() throws Exception {
        return ((Number) get("startTime")).longValue();
    }

    void frames(int n) throws Exception {
        long end = frame() + n;
        for (int i = 0; i < n * 500 && frame() < end; i++) {
            Thread.sleep(10);
        }
    }

    void key(String name, int code) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    void press(int code) throws Exception {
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
        Object n = get(state() == 6 ? "overlayScreen" : "activeDialog");
        while (n != null && memberInt(n, "activeChild") >= 0) {
            n = ((Object[]) member(n, "children"))[memberInt(n, "activeChild")];
        }
        return n;
    }

    int screen() throws Exception {
        Object n = node();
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

    // From the main menu to the map, answering "yes" to the shop's leave prompt 2967 when it asks.
    void toMap() throws Exception {
        toShop();
        press(RSK);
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
        paid(true);
        press(FIRE);
        press(LSK);
        press(LSK);
        press(FIRE);
        paid(false);
        waitState(10, 400);
    }

    // In a stage: waits until the soft keys are taken (state 10, banner passed, HUD shown).
    boolean waitSoftKeys(int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (state() == 10 && (Boolean) get("bannerReady") && (Boolean) member(get("activeHud"), "finished")) {
                return true;
            }
            frames(1);
        }
        return false;
    }

    Object player() throws Exception {
        return member(Array.get(get("slots"), 17), "next");
    }

    boolean waitState(int s, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && state() != s; i++) {
            frames(1);
        }
        return state() == s;
    }
}
