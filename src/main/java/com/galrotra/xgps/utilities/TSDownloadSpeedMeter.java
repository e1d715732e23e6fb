package com.galrotra.xgps.utilities;

import com.briritia.neotreksgrid.utilities.ITSDownloadSpeedMeter;
import com.briritia.neotreksgrid.utilities.TSUtils;

import java.util.concurrent.atomic.AtomicLong;

public class TSDownloadSpeedMeter implements ITSDownloadSpeedMeter {

    private static final int numberOfIterations = 2;

    private int _threadsCount;
    private AtomicLong _dataTotal;
    private AtomicLong _durationTotal;

    /**
     * Gets the download speed in kB/s.
     * Note - computation of download speed takes a lot of time.
     * We recommend using it on background thread!
     */
    @Override
    public synchronized double getDownloadSpeed() {

        // configure
        _threadsCount = 2;
        // Totals are reset on every call. The method is synchronized because the worker threads
        // write into these shared fields.
        _dataTotal = new AtomicLong(0);
        _durationTotal = new AtomicLong();

        // warm up the connection
        TSUtils.getDataForURL(String.format("%s/imagetest2.bmp", "https://speedtest.example"));

        // run the test
        for (int i = 0; i < TSDownloadSpeedMeter.numberOfIterations; i++) {
            this.runThreads();
        }

        // evaluate
        double diffInSeconds = this._durationTotal.get() / 1000000000.0;
        double returnValue = 0;
        if (diffInSeconds != 0) {
            // Division is done in double, keeping fractional seconds. For example, 1 000 000 bytes over 2
            // s gives 1 000 000 / 1000 / 2 = 500 kB/s.
            returnValue = this._dataTotal.get() / 1000.0 / diffInSeconds;
        }
        return returnValue;
    }

    private void runThreads() {

        // run the test
        Thread[] threads = new Thread[this._threadsCount];

        int i;
        for (i = 0; i < this._threadsCount; i++) {
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    long _durationStart = System.nanoTime();
                    byte[] data = TSUtils.getDataForURL(String.format("%s/imagetest1.bmp", "https://speedtest.example"));
                    long _durationEnd = System.nanoTime();
                    // Time is added even when the download returns null, so a failed download
                    // counts its duration but no bytes.
                    TSDownloadSpeedMeter.this._durationTotal.getAndAdd(_durationEnd - _durationStart);

                    if (data != null) {
                        TSDownloadSpeedMeter.this._dataTotal.getAndAdd(data.length);
                    }
                }
            });
            threads[i].start();
        }

        // Joining makes sure both totals are complete before the next iteration or the evaluation
        // reads them.
        for (i = 0; i < this._threadsCount; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException ex) {
            }
        }
    }

    @Override
    public void initOnBackground() {
        // Nothing
    }
}
