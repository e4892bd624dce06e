import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleBoard extends BaseCanvas2 implements Updatable {
	private static Image tileImage;
	private static Image blocksImage;
	private long lastAutosaveTime = 0;
	private long autosaveInterval = 60000;
	/**
	 * true selects the first colour set in configureLayout.
	 */
	private static boolean altLayout = true;
	public static boolean useCompactLayout = true;
	private static boolean active = true;
	private static int boardTop;
	private static int boardLeft;
	private static int boardWidth2;
	private static int battleKey;
	private static int[] bgColor;
	private static int[] colorLight2;
	private static int[] colOffsets;
	private static int[] colorDeep;
	private static int[] backgroundColor;
	private static int[] colCursorBuf;
	private static int[] colLimits;
	private static int[] colorEdgeC;
	private static int[] colorOutline;
	/**
	 * Each entry is an RGB triple with components from 0 to 255. paletteSecondary has the same 11
	 * entries in the same order, so an index selects the matching pair.
	 */
	private static int[][] palette = { { 0x9e, 0xf4, 0x68 }, { 0xde, 0xeb, 0x81 }, { 0xfe, 0xbe, 0xbe },
			{ 0xff, 0xa5, 0x35 }, { 2, 165, 247 }, { 0xe3, 0xd6, 0x3f }, { 0, 0, 0 }, { 0x95, 0x91, 0x6f },
			{ 2, 119, 247 }, { 0xa3, 0xe8, 0x8a }, { 0x92, 0x92, 0x92 } };
	private static int[][] paletteSecondary = { { 0x54, 0xb2, 0x2b }, { 0xe3, 0xda, 0x33 }, { 0xee, 0x79, 0x79 },
			{ 0xff, 0x70, 0 }, { 2, 119, 247 }, { 0xe8, 0x2c, 0x1e }, { 0, 0, 0 }, { 0x57, 0x21, 4 }, { 2, 165, 247 },
			{ 0x2b, 0x8b, 0x27 }, { 0x27, 0x27, 0x27 } };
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
	private static int colorWire;
	private static int buttonOffset;
	private static int colorLock;
	private static int colorError;
	private static int colorMarker;
	private static int colorGlow;
	private static int colorGrid;
	private static int colorText;
	private static int currentLevel;
	private static int colorLight;
	private static int ghostX;
	private static int ghostY;
	private static int bestMoves;
	private static int colorOverlay;
	public static int cursorX;
	public static int gridPad;
	public static int hintCount;
	public static int cursorY;
	private static int cellSizeA;
	private static int cellSizeB;
	private static int buttonGap;
	private static int buttonSize;
	private static int insetBase;
	private static int lineHeight;
	private static int insetSize;
	private static int fadeStart;
	private static int fadeEnd;
	private static int labelStyle;
	private static int labelColor;
	private static int boardSize;
	private static int borderWidth;
	private static int headerHeight;
	private static int hintX;
	private static int dirtyPad;
	private static int labelYBottom;
	private static int counterX;
	private static int menuOffset;
	private static Random random;
	private SpriteFrame[] sprites;
	private SpriteFrame[] cellSprites;
	private SpriteFrame[] cornerSprites;
	private SpriteFrame cursorSprite;
	private SpriteFrame backSprite;
	private static SpriteFrame backgroundSprite;
	private static SpriteFrame bombSprite;
	private static SpriteFrame effectSprites;
	private static SpriteFrame doorSprite;
	private SpriteFrame pieceSprite;
	private SpriteFrame cursorSprite2;
	private SpriteFrame emptySprite;
	private SpriteFrame floorSprite;
	private SpriteFrame boardSprite;
	private SpriteFrame coinSprite;
	private SpriteFrame cancelSprite;
	private SpriteFrame arrowSprite;
	private SpriteFrame doorSprite2;
	private SpriteFrame gateSprite;
	private SpriteFrame heartSprite;
	private SpriteFrame boltSprite;
	private SpriteFrame resumeSprite;
	private SpriteFrame dotSprite;
	private SpriteFrame orbSprite;
	private SpriteFrame hookSprite;
	private SpriteFrame brokerSprite;
	private SpriteFrame barSprite;
	private SpriteFrame rightSprite;
	private SpriteFrame dashSprite;
	private SpriteFrame capSprite;
	private static Image buttonImage;
	private static SpriteFrame[] buttonSprites;
	private static SpriteFrame baseFrame;
	private BoardItem activeSprite;
	private BoardItem boardLayer;
	private BoardItem backButton;
	private BoardItem heldPiece;
	private BoardItem leftArrow;
	private BoardItem bottomBound2;
	private BoardItem leftBound;
	private BoardItem pieceH;
	private BoardItem hintTile;
	private ItemGroup firstMove;
	private ItemGroup rightTitleGroup;
	private Vector activePieces;
	private ItemGroup grid;
	private ItemGroup buttonGroup;
	private InfoPanel appRef;
	private InfoPanel rightPanel;
	private static Image backBuffer;
	private static Graphics graphics;
	private TextStyle defaultStyle = ((AppController) Game.appController).getPalette();
	private TextStyle fontBold = defaultStyle;
	private SoftButton buttonLeft = new SoftButton(-1, 3, 0, Game.width);
	private SoftButton buttonRight = new SoftButton(-1, 3, 1, Game.width);
	private SoftButton buttonUp = new SoftButton(-1, 3, 2, Game.width);
	private TextStyle fontSmall = defaultStyle;
	private SoftButton buttonDown = new SoftButton(-1, 3, 2, Game.width);
	private TextStyle fontLarge = defaultStyle;
	private SoftButton buttonFire = new SoftButton(-1, 3, 34, 128);
	private int[][][] frameCache;
	private int[][] cellFlags;
	private int[][] cellMarks;
	private int[][] cellKinds;
	private BoardItem[][] pieceGrid;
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
	/**
	 * Both buffers are 38 bytes, which is 304 bits addressable through isBitSetSaved and
	 * isBitSetPending. saveState writes them at their full length.
	 */
	private byte[] headerBytes = new byte[38];
	private byte[] dataBuffer = new byte[38];
	private int[][] cellFlags3;
	private boolean autoSolve;
	private int hintTimer;
	private int animTimer;
	private int animFrames;
	private int score;
	private int lines;
	private int bestScore2;
	private int bestLines;
	private int bestTime;
	private int bestLevel;
	private boolean hasNextLevel;
	private boolean isFinalLevel;
	private boolean debugLogging;
	private boolean allComplete;
	private int[] savedArea = new int[4];
	private int cellPixelW;
	private int cellPixelH;
	private int cellGap;
	private int cellInset;
	private int gridLeft;
	private int gridTop;
	private int cellSize;
	private int pendingScore;
	private int displayedCash;
	private int bestScore;
	private int centerX;
	private int startingLives;
	private int gameState;
	private int pieceX;
	private int currentLevel2;
	private int[] hintPosition;
	private long lastKeyTime;
	private static boolean initialized = false;
	private String cheatSequence = "*7899533#";
	private String cheatInput = "";
	private boolean levelWon;
	private ItemGroup dirtyRegions;
	/**
	 * A single static array, so every instance shares it.
	 */
	private static final int[] scratchPos = new int[2];
	private static int currentLevel3 = -1;
	private int[] clipRect;
	private static int scaleMin;
	private static int scaleMax;
	private int pixelX;
	private int pixelY;
	private boolean dragging;

	public final void initialize() {
		super.initialize();
		if (!initialized) {
			configureLayout();
		}
	}

	public static void configureLayout() {
		// The flag is set first, so initialize() runs this setup only once per class load, even
		// though the images below may still fail to load.
		initialized = true;

		if (altLayout) {
			bgColor = new int[] { 79, 2, 0 };
			colorLight2 = new int[] { 255, 157, 19 };
			int[] colorA = new int[] { 238, 167, 33 };
			colOffsets = new int[] { 226, 138, 151 };
			colorDeep = new int[] { 58, 5, 4 };
			int[] colorB = new int[] { 248, 202, 211 };
			backgroundColor = new int[] { 205, 120, 79 };
			colCursorBuf = new int[] { 58, 5, 5 };
			colLimits = new int[] { 107, 45, 45 };
			colorEdgeC = new int[] { 107, 45, 45 };
			colorOutline = new int[] { 35, 9, 2 };
		} else {
			bgColor = new int[] { 22, 80, 0 };
			colorLight2 = new int[] { 59, 6, 5 };
			int[] colorA = new int[] { 255, 208, 37 };
			colOffsets = new int[] { 51, 129, 0 };
			colorDeep = new int[] { 22, 80, 0 };
			int[] colorB = new int[] { 72, 165, 0 };
			backgroundColor = new int[] { 104, 255, 178 };
			colCursorBuf = new int[] { 37, 93, 0 };
			colLimits = new int[] { 37, 93, 0 };
			colorEdgeC = new int[] { 37, 93, 0 };
			colorOutline = new int[] { 8, 40, 0 };
		}

		// These eight values default to -1 for every base size. Only case 18 replaces them.
		colorGrid = -1;
		colorText = -1;
		currentLevel = -1;
		colorLight = -1;
		ghostX = -1;
		ghostY = -1;
		bestMoves = -1;
		colorOverlay = -1;

		// layout metrics depend on the base size of the screen
		switch (BaseCanvas2.baseSize) {
			case 8:
				tileWidth = 19;
				tileHeight = 19;
				// For baseSize 8: bevelSize = 19 << 2 = 76, screenWidth = 38, screenHeight = 76,
				// colorLock = 76 + (10 << 1) = 96, and boardPadding = 96 + 6 = 102.
				bevelSize = tileWidth << 2;
				boardOffsetX = 0 + tileHeight;
				screenWidth = tileHeight << 1;
				screenHeight = tileHeight << 2;
				borderSize = tileHeight;
				buttonW = 10;
				boardOffsetY = 10;
				colorLock = screenHeight + (buttonW << 1);
				colorError = borderSize;
				colorMarker = 6;
				colorGlow = 6;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 7;
				cursorY = 7;
				boardPadding = colorLock + colorMarker;
				boardPixelH = colorError;
				boardHeightPx = 9;
				colorEdge = 5;
				colorWire = 54;
				buttonOffset = 7;
				cellSizeA = 120;
				cellSizeB = borderSize + boardOffsetY;
				buttonGap = 11;
				buttonSize = 11;
				insetBase = 2;
				lineHeight = 4;
				insetSize = insetBase;
				fadeStart = Game.stepSmall;
				fadeEnd = Game.scale(4);
				labelStyle = Game.stepSmall;
				labelColor = Game.scale(BaseCanvas2.baseSize / 2);
				boardSize = (Game.height <= 116) ? 48 : 64;
				// Integer division runs left to right: 48 / 6 / 5 = 1 and 64 / 6 / 5 = 2.
				borderWidth = boardSize / 6 / 5;
				headerHeight = 30;
				hintX = 12;
				dirtyPad = 22;
				labelYBottom = (Game.height <= 116) ? 88 : 100;
				counterX = 2;
				menuOffset = 0;
				scaleMin = Game.parseScale("0.9");
				scaleMax = Game.parseScale("1.1");
				break;
			case 12:
				tileWidth = 28;
				tileHeight = 28;
				bevelSize = tileWidth << 2;
				boardOffsetX = 0 + tileHeight;
				screenWidth = tileHeight << 1;
				screenHeight = tileHeight << 2;
				borderSize = tileHeight;
				buttonW = BaseCanvas2.baseSize;
				boardOffsetY = BaseCanvas2.baseSize;
				colorLock = screenHeight + (buttonW << 1);
				colorError = borderSize;
				colorMarker = 6;
				colorGlow = 6;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 9;
				cursorY = 9;
				boardPadding = colorLock + colorMarker;
				// Unlike the other cases, this one ties boardPixelH to cursorY: 9 << 1 = 18.
				boardPixelH = 0 + (cursorY << 1);
				boardHeightPx = 9;
				colorEdge = 7;
				colorWire = 80;
				buttonOffset = 16;
				cellSizeA = 120;
				cellSizeB = borderSize + boardOffsetY;
				buttonGap = 11;
				buttonSize = 11;
				insetBase = 2;
				lineHeight = 4;
				insetSize = insetBase;
				fadeStart = Game.stepSmall;
				fadeEnd = Game.scale(4);
				labelStyle = Game.stepSmall;
				labelColor = Game.scale(BaseCanvas2.baseSize / 2);
				boardSize = 96;
				borderWidth = 3;
				headerHeight = 45;
				hintX = 16;
				dirtyPad = 32;
				labelYBottom = 160;
				counterX = 3;
				menuOffset = -2;
				scaleMin = Game.parseScale("0.9");
				scaleMax = Game.parseScale("1.1");
				break;
			case 18:
				tileWidth = 38;
				tileHeight = 38;
				bevelSize = tileWidth << 2;
				// boardOffsetX is assigned inside this expression, so screenWidth = 38 + 38 = 76.
				// borderSize below depends on that assignment coming first.
				screenWidth = (boardOffsetX = 0 + tileHeight) + tileHeight;
				screenHeight = tileHeight << 2;
				borderSize = boardOffsetX;
				buttonW = BaseCanvas2.baseSize;
				boardOffsetY = BaseCanvas2.baseSize;
				colorLock = screenHeight + (buttonW << 1);
				colorError = borderSize;
				colorMarker = 9;
				colorGlow = 9;
				boardPadding = colorLock + colorMarker;
				boardPixelH = colorError;
				boardHeightPx = 10;
				colorEdge = 8;
				colorWire = 110;
				buttonOffset = 21;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 12;
				cursorY = 12;
				cellSizeA = tileWidth << 2;
				cellSizeB = boardPixelH + colorEdge * 3;
				buttonGap = 12;
				buttonSize = 12;
				colorGrid = 0xd2;
				colorText = 0x2c;
				currentLevel = 9;
				colorLight = 18;
				ghostX = 0xd2;
				ghostY = 0x1a;
				bestMoves = 18;
				colorOverlay = 9;
				insetBase = 3;
				lineHeight = 6;
				insetSize = insetBase;
				fadeStart = Game.stepMedium;
				fadeEnd = Game.scale(8);
				labelStyle = Game.stepLarge;
				labelColor = Game.scale(10);
				boardSize = 160;
				borderWidth = 5;
				headerHeight = 67;
				hintX = 24;
				dirtyPad = 48;
				labelYBottom = 240;
				counterX = 4;
				menuOffset = 1;
				scaleMin = Game.parseScale("0.75");
				scaleMax = Game.parseScale("1.25");
				break;
			case 36:
				tileWidth = 76;
				tileHeight = 76;
				bevelSize = tileWidth << 2;
				screenWidth = (boardOffsetX = 0 + tileHeight) + tileHeight;
				screenHeight = tileHeight << 2;
				borderSize = boardOffsetX;
				buttonW = BaseCanvas2.baseSize;
				boardOffsetY = BaseCanvas2.baseSize;
				colorLock = screenHeight + (buttonW << 1);
				colorError = borderSize;
				colorMarker = 18;
				colorGlow = 18;
				boardPadding = colorLock + colorMarker;
				boardPixelH = colorError;
				boardHeightPx = 20;
				colorEdge = 16;
				colorWire = 220;
				buttonOffset = 42;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 24;
				cursorY = 24;
				cellSizeA = tileWidth << 2;
				cellSizeB = boardPixelH + colorEdge * 3;
				buttonGap = 24;
				buttonSize = 24;
				insetBase = 6;
				lineHeight = 12;
				insetSize = insetBase;
				fadeStart = Game.stepMedium << 1;
				fadeEnd = Game.scale(8) << 1;
				labelStyle = Game.stepLarge << 1;
				labelColor = Game.scale(10) << 1;
				boardSize = 320;
				borderWidth = 10;
				headerHeight = 134;
				hintX = 48;
				dirtyPad = 96;
				labelYBottom = 480;
				counterX = 8;
				menuOffset = 0;
				// Halving scaleMin and doubling scaleMax gives this size a wider scale range than
				// case 18.
				scaleMin = Game.parseScale("0.75") / 2;
				scaleMax = Game.parseScale("1.25") << 1;
				break;
			// Any base size other than 8, 12, 18 or 36 uses these 48-pixel metrics.
			default:
				tileWidth = 48;
				tileHeight = 48;
				bevelSize = tileWidth << 2;
				screenWidth = (boardOffsetX = 0 + tileHeight) + tileHeight;
				screenHeight = tileHeight << 2;
				borderSize = boardOffsetX;
				buttonW = BaseCanvas2.baseSize;
				boardOffsetY = BaseCanvas2.baseSize;
				colorLock = screenHeight + (buttonW << 1);
				colorError = borderSize;
				colorMarker = 12;
				colorGlow = 12;
				boardPadding = colorLock + colorMarker;
				boardPixelH = colorError;
				boardHeightPx = 10;
				colorEdge = 8;
				colorWire = 155;
				buttonOffset = 32;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 15;
				cursorY = 15;
				cellSizeA = tileWidth << 2;
				cellSizeB = 78;
				buttonGap = 12;
				buttonSize = 12;
				insetBase = 4;
				lineHeight = 8;
				insetSize = insetBase;
				fadeStart = Game.parseScale("2.5");
				fadeEnd = Game.scale(11);
				labelStyle = Game.parseScale("1.3");
				labelColor = Game.scale(13);
				boardSize = 160;
				borderWidth = 5;
				headerHeight = 110;
				hintX = 36;
				dirtyPad = 72;
				labelYBottom = 320;
				counterX = 6;
				menuOffset = 2;
				scaleMin = Game.parseScale("0.75");
				scaleMax = Game.parseScale("1.25");
				break;
		}

		// The images load only after the metrics are set. A failed load leaves the image null and
		// does not stop the setup.
		loadTileImage();
		getAddledImage();
		random = new Random();
	}

	private static Image getScaledBackground() {
		// The buffer is created lazily at the screen size of the first call. After that it is
		// always reused and never resized.
		if (backBuffer == null) {
			backBuffer = Game.createImage(Game.width, Game.height);
		}
		return backBuffer;
	}

	private static Image loadTileImage() {
		// Load errors are swallowed and null is returned. The field stays null after a failure, so
		// the next call tries the load again.
		if (buttonImage == null) {
			try {
				buttonImage = AppController.loadImage("tile.png");
			} catch (Exception e) {
			}
		}
		return buttonImage;
	}

	public static Image getAddledImage() {
		if (tileImage == null) {
			try {
				tileImage = AppController.loadImage("addled.png");
			} catch (Exception e) {
			}
		}
		return tileImage;
	}

	public static Image getBlocksImage() {
		// useCompactLayout decides the file only at the first successful load. Changing it later
		// does not swap an image that is already cached.
		if (blocksImage == null) {
			try {
				if (useCompactLayout) {
					blocksImage = AppController.loadImage("blocks_redux.png");
				} else {
					blocksImage = AppController.loadImage("blocks.png");
				}
			} catch (Exception e) {
			}
		}
		return blocksImage;
	}

	public PuzzleBoard(AppController app) {
		super(app);

		byte[] data = new byte[] { 0x65, 5, 1, 1, -95, 1, -95, -92, 0, 12, 12, 16, 0, -92, 17, 12, 12, 1, 0, -92, 0, 0,
				18, 0, 0, -92, 0, 80, 0, 0, -80 };

		clipRect = new int[4];
		dragging = false;
		centerX = AppController.centerXDefault;
		startingLives = AppController.livesDefault;
	}

	// bits are numbered from the most significant bit of each byte
	private boolean isBitSetPending(int bit) {
		// Bits run from the most significant bit of byte 0, so bit 10 reads byte 1 with mask 0x80
		// >> 2 = 0x20. Shifting binds tighter than the mask, and the masked result is at most
		// 0x80, so "> 0" holds exactly when the bit is set. The bit must be below 304 (38 bytes ×
		// 8), or the array index throws.
		int byteIndex = bit / 8;
		if ((dataBuffer[byteIndex] & 0x80 >> (bit - 8 * byteIndex)) > 0) {
			return true;
		}
		return false;
	}

	private boolean isBitSetSaved(int bit) {
		int byteIndex = bit / 8;
		// Same numbering as isBitSetPending, but it reads headerBytes. Bit 0 is headerBytes[0] &
		// 0x80.
		if ((headerBytes[byteIndex] & 0x80 >> (bit - 8 * byteIndex)) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes a fixed 93-byte record: 38 bytes of dataBuffer, four 4-byte ints, 38 bytes of
	 * headerBytes and a 1-byte boolean. Whatever reads "addled_data" must use this same order and
	 * these sizes. Reordering or resizing a field breaks records that are already stored.
	 */
	private final void saveState() throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out;
		(out = new DataOutputStream(buffer)).write(dataBuffer, 0, dataBuffer.length);
		out.writeInt(bestScore2);
		out.writeInt(bestLines);
		out.writeInt(score);
		out.writeInt(bestScore);
		out.write(headerBytes, 0, headerBytes.length);
		out.writeBoolean(debugLogging);
		out.close();

		// The whole record is built in memory first, so an IOException stops the call before
		// saveData is reached.
		AppController.saveData("addled_data", buffer.toByteArray());
	}

	private final void tryMoveLeft() {
		// Wall-mask bit 4 must be set before a left move is tried, and the target cell, wrapped if
		// needed, must have type 0.
		if ((getCellWallMask(cursorCol, cursorRow) & 4) > 0) {
			int dir = 0;
			int row = cursorRow;
			int x = cursorCol;
			// wraps around to the last column
			if (x > 0) {
				dir = x - 1;
			} else {
				dir = columns - 1;
			}
			if (getCellType(dir, row) == 0) {
				// The undo state is pushed before the move so it captures the position before the
				// move. It is pushed only when the move will really happen.
				pushUndoState();
				moveCursor(2);
			}
		}
	}

	private final void tryMoveRight() {
		// Mirrors tryMoveLeft with wall-mask bit 8 and move code 5. Left uses move code 2.
		if ((getCellWallMask(cursorCol, cursorRow) & 8) > 0) {
			int dir = 0;
			int row = cursorRow;
			int x = cursorCol;
			// wraps around to the first column
			if (x < columns - 1) {
				dir = x + 1;
			} else {
				dir = 0;
			}
			if (getCellType(dir, row) == 0) {
				pushUndoState();
				moveCursor(5);
			}
		}
	}

	private final void spawnPiece(int value, short type) {
		hintTile = new BoardItem();
		// The type goes into slot 2 of the item's data.
		hintTile.data[2] = type;
		hintTile.owner = this;
		// gameState is set to 10 before the item is added, whatever the value is.
		gameState = 10;
		// Only a positive value is applied. Zero or a negative value leaves the item's own
		// default.
		if (value > 0) {
			hintTile.setValue((short) value);
		}
		addItem(hintTile);
	}

	private final void resetSlots() {
		// -1 in all four slots marks the saved area as empty.
		savedArea[0] = -1;
		savedArea[1] = -1;
		savedArea[2] = -1;
		savedArea[3] = -1;
	}
}
