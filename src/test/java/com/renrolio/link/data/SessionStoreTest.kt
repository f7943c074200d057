package com.renrolio.link.data

import android.content.Context
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.renrolio.link.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var store: SessionStore

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        store = SessionStore(context)
    }

    @Test
    fun savedSessionLoadsBackEncrypted() {
        val full = SessionData("tok", "a@b.c", "A", "active", 3, 4, "10.77.0.2")
        store.save(full)
        assertEquals(full, SessionStore(context).load())
        val raw = context.getSharedPreferences("renrolio_session", Context.MODE_PRIVATE).all.toString()
        // Neither the email nor the plain key name session appears in the raw preferences, so keys
        // and values are both stored encrypted.
        assertFalse(raw.contains("a@b.c") || raw.contains("session"))

        val partial = SessionData("tok", "a@b.c", "A", "pending")
        store.save(partial)
        assertEquals(partial, store.load())
    }

    @Test
    fun blankTokenOrCorruptJsonLoadsAsNoSession() {
        store.save(SessionData("", "a@b.c"))
        assertNull(store.load())
        // The private prefs field is read by reflection so that a broken value can be written
        // under the session key.
        val prefs = SessionStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(store)
        (prefs as SharedPreferences).edit().putString("session", "{not json").commit()
        assertNull(store.load())
    }

    @Test
    fun clientDeviceIdSurvivesClear() {
        store.save(SessionData("tok"))
        val id = store.getOrCreateClientDeviceId()
        store.clear()
        assertNull(store.load())
        assertEquals(id, SessionStore(context).getOrCreateClientDeviceId())
    }
}
