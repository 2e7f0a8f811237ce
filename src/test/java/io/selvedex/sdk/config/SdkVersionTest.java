package io.selvedex.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SdkVersionTest {

    @Test
    public void comparesPartByPartAsNumbers() throws Exception {
        assertEquals(0, SdkVersion.compareVersions("2.3.1.2", "2.3.1.2"));
        // Parts compare as numbers, so 10 beats 9 although "10" sorts before "9" as text.
        assertEquals(1, SdkVersion.compareVersions("2.3.10.0", "2.3.9.9"));
        assertEquals(-1, SdkVersion.compareVersions("1.9.9.9", "2.0.0.0"));
    }

    @Test
    public void refusesVersionsWithoutFourParts() {
        // Three parts throw rather than compare.
        assertThrows(Exception.class, () -> SdkVersion.compareVersions("2.3.1", "2.3.1.2"));
    }
}
