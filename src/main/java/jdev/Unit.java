package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit of the field: the hero (side 1) or a foe.
 */
final class Unit
{
    // 0 x and 1 y of the feet, 3 HP, 5 max HP, 7-9 attack by element, 10-11 bonuses, 9 and 12
    // defences, 13 last damage
    short[] stats = new short[14];
    // 0-1 tile, 5 name, 6 action, 7 its ticks left, 9 facing, 10 kind, 13 side, 21/22 cast delay
    // and step now, 23 ticks to the next cast, 24 level, 31/32 their base, 39 alert, 41 last
    // effect id, 42 repeats left, 44 current skill
    byte[] attrs = new byte[45];
    // 8 haste, 9 freeze, 10 stun
    byte[] timers = new byte[11];
    // by skill id: element, level, -, skill it spawns, repeats, scaling %
    byte[][] skills = new byte[16][];
    short width, height;
    boolean active = true;
    // frame ids by action
    short[] sprite;
    // short[] {damage, ticks left, rise}
    Vector damagePopups = new Vector();

    /**
     * From a record of units.txt: name, kind, side, x,y, width,height, HP, stats 7 to 12,
     * sprite set, cast delay,step, level, then the skills as id,element,level,-,spawn,repeats,%.
     */
    Unit(GameEngine engine, String[] f)
    {
        attrs[5] = (byte) Integer.parseInt(f[0]);
        attrs[10] = (byte) Integer.parseInt(f[1]);
        attrs[13] = (byte) Integer.parseInt(f[2]);
        short[] values = GameScreen.toShorts(f[3]);
        stats[0] = values[0];
        stats[1] = values[1];
        // The feet are copied first, because values is then read back as the tile.
        engine.toTile(stats[0], stats[1], values, true);
        attrs[0] = (byte) values[0];
        attrs[1] = (byte) values[1];
        values = GameScreen.toShorts(f[4]);
        width = values[0];
        height = values[1];
        // A unit starts at full HP.
        stats[3] = stats[5] = Short.parseShort(f[5]);
        // Six values fill stats 7 to 12.
        System.arraycopy(GameScreen.toShorts(f[6]), 0, stats, 7, 6);
        sprite = (short[]) engine.gameScreen.frameSets.elementAt(Integer.parseInt(f[7]));
        values = GameScreen.toShorts(f[8]);
        // 31 and 32 keep the base, so haste can be undone when it ends.
        attrs[21] = attrs[31] = (byte) values[0];
        attrs[22] = attrs[32] = (byte) values[1];
        attrs[24] = (byte) Integer.parseInt(f[9]);
        for (int i = 10; i < f.length; i++)
        {
            byte[] skill = GameScreen.toBytes(f[i]);
            // The record's first byte is the skill id and picks the slot; the six after it are
            // kept.
            skills[skill[0]] = new byte[6];
            System.arraycopy(skill, 1, skills[skill[0]], 0, 6);
            // The first skill listed becomes the current one; if its id is 0, the next one takes
            // over.
            if (attrs[44] == 0)
            {
                attrs[44] = skill[0];
            }
        }
        // Units start facing 2, which the tests treat as up.
        attrs[9] = 2;
    }

    /**
     * At 0 HP; with anyway false only once its last action has played.
     */
    boolean isDying(boolean anyway)
    {
        return stats[3] <= 0 && (anyway || attrs[7] == 0);
    }

    // rect: left, top, right, bottom; the body stands on the feet
    boolean intersects(short[] rect)
    {
        // Width is centred on the feet and height rises above them; touching edges count as a hit.
        return rect[0] <= stats[0] + width / 2 && rect[2] >= stats[0] - width / 2
                && rect[1] <= stats[1] && rect[3] >= stats[1] - height;
    }

    /**
     * From the attacker's tile: out[0], out[1] the tile distance, out[4] the direction towards it.
     */
    void computeHit(byte[] out, byte tileX, byte tileY)
    {
        out[0] = (byte) (tileX - attrs[0]);
        out[1] = (byte) (tileY - attrs[1]);
        // When both share a tile, the unit keeps its facing.
        if (out[0] == 0 && out[1] == 0)
        {
            out[4] = attrs[9];
        }
        else if (Math.abs(out[0]) > Math.abs(out[1]))
        {
            out[4] = (byte) (out[0] < 0 ? 1 : 3);
        }
        else
        {
            out[4] = (byte) (out[1] < 0 ? 2 : 0);
        }
    }

    /**
     * Faces face and plays action for 8 ticks; the hit action (8) pushes the unit 4 pixels away
     * from direction from.
     */
    void setAction(byte face, byte from, int action)
    {
        attrs[9] = face;
        attrs[6] = (byte) action;
        attrs[7] = 8;
        if (action == 8)
        {
            // The unit moves opposite to from's offset: 4 pixels on each axis that offset uses.
            stats[0] -= GameEngine.directionOffsets[from][0] * 4;
            stats[1] -= GameEngine.directionOffsets[from][1] * 4;
        }
    }

    /**
     * One tick: status timers, the cast delay, the action, the damage numbers; a unit whose HP
     * ran out leaves the field once its hit action has played.
     */
    void update(GameEngine engine)
    {
        // Haste ends on the tick its timer reaches 0, restoring the base delay and step.
        if (timers[8] > 0 && --timers[8] == 0)
        {
            attrs[21] = attrs[31];
            attrs[22] = attrs[32];
        }
        if (timers[9] > 0)
        {
            timers[9]--;
        }
        if (timers[10] > 0)
        {
            timers[10]--;
        }
        if (attrs[23] > 0)
        {
            attrs[23]--;
        }
        // the hero holds its action while a weapon effect plays
        if (attrs[7] > 0 && !(attrs[13] == 1 && engine.weaponFx.active) && --attrs[7] == 0)
        {
            // The action falls back to 0 on the tick its count runs out.
            attrs[6] = 0;
        }
        // The loop runs backwards so that removing an element skips none.
        for (int i = damagePopups.size() - 1; i >= 0; i--)
        {
            short[] popup = (short[]) damagePopups.elementAt(i);
            // The rise grows each tick while the number is shown, lifting it on screen.
            popup[2]++;
            if (--popup[1] <= 0)
            {
                damagePopups.removeElementAt(i);
            }
        }
        // With anyway false, the unit stays active until its last action has played out.
        if (isDying(false))
        {
            active = false;
        }
    }

    void paint(Graphics g, GameEngine engine, short[] dm)
    {
        int x = stats[0] + engine.viewOffsets[6];
        int y = stats[1] + engine.viewOffsets[7];
        engine.gameScreen.drawSprite(g, sprite, x, y, attrs[6], -1, dm);
        // a mark on the side it faces
        g.setColor(0xFFFFFF);
        // The mark sits half the body out from the centre, in the facing direction.
        g.fillRect(x - 2 + GameEngine.directionOffsets[attrs[9]][0] * width / 2,
                y - height / 2 - 2 + GameEngine.directionOffsets[attrs[9]][1] * height / 2, 4, 4);
        for (int i = 0; i < damagePopups.size(); i++)
        {
            short[] popup = (short[]) damagePopups.elementAt(i);
            GameScreen.drawOutlinedText(String.valueOf(popup[0]), x - 6, y - height - 14 - popup[2], g, 0xFFFFFF, 0xAA0000);
        }
    }
}
