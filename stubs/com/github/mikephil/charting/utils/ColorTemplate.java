// Stand-in for MPAndroidChart 3's ColorTemplate, written from this app's calls: two palettes of
// five colours.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] JOYFUL_COLORS = {
            Color.rgb(214, 69, 100), Color.rgb(250, 150, 40), Color.rgb(240, 210, 60),
            Color.rgb(100, 180, 120), Color.rgb(60, 140, 200)
    };

    public static final int[] MATERIAL_COLORS = {
            Color.rgb(30, 160, 150), Color.rgb(240, 190, 30), Color.rgb(230, 80, 60),
            Color.rgb(50, 140, 220), Color.rgb(140, 90, 180)
    };
}
