package app.comparator;

import app.model.Zone;

/**
 * A zone handed to the AI detector: the zone, whether only its lines are checked (presence-only
 * zones), and the descriptor key the detector gave it.
 */
public class ZoneDescriptor {
  public final Zone zone;
  public final boolean lineOnly;
  public final int key;

  public ZoneDescriptor(Zone zone, boolean lineOnly, int key) {
    this.zone = zone;
    this.lineOnly = lineOnly;
    this.key = key;
  }
}
