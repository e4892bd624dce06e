import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * Game screen holding the puzzle board, its undo history, the arrow
 * buttons around the board and the flow between levels.
 */
public final class PuzzleBoard extends BaseCanvas2 implements Updatable {

    private static Image tileImage;
    private long lastAutosaveTime = 0L;
    private long autosaveInterval = 60000L;

    private static boolean altLayout = true;
    public static boolean useCompactLayout = true;
    private static boolean active = true; // when false, the hint sound is skipped

    // sound ids passed to playSound()
    private static int boardTop;
    private static int boardLeft;
    private static int battleKey;

    private static int[] colorLight2;
    private static int[] colOffsets;
    private static int[] colorDeep;
    private static int[] backgroundColor;
    private static int[] colCursorBuf;
    private static int[] colLimits;
    private static int[] colorEdgeC;

    private static int[][] palette = {{158, 244, 104}, {222, 235, 129}, {254, 190, 190}, {255, 165, 53}, {2, 165, 247},
            {227, 214, 63}, {0, 0, 0}, {149, 145, 111}, {2, 119, 247}, {163, 232, 138}, {146, 146, 146}};

    public static int tileWidth;
    public static int tileHeight;

    private static int screenWidth;
    private static int screenHeight;

    private static int buttonW;
    private static int boardOffsetY;
    private static int boardPadding;
    private static int boardPixelH;
    private static int colorTextBg;

    private static int colorWire;
    private static int colorMarker;
    private static int colorGrid;
    private static int currentLevel;
    private static int colorLight;
    private static int ghostX;
    private static int bestMoves;
    private static int colorOverlay;
    private static int cellSizeA;
    public static int cellSizeB;
    public static int buttonGap;

    private static int buttonSize;
    private static int headerHeight;
    private static int dirtyPad;
    private static int menuTop;
    private static int menuLeft;
    private static int boardSize; // board size once fully scaled in
    private static int boardAreaTop; // top of the area the board is centred in
    private static int layoutMargin;

    private PieceSprite[] sprites; // piece sprites, indexed by cell type - 1
    private PieceSprite[] cornerSprites; // sparkle sprites, indexed by cell type - 1
    private static PieceSprite effectSprite;
    private PieceSprite pieceSprite;
    private PieceSprite cursorSprite2;
    private PieceSprite dotSprite;
    private PieceSprite capSprite;

    private static Image buttonImage;
    private static PieceSprite[] buttonSprites;

    private Box activeSprite;
    private Box backButton;
    private Box heldPiece;
    private Box leftArrow; // arrow above the board
    private Box bottomBound2; // arrow below the board
    private Box leftBound; // arrow left of the board
    private Box pieceH; // arrow right of the board
    private Box hintTile;

    private Area grid; // the board piece container
    private Area buttonGroup; // holds the four arrows around the board

    // Last 20 board states; index 19 is the newest, a null slot means no history.
    private int[][][] frameCache;

    private int[][] cellFlags;
    private Box[][] pieceGrid;
    private int columns;
    private int rows;
    private int cursorCol;
    private int cursorRow;
    private boolean autoSolve;
    private int animTimer;
    private int animFrames;
    private int score; // level currently loaded
    private int lines; // level to load next
    private int bestLines;

    private boolean hasNextLevel;
    private boolean isFinalLevel;
    private boolean allComplete;

    private int cellPixelW;
    private int cellSize;
    private int pendingScore; // reward still to be counted into the cash
    private int displayedCash;
    private int bestScore;
    private int gameState;
    private int pieceX; // state to return to when the reset dialog closes
    private int[] hintPosition;
    private boolean levelWon;
    private Area dirtyRegions; // edge pieces around the board

    // fixed point factors for shrinking and growing the board
    private static int scaleMin;
    private static int scaleMax;

    private int pixelX;
    private int pixelY;
    private boolean dragging;

    /**
     * Creates a piece for every occupied cell and, in compact layout,
     * the edge pieces around the board.
     */
    private final void buildBoard() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int type = getCellType(col, row);
                Box piece;
                if (!useCompactLayout && (type == 0 || type == 7)) {
                    piece = null;
                } else {
                    // In compact layout this bit is set on every cell, including those that then
                    // get no piece.
                    cellFlags[col][row] |= 0x100;
                    if (useCompactLayout) {
                        int cellType;
                        Area cell;
                        // In compact layout, an empty cell gets no piece, and a type 7 cell gets
                        // one only when flag 0x400 is set.
                        if ((cellType = getCellType(col, row)) != 0
                                && (cellType != 7 || (cellFlags[col][row] & 0x400) != 0)) {
                            PieceSprite sprite = null;
                            if (cellType != 7) {
                                // sprites is indexed by type - 1 and has no entry used for type 7.
                                // That type takes a copy of pieceSprite in the switch below.
                                sprite = sprites[cellType - 1].copy();
                            }
                            int layer = 50;
                            switch (cellType) {
                                case 6:
                                    if (Game.random(2) == 0) {
                                        sprite.setTransform(0);
                                    }
                                    sprite.setFrame(Game.random(sprite.getFrames().length));
                                    break;
                                case 7:
                                    (sprite = pieceSprite.copy()).setFrame(Game.random(4));
                                    sprite.pause();
                                    break;
                                case 8:
                                    break;
                                case 10:
                                    // Type 10 is drawn on layer 55, above the other pieces on 50,
                                    // and then takes a random frame like type 11.
                                    layer = 55;
                                    // falls through
                                case 11:
                                    sprite.setFrame(Game.random(sprite.getFrames().length));
                                    break;
                                case 12:
                                    sprite.setFrame(4);
                                    sprite.pause();
                                    break;
                                default:
                                    sprite.setFrame(0);
                                    sprite.pause();
                                    break;
                            }
                            Area area = new Area();
                            Box inner = new Box(sprite);
                            // In compact layout every piece is an Area whose userData is its inner
                            // box, which is what the sparkle code's cast relies on.
                            area.userData = inner;
                            area.add(inner);
                            int[] pos = cellToPixel(col, row);
                            area.setLeft(pos[0]);
                            area.setTop(pos[1]);
                            area.layer = layer;
                            // data[2] keeps the cell type; the sparkle code picks
                            // cornerSprites[data[2] - 1] from it.
                            area.data[2] = (short) cellType;
                            area.setFlag(128, false);
                            area.setFlag(16, false);
                            area.setFlag(32, false);
                            area.setFlag(4, false);
                            area.setFlag(8, false);
                            area.setFlag(32768, false);
                            area.setFlag(8192, false);
                            switch (cellType) {
                                case 7:
                                    inner.listener = this;
                                    // The first timer is 1 to 128 ticks, so these pieces do not
                                    // all fire on the same frame.
                                    inner.setTimer(Game.random(128) + 1, (byte) 7);
                                    break;
                                case 10:
                                    sprite.setFrame(0);
                                    sprite.pause();
                                    // The first timer is 0 to 95 ticks.
                                    inner.setTimer(Game.random(96), (byte) 9);
                                    inner.listener = this;
                                    break;
                                default:
                                    break;
                            }
                            cell = area;
                        } else {
                            cell = null;
                        }
                        if (cell == null) {
                            piece = null;
                        } else {
                            grid.add(cell);
                            piece = cell;
                        }
                    } else {
                        int cellType = getCellType(col, row);
                        PieceSprite sprite;
                        (sprite = sprites[cellType - 1].copy()).setFrame(0);
                        sprite.pause();
                        Box box = new Box(sprite);
                        int[] pos = cellToPixel(col, row);
                        box.setLeft(pos[0]);
                        box.setTop(pos[1]);
                        box.layer = 50;
                        // In full layout userData is the cell's {col, row} instead of an inner
                        // box.
                        box.userData = new int[]{col, row};
                        box.data[2] = (short) cellType;
                        switch (cellType) {
                            case 6:
                                sprite.play();
                                break;
                            case 10:
                                // A type 10 piece links to a connectable neighbour on each side.
                                // Flag 32768 marks the left link and 8192 the right, and frame 1
                                // shows either link.
                                if (col > 0 && isConnectable(getCellType(col - 1, row))) {
                                    box.setFlag(32768, true);
                                    sprite.setFrame(1);
                                }
                                if (col < columns - 1 && isConnectable(getCellType(col + 1, row))) {
                                    box.setFlag(8192, true);
                                    sprite.setFrame(1);
                                }
                                break;
                            default:
                                break;
                        }
                        grid.add(box);
                        piece = box;
                    }
                }
                if (piece != null) {
                    pieceGrid[col][row] = piece;
                }
            }
        }
        if (useCompactLayout) {
            dirtyRegions = new Area();
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    // Because of the else, a board one row high only gets the top edge, and a
                    // board one column wide only gets the left edge.
                    if (row == 0 && (cellFlags[col][row] & 1) == 0 && getCellType(col, row) != 7) {
                        addHorizontalEdge(col, row, 1);
                    } else if (row == rows - 1 && (cellFlags[col][row] & 2) == 0 && getCellType(col, row) != 7) {
                        addHorizontalEdge(col, row, -1);
                    }
                    if (col == 0 && (cellFlags[col][row] & 4) == 0 && getCellType(col, row) != 7) {
                        addVerticalEdge(col, row, -1);
                    } else if (col == columns - 1 && (cellFlags[col][row] & 8) == 0 && getCellType(col, row) != 7) {
                        addVerticalEdge(col, row, 1);
                    }
                }
            }
            addArea(dirtyRegions);
        }
    }

    /**
     * Refreshes the undo label and shows the reset label.
     */
    private final void updateResetMenu() {
        updateUndoMenu();
        showMessage(2, super.controller.getText("M_RESET", "reset"));
    }

    /**
     * Shifts the history down by one and stores the current board, with
     * the held piece written into the cursor cell, as the newest entry.
     */
    private final void pushUndoState() {
        // Slot 0, the oldest, is dropped, so the history never holds more than 20 states.
        for (int i = 0; i <= 18; i++) {
            frameCache[i] = frameCache[i + 1];
        }
        int[][] frame = new int[columns][rows];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                frame[j][i] = cellFlags[j][i];
            }
        }
        // Bits 4 to 7 of a cell hold the piece type, so a type stored here must fit in 0 to 15.
        // heldPiece must be set when this runs, because the held piece is written back into the
        // cursor cell.
        frame[cursorCol][cursorRow] &= ~0xf0;
        frame[cursorCol][cursorRow] |= heldPiece.data[2] << 4;
        // The saved cell is stored without bit 0x100, the bit buildBoard sets on cells it has
        // visited.
        frame[cursorCol][cursorRow] &= ~0x100;
        // Bit 0x200 in the frame mirrors the held piece's flag 512, which is the same value.
        if (heldPiece.hasFlag(512)) {
            frame[cursorCol][cursorRow] |= 0x200;
        } else {
            frame[cursorCol][cursorRow] &= ~0x200;
        }
        frameCache[19] = frame;
        updateUndoMenu();
    }

    /**
     * Restores the newest board state from the history and rebuilds the
     * board. Returns false when there is nothing to undo.
     */
    private final boolean popUndoState() {
        if (System.currentTimeMillis() - lastAutosaveTime > autosaveInterval) {
            lastAutosaveTime = System.currentTimeMillis();
        }
        if (frameCache[19] == null) {
            return false;
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                cellFlags[j][i] = frameCache[19][j][i];
            }
        }
        // The history moves up by one and slot 0 becomes null, so each undo shortens it until slot
        // 19 is null.
        for (int i = 19; i > 0; i--) {
            frameCache[i] = frameCache[i - 1];
        }
        frameCache[0] = null;
        updateUndoMenu();
        releaseAll();
        buildBoard();
        // The restored frame already holds the held piece's type in the cursor cell, so the held
        // box would duplicate it.
        if (heldPiece != null) {
            heldPiece.remove();
            heldPiece = null;
        }
        // False from propagateStates means nothing is left to settle, so play returns to the idle
        // state.
        if (!propagateStates()) {
            resetLevelState();
        }
        return true;
    }

    /**
     * Shows the undo label when there is history, a blank label otherwise.
     */
    private final void updateUndoMenu() {
        if (frameCache[19] == null) {
            // Slot 5 is blanked when the history is empty.
            showMessage(5, "");
            return;
        }
        showMessage(5, super.controller.getText("M_UNDO", "undo"));
    }

    /**
     * Shows the back button again and returns to the idle state.
     */
    private final void resetLevelState() {
        backButton.show();
        updateCursor();
        gameState = 0;
    }

    /**
     * Hides the board buttons and starts shrinking the board.
     */
    private final void returnToMenu() {
        if (activeSprite != null) {
            activeSprite.remove();
        }
        ((Game) super.controller).setMode(0);
        buttonGroup.hide();
        // State 8 shrinks the board and then loads the next level.
        gameState = 8;
    }

    /**
     * Asks the player to confirm resetting the level.
     */
    private final void showResetDialog() {
        backButton.hide();
        if (heldPiece != null) {
            heldPiece.hide();
        }
        showDialog(super.controller.getText("M_RESET_DIALOG", "Are you sure you want to reset this level?"));
        showMessage(2, super.controller.getText("M_NO", "no"));
        showMessage(5, super.controller.getText("M_YES", "yes"));
        // pieceX keeps the state to go back to when the dialog is answered.
        pieceX = gameState;
        gameState = 11;
    }

    /**
     * Loads the current level and creates the four arrows around the board.
     */
    private final void createButtons() {
        gameState = 6;
        // Below 100 the sound plays only when active is set; otherwise battleKey always plays.
        if (computeHintCost() < 100) {
            Game.audio.stop();
            if (active) {
                playSound(boardLeft, -1);
            }
        } else {
            Game.audio.stop();
            playSound(battleKey, -1);
        }
        backButton.hide();
        try {
            // If loading fails, the trace is printed and setup goes on with whatever is loaded.
            loadLevel(score);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each arrow's bounds form a square four margins wide, centred on the sprite origin. With
        // margin 10 this is {-20, -20, 40, 40}.
        int[] bounds = {0 - (margin << 1), 0 - (margin << 1), margin << 2, margin << 2};
        super.controller.arrowSprites[0].setBounds(bounds);
        super.controller.arrowSprites[2].setBounds(bounds);
        super.controller.arrowSprites[1].setBounds(bounds);
        super.controller.arrowSprites[3].setBounds(bounds);
        buttonGroup = new Area();
        leftArrow = new Box(super.controller.arrowSprites[0]);
        // Only one coordinate of each arrow is fixed here. layoutButtons places the other
        // coordinate from these centres.
        leftArrow.position[0] = Game.screenWidth / 2;
        leftArrow.data[2] = 520;
        leftArrow.listener = this;
        buttonGroup.add(leftArrow);
        bottomBound2 = new Box(super.controller.arrowSprites[2]);
        bottomBound2.position[0] = Game.screenWidth / 2;
        buttonGroup.add(bottomBound2);
        bottomBound2.data[2] = 521;
        bottomBound2.listener = this;
        leftBound = new Box(super.controller.arrowSprites[1]);
        leftBound.position[1] = boardAreaTop + boardSize / 2;
        buttonGroup.add(leftBound);
        leftBound.data[2] = 518;
        leftBound.listener = this;
        pieceH = new Box(super.controller.arrowSprites[3]);
        pieceH.position[1] = boardAreaTop + boardSize / 2;
        buttonGroup.add(pieceH);
        pieceH.data[2] = 519;
        pieceH.listener = this;
        addArea(buttonGroup);
        buttonGroup.setDepth(App.overlayDepth);
        // Below 10, the arrows above and below the board are hidden.
        if (bestLines < 10) {
            leftArrow.hide();
            bottomBound2.hide();
        }
        drawLevelScreen();
        layoutBoard(boardSize);
        layoutButtons();
    }

    /**
     * Places the four arrows just outside the board edges and the active
     * sprite at the bottom right corner.
     */
    private final void layoutButtons() {
        // Each arrow sits a quarter margin outside the board edge. For example, a centre of 200, 6
        // rows of 20 pixels and a margin of 16 give a bottom edge of 200 - 60 - 4 = 136.
        leftArrow.setBottom(leftBound.position[1] - rows * cellPixelW / 2 - margin / 4);
        bottomBound2.setTop(leftBound.position[1] + rows * cellPixelW / 2 + margin / 4);
        leftBound.setRight(leftArrow.position[0] - columns * cellPixelW / 2 - margin / 4);
        pieceH.setLeft(leftArrow.position[0] + columns * cellPixelW / 2 + margin / 4);
        // The arrows are placed in buttonGroup's coordinates, so the group offset is added to
        // place activeSprite on screen.
        activeSprite.setBottom(bottomBound2.position[1] + buttonGroup.position[1]);
        activeSprite.setRight(pieceH.position[0] + buttonGroup.position[0]);
    }

    public final boolean updateGame() {
        // now and then, put a sparkle on a random wall piece
        if (useCompactLayout && Game.random(12) == 0) {
            int startCol = Game.random(columns);
            int startRow = Game.random(rows);
            int col = startCol;
            int row = startRow;
            while (true) {
                if (isWallType(getCellType(col, row))) {
                    // A wall cell without a piece still ends the scan, so no sparkle is added on
                    // that update.
                    if (pieceGrid[col][row] != null) {
                        Area cell = (Area) pieceGrid[col][row];
                        Box sparkle;
                        (sparkle = new Box(cornerSprites[cell.data[2] - 1].copy())).sprite.setNext((PieceSprite) null);
                        sparkle.sprite.setRepeat(1);
                        // The offset lies within about a seventh of a tile either side of the
                        // cell; with tileWidth 42 it is -6 to 5.
                        sparkle.position[0] = 0 - tileWidth / 7 + Game.random(tileWidth / 7 << 1);
                        sparkle.position[1] = 0 - tileWidth / 7 + Game.random(tileHeight / 7 << 1);
                        cell.add(sparkle);
                    }
                    break;
                }
                col++;
                if (col < columns && (row != startRow || col != startCol)) {
                    continue;
                }
                if (row == startRow && col == startCol) {
                    break;
                }
                col = 0;
                row++;
                if (row == rows) {
                    row = 0;
                }
                if (row == startRow && 0 == startCol) {
                    break;
                }
            }
        }

        switch (gameState) {
            // While dragging, the last pointer position is fed in again each update before key
            // polling.
            case 1:
                if (dragging) {
                    onPointer(408032, pixelX, pixelY);
                }
                // falls through
            case 0:
                pollKeys();
                // The level only completes from the idle state, not in the middle of a drag.
                if (gameState == 0 && isBoardClear()) {
                    advanceLevel();
                    return true;
                }
                break;
            case 3:
                if (!levelWon) {
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            if (pieceGrid[col][row] != null && pieceGrid[col][row].motion != null) {
                                if (pieceGrid[col][row].motion instanceof FallMotion) {
                                    // Dust marks where a falling piece comes to rest. That is when
                                    // it can neither fall nor slide and the piece below it is not
                                    // moving.
                                    if (!canFall(col, row, true) && !canSlide(col, row)
                                            && (row >= rows - 1 || pieceGrid[col][row + 1] == null
                                            || pieceGrid[col][row + 1].motion == null)) {
                                        spawnDust(pieceGrid[col][row].position[0], pieceGrid[col][row].getBottom());
                                    }
                                } else if (!canRise(col, row)
                                        && (row <= 0 || pieceGrid[col][row - 1] == null
                                        || pieceGrid[col][row - 1].motion == null)) {
                                    spawnDust(pieceGrid[col][row].position[0],
                                            pieceGrid[col][row].getScreenPosition()[1] + tileHeight / 4);
                                }
                            }
                        }
                    }
                    // True means states are still spreading, so the board waits for the next
                    // update before stepping.
                    if (propagateStates()) {
                        return true;
                    }
                    // False from stepBoard means the move is over. The game then completes the
                    // level, picks the cursor piece again when autoSolve is on, or goes idle.
                    if (!stepBoard()) {
                        finishMove();
                        if (isBoardClear()) {
                            advanceLevel();
                            return true;
                        }
                        int type = getCellType(cursorCol, cursorRow);
                        if (autoSolve && isSelectable(type)) {
                            selectPiece(true);
                        } else {
                            resetLevelState();
                        }
                        return true;
                    }
                }
                return true;
            case 5:
                // animFrames is a countdown. If it reaches zero before animTimer, a stack trace is
                // printed and the board is stepped anyway.
                animFrames--;
                if (animTimer == 0 || animFrames == 0) {
                    if (animFrames == 0) {
                        new Exception().printStackTrace();
                    }
                    // -1 marks the timer as handled, so the step runs once.
                    animTimer = -1;
                    if (!stepBoard()) {
                        if (isBoardClear()) {
                            advanceLevel();
                            return true;
                        }
                        if (autoSolve && isSelectable(getCellType(cursorCol, cursorRow))) {
                            selectPiece(true);
                        } else {
                            resetLevelState();
                        }
                    }
                }
                return true;
            case 7: {
                // grow the board back to full size
                int scale = Game.toFixed(cellSize + 1);
                cellSize = Game.toInt(Game.multiply(scale, scaleMax));
                // The size is clamped to boardSize. The arrows and the active sprite are placed
                // only at full size.
                if (cellSize >= boardSize) {
                    cellSize = boardSize;
                    buttonGroup.setDepth(App.overlayDepth);
                    layoutBoard(boardSize);
                    ((Game) super.controller).setMode(24);
                    gameState = 6;
                    layoutButtons();
                    if (activeSprite != null) {
                        activeSprite.show();
                    }
                    break;
                }
                layoutBoard(cellSize);
                break;
            }
            case 8: {
                // shrink the board, then load the next level
                int scale = Game.toFixed(cellSize);
                cellSize = Game.toInt(Game.multiply(scale, scaleMin));
                layoutBoard(cellSize);
                if (cellSize <= 8) {
                    if (activeSprite != null) {
                        activeSprite.remove();
                    }
                    score = lines;
                    try {
                        loadLevel(score);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    drawLevelScreen();
                    layoutBoard(cellSize);
                    gameState = 7;
                }
                break;
            }
            case 9: {
                int scale = Game.toFixed(cellSize + 1);
                cellSize = Game.toInt(Game.multiply(scale, scaleMax));
                // The opening zoom ends once the board is six tiles wide. Then the pieces are
                // built and play starts at full size.
                if (cellSize >= tileWidth * 6) {
                    Game.audio.stop();
                    lastAutosaveTime = System.currentTimeMillis();
                    if (active) {
                        playSound(boardTop, -1);
                    }
                    buttonGroup.remove();
                    cellSize = boardSize;
                    buttonGroup.setDepth(App.overlayDepth);
                    ((Game) super.controller).setMode(24);
                    buildBoard();
                    // The game goes idle only when neither spreading states nor a board step has
                    // anything to do.
                    if (!propagateStates() && !stepBoard()) {
                        resetLevelState();
                    }
                    drawRegion(0, 0, Game.screenWidth, Game.screenHeight);
                    drawFullClip();
                    updateResetMenu();
                    break;
                }
                layoutBoard(cellSize);
                break;
            }
            case 16:
                // One unit of reward is counted into the cash on each update while in this state.
                showLevelComplete();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Called when a piece's timer fires or a scheduled event is due.
     */
    public final void handleButton(Box button) {
        switch (button.data[2]) {
            case 102: {
                // For event 102, userData holds the counted area, which is removed when its count
                // reaches zero.
                Box counter = (Area) button.userData;
                counter.setCounter(counter.getCounter() - 1);
                if (counter.getCounter() == 0) {
                    counter.remove();
                }
                return;
            }
            default:
                switch (gameState) {
                    case 5:
                        handlePieceEvent(button);
                        break;
                    case 10:
                        hintTile = null;
                        switch (button.data[2]) {
                            case 514:
                                // Cash starts at bestScore minus the reward, so the counting ends
                                // on bestScore. For example, with bestScore 50 and a reward of 3,
                                // the screen shows 47, 48, 49 and then 50 when the reward reads 0.
                                displayedCash = bestScore - pendingScore;
                                hintPosition = new int[]{-1, -1, -1, -1};
                                showLevelComplete();
                                // Event 518 continues the counting, or goes to the end menu when
                                // there is no reward left.
                                scheduleEvent(24, (short) 518);
                                return;
                            case 515:
                                // For example, bestLines 19 shows "Levels 11-20".
                                showDialog(super.controller.getText("M_LEVELS", "Levels") + " " + (bestLines - 8)
                                        + "-" + (bestLines + 1) + " "
                                        + super.controller.getText("M_UNLOCKED", "Unlocked!"));
                                scheduleEvent(96, (short) 516);
                                return;
                            case 516:
                                releaseAll();
                                drawFullClip();
                                createButtons();
                                break;
                            case 517:
                                showDialog(super.controller.getText("M_ALL_LEVELS_COMPLETE", "All Levels Complete!"));
                                // Events 515, 517 and 519 each show their message for 96 ticks,
                                // then event 516 rebuilds the level screen. 517 goes through 519
                                // first when allComplete is set.
                                if (allComplete) {
                                    scheduleEvent(96, (short) 519);
                                    return;
                                }
                                scheduleEvent(96, (short) 516);
                                return;
                            case 518:
                                if (pendingScore <= 0) {
                                    showLevelEndMenu();
                                    return;
                                }
                                gameState = 16;
                                ((Game) super.controller).setMode(0);
                                return;
                            case 519:
                                showDialog("Now try without hints...");
                                scheduleEvent(96, (short) 516);
                                return;
                            default:
                                break;
                        }
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Shows the level-complete text and moves one unit of the reward into
     * the cash; once the reward is used up, moves on to the end menu.
     */
    private final void showLevelComplete() {
        String title = super.controller.getString("M_LEVEL_COMPLETE");
        String text = title + " \n \n ";
        text = text + super.controller.getString("M_REWARD") + ": ";
        // Padding keeps rewards up to three digits aligned: $5 gets two spaces and $42 one.
        if (pendingScore < 10) {
            text = text + "  ";
        } else if (pendingScore < 100) {
            text = text + " ";
        }
        text = text + "$" + pendingScore;
        text = text + " \n \n ";
        showDialog(text + super.controller.getString("G_CASH") + ": $" + displayedCash);
        pendingScore--;
        displayedCash++;
        // The end menu is scheduled only after the reward has shown 0, one call after it reached
        // zero.
        if (pendingScore < 0) {
            showLevelEndMenu();
            return;
        }
    }

    /**
     * Schedules the message that follows a completed level.
     */
    private final void showLevelEndMenu() {
        ((Game) super.controller).setMode(24);
        // The final level takes priority over the level unlock message. When neither applies, the
        // level screen is rebuilt straight away.
        if (isFinalLevel) {
            scheduleEvent(152, (short) 517);
            return;
        }
        if (hasNextLevel) {
            scheduleEvent(152, (short) 515);
            return;
        }
        scheduleEvent(152, (short) 516);
    }

    /**
     * Returns a copy of the dot sprite with a random frame and random flips.
     */
    private final PieceSprite createRandomTileA() {
        PieceSprite tile = dotSprite.copy();
        tile.setFrame(Game.random(tile.getFrames().length));
        // The flip and the transform are chosen independently, each half the time, giving four
        // variants of every frame.
        if (Game.random(2) == 0) {
            tile.flip();
        }
        if (Game.random(2) == 0) {
            tile.setTransform(1);
        }
        return tile;
    }

    /**
     * Returns a copy of the cap sprite with a random frame and random flips.
     */
    private final PieceSprite createRandomTileB() {
        PieceSprite tile = capSprite.copy();
        tile.setFrame(Game.random(tile.getFrames().length));
        if (Game.random(2) == 0) {
            tile.flip();
        }
        if (Game.random(2) == 0) {
            tile.setTransform(1);
        }
        return tile;
    }
}
