/*
 * Signs the user in with Google and hands the resulting ID token to a web page function. start
 * builds the client, asking for an ID token for the configured server client id plus the email.
 * requestToken saves the callback name and launches the sign-in activity, then onActivityResult
 * picks out that request and handleSignInResult calls the saved callback with the token. start
 * must come before requestToken, and requestToken before the result, because the client and the
 * callback name are lateinit.
 */
package com.welvovex.android.services

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.welvovex.android.R

// Third-party service to sign in user with Google
class GoogleService: BaseService() {
   companion object {
      private const val RC_OFFSET = 2000
      /**
       * This equals 2001, and onActivityResult ignores every other request code.
       */
      private const val RC_SIGN_IN = RC_OFFSET + 1
   }
   private val TAG = GoogleService::class.simpleName

   private lateinit var googleSignInClient: GoogleSignInClient
   private lateinit var cb: String

   override fun start() {
      val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
         .requestIdToken(mainActivity.getString(R.string.server_client_id))
         .requestEmail()
         .build()

      googleSignInClient = GoogleSignIn.getClient(mainActivity, gso)
      // An existing sign-in is only logged, and no token is sent until requestToken runs.
      if (GoogleSignIn.getLastSignedInAccount(mainActivity) != null) {
         Log.d(TAG, "User was already signed in!")
      }
   }

   fun requestToken(cb: String) {
      this.cb = cb
      val signInIntent = googleSignInClient.signInIntent
      mainActivity.startActivityForResult(signInIntent, RC_SIGN_IN)
   }

   // Wait for signin activity and recover credentials
   override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
      if (requestCode != RC_SIGN_IN) {
         return
      }

      when (resultCode) {
         Activity.RESULT_OK -> {
            Log.d(TAG, "Google sign-in successful")
            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            task?.let {
               handleSignInResult(task)
            }
         }
         Activity.RESULT_CANCELED -> Log.d(TAG, "Google sign-in cancelled")
         else -> Log.d(TAG, "Google sign-in result: " + resultCode)
      }
   }

   // Send credentials obtained from Google SDK to the webpage
   private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
      try {
         // getResult rethrows a failed task's ApiException, which the catch below handles.
         val account = completedTask.getResult(ApiException::class.java)
         if (account != null) {
            // An account without an ID token throws NullPointerException here, and that catch does
            // not handle it.
            val idToken = account.idToken!!
            // Pass the ID token to the requested webpage callback
            bridge.callJs(cb, idToken)
         }
      } catch (e: ApiException) {
         Log.e(TAG, "Google sign in failed")
         e.printStackTrace()
      }
   }
}
