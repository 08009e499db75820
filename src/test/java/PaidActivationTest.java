import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The paid path, answered by this test's own server, then job 8: the options menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidActivationTest {

    @BeforeClass
    public static void startGame() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", exchange -> {
            // Replies build their URLs from the host the game asked for, so the next request goes
            // through the proxy to this server again.
            String host = "http://" + exchange.getRequestHeaders().getFirst("X-Online-Host");
            String path = exchange.getRequestURI().getPath();
            // The fee request gets a url pointing at /pay, /pay answers with the result URL as a
            // plain body rather than a redirect, and any other path answers hRet=0 with status
            // paid.
            String body = path.endsWith("getFeeInfo.do")
                    ? "OK\nurl=" + host + "/pay\r\ndescription=d\r\nprice=6\r\ncontent=c\r\n"
                    : path.equals("/pay") ? host + "/result" : "OK\nhRet=0\nstatus=paid\n";
            exchange.sendResponseHeaders(200, body.length());
            OutputStream out = exchange.getResponseBody();
            out.write(body.getBytes());
            out.close();
        });
        server.start();
        GameHarness.startDrive();
    }

    @Test
    public void a_paidActivationStartsTheGame() throws Exception {
        GameHarness.waitForForm(PaymentInfo.loadResourcesMessage);
        MainMIDlet.instance.commandAction(MainMIDlet.connectCommand, MainMIDlet.downloadForm);
        GameHarness.waitForForm(PaymentInfo.activateFeeLabel);
        MainMIDlet.instance.commandAction(MainMIDlet.confirmCommand, MainMIDlet.downloadForm);
        GameHarness.waitForForm(PaymentInfo.successMessage);
        MainMIDlet.instance.commandAction(MainMIDlet.startCommand, MainMIDlet.downloadForm);
        // A frame count past 300 shows the drive carried on after the form, and the first record
        // now holds 1.
        GameHarness.waitFor("the drive after frame 300", () -> GameScreen.frameCounter > 300);
        assertTrue(SaveData.firstRun);
        assertEquals(1, RecordStore.openRecordStore(SaveData.recordStoreName, false).getRecord(1)[0]);
    }

    @Test
    public void b_theOptionsMenuTurnsMusicOnAndOffAndExits() throws Exception {
        new SoundPlayer("/BGM.mid", -1, "audio/amr").stop();
        // Key -7 opens the menu. Each -5 toggles music, first on and then off, and after -2 a last
        // -5 ends the game.
        GameHarness.press(-7);
        GameHarness.press(-5);
        assertTrue(SoundPlayer.musicOn);
        GameHarness.press(-5);
        assertFalse(SoundPlayer.musicOn);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitForGameEnd();
    }
}
