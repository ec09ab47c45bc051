// Stand-in for the host runtime's Log, written to java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.fine(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }
}
