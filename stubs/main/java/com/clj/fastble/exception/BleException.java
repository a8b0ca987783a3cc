/*
 * Stand-in for FastBle's BleException (com.clj.fastble.exception), which no registry serves: written from
 * its callers, which only receive it. Says why a connect, notify or write failed.
 */
package com.clj.fastble.exception;

public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
