/*
 * Checks ReflectionUtils.invokeByInstance, which calls a method by name on an object, including
 * private methods and methods declared on a superclass. It gives null instead of throwing when
 * there is no target, no method of that name, arguments of the wrong type, or an exception from
 * the call itself.
 */
package net.jaltatra.callin;

import org.junit.Test;

import static org.junit.Assert.*;

public class ReflectionUtilsTest {
    static class Base {
        private String secret() {
            return "base";
        }
    }

    static class Target extends Base {
        private String call(String number) {
            return "call " + number;
        }

        private String show(boolean dialpad) {
            return "show " + dialpad;
        }

        private void fail() {
            throw new IllegalStateException();
        }
    }

    @Test
    public void callsPrivateAndInheritedMethodsWithBoxedArguments() {
        Target t = new Target();
        assertEquals("call 10086", ReflectionUtils.invokeByInstance(t, "call", new String[] { "10086" }));
        // A Boolean argument matches the primitive boolean parameter of show.
        assertEquals("show true", ReflectionUtils.invokeByInstance(t, "show", new Boolean[] { true }));
        assertEquals("base", ReflectionUtils.invokeByInstance(t, "secret"));
    }

    @Test
    public void givesNullForNoTargetNoSuchMethodWrongArgumentsOrAFailingCall() {
        Target t = new Target();
        assertNull(ReflectionUtils.invokeByInstance(null, "secret"));
        assertNull(ReflectionUtils.invokeByInstance(t, "dial", new String[] { "10086" }));
        // The String "true" does not match the boolean parameter, so show is not called.
        assertNull(ReflectionUtils.invokeByInstance(t, "show", new String[] { "true" }));
        assertNull(ReflectionUtils.invokeByInstance(t, "fail"));
    }
}
