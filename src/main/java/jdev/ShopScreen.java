/*
 * Runs a shop as a ListScreen with five pages: page 0 is the buy/sell/exit menu, page 1 the skill
 * menu, and pages 2, 3 and 4 are grids for buying, selling and learning skills. keyPressed moves
 * between pages, calls loadPage to fill items and sets count, the number of grid cells, which
 * paint lays out with the column, row and cell-size values the constructor stores in layout. A
 * first confirm on a filled cell sets pending to 1 and prepares a detail view that paint draws
 * instead of the grid; a second confirm buys, sells or forges, changing player gold, bag, stacks
 * and slots.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * 商店界面：主菜单→购买/出售/技能列表→确认操作
 */
public final class ShopScreen extends ListScreen
{

    /**
     * Derives the grid geometry once; drawPanel is called with a null Graphics and only its
     * returned metrics are used, the first being the panel's left inset. With a 240-pixel screen
     * and an inset of 10, cols = (240 - 20 - 12 - 16) / 20 = 9.
     */
    public ShopScreen(GameEngine engine)
    {
        super(engine);
        gameScreen = engine.gameScreen;
        // 计算商店布局常量
        // cols=layout[0], rows=layout[1], cellSize=layout[2]
        layout[2] = 20; // cellSize
        // Rows that fit: the spanned height minus 8 pixels of padding, divided by the 20-pixel
        // cell size and truncated.
        layout[1] = (byte) ((spanHeight(8, 3, 8, 4, true) - 8) / layout[2]); // rows
        short[] shopMetrics = gameScreen.drawPanel(null, gameScreen.panelSprite,
                (GameScreen.SCR_W >> 1),
                (GameScreen.SCR_H >> 1), 8, 3);
        layout[0] = (byte) ((GameScreen.SCR_W - (shopMetrics[0] << 1) - 12 - 16) / layout[2]); // cols

        // Starts with one cell per bag slot; keyPressed resets count whenever it loads a different
        // list.
        count = engine.player.capacity;
        listHeight = (short) (spanHeight(0, 0, 0, 1, true) - 20);
        // Each detail line takes 26 pixels, so a listHeight of 200 shows 7 rows; keyPressed uses
        // this to bound the detail scroll.
        visibleRows = (byte) (listHeight / 26);
        page = engine.startPage;
    }

    /**
     * Draws either the detail view (pending 1) or the current page, remembering in spotX/spotY
     * where the focus cursor belongs while drawing, then draws the animated cursor once and clears
     * engine.dirtyFlags.
     */
    final void paint(Graphics g)
    {
        if (pending == 1)
        {

            drawBackground(g, 1, 1);
            drawInfo(g, 1);
        }
        else
        {
            int spotX = -1, spotY = -1; // 焦点光标位置
            final byte cellSize = layout[2], cols = layout[0];
            switch (this.page)
            {
            case 0:
            case 1:
            {
                // 第0/1页: 菜单
                int rowCount = 3;
                int rowOffset = 0; // 显示偏移
                // Page 1 shows two entries from texts[6] and texts[7]; page 0 shows three from
                // texts[3] to texts[5].
                if (this.page == 1)
                {
                    rowCount = 2;
                    rowOffset = 3;
                }
                short menuLeft = (short) ((GameScreen.SCR_W - 106) / 2);
                // Centres the menu vertically: each row is 27 pixels plus 12 of padding, so with a
                // 320-pixel screen and 3 rows menuTop = (320 - 81 - 12) / 2 = 113.
                short menuTop = (short) ((GameScreen.SCR_H - rowCount * 27 - 12) / 2);
                gameScreen.drawPanel(g, menuLeft, menuTop,
                        GameScreen.SCR_W - (menuLeft << 1), GameScreen.SCR_H - (menuTop << 1),
                        0X130D0D, 18, 18,
                        0, 0, 0);
                for (int i = 0; i < rowCount; i++)
                {
                    gameScreen.drawSprite(g, gameScreen.panelSprite,
                            (GameScreen.SCR_W >> 1), menuTop + 8 + i * 27,
                            7, -1, null);
                    GameScreen.drawOutlinedText(engine.texts[i + 3 + rowOffset],
                            (GameScreen.SCR_W >> 1) - gameScreen.font.stringWidth(engine.texts[i + 3 + rowOffset]) / 2,
                            menuTop + 8 + i * 27 + 3, g, 0XFFFF51, 0X383838);
                    // The focus cursor sits 10 pixels right of the centre line, level with the
                    // middle of the highlighted entry.
                    if (i == this.cursor)
                    {
                        spotX = (GameScreen.SCR_W >> 1) + 10;
                        spotY = menuTop + 8 + i * 27 + 8;
                    }
                }
                drawBorder(g, 5, GameScreen.SCR_W - 16 - 4, 1, GameScreen.SCR_H - 4);
            }
            break;

            case 2: // 购买列表(全屏)
            case 3: // 出售列表(全屏)
            case 4: // 技能购买(全屏)
            {
                drawBackground(g, 8, 0);

                // 道具列表面板
                short[] itemListMetrics = gameScreen.drawPanel(null, gameScreen.panelSprite,
                        (GameScreen.SCR_W >> 1),
                        (GameScreen.SCR_H >> 1), 8, 3);
                // The metrics for argument 3 give the list panel's top-left corner; the call with
                // argument 4 then supplies its bottom edge in itemListMetrics[1].
                short listPanelX = itemListMetrics[0], listPanelY = itemListMetrics[1];
                itemListMetrics = gameScreen.drawPanel(null, gameScreen.panelSprite,
                        (GameScreen.SCR_W >> 1),
                        (GameScreen.SCR_H >> 1), 8, 4);
                gameScreen.drawPanel(g, listPanelX, listPanelY,
                        GameScreen.SCR_W - (listPanelX << 1), itemListMetrics[1] - listPanelY,
                        0X130D0D, 17, 17,
                        0, 0, 2);
                // 重新计算居中后的绘制起点
                {
                    // Ceiling division: the second term is 1 only when a partial row remains, so
                    // 25 cells in 9 columns give 2 + (7 + 8) / 9 = 3 rows, while 27 cells give
                    // exactly 3.
                    int totalRows = count / cols + ((count % cols + cols - 1) / cols);
                    // Splits the pixels left over after whole cells evenly on both sides, centring
                    // the grid in the panel.
                    int offsetX = ((GameScreen.SCR_W - (listPanelX << 1) - 12 - 16) % layout[2]) / 2;
                    int offsetY = ((itemListMetrics[1] - listPanelY - 8) % layout[2]) / 2;
                    int rows = (totalRows > layout[1]) ? layout[1] : totalRows;
                    // Shows the screenful that contains the cursor: with 3 rows of 9 cells, cursor
                    // 30 starts the view at (30 / 27) * 27 = 27.
                    int startIdx = (cursor / (rows * cols)) * (rows * cols);
                    int curY = listPanelY + 4 + offsetY;
                    int curIndex = 0;
                    for (int r = 0; r < rows; r++)
                    {
                        for (int c = 0; c < cols; c++)
                        {
                            curIndex = r * cols + c + startIdx;
                            // count can exceed items.length, because the buy and skill pages set
                            // it to items.length + 9, so cells past the last item are outlined but
                            // left empty; drawing stops at count.
                            if (curIndex >= count)
                            {
                                break;
                            }
                            g.setColor(0X383838);
                            g.drawRoundRect(listPanelX + 6 + c * 20 + offsetX, curY, 18, 18, 5, 5);

                            if (items != null && curIndex < items.length)
                            {
                                // Entries with level above 9 take their icon from sprite frame 8
                                // indexed by item[1], others from frame 7 indexed by item[0]; each
                                // icon is the two sub-images 2n and 2n + 1 drawn over each other.
                                if (items[curIndex][3] > 9)
                                {
                                    gameScreen.drawSprite(g, gameScreen.iconSheet, listPanelX + 6 + c * 20 + offsetX, curY,
                                            8, items[curIndex][1] << 1, null);
                                    gameScreen.drawSprite(g, gameScreen.iconSheet, listPanelX + 6 + c * 20 + offsetX, curY,
                                            8, (items[curIndex][1] << 1) + 1, null);
                                }
                                else
                                {
                                    gameScreen.drawSprite(g, gameScreen.iconSheet, listPanelX + 6 + c * 20 + offsetX, curY,
                                            7, items[curIndex][0] << 1, null);
                                    gameScreen.drawSprite(g, gameScreen.iconSheet, listPanelX + 6 + c * 20 + offsetX, curY,
                                            7, (items[curIndex][0] << 1) + 1, null);
                                }

                            }

                            if (curIndex == this.cursor)
                            {
                                spotX = listPanelX + 6 + c * 20 + offsetX + 12;
                                spotY = curY + 12;
                            }
                        }
                        // Ends the outer loop too once the inner loop stopped at count, so no
                        // further row height is added.
                        if (curIndex >= count)
                        {
                            break;
                        }
                        curY += cellSize;
                    }
                    // The scroll bar position is the cursor's row, cursor / cols, out of
                    // totalRows.
                    drawScrollBar(g, GameScreen.SCR_W - listPanelX, listPanelY, GameScreen.SCR_W - listPanelX, itemListMetrics[1] - 1,
                            this.cursor / layout[0], totalRows);
                    // 说明文本面板
                    listPanelY = itemListMetrics[1];
                    // The description panel keeps the list's left edge, starts 3 pixels below the
                    // grid's bottom edge and ends 10 pixels above the bottom returned for argument
                    // 1.
                    itemListMetrics = gameScreen.drawPanel(null, gameScreen.panelSprite,
                            (GameScreen.SCR_W >> 1),
                            (GameScreen.SCR_H >> 1), 8, 1);
                    gameScreen.drawPanel(g, listPanelX, listPanelY + 3,
                            GameScreen.SCR_W - (listPanelX << 1), itemListMetrics[1] - listPanelY - 10,
                            0X130D0D, 17, 17,
                            0, 0, 2);
                }
                if (this.page == 4)
                {
                    // Nothing is drawn in the description panel while the cursor is on a cell with
                    // no item.
                    if (items == null || this.cursor >= items.length)
                    {
                    }
                    else
                    {
                        // dist is the extra gap per box after subtracting three 20-pixel boxes and
                        // 30 pixels of margin from the panel width, spreading the recipe boxes
                        // across it.
                        int dist = (GameScreen.SCR_W - (listPanelX << 1) - 20 * 3 - 30) / 2;
                        final byte[][] recipe = recipe(items[this.cursor][0]);
                        for (int i = 0; i < 3; i++)
                        {
                            short x = (short) (listPanelX + 15 + i * 20 + dist * i);
                            short y = (short) (listPanelY + 3 + (itemListMetrics[1] - listPanelY - 10) / 2 - 9 - 8);
                            g.setColor(0X383838);
                            g.drawRoundRect(x, y, 18, 18, 5, 5);
                            // 绘制道具框
                            if (i == 0)
                            {
                                gameScreen.drawSprite(g, gameScreen.iconSheet, x, y, 7, recipe[i][0] << 1, null);
                                gameScreen.drawSprite(g, gameScreen.iconSheet, x, y, 7, (recipe[i][0] << 1) + 1, null);
                                // The first box shows the base entry's icon and
                                // engine.displayValue for it over the required amount
                                // recipe[0][1]; the text is centred under the icon assuming 7
                                // pixels per character.
                                String str = String.valueOf(engine.displayValue(recipe[i][0], true, true)) + "/" + recipe[i][1];
                                engine.gameScreen.drawText(g, x + 8 - str.length() * 7 / 2,
                                        y + 20, str, false, 4, 7);
                            }
                            else
                            {
                                // Later boxes get a plus sign in the gap before them and show icon
                                // frame recipe[i][2] + 7 with displayValue(recipe[i][0] + 7) over
                                // recipe[i][1].
                                engine.gameScreen.drawText(g, x - dist / 2 - 4, y + 6, "+",
                                        false, 4, 7);
                                gameScreen.drawSprite(g, gameScreen.iconSheet, x, y, 8, (recipe[i][2] + 7) << 1, null);
                                gameScreen.drawSprite(g, gameScreen.iconSheet, x, y, 8,
                                        ((recipe[i][2] + 7) << 1) + 1, null);
                                String str = String.valueOf(engine.displayValue(recipe[i][0] + 7, false, true)) + "/" + recipe[i][1];
                                engine.gameScreen.drawText(g, x + 8 - str.length() * 7 / 2,
                                        y + 20, str, false, 4, 7);
                            }
                        }
                    }
                }
                else
                {
                    if (items == null || this.cursor >= items.length)
                    {
                    }
                    else
                    {
                        // 显示选中物品名称及价格
                        int infoX = GameScreen.SCR_W - itemListMetrics[0];
                        byte[] item = items[this.cursor];
                        String[] name = { "" };
                        int priceDiv = 1;
                        // The sell page shows half the price, matching the half-price payout in
                        // keyPressed.
                        if (this.page == 3)
                        {
                            priceDiv = 2;
                        }
                        // Names come from different tables by level: above 10 from skillText at
                        // item[0] - 7, exactly 10 from itemText at item[0] + 121, otherwise from
                        // itemText at item[0].
                        if (item[3] > 10)
                        {
                            GameScreen.readText(engine.gameScreen.skillText, item[0] - 7, 0, 0, name, false);
                        }
                        else if (item[3] == 10)
                        {
                            GameScreen.readText(engine.gameScreen.itemText, item[0] + 121, 0, 0, name, false);
                        }
                        else
                        {
                            GameScreen.readText(engine.gameScreen.itemText, item[0], 0, 0, name, false);
                        }
                        short price = requirement(item, 0);
                        // Levels above 9 use text colour 6; other entries are coloured by their
                        // item[1] value.
                        if (item[3] > 9)
                        {
                            ListScreen.setTextColor(g, 6);
                        }
                        else
                        {
                            ListScreen.setTextColor(g, item[1]);
                        }
                        g.drawString(name[0], infoX + 15, listPanelY + 5, 0);
                        ListScreen.setTextColor(g, 0);
                        // A price of exactly 1 is shown with texts[103] as 1 on the buy and skill
                        // pages and as 0 on the sell page, instead of price / priceDiv followed by
                        // texts[41].
                        if (price == 1)
                        {
                            if (this.page != 3)
                            {
                                g.drawString(engine.texts[69] + 1 + engine.texts[103],
                                        infoX + 15, listPanelY + gameScreen.lineHeight + 5, 0);
                            }
                            else
                            {
                                g.drawString(engine.texts[69] + 0 + engine.texts[103],
                                        infoX + 15, listPanelY + gameScreen.lineHeight + 5, 0);
                            }
                        }
                        else
                        {
                            g.drawString(engine.texts[69] + (price / priceDiv) + engine.texts[41],
                                    infoX + 15, listPanelY + gameScreen.lineHeight + 5, 0);
                        }
                    }
                }
                drawBorder(g, 1, GameScreen.SCR_W - 16, 3, GameScreen.SCR_H);
            }
            break;
            }
            // 绘制焦点
            if (spotX != -1 && spotY != -1)
            {
                // The cursor bobs through offsets 1, 2 and 3, one step every two animation ticks:
                // tick 5 gives (5 / 2) % 3 + 1 = 3.
                int shift = (engine.animTick[0] / 2) % 3 + 1;
                gameScreen.drawSprite(g, gameScreen.iconSheet, spotX + shift, spotY + shift, 5, 2, null);
            }
        }
        engine.dirtyFlags = 0;
    }

    /**
     * Handles back (-22), confirm (-21, -5, '5'), direction (-1 to -4 and '2', '4', '6', '8') and
     * 55/57 keys for the current page; every path that does not return early ends by setting
     * ListScreen.focus to 7 and flagging a redraw.
     */
    final void keyPressed(int k)
    {

        switch (k)
        {
        case -22: // 返回
            // Back first closes an open detail view; only with no detail open does it leave the
            // list or close the screen.
            if (pending == 1)
            {
                pending = 0;
            }
            else
            {
                switch (this.page)
                {
                case 0:
                case 1:
                    close();
                    return;
                // The buy and sell lists return to menu page 0 and the skill list to page 1,
                // resetting the cursor and clearing focus; these paths return before focus is set
                // to 7.
                case 2:
                case 3:
                    this.page = 0;
                    this.cursor = 0;
                    ListScreen.focus = -1;
                    engine.dirtyFlags |= 1;
                    gameScreen.repaint();
                    return;
                case 4:
                    this.page = 1;
                    this.cursor = 0;
                    ListScreen.focus = -1;
                    engine.dirtyFlags |= 1;
                    gameScreen.repaint();
                    return;
                }
            }
            gameScreen.repaint();
            break;
        case -21:
        case -5:
        case '5':
            switch (this.page)
            {
            case 0: // 主菜单
                switch (this.cursor)
                {
                case 0: // 购买
                    this.page = 2;
                    this.cursor = 0;
                    // The buy list gets items.length entries plus 9 further cells, while the sell
                    // list's cell count is the bag capacity.
                    loadPage(1);
                    count = (short) items.length;
                    count += 9;
                    break;
                case 1: // 出售
                    this.page = 3;
                    this.cursor = 0;
                    loadPage(2);
                    count = engine.player.capacity;
                    break;
                case 2: // 退出
                    close();
                    return;
                }
                break;
            case 1: // 技能菜单
                switch (this.cursor)
                {
                case 0: // 购买技能
                    this.page = 4;
                    this.cursor = 0;
                    loadPage(3);
                    count = (short) items.length;
                    count += 9;
                    break;
                case 1: // 退出
                    close();
                    return;
                }
                break;
            case 2: // 购买确认
            {
                // The first confirm on an item opens its detail view and a confirm on an empty
                // cell does nothing; the purchase happens only on a confirm while pending is 1.
                if (pending == 0)
                {
                    if (items == null || this.cursor >= items.length)
                    {
                    }
                    else
                    {
                        pending = 1;
                        prepare(items[this.cursor], 0, 1);
                        actionDelay = 5;
                    }
                    break;
                }
                short price;
                // An entry priced at exactly 1 is never bought here.
                if ((price = requirement(items[this.cursor], 0)) == 1)
                {
                    if (engine.player.used < engine.player.capacity)
                    {
                    }
                    break;
                }
                // Sets hints[1] to 1 when gold is short and it is still 0.
                if (engine.player.gold >= price || engine.hints[1] != 0)
                {
                }
                else
                {
                    engine.hints[1] = 1;
                }
                if (engine.player.gold >= price)
                {
                    // Gold is deducted only after acquireItem succeeds, so a refused addition
                    // costs nothing.
                    if (acquireItem(items[this.cursor]))
                    {
                        engine.player.gold -= price;
                        // 标记owned
                        if (items[this.cursor][3] < 8)
                        {
                            // Entries below level 8 are recorded in player.owned by id, skipping
                            // ids outside that array.
                            if (items[this.cursor][0] < engine.player.owned.length)
                                engine.player.owned[items[this.cursor][0]] = 1;
                        }
                        Popup.get(engine).show(engine.texts[84], null, 2);
                    }
                }
                else
                {
                    Popup.get(engine).show(engine.texts[85], null, 2);
                    // 金钱不足
                }
            }
            break;
            case 3: // 出售确认
            {
                if (pending == 0)
                {
                    if (items == null || this.cursor >= items.length)
                    {
                    }
                    else
                    {
                        pending = 1;
                        prepare(items[this.cursor], 0, 2);
                        actionDelay = 6;
                    }
                    break;
                }
                short price = requirement(items[this.cursor], 0);
                // Remembers bag usage before selling so a change can be detected after the list
                // reloads.
                byte used = engine.player.used;
                engine.player.gold += price / 2; // 出售价为购买一半
                adjustItem(items[this.cursor][0], items[this.cursor][3], -1, items[this.cursor][1]);
                // 显示售出金钱
                Popup.get(engine).show(engine.texts[86] + (price / 2), null, 2);
                // The sell list is rebuilt after the change; if used changed the detail view
                // closes, otherwise it is prepared again for the entry now at the cursor.
                loadPage(2);
                if (engine.player.used != used)
                {
                    pending = 0;
                }
                else
                {
                    prepare(items[this.cursor], 0, 2);
                }
            }
            break;
            case 4: // 获得技能确认
            {
                if (pending == 0)
                {
                    if (items == null || this.cursor >= items.length)
                    {
                    }
                    else
                    {
                        pending = 1;
                        prepare(items[this.cursor], 0, 2);
                        actionDelay = 7;
                    }
                    break;
                }
                // Forging needs only half the listed price in gold, and forge deducts that same
                // half.
                short price = requirement(items[this.cursor], 0);
                final byte[][] recipe = recipe(items[this.cursor][0]);
                // Needs half the price in gold and all three recipe amounts at or above their
                // requirements.
                if (engine.player.gold >= price / 2
                        && engine.displayValue(recipe[0][0], true, true) >= recipe[0][1]
                        && engine.displayValue(recipe[1][0] + 7, false, true) >= recipe[1][1]
                        && engine.displayValue(recipe[2][0] + 7, false, true) >= recipe[2][1])
                {
                    forge(recipe, price);
                }
                else
                {
                    // With enough gold, the shortfall is in materials (texts[87]); otherwise it is
                    // gold (texts[85]).
                    if (engine.player.gold >= price / 2)
                    {
                        // 兵力不足
                        Popup.get(engine).show(engine.texts[87], null, 2);
                    }
                    else
                    {
                        Popup.get(engine).show(engine.texts[85], null, 2);
                    }

                }
            }
            break;
            }
            gameScreen.repaint();
            break;
        case -4:
        case -3:
        case -2:
        case -1:
        case '2':
        case '4':
        case '6':
        case '8':
            switch (this.page)
            {
            case 0: // 购买/出售选择
                // The menu cursor moves among 3 entries on page 0 and 2 on page 1.
                this.cursor = (byte) GameScreen.moveCursor(this.cursor, 3, k, 7);
                break;
            case 1: // 技能菜单
                this.cursor = (byte) GameScreen.moveCursor(this.cursor, 2, k, 7);
                break;
            case 2: // 购买列表
            case 3: // 出售列表
            case 4: // 技能列表
            {
                // With no detail open, direction keys move through the grid of count cells,
                // bounded by totalRows (the same ceiling division as paint) and the last index
                // count - 1; with a detail open they go to handleDetailKey and scroll the detail
                // text.
                if (pending == 0)
                {
                    int totalRows = count / layout[0] + ((count % layout[0] + layout[0] - 1) / layout[0]);
                    this.cursor = (short) moveIndex(this.cursor, totalRows, layout[0],
                            count - 1, k);
                }
                else
                {
                    handleDetailKey(k);
                    // The scroll range is listRows.length + 1 - visibleRows, so 10 rows with 7
                    // visible give 4.
                    this.scroll = (byte) GameScreen.moveCursor(this.scroll, listRows.length
                            + 1 - visibleRows, k, 2);
                }
            }
            break;

            }
            gameScreen.repaint();
            break;
        case 55:
        case 57:
            // 详情显示时切换选中物品
            if (pending == 1)
            {
                // While a detail is open, 55 and 57 step the cursor to another cell and prepare
                // the detail again (mode 1 on the buy page, 2 otherwise); landing on a cell with
                // no item closes it.
                int totalRows = count / layout[0] + ((count % layout[0] + layout[0] - 1) / layout[0]);
                this.cursor = (short) moveIndex(this.cursor, totalRows, layout[0],
                        count - 1, k);
                if (items != null && this.cursor < items.length)
                {
                    if (this.page == 2)
                    {
                        prepare(items[this.cursor], 0, 1);
                    }
                    else
                    {
                        prepare(items[this.cursor], 0, 2);
                    }
                }
                else
                {
                    pending = 0;
                }
            }
            gameScreen.repaint();
            break;
        }
        ListScreen.focus = 7;
        engine.dirtyFlags |= 1;
    }

    /**
     * 将道具加入背包 - 物品(level<=9): 添加到背包; level>9: 累加到stacks
     * 
     * @return true=成功
     */
    private boolean acquireItem(byte[] item)
    {
        // Entries with a level above 9 stack into player.stacks, indexed by item[0]. Other entries
        // become a new bag element.
        if (item[3] > 9)
        {
            // Stacked entries are checked with canAdd using 10 and a count of 1; texts[40] is
            // shown when the stack total would pass 99.
            if (engine.player.canAdd(item[0], 10, 1, false))
            {
                // A stack that would pass 99 is left as it was and reports failure, so the
                // caller charges no gold.
                if (engine.player.stacks[item[0]][2] + item[2] > 99)
                {
                    Popup.get(engine).show(engine.texts[40], null, 2);
                    return false;
                }
                // Overwrites id, item[1] and level and adds item[2] to the count, so 94 in a stack
                // plus 5 gives 99, while 95 plus 5 was refused above.
                engine.player.stacks[item[0]][0] = item[0];
                engine.player.stacks[item[0]][1] = item[1];
                engine.player.stacks[item[0]][2] += item[2];
                engine.player.stacks[item[0]][3] = item[3];
                return true;
            }
            // When canAdd refuses, texts[39] is shown and false is returned.
            Popup.get(engine).show(engine.texts[39], null, 2);
        }
        else
        {
            if (engine.player.canAdd(item[0], 1, 1, false))
            {
                // Bag entries are new arrays with a count of 1 regardless of item[2], so the
                // list's own array is not placed in the bag.
                byte[] newItem = new byte[4];
                newItem[0] = item[0];
                newItem[1] = item[1];
                newItem[2] = 1;
                newItem[3] = item[3];
                engine.player.bag.addElement(newItem);
                return true;
            }
            Popup.get(engine).show(engine.texts[39], null, 2);
        }
        return false;
    }

    /**
     * 获得技能 - 扣除消耗，替换匹配的槽位或加入物品
     */
    private void forge(byte[][] recipe, short cost)
    {
        // Deducts half the cost and clamps gold at 0.
        engine.player.gold -= cost / 2;
        if (engine.player.gold < 0)
        {
            engine.player.gold = 0;
        }
        boolean assigned = false;

        // Searches the six slots for one holding the recipe's base entry (slots store id + 1,
        // hence the - 1) with the same item[1] as the result; the first match is replaced in
        // place.
        for (int i = 0; i < 6; i++)
        {
            if (recipe[0][0] == engine.player.slots[i][0] - 1
                    && engine.player.slots[i][1] == items[this.cursor][1])
            {
                // adjustSlot is called with -1 for the old contents before the slot is overwritten
                // and with 1 for the new contents afterwards.
                adjustSlot(engine.player.slots[i][0] - 1, engine.player.slots[i][3], -1, engine.player.slots[i][1]);
                // The level tested is the replaced slot's old level, since the check runs before
                // the overwrite.
                if (engine.player.slots[i][3] < 5)
                {
                    gameScreen.showEffect(9, items[this.cursor][0] + 9);
                }
                engine.player.slots[i][0] = (byte) (items[this.cursor][0] + 1);
                engine.player.slots[i][1] = items[this.cursor][1];
                engine.player.slots[i][2] = 1;
                engine.player.slots[i][3] = items[this.cursor][3];
                // The new id + 1 is mirrored into equipped at index 14 + slot.
                engine.player.equipped[14 + i] = engine.player.slots[i][0];
                adjustSlot(engine.player.slots[i][0] - 1, engine.player.slots[i][3], 1, engine.player.slots[i][1]);
                assigned = true;
                break;
            }
        }
        // The required amounts of the two materials are always consumed.
        adjustItem(recipe[1][0] + 7, 10, -recipe[1][1], 0);
        adjustItem(recipe[2][0] + 7, 10, -recipe[2][1], 0);
        // With no matching slot, one base item is removed and the new entry is added as an item.
        if (assigned == false)
        {
            adjustItem(recipe[0][0], 0, -1, items[this.cursor][1]);
            acquireItem(items[this.cursor]);
        }
        // 获得后标记owned
        if (items[this.cursor][3] < 8)
        {
            if (items[this.cursor][0] < engine.player.owned.length)
                engine.player.owned[items[this.cursor][0]] = 1;
        }
        // Closes the detail view and rebuilds the skill list, resetting count to items.length + 9
        // as when the page was opened.
        this.pending = 0;
        loadPage(3);
        count = (short) items.length;
        count += 9;
        Popup.get(engine).show(engine.texts[88], null, 2);
    }
}
