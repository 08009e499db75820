import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the activation rests on: the parsers, the HTTP link and the first-run record. */
public class LinkRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        billing.BillingStandIn.start(Integer.getInteger("http.proxyPort"));
        GameHarness.start();
    }

    @Test
    public void theParsersReadTheirKeyUpToItsLineEnd() {
        // Each value runs from after "key=" to the line's end, so a URL's query stays whole; with
        // two hRet lines, the first is taken.
        String fee = "OK\nurl=http://h/p?M=1\r\ndescription=D\r\nprice=6\r\ncontent=C\r\n";
        assertEquals("http://h/p?M=1", PaymentInfo.parseUrl(fee));
        assertEquals("D", PaymentInfo.parseDescription(fee));
        assertEquals("6", PaymentInfo.parsePrice(fee));
        assertEquals("C", PaymentInfo.parseContent(fee));
        String result = "OK\nhRet=0\nstatus=done\nhRet=1\n";
        assertEquals("0", PaymentInfo.parseHRet(result));
        assertEquals("done", PaymentInfo.parseStatus(result));
        // parseHRet stops at "\n" alone, so a "\r" before it stays in the value, unlike with the
        // fee parsers above.
        assertEquals("7\r", PaymentInfo.parseHRet("hRet=7\r\n"));
        // A price line ended by "\n" only, or no price key at all, throws instead of giving a
        // value.
        String[] broken = { "OK\nprice=6\n", "OK\n" };
        for (String body : broken) {
            try {
                PaymentInfo.parsePrice(body);
                fail(body);
            } catch (StringIndexOutOfBoundsException expected) {
            }
        }
    }

    /**
     * send runs in the background; running turning true is what marks the reply as ready to read.
     */
    private static ModemLink fetch(String url) throws Exception {
        ModemLink link = new ModemLink();
        link.send(url);
        GameHarness.waitFor(url, () -> link.running);
        return link;
    }

    @Test
    public void theLinkKeepsABodyOrARedirectAndFailsOnAnError() throws Exception {
        ModemLink body = fetch(PaymentInfo.feeInfoUrl + "1");
        assertEquals(5, body.getStatus());
        assertTrue(body.readResponse().startsWith("OK\nurl=http://203.0.113.10:8080/WapOnline/pay.do?M=1\r\n"));
        ModemLink redirect = fetch("http://203.0.113.10:8080/WapOnline/pay.do?M=1");
        assertEquals("http://203.0.113.10:8080/WapOnline/result.do?M=1", redirect.readResponse());
        assertTrue(redirect.getStatus() != -2);
        assertEquals(-2, fetch("http://203.0.113.10:8080/none").getStatus());
    }

    @Test
    public void aReplyWithoutItsKeysLetsThePaymentStartAgain() throws Exception {
        String feeInfoUrl = PaymentInfo.feeInfoUrl;
        // The result path's reply has no url or price keys, so the handler shows EXCEPTION and
        // clears its instance. A second handler with the real URL then reaches the fee form, which
        // shows that a failed run does not block a new one.
        PaymentInfo.feeInfoUrl = "http://203.0.113.10:8080/WapOnline/result.do?M=";
        new ModemHandler().start();
        GameHarness.waitFor("the handler to let go", () -> GameHarness.formText().contains("EXCEPTION")
                && ModemHandler.instance == null);
        // The field is static, so it is restored before the second handler and before any later
        // test.
        PaymentInfo.feeInfoUrl = feeInfoUrl;
        new ModemHandler().start();
        GameHarness.waitFor("the fee info", () -> GameHarness.formText().contains(PaymentInfo.activateFeeLabel));
    }

    @Test
    public void theFirstRunRecordRoundTrips() {
        // A separate store name keeps the game's own record untouched. The second load turns the
        // field from true back to false, so the store then holds a false record; updateFirstRun
        // then writes a value that loads as true.
        SaveData.recordStoreName = "rules";
        SaveData.firstRun = false;
        SaveData.loadFirstRun();
        SaveData.firstRun = true;
        SaveData.loadFirstRun();
        assertFalse(SaveData.firstRun);
        SaveData.updateFirstRun();
        SaveData.loadFirstRun();
        assertTrue(SaveData.firstRun);
    }
}
