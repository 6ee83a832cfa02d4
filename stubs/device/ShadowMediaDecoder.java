// Stand-in for the device's media decoder (a device, not rebuilt): Robolectric's ShadowMediaPlayer,
// all of its simulation kept, with what it lacks for MediaPlayerNative: a source's video size and
// tracks, timed-text sources and playback params. Registered in robolectric.properties.
package device;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.PlaybackParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaPlayer.class)
public class ShadowMediaDecoder extends ShadowMediaPlayer {
	private static final Map<DataSource, Media> MEDIA = new HashMap<>();
	private final List<TrackInfo> mTimedTextTracks = new ArrayList<>();
	private PlaybackParams mParams = new PlaybackParams().setSpeed(1.0f);

	private static class Media {
		int width;
		int height;
		List<TrackInfo> tracks = new ArrayList<>();
	}

	/**
	 * Registers a source of lengthMs with its video size and in-band tracks, each "TYPE:LANGUAGE"
	 * with TYPE video, audio or text.
	 */
	public static void addMedia(DataSource source, int lengthMs, int width, int height, String... tracks) {
		Media media = new Media();
		media.width = width;
		media.height = height;
		for (String track : tracks) {
			String[] typeAndLanguage = track.split(":", 2);
			int type = Arrays.asList("video", "audio", "text").indexOf(typeAndLanguage[0]) + 1;
			media.tracks.add(trackInfo(type, typeAndLanguage[1]));
		}
		MEDIA.put(source, media);
		addMediaInfo(source, new MediaInfo(lengthMs, 0));
	}

	private static TrackInfo trackInfo(int type, String language) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_LANGUAGE, language);
		return ReflectionHelpers.callConstructor(TrackInfo.class,
				ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
	}

	private Media media() {
		Media media = MEDIA.get(getDataSource());
		return media != null ? media : new Media();
	}

	@Implementation
	protected TrackInfo[] getTrackInfo() {
		List<TrackInfo> tracks = new ArrayList<>(media().tracks);
		tracks.addAll(mTimedTextTracks);
		return tracks.toArray(new TrackInfo[0]);
	}

	@Implementation
	protected void addTimedTextSource(String path, String mimeType) throws IOException {
		// Opening a missing file throws FileNotFoundException, as on a device.
		new FileInputStream(path).close();
		mTimedTextTracks.add(trackInfo(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "und"));
	}

	@Override
	@Implementation
	protected int getVideoWidth() {
		return media().width;
	}

	@Override
	@Implementation
	protected int getVideoHeight() {
		return media().height;
	}

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return mParams;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		mParams = params;
	}
}
