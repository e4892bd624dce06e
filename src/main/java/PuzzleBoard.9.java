import javax.microedition.lcdui.Image;

public final class PuzzleBoard extends BaseCanvas2
	implements Updatable {

	private static Image tileImage;
	private static boolean altLayout = true;
	public static boolean useCompactLayout = true;
	private static boolean active = true;
	private static int boardLeft;
	private static int[] colorLight2;
	private static int[] colorDeep;
	private static int[] backgroundColor;
	private static int[] colCursorBuf;
	private static int[] colLimits;
	private static int[] colorEdgeC;
	public static int tileWidth;
	public static int tileHeight;
	private static int boardOffsetY;
	private static int boardPadding;
	private static int boardPixelH;
	private static int boardHeightPx;
	private static int colorEdge;
	private static int labelStyle;
	private static int labelColor;
	private static int hintX;
	private static int dirtyPad;

	private Sprite[] sprites;
	private Sprite barSprite;
	private Sprite rightSprite;
	private Sprite dashSprite;
	private static Image buttonImage;
	private static Sprite baseFrame;
	private int[][] layoutGrid;
	/**
	 * This holds the number of spawned boxes still awaiting their callback. It never drops below
	 * zero.
	 */
	private int animTimer;

	// Spawns a 3x3 block of tiles around (cx, cy), spaced a sixth of a tile apart.
	private final void drawNineSprites(int cx, int cy) {
		// The centre column (boxes 0, 5 and 8) gets no `ShadowEffect`. The left column's shadows
		// get a negative value, the right column's a positive one. For `10220220` the top row is
		// negative, the middle row zero and the bottom row positive. The middle of the edge rows
		// uses a factor of 3 where the corners use 6. With `tileWidth` 36 the spacing is 36 / 6 =
		// 6 px. Every box here is given type 12, unlike in `drawNineSpritesSmall`.
		Box box0 = new Box(cx, cy - tileHeight / 6, createRandomTileB());
		addChild(box0);
		box0.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box0.clear();
		box0.reset();
		box0.setType((short) 12);
		Behavior bar0 = new Behavior(box0);
		bar0.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 3));
		bar0.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar0.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box0.addBehavior(bar0);

		Box box1 = new Box(cx - tileWidth / 6, cy - tileHeight / 6, createRandomTileB());
		addChild(box1);
		box1.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box1.clear();
		box1.reset();
		box1.setType((short) 12);
		Behavior bar1 = new Behavior(box1);
		bar1.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar1.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar1.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box1.addBehavior(bar1);
		ShadowEffect shadow1 = new ShadowEffect(box1);
		shadow1.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow1.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box1.addEffect(shadow1);

		Box box2 = new Box(cx + tileWidth / 6, cy - tileHeight / 6, createRandomTileB());
		addChild(box2);
		box2.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box2.clear();
		box2.reset();
		box2.setType((short) 12);
		Behavior bar2 = new Behavior(box2);
		bar2.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar2.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar2.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box2.addBehavior(bar2);
		ShadowEffect shadow2 = new ShadowEffect(box2);
		shadow2.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow2.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box2.addEffect(shadow2);

		Box box3 = new Box(cx - tileWidth / 6, cy, createRandomTileB());
		addChild(box3);
		box3.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box3.clear();
		box3.reset();
		box3.setType((short) 12);
		Behavior bar3 = new Behavior(box3);
		bar3.set(10220220, 0);
		bar3.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar3.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box3.addBehavior(bar3);
		ShadowEffect shadow3 = new ShadowEffect(box3);
		shadow3.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow3.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box3.addEffect(shadow3);

		Box box4 = new Box(cx + tileWidth / 6, cy, createRandomTileB());
		addChild(box4);
		box4.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box4.clear();
		box4.reset();
		box4.setType((short) 12);
		Behavior bar4 = new Behavior(box4);
		bar4.set(10220220, 0);
		bar4.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar4.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box4.addBehavior(bar4);
		ShadowEffect shadow4 = new ShadowEffect(box4);
		shadow4.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow4.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box4.addEffect(shadow4);

		Box box5 = new Box(cx, cy, createRandomTileB());
		addChild(box5);
		box5.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box5.clear();
		box5.reset();
		box5.setType((short) 12);
		Behavior bar5 = new Behavior(box5);
		bar5.set(10220220, 0);
		bar5.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar5.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box5.addBehavior(bar5);

		Box box6 = new Box(cx - tileWidth / 6, cy + tileHeight / 6, createRandomTileB());
		addChild(box6);
		box6.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box6.clear();
		box6.reset();
		box6.setType((short) 12);
		Behavior bar6 = new Behavior(box6);
		bar6.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar6.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar6.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box6.addBehavior(bar6);
		ShadowEffect shadow6 = new ShadowEffect(box6);
		shadow6.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow6.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box6.addEffect(shadow6);

		Box box7 = new Box(cx + tileWidth / 6, cy + tileHeight / 6, createRandomTileB());
		addChild(box7);
		box7.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box7.clear();
		box7.reset();
		box7.setType((short) 12);
		Behavior bar7 = new Behavior(box7);
		bar7.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar7.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar7.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box7.addBehavior(bar7);
		ShadowEffect shadow7 = new ShadowEffect(box7);
		shadow7.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow7.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box7.addEffect(shadow7);

		Box box8 = new Box(cx, cy + tileHeight / 6, createRandomTileB());
		addChild(box8);
		box8.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box8.clear();
		box8.reset();
		box8.setType((short) 12);
		Behavior bar8 = new Behavior(box8);
		bar8.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 3));
		bar8.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar8.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box8.addBehavior(bar8);
	}

	// Spawns a 3x3 block of tiles around (cx, cy), spaced a third of a tile apart.
	private final void drawNineSpritesSmall(int cx, int cy) {
		// This follows the same layout and values as `drawNineSprites`, but the spacing is a third
		// of a tile (36 / 3 = 12 px for `tileWidth` 36). Tiles come from `createRandomTileA`, and
		// no type is set.
		Box box0 = new Box(cx, cy - tileHeight / 3, createRandomTileA());
		addChild(box0);
		box0.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box0.clear();
		box0.reset();
		Behavior bar0 = new Behavior(box0);
		bar0.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 3));
		bar0.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar0.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box0.addBehavior(bar0);

		Box box1 = new Box(cx - tileWidth / 3, cy - tileHeight / 3, createRandomTileA());
		addChild(box1);
		box1.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box1.clear();
		box1.reset();
		Behavior bar1 = new Behavior(box1);
		bar1.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar1.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar1.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box1.addBehavior(bar1);
		ShadowEffect shadow1 = new ShadowEffect(box1);
		shadow1.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow1.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box1.addEffect(shadow1);

		Box box2 = new Box(cx + tileWidth / 3, cy - tileHeight / 3, createRandomTileA());
		addChild(box2);
		box2.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box2.clear();
		box2.reset();
		Behavior bar2 = new Behavior(box2);
		bar2.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar2.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar2.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box2.addBehavior(bar2);
		ShadowEffect shadow2 = new ShadowEffect(box2);
		shadow2.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow2.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box2.addEffect(shadow2);

		Box box3 = new Box(cx - tileWidth / 3, cy, createRandomTileA());
		addChild(box3);
		box3.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box3.clear();
		box3.reset();
		Behavior bar3 = new Behavior(box3);
		bar3.set(10220220, 0);
		bar3.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar3.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box3.addBehavior(bar3);
		ShadowEffect shadow3 = new ShadowEffect(box3);
		shadow3.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow3.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box3.addEffect(shadow3);

		Box box4 = new Box(cx + tileWidth / 3, cy, createRandomTileA());
		addChild(box4);
		box4.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box4.clear();
		box4.reset();
		Behavior bar4 = new Behavior(box4);
		bar4.set(10220220, 0);
		bar4.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar4.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box4.addBehavior(bar4);
		ShadowEffect shadow4 = new ShadowEffect(box4);
		shadow4.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow4.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box4.addEffect(shadow4);

		Box box5 = new Box(cx, cy, createRandomTileA());
		addChild(box5);
		box5.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box5.clear();
		box5.reset();
		Behavior bar5 = new Behavior(box5);
		bar5.set(10220220, 0);
		bar5.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar5.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box5.addBehavior(bar5);

		Box box6 = new Box(cx - tileWidth / 3, cy + tileHeight / 3, createRandomTileA());
		addChild(box6);
		box6.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box6.clear();
		box6.reset();
		Behavior bar6 = new Behavior(box6);
		bar6.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar6.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar6.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box6.addBehavior(bar6);
		ShadowEffect shadow6 = new ShadowEffect(box6);
		shadow6.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow6.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box6.addEffect(shadow6);

		Box box7 = new Box(cx + tileWidth / 3, cy + tileHeight / 3, createRandomTileA());
		addChild(box7);
		box7.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box7.clear();
		box7.reset();
		Behavior bar7 = new Behavior(box7);
		bar7.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		bar7.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar7.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box7.addBehavior(bar7);
		ShadowEffect shadow7 = new ShadowEffect(box7);
		shadow7.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 6));
		shadow7.set(21100211, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		box7.addEffect(shadow7);

		Box box8 = new Box(cx, cy + tileHeight / 3, createRandomTileA());
		addChild(box8);
		box8.setBounds(0 - tileWidth / 2, 0 - tileWidth / 2,
			GameMath.screenWidth + tileWidth / 2, GameMath.screenHeight + tileHeight / 2);
		box8.clear();
		box8.reset();
		Behavior bar8 = new Behavior(box8);
		bar8.set(10220220, GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne * 3));
		bar8.set(21100210, GameMath.div(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.fixedOne / 20));
		bar8.set(21100212, GameMath.toFixed(BaseCanvas2.cellSize) / 2);
		box8.addBehavior(bar8);
	}

	private final void drawHighlight(int cx, int cy) {
		// Highlights are only spawned in the compact layout; otherwise this does nothing.
		if (!useCompactLayout)
			return;

		Box highlight = new Box(cx, cy, barSprite.copy());
		// The sprite is cleared and frame 1 and mode 2 are set on the render state before the
		// animation is attached.
		highlight.renderState.setSprite((Sprite) null);
		highlight.renderState.setFrame(1);
		highlight.renderState.setMode(2);

		Effect anim = new Animation(highlight, 16);
		anim.set(10220220, 0 - GameMath.mul(GameMath.toFixed(BaseCanvas2.cellSize), GameMath.toFixed(18)));
		anim.set(905072, labelColor);

		highlight.addBehavior(anim);

		addChild(highlight);
	}

	private final void drawSideBubbles(int cx, int cy) {

		Box bubble1 = new Box(cx, cy - tileHeight / 4, barSprite.copy());

		bubble1.renderState.setSprite((Sprite) null);
		bubble1.renderState.setFrame(1);
		// The top bubble sits a quarter tile above centre and gets no outline. The side bubbles
		// use `cellSize / 9`, divided before conversion to fixed point. At 36 both /8 and /9 give
		// 4; at 24 they give 3 and 2.
		drawFrame(bubble1, 0 - GameMath.toFixed(BaseCanvas2.cellSize / 8));

		addChild(bubble1);

		Box bubble2 = new Box(cx - tileWidth / 3, cy, barSprite.copy());

		bubble2.renderState.setSprite((Sprite) null);
		bubble2.renderState.setFrame(1);
		drawFrame(bubble2, 0 - GameMath.toFixed(BaseCanvas2.cellSize / 9));
		// The outline's x sign follows the side: negative for the left bubble, positive for the
		// right. Both use the full cell size as the second value.
		addOutline(bubble2, 0 - GameMath.toFixed(BaseCanvas2.cellSize / 9), GameMath.toFixed(BaseCanvas2.cellSize));

		addChild(bubble2);

		Box bubble3 = new Box(cx + tileWidth / 3, cy, barSprite.copy());

		bubble3.renderState.setSprite((Sprite) null);
		bubble3.renderState.setFrame(1);
		drawFrame(bubble3, 0 - GameMath.toFixed(BaseCanvas2.cellSize / 9));
		// This mirrors the left bubble's outline with a positive x.
		addOutline(bubble3, GameMath.toFixed(BaseCanvas2.cellSize / 9), GameMath.toFixed(BaseCanvas2.cellSize));
		addChild(bubble3);
	}

	private final void initSprite(Box sprite, int gap, byte attrib) {
		Effect anim = new Animation(sprite, 15);
		// `cellSize` 36 gives 6. Integer division truncates, so 40 also gives 6.
		anim.set(3, BaseCanvas2.cellSize / 6);
		// Keys 1 and 0 bound the horizontal position at plus or minus `max(1, cellSize / 18)`
		// around its current x. With `cellSize` 36 that is x ± 2. Below 18 the integer division
		// gives 0, and the clamp keeps the range at least x ± 1.
		anim.set(1, sprite.position[0] - Math.max(1, BaseCanvas2.cellSize / 18));
		anim.set(0, sprite.position[0] + Math.max(1, BaseCanvas2.cellSize / 18));
		anim.set(10220222, 127);
		sprite.addEffect(anim);
		// Arming the handler makes this board receive `handleAction` for the box, but `animTimer`
		// is not incremented for it.
		sprite.setAttr(12, attrib);
		sprite.handler = this;
	}

	private static void drawFrame(Box sprite, int offset) {
		Effect anim = new Animation(sprite, 16);
		anim.set(10220220, offset);
		anim.set(905072, labelColor);
		// `labelStyle / 4` truncates, so styles 0 to 3 all give 0.
		anim.set(905071, labelStyle / 4);
		// Frame boxes are bounded by the screen itself, while tile boxes get half a tile of margin
		// past the edges.
		sprite.setBounds(0, 0, GameMath.screenWidth, GameMath.screenHeight);
		sprite.clear();
		sprite.addBehavior(anim);
	}

	private static void addOutline(Box sprite, int x, int y) {

		Effect out = new OutlineEffect(sprite);
		out.set(10220220, x);
		out.set(1022022, y);
		sprite.addEffect(out);

	}

	// Called when a child box finishes; reacts according to its state and records it on the owner.
	private final void handleAction(Box child) {

		// This counts boxes still pending. Case 10 adds one for each arrow box it spawns, and
		// every callback removes one. Boxes armed in `initSprite` call back without having been
		// counted, so the clamp below keeps the count from going negative.
		animTimer--;

		if (animTimer < 0) {
			animTimer = 0;
		}

		if (useCompactLayout) {
			// The box is detached from this board on every compact-layout callback. Case 10
			// reattaches it only when its `attrs[2]` is 12.
			child.handler = null;
			Area area = (Area) child.owner;

			switch (child.getState()) {
			case 0:
				// When the owner is missing, the handler is already cleared and nothing is
				// recorded on any area.
				if (area == null) {
					System.out.println("Implemented null partner hack!!!");
					return;
				}

				switch (area.attrs[2]) {
				case 1:
				case 2:
				case 3:
				case 4:
					Box bx = area;
					Area self = this;
					spawnEffects(bx);
					// `spawnEffects` runs for every owner state from 1 to 4. An extra box using
					// frame 1 in mode 3 of `baseFrame` is then placed at the owner's position.
					if (bx.attrs[2] <= 4 || bx.attrs[2] == 9) {
						Sprite spr;
						spr = baseFrame.copy();
						spr.setFrame(1);
						spr.setMode(3);
						Box nb = new Box(bx.position[0], bx.position[1], spr);
						self.addChild(nb);
					}
					break;
				case 5:
				case 9:
					// For owner states 5 and 9 the view is reset first, then a small 3x3 burst is
					// spawned at the owner's position.
					area.resetView();
					drawNineSpritesSmall(area.position[0], area.position[1]);
					break;
				default:
					break;
				}
				// Case 0 writes the finished box's state onto the owner and returns here, so the
				// shared write at the end of the method is skipped.
				area.attrs[2] = (short) child.getState();
				return;
			case 6:
				area.resetView();
				// Owner state 6 shows a copy of `sprites[5]`. State 8 below adds `sprites[7]`
				// itself rather than a copy.
				area.addChild(new Box(sprites[5].copy()));
				break;

			case 8:
				area.resetView();
				area.addChild(new Box(sprites[7]));
				break;

			case 10:
				child.renderState.update();
				// Only a box whose `attrs[2]` is 12 is re-armed, with attribute 24 set to 10, so
				// it will call back again.
				if (child.attrs[2] == 12) {
					child.setAttr(24, (byte) 10);
					child.handler = this;
				}

				// Each flag is cleared before its box is spawned, so one setting of the flag
				// yields exactly one box. The dash box sits a quarter tile to the right of the
				// area's box and is tagged 101. The one below sits a quarter tile to the left and
				// is tagged 100.
				if (area.hasFlag(32)) {
					area.setFlag(32, false);
					child = new Box(dashSprite.copy());
					Sprite frame = new Sprite(dashSprite.getFrameImage(4));
					child.renderState.setFrame(1);
					child.renderState.setSprite(frame);
					child.setLayer(10);
					child.handler = this;
					child.owner = area;
					child.setX(area.getBox().position[0] + tileWidth / 4);
					// This extra 4 px shift applies only when the cell size is exactly 36. Other
					// sizes use the plain quarter-tile offset.
					if (BaseCanvas2.cellSize == 36)
						child.position[0] += 4;
					child.attrs[2] = 101;
					area.addChild(child);
					animTimer++;
				}
				if (area.hasFlag(16)) {
					area.setFlag(16, false);
					child = new Box(rightSprite.copy());
					Sprite frame = new Sprite(rightSprite.getFrameImage(4));
					child.renderState.setFrame(1);
					child.renderState.setSprite(frame);
					child.setLayer(10);
					child.handler = this;
					child.owner = area;
					child.setOffsetX(area.getBox().position[0] - tileWidth / 4);
					if (BaseCanvas2.cellSize == 36)
						child.position[0] -= 4;
					child.attrs[2] = 100;
					area.addChild(child);
					animTimer++;
				}
				break;
			default:
				break;
			}
			// Cases 6, 8 and 10 end here and record the state on the owner. In case 10 `child` may
			// by now be the last box spawned above rather than the one that finished. If both
			// flags were set, that is the `rightSprite` box, so its state is what gets stored.
			area.attrs[2] = (short) child.getState();
			return;
		}
		// Outside the compact layout only the box's own `attrs[2]` is updated. Its handler and
		// owner are left untouched.
		child.attrs[2] = (short) child.getState();
	}

}
