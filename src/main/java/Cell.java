/**
 * One board cell of PenaltyGame: its kind (0 grid point, 1 edge, 2 diagonal crossing, 3 outer
 * point), whether it is used, the direction of the line through it and its colour code.
 */
public final class Cell
{
  public byte kind;
  public byte used;
  public byte direction;
  public byte color;

  /**
   * Keeps the four codes exactly as given; nothing here checks them against the ranges named
   * above.
   */
  public Cell(byte kind, byte used, byte direction, byte color)
  {
    this.kind = kind;
    this.used = used;
    this.direction = direction;
    this.color = color;
  }
}
