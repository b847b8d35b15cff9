/*
 * Stand-in for the phone's microphone: Robolectric's MediaRecorder writes no file, so on stop this
 * one writes the audio the console gave it to the recorder's output file.
 */
package work.aasc.mobile.stubs;

import android.media.MediaRecorder;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    /** The sound the microphone hears, or null for silence. */
    public static Path sound;

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (sound == null) return;
        try {
            Files.copy(sound, Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("stop failed", e);
        }
    }
}
