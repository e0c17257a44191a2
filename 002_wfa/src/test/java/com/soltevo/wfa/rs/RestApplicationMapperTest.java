/*
 * Tests that RestApplicationMapper.stripXSS removes markup, including percent-encoded markup and
 * null characters, with the stats lookup replaced for the whole class.
 */
package com.soltevo.wfa.rs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.common.SessionUtil;

import java.lang.reflect.Proxy;

import org.jsoup.safety.Whitelist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestApplicationMapperTest {

    /** Outside the server the filter's RestApiStats comes from this lookup instead of JNDI. */
    @BeforeAll
    static void statsBean() {
        new SessionUtil() {
            @Override
            protected Object getEjbForField(Class<?> fieldClass) {
                // Every call on the proxy returns null; that works for object and void methods but
                // throws NullPointerException for a primitive return type.
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {fieldClass},
                        (proxy, method, args) -> null);
            }
        };
    }

    @AfterAll
    static void realLookup() {
        new SessionUtil() {
        };
    }

    @Test
    void stripsMarkupAlsoWhenPercentEncoded() {
        RestApplicationMapper mapper = new RestApplicationMapper();

        assertEquals("hello", mapper.stripXSS("<script>alert(1)</script>hello", Whitelist.none()));
        assertEquals("bold", mapper.stripXSS("%3Cb%3Ebold%3C%2Fb%3E", Whitelist.none()));
        // Expects the null character to be dropped while the newline stays.
        assertEquals("a\nb", mapper.stripXSS("a\0\nb", Whitelist.none()));
    }
}
