/*
 * Converts integer R G B to Y U V with caller-given red and blue luma weights, and back. U and V
 * recompute Y themselves; the inverses need Y plus V for R, U for B, or both for G.
 */
package palette;

/*
Support class to calculate Y U V from R G B and back
*/

public class Luma_Coefficents {

  public final String name;

  public final double Wr;
  public final double Wg;
  public final double Wb;
  public final double Umax = 0.436;
  public final double Vmax = 0.615;

  public Luma_Coefficents (String name, double Wr, double Wb) {
    this.name = name;
    this.Wr = Wr;
    // Green weight makes the three sum to one, rounded to four places: Wr 0.299, Wb 0.114 gives
    // 0.587.
    this.Wg = Math.round(10000 * (1 - Wr - Wb))/10000.0;
    this.Wb = Wb;
    }

  public double Y (int R, int G, int B) {
    return (Wr * R) + (Wg * G) + (Wb * B);
    }

  public double U (int R, int G, int B) {
    return Umax * ((B - Y(R, G, B)) / (1 - Wb));
    }

  public double V (int R, int G, int B) {
    return Vmax * ((R - Y(R, G, B)) / (1 - Wr));
    }

  public double R (double Y, double V) {
    return Y + ((V * ((1 - Wr) / Vmax)));
    }

  public double G (double Y, double U, double V) {
    // Solves the Y formula for G, using the R and B offsets recovered from V and U.
    return Y - (U * (Wb * (1 - Wb) / (Umax*Wg))) - (V * (Wr * (1 - Wr))) / (Vmax*Wg);
    }

  public double B (double Y, double U) {
    return Y + ((U * ((1 - Wb) / Umax)));
    }
  }
