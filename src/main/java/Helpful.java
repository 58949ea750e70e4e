abstract class Helpful {
    /**
     * Pauses the current thread for the given number of milliseconds.
     * @param pTime
     */
    public static void pause(int pTime) {
        // An interrupt ends the sleep early and is dropped unnoticed.
        try {Thread.sleep(pTime);}
        catch (InterruptedException j){}
    }
}
