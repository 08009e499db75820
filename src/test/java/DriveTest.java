import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 4 and 9 in one run of the game: splash, video, drive, unpaid activation, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DriveTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // Integer.getInteger returns null when http.proxyPort is unset, and unboxing that null
        // throws, so the property must be passed to the JVM that runs the tests.
        billing.BillingStandIn.start(Integer.getInteger("http.proxyPort"));
        GameHarness.start();
    }

    @Test
    public void a_splashWaitsForAKey() throws Exception {
        // With no key for half a second, the splash must stay current: video state 0 and frame
        // counter 0 show that neither the video nor the drive has begun.
        Thread.sleep(500);
        assertSame(GameHarness.screen, MainMIDlet.display.getCurrent());
        assertEquals(0, VideoScreen.state);
        assertEquals(0, GameScreen.frameCounter);
    }

    @Test
    public void b_aKeyLeadsThroughTheFailedVideoToTheDrive() throws Exception {
        GameHarness.leaveSplash();
        GameHarness.waitFor("the video's error path", () -> VideoScreen.state == 3);
        GameHarness.waitFor("the drive", () -> GameScreen.frameCounter > 0);
        assertSame(GameHarness.screen, MainMIDlet.display.getCurrent());
        int frame = GameScreen.frameCounter;
        // At about 60 ms a frame, 1200 ms gives 20 frames; the limit of 21 allows one frame of
        // slack at the window's edges, and only a faster loop fails.
        Thread.sleep(1200);
        assertTrue("about 60 ms a frame", GameScreen.frameCounter - frame <= 21);
    }

    @Test
    public void c_theCarSteersWithinItsBoundsAndHitsWalkers() throws Exception {
        GameHarness.waitFor("a walker hit", () -> GameScreen.scoreOnes > 0);
        // A hit shows both as a score digit and as blood marks counted in tileCounter.
        assertTrue(Effects.tileCounter > 0);
        GameHarness.waitFor("thrown bodies", () -> {
            for (int active : Effects.slotActive) {
                if (active == 1) {
                    return true;
                }
            }
            return false;
        });
        // The car must reach minY while the key is held and overshoot by at most 4 pixels (carY >
        // minY - 5); the extra 600 ms of holding checks that it stays there.
        GameHarness.holdUntil(-1, "the car at its top", () -> GameScreen.carY <= Hero.minY);
        assertTrue(GameScreen.carY > Hero.minY - 5);
        GameHarness.holdUntil(56, "the car at its bottom", () -> GameScreen.carY >= Hero.maxY);
        assertTrue(GameScreen.carY < Hero.maxY + 5);
    }

    @Test
    public void d_unpaidActivationEndsTheGame() throws Exception {
        // waitForForm also waits for ModemHandler.instance to be null, because a command given
        // while the payment thread still runs is dropped.
        GameHarness.waitForForm(PaymentInfo.loadResourcesMessage);
        MainMIDlet.instance.commandAction(MainMIDlet.connectCommand, MainMIDlet.downloadForm);
        GameHarness.waitForForm(PaymentInfo.activateFeeLabel + "6" + PaymentInfo.currencyUnit);
        assertTrue(GameHarness.formText().contains("Activation of the full game"));
        MainMIDlet.instance.commandAction(MainMIDlet.confirmCommand, MainMIDlet.downloadForm);
        GameHarness.waitForForm(PaymentInfo.failMessage);
        assertTrue(GameHarness.formText().contains("Unpaid"));
        assertFalse(SaveData.firstRun);
        // waitForGameEnd needs both the push URL passed to platformRequest and the MIDlet's
        // destruction.
        MainMIDlet.instance.commandAction(MainMIDlet.exitCommand, MainMIDlet.downloadForm);
        GameHarness.waitForGameEnd();
    }
}
