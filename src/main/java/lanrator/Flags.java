/*
 * Holds four independent boolean fields, each false until set, with no behaviour.
 */
package lanrator;

class Flags {
  boolean first;

  boolean second;

  boolean third;

  boolean fourth;
}
