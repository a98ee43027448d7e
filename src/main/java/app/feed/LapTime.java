/*
 * Plain holder of one lap's runner name, four times in seconds and an estimated flag.
 */
package app.feed;

/**
 * One lap of a lap race (LapTimes/LapTime of the results feed). Times are in seconds.
 */
public final class LapTime {
    public String fullName;
    public int raceTime;
    public int lapTime;
    public int transTime;
    public int dayTime;
    public boolean estimated;
}
