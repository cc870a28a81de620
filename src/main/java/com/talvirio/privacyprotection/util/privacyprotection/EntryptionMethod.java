package com.talvirio.privacyprotection.util.privacyprotection;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Scrambles a file in place by XOR with a fixed key; the same call restores it.
 */
public class EntryptionMethod {
	private static final int KEY = 0x5A;

	public static void entryption(File file) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			byte[] buf = new byte[8192];
			long pos = 0;
			int n;
			while ((n = raf.read(buf)) > 0) {
				for (int i = 0; i < n; i++) {
					buf[i] ^= KEY;
				}
				// write the block back where it was read
				raf.seek(pos);
				raf.write(buf, 0, n);
				pos += n;
			}
		} finally {
			raf.close();
		}
	}
}
