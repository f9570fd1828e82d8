package jdev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one Canvas: loads the text tables, ticks the field or the open list screen in its
 * own thread, draws the frames and routes the keys.
 */
public class GameScreen extends Canvas implements Runnable
{
    static final short SCR_W = 240, SCR_H = 320;

    Font font;
    byte lineHeight;
    int lastKey;
    short[] panelSprite, iconSheet;
    String[] descriptions;
    String[][] itemText, skillText;
    // short[] frame-id lists; a sprite is one of them
    Vector frameSets = new Vector();
    GameEngine engine;
    // the open menu; null in the field
    ListScreen list;

    // per frame id: modules (x, y, w, h, colour), reference points (x, y) and info
    private int[][] modules;
    private short[][] points;
    private int[] info;
    private int[] boxes;
    private Thread thread;
    private int flashFrame, flashModule, flashTicks;

    public GameScreen()
    {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Two pixels of spacing between text lines.
        lineHeight = (byte) (font.getHeight() + 2);
        itemText = loadTable("items");
        skillText = loadTable("skills");
        String[][] table = loadTable("descriptions");
        descriptions = new String[table.length];
        for (int i = 0; i < table.length; i++)
        {
            if (table[i] != null)
            {
                // one field a paragraph: 0 title, 1 text, 2 objective
                StringBuffer text = new StringBuffer(table[i][0]);
                for (int p = 1; p < table[i].length; p++)
                {
                    text.append('\n').append(table[i][p]);
                }
                descriptions[i] = text.toString();
            }
        }
        table = loadTable("frames");
        modules = new int[table.length][];
        points = new short[table.length][];
        info = new int[table.length];
        for (int id = 0; id < table.length; id++)
        {
            // Frames with no record keep info -1 and null modules and points.
            info[id] = -1;
            if (table[id] == null)
            {
                continue;
            }
            String[] parts = split(table[id][0], ';');
            modules[id] = new int[parts.length * 5];
            for (int m = 0; m < parts.length; m++)
            {
                String[] values = split(parts[m], ',');
                // A module of other than five values stays all zero and, with width 0, is never
                // drawn.
                for (int v = 0; v < 5 && values.length == 5; v++)
                {
                    // The colour is hex, the rest decimal.
                    modules[id][m * 5 + v] = Integer.parseInt(values[v].trim(), v == 4 ? 16 : 10);
                }
            }
            if (table[id].length > 1 && table[id][1].length() > 0)
            {
                points[id] = toShorts(table[id][1]);
            }
            if (table[id].length > 2)
            {
                short[] values = toShorts(table[id][2]);
                // Thirteen bits each from bit 0 and bit 13, the rest from bit 26: 5, 2, 1 packs to
                // 67125253.
                info[id] = values[0] | values[1] << 13 | values[2] << 26;
            }
        }
        table = loadTable("boxes");
        boxes = new int[table.length];
        // Record 0 is skipped, so boxes[0] stays 0; every record from 1 up must exist.
        for (int b = 1; b < table.length; b++)
        {
            short[] box = toShorts(table[b][0]);
            // Each value is shifted by 128 into one byte, so it must lie in -128 to 127: -4, -8,
            // 8, 16 packs to 0x7C788890. The top byte sets the sign bit whenever box[0] is 0 or
            // more.
            boxes[b] = (box[0] + 128) << 24 | (box[1] + 128) << 16 | (box[2] + 128) << 8 | (box[3] + 128);
        }
        table = loadTable("sets");
        for (int s = 0; s < table.length; s++)
        {
            frameSets.addElement(toShorts(table[s][0]));
        }
        // The sets table must hold records 0 and 2.
        panelSprite = (short[]) frameSets.elementAt(0);
        iconSheet = (short[]) frameSets.elementAt(2);
        engine = new GameEngine(this);
    }

    /**
     * Reads /name.txt: one record a line, fields split by '|', the record number first, '#'
     * starts a comment line. The result is indexed by record number.
     */
    static String[][] loadTable(String name)
    {
        Vector lines = new Vector();
        int size = 0;
        try
        {
            // A missing resource gives null here, so in.read throws NullPointerException rather
            // than going through the catch below.
            InputStream in = GameScreen.class.getResourceAsStream("/" + name + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;)
            {
                bytes.write(c);
            }
            in.close();
            String[] rows = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < rows.length; i++)
            {
                // Drops the carriage return of CRLF files.
                String row = rows[i].endsWith("\r") ? rows[i].substring(0, rows[i].length() - 1) : rows[i];
                // '#' marks a comment only in the first column; blank lines are skipped.
                if (row.trim().length() == 0 || row.charAt(0) == '#')
                {
                    continue;
                }
                String[] fields = split(row, '|');
                lines.addElement(fields);
                // Records need not be in order; numbers left out stay null rows in the result.
                size = Math.max(size, Integer.parseInt(fields[0]) + 1);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(name + ": " + e);
        }
        String[][] table = new String[size][];
        for (int i = 0; i < lines.size(); i++)
        {
            String[] fields = (String[]) lines.elementAt(i);
            // The number field is dropped; a repeated number keeps the later line.
            String[] record = table[Integer.parseInt(fields[0])] = new String[fields.length - 1];
            System.arraycopy(fields, 1, record, 0, fields.length - 1);
        }
        return table;
    }

    static short[] toShorts(String list)
    {
        String[] values = split(list, ',');
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = Short.parseShort(values[i].trim());
        }
        return result;
    }

    static byte[] toBytes(String list)
    {
        short[] values = toShorts(list);
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // Only the low byte is kept: 200 becomes -56.
            result[i] = (byte) values[i];
        }
        return result;
    }

    static String[] split(String s, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        // Empty parts are kept: "a,,b" gives three and "a," ends with an empty one. The result
        // always has at least one part.
        for (int i; (i = s.indexOf(separator, start)) != -1; start = i + 1)
        {
            parts.addElement(s.substring(start, i));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Moves cur by one on the axes asked for (bit 1 left/right, bit 2 up/down) and keeps it in
     * 0 to count - 1.
     */
    static int moveCursor(int cur, int count, int key, int axes)
    {
        boolean across = (axes & 1) != 0, down = (axes & 2) != 0;
        if (across && (key == -3 || key == '4') || down && (key == -1 || key == '2'))
        {
            cur--;
        }
        else if (across && (key == -4 || key == '6') || down && (key == -2 || key == '8'))
        {
            cur++;
        }
        // The cursor stops at the ends rather than wrapping; a count below 1 gives 0.
        return count < 1 ? 0 : Math.max(0, Math.min(count - 1, cur));
    }

    static void drawOutlinedText(String s, int x, int y, Graphics g, int color, int outline)
    {
        g.setColor(outline);
        // Anchor 0 is TOP|LEFT; the four one-pixel shifts draw the outline under the text.
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    /**
     * Field sub of a record's field (values split by ','), into out[0] when out is not null.
     * Returns the field as a number, 0 when it is none.
     */
    static int readText(String[][] table, int record, int field, int sub, String[] out, boolean raw)
    {
        // A sub past the end of the list throws.
        String text = split(table[record][field], ',')[sub].trim();
        if (out != null)
        {
            out[0] = text;
        }
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            // A field that is not a number reads as 0.
            return 0;
        }
    }

    /**
     * x, y plus reference point point of the frame sprite[frame]: the panel layout.
     */
    short[] drawPanel(Graphics g, short[] sprite, int x, int y, int frame, int point)
    {
        short[] p = points[sprite[frame]];
        return new short[] { (short) (x + p[point * 2]), (short) (y + p[point * 2 + 1]) };
    }

    /**
     * A filled rounded panel; style 2 adds a border inset by a and b.
     */
    void drawPanel(Graphics g, int x, int y, int w, int h, int colour, int arcW, int arcH, int a, int b, int style)
    {
        g.setColor(colour);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        if (style == 2)
        {
            g.setColor(0x8B5A2B);
            // drawRoundRect covers w + 1 pixels, hence the - 1: with a of 0 the border sits on the
            // fill's edge.
            g.drawRoundRect(x + a, y + b, w - 1 - 2 * a, h - 1 - 2 * b, arcW, arcH);
        }
    }

    /**
     * Draws the frame sprite[frame] at x, y: all its modules when module is -1, else that one.
     * dm, when given, shifts the drawing by dm[0], dm[1].
     */
    void drawSprite(Graphics g, short[] sprite, int x, int y, int frame, int module, short[] dm)
    {
        int[] m = modules[sprite[frame]];
        if (dm != null)
        {
            x += dm[0];
            y += dm[1];
        }
        for (int i = 0; m != null && i < m.length; i += 5)
        {
            // Modules of width 0 are skipped.
            if ((module == -1 || module == i / 5) && m[i + 2] > 0)
            {
                g.setColor(m[i + 4]);
                g.fillRect(x + m[i], y + m[i + 1], m[i + 2], m[i + 3]);
            }
        }
    }

    int frameInfo(short frameId)
    {
        return info[frameId];
    }

    int lookupBox(byte box)
    {
        return boxes[box];
    }

    /**
     * Breaks text into lines no wider than width, at spaces when words is true.
     */
    String[] wrapText(String text, int width, boolean clip, int indent, boolean words)
    {
        Vector lines = new Vector();
        while (text.length() > 0)
        {
            int end = text.length();
            // At least one character is kept, so a width narrower than one letter still moves on.
            while (font.stringWidth(text.substring(0, end)) + indent > width && end > 1)
            {
                end--;
            }
            // Breaks at the last space before end, unless the only space is the first character.
            if (end < text.length() && words && text.lastIndexOf(' ', end) > 0)
            {
                end = text.lastIndexOf(' ', end);
            }
            lines.addElement(text.substring(0, end));
            // trim drops the space the line broke at; only the first line is indented.
            text = text.substring(end).trim();
            indent = 0;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws s one character every step pixels in the quality colour colour, shadowed when
     * shadow is true.
     */
    void drawText(Graphics g, int x, int y, String s, boolean shadow, int colour, int step)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (shadow)
            {
                g.setColor(0);
                g.drawChar(s.charAt(i), x + i * step + 1, y + 1, 0);
            }
            ListScreen.setTextColor(g, colour);
            g.drawChar(s.charAt(i), x + i * step, y, 0);
        }
    }

    /**
     * A short flash of module module of the iconSheet frame frame over the screen.
     */
    void showEffect(int frame, int module)
    {
        flashFrame = frame;
        flashModule = module;
        // About ten ticks of at least 60 ms each.
        flashTicks = 10;
    }

    public void showNotify()
    {
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void hideNotify()
    {
        // The loop in run sees a different thread and ends; the next showNotify starts a new one.
        thread = null;
    }

    public void run()
    {
        // A thread replaced by a later showNotify also ends here.
        while (thread == Thread.currentThread())
        {
            tick();
            repaint();
            try
            {
                Thread.sleep(60);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * One tick: the open screen's key delay counts down, otherwise the field updates.
     */
    synchronized void tick()
    {
        // Counts while a menu is open too, though the field does not move then.
        engine.animTick[0]++;
        if (flashTicks > 0)
        {
            flashTicks--;
        }
        // While a list is open the field is frozen.
        if (list != null)
        {
            if (list.actionDelay > 0)
            {
                list.actionDelay--;
            }
        }
        else
        {
            engine.update();
        }
    }

    protected synchronized void keyPressed(int key)
    {
        // The soft keys -6 and -7 become -21 and -22, the codes the engine and lists expect.
        if (key == -6)
        {
            key = -21;
        }
        else if (key == -7)
        {
            key = -22;
        }
        lastKey = key;
        Popup popup = Popup.get(engine);
        // A key while the popup shows only closes it.
        if (popup.until > System.currentTimeMillis())
        {
            popup.until = 0;
        }
        else if (list == null)
        {
            engine.keyPressed(key);
        }
        else if (list.actionDelay == 0)
        {
            // 7 and 9 turn the game menu's pages from the shop menus as they do in the journal
            if (list instanceof ShopScreen && list.page < 2 && (key == 55 || key == 57))
            {
                list.changePage(key == 55 ? -3 : -4, 3);
            }
            else
            {
                list.keyPressed(key);
            }
        }
        repaint();
    }

    protected synchronized void paint(Graphics g)
    {
        g.setFont(font);
        // the menus draw over the field
        engine.paint(g);
        if (list != null)
        {
            list.paint(g);
        }
        if (flashTicks > 0)
        {
            drawSprite(g, iconSheet, SCR_W >> 1, SCR_H >> 1, flashFrame, flashModule, null);
        }
        Popup.get(engine).paint(g);
    }
}
