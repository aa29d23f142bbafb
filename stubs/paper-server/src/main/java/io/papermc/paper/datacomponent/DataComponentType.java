// Stand-in of the Paper server: a kind of item data component.
package io.papermc.paper.datacomponent;

public interface DataComponentType {

    /** A component that holds a value of type T. */
    interface Valued<T> extends DataComponentType {
    }
}
