import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Circular pad, 164x164 with centre (82, 82), whose marker position sets the static weights in
 * Boids. Moving right of centre trades target pull for alignment; moving below centre trades
 * dispersion for clustering.
 */
public class WeightControl extends Canvas {
  //
  // Inner classes
  //
  
  // Listeners for positioning target
  private static class TargetListener extends MouseAdapter
                                      implements MouseMotionListener {
    private WeightControl control;
    public void mousePressed(MouseEvent evt) {
      double distance = WeightControl.pixelDistance(evt.getPoint(),
                                                    control.center);
      if (distance < 64) {
        control.target = evt.getPoint();
      } else {
        // Outside a 64 px radius the marker is pulled onto the circle: a press at (210, 82) is 128
        // px out, scale 0.5, giving (146, 82).
        Point d = new Point(evt.getX() - control.center.x,
                            evt.getY() - control.center.y);
        // Clamp coordinates to border of control
        double scale = 64 / distance;
        control.target.x =
          (int) Math.round(control.center.x + (d.x * scale));
        control.target.y =
          (int) Math.round(control.center.y + (d.y * scale));
      }
      // Linear scaling by distance
      Boids.TARGET_WEIGHT = 1 - ((control.target.x - control.center.x) / 64.0);
      Boids.ORIENTATION_WEIGHT = 1 + ((control.target.x - control.center.x) / 64.0);
      Boids.DISPERSION_WEIGHT = 1 - ((control.target.y - control.center.y) / 64.0);
      Boids.CLUSTER_WEIGHT = 1 + ((control.target.y - control.center.y) / 64.0);
      control.repaint();
    }
    
    public void mouseDragged(MouseEvent evt) {
      // A drag places the marker and sets the weights as a press does
      mousePressed(evt);
    }
    
    public void mouseMoved(MouseEvent evt) {}
    
    TargetListener(WeightControl control) {
      this.control = control;
    }
  }
  
  //
  // Constructors
  //
  public WeightControl(Image ctrlImage) {
    image = ctrlImage;
    preferredSize = new Dimension(164, 164);
    buffer = createImage(preferredSize.width, preferredSize.height);
    target = new Point(82, 82);
    center = new Point(82, 82);
    TargetListener listener = new TargetListener(this);
    addMouseListener(listener);
    addMouseMotionListener(listener);
  }

  public void update(Graphics g) {
    paint(g);
  }
  
  // Revalidate the parent container
  public void revalidate() {
    Container p = getParent();
    if (p != null) {
      p.validate();
    }
  }
  
  public void paint(Graphics g) {
    // Copy image to screen
    g.drawImage(image, 0, 0, this);
    
    // Black circle and crosshair, offset by one pixel as a shadow
    g.setColor(Color.black);
    // The shadow is drawn one pixel right of and below the red marker.
    g.drawOval(target.x - 4, target.y - 4, 10, 10);
    g.drawLine(target.x - 9, target.y + 1, target.x + 11, target.y + 1);
    g.drawLine(target.x + 1, target.y - 9, target.x + 1, target.y + 11);
    // Draw red circle
    g.setColor(Color.red);
    g.drawOval(target.x - 5, target.y - 5, 10, 10);
    // Draw crossline target
    g.drawLine(target.x - 10, target.y, target.x + 10, target.y);
    g.drawLine(target.x, target.y - 10, target.x, target.y + 10);
  }
  
  public Dimension getPreferredSize() {
    return preferredSize;
  }

  //
  // Distance between pixels
  //
  static double pixelDistance(Point p1, Point p2) {
    return Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) +
                     (p2.y - p1.y) * (p2.y - p1.y));
  }
  
  // Member instance variables
  private Image image;
  private Image buffer;
  private Dimension preferredSize;

  private Point target; // In the middle for now
  private Point center;
}
