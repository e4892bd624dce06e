import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleBoard extends BaseCanvas2 implements Updatable {
    private static int combo;
    private static Sprite backgroundSprite;
    private static Sprite bombSprite;
    private static Sprite effectSprites;
    private static Image tileImage;
    private static Sprite doorSprite;
    private static boolean altLayout = true;
    public static boolean useCompactLayout = true;
    private int[] clipRect;
    private int cellPixelH;
    private int cellPixelW;
    private int cellGap;
    private int cellInset;
    private int gridTop;
    private int gridLeft;
    private int cellSize;
    private int pendingScore;
    private int score;
    private int bestScore2;
    private int bestScore;
    private static Random random;
    private int rows;
    private int columns;
    private int centerX;
    private int gameState;
    private int originX;
    private int originY;
    private Sprite pieceSprite;
    private Sprite coinSprite;
    private Sprite[] cellSprites;
    private static boolean active = true;
    private static int[] frameColor;
    private static int[] shadowColor;
    private static int[] backgroundColor;
    private static int[] highlightColor;
    private static int[][] palette = {{158, 244, 104}, {222, 235, 129}, {254, 190, 190}, {255, 165, 53}, {2, 165, 247}, {227, 214, 63}, {0, 0, 0}, {149, 145, 111}, {2, 119, 247}, {163, 232, 138}, {146, 146, 146}};
    private static int[][] paletteSecondary = {{84, 178, 43}, {227, 218, 51}, {238, 121, 121}, {255, 112, 0}, {2, 119, 247}, {232, 44, 30}, {0, 0, 0}, {87, 33, 4}, {2, 165, 247}, {43, 139, 39}, {39, 39, 39}};
    public static int tileWidth;
    public static int tileHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int marginX;
    private static int borderSize;
    private static int boardOffsetY;
    private static int boardWidth;
    private static int boardPixelH;
    private static int boardHeightPx;
    private static int buttonOffset;
    private static int colorGlow;
    private static int edgeOffset;
    private static int boardSize;
    private static int borderWidth;
    private static int headerHeight;
    private static int hintX;
    private static int layoutY;
    private static int dirtyPad;
    private static int labelYBottom;
    private static int counterX;
    private Area buttonGroup;
    private Area firstMove;
    private int[][] cellFlags;
    private int[][] cellKinds;
    private Box activeSprite;
    private Box heldPiece;
    private Box leftArrow;
    private Palette fontBold = defaultStyle;
    private Layout buttonLeft = new Layout(-1, 3, 0, Game.width);
    private Layout buttonRight = new Layout(-1, 3, 1, Game.width);
    private Layout buttonUp = new Layout(-1, 3, 2, Game.width);
    private Palette fontSmall = defaultStyle;
    private Layout buttonDown = new Layout(-1, 3, 2, Game.width);
    private Context appRef;
    private static Graphics graphics;
    private boolean debugLogging;

    private final void layoutBoard(int size) {
        cellSize = size;
        // Integer division, so cells are square and any remainder is lost. For example, size 120
        // on a 6x4 board gives 20 px cells and a gap of 4.
        cellPixelW = (int) ((cellSize / Math.max(columns, rows)));
        cellPixelH = (int) ((cellSize / Math.max(columns, rows)));
        cellGap = cellPixelW / 5;
        cellInset = cellGap;
        gridLeft = (Game.width - size) / 2;
        int actuallength2 = (cellPixelW * columns + cellInset);
        // This centres the space actually used. With Game.width 176 and size 120, gridLeft is 28;
        // the used width is 20*6+4 = 124, so gridLeft becomes 28 + (120-124)/2 = 26.
        gridLeft += (size - actuallength2) / 2;
        gridTop = headerHeight;
        actuallength2 = (cellPixelH * rows + cellInset);
        gridTop += (boardSize - actuallength2) / 2;
        drawRegion((Game.width - boardSize - (borderWidth << 1)) / 2 - 2, (headerHeight - borderWidth) - 2, boardSize + (borderWidth << 1) + 4, boardSize + (borderWidth << 1) + 4);
        // drawRegion's default branch returns with the clip still narrowed to the frame. Reset it
        // here, or drawGrid would be clipped.
        graphics.setClip(0, 0, Game.width, Game.height);
        // Empty cells (type 0) are painted first, then borders, then coloured cells last so they
        // sit on top.
        drawGrid(true);
        int y = gridTop;
        int x = gridLeft;

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                // cellFlags is indexed [col][row]. Only the low four bits go to drawBorders.
                drawBorders(x, y, cellFlags[col][row] & 15, false, true);
                x += cellPixelW;
            }

            y += cellPixelH;
            x = gridLeft;
        }

        drawGrid(false);
    }

    private final int computeHintCost() {
        int total = Game.toFixed(300);
        bestScore2 = 0;

        // Levels 0 through 300 are counted. This overwrites bestScore2 as a side effect.
        for (int level = 0; level <= 300; ++level) {
            if (isBitSetPending(level)) {
                ++bestScore2;
            }
        }

        // Fixed-point share of levels done, times priceUnit*100. For example, 150 levels done
        // gives 150/300 = 0.5, so the cost is 50*priceUnit.
        return Game.fromFixed(Game.fixedMul(Game.fixedDiv(Game.toFixed(bestScore2), total), Game.priceUnit * 100));
    }

    private final int countSolvable() {
        bestScore2 = 0;

        for (int level = 0; level <= 300; ++level) {
            if (isBitSetPending(level)) {
                ++bestScore2;
            }
        }

        return bestScore2;
    }

    private final void showNoCashDialog() {
        // Set gameState before clearTopArea, because drawRegion picks its background by gameState.
        // States 13 to 15 get the decorated background.
        gameState = 14;
        clearTopArea();
        activeSprite.deactivate();
        buttonGroup.deactivate();
        showMessage(2, "");
        showMessage(5, "ok");
        showTitle(super.strings.get("M_NOT_ENOUGH_CASH_FOR_HINT"));
    }

    private final void showHintConfirm() {
        gameState = 13;
        clearTopArea();
        activeSprite.deactivate();
        buttonGroup.deactivate();
        showMessage(2, super.strings.get("G_NO"));
        showMessage(5, super.strings.get("G_YES"));
        showTitle(super.strings.get("M_HINT_CONFIRMATION"));
    }

    private final void showHintActivated() {
        gameState = 15;
        clearTopArea();
        activeSprite.deactivate();
        buttonGroup.deactivate();
        showMessage(2, "");
        showMessage(5, "ok");
        String message = super.strings.get("G_LEVEL");
        // score is zero-based, so the shown level is score+1. bestScore is shown as the remaining
        // cash.
        message = (new StringBuffer()).append(message).append(" ").append(this.score + 1).toString();
        message = (new StringBuffer()).append(message).append(" \n ").toString();
        message = (new StringBuffer()).append(message).append(super.strings.get("M_HINT_ACTIVATED")).toString();
        message = (new StringBuffer()).append(message).append(" \n ").toString();
        message = (new StringBuffer()).append(message).append(super.strings.get("M_CASH_REMAINING")).toString();
        message = (new StringBuffer()).append(message).append(": $").append(bestScore).toString();
        showTitle(message);
    }

    private final void drawLevelScreen() {
        pendingScore = 0;
        // The reward is 25 per wall-type cell and is counted only when neither bit is set for this
        // level; otherwise it stays 0. Eight wall cells give $200.
        if (!isBitSetPending(this.score) && !isBitSetSaved(this.score)) {
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < columns; ++col) {
                    if (isWallType(getCellType(col, row))) {
                        pendingScore += 25;
                    }
                }
            }
        }

        drawRegion(0, 0, Game.width, Game.height);
        (new Context(fontBold, buttonUp, (new StringBuffer()).append(super.strings.getOrDefault("M_LEVEL", "LEVEL")).append(" ").append(this.score + 1).toString(), null)).draw(graphics, centerX / 2, hintX);
        (new Context(fontBold, buttonLeft, (new StringBuffer()).append(countSolvable()).append("/").append(300).toString(), null)).draw(graphics, counterX, hintX);
        (new Context(fontBold, buttonRight, (new StringBuffer()).append("$").append(bestScore).toString(), null)).draw(graphics, Game.width - counterX, hintX);
        activeSprite = new Box(coinSprite);
        // Frame 0 marks a level whose pending bit is set; frame 1 is used otherwise.
        if (isBitSetPending(score)) {
            coinSprite.setFrame(0);
        } else {
            coinSprite.setFrame(1);
        }

        coinSprite.refresh();
        drawBox(activeSprite);
        activeSprite.activate();
        String title;
        // Title bands use the zero-based score, so "the basics" covers the first three levels (0
        // to 2).
        if (score <= 2) {
            title = super.strings.getOrDefault("M_BASICS", "the basics");
        } else if (score <= 5) {
            title = super.strings.getOrDefault("M_MATCH_THREE", "the basics - match three");
        } else if (score <= 9) {
            title = super.strings.getOrDefault("M_BASICS_TELEPORTS", "the basics - teleports");
        } else if (score <= 14) {
            title = super.strings.getOrDefault("M_FIRE", "the basics - fire");
        } else if (score <= 19) {
            title = super.strings.getOrDefault("M_ICE", "the basics - ice");
        } else if (score <= 24) {
            title = super.strings.getOrDefault("M_PLANTS", "the basics - plants");
        } else if (score <= 29) {
            title = super.strings.getOrDefault("M_WIND", "the basics - wind");
        } else if (score <= 34) {
            title = super.strings.getOrDefault("M_FIRE_VS_ICE", "fire vs ice");
        } else if (score <= 39) {
            title = super.strings.getOrDefault("M_WIND_VS_PLANTS", "wind vs plants");
        } else if (score <= 44) {
            title = super.strings.getOrDefault("M_PLANTS_VS_FIRE", "plants vs fire");
        } else if (score <= 49) {
            title = super.strings.getOrDefault("M_WIND_VS_ICE", "wind vs ice");
        } else if (score <= 54) {
            title = super.strings.getOrDefault("M_ICE_VS_PLANTS", "ice vs plants");
        } else if (score <= 59) {
            title = super.strings.getOrDefault("M_FIRE_VS_WIND", "fire vs wind");
        } else if (score <= 119) {
            title = super.strings.getOrDefault("M_DIF_ONE", "amateur gold-digger");
        } else if (score <= 169) {
            title = super.strings.getOrDefault("M_DIF_TWO", "seasoned time-traveller");
        } else if (score <= 219) {
            title = super.strings.getOrDefault("M_DIF_THREE", "famous treasure-hunter");
        } else if (score <= 239) {
            title = super.strings.getOrDefault("M_TRICKSTERS", "tricksters");
        } else if (score <= 279) {
            title = super.strings.getOrDefault("M_TOUGHIES", "toughies");
        } else {
            title = super.strings.getOrDefault("M_CHAOS", "chaos");
        }

        (new Context(fontSmall, buttonDown, title, null)).draw(graphics, centerX / 2, dirtyPad);
        Context label;
        if (isBitSetSaved(score)) {
            label = new Context(fontBold, buttonDown, super.strings.get("M_HINT_ACTIVE"), null);
        } else if (!isBitSetPending(score)) {
            label = new Context(fontBold, buttonDown, (new StringBuffer()).append(super.strings.get("M_REWARD")).append(": $").append(pendingScore).toString(), null);
        } else {
            label = new Context(fontBold, buttonDown, super.strings.get("M_DONE"), null);
        }

        // The reward or status line is drawn only if it, plus half a line of spacing, ends above
        // the top of firstMove's bounds.
        if (labelYBottom + BaseCanvas2.lineHeight + (BaseCanvas2.lineHeight / 2) + (BaseCanvas2.lineHeight / 2) < firstMove.getBounds()[1]) {
            label.draw(graphics, centerX / 2, labelYBottom + BaseCanvas2.lineHeight + (BaseCanvas2.lineHeight / 2));
        }

        // The hint key is offered only with debugLogging on and neither bit set for this level.
        if (debugLogging && !isBitSetSaved(score) && !isBitSetPending(score)) {
            showMessage(2, super.strings.getOrDefault("M_HINT", "hint"));
        }

        // Skip is offered only for levels whose pending bit is set.
        if (isBitSetPending(score)) {
            showMessage(5, super.strings.getOrDefault("M_SKIP", "skip"));
        }
    }

    private final void clearTopArea() {
        drawRegion(0, 0, Game.width, Game.height - buttonOffset);
    }

    private final void drawRegion(int left, int top, int width, int height) {
        switch (gameState) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 14:
            case 15: {
                graphics.setClip(left, top, width, height);
                // Fixed seeds make the random decorations come out the same on every redraw.
                random.setSeed(0L);
                int[] clip = new int[]{left, top, width, height};
                Box box = new Box(backgroundSprite);
                box.setX(0);
                box.setY(0);

                while (box.getPosition()[1] < Game.height) {
                    while (box.getPosition()[0] < Game.width) {
                        backgroundSprite.setFrame(randomBelow(3));
                        if (Game.intersects(box.getPosition(), clip)) {
                            box.draw(0, 0, graphics);
                        }

                        box.position[0] += tileWidth;
                    }

                    box.setX(0);
                    box.position[1] += tileHeight;
                }

                // This seed also drives the 2x2 effect pass below, which is not reseeded. The
                // number of randomBelow calls made here therefore decides where the effects land.
                random.setSeed(5L);
                int decorX = 0;
                int decorY = 0;
                box.setX(0);
                box.setY(0);

                for (; decorY < Game.height; decorY += tileHeight) {
                    while (decorX < Game.width) {
                        if (randomBelow(4) == 0) {
                            bombSprite.setFrame(randomBelow(6));
                            box.setSprite(bombSprite);
                            box.setX(decorX);
                            box.setY(decorY);
                            if (Game.intersects(box.getPosition(), clip)) {
                                box.draw(0, 0, graphics);
                            }

                            decorX += tileWidth;
                            continue;
                        }

                        decorX += tileWidth;
                    }

                    decorX = 0;
                }

                if (useCompactLayout) {
                    Box groundBox = new Box(backgroundSprite);
                    box.setSprite(effectSprites);
                    box.setX(0);
                    box.setY(0);
                    int effectX = 0;

                    for (int effectY = 0; effectY < Game.height; effectY += (tileHeight << 1)) {
                        while (effectX < Game.width) {
                            if (randomBelow(8) == 0) {
                                box.setX(effectX);
                                box.setY(effectY);
                                if (Game.intersects(box.getPosition(), clip)) {
                                    backgroundSprite.setFrame(randomBelow(3));
                                    groundBox.setX(effectX);
                                    groundBox.setY(effectY);
                                    groundBox.draw(0, 0, graphics);
                                    groundBox.draw(tileWidth, 0, graphics);
                                    groundBox.draw(0, tileHeight, graphics);
                                    groundBox.draw(tileWidth, tileHeight, graphics);
                                    effectSprites.setFrame(randomBelow(2));
                                    box.draw(0, 0, graphics);
                                } else {
                                    // Draw nothing, but consume the same random values.
                                    randomBelow(3);
                                    randomBelow(2);
                                }

                                effectX += (tileWidth << 1);
                                effectY += (tileHeight << 1);
                                continue;
                            }

                            effectX += tileWidth;
                        }

                        effectX = 0;
                    }
                }

                graphics.setClip(0, 0, Game.width, Game.height);
                return;
            }
            default: {
                graphics.setClip(left, top, width, height);
                Box box = new Box(pieceSprite);
                if (useCompactLayout) {
                    box.setSprite(doorSprite);
                }

                int[] bounds = pieceSprite.getBounds();
                int[] clip = new int[]{left, top, width, height};
                int stepX = bounds[2];
                int stepY = bounds[3];
                int tileY = originY + edgeOffset;
                int tileX = originX + edgeOffset;

                // Step back by whole tiles until at or before the top-left edge, so the tiling
                // stays aligned to the origin while covering the screen from 0.
                for (; tileY > 0; tileY -= tileHeight) {
                }

                for (; tileX > 0; tileX -= tileWidth) {
                }

                for (; tileY < Game.height; tileY += stepY) {
                    for (int cellX = tileX; cellX < Game.width; cellX += stepX) {
                        // Seeding by position keeps each floor tile's frame stable between redraws.
                        Game.seedRandom(cellX + tileY);
                        box.setX(cellX);
                        box.setY(tileY);
                        box.sprite.setFrame(Game.randomInt(3));
                        if (Game.intersects(box.getPosition(), clip)) {
                            box.draw(0, 0, graphics);
                        }
                    }
                }

                // Unlike the decorated branch, this one returns with the clip still set to the
                // requested region. Callers reset it themselves.
                return;
            }
        }
    }

    private final void drawGrid(boolean background) {
        int x = gridLeft;
        int y = gridTop;
        int[] rgbTmp = new int[3];
        rgbTmp[0] = 20;
        rgbTmp[1] = 20;
        rgbTmp[2] = 20;
        Box last = new Box();

        for (int pieceColor = 0; pieceColor < rows; ++pieceColor) {
            for (int cellCol = 0; cellCol < columns; ++cellCol) {
                int cellType = getCellType(cellCol, pieceColor);
                // Types 1 to 6 and 8 to 11 are coloured fills indexed by cellType-1 into the
                // 11-entry palettes. Type 7 is never filled here.
                if ((cellType > 0 && cellType < 7 || cellType == 10 || cellType == 11 || cellType == 8 || cellType == 9) && !background) {
                    graphics.setColor(paletteSecondary[cellType - 1][0], paletteSecondary[cellType - 1][1], paletteSecondary[cellType - 1][2]);
                    graphics.fillRect(x, y, cellPixelW, cellPixelH);
                    graphics.setColor(palette[cellType - 1][0], palette[cellType - 1][1], palette[cellType - 1][2]);
                    graphics.fillRect(x + cellInset, y + cellInset, cellPixelW - (cellInset << 1), cellPixelH - (cellInset << 1));
                    int[] lightColor;
                    // Bevel edges and icons are drawn only when the board is laid out at full
                    // boardSize.
                    if (cellSize == boardSize) {
                        graphics.drawLine(x + 1, y, x + cellPixelW - 2, y);
                        graphics.drawLine(x, y + 1, x, y + cellPixelW - 2);
                        // Each shiftColor call applies the 20,20,20 offset once more, giving two
                        // shades for the inner and outer edges.
                        lightColor = Game.shiftColor(paletteSecondary[cellType - 1], rgbTmp);
                        graphics.setColor(lightColor[0], lightColor[1], lightColor[2]);
                        graphics.drawLine(x + cellInset, y + cellInset, x + cellPixelW - cellInset - 2, y + cellInset);
                        graphics.drawLine(x + cellInset, y + cellInset, x + cellInset, y + cellPixelH - cellInset - 2);
                        lightColor = Game.shiftColor(lightColor, rgbTmp);
                        graphics.setColor(lightColor[0], lightColor[1], lightColor[2]);
                        graphics.drawLine(x + cellPixelW - 1, y + 1, x + cellPixelW - 1, y + cellPixelW - 2);
                        graphics.drawLine(x + 1, y + cellPixelW - 1, x + cellPixelW - 2, y + cellPixelW - 1);
                        // Icons are drawn only when lineHeight is above 8, and centred in the
                        // cell.
                        if (BaseCanvas2.lineHeight > 8) {
                            last.setSprite(cellSprites[cellType - 1]);
                            last.position[0] = x + cellPixelW / 2;
                            last.position[1] = y + cellPixelH / 2;
                            last.draw(0, 0, graphics);
                        }
                    }
                } else if (cellType == 0 && background) {
                    graphics.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
                    graphics.fillRect(x, y, cellPixelW, cellPixelH);
                    int[] lightColor;
                    if (cellSize == boardSize && cellSize == boardSize) {
                        lightColor = Game.shiftColor(backgroundColor, rgbTmp);
                        graphics.setColor(lightColor[0], lightColor[1], lightColor[2]);
                        // Horizontal stripes that darken towards the bottom of the screen.
                        for (int step = 0; step < cellPixelH - 1; step += 2) {
                            int mapForTmpBOut = y + step;
                            int mapForQZOut = mapForTmpBOut / 2;
                            int mapForQBOut = mapForTmpBOut / 4;
                            graphics.setColor(backgroundColor[0] - mapForQBOut < 0 ? 0 : backgroundColor[0] - mapForQBOut, backgroundColor[1] - mapForQBOut < 0 ? 0 : backgroundColor[1] - mapForQBOut, backgroundColor[2] - mapForQBOut < 0 ? 0 : backgroundColor[2] - mapForQBOut);
                            graphics.drawLine(x, mapForTmpBOut + 1, x + cellPixelW, mapForTmpBOut + 1);
                            graphics.setColor(backgroundColor[0] - mapForQZOut < 0 ? 0 : backgroundColor[0] - mapForQZOut, backgroundColor[1] - mapForQZOut < 0 ? 0 : backgroundColor[1] - mapForQZOut, backgroundColor[2] - mapForQZOut < 0 ? 0 : backgroundColor[2] - mapForQZOut);
                            graphics.drawLine(x, mapForTmpBOut, x + cellPixelW, mapForTmpBOut);
                        }
                    }
                }

                x += cellPixelW;
            }

            y += cellPixelH;
            x = gridLeft;
        }

    }

    private final void drawTiles(boolean drawFloor, int[] clip) {
        // A fixed seed gives the same piece frames on each call.
        Game.seedRandom(0);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        Box box = new Box();
        int cellType = originX + edgeOffset;
        int lastCol = originY + edgeOffset;
        // clipRect is reused as a one-tile rectangle for the intersection tests.
        clipRect[2] = tileWidth;
        clipRect[3] = tileHeight;

        for (int lastCell = 0; lastCell < rows; ++lastCell) {
            for (int flags = 0; flags < columns; ++flags) {
                int mapForQBOut = getCellType(flags, lastCell);
                clipRect[0] = cellType;
                clipRect[1] = lastCol;
                if (!Game.intersects(clip, clipRect)) {
                    if (drawFloor && Game.intersects(clip, clipRect)) {
                        if (!altLayout) {
                            drawBaseTile(box, cellType, lastCol);
                        } else {
                            drawCellTile(box, cellType, lastCol, flags, lastCell);
                        }
                    }
                } else if (mapForQBOut != 7 && drawFloor) {
                    if (!altLayout) {
                        drawBaseTile(box, cellType, lastCol);
                    } else {
                        drawCellTile(box, cellType, lastCol, flags, lastCell);
                    }
                } else if (mapForQBOut == 7 && (cellFlags[flags][lastCell] & 1024) != 0 && useCompactLayout) {
                    pieceSprite.setFrame(Game.randomInt(4));
                    box.setSprite(pieceSprite);
                    box.setX(cellType);
                    box.setY(lastCol);
                    box.draw(0, 0, graphics);
                }

                cellType += tileWidth;
            }

            lastCol += tileWidth;
            cellType = originX + edgeOffset;
        }
    }

    private final void drawBaseTile(Box box, int col, int lastCol) {
        box.setSprite(backgroundSprite);
        // Floor style changes every 10 levels and wraps at the sprite's frame count. With 3
        // frames, score 34 gives 3 % 3 = 0.
        backgroundSprite.setFrame(this.score / 10 % backgroundSprite.getFrames().length);
        box.setX(col);
        box.setY(lastCol);
        box.draw(0, 0, graphics);
    }

    private final void drawCellTile(Box box, int col, int lastCol, int pieceColor, int cellCol) {
        Sprite sprite = backgroundSprite;
        box.setSprite(sprite);
        box.setX(col);
        box.setY(lastCol);
        switch (cellKinds[pieceColor][cellCol]) {
            case 1:
            case 2:
            case 3:
                // Kinds 1 to 3 map straight to floor frames 0 to 2.
                sprite.setFrame(cellKinds[pieceColor][cellCol] - 1);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Kinds 4 to 12 put bomb frames 0 to 8 over a floor tile. The floor frame is the
                // first index mod 3, so it cycles across columns.
                backgroundSprite.setFrame(pieceColor % 3);
                box.setSprite(backgroundSprite);
                box.draw(0, 0, graphics);
                sprite = bombSprite;
                sprite.setFrame(cellKinds[pieceColor][cellCol] - 4);
                break;
            case 13:
            case 14:
                backgroundSprite.setFrame(pieceColor % 3);
                box.setSprite(backgroundSprite);
                box.draw(0, 0, graphics);
                // Kinds 13 and 14 cover a 2x2 block: floor goes under all four tiles, then the
                // effect is drawn a quarter tile to the right. Effect frame is 0 for kind 13 and 1
                // for kind 14.
                box.draw(tileWidth, 0, graphics);
                box.draw(0, tileHeight, graphics);
                box.draw(tileWidth, tileHeight, graphics);
                col += tileWidth / 4;
                sprite = effectSprites;
                sprite.setFrame(cellKinds[pieceColor][cellCol] - 13);
                break;
            case 15:
                // A full-width clip means a full redraw, where the owning marker cell paints this
                // area itself. Only partial redraws repaint it from here.
                if (graphics.getClipWidth() == Game.width) {
                    return;
                }

                // Part of a larger marker: draw it from the neighbouring cell that holds it.
                int xOfset = pieceColor;
                int yOfset = cellCol;
                if (pieceColor > 0 && isMarkerKind(cellKinds[pieceColor - 1][cellCol])) {
                    xOfset = pieceColor - 1;
                    col += -tileWidth;
                } else if (cellCol > 0 && isMarkerKind(cellKinds[pieceColor][cellCol - 1])) {
                    yOfset = cellCol - 1;
                    lastCol += -tileWidth;
                } else {
                    xOfset = pieceColor - 1;
                    col += -tileWidth;
                    yOfset = cellCol - 1;
                    lastCol += -tileWidth;
                }

                // Floor frame comes from the owner's first index mod 3, the same rule the owner
                // uses, so the repainted floor matches.
                backgroundSprite.setFrame(xOfset % 3);
                box.setSprite(backgroundSprite);
                box.draw(0, 0, graphics);
                col += tileWidth / 4;
                sprite = effectSprites;
                sprite.setFrame(cellKinds[xOfset][yOfset] - 13);
                break;
            default:
                // Kind 0 and any unlisted kind draw backgroundSprite with whatever frame it was
                // last set to.
                break;
        }

        box.setSprite(sprite);
        box.setX(col);
        box.setY(lastCol);
        box.draw(0, 0, graphics);
    }

    private static boolean isMarkerKind(int kind) {
        return kind == 13 || kind == 14;
    }
}
