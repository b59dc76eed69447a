package app.speech

/**
 * Identifies the operating system and CPU so that the native library bundled with
 * sherpa-onnx for this machine can be found. The values look like "osx-aarch64" or
 * "linux-x64".
 */
object PlatformDetector {
    /**
     * Returns the platform key, or null when the operating system or CPU is not recognised.
     */
    fun platformKey(
        osName: String = System.getProperty("os.name"),
        arch: String = System.getProperty("os.arch"),
    ): String? {
        val os = osName.lowercase()
        val cpu = arch.lowercase()

        val osKey = when {
            // The mac and darwin checks must come before "win", because "darwin" contains "win".
            os.contains("mac") || os.contains("darwin") -> "osx"
            os.contains("linux") -> "linux"
            os.contains("win") -> "win"
            else -> return null
        }

        // Windows names 64-bit ARM "arm64"; the others use "aarch64".
        val cpuKey = when (cpu) {
            "aarch64" -> if (osKey == "win") "arm64" else "aarch64"
            "arm64" -> if (osKey == "win") "arm64" else "aarch64"
            "x86_64" -> "x64"
            "x64" -> "x64"
            "amd64" -> "x64"
            else -> return null
        }

        // For example, "Mac OS X" with "aarch64" gives "osx-aarch64", and "Windows 11" with
        // "amd64" gives "win-x64".
        return "$osKey-$cpuKey"
    }

    /**
     * Checks whether sherpa-onnx's native library for this platform is present on the class
     * path.
     */
    fun hasNativeLibrary(loader: ClassLoader = PlatformDetector::class.java.classLoader): Boolean {
        val key = platformKey() ?: return false
        // The trailing slash looks up the platform's directory, not a single file. An unrecognised
        // platform gives false without a lookup.
        return loader.getResource("sherpa-onnx/native/$key/") != null
    }
}
