// Stand-in for ControlP5's ControlEvent: tells the sketch which controller changed.
package controlP5;

public class ControlEvent
{
  Controller controller;

  ControlEvent(Controller theController)
  {
    controller = theController;
  }

  public Controller controller()
  {
    return controller;
  }
}
