/*
 * Reads just enough of a track to get its ID3v2 tag. fetch starts a FetchTask, and its
 * doInBackground opens either an HTTP connection or a local file. readHead then reads the 10-byte
 * header and the tag it announces. onPostExecute hands the bytes, or a status followed by null, to
 * the callback. Each fetch has its own task, which keeps its error message and code in fields
 * between the worker and main thread steps.
 */
package com.zenleren.hamza_namira_song_2020;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches the head of a track's audio, as much as its ID3v2 tag takes, from an http(s) url or a
 * local file on a pool thread, and reports to a {@link FetchCallback} on the main thread.
 */
final class Fetcher {
    /** The tag's header: "ID3", the version, the flags and the syncsafe size of the rest. */
    private static final int HEADER_SIZE = 10;
    /** A bigger tag is fetched only up to this size; TrackInfo reads the whole frames in it. */
    private static final int MAX_TAG_SIZE = 1024 * 1024;

    interface FetchCallback {
        void onFetched(FetchResult result);

        /**
         * Code -1: the head can't be read (host unreachable, IO error); code -3: the server
         * answered an error status. onFetched(null) follows.
         */
        void onStatus(String message, int code);
    }

    void fetch(String location, FetchCallback callback) {
        // Each call builds a new task, since an AsyncTask runs only once; execute runs tasks one
        // after another on AsyncTask's default serial executor.
        new FetchTask(callback).execute(location);
    }

    private static final class FetchTask extends AsyncTask<String, Void, FetchResult> {
        private final FetchCallback callback;
        /**
         * Set on the worker thread only when doInBackground returns null, and read in
         * onPostExecute, which AsyncTask runs after it.
         */
        private String message;
        private int code;

        FetchTask(FetchCallback callback) {
            this.callback = callback;
        }

        @Override
        protected FetchResult doInBackground(String... locations) {
            HttpURLConnection connection = null;
            InputStream in = null;
            try {
                // Anything other than an http or https url is opened as a file path.
                if (locations[0].startsWith("http://") || locations[0].startsWith("https://")) {
                    connection = (HttpURLConnection) new URL(locations[0]).openConnection();
                    // The body of an error reply is never read.
                    if (connection.getResponseCode() >= 400) {
                        message = connection.getResponseCode() + " " + connection.getResponseMessage();
                        code = -3;
                        return null;
                    }
                    in = connection.getInputStream();
                } else {
                    in = new FileInputStream(locations[0]);
                }
                return new FetchResult(readHead(new DataInputStream(in)));
            } catch (IOException e) {
                message = e.toString();
                code = -1;
                return null;
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (null != connection) {
                    connection.disconnect();
                }
            }
        }

        /** Audio without a tag gives its first 10 bytes, which TrackInfo finds no tag in. */
        private static byte[] readHead(DataInputStream in) throws IOException {
            byte[] head = new byte[HEADER_SIZE];
            in.readFully(head);
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                // Syncsafe size: each byte gives only its low 7 bits. Example: size bytes 00 00 02
                // 01 give 2<<7 | 1 = 257, so head grows to 267 bytes.
                int tagSize = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14
                        | (head[8] & 0x7f) << 7 | head[9] & 0x7f;
                // copyOf keeps the 10 header bytes and zero-fills the rest, which readFully then
                // overwrites; a stream that ends first throws EOFException, which is reported as
                // code -1.
                head = Arrays.copyOf(head, HEADER_SIZE + Math.min(tagSize, MAX_TAG_SIZE));
                in.readFully(head, HEADER_SIZE, head.length - HEADER_SIZE);
            }
            return head;
        }

        @Override
        protected void onPostExecute(FetchResult result) {
            if (null == result) {
                callback.onStatus(message, code);
            }
            callback.onFetched(result);
        }
    }
}
