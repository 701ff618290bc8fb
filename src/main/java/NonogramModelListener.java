/** Listener interface for <i>Nonogram</i> model changes.
 *  <p>
 *  The interface implementation classes gets notified when the state for an arbitrary field
 *  or the whole board changes.
 *  The notification includes a <i>finished</i> flag indication the whether the puzzle is finished.
 */
public interface NonogramModelListener {
	/** Called when the whole board changed. */
	public void boardChanged();
	/** Called when the field at (x,y) changed its state. */
	public void boardChanged(int x, int y);
	/** Called when the board state changes when the puzzle is finished. 
	 *  @param ok true isdicates the puzzle is solved, false indicates an error. */
	public void finished(boolean ok);
}
