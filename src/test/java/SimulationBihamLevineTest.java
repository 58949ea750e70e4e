/*
 * Drives the applet through its own Swing controls and checks both the static model state in
 * BihamLevine and what the views paint. Before each test a fresh applet is initialised, sized and
 * shown in a visible frame, and after each test any running simulation is paused before the frame
 * is disposed. Helpers find controls by walking the component tree and press them on the event
 * dispatch thread. Views are rendered into off-screen images and their pixels counted, and the
 * step count is read from the move array. The model is static and shared between tests, so each
 * test relies on open() having rebuilt it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The applet's jobs, driven through its controls as a user would. Needs a display (xvfb-run).
 */
public class SimulationBihamLevineTest {

    /**
     * Unlike Runnable, this lets lambdas throw checked exceptions, so onEdt can hand them back to
     * the test thread.
     */
    private interface Action {
        void run() throws Exception;
    }

    private SimulationBihamLevine applet;
    private JFrame frame;

    @Before
    public void open() throws Exception {
        // Swing components are created and shown on the event dispatch thread. The preferred size
        // is set before pack(), so the frame and the views take their layout from it.
        onEdt(() -> {
            applet = new SimulationBihamLevine();
            applet.init();
            frame = new JFrame();
            applet.setPreferredSize(new Dimension(830, 660));
            frame.getContentPane().add(applet);
            frame.pack();
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        // playing is a static flag, so it reflects any run the test left going; pressing Pause
        // stops that run before the frame is disposed.
        if (SimulationBihamLevine.playing) {
            click("Pause");
            // Lets the run thread end its current step.
            Thread.sleep(50);
        }
        onEdt(() -> frame.dispose());
    }

    private static void onEdt(Action action) throws Exception {
        // A lambda can only write effectively final locals, so a one-element array carries the
        // exception out of the task.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // invokeAndWait has returned by now, so the failure is rethrown on the test thread and
        // fails the test with its original exception.
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Walks the tree depth first, adding each component before its children. Every Swing component
     * is a Container, so this reaches all nested panels.
     */
    private List<Component> components(Container container, List<Component> found) {
        for (Component c : container.getComponents()) {
            found.add(c);
            if (c instanceof Container) components((Container) c, found);
        }
        return found;
    }

    /**
     * Matches the button's current text exactly, and returns the first match in tree order. A
     * button whose text changes, such as Start, Pause or Play, is therefore found under whatever
     * it shows at that moment.
     */
    private AbstractButton button(String text) {
        for (Component c : components(applet.getContentPane(), new ArrayList<>())) {
            if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text)) return (AbstractButton) c;
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * The sliders in their order: density, speed, car speed.
     */
    private JSlider slider(int index) {
        List<JSlider> sliders = new ArrayList<>();
        for (Component c : components(applet.getContentPane(), new ArrayList<>())) {
            if (c instanceof JSlider) sliders.add((JSlider) c);
        }
        // Fails the test if the layout ever holds other than three sliders, which keeps the
        // index-to-slider mapping valid.
        assertEquals(3, sliders.size());
        return sliders.get(index);
    }

    /**
     * Matches by substring and returns the first hit. "Density" finds the density label under each
     * of its texts, and "Speed: " with its colon skips "CarSpeed (v1/v2)".
     */
    private String label(String part) {
        for (Component c : components(applet.getContentPane(), new ArrayList<>())) {
            if (c instanceof JLabel && ((JLabel) c).getText().contains(part)) return ((JLabel) c).getText();
        }
        throw new AssertionError("no label with " + part);
    }

    private void click(String text) throws Exception {
        AbstractButton b = button(text);
        // doClick fires the action listeners synchronously on the event dispatch thread, so
        // whatever they do there is done when click returns.
        onEdt(b::doClick);
    }

    private void slide(int index, int value) throws Exception {
        JSlider s = slider(index);
        // setValue fires the slider's change listeners on the event dispatch thread, as a drag by
        // a user would.
        onEdt(() -> s.setValue(value));
    }

    private static BufferedImage painted(JComponent view) throws Exception {
        // The image takes the view's current laid-out size. TYPE_INT_RGB makes getRGB report full
        // alpha, so it compares directly with Color.getRGB().
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> view.paint(image.getGraphics()));
        return image;
    }

    private static int count(BufferedImage image, Color color) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Only exact colour matches count; blended edge pixels are ignored.
                if (image.getRGB(x, y) == color.getRGB()) n++;
            }
        }
        return n;
    }

    /**
     * Steps computed so far: the plot's values end at the first -1 after index 1.
     */
    private static int steps() {
        double[] a = BihamLevine.getmove();
        // Index 0 is skipped. For example, after two steps a[1] and a[2] hold shares and a[3] is
        // -1, so k stops at 3 and the method returns 2.
        int k = 1;
        while (a[k] != -1.0) k++;
        return k - 1;
    }

    private static double density() {
        int cars = 0;
        for (int c : BihamLevine.getmatrix()) {
            if (c != 0) cars++;
        }
        // Divides by the whole array length, so in Crossing the wall cells count toward the total.
        return (double) cars / BihamLevine.getmatrix().length;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" once 10 seconds have passed without the
        // condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer. The finally block restores the real
        // stream even if the action throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /**
     * Checks the centre of every free cell on the grid view against the grid.
     */
    private static void assertGridPainted() throws Exception {
        BufferedImage image = painted(SimulationBihamLevine.mp);
        int n = BihamLevine.getlength();
        // In Crossing, a wall vmax cells wide surrounds the grid and is not drawn, so it is cut
        // from the sampled range.
        int wall = BihamLevine.isPeriodic() ? 0 : BihamLevine.getvmax();
        // Integer cell width, for example 600 pixels over 100 visible cells gives 6. The sample
        // point is the centre of each cell, away from its borders.
        int cell = image.getWidth() / (n - 2 * wall);
        int[] m = BihamLevine.getmatrix();
        for (int row = wall; row < n - wall; row++) {
            for (int col = wall; col < n - wall; col++) {
                int rgb = image.getRGB((col - wall) * cell + cell / 2, (row - wall) * cell + cell / 2);
                String where = "cell " + row + "," + col;
                // Requires red exactly where the cell holds a positive value and blue exactly
                // where it holds a negative one, so an empty cell must be neither.
                assertEquals(where, m[row * n + col] > 0, rgb == Color.red.getRGB());
                assertEquals(where, m[row * n + col] < 0, rgb == Color.blue.getRGB());
            }
        }
    }

    @Test
    public void windowOpensInFieldModeWithAllControls() throws Exception {
        assertTrue(BihamLevine.isPeriodic());
        assertEquals(100, BihamLevine.getlength());
        assertEquals(0.2, density(), 0.03);
        assertTrue(button("Field").isSelected());
        assertTrue(button("100").isSelected());
        for (String text : new String[] {"Crossing", "25", "200", "400", "Start", ">"}) {
            assertTrue(button(text).isEnabled());
        }
        assertEquals("Density: 20%", label("Density"));
        assertEquals("Speed: 33", label("Speed: "));
        assertEquals("CarSpeed (v1/v2): 1/1", label("CarSpeed"));
        assertEquals(20, slider(0).getValue());
        BufferedImage grid = painted(SimulationBihamLevine.mp);
        assertTrue(count(grid, Color.red) > 0 && count(grid, Color.blue) > 0);
        assertTrue(count(painted(SimulationBihamLevine.fp), Color.black) > 0);
    }

    @Test
    public void startRunsOnItsOwnThreadAndPauseStopsIt() throws Exception {
        // The highest speed makes steps pile up fast, so the waits below stay short.
        slide(1, 100);
        int[] before = BihamLevine.getmatrix().clone();
        click("Start");
        assertEquals("Pause", button("Pause").getText());
        // While a run is going, the mode, size and frame buttons are disabled, so the system
        // cannot be rebuilt under the running thread.
        for (String text : new String[] {"Field", "Crossing", "25", "100", "200", "400", ">"}) {
            assertFalse(text, button(text).isEnabled());
        }
        waitFor(() -> steps() > 5);
        click("Pause");
        // Gives the run thread time to finish a step it was already in.
        Thread.sleep(50);
        int steps = steps();
        assertNotEquals(Arrays.toString(before), Arrays.toString(BihamLevine.getmatrix()));
        for (String text : new String[] {"Field", "Crossing", "25", "100", "200", "400", ">"}) {
            assertTrue(text, button(text).isEnabled());
        }
        // If the step count stays the same over 100 ms, the run really stopped.
        Thread.sleep(100);
        assertEquals(steps, steps());
        assertEquals("Play", button("Play").getText());
        // Play within the 297 ms pause after a step: the paused thread takes no step beside the new one.
        slide(1, 1);
        click("Play");
        waitFor(() -> steps() > steps);
        long stepped = System.currentTimeMillis();
        click("Pause");
        int paused = steps();
        // Play is pressed about 200 ms after the last step, and the check comes at 400 ms. A
        // paused thread still waiting out its 297 ms would step at about 297 ms, while the new run
        // first steps at about 497 ms. An unchanged count therefore shows that neither stepped.
        // Math.max covers the case where the time has already passed.
        Thread.sleep(Math.max(0, 200 - (System.currentTimeMillis() - stepped)));
        click("Play");
        Thread.sleep(Math.max(0, 400 - (System.currentTimeMillis() - stepped)));
        assertEquals(paused, steps());
    }

    @Test
    public void frameButtonAdvancesExactlyOneFrame() throws Exception {
        int[] before = BihamLevine.getmatrix().clone();
        click(">");
        // A single press computes exactly step 1, so the first -1 sits at index 2.
        assertEquals(1, steps());
        assertNotEquals(Arrays.toString(before), Arrays.toString(BihamLevine.getmatrix()));
        click(">");
        assertEquals(2, steps());
    }

    @Test
    public void fieldAndCrossingRebuildTheSystem() throws Exception {
        click("Crossing");
        assertFalse(BihamLevine.isPeriodic());
        // Crossing adds a wall of vmax = 1 cell on each side: 100 + 2 = 102.
        assertEquals(102, BihamLevine.getlength());
        assertEquals("Initial Density: 20%", label("Density"));
        // The corner outside the cross is black.
        assertEquals(Color.black.getRGB(), painted(SimulationBihamLevine.mp).getRGB(1, 1));
        click("Field");
        assertTrue(BihamLevine.isPeriodic());
        assertEquals(100, BihamLevine.getlength());
        assertEquals("Density: 20%", label("Density"));
        // In Field every cell is drawn as road, so no black pixel appears.
        assertEquals(0, count(painted(SimulationBihamLevine.mp), Color.black));
    }

    @Test
    public void sizeButtonsRebuildTheGridAtThatSize() throws Exception {
        // The loop ends at 100 so the grid is left at its default size.
        for (int size : new int[] {25, 200, 400, 100}) {
            click(Integer.toString(size));
            assertEquals(size, BihamLevine.getlength());
            assertEquals(size * size, BihamLevine.getmatrix().length);
        }
    }

    @Test
    public void densitySliderRebuildsWhenStoppedAndSetsNewCarsWhenPlayingInCrossing() throws Exception {
        slide(1, 100);
        click("Start");
        // The density slider is locked while running in Field.
        assertFalse(slider(0).isEnabled());
        click("Pause");
        // Once paused, moving the slider rebuilds the grid at the new density, so the measured
        // share follows it.
        slide(0, 40);
        assertEquals("Initial Density: 40%", label("Density"));
        assertEquals(0.4, density(), 0.03);
        click("Crossing");
        click("Start");
        int[] grid = BihamLevine.getmatrix();
        slide(0, 10);
        assertEquals("Density of new Agents: 10%", label("Density"));
        // While playing in Crossing, the slider only sets the entry density; assertSame shows the
        // grid array was not replaced.
        assertSame(grid, BihamLevine.getmatrix());
    }

    @Test
    public void speedSliderSetsThePauseBetweenFrames() throws Exception {
        slide(1, 1);
        assertEquals("Speed: 1", label("Speed: "));
        click("Start");
        Thread.sleep(1000);
        click("Pause");
        // 297 ms a frame.
        assertTrue(steps() <= 4);
        slide(1, 100);
        assertEquals("Speed: 100", label("Speed: "));
        click("Play");
        Thread.sleep(500);
        click("Pause");
        // 2 ms a frame.
        assertTrue(steps() > 20);
    }

    @Test
    public void carSpeedSliderSetsHowFarBlueCarsMove() throws Exception {
        // Sets the blue speed to 3. Frame one moves red, which is absent, and frame two moves
        // blue, so the blue car goes from column 5 to column 8 of row 5.
        slide(2, 3);
        assertEquals("CarSpeed (v1/v2): 1/3", label("CarSpeed"));
        Arrays.fill(BihamLevine.M, 0);
        BihamLevine.M[5 * 100 + 5] = -1;
        click(">");
        click(">");
        assertEquals(-1, BihamLevine.M[5 * 100 + 8]);
        assertEquals(0, BihamLevine.M[5 * 100 + 5]);
    }

    @Test
    public void carSpeedChangeWhileStoppedRebuildsTheCrossingWalls() throws Exception {
        click("Crossing");
        slide(2, 4);
        // The walls grow to vmax = 4 on each side: 108.
        assertEquals(100 + 2 * 4, BihamLevine.getlength());
    }

    @Test
    public void fullJamEndsTheRunAndTheNextPressStartsAFreshOne() throws Exception {
        slide(1, 100);
        // A checkerboard by the parity of row plus column leaves no free cell. With the even side
        // of 100 it also wraps without breaking the pattern, so no car can move and two still
        // steps end the run.
        for (int k = 0; k < BihamLevine.M.length; k++) {
            BihamLevine.M[k] = (k / 100 + k % 100) % 2 == 0 ? 1 : -1;
        }
        AbstractButton play = button("Start");
        click("Start");
        waitFor(() -> play.getText().equals("Play again") && !SimulationBihamLevine.playing);
        click("Play again");
        assertEquals("Pause", button("Pause").getText());
        // Play again builds a fresh system at the slider's 20% rather than resuming the jammed
        // one.
        assertEquals(0.2, density(), 0.03);
        waitFor(() -> steps() > 5);
        assertTrue(BihamLevine.stillRunning());
    }

    @Test
    public void gridViewPaintsCarsWhereTheGridHoldsThem() throws Exception {
        assertGridPainted();
    }

    @Test
    public void crossingViewPaintsTheFirstFreeRowAndColumn() throws Exception {
        click("25");
        click("Crossing");
        // l = 25: vmax = 1 and D = 8, so the arms start at row and column 9 of a 27 by 27 grid.
        BihamLevine.M[1 * 27 + 9] = 1;
        BihamLevine.M[9 * 27 + 1] = -1;
        assertGridPainted();
    }

    @Test
    public void plotDrawsTheShareOfCarsThatMovedPerStep() throws Exception {
        // A run of fewer than 4000 steps, before its first step: painting the plot ends. The window
        // is hidden, so that it does not paint the plot itself meanwhile.
        onEdt(() -> frame.setVisible(false));
        BihamLevine.setTend(1000);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        // Painting happens on a daemon thread so that a hang cannot keep the JVM alive; join waits
        // at most 5 seconds.
        Thread paint = new Thread(() -> SimulationBihamLevine.fp.paint(image.getGraphics()));
        paint.setDaemon(true);
        paint.start();
        paint.join(5000);
        assertFalse("painting the plot hangs", paint.isAlive());
        // Raises the end step again so the frame presses below are not cut short.
        BihamLevine.setTend(1000000);
        // A full red column that moves, a blue car blocked by it and one that is free: red 1, blue 0.5.
        Arrays.fill(BihamLevine.M, 0);
        for (int row = 0; row < 100; row++) {
            BihamLevine.M[row * 100 + 50] = 1;
        }
        BihamLevine.M[10 * 100 + 49] = -1;
        BihamLevine.M[20 * 100 + 10] = -1;
        // Eight frames put enough points on the plot to fill the sampled strips starting at x =
        // 40.
        for (int i = 0; i < 8; i++) {
            click(">");
        }
        BufferedImage plot = painted(SimulationBihamLevine.fp);
        // On the 400 by 400 plot a share s is drawn at y = 360 - 340 s, from x = 40 on.
        BufferedImage top = plot.getSubimage(40, 20, 20, 1), half = plot.getSubimage(40, 190, 20, 1);
        assertTrue(count(top, Color.red) > 0);
        assertTrue(count(half, Color.blue) > 0);
        assertEquals(0, count(half, Color.red) + count(top, Color.blue));
    }

    @Test
    public void printMPrintsTheGridOneLineARowWithCarsInColour() throws Exception {
        click("25");
        Arrays.fill(BihamLevine.M, 0);
        BihamLevine.M[0] = 1;
        BihamLevine.M[26] = -1;
        // The 25 grid is 25 lines of 25 tab-separated fields, with ANSI colour codes, 31 for red
        // and 34 for blue, around car cells. M[26] is row 1, column 1.
        String[] lines = printed(BihamLevine::printM).split("\n");
        assertEquals(25, lines.length);
        for (String line : lines) {
            assertEquals(25, line.split("\t").length);
        }
        assertTrue(lines[0].startsWith("\033[33;1;31m 0\033[0m\t 0\t"));
        assertTrue(lines[1].startsWith(" 0\t\033[33;1;34m 0\033[0m\t 0\t"));
    }

    @Test
    public void checkThreadsPrintsTheThreads() throws Exception {
        String[] lines = printed(() -> SimulationBihamLevine.checkThreads(true)).split("\n");
        assertTrue(lines[0].startsWith("Number of Threads is "));
        // "Number of Threads is " is 21 characters long, so the count after it must equal the
        // number of thread lines printed below it.
        assertEquals(Integer.parseInt(lines[0].substring(21)), lines.length - 1);
        assertTrue(lines[1].startsWith("Thread No:   0 = "));
    }
}
