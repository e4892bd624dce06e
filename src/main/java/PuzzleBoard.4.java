import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Board for one level: per-cell flags, one-row-per-step piece movement with animated effects, and
 * loading and decoding of level files.
 */
public final class PuzzleBoard extends BaseCanvas2 implements Updatable {

    private static Image tileImage;
    private static Image blocksImage;
    private long lastAutosaveTime = 0L;
    private static boolean altLayout = true;
    public static boolean useCompactLayout = true;
    private static boolean active = true;
    private static int boardTop;
    private static int boardLeft;
    private static int[] colorLight2;
    private static int[] colorDeep;
    private static int[] backgroundColor;
    private static int[] colorEdgeC;
    private static int[][] palette = {
        {158, 244, 104}, {222, 235, 129}, {254, 190, 190}, {255, 165, 53}, {2, 165, 247},
        {227, 214, 63}, {0, 0, 0}, {149, 145, 111}, {2, 119, 247}, {163, 232, 138},
        {146, 146, 146}};

    public static int tileWidth;
    public static int tileHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int borderSize;
    private static int boardOffsetY;
    private static int boardPadding;
    private static int boardPixelH;
    private static int boardHeightPx;
    private static int colorEdge;
    private static int lineHeight;
    private static int insetSize;
    private static int labelStyle;
    private static int labelColor;
    private static Random random;
    private Sprite[] cornerSprites;
    private static Sprite backgroundSprite;
    private static Sprite bombSprite;
    private static Sprite effectSprites;
    private static Sprite doorSprite;
    private Sprite pieceSprite;
    private static Sprite[] buttonSprites;
    private Box boardLayer;
    private Box backButton;
    private Box heldPiece;
    private Vector activePieces;
    private Area grid;
    private int[][][] frameCache;
    private int[][] cellFlags;
    private int[][] cellMarks;
    private int[][] cellKinds;
    private Box[][] pieceGrid;
    private int[][] cellFlags2;
    private int originX;
    private int originY;
    private int columns;
    private int rows;
    private int boardWidth;
    private int boardHeight;
    private int cursorCol;
    private int cursorRow;
    private int hintY;
    private int hintX2;
    private int pointerY;
    private int bottomBound;
    private int[][] cellFlags3;
    private boolean autoSolve;
    private int hintTimer;
    private boolean debugLogging;
    private int gameState;
    private int currentLevel2;
    private boolean levelWon;
    private static int currentLevel3 = -1;
    private boolean dragging;

    /**
     * Runs one movement step. Returns true and enters state 3 when at least one piece moved a row;
     * otherwise returns false and clears levelWon.
     */
    private final boolean advanceTiles() {
        resetSlots();
        int moved = 0;
        hintTimer = 0;

        // owner marks the pieces moved in this step. It is cleared here so the final loop can
        // finish the animations of pieces that did not move again.
        Enumeration pieces = activePieces.elements();

        while (pieces.hasMoreElements()) {
            Box piece = (Box) pieces.nextElement();
            Object none = null;
            piece.owner = null;
        }

        // Linked pairs get flag 16384 before any movement, so the downward pass leaves them in
        // place.
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row <= rows - 1; ++row) {
                if (isLinkedPair(col, row)) {
                    pieceGrid[col][row].setFlag(16384, true);
                } else if (pieceGrid[col][row] != null) {
                    pieceGrid[col][row].setFlag(16384, false);
                }
            }
        }

        // The upward pass scans rows top to bottom, against the direction of movement, so a stack
        // shifts up one row and no piece moves twice in one step. The bottom row is never a source
        // here.
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows - 1; ++row) {
                int type;
                if (isPassable(type = getCellType(col, row)) && row > 0
                        && isBlockedBelow(col, row)
                        && getTypeAbove(col, row) == 0
                        && (getCellWallMask(col, row) & 1) > 0) {
                    moved = 1;
                    ++hintTimer;
                    // Any move puts a held piece back into the grid at the cursor and sets
                    // autoSolve.
                    if (heldPiece != null) {
                        autoSolve = true;
                        pieceGrid[cursorCol][cursorRow] = heldPiece;
                        heldPiece = null;
                    }

                    if (col == cursorCol && row == cursorRow) {
                        do {
                            cursorRow = cursorRow > 0 ? cursorRow - 1 : 0;
                        } while (cursorRow > 0
                                && getTypeAbove(cursorCol, cursorRow) == 0
                                && (getCellWallMask(cursorCol, cursorRow) & 1) > 0);
                    }

                    Box piece;
                    // A piece that is still animating has its target pushed one more tile up.
                    // Otherwise a new Animation starts at the cell's screen position and targets
                    // one tile higher.
                    if ((piece = findBoxAt(col, row)) != null) {
                        Object none = null;
                        Effect effect;
                        (effect = piece.effect)
                                .setParam(1, effect.getParam(1) - tileHeight);
                        piece.owner = this;
                    } else {
                        piece = pieceGrid[col][row];
                        activePieces.addElement(piece);
                        piece.position[1] =
                                toScreenPos(col, row)[1] + tileHeight / 2;
                        Effect animation;
                        (animation = new Animation(piece, 16))
                                .setParam(1, piece.position[1] - tileHeight);
                        animation.setParam(0, 32767);
                        animation.setParam(10220222, 0);
                        animation.setParam(4, 10);
                        animation.setParam(10220220, -1);
                        animation.setParam(905072, labelColor);
                        animation.setParam(905071, labelStyle);
                        piece.attachEffect(animation);
                        piece.owner = this;
                    }

                    int targetRow = row - 1;
                    setCellType(col, row, 0);
                    pieceGrid[col][row] = null;
                    setCellType(col, targetRow, type);
                    pieceGrid[col][targetRow] = piece;
                    cellFlags[col][targetRow] |= 256;
                    piece.cell = new int[]{col, targetRow};
                }
            }
        }

        // The downward pass runs over columns right to left. The scan from the bottom finds the
        // lowest empty cell that has wall bit 1 and a passable cell above it.
        for (int col = columns - 1; col >= 0; --col) {
            boolean found = false;

            int startRow;
            for (startRow = rows - 1; startRow >= 0; --startRow) {
                int typeAbove = getTypeAbove(col, startRow);
                Object none = null;
                if (isPassable(typeAbove)
                        && getCellType(col, startRow) == 0
                        && (getCellWallMask(col, startRow) & 1) > 0) {
                    found = true;
                    break;
                }
            }

            if (found) {
                int row = startRow;

                // The walk starts at that gap and goes upward, wrapping from row 0 to the bottom
                // row, until it returns to startRow. Each piece falls into the cell just vacated
                // below it, so a column drops one row per step.
                do {
                    int type = getCellType(col, row);
                    Box cellPiece = pieceGrid[col][row];
                    if (isPassable(type)
                            && getTypeBelow(col, row) == 0
                            && (getCellWallMask(col, row) & 2) > 0
                            && cellPiece != null
                            && !cellPiece.hasFlag(16384)
                            && !isBlockedBelow(col, row)) {
                        moved = 1;
                        ++hintTimer;
                        if (heldPiece != null) {
                            autoSolve = true;
                            pieceGrid[cursorCol][cursorRow] = heldPiece;
                            heldPiece = null;
                        }

                        if (col == cursorCol && row == cursorRow) {
                            do {
                                cursorRow = cursorRow < rows - 1 ? cursorRow + 1 : 0;
                            } while (getTypeBelow(cursorCol, cursorRow) == 0
                                    && (getCellWallMask(cursorCol, cursorRow) & 2)
                                    > 0);
                        }

                        Box piece;
                        // Behavior keeps its position in effect units, so the tile height is
                        // converted before it is added.
                        if ((piece = findBoxAt(col, row)) != null) {
                            Object none = null;
                            Effect effect;
                            (effect = piece.effect)
                                    .setParam(
                                            21100213,
                                            effect.getParam(21100213)
                                                    + Game.toEffectValue(tileHeight));
                            piece.owner = this;
                            piece.refresh();
                        } else {
                            piece = pieceGrid[col][row];
                            activePieces.addElement(piece);
                            Effect behavior;
                            (behavior = new Behavior(piece))
                                    .setParam(
                                            21100213,
                                            Game.toEffectValue(
                                                    piece.position[1] + tileHeight));
                            behavior.setParam(21100214, 0);
                            behavior.setParam(4, 10);
                            behavior.setParam(10220220, 1);
                            behavior.setParam(21100210, labelStyle);
                            behavior.setParam(21100212, labelColor);
                            piece.attachEffect(behavior);
                            piece.owner = this;
                        }

                        // A piece leaving the bottom row wraps to row 0, which matches isExitCell.
                        int targetRow = row < rows - 1 ? row + 1 : 0;
                        setCellType(col, row, 0);
                        pieceGrid[col][row] = null;
                        setCellType(col, targetRow, type);
                        pieceGrid[col][targetRow] = piece;
                        cellFlags[col][targetRow] |= 256;
                        piece.cell = new int[]{col, targetRow};
                    }
                } while ((row = row > 0 ? row - 1 : rows - 1) != startRow);
            }
        }

        // Pieces not moved in this step snap to their effect's target and drop the effect. A
        // Behavior's y is converted back from effect units.
        Enumeration remaining = activePieces.elements();

        while (remaining.hasMoreElements()) {
            Box piece;
            if ((piece = (Box) remaining.nextElement()).owner == null
                    && piece.effect != null) {
                Effect effect;
                if ((effect = piece.effect) instanceof Behavior) {
                    piece.position[1] = Game.fromEffectValue(effect.getParam(21100213));
                    effect.setParam(21100216, 21100213);
                } else {
                    piece.position[1] = effect.getParam(1);
                }

                piece.attachEffect(null);
                placeLabel(piece);
            }
        }

        if (moved != 0) {
            backButton.activate();
            gameState = 3;
            dragging = false;
            levelWon = true;
            return true;
        } else {
            levelWon = false;
            return false;
        }
    }

    /**
     * Scans down from the next row. A type-7 cell ends the scan unblocked, and a type-11 cell that
     * is not an exit blocks. Reaching the bottom means unblocked.
     */
    private final boolean isBlockedBelow(int col, int row) {
        ++row;

        for (; row <= rows - 1; ++row) {
            if (getCellType(col, row) == 7) {
                return false;
            }

            if (getCellType(col, row) == 11 && !isExitCell(col, row)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for a solid cell that is linked sideways to a type-10 neighbour in either direction.
     */
    private final boolean isLinkedPair(int col, int row) {
        int type;
        if (!isSolidType(type = getCellType(col, row))) {
            return false;
        } else if (!hasPartnerAbove(col, row) && !hasPartnerBelow(col, row)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Despite its name, this checks the next column. One of the two cells must be type 10. The
     * link holds if either cell can move neither way or the chain continues to the right.
     * Recursion stops at the last column.
     */
    private final boolean hasPartnerBelow(int col, int row) {
        if (col >= columns - 1) {
            return false;
        } else {
            if (getCellType(col, row) == 10) {
                if (isSolidType(getCellType(col + 1, row))
                        && (isFreeCell(col, row)
                                || isFreeCell(col + 1, row)
                                || hasPartnerBelow(col + 1, row))) {
                    return true;
                }
            } else if (getCellType(col + 1, row) == 10
                    && (isFreeCell(col, row)
                            || isFreeCell(col + 1, row)
                            || hasPartnerBelow(col + 1, row))) {
                return true;
            }

            return false;
        }
    }

    /**
     * Mirror of hasPartnerBelow for the previous column. Recursion stops at column 0.
     */
    private final boolean hasPartnerAbove(int col, int row) {
        if (col <= 0) {
            return false;
        } else {
            if (getCellType(col, row) == 10) {
                if (isSolidType(getCellType(col - 1, row))
                        && (isFreeCell(col, row)
                                || isFreeCell(col - 1, row)
                                || hasPartnerAbove(col - 1, row))) {
                    return true;
                }
            } else if (getCellType(col - 1, row) == 10
                    && (isFreeCell(col, row)
                            || isFreeCell(col - 1, row)
                            || hasPartnerAbove(col - 1, row))) {
                return true;
            }

            return false;
        }
    }

    /**
     * True when the cell can move neither down (isOpenEnd) nor up (isFilledLeft), so it anchors a
     * linked chain.
     */
    private final boolean isFreeCell(int col, int row) {
        int rowCopy = row;
        int colCopy = col;
        if (!isOpenEnd(col, rowCopy, false) && !isFilledLeft(col, row)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A bottom-row cell with wall bit 2 whose column top is empty. A piece here wraps to row 0.
     */
    private final boolean isExitCell(int col, int row) {
        if (row >= rows - 1) {
            if ((getCellWallMask(col, row) & 2) != 0 && getCellType(col, 0) == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when a piece here could move down. Callers from isFreeCell pass false: passing true
     * would go back through isLinkedPair to the same cell without end. The recursive call below
     * passes true and always moves down one row, so it stops at the bottom row.
     */
    private final boolean isOpenEnd(int col, int row, boolean checkLinked) {
        if ((getCellWallMask(col, row) & 2) == 0) {
            return false;
        } else if (checkLinked && isLinkedPair(col, row)) {
            return false;
        } else if (isExitCell(col, row)) {
            return true;
        } else if (row >= rows - 1) {
            return false;
        } else if (isBlockedBelow(col, row)) {
            return false;
        } else if (getCellType(col, row + 1) != 0 && !isOpenEnd(col, row + 1, true)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when the cell could move up: it has wall bit 1, is blocked below, and the cell above is
     * empty or can itself move up. Row 0 never qualifies.
     */
    private final boolean isFilledLeft(int col, int row) {
        if (row <= 0) {
            return false;
        } else if (!isBlockedBelow(col, row)) {
            return false;
        } else if ((getCellWallMask(col, row) & 1) == 0) {
            return false;
        } else if (getCellType(col, row - 1) != 0
                && !isFilledLeft(col, row - 1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Finishes every running effect at once, then empties the active list.
     */
    private final void resetLinks() {
        Enumeration pieces = activePieces.elements();

        while (pieces.hasMoreElements()) {
            Box piece = (Box) pieces.nextElement();
            Box target = piece;
            piece.owner = null;
            Effect effect;
            if ((effect = target.effect) != null) {
                if (effect instanceof Behavior) {
                    target.position[1] = Game.fromEffectValue(effect.getParam(21100213));
                } else {
                    target.position[1] = effect.getParam(1);
                }

                target.attachEffect(null);
                placeLabel(target);
            }
        }

        activePieces.removeAllElements();
        hintTimer = 0;
    }

    /**
     * Centres x between anchor params 1 and 0; for example, 10 and 30 give 20. Without an anchor
     * effect the exception is thrown before any write, so the box is left unchanged.
     */
    private static void placeLabel(Box box) {
        Object none = null;
        Effect anchor = box.anchorEffect;

        try {
            box.position[0] =
                    anchor.getParam(1)
                            + (anchor.getParam(0) - anchor.getParam(1)) / 2;
            box.setEffect(null);
        } catch (NullPointerException e) {
        }
    }

    /**
     * level is zero-based. Each data file holds 60 levels.
     */
    private void loadLevel(int level) throws IOException {
        currentLevel2 = level;
        int unusedFlag = 0;
        int theme;

        // The theme changes every ten levels and cycles through three: levels 0–9 use 0, 10–19 use
        // 1, and 30 uses 0 again. currentLevel3 is static and starts at -1, so the first call
        // always loads sprites.
        if ((theme = level / 10 % 3) != currentLevel3) {
            currentLevel3 = theme;
            // The old sprites are released before the new sheets replace them.
            if (backgroundSprite != null) {
                backgroundSprite.release();
                bombSprite.release();
                if (useCompactLayout) {
                    doorSprite.release();
                    effectSprites.release();
                }
            }

            try {
                Image backgrounds =
                        Game.loadImage("backgrounds_" + theme + ".png");
                backgroundSprite = new Sprite(backgrounds, 0, 0, tileWidth, tileHeight, 3);
                bombSprite =
                        new Sprite(
                                backgrounds, 0, tileHeight, tileWidth, tileHeight, 6, 15, 3);
                if (useCompactLayout) {
                    Image extras =
                            Game.loadImage("extras_" + theme + ".png");
                    effectSprites =
                            new Sprite(
                                    extras,
                                    0,
                                    0,
                                    tileWidth + tileWidth / 2,
                                    tileHeight << 1,
                                    2);
                    doorSprite =
                            new Sprite(
                                    extras,
                                    0,
                                    tileHeight << 1,
                                    tileWidth,
                                    tileHeight,
                                    3);
                }
            } catch (Exception e) {
                Object none = null;
                // Image failures are printed, and the level data still loads.
                e.printStackTrace();
            }
        }

        InputStream stream;
        // The level becomes an index within its file; for example, level 250 reads entry 10 of
        // /241_300.dat.
        if (level >= 240) {
            stream = ResourceLoader.open("/241_300.dat");
            level -= 240;
        } else if (level >= 180) {
            stream = ResourceLoader.open("/181_240.dat");
            level -= 180;
        } else if (level >= 120) {
            stream = ResourceLoader.open("/121_180.dat");
            level -= 120;
        } else if (level >= 60) {
            stream = ResourceLoader.open("/61_120.dat");
            level -= 60;
        } else {
            stream = ResourceLoader.open("/1_60.dat");
        }

        DataInputStream data = new DataInputStream(stream);
        int index = 0;
        byte header = 0;
        int width = 0;
        int height = 0;

        // each level starts with a byte holding width (high nibble) and height (low nibble)
        while (index <= level) {
            // Each earlier level is skipped by its cell count; for example, header 0x75 gives 7
            // columns, 5 rows and 35 bytes.
            width = (header = data.readByte()) >> 4;
            height = header & 15;
            if (++index <= level) {
                data.skip(width * height);
            }
        }

        // The header stays at index 0 so decodeLevel reads the dimensions from the same array.
        byte[] levelData;
        (levelData = new byte[width * height + 1])[0] = header;

        for (int i = 1; i <= width * height; ++i) {
            levelData[i] = data.readByte();
        }

        data.close();
        decodeLevel(levelData);
        // Hints load only when the level's saved bit is set and debugLogging is on.
        if (isBitSetSaved(currentLevel2) && debugLogging) {
            System.out.println(
                    "Loading hint for level " + currentLevel2);
            loadHints(currentLevel2);
        }
    }

    /**
     * nextInt() % n lies in (-n, n), so abs gives 0..n-1. n must be positive.
     */
    private static final int randomBelow(int n) {
        return Math.abs(random.nextInt() % n);
    }

    /**
     * After the header, cells are stored row by row, one byte per cell.
     */
    private void decodeLevel(byte[] levelData) {
        byte header = levelData[0];
        columns = header >> 4;
        rows = header & 15;
        pieceGrid = new Box[columns][rows];
        cellKinds = new int[columns][rows];
        cellFlags = new int[columns][rows];
        cellMarks = new int[columns][rows];
        int offset = 1;

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                cellFlags[col][row] = levelData[offset];
                // A type-5 cell with wall bit 1, below a cell that is neither empty nor type 7,
                // gets 512.
                if (getCellType(col, row) == 5
                        && row > 0
                        && getCellType(col, row - 1) != 0
                        && getCellType(col, row - 1) != 7
                        && (getCellWallMask(col, row) & 1) > 0) {
                    cellFlags[col][row] |= 512;
                }

                // Raw value 12 becomes a full block (112, bits 16, 32 and 64) plus 1024. A cell
                // counts as a block only when all three bits are set.
                if (cellFlags[col][row] == 12) {
                    cellFlags[col][row] = 112;
                    cellFlags[col][row] |= 1024;
                }

                ++offset;
            }
        }

        PuzzleBoard board = this;
        // Edge bits are 1 top, 2 bottom, 4 left and 8 right. A column whose bottom cell is a block
        // but whose top cell is not gets a top edge, so the wrap has a visible border.
        for (int col = 0; col < board.columns; ++col) {
            if (board.cellFlags[col][0] != 112 && board.cellFlags[col][board.rows - 1] == 112) {
                board.cellFlags[col][0] |= 1;
            }
        }

        for (int row = 0; row < board.rows; ++row) {
            if (board.cellFlags[0][row] != 112 && board.cellFlags[board.columns - 1][row] == 112) {
                board.cellFlags[0][row] |= 4;
            }
        }

        // The far side of each wrap gets the matching edge when it is not a block itself.
        for (int row = 0; row < board.rows; ++row) {
            if (((board.cellFlags[0][row] & 4) > 0 || (board.cellFlags[0][row] & 112) == 112)
                    && (board.cellFlags[board.columns - 1][row] & 112) != 112) {
                board.cellFlags[board.columns - 1][row] |= 8;
            }
        }

        for (int col = 0; col < board.columns; ++col) {
            if (((board.cellFlags[col][0] & 1) > 0
                            || (board.cellFlags[col][0] & 112) == 112)
                    && (board.cellFlags[col][board.rows - 1] & 112) != 112) {
                board.cellFlags[col][board.rows - 1] |= 2;
            }
        }

        // Block cells get an edge bit on each side that faces a non-block neighbour. Sides on the
        // board border get none here.
        for (int row = 0; row < board.rows; ++row) {
            for (int col = 0; col < board.columns; ++col) {
                if ((board.cellFlags[col][row] & 112) == 112) {
                    if (row > 0 && (board.cellFlags[col][row - 1] & 112) != 112) {
                        board.cellFlags[col][row] |= 1;
                    }

                    if (row < board.rows - 1 && (board.cellFlags[col][row + 1] & 112) != 112) {
                        board.cellFlags[col][row] |= 2;
                    }

                    if (col > 0 && (board.cellFlags[col - 1][row] & 112) != 112) {
                        board.cellFlags[col][row] |= 4;
                    }

                    if (col < board.columns - 1
                            && (board.cellFlags[col + 1][row] & 112) != 112) {
                        board.cellFlags[col][row] |= 8;
                    }
                }
            }
        }

        // cellFlags2 has one entry per grid corner, hence the +1 in each dimension. Each cell edge
        // sets bits on its two end corners: 1 line up, 2 down, 4 left, 8 right. For example, the
        // left edge of cell (2,3) sets 2 on corner (2,3) and 1 on corner (2,4).
        PuzzleBoard cornerBoard = this;
        cellFlags2 =
                new int[columns + 1][cornerBoard.rows + 1];

        for (int row = 0; row < cornerBoard.rows; ++row) {
            for (int col = 0; col < cornerBoard.columns; ++col) {
                int edges;
                if (((edges = cornerBoard.cellFlags[col][row] & 15) & 4) > 0) {
                    cornerBoard.cellFlags2[col][row] |= 2;
                    cornerBoard.cellFlags2[col][row + 1] |= 1;
                }

                if ((edges & 8) > 0) {
                    cornerBoard.cellFlags2[col + 1][row] |= 2;
                    cornerBoard.cellFlags2[col + 1][row + 1] |= 1;
                }

                if ((edges & 1) > 0) {
                    cornerBoard.cellFlags2[col][row] |= 8;
                    cornerBoard.cellFlags2[col + 1][row] |= 4;
                }

                if ((edges & 2) > 0) {
                    cornerBoard.cellFlags2[col][row + 1] |= 8;
                    cornerBoard.cellFlags2[col + 1][row + 1] |= 4;
                }
            }
        }

        // The board is centred across and placed one third down. For example, a 240-pixel screen,
        // 7 columns of 24 and lineHeight plus insetSize of 8 give (240 - 176) / 2 = 32.
        originX =
                (Game.screenWidth
                                - (columns * tileWidth + lineHeight + insetSize))
                        / 2;
        originY =
                (Game.screenHeight
                                - (rows * tileHeight + lineHeight + insetSize))
                        / 3;
        boardWidth = columns * tileWidth;
        boardHeight = rows * tileHeight;
        hintY = toScreenPos(0, 0)[0] - tileWidth / 2;
        hintX2 = toScreenPos(columns, 0)[0] + tileWidth / 2;
        pointerY = toScreenPos(0, 0)[1] - tileHeight / 2;
        bottomBound = toScreenPos(0, rows)[1] + tileHeight / 2;
        cursorCol = columns / 2;
        cursorRow = rows / 2;
        updateCursor();
        grid.setBounds(originX, originY, boardWidth + lineHeight, boardHeight + lineHeight);
        cellFlags3 = new int[columns][rows];
        frameCache = new int[20][][];
        if (altLayout) {
            PuzzleBoard decorBoard = this;
            // fixed seed keeps the decoration identical every time the level loads
            random.setSeed(0L);

            for (int row = 0; row < decorBoard.rows; ++row) {
                for (int col = 0; col < decorBoard.columns; ++col) {
                    // Only cells still 0 are decorated, so the three cells filled by an earlier
                    // 2x2 piece are skipped. One cell in four gets a large decoration; the rest
                    // get 1 to 3.
                    if (decorBoard.cellKinds[col][row] == 0) {
                        if (randomBelow(4) == 0) {
                            if (!useCompactLayout) {
                                decorBoard.cellKinds[col][row] = 4 + randomBelow(6);
                            } else if (col < decorBoard.columns - 1
                                    && row < decorBoard.rows - 1
                                    && decorBoard.getCellType(col, row) != 7
                                    && decorBoard.getCellType(col + 1, row) != 7
                                    && decorBoard.getCellType(col, row + 1) != 7
                                    && decorBoard.getCellType(col + 1, row + 1) != 7) {
                                if (randomBelow(1) == 0) {
                                    decorBoard.cellKinds[col][row] = 13 + randomBelow(2);
                                    decorBoard.cellKinds[col + 1][row] = 15;
                                    decorBoard.cellKinds[col][row + 1] = 15;
                                    decorBoard.cellKinds[col + 1][row + 1] = 15;
                                } else {
                                    decorBoard.cellKinds[col][row] = 4 + randomBelow(9);
                                }
                            } else {
                                decorBoard.cellKinds[col][row] = 4 + randomBelow(9);
                            }
                        } else {
                            decorBoard.cellKinds[col][row] = 1 + randomBelow(3);
                        }
                    }
                }
            }
        }
    }
}
