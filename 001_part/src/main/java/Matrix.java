/** A 2D transform in 16.16 fixed point: x' = a*x + c*y + e, y' = b*x + d*y + f (e, f in twips). */
class Matrix {
    int a, b, c, d, e, f;
}
