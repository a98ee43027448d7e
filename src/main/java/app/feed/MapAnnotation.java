/*
 * Describes one map and loads its route and point rows lazily from data files, caching them for
 * later calls. getCheckpoints and getPoints both narrow their rows to a distance range taken from
 * a section, so one annotation serves every section. The marker helpers translate between marker
 * kinds, bit flags, selection arrays and labels for a marker picker. collectPoints turns tracked
 * runners into map points. Only the descriptive fields travel through a Parcel, so a parcelled
 * copy reads its files again on first use.
 */
package app.feed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.data.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Map description of an event (MapInfo of the event data) or of one route segment: the map's
 * sections, marker kinds, overlay image and points.
 *
 * Route and point rows are read from two data files named after filePrefix, first from the
 * downloaded data (AppConfig.openFile) and else from the bundled raw resource of the same name:
 * "<filePrefix>_route.csv" with one route point a line, "lat;lng;name;distance" (distance in
 * metres from the start), and "<filePrefix>_points.csv" with one map point a line, either the 13
 * fields "bit;lat;lng;distance;index;group;title_en;title_da;description_en;description_da;
 * date_en;date_da;note" or the 3 fields "title;group;description" of a point without a position.
 * Empty lines and lines starting with "#" are skipped. A segment's route comes from its GPSTrack
 * instead (points) and its points from its GPSObjects (mapPoints).
 */
public final class MapAnnotation implements Parcelable {
    public String filePrefix;
    public String mapId;
    public String mapImageRef;
    public boolean zoomMarkers;
    public boolean enableMultiSelect;
    public MapArea overlay;
    /**
     * Each section supplies a distance range for filtering, with the id as its lower bound and the
     * rank as its upper bound (see sectionRange).
     */
    public ArrayList<PositionStats> sections;
    public ArrayList<MapMarker> markers;
    public ArrayList<MapPoint> mapPoints;
    /** Preference key of the chosen marker kinds; empty for the default key. */
    public String markersKey;
    public List<LatLng> points;

    /**
     * Parsed route file, null until the first getCheckpoints call. After that it is never reread,
     * even if filePrefix changes.
     */
    private ArrayList<Checkpoint> routeRows;
    /**
     * Split rows of the points file, filled on first use by getPointRows and kept afterwards.
     */
    private ArrayList<String[]> pointRows;

    public MapAnnotation() {
        this.filePrefix = "";
        this.mapId = "";
        this.mapImageRef = "";
        this.zoomMarkers = false;
        this.enableMultiSelect = false;
        this.overlay = null;
        this.sections = new ArrayList<PositionStats>();
        this.markers = new ArrayList<MapMarker>();
        this.mapPoints = new ArrayList<MapPoint>();
        this.markersKey = "";
        this.points = new ArrayList<LatLng>();
    }

    public void addSection(PositionStats section) {
        this.sections.add(section);
    }

    public void addMarker(MapMarker marker) {
        this.markers.add(marker);
    }

    /**
     * The rows of "<filePrefix><suffix>", split at ";". No prefix or no such file gives no rows.
     */
    private ArrayList<String[]> readRows(String suffix) throws IOException {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        // Without a prefix there is no file name to look up, so both files count as empty.
        if (this.filePrefix == null || this.filePrefix.length() == 0) {
            return rows;
        }
        Context context = App.getInstance();
        // Downloaded data is tried first, so it takes priority over the bundled copy.
        InputStream input = AppConfig.openFile(context, this.filePrefix + suffix);
        if (input == null) {
            // Android raw resource names carry no extension and are lowercase. For example, prefix
            // "Race" with suffix "_route.csv" looks up the resource "race_route".
            String name = (this.filePrefix + suffix.substring(0, suffix.lastIndexOf('.'))).toLowerCase();
            int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if (resId == 0) {
                return rows;
            }
            input = context.getResources().openRawResource(resId);
        }
        // The reader wraps the stream, so closing it in the finally block also closes the file or
        // resource when parsing throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    // The limit -1 keeps trailing empty fields, so "a;b;" gives three fields. The
                    // field-count checks in getPoints and getOtherMapPoints rely on this.
                    rows.add(line.split(";", -1));
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    /**
     * Returns the inclusive bounds {from, to} that route and point distances are compared with.
     */
    private int[] sectionRange(int section) {
        if (section >= 0 && section < this.sections.size()) {
            PositionStats stats = this.sections.get(section);
            return new int[] { stats.id, stats.rank };
        }
        // An index outside the list, such as -1, selects everything from 0 up to the largest int.
        return new int[] { 0, Integer.MAX_VALUE };
    }

    /**
     * The route points of a section (all of them for an index outside the sections), each with
     * its distance from the start as number, in route order.
     */
    public ArrayList<Checkpoint> getCheckpoints(int section) throws IOException {
        // Rows are only parsed on the first call; every later call filters the cached list.
        if (this.routeRows == null) {
            ArrayList<Checkpoint> rows = new ArrayList<Checkpoint>();
            for (String[] row : readRows("_route.csv")) {
                Checkpoint checkpoint = new Checkpoint(row);
                // Rows whose position could not be read are dropped for good, so they never appear
                // in any section.
                if (checkpoint.location != null) {
                    rows.add(checkpoint);
                }
            }
            this.routeRows = rows;
        }
        int[] range = sectionRange(section);
        ArrayList<Checkpoint> list = new ArrayList<Checkpoint>();
        for (Checkpoint checkpoint : this.routeRows) {
            // Both bounds are inclusive. With a range of {1000, 2000}, checkpoints numbered 1000
            // and 2000 are both kept.
            if (checkpoint.number >= range[0] && checkpoint.number <= range[1]) {
                list.add(checkpoint);
            }
        }
        return list;
    }

    /**
     * Same as getCheckpoints, for drawing: a route file that can't be read gives no route.
     */
    public ArrayList<Checkpoint> getRoute(int section) {
        try {
            return getCheckpoints(section);
        } catch (IOException ex) {
            ex.printStackTrace();
            return new ArrayList<Checkpoint>();
        }
    }

    private ArrayList<String[]> getPointRows() throws IOException {
        if (this.pointRows == null) {
            this.pointRows = readRows("_points.csv");
        }
        return this.pointRows;
    }

    /**
     * The points whose kind is in flags and whose distance lies in the section: first the points
     * of the data (GPSObject), then those of the points file.
     */
    public ArrayList<MapPoint> getPoints(int flags, int section) throws IOException {
        int[] range = sectionRange(section);
        // Copies the list, so the file points added below never end up in mapPoints.
        ArrayList<MapPoint> all = new ArrayList<MapPoint>(this.mapPoints);
        for (String[] row : getPointRows()) {
            // Any row with more than 11 fields counts as a positioned point, so the 3-field rows
            // are left to getOtherMapPoints. The file rows are turned into new MapPoint objects on
            // every call.
            if (row.length > 11) {
                all.add(new MapPoint(row));
            }
        }
        ArrayList<MapPoint> list = new ArrayList<MapPoint>();
        for (MapPoint point : all) {
            // A point needs at least one kind bit in common with flags. For example, kind 8 passes
            // flags 12 but not flags 4.
            if ((point.kind & flags) != 0 && point.location != null && point.order >= range[0] && point.order <= range[1]) {
                list.add(point);
            }
        }
        return list;
    }

    /**
     * The points of the points file that have no position (3-field rows).
     */
    public ArrayList<MapPoint> getOtherMapPoints() throws IOException {
        ArrayList<MapPoint> list = new ArrayList<MapPoint>();
        for (String[] row : getPointRows()) {
            // Only rows with exactly three fields are read here; rows of any other length are
            // ignored by this method.
            if (row.length == 3) {
                list.add(new MapPoint(row));
            }
        }
        return list;
    }

    /**
     * Map points of the tracked runners of a distance: those with a known position, on the given
     * segment when the distance has several. Finished runners are kind 64, the others kind 32.
     */
    public ArrayList<MapPoint> collectPoints(RaceDistance group, SegmentEntry segment, RaceTracker tracker) throws IOException {
        ArrayList<MapPoint> list = new ArrayList<MapPoint>();
        if (tracker == null || tracker.entries == null) {
            return list;
        }
        for (Result entry : tracker.entries) {
            // An entry is kept only when its email field equals the group's distance id, exactly
            // as written; with no group, every entry passes.
            if (group != null && !group.distance.equals(entry.email)) {
                continue;
            }
            // The segment filter only applies to distances with more than one segment; otherwise
            // every entry of the distance is kept.
            if (group != null && segment != null && group.segments.size() > 1
                    && group.getSegment(entry.timing.getTotalDistance()) != segment) {
                continue;
            }
            // Runners with no located checkpoint produce no point.
            LatLng location = entry.timing.checkpoint.location;
            if (location != null) {
                list.add(new MapPoint(entry.finished ? 64 : 32, entry, location));
            }
        }
        return list;
    }

    /**
     * The drawable of a point kind (a single bit, 1 << n): "map_marker_<n>", "_selected" added
     * for a selected marker when it exists; "map_marker" when there is no drawable for the kind.
     */
    public static int getIconResource(int kind, boolean selected) {
        // Uses the lowest set bit, so kind 8 becomes "map_marker_3"; kind 0 gives 32.
        int bit = Integer.numberOfTrailingZeros(kind);
        int resId = 0;
        if (selected) {
            resId = App.getDrawableId("map_marker_" + bit + "_selected");
        }
        // Falls back from the selected drawable to the plain drawable for the kind, and then to
        // the generic "map_marker". The result is 0 only if even the generic drawable cannot be
        // found.
        if (resId == 0) {
            resId = App.getDrawableId("map_marker_" + bit);
        }
        if (resId == 0) {
            resId = App.getDrawableId("map_marker");
        }
        return resId;
    }

    public String[] getMarkerNames() {
        String[] names = new String[this.markers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = this.markers.get(i).description;
        }
        return names;
    }

    public int[] getMarkerIcons() {
        int[] icons = new int[this.markers.size()];
        for (int i = 0; i < icons.length; i++) {
            // Icons are always resolved in their unselected form.
            icons[i] = this.markers.get(i).resolveValue(false);
        }
        return icons;
    }

    /**
     * Which markers flags shows: a marker counts when all the bits of its mask are set.
     */
    public boolean[] getMarkerSelection(int flags) {
        boolean[] selection = new boolean[this.markers.size()];
        for (int i = 0; i < selection.length; i++) {
            int mask = this.markers.get(i).toMask();
            // A marker whose mask is 0 is never shown as selected. With shifts 1 and 3 (masks 2
            // and 8), flags 10 selects both markers and flags 2 selects only the first.
            selection[i] = mask != 0 && (flags & mask) == mask;
        }
        return selection;
    }

    /**
     * The flags of the selected markers.
     */
    public int toMarkerFlags(boolean[] selection) {
        int flags = 0;
        // The inverse of getMarkerSelection: selection [true, false, true] over masks 2, 4 and 8
        // gives 10. Entries beyond the shorter of the two lengths are ignored.
        for (int i = 0; i < selection.length && i < this.markers.size(); i++) {
            if (selection[i]) {
                flags |= this.markers.get(i).toMask();
            }
        }
        return flags;
    }

    /**
     * The names of the selected markers, joined with ", ".
     */
    public String getMarkerLabel(boolean[] selection) {
        StringBuilder label = new StringBuilder();
        // The same index pairing as toMarkerFlags, so the label lists the markers behind those
        // flags.
        for (int i = 0; i < selection.length && i < this.markers.size(); i++) {
            if (selection[i]) {
                if (label.length() > 0) {
                    label.append(", ");
                }
                label.append(this.markers.get(i).description);
            }
        }
        return label.toString();
    }

    public static final Parcelable.Creator<MapAnnotation> CREATOR = new Parcelable.Creator<MapAnnotation>() {
        public MapAnnotation createFromParcel(Parcel parcel) {
            // The constructor creates the empty lists that readList appends to. The cached rows
            // are not parcelled and stay null.
            MapAnnotation obj = new MapAnnotation();
            obj.filePrefix = parcel.readString();
            obj.mapId = parcel.readString();
            obj.mapImageRef = parcel.readString();
            obj.markersKey = parcel.readString();
            boolean[] flags = new boolean[2];
            parcel.readBooleanArray(flags);
            obj.zoomMarkers = flags[0];
            obj.enableMultiSelect = flags[1];
            obj.overlay = parcel.readParcelable(MapArea.class.getClassLoader());
            parcel.readList(obj.sections, PositionStats.class.getClassLoader());
            parcel.readList(obj.markers, MapMarker.class.getClassLoader());
            parcel.readList(obj.mapPoints, MapPoint.class.getClassLoader());
            // Must mirror writeToParcel field for field. Any added field has to go in the same
            // position in both methods.
            parcel.readList(obj.points, LatLng.class.getClassLoader());
            return obj;
        }

        public MapAnnotation[] newArray(int size) {
            return new MapAnnotation[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.filePrefix);
        parcel.writeString(this.mapId);
        parcel.writeString(this.mapImageRef);
        parcel.writeString(this.markersKey);
        parcel.writeBooleanArray(new boolean[] { this.zoomMarkers, this.enableMultiSelect });
        parcel.writeParcelable(this.overlay, 0);
        parcel.writeList(this.sections);
        parcel.writeList(this.markers);
        parcel.writeList(this.mapPoints);
        parcel.writeList(this.points);
    }
}
