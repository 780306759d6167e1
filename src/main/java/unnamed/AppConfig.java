/*
 * A signature hash string shared statically, null until something assigns it.
 */
package unnamed;

public class AppConfig {
    public static String signatureHash;
}
