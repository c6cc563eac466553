// Stand-in for the phone's MMAPI (JSR 135) PlayerListener, which MicroEmulator's copy lacks parts of:
// the interface with the members SoundManager and MidiPlayer use. It takes the place of microemu's
// class on the class path.
package javax.microedition.media;

public interface PlayerListener {
	public static final String STARTED = "started";
	public static final String STOPPED = "stopped";
	public static final String END_OF_MEDIA = "endOfMedia";
	public static final String CLOSED = "closed";
	public static final String STOPPED_AT_TIME = "stoppedAtTime";
	public static final String DEVICE_UNAVAILABLE = "deviceUnavailable";

	public void playerUpdate(Player player, String event, Object eventData);
}
