/**
 * Represents one point of a piecewise curve y(x), and holds the cubic that runs from this point to
 * the point in end. computeCoefficients must run after end is set and before evaluate. It fits a
 * cubic that matches both points' heights and the slopes given by this point's endAngle and end's
 * startAngle.
 */
class CubicSegment
{
  CubicSegment end;
  float startX;
  float startY;
  float startAngle;
  float endAngle;
  float cubicA;
  float quadB;
  float slope;
  float offset;
  private final FloatTrack owner;

  CubicSegment(FloatTrack owner, float startX, float startY, float startAngleDeg, float endAngleDeg)
  {
    this.owner = owner;
    this.startX = startX;
    this.startY = startY;

    // Angles are stored in radians, ready for Math.cos and Math.sin.
    this.startAngle = (startAngleDeg * 0.017453292F);
    this.endAngle = (endAngleDeg * 0.017453292F);
  }

  void computeCoefficients()
  {
    float dy, dx, sinA, cosA, ctrl1X, x0, y0, x1, y1, cosB, sinB, ctrl1Y, ctrl2X, ctrl2Y, tan0, tan1, invSq;
    float dxTan0, dxTan1;

    x0 = this.startX; y0 = this.startY;
    x1 = this.end.startX; y1 = this.end.startY;
    dx = x1 - x0; dy = y1 - y0;

    cosA = (float)Math.cos(this.endAngle);
    sinA = (float)Math.sin(this.endAngle);
    cosB = (float)Math.cos(this.end.startAngle);
    sinB = (float)Math.sin(this.end.startAngle);
    ctrl1X = x0 + cosA;
    ctrl1Y = y0 + sinA;
    ctrl2X = x1 - cosB;
    ctrl2Y = y1 - sinB;

    // steep fallback slope used when a tangent is vertical
    tan0 = 5729578.0F;
    tan1 = tan0;

    if (ctrl1X - x0 != 0.0D) {
      tan0 = (ctrl1Y - y0) / (ctrl1X - x0);
    }
    if (x1 - ctrl2X != 0.0D) {
      tan1 = (y1 - ctrl2Y) / (x1 - ctrl2X);
    }
    invSq = 1.0F / (dx * dx);

    dxTan0 = dx * tan0;
    dxTan1 = dx * tan1;
    // With t = x - x0, the curve a t^3 + b t^2 + tan0 t + y0 reaches y1 with slope tan1 at t = dx.
    // For example, (0,0) to (2,2) with both angles at 45° gives slopes of about 1, a = b = 0, so y
    // is about x. A dx of zero makes invSq infinite.
    this.cubicA = (((dxTan0 + dxTan1 - dy - dy) * invSq) / dx);
    this.quadB = ((dy + dy + dy - dxTan0 - dxTan0 - dxTan1) * invSq);
    this.slope = tan0;
    this.offset = y0;
  }

  float evaluate(float x)
  {
    // Inputs outside the segment clamp to the endpoint heights.
    if (x <= this.startX) {
      return this.startY;
    }
    if (x >= this.end.startX) {
      return this.end.startY;
    }

    float t = x - this.startX;
    return t * (t * (t * this.cubicA + this.quadB) + this.slope) + this.offset;
  }
}
