// Stand-in for Ess's FFT: a forward FFT (commons-math3) of the input's latest buffer, its lower half
// of bins averaged in order into the bands of spectrum, each bin's magnitude scaled by 2/bufferSize.
package krister.Ess;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FFT
{
  public float[] spectrum;

  public FFT(int bands)
  {
    spectrum = new float[bands];
  }

  public void getSpectrum(AudioInput input)
  {
    int size = input.buffer.length;
    Complex[] bins = new FastFourierTransformer(DftNormalization.STANDARD).transform(input.buffer, TransformType.FORWARD);
    int perBand = size / 2 / spectrum.length;
    for (int band = 0; band < spectrum.length; band++)
    {
      double sum = 0;
      for (int i = band * perBand; i < (band + 1) * perBand; i++)
      {
        sum += bins[i].abs() * 2 / size;
      }
      spectrum[band] = (float) (sum / perBand);
    }
  }
}
