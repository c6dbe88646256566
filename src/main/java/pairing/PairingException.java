package pairing;

import java.io.IOException;

/**
 * Wireless debugging's TLS handshake was not completed: the TV does not know this phone's key,
 * and the user has to pair with the TV's six-digit code first. The constructor sets no cause, so
 * TvSetupController can give it the failure it stands for.
 */
public final class PairingException extends IOException {
    public PairingException(String message) {
        super(message);
    }
}
