/*
 * Reads device-name patterns, one per line, from device_types.ini in the working directory and
 * passes each to Configuration.addDeviceType with the flag true, so matching devices are
 * registered as scanners. Progress and errors are logged to standard error rather than thrown.
 */
package cat.aoc.scanner.bridge.util;

import eu.gnome.morena.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ConfigurationUtils {

    public static void addExplicitScannerDeviceTypes() {
        System.err.println("Carregant la llista de scanners incorrectament reconeguts com a càmeres");

        File deviceTypesFile = new File(System.getProperty("user.dir"), "device_types.ini");
        BufferedReader props = null;
        // When the file is absent nothing is registered and no error is logged.
        if (deviceTypesFile.exists()) {
            try {
                props = new BufferedReader(new FileReader(deviceTypesFile));

                String deviceNamePattern = null;
                // Loops until readLine returns null at end of file; a blank line is still passed
                // on as an empty pattern.
                do {
                    deviceNamePattern = props.readLine();
                    if (deviceNamePattern != null) {
                        System.err.println("   Forçant el tipus de dispositiu a 'Scanner' per a '" + deviceNamePattern + "'");
                        Configuration.addDeviceType(deviceNamePattern, true);
                    }
                } while (deviceNamePattern != null);
            } catch (Exception e) {
                // A failure stops reading, but patterns registered before it stay registered.
                System.err.println("No s'ha pogut carregar la llista: " + e.getMessage());
            } finally {
                if (props != null) {
                    try {
                        props.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
