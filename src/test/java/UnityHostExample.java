/*
 * Reads the file named by the system property calls one line at a time and runs each line on a
 * Robolectric activity: a reflective call on WeChatPlugin's instance or on one MediaPlayerNative,
 * a package install, a media registration with ShadowMediaDecoder, or a wait on the main looper.
 * Results, thrown exceptions, player events and log lines all go to standard output in the order
 * they happen. A line that throws is reported and the next line still runs. Files named as paths
 * are opened once and kept in mAssets, so that a media line and a later setDataSource line hand
 * over the same descriptor.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;
import com.wellavio.baccarat.WeChatPlugin;

import device.ShadowMediaDecoder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.util.DataSource;

import qualetec.universalmediaplayer.MediaPlayerNative;

/**
 * Plays the Unity game's part, which can't be had here, on a Robolectric activity: runs the lines of
 * the calls file given by -Dcalls=FILE and prints each call with its result, the player's events and
 * the logs. Not a test: it asserts nothing. README.md tells how to write a calls file.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Keyed by the path word exactly as written; each descriptor stays open for the rest of the
	 * run.
	 */
	private final Map<String, AssetFileDescriptor> mAssets = new HashMap<>();
	private Activity mActivity;

	@Test
	public void run() throws IOException {
		// Sends log lines to standard output, where they appear between the lines of the calls
		// they came from.
		ShadowLog.stream = System.out;
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the first line runs, so any call that reads UnityPlayer.currentActivity finds
		// this activity.
		UnityPlayer.currentActivity = mActivity;
		MediaPlayerNative player = new MediaPlayerNative(mActivity);
		player.setOnEventListener(event -> System.out.println("event: " + event));

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Trimming first keeps leading spaces from making an empty first word; a blank line
			// still splits to one empty word and is skipped below, as are lines starting with #.
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				if (words[0].equals("WeChatPlugin")) {
					call(WeChatPlugin.instance(), words);
				} else if (words[0].equals("MediaPlayerNative")) {
					call(player, words);
				} else if (words[0].equals("install")) {
					PackageInfo info = new PackageInfo();
					info.packageName = words[1];
					shadowOf(mActivity.getPackageManager()).installPackage(info);
				} else if (words[0].equals("media")) {
					// Expects "media SOURCE LENGTH_MS WIDTHxHEIGHT TRACK...", for example "media
					// /tmp/a.mp4 5000 320x240 video:und audio:en" gives size 320 by 240 and the
					// tracks from the fifth word on; a size without an x throws and is reported
					// below.
					String[] size = words[3].split("x");
					ShadowMediaDecoder.addMedia(source(words[1]), Integer.parseInt(words[2]),
							Integer.parseInt(size[0]), Integer.parseInt(size[1]), Arrays.copyOfRange(words, 4, words.length));
				} else if (words[0].equals("wait")) {
					// Moves the main looper's clock on by the given milliseconds and runs the work
					// that falls due, which is how a prepare finishes or playback reaches its end.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
				} else {
					System.out.println("unknown line");
				}
			} catch (Exception e) {
				// Method.invoke wraps what the called method throws in InvocationTargetException,
				// so the cause is printed instead; parse errors and missing words arrive here
				// unwrapped.
				Throwable thrown = e instanceof InvocationTargetException ? e.getCause() : e;
				System.out.println("threw " + thrown.getClass().getName() + ": " + thrown.getMessage());
			}
		}
	}

	/** Calls the method named by words[1] that takes the other words as its arguments. */
	private void call(Object target, String[] words) throws Exception {
		// getMethods includes inherited public methods and returns them in no fixed order, so the
		// first method with the right name and argument count is taken; setDataSource with one
		// word picks the AssetFileDescriptor form and with two the Uri form.
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[1]) && types.length == words.length - 2) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = argument(types[i], words[i + 2]);
				}
				Object result = method.invoke(target, args);
				// A method that returns null prints "returned: null", while a void method prints
				// "(void)".
				System.out.println("returned: " + (method.getReturnType() == void.class ? "(void)" : result));
				return;
			}
		}
		throw new NoSuchMethodException(words[1] + " taking " + (words.length - 2) + " arguments");
	}

	/**
	 * Turns one word into the parameter's type; any type not listed, String included, gets the
	 * word itself, and a boolean word other than "true" in any case gives false.
	 */
	private Object argument(Class<?> type, String word) throws IOException {
		if (type == int.class) {
			return Integer.parseInt(word);
		} else if (type == long.class) {
			return Long.parseLong(word);
		} else if (type == float.class) {
			return Float.parseFloat(word);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(word);
		} else if (type == Uri.class) {
			return Uri.parse(word);
		} else if (type == AssetFileDescriptor.class) {
			return asset(word);
		}
		return word;
	}

	/** The file at path opened as a game's asset, once, so that the decoder knows it again. */
	private AssetFileDescriptor asset(String path) throws IOException {
		if (!mAssets.containsKey(path)) {
			File file = new File(path);
			// Covers the whole file, from offset 0 to its length.
			mAssets.put(path, new AssetFileDescriptor(
					ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()));
		}
		return mAssets.get(path);
	}

	private DataSource source(String uriOrPath) throws IOException {
		if (Uri.parse(uriOrPath).getScheme() != null) {
			return DataSource.toDataSource(mActivity, Uri.parse(uriOrPath));
		}
		AssetFileDescriptor asset = asset(uriOrPath);
		return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
	}
}
