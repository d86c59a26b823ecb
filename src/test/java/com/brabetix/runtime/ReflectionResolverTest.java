/*
 * Checks that ReflectionResolver returns the real class and method for names that exist, and
 * throws ClassNotFoundException or NoSuchMethodException for unknown ones.
 */
package com.brabetix.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ReflectionResolverTest {

    @Test
    void resolvesRealNamesAndRefusesUnknownOnes() throws Exception {
        assertEquals(String.class, ReflectionResolver.findClass("java.lang.String"));
        // The method is looked up by name plus parameter types, here substring(int, int).
        assertEquals("substring", ReflectionResolver.findMethod(String.class, "substring",
            new Class[] { int.class, int.class }).getName());
        assertThrows(ClassNotFoundException.class, () -> ReflectionResolver.findClass("no.such.Name"));
        assertThrows(NoSuchMethodException.class,
            () -> ReflectionResolver.findMethod(String.class, "noSuchMethod", new Class[] { String.class }));
    }
}
