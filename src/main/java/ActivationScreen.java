import javax.microedition.lcdui.Display;

public class ActivationScreen {
	/**
	 * Runs only on first run. Blocks the calling thread, polling every 100 ms, until the command
	 * listener sets activationDone non-zero.
	 */
	public static final void showActivationScreen() {
		if(!SaveData.firstRun) {
			return ;
		}				
		Display.getDisplay(MainMIDlet.midlet).setCurrent(MainMIDlet.screen);
		SaveData.activationResult = 0;
		PaymentInfo.activationCode = MainMIDlet.midlet.getAppProperty("ACT");	
		SaveData.activationDone = 0;	
		MainMIDlet.screen.deleteAll();			
		MainMIDlet.screen.append(PaymentInfo.loadResourcesMessage);
		MainMIDlet.screen.addCommand(MainMIDlet.okCommand);
		MainMIDlet.screen.addCommand(MainMIDlet.exitCommand);
		MainMIDlet.screen.setCommandListener(MainMIDlet.midlet);
		// wait until the command listener reports a choice
		while(SaveData.activationDone == 0) {				
			GameScreen.sleepMillis(100);
		}
		if(SaveData.firstRun) {
			SaveData.updateFirstRun();
		}
	}
}
