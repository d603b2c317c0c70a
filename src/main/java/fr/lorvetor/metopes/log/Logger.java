/*
 * Wraps a java.util.logging logger and logs both error forms at SEVERE; the exception form also
 * passes the exception, so its stack trace is recorded with its message.
 */
package fr.lorvetor.metopes.log;

import java.util.logging.Level;

/**
 * Logger of the metopes commands, writing through java.util.logging.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Exception ex) {
        logger.log(Level.SEVERE, ex.getMessage(), ex);
    }
}
