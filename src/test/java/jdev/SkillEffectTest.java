/*
 * Casts the hero's skills on one running field by setting the current skill and pressing fire. It
 * then ticks the game to check damage, status timers, the HP bar and where each pooled effect
 * starts and when it ends. Before each test, 200 ticks let earlier effects, actions and timers run
 * down, and the foes are moved off to y 310.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SkillEffectTest
{
    private Unit hero;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
    }

    // the hero at 120,250 facing up, the foes behind him
    @Before
    public void clearField()
    {
        hero = Game.unit(0);
        Game.ticks(200);
        for (int i = 1; i < 4; i++)
        {
            Game.unit(i).stats[0] = (short) (i * 60);
            Game.unit(i).stats[1] = 310;
        }
        hero.stats[0] = 120;
        hero.stats[1] = 250;
        hero.attrs[9] = 2;
    }

    private SkillEffect cast(int skill)
    {
        hero.attrs[44] = (byte) skill;
        Game.press(-5);
        for (int i = 0; i < 8; i++)
        {
            // A states[3] of -1 marks a free pool slot, so the first other slot is the effect just
            // cast; null means nothing was cast.
            if (Game.engine.effects.pool[i].states[3] != -1)
            {
                return Game.engine.effects.pool[i];
            }
        }
        return null;
    }

    private static void assertEnds(SkillEffect effect, int ticks)
    {
        Game.ticks(ticks);
        assertEquals(-1, effect.states[3]);
    }

    @Test
    public void castHitsAFoeOncePerEffectWithItsBar()
    {
        Unit golem = Game.unit(2);
        golem.stats[0] = 120;
        golem.stats[1] = 225;
        // The '#' key makes skill 2 the current one.
        Game.press('#');
        assertEquals(2, hero.attrs[44]);
        SkillEffect slash = cast(2);
        // (18 + 0) * (10 + 2 * 3 + 2) / 10 = 32, less the golem's defence stats[12] of 6
        assertEnds(slash, 12);
        // 200 - 26 = 174, and the same 26 is the golem's first damage number.
        assertEquals(200 - 26, golem.stats[3]);
        assertEquals(26, ((short[]) golem.damagePopups.elementAt(0))[0]);
        assertTrue(Game.engine.hpBarShown);
        assertArrayEquals(new short[] { 200, 174, 18, 3, 3 }, Game.engine.hud.barValues);
        // kind 10 keeps its action
        assertEquals(0, golem.attrs[6]);
        Game.ticks(30);
        assertFalse(Game.engine.hpBarShown);
        // After 30 more ticks the bar has hidden and each damage number has timed out.
        assertEquals(0, golem.damagePopups.size());

        // a defence above the damage takes nothing off, and adds nothing
        golem.stats[12] = 100;
        assertEnds(cast(2), 12);
        assertEquals(174, golem.stats[3]);
        golem.stats[12] = 6;

        // at 0 HP it plays its hit action, is no longer hit and leaves the field
        golem.stats[3] = 10;
        cast(2);
        Game.ticks(4);
        assertEquals(0, golem.stats[3]);
        assertEquals(8, golem.attrs[6]);
        // At 0 HP the golem is skipped by findUnitAt at its old spot.
        assertNull(Game.engine.findUnitAt((short) 120, (short) 215, 4, 4, hero, true, null, 3));
        Game.ticks(10);
        // Ten more ticks finish the 8-tick hit action, and then update marks the golem inactive.
        assertFalse(golem.active);
    }

    @Test
    public void movingEffectStopsOnAFoeOrAtItsRange()
    {
        Unit slime = Game.unit(1);
        slime.stats[0] = 120;
        slime.stats[1] = 150;
        SkillEffect bolt = cast(1);
        assertEnds(bolt, 30);
        // (20 + 0) * 18 / 10 = 36, less 4; a kind 8 foe freezes
        assertEquals(120 - 32, slime.stats[3]);
        assertTrue(slime.timers[9] > 0 && slime.timers[9] < 20);

        // With the slime moved back off the path, the next bolt meets no foe and runs to its
        // range.
        slime.stats[1] = 310;
        Game.ticks(10);
        bolt = cast(1);
        Game.ticks(71);
        // The bolt is still live after 71 ticks and gone 2 ticks later.
        assertTrue(bolt.states[3] != -1);
        assertEnds(bolt, 2);
        assertEquals(72, bolt.coords[3]);
    }

    @Test
    public void stationaryEffectsStartOffsetAndEnd()
    {
        // strike: 60 pixels out and half the height, set 1 facing up
        SkillEffect strike = cast(3);
        assertEquals(250 - 60 - 12, strike.coords[1]);
        assertEquals(1, strike.states[3]);
        assertEnds(strike, 9);

        // aura facing left: a third of the height up, half the width out, repeated twice
        hero.attrs[9] = 1;
        Game.ticks(10);
        SkillEffect aura = cast(5);
        // 120 - 8 = 112: half the width out to the left.
        assertEquals(112, aura.coords[0]);
        assertEquals(250 - 8, aura.coords[1]);
        assertEquals(1, aura.states[3]);
        Game.ticks(9);
        // Repeats left drop from 1 to 0 as the aura plays again.
        assertEquals(1, hero.attrs[42]);
        Game.ticks(18);
        assertEquals(0, hero.attrs[42]);
        // After the last repeat, every pool slot is free again.
        for (int i = 0; i < 8; i++)
        {
            assertEquals(-1, Game.engine.effects.pool[i].states[3]);
        }
    }

    @Test
    public void hasteHalvesTheCastDelayUntilItRunsOut()
    {
        SkillEffect haste = cast(7);
        // Haste halves the cast delay from 8 to 4 and runs for 60 ticks.
        assertEquals(4, hero.attrs[21]);
        assertEquals(60, hero.timers[8]);
        assertEnds(haste, 8);
        Game.ticks(51);
        assertEquals(4, hero.attrs[21]);
        Game.ticks(1);
        // On the 60th tick after the cast, the haste timer reaches 0 and update restores the base
        // delay of 8.
        assertEquals(8, hero.attrs[21]);
    }
}
