package sample.app;

import org.apache.catalina.startup.Tomcat;

// An application that waits to be stopped; with the argument "tomcat" it serves on an embedded Tomcat
// (its folder is catalina.base).
public class WaitingApp {
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("tomcat")) {
            Tomcat tomcat = new Tomcat();
            // Port 0 takes any free port; the real one is printed once started.
            tomcat.setPort(0);
            // Creates the default connector, without which Tomcat serves no port.
            tomcat.getConnector();
            tomcat.start();
            System.out.println("TOMCAT " + tomcat.getConnector().getLocalPort());
        }
        // Ends by itself after 60 s.
        Thread.sleep(60000);
    }
}
