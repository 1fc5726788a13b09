/*
 * Tests Fetcher and TrackInfo together. Fetcher fetches the start of a file from a local
 * HttpServer or from a path, and TrackInfo reads artist, album and publisher from the ID3v2 tag at
 * its head. fetch collects the callbacks while pumping the main looper, since results are posted
 * there. frame and tag build tags byte by byte so that the parser's edge cases can be hit
 * directly: v2.2 three-letter frames, encodings, truncation and bad sizes.
 */
package com.zenleren.hamza_namira_song_2020;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Started only by tests that call serveStubSongs, and stopped after each test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves stubs/songs like the stand-in host; other paths get 404. */
    private String serveStubSongs() throws IOException {
        // Port 0 lets the system choose a free port, and the returned base URL carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/songs relative to the working directory.
            // Any path that is not a regular file gets a 404.
            Path file = Paths.get("stubs/songs", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try {
                if (body != null) exchange.getResponseBody().write(body);
            } catch (IOException readerLeftEarly) {
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The callbacks in order: status codes, then the FetchResult (or null). */
    private static List<Object> fetch(String location) throws InterruptedException {
        List<Object> calls = new ArrayList<>();
        // Held in an array so the anonymous callback can set it.
        boolean[] fetched = {false};
        new Fetcher().fetch(location, new Fetcher.FetchCallback() {
            @Override
            public void onFetched(FetchResult result) {
                calls.add(result);
                fetched[0] = true;
            }

            @Override
            public void onStatus(String message, int code) {
                calls.add(code);
            }
        });
        // Waits at most about 5 seconds (500 × 10 ms) for onFetched. A callback that never comes
        // leaves the list without a result.
        for (int i = 0; i < 500 && !fetched[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return calls;
    }

    private static String info(byte[] data) throws IOException {
        TrackInfo info = TrackInfo.read(data);
        return info == null ? null : info.artist + "|" + info.album + "|" + info.publisher;
    }

    private static String fetchedInfo(String location) throws Exception {
        List<Object> calls = fetch(location);
        assertEquals(1, calls.size());
        byte[] head = ((FetchResult) calls.get(0)).data;
        // The head must stay under 1000 bytes, which shows only the start of the file was fetched.
        assertTrue(head.length < 1000); // the tag only, not the audio
        return info(head);
    }

    @Test
    public void fetchesTheHeadOfEachStubSongAndReadsItsTag() throws Exception {
        String host = serveStubSongs();
        assertEquals("Anna Berg|Café Nights|Northlight Records", fetchedInfo(host + "track1.mp3"));
        assertEquals("Omar Reyes|Paper Boats|Westwind Music", fetchedInfo(host + "track2.mp3"));
        assertEquals("Zoë Lind|Glass Orchard|Eastgate Sound", fetchedInfo(host + "track3.mp3"));
        assertNull(fetchedInfo(host + "track4.mp3"));
        // A downloaded file is read from its path.
        assertEquals("Zoë Lind|Glass Orchard|Eastgate Sound", fetchedInfo("stubs/songs/track3.mp3"));
    }

    @Test
    public void reportsAnErrorStatusOrAnUnreachableHostThenNoResult() throws Exception {
        String host = serveStubSongs();
        // A 404 and a refused connection each report their own status code, then end with a null
        // result.
        assertEquals(Arrays.asList(-3, null), fetch(host + "missing.mp3"));
        server.stop(0);
        server = null;
        assertEquals(Arrays.asList(-1, null), fetch(host + "track1.mp3"));
    }

    private static byte[] frame(int version, String id, int size, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(ISO_8859_1));
        // The frame size is big-endian: 3 bytes for v2.2 (shifts 16, 8, 0) and 4 bytes for later
        // versions. For example, size 4 in v2.3 becomes 00 00 00 04.
        for (int shift = version == 2 ? 16 : 24; shift >= 0; shift -= 8) out.write(size >> shift);
        // Frames from v2.3 on carry two flag bytes, written as zeros.
        if (version > 2) out.writeBytes(new byte[2]);
        out.writeBytes(body.getBytes(ISO_8859_1));
        return out.toByteArray();
    }

    private static byte[] frame(int version, String id, String body) {
        // The size is the body length, which for ISO-8859-1 text equals its byte count.
        return frame(version, id, body.length(), body);
    }

    /** A tag whose size is that of the frames plus sizeExtra (4 bytes of padding when 4). */
    private static byte[] tag(int version, int sizeExtra, byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : frames) out.writeBytes(frame);
        // The declared size counts the frames plus sizeExtra. With sizeExtra 4, it covers exactly
        // the 4 zero bytes of padding appended below.
        int size = out.size() + sizeExtra;
        // Header: "ID3", the version, revision 0 and flags 0, then a syncsafe size using only its
        // last two bytes at 7 bits each. For example, 300 gives 2 and 44. Sizes from 16384 up
        // would not fit.
        byte[] header = {'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)};
        out.writeBytes(new byte[4]);
        byte[] tag = Arrays.copyOf(header, header.length + out.size());
        System.arraycopy(out.toByteArray(), 0, tag, header.length, out.size());
        return tag;
    }

    @Test
    public void readsV22FramesUtf16TextAndTheWholeFramesOfACutTag() throws Exception {
        // The first frame is ISO-8859-1, the second is UTF-16 with a byte-order mark, and v2.2
        // frame ids have three letters.
        assertEquals("Ann|B|C", info(tag(2, 4,
                frame(2, "TP1", "\0Ann"), frame(2, "TAL", "\1\u00fe\u00ff\0B\0\0"), frame(2, "TPB", "\0C\0"))));
        // UTF-16BE; a v2.4 second value after a NUL is dropped; missing frames stay "".
        assertEquals("D\u00e9||", info(tag(4, 4, frame(4, "TPE1", "\2\0D\0\u00e9\0\0\0X"))));
        // A tag longer than the fetched head: its whole frames are read.
        byte[] cut = tag(3, 4, frame(3, "TPE1", "\0Ann"), frame(3, "TALB", "\0Bea"));
        // Cutting 6 bytes removes the 4 bytes of padding and the last 2 bytes of the album frame,
        // so only the artist frame is whole.
        assertEquals("Ann||", info(Arrays.copyOf(cut, cut.length - 6)));
    }

    @Test
    public void rejectsABrokenTag() {
        byte[] badSize = tag(3, 4, frame(3, "TPE1", "\0Ann"));
        // Setting the top bit of a syncsafe size byte makes the size invalid.
        badSize[9] |= 0x80;
        assertThrows(IOException.class, () -> info(badSize));
        // This frame claims 20 bytes, more than the rest of the tag holds.
        assertThrows(IOException.class, () -> info(tag(3, 4, frame(3, "TPE1", 20, "\0Ann"))));
        // The encoding byte 7 is not one of the four that ID3v2.4 defines.
        assertThrows(IOException.class, () -> info(tag(4, 4, frame(4, "TALB", "\7Ann"))));
    }
}
