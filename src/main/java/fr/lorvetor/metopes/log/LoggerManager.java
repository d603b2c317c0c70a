package fr.lorvetor.metopes.log;

/**
 * Gives the logger shared by the metopes commands.
 */
public class LoggerManager {
    private static final Logger logger = new Logger(java.util.logging.Logger.getLogger("fr.lorvetor.metopes"));

    public static Logger getLogger() {
        return logger;
    }
}
