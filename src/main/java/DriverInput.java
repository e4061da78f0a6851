/**
 * Mutable holder for one int value, which starts at 0.
 */
public class DriverInput
{
  public int value = 0;
}
