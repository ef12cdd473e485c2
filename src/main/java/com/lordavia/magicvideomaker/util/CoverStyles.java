/*
 * Builds the filter styles shown by CoverAdapter: one entry per GPUImageFilterTools FilterType, in
 * declaration order, named by the enum constant's name. A style's index therefore equals its
 * type's ordinal, and each call returns a new array.
 */
package com.lordavia.magicvideomaker.util;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

/**
 * 滤镜样式列表
 */
public class CoverStyles {

    public static class CoverStyle {
        public final GPUImageFilterTools.FilterType filterType;
        public final String name;

        CoverStyle(GPUImageFilterTools.FilterType filterType, String name) {
            this.filterType = filterType;
            this.name = name;
        }
    }

    /**
     * 每种滤镜类型一个样式，按类型的顺序
     */
    public static CoverStyle[] getStyles() {
        GPUImageFilterTools.FilterType[] types = GPUImageFilterTools.FilterType.values();
        CoverStyle[] styles = new CoverStyle[types.length];
        for (int i = 0; i < types.length; i++) {
            styles[i] = new CoverStyle(types[i], types[i].name());
        }
        return styles;
    }
}
