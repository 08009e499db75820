/*
 * Runs the first-run activation prompt: when firstRun is set, it shows the download form with
 * connect and exit commands, polls until activationDone turns nonzero, then rewrites the saved
 * first-run record.
 */
import javax.microedition.lcdui.Display;

public class ActivationScreen {
	public static final void showActivationScreen() {
		if(!SaveData.firstRun) {
			return ;
		}				
		Display.getDisplay(MainMIDlet.instance).setCurrent(MainMIDlet.downloadForm);
		SaveData.activationResult = 0;
		PaymentInfo.activationCode = MainMIDlet.instance.getAppProperty("ACT");	
		// This is reset before the listener is attached, so a value left from an earlier pass
		// cannot end the wait at once.
		SaveData.activationDone = 0;	
		MainMIDlet.downloadForm.deleteAll();			
		MainMIDlet.downloadForm.append(PaymentInfo.loadResourcesMessage);
		MainMIDlet.downloadForm.addCommand(MainMIDlet.connectCommand);
		MainMIDlet.downloadForm.addCommand(MainMIDlet.exitCommand);
		MainMIDlet.downloadForm.setCommandListener(MainMIDlet.instance);
		// wait until the command listener reports a choice
		while(SaveData.activationDone == 0) {				
			GameScreen.sleepMillis(100);
		}
		if(SaveData.firstRun) {
			SaveData.updateFirstRun();
		}
	}
}
