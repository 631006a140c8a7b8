/*
 * Connects the web page to Facebook login. init starts the SDK, registers a login callback on a
 * new callback manager and asks for any existing login status. The success path of each callback
 * passes the access token to setFacebookToken, which pushes it to the page through the bridge.
 * requestToken opens the interactive login, and its result comes back through the activity's
 * onActivityResult, which is forwarded to the callback manager. init must run before
 * onActivityResult, requestToken or setFacebookToken, because the callback manager, activity and
 * bridge are lateinit.
 */
package com.welvovex.android.services

import android.content.Intent
import android.util.Log
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.LoginStatusCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.welvovex.android.Bridge
import com.welvovex.android.MainActivity

// Third-party service to communicate with Facebook API
// Can request user access token
//
class FacebookService: BaseService() {
   private val TAG = FacebookService::class.simpleName

   private lateinit var callbackManager: CallbackManager
   override fun init(activity: MainActivity, bridge: Bridge) {
      super.init(activity, bridge)

      val appContext = activity.applicationContext
      FacebookSdk.sdkInitialize(appContext)
      callbackManager = CallbackManager.Factory.create()
      // This must come after the factory call, and the callback fires only for results that
      // onActivityResult passes into this manager.
      LoginManager.getInstance().registerCallback(callbackManager, getLoginCallback())
      // Checks for an earlier login without showing any UI, and on success sends that token to the
      // page at once.
      LoginManager.getInstance().retrieveLoginStatus(activity, getExpressCallback())
   }

   private fun getLoginCallback(): FacebookCallback<LoginResult> {
      return object: FacebookCallback<LoginResult> {
         override fun onSuccess(result: LoginResult) {
            Log.d(TAG, "Successfully logged in")
            setFacebookToken(result.accessToken, false)
         }

         override fun onCancel() {
            Log.d(TAG, "Login cancelled")
         }

         override fun onError(error: FacebookException) {
            Log.d(TAG, "Login error")
         }

      }
   }

   private fun getExpressCallback(): LoginStatusCallback {
      return object: LoginStatusCallback {
         override fun onCompleted(accessToken: AccessToken) {
            Log.d(TAG, "Successfully logged in")
            setFacebookToken(accessToken, false)
         }

         override fun onError(exception: Exception) {
            Log.d(TAG, "Login error")
         }

         override fun onFailure() {
            Log.d(TAG, "Login cancelled")
         }

      }
   }


   // Pass activity result launched by FacebookService to callback manager to proceed login process
   override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
      callbackManager.onActivityResult(requestCode, resultCode, intent)
      super.onActivityResult(requestCode, resultCode, intent)
   }

   // Send access token obtained from Facebook sdk to webpage context
   fun setFacebookToken(accessToken: AccessToken, fromCache: Boolean) {
      // Date.time is in milliseconds, so dividing by 1000 gives the expiry in whole seconds; for
      // example, 90_500 ms becomes 90.
      val expires = accessToken.expires.time / 1000
      bridge.callJs("setFacebookAccessToken", accessToken.token, expires, fromCache)
   }

   fun requestToken() {
      // The login screen's outcome reaches the login callback only by way of onActivityResult.
      LoginManager.getInstance().logInWithReadPermissions(mainActivity, listOf("public_profile", "email", "user_gender", "user_birthday", "user_photos"))
   }

   fun logout() {
      LoginManager.getInstance().logOut()
   }
}
