// An interface to be implemented by Screen classes
// Declares common methods so that we don't have to get specific
public interface Screen {
	/**
	 * Implemented by canvases and forms; getLastMode reports the mode a screen asks to move to.
	 */
	public void updateTimer(long elapsedMillis, boolean firstSlice);
	public void refresh();
	public void releaseResources();
	public byte getLastMode();
	public byte getPageIndex();
	public byte getMode();
	public void markShown();
	public boolean isShown();
	public void onLayout(int elapsedMillis);
	public void onHide();
}
