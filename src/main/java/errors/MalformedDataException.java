package errors;

import com.android.apksig.apk.ApkFormatException;

/** apksig's ApkFormatException, under the name SecurityUtils' source-stamp code uses. */
public final class MalformedDataException extends ApkFormatException {
    public MalformedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
