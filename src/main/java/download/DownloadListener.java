/*
 * These are the callbacks a download reports: start, plain 2xx or partial range, a known whole
 * length, data chunks, then finish or error.
 */
package download;

import ad.cache.DetailedError;

public interface DownloadListener {
  void onStart();

  void onOk();

  void onRange(int from, int to, int wholeLength);

  void onKnownLength(int wholeLength);

  void onError(DetailedError error);

  void onData(byte[] buffer, int count);

  void onFinish();
}
