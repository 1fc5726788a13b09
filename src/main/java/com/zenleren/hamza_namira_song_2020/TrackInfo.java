/*
 * Checks the 10-byte ID3v2 header, then walks the tag's frames one after another, decoding the
 * three text frames it keeps through text with the charset that each frame's first byte names.
 * read is the only entry point. syncsafe and text are helpers that it calls only on offsets it has
 * already checked against the array.
 */
package com.zenleren.hamza_namira_song_2020;

import java.io.IOException;

/**
 * The artist, album and publisher of a track, read from the ID3v2 tag at the head of its audio:
 * the text frames TPE1, TALB and TPUB of v2.3 and v2.4 tags, and TP1, TAL and TPB of v2.2 tags.
 * Unsynchronisation, extended headers and compressed or encrypted frames are not read. A text
 * frame that the tag lacks stays "".
 */
final class TrackInfo {
    private static final int HEADER_SIZE = 10;

    String artist = "";
    String album = "";
    String publisher = "";

    /**
     * Returns null when the data doesn't start with an ID3v2 tag, and throws when the tag is
     * broken. A tag longer than the data (Fetcher fetches only the head of a big one) is read up
     * to its last whole frame in the data.
     */
    static TrackInfo read(byte[] data) throws IOException {
        // Fewer than 10 bytes can't hold a header, so such data counts as untagged rather than
        // broken.
        if (data.length < HEADER_SIZE || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        // Byte 3 is the major version; bytes 4 and 5, the revision and the flags, are never read.
        final int version = data[3];
        if (version < 2 || version > 4) {
            throw new IOException("Unknown ID3v2 version 2." + version);
        }
        // A v2.2 frame header is a 3-letter id and a 3-byte size; later ones have a 4-letter id,
        // a 4-byte size (syncsafe in v2.4) and 2 bytes of flags.
        final int idLength = version == 2 ? 3 : 4;
        final int frameHeaderSize = version == 2 ? 6 : 10;
        // The header's size leaves out the header itself, hence the 10 added: size bytes 00 00 02
        // 01 give (2 << 7) | 1 = 257, so the tag ends at 267.
        final int tagEnd = HEADER_SIZE + syncsafe(data, 6);
        // end bounds the frame headers by the bytes that are present, while tagEnd stays the bound
        // that frame sizes are checked against.
        final int end = Math.min(tagEnd, data.length);
        final TrackInfo trackInfo = new TrackInfo();
        int pos = HEADER_SIZE;
        // A zero byte where a frame id should be starts the padding.
        while (pos + frameHeaderSize <= end && data[pos] != 0) {
            // Frame ids are ASCII, so the single-byte charset maps each byte to one character.
            final String id = new String(data, pos, idLength, "ISO-8859-1");
            int size = 0;
            if (version == 4) {
                size = syncsafe(data, pos + 4);
            } else {
                // Sizes in v2.2 and v2.3 are plain big-endian integers in the idLength bytes after
                // the id: a v2.3 size of 00 00 01 00 gives 256.
                for (int i = pos + idLength; i < pos + 2 * idLength; i++) {
                    size = size << 8 | data[i] & 0xff;
                }
            }
            pos += frameHeaderSize;
            // A frame under one byte, which has no room for the encoding byte, or one reaching
            // past the declared tag means a broken tag. As this checks against tagEnd and not the
            // array, it throws the same way whether the data is whole or cut short.
            if (size < 1 || size > tagEnd - pos) {
                throw new IOException("Frame " + id + " of " + size + " bytes doesn't fit the tag");
            }
            // The frame fits the tag but not the bytes at hand, so the data was cut here and
            // reading stops with what was found before it.
            if (size > data.length - pos) {
                break;
            }
            if ("TPE1".equals(id) || "TP1".equals(id)) {
                trackInfo.artist = text(data, pos, size);
            } else if ("TALB".equals(id) || "TAL".equals(id)) {
                trackInfo.album = text(data, pos, size);
            } else if ("TPUB".equals(id) || "TPB".equals(id)) {
                trackInfo.publisher = text(data, pos, size);
            }
            // Frames that aren't kept are skipped by their size, and a later duplicate of a kept
            // frame overwrites the earlier value.
            pos += size;
        }
        return trackInfo;
    }

    /** A syncsafe integer: 4 bytes of 7 bits each. */
    private static int syncsafe(byte[] data, int offset) throws IOException {
        int value = 0;
        for (int i = offset; i < offset + 4; i++) {
            // Each byte must keep its top bit clear, so the OR below only ever adds a value from 0
            // to 127.
            if ((data[i] & 0x80) != 0) {
                throw new IOException("Bad syncsafe size");
            }
            // Four 7-bit groups give at most 28 bits, so the value can't overflow or turn
            // negative.
            value = value << 7 | data[i];
        }
        return value;
    }

    /** A text frame: its encoding byte, then the text, which ends at its first NUL if it has one. */
    private static String text(byte[] data, int offset, int size) throws IOException {
        final String charset;
        // The encoding byte is signed, so a byte above 127 shows up negative in the error message.
        switch (data[offset]) {
            case 0:
                charset = "ISO-8859-1";
                break;
            case 1:
                // Java's UTF-16 reads the byte order mark.
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                throw new IOException("Unknown text encoding " + data[offset]);
        }
        // size - 1 may be 0, which gives an empty string; the String constructor replaces
        // malformed bytes rather than throwing.
        final String text = new String(data, offset + 1, size - 1, charset);
        // The NUL is searched for after decoding, so a UTF-16 terminator of two zero bytes is
        // found as one character, and any text after it is dropped.
        final int nul = text.indexOf('\0');
        return nul < 0 ? text : text.substring(0, nul);
    }
}
