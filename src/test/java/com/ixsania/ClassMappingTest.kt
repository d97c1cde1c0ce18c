/*
 * Asserts that the imported java extension gives Int's boxed Integer class and leaves String's
 * class unchanged.
 */
package com.ixsania

import org.junit.Assert.assertEquals
import org.junit.Test
import util.reflect.java

class ClassMappingTest {
    @Test
    fun primitivesMapToWrappersAndOtherClassesStay() {
        assertEquals(Integer::class.javaObjectType, Int::class.java)
        assertEquals(String::class.javaObjectType, String::class.java)
    }
}
