package com.calrozo.utils.Concurrency;

public class InterruptMutex {
    /**
     * Not volatile, so both the writer and the reader should touch it inside synchronized blocks.
     */
    public boolean interrupt = false;

    // may be used to interrupt tasks
    // task should synchronized "interrupt" field and check it for every loop/blocking call and interrupts if
    // it's "true"
    // To avoid "deadlock" don't use this with inability to interrupt blocks like for example
    // crypto.read or io-read-from-network-stream
    public InterruptMutex(){}
}
