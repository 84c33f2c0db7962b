package com.talnodex.exreport.data;

/** Base of the classes that load a screen's data from the local database. */
public abstract class BaseDataLoader {

    protected BaseDataLoader() {
    }
}
