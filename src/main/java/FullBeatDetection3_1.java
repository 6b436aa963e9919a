import controlP5.ControlEvent;
import controlP5.ControlP5;

import krister.Ess.AudioInput;
import krister.Ess.Ess;
import krister.Ess.FFT;

import processing.core.PApplet;

public class FullBeatDetection3_1 extends PApplet
{
  int bufferSize;
  int averages;
  float Volume;
  float a;
  float b;
  float a2;
  float b2;
  float avg;
  float avg2;
  float avg3;
  float avg4=500;
  float total;
  float total2;
  float total3;
  float total4;
  int numReadings = 100; //frequency 1
  int numReadings2 = 100; //frequency 0
  int numReadings3 = 1000; // All frequencies
  int numReadings4 = 200; // bpm average
  int index=0;
  int index2=0;
  int index3=0;
  int index4=0;
  float average=0;
  float average2=0;
  float averageAll=0;
  float average4=500;

  
  float[] readings = new float[numReadings];
  float[] readings2 = new float[numReadings2];
  float[] readings3 = new float[numReadings3];
  float[] readings4 = new float[numReadings4];
  
  int mydelay;
  int milidif;
  AudioInput myInput;
  FFT myFFT;
  float eRadius;
  boolean[] beat;

  int time;

  long p = 500;
  int msecMin = 500;
  float msecMax = 428;
  int bpmMin=120;
  int bpmMax=140;
  ControlP5 controlP5;

  public void setup()
  {
    size(400,400);
    controlP5 = new ControlP5(this);
    controlP5.addRange("range",100,160,120,140, 0,0,400,30); 
   controlP5.addKnob("Volume",0.01f,2,1,180,40,40);

    textFont(loadFont("Georgia-Bold-48.vlw"), 15);
    Volume = 1;
  

    // some housekeeping stuff
    time=0;
    milidif=500;
    
    mydelay=300; // initial dummy delay value
    
    Ess.start(this); //starts ess

    bufferSize = 2048; //adjust buffer size here //maximum frequency = 1/2 samplerate
    averages = 512; // spectrum averages
    
    myInput = new AudioInput(bufferSize);
    myFFT = new FFT(averages); // fast fourier transform object

    myInput.start();
    
    ellipseMode(RADIUS);
    
    eRadius = 20;
    
    for (int thisReading = 0; thisReading < numReadings; thisReading++) {
    readings[thisReading] = 0; //initialises with zeros first, so the rolling average averages first few from 0 up
    }
    
    for (int thisReading = 0; thisReading < numReadings2; thisReading++) {
    readings2[thisReading] = 0; //initialises with zeros first, so the rolling average averages first few from 0 up
    }
    
    for (int thisReading = 0; thisReading < numReadings3; thisReading++) {
    readings3[thisReading] = 0; //initialises with zeros first, so the rolling average averages first few from 0 up
    }
    
    for (int thisReading = 0; thisReading < numReadings4; thisReading++) {
    readings4[thisReading] = 0; //initialises with zeros first, so the rolling average averages first few from 0 up
    }
 beat = new boolean[1];
   }

  public void draw()
  {
    background(0);
    smooth();
    // avg4 starts at 500 so the first frame shows 500 msec and 120 BPM. After that the zero-filled
    // window makes it climb from 500/200 = 2.5 over 200 frames.
    int bpm = PApplet.parseInt(avg4);
    fill(255);
    text(bpm + " msec", 10, 50);  
    // Converts the beat interval to tempo: 60000 / 500 msec = 120 BPM.
    text(60000/bpm + " BPM", 320, 50); 
    a(); //sorts out bass fft
    b(); //sorts out bass2 fft
    time=millis();
    milidif=time-mydelay;
    
//plot the values
    stroke(0,0,255);
    line(0,height-b,400,height-a); //plot the values
    stroke(0,255,0);
    line(0,height-avg,400,height-avg2); //plot the averages 
    stroke(255,0,0);
    line(0,height-avg/2.1f,400,height-avg2/2.1f); //plot the averages 
    stroke(255,255,0);
    line(0,height-avg3,400,height-avg3); //plot the averages
    
    if (beat[0])
    {
      eRadius = 80;
    }
    else
    {
      if (eRadius > 20)
      {
        // The circle shrinks from 80 to 20 over 30 frames.
        eRadius -= 2;
      }
      else
      {
        eRadius = 20;
      }
    }
    fill(60,255,0,map(eRadius, 20, 80, 60, 255));
    ellipse(width/2, height/2, eRadius, eRadius);
        

    // Comment out if not using
    if (eRadius < 20)
    {
     eRadius = 20; // minimum size for ellipse 
    }


    
    average(); // moving average for frequency 1
    average2(); // moving average for frequency 0
    averageAll(); // moving average for frequencies 0 and 1
    averageBPM();
    beat();
  fill(0);
    // These run after beat(), so a new range takes effect next frame; the first frame uses their
    // starting values. 60000/120 = 500 is the longest interval and 60000/140 = 428 the shortest.
    msecMin = 60000 / bpmMin;
    msecMax = 60000 / bpmMax;
    println(Volume);
  }

  public void controlEvent(ControlEvent theEvent) {
    if (theEvent.controller().name().equals("range")) {
      // then you received a "range" event from the ControlP5 object
      // use this code to deal with that event
      println(theEvent.controller().arrayValue());
      bpmMin = PApplet.parseInt(theEvent.controller().arrayValue()[0]);
      bpmMax = PApplet.parseInt(theEvent.controller().arrayValue()[1]);
    }
    // you can add more if statements for each controller, if you want to deal with their events
  }

  public void audioInputData(AudioInput theInput)
  {
    // Ess calls this when a new input buffer is ready, and draw reads the latest spectrum.
    myFFT.getSpectrum(myInput); //get audio input spectrum is called
  }
  
  public boolean beat()
 {
   // Requiring beat[0] to be false means a beat frame is always followed by a non-beat frame. A
   // beat also needs a spike above its own band average and the combined average, and more than
   // msecMax msec since the last beat.
   if (b > avg && b > avg3 && beat[0] == false && milidif>msecMax) // (check b avg first, then average all)
   {
     beat[0] = true;
     mydelay=time; // remember the time of this beat
     // msecMin holds the longest interval, so p never exceeds it.
     if (milidif > msecMin) // clamp the interval to the slowest allowed tempo
     {
       p = msecMin;
     }
     else
     {
       p = milidif; // updates the value of p (beat interval)
     }    
   }
  
   
   else if (a > avg2 && a > avg3 && beat[0] == false && milidif>msecMax) // (check a avg second)
   {
     beat[0] = true;
     mydelay=time; // remember the time of this beat
     if (milidif > msecMin)
     {
       p = msecMin;
     }
     else
     {
       p = milidif; // updates the value of p (beat interval)
     }
   }
   
   else
   {
     beat[0] = false;
   }
  
   return beat[0];
 }
 

  public float a() // lowest spectrum band
  {
    // Scales the band to pixels. Volume comes from the knob, ranging 0.01 to 2.
    a = myFFT.spectrum[0]*height*2*Volume;
    return a;
  }
  
  public float b() // second spectrum band
  {
    b = myFFT.spectrum[1]*height*2*Volume;
    return b;
  }

  public float average() // moving average of frequency 1
  {
  // Running sum: drop the oldest reading, add the newest, over a 100-frame window.
  total= total- readings[index];
  readings[index] = b;
  total= total + readings[index];
  index=index+1;
  
  if (index >= numReadings)
  {
  index=0;
  }
  
  avg = total / numReadings;
  
  // boost quiet signals
  float boost = map(avg, 0, height/3*2, 3.5f, 0.9f);
  
  // keep the multiplier at least 1
  if (boost < 1)
  {
    boost = 1;
  }
  
  avg = avg * boost;
  
  return avg;
  }
  
  public float average2() // moving average of frequency 0
  {
  total2= total2- readings2[index2];
  readings2[index2] = a;
  total2= total2 + readings2[index2];
  index2=index2+1;
  
  if (index2 >= numReadings2)
  {
  index2=0;
  }
  
  avg2 = total2 / numReadings2;
  float boost = map(avg2, 0, height/3*2, 3.5f, 0.9f);
  
  // keep the multiplier at least 1
  if (boost < 1)
  {
    boost = 1;
  }
  
  avg2 = avg2 * boost;
  return avg2;
  }
  
  public float averageAll() // moving average for frequencies 0 and 1
  {
  total3= total3- readings3[index3];
  // Sums both bands over 1000 frames, so its level is on the scale of two bands.
  readings3[index3] = b + a;
  total3= total3 + readings3[index3];
  index3=index3+1;
  
  if (index3 >= numReadings3)
  {
  index3=0;
  }
  
  avg3 = total3 / numReadings3;
  // The combined average is boosted from 3x at zero down to 1x at 266.
  float boost = map(avg3, 0, height/3*2, 3, 1);
  
  // keep the multiplier at least 1
  if (boost < 1)
  {
    boost = 1;
  }
    
  avg3 = avg3 * boost;
  return avg3;
  }
  
  public float averageBPM()
    {
    total4= total4- readings4[index4];
    // p is stored every frame, not only on beats, so avg4 weights each interval by how many frames
    // it lasted.
    readings4[index4] = p;
    total4= total4 + readings4[index4];
      index4=index4+1;
  
      if (index4 >= numReadings4)
      {
        index4 = 0;
      }

      avg4 = total4 / numReadings4;
      return avg4;
    }

  @Override
  public void stop()
  {
    Ess.stop(); //stops ess
    super.stop();
  }

  public static void main(String[] args)
  {
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "FullBeatDetection3_1" });
  }
  
  }
