/*
 * Parses a SIP NOTIFY whose body is multipart into chunks. parse reads the SipCommand, takes the
 * boundary parameter from its Content-Type, and split cuts the body at "--boundary" CRLF lines up
 * to the closing "--boundary--". Chunk.parse splits each part into headers and body at the first
 * blank line. A chunk that fails to parse stays null in the array, and getChunkById skips such
 * entries.
 */
package unique.packagename.rlmi;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RlmiNotify {

    private Chunk[] mChunks;
    private SipCommand mSipCommand;

    public static class Chunk {
        private Map<String, SipCommand.Header> mHeaders;
        private String mBody;

        public Chunk(Map<String, SipCommand.Header> headers, String body) {
            mHeaders = headers;
            mBody = body;
        }

        public String getContentType() {
            SipCommand.Header header = mHeaders.get( "Content-Type" );
            // Returns an empty string rather than null when the header is absent.
            return header != null ? header.getValue() : "";
        }

        public String getContentId() {
            SipCommand.Header header = mHeaders.get( "Content-ID" );
            String contentId = header != null ? header.getValue() : null;
            // Drops the first and last characters, for example "<abc>" becomes "abc".
            if( contentId != null ) contentId = contentId.substring( 1, contentId.length()-1 );
            return contentId;
        }

        public String getBody() {
            return mBody;
        }

        public static Chunk parse(String text) throws IOException {

            String[] parts = new String[2];

            // The first CRLF CRLF separates the headers from the body; anything after it,
            // including further blank lines, is body.
            int delim = text.indexOf( "\r\n\r\n" );
            if( delim < 0 ) throw new IOException( "Chunk has no header/body separator" );
            parts[0] = text.substring( 0, delim );
            parts[1] =text.substring( delim+"\r\n\r\n".length() );
            Map<String, SipCommand.Header> headers = new HashMap<String, SipCommand.Header>();
            SipCommand.parseHeaders( parts[0], headers );
            return new Chunk( headers, parts[1] );
        }
    }

    private RlmiNotify(SipCommand sipCommand, Chunk[] chunks) {
        mSipCommand = sipCommand;
        mChunks = chunks;
    }

    public int getChunksCount() {
        return mChunks.length;
    }

    public Chunk getChunk(int idx) {
        return mChunks[idx];
    }

    public SipCommand getSipCommand() {
        return mSipCommand;
    }

    public static RlmiNotify parse(String text) throws IOException {

        SipCommand sipCommand = SipCommand.parse( text );

        String contentType = sipCommand.getHeaderValue( "Content-Type" );
        // A NOTIFY without Content-Type is rejected before any splitting.
        if( contentType == null ) throw new IOException( "NOTIFY without Content-Type" );

        String boundary = SipCommand.getParamValue( contentType, "boundary" );

        Chunk[] chunks = split(sipCommand.getBody(), boundary);

        return new RlmiNotify(sipCommand, chunks);
    }

    private static Chunk[] split(String text, String delim) {
        ArrayList<String> parts = new ArrayList<String>(5);

        String delim1 = String.format("--%s\r\n", delim);
        String delim2 = String.format("--%s--", delim);
        int idx1 = 0;
        int idx2 = 0;
        int delim1Len = delim1.length();

        int textLength = text.length();
        int len = textLength - 1;
        while (idx1 >= 0 && idx1 < len) {

            // Example: for body "--b\r\nX--b\r\nY--b--" the first pass finds delimiters at 0 and
            // 6, giving part "X". The second pass falls back to the closing "--b--" at 12, giving
            // "Y". The third pass finds no opening delimiter and stops.
            idx1 = text.indexOf(delim1, idx1);
            if (idx1 < 0) {
                break;
            }

            idx2 = text.indexOf(delim1, idx1 + 1);
            if (idx2 < 0) {
                idx2 = text.indexOf(delim2, idx1 + 1);
            }

            // A part with no following delimiter of either kind is dropped.
            if (idx2 < 0) break;

            String part = text.substring(idx1 + delim1Len, idx2);
            parts.add(part);

            idx1 = idx2;
        }

        Chunk[] chunks = new Chunk[parts.size()];
        for (int idx = 0; idx < chunks.length; idx++) {
            try {
                chunks[idx] = Chunk.parse(parts.get(idx));
            } catch (IOException ex) {
                Log.w("Rlmi", "Cannot parse chunk", ex);
            }
        }

        return chunks;
    }

    public Chunk getChunkById(String id) {
        // Null entries are skipped, and id must not be null because equals is called on it.
        for( Chunk chunk: mChunks ) if( chunk != null && id.equals( chunk.getContentId() ) ) return chunk;
        return null;
    }
}
