package com.lordavia.magicvideomaker.util;

import jp.co.cyberagent.android.gpuimage.a.a;

/**
 * 滤镜样式列表
 */
public class CoverStyles {

    public static class CoverStyle {
        public final a.a_2 filterType;
        public final String name;

        CoverStyle(a.a_2 filterType, String name) {
            this.filterType = filterType;
            this.name = name;
        }
    }

    /**
     * 每种滤镜类型一个样式，按类型的顺序
     */
    public static CoverStyle[] getStyles() {
        a.a_2[] types = a.a_2.values();
        CoverStyle[] styles = new CoverStyle[types.length];
        for (int i = 0; i < types.length; i++) {
            styles[i] = new CoverStyle(types[i], types[i].name());
        }
        return styles;
    }
}
