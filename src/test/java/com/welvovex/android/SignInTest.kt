/*
 * Covers the sign-in and review calls on the Bridge by stopping where each library hands off to
 * another app or activity, then feeding back the answer that side would give. Facebook and Google
 * results are delivered through onActivityResult with the request code of the started activity,
 * and the page receives the token through nativeCallback.
 */
package com.welvovex.android

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun reviewAsksThePlayStore() {
        val main = startMain().get()
        main.app.paiq_review()
        // Play core binds on its own thread; Robolectric records the bind and answers no service.
        waitFor { shadowOf(main.application).peekNextStartedService() != null }
        // The bind happens on a library thread, so waitFor polls until Robolectric records it.
        val bind = shadowOf(main.application).nextStartedService
        // The bind targets the store app's in-app review service.
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", bind.action)
        assertEquals("com.android.vending", bind.`package`)
    }

    @Test
    fun facebookLoginGivesThePageItsTokenAndLogoutDropsIt() {
        val main = startMain().get()
        main.app.paiq_start()
        main.app.facebook_getToken(false)
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, login.intent.component!!.className)
        // The login request travels in a bundle inside the intent; its permissions must include
        // profile and email.
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!
            .getParcelable("request", LoginClient.Request::class.java)!!
        assertTrue(request.permissions.containsAll(listOf("public_profile", "email")))

        // What Facebook's login answers.
        val token = AccessToken("tok", request.applicationId, "42", request.permissions, null, null,
            AccessTokenSource.WEB_VIEW, Date(1_700_000_000_000), null, null)
        val result = Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        shadowOf(main).callOnActivityResult(login.requestCode, Activity.RESULT_OK, result)
        // The token is followed by its expiry in seconds: the 1_700_000_000_000 ms given above
        // divided by 1000 is 1700000000.
        assertEquals("\"setFacebookAccessToken\",\"tok\",1700000000,false", main.webView.calls.last())

        main.app.facebook_logout()
        // Logout clears the SDK's current token.
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun googleSignInGivesTheCallbackTheIdToken() {
        val main = startMain().get()
        main.app.paiq_start()
        main.webView.loaded.clear()
        main.app.google_getToken("cb")
        val signIn = shadowOf(main).nextStartedActivityForResult
        // Google sign-in uses request code 2001.
        assertEquals(2001, signIn.requestCode)

        // What Google's sign-in answers: an account with an ID token.
        val account = GoogleSignInAccount.zaa("1", "id-token", "a@b.c", "A", "A", "B", null, 0L, "1", emptySet())
        val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // A canceled result, another request code and a non-OK code are ignored: the callback
        // stays silent.
        shadowOf(main).callOnActivityResult(2001, Activity.RESULT_CANCELED, result)
        shadowOf(main).callOnActivityResult(2002, Activity.RESULT_OK, result)
        shadowOf(main).callOnActivityResult(2001, Activity.RESULT_FIRST_USER, result)
        assertEquals(emptyList<String>(), main.webView.calls)
        shadowOf(main).callOnActivityResult(2001, Activity.RESULT_OK, result)
        // Only RESULT_OK for 2001 passes the account's ID token to the named callback.
        assertEquals(listOf("\"cb\",\"id-token\""), main.webView.calls)
    }
}
