/*
 * Each Enemy is one pooled enemy with a position, health and an animation state machine, and the
 * static sprite tables are shared by every instance. init stores the Graphics and fills the
 * EnemyManager.enemies slots. Each frame, a caller advances an enemy with updateIdle (drifting
 * left by GameScreen.carSpeed) or updateAi (walk in, idle, wander, chase, die), then calls draw.
 * updateAi also tests the enemy against the hero's box and writes a hit into Hero's fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {
	public int x        = 0;    
	public int y        = 0;    
	public int health   = 10;  
	public int shotCount= 10;  
	/**
	 * This is nonzero while the slot is in use and is cleared when the enemy dies or leaves the
	 * screen.
	 */
	public int active   = 0;        
	public int type     = 0;       

	public final int baseSpeed  = 2;     
	/**
	 * In updateAi, 0 walks left to turnX, 1 idles, 2 wanders, 3 chases the hero and 4 dies;
	 * updateIdle uses only 1 and 2.
	 */
	public int state            = 0;    

	/**
	 * Frames 0 and 1 are idle frames and 2 to 5 form the walk cycle, so the index stays inside the
	 * 10-entry image and size tables.
	 */
	public int frameIndex       = 0;    
	/**
	 * This counts update calls and is reset to 0 on most state changes, so state code measures
	 * ticks since entering the state.
	 */
	public int stateTimer       = 0;    
	public int speed            = 0;    
	public int turnX            = 0;    
	/**
	 * A value of 1 mirrors the sprite in draw; while wandering or chasing, 1 goes with x
	 * increasing and 0 with x decreasing.
	 */
	public int facingLeft       = 0;    
	/**
	 * A value of 2 steps y up by one per tick and 4 steps it down by one; 3 or any other value
	 * leaves y unchanged.
	 */
	public int moveDirection    = 3;    

	public static int maxSpeed      = 3;
	public static int spawnMinY     = 0;
	public static int spawnMaxY     = 0;
	public static int poolSize      = 40;
	public static Graphics graphics ;
	public static Image[]   type0Images  = new Image[10];      
	public static Image[]   type1Images  = new Image[10];      
	public static Image[]   type2Images  = new Image[10];      

	public static int[]     type0Widths  = new int[10];  
	public static int[]     type0Heights = new int[10];  
	public static int[]     type1Widths  = new int[10];  
	public static int[]     type1Heights = new int[10];  
	public static int[]     type2Widths  = new int[10];   
	public static int[]     type2Heights = new int[10];   

	public static DirectGraphics directGraphics;

	public Enemy(){
	}

	/**
	 * init keeps g for draw and drawTransformed and creates enemies for indices poolSize-1 down to
	 * 1; the loop stops before index 0.
	 */
	public static final void init(Graphics g){
		graphics = g;        
		for(int i = poolSize-1; i > 0; i--){
			EnemyManager.enemies[i] = new Enemy();
		}
	}

	public final void updateIdle(){
		stateTimer++;
		x -= GameScreen.carSpeed;
		// Once past x = -10, clearing active frees the slot.
		if(x < -10){
			active = 0;
		}         
		switch(state){
		case 1:
			// The timer counts 1 to 4 after each reset, so the idle frame toggles on every fourth
			// call.
			if(stateTimer > 3){
				stateTimer = 0;
				if(frameIndex == 0){
					frameIndex = 1;
				}else{
					frameIndex = 0;
				}           
				if(ImageLoader.randomInt(0, 1) == 1){
					frameIndex = 2;                
					stateTimer = 0;
					state = 2;
				}
			}break;
		// The enemy hops for 14 ticks: the direction is picked on tick 1 and the state ends after
		// tick 14, which gives 14 times 2 = 28 px of horizontal travel on top of the carSpeed
		// drift.
		case 2:            
			if(stateTimer == 1){
				moveDirection = ImageLoader.randomInt(2, 4);   
			}
			if(facingLeft == 0){
				x -= 2;
			}else{
				x += 2;
			}         
			switch(moveDirection){
			case 2: 
				y--;
				break;
			case 4:
				y++;
				break;
			default:
				break;
			}
			if(stateTimer % 2 == 0){
				frameIndex++;
				if(frameIndex > 5){
					frameIndex = 2;
				}
			}            
			if(stateTimer > 13){
				frameIndex = 0;
				stateTimer = 0;
				state = 1;
			}break;
		}
	}

	public final void updateAi(){
		stateTimer++;        
		// This is checked before the switch, so death overrides whatever state the enemy was in.
		if(health <= 0){
			state = 4;
		}        
		switch(state){
		case 0:
			if(x > turnX){
				x -= speed;
				if(stateTimer % 2 == 0){
					frameIndex++;
					if(frameIndex > 5){
						frameIndex = 2;
					}
				}
			}else{
				state = 1;
			}break;
		case 1:
			if(stateTimer % 2 == 0){
				if(frameIndex == 0){
					frameIndex = 1;
				}else{
					frameIndex = 0;
				}
			}
			// Every 20th tick picks a new direction and facing, and when randomInt(0, 5) returns 0
			// the enemy starts wandering.
			if(stateTimer % 20 == 0){
				moveDirection = ImageLoader.randomInt(2,4); 
				facingLeft = ImageLoader.randomInt(0, 1);    
				if(ImageLoader.randomInt(0, 5) == 0){   
					stateTimer = 0;
					state = 2;
				}
			}break;
		// Steps happen only while x is inside 0..176 and y inside 0..208; with speed 3 and x 1,
		// the last step still lands at -2, so x can pass its bound by less than speed.
		case 2:                   
			if(facingLeft == 0){
				if(x > 0){
					x -= speed;
				}
			}else{						
				if(x < 176){
					x += speed;
				}
			}            
			switch(moveDirection){
			case 2:
				if(y > 0){
					y--;
				}
				break;
			case 4:
				if(y < 208){
					y++;
				}
				break;
			default:
				break;
			}
			if(stateTimer % 2 == 0){
				frameIndex++;
				if(frameIndex > 5){
					frameIndex = 2;
				}
			}            
			if(stateTimer > 10){
				frameIndex = 0;
				stateTimer = 0;
				state = 1;
			}break;
		case 3:
			// The enemy closes in horizontally until it is within 5 px of Hero.x, and once aligned
			// it also moves speed >> 1 vertically. For speed 3 while above Hero.y - 10, that adds
			// 1 to the 1 px step after it, giving 2 px per tick.
			if(x < Hero.x - 5){
				facingLeft = 1;
				x += speed;
			}else if( x > Hero.x + 5){
				facingLeft = 0;
				x -= speed;
			}else{
				if(y < Hero.y - 10){
					y += speed >> 1;
				}else{
					y -= speed >> 1;
				}
			}
			if(y < Hero.y- 10){
				y++;
			}else{
				y--;
			}
			if(stateTimer % 2 == 0){
				frameIndex++;
				if(frameIndex > 5){
					frameIndex = 2;
				}
			}            
			break;
		case 4:
			// Clearing active first also skips the hit test below; the enemy then adds score and
			// spawns four effects of kinds 0, 1, 1 and 2 at its position.
			active = 0;
			GameScreen.addScore();
			Effects.spawn(x, y, type, 0, facingLeft);
			Effects.spawn(x, y, type, 1, facingLeft);
			Effects.spawn(x, y, type, 1, facingLeft);
			Effects.spawn(x, y, type, 2, facingLeft);
			break;
		}
		// A hit only counts while active is positive. The boxes are top-left based: hero
		// 20x20 at (Hero.x-10, Hero.y-45), enemy 16x15 at (x-8, y-40).
		if(active > 0){
			if(EnemyManager.intersects(Hero.x - 10, Hero.y - 45, 20, 20, x-8, y-40, 16, 15)){
				stateTimer = 7;
				Hero.tick = 0;
				Hero.state = 3;
			}
		}
	}

	/**
	 * Sprites are anchored bottom-centre at (x, y). facingLeft 1 draws the frame mirrored
	 * (transform 2), passing the per-frame widths and heights as source width and height.
	 */
	public final void draw(){
		// Types 0 and 1 are mirrored through GameScreen.drawRotatedImage and type 2 through this
		// class's drawTransformed; all three pass transform 2.
		switch(type){
		case 0:                
			switch(facingLeft){
			case 0:
				graphics.drawImage(type0Images[frameIndex], x, y, Graphics.BOTTOM|Graphics.HCENTER);                    
				break;
			case 1:
				GameScreen.drawRotatedImage(type0Images[frameIndex], 0, 0,  type0Widths[frameIndex], type0Heights[frameIndex],2, x, y, Graphics.BOTTOM|Graphics.HCENTER);
				break;
			}
			break;
		case 1:
			switch(facingLeft){
			case 0:
				graphics.drawImage(type1Images[frameIndex], x, y, Graphics.BOTTOM|Graphics.HCENTER);
				break;
			case 1:
				GameScreen.drawRotatedImage(type1Images[frameIndex], 0, 0,  type1Widths[frameIndex], type1Heights[frameIndex],2, x, y, Graphics.BOTTOM|Graphics.HCENTER);
				break;
			}break;
		case 2:
			switch(facingLeft){
			case 0:
				graphics.drawImage(type2Images[frameIndex], x, y, Graphics.BOTTOM|Graphics.HCENTER);                    
				break;
			case 1:
				drawTransformed(type2Images[frameIndex],0,0,type2Widths[frameIndex], type2Heights[frameIndex], 2, x, y, Graphics.BOTTOM|Graphics.HCENTER);                
				break;
			}
			break;
		}
	}

	/**
	 * transform picks a DirectGraphics flip or rotation; any value outside 1..7 draws untransformed.
	 * The offsets keep the source rectangle (sx, sy, sw, sh) at the anchor after the transform.
	 * For example, case 2 with image width 40, sw 30 and sx 0 moves dx left by 10.
	 */
	public static void drawTransformed(Image image, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor){
		// A fresh wrapper is fetched on every call and dropped at the end, so the field holds
		// nothing between calls.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		switch(transform){
		case 1:
			directGraphics.drawImage(image, dx-sx, dy-(image.getHeight()-sh-sy), anchor, DirectGraphics.FLIP_VERTICAL);            
			break;
		case 2:
			directGraphics.drawImage(image, dx-(image.getWidth()-sw-sx), dy-sy, anchor, DirectGraphics.FLIP_HORIZONTAL);            
			break;
		case 3: 
			directGraphics.drawImage(image, dx-(image.getWidth()-sw-sx), dy-(image.getHeight()-sh-sy), anchor, DirectGraphics.ROTATE_180);            
			break;
		case 4:
			directGraphics.drawImage(image, dx-sy, dy-sx, anchor, DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90);            
			break;
		case 5:
			directGraphics.drawImage(image, dx-(image.getHeight()-sh-sy), dy-sx, anchor, DirectGraphics.ROTATE_270);            
			break;
		case 6:
			directGraphics.drawImage(image, dx-sy, dy-(image.getWidth()-sw-sx), anchor, DirectGraphics.ROTATE_90);            
			break;
		case 7:
			directGraphics.drawImage(image, dx-(image.getHeight()-sh-sy), dy-(image.getWidth()-sw-sx), anchor, DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_270);            
			break;
		default:
			directGraphics.drawImage(image, dx-sx, dy-sy, anchor, 0);            
			break;
		}
		directGraphics = null;
	}
}
