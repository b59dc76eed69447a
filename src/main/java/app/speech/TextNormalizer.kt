package app.speech

import java.text.Normalizer
import java.util.Locale

/**
 * Reduces a text to the letters it is made of, so that two renderings of the same words compare equal no matter how they were
 * written: case, accents, punctuation, and spacing drop out.
 */
object TextNormalizer {

    /** Whether the two texts read differently once put through [tokenize]. */
    fun differs(a: String, b: String): Boolean =
        tokenize(a).joinToString("") != tokenize(b).joinToString("")

    /** The words of [text]: lowercase, without accents or apostrophes, split at anything that is not a letter or digit. */
    fun tokenize(text: String): List<String> {
        // Decompose accents and drop the marks, so that "café" becomes "cafe".
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD)
        // NFKD also splits compatibility forms, so a ligature such as "ﬁ" becomes "fi" before the
        // marks are dropped.
        val unaccented = diacriticsPattern.replace(decomposed, "")

        // An apostrophe joins the word rather than separating it: "l'avion" and "lavion" are the same word.
        val withoutApostrophes = apostrophePattern.replace(unaccented, "")

        // Locale.ROOT keeps the result independent of the default locale; under a Turkish locale
        // "I" would otherwise lowercase to a dotless i.
        return withoutApostrophes
            .lowercase(Locale.ROOT)
            .split(separatorPattern)
            .filter { it.isNotEmpty() }
    }

    /** The Unicode combining marks that [Normalizer] splits an accent into. */
    private val diacriticsPattern = Regex("\\p{M}+")

    /** The apostrophes, straight and typographic, that a word can be spelled with. */
    private val apostrophePattern = Regex("['\u2018\u2019\u02bc`\u00b4]")

    /** Anything that ends one word and starts the next. */
    private val separatorPattern = Regex("[^\\p{L}\\p{N}]+")
}
