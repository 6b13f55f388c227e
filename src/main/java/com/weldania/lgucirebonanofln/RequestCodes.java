/*
 * Keeps one process-wide counter that starts at 1000, so the first code handed out is 1001.
 */
package com.weldania.lgucirebonanofln;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so that PendingIntents made with them stay distinct. */
final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        // Atomic, so two threads asking at once still get different codes.
        return lastCode.incrementAndGet();
    }
}
