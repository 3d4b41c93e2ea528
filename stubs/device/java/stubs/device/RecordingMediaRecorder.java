// Stand-in for the device's camera recorder under Robolectric: a shadow of MediaRecorder that, on stop(), writes to the
// output file the data the configured video and audio bit rates give for the time it recorded (clock of the test's looper).
package stubs.device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class RecordingMediaRecorder extends ShadowMediaRecorder {

	private long startedAt;

	@Implementation
	@Override
	protected void start() {
		super.start();
		startedAt = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		long millis = SystemClock.uptimeMillis() - startedAt;
		if (getMaxDuration() > 0) {
			millis = Math.min(millis, getMaxDuration());
		}
		// Fills the file with one repeated byte, sized by bit rates and time, where a real
		// MediaRecorder writes encoded video.
		byte[] frames = new byte[(int) ((getVideoEncodingBitRate() + (long) getAudioEncodingBitRate()) / 8 * millis / 1000)];
		Arrays.fill(frames, (byte) 0x5A);
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(frames);
		} catch (IOException e) {
			throw new RuntimeException("stop failed", e);
		}
	}
}
