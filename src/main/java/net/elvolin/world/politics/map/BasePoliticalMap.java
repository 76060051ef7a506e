/*
 * Empty class with no fields or methods, so it holds no map state.
 */
package net.elvolin.world.politics.map;

public class BasePoliticalMap {
}
