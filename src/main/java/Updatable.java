/**
 * The callbacks that a Box's listener receives from the engine while the box is updated.
 */
public interface Updatable {

	/** The box's lifetime ran out, or it left its limits; it has been removed. */
	void onItemEnd(Box box);

	/** Called on every update of a box that has a listener. */
	boolean onItemUpdate(Box box);

	/**
	 * An effect of the box reached one of its bounds. axis is 15 for x and 16 for y; event is
	 * the effect's end action (param 4): 7 wraps, 9 and 10 stop.
	 */
	boolean onItemBound(Box box, int axis, int event);

	/** An event scheduled with Box.schedule is due. */
	void onItemEvent(Box box, int event);

	/** The box's sprite moved on to the next sprite of its chain, or ended. */
	void onEnterState(Box box);
}
