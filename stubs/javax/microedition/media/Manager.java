// Stand-in for the phone's MMAPI (JSR 135) Manager: it plays standard MIDI files through
// javax.sound.midi. It takes the place of microemu's class on the class path.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager {
	private static final String MIDI = "audio/midi";

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] {MIDI};
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (!MIDI.equals(type)) {
			throw new MediaException("unsupported type " + type);
		}
		try {
			return new MidiPlayer(MidiSystem.getSequence(stream));
		} catch (InvalidMidiDataException e) {
			throw new MediaException(e.getMessage());
		}
	}
}
