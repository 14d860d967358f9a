// Stand-in for the DoNotStrip annotation (spec.SpecMethod) that generated React specs put on each method.
package spec

/**
 * Marks a generated spec method that code shrinking must keep.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class SpecMethod
