package download;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import util.Result;

import http.HttpConnectionWrapper;

/**
 * Runs on the client's thread once the connection is open and routes on the HTTP status.
 */
public class ResponseHandler implements Runnable {
  public final HttpDownloadClient client;

  public ResponseHandler(HttpDownloadClient client) {
    this.client = client;
  }

  @Override
  public void run() {
    Result result = ((HttpConnectionWrapper) client.connection).responseCode();
    if (!result.success) {
      HttpDownloadClient.failWith(client, result.error);
      return;
    }

    int responseCode = (Integer) result.value;
    // Partial content must state start, end and whole length, as in bytes 0-99/1000; each missing
    // value fails with its own error and stops.
    if (responseCode == 206) {
      HttpDownloadClient me = client;
      String value = (((HttpConnectionWrapper) me.connection).connection).getHeaderField("Content-Range");
      final int from = RangeHeaders.parseGroup(value, RangeHeaders.contentRangePattern, 1);
      if (from < 0) {
        me.listener.onError(new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_START_POSITION_UNAVAILABLE_FOR_206));
        me.release();
        return;
      }

      int to = RangeHeaders.parseGroup(value, RangeHeaders.contentRangePattern, 2);
      if (to < 0) {
        me.listener.onError(new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_END_POSITION_UNAVAILABLE_FOR_206));
        me.release();
        return;
      }

      int wholeLength = RangeHeaders.parseWholeLength(value);
      if (wholeLength < 0) {
        me.listener.onError(new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_206));
        me.release();
        return;
      }

      me.listener.onRange(from, to, wholeLength);
      me.readChunk();
    } else if (responseCode == 416) {
      HttpDownloadClient me2 = client;
      String contentRange = (((HttpConnectionWrapper) me2.connection).connection).getHeaderField("Content-Range");
      final int wholeLength2 = RangeHeaders.parseWholeLength(contentRange);
      if (wholeLength2 < 0) {
        me2.listener.onError(
                new DetailedError(AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_416));
        me2.release();
      } else {
        me2.listener.onKnownLength(wholeLength2);
        me2.listener.onFinish();
        me2.release();
      }
    } else if (responseCode / 100 == 2) {
      HttpDownloadClient me3 = client;
      me3.listener.onOk();
      me3.readChunk();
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
