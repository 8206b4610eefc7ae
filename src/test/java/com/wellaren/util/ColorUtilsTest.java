package com.wellaren.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;

public class ColorUtilsTest {

    @Test
    public void blackOnBrightColoursAndWhiteOnDarkOnes() {
        assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.rgb(128, 128, 128)));
        assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.rgb(127, 127, 127)));
        assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.YELLOW));
        assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.BLUE));
    }
}
