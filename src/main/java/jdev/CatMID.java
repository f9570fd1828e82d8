/*
 * MIDlet entry point: the constructor stores the instance and server address in static fields and
 * makes the single shared GameScreen current, startApp forwards to the screen's showNotify and
 * pauseApp to hideNotify. quit relies on the static midlet reference to destroy and release the
 * application.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 程序主类
 */
public class CatMID extends MIDlet
{
    public static CatMID midlet;
    public static GameScreen gameScreen = new GameScreen();// 唯一的GameScreen对象

    /**
     * 服务器地址
     */
    public static String serverUrl = null;
    public static boolean pausedFlag = false;
    public static boolean loading = false;
    public static Image back, logo, Img_bt, Img_lb;
    public CatMID()
    {
        midlet = this;
        serverUrl = "http://wap.example";

        Display.getDisplay(this).setCurrent(gameScreen);
        if (gameScreen == null)
        {
            gameScreen = new GameScreen();
        }
    }

    public void startApp()
    {
        gameScreen.showNotify();
    }

    public void pauseApp()
    {
        // The screen's hide notification is skipped while lastKey holds 102.
        if (gameScreen != null && (gameScreen.lastKey != 102))
        {
            gameScreen.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void quit()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }
}
