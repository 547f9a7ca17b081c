package lanrator;

/**
 * The board that a BoardHolder keeps; nothing reads a member of it.
 */
class Board {
}
