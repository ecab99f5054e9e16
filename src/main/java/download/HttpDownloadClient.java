/*
 * Runs one ranged HTTP GET on its own HandlerThread, so connecting, opening, checking the response
 * and each read happen in sequence on that thread's looper. fetchRange connects and opens, then
 * queues a ResponseHandler, which decides whether to call readChunk. readChunk reads up to 8192
 * bytes per message and re-posts itself until a read reports a negative count. Failures go through
 * failWith, which notifies the listener and then calls release. release closes the connection,
 * quits the thread and nulls the handler and thread fields.
 */
package download;

import android.os.Handler;
import android.os.HandlerThread;

import ad.cache.DetailedError;

import util.Result;

import http.HttpConnectionWrapper;
import http.HttpConnector;

import model.AdFieldValue;

public class HttpDownloadClient {
   public final DownloadListener listener;
   public final AdFieldValue request;
   public HttpConnector connector;
   public HandlerThread thread;
   public Handler handler;
   public HttpConnectionWrapper connection;

   public HttpDownloadClient(AdFieldValue request, DownloadListener listener, HttpConnector connector) {
      super();
      this.request = request;
      this.listener = listener;
      this.connector = connector;
      // The thread must be started before getLooper is called, because its looper only exists once
      // the thread is running.
      this.thread = new HandlerThread("HttpDownloadClient for " + this.request.url);
      thread.start();
      this.handler = new Handler(this.thread.getLooper());
   }

   /**
    * The listener is told about the error before the connection is closed and the thread is quit.
    */
   public static void failWith(HttpDownloadClient client, DetailedError error) {
      client.listener.onError(error);
      client.release();
   }

   public void abort() {
      // Posting at the front of the queue lets the release run ahead of any fetch or read already
      // queued.
      this.handler.postAtFrontOfQueue(new Runnable() {
         @Override
         public void run() {
            release();
         }
      });
   }

   public void fetchRange(final int from, final int to) {
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            listener.onStart();
            // Both connect and read time out after 60000 ms.
            String range = RangeHeaders.rangeHeader(from, to);
            Result connected =
                     connector
                              .connect(
                                       request.url, "GET", null, range, null, 60000, 60000);

            if (!connected.success) {
               failWith(HttpDownloadClient.this, connected.error);
            } else {
               connection = (HttpConnectionWrapper) connected.value;
               Result opened = connection.open();
               if (!opened.success) {
                  failWith(HttpDownloadClient.this, opened.error);
               } else {
                  // The response code is checked in a separate message on the same thread rather
                  // than inline.
                  handler.post(new ResponseHandler(HttpDownloadClient.this));
              }
           }
         }
      });
   }

   public final void readChunk() {
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            // A new buffer is made for each chunk, so the array given to onData is not overwritten
            // by the next read.
            byte[] buffer = new byte[8192];
            Result read = connection.read(buffer);
            if (!read.success) {
               failWith(HttpDownloadClient.this, read.error);
            } else {
               int count = (Integer) read.value;
               // A negative count marks the end of the stream. Only then is onFinish reported
               // before the release.
               if (count < 0) {
                  listener.onFinish();
                  release();
               } else {
                  listener.onData(buffer, count);
                  // Each chunk re-posts itself instead of looping, so other messages, such as an
                  // abort posted at the front, can run between chunks.
                  readChunk();
               }
            }
         }
      });
   }

   public final void release() {
      if (this.connection != null) {
         this.connection.close();
         this.connection = null;
      }

      this.handler = null;
      this.thread.quit();
      this.thread = null;
   }
}
