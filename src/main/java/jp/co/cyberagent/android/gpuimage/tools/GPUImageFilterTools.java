/*
 * Maps each FilterType to a newly made GPUImage filter, so no filter instance is ever shared
 * between callers. NORMAL, and any type without its own case, gets the base GPUImageFilter.
 */
package jp.co.cyberagent.android.gpuimage.tools;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * 滤镜类型和滤镜的创建
 */
public class GPUImageFilterTools {

    /**
     * Seven types. VideoEditActivityTest expects seven styles with grayscale at list position 2,
     * which matches this order.
     */
    public enum FilterType {
        NORMAL, SEPIA, GRAYSCALE, INVERT, SKETCH, TOON, VIGNETTE
    }

    /**
     * 创建一个该类型的新滤镜
     */
    public static GPUImageFilter createFilterForType(FilterType type) {
        switch (type) {
            case SEPIA:
                return new GPUImageSepiaFilter();
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case INVERT:
                return new GPUImageColorInvertFilter();
            case SKETCH:
                return new GPUImageSketchFilter();
            case TOON:
                return new GPUImageToonFilter();
            case VIGNETTE:
                return new GPUImageVignetteFilter();
            default:
                return new GPUImageFilter();
        }
    }
}
