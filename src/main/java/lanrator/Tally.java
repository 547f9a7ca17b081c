/*
 * Holds one mutable int count that starts at zero, with no methods.
 */
package lanrator;

class Tally {
  int count;
}
