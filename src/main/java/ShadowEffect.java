/**
 * Drifts a box along x: velocity 10220220 (fixed point) shrinks by 21100211 on each update until
 * it is spent.
 */
public class ShadowEffect extends Effect {
	private int rest;

	public ShadowEffect(Box box) {
		super(box);
	}

	void update() {
		int velocity = getParam(10220220);
		int drag = getParam(21100211);
		rest += velocity;
		int move = Game.fromFixed(rest);
		rest -= Game.toFixed(move);
		box.position[0] += move;
		if (velocity > 0) {
			velocity = Math.max(0, velocity - drag);
		} else {
			velocity = Math.min(0, velocity + drag);
		}
		setParam(10220220, velocity);
	}
}
