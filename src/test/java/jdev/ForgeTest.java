package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ForgeTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
    }

    @Test
    public void forgesOntoTheWornSlotAndIntoTheBag()
    {
        Player player = Game.engine.player;
        Unit hero = Game.unit(0);
        player.gold = 200;
        // There are three ore at id 7 and one ember at id 8; the steel sword uses two ore and the
        // ember.
        player.stacks[7] = new byte[] { 7, 7, 3, 10 };
        player.stacks[8] = new byte[] { 8, 8, 1, 10 };
        // the game menu, 9 twice to the skill shop, its first entry
        Game.press(-6, '9', '9', -5);
        ListScreen forge = Game.screen.list;
        assertEquals(4, forge.page);

        // the steel sword: the worn iron sword, two ore and an ember, half of 160
        Game.press(-5, -5);
        assertEquals(Game.engine.texts[88], Game.popup());
        assertEquals(120, player.gold);
        assertEquals(1, player.stacks[7][2]);
        assertEquals(0, player.stacks[8][2]);
        // Slot 0 and its mirror now hold item 3, and the hero's bonus follows.
        assertArrayEquals(new byte[] { 3, 0, 1, 1 }, player.slots[0]);
        assertEquals(3, player.equipped[14]);
        assertEquals(8, hero.stats[10]);
        assertEquals(1, player.owned[2]);
        assertEquals(0, forge.pending);

        // Forging again with no ember left is refused, and no gold is taken.
        Game.press(-5, -5);
        assertEquals(Game.engine.texts[87], Game.popup());
        assertEquals(120, player.gold);

        // the charmed coat: its base leaves the bag and the new coat enters it
        player.bag.removeAllElements();
        player.bag.addElement(new byte[] { 1, 0, 1, 1 });
        player.stacks[8] = new byte[] { 8, 8, 1, 10 };
        player.stacks[9] = new byte[] { 9, 9, 2, 10 };
        // 10 gold is too little and is refused; 70 pays exactly and leaves 0.
        player.gold = 10;
        Game.press(-7, -4, -5, -5);
        assertEquals(Game.engine.texts[85], Game.popup());
        player.gold = 70;
        Game.press(-5);
        assertEquals(Game.engine.texts[88], Game.popup());
        assertEquals(0, player.gold);
        assertEquals(1, player.bag.size());
        assertArrayEquals(new byte[] { 3, 0, 1, 1 }, (byte[]) player.bag.elementAt(0));
        assertEquals(0, player.stacks[9][2]);
        // The bonus stays 8 because the new coat goes to the bag, not to a slot.
        assertEquals(8, hero.stats[10]);
    }
}
