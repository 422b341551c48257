/*
 * Calls private static helpers of CskSigner through reflection and checks their results.
 * SignedRequestTest reuses call.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CskSignerTest {
    /**
     * getDeclaredMethod finds the private method by its single parameter type, and invoke with a
     * null receiver works only for static methods. Exceptions thrown inside come wrapped in
     * InvocationTargetException.
     */
    static Object call( Class<?> type, String name, Class<?> parameter, Object argument ) throws Exception {
        Method method = type.getDeclaredMethod( name, parameter );
        method.setAccessible( true );
        return method.invoke( null, argument );
    }

    @Test
    void toCrLfAddsCarriageReturnsOnlyWhereMissing() throws Exception {
        // Each lone LF, including the first, gains a CR; the CRLF after b stays as it is.
        assertArrayEquals( "\r\na\r\nb\r\nc\r\n".getBytes(), (byte[]) call( CskSigner.class, "toCrLf", byte[].class, "\na\nb\r\nc\n".getBytes() ) );
    }

    @Test
    void formatErrorUsesTheBundleForKnownCodesOnly() throws Exception {
        Properties response = new Properties();
        response.setProperty( "Error", "raw server text" );
        // Without ErrorCode, the server's Error text is returned as given.
        assertEquals( "raw server text", call( CskSigner.class, "formatError", Properties.class, response ) );
        response.setProperty( "ErrorCode", "49" );
        // A code the bundle defines (49) gives the bundle's Websigner text instead.
        assertEquals( Messages.getString( "Websigner.49" ), call( CskSigner.class, "formatError", Properties.class, response ) );
        response.setProperty( "ErrorCode", "12345" );
        // A code the bundle lacks falls back to the Error text.
        assertEquals( "raw server text", call( CskSigner.class, "formatError", Properties.class, response ) );
    }
}
