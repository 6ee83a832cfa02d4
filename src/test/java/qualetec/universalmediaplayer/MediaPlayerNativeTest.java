/*
 * Drives MediaPlayerNative against ShadowMediaDecoder and checks both the events the player sends
 * and the decoder's own state. setUp registers a 120-second 640x360 movie whose tracks sit at
 * full-list positions 0 to 3 (video, English audio, English text, French audio), and every test
 * collects the player's events into one list. The main looper is moved on by idleFor to let
 * prepares, seeks and the end of playback happen. mediaPlayer() and decoder() read the player's
 * private mMediaPlayer so that tests can check the decoder directly.
 */
package qualetec.universalmediaplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;
import static qualetec.universalmediaplayer.MediaPlayerEvents.*;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import device.ShadowMediaDecoder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNativeTest {
	private static final Uri MOVIE = Uri.parse("file:///sdcard/movie.mp4");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<MediaPlayerEvents> events = new ArrayList<>();
	private MediaPlayerNative player;

	@Before
	public void setUp() {
		// Registered again before each test; the same source simply replaces the earlier entry.
		ShadowMediaDecoder.addMedia(toDataSource(context, MOVIE), 120000, 640, 360,
				"video:und", "audio:en", "text:en", "audio:fr");
		player = new MediaPlayerNative(context);
		player.setOnEventListener(events::add);
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void playMovie() {
		player.setDataSource(MOVIE, true);
		player.play();
		// Runs the work already due, which completes the prepare that play() started and brings
		// the Playing event.
		idleFor(0);
	}

	private MediaPlayer mediaPlayer() {
		return ReflectionHelpers.getField(player, "mMediaPlayer");
	}

	private ShadowMediaDecoder decoder() {
		return Shadow.extract(mediaPlayer());
	}

	@Test
	public void playsAUriSourceOncePrepared() {
		player.setDataSource(MOVIE, true);
		player.play();
		// Until the main looper runs, play() has only sent Opening and the player is not ready.
		assertEquals(asList(Opening), events);
		assertFalse(player.isReady());

		idleFor(0);
		assertEquals(asList(Opening, Playing), events);
		assertTrue(player.isReady());
		assertTrue(player.isPlaying());
		assertTrue(decoder().isReallyPlaying());
		assertEquals(120000, player.duration());
		assertEquals(640, player.getVideoWidth());
		assertEquals(360, player.getVideoHeight());
	}

	@Test
	public void playsAnAssetFileDescriptor() throws IOException {
		File file = folder.newFile("intro.mp4");
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1000);
		ShadowMediaDecoder.addMedia(toDataSource(asset.getFileDescriptor(), 0, 1000), 5000, 320, 240);

		player.setDataSource(asset);
		player.play();
		idleFor(0);
		assertEquals(asList(Opening, Playing), events);
		assertEquals(5000, player.duration());
		assertEquals(320, player.getVideoWidth());
	}

	@Test
	public void pausesResumesStopsAndReleases() {
		playMovie();
		player.pause();
		assertFalse(player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.PAUSED, decoder().getState());
		player.play();
		assertTrue(decoder().isReallyPlaying());

		player.stop();
		assertFalse(player.isReady());
		assertEquals(ShadowMediaPlayer.State.IDLE, decoder().getState());
		playMovie();
		// stop() sends the source back to IDLE, so playing again opens and prepares it once more.
		assertEquals(asList(Opening, Playing, Paused, Playing, Stopped, Opening, Playing), events);
		assertTrue(decoder().isReallyPlaying());

		player.release();
		assertTrue(player.isReleased());
		assertEquals(ShadowMediaPlayer.State.END, decoder().getState());
	}

	@Test
	public void seeksAndSendsPositionEventsPast265Ms() {
		playMovie();
		player.setTime(30000);
		idleFor(0);
		assertEquals(30000, player.getTime());
		player.setPosition(0.5f);
		idleFor(0);
		assertEquals(60000, player.getTime());
		assertEquals(0.5f, player.getPosition(), 0.001f);

		events.clear();
		idleFor(200);
		player.onUpdate();
		assertEquals(asList(PositionChanged, TimeChanged), events);
		events.clear();
		idleFor(200);
		player.onUpdate();
		assertEquals(asList(), events);
		idleFor(100);
		player.onUpdate();
		assertEquals(asList(PositionChanged, TimeChanged), events);

		events.clear();
		player.setTime(10000);
		idleFor(0);
		player.onUpdate();
		assertEquals(asList(PositionChanged, TimeChanged), events);
	}

	@Test
	public void setsTheVolume() {
		player.setVolume(75);
		assertEquals(75, player.getVolume());
		// Volume 75 on the 0–100 scale reaches the decoder as 0.75.
		assertEquals(0.75f, decoder().getLeftVolume(), 0.0001f);
		// 53 checks that getVolume returns the same whole number, though 0.53 has no exact float
		// value.
		player.setVolume(53);
		assertEquals(53, player.getVolume());
	}

	@Test
	public void appliesThePlaybackRateBeforeAndAfterPreparing() {
		// Set before any source exists; the test expects the rate to reach the decoder once the
		// movie is prepared.
		player.setPlaybackRate(1.5f);
		assertEquals(1.5f, player.getPlaybackRate(), 0.0001f);
		playMovie();
		assertEquals(1.5f, mediaPlayer().getPlaybackParams().getSpeed(), 0.0001f);
		player.setPlaybackRate(2.0f);
		assertEquals(2.0f, mediaPlayer().getPlaybackParams().getSpeed(), 0.0001f);
		assertEquals(2.0f, player.getPlaybackRate(), 0.0001f);
	}

	@Test
	public void mapsAudioTracksToFullListIds() {
		// Before any source there are no audio tracks and the selected track is -1.
		assertEquals(0, player.getAudioTracksLength());
		assertEquals(-1, player.getAudioTrack());
		playMovie();
		assertEquals(2, player.getAudioTracksLength());
		// Ids are positions in the full list: English audio is at 1 and French audio at 3, and the
		// first audio track is selected.
		assertEquals(1, player.getAudioTrackId(0));
		assertEquals(3, player.getAudioTrackId(1));
		assertEquals(4, player.getAudioTrackId(2));
		assertEquals("fr", player.getAudioTrackName(1));
		assertEquals(1, player.getAudioTrack());
		player.setAudioTrack(3);
		assertEquals(3, player.getAudioTrack());
		// There is no track 4 in the movie, so the selection stays at 3.
		player.setAudioTrack(4);
		assertEquals(3, player.getAudioTrack());
	}

	@Test
	public void mapsSubtitleTracksAndAddsSubtitleFiles() throws IOException {
		playMovie();
		assertEquals(1, player.getSpuTracksLength());
		// The English text track sits at position 2 and is selected.
		assertEquals(2, player.getSpuTrackId(0));
		assertEquals("en", player.getSpuTrackName(0));
		assertEquals(2, player.getSpuTrack());

		// A subtitle file that opens is appended after the four in-band tracks and gets id 4; a
		// missing file returns false and adds no track, which leaves two subtitle tracks.
		assertTrue(player.setSubtitleFile(folder.newFile("movie.srt").getPath()));
		assertFalse(player.setSubtitleFile(new File(folder.getRoot(), "missing.srt").getPath()));
		assertEquals(2, player.getSpuTracksLength());
		assertEquals(4, player.getSpuTrackId(1));
		player.setSpuTrack(4);
		assertEquals(4, player.getSpuTrack());
	}

	@Test
	public void reportsBufferingEndAndErrors() {
		playMovie();
		MediaPlayer.OnBufferingUpdateListener buffering =
				ReflectionHelpers.getField(mediaPlayer(), "mOnBufferingUpdateListener");
		// The buffering listener is called directly with 40 percent; the player keeps that figure
		// and sends Buffering.
		buffering.onBufferingUpdate(mediaPlayer(), 40);
		assertEquals(40f, player.getBufferingPercentage(), 0f);
		// 120000 ms of looper time plays the whole movie, which ends with EndReached.
		idleFor(120000);
		assertEquals(asList(Opening, Playing, Buffering, EndReached), events);

		events.clear();
		// Error (-38, 0) brings only EndReached, while error (1, -1004) brings EncounteredError
		// and then EndReached.
		decoder().invokeErrorListener(-38, 0);
		assertEquals(asList(EndReached), events);
		decoder().invokeErrorListener(1, -1004);
		assertEquals(asList(EndReached, EncounteredError, EndReached), events);
	}

	@Test
	public void unopenableSourcesAreLoggedAndEarlyCallsIgnored() throws IOException {
		Uri gone = Uri.parse("file:///sdcard/gone.mp4");
		// setDataSource will throw for this source; the player logs a line with "path error" under
		// tag Unity, sends EncounteredError, and play() then returns false.
		ShadowMediaPlayer.addException(toDataSource(context, gone), new IOException("gone"));
		player.setDataSource(gone, true);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains("path error")));
		assertFalse(player.play());
		AssetFileDescriptor broken = new AssetFileDescriptor(
				ParcelFileDescriptor.open(folder.newFile("broken.mp4"), ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
		ShadowMediaPlayer.addException(toDataSource(broken.getFileDescriptor(), 0, 10), new IOException("broken"));
		player.setDataSource(broken);
		assertFalse(player.play());
		assertEquals(asList(EncounteredError, EncounteredError), events);

		player.setDataSource(MOVIE, true);
		// Before the prepare, setTime and setPosition leave the time at 0 and an error sends no
		// event; play() still prepares and plays from 0.
		player.setTime(5000);
		player.setPosition(0.5f);
		decoder().invokeErrorListener(1, 0);
		assertEquals(0, player.getTime());
		player.play();
		idleFor(0);
		assertEquals(0, player.getTime());
		assertEquals(asList(EncounteredError, EncounteredError, Opening, Playing), events);
	}
}
