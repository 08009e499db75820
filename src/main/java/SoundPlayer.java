/*
 * Wraps one Player per sound, loaded from a resource stream at volume level 30. The constructor,
 * play and stop catch every exception, so after a failed load the player stays null and later
 * calls have no effect.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音效播放器：从资源中加载音频并控制播放
public class SoundPlayer {
	private Player player;
	public static boolean musicOn = false;
	public static boolean enabled = true;

	public SoundPlayer(String path, int loopCount, String mimeType) {
		try {
			player = Manager.createPlayer("0".getClass().getResourceAsStream(path), mimeType);
			player.setLoopCount(loopCount);
			((VolumeControl) player.getControl("VolumeControl")).setLevel(30);
		} catch (Exception e) {}
	}

	public void play() {
		try {
			player.start();
		} catch (Exception e) {}
	}

	// 正在播放时停止并回到开头
	public void stop() {
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
				player.setMediaTime(-1L);
			}
		} catch (Exception e) {}
	}
}
