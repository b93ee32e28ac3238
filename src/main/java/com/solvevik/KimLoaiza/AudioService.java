package com.solvevik.KimLoaiza;

/**
 * The audio player's side of the playlists: the player itself is not part of this code, so this
 * only keeps the playlist that it was last handed.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
