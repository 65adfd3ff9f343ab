/*
 * Plain data holder for a named, optionally enabled group of conditions; each Condition pairs two
 * Options, and each Option carries a key, display text and a choice list.
 */
package app.comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Named zone group. The counts start at 0, and callers fill zones.
 */
public class ZoneGroup {
  public String groupName, label;
  public Boolean enabled;
  public int minCount, maxCount, count, commandCount;
  public final List<Condition> zones = new ArrayList<>();

  public ZoneGroup(String name, Boolean enabled) {
    groupName = name;
    minCount = maxCount = count = 0;
    this.enabled = enabled;
  }

  /**
   * Inner, non-static class, so a Condition can only be created through an existing group, as in
   * group.new Condition().
   */
  public class Condition {
    public String code, label;
    public Option first, second;

    public String getLabel() {
      return label;
    }

    public Option getFirst() {
      return first;
    }

    public Option getSecond() {
      return second;
    }
  }

  public class Option {
    public String key, text;
    public String[] choices;

    public String getText() {
      return text;
    }

    public String[] getChoices() {
      return choices;
    }
  }
}
