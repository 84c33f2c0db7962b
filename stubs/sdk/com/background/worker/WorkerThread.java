// Stand-in for the com.background.worker library's worker: a plain Thread.
package com.background.worker;

public class WorkerThread extends Thread {
}
