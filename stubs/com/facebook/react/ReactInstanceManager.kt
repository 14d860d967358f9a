// Stand-in for React Native's ReactInstanceManager: the running React instance.
package com.facebook.react

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The React instance: the packages' native modules, the JS component it runs and the intents it
 * was handed. There is no JS engine: a caller does JS's part through [callNativeMethod].
 */
class ReactInstanceManager internal constructor(
    context: Context,
    packages: List<ReactPackage>,
    /** The JS bundle the instance runs, as the host gave it. */
    val jsBundleFile: String?,
    /** Whether JS would come from a development server. */
    val useDeveloperSupport: Boolean,
    /** Whether the host turned the new architecture on. */
    val isNewArchEnabled: Boolean
) {
    /** The context the native modules were built with; it holds them by name. */
    val currentReactContext = ReactApplicationContext(context)

    /** The JS component that an activity started, null before one starts. */
    var mainComponentName: String? = null
        private set

    /** Whether the activity that started the component asked for the new renderer. */
    var isFabricEnabled = false
        private set

    /** The intents handed to the instance after start, oldest first. */
    val newIntents: MutableList<Intent> = CopyOnWriteArrayList()

    init {
        // React Native builds the modules while creating the context in the background, not in the
        // constructor.
        packages.forEach { it.createNativeModules(currentReactContext).forEach(currentReactContext::addNativeModule) }
    }

    /** Starts the JS component [name]. */
    internal fun startApplication(name: String?, fabricEnabled: Boolean) {
        mainComponentName = name
        isFabricEnabled = fabricEnabled
    }

    /** Hands a new intent of the activity to the instance. */
    fun onNewIntent(intent: Intent) {
        // React Native passes the intent on to the running context; this stub only records it.
        newIntents += intent
    }

    /**
     * Calls the @ReactMethod [methodName] of the module [moduleName] with [args] as JS does; a
     * method whose last parameter is a Promise gets a new one, which is returned to read.
     */
    fun callNativeMethod(moduleName: String, methodName: String, vararg args: Any?): Promise? {
        val module = requireNotNull(currentReactContext.getNativeModule(moduleName)) { "No native module $moduleName" }
        val method = module.javaClass.methods.first { it.name == methodName && isReactMethod(it) }
        val promise = if (method.parameterTypes.lastOrNull() == Promise::class.java) Promise() else null
        try {
            method.invoke(module, *(if (promise == null) args else arrayOf(*args, promise)))
        } catch (e: InvocationTargetException) {
            throw e.cause ?: e
        }
        return promise
    }

    /** Whether [method], or the method it overrides, is marked @ReactMethod. */
    private fun isReactMethod(method: Method) = generateSequence<Class<*>>(method.declaringClass) { it.superclass }
        .any { type ->
            type.declaredMethods.any {
                it.name == method.name && it.parameterTypes.contentEquals(method.parameterTypes) &&
                    it.isAnnotationPresent(ReactMethod::class.java)
            }
        }
}
