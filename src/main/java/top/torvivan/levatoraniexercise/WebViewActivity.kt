/*
 * Shows one web page. create puts the URL into the intent under KEY_URL, and onCreate loads it
 * into the layout's WebView.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
  companion object {
    const val KEY_URL = "key_url"

    fun create(context: Context, url: String): Intent {
      return Intent(context, WebViewActivity::class.java).apply {
        putExtra(KEY_URL, url)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_webview)

    findViewById<WebView>(R.id.webview).let {
      // Loads the string that create stored under KEY_URL.
      it.loadUrl(intent.getStringExtra(KEY_URL))
    }
  }
}
