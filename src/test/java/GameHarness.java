import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;

/**
 * Starts MainMIDlet in MicroEmulator's headless host inside the test JVM, with the system class
 * loader (so the test sees the game's static fields) and an RMS in memory, and acts as its player.
 */
public class GameHarness {

    public static final String PUSH_URL = "http://203.0.113.10/kgame/game/push/go.jsp";
    /** What the host was asked to show, platformRequest's URLs among them. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    public static GameScreen screen;

    public static void start() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms",
                "memory", "MainMIDlet" }));
        host.setDaemon(true);
        host.start();
        waitFor("the emulator's device", () -> DeviceFactory.getDevice() != null);
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        waitFor("the splash", () -> MainMIDlet.display != null && MainMIDlet.display.getCurrent() instanceof GameScreen);
        screen = (GameScreen) MainMIDlet.display.getCurrent();
    }

    /** Starts the game and leaves the splash; the video fails here, so the drive starts. */
    public static void startDrive() throws Exception {
        start();
        leaveSplash();
        waitFor("the drive", () -> GameScreen.frameCounter > 0);
    }

    /** Presses a key until the splash takes it: a press before its loop starts is dropped. */
    public static void leaveSplash() throws Exception {
        waitFor("the splash to take a key", () -> {
            press(53);
            return VideoScreen.state != 0;
        });
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Holds a key as long as a player's short press, a few frames. */
    public static void press(int key) throws Exception {
        hold(key, 150);
    }

    public static void hold(int key, long millis) throws Exception {
        screen.keyPressed(key);
        Thread.sleep(millis);
        screen.keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds a key until the condition holds, then ten frames more; walkers hit on the way lock the steering. */
    public static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
        screen.keyPressed(key);
        waitFor(what, condition);
        hold(key, 600);
    }

    /** Waits also for the payment thread to let go, as a command given before that is dropped. */
    public static void waitForForm(String text) throws Exception {
        waitFor("the form to show " + text, () -> MainMIDlet.display.getCurrent() == MainMIDlet.downloadForm
                && formText().contains(text) && ModemHandler.instance == null);
    }

    public static String formText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < MainMIDlet.downloadForm.size(); i++) {
            text.append(((StringItem) MainMIDlet.downloadForm.get(i)).getText());
        }
        return text.toString();
    }

    public static void waitForGameEnd() throws Exception {
        waitFor("the push URL", () -> messages.toString().contains(PUSH_URL));
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != MainMIDlet.instance);
    }
}
