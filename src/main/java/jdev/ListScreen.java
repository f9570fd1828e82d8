package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the full-screen menus: the quest journal and offer (ScrollListScreen) and the shop and
 * skill shop (ShopScreen).
 */
abstract class ListScreen
{
    /**
     * Indexed by quality 0 to 6.
     */
    private static final int[] COLOURS = { 0xFFFFFF, 0x60E060, 0x60A0FF, 0xC070FF, 0xFFA040, 0xFF5050, 0xFFE161 };

    GameEngine engine;
    GameScreen gameScreen;
    short cursor;
    byte scroll;
    // ticks before the next key is taken
    byte actionDelay;
    /**
     * Static, so it is shared by every screen.
     */
    static byte focus;

    // ScrollListScreen
    short visibleLines, textWidth, entryCount, selected, current;
    String[] lines, paragraphs;

    // ShopScreen: layout is columns, rows, cell size
    byte[] layout = new byte[3];
    short count, listHeight;
    byte visibleRows, page, pending;
    byte[][] items;
    // the detail's rows
    String[] listRows;

    ListScreen(GameEngine engineRef)
    {
        engine = engineRef;
        gameScreen = engineRef.gameScreen;
    }

    abstract void paint(Graphics g);

    abstract void keyPressed(int key);

    void close()
    {
        gameScreen.list = null;
        // Bit 0 of dirtyFlags; the next field paint clears it.
        engine.dirtyFlags |= 1;
    }

    // the game menu's page: 0 quest journal, 1 shop, 2 skill shop
    private int menuPage()
    {
        return this instanceof ShopScreen ? engine.startPage + 1 : 0;
    }

    /**
     * Turns the game menu one page left (-3) or right (-4).
     */
    void changePage(int key, int pages)
    {
        // moveCursor stops at the ends, so -3 on page 0 or -4 on the last page changes nothing.
        int next = GameScreen.moveCursor(menuPage(), pages, key, 1);
        if (next == menuPage())
        {
            return;
        }
        if (next == 0)
        {
            // -1 opens the journal rather than a quest offer.
            engine.selectedQuest = -1;
            gameScreen.list = new ScrollListScreen(engine);
        }
        else
        {
            engine.startPage = (byte) (next - 1);
            gameScreen.list = new ShopScreen(engine);
        }
    }

    private short[] point(int frame, int point)
    {
        // Layout points are taken from the screen centre; this overload only reads points, so g
        // can be null.
        return gameScreen.drawPanel(null, gameScreen.panelSprite, GameScreen.SCR_W / 2, GameScreen.SCR_H / 2, frame, point);
    }

    /**
     * Distance from one layout point to another, down when vertical, else across.
     */
    short spanHeight(int frame, int from, int frame2, int to, boolean vertical)
    {
        int axis = vertical ? 1 : 0;
        return (short) (point(frame2, to)[axis] - point(frame, from)[axis]);
    }

    void drawBackground(Graphics g, int frame, int variant)
    {
        g.setColor(variant == 0 ? 0x3A2618 : 0x1E2A3A);
        g.fillRect(0, 0, GameScreen.SCR_W, GameScreen.SCR_H);
        gameScreen.drawSprite(g, gameScreen.panelSprite, GameScreen.SCR_W / 2, GameScreen.SCR_H / 2, frame, -1, null);
    }

    /**
     * The detail text: listRows from scroll, 26 pixels a row, in the panel between points 0
     * and 1 of the layout frame.
     */
    void drawInfo(Graphics g, int frame)
    {
        short[] top = point(frame, 0), bottom = point(frame, 1);
        gameScreen.drawPanel(g, top[0], top[1], bottom[0] - top[0], bottom[1] - top[1], 0x130D0D, 17, 17, 0, 0, 2);
        ListScreen.setTextColor(g, 0);
        // Rows are 26 pixels apart, starting 10 pixels inside the panel.
        for (int row = 0; row < visibleRows && scroll + row < listRows.length; row++)
        {
            g.drawString(listRows[scroll + row], top[0] + 10, top[1] + 10 + row * 26, 0);
        }
        if (scroll > 0)
        {
            // Arrows show when rows lie above scroll or below the last visible row.
            gameScreen.drawSprite(g, gameScreen.iconSheet, GameScreen.SCR_W / 2 - 4, top[1] - 7, 1, 6, null);
        }
        if (scroll + visibleRows < listRows.length)
        {
            gameScreen.drawSprite(g, gameScreen.iconSheet, GameScreen.SCR_W / 2 - 4, bottom[1], 1, 5, null);
        }
    }

    /**
     * Soft-key marks at the bottom corners: style bit 1 the left one, bit 2 the right one.
     */
    void drawBorder(Graphics g, int leftX, int rightX, int style, int bottomY)
    {
        if ((style & 1) != 0)
        {
            g.setColor(0x40C040);
            g.fillTriangle(leftX, bottomY, leftX + 16, bottomY, leftX, bottomY - 16);
        }
        if ((style & 2) != 0)
        {
            g.setColor(0xE04040);
            g.fillTriangle(rightX, bottomY, rightX + 16, bottomY, rightX + 16, bottomY - 16);
        }
    }

    void drawScrollBar(Graphics g, int x1, int y1, int x2, int y2, int pos, int total)
    {
        g.setColor(0x8B5A2B);
        g.drawLine(x1, y1, x2, y2);
        // total must not be 0. From 0 to 100 with 4 steps, pos 1 puts a 25-pixel thumb at 25.
        g.fillRect(x1 - 2, y1 + pos * (y2 - y1) / total, 5, (y2 - y1) / total);
    }

    /**
     * The game menu's page strip above the panel of the layout frame, the open page lit.
     */
    void drawHint(Graphics g, int frame, int firstText, int pages)
    {
        int y = point(frame, 3)[1] - gameScreen.lineHeight - 16;
        // Each page title is centred in its own SCR_W / pages wide strip.
        int w = GameScreen.SCR_W / pages;
        for (int i = 0; i < pages; i++)
        {
            String s = engine.texts[firstText + i];
            GameScreen.drawOutlinedText(s, i * w + (w - gameScreen.font.stringWidth(s)) / 2, y, g,
                    i == menuPage() ? 0xFFE161 : 0x9C8B70, 0x383838);
        }
    }

    static void setTextColor(Graphics g, int quality)
    {
        g.setColor(COLOURS[quality]);
    }

    // an entry's record: items, materials at id + 121, skills at id - 7
    private String[] record(byte[] item)
    {
        // Type above 10 is a skill at id - 7, 10 a material at id + 121, otherwise an item: id 12
        // of type 11 reads skillText[5].
        return item[3] > 10 ? gameScreen.skillText[item[0] - 7] : gameScreen.itemText[item[3] == 10 ? item[0] + 121 : item[0]];
    }

    /**
     * The shop's entries: 1 the stock, 2 what the player can sell, 3 the skill-shop recipes.
     */
    void loadPage(int kind)
    {
        Vector entries = new Vector();
        if (kind == 2)
        {
            Player player = engine.player;
            for (int i = 0; i < player.bag.size(); i++)
            {
                entries.addElement(player.bag.elementAt(i));
            }
            for (int i = 0; i < player.stacks.length; i++)
            {
                if (player.stacks[i][2] > 0)
                {
                    entries.addElement(player.stacks[i]);
                }
            }
            // Bag entries come first, then the stacks with a count above 0.
            player.used = (byte) entries.size();
        }
        else
        {
            // The stock table is read again on every call; kind is its record number.
            String[] stock = GameScreen.loadTable("stock")[kind];
            for (int i = 0; i < stock.length; i++)
            {
                entries.addElement(GameScreen.toBytes(stock[i]));
            }
        }
        items = new byte[entries.size()][];
        entries.copyInto(items);
    }

    /**
     * Builds the detail of an entry: name, price (halved in mode 2), held count, bonus and
     * description.
     */
    void prepare(byte[] item, int scroll, int mode)
    {
        this.scroll = (byte) scroll;
        String[] fields = record(item);
        Vector rows = new Vector();
        rows.addElement(fields[0]);
        // Integer division: a price of 15 shows 7 in mode 2. mode must not be 0.
        rows.addElement(engine.texts[69] + requirement(item, 0) / mode + engine.texts[41]);
        // Items count bag and slots; materials and skills show the stack count.
        rows.addElement(engine.texts[20] + engine.displayValue(item[0], item[3] < 10, true));
        if (item[3] < 10)
        {
            // The bonus list of field 4 is indexed by the item's quality, item[1].
            rows.addElement(engine.texts[21] + GameScreen.readText(gameScreen.itemText, item[0], 4, item[1], null, false));
        }
        // Skills get no description rows.
        if (item[3] <= 10)
        {
            String[] text = gameScreen.wrapText(fields[2], GameScreen.SCR_W - 40, false, 0, true);
            for (int i = 0; i < text.length; i++)
            {
                rows.addElement(text[i]);
            }
        }
        listRows = new String[rows.size()];
        rows.copyInto(listRows);
    }

    // requirement n of an entry: 0 its price
    short requirement(byte[] item, int n)
    {
        return Short.parseShort(record(item)[1 + n].trim());
    }

    /**
     * The recipe of item id: base item and count; two materials with count and icon.
     */
    byte[][] recipe(int id)
    {
        String[] fields = gameScreen.itemText[id];
        return new byte[][] { GameScreen.toBytes(fields[5]), GameScreen.toBytes(fields[6]), GameScreen.toBytes(fields[7]) };
    }

    /**
     * Adds delta to a stack (level above 9) or to the first bag entry of that id and quality;
     * an entry that reaches 0 is gone.
     */
    void adjustItem(int id, int level, int delta, int quality)
    {
        Player player = engine.player;
        if (level > 9)
        {
            // Byte arithmetic: a count past 127 wraps negative and the stack is cleared below.
            player.stacks[id][2] += delta;
            if (player.stacks[id][2] <= 0)
            {
                // An all-zero stack has count 0, so loadPage leaves it out.
                player.stacks[id] = new byte[4];
            }
            return;
        }
        for (int i = 0; i < player.bag.size(); i++)
        {
            byte[] entry = (byte[]) player.bag.elementAt(i);
            // Only the first entry of that id and quality changes; with none, nothing does.
            if (entry[0] == id && entry[1] == quality)
            {
                entry[2] += delta;
                if (entry[2] <= 0)
                {
                    // Returns right after the removal, so the shifted indices are never used.
                    player.bag.removeElementAt(i);
                }
                return;
            }
        }
    }

    /**
     * Puts an equipped item's bonus for its quality on the hero's stats delta times.
     */
    void adjustSlot(int id, int level, int delta, int quality)
    {
        Unit hero = (Unit) engine.units.elementAt(0);
        int stat = GameScreen.readText(gameScreen.itemText, id, 3, 0, null, false);
        // Field 3 names the stat, field 4 the bonus per quality; delta -1 takes it back off.
        hero.stats[stat] += delta * GameScreen.readText(gameScreen.itemText, id, 4, quality, null, false);
    }

    /**
     * Grid cursor: left/right and 7/9 one step, up/down a row, within 0 to max.
     */
    int moveIndex(int cursor, int rows, int cols, int max, int key)
    {
        if (key == -3 || key == '4' || key == '7')
        {
            cursor--;
        }
        else if (key == -4 || key == '6' || key == '9')
        {
            cursor++;
        }
        else if ((key == -1 || key == '2') && cursor >= cols)
        {
            cursor -= cols;
        }
        else if ((key == -2 || key == '8') && cursor / cols < rows - 1)
        {
            cursor += cols;
        }
        // Left and right run across rows; up and down stop at the first and last row.
        return Math.max(0, Math.min(max, cursor));
    }

    // scrolling the detail paces the keys
    void handleDetailKey(int key)
    {
        // Two ticks pass before the next key is taken.
        actionDelay = 2;
        engine.dirtyFlags |= 1;
    }
}
