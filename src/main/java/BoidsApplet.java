/*
 * Builds a Boids canvas at the applet's size with the control image, places it in the layout
 * center, and each start() launches a thread that steps it.
 */
import java.applet.Applet;
import java.awt.BorderLayout;

public class BoidsApplet extends Applet {
  Boids boids;
  
  public void init() {
    // Create boids class
    boids = new Boids(getSize().width,
                      getSize().height,
                      getImage(getDocumentBase(), "control-trans.gif"));
    
    // Set layout manager
    setLayout(new BorderLayout());

    // Add boids
    add(boids, BorderLayout.CENTER);
  }
  
  private WeightControl weightControl;
  
  public void start() {
    new AnimationThread(this).start();
  }

  public void stop() { }
}
