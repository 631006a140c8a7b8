package com.welvovex.android

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welvovex.android.services.PaiqService

class SplashActivity : AppCompatActivity() {

    val TAG = SplashActivity::class.simpleName

    companion object {

        /**
         * Set in onCreate and cleared by hide(); null while no splash has been created yet.
         */
        private var instance: SplashActivity? = null;

        var showing = false;

        fun getInstance(): SplashActivity? {
            return instance
        }

        /**
         * If a splash is already showing, only its text changes. Otherwise a new SplashActivity is
         * started, with the text passed as an extra, and null is returned until it is created.
         */
        fun show(context: AppCompatActivity, text: String) : SplashActivity? {
            if(showing) {
                instance?.setText(text)
                return instance;
            }else {
                showing = true;
                val intent = Intent(context, SplashActivity::class.java)
                intent.putExtra("text", text)

                context.startActivity(intent)
            }

            return instance
        }

        fun hide() {
            if(showing) {
                // Finishes with a fade-out and resets showing, so the next show starts a fresh
                // splash.
                instance?.let{
                    it.finish()
                    it.overridePendingTransition(0, R.anim.fade_out)
                }
                instance = null
                showing = false;
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        showing = true
        setContentView(R.layout.activity_splash)
        // Used when the caller passed no text extra.
        val text = intent.getStringExtra("text") ?: "Laden..."
        setText(text)

        findViewById<ImageView>(R.id.imageView).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse))

        // MainActivity is launched right away, behind which this splash stays until hide()
        // finishes it.
        startActivity(Intent(this, MainActivity::class.java))
        checkLoaded()
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.textView).text = text
    }

    /**
     * Polls while this splash is showing; once MainActivity has loaded the page, hide() finishes it.
     */
    fun checkLoaded() {
        if (!showing) return
        val paiqService = ServiceManager.getService("paiq") as PaiqService?
        if (paiqService != null && paiqService.mainActivity.isLoaded()) {
            hide()
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({ checkLoaded() }, 500)
    }

}
