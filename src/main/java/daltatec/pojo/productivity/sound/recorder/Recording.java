/*
 * Serializable holder whose only state is the public File of a recording.
 */
package daltatec.pojo.productivity.sound.recorder;

import java.io.File;
import java.io.Serializable;

public class Recording implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public File file;

}
