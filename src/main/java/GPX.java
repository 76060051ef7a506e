/*
 * Reads a GPX track from disk, turns each trkpt element into a TrackPoint and prints climb,
 * descent, distance and grade figures for three consecutive mileage windows of the route. main
 * parses the file and calls reportSegment once per window. Each call rescans the whole point list
 * from the first point, summing Haversine step lengths from distanceMeters until the running
 * distance enters and then passes its window. Elevations and distances stay in meters while
 * summing and are converted to feet and miles only when printed.
 */
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GPX
{
    /**
     * Scale factors applied to every printed elevation and to the window bounds in miles;
     * reportSegment multiplies by them and never changes them.
     */
    public static final double ELE_CORRECTION = 0.86008245565508;
    public static final double DST_CORRECTION = 1.02325581395349;

    public static final double METER_TO_FEET = 3.28084;
    public static final double METER_TO_MILES = 0.0006213712121212121;

    /**
     * Earth radius in kilometers used by distanceMeters; D2R is pi/180, converting degrees to
     * radians.
     */
    public static final double EQ_EARTH_RADIUS = 6378.137;
    public static final double D2R = 0.017453292519943295;

    public static void main(String[] args)
    {
        try
        {
            File gpxFile = new File("/Users/sampleuser/Downloads/Cohutta Cat Route 2016.GPX");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // keep external entities and DTDs from being loaded
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(gpxFile);

            NodeList pointNodes = doc.getElementsByTagName("trkpt");

            // Windows are given in uncorrected miles. Each call starts again from point 0, so the
            // three calls are independent, and a call prints nothing if the track ends before its
            // upper bound.
            reportSegment(0, 86, pointNodes);
            reportSegment(86, 172, pointNodes);
            reportSegment(172, 258, pointNodes);
        }
        catch(Exception ex)
        {

        }
    }

    private static void reportSegment(double from, double to, NodeList pointNodes)
    {
        TrackPoint lastTrackPoint;
        TrackPoint currentTrackPoint;

        lastTrackPoint = null;
        currentTrackPoint = null;

        double totalAltUp;
        double totalAltDown;

        double totalDst;

        double totalAltUpDst;
        double totalAltDownDst;

        int segIndex;

        totalAltUp = 0.0;
        totalAltDown = 0.0;

        totalDst = 0.0;

        totalAltUpDst = 0.0;
        totalAltDownDst = 0.0;

        segIndex = 0;

        for(int i=0; i<pointNodes.getLength(); i++)
        {
            currentTrackPoint = new TrackPoint(pointNodes.item(i));

            if(lastTrackPoint == null)
            {
                lastTrackPoint = currentTrackPoint;

                continue;
            }

            // Climb and descent start counting once the distance covered before this step reaches
            // from × DST_CORRECTION miles; for the (86, 172) call that is 86 × DST_CORRECTION, so
            // earlier steps only add to totalDst. A step with equal elevations is counted in
            // segIndex but in neither sum.
            if((totalDst * METER_TO_MILES) >= (from * DST_CORRECTION))
            {
                segIndex += 1;

                if(lastTrackPoint.elevation < currentTrackPoint.elevation)
                {
                    totalAltUp += (currentTrackPoint.elevation - lastTrackPoint.elevation);
                    totalAltUpDst += distanceMeters(lastTrackPoint, currentTrackPoint);
                }
                else  if(lastTrackPoint.elevation > currentTrackPoint.elevation)
                {
                    totalAltDown += (lastTrackPoint.elevation - currentTrackPoint.elevation);
                    totalAltDownDst += distanceMeters(lastTrackPoint, currentTrackPoint);
                }
            }

            totalDst += distanceMeters(lastTrackPoint, currentTrackPoint);

            // The report fires on the first step that pushes the total past to × DST_CORRECTION
            // miles and then returns, so that step's climb or descent is already included.
            if((totalDst * METER_TO_MILES) > (to * DST_CORRECTION))
            {
                System.out.println(from + " => " + to);

                System.out.println(segIndex);
                System.out.println();

                System.out.println((totalDst * METER_TO_MILES) - from);
                System.out.println(to - from);
                System.out.println();

                System.out.println(totalAltUp * METER_TO_FEET * ELE_CORRECTION);
                System.out.println(totalAltDown * METER_TO_FEET * ELE_CORRECTION);
                System.out.println();

                System.out.println(totalAltUpDst * METER_TO_MILES);
                System.out.println(totalAltDownDst * METER_TO_MILES);
                System.out.println();

                System.out.println();

                // Grades are elevation meters over surface meters times 100, each side scaled.
                // With no climbing steps the divisor is zero, and double arithmetic then prints
                // Infinity or NaN rather than throwing.
                System.out.println(((totalAltUp * ELE_CORRECTION) / (totalAltUpDst * DST_CORRECTION)) * 100.0);
                System.out.println(((totalAltDown * ELE_CORRECTION) / (totalAltDownDst * DST_CORRECTION)) * 100.0);
                System.out.println();

                System.out.println("=======================================");

                System.out.println();

                return;
            }

            lastTrackPoint = currentTrackPoint;
        }
    }

    // Haversine distance between two track points
    private static double distanceMeters(TrackPoint pointA, TrackPoint pointB)
    {
        double dLat = (pointB.latitude - pointA.latitude) * D2R;
        double dLon = (pointB.longitude - pointA.longitude) * D2R;
        double a = Math.pow(Math.sin(dLat / 2.0), 2.0) + Math.cos(pointA.latitude * D2R) * Math.cos(pointB.latitude * D2R) * Math.pow(Math.sin(dLon / 2.0), 2.0);
        double d = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * EQ_EARTH_RADIUS; // KM
        return 1000.0 * d; // meters
    }
}
