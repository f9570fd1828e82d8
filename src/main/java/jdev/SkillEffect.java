/*
 * Runs one skill effect from launch to end: start places it beside the caster and sets its damage
 * and animation set, update advances it one tick at a time, and paint draws its current frame. The
 * states and coords arrays are shared slot tables read by every method. states[3] serves both as
 * the animation set index and as the live flag, with -1 meaning finished, so update then only
 * cleans up and paint draws nothing. An effect with a step limit in coords[2] travels and strikes
 * the first unit it meets; otherwise it strikes opposing units inside each frame's hit box. Both
 * routes go through applyHit and applyDamage, which lower stats[3] and refresh the HUD bar. start
 * must run before update or paint, since both read frames.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class SkillEffect {
	/**
	 * Slots: 0 and 1 tile position, 2 the value passed to engine.step, 3 animation set or -1, 4
	 * effect type, 5 frame, 8 direction, 10 skill level, 12 caster side, 13 effect id, 14 whether
	 * frame hit boxes apply.
	 */
	protected byte[] states;
	/**
	 * Slots: 0 and 1 pixel position, 2 step limit (0 for effects that stay in place), 3 steps
	 * taken, 4 damage.
	 */
	protected short[] coords;
	private short[][] frames;
	private int flags;
	private GameEngine engine;
	private Unit caster;
	/**
	 * Hit box of the current frame, as x, y, x, y offsets from the position, filled by
	 * loadFrameData part 1.
	 */
	private byte[] hitOffsets;
	/**
	 * Four signed values read from the first frame of set 0 when start runs.
	 */
	protected byte[] params;
	/**
	 * Counts ticks toward the next frame; frameSpeed multiplies the frame delay and is reloaded
	 * for each frame.
	 */
	private byte frameTick;
	private byte frameSpeed;
	public SkillEffect(GameEngine engineRef)
	{
		engine = engineRef;
		// states[3] starts at -1, so a new effect stays inactive until start runs.
		states = new byte[15];
		states[3] = -1;
		frameSpeed = 1;
		hitOffsets = new byte[4];
		params = new byte[4];
		coords = new short[5];
	}

	/**
	 * For types 10 to 18, casterUnit must be non-null, because those cases read its stats and
	 * skills. It is the unit the damage is computed from and the one excluded from hits.
	 */
	final void start(int startX, int startY, short[][] frameData, int effectFlags, int effectType, int direction, int skillId, Unit casterUnit, int effectId) 
	{
		flags = effectFlags;
		frames = frameData;
		caster = casterUnit;
		coords[3] = 0;
		coords[0] = (short)startX;
		coords[1] = (short)startY;
		if (caster != null) {
			states[10] = caster.skills[skillId][1];
		}
		// flags layout as used here: bits 0 to 3 hold the frame delay, bits 10 to 15 the step
		// value, and bits 16 to 23 and 24 to 31 are passed to findUnitAt.
		states[2] = (byte)(flags >> 10 & 63);
		// The direction is kept in states[8]; states[3] also receives it, and types 11 and 16 keep
		// it as their animation set while the other cases replace it.
		states[8] = states[3] = (byte)direction;
		// Skill 80 forces type 80, which never travels, skips frame hit boxes and has zero damage.
		if (skillId == 80)
			states[4] = 80;
		else
			states[4] = (byte)effectType;
		states[5] = 0;
		states[6] = 0;
		states[9] = 1;
		states[7] = 0;
		states[11] = 0;
		states[12] = 0;
		frameTick = 0;
		frameSpeed = 1;
		params[0] = 0;
		params[1] = 0;
		params[2] = 0;
		params[3] = 0;
		states[13] = (byte)effectId;
		states[14] = 1;
		coords[4] = 0;
		// Loads params from the first frame before the type cases move the effect.
		loadFrameData(0, 0, 2);
		
		if (caster != null && caster.attrs[13] == 1)
		{
			// states[12] is 1 when the caster's attrs[13] is 1 and 0 otherwise; frame hits only
			// reach units whose side differs.
			states[12] = 1;
		}
		
		// power is column 2 of row skillId in skillText.
		byte power = (byte)GameScreen.readText(engine.gameScreen.skillText, skillId, 2, 0, null, false);

		switch(states[4]) {
			case 10:
				// Damage is (power + power*(level-1)*skills[5]/100) * (stat + 2*stats[10] +
				// stats[11]) / 10. With power 20, level 3, skills[5] 50 and stats 30, 5, 10: 40 *
				// 50 / 10 = 200. Integer division truncates, and the short cast wraps large
				// results.
				coords[4] = (short)((power+power*(states[10]-1)*caster.skills[skillId][5]/100)*(caster.stats[7+caster.skills[skillId][0]-1]+((caster.stats[10]<<1)+caster.stats[11]))/10);
				// Among these cases only type 10 sets a nonzero step limit, so it is the one that
				// travels, for up to 72 steps.
				coords[2] = 72;
				states[7] = 0;
				
				if (states[8] % 2 != 0) {
					// Odd directions lift the start point by a third of the caster's height; for
					// example, a height of 30 lifts it by 10.
					coords[1] -= caster.height/3;
				}

				// The start moves half the caster's size along the direction; for example, offset
				// 1 and width 24 add 12, and direction 0 skips the vertical part.
				coords[0] += GameEngine.directionOffsets[states[8]][0]*caster.width/2;
				if (states[8] != 0) {
					coords[1] += GameEngine.directionOffsets[states[8]][1]*caster.height/2;
				}
				states[3] = 0;
				states[11] = 1;
				break;
			case 11:
				coords[4] = (short)((power+power*(states[10]-1)*caster.skills[skillId][5]/100)*(caster.stats[7+caster.skills[skillId][0]-1]+((caster.stats[10]<<1)+caster.stats[11]))/10);
				coords[2] = 0;
				states[7] = 0;

				coords[0] += GameEngine.directionOffsets[states[8]][0]*caster.width/2;
				if (states[8] != 0) {
					coords[1] += GameEngine.directionOffsets[states[8]][1]*caster.height/2;
				}
				states[11] = 1;
				break;
			case 12:
				coords[4] = (short)((power+power*(states[10]-1)*caster.skills[skillId][5]/100)*(caster.stats[7+caster.skills[skillId][0]-1]+((caster.stats[10]<<1)+caster.stats[11]))/10);
				coords[2] = 0;
				states[7] = 0;

				// Types 12 and 13 appear 60 pixels away along the direction, before the same
				// half-size shift.
				coords[0] += GameEngine.directionOffsets[states[8]][0]*60;
				coords[1] += GameEngine.directionOffsets[states[8]][1]*60;
				
				coords[0] += GameEngine.directionOffsets[states[8]][0]*caster.width/2;
				if (states[8] != 0) {
					coords[1] += GameEngine.directionOffsets[states[8]][1]*caster.height/2;
				}

				// Type 12 uses animation set 0 for directions 0 and 1 and set 1 for the others.
				if (states[3] < 2)
				{
					states[3] = 0;
				}
				else{
					states[3] = 1;
				}
				states[11] = 0;
				break;
			case 13:
				coords[4] = (short)((power+power*(states[10]-1)*caster.skills[skillId][5]/100)*(caster.stats[7+caster.skills[skillId][0]-1]+((caster.stats[10]<<1)+caster.stats[11]))/10);
				coords[2] = 0;
				states[7] = 0;

				coords[0] += GameEngine.directionOffsets[states[8]][0]*60;
				coords[1] += GameEngine.directionOffsets[states[8]][1]*60;
				
				coords[0] += GameEngine.directionOffsets[states[8]][0]*caster.width/2;
				if (states[8] != 0) {
					coords[1] += GameEngine.directionOffsets[states[8]][1]*caster.height/2;
				}

				states[3] = 0;
				states[11] = 0;
				break;
			case 16:
				if (states[8] % 2 != 0) {
					coords[1] -= caster.height/3;
				}
				coords[2] = 0;
				states[7] = 0;

				coords[0] += GameEngine.directionOffsets[states[8]][0]*caster.width/2;
				if (states[8] != 0) {
					coords[1] += GameEngine.directionOffsets[states[8]][1]*caster.height/2;
				}
				states[11] = 1;
				// Type 16 has no damage, and states[14] 0 keeps its frames from hitting units.
				states[14] = 0;
				break;
			case 17:
				coords[2] = 0;
				states[7] = 0;
				states[3] = 0;
				states[11] = 0;
				coords[4] = (short)((power+power*(states[10]-1)*caster.skills[skillId][5]/100)*(caster.stats[7+caster.skills[skillId][0]-1]+((caster.stats[10]<<1)+caster.stats[11]))/10);
				// Type 17 turns on weaponFx with trigger 1 and action 6 as soon as it launches.
				engine.weaponFx.active = true;
				engine.weaponFx.trigger = 1;
				engine.weaponFx.action = 6;
				break;
			case 18:
				coords[2] = 0;
				states[7] = 0;
				
				states[14] = 0;
				states[3] = 0;
				
				// Type 18 deals no damage; it sets timers[8] to the level-scaled power, so power
				// 20, level 3 and skills[5] 50 give 20 + 20 = 40, and the byte cast wraps values
				// above 127.
				caster.attrs[21] = (byte)(caster.attrs[31]/2);
				caster.attrs[22] = caster.attrs[32];
				caster.timers[8] = (byte) (power+power*(states[10]-1)*caster.skills[skillId][5]/100);
				break;
			case 80:
				coords[2] = 0;
				states[7] = 0;
				states[3] = 0;
				states[14] = 0;
				break;
			}
			
		short[] coordinates;
		// The tile position is derived from the final pixel position.
		coordinates = engine.toTile(coords[0], coords[1], null, true);
		states[0] = (byte)coordinates[0];
		states[1] = (byte)coordinates[1];
	}

	final void update()
	{
		short[] coordinates;
		
		// Once finished, every call drops the caster reference and sets dirty bit 2.
		if (states[3] == -1)
		{				
			caster = null;
			engine.dirtyFlags |= 2;
			return;
		}
		else{
			int wrapped = 0;
			if (states[3] >= 0 && frames != null) {
				frameTick++;
				// frameTick wraps at 126 so the byte stays in range.
				frameTick %= 126;
				int delay;
				int frameCount;
				// advance one frame every (delay * frameSpeed) ticks; delays below 2 advance every tick
				if ((delay = flags & 15) < 2 || frameTick % (delay*frameSpeed) == 0) {
					frameTick = 0;
					// For example, delay 3 with frameSpeed 2 advances every 6 ticks; after the
					// set's last frame the index returns to 0, and wrapped records this for the
					// end checks below.
					frameCount = frames[states[3]].length;
					if(states[5] + 1 < frameCount)
					{
						states[5]++;
					}
					else {
						states[5] = 0;
						wrapped = 1;
					}
					// Part 0 reloads frameSpeed for the new frame, so each frame can set its own
					// duration.
					loadFrameData(states[3], states[5], 0);
					engine.dirtyFlags |= 1;
				
				}
			}

				// An effect on its last animation set with states[7] 1 ends once that set wraps.
				if (states[3] == frames.length - 1 && states[7] == 1){
				if (wrapped != 0){
					engine.dirtyFlags |= 2;
					states[3] = -1;
					return;
				}
			}
			else {
				// moving effect: step along its direction until it reaches a unit
				if (coords[2] != 0) {
					// Ends once coords[3], advanced on each step, reaches the limit in coords[2].
					if (coords[3] < coords[2])
					{
						coords[3]++;
						// engine.step gives the next position and findUnitAt looks for a unit
						// there; the effect moves only when none is found.
						coordinates = engine.step(coords[0], coords[1], states[2], states[8]);
						Unit hitunit = engine.findUnitAt(coordinates[0], coordinates[1], flags >> 16 & 0xFF, flags >>> 24, caster, true, this, 3);
						if (hitunit != null && hitunit != caster) {
							// For type 10, applyHit ends the effect on the first hit.
							applyHit(hitunit);
						} else if (hitunit != null){
							// Meeting its own caster ends the effect with no hit.
							states[3] = -1;							
						}
						
						if (hitunit == null) {
							coords[0] = coordinates[0];
							coords[1] = coordinates[1];
							coordinates = engine.toTile(coords[0], coords[1], null, true);
							states[0] = (byte)coordinates[0];
							states[1] = (byte)coordinates[1];
							engine.dirtyFlags |= 2;
						}
					}
					else {
						// Running out of steps ends the effect.
						states[3] = -1;
					}
				}
				else {
					if (wrapped != 0)
					{
						// While the caster's attrs[42] is above 0, each ending counts it down and
						// calls engine.effects.spawn from the caster's position with skill
						// attrs[44]; applyDamage sets a damaged unit's attrs[42] to 0.
						if (caster != null && caster.attrs[42] > 0)
						{
							caster.attrs[42]--;
							engine.effects.spawn(caster.stats[0], caster.stats[1], caster.attrs[9],caster.skills[caster.attrs[44]][3], 1, caster);
						}
						engine.dirtyFlags |= 2;
						states[3] = -1;
						// Ending also switches off weaponFx, which type 17 switched on at launch.
						engine.weaponFx.active = false;
						return;
					} else if (states[4] == 13 &&  states[5] == 7) {
						// Types 13 and 11 fire weaponFx on frames 7 and 1 respectively.
						engine.weaponFx.trigger = 1;
						engine.weaponFx.action = 4;
					} else if (states[4] == 11 &&  states[5] == 1) {
						engine.weaponFx.trigger = 1;
						engine.weaponFx.action = 6;
					}
					// units of the other side inside this frame's hit box are hit once per effect id
					if (states[4] != 80 && states[14] == 1 && ((loadFrameData(states[3], states[5], 1) >> 1) & 1) == 1) {
						// The box is read fresh for the current frame, and bit 2 of the result
						// shows that the frame has one; its offsets become a rectangle around the
						// effect position.
						short[] attackRect = { 
								(short)(hitOffsets[0] + coords[0]),
								(short)(hitOffsets[1] + coords[1]),
								(short)(hitOffsets[2] + coords[0]),
								(short)(hitOffsets[3] + coords[1]), };
						Unit hitunit;
						boolean teamhit = false;
						for (int ai = 0; ai < engine.units.size(); ai++) {
							hitunit = (Unit)engine.units.elementAt(ai);
							if (hitunit.active && !hitunit.isDying(true)) {
								// teamhit is true when the unit's side flag differs from the
								// caster's side in states[12].
								teamhit = ((hitunit.attrs[13] == 1) ? 1 : 0) != states[12];
								if (teamhit && hitunit.attrs[41] != states[13] && hitunit.intersects(attackRect)) {
									if (hitunit.sprite != null) {
										applyHit(hitunit);
										// Stamping the effect id after applyHit replaces the
										// caster side that applyDamage wrote to attrs[41], so this
										// effect skips the unit on later frames.
										hitunit.attrs[41] = states[13];
									}
								}
							}
						}		
					}
				}
			}
		}
	}
	
	/**
	 * caster must be non-null, since its attrs are read; only hit[4] from computeHit is used, as
	 * the first two arguments of setAction.
	 */
	private void applyHit(Unit hitunit)
	{
		if (hitunit != null) {
			byte[] hit = new byte[5];
			hitunit.computeHit(hit, caster.attrs[0], caster.attrs[1]);
			switch(states[4]) {
			case 10:
				// Types 10, 11 and 17 subtract defence stats[12], while types 12 and 13 use
				// stats[9].
				applyDamage(hitunit, hit[4], hitunit.stats[12]);
				if (hitunit.attrs[10] == 8) {
					// A unit with attrs[10] 8 gets timers[9] set to the base duration plus 5 per
					// level above 1; for example, 20 at level 3 gives 30.
					hitunit.timers[9] = (byte) (engine.effectDurations[0]+ (states[10]-1)*5);
				}
				states[3] = -1;
				break;
			case 11:
				applyDamage(hitunit, hit[4], hitunit.stats[12]);
				break;
			case 12:
				applyDamage(hitunit, hit[4], hitunit.stats[9]);
				break;
			case 13:
				applyDamage(hitunit, hit[4], hitunit.stats[9]);
				if (engine.weaponFx.animation == 0) {
					engine.weaponFx.animation = 3;
				}
				hitunit.timers[10] = (byte) (engine.effectDurations[0] + (states[10]-1)*5);
				// Type 13 marks the unit with the caster's side.
				hitunit.attrs[41] = caster.attrs[13];
				break;
			case 17:
				applyDamage(hitunit, hit[4], hitunit.stats[12]);
				if (hitunit.attrs[10] == 8) {
					hitunit.timers[9] = (byte) (engine.effectDurations[2]+ (states[10]-1)*5);
				}
				break;
			case 80:
				states[3] = -1;
				break;
			}
		}
	}
	
	final void paint(Graphics g, short[] dm) {
		if(states[3] < 0)
			return;

		// The screen position adds viewOffsets[6] and [7], and the frame index is clamped to the
		// set's last frame.
		int pX = coords[0] + engine.viewOffsets[6];
		int pY = coords[1] + engine.viewOffsets[7];
		engine.gameScreen.drawSprite(g, frames[states[3]], pX, pY, Math.min(states[5], frames[states[3]].length - 1), -1, dm);
	}
	
	// returns bit flags: 1 delay read, 2 hit box read, 4 parameters read
	private int loadFrameData(int set, int frame, int part)
	{
		// Every call clears hitOffsets and resets frameSpeed to 1, so parts 1 and 2 also drop a
		// speed loaded earlier by part 0.
		hitOffsets[3] = hitOffsets[2] = hitOffsets[1] = hitOffsets[0] = 0;		
		frameSpeed = 1;
		int info;
		// A frameInfo of -1 means the frame has no data, and 0 is returned.
		if((info = engine.gameScreen.frameInfo(frames[set][frame])) != -1)
		{
			byte result = 0;
			switch(part) {
				case 0: {// delay
					// Bits 26 to 29 hold the speed multiplier.
					frameSpeed = (byte)(info >> 26 & 15);
					result |= 1;
					break;
				}

				case 1: {// rect
					int box;
					if((box = engine.gameScreen.lookupBox((byte)(info >> 13))) != 0) {
						// Each box byte is stored offset by 128, so 120 gives -8 and 144 gives 16;
						// a box value of 0 means none and leaves the offsets at 0.
						hitOffsets[0] = (byte)((box >>> 24) - 128);
						hitOffsets[1] = (byte)((box >> 16) - 128);
						hitOffsets[2] = (byte)((box >> 8) - 128);
						hitOffsets[3] = (byte)(box - 128);
						result |= 2;
					}
					break;
				}

				case 2: {
					int box;
					// params use the box index in the low byte of info, while the hit box uses the
					// byte starting at bit 13.
					if((box = engine.gameScreen.lookupBox((byte)info)) != 0) {
						params[0] = (byte)((box >>> 24) - 128);
						params[1] = (byte)((box >> 16) - 128);
						params[2] = (byte)((box >> 8) - 128);
						params[3] = (byte)(box - 128);
						result |= 4;
					}
					break;
				}
			}
			return result;
		}
		else{
			return 0;
		}
	}
		
	private void applyDamage(Unit unit, byte from, short defense) {
			// The caster's side goes into attrs[41]; frame hits later replace it with the effect
			// id.
			unit.attrs[41] = caster.attrs[13];
			// Damage is the effect's coords[4] minus the given defence, and never below 0.
			unit.stats[13] = (short)Math.max(0, coords[4] - defense);
			// For example, coords[4] 200 against defence 50 leaves 150 in stats[13], and the popup
			// carries it with the length of frame set 1 and a 1.
			short[] popup = {unit.stats[13], (short)((short[])engine.gameScreen.frameSets.elementAt(1)).length, 1};
			unit.damagePopups.addElement(popup);
			if (unit.attrs[10] == 11) {
				unit.attrs[21] = unit.attrs[31];
				unit.attrs[22] = unit.attrs[32];
			}
			// Units with attrs[10] 10 or 13 take damage without being switched to action 8.
			if (unit.attrs[10] != 10 && unit.attrs[10] != 13)
			{
				unit.setAction(from, from, 8);
				unit.attrs[42] = 0;
			}
			if (unit.attrs[39] == 1) {
				unit.attrs[39] = 2;
			}

			// stats[3] drops by the damage and is clamped at 0; reaching 0 forces action 8 even
			// for attrs[10] 10 or 13.
			unit.stats[3] -= unit.stats[13];
			if(unit.stats[3] <= 0)
			{
				unit.stats[3] = 0;
				unit.attrs[42] = 0;
				unit.setAction(from, from, 8);
			}

			// The first such hit fills the bar values and sets barTimer to 30; later hits refresh
			// them only when attrs[13] matches barValues[3].
			if(unit.attrs[13] > 1 )
			{// show the HP bar for this unit
				if(!engine.hpBarShown) {
					engine.hpBarShown = true;
					engine.hud.barTimer = 30;
					engine.hud.barValues[0] = unit.stats[5];
					engine.hud.barValues[1] = unit.stats[3];
					engine.hud.barValues[2] = unit.attrs[5];
					engine.hud.barValues[3] = unit.attrs[13];
					engine.hud.barValues[4] = unit.attrs[24];
				} 
				else if(unit.attrs[13] == engine.hud.barValues[3]) {
					engine.hud.barTimer = 30;
					engine.hud.barValues[1] = unit.stats[3];
				}
			}
	}
}
