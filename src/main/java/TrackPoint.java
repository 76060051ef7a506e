/*
 * Holds the latitude, longitude and elevation of one GPX track point, read from the element's lat
 * and lon attributes and its ele child.
 */
import org.w3c.dom.Node;

final class TrackPoint {
    double latitude;
    double longitude;

    double elevation;

    public TrackPoint(Node pointNode) {
        latitude = Double.parseDouble(pointNode.getAttributes().getNamedItem("lat").getNodeValue());
        longitude = Double.parseDouble(pointNode.getAttributes().getNamedItem("lon").getNodeValue());

        // If several ele children exist the last one wins; with none, elevation stays 0.0.
        for(int i = 0; i < pointNode.getChildNodes().getLength(); i++) {
            if(pointNode.getChildNodes().item(i).getNodeName().equals("ele")) {
                elevation = Double.parseDouble(pointNode.getChildNodes().item(i).getTextContent());
            }
        }
    }

    @Override
    public final String toString()
    {
        return latitude + ", " + longitude + ", " + elevation;
    }
}
