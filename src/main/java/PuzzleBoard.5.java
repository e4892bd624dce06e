import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Game board: grid state, board sprites and board rendering.
 */
public final class PuzzleBoard extends BaseCanvas2 implements Updatable
{
	private static Image	blocksImage;
	
	private static Image	sheetImage;
	
    private long lastAutosaveTime = 0L;
        
    /**
     * When set, the outer board edges are drawn with the end-cap border sprites
     * instead of the plain border sprite.
     */
    public static boolean	useCompactLayout 	= true;

    private static boolean	firstPass			= true;

	/*
	 * Default colors
	 */
	private static int[][]	palette =
	{
			{ 158, 244, 104 },
			{ 222, 235, 129 },
			{ 254, 190, 190 },
			{ 255, 165, 53 	},
			{ 2, 165, 247 	},
			{ 227, 214, 63 	},
			{ 000, 000, 000 },
			{ 149, 145, 111 },
			{ 002, 119, 247 },
			{ 163, 232, 138 },
			{ 146, 146, 146 },
	};

	public static int			tileWidth;
	public static int			tileHeight;
	private static int			screenWidth;
	private static int			screenHeight;
	private static int			boardOffsetY;
	private static int			boardPadding;
	private static int			boardPixelH;
	private static int			boardHeightPx;
	private static int			panelX;
	private static int			panelY;
	private static int			panelWidth;
	private static int			panelHeight;
	private static int			colorLight;
	private static int			bestMoves;
	
	public static int			gridPad;
	private static int			cellInset;
	private static int			dirtyPad;

		
	/** Sprite array indexed by cell value. */
	private Sprite[]			sprites;
	
	/** Four small corner sprites. */
	private Sprite[]			cornerSprites;
	
	private static Sprite			effectSprites;
	
	/** Cursor sprite for cells of type 0 or 7. */	
	private Sprite				emptySprite;
		
	private static int[]		colorLight2;
	private static int[]		colOffsets;
	
	/** Cursor sprite for all other cell types. */
	private Sprite              floorSprite;
	/** Plain board border sprite. */
	private Sprite              cancelSprite;
	private Sprite              doorSprite2;
	/** Vertical hint arrow sprite. */
	private Sprite              gateSprite;
	/** Horizontal hint arrow sprite. */
	private Sprite              heartSprite;
	/** Horizontal end-cap border sprite. */
	private Sprite              boltSprite;
	/** Vertical end-cap border sprite. */
	private Sprite              resumeSprite;
	private Sprite              dotSprite;
	private Sprite              pegSprite;
	private Sprite              orbSprite;
	private Sprite              hookSprite;
	private Sprite            	pillarSpriteC;
	private Sprite              barSprite;
	private Sprite              dashSprite;
	private Sprite              capSprite;
	private static Sprite[] 	buttonSprites;
	private static Sprite   	baseFrame;
	private Box				boardLayer;
	private Box				backButton;	
	private Vector				activePieces;	
    private static Graphics graphics;
	
	/** Per-cell data: low nibble wall bits, next nibble cell type, higher bits flags. */
	private int[][]				cellFlags;
	private int					originX;
	private int					originY;
	private int					columns;
	private int					rows;
	private int					boardWidth;
	private int					boardHeight;

	/** Cursor column. */
	private int cursorCol;
	/** Cursor row. */
	private int cursorRow;

	private Area				dirtyRegions;

		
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
    				// Without this clear, the |= below would merge the new hint type into the
    				// previous one.
    				cellFlags[x][y] &= ~0xf0;
    				cellFlags[x][y] &= ~0x200;
    			}

		InputStream in;
		// Each hint file holds 60 puzzles, so the number is rebased to an index within its file;
		// for example puzzle 130 opens "/Hints121_180.dat" and reads record 10.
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
		
		
		// Records are variable length: one header byte packing columns in its upper bits and rows
		// in its low nibble, then columns*rows cell bytes. The loop reads headers until it reaches
		// record number `puzzle`, and skips the body of every record before it.
		while( count <= puzzle )
		{
			msb = myInput.readByte();
			mapColumns = msb >> 4;
			mapRows = msb & 0xF;
						
			// For puzzle 2 this reads header 0 and skips it, reads header 1 and skips it, then
			// reads header 2; count becomes 3, so nothing is skipped and the stream stays at the
			// start of record 2's body.
			if( ++count <= puzzle )
				// skip to desired map
				myInput.skip( mapColumns * mapRows );
		}

		// Slot 0 keeps the header byte, so cell bytes start at index 1. That is why the offset
		// below adds 1.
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
				// Indexing uses the board's own column count, not mapColumns, so the record is
				// read as if it had the current board's dimensions.
				int offset = x + y * columns + 1;
				
				// A stored 1 becomes type 8, a stored 2 becomes type 9, and any other byte is OR'd
				// in as raw bits. Cells are filled row by row, so when the 0x200 test below reads
				// the row above, that row already has its new type.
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
    
    private final void addHorizontalHint( final int x, final int y, final int direction )
	{
		// calculate actual x and y of top left corner of target
		final int[] screenPos = toScreenPos( x, y );

		// create screen element for arrow
		final Box arrow;
		
		// The arrow sits on the cell's right edge when direction is positive and on its left edge
		// otherwise.
		arrow = new Box( heartSprite );
		arrow.setY( screenPos[1] );
		arrow.bounds[0] = direction > 0 ? screenPos[0] + tileWidth : screenPos[0];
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
		final Box outline = new Box( heartSprite );
		if( direction > 0 )
			outline.setY( arrow.getY() );
		else
			outline.alignY( arrow.getBounds()[1] );
		outline.bounds[0] = arrow.bounds[0];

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
		dirtyRegions.add( arrowDirty );
	}
    
    
    private final void addVerticalHint( final int x, final int y, final int dir )
	{
		// calculate actual x and y of top left corner of target
		final int[] screenPos = toScreenPos( x, y );

		// create screen element for arrow
		final Box arrow;
		arrow = new Box( gateSprite );
		arrow.setX( screenPos[0] );
		// The arrow sits on the cell's bottom edge when dir is negative and on its top edge
		// otherwise. This is the reverse of the sign rule in addHorizontalHint.
		arrow.bounds[1] = dir < 0 ? screenPos[1] + tileHeight : screenPos[1];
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
		final Box outline = new Box( gateSprite );
		if( dir > 0 )
			outline.setX( arrow.getX() );
		else
			outline.alignX( arrow.getBounds()[0] );
		outline.bounds[1] = arrow.bounds[1];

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
		dirtyRegions.add( arrowDirty );
	}
    
 
    
	/**
	 * Moves the cursor sprite to the cursor cell and picks its sprite from the cell type.
	 */
	private void updateCursor()
	{
		// backButton is the box used as the cursor here. Its position is copied out at once
		// because toScreenPos returns a shared array.
		final int[]	pixelPosition = toScreenPos( cursorCol, cursorRow );
		backButton.setX( pixelPosition[0] );
		backButton.setY( pixelPosition[1] );

		final int cellType;

		// cell types 0 and 7 use the empty cursor sprite
		if( ( cellType = getCellType( cursorCol, cursorRow ) ) != 7 && cellType != 0 )
			backButton.setSprite( floorSprite );

		else
			backButton.setSprite( emptySprite );

	}

	/** Shared output array for position methods - avoids allocation per call. */
	private static final int[] scratchPos	= new int[ 2 ];

	/**
	 * Converts grid cell coordinates to screen pixel coordinates.
	 * @param x column
	 * @param y row
	 * @return shared scratch array with [screenX, screenY] (do not retain reference)
	 */
	private int[] toScreenPos( int x, int y )
	{
		// Worked example: originX 10, tileWidth 16, cellInset 2 and layer x 0 give column 3 at 10
		// + 48 + 2 = 60. Rows also step by tileWidth.
		scratchPos[0] = originX + x * tileWidth + cellInset + boardLayer.getBounds()[0];
		scratchPos[1] = originY + y * tileWidth + cellInset + boardLayer.getBounds()[1];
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
		// This writes the same array that toScreenPos returns, so calling either method overwrites
		// the other's last result. Callers must copy the values before the next call.
		scratchPos[0] = ( x - boardLayer.getBounds()[0] - originX ) / tileWidth;
		scratchPos[1] = ( y - boardLayer.getBounds()[1] - originY ) / tileHeight;
		return scratchPos;

	}

	/** True for every cell type other than 0 and 7. */
	private static boolean isPassable( int type )
	{
		if( type == 0x0 || type == 7 )
			return false;
		else
			return true;
	}
	
	/** True for cell types 1 to 4. */
	private static boolean isWallType( int type )
	{
		return type > 0x0 && type <= 0x4;
	}
	
	/** True for cell types 1 to 4, 6, 10, 8 and 14. */
	private static boolean isSolidType( int type )
	{
		return isWallType( type ) || type == 6 || type == 10    || type == 8 || type == 14;
	}
	
	/**
	 * Searches the active pieces for one at the given grid coordinates.
	 * @return the piece, or null if none.
	 */
	private final Box findBoxAt( int x, int y )
	{
		// check if a box exists at this cell
		Enumeration eBoxes = activePieces.elements();
		// This is a linear scan that returns the first piece whose position array holds [x, y]. If
		// two pieces share a cell, the later one is never found.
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
		// Worked example: a cell value of 0x293 gives type 9, wall nibble 3 and flag 0x200.
		return (cellFlags[x][y] & 0xf0) >> 4;
	}
	
	/**
	 * Gets cell type of the cell directly above (y-1) handling wrap-around at top row.
	 * @param x column
	 * @param y current row
	 */
	private final int getTypeAbove( int x, int y )
	{
		// On row 0 this reads the bottom row, so the board is treated as wrapping vertically.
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
		// Worked example: own walls 0b0101 (top, left) give 0b1010 (bottom, right open). If the
		// right neighbour has its left-wall bit 4 set, bit 8 is cleared as well, giving 0b0010.
		int rVal = ~getCellFlags( x, y ) & 0xf;
		
		// Neighbours are only checked inside the grid. An edge cell's outer side is open unless
		// its own wall bit is set, and the border drawing relies on that.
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
		

		// The type is shifted in unmasked, so it must be 0 to 15; a larger value would spill into
		// the flag bits. The 0x100 flag is kept in step with the type and 0x200 is always cleared.
		final boolean isEmpty = ( cellType == 0 || cellType == 112 );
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
	
		// Slots 0 to 5 and 7 to 12 are filled; slots 6 and 13 stay null. Frame origins are in tile
		// units on the sheet, so with tileWidth 16 the slot 9 frame starts at x = 64.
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
		
		gateSprite = new Sprite( image, tileWidth * 4, tileHeight * 6, tileWidth, tileHeight / 2, 2, 16, 127 );
		gateSprite.setTransform( 3 );
		
		heartSprite = new Sprite( image, tileWidth * 4, tileHeight * 5, tileWidth / 2, tileHeight, 2, 15, 127 );
		heartSprite.setTransform( 3 );
		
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
		
		dashSprite = new Sprite( image, 0, tileHeight << 2, tileWidth, tileHeight, 5 );
		dashSprite.setTransform(2);
		
		capSprite = new Sprite( image, tileWidth * 5 + tileWidth / 2, tileHeight * 6 + tileHeight / 2, tileWidth / 4, tileHeight / 4, 4, 15, 2 );
		capSprite.setTransform(2);
		
		// Four small corner sprites.
		cornerSprites = new Sprite[4];
		cornerSprites[0] = new Sprite( image, tileWidth * 5 + tileWidth / 2, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		cornerSprites[1] = new Sprite( image, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		cornerSprites[2] = new Sprite( image, tileWidth * 5 + tileWidth / 2, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		cornerSprites[3] = new Sprite( image, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 15, 2 );
		
		for( int i = 0; i < 4; i++ )
			cornerSprites[i].setTransform(2);
		
		// Load the explosion sprites.
		try
		{
			final Image buttonImg   = Game.loadImage( "explosions.png" );
			buttonSprites = new Sprite[4];
			buttonSprites[0] = new Sprite( buttonImg, 0, 0, tileWidth / 2, tileHeight / 2, 1 );
			buttonSprites[1] = new Sprite( buttonImg, tileWidth / 2, 0, tileWidth / 2, tileHeight / 2, 1 );
			buttonSprites[2] = new Sprite( buttonImg, 0, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1 );
			buttonSprites[3] = new Sprite( buttonImg, tileWidth / 2, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1 );
			baseFrame = new Sprite( buttonImg, tileWidth, 0, tileWidth, tileHeight, 2 );
			final Sprite chargeBar = new Sprite( buttonImg, 0, tileHeight, tileWidth, tileHeight, 3 );
			for( int i = 0; i < 3; i++ )
				baseFrame.addFrame( chargeBar.getFrame( i ) );
		}
		catch( final Exception e )
		{
			// If the explosion image fails to load, the board sprites above are already set, but
			// buttonSprites and baseFrame can be left null or only partly filled.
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
		// The clip is set once here and reset to the full screen at the end, so every layer and
		// border below is limited to this rectangle.
		final int[] clip = new int[] 
		{ 	offsetX, 
			offsetY, 
			width, 
			height };

		final Graphics offscreen	= graphics;
		offscreen.setClip( clip[0], clip[1], clip[2], clip[3] );
		drawRegion(offsetX, offsetY, width, height);
		
		drawTiles( true, clip );

		// The `true` passes of drawCells and drawSpriteGrid run only on screens taller than 128
		// px. The `false` passes below always run, so their output lands on top.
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
            final Box boltSegment = new Box( boltSprite );
            cancelSprite.setFrame( 1 );

            // A top border is drawn for each column whose top edge is open and whose type is not
            // 7. The bottom test is nested inside it, so a column's bottom border is drawn only
            // when its top border was.
            for( int x = 0; x < columns; x++ )
            {
                // top
                if( ( getCellWallMask( x, 0 ) & 1 ) > 0 && getCellType( x, 0 ) != 7 )
                {
                    boltSegment.setY( originY - colorLight / 4 );
                    boltSegment.setX( originX + x * tileWidth );
                    // Frame 0 (the left cap) is drawn only where a run of open top edges starts,
                    // either at column 0 or after a closed or type-7 neighbour.
                    if( x == 0 || ( getCellWallMask( x - 1, 0 ) & 1 ) <= 0 || getCellType( x - 1, 0 ) == 7 )
                    {
                        boltSegment.sprite.setFrame( 0 );
                        boltSegment.drawAt( 0, 0, graphics );
                    }
                    // Frame 1 (the right cap) is drawn one tile to the right, only where the run
                    // ends. Interior cells of a run draw nothing.
                    if( x == columns - 1 || ( getCellWallMask( x + 1, 0 ) & 1 ) <= 0 || getCellType( x + 1, 0 ) == 7 )
                    {
                        boltSegment.sprite.setFrame( 1 );
                        boltSegment.drawAt( tileWidth, 0, graphics );
                    }
                    // bottom
                    if( ( getCellWallMask( x, rows - 1 ) & 2 ) > 0 && getCellType( x, rows - 1 ) != 7 )
                    {
                        boltSegment.setY( originY + boardHeight - colorLight / 4 );
                        boltSegment.setX( originX + x * tileWidth );
                        if( x == 0 || ( getCellWallMask( x - 1, rows - 1 ) & 2 ) <= 0 || getCellType( x - 1, rows - 1 ) == 7 )
                        {
                            boltSegment.sprite.setFrame( 0 );
                            boltSegment.drawAt( 0, 0, graphics );
                        }
                        if( x == columns - 1 || ( getCellWallMask( x + 1, rows - 1 ) & 2 ) <= 0 || getCellType( x + 1, rows - 1 ) == 7 )
                        {
                            boltSegment.sprite.setFrame( 1 );
                            boltSegment.drawAt( tileWidth, 0, graphics );
                        }
                    }
                }
            }

            // Vertical borders (left & right edges) with end caps
            final Box verticalSegment = new Box( resumeSprite );
            resumeSprite.setFrame( 0 );

            for( int y = 0; y < rows; y++ )
            {
                // left
                if( ( getCellWallMask( 0, y ) & 4 ) > 0 && getCellType( 0, y ) != 7 )
                {
                    verticalSegment.setY( originY + y * tileHeight );
                    // Vertical caps follow the same rule as the horizontal ones: frame 0 where a
                    // run of open edges starts, frame 1 one tile lower where it ends. As with the
                    // top and bottom, a row's right edge is only tested when its left edge passed.
                    verticalSegment.setX( originX - bestMoves / 3 );
                    if( y == 0 || ( getCellWallMask( 0, y - 1 ) & 4 ) <= 0 || getCellType( 0, y - 1 ) == 7 )
                    {
                        verticalSegment.sprite.setFrame( 0 );
                        verticalSegment.drawAt( 0, 0, graphics );
                    }
                    if( y == rows - 1 || ( getCellWallMask( 0, y + 1 ) & 4 ) <= 0 || getCellType( 0, y + 1 ) == 7 )
                    {
                        verticalSegment.sprite.setFrame( 1 );
                        verticalSegment.drawAt( 0, tileHeight, graphics );
                    }
                    // right
                    if( ( getCellWallMask( columns - 1, y ) & 8 ) > 0 && getCellType( columns - 1, y ) != 7 )
                    {
                        verticalSegment.setY( originY + y * tileHeight );
                        verticalSegment.setX( originX + boardWidth - bestMoves / 3 );
                        if( y == 0 || ( getCellWallMask( columns - 1, y - 1 ) & 8 ) <= 0 || getCellType( columns - 1, y - 1 ) == 7 )
                        {
                            verticalSegment.sprite.setFrame( 0 );
                            verticalSegment.drawAt( 0, 0, graphics );
                        }
                        if( y == rows - 1 || ( getCellWallMask( columns - 1, y + 1 ) & 8 ) <= 0 || getCellType( columns - 1, y + 1 ) == 7 )
                        {
                            verticalSegment.sprite.setFrame( 1 );
                            verticalSegment.drawAt( 0, tileHeight, graphics );
                        }
                    }
                }
            }
        }
        else
        {
		// Borders forming the entire square (top & bottom)
		final Box borderSegment = new Box( cancelSprite );
		// borderSegment shares cancelSprite, so setting the sprite's frame here changes what every
		// drawAt below draws: frame 1 for horizontal edges, frame 0 for the vertical pass.
		cancelSprite.setFrame( 1 );

		for( int i = 0; i < columns; i++ )
		{
			// top
			if( ( getCellWallMask( i, 0 ) & 1 ) > 0 && getCellType( i, 0 ) != 7 )
			{
				borderSegment.setY( originY );
				borderSegment.setX( originX + i * tileWidth );
				// Unlike the compact layout, every open edge cell draws two segments, one at the
				// cell and one a tile further on, with no end caps.
				borderSegment.drawAt( 0, 0, graphics );
				borderSegment.drawAt( tileWidth, 0, graphics );
				// bottom
				if( ( getCellWallMask( i, rows - 1 ) & 2 ) > 0 && getCellType( i, rows - 1 ) != 7 )
				{
					borderSegment.setY( originY + boardHeight );
					borderSegment.setX( originX + i * tileWidth );
					borderSegment.drawAt( 0, 0, graphics );
					borderSegment.drawAt( tileWidth, 0, graphics );
				}
			}
		}

		// Borders forming the entire square (left & right)
		cancelSprite.setFrame( 0 );
		for( int i = 0; i < rows; i++ )
		{
			// left

			if( ( getCellWallMask( 0, i ) & 4 ) > 0 && getCellType( 0, i ) != 7 )
			{
				borderSegment.setY( originY + i * tileHeight );
				borderSegment.setX( originX );
				borderSegment.drawAt( 0, 0, graphics );
				borderSegment.drawAt( 0, tileHeight, graphics );
				// right

				if( ( getCellWallMask( columns - 1, i ) & 8 ) > 0 && getCellType( columns - 1, i ) != 7 )
				{
					borderSegment.setY( originY + i * tileHeight );
					borderSegment.setX( originX + boardWidth );
					borderSegment.drawAt( 0, 0, graphics );
					borderSegment.drawAt( 0, tileHeight, graphics );
				}
			}
		}
        } // end else (plain border layout)

		
		// The full-screen clip is restored so that drawing after this call is not limited to the
		// region just redrawn.
		offscreen.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
		
	}

}
