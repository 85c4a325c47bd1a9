//
// Animation thread, just calls step() repeatedly
//
final class AnimationThread extends Thread {
  private final BoidsApplet applet;
  
  public void run() {
    while (true) {
      // Pauses 50 ms before each step, about twenty steps a second; an interrupt is ignored and
      // looping continues.
      try { Thread.sleep(50); } catch (Exception e) {}
      applet.boids.step();
    }
  }

  AnimationThread(BoidsApplet applet) {
    this.applet = applet;
  }
}
