package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * One request ready to run; execute() blocks until the response is read.
 */
public interface Call {
    HttpResponse execute() throws IOException;

    interface Factory {
        Call newCall(HttpRequest request);
    }
}
