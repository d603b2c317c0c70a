/*
 * Message-only checked exception that the client and job code wrap failures in.
 */
package fr.lorvetor.certic.circe;

public class CirceClientException extends Exception {
    public CirceClientException(String message) {
        super(message);
    }
}
