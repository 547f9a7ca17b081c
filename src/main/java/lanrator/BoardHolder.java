/*
 * Keeps one Board reference in a field that package code can reassign.
 */
package lanrator;

class BoardHolder {
  public BoardHolder(Board board) {
    this.board = board;
  }

  Board board;
}
