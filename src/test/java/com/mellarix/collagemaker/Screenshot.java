package com.mellarix.collagemaker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;

/** Draws an activity's decor view into a Bitmap (needs @GraphicsMode(NATIVE)) and saves it as PNG. */
final class Screenshot {
    private Screenshot() {}

    static Bitmap capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes target/screenshots/NAME.png (relative to the Maven basedir, surefire's working dir). */
    static File save(Bitmap bitmap, String name) throws IOException {
        File png = new File("target/screenshots/" + name + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Bitmap.compress failed");
            }
        }
        return png;
    }

    /** Distinct colours in the PNG file as decoded by the JDK (not by Android): 1 means blank. */
    static int distinctColours(File png) throws IOException {
        BufferedImage img = ImageIO.read(png);
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                colours.add(img.getRGB(x, y));
            }
        }
        return colours.size();
    }
}
