/*
 * Receives a request payload from a stream into a staging directory with a fixed name pattern, and
 * publishes a small receipt that a later reader checks before it uses the payload. receive checks
 * the directory, reads a 33-byte token line and then exactly requestedLength payload bytes, writes
 * the payload, writes a .pending receipt, hard-links it to .ready and removes .pending. ready
 * checks the directory and the receipt again and confirms that the payload size matches the length
 * in the receipt. When .ready is absent, ready returns the .error receipt written by
 * recordFailure, or PENDING if neither file exists. Exception messages double as keys that
 * diagnostic maps to short codes.
 */
package com.elrilin.roip.wifi;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class WifiRequestStaging {
    /**
     * Upper bound on requestedLength in receive and on the length parsed from a receipt in ready.
     */
    static final int MAX_PAYLOAD = 4_063;
    /**
     * Returned by ready when neither the .ready nor the .error file exists yet.
     */
    static final String PENDING = "ROIP_WIFI_STAGE_PENDING";

    /**
     * Versioned header of the success receipt; receive writes it and ready's regex requires it, so
     * both must change together.
     */
    private static final String PREFIX = "ROIP_WIFI_STAGED_V1:";

    private WifiRequestStaging() {
    }

    /**
     * Accepts only a request.json inside a directory named roip-wifi- plus 32 lowercase hex
     * digits, and returns that directory, e.g. /data/local/tmp/roip-wifi-<32 hex>/request.json
     * gives /data/local/tmp/roip-wifi-<32 hex>. lstat does not follow links, so a symlink fails
     * S_ISDIR. Any lstat failure, including a missing directory, becomes "Staging reservation
     * unavailable".
     */
    static String directory(String path) throws IOException {
        if (path == null || !path.matches("/data/local/tmp/roip-wifi-[0-9a-f]{32}/request\\.json")) {
            throw new IOException("Invalid staging path");
        }
        String directory = path.substring(0, path.lastIndexOf('/'));
        final StructStat stat;
        try {
            stat = Os.lstat(directory);
        } catch (Exception failure) {
            throw new IOException("Staging reservation unavailable", failure);
        }
        // Only the permission bits are compared, and they must be exactly 0700, with the owner uid
        // 0 or 2000.
        if (!OsConstants.S_ISDIR(stat.st_mode)
                || (stat.st_mode & 0777) != 0700
                || (stat.st_uid != 0 && stat.st_uid != 2000)) {
            throw new IOException("Invalid staging reservation");
        }
        return directory;
    }

    /**
     * Same ownership rule as the directory check, but for a regular file with mode exactly 0600;
     * applied to every created file and every file read back.
     */
    private static boolean validFile(StructStat stat) {
        return OsConstants.S_ISREG(stat.st_mode)
                && (stat.st_mode & 0777) == 0600
                && (stat.st_uid == 0 || stat.st_uid == 2000);
    }

    /**
     * Builds ROIP_WIFI_STAGE_ERROR_V1:<code>:<errno>. The base code comes from the type:
     * LinkageError gives RUNTIME, SecurityException gives DENIED, and anything else gives IO,
     * including null. An exact message match below replaces that code, e.g. "Staging payload write
     * failed" caused by an ErrnoException with errno 13 yields
     * ROIP_WIFI_STAGE_ERROR_V1:PAYLOAD_WRITE:13.
     */
    static String diagnostic(Throwable failure) {
        String code = failure instanceof LinkageError
                ? "RUNTIME"
                : failure instanceof SecurityException ? "DENIED" : "IO";
        String message = failure == null ? null : failure.getMessage();
        // Keys must match the messages thrown in this class exactly; an unmatched message keeps
        // the type-based code.
        for (String[] value : new String[][] {
                {"Invalid staging path", "PATH"},
                {"Staging reservation unavailable", "RESERVATION"},
                {"Invalid staging reservation", "RESERVATION_METADATA"},
                {"Invalid staging length", "LENGTH"},
                {"Incomplete staging frame", "FRAME"},
                {"Invalid staging token", "FRAME"},
                {"Invalid staging file", "FILE_METADATA"},
                {"Invalid staging receipt", "RECEIPT"},
                {"Staging payload write failed", "PAYLOAD_WRITE"},
                {"Staging receipt write failed", "RECEIPT_WRITE"},
                {"Staging receipt publication failed", "RECEIPT_PUBLISH"},
                {"Oversized staging receipt", "RECEIPT"},
                {"Incomplete staging receipt", "RECEIPT"},
                {"Incomplete staging payload", "PAYLOAD"}
        }) {
            if (value[0].equals(message)) {
                code = value[1];
                break;
            }
        }
        // Checks the failure and at most three causes and stops at the first ErrnoException. errno
        // stays 0 when there is none or when its value is outside 1..4095, which keeps it within
        // the four digits that storedFailure's regex allows.
        int errno = 0;
        Throwable current = failure;
        int depth = 0;
        while (current != null && depth < 4) {
            if (current instanceof ErrnoException) {
                int value = ((ErrnoException) current).errno;
                if (value > 0 && value <= 0xfff) {
                    errno = value;
                }
                break;
            }
            current = current.getCause();
            depth++;
        }
        return "ROIP_WIFI_STAGE_ERROR_V1:" + code + ":" + errno;
    }

    /**
     * Writes nothing unless the directory still passes its checks. Because create is exclusive, a
     * second failure for the same path is dropped and the first receipt is kept.
     */
    static void recordFailure(String path, Throwable failure) {
        try {
            directory(path);
            create(path + ".error",
                    (diagnostic(failure) + "\n").getBytes(StandardCharsets.US_ASCII));
        } catch (Exception | LinkageError ignored) {
            // Recording the failure is best effort.
        }
    }

    /**
     * Used by ready only when .ready is missing. A missing .error file means the transfer is still
     * in progress, and any other open error propagates.
     */
    private static String storedFailure(String path) throws Exception {
        final FileDescriptor descriptor;
        try {
            // O_NOFOLLOW refuses a symlink, and O_NONBLOCK keeps the open from blocking on a FIFO;
            // fstat then rejects anything that is not a 0600 regular file.
            descriptor = Os.open(path + ".error",
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW
                            | OsConstants.O_CLOEXEC | OsConstants.O_NONBLOCK,
                    0);
        } catch (ErrnoException failure) {
            if (failure.errno == OsConstants.ENOENT) {
                return PENDING;
            }
            throw failure;
        }
        try (FileInputStream input = new FileInputStream(descriptor)) {
            StructStat stat = Os.fstat(descriptor);
            // The size bound caps the allocation; the regex below allows at most 25 + 32 + 1 + 4 +
            // 1 = 63 bytes.
            if (!validFile(stat) || stat.st_size < 1 || stat.st_size > 96) {
                throw new IOException("Invalid staging receipt");
            }
            byte[] buffer = new byte[(int) stat.st_size];
            readExactly(input, buffer);
            String receipt = new String(buffer, StandardCharsets.US_ASCII);
            // Requires the trailing newline that recordFailure writes; trim strips it for the
            // caller.
            if (!receipt.matches("ROIP_WIFI_STAGE_ERROR_V1:[A-Z_]{2,32}:[0-9]{1,4}\\n")) {
                throw new IOException("Invalid staging receipt");
            }
            return receipt.trim();
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked. End of stream before the buffer is
     * full raises "Incomplete staging frame", which diagnostic maps to FRAME.
     */
    private static void readExactly(InputStream input, byte[] buffer) throws IOException {
        for (int offset = 0; offset < buffer.length;) {
            int read = input.read(buffer, offset, buffer.length - offset);
            if (read <= 0) {
                throw new IOException("Incomplete staging frame");
            }
            offset += read;
        }
    }

    /**
     * O_CREAT with O_EXCL makes the open fail when anything already exists at path, so nothing is
     * overwritten. sync pushes the bytes to storage before the caller publishes anything that
     * refers to them.
     */
    private static void create(String path, byte[] bytes) throws Exception {
        FileDescriptor descriptor = Os.open(path,
                OsConstants.O_WRONLY | OsConstants.O_CREAT
                        | OsConstants.O_EXCL | OsConstants.O_NOFOLLOW
                        | OsConstants.O_CLOEXEC,
                0600);
        try (FileOutputStream output = new FileOutputStream(descriptor)) {
            if (!validFile(Os.fstat(descriptor))) {
                throw new IOException("Invalid staging file");
            }
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
    }

    /**
     * The stream must carry 32 lowercase hex characters and a newline, then exactly
     * requestedLength bytes; nothing after that is read. The token is checked only for its shape
     * and then echoed into the receipt.
     */
    static void receive(InputStream input, String path, int requestedLength) throws Exception {
        if (requestedLength < 1 || requestedLength > MAX_PAYLOAD) {
            throw new IOException("Invalid staging length");
        }
        directory(path);
        byte[] token = new byte[33];
        byte[] payload = new byte[requestedLength];
        try {
            readExactly(input, token);
            String randomToken = new String(token, 0, 32, StandardCharsets.US_ASCII);
            if (token[32] != '\n' || !randomToken.matches("[0-9a-f]{32}")) {
                throw new IOException("Invalid staging token");
            }
            readExactly(input, payload);
            // Checked again after the payload read, which can take arbitrarily long, and before
            // anything is written.
            directory(path);
            try {
                create(path, payload);
            } catch (Exception failure) {
                throw new IOException("Staging payload write failed", failure);
            }
            // Example: requestedLength 200 gives "ROIP_WIFI_STAGED_V1:200:<token>\n", the form
            // that ready's regex expects.
            String receipt = PREFIX + requestedLength + ":" + randomToken + "\n";
            try {
                create(path + ".pending", receipt.getBytes(StandardCharsets.US_ASCII));
            } catch (Exception failure) {
                throw new IOException("Staging receipt write failed", failure);
            }
            try {
                // The receipt is complete and synced under .pending before it is linked, so .ready
                // never appears half written; link also fails if .ready already exists.
                Os.link(path + ".pending", path + ".ready");
            } catch (Exception failure) {
                throw new IOException("Staging receipt publication failed", failure);
            }
            Os.remove(path + ".pending");
        } finally {
            // Zeroes the local copies whether or not staging succeeded.
            Arrays.fill(token, (byte) 0);
            Arrays.fill(payload, (byte) 0);
        }
    }

    /**
     * Returns the trimmed success receipt only when the payload file's size equals the length the
     * receipt records. Otherwise it returns the stored failure or PENDING, or throws.
     */
    static String ready(String path) throws Exception {
        directory(path);
        final FileDescriptor descriptor;
        try {
            descriptor = Os.open(path + ".ready",
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW
                            | OsConstants.O_CLOEXEC | OsConstants.O_NONBLOCK,
                    0);
        } catch (ErrnoException failure) {
            if (failure.errno == OsConstants.ENOENT) {
                return storedFailure(path);
            }
            throw failure;
        }
        try (FileInputStream input = new FileInputStream(descriptor);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            StructStat stat = Os.fstat(descriptor);
            // The longest valid receipt is 20 + 4 + 1 + 32 + 1 = 58 bytes.
            if (!validFile(stat) || stat.st_size < 1 || stat.st_size > 128) {
                throw new IOException("Invalid staging receipt");
            }
            // Bounded read in case the file grew after fstat.
            int value;
            // A file that grew past 128 bytes raises "Oversized"; any other change in size fails
            // the comparison with stat.st_size below.
            while ((value = input.read()) != -1) {
                if (bytes.size() >= 128) {
                    throw new IOException("Oversized staging receipt");
                }
                bytes.write(value);
            }
            if (bytes.size() != stat.st_size) {
                throw new IOException("Incomplete staging receipt");
            }
            String receipt = new String(bytes.toByteArray(), StandardCharsets.US_ASCII);
            if (!receipt.matches(PREFIX + "[1-9][0-9]{0,3}:[0-9a-f]{32}\\n")) {
                throw new IOException("Invalid staging receipt");
            }
            // Takes the digits between the prefix and the last colon, e.g. 200 from
            // ROIP_WIFI_STAGED_V1:200:<token>. The regex guarantees 1 to 4 digits, so parseInt
            // cannot fail, but values up to 9999 pass it, and that is why the next bound is still
            // needed.
            int length = Integer.parseInt(receipt.substring(PREFIX.length(),
                    receipt.lastIndexOf(':')));
            if (length > MAX_PAYLOAD) {
                throw new IOException("Invalid staging length");
            }
            // Only the payload's type, owner, mode and size are checked against the receipt; its
            // bytes are not read here.
            final FileDescriptor payload = Os.open(path,
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW
                            | OsConstants.O_CLOEXEC | OsConstants.O_NONBLOCK,
                    0);
            try {
                StructStat payloadStat = Os.fstat(payload);
                if (!validFile(payloadStat) || payloadStat.st_size != length) {
                    throw new IOException("Incomplete staging payload");
                }
            } finally {
                Os.close(payload);
            }
            return receipt.trim();
        }
    }
}
