package unnamed;

/**
 * Registered TimedTasks; a null entry ends the list.
 */
public final class ListenerList {
	/**
	 * Starts with no slots, so no task is registered until it is replaced.
	 */
	public Object[] items = new Object[0];
}
