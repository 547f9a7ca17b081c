/*
 * Groups four edge values and a margin as int fields, each zero by default.
 */
package lanrator;

class Bounds {

  int right;

  int bottom;

  int left;

  int top;

  int margin;
}
