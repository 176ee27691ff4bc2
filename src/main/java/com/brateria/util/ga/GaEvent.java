package com.brateria.util.ga;

/**
 * An analytics event: category, action and label. Immutable: c, a and l return copies, so the
 * shared constants can be reused with different labels.
 */
public final class GaEvent {

  public final String category;
  public final String action;
  public final String label;

  private GaEvent(String category, String action, String label) {
    this.category = category;
    this.action = action;
    this.label = label;
  }

  public static GaEvent c(String category) {
    return new GaEvent(category, null, null);
  }

  public GaEvent a(String action) {
    return new GaEvent(category, action, label);
  }

  public GaEvent l(String label) {
    return new GaEvent(category, action, label);
  }

  @Override
  public String toString() {
    return category + "/" + action + "/" + label;
  }

  public static final class ui {
    public static final GaEvent action_sheet = c("ui").a("action_sheet");
    public static final GaEvent button_press = c("ui").a("button_press");
  }
}
