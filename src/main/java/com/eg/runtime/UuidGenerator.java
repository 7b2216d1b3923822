/*
 * Produces random version-4 UUID strings from one shared SecureRandom. It prefers the SHA1PRNG
 * algorithm and falls back to the platform default when that algorithm is unavailable. The
 * generator can be reseeded or replaced while running.
 */
package com.eg.runtime;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public class UuidGenerator {
    private static volatile SecureRandom random;

    private static final String ALGORITHM = "SHA1PRNG"; // Algorithm to start with

    static {
        try {
            random = SecureRandom.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // Fall back to the default SecureRandom.
            random = new SecureRandom();
        }
    }

    /**
     * A convenience method to return a {@link String} representation of the generated UUID.
     * 
     */
    public static String generateUuidString() {
        try {
            return generateRandomUuid().toString();
        } catch (UuidException throwable) {
        }
        return null;
    }

    /**
     * Returns a randomly generated (type 4) immutable UUID.
     * 
     */
    private static UUID generateRandomUuid() {
        try {
            byte[] randomBytes = new byte[16];
            random.nextBytes(randomBytes);

            // Byte 6 carries the version in its high nibble: 0xff becomes 0x0f after the mask and
            // 0x4f after the OR, which gives version 4.
            randomBytes[6] &= 0x0f;
            randomBytes[6] |= 0x40; // Type 4

            // The top two bits of byte 8 are forced to binary 10: 0xff becomes 0x3f after the
            // mask, then 0xbf.
            randomBytes[8] &= 0x3f;
            randomBytes[8] |= 0x80; // Variant 2

            return uuidFromBytes(randomBytes);
        } catch (UuidException throwable) {
        }
        return null;
    }

    private static UUID uuidFromBytes(byte[] bytes) {
        long mostSigBits = 0;
        long leastSigBits = 0;

        // Any length other than 16 yields null instead of a UUID.
        if (bytes.length != 16) {
            return null;
        }

        // Bytes are packed big-endian, so byte 0 lands in the top 8 bits. The 0xff mask stops sign
        // extension: byte -1 adds 255 instead of setting every bit of the long.
        for (int index = 0; index < 8; index++) {
            mostSigBits = (mostSigBits << 8) | (bytes[index] & 0xff);
        }

        for (int index = 8; index < 16; index++) {
            leastSigBits = (leastSigBits << 8) | (bytes[index] & 0xff);
        }

        return new UUID(mostSigBits, leastSigBits);
    }

    public static void setSeed(byte[] seed) {
        try {
            UuidGenerator.random.setSeed(seed);
        } catch (UuidException throwable) {
        }
    }

    public static void setAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        try {
            // The field is volatile, so threads calling nextBytes see the new generator; an
            // unknown name throws NoSuchAlgorithmException and leaves the old one in place.
            UuidGenerator.random = SecureRandom.getInstance(algorithm);
        } catch (UuidException throwable) {
        }
    }
}
