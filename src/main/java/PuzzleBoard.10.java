import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleBoard extends BaseCanvas2 implements Updatable {
    private static Image tileImage;
    private long lastAutosaveTime = 0L;
    private static boolean altLayout      = true;
    public static boolean useCompactLayout = true;
    private static boolean active = true;
    private static int boardTop, boardLeft, boardWidth2, battleKey;

    private static int[] bgColor;
    private static int[] colorLight2;
    private static int[] colorDeep;
    private static int[] backgroundColor;

    private static int[] colCursorBuf;

    public static int tileWidth;
    public static int tileHeight;
    private static int screenWidth, screenHeight;
    private static int borderSize, barSize, buttonW, boardOffsetY, boardPadding;
    private static int boardPixelH, boardHeightPx, colorWire, buttonOffset;
    private static int bestMoves, lineHeight, dirtyPad, menuOffset;

    private Sprite[] sprites;
    private Sprite cursorSprite, pieceSprite, arrowSprite, orbSprite, hookSprite, pillarSpriteC;
    private static Sprite[] buttonSprites;

    private Box boardLayer, backButton, heldPiece, leftArrow;
    private Box bottomBound2, leftBound, pieceH;
    private Area firstMove, rightTitleGroup, buttonGroup;
    private Context appRef, rightPanel;
    private static Graphics graphics;

    private Palette defaultStyle = ((AppController) Game.app).getPalette();
    private Palette fontLarge    = defaultStyle;
    private Layout  labelYBottom = new Layout(-1, 3, 34, 128);

    private Box[][] pieceGrid;

    private int originX, originY, columns, rows, boardHeight;
    private int cursorCol, cursorRow;
    private int hintY, hintX2, pointerY, bottomBound, hintTimer;
    private int centerX, startingLives, gameState;
    private int[] hintPosition;

    private boolean levelWon;
    private Area dirtyRegions;

    private int pixelX, pixelY;
    private boolean dragging;

    private final void spawnEffects(Box box) {
        // Only kinds up to 4 spawn effects, and kind n takes buttonSprites[n - 1], so kind 1 uses
        // the first entry and kind 4 the fourth.
        if (box.attrs[2] <= 4) {
            Box spark = new Box(box.pos[0], box.pos[1], buttonSprites[box.attrs[2] - 1]);
            addToBoard(spark);
            Animation anim = new Animation(spark, 16);
            // The first spark gets -fontHeight/2 and the arrow spark below gets -fontHeight/3, so
            // with a font height of 12 they get -6 and -4.
            anim.set(3, 0 - BaseCanvas2.fontHeight / 2);
            spark.addMotion(anim);
            // The second limit is one tile height below zero and the upper limits are left open.
            spark.setLimits(0, 0 - tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spark.activate();
            spark = new Box(box.pos[0], box.pos[1], arrowSprite);
            addToBoard(spark);
            anim = new Animation(spark, 16);
            anim.set(3, 0 - BaseCanvas2.fontHeight / 3);
            spark.addMotion(anim);
            spark.setLimits(0, 0 - tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spark.activate();
        }
    }

    private final void initLabels() {
        int offset;
        // The label offset depends on font height: 8 gives 0, 12 gives -1, 18 and 24 give -4, and
        // any other height gives -6.
        switch (BaseCanvas2.fontHeight) {
            case 8:  offset = 0;  break;
            case 12: offset = -1; break;
            case 18: case 24: offset = -4; break;
            default: offset = -6; break;
        }
        appRef = new Context(fontLarge, labelYBottom, "", null);
        firstMove = new Area();
        Box box = new Box(new Sprite(appRef));
        // This centres the left label on the colorWire-wide frame that showMessage draws at x = 2;
        // the right label mirrors it from centerX.
        box.pos[0] = colorWire / 2 + 2;
        // With a font height of 12 the label bottom sits at startingLives - 1.
        box.setBottom(startingLives + offset);
        firstMove.add(box);
        rightPanel = new Context(fontLarge, labelYBottom, "", null);
        rightTitleGroup = new Area();
        box = new Box(new Sprite(rightPanel));
        box.pos[0] = centerX - colorWire / 2 - 2;
        box.setBottom(startingLives + offset);
        rightTitleGroup.add(box);
    }

    private void showMessage(int side, String msg) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Screens 116 px tall or less show no corner messages, and the label text is not updated
        // either.
        if (Game.screenHeight <= 116) return;
        // Side 2 is the left corner; any other value draws the right corner.
        if (side == 2) {
            appRef.setText(msg);
            if (msg.length() > 0) {
                drawFrame(graphics, new int[]{2, Game.screenHeight - buttonOffset - 2, colorWire, buttonOffset});
                firstMove.draw(0, menuOffset, graphics);
            } else {
                // An empty message erases the corner. The erased area is colorWire + 8 wide with a
                // 4 px margin, which covers the 2 px border drawFrame adds around the frame.
                drawRegion(0, Game.screenHeight - buttonOffset - 4, colorWire + 8, buttonOffset + 8);
                drawView(0, Game.screenHeight - buttonOffset - 4, colorWire + 8, buttonOffset + 8);
            }
        } else {
            rightPanel.setText(msg);
            if (msg.length() > 0) {
                drawFrame(graphics, new int[]{Game.screenWidth - colorWire - 2, Game.screenHeight - buttonOffset - 2, colorWire, buttonOffset});
                rightTitleGroup.draw(0, menuOffset, graphics);
            } else {
                // This starts colorWire + 8 from the right edge, so it covers the right frame's
                // outer border at screenWidth - colorWire - 4.
                drawRegion(Game.screenWidth - colorWire - 8, Game.screenHeight - buttonOffset - 4, colorWire + 8, buttonOffset + 8);
                drawView(Game.screenWidth - colorWire - 8, Game.screenHeight - buttonOffset - 4, colorWire + 8, buttonOffset + 8);
            }
        }
    }

    private void showTitle(String title) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Label label = new Context(defaultStyle, super.resources.getLayout(), title,
                new int[]{BaseCanvas2.fontHeight, BaseCanvas2.fontHeight, BaseCanvas2.fontHeight, BaseCanvas2.fontHeight});
        label.autoWidth = false;
        label.setColor(bgColor);
        Box titleBox = new Box(new Sprite(label));
        titleBox.pos[0] = Game.screenWidth / 2;
        // The title is placed a third of the way down the free height; a height of 240 and a title
        // 60 px tall give a top of 60.
        titleBox.setTop((AppController.height - titleBox.getRect()[3]) / 3);
        // In state 16 the title rectangle is copied only while hintPosition[2] is -1. Later draws
        // reuse that first rectangle, so hintPosition needs at least 4 entries.
        if (gameState == 16 && hintPosition[2] == -1)
            System.arraycopy(titleBox.getRect(), 0, hintPosition, 0, 4);
        if (gameState == 16) drawFrame(graphics, hintPosition);
        else drawFrame(graphics, titleBox.getRect());
        titleBox.draw(0, 0, graphics);
        PuzzleBoard board = this;
        // The grid is indexed [column][row]. Every piece is refreshed after the title is drawn
        // over the board.
        for (int j = 0; j < board.rows; j++)
            for (int k = 0; k < board.columns; k++)
                if (board.pieceGrid[k][j] != null)
                    board.pieceGrid[k][j].refresh();
        if (board.dirtyRegions != null) board.dirtyRegions.refresh();
    }

    // Fills the rectangle with the cursor tile pattern inside a two-colour border.
    private void drawFrame(Graphics g, int[] r) {
        int cx = g.getClipX(), cy = g.getClipY();
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        // th is half a tile's width. The loops below run while a tile's start minus th is still
        // before the far edge, so the last partial tile is painted and then clipped.
        int th = cursorSprite.getBounds()[2] / 2, dx, dy;
        g.setColor(bgColor[0], bgColor[1], bgColor[2]);
        // The 2 px ring in bgColor is overdrawn on its inner side by colorLight2, which leaves a 1
        // px outer line of each colour around the tiled interior.
        g.fillRect(r[0] - 2, r[1] - 2, r[2] + 4, r[3] + 4);
        g.setColor(colorLight2[0], colorLight2[1], colorLight2[2]);
        g.fillRect(r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2);
        // Tiles are clipped to the rectangle. The caller's clip saved above is restored at the
        // end.
        g.setClip(r[0], r[1], r[2], r[3]);
        int sx = r[0], sy = r[1];
        dx = r[0] + r[2]; dy = r[1] + r[3];
        cursorSprite.setFrame(1);
        while (sy - th < dy) {
            while (sx - th < dx) {
                cursorSprite.paint(g, sx, sy);
                sx += cursorSprite.getBounds()[2];
            }
            sy += cursorSprite.getBounds()[3];
            sx = th;
        }
        // The top edge row uses frame 0, drawn half a tile down.
        sx = r[0]; sy = r[1] + th;
        cursorSprite.setFrame(0);
        while (sx - th < dx) {
            cursorSprite.paint(g, sx, sy);
            sx += cursorSprite.getBounds()[2];
        }
        sx = th;
        sy = r[1] + th;
        while (sy + th < dy - 1) sy += cursorSprite.getBounds()[3];
        cursorSprite.setFrame(2);
        while (sx - th < dx) {
            cursorSprite.paint(g, sx, sy);
            sx += cursorSprite.getBounds()[2];
        }
        g.setClip(cx, cy, cw, ch);
    }

    public final boolean onBackPressed() {
        exitBoard();
        return false;
    }

    public final boolean isInteractive() {
        // State 11 is the only non-interactive state.
        if (gameState == 11) return false;
        return true;
    }

    public final void onAction() {
        switch (gameState) {
            // Other states do nothing here.
            case 0: case 1: case 2: case 3: case 4: case 5:
            case 10: case 11: case 12:
                Game.screens.pop();
                if (active) launchLevel(boardTop, -1);
                break;
            case 6: case 7: case 8: case 9:
                // In states 6 to 9 a hint cost below 100 reopens boardLeft, only when active.
                // Otherwise battleKey opens whether or not the board is active.
                if (computeHintCost() < 100) {
                    Game.screens.pop();
                    if (active) launchLevel(boardLeft, -1);
                } else {
                    Game.screens.pop();
                    launchLevel(battleKey, -1);
                }
                break;
        }
    }

    private static void launchLevel(int level, int num) {
        // A second screen is popped only when more than one remains, so the last screen is never
        // removed here.
        if (Game.screens.size() > 1) Game.screens.pop();
        AppController.open(level, num);
    }

    public final void onEnterState(Box box) {
        switch (gameState) {
            case 5: handleAction(box); break;
        }
    }

    public final boolean onItemTouched(Box box) {
        switch (box.attrs[2]) {
            case 102: return true;
            // Kinds 103, 104 and 106 move the frame's top up by one step and add that step to its
            // height, so the bottom stays put. Kind 105 only adds height, so it grows downward.
            case 103: case 104: case 106: {
                int[] r = ((Area) box).getFrame();
                r[1] -= box.getStep();
                r[3] += box.getStep();
                break;
            }
            case 105: {
                int[] r = ((Area) box).getFrame();
                r[3] += box.getStep();
                break;
            }
        }
        switch (gameState) {
            case 3:
                Effect mover;
                // A moving box that passes below the board wraps up by one board height. Its
                // motion value is shifted by the same amount in fixed point so the two stay in
                // step.
                if ((mover = box.pendingMotion) instanceof Behavior && box.pos[1] > originY + boardHeight) {
                    box.pos[1] -= boardHeight;
                    mover.set(21100213, mover.get(21100213) - Game.toFixed(boardHeight));
                }
                break;
            case 4:
                switch (box.attrs[2]) {
                    case 512: {
                        if (heldPiece != null) {
                            heldPiece.pos[0] = backButton.pos[0];
                            heldPiece.pos[1] = backButton.pos[1];
                            PuzzleBoard board = this;
                            if (useCompactLayout) {
                                Sprite sprite;
                                switch (board.heldPiece.attrs[2]) {
                                    // Kinds 5 and 9 burst as hooks, 6 and 13 as pillars, and all
                                    // other kinds as orbs.
                                    case 5: case 9:
                                        sprite = board.hookSprite; break;
                                    case 6: case 13:
                                        sprite = board.pillarSpriteC; break;
                                    default:
                                        sprite = board.orbSprite;
                                }
                                int n = 1 + Game.random(2);
                                Area ev;
                                (ev = new Area(0, 0, Game.screenWidth, Game.screenHeight)).setLeft(board.originX);
                                ev.setTop(board.originY);
                                ev.duration = 40;
                                ev.setStep(n);
                                board.addToBoard(ev);
                                for (int i = 0; i < n; i++) {
                                    Box pp2;
                                    (pp2 = new Box(sprite.copy())).sprite.setFrame(Game.random(4));
                                    if (Game.random(2) == 0) pp2.sprite.setTransform(1);
                                    if (Game.random(2) == 0) pp2.sprite.reverse();
                                    pp2.setBottom(board.heldPiece.getBottom() - ev.getRect()[1]);
                                    // This lands x in the middle half of the piece; with 16 px
                                    // tiles the offset is 4 plus random(8).
                                    pp2.pos[0] = board.heldPiece.getRect()[0] + tileWidth / 4
                                            + Game.random(tileWidth / 2) - ev.getRect()[0];
                                    pp2.setLimits(0, 0, Game.screenWidth, Game.screenHeight);
                                    pp2.activate();
                                    // Kind 102 makes onItemTouched and onItemKey return at once
                                    // for these particles.
                                    pp2.attrs[2] = 102;
                                    pp2.listener = board;
                                    pp2.parent = ev;
                                    Effect wp;
                                    (wp = new Behavior(pp2)).set(3, 0);
                                    wp.set(4, 10);
                                    wp.set(10220222, 0);
                                    wp.set(21100210, Game.speed + (Game.random(Game.speed / 4) << 1));
                                    pp2.addMotion(wp);
                                    ev.add(pp2);
                                }
                            }
                        }
                        return true;
                    }
                }
                return true;
        }
        return true;
    }

    public final boolean onItemKey(Box box, int keyCode, int event) {
        switch (box.attrs[2]) {
            case 102: return true;
        }
        switch (gameState) {
            case 3:
                switch (event) {
                    case 10: {
                        hintTimer--;
                        if (levelWon) levelWon = false;
                        if (box.listener != null) return true;
                        return false;
                    }
                }
                return true;
            case 4:
                switch (event) {
                    case 7: {
                        dragging = false;
                        Effect mover = box.motion;
                        if (keyCode == 15) {
                            // Key code 15 bounds the move horizontally using tile width. Other
                            // keys bound it vertically using tile height. The sign of value 3
                            // picks which end is set.
                            if (mover.get(3) > 0) mover.set(0, hintY + tileWidth);
                            else mover.set(1, hintX2 - tileWidth);
                        } else {
                            if (mover.get(3) > 0) mover.set(0, pointerY + tileHeight);
                            else mover.set(1, bottomBound - tileHeight);
                        }
                        mover.set(4, 9);
                        return true;
                    }
                    case 9:
                        ((Animation) box.motion).finish();
                        backButton.listener = null;
                        if (heldPiece == null) {
                            resetLevelState();
                            pollKeys();
                            return false;
                        }
                        heldPiece.pos[0] = backButton.pos[0];
                        heldPiece.pos[1] = backButton.pos[1];
                        // propagateStates runs first, and advanceTiles runs only if it returns
                        // false. The game goes back to state 1 only when neither does anything.
                        if (!propagateStates() && !advanceTiles()) {
                            gameState = 1;
                            pollKeys();
                            return false;
                        }
                        return true;
                }
                return true;
        }
        return true;
    }

    public final void onItemEvent(Box box, int event) {
        Area slot = null;
        if (box instanceof Area) slot = (Area) box;
        switch (event) {
            case 1:
                // Events 1, 2, 3, 5 and 6, and any unlisted event, need box to be an Area. Events
                // 1 to 3 and unlisted events continue to the recentring step at the end.
                handleAction(((Area) box).getChild());
                box.listener = null;
                box.remove();
                break;
            case 2: {
                Box arr = slot.getChild();
                arr.setFlags((short) 7);
                arr.listener = this;
                Area track = new Area();
                track.attrs[2] = 105;
                track.listener = this;
                // The strip is one seventh of a tile tall, so a 21 px tile gives 3 px. Kind 105
                // sits on the cap's top edge and grows downward.
                track.setStep(tileHeight / 7);
                Box cap = new Box(sprites[8]);
                track.add(cap);
                track.setBounds(cap.getRect()[0], cap.getRect()[1], tileWidth, tileHeight / 7);
                slot.add(track);
                break;
            }
            case 3: {
                Box arr = slot.getChild();
                arr.setFlags((short) 7);
                arr.listener = this;
                Area track = new Area();
                track.attrs[2] = 106;
                track.listener = this;
                track.setStep(tileHeight / 7);
                Box cap = new Box(sprites[8]);
                track.add(cap);
                // Kind 106 sits on the cap's bottom edge and grows upward, keeping the bottom
                // fixed.
                track.setBounds(cap.getRect()[0], cap.getBottom() - tileHeight / 7, tileWidth, tileHeight / 7);
                slot.add(track);
                break;
            }
            case 5:
                attachChild(slot, slot.getChild());
                return;
            case 6: {
                Box sp;
                (sp = slot.getChild()).setSprite(sprites[11].copy());
                Sprite overlay;
                (overlay = new Sprite(sprites[11].part(4))).start();
                sp.sprite.addOverlay(overlay);
                sp.sprite.setMode(1);
                sp.attrs[2] = 12;
                sp.setStep(12);
                sp.listener = this;
                sp.parent = slot;
                return;
            }
            // Events 7 to 10 reschedule each other to loop the idle animation.
            case 7:
                box.sprite.stop();
                if (Game.random(2) == 0) box.sprite.setTransform(1);
                if (Game.random(2) == 0) box.sprite.reverse();
                box.schedule(Game.random(12) + 1, (byte) 8);
                return;
            case 8:
                box.sprite.setFrame(Game.random(4));
                box.sprite.start();
                box.schedule(Game.random(512) + 1, (byte) 7);
                return;
            case 9:
                box.sprite.stop();
                box.schedule(12, (byte) 10);
                return;
            case 10:
                box.sprite.setFrame(0);
                box.sprite.start();
                box.schedule(96 + Game.random(128), (byte) 9);
                return;
            default:
                break;
        }
        Effect mover = slot.motion;
        try {
            // This centres the slot between motion values 1 and 0; 10 and 30 give 20. When the
            // slot has no motion, the exception is swallowed and the slot keeps its position.
            slot.pos[0] = mover.get(1) + (mover.get(0) - mover.get(1)) / 2;
            slot.setMotion((Effect) null);
        } catch (NullPointerException e) {}
    }

    public final void setPaused(boolean pause) {
        if (pause) {
            Game.screens.pop();
            if (buttonGroup != null) buttonGroup.refresh();
        } else {
            // In state 6, buttonGroup must be set before resuming.
            if (gameState == 6) buttonGroup.setFocus(AppController.defaultFocus);
            onAction();
        }
    }

    public final void loadStrings() {
        if (!altLayout) {
            boardTop   = super.resources.find("gym");
            boardLeft  = super.resources.find("spf");
            boardWidth2   = super.resources.find("smsg");
            battleKey  = super.resources.find("otj");
        } else {
            // In this layout, boardWidth2 and battleKey resolve the same key.
            boardTop   = super.resources.find("meteorz");
            boardLeft  = super.resources.find("hoodies");
            boardWidth2   = super.resources.find("battle");
            battleKey  = super.resources.find("battle");
        }
    }

    public final boolean onPointer(int event, int x, int y) {
        switch (event) {
            case 0 + 408031: {
                dragging = false;
                int[] cell = toCellPos(x, y);
                // This reports a hit only for points below the board top plus originY that fall in
                // a valid cell.
                if (y - boardLayer.getRect()[1] - originY > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < columns && cell[1] < rows)
                    return true;
                return false;
            }
            case 0 + 408032: {
                pixelX = x;
                pixelY = y;
                if (gameState == 1 && dragging) {
                    int[] pos = toScreenPos(cursorCol, cursorRow);
                    // While dragging in state 1, leaving the cursor's column to the left gives
                    // state 2 and to the right gives state 5. Moving within the column changes
                    // nothing.
                    if (x < pos[0]) {
                        changeState(2);
                    } else if (x > pos[0] + tileWidth) {
                        changeState(5);
                    }
                }
                return true;
            }
            case 0 + 408033: {
                pixelX = x;
                pixelY = y;
                // Bottom-left button
                if (y >= Game.screenHeight - buttonOffset && x < colorWire) {
                    changeState(42);
                    return true;
                }
                // Bottom-right button
                if (y >= Game.screenHeight - buttonOffset && x > Game.screenWidth - colorWire) {
                    changeState(35);
                    return true;
                }
                if (gameState == 0) {
                    int[] cell = toCellPos(x, y);
                    if (y - boardLayer.getRect()[1] - originY > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < columns && cell[1] < rows) {
                        cursorCol = cell[0];
                        cursorRow = cell[1];
                        updateCursor();
                        changeState(8);
                        dragging = true;
                        return true;
                    }
                } else if (gameState == 1) {
                    changeState(8);
                    // This re-runs the press in the new state. It relies on changeState(8) moving
                    // gameState off 1; otherwise the call repeats.
                    return onPointer(event, x, y);
                } else if (gameState == 6) {
                    // In state 6, only presses strictly inside the bounds of these four boxes
                    // count. The event is still passed on to the superclass.
                    if (x > leftBound.getRight() && x < pieceH.getRect()[0]
                            && y > leftArrow.getBottom() && y < bottomBound2.getBottom()) {
                        changeState(8);
                    }
                } else if (gameState == 10 || gameState == 16) {
                    changeState(8);
                    return true;
                }
            }
        }
        return super.onPointer(event, x, y);
    }

}
