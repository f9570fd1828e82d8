/*
 * Drives the quest journal and the quest offer by key presses over one running game shared by both
 * tests. It sets quest states and held items directly, then checks entry counts, scroll, cursor,
 * row text and the quest state left behind.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class JournalTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
    }

    /**
     * The tests read an entry's progress from the last row of the open list's lines.
     */
    private static String lastLine()
    {
        String[] lines = Game.screen.list.lines;
        return lines[lines.length - 1];
    }

    @Test
    public void journalListsScrollsAndTurnsPages()
    {
        byte[][] quests = Game.engine.quests;
        quests[0][0] = 1;
        quests[1][0] = 1;
        quests[2][0] = 2;
        // Quests 0 and 1 at 1, quest 2 at 2 and quests 3 and 4 at 0 leave three journal entries.
        quests[3][0] = quests[4][0] = 0;
        Game.engine.player.stacks[8][2] = 2;
        // This extra bag entry is removed at the end of the test, so the other test sees the bag
        // as it was.
        Game.engine.player.bag.addElement(new byte[] { 0, 0, 1, 1 });
        Game.press(-6);
        ListScreen journal = Game.screen.list;
        assertEquals(3, journal.entryCount);
        // type 1: the material target + 7 held in its stack
        assertEquals("Embers   2/5", lastLine());
        // Two down presses take the scroll from 0 to 2, and one up press takes it back to 1.
        Game.press(-2, -2);
        assertEquals(2, journal.scroll);
        Game.press(-1);
        assertEquals(1, journal.scroll);
        // type 3: the item in the bag and worn
        Game.press(-4);
        assertEquals(0, journal.scroll);
        assertEquals("Iron sword   2/1", lastLine());
        // other types: progress/required; the cursor stops at the last entry
        Game.press(-4, -4);
        assertEquals(2, journal.cursor);
        assertEquals("Foes driven off   3/3", lastLine());
        Game.screen.paint(Image.createImage(240, 320).getGraphics());

        // From the journal, key 9 opens the shop on page 0 and a second 9 turns it to page 1.
        Game.press('9');
        assertTrue(Game.screen.list instanceof ShopScreen);
        assertEquals(0, Game.screen.list.page);
        Game.press('9');
        assertEquals(1, Game.screen.list.page);
        Game.press('7', '7');
        assertTrue(Game.screen.list instanceof ScrollListScreen);
        Game.press(-7);
        assertNull(Game.screen.list);

        // no accepted or done quest: an empty journal
        quests[0][0] = quests[1][0] = quests[2][0] = 0;
        Game.press(-6);
        // With nothing to list the lines stay null, and painting that screen must still not throw.
        assertNull(Game.screen.list.lines);
        Game.screen.paint(Image.createImage(240, 320).getGraphics());
        Game.press(-7);
        Game.engine.player.bag.removeElementAt(Game.engine.player.bag.size() - 1);
    }

    @Test
    public void offerAcceptsAndDeclines()
    {
        byte[][] quests = Game.engine.quests;
        for (int i = 0; i < quests.length; i++)
        {
            // Quests 0 to 2 are taken and the rest are open, so the first offer is quest 3.
            quests[i][0] = (byte) (i < 3 ? 1 : 0);
        }
        Game.press('0');
        assertEquals(3, Game.screen.list.selected);
        assertEquals("Wolf Hunt", Game.screen.list.lines[0]);
        Game.screen.paint(Image.createImage(240, 320).getGraphics());
        // Accepting sets quest 3 to 1 and clears the engine's selected quest to -1.
        Game.press(-6);
        assertNull(Game.screen.list);
        assertEquals(1, quests[3][0]);
        assertEquals(-1, Game.engine.selectedQuest);

        Game.press('0');
        assertEquals(4, Game.screen.list.selected);
        // Declining leaves quest 4 at 0.
        Game.press(-7);
        assertNull(Game.screen.list);
        assertEquals(0, quests[4][0]);

        // With quest 4 at 2, key 0 opens no offer and shows popup text 98 instead.
        quests[4][0] = 2;
        Game.press('0');
        assertNull(Game.screen.list);
        assertEquals(Game.engine.texts[98], Game.popup());
    }
}
