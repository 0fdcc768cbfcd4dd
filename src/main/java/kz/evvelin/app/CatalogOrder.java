/*
 * Orders integers largest first, so that 5 sorts before 3.
 */
package kz.evvelin.app;

final class CatalogOrder {
    private CatalogOrder() {}

    static int newestFirst(int a, int b) {
        return Integer.compare(b, a);
    }
}
