/*
 * Holds a playlist as an immutable value, and two mutable helpers that produce one.
 * PlaylistBuilder gathers tracks from parallel arrays. PlaylistFile reads and writes the same
 * fields to an app-private file in a fixed binary layout. Each helper keeps a volatile state that
 * another thread can set to CANCELLED; work then stops between tracks, which leaves a read partial
 * and makes a build return null.
 */
package com.solvevik.KimLoaiza;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of audio tracks, with its id, name, author, version, language and cover image.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final String author;
	public final int version;
	public final String language;
	public final String coverImage;
	public final List<Track> tracks;

	/**
	 * One track: its file, title, description and type.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Takes the fields as the file holds them, so after a cancelled read the playlist gets only
	 * the tracks read so far.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.id, file.name, file.author, file.version, file.language, file.coverImage, file.tracks);
	}

	private Playlist(String id, String name, String author, int version, String language,
			String coverImage, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.author = author;
		this.version = version;
		this.language = language;
		this.coverImage = coverImage;
		// The list is copied before it is wrapped, so later changes to the builder's or file's
		// list don't reach this playlist, and callers can't change its tracks.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * A playlist as it is stored in the app's files, with the time it was written. Reading checks
	 * for a cancel between tracks.
	 */
	public static class PlaylistFile {
		private static final int FORMAT_VERSION = 1;

		public enum WriteState { IDLE, READING, WRITING, COMPLETE, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel set from another thread is seen by the checks inside read.
		 */
		public volatile WriteState state = WriteState.IDLE;
		/**
		 * Milliseconds since the epoch, set when write last ran or taken from the file by read.
		 */
		public long timestamp;
		String id;
		String name;
		String author;
		int version;
		String language;
		String coverImage;
		List<Track> tracks = new ArrayList<>();

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			author = playlist.author;
			version = playlist.version;
			language = playlist.language;
			coverImage = playlist.coverImage;
			// Shares the immutable Track objects; only the list itself is new.
			tracks.addAll(playlist.tracks);
		}

		boolean isCancelled() {
			return state == WriteState.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when the app has no such file
		 */
		void read(Context context, String filename) throws IOException {
			// If opening the file fails, state is not yet READING, so the catch below rethrows
			// without marking FAILED.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)))) {
				state = WriteState.READING;
				// Any other format number is rejected before a field changes.
				if (in.readInt() != FORMAT_VERSION) {
					throw new IOException("Unknown playlist format: " + filename);
				}
				timestamp = in.readLong();
				id = readString(in);
				name = readString(in);
				author = readString(in);
				version = in.readInt();
				language = readString(in);
				coverImage = readString(in);
				tracks.clear();
				// The track count comes from the file, and a count of zero or less reads no
				// tracks. A cancel seen before a track returns with state CANCELLED and the tracks
				// read so far.
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						return;
					}
					// Java evaluates arguments left to right, so the four strings are read in the
					// order write puts them: file, title, description, type.
					tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
				// Checked again because a cancel can arrive while the last track is read.
				if (!isCancelled()) {
					state = WriteState.COMPLETE;
				}
			}
			catch (IOException e) {
				// Only a read in progress becomes FAILED; a CANCELLED state set meanwhile is kept.
				if (state == WriteState.READING) {
					state = WriteState.FAILED;
				}
				throw e;
			}
		}

		/**
		 * The field order must match read exactly. The caller owns and closes the stream, and
		 * state is left unchanged.
		 */
		void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeInt(FORMAT_VERSION);
			out.writeLong(timestamp);
			writeString(out, id);
			writeString(out, name);
			writeString(out, author);
			out.writeInt(version);
			writeString(out, language);
			writeString(out, coverImage);
			out.writeInt(tracks.size());
			for (Track track : tracks) {
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		/**
		 * Each string is a presence flag followed, when present, by writeUTF's two-byte length and
		 * modified UTF-8 bytes: null takes 1 byte and "ab" takes 1 + 2 + 2 = 5. writeUTF throws
		 * UTFDataFormatException when the encoded form exceeds 65535 bytes.
		 */
		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist from its tracks; a cancel stops it between tracks.
	 */
	public static class PlaylistBuilder {
		public enum BuildState { PENDING, BUILDING, COMPLETE, CANCELLED }

		public volatile BuildState state = BuildState.PENDING;
		private final String id;
		private final String name;
		String author;
		int version;
		String language;
		String coverImage;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file; a title, description or type that its array lacks is empty.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// A builder cancelled before the call stays CANCELLED and adds nothing.
			if (!isCancelled()) {
				state = BuildState.BUILDING;
			}
			// The cancel check runs before each track. files must not be null, since its length
			// sets the count.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
			}
			return this;
		}

		private static String item(String[] array, int i) {
			// For files of length 3 and titles {"A"}, the tracks get the titles "A", "" and "".
			return array != null && i < array.length ? array[i] : "";
		}

		/**
		 * @return the playlist, or null when the build was cancelled
		 */
		Playlist build() {
			// Returns null rather than a partial playlist; otherwise the playlist copies the
			// tracks, so a later addTracks doesn't change it.
			if (isCancelled()) {
				return null;
			}
			state = BuildState.COMPLETE;
			return new Playlist(id, name, author, version, language, coverImage, tracks);
		}

		void cancel() {
			state = BuildState.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}
	}
}
