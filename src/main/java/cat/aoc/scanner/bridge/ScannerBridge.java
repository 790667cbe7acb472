package cat.aoc.scanner.bridge;

import cat.aoc.scanner.bridge.service.IScanService;
import cat.aoc.scanner.bridge.service.ScanServiceFactory;
import cat.aoc.scanner.bridge.servlet.ScanServiceWebsocketServlet;
import cat.aoc.scanner.bridge.signature.rsa.KeyStoreService;
import cat.aoc.scanner.bridge.util.ConfigurationUtils;
import cat.aoc.scanner.bridge.util.NetworkUtils;

import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.URLResource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ScannerBridge {

    /**
     * The same bytes serve as both the key store password and the key manager password for the TLS
     * connector.
     */
    private static final byte[] keyStorePassword = new byte[] {'P','L','A','C','E','H','O','L','D','E','R'};
    
    /**
     * Unit labels used both in the header item and in the per-device sub-items of the tray menu.
     */
    private static final String FLATBED_LITERAL = "Cristall";
    private static final String FEEDER_LITERAL = "Safata";

    public static void main (final String[] args) throws Exception {
    	
    	// These steps run before the server is built; any exception leaves main, and the server
    	// never starts.
    	ConfigurationUtils.addExplicitScannerDeviceTypes();
    	NetworkUtils.checkHostnameResolution();
    	KeyStoreService.getInstance().installCACertificateIfNeeded();
    	
    	Server server = new Server();

        final HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        
        final SslContextFactory sslContextFactory = new SslContextFactory.Server();
        // The TLS key store is read from the classpath entry named resource.
        URL urlResource = Thread.currentThread().getContextClassLoader().getResource("resource");
        Resource jettyResource = URLResource.newResource(urlResource);
        sslContextFactory.setKeyStoreResource(jettyResource);
        sslContextFactory.setKeyStorePassword(new String (keyStorePassword));
        sslContextFactory.setKeyManagerPassword(new String (keyStorePassword));
        // TLS is decoded first, and the plain HTTP/1.1 handler then works on the decrypted stream;
        // SecureRequestCustomizer marks such requests as secure.
        final ServerConnector sslConnector = new ServerConnector(server,
                new ConnectionFactory[]{
                        new SslConnectionFactory(sslContextFactory, "http/1.1"),
                        new HttpConnectionFactory(https)});
        sslConnector.setPort(7001);
        
        // This is the only connector, so the bridge listens only for TLS on port 7001.
        server.setConnectors(new Connector[]{sslConnector});

        IScanService scanService = ScanServiceFactory.getInstance();
    	// The tray is built once, before the server starts, so the device list in the menu
    	// reflects startup and is not refreshed later.
    	setupTray(server, scanService);
    	
    	final ServletContextHandler ctx =  new ServletContextHandler();
        ctx.setContextPath( "/" );

        // Websocket clients connect on path /ctrl of port 7001.
        ctx.addServlet(ScanServiceWebsocketServlet.class, "/ctrl");
        server.setHandler(ctx);
        // Stops the server from a JVM shutdown hook, so System.exit from the tray's exit item also
        // shuts Jetty down.
        server.setStopAtShutdown(true);
        server.start();
        // Blocks the main thread until the server stops; the tray cleanup below runs only after
        // that.
        server.join();

        if (!SystemTray.isSupported()) {
            return;
        }
        
        final SystemTray tray = SystemTray.getSystemTray();
        for (final TrayIcon icon : tray.getTrayIcons()) {
        	tray.remove(icon);
        }
    }

	private static void setupTray(Server server, final IScanService scanService) {
		if (SystemTray.isSupported()) {
			final SystemTray tray = SystemTray.getSystemTray();
			// The icon file is chosen by the tray's icon width, e.g. a width of 16 loads
			// tray_icon_16.png; if no such file exists, ImageIO.read throws and the catch below
			// prints a message and adds no icon.
			int width = (int) tray.getTrayIconSize().getWidth();
			Image image = null;
			try {
				image = ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("tray_icon_" + width + ".png"));
				final ActionListener iconListener = new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						System.out.println(e.getActionCommand() + " : " + e.getID() + " : " + e.getModifiers());
					}
				};

				final PopupMenu popup = new PopupMenu();
				final TrayIcon trayIcon = new TrayIcon(image, "M\u00f2dul de connexi\u00f3 amb el scanner - Consorci AOC", popup);

				
				trayIcon.addActionListener(iconListener);
				
				Map<String, Object> dispositius = scanService.getDeviceInfo();
				
				final MenuItem current = new MenuItem("Cap dispositiu");
				// The header shows the active device as name and unit: with currentUnit "1" and
				// feeder "1" it reads the feeder label, while a null currentUnit or any other
				// value gives the flatbed label.
				if (scanService.getCurrentlyActiveDevice() != null) {
					String name = scanService.getCurrentlyActiveDevice().get("name");
					String unit;
					
					String curr = scanService.getCurrentlyActiveDevice().get("currentUnit");
					String feed = scanService.getCurrentlyActiveDevice().get("feeder");
					if (curr != null && curr.equals(feed)) {
						unit = FEEDER_LITERAL;
					} else {
						unit = FLATBED_LITERAL;
					}
					
					current.setLabel(name + " - " + unit);
				}
				current.setFont(new Font("Console", Font.BOLD, 13));
				popup.add(current);
				
				popup.addSeparator();
				
				
				
				for (String idDispositiu: dispositius.keySet()) {
					// Each device value is cast to a map of strings holding at least name, feeder
					// and flatbed.
					final Map<String, String> infoDispositiu = (Map<String, String>) dispositius.get(idDispositiu);
					
					MenuItem nouDispositiu = new MenuItem(infoDispositiu.get("name"));
					nouDispositiu.setFont(new Font("Console", Font.BOLD, 11));
					popup.add(nouDispositiu);
					
					// "-1" marks an absent unit; a missing key is null, which differs from "-1",
					// so that unit still gets a menu item.
					if (!"-1".equals(infoDispositiu.get("feeder"))) {
						final MenuItem alimentador = new MenuItem("     " + FEEDER_LITERAL);
						ActionListener dispositiuActionListener = new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// The click writes the chosen unit into this device's own map,
								// makes that map the active device and relabels the header to
								// match.
								infoDispositiu.put("currentUnit", infoDispositiu.get("feeder"));
								scanService.setCurrentlyActiveDevice(infoDispositiu);
								String name = infoDispositiu.get("name");
								current.setLabel(name + " - " + FEEDER_LITERAL);
								System.out.println("Establert el dispositiu '" + name + "' [" + FEEDER_LITERAL + "] com a dispositiu d'escaneig actiu");
							}
						};
						alimentador.addActionListener(dispositiuActionListener);
						popup.add(alimentador);
					}
					if (!"-1".equals(infoDispositiu.get("flatbed"))) {
						final MenuItem flatbed = new MenuItem("     " + FLATBED_LITERAL);
						ActionListener dispositiuActionListener = new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Same as the feeder branch, but selecting the flatbed value and
								// label.
								infoDispositiu.put("currentUnit", infoDispositiu.get("flatbed"));
								scanService.setCurrentlyActiveDevice(infoDispositiu);
								String name = infoDispositiu.get("name");
								current.setLabel(name + " - " + FLATBED_LITERAL);
								System.out.println("Establert el dispositiu '" + name + "' [" + FLATBED_LITERAL + "] com a dispositiu d'escaneig actiu");
							}
						};
						flatbed.addActionListener(dispositiuActionListener);
						popup.add(flatbed);
					}
					
					// Each device's group of items ends with a separator.
					popup.addSeparator();
				}
				
				ActionListener exitActionListener = new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent event) {
						// Ends the whole process, the server included, through the shutdown hook.
						System.exit(0);
					}
				};
				final MenuItem exitItem = new MenuItem("Aturar el m\u00f2dul de connexi\u00f3 amb el scanner");
				exitItem.addActionListener(exitActionListener);
				popup.add(exitItem);


				// The icon is added last, so any exception while building the menu leaves the tray
				// empty.
				tray.add(trayIcon);
			} catch (final Exception e) {
				System.out.println("No ha estat possible afegir la icona a la safata del sistema operatiu");
			}
		} else {
			System.out.println("No \ufffds possible afegir la icona a la safata del sistema operatiu");
		}
	}

}
