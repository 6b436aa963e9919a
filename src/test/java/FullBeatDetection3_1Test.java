/*
 * Runs the beat detection sketch end to end on a synthetic kick drum and tests its detection rules
 * on sketches that are never started. start() writes a looped 55 Hz decaying sine as a WAV file
 * and points the AudioInput stub at it through the ess.input property. It also captures standard
 * output and launches the sketch through main. The job tests run in name order on that one shared
 * sketch, each building on the frames and state the previous job left, and job7 stops the audio
 * last. frames() paces the tests by watching frameCount, and mouse() drives the GUI stub with
 * posted events.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.*;

import javax.sound.sampled.*;
import javax.swing.JFrame;

import krister.Ess.AudioInput;
import krister.Ess.FFT;

import org.junit.*;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import processing.event.MouseEvent;

// Jobs in order on one sketch that main starts on a 125 BPM kick; rules on bare sketches.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FullBeatDetection3_1Test
{
  /**
   * Every test fails after 60 seconds, which also ends the frames() polling loops if the sketch
   * stops drawing.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(60);
  static FullBeatDetection3_1 sketch;
  /**
   * Collects everything the sketch prints, so job5 and job6 can search it for their values.
   */
  static ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception
  {
    // 21168 samples at 44100 per second last 0.48 s, so the looped file beats at 60000 / 480 = 125
    // BPM.
    byte[] kick = new byte[21168]; // a 55 Hz kick, looped every 480 msec at 44.1 kHz
    for (int i = 0; i < kick.length; i++)
    {
      // An amplitude of 120 stays within a signed byte, and the envelope falls by a factor of e
      // every 3528 samples, which is 80 ms.
      kick[i] = (byte) (120 * Math.sin(2 * Math.PI * 55 * i / 44100) * Math.exp(-i / 3528.0));
    }
    File wav = File.createTempFile("kick", ".wav");
    wav.deleteOnExit();
    AudioFormat format = new AudioFormat(44100, 8, 1, true, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(kick), format, kick.length), AudioFileFormat.Type.WAVE, wav);
    // Must be set before main, because each AudioInput reads the property when it is constructed.
    System.setProperty("ess.input", wav.getPath());
    System.setOut(new PrintStream(out, true));
    FullBeatDetection3_1.main(new String[0]);
    // Relies on the sketch being the first component in the first open frame's content pane.
    sketch = (FullBeatDetection3_1) ((JFrame) Frame.getFrames()[0]).getContentPane().getComponent(0);
    // Two frames make sure setup and at least one draw have finished before any job checks the
    // sketch.
    frames(2);
  }

  static void frames(int n) throws InterruptedException
  {
    // The target is relative to the current count, so this waits for n more frames however many
    // have already been drawn.
    int end = sketch.frameCount + n;
    while (sketch.frameCount < end)
    {
      Thread.sleep(5);
    }
  }

  static void mouse(int action, int x, int y)
  {
    // 37 is Processing's LEFT button code; the event is queued to the sketch rather than handled
    // on this thread.
    sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, 37, 1));
  }

  static FullBeatDetection3_1 bare()
  {
    // Never run, so it has no setup, window or audio; the tests fill in only the fields they need.
    FullBeatDetection3_1 s = new FullBeatDetection3_1();
    s.height = 400;
    s.beat = new boolean[1];
    return s;
  }

  @Test
  public void job1Start()
  {
    assertEquals(400, sketch.width);
    assertEquals(400, sketch.height);
    assertEquals(15, sketch.g.textSize, 0);
  }

  @Test
  public void job2Spectrum() throws Exception
  {
    frames(60);
    assertTrue(sketch.avg > sketch.avg2 && sketch.avg2 > 0 && sketch.avg3 > 0);
  }

  @Test
  public void job3BeatPulse() throws Exception
  {
    // Waits for a beat to set eRadius to 80, then for the first frame where it has moved off 80.
    while (sketch.eRadius < 80)
    {
      frames(1);
    }
    while (sketch.eRadius == 80)
    {
      frames(1);
    }
    assertTrue(sketch.eRadius > 20 && sketch.eRadius % 2 == 0);
  }

  @Test
  public void job4Tempo() throws Exception
  {
    // 400 frames let the 200-frame tempo average fill with kick intervals, which should be close
    // to 480 ms.
    frames(400);
    assertEquals(480, sketch.avg4, 20);
  }

  @Test
  public void job5Range() throws Exception
  {
    // The press selects the range slider and the handle nearer x 133. Dragging to x 0 moves the
    // low end to the minimum of 100 BPM, so msecMin becomes 60000 / 100 = 600.
    mouse(MouseEvent.PRESS, 133, 15);
    mouse(MouseEvent.DRAG, 0, 15);
    frames(3);
    assertEquals(100, sketch.bpmMin);
    assertEquals(600, sketch.msecMin);
    assertTrue(out.toString().contains("[0] 100.0"));
  }

  @Test
  public void job6Volume() throws Exception
  {
    int bpmMin = sketch.bpmMin;
    // The press only records lastY. The 30-pixel drag down turns the knob by 30/100 of its 1.99
    // span, so a volume of 1 becomes 1 - 0.597 = 0.403.
    mouse(MouseEvent.PRESS, 200, 60);
    mouse(MouseEvent.DRAG, 200, 90);
    frames(3);
    assertEquals(1 - 0.3f * 1.99f, sketch.Volume, 0.001);
    assertTrue(out.toString().contains("\n" + sketch.Volume + "\n"));
    assertEquals(bpmMin, sketch.bpmMin); // controlEvent leaves the range alone for the knob
  }

  @Test
  public void job7Stop() throws Exception
  {
    final int[] buffers = new int[1];
    sketch.myFFT = new FFT(512)
    {
      public void getSpectrum(AudioInput input)
      {
        buffers[0]++;
      }
    };
    sketch.stop();
    // The count is reset after stop() returns, so calls made while stopping don't count and any
    // later call shows the audio thread still running.
    buffers[0] = 0;
    Thread.sleep(300);
    assertEquals(0, buffers[0]);
  }

  @Test
  public void bandsScaleWithVolume()
  {
    FullBeatDetection3_1 s = bare();
    s.myFFT = new FFT(2);
    s.myFFT.spectrum[0] = s.myFFT.spectrum[1] = 0.25f;
    s.Volume = 0.5f;
    assertEquals(100, s.a(), 0);
    assertEquals(100, s.b(), 0);
  }

  @Test
  public void beatNeedsASpikeOverBothAveragesEveryOtherFrameAfterMsecMax()
  {
    FullBeatDetection3_1 s = bare(); // msecMin and msecMax as on the first frame
    s.milidif = 700;
    s.time = 1000;
    s.b = 10;
    s.avg = 5;
    s.avg3 = 12;
    assertFalse(s.beat()); // not over the combined average
    s.avg3 = 8;
    assertTrue(s.beat());
    assertEquals(500, s.p); // clamped to msecMin
    assertEquals(1000, s.mydelay);
    assertFalse(s.beat()); // never two beat frames in a row
    s.milidif = 400;
    assertFalse(s.beat()); // sooner than msecMax
    // With b now 0, a spike in a over avg2 also counts as a beat.
    s.b = 0;
    s.a = 10;
    s.avg2 = 5;
    s.milidif = 450;
    assertTrue(s.beat());
    assertEquals(450, s.p);
    s.beat();
    s.milidif = 700;
    assertTrue(s.beat());
    assertEquals(500, s.p);
  }

  @Test
  public void movingAveragesBoostQuietSignalsOverTheirWindows()
  {
    FullBeatDetection3_1 s = bare();
    s.b = 133;
    s.a = 300;
    // 133 is half of 266, so its boost is 2.2, midway between 3.5 and 0.9. The 433 of a + b over
    // 100 frames fills a tenth of avg3's window, which averages 43.3.
    for (int i = 0; i < 100; i++)
    {
      s.average();
      s.average2();
      s.averageAll();
    }
    assertEquals(133 * 2.2f, s.avg, 0.01); // boosted 3.5x at 0 down to 0.9x at 266
    assertEquals(300, s.avg2, 0.01); // never below 1x
    assertEquals(43.3f * (3 - 2 * 43.3f / 266), s.avg3, 0.01); // 1000-frame window of a + b
    s.b = 0;
    for (int i = 0; i < 100; i++)
    {
      s.average();
    }
    assertEquals(0, s.avg, 0);
  }

  @Test
  public void averageBPMRollsOver200Frames()
  {
    FullBeatDetection3_1 s = bare();
    // The 200-frame window ends with 100 frames of each value: (100 * 480 + 100 * 500) / 200 =
    // 490.
    s.p = 480;
    for (int i = 0; i < 200; i++)
    {
      s.averageBPM();
    }
    s.p = 500;
    for (int i = 0; i < 100; i++)
    {
      s.averageBPM();
    }
    assertEquals(490, s.avg4, 0.01);
  }
}
