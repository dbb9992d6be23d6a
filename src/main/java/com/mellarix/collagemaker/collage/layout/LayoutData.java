/*
 * Builds the outline paths of a collage's portions for a canvas of the given size. A grid layout
 * picks a generator class by portion count, from one to six, fills in the layout id, size and
 * border, and asks it for the paths. The free-style variant instead gives its generator the
 * images' sizes and sets no border.
 */
package com.mellarix.collagemaker.collage.layout;

import android.graphics.Path;
import android.util.Size;

import com.mellarix.collagemaker.collage.layout.generator.CollagePortionGenerator;
import com.mellarix.collagemaker.collage.layout.generator._1CollagePortionGenerator;
import com.mellarix.collagemaker.collage.layout.generator._2CollagePortionsGenerator;
import com.mellarix.collagemaker.collage.layout.generator._3CollagePortionsGenerator;
import com.mellarix.collagemaker.collage.layout.generator._4CollagePortionsGenerator;
import com.mellarix.collagemaker.collage.layout.generator._5CollagePortionsGenerator;
import com.mellarix.collagemaker.collage.layout.generator._6CollagePortionsGenerator;
import com.mellarix.collagemaker.collage.layout.generator._FreeStyleCollagePortionsGenerator;

import java.util.List;

public class LayoutData {

    public static List<Path> getCollagePortionPathList(int portionCount, int layoutId, int width, int height, float borderRatio) {
        CollagePortionGenerator generator = null;
        switch (portionCount) {
            case 1:
                generator = new _1CollagePortionGenerator();
                break;
            case 2:
                generator = new _2CollagePortionsGenerator();
                break;
            case 3:
                generator = new _3CollagePortionsGenerator();
                break;
            case 4:
                generator = new _4CollagePortionsGenerator();
                break;
            case 5:
                generator = new _5CollagePortionsGenerator();
                break;
            case 6:
                generator = new _6CollagePortionsGenerator();
                break;
        }

        generator.layoutId = layoutId;
        generator.width = width;
        generator.height = height;
        // The border is a fraction of the shorter side: a 1000 x 800 canvas with borderRatio 0.02
        // gets 800 * 0.02 = 16.
        generator.border = (width < height ? width : height) * borderRatio;

        return generator.getPaths();
    }

    /**
     * Unlike the grid case, no layout id or border is set; the paths are built from imageSizes and
     * the canvas size.
     */
    public static List<Path> getFreeStyleCollagePortionPaths(List<Size> imageSizes, int width, int height) {
        _FreeStyleCollagePortionsGenerator generator = new _FreeStyleCollagePortionsGenerator();
        generator.imageSizes = imageSizes;
        generator.width = width;
        generator.height = height;

        return generator.getPaths();
    }
}
