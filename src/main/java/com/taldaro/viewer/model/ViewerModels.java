/*
 * Data holders the viewer passes around: playlists and their snapshots, video items and playback
 * state, spans, choice lists, toggles, a source path, a label and audio state. VideoPlayback can
 * be written to an Android Bundle and rebuilt from one with the same keys. AudioState is filled
 * either from an AudioPlayer or from its meta, track and queue. Fields are public and mutable, and
 * constructors fill in defaults for whatever they do not take.
 */
package com.taldaro.viewer.model;

import android.os.Bundle;

import com.taldaro.viewer.item.VideoObject;
import com.taldaro.viewer.video.VideoSet;
import com.taldaro.viewer.view.audio.AudioMeta;
import com.taldaro.viewer.view.audio.AudioPlayer;
import com.taldaro.viewer.view.audio.AudioQueue;
import com.taldaro.viewer.view.audio.AudioTrack;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class ViewerModels {
	public static class Playlist {
		public String name;
		public boolean enabled;
		public long startTime;
		public long endTime;
		public ArrayList<LObject> objects;
		public ArrayList<VideoSet> videos;

		/**
		 * This form leaves objects and videos null, so toSnapshot then passes nulls on.
		 */
		public Playlist(String name, boolean enabled) {
			this.name = name;
			this.enabled = enabled;
		}

		/**
		 * The same list references are passed, so the Snapshot and this Playlist share their
		 * objects and videos lists; startTime and endTime are not carried over.
		 */
		public Snapshot toSnapshot() {
			return new Snapshot(name, enabled, objects, videos);
		}

		public Playlist(String name, boolean enabled, ArrayList<LObject> videoObjects, ArrayList<VideoSet> videos) {
			this.name = name;
			this.enabled = enabled;
			this.objects = videoObjects;
			this.videos = videos;
		}
	}

	public static class Snapshot {
		public String name;
		public boolean enabled;
		public ArrayList<LObject> objects;
		public ArrayList<VideoSet> videos;

		public Snapshot(String name, boolean enabled) {
			this.name = name;
			this.enabled = enabled;
		}

		public Snapshot(String name, boolean enabled, ArrayList<LObject> videoObjects, ArrayList<VideoSet> videos) {
			this.name = name;
			this.enabled = enabled;
			this.objects = videoObjects;
			this.videos = videos;
		}
	}

	/**
	 * Position -1 means no position is set. Constructors that take a path always start as playing
	 * and animated; the boolean argument only sets autoPlay.
	 */
	public static class VideoItem {
		public String path;
		public ArrayList<VideoSet> videos;
		public int type;
		public long position;
		public long duration;
		public boolean playing;
		public boolean animate;
		public boolean autoPlay = false;

		public VideoItem(String path, int type, boolean autoPlay) {
			this.path = path;
			this.type = type;
			this.position = -1;
			this.playing = true;
			this.animate = true;
			this.autoPlay = autoPlay;
		}

		public VideoItem(String path, ArrayList<VideoSet> videos, int type, boolean autoPlay) {
			this.path = path;
			this.type = type;
			this.videos = videos;
			this.position = -1;
			this.playing = true;
			this.animate = true;
			this.autoPlay = autoPlay;
		}

		/**
		 * Copies state from a VideoObject, casting position and duration to int before storing
		 * them; animate is false here, unlike the path constructors, and videos stays null.
		 */
		public VideoItem(VideoObject video) {
			this.path = video.path;
			this.type = video.type;
			this.position = (int)video.position;
			this.duration = (int)video.duration;
			this.playing = video.playing;
			this.animate = false;
			this.autoPlay = video.autoPlay;
		}
	}

	public static class VideoPlayback {
		public String path;
		public ArrayList<VideoSet> videos;
		public int type;
		public long position;
		public long duration;
		public boolean playing;
		public boolean animate;
		public boolean autoPlay;

		public VideoPlayback(String path, int type, boolean autoPlay) {
			this.path = path;
			this.type = type;
			this.position = -1;
			this.playing = true;
			this.animate = true;
			this.autoPlay = autoPlay;
		}

		public VideoPlayback(String path, ArrayList<VideoSet> videos, int type, boolean autoPlay) {
			this.path = path;
			this.videos = videos;
			this.type = type;
			this.position = -1;
			this.playing = true;
			this.animate = true;
			this.autoPlay = autoPlay;
		}

		/**
		 * Unlike the matching VideoItem constructor, this one does not copy autoPlay, so it stays
		 * false; videos stays null.
		 */
		public VideoPlayback(VideoObject video) {
			this.path = video.path;
			this.type = video.type;
			this.position = (int)video.position;
			this.duration = (int)video.duration;
			this.playing = video.playing;
			this.animate = false;
		}

		/**
		 * Writes the position argument rather than the field. videos and autoPlay are not written,
		 * so a copy rebuilt through the Bundle constructor has videos null and autoPlay false. The
		 * keys here must match the ones that constructor reads.
		 */
		public Bundle toBundle(long position) {

			Bundle bundle = new Bundle();
			bundle.putString("path", path);
			bundle.putInt("type", type);
			bundle.putLong("position", position);
			bundle.putLong("duration", duration);
			bundle.putBoolean("isPlaying", playing);
			bundle.putBoolean("animate", animate);
			return bundle;
		}

		/**
		 * Any key missing from the bundle falls back to the Bundle default: null for path, 0 for
		 * numbers, false for flags.
		 */
		public VideoPlayback(Bundle bundle) {
			path = bundle.getString("path");
			type = bundle.getInt("type");
			position = bundle.getLong("position");
			duration = bundle.getLong("duration");
			playing = bundle.getBoolean("isPlaying");
			animate = bundle.getBoolean("animate");
		}
	}

	public static class Placeholder {}
	public static class Span {
		/**
		 * repeat is true only when the three-argument constructor is given true; ReadDialogs posts
		 * Span(0, -1).
		 */
		public boolean repeat = false;
		public int start;
		public int end;

		public Span(int start, int end) {
			this.start = start;
			this.end = end;
			this.repeat = false;
		}

		public Span(int start, int end, boolean isRepeat) {
			this.start = start;
			this.end = end;
			this.repeat = isRepeat;
		}
	}

	public static class Choices {
		public String[] items;
		public boolean flag;

		/**
		 * Choices always sets flag to false; ChoiceSet is the form that can set it.
		 */
		public Choices(String[] items) {
			this.items = items;
			this.flag = false;
		}
	}
	public static class ChoiceSet {
		public String[] items;
		public boolean flag;
		public ChoiceSet(String[] items) {
			this.items = items;
			this.flag = false;
		}
		public ChoiceSet(String[] items, boolean flag) {
			this.items = items;
			this.flag = flag;
		}
	}

	public static class Toggle {
		public boolean enabled = true;
		public Toggle(boolean enabled) {
			this.enabled = enabled;
		}
		/**
		 * The no-argument form is enabled.
		 */
		public Toggle() {
			this.enabled = true;
		}
	}

	public static class Flag {
		public boolean enabled = true;
		public Flag(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public static class Source {
		public String path;
		public Source(String path) {
			this.path = path;
		}
	}

	public static class Label {
		public String text;
		public Label(String text) {
			this.text = text;
		}
	}
	public static class Spacer {}
	public static class Blank {}
	public static class AudioState {
		public AudioTrack track;
		public AudioQueue queue;
		public int mode;
		public boolean loop = true;
		public boolean shuffle = true;
		public String title;
		public long length;
		public float volume;
		public AudioState(AudioPlayer player) {
			// The delegated constructor sets mode to 2, and this line then replaces it with the
			// player's mode; the assignment only works because it runs after this(...).
			this(player.getMeta(), player.getTrack(), player.getQueue());
			this.mode = player.mode;
		}
		/**
		 * meta is the AudioMeta source and must not be null; its fields are copied one by one.
		 */
		public AudioState(AudioMeta meta, AudioTrack track, AudioQueue queue) {
			// When built straight from meta, mode stays 2. The loop and shuffle initializers are
			// always overwritten from meta.
			this.mode = 2;
			this.title = meta.title;
			this.length = meta.length;
			this.volume = meta.volume;
			this.loop = meta.loop;
			this.shuffle = meta.shuffle;
			this.track = track;
			this.queue = queue;
		}
	}
}
