/*
 * Runs Protocol.reset(); the CardReader passed to the constructor is ignored.
 */
package com.ralnenor;

final class CardReader$24 implements Runnable
{
    CardReader$24(final CardReader cardReader) {
    }
    
    @Override
    public final void run() {
        Protocol.reset();
    }
}
