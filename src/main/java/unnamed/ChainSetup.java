/*
 * Construction runs build, which sets type 1 and chains a node with argument 2, a leaf and a node
 * with argument 1.
 */
package unnamed;

public class ChainSetup extends ChainParent {

    public ChainSetup() {
        build();
    }

    private void build() {
        setType(1);
        add(new ChainNode(2)).append(
                new ChainLeaf()).append(
                        new ChainNode(1));
    }
}
