import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Random;
import java.util.Vector;

/**
 * Flocking canvas. The weight control is not a child component: it is painted into the
 * bottom-right corner of this canvas and gets the mouse events forwarded from there.
 */
public class Boids extends Canvas {
  //
  //  Inner classes
  //
  
  private static class BoidsMouseListener
                                  extends MouseAdapter
                                  implements MouseMotionListener  {
    private Boids boids;
    /**
     * Modifiers from the last press. Drag events are tested against these, so a drag counts as
     * button 1 only if it started with button 1.
     */
    private int mousePressedModifiers;
    
    public void mousePressed(MouseEvent evt) {
      mousePressedModifiers = evt.getModifiers();
      if (eventShouldBeDispatched(evt)) {
        forwardEvent(evt);
      } else {
        // Only button 1 without Shift acts here. Ctrl adds an obstacle of radius 1, which step()
        // grows to OBSTACLE_CUTOFF_RADIUS.
        if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
          if (!evt.isShiftDown()) {
            if (evt.isControlDown()) {
              // Add an obstacle
              boids.obstacles.addElement(
                new Obstacle(evt.getX(), evt.getY(), 1.0));
            } else {
              boids.setTarget(evt.getPoint());
            }
          }
        }
      }
    }
    
    public void mouseDragged(MouseEvent evt) {
      if (eventShouldBeDispatched(evt)) {
        forwardEvent(evt);
      } else {
        if ((mousePressedModifiers & InputEvent.BUTTON1_MASK) != 0) {
          if (!evt.isShiftDown() && !evt.isControlDown()) {
            boids.setTarget(evt.getPoint());
          }
        }
      }
    }
    
    public void mouseMoved(MouseEvent evt) {}
    
    /**
     * True when the point is strictly inside the bottom-right rectangle of the control's preferred
     * size. With bounds 320x400 and a 164x164 control, that is x > 156 and y > 236.
     */
    private boolean eventShouldBeDispatched(MouseEvent evt) {
      Rectangle bounds = boids.getBounds();
      Dimension size   = boids.weightControl.getPreferredSize();
      if ((evt.getX() > bounds.width - size.width) &&
          (evt.getY() > bounds.height - size.height)) {
        return true;
      }
      return false;
    }
    
    /**
     * Shifts the event in place into control coordinates, using the same corner as paint(). With
     * the sizes above, (200, 300) becomes (44, 64).
     */
    private void forwardEvent(MouseEvent evt) {
      Rectangle bounds = boids.getBounds();
      Dimension size   = boids.weightControl.getPreferredSize();
      Point translation = new Point(bounds.width - size.width,
                                    bounds.height - size.height);
      evt.translatePoint(-translation.x, -translation.y);
      boids.weightControl.dispatchEvent(evt);
    }

    BoidsMouseListener(Boids boids) {
      this.boids = boids;
    }
  };
  
  //
  //  Constructors
  //
  
  public Boids(int width, int height, Image ctrlImage) {
    // SIZE must be set before initBoids(), which places the boids within it.
    SIZE = new Dimension(width, height);
    weightControl = new WeightControl(ctrlImage);
    // May be null while the canvas is not yet displayable; paint() creates the buffer on demand in
    // that case.
    buffer = createImage(width, height);
    initBoids();

    // Set initial position of target
    target.x = target.y = 100;

    // Install mouse and mouse motion listeners
    BoidsMouseListener listener =
      new BoidsMouseListener(this);
    addMouseListener(listener);
    addMouseMotionListener(listener);
  }

  /////////////////////////
  //
  //  Main instance variables
  //
  /////////////////////////

  // Target position
  Point target = new Point();
  
  // Obstacles
  Vector obstacles = new Vector();

  // Boids positions, velocities and accelerations
  Point[] position;
  DoublePoint[]  acceleration;
  DoublePoint[]  velocity;
  DoublePoint[]  orientation; // Unit velocity vector
  Polygon[] shape; // boid "shape"
  
  // Maximum acceleration and velocity
  double maxAcceleration = 2; // Pixels/step^2
  double maxVelocity = 10; // Pixels/step
  
  // Control for adjusting weights of different factors in calculateAcceleration
  WeightControl weightControl;

  // Buffer for dumping to screen
  Image buffer;

  // Constant for number of boids
  int BOID_COUNT = 50;

  // Size of invisible bounding box
  Dimension SIZE = new Dimension(320, 400);
  
  // Radius at which obstacles stop growing
  int OBSTACLE_CUTOFF_RADIUS = 50;

  /////////////////////////
  //
  //  Main methods
  //
  /////////////////////////

  public synchronized void setTarget(Point target) {
    // Synchronized with step() so the target does not change partway through a step.
    this.target = target;
  }

  //
  // Boid algorithm
  //
  // newPosition = position + velocity
  // newVelocity = velocity + acceleration
  // newAcceleration = (weighted sum of):
  //    acceleration toward target
  //    acceleration toward nearby boids
  //    acceleration away from very close boids
  //    acceleration away from obstacles ahead
  //    acceleration toward average orientation of nearby boids
  //
  public void calculateAcceleration(DoublePoint accel, int index) {
    // Overwrites accel with the weighted sum for boid index. All accelerations are computed before
    // any velocity changes, so every boid sees the same previous headings.
    int j;
    int    nearest = -1;
    
    // Acceleration toward target
    DoublePoint toTarget = new DoublePoint();
    toTarget.x = target.x - position[index].x;
    toTarget.y = target.y - position[index].y;
    normalizeVector(toTarget);
    // lengthenVector adds to the length, so the unit vector ends up 1 + maxAcceleration = 3 long.
    // A boid exactly on the target gets a zero vector.
    lengthenVector(toTarget, maxAcceleration);
    
    // Calculate distances to all boids and other useful
    // information
    DoublePoint[] allVectors = new DoublePoint[BOID_COUNT];
    DoublePoint[] unitVectors = new DoublePoint[BOID_COUNT];
    double distance[] = new double[BOID_COUNT];
    double minDistance = Integer.MAX_VALUE;
    
    for (j = 0; j < position.length; j++) {
      allVectors[j] = new DoublePoint();
      unitVectors[j] = new DoublePoint();
      allVectors[j].x = unitVectors[j].x =
        (position[j].x - position[index].x);
      allVectors[j].y = unitVectors[j].y =
        (position[j].y - position[index].y);
      // The boid's own entry has distance 0 and stays a zero vector after normalizing, so it adds
      // nothing to the sums below.
      distance[j] = vectorLength(allVectors[j]);
      
      if ((distance[j] < minDistance) &&
          (j != index)) {
        minDistance = distance[j];
        nearest = j;
      }
      
      // Turn the copy into a unit vector
      normalizeVector(unitVectors[j]);
    }
    
    // Acceleration toward cluster centroid
    DoublePoint toCenter = new DoublePoint();
    // Each boid within 50 px adds a unit vector times maxAcceleration, and the sum is capped at 2.
    // Three neighbours in one direction give 6, cut to 2.
    double clusterMagnitude = 50;
    for (j = 0; j < position.length; j++) {
      if (distance[j] < clusterMagnitude) {
        toCenter.x +=
          (maxAcceleration * unitVectors[j].x);
        toCenter.y +=
          (maxAcceleration * unitVectors[j].y);
      }
    }
    truncateVector(toCenter, maxAcceleration);

    // Acceleration away from everything
    DoublePoint awayFromAll = new DoublePoint();
    double dispersionMagnitude = 20;
    // Weight with the square of how far inside the dispersion radius
    for (j = 0; j < position.length; j++) {
      // distance > 0 skips the boid itself and any boid on the same pixel. A neighbour at 15 px
      // pushes with 2 * (20 - 15)^2 = 50 before the cap of 2.
      if ((distance[j] < dispersionMagnitude) &&
          (distance[j] > 0)) {
        awayFromAll.x -=
          (maxAcceleration * unitVectors[j].x *
           (dispersionMagnitude - distance[j]) *
           (dispersionMagnitude - distance[j]));
        awayFromAll.y -=
          (maxAcceleration * unitVectors[j].y *
           (dispersionMagnitude - distance[j]) *
           (dispersionMagnitude - distance[j]));
        // Disable target and cluster attraction while too close
        toCenter.x = toTarget.x = 0;
        toCenter.y = toTarget.y = 0;
      }
    }
    truncateVector(awayFromAll, maxAcceleration);

    // Obstacles
    double obstacleMagnitude = 100;
    // The probe follows the current heading; a unit heading becomes 1 + 100 = 101 px long.
    DoublePoint probePoint = new DoublePoint(orientation[index].x,
                                             orientation[index].y);
    DoublePoint awayFromObstacles = new DoublePoint();
    DoublePoint awayDirection = new DoublePoint();
    lengthenVector(probePoint, obstacleMagnitude);
    // Intersect obstacles
    for (j = 0; j < obstacles.size(); j++) {
      Obstacle obstacle = (Obstacle) obstacles.elementAt(j);
      double[] intersections =
            obstacle.intersections(position[index].x,
                                   position[index].y,
                                   (int) Math.round(position[index].x + probePoint.x),
                                   (int) Math.round(position[index].y + probePoint.y));
      // Parameters are fractions of the probe, so |t| <= 1 accepts hits up to one probe length
      // either way along the line. When the line misses the circle, both values are NaN, both
      // tests fail and the obstacle is skipped.
      if ((Math.abs(intersections[0]) <= 1) ||
          (Math.abs(intersections[1]) <= 1)) {
        // If the obstacle is in front of the boid, an intersection
        // lies within the probe segment
        awayDirection.x = obstacle.center.x - position[index].x;
        awayDirection.y = obstacle.center.y - position[index].y;
        normalizeVector(awayDirection);
        // Each obstacle hit adds up to 2 away from its centre, with no cap on the total. The sum
        // is then weighted by OBSTACLE_WEIGHT = 5.
        awayFromObstacles.x -= maxAcceleration * awayDirection.x;
        awayFromObstacles.y -= maxAcceleration * awayDirection.y;
      }
    }

    // Acceleration toward average orientation
    DoublePoint toGroupOrientation = new DoublePoint();
    double orientationMagnitude = 20;
    for (j = 0; j < orientation.length; j++) {
      // Includes the boid itself (distance 0), so a lone boid aligns with its own heading. The
      // result is 3 long, like toTarget.
      if (distance[j] < orientationMagnitude) {
        toGroupOrientation.x += orientation[j].x;
        toGroupOrientation.y += orientation[j].y;
      }
    }
    normalizeVector(toGroupOrientation);
    lengthenVector(toGroupOrientation, maxAcceleration);

    // Now combine these vectors with weighting factors
    accel.x = accel.y = 0;
    accel.x += TARGET_WEIGHT * toTarget.x;
    accel.y += TARGET_WEIGHT * toTarget.y;
    accel.x += CLUSTER_WEIGHT * toCenter.x;
    accel.y += CLUSTER_WEIGHT * toCenter.y;
    accel.x += DISPERSION_WEIGHT * awayFromAll.x;
    accel.y += DISPERSION_WEIGHT * awayFromAll.y;
    accel.x += OBSTACLE_WEIGHT * awayFromObstacles.x;
    accel.y += OBSTACLE_WEIGHT * awayFromObstacles.y;
    accel.x += ORIENTATION_WEIGHT * toGroupOrientation.x;
    accel.y += ORIENTATION_WEIGHT * toGroupOrientation.y;
  }

  /**
   * Order matters: move with the old velocity, compute accelerations from the new positions, then
   * update velocities and headings. Synchronized with setTarget() and the boid and obstacle
   * drawing in paint().
   */
  public synchronized void step() {
    int i;

    // Calculate new positions, wrapping over edges as appropriate
    for (i = 0; i < BOID_COUNT; i++) {
      // Positions are kept as whole pixels
      position[i].x +=
        (int) Math.round(velocity[i].x);
      position[i].y +=
        (int) Math.round(velocity[i].y);
      // Wraps by one width, which is enough while a step moves at most 10 px. With width 320, x =
      // -5 becomes 315 and x = 330 becomes 10; x = 320 is kept.
      if (position[i].x < 0) {
        position[i].x += SIZE.width; // Wrap around right
      } else if (position[i].x > SIZE.width) {
        position[i].x = (position[i].x % SIZE.width); // Wrap around left
      }
      if (position[i].y < 0) {
        position[i].y += SIZE.height; // Wrap around top
      } else if (position[i].y > SIZE.height) {
        position[i].y = (position[i].y % SIZE.height); // Wrap around bottom
      }
    }
    
    // Calculate new accelerations
    for (i = 0; i < BOID_COUNT; i++) {
      calculateAcceleration(acceleration[i], i);
      // Keep acceleration constant and just adjust velocity
      truncateVector(acceleration[i], maxAcceleration);
      // Capped at 2 and then lengthened by 2, so any nonzero acceleration ends up more than 2 and
      // at most 4 long: 1 becomes 3, 5 becomes 4. Zero stays zero.
      lengthenVector(acceleration[i], maxAcceleration);
    }
    
    // Calculate new velocities
    for (i = 0; i < BOID_COUNT; i++) {
      // The heading takes the direction before truncation. Truncating keeps the direction, so both
      // agree.
      velocity[i].x = orientation[i].x = velocity[i].x + acceleration[i].x;
      velocity[i].y = orientation[i].y = velocity[i].y + acceleration[i].y;
      normalizeVector(orientation[i]);
      truncateVector(velocity[i], maxVelocity);
      
      // Update shapes
      Rectangle oldBounds;
      if (shape != null) {
        oldBounds = shape[i].getBounds();
      } else {
        oldBounds = null;
      }
      recalculateShape(i);
      if (oldBounds != null) {
        oldBounds.union(shape[i].getBounds());
      } else {
        oldBounds = shape[i].getBounds();
      }
    }
    
    // Tick up the radii of the obstacles if they are not at max yet
    for (i = 0; i < obstacles.size(); i++) {
      Obstacle o = (Obstacle) obstacles.elementAt(i);
      // Grows by 1 px per step; a new obstacle of radius 1 reaches 50 after 49 steps.
      if (o.radius < OBSTACLE_CUTOFF_RADIUS) {
        o.radius += 1.0;
      }
    }
    
    // Schedule a repaint
    repaint();
  }

  //////////////////////////
  //
  //  Drawing methods
  //
  //////////////////////////

  private void recalculateShape(int i) {
    // Rotates the outline by the heading, scales it by 5 and moves it to the boid. Heading (1, 0)
    // gives points (-5, 0), (-7, -5), (5, 0), (-7, 5), with the nose 5 px ahead. shape[i] must
    // hold shapex.length points.
    int j;
    for (j = 0; j < shapex.length; j++) {
      double newx = shapex[j] * orientation[i].x - shapey[j] * orientation[i].y;
      double newy = shapex[j] * orientation[i].y + shapey[j] * orientation[i].x;
      shape[i].xpoints[j] = (int) Math.round(5 * newx);
      shape[i].ypoints[j] = (int) Math.round(5 * newy);
    }
    shape[i].translate(position[i].x, position[i].y);
  }
  
  /**
   * Skips the default background clear; the buffer is fully redrawn on each paint.
   */
  public void update(Graphics g) {
    paint(g);
  }
  
  public void paint(Graphics g) {
    int i;
    
    // Create buffer if it doesn't exist yet, or again when the canvas is resized
    if ((buffer == null) || (buffer.getWidth(this) != getWidth()) ||
        (buffer.getHeight(this) != getHeight())) {
      // Created at the current bounds, where the weight control is drawn.
      buffer = getParent().createImage(getWidth(), getHeight());
    }
    
    // Manual double buffering
    Graphics bufferGraphics = buffer.getGraphics();
    // Current bounds, since the weight control is placed in the
    // bottom right corner
    Rectangle bounds = getBounds();
    bufferGraphics.setColor(Color.white);
    // Erase entire buffer
    bufferGraphics.fillRect(0, 0, bounds.width, bounds.height);
    
    // Boid shapes are rewritten in step(), which holds the same lock.
    synchronized(this) {
      // Draw boids
      for (i = 0; i < shape.length; i++) {
        if (shape[i] == null) continue;
        
        bufferGraphics.setColor(Color.red);
        bufferGraphics.fillPolygon(shape[i]);
        bufferGraphics.setColor(Color.black);
        bufferGraphics.drawPolygon(shape[i]);
      }
    }
    
    // Draw target
    bufferGraphics.setColor(Color.green);
    bufferGraphics.drawLine(target.x - 10, target.y, target.x + 10, target.y);
    bufferGraphics.drawLine(target.x, target.y - 10, target.x, target.y + 10);
    bufferGraphics.setColor(Color.black);
    bufferGraphics.drawLine(target.x - 9, target.y + 1, target.x + 11, target.y + 1);
    bufferGraphics.drawLine(target.x + 1, target.y - 9, target.x + 1, target.y + 11);
    
    // Obstacle radii change in step(), which holds the same lock.
    synchronized(this) {
      // Draw obstacles
      bufferGraphics.setColor(Color.blue);
      for (i = 0; i < obstacles.size(); i++) {
        Obstacle obstacle = (Obstacle) obstacles.elementAt(i);
        bufferGraphics.drawOval((int) Math.round(obstacle.center.x - obstacle.radius),
                                (int) Math.round(obstacle.center.y - obstacle.radius),
                                (int) Math.round(2 * obstacle.radius),
                                (int) Math.round(2 * obstacle.radius));
      }
    }
    
    // Paint weight control in the bottom right corner
    Dimension ctrlSize = weightControl.getPreferredSize();
    // Must match the corner used by eventShouldBeDispatched() and forwardEvent(), so clicks land
    // where the control is drawn.
    Point translation = new Point(bounds.width - ctrlSize.width,
                                  bounds.height - ctrlSize.height);
    bufferGraphics.translate(translation.x, translation.y);
    weightControl.paint(bufferGraphics);
    bufferGraphics.translate(-translation.x, -translation.y);
    
    // Draw a border on the buffer
    bufferGraphics.setColor(Color.black);
    bufferGraphics.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
    
    // Copy buffer to screen
    g.drawImage(buffer, 0, 0, this);
  }
  
  public Dimension getPreferredSize() {
    return SIZE;
  }

  //////////////////////////
  //
  //  Utility methods
  //
  //////////////////////////
  
  //
  // Initialization
  //
  void initBoids() {
    // Velocity components are whole numbers from -10 to 10, then capped at length 10: (8, -9),
    // about 12.04 long, is scaled to 10. Positions lie in [0, width] by [0, height].
    int i;
    
    acceleration  = new DoublePoint[BOID_COUNT];
    velocity      = new DoublePoint[BOID_COUNT];
    orientation   = new DoublePoint[BOID_COUNT];
    shape         = new Polygon[BOID_COUNT];
    position      = new Point[BOID_COUNT];
    Random rand   = new Random();
    
    for (i = 0; i < BOID_COUNT; i++) {
      acceleration[i] = new DoublePoint();
      velocity[i] = new DoublePoint();
      velocity[i].x = Math.round(
                                         (rand.nextFloat() - 0.5) *
                                         (maxVelocity) * 2);
      velocity[i].y = Math.round(
                                         (rand.nextFloat() - 0.5) *
                                         (maxVelocity) * 2);
      truncateVector(velocity[i], maxVelocity);
      orientation[i] = new DoublePoint();
      orientation[i].x = velocity[i].x; // Get these into form of unit vector
      orientation[i].y = velocity[i].y;
      normalizeVector(orientation[i]);
      shape[i] = new Polygon();
      // Add dummy points, filled in by recalculateShape
      for (int j = 0; j < shapex.length; j++) {
        shape[i].addPoint(0, 0);
      }
      position[i] = new Point();
      position[i].x = Math.round(
        rand.nextFloat() * SIZE.width);
      position[i].y = Math.round(
        rand.nextFloat() * SIZE.height);
    }
  }
  
  //
  // Distance between pixels
  //
  static double pixelDistance(Point p1, Point p2) {
    return Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) +
                     (p2.y - p1.y) * (p2.y - p1.y));
  }
  
  //
  // Distance that double point is from origin
  //
  static double vectorLength(DoublePoint v) {
    return Math.sqrt((v.x * v.x + v.y * v.y));
  }
  
  //
  // Squared distance that double point is from origin
  //
  static double vectorLengthSquared(DoublePoint v) {
    return (v.x * v.x + v.y * v.y);
  }
  
  //
  // Normalize vector (divide by length)
  //
  static void normalizeVector(DoublePoint v) {
    double len = vectorLength(v);
    // A zero vector is left unchanged, never divided by zero.
    if (len == 0) return;
    v.x = v.x / len;
    v.y = v.y / len;
  }
  
  //
  // Truncate vector in-place to have a maximum length
  //
  static void truncateVector(DoublePoint v, double maxLength) {
    // Compares squared lengths to avoid a square root when no change is needed.
    if (vectorLengthSquared(v) > maxLength * maxLength) {
      normalizeVector(v);
      v.x *= maxLength;
      v.y *= maxLength;
    }
  }
  
  //
  // Lengthen a vector (add onto length)
  //
  static void lengthenVector(DoublePoint v, double lengthenBy) {
    // Adds lengthenBy to the length rather than setting it: length 3 with lengthenBy 2 becomes 5.
    // A zero vector stays zero.
    double origLength = vectorLength(v);
    if (origLength == 0) return;
    double ratio = (origLength + lengthenBy) / origLength;
    v.x *= ratio;
    v.y *= ratio;
  }
  
  //
  // Divide every component of vector by specified value
  //
  static void divideVector(DoublePoint v, double divisor) {
    v.x /= divisor;
    v.y /= divisor;
  }

  // Weights of every factor in calculation of acceleration
  static double TARGET_WEIGHT = 1;
  static double CLUSTER_WEIGHT = 1;
  static double DISPERSION_WEIGHT = 1;
  static double OBSTACLE_WEIGHT = 5;
  static double ORIENTATION_WEIGHT = 1;

  // Boid outline
  static final float shapex[] = { -1,    -1.5f, 1,    -1.5f };
  static final float shapey[] = {  0,    -1,    0,     1     };
}
