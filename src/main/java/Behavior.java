/**
 * Moves a box down y with gravity: velocity 10220220 grows by 21100210 up to 21100212 (all fixed
 * point). When 21100213, a fixed-point y, is set the box stops there and reports its end action
 * (param 4).
 */
public class Behavior extends Effect {
	private int rest;
	private boolean arrived;

	public Behavior(Box box) {
		super(box);
	}

	void update() {
		int velocity = getParam(10220220) + getParam(21100210);
		int max = getParam(21100212);
		if (max > 0 && velocity > max) {
			velocity = max;
		} else if (max > 0 && velocity < -max) {
			velocity = -max;
		}
		setParam(10220220, velocity);
		boolean target = hasParam(21100213);
		int stop = Game.fromFixed(getParam(21100213));
		if (target && velocity >= 0 && box.position[1] >= stop) {
			box.position[1] = stop;
			if (!arrived) {
				arrived = true;
				report(16, getParam(4));
			}
			return;
		}
		arrived = false;
		rest += velocity;
		int move = Game.fromFixed(rest);
		rest -= Game.toFixed(move);
		box.position[1] += move;
		if (target && velocity >= 0 && box.position[1] >= stop) {
			box.position[1] = stop;
			arrived = true;
			report(16, getParam(4));
		}
	}
}
