/*
 * Declares a recorder that starts writing to a given output file and later stops.
 */
package daltatec.media.microphone;

import java.io.File;

public interface SoundRecorder
{

    public void start(File outputFile) throws Exception;

    public void stop();

}
