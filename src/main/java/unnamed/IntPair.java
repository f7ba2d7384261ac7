/*
 * Groups two mutable int fields into one package-private value object.
 */
package unnamed;

final class IntPair {

    int first, second;

    IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
