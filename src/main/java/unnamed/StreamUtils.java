/*
 * Groups file helpers: writing a stream into a fixed external-cache file or into the export
 * directory, copying through file channels, zipping files and guessing a file's type. Type
 * detection tests for a zip holding a non-empty "guns_db_encrypted" entry before testing the JPEG
 * start bytes, so a file passing both counts as a database. The helpers close different things:
 * copyStream closes only the output, copyStreamToZip only the input, copyChannel both channels,
 * and the two write helpers only the file they create.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class StreamUtils  {

	/**
	 * NO_FILE covers null, missing or directory paths; UNSUPPORTED is the fallback for an existing
	 * file that passes neither check.
	 */
	public enum FileType {
		NO_FILE, UNSUPPORTED, DATABASE, JPEG
	}

	public static FileType detectFileType(File file)  {

		FileType detectedType = FileType.UNSUPPORTED;

		if (file == null || !file.exists() || file.isDirectory())  {
			detectedType = FileType.NO_FILE;
		} else if (isDatabase(file)) {
			detectedType = FileType.DATABASE;
		} else if ( isJpeg(file)) {
			detectedType = FileType.JPEG;
		}

		return detectedType;
	}

	public static FileType detectFileType(String pathName) {

		return detectFileType(new File(pathName));

	}
	
	/**
	 * Every call writes the same file name in the external cache, overwriting the last one, and
	 * copies in 32 KB blocks; the input stream stays open for the caller.
	 */
	public static File writeToExternalCache(Activity activity, InputStream in) throws IOException {
		final File extCacheDir = activity.getExternalCacheDir();
		final File file = new File(extCacheDir,"gunsafeTEMP.gsdb");
        final FileOutputStream fos = new FileOutputStream(file);
        final byte[] data = new byte[32768];
        int count;
        try {
            while ((count = in.read(data)) != -1) {
                fos.write(data, 0, count);
            }
        } finally {
            fos.close();
        }

        return file;
    }

    /**
     * Works like writeToExternalCache, but writes into the export directory under the given name,
     * replacing any file of that name.
     */
    public static File copyToDir(Activity activity, InputStream in, String file) throws IOException {
        final File extCacheDir = new File(DatabaseExportHelper.getExportDirectory(activity));
        final File _file = new File(extCacheDir,file);
        final FileOutputStream fos = new FileOutputStream(_file);
        final byte[] data = new byte[32768];
        int count;
        try {
            while ((count = in.read(data)) != -1) {
                fos.write(data, 0, count);
            }
        } finally {
            fos.close();
        }
        return _file;
    }

	/**
     * Copy one file stream to another through their channels. Both channels
     * are closed afterwards.
     *
     * @param resource
     * @param out
     * @throws java.io.IOException
     */
    public static void copyChannel(FileInputStream resource, FileOutputStream out) throws IOException {
        FileChannel from = null;
        FileChannel to = null;
        try {
            from = resource.getChannel();
            to = out.getChannel();
            from.transferTo(0, from.size(), to);
        } finally {
            // The nested finally blocks close the output channel even when closing the input
            // channel throws.
            try {
                if (from != null) {
                    from.close();
                }
            } finally {
                if (to != null) {
                    to.close();
                }
            }
        }
    }

    /**
     * Copy an InputStream to a ZipfileOutputStream, use this method.
     *
     * @param resource Data to write into the zip entry; closed afterwards.
     * @param out      Where data should be written to.
     * @throws java.io.IOException
     */
    private static void copyStreamToZip(FileInputStream resource, ZipOutputStream out) throws IOException {
        final byte[] data = new byte[32768];
        int count;
        try {
            while ((count = resource.read(data)) != -1) {
                out.write(data, 0, count);
            }
        } finally {
            resource.close();
        }
    }


    /**
     * Zip the given files into the output stream, one entry per file.
     *
     * @param out
     * @param resources
     * @throws java.io.IOException
     */
    public static void zipFiles(FileOutputStream out, File... resources) throws IOException {
        final ZipOutputStream zipout = new ZipOutputStream(out);
        for (File res : resources) {
            // Entries are named by file name alone, so two files with the same name from different
            // directories make ZipOutputStream throw a ZipException for the duplicate entry.
            zipout.putNextEntry(new ZipEntry(res.getName()));
            copyStreamToZip(new FileInputStream(res), zipout);
            zipout.closeEntry();
        }
        zipout.flush();
        // Closing the zip stream also closes the FileOutputStream passed in.
        zipout.close();
    }

    public static void copyStream(final InputStream in, OutputStream out) throws IOException {
        final byte[] data = new byte[32768];
        int count;
        try {
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
        } finally {
            // Only the output is closed here; the input stays open for the caller.
            out.close();
        }
    }

	private static boolean isJpeg(File file) {
		try {
			// The matcher compares bytes from the start of the file with the two magic bytes; an
			// IOException is printed and counts as not a JPEG.
			return StreamScanner.scan(file, new ChunkMatcher() {
				final byte[] magic = new byte[]{(byte) 0xFF, (byte) 0xD8};
				int matched = 0;

				@Override
				public Object getResult() {
					return isFound();
				}

				@Override
				public boolean matches(byte[] chunk, int startPos, int len) {
					// matched carries progress across chunk calls; false comes at the first
					// mismatch or once both bytes have matched, and true only when the chunk ran
					// out before either.
					for (int i = startPos; i < startPos + len; i++) {
						if (magic[matched] == chunk[i]) {
							matched++;
							if ((matched == magic.length)) {
								return false;
							}

						} else {
							return false;
						}
					}
					return true;
				}

				public Boolean isFound() {
					return (matched == magic.length);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	static private boolean isDatabase(File file) {

		boolean rcv = false;
		ZipFile zip = null;

		try {
			zip = new ZipFile(file);

			ZipEntry entry = zip.getEntry("guns_db_encrypted");
			// A file that can't be opened as a zip lands in a catch block and counts as not a
			// database; getSize() returns -1 when the size is unknown, which also fails the check.
			if (zip.size() > 0 && entry != null && entry.getSize() > 0) {
				rcv = true;
			}
		} catch (ZipException ex) {
			Log.i("GunSafe", "Exception thrown during Database Check." + ex.getMessage());
		} catch(IOException e) {
			Log.i("GunSafe", "Exception thrown during Database Check." + e.getMessage());
		} finally {
			// zip stays null when the constructor throws, so close is only tried on an opened
			// archive.
			if (zip != null) {
				try{
					zip.close();
				} catch(IOException e) {
					Log.i("GunSafe", "Exception thrown during Database Check." + e.getMessage());
				}
			}
		}

		return rcv;
	}
}
