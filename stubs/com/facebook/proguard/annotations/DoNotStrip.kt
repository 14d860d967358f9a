// Stand-in for the DoNotStrip annotation that generated React specs put on each method.
package com.facebook.proguard.annotations

/**
 * Marks a generated spec method that code shrinking must keep.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class DoNotStrip
