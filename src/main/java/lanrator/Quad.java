/*
 * Mutable holder for four ints, each zero until assigned, with no methods.
 */
package lanrator;

class Quad {
  int first;

  int second;

  int third;

  int fourth;
}
