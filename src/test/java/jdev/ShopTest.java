package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
    }

    // from the field: the game menu, 9 to the shop, then Buy (0) or Sell (1)
    private static ListScreen open(int entry)
    {
        // Clearing the list makes the menu open from the field, whatever an earlier test left
        // open.
        Game.screen.list = null;
        Game.press(-6, '9');
        for (int i = 0; i < entry; i++)
        {
            Game.press(-2);
        }
        Game.press(-5);
        return Game.screen.list;
    }

    @Test
    public void buysItemsAndStacksAndRefuses()
    {
        Player player = Game.engine.player;
        player.gold = 300;
        ListScreen shop = open(0);
        assertEquals(2, shop.page);
        // The list has 9 more cells than the stock; the extra cells are padding.
        assertEquals(shop.items.length + 9, shop.count);

        // the first confirm opens the detail, the second buys
        int bag = player.bag.size();
        Game.press(-5);
        assertEquals(1, shop.pending);
        Game.press(-5);
        assertEquals(Game.engine.texts[84], Game.popup());
        // The coat costs 60: 300 less 60 leaves 240.
        assertEquals(240, player.gold);
        assertEquals(bag + 1, player.bag.size());
        assertArrayEquals(new byte[] { 0, 0, 1, 1 }, (byte[]) player.bag.lastElement());
        // owned records that item 0 has been held.
        assertEquals(1, player.owned[0]);

        // 9 steps to the iron ore, a stack
        Game.press('9', '9');
        assertEquals(2, shop.cursor);
        assertEquals("Iron Ore", shop.listRows[0]);
        int ore = player.stacks[7][2];
        Game.press(-5);
        assertEquals(Game.engine.texts[84], Game.popup());
        assertEquals(ore + 1, player.stacks[7][2]);
        // The ore costs 10: 240 less 10 leaves 230.
        assertEquals(230, player.gold);

        // a stack that would pass 99 stays as it was and costs nothing
        player.stacks[7][2] = 99;
        Game.press(-5);
        assertEquals(Game.engine.texts[40], Game.popup());
        assertEquals(99, player.stacks[7][2]);
        assertEquals(230, player.gold);

        // 5 gold is too little, so the buy is refused and hint 1 is set.
        player.gold = 5;
        Game.press(-5);
        assertEquals(Game.engine.texts[85], Game.popup());
        assertEquals(1, Game.engine.hints[1]);
        assertEquals(99, player.stacks[7][2]);

        // a full bag takes no new entry
        player.gold = 300;
        // Level 1 never stacks, so this fills the bag until capacity is reached.
        while (player.canAdd(0, 1, 1, false))
        {
            player.bag.addElement(new byte[] { 1, 0, 1, 1 });
        }
        Game.press('9');
        Game.press(-5);
        // The refusal takes no gold.
        assertEquals(Game.engine.texts[39], Game.popup());
        assertEquals(300, player.gold);

        // past the stock, a padding cell closes the detail
        Game.press('9', '9');
        assertEquals(0, shop.pending);
        // Pressing -7 leaves the buy list and returns to page 0.
        Game.press(-7);
        assertEquals(0, shop.page);
    }

    @Test
    public void sellsForHalfPrice()
    {
        Player player = Game.engine.player;
        player.gold = 100;
        player.bag.removeAllElements();
        player.bag.addElement(new byte[] { 1, 0, 1, 1 });
        // An empty ore stack does not show on the sell page.
        player.stacks[7] = new byte[4];
        player.stacks[8] = new byte[] { 8, 8, 2, 10 };
        ListScreen shop = open(1);
        assertEquals(3, shop.page);
        // The sell page holds as many cells as the bag's capacity.
        assertEquals(player.capacity, shop.count);

        // the coat (price 50) is gone once sold, so the detail closes
        Game.press(-5, -5);
        // Half of 50 is 25, so 100 becomes 125.
        assertEquals(Game.engine.texts[86] + 25, Game.popup());
        assertEquals(125, player.gold);
        assertEquals(0, player.bag.size());
        assertEquals(0, shop.pending);

        // one ember (price 25) of two: the stack stays, and so does the detail
        Game.press(-5, -5);
        // Half of 25 rounds down to 12, so 125 becomes 137.
        assertEquals(Game.engine.texts[86] + 12, Game.popup());
        assertEquals(137, player.gold);
        assertEquals(1, player.stacks[8][2]);
        assertEquals(1, shop.pending);
    }
}
