/*
 * Runs an Android MediaPlayer behind the MediaPlayerBase interface and turns its callbacks into
 * MediaPlayerEvents for a single OnEventListener. The expected order is a data source, then
 * play(), which starts asynchronous preparation. onPrepared then marks the player ready, applies
 * any stored playback rate and starts playback. stop() resets the player and the flags, so a new
 * source and another play() are needed. Seeking, sizes and track queries return defaults until
 * preparation is done, and track queries also need Jelly Bean or later. Position and time events
 * come only from onUpdate, which the host has to call repeatedly.
 */
package qualetec.universalmediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

public class MediaPlayerNative implements MediaPlayerBase,
		android.media.MediaPlayer.OnBufferingUpdateListener,
		android.media.MediaPlayer.OnPreparedListener,
		android.media.MediaPlayer.OnCompletionListener,
		android.media.MediaPlayer.OnErrorListener,
		android.media.MediaPlayer.OnSeekCompleteListener,
		android.media.MediaPlayer.OnInfoListener {
	private Context mContext;
	private MediaPlayer mMediaPlayer;
	private OnEventListener mOnEventListener;
	
	/**
	 * Holds the requested rate until preparation is done. onPrepared then applies it through
	 * setPlaybackRate.
	 */
	private float mPlaybackRate = 1.0f;
	private boolean mIsPlaying;
	/**
	 * Set only by onPrepared and cleared by stop(). Seeking, size queries and track queries depend
	 * on it.
	 */
	private boolean mIsReady;
	private boolean mIsReleased;
	/**
	 * True from the first play() until stop(). onError uses it to report errors only after
	 * playback was requested.
	 */
	private boolean mStartPlayback;
	private boolean mHasDataSource;
	private int mBufferingPercentage;
	/**
	 * Stored in the range 0.0–1.0. It starts at 0, so getVolume returns 0 until setVolume is
	 * called, whatever the player's own level is.
	 */
	private float mVolume;
	
	/**
	 * The player position, in milliseconds, at the last PositionChanged/TimeChanged report.
	 * onUpdate measures movement from this value.
	 */
	private int mLastReportedTime;
	/**
	 * -1 means the track is not resolved yet. getAudioTrack finds it lazily, and stop() sets it
	 * back to -1.
	 */
	private int mAudioTrackId = -1;
	private int mSpuTrackId = -1;

	public MediaPlayerNative(Context context) {
		mContext = context;
		mMediaPlayer = createPlayer();
	}

	/**
	 * This one object listens for all six callbacks, so every player event updates the flags of
	 * this instance.
	 */
	private MediaPlayer createPlayer() {
		MediaPlayer mp = new MediaPlayer();
		mp.setOnBufferingUpdateListener(this);
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnSeekCompleteListener(this);
		mp.setOnErrorListener(this);
		mp.setOnInfoListener(this);
		return mp;
	}

	@Override
	public void setVideoSurface(Surface surface) {
		mMediaPlayer.setSurface(surface);
	}

	@Override
	public void setDataSource(Uri path, boolean isLocal) {
		// An IOException is logged and leaves the player without a source, so play() returns false.
		try {
			mMediaPlayer.setDataSource(mContext, path);
			mHasDataSource = true;
		} catch (java.io.IOException exception) {
			Log.e("Unity", "Native player path error: " + exception.toString());
		}
	}

	@Override
	public void setDataSource(AssetFileDescriptor assetFile) {
		try {
			mMediaPlayer.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
			mHasDataSource = true;
		} catch (java.io.IOException exception) {
			Log.e("Unity", "Native player asset file descriptor error: " + exception.toString());
		}
	}
	
	@Override
	public boolean play() {
		// Without a data source it reports an error and returns false. The first call prepares the
		// player and starts nothing itself; onPrepared does. Later calls, once prepared, resume
		// playback directly.
		if (!mHasDataSource) {
			if (mOnEventListener != null) {
				mOnEventListener.onEventListener(MediaPlayerEvents.EncounteredError);
			}
			return false;
		}
		if (!mStartPlayback) {
			mStartPlayback = true;
			mMediaPlayer.prepareAsync();
			if (mOnEventListener != null) {
				mOnEventListener.onEventListener(MediaPlayerEvents.Opening);
			}
		} else if (mIsReady) {
			mIsPlaying = true;
			mMediaPlayer.start();
			if (mOnEventListener != null) {
				mOnEventListener.onEventListener(MediaPlayerEvents.Playing);
			}
		}
		
		return true;
	}

	@Override
	public void pause() {
		mIsPlaying = false;
		mMediaPlayer.pause();
		if (mOnEventListener != null) {
			mOnEventListener.onEventListener(MediaPlayerEvents.Paused);
		}
	}

	@Override
	public void stop() {
		// reset() puts the player back in its idle state. mHasDataSource is cleared so that play()
		// reports an error until a new source is set.
		if (mStartPlayback) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mHasDataSource = false;
		}
		if (mOnEventListener != null) {
			mOnEventListener.onEventListener(MediaPlayerEvents.Stopped);
		}
		
		// Clearing these flags makes the next play() prepare again and pick the new media's tracks.
		mIsPlaying = false;
		mStartPlayback = false;
		mIsReady = false;
		mAudioTrackId = -1;
		mSpuTrackId = -1;
	}

	@Override
	public void release() {
		mIsReleased = true;
		// After release the underlying player cannot be used again. isReleased lets callers detect
		// this.
		mMediaPlayer.release();
	}
	
	@Override
	public long duration() {
		// Returns the player's value in milliseconds directly, without checking mIsReady.
		return mMediaPlayer.getDuration();
	}

	@Override
	public void setVolume(int volume) {
		// Maps 0–100 to 0.0–1.0, for example 75 becomes 0.75. getVolume rounds back to an int.
		mVolume = volume / 100.0f;
		mMediaPlayer.setVolume(mVolume, mVolume);
	}
	
	@Override
	public int getVolume() {
		return Math.round(mVolume * 100);
	}

	@Override
	public int getAudioTracksLength() {
		// Counts only the audio entries in the full track list. It returns 0 before preparation
		// and below Jelly Bean.
		int tracks = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
					if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						tracks++;
					}
				}
			}
		}
		return tracks;
	}
	
	@Override
	public int getAudioTrackId(int index) {
		// Walks the full track list and returns the overall position of the index-th audio track.
		// Example with the types [video, audio, text, audio] and index 1: the walk goes past video
		// (id 1), past audio #0 (id 2) and past text (id 3), then audio #1 matches and 3 is
		// returned. An index with no match returns the total track count, here 4.
		int trackId = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				int audioTrackIndex = 0;
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
					if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						if (index == audioTrackIndex) {
							return trackId;
						}
						audioTrackIndex++;
					}
					
					trackId++;
				}
			}
		}
		return trackId;
	}
	
	@Override
	public String getAudioTrackName(int index) {
		// Returns the language of the index-th audio track. It gives an empty string when the
		// player is not ready or no track matches.
		String trackName = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				int audioTrackIndex = 0;
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
					if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						if (index == audioTrackIndex) {
							trackName = trackInfo.getLanguage();
						}						
						audioTrackIndex++;
					}
				}
			}
		}
		return trackName;
	}

	@Override
	public int getAudioTrack() {
		// Caches the overall id of the first audio track until stop(). If there is none, or the
		// player is not ready, it stays -1 and is looked up again on the next call.
		if (mAudioTrackId < 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (mIsReady) {
					int trackId = 0;
					MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
					for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
						if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
							mAudioTrackId = trackId;
							break;
						}
						
						trackId++;
					}
				}
			}
		}
		return mAudioTrackId;
	}
	
	@Override
	public void setAudioTrack(int trackId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				// trackId is an overall track-list position, as getAudioTrackId returns, not an
				// index counted among audio tracks only.
				if (trackId < tracksInfo.length) {
					mMediaPlayer.selectTrack(trackId);
					mAudioTrackId = trackId;
				}
			}
		}
	}
	
	@Override
	public int getSpuTracksLength() {
		int tracks = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
					if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
						tracks++;
					}
				}
			}
		}
		return tracks;
	}
	
	@Override
	public int getSpuTrackId(int index) {
		// Uses the same walk as getAudioTrackId but over timed-text tracks. It returns the total
		// track count when index is past the last subtitle track.
		int trackId = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				int spuTrackIndex = 0;
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
					if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
						if (index == spuTrackIndex) {
							return trackId;
						}
						spuTrackIndex++;
					}
					
					trackId++;
				}
			}
		}
		return trackId;
	}
	
	@Override
	public String getSpuTrackName(int index) {
		String trackName = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				int spuTrackIndex = 0;
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
					if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
						if (index == spuTrackIndex) {
							trackName = trackInfo.getLanguage();
						}						
						spuTrackIndex++;
					}
				}
			}
		}
		return trackName;
	}
	
	@Override
	public int getSpuTrack() {
		// Caches the first timed-text track's overall id until stop(). It stays -1 when there is
		// none.
		if (mSpuTrackId < 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (mIsReady) {
					int trackId = 0;
					MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
					for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
						if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
							mSpuTrackId = trackId;
							break;
						}
						
						trackId++;
					}
				}
			}
		}
		return mSpuTrackId;
	}

	@Override
	public void setSpuTrack(int trackId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mIsReady) {
				MediaPlayer.TrackInfo[] tracksInfo = mMediaPlayer.getTrackInfo();
				if (trackId < tracksInfo.length) {
					mMediaPlayer.selectTrack(trackId);
					mSpuTrackId = trackId;
				}
			}
		}
	}
	
	@Override
	public boolean setSubtitleFile(String path) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mMediaPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
				return true;
			}
		} catch (java.io.IOException exception) {
			Log.e("Unity", "Native player subtitle file error: " + exception.toString());
		}
		return false;
	}

	@Override
	public void setTime(long value) {
		if (mIsReady) {
			// value is in milliseconds and is narrowed to int for seekTo. Calls made before
			// preparation are dropped.
			mMediaPlayer.seekTo((int) value);
		}
	}

	@Override
	public long getTime() {
		return mIsReady ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void setPosition(float value) {
		if (mIsReady) {
			// value is a fraction of the duration. For example, 0.25 of a 200000 ms clip seeks to
			// 50000 ms.
			float time = value * mMediaPlayer.getDuration();
			mMediaPlayer.seekTo((int) time);
		}
	}

	@Override
	public float getPosition() {
		// For example, a position of 30000 ms in a 120000 ms clip returns 0.25. It returns 0
		// before preparation.
		return mIsReady ? (float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() : 0.0f;
	}

	@Override
	public boolean isPlaying() {
		return mIsPlaying;
	}
	
	@Override
	public boolean isReady() {
		return mIsReady;
	}
	
	@Override
	public boolean isSeekable() {
		return true;
	}
	
	@Override
	public boolean isReleased() {
		return mIsReleased;
	}

	@Override
	public void setPlaybackRate(float rate) {
		// Below Marshmallow the rate is ignored and getPlaybackRate reports 1.0. Once the player
		// is ready, the rate goes straight to the player and mPlaybackRate is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mIsReady) {
				mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(rate));
			} else {
				mPlaybackRate = rate;
			}
		}
	}

	@Override
	public float getPlaybackRate() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return mIsReady ? mMediaPlayer.getPlaybackParams().getSpeed() : mPlaybackRate;
		}
		return 1.0f;
	}
	
	@Override
	public int getVideoWidth() {
		return mIsReady ? mMediaPlayer.getVideoWidth() : 0;
	}
	
	@Override
	public int getVideoHeight() {
		return mIsReady ? mMediaPlayer.getVideoHeight() : 0;
	}

	@Override
	public float getBufferingPercentage() {
		return mBufferingPercentage;
	}

	@Override
	public void setOnEventListener(OnEventListener onEventListener) {
		mOnEventListener = onEventListener;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The player reports this value as a percentage from 0 to 100.
		mBufferingPercentage = percent;
		if (mOnEventListener != null) {
			mOnEventListener.onEventListener(MediaPlayerEvents.Buffering);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// mIsReady must be set before setPlaybackRate so that the stored rate goes to the player
		// instead of being stored again.
		mIsReady = true;
		mIsPlaying = true;
		
		setPlaybackRate(mPlaybackRate);
		
		mMediaPlayer.start();
		// Sets the starting point from which onUpdate measures movement.
		mLastReportedTime = mMediaPlayer.getCurrentPosition();
		if (mOnEventListener != null) {
			mOnEventListener.onEventListener(MediaPlayerEvents.Playing);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// End of playback is reported only after preparation has been done.
		if (mIsReady) {
			if (mOnEventListener != null) {
				mOnEventListener.onEventListener(MediaPlayerEvents.EndReached);
			}
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Error -38 is not reported to the listener.
		if (mStartPlayback && mOnEventListener != null && what != -38) {
			mOnEventListener.onEventListener(MediaPlayerEvents.EncounteredError);
		}
		
		// Returning false makes MediaPlayer call onCompletion afterwards, and that reports
		// EndReached only if the player was ready.
		return false;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onUpdate() {
		// Position and time events fire once the position has moved more than 265 ms, either way.
		if (mIsReady && Math.abs(mMediaPlayer.getCurrentPosition() - mLastReportedTime) > 265) {
			if (mOnEventListener != null) {
				mOnEventListener.onEventListener(MediaPlayerEvents.PositionChanged);
				mOnEventListener.onEventListener(MediaPlayerEvents.TimeChanged);
			}
			
			// The baseline moves only once the threshold is passed.
			mLastReportedTime = mMediaPlayer.getCurrentPosition();
		}
	}
}
