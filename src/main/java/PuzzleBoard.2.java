import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Class with all needed data/logic for a GamePanel used in this game
 *
 */
public final class PuzzleBoard extends BaseCanvas2 implements Updatable {

	private static Image tileImage;
	public static boolean useCompactLayout = true;

	private static boolean active = true;
	private static int boardTop;
	private static int boardLeft;

	private static int rowOffsets[];
	private static int colOffsets[];
	private static int rowCursorBuf[];
	private static int rowLimits[];
	private static int colCursorBuf[];
	private static int colLimits[];
	private static int colorEdgeC[];
	// 158,244,104 Green
	// 222,235,129 Yellowish
	// 254,190,190 Light Red
	// 255,165,53  Orange
	// 2,165,247  Sky Blue
	// 227,214,63  Goldenish
	// 0,0,0  Black
	// 149,145,111 Brownish
	// 2,119,247   Strong Blue
	// 163,232,138   Light Green
	// 146,146,146 Grey
	private static int[][] palette = new int[][]{
		{158, 244, 104},
		{222, 235, 129},
		{254, 190, 190},
		{255, 165, 53},
		{2, 165, 247},
		{227, 214, 63},
		{0,0,0},
		{149, 145, 111},
		{2, 119, 247},
		{163, 232, 138},
		{146,146,146}
	};

	public static int tileWidth;						// width of one piece on board
	public static int tileHeight;						// height of one piece on board
	private static int boardOffsetX;
	private static int boardMarginX;

	private static int screenWidth;
	private static int screenHeight;
	private static int borderSize;
	private static int buttonW;
	private static int boardOffsetY;
	private static int boardMarginY;
	private static int boardPixelH;
	private static int boardHeightPx;
	private static int colorEdge;
	private static int colorWire;
	private static int buttonOffset;
	private static int colorLock;
	private static int colorError;
	private static int colorMarker;
	private static int colorGlow;
	private static int colorGrid;
	private static int colorText;
	private static int colorLight;
	private static int bestMoves;
	public static int hintCount;
	private static int cellSizeA;
	private static int cellSizeB;
	private static int buttonGap;
	private static int buttonSize;
	private static int marginSize;
	private static int fadeStart;
	private static int fadeEnd;
	private static int boardSize;

	private Sprite sprites[];

	private static Sprite effectSprites;
	private Sprite cursorSprite2;
	private Sprite boardSprite;
	private Box activeSprite;
	private Box boardLayer;
	private Box backButton;								// cursor box moved over the board
	private Box heldPiece;								// piece selected
	private Box hintTile;
	private Area grid;
	private Area buttonGroup;
	private Palette fontBold = defaultStyle;	// use default style
	private Layout buttonUp = new Layout(
			-1, 3, 2, Game.screenWidth);

	private int cellFlags[][];
	private int cellMarks[][];
	private Box[][] pieceGrid;							// [x][y] map piece to grid
	private int columns;								// number of columns
	private int rows;									// number of rows
	private int cursorCol;									// cursor column
	private int cursorRow;									// cursor row
	private int hintY;
	private int hintX2;
	private int pointerY;
	private int bottomBound;
	private byte[] headerBytes = new byte[38];						// one bit per level
	private int cellFlags3[][];							// new state per cell, 7 = unchanged

	private boolean autoSolve;
	private int animTimer;
	private int animFrames;

	private int score;
	private int lines;
	private int bestLines;
	private int bestTime;
	private int bestLevel;

	private boolean debugLogging;

	private int pendingScore;

	private int displayedCash;

	private int bestScore;

	private int gameState;							// status of current game

	private int pieceX;								// state to return to

	private long lastKeyTime = 0;			// to keep held keys from repeating right after a press

	// cheat code
	private String cheatSequence = "*7899533#";
	private String cheatInput = "";

	public final void keyPressed(int key) {
		int action = ((Game) super.canvas).getGameAction(key);
		lastKeyTime = System.currentTimeMillis();

		// cheat code | "*7899533#"
		switch (key) {
			case Canvas.KEY_POUND:
				cheatInput += "#";
				break;
			case Canvas.KEY_STAR:
				cheatInput += "*";
				break;
			case Canvas.KEY_NUM3:
				cheatInput += "3";
				break;
			case Canvas.KEY_NUM5:
				cheatInput += "5";
				break;
			case Canvas.KEY_NUM7:
				cheatInput += "7";
				break;
			case Canvas.KEY_NUM8:
				cheatInput += "8";
				break;
			case Canvas.KEY_NUM9:
				cheatInput += "9";
				break;
			default:
				cheatInput = "";
				break;
		}
		// Any key that does not extend a prefix of cheatSequence clears the buffer, and that key
		// is dropped too. After "*78", pressing "*" empties the buffer, so "*" must be pressed
		// again to restart.
		if (cheatInput.length() > 0 && !cheatInput.equals(cheatSequence.substring(0, cheatInput.length())))
		{
			cheatInput = "";
		}
		else if (cheatInput.length() == cheatSequence.length())
		{
			// success!
			Context alert = new Context(fontBold, buttonUp, "All Levels Unlocked!", null);
			Box alertSprite = new Box(Game.screenWidth / 2, Game.screenHeight / 2, new Sprite(alert));
			addChild(alertSprite);
			alertSprite.setLifetime((short) 48);
			// With bestLines 299 the tens digit can reach 299 / 10 = 29, so every level number
			// from 0 to 299 becomes selectable.
			bestLines = 299;
			// A failed save is ignored; the unlock then holds only until the game exits.
			try {
				saveState();
			} catch (Exception e) {
			}
			cheatInput = "";
		}

		// The cheat check does not consume the key, so it still reaches the handler for the
		// current state below.
		switch (gameState) {
			case 0:
				switch (action) {
					case Canvas.UP:
						moveCursor(Canvas.UP);
						break;
					case Canvas.LEFT:
						moveCursor(Canvas.LEFT);
						break;
					case Canvas.RIGHT:
						moveCursor(Canvas.RIGHT);
						break;
					case Canvas.DOWN:
						moveCursor(Canvas.DOWN);
						break;
					case 17:
					case 35:
						// After popUndoState the code falls into the FIRE branch and tries to pick
						// up whatever now sits under the cursor.
						popUndoState();
						// falls through to the selection check
					case Canvas.FIRE: {
						int type;
						// Cells of type 0 or 7 can never be picked up.
						if ((type = getCellType(cursorCol, cursorRow)) != 0 && type != 7) {
							selectTile(true);
							return;
						}
						break;
					}
					case 15:
					case 42:
						showResetDialog();
						return;
					default:
						break;
				}
				return;

			case 1:
				switch (action) {
					case Canvas.UP:
						return;
					case Canvas.LEFT:
						tryMoveLeft();
						return;
					case Canvas.RIGHT:
						tryMoveRight();
						break;
					case Canvas.DOWN:
						return;
					case Canvas.FIRE:
						resetSlots();
						setCellType(cursorCol, cursorRow, heldPiece.attributes[2]);
						pieceGrid[cursorCol][cursorRow] = heldPiece;
						setSavedArea(heldPiece.getBounds());
						heldPiece = null;
						// A dropped type 5 or 9 piece gets the 0x200 mark when the cell above is
						// neither 0 nor 7 and wall bit 0 is set. selectTile later copies that mark
						// onto the held piece as flag 512.
						if ((getCellType(cursorCol, cursorRow) == 5 || getCellType(cursorCol, cursorRow) == 9) &&
								cursorRow > 0 && getCellType(cursorCol, cursorRow - 1) != 0 && getCellType(cursorCol, cursorRow - 1) != 7 &&
								(getCellWallMask(cursorCol, cursorRow) & 1) > 0) {
							cellFlags[cursorCol][cursorRow] |= 0x0200;
						}
						resetLevelState();
						return;

					case 15:
					case 42:
						showResetDialog();
						return;
					case 17:
					case 35:
						popUndoState();
						return;
					default:
						break;
				}
				return;

			case 6:
				switch (action) {
					case Canvas.UP:
						// Up and down change the tens digit and only work once at least 10 levels
						// are unlocked. The tens digit wraps between 0 and bestLines / 10.
						if (bestLines < 10) break;
						bestLevel--;
						if (bestLevel < 0)
							bestLevel = (bestLines / 10);
						lines = getLevelNumber();
						returnToMenu();
						return;
					case Canvas.LEFT:
						bestTime--;
						// Left borrows from the tens digit, so level 30 steps back to 29.
						if (bestTime < 0) {
							bestTime = 9;
							bestLevel--;
							if (bestLevel < 0)
								bestLevel = (bestLines / 10);
						}
						lines = getLevelNumber();
						returnToMenu();
						return;
					case Canvas.RIGHT:
						bestTime++;
						// Right carries into the tens digit, so level 29 steps on to 30.
						if (bestTime == 10) {
							bestTime = 0;
							bestLevel++;
							if (bestLevel > (bestLines / 10))
								bestLevel = 0;
						}
						lines = getLevelNumber();
						returnToMenu();
						break;
					case Canvas.DOWN:
						if (bestLines < 10) break;
						bestLevel++;
						if (bestLevel > (bestLines / 10))
							bestLevel = 0;
						lines = getLevelNumber();
						returnToMenu();
						return;
					case Canvas.FIRE:
						try {
							saveState();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (activeSprite != null) {
							activeSprite.remove();
						}
						clearTopArea();
						gameState = 9;
						return;
					case 15:
					case 42:
						if (debugLogging) {
							// A hint is refused when the level's bit is already set in either
							// bitset.
							if (isBitSetSaved(score) || isBitSetPending(score))
								break;
							// 500 is the price that is taken off at confirmation in state 13.
							if (bestScore >= 500)
								showHintConfirm();
							else						// cannot afford hint
								showNoCashDialog();
							return;
						}
						break;
					case 17:
					case 35:
						if (isBitSetPending(score)) {
							advanceLevel();
							score = getLevelNumber();
							try {
								loadLevel(score);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
							drawLevelScreen();
							layoutBoard(boardSize);
							layoutButtons();
							return;
						}
						break;
					default:
						break;
				}
				return;

			case 10:
				hintTile.remove();
				return;

			case 11:				// confirm
				switch (action) {
					case 15:
					case 42:
						backButton.invalidate();
						if (heldPiece != null) {
							heldPiece.invalidate();
						}
						drawRegion(0, 0, Game.screenWidth, Game.screenHeight);
						drawFullClip();
						reloadAll();
						updateResetMenu();
						// pieceX holds the state that was active before the dialog opened.
						gameState = pieceX;
						return;
					case 17:
					case 35:	// yes
						if (heldPiece != null) {
							heldPiece.invalidate();
							heldPiece.remove();
							heldPiece = null;
						}
						releaseAll();
						createButtons();
						break;
					default:
						break;
				}
				return;
			case 12:
				switch (action) {
					case 15:
					case 42:
						gameState = pieceX;
						setFlag(1024, true);
						grid.setFlag(1024, true);
						grid.invalidate();
						switch (gameState) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								drawRegion(0, 0, Game.screenWidth, Game.screenHeight);
								drawFullClip();
								updateResetMenu();
								break;
							case 6:
								buttonGroup.applyTheme(AppController.theme);
								drawLevelScreen();
								layoutBoard(boardSize);
								return;
							case 7:
							case 8:
							case 9:
								drawLevelScreen();
								return;
							default:
								break;
						}
						return;
					case 17:
					case 35:
						super.canvas.exitGame();
						return;
					default:
						return;
				}

			case 13:
				switch (action) {
					case 15:
					case 42:
						createButtons();
						return;
					case 17:
					case 35:
						int nextHint = score;
						// Bits are stored high bit first: level n sets byte n / 8 with mask 128 >>
						// (n % 8). Level 13, for example, sets 0x04 in byte 1. The 38 bytes hold
						// 304 bits, enough for levels 0..299.
						headerBytes[nextHint / 8] |= (128 >> (nextHint - ((nextHint / 8) << 3)));
						bestScore -= 500;		// cost of a hint
						// Clamped so the cash never goes negative.
						if (bestScore < 0)
							bestScore = 0;
						try {
							saveState();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						showHintActivated();
						break;
					default:
						break;
				}
				return;

			case 14:
				createButtons();
				return;

			case 15:
				createButtons();
				return;

			case 16:
				// Pending score is credited to the cash before the completion screen is shown.
				displayedCash += pendingScore;
				pendingScore = 0;
				showLevelComplete();
				refreshScores();
				return;

			default:
				break;
		}
	}


	/**
	 * The tens digit comes from bestLevel and the ones digit from bestTime, so 3 and 7 give level
	 * 37.
	 */
	private final int getLevelNumber() {
		return bestLevel * 10 + bestTime;
	}

	/**
	 * repeat the move for direction keys that are held down
	 */
	private final void pollKeys() {
		// Holding a key repeats it only after 750 ms have passed since the last keyPressed.
		// moveCursor then switches to state 4, where polling does nothing, so each further repeat
		// waits for the state to change back.
		if ((System.currentTimeMillis() - lastKeyTime) < 750L) {		/* input is too fast */
			return;
		}

		switch (gameState) {
			case 0:
				if (((Game) super.canvas).isActionPressed(Canvas.UP)) {
					moveCursor(Canvas.UP);
					return;
				}
				if (((Game) super.canvas).isActionPressed(Canvas.DOWN)) {
					moveCursor(Canvas.DOWN);
					return;
				}
				if (((Game) super.canvas).isActionPressed(Canvas.LEFT)) {
					moveCursor(Canvas.LEFT);
					return;
				}
				if (((Game) super.canvas).isActionPressed(Canvas.RIGHT)) {
					moveCursor(Canvas.RIGHT);
				}
				break;
			case 1:
				if (((Game) super.canvas).isActionPressed(Canvas.LEFT)) {
					tryMoveLeft();
					return;
				}
				if (((Game) super.canvas).isActionPressed(Canvas.RIGHT)) {
					tryMoveRight();
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Move cursor x1 tile per unit in direction
	 *
	 * @param dir direction to move
	 */
	private final void moveCursor(final int dir) {
		// free what is in hand
		if (gameState == 1) {
			autoSolve = true;
			setCellType(cursorCol, cursorRow, 0);
			pieceGrid[cursorCol][cursorRow] = null;
		}
		Effect anim;
		if (dir == Canvas.LEFT || dir == Canvas.RIGHT) {
			final int scr = dir == Canvas.LEFT ? -1 : +1;
			cursorCol += scr;
			// The cursor wraps around: column -1 becomes columns-1, and column `columns` becomes
			// 0.
			if (cursorCol < 0)
				cursorCol = columns - 1;
			else if (cursorCol == columns)
				cursorCol = 0;
			anim = new Animation(backButton, 15);
			anim.setParam(3, scr);
			anim.setParam(905071, fadeStart);
			anim.setParam(905072, fadeEnd);
			anim.setParam(10220222, 0);
			anim.setParam(0, hintX2);
			anim.setParam(1, hintY);
			if (scr > 0) {
				// Moving right replaces param 0 with one tile past the box. Moving left replaces
				// param 1 with one tile before it. Param 4 is 7 when the move wrapped and 9
				// otherwise.
				anim.setParam(0, backButton.position[0] + tileWidth);
				if (cursorCol == 0) {
					anim.setParam(4, 7);	// scroll wrapping around
				} else {
					anim.setParam(4, 9);
				}
			} else {
				anim.setParam(1, backButton.position[0] - tileWidth);
				if (cursorCol == columns - 1) {
					anim.setParam(4, 7);	// scroll wrapping around
				} else {
					anim.setParam(4, 9);
				}
			}
		} else {
			final int scr = dir == Canvas.UP ? -1 : +1;
			cursorRow += scr;
			if (cursorRow < 0)
				cursorRow = rows - 1;
			else if (cursorRow == rows)
				cursorRow = 0;
			anim = new Animation(backButton, 16);
			anim.setParam(3, scr);
			anim.setParam(905071, fadeStart);
			anim.setParam(905072, fadeEnd);
			anim.setParam(10220222, 0);
			anim.setParam(0, bottomBound);
			anim.setParam(1, pointerY);
			if (scr > 0) {
				anim.setParam(0, backButton.position[1] + tileHeight);
				if (cursorRow == 0) {
					anim.setParam(4, 7);	// scroll wrapping around
				} else {
					anim.setParam(4, 9);
				}
			} else {
				anim.setParam(1, backButton.position[1] - tileHeight);
				if (cursorRow == rows - 1) {
					anim.setParam(4, 7);	// scroll wrapping around
				} else {
					anim.setParam(4, 9);
				}
			}
		}
		backButton.addEffect(anim);

		if (gameState == 1) {	// re-assign piece
			setCellType(cursorCol, cursorRow, heldPiece.attributes[2]);
			pieceGrid[cursorCol][cursorRow] = heldPiece;
		}

		/* wait for the cursor animation */
		gameState = 4;
		backButton.listener = this;
	}

	private final void selectTile(final boolean saveBlock) {
		updateCursor();
		backButton.invalidate();
		backButton.setSprite(boardSprite);
		// The 0x200 mark is read before the cell is emptied, because the emptied cell is then
		// treated as type 0 by the propagation rules.
		boolean isHidden = (cellFlags[cursorCol][cursorRow] & 0x200) > 0;
		heldPiece = pieceGrid[cursorCol][cursorRow];
		heldPiece.setFlag(512, isHidden);
		setCellType(cursorCol, cursorRow, 0);
		pieceGrid[cursorCol][cursorRow] = null;
		heldPiece.getBounds();
		gameState = 1;
	}

	/**
	 * Run the rules for each cell type and stamp the resulting states on the grid
	 *
	 * @return true if any cell changed state
	 */
	private final boolean propagateStates() {
		boolean bubblesFound = false, modStackFound = false, effFound = false, localStateChanged;
		resetSlots();
		// flush old effects
		for (int y = 0, x; y < rows; y++) {
			for (x = 0; x < columns; x++) {
				// 7 means "no change"; every cell starts each run as unchanged.
				cellFlags3[x][y] = 7;
			}
		}
		// for each cell (from bottom to top)
		for (int y = rows - 1, x; y >= 0; y--) {
			for (x = 0; x < columns; x++) {
				if (getCellType(x, y) == 13 &&
						!isBlockedBelow(x, y)) {
					cellFlags3[x][y] = 6;
					bubblesFound = true;
				}
				if (getCellType(x, y) == 6 ||
						cellFlags3[x][y] == 6 ||
						cellFlags3[x][y] == 14) {
					if (isBlockedBelow(x, y)) {
						cellFlags3[x][y] = 13;
						bubblesFound = true;
					} else if (y > 0 && isWallType(getCellType(x, y - 1))) {
						cellFlags3[x][y - 1] = 8;
						bubblesFound = true;
					} else if (y > 0 &&
							(getCellType(x, y - 1) == 10 ||
							getCellType(x, y - 1) == 12)) {
						cellFlags3[x][y - 1] = 14;
						bubblesFound = true;
					}
				}
			}
		}
		// scan cells for falling
		for (int y = 0, x; y < rows; y++) {
			for (x = 0; x < columns; x++) {
				int localType = getCellType(x, y);
				if ((localType == 5 || localType == 9) && y < rows - 1 &&
						(getCellType(x, y + 1) == 6 ||
							cellFlags3[x][y + 1] == 6 ||
							cellFlags3[x][y + 1] == 14)) {
					cellFlags3[x][y] = 0;
					modStackFound = true;
					if (cursorCol == x && cursorRow == y) {
						autoSolve = false;
					}
					continue;
				}
				if (localType == 5 && !isBlockedBelow(x, y)) {
					if (!isOpenEnd(x, y, false) && (cellFlags[x][y] & 0x0200) == 0 &&
							y > 0 &&
							getCellType(x, y - 1) != 0 &&
							getCellType(x, y - 1) != 7 &&
							getCellType(x, y - 1) != 11 &&
							!isLinkedPair(x, y - 1) &&
							(getCellWallMask(x, y) & 1) > 0) {
						cellFlags3[x][y] = 9;
						modStackFound = true;
						continue;
					}
				}
				if ((localType == 5 || localType == 9) &&
						(y == 0 || getCellType(x, y - 1) == 0 ||
							getCellType(x, y - 1) == 7 ||
							getCellType(x, y - 1) == 11 ||
							(getCellWallMask(x, y) & 1) == 0)) {
					cellFlags[x][y] &= ~0x0200;
					cellFlags3[x][y] = 7;
				} else if (localType == 9 && !isBlockedBelow(x, y)) {
					if (!isOpenEnd(x, y, false) && y > 0 && (cellFlags[x][y] & 0x0200) == 0 &&
							getCellType(x, y - 1) != 0 &&
							getCellType(x, y - 1) != 7 &&
							getCellType(x, y - 1) != 11 && !isLinkedPair(x, y - 1) &&
							(getCellWallMask(x, y) & 1) > 0) {
						cellFlags3[x][y] = 0;
						modStackFound = true;
						if (cursorCol == x && cursorRow == y) {
							autoSolve = false;
						}
					}
				}
			}
		}
		modStackFound = modStackFound == true ? true : bubblesFound;
		// updateCells() is always called, even when a change was already found. A true result from
		// it or from the earlier passes marks the board as changed.
		effFound = updateCells() == true ? true : modStackFound;
		for (int y = 0; y < cellFlags.length; y++) {
			System.arraycopy(cellFlags[y], 0, cellMarks[y], 0, cellFlags[y].length);
		}
		// write the new states into the copy
		for (int y = 0, x; y < rows; y++) {
			for (x = 0; x < columns; x++) {
				if (cellFlags3[x][y] == 15) {
					// In the copy a state sits in bits 4..7, so state 9 becomes 0x90. State 15 is
					// written as 10 (0xA0) instead.
					cellMarks[x][y] = 0xA0;
				} else if (cellFlags3[x][y] != 7) {
					cellMarks[x][y] = cellFlags3[x][y] << 4;
				}
			}
		}
		// links between neighbouring pieces, checked against the copy
		localStateChanged = false;
		{
			// For this block cellFlags points at the copy built above, so every lookup of
			// cellFlags here sees the newly stamped states instead of the current ones. The real
			// array is put back at the end of the block.
			int[][] buffer = cellFlags;
			cellFlags = cellMarks;
			for (int y = 0, x; y < rows; y++) {
				for (x = 0; x < columns; x++) {
					int localType;
					// && binds tighter than ||, so this matches any type 10 cell, or a type 12
					// cell only when its new state is 15.
					if ((localType = getCellType(x, y)) == 10 ||
							localType == 12 && cellFlags3[x][y] == 15) {
						Box piece = pieceGrid[x][y];
						if (cellFlags3[x][y] == 14 ||
								cellFlags3[x][y] == 12) {
							piece.setFlag(0x2000, false);
							piece.setFlag(0x8000, false);
						} else {
							boolean jump = false;
							// 0x8000 marks a link to the left neighbour (x-1) and 0x2000 a link to
							// the right one (x+1). 0x10/0x20 are raised when a link forms, and
							// 0x04/0x08 when it breaks.
							if (x > 0 &&
									(hasPartnerAbove(x, y) || (hasPartnerBelow(x, y) && isSolidType(getCellType(x - 1, y)))) &&
									!isFilledLeft(x, y) && !isFilledLeft(x - 1, y)) {
								if (!piece.hasFlag(0x8000)) {
									cellFlags3[x][y] = 10;
									piece.setFlag(0x8000, true);
									piece.setFlag(0x10, true);
									localStateChanged = true;
								}
							} else {
								if (piece.hasFlag(0x8000)) {
									piece.setFlag(0x8000, false);
									piece.setFlag(0x04, true);
									jump = true;
								}
							}
							if (x < columns - 1 &&
									(hasPartnerBelow(x, y) || (hasPartnerAbove(x, y) && isSolidType(getCellType(x + 1, y)))) &&
									!isFilledLeft(x, y) && !isFilledLeft(x + 1, y)) {
								if (!piece.hasFlag(0x2000)) {
									cellFlags3[x][y] = 10;
									piece.setFlag(0x2000, true);
									piece.setFlag(0x20, true);
									localStateChanged = true;
								}
							} else {
								if (piece.hasFlag(0x2000)) {
									piece.setFlag(0x2000, false);
									piece.setFlag(0x08, true);
									jump = true;
								}
							}

							// In compact layout any raised break flag (0x04 or 0x08) marks the
							// cell as changed, even one left over from an earlier pass. Otherwise
							// the cell changes only when a link broke in this pass and no link
							// remains.
							if (useCompactLayout) {
								if (piece.hasFlag(0x04) || piece.hasFlag(0x08)) {
									cellFlags3[x][y] = 10;
									localStateChanged = true;
								}
							} else {
								if (jump && !piece.hasFlag(0x8000) && !piece.hasFlag(0x2000)) {
									cellFlags3[x][y] = 10;
									localStateChanged = true;
								}
							}
						}
					}
				}
			}
			cellFlags = buffer;
		}
		// stamp effects on grid
		if ((effFound = localStateChanged == true ? localStateChanged : effFound) == true) {
			if (active == false) {
				launchLevel(0, 1);
			}
			backButton.hide();
			if (heldPiece != null) {
				setSavedArea(heldPiece.getBounds());
				pieceGrid[cursorCol][cursorRow] = heldPiece;
				heldPiece = null;
			}
			// animTimer ends up as the number of cells stamped below, out of an animFrames budget
			// of 64.
			animFrames = 64;
			animTimer = 0;
			resetLinks();
			gameState = 5;
			for (int y = 0, x, localType; y < rows; y++) {
				for (x = 0; x < columns; x++) {
					localType = getCellType(x, y);
					if (cellFlags3[x][y] != 7) {
						Box piece = pieceGrid[x][y];
						setCellType(x, y, cellFlags3[x][y]);
						piece.setState(cellFlags3[x][y]);
						cellFlags[x][y] &= ~0x0100;
						// State 9 carries the 0x200 mark, and the checks for new 9 and 0 states
						// skip any cell that already has it.
						if (cellFlags3[x][y] == 9) {
							cellFlags[x][y] |= 0x0200;
						}
						piece.listener = null;
						if (useCompactLayout) {
							applyCellState(piece, x, y);
						} else {
							setCellSprite(piece, x, y);
						}
						piece.listener = this;
						animTimer++;
					} else if ((localType == 5 || localType == 9) &&
							(y == 0 || getCellType(x, y - 1) == 0 ||
								getCellType(x, y - 1) == 7 ||
								(getCellWallMask(x, y) & 1) == 0)) {
						cellFlags[x][y] &= ~0x0200;
					}
				}
			}
			return true;
		}
		return false;
	}
}
