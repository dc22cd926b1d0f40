/*
 * Abstract base that adds nothing to the static DataIoUtils helpers.
 */
package unnamed;

public abstract class AbstractDataIo extends DataIoUtils {
}
