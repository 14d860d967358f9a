/*
 * Hosts the cards screen. onCreate resolves an SDK instance from the app id in the intent extras,
 * or the default instance when that id is absent or empty. It then sets up the toolbar with an up
 * button and places a CardFragment built for that instance's app id into the container. The other
 * lifecycle callbacks only log through the instance's logger, so they depend on onCreate having
 * assigned it first.
 */
package com.moengage.cards.ui

import sdk.SdkInstance
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.os.Bundle
import registry.InstanceRegistry
import resources.LayoutIds
import resources.ViewIds

class CardActivity : AppCompatActivity() {

  private val tag = "CardsUI_2.4.2_CardActivity"
  /**
   * Assigned only in onCreate; the logging callbacks read it and assume the lifecycle has run
   * onCreate before them.
   */
  private lateinit var sdkInstance: SdkInstance

  /**
   * The toolbar's up arrow is routed through the back-press handling, and returning true marks the
   * navigation as handled.
   */
  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.cardActivity)
    // A missing extras bundle or a missing key both become "", so either case takes the
    // default-instance branch below.
    val appId = intent.extras?.getString("moe_app_id") ?: ""
    sdkInstance = when {
      appId.isEmpty() -> {
        // The activity fails at creation rather than running without an SDK instance.
        InstanceRegistry.getDefaultInstance() ?: throw IllegalStateException("Either pass instance Id or initialise default Instance")
      }
      else -> InstanceRegistry.getInstance(appId) ?: throw IllegalStateException("SDK not initialised with given App-id")
    }

    sdkInstance.logger.log { "$tag onCreate() : " }
    val toolbar: Toolbar = findViewById(ViewIds.toolbar)
    setSupportActionBar(toolbar)
    val actionbar = supportActionBar
    actionbar?.setDisplayHomeAsUpEnabled(true)
    actionbar?.setHomeButtonEnabled(true)
    // Passes the resolved instance's own app id, so the fragment finds the same instance even when
    // the default one was chosen.
    supportFragmentManager.beginTransaction()
        .replace(ViewIds.cardFragmentContainer, CardFragment.newInstance(sdkInstance.instanceMeta.appId))
        .commit()
  }

  override fun onDestroy() {
    super.onDestroy()
    sdkInstance.logger.log { "$tag onDestroy() : " }
  }

  override fun onPause() {
    super.onPause()
    sdkInstance.logger.log { "$tag onPause() : " }
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    sdkInstance.logger.log { "$tag onRestoreInstanceState() : " }
  }

  override fun onResume() {
    super.onResume()
    sdkInstance.logger.log { "$tag onResume() : " }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    sdkInstance.logger.log { "$tag onSaveInstanceState() : " }
  }

  override fun onStart() {
    super.onStart()
    sdkInstance.logger.log { "$tag onStart() : " }
  }

  override fun onStop() {
    super.onStop()
    sdkInstance.logger.log { "$tag onStop() : " }
  }
}
