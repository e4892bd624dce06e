import javax.microedition.lcdui.Image;

/**
 * Puzzle board screen. Layout and colour fields are static, so they are shared by every instance,
 * while piece and progress state belong to each board.
 */
public final class PuzzleBoard extends BaseCanvas2 implements Updatable {

    // --- Static board state ---
    private static Image cachedImage;

    public static boolean useCompactLayout = true;
    private static boolean active = true;

    private static int boardTop;
    private static int boardLeft;
    private static int boardWidth2;
    private static int battleKey;
    private static int[] colOffsets;
    private static int[] backgroundColor;
    private static int[] colCursorBuf;
    private static int[] colorEdgeC;

    /**
     * Eleven RGB triples, each component in the range 0 to 255.
     */
    private static int[][] palette = {
            {158, 244, 104}, {222, 235, 129}, {254, 190, 190},
            {255, 165, 53}, {2, 165, 247}, {227, 214, 63},
            {0, 0, 0}, {149, 145, 111}, {2, 119, 247},
            {163, 232, 138}, {146, 146, 146}};

    public static int tileWidth;
    public static int tileHeight;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int boardPadding;
    private static int boardPixelH;
    private static int boardWidthPx;
    public static int boardHeightPx;
    public static int cursorY;
    private static int dirtyPad;

    // --- Sprite references ---
    private Sprite[] sprites;
    private Sprite doorSprite2;
    private Sprite rightSprite;
    private Sprite dashSprite;

    // --- Board state ---
    private Box activeSprite;
    private Box backButton;
    private Area grid;
    private Box[][] pieceGrid;

    private int columns;
    private int rows;

    private int cursorCol;
    private int cursorRow;

    /**
     * Each array holds 38 bytes, which is 304 bits: one bit per puzzle index 0..299, stored most
     * significant bit first within each byte.
     */
    private byte[] headerBytes = new byte[38];
    private byte[] dataBuffer = new byte[38];
    /**
     * Indexed as [column][row], the same order as pieceGrid and getCellType(c, r).
     */
    private int[][] cellFlags3;

    private boolean autoSolve;
    private int animTimer;

    private int score;
    private int bestScore2;
    private int hintCount;
    private int bestTime;
    private int bestLevel;
    private boolean hasNextLevel;
    private boolean isFinalLevel;
    private boolean debugLogging;
    private boolean allComplete;
    private int[] savedArea = new int[4];
    private int pendingScore;
    private int bestScore;

    /**
     * Runs one pass over the board and returns true when any flag was written in that pass. Cells
     * flagged 8 take no part in matching, either as the cell being tested or as its neighbour.
     */
    private final boolean updateCells() {
        boolean changed = false;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int cell = getCellType(c, r);
                boolean hasMatch;
                Box cell2;
                // A wall-type cell is cleared when at least one orthogonal neighbour of the same
                // type is not flagged 8. Bounds are tested before each neighbour is read, so edge
                // cells only look inward.
                if (cellFlags3[c][r] != 8 && isWallType(cell)
                        && (c > 0 && cellFlags3[c - 1][r] != 8 && getCellType(c - 1, r) == cell
                        || c < columns - 1 && cellFlags3[c + 1][r] != 8 && getCellType(c + 1, r) == cell
                        || r > 0 && cellFlags3[c][r - 1] != 8 && getCellType(c, r - 1) == cell
                        || r < rows - 1 && cellFlags3[c][r + 1] != 8 && getCellType(c, r + 1) == cell)) {
                    cellFlags3[c][r] = 0;
                    changed = true;
                    // Clearing the cell under the cursor turns auto-solve off.
                    if (cursorCol == c && cursorRow == r) {
                        autoSolve = false;
                    }
                } else if (cell == 10 && cellFlags3[c][r] != 14) {
                    // True only when no orthogonal neighbour of type 5 or 9 has a nonzero flag. A
                    // missing neighbour at the edge counts as no blocker.
                    hasMatch = ((c <= 0 || getCellType(c - 1, r) != 5
                            || cellFlags3[c - 1][r] == 0)
                            && (c <= 0 || getCellType(c - 1, r) != 9
                            || cellFlags3[c - 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 5
                            || cellFlags3[c + 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 9
                            || cellFlags3[c + 1][r] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 5
                            || cellFlags3[c][r - 1] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 9
                            || cellFlags3[c][r - 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 5
                            || cellFlags3[c][r + 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 9
                            || cellFlags3[c][r + 1] == 0));
                    // A type-10 cell with an active type-5 or type-9 neighbour goes to state 12.
                    // Its two highlight flags are also dropped, so setCellSprite later picks frame
                    // 0.
                    if (!hasMatch) {
                        cellFlags3[c][r] = 12;
                        changed = true;
                        cell2 = pieceGrid[c][r];
                        cell2.setFlag(32768, false);
                        cell2.setFlag(8192, false);
                    }
                } else if (cell == 12 && cellFlags3[c][r] != 14) {
                    hasMatch = ((c <= 0 || getCellType(c - 1, r) != 5
                            || cellFlags3[c - 1][r] == 0)
                            && (c <= 0 || getCellType(c - 1, r) != 9
                            || cellFlags3[c - 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 5
                            || cellFlags3[c + 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 9
                            || cellFlags3[c + 1][r] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 5
                            || cellFlags3[c][r - 1] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 9
                            || cellFlags3[c][r - 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 5
                            || cellFlags3[c][r + 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 9
                            || cellFlags3[c][r + 1] == 0));
                    // The opposite transition: a type-12 cell with no active neighbour goes to
                    // state 15 and gets flag 128.
                    if (hasMatch) {
                        cellFlags3[c][r] = 15;
                        changed = true;
                        cell2 = pieceGrid[c][r];
                        cell2.setFlag(128, true);
                    }
                } else if (cell == 11) {
                    cell2 = pieceGrid[c][r];
                    boolean found = false;

                    // Look upwards until a blocking cell (7) or an occupied cell is met
                    for (int t = r - 1; t >= 0; t--) {
                        if (getCellType(c, t) == 7) {
                            break;
                        }
                        if (getCellType(c, t) != 0 && cellFlags3[c][t] != 0) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        // In the compact layout the cell is an Area and the animation lives on its
                        // first child.
                        if (useCompactLayout) {
                            ((Area) cell2).firstChild().graphic.stop();
                        } else {
                            cell2.graphic.stop();
                        }
                    } else if (useCompactLayout) {
                        ((Area) cell2).firstChild().graphic.start();
                    } else {
                        // Without the compact layout, restarting rewinds to frame 0 first.
                        cell2.graphic.setFrame(0);
                        cell2.graphic.start();
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Gives the handles tagged 100 and 101 one-shot sprites starting at frame 4, and detaches them
     * from this owner. Returns whether either handle exists. Effect 10 is applied only when a
     * handle was found and bothAxes is set.
     */
    private final boolean attachHandles(Area area, byte offsetX, boolean bothAxes) {
        boolean found = false;
        Box item = area.firstChild();

        while (item != null && item.data[2] != 100) {
            item = item.next;
        }

        if (item != null) {
            found = true;
            item.setGraphic(rightSprite.copy());
            item.graphic.setDelay(1);
            item.graphic.setFrame(4);
            item.graphic.setLoops(1);
            item.graphic.reset();
            item.owner = null;
        }

        for (item = area.firstChild(); item != null && item.data[2] != 101; item = item.next) {
            // walk to the handle tagged 101
        }

        if (item != null) {
            found = true;
            item.setGraphic(dashSprite.copy());
            item.graphic.setDelay(1);
            item.graphic.setFrame(4);
            item.graphic.setLoops(1);
            item.graphic.reset();
            item.owner = null;
        }

        if (found && bothAxes) {
            area.setEffect(10, offsetX);
        }

        return found;
    }

    private final void applyCellState(Box item, int col, int row) {
        Area area = (Area) item;
        Box sprite = area.firstChild();
        short type = item.data[2];
        Sprite s;
        Sprite s2;
        Area door;
        Box door2;
        Box drop;
        Animation anim;
        Box gap;

        // Acts on the cell's flag. For the types not listed under flag 0, nothing is changed.
        switch (cellFlags3[col][row]) {
            case 0:
                switch (type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        sprite.getGraphic().stop();
                        sprite.getGraphic().setDelay(6);
                        sprite.setType(type);
                        sprite.setTag(0);
                        sprite.owner = this;
                        sprite.container = area;
                        break;

                    case 5:
                        triggerEffect(area, 12, (byte) 3);
                        sprite.setType(type);
                        area.setType((short) 5);
                        sprite.setTag(0);
                        sprite.owner = this;
                        sprite.container = area;
                        break;

                    case 9:
                        triggerEffect(area, 12, (byte) 1);
                        sprite.setType(type);
                        area.setType((short) 9);
                        sprite.setTag(0);
                        sprite.owner = this;
                        sprite.container = area;
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                s = sprites[5].copy();
                sprite.graphic.append(s);
                sprite.graphic.setDelay(1);
                sprite.graphic.stop();
                sprite.data[2] = type;
                sprite.setTag(6);
                sprite.owner = this;
                sprite.container = area;
                drawNineSprites(item.pos[0], item.pos[1]);
                break;

            case 8:
                sprite.setGroup((short) 6);
                sprite.owner = null;

                door = new Area();
                door.setType((short) 103);
                door.owner = this;
                door.setTag(tileHeight / 12);

                door2 = new Box(sprites[7]);
                door.add(door2);
                door.setBounds(door2.getLeft(), door2.getBottom() - tileHeight / 12, tileWidth, tileHeight / 12);

                area.add(door);

                drop = new Box(doorSprite2.copy());
                drop.getGraphic().setDelay(1);
                drop.setBottom(sprite.getBottom());
                drop.pos[0] = sprite.pos[0];

                anim = new Animation(drop, 16);
                anim.setMotion(3, 0 - tileHeight / 12);
                drop.addAnimation(anim);
                drop.setType(type);
                drop.setTag(8);
                drop.owner = this;
                drop.container = area;
                area.add(drop);
                spawnEffects(area);
                drawSideBubbles(item.pos[0], item.getBottom());
                break;

            case 9:
                triggerEffect(area, 12, (byte) 2);
                sprite.setType(type);
                area.setType((short) 9);
                sprite.setTag(9);
                sprite.owner = this;
                sprite.container = area;
                break;

            case 10:
                if (sprite.graphic.isRunning()) {
                    sprite.graphic.stop();
                    sprite.setEffect(24, (byte) 10);
                }

                // animTimer ends one lower when none of the flags 128, 32, 8, 16 or 4 is handled.
                // Each handled flag adds one back.
                --animTimer;

                if (area.hasFlag(128)) {
                    area.setFlag(128, false);
                    ++animTimer;
                    triggerEffect(area, 12, (byte) 4);
                    setCellType(col, row, 10);
                    sprite.setGraphic(sprites[11].copy());
                    sprite.graphic.setFrame(5);
                    sprite.graphic.reset();
                    sprite.graphic.setLoops(1);
                    s = sprites[9].copy();
                    sprite.graphic.append(s);
                    sprite.graphic.setDelay(1);
                    sprite.data[2] = type;
                    sprite.setTag(10);
                    sprite.owner = this;
                    sprite.container = area;
                    area.data[2] = 10;
                    drawNineSpritesSmall(area.pos[0], area.pos[1]);
                    // Flag 128 ends the call here, so flags 32, 8, 16 and 4 set at the same time
                    // wait for a later call.
                    break;
                } else if (area.hasFlag(32)) {
                    area.setFlag(32, false);
                    item = new Box(dashSprite.copy());
                    s2 = new Sprite(dashSprite.getFrame(4));
                    item.graphic.setDelay(1);
                    item.graphic.append(s2);
                    item.data[2] = type;
                    item.setTag(10);
                    item.owner = this;
                    item.container = area;
                    item.setLeft(area.firstChild().pos[0] + tileWidth / 4);

                    // On screen type 36 each handle sits 4 more pixels away from the piece.
                    if (BaseCanvas2.screenType == 36) {
                        item.pos[0] += 4;
                    }

                    // The tag 101 is written last, overwriting the type set above, so the flag 8
                    // branch can find this handle.
                    item.data[2] = 101;
                    area.add(item);
                    ++animTimer;
                }

                if (area.hasFlag(8)) {
                    area.setFlag(8, false);
                    // This walk has no null check. A child tagged 101 must already exist, for
                    // example one added by the flag 32 branch. Afterwards its tag becomes the cell
                    // type, so a second walk would no longer find it.
                    for (item = area.firstChild(); item.data[2] != 101; item = item.next) {
                        // walk to the handle tagged 101
                    }
                    item.setGraphic(dashSprite.copy());
                    item.graphic.setDelay(1);
                    item.graphic.setFrame(4);
                    item.graphic.setLoops(1);
                    item.graphic.reset();
                    item.data[2] = type;
                    item.setTag(10);
                    item.owner = this;
                    item.container = area;
                    ++animTimer;
                }

                if (area.hasFlag(16)) {
                    area.setFlag(16, false);
                    gap = new Box(rightSprite.copy());
                    s2 = new Sprite(rightSprite.getFrame(4));
                    gap.graphic.setDelay(1);
                    gap.graphic.append(s2);
                    gap.data[2] = type;
                    gap.setTag(10);
                    gap.owner = this;
                    gap.container = area;
                    gap.setRight(area.firstChild().pos[0] - tileWidth / 4);

                    if (BaseCanvas2.screenType == 36) {
                        gap.pos[0] -= 4;
                    }

                    gap.data[2] = 100;
                    area.add(gap);
                    ++animTimer;
                }

                if (area.hasFlag(4)) {
                    area.setFlag(4, false);
                    // Same rule for tag 100, added by the flag 16 branch.
                    for (gap = area.firstChild(); gap.data[2] != 100; gap = gap.next) {
                        // walk to the handle tagged 100
                    }
                    gap.setGraphic(rightSprite.copy());
                    gap.graphic.setDelay(1);
                    gap.graphic.setFrame(4);
                    gap.graphic.setLoops(1);
                    gap.graphic.reset();
                    gap.data[2] = type;
                    gap.setTag(10);
                    gap.owner = this;
                    gap.container = area;
                    ++animTimer;
                }
                break;

            case 12:
                sprite.setEffect(0, (byte) 0);
                sprite.owner = null;
                // Falls back to a looping sprite only when the cell has no handles.
                boolean handled = attachHandles(area, (byte) 6, true);
                if (!handled) {
                    sprite.setGraphic(sprites[11].copy());
                    s = new Sprite(sprites[11].getFrame(4));
                    s.start();
                    sprite.graphic.append(s);
                    sprite.graphic.setDelay(1);
                    sprite.data[2] = type;
                    sprite.setTag(12);
                    sprite.owner = this;
                    sprite.container = area;
                }
                break;

            case 13:
                sprite.setGraphic(sprites[12].copy());
                s = sprites[12].copy();
                s.start();
                sprite.graphic.append(s);
                sprite.graphic.setDelay(1);
                sprite.graphic.stop();
                sprite.setType(type);
                sprite.setTag(13);
                sprite.owner = this;
                sprite.container = area;
                drawSideBubbles(item.pos[0], item.pos[1]);
                break;

            case 14:
                // The cell becomes type 6 before the anchor is built. Its handles are finished
                // without applying effect 10.
                setCellType(col, row, 6);
                attachHandles(area, (byte) 5, false);
                spawnAnchor(area, sprite);
                break;

            case 15:
                area.setFlag(128, false);
                triggerEffect(area, 12, (byte) 4);
                setCellType(col, row, 10);
                sprite.setGraphic(sprites[11].copy());
                sprite.graphic.setFrame(5);
                sprite.graphic.reset();
                sprite.graphic.setLoops(1);
                s2 = sprites[9].copy();
                s2.setFrame(0);
                s2.start();
                sprite.graphic.append(s2);
                sprite.graphic.setDelay(1);
                sprite.data[2] = type;
                sprite.setTag(10);
                sprite.owner = this;
                sprite.container = area;
                drawNineSpritesSmall(area.pos[0], area.pos[1]);
                break;

            default:
                break;
        }
    }

    /**
     * Builds an anchor bar one twelfth of a tile high along the bottom of the door sprite, plus a
     * drop that rises by that height. For example, a tileHeight of 48 gives a 4-pixel bar.
     */
    private final void spawnAnchor(Area parent, Box item) {
        item.setGroup((short) 6);
        item.owner = null;

        Area area = new Area();
        area.data[2] = 104;
        area.owner = this;
        area.setTag(tileHeight / 12);

        Box door = new Box(sprites[5].copy());
        area.add(door);

        int bar = tileHeight / 12;
        area.setBounds(door.getPos()[0], door.getBottom() - bar, tileWidth, bar);
        parent.add(area);
        parent.delay = 50;
        // Relayout runs after the bar is added but before the drop, so the drop is not part of
        // this relayout.
        grid.relayout();

        Box drop = new Box(doorSprite2.copy());
        drop.graphic.setDelay(1);
        drop.setBottom(item.getBottom());
        drop.pos[0] = item.pos[0];

        Animation anim = new Animation(drop, 16);
        anim.setMotion(3, 0 - bar);
        drop.addAnimation(anim);

        drop.setTag(6);
        drop.owner = this;
        drop.container = parent;
        parent.add(drop);
        drawSideBubbles(parent.pos[0], parent.getBottom());
    }

    /**
     * Stops the graphic and appends a started copy of the sprite for the flag. Flag 0 and unknown
     * flags return without appending anything.
     */
    private final void setCellSprite(Box item, int col, int row) {
        Sprite spr;
        item.graphic.stop();
        item.graphic.setDelay(12);

        switch (cellFlags3[col][row]) {
            case 0:
                return;

            case 6:
                item.graphic.append(sprites[5].getFrame(0));
                spr = sprites[5].copy();
                break;

            case 8:
                spr = sprites[7].copy();
                break;

            case 9:
                spr = sprites[8].copy();
                spr.start();
                spr.setFrame(0);
                item.graphic.append(spr);
                // Returns early because the copy is already started and appended.
                return;

            case 10:
                spr = sprites[9].copy();
                // Either highlight flag selects frame 1.
                if (item.hasFlag(32768) || item.hasFlag(8192)) {
                    spr.setFrame(1);
                } else {
                    spr.setFrame(0);
                }
                break;

            case 12:
                item.setGraphic(sprites[11].copy());
                item.graphic.setDelay(12);
                spr = sprites[11].copy();
                break;

            case 13:
                item.setGraphic(sprites[12].copy());
                item.graphic.setDelay(12);
                item.graphic.stop();
                spr = sprites[12].copy();
                break;

            case 14:
                item.setGraphic(new Sprite());
                item.graphic.append(sprites[9].getFrame(0));
                item.graphic.append(sprites[5].getFrame(0));
                item.graphic.setDelay(12);
                spr = sprites[5].copy();
                break;

            case 15:
                // State 15 is normalised to type 10 with tag 10.
                setCellType(col, row, 10);
                item.setTag(10);
                item.graphic.append(sprites[9].getFrame(0));
                item.graphic.stop();
                item.graphic.setDelay(12);
                item.owner = this;
                spr = sprites[9].copy();
                break;

            default:
                return;
        }

        spr.start();
        item.graphic.append(spr);
    }

    private final void pickNextHint() {
        if (activeSprite != null) {
            activeSprite.deactivate();
        }

        bestScore2 = 0;
        int hint = 0;

        // Counts the solved puzzles among indices 0..hintCount, inclusive.
        while (hint <= hintCount) {
            if (isBitSetPending(hint)) {
                ++bestScore2;
            }
            ++hint;
        }

        // The guard is required: if every index were solved, the do-while below would never end.
        // Score wraps modulo hintCount + 1. The split gives level and slot, so a score of 37 gives
        // level 3 and slot 7.
        if (bestScore2 < hintCount + 1) {
            do {
                score = (score + 1) % (hintCount + 1);
            } while (isBitSetPending(score));

            bestLevel = score / 10;
            bestTime = score - bestLevel * 10;
        }
    }

    private void advanceLevel() {
        hasNextLevel = false;
        isFinalLevel = false;

        // Set the bit of the completed puzzle
        int completedHint = score;
        PuzzleBoard board = this;
        // Sets bit score % 8 of byte score / 8, counting from the top bit. For example, score 13
        // sets mask 4 in byte 1.
        int byteIdx = completedHint / 8;
        board.dataBuffer[byteIdx] = (byte) (board.dataBuffer[byteIdx]
                | 128 >> completedHint - (byteIdx << 3));

        bestScore += pendingScore;
        bestScore2 = 0;

        int counter = 0;
        while (counter <= hintCount) {
            if (isBitSetPending(counter)) {
                ++bestScore2;
            }
            ++counter;
        }

        // The next block of ten unlocks once 8 of every 10 unlocked puzzles are solved. For
        // example, hintCount 19 requires 16 solved. Growth stops once hintCount reaches 299.
        if (bestScore2 >= ((hintCount + 1) / 10 << 3) && hintCount < 299) {
            hintCount += 10;
            hasNextLevel = true;
        } else if (bestScore2 == 300) {
            isFinalLevel = true;
            debugLogging = false;

            System.out.println("Resetting hints!!");

            int clearHint = 0;
            while (clearHint < hintCount) {
                if (isBitSetSaved(clearHint)) {
                    int clearIdx = clearHint;
                    PuzzleBoard clearBoard = this;
                    int clearByte = clearIdx / 8;
                    clearBoard.headerBytes[clearByte] = (byte) (clearBoard.headerBytes[clearByte]
                            & ~(128 >> clearIdx - (clearByte << 3)));

                    clearIdx = clearHint;
                    clearBoard = this;
                    clearByte = clearIdx / 8;
                    clearBoard.dataBuffer[clearByte] = (byte) (clearBoard.dataBuffer[clearByte]
                            & ~(128 >> clearIdx - (clearByte << 3)));

                    allComplete = true;
                }
                ++clearHint;
            }
        }

        // A failed save is only printed, and progression continues.
        try {
            saveState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Moves to the next index while it is still unlocked. Otherwise it wraps to the next
        // unsolved one.
        if (score < 299) {
            if (score < hintCount) {
                ++score;
                bestLevel = score / 10;
                bestTime = score - bestLevel * 10;
            } else {
                pickNextHint();
            }
        }

        // A newly unlocked block or a full completion launches battleKey. Otherwise boardWidth2 is
        // launched.
        if (hasNextLevel || isFinalLevel) {
            Game.timer.start();
            launchLevel(battleKey, 1);
        } else {
            Game.timer.start();
            launchLevel(boardWidth2, 1);
        }

        backButton.refresh();
        showMessage(2, "");
        showMessage(5, "");
        spawnPiece(48, (short) 514);
    }

    /**
     * True only when no wall-type cell remains. The loop scans every cell and does not exit early.
     */
    private final boolean isBoardClear() {
        boolean clear = true;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (isWallType(getCellType(c, r))) {
                    clear = false;
                }
            }
        }

        return clear;
    }

    private final void setSavedArea(int[] values) {
        // The first rectangle is copied, later ones are merged into it
        if (savedArea[2] == -1) {
            System.arraycopy(values, 0, savedArea, 0, 4);
        } else {
            savedArea = Game.unionRect(values, savedArea);
        }
    }
}
