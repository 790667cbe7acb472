/*
 * Holds scanned files in a static map keyed first by clientId and then by alias: submit stores a
 * file, and receive returns it or null.
 */
package cat.aoc.scanner.bridge.items;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadyItems {
    private static final Map<String, Map<String, File>> pageBuffer = new HashMap<>();

    public static void submit(String clientId, String fileAlias, File file) {
        Map<String, File> files;
        // The first submit for a client creates its map, which keeps aliases in submission order;
        // a repeated alias overwrites the earlier file.
        if ((files = pageBuffer.get(clientId)) == null) {
            files = new LinkedHashMap<>();
            pageBuffer.put(clientId, files);
        }
        files.put(fileAlias, file);
    }

    public static File receive(String clientId, String fileAlias) {
        try {
            Map<String, File> files;
            // An unknown client or alias yields null, as does any exception during the lookup.
            if ((files = pageBuffer.get(clientId)) == null) {
                return null;
            }
            return files.get(fileAlias);
        } catch (Exception e) {
            return null;
        }
    }
}
