//
// Point with double coordinates, used for vectors and obstacle centres
//
public class DoublePoint {
  double x;
  double y;

  public DoublePoint() {
  }

  public DoublePoint(double x, double y) {
    this.x = x;
    this.y = y;
  }
}
