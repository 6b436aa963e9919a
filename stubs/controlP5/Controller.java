// Stand-in for ControlP5's controllers: a range slider (values {low, high}) or a knob (values {value}).
package controlP5;

import static processing.core.PApplet.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import processing.core.PApplet;

public class Controller
{
  PApplet sketch;
  String name;
  float min, max;
  float[] values;
  int x, y, w, h, lastY;

  Controller(PApplet theSketch, String theName, float theMin, float theMax, float[] theValues, int theX, int theY, int theW, int theH)
  {
    sketch = theSketch;
    name = theName;
    min = theMin;
    max = theMax;
    values = theValues;
    x = theX;
    y = theY;
    w = theW;
    h = theH;
  }

  public String name()
  {
    return name;
  }

  public float[] arrayValue()
  {
    return values;
  }

  boolean inside(int mx, int my)
  {
    return mx >= x && mx <= x + w && my >= y && my <= y + h;
  }

  // A range moves its nearer handle to the value under the mouse, low staying at most high;
  // a knob turns with the mouse dragged up or down, its whole span over 100 pixels.
  void mouse(int mx, int my, boolean press) throws ReflectiveOperationException
  {
    if (values.length == 2)
    {
      float v = constrain(map(mx, x, x + w, min, max), min, max);
      if (Math.abs(v - values[0]) <= Math.abs(v - values[1]))
      {
        values[0] = Math.min(v, values[1]);
      }
      else
      {
        values[1] = Math.max(v, values[0]);
      }
    }
    else
    {
      values[0] = constrain(values[0] + (press ? 0 : lastY - my) * (max - min) / 100, min, max);
      lastY = my;
    }
    // The sketch's field of this name, where it has one, takes the value; then its controlEvent.
    for (Field field : sketch.getClass().getDeclaredFields())
    {
      if (field.getName().equals(name))
      {
        field.setAccessible(true);
        field.setFloat(sketch, values[0]);
      }
    }
    for (Method method : sketch.getClass().getMethods())
    {
      if (method.getName().equals("controlEvent"))
      {
        method.invoke(sketch, new ControlEvent(this));
      }
    }
  }

  void draw()
  {
    sketch.stroke(255);
    sketch.fill(40, 40, 90);
    sketch.textAlign(LEFT, CENTER);
    if (values.length == 2)
    {
      float low = map(values[0], min, max, x, x + w);
      sketch.rect(x, y, w, h);
      sketch.fill(90, 90, 200);
      sketch.rect(low, y, map(values[1], min, max, x, x + w) - low, h);
      sketch.fill(255);
      sketch.text(name + " " + round(values[0]) + " - " + round(values[1]), x + 5, y + h / 2);
    }
    else
    {
      float angle = map(values[0], min, max, PI * 0.75f, PI * 2.25f);
      sketch.ellipseMode(CORNER);
      sketch.ellipse(x, y, w, h);
      sketch.line(x + w / 2, y + h / 2, x + w / 2 + cos(angle) * w / 2, y + h / 2 + sin(angle) * h / 2);
      sketch.fill(255);
      sketch.text(name + " " + nf(values[0], 1, 2), x, y + h + 10);
    }
  }
}
