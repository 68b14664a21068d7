package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Feeds a file to a ChunkMatcher in chunks.
 */
public class StreamScanner {

    /**
     * Hands each chunk to the matcher until it returns false or the file ends, then returns the
     * matcher's result (true only for Boolean.TRUE).
     */
    public static boolean scan(File file, ChunkMatcher matcher) throws IOException {
        byte[] chunk = new byte[8192];
        InputStream in = new FileInputStream(file);
        try {
            int count;
            while ((count = in.read(chunk)) != -1) {
                if (!matcher.matches(chunk, 0, count)) {
                    break;
                }
            }
        } finally {
            in.close();
        }
        return Boolean.TRUE.equals(matcher.getResult());
    }
}
