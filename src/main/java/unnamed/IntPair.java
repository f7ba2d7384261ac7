package unnamed;

/**
 * Mutable pair of ints whose fields are set directly within the package.
 */
final class IntPair {

    int first, second;

    IntPair(int x1, int x2) {
        this.first = x1;
        this.second = x2;
    }
}
