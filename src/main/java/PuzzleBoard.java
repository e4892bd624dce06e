/*
 * Runs the board screen of a grid puzzle game. It reads level and hint records from bundled data
 * files into a bit-packed per-cell grid, turns occupied cells into sprite boxes, and lets a cursor
 * pick up a piece and slide it left or right. Each move runs propagateStates, which applies the
 * cell rules and starts sprite effects. advanceTiles then moves pieces one row per step, while
 * states 3 and 5 wait for the callbacks onItemBound, onItemEnd and handlePieceEvent. The level
 * screen (states 6 to 9) scales a board preview in and out, picks a level from two digits and
 * opens play. Completing a level credits a reward, unlocks blocks of ten levels and saves progress
 * through saveState. Layout metrics and many sprites are static and set per base size by
 * configureLayout, and every drawer paints through the shared back-buffer graphics that setup
 * creates.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one board at a time. The per-level arrays below are reallocated by decodeLevel for each
 * level, while the static fields are shared by every instance and filled once by configureLayout.
 */
public final class PuzzleBoard extends BaseCanvas2 implements Updatable {
	/**
	 * Both sheets are loaded lazily on first request and then kept. A failed load leaves the field
	 * null, and the next request tries again.
	 */
	private static Image addledImage;
	private static Image blocksImage;
	/**
	 * lastAutosaveTime is stamped when play starts in state 9, and popUndoState refreshes it once
	 * more than autosaveInterval milliseconds (60 seconds) have passed.
	 */
	private long lastAutosaveTime = 0;
	private long autosaveInterval = 60000;
	/**
	 * Selects the warm colour set in configureLayout, the second set of sound keys in loadStrings,
	 * walls tiled from wallSprite frames instead of filled bars, the seeded decoration map in
	 * decodeLevel and the decorated floor cells in drawTiles.
	 */
	private static boolean altLayout = true;
	/**
	 * When set, the outer board edges are drawn with the end-cap border sprites
	 * instead of the plain border sprite.
	 */
	public static boolean useCompactLayout = true;
	private static boolean active = true; // when false, the music of the level screen and of play is skipped
	private static int playTrack; // sound ids passed to playSound()
	private static int menuTrack;
	private static int completeTrack;
	private static int unlockTrack;
	/**
	 * RGB triples that configureLayout fills from one of two sets chosen by altLayout. They are
	 * used for the dialog frame, the plain wall bars, the preview background and preview edges,
	 * and the shaded wall pass.
	 */
	private static int[] frameOuterColor;
	private static int[] frameInnerColor;
	private static int[] wallFillColor;
	private static int[] wallLineColor;
	private static int[] backgroundColor;
	private static int[] previewEdgeColor;
	private static int[] shadedTopColor;
	private static int[] shadedLeftColor;
	private static int[] shadedLineColor;
	/*
	 * Default colors
	 */
	/**
	 * Eleven RGB triples, each component in the range 0 to 255.
	 */
	// 146,146,146 Grey
	// 163,232,138   Light Green
	// 2,119,247   Strong Blue
	// 149,145,111 Brownish
	// 0,0,0  Black
	// 227,214,63  Goldenish
	// 2,165,247  Sky Blue
	// 255,165,53  Orange
	// 254,190,190 Light Red
	// 222,235,129 Yellowish
	private static int[][] palette = { { 0x9e, 0xf4, 0x68 }, { 0xde, 0xeb, 0x81 }, { 0xfe, 0xbe, 0xbe },
			{ 0xff, 0xa5, 0x35 }, { 2, 165, 247 }, { 0xe3, 0xd6, 0x3f }, { 0, 0, 0 }, { 0x95, 0x91, 0x6f },
			{ 2, 119, 247 }, { 0xa3, 0xe8, 0x8a }, { 0x92, 0x92, 0x92 } }; // 158,244,104 Green
	/**
	 * Darker companion of palette, in the same index order. drawGrid fills a whole preview cell
	 * with this colour and its inset with the palette colour, indexing both by cell type - 1, so
	 * types up to 11 fit the eleven entries.
	 */
	private static int[][] paletteSecondary = { { 0x54, 0xb2, 0x2b }, { 0xe3, 0xda, 0x33 }, { 0xee, 0x79, 0x79 },
			{ 0xff, 0x70, 0 }, { 2, 119, 247 }, { 0xe8, 0x2c, 0x1e }, { 0, 0, 0 }, { 0x57, 0x21, 4 }, { 2, 165, 247 },
			{ 0x2b, 0x8b, 0x27 }, { 0x27, 0x27, 0x27 } };
	public static int tileWidth; // width of one piece on board
	public static int tileHeight; // height of one piece on board
	/**
	 * Pixel offsets and sizes of cuts in the addled image. setup uses them to build the cursor,
	 * coin, border and frame-tile sprites, and configureLayout derives most of them from tileWidth
	 * and tileHeight.
	 */
	private static int emptyCursorX;
	private static int carryCursorY;
	private static int wallStripY;
	private static int coinX;
	private static int coinY;
	private static int coinW;
	private static int coinH;
	private static int frameTileX;
	private static int frameTileY;
	private static int frameTileW;
	private static int frameTileH;
	private static int cornerLabelWidth;
	private static int cornerLabelHeight;
	private static int borderX;
	private static int borderY;
	private static int borderW;
	private static int borderH;
	/**
	 * The end-cap cut rectangle keeps its -1 values except at base size 18. setup only cuts the
	 * cap sprites when useCompactLayout is set.
	 */
	private static int verticalCapX;
	private static int verticalCapY;
	private static int verticalCapW;
	private static int verticalCapH;
	private static int horizontalCapX;
	private static int horizontalCapY;
	private static int horizontalCapW;
	private static int horizontalCapH;
	/**
	 * Public metrics set per base size. margin sizes the arrow hit areas in openLevelScreen (a
	 * square 4 * margin wide) and their gap from the preview in layoutArrows.
	 */
	public static int cursorX;
	public static int gridPad;
	public static int hintCount;
	public static int margin;
	/**
	 * Cut position and size of the small cell-type icons that setup makes for the level preview.
	 */
	private static int cellIconX;
	private static int cellIconY;
	private static int cellIconW;
	private static int cellIconH;
	/**
	 * insetBase offsets piece positions inside the board frame (see toScreenPos). wallThickness is
	 * both the wall bar width and the tile step of sprite walls, and insetSize shifts the shaded
	 * wall pass. Every base-size case sets insetSize equal to insetBase.
	 */
	private static int insetBase;
	private static int wallThickness;
	private static int insetSize;
	/**
	 * Fixed-point acceleration and speed caps. The cursor pair goes to the cursor animations in
	 * moveCursor, and the piece pair to rising and falling pieces in advanceTiles and to the
	 * particle launches.
	 */
	private static int cursorAccel;
	private static int cursorMaxSpeed;
	private static int pieceAccel;
	private static int pieceMaxSpeed;
	private static int boardSize; // board size once fully scaled in
	/**
	 * Margin kept around the full-size preview when layoutBoard erases it. At base size 8 it is
	 * boardSize / 6 / 5, so 64 gives 2 and 48 gives 1.
	 */
	private static int borderWidth;
	private static int headerHeight; // top of the area the board is centred in
	/**
	 * Text baselines on the level screen: headerY for the level number, solved counter and cash,
	 * titleY for the level title, and labelYBottom as the base of the reward or status line.
	 */
	private static int headerY;
	private static int titleY;
	private static int labelYBottom;
	/**
	 * Inset of the solved counter from the left edge and of the cash from the right edge.
	 */
	private static int counterX;
	/**
	 * Vertical offset passed to the corner label draws in showMessage.
	 */
	private static int cornerLabelOffset;
	/**
	 * Shared generator behind randomBelow. decodeLevel and drawRegion reseed it with fixed values,
	 * so the decorations come out the same on every load and redraw.
	 */
	private static Random random;
	// --- Sprite references ---
	// piece sprites, indexed by cell type - 1
	/** Sprite array indexed by cell value. */
	private Sprite[] sprites;
	/**
	 * Level-preview icons indexed by cell type - 1, built by setup from the base size. drawGrid
	 * reads them only at full preview size and base sizes above 8.
	 */
	private Sprite[] cellSprites;
	/** Four small sparkle sprites. */
	private Sprite[] sparkleSprites; // sparkle sprites, indexed by cell type - 1
	/**
	 * Three-frame tile used by drawFrame: frame 1 fills the interior, frame 0 runs along the top
	 * and frame 2 along the bottom.
	 */
	private Sprite frameTileSprite;
	/**
	 * Wraps the back buffer. boardLayer displays it, so whatever the drawers paint into graphics
	 * shows through this sprite.
	 */
	private Sprite backSprite;
	/**
	 * Theme sprites cut by loadLevel from the backgrounds_ and extras_ images. They are static and
	 * are replaced, with the old ones released, only when the level's theme changes.
	 */
	private static Sprite backgroundSprite;
	private static Sprite bombSprite;
	private static Sprite effectSprites;
	private static Sprite doorSprite;
	/**
	 * Four-frame floor tile from the tile image. In compact layout it also fills type 7 cells
	 * flagged 0x400.
	 */
	private Sprite pieceSprite;
	/**
	 * Thirty square frames of wallThickness pixels. Frames 2, 11, 17 and 26 are the wall bars, and
	 * the corner joints use cornerFlags - 1 (plain) or cornerFlags + 14 (shaded).
	 */
	private Sprite wallSprite;
	/** Cursor sprite for cells of type 0 or 7. */
	private Sprite emptyCursorSprite;
	/** Cursor sprite for all other cell types. */
	private Sprite pieceCursorSprite;
	/**
	 * Cursor sprite shown while a piece is held (state 1), set by selectTile.
	 */
	private Sprite carryCursorSprite;
	/**
	 * Two-frame mark drawn by the preview on the level screen. Frame 0 is used when the current
	 * level's solved bit is set.
	 */
	private Sprite coinSprite;
	/** Plain board border sprite. */
	private Sprite borderSprite;
	/**
	 * Fixed "$25" text that floats up from each cleared colour block in spawnEffects, matching the
	 * 25 per block counted by drawLevelScreen.
	 */
	private Sprite rewardSprite;
	/**
	 * Six-frame half-height strip. It is animated upward under pieces in state 8, in spawnAnchor
	 * and in the handlePieceEvent paths.
	 */
	private Sprite doorSprite2;
	/** Vertical edge arrow sprite. */
	private Sprite verticalEdgeSprite;
	/** Horizontal edge arrow sprite. */
	private Sprite horizontalEdgeSprite;
	/** Horizontal end-cap border sprite. */
	private Sprite horizontalCapSprite;
	/** Vertical end-cap border sprite. */
	private Sprite verticalCapSprite;
	/**
	 * Particle and handle sprites cut by loadSprites. Only the compact-layout branch of setup
	 * calls loadSprites, so they are built only in that layout.
	 */
	private Sprite dotSprite;
	private Sprite orbSprite;
	private Sprite hookSprite;
	private Sprite brokerSprite;
	private Sprite barSprite;
	private Sprite leftHandleSprite;
	private Sprite rightHandleSprite;
	private Sprite capSprite;
	private static Image tileImage;
	/**
	 * Filled by loadSprites from explosions.png. They stay null if that image cannot be loaded.
	 */
	private static Sprite[] explosionSprites;
	private static Sprite baseFrame;
	// --- Board state ---
	private Box coinBox;
	/**
	 * Box that shows the back buffer. The x and y of its bounds offset every grid-to-screen
	 * conversion in toScreenPos and toCellPos.
	 */
	private Box boardLayer;
	private Box cursorBox; // cursor box moved over the board
	private Box heldPiece; // piece selected
	private Box upArrow; // arrow above the board
	private Box downArrow; // arrow below the board
	private Box leftArrow; // arrow left of the board
	private Box rightArrow; // arrow right of the board
	/**
	 * Timer box created by scheduleEvent. When it ends, onItemEnd receives it and reads the event
	 * code from attributes[2].
	 */
	private Box eventBox;
	private Area leftLabelGroup;
	private Area rightLabelGroup;
	/**
	 * Pieces with a running move effect in the current sequence of advanceTiles steps. finishMove
	 * ends their effects and empties the vector.
	 */
	private Vector activePieces;
	private Area grid; // the board piece container
	private Area arrowGroup; // holds the four arrows around the board
	private Context leftLabel;
	private Context rightLabel;
	/**
	 * Screen-sized off-screen image and its Graphics. Every drawer paints here, so nothing may
	 * draw before setup has created them.
	 */
	private static Image backBuffer;
	private static Graphics graphics;
	/**
	 * All four style fields alias the controller's palette, so every text on this screen uses the
	 * same style.
	 */
	private Palette defaultStyle = Game.appController.getPalette();
	private Palette fontBold = defaultStyle; // use default style
	/**
	 * Layouts for the level-screen texts: left for the solved counter at counterX, right for the
	 * cash at screenWidth - counterX, and up and down for centred lines. buttonDown repeats
	 * buttonUp's arguments.
	 */
	private Layout buttonLeft = new Layout(-1, 3, 0, Game.screenWidth);
	private Layout buttonRight = new Layout(-1, 3, 1, Game.screenWidth);
	private Layout buttonUp = new Layout(-1, 3, 2, Game.screenWidth);
	private Palette fontSmall = defaultStyle;
	private Layout buttonDown = new Layout(-1, 3, 2, Game.screenWidth);
	private Palette fontLarge = defaultStyle;
	/**
	 * Layout of the two corner labels created in initLabels.
	 */
	private Layout buttonFire = new Layout(-1, 3, 34, 128);
	private int[][][] undoHistory; // Last 20 board states; index 19 is the newest, a null slot means no history.
	/** Per-cell data: low nibble wall bits, next nibble cell type, higher bits flags. */
	private int[][] cellFlags;
	/**
	 * Scratch copy of cellFlags that propagateStates overwrites with the new states. The partner
	 * checks can then see the next board while cellFlags still holds the current one.
	 */
	private int[][] stampedFlags;
	/**
	 * Per-cell floor decoration used when altLayout is set: 1-3 plain floor frames, 4-12
	 * bombSprite overlays, 13-14 the owner cell of a 2x2 marker, 15 a cell covered by a marker,
	 * and 0 nothing.
	 */
	private int[][] decorKinds;
	private Box[][] pieceGrid; // [x][y] map piece to grid
	/**
	 * Wall joints at grid corners, sized (columns + 1) x (rows + 1). decodeLevel builds it and
	 * drawSpriteGrid draws it.
	 */
	private int[][] cornerFlags;
	/**
	 * Top-left of the board frame in back-buffer pixels. decodeLevel centres it across the screen
	 * and places it a third of the way down.
	 */
	private int originX;
	private int originY;
	private int columns; // number of columns
	private int rows; // number of rows
	/**
	 * Board size in pixels, columns * tileWidth by rows * tileHeight. onItemUpdate uses the height
	 * to wrap falling pieces back to the top.
	 */
	private int boardWidth;
	private int boardHeight;
	/** Cursor column. */
	private int cursorCol; // cursor column
	/** Cursor row. */
	private int cursorRow; // cursor row
	/**
	 * Half a tile outside the first and last cell positions. They bound the cursor animation, and
	 * onItemBound re-aims a wrapping move from them.
	 */
	private int cursorMinX;
	private int cursorMaxX;
	private int cursorMinY;
	private int cursorMaxY;
	/**
	 * Both buffers are 38 bytes, which is 304 bits addressable through isHinted and
	 * isSolved. saveState writes them at their full length.
	 */
	private byte[] hintBits = new byte[38]; // one bit per level
	/**
	 * Solved flags with the same MSB-first bit numbering as hintBits. Both are saved by saveState
	 * and read back by setup.
	 */
	private byte[] solvedBits = new byte[38];
	private int[][] newStates; // new state per cell, 7 = unchanged
	/**
	 * When set, the piece under the cursor is picked up again after the board settles. Moving a
	 * held piece sets it, and removing the cursor's cell contents clears it.
	 */
	private boolean pickUpAgain;
	/**
	 * Number of pieces moved in the current advanceTiles step. onItemBound decrements it as each
	 * move ends.
	 */
	private int movingCount;
	/**
	 * State 5 waits until pendingCallbacks reaches 0 or callbackBudget counts down to 0, then runs
	 * the next advanceTiles step.
	 */
	private int pendingCallbacks;
	private int callbackBudget;
	private int currentLevel; // level currently loaded
	private int selectedLevel; // level to load next
	/**
	 * Recounted by several methods over different ranges: pickNextUnsolved and advanceLevel count
	 * 0..lastUnlocked, while percentSolved and countSolved count 0..300.
	 */
	private int solvedCount;
	/**
	 * Highest selectable level index. Loading rounds it up to end in 9, the default is 9, and
	 * advanceLevel raises it in steps of 10 while it is below 299.
	 */
	private int lastUnlocked;
	/**
	 * Level picker digits; getLevelNumber combines them as tensDigit * 10 + onesDigit.
	 */
	private int onesDigit;
	private int tensDigit;
	/**
	 * Set by advanceLevel and read by showLevelEndMenu to choose which message follows the reward.
	 */
	private boolean blockUnlocked;
	private boolean allSolved;
	/**
	 * Saved with the progress. It stays on until all 300 levels are solved.
	 */
	private boolean hintsEnabled;
	/**
	 * Set when the full-completion pass in advanceLevel clears at least one hinted level. Event
	 * 517 then adds message 519.
	 */
	private boolean hintsCleared;
	/**
	 * Union of changed rectangles. A -1 in index 2 means empty, which addDirtyRect tests before
	 * merging.
	 */
	private int[] dirtyRect = new int[4];
	/**
	 * Preview geometry recomputed by layoutBoard for the current scale. cellSize is the preview
	 * size and equals boardSize once the preview is fully scaled in.
	 */
	private int cellPixelW;
	private int cellPixelH;
	private int cellGap;
	private int cellInset;
	private int gridLeft;
	private int gridTop;
	private int cellSize;
	private int pendingReward; // reward still to be counted into the cash
	/**
	 * Cash shown on screen while the reward counts up, one unit per call of showLevelComplete.
	 */
	private int displayedCash;
	/**
	 * Saved cash. Solving a level adds its reward in advanceLevel, and a hint costs 500.
	 */
	private int cash;
	private int displayWidth;
	private int displayHeight;
	/**
	 * States used here: 0 idle cursor, 1 piece held, 3 pieces moving, 4 cursor animating, 5
	 * waiting for piece effects, 6 level screen, 7/8/9 preview growing, shrinking and zooming into
	 * play, 10 timed event, 11 reset dialog, 12 exit dialog, 13-15 hint dialogs, 16 reward count.
	 */
	private int gameState; // status of current game
	// state to return to when the reset dialog closes
	private int returnState; // state to return to
	/**
	 * Level index given to loadLevel before it is rebased to an offset inside its data file. The
	 * hint check uses this unrebased value.
	 */
	private int loadedLevel;
	/**
	 * Frame rectangle of the first reward dialog. Later reward frames reuse it so the frame keeps
	 * its size, and event 514 resets it to -1s.
	 */
	private int[] titleRect;
	private long lastKeyTime; // to keep held keys from repeating right after a press
	private static boolean initialized = false;
	private String cheatSequence = "*7899533#"; // cheat code
	/**
	 * Characters typed so far that match the start of cheatSequence.
	 */
	private String cheatInput = "";
	/**
	 * Set when advanceTiles starts a step. onItemBound clears it when a piece reaches its target,
	 * and updateGame starts the next step only when it is clear.
	 */
	private boolean piecesMoving;
	private Area edgeArrows; // edge pieces around the board
	/** Shared output array for position methods - avoids allocation per call. */
	private static final int[] scratchPos = new int[2];
	private static int loadedTheme = -1;
	/**
	 * Cell rectangle reused for the clip tests in drawTiles and drawCells.
	 */
	private int[] clipRect;
	private static int scaleMin; // fixed point factors for shrinking and growing the board
	private static int scaleMax;
	/**
	 * Last pointer position. updateGame replays it as a drag event while a piece is held and
	 * dragging is set.
	 */
	private int pointerX;
	private int pointerY;
	private boolean dragging;

	private static int rowOffsets[];
	private static int rowCursorBuf[];
	private static int rowLimits[];
	private static int boardMarginX;
	private static int boardMarginY;
	private static int marginSize;

    // --- Static board state ---
    private static Image cachedImage;
    private static int boardWidthPx;
	
	private static Image	sheetImage;

    private static boolean	firstPass			= true;
	private static int			panelX;
	private static int			panelY;
	private static int			panelWidth;
	private static int			panelHeight;
	private Sprite              pegSprite;
	private Sprite            	pillarSpriteC;
    private static int combo;
    private static int[] frameColor;
    private static int[] shadowColor;
    private static int[] highlightColor;
    private static int marginX;
    private static int layoutY;
    private long timerDuration = 60000L;
    private static int tick;
    private static int buttonH;
    private static int colorTextBg;
    private static int menuTop;
    private static int menuLeft;
    private static int layoutMargin;
    private static Sprite effectSprite;
	private int[][] layoutGrid;
    private static int barSize;


	/**
	 * Lays out the static metrics once. Later instances skip configureLayout because initialized
	 * is static.
	 */
	public final void initialize() {
		super.initialize();
		if (!initialized) {
			configureLayout();
		}
	}

	/**
	 * Sets the static colours and sprite-sheet metrics for BaseCanvas2.baseSize, then loads the
	 * two images and creates the generator. setup reads these coordinates for every sprite cut, so
	 * this must run first.
	 */
	public static void configureLayout() {
		initialized = true;

		// altLayout picks the warm set or the green set. These fields feed the plain wall bars,
		// the shaded pass, the preview background and edges, and the dialog frame.
		if (altLayout) {
			frameOuterColor = new int[] { 79, 2, 0 };
			frameInnerColor = new int[] { 255, 157, 19 };
			int[] colorA = new int[] { 238, 167, 33 };
			wallFillColor = new int[] { 226, 138, 151 };
			wallLineColor = new int[] { 58, 5, 4 };
			int[] colorB = new int[] { 248, 202, 211 };
			backgroundColor = new int[] { 205, 120, 79 };
			previewEdgeColor = new int[] { 58, 5, 5 };
			shadedTopColor = new int[] { 107, 45, 45 };
			shadedLeftColor = new int[] { 107, 45, 45 };
			shadedLineColor = new int[] { 35, 9, 2 };
		} else {
			frameOuterColor = new int[] { 22, 80, 0 };
			frameInnerColor = new int[] { 59, 6, 5 };
			int[] colorA = new int[] { 255, 208, 37 };
			wallFillColor = new int[] { 51, 129, 0 };
			wallLineColor = new int[] { 22, 80, 0 };
			int[] colorB = new int[] { 72, 165, 0 };
			backgroundColor = new int[] { 104, 255, 178 };
			previewEdgeColor = new int[] { 37, 93, 0 };
			shadedTopColor = new int[] { 37, 93, 0 };
			shadedLeftColor = new int[] { 37, 93, 0 };
			shadedLineColor = new int[] { 8, 40, 0 };
		}

		// The end-cap rectangle defaults to -1, and only the base-size-18 case below overrides it.
		verticalCapX = -1;
		verticalCapY = -1;
		verticalCapW = -1;
		verticalCapH = -1;
		horizontalCapX = -1;
		horizontalCapY = -1;
		horizontalCapW = -1;
		horizontalCapH = -1;

		// layout metrics depend on the base size of the screen
		switch (BaseCanvas2.baseSize) {
			case 8:
				tileWidth = 19;
				tileHeight = 19;
				// For baseSize 8: emptyCursorX = 19 << 2 = 76, wallStripY = 38, coinX = 76,
				// borderX = 76 + (10 << 1) = 96, and frameTileX = 96 + 6 = 102.
				emptyCursorX = tileWidth << 2;
				carryCursorY = tileHeight;
				wallStripY = tileHeight << 1;
				coinX = tileHeight << 2;
				coinY = tileHeight;
				coinW = 10;
				coinH = 10;
				borderX = coinX + (coinW << 1);
				borderY = coinY;
				borderW = 6;
				borderH = 6;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 7;
				margin = 7;
				frameTileX = borderX + borderW;
				frameTileY = borderY;
				frameTileW = 9;
				frameTileH = 5;
				cornerLabelWidth = 54;
				cornerLabelHeight = 7;
				cellIconX = 120;
				cellIconY = coinY + coinH;
				cellIconW = 11;
				cellIconH = 11;
				insetBase = 2;
				wallThickness = 4;
				insetSize = insetBase;
				cursorAccel = Game.stepSmall;
				cursorMaxSpeed = Game.toFixed(4);
				pieceAccel = Game.stepSmall;
				pieceMaxSpeed = Game.toFixed(BaseCanvas2.baseSize / 2);
				// Screens 116 px tall or less get a 48-pixel preview, and the reward line moves up
				// to 88.
				boardSize = (Game.screenHeight <= 116) ? 48 : 64;
				borderWidth = boardSize / 6 / 5;
				headerHeight = 30;
				headerY = 12;
				titleY = 22;
				labelYBottom = (Game.screenHeight <= 116) ? 88 : 100;
				counterX = 2;
				cornerLabelOffset = 0;
				// The preview is multiplied by 0.9 per frame while shrinking (state 8) and by 1.1
				// while growing (states 7 and 9).
				scaleMin = Game.parseScale("0.9");
				scaleMax = Game.parseScale("1.1");
				break;
			case 12:
				tileWidth = 28;
				tileHeight = 28;
				emptyCursorX = tileWidth << 2;
				carryCursorY = tileHeight;
				wallStripY = tileHeight << 1;
				coinX = tileHeight << 2;
				coinY = tileHeight;
				// From base size 12 on, the coin cut is baseSize pixels square instead of 10.
				coinW = BaseCanvas2.baseSize;
				coinH = BaseCanvas2.baseSize;
				borderX = coinX + (coinW << 1);
				borderY = coinY;
				borderW = 6;
				borderH = 6;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 9;
				margin = 9;
				frameTileX = borderX + borderW;
				// Unlike the other cases, this one ties frameTileY to margin: 9 << 1 = 18.
				frameTileY = margin << 1;
				frameTileW = 9;
				frameTileH = 7;
				cornerLabelWidth = 80;
				cornerLabelHeight = 16;
				cellIconX = 120;
				cellIconY = coinY + coinH;
				cellIconW = 11;
				cellIconH = 11;
				insetBase = 2;
				wallThickness = 4;
				insetSize = insetBase;
				cursorAccel = Game.stepSmall;
				cursorMaxSpeed = Game.toFixed(4);
				pieceAccel = Game.stepSmall;
				pieceMaxSpeed = Game.toFixed(BaseCanvas2.baseSize / 2);
				boardSize = 96;
				borderWidth = 3;
				headerHeight = 45;
				headerY = 16;
				titleY = 32;
				labelYBottom = 160;
				counterX = 3;
				cornerLabelOffset = -2;
				scaleMin = Game.parseScale("0.9");
				scaleMax = Game.parseScale("1.1");
				break;
			case 18:
				tileWidth = 38;
				tileHeight = 38;
				emptyCursorX = tileWidth << 2;
				// carryCursorY is assigned inside this expression, so wallStripY = 38 + 38 = 76.
				// coinY below depends on that assignment coming first.
				wallStripY = (carryCursorY = tileHeight) + tileHeight;
				coinX = tileHeight << 2;
				coinY = carryCursorY;
				coinW = BaseCanvas2.baseSize;
				coinH = BaseCanvas2.baseSize;
				borderX = coinX + (coinW << 1);
				borderY = coinY;
				borderW = 9;
				borderH = 9;
				frameTileX = borderX + borderW;
				frameTileY = borderY;
				frameTileW = 10;
				frameTileH = 8;
				cornerLabelWidth = 110;
				cornerLabelHeight = 21;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 12;
				margin = 12;
				cellIconX = tileWidth << 2;
				cellIconY = frameTileY + frameTileH * 3;
				cellIconW = 12;
				cellIconH = 12;
				// Only this base size defines the end-cap cuts; every other size keeps the -1
				// defaults.
				verticalCapX = 0xd2;
				verticalCapY = 0x2c;
				verticalCapW = 9;
				verticalCapH = 18;
				horizontalCapX = 0xd2;
				horizontalCapY = 0x1a;
				horizontalCapW = 18;
				horizontalCapH = 9;
				insetBase = 3;
				wallThickness = 6;
				insetSize = insetBase;
				cursorAccel = Game.stepMedium;
				cursorMaxSpeed = Game.toFixed(8);
				pieceAccel = Game.stepLarge;
				pieceMaxSpeed = Game.toFixed(10);
				boardSize = 160;
				borderWidth = 5;
				headerHeight = 67;
				headerY = 24;
				titleY = 48;
				labelYBottom = 240;
				counterX = 4;
				cornerLabelOffset = 1;
				scaleMin = Game.parseScale("0.75");
				scaleMax = Game.parseScale("1.25");
				break;
			case 36:
				tileWidth = 76;
				tileHeight = 76;
				emptyCursorX = tileWidth << 2;
				wallStripY = (carryCursorY = tileHeight) + tileHeight;
				coinX = tileHeight << 2;
				coinY = carryCursorY;
				coinW = BaseCanvas2.baseSize;
				coinH = BaseCanvas2.baseSize;
				borderX = coinX + (coinW << 1);
				borderY = coinY;
				borderW = 18;
				borderH = 18;
				frameTileX = borderX + borderW;
				frameTileY = borderY;
				frameTileW = 20;
				frameTileH = 16;
				cornerLabelWidth = 220;
				cornerLabelHeight = 42;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 24;
				margin = 24;
				cellIconX = tileWidth << 2;
				cellIconY = frameTileY + frameTileH * 3;
				cellIconW = 24;
				cellIconH = 24;
				insetBase = 6;
				wallThickness = 12;
				insetSize = insetBase;
				// Speeds are the base-18 values doubled. scaleMin is halved and scaleMax doubled,
				// so the preview shrinks and grows faster per frame.
				cursorAccel = Game.stepMedium << 1;
				cursorMaxSpeed = Game.toFixed(8) << 1;
				pieceAccel = Game.stepLarge << 1;
				pieceMaxSpeed = Game.toFixed(10) << 1;
				boardSize = 320;
				borderWidth = 10;
				headerHeight = 134;
				headerY = 48;
				titleY = 96;
				labelYBottom = 480;
				counterX = 8;
				cornerLabelOffset = 0;
				scaleMin = Game.parseScale("0.75") / 2;
				scaleMax = Game.parseScale("1.25") << 1;
				break;
			default:
				tileWidth = 48;
				tileHeight = 48;
				emptyCursorX = tileWidth << 2;
				wallStripY = (carryCursorY = tileHeight) + tileHeight;
				coinX = tileHeight << 2;
				coinY = carryCursorY;
				coinW = BaseCanvas2.baseSize;
				coinH = BaseCanvas2.baseSize;
				borderX = coinX + (coinW << 1);
				borderY = coinY;
				borderW = 12;
				borderH = 12;
				frameTileX = borderX + borderW;
				frameTileY = borderY;
				frameTileW = 10;
				frameTileH = 8;
				cornerLabelWidth = 155;
				cornerLabelHeight = 32;
				cursorX = tileWidth * 5;
				gridPad = 0;
				hintCount = 15;
				margin = 15;
				cellIconX = tileWidth << 2;
				cellIconY = 78;
				cellIconW = 12;
				cellIconH = 12;
				insetBase = 4;
				wallThickness = 8;
				insetSize = insetBase;
				// Only the default case gives the cursor and piece accelerations as parsed
				// fractions instead of the Game.step constants.
				cursorAccel = Game.parseScale("2.5");
				cursorMaxSpeed = Game.toFixed(11);
				pieceAccel = Game.parseScale("1.3");
				pieceMaxSpeed = Game.toFixed(13);
				boardSize = 160;
				borderWidth = 5;
				headerHeight = 110;
				headerY = 36;
				titleY = 72;
				labelYBottom = 320;
				counterX = 6;
				cornerLabelOffset = 2;
				scaleMin = Game.parseScale("0.75");
				scaleMax = Game.parseScale("1.25");
				break;
		}

		// Both images are loaded here, so later getter calls return the cached copies.
		loadTileImage();
		getAddledImage();
		random = new Random();
	}

	/**
	 * Creates the screen-sized back buffer on the first call and returns the same image
	 * afterwards.
	 */
	private static Image getScaledBackground() {
		if (backBuffer == null) {
			backBuffer = Game.createImage(Game.screenWidth, Game.screenHeight);
		}
		return backBuffer;
	}

	/**
	 * A failed load is ignored and tileImage stays null until a later call succeeds.
	 */
	private static Image loadTileImage() {
		if (tileImage == null) {
			try {
				tileImage = AppController.loadImage("tile.png");
			} catch (Exception e) {
			}
		}
		return tileImage;
	}

	public static Image getAddledImage() {
		if (addledImage == null) {
			try {
				addledImage = AppController.loadImage("addled.png");
			} catch (Exception e) {
			}
		}
		return addledImage;
	}

	/**
	 * The sheet depends on useCompactLayout at the time of the first call. Later changes to the
	 * flag do not reload it.
	 */
	public static Image getBlocksImage() {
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

	/**
	 * Stores the screen size and allocates the clip rectangle. Sprites, the grid and the saved
	 * progress come later, in setup.
	 */
	public PuzzleBoard(AppController app) {
		super(app);

		byte[] data = new byte[] { 0x65, 5, 1, 1, -95, 1, -95, -92, 0, 12, 12, 16, 0, -92, 17, 12, 12, 1, 0, -92, 0, 0,
				18, 0, 0, -92, 0, 80, 0, 0, -80 };

		clipRect = new int[4];
		dragging = false;
		displayWidth = Game.screenWidth;
		displayHeight = Game.screenHeight;
	}

	// bits are numbered from the most significant bit of each byte
	private boolean isSolved(int bit) {
		// For bit 13: byteIndex 1, shift 13 - 8 = 5, mask 0x80 >> 5 = 4. Valid bits are 0 to 303,
		// the 38 bytes of the array.
		int byteIndex = bit / 8;
		// The byte is sign-extended when it widens to int, but the mask is a single positive bit
		// of at most 0x80, so the AND is never negative and > 0 works as a set test.
		if ((solvedBits[byteIndex] & 0x80 >> (bit - 8 * byteIndex)) > 0) {
			return true;
		}
		return false;
	}

	private boolean isHinted(int bit) {
		int byteIndex = bit / 8;
		// Same numbering as isSolved, but it reads hintBits. Bit 0 is hintBits[0] &
		// 0x80.
		if ((hintBits[byteIndex] & 0x80 >> (bit - 8 * byteIndex)) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes a fixed 93-byte record: 38 bytes of solvedBits, four 4-byte ints, 38 bytes of
	 * hintBits and a 1-byte boolean. Whatever reads "addled_data" must use this same order and
	 * these sizes. Reordering or resizing a field breaks records that are already stored.
	 */
	private final void saveState() throws IOException {

		// The record is built in memory first so that saveData receives it in one call.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.write(solvedBits, 0, solvedBits.length);
		out.writeInt(solvedCount);
		out.writeInt(lastUnlocked);
		out.writeInt(currentLevel);
		out.writeInt(cash);
		out.write(hintBits, 0, hintBits.length);
		out.writeBoolean(hintsEnabled);
		// Closing flushes the data stream into the byte buffer before toByteArray reads it.
		out.close();

		// setup reads this record back in the same field order and rounds lastUnlocked up to end
		// in 9.
		AppController.saveData("addled_data", buffer.toByteArray());
	}

	/**
	 * Moves the held piece one column left only when the cursor cell's left edge is open (mask bit
	 * 4) and the target cell is empty (type 0). The board is pushed to the undo history before the
	 * move, while the piece is still in hand.
	 */
	private final void tryMoveLeft() {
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
			// pushUndoState runs while heldPiece is set, because it writes the held piece into the
			// cursor cell of the snapshot.
			if (getCellType(dir, row) == 0) {
				pushUndoState();
				// 2 is Canvas.LEFT.
				moveCursor(2);
			}
		}
	}

	private final void tryMoveRight() {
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
				// 5 is Canvas.RIGHT; the undo snapshot is taken first, as for the left move.
				moveCursor(5);
			}
		}
	}

	/**
	 * Puts the board in state 10 and adds a timer box whose end reaches onItemEnd with type as the
	 * event code. A value of 0 or less leaves the box's own lifetime unchanged.
	 */
	private final void scheduleEvent(int value, short type) {
		eventBox = new Box();
		eventBox.attributes[2] = type;
		eventBox.listener = this;
		gameState = 10;
		if (value > 0) {
			eventBox.setLifetime((short) value);
		}
		add(eventBox);
	}

	/**
	 * Marks the dirty rectangle empty. addDirtyRect checks index 2 for -1 to detect this.
	 */
	private final void clearDirtyRect() {
		dirtyRect[0] = -1;
		dirtyRect[1] = -1;
		dirtyRect[2] = -1;
		dirtyRect[3] = -1;
	}

	/**
	 * Dispatches a key by gameState after feeding the unlock sequence check. Game-action codes and
	 * raw KEY_STAR and KEY_POUND values share the inner switches: 15 and 42 behave as the left
	 * soft key and 17 and 35 as the right one.
	 */
	public final void keyPressed(int key) {
		int action = super.controller.getGameAction(key);
		// Stamped on every press, so pollKeys waits 750 ms before repeating a held direction.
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
		// Each character must match the sequence at the same position. On a mismatch the whole
		// input is dropped, including the key just typed, so typing *79 leaves the input empty.
		if (cheatInput.length() > 0 && !cheatInput.equals(cheatSequence.substring(0, cheatInput.length())))
		{
			cheatInput = "";
		}
		else if (cheatInput.length() == cheatSequence.length())
		{
			// success!
			Context alert = new Context(fontBold, buttonUp, "All Levels Unlocked!", null);
			Box alertSprite = new Box(Game.screenWidth / 2, Game.screenHeight / 2, new Sprite(alert));
			add(alertSprite);
			alertSprite.setLifetime((short) 48);
			// With lastUnlocked 299 the tens digit can reach 299 / 10 = 29, so every level number
			// from 0 to 299 becomes selectable.
			lastUnlocked = 299;
			// The unlock is saved at once. A failed save is ignored, and the new value still holds
			// in memory.
			try {
				saveState();
			} catch (Exception e) {
			}
			cheatInput = "";
		}

		// States not listed below ignore keys.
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
					case Canvas.KEY_POUND:
						popUndoState();
						// falls through to the selection check
					case Canvas.FIRE: {
						int type;
						// After an undo, the restored cell under the cursor is picked up if it
						// holds a piece, that is, any type other than 0 or 7.
						if ((type = getCellType(cursorCol, cursorRow)) != 0 && type != 7) {
							selectTile(true);
							return;
						}
						break;
					}
					case 15:
					case Canvas.KEY_STAR:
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
						// Dropping puts the held piece back into the cursor cell and starts a new
						// dirty rectangle from its bounds. A type 5 or 9 dropped under an occupied
						// cell with an open top regains the 0x200 flag that setCellType cleared.
						clearDirtyRect();
						setCellType(cursorCol, cursorRow, heldPiece.attributes[2]);
						pieceGrid[cursorCol][cursorRow] = heldPiece;
						addDirtyRect(heldPiece.getBounds());
						heldPiece = null;
						if ((getCellType(cursorCol, cursorRow) == 5 || getCellType(cursorCol, cursorRow) == 9) &&
								cursorRow > 0 && getCellType(cursorCol, cursorRow - 1) != 0 && getCellType(cursorCol, cursorRow - 1) != 7 &&
								(getCellWallMask(cursorCol, cursorRow) & 1) > 0) {
							cellFlags[cursorCol][cursorRow] |= 0x0200;
						}
						// A plain drop returns to state 0 without running the board rules; the
						// rules run after cursor moves, through onItemBound.
						resetLevelState();
						return;

					case 15:
					case Canvas.KEY_STAR:
						showResetDialog();
						return;
					case 17:
					case Canvas.KEY_POUND:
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
						// are unlocked. The tens digit wraps between 0 and lastUnlocked / 10.
						if (lastUnlocked < 10) break;
						tensDigit--;
						if (tensDigit < 0)
							tensDigit = (lastUnlocked / 10);
						// Every digit change goes straight to returnToMenu, which shrinks the
						// preview (state 8) and loads selectedLevel once the preview is small
						// enough.
						selectedLevel = getLevelNumber();
						returnToMenu();
						return;
					case Canvas.LEFT:
						// The ones digit wraps from 0 to 9 and borrows from the tens digit, which
						// wraps to lastUnlocked / 10. With lastUnlocked 19, level 10 going left
						// gives 09, and level 00 gives 19.
						onesDigit--;
						if (onesDigit < 0) {
							onesDigit = 9;
							tensDigit--;
							if (tensDigit < 0)
								tensDigit = (lastUnlocked / 10);
						}
						selectedLevel = getLevelNumber();
						returnToMenu();
						return;
					case Canvas.RIGHT:
						// Mirror of LEFT: with lastUnlocked 19, level 19 going right wraps to 00.
						onesDigit++;
						if (onesDigit == 10) {
							onesDigit = 0;
							tensDigit++;
							if (tensDigit > (lastUnlocked / 10))
								tensDigit = 0;
						}
						selectedLevel = getLevelNumber();
						returnToMenu();
						break;
					case Canvas.DOWN:
						if (lastUnlocked < 10) break;
						tensDigit++;
						if (tensDigit > (lastUnlocked / 10))
							tensDigit = 0;
						selectedLevel = getLevelNumber();
						returnToMenu();
						return;
					case Canvas.FIRE:
						// Saves, removes the status mark and starts the zoom into play (state 9).
						// The level already loaded for the preview is the one that is played.
						try {
							saveState();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (coinBox != null) {
							coinBox.remove();
						}
						clearTopArea();
						gameState = 9;
						return;
					case 15:
					case Canvas.KEY_STAR:
						// A hint costs 500 cash and is offered only for a level that is neither
						// hinted nor solved; otherwise the break leaves the key without effect.
						if (hintsEnabled) {
							if (isHinted(currentLevel) || isSolved(currentLevel))
								break;
							if (cash >= 500)
								showHintConfirm();
							else						// cannot afford hint
								showNoCashDialog();
							return;
						}
						break;
					case 17:
					case Canvas.KEY_POUND:
						// Skip works only on a solved level. drawLevelScreen counted no reward for
						// it, so advanceLevel adds nothing to cash before moving the digits on.
						// The new level is then loaded and the preview redrawn.
						if (isSolved(currentLevel)) {
							coinBox.remove();
							arrowGroup.remove();
							advanceLevel();
							currentLevel = getLevelNumber();
							try {
								loadLevel(currentLevel);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
							drawLevelScreen();
							layoutBoard(boardSize);
							layoutArrows();
							coinBox.remove();
							return;
						}
						break;
					default:
						break;
				}
				return;

			// Any key removes the pending event box.
			case 10:
				eventBox.remove();
				return;

			case 11:				// confirm
				switch (action) {
					case 15:
					case Canvas.KEY_STAR:
						// Declining repaints the screen, reloads the piece sprites and edge
						// arrows, restores the labels and returns to the state saved by
						// showResetDialog.
						cursorBox.invalidate();
						if (heldPiece != null) {
							heldPiece.invalidate();
						}
						drawRegion(0, 0, Game.screenWidth, Game.screenHeight);
						drawFullClip();
						reloadAll();
						updateResetMenu();
						// returnState holds the state that was active before the dialog opened.
						gameState = returnState;
						return;
					case 17:
					// Confirming drops any held piece, releases the board pieces and reopens the
					// level screen, which reloads the level from its data file.
					case Canvas.KEY_POUND:	// yes
						if (heldPiece != null) {
							heldPiece.invalidate();
							heldPiece.remove();
							heldPiece = null;
						}
						releaseAll();
						openLevelScreen();
						break;
					default:
						break;
				}
				return;
			case 12:
				switch (action) {
					case 15:
					case Canvas.KEY_STAR:
						// Declining the exit restores returnState and reactivates the canvas and
						// grid. The repaint depends on whether the board, the level screen or a
						// preview transition was showing.
						gameState = returnState;
						setFlag(Box.ACTIVE, true);
						grid.setFlag(Box.ACTIVE, true);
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
								arrowGroup.setDepth(App.overlayDepth);
								coinBox.remove();
								drawLevelScreen();
								layoutBoard(boardSize);
								layoutArrows();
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
					case Canvas.KEY_POUND:
						// Confirming leaves through the controller.
						super.controller.exitGame();
						return;
					default:
						return;
				}

			case 13:
				switch (action) {
					case 15:
					case Canvas.KEY_STAR:
						openLevelScreen();
						return;
					case 17:
					case Canvas.KEY_POUND:
						int nextHint = currentLevel;
						// Sets the hint bit with the same MSB-first numbering as isHinted: level
						// 13 sets mask 4 in byte 1.
						hintBits[nextHint / 8] |= (128 >> (nextHint - ((nextHint / 8) << 3)));
						cash -= 500;		// cost of a hint
						// Clamped at 0, although the confirm dialog opens only with cash of at
						// least 500.
						if (cash < 0)
							cash = 0;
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

			// States 14 and 15 are message dialogs; any key closes them by reopening the level
			// screen.
			case 14:
				openLevelScreen();
				return;

			case 15:
				openLevelScreen();
				return;

			case 16:
				// The pending reward is credited to the cash before the completion screen is shown.
				displayedCash += pendingReward;
				pendingReward = 0;
				// showLevelComplete takes one more step: pendingReward goes from 0 to -1, so the
				// end message is scheduled. refreshScores then sets the shown cash to the saved
				// cash.
				showLevelComplete();
				refreshScores();
				return;

			default:
				break;
		}
	}


	/**
	 * The tens digit comes from tensDigit and the ones digit from onesDigit, so 3 and 7 give level
	 * 37.
	 */
	private final int getLevelNumber() {
		return tensDigit * 10 + onesDigit;
	}

	/**
	 * repeat the move for direction keys that are held down
	 */
	private final void pollKeys() {
		if ((System.currentTimeMillis() - lastKeyTime) < 750L) {		/* input is too fast */
			return;
		}

		// Only one direction repeats per call, checked in the order up, down, left, right.
		// moveCursor switches to state 4, so the next repeat waits until onItemBound returns to
		// state 0 or 1. Other states ignore held keys.
		switch (gameState) {
			case 0:
				if (((Game) super.controller).isActionPressed(Canvas.UP)) {
					moveCursor(Canvas.UP);
					return;
				}
				if (((Game) super.controller).isActionPressed(Canvas.DOWN)) {
					moveCursor(Canvas.DOWN);
					return;
				}
				if (((Game) super.controller).isActionPressed(Canvas.LEFT)) {
					moveCursor(Canvas.LEFT);
					return;
				}
				if (((Game) super.controller).isActionPressed(Canvas.RIGHT)) {
					moveCursor(Canvas.RIGHT);
				}
				break;
			case 1:
				if (((Game) super.controller).isActionPressed(Canvas.LEFT)) {
					tryMoveLeft();
					return;
				}
				if (((Game) super.controller).isActionPressed(Canvas.RIGHT)) {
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
			// The held piece leaves the grid for the length of the move and is placed in the new
			// cell below. pickUpAgain makes the board select it again if the rules fire after the
			// move.
			pickUpAgain = true;
			setCellType(cursorCol, cursorRow, 0);
			pieceGrid[cursorCol][cursorRow] = null;
		}
		Effect anim;
		// Columns wrap: moving left from column 0 lands on columns - 1, and moving right from the
		// last column lands on 0. Rows wrap the same way below.
		if (dir == Canvas.LEFT || dir == Canvas.RIGHT) {
			final int scr = dir == Canvas.LEFT ? -1 : +1;
			cursorCol += scr;
			if (cursorCol < 0)
				cursorCol = columns - 1;
			else if (cursorCol == columns)
				cursorCol = 0;
			// Animation type 15 is given x bounds and type 16 y bounds, the same pairing that
			// triggerEffect and advanceTiles use.
			anim = new Animation(cursorBox, 15);
			// Key 3 is the step sign, and keys 0 and 1 are the upper and lower bounds. They are
			// first set to the whole cursor range, then the bound in the moving direction is
			// narrowed to one tile ahead.
			anim.setParam(3, scr);
			anim.setParam(905071, cursorAccel);
			anim.setParam(905072, cursorMaxSpeed);
			anim.setParam(10220222, 0);
			anim.setParam(0, cursorMaxX);
			anim.setParam(1, cursorMinX);
			if (scr > 0) {
				anim.setParam(0, cursorBox.position[0] + tileWidth);
				// Mode 7 is used when the new column wrapped to the far side, and mode 9 for a
				// plain step. On event 7, onItemBound sets a bound one tile in from the opposite
				// edge and switches to mode 9, whose event ends the move.
				if (cursorCol == 0) {
					anim.setParam(4, 7);	// scroll wrapping around
				} else {
					anim.setParam(4, 9);
				}
			} else {
				anim.setParam(1, cursorBox.position[0] - tileWidth);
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
			anim = new Animation(cursorBox, 16);
			anim.setParam(3, scr);
			anim.setParam(905071, cursorAccel);
			anim.setParam(905072, cursorMaxSpeed);
			anim.setParam(10220222, 0);
			anim.setParam(0, cursorMaxY);
			anim.setParam(1, cursorMinY);
			if (scr > 0) {
				anim.setParam(0, cursorBox.position[1] + tileHeight);
				if (cursorRow == 0) {
					anim.setParam(4, 7);	// scroll wrapping around
				} else {
					anim.setParam(4, 9);
				}
			} else {
				anim.setParam(1, cursorBox.position[1] - tileHeight);
				if (cursorRow == rows - 1) {
					anim.setParam(4, 7);	// scroll wrapping around
				} else {
					anim.setParam(4, 9);
				}
			}
		}
		cursorBox.setEffect(anim);

		// The held piece is placed after the column or row update, so during the animation it sits
		// in the destination cell.
		if (gameState == 1) {	// re-assign piece
			setCellType(cursorCol, cursorRow, heldPiece.attributes[2]);
			pieceGrid[cursorCol][cursorRow] = heldPiece;
		}

		/* wait for the cursor animation */
		gameState = 4;
		// With the listener set, the animation's bound events reach onItemBound, which ends state
		// 4.
		cursorBox.listener = this;
	}

	/**
	 * Picks up the piece under the cursor: the cursor is placed and switched to the carry sprite,
	 * the cell is emptied and its Box moves to heldPiece. The cell's 0x200 flag is carried on the
	 * piece as flag 512 so that a drop or an undo snapshot can restore it. The cell must hold a
	 * piece, since pieceGrid is null for empty cells.
	 */
	private final void selectTile(final boolean saveBlock) {
		updateCursor();
		cursorBox.invalidate();
		cursorBox.setSprite(carryCursorSprite);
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
		// Three results feed the final decision: bubble changes, stack changes and the matches
		// found by updateCells.
		boolean bubblesFound = false, modStackFound = false, effFound = false, localStateChanged;
		clearDirtyRect();
		// flush old effects
		for (int y = 0, x; y < rows; y++) {
			for (x = 0; x < columns; x++) {
				newStates[x][y] = 7;
			}
		}
		// for each cell (from bottom to top)
		for (int y = rows - 1, x; y >= 0; y--) {
			for (x = 0; x < columns; x++) {
				// isBlockedBelow is true when a type 11 cell that is not an exit lies below in the
				// column before any type 7. A type 13 without one turns into 6.
				if (getCellType(x, y) == 13 &&
						!isBlockedBelow(x, y)) {
					newStates[x][y] = 6;
					bubblesFound = true;
				}
				// Cells that are or are about to become 6, and 14s, turn into 13 while a type 11
				// lies below. Otherwise they act on the cell above: a colour block becomes 8, and
				// a type 10 or 12 becomes 14. Scanning upward lets a 14 set on row y - 1 be
				// handled when that row is visited next.
				if (getCellType(x, y) == 6 ||
						newStates[x][y] == 6 ||
						newStates[x][y] == 14) {
					if (isBlockedBelow(x, y)) {
						newStates[x][y] = 13;
						bubblesFound = true;
					} else if (y > 0 && isColorBlock(getCellType(x, y - 1))) {
						newStates[x][y - 1] = 8;
						bubblesFound = true;
					} else if (y > 0 &&
							(getCellType(x, y - 1) == 10 ||
							getCellType(x, y - 1) == 12)) {
						newStates[x][y - 1] = 14;
						bubblesFound = true;
					}
				}
			}
		}
		// scan cells for falling
		for (int y = 0, x; y < rows; y++) {
			for (x = 0; x < columns; x++) {
				int localType = getCellType(x, y);
				// A 5 or 9 resting on a 6 that exists or is about to form is removed (state 0). If
				// the cursor is on it, it is not picked up again.
				if ((localType == 5 || localType == 9) && y < rows - 1 &&
						(getCellType(x, y + 1) == 6 ||
							newStates[x][y + 1] == 6 ||
							newStates[x][y + 1] == 14)) {
					newStates[x][y] = 0;
					modStackFound = true;
					if (cursorCol == x && cursorRow == y) {
						pickUpAgain = false;
					}
					continue;
				}
				// A 5 that cannot fall, has no 0x200 flag and has an open top under a piece other
				// than empty, 7, 11 or a linked pair turns into 9.
				if (localType == 5 && !isBlockedBelow(x, y)) {
					if (!canFall(x, y, false) && (cellFlags[x][y] & 0x0200) == 0 &&
							y > 0 &&
							getCellType(x, y - 1) != 0 &&
							getCellType(x, y - 1) != 7 &&
							getCellType(x, y - 1) != 11 &&
							!isLinkedPair(x, y - 1) &&
							(getCellWallMask(x, y) & 1) > 0) {
						newStates[x][y] = 9;
						modStackFound = true;
						continue;
					}
				}
				// A 5 or 9 in the top row, under an empty, 7 or 11 cell, or with a closed top edge
				// loses its 0x200 flag and keeps its state.
				if ((localType == 5 || localType == 9) &&
						(y == 0 || getCellType(x, y - 1) == 0 ||
							getCellType(x, y - 1) == 7 ||
							getCellType(x, y - 1) == 11 ||
							(getCellWallMask(x, y) & 1) == 0)) {
					cellFlags[x][y] &= ~0x0200;
					newStates[x][y] = 7;
				} else if (localType == 9 && !isBlockedBelow(x, y)) {
					if (!canFall(x, y, false) && y > 0 && (cellFlags[x][y] & 0x0200) == 0 &&
							getCellType(x, y - 1) != 0 &&
							getCellType(x, y - 1) != 7 &&
							getCellType(x, y - 1) != 11 && !isLinkedPair(x, y - 1) &&
							(getCellWallMask(x, y) & 1) > 0) {
						newStates[x][y] = 0;
						modStackFound = true;
						if (cursorCol == x && cursorRow == y) {
							pickUpAgain = false;
						}
					}
				}
			}
		}
		modStackFound = modStackFound || bubblesFound;
		// updateCells runs after these passes, so it sees the newStates entries they set.
		effFound = updateCells() || modStackFound;
		// stampedFlags gets a full copy first, so cells without a new state keep their walls and
		// flags.
		for (int y = 0; y < cellFlags.length; y++) {
			System.arraycopy(cellFlags[y], 0, stampedFlags[y], 0, cellFlags[y].length);
		}
		// write the new states into the copy
		for (int y = 0, x; y < rows; y++) {
			for (x = 0; x < columns; x++) {
				// State 15 is stamped as type 10 with no wall bits (0xA0). Any other new state
				// replaces the whole value in the copy with the type alone, dropping its wall and
				// flag bits there.
				if (newStates[x][y] == 15) {
					stampedFlags[x][y] = 0xA0;
				} else if (newStates[x][y] != 7) {
					stampedFlags[x][y] = newStates[x][y] << 4;
				}
			}
		}
		// links between neighbouring pieces, checked against the copy
		localStateChanged = false;
		{
			// cellFlags is swapped for the stamped copy while links are checked, so getCellType
			// and the partner helpers see the next board. It is swapped back after the loop.
			int[][] buffer = cellFlags;
			cellFlags = stampedFlags;
			for (int y = 0, x; y < rows; y++) {
				for (x = 0; x < columns; x++) {
					int localType;
					// Operator precedence groups this as type 10, or type 12 with state 15. In the
					// copy a 15 already reads as type 10, so both cases pass.
					if ((localType = getCellType(x, y)) == 10 ||
							localType == 12 && newStates[x][y] == 15) {
						Box piece = pieceGrid[x][y];
						// A cell leaving (14) or losing its links (12) drops both link flags:
						// 0x8000 for the left side and 0x2000 for the right.
						if (newStates[x][y] == 14 ||
								newStates[x][y] == 12) {
							piece.setFlag(0x2000, false);
							piece.setFlag(0x8000, false);
						} else {
							boolean jump = false;
							// A left link forms when a partner chain exists on that side and
							// neither cell can rise. A new link sets 0x8000 and the one-shot flag
							// 0x10 and marks the cell state 10; a lost link clears 0x8000 and sets
							// the one-shot flag 0x04.
							if (x > 0 &&
									(hasPartnerLeft(x, y) || (hasPartnerRight(x, y) && isSolidType(getCellType(x - 1, y)))) &&
									!canRise(x, y) && !canRise(x - 1, y)) {
								if (!piece.hasFlag(0x8000)) {
									newStates[x][y] = 10;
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
							// Mirror for the right side, using 0x2000 for the link, 0x20 for a new
							// link and 0x08 for a lost one.
							if (x < columns - 1 &&
									(hasPartnerRight(x, y) || (hasPartnerLeft(x, y) && isSolidType(getCellType(x + 1, y)))) &&
									!canRise(x, y) && !canRise(x + 1, y)) {
								if (!piece.hasFlag(0x2000)) {
									newStates[x][y] = 10;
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

							// Compact layout reacts to any lost link (one-shot flag 4 or 8 still
							// set, cleared later by applyCellState). The other layout reacts only
							// when the piece has no links left.
							if (useCompactLayout) {
								if (piece.hasFlag(0x04) || piece.hasFlag(0x08)) {
									newStates[x][y] = 10;
									localStateChanged = true;
								}
							} else {
								if (jump && !piece.hasFlag(0x8000) && !piece.hasFlag(0x2000)) {
									newStates[x][y] = 10;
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
		effFound = localStateChanged || effFound;
		// When anything changed, the board commits: the cursor is hidden, a held piece goes back
		// to its cell, running moves are ended, and state 5 waits while the new states animate.
		if (effFound) {
			if (!active) {
				playSound(0, 1);
			}
			cursorBox.hide();
			if (heldPiece != null) {
				addDirtyRect(heldPiece.getBounds());
				// The held piece is put back into the cursor cell so it takes part in the state
				// changes.
				pieceGrid[cursorCol][cursorRow] = heldPiece;
				heldPiece = null;
			}
			// pendingCallbacks ends up as the number of cells stamped below, out of a callbackBudget
			// of 64.
			callbackBudget = 64;
			pendingCallbacks = 0;
			// finishMove snaps moving pieces to their targets before the new states are applied.
			finishMove();
			gameState = 5;
			for (int y = 0, x, localType; y < rows; y++) {
				for (x = 0; x < columns; x++) {
					localType = getCellType(x, y);
					if (newStates[x][y] != 7) {
						Box piece = pieceGrid[x][y];
						// setCellType writes the new state as the type and clears 0x200. 0x100 is
						// then cleared again, and new 9s get 0x200 back.
						setCellType(x, y, newStates[x][y]);
						piece.setState(newStates[x][y]);
						cellFlags[x][y] &= ~0x0100;
						if (newStates[x][y] == 9) {
							cellFlags[x][y] |= 0x0200;
						}
						piece.listener = null;
						if (useCompactLayout) {
							applyCellState(piece, x, y);
						} else {
							setCellSprite(piece, x, y);
						}
						piece.listener = this;
						pendingCallbacks++;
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

    /**
     * Second rule pass over newStates. Matching colour blocks clear, type 10 and 12 cells switch
     * between linked and free depending on adjacent 5 or 9 pieces that stay, and type 11 cells
     * start or stop their sprite depending on whether anything stays above them. Returns true when
     * a colour block or a 10 or 12 changed; the type 11 sprite changes do not count.
     */
    private final boolean updateCells() {
        boolean changed = false;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int cell = getCellType(c, r);
                boolean hasMatch;
                Box cell2;
                // A colour block is cleared when at least one orthogonal neighbour of the same
                // type is not flagged 8. Bounds are tested before each neighbour is read, so edge
                // cells only look inward.
                if (newStates[c][r] != 8 && isColorBlock(cell)
                        && (c > 0 && newStates[c - 1][r] != 8 && getCellType(c - 1, r) == cell
                        || c < columns - 1 && newStates[c + 1][r] != 8 && getCellType(c + 1, r) == cell
                        || r > 0 && newStates[c][r - 1] != 8 && getCellType(c, r - 1) == cell
                        || r < rows - 1 && newStates[c][r + 1] != 8 && getCellType(c, r + 1) == cell)) {
                    // For example, two type 3 blocks side by side both clear. The second still
                    // matches because its neighbour's new state 0 is not 8.
                    newStates[c][r] = 0;
                    changed = true;
                    if (cursorCol == c && cursorRow == r) {
                        pickUpAgain = false;
                    }
                } else if (cell == 10 && newStates[c][r] != 14) {
                    // hasMatch is true when none of the four neighbours is a 5 or 9 that stays; a
                    // 5 or 9 being removed (state 0) does not count.
                    hasMatch = ((c <= 0 || getCellType(c - 1, r) != 5
                            || newStates[c - 1][r] == 0)
                            && (c <= 0 || getCellType(c - 1, r) != 9
                            || newStates[c - 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 5
                            || newStates[c + 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 9
                            || newStates[c + 1][r] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 5
                            || newStates[c][r - 1] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 9
                            || newStates[c][r - 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 5
                            || newStates[c][r + 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 9
                            || newStates[c][r + 1] == 0));
                    // A 10 next to a remaining 5 or 9 becomes 12 and loses both link flags.
                    if (!hasMatch) {
                        newStates[c][r] = 12;
                        changed = true;
                        cell2 = pieceGrid[c][r];
                        cell2.setFlag(32768, false);
                        cell2.setFlag(8192, false);
                    }
                } else if (cell == 12 && newStates[c][r] != 14) {
                    hasMatch = ((c <= 0 || getCellType(c - 1, r) != 5
                            || newStates[c - 1][r] == 0)
                            && (c <= 0 || getCellType(c - 1, r) != 9
                            || newStates[c - 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 5
                            || newStates[c + 1][r] == 0)
                            && (c >= columns - 1 || getCellType(c + 1, r) != 9
                            || newStates[c + 1][r] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 5
                            || newStates[c][r - 1] == 0)
                            && (r <= 0 || getCellType(c, r - 1) != 9
                            || newStates[c][r - 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 5
                            || newStates[c][r + 1] == 0)
                            && (r >= rows - 1 || getCellType(c, r + 1) != 9
                            || newStates[c][r + 1] == 0));
                    // A 12 with no remaining 5 or 9 beside it returns to 10 through state 15 and
                    // is flagged 128 for applyCellState.
                    if (hasMatch) {
                        newStates[c][r] = 15;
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
                        // Stops at the first occupied cell that is not being removed. Cells being
                        // removed are looked past.
                        if (getCellType(c, t) != 0 && newStates[c][t] != 0) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        // In compact layout the animated sprite belongs to the area's first child,
                        // not to the area itself.
                        if (useCompactLayout) {
                            ((Area) cell2).firstChild().sprite.stop();
                        } else {
                            cell2.sprite.stop();
                        }
                    } else if (useCompactLayout) {
                        ((Area) cell2).firstChild().sprite.start();
                    } else {
                        cell2.sprite.setFrame(0);
                        cell2.sprite.start();
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Replays the left handle (tag 100) and right handle (tag 101) children of a compact cell as a
     * single play ending on frame 4, with no listener. When at least one handle was found and
     * bothAxes is set, event offsetX is scheduled on the area after 10 ticks, for onItemEvent.
     * Returns whether a handle existed.
     */
    private final boolean attachHandles(Area area, byte offsetX, boolean bothAxes) {
        boolean found = false;
        Box item = area.firstChild();

        while (item != null && item.attributes[2] != 100) {
            item = item.next;
        }

        if (item != null) {
            found = true;
            item.setSprite(leftHandleSprite.copy());
            item.sprite.setFrameDelay(1);
            item.sprite.setFrame(4);
            item.sprite.setLoops(1);
            item.sprite.reset();
            item.listener = null;
        }

        for (item = area.firstChild(); item != null && item.attributes[2] != 101; item = item.next) {
            // walk to the handle tagged 101
        }

        if (item != null) {
            found = true;
            item.setSprite(rightHandleSprite.copy());
            item.sprite.setFrameDelay(1);
            item.sprite.setFrame(4);
            item.sprite.setLoops(1);
            item.sprite.reset();
            item.listener = null;
        }

        if (found && bothAxes) {
            area.schedule(10, offsetX);
        }

        return found;
    }

    /**
     * Compact-layout counterpart of setCellSprite. It turns newStates[col][row] into sprite
     * changes and child boxes of the cell area, and wires each animating child back to this board
     * with userData pointing at the area, so handlePieceEvent can update the owner.
     */
    private final void applyCellState(Box item, int col, int row) {
        Area area = (Area) item;
        Box sprite = area.firstChild();
        short type = item.attributes[2];
        Sprite s;
        Sprite s2;
        Area door;
        Box door2;
        Box drop;
        Animation anim;
        Box gap;

        switch (newStates[col][row]) {
            // Removal: colour blocks restart their sprite and wait for the callback. A 5 or 9
            // first shakes through triggerEffect, which sends event 3 or 1 to onItemEvent after 12
            // ticks, and the area takes the piece's type.
            case 0:
                switch (type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        sprite.sprite.stop();
                        sprite.sprite.setFrameDelay(6);
                        sprite.setType(type);
                        sprite.setState(0);
                        sprite.listener = this;
                        sprite.userData = area;
                        break;

                    case 5:
                        triggerEffect(area, 12, (byte) 3);
                        sprite.setType(type);
                        area.setType((short) 5);
                        sprite.setState(0);
                        sprite.listener = this;
                        sprite.userData = area;
                        break;

                    case 9:
                        triggerEffect(area, 12, (byte) 1);
                        sprite.setType(type);
                        area.setType((short) 9);
                        sprite.setState(0);
                        sprite.listener = this;
                        sprite.userData = area;
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                // A rising 6 appends the rising frames of sprites[5] and spawns the cap burst at
                // the piece.
                s = sprites[5].copy();
                sprite.sprite.append(s);
                sprite.sprite.setFrameDelay(1);
                sprite.sprite.stop();
                sprite.attributes[2] = type;
                sprite.setState(6);
                sprite.listener = this;
                sprite.userData = area;
                spawnCapBurst(item.position[0], item.position[1]);
                break;

            case 8:
                // A colour block touching a rising 6: the block joins group 6 and stops reporting.
                // A door area (tag 103) whose frame grows each update (see onItemUpdate) and a
                // rising doorSprite2 strip are added, along with explosion, reward and bubble
                // effects.
                sprite.setGroup((short) 6);
                sprite.listener = null;

                door = new Area();
                door.setType((short) 103);
                door.listener = this;
                door.setState(tileHeight / 12);

                door2 = new Box(sprites[7]);
                door.add(door2);
                door.setBounds(door2.getX(), door2.getBottom() - tileHeight / 12, tileWidth, tileHeight / 12);

                area.add(door);

                drop = new Box(doorSprite2.copy());
                drop.sprite.setFrameDelay(1);
                drop.setBottom(sprite.getBottom());
                drop.position[0] = sprite.position[0];

                anim = new Animation(drop, 16);
                anim.setParam(3, -tileHeight / 12);
                drop.attachEffect(anim);
                drop.setType(type);
                drop.setState(8);
                drop.listener = this;
                drop.userData = area;
                area.add(drop);
                spawnEffects(area);
                spawnBubbles(item.position[0], item.getBottom());
                break;

            case 9:
                triggerEffect(area, 12, (byte) 2);
                sprite.setType(type);
                area.setType((short) 9);
                sprite.setState(9);
                sprite.listener = this;
                sprite.userData = area;
                break;

            case 10:
                // A running sprite is paused and restarts after 24 ticks through event 10 in
                // onItemEvent.
                if (sprite.sprite.isRunning()) {
                    sprite.sprite.stop();
                    sprite.schedule(24, (byte) 10);
                }

                // pendingCallbacks ends one lower when none of the flags 128, 32, 8, 16 or 4 is handled.
                // Each handled flag adds one back.
                --pendingCallbacks;

                // Flag 128, set when updateCells turned a 12 back into a 10, rebuilds the piece as
                // a free type 10 and ends this case.
                if (area.hasFlag(128)) {
                    area.setFlag(128, false);
                    ++pendingCallbacks;
                    triggerEffect(area, 12, (byte) 4);
                    setCellType(col, row, 10);
                    sprite.setSprite(sprites[11].copy());
                    sprite.sprite.setFrame(5);
                    sprite.sprite.reset();
                    sprite.sprite.setLoops(1);
                    s = sprites[9].copy();
                    sprite.sprite.append(s);
                    sprite.sprite.setFrameDelay(1);
                    sprite.attributes[2] = type;
                    sprite.setState(10);
                    sprite.listener = this;
                    sprite.userData = area;
                    area.attributes[2] = 10;
                    spawnDotBurst(area.position[0], area.position[1]);
                    break;
                } else if (area.hasFlag(32)) {
                    area.setFlag(32, false);
                    item = new Box(rightHandleSprite.copy());
                    s2 = new Sprite(rightHandleSprite.getFrame(4));
                    item.sprite.setFrameDelay(1);
                    item.sprite.append(s2);
                    item.attributes[2] = type;
                    item.setState(10);
                    item.listener = this;
                    item.userData = area;
                    item.setX(area.firstChild().position[0] + tileWidth / 4);

                    // At base size 36 each handle sits 4 more pixels away from the piece.
                    if (BaseCanvas2.baseSize == 36) {
                        item.position[0] += 4;
                    }

                    item.attributes[2] = 101;
                    area.add(item);
                    ++pendingCallbacks;
                }

                // Flag 8 (lost right link) replays the existing handle tagged 101. The loop
                // expects that handle to exist.
                if (area.hasFlag(8)) {
                    area.setFlag(8, false);
                    for (item = area.firstChild(); item.attributes[2] != 101; item = item.next) {
                        // walk to the handle tagged 101
                    }
                    item.setSprite(rightHandleSprite.copy());
                    item.sprite.setFrameDelay(1);
                    item.sprite.setFrame(4);
                    item.sprite.setLoops(1);
                    item.sprite.reset();
                    item.attributes[2] = type;
                    item.setState(10);
                    item.listener = this;
                    item.userData = area;
                    ++pendingCallbacks;
                }

                // Flag 16 (new left link) adds a left handle child tagged 100, placed a quarter
                // tile to the left of the piece.
                if (area.hasFlag(16)) {
                    area.setFlag(16, false);
                    gap = new Box(leftHandleSprite.copy());
                    s2 = new Sprite(leftHandleSprite.getFrame(4));
                    gap.sprite.setFrameDelay(1);
                    gap.sprite.append(s2);
                    gap.attributes[2] = type;
                    gap.setState(10);
                    gap.listener = this;
                    gap.userData = area;
                    gap.setRight(area.firstChild().position[0] - tileWidth / 4);

                    if (BaseCanvas2.baseSize == 36) {
                        gap.position[0] -= 4;
                    }

                    gap.attributes[2] = 100;
                    area.add(gap);
                    ++pendingCallbacks;
                }

                // Flag 4 (lost left link) replays the existing handle tagged 100, which must
                // exist.
                if (area.hasFlag(4)) {
                    area.setFlag(4, false);
                    for (gap = area.firstChild(); gap.attributes[2] != 100; gap = gap.next) {
                        // walk to the handle tagged 100
                    }
                    gap.setSprite(leftHandleSprite.copy());
                    gap.sprite.setFrameDelay(1);
                    gap.sprite.setFrame(4);
                    gap.sprite.setLoops(1);
                    gap.sprite.reset();
                    gap.attributes[2] = type;
                    gap.setState(10);
                    gap.listener = this;
                    gap.userData = area;
                    ++pendingCallbacks;
                }
                break;

            case 12:
                // If handles exist they are replayed and event 6 rebuilds the sprite after them;
                // without handles the sprite is rebuilt here, the same way onItemEvent case 6 does
                // it.
                sprite.schedule(0, (byte) 0);
                sprite.listener = null;
                boolean handled = attachHandles(area, (byte) 6, true);
                if (!handled) {
                    sprite.setSprite(sprites[11].copy());
                    s = new Sprite(sprites[11].getFrame(4));
                    s.start();
                    sprite.sprite.append(s);
                    sprite.sprite.setFrameDelay(1);
                    sprite.attributes[2] = type;
                    sprite.setState(12);
                    sprite.listener = this;
                    sprite.userData = area;
                }
                break;

            case 13:
                // Two copies of sprites[12] are chained and the first stays stopped, then bubbles
                // are spawned at the piece.
                sprite.setSprite(sprites[12].copy());
                s = sprites[12].copy();
                s.start();
                sprite.sprite.append(s);
                sprite.sprite.setFrameDelay(1);
                sprite.sprite.stop();
                sprite.setType(type);
                sprite.setState(13);
                sprite.listener = this;
                sprite.userData = area;
                spawnBubbles(item.position[0], item.position[1]);
                break;

            case 14:
                // The cell becomes 6 at once. Handles are replayed without scheduling an event,
                // and spawnAnchor adds the rising strip.
                setCellType(col, row, 6);
                attachHandles(area, (byte) 5, false);
                spawnAnchor(area, sprite);
                break;

            case 15:
                area.setFlag(128, false);
                triggerEffect(area, 12, (byte) 4);
                // propagateStates wrote type 15 into the cell; this puts type 10 back. The rebuild
                // then matches the flag-128 branch of case 10.
                setCellType(col, row, 10);
                sprite.setSprite(sprites[11].copy());
                sprite.sprite.setFrame(5);
                sprite.sprite.reset();
                sprite.sprite.setLoops(1);
                s2 = sprites[9].copy();
                s2.setFrame(0);
                s2.start();
                sprite.sprite.append(s2);
                sprite.sprite.setFrameDelay(1);
                sprite.attributes[2] = type;
                sprite.setState(10);
                sprite.listener = this;
                sprite.userData = area;
                spawnDotBurst(area.position[0], area.position[1]);
                break;

            default:
                break;
        }
    }

    /**
     * Puts the piece in group 6 without a listener and adds to the parent a growing area (tag 104)
     * holding a sprites[5] copy, plus a rising doorSprite2 strip in state 6 that calls back to
     * this board. The grid is then relaid out and bubbles are spawned under the parent.
     */
    private final void spawnAnchor(Area parent, Box item) {
        item.setGroup((short) 6);
        item.listener = null;

        Area area = new Area();
        area.attributes[2] = 104;
        area.listener = this;
        area.setState(tileHeight / 12);

        Box door = new Box(sprites[5].copy());
        area.add(door);

        int bar = tileHeight / 12;
        area.setBounds(door.getBounds()[0], door.getBottom() - bar, tileWidth, bar);
        parent.add(area);
        parent.delay = 50;
        grid.relayout();

        Box drop = new Box(doorSprite2.copy());
        drop.sprite.setFrameDelay(1);
        drop.setBottom(item.getBottom());
        drop.position[0] = item.position[0];

        Animation anim = new Animation(drop, 16);
        anim.setParam(3, -bar);
        drop.attachEffect(anim);

        drop.setState(6);
        drop.listener = this;
        drop.userData = parent;
        parent.add(drop);
        spawnBubbles(parent.position[0], parent.getBottom());
    }

    /**
     * Stops the sprite and appends a started copy of the sprite for the flag. Flag 0 and unknown
     * flags return without appending anything.
     */
    private final void setCellSprite(Box item, int col, int row) {
        Sprite spr;
        item.sprite.stop();
        item.sprite.setFrameDelay(12);

        // The sprite is stopped and slowed to 12 ticks per frame before the new frames are
        // appended.
        switch (newStates[col][row]) {
            case 0:
                return;

            case 6:
                item.sprite.append(sprites[5].getFrame(0));
                spr = sprites[5].copy();
                break;

            case 8:
                spr = sprites[7].copy();
                break;

            case 9:
                spr = sprites[8].copy();
                spr.start();
                spr.setFrame(0);
                item.sprite.append(spr);
                return;

            case 10:
                spr = sprites[9].copy();
                // A type 10 shows frame 1 while it is linked on either side.
                if (item.hasFlag(32768) || item.hasFlag(8192)) {
                    spr.setFrame(1);
                } else {
                    spr.setFrame(0);
                }
                break;

            case 12:
                item.setSprite(sprites[11].copy());
                item.sprite.setFrameDelay(12);
                spr = sprites[11].copy();
                break;

            case 13:
                item.setSprite(sprites[12].copy());
                item.sprite.setFrameDelay(12);
                item.sprite.stop();
                spr = sprites[12].copy();
                break;

            case 14:
                item.setSprite(new Sprite());
                item.sprite.append(sprites[9].getFrame(0));
                item.sprite.append(sprites[5].getFrame(0));
                item.sprite.setFrameDelay(12);
                spr = sprites[5].copy();
                break;

            case 15:
                // propagateStates wrote type 15 into the cell; this puts type 10 back before the
                // frames are appended.
                setCellType(col, row, 10);
                item.setState(10);
                item.sprite.append(sprites[9].getFrame(0));
                item.sprite.stop();
                item.sprite.setFrameDelay(12);
                item.listener = this;
                spr = sprites[9].copy();
                break;

            default:
                return;
        }

        spr.start();
        item.sprite.append(spr);
    }

    /**
     * Counts solved levels up to lastUnlocked. If any is unsolved, it moves currentLevel forward,
     * wrapping, to the next unsolved one and splits it into the picker digits. With every unlocked
     * level solved, currentLevel and the digits stay as they were.
     */
    private final void pickNextUnsolved() {
        if (coinBox != null) {
            coinBox.deactivate();
        }

        solvedCount = 0;
        int hint = 0;

        // Counts the solved puzzles among indices 0..lastUnlocked, inclusive.
        while (hint <= lastUnlocked) {
            if (isSolved(hint)) {
                ++solvedCount;
            }
            ++hint;
        }

        // The guard is required: if every index were solved, the do-while below would never end.
        // currentLevel wraps modulo lastUnlocked + 1. The split gives the two digits, so level 37
        // gives tens digit 3 and ones digit 7.
        if (solvedCount < lastUnlocked + 1) {
            do {
                currentLevel = (currentLevel + 1) % (lastUnlocked + 1);
            } while (isSolved(currentLevel));

            tensDigit = currentLevel / 10;
            onesDigit = currentLevel - tensDigit * 10;
        }
    }

    /**
     * Marks currentLevel solved, credits pendingReward into cash, unlocks a new block of ten or
     * handles full completion, saves, picks the next level, plays a sound and starts the
     * completion events (event 514 after 48 ticks, in state 10).
     */
    private void advanceLevel() {
        blockUnlocked = false;
        allSolved = false;

        // Set the bit of the completed puzzle
        int completedHint = currentLevel;
        // Sets bit currentLevel % 8 of byte currentLevel / 8, counting from the top bit. For example, level 13
        // sets mask 4 in byte 1.
        int byteIdx = completedHint / 8;
        solvedBits[byteIdx] = (byte) (solvedBits[byteIdx]
                | 128 >> completedHint - (byteIdx << 3));

        cash += pendingReward;
        solvedCount = 0;

        int counter = 0;
        while (counter <= lastUnlocked) {
            if (isSolved(counter)) {
                ++solvedCount;
            }
            ++counter;
        }

        // The next block of ten unlocks once 8 of every 10 unlocked puzzles are solved. For
        // example, lastUnlocked 19 requires 16 solved. Growth stops once lastUnlocked reaches 299.
        if (solvedCount >= ((lastUnlocked + 1) / 10 << 3) && lastUnlocked < 299) {
            lastUnlocked += 10;
            blockUnlocked = true;
        } else if (solvedCount == 300) {
            allSolved = true;
            hintsEnabled = false;

            System.out.println("Resetting hints!!");

            int clearHint = 0;
            while (clearHint <= lastUnlocked) {
                if (isHinted(clearHint)) {
                    int clearByte = clearHint / 8;
                    hintBits[clearByte] = (byte) (hintBits[clearByte]
                            & ~(128 >> clearHint - (clearByte << 3)));

                    solvedBits[clearByte] = (byte) (solvedBits[clearByte]
                            & ~(128 >> clearHint - (clearByte << 3)));

                    hintsCleared = true;
                }
                ++clearHint;
            }
        }

        try {
            saveState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // At level 299 currentLevel stays. Below lastUnlocked the next index is taken; at the end
        // of the unlocked range pickNextUnsolved chooses.
        if (currentLevel < 299) {
            if (currentLevel < lastUnlocked) {
                ++currentLevel;
                tensDigit = currentLevel / 10;
                onesDigit = currentLevel - tensDigit * 10;
            } else {
                pickNextUnsolved();
            }
        }

        // A newly unlocked block or a full completion launches unlockTrack. Otherwise completeTrack is
        // launched.
        if (blockUnlocked || allSolved) {
            Game.audio.start();
            playSound(unlockTrack, 1);
        } else {
            Game.audio.start();
            playSound(completeTrack, 1);
        }

        cursorBox.refresh();
        // Both corner labels are cleared before the dialog sequence starts.
        showMessage(2, "");
        showMessage(5, "");
        scheduleEvent(48, (short) 514);
    }

    /**
     * True only when no colour block remains. The loop scans every cell and does not exit early.
     */
    private final boolean isBoardClear() {
        boolean clear = true;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (isColorBlock(getCellType(c, r))) {
                    clear = false;
                }
            }
        }

        return clear;
    }

    private final void addDirtyRect(int[] values) {
        // The first rectangle is copied, later ones are merged into it
        if (dirtyRect[2] == -1) {
            System.arraycopy(values, 0, dirtyRect, 0, 4);
        } else {
            dirtyRect = Game.unionRect(values, dirtyRect);
        }
    }

    /**
     * Runs one movement step. Returns true and enters state 3 when at least one piece moved a row;
     * otherwise returns false and clears piecesMoving.
     */
    private final boolean advanceTiles() {
        clearDirtyRect();
        int moved = 0;
        movingCount = 0;

        // The listener marks the pieces moved in this step. It is cleared here so the final loop can
        // finish the animations of pieces that did not move again.
        Enumeration pieces = activePieces.elements();

        while (pieces.hasMoreElements()) {
            Box piece = (Box) pieces.nextElement();
            piece.listener = null;
        }

        // Flag 16384 marks linked pieces so that the downward pass leaves them in place.
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row <= rows - 1; ++row) {
                if (isLinkedPair(col, row)) {
                    pieceGrid[col][row].setFlag(16384, true);
                } else if (pieceGrid[col][row] != null) {
                    pieceGrid[col][row].setFlag(16384, false);
                }
            }
        }

        // Upward pass: a piece over a type 11 (isBlockedBelow), with an empty cell above and an
        // open top, rises one row. Row 0 is skipped by row > 0, and the bottom row is not visited
        // by this loop.
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows - 1; ++row) {
                int type;
                if (isSelectable(type = getCellType(col, row)) && row > 0
                        && isBlockedBelow(col, row)
                        && getTypeAbove(col, row) == 0
                        && (getCellWallMask(col, row) & 1) > 0) {
                    moved = 1;
                    ++movingCount;
                    // Any move puts a held piece back into the grid at the cursor and sets
                    // pickUpAgain.
                    if (heldPiece != null) {
                        pickUpAgain = true;
                        pieceGrid[cursorCol][cursorRow] = heldPiece;
                        heldPiece = null;
                    }

                    // If the cursor was on the rising piece, it moves up at least one row and
                    // keeps climbing while the cell above is empty and its top is open.
                    if (col == cursorCol && row == cursorRow) {
                        do {
                            cursorRow = cursorRow > 0 ? cursorRow - 1 : 0;
                        } while (cursorRow > 0
                                && getTypeAbove(cursorCol, cursorRow) == 0
                                && (getCellWallMask(cursorCol, cursorRow) & 1) > 0);
                    }

                    Box piece;
                    // A piece that findBoxAt finds keeps its animation and only has its bound
                    // raised by one tile.
                    if ((piece = findBoxAt(col, row)) != null) {
                        Effect effect = piece.effect;
                        effect.setParam(1, effect.getParam(1) - tileHeight);
                        piece.listener = this;
                    } else {
                        piece = pieceGrid[col][row];
                        activePieces.addElement(piece);
                        piece.position[1] =
                                toScreenPos(col, row)[1] + tileHeight / 2;
                        // A new rise uses a type 16 animation with step -1 and bound one tile up.
                        // Mode 10 makes onItemBound receive event 10 when the piece arrives.
                        Effect animation = new Animation(piece, 16);
                        animation.setParam(1, piece.position[1] - tileHeight);
                        animation.setParam(0, 32767);
                        animation.setParam(10220222, 0);
                        animation.setParam(4, 10);
                        animation.setParam(10220220, -1);
                        animation.setParam(905072, pieceMaxSpeed);
                        animation.setParam(905071, pieceAccel);
                        piece.attachEffect(animation);
                        piece.listener = this;
                    }

                    int targetRow = row - 1;
                    setCellType(col, row, 0);
                    pieceGrid[col][row] = null;
                    setCellType(col, targetRow, type);
                    pieceGrid[col][targetRow] = piece;
                    // The target cell gets flag 0x100 and the piece records its new cell.
                    cellFlags[col][targetRow] |= 256;
                    piece.cell = new int[]{col, targetRow};
                }
            }
        }

        // Downward pass per column, right to left. It starts at the lowest empty, open-topped cell
        // under a selectable piece and walks upward, wrapping from row 0 to the bottom, until it
        // is back at the start. Pieces fall one row, and from the bottom row they wrap to row 0.
        for (int col = columns - 1; col >= 0; --col) {
            boolean found = false;

            int startRow;
            for (startRow = rows - 1; startRow >= 0; --startRow) {
                int typeAbove = getTypeAbove(col, startRow);
                if (isSelectable(typeAbove)
                        && getCellType(col, startRow) == 0
                        && (getCellWallMask(col, startRow) & 1) > 0) {
                    found = true;
                    break;
                }
            }

            if (found) {
                int row = startRow;

                do {
                    int type = getCellType(col, row);
                    Box cellPiece = pieceGrid[col][row];
                    if (isSelectable(type)
                            && getTypeBelow(col, row) == 0
                            && (getCellWallMask(col, row) & 2) > 0
                            && cellPiece != null
                            && !cellPiece.hasFlag(16384)
                            && !isBlockedBelow(col, row)) {
                        moved = 1;
                        ++movingCount;
                        if (heldPiece != null) {
                            pickUpAgain = true;
                            pieceGrid[cursorCol][cursorRow] = heldPiece;
                            heldPiece = null;
                        }

                        // The cursor follows a falling piece down, wrapping from the bottom to row
                        // 0, and keeps going while the cell below is empty with an open bottom.
                        if (col == cursorCol && row == cursorRow) {
                            do {
                                cursorRow = cursorRow < rows - 1 ? cursorRow + 1 : 0;
                            } while (getTypeBelow(cursorCol, cursorRow) == 0
                                    && (getCellWallMask(cursorCol, cursorRow) & 2)
                                    > 0);
                        }

                        Box piece;
                        // A piece already falling has its fixed-point target pushed one tile
                        // lower.
                        if ((piece = findBoxAt(col, row)) != null) {
                            Effect effect = piece.effect;
                            effect.setParam(
                                            21100213,
                                            effect.getParam(21100213)
                                                    + Game.toFixed(tileHeight));
                            piece.listener = this;
                            piece.refresh();
                        } else {
                            piece = pieceGrid[col][row];
                            activePieces.addElement(piece);
                            // A new fall uses a Behavior whose fixed-point target is one tile
                            // below, with acceleration pieceAccel and cap pieceMaxSpeed.
                            Effect behavior = new Behavior(piece);
                            behavior.setParam(
                                            21100213,
                                            Game.toFixed(
                                                    piece.position[1] + tileHeight));
                            behavior.setParam(21100214, 0);
                            behavior.setParam(4, 10);
                            behavior.setParam(10220220, 1);
                            behavior.setParam(21100210, pieceAccel);
                            behavior.setParam(21100212, pieceMaxSpeed);
                            piece.attachEffect(behavior);
                            piece.listener = this;
                        }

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

        // Pieces that did not move in this step (listener still null) are snapped to their target
        // and their effect is removed.
        Enumeration remaining = activePieces.elements();

        while (remaining.hasMoreElements()) {
            Box piece;
            if ((piece = (Box) remaining.nextElement()).listener == null
                    && piece.effect != null) {
                Effect effect;
                if ((effect = piece.effect) instanceof Behavior) {
                    piece.position[1] = Game.fromFixed(effect.getParam(21100213));
                    effect.setParam(21100216, 21100213);
                } else {
                    piece.position[1] = effect.getParam(1);
                }

                piece.attachEffect(null);
                endShake(piece);
            }
        }

        // State 3 makes updateGame run the next step once piecesMoving is cleared.
        if (moved != 0) {
            cursorBox.activate();
            gameState = 3;
            dragging = false;
            piecesMoving = true;
            return true;
        } else {
            piecesMoving = false;
            return false;
        }
    }

    /**
     * Scans down from the next row: a type 11 that is not an exit cell returns true and a type 7
     * returns false. The bottom row has nothing below, so it returns false.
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
     * Only solid types can be linked, and a link needs a partner chain on at least one side.
     */
    private final boolean isLinkedPair(int col, int row) {
        if (!isSolidType(getCellType(col, row))) {
            return false;
        } else if (!hasPartnerLeft(col, row) && !hasPartnerRight(col, row)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the next column. One of the two cells must be type 10. The
     * link holds if either cell can move neither way or the chain continues to the right.
     * Recursion stops at the last column.
     */
    private final boolean hasPartnerRight(int col, int row) {
        if (col >= columns - 1) {
            return false;
        } else {
            if (getCellType(col, row) == 10) {
                if (isSolidType(getCellType(col + 1, row))
                        && (isAnchored(col, row)
                                || isAnchored(col + 1, row)
                                || hasPartnerRight(col + 1, row))) {
                    return true;
                }
            } else if (getCellType(col + 1, row) == 10
                    && (isAnchored(col, row)
                            || isAnchored(col + 1, row)
                            || hasPartnerRight(col + 1, row))) {
                return true;
            }

            return false;
        }
    }

    /**
     * Mirror of hasPartnerRight for the previous column. Recursion stops at column 0.
     */
    private final boolean hasPartnerLeft(int col, int row) {
        if (col <= 0) {
            return false;
        } else {
            if (getCellType(col, row) == 10) {
                if (isSolidType(getCellType(col - 1, row))
                        && (isAnchored(col, row)
                                || isAnchored(col - 1, row)
                                || hasPartnerLeft(col - 1, row))) {
                    return true;
                }
            } else if (getCellType(col - 1, row) == 10
                    && (isAnchored(col, row)
                            || isAnchored(col - 1, row)
                            || hasPartnerLeft(col - 1, row))) {
                return true;
            }

            return false;
        }
    }

    /**
     * True when the cell can move neither down (canFall) nor up (canRise), so it anchors a
     * linked chain.
     */
    private final boolean isAnchored(int col, int row) {
        if (!canFall(col, row, false) && !canRise(col, row)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An exit is a bottom-row cell with an open bottom edge whose column's top cell is empty, so a
     * piece there can wrap to the top.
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
     * True when a piece here could move down. Callers from isAnchored pass false: passing true
     * would go back through isLinkedPair to the same cell without end. The recursive call below
     * passes true and always moves down one row, so it stops at the bottom row.
     */
    private final boolean canFall(int col, int row, boolean checkLinked) {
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
        } else if (getCellType(col, row + 1) != 0 && !canFall(col, row + 1, true)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A piece can rise only over a type 11 (isBlockedBelow) and with an open top; if the cell
     * above is occupied, that piece must be able to rise too. Row 0 never rises.
     */
    private final boolean canRise(int col, int row) {
        if (row <= 0) {
            return false;
        } else if (!isBlockedBelow(col, row)) {
            return false;
        } else if ((getCellWallMask(col, row) & 1) == 0) {
            return false;
        } else if (getCellType(col, row - 1) != 0
                && !canRise(col, row - 1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ends every active move: pieces jump to their targets, effects are removed and any shake is
     * centred. activePieces is then emptied and movingCount reset.
     */
    private final void finishMove() {
        Enumeration pieces = activePieces.elements();

        while (pieces.hasMoreElements()) {
            Box piece = (Box) pieces.nextElement();
            piece.listener = null;
            Effect effect;
            if ((effect = piece.effect) != null) {
                if (effect instanceof Behavior) {
                    piece.position[1] = Game.fromFixed(effect.getParam(21100213));
                } else {
                    piece.position[1] = effect.getParam(1);
                }

                piece.attachEffect(null);
                endShake(piece);
            }
        }

        activePieces.removeAllElements();
        movingCount = 0;
    }

    /**
     * Places the box at the centre of its anchor effect's range (keys 1 and 0) and removes the
     * effect. A box without an anchor effect throws NullPointerException, which is caught and
     * ignored.
     */
    private static void endShake(Box box) {
        Effect anchor = box.anchorEffect;

        try {
            box.position[0] =
                    anchor.getParam(1)
                            + (anchor.getParam(0) - anchor.getParam(1)) / 2;
            box.setEffect(null);
        } catch (NullPointerException e) {
        }
    }

    private void loadLevel(int level) throws IOException {
        loadedLevel = level;
        int theme;

        // The theme changes every ten levels and cycles through three: levels 0–9 use 0, 10–19 use
        // 1, and 30 uses 0 again. loadedTheme is static and starts at -1, so the first call
        // always loads sprites.
        if ((theme = level / 10 % 3) != loadedTheme) {
            loadedTheme = theme;
            // The old theme sprites are released before new ones are cut. The compact-only sprites
            // are released only in compact layout.
            if (backgroundSprite != null) {
                backgroundSprite.release();
                bombSprite.release();
                if (useCompactLayout) {
                    doorSprite.release();
                    effectSprites.release();
                }
            }

            // A failed image load is printed, and the level data below is still read.
            try {
                Image backgrounds =
                        AppController.loadImage("backgrounds_" + theme + ".png");
                backgroundSprite = new Sprite(backgrounds, 0, 0, tileWidth, tileHeight, 3);
                bombSprite =
                        new Sprite(
                                backgrounds, 0, tileHeight, tileWidth, tileHeight, 6, 15, 3);
                if (useCompactLayout) {
                    Image extras =
                            AppController.loadImage("extras_" + theme + ".png");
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
                e.printStackTrace();
            }
        }

        InputStream stream;
        // Levels are stored 60 per file, and level becomes the offset inside its file. For
        // example, level 130 reads entry 10 of the 121_180 file.
        if (level >= 240) {
            stream = ResourceLoader.openResource("/241_300.dat");
            level -= 240;
        } else if (level >= 180) {
            stream = ResourceLoader.openResource("/181_240.dat");
            level -= 180;
        } else if (level >= 120) {
            stream = ResourceLoader.openResource("/121_180.dat");
            level -= 120;
        } else if (level >= 60) {
            stream = ResourceLoader.openResource("/61_120.dat");
            level -= 60;
        } else {
            stream = ResourceLoader.openResource("/1_60.dat");
        }

        DataInputStream data = new DataInputStream(stream);
        int index = 0;
        byte header = 0;
        int width = 0;
        int height = 0;

        // each level starts with a byte holding width (high nibble) and height (low nibble)
        while (index <= level) {
            // Each entry is a header byte followed by width * height cell bytes, and every entry
            // before the wanted one is skipped.
            width = (header = data.readByte()) >> 4;
            height = header & 15;
            if (++index <= level) {
                data.skip(width * height);
            }
        }

        // The copy keeps the header in slot 0, the layout decodeLevel expects.
        byte[] levelData = new byte[width * height + 1];
        levelData[0] = header;

        for (int i = 1; i <= width * height; ++i) {
            levelData[i] = data.readByte();
        }

        data.close();
        decodeLevel(levelData);
        // Hints load only when the level's saved bit is set and hintsEnabled is on.
        if (isHinted(loadedLevel) && hintsEnabled) {
            System.out.println(
                    "Loading hint for level " + loadedLevel);
            loadHints(loadedLevel);
        }
    }

    /**
     * Uses the shared static Random. Math.abs of the remainder gives 0 to n - 1; for example, a
     * remainder of -3 for n = 4 gives 3.
     */
    private static final int randomBelow(int n) {
        return Math.abs(random.nextInt() % n);
    }

    /**
     * Builds the grid from a header byte (columns in the high nibble, rows in the low) and one
     * byte per cell, row by row. It then derives wall bits, corner joints, the pixel origin, the
     * cursor range and, with altLayout, the decoration map. Every per-level array is reallocated
     * and the undo history cleared.
     */
    private void decodeLevel(byte[] levelData) {
        byte header = levelData[0];
        columns = header >> 4;
        rows = header & 15;
        pieceGrid = new Box[columns][rows];
        decorKinds = new int[columns][rows];
        cellFlags = new int[columns][rows];
        stampedFlags = new int[columns][rows];
        int offset = 1;

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                cellFlags[col][row] = levelData[offset];
                // A 5 with an occupied cell above and an open top starts with flag 0x200.
                if (getCellType(col, row) == 5
                        && row > 0
                        && getCellType(col, row - 1) != 0
                        && getCellType(col, row - 1) != 7
                        && (getCellWallMask(col, row) & 1) > 0) {
                    cellFlags[col][row] |= 512;
                }

                // Raw value 12 becomes type 7 (112 is 0x70) with flag 0x400, a type 7 cell that
                // still gets a sprite in compact layout.
                if (cellFlags[col][row] == 12) {
                    cellFlags[col][row] = 112;
                    cellFlags[col][row] |= 1024;
                }

                ++offset;
            }
        }

        // The low bits are walls (getCellWallMask inverts them). A column whose bottom cell is
        // type 7 and top cell is not gets a top wall, so a piece cannot wrap into it.
        for (int col = 0; col < columns; ++col) {
            if ((cellFlags[col][0] & 112) != 112
                    && (cellFlags[col][rows - 1] & 112) == 112) {
                cellFlags[col][0] |= 1;
            }
        }

        // Same rule across rows: a left wall when the right end of the row is type 7 and the left
        // end is not.
        for (int row = 0; row < rows; ++row) {
            if ((cellFlags[0][row] & 112) != 112
                    && (cellFlags[columns - 1][row] & 112) == 112) {
                cellFlags[0][row] |= 4;
            }
        }

        // The opposite end mirrors it: a closed or type 7 left end closes the right end, unless
        // the right end is type 7 itself. The loop below does the same for bottom ends.
        for (int row = 0; row < rows; ++row) {
            if (((cellFlags[0][row] & 4) > 0 || (cellFlags[0][row] & 112) == 112)
                    && (cellFlags[columns - 1][row] & 112) != 112) {
                cellFlags[columns - 1][row] |= 8;
            }
        }

        for (int col = 0; col < columns; ++col) {
            if (((cellFlags[col][0] & 1) > 0
                            || (cellFlags[col][0] & 112) == 112)
                    && (cellFlags[col][rows - 1] & 112) != 112) {
                cellFlags[col][rows - 1] |= 2;
            }
        }

        // Every type 7 cell gets a wall on each side that faces a non-7 cell.
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                if ((cellFlags[col][row] & 112) == 112) {
                    if (row > 0 && (cellFlags[col][row - 1] & 112) != 112) {
                        cellFlags[col][row] |= 1;
                    }

                    if (row < rows - 1 && (cellFlags[col][row + 1] & 112) != 112) {
                        cellFlags[col][row] |= 2;
                    }

                    if (col > 0 && (cellFlags[col - 1][row] & 112) != 112) {
                        cellFlags[col][row] |= 4;
                    }

                    if (col < columns - 1
                            && (cellFlags[col + 1][row] & 112) != 112) {
                        cellFlags[col][row] |= 8;
                    }
                }
            }
        }

        // cornerFlags has one entry per grid corner, hence the +1 in each dimension. Each cell edge
        // sets bits on its two end corners: 1 line up, 2 down, 4 left, 8 right. For example, the
        // left edge of cell (2,3) sets 2 on corner (2,3) and 1 on corner (2,4).
        cornerFlags =
                new int[columns + 1][rows + 1];

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                int edges;
                if (((edges = cellFlags[col][row] & 15) & 4) > 0) {
                    cornerFlags[col][row] |= 2;
                    cornerFlags[col][row + 1] |= 1;
                }

                if ((edges & 8) > 0) {
                    cornerFlags[col + 1][row] |= 2;
                    cornerFlags[col + 1][row + 1] |= 1;
                }

                if ((edges & 1) > 0) {
                    cornerFlags[col][row] |= 8;
                    cornerFlags[col + 1][row] |= 4;
                }

                if ((edges & 2) > 0) {
                    cornerFlags[col][row + 1] |= 8;
                    cornerFlags[col + 1][row + 1] |= 4;
                }
            }
        }

        // The board is centred across and placed one third down. For example, a 240-pixel screen,
        // 7 columns of 24 and wallThickness plus insetSize of 8 give (240 - 176) / 2 = 32.
        originX =
                (Game.screenWidth
                                - (columns * tileWidth + wallThickness + insetSize))
                        / 2;
        originY =
                (Game.screenHeight
                                - (rows * tileHeight + wallThickness + insetSize))
                        / 3;
        boardWidth = columns * tileWidth;
        boardHeight = rows * tileHeight;
        // The cursor bounds lie half a tile outside the first and last cell positions.
        cursorMinX = toScreenPos(0, 0)[0] - tileWidth / 2;
        cursorMaxX = toScreenPos(columns, 0)[0] + tileWidth / 2;
        cursorMinY = toScreenPos(0, 0)[1] - tileHeight / 2;
        cursorMaxY = toScreenPos(0, rows)[1] + tileHeight / 2;
        // The cursor starts at the middle cell; for example, 7 columns give column 3.
        cursorCol = columns / 2;
        cursorRow = rows / 2;
        updateCursor();
        // The grid bounds cover the board plus one wall thickness.
        grid.setBounds(originX, originY, boardWidth + wallThickness, boardHeight + wallThickness);
        newStates = new int[columns][rows];
        // The history is reset for each level: 20 empty slots.
        undoHistory = new int[20][][];
        if (altLayout) {
            // fixed seed keeps the decoration identical every time the level loads
            random.setSeed(0L);

            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < columns; ++col) {
                    if (decorKinds[col][row] == 0) {
                        // About one cell in four gets a kind of 4 or more; the rest get plain
                        // floor kinds 1 to 3.
                        if (randomBelow(4) == 0) {
                            if (!useCompactLayout) {
                                decorKinds[col][row] = 4 + randomBelow(6);
                            } else if (col < columns - 1
                                    && row < rows - 1
                                    && getCellType(col, row) != 7
                                    && getCellType(col + 1, row) != 7
                                    && getCellType(col, row + 1) != 7
                                    && getCellType(col + 1, row + 1) != 7) {
                                // randomBelow(1) is always 0, so in compact layout every such cell
                                // with room and no type 7 in its 2x2 block starts a marker of kind
                                // 13 or 14. It claims the cells to the right, below and diagonal
                                // as kind 15.
                                if (randomBelow(1) == 0) {
                                    decorKinds[col][row] = 13 + randomBelow(2);
                                    decorKinds[col + 1][row] = 15;
                                    decorKinds[col][row + 1] = 15;
                                    decorKinds[col + 1][row + 1] = 15;
                                } else {
                                    decorKinds[col][row] = 4 + randomBelow(9);
                                }
                            } else {
                                decorKinds[col][row] = 4 + randomBelow(9);
                            }
                        } else {
                            decorKinds[col][row] = 1 + randomBelow(3);
                        }
                    }
                }
            }
        }
    }

		
    /**
     * Loads the hint layout of the given puzzle number from the hint data files
     * and applies it to the grid.
     * @param puzzle puzzle number
     */
    private final void loadHints( int puzzle ) throws IOException
	{ 
    	/* Reset the type nibble and the 0x200 flag of every cell not of type 7 */
    	for( int y = 0; y < rows; y++ )
    		for( int x = 0; x < columns; x++ )
    			if( getCellType(x, y) != 7 )
    			{
    				// Only the type nibble and 0x200 are cleared. Walls and type 7 cells stay, and
    				// the hint map then supplies the types.
    				cellFlags[x][y] &= ~0xf0;
    				cellFlags[x][y] &= ~0x200;
    			}

		InputStream in;
		if( puzzle >= 240 )
		{
			in = ResourceLoader.openResource( "/Hints241_300.dat" );
			puzzle -= 240;
		}
		else if( puzzle >= 180 )
		{
			in = ResourceLoader.openResource( "/Hints181_240.dat" );
			puzzle -= 180;
		}
		else if( puzzle >= 120 )
		{
			in = ResourceLoader.openResource( "/Hints121_180.dat" );
			puzzle -= 120;
		}
		else if( puzzle >= 60 )
		{
			in = ResourceLoader.openResource( "/Hints61_120.dat" );
			puzzle -= 60;
		}
		else
		{
			in = ResourceLoader.openResource( "/Hints1_60.dat" );		
		}
		
		// Read in the desired map
		final DataInputStream	myInput = new DataInputStream( in );
		
		int 	count	= 0;
		int		mapColumns   = 0;
		int		mapRows   = 0;
		byte 	msb = 0;
		
		
		while( count <= puzzle )
		{
			msb = myInput.readByte();
			mapColumns = msb >> 4;
			mapRows = msb & 0xF;
						
			if( ++count <= puzzle )
				// skip to desired map
				myInput.skip( mapColumns * mapRows );
		}

		byte[] puzdata = new byte[ mapColumns * mapRows + 1 ];
		puzdata[0] = msb;
		
		//load map
		for( int i = 1; i <= mapColumns * mapRows; i++ )
			puzdata[i] = myInput.readByte();
		
		myInput.close();
			
		/* Apply stored hints to the grid following the puzzle dimensions */
		for( int y = 0; y < rows; y++ )
			for( int x = 0; x < columns; x++ )
			{
				// Hint bytes are row-major after the header, so cell (2, 1) on a 5-column board is
				// at offset 2 + 5 + 1 = 8.
				int offset = x + y * columns + 1;
				
				// Value 1 becomes type 8 (0x80) and 2 becomes type 9 (0x90); any other byte is
				// ORed in as stored.
				if( puzdata[ offset ] == 1 )
					cellFlags[x][y] |= 0x80;								
				else if( puzdata[ offset ] == 2 )
					cellFlags[x][y] |= 0x90;
				else
					cellFlags[x][y] |= puzdata[ offset ];
				
				
				/* Flag cells of type 5 or 9 whose open top edge faces an occupied cell above */
				if( ( getCellType(x, y) == 5 || getCellType(x, y) == 9 ) && y > 0
				&& getCellType(x, y - 1) != 0
				&& getCellType(x, y - 1) != 7
				&& (getCellWallMask(x, y) & 1) > 0 ) 
					cellFlags[x][y] |= 0x200;
			}
	}
    
    /**
     * Adds an edge marker for a top or bottom board cell: the sprite and a second copy share one
     * Area sized to the first, so redraws cover both. buildBoard passes +1 for the top row and -1
     * for the bottom row. The value is the step sign of both animations, whose bounds lie half the
     * sprite height either side of the arrow's y.
     */
    private final void addHorizontalEdge( final int x, final int y, final int direction )
	{
		// calculate actual x and y of top left corner of target
		final int[] screenPos = toScreenPos( x, y );

		// create screen element for arrow
		final Box arrow;
		
		arrow = new Box( horizontalEdgeSprite );
		arrow.setY( screenPos[1] );
		arrow.position[0] = direction > 0 ? screenPos[0] + tileWidth : screenPos[0];
		// this new "invisible" dirty region ensures that correct dirty region is recorded throughout animation
		final Area arrowDirty = new Area( arrow.getBounds()[0] + 1, arrow.getBounds()[1] + 1, arrow.getBounds()[2], arrow.getBounds()[3] );

		// slide left or right as per direction parameter
		final Effect arrowEffect = new Animation( arrow, 0x10 );
		arrowEffect.setParam( 3, direction );
		arrowEffect.setParam( 1, arrow.getBounds()[1] - arrow.getBounds()[3] / 2 );
		arrowEffect.setParam( 0, arrow.getY() + arrow.getBounds()[3] / 2 );
		arrowEffect.setParam( 10220222, 0 );
		arrowEffect.setParam( 4, 7 );
		// attach effects to arrow elements so they can be driven by animation timer
		arrow.attachEffect( arrowEffect );

		// create arrow 2 (outline) and apply same animation as for arrow 1
		final Box outline = new Box( horizontalEdgeSprite );
		// The second copy sits at the same y for +1 and directly above the arrow for -1.
		if( direction > 0 )
			outline.setY( arrow.getY() );
		else
			outline.setBottom( arrow.getBounds()[1] );
		outline.position[0] = arrow.position[0];

		final Effect outlineEffect = new Animation( outline, 0x10 );
		outlineEffect.setParam( 3, direction );
		outlineEffect.setParam( 1, arrow.getBounds()[1] - arrow.getBounds()[3] / 2 );
		outlineEffect.setParam( 0, arrow.getY() + arrow.getBounds()[3] / 2 );
		outlineEffect.setParam( 10220222, 0 );
		outlineEffect.setParam( 4, 7 );
		outline.attachEffect( outlineEffect );

		// add arrow and outline to dirty region so they can be redrawn when
		// animation commences
		arrowDirty.add( arrow );
		arrowDirty.add( outline );

		// finally add this new dirty region to main list
		edgeArrows.add( arrowDirty );
	}
    
    
    /**
     * Edge marker for a left (dir -1) or right (dir +1) board cell. Animation type 0x0f is given
     * bounds half the sprite width either side of the arrow's x.
     */
    private final void addVerticalEdge( final int x, final int y, final int dir )
	{
		// calculate actual x and y of top left corner of target
		final int[] screenPos = toScreenPos( x, y );

		// create screen element for arrow
		final Box arrow;
		arrow = new Box( verticalEdgeSprite );
		arrow.setX( screenPos[0] );
		// The arrow sits on the cell's bottom edge when dir is negative and on its top edge
		// otherwise. This is the reverse of the sign rule in addHorizontalEdge.
		arrow.position[1] = dir < 0 ? screenPos[1] + tileHeight : screenPos[1];
		// this new "invisible" dirty region ensures that correct dirty region is recorded throughout animation
		final Area arrowDirty = new Area( arrow.getBounds()[0] + 1, arrow.getBounds()[1] + 1, arrow.getBounds()[2], arrow.getBounds()[3] );

		// slide up or down as per dir parameter
		final Effect arrowEffect = new Animation( arrow, 0x0f );
		arrowEffect.setParam( 3, dir );
		arrowEffect.setParam( 1, arrow.getBounds()[0] - arrow.getBounds()[2] / 2 );
		arrowEffect.setParam( 0, arrow.getX() + arrow.getBounds()[2] / 2 );
		arrowEffect.setParam( 10220222, 0 );
		arrowEffect.setParam( 4, 7 );
		// attach effects to arrow elements so they can be driven by animation timer
		arrow.attachEffect( arrowEffect );

		// create arrow 2 (outline) and apply same animation as for arrow 1
		final Box outline = new Box( verticalEdgeSprite );
		// The second copy sits at the same x for +1 and directly left of the arrow for -1.
		if( dir > 0 )
			outline.setX( arrow.getX() );
		else
			outline.setRight( arrow.getBounds()[0] );
		outline.position[1] = arrow.position[1];

		final Effect outlineEffect = new Animation( outline, 0x0f );
		outlineEffect.setParam( 3, dir );
		outlineEffect.setParam( 1, arrow.getBounds()[0] - arrow.getBounds()[2] / 2 );
		outlineEffect.setParam( 0, arrow.getX() + arrow.getBounds()[2] / 2 );
		outlineEffect.setParam( 10220222, 0 );
		outlineEffect.setParam( 4, 7 );
		outline.attachEffect( outlineEffect );

		// add arrow and outline to dirty region so they can be redrawn when
		// animation commences
		arrowDirty.add( arrow );
		arrowDirty.add( outline );

		// finally add this new dirty region to main list
		edgeArrows.add( arrowDirty );
	}
    
 
    
	/**
	 * Moves the cursor sprite to the cursor cell and picks its sprite from the cell type.
	 */
	private void updateCursor()
	{
		// cursorBox is the box used as the cursor here. Its position is copied out at once
		// because toScreenPos returns a shared array.
		final int[]	pixelPosition = toScreenPos( cursorCol, cursorRow );
		cursorBox.setX( pixelPosition[0] );
		cursorBox.setY( pixelPosition[1] );

		final int cellType;

		// cell types 0 and 7 use the empty cursor sprite
		if( ( cellType = getCellType( cursorCol, cursorRow ) ) != 7 && cellType != 0 )
			cursorBox.setSprite( pieceCursorSprite );

		else
			cursorBox.setSprite( emptyCursorSprite );

	}

	/**
	 * Converts grid cell coordinates to screen pixel coordinates.
	 * @param x column
	 * @param y row
	 * @return shared scratch array with [screenX, screenY] (do not retain reference)
	 */
	private int[] toScreenPos( int x, int y )
	{
		// Worked example: originX 10, tileWidth 16, insetBase 2 and layer x 0 give column 3 at 10
		// + 48 + 2 = 60. Rows step by tileHeight the same way.
		scratchPos[0] = originX + x * tileWidth + insetBase + boardLayer.getBounds()[0];
		scratchPos[1] = originY + y * tileHeight + insetBase + boardLayer.getBounds()[1];
		return scratchPos;
	}

	/**
	 * Converts screen pixel coordinates to grid cell coordinates.
	 * @param x screen X
	 * @param y screen Y
	 * @return shared scratch array with [column, row] (do not retain reference)
	 */
	private int[] toCellPos( int x, int y )
	{
		// Integer division truncates toward zero, so points up to a tile left of or above the
		// board still give column or row 0. onPointer tests the y offset itself.
		scratchPos[0] = ( x - boardLayer.getBounds()[0] - originX ) / tileWidth;
		scratchPos[1] = ( y - boardLayer.getBounds()[1] - originY ) / tileHeight;
		return scratchPos;

	}

	/** True for every cell type other than 0 and 7. */
	private static boolean isSelectable( int type )
	{
		if( type == 0x0 || type == 7 )
			return false;
		else
			return true;
	}
	
	/** True for cell types 1 to 4. */
	private static boolean isColorBlock( int type )
	{
		return type > 0x0 && type <= 0x4;
	}
	
	/** True for cell types 1 to 4, 6, 10, 8 and 14. */
	private static boolean isSolidType( int type )
	{
		return isColorBlock( type ) || type == 6 || type == 10    || type == 8 || type == 14;
	}
	
	/**
	 * Searches the active pieces for one at the given grid coordinates.
	 * @return the piece, or null if none.
	 */
	private final Box findBoxAt( int x, int y )
	{
		// check if a box exists at this cell
		Enumeration eBoxes = activePieces.elements();
		Box piece;
		Object pos = null;

		while( eBoxes.hasMoreElements() )
		{
			piece = (Box) eBoxes.nextElement();

			pos = piece.position;
			if( ( (int[]) pos )[0] == x && ( (int[]) pos )[1] == y )
				return piece;
		}

		return null;

	}
	
	/**
	 * Returns the cell type stored in bits 4-7 of the cell.
	 * @param x - column
	 * @param y - row
	 * @return cell type
	 */
	private final int getCellType( int x, int y )
	{
		return (cellFlags[x][y] & 0xf0) >> 4;
	}
	
	/**
	 * Gets cell type of the cell directly above (y-1) handling wrap-around at top row.
	 * @param x column
	 * @param y current row
	 */
	private final int getTypeAbove( int x, int y )
	{
		return getCellType( x, y > 0x0 ? y - 1 : rows - 1 );		
	}
	
	/**
	 * Gets cell type of the cell directly below (y+1) handling wrap-around at bottom row.
	 * @param x column
	 * @param y current row
	 */	
	private final int getTypeBelow( int x, int y )
	{
		return getCellType( x, y < rows - 1 ? y + 1 : 0x0 );
		
	}

	/**
	 * Computes the open-edge bitmask of a grid square. Bits: 1=top 2=bottom 4=left 8=right.
	 * Logic: local wall flags inverted; neighbor walls also close the shared boundary.
	 * @param x column
	 * @param y row
	 * @return computed mask
	 */
	private final int getCellWallMask( int x, int y )
	{
		// For example, wall nibble 5 (top and left walls) gives open mask 10 (bottom and right). A
		// right neighbour with its left wall set then clears 8, leaving 2.
		int rVal = ~getCellFlags( x, y ) & 0xf;
		
		if( x >= 1 && ( getCellFlags( x - 1, y ) & 8 ) > 0 )
			rVal &= ~ 4;
		if( x < columns - 1 && ( getCellFlags( x + 1, y ) & 4 ) > 0 )
			rVal &= ~ 8;
		if( y >= 1 && ( getCellFlags( x, y - 1 ) & 2 ) > 0 )
			rVal &= ~ 1;
		if( y < rows - 1 && ( getCellFlags( x, y + 1 ) & 1 ) > 0 )
			rVal &= ~ 2;
		
		return rVal;
	}
	
	/**
	 * Returns the wall flag nibble for a cell (low nibble only).
	 */
	private final int getCellFlags( int x, int y )
	{		
		return cellFlags[x][y] & 0xf;
	}
	
	/**
	 * Sets the cell type while keeping the wall nibble, updates the 0x100 flag
	 * and clears the 0x200 flag.
	 */
	private void setCellType( int x, int y, int cellType )
	{
		// clear cell type
		cellFlags[x][y] &= ~0xf0;
		// assign new type (retain flags)
		cellFlags[x][y] |= cellType << 4;
		

		// Types 0 and 7 count as empty for the 0x100 flag.
		final boolean isEmpty = ( cellType == 0 || cellType == 7 );
		if( isEmpty )
			cellFlags[x][y] &= ~0x100;
		else
			cellFlags[x][y] |= 0x100;

		cellFlags[x][y] &= ~0x200;
	}
	
	/**
	 * Cuts all sprite frames from the block sprite image and the explosion image
	 * and assigns them to the sprite slots.
	 */
	private final void loadSprites()
	{
		final Image image 	= getBlocksImage();
	
		// buildBoard takes sprites[type - 1], so slot 5 is type 6 and slot 12 is type 13. Slot 6
		// stays null because type 7 cells use pieceSprite.
		sprites 	= new Sprite[14];
		
		for( int i = 0; i < 4; i++ )
			sprites[i] = new Sprite( image, tileWidth * i, 0, tileWidth, tileHeight, 2, 16, 127 );		
		
		sprites[5] 			= new Sprite( image, 0, tileHeight	* 5, tileWidth, tileHeight, 3 );
		sprites[5].setLoopMode( 1 );
		sprites[5].setTransform( 2 );
		
		sprites[10] 			= new Sprite( image, 0, tileHeight	* 6, tileWidth, tileHeight, 3 );		
		sprites[10].setTransform( 1 );
		
		sprites[7] 			= new Sprite( image, tileWidth	* 3, tileHeight	* 5, tileWidth, tileHeight	, 1 );		
		sprites[4] 	= new Sprite( image, tileWidth	* 5, tileHeight	* 2, tileWidth, tileHeight	, 1 );		
		
		sprites[11] 			= new Sprite( image, 0, tileHeight * 2, tileWidth, tileHeight, 5 );
		sprites[11].setTransform( 2 );
		
		sprites[9] 			= new Sprite( image, tileWidth << 2, 0, tileWidth, tileHeight, 3, 15, 2 );
		sprites[9].setTransform( 3 );
		sprites[9].setLoopMode( 1 );
		
		sprites[8] 			= new Sprite( image, tileWidth * 5, tileHeight, tileWidth, tileHeight, 1 );		
		sprites[12] 			= new Sprite( image, tileWidth * 3, tileHeight * 6, tileWidth, tileHeight, 1 );
		
		doorSprite2 = new Sprite( image, 0, tileHeight * 7, tileWidth, tileHeight / 2, 6 );
		doorSprite2.setTransform(2);
		
		verticalEdgeSprite = new Sprite( image, tileWidth * 4, tileHeight * 6, tileWidth, tileHeight / 2, 2, 16, 127 );
		verticalEdgeSprite.setTransform( 3 );
		
		horizontalEdgeSprite = new Sprite( image, tileWidth * 4, tileHeight * 5, tileWidth / 2, tileHeight, 2, 15, 127 );
		horizontalEdgeSprite.setTransform( 3 );
		
		dotSprite = new Sprite( image, tileWidth * 5, tileHeight * 3, tileWidth / 3, tileHeight / 3, 9, 15, 3 );
		pegSprite = new Sprite( image, tileWidth * 5, tileHeight * 6 + tileHeight / 2, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		pegSprite.setTransform(2);
		
		orbSprite = new Sprite( image, tileWidth * 5 + tileWidth / 4, tileHeight * 6 + tileHeight / 2, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		orbSprite.setTransform(2);
		hookSprite = new Sprite( image, tileWidth * 5, tileHeight * 6 + tileHeight / 2 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		hookSprite.setTransform(2);
		
		pillarSpriteC = new Sprite( image, tileWidth * 5, tileHeight	* 4, tileWidth / 2, tileHeight / 2, 9, 15, 2 );
		pillarSpriteC.setTransform( 3 );
		
		barSprite = new Sprite( image, 0, tileHeight * 3, tileWidth, tileHeight, 5 );
		barSprite.setTransform(2);
		
		rightHandleSprite = new Sprite( image, 0, tileHeight << 2, tileWidth, tileHeight, 5 );
		rightHandleSprite.setTransform(2);
		// the handle on a piece's left side: the same strip, not mirrored
		leftHandleSprite = new Sprite( image, 0, tileHeight << 2, tileWidth, tileHeight, 5 );
		
		capSprite = new Sprite( image, tileWidth * 5 + tileWidth / 2, tileHeight * 6 + tileHeight / 2, tileWidth / 4, tileHeight / 4, 4, 15, 2 );
		capSprite.setTransform(2);
		
		// Four small sparkle sprites.
		sparkleSprites = new Sprite[4];
		sparkleSprites[0] = new Sprite( image, tileWidth * 5 + tileWidth / 2, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		sparkleSprites[1] = new Sprite( image, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		sparkleSprites[2] = new Sprite( image, tileWidth * 5 + tileWidth / 2, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		sparkleSprites[3] = new Sprite( image, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		
		for( int i = 0; i < 4; i++ )
			sparkleSprites[i].setTransform(2);
		
		// Load the explosion sprites.
		try
		{
			final Image explosionsImage   = AppController.loadImage( "explosions.png" );
			explosionSprites = new Sprite[4];
			explosionSprites[0] = new Sprite( explosionsImage, 0, 0, tileWidth / 2, tileHeight / 2, 1 );
			explosionSprites[1] = new Sprite( explosionsImage, tileWidth / 2, 0, tileWidth / 2, tileHeight / 2, 1 );
			explosionSprites[2] = new Sprite( explosionsImage, 0, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1 );
			explosionSprites[3] = new Sprite( explosionsImage, tileWidth / 2, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1 );
			// baseFrame gets two frames here, and three frames of the strip below are appended to
			// it.
			baseFrame = new Sprite( explosionsImage, tileWidth, 0, tileWidth, tileHeight, 2 );
			final Sprite chargeBar = new Sprite( explosionsImage, 0, tileHeight, tileWidth, tileHeight, 3 );
			for( int i = 0; i < 3; i++ )
				baseFrame.addFrame( chargeBar.getFrame( i ) );
		}
		catch( final Exception e )
		{
			// If the explosion image fails to load, the board sprites above are already set, but
			// explosionSprites and baseFrame can be left null or only partly filled.
			e.printStackTrace();
		}
	}
    
	// -----------------------------------------------------------------------
	// Rendering
	// -----------------------------------------------------------------------
	
	/** Draws the board over the full screen. */
	private final void drawFullClip()
	{
		drawView( 0, 0, Game.screenWidth, Game.screenHeight );
	}

    /**
     * Draws the board inside the given clip rectangle.
	 * @param offsetX clip X
	 * @param offsetY clip Y
	 * @param width clip width
	 * @param height clip height
	 */
	private final void drawView( int offsetX, int offsetY, int width, int height )	
	{		
		final int[] clip = new int[] 
		{ 	offsetX, 
			offsetY, 
			width, 
			height };

		final Graphics offscreen	= graphics;
		offscreen.setClip( clip[0], clip[1], clip[2], clip[3] );
		drawRegion(offsetX, offsetY, width, height);
		
		// Layer order: floor; then, on screens taller than 128 px, shaded walls and shaded joints;
		// then plain walls, the second tile pass and plain joints; and last the outer border.
		drawTiles( true, clip );

		if (Game.screenHeight > 128)
		{
			drawCells( true, clip );			
			drawSpriteGrid( true, clip );
		}
		
		drawCells( false, clip );
		
		drawTiles( false, clip );
		
		drawSpriteGrid( false, clip );    

        // Draw the outer board border segments.

        if( useCompactLayout )
        {
            // Horizontal borders (top & bottom edges) with end caps
            final Box boltSegment = new Box( horizontalCapSprite );
            borderSprite.setFrame( 1 );

            for( int x = 0; x < columns; x++ )
            {
                // top
                if( ( getCellWallMask( x, 0 ) & 1 ) > 0 && getCellType( x, 0 ) != 7 )
                {
                    // Frame 0 caps the start of a run of open top edges and is drawn at the cell's
                    // left; frame 1 caps the end and is drawn a tile to the right.
                    boltSegment.setY( originY - verticalCapH / 4 );
                    boltSegment.setX( originX + x * tileWidth );
                    if( x == 0 || ( getCellWallMask( x - 1, 0 ) & 1 ) <= 0 || getCellType( x - 1, 0 ) == 7 )
                    {
                        boltSegment.sprite.setFrame( 0 );
                        boltSegment.draw( 0, 0, graphics );
                    }
                    if( x == columns - 1 || ( getCellWallMask( x + 1, 0 ) & 1 ) <= 0 || getCellType( x + 1, 0 ) == 7 )
                    {
                        boltSegment.sprite.setFrame( 1 );
                        boltSegment.draw( tileWidth, 0, graphics );
                    }
                    // bottom
                    if( ( getCellWallMask( x, rows - 1 ) & 2 ) > 0 && getCellType( x, rows - 1 ) != 7 )
                    {
                        // This bottom check is nested inside the top one, so a bottom cap is drawn
                        // only in columns whose top edge is open too.
                        boltSegment.setY( originY + boardHeight - verticalCapH / 4 );
                        boltSegment.setX( originX + x * tileWidth );
                        if( x == 0 || ( getCellWallMask( x - 1, rows - 1 ) & 2 ) <= 0 || getCellType( x - 1, rows - 1 ) == 7 )
                        {
                            boltSegment.sprite.setFrame( 0 );
                            boltSegment.draw( 0, 0, graphics );
                        }
                        if( x == columns - 1 || ( getCellWallMask( x + 1, rows - 1 ) & 2 ) <= 0 || getCellType( x + 1, rows - 1 ) == 7 )
                        {
                            boltSegment.sprite.setFrame( 1 );
                            boltSegment.draw( tileWidth, 0, graphics );
                        }
                    }
                }
            }

            // Vertical borders (left & right edges) with end caps
            final Box verticalSegment = new Box( verticalCapSprite );
            verticalCapSprite.setFrame( 0 );

            for( int y = 0; y < rows; y++ )
            {
                // left
                if( ( getCellWallMask( 0, y ) & 4 ) > 0 && getCellType( 0, y ) != 7 )
                {
                    verticalSegment.setY( originY + y * tileHeight );
                    verticalSegment.setX( originX - horizontalCapW / 3 );
                    if( y == 0 || ( getCellWallMask( 0, y - 1 ) & 4 ) <= 0 || getCellType( 0, y - 1 ) == 7 )
                    {
                        verticalSegment.sprite.setFrame( 0 );
                        verticalSegment.draw( 0, 0, graphics );
                    }
                    if( y == rows - 1 || ( getCellWallMask( 0, y + 1 ) & 4 ) <= 0 || getCellType( 0, y + 1 ) == 7 )
                    {
                        verticalSegment.sprite.setFrame( 1 );
                        verticalSegment.draw( 0, tileHeight, graphics );
                    }
                    // right
                    if( ( getCellWallMask( columns - 1, y ) & 8 ) > 0 && getCellType( columns - 1, y ) != 7 )
                    {
                        verticalSegment.setY( originY + y * tileHeight );
                        verticalSegment.setX( originX + boardWidth - horizontalCapW / 3 );
                        if( y == 0 || ( getCellWallMask( columns - 1, y - 1 ) & 8 ) <= 0 || getCellType( columns - 1, y - 1 ) == 7 )
                        {
                            verticalSegment.sprite.setFrame( 0 );
                            verticalSegment.draw( 0, 0, graphics );
                        }
                        if( y == rows - 1 || ( getCellWallMask( columns - 1, y + 1 ) & 8 ) <= 0 || getCellType( columns - 1, y + 1 ) == 7 )
                        {
                            verticalSegment.sprite.setFrame( 1 );
                            verticalSegment.draw( 0, tileHeight, graphics );
                        }
                    }
                }
            }
        }
        else
        {
		// Borders forming the entire square (top & bottom)
		final Box borderSegment = new Box( borderSprite );
		// borderSegment shares borderSprite, so setting the sprite's frame here changes what every
		// drawAt below draws: frame 1 for horizontal edges, frame 0 for the vertical pass.
		borderSprite.setFrame( 1 );

		for( int i = 0; i < columns; i++ )
		{
			// top
			if( ( getCellWallMask( i, 0 ) & 1 ) > 0 && getCellType( i, 0 ) != 7 )
			{
				borderSegment.setY( originY );
				borderSegment.setX( originX + i * tileWidth );
				borderSegment.draw( 0, 0, graphics );
				borderSegment.draw( tileWidth, 0, graphics );
				// bottom
				if( ( getCellWallMask( i, rows - 1 ) & 2 ) > 0 && getCellType( i, rows - 1 ) != 7 )
				{
					// As in the compact branch, the bottom edge is drawn only inside the open-top
					// branch of the same column, and the right edge only inside the open-left
					// branch of the same row.
					borderSegment.setY( originY + boardHeight );
					borderSegment.setX( originX + i * tileWidth );
					borderSegment.draw( 0, 0, graphics );
					borderSegment.draw( tileWidth, 0, graphics );
				}
			}
		}

		// Borders forming the entire square (left & right)
		borderSprite.setFrame( 0 );
		for( int i = 0; i < rows; i++ )
		{
			// left

			if( ( getCellWallMask( 0, i ) & 4 ) > 0 && getCellType( 0, i ) != 7 )
			{
				borderSegment.setY( originY + i * tileHeight );
				borderSegment.setX( originX );
				borderSegment.draw( 0, 0, graphics );
				borderSegment.draw( 0, tileHeight, graphics );
				// right

				if( ( getCellWallMask( columns - 1, i ) & 8 ) > 0 && getCellType( columns - 1, i ) != 7 )
				{
					borderSegment.setY( originY + i * tileHeight );
					borderSegment.setX( originX + boardWidth );
					borderSegment.draw( 0, 0, graphics );
					borderSegment.draw( 0, tileHeight, graphics );
				}
			}
		}
        } // end else (plain border layout)

		
		// The full-screen clip is restored for later drawing.
		offscreen.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
		
	}

    /**
     * Draws the level-screen preview at the given size. Cells are size / max(columns, rows)
     * pixels, centred under headerHeight. The area of the full preview is erased first, then empty
     * cells, edges and blocks are drawn in three passes.
     */
    private final void layoutBoard(int size) {
        cellSize = size;
        cellPixelW = cellSize / Math.max(columns, rows);
        cellPixelH = cellSize / Math.max(columns, rows);
        cellGap = cellPixelW / 5;
        cellInset = cellGap;
        gridLeft = (Game.screenWidth - size) / 2;
        int usedLength = (cellPixelW * columns + cellInset);
        // This centres the space actually used. With Game.screenWidth 176 and size 120, gridLeft is 28;
        // the used width is 20*6+4 = 124, so gridLeft becomes 28 + (120-124)/2 = 26.
        gridLeft += (size - usedLength) / 2;
        gridTop = headerHeight;
        usedLength = (cellPixelH * rows + cellInset);
        // Vertical centring uses boardSize rather than size, so a scaled preview stays centred in
        // the full preview's box.
        gridTop += (boardSize - usedLength) / 2;
        // The erased rectangle always covers the full-size preview plus borderWidth and 2 more
        // pixels on each side, so a shrinking preview leaves nothing behind.
        drawRegion((Game.screenWidth - boardSize - (borderWidth << 1)) / 2 - 2, (headerHeight - borderWidth) - 2, boardSize + (borderWidth << 1) + 4, boardSize + (borderWidth << 1) + 4);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawGrid(true);
        int y = gridTop;
        int x = gridLeft;

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                drawBorders(x, y, cellFlags[col][row] & 15, false, true);
                x += cellPixelW;
            }

            y += cellPixelH;
            x = gridLeft;
        }

        drawGrid(false);
    }

    private final int percentSolved() {
        int total = Game.toFixed(300);
        solvedCount = 0;

        // Levels 0 through 300 are counted. This overwrites solvedCount as a side effect.
        for (int level = 0; level <= 300; ++level) {
            if (isSolved(level)) {
                ++solvedCount;
            }
        }

        // Fixed-point share of levels done, times 100. For example, 150 levels done gives
        // 150/300 = 0.5, so the result is 50.
        return Game.fromFixed(Game.fixedMul(Game.fixedDiv(Game.toFixed(solvedCount), total), Game.fixedOne * 100));
    }

    /**
     * Counts the solved bits for 0 to 300 and also stores the count in solvedCount.
     */
    private final int countSolved() {
        solvedCount = 0;

        for (int level = 0; level <= 300; ++level) {
            if (isSolved(level)) {
                ++solvedCount;
            }
        }

        return solvedCount;
    }

    /**
     * Each hint dialog sets its own state (14 no cash, 13 confirm, 15 activated), clears the top
     * area, disables the status mark and arrows, and sets both corner labels. Any key in state 14
     * or 15 reopens the level screen.
     */
    private final void showNoCashDialog() {
        gameState = 14;
        clearTopArea();
        coinBox.deactivate();
        arrowGroup.deactivate();
        showMessage(2, "");
        showMessage(5, "ok");
        showDialog(super.controller.getString("M_NOT_ENOUGH_CASH_FOR_HINT"));
    }

    /**
     * In state 13 the left key (no) reopens the level screen and the right key (yes) buys the
     * hint.
     */
    private final void showHintConfirm() {
        gameState = 13;
        clearTopArea();
        coinBox.deactivate();
        arrowGroup.deactivate();
        showMessage(2, super.controller.getString("G_NO"));
        showMessage(5, super.controller.getString("G_YES"));
        showDialog(super.controller.getString("M_HINT_CONFIRMATION"));
    }

    private final void showHintActivated() {
        gameState = 15;
        clearTopArea();
        coinBox.deactivate();
        arrowGroup.deactivate();
        showMessage(2, "");
        showMessage(5, "ok");
        String message = super.controller.getString("G_LEVEL");
        // currentLevel is zero-based, so the shown level is currentLevel+1. cash is shown as the remaining
        // cash.
        message = message + " " + (this.currentLevel + 1);
        message = message + " \n ";
        message = message + super.controller.getString("M_HINT_ACTIVATED");
        message = message + " \n ";
        message = message + super.controller.getString("M_CASH_REMAINING");
        message = message + ": $" + cash;
        showDialog(message);
    }

    /**
     * Paints the whole level screen into the back buffer: background, level number, solved
     * counter, cash, status mark, title, reward or status line and corner labels. It also
     * recomputes pendingReward and adds a new coinBox on each call.
     */
    private final void drawLevelScreen() {
        pendingReward = 0;
        // The reward is 25 per colour block and is counted only when neither bit is set for this
        // level; otherwise it stays 0. Eight colour blocks give $200.
        if (!isSolved(this.currentLevel) && !isHinted(this.currentLevel)) {
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < columns; ++col) {
                    if (isColorBlock(getCellType(col, row))) {
                        pendingReward += 25;
                    }
                }
            }
        }

        drawRegion(0, 0, Game.screenWidth, Game.screenHeight);
        (new Context(fontBold, buttonUp, super.controller.getText("M_LEVEL", "LEVEL") + " " + (this.currentLevel + 1), null)).draw(graphics, displayWidth / 2, headerY);
        (new Context(fontBold, buttonLeft, countSolved() + "/" + 300, null)).draw(graphics, counterX, headerY);
        (new Context(fontBold, buttonRight, "$" + cash, null)).draw(graphics, Game.screenWidth - counterX, headerY);
        coinBox = new Box(coinSprite);
        // Frame 0 marks a level whose solved bit is set; frame 1 is used otherwise.
        if (isSolved(currentLevel)) {
            coinSprite.setFrame(0);
        } else {
            coinSprite.setFrame(1);
        }

        coinSprite.refresh();
        add(coinBox);
        coinBox.activate();
        String title;
        // Title bands use the zero-based currentLevel, so "the basics" covers the first three levels (0
        // to 2).
        if (currentLevel <= 2) {
            title = super.controller.getText("M_BASICS", "the basics");
        } else if (currentLevel <= 5) {
            title = super.controller.getText("M_MATCH_THREE", "the basics - match three");
        } else if (currentLevel <= 9) {
            title = super.controller.getText("M_BASICS_TELEPORTS", "the basics - teleports");
        } else if (currentLevel <= 14) {
            title = super.controller.getText("M_FIRE", "the basics - fire");
        } else if (currentLevel <= 19) {
            title = super.controller.getText("M_ICE", "the basics - ice");
        } else if (currentLevel <= 24) {
            title = super.controller.getText("M_PLANTS", "the basics - plants");
        } else if (currentLevel <= 29) {
            title = super.controller.getText("M_WIND", "the basics - wind");
        } else if (currentLevel <= 34) {
            title = super.controller.getText("M_FIRE_VS_ICE", "fire vs ice");
        } else if (currentLevel <= 39) {
            title = super.controller.getText("M_WIND_VS_PLANTS", "wind vs plants");
        } else if (currentLevel <= 44) {
            title = super.controller.getText("M_PLANTS_VS_FIRE", "plants vs fire");
        } else if (currentLevel <= 49) {
            title = super.controller.getText("M_WIND_VS_ICE", "wind vs ice");
        } else if (currentLevel <= 54) {
            title = super.controller.getText("M_ICE_VS_PLANTS", "ice vs plants");
        } else if (currentLevel <= 59) {
            title = super.controller.getText("M_FIRE_VS_WIND", "fire vs wind");
        } else if (currentLevel <= 119) {
            title = super.controller.getText("M_DIF_ONE", "amateur gold-digger");
        } else if (currentLevel <= 169) {
            title = super.controller.getText("M_DIF_TWO", "seasoned time-traveller");
        } else if (currentLevel <= 219) {
            title = super.controller.getText("M_DIF_THREE", "famous treasure-hunter");
        } else if (currentLevel <= 239) {
            title = super.controller.getText("M_TRICKSTERS", "tricksters");
        } else if (currentLevel <= 279) {
            title = super.controller.getText("M_TOUGHIES", "toughies");
        } else {
            title = super.controller.getText("M_CHAOS", "chaos");
        }

        (new Context(fontSmall, buttonDown, title, null)).draw(graphics, displayWidth / 2, titleY);
        Context label;
        if (isHinted(currentLevel)) {
            label = new Context(fontBold, buttonDown, super.controller.getString("M_HINT_ACTIVE"), null);
        } else if (!isSolved(currentLevel)) {
            label = new Context(fontBold, buttonDown, super.controller.getString("M_REWARD") + ": $" + pendingReward, null);
        } else {
            label = new Context(fontBold, buttonDown, super.controller.getString("M_DONE"), null);
        }

        // The reward or status line is drawn only if it, plus half a line of spacing, ends above
        // the top of leftLabelGroup's bounds.
        if (labelYBottom + BaseCanvas2.baseSize + (BaseCanvas2.baseSize / 2) + (BaseCanvas2.baseSize / 2) < leftLabelGroup.getBounds()[1]) {
            label.draw(graphics, displayWidth / 2, labelYBottom + BaseCanvas2.baseSize + (BaseCanvas2.baseSize / 2));
        }

        // The hint key is offered only with hintsEnabled on and neither bit set for this level.
        if (hintsEnabled && !isHinted(currentLevel) && !isSolved(currentLevel)) {
            showMessage(2, super.controller.getText("M_HINT", "hint"));
        }

        // Skip is offered only for levels whose solved bit is set.
        if (isSolved(currentLevel)) {
            showMessage(5, super.controller.getText("M_SKIP", "skip"));
        }
    }

    /**
     * Repaints the background everywhere except the bottom strip that holds the corner labels.
     */
    private final void clearTopArea() {
        drawRegion(0, 0, Game.screenWidth, Game.screenHeight - cornerLabelHeight);
    }

    /**
     * Repaints the background inside a clip rectangle. Level-screen and hint-dialog states (6-9,
     * 13-15) get the theme pattern with decorations from fixed seeds; other states get the floor
     * tiles aligned to the board grid.
     */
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

                // Every tile of the screen is stepped through, even outside the clip, so the
                // random sequence, and with it each tile's frame, does not depend on the clip.
                while (box.getBounds()[1] < Game.screenHeight) {
                    while (box.getBounds()[0] < Game.screenWidth) {
                        backgroundSprite.setFrame(randomBelow(3));
                        if (Game.intersects(box.getBounds(), clip)) {
                            box.draw(0, 0, graphics);
                        }

                        box.position[0] += tileWidth;
                    }

                    box.setX(0);
                    box.position[1] += tileHeight;
                }

                // Seed 5 drives the decoration layer, which draws on about one tile in four.
                random.setSeed(5L);
                int decorX = 0;
                int decorY = 0;
                box.setX(0);
                box.setY(0);

                for (; decorY < Game.screenHeight; decorY += tileHeight) {
                    while (decorX < Game.screenWidth) {
                        if (randomBelow(4) == 0) {
                            bombSprite.setFrame(randomBelow(6));
                            box.setSprite(bombSprite);
                            box.setX(decorX);
                            box.setY(decorY);
                            if (Game.intersects(box.getBounds(), clip)) {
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

                    for (int effectY = 0; effectY < Game.screenHeight; effectY += (tileHeight << 1)) {
                        while (effectX < Game.screenWidth) {
                            // About one tile position in eight gets a 2x2 floor block with an
                            // effect sprite. After one, the loop skips two tiles right and also
                            // moves the row two tiles down.
                            if (randomBelow(8) == 0) {
                                box.setX(effectX);
                                box.setY(effectY);
                                if (Game.intersects(box.getBounds(), clip)) {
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

                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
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
                // The floor grid is aligned with the board: it starts at the board's inner corner
                // and steps back by whole tiles until it is off the top-left.
                int tileY = originY + insetBase;
                int tileX = originX + insetBase;

                for (; tileY > 0; tileY -= tileHeight) {
                }

                for (; tileX > 0; tileX -= tileWidth) {
                }

                for (; tileY < Game.screenHeight; tileY += stepY) {
                    for (int cellX = tileX; cellX < Game.screenWidth; cellX += stepX) {
                        // Seeding by position keeps each floor tile's frame stable between redraws.
                        Game.seedRandom(cellX + tileY);
                        box.setX(cellX);
                        box.setY(tileY);
                        box.sprite.setFrame(Game.randomInt(3));
                        if (Game.intersects(box.getBounds(), clip)) {
                            box.draw(0, 0, graphics);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Draws the preview cells. The background pass fills empty cells with a striped fill; the
     * foreground pass draws blocks of types 1-6 and 8-11 as a palette-coloured inset on a
     * secondary-coloured square. Bevel lines and icons appear only at full size (cellSize ==
     * boardSize).
     */
    private final void drawGrid(boolean background) {
        int x = gridLeft;
        int y = gridTop;
        // rgbTmp (20, 20, 20) is the step passed to Game.shiftColor for each bevel shade.
        int[] rgbTmp = new int[3];
        rgbTmp[0] = 20;
        rgbTmp[1] = 20;
        rgbTmp[2] = 20;
        Box icon = new Box();

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                int cellType = getCellType(col, row);
                if ((cellType > 0 && cellType < 7 || cellType == 10 || cellType == 11 || cellType == 8 || cellType == 9) && !background) {
                    graphics.setColor(paletteSecondary[cellType - 1][0], paletteSecondary[cellType - 1][1], paletteSecondary[cellType - 1][2]);
                    graphics.fillRect(x, y, cellPixelW, cellPixelH);
                    graphics.setColor(palette[cellType - 1][0], palette[cellType - 1][1], palette[cellType - 1][2]);
                    graphics.fillRect(x + cellInset, y + cellInset, cellPixelW - (cellInset << 1), cellPixelH - (cellInset << 1));
                    int[] lightColor;
                    if (cellSize == boardSize) {
                        // These first two bevel lines use the colour set last, the palette entry
                        // of the inset.
                        graphics.drawLine(x + 1, y, x + cellPixelW - 2, y);
                        graphics.drawLine(x, y + 1, x, y + cellPixelW - 2);
                        lightColor = Game.shiftColor(paletteSecondary[cellType - 1], rgbTmp);
                        graphics.setColor(lightColor[0], lightColor[1], lightColor[2]);
                        graphics.drawLine(x + cellInset, y + cellInset, x + cellPixelW - cellInset - 2, y + cellInset);
                        graphics.drawLine(x + cellInset, y + cellInset, x + cellInset, y + cellPixelH - cellInset - 2);
                        lightColor = Game.shiftColor(lightColor, rgbTmp);
                        graphics.setColor(lightColor[0], lightColor[1], lightColor[2]);
                        graphics.drawLine(x + cellPixelW - 1, y + 1, x + cellPixelW - 1, y + cellPixelW - 2);
                        graphics.drawLine(x + 1, y + cellPixelW - 1, x + cellPixelW - 2, y + cellPixelW - 1);
                        // Icons are drawn only when the base size is above 8, and centred in the
                        // cell.
                        if (BaseCanvas2.baseSize > 8) {
                            icon.setSprite(cellSprites[cellType - 1]);
                            icon.position[0] = x + cellPixelW / 2;
                            icon.position[1] = y + cellPixelH / 2;
                            icon.draw(0, 0, graphics);
                        }
                    }
                } else if (cellType == 0 && background) {
                    graphics.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
                    graphics.fillRect(x, y, cellPixelW, cellPixelH);
                    int[] lightColor;
                    if (cellSize == boardSize) {
                        lightColor = Game.shiftColor(backgroundColor, rgbTmp);
                        graphics.setColor(lightColor[0], lightColor[1], lightColor[2]);
                        // Horizontal stripes that darken towards the bottom of the screen.
                        for (int step = 0; step < cellPixelH - 1; step += 2) {
                            int stripeY = y + step;
                            // Two lines per pair of pixel rows, darkened by a quarter and by half
                            // of the screen y and clamped at 0. At y 200 that is 50 and 100 below
                            // backgroundColor.
                            int fadeHalf = stripeY / 2;
                            int fadeQuarter = stripeY / 4;
                            graphics.setColor(backgroundColor[0] - fadeQuarter < 0 ? 0 : backgroundColor[0] - fadeQuarter, backgroundColor[1] - fadeQuarter < 0 ? 0 : backgroundColor[1] - fadeQuarter, backgroundColor[2] - fadeQuarter < 0 ? 0 : backgroundColor[2] - fadeQuarter);
                            graphics.drawLine(x, stripeY + 1, x + cellPixelW, stripeY + 1);
                            graphics.setColor(backgroundColor[0] - fadeHalf < 0 ? 0 : backgroundColor[0] - fadeHalf, backgroundColor[1] - fadeHalf < 0 ? 0 : backgroundColor[1] - fadeHalf, backgroundColor[2] - fadeHalf < 0 ? 0 : backgroundColor[2] - fadeHalf);
                            graphics.drawLine(x, stripeY, x + cellPixelW, stripeY);
                        }
                    }
                }

                x += cellPixelW;
            }

            y += cellPixelH;
            x = gridLeft;
        }

    }

    /**
     * Draws per-cell floor on the drawFloor pass. In compact layout, type 7 cells flagged 0x400
     * get a random pieceSprite frame on either pass, and seeding with 0 at the start makes those
     * frames repeat on each draw.
     */
    private final void drawTiles(boolean drawFloor, int[] clip) {
        Game.seedRandom(0);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        Box box = new Box();
        int x = originX + insetBase;
        int y = originY + insetBase;
        clipRect[2] = tileWidth;
        clipRect[3] = tileHeight;

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                int type = getCellType(col, row);
                clipRect[0] = x;
                clipRect[1] = y;
                if (!Game.intersects(clip, clipRect)) {
                    if (drawFloor && Game.intersects(clip, clipRect)) {
                        if (!altLayout) {
                            drawBaseTile(box, x, y);
                        } else {
                            drawCellTile(box, x, y, col, row);
                        }
                    }
                } else if (type != 7 && drawFloor) {
                    if (!altLayout) {
                        drawBaseTile(box, x, y);
                    } else {
                        drawCellTile(box, x, y, col, row);
                    }
                } else if (type == 7 && (cellFlags[col][row] & 1024) != 0 && useCompactLayout) {
                    pieceSprite.setFrame(Game.randomInt(4));
                    box.setSprite(pieceSprite);
                    box.setX(x);
                    box.setY(y);
                    box.draw(0, 0, graphics);
                }

                x += tileWidth;
            }

            y += tileWidth;
            x = originX + insetBase;
        }
    }

    private final void drawBaseTile(Box box, int x, int y) {
        box.setSprite(backgroundSprite);
        // Floor style changes every 10 levels and wraps at the sprite's frame count. With 3
        // frames, level 34 gives 3 % 3 = 0.
        backgroundSprite.setFrame(this.currentLevel / 10 % backgroundSprite.getFrames().length);
        box.setX(x);
        box.setY(y);
        box.draw(0, 0, graphics);
    }

    /**
     * Draws one floor cell by its decorKinds value. Kinds 4 to 14 first draw a plain floor frame
     * and then their overlay, and kind 15 redraws the marker from its owner cell.
     */
    private final void drawCellTile(Box box, int x, int y, int col, int row) {
        Sprite sprite = backgroundSprite;
        box.setSprite(sprite);
        box.setX(x);
        box.setY(y);
        switch (decorKinds[col][row]) {
            case 1:
            case 2:
            case 3:
                sprite.setFrame(decorKinds[col][row] - 1);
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
                backgroundSprite.setFrame(col % 3);
                box.setSprite(backgroundSprite);
                box.draw(0, 0, graphics);
                sprite = bombSprite;
                sprite.setFrame(decorKinds[col][row] - 4);
                break;
            case 13:
            case 14:
                backgroundSprite.setFrame(col % 3);
                box.setSprite(backgroundSprite);
                box.draw(0, 0, graphics);
                box.draw(tileWidth, 0, graphics);
                box.draw(0, tileHeight, graphics);
                box.draw(tileWidth, tileHeight, graphics);
                x += tileWidth / 4;
                sprite = effectSprites;
                sprite.setFrame(decorKinds[col][row] - 13);
                break;
            case 15:
                // With a clip as wide as the screen, covered cells draw nothing and rely on the
                // owner. Otherwise they find the owner and redraw its floor and marker.
                if (graphics.getClipWidth() == Game.screenWidth) {
                    return;
                }

                // Part of a larger marker: draw it from the neighbouring cell that holds it.
                int ownerCol = col;
                int ownerRow = row;
                // The owner is the left neighbour if it is a marker, else the upper one, else the
                // upper-left cell.
                if (col > 0 && isMarkerKind(decorKinds[col - 1][row])) {
                    ownerCol = col - 1;
                    x += -tileWidth;
                } else if (row > 0 && isMarkerKind(decorKinds[col][row - 1])) {
                    ownerRow = row - 1;
                    y += -tileWidth;
                } else {
                    ownerCol = col - 1;
                    x += -tileWidth;
                    ownerRow = row - 1;
                    y += -tileWidth;
                }

                backgroundSprite.setFrame(ownerCol % 3);
                box.setSprite(backgroundSprite);
                box.draw(0, 0, graphics);
                x += tileWidth / 4;
                sprite = effectSprites;
                sprite.setFrame(decorKinds[ownerCol][ownerRow] - 13);
                break;
            default:
                break;
        }

        box.setSprite(sprite);
        box.setX(x);
        box.setY(y);
        box.draw(0, 0, graphics);
    }

    private static boolean isMarkerKind(int kind) {
        return kind == 13 || kind == 14;
    }

    /**
     * Draws the walls of every cell whose wall-inclusive rectangle meets the clip, in the shaded
     * or the plain style.
     */
    private final void drawCells(boolean shaded, int[] clip) {
        int y1 = this.originY + insetBase;
        int x1 = this.originX + insetBase;

        for (int j = 0; j < this.rows; ++j) {
            for (int i = 0; i < this.columns; ++i) {
                this.clipRect[0] = x1 - insetBase;
                this.clipRect[1] = y1 - insetBase;
                this.clipRect[2] = tileWidth + wallThickness;
                this.clipRect[3] = tileWidth + wallThickness;
                if (Game.intersects(clip, this.clipRect)) {
                    this.drawBorders(x1, y1, this.cellFlags[i][j] & 0xF, shaded, false);
                }
                x1 += tileWidth;
            }
            y1 += tileWidth;
            x1 = this.originX + insetBase;
        }
    }

    // Edge bits: 1 top, 2 bottom, 4 left, 8 right.
    private final void drawBorders(int x, int y, int flags, boolean dark, boolean hl) {
        // hl paints the preview edges in previewEdgeColor, and dark picks the shaded bar drawers,
        // which add insetSize to the position.
        if ((flags & 4) > 0) {
            if (hl) {
                this.fillVerticalEdge(x - this.cellGap / 2, y - this.cellGap / 2);
            } else if (dark) {
                this.drawLeftBar(x - insetBase, y + insetBase);
            } else {
                this.drawVerticalBar(x - insetBase, y + insetBase);
            }
        }
        if ((flags & 8) > 0) {
            if (hl) {
                this.fillVerticalEdge(x + this.cellPixelW - this.cellGap / 2, y - this.cellGap / 2);
            } else if (dark) {
                this.drawLeftBar(x - insetBase + tileWidth, y + insetBase);
            } else {
                this.drawVerticalBar(x - insetBase + tileWidth, y + insetBase);
            }
        }
        if ((flags & 1) > 0) {
            if (hl) {
                this.fillHorizontalEdge(x - this.cellGap / 2, y - this.cellGap / 2);
            } else if (dark) {
                this.drawTopBar(x + insetBase, y - insetBase);
            } else {
                this.drawHorizontalBar(x + insetBase, y - insetBase);
            }
        }
        if ((flags & 2) > 0) {
            if (hl) {
                this.fillHorizontalEdge(x - this.cellGap / 2, y + this.cellPixelW - this.cellGap / 2);
            } else if (dark) {
                this.drawTopBar(x + insetBase, y - insetBase + tileHeight);
            } else {
                this.drawHorizontalBar(x + insetBase, y - insetBase + tileHeight);
            }
        }
    }

    /**
     * Draws one horizontal cell edge of length tileWidth - wallThickness, either tiled from sprite
     * frame 11 or as a filled bar with outlines.
     */
    private final void drawHorizontalBar(int x, int y) {
        if (altLayout) {
            Box box = new Box(this.wallSprite);
            this.wallSprite.setFrame(11);
            int end = x + (tileWidth - wallThickness);
            box.setY(y);
            // Tiles advance by wallThickness until they reach end. With tileWidth 16 and wallThickness
            // 4, tiles sit at x, x + 4 and x + 8, covering 12 pixels. If the length is not a
            // multiple of wallThickness, the last tile overhangs end.
            for (; x < end; x += wallThickness) {
                box.setX(x);
                box.draw(0, 0, graphics);
            }
        } else {
            graphics.setColor(wallFillColor[0], wallFillColor[1], wallFillColor[2]);
            graphics.fillRect(x, y, tileWidth - wallThickness, wallThickness);

            graphics.setColor(wallLineColor[0], wallLineColor[1], wallLineColor[2]);
            graphics.drawLine(x, y, x + tileWidth - wallThickness, y);
            graphics.drawLine(x, y + wallThickness - 1, x + tileWidth - wallThickness, y + wallThickness - 1);
        }
    }

    /**
     * Vertical counterpart of drawHorizontalBar: frame 2 tiled downward by wallThickness, or a
     * filled bar with outlines.
     */
    private final void drawVerticalBar(int x, int y) {
        if (altLayout) {
            Box box = new Box(this.wallSprite);
            this.wallSprite.setFrame(2);
            int end = y + (tileHeight - wallThickness);
            box.setX(x);
            for (; y < end; y += wallThickness) {
                box.setY(y);
                box.draw(0, 0, graphics);
            }
        } else {
            graphics.setColor(wallFillColor[0], wallFillColor[1], wallFillColor[2]);
            graphics.fillRect(x, y, wallThickness, tileWidth - wallThickness);

            graphics.setColor(wallLineColor[0], wallLineColor[1], wallLineColor[2]);
            graphics.drawLine(x, y, x, y + tileWidth - wallThickness);
            graphics.drawLine(x + wallThickness - 1, y, x + wallThickness - 1, y + tileWidth - wallThickness);
        }
    }

    /**
     * The preview edge spans one cell plus one gap; callers shift it by -cellGap / 2 so that it
     * straddles the cell boundary.
     */
    private final void fillHorizontalEdge(int x, int y) {
        graphics.setColor(previewEdgeColor[0], previewEdgeColor[1], previewEdgeColor[2]);
        graphics.fillRect(x, y, this.cellPixelW + this.cellGap, this.cellGap);
    }

    private final void fillVerticalEdge(int x, int y) {
        graphics.setColor(previewEdgeColor[0], previewEdgeColor[1], previewEdgeColor[2]);
        graphics.fillRect(x, y, this.cellGap, this.cellPixelW + this.cellGap);
    }

    private final void drawSpriteGrid(boolean shaded, int[] clip) {
        // The shaded pass is drawn insetSize pixels down and right of the plain pass.
        int y1 = shaded ? this.originY + insetSize : this.originY;
        int x1 = shaded ? this.originX + insetSize : this.originX;
        Box box = new Box(this.wallSprite);

        for (int i = 0; i < this.rows + 1; ++i) {
            for (int j = 0; j < this.columns + 1; ++j) {
                // cornerFlags is indexed [column][row] over corner points, so it needs at least
                // (columns + 1) x (rows + 1) entries. A value of 0 draws nothing. Value v uses
                // frame v - 1 in plain mode and frame v + 14 in shaded mode, so v = 1 maps to
                // frame 0 or frame 15.
                if (this.cornerFlags[j][i] > 0) {
                    if (shaded) {
                        this.wallSprite.setFrame(this.cornerFlags[j][i] + 14);
                    } else {
                        this.wallSprite.setFrame(this.cornerFlags[j][i] - 1);
                    }
                    box.setX(x1);
                    box.setY(y1);
                    if (Game.intersects(box.getBounds(), clip)) {
                        box.draw(0, 0, graphics);
                    }
                }
                x1 += tileWidth;
            }
            x1 = shaded ? this.originX + insetSize : this.originX;
            y1 += tileHeight;
        }
    }

    private final void drawTopBar(int x, int y) {
        // The shaded bars are the normal bar positions moved by insetSize. Each drawer sets its
        // own frame on the shared wallSprite before painting.
        int x1 = x + insetSize;
        int y1 = y + insetSize;

        if (altLayout) {
            Box box = new Box(this.wallSprite);
            this.wallSprite.setFrame(26);
            int end = x1 + (tileWidth - wallThickness);
            box.setY(y1);
            for (; x1 < end; x1 += wallThickness) {
                box.setX(x1);
                box.draw(0, 0, graphics);
            }
        } else {
            graphics.setColor(shadedTopColor[0], shadedTopColor[1], shadedTopColor[2]);
            graphics.fillRect(x1, y1, tileWidth - wallThickness, wallThickness);

            graphics.setColor(shadedLineColor[0], shadedLineColor[1], shadedLineColor[2]);
            graphics.drawLine(x1, y1, x1 + tileWidth - wallThickness, y1);
            graphics.drawLine(x1, y1 + wallThickness - 1, x1 + tileWidth - wallThickness, y1 + wallThickness - 1);
        }
    }

    /**
     * Shaded left and right walls: frame 17 tiled downward, or a filled bar in shadedLeftColor
     * with outlines.
     */
    private final void drawLeftBar(int x, int y) {
        int x1 = x + insetSize;
        int y1 = y + insetSize;

        if (altLayout) {
            Box box = new Box(this.wallSprite);
            this.wallSprite.setFrame(17);
            int end = y1 + (tileHeight - wallThickness);
            box.setX(x1);
            for (; y1 < end; y1 += wallThickness) {
                box.setY(y1);
                box.draw(0, 0, graphics);
            }
        } else {
            graphics.setColor(shadedLeftColor[0], shadedLeftColor[1], shadedLeftColor[2]);
            graphics.fillRect(x1, y1, wallThickness, tileWidth - wallThickness);

            graphics.setColor(shadedLineColor[0], shadedLineColor[1], shadedLineColor[2]);
            graphics.drawLine(x1, y1, x1, y1 + tileWidth - wallThickness);
            graphics.drawLine(x1 + wallThickness - 1, y1, x1 + wallThickness - 1, y1 + tileWidth - wallThickness);
        }
    }

    /**
     * Prepares the board once: back buffer and graphics, every sprite for the current layout and
     * base size, the board layer, grid and cursor, and the corner labels. It then reads the saved
     * progress and opens the level screen. configureLayout must have run, since every sprite cut
     * uses its metrics.
     */
    public final void setup() {
        getAddledImage();
        backBuffer = getScaledBackground();
        if (graphics == null) {
            graphics = getScaledBackground().getGraphics();
        }
        this.backSprite = new Sprite(backBuffer);
        // Compact layout cuts its sprites in loadSprites; the other branch builds a 13-slot set
        // from the blocks sheet.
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

            this.sprites[5] = new Sprite(blocks, tileWidth, tileHeight << 1, tileWidth, tileHeight, 2);
            this.sprites[5].setFrameDelay(2);
            this.sprites[6] = new Sprite((byte)0);
            this.sprites[7] = new Sprite(blocks, tileWidth, tileHeight * 3, tileWidth, tileHeight, 1);
            this.sprites[8] = new Sprite(blocks, 0, tileHeight * 3, tileWidth, tileHeight, 1);
            this.sprites[8].append(new Label());

            // sprites[10] gets a third frame only when the base size is above 8.
            int frames = BaseCanvas2.baseSize > 8 ? 3 : 2;
            this.sprites[9] = new Sprite(blocks, tileWidth << 1, tileHeight * 3, tileWidth, tileHeight, 2, 16, 127);
            this.sprites[10] = new Sprite(blocks, tileWidth * 3, tileHeight << 1, tileWidth, tileHeight, frames, 16, 127);
            this.sprites[10].setFrameDelay(2);
            this.sprites[11] = new Sprite(blocks, 0, 4 * tileHeight, tileWidth, tileHeight, 1);
            this.sprites[11].append(this.sprites[9].getFrame(0));
            this.sprites[12] = new Sprite(blocks, tileWidth, 4 * tileHeight, tileWidth, tileHeight, 1);
            this.sprites[12].append(this.sprites[5].getFrame(0));
        }
        Image tiles = addledImage;
        this.cellSprites = new Sprite[13];

        // Only base sizes 8, 12, 18, 24 and 36 fill slots here. Other values leave every slot null.
        // Slots 6, 11 and 12 are never set, and size 8 leaves slots 7 to 10 null.
        switch (BaseCanvas2.baseSize) {
            case 8:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite((byte)0);
                }
                break;
            case 12: {
                Sprite strip = new Sprite(tiles, cellIconX, cellIconY, cellIconW, cellIconH, 6, 15, 3);
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(strip.getFrame(i));
                }
                this.cellSprites[9] = new Sprite(tiles, cellIconX + cellIconW * 3, cellIconY, cellIconW, cellIconH, 1);
                this.cellSprites[10] = new Sprite(tiles, cellIconX + cellIconW * 3, cellIconY - cellIconH, cellIconW, cellIconH, 1);
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellIconX + cellIconW * 3, cellIconY + cellIconH, cellIconW, cellIconH, 1);
                break;
            }
            case 18:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(tiles, cellIconX + cellIconW * i, cellIconY, cellIconW, cellIconH, 1);
                }
                this.cellSprites[9] = new Sprite(tiles, cellIconX + cellIconW * 3, cellIconY + cellIconH, cellIconW, cellIconH, 1);
                this.cellSprites[10] = new Sprite(tiles, cellIconX + (cellIconW << 2), cellIconY + cellIconH, cellIconW, cellIconH, 1);
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellIconX + cellIconW * 5, cellIconY + cellIconH, cellIconW, cellIconH, 1);
                break;
            case 24:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(tiles, cellIconX + cellIconW * i, cellIconY, cellIconW, cellIconH, 1);
                }
                this.cellSprites[9] = new Sprite(tiles, cellIconX + cellIconW * 6, cellIconY, cellIconW, cellIconH, 1);
                this.cellSprites[10] = new Sprite(tiles, cellIconX + (cellIconW << 2), cellIconY + cellIconH, cellIconW, cellIconH, 1);
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellIconX + cellIconW * 5, cellIconY + cellIconH, cellIconW, cellIconH, 1);
                break;
            case 36:
                for (int i = 0; i < 6; ++i) {
                    this.cellSprites[i] = new Sprite(tiles, cellIconX + cellIconW * i, cellIconY, cellIconW, cellIconH, 1);
                }
                this.cellSprites[9] = new Sprite(tiles, cellIconX + cellIconW * 3, cellIconY + cellIconH, cellIconW, cellIconH, 1);
                this.cellSprites[10] = new Sprite(tiles, cellIconX + (cellIconW << 2), cellIconY + cellIconH, cellIconW, cellIconH, 1);
                this.cellSprites[8] = this.cellSprites[4];
                this.cellSprites[7] = new Sprite(tiles, cellIconX + cellIconW * 5, cellIconY + cellIconH, cellIconW, cellIconH, 1);
                break;
            default:
                break;
        }
        // Every bar and grid drawer paints with wallSprite, so none of them may run before
        // setup has reached this line.
        this.wallSprite = new Sprite(addledImage, 0, wallStripY, wallThickness, wallThickness, 30);
        this.emptyCursorSprite = new Sprite(addledImage, emptyCursorX, 0, tileWidth, tileWidth, 1);

        this.pieceCursorSprite = new Sprite(addledImage, 0, 0, tileWidth, tileWidth, 4);
        this.carryCursorSprite = new Sprite(addledImage, 0, carryCursorY, tileWidth, tileWidth, 4);
        this.pieceCursorSprite.setFrameDelay(2);
        this.pieceCursorSprite.setLoopMode(1);
        this.carryCursorSprite.setFrameDelay(2);
        this.carryCursorSprite.setLoopMode(1);
        this.coinSprite = new Sprite(addledImage, coinX, coinY, coinW, coinH, 2);
        this.frameTileSprite = new Sprite(addledImage, frameTileX, frameTileY, frameTileW, frameTileH, 3, 16, 127);
        this.borderSprite = new Sprite(addledImage, borderX, borderY, borderW, borderH, 2, 16, 127);
        // Floor tiles come from the tile image loaded in configureLayout.
        this.pieceSprite = new Sprite(loadTileImage(), 0, 0, tileWidth, tileHeight, 4, 15, 2);
        this.pieceSprite.setFrameDelay(2);
        if (useCompactLayout) {
            this.verticalCapSprite = new Sprite(addledImage, verticalCapX, verticalCapY, verticalCapW, verticalCapH, 2);
            this.horizontalCapSprite = new Sprite(addledImage, horizontalCapX, horizontalCapY, horizontalCapW, horizontalCapH, 2, 16, 127);
        }
        Context context = new Context(fontBold, buttonUp, "$25", null);
        this.rewardSprite = new Sprite(context);
        // boardLayer is centred horizontally and shows the back buffer. Its bounds are the layer
        // offset read by toScreenPos.
        boardLayer = new Box(backSprite);
        boardLayer.position[0] = Game.screenWidth / 2;
        boardLayer.setY(0);
        boardLayer.layer = 10;
        add(boardLayer);
        grid = new Area();
        add(grid);
        cursorBox = new Box(emptyCursorSprite);
        // cursorBox gets tag 512, which onItemUpdate uses to carry the held piece while the cursor
        // animates.
        cursorBox.layer = 100;
        cursorBox.attributes[2] = 512;
        grid.add(cursorBox);
        activePieces = new Vector();
        initLabels();
        // Any exception, including a missing stream, lands in the catch block and resets the ints
        // and the flag. solvedBits and hintBits are not cleared there, so they may keep bytes
        // from a partial read.
        try {
            DataInputStream stream = AppController.openStream("addled_data");
            stream.read(solvedBits, 0, solvedBits.length);
            solvedCount = stream.readInt();
            lastUnlocked = stream.readInt();
            currentLevel = stream.readInt();
            cash = stream.readInt();
            stream.read(hintBits, 0, hintBits.length);
            hintsEnabled = stream.readBoolean();
            // The saved currentLevel packs two digits as tens * 10 + ones, so 47 gives tensDigit 4 and
            // onesDigit 7. Integer division truncates toward zero, so a negative level such as -13
            // gives -1 and -3.
            tensDigit = currentLevel / 10;
            onesDigit = currentLevel - tensDigit * 10;
            // Rounds lastUnlocked up to the next value ending in 9: 23 becomes 29, 30 becomes 39, and
            // 9 stays 9. A stored 0 also becomes 9, which matches the default in the catch block.
            lastUnlocked = lastUnlocked / 10 * 10 + 9;
            stream.close();
        } catch (Exception e) {
            // Defaults when no saved data can be read.
            lastUnlocked = 9;
            solvedCount = 0;
            onesDigit = 0;
            tensDigit = 0;
            currentLevel = 0;
            cash = 0;
            hintsEnabled = true;
        }
        // Opens the level screen at the saved current level.
        this.openLevelScreen();
    }

    /**
     * Releases every non-null piece and the optional edgeArrows. pieceGrid is indexed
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

        if (this.edgeArrows != null) {
            this.edgeArrows.release();
        }
    }

    /**
     * Reverse of releaseAll, over the same pieces and edge arrows.
     */
    private final void reloadAll() {
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                if (this.pieceGrid[col][row] != null) {
                    this.pieceGrid[col][row].reload();
                }
            }
        }

        if (this.edgeArrows != null) {
            this.edgeArrows.reload();
        }
    }

    /**
     * Creates a piece for every occupied cell and, in compact layout,
     * the edge arrows around the board.
     */
    private final void buildBoard() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int type = getCellType(col, row);
                Box piece;
                // Outside compact layout, empty and type 7 cells get no piece. In compact layout
                // type 7 cells get one only when flagged 0x400.
                if (!useCompactLayout && (type == 0 || type == 7)) {
                    piece = null;
                } else {
                    cellFlags[col][row] |= 0x100;
                    if (useCompactLayout) {
                        int cellType;
                        Area cell;
                        if ((cellType = getCellType(col, row)) != 0
                                && (cellType != 7 || (cellFlags[col][row] & 0x400) != 0)) {
                            Sprite sprite = null;
                            if (cellType != 7) {
                                sprite = sprites[cellType - 1].copy();
                            }
                            int layer = 50;
                            switch (cellType) {
                                case 6:
                                    // Type 6 sprites get a random transform and starting frame.
                                    if (Game.randomInt(2) == 0) {
                                        sprite.setTransform(0);
                                    }
                                    sprite.setFrame(Game.randomInt(sprite.getFrames().length));
                                    break;
                                case 7:
                                    sprite = pieceSprite.copy();
                                    sprite.setFrame(Game.randomInt(4));
                                    sprite.pause();
                                    break;
                                case 8:
                                    break;
                                // Type 10 sits on layer 55, above the 50 of other pieces, and
                                // falls through to type 11's random start frame.
                                case 10:
                                    layer = 55;
                                    // falls through
                                case 11:
                                    sprite.setFrame(Game.randomInt(sprite.getFrames().length));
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
                            area.userData = inner;
                            area.add(inner);
                            int[] pos = toScreenPos(col, row);
                            area.setX(pos[0]);
                            area.setY(pos[1]);
                            area.layer = layer;
                            // attributes[2] keeps the cell type; the sparkle code picks
                            // sparkleSprites[attributes[2] - 1] from it.
                            area.attributes[2] = (short) cellType;
                            area.setFlag(128, false);
                            area.setFlag(16, false);
                            area.setFlag(32, false);
                            area.setFlag(4, false);
                            area.setFlag(8, false);
                            area.setFlag(32768, false);
                            area.setFlag(8192, false);
                            // Type 7 filler starts the idle loop of events 7 and 8 after 1 to 128
                            // ticks; type 10 starts the loop of events 9 and 10.
                            switch (cellType) {
                                case 7:
                                    inner.listener = this;
                                    inner.schedule(Game.randomInt(128) + 1, (byte) 7);
                                    break;
                                case 10:
                                    sprite.setFrame(0);
                                    sprite.pause();
                                    inner.schedule(Game.randomInt(96), (byte) 9);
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
                        Sprite sprite = sprites[cellType - 1].copy();
                        sprite.setFrame(0);
                        sprite.pause();
                        Box box = new Box(sprite);
                        int[] pos = toScreenPos(col, row);
                        box.setX(pos[0]);
                        box.setY(pos[1]);
                        box.layer = 50;
                        // In the plain layout userData holds the cell as {col, row}.
                        box.userData = new int[]{col, row};
                        box.attributes[2] = (short) cellType;
                        switch (cellType) {
                            case 6:
                                sprite.start();
                                break;
                            case 10:
                                // A type 10 beside a solid neighbour starts linked on that side
                                // (0x8000 left, 0x2000 right) and shows frame 1.
                                if (col > 0 && isSolidType(getCellType(col - 1, row))) {
                                    box.setFlag(32768, true);
                                    sprite.setFrame(1);
                                }
                                if (col < columns - 1 && isSolidType(getCellType(col + 1, row))) {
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
                pieceGrid[col][row] = piece;
            }
        }
        // Edge markers go on outer cells that are not type 7 and have no wall on the outer edge:
        // +1 in the top row, -1 in the bottom row (if it is not also the top row), -1 in the left
        // column and +1 in the right column.
        if (useCompactLayout) {
            edgeArrows = new Area();
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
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
            add(edgeArrows);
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
        // The oldest entry in slot 0 is dropped.
        for (int i = 0; i <= 18; i++) {
            undoHistory[i] = undoHistory[i + 1];
        }
        int[][] frame = new int[columns][rows];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                frame[j][i] = cellFlags[j][i];
            }
        }
        // The snapshot is taken while the piece is in hand, so its cell reads empty. The held type
        // and its 0x200 state (piece flag 512) are written back into the cursor cell, and 0x100 is
        // cleared there. heldPiece must not be null.
        frame[cursorCol][cursorRow] &= ~0xf0;
        frame[cursorCol][cursorRow] |= heldPiece.attributes[2] << 4;
        frame[cursorCol][cursorRow] &= ~0x100;
        if (heldPiece.hasFlag(512)) {
            frame[cursorCol][cursorRow] |= 0x200;
        } else {
            frame[cursorCol][cursorRow] &= ~0x200;
        }
        undoHistory[19] = frame;
        updateUndoMenu();
    }

    /**
     * Restores the newest board state from the history and rebuilds the
     * board. Returns false when there is nothing to undo.
     */
    private final boolean popUndoState() {
        // Also refreshes lastAutosaveTime once the interval has passed.
        if (System.currentTimeMillis() - lastAutosaveTime > autosaveInterval) {
            lastAutosaveTime = System.currentTimeMillis();
        }
        if (undoHistory[19] == null) {
            return false;
        }
        // The snapshot is copied into cellFlags cell by cell.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                cellFlags[j][i] = undoHistory[19][j][i];
            }
        }
        // Entries move up one slot and slot 0 becomes empty.
        for (int i = 19; i > 0; i--) {
            undoHistory[i] = undoHistory[i - 1];
        }
        undoHistory[0] = null;
        updateUndoMenu();
        // Pieces are rebuilt from the restored flags. The old held box is removed, because the
        // snapshot already holds its type in the cursor cell.
        releaseAll();
        buildBoard();
        if (heldPiece != null) {
            heldPiece.remove();
            heldPiece = null;
        }
        // The restored board may still have rules to apply; if none fire, play returns to state 0.
        if (!propagateStates()) {
            resetLevelState();
        }
        return true;
    }

    /**
     * Shows the undo label when there is history, a blank label otherwise.
     */
    private final void updateUndoMenu() {
        if (undoHistory[19] == null) {
            showMessage(5, "");
            return;
        }
        showMessage(5, super.controller.getText("M_UNDO", "undo"));
    }

    /**
     * Shows the cursor again and returns to the idle state.
     */
    private final void resetLevelState() {
        cursorBox.show();
        updateCursor();
        gameState = 0;
    }

    /**
     * Hides the board buttons and starts shrinking the board.
     */
    private final void returnToMenu() {
        if (coinBox != null) {
            coinBox.remove();
        }
        ((Game) super.controller).setMode(0);
        arrowGroup.hide();
        // State 8 shrinks the preview each frame and loads selectedLevel once it is 8 px or less.
        gameState = 8;
    }

    /**
     * Asks the player to confirm resetting the level.
     */
    private final void showResetDialog() {
        cursorBox.hide();
        if (heldPiece != null) {
            heldPiece.hide();
        }
        showDialog(super.controller.getText("M_RESET_DIALOG", "Are you sure you want to reset this level?"));
        showMessage(2, super.controller.getText("M_NO", "no"));
        showMessage(5, super.controller.getText("M_YES", "yes"));
        // returnState keeps the state to go back to when the dialog is answered.
        returnState = gameState;
        gameState = 11;
    }

    /**
     * Loads the current level and creates the four arrows around the board.
     */
    private final void openLevelScreen() {
        gameState = 6;
        // Below 100 the sound plays only when active is set; otherwise unlockTrack always plays.
        if (percentSolved() < 100) {
            Game.audio.stop();
            if (active) {
                playSound(menuTrack, -1);
            }
        } else {
            Game.audio.stop();
            playSound(unlockTrack, -1);
        }
        cursorBox.hide();
        try {
            loadLevel(currentLevel);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The arrow sprites get a square hit area 4 * margin wide, centred on their position; for
        // example, margin 15 gives (-30, -30, 60, 60).
        int[] bounds = {-(margin << 1), -(margin << 1), margin << 2, margin << 2};
        super.controller.arrowSprites[0].setBounds(bounds);
        super.controller.arrowSprites[2].setBounds(bounds);
        super.controller.arrowSprites[1].setBounds(bounds);
        super.controller.arrowSprites[3].setBounds(bounds);
        arrowGroup = new Area();
        upArrow = new Box(super.controller.arrowSprites[0]);
        // Only one coordinate of each arrow is fixed here. layoutArrows places the other
        // coordinate from these centres.
        upArrow.position[0] = Game.screenWidth / 2;
        // Tags 518 to 521 mark the left, right, up and down arrows.
        upArrow.attributes[2] = 520;
        upArrow.listener = this;
        arrowGroup.add(upArrow);
        downArrow = new Box(super.controller.arrowSprites[2]);
        downArrow.position[0] = Game.screenWidth / 2;
        arrowGroup.add(downArrow);
        downArrow.attributes[2] = 521;
        downArrow.listener = this;
        leftArrow = new Box(super.controller.arrowSprites[1]);
        leftArrow.position[1] = headerHeight + boardSize / 2;
        arrowGroup.add(leftArrow);
        leftArrow.attributes[2] = 518;
        leftArrow.listener = this;
        rightArrow = new Box(super.controller.arrowSprites[3]);
        rightArrow.position[1] = headerHeight + boardSize / 2;
        arrowGroup.add(rightArrow);
        rightArrow.attributes[2] = 519;
        rightArrow.listener = this;
        add(arrowGroup);
        arrowGroup.setDepth(App.overlayDepth);
        // Up and down change the tens digit, so they are hidden while only one block of ten is
        // unlocked.
        if (lastUnlocked < 10) {
            upArrow.hide();
            downArrow.hide();
        }
        drawLevelScreen();
        layoutBoard(boardSize);
        layoutArrows();
    }

    /**
     * Places the four arrows just outside the board edges and the active
     * sprite at the bottom right corner.
     */
    private final void layoutArrows() {
        // The up and down arrows sit above and below the preview and the left and right arrows
        // beside it, each margin / 4 beyond half the board's size. For example, 6 rows of 20 px
        // put the up arrow's bottom 60 + margin / 4 above the centre.
        upArrow.setBottom(leftArrow.position[1] - rows * cellPixelW / 2 - margin / 4);
        downArrow.setY(leftArrow.position[1] + rows * cellPixelW / 2 + margin / 4);
        leftArrow.setRight(upArrow.position[0] - columns * cellPixelW / 2 - margin / 4);
        rightArrow.setX(upArrow.position[0] + columns * cellPixelW / 2 + margin / 4);
        // The arrows are placed in arrowGroup's coordinates, so the group offset is added to
        // place coinBox on screen.
        coinBox.setBottom(downArrow.position[1] + arrowGroup.position[1]);
        coinBox.setRight(rightArrow.position[0] + arrowGroup.position[0]);
    }

    /**
     * Per-frame step. It may put a sparkle on a colour block, then does the work of the current
     * state: polling keys and detecting a cleared board (0, 1), stepping moves and rules (3),
     * waiting for callbacks (5), and scaling the preview (7, 8, 9). Every path returns true.
     */
    public final boolean updateGame() {
        // now and then, put a sparkle on a random wall piece
        if (useCompactLayout && Game.randomInt(12) == 0) {
            int startCol = Game.randomInt(columns);
            int startRow = Game.randomInt(rows);
            int col = startCol;
            int row = startRow;
            // Scans from a random cell in reading order, wrapping at the end, for the first colour
            // block, and stops once it returns to the start cell.
            while (true) {
                if (isColorBlock(getCellType(col, row))) {
                    if (pieceGrid[col][row] != null) {
                        Area cell = (Area) pieceGrid[col][row];
                        // sparkleSprites is indexed by the area's tag, which buildBoard set to the
                        // cell type, 1 to 4 for colour blocks.
                        Box sparkle = new Box(sparkleSprites[cell.attributes[2] - 1].copy());
                        sparkle.sprite.setNext((Sprite) null);
                        sparkle.sprite.setLoops(1);
                        sparkle.position[0] = -tileWidth / 7 + Game.randomInt(tileWidth / 7 << 1);
                        sparkle.position[1] = -tileWidth / 7 + Game.randomInt(tileHeight / 7 << 1);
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
            case 1:
                if (dragging) {
                    onPointer(408032, pointerX, pointerY);
                }
                // falls through
            case 0:
                pollKeys();
                // A board with no colour blocks left completes the level; this is checked only in
                // the idle state.
                if (gameState == 0 && isBoardClear()) {
                    advanceLevel();
                    return true;
                }
                break;
            case 3:
                // A new step starts only after onItemBound event 10 has cleared piecesMoving.
                if (!piecesMoving) {
                    // Dust is spawned where a falling piece lands (it cannot fall further and
                    // nothing below it moves) or where a rising piece stops.
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            if (pieceGrid[col][row] != null && pieceGrid[col][row].effect != null) {
                                if (pieceGrid[col][row].effect instanceof Behavior) {
                                    if (!canFall(col, row, true) && !isBlockedBelow(col, row)
                                            && (row >= rows - 1 || pieceGrid[col][row + 1] == null
                                            || pieceGrid[col][row + 1].effect == null)) {
                                        spawnDust(pieceGrid[col][row].position[0], pieceGrid[col][row].getBottom());
                                    }
                                } else if (!canRise(col, row)
                                        && (row <= 0 || pieceGrid[col][row - 1] == null
                                        || pieceGrid[col][row - 1].effect == null)) {
                                    spawnDust(pieceGrid[col][row].position[0],
                                            pieceGrid[col][row].getBounds()[1] + tileHeight / 4);
                                }
                            }
                        }
                    }
                    // The rules run before the next move step; if they fire, state 5 takes over.
                    if (propagateStates()) {
                        return true;
                    }
                    // False from advanceTiles means the move is over. The game then completes the
                    // level, picks the cursor piece again when pickUpAgain is on, or goes idle.
                    if (!advanceTiles()) {
                        finishMove();
                        if (isBoardClear()) {
                            advanceLevel();
                            return true;
                        }
                        int type = getCellType(cursorCol, cursorRow);
                        if (pickUpAgain && isSelectable(type)) {
                            selectTile(true);
                        } else {
                            resetLevelState();
                        }
                        return true;
                    }
                }
                return true;
            case 5:
                // callbackBudget is a countdown. If it reaches zero before pendingCallbacks, a stack trace is
                // printed and the board is stepped anyway.
                callbackBudget--;
                if (pendingCallbacks == 0 || callbackBudget == 0) {
                    if (callbackBudget == 0) {
                        new Exception().printStackTrace();
                    }
                    pendingCallbacks = -1;
                    if (!advanceTiles()) {
                        if (isBoardClear()) {
                            advanceLevel();
                            return true;
                        }
                        if (pickUpAgain && isSelectable(getCellType(cursorCol, cursorRow))) {
                            selectTile(true);
                        } else {
                            resetLevelState();
                        }
                    }
                }
                return true;
            case 7: {
                // grow the board back to full size
                int scale = Game.toFixed(cellSize + 1);
                cellSize = Game.fromFixed(Game.fixedMul(scale, scaleMax));
                if (cellSize >= boardSize) {
                    // At full size the preview is redrawn at boardSize, the arrows and status mark
                    // return, and the state goes back to 6.
                    cellSize = boardSize;
                    arrowGroup.setDepth(App.overlayDepth);
                    layoutBoard(boardSize);
                    ((Game) super.controller).setMode(24);
                    gameState = 6;
                    layoutArrows();
                    if (coinBox != null) {
                        coinBox.show();
                    }
                    break;
                }
                layoutBoard(cellSize);
                break;
            }
            case 8: {
                // shrink the board, then load the next level
                int scale = Game.toFixed(cellSize);
                cellSize = Game.fromFixed(Game.fixedMul(scale, scaleMin));
                layoutBoard(cellSize);
                // At 8 px or less the next level is swapped in while the preview is tiny, and
                // state 7 then grows it back.
                if (cellSize <= 8) {
                    if (coinBox != null) {
                        coinBox.remove();
                    }
                    currentLevel = selectedLevel;
                    try {
                        loadLevel(currentLevel);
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
                cellSize = Game.fromFixed(Game.fixedMul(scale, scaleMax));
                // Play starts once the preview is more than six tiles wide: the music switches,
                // pieces are built, the first rules run and the whole board is drawn.
                if (cellSize >= tileWidth * 6) {
                    Game.audio.stop();
                    lastAutosaveTime = System.currentTimeMillis();
                    if (active) {
                        playSound(playTrack, -1);
                    }
                    arrowGroup.remove();
                    cellSize = boardSize;
                    arrowGroup.setDepth(App.overlayDepth);
                    ((Game) super.controller).setMode(24);
                    buildBoard();
                    if (!propagateStates() && !advanceTiles()) {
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
            // State 16 counts the reward one unit per frame.
            case 16:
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
    public final void onItemEnd(Box box) {
        switch (box.attributes[2]) {
            // Tag 102 marks the particles of onItemUpdate. Their group's state counts the live
            // particles, and the group is removed when the last one ends.
            case 102: {
                Box counter = (Area) box.userData;
                counter.setState(counter.getState() - 1);
                if (counter.getState() == 0) {
                    counter.remove();
                }
                return;
            }
            default:
                switch (gameState) {
                    case 5:
                        handlePieceEvent(box);
                        break;
                    case 10:
                        eventBox = null;
                        switch (box.attributes[2]) {
                            case 514:
                                // The shown cash starts at cash minus the reward, so the counting ends
                                // on cash. For example, with cash 50 and a reward of 3,
                                // the screen shows 47, 48, 49 and then 50 when the reward reads 0.
                                displayedCash = cash - pendingReward;
                                titleRect = new int[]{-1, -1, -1, -1};
                                showLevelComplete();
                                // Event 518 follows after 24 ticks to start the reward count.
                                scheduleEvent(24, (short) 518);
                                return;
                            case 515:
                                // For example, lastUnlocked 19 shows "Levels 11-20".
                                showDialog(super.controller.getText("M_LEVELS", "Levels") + " " + (lastUnlocked - 8)
                                        + "-" + (lastUnlocked + 1) + " "
                                        + super.controller.getText("M_UNLOCKED", "Unlocked!"));
                                scheduleEvent(96, (short) 516);
                                return;
                            case 516:
                                // Event 516 ends each sequence by rebuilding the level screen for
                                // currentLevel.
                                releaseAll();
                                drawFullClip();
                                openLevelScreen();
                                break;
                            case 517:
                                showDialog(super.controller.getText("M_ALL_LEVELS_COMPLETE", "All Levels Complete!"));
                                // Events 515, 517 and 519 each show their message for 96 ticks,
                                // then event 516 rebuilds the level screen. 517 goes through 519
                                // first when hintsCleared is set.
                                if (hintsCleared) {
                                    scheduleEvent(96, (short) 519);
                                    return;
                                }
                                scheduleEvent(96, (short) 516);
                                return;
                            case 518:
                                // A level with no reward skips the count and goes straight to the
                                // end message.
                                if (pendingReward <= 0) {
                                    showLevelEndMenu();
                                    return;
                                }
                                // State 16 makes updateGame count the reward down one unit per
                                // frame; any key finishes it at once.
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
        // Pads the reward with spaces so values of one, two and three digits line up: $7 gets two
        // spaces and $42 one.
        if (pendingReward < 10) {
            text = text + "  ";
        } else if (pendingReward < 100) {
            text = text + " ";
        }
        text = text + "$" + pendingReward;
        text = text + " \n \n ";
        showDialog(text + super.controller.getString("G_CASH") + ": $" + displayedCash);
        // Each call moves one unit. After the last, pendingReward is -1 and the end message is
        // scheduled.
        pendingReward--;
        displayedCash++;
        if (pendingReward < 0) {
            showLevelEndMenu();
            return;
        }
    }

    /**
     * Settles the counters once a key has ended the reward count: nothing is left to count and
     * the cash shown is the cash saved.
     */
    private final void refreshScores() {
        pendingReward = 0;
        displayedCash = cash;
    }

    /**
     * Schedules the message that follows a completed level.
     */
    private final void showLevelEndMenu() {
        ((Game) super.controller).setMode(24);
        // The follow-up event 517, 515 or 516 comes 152 ticks later. allSolved is checked before
        // blockUnlocked.
        if (allSolved) {
            scheduleEvent(152, (short) 517);
            return;
        }
        if (blockUnlocked) {
            scheduleEvent(152, (short) 515);
            return;
        }
        scheduleEvent(152, (short) 516);
    }

    /**
     * Returns a copy of the dot sprite with a random frame and random flips.
     */
    private final Sprite randomDot() {
        Sprite tile = dotSprite.copy();
        tile.setFrame(Game.randomInt(tile.getFrames().length));
        if (Game.randomInt(2) == 0) {
            tile.flip();
        }
        if (Game.randomInt(2) == 0) {
            tile.setTransform(1);
        }
        return tile;
    }

    /**
     * Returns a copy of the cap sprite with a random frame and random flips.
     */
    private final Sprite randomCap() {
        Sprite tile = capSprite.copy();
        tile.setFrame(Game.randomInt(tile.getFrames().length));
        if (Game.randomInt(2) == 0) {
            tile.flip();
        }
        if (Game.randomInt(2) == 0) {
            tile.setTransform(1);
        }
        return tile;
    }

	// Spawns a 3x3 block of tiles around (cx, cy), spaced a sixth of a tile apart.
	private final void spawnCapBurst(int cx, int cy) {
		// The centre column (boxes 0, 5 and 8) gets no `ShadowEffect`. The left column's shadows
		// get a negative value, the right column's a positive one. For `10220220` the top row is
		// negative, the middle row zero and the bottom row positive. The middle of the edge rows
		// uses a factor of 3 where the corners use 6. With `tileWidth` 36 the spacing is 36 / 6 =
		// 6 px. Every box here is given type 12, unlike in `spawnDotBurst`.
		Box box0 = new Box(cx, cy - tileHeight / 6, randomCap());
		add(box0);
		box0.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box0.clear();
		box0.reset();
		box0.setType((short) 12);
		Behavior bar0 = new Behavior(box0);
		bar0.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 3));
		// Every tile uses the same key 21100210 value, baseSize divided by 1/20 in fixed point (20
		// * baseSize), and caps key 21100212 at half the base size.
		bar0.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar0.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box0.attachEffect(bar0);

		Box box1 = new Box(cx - tileWidth / 6, cy - tileHeight / 6, randomCap());
		add(box1);
		box1.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box1.clear();
		box1.reset();
		box1.setType((short) 12);
		Behavior bar1 = new Behavior(box1);
		bar1.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar1.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar1.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box1.attachEffect(bar1);
		ShadowEffect shadow1 = new ShadowEffect(box1);
		shadow1.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow1.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box1.setEffect(shadow1);

		Box box2 = new Box(cx + tileWidth / 6, cy - tileHeight / 6, randomCap());
		add(box2);
		box2.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box2.clear();
		box2.reset();
		box2.setType((short) 12);
		Behavior bar2 = new Behavior(box2);
		bar2.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar2.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar2.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box2.attachEffect(bar2);
		ShadowEffect shadow2 = new ShadowEffect(box2);
		shadow2.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow2.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box2.setEffect(shadow2);

		Box box3 = new Box(cx - tileWidth / 6, cy, randomCap());
		add(box3);
		box3.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box3.clear();
		box3.reset();
		box3.setType((short) 12);
		Behavior bar3 = new Behavior(box3);
		bar3.setParam(10220220, 0);
		bar3.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar3.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box3.attachEffect(bar3);
		ShadowEffect shadow3 = new ShadowEffect(box3);
		shadow3.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow3.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box3.setEffect(shadow3);

		Box box4 = new Box(cx + tileWidth / 6, cy, randomCap());
		add(box4);
		box4.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box4.clear();
		box4.reset();
		box4.setType((short) 12);
		Behavior bar4 = new Behavior(box4);
		bar4.setParam(10220220, 0);
		bar4.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar4.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box4.attachEffect(bar4);
		ShadowEffect shadow4 = new ShadowEffect(box4);
		shadow4.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow4.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box4.setEffect(shadow4);

		Box box5 = new Box(cx, cy, randomCap());
		add(box5);
		box5.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box5.clear();
		box5.reset();
		box5.setType((short) 12);
		Behavior bar5 = new Behavior(box5);
		bar5.setParam(10220220, 0);
		bar5.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar5.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box5.attachEffect(bar5);

		Box box6 = new Box(cx - tileWidth / 6, cy + tileHeight / 6, randomCap());
		add(box6);
		box6.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box6.clear();
		box6.reset();
		box6.setType((short) 12);
		Behavior bar6 = new Behavior(box6);
		bar6.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar6.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar6.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box6.attachEffect(bar6);
		ShadowEffect shadow6 = new ShadowEffect(box6);
		shadow6.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow6.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box6.setEffect(shadow6);

		Box box7 = new Box(cx + tileWidth / 6, cy + tileHeight / 6, randomCap());
		add(box7);
		box7.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box7.clear();
		box7.reset();
		box7.setType((short) 12);
		Behavior bar7 = new Behavior(box7);
		bar7.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar7.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar7.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box7.attachEffect(bar7);
		ShadowEffect shadow7 = new ShadowEffect(box7);
		shadow7.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow7.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box7.setEffect(shadow7);

		Box box8 = new Box(cx, cy + tileHeight / 6, randomCap());
		add(box8);
		box8.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box8.clear();
		box8.reset();
		box8.setType((short) 12);
		Behavior bar8 = new Behavior(box8);
		bar8.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 3));
		bar8.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar8.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box8.attachEffect(bar8);
	}

	// Spawns a 3x3 block of tiles around (cx, cy), spaced a third of a tile apart.
	private final void spawnDotBurst(int cx, int cy) {
		// This follows the same layout and values as `spawnCapBurst`, but the spacing is a third
		// of a tile (36 / 3 = 12 px for `tileWidth` 36). Tiles come from `randomDot`, and
		// no type is set.
		Box box0 = new Box(cx, cy - tileHeight / 3, randomDot());
		add(box0);
		box0.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box0.clear();
		box0.reset();
		Behavior bar0 = new Behavior(box0);
		bar0.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 3));
		bar0.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar0.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box0.attachEffect(bar0);

		Box box1 = new Box(cx - tileWidth / 3, cy - tileHeight / 3, randomDot());
		add(box1);
		box1.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box1.clear();
		box1.reset();
		Behavior bar1 = new Behavior(box1);
		bar1.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar1.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar1.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box1.attachEffect(bar1);
		ShadowEffect shadow1 = new ShadowEffect(box1);
		shadow1.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow1.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box1.setEffect(shadow1);

		Box box2 = new Box(cx + tileWidth / 3, cy - tileHeight / 3, randomDot());
		add(box2);
		box2.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box2.clear();
		box2.reset();
		Behavior bar2 = new Behavior(box2);
		bar2.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar2.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar2.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box2.attachEffect(bar2);
		ShadowEffect shadow2 = new ShadowEffect(box2);
		shadow2.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow2.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box2.setEffect(shadow2);

		Box box3 = new Box(cx - tileWidth / 3, cy, randomDot());
		add(box3);
		box3.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box3.clear();
		box3.reset();
		Behavior bar3 = new Behavior(box3);
		bar3.setParam(10220220, 0);
		bar3.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar3.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box3.attachEffect(bar3);
		ShadowEffect shadow3 = new ShadowEffect(box3);
		shadow3.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow3.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box3.setEffect(shadow3);

		Box box4 = new Box(cx + tileWidth / 3, cy, randomDot());
		add(box4);
		box4.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box4.clear();
		box4.reset();
		Behavior bar4 = new Behavior(box4);
		bar4.setParam(10220220, 0);
		bar4.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar4.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box4.attachEffect(bar4);
		ShadowEffect shadow4 = new ShadowEffect(box4);
		shadow4.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow4.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box4.setEffect(shadow4);

		Box box5 = new Box(cx, cy, randomDot());
		add(box5);
		box5.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box5.clear();
		box5.reset();
		Behavior bar5 = new Behavior(box5);
		bar5.setParam(10220220, 0);
		bar5.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar5.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box5.attachEffect(bar5);

		Box box6 = new Box(cx - tileWidth / 3, cy + tileHeight / 3, randomDot());
		add(box6);
		box6.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box6.clear();
		box6.reset();
		Behavior bar6 = new Behavior(box6);
		bar6.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar6.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar6.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box6.attachEffect(bar6);
		ShadowEffect shadow6 = new ShadowEffect(box6);
		shadow6.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow6.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box6.setEffect(shadow6);

		Box box7 = new Box(cx + tileWidth / 3, cy + tileHeight / 3, randomDot());
		add(box7);
		box7.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box7.clear();
		box7.reset();
		Behavior bar7 = new Behavior(box7);
		bar7.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		bar7.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar7.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box7.attachEffect(bar7);
		ShadowEffect shadow7 = new ShadowEffect(box7);
		shadow7.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 6));
		shadow7.setParam(21100211, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		box7.setEffect(shadow7);

		Box box8 = new Box(cx, cy + tileHeight / 3, randomDot());
		add(box8);
		box8.setLimits(-tileWidth / 2, -tileWidth / 2,
			Game.screenWidth + tileWidth / 2, Game.screenHeight + tileHeight / 2);
		box8.clear();
		box8.reset();
		Behavior bar8 = new Behavior(box8);
		bar8.setParam(10220220, Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne * 3));
		bar8.setParam(21100210, Game.fixedDiv(Game.toFixed(BaseCanvas2.baseSize), Game.fixedOne / 20));
		bar8.setParam(21100212, Game.toFixed(BaseCanvas2.baseSize) / 2);
		box8.attachEffect(bar8);
	}

	/**
	 * Compact layout only: a copy of the bar sprite at frame 1, moved by an animation whose key
	 * 10220220 is -18 * baseSize in fixed point, with speed capped at pieceMaxSpeed.
	 */
	private final void spawnDust(int cx, int cy) {
		if (!useCompactLayout)
			return;

		Box highlight = new Box(cx, cy, barSprite.copy());
		highlight.sprite.setNext((Sprite) null);
		highlight.sprite.setFrame(1);
		highlight.sprite.setFrameDelay(2);

		Effect anim = new Animation(highlight, 16);
		anim.setParam(10220220, -Game.fixedMul(Game.toFixed(BaseCanvas2.baseSize), Game.toFixed(18)));
		anim.setParam(905072, pieceMaxSpeed);

		highlight.attachEffect(anim);

		add(highlight);
	}

	/**
	 * Adds three bar sprites around (cx, cy), one a quarter tile above and two a third of a tile
	 * to each side, each launched with a negative offset.
	 */
	private final void spawnBubbles(int cx, int cy) {

		Box bubble1 = new Box(cx, cy - tileHeight / 4, barSprite.copy());

		bubble1.sprite.setNext((Sprite) null);
		bubble1.sprite.setFrame(1);
		// The top bubble sits a quarter tile above centre and gets no outline. The side bubbles
		// use `baseSize / 9`, divided before conversion to fixed point. At 36 both /8 and /9 give
		// 4; at 24 they give 3 and 2.
		launch(bubble1, -Game.toFixed(BaseCanvas2.baseSize / 8));

		add(bubble1);

		Box bubble2 = new Box(cx - tileWidth / 3, cy, barSprite.copy());

		bubble2.sprite.setNext((Sprite) null);
		bubble2.sprite.setFrame(1);
		launch(bubble2, -Game.toFixed(BaseCanvas2.baseSize / 9));
		addOutline(bubble2, -Game.toFixed(BaseCanvas2.baseSize / 9), Game.toFixed(BaseCanvas2.baseSize));

		add(bubble2);

		Box bubble3 = new Box(cx + tileWidth / 3, cy, barSprite.copy());

		bubble3.sprite.setNext((Sprite) null);
		bubble3.sprite.setFrame(1);
		launch(bubble3, -Game.toFixed(BaseCanvas2.baseSize / 9));
		addOutline(bubble3, Game.toFixed(BaseCanvas2.baseSize / 9), Game.toFixed(BaseCanvas2.baseSize));
		add(bubble3);
	}

	private final void triggerEffect(Box sprite, int gap, byte attrib) {
		Effect anim = new Animation(sprite, 15);
		// `baseSize` 36 gives 6. Integer division truncates, so 40 also gives 6.
		anim.setParam(3, BaseCanvas2.baseSize / 6);
		// Keys 1 and 0 bound the horizontal position at plus or minus `max(1, baseSize / 18)`
		// around its current x. With `baseSize` 36 that is x ± 2. Below 18 the integer division
		// gives 0, and the clamp keeps the range at least x ± 1.
		anim.setParam(1, sprite.position[0] - Math.max(1, BaseCanvas2.baseSize / 18));
		anim.setParam(0, sprite.position[0] + Math.max(1, BaseCanvas2.baseSize / 18));
		anim.setParam(10220222, 127);
		sprite.setEffect(anim);
		// Arming the handler makes this board receive `handlePieceEvent` for the box, but `pendingCallbacks`
		// is not incremented for it.
		sprite.schedule(12, attrib);
		sprite.listener = this;
	}

	private static void launch(Box sprite, int offset) {
		Effect anim = new Animation(sprite, 16);
		anim.setParam(10220220, offset);
		anim.setParam(905072, pieceMaxSpeed);
		// `pieceAccel / 4` truncates, so values 0 to 3 all give 0.
		anim.setParam(905071, pieceAccel / 4);
		// Launched boxes are bounded by the screen itself, while tile boxes get half a tile of margin
		// past the edges.
		sprite.setLimits(0, 0, Game.screenWidth, Game.screenHeight);
		sprite.clear();
		sprite.attachEffect(anim);
	}

	/**
	 * Sets the box's effect to an OutlineEffect with key 10220220 = x and key 1022022 = y.
	 * spawnBubbles passes ±baseSize / 9 and baseSize in fixed point.
	 */
	private static void addOutline(Box sprite, int x, int y) {

		Effect out = new OutlineEffect(sprite);
		out.setParam(10220220, x);
		out.setParam(1022022, y);
		sprite.setEffect(out);

	}

	// Called when a child box finishes; reacts according to its state and records it on the owner.
	private final void handlePieceEvent(Box child) {

		// This counts boxes still pending. Case 10 adds one for each arrow box it spawns, and
		// every callback removes one. Boxes armed in `triggerEffect` call back without having been
		// counted, so the clamp below keeps the count from going negative.
		pendingCallbacks--;

		if (pendingCallbacks < 0) {
			pendingCallbacks = 0;
		}

		if (useCompactLayout) {
			// The box is detached from this board on every compact-layout callback. Case 10
			// reattaches it only when its `attributes[2]` is 12.
			child.listener = null;
			Area area = (Area) child.userData;

			switch (child.getState()) {
			// State 0 (removed): colour blocks spawn explosion and reward effects and a baseFrame
			// box, while 5 and 9 reset their view and burst dots. The area's tag then becomes 0.
			case 0:
				if (area == null) {
					System.out.println("Implemented null partner hack!!!");
					return;
				}

				switch (area.attributes[2]) {
				case 1:
				case 2:
				case 3:
				case 4:
					Box bx = area;
					Area self = this;
					spawnEffects(bx);
					if (bx.attributes[2] <= 4 || bx.attributes[2] == 9) {
						Sprite spr;
						spr = baseFrame.copy();
						spr.setFrame(1);
						spr.setFrameDelay(3);
						Box nb = new Box(bx.position[0], bx.position[1], spr);
						self.add(nb);
					}
					break;
				case 5:
				case 9:
					area.resetView();
					spawnDotBurst(area.position[0], area.position[1]);
					break;
				default:
					break;
				}
				area.attributes[2] = (short) child.getState();
				return;
			// States 6 and 8 replace the area's view with the final sprite of that state.
			case 6:
				area.resetView();
				area.add(new Box(sprites[5].copy()));
				break;

			case 8:
				area.resetView();
				area.add(new Box(sprites[7]));
				break;

			case 10:
				child.sprite.update();
				// Only a box whose `attributes[2]` is 12 is re-armed, with attribute 24 set to 10, so
				// it will call back again.
				if (child.attributes[2] == 12) {
					child.schedule(24, (byte) 10);
					child.listener = this;
				}

				if (area.hasFlag(32)) {
					area.setFlag(32, false);
					child = new Box(rightHandleSprite.copy());
					Sprite frame = new Sprite(rightHandleSprite.getFrame(4));
					child.sprite.setFrame(1);
					child.sprite.setNext(frame);
					child.setLayer(10);
					child.listener = this;
					child.userData = area;
					child.setX(area.firstChild().position[0] + tileWidth / 4);
					if (BaseCanvas2.baseSize == 36)
						child.position[0] += 4;
					child.attributes[2] = 101;
					area.add(child);
					pendingCallbacks++;
				}
				if (area.hasFlag(16)) {
					area.setFlag(16, false);
					child = new Box(leftHandleSprite.copy());
					Sprite frame = new Sprite(leftHandleSprite.getFrame(4));
					child.sprite.setFrame(1);
					child.sprite.setNext(frame);
					child.setLayer(10);
					child.listener = this;
					child.userData = area;
					child.setRight(area.firstChild().position[0] - tileWidth / 4);
					if (BaseCanvas2.baseSize == 36)
						child.position[0] -= 4;
					child.attributes[2] = 100;
					area.add(child);
					pendingCallbacks++;
				}
				break;
			default:
				break;
			}
			// Cases 6, 8 and 10 end here and record the state on the owner. In case 10 `child` may
			// by now be the last box spawned above rather than the one that finished. If both
			// flags were set, that is the `leftHandleSprite` box, so its state is what gets stored.
			area.attributes[2] = (short) child.getState();
			return;
		}
		// Outside the compact layout only the box's own `attributes[2]` is updated. Its handler and
		// owner are left untouched.
		child.attributes[2] = (short) child.getState();
	}

    private final void spawnEffects(Box box) {
        // Only kinds up to 4 spawn effects, and kind n takes explosionSprites[n - 1], so kind 1 uses
        // the first entry and kind 4 the fourth.
        if (box.attributes[2] <= 4) {
            Box spark = new Box(box.position[0], box.position[1], explosionSprites[box.attributes[2] - 1]);
            add(spark);
            Animation anim = new Animation(spark, 16);
            // The first spark gets -baseSize/2 and the reward label below gets -baseSize/3, so
            // with a base size of 12 they get -6 and -4.
            anim.setParam(3, -BaseCanvas2.baseSize / 2);
            spark.attachEffect(anim);
            spark.setLimits(0, -tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spark.activate();
            spark = new Box(box.position[0], box.position[1], rewardSprite);
            add(spark);
            anim = new Animation(spark, 16);
            anim.setParam(3, -BaseCanvas2.baseSize / 3);
            spark.attachEffect(anim);
            spark.setLimits(0, -tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spark.activate();
        }
    }

    private final void initLabels() {
        int offset;
        // The label offset depends on the base size: 8 gives 0, 12 gives -1, 18 and 24 give -4, and
        // any other size gives -6.
        switch (BaseCanvas2.baseSize) {
            case 8:  offset = 0;  break;
            case 12: offset = -1; break;
            case 18: case 24: offset = -4; break;
            default: offset = -6; break;
        }
        leftLabel = new Context(fontLarge, buttonFire, "", null);
        leftLabelGroup = new Area();
        Box box = new Box(new Sprite(leftLabel));
        // This centres the left label on the cornerLabelWidth-wide frame that showMessage draws at x = 2;
        // the right label mirrors it from displayWidth.
        box.position[0] = cornerLabelWidth / 2 + 2;
        // With a base size of 12 the label bottom sits at displayHeight - 1.
        box.setBottom(displayHeight + offset);
        leftLabelGroup.add(box);
        rightLabel = new Context(fontLarge, buttonFire, "", null);
        rightLabelGroup = new Area();
        box = new Box(new Sprite(rightLabel));
        box.position[0] = displayWidth - cornerLabelWidth / 2 - 2;
        box.setBottom(displayHeight + offset);
        rightLabelGroup.add(box);
    }

    /**
     * Sets and draws a corner label: side 2 is the bottom-left corner and any other value the
     * bottom-right. An empty text erases the corner by repainting the background and board there.
     * Screens 116 px tall or less show no corner labels.
     */
    private void showMessage(int side, String msg) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The full clip is set first, so a clip left by an earlier draw cannot cut the label.
        if (Game.screenHeight <= 116) return;
        if (side == 2) {
            leftLabel.setText(msg);
            if (msg.length() > 0) {
                drawFrame(graphics, new int[]{2, Game.screenHeight - cornerLabelHeight - 2, cornerLabelWidth, cornerLabelHeight});
                leftLabelGroup.draw(0, cornerLabelOffset, graphics);
            } else {
                // An empty message erases the corner. The erased area is cornerLabelWidth + 8 wide with a
                // 4 px margin, which covers the 2 px border drawFrame adds around the frame.
                drawRegion(0, Game.screenHeight - cornerLabelHeight - 4, cornerLabelWidth + 8, cornerLabelHeight + 8);
                drawView(0, Game.screenHeight - cornerLabelHeight - 4, cornerLabelWidth + 8, cornerLabelHeight + 8);
            }
        } else {
            rightLabel.setText(msg);
            if (msg.length() > 0) {
                drawFrame(graphics, new int[]{Game.screenWidth - cornerLabelWidth - 2, Game.screenHeight - cornerLabelHeight - 2, cornerLabelWidth, cornerLabelHeight});
                rightLabelGroup.draw(0, cornerLabelOffset, graphics);
            } else {
                // This starts cornerLabelWidth + 8 from the right edge, so it covers the right frame's
                // outer border at Game.screenWidth - cornerLabelWidth - 4.
                drawRegion(Game.screenWidth - cornerLabelWidth - 8, Game.screenHeight - cornerLabelHeight - 4, cornerLabelWidth + 8, cornerLabelHeight + 8);
                drawView(Game.screenWidth - cornerLabelWidth - 8, Game.screenHeight - cornerLabelHeight - 4, cornerLabelWidth + 8, cornerLabelHeight + 8);
            }
        }
    }

    /**
     * Draws a text box centred across and a third of the way down, with baseSize padding and a
     * tiled frame, then refreshes every piece and the edge arrows.
     */
    private void showDialog(String title) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Label label = new Context(defaultStyle, super.controller.getLayout(), title,
                new int[]{BaseCanvas2.baseSize, BaseCanvas2.baseSize, BaseCanvas2.baseSize, BaseCanvas2.baseSize});
        label.autoWidth = false;
        label.setColor(frameOuterColor);
        Box titleBox = new Box(new Sprite(label));
        titleBox.position[0] = Game.screenWidth / 2;
        titleBox.setY((Game.screenHeight - titleBox.getBounds()[3]) / 3);
        // In state 16 the title rectangle is copied only while titleRect[2] is -1. Later draws
        // reuse that first rectangle, so titleRect needs at least 4 entries.
        if (gameState == 16 && titleRect[2] == -1)
            System.arraycopy(titleBox.getBounds(), 0, titleRect, 0, 4);
        if (gameState == 16) drawFrame(graphics, titleRect);
        else drawFrame(graphics, titleBox.getBounds());
        titleBox.draw(0, 0, graphics);
        for (int j = 0; j < rows; j++)
            for (int k = 0; k < columns; k++)
                if (pieceGrid[k][j] != null)
                    pieceGrid[k][j].refresh();
        if (edgeArrows != null) edgeArrows.refresh();
    }

    // Fills the rectangle with the cursor tile pattern inside a two-colour border.
    private void drawFrame(Graphics g, int[] r) {
        int cx = g.getClipX(), cy = g.getClipY();
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        // th is half a tile width. Rows and columns continue while the next tile starts less than
        // th past the edge, so the last partial tile is still painted inside the clip.
        int th = frameTileSprite.getBounds()[2] / 2, dx, dy;
        g.setColor(frameOuterColor[0], frameOuterColor[1], frameOuterColor[2]);
        // The 2 px ring in frameOuterColor is overdrawn on its inner side by frameInnerColor, which leaves a 1
        // px outer line of each colour around the tiled interior.
        g.fillRect(r[0] - 2, r[1] - 2, r[2] + 4, r[3] + 4);
        g.setColor(frameInnerColor[0], frameInnerColor[1], frameInnerColor[2]);
        g.fillRect(r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2);
        g.setClip(r[0], r[1], r[2], r[3]);
        int sx = r[0], sy = r[1];
        dx = r[0] + r[2]; dy = r[1] + r[3];
        frameTileSprite.setFrame(1);
        while (sy - th < dy) {
            while (sx - th < dx) {
                frameTileSprite.paint(g, sx, sy);
                sx += frameTileSprite.getBounds()[2];
            }
            sy += frameTileSprite.getBounds()[3];
            sx = r[0];
        }
        // Frame 0 draws the top border row, th pixels below the top edge.
        sx = r[0]; sy = r[1] + th;
        frameTileSprite.setFrame(0);
        while (sx - th < dx) {
            frameTileSprite.paint(g, sx, sy);
            sx += frameTileSprite.getBounds()[2];
        }
        sx = r[0];
        // Steps down by whole tile heights to the last row before the bottom edge, where frame 2
        // draws the bottom border.
        sy = r[1] + th;
        while (sy + th < dy - 1) sy += frameTileSprite.getBounds()[3];
        frameTileSprite.setFrame(2);
        while (sx - th < dx) {
            frameTileSprite.paint(g, sx, sy);
            sx += frameTileSprite.getBounds()[2];
        }
        // The caller's clip is restored.
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Back opens the exit dialog and returns false.
     */
    public final boolean onBackPressed() {
        exitBoard();
        return false;
    }

    /**
     * Asks whether to leave the game (state 12). The screen and the board stop until the answer;
     * keyPressed state 12 undoes this on "no" and calls exitGame on "yes".
     */
    private final void exitBoard() {
        if (gameState == 12) {
            return;
        }
        returnState = gameState;
        gameState = 12;
        setFlag(Box.ACTIVE, false);
        grid.setFlag(Box.ACTIVE, false);
        if (arrowGroup != null) {
            arrowGroup.setDepth(0);
        }
        showDialog(super.controller.getText("M_EXIT_DIALOG", "Are you sure you want to exit?"));
        showMessage(2, super.controller.getText("M_NO", "no"));
        showMessage(5, super.controller.getText("M_YES", "yes"));
    }

    /**
     * Returns false only while the reset dialog is open.
     */
    public final boolean isInteractive() {
        if (gameState == 11) return false;
        return true;
    }

    /**
     * Restarts the music for the current state: playTrack on the board and its dialogs; menuTrack
     * or unlockTrack on the level screen and its transitions.
     */
    public final void onAction() {
        switch (gameState) {
            case 0: case 1: case 2: case 3: case 4: case 5:
            case 10: case 11: case 12:
                Game.audio.stop();
                if (active) playSound(playTrack, -1);
                break;
            case 6: case 7: case 8: case 9:
                // In states 6 to 9 a share solved below 100 reopens menuTrack, only when active.
                // Otherwise unlockTrack opens whether or not the board is active.
                if (percentSolved() < 100) {
                    Game.audio.stop();
                    if (active) playSound(menuTrack, -1);
                } else {
                    Game.audio.stop();
                    playSound(unlockTrack, -1);
                }
                break;
        }
    }

    /**
     * Stops the player when it holds more than one entry, then opens the track. Callers pass -1
     * for music and 1 for one-shot sounds.
     */
    private static void playSound(int track, int loops) {
        if (Game.audio.size() > 1) Game.audio.stop();
        Game.audio.open(track, loops);
    }

    /**
     * In state 5, a box's state change counts as a piece callback like onItemEnd does.
     */
    public final void onEnterState(Box box) {
        switch (gameState) {
            case 5: handlePieceEvent(box); break;
        }
    }

    public final boolean onItemUpdate(Box box) {
        switch (box.attributes[2]) {
            case 102: return true;
            // Areas tagged 103, 104 and 106 grow their frame upward by their state in pixels on
            // each update; 105 grows downward.
            case 103: case 104: case 106: {
                int[] r = ((Area) box).getFrame();
                r[1] -= box.getState();
                r[3] += box.getState();
                break;
            }
            case 105: {
                int[] r = ((Area) box).getFrame();
                r[3] += box.getState();
                break;
            }
        }
        switch (gameState) {
            case 3:
                Effect mover;
                // While pieces move, a falling piece that passes below the board wraps up by the
                // board height, and its target moves with it.
                if ((mover = box.effect) instanceof Behavior && box.position[1] > originY + boardHeight) {
                    box.position[1] -= boardHeight;
                    mover.setParam(21100213, mover.getParam(21100213) - Game.toFixed(boardHeight));
                }
                break;
            case 4:
                switch (box.attributes[2]) {
                    // While the cursor moves (state 4) the held piece follows it. In compact
                    // layout each update also adds one or two particles (tag 102) to an area that
                    // lives 40 ticks.
                    case 512: {
                        if (heldPiece != null) {
                            heldPiece.position[0] = cursorBox.position[0];
                            heldPiece.position[1] = cursorBox.position[1];
                            if (useCompactLayout) {
                                Sprite sprite;
                                switch (heldPiece.attributes[2]) {
                                    case 5: case 9:
                                        sprite = hookSprite; break;
                                    case 6: case 13:
                                        sprite = pillarSpriteC; break;
                                    default:
                                        sprite = orbSprite;
                                }
                                int n = 1 + Game.randomInt(2);
                                Area ev = new Area(0, 0, Game.screenWidth, Game.screenHeight);
                                ev.setX(originX);
                                ev.setY(originY);
                                ev.lifetime = 40;
                                ev.setState(n);
                                add(ev);
                                for (int i = 0; i < n; i++) {
                                    Box pp2 = new Box(sprite.copy());
                                    pp2.sprite.setFrame(Game.randomInt(4));
                                    if (Game.randomInt(2) == 0) pp2.sprite.setTransform(1);
                                    if (Game.randomInt(2) == 0) pp2.sprite.flip();
                                    pp2.setBottom(heldPiece.getBottom() - ev.getBounds()[1]);
                                    pp2.position[0] = heldPiece.getBounds()[0] + tileWidth / 4
                                            + Game.randomInt(tileWidth / 2) - ev.getBounds()[0];
                                    pp2.setLimits(0, 0, Game.screenWidth, Game.screenHeight);
                                    pp2.activate();
                                    // Kind 102 makes onItemUpdate and onItemBound return at once
                                    // for these particles.
                                    pp2.attributes[2] = 102;
                                    pp2.listener = this;
                                    pp2.userData = ev;
                                    Effect wp = new Behavior(pp2);
                                    wp.setParam(3, 0);
                                    wp.setParam(4, 10);
                                    wp.setParam(10220222, 0);
                                    wp.setParam(21100210, Game.speed + (Game.randomInt(Game.speed / 4) << 1));
                                    pp2.attachEffect(wp);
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

    public final boolean onItemBound(Box box, int axis, int event) {
        switch (box.attributes[2]) {
            case 102: return true;
        }
        switch (gameState) {
            case 3:
                switch (event) {
                    // Event 10 is a piece reaching its move target. It lowers movingCount and
                    // clears piecesMoving so that updateGame takes the next step.
                    case 10: {
                        movingCount--;
                        if (piecesMoving) piecesMoving = false;
                        if (box.listener != null) return true;
                        return false;
                    }
                }
                return true;
            case 4:
                switch (event) {
                    case 7: {
                        dragging = false;
                        Effect mover = box.anchorEffect;
                        if (axis == 15) {
                            // Axis 15 bounds the move horizontally using tile width. The other
                            // axis bounds it vertically using tile height. The sign of value 3
                            // picks which end is set.
                            if (mover.getParam(3) > 0) mover.setParam(0, cursorMinX + tileWidth);
                            else mover.setParam(1, cursorMaxX - tileWidth);
                        } else {
                            if (mover.getParam(3) > 0) mover.setParam(0, cursorMinY + tileHeight);
                            else mover.setParam(1, cursorMaxY - tileHeight);
                        }
                        mover.setParam(4, 9);
                        return true;
                    }
                    // Event 9 ends the cursor move. Without a held piece, play returns to idle.
                    // With one, the piece snaps to the cursor and the rules run; if nothing
                    // happens, play stays in state 1. pollKeys is called so a held key repeats.
                    case 9:
                        ((Animation) box.anchorEffect).finish();
                        cursorBox.listener = null;
                        if (heldPiece == null) {
                            resetLevelState();
                            pollKeys();
                            return false;
                        }
                        heldPiece.position[0] = cursorBox.position[0];
                        heldPiece.position[1] = cursorBox.position[1];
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

    /**
     * Handles scheduled events of piece areas and their children. 1 finishes a removal, 2 and 3
     * add a growing cap track, 5 adds an anchor, 6 rebuilds a type 12 sprite, and 7 to 10 run idle
     * loops. After codes 1 to 3 and any unlisted code, such as 4 from triggerEffect, the slot is
     * centred on its anchor effect's range, as endShake does.
     */
    public final void onItemEvent(Box box, int event) {
        Area slot = null;
        if (box instanceof Area) slot = (Area) box;
        switch (event) {
            case 1:
                handlePieceEvent(((Area) box).firstChild());
                box.listener = null;
                box.remove();
                break;
            // Code 2 puts a track tagged 105 at the cap's top, which grows downward. Code 3 puts
            // one tagged 106 at its bottom edge, which grows upward.
            case 2: {
                Box arr = slot.firstChild();
                arr.setFlags((short) 7);
                arr.listener = this;
                Area track = new Area();
                track.attributes[2] = 105;
                track.listener = this;
                track.setState(tileHeight / 7);
                Box cap = new Box(sprites[8]);
                track.add(cap);
                track.setBounds(cap.getBounds()[0], cap.getBounds()[1], tileWidth, tileHeight / 7);
                slot.add(track);
                break;
            }
            case 3: {
                Box arr = slot.firstChild();
                arr.setFlags((short) 7);
                arr.listener = this;
                Area track = new Area();
                track.attributes[2] = 106;
                track.listener = this;
                track.setState(tileHeight / 7);
                Box cap = new Box(sprites[8]);
                track.add(cap);
                track.setBounds(cap.getBounds()[0], cap.getBottom() - tileHeight / 7, tileWidth, tileHeight / 7);
                slot.add(track);
                break;
            }
            case 5:
                spawnAnchor(slot, slot.firstChild());
                return;
            case 6: {
                Box sp = slot.firstChild();
                sp.setSprite(sprites[11].copy());
                Sprite overlay = new Sprite(sprites[11].getFrame(4));
                overlay.start();
                sp.sprite.append(overlay);
                sp.sprite.setFrameDelay(1);
                sp.attributes[2] = 12;
                sp.setState(12);
                sp.listener = this;
                sp.userData = slot;
                return;
            }
            // Events 7 to 10 reschedule each other to loop the idle animation.
            case 7:
                // Event 7 pauses with a random flip and resumes after 1 to 12 ticks as event 8.
                // Event 8 plays from a random frame and pauses again after 1 to 512 ticks.
                box.sprite.stop();
                if (Game.randomInt(2) == 0) box.sprite.setTransform(1);
                if (Game.randomInt(2) == 0) box.sprite.flip();
                box.schedule(Game.randomInt(12) + 1, (byte) 8);
                return;
            case 8:
                box.sprite.setFrame(Game.randomInt(4));
                box.sprite.start();
                box.schedule(Game.randomInt(512) + 1, (byte) 7);
                return;
            // Event 9 pauses for 12 ticks. Event 10 restarts from frame 0 and schedules the next
            // pause after 96 plus Game.randomInt(128) ticks.
            case 9:
                box.sprite.stop();
                box.schedule(12, (byte) 10);
                return;
            case 10:
                box.sprite.setFrame(0);
                box.sprite.start();
                box.schedule(96 + Game.randomInt(128), (byte) 9);
                return;
            default:
                break;
        }
        Effect mover = slot.anchorEffect;
        try {
            slot.position[0] = mover.getParam(1) + (mover.getParam(0) - mover.getParam(1)) / 2;
            slot.setEffect((Effect) null);
        } catch (NullPointerException e) {}
    }

    /**
     * Pausing stops the audio and refreshes the arrows. Resuming restores the arrow depth on the
     * level screen and restarts the music through onAction.
     */
    public final void setPaused(boolean pause) {
        if (pause) {
            Game.audio.stop();
            if (arrowGroup != null) arrowGroup.refresh();
        } else {
            // In state 6, arrowGroup must be set before resuming.
            if (gameState == 6) arrowGroup.setDepth(App.overlayDepth);
            onAction();
        }
    }

    public final void loadStrings() {
        if (!altLayout) {
            playTrack   = Game.audio.find("gym");
            menuTrack  = Game.audio.find("spf");
            completeTrack   = Game.audio.find("smsg");
            unlockTrack  = Game.audio.find("otj");
        } else {
            // In this layout, completeTrack and unlockTrack resolve the same key.
            playTrack   = Game.audio.find("meteorz");
            menuTrack  = Game.audio.find("hoodies");
            completeTrack   = Game.audio.find("battle");
            unlockTrack  = Game.audio.find("battle");
        }
    }

    /**
     * Runs a key action (42 and 35 the soft keys, 8 FIRE, 2 LEFT, 5 RIGHT) the way keyPressed runs
     * the key that gives it.
     */
    private final void changeState(int action) {
        keyPressed(super.controller.getKeyCode(action));
    }

    /**
     * Maps pointer events to key actions. 408031 only reports whether the point lies on the board.
     * 408032 (drag) steps a held piece toward the pointer. 408033 handles the corner labels,
     * selects a board cell or confirms dialogs. Anything not handled goes to the base class.
     */
    public final boolean onPointer(int event, int x, int y) {
        switch (event) {
            case 408031: {
                dragging = false;
                int[] cell = toCellPos(x, y);
                if (y - boardLayer.getBounds()[1] - originY > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < columns && cell[1] < rows)
                    return true;
                return false;
            }
            case 408032: {
                pointerX = x;
                pointerY = y;
                if (gameState == 1 && dragging) {
                    int[] pos = toScreenPos(cursorCol, cursorRow);
                    // A held piece moves one column per event while the pointer is left or right
                    // of the cursor cell.
                    if (x < pos[0]) {
                        changeState(Canvas.LEFT);
                    } else if (x > pos[0] + tileWidth) {
                        changeState(Canvas.RIGHT);
                    }
                }
                return true;
            }
            case 408033: {
                pointerX = x;
                pointerY = y;
                // Bottom-left button
                if (y >= Game.screenHeight - cornerLabelHeight && x < cornerLabelWidth) {
                    changeState(Canvas.KEY_STAR);
                    return true;
                }
                // Bottom-right button
                if (y >= Game.screenHeight - cornerLabelHeight && x > Game.screenWidth - cornerLabelWidth) {
                    changeState(Canvas.KEY_POUND);
                    return true;
                }
                if (gameState == 0) {
                    int[] cell = toCellPos(x, y);
                    // Tapping a board cell moves the cursor there and fires, which picks up a
                    // piece; the drag then follows the pointer.
                    if (y - boardLayer.getBounds()[1] - originY > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < columns && cell[1] < rows) {
                        cursorCol = cell[0];
                        cursorRow = cell[1];
                        updateCursor();
                        changeState(Canvas.FIRE);
                        dragging = true;
                        return true;
                    }
                } else if (gameState == 1) {
                    changeState(Canvas.FIRE);
                    // This re-runs the press in the new state. It relies on changeState(Canvas.FIRE) moving
                    // gameState off 1; otherwise the call repeats.
                    return onPointer(event, x, y);
                } else if (gameState == 6) {
                    if (x > leftArrow.getRight() && x < rightArrow.getBounds()[0]
                            && y > upArrow.getBottom() && y < downArrow.getBottom()) {
                        changeState(Canvas.FIRE);
                    }
                } else if (gameState == 10 || gameState == 16) {
                    changeState(Canvas.FIRE);
                    return true;
                }
            }
        }
        return super.onPointer(event, x, y);
    }
}
