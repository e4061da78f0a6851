/**
 * Groups a car model with its lap times and display label; the arrays are stored as given, not
 * copied.
 */
public class CarEntry
{
    public Model3D car;
    public int[] lapTimes;
    public String label;

    public CarEntry( Model3D car, int[] lapTimes, String label )
    {
        this.car = car;
        this.lapTimes = lapTimes;
        this.label = label;
    }
}
