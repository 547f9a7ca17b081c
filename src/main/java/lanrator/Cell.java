/*
 * Plain record of three int and two char fields, all zero until assigned.
 */
package lanrator;

class Cell {
  int rank;

  char symbol;

  int level;

  char marker;

  int weight;
}
