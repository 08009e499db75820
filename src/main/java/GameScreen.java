/*
 * Runs the whole game on one full-screen Nokia canvas. The constructor shows a splash screen and
 * an intro video, then starts a thread whose run method steps through a driving intro, a cutscene
 * where the hero leaves the car, and the shooting loop. Every scene draws into one 176 x 208 back
 * buffer through the static screenGraphics, which Enemy, Effects and Hero also draw to. Each frame
 * ends with endFrame, which repaints and holds the frame to at least 60 ms. Key events only set
 * static flags, and the scene loops poll and clear them. Images are loaded and freed per stage by
 * loadStage and selectWeapon, with System.gc between, so each scene depends on the stage loaded
 * before it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas covers the whole screen, including the soft key area. The class is also the Runnable
 * body of its own game thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {
   /**
    * Created by startThread only when this is null; releaseThread drops it.
    */
   private Thread gameThread;
   /**
    * Time stamps for frame pacing in endFrame. lastFrameTime starts at 0, so the first frame never
    * sleeps.
    */
   private long lastFrameTime;
   private long frameTime;
   /**
    * Graphics of backBuffer. Every scene and dialog draws here, as do Enemy, Effects and Hero, and
    * paint copies the buffer to the display.
    */
   public static Graphics screenGraphics;
   private static Image backBuffer;
   /**
    * Input flags are 1 from keyPressed until the key is released or a loop clears the flag. A held
    * key keeps its flag, but a consumed press does not come back until the next press.
    */
   public static int keyUp = 0;
   public static int keyDown = 0;
   public static int keyLeft = 0;
   public static int keyRight = 0;
   public static int keyFire = 0;
   public static int keySoftLeft = 0;
   public static int keySoftRight = 0;
   public static int keyStar = 0;
   public static int keyHash = 0;
   public static int key0 = 0;
   public static int key1 = 0;
   public static int key2 = 0;
   public static int key3 = 0;
   public static int key4 = 0;
   public static int key5 = 0;
   public static int key6 = 0;
   public static int key7 = 0;
   public static int key8 = 0;
   public static int key9 = 0;
   /**
    * Set on any press and cleared on any release, even while another key is still down; showSplash
    * waits on it.
    */
   public static int anyKeyHeld = 0;
   public SoundPlayer soundPlayer;
   public SaveData saveData = new SaveData();
   /**
    * Numbered like the states in run, but run compares state against the literals 1 to 4 rather
    * than these fields.
    */
   public final int stepInit;
   public final int stepLoad;
   public final int stepGame;
   public final int stepMenu;
   /**
    * Current step of run: 1 start, 2 intro, 4 gun scene, 3 play. quit ends the loop between steps.
    */
   public int state;
   public boolean quit;
   public Image carImage;
   public Image[] wheelImages;
   public Image background;
   /**
    * Built by loadStage(3) with the background drawn into it once. openCurtain and runPlayLoop
    * draw it as the whole scene.
    */
   public Image sceneBuffer;
   public Image dialogImage;
   public Image killImage;
   public Image footerImage;
   public Image keyIcon;
   public Image[] gunNameImages;
   public Image ammoImage;
   public Image[] gunImages;
   public Image equipIcon;
   public Image backIcon;
   public Image weaponIcon;
   public Image systemIcon;
   /**
    * Digit sprites 0 to 9, indexed by digit value. The static block creates the array and the
    * constructor fills it.
    */
   public static Image[] digitImages;
   public String[] menuLabels;
   /**
    * Graphics of sceneBuffer, set in loadStage(3).
    */
   public static Graphics sceneGraphics;
   /**
    * Scroll speed in the intro. runGunScene also uses it as a step counter for its phases, so
    * after that scene its value is not a speed.
    */
   public static int carSpeed;
   public static int carX;
   public static int carY;
   /**
    * Frames of car shake left. While it is above 0 the intro locks steering, lowers it by one each
    * frame and picks a random recoilOffset.
    */
   public static int recoilFrames;
   public static int recoilOffset;
   /**
    * Frame count shared by the intro, where 300 is the checkpoint and 360 starts the exit, and by
    * runPlayLoop, which resets it at each difficulty step.
    */
   public static int frameCounter;
   /**
    * One row per weapon 0 to 3, holding three stat bar lengths that selectWeapon reads.
    */
   public int[][] weaponLimits;
   /**
    * Score as four decimal digits, each kept in 0 to 9 by addScore and drawn by drawScore.
    */
   public static int scoreOnes;
   public static int scoreTens;
   public static int scoreHundreds;
   public static int scoreThousands;
   public String[] musicMenuLabels;
   /**
    * Frames of screen shake left; paint counts it down and jitters the frame by up to that many
    * pixels.
    */
   public static int shakeFrames;
   /**
    * Only holds a value inside drawRotatedImage.
    */
   public static DirectGraphics directGraphics;

   /**
    * Builds the canvas and blocks until the player has passed the splash and the intro video; only
    * then does startThread launch run.
    */
   public GameScreen() {
      this.stepInit = 1;
      this.stepLoad = 2;
      this.stepGame = 3;
      this.stepMenu = 4;
      this.state = 1;
      this.quit = false;
      this.wheelImages = new Image[2];
      // The dialog art loaded here is never released in this class; selectWeapon and
      // showOptionsMenu draw with it.
      this.dialogImage = ImageLoader.loadImage("/wbg.png");
      this.killImage = ImageLoader.loadImage("/kill.png");
      this.gunNameImages = new Image[4];
      this.gunImages = new Image[4];
      this.equipIcon = ImageLoader.loadImage("/zhuangbei.png");
      this.backIcon = ImageLoader.loadImage("/fanhui.png");
      this.weaponIcon = ImageLoader.loadImage("/wp.png");
      this.systemIcon = ImageLoader.loadImage("/sys.png");
      this.menuLabels = new String[]{"装备", "系统", "复活", "退出"};
      // Example: weapon 1 grows its bars to 5, 3 and 10 steps in selectWeapon.
      this.weaponLimits = new int[][]{{3, 5, 2}, {5, 3, 10}, {5, 10, 3}, {10, 3, 6}};
      this.musicMenuLabels = new String[]{"音乐：开", "音乐：关", "退出游戏"};
      // The game always draws at 176 x 208; paint copies this buffer to the screen.
      backBuffer = Image.createImage(176, 208);
      screenGraphics = backBuffer.getGraphics();
      screenGraphics.setFont(ImageLoader.font);
      // These classes keep this Graphics, so it must exist before any scene draws.
      Enemy.init(screenGraphics);
      Effects.setGraphics(screenGraphics);
      Hero.setGraphics(screenGraphics);
      // The canvas must be current before showSplash, because key events only reach the
      // Displayable being shown.
      MainMIDlet.display.setCurrent(this);
      // Blocks until a key is pressed.
      this.showSplash();

      int digit;
      for(digit = 0; digit < 10; ++digit) {
         digitImages[digit] = ImageLoader.loadImage("/number_" + digit + ".png");
      }

      String videoPath = "/movie.3gp";
      // Created before the video; the options menu starts and stops it.
      this.soundPlayer = new SoundPlayer("/BGM.mid", -1, "audio/midi");
      (new VideoScreen(videoPath)).start();

      // wait until the intro video has finished or failed
      do {
         // Polls every 50 ms with no time limit, so the constructor waits as long as VideoScreen
         // takes to reach state 2 or 3.
         sleepMillis(50L);
      } while(VideoScreen.state != 3 && VideoScreen.state != 2);

      videoPath = null;
      // Clears the splash from the back buffer before the thread starts drawing.
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 208);
      this.repaint();
      this.startThread();
      // Made current again after the video screen, so this canvas takes back the display and the
      // key events.
      MainMIDlet.display.setCurrent(this);
   }

   /**
    * Drops the reference so that a later startThread creates a new Thread. It does not stop a
    * thread that is already running.
    */
   public final void releaseThread() {
      this.gameThread = null;
      System.gc();
   }

   /**
    * Starts the thread held in gameThread, creating one first only when the field is null.
    */
   public void startThread() {
      if(this.gameThread == null) {
         this.gameThread = new Thread(this);
      }

      this.gameThread.start();
   }

   /**
    * States run in the order 1, 2, 4, 3. State 2 plays the intro on stage-1 images, state 4 the
    * gun scene, and state 3 the play loop. runPlayLoop only returns with quit set, so state 3 runs
    * once. quit is checked only between states: if the intro sets quit, state still becomes 4, but
    * the loop ends before loadStage(2).
    */
   public final void run() {
      try {
         while(!this.quit) {
            switch(this.state) {
            case 1:
               // State 1 only hands over to state 2.
               this.state = 2;
               break;
            case 2:
               // Loads the car, enemy and effect images that the intro draws.
               this.loadStage(1);
               this.runIntroScene();
               // Set even when the intro returns early.
               this.state = 4;
               break;
            case 3:
               // Frees the cutscene frames and builds sceneBuffer before openCurtain, which draws
               // it.
               this.loadStage(3);
               this.openCurtain();
               // Returns only with quit set, which ends the loop.
               this.runPlayLoop();
               break;
            case 4:
               // Loads the eight hero frames used for stepping out of the car.
               this.loadStage(2);
               this.runGunScene();
               this.state = 3;
            }
         }

         // Reached once quit is set.
         MainMIDlet.instance.exitAfterPush();
      } catch (Exception e) {
         // An exception ends run here without calling exitAfterPush.
         e.printStackTrace();
      }
   }

   /**
    * Draws the title image until a key press sets anyKeyHeld, then drops both images.
    */
   private final void showSplash() {
      int blinkTimer = 0;
      int done = 0;
      Image anyKeyImg = ImageLoader.loadImage("/anyKey.png");
      Image mainImg = ImageLoader.loadImage("/fm.png");
      // Clears any press made before the splash, so only a new press counts.
      anyKeyHeld = 0;

      while(done == 0) {
         // blinkTimer cycles from 1 to 13. The hint shows on 1 to 7 and is hidden on 8 to 13,
         // where 13 resets it to 0, so at 60 ms per frame one cycle takes about 0.8 s.
         ++blinkTimer;
         screenGraphics.drawImage(mainImg, 0, 0, 20);
         // blink the "press any key" hint
         if (blinkTimer < 8) {
            screenGraphics.drawImage(anyKeyImg, 88, 182, 17);
         } else if (blinkTimer > 12) {
            blinkTimer = 0;
         }

         this.endFrame();
         if (anyKeyHeld > 0) {
            anyKeyHeld = 0;
            done = 1;
         }
      }

      // Drops the splash images so they can be collected.
      mainImg = null;
      anyKeyImg = null;
   }

   /**
    * Shows a yes/no screen and returns true for the left soft key and false for the right one. It
    * frees carImage and background first and reloads both at the end, as the same car.png and
    * bg.png that loadStage(1) loads.
    */
   public final boolean showConfirmDialog() {
      this.carImage = null;
      this.background = null;
      int scrollX = 0;
      int done = 0;
      boolean confirmed = false;
      System.gc();
      Image boxImg = ImageLoader.loadImage("/bf.png");
      Image footerImg = ImageLoader.loadImage("/bff.png");
      Image yesImg = ImageLoader.loadImage("/y.png");
      Image noImg = ImageLoader.loadImage("/n.png");
      Image titleImg = ImageLoader.loadImage("/til.png");
      // Discards a press made before the dialog.
      anyKeyHeld = 0;
      int titleWidth = titleImg.getWidth();

      while(done == 0) {
         // The title scrolls right 3 px per frame and wraps at its own width. It is drawn at
         // scrollX and at scrollX minus the width, so the second copy fills the gap. Example: a
         // width of 120 gives scrollX 0, 3, …, 117, and 120 resets to 0.
         scrollX += 3;
         if (scrollX >= titleWidth) {
            scrollX = 0;
         }

         screenGraphics.setColor(0);
         // 240 x 320 is larger than the 176 x 208 buffer; the buffer clips the fill.
         screenGraphics.fillRect(0, 0, 240, 320);
         screenGraphics.setColor(16777215);
         // Labels sit in the bottom-left and bottom-right corners, matching the soft keys that
         // answer the dialog.
         screenGraphics.drawString("是", 0, 208 - ImageLoader.fontHeight - 2, 20);
         screenGraphics.drawString("否", 176, 208 - ImageLoader.fontHeight - 2, 24);
         screenGraphics.drawImage(footerImg, 0, 208, 36);
         screenGraphics.drawImage(boxImg, 88, 104, 3);
         screenGraphics.drawImage(yesImg, 0, 208, 36);
         screenGraphics.drawImage(noImg, 176, 208, 40);
         screenGraphics.drawImage(titleImg, scrollX, 0, 20);
         screenGraphics.drawImage(titleImg, scrollX - titleWidth, 0, 20);
         this.endFrame();
         // Both checks run every frame. If both soft keys are set in the same frame, the second
         // check wins and the result is false.
         if (keySoftLeft > 0) {
            keySoftLeft = 0;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            // Paints a black frame before the scene resumes.
            this.endFrame();
            confirmed = true;
            done = 1;
         }

         if (keySoftRight > 0) {
            keySoftRight = 0;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            this.endFrame();
            confirmed = false;
            done = 1;
         }
      }

      boxImg = null;
      footerImg = null;
      yesImg = null;
      noImg = null;
      titleImg = null;
      // Frees the dialog images before the car and background are loaded again.
      System.gc();
      this.carImage = ImageLoader.loadImage("/car.png");
      this.background = ImageLoader.loadImage("/bg.png");
      return confirmed;
   }

   /**
    * Prepares images for one stage: 1 for the intro, 2 for the gun scene, 3 for play. Stage 3 also
    * frees what stages 1 and 2 loaded and draws the background into sceneBuffer, so the order run
    * uses (1, 2, 3) matters.
    */
   private final void loadStage(int stage) {
      int index;
      if(stage == 1) {
         for(index = 0; index < 10; ++index) {
            // Loaded only when missing, so frames kept from before are reused. Width and height
            // are cached on every call.
            if (Enemy.type0Images[index] == null) {
               Enemy.type0Images[index] = ImageLoader.loadImage("/js1_" + index + ".png");
            }

            Enemy.type0Widths[index] = Enemy.type0Images[index].getWidth();
            Enemy.type0Heights[index] = Enemy.type0Images[index].getHeight();
         }

         for(index = 0; index < 10; ++index) {
            if (Enemy.type1Images[index] == null) {
               Enemy.type1Images[index] = ImageLoader.loadImage("/js2_" + index + ".png");
            }

            Enemy.type1Widths[index] = Enemy.type1Images[index].getWidth();
            Enemy.type1Heights[index] = Enemy.type1Images[index].getHeight();
         }

         // Replaces any earlier car, wheel and background images.
         this.carImage = ImageLoader.loadImage("/car.png");
         this.wheelImages[0] = ImageLoader.loadImage("/wheel_0.png");
         this.wheelImages[1] = ImageLoader.loadImage("/wheel_1.png");
         this.background = ImageLoader.loadImage("/bg.png");
         Effects.explosionImages[0] = ImageLoader.loadImage("/b1.png");
         Effects.explosionImages[1] = ImageLoader.loadImage("/b2.png");
         Effects.explosionImages[2] = ImageLoader.loadImage("/b3.png");
         Effects.carBloodImages[0] = ImageLoader.loadImage("/carBoold1.png");
         Effects.carBloodImages[1] = ImageLoader.loadImage("/carBoold2.png");
         // Kept once loaded, while the other effect images are loaded again on every call.
         if (Effects.explosionImage == null) {
            Effects.explosionImage = ImageLoader.loadImage("/sb.png");
         }
      } else if(stage == 2) {
         for(index = 0; index < 8; ++index) {
            // Frames 0 to 7 of the step-out animation; runGunScene shows them through Hero.frame.
            Hero.frames[index] = ImageLoader.loadImage("/downcar_" + index + ".png");
         }
      } else if(stage == 3) {
         // Stage 2 frames and the car are no longer drawn. Freeing them before the play images
         // load lowers peak memory.
         this.carImage = null;
         Effects.carBloodImages[0] = null;
         Effects.carBloodImages[1] = null;

         for(index = 0; index < 8; ++index) {
            Hero.frames[index] = null;
         }

         // Only the first two frames of each type are freed. loadStage(1) reloads them because it
         // checks for null.
         Enemy.type0Images[0] = null;
         Enemy.type0Images[1] = null;
         Enemy.type1Images[0] = null;
         Enemy.type1Images[1] = null;
         System.gc();
         // the static background is rendered once into its own buffer
         this.sceneBuffer = Image.createImage(176, 208);
         sceneGraphics = this.sceneBuffer.getGraphics();
         sceneGraphics.drawImage(this.background, 0, 0, 20);
         // From here background is null. openCurtain and runPlayLoop draw sceneBuffer instead, so
         // stage 3 must be loaded before either runs.
         this.background = null;
         System.gc();

         for(index = 0; index < 6; ++index) {
            // The hand gun is the starting weapon. Its six frames fill slots 0 to 5, the same
            // slots selectWeapon reloads.
            Hero.frames[index] = ImageLoader.loadImage("/handGun_" + index + ".png");
            Hero.frameWidths[index] = Hero.frames[index].getWidth();
            Hero.frameHeights[index] = Hero.frames[index].getHeight();
         }

         for(index = 0; index < 3; ++index) {
            Effects.lightImages[index] = ImageLoader.loadImage("/light_handgun_" + index + ".png");
            Effects.lightWidths[index] = Effects.lightImages[index].getWidth();
            Effects.lightHeights[index] = Effects.lightImages[index].getHeight();
         }

         for(index = 7; index < 10; ++index) {
            // Death frames go into slots 7 to 9. releaseWeaponImages clears only 0 to 6, so these
            // stay loaded across weapon switches.
            Hero.frames[index] = ImageLoader.loadImage("/dead_" + (index - 7) + ".png");
            Hero.frameWidths[index] = Hero.frames[index].getWidth();
            Hero.frameHeights[index] = Hero.frames[index].getHeight();
         }

         for(index = 0; index < 4; ++index) {
            Effects.bloodImages[index] = ImageLoader.loadImage("/blood_" + index + ".png");
            Effects.bloodWidths[index] = Effects.bloodImages[index].getWidth();
            Effects.bloodHeights[index] = Effects.bloodImages[index].getHeight();
         }

         // Images for the weapon dialog, loaded once here.
         this.keyIcon = ImageLoader.loadImage("/wbg_k.png");
         this.ammoImage = ImageLoader.loadImage("/ww.png");
         this.footerImage = ImageLoader.loadImage("/wbg_f.png");

         for(index = 0; index < 4; ++index) {
            // Indexed by weapon number 0 to 3, like weaponLimits.
            this.gunImages[index] = ImageLoader.loadImage("/gun_" + index + ".png");
            this.gunNameImages[index] = ImageLoader.loadImage("/gunFont_" + index + ".png");
         }
      }

   }

   /**
    * Runs the driving intro: the background scrolls while the player steers the car up and down,
    * and enemies spawn and get hit. At frame 300 it runs the activation checkpoint, and from 360
    * it starts the exit sequence. It ends when the bars cover the screen or when the options menu
    * asks to quit.
    */
   private final void runIntroScene() {
      int scrollX = 0;
      int wheelFrame = 0;
      int exitPhase = 0;
      int done = 0;
      int barHeight = 0;
      int maxBarHeight = 30;
      // Centres the car vertically on the 208-pixel screen.
      carY = 104 - carImage.getHeight() / 2;
      carSpeed = 10;
      carX = -60;
      // The score starts at 0 here and carries on into play.
      scoreOnes = 0;
      scoreTens = 0;
      scoreHundreds = 0;
      scoreThousands = 0;
      // Bounds for carY while steering; openCurtain later sets new bounds for the hero.
      Hero.minY = 20;
      Hero.maxY = 108;
      Enemy.spawnMinY = 90;
      Enemy.spawnMaxY = 188;
      Effects.tileCounter = 0;
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, 176, 208);
      frameCounter = 0;

      while(done == 0) {
         ++frameCounter;
         // wheelFrame cycles from 0 to 5 and picks the wheel sprite below.
         ++wheelFrame;
         if (wheelFrame == 6) {
            wheelFrame = 0;
         }

         scrollX -= carSpeed;
         // carSpeed climbs back to 10, one per frame, if anything lowered it.
         if (carSpeed < 10) {
            ++carSpeed;
         }

         // At speed 10 the drawn offsets are 0, -10, …, -160. At -170 the test (-170 <= -166)
         // resets scrollX to 0 in the same frame.
         if (scrollX <= -176 + carSpeed) {
            scrollX = 0;
         }

         if (ImageLoader.randomInt(1, 3) == 1) {
            EnemyManager.spawnWalker();
         }

         if (frameCounter < 300) {
            if (recoilFrames < 1) {
               // keyUp moves the car up and keyDown moves it down, matching the number key map
               // in keyPressed. Steering is locked while recoilFrames is at least 1.
               if (keyUp > 0) {
                  // The limit is tested before the 5 px step, so carY can pass it by up to 4; for
                  // example, 22 becomes 17.
                  if (carY > Hero.minY) {
                     carY -= 5;
                  }
               } else if (keyDown > 0 && carY < Hero.maxY) {
                  carY += 5;
               }
            }
         } else if (frameCounter == 300) {
            // checkpoint: the game may only continue after activation
            SaveData.loadFirstRun();
            // If firstRun is false, the player must confirm the dialog, and declining exits. After
            // the activation screen firstRun must be true, or the game exits.
            if (!SaveData.firstRun && !this.showConfirmDialog()) {
               MainMIDlet.instance.exitAfterPush();
               // Returning leaves quit false; run still sets state to 4 afterwards.
               return;
            }

            SaveData.activationScreen.showActivationScreen();
            if (!SaveData.firstRun) {
               MainMIDlet.instance.exitAfterPush();
               return;
            }

            // Discards keys pressed during the dialogs so they do not steer the car or open menus.
            this.clearKeyStates();
         } else if (frameCounter < 360) {
            if (recoilFrames < 1) {
               if (keyUp > 0) {
                  if (carY > Hero.minY) {
                     carY -= 5;
                  }
               } else if (keyDown > 0 && carY < Hero.maxY) {
                  carY += 5;
               }
            }
         } else if (exitPhase == 0) {
            // From frame 360 steering stops and the exit sequence below begins.
            exitPhase = 1;
         }

         if (keySoftRight > 0) {
            keySoftRight = 0;
            // showOptionsMenu returns 1 only for its exit choice.
            if (this.showOptionsMenu() == 1) {
               done = 1;
               this.quit = true;
            }
         }

         // Two copies placed 176 px apart cover the screen while scrollX is between -160 and 0.
         screenGraphics.drawImage(this.background, scrollX, 0, 20);
         screenGraphics.drawImage(this.background, scrollX + 176, 0, 20);
         Effects.drawBodyParts();
         // Called before the car is drawn, so anything it draws lies under the car image.
         EnemyManager.updateBelowCar(carY);
         if (recoilFrames == 0) {
            recoilOffset = 0;
            screenGraphics.drawImage(this.carImage, carX, carY, 20);
         } else {
            // recoilFrames drops first, so the offset range shrinks each frame. With 3 left it
            // becomes 2 and the offset comes from randomInt(0, 3).
            --recoilFrames;
            recoilOffset = ImageLoader.randomInt(0, recoilFrames + 1);
            screenGraphics.drawImage(this.carImage, carX - recoilOffset, carY, 20);
         }

         // Frames 0 and 1 draw no wheel sprite, 2 and 3 draw wheel 0, and 4 and 5 draw wheel 1.
         // The wheels are centred at x + 35 and x + 126, y + 82, and shake with the car.
         if (wheelFrame >= 2) {
            if (wheelFrame < 4) {
               screenGraphics.drawImage(this.wheelImages[0], carX + 35 - recoilOffset, carY + 82, 3);
               screenGraphics.drawImage(this.wheelImages[0], carX + 126 - recoilOffset, carY + 82, 3);
            } else if (wheelFrame < 6) {
               screenGraphics.drawImage(this.wheelImages[1], carX + 35 - recoilOffset, carY + 82, 3);
               screenGraphics.drawImage(this.wheelImages[1], carX + 126 - recoilOffset, carY + 82, 3);
            }
         }

         Effects.drawCarBlood();
         // Runs after the car and before the effects, so anything drawn here lies above the car.
         EnemyManager.checkHits(carY);
         Effects.drawEffects();
         this.drawScore();
         screenGraphics.setColor(0);
         // letterbox bars close in while the car drives off screen
         switch(exitPhase) {
         case 1:
            // The bars grow 2 px per frame: 2, 4, …, 32. Because 32 > 30, phase 1 ends after 16
            // frames.
            barHeight += 2;
            if (barHeight > maxBarHeight) {
               exitPhase = 2;
            }

            screenGraphics.fillRect(0, 0, 176, barHeight);
            screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
            break;
         case 2:
            // From carX -60 at 10 px per frame, the car passes 176 after 24 frames, at 180.
            carX += 10;
            screenGraphics.fillRect(0, 0, 176, barHeight);
            screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
            if (carX > 176) {
               exitPhase = 3;
            }
            break;
         case 3:
            // From 32 the bars reach 107 after 15 frames. Two bars taller than 104 cover all 208
            // rows, so done is set with the screen black.
            barHeight += 5;
            screenGraphics.fillRect(0, 0, 176, barHeight);
            screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
            if (barHeight > 104) {
               done = 1;
            }
         }

         screenGraphics.setColor(16777215);
         // Drawn last so the menu icon stays above the bars.
         screenGraphics.drawImage(this.systemIcon, 176, 208, 40);
         this.endFrame();
      }

   }

   /**
    * Plays the cutscene where the car rolls in and stops, its door opens and the hero steps out;
    * one switch picks phase 0 to 7 each frame. It needs stage 2 loaded for Hero.frames and ends
    * when the closing bars pass 104.
    */
   public final void runGunScene() {
      int scrollX = 0;
      int phase = 0;
      int barHeight = 104;
      int wheelFrame = 0;
      // Stop point is the car's left edge at 176 minus half its width, so about half the car is
      // past the right edge; a width of 160 gives 96.
      int stopX = 176 - this.carImage.getWidth() / 2;
      carX = 0;
      carY = 104 - this.carImage.getHeight() / 2;
      // The hero starts 15 px left of the stop point and 70 px below the car's top, at the door
      // once the car has stopped.
      Hero.x = stopX - 15;
      Hero.y = carY + 70;
      // Starts as a 20 px scroll speed; phase 1 lowers it, and later phases reuse it as a counter.
      carSpeed = 20;
      int done = 0;
      int minBarHeight = 30;
      screenGraphics.setClip(0, 0, 176, 208);
      Effects.reset();

      while(done == 0) {
         // Scrolling and wheel turning stop once the car has stopped in phase 2.
         if (phase < 2) {
            ++wheelFrame;
            if (wheelFrame == 6) {
               wheelFrame = 0;
            }

            scrollX -= carSpeed;
            if (scrollX <= -176 + carSpeed) {
               scrollX = 0;
            }
         }

         screenGraphics.drawImage(this.background, scrollX, 0, 20);
         screenGraphics.drawImage(this.background, scrollX + 176, 0, 20);
         screenGraphics.drawImage(this.carImage, carX, carY, 20);
         if (wheelFrame >= 2) {
            if (wheelFrame < 4) {
               screenGraphics.drawImage(this.wheelImages[0], carX + 35 - recoilOffset, carY + 82, 3);
               screenGraphics.drawImage(this.wheelImages[0], carX + 126 - recoilOffset, carY + 82, 3);
            } else if (wheelFrame < 6) {
               screenGraphics.drawImage(this.wheelImages[1], carX + 35 - recoilOffset, carY + 82, 3);
               screenGraphics.drawImage(this.wheelImages[1], carX + 126 - recoilOffset, carY + 82, 3);
            }
         }

         Effects.drawCarBlood();
         // Dark fill for the door, drawn by the triangles below.
         screenGraphics.setColor(2171186);
         // carSpeed doubles as the step counter of the door and hero animation
         switch(phase) {
         case 0:
            // The bars open from full cover at 5 px per frame: 104, 99, …, 29. The value is then
            // clamped to 30, after 15 frames.
            barHeight -= 5;
            if (barHeight <= minBarHeight) {
               phase = 1;
               barHeight = minBarHeight;
            }
            break;
         case 1:
            // carX steps by 2, so it hits a multiple of 8 every fourth frame. The speed drops by
            // one each time, never below 1.
            carX += 2;
            if (carX % 8 == 0 && carSpeed > 1) {
               --carSpeed;
            }

            if (carX > stopX) {
               phase = 2;
               carSpeed = 0;
            }
            break;
         case 2:
            // A pause that counts from 1 to 11, then moves to phase 3.
            ++carSpeed;
            if (carSpeed > 10) {
               carSpeed = 0;
               phase = 3;
            }
            break;
         case 3:
            ++carSpeed;
            // Counts 1 to 6 swing the door outwards as two triangles hinged on carX. Count 6 keeps
            // the last shape and moves on.
            switch(carSpeed) {
            case 1:
               screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 5, carY + 30);
               screenGraphics.fillTriangle(carX - 5, carY + 30, carX - 5, carY + 60, carX, carY + 50);
               break;
            case 2:
               screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 10, carY + 25);
               screenGraphics.fillTriangle(carX - 10, carY + 25, carX - 10, carY + 55, carX, carY + 50);
               break;
            case 3:
               screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 17, carY + 20);
               screenGraphics.fillTriangle(carX - 17, carY + 20, carX - 17, carY + 50, carX, carY + 50);
               break;
            case 4:
               screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 15, carY + 15);
               screenGraphics.fillTriangle(carX - 15, carY + 15, carX - 15, carY + 45, carX, carY + 50);
               break;
            case 5:
               screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 10, carY + 10);
               screenGraphics.fillTriangle(carX - 10, carY + 10, carX - 10, carY + 40, carX, carY + 50);
               break;
            case 6:
               phase = 4;
               screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 10, carY + 10);
               screenGraphics.fillTriangle(carX - 10, carY + 10, carX - 10, carY + 40, carX, carY + 50);
            }
            break;
         case 4:
            // Entered with carSpeed at 6, so the first step gives 7 > 5 and this phase lasts one
            // frame.
            ++carSpeed;
            if (carSpeed > 5) {
               carSpeed = -1;
               phase = 5;
            }

            screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 10, carY + 10);
            screenGraphics.fillTriangle(carX - 10, carY + 10, carX - 10, carY + 40, carX, carY + 50);
            break;
         case 5:
            // Starts at -1, so the first count, 0, only draws. Counts 1 to 6 move the hero 30 px
            // left and 20 px down in total, and count 7 leads to phase 6. Hero.frame follows the
            // counter, showing frames 0 to 6.
            ++carSpeed;
            switch(carSpeed) {
            case 0:
               break;
            case 1:
               Hero.x -= 6;
               Hero.y += 8;
               break;
            case 2:
               Hero.x -= 6;
               Hero.y += 8;
               break;
            case 3:
               Hero.x -= 5;
               Hero.y += 4;
               break;
            case 4:
               Hero.x -= 5;
               break;
            case 5:
               Hero.x -= 4;
               break;
            case 6:
               Hero.x -= 4;
               break;
            default:
               phase = 6;
               // Set to 6 so that the frame drawn on this step stays the last step-out frame.
               carSpeed = 6;
            }

            Hero.frame = carSpeed;
            screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 10, carY + 10);
            screenGraphics.fillTriangle(carX - 10, carY + 10, carX - 10, carY + 40, carX, carY + 50);
            Hero.draw();
            break;
         case 6:
            // Counts 7 to 30. At 15 the hero steps 10 px further left and shows frame 7; at 30 the
            // bars start to close.
            ++carSpeed;
            if (carSpeed == 15) {
               Hero.x -= 10;
               Hero.frame = 7;
            } else if (carSpeed == 30) {
               carSpeed = -1;
               phase = 7;
            }

            screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 10, carY + 10);
            screenGraphics.fillTriangle(carX - 10, carY + 10, carX - 10, carY + 40, carX, carY + 50);
            Hero.draw();
            break;
         case 7:
            // From 30 the bars pass 104 at 105, after 15 frames.
            barHeight += 5;
            if (barHeight > 104) {
               done = 1;
            }

            screenGraphics.fillTriangle(carX, carY + 20, carX, carY + 50, carX - 10, carY + 10);
            screenGraphics.fillTriangle(carX - 10, carY + 10, carX - 10, carY + 40, carX, carY + 50);
            Hero.draw();
         }

         screenGraphics.setColor(0);
         // The bars are drawn over the scene every frame, in every phase.
         screenGraphics.fillRect(0, 0, 176, barHeight);
         screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
         this.endFrame();
      }

   }

   /**
    * Opens the play scene from black with the hero standing over the prepared sceneBuffer. The
    * bars shrink 5 px per frame from 104: 99, 94, …, 4. The last value is clamped to 0, after 20
    * frames. It needs loadStage(3) to have run first.
    */
   public final void openCurtain() {
      boolean done = false;
      int barHeight = 104;
      Hero.x = 30;
      Hero.y = 104;
      Hero.frame = 4;
      screenGraphics.setColor(0);
      // Vertical bounds for the hero during play.
      Hero.minY = 80;
      Hero.maxY = 198;
      // Clears enemies left over from the intro.
      EnemyManager.deactivateAll();

      while(!done) {
         barHeight -= 5;
         if (barHeight <= 5) {
            barHeight = 0;
            done = true;
         }

         screenGraphics.drawImage(this.sceneBuffer, 0, 0, 20);
         Hero.draw();
         screenGraphics.fillRect(0, 0, 176, barHeight);
         screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
         this.endFrame();
      }

   }

   /**
    * While the hero is alive, spawns shooters on a shrinking interval, handles keys, and draws the
    * scene, hero, enemies and effects. While the hero is dead (Hero.state 3), it offers revive or
    * quit. It returns only after quit is set.
    */
   public final void runPlayLoop() {
      frameCounter = 0;
      int spawnTimer = 0;
      int rampDelay = 35;
      // The first shooter appears after 35 frames.
      int spawnInterval = 35;
      boolean done = false;
      screenGraphics.setColor(16777215);

      while(!done) {
         screenGraphics.setColor(16777215);
         if (Hero.state != 3) {
            ++frameCounter;
            ++spawnTimer;
            // One shooter every spawnInterval frames, counted only while the hero is alive.
            if (spawnTimer >= spawnInterval) {
               spawnTimer = 0;
               EnemyManager.spawnShooter();
            }

            // enemies spawn faster over time until the interval reaches 5
            if (frameCounter >= rampDelay) {
               // Every 35 frames the interval drops by one and frameCounter restarts, so it falls
               // from 35 to 5 in 30 steps, about 1050 frames. After that frameCounter keeps
               // growing. Past 50 it raises Enemy.maxSpeed and widens the spawn range, reassigned
               // every frame from then on.
               if (spawnInterval > 5) {
                  frameCounter = 0;
                  --spawnInterval;
               } else if (frameCounter > 50) {
                  Enemy.maxSpeed = 7;
                  Enemy.spawnMinY = 80;
                  Enemy.spawnMaxY = 268;
               }
            }

            if (key1 > 0) {
               key1 = 0;
               // Key 1 removes all enemies at once.
               EnemyManager.deactivateAll();
            } else if (keySoftLeft > 0) {
               keySoftLeft = 0;
               // Opens the weapon dialog, which blocks this loop until it closes.
               this.selectWeapon();
            } else if (keySoftRight > 0) {
               keySoftRight = 0;
               if (this.showOptionsMenu() == 1) {
                  done = true;
                  this.quit = true;
               }
            }

            // The full-screen scene replaces the last frame, so nothing drawn before survives.
            screenGraphics.drawImage(sceneBuffer, 0, 0, 20);
            Effects.drawAndBakeBodyParts();
            Hero.update();
            // Drawn before Hero.draw, so these enemies appear behind the hero; the call after it
            // draws in front.
            EnemyManager.updateAboveHero();
            Hero.draw();
            EnemyManager.updateBelowHero();
            Effects.drawEffects();
            this.drawScore();
            // Soft key icons: weapon at bottom-left, system at bottom-right.
            screenGraphics.drawImage(this.weaponIcon, 0, 208, 36);
            screenGraphics.drawImage(this.systemIcon, 176, 208, 40);
         } else {
            // the hero is dead: left soft key revives, right soft key quits
            if (keySoftLeft > 0) {
               // Enemies are cleared before the hero returns to state 0, so revival starts on an
               // empty field.
               EnemyManager.killAll();
               keySoftLeft = 0;
               Hero.frame = 4;
               Hero.tick = 0;
               Hero.state = 0;
            } else if (keySoftRight > 0) {
               done = true;
               this.quit = true;
               // Returns at once, without a final endFrame.
               return;
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            Hero.update();
            Hero.draw();
            screenGraphics.setColor(16777215);
            // The revive and quit labels appear only after Hero.tick passes 16.
            if (Hero.tick > 16) {
               screenGraphics.drawString(this.menuLabels[2], 0, 208 - ImageLoader.fontHeight - 1, 20);
               screenGraphics.drawString(this.menuLabels[3], 176, 208 - ImageLoader.fontHeight - 1, 24);
            }
         }

         this.endFrame();
      }

   }

   /**
    * Starts on the current Hero.weapon, and left and right wrap through weapons 0 to 3. The left
    * soft key confirms and the right one cancels. Confirming the weapon already held reloads
    * nothing.
    */
   public final void selectWeapon() {
      int weapon = Hero.weapon;
      // Bar lengths in steps. They grow toward weaponLimits each frame and reset to 0 when the
      // choice changes.
      int bar1 = 0;
      int bar2 = 0;
      int bar3 = 0;
      boolean done = false;
      boolean redraw = true;
      int keyIconY = 55;
      int footerX = 40;
      int footerY = 100;
      int gunX = 49;
      int gunY = 72;
      int gunNameX = 100;
      int gunNameY = 71;
      int equipX = 12;
      int equipY = 150;
      int backX = 147;
      int backY = 155;
      int barX = 73;
      int barY1 = 102;
      int barY2 = 123;
      int barY3 = 144;
      screenGraphics.setColor(0);

      // darken the screen behind the dialog with a grid pattern
      int line;
      // Pixels with an even x or an even y are painted black once, over the frozen frame. Only
      // pixels at odd x and odd y stay visible, a quarter of the scene.
      for(line = 0; line < 176; line += 2) {
         screenGraphics.fillRect(line, 0, 1, 208);
      }

      for(line = 0; line < 208; line += 2) {
         screenGraphics.fillRect(0, line, 176, 1);
      }

      // Each pass handles one input, grows the bars, redraws the dialog only when redraw is set,
      // and ends the frame.
      while(!done) {
         if (keyLeft > 0) {
            bar1 = 0;
            bar2 = 0;
            bar3 = 0;
            // Wraps from 0 to 3 going left and from 3 to 0 going right.
            --weapon;
            redraw = true;
            if (weapon == -1) {
               weapon = 3;
            }
         } else if (keyRight > 0) {
            bar1 = 0;
            bar2 = 0;
            bar3 = 0;
            ++weapon;
            redraw = true;
            if (weapon == 4) {
               weapon = 0;
            }
         } else if (keySoftLeft > 0) {
            done = true;
            // Choosing the weapon already held closes the dialog without reloading.
            if (weapon != Hero.weapon) {
               boolean canSwitch = true;
               if (canSwitch) {
                  // Old weapon frames and effects are freed before the new set is loaded, so only
                  // one set is in memory.
                  this.releaseWeaponImages();
                  Effects.reset();
                  Hero.frame = 4;
                  Hero.weapon = weapon;
                  Hero.state = 0;
                  int index;
                  // Counts differ per weapon: hand gun has 6 frames and 3 lights; short gun 7
                  // frames, 3 lights and 4 shells; scatter gun 6 frames and 1 light; bazooka 7
                  // frames, 4 lights and 6 booms. All fit the slots releaseWeaponImages clears.
                  switch(weapon) {
                  case 0:
                     for(index = 0; index < 6; ++index) {
                        Hero.frames[index] = ImageLoader.loadImage("/handGun_" + index + ".png");
                        Hero.frameWidths[index] = Hero.frames[index].getWidth();
                        Hero.frameHeights[index] = Hero.frames[index].getHeight();
                     }

                     for(index = 0; index < 3; ++index) {
                        Effects.lightImages[index] = ImageLoader.loadImage("/light_handgun_" + index + ".png");
                        Effects.lightWidths[index] = Effects.lightImages[index].getWidth();
                        Effects.lightHeights[index] = Effects.lightImages[index].getHeight();
                     }
                     break;
                  case 1:
                     Hero.weapon = 1;

                     for(index = 0; index < 7; ++index) {
                        Hero.frames[index] = ImageLoader.loadImage("/shortGun_" + index + ".png");
                        Hero.frameWidths[index] = Hero.frames[index].getWidth();
                        Hero.frameHeights[index] = Hero.frames[index].getHeight();
                     }

                     for(index = 0; index < 3; ++index) {
                        Effects.lightImages[index] = ImageLoader.loadImage("/light_shortgun_" + index + ".png");
                        Effects.lightWidths[index] = Effects.lightImages[index].getWidth();
                        Effects.lightHeights[index] = Effects.lightImages[index].getHeight();
                     }

                     for(index = 0; index < 4; ++index) {
                        Effects.shellImages[index] = ImageLoader.loadImage("/danKe_" + index + ".png");
                     }
                     break;
                  case 2:
                     Hero.weapon = 2;

                     for(index = 0; index < 6; ++index) {
                        Hero.frames[index] = ImageLoader.loadImage("/scatterGun_" + index + ".png");
                        Hero.frameWidths[index] = Hero.frames[index].getWidth();
                        Hero.frameHeights[index] = Hero.frames[index].getHeight();
                     }

                     for(index = 0; index < 1; ++index) {
                        Effects.lightImages[index] = ImageLoader.loadImage("/light_scattergun_" + index + ".png");
                        Effects.lightWidths[index] = Effects.lightImages[index].getWidth();
                        Effects.lightHeights[index] = Effects.lightImages[index].getHeight();
                     }
                     break;
                  case 3:
                     Hero.weapon = 3;

                     for(index = 0; index < 7; ++index) {
                        Hero.frames[index] = ImageLoader.loadImage("/bazooka_" + index + ".png");
                        Hero.frameWidths[index] = Hero.frames[index].getWidth();
                        Hero.frameHeights[index] = Hero.frames[index].getHeight();
                     }

                     for(index = 0; index < 4; ++index) {
                        Effects.lightImages[index] = ImageLoader.loadImage("/light_bazooka_" + index + ".png");
                        Effects.lightWidths[index] = Effects.lightImages[index].getWidth();
                        Effects.lightHeights[index] = Effects.lightImages[index].getHeight();
                     }

                     for(index = 0; index < 6; ++index) {
                        Effects.boomImages[index] = ImageLoader.loadImage("/boom_" + index + ".png");
                     }
                  }
               }
            }
         } else if (keySoftRight > 0) {
            // Cancel keeps the held weapon and its images.
            done = true;
         }

         // Clears every flag each frame, so one press moves the choice one step even if the key is
         // held.
         clearKeyStates();
         // the three stat bars grow towards the selected weapon's values
         if (bar1 < weaponLimits[weapon][0]) {
            ++bar1;
         }

         if (bar2 < weaponLimits[weapon][1]) {
            ++bar2;
         }

         if (bar3 < weaponLimits[weapon][2]) {
            ++bar3;
         }

         if (redraw) {
            redraw = false;
            // The dialog image is drawn four times around the centre (88, 104). It appears plain
            // in the top-left quadrant (BOTTOM | RIGHT, 40), flipped horizontally in the top-right
            // (36), flipped vertically in the bottom-left (24), and rotated 180 in the
            // bottom-right (20).
            screenGraphics.drawImage(this.dialogImage, 88, 104, 40);
            drawRotatedImage(this.dialogImage, 0, 0, 77, 72, 2, 88, 104, 36);
            drawRotatedImage(this.dialogImage, 0, 0, 77, 72, 1, 88, 104, 24);
            drawRotatedImage(this.dialogImage, 0, 0, 77, 72, 3, 88, 104, 20);
            screenGraphics.drawImage(this.keyIcon, 88, keyIconY, 17);
            screenGraphics.drawImage(this.footerImage, footerX, footerY, 20);
            screenGraphics.drawImage(this.gunImages[weapon], gunX, gunY, 3);
            screenGraphics.drawImage(this.gunNameImages[weapon], gunNameX, gunNameY, 3);
            screenGraphics.drawImage(this.equipIcon, equipX, equipY, 20);
            screenGraphics.drawImage(this.backIcon, backX, backY, 20);
         }

         // Drawn every frame without clearing, so the copies at barX + 5, + 10, … remain and form
         // the bar; bar1 at 3 has left copies at x 78, 83 and 88.
         screenGraphics.drawImage(this.ammoImage, barX + bar1 * 5, barY1, 20);
         screenGraphics.drawImage(this.ammoImage, barX + bar2 * 5, barY2, 20);
         screenGraphics.drawImage(this.ammoImage, barX + bar3 * 5, barY3, 20);
         this.endFrame();
      }

   }

   /**
    * Clears hero frames 0 to 6 and all weapon effect slots, then asks for collection. Hero.frames
    * 7 to 9, the death frames from loadStage(3), are left in place.
    */
   public final void releaseWeaponImages() {
      int index;
      for(index = 0; index < 7; ++index) {
         if (Hero.frames[index] != null) {
            Hero.frames[index] = null;
         }
      }

      for(index = 0; index < 5; ++index) {
         if (Effects.lightImages[index] != null) {
            Effects.lightImages[index] = null;
         }
      }

      for(index = 0; index < 4; ++index) {
         if (Effects.shellImages[index] != null) {
            Effects.shellImages[index] = null;
         }
      }

      for(index = 0; index < 6; ++index) {
         if (Effects.boomImages[index] != null) {
            Effects.boomImages[index] = null;
         }
      }

      System.gc();
   }

   /**
    * Draws the digits right to left: ones at x 110, tens at 89, hundreds at 68, thousands at 46,
    * hiding leading zeros. For 105, hundreds is 1, so tens 0 and hundreds 1 are drawn along with
    * ones 5; for 7, only the ones digit is drawn.
    */
   public final void drawScore() {
      screenGraphics.drawImage(digitImages[scoreOnes], 110, 5, 20);
      if (scoreThousands > 0) {
         screenGraphics.drawImage(digitImages[scoreTens], 89, 5, 20);
         screenGraphics.drawImage(digitImages[scoreHundreds], 68, 5, 20);
         screenGraphics.drawImage(digitImages[scoreThousands], 46, 5, 20);
      } else if (scoreHundreds > 0) {
         screenGraphics.drawImage(digitImages[scoreTens], 89, 5, 20);
         screenGraphics.drawImage(digitImages[scoreHundreds], 68, 5, 20);
      } else if (scoreTens > 0) {
         screenGraphics.drawImage(digitImages[scoreTens], 89, 5, 20);
      }

   }

   /**
    * Adds one with decimal carry. The checks run in order, so one call can carry through every
    * digit; 9999 wraps to 0000.
    */
   public static final void addScore() {
      ++scoreOnes;
      if (scoreOnes > 9) {
         scoreOnes = 0;
         ++scoreTens;
      }

      if (scoreTens > 9) {
         scoreTens = 0;
         ++scoreHundreds;
      }

      if (scoreHundreds > 9) {
         scoreHundreds = 0;
         ++scoreThousands;
      }

      if (scoreThousands > 9) {
         scoreThousands = 0;
      }

   }

   /**
    * Returns 1 only when fire is pressed on the lower box; the right soft key returns 0 at once.
    * Fire on the upper box toggles music and keeps the menu open. Up and down pick the upper or
    * lower box. Each box is 100 x 35, centred on x 88, at y 58 and 108.
    */
   public final int showOptionsMenu() {
      boolean done = false;
      boolean redraw = true;
      int selection = 0;
      int boxWidth = 100;
      int boxHeight = 35;
      int boxTop = 58;
      int boxGap = 50;
      int backX = 147;
      int backY = 155;
      screenGraphics.setColor(0);

      // darken the screen behind the dialog with a grid pattern
      int line;
      for(line = 0; line < 176; line += 2) {
         screenGraphics.fillRect(line, 0, 1, 208);
      }

      for(line = 0; line < 208; line += 2) {
         screenGraphics.fillRect(0, line, 176, 1);
      }

      // The checks form an else-if chain, so only one input counts per frame, with up checked
      // first.
      while(!done) {
         if (keyUp > 0) {
            redraw = true;
            selection = 0;
         } else if (keyDown > 0) {
            redraw = true;
            selection = 1;
         } else if (keyFire > 0) {
            if (selection == 1) {
               done = true;
            } else {
               // toggle the background music
               if (!SoundPlayer.musicOn) {
                  SoundPlayer.musicOn = true;
                  this.soundPlayer.play();
               } else {
                  SoundPlayer.musicOn = false;
                  this.soundPlayer.stop();
               }

               redraw = true;
            }
         } else if (keySoftRight > 0) {
            // Returns without a final endFrame, leaving the dialog in the back buffer until the
            // caller draws over it.
            keySoftRight = 0;
            return 0;
         }

         // One press acts once, as in selectWeapon.
         clearKeyStates();
         if (redraw) {
            redraw = false;
            screenGraphics.drawImage(this.dialogImage, 88, 104, 40);
            drawRotatedImage(this.dialogImage, 0, 0, 77, 72, 2, 88, 104, 36);
            drawRotatedImage(this.dialogImage, 0, 0, 77, 72, 1, 88, 104, 24);
            drawRotatedImage(this.dialogImage, 0, 0, 77, 72, 3, 88, 104, 20);
            screenGraphics.drawImage(this.backIcon, backX, backY, 20);
            // The selected box is filled 0x006600 and outlined 0x00FF00; the other box gets only a
            // blue-grey outline.
            screenGraphics.setColor(26112);
            if (selection == 0) {
               // The boxes' left edge is 88 - 50 = 38, so they span x 38 to 138, at y 58 and 108.
               screenGraphics.fillRect(88 - (boxWidth >> 1), boxTop, boxWidth, boxHeight);
               screenGraphics.setColor(65280);
               screenGraphics.drawRect(88 - (boxWidth >> 1), boxTop, boxWidth, boxHeight);
               screenGraphics.setColor(100, 154, 185);
               screenGraphics.drawRect(88 - (boxWidth >> 1), boxTop + boxGap, boxWidth, boxHeight);
            } else {
               screenGraphics.fillRect(88 - (boxWidth >> 1), boxTop + boxGap, boxWidth, boxHeight);
               screenGraphics.setColor(65280);
               screenGraphics.drawRect(88 - (boxWidth >> 1), boxTop + boxGap, boxWidth, boxHeight);
               screenGraphics.setColor(100, 154, 185);
               screenGraphics.drawRect(88 - (boxWidth >> 1), boxTop, boxWidth, boxHeight);
            }

            screenGraphics.setColor(16777215);
            if (SoundPlayer.musicOn) {
               // Text top is boxTop + 17 - fontHeight / 2, which centres the line in the 35 px
               // box; a fontHeight of 12 gives 69.
               screenGraphics.drawString(this.musicMenuLabels[0], 88, boxTop + (boxHeight >> 1) - (ImageLoader.fontHeight >> 1), 17);
            } else {
               screenGraphics.drawString(this.musicMenuLabels[1], 88, boxTop + (boxHeight >> 1) - (ImageLoader.fontHeight >> 1), 17);
            }

            screenGraphics.drawString(this.musicMenuLabels[2], 88, boxTop + (boxHeight >> 1) - (ImageLoader.fontHeight >> 1) + boxGap, 17);
         }

         this.endFrame();
      }

      return selection;
   }

   /**
    * Shows the back buffer and holds each frame to at least 60 ms. serviceRepaints waits for paint
    * to finish, so the next frame is drawn only after the copy. A frame that took 25 ms since the
    * last endFrame sleeps 35 ms; one that took 70 ms does not sleep.
    */
   private final void endFrame() {
      this.repaint();
      this.serviceRepaints();
      this.frameTime = System.currentTimeMillis() - this.lastFrameTime;
      if (this.frameTime < 60L) {
         sleepMillis(60L - this.frameTime);
      }

      this.lastFrameTime = System.currentTimeMillis();
   }

   /**
    * An interrupt is ignored and only ends the sleep early.
    */
   public static final void sleepMillis(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }

   public final void paint(Graphics g) {
      // while shakeFrames is set, the frame is drawn at a random offset
      switch(shakeFrames) {
      case 0:
         g.drawImage(backBuffer, 0, 0, 20);
         break;
      default:
         // shakeFrames is lowered before the offset is picked, so the shake fades. Starting at 3,
         // the offsets come from randomInt(-2, 2), then (-1, 1), then (0, 0).
         --shakeFrames;
         g.drawImage(backBuffer, ImageLoader.randomInt(-shakeFrames, shakeFrames), ImageLoader.randomInt(-shakeFrames, shakeFrames), 20);
      }

   }

	public final void keyPressed(int key) {
		// Number keys also set the arrow flags: 2 sets keyUp, 8 keyDown, 4 keyLeft and 6 keyRight,
		// and 5 also sets keyFire. Flags are only set here, and the loops clear the ones they
		// consume.
		anyKeyHeld = 1;

		// -6 and -7 are the left and right soft keys of Nokia's FullCanvas; -1 to -5 set the
		// direction and fire flags.
		if (key == -7) {
			keySoftRight = 1;
		} else if (key == -6) {
			keySoftLeft = 1;
		} else if (key == -5) {
			keyFire = 1;
		} else if (key == -4) {
			keyRight = 1;
		} else if (key == -3) {
			keyLeft = 1;
		} else if (key == -2) {
			keyDown = 1;
		} else if (key == -1) {
			keyUp = 1;
		} else if (key == 53) {
			key5 = 1;
			keyFire = 1;
		} else if (key == 35) {
			keyHash = 1;
		} else if (key == 42) {
			keyStar = 1;
		} else if (key == 48) {
			key0 = 1;
		} else if (key == 49) {
			key1 = 1;
		} else if (key == 50) {
			key2 = 1;
			keyUp = 1;
		} else if (key == 51) {
			key3 = 1;
		} else if (key == 52) {
			key4 = 1;
			keyLeft = 1;
		} else if (key == 54) {
			key6 = 1;
			keyRight = 1;
		} else if (key == 55) {
			key7 = 1;
		} else if (key == 56) {
			key8 = 1;
			keyDown = 1;
		} else if (key == 57) {
			key9 = 1;
		}

	}

	/**
	 * Mirrors keyPressed. Releasing a number key clears both its own flag and the direction or
	 * fire flag it set, even if the matching direction key is still down.
	 */
	public final void keyReleased(int key) {
		// Any release clears anyKeyHeld, even while other keys are held.
		anyKeyHeld = 0;

		if (key == -7) {
			keySoftRight = 0;
		} else if (key == -6) {
			keySoftLeft = 0;
		} else if (key == -5) {
			keyFire = 0;
		} else if (key == -4) {
			keyRight = 0;
		} else if (key == -3) {
			keyLeft = 0;
		} else if (key == -2) {
			keyDown = 0;
		} else if (key == -1) {
			keyUp = 0;
		} else if (key == 53) {
			key5 = 0;
			keyFire = 0;
		} else if (key == 35) {
			keyHash = 0;
		} else if (key == 42) {
			keyStar = 0;
		} else if (key == 48) {
			key0 = 0;
		} else if (key == 49) {
			key1 = 0;
		} else if (key == 50) {
			key2 = 0;
			keyUp = 0;
		} else if (key == 51) {
			key3 = 0;
		} else if (key == 52) {
			key4 = 0;
			keyLeft = 0;
		} else if (key == 54) {
			key6 = 0;
			keyRight = 0;
		} else if (key == 55) {
			key7 = 0;
		} else if (key == 56) {
			key8 = 0;
			keyDown = 0;
		} else if (key == 57) {
			key9 = 0;
		}

	}

   /**
    * Resets every input flag, including anyKeyHeld. The dialogs call it every frame, and the intro
    * calls it after its checkpoint.
    */
   public final void clearKeyStates() {
      keyUp = 0;
      keyDown = 0;
      keyLeft = 0;
      keyRight = 0;
      keyFire = 0;
      keySoftLeft = 0;
      keySoftRight = 0;
      keyStar = 0;
      keyHash = 0;
      key0 = 0;
      key1 = 0;
      key2 = 0;
      key3 = 0;
      key4 = 0;
      key5 = 0;
      key6 = 0;
      key7 = 0;
      key8 = 0;
      key9 = 0;
      anyKeyHeld = 0;
   }

   // draws a region of the image flipped or rotated with Nokia's DirectGraphics
   public static void drawRotatedImage(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      // directGraphics is fetched from screenGraphics on every call, so it always targets the back
      // buffer. The region only shifts where the image is placed; the whole image is drawn.
      directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
      // Each case shifts the anchor point by the part of the image outside the region, measured in
      // the flipped or rotated layout, so the region's corner lands at (x, y). Example: case 2
      // with a 100 px wide image, srcX 0 and width 77 draws at x - 23.
      switch(transform) {
      case 1:
         directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - height - srcY), anchor, DirectGraphics.FLIP_VERTICAL);
         break;
      case 2:
         directGraphics.drawImage(image, x - (image.getWidth() - width - srcX), y - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
         break;
      case 3:
         directGraphics.drawImage(image, x - (image.getWidth() - width - srcX), y - (image.getHeight() - height - srcY), anchor, DirectGraphics.ROTATE_180);
         break;
      case 4:
         directGraphics.drawImage(image, x - srcY, y - srcX, anchor, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
         break;
      case 5:
         directGraphics.drawImage(image, x - (image.getHeight() - height - srcY), y - srcX, anchor, DirectGraphics.ROTATE_270);
         break;
      case 6:
         directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - width - srcX), anchor, DirectGraphics.ROTATE_90);
         break;
      case 7:
         directGraphics.drawImage(image, x - (image.getHeight() - height - srcY), y - (image.getWidth() - width - srcX), anchor, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270);
         break;
      default:
         directGraphics.drawImage(image, x - srcX, y - srcY, anchor, 0);
      }

      directGraphics = null;
   }

   static {
      // Static defaults: digitImages must exist before the constructor fills it, and carX -60 and
      // carSpeed 10 match the values runIntroScene sets.
      digitImages = new Image[10];
      carSpeed = 10;
      carX = -60;
      carY = 0;
      recoilFrames = 0;
      recoilOffset = 0;
      frameCounter = 0;
      scoreOnes = 0;
      scoreTens = 0;
      scoreHundreds = 0;
      scoreThousands = 0;
      shakeFrames = 0;
   }
}
