package com.hihonor.mmitest.items.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;

import org.junit.Test;

/** The touch panel items, each reached from the single item menu; touches go to the drawn views. */
public class TouchPanelTest extends MmiTestBase {
    private static final int ROWS = 17;

    private static final int COLUMNS = 11;

    /** The screen on top draws a frame, as the phone does before the operator touches it. */
    private View drawnScreen() {
        View decor = mPhone.top().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return decor;
    }

    /** A pen or finger comes over the middle of the screen and leaves. */
    private void hover(boolean stylus) {
        View screen = drawnScreen();
        mPhone.touch(MotionEvent.ACTION_HOVER_ENTER, screen.getWidth() / 2f, screen.getHeight() / 2f, stylus);
        mPhone.touch(MotionEvent.ACTION_HOVER_EXIT, screen.getWidth() / 2f, screen.getHeight() / 2f, stylus);
    }

    /** A press and release at one point. */
    private void press(float x, float y, boolean stylus) {
        mPhone.touch(MotionEvent.ACTION_DOWN, x, y, stylus).touch(MotionEvent.ACTION_UP, x, y, stylus);
    }

    /** Presses the centre of every cell on the edge of the touch grid. */
    private void pressGridEdge(boolean stylus) {
        View screen = drawnScreen();
        float cellWidth = screen.getWidth() / (float) COLUMNS;
        float cellHeight = screen.getHeight() / (float) ROWS;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                if (row == 0 || row == ROWS - 1 || column == 0 || column == COLUMNS - 1) {
                    press((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, stylus);
                }
            }
        }
    }

    /** Touching every edge cell passes; the power key fails the item. */
    @Test
    public void touchScreenEdges() {
        mPhone.dial("121314").tap("Touch Screen Test");
        pressGridEdge(false);
        assertPassed("Touch Screen Test");

        mPhone.tap("Touch Screen Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("Touch Screen Test", 702006101);
    }

    /** A finger does not count, the stylus does; the touch panel leaves stylus mode at the end. */
    @Test
    public void stylusTouchScreenEdges() {
        mPhone.dial("121314").tap("Stylus Touch Screen Test");
        assertEquals("1,3", System.getProperty("hnmmi.setTouchScreenFeatureConfigNative.last"));
        pressGridEdge(false);
        assertTrue(mPhone.top() instanceof StylusTouchScreenTest);
        pressGridEdge(true);
        assertPassed("Stylus Touch Screen Test");
        assertEquals("1,4", System.getProperty("hnmmi.setTouchScreenFeatureConfigNative.last"));

        mPhone.tap("Stylus Touch Screen Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("Stylus Touch Screen Test", 702099101);
    }

    /** A hovering finger does not count, a hovering stylus passes; the power key fails the item. */
    @Test
    public void stylusHover() {
        mPhone.dial("121314").tap("Stylus Test");
        hover(false);
        assertTrue(mPhone.top() instanceof StylusTest);
        hover(true);
        assertPassed("Stylus Test");
        assertEquals("1,4", System.getProperty("hnmmi.setTouchScreenFeatureConfigNative.last"));

        mPhone.tap("Stylus Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("Stylus Test", 702074101);
    }

    /**
     * The panel's self test passes on its own; a failing panel records the capacitance error, and volume up
     * then tests it again.
     */
    @Test
    public void capacitanceSelfTest() {
        mPhone.dial("121314").tap("Capacitance test");
        assertPassed("Capacitance test");

        System.setProperty("hnmmi.getCapacitanceTestResultNative", "1");
        mPhone.tap("Capacitance test");
        assertFailed("Capacitance test", 702024102);
        assertTrue(mPhone.texts().contains("native result=1"));
        System.clearProperty("hnmmi.getCapacitanceTestResultNative");
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP).awaitThread("MMICapacitanceThread");
        assertPassed("Capacitance test");
    }

    /** The touch keys' self test passes on its own; failing keys record their error. */
    @Test
    public void touchKeyCapacitanceSelfTest() {
        mPhone.dial("121314").tap("Touchkey capacitance test");
        assertPassed("Touchkey capacitance test");

        System.setProperty("hnmmi.getTouchKeyCapacitanceTestResultNative", "1");
        mPhone.tap("Touchkey capacitance test");
        assertFailed("Touchkey capacitance test", 702067102);
        assertTrue(mPhone.texts().contains("native result=1"));
    }

    /** The panel calibrates at the first attempt; a panel failing three attempts fails the item. */
    @Test
    public void tpCalibration() {
        mPhone.dial("121314").tap("TP Calibration").advance(500L).awaitThread("MMITpCalibrateThread");
        assertPassed("TP Calibration");

        System.setProperty("hnmmi.getCapacitanceCalibrateResultNative", "fail");
        mPhone.tap("TP Calibration").advance(500L);
        for (int attempt = 0; attempt < 3; attempt++) {
            mPhone.awaitThread("MMITpCalibrateThread");
        }
        assertFailed("TP Calibration", 702053102);
    }

    /**
     * Pressing the 15 cells in turn calibrates the panel and 6 presses verify it; a finger sliding off its
     * cell during calibration fails the item.
     */
    @Test
    public void tpPressureCalibration() {
        mPhone.dial("121314").tap("TP Pressure Calibration").click(R.id.start_button).advance(100L);
        View view = mPhone.top().findViewById(R.id.CanvasView);
        float cellWidth = view.getWidth() / 3f;
        float cellHeight = view.getHeight() / 5f;
        for (int cell = 0; cell < 15; cell++) {
            press((cell % 3 + 0.5f) * cellWidth, (cell / 3 + 0.5f) * cellHeight, false);
        }
        for (int verify = 0; verify < 6; verify++) {
            press(cellWidth, cellHeight, false);
        }
        assertPassed("TP Pressure Calibration");

        mPhone.tap("TP Pressure Calibration").click(R.id.start_button).advance(100L);
        press(cellWidth / 2, cellHeight / 2, false);
        mPhone.touch(MotionEvent.ACTION_DOWN, 1.5f * cellWidth, cellHeight / 2, false).pass(600L)
                .touch(MotionEvent.ACTION_MOVE, 2.5f * cellWidth, cellHeight / 2, false);
        assertFailed("TP Pressure Calibration", 702061105);
    }

    /** On a watch, a tap on each sector of the ring marks it; when all are marked the item passes. */
    @Test
    public void watchTouchScreenRingTaps() {
        mPhone.watch().dial("121314").tap("Touch Screen Test");
        View screen = drawnScreen();
        float radius = screen.getWidth() / 2f - screen.getWidth() / COLUMNS / 2f;
        int sectors = 90;
        for (int sector = 0; sector < sectors && mPhone.top() instanceof TouchScreenTest; sector++) {
            double angle = (sector + 0.5) * 2 * Math.PI / sectors;
            press(screen.getWidth() / 2f + (float) (radius * Math.cos(angle)),
                    screen.getHeight() / 2f + (float) (radius * Math.sin(angle)), false);
        }
        assertPassed("Touch Screen Test");
    }
}
