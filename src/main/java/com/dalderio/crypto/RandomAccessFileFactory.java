/*
 * Opens a RandomAccessFile for the given path and mode. CryptoStreamFactory reads file header
 * metadata through its static instance.
 */
package com.dalderio.crypto;

import java.io.IOException;
import java.io.RandomAccessFile;

class RandomAccessFileFactory {

    RandomAccessFile getInstance(final String path, final String mode) throws IOException {
        return new RandomAccessFile(path, mode);
    }

}
