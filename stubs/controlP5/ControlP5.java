// Stand-in for the ControlP5 GUI library, which no registry serves: a range slider and a knob, drawn
// after each draw() and moved by the mouse; only what the sketch calls.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5
{
  PApplet sketch;
  List<Controller> controllers = new ArrayList<Controller>();
  Controller active;

  public ControlP5(PApplet theSketch)
  {
    sketch = theSketch;
    sketch.registerMethod("draw", this);
    sketch.registerMethod("mouseEvent", this);
  }

  /**
   * Returns nothing in this stub, unlike ControlP5, whose addRange and addKnob return the new
   * controller.
   */
  public void addRange(String name, float min, float max, float low, float high, int x, int y, int w, int h)
  {
    controllers.add(new Controller(sketch, name, min, max, new float[] { low, high }, x, y, w, h));
  }

  public void addKnob(String name, float min, float max, float value, int x, int y, int diameter)
  {
    controllers.add(new Controller(sketch, name, min, max, new float[] { value }, x, y, diameter, diameter));
  }

  public void draw()
  {
    sketch.pushStyle();
    for (Controller controller : controllers)
    {
      controller.draw();
    }
    sketch.popStyle();
  }

  public void mouseEvent(MouseEvent event) throws ReflectiveOperationException
  {
    boolean press = event.getAction() == MouseEvent.PRESS;
    if (press)
    {
      active = null;
      for (Controller controller : controllers)
      {
        if (controller.inside(event.getX(), event.getY()))
        {
          active = controller;
        }
      }
    }
    if (active != null && (press || event.getAction() == MouseEvent.DRAG))
    {
      active.mouse(event.getX(), event.getY(), press);
    }
  }
}
