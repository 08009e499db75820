/*
 * Plays a video resource on its own thread and shows a one-line scrolling caption above it. start
 * resets state and launches run, which makes this canvas current and places the video in a 176 by
 * 100 area at y 40. It then polls every 50 ms, repainting only the caption strip, until the player
 * is back in PREFETCHED or CLOSED. paint picks a black skip screen, the scrolling caption or
 * nothing, based on paintState. The right soft key stops the player, and that ends the poll loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// 视频播放界面类：播放3gp视频并在上方叠加滚动字幕
public class VideoScreen extends FullCanvas implements Runnable {

	public int scrollX = 0;// 字幕当前X坐标
    public int barY = 0;// 字幕条Y坐标
    public int textWidth = 0;// 当前显示文字的宽度
    public int textIndex = 0;// 当前显示的随机文字下标

	private String path;
	private String mimeType;// 3gp视频

	private Player player;
	private VideoControl videoControl;// 视频播放器控制类

	/** 播放状态：0 初始化，1 播放中，2 完成，3 失败 */
	public static int state = 0;
	public static int paintState = 0; // 0 未开始播放，1 播放中显示字幕，2 播放结束
	public Image frame;      // 字幕画布（循环使用)
    public Graphics frameGraphics; //对应帧图像
	// 构造函数：保存视频路径并准备字幕画布
	public VideoScreen(String path) {
		this.path = path;
		mimeType="video/mpeg";
		// The second assignment wins, so the player is created as video/3gp.
		mimeType="video/3gp";

		scrollX = 176;//字幕起始位置在屏幕右边，朝左侧滚动
        barY = 0;
        // randomInt(0, 3) indexes messages. The width is measured once, so the wrap point below fits
        // this one text.
        textIndex = ImageLoader.randomInt(0, 3);//随机显示字幕文字
        textWidth = ImageLoader.font.stringWidth(ImageLoader.messages[textIndex]);
        barY = 5;
        // One full-width image, one font height tall, is reused as the caption strip on every
        // paint.
        frame = Image.createImage(176, ImageLoader.fontHeight); // 创建字幕画布
        frameGraphics = frame.getGraphics();
	}

	// 启动播放：创建线程播放视频
	public void start() {
		state = 0;
		new Thread(this).start();
	}

	public void run() {
		MainMIDlet.display.setCurrent(this); // 将当前显示切换为本视频画布
		this.repaint();
        try {
			// 创建播放器并读取视频数据
            player = Manager.createPlayer("0".getClass().getResourceAsStream(path), mimeType);

			player.realize();
			// 获取显示控制：使用VideoControl设置显示方式与位置大小
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplayLocation(0, 40);
                videoControl.setDisplaySize(176, 100);
                videoControl.setVisible(true);
			}

			// 开始播放器
			player.start();
			state = 1;
			paintState = 1;
			// 轮询等待播放停止或播放器关闭
			while (player.getState() != Player.PREFETCHED && player.getState() != Player.CLOSED) {
					// Only the caption strip is repainted, so the area where the VideoControl
					// shows the video is left alone.
					this.repaint(0, barY, 176,  ImageLoader.fontHeight);
					Thread.sleep(50L);            // 休眠，避免长期占用CPU
			}

			// 播放结束后清理资源
			player.deallocate();       // 释放播放器资源
			player = null;
			videoControl = null;
			// With paintState 2, paint draws nothing.
			state = 2;
			paintState = 2;
            frame = null;
            System.out.println("视频线程结束...");
		} catch (Exception ex) {
			// 捕获异常并标记为失败
			System.out.println("打开视频时出错1...");
			state = 3;
			try {
				// player is still null if createPlayer itself threw, and the inner catch absorbs
				// that.
				player.close();
			} catch (Exception e) {}
			player = null;
		}
	}

	// 绘制：未播放时黑屏并显示“跳过”，播放中绘制滚动字幕
	public void paint(Graphics graphics) {
        // Example: a fontHeight of 16 gives 189, which puts the label in a bar-high strip 3 pixels
        // above the bottom of the 208-pixel screen.
        int skipY = 208 - ImageLoader.fontHeight - 3;
		switch (paintState) {
			case 0:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(0xFFFFFF);
                graphics.drawString("跳过", 176, skipY, Graphics.RIGHT|Graphics.TOP);
				break;
			case 1:
                frameGraphics.setColor(0x000000);
                frameGraphics.fillRect(0, 0, 176,  ImageLoader.fontHeight);
                scrollX -= 3;//左滚跑马灯
                // The text wraps only after it has fully left the left edge. Example: with a width
                // of 100, scrollX runs 176, 173, down to -100, and the next value, -103, makes the
                // sum negative, so it resets to 176 after 93 paints.
                if (scrollX + textWidth < 0) {
                    scrollX = 176;
                }
                frameGraphics.setColor(0xFFFF00);
                frameGraphics.drawString(ImageLoader.messages[textIndex], scrollX, 0, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(frame, 0, barY, Graphics.TOP|Graphics.LEFT);  //字幕条
				break;
			case 2:
				    break;
		}
	}

	// 按键事件：按下右软键（-7）时停止播放
	public final void keyPressed(int keyCode) {
		if (keyCode == -7) {
			try {
				// Stopping sends a started player back to PREFETCHED, which ends the poll loop in
				// run. If there is no player yet, the exception sets state 3.
				player.stop();               // 停止播放器
			} catch (Exception ex) {
				// 停止失败则标记错误
				state = 3;
				System.out.println("打开视频时出错2...");
			}
		}
	}
}
