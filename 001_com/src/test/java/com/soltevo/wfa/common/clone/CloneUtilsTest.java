/*
 * Checks that CloneUtils.deepClone returns a new bean with equal values. The bean holds a
 * Character and an enum constant with its own body, which makes that constant an instance of an
 * anonymous subclass of the enum.
 */
package com.soltevo.wfa.common.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class CloneUtilsTest {

    public enum Mode {
        PLAIN,
        /**
         * The body gives QUOTED a class other than Mode itself.
         */
        QUOTED {
            @Override
            public String toString() {
                return "quoted";
            }
        }
    }

    public static class Bean {
        private Character separator;
        private Mode mode;

        public Character getSeparator() {
            return separator;
        }

        public void setSeparator(Character separator) {
            this.separator = separator;
        }

        public Mode getMode() {
            return mode;
        }

        public void setMode(Mode mode) {
            this.mode = mode;
        }
    }

    @Test
    void charactersAndEnumConstantsWithABodyAreCopiedAsValues() {
        Bean bean = new Bean();
        bean.setSeparator(';');
        bean.setMode(Mode.QUOTED);

        Bean clone = CloneUtils.deepClone(bean);

        assertNotSame(bean, clone);
        assertEquals(Character.valueOf(';'), clone.getSeparator());
        // For an enum, equality means the clone holds the very same constant.
        assertEquals(Mode.QUOTED, clone.getMode());
    }
}
