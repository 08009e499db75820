/*
 * Application entry point. The first startApp stores the instance, fetches the Display and shows a
 * new GameScreen; later calls keep that screen because display is no longer null. The static form
 * and its four commands drive a download step: two of the commands start a ModemHandler thread and
 * show a waiting message, and the other two set SaveData.activationDone to 1 and switch back to
 * the game. openUrl relies on instance, so it works only after startApp has run.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet implements CommandListener
{
    public static Form downloadForm = new Form("\u8d44\u6e90\u4e0b\u8f7d");

    /**
     * The last argument orders the commands by priority.
     */
    public static Command connectCommand = new Command(
            "\u8fde\u63a5", Command.ITEM, 1);
    public static Command exitCommand = new Command("\u9000\u51fa",
            Command.EXIT, 2);
    public static Command confirmCommand = new Command(
            "\u786e\u8ba4", Command.ITEM, 3);
    public static Command startCommand = new Command(
            "\u5f00\u59cb", Command.ITEM, 4);
    public static MainMIDlet instance;
    public GameScreen gameView = null;
    public static Display display = null;

    public void pauseApp()
    {
    }

    public void startApp()
    {
        if (display == null)
        {
            instance = this;
            display = Display.getDisplay(this);
            this.gameView = new GameScreen();
            display.setCurrent(this.gameView);
        }
    }

    /**
     * Asks the platform to open a fixed page, then stops the game thread and ends the application.
     * openUrl swallows platformRequest errors, so shutdown continues either way.
     */
    public void exitAfterPush()
    {
        openUrl("http://203.0.113.10/kgame/game/push/go.jsp");
        this.gameView.releaseThread();
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public static void openUrl(String url)
    {
        try
        {
            instance.platformRequest(url);
        }
        catch (Exception e)
        {
        }
    }

    public void commandAction(Command command,
            Displayable displayable)
    {
        // Each command is checked in its own if. Removing a command from the form after it fires
        // keeps it from being pressed again.
        if (command.equals(connectCommand))
        {
            new ModemHandler().start();
            downloadForm.deleteAll();
            downloadForm.append("\u7f51\u7edc\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e\uff01");
            downloadForm.removeCommand(connectCommand);
            downloadForm.removeCommand(exitCommand);
        }
        if (command.equals(exitCommand))
        {
            downloadForm.removeCommand(exitCommand);
            SaveData.activationDone = 1;
            display.setCurrent(this.gameView);
        }
        if (command.equals(confirmCommand))
        {
            new ModemHandler().start();
            downloadForm.deleteAll();
            downloadForm.append("\u7f51\u7edc\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e\uff01");
            downloadForm.removeCommand(confirmCommand);
        }
        if (command.equals(startCommand))
        {
            downloadForm.removeCommand(startCommand);
            downloadForm.deleteAll();
            SaveData.activationDone = 1;
            display.setCurrent(this.gameView);
        }
    }
}
