package lordano.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Sorting helpers for measured points and data files.
 */
public class Sorter {

    /**
     * File sort types for sortFiles, by index: 0 keeps the listing order, 1 by the time the file
     * was last modified, 2 by name (case sensitive), 3 by the number that ends the file name.
     */
    public static final String[] sortOptions = { "None", "File Timestamp", "Name",
            "Sequence number" };

    private static final Comparator BY_WAVELENGTH = new Comparator() {
        public int compare(Object o1, Object o2) {
            ElliPt p1 = (ElliPt) o1, p2 = (ElliPt) o2;
            int c = Double.compare(p1.getWavelength().getValue(Wavelength.ANGSTROM), p2.getWavelength().getValue(Wavelength.ANGSTROM));
            return c != 0 ? c : Double.compare(p1.getAngle().getValue(Angle.RADIAN), p2.getAngle().getValue(Angle.RADIAN));
        }
    };

    private static final Comparator BY_ANGLE = new Comparator() {
        public int compare(Object o1, Object o2) {
            ElliPt p1 = (ElliPt) o1, p2 = (ElliPt) o2;
            int c = Double.compare(p1.getAngle().getValue(Angle.RADIAN), p2.getAngle().getValue(Angle.RADIAN));
            return c != 0 ? c : Double.compare(p1.getWavelength().getValue(Wavelength.ANGSTROM), p2.getWavelength().getValue(Wavelength.ANGSTROM));
        }
    };

    /**
     * Sorts points from (inclusive) to (exclusive) by wavelength, then by angle of incidence.
     */
    public static void sort(ElliPt[] pts, int from, int to) {
        Arrays.sort(pts, from, to, BY_WAVELENGTH);
    }

    /**
     * Sorts points from (inclusive) to (exclusive) by angle of incidence, then by wavelength.
     */
    public static void sortByAngle(ElliPt[] pts, int from, int to) {
        Arrays.sort(pts, from, to, BY_ANGLE);
    }

    /**
     * Sorts files in place by the sort type (index in sortOptions); other types leave the order.
     */
    public static void sortFiles(File[] files, int sortType) {
        switch (sortType) {
        case 1:
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    long l1 = ((File) o1).lastModified(), l2 = ((File) o2).lastModified();
                    return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
                }
            });
            break;
        case 2:
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((File) o1).getName().compareTo(((File) o2).getName());
                }
            });
            break;
        case 3:
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    long n1 = sequenceNumber(((File) o1).getName());
                    long n2 = sequenceNumber(((File) o2).getName());
                    if (n1 != n2)
                        return n1 < n2 ? -1 : 1;
                    return ((File) o1).getName().compareTo(((File) o2).getName());
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * @return the number that ends the file name (before its extension), -1 if there is none
     */
    private static long sequenceNumber(String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        int i = base.length();
        while (i > 0 && Character.isDigit(base.charAt(i - 1)))
            i--;
        if (i == base.length() || base.length() - i > 18)
            return -1;
        return Long.parseLong(base.substring(i));
    }

    /**
     * @return true if one of wavelengths matches w (within the configured wavelength tolerance)
     */
    public static boolean findWavelengthMatch(Wavelength w, Wavelength[] wavelengths) {
        if (wavelengths == null)
            return false;
        for (int i = 0; i < wavelengths.length; i++) {
            if (wavelengths[i] != null && w.equals(wavelengths[i]))
                return true;
        }
        return false;
    }
}
