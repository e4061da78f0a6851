/*
 * Plays sound resources through MMAPI players cached by resource name. play loads, realizes and
 * prefetches a player on first use, then starts it unless sound is muted or the player is closed
 * or already started. stopAll stops every player. releaseAll also deallocates and closes them,
 * then drops the cache so the next play creates new players.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	/**
	 * While muted, play does nothing; setMuted(true) stops every player. Callers pass the
	 * opposite of the sound setting, e.g. setMuted(false) before playing with sound on.
	 */
	private static boolean muted = true;
	private static Hashtable players = new Hashtable();

	public static void releaseAll() {
		stopAll();
		Enumeration enumeration = players.elements();
		while (enumeration.hasMoreElements()) {
			Player player = (Player) enumeration.nextElement();
			player.deallocate();
			player.close();
		}
		players = new Hashtable();
		System.gc();
	}

	public static void play(String resource, String type, boolean loop) {
		if (muted) {
			return;
		}
		loadPlayer(resource, type);
		// When loading fails no entry is cached, so p is null and the sound is skipped; the next
		// play tries to load it again.
		Player p = (Player) players.get(resource);
		// A closed or an already started player is not started.
		if (p == null || p.getState() == Player.CLOSED) {
			return;
		}
		if (p.getState() == Player.STARTED) {
			return;
		}
		// A count of -1 loops without end, and 1 plays once.
		p.setLoopCount(loop ? -1 : 1);
		try {
			p.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopAll() {
		try {
			Enumeration e = players.elements();
			while (e.hasMoreElements()) {
				Player p = (Player) e.nextElement();
				if (p.getState() != Player.CLOSED) {
					p.stop();
					System.gc();
				}
			}
		} catch (Exception e) {
		}
	}

	public static void setMuted(boolean value) {
		// Only switching to muted stops players; unmuting starts nothing until the next play.
		if (muted == value) {
			return;
		}
		muted = value;
		if (muted) {
			stopAll();
		}
	}

	private static void loadPlayer(String resource, String type) {
		Player player = (Player) players.get(resource);
		if (player == null) {
			ByteArrayInputStream inStream = null;
			try {
				inStream = new ByteArrayInputStream(RecordStoreUtil.loadResource("/" + resource, false));
				player = Manager.createPlayer(inStream, type);
				players.put(resource, player);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					inStream.close();	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try {
			player.realize();
			// The player is prefetched only from the realized state.
			if (player.getState() == Player.REALIZED) {
				player.prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
