package qualetec.universalmediaplayer;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.Surface;

/**
 * The player that the game drives. Volume is 0–100, times are in milliseconds and track ids are
 * positions in the full track list.
 */
public interface MediaPlayerBase {

	interface OnEventListener {
		void onEventListener(MediaPlayerEvents event);
	}

	void setVideoSurface(Surface surface);

	void setDataSource(Uri path, boolean isLocal);

	void setDataSource(AssetFileDescriptor assetFile);

	boolean play();

	void pause();

	void stop();

	void release();

	long duration();

	void setVolume(int volume);

	int getVolume();

	int getAudioTracksLength();

	int getAudioTrackId(int index);

	String getAudioTrackName(int index);

	int getAudioTrack();

	void setAudioTrack(int trackId);

	int getSpuTracksLength();

	int getSpuTrackId(int index);

	String getSpuTrackName(int index);

	int getSpuTrack();

	void setSpuTrack(int trackId);

	boolean setSubtitleFile(String path);

	void setTime(long value);

	long getTime();

	void setPosition(float value);

	float getPosition();

	boolean isPlaying();

	boolean isReady();

	boolean isSeekable();

	boolean isReleased();

	void setPlaybackRate(float rate);

	float getPlaybackRate();

	int getVideoWidth();

	int getVideoHeight();

	float getBufferingPercentage();

	void setOnEventListener(OnEventListener onEventListener);

	/** Called by the game every frame; sends PositionChanged and TimeChanged as playback moves. */
	void onUpdate();
}
