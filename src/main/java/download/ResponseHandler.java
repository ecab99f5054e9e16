/*
 * Runs on the download client's thread after the connection is opened and picks the next step from
 * the HTTP status. A 206 must carry a Content-Range with a parsable start, end and whole length;
 * these are reported through onRange before the body is read. A 416 reports only the whole length
 * and finishes without reading. Any other 2xx reports onOk and reads. Every other code fails with
 * an error specific to its hundreds class. Each path that does not read calls release on the
 * client.
 */
package download;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import util.Result;

public class ResponseHandler implements Runnable {
  public final HttpDownloadClient client;

  public ResponseHandler(HttpDownloadClient client) {
    this.client = client;
  }

  @Override
  public void run() {
    Result result = client.connection.responseCode();
    if (!result.success) {
      HttpDownloadClient.failWith(client, result.error);
      return;
    }

    int responseCode = (Integer) result.value;
    // A negative value from the parser means that part of Content-Range was missing or unparsable.
    // Each of the three parts is checked in turn, and the first one missing ends the download.
    if (responseCode == 206) {
      String value = client.connection.connection.getHeaderField("Content-Range");
      final int from = RangeHeaders.parseGroup(value, RangeHeaders.contentRangePattern, 1);
      if (from < 0) {
        // The error is reported and the client released here directly, which has the same effect
        // as failWith.
        client.listener.onError(new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_START_POSITION_UNAVAILABLE_FOR_206));
        client.release();
        return;
      }

      int to = RangeHeaders.parseGroup(value, RangeHeaders.contentRangePattern, 2);
      if (to < 0) {
        client.listener.onError(new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_END_POSITION_UNAVAILABLE_FOR_206));
        client.release();
        return;
      }

      int wholeLength = RangeHeaders.parseWholeLength(value);
      if (wholeLength < 0) {
        client.listener.onError(new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_206));
        client.release();
        return;
      }

      client.listener.onRange(from, to, wholeLength);
      client.readChunk();
    } else if (responseCode == 416) {
      String contentRange = client.connection.connection.getHeaderField("Content-Range");
      final int wholeLength = RangeHeaders.parseWholeLength(contentRange);
      if (wholeLength < 0) {
        client.listener.onError(
                new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_416));
        client.release();
      } else {
        client.listener.onKnownLength(wholeLength);
        client.listener.onFinish();
        client.release();
      }
    } else if (responseCode / 100 == 2) {
      client.listener.onOk();
      client.readChunk();
    } else if (responseCode / 100 == 3) {
      HttpDownloadClient.failWith(
              client,
              new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_3XX));
    } else if (responseCode / 100 == 4) {
      HttpDownloadClient.failWith(
              client,
              new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_4XX));
    } else if (responseCode / 100 == 5) {
      HttpDownloadClient.failWith(
              client,
              new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_5XX));
    } else {
      HttpDownloadClient.failWith(
              client,
              new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE));
    }
  }
}
