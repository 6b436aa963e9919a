// Stand-in for Ess's AudioInput, in place of the live microphone: the default capture line, or the WAV
// file named by the property ess.input, played in real time and looped. Each full buffer of mono
// samples (-1 to 1, channels mixed) goes to the sketch's audioInputData(AudioInput).
package krister.Ess;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

public class AudioInput implements Runnable
{
  final double[] buffer;
  final String file = System.getProperty("ess.input");
  Thread thread = new Thread(this);
  volatile boolean running = true;

  public AudioInput(int bufferSize)
  {
    buffer = new double[bufferSize];
  }

  public void start()
  {
    Ess.inputs.add(this);
    thread.setDaemon(true);
    thread.start();
  }

  AudioInputStream open() throws Exception
  {
    AudioFormat mono = new AudioFormat(44100, 16, 1, true, false);
    if (file == null)
    {
      TargetDataLine line = AudioSystem.getTargetDataLine(mono);
      line.open(mono);
      line.start();
      return new AudioInputStream(line);
    }
    AudioInputStream wav = AudioSystem.getAudioInputStream(new File(file));
    float rate = wav.getFormat().getSampleRate();
    return AudioSystem.getAudioInputStream(new AudioFormat(rate, 16, 1, true, false), wav);
  }

  public void run()
  {
    try
    {
      AudioInputStream in = open(); // a file or line that can't be opened fails here with its own message
      byte[] bytes = new byte[buffer.length * 2];
      long period = (long) (buffer.length * 1e9 / in.getFormat().getSampleRate());
      long due = System.nanoTime();
      Method audioInputData = Ess.sketch.getClass().getMethod("audioInputData", AudioInput.class);
      while (running)
      {
        int got = 0;
        while (got < bytes.length)
        {
          int n = in.read(bytes, got, bytes.length - got);
          if (n < 0)
          {
            in.close();
            in = open(); // the file starts again at its end
          }
          got += Math.max(n, 0);
        }
        for (int i = 0; i < buffer.length; i++)
        {
          buffer[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8)) / 32768.0;
        }
        if (file != null)
        {
          due += period; // each buffer once its duration has passed, as a live input would
          TimeUnit.NANOSECONDS.sleep(due - System.nanoTime());
        }
        if (running)
        {
          audioInputData.invoke(Ess.sketch, this);
        }
      }
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void stop() throws InterruptedException
  {
    running = false; // the thread ends after the buffer it is reading
    thread.join();
  }
}
