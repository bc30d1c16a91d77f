package battle;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

final class Shot {
    static void shot(String name) throws Exception {
        Image img = Image.createImage(640, 360);
        GameRun.display().paint(img.getGraphics());
        int[] px = new int[640 * 360];
        img.getRGB(px, 0, 640, 0, 0, 640, 360);
        BufferedImage b = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 640, 360, px, 0, 640);
        ImageIO.write(b, "png", new File("/tmp/dbg/" + name + ".png"));
    }
}
