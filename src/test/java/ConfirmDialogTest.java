import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A stored false first-run record brings the yes/no dialog at the checkpoint; no ends the game. */
public class ConfirmDialogTest {

    @Test
    public void aStoredFalseRecordBringsTheDialog() throws Exception {
        GameHarness.startDrive();
        RecordStore store = RecordStore.openRecordStore(SaveData.recordStoreName, true);
        store.addRecord(new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        GameHarness.waitFor("the dialog", () -> GameHarness.screen.carImage == null);
        GameHarness.press(-7);
        GameHarness.waitForGameEnd();
        assertTrue(MainMIDlet.downloadForm.size() == 0);
    }
}
