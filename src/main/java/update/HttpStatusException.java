/*
 * IOException for an unexpected HTTP status; it keeps the numeric code and also puts it into the
 * message.
 */
package update;

import java.io.IOException;


public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        super("下载服务返回 HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
