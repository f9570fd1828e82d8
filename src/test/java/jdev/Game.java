package jdev;

import org.microemu.app.Headless;

/**
 * Starts CatMID headless in MicroEmulator and drives it by keys, with the tick stopped so each
 * test steps it itself.
 */
final class Game
{
    static GameScreen screen;
    static GameEngine engine;

    static void start() throws InterruptedException
    {
        // The system class loader lets the tests see the same statics the MIDlet sets.
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "jdev.CatMID" });
        screen = CatMID.gameScreen;
        engine = screen.engine;
        // startApp has run once the tick goes
        for (int i = 0; i < 100 && engine.animTick[0] < 2; i++)
        {
            Thread.sleep(50);
        }
        // Pausing stops the tick; the sleep lets a running tick finish before tests step it by
        // hand.
        CatMID.midlet.pauseApp();
        Thread.sleep(200);
    }

    // each key waits for the open screen's delay, as on the phone
    static void press(int... keys)
    {
        for (int key : keys)
        {
            // The open screen is ticked until its delay is 0; with no list open the key goes
            // straight through.
            while (screen.list != null && screen.list.actionDelay > 0)
            {
                screen.tick();
            }
            screen.keyPressed(key);
        }
    }

    static void ticks(int n)
    {
        for (int i = 0; i < n; i++)
        {
            screen.tick();
        }
    }

    // the popup's text, closed by a key
    static String popup()
    {
        // The text is read before the key, because the key closes the popup.
        String text = Popup.get(engine).until > System.currentTimeMillis() ? Popup.get(engine).text : null;
        screen.keyPressed('1');
        return text;
    }

    static Unit unit(int i)
    {
        return (Unit) engine.units.elementAt(i);
    }
}
