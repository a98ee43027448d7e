/*
 * Plain holder for the app configuration. A parser sets its public fields, and the constructor
 * gives every string an empty value and date a null value. openFile turns one of the file-name
 * fields into a buffered stream over the stored copy. It returns null whenever that copy cannot be
 * used, so the caller can fall back to another source. Nothing in this class reads the contents of
 * those files.
 */
package app.feed;

import android.content.Context;

import dk.jaldedex.common.data.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app configuration (Config XML, filled by ConfigXmlHandler): the version, the main event, the
 * race date, the events of the menu and the names of the data files. The static openers read the
 * downloaded copies of those files.
 */
public final class AppConfig {
    public String version;
    public int androidVersion;
    public int mainEvent;
    public Date date;
    /**
     * Created empty in the constructor and never replaced here, so callers can add to it directly
     * without a null check.
     */
    public List<ConfigEvent> events;

    /**
     * These string fields name data files, each suited as the name argument of openFile.
     */
    public String images;
    public String main;
    public String home;
    public String menu;
    public String rightMenu;
    public String program;
    public String training;
    public String news;
    public String info;
    public String post;
    public String results;
    public String social;
    public String share;
    public String video;
    public String map;
    public String route;
    public String route1;
    public String route2;
    public String route3;
    public String route4;
    public String route5;
    public String annotations;
    public String annotations1;
    public String annotations2;
    public String annotations3;
    public String annotations4;
    public String annotations5;
    public String image;
    public String image1;
    public String image2;
    public String image3;
    public String image4;
    public String image5;
    public String stafet;

    /** Set when the stored data must be reset; the screens then ask the user once per resume. */
    public boolean resetPending;
    public boolean notificationsDisabled;

    /**
     * Every string starts as an empty string rather than null. A field the feed never sets can
     * still be used with equals or length without a null check. Only date is left null.
     */
    public AppConfig() {
        this.version = "";
        this.androidVersion = 0;
        this.mainEvent = 0;
        this.date = null;
        this.events = new ArrayList<ConfigEvent>();
        this.images = "";
        this.main = "";
        this.home = "";
        this.menu = "";
        this.rightMenu = "";
        this.program = "";
        this.training = "";
        this.news = "";
        this.info = "";
        this.post = "";
        this.results = "";
        this.social = "";
        this.share = "";
        this.video = "";
        this.map = "";
        this.route = "";
        this.route1 = "";
        this.route2 = "";
        this.route3 = "";
        this.route4 = "";
        this.route5 = "";
        this.annotations = "";
        this.annotations1 = "";
        this.annotations2 = "";
        this.annotations3 = "";
        this.annotations4 = "";
        this.annotations5 = "";
        this.image = "";
        this.image1 = "";
        this.image2 = "";
        this.image3 = "";
        this.image4 = "";
        this.image5 = "";
        this.stafet = "";
        this.resetPending = false;
        this.notificationsDisabled = false;
    }

    /**
     * The downloaded copy of a data file in App.getDataPath(), or null when there is none (the
     * callers then read the bundled raw file).
     */
    public static BufferedInputStream openFile(Context context, String name) {
        // The file is looked up by name under App.getDataPath().
        File file = new File(App.getDataPath(), name);
        // isFile is false both for a missing path and for a directory, so either case returns null
        // before any open is tried.
        if (!file.isFile()) {
            return null;
        }
        try {
            // The caller owns the returned stream and must close it. Closing the buffered stream
            // also closes the file stream it wraps.
            return new BufferedInputStream(new FileInputStream(file));
        } catch (IOException ex) {
            // FileNotFoundException is an IOException, so a file that vanishes or cannot be opened
            // after the check also yields null. The caller cannot tell that apart from a missing
            // file.
            return null;
        }
    }
}
