// Stand-in for the phone's MMAPI (JSR 135) Player: the members SoundManager calls. It takes the
// place of microemu's interface on the class path.
package javax.microedition.media;

public interface Player {
	public static final int STARTED = 400;

	public void start() throws MediaException;
	public void stop() throws MediaException;
	public void deallocate();
	public int getState();
	public void addPlayerListener(PlayerListener playerListener);
}
