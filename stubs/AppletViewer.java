/*
 * Stand-in for an applet viewer, which JDK 17 no longer has: it does the host's part and no more.
 * It creates the applet, calls init() and start(), and shows it in a window of the applet's size.
 * Run it against the built classes: java -cp target/classes stubs/AppletViewer.java
 */
import java.awt.Dimension;

import javax.swing.JFrame;

public class AppletViewer {

    public static void main(String[] args) {
        SimulationBihamLevine applet = new SimulationBihamLevine();
        applet.init();
        applet.start();
        JFrame frame = new JFrame("SimulationBihamLevine");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        applet.setPreferredSize(new Dimension(830, 660));
        frame.getContentPane().add(applet);
        frame.pack();
        frame.setVisible(true);
    }
}
