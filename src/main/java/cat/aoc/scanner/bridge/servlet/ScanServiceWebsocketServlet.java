/*
 * Publishes the scanner control websocket: Jetty hands configure a factory, and registering
 * ScanServiceWebsocket there makes the factory create one of those for each connection.
 */
package cat.aoc.scanner.bridge.servlet;

import cat.aoc.scanner.bridge.ScanServiceWebsocket;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Servlet que publica el websocket de control del scanner
 */
public class ScanServiceWebsocketServlet extends WebSocketServlet {
    private static final long serialVersionUID = 6397317650987397560L;

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.register(ScanServiceWebsocket.class);
    }
}
