package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsPausesResumesAndQuits() throws Exception
    {
        Game.start();
        // The game screen is the one on display.
        assertSame(Game.screen, Display.getDisplay(CatMID.midlet).getCurrent());

        // the field: the hero and three foes drawn from their frames
        Image image = Image.createImage(240, 320);
        Game.screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        // One pixel lies on the hero's body and one on a foe, both drawn from their frames.
        image.getRGB(rgb, 0, 1, 120, 240, 1, 1);
        assertEquals(0x3060E0, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 120, 90, 1, 1);
        assertEquals(0x8B7355, rgb[0] & 0xFFFFFF);

        // paused, the tick stands; started again, it runs
        int tick = Game.engine.animTick[0];
        Thread.sleep(300);
        assertEquals(tick, Game.engine.animTick[0]);
        CatMID.midlet.startApp();
        Thread.sleep(300);
        assertTrue(Game.engine.animTick[0] > tick + 2);
        CatMID.midlet.pauseApp();
        Thread.sleep(100);

        // arrows face and step the hero; the emulator's soft keys are the game's
        Game.press(-1);
        // Pressing -1 steps the hero 4 pixels up, from 250 to 246, facing 2.
        assertEquals(246, Game.unit(0).stats[1]);
        assertEquals(2, Game.unit(0).attrs[9]);
        // Pressing -6 opens the menu and -7 closes it; a second -7 on the field quits and clears
        // the MIDlet.
        Game.press(-6);
        assertTrue(Game.screen.list instanceof ScrollListScreen);
        Game.press(-7);
        assertNull(Game.screen.list);
        Game.press(-7);
        assertNull(CatMID.midlet);
    }
}
