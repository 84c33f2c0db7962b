package com.talnodex.customer.dict;

import com.talnodex.util.CancellableTask;

/** A customer request running in the background; a screen that closes cancels it. */
public abstract class CustomerRequestTask extends CancellableTask {

    public void cancel() {
        cancel(true);
    }
}
