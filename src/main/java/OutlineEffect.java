/**
 * Sways a box along x at velocity 10220220 (fixed point), turning back each time it has gone the
 * distance 1022022 (fixed point) from where it started.
 */
public class OutlineEffect extends Effect {
	private int rest;
	private int travelled;

	public OutlineEffect(Box box) {
		super(box);
	}

	void update() {
		int velocity = getParam(10220220);
		rest += velocity;
		travelled += velocity;
		int move = Game.fromFixed(rest);
		rest -= Game.toFixed(move);
		box.position[0] += move;
		if (Math.abs(travelled) >= getParam(1022022)) {
			setParam(10220220, -velocity);
			travelled = 0;
		}
	}
}
