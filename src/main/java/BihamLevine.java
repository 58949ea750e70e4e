/**
 * Simulates a two-species traffic cellular automaton on a square grid M of LH by LH cells holding
 * 1, -1 or 0, all in static fields shared by every instance. After parameters are set, initM fills
 * the grid and resets the movement record. Each updateM(t) then advances only the car type picked
 * by the parity of t, using freiefahrt to test whether a path is clear and nextstep for wrapped
 * index steps. Periodic mode wraps on a torus; otherwise cars run on a walled cross, vanish at the
 * far wall and enter at the near one. The moved fraction per step is kept for plotting.
 */
public class BihamLevine {
    /**
     * Cell states, indexed as row*LH + column: 1 is a car moving down the rows on odd steps, -1 a
     * car moving right along the columns on even steps, 0 is empty.
     */
    public static int[] M;
    /**
     * l is the side of the field without walls; v1 and v2 are the cells travelled per step by type
     * 1 and type -1 cars.
     */
    private static int l, v1, v2;
    /**
     * p is the car density: a random draw below p/2 makes a type 1 car, a draw from p/2 up to p
     * makes a type -1 car.
     */
    private static double p;
    private static boolean periodic;
    public static int tend;
    /**
     * Index 0 counts type -1 cars and index 1 counts type 1 cars; initnum is taken when initM
     * fills the grid, curnum at the start of each updateM.
     */
    private static int[] initnum = new int[2], curnum = new int[2];
    private static int movementcounter;
    /**
     * Moved fraction per time step, indexed by t; a -1 entry marks where the recorded data ends.
     */
    private static double[] movementarr;
    /**
     * movetest is what stillRunning reports; movetestvar records whether the previous step moved
     * any car.
     */
    private static boolean movetest = true, movetestvar = true;
    /**
     * In open mode L is the side including walls, D the width of each blocked corner and vmax the
     * larger speed, which sets the wall width; LH is the side actually used for indexing (l when
     * periodic, L otherwise).
     */
    private static int D, L, LH, vmax;

    /**
     * Only stores the arguments in the shared static fields, so a second instance overwrites the
     * first one's parameters; initM must still be called to build the grid.
     */
    public BihamLevine(int lin, double pin, int v1in, int v2in, boolean perin, int tendin) {
        l = lin;
        p = pin;
        v1 = v1in;
        v2 = v2in;
        setPeriodic(perin);
        tend = tendin;
    }

    /**
     * Builds a fresh grid from l, p, v1, v2 and periodic and resets the movement record; call it
     * after parameters change and before updateM.
     */
    public static void initM() {
        vmax = Math.max(v1, v2);
        // Two slots beyond tend, so that updateM(tend) can still write the end marker at index
        // tend+1.
        movementarr = new double[tend + 2];
        for (int i = 0; i < tend + 1; i++) {
            movementarr[i] = 0.0;
        }
        // Index 1 starts as the end marker, so a plot drawn before the first step shows no data.
        movementarr[1] = -1.0;          //undefined
        movementarr[tend+1] = -1.0;      //undefined

        initnum[0] = 0;
        initnum[1] = 0;
        if (isPeriodic()) {
            // No walls here: the grid is l by l and D stays 0.
            L = 0;
            D = 0;
            LH = l;
            M = new int[LH * LH];
            for (int i = 0; i < LH * LH; i++) {
                double r = Math.random();
                // One draw decides each cell: with p=0.4, r<0.2 gives 1, 0.2<=r<=0.4 gives -1, and
                // anything larger leaves the cell empty.
                if (r <= p) {
                    if (r < p / 2) {
                        M[i] = 1;
                        initnum[1]++;
                    } else {
                        M[i] = -1;
                        initnum[0]++;
                    }
                } else {
                    M[i] = 0;
                }
            }
        } else {
            // Example: l=9 with speeds 1 and 2 gives vmax=2, L=13 and D=3, so the roads span
            // columns or rows D+vmax=5 through l-D+vmax=8, and the field spans 2 through 10.
            L = l + 2 * vmax;     //number of free cells + 2*vmax for wall at the boundary
            D = (int) (l / 3d);
            LH = L;
            M = new int[LH * LH];
            for (int i = 0; i < (LH * LH); i++) {
                // Vertical road: column inside the road band and row inside the field. The inner
                // test separates the central crossing, where both types are placed, from the road
                // arms, which get only type 1 cars.
                if ((((i % L) >= (D + vmax)) && (((i % L) <= (l - D + vmax)) && ((i / L) >= vmax) && ((i / L) < (l + vmax)))))
                    if (((i / L) >= (D + vmax)) && ((i / L) <= (l - D + vmax))) {
                        double r = Math.random();
                        if (r <= p) {
                            if (r < p / 2) {
                                M[i] = 1;
                                initnum[1]++;
                            } else {
                                M[i] = -1;
                                initnum[0]++;
                            }
                        } else {
                            M[i] = 0;
                        }
                    } else {
                        // A draw between p/2 and p leaves the cell at its default 0, so the arms
                        // are filled at density p/2.
                        double r = Math.random();   //richtung
                        if (r <= p) {
                            if (r < p / 2) {
                                M[i] = 1;       //nach unten (y++)
                                initnum[1]++;
                            }
                        } else {
                            M[i] = 0;
                        }
                    }
                else if ((((i / L) >= (D + vmax)) && (((i / L) <= (l - D + vmax)) && ((i % L) >= vmax) && ((i % L) < (l + vmax)))))
                    if (((i % L) >= (D + vmax)) && ((i % L) <= (l - D + vmax))) {
                        double r = Math.random();
                        if (r <= p) {
                            if (r < p / 2) {
                                M[i] = 1;
                                initnum[1]++;
                            } else {
                                M[i] = -1;
                                initnum[0]++;
                            }
                        } else {
                            M[i] = 0;
                        }
                    } else {
                        // Horizontal arm: only type -1 cars, again at density p/2.
                        double r = Math.random();   //richtung
                        if (r <= p) {
                            if (r < p / 2) {
                                M[i] = -1;      //nach rechts (x++)
                                initnum[0]++;
                            }
                        } else {
                            M[i] = 0;
                        }
                    }
                else {
                    // Cells outside both roads, including the walls and the four corners, stay
                    // empty.
                    M[i] = 0;
                }
            }
        }
    }

    /**
     * Advances one half step: odd t moves type 1 cars by v1 rows, even t moves type -1 cars by v2
     * columns. Every test reads the old grid M while writes go to the copy Md, so one car's move
     * within the step never changes another car's test.
     */
    public static void updateM(int t) {
        movementcounter = 0;
        int[] Md = new int[LH * LH]; //Konfiguration zur naechsten Zeitscheibe
        for(int i=0;i<LH*LH;i++){
            Md[i] = M[i]; //alte Konfiguration zunaechst gleich neuer
        }
        // Mt masks out the other type, so a value copied from it is either a moving car or 0.
        int[] Mt = new int[LH*LH]; //nur jeweils richtige Autos auf eigene Matrix
        int match = match(t);
        for(int i=0; i<LH*LH; i++){
            if(M[i]==match){
                Mt[i] = match;
            }else{
                Mt[i] = 0;
            }
        }
        int curv;
        if(t%2==1){
            curv=v1;
        }else{
            curv=v2;
        }
        curnum[0]=0;
        curnum[1]=0;
        // Counted before any move; these counts are the denominators of the moved fraction.
        for(int i=0; i<LH*LH; i++){
            if(M[i] == 1){
                curnum[1]++;
            }else if(M[i] == -1){
                curnum[0]++;
            }
        }
        for(int i=0; i<LH*LH; i++){
            if (M[i] == match) {
                // d is the target cell curv steps ahead of i, wrapped around the grid edge by
                // nextstep.
                int d = nextstep(i,t,curv,1);
                if(isPeriodic()) {
                    if (freiefahrt(i, t, curv, 0)) {     //untersuche Zug von i
                        Md[d] = Mt[i];
                        // After car i jumps to d, the cells from d-1 back to i (dpp = i - j + curv
                        // for j = 1..curv) are rewritten from the cell j behind i: that car fills
                        // the cell if it can itself move, otherwise the cell is cleared. With
                        // curv=2 and i in row 5, rows 6 and 5 take the cars from rows 4 and 3.
                        for (int j = 1; j <= curv; j++) {
                            int dp = nextstep(i, t, j, -1);                      //Stellt Zug hinter i her wenn abgefahren
                            int dpp = nextstep(dp, t, curv, 1);
                            if (dpp >= 0 && dp >= 0) {
                                if (Mt[dp] == 0) {
                                    Md[dpp] = Mt[dp];
                                } else if (freiefahrt(dp, t, curv, 0)) {
                                    Md[dpp] = Mt[dp];
                                } else {
                                    Md[dpp] = 0;
                                }
                            }
                        }
                        movementcounter++;
                    }
                }else{
                    // Open mode: a target whose column and row both lie below l+vmax is inside the
                    // field, and the car moves there normally.
                    if (d % L < l + Math.max(v1, v2) && d / L < l + Math.max(v1, v2)) {     //darf sich bewegen
                        if (freiefahrt(i, t, curv, 0)) {     //untersuche Zug von i
                            Md[d] = Mt[i];
                            for (int j = 1; j <= curv; j++) {
                                int dp = nextstep(i, t, j, -1);                      //Stellt Zug hinter i her wenn abgefahren
                                int dpp = nextstep(dp, t, curv, 1);
                                if (Mt[dp] == 0) {
                                    Md[dpp] = Mt[dp];
                                } else if (freiefahrt(dp, t, curv, 0)) {
                                    Md[dpp] = Mt[dp];
                                } else {
                                    Md[dpp] = 0;
                                }
                            }
                            movementcounter++;
                        }

                    } else {

                        // The target lies in the far wall, so the car is removed rather than
                        // placed; a follower is likewise removed if its own target lands in the
                        // wall.
                        if (freiefahrt(i, t, curv, 0)) {     //untersuche Zug von i
                            Md[d] = 0;                      //Erreicht Zug i den Rand, wird er zu 0
                            for (int j = 1; j <= curv; j++) {
                                int dp = nextstep(i, t, j, -1);                      //Stellt Zug hinter i her wenn abgefahren
                                int dpp = nextstep(dp, t, curv, 1);
                                if (Mt[dp] == 0) {
                                    Md[dpp] = Mt[dp];
                                } else if (freiefahrt(dp, t, curv, 0)) {
                                    if (dpp % L < l + Math.max(v1, v2) && dpp / L < l + Math.max(v1, v2)) {
                                        Md[dpp] = Mt[dp];
                                    } else {
                                        Md[dpp] = 0;
                                    }
                                } else {
                                    Md[dpp] = 0;
                                }
                            }
                            movementcounter++;
                        }
                    }
                }
            }
        }
        if(!isPeriodic()) {
            // New cars enter on the near side of each road. With l=9, D=3 and vmax=2 there are
            // l-2D+1=4 entry cells: on odd steps in row vmax-1 above columns 5 to 8, on even steps
            // in column 0 of rows 5 to 8.
            for (int i = 0; i <= l - 2 * D; i++) {    //neue Autos in Matrix
                int sd;
                if (t % 2 == 1) {
                    sd = (vmax - 1) * L + vmax + D + i;    //von rechts nach links faerbt sich die y-Achse ein
                    //i kommt dazu, weil sonst Autos nicht eng nebeneinander stehen wuerden
                } else {
                    sd = (vmax + D) * L + i * L;
                }
                // Only entry cells that were empty in the old grid can get a new car, with chance
                // p/2.
                if (M[sd] == 0) {
                    double r = Math.random();
                    if (r < p / 2) {
                        Md[sd] = match(t);
                    }
                }
            }
        }
        // Copies back into the existing M array, so a reference obtained from getmatrix keeps
        // showing the current grid.
        for(int i= 0; i<LH*LH;i++){
            M[i]=Md[i];
        }
        // A first step without movement only clears movetestvar; a second such step in a row sets
        // movetest false; any movement sets both back to true.
        if(movementcounter==0 && !movetestvar){
            movetest = false;
        }else if(movementcounter==0 && movetestvar){
            movetestvar=false;
            movetest = true;
        }else if(movementcounter!=0 && !movetestvar){
            movetestvar=true;
            movetest = true;
        }else{
            movetestvar=true;
            movetest = true;
        }
        // With 30 of 120 type 1 cars moved at t=5, movementarr[5]=0.25. If no car of the moving
        // type exists, 0/0 gives NaN, which the plot's >=0 scan treats like the end marker.
        if(t%2==1){
            movementarr[t] = ((double)movementcounter / curnum[1]);
        }else{
            movementarr[t] = ((double)movementcounter / curnum[0]);
        }
        // Marks t+1 as the end of the recorded data until the next step overwrites it.
        if(t<=tend) movementarr[t+1]=-1.0;
    }

    /**
     * Returns whether the car at i can advance curv cells. It scans the cells ahead: a car of the
     * other type gives false, an empty cell counts as free, and a car of its own type is asked
     * recursively whether it can move. rekdeep accumulates over the whole scan; at deepmax =
     * LH/curv+1 (6 for LH=10, curv=2) a chain of same-type cars is taken to move, which ends the
     * recursion around a full ring.
     */
    private static boolean freiefahrt(int i, int t, int curv, int rekdeep){
        int deepmax = LH/curv+1;
        int dirsign = 1;
        boolean freefree = false;
        for(int j=1;j<=curv;j++){
            int d = nextstep(i,t,j,dirsign);
            if(match(t)==M[d]){   //Faehrt aus meiner Sichtweise nach vorne
                if(rekdeep>=deepmax){
                    return true;
                }else{
                    rekdeep++;
                    freefree=freiefahrt(d, t, curv, rekdeep);
                    if(!freefree){
                        return freefree;
                    }
                }
            }else if(M[d]==0){
                freefree=true;
            }else{
                return false;
            }
        }
        // True when every cell ahead was either empty or held a same-type car that can move.
        return freefree;
    }

    /**
     * The type that moves at step t: 1 on odd steps, -1 on even steps.
     */
    private static int match(int t){
        if(t%2==1){
            return 1;
        }else{
            return -1;
        }
    }

    /**
     * Returns the index v cells from i along the direction of step t, forward for dsign>0 and
     * backward otherwise; rows change on odd steps and columns on even ones, wrapping once around
     * LH. Example: with LH=5, i=23 (column 3, row 4), odd t and v=2, moving forward takes row 6 to
     * row 1 and gives 8; moving back 2 from 8 returns 23.
     */
    private static int nextstep(int i, int t,int v, int dsign){
        int a2,b2;
        int a=i%LH;
        int b=i/LH;

        if(dsign>0) {
            if(t%2==1){
                if((b+v)>=LH){
                    b2=b+v-LH;
                    a2=a;
                }else {
                    b2 = b + v;
                    a2 = a;
                }
            }else{
                if((a+v)>=LH){
                    b2=b;
                    a2=a+v-LH;
                }else {
                    b2 = b;
                    a2 = a + v;
                }
            }
        }else{
            if(t%2==1){
                if((b)<v){
                    b2=LH-v+b;
                    a2=a;
                }else {
                    b2 = b - v;
                    a2 = a;
                }
            }else{
                if((a)<v){
                    b2=b;
                    a2=LH-v+a;
                }else {
                    b2 = b;
                    a2 = a - v;
                }
            }
        }
        return LH*b2+a2;
    }

    /**
     * True when the numbers of -1 and 1 cells equal initnum[0] and initnum[1] as recorded by
     * initM.
     */
    private static boolean checkM(){
        boolean check = true;
        int negativeberechnet=0;
        int positiveberechnet=0;
        for(int i=0; i<LH*LH;i++){
            if(M[i]==-1){
                negativeberechnet++;
            }else if(M[i]==1){
                positiveberechnet++;
            }
        }
        if(negativeberechnet!=initnum[0] || positiveberechnet!=initnum[1]) check=false;
        return check;
    }

    /**
     * Prints one grid row per line; cars appear as a 0 coloured red for type 1 and blue for type
     * -1 by ANSI escape codes, and empty cells as a plain 0.
     */
    public static void printM(){
        for(int i=0;i<LH*LH;i++){
            if(M[i]==1){
                System.out.printf("\033[33;1;31m" + "%2d" + "\033[0m" + "\t", (0));
            }else if(M[i]==-1){
                System.out.printf("\033[33;1;34m" + "%2d" + "\033[0m" + "\t", (0));
            }else{
                System.out.printf("%2d"+ "\t", (M[i]));
            }
            if((i+1)%LH==0){
                System.out.printf("\n");
            }
        }
    }

    public static boolean stillRunning(){
        return movetest;
    }

    public static double[] getmove(){
        return movementarr;
    }

    /**
     * In open mode this side includes both walls.
     */
    public static int getlength(){
        return LH;
    }

    public static int[] getmatrix(){
        return M;
    }

    public static int getvmax(){
        return vmax;
    }

    public static int getD(){
        return D;
    }

    public static void setCarSpeed(int v1in, int v2in){
        v1=v1in;
        v2=v2in;
    }

    public static boolean isPeriodic() {
        return periodic;
    }

    public static void setPeriodic(boolean periodicin) {
        BihamLevine.periodic = periodicin;
    }

    /**
     * Sets the running flag directly; movetestvar keeps its value.
     */
    public static void setMovetest(boolean movetestin) {
        BihamLevine.movetest = movetestin;
    }

    public static void setP(double pin){
        p = pin;
    }

    public static int getL() {
        return l;
    }

    public static void setL(int lin) {
        l = lin;
    }

    public static void setTend(int tendin) {
        tend = tendin;
    }
}
