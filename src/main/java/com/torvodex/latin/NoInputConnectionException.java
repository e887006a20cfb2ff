package com.torvodex.latin;

/**
 * Thrown when the editor gives no connection or no extractable text.
 */
public class NoInputConnectionException extends Exception {
}
