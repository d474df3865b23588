/*
 * A bidirectional pin built on Input that takes one state bit for each direction, so trigger
 * follows the stored input value in input mode and the stored output value in output mode.
 */
package common.pin;

public class IO_PIN extends Input {
  public boolean out = false;
  private boolean input, output;
  private final int output_mask, input_mask;
  public IO_PIN() {
    super();
    input_mask = getStateNumber();
    output_mask = getStateNumber();
  }

  public void set_direction(boolean output) {
    // This acts only when the direction changes: it releases the old direction's bit, then
    // reapplies the stored value of the new direction.
    if (this.out ^ output) {
      if (!output) {
        set_state(output_mask);
        out = false;
        input(input); 
      }
      else {
        set_state(input_mask);
        out = true;
        output(this.output);
      }

    }
  }

  public void input(boolean v) {
    input = v;
    if (!out) {
      if (v)
        clear_state(input_mask);
      else
        set_state(input_mask);
    }
  }
  public void output(boolean v) {
    output = v;
    if (out) {
      if (v)
        clear_state(output_mask);
      else
        set_state(output_mask);
    }
  }

}
