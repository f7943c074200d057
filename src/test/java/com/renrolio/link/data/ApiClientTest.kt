/*
 * Checks ApiClient's requests and error handling against a MockWebServer, whose URL is set as the
 * renrolio.api.base.url system property before each test. Each reply is queued before its call,
 * and takeRequest reads back what the client sent.
 */
package com.renrolio.link.data

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    /**
     * The client is built before setUp sets the base URL, so the calls reach the mock server only
     * if the client reads the property when it sends.
     */
    private val api = ApiClient()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("renrolio.api.base.url", server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun loginReadsTheUserAndSurfacesEveryFailure() {
        reply(200, """{"token":"t","user":{"id":7,"email":"a@b.c","status":"active"}}""")
        val user = api.login("a@b.c", "pw").user!!
        assertEquals(7L, user.id)
        assertEquals("/api/auth/login", server.takeRequest().path)

        // A refused call carries the server's error text as its message and the status field (here
        // pending) on the exception.
        reply(401, """{"error":"Invalid email or password","status":"pending"}""")
        val refused = assertThrows(ApiException::class.java) { api.login("a@b.c", "bad") }
        assertEquals("Invalid email or password", refused.message)
        assertEquals("pending", refused.status)

        reply(200, """{"status":"active"}""")
        assertEquals("No token returned", assertThrows(ApiException::class.java) { api.loginInvite("X") }.message)

        // A body that is not JSON becomes the message as it stands.
        reply(502, "Bad gateway")
        assertEquals("Bad gateway", assertThrows(ApiException::class.java) { api.login("a@b.c", "pw") }.message)
    }

    @Test
    fun connectSendsTheTokenAndRejectsABlankConfig() {
        api.setToken("secret")
        reply(200, """{"sessionId":1,"deviceId":2,"config":"  "}""")
        val e = assertThrows(ApiException::class.java) { api.connect("device") }
        assertEquals("Server returned empty VPN config", e.message)
        assertEquals("Bearer secret", server.takeRequest().getHeader("Authorization"))
    }
}
