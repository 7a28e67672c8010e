/**
 * Turns touch input into simulated key presses and selection indices for the stored game. It uses
 * two kinds of targets: a fixed table of keyed rectangles (buttonTable), each with one firing
 * mode, and a list of up to 100 rectangles (buttonRects) whose hit index is written into
 * GameState. Input arrives through setPressPosition, updatePressPosition and releasePress, which
 * set touchX, touchY and touchState; update is then called once per frame. update releases keys
 * queued on the previous frame and polls GameState for a screen change. On a change it clears all
 * buttons; on a change or a markDirty request it runs that screen's layout methods, ending with
 * layoutOverlayButtons, and then the screen's update method, which feeds the touch to
 * processTouch, hitTestButtons and, in battle, handleTouch.
 */
final class TouchButtons implements TouchHandler
{
    /**
     * Static, so sendKeyPress and sendKeyRelease reach this game from every caller; the
     * constructor sets it, so getInstance must run before the first key is sent.
     */
    public static GameState game;
    /**
     * The single instance, created on the first getInstance call and returned unchanged on every
     * later call.
     */
    public static TouchButtons instance;

    /**
     * -9999 is left of and above every rectangle the layouts here place (the lowest coordinate
     * used is -2), so a reset position hits no button; resetTouch restores this value together
     * with touchState -1.
     */
    public int touchX        = -9999;
    public int touchY        = -9999;

    // -1 idle, 0 held, 1 released, 2 pressed
    public int touchState     = -1;
    /**
     * Each press method copies touchState here before changing it; handleTouch reads it so that a
     * touch which was last held (0) does not start scrolling.
     */
    public int prevTouchState = -1;

    // Each row: x, y, width, height, keycode, state (0 off, 1 set, 2 pressed), mode
    public static int[][] buttonTable =
        {
            {-1,-1,-1,-1,48,0,0},
            {-1,-1,-1,-1,49,0,0},
            {-1,-1,-1,-1,50,0,0},
            {-1,-1,-1,-1,51,0,0},
            {-1,-1,-1,-1,52,0,0},
            {-1,-1,-1,-1,53,0,0},
            {-1,-1,-1,-1,54,0,0},
            {-1,-1,-1,-1,55,0,0},
            {-1,-1,-1,-1,56,0,0},
            {-1,-1,-1,-1,57,0,0},
            {-1,-1,-1,-1,35,0,0},
            {-1,-1,-1,-1,42,0,0},
            {-1,-1,-1,-1,-6,0,0},
            {-1,-1,-1,-1,-7,0,0},
            {-1,-1,-1,-1,53,0,0},
            {-1,-1,-1,-1,53,0,0},
            {-1,-1,-1,-1,53,0,0},
            {-1,-1,-1,-1,53,0,0},
            {-1,-1,-1,-1,53,0,0},
        };


    /**
     * Taken from GameState.dialogActive when the instance is built; updateMenuButtons compares
     * against it so that opening or closing a dialog rebuilds the layout once instead of every
     * frame.
     */
    boolean lastDialogState = GameState.dialogActive;

    /**
     * Where the current press began; releasePress reports the release here rather than at the last
     * dragged position, and sets it back to -1 afterwards.
     */
    int pressedX = -1;
    int pressedY = -1;
    /**
     * -1 means hold timing has not started; the first updatePressPosition call of a touch sets it,
     * and releasePress clears it again.
     */
    long pressTime = -1L;

    /**
     * Row 5 covers the whole screen in mode 0, so while no dialog is open a touch anywhere holds
     * row 5's key down until release; during a dialog the row is disabled so only the dialog's
     * list buttons take the touch.
     */
    private void layoutBackground()
        {
            if( !GameState.dialogActive ) setButton( 5,0,0,Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT,0 );
            else resetButton( 5 );
        }

    /**
     * Both buttons are 297 wide and 50 high, placed at x Strings.centerOffset and stacked by y;
     * entry 0 is the lower one at y 358 and entry 1 the upper one at y 300, so a touch at y 320
     * lands on entry 1 (300 to 349).
     */
    private void layoutTitleButtons()
        {

            // The first two list-button releases after this layout only set the index fields and
            // are not passed on to selectButton.
            setSkipCount( 2 );

            if ( GameState.dialogActive )
                {
                    addButton( Strings.centerOffset,358,297,50,53 );
                    addButton( Strings.centerOffset,300,297,50,53 );
                }
            else
                {
                    clearButtons();
                }
        }

    /**
     * With no dialog open the layout is marked dirty every frame, so it is rebuilt on each
     * following update. processTouch runs first: when a table row takes a release it calls
     * resetTouch, touchState becomes -1 and hitTestButtons then returns -1 at once, so the list
     * never sees that touch.
     */
    private void updateTitleButtons()
        {
            if( !GameState.dialogActive ) markDirty();

            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );
        }

    /**
     * Only sets overlay flags and table rows. When a dialog of type 0x51 is open only the back
     * button is requested; other dialog types leave the flags as they are, which after a screen
     * change means both hidden (update cleared them) but on a markDirty rebuild keeps the earlier
     * choice.
     */
    private void confirmLayoutHelper()
        {
            if( GameState.dialogActive )
                {
                    if ( GameState.dialogType == 0x51 )
                        {
                            setOverlayButtons(true, false);
                        }
                }
            else
                {
                    resetAllButtons();
                    setOverlayButtons(false, false);
                }
        }

    /**
     * Dialog type 0x27 uses the y 358 and 300 pair, type 0x51 gets no list buttons, and any other
     * dialog type gets a pair 36 pixels lower at y 394 and 336; with no dialog the list is empty.
     */
    private void layoutConfirmButtons()
        {
            setSkipCount( 2 );

            if ( GameState.dialogActive )
                {
                    clearButtons();

                    if ( GameState.dialogType == 0x27 )
                        {
                            addButton( Strings.centerOffset,358,297,50,53 );
                            addButton( Strings.centerOffset,300,297,50,53 );
                        }
                    else if ( GameState.dialogType == 0x51 )
                        {
                            // no buttons for this dialog
                        }
                    else
                        {
                            addButton( Strings.centerOffset,394,297,50,53 );
                            addButton( Strings.centerOffset,336,297,50,53 );
                        }

                }
            else
                {
                    clearButtons();
                }
        }

    /**
     * Shared by updateShopButtons and updateInventoryButtons, so each compares against the value
     * the other last stored.
     */
    boolean lastDialogStateB = false;

    /**
     * Unlike updateTitleButtons, the list is tested before processTouch, so a release over a list
     * button is seen by hitTestButtons even if a table row later resets the touch.
     */
    private void updateMenuButtons()
        {
            if( lastDialogState != GameState.dialogActive )
                {
                    markDirty();

                    lastDialogState = GameState.dialogActive;
                }

            hitTestButtons( touchX,touchY );
            processTouch( touchX,touchY );
        }

    /**
     * Requests only the next button; the list itself is laid out by layoutLoadButtons, which runs
     * right after this in the same rebuild.
     */
    private void layoutSaveButtons()
        {
            setOverlayButtons(false, true);
        }

    /**
     * Two 297 by 50 entries at y 264 and 322; 58 pixels apart, which leaves an 8 pixel gap between
     * them.
     */
    private void layoutLoadButtons()
        {
            setSkipCount( 2 );
            clearButtons();

            addButton( Strings.centerOffset,264,297,50,53 );
            addButton( Strings.centerOffset,322,297,50,53 );

        }

    private void updateLoadButtons()
        {
            hitTestButtons( touchX,touchY );
            processTouch( touchX,touchY );
        }

    /**
     * mapMode 0 shows only the next button; every other mapMode shows back and next.
     */
    private void layoutMapButtons()
        {
            if ( GameState.mapMode == 0 )
                {
                    setOverlayButtons(false, true);
                }
            else
                {
                    setOverlayButtons(true, true);
                }

        }

    /**
     * In mapMode 0 there are two 124 by 130 entries at (45, 292) and (190, 292) with keycode 53.
     * Otherwise cells of 60 by 62 start at (1, 260), six per row, so entry i*6+j is row i, column
     * j; this is the same index that selectGlobalIndex and selectButton split with /6 and %6.
     */
    private void layoutGridButtons()
        {

            if ( GameState.mapMode == 0 )
                {

                    clearButtons();
                    addButton( 45,0x124,0x7c,0x82,0x35 );
                    addButton( 190,0x124,0x7c,0x82,0x35 );
                }
            else 
                {

                    clearButtons();
                    // x restarts at 1 for each row so columns line up; adjacent cells share an
                    // edge, but the half-open test in hitTestButtons gives x 61 to column 1 only.
                    int x = 1;
                    int y = 260;

                    for ( int i = 0;i < 5;i++ )
                        {

                            for ( int j = 0;j < 6;j++ )
                                {

                                    // On the fifth row only two cells are added (entries 24 and
                                    // 25) before the 72 by 52 entry at (129, 514) takes index 26
                                    // and the method returns; that entry's keycode is 0x31 (49)
                                    // instead of 53, and 26 maps to grid row 4, column 2.
                                    if ( i == 4 && j > 1 )
                                        {
                                            addButton( 129,514,72,52,0x31 );

                                            return;
                                        }

                                    // Worked example: a touch at (130, 330) falls in y 322 to 383
                                    // (i = 1) and x 121 to 180 (j = 2), so it hits entry 8, which
                                    // becomes gridRow 1 and gridColumn 2.
                                    addButton( x,y,60,62,0x35 );
                                    x += 60;
                                }

                            y += 62;
                            x = 1;
                        }
                }

        }

    /**
     * processTouch runs before the list test here as well, so a table row that takes the release
     * hides it from the grid.
     */
    private void updateMapButtons()
        {
            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );
        }

    /**
     * Row 5 over the full screen in mode 0 makes any touch hold its key until release.
     */
    private void layoutSplash()
        {
            setButton( 5,0,0,Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT,0 );
        }

    /**
     * Only the table is processed; the splash places no list buttons.
     */
    private void updateSplash()
        {
            processTouch( touchX,touchY );
        }

    /**
     * Only the next button; layoutStoryButtons, which runs right after, adds the list.
     */
    private void layoutNewGameButtons()
        {
            setOverlayButtons(false, true);
        }

    /**
     * While true, updateStoryButtons keeps the two-button list with a next overlay; while false,
     * it and updateShopButtons switch each frame to a back-only overlay with an empty list.
     * layoutStoryButtons and layoutOptionsButtons set it true on every rebuild.
     */
    public static boolean initialized = true;

    /**
     * Two 297 by 50 entries at y 266 and 324, the same pair updateStoryButtons re-adds each frame.
     */
    private void layoutStoryButtons()
        {

            setSkipCount( 2 );

            clearButtons();

            addButton( Strings.centerOffset,266,297,50,53 );
            addButton( Strings.centerOffset,324,297,50,53 );

            initialized = true;
        }

    /**
     * Reapplies the overlay and list directly every frame instead of calling markDirty, so the
     * change takes effect in this same frame before the touch is processed. layoutOverlayButtons
     * must follow setOverlayButtons because the flags do nothing until it runs.
     */
    private void updateStoryButtons()
        {

            if ( initialized )
                {
                    setOverlayButtons(false, true);

                    layoutOverlayButtons();

                    clearButtons();

                    addButton( Strings.centerOffset,266,297,50,53 );
                    addButton( Strings.centerOffset,324,297,50,53 );
                }
            else
                {
                    setOverlayButtons(true, false);

                    layoutOverlayButtons();
                    clearButtons();
                }

            // Table first and list second, so a release that a table row consumes does not also
            // select a list entry.
            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );
        }

    /**
     * Runs before layoutShopButtons in the same rebuild. While a dialog is open both overlay
     * buttons are hidden; otherwise only next is shown.
     */
    private void layoutOptionsButtons()
        {

            if ( GameState.dialogActive )
                {
                    setOverlayButtons(false, false);
                }
            else
                {
                    setOverlayButtons(false, true);
                }

            initialized = true;
        }

    /**
     * Entries are spaced 58 pixels apart (50 high plus an 8 pixel gap). A dialog gets two entries
     * at y 382 and 324, menuType 3 gets three from y 262, and any other menuType gets four from y
     * 208 to 382.
     */
    private void layoutShopButtons()
        {

            setSkipCount( 2 );

            if ( GameState.dialogActive )
                {
                    clearButtons();

                    addButton( Strings.centerOffset,382,297,50,53 );
                    addButton( Strings.centerOffset,324,297,50,53 );
                }
            else
                {

                    if ( GameState.menuType == 3 )
                        {
                            clearButtons();
                            addButton( Strings.centerOffset,262,297,50,53 );
                            addButton( Strings.centerOffset,320,297,50,53 );
                            addButton( Strings.centerOffset,378,297,50,53 );
                        }
                    else
                        {
                            clearButtons();

                            addButton( Strings.centerOffset,208,297,50,53 );
                            addButton( Strings.centerOffset,266,297,50,53 );
                            addButton( Strings.centerOffset,324,297,50,53 );
                            addButton( Strings.centerOffset,382,297,50,53 );
                        }
                }

        }

    /**
     * Rebuilds once when the dialog opens or closes; when initialized is false it also hides next,
     * shows back and empties the list each frame.
     */
    private void updateShopButtons()
        {

            if( lastDialogStateB != GameState.dialogActive )
                {
                    markDirty();

                    lastDialogStateB = GameState.dialogActive;
                }

            if ( !initialized )
                {
                    setOverlayButtons(true, false);

                    layoutOverlayButtons();
                    clearButtons();
                }

            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );
        }

    /**
     * Adds two 52 by 98 rows in mode 1 at y 276, row 4 at the left edge and row 6 at x 306,
     * besides the next button; each fires its key when a touch is released over it.
     */
    private void layoutCreditsButtons()
        {
            setOverlayButtons(false, true);

            setButton( 4,0,276,52,98,1 );
            setButton( 6,306,276,52,98,1 );
        }

    /**
     * Only table rows are placed on this screen, so no list test is needed.
     */
    private void updateCreditsButtons()
        {
            processTouch( touchX,touchY );
        }

    /**
     * Only the next overlay button; the update method processes just the table.
     */
    private void layoutHelpButtons()
        {
            setOverlayButtons(false, true);
        }

    private void updateHelpButtons()
        {
            processTouch( touchX,touchY );
        }

    /**
     * Sets table rows per battleState; rows set by an earlier rebuild stay as they are unless this
     * branch overwrites or resets them, because a markDirty rebuild does not clear the table. In
     * several branches row 5 takes all but the right 65 pixels and row 14 that strip;
     * hitTestButton includes both edges, so the column at SCREEN_WIDTH - 65 hits both rows.
     */
    private void layoutBattleButtons()
        {

            if ( GameState.battleState == 1 )
                {
                    setButton( 5,0,0,Config.SCREEN_WIDTH - 65,Config.SCREEN_HEIGHT,0 );
                    setButton( 14,Config.SCREEN_WIDTH - 65,0,65,Config.SCREEN_HEIGHT,0 );

                    setOverlayButtons(false, true);
                }
            else if ( GameState.battleState == 8 )
                {

                    setButton( 5,0,0,Config.SCREEN_WIDTH - 65,Config.SCREEN_HEIGHT,1 );
                    setButton( 14,Config.SCREEN_WIDTH - 65,0,65,Config.SCREEN_HEIGHT,0 );

                    setOverlayButtons(false, true);
                }
            else if ( GameState.battleState == 13 )
                {
                    setButton( 5,0,0,Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT,1 );
                    // Row 5 is set again with a height that stops the returned offset above y 296,
                    // and row 15 starts the same distance below y 560, so only the bands around
                    // the fixed 264 pixel band of row 14 change. With an offset of 10: row 5
                    // covers y 0 to 286, row 14 y 296 to 560, row 15 y 570 to the bottom.
                    setButton( 5,0,0,Config.SCREEN_WIDTH,296 - GameState.hud.getOffset(1) - 0,1 );

                    setButton( 14,0,296,Config.SCREEN_WIDTH,264,1 );
                    setButton( 15,0,560 + GameState.hud.getOffset(1) + 0,Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT - (560 + GameState.hud.getOffset(1)) - 0,1 );

                    setOverlayButtons(false, false);
                }
            else if ( GameState.battleState == 7 )
                {
                    // commandPhase 1 and 2 use the left area and right strip split; phase 4
                    // instead adds a 60 by 56 row 4 at y Strings.battleCancelY that fires on
                    // release; other phases set no rows here.
                    if ( GameState.commandPhase == 1 || GameState.commandPhase == 2 )
                        {
                            setButton( 5,0,0,Config.SCREEN_WIDTH - 65,Config.SCREEN_HEIGHT,1 );
                            setButton( 14,Config.SCREEN_WIDTH - 65,0,65,Config.SCREEN_HEIGHT,0 );
                        }
                    else if ( GameState.commandPhase == 4 )
                        {
                            setButton( 4,0,Strings.battleCancelY,60,56,1 );
                        }

                    setOverlayButtons(false, true);
                }
            else if ( GameState.battleState == 11 )
                {

                    // Row 14 in mode 0 over the full screen holds its key while touched; both
                    // overlay buttons are hidden.
                    setButton( 14,0,0,Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT,0 );
                    setOverlayButtons(false, false);
                }
            else if ( GameState.battleState == 20 && (GameState.selectPhase == 0 || GameState.selectPhase == 2) )
                {

                    setButton( 5,0,0,Config.SCREEN_WIDTH - 65,Config.SCREEN_HEIGHT,1 );
                    setButton( 14,Config.SCREEN_WIDTH - 65,0,65,Config.SCREEN_HEIGHT,0 );

                    setOverlayButtons(false, true);
                }
            else if ( GameState.battleState == 20 && GameState.selectPhase == 1 )
                {
                    // Row 5 shrinks to a 154 by 90 area at (100, 450) in mode 0, and row 14 is
                    // disabled so the right strip does nothing in this phase.
                    setButton(5,100,450,154,90,0);
                    resetButton( 14 );

                    setOverlayButtons(false, true);
                }
            else if ( GameState.battleState == 21 && (GameState.selectPhase == 0 || GameState.selectPhase == 2) )
                {

                    setButton( 5,0,0,Config.SCREEN_WIDTH - 65,Config.SCREEN_HEIGHT,1 );
                    setButton( 14,Config.SCREEN_WIDTH - 65,0,65,Config.SCREEN_HEIGHT,0 );

                    setOverlayButtons(false, true);
                }
            else if ( GameState.battleState == 21 && GameState.selectPhase == 1 )
                {
                    setButton(5,100,450,154,90,0);
                    resetButton( 14 );

                    setOverlayButtons(false, true);
                }
            else if ( GameState.battleState == 12 || GameState.battleState == 10 )
                {
                    setButton( 5,0,0,Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT,0 );
                    setOverlayButtons(false, false);
                }
            else
                {
                    // Each overlay button is shown only when its target in GameState is not -1.
                    setOverlayButtons(GameState.backTarget != -1, GameState.nextTarget != -1);
                }

        }

    /**
     * Both branches end with releasePress, which turns the current touch into a release at the
     * press point. With no press pending that point is (-1, -1), which lies inside row 4's
     * rectangle from (-2, -2) to (0, 0) with inclusive edges, so in battleState 9 the next
     * processTouch fires row 4's key through mode 1.
     */
    private void layoutBattleSkills()
        {
            setSkipCount( 2 );

            if ( GameState.battleState == 7 )
                {
                    if ( GameState.commandPhase == 4 )
                        {

                            // Three command entries at x 0, 86 high, with y 300, 392 and 484
                            // (0x12c, 0x188, 0x1e4), so each starts 92 pixels below the one
                            // before; their widths come from Strings.
                            addButton( 0,0x12c,Strings.firstCommandWidth,86,53 );
                            addButton( 0,0x188,Strings.secondCommandWidth,86,53 );
                            addButton( 0,0x1e4,Strings.thirdCommandWidth,86,53 );

                            releasePress();
                        }
                }
            else if ( GameState.battleState == 9 )
                {
                    addActiveButton( 4,-2,-2,2,2 );
                    releasePress();
                }
        }

    /**
     * In battleState 20 or 21 with selectPhase 0, 1 or 2 the layout is rebuilt every frame.
     * handleTouch runs last and sees touchState after the other two, which may already have reset
     * it to -1; it then only clears lastTouchX and lastTouchY.
     */
    private void updateBattleButtons()
        {

            if ( (GameState.battleState == 20 || GameState.battleState == 21) && (GameState.selectPhase == 0 || GameState.selectPhase == 2) )
                {
                    markDirty();
                }

            if ( (GameState.battleState == 20 || GameState.battleState == 21) && GameState.selectPhase == 1 )
                {
                    markDirty();
                }

            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );

            handleTouch( touchX,touchY );
        }

    /**
     * The item check masks with ~0xf0000000, keeping the low 28 bits, so a flag of 0x8000001d
     * compares as 0x1d. For resultMode 2 with resultIndex 3 and item value 0x1d or 0x4c the
     * overlay flags are left unchanged; other resultMode 2 cases with resultIndex 3 reach the
     * final branch and hide both buttons.
     */
    private void layoutResultButtons()
        {

            if ( GameState.resultMode == 2 && GameState.resultIndex == 1 )
                {
                    setOverlayButtons(false, true);
                }
            else if ( GameState.resultMode == 2 && GameState.resultIndex == 2 )
                {
                    setOverlayButtons(false, true);
                }
            else if ( GameState.resultMode == 2 && GameState.resultIndex == 3 && (GameState.itemFlags[GameState.selectedIndex] & ~0xf0000000) == 0x1d )
                {
                    // overlay flags stay as they are
                }
            else if ( GameState.resultMode == 2 && GameState.resultIndex == 3 && (GameState.itemFlags[GameState.selectedIndex] & ~0xf0000000) == 0x4c )
                {
                    // overlay flags stay as they are
                }
            else if ( GameState.resultMode == 2 && GameState.resultIndex == 0 )
                {
                    setOverlayButtons(false, true);
                }
            else if ( GameState.resultIndex == 1 )
                {

                    // Writes into the game state; getDetailState tracks resultMode, not
                    // resultIndex, so this write alone does not cause another rebuild, and the
                    // next rebuild takes the final branch instead of this one.
                    GameState.resultIndex = 4;

                    setOverlayButtons(true, false);
                }
            else
                {

                    setOverlayButtons(false, false);
                }
        }

    /**
     * In the 3 by 3 grid each cell is 67 by 64, stepping 95 pixels across and 124 down, so entry 5
     * (row 1, column 2) sits at (241, 296). The centre gets a zero-size entry: the half-open test
     * never matches it, but it keeps the indices 0 to 8 in row-major order.
     */
    private void layoutInventoryButtons()
        {

            if ( GameState.dialogActive )
                {
                    clearButtons();

                    addButton( Strings.centerOffset,358,297,50,53 );
                    addButton( Strings.centerOffset,300,297,50,53 );
                }
            else if ( GameState.resultMode == 2 && (GameState.resultIndex == 0 || GameState.resultIndex == 1 || GameState.resultIndex == 2 || GameState.resultIndex == 3) )
                {
                    clearButtons();
                }
            else
                {
                    clearButtons();

                    // 3x3 grid; the centre cell gets an empty button
                    for( int y=0;y<3;y++ )
                        {
                            for( int x=0;x<3;x++ )
                                {
                                    if( y == 1 && x == 1 ) addButton( 0,0,0,0,53 );
                                    else addButton( 51+x*95,172+y*124,67,64,53 );
                                }
                        }
                }
        }

    /**
     * Also rebuilds every frame in exactly the item case where layoutResultButtons leaves the
     * overlay flags unchanged.
     */
    private void updateInventoryButtons()
        {

            if( lastDialogStateB != GameState.dialogActive )
                {
                    markDirty();

                    lastDialogStateB = GameState.dialogActive;
                }

            if ( GameState.resultMode == 2 && (GameState.resultIndex == 3) && ((GameState.itemFlags[GameState.selectedIndex] & ~0xf0000000) == 0x1d ||
                    (GameState.itemFlags[GameState.selectedIndex] & ~0xf0000000) == 0x4c) )
                {
                    markDirty();
                }

            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );
        }

    /**
     * The screen places only overlay buttons, so only the table is processed.
     */
    private void updateEmptyScreen()
        {
            processTouch( touchX,touchY );
        }

    /**
     * Only next is shown; layoutPartyButtons adds the list in the same rebuild.
     */
    private void layoutNotice()
        {
            setOverlayButtons(false, true);
        }

    /**
     * Five 297 by 50 entries from y 178 to 410 in 58 pixel steps.
     */
    private void layoutPartyButtons()
        {

            setSkipCount( 2 );

            clearButtons();

            addButton( Strings.centerOffset,178,297,50,53 );
            addButton( Strings.centerOffset,236,297,50,53 );
            addButton( Strings.centerOffset,294,297,50,53 );
            addButton( Strings.centerOffset,352,297,50,53 );
            addButton( Strings.centerOffset,410,297,50,53 );
        }

    private void updatePartyButtons()
        {

            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );
        }

    /**
     * Only next is shown; layoutSelectButtons adds the list in the same rebuild.
     */
    private void layoutItemButtons()
        {
            setOverlayButtons(false, true);

        }

    /**
     * Entry count follows menuType: 2 gives two from y 264, 3 gives three from y 236, 4 gives four
     * from y 194, any other gives five from y 178, and 6 adds a sixth at y 468. All keep the 58
     * pixel step.
     */
    private void layoutSelectButtons()
        {
            setSkipCount( 2 );

            if ( GameState.menuType == 2 )
                {

                    clearButtons();

                    addButton( Strings.centerOffset,264,297,50,53 );
                    addButton( Strings.centerOffset,322,297,50,53 );
                }
            else if ( GameState.menuType == 3 )
                {

                    clearButtons();

                    addButton( Strings.centerOffset,236,297,50,53 );
                    addButton( Strings.centerOffset,294,297,50,53 );
                    addButton( Strings.centerOffset,352,297,50,53 );
                }
            else if ( GameState.menuType == 4 )
                {

                    clearButtons();

                    addButton( Strings.centerOffset,194,297,50,53 );
                    addButton( Strings.centerOffset,252,297,50,53 );
                    addButton( Strings.centerOffset,310,297,50,53 );
                    addButton( Strings.centerOffset,368,297,50,53 );
                }
            else
                {
                    clearButtons();

                    addButton( Strings.centerOffset,178,297,50,53 );
                    addButton( Strings.centerOffset,236,297,50,53 );
                    addButton( Strings.centerOffset,294,297,50,53 );
                    addButton( Strings.centerOffset,352,297,50,53 );
                    addButton( Strings.centerOffset,410,297,50,53 );

                    if ( GameState.menuType == 6 )
                        {
                            addButton( Strings.centerOffset,468,297,50,53 );
                        }
                }

        }

    private void updateSelectButtons()
        {

            processTouch( touchX,touchY );
            hitTestButtons( touchX,touchY );
        }

    /**
     * Starts a touch: the press point is stored separately from touchX and touchY so releasePress
     * can report the release where the touch began, and state 2 makes processTouch and
     * hitTestButtons treat it as a press on the next update.
     */
    final void setPressPosition( int x,int y )
        {
            pressedX = x;
            pressedY = y;

            touchX     = x;
            touchY     = y;
            prevTouchState    = touchState;
            touchState       = 2;

            TouchEvents.onPress( touchX,touchY );
        }

    /**
     * The touch position is replaced by the press point, so a drag that ends elsewhere is still
     * tested at its start. state 1 is what mode 0 and mode 1 rows and hitTestButtons need to fire.
     */
    final void releasePress()
        {
            touchX     = pressedX;
            touchY     = pressedY;
            pressedX       = -1;
            pressedY       = -1;
            prevTouchState    = touchState;
            touchState       = 1;

            TouchEvents.onRelease( touchX,touchY );

            pressTime = -1;
        }

    /**
     * Hold time is measured from the first call of this method, not from setPressPosition. Past
     * 1500 ms the touch becomes held (0); before that it becomes a press (2) again only while
     * GameState.scrollState is 0; otherwise only the position moves. Example: a first move at time
     * t and another at t + 1600 gives 1600 > 1500, so the touch is held.
     */
    final void updatePressPosition( int x,int y )
        {
            if( pressTime == -1 ) pressTime = System.currentTimeMillis();

            long heldTime = System.currentTimeMillis() - pressTime;

            touchX = x;
            touchY = y;

            // a touch kept down for more than 1.5 s counts as held
            if( heldTime > 1500 )
                {
                    prevTouchState    = touchState;
                    touchState       = 0;

                    TouchEvents.onHold( touchX,touchY );

                }
            else if( GameState.scrollState == 0 )
                {
                    prevTouchState    = touchState;
                    touchState       = 2;

                    TouchEvents.onPress( touchX,touchY );
                }
        }

    /**
     * Goes to the static game field, which getInstance must have set.
     */
    private static void sendKeyPress( int code ) {
        game.keyPressed( code );
    }

    private static void sendKeyRelease( int code ) {
        game.keyReleased( code );
    }

    /**
     * Moves the selection while a touch is pressed or held, without sending a key. The checks run
     * in order, so in state 13 with a dialog open the index goes to menuIndex rather than
     * resultIndex; if no other case matches, selectedIndex is set.
     */
    private static void selectGlobalIndex( int index ) {
        if( GameState.state == 13 && !GameState.dialogActive )
            GameState.resultIndex = index;
        else if( GameState.state == 16 && GameState.battleState == 7 && GameState.commandPhase == 4 )
            GameState.commandIndex = index;
        else if( GameState.state == 3 || GameState.dialogActive )
            GameState.menuIndex = index;
        else if( GameState.state == 7 && GameState.mapMode == 1 ) {
            // The grid is six entries wide, so entry 26 becomes row 4, column 2.
            GameState.gridRow  = index / 6;
            GameState.gridColumn  = index % 6;
        } else GameState.selectedIndex = index;
    }

    /**
     * Fires a list entry after a release: each branch sends the entry's keycode and then
     * activateButton queues its release for the next update, so the key is down for one frame.
     * activateButton finds the first table row with that keycode; for 53 that is row 5, because
     * the loop stops at the first match.
     */
    private void selectButton( int index )
        {
            if( GameState.state == 13 && !GameState.dialogActive ) {
                sendKeyPress( buttonRects[index * 5 + 4] );
                activateButton( buttonRects[index * 5 + 4] );

                // Cleared once the entry has fired, unlike a release that is only counted against
                // skipCount.
                skipNextClick = false;
                GameState.resultIndex = index;
            }
            else if( GameState.state == 16 && GameState.battleState == 7 && GameState.commandPhase == 4 )
                {
                    sendKeyPress( buttonRects[index * 5 + 4] );
                    activateButton( buttonRects[index * 5 + 4] );

                    skipNextClick = false;
                    GameState.commandIndex = index;

                }
            else if( GameState.state == 3 || GameState.dialogActive )
                {
                    sendKeyPress( buttonRects[index * 5 + 4] );
                    activateButton( buttonRects[index * 5 + 4] );

                    skipNextClick = false;
                    GameState.menuIndex = index;

                }
            else if( GameState.state == 7 && GameState.mapMode == 1 )
                {
                    // Here the grid position is set before the key is sent, and skipNextClick is
                    // left unchanged.
                    GameState.gridRow  = index / 6;
                    GameState.gridColumn  = index % 6;

                    sendKeyPress( buttonRects[index * 5 + 4] );
                    activateButton( buttonRects[index * 5 + 4] );
                }
            else
                {
                    // 0x80000000 is the sign bit of the item flag; entries with it set send no key
                    // and leave selectedIndex unchanged.
                    if( (GameState.itemFlags[index] & 0x80000000) != 0x80000000 )
                        {
                            sendKeyPress( buttonRects[index * 5 + 4] );
                            activateButton( buttonRects[index * 5 + 4] );

                            GameState.selectedIndex = index;

                            skipNextClick = false;
                        }
                }
        }

    // -----------------------------------------------------------------
    // State polling
    // -----------------------------------------------------------------
    // These values are compared every frame; a change in any of them
    // means a new screen and triggers a fresh button layout.
    private static int getGameState()
        {
            // Each of these four values is compared with its stored copy in checkStateChanged once
            // per update.
            return GameState.state;
        }
    private static int getSubState()
        {
            // In state 7 both this value and getDetailState return mapMode, so a map mode change
            // updates two stored copies but still counts as one change.
            if(GameState.state == 7) return GameState.mapMode;
            else if(GameState.state == 16) return GameState.battleState;
            return -1;
        }
    private static int getDetailState()
        {
            if(GameState.state == 16 && GameState.battleState == 7) return GameState.commandPhase;
            else if(GameState.state == 13) return GameState.resultMode;
            else if(GameState.state == 7) return GameState.mapMode;
            return -1;
        }
    private static int getReservedState()
        {
            return -1;
        }

    // skipCount is the number of button releases ignored after a new layout.
    final void setSkipCount(int value) {
        // A new layout also clears any pending skipNextClick.
        skipNextClick = false;
        skipCount = value;
    }

    final void resetTouch() {
        // Also sets skipCount to 0, so a table row that takes the touch drops any remaining skips
        // of the list layout.
        touchX      = -9999;
        touchY      = -9999;

        touchState = -1;
        idleFrames       = -1;
        skipCount = 0;
    }

    // -----------------------------------------------------------------
    // State change detection
    // -----------------------------------------------------------------

    private boolean checkStateChanged()
        {
            // Every value is checked and stored without stopping at the first difference, so all
            // four copies stay current even when several change in one frame.
            boolean changed   = false;
            int currentMain   = getGameState();
            int currentSub    = getSubState();
            int currentDetail = getDetailState();
            int currentExtra  = getReservedState();


            if( currentMain != mainState )
                {
                    mainState = currentMain;
                    changed  = true;
                }
            if( currentSub != mainSubState )
                {
                    mainSubState = currentSub;
                    changed  = true;
                }
            if( currentDetail != detailState )
                {
                    detailState = currentDetail;
                    changed  = true;
                }
            if( currentExtra != extraState )
                {
                    extraState = currentExtra;
                    changed  = true;
                }
            return changed;
        }

    // -----------------------------------------------------------------
    // Per‑state button layout and update logic
    // -----------------------------------------------------------------

    /**
     * Buttons whose key has to be released on the next update
     */
    public boolean[] buttonPressed = new boolean[18];

    /**
     * Goes down by one on each update without a screen change; resetTouch sets it back to -1.
     */
    int idleFrames = 0;
    public int skipCount = 0;
    public boolean skipNextClick = false;

    /**
     * Call once per frame after the touch fields are set; the screen's layout only runs here, so
     * touch processing always uses the layout of the current frame.
     */
    public final void update()
        {
            // Releases the keys that activateButton queued during the previous update, so every
            // simulated press lasts one frame. Setting touchState to -1 here also drops any touch
            // that arrived in between.
            for( int i = 0;i < 18;i++ )
                {
                    if( !buttonPressed[i] ) continue;

                    sendKeyRelease( buttonTable[i][4] );
                    touchState = -1;
                    buttonPressed[i] = false;
                }

            // Determine if the main state, sub state, detail or reserved
            // state has changed since last frame.  A change means the
            // player moved to a new screen and button positions need to be
            // recalculated.
            stateChanged = checkStateChanged();

            // Nothing is cleared while the screen stays the same, so buttons laid out earlier stay
            // in place between rebuilds.
            if( !stateChanged )
                {
                    idleFrames--;
                }
            else
                {
                    // On a new screen the list, overlay flags and every table row are cleared
                    // before layout, so rectangles from the previous screen can never be hit.
                    resetTouch();
                    clearButtons();
                    setOverlayButtons(false,false);
                    resetAllButtons();
                }

            // Dispatch based on the detected main game state.  Each handler
            // is responsible for laying out buttons appropriate to that
            // screen.
            switch( mainState ) {
                // Each case follows the same pattern: rebuild on a screen change or a markDirty
                // request, then process the touch. needsRebuild is cleared before the layout, so
                // markDirty calls made by the update method below take effect on the next frame.
                case 3:
                {
                    if(stateChanged||needsRebuild)
                        {
                            needsRebuild = false;
                            layoutBackground();
                            layoutTitleButtons();
                            layoutOverlayButtons();
                        }

                    updateTitleButtons();

                    if( redrawRequested )  redrawRequested = false;

                    if( dismissRequested ) dismissRequested = false; else return;
                    break;


                }

                case 4:
                {
                    if(stateChanged||needsRebuild)
                        {
                            needsRebuild = false;
                            layoutSplash();
                            layoutOverlayButtons();
                        }

                    updateSplash();

                    if( redrawRequested )  redrawRequested = false;

                    if( dismissRequested ) dismissRequested = false; else return;
                    break;
                }


                case 6:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;

                                    confirmLayoutHelper();
                                    layoutConfirmButtons();
                                    layoutOverlayButtons();
                                }

                            updateMenuButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }

                case 7:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutMapButtons();
                                    layoutGridButtons();
                                    layoutOverlayButtons();
                                }

                            updateMapButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }

                case 8:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutOptionsButtons();
                                    layoutShopButtons();
                                    layoutOverlayButtons();
                                }

                            updateShopButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }

                case 9:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutNotice();
                                    layoutPartyButtons();
                                    layoutOverlayButtons();
                                }

                            updatePartyButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }

                case 10:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutItemButtons();
                                    layoutSelectButtons();
                                    layoutOverlayButtons();
                                }

                            updateSelectButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false;
                            break;
                        }

                case 12:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutSaveButtons();
                                    layoutLoadButtons();
                                    layoutOverlayButtons();
                                }

                            updateLoadButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }


                case 13:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutResultButtons();
                                    layoutInventoryButtons();
                                    layoutOverlayButtons();
                                }

                            updateInventoryButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }


                case 16:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutBattleButtons();
                                    layoutBattleSkills();
                                    layoutOverlayButtons();
                                }

                            updateBattleButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }


                case 17:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutHelpButtons();
                                    layoutOverlayButtons();
                                }

                            updateHelpButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }


                case 22:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutNewGameButtons();
                                    layoutStoryButtons();
                                    layoutOverlayButtons();
                                }

                            updateStoryButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }


                case 23:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutCreditsButtons();
                                    layoutOverlayButtons();
                                }

                            updateCreditsButtons();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }


                case 25:
                    {
                            if(stateChanged||needsRebuild)
                                {
                                    needsRebuild = false;
                                    layoutOverlayButtons();
                                }

                            updateEmptyScreen();

                            if( redrawRequested )  redrawRequested = false;

                            if( dismissRequested ) dismissRequested = false; else return;
                            break;
                        }



                // Screens not listed get no layout and no touch processing, though the key
                // releases and the screen-change reset above still run.
                default:
                    {
                            break;
                        }
                        
                }//switch
        }

    // Marks the button layout for rebuilding on the next update.
    private void markDirty() { needsRebuild = true; }

    /**
     * Queues a release for the first table row whose keycode matches and no other; a keycode that
     * no row among the first 18 carries queues nothing, so its key is never released by update.
     */
    private void activateButton( int keyCode ) {
        for( int i = 0; i < 18; i++ ) {
            if( buttonTable[i][4] == keyCode ) {
                buttonPressed[i] = true;
                break;
            }
        }
    }

    /**
     * Both 1 (set) and 2 (pressed) count, so a row only stops reacting once resetButton sets it to
     * 0.
     */
    private static boolean isButtonActive( int i )
        {
            if( buttonTable[i][5] > 0 )
                return true;

            return false;
        }

    /**
     * Keeps the rectangle and mode, so a later setButton or addActiveButton can enable the row
     * again.
     */
    public static void resetButton( int i )
        {
            buttonTable[i][5] = 0;
        }

    /**
     * The state is always set to 1, even for a row currently pressed; a mode 0 row laid out again
     * while the touch stays on it therefore sends its key press again on the next processTouch.
     */
    public static void setButton( int id,int x,int y,int width,int height,int mode )
        {

            buttonTable[id][0] = x;
            buttonTable[id][1] = y;
            buttonTable[id][2] = width;
            buttonTable[id][3] = height;
            buttonTable[id][5] = 1;

            buttonTable[id][6] = mode;
        }

    /**
     * Always uses mode 1, so overlay buttons and other rows added through this fire only on
     * release.
     */
    public final void addActiveButton( int id,int x,int y,int width,int height )
        {
            setButton( id,x,y,width,height,1 );
        }

    /**
     * Both edges are inclusive, unlike the list test, so a 52 wide row at x 0 matches x 0 to 52,
     * which is 53 columns.
     */
    private static boolean hitTestButton( int index,int x,int y )
        {
            final int bx = buttonTable[index][0];
            final int by = buttonTable[index][1];
            final int bw = buttonTable[index][2];
            final int bh = buttonTable[index][3];

            return (x >= bx && x <= bx + bw && y >= by && y <= by + bh);
        }

    /**
     * Loops over buttonTable.length, so every row is disabled, including those beyond the 18 the
     * release loops cover.
     */
    public final void resetAllButtons()
        {

            for( int i = 0;i < buttonTable.length;i++ )
                {
                    resetButton( i );
                }
        }

    /**
     * Rows are scanned in table order and the position comes from the parameters. Once a row
     * consumes the touch through resetTouch, touchState is -1, so later rows that also contain the
     * point do nothing with it; lower rows take priority.
     */
    private void processTouch( int x,int y )
    {
        if( touchState == -1 ) return;

        for( int i = 0;i < buttonTable.length;i++ )
        {
            final int mode = buttonTable[i][6];

            if( !isButtonActive( i ) ) continue;

            switch( mode )
            {
                // key goes down while touched and up when released or left

                case 0:

                    // A release on the row sends the key release even if no press was sent for it,
                    // then marks the row set and ends the touch.
                    if( hitTestButton( i,x,y ) )
                    {

                        // Released

                        if( touchState == 1 )
                        {
                            sendKeyRelease( buttonTable[i][4] );

                            touchState = -1;

                            buttonTable[i][5] = 1;

                            resetTouch();

                        }
                        else if( (touchState == 2) || (touchState == 0) )
                        {

                            // Already Pressed

                            if( buttonTable[i][5] != 2 )
                            {
                                sendKeyPress( buttonTable[i][4] );
                            }

                            buttonTable[i][5] = 2;
                        }
                    }
                    else
                    {

                        // Unpressed

                        if( buttonTable[i][5] == 2 )
                        {
                            sendKeyRelease( buttonTable[i][4] );
                        }

                        buttonTable[i][5] = 1;
                    }

                    break;

                // key fires when the touch is released on the button
                case 1:

                    // The press is sent on release and its key release is queued for the next
                    // update through activateButton, so the key is down for exactly one frame.
                    if( hitTestButton( i,x,y ) )
                    {
                        if( touchState == 1 )
                        {
                            sendKeyPress( buttonTable[i][4] );

                            resetTouch();

                            buttonTable[i][5] = 1;

                            activateButton( buttonTable[i][4] );

                        }
                        else if( (touchState == 2) || (touchState == 0) )
                        {

                            buttonTable[i][5] = 2;
                        }

                    }
                    else
                    {
                        buttonTable[i][5] = 1;
                    }

                    break;

                // key fires as soon as the button is pressed
                case 2:

                    // Fires on a touch in state 2; after resetTouch, each later
                    // updatePressPosition call that sets state 2 again (under 1500 ms, scrollState
                    // 0) fires the key once more while the touch stays on the row.
                    if( hitTestButton( i,x,y ) )
                    {
                        if( touchState == 2 )
                        {
                            sendKeyPress( buttonTable[i][4] );

                            resetTouch();

                            activateButton( buttonTable[i][4] );

                            buttonTable[i][5] = 1;
                        }

                        // After a firing touchState is already -1, so this marks the row pressed
                        // only for a held touch (state 0), which never fires.
                        if( (touchState == 2) || (touchState == 0) )
                        {

                            buttonTable[i][5] = 2;
                        }
                    }
                    else
                    {
                        buttonTable[i][5] = 1;
                    }

                    break;

            }
        }
    }

    public static boolean isButtonPressed( int i )
        {
            // Only state 2, which processTouch sets while a touch is on the row.
            if( buttonTable[i][5] == 2 )
                return true;

            return false;
        }

    public static boolean isButtonEnabled( int i )
        {
            // Same test as isButtonActive: set or pressed.
            if( buttonTable[i][5] != 0 )
                return true;

            return false;
        }

    /**
     * Unlike setButton this leaves the state and mode alone, so a row keeps its enabled and
     * pressed state while it moves.
     */
    public static void setButtonBounds( int index,int x,int y,int width,int height )
        {
            buttonTable[index][0] = x;
            buttonTable[index][1] = y;
            buttonTable[index][2] = width;
            buttonTable[index][3] = height;
        }

    // -----------------------------------------------------------------
    // State change and idle timing
    // -----------------------------------------------------------------
    // Four game state variables are polled each update call to
    // determine if a new screen has been entered.
    int mainState = -1;
    /**
     * getSubState and getDetailState return -1 for screens they do not track, the same as these
     * starting values, so the first update sees a change unless GameState.state is itself -1.
     */
    int mainSubState = -1;
    int detailState = -1;
    int extraState = -1;
    /**
     * Overwritten by checkStateChanged at the start of every update before it is read.
     */
    boolean stateChanged = true;

    // markDirty() sets this to true; update() clears it after
    // regenerating the button layout.
    boolean needsRebuild = false;

    private boolean redrawRequested = false;
    private boolean dismissRequested = false;

    // True while a touch is over one of the list buttons.
    public static boolean pressingButton = false;

    // -----------------------------------------------------------------
    // Generic button storage
    // -----------------------------------------------------------------
    // A simple list of button rectangles and keycodes.  Each button
    // occupies five consecutive ints: x, y, width, height, keycode.
    // clearButtons() resets the list, addButton() appends an entry
    // and hasButton() checks for an exact rectangle match.
    int   buttonCount;
    /**
     * 500 ints hold 100 entries of five values, the same limit addButton enforces.
     */
    int[] buttonRects   = new int[500];

    public final void clearButtons()
        {
            // Only the count is reset; old values stay in the array but lie past buttonCount and
            // are never read.
            buttonCount = 0;
        }

    /**
     * Entry n takes slots n*5 to n*5+4, so entry 3 uses 15 to 19. Entries beyond 100 are dropped
     * without notice.
     */
    public final void addButton( int x,int y,int width,int height,int keyCode )
        {
            if( buttonCount < 100 )
                {
                    int offset = buttonCount * 5;
                    buttonRects[offset + 0] = x;
                    buttonRects[offset + 1] = y;
                    buttonRects[offset + 2] = width;
                    buttonRects[offset + 3] = height;
                    buttonRects[offset + 4] = keyCode;
                    buttonCount++;
                }
        }

    // Returns the index of the list button under (x,y), or -1.
    private int hitTestButtons( int x,int y )
        {
            // Edges are half-open (x from bx up to bx + bw - 1), so adjacent entries never share a
            // pixel, and the first matching entry in insertion order wins.
            if( touchState == -1 ) return -1;

            int hitIndex = -1;
            int offset = 0;
            int i = 0;

            while( i < buttonCount )
                {
                    int bx = buttonRects[offset + 0];
                    int by = buttonRects[offset + 1];
                    int bw = buttonRects[offset + 2];
                    int bh = buttonRects[offset + 3];
                    offset += 5;

                    if( x < bx || y < by || x >= bx + bw || y >= by + bh )
                        {
                            i++;
                            continue;
                        }

                    hitIndex = i;

                    // In battleState 9 during state 16 the hit index is shifted by
                    // GameState.listOffset, so it names a position in the whole list rather than a
                    // visible slot.
                    if( GameState.battleState == 9 && GameState.state == 16 )
                        hitIndex += GameState.listOffset;

                    break;
                }

            if( hitIndex >= 0 )
                {
                    // A press or hold only moves the selection. A release writes the index into
                    // selectedIndex, menuIndex and commandIndex, then either fires through
                    // selectButton or, while skipCount is above zero, decrements it instead; each
                    // call that sees a release over an entry counts once.
                    switch( touchState )
                        {
                            case 0:
                            case 2:
                                pressingButton = true;
                                selectGlobalIndex( hitIndex );
                                break;

                            case 1:
                                pressingButton = false;
                                skipNextClick = true;
                                GameState.selectedIndex = hitIndex;
                                GameState.menuIndex = hitIndex;
                                GameState.commandIndex = hitIndex;

                                if( skipCount == 0 )
                                    {
                                        selectButton( hitIndex );
                                        break;
                                    }

                                skipCount--;
                                break;

                            default:
                                break;
                        }
                }
            else
                {
                    // A touch that hits no list entry clears the pending click flag.
                    skipNextClick = false;
                }

            if( hitIndex < 0 )
                {
                    pressingButton = false;
                }

            return hitIndex;
        }

    /**
     * All four values must match exactly and the keycode is ignored.
     */
    public final boolean hasButton( int x,int y,int width,int height )
        {
            int offset = 0;

            for( int i = 0;i < buttonCount;i++ )
                {
                    int bx = buttonRects[offset + 0];
                    int by = buttonRects[offset + 1];
                    int bw = buttonRects[offset + 2];
                    int bh = buttonRects[offset + 3];
                    offset += 5;

                    if( x == bx && y == by && width == bw && height == bh )
                        return true;
                }

            return false;
        }

    // -----------------------------------------------------------------
    // Map cell mapping
    // -----------------------------------------------------------------
    // The touch position is converted for the first set flag bit.
    public int mappedX = -1;
    public int mappedY = -1;

    /**
     * Uses the lowest set bit of Actor.layerActor.params[0] within Config.FLAG_COUNT, so with a
     * value of 0b0110 the offsets for index 1 are used. If no bit is set, mappedX and mappedY keep
     * their previous values.
     */
    private void mapTouchPosition( int x,int y )
        {
            for( int i = 0;i < Config.FLAG_COUNT;i++ )
                {
                    // The lowest set bit in params[0] picks the offsets that are used. Bits at or
                    // above Config.FLAG_COUNT are never checked.
                    if( (Actor.layerActor.params[0] & 1 << i) != 0 )
                        {
                            mappedX = GameCanvasBase.toFixed( x + SoundManager.getScrollX( i ) );
                            mappedY = GameCanvasBase.toFixed( y + SoundManager.getScrollY( i ) );
                            return;
                        }
                }
        }

    /**
     * -999999 marks no touch; handleTouch writes -9999 instead when a tap starts scrolling, so the
     * two sentinels tell those cases apart.
     */
    public static int lastTouchX = -999999;
    public static int lastTouchY = -999999;

    // Set when the touch lands on the area around the player.
    public boolean touchNearPlayer = false;

    /**
     * Inclusive on all four edges, like hitTestButton.
     */
    private static boolean isInside( int x,int y,int left,int top,int width,int height )
        {
            if( x >= left && x <= left + width && y >= top && y <= top + height )
                return true;

            return false;
        }

    /**
     * A pending GameState.touchConsumed flag is cleared and counted as a touch near the player. A
     * press inside the 80 by 80 box centred on the player's screen x, whose top sits 84 pixels
     * above the player's screen y but never above y 23, also counts as near the player.
     */
    private void handleTouch( int x,int y )
        {
            if( GameState.touchConsumed )
                {
                    GameState.touchConsumed = false;
                    touchNearPlayer = true;
                    return;
                }

            touchNearPlayer = false;

            if( GameState.player != null )
                {
                    // Example: if player.y + viewY is 90, the box top would be 6, so it is clamped
                    // to 23.
                    int top = GameState.player.y + GameState.viewY - 84 > 23 ? GameState.player.y + GameState.viewY - 84 : 23;

                    if( touchState == 2 && isInside( x,y,GameState.player.x + GameState.viewX - 40,top,80,80 ) )
                        {
                            touchNearPlayer = true;
                            return;
                        }

                    // This second box is placed from player.x and player.y without the view
                    // offsets; a press there is ignored without changing lastTouchX or lastTouchY.
                    if( touchState == 2 && isInside( x,y,GameState.player.x,GameState.player.y - 100,30,30 ) )
                        {
                            return;
                        }
                }

            // The code after this block runs only for a press or release (state 1 or 2) with
            // battleState 0, scrollState 0 and the previous state not held; every other case is
            // handled by the switch and returns.
            if( touchState != 1 && touchState != 2 || GameState.battleState != 0 || GameState.scrollState != 0 || prevTouchState == 0 )
                {
                    switch( touchState )
                        {
                            case -1:
                                lastTouchX = -999999;
                                lastTouchY = -999999;
                                return;

                            // The raw position written first is replaced by the mapped one; when
                            // no flag bit is set, the mapped values from the last mapping remain.
                            case 0:
                                lastTouchX = x;
                                lastTouchY = y;
                                mapTouchPosition( x,y );
                                lastTouchX = mappedX;
                                lastTouchY = mappedY;
                                break;

                            case 2:
                                // A new press ends scrollState 2 by setting it back to 0 before
                                // the position is mapped.
                                if( GameState.scrollState == 2 )
                                    {
                                        GameState.scrollState = 0;
                                    }

                                lastTouchX = x;
                                lastTouchY = y;
                                mapTouchPosition( x,y );
                                lastTouchX = mappedX;
                                lastTouchY = mappedY;
                                return;

                            default:
                                break;
                        }

                    return;
                }

            // Starts scrolling: both targets are cleared, the touch is reset so no other handler
            // reuses it, and lastTouchX and lastTouchY get -9999.
            lastTouchX = -9999;
            lastTouchY = -9999;
            GameState.scrollState = 1;
            GameState.setTarget( 0,null );
            GameState.setTarget( 1,null );
            resetTouch();
        }

    // -----------------------------------------------------------------
    // Overlay display flags
    // -----------------------------------------------------------------
    // When true these flags indicate that a back or next overlay button
    // should be placed over the current screen.  Layouts call
    // setOverlayButtons() and the buttons are built by
    // layoutOverlayButtons() at the end of the layout step.
    public boolean showBackButton = false;
    /**
     * Read only by layoutOverlayButtons, so changing it has no effect until the next layout.
     */
    public boolean showNextButton = false;
    /**
     * While latched the back button stays enabled with a zero-size rectangle at (0, 0), which the
     * inclusive test matches only at that single point. Hiding back clears the latch.
     */
    public boolean backButtonLatched = false;

    /**
     * Must run after the screen's layout methods, because they only set the flags; each rebuild in
     * update calls it last. Both overlay buttons are 81 by 50 in mode 1 and are placed 20 pixels
     * below their Strings y values, in row 12 (back) and row 13 (next).
     */
    private void layoutOverlayButtons() {
        if( !backButtonLatched ) {
            if( showBackButton ) {
                addActiveButton( 12,0,Strings.backButtonY + 20,81,50 );
            } else {
                resetButton( 12 );
            }
        } else {
            if( showBackButton ) {
                addActiveButton( 12,0,0,0,0 );
            } else {
                resetButton( 12 );
                backButtonLatched = false;
            }
        }

        if( showNextButton ) {
            addActiveButton( 13,Strings.nextButtonX,Strings.nextButtonY + 20,81,50 );
            return;
        }

        resetButton( 13 );
    }

    /**
     * Only stores the flags; nothing changes on screen until layoutOverlayButtons runs.
     */
    public final void setOverlayButtons( boolean showBack, boolean showNext ) {
        showBackButton = showBack;
        showNextButton = showNext;
    }

    /**
     * Private constructor.  Stores the game instance that receives the
     * simulated key events.
     *
     * @param gc the game instance
     */
    private TouchButtons(GameState gc ) {
        // The game is stored in a static field, so every later instance call sends keys to this
        // game.
        game = gc;
    }

    /**
     * Obtain the singleton instance of TouchButtons.  If the instance
     * has not yet been created a new one is constructed using the
     * provided game.  Subsequent calls ignore the provided argument
     * and return the existing instance.
     *
     * @param gc provides context for initial construction
     * @return the singleton TouchButtons instance
     */
    public static TouchButtons getInstance( GameState gc ) {
        if( instance == null )
            instance = new TouchButtons( gc );

        return instance;
    }

}
