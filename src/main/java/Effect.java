/**
 * Moves a box a little on each update. Settings are numbered params: 0 and 1 the upper and lower
 * bound, 3 a speed in pixels, 4 the end action, 10220220 a velocity and 905071 / 905072 (or
 * 21100210 / 21100212 for a Behavior) an acceleration and its top speed, all in Game's fixed
 * point.
 */
public abstract class Effect {
	protected Box box;
	private int[] keys = new int[16];
	private int[] values = new int[16];
	private int count;

	public Effect(Box box) {
		this.box = box;
	}

	public void setParam(int key, int value) {
		for (int i = 0; i < count; i++) {
			if (keys[i] == key) {
				values[i] = value;
				return;
			}
		}
		if (count == keys.length) {
			int[] k = new int[count * 2];
			int[] v = new int[count * 2];
			System.arraycopy(keys, 0, k, 0, count);
			System.arraycopy(values, 0, v, 0, count);
			keys = k;
			values = v;
		}
		keys[count] = key;
		values[count++] = value;
	}

	public int getParam(int key) {
		for (int i = 0; i < count; i++) {
			if (keys[i] == key) {
				return values[i];
			}
		}
		return 0;
	}

	protected boolean hasParam(int key) {
		for (int i = 0; i < count; i++) {
			if (keys[i] == key) {
				return true;
			}
		}
		return false;
	}

	/** Takes the effect off its box. */
	public void finish() {
		if (box.effect == this) {
			box.effect = null;
		}
		if (box.anchorEffect == this) {
			box.anchorEffect = null;
		}
	}

	/** Tells the box's listener that a bound was reached; false from it ends the effect. */
	protected void report(int axis, int event) {
		if (box.listener != null && !box.listener.onItemBound(box, axis, event)) {
			finish();
		}
	}

	/** One update. */
	abstract void update();
}
