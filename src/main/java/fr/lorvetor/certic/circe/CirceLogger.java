package fr.lorvetor.certic.circe;

import java.util.logging.Logger;

/**
 * Shared logger of the Circe client classes.
 */
public class CirceLogger {
    private static final Logger logger = Logger.getLogger("fr.lorvetor.certic.circe");

    public static Logger getLogger() {
        return logger;
    }
}
