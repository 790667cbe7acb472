package cat.aoc.scanner.bridge.util;

import java.io.RandomAccessFile;
import java.net.InetAddress;

public class NetworkUtils {

    public static void checkHostnameResolution() {
        System.err.println("Verificant si el hostname de la aplicació nativa consta");
        InetAddress address = null;
        boolean exists = false;

        try {
            System.err.println("   Resolent el nom de host 'scanner-host.example'");
            address = InetAddress.getByName("scanner-host.example");
            String ipAddress = address.getHostAddress();			
            System.err.println("   El nom de host consta amb la adreça IP " + ipAddress);

            // Comprova si la IP resolta és la de loopback o la de l'ordinador local
            if ("127.0.0.1".equals(ipAddress)) {
                System.err.println("   La interficie de xarxa és 'loopback'");
            } else {     
                address = InetAddress.getByName(InetAddress.getLocalHost().getHostName());
                if (ipAddress.equals(address.getHostAddress())) {
                    System.err.println("   La IP coincideix amb la IP de l'ordinador local");
                } else {
                    System.err.println("   Atenció : la IP NO coincideix amb la IP de l'ordinador local! " + address.getHostAddress());
                }
            }
            // Reached only if every lookup above succeeded, so an exception while resolving the
            // local host also leads to the hosts-file append.
            exists = true;
        } catch (Exception e) {
            System.err.println("   El nom de host no consta");
        }

        // Cal configurar el hostname en el fitxer de resolució estàtica
        if (!exists) {
            String osName = System.getProperty("os.name");
            String fileName = null;
            // Any operating system whose name does not start with Windows uses /etc/hosts.
            if (osName.startsWith("Windows")) {
                fileName = "C:/Windows/System32/drivers/etc/hosts";
            } else {
                fileName = "/etc/hosts";
            }

            System.err.println("   Intentant afegir el nom de host al fitxer de resolució estàtica '" + fileName + "'");

            RandomAccessFile hosts = null;
            try {
                hosts = new RandomAccessFile(fileName, "rw");
                // Seeking to the current length makes the write append instead of overwriting
                // existing entries.
                hosts.seek(hosts.length());
                hosts.write(new StringBuilder("\r\n\r\n######### COPIA AUTENTICA - APLICACIO NATIVA #########\r\n")
                        .append(InetAddress.getLocalHost().getHostAddress()).append("\t\t").append("scanner-host.example\r\n").toString().getBytes());	
                System.err.println("   Entrada afegida amb èxit al final del fitxer");
            } catch (Exception e) {
                System.err.println("   No s'ha pogut afegir al final del fitxer la entrada corresponent a la aplicació nativa. (motiu=" + e.getMessage() + ")");		
            } finally {
                if (hosts != null) { try { hosts.close(); } catch (Exception e) {} }
            }
        }
    }
}
