/*
 * Maps a KClass to its Java Class, returning the boxed wrapper class whenever the underlying class
 * is primitive.
 */
package util.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/** Java class of this KClass, with primitive types replaced by their wrapper classes. */
val <T : Any> KClass<T>.java: Class<T>
    get() {
        // The cast works only for a KClass that implements ClassBasedDeclarationContainer; any
        // other implementation makes it throw ClassCastException.
        val jClass = (this as ClassBasedDeclarationContainer).jClass
        if (!jClass.isPrimitive) {
            @Suppress("UNCHECKED_CAST")
            return jClass as Class<T>
        }
        // Matching is by primitive name. For example, Int::class has a jClass named int and yields
        // java.lang.Integer, while an unmatched name returns jClass unchanged.
        @Suppress("UNCHECKED_CAST")
        return when (jClass.name) {
            "double" -> Double::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "void" -> Void::class.javaObjectType
            "boolean" -> Boolean::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "short" -> Short::class.javaObjectType
            else -> jClass
        } as Class<T>
    }
