/**
 * Empty class with no fields or methods of its own.
 */
class Owner {}
