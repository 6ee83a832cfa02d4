package qualetec.universalmediaplayer;

/**
 * The events that a MediaPlayerBase sends to its OnEventListener.
 */
public enum MediaPlayerEvents {
	Opening,
	Buffering,
	Playing,
	Paused,
	Stopped,
	EndReached,
	EncounteredError,
	PositionChanged,
	TimeChanged
}
