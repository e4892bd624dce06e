/**
 * Moves a box along x (axis 15) or y (axis 16) at the speed of param 3 plus the velocity of
 * 10220220, which grows by 905071 up to 905072. At bound 0 (moving up the axis) or bound 1
 * (moving down it) the end action, param 4, decides: 7 wraps to the other bound, 9 and 10 stop
 * there; with none the box turns back.
 */
public class Animation extends Effect {
	private final int axis;
	private int rest;
	private boolean arrived;

	public Animation(Box box, int axis) {
		super(box);
		this.axis = axis;
	}

	void update() {
		int i = axis == 15 ? 0 : 1;
		int speed = getParam(3);
		int velocity = getParam(10220220);
		int direction = speed != 0 ? speed : velocity;
		int upper = hasParam(0) ? getParam(0) : Integer.MAX_VALUE;
		int lower = hasParam(1) ? getParam(1) : Integer.MIN_VALUE;
		int pos = box.position[i];
		if (direction > 0 && pos >= upper || direction < 0 && pos <= lower) {
			if (!arrived) {
				arrive(i, direction > 0 ? upper : lower, direction > 0 ? lower : upper);
			}
			return;
		}
		arrived = false;
		int accel = getParam(905071);
		if (accel != 0) {
			velocity += direction < 0 ? -accel : accel;
			int max = getParam(905072);
			if (max > 0 && velocity > max) {
				velocity = max;
			} else if (max > 0 && velocity < -max) {
				velocity = -max;
			}
			setParam(10220220, velocity);
		}
		rest += Game.toFixed(speed) + velocity;
		int move = Game.fromFixed(rest);
		rest -= Game.toFixed(move);
		pos += move;
		box.position[i] = pos;
		if (direction > 0 && pos >= upper) {
			arrive(i, upper, lower);
		} else if (direction < 0 && pos <= lower) {
			arrive(i, lower, upper);
		}
	}

	private void arrive(int i, int bound, int other) {
		int action = getParam(4);
		if (action == 7) {
			box.position[i] = other;
			report(axis, 7);
		} else if (action != 0) {
			box.position[i] = bound;
			arrived = true;
			report(axis, action);
		} else {
			box.position[i] = bound;
			setParam(3, -getParam(3));
			setParam(10220220, -getParam(10220220));
		}
	}
}
