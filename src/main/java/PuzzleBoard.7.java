import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleBoard extends BaseCanvas2 implements Updatable {
    private static Image tileImage;
    private long timerDuration = 60000L;
    private static boolean altLayout = true;
    public static boolean useCompactLayout = true;
    private static boolean active = true;
    private static int tick;
    private static int[] bgColor;
    private static int[] colorLight2;
    private static int[] colOffsets;
    private static int[] colorDeep;
    private static int[] colorLight;
    private static int[] colLimits;
    private static int[] colorEdgeC;
    private static int[] colorOutline;
    public static int tileWidth;
    public static int tileHeight;
    private static int bevelSize;
    private static int boardOffsetX;
    private static int screenWidth;
    private static int screenHeight;
    private static int borderSize;
    private static int buttonW;
    private static int boardOffsetY;
    private static int boardPadding;
    private static int boardPixelH;
    private static int boardHeightPx;
    private static int colorEdge;
    private static int colorLock;
    private static int colorError;
    private static int colorMarker;
    private static int colorGlow;
    private static int colorGrid;
    private static int colorText;
    private static int currentLevel;
    private static int colorLight_;
    private static int ghostX;
    private static int ghostY;
    private static int bestMoves;
    private static int colorOverlay;
    private static int cellSizeA;
    private static int cellSizeB;
    private static int buttonGap;
    private static int buttonSize;
    private static int edgeOffset;
    private static int lineHeight;
    private static int insetSize;
    private static int buttonH;
    private static Random random;
    private Sprite[] sprites;
    private Sprite[] cellSprites;
    private Sprite cursorSprite;
    private Sprite backSprite;
    private static Sprite backgroundSprite;
    private static Sprite bombSprite;
    private Sprite pieceSprite;
    private Sprite cursorSprite2;
    private Sprite emptySprite;
    private Sprite floorSprite;
    private Sprite boardSprite;
    private Sprite coinSprite;
    private Sprite cancelSprite;
    private Sprite arrowSprite;
    private Sprite boltSprite;
    private Sprite resumeSprite;
    private Box boardLayer;
    private Box backButton;
    private Vector activePieces;
    private Area grid;
    private Area buttonGroup;
    private static Image backBuffer;
    private static Graphics graphics;
    private Palette fontBold = defaultStyle;
    private Layout buttonUp = new Layout(-1, 3, 2, Game.screenWidth);
    private int[][] cellFlags;
    private Box[][] pieceGrid;
    private int[][] cellFlags2;
    private int originX;
    private int originY;
    private int columns;
    private int rows;
    private byte[] headerBytes = new byte[38];
    private byte[] dataBuffer = new byte[38];
    private int score;
    private int bestScore2;
    private int bestLines;
    private int bestTime;
    private int bestLevel;
    private boolean debugLogging;
    private int cellPixelW;
    private int cellGap;
    private int bestScore;
    private Area dirtyRegions;
    private int[] clipRect;

    /**
     * Draws the border bars of every cell whose padded square meets clip. shaded selects the inset
     * variants, and highlighting is never requested from here.
     */
    private final void drawCells(boolean shaded, int[] clip) {
        int y1 = this.originY + this.edgeOffset;
        int x1 = this.originX + this.edgeOffset;

        // Both x and y advance by tileWidth, so the clip square and the cell spacing assume square
        // tiles.
        for (int j = 0; j < this.rows; ++j) {
            for (int i = 0; i < this.columns; ++i) {
                this.clipRect[0] = x1 - this.edgeOffset;
                this.clipRect[1] = y1 - this.edgeOffset;
                this.clipRect[2] = this.tileWidth + this.lineHeight;
                this.clipRect[3] = this.tileWidth + this.lineHeight;
                if (Game.intersects(clip, this.clipRect)) {
                    // cellFlags is indexed [column][row]. Only the low four bits, the edge bits,
                    // are used here.
                    int flags = this.cellFlags[i][j] & 0xF;
                    boolean dark = shaded;
                    int bits = flags;
                    int yy = y1;
                    int xx = x1;
                    this.drawBorders(xx, yy, bits, dark, false);
                }
                x1 += this.tileWidth;
            }
            y1 += this.tileWidth;
            x1 = this.originX + this.edgeOffset;
        }
    }

    // Edge bits: 1 top, 2 bottom, 4 left, 8 right.
    private final void drawBorders(int x, int y, int flags, boolean dark, boolean hl) {
        // Edges are drawn left, right, top, bottom. Where bars overlap, the horizontal ones paint
        // last and end up on top.
        if ((flags & 4) > 0) {
            if (hl) {
                // The highlight path centres a cellGap-wide strip on the gap line by starting half
                // a gap before the cell.
                this.fillVerticalEdge(x - this.cellGap / 2, y - this.cellGap / 2);
            } else if (dark) {
                this.drawLeftBar(x - this.edgeOffset, y + this.edgeOffset);
            } else {
                this.drawVerticalBar(x - this.edgeOffset, y + this.edgeOffset);
            }
        }
        if ((flags & 8) > 0) {
            if (hl) {
                this.fillVerticalEdge(x + this.cellPixelW - this.cellGap / 2, y - this.cellGap / 2);
            } else if (dark) {
                this.drawLeftBar(x - this.edgeOffset + this.tileWidth, y + this.edgeOffset);
            } else {
                this.drawVerticalBar(x - this.edgeOffset + this.tileWidth, y + this.edgeOffset);
            }
        }
        if ((flags & 1) > 0) {
            if (hl) {
                this.fillHorizontalEdge(x - this.cellGap / 2, y - this.cellGap / 2);
            } else if (dark) {
                this.drawTopBar(x + this.edgeOffset, y - this.edgeOffset);
            } else {
                this.drawHorizontalBar(x + this.edgeOffset, y - this.edgeOffset);
            }
        }
        if ((flags & 2) > 0) {
            if (hl) {
                this.fillHorizontalEdge(x - this.cellGap / 2, y + this.cellPixelW - this.cellGap / 2);
            } else if (dark) {
                this.drawTopBar(x + this.edgeOffset, y - this.edgeOffset + this.tileHeight);
            } else {
                this.drawHorizontalBar(x + this.edgeOffset, y - this.edgeOffset + this.tileHeight);
            }
        }
    }

    /**
     * Draws one horizontal cell edge of length tileWidth - lineHeight, either tiled from sprite
     * frame 11 or as a filled bar with outlines.
     */
    private final void drawHorizontalBar(int x, int y) {
        if (altLayout) {
            Box box = new Box(this.cursorSprite2);
            this.cursorSprite2.setFrame(11);
            int end = x + (this.tileWidth - this.lineHeight);
            box.setY(y);
            // Tiles advance by lineHeight until they reach end. With tileWidth 16 and lineHeight
            // 4, tiles sit at x, x + 4 and x + 8, covering 12 pixels. If the length is not a
            // multiple of lineHeight, the last tile overhangs end.
            for (; x < end; x += this.lineHeight) {
                box.setX(x);
                box.paint(0, 0, graphics);
            }
        } else {
            graphics.setColor(colOffsets[0], colOffsets[1], colOffsets[2]);
            graphics.fillRect(x, y, this.tileWidth - this.lineHeight, this.lineHeight);

            graphics.setColor(colorDeep[0], colorDeep[1], colorDeep[2]);
            graphics.drawLine(x, y, x + this.tileWidth - this.lineHeight, y);
            // The two outline lines are the first and last pixel rows inside the filled bar.
            graphics.drawLine(x, y + this.lineHeight - 1, x + this.tileWidth - this.lineHeight, y + this.lineHeight - 1);
        }
    }

    /**
     * Vertical counterpart of drawHorizontalBar, using frame 2. The tiled path measures its length
     * from tileHeight, while the filled path uses tileWidth.
     */
    private final void drawVerticalBar(int x, int y) {
        if (altLayout) {
            Box box = new Box(this.cursorSprite2);
            this.cursorSprite2.setFrame(2);
            int end = y + (this.tileHeight - this.lineHeight);
            box.setX(x);
            for (; y < end; y += this.lineHeight) {
                box.setY(y);
                box.paint(0, 0, graphics);
            }
        } else {
            graphics.setColor(colOffsets[0], colOffsets[1], colOffsets[2]);
            graphics.fillRect(x, y, this.lineHeight, this.tileWidth - this.lineHeight);

            graphics.setColor(colorDeep[0], colorDeep[1], colorDeep[2]);
            graphics.drawLine(x, y, x, y + this.tileWidth - this.lineHeight);
            graphics.drawLine(x + this.lineHeight - 1, y, x + this.lineHeight - 1, y + this.tileWidth - this.lineHeight);
        }
    }

    /**
     * Fills a strip cellPixelW + cellGap long, starting half a gap early. With cellPixelW 20 and
     * cellGap 4 it runs from x - 2 for 24 pixels and covers both corners of the edge.
     */
    private final void fillHorizontalEdge(int x, int y) {
        graphics.setColor(colorLight[0], colorLight[1], colorLight[2]);
        graphics.fillRect(x, y, this.cellPixelW + this.cellGap, this.cellGap);
    }

    private final void fillVerticalEdge(int x, int y) {
        graphics.setColor(colorLight[0], colorLight[1], colorLight[2]);
        graphics.fillRect(x, y, this.cellGap, this.cellPixelW + this.cellGap);
    }

    private final void drawSpriteGrid(boolean shaded, int[] clip) {
        // Shaded mode shifts the whole grid by insetSize on both axes. The same shift is restored
        // at the start of every row.
        int y1 = shaded ? this.originY + this.insetSize : this.originY;
        int x1 = shaded ? this.originX + this.insetSize : this.originX;
        Box box = new Box(this.cursorSprite2);

        for (int i = 0; i < this.rows + 1; ++i) {
            for (int j = 0; j < this.columns + 1; ++j) {
                // cellFlags2 is indexed [column][row] over corner points, so it needs at least
                // (columns + 1) x (rows + 1) entries. A value of 0 draws nothing. Value v uses
                // frame v - 1 in plain mode and frame v + 14 in shaded mode, so v = 1 maps to
                // frame 0 or frame 15.
                if (this.cellFlags2[j][i] > 0) {
                    if (shaded) {
                        this.cursorSprite2.setFrame(this.cellFlags2[j][i] + 14);
                    } else {
                        this.cursorSprite2.setFrame(this.cellFlags2[j][i] - 1);
                    }
                    box.setX(x1);
                    box.setY(y1);
                    if (Game.intersects(box.getBounds(), clip)) {
                        box.paint(0, 0, graphics);
                    }
                }
                x1 += this.tileWidth;
            }
            x1 = shaded ? this.originX + this.insetSize : this.originX;
            y1 += this.tileHeight;
        }
    }

    private final void drawTopBar(int x, int y) {
        // The shaded bars are the normal bar positions moved by insetSize. Each drawer sets its
        // own frame on the shared cursorSprite2 before painting.
        int x1 = x + this.insetSize;
        int y1 = y + this.insetSize;

        if (altLayout) {
            Box box = new Box(this.cursorSprite2);
            this.cursorSprite2.setFrame(26);
            int end = x1 + (this.tileWidth - this.lineHeight);
            box.setY(y1);
            for (; x1 < end; x1 += this.lineHeight) {
                box.setX(x1);
                box.paint(0, 0, graphics);
            }
        } else {
            graphics.setColor(colLimits[0], colLimits[1], colLimits[2]);
            graphics.fillRect(x1, y1, this.tileWidth - this.lineHeight, this.lineHeight);

            graphics.setColor(colorOutline[0], colorOutline[1], colorOutline[2]);
            graphics.drawLine(x1, y1, x1 + this.tileWidth - this.lineHeight, y1);
            graphics.drawLine(x1, y1 + this.lineHeight - 1, x1 + this.tileWidth - this.lineHeight, y1 + this.lineHeight - 1);
        }
    }

    private final void drawLeftBar(int x, int y) {
        int x1 = x + this.insetSize;
        int y1 = y + this.insetSize;

        if (altLayout) {
            Box box = new Box(this.cursorSprite2);
            this.cursorSprite2.setFrame(17);
            int end = y1 + (this.tileHeight - this.lineHeight);
            box.setX(x1);
            for (; y1 < end; y1 += this.lineHeight) {
                box.setY(y1);
                box.paint(0, 0, graphics);
            }
        } else {
            graphics.setColor(colorEdgeC[0], colorEdgeC[1], colorEdgeC[2]);
            graphics.fillRect(x1, y1, this.lineHeight, this.tileWidth - this.lineHeight);

            graphics.setColor(colorOutline[0], colorOutline[1], colorOutline[2]);
            graphics.drawLine(x1, y1, x1, y1 + this.tileWidth - this.lineHeight);
            graphics.drawLine(x1 + this.lineHeight - 1, y1, x1 + this.lineHeight - 1, y1 + this.tileWidth - this.lineHeight);
        }
    }

    public final void setup() {
        PuzzleBoard board = this;
        getAddledImage();
        backBuffer = getScaledBackground();
        // graphics is static and is created only on the first setup. Later calls keep drawing
        // through that same Graphics.
        if (graphics == null) {
            graphics = getScaledBackground().getGraphics();
        }
        this.backSprite = new Sprite(backBuffer);
        if (useCompactLayout) {
            this.loadSprites();
        } else {
            Image blocks = getBlocksImage();
            this.sprites = new Sprite[13];

            for (int i = 0; i < 4; ++i) {
                this.sprites[i] = new Sprite(blocks, tileWidth * i, 0, tileWidth, tileHeight, 2, 16, 127);
            }
            for (int i = 0; i < 2; ++i) {
                this.sprites[i + 4] = new Sprite(blocks, tileWidth * i, tileHeight << 1, tileWidth, tileHeight, 2, 16, 127);
            }

            // Slot 5 is rebuilt here with the shorter constructor, replacing what the loop above
            // gave it. Slot 12 below attaches frame 0 of this new sprite, so this line must come
            // before it.
            this.sprites[5] = new Sprite(blocks, tileWidth, tileHeight << 1, tileWidth, tileHeight, 2);
            this.sprites[5].setFrameDelay(2);
            this.sprites[6] = new Sprite((byte)0);
            this.sprites[7] = new Sprite(blocks, tileWidth, tileHeight * 3, tileWidth, tileHeight, 1);
            this.sprites[8] = new Sprite(blocks, 0, tileHeight * 3, tileWidth, tileHeight, 1);
            this.sprites[8].attach(new Label());

            // sprites[10] gets a third frame only when sizeClass is above 8.
            int frames = BaseCanvas2.sizeClass > 8 ? 3 : 2;
            this.sprites[9] = new Sprite(blocks, tileWidth << 1, tileHeight * 3, tileWidth, tileHeight, 2, 16, 127);
            this.sprites[10] = new Sprite(blocks, tileWidth * 3, tileHeight << 1, tileWidth, tileHeight, frames, 16, 127);
            this.sprites[10].setFrameDelay(2);
            this.sprites[11] = new Sprite(blocks, 0, 4 * tileHeight, tileWidth, tileHeight, 1);
            // Attaches frame 0 of sprites[9], so sprites[9] must already be built.
            this.sprites[11].attach(this.sprites[9].getFrame(0));
            this.sprites[12] = new Sprite(blocks, tileWidth, 4 * tileHeight, tileWidth, tileHeight, 1);
            this.sprites[12].attach(this.sprites[5].getFrame(0));
        }
        Image tiles = tileImage;
        this.cellSprites = new Sprite[13];

        // Only sizeClass 8, 12, 18, 24 and 36 fill slots here. Other values leave every slot null.
        // Slots 6, 11 and 12 are never set, and size 8 leaves slots 7 to 10 null.
        switch (BaseCanvas2.sizeClass) {
            case 8:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite((byte)0);
                }
                break;
            case 12: {
                Sprite strip = new Sprite(tiles, cellSizeA, cellSizeB, buttonGap, buttonSize, 6, 15, 3);
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(strip.getFrame(i));
                }
                this.cellSprites[9] = new Sprite(tiles, cellSizeA + buttonGap * 3, cellSizeB, buttonGap, buttonSize, 1);
                this.cellSprites[10] = new Sprite(tiles, cellSizeA + buttonGap * 3, cellSizeB - buttonSize, buttonGap, buttonSize, 1);
                // Slot 8 is the same Sprite object as slot 4, so any frame or state change on one
                // shows on the other.
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellSizeA + buttonGap * 3, cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                break;
            }
            case 18:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(tiles, cellSizeA + buttonGap * i, cellSizeB, buttonGap, buttonSize, 1);
                }
                this.cellSprites[9] = new Sprite(tiles, cellSizeA + buttonGap * 3, cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                this.cellSprites[10] = new Sprite(tiles, cellSizeA + (buttonGap << 2), cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellSizeA + buttonGap * 5, cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                break;
            case 24:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(tiles, cellSizeA + buttonGap * i, cellSizeB, buttonGap, buttonSize, 1);
                }
                this.cellSprites[9] = new Sprite(tiles, cellSizeA + buttonGap * 6, cellSizeB, buttonGap, buttonSize, 1);
                this.cellSprites[10] = new Sprite(tiles, cellSizeA + (buttonGap << 2), cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellSizeA + buttonGap * 5, cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                break;
            case 36:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(tiles, cellSizeA + buttonGap * i, cellSizeB, buttonGap, buttonSize, 1);
                }
                this.cellSprites[9] = new Sprite(tiles, cellSizeA + buttonGap * 3, cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                this.cellSprites[10] = new Sprite(tiles, cellSizeA + (buttonGap << 2), cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellSizeA + buttonGap * 5, cellSizeB + buttonSize, buttonGap, buttonSize, 1);
                break;
            default:
                break;
        }
        // Every bar and grid drawer paints with cursorSprite2, so none of them may run before
        // setup has reached this line.
        this.cursorSprite2 = new Sprite(tileImage, 0, screenWidth, lineHeight, lineHeight, 30);
        this.emptySprite = new Sprite(tileImage, bevelSize, 0, tileWidth, tileWidth, 1);

        this.floorSprite = new Sprite(tileImage, 0, 0, tileWidth, tileWidth, 4);
        this.boardSprite = new Sprite(tileImage, 0, boardOffsetX, tileWidth, tileWidth, 4);
        this.floorSprite.setFrameDelay(2);
        this.floorSprite.setPlayMode(1);
        this.boardSprite.setFrameDelay(2);
        this.boardSprite.setPlayMode(1);
        this.coinSprite = new Sprite(tileImage, screenHeight, borderSize, buttonW, boardOffsetY, 2);
        this.cursorSprite = new Sprite(tileImage, boardPadding, boardPixelH, boardHeightPx, colorEdge, 3, 16, 127);
        this.cancelSprite = new Sprite(tileImage, colorLock, colorError, colorMarker, colorGlow, 2, 16, 127);
        this.pieceSprite = new Sprite(getPieceImage(), 0, 0, tileWidth, tileHeight, 4, 15, 2);
        this.pieceSprite.setFrameDelay(2);
        if (useCompactLayout) {
            this.resumeSprite = new Sprite(tileImage, colorGrid, colorText, currentLevel, colorLight_, 2);
            this.boltSprite = new Sprite(tileImage, ghostX, ghostY, bestMoves, colorOverlay, 2, 16, 127);
        }
        Context context = new Context(board.fontBold, board.buttonUp, "$25", null);
        this.arrowSprite = new Sprite(context);
        PuzzleBoard boardInit = board;
        board.boardLayer = new Box(boardInit.backSprite);
        // Centres the backdrop horizontally on the display and pins it to the top.
        boardInit.boardLayer.position[0] = AppController.displayWidth / 2;
        boardInit.boardLayer.setY(0);
        boardInit.boardLayer.layer = 10;
        boardInit.addLayer(boardInit.boardLayer);
        boardInit.grid = new Area();
        boardInit.addLayer(boardInit.grid);
        boardInit.backButton = new Box(boardInit.emptySprite);
        boardInit.backButton.layer = 100;
        boardInit.backButton.attributes[2] = 512;
        boardInit.grid.add(boardInit.backButton);
        boardInit.activePieces = new Vector();
        boardInit.initLabels();
        // Any exception, including a missing stream, lands in the catch block and resets the ints
        // and the flag. dataBuffer and headerBytes are not cleared there, so they may keep bytes
        // from a partial read.
        try {
            PuzzleBoard target = this;
            DataInputStream stream;
            (stream = AppController.openStream("addled_data")).read(target.dataBuffer, 0, target.dataBuffer.length);
            target.bestScore2 = stream.readInt();
            target.bestLines = stream.readInt();
            target.score = stream.readInt();
            target.bestScore = stream.readInt();
            stream.read(target.headerBytes, 0, target.headerBytes.length);
            target.debugLogging = stream.readBoolean();
            // The saved score packs two values as level * 10 + time, so 47 gives bestLevel 4 and
            // bestTime 7. Integer division truncates toward zero, so a negative score such as -13
            // gives -1 and -3.
            target.bestLevel = target.score / 10;
            target.bestTime = target.score - target.bestLevel * 10;
            // Rounds bestLines up to the next value ending in 9: 23 becomes 29, 30 becomes 39, and
            // 9 stays 9. A stored 0 also becomes 9, which matches the default in the catch block.
            target.bestLines = target.bestLines / 10 * 10 + 9;
            stream.close();
        } catch (Exception e) {
            // Defaults when no saved data can be read.
            bestLines = 9;
            bestScore2 = 0;
            bestTime = 0;
            bestLevel = 0;
            score = 0;
            bestScore = 0;
            debugLogging = true;
        }
        this.createButtons();
    }

    /**
     * Releases every non-null piece and the optional dirtyRegions. pieceGrid is indexed
     * [column][row] and must cover columns x rows.
     */
    private final void releaseAll() {
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                if (this.pieceGrid[col][row] != null) {
                    this.pieceGrid[col][row].release();
                }
            }
        }

        if (this.dirtyRegions != null) {
            this.dirtyRegions.release();
        }
    }

    /**
     * Mirror of releaseAll. It visits the same cells in the same order so each released object is
     * reloaded.
     */
    private final void reloadAll() {
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                if (this.pieceGrid[col][row] != null) {
                    this.pieceGrid[col][row].reload();
                }
            }
        }

        if (this.dirtyRegions != null) {
            this.dirtyRegions.reload();
        }
    }
}
