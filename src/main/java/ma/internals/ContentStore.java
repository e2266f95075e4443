package ma.internals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.gregorie.environ.ReportError;

// ContentStore loads message content bytes into memory, then allows
//   these bytes to be read back as a stream or a byte array.
//
// A line starting with 'From ' followed by a space or tab can be escaped
//   by inserting a '>' in front of it, by editing the loaded content.
public class ContentStore {
    private int debug = 0;
    private ReportError re = null;

    private int contentSize = 0;
    private byte[] contentBuffer = null;

    /**
     * Matches a newline followed by From. targetMatchedAt then also requires a space or tab after
     * it. scanLength must equal the length of target.
     */
    private byte[] target = new byte[] {'\n','F','r','o','m'};
    private int scanLength = 5;

    public ContentStore(int debug_p, ReportError re_p) {
        debug = debug_p;
        re = re_p;
    }

    //-----------------------------------------------------------------------
    //   load - load content from a database stream
    //-----------------------------------------------------------------------
    public void load(InputStream content_p) {
        int readCount = 0;

        if (debug > 2) {
            re.trace("load() entered");
        }

        try {
            // The whole stream is read, since available() may give less than its length.
            byte[] content = content_p.readAllBytes();
            readCount = contentSize = content.length;
            // The 4 spare bytes hold the two CRLF pairs appended below, so those appends never
            // overrun.
            contentBuffer = Arrays.copyOf(content, contentSize + 4);

            // remove any trailing newlines
            while (contentSize > 0 &&
                   (contentBuffer[contentSize-1] == '\r'
                    || contentBuffer[contentSize-1] == '\n'))
            {
                --contentSize;
            }

            // now end the content with two CRLF pairs, so that it is
            //   followed by a blank line
            contentBuffer[contentSize++] = '\r';
            contentBuffer[contentSize++] = '\n';
            contentBuffer[contentSize++] = '\r';
            contentBuffer[contentSize++] = '\n';
        } catch (IOException e) {
            re.error("Error:" + e.getMessage() + " message body from database");
        }

        if (debug > 2) {
            re.trace("load() finished: bytes available " + contentSize +
                     ", read " + readCount);
        }
    }

    //-----------------------------------------------------------------------
    //   getStream - return the bytebuffer as a stream
    //-----------------------------------------------------------------------
    public ByteArrayInputStream getStream() {
        // Only the first contentSize bytes are exposed, not the spare tail of the buffer.
        return new ByteArrayInputStream(contentBuffer, 0, contentSize);
    }

    //-----------------------------------------------------------------------
    //   read - copy the bytebuffer into the given byte array
    //-----------------------------------------------------------------------
    public void read(byte[] buffer_p) {
        // buffer_p must hold at least getSize() bytes.
        for (int i=0; i<contentSize; ++i) {
            buffer_p[i] = contentBuffer[i];
        }
    }

    //-----------------------------------------------------------------------
    //   modificationNeeded - check if data needs fixing
    //-----------------------------------------------------------------------
    public boolean modificationNeeded() {
        boolean needed = false;

        for (int i=0; i<contentSize; ++i) {
            // A match starts at a newline, so From at the very start of the content is never
            // matched.
            if (targetMatchedAt(i)) {
                needed = true;
                break;
            }
        }

        if (debug > 2) {
            re.trace(needed + " = modificationNeeded()");
        }

        return needed;
    }

    //-----------------------------------------------------------------------
    //   fix - insert '>' as needed and return a count
    //-----------------------------------------------------------------------
    public int fix() {
        int jx = 0;
        int oldContentSize = contentSize;
        int count = 0;
        // Each source byte adds at most one '>', so twice the size always fits. For example, 1000
        // bytes get a 2000-byte scratch buffer.
        byte[] fixedBuffer = new byte[contentSize * 2];

        for (int ix=0; ix<oldContentSize; ++ix) {
            // copy from one buffer to other and make changes there
            fixedBuffer[jx++] = contentBuffer[ix];
            // Matching reads the unmodified contentBuffer, so inserted '>' bytes create no new
            // matches. Calling this again finds none, since "\n>From" no longer matches.
            if (targetMatchedAt(ix)) {
                // The '>' goes after the newline, so "\nFrom x" becomes "\n>From x".
                fixedBuffer[jx++] = '>';
                ++contentSize;
                ++count;
            }
        }

        // copy the fixed buffer back into contentBuffer
        contentBuffer = new byte[contentSize];
        for (int ix=0; ix<contentSize; ++ix) {
            contentBuffer[ix] = fixedBuffer[ix];
        }

        if (debug > 2) {
            re.trace(count + " = fix() content was " + oldContentSize +
                     " bytes, now " + contentSize + " bytes");
        }

        return count;
    }

    //-----------------------------------------------------------------------
    //   getSize - get the size of the contentBuffer
    //-----------------------------------------------------------------------
    public int getSize() {
        return contentSize;
    }

    //-----------------------------------------------------------------------
    //   targetMatchedAt - look for the target at the current point
    //
    //   we have a match if we find the 5 characters plus either a space or
    // tab.
    //-----------------------------------------------------------------------
    private boolean targetMatchedAt(int index_p) {
        boolean matched = true;
        int i = 0;

        // more needed bytes than we have?
        if (contentBuffer.length - index_p < scanLength) {
            matched = false;
        }

        // have enough bytes, so look for a match
        else {
            for (i=0; i<scanLength; ++i) {
                if (contentBuffer[index_p + i] != target[i]) {
                    matched = false;
                    break;
                }
            }
        }

        // we have the right bytes, but only have a match if the following
        //   character is a space or a tab
        if (matched) {
            // i equals scanLength here, so ix is the byte just after From.
            int ix = index_p + i;
            if (contentBuffer[ix] != ' ' && contentBuffer[ix] != '\t') {
                matched = false;
            }
        }

        return matched;
    }

}
