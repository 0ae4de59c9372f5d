/*
 * Checks that BlinkTimer invokes its callback repeatedly on the main looper while started and
 * never after stop, advancing the shadow looper's clock in place of real time.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void togglesEveryHalfSecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Three ticks in 1000 ms fits one tick at start and one each 500 ms after it, at 500 and
        // 1000 ms.
        assertEquals(3, ticks.get());

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two more seconds of looper time after stop add no ticks.
        assertEquals(3, ticks.get());
    }
}
