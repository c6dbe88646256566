package verification;

/** apksig's NoApkSupportedSignaturesException, as SecurityUtils catches it. */
public final class ChainException extends Exception {
    public ChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
