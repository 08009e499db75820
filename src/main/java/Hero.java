import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero {

	/** 屏幕坐标与播放状态 */
	public static int x = 0, y = 0;    // 英雄屏幕位置
	public static int frame = 0, tick = 0, spare = 0; // 当前帧索引 + 时钟计数
	public static int minY = 0, maxY = 0;       // Y轴移动范围
	public static int facing = 1;               // 朝向：1右0左
	public static int state = 0;                // 动作状态：0站立1走路2攻击
	public static int weapon = 0;               // 攻击类型索引
	
	/**
	 * frames, frameWidths, frameHeights and the rows of offsetX and offsetY all share the frame index
	 * 0..9.
	 */
	public static Image[] frames = new Image[10];
	public static int[] frameWidths = new int[10];
	public static int[] frameHeights = new int[10];

	// 各攻击类型下每帧的绘制偏移
	public static int[][] offsetX = {{10, 10, 10, 8, 11, 3, 0, 0, 0, 0}, {10, 10, 10, 8, 11, 5, 7, 0, 0, 0},
			{10, 10, 10, 8, 11, 10, 0, 0, 0, 0}, {10, 10, 10, 8, 11, -2, 2, 0, 0, 0}};
	public static int[][] offsetY = {{-1, -1, 2, 0, 0, 0, 0, 0, 0, 0}, {-1, -1, 2, 0, 0, 0, 0, 0, 0, 0},
			{-1, -1, 2, 0, 0, 0, 0, 0, 0, 0}, {-1, -1, 2, 0, 0, 0, 0, 0, 0, 0}};

	public static Graphics graphics;  // 绘制上下文，用于绘制英雄
	
	public static final void setGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Runs once per frame. Input only changes states 0 and 1; state 2 and state 3 play on without
	 * input.
	 */
	public static final void update() {
		if(state < 2) {
			state = 0; // 默认静止
			
			// Up or 2 moves up and down or 8 moves down along y. Left or 4 moves left and right
			// or 6 moves right along x, and these set facing.
			if(GameScreen.keyUp > 0 || GameScreen.key2 > 0) {
				// The bound is checked before the 3-pixel step, so y can pass minY or maxY by up
				// to 2. x starting in 0..179 stays in 0..179.
				if(y > minY) {
					y -= 3;
				}
				state = 1;
			} else if(GameScreen.keyDown > 0 || GameScreen.key8 > 0) {
				if(y < maxY) {
					y += 3;
				}
				state = 1;
			}
			
			if(GameScreen.keyLeft > 0 || GameScreen.key4 > 0) {  // 向左移动
				if(x > 4) {
					x -= 4;
				}
				facing = 0;
				state = 1;
			} else if(GameScreen.keyRight > 0 || GameScreen.key6 > 0) {  // 向右移动
				if(x < 176) {
					x += 4;
				}
				facing = 1;
				state = 1;
			}

			// Fire is checked last, so it overrides movement and restarts the attack timeline at
			// tick 0.
			if(GameScreen.keyFire > 0 || GameScreen.key5 > 0) {  // 触发攻击
				tick = 0;
				state = 2;
			}
			
		}

		switch(state) {
		case 1:
			// 行走动画：每3帧切换
			tick += 1;
			if(tick >= 3) {
				++frame;
				tick = 0;
				if(frame > 3) {
					frame = 0;
				}
			}
			break;
		case 2:
			tick += 1;
			// Each attack is a fixed tick timeline. Weapon 0 hits the nearest enemy for 4 on
			// tick 2 and ends on tick 8. Weapon 1 hits up to three enemies for 5 and ends on
			// tick 12. Weapon 2 hits the nearest for 6 and ends on tick 3. Weapon 3 only
			// spawns effects and ends on tick 12.
			switch(weapon) {
			case 0:
				if(tick == 1) {
					if(facing == 1) {
						Effects.spawn(x + 32, y - 53, 2);
					} else {
						Effects.spawn(x - 32, y - 53, 2);
					}
				} else if(tick == 2) {  // 第2帧检测命中
					EnemyManager.hitNearest(4);
					frame = 5;
				} else if(tick == 8) {
					frame = 4;
					tick = 0;
					state = 0;
				}
				break;
			case 1:
				if(tick == 1) {
					if(facing == 1) {
						Effects.spawn(x + 24, y - 35, 3);
					} else {
						Effects.spawn(x - 24, y - 35, 3);
					}
				} else if(tick == 2) {
					frame = 5;
					EnemyManager.collectHits(5);
				} else if(tick == 5) {
					frame = 6;
				} else if(tick == 7) {
					if(facing == 1) {
						Effects.spawn(x + 10, y - 50, 6);
					} else {
						Effects.spawn(x - 10, y - 50, 6);
					}
				} else if(tick == 12) {
					frame = 4;
					tick = 0;
					state = 0;
				}
				break;
			case 2:
				if(tick == 1) {
					if(facing == 1) {
						Effects.spawn(x + 25, y - 46, 4);
					} else {
						Effects.spawn(x - 25, y - 46, 4);
					}
				} else if(tick == 2) {
					EnemyManager.hitNearest(6);
					frame = 5;
				} else if(tick == 3) {
					frame = 4;
					tick = 0;
					state = 0;
				}
				break;
			case 3:
				if(tick == 1) {
					if(facing == 1) {
						Effects.rocketSpeed = 5;
						Effects.rocketAcceleration = 1;
						Effects.spawn(x + 20, y - 30, 5);
						Effects.spawn(x + 26, y - 30, 8);
					} else {
						Effects.rocketSpeed = -5;
						Effects.rocketAcceleration = -1;
						Effects.spawn(x - 20, y - 30, 5);
						Effects.spawn(x - 26, y - 30, 8);
					}
				} else if(tick == 3) {
					frame = 5;
				} else if(tick == 6) {
					frame = 6;
				} else if(tick == 12) {
					frame = 4;
					tick = 0;
					state = 0;
				}
			}
			break;
		case 3:
			tick += 1;
			if(tick == 1) {
				frame = 7;
			} else if(tick == 6) {
				frame = 8;
			} else if(tick == 9) {
				frame = 9;
			} else if(tick == 13) {
				frame = 8;
			} else if(tick == 16) {
				frame = 9;
			}
		}

	}

	public static final void draw() {
		switch(facing) {
		case 0:
			// Facing left subtracts the offset so it mirrors the right-facing one. Anchor 33 is
			// Graphics.BOTTOM|HCENTER, so x,y mark the bottom centre.
			GameScreen.drawRotatedImage(frames[frame], 0, 0, frameWidths[frame], frameHeights[frame], 2, x - offsetX[weapon][frame], y + offsetY[weapon][frame], 33);
			break;
		case 1:
			graphics.drawImage(frames[frame], x + offsetX[weapon][frame], y + offsetY[weapon][frame], 33);
		}

	}

}
