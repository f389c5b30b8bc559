package com.dalderio.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Map;
import java.util.StringJoiner;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Crypto provides utilities for CryptoStream. The utilities to create Secrets are based on {@code openssl}
 * or Bouncy Castle. Usage information can be printed out by calling the executable with help arguments.
 */
public final class Crypto {

    /**
     * Static final string with SemVer
     */
    public static final String SEM_VER = "1.4.0";
    /**
     * Major version number extracted from {@link #SEM_VER}
     */
    public static final int VERSION = Integer.parseInt(SEM_VER.substring(0, SEM_VER.indexOf('.')));

    /**
     * A string to be used as a separator when printing results
     */
    private static final String SEPARATOR = "===============================================================";

    //Prevent class instantiation
    private Crypto() {

    }

    public static void main(final String... args) throws Exception {

        //Print help if no arguments are provided
        boolean printHelp = args.length == 0;

        //Default return value
        int code = 0;

        Security.addProvider(new BouncyCastleProvider());

        if(args.length > 0) {

            //Boolean for whether the operation involves file reading/writing
            final boolean fileMode = args.length == 4;

            switch(args[0]) {
                //Encryption (<File> <Output File> <Secret>) or (<Text to Encrypt> <Secret>)
                case "-e":
                case "--encrypt":

                    if(args.length == 3 || fileMode) {

                        //Check if the secret is valid
                        final String secret = args[fileMode ? 3 : 2];

                        if(secret != null && checkSecret(secret, fileMode)) {

                            try {

                                if(fileMode) {
                                    Util.copy(
                                        new FileInputStream(args[1]),
                                        CryptoStreamFactory.createOutputStream(secret, new FileOutputStream(args[2]))
                                    );

                                    System.out.println("Encryption complete @ " + args[2]);
                                } else {
                                    System.out.println(
                                        CryptoStreamFactory.encryptString(secret, args[1].getBytes(StandardCharsets.UTF_8))
                                    );
                                }
                            } catch(final Exception e) {
                                e.printStackTrace(System.err);
                                code = 1;
                            }

                        } else {
                            //Since no valid key provided, force exit
                            System.out.println("ERROR: Provide a valid secret.");
                            code = 1;
                        }

                    } else {
                        System.out.println("ERROR: Not enough arguments for encryption\n");
                        code = 1;
                        printHelp = true;
                    }
                    break;
                //Decryption (<File> <Output File> <Secret>) or (<Encrypted Text> <Secret>)
                case "-d":
                case "--decrypt":
                    if(args.length == 3 || fileMode) {

                        if (fileMode) {
                            if (!checkFile(args[1], fileMode)) {
                                code = 1;
                                break;
                            }
                        }

                        final String secret = args[fileMode ? 3 : 2];

                        if(secret != null && checkSecret(secret, fileMode)) {

                            try {
                                if(fileMode) {
                                    Util.copy(
                                        CryptoStreamFactory.createInputStream(secret, args[1]),
                                        new FileOutputStream(args[2])
                                    );
                                    System.out.println("Decryption complete @ " + args[2]);
                                } else {
                                    System.out.println(CryptoStreamFactory.decryptString(secret, args[1]));
                                }
                            } catch(final Exception e) {
                                code = 1;
                                e.printStackTrace(System.err);
                            }

                        } else {
                            //Since no valid key provided, force exit
                            System.out.println("ERROR: Provide a valid secret.");
                            code = 1;
                        }

                    } else {
                        System.out.println("ERROR: Not enough arguments for decryption\n");
                        code = 1;
                        printHelp = true;
                    }
                    break;
                //Check file
                case "-f":
                case "--file":
                    if(args.length == 2) {
                        checkFile(args[1], false);
                    } else {
                        System.out.println("ERROR: Need to specify a path to the file to analyze\n");
                        printHelp = true;
                        code = 1;
                    }
                    break;
                //Generate secret
                case "-g":
                case "--generate":
                    if(args.length == 3) {
                        generateSecret(args[1], args[2]);
                    } else {
                        System.out.println("ERROR: Need to specify type of key to generate, and generation mechanism\n");
                        listAvailableCiphers();
                        code = 1;
                    }
                    break;
                //Just print the help information
                case "-h":
                case "--help":
                    printHelp = true;
                    break;
                //List available cipher (encryption algorithms)
                case "-l":
                case "--list":
                    listAvailableCiphers();
                    break;
                //Check secret
                case "-s":
                case "--secret":
                    if(args.length == 2) {
                        checkSecret(args[1], false);
                    } else {
                        System.out.println("ERROR: Need to specify the Secret to analyze\n");
                        printHelp = true;
                        code = 1;
                    }
                    break;
                default:
                    printHelp = true;
            }

        }

        //If print help was requested, then do so
        if(printHelp) {
            printHelp();
        }


        System.exit(code);
    }

    /**
     * Check if the file at the provided path has been encrypted by this library, and, if not silent,
     * print the header information
     * @param path File to be checked
     * @param silent Whether or not to skip printing the header information
     * @return Whether the header corresponds to that of this library
     */
    private static boolean checkFile(final String path, final boolean silent) {
        //Instance file
        final File file = new File(path);

        if(!file.exists()) {
            System.out.println(String.format("ERROR: The file at '%s' does not exists", path));
            return false;
        }

        try {
            final boolean isEncrypted = CryptoStreamFactory.isFileEncrypted(path);
            //Print message for whether or not the file is encrypted with this library
            if(!isEncrypted) {
                System.out.println(String.format("'%s' has not been encrypted with this library", path));
                return false;
            } else {
                System.out.println(String.format("'%s' has been encrypted with this library", path));

                //Print header information
                if(!silent) {
                    //Read header
                    final byte[] header = new byte[CryptoStreamFactory.getHeaderSize(path)];
                    try(final RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r")) {
                        randomAccessFile.read(header);
                    }

                    //Print header info
                    System.out.println(getHeaderInfo(header));
                }

                return true;
            }
        } catch(final IOException e) {
            System.out.println("ERROR reading file: " + e.getMessage());
            return false;
        }

    }

    /**
     * Generate a symmetric or asymmetric key
     * @param type Encryption type
     * @param mechanism Generation mechanism (Java, Native, etc)
     */
    private static void generateSecret(final String type, final String mechanism) {

        try {
            final CipherType ct = CipherType.valueOf(type.toUpperCase());

            if(ct == CipherType.NONE){
                return;
            }

            StringJoiner sj = new StringJoiner("\n");
            sj.add(String.format("Generated key (%s):", ct)).add(SEPARATOR);

            if (ct == CipherType.RSA || ct == CipherType.ED25519) {

                //Asymmetric key pair, generated in Java with "-j", natively otherwise
                final Map<String, String> key = (mechanism.equals("-j")?
                    SshKeyGenerator.generateJava(ct):
                    SshKeyGenerator.generate(ct));
                sj.add(String.format("%s %s", key.get("type"), key.get("public")))
                    .add(SEPARATOR)
                    .add(key.get("private"))
                    .add(SEPARATOR)
                    .add(key.get("fingerprint"));
            } else {
                sj.add(Secret.generate(ct).toString());
            }

            System.out.println(sj.add(SEPARATOR));

        } catch(final IllegalArgumentException e) {
            System.out.println(String.format("Invalid Cipher Type: %s", type));
            listAvailableCiphers();
        }

    }

    /**
     * Print the help information
     */
    private static void printHelp() {
        final StringJoiner sj = new StringJoiner("\n");
        sj.add("Crypto Version " + SEM_VER);
        sj.add("\nNAME\n\tCrypto -- Utilities for CryptoStream library\n");
        sj.add("DESCRIPTION\n\tProvide functionality to generate strong symmetric keys (Secrets) for encryption");
        sj.add("\tor string asymmetric public/private key pairs to use with the SSH protocol.");
        sj.add("\tAllows to check existing Secrets and extract their properties (type, strength, etc).");
        sj.add("\tAllows to determine whether or not a particular file has been encrypted using this library.");
        sj.add("\tAlso, given a particular file and Secret, allows to encrypt it or decrypt it.\n");
        sj.add("The following options are available\n");

        sj.add("\t-f <path>, --file <path>\n\t\tCheck if the checkFile at <path> is encrypted\n");
        sj.add("\t-g <type> <mechanism>, --generate <type> <mechanism>\n\t\tGenerates a new Secret\n");
        sj.add("\t-h, --help\n\t\tThis usage information\n");
        sj.add("\t-l, --list\n\t\tList the available Secret types\n");
        sj.add("\t-s <secret>, --secret <secret>\n\t\tPrint header info for the secret\n");

        sj.add("\t-e, --encrypt <Input File> <Output File> <Secret>\n\t\tEncrypt a file\n");
        sj.add("\t-e, --encrypt <Text to Encrypt> <Secret>\n\t\tEncrypt a text\n");
        sj.add("\t-d, --decrypt <Input File> <Output File> <Secret>\n\t\tDecrypt a file\n");
        sj.add("\t-d, --decrypt <Encrypted Text> <Secret>\n\t\tDecrypt a text\n");

        //Print the help information
        System.out.println(sj.toString());
    }

    /**
     * List the available cipher types
     */
    private static void listAvailableCiphers() {
        System.out.println("Available Secret types:");
        for(final CipherType ct : CipherType.values()) {

            if (ct == CipherType.NONE) {
                continue;
            }

            System.out.println("\t" + ct.toString());
        }
        System.out.println("Available mechanisms:");
        System.out.println("\t-j: Java (requires BouncyCastle)");
        System.out.println("\t-n: Native (requires OpenSSL 3.x)");
    }

    /**
     * Check if the provided key in string format can be interpreted correctly and is hence valid
     * @param key String representation of a key, with or without encoding
     * @param silent Whether to skip printing information about the key
     * @return Whether the string represents a valid key
     */
    private static boolean checkSecret(final String key, final boolean silent) {
        try {
            final Secret secret = new Secret(key);
            if(!silent) {
                //Header followed by IV, laid out as in an encrypted stream
                final byte[] header = new byte[secret.getHeader().length + secret.getIV().length];
                System.arraycopy(secret.getHeader(), 0, header, 0, secret.getHeader().length);
                System.arraycopy(secret.getIV(), 0, header, secret.getHeader().length, secret.getIV().length);

                System.out.println(getHeaderInfo(header));
            }
            return true;
        } catch(final CryptoStreamException e) {
            System.out.println("Invalid Secret: " + e.getMessage());
            return false;
        }
    }

    /**
     * Retrieve header information from provided header
     * @param header Header of the encoded file
     * @return String containing header information
     */
    private static String getHeaderInfo(final byte[] header) {
        int idx = 0;
        final byte[] magic = new byte[4];
        final byte[] iv = new byte[16];

        //Arraycopy the magic, which follows the header size field, and the IV, which ends the header
        System.arraycopy(header, 1, magic, 0, magic.length);
        System.arraycopy(header, header.length - iv.length, iv, 0, iv.length);

        //Print all of the components of the header:
        final StringJoiner sj = new StringJoiner("\n");
        sj.add("Secret Information").add(SEPARATOR);
        sj.add("Header size: " + Util.unsign(header[idx++]));
        idx += magic.length;
        //Print the magic bytes as a string...
        sj.add("Magic: " + new String(magic, StandardCharsets.UTF_8));
        sj.add("Version: " + Util.unsign(header[idx++]));
        //Print the type of method used for the encryption, by name:
        sj.add("Type: " + CipherType.valueOf(Util.unsign(header[idx++])));
        //Print key metadata when the second magic byte is 'C'
        if(magic[1]=='C') {
            int keySizeBytes = Util.unsign(header[idx++]);

            sj.add("Encryption algorithm: " + CipherType.valueOf(
                Util.unsign(header[idx])).getAlgorithm());

            sj.add(String.format("Key size: %d bytes (%d bits)", keySizeBytes, keySizeBytes*8));
        }
        sj.add("IV: " + Util.toString(iv)).add(SEPARATOR);
        return sj.toString();
    }

}
