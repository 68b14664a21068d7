package unnamed;

/**
 * Looks at a file chunk by chunk for StreamScanner.
 */
public interface ChunkMatcher {

    /**
     * The outcome once scanning stops.
     */
    Object getResult();

    /**
     * Looks at chunk[startPos .. startPos + len). Returns false to stop the scan.
     */
    boolean matches(byte[] chunk, int startPos, int len);
}
