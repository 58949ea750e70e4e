import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The model's rules, through updateM on small grids laid into BihamLevine.M.
 */
public class BihamLevineTest {

    /**
     * A new empty n by n system, periodic (Field) or with walls (Crossing), set up as the program does.
     */
    private static void system(int n, boolean periodic) {
        new BihamLevine(n, 0.0, 1, 1, periodic, 1000);
        BihamLevine.initM();
        Arrays.fill(BihamLevine.M, 0);
        BihamLevine.setMovetest(true);
    }

    /**
     * The grid row by row: r is a red car, b a blue car, any other character an empty cell.
     */
    private static int[] grid(String cells) {
        int[] m = new int[cells.length()];
        for (int k = 0; k < m.length; k++) {
            m[k] = cells.charAt(k) == 'r' ? 1 : cells.charAt(k) == 'b' ? -1 : 0;
        }
        return m;
    }

    private static void lay(String cells) {
        System.arraycopy(grid(cells), 0, BihamLevine.M, 0, cells.length());
    }

    private static int count(int car) {
        int n = 0;
        for (int c : BihamLevine.getmatrix()) {
            if (c == car) n++;
        }
        return n;
    }

    @Test
    public void carsMoveIntoFreeCellsAndLinesMoveOnlyWhenTheirHeadIsFree() {
        system(5, true);
        lay("rrr.." + ".rr.." + ".br.." + "....." + ".....");
        BihamLevine.updateM(1);
        String moved = ".r..." + "rrr.." + ".br.." + "..r.." + ".....";
        assertArrayEquals(grid(moved), BihamLevine.getmatrix());
        assertEquals(4 / 6.0, BihamLevine.getmove()[1], 1e-9);
        // The blue car is blocked by the red one that moved in front of it.
        BihamLevine.updateM(2);
        assertArrayEquals(grid(moved), BihamLevine.getmatrix());
        assertEquals(0.0, BihamLevine.getmove()[2], 0.0);
        // A step after the last one (tend + 1) records its share in the end slot.
        BihamLevine.updateM(1001);
        assertEquals(4 / 6.0, BihamLevine.getmove()[1001], 1e-9);
    }

    @Test
    public void fieldWrapsCarsRoundAndKeepsTheirNumbers() {
        system(5, true);
        lay("....." + "....." + "....b" + "....." + "r....");
        BihamLevine.updateM(1);
        BihamLevine.updateM(2);
        assertArrayEquals(grid("r...." + "....." + "b...." + "....." + "....."), BihamLevine.getmatrix());

        new BihamLevine(20, 0.4, 1, 1, true, 1000);
        BihamLevine.initM();
        int red = count(1), blue = count(-1);
        for (int t = 1; t <= 40; t++) {
            BihamLevine.updateM(t);
        }
        assertEquals(red, count(1));
        assertEquals(blue, count(-1));
    }

    @Test
    public void crossingTakesCarsOutAtTheFarEdgeAndLetsNewOnesIn() {
        // l = 9: vmax = 1, D = 3, an 11 by 11 grid; the arms are columns and rows 4 to 7.
        system(9, false);
        lay("..........." + "..........." + "..........." + "..........." + ".........b."
                + "..........." + "..........." + "..........." + "..........." + "....r......"
                + "...........");
        // A density of 2 makes every free entry cell take a new car.
        BihamLevine.setP(2.0);
        BihamLevine.updateM(1);
        BihamLevine.updateM(2);
        assertArrayEquals(grid("....rrrr..." + "..........." + "..........." + "..........." + "b.........."
                + "b.........." + "b.........." + "b.........." + "..........." + "..........."
                + "..........."), BihamLevine.getmatrix());
    }

    @Test
    public void runStopsOnlyAfterTwoStepsInARowWithoutMovement() {
        system(4, true);
        lay("r..." + "...." + "...." + "....");
        // Step 2 has no blue car to move; one step without movement does not stop the run.
        for (int t = 1; t <= 3; t++) {
            BihamLevine.updateM(t);
            assertTrue(BihamLevine.stillRunning());
        }
        lay("rbrb" + "brbr" + "rbrb" + "brbr");
        BihamLevine.updateM(4);
        assertTrue(BihamLevine.stillRunning());
        BihamLevine.updateM(5);
        assertFalse(BihamLevine.stillRunning());
    }
}
