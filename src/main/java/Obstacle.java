public class Obstacle {
  DoublePoint center;
  double radius;
  
  public Obstacle(int x, int y, double radius) {
    center = new DoublePoint(x, y);
    this.radius = radius;
  }
  
  //
  // Return double representing how much we have to take a line in
  // order to reach the intersection; will be negative if the
  // intersection is behind the ray
  //
  public double[] intersections(int x0, int y0, int x1, int y1) {
    // Ray is represented by the equation
    // P(t) = P0 + t*(P1 - P0)
    // for 0 <= t <= 1
    DoublePoint rayVector = new DoublePoint(x1 - x0, 
                                            y1 - y0);
    DoublePoint p0 = new DoublePoint(x0, y0);
    // This circle is described by the equation
    // ((P - Center) dot (P - Center) ) - r^2 = 0
    DoublePoint U = new DoublePoint(p0.x - center.x,
                                    p0.y - center.y);
    // These are the roots of A t^2 + B t + C = 0. Centre (0, 0), radius 10, ray (-20, 0) to (0,
    // 0): A = 400, B = -800, C = 300, giving t = 1.5 and 0.5, so the line enters at t = 0.5. A
    // miss yields NaN.
    double C = U.x * U.x + U.y * U.y - (radius * radius);
    double A = rayVector.x * rayVector.x + rayVector.y * rayVector.y;
    double B = 2 * rayVector.x * U.x + 2 * rayVector.y * U.y;
    double d1 = ((-B + Math.sqrt(B*B - 4*A*C)) / (2*A));
    double d2 = ((-B - Math.sqrt(B*B - 4*A*C)) / (2*A));
    return new double[]{d1, d2};
  }
  
  /**
   * Points at both parameters; the coordinates are NaN when the line misses.
   */
  public DoublePoint[] intersectionPoints(int x0, int y0, int x1, int y1) {
    DoublePoint rayVector = new DoublePoint(x1 - x0, 
                                            y1 - y0);
    double[] d = intersections(x0, y0, x1, y1);
    DoublePoint p1 = new DoublePoint(x0 + d[0] * rayVector.x,
                                     y0 + d[0] * rayVector.y);
    DoublePoint p2 = new DoublePoint(x0 + d[1] * rayVector.x,
                                     y0 + d[1] * rayVector.y);
    return new DoublePoint[]{p1, p2};
  }
}
