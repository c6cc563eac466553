// Stand-in for the phone's media player: plays a MIDI sequence in real time on a sequencer of its
// own, sent to the default synthesizer where one opens, and reports what it does to its listeners.
package javax.microedition.media;

import java.util.Vector;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

final class MidiPlayer implements Player, MetaEventListener {
	private static final int REALIZED = 200, PREFETCHED = 300, END_OF_TRACK = 47;

	private final Sequence sequence;
	private final Vector listeners = new Vector();
	private Sequencer sequencer;
	private Synthesizer synthesizer;
	private int state = REALIZED;

	MidiPlayer(Sequence sequence) {
		this.sequence = sequence;
	}

	public synchronized void start() throws MediaException {
		if (state == STARTED) {
			return;
		}
		try {
			if (sequencer == null) {
				sequencer = MidiSystem.getSequencer(false);
				sequencer.open();
				sequencer.setSequence(sequence);
				sequencer.addMetaEventListener(this);
				try {
					synthesizer = MidiSystem.getSynthesizer();
					synthesizer.open();
					sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
				} catch (Exception noSynthesizer) {
					synthesizer = null;
				}
			}
			sequencer.start();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = STARTED;
		report(PlayerListener.STARTED);
	}

	public void stop() {
		synchronized (this) {
			if (state != STARTED) {
				return;
			}
			sequencer.stop();
			state = PREFETCHED;
		}
		report(PlayerListener.STOPPED);
	}

	public synchronized void deallocate() {
		if (sequencer != null) {
			sequencer.close();
			sequencer = null;
		}
		if (synthesizer != null) {
			synthesizer.close();
			synthesizer = null;
		}
		state = REALIZED;
	}

	public synchronized int getState() {
		return state;
	}

	public void addPlayerListener(PlayerListener playerListener) {
		listeners.addElement(playerListener);
	}

	// Called on the sequencer's thread; the listeners hear of it on a thread of their own, since
	// they may deallocate the sequencer.
	public void meta(MetaMessage message) {
		if (message.getType() != END_OF_TRACK) {
			return;
		}
		synchronized (this) {
			if (state != STARTED) {
				return;
			}
			sequencer.setTickPosition(0);
			state = PREFETCHED;
		}
		new Thread() {
			public void run() {
				report(PlayerListener.END_OF_MEDIA);
			}
		}.start();
	}

	private void report(String event) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
		}
	}
}
