/*
 * A Runnable whose run method does nothing.
 */
package com.obnomex.p4p.cloud;

class NoOpTask implements Runnable {
    @Override
    public void run() {
    }
}
