/*
 * Computes MD5 digests of byte arrays or streams and compares their lowercase hex form against an
 * expected hex string. validate and validateFile check a digest, while computeChecksum and
 * computeFileChecksum return its hex string. Every path goes through calculateMD5Checksum or
 * inputStreamToMD5 and then convertHashToString. The public checking and hex methods turn failures
 * into false or null instead of throwing.
 */
package com.torlelor.android.plus.assetmanager;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Calculates checksum and perform validation
 */
public class MD5Validator {

    /**
     * @param fileBytes bundle file as byte array
     * @param hashString checksum generated from server
     * @return true if validation passes else return false
     */
    public static boolean validate(byte[] fileBytes, String hashString) {
        if (fileBytes == null || hashString == null)
            return false;

        return validateMD5(calculateMD5Checksum(fileBytes), hashString);
    }

    /**
     * @param fileStreams stream from downloaded file
     * @param hashString checksum generated from server
     * @return true if validation passes else return false
     */
    public static boolean validateFile(InputStream fileStreams, String hashString) {
        if (fileStreams == null || hashString == null)
            return false;

        try {
            return validateMD5(inputStreamToMD5(fileStreams), hashString);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param fileBytes bundle file as byte array
     * @return checksum generated from the file bytes
     */
    public static String computeChecksum(byte[] fileBytes) {
        final byte[] md5Checksum = calculateMD5Checksum(fileBytes);
        if (md5Checksum != null) {
            return convertHashToString(md5Checksum);
        }

        return null;
    }

    /**
     * @param fileStreams bundle file as streams
     * @return checksum generated from the downloaded file
     */
    public static String computeFileChecksum(InputStream fileStreams) {
        try {
            if (fileStreams != null) {
                final byte[] md5Checksum = inputStreamToMD5(fileStreams);
                if (md5Checksum != null) {
                    return convertHashToString(md5Checksum);
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * @param fileBytes bundle file as byte array
     * @return new checksum as byte array
     */
    public static byte[] calculateMD5Checksum(byte[] fileBytes) {
        try {
            final MessageDigest md = getMD5Digest();
            // A null array throws here and is caught, giving null; validate rejects null input
            // before reaching this point.
            md.update(fileBytes, 0, fileBytes.length);
            return md.digest();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Match two checksum of same type
     * @param md5Checksum new checksum as byte array
     * @param hashString checksum generated from server
     * @return True if new checksum matched the checksum generated from server
     */
    public static boolean validateMD5(byte[] md5Checksum, String hashString) {
        if (md5Checksum == null || hashString == null)
            return false;

        // The comparison ignores case, so an uppercase hex string from the server still matches
        // the lowercase digest.
        return convertHashToString(md5Checksum).equalsIgnoreCase(hashString);
    }

    /**
     * @param updateStream bundle file as streams
     * @return checksum of new bundle file
     */
    public static byte[] inputStreamToMD5(InputStream updateStream) throws RuntimeException {
        try {
            final byte[] buffer = new byte[1024];
            final MessageDigest md = getMD5Digest();
            int numRead = 0;
            // Reads until read returns -1 at end of stream, and skips reads that return no bytes.
            while (numRead != -1) {
                numRead = updateStream.read(buffer);
                if (numRead > 0) {
                    md.update(buffer, 0, numRead);
                }
            }

            return md.digest();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return new byte[0];
        } finally {
            // The stream is always closed here, so callers must not reuse it after passing it in.
            if (updateStream != null) {
                try {
                    updateStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * @param md5Checksum new checksum as byte array
     * @return checksum as String
     */
    private static String convertHashToString(byte[] md5Checksum) {
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < md5Checksum.length; i += 1) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, giving
            // exactly two digits per byte. For example, byte 0x0a becomes 0x10a, then "10a", then
            // "0a". A 16-byte MD5 digest yields 32 characters.
            result.append(Integer.toString((md5Checksum[i] & 0xff) + 0x100, 16).substring(1));
        }
        // Locale.US keeps the lowercasing independent of the device locale.
        return result.toString().toLowerCase(Locale.US);
    }

    /**
     * Gets an instance of a MessageDigest for MD5
     */
    private static MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        // Every Java platform must provide MD5, so this exception is not expected in practice.
        return MessageDigest.getInstance("MD5");
    }
}
