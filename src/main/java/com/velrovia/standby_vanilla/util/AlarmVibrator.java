/*
 * A process-wide singleton that does nothing until setContext has been called; before that,
 * vibrate and stopVibrate return silently. Each vibrate call picks a timing array for the pattern
 * and hands it to the system vibrator through whichever API the running version offers.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Vibrates the device in one pattern per alarm situation. ALARM_INCOMING repeats until
 * stopVibrate; the outgoing patterns play once.
 */
public class AlarmVibrator {

    public enum VibratePatterns {
        ALARM_INCOMING,
        ALARM_SUCCES_MANUAL_OUTGOING,
        ALARM_FAILED_MANUAL_OUTGOING
    }

    private static final AlarmVibrator INSTANCE = new AlarmVibrator();

    /**
     * Application context, so the singleton holds no activity; null until setContext.
     */
    private Context _ctx;

    private AlarmVibrator(){}

    public static AlarmVibrator getInstance() {
        return INSTANCE;
    }

    public void setContext(Context ctx) {
        this._ctx = ctx.getApplicationContext();
    }

    public void vibrate(VibratePatterns pattern) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            return;
        }
        // Timings alternate a delay, then on, off, on... in milliseconds; {0, 150, 100, 150} is
        // 150 ms on, 100 off, 150 on, 400 ms in all.
        long[] timings;
        // -1 plays the timings once; 0 repeats them from index 0.
        int repeat = -1;
        switch (pattern) {
            case ALARM_INCOMING:
                // 1 s on, 1 s off, from the start again until stopped
                timings = new long[]{0, 1000, 1000};
                repeat = 0;
                break;
            case ALARM_SUCCES_MANUAL_OUTGOING:
                // two short pulses
                timings = new long[]{0, 150, 100, 150};
                break;
            // Covers ALARM_FAILED_MANUAL_OUTGOING and any pattern not named above.
            default:
                // three long pulses
                timings = new long[]{0, 600, 200, 600, 200, 600};
                break;
        }
        // VibrationEffect exists from Android 8.0; older versions take the raw timings and repeat
        // index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat));
        } else {
            vibrator.vibrate(timings, repeat);
        }
    }

    /**
     * cancel also ends the repeating incoming pattern.
     */
    public void stopVibrate() {
        Vibrator vibrator = getVibrator();
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private Vibrator getVibrator() {
        return _ctx == null ? null : (Vibrator) _ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
