/*
 * Keeps a fixed list of Piper voices that can be offered for download and looks one up by id. Each
 * entry pairs an id, a short label and a description with the name of its archive, the archive's
 * size in bytes and its SHA-256 digest.
 */
package app.speech

import com.altatix.speech.piper.PiperVoice

/**
 * Piper voices that this app offers, each with its archive's size and SHA-256 checksum.
 */
object PiperVoiceCatalog {
    /**
     * Order matters, because the first entry becomes the default. Every archive name here is
     * "vits-piper-" plus the voice id plus "-int8", so "en_GB-alan-medium" gives
     * "vits-piper-en_GB-alan-medium-int8".
     */
    val voices: List<PiperVoice> =
        listOf(
            PiperVoice(
                "en_US-lessac-medium",
                "Lessac",
                "American English · female · clear and even",
                archive = "vits-piper-en_US-lessac-medium-int8",
                sizeBytes = 20969179,
                sha256 = "f1c6d0295cf16087b05f80fdca5b44daca5cd78e2c425d419a42ba34929805f9",
            ),
            PiperVoice(
                "en_US-amy-medium",
                "Amy",
                "American English · female",
                archive = "vits-piper-en_US-amy-medium-int8",
                sizeBytes = 21028122,
                sha256 = "bd23c0aa629eb3719448582f45ede49e8fa6a679061fed5eab16a6a6fd8e7e82",
            ),
            PiperVoice(
                "en_US-kristin-medium",
                "Kristin",
                "American English · female",
                archive = "vits-piper-en_US-kristin-medium-int8",
                sizeBytes = 20882061,
                sha256 = "16289d7ee8e6b2311a0a0af6531a55f498f82499644a1bb6fddb991fe6fa950c",
            ),
            PiperVoice(
                "en_US-ryan-medium",
                "Ryan",
                "American English · male",
                archive = "vits-piper-en_US-ryan-medium-int8",
                sizeBytes = 21083446,
                sha256 = "376eb489d42e98cb49f0e13a633e8d88580bd247ed8aacc298a733210404f771",
            ),
            PiperVoice(
                "en_US-joe-medium",
                "Joe",
                "American English · male",
                archive = "vits-piper-en_US-joe-medium-int8",
                sizeBytes = 21230019,
                sha256 = "644527f29eca0ada5595d7b6e4daf6388f5ac0c4870b4d42996a6687fcefeb37",
            ),
            PiperVoice(
                "en_GB-alba-medium",
                "Alba",
                "British English · female",
                archive = "vits-piper-en_GB-alba-medium-int8",
                sizeBytes = 21104326,
                sha256 = "f7581d123ae977f64f3032bb247d4deeac8440e881d918d36fdd36d8f1030fb7",
            ),
            PiperVoice(
                "en_GB-alan-medium",
                "Alan",
                "British English · male",
                archive = "vits-piper-en_GB-alan-medium-int8",
                sizeBytes = 21103831,
                sha256 = "f0b2526c9600657141ccbbe412f6159dceedab5bab4ba4e8857d9443acb50de4",
            ),
        )

    /**
     * Taken by position, so reordering the list changes which voice this is.
     */
    private val default: PiperVoice = voices.first()

    /**
     * A linear scan over the seven entries that compares the id with each voice's name. It returns
     * the first match, or null for an unknown id.
     */
    fun find(id: String): PiperVoice? = voices.find { it.name == id }
}
