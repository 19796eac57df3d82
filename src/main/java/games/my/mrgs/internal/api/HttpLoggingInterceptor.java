/*
 * Logs every HTTP exchange that passes through the interceptor chain. intercept first logs the
 * outgoing request line, headers and, if it can be printed, the body. It then hands the request
 * down the chain, times it, and logs the response status, headers and body. Header values whose
 * names are in the redaction set are masked. Bodies are left out when the headers declare an
 * unknown encoding or the content is not plaintext. A failure from the rest of the chain is logged
 * and rethrown as is.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class HttpLoggingInterceptor implements Interceptor {

  private static final String UTF8 = "UTF-8";
  private final Set<String> headersToRedact;

  public HttpLoggingInterceptor() {
    // CASE_INSENSITIVE_ORDER makes contains match "authorization" or "COOKIE" too, so masking does
    // not depend on how the caller spelled the header name.
    headersToRedact = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    headersToRedact.add("Authorization");
    headersToRedact.add("Cookie");
  }

  private void logHeader(@NonNull String name, @NonNull String value) {
    // The name is always printed; only the value is replaced when the name is in the redaction
    // set.
    MRGSLog.d(name + ": " + (headersToRedact.contains(name) ? "██" : value));
  }

  private void logRequest(HttpRequest request) throws IOException {
    HttpRequest.Body requestBody = request.body();
    boolean hasRequestBody = requestBody != null;

    MRGSLog.d("--> " + request.method() + ' ' + request.url());
    if (hasRequestBody) {
      if (requestBody.contentType() != null) {
        MRGSLog.d("Content-Type: " + requestBody.contentType());
      }
      // A contentLength of -1 means the body reports no known length, so no Content-Length line is
      // printed for it.
      if (requestBody.contentLength() != -1) {
        MRGSLog.d("Content-Length: " + requestBody.contentLength());
      }
    }

    for (MRGSPair<String, String> header : request.headers()) {
      String name = header.first;
      // Content-Type and Content-Length were already printed from the body above, so skipping them
      // here avoids printing them twice.
      if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
        String value = header.second;
        logHeader(name, value);
      }
    }

    if (!hasRequestBody) {
      MRGSLog.d("--> END " + request.method());
    } else if (ApiUtils.bodyHasUnknownEncoding(request.headers())) {
      MRGSLog.d("--> END " + request.method() + " (encoded body omitted)");
    } else {
      // The body is written here before the chain sends it, so writeTo has to produce the same
      // bytes on every call; the byte-array body from HttpRequest.Body.create does.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try {
        requestBody.writeTo(buffer);
        String result = buffer.toString(UTF8);

        MRGSLog.d("");
        if (ApiUtils.isPlaintext(result)) {
            MRGSLog.d(result);
          // The size printed is the body's declared contentLength, not the length of the decoded
          // text; a 42-byte JSON body logs "--> END POST (42-byte body)".
          MRGSLog.d(
              "--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)");
        } else {
            MRGSLog.d("--> END " + request.method() + " (binary "
                  + requestBody.contentLength() + "-byte body omitted)");

        }
      } finally {
        buffer.close();
      }
    }
  }

  private HttpResponse logResponse(HttpRequest request, Chain chain) throws IOException {
    long startNs = System.nanoTime();
    HttpResponse response;
    try {
      response = chain.proceed(request);
    } catch (Exception e) {
        MRGSLog.d("<-- HTTP FAILED: " + e);
      // The exception is only logged here and then rethrown unchanged, so callers still see the
      // original failure.
      throw e;
    }

    // nanoTime is monotonic, so the elapsed time is not affected by wall-clock changes; it covers
    // everything later in the chain.
    long tookMms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

    String responseBody = response.body();
    // The response body is already a String, so this counts characters, not bytes: "héllo" gives 5
    // although its UTF-8 form is 6 bytes. -1 marks a response with no body.
    long contentLength = responseBody != null ? responseBody.length() : -1;

      MRGSLog.d(
        "<-- "
            + response.code()
            + (response.message().isEmpty() ? "" : ' ' + response.message())
            + ' '
            + response.request().url()
            + " ("
            + tookMms
            + "ms"
            + ')');

    for (MRGSPair<String, String> header : response.headers()) {
      logHeader(header.first, header.second);
    }

    if (contentLength == -1) {
        MRGSLog.d("<-- END HTTP");
    } else if (ApiUtils.bodyHasUnknownEncoding(response.headers())) {
        MRGSLog.d("<-- END HTTP (encoded body omitted)");
    } else {

      // Non-plaintext bodies return early so their text is never written to the log.
      if (!ApiUtils.isPlaintext(responseBody)) {
          MRGSLog.d("");
          MRGSLog.d("<-- END HTTP (binary " + contentLength + "-byte body omitted)");
        return response;
      }

      // An empty body skips the blank separator and the text, but still ends with "(0-byte body)".
      if (contentLength != 0) {
          MRGSLog.d("");
          MRGSLog.d(responseBody);
      }

      MRGSLog.d("<-- END HTTP (" + contentLength + "-byte body)");
    }

    return response;
  }

  @Override
  public HttpResponse intercept(@NonNull Chain chain) throws IOException {
    // The request is logged before proceeding, so it shows up in the log even when the call later
    // fails.
    HttpRequest request = chain.request();
    logRequest(request);
    return logResponse(request, chain);
  }
}
