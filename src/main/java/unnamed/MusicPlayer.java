/*
 * Plays MIDI resources through a MIDP Player, keeping at most one open at a time. play loads and
 * starts only tracks -1, 5 and 6; for any other value it only records the number. stop, which acts
 * only while playing is true, stops and closes the player and clears it, and replay restarts
 * whatever track is recorded. Track -1 loops forever, while 5 and 6 play once.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
	// Струкрута класса
	public InputStream stream;
	public Player player  = null;
	public String resourcePath = "/ru/IceHill/Fighting/res/";
	
	// Музыка играет?
	public boolean playing = false;
	public int track = 0;
	
	// Загрузить и подготовить к проигрыванию
	private void loadTrack(int track) {	
		// Load failures are swallowed. After play's stop the player stays null, which play checks.
		try {
			if ( stream!=null ) stream.close();
			if ( track==-1 ) {
				// Only tracks -1, 5 and 6 set a stream; any other value reuses the previous,
				// closed stream, which play() never passes here.
				stream = this.getClass().getResourceAsStream(resourcePath+"Marine.mid");
			}
			else if ( track==5 ) {
				stream = this.getClass().getResourceAsStream(resourcePath+"Victory.mid");
			}
			else if ( track==6 ) {
				stream = this.getClass().getResourceAsStream(resourcePath+"Death.mid");
			}
			
			// Создать плеер
			this.player  = Manager.createPlayer(stream, "audio/midi");
			// Prefetching acquires media resources so start begins with less delay.
			player.prefetch();
			
			// Зацикливаем воспроизведение
			if( track<5 ) this.player.setLoopCount(-1);  
			else          this.player.setLoopCount(1);
			
			// Установить текущим
			this.track = track;
		} catch (IOException e) {
		} catch (MediaException e) {	
		}
	}
	
	
	// Запуск мелодию
	public final void play(int track) {
		if ( track==-1 || track==5 || track==6 ) {
			if (player!=null) this.stop();
			this.loadTrack(track);
			// Null here means loading threw before a player was created.
			if (player==null) return;
			try {	
				// Rewinds so a reloaded or replayed track starts from the beginning.
				player.setMediaTime(0L);
				player.start();
			} catch (MediaException e) {}
			
			playing = true;
		}
		else {
			this.track = track;
		}
	}
	public final void replay() {
		this.play(track);
	}
	
	// Остановка мелодии
	public final void stop() {
		// Guards against closing twice, since play is the only method that sets playing.
		if(!playing) return;
		playing = false;
		
		try { 
			if(player!=null) player.stop(); 
		} catch (MediaException e) {} 
		
		try {
			player.close();
		} catch ( IllegalStateException e) {}
		player = null;
	}
	
	// Звуки/Тоны
	public static void playTone(int type) {
		try {
			// Each of the four types plays the same tone: MIDI note 60 for 200 ms at volume 90.
			// Other values are silent.
			if ( type==0 ) Manager.playTone(60, 200, 90);
			else
			if ( type==1 ) Manager.playTone(60, 200, 90);
			else
			if ( type==2 ) Manager.playTone(60, 200, 90); 
			else
		    if ( type==3 ) Manager.playTone(60, 200, 90); 
		} catch(MediaException e) {
		}
	}
	
	
}
