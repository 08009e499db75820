/*
 * Runs short-lived visuals from two fixed pools of parallel static arrays. A 20-slot effect pool
 * holds frame animations: plain ones of one to five frames, one that drifts down over three
 * phases, one that rises and kills nearby enemies, and a moving projectile. A 40-slot pool holds
 * flung enemy bodies, whose positions and speeds are fixed point with 8 fractional bits. A spawn
 * overload claims the highest free slot in its pool, a per-frame draw method renders each live
 * slot and then steps it, and the step frees the slot when its animation ends or it leaves the
 * screen; setGraphics must run before any draw method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effects {

    /* 重力 */
    public static int gravity = 600;

    /*
     * 效果池
     */
    public static int maxSlots = 40;
    public static int[] slotActive = new int[maxSlots]; // 0未激活1激活
    /**
     * Positions, speeds and groundY are all in 1/256 px: x << 8 stores pixel x and >> 8 reads it
     * back, so 100 px is held as 25600.
     */
    public static int[] posX = new int[maxSlots];
    public static int[] posY = new int[maxSlots];
    public static int[] enemyType = new int[maxSlots];
    public static int[] variant = new int[maxSlots];
    public static int[] velocityX = new int[maxSlots];
    public static int[] velocityY = new int[maxSlots];
    /**
     * Landing line in the same fixed point. While posY is above it the body keeps flying; once it
     * is reached, both move methods stop integrating.
     */
    public static int[] groundY = new int[maxSlots];

    /**
     * Drawn under a landed body whose variant is not 0.
     */
    public static Image explosionImage;

    /**
     * Indexed by tileImageIndex, which the shown code only ever sets to 0 or 1.
     */
    public static Image[] carBloodImages = new Image[2];

    /*
     * 特效池
     */
    public static int effectCount = 20; // 特效池大小
    /**
     * Effect pool; as with the body pool, loops stop before index 0, so 19 slots are usable.
     */
    public static int[] effectActive = new int[effectCount]; // 0未激活1激活
    public static int[] effectX = new int[effectCount]; // x坐标
    public static int[] effectY = new int[effectCount]; // y坐标
    public static int[] effectKind = new int[effectCount]; // 类型
    public static int[] effectFrame = new int[effectCount]; // 当前帧
    /**
     * Copied from Hero.facing at spawn. Kinds 1 to 5 read it as a mirror flag, kind 6 as its drift
     * phase and kind 7 as a count of updates.
     */
    public static int[] effectVariant = new int[effectCount];
    public static Image[] explosionImages = new Image[4]; // 帧
    /**
     * Offsets of blood splats from the car, read by drawCarBlood for entries 0..7. -100 marks an
     * entry updateTiles has not placed yet, so it is drawn 100 px left of and above the car.
     */
    public static int[] tileX = { -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100 };
    public static int[] tileY = { -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100 };
    public static int[] tileImageIndex = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int tileCounter = 0;

    public static Image[] lightImages = new Image[10];
    /**
     * Source sizes that drawRegion needs when a light frame is mirrored, indexed by frame like
     * lightImages.
     */
    public static int[] lightWidths = new int[10];
    public static int[] lightHeights = new int[10];

    public static Image[] bloodImages = new Image[4];
    /**
     * Source sizes for mirrored blood, indexed by frame; only the first four match an image in
     * bloodImages.
     */
    public static int[] bloodWidths = new int[10];
    public static int[] bloodHeights = new int[10];

    public static Image[] shellImages = new Image[4];
    public static Image[] boomImages = new Image[6];

    /**
     * Loaded when the class initialises; loadImage swallows failures, so this is null if the
     * resource can't be read.
     */
    public static Image rocketImage = ImageLoader
            .loadImage("/huojian.png");

    /**
     * Added to rocketSpeed on each rocket update, and rocketSpeed is the number of pixels a rocket
     * moves in x per update.
     */
    public static int rocketAcceleration = 0;
    public static int rocketSpeed = 0;

    public static Graphics canvasGraphics;

    /**
     * Must run before the draw methods, all of which draw through this target.
     */
    public static final void setGraphics(Graphics graphics) {
        canvasGraphics = graphics;
    }

    /**
     * Each call places one more splat in a fixed order: each counter value from 0 to 7 writes one
     * entry's offsets and image index. The counter only grows, so entries that have been placed
     * stay until something rewrites the arrays.
     */
    public static final void updateTiles() {
        switch (tileCounter) {
            default:
                break;
            case 0:
                tileX[0] = 130;
                tileY[0] = 40;
                tileImageIndex[0] = 0;
                break;
            case 1:
                tileX[1] = 128;
                tileY[1] = 45;
                tileImageIndex[1] = 1;
                break;
            case 2:
                tileX[1] = 130;
                tileY[1] = 60;
                tileImageIndex[1] = 1;
                break;
            case 3:
                tileX[2] = 128;
                tileY[2] = 55;
                tileImageIndex[2] = 1;
                break;
            case 4:
                tileX[3] = 115;
                tileY[3] = 45;
                tileImageIndex[3] = 0;
                break;
            case 5:
                tileX[4] = 103;
                tileY[4] = 25;
                tileImageIndex[4] = 0;
                break;
            case 6:
                tileX[5] = 120;
                tileY[5] = 30;
                tileImageIndex[5] = 0;
                break;
            case 7:
                tileX[6] = 103;
                tileY[6] = 56;
                tileImageIndex[6] = 1;
        }
        // From counter 8 on, entry 7 is moved to a random spot on every call (x 110..130, y
        // 43..48, image 0 or 1), so that splat jumps while the others stay put.
        if (tileCounter > 7) {
            tileX[7] = ImageLoader.randomInt(110, 130);
            tileY[7] = ImageLoader.randomInt(43, 48);
            tileImageIndex[7] = ImageLoader.randomInt(0, 1);
        }
        tileCounter++;
    }

    /**
     * Claims the highest-numbered free effect slot and starts it at frame 0. When slots 1..19 are
     * all busy, the request is dropped without any signal.
     */
    public static final void spawn(int x, int y,
            int type) {
        int i = effectCount - 1;
        while (i > 0) {
            if (effectActive[i] == 0) {
                effectActive[i] = 1;
                effectX[i] = x;
                effectY[i] = y;
                effectKind[i] = type;
                effectFrame[i] = 0;
                effectVariant[i] = Hero.facing;
                return;
            }
            i--;
        }
    }

    /**
     * Frees effect slots 19..1 and then body slots 39..1 by clearing their flags only. The other
     * arrays and the splat offsets keep their values until a spawn or updateTiles overwrites them.
     */
    public static final void reset() {
        int i = effectCount - 1;
        for (;;) {
            if (i <= 0) {
                i = maxSlots - 1;
                for (;;) {
                    if (i <= 0) {
                        return;
                    }
                    slotActive[i] = 0;
                    i--;
                }
            }
            effectActive[i] = 0;
            i--;
        }
    }

    public static final void spawn(int x, int y, int type,
            int variant) {
        int i = maxSlots - 1;
        while (i > 0) {
            if (slotActive[i] == 0) {
                slotActive[i] = 1;
                posX[i] = x << 8;
                posY[i] = y << 8;
                groundY[i] = y + 40 << 8;
                enemyType[i] = type;
                Effects.variant[i] = variant;
                // Variant 0 gives vx 6000 (about 23 px per frame) and an upward vy of 1000..2000.
                // Variants 1 and 2 give vx 7000 and a random lift of up to 5000 or 4000. Any other
                // variant leaves the velocities the slot last held.
                switch (variant) {
                    case 0:
                        velocityX[i] = 6000;
                        velocityY[i] = -ImageLoader.randomInt(1000,
                                2000);
                        break;
                    case 1:
                        velocityX[i] = 7000;
                        velocityY[i] = -ImageLoader.randomInt(1500,
                                5000);
                        break;
                    case 2:
                        velocityX[i] = 7000;
                        velocityY[i] = -ImageLoader.randomInt(1500,
                                4000);
                }
                return;
            }
            i--;
        }
    }

    /**
     * facingLeft 0 throws the body to the right and any other value to the left. The landing line
     * is a random 40..70 px below the start.
     */
    public static final void spawn(int x, int y, int type,
            int variant, int facingLeft) {
        int i = maxSlots - 1;
        while (i > 0) {
            if (slotActive[i] == 0) {
                slotActive[i] = 1;
                posX[i] = x << 8;
                posY[i] = y << 8;
                groundY[i] = (y + ImageLoader.randomInt(40, 70)) << 8;
                enemyType[i] = type;
                Effects.variant[i] = variant;
                // Speeds here are far lower than in the other overload. Variant 0 drifts 2000
                // (about 8 px per frame) with a hop of 200..500, and the sign of vx follows
                // facingLeft.
                switch (variant) {
                    case 0:
                        if (facingLeft == 0) {
                            velocityX[i] = 2000;
                        } else {
                            velocityX[i] = -2000;
                        }
                        velocityY[i] = -ImageLoader.randomInt(200, 500);
                        break;
                    case 1:
                        if (facingLeft == 0) {
                            velocityX[i] = ImageLoader.randomInt(1500,
                                    3000);
                        } else {
                            velocityX[i] = -ImageLoader.randomInt(1500,
                                    3000);
                        }
                        velocityY[i] = -ImageLoader.randomInt(2000,
                                6000);
                        break;
                    case 2:
                        if (facingLeft == 0) {
                            velocityX[i] = ImageLoader.randomInt(2000,
                                    2500);
                        } else {
                            velocityX[i] = -ImageLoader.randomInt(2000,
                                    2500);
                        }
                        velocityY[i] = -ImageLoader.randomInt(1500,
                                3000);
                }
                return;
            }
            i--;
        }
    }

    /**
     * Advances one effect by one update and frees its slot when the animation runs out.
     * drawEffects calls it right after drawing, so the frame shown is always the one from before
     * the increment. Kinds 0, 2 and 3 show frames 0..2, kinds 1 and 5 show frames 0..3, and kind 4
     * shows only frame 0. Unknown kinds never advance and are never freed here.
     */
    public static final void updateEffect(int i) {
        switch (effectKind[i]) {
            default:
                break;
            case 0:
                effectFrame[i]++;
                if (effectFrame[i] == 3) {
                    effectActive[i] = 0;
                }
                break;
            case 1:
                effectFrame[i]++;
                if (effectFrame[i] == 4) {
                    effectActive[i] = 0;
                }
                break;
            case 2:
                effectFrame[i]++;
                if (effectFrame[i] == 3) {
                    effectActive[i] = 0;
                }
                break;
            case 3:
                effectFrame[i]++;
                if (effectFrame[i] == 3) {
                    effectActive[i] = 0;
                }
                break;
            case 4:
                effectFrame[i]++;
                if (effectFrame[i] == 1) {
                    effectActive[i] = 0;
                }
                break;
            case 5:
                effectFrame[i]++;
                if (effectFrame[i] == 4) {
                    effectActive[i] = 0;
                }
                break;
            // Starting from a variant of 0..2, it moves (-1, +4) per update for 4 updates. Variant
            // 3 and then variant 4 each move (-2, +5) for 4 more updates, and the slot frees when
            // variant 4 reaches frame 4, so the drift takes 12 updates in all.
            case 6:
                effectFrame[i]++;
                if (effectVariant[i] <= 2) {
                    effectX[i]--;
                    effectY[i] += 4;
                } else {
                    effectX[i] -= 2;
                    effectY[i] += 5;
                }
                if (effectFrame[i] == 4) {
                    // The frame goes back to 0 before the next draw, so only shell frames 0..3 are
                    // ever shown.
                    if (effectVariant[i] < 3) {
                        effectVariant[i] = 3;
                        effectFrame[i] = 0;
                    } else if (effectVariant[i] < 4) {
                        effectVariant[i]++;
                        effectFrame[i] = 0;
                    } else {
                        effectActive[i] = 0;
                    }
                }
                break;
            case 7:
                // The frame advances only when the incremented variant is even, so each frame
                // lasts two updates, apart from the first, which lasts one or two depending on the
                // parity of the starting variant.
                effectVariant[i]++;
                effectY[i] -= 3;
                if (effectVariant[i] % 2 == 0) {
                    effectFrame[i]++;
                }
                // Frame 1 always spans two consecutive updates, so the enemy kill and the shake of
                // 5 happen twice. Frame 5 frees the slot, so boom frames 0..4 are drawn.
                if (effectFrame[i] == 1) {
                    damageNearby(effectX[i], effectY[i]);
                    GameScreen.shakeFrames = 5;
                }
                if (effectFrame[i] == 5) {
                    effectActive[i] = 0;
                    break;

                }
                break;
            case 8:
                // rocketSpeed is shared by every rocket and grows each time any rocket updates, so
                // two live rockets speed it up twice per frame.
                rocketSpeed += rocketAcceleration;
                effectX[i] += rocketSpeed;
                checkHit(effectX[i], effectY[i], i);
                // Freed once x leaves 0..176. checkHit may already have freed the slot during this
                // update, in which case this clears it again.
                if (effectX[i] > 176 || effectX[i] < 0) {
                    effectActive[i] = 0;
                    break;
                }
                break;
        }
    }

    /**
     * While the body is above its landing line, the position adds the velocity, vx loses 150 and
     * vy gains 600 each frame. vx is not clamped here: a push of 6000 reaches 0 after 40 frames
     * and then turns leftward.
     */
    public static final void moveBodyPart(int index) {
        if (posY[index] < groundY[index]) {
            posX[index] += velocityX[index];
            posY[index] += velocityY[index];
            velocityX[index] -= gravity >> 2;
            velocityY[index] += gravity;
        }
        // Scrolling by carSpeed happens every frame, landed or not. The slot is freed once the
        // fixed-point x goes below 0, so a landed body stays until it scrolls off the left edge.
        posX[index] -= GameScreen.carSpeed << 8;
        if (posX[index] < 0) {
            slotActive[index] = 0;
        }
    }

    /**
     * Unlike moveBodyPart, debris is neither scrolled nor freed here. In flight vx never reaches
     * zero: a rightward speed bottoms out at 100, and a leftward one flips to +50.
     */
    public static final void moveDebris(int index) {
        if (posY[index] < groundY[index]) {
            posX[index] += velocityX[index];
            posY[index] += velocityY[index];
            // Traced from vx 2000, it is 50 after 13 frames; the 14th frame would give -100, so it
            // becomes 100, and every later frame resets it to 100. From -2000 it climbs to -50,
            // then +100 is replaced by 50, after which the positive branch holds it at 100.
            if (velocityX[index] > 0) {
                velocityX[index] -= gravity >> 2;
                if (velocityX[index] <= 0) {
                    velocityX[index] = 100;
                }
            } else {
                velocityX[index] += gravity >> 2;
                if (velocityX[index] > 0) {
                    velocityX[index] = 50;
                }
            }
            velocityY[index] += gravity;
        }
    }

    /**
     * Draws splat entries 0..7 centred (anchor 3) at their offsets from GameScreen.carX and carY,
     * with recoilOffset subtracted from x. Entries 8..14 are never drawn.
     */
    public static final void drawCarBlood() {
        for (int i = 0; i < 8; i++) {
            canvasGraphics.drawImage(carBloodImages[tileImageIndex[i]],
                    GameScreen.carX + tileX[i]
                            - GameScreen.recoilOffset,
                    GameScreen.carY + tileY[i], 3);
        }
    }

    /**
     * Draws each live effect at its current frame and then steps it, so one call per game frame
     * both renders and advances the pool. Anchors: 20 is top-left, 3 is centre, 6 is left edge
     * vertically centred, 10 is right edge vertically centred and 33 is bottom centre.
     */
    public static final void drawEffects() {
        for (int i = effectCount - 1; i > 0; i--) {
            if (effectActive[i] == 1) {

                switch (effectKind[i]) {
                    case 0:
                        canvasGraphics.drawImage(
                                explosionImages[effectFrame[i]],
                                effectX[i], effectY[i], 20);
                        break;

                    case 1:
                        if (effectVariant[i] == 0) {
                            canvasGraphics.drawImage(
                                    bloodImages[effectFrame[i]],
                                    effectX[i], effectY[i], 3);

                        } else {
                            // Transform 2 is TRANS_MIRROR, so any variant other than 0 draws the
                            // blood mirrored.
                            canvasGraphics.drawRegion(
                                    bloodImages[effectFrame[i]],
                                    0,
                                    0,
                                    bloodWidths[effectFrame[i]],
                                    bloodHeights[effectFrame[i]],
                                    2, effectX[i], effectY[i], 33);
                        }
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // A light frame draws plainly only when the variant is 1. Every other
                        // variant, 0 included, is mirrored and anchored on its right edge instead
                        // of its left.
                        if (effectVariant[i] == 1) {
                            canvasGraphics.drawImage(
                                    lightImages[effectFrame[i]],
                                    effectX[i], effectY[i], 6);
                        } else {
                            canvasGraphics.drawRegion(
                                    lightImages[effectFrame[i]],
                                    0,
                                    0,
                                    lightWidths[effectFrame[i]],
                                    lightHeights[effectFrame[i]],
                                    2, effectX[i], effectY[i], 10);
                        }
                        break;

                    case 6:
                        canvasGraphics.drawImage(
                                shellImages[effectFrame[i]],
                                effectX[i], effectY[i], 20);
                        break;

                    case 7:
                        canvasGraphics.drawImage(
                                boomImages[effectFrame[i]],
                                effectX[i], effectY[i], 3);
                        break;

                    case 8:
                        canvasGraphics.drawImage(rocketImage,
                                effectX[i], effectY[i], 3);
                }
                updateEffect(i);
            }
        }
    }

    /**
     * Bodies stay drawn after landing. Variant 0 switches to image 9, and other variants draw the
     * explosion beneath the body image. The slot is freed only when moveBodyPart scrolls it off the
     * left edge.
     */
    public static final void drawBodyParts() {
        for (int i = maxSlots - 1; i > 0; i--) {
            if (slotActive[i] == 1) {
                if (posY[i] < groundY[i]) {
                    // While airborne, the body uses image variant + 6 from its enemy type's set,
                    // with its top-left 55 px above the stored position. Types other than 0 and 1
                    // draw nothing.
                    switch (enemyType[i]) {
                        case 0:
                            canvasGraphics
                                    .drawImage(
                                            Enemy.type0Images[variant[i] + 6],
                                            posX[i] >> 8,
                                            (posY[i] >> 8) - 55, 20);
                            break;
                        case 1:
                            canvasGraphics
                                    .drawImage(
                                            Enemy.type1Images[variant[i] + 6],
                                            posX[i] >> 8,
                                            (posY[i] >> 8) - 55, 20);
                            break;
                    }
                } else {
                    if (variant[i] == 0) {
                        switch (enemyType[i]) {
                            case 0:
                                canvasGraphics
                                        .drawImage(
                                                Enemy.type0Images[9],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                            case 1:
                                canvasGraphics
                                        .drawImage(
                                                Enemy.type1Images[9],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                        }
                    } else {
                        canvasGraphics.drawImage(explosionImage,
                                posX[i] >> 8, (posY[i] >> 8) - 55,
                                20);
                        switch (enemyType[i]) {
                            case 0:
                                canvasGraphics
                                        .drawImage(
                                                Enemy.type0Images[variant[i] + 6],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                            case 1:
                                canvasGraphics
                                        .drawImage(
                                                Enemy.type1Images[variant[i] + 6],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                        }
                    }
                }
                // Moving after drawing means each frame shows the position from before this
                // frame's step.
                moveBodyPart(i);
            }
        }
    }

    /**
     * Landed bodies are drawn once onto GameScreen.sceneGraphics instead of canvasGraphics, and
     * their slot is freed at once, so they aren't drawn again each frame. Enemy type 2 draws
     * nothing.
     */
    public static final void drawAndBakeBodyParts() {
        for (int i = maxSlots - 1; i > 0; i--) {
            if (slotActive[i] == 1) {
                if (posY[i] < groundY[i]) {
                    switch (enemyType[i]) {
                        case 0:
                            canvasGraphics
                                    .drawImage(
                                            Enemy.type0Images[variant[i] + 6],
                                            posX[i] >> 8,
                                            (posY[i] >> 8) - 55, 20);
                            break;
                        case 1:
                            canvasGraphics
                                    .drawImage(
                                            Enemy.type1Images[variant[i] + 6],
                                            posX[i] >> 8,
                                            (posY[i] >> 8) - 55, 20);
                            break;
                        case 2:
                        default:
                            break;
                    }
                } else {
                    if (variant[i] == 0) {
                        slotActive[i] = 0;
                        switch (enemyType[i]) {
                            case 0:
                                GameScreen.sceneGraphics
                                        .drawImage(
                                                Enemy.type0Images[9],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                            case 1:
                                GameScreen.sceneGraphics
                                        .drawImage(
                                                Enemy.type1Images[9],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                            case 2:
                            default:
                                break;
                        }
                    } else {
                        slotActive[i] = 0;
                        GameScreen.sceneGraphics
                                .drawImage(explosionImage,
                                        posX[i] >> 8,
                                        (posY[i] >> 8) - 55, 20);
                        switch (enemyType[i]) {
                            case 0:
                                GameScreen.sceneGraphics
                                        .drawImage(
                                                Enemy.type0Images[variant[i] + 6],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                            case 1:
                                GameScreen.sceneGraphics
                                        .drawImage(
                                                Enemy.type1Images[variant[i] + 6],
                                                posX[i] >> 8,
                                                (posY[i] >> 8) - 55, 20);
                                break;
                            case 2:
                            default:
                                break;
                        }
                    }
                }
                // moveDebris still runs on a slot that was freed just above, but posY is already
                // at the landing line by then, so it changes nothing.
                moveDebris(i);
            }
        }
    }

    /**
     * Tests the rocket's 25x20 box at (x-10, y-10) against each enemy's 20x45 box, which ends 5 px
     * above the enemy's y. Only enemies with active 1 count, and the scan stops at the first
     * hit.
     */
    public static final void checkHit(int x, int y, int index) {
        // Enemy slot 0 is skipped, as in damageNearby.
        for (int i = Enemy.poolSize - 1; i > 0; i--) {
            if (EnemyManager.enemies[i].active == 1
                    && EnemyManager.intersects(x - 10, y - 10, 25,
                            20, EnemyManager.enemies[i].x - 10,
                            EnemyManager.enemies[i].y - 50, 20,
                            45)) {
                // The spark is spawned while the rocket's slot is still busy, so spawn can't
                // place it in that slot and have it cleared on the next line.
                spawn(x, y, 7);
                effectActive[index] = 0;
                return;
            }
        }
    }

    /**
     * Sets health to 0 for every enemy with active 1 whose 20x40 box overlaps the 120x120
     * square centred on (x, y).
     */
    public static final void damageNearby(int x, int y) {
        for (int i = Enemy.poolSize - 1; i > 0; i--) {
            if (EnemyManager.enemies[i].active == 1
                    && EnemyManager.intersects(x - 60, y - 60, 120,
                            120, EnemyManager.enemies[i].x - 10,
                            EnemyManager.enemies[i].y - 50, 20,
                            40)) {
                EnemyManager.enemies[i].health = 0;
            }
        }
    }
}
