/*
 * Each test calls one helper directly without starting a service. The MascotWindow instances are
 * built on the application context and are never shown.
 */
package com.zalnodex.desktopmascot

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.IOException
import mascot.MascotWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import profileinstaller.ProfileInstallerCallback

/** The rules that the jobs rest on: frame-list encoding, picked Uris, diagnostics, MascotWindow. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun frameListsSurviveEncoding() {
        val names = listOf("one.png", "a|b.png")
        // A "|" inside a name survives the round trip because each item is encoded before joining.
        assertEquals(names, ProfileInstallerCallback.splitEncodedList(ProfileInstallerCallback.joinWithPipe(names)))
        // Blank and empty pieces are dropped, so "a| ||b" yields only a and b.
        assertEquals(listOf("a", "b"), ProfileInstallerCallback.splitEncodedList("a| ||b"))
        // A missing stored value reads as an empty list.
        assertEquals(emptyList<String>(), ProfileInstallerCallback.splitEncodedList(null))
    }

    @Test
    fun extractUrisDropsCancelledAndDuplicates() {
        val callback = ProfileInstallerCallback(7)
        val a = Uri.parse("content://pictures/a")
        val b = Uri.parse("content://pictures/b")
        // A result other than OK yields nothing even when the data holds a Uri.
        assertEquals(emptyList<Uri>(), callback.extractUris(Intent().setData(a), Activity.RESULT_CANCELED))
        assertEquals(emptyList<Uri>(), callback.extractUris(Intent(), Activity.RESULT_OK))
        val data = Intent().setData(a).apply { clipData = ClipData.newRawUri("", b).apply { addItem(ClipData.Item(a)) } }
        // The data Uri comes first, then the clip items, and repeats are dropped, so a, b, a
        // becomes a, b.
        assertEquals(listOf(a, b), callback.extractUris(data, Activity.RESULT_OK))
    }

    @Test
    fun diagnosticsLogResultNamesAndErrors() {
        val error = IOException()
        // Code 1 logs its name at debug level, and code 7 with an error logs at error level with
        // the throwable attached.
        ProfileInstallerCallback(7).onResultReceived(1, null)
        ProfileInstallerCallback(7).onResultReceived(7, error)
        // With an instance built with 3, the same call adds no log line.
        ProfileInstallerCallback(3).onResultReceived(2, null)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION"), logs.map { it.msg })
        assertEquals(listOf(Log.DEBUG, Log.ERROR), logs.map { it.type })
        assertSame(error, logs[1].throwable)
    }

    @Test
    fun randomInRangeSwapsReversedAndClampsNegativeBounds() {
        val window = MascotWindow(RuntimeEnvironment.getApplication())
        // Reversed bounds are swapped, so (10, 3) draws from 3 through 10.
        repeat(50) { assertTrue(window.randomInRange(10, 3) in 3..10) }
        // Negative bounds are clamped to 0, so (-5, -2) always returns 0.
        assertEquals(0, window.randomInRange(-5, -2))
    }

    @Test
    fun loadFrameIdsFindsBundledFramesInIndexOrder() {
        val window = MascotWindow(RuntimeEnvironment.getApplication())
        // Frames come back sorted by index, and a prefix with no matching resources gives an empty
        // list.
        assertEquals(listOf(R.drawable.walk_left_01, R.drawable.walk_left_02), window.loadFrameIds("walk_left"))
        assertEquals(emptyList<Int>(), window.loadFrameIds("jump"))
    }
}
