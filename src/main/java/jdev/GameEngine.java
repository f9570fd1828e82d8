package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game state: texts, quests, the player, the units of the field and the effects that play
 * on it.
 */
public class GameEngine
{
    // down, left, up, right: odd directions are horizontal
    static byte[][] directionOffsets = { { 0, 1 }, { -1, 0 }, { 0, -1 }, { 1, 0 } };

    /**
     * Unit 0 of units is always the hero: keys, casting and the hud read it from there.
     */
    GameScreen gameScreen;
    String[] texts;
    // quests: state (0 open or declined, 1 accepted, 2 done), type, target, required, progress
    byte[][] quests;
    // -1, or the quest being offered
    short selectedQuest = -1;
    // ShopScreen's first page: 0 shop, 1 skill shop
    byte startPage;
    int dirtyFlags;
    int[] animTick = new int[1];
    Player player;
    byte[] hints = new byte[4];
    // freeze and stun lengths in ticks, before the skill level adds 5 a level
    byte[] effectDurations = { 20, 15, 25 };
    Effects effects = new Effects();
    Vector units = new Vector();
    // [6], [7] add to world coordinates when drawing
    short[] viewOffsets = new short[8];
    WeaponFx weaponFx = new WeaponFx();
    boolean hpBarShown;
    Hud hud = new Hud();

    /**
     * Text records missing from the table stay null in texts.
     */
    GameEngine(GameScreen screen)
    {
        gameScreen = screen;
        String[][] table = GameScreen.loadTable("texts");
        texts = new String[table.length];
        for (int i = 0; i < table.length; i++)
        {
            if (table[i] != null)
            {
                texts[i] = table[i][0];
            }
        }
        table = GameScreen.loadTable("quests");
        quests = new byte[table.length][];
        for (int i = 0; i < table.length; i++)
        {
            // Each quest is a comma list cut to bytes, so its values must lie in -128 to 127.
            quests[i] = GameScreen.toBytes(table[i][0]);
        }
        player = new Player(GameScreen.loadTable("player"));
        table = GameScreen.loadTable("units");
        for (int i = 0; i < table.length; i++)
        {
            units.addElement(new Unit(this, table[i]));
        }
    }

    /**
     * Bag entries of that id, plus the equipped slots when asked; with inBag false the stack
     * count.
     */
    int displayValue(int id, boolean inBag, boolean withSlots)
    {
        if (!inBag)
        {
            // With inBag false the id is an index into player.stacks, not a bag id.
            return player.stacks[id][2];
        }
        int n = 0;
        for (int i = 0; i < player.bag.size(); i++)
        {
            if (((byte[]) player.bag.elementAt(i))[0] == id)
            {
                n++;
            }
        }
        for (int i = 0; withSlots && i < 6; i++)
        {
            // Slots hold id + 1, so an empty slot (0) gives -1 and never matches an id of 0 or
            // more.
            if (player.slots[i][0] - 1 == id)
            {
                n++;
            }
        }
        return n;
    }

    /**
     * The first active unit other than self whose body meets the w by h box at x, y (centred
     * on x with mode bit 1, on y with bit 2), of the other side when foesOnly, not yet hit by fx.
     */
    Unit findUnitAt(short x, short y, int w, int h, Unit self, boolean foesOnly, SkillEffect fx, int mode)
    {
        // With mode 3, x 100, y 50 and a 20 by 10 box, the box runs from 90, 45 to 110, 55.
        short left = (short) ((mode & 1) != 0 ? x - w / 2 : x);
        short top = (short) ((mode & 2) != 0 ? y - h / 2 : y);
        short[] rect = { left, top, (short) (left + w), (short) (top + h) };
        for (int i = 0; i < units.size(); i++)
        {
            Unit unit = (Unit) units.elementAt(i);
            // A null self skips the side test. attrs[41] holds the id of the last effect that hit
            // the unit, so one effect hits a unit at most once.
            if (unit != self && unit.active && !unit.isDying(true)
                    && (!foesOnly || self == null || (unit.attrs[13] == 1) != (self.attrs[13] == 1))
                    && (fx == null || unit.attrs[41] != fx.states[13]) && unit.intersects(rect))
            {
                return unit;
            }
        }
        return null;
    }

    short[] step(int x, int y, int speed, int dir)
    {
        // From 10, 10 at speed 4 in direction 3 this gives 14, 10; the short cast wraps past
        // 32767.
        return new short[] { (short) (x + directionOffsets[dir][0] * speed), (short) (y + directionOffsets[dir][1] * speed) };
    }

    // 16-pixel tiles
    short[] toTile(int x, int y, short[] out, boolean floor)
    {
        if (out == null)
        {
            out = new short[2];
        }
        // The shift rounds down, so 37 gives tile 2 and -1 gives tile -1.
        out[0] = (short) (x >> 4);
        out[1] = (short) (y >> 4);
        return out;
    }

    /**
     * Field keys: arrows and 2468 face and step, 5 or Enter casts, * and # choose the skill, 0
     * asks for a quest, the left soft key opens the game menu and the right one quits.
     */
    void keyPressed(int key)
    {
        Unit hero = (Unit) units.elementAt(0);
        // The arrow codes -2, -3, -1, -4 and the keys 8, 4, 2, 6 map to down, left, up, right in
        // directionOffsets order.
        int dir = (key == -2 || key == '8') ? 0 : (key == -3 || key == '4') ? 1
                : (key == -1 || key == '2') ? 2 : (key == -4 || key == '6') ? 3 : -1;
        if (dir != -1)
        {
            // The hero faces the new way before moving; attrs[22] is the step in pixels.
            hero.attrs[9] = (byte) dir;
            short[] feet = step(hero.stats[0], hero.stats[1], hero.attrs[22], dir);
            hero.stats[0] = feet[0];
            hero.stats[1] = feet[1];
            feet = toTile(feet[0], feet[1], null, true);
            // The tile is kept as a byte, so only tiles up to 127 keep their value.
            hero.attrs[0] = (byte) feet[0];
            hero.attrs[1] = (byte) feet[1];
            return;
        }
        switch (key)
        {
        case -5:
        case '5':
            // Casting needs attrs[23] at 0; it is then reset to attrs[21].
            if (hero.attrs[23] == 0)
            {
                byte[] skill = hero.skills[hero.attrs[44]];
                hero.attrs[42] = skill[4];
                hero.attrs[23] = hero.attrs[21];
                effects.spawn(hero.stats[0], hero.stats[1], hero.attrs[9], skill[3], 1, hero);
            }
            break;
        case '*':
        case '#':
            int s = hero.attrs[44];
            do
            {
                // Adding length - 1 steps back without going negative: with 4 skills, * from 0
                // gives 3. The loop ends as long as one skill is not null.
                s = (s + (key == '#' ? 1 : hero.skills.length - 1)) % hero.skills.length;
            }
            while (hero.skills[s] == null);
            hero.attrs[44] = (byte) s;
            break;
        case '0':
            // Only the first quest in state 0 is offered; with none, texts[98] pops up.
            for (short q = 0; q < quests.length; q++)
            {
                if (quests[q][0] == 0)
                {
                    selectedQuest = q;
                    gameScreen.list = new ScrollListScreen(this);
                    return;
                }
            }
            Popup.get(this).show(texts[98], null, 2);
            break;
        // -21 and -22 are the soft keys as GameScreen renames them.
        case -21:
            selectedQuest = -1;
            gameScreen.list = new ScrollListScreen(this);
            break;
        case -22:
            CatMID.quit();
            break;
        }
    }

    /**
     * One field tick: effects, units, the hud bar and weaponFx.
     */
    void update()
    {
        effects.update();
        for (int i = 0; i < units.size(); i++)
        {
            ((Unit) units.elementAt(i)).update(this);
        }
        // barTimer counts down only while the bar is shown.
        if (hpBarShown && --hud.barTimer <= 0)
        {
            hpBarShown = false;
        }
        Unit hero = (Unit) units.elementAt(0);
        if (weaponFx.trigger != 0)
        {
            // Cleared before setAction, so each trigger plays the action once.
            weaponFx.trigger = 0;
            hero.setAction(hero.attrs[9], hero.attrs[9], weaponFx.action);
        }
        if (weaponFx.animation > 0)
        {
            weaponFx.animation--;
        }
    }

    void paint(Graphics g)
    {
        g.setColor(0x2E5A1E);
        g.fillRect(0, 0, GameScreen.SCR_W, GameScreen.SCR_H);
        // a running animation shakes the field
        short[] dm = weaponFx.animation > 0 ? new short[] { (short) (weaponFx.animation % 2 * 4 - 2), 0 } : null;
        for (int i = 0; i < units.size(); i++)
        {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.active)
            {
                unit.paint(g, this, dm);
            }
        }
        effects.paint(g, dm);
        Unit hero = (Unit) units.elementAt(0);
        int textY = GameScreen.SCR_H - gameScreen.lineHeight - 2;
        GameScreen.drawOutlinedText(player.gold + texts[41], 4, textY, g, 0xFFE161, 0x383838);
        String[] name = { "" };
        GameScreen.readText(gameScreen.skillText, hero.attrs[44], 0, 0, name, false);
        GameScreen.drawOutlinedText(name[0], GameScreen.SCR_W / 2, textY, g, 0xFFFFFF, 0x383838);
        if (hpBarShown)
        {
            // the foe HP bar: name, level and HP of the last foe hit
            GameScreen.drawOutlinedText(texts[hud.barValues[2]] + " Lv" + hud.barValues[4], 70, 2, g, 0xFFFFFF, 0x383838);
            g.setColor(0x383838);
            g.fillRect(70, 4 + gameScreen.lineHeight, 100, 6);
            g.setColor(0xE03020);
            // barValues[0] must not be 0 here. 30 HP of 120 fills 25 of the 100 pixels.
            g.fillRect(70, 4 + gameScreen.lineHeight, 100 * hud.barValues[1] / hud.barValues[0], 6);
        }
        // Every field paint clears all dirty flags.
        dirtyFlags = 0;
    }

    /**
     * The pool of skill effects: spawn starts free ones, each tick updates and paints them all.
     */
    final class Effects
    {
        SkillEffect[] pool = new SkillEffect[8];
        private byte nextId;

        Effects()
        {
            for (int i = 0; i < pool.length; i++)
            {
                pool[i] = new SkillEffect(GameEngine.this);
            }
        }

        /**
         * Starts n effects of the skill at x, y in direction dir, each with a new effect id.
         */
        void spawn(int x, int y, int dir, int skill, int n, Unit caster)
        {
            String[][] table = gameScreen.skillText;
            short[] sets = GameScreen.toShorts(table[skill][4]);
            short[][] frames = new short[sets.length][];
            for (int i = 0; i < sets.length; i++)
            {
                frames[i] = (short[]) gameScreen.frameSets.elementAt(sets[i]);
            }
            // motion delay, speed, and the moving effect's hit width and height
            short[] f = GameScreen.toShorts(table[skill][5]);
            // f[0] takes bits 0 to 9, f[1] from bit 10, f[2] from 16, f[3] from 24; larger values
            // spill into the next. 3, 2, 16, 8 packs to 0x08100803.
            int flags = f[0] | f[1] << 10 | f[2] << 16 | f[3] << 24;
            int type = GameScreen.readText(table, skill, 3, 0, null, false);
            for (int i = 0; i < pool.length && n > 0; i++)
            {
                // states[3] of -1 marks a free effect; when fewer than n are free the rest are not
                // started.
                if (pool[i].states[3] == -1)
                {
                    // ids run 1 to 127; 0 is a unit that no effect has hit
                    nextId = (byte) (nextId % 127 + 1);
                    pool[i].start(x, y, frames, flags, type, dir, skill, caster, nextId);
                    n--;
                }
            }
        }

        void update()
        {
            for (int i = 0; i < pool.length; i++)
            {
                pool[i].update();
            }
        }

        void paint(Graphics g, short[] dm)
        {
            for (int i = 0; i < pool.length; i++)
            {
                pool[i].paint(g, dm);
            }
        }
    }

    static final class Hud
    {
        int barTimer;
        // max HP, HP, name, side id, level
        short[] barValues = new short[5];
    }

    /**
     * Read by the field: a trigger plays the hero's action once, animation counts down as a
     * shake, active holds the hero's action while a weapon effect plays.
     */
    static final class WeaponFx
    {
        boolean active;
        int trigger, action, animation;
    }
}
