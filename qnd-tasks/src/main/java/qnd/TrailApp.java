/*
 * Reads a comma-separated list of survey points, keeps those described as trail, and prints
 * walking directions between consecutive points plus the extent and height range. parse collects
 * TrailPoint objects while tracking the minimum and maximum north, east and height. It then shifts
 * every point so those minima become zero and prints one leg for each pair of consecutive points.
 * getElevations only reads through the file and closes it.
 */
package qnd;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.torneren.IOAssistance;

public class TrailApp {

  String filename;
  BufferedReader br;

  public TrailApp(String filename) {
    this.filename = filename;
  }

  public void parse() throws Exception {
    ArrayList<TrailPoint> al = new ArrayList<TrailPoint>();
    String line;
    String[] sa;
    int cnt;
    int minNorth = 0, minEast = 0, maxNorth = 0, maxEast = 0;
    int East = 0, North = 0, height = 0, minHeight = 0, maxHeight = 0;

    br = IOAssistance.openReader(filename);
    cnt = 0;
    int number = 0;
    boolean firstLine = true;
    int markerNumber = 1;
    int marker;
    while ((line = br.readLine()) != null) {
      // Blank lines and lines starting with # are skipped. Every other line needs at least five
      // comma fields: number, north, east, height and a description.
      if (line.length() == 0 || line.charAt(0) == '#') {
        continue;
      }
      sa = line.split(",");
      number = Math.round(Integer.parseInt(sa[0]));
      North = (int) Math.round(Double.parseDouble(sa[1]));
      East = (int) Math.round(Double.parseDouble(sa[2]));
      height = (int) Math.round(Double.parseDouble(sa[3]));
      String s = sa[4];
      if (!s.contains("trail")) {
        continue;
      }
      marker = 0;
      if (s.contains("marker")) {
        // Markers are numbered 1, 2, 3 in file order among the kept lines. Restrooms get -1 and
        // all other points get 0.
        marker = markerNumber++;
      } else if (s.contains("restroom")) {
        marker = -1;
      }
      // East becomes x and north becomes y.
      TrailPoint tp = new TrailPoint(number, East, North, height, marker);
      al.add(tp);
      // The first kept point seeds every minimum and maximum. If no line is kept, all bounds stay
      // 0.
      if (firstLine) {
        maxNorth = North;
        minNorth = North;
        maxEast = East;
        minEast = East;
        minHeight = maxHeight = height;
        firstLine = false;
        continue;
      }

      if (North > maxNorth) {
        maxNorth = North;
      }
      if (North < minNorth) {
        minNorth = North;
      }
      if (East > maxEast) {
        maxEast = East;
      }
      if (East < minEast) {
        minEast = East;
      }
      if (height > maxHeight) {
        maxHeight = height;
      }
      if (height < minHeight) {
        minHeight = height;
      }
      continue;
    }
    br.close();
    int scale = 1;
    int maxX = 1 + (maxEast - minEast) / scale;
    int maxY = 1 + (maxNorth - minNorth) / scale;
    int row, col;
    TrailPoint prev = null;
    // shift all points so the minimum east, north and height become zero
    for (TrailPoint tp : al) {
      tp.x -= minEast;
      tp.y -= minNorth;
      tp.z -= minHeight;
      row = tp.y / scale;
      col = (tp.x / scale);
    }

    int xinc, yinc;
    prev = null;
    String horiz, vert;
    for (TrailPoint tp : al) {
      if (prev != null) {
        horiz = null;
        vert = null;
        // Example: going from x=10, y=20 to x=4, y=25 gives xinc -6, printed as 6 feet west, and
        // yinc 5, printed as 5 feet north.
        xinc = tp.x - prev.x;
        if (xinc >= 0) {
          horiz = "east";
        } else {
          xinc = -xinc;
          horiz = "west";
        }
        yinc = tp.y - prev.y;
        if (yinc >= 0) {
          vert = "north";
        } else {
          yinc = -yinc;
          vert = "south";
        }
        System.out.format("%d->%d. Go %d feet %s and %d feet %s\n", prev.number, tp.number, xinc, horiz, yinc, vert);
      }
      prev = tp;
    }
    // Divides the north-south and east-west spans by 5280 feet per mile.
    double NS = (maxNorth - minNorth) / 5280.0;
    double EW = (maxEast - minEast) / 5280.0;
    System.out.println(NS);
    System.out.println(EW);
    System.out.format("minheight=%d, maxheight=%d\n", minHeight, maxHeight);
  }

  public void getElevations() throws Exception {
    String line;

    BufferedReader br = IOAssistance.openReader(filename);
    line = br.readLine();
    while ((line = br.readLine()) != null) {
    }
    br.close();
  }

  class TrailPoint {

    int number;
    int x, y, z;
    int markerNumber;

    TrailPoint(int number, int x, int y, int z, int markerNumber) {
      this.number = number;
      this.x = x;
      this.y = y;
      this.z = z;
      this.markerNumber = markerNumber;
    }
  }
}
