/*
 * Shared helpers: one random number generator, a system font with its metrics, fixed message
 * strings, and image loading that returns null instead of throwing.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    private static final Random random = new Random();

    /* 系统字体 */
    public static final Font font = Font.getFont(64, 0, 8);
    public static final int hanCharWidth = font.charWidth('\u54c8');
    public static final int fontHeight = font.getHeight();

    public static final String[] messages = { "仅需6元即可激活完整游戏,开启全部关卡,欣赏超清游戏动画。",
        "武器不够好？商城可购买高级散弹枪,机关枪,火箭炮,变身僵尸终结者,享受全屏秒杀快感!",
        "最火爆恐怖生存射击游戏!重火力武器压制,火箭筒横扫一切,体验完美次时代射击!", "全球顶尖关卡设计,使用原地复活反复挑战过足瘾!" };

    public static final Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Inclusive on both ends. >>> 1 makes the raw value nonnegative, so randomInt(40, 70) takes it
     * mod 31 and adds 40.
     */
    public static final int randomInt(int min, int max) {
        return ((random.nextInt() >>> 1) % (max + 1 - min) + min);
    }
}
