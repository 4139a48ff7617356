/*
 * Checked, message-only exception that WavFile raises when it rejects a header.
 */
package com.calrozo.wavfiletools;

public class WavFileException extends Exception {
    public WavFileException(String message) {
        super(message);
    }
}
