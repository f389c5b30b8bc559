package com.dalderio.crypto;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * CryptoOutputStream is a {@link CipherOutputStream} wrapping the output stream provided, and automatically writing
 * a header to be able to identify the outgoing bytes as being encrypted by this library.
 */
public class CryptoOutputStream extends CipherOutputStream {

    private static final byte[] MAGIC = new byte[] { 'S', 'L', 'C', 'S' };
    /**
     * Metadata for this implementation of CryptoOutputStream, including:
     * <ul>
     *     <li>MAGIC: Magic bytes (to identify the corresponding output)</li>
     *     <li>VERSION: Version of the encoding</li>
     *     <li>METHOD: Method used for encryption (AES_CBC_PKCS5)</li>
     * </ul>
     */
    public static final byte[] METADATA = Util.join(
        MAGIC,
        new byte[] { Util.toByte(Crypto.VERSION), Util.toByte(CipherType.AES_CBC_PKCS5.getId()) }
    );

    //Whether the header has already been written
    private boolean wroteHeader;

    //Cipher to use to encrypt
    private Cipher cipher;

    //Underlying OutputStream
    private OutputStream os;

    /**
     * Constructor wrapping the provided OutputStream with an encryption layer with the provided cipher
     * @param outputStream Stream to encrypt
     * @param cipher Cipher to use for encryption
     */
    public CryptoOutputStream(final OutputStream outputStream, final Cipher cipher) {
        super(outputStream, cipher);
        this.cipher = cipher;
        this.os = outputStream;
        this.wroteHeader = false;
    }

    @Override
    public void write(final int i) throws IOException {
        this.writeHeader();
        super.write(i);
    }

    @Override
    public void write(final byte[] bytes) throws IOException {
        this.writeHeader();
        super.write(bytes);
    }

    @Override
    public void write(final byte[] bytes, final int offset, final int length) throws IOException {
        this.writeHeader();
        super.write(bytes, offset, length);
    }

    @Override
    public void close() throws IOException {
        this.writeHeader();
        super.close();
    }

    /**
     * Write the header if not previously written (first time write or close is requested).
     *
     * @throws IOException if writing of the header was requested but unsuccessful
     */
    private void writeHeader() throws IOException {
        if(!this.wroteHeader) {
            this.wroteHeader = true;
            final byte[] metadataAndIv = Util.join(CryptoOutputStream.METADATA, this.cipher.getIV());
            final byte[] header = Util.join(new byte[] { Util.toByte(metadataAndIv.length + 1) }, metadataAndIv);
            os.write(header);
        }
    }

}
