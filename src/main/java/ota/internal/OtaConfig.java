/*
 * Holds the path and name of an update file, both starting as empty strings rather than null.
 */
package ota.internal;

public final class OtaConfig {
    public String filePath;
    public String fileName;

    public OtaConfig() {
        filePath = "";
        fileName = "";
    }
}
