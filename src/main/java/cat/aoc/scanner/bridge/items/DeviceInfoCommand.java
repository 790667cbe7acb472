/*
 * Builds the reply to a device-information request. It holds the result text, an optional message
 * and a device-info map under "deviceInfo", all as entries of the map that Command writes as JSON
 * in insertion order.
 */
package cat.aoc.scanner.bridge.items;

import java.util.Map;

/**
 * Resposta amb la informació del dispositiu
 */
public class DeviceInfoCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public DeviceInfoCommand(String clientId, String result) {
        super(clientId, "requestDeviceInfo");
        put("result", result);
    }

    public DeviceInfoCommand(String clientId, String result, String message) {
        super(clientId, "requestDeviceInfo");
        put("result", result);
        put("message", message);
    }

    /**
     * @return the deviceInfo
     */
    public Map<String, Object> getDeviceInfo() {
        // Returns null until setDeviceInfo has stored a map; the cast is unchecked.
        return (Map<String, Object>) this.get("deviceInfo");
    }

    /**
     * @param deviceInfo the deviceInfo to set
     */
    public void setDeviceInfo(Map<String, Object> deviceInfo) {
        this.put("deviceInfo", deviceInfo);
    }

}
