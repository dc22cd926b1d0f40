/*
 * Holds a cell id and coordinates, defaulting to -1 and 999.
 */
package unnamed;

public class CellInfo {
    public int cellId = -1;
    public double latitude = 999;
    public double longitude = 999;
}
