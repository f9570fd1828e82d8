/*
 * Shows the descriptions of quests whose state is 1 or 2. It works either as a browser stepping
 * through them or as a view of one offered quest that the player accepts or declines. The
 * constructor sizes the text area and builds the first wrapped text. keyPressed changes the
 * cursor, scroll or quest state and marks the engine dirty, and paint draws the panel, visible
 * lines and arrows from that state. buildLines is the only method that fills lines, from the
 * description table plus a progress suffix.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// scrollable description screen for the entries of the engine's quest table
public final class ScrollListScreen extends ListScreen
{
	public ScrollListScreen(GameEngine engineRef)
	{
		super(engineRef);
		gameScreen = engineRef.gameScreen;
		// The lines that fit are the panel span minus 8 pixels of padding, divided by the line
		// height; for example, a 100-pixel span with 12-pixel lines gives 92 / 12 = 7.
		visibleLines = (short)((spanHeight(3, 3, 3, 4, true) - 8) / gameScreen.lineHeight);
		// drawPanel is given no Graphics here and is used for the anchor it returns; anchor[0] is
		// the panel's left edge.
		short[] anchor = gameScreen.drawPanel(null, gameScreen.panelSprite, GameScreen.SCR_W / 2, GameScreen.SCR_H / 2, 3, 3);
		// The text is inset 5 pixels on each side of a panel centred on the screen; for example, a
		// width of 240 and a left edge of 20 give 240 - 40 - 10 = 190.
		textWidth = (short)(GameScreen.SCR_W - (anchor[0] << 1) - 10);

		// Only quests whose state is 1 or 2 are listed.
		for(short index = 0; index < engine.quests.length; ++index) {
			if (engine.quests[index][0] == 1 || engine.quests[index][0] == 2)
				this.entryCount++;
		}
		// An engine.selectedQuest of -1 means browse mode; any other value shows that one quest in
		// the larger 9-by-2 layout.
		selected = engine.selectedQuest;
		if (selected == -1)
		{			
			// Browsing opens on the first listed quest. If none exists, lines stays null and
			// paint shows texts[98].
			for(short index = 0; index < engine.quests.length; ++index) {
				if (engine.quests[index][0] == 1 || engine.quests[index][0] == 2)
				{
					current = index;
					buildLines(current, textWidth);
					break;
				}
			}
		}
		else{
			// Detail mode recomputes the height and width for the 9-by-2 panel, overwriting the
			// browse values set above.
			visibleLines = (short)((spanHeight(9, 2, 9, 3, true) - 8) / gameScreen.lineHeight);
			short[] detailAnchor = gameScreen.drawPanel(null, gameScreen.panelSprite, GameScreen.SCR_W / 2, GameScreen.SCR_H / 2, 9, 2);
			textWidth = (short)(GameScreen.SCR_W - (detailAnchor[0] << 1) - 10);
			buildLines(selected, textWidth);
			return;
		}
	}

	final void paint(Graphics g)
	{
		int frame = 3;
		int point = 3;
		if (selected != -1)
		{
			frame = 9;
			point = 2;
			drawBackground(g, frame, point - 1);
		}
		else{
			drawBackground(g, frame, 0);
		}
		// This call and the next use point and point + 1 with no Graphics, giving the top and
		// bottom of the text area; the third call draws the filled panel between them.
		short[] anchor = gameScreen.drawPanel(null, gameScreen.panelSprite, GameScreen.SCR_W / 2, GameScreen.SCR_H / 2, frame, point);
		short left = anchor[0];
		short top = anchor[1];
		anchor = gameScreen.drawPanel(null, gameScreen.panelSprite, GameScreen.SCR_W / 2, GameScreen.SCR_H / 2, frame, point + 1);
		short bottom = anchor[1];
		gameScreen.drawPanel(g, left, top, GameScreen.SCR_W - (left << 1), bottom - top, 0xF1C378, 17, 17, 0, 0, 2);
		int lineY = top + 4;
		int row;
		if (lines != null)
		{
			// Rows past the end of lines are skipped, so a short text leaves the rest of the panel
			// empty.
			for(row = 0; row < visibleLines; ++row) {
				int listingIndex = scroll + row;
				if(listingIndex < lines.length) {
						g.setColor(0x42250E);
						g.drawString(lines[listingIndex], left + 5, lineY, 0);
					lineY += gameScreen.lineHeight;
				}
			}
		}
		else {
			g.setColor(0x42250E);
			// With no listed quests, lines is null and texts[98] is centred in the panel instead.
			g.drawString(engine.texts[98], GameScreen.SCR_W / 2 - gameScreen.font.stringWidth(engine.texts[98]) / 2, lineY + (bottom - top) / 2 - gameScreen.font.getHeight() / 2, 0);
		}

        
        // scroll arrow up
        if(scroll > 0)
        	gameScreen.drawSprite(g, gameScreen.iconSheet, GameScreen.SCR_W / 2 - 4, top - 7, 1, 6, null);

        // scroll arrow down
        if(lines != null && scroll + visibleLines < lines.length)
        	gameScreen.drawSprite(g, gameScreen.iconSheet, GameScreen.SCR_W / 2 - 4, bottom, 1, 5, null);

        if (selected == -1)
        {
        	// The side arrows bob by 1 to 3 pixels; for example, animTick 10 gives 10 / 2 = 5,
        	// then 5 % 3 = 2, so the shift is 3.
        	int shift = engine.animTick[0]/2%3 + 1;
	        gameScreen.drawSprite(g, gameScreen.iconSheet, left - shift, GameScreen.SCR_H / 2 - 7, 4, 0, null);// left arrow
	        gameScreen.drawSprite(g, gameScreen.iconSheet, GameScreen.SCR_W - left + shift, GameScreen.SCR_H / 2 - 7, 4, 1, null);// right arrow
	        drawHint(g, 3, 13, 3);
	        drawBorder(g, -19, GameScreen.SCR_W - 16, 3, GameScreen.SCR_H);
        }
        else{
        	gameScreen.drawSprite(g, gameScreen.panelSprite, left + 28 - 5, bottom + 5, 7, -1, null);
        	gameScreen.drawSprite(g, gameScreen.panelSprite, GameScreen.SCR_W - left - 28 + 5, bottom + 5, 7, -1, null);
        	GameScreen.drawOutlinedText(engine.texts[78], left + 28 - 5 - gameScreen.font.stringWidth(engine.texts[78]) / 2, bottom + 5 + 13 - gameScreen.font.getHeight() / 2, g, 0xFFE161, 0x820C00);
        	GameScreen.drawOutlinedText(engine.texts[79], GameScreen.SCR_W - left + 5 - 28 - gameScreen.font.stringWidth(engine.texts[79]) / 2, bottom + 5 + 13 - gameScreen.font.getHeight() / 2, g, 0xFFE161, 0x820C00);
        }
        
        // Drawing clears every dirty flag; keyPressed sets bit 1 again after each key.
        engine.dirtyFlags = 0;
	}

	final void keyPressed(int keycode)
	{
		switch (keycode)
		{
		case -22:
			if (selected != -1)
			{
				// Declining sets the selected quest's state to 0, and accepting sets it to 1; both
				// leave detail mode.
				engine.quests[selected][0] = 0;
			}
			// Both exits reset engine.selectedQuest to -1, so the next ScrollListScreen built
			// opens in browse mode.
			engine.selectedQuest = -1;
			close();
			return;
		case -21:
		case -5:
		case 53:
			if (selected != -1)
			{
				engine.quests[selected][0] = 1;
				engine.selectedQuest = -1;
				close();
				return;
			}
			// In browse mode these keys only repaint.
			gameScreen.repaint();
			break;
		case -4:
		case -3:
 		case 52:
		case 54:
			if (selected == -1)
			{
				// The scroll resets because the newly built text may be shorter than the old one.
				scroll = 0;// reset scrolling
				// The range is entryCount. The loop below loads the listed quest at the
				// cursor's position.
				cursor = (byte)(GameScreen.moveCursor(cursor, entryCount, keycode, 1));
				// position counts listed quests only, so cursor 2 loads the third quest whose
				// state is 1 or 2, whatever its index in engine.quests.
				byte position = 0;
				for(int index = 0; index < engine.quests.length; ++index) {
					if(engine.quests[index][0] == 1 || engine.quests[index][0] == 2 ) {
						if(position == cursor) {
							current = (short)index;
							
							buildLines(current, textWidth);
							break;
						}

						position++;
					}
				}
			}
			gameScreen.repaint();
			break;
		case -2:
		case -1:
		case 50:
		case 56:
			// The range passed is lines.length - visibleLines + 1; for example, 12 lines with 7
			// visible give 6, one for each starting line from 0 to 5 that still fills the view.
			if (lines != null)
				scroll = (byte)GameScreen.moveCursor(scroll, lines.length - visibleLines + 1, keycode, 2);
			gameScreen.repaint();
			break;
		case 55:
			if (selected == -1)
				changePage(-3, 3);
			gameScreen.repaint();
			break;
		case 57:
			if (selected == -1)
				changePage(-4, 3);
			gameScreen.repaint();
			break;
		default:
			break;
		}
		// Every key, including unhandled ones, sets actionDelay to 5 and bit 1 of dirtyFlags.
		actionDelay = 5;
		engine.dirtyFlags |= 1;
	}

	/**
	 * Replaces both lines and the paragraphs field with one quest's text: each newline-separated
	 * paragraph is wrapped to listWidth, and the pieces are joined in order.
	 */
	private void buildLines(int quest, int listWidth)
	{
		Vector collected = new Vector();// store string till gather all up
		// Quest descriptions start at index 10 of the description table.
		paragraphs = GameScreen.split(gameScreen.descriptions[quest+10], '\n');
		
		for(int line = 0; line < this.paragraphs.length; ++line) {
			// Paragraph 2 gets a "   value/max" suffix, with the value formatted according to
			// quests[i][1]. For example, quests[i][4] 12 and quests[i][3] 20 give "   12/20".
			if (line == 2) {
				// A quests[quest][1] of 0 adds no suffix; type 1 passes quests[quest][2] + 7 to
				// displayValue, and type 3 passes quests[quest][2] with both flags true.
				if (engine.quests[quest][1] != 0)
				{
					if (engine.quests[quest][1] == 1) {
					this.paragraphs[line] = new StringBuffer(this.paragraphs[line]).append("   ").append(engine.displayValue(engine.quests[quest][2]+7, false, false)).append("/").append(engine.quests[quest][3]).toString();
					}
					else if (engine.quests[quest][1] == 3) {
						this.paragraphs[line] = new StringBuffer(this.paragraphs[line]).append("   ").append(engine.displayValue(engine.quests[quest][2], true, true)).append("/").append(engine.quests[quest][3]).toString();
					}
					else{
						this.paragraphs[line] = new StringBuffer(this.paragraphs[line]).append("   ").append(engine.quests[quest][4]).append("/").append(engine.quests[quest][3]).toString();
					}
				}
			}
			// Each paragraph is wrapped on its own, so every paragraph break starts a new line.
			String[] wrapped = gameScreen.wrapText(paragraphs[line], listWidth, false, 0, true);
			for(int part = 0;  part < wrapped.length; ++part) {
				collected.addElement(wrapped[part]);
			}
		}
		// The Vector is copied into an array sized to the wrapped line count, which paint and the
		// scroll range both read.
		lines = new String[collected.size()];
		for(int line = 0; line < collected.size(); ++line) {
			lines[line] = (String)collected.elementAt(line);
		}
		collected.removeAllElements();
	}
}
