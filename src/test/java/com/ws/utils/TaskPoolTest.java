package com.ws.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskPoolTest
{
    @Test
    public void scheduleRepeatsUntilRemovedAndPostDelayedRunsOnce() throws Exception
    {
        final AtomicInteger repeats = new AtomicInteger();
        final AtomicInteger once = new AtomicInteger();
        Runnable repeating = repeats::incrementAndGet;
        Runnable oneShot = once::incrementAndGet;
        Runnable dropped = once::incrementAndGet;

        assertTrue(TaskPool.getQueue().schedule(repeating, 40L, 0L));
        TaskPool.getQueue().postDelayed(oneShot, 40L);
        TaskPool.getQueue().postDelayed(dropped, 150L);
        TaskPool.getQueue().remove(dropped);
        Thread.sleep(400);
        TaskPool.getQueue().remove(repeating);
        Thread.sleep(100);

        int runs = repeats.get();
        assertTrue("repeated " + runs + " times", runs >= 3);
        assertEquals(1, once.get());
        Thread.sleep(200);
        assertEquals(runs, repeats.get());
    }

    @Test
    public void slowQueueRunsPostedTasksOneAfterTheOtherInOrder() throws Exception
    {
        final List<Integer> order = new ArrayList<Integer>();
        final CountDownLatch done = new CountDownLatch(10);
        for(int i = 0; i < 10; i++)
        {
            final int n = i;
            TaskPool.getSlowQueue().post(() -> {
                try
                {
                    Thread.sleep(n % 2 == 0 ? 15 : 0);
                }
                catch(InterruptedException ignored)
                {
                }
                synchronized(order)
                {
                    order.add(n);
                }
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", order.toString());
    }
}
