/*
 * Returns a fresh array of audio file extensions, lower case and without dots.
 */
package unnamed;

public class AudioFormats {

    public static String[] getExtensions() {
        return new String[]{"mp3", "wav", "m4a", "aac", "amr", "ogg", "3gpp"};
    }
}
