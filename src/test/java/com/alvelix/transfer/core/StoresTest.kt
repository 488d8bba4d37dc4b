/*
 * Exercises the Records and Downloads stores through the Robolectric application context. Each
 * test adds one entry past the cap, then reads back what remains and in which order, and finally
 * clears or removes entries. Downloads is also checked for how it handles entries that share an id
 * or a path with one already stored.
 */
package com.alvelix.transfer.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The records and downloads stores: newest first, their caps, Downloads' dedupe and remove. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun recordsKeepTheNewestFifty() {
        // Times 0 to 50 make f50 the newest entry. With 51 adds and a cap of 50, the oldest, f0,
        // is dropped, leaving f1 last.
        repeat(51) { Records.add(ctx, TransferRecord("f$it", 1, true, "局域网直连", it.toLong(), "")) }
        val list = Records.load(ctx)
        assertEquals(50, list.size)
        assertEquals("f50", list.first().name)
        assertEquals("f1", list.last().name)
        Records.clear(ctx)
        assertEquals(0, Records.load(ctx).size)
    }

    @Test
    fun downloadsDedupeCapAndRemove() {
        // 101 adds go one past the cap of 100, with ids 0 to 100 and paths /p/0 to /p/100.
        repeat(101) { Downloads.add(ctx, DownloadedFile(it.toLong(), "d$it", 1, 0, "", "/p/$it")) }
        assertEquals(100, Downloads.load(ctx).size)
        Downloads.add(ctx, DownloadedFile(100, "again", 1, 0, "", ""))        // same id
        Downloads.add(ctx, DownloadedFile(500, "moved", 1, 0, "", "/p/99"))   // same path
        val list = Downloads.load(ctx)
        // moved was added last, so it leads, and again follows it. Each shares a key with an
        // earlier entry: id 100 with d100, and path /p/99 with d99.
        assertEquals(listOf("moved", "again"), list.take(2).map { it.name })
        assertEquals(100, list.size)
        Downloads.remove(ctx, 500)
        // Removing id 500 takes out moved, so the entry added just before it leads.
        assertEquals("again", Downloads.load(ctx).first().name)
    }
}
