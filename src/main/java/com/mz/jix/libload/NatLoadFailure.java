package com.mz.jix.libload;

/**
 * A failed step of native library recovery; the code tells which step failed.
 */
class NatLoadFailure extends Exception {
    final int code;

    NatLoadFailure(int code, String message) {
        // No cause is set here, so LibLoader can still chain the link error with initCause.
        super(code + ": " + message);
        this.code = code;
    }

    NatLoadFailure(int code, String message, Throwable cause) {
        super(code + ": " + message, cause);
        this.code = code;
    }
}
