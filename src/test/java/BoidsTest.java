/*
 * Drives a Boids canvas through direct step and paint calls and through synthetic mouse events,
 * then checks boid positions, the target, obstacles and the static steering weights. The weights
 * are static fields shared by every test, so resetWeights puts them back after each one. The mouse
 * helper builds press and drag events, and paint renders into a fresh image that the canvas then
 * holds as its buffer. Some tests also call Obstacle and the static vector helpers directly.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

//
// Runs headless: the Boids canvas and its WeightControl joined as BoidsApplet joins them
//
public class BoidsTest {
  /**
   * Left-button-held mask, combined with the Ctrl or Shift masks in the event tests.
   */
  private static final int B1 = InputEvent.BUTTON1_DOWN_MASK;
  /**
   * JUnit 4 makes a new test instance per method, so each test starts with a fresh canvas.
   */
  private final Boids boids = new Boids(320, 400, null);

  public BoidsTest() {
    // Sized as the applet's BorderLayout sizes it
    boids.setBounds(0, 0, 320, 400);
  }

  /**
   * Without this reset, a test that moves the pad would leak its weights into the next test; all
   * four weights go back to 1.
   */
  @After
  public void resetWeights() {
    Boids.TARGET_WEIGHT = Boids.CLUSTER_WEIGHT = Boids.DISPERSION_WEIGHT = 1;
    Boids.ORIENTATION_WEIGHT = 1;
  }

  private void mouse(int id, int x, int y, int modifiers) {
    // Only a press names BUTTON1 as its changed button; a drag carries NOBUTTON, and the held
    // button shows only in the modifier mask.
    int button = (id == MouseEvent.MOUSE_PRESSED) ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON;
    boids.dispatchEvent(new MouseEvent(boids, id, 0, modifiers, x, y, 1, false, button));
  }

  private BufferedImage paint() {
    // A new 320x400 RGB buffer is set before painting, so the cast on return holds and pixels can
    // be read back.
    boids.buffer = new BufferedImage(320, 400, BufferedImage.TYPE_INT_RGB);
    boids.paint(boids.buffer.getGraphics());
    return (BufferedImage) boids.buffer;
  }

  @Test
  public void startsAndFlocksToTheTarget() {
    assertEquals(50, boids.position.length);
    assertEquals(new Point(100, 100), boids.target);
    // Spread evenly, about 4.4 boids lie within 60 px of the target; the flock keeps over 8.5 there
    int near = 0;
    for (int i = 0; i < 200; i++) {
      boids.step();
      for (Point p : boids.position) {
        assertTrue(p.x >= 0 && p.x <= 320 && p.y >= 0 && p.y <= 400);
        if (Boids.pixelDistance(p, boids.target) < 60) {
          near++;
        }
      }
    }
    // near is summed over 200 steps, so dividing by 200 gives the mean count per step, nearly
    // twice the even-spread figure.
    assertTrue(near / 200.0 > 8.5);
    BufferedImage image = paint();
    assertEquals(Color.green.getRGB(), image.getRGB(93, 100));
    // Pad marker at the centre of the bottom-right 164x164 corner: (156 + 82, 236 + 82)
    assertEquals(Color.red.getRGB(), image.getRGB(230, 318));
  }

  @Test
  public void clickSetsTheTarget() {
    mouse(MouseEvent.MOUSE_PRESSED, 60, 300, B1);
    assertEquals(new Point(60, 300), boids.target);
  }

  @Test
  public void dragMovesTheTarget() {
    mouse(MouseEvent.MOUSE_PRESSED, 50, 50, B1);
    mouse(MouseEvent.MOUSE_DRAGGED, 150, 60, B1);
    assertEquals(new Point(150, 60), boids.target);
  }

  @Test
  public void ctrlClickAddsAnObstacleThatGrowsToFifty() {
    // With Ctrl held, the press adds an obstacle at the point instead of moving the target.
    mouse(MouseEvent.MOUSE_PRESSED, 150, 200, B1 | InputEvent.CTRL_DOWN_MASK);
    assertEquals(new Point(100, 100), boids.target);
    assertEquals(1, boids.obstacles.size());
    Obstacle obstacle = (Obstacle) boids.obstacles.elementAt(0);
    assertEquals(150, obstacle.center.x, 0);
    assertEquals(200, obstacle.center.y, 0);
    for (int i = 0; i < 48; i++) {
      boids.step();
    }
    assertEquals(49, obstacle.radius, 0);
    boids.step();
    boids.step();
    assertEquals(50, obstacle.radius, 0);
  }

  @Test
  public void padClickMovesTheMarkerAndSetsTheWeights() {
    // Canvas (300, 318) is pad (144, 82), 62 px right of its centre
    mouse(MouseEvent.MOUSE_PRESSED, 300, 318, B1);
    assertEquals(new Point(100, 100), boids.target);
    // The point is 62 px right of the pad centre, scaled by 62/64: target weight falls to about
    // 0.031 and orientation rises to about 1.969. With no vertical offset, dispersion stays at 1.
    assertEquals(1 - 62 / 64.0, Boids.TARGET_WEIGHT, 1e-9);
    assertEquals(1 + 62 / 64.0, Boids.ORIENTATION_WEIGHT, 1e-9);
    assertEquals(1, Boids.DISPERSION_WEIGHT, 1e-9);
    // The marker pixel checked is 8 px left of the click at x 300, as (230, 318) sits 8 px left of
    // the centre at x 238.
    assertEquals(Color.red.getRGB(), paint().getRGB(292, 318));
    // Laid out larger, the pad is drawn in the new corner: (236 + 144, 336 + 82)
    new Panel() {
      public Image createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      }
    }.add(boids);
    boids.setBounds(0, 0, 400, 500);
    boids.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
    assertEquals(Color.red.getRGB(), ((BufferedImage) boids.buffer).getRGB(372, 418));
  }

  @Test
  public void obstacleIntersections() {
    Obstacle obstacle = new Obstacle(0, 0, 10);
    // The segment runs from (-20, 0) to (0, 0), so x = -20 + 20t. The circle edges x = 10 and x =
    // -10 give t = 1.5 and t = 0.5.
    double[] t = obstacle.intersections(-20, 0, 0, 0);
    assertEquals(1.5, t[0], 1e-9);
    assertEquals(0.5, t[1], 1e-9);
    DoublePoint[] points = obstacle.intersectionPoints(-20, 0, 0, 0);
    assertEquals(10, points[0].x, 1e-9);
    assertEquals(-10, points[1].x, 1e-9);
    assertEquals(0, points[1].y, 1e-9);
    // The line y = 20 passes outside radius 10, so there is no real root and the result is NaN.
    assertTrue(Double.isNaN(obstacle.intersections(-20, 20, 0, 20)[0]));
    assertTrue(Double.isNaN(obstacle.intersectionPoints(-20, 20, 0, 20)[1].y));
  }

  @Test
  public void eventsOutsideTheRulesLeaveTheTarget() {
    // Shift, a press inside the pad, Ctrl drag, and a drag begun with another button
    mouse(MouseEvent.MOUSE_PRESSED, 60, 60, B1 | InputEvent.SHIFT_DOWN_MASK);
    // (157, 237) is one px inside the pad corner at (156, 236).
    mouse(MouseEvent.MOUSE_PRESSED, 157, 237, B1);
    mouse(MouseEvent.MOUSE_DRAGGED, 70, 70, B1 | InputEvent.CTRL_DOWN_MASK);
    assertEquals(new Point(100, 100), boids.target);
    // A drag begun with button 3 must not move the target.
    boids.dispatchEvent(new MouseEvent(boids, MouseEvent.MOUSE_PRESSED, 0,
        InputEvent.BUTTON3_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON3));
    mouse(MouseEvent.MOUSE_DRAGGED, 80, 80, InputEvent.BUTTON3_DOWN_MASK);
    assertEquals(new Point(100, 100), boids.target);
    // (157, 237) went to the pad, whose edge (156, 300) is not inside it
    assertNotEquals(1, Boids.TARGET_WEIGHT, 1e-9);
    resetWeights();
    mouse(MouseEvent.MOUSE_PRESSED, 156, 300, B1);
    assertEquals(new Point(156, 300), boids.target);
    assertEquals(1, Boids.TARGET_WEIGHT, 0);
  }

  @Test
  public void padClampsToItsCircleAndDragMatchesClick() {
    // Pad (163, 82) is 81 px out, held at (146, 82)
    mouse(MouseEvent.MOUSE_PRESSED, 319, 318, B1);
    assertEquals(0, Boids.TARGET_WEIGHT, 1e-9);
    assertEquals(2, Boids.ORIENTATION_WEIGHT, 1e-9);
    // This is pad (82, 163), held at (82, 146) straight below the centre. The vertical offset sets
    // dispersion to 0 and cluster to 2, and target goes back to 1.
    mouse(MouseEvent.MOUSE_DRAGGED, 238, 399, B1);
    assertEquals(1, Boids.TARGET_WEIGHT, 1e-9);
    assertEquals(0, Boids.DISPERSION_WEIGHT, 1e-9);
    assertEquals(2, Boids.CLUSTER_WEIGHT, 1e-9);
    // 236 + 146 = 382, and x is 8 px left of the centre at 238.
    assertEquals(Color.red.getRGB(), paint().getRGB(230, 382));
  }

  @Test
  public void obstacleAheadPushesAwayAndOneMissedDoesNot() {
    // The boid heads along +x toward a radius-20 obstacle 50 px ahead; the obstacle should cut
    // only the x acceleration, by exactly 10.
    boids.position[0] = new Point(100, 200);
    boids.orientation[0] = new DoublePoint(1, 0);
    DoublePoint free = new DoublePoint();
    boids.calculateAcceleration(free, 0);
    boids.obstacles.addElement(new Obstacle(150, 200, 20));
    DoublePoint ahead = new DoublePoint();
    boids.calculateAcceleration(ahead, 0);
    assertEquals(free.x - 10, ahead.x, 1e-9);
    assertEquals(free.y, ahead.y, 1e-9);
    // Heading +y, the obstacle is off the path. Here free is computed with the obstacle and ahead
    // without it, and both must match.
    boids.orientation[0] = new DoublePoint(0, 1);
    boids.calculateAcceleration(free, 0);
    boids.obstacles.removeAllElements();
    boids.calculateAcceleration(ahead, 0);
    assertEquals(free.x, ahead.x, 1e-9);
  }

  @Test
  public void boidsWrapAtTheEdges() {
    boids.position[0] = new Point(5, 395);
    boids.velocity[0] = new DoublePoint(-10, 10);
    boids.step();
    // (5, 395) plus (-10, 10) is (-5, 405); adding 320 and subtracting 400 gives (315, 5).
    assertEquals(new Point(315, 5), boids.position[0]);
  }

  @Test
  public void zeroVectorsStayZero() {
    // A zero vector has no direction, so all three helpers must leave it at zero rather than
    // producing NaN.
    DoublePoint v = new DoublePoint();
    Boids.normalizeVector(v);
    Boids.lengthenVector(v, 2);
    Boids.truncateVector(v, 2);
    assertEquals(0, v.x, 0);
    assertEquals(0, v.y, 0);
    // (3, 4) has length 5, already above the lengthen bound 2 and at the truncate bound 5, so
    // neither call should change it.
    DoublePoint w = new DoublePoint(3, 4);
    Boids.lengthenVector(w, 2);
    Boids.truncateVector(w, 5);
    assertEquals(3, w.x, 1e-9);
    assertEquals(4, w.y, 1e-9);
  }
}
