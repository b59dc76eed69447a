/*
 * Checks three helpers: splitting text into lowercase tokens of letters and digits with accents,
 * ligatures and punctuation removed, naming the platform from an OS name and CPU architecture with
 * null when either is unknown, and finding a Piper voice by its id.
 */
package app.speech

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TextAndLookupTest {
    @Test
    fun `compares texts by their letters alone`() {
        // The ligature must split into f and i, and the curly apostrophe must vanish so that
        // L’avion becomes one token.
        assertEquals(listOf("cafe", "fine", "lavion", "42"), TextNormalizer.tokenize("Café ﬁne, L’avion: 42!"))
        assertFalse(TextNormalizer.differs("Café ﬁne, l'avion!", "cafe fine lavion"))
        assertTrue(TextNormalizer.differs("A cat.", "A dog."))
    }

    @Test
    fun `names the platform`() {
        assertEquals("osx-aarch64", PlatformDetector.platformKey("Darwin", "arm64"))
        assertEquals("win-arm64", PlatformDetector.platformKey("Windows 11", "aarch64"))
        assertEquals("linux-x64", PlatformDetector.platformKey("Linux", "amd64"))
        assertNull(PlatformDetector.platformKey("SunOS", "x86_64"))
        assertNull(PlatformDetector.platformKey("Linux", "sparc"))
    }

    @Test
    fun `finds a Piper voice by its id`() {
        assertEquals("Alan", PiperVoiceCatalog.find("en_GB-alan-medium")?.label)
        // A label is not an id, so it finds nothing.
        assertNull(PiperVoiceCatalog.find("Alan"))
    }
}
