/**
 * Groups a scenery model with its topoY values and comment label; the arrays are stored as given,
 * not copied.
 */
public class CarEntry
{
    public Model3D model;
    public int[] topoY;
    public String label;

    public CarEntry( Model3D model, int[] topoY, String label )
    {
        this.model = model;
        this.topoY = topoY;
        this.label = label;
    }
}
