// Stand-in for the Ess audio library (krister.Ess), which no registry serves: only what the sketch calls.
package krister.Ess;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class Ess
{
  static PApplet sketch;
  static List<AudioInput> inputs = new ArrayList<AudioInput>();

  public static void start(PApplet theSketch)
  {
    sketch = theSketch;
  }

  // Stops every AudioInput that was started: its thread ends and its line or file is closed.
  public static void stop()
  {
    try
    {
      for (AudioInput input : inputs)
      {
        input.stop();
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    inputs.clear();
  }
}
