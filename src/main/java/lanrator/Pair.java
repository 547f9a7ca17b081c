/*
 * Mutable holder for two ints, both zero until assigned, with no methods.
 */
package lanrator;

class Pair {
  int first;

  int second;
}
