package com.ixmeno.lib.wifi.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedometerTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    private static Bitmap draw(Speedometer view) {
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** the needle is drawn at the angle of the value: another value gives another picture */
    @Test
    public void drawsTheValue() {
        Context ctx = RuntimeEnvironment.getApplication();
        Speedometer view = new Speedometer(ctx);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);

        view.setSpeed(0f);
        Bitmap atZero = draw(view);
        Bitmap atZeroAgain = draw(view);
        view.setSpeed(2_500_000L);
        assertEquals(2.5f, view.getSpeed(), 0.0001f);
        Bitmap atTwoAndAHalf = draw(view);

        assertTrue(atZero.sameAs(atZeroAgain));
        assertFalse(atZero.sameAs(atTwoAndAHalf));
        // the square of 400 px keeps a fifth as padding: the needle's red is inside it
        assertTrue(hasRed(atTwoAndAHalf));
        // at 0 the needle points down to the "0" label, below the centre (200, 200)
        assertTrue(isRed(atZero.getPixel(200, 270)) && !isRed(atZero.getPixel(200, 130)));

        view.setSpeed(50f);
        assertEquals(10f, view.getSpeed(), 0f);
        assertEquals("1.5 kbps", Speedometer.humanReadableByteCount(1500, true));
    }

    private static boolean hasRed(Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (isRed(b.getPixel(x, y))) return true;
        return false;
    }

    private static boolean isRed(int p) {
        return ((p >> 16) & 0xff) > 150 && ((p >> 8) & 0xff) < 100 && (p & 0xff) < 100;
    }
}
