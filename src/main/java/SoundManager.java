/*
 * Plays sound effects one at a time. The constructor creates one Player for each listed resource
 * whose content type the device reports as supported, and registers this object as its listener.
 * playSound starts a player by its index in soundFiles. pendingSound works as a busy flag:
 * requests made while it is set are dropped until playerUpdate sees a stop or end event and resets
 * it to -1.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class SoundManager implements PlayerListener

{
/**
 * -1 means idle; any other value is the index of a sound that was started and has not yet been
 * reported finished.
 */
private byte pendingSound = -1;

public static String[] supportedContentTypes;

/**
 * The array index is the sound id passed to playSound. Null slots get no player, so for example
 * playSound(1) only resets pendingSound to -1.
 */
private static final String[] soundFiles = 	{
	
	"/1note.mid",
	null,
		null,
								null,
	"/sound_data_enemy_died.mid",
		null,null,
	null,
	"/sound_data_collect.mid",
	"/sound_data_special.mid",
	"/sound_data_aragorn_died.mid",null,
	"/sound_data_jump.mid",
	null,
	"/sound_data_win_level.mid",
	"/splash.mid"
	
	};

private static Player[] players=new Player[soundFiles.length];
//There is no way to know which format media player would support
public SoundManager(MIDlet m){

int i;

supportedContentTypes = Manager.getSupportedContentTypes(null);
System.out.println("Supported Audio Content types are :");
for ( i=0; i < supportedContentTypes.length; i++ ) System.out.print( supportedContentTypes[i] + ": ");

// Each slot has its own try, so one failure leaves only that slot without a player.
for(i=0;i<players.length; i++){
//check if this sound is supported
	if(soundFiles[i]!=null)	{
try{
String contentType=contentTypeFor(soundFiles[i]);
		if(isContentTypeSupported(contentType))	{
			players[i]=Manager.createPlayer( m.getClass().getResourceAsStream( soundFiles[i]),contentType);
			players[i].addPlayerListener(this);
		}
}catch(Exception ex){ex.printStackTrace();}
		}
	}



}

private static String contentTypeFor(String fileName){

String extension;
// The type is chosen from the last three characters alone, so "/splash.mid" gives "mid" and then
// "audio/midi".
extension = fileName.substring(fileName.length()-3);
	if (extension.compareTo("mid")==0){
		return "audio/midi";
	}
	if (extension.compareTo("mp3")==0){
		return "audio/mp3";
	}
	if (extension.compareTo("wav")==0){
		return "audio/wav";
	}
	return null;
}

/**
 * This is an exact string match against the list fetched in the constructor, so the constructor
 * must run before any lookup.
 */
private static boolean isContentTypeSupported(String type){
int i;
	for ( i=0; i < supportedContentTypes.length; i++ ){
	
		if(supportedContentTypes[i].compareTo(type)==0)
			return true;
		
	}
	return false;
}


public void playSound(byte sound){

	if (!Rotk.soundEnabled) return;
	
	System.out.println("playSound "+sound);
	if(pendingSound==-1)	{
		pendingSound=sound;
		startPendingSound();
	}
}

private void startPendingSound(){

	switch(pendingSound)	{
	
	
	default:
		// If the player has already started, pendingSound stays set and is cleared only by that
		// player's next stop or end event.
		if(players[pendingSound]==null)	{
			pendingSound=-1;
		}else if(players[pendingSound].getState()==Player.STARTED)		{
	
			//  already playing, do nothing
		} else	{
			// Start the music
			
			try	{
				players[pendingSound].start();
			} catch(Exception e) {
				// No event follows a failed start, so pending is cleared here.
				pendingSound=-1;
				e.printStackTrace();
			}		
		}
		
		break;
	
	}
}

public void stopAll(){
for(int i=0;i<players.length; i++){
	if (players[i]!=null){
		try {players[i].stop();}catch(Exception ex){
		ex.printStackTrace();
		}
	}
}

}

public void stopQuietly()	{
	try	{
		stopAll();
	} catch(Exception e){}
}

public void playerUpdate(Player player, String event, Object eventData){
System.out.println("player update called; event: "+event);
	if
		((event == PlayerListener.STOPPED) || 
		(event == PlayerListener.END_OF_MEDIA) || 
		(event == PlayerListener.CLOSED) || 
		(event == PlayerListener.STOPPED_AT_TIME) ||
		(event == PlayerListener.DEVICE_UNAVAILABLE)){
		
		try{
		System.out.println("player deallocated becuase of :"+event);
		// Deallocating releases the player's media resources, and a later start acquires them
		// again.
		player.deallocate();
		pendingSound=-1;
		
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
}
}
