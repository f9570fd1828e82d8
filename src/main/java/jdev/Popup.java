/*
 * Keeps one shared message box: get creates it on the first call and rebinds it to the given
 * engine on every call, show sets its text, icon and closing time, and paint draws it centred on
 * the screen until that time has passed.
 */
package jdev;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A message drawn over everything until its time runs out or a key closes it.
 */
final class Popup
{
    private static Popup popup;
    private GameEngine engine;
    String text;
    Image icon;
    // when it closes, in milliseconds
    long until;

    static Popup get(GameEngine engine)
    {
        if (popup == null)
        {
            popup = new Popup();
        }
        popup.engine = engine;
        return popup;
    }

    void show(String message, Image image, int seconds)
    {
        text = message;
        icon = image;
        // Multiplying by 1000L widens to long first, so 3 seconds closes at now + 3000 ms.
        until = System.currentTimeMillis() + seconds * 1000L;
    }

    void paint(Graphics g)
    {
        // A popup that has expired draws nothing, and so does one never shown, since until starts
        // at 0.
        if (until <= System.currentTimeMillis())
        {
            return;
        }
        GameScreen screen = engine.gameScreen;
        int w = screen.font.stringWidth(text) + 20;
        int h = screen.lineHeight + 16;
        int x = (GameScreen.SCR_W - w) / 2, y = (GameScreen.SCR_H - h) / 2;
        screen.drawPanel(g, x, y, w, h, 0x130D0D, 10, 10, 1, 1, 2);
        if (icon != null)
        {
            g.drawImage(icon, x + 4, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x + 10, y + 8, 0);
    }
}
