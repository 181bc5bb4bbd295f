/*
 * Measures download rate for an InternalVideo. Callers add byte counts with feed, and start
 * launches a timer that every two seconds compares the running total and the clock with the
 * previous tick, then reports KiB per second through onNetSpeedUpdate. dispose stops the timer.
 * The total is shared between the feeding thread and the timer thread.
 */
package com.braderix.mira;

import java.util.Timer;
import java.util.TimerTask;

public class NetSpeedCalculator {

    private Timer mTimer;
    private TimerTask mTimerTask;
    private InternalVideo mInternalVideo;
    private long mLastTimeStamp = 0;
    private long curReceiveBytes = 0;
    private long mLastReceiveBytes = 0;

    public NetSpeedCalculator(InternalVideo video){

        mInternalVideo = video;

    }

    public void feed(long received){
        curReceiveBytes+= received;
    }

    public void start(){
        if (mTimer == null){
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {

                    // A zero baseline means there is no sample yet, so this tick only records one.
                    // Until any bytes have been fed, each tick re-seeds the baseline and nothing
                    // is reported.
                    if (mLastTimeStamp == 0 || mLastReceiveBytes == 0){
                        mLastTimeStamp = System.currentTimeMillis();
                        mLastReceiveBytes = curReceiveBytes;
                    }else {
                        long curTimeStamp = System.currentTimeMillis();
                        float bytes_diff = curReceiveBytes - mLastReceiveBytes;
                        // Bytes per millisecond times 1000 gives bytes per second, and dividing by
                        // 1024 gives KiB; for example, 204800 bytes over 2000 ms gives 100.
                        float speed = (1000 * bytes_diff / (curTimeStamp - mLastTimeStamp)) / 1024;

                        mLastTimeStamp = curTimeStamp;
                        mLastReceiveBytes = curReceiveBytes;

                        if (mInternalVideo != null){
                            mInternalVideo.onNetSpeedUpdate((int)speed);
                        }
                    }
                }
            };
            mTimer.schedule(mTimerTask, 2000, 2000);
        }
    }

    public void dispose(){
        if (mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
}
