package jdev;

import java.util.Vector;

/**
 * What the player holds: gold, the bag, the stacks, the equipped slots.
 */
final class Player
{
    int gold;
    short capacity;
    // entries on the sell page, set when it loads
    byte used;
    // byte[4] entries: id, quality, quantity, level
    Vector bag = new Vector();
    // stacks by id, the same four fields, level above 9
    byte[][] stacks = new byte[16][4];
    byte[] owned = new byte[16];
    // six slots, the item id stored plus one
    byte[][] slots = new byte[6][];
    // the slots mirrored from 14
    byte[] equipped = new byte[20];

    Player(String[][] start)
    {
        gold = GameScreen.readText(start, 0, 0, 0, null, false);
        capacity = (short) GameScreen.readText(start, 0, 1, 0, null, false);
        for (int i = 0; i < start[1].length; i++)
        {
            bag.addElement(GameScreen.toBytes(start[1][i]));
        }
        for (int i = 0; i < start[2].length; i++)
        {
            byte[] stack = GameScreen.toBytes(start[2][i]);
            // The id in the record picks the slot, so an id above 15 throws.
            stacks[stack[0]] = stack;
        }
        for (int i = 0; i < 6; i++)
        {
            slots[i] = GameScreen.toBytes(start[3][i]);
            // The equipped mirror holds exactly what the slot record starts with.
            equipped[14 + i] = slots[i][0];
        }
    }

    /**
     * Room for qty more bag entries, or for a stack: one that is held already takes more.
     */
    boolean canAdd(int id, int level, int qty, boolean quiet)
    {
        // A stackable item already held joins its stack and takes no new entry, whatever qty is.
        if (level > 9 && stacks[id][2] > 0)
        {
            return true;
        }
        int entries = bag.size();
        // Every stack that is not empty counts as one entry against capacity.
        for (int i = 0; i < stacks.length; i++)
        {
            if (stacks[i][2] > 0)
            {
                entries++;
            }
        }
        // For example, capacity 10 with 7 in the bag and 2 stacks leaves room for qty 1 only.
        return entries + qty <= capacity;
    }
}
