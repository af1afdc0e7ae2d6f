/**
 * A node of a map graph with a position, a rectangular extent and neighbour indices into
 * TileMap.sprites, each paired with an accumulated cost. updateCosts adds the distance to each
 * neighbour and marks neighbours of terrain 1 with -1; findTarget then searches the marked,
 * non-skipped neighbours for one whose rectangle holds the shared target point. A nonzero resolved
 * makes computeDistance and updateCosts return at once.
 */
public final class Unit
{
  public static short targetX, targetY;

  public int distance;
  public byte terrain;
  public byte[] tileIndices;
  public short[] costs;
  public short posX, posY;
  public int resolved;
  public int radius;
  public int range;
  public int visitCount;
  public boolean skip;

  public Unit(int reg, int x, int y, byte[] adjacent)
  {
    tileIndices = adjacent;
    costs = new short[adjacent.length];

    posX = (short)x;
    posY = (short)y;
    resolved = 0;
    visitCount = -1;
  }

  public final int findTarget()
  {
    // visitCount is -1 before the first scan; 0 means the last scan found no candidate, so later
    // calls return at once.
    if (visitCount == 0) return 0;

    int size = costs.length;
    visitCount = 0;
    for (int i = 0; i < size; i++)
    {
      if (costs[i] == -1)
      {
        byte ti = tileIndices[i];
        Unit u;
        if (!(u = TileMap.sprites[ti]).skip)
        {
          visitCount++;
          if (u.containsPoint(targetX, targetY)) return u.resolved;
        }
      }
    }
  
    return 0;
  } 

  public final boolean containsPoint(int x, int y)
  {
     if ((posX - radius) < x && x < (posX + radius) && 
        (posY - range) < y && y < (posY + range))
      return true;

     return false;
  }

  public final void computeDistance()
  {
    if (resolved != 0) return;
    int x = (targetX - posX);
    int y = (targetY - posY);

    distance = isqrt(x*x + y*y);
  }

  public final void updateCosts()
  {
    if (resolved != 0) return;

    for (int i = 0, e = costs.length; i < e; i++)
    {
      byte tr = tileIndices[i];
      Unit tile;

      if ((tile = TileMap.sprites[tr]).terrain == 1)
      {
        costs[i] = -1;
      }
      else
      {
        int x = (posX - tile.posX);
        int y = (posY - tile.posY);

        costs[i] += (short)isqrt(x*x + y*y);
      }
    }
  }

  public static final int isqrt(int N)
  {
    int Co = 0;
    int C = 0;

    if (N < 0) return -1;
    if (N == 0) return 0;
    
    // Bit-by-bit floor square root: for 50 it keeps 4, 6 and 7 and returns 7, and exact squares
    // return early.
    int M = (N <= 2 ? 2 : (1 << 15));

    while (M != 0)
    {
      int R = (C + M) * (C + M);

      if (R <= N) C += M;
      
      if (R == N)
      {
        return C;
      }

      M = M >> 1;
    }

    return C;
  }

} // public final class Unit
