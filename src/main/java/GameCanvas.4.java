/**
 * Keeps one menu item playing at a time, turns pointer drags into scroll steps and fills per-state
 * grid offsets. select() stops the current MidiPlayer through clearSelection() before starting
 * another, so selectedIndex always names the only item that may be playing. handleAction() and
 * goBack() branch on the inherited lastKey to stop play, clear busy or rebuild the main menu.
 * handleDrag() measures pointer movement against anchorIndex and sets the inherited scroll flags.
 * computePositions() reads the shared currentState and currentTrack to index the static tables.
 */
public class GameCanvas extends GameBase
{

    public boolean enabled;

    public int nameEntryMode;
    /**
     * Holds -1 when nothing is playing; clearSelection() resets it to that value.
     */
    public int selectedIndex;				// CURRENTLY SELECTED MENU ITEM
    private MidiPlayer menuItems[];		// MENU PLAYERS
    public boolean scrollable;
    private int currentState;
    /**
     * columnWidths and columnHeights are read in pairs by state index, so currentState must stay
     * within 0 to 19.
     */
    public static final int columnWidths[] = {
        33, 37, 28, 42, 35, 26, 31, 28, 24, 29,
        34, 27, 33, 33, 30, 29, 30, 44, 29, 26
    };
    public static final int columnHeights[] = {
        17, 19, 10, 25, 14, 19, 17, 15, 7, 10,
        18, 8, 15, 21, 15, 14, 16, 24, 11, 7
    };
    /**
     * One row per state, three offsets per row, written by computePositions().
     */
    private int gridCells[][];
    private int currentTrack;
    /**
     * Each row holds three 0/1 flags, one per offset in computePositions(); currentTrack picks the
     * row and must be 0 to 6.
     */
    public static final int ROW_PATTERNS[][] = {
        {
            1, 1, 1
        }, {
            1, 0, 0
        }, {
            0, 1, 0
        }, {
            0, 0, 1
        }, {
            0, 0, 0
        }, {
            1, 1, 0
        }, {
            0, 1, 1
        }
    }
;
    public boolean busy;
    int anchorIndex;					// ANCHOR
    private boolean anchored;

    public void clearSelection()		// STOP SELECTED
    {
        // Errors from stopping the player are swallowed, so the index is always reset.
        if(selectedIndex != -1)						// SELECTED
        {
            try
            {
                if(
                    selectedIndex
                    < menuItems.length
                    && menuItems != null
                    && menuItems[selectedIndex] != null
                )
                    menuItems[selectedIndex].stopAndDetach();
            } catch(Throwable e)
            {
            
            }
            selectedIndex = -1;
        }
    }

    public void select(int newIndex)
    {
        // Reselecting the playing item returns early, so its playback is not restarted.
        if(newIndex == selectedIndex && newIndex != -1)		// SAME
            return;
        // Stopping first keeps at most one player running; select(-1) therefore just stops.
        clearSelection();
        if((selectedIndex == -1)				// NOTHING SELECTED
                && (nameEntryMode == 1)
                && (newIndex != -1)			// NOT NOWHERE
                && enabled)					// NOT DISABLED
        {
                // Items 0 to 5 are started with play(-1), all others with play(1).
                switch(newIndex)					// WHATS SELECTED
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    menuItems[newIndex].play(-1);
                    break;

                default:
                    menuItems[newIndex].play(1);
                    break;
                }
            selectedIndex = newIndex;				// SELECTED
        }
    }

    public void handleDrag(int bx, int by, int w, int h)	// HANDLE DRAG SCROLL
    {
        // While scrolling is off, a press marks the drag for re-anchoring on its next frame inside
        // the box.
        if(pressed && !scrollable)
            anchored = true;					// ANCHOR DRAG
        if(!pressed && scrollable)
            anchored = false;					// UNANCHOR DRAG
        if(
                pressed
                && pointerX > bx
                && pointerX < bx + w
                && pointerY > by
                && pointerY < by + h
        )		// INSIDE BOX
        {
            if(pressed && (!scrollable || anchored))
            {
                anchorIndex = pointerX;
                anchored = false;
            }
            if(pressed && scrollable)				// IF DRAGGING
            {
                // Positive when the pointer has moved left of the anchor.
                int dragDist = 0 - (pointerX - anchorIndex);	// CHECK DRAG DIRECTION
                // For example, with w = 100 a move of more than 25 pixels triggers a step.
                // Re-anchoring then lets each further 25 pixels trigger another step.
                if(dragDist > w >> 2)				// FORWARD
                {
                    scrollForward = true;				// ENABLE DRAG
                    scrollForwardPending = true;
                    anchorIndex = pointerX;
                }
                if(dragDist < -(w >> 2))				// BACK
                {
                    scrollBackward = true;				// ENABLE DRAG
                    scrollBackwardPending = true;
                    anchorIndex = pointerX;

                }
            }
        }
    }
    public void handleAction(){
    	// Flags are reset before the key is checked, so every branch starts from cleared state.
    	resetFlags();
			if(lastKey == 60)
            {
                clearSelection();
                busy = false;
                buildMainMenu();
            } else
            if(lastKey == 19)
                busy = false;
            else
            if(lastKey != 19)	
                select(0);		    
            

    }
     public void goBack(){
                    // Unlike handleAction(), goBack() stops playback before checking any key.
                    clearSelection();
			if(lastKey == 60)
            {
                busy = false;
                buildMainMenu();
				// Setting lastKey to 19 means a repeated call only clears busy.
				lastKey=19;
            } else
            if(lastKey == 19)
                busy = false;   }
    // Fills the three cell offsets of the current state from its width/height span and the track's row pattern.
    public void computePositions() {
		// Offset 0 is the height plus random((width - height) / 4), plus a quarter of the span
		// when flag 0 is 0. For state 0 the span is 33 - 17 = 16, so flag 0 of 1 gives 17 +
		// random(4), and flag 0 of 0 gives 21 + random(4).
		gridCells[currentState][0] = columnHeights[currentState] + (ROW_PATTERNS[currentTrack][0] - 1) * -1 * (columnWidths[currentState] - columnHeights[currentState] >> 2) + random((columnWidths[currentState] - columnHeights[currentState]) / 4);
		gridCells[currentState][1] = gridCells[currentState][0] + random((columnWidths[currentState] - columnHeights[currentState]) / (3 + ROW_PATTERNS[currentTrack][1]));
		// When the flag changes, the random step is replaced: 0 to 1 subtracts random(span / 4),
		// and 1 to 0 leaves the offset equal to the previous one.
		if ( ROW_PATTERNS[currentTrack][1] != ROW_PATTERNS[currentTrack][0] ) {
			gridCells[currentState][1] = gridCells[currentState][0] + ROW_PATTERNS[currentTrack][1] * -1 * random((columnWidths[currentState] - columnHeights[currentState]) / 4);
		}
		// Offset 2 follows the same rule as offset 1, using flags 1 and 2.
		gridCells[currentState][2] = gridCells[currentState][1] + random((columnWidths[currentState] - columnHeights[currentState]) / (3 + ROW_PATTERNS[currentTrack][2]));
		if ( ROW_PATTERNS[currentTrack][2] != ROW_PATTERNS[currentTrack][1] ) {
			gridCells[currentState][2] = gridCells[currentState][1] + ROW_PATTERNS[currentTrack][2] * -1 * (random((columnWidths[currentState] - columnHeights[currentState]) / 4));
		}
    }

}
