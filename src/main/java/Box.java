import javax.microedition.lcdui.Graphics;

/**
 * One element on the screen: a sprite drawn centred on its position, by layer, with two effect
 * slots, a scheduled event, a lifetime and limits, reported to its listener.
 */
public class Box {
	/** Set while the box is updated: effects, timers and sprite frames run. */
	public static final int ACTIVE = 1024;
	/** Set while the box is drawn. */
	public static final int VISIBLE = 2048;

	/** The anchor point, the centre of the sprite, relative to the holding area. */
	public int[] position = new int[2];
	/** Game data; [2] is the kind. */
	public short[] attributes = new short[4];
	public Updatable listener;
	public Object userData;
	public Sprite sprite;
	public int layer = 50;
	/** The next box in the holding area. */
	public Box next;
	/** Effect slot A: the motion of a piece. */
	public Effect effect;
	/** Effect slot B: a shake or a cursor slide. */
	public Effect anchorEffect;
	public int[] cell;
	/** Updates left before the box ends; 0 for none. */
	public int lifetime;
	public int delay;

	Area area;
	private Area releasedFrom;
	private int flags = ACTIVE | VISIBLE;
	private int state;
	private boolean stateEntered;
	private int[] limits;
	private int eventTicks;
	private int eventCode;

	public Box() {
	}

	public Box(Sprite sprite) {
		this.sprite = sprite;
	}

	public Box(int x, int y, Sprite sprite) {
		this.sprite = sprite;
		position[0] = x;
		position[1] = y;
	}

	/** The rectangle [left, top, width, height]. */
	public int[] getBounds() {
		if (sprite == null) {
			return new int[] { position[0], position[1], 0, 0 };
		}
		int[] b = sprite.getBounds();
		return new int[] { position[0] + b[0], position[1] + b[1], b[2], b[3] };
	}

	public void setX(int left) {
		position[0] += left - getBounds()[0];
	}

	public void setY(int top) {
		position[1] += top - getBounds()[1];
	}

	public int getX() {
		return getBounds()[0];
	}

	public int getY() {
		return getBounds()[1];
	}

	public void setRight(int right) {
		int[] r = getBounds();
		position[0] += right - (r[0] + r[2]);
	}

	public void setBottom(int bottom) {
		int[] r = getBounds();
		position[1] += bottom - (r[1] + r[3]);
	}

	public int getRight() {
		int[] r = getBounds();
		return r[0] + r[2];
	}

	public int getBottom() {
		int[] r = getBounds();
		return r[1] + r[3];
	}

	public void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	public void setType(short type) {
		attributes[2] = type;
	}

	public void setGroup(short group) {
		attributes[1] = group;
	}

	public void setFlags(short value) {
		attributes[0] = value;
	}

	/** Sets the state the box reports; its listener hears of it through onEnterState. */
	public void setState(int state) {
		this.state = state;
		stateEntered = true;
	}

	public int getState() {
		return state;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void setFlag(int flag, boolean on) {
		if (on) {
			flags |= flag;
		} else {
			flags &= ~flag;
		}
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void show() {
		setFlag(VISIBLE, true);
	}

	public void hide() {
		setFlag(VISIBLE, false);
	}

	/** Updates and shows the box again. */
	public void activate() {
		setFlag(ACTIVE | VISIBLE, true);
	}

	/** Stops the box's updates and takes it from view. */
	public void deactivate() {
		setFlag(ACTIVE | VISIBLE, false);
	}

	/** Limits of the position: a box that leaves them ends. */
	public void setLimits(int left, int top, int right, int bottom) {
		limits = new int[] { left, top, right, bottom };
	}

	/** Clears the limits. */
	public void clear() {
		limits = null;
	}

	/** Starts the sprite again from its frame. */
	public void reset() {
		if (sprite != null) {
			sprite.reset();
		}
	}

	public void attachEffect(Effect effect) {
		this.effect = effect;
	}

	public void setEffect(Effect effect) {
		anchorEffect = effect;
	}

	/** After the given number of updates the listener gets onItemEvent(this, event); 0 cancels. */
	public void schedule(int ticks, byte event) {
		eventTicks = ticks;
		eventCode = event;
	}

	public void setLifetime(short ticks) {
		lifetime = ticks;
	}

	/** Takes the box out of its area. A box whose lifetime is still running ends at once. */
	public void remove() {
		if (lifetime > 0) {
			end();
		} else if (area != null) {
			area.removeChild(this);
		}
	}

	/** Takes the box out of its area until reload. */
	public void release() {
		if (area != null) {
			releasedFrom = area;
			area.removeChild(this);
		}
	}

	/** Puts a released box back into its area. */
	public void reload() {
		if (area == null && releasedFrom != null) {
			releasedFrom.add(this);
		}
		releasedFrom = null;
	}

	/** Asks for the screen to be painted again. */
	public void refresh() {
		if (Game.appController != null) {
			Game.appController.repaint();
		}
	}

	/** Shows the box and asks for the screen to be painted again. */
	public void invalidate() {
		show();
		refresh();
	}

	/** Removes the box and tells its listener. */
	void end() {
		lifetime = 0;
		if (area != null) {
			area.removeChild(this);
		}
		if (listener != null) {
			listener.onItemEnd(this);
		}
	}

	/** One update: sprite frames, effects, limits, the scheduled event and the lifetime. */
	void update() {
		if (!hasFlag(ACTIVE)) {
			return;
		}
		if (sprite != null) {
			sprite.update();
			if (sprite.finished) {
				if (sprite.next != null) {
					sprite = sprite.next;
					stateEntered = true;
				} else if (sprite.loops > 0 || sprite.dismissed) {
					sprite.finished = false;
					sprite.dismissed = false;
					if (area != null) {
						area.removeChild(this);
					}
					if (listener != null) {
						listener.onEnterState(this);
					}
					return;
				} else {
					sprite.finished = false;
					stateEntered = true;
				}
			}
		}
		if (effect != null) {
			effect.update();
		}
		if (anchorEffect != null) {
			anchorEffect.update();
		}
		if (limits != null && (position[0] < limits[0] || position[1] < limits[1] || position[0] > limits[2]
				|| position[1] > limits[3])) {
			end();
			return;
		}
		if (eventTicks > 0 && --eventTicks == 0 && listener != null) {
			listener.onItemEvent(this, eventCode);
		}
		if (lifetime > 0 && --lifetime == 0) {
			end();
			return;
		}
		if (listener != null) {
			if (stateEntered && sprite != null) {
				stateEntered = false;
				listener.onEnterState(this);
			}
			if (listener != null) {
				listener.onItemUpdate(this);
			}
		}
	}

	/** Draws the sprite centred on the position moved by (dx, dy). */
	public void draw(int dx, int dy, Graphics g) {
		if (hasFlag(VISIBLE) && sprite != null) {
			sprite.paint(g, position[0] + dx, position[1] + dy);
		}
	}
}
